package seldetro.j3d;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;

import seldetro.CacheManager;
import seldetro.newj3d.BoxFactory;

/**
 * Represents a Shape3D constructed from a box centred on the origin, one child per face.
 *
 * @see Primitive
 */
public class Box extends Primitive {

    /**
     * Full side lengths, kept so cloneNode can rebuild the same shape.
     */
    float xDim;
    float yDim;
    float zDim;

    /**
     * Constructs a new Primitive Box with the given full side lengths and Appearance.
     *
     * @param xdim The x side length.
     * @param ydim The y side length.
     * @param zdim The z side length.
     * @param ap The Appearance of the Box.
     */
    public Box(float xdim, float ydim, float zdim, Appearance ap) {
        this.xDim = xdim;
        this.yDim = ydim;
        this.zDim = zdim;

        // get the shape components from the cache
        ArrayList<Geometry> geomList = CacheManager.getShapeComponents("box", xDim, yDim, zDim, 1, 1, 1);

        // if the shape components are not present in the cache, generate and store them
        if (geomList == null) {
            BoxFactory fact = new BoxFactory(xDim, yDim, zDim, 1, 1, 1);
            geomList = fact.generateShape();
            CacheManager.storeShapes("box", geomList, xDim, yDim, zDim, 1, 1, 1);
        }
        generateChildren(geomList, ap);
    }

    /**
     * Used for duplicating node
     */
    public Node cloneNode(boolean forceDuplicate) {
        // Rebuilds from the kept side lengths and the current appearance; duplicateNode then
        // copies the remaining node state.
        Box b = new Box(xDim, yDim, zDim, getAppearance());
        b.duplicateNode(this, forceDuplicate);
        return b;
    }

    @Override
    public void duplicateNode(Node originalNode, boolean forceDuplicate) {
        super.duplicateNode(originalNode, forceDuplicate);
    }

    /**
     * Child indices of the sub-shapes, listed in part order: the factory gives the faces in the
     * order of their side constants.
     */
    static {
        faces.put(Box.class, new Integer[]{1, 2, 3, 4, 5, 6});
    }
}
