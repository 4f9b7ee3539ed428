/*
 * Describes a wedge-shaped sector of a sloped frustum with an inner part cut away. The wedge spans
 * angle theta about the Y axis and runs radially from innerEdge1 to edge1 on the base. The
 * dimensions are plain fields. split derives new sectors from them for a sub-range along X/R, Y or
 * theta. generateVertices and generateFaces build a matching mesh, and both choose their layout
 * with the same collapse test. getPrimitive builds a Java 3D sector from the same values once and
 * caches it.
 */
package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.Primitive;
import seldetro.j3d.TetrahedronSector;

import utils.Java3DUtils;

public class TetrahedronSectorGroup extends TetrahedronFrustumGroup {

    /**
     * Radial distance on the base, along the x axis, where the cut-away inner part ends; the
     * matching distance along the theta edge is derived as innerEdge1 * edge2 / edge1.
     */
    protected double innerEdge1;

    /**
     * Built on the first getPrimitive call and returned on every later call.
     */
    private TetrahedronSector j3dTetrahedronSector;

    public TetrahedronSectorGroup(String name) {
        super(name);
        // Only the inner cut is set here; the other dimensions come from the superclass name
        // constructor.
        innerEdge1 = 0.5;
    }

    public TetrahedronSectorGroup (double origEdge1, double origEdge2, double deltaY, double origTopEdge1,
            double splitLen, double theta, String name) {
        super(origEdge1, origEdge2, deltaY, origTopEdge1, theta, name);
        // splitLen becomes the inner radial cut, while all other values go unchanged to the
        // frustum constructor.
        this.innerEdge1 = splitLen;
    }

    @Override
    public Primitive getPrimitive() {
        if (j3dTetrahedronSector == null) {
            // Values are cast to float, so the Java 3D mesh carries float precision.
            j3dTetrahedronSector = new TetrahedronSector((float)edge1, (float)edge2, (float)deltaY, (float)topEdge1, (float)innerEdge1, (float)theta, null);
            Shape3D shapePart = null;
            // Walks parts 0, 1, 2 and so on until getShape returns null, because partNum++ in the
            // condition advances the index; each part and its appearance get the standard
            // permissions.
            for (int partNum = 0; (shapePart = j3dTetrahedronSector.getShape(partNum++)) != null;) {
                Java3DUtils.setStandardPermissions(shapePart);
                Java3DUtils.setStandardPermissions(shapePart.getAppearance());
            }
        }
        return j3dTetrahedronSector;
    }

    @Override
    public HashMap<String, Double> getShapeParams() {
       // Starts from the superclass map, so these puts replace any same-named keys and innerE1 is
       // added on top.
       HashMap<String, Double> shapeParams = super.getShapeParams();
       shapeParams.put("e1", edge1);
       shapeParams.put("e2", edge2);
       shapeParams.put("topE1", topEdge1);
       shapeParams.put("h", deltaY);
       shapeParams.put("theta", theta);
       shapeParams.put("innerE1", innerEdge1);
       return shapeParams;
    }

    @Override
    public boolean isSplittable(String dir) {
        // X and R both mean the radial direction; every direction name is matched ignoring case.
        if (dir.equalsIgnoreCase("X") || dir.equalsIgnoreCase("R")) {
            return true;
        }
        else if (dir.equalsIgnoreCase("Y")) {
            return true;
        } 
        else if (dir.equalsIgnoreCase("theta")) {
            return true;
        }
        return false;
    }
    
    @Override
    public double getLength(String dir) {
        if (dir.equalsIgnoreCase("X") || dir.equalsIgnoreCase("R")) {
            // Radial thickness on the base; for example edge1 2 and innerEdge1 0.5 give 1.5, and
            // X/R split positions fall inside this range measured from innerEdge1.
            return edge1 - (innerEdge1);
        }
        else if (dir.equalsIgnoreCase("Y")) {
            return deltaY;
        }
        else if (dir.equalsIgnoreCase("theta")) {
            return theta;
        }
        else {
            // An unknown direction prints a message and yields 0.0 rather than throwing.
            System.out.println("Can't evaluate length in direction: " + dir);
            return 0.0;
        }
    }
    
    public void setScale(double scaleFactor) {
        // Uniform scale of every length; theta is an angle and stays as it is.
        edge1 *= scaleFactor;
        edge2 *= scaleFactor;
        deltaY *= scaleFactor;
        topEdge1 *= scaleFactor;
        innerEdge1 *= scaleFactor;
    }
    
    public void setScale(Vector3d scaleFactors) {
        // The x factor scales every radial length, so edge2/edge1 keeps its ratio; y scales the
        // height and z is not used.
        edge1 *= scaleFactors.x;
        edge2 *= scaleFactors.x;
        deltaY *= scaleFactors.y;
        topEdge1 *= scaleFactors.x;
        innerEdge1 *= scaleFactors.x;
    }
    
    @Override
    public PrimitiveGroup split(String dir, double startPos, double endPos, String name) {
        // Positions are offsets along dir: radial from innerEdge1 for X/R, height from the base
        // for Y, and angle from the x axis for theta.
        double ctrOfMass = (startPos + endPos)/2.0;
        double newLength = endPos - startPos;
        Vector3d translation = new Vector3d(0.0, 0.0, 0.0);
        Transform3D trans = new Transform3D();
        
        if (dir.equalsIgnoreCase("X") || dir.equalsIgnoreCase("R")) {
            // The outer edge moves to endPos and the inner cut to startPos, edge2 keeps its ratio,
            // and topEdge1 shrinks by the same amount so the outer slope holds. For example, edge1
            // 2, edge2 3, innerEdge1 0.5, topEdge1 1.5, start 0.25 and end 1.0 give newEdge1 1.5,
            // newEdge2 2.25, newTopEdge1 1.0 and newSplitLen 0.75. No transform is set because the
            // radial values are already distances from the axis.
            double newEdge1 = innerEdge1 + endPos;
            double newEdge2 = newEdge1 * edge2/edge1;
            double newTopEdge1 = topEdge1 - (edge1 - newEdge1);
            double newSplitLen = innerEdge1 + startPos;
            TetrahedronSectorGroup tetrahedronSectorGroup = new TetrahedronSectorGroup(newEdge1, newEdge2, deltaY,
                                                                                    newTopEdge1, newSplitLen, theta, name);
            return tetrahedronSectorGroup;
        }
        else if (dir.equalsIgnoreCase("Y")) {
            // The radial edge shrinks by (edge1 - topEdge1) / deltaY per unit of height, so
            // newEdge1 is the width at startPos and newTopEdge1 the width at endPos, and the inner
            // cut moves in by the same amount. For example, edge1 2, topEdge1 1, deltaY 2, start 0
            // and end 1 give a rate of 0.5, newEdge1 2, newTopEdge1 1.5 and height 1.
            double newEdge1 = edge1 - (edge1 - topEdge1)/deltaY * startPos;
            double newEdge2 = newEdge1 * edge2/edge1;
            double newTopEdge1 = edge1 - (edge1 - topEdge1)/deltaY * endPos;
            double newSplitLen = innerEdge1 - (edge1 - topEdge1)*startPos/deltaY;

            TetrahedronSectorGroup tetrahedronSectorGroup = new TetrahedronSectorGroup(newEdge1, newEdge2, newLength,
                                                                                    newTopEdge1, newSplitLen, theta, name);
            // Vertices are centred on y 0, so the piece is shifted to its own centre; in the
            // example above, ctrOfMass 0.5 minus half of deltaY (1) gives -0.5.
            translation.y = ctrOfMass - deltaY/2.0;
            trans.set(translation);
            tetrahedronSectorGroup.setTransform(trans);
            return tetrahedronSectorGroup;
        } 
        else if (dir.equalsIgnoreCase("theta")) {
            // Edge lengths at the start and end angles come from the frustum helper, while the top
            // and inner values scale by newEdge1/edge1; the new angle span is newLength.
            double newEdge1 = super.computeEdgeLength(edge1, edge2, theta, startPos);
            double newEdge2 = super.computeEdgeLength(edge1, edge2, theta, endPos);
            double newTopEdge1 = topEdge1 * newEdge1/edge1;
            double newSplitLen = innerEdge1 * newEdge1/edge1;
            
            TetrahedronSectorGroup tetrahedronSectorGroup = new TetrahedronSectorGroup(newEdge1, newEdge2, deltaY,
                                                                                    newTopEdge1, newSplitLen, newLength, name);
            // The piece is built starting at angle 0, so rotating it about Y by startPos puts it
            // in its place within the original wedge.
            trans.rotY(startPos);
            tetrahedronSectorGroup.setTransform(trans);
            
            return tetrahedronSectorGroup;
        }
        else {
            // An unknown direction prints a message and returns null to the caller.
            System.out.println("Can't split in direction: " + dir);
            return null;
        }
    }


    @Override
    public Point3d[] generateVertices() {
        Point3d[] pts;
        double cosTheta = Math.cos(theta);
        double sinTheta = Math.sin(theta);
        // Lengths along the theta edge are the x-axis lengths scaled by edge2/edge1.
        double innerEdge12 = innerEdge1 * edge2 / edge1;
        double topEdge2 = topEdge1 * edge2/edge1;


        // Exact double comparison: when this holds, the inner top distance topSplitLen would be
        // zero (for example edge1 2, topEdge1 1.5, innerEdge1 0.5), so only 7 vertices are made;
        // generateFaces tests the same condition so its indices match.
        if (topEdge1 + innerEdge1 == edge1) {
            // the inner top edge collapses to the axis point
            pts = new Point3d[7];

            //base
            pts[0] = new Point3d(innerEdge12 * cosTheta, -deltaY/2.0, -innerEdge12 * sinTheta); //backPtInner
            // Base corners: indices 0 and 1 run inner to outer along the theta edge, and 2 and 3
            // along the x axis; z uses the negated sine, so theta sweeps toward negative z.
            pts[1] = new Point3d(edge2 * cosTheta, -deltaY/2.0, -edge2 * sinTheta); //backPt
            pts[2] = new Point3d(innerEdge1, -deltaY/2.0, 0.0);
            pts[3] = new Point3d(edge1, -deltaY/2.0, 0.0);
            // top
            pts[4] = new Point3d(0, deltaY/2.0, 0.0);
            pts[5] = new Point3d(topEdge2*cosTheta, deltaY/2.0, -topEdge2*sinTheta);
            pts[6] = new Point3d(topEdge1, deltaY/2.0, 0.0);
        } else {
            // The inner top point moves in by the same edge1 - topEdge1 as the outer one, so the
            // inner and outer side faces share a slope; for example edge1 2, topEdge1 1.5 and
            // innerEdge1 1 give 0.5.
            double topSplitLen = innerEdge1 - (edge1 - topEdge1);
            double topSplitLen2 = innerEdge12 - (edge2 - topEdge2);
            pts = new Point3d[8];

            //base
            pts[0] = new Point3d(innerEdge12 * cosTheta, -deltaY/2.0, -innerEdge12 * sinTheta); //backPtInner
            pts[1] = new Point3d(edge2 * cosTheta, -deltaY/2.0, -edge2 * sinTheta); //backPt
            pts[2] = new Point3d(innerEdge1, -deltaY/2.0, 0.0);
            pts[3] = new Point3d(edge1, -deltaY/2.0, 0.0);
            // top
            pts[4] = new Point3d(topSplitLen2*cosTheta, deltaY/2.0, -topSplitLen2*sinTheta);
            pts[5] = new Point3d(topEdge2*cosTheta, deltaY/2.0, -topEdge2*sinTheta);
            pts[6] = new Point3d(topSplitLen, deltaY/2.0, 0.0);
            pts[7] = new Point3d(topEdge1, deltaY/2.0, 0.0);
        }
        return pts;
    }

    @Override
    public Point3i[] generateFaces() {
        Point3i[] tris;
        // Same exact test as generateVertices, so the indices refer to the 7-vertex layout here
        // and the 8-vertex layout otherwise.
        if (topEdge1 + innerEdge1 == edge1) {
            tris = new Point3i[10];

            // Side quads are split into two triangles each: vertices 0, 1, 4, 5 form the theta
            // face, and 1, 3, 5, 6 the outer face.
            tris[0] = new Point3i(0, 5, 1);
            tris[1] = new Point3i(5, 0, 4);
            tris[2] = new Point3i(1, 6, 3);
            tris[3] = new Point3i(6, 1, 5);

            // The x-axis face joins base points 2 and 3 with top point 6 and the shared axis point
            // 4.
            tris[4] = new Point3i(2, 6, 4);
            tris[5] = new Point3i(6, 2, 3);

            // bottom
            tris[6] = new Point3i(0, 3, 2);
            tris[7] = new Point3i(3, 0, 1);

            // With the inner top reduced to point 4, the inner face and the top each become a
            // single triangle.
            tris[8] = new Point3i(0, 2, 4);
            tris[9] = new Point3i(6, 5, 4);
        }
        else {
            tris = new Point3i[12];

            // Two triangles per quad, in the order theta face, outer face, x-axis face (2, 3, 6,
            // 7), inner face (0, 2, 4, 6), top, then bottom.
            tris[0] = new Point3i(0, 5, 1);
            tris[1] = new Point3i(5, 0, 4);
            tris[2] = new Point3i(1, 7, 3);
            tris[3] = new Point3i(7, 1, 5);
            tris[4] = new Point3i(3, 6, 2);
            tris[5] = new Point3i(6, 3, 7);

            tris[6] = new Point3i(2, 4, 0);
            tris[7] = new Point3i(4, 2, 6);

            //top
            tris[8] = new Point3i(6, 5, 4);
            tris[9] = new Point3i(5, 6, 7);

            // bottom
            tris[10] = new Point3i(2, 1, 3);
            tris[11] = new Point3i(1, 2, 0);
        }
        return tris;
    }

    @Override
    public PrimitiveGroup clone() {
        // The copy is built only from the six shape values and the name; this group's transform
        // and cached primitive are not passed on.
        return new TetrahedronSectorGroup(edge1, edge2, deltaY, topEdge1, innerEdge1, theta, getName());

    }
}
