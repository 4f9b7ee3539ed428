package seldetro.newj3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import seldetro.j3d.j3dbool.Vertex;

/**
 * The <tt>GeometryFactory</tt> class provides several constants and methods
 * that may be used by objects that create geometry to be used in a Java 3D
 * scene.
 *
 */
public abstract class GeometryFactory {

    /**
     * Enum used to define the sides of a shape.
     */
    public enum Sides {

        /**
         * Defines the constant used to indicate a side of a shape faces towards
         * the viewer.
         */
        FRONT(1),

        /**
         * Defines the constant used to indicate a side of a shape faces away
         * from the viewer.
         */
        BACK(2),

        /**
         * Defines the constant used to indicate a side of a shape faces to the
         * right (in the +X-direction).
         */
        RIGHT(3),

        /**
         * Defines the constant used to indicate a side of a shape faces to the
         * left (in the -X-direction).
         */
        LEFT(4),

        /**
         * Defines the constant used to indicate a side of a shape faces upwards
         * (in the +Y-direction).
         */
        TOP(5),

        /**
         * Defines the constant used to indicate a side of a shape faces
         * downwards (in the -Y-direction).
         */
        BOTTOM(6),

        /**
         * Defines the constant used to indicate the "body", or outer main
         * surface of a shape is returned.
         */
        BODY(7),

        /**
         * Defines the constant used to indicate the inner "body", or inner main
         * surface of a shape is returned.
         */
        INNDER_BODY(8);

        Sides(int val) {
            value = val;
        }
        int value;
    }

    /**
     * Defines the constant used to indicate that a side faces towards the
     * viewer.
     */
    public static final int FRONT = 1;

    /**
     * Defines the constant used to indicate that a side faces away from the
     * viewer.
     */
    public static final int BACK = 2;

    /**
     * Defines the constant used to indicate that a side faces to the right (in
     * the +X-direction).
     */
    public static final int RIGHT = 3;

    /**
     * Defines the constant used to indicate that a side faces to the left (in
     * the -X-direction).
     */
    public static final int LEFT = 4;

    /**
     * Defines the constant used to indicate that a side faces upwards (in the
     * +Y-direction).
     */
    public static final int TOP = 5;

    /**
     * Defines the constant used to indicate that a side faces downwards (in the
     * -Y-direction).
     */
    public static final int BOTTOM = 6;

    /**
     * Defines the constant used to indicate that the "body", or outer main
     * surface of a shape is returned.
     */
    public static final int BODY = 7;

    /**
     * Defines the constant used to indicate that the inner "body", or inner
     * main surface of a shape is returned.
     */
    public static final int INNER_BODY = 8;

    /**
     * The surfaces for creating the shape.
     */
    protected HashMap<Integer, ParametricSurface> surfaces;

    private float uTiling = 1.0f;

    private float vTiling = 1.0f;

    /**
     * Gets the U tiling factor.
     *
     * @return The U tiling factor.
     */
    public float getUTiling() {
        return uTiling;
    }

    /**
     * Gets the V tiling factor.
     *
     * @return The V tiling factor.
     */
    public float getVTiling() {
        return vTiling;
    }

    /**
     * Sets the tiling factors for the generated texture coordinates to the
     * specified value. The texture coordinate array will be generated between
     * zero and this multiple. Values below 1 are raised to 1. The default value
     * is 1 (i.e., no wrapping of the texture).
     *
     * @param tiling The tiling factor used for the texture coordinates.
     */
    public void setTiling(float tiling) {
        // Values are clamped to at least 1. For example, 0.5 becomes 1 and 3 stays 3, so texture
        // coordinates run from 0 to 3.
        uTiling = Math.max(1, tiling);
        vTiling = uTiling;
    }

    /**
     * Sets the U tiling factor for the texture used on the shape. This value
     * scales the generated texture coordinates in the U direction. Values below
     * 1 are raised to 1. This value is set to 1.0 by default.
     *
     * @param tiling The tiling factor.
     */
    public void setUTiling(float tiling) {
        uTiling = Math.max(1, tiling);
    }

    /**
     * Sets the V tiling factor for the texture used on the shape. This value
     * scales the generated texture coordinates in the V direction. Values below
     * 1 are raised to 1. This value is set to 1.0 by default.
     *
     * @param tiling The tiling factor.
     */
    public void setVTiling(float tiling) {
        vTiling = Math.max(1, tiling);
    }

    /**
     * Create the geometry for the shape.
     *
     * @return an arraylist of geometry creating the shape
     */
    public ArrayList<Geometry> generateShape() {

        //Collect one geometry per surface.
        ArrayList<Geometry> output = new ArrayList<>();

        //Store the shape by surface for final output.
        for (Integer side : surfaces.keySet()) {
            //Get the surface to be processed.
            ParametricSurface surf = surfaces.get(side);
            // The first axis decides which parameter is mapped to its range first. The other
            // parameter's limits are then evaluated at that mapped value.
            String first = surf.getFirstAxis();

            //Put the information into a list for delivery.
            ArrayList<Vertex> buffer
                    = new ArrayList<>(surf.getuSubdivs() * surf.getvSubdivs());
            ArrayList<Point3f> coords
                    = new ArrayList<>(buffer.size());
            ArrayList<TexCoord2f> texCoords
                    = new ArrayList<>(coords.size());
            ArrayList<Vector3f> normals = new ArrayList<>(coords.size());
            ArrayList<Point3f> vTangents = new ArrayList<>(coords.size());
            // Each grid cell becomes two triangles, which need six indices. Degenerate triangles
            // are removed later.
            int[] indices = new int[6 * surf.getuSubdivs() * surf.getvSubdivs()];

            //Compute the needed points.
            int uSub = surf.getuSubdivs();
            int vSub = surf.getvSubdivs();
            // This builds a grid of (uSub+1)·(vSub+1) vertices, with u as the outer loop. Vertex
            // (i, j) therefore sits at index i·(vSub+1)+j.
            for (int uInt = 0; uInt <= uSub; uInt++) {
                for (int vInt = 0; vInt <= vSub; vInt++) {
                    // u and v are normalized to 0..1. They are used both to interpolate within the
                    // limits and as texture coordinates.
                    double u = (double) uInt / (double) (uSub);
                    double v = (double) vInt / (double) (vSub);
                    double uMapped;
                    double vMapped;

                    //Map to the proper value depending on the first axis.
                    if (first.equalsIgnoreCase("u")) {
                        double uLow = surf.getULow(v);
                        double uHigh = surf.getUHigh(v);
                        uMapped = (uHigh - uLow) * u + uLow;
                        double vLow = surf.getVLow(uMapped);
                        double vHigh = surf.getVHigh(uMapped);
                        vMapped = (vHigh - vLow) * v + vLow;
                    } else {
                        double vLow = surf.getVLow(u);
                        double vHigh = surf.getVHigh(u);
                        vMapped = (vHigh - vLow) * v + vLow;
                        double uLow = surf.getULow(vMapped);
                        double uHigh = surf.getUHigh(vMapped);
                        uMapped = (uHigh - uLow) * u + uLow;
                    }

                    //Get the point, normal, and tangent vector for the coordinate.
                    Vertex info = surf.getPoint(uMapped, vMapped);

                    buffer.add(info);
                    coords.add(new Point3f(info.getPosition()));
                    texCoords.add(new TexCoord2f(
                            (float) u * uTiling,
                            (float) v * vTiling));
                    normals.add(info.getNormal());
                    // The first vertex attribute is read as the tangent vector and passed to the
                    // geometry as vertex attribute 0.
                    vTangents.add(new Point3f((Vector3f) info.getAttributes()[0]));
                }
            }

            // Convert the coordinate data to a Point3f array.
            Point3f[] coordArray = coords.toArray(new Point3f[0]);
            Vector3f[] normalsArray = normals.toArray(new Vector3f[0]);
            Point3f[] tangentArray = vTangents.toArray(new Point3f[0]);
            TexCoord2f[] texCoordArray = texCoords.toArray(new TexCoord2f[0]);

            //Create indices to make the triangles, skipping degenerate ones.
            int deletedCount = 0;
            float tol = 1.0E-10f;
            for (int i = 0; i < uSub; i++) {
                for (int j = 0; j < vSub; j++) {
                    // Example with vSub = 2: cell (1, 0) has vertIdx 3. Its corners are 3, 4, 6
                    // and 7, and it fills indices 6..11.
                    int faceIdx = (i * vSub + j) * 6;
                    int vertIdx = i * (vSub + 1) + j;

                    // Compute the four vertices of the quad.
                    Point3f p1 = coordArray[vertIdx];
                    Point3f p2 = coordArray[vertIdx + 1];
                    Point3f p3 = coordArray[vertIdx + vSub + 1];
                    Point3f p4 = coordArray[vertIdx + vSub + 2];

                    if (!surf.getFlipNormals()) {
                        // A triangle with two corners within tol is dropped. deletedCount shifts
                        // later writes back, so the kept indices stay packed with no gaps.
                        if (p1.epsilonEquals(p2, tol) || p1.epsilonEquals(p3, tol) || p2.epsilonEquals(p3, tol)) {
                            deletedCount += 3;
                        } else {
                            indices[faceIdx - deletedCount] = vertIdx;
                            indices[faceIdx + 1 - deletedCount] = vertIdx + 1;
                            indices[faceIdx + 2 - deletedCount] = vertIdx + vSub + 1;
                        }
                        if (p2.epsilonEquals(p3, tol) || p2.epsilonEquals(p4, tol) || p3.epsilonEquals(p4, tol)) {
                            deletedCount += 3;
                        } else {
                            indices[faceIdx + 3 - deletedCount] = vertIdx + 1;
                            indices[faceIdx + 4 - deletedCount] = vertIdx + vSub + 2;
                            indices[faceIdx + 5 - deletedCount] = vertIdx + vSub + 1;
                        }
                    } else {
                        // Slots 1 and 2, and slots 4 and 5, are swapped relative to the unflipped
                        // branch. This reverses the winding and so the facing direction.
                        if (p1.epsilonEquals(p2, tol) || p1.epsilonEquals(p3, tol) || p2.epsilonEquals(p3, tol)) {
                            deletedCount += 3;
                        } else {
                            indices[faceIdx - deletedCount] = vertIdx;
                            indices[faceIdx + 2 - deletedCount] = vertIdx + 1;
                            indices[faceIdx + 1 - deletedCount] = vertIdx + vSub + 1;
                        }
                        if (p2.epsilonEquals(p3, tol) || p2.epsilonEquals(p4, tol) || p3.epsilonEquals(p4, tol)) {
                            deletedCount += 3;
                        } else {
                            indices[faceIdx + 3 - deletedCount] = vertIdx + 1;
                            indices[faceIdx + 5 - deletedCount] = vertIdx + vSub + 2;
                            indices[faceIdx + 4 - deletedCount] = vertIdx + vSub + 1;
                        }
                    }
                }
            }

            // The index array is trimmed to the triangles actually written.
            int[] temp = Arrays.copyOf(indices, indices.length - deletedCount);
            IndexedTriangleArray triArray = null;
            try {
                // Format 4131: coordinates, normals, 2D texture coordinates and vertex attributes.
                triArray
                        = new IndexedTriangleArray(coords.size(),
                                                   4131,
                                                   1,
                                                   new int[]{0},
                                                   1,
                                                   new int[]{3},
                                                   temp.length);
            } catch (Exception ex) {
            }
            triArray.setCapability(GeometryArray.ALLOW_VERTEX_ATTR_WRITE);
            triArray.setCoordinates(0, coordArray);
            triArray.setVertexAttrs(0, 0, tangentArray);
            triArray.setNormals(0, normalsArray);
            triArray.setTextureCoordinates(0, 0, texCoordArray);
            // One index array serves coordinates, normals, vertex attributes and texture
            // coordinates, because all were built per grid vertex in the same order.
            triArray.setCoordinateIndices(0, temp);
            triArray.setNormalIndices(0, temp);
            triArray.setVertexAttrIndices(0, 0, temp);
            triArray.setTextureCoordinateIndices(0, 0, temp);
            output.add(triArray);
        }

        //Return the result.
        return output;
    }
}
