/*
 * A named group with an identity transform and no geometry. Each shape query (primitive,
 * parameters, length, vertices, faces, volume) and split throws UnsupportedOperationException.
 * isSplittable answers false, and both setScale overloads do nothing.
 */
package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.Primitive;

public class UnshapedGroup extends PrimitiveGroup {
    public UnshapedGroup (String name) {
        super();
        setName(name);
        // New identity transform for the inherited field.
        transform = new Transform3D();
    }

    @Override
    public Primitive getPrimitive() {
        throw new UnsupportedOperationException("No Shape for Unshaped Group.");
    }

    @Override
    public HashMap<String, Double> getShapeParams() {
        throw new UnsupportedOperationException("No Shape Parameters for Unshaped Group.");
    }

    @Override
    public boolean isSplittable(String dir) {
        // False for every direction, which keeps callers that check first away from the throwing
        // split.
        return false;
    }

    public double getLength(String dir) {
        throw new UnsupportedOperationException("No length for the Unshaped Group");
    }
    
    /**
     * There are no dimensions to scale, so both overloads ignore their arguments.
     */
    public void setScale(double scaleFactor) {
    }

    public void setScale(Vector3d scaleFactors) {
    }

    public PrimitiveGroup split(String dir, double startPos, double endPos, String name) {
        throw new UnsupportedOperationException("Can't split the Unshaped Group");
    }

    @Override
    public Point3d[] generateVertices() {
        throw new UnsupportedOperationException("No Shape for Unshaped Group.");
    }

    @Override
    public Point3i[] generateFaces() {
        throw new UnsupportedOperationException("No Shape for Unshaped Group.");
    }

    @Override
    public PrimitiveGroup clone() {
        // A fresh group carrying only the name; no children or transform are copied from this one.
        return new UnshapedGroup(getName());
    }

    public double getVolume() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
