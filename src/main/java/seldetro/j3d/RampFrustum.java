package seldetro.j3d;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;

import seldetro.CacheManager;
import seldetro.newj3d.RampFactory;

/**
 * Represents a Shape3D constructed from a ramp frustum shape.
 *
 * @see Primitive 
 */
public class RampFrustum extends Primitive {

    float xDim; // external dimension of bottom 
    float yDim; // external dimension of bottom 
    float zDim; // external dimension of bottom
    /**
     * Passed as the fourth factory argument; the parameters call it topHeight, topWidth or
     * topDeltaX, but all are this one value.
     */
    float topDeltaX; // top x offset
    int numTexUnit = 1; // Number of texture unit (one by default, specially used for multi-texturing)

    /**
     * Creates a new RampFrustum object of xdim 1.0, ydim 1.0, zdim 1.0,
     * topDeltaX 0.5.
     */
    public RampFrustum() {
        this(1.0f, 1.0f, 1.0f, 0.5f, GENERATE_NORMALS | GENERATE_TEXTURE_COORDS, null);
    }

    /**
     * Constructs a new Primitive RampFrustum with the specified size and
     * Appearance.
     *
     * @param width The x dimension of bottom
     * @param height The y dimension of bottom
     * @param depth The z dimension of bottom
     * @param topHeight The x dimension of top
     * @param ap The Appearance of the RampFrustum.
     */
    public RampFrustum(float width, float height, float depth,
            float topHeight, Appearance ap) {
        this(width, height, depth, topHeight, GENERATE_NORMALS | GENERATE_TEXTURE_COORDS, ap);
    }

    /**
     * Constructs a Primitive RampFrustum with the specified size, appearance,
     * and primitive flags.
     *
     * @param width The x dimension of bottom
     * @param height The y dimension of bottom
     * @param depth The z dimension of bottom
     * @param topWidth The x dimension of top
     * @param primflags The Primitive construction flags.
     * @param ap The Appearance of the RampFrustum.
     */
    public RampFrustum(float width, float height, float depth,
            float topWidth, int primflags, Appearance ap, int numTexUnit) {

        this.xDim = width;
        this.yDim = height;
        this.zDim = depth;
        // primflags and numTexUnit are ignored, so flags stays 0 and clones are built with flags
        // 0.
        this.topDeltaX = topWidth;

        // get the shape components from the cache 
        ArrayList<Geometry> geomList = CacheManager.getShapeComponents("RampFrustum",
                xDim, yDim, zDim, topWidth, 1, 5, 1);

        if (geomList == null) {
            // Only one thickness-like value is given, unlike Parallelepiped, which passes
            // thickness twice.
            RampFactory fact = new RampFactory(xDim, yDim, zDim, topWidth, 1, 5, 1);
            geomList = fact.generateShape();
            //store the shapes in the cache 
            CacheManager.storeShapes("RampFrustum", geomList,
                    xDim, yDim, zDim, topWidth, 1, 5, 1);
        }
        generateChildren(geomList, ap); // generate the children

    }

    /**
     * Constructs a Primitive RampFrustum with the specified size, appearance,
     * and primitive flags.
     *
     * @param xdim The x dimension of bottom
     * @param ydim The y dimension of bottom
     * @param zdim The z dimension of bottom
     * @param topDeltaX The x dimension of top
     * @param primflags The Primitive construction flags.
     * @param ap The Appearance of the RampFrustum.
     */
    public RampFrustum(float xdim, float ydim, float zdim,
            float topDeltaX, int primflags, Appearance ap) {

        this(xdim, ydim, zdim, topDeltaX, primflags, ap, 1);
    }

    /**
     * Used for duplicating node
     */
    public Node cloneNode(boolean forceDuplicate) {
        // Built from stored fields and the first child's Appearance; duplicateNode then copies the
        // node state.
        RampFrustum b = new RampFrustum(xDim, yDim, zDim, topDeltaX, flags, getAppearance());
        b.duplicateNode(this, forceDuplicate);
        return b;
    }

    @Override
    public void duplicateNode(Node originalNode, boolean forceDuplicate) {
        super.duplicateNode(originalNode, forceDuplicate);
    }

    /**
     * Retrieves the x dimension of the RampFrustum.
     *
     * @return The x dimension.
     */
    public float getXdimension() {
        return xDim;
    }

    /**
     * Retrieves the y dimension of the RampFrustum.
     *
     * @return The y dimension.
     */
    public float getYdimension() {
        return yDim;
    }

    /**
     * Retrieves the z dimension of the RampFrustum
     *
     * @return The z dimension.
     */
    public float getZdimension() {
        return zDim;
    }
    /**
     * Child indices of the sub-shapes, listed in part order.
     */
    static {

        // Same part order as Parallelepiped; at least six children are expected.
        faces.put(RampFrustum.class, new Integer[]{5, 6, 1, 2, 3, 4});
    }
}
