package seldetro.j3d;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;

import seldetro.CacheManager;
import seldetro.newj3d.RampFactory;

/**
 * Represents a Shape3D constructed from a ramp shape.
 *
 * @see Primitive 
 */
public class Ramp extends Primitive {

    /**
     * Stored for cloneNode only; the cache key and geometry come from these values at
     * construction.
     */
    float xDim;
    float yDim;
    float zDim;
    int numTexUnit = 1; // Number of texture unit (one by default, specially used for multi-texturing)

    /**
     * Creates a new Ramp object of xdim 1.0, ydim 1.0, zdim 1.0.
     */
    public Ramp() {
        this(1.0f, 1.0f, 1.0f, GENERATE_NORMALS | GENERATE_TEXTURE_COORDS, null);
    }

    /**
     * Constructs a new Primitive Ramp with the specified size and Appearance.
     *
     * @param xdim The x dimension.
     * @param ydim The y dimension.
     * @param zdim The z dimension.
     * @param ap The Appearance of the Ramp.
     */
    public Ramp(float xdim, float ydim, float zdim, Appearance ap) {
        this(xdim, ydim, zdim, GENERATE_NORMALS | GENERATE_TEXTURE_COORDS, ap);
    }

    /**
     * Constructs a Primitive Ramp with the specified size, appearance, and
     * primitive flags.
     *
     * @param xdim The x dimension
     * @param ydim The y dimension
     * @param zdim The z dimension
     * @param primflags The Primitive construction flags.
     * @param ap The Appearance of the Ramp.
     * @param numTexUnit The number of texture unit used.
     */
    public Ramp(float xdim, float ydim, float zdim, int primflags, Appearance ap,
            int numTexUnit) {

        this.xDim = xdim;
        this.yDim = ydim;
        this.zDim = zdim;
        flags = primflags;
        // Unlike the other ramps, flags and numTexUnit are stored here, so a clone keeps the
        // caller's flags.
        this.numTexUnit = numTexUnit;

        // get the shape components from the cache 
        ArrayList<Geometry> geomList = CacheManager.getShapeComponents("ramp",
                xDim, yDim, zDim, 1, 5, 1);

        if (geomList == null) {
            // A top offset of 0.0 collapses the top to an edge, giving the ramp shape; the cache
            // key omits it, so "ramp" entries depend only on the three dimensions.
            RampFactory fact = new RampFactory(xDim, yDim, zDim, 0.0, 1, 5, 1);
            geomList = fact.generateShape();
            //store the shapes in the cache 
            CacheManager.storeShapes("ramp", geomList,
                    xDim, yDim, zDim, 1, 5, 1);
        }
        // Children follow the factory's order, which the faces indices below assume.
        generateChildren(geomList, ap); // generate the children 

    }

    /**
     * Constructs a Primitive Ramp with the specified size, appearance, and
     * primitive flags.
     *
     * @param xdim The x dimension
     * @param ydim The y dimension
     * @param zdim The z dimension
     * @param primflags The Primitive construction flags.
     * @param ap The Appearance of the Ramp.
     */
    public Ramp(float xdim, float ydim, float zdim, int primflags, Appearance ap) {

        this(xdim, ydim, zdim, primflags, ap, 1);
    }

    /**
     * Used for duplicating node
     */
    public Node cloneNode(boolean forceDuplicate) {
        // numTexUnit is not passed, so a clone always uses one texture unit.
        Ramp b = new Ramp(xDim, yDim, zDim, flags, getAppearance());
        b.duplicateNode(this, forceDuplicate);
        return b;
    }

    @Override
    public void duplicateNode(Node originalNode, boolean forceDuplicate) {
        super.duplicateNode(originalNode, forceDuplicate);
    }

    /**
     * Retrieves the x dimension of the Ramp.
     *
     * @return The x dimension.
     */
    public float getXdimension() {
        return xDim;
    }

    /**
     * Retrieves the y dimension of the Ramp.
     *
     * @return The y dimension.
     */
    public float getYdimension() {
        return yDim;
    }

    /**
     * Retrieves the z dimension of the Ramp
     *
     * @return The z dimension.
     */
    public float getZdimension() {
        return zDim;
    }

    // child indices of the sub-shapes, listed in part order
    static {
        // Five parts; index 6 listed first makes getParts()[0] the seventh child, so at least
        // seven children are expected.
        faces.put(Ramp.class, new Integer[]{6, 1, 2, 3, 4});
    }
}
