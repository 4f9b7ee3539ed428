package seldetro.j3d;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;

import seldetro.CacheManager;
import seldetro.newj3d.RampFactory;

/**
 * Represents a Shape3D constructed from a parallepiped shape.
 *
 * @see Primitive 
 */
public class Parallelepiped extends Primitive {

    /**
     * xDim, yDim and zDim are kept only so cloneNode can rebuild the same shape; changing them
     * later does not regenerate geometry.
     */
    float xDim;
    float yDim;
    float zDim;
    /**
     * Passed to RampFactory twice, so the top offset and the wall thickness are the same value.
     */
    float thickness;
    int numTexUnit = 1; // Number of texture unit (one by default, specially used for multi-texturing)

    /**
     * Creates a new Parallepiped object of xdim 1.0, ydim 1.0, zdim 1.0, thickness 0.5.
     */
    public Parallelepiped() {
        this(1.0f, 1.0f, 1.0f, 0.5f, GENERATE_NORMALS | GENERATE_TEXTURE_COORDS, null);
    }

    /**
     * Constructs a new Primitive Parallelepiped with the specified size and
     * Appearance.
     *
     * @param xdim The x dimension.
     * @param ydim The y dimension.
     * @param zdim The z dimension.
     * @param thickness the desired Parallelepiped thickness
     * @param ap The Appearance of the Parallelepiped.
     */
    public Parallelepiped(float xdim, float ydim, float zdim,
            float thickness, Appearance ap) {
        this(xdim, ydim, zdim, thickness, GENERATE_NORMALS | GENERATE_TEXTURE_COORDS, ap);
    }

    /**
     * Constructs a new Primitive Parallelepiped with the specified size,
     * appearance, and primitive flags.
     *
     * @param xdim The x dimension
     * @param ydim The y dimension
     * @param zdim The z dimension
     * @param thickness the desired Parallelepiped thickness
     * @param primflags The Primitive construction flags.
     * @param ap The Appearance of the Parallelepiped.
     * @param numTexUnit The number of texture unit used.
     */
    public Parallelepiped(float xdim, float ydim, float zdim,
            float thickness, int primflags, Appearance ap, int numTexUnit) {

        // flags and numTexUnit are not stored here, so getPrimitiveFlags returns 0 and a clone is
        // built with flags 0.
        this.xDim = xdim;
        this.yDim = ydim;
        this.zDim = zdim;
        this.thickness = thickness;

        // get the shape components from the cache 
        ArrayList<Geometry> geomList = CacheManager.getShapeComponents("parallelpiped",
                xDim, yDim, zDim, thickness, 1, 5, 1);

        // if the shape components are not present in the cache, generate and store them
        if (geomList == null) {
            // Unlike the cache key, the factory receives thickness twice; the key holds it once,
            // so two shapes differing only in the second value would share a cache entry.
            RampFactory fact = new RampFactory(xDim, yDim, zDim, thickness, thickness, 1, 5, 1);
            geomList = fact.generateShape();
            //store the shapes in the cache 
            CacheManager.storeShapes("parallelpiped", geomList,
                    xDim, yDim, zDim, thickness, 1, 5, 1);
        }
        // The children are added in the order the factory returns them; the indices in faces rely
        // on that order.
        generateChildren(geomList, ap); // generate the children

    }

    /**
     * Constructs a new Primitive Parallelepiped with the specified size,
     * appearance, and primitive flags.
     *
     * @param xdim The x dimension
     * @param ydim The y dimension
     * @param zdim The z dimension
     * @param thickness the desired Parallelepiped thickness
     * @param primflags The Primitive construction flags.
     * @param ap The Appearance of the Parallelepiped.
     */
    public Parallelepiped(float xdim, float ydim, float zdim,
            float thickness, int primflags, Appearance ap) {

        this(xdim, ydim, zdim, thickness, primflags, ap, 1);
    }

    /**
     * Used for duplicating node
     */
    public Node cloneNode(boolean forceDuplicate) {
        // Rebuilt from the stored dimensions, so the geometry comes from the cache and the first
        // child's Appearance is shared, not copied here.
        Parallelepiped b = new Parallelepiped(xDim, yDim, zDim, thickness, flags, getAppearance());
        b.duplicateNode(this, forceDuplicate);
        return b;
    }

    @Override
    public void duplicateNode(Node originalNode, boolean forceDuplicate) {
        super.duplicateNode(originalNode, forceDuplicate);
    }

    /**
     * Retrieves the x dimension of the Parallelepiped.
     *
     * @return The x dimension.
     */
    public float getXdimension() {
        return xDim;
    }

    /**
     * Retrieves the y dimension of the Parallelepiped.
     *
     * @return The y dimension.
     */
    public float getYdimension() {
        return yDim;
    }

    /**
     * Retrieves the z dimension of the Parallelepiped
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

        // Six parts, so getPart expects at least six children; index 5 listed first makes
        // getParts()[0] the sixth child.
        faces.put(Parallelepiped.class, new Integer[]{5, 6, 1, 2, 3, 4});
    }
}
