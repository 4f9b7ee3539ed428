/*
 * Holds arbitrary Java 3D geometry as a fixed group. Each constructor attaches a UniqueShape
 * primitive as a child and gives the group an identity transform. getBounds reads the bounds from
 * that primitive, and getShapeParams turns them into sizes and a centre. Operations that need a
 * parametric shape throw UnsupportedOperationException instead.
 */
package seldetro.shapes;

import java.util.HashMap;
import java.util.List;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Bounds;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.Primitive;
import seldetro.j3d.UniqueShape;

/**
 * A UniqueShape group wraps a set of Shape3D objects in a single primitive.
 * Its shape parameters come from its bounds; it cannot be split or scaled
 * and provides no vertices/faces.
 */
public class UniqueShapeGroup extends PrimitiveGroup {
    /**
     * Starts false and is changed only through setNonTerminal; this class does not read it.
     */
    boolean isNonTerminal;
    UniqueShape primitive;

    public UniqueShapeGroup (String name, List<Shape3D> shapes) {
        super();
        setName(name);
        // New identity transform for the inherited field.
        transform = new Transform3D();
        // initialize primitive
        primitive = new UniqueShape();
        for (Shape3D shape : shapes) {
            // Java 3D gives a node only one parent, so a shape already attached elsewhere makes
            // addChild throw MultipleParentException.
            primitive.addChild(shape);
        }
        primitive.setName(name);
        addChild(primitive);
        isNonTerminal = false;
    }

    public UniqueShapeGroup (String name, UniqueShape primitive) {
        super();
        setName(name);
        transform = new Transform3D();
        // The given primitive is used as it is; its name is not changed here.
        this.primitive = primitive;
        addChild(primitive);
        isNonTerminal = false;
    }
    
    public void setNonTerminal(boolean status) {
        isNonTerminal = status;
    }
    
    @Override
    public Primitive getPrimitive() {
        return primitive;
    }

    @Override
    public HashMap<String, Double> getShapeParams() {
        HashMap<String, Double> params = new HashMap<String, Double>(6);

        // The cast expects the primitive's bounds to be a BoundingBox; any other Bounds type
        // throws ClassCastException.
        BoundingBox box = (BoundingBox)getBounds();
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        box.getLower(lower);
        box.getUpper(upper);
        // The float cast means sizes carry only float precision.
        double width = (float)Math.abs(upper.x - lower.x);
        double height = (float)Math.abs(upper.y - lower.y);
        double depth = (float)Math.abs(upper.z - lower.z);

        // For example, lower (0,0,0) and upper (2,4,6) give sx 2, sy 4, sz 6 and centre tx 1, ty
        // 2, tz 3.
        params.put("sx", width);
        params.put("sy", height);
        params.put("sz", depth);
        params.put("tx", (lower.x + upper.x)/2.0);
        params.put("ty", (lower.y + upper.y)/2.0);
        params.put("tz", (lower.z + upper.z)/2.0);

        return params;
    }

    @Override
    public boolean isSplittable(String dir) {
        // False for every direction, so callers that check first never reach the throwing split.
        return false;
    }

    public double getLength(String dir) {
        throw new UnsupportedOperationException("No length for the UniqueShape Group");
    }
    
    public void setScale(double scaleFactor) {
        // Scaling is not supported
    }

    public void setScale(Vector3d scaleFactors) {
        // Scaling is not supported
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
        // Returns the same instance, so the caller and the "copy" share the primitive and all
        // state.
        return this;
    }

    public double getVolume() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public Bounds getBounds() {
        // Reports the wrapped primitive's bounds, which getShapeParams relies on.
        return primitive.getBounds();
    }
}
