/*
 * A box-derived shape whose X extent is the slab thickness rather than deltaX: the X length, the
 * volume and the X scaling of thickness all use the thickness field. getPrimitive builds a Java3D
 * Parallelepiped from the current fields on its first call and returns that cached object
 * afterwards. split makes a new group for a slice along one axis and places it with a translation
 * transform relative to this shape.
 */
package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.Parallelepiped;
import seldetro.j3d.Primitive;

import utils.Java3DUtils;

public class ParallelepipedGroup extends BoxGroup {

    /**
     * Depth of the slab along X; the name-only constructor sets it to 0.5.
     */
    protected double thickness;
    private Parallelepiped j3dParallelepiped;

    public ParallelepipedGroup(String name) {
        super(name);
        thickness = 0.5;
    }

    public ParallelepipedGroup(double deltaX, double deltaY, double deltaZ, double thickness, String name) {
        super(deltaX, deltaY, deltaZ, name);
        this.thickness = thickness;
    }

    @Override
    public double getLength(String dir) {
        if (dir.equalsIgnoreCase("X")) {
            return thickness;
        }
        if (dir.equalsIgnoreCase("Y")) {
            return deltaY;
        }
        if (dir.equalsIgnoreCase("Z")) {
            return deltaZ;
        }
        // Any direction other than X, Y or Z (case-insensitive) is reported on the console and
        // gives 0.
        System.out.println("Can't evaluate length in direction: " + dir);
        return 0;
    }

    @Override
    public Primitive getPrimitive() {
        // Built once; later changes to the fields do not rebuild this cached primitive.
        if (j3dParallelepiped == null) {
            j3dParallelepiped =
                    new Parallelepiped((float) deltaX, (float) deltaY, (float) deltaZ, (float) thickness, null);
            Shape3D shapePart = null;
            int partNum = 0;
            // Part indices start at 0 and rise until getShape returns null; each part and its
            // appearance get the standard permissions.
            while ((shapePart = j3dParallelepiped.getShape(partNum++)) != null) {
                Java3DUtils.setStandardPermissions(shapePart);
                Java3DUtils.setStandardPermissions(shapePart.getAppearance());
            }
        }
        return j3dParallelepiped;
    }

    @Override
    public HashMap<String, Double> getShapeParams() {
        HashMap<String, Double> shapeParams = super.getShapeParams();
        shapeParams.put("deltaX", deltaX);
        shapeParams.put("deltaY", deltaY);
        shapeParams.put("deltaZ", deltaZ);
        shapeParams.put("thickness", thickness);
        return shapeParams;
    }

    @Override
    public void setScale(double scaleFactor) {
        deltaX *= scaleFactor;
        deltaY *= scaleFactor;
        deltaZ *= scaleFactor;
        thickness *= scaleFactor;
    }

    @Override
    public void setScale(Vector3d scaleFactors) {
        deltaX *= scaleFactors.x;
        deltaY *= scaleFactors.y;
        deltaZ *= scaleFactors.z;
        // Thickness is measured along X, so it takes the X factor.
        thickness *= scaleFactors.x;
    }

    @Override
    public ParallelepipedGroup split(String dir, double startPos, double endPos, String name) {
        double ctrOfMass = (startPos + endPos) / 2;
        double newLength = endPos - startPos;
        Vector3d translation = new Vector3d(0, 0, 0);
        Transform3D trans = new Transform3D();
        if (dir.equalsIgnoreCase("X")) {
            ParallelepipedGroup parallelepiped =
                    new ParallelepipedGroup(deltaX - startPos - (thickness - endPos), deltaY, deltaZ, newLength, name);
            translation.x = (startPos - (thickness - endPos)) / 2;
            trans.set(translation);
            parallelepiped.setTransform(trans);
            return parallelepiped;
        }
        if (dir.equalsIgnoreCase("Y")) {
            // The X offset of the slant grows linearly with Y from thickness to deltaX, and diff1
            // and diff2 are the widths trimmed for each end of the slice: deltaX 4, thickness 2,
            // deltaY 10, start 0, end 5 gives diff1 1, diff2 0, new deltaX 3, translation x 0.5, y
            // -2.5.
            double diff1 = deltaX - (endPos * (deltaX - thickness) / deltaY + thickness);
            double diff2 = deltaX - ((deltaY - startPos) * (deltaX - thickness) / deltaY + thickness);
            ParallelepipedGroup parallelepiped =
                    new ParallelepipedGroup(deltaX - diff1 - diff2, newLength, deltaZ, thickness, name);
            translation.y = ctrOfMass - deltaY / 2;
            translation.x = (diff1 - diff2) / 2;
            translation.z = 0;
            trans.set(translation);
            parallelepiped.setTransform(trans);
            return parallelepiped;
        }
        if (dir.equalsIgnoreCase("Z")) {
            ParallelepipedGroup parallelepiped = new ParallelepipedGroup(deltaX, deltaY, newLength, thickness, name);
            translation.z = ctrOfMass - deltaZ / 2;
            trans.set(translation);
            parallelepiped.setTransform(trans);
            return parallelepiped;
        } else {
            System.out.println("Can't split in direction: " + dir);
            // Callers get null for any other direction and must check for it.
            return null;
        }
    }

    @Override
    public Point3d[] generateVertices() {
        // Vertices are not generated for this shape
        return null;
    }

    @Override
    public Point3i[] generateFaces() {
        /** Triangles */
        Point3i[] tris = new Point3i[12];
        tris[0] = new Point3i(0, 5, 1);
        tris[1] = new Point3i(5, 0, 4);
        tris[2] = new Point3i(1, 6, 2);
        tris[3] = new Point3i(6, 1, 5);
        tris[4] = new Point3i(2, 7, 3);
        tris[5] = new Point3i(7, 2, 6);
        tris[6] = new Point3i(3, 4, 0);
        tris[7] = new Point3i(4, 3, 7);
        tris[8] = new Point3i(4, 6, 5);
        tris[9] = new Point3i(6, 4, 7);
        tris[10] = new Point3i(1, 3, 0);
        tris[11] = new Point3i(3, 1, 2);
        return tris;
    }

    @Override
    public PrimitiveGroup clone() {
        // Only the dimensions and name are passed to the copy.
        return new ParallelepipedGroup(deltaX, deltaY, deltaZ, thickness, this.getName());
    }

    @Override
    public double getVolume() {
        return thickness * deltaY * deltaZ;
    }
}
