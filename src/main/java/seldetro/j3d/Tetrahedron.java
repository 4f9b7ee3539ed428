package seldetro.j3d;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Node;

import seldetro.CacheManager;
import seldetro.newj3d.TetrahedronFactory;

/**
 * Represents a Shape3D constructed from a tetrahedron shape. It is
 * characterized by a second lateral vertical edge (edge2) spanning between back
 * edge and front edge.The first edge (edge1), that is the width of the back
 * vertical edge, has length = 0 if theta = 0 and edge1 < edge 2 if theta < pi/2
 * (then the tetrahedron is pyramidal).
 *
 * @see Primitive 
 */
public class Tetrahedron extends Primitive {

    float edge1;
    float edge2;
    float deltaY;
    /**
     * theta also sets the derived sizes: x is max(edge2*cos(theta), edge1), z is edge2*sin(theta).
     */
    float theta; // angle between edge2 and y axis    
    int numTexUnit = 1; // Number of texture unit (one by default, specially used for multi-texturing)

    /**
     * Creates a new Tetrahedron object of edge1 1.0, edge2 1.0, deltaY 1.0,
     * theta pi/2.
     */
    public Tetrahedron() {
        this(1.0f, 1.0f, 1.0f, (float) Math.PI / 2,
                GENERATE_NORMALS | GENERATE_TEXTURE_COORDS, null);
    }

    /**
     * Constructs a new Primitive Tetrahedron with the specified size and
     * Appearance.
     *
     * @param edge1
     * @param edge2
     * @param deltaY
     * @param theta
     * @param ap The Appearance of the Tetrahedron
     */
    public Tetrahedron(float edge1, float edge2, float deltaY,
            float theta, Appearance ap) {
        this(edge1, edge2, deltaY, theta,
                GENERATE_NORMALS | GENERATE_TEXTURE_COORDS, ap);
    }

    /**
     * Constructs a Primitive Tetrahedron with the specified size, appearance,
     * and primitive flags.
     *
     * @param edge1
     * @param edge2
     * @param height
     * @param theta
     * @param primflags The Primitive construction flags
     * @param ap The Appearance of the Tetrahedron
     */
    public Tetrahedron(float edge1, float edge2, float height, float theta,
            int primflags, Appearance ap, int numTexUnit, boolean normalizedUV) {

        // primflags, numTexUnit and normalizedUV are not used, so flags stays 0 and UV options
        // have no effect.
        this.edge1 = edge1;
        this.edge2 = edge2;
        this.deltaY = height;
        this.theta = theta;

        // get the shape components from the cache 
        ArrayList<Geometry> geomList = CacheManager.getShapeComponents("Tetrahedron",
                edge1, edge2, theta, height);

        if (geomList == null) {
            // The second factory argument is always 0.0.
            TetrahedronFactory fact = new TetrahedronFactory(edge1, 0.0, edge2, theta, height, 1, 1, 1);
            geomList = fact.generateShape();
            //store the shapes in the cache 
            CacheManager.storeShapes("Tetrahedron", geomList,
                    edge1, edge2, theta, height);
        }
        generateChildren(geomList, ap); // generate the children

    }

    /**
     * Constructs a Primitive Tetrahedron with the specified size, appearance,
     * and primitive flags.
     *
     * @param edge1
     * @param edge2
     * @param deltaY
     * @param theta
     * @param primflags The Primitive construction flags
     * @param ap The Appearance of the Tetrahedron
     */
    public Tetrahedron(float edge1, float edge2, float deltaY, float theta,
            int primflags, Appearance ap) {

        this(edge1, edge2, deltaY, theta,
                primflags, ap, 1, false);
    }

    /**
     * Used for duplicating node
     */
    public Node cloneNode(boolean forceDuplicate) {
        // Passes deltaY as height, matching the key used at construction so the clone hits the
        // cache.
        Tetrahedron b = new Tetrahedron(edge1, edge2, deltaY, theta, flags, getAppearance());
        b.duplicateNode(this, forceDuplicate);
        return b;
    }

    @Override
    public void duplicateNode(Node originalNode,
            boolean forceDuplicate) {

        super.duplicateNode(originalNode, forceDuplicate);
    }

    /**
     * Retrieves the x dimension of the Tetrahedron.
     *
     * @return The x dimension.
     */
    public float getXdimension() {
        // E.g. edge2 2, theta PI/3, edge1 0.5: 2*0.5=1 exceeds 0.5, giving 1.
        return (float) Math.max(edge2 * Math.cos(theta), edge1);
    }

    /**
     * Retrieves the y dimension of the Tetrahedron.
     *
     * @return The y dimension.
     */
    public float getYdimension() {
        return deltaY;
    }

    /**
     * Retrieves the z dimension of the Tetrahedron
     *
     * @return The z dimension.
     */
    public float getZdimension() {
        // With the default theta PI/2 and edge2 1 this returns 1; at theta 0 it is 0.
        return edge2 * (float) Math.sin(theta);
    }
    /**
     * Child indices of the sub-shapes, listed in part order.
     */
    static {
        // Four parts with child indices up to 6, so at least seven children are expected.
        faces.put(Tetrahedron.class, new Integer[]{1, 2, 6, 3});
    }
}
