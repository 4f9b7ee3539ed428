package seldetro.j3d;

import datastructures.j3d.surface.DynamicShape3D;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.Bounds;
import javax.media.j3d.Geometry;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;

import seldetro.CacheManager;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * This class is useful for creating complex Shape3D primitives such as
 * Spheres, Cylinders, and Cones. Each primitive is a group whose children are
 * the Shape3D parts of the shape.
 *
 * @see Sphere
 */
abstract public class Primitive extends Group {

    /**
     * This int is used to determine if normals per component are generated.
     * This consists of the flags used for creating this primitive.
     *
     * @see Primitive
     */
    public static final int GENERATE_NORMALS = 1;
    /**
     * This int is used to determine if texture coordinates are generated.
     */
    public static final int GENERATE_TEXTURE_COORDS = 2;
    /**
     * This int is used to determine if normals are inwards (pointing toward the
     * center of the shape).
     */
    public static final int GENERATE_NORMALS_INWARD = 4;
    /**
     * This int is used to determine y-up texture is generated.
     */
    public static final int GENERATE_TEXTURE_COORDS_Y_UP = 8;
    /**
     * If set, the shape should not share geometry.
     *
     */
    public static final int GEOMETRY_NOT_SHARED = 16;
    /**
     * If set, the shape has picking (if ENABLE_PICK_REPORTING set) enabled for
     * it's geometry.
     *
     */
    public static final int ENABLE_GEOMETRY_PICKING = 32;
    /**
     * If set, shape's apperarance is modifyable. You need this if you want to
     * modify the appearance of sub-components of a shape, otherwise you do NOT
     * need it (setting appearance of the whole shape is supported WITHOUT this
     * flag
     *
     */
    public static final int ENABLE_APPEARANCE_MODIFY = 64;

    // Class Faces names (values)
    static final int SPHERE = 1;
    /**
     * Face ids are independent of child positions; the faces table maps each class to its own
     * list.
     */
    static final int CYLINDER = 2;
    static final int CONE = 3;
    static final int BOX = 4;
    static final int TOP_DISK = 5;
    static final int BOTTOM_DISK = 6;
    static final int CONE_DIVISIONS = 7;
    static final int CYLINDER_SECTOR = 10;
    static final int CONIC_SECTOR = 11;
    static final int SPHERE_SECTOR = 12;
    static final int TOP_CYLINDER_SECTOR_DISK = 13;
    static final int BOTTOM_CYLINDER_SECTOR_DISK = 14;
    static final int TOP_SPHERE_SECTOR_DISK = 15;
    static final int BOTTOM_SPHERE_SECTOR_DISK = 16;
    static final int EXTRUDED_EDGE = 17;
    static final int VERTICAL_TRIANGLE = 18;
    static final int VERTICAL_PARALLELOGRAM = 19;
    static final int RAMP = 20;
    static final int RAMPFRUSTUM = 21;
    static final int PARALLELEPIPED = 22;
    static final int TETRAHEDRON = 23;
    static final int TETRAHEDRON_FRUSTUM = 24;
    static final int TETRAHEDRON_SECTOR = 25;
    /**
     * Geometry counts
     */
    int numTris = 0;
    int numVerts = 0;
    /**
     * Integer flags for creating this primitive.
     *
     */
    int flags = 0;
    // HashMap defining association between shape class and its parts
    protected static HashMap<Class, Integer[]> faces = new HashMap<Class, Integer[]>();

    /**
     * Constructs a new Primitive.
     */
    public Primitive() {
        // Pick reporting and child reading are set before any child exists so later picking and
        // getAllChildren work once the node is live.
        setCapability(Node.ENABLE_PICK_REPORTING);
        setCapability(Group.ALLOW_CHILDREN_READ);
    }

    /**
     * A null Appearance is replaced by the shared default one, so every child of one primitive
     * holds the same Appearance object.
     */
    protected void generateChildren(ArrayList<Geometry> geomList, Appearance ap) {
        if (ap == null) {
            ap = CacheManager.getAppearance();
        }
        // add each shape component to the primitive as child      
        for (Geometry g : geomList) {
            //create the shape3d
            Shape3D shape = new DynamicShape3D(g, ap);
            Java3DUtils.setStandardPermissions(shape);
            addChild(shape);
        }
    }

    /**
     * Retrieves the number of triangles that make up this Primitive.
     *
     * @return The integer number of triangles.
     */
    public int getNumTriangles() {
        return numTris;
    }

    /**
     * Retrieves the number of vertices that make up this Primitive.
     *
     * @return The integer number of vetices.
     */
    public int getNumVertices() {
        return numVerts;
    }

    /**
     * Retrieves the primitive construct flags for this Primitive.
     *
     * @return The integer number of flags for this primitive.
     */
    public int getPrimitiveFlags() {
        return flags;
    }

    /**
     * Gets array of shapes of object's visible parts, indexed as they are in
     * the API.
     *
     * @return Shape3D[] array of shape3D
     */
    public Shape3D[] getParts() {
        // Stays null when the class has no faces entry, so callers must check for null rather than
        // an empty array.
        Shape3D[] faceShapes = null;
        Class c = this.getClass();

        if (faces.containsKey(c)) {
            Integer[] indices = faces.get(c);
            faceShapes = new Shape3D[indices.length];
            int shapeIdx = 0;
            /*
             * For each parts, get shape
             */
            for (Integer face : indices) {
                // getShape returns null for an index past the last child, so entries of the result
                // can be null.
                faceShapes[shapeIdx++] = getShape(face);
            }
        }
        return faceShapes;
    }

    /**
     * Gets array of all shapes of object, indexed from beginning of children
     * list
     *
     * @return array of shapes
     */
    public Shape3D[] getShapes() {
        int num = numChildren();
        ArrayList<Shape3D> shapes = new ArrayList<Shape3D>(num);
        Enumeration<Node> en = getAllChildren();
        while (en.hasMoreElements()) {
            // Assumes every child is a Shape3D; any other child node added later makes this cast
            // throw.
            shapes.add((Shape3D) en.nextElement());
        }
        return shapes.toArray(new Shape3D[0]);
    }

    /**
     * Gets Shape3D associated with face id.
     *
     * @param id Face identification (position in child list)
     * @return Shape3D shape for this id
     */
    public Shape3D getShape(int id) {
        // Only the upper bound is checked; a negative id reaches getChild and throws.
        if (id < numChildren()) {
            return (Shape3D) getChild(id);
        } else {
            return null;
        }
    }

    /**
     * Returns shape associated with partID
     *
     * @param partId is a value from enumeration defined in Shape class
     * @return shape associated with partID, null if none.
     */
    public Shape3D getPart(int partId) {
        Shape3D[] faceShapes = null;
        Class c = this.getClass();

        if (faces.containsKey(c)) {
            Integer[] indices = faces.get(c);

            /*
             * For each parts, get shape
             */
            for (int i = 0; i < indices.length; i++) {
                // Compares boxed Integer to int, so it unboxes and compares values. The match
                // position i, not the stored value, is used as the child index, e.g. Ramp partId 6
                // returns child 0.
                if (indices[i] == partId) {
                    Shape3D shape = (Shape3D) getChild(i);
                    return shape;
                }
            }
        }
        return null;
    }

    /**
     * Gets appearance associated with the shape. If appearance varies through
     * shape, returns the appearance of the first child.
     *
     * @return Appearance Appearance of shape
     */
    public Appearance getAppearance() {
        Enumeration<Node> children = getAllChildren();
        if (children.hasMoreElements()) {
            // Only the first child is consulted, so after setAppearance(int, Appearance) on
            // another part the result may not reflect that part.
            return ((Shape3D) children.nextElement()).getAppearance();
        } else {
            return null;
        }
    }

    /**
     * Gets appearance of the part
     *
     * @param partId is a value from enumeration defined in Shape class
     * @return Appearance Appearance of child n
     */
    public Appearance getAppearance(int partId) {
        // Throws NullPointerException when partId is past the last child, since getShape then
        // returns null.
        return getShape(partId).getAppearance();
    }

    /**
     * Sets appearance of the part
     *
     * @param partid is a value from enumeration defined in Shape class indexed
     * from
     * @param ap appearance to be set
     */
    public void setAppearance(int partid, Appearance ap) {
        getShape(partid).setAppearance(ap);
    }

    /**
     * Sets shape appearance
     *
     * @param ap appearance to be set
     */
    public void setAppearance(Appearance ap) {
        // One Appearance object is shared by all children; changes to it show on every part.
        Enumeration children = getAllChildren();
        while (children.hasMoreElements()) {
            Shape3D shape = (Shape3D) children.nextElement();
            shape.setAppearance(ap);
        }
    }

    /**
     * Sets shape appearance to default
     *
     */
    public void setAppearance() {
        Appearance a = CacheManager.getAppearance();
        setAppearance(a);
    }

    String strfloat(float x) {
        return new Float(x).toString();
    }

    /**
     * Returns boundingBox of the single modules
     *
     * @return bounding box enclosing the bounds of all child shapes
     */
    public Bounds getBounds() {
        Shape3D[] shapes = getShapes();
        Bounds[] bounds = new Bounds[shapes.length];
        for (int i = 0; i < bounds.length; i++) {
            bounds[i] = shapes[i].getBounds();
        }
        // With no children the array is empty, and the box is built from zero bounds.
        return (Bounds) (new BoundingBox(bounds));
    }

    /**
     * Returns IndexedTriangleArray for a primitive. To be used to extract the
     * boundary representation of the object in the scene
     *
     * @return IndexedTriangleArray
     */
    public IndexedTriangleArray getIndexedTriangleArray() {
        IndexedTriangleArray itris = null;
        Node childNode = null;
        Geometry geom = null;
        Enumeration<Node> childEnum = getAllChildren();

        TriangleArray itrisTriangle;
        TriangleFanArray trifan;
        TriangleStripArray tristrip;
        ArrayList<IndexedTriangleArray> itriList = new ArrayList<IndexedTriangleArray>();

        while (childEnum.hasMoreElements()) {
            childNode = childEnum.nextElement();
            if (childNode instanceof Shape3D) {
                geom = ((Shape3D) childNode).getGeometry();
                if (geom instanceof IndexedTriangleArray) {
                    itris = (IndexedTriangleArray) geom;
                    itriList.add(itris);
                } else if (geom instanceof TriangleArray) {
                    itrisTriangle = (TriangleArray) geom;
                    // The 4 is passed to the helper for each converted geometry type; geometry of
                    // any other type is skipped silently.
                    itris = (IndexedTriangleArray) Java3DGeometryUtils.generateIndexedGeometryArray(itrisTriangle, 4);
                    itriList.add(itris);
                } else if (geom instanceof TriangleStripArray) {
                    tristrip = (TriangleStripArray) geom;
                    itris = (IndexedTriangleArray) Java3DGeometryUtils.generateIndexedGeometryArray(tristrip, 4);
                    itriList.add(itris);
                } else if (geom instanceof TriangleFanArray) {
                    trifan = (TriangleFanArray) geom;
                    itris = (IndexedTriangleArray) Java3DGeometryUtils.generateIndexedGeometryArray(trifan, 4);
                    itriList.add(itris);
                }
            }
        }
        IndexedTriangleArray[] itriArray = itriList.toArray(new IndexedTriangleArray[0]);
        // With no triangle children an empty array is merged; the result depends on
        // mergeGeometries.
        itris = (IndexedTriangleArray) Java3DGeometryUtils.mergeGeometries(itriArray, 4);
        return itris;
    } //getIndexedTriangleArray method
}
