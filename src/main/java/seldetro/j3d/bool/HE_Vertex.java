/*
 * Holds one mesh vertex: its position, optional normal, color, texture coordinate, an indexed
 * attribute array and a key-value map, plus one halfedge reference that anchors every
 * neighbourhood query. The iterator classes walk around the vertex by stepping from a halfedge che
 * to che.next.pair until they come back to that anchor. valence, isBoundary, getOneRingVertices
 * and getOneRingFaces are built on these walks. interpolate blends the optional data of a
 * triangle's three vertices, weighted by where this vertex's position lies in the triangle. The
 * axis projections turn a 3D position into 2D by dropping one coordinate.
 */
package seldetro.j3d.bool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Color3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Tuple2f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class HE_Vertex extends HE_Element {

    /**
     * Anchor halfedge for every one-ring walk; when it is null all iterators are empty and valence
     * is 0. Each hasNext compares against this field as it is at that moment, so calling
     * setHalfedge during a walk changes where the walk stops.
     */
    private HE_Halfedge hedge;

    /**
     * The non-error codes are distinct powers of two (1, 2, 4, 8), so several can be OR-ed into
     * type and tested with a mask.
     */
    class IntersectionResult {
        
        final static int ERROR = -1;
        final static int UNKNOWN = 1;
        final static int BOUNDARY = 2;
        final static int INSIDE = 4;
        final static int OUTSIDE = 8;
        int type;
    }

    /**
     * The constructor and setPosition store the caller's vector itself, not a copy, so changing
     * that vector later moves this vertex. Normal, color and texture coordinate stay null until
     * they are set or filled by interpolate.
     */
    private Vector3f position = null;
    private Vector3f normal = null;
    private Color3f color = null;
    private TexCoord2f texCoord = null;

    // general attributes
    private Object attributes[] = null;

    /**
     * Generic key-value map
     */
    private Map<Object, Object> propertyMap = new HashMap<>();

    /**
     * setPosition is final, so this constructor call cannot reach an overriding subclass method.
     */
    public HE_Vertex(Vector3f p) {
        setPosition(p);
    }

    /**
     * Keys are matched by their equals and hashCode in the HashMap, and storing under an existing
     * key replaces the old value.
     */
    public void setProperty(Object keyObj, Object attr) {
        propertyMap.put(keyObj, attr);
    }

    public Object getProperty(Object keyObj) {
        return propertyMap.get(keyObj);
    }

    final public void setPosition(Vector3f p) {
        position = p;
    }

    public Vector3f getPosition() {
        return position;
    }

    public Vector3f getNormal() {
        return normal;
    }

    public void setNormal(Vector3f normal) {
        this.normal = normal;
    }

    public Color3f getColor() {
        return color;
    }

    public void setColor(Color3f color) {
        this.color = color;
    }

    public void setTexCoord2f(TexCoord2f texCoord) {
        this.texCoord = texCoord;
    }

    public TexCoord2f getTexCoord2f() {
        return texCoord;
    }

    /////////////////////////
    // attribute routines
    /////////////////////////
    public void setAttribute(int index, Object attrVal) {
        // attributes stays null until interpolate fills it from a source vertex or this call
        // allocates it, growing it as needed to hold index.
        if (attributes == null) {
            attributes = new Object[index + 1];
        } else if (index >= attributes.length) {
            // Arrays.copyOf keeps the earlier entries and pads with null: an array of length 2
            // given index 4 grows to length 5, with slots 2 and 3 null.
            attributes = Arrays.copyOf(attributes, index + 1);
        }
        attributes[index] = attrVal;
    }

    /**
     * An index at or beyond the array length throws ArrayIndexOutOfBoundsException rather than
     * returning null.
     */
    public Object getAttribute(int index) {
        // A vertex whose attributes were never set has none to return.
        return attributes == null ? null : attributes[index];
    }
/* HALFEDGE */

    public void setHalfedge(HE_Halfedge he) {
        hedge = he;
    }

    public HE_Halfedge getHalfedge() {
        return hedge;
    }

    /**
     * Squared Euclidean distance in float, without the square root, which is enough to compare
     * distances; for (0,0,0) and (1,2,2) it gives 1 + 4 + 4 = 9.
     */
    public float distanceSquared(HE_Vertex v) {
        return (position.x - v.getPosition().x) * (position.x - v.getPosition().x) + (position.y - v.getPosition().y)
                * (position.y - v.getPosition().y) + (position.z - v.getPosition().z) * (position.z - v.getPosition().z);
    }

    /**
     * Axis aligned coordinate projection. The coordinate along axis projDim is
     * thrown away, the remaining two coordinates are returned.
     *
     * @param projDim projection axis. 0 for x-axis, 1 for y-axis, 2 for z-axis
     */
    Vector2f axisAlignedProjection(int projDim) {
        return HE_Vertex.axisAlignedProjection(position, projDim);
    }

    /**
     * Static axis aligned coordinate projection. The coordinate along axis
     * projDim is thrown away, the remaining two coordinates are returned.
     *
     * @param pos Vector to be projected
     * @param projDim projection axis. 0 for x-axis, 1 for y-axis, 2 for z-axis
     */
    static Vector2f axisAlignedProjection(Tuple3f pos, int projDim) {
        Vector2f projPos = null;
        // Any projDim other than 0, 1 or 2 falls to the empty default and returns null; for
        // example (3,4,5) with projDim 1 drops y and gives (3,5).
        switch (projDim) {
            case 0:
                projPos = new Vector2f(pos.y, pos.z);
                break;
            case 1:
                projPos = new Vector2f(pos.x, pos.z);
                break;
            case 2:
                projPos = new Vector2f(pos.x, pos.y);
                break;
            default:
        }
        return projPos;
    }

    Vector2d axisAlignedProjection2(int projDim) {
        return HE_Vertex.axisAlignedProjection2(position, projDim);
    }

    /**
     * Same projection as the float version, but the two kept float coordinates are widened to
     * double; projDim outside 0..2 again returns null.
     */
    static Vector2d axisAlignedProjection2(Tuple3f pos, int projDim) {
        Vector2d projPos = null;
        switch (projDim) {
            case 0:
                projPos = new Vector2d(pos.y, pos.z);
                break;
            case 1:
                projPos = new Vector2d(pos.x, pos.z);
                break;
            case 2:
                projPos = new Vector2d(pos.x, pos.y);
                break;
            default:
        }
        return projPos;
    }

    /**
     * Variant for double input; the switch matches the other two, so projDim 2 on (3,4,5) gives
     * (3,4).
     */
    static Vector2d axisAlignedProjection(Tuple3d pos, int projDim) {
        Vector2d projPos = null;
        switch (projDim) {
            case 0:
                projPos = new Vector2d(pos.y, pos.z);
                break;
            case 1:
                projPos = new Vector2d(pos.x, pos.z);
                break;
            case 2:
                projPos = new Vector2d(pos.x, pos.y);
                break;
            default:
        }
        return projPos;
    }

    /**
     * Builds the whole one-ring list only to count it, so the result is the number of steps the
     * vertex walk takes before it returns to hedge, and 0 when hedge is null.
     */
    public int valence() {
        List<HE_Vertex> ring = getOneRingVertices();
        return ring.size();
    }

    /**
     * Stops at the first outgoing halfedge that reports itself as boundary; a vertex without a
     * halfedge has nothing to test and returns false.
     */
    boolean isBoundary() {
        Iterator<HE_Halfedge> heIter = getOneRingOutgoingHalfedgeIterator();
        while (heIter.hasNext()) {
            if (heIter.next().isBoundary()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Interpolates the vertex data of the triangle (v1, v2, v3) at this
     * vertex's position using barycentric coordinates.
     */
    public void interpolate(HE_Vertex v1, HE_Vertex v2, HE_Vertex v3) {
        boolean optVerbose = false;

        // positions of the triangle's vertices
        Vector3f pt1 = v1.getPosition();
        Vector3f pt2 = v2.getPosition();
        Vector3f pt3 = v3.getPosition();

        // build the triangle edges and compute the areas
        Vector3d e12 = new Vector3d(pt2.x - pt1.x, pt2.y - pt1.y, pt2.z - pt1.z);
        Vector3d e13 = new Vector3d(pt3.x - pt1.x, pt3.y - pt1.y, pt3.z - pt1.z);
        // eP1, eP2 and eP3 point from this vertex's position to each corner, so the cross product
        // of two of them spans the sub-triangle that leaves out the third corner.
        Vector3d eP1 = new Vector3d(pt1.x - position.x, pt1.y - position.y, pt1.z - position.z);
        Vector3d eP2 = new Vector3d(pt2.x - position.x, pt2.y - position.y, pt2.z - position.z);
        Vector3d eP3 = new Vector3d(pt3.x - position.x, pt3.y - position.y, pt3.z - position.z);
        Vector3d faceNormal = new Vector3d();
        faceNormal.cross(e12, e13);
        // Half the cross-product length is the triangle's area; it is unsigned, so the winding
        // order does not matter.
        double faceArea = 0.5 * faceNormal.length();
        float alpha = 1.0f / 3.0f;
        float beta = alpha;
        float gamma = alpha;
        // A triangle with area at most 1e-10 counts as degenerate, and each corner keeps weight
        // 1/3, which avoids dividing by a near-zero area.
        if (faceArea > 1e-10) {

            Vector3d faceP12Normal = new Vector3d();
            faceP12Normal.cross(eP1, eP2);
            double faceP12Area = .5 * faceP12Normal.length();

            Vector3d faceP23Normal = new Vector3d();
            faceP23Normal.cross(eP2, eP3);
            double faceP23Area = .5 * faceP23Normal.length();

            Vector3d faceP31Normal = new Vector3d();
            faceP31Normal.cross(eP3, eP1);
            double faceP31Area = .5 * faceP31Normal.length();

            // compute barycentric coordinates
            alpha = (float) (faceP23Area / faceArea);
            // alpha is the area of (P, v2, v3) over the whole area and weights v1, and beta is
            // that of (P, v3, v1) and weights v2. Example: corners (0,0,0), (2,0,0), (0,2,0) give
            // area 2; P = (0.5,0.5,0) gives sub-areas 1 and 0.5, so alpha is 0.5 and beta 0.25,
            // and gamma below becomes 0.25.
            beta = (float) (faceP31Area / faceArea);
        }
        // gamma is the remainder, so the three weights always sum to 1; because the areas are
        // unsigned, alpha and beta are never negative.
        gamma = 1.0f - alpha - beta;

        // interpolate vertex attributes
        if (v1.normal != null) {
            Vector3f normal2 = new Vector3f();
            normal2.x = alpha * v1.normal.x + beta * v2.normal.x + gamma * v3.normal.x;
            normal2.y = alpha * v1.normal.y + beta * v2.normal.y + gamma * v3.normal.y;
            normal2.z = alpha * v1.normal.z + beta * v2.normal.z + gamma * v3.normal.z;
            normal2.normalize();
            normal = normal2;
        }
        // Colors are blended per channel with the same weights and are not clamped.
        if (v1.color != null) {
            Color3f color2 = new Color3f();
            color2.x = alpha * v1.color.x + beta * v2.color.x + gamma * v3.color.x;
            color2.y = alpha * v1.color.y + beta * v2.color.y + gamma * v3.color.y;
            color2.z = alpha * v1.color.z + beta * v2.color.z + gamma * v3.color.z;
            color = color2;
        }
        // The blend goes into a new TexCoord2f, so this vertex never shares a corner's object.
        if (v1.texCoord != null) {
            TexCoord2f texCoord2 = new TexCoord2f();
            texCoord2.x = alpha * v1.texCoord.x + beta * v2.texCoord.x + gamma * v3.texCoord.x;
            texCoord2.y = alpha * v1.texCoord.y + beta * v2.texCoord.y + gamma * v3.texCoord.y;
            texCoord = texCoord2;
            if (optVerbose) {
                System.out.println("interpolated texCoord is " + texCoord);
            }
        }
        // interpolate other attributes
        if (v1.attributes != null) {
            // initialize
            attributes = new Object[v1.attributes.length];
            // This vertex's previous attribute array is replaced by one of v1's length; entries
            // that are Float, Tuple2f, Tuple3f or Tuple4f are blended, and an entry of any other
            // type is left null.
            for (int i = 0; i < attributes.length; i++) {
                if (v1.attributes[i] instanceof Float) {
                    attributes[i] = alpha * (Float) v1.attributes[i] + beta * (Float) v2.attributes[i] + gamma * (Float) v3.attributes[i];
                } else if (v1.attributes[i] instanceof Tuple2f) {
                    // Cloning v1's tuple keeps its concrete class, such as TexCoord2f, before each
                    // component is overwritten with the blend.
                    Tuple2f vec2 = (Tuple2f) ((Tuple2f) (v1.attributes[i])).clone();
                    Tuple2f v1Attr = (Tuple2f) (v1.attributes[i]);
                    Tuple2f v2Attr = (Tuple2f) (v2.attributes[i]);
                    Tuple2f v3Attr = (Tuple2f) (v3.attributes[i]);
                    vec2.x = alpha * v1Attr.x + beta * v2Attr.x + gamma * v3Attr.x;
                    vec2.y = alpha * v1Attr.y + beta * v2Attr.y + gamma * v3Attr.y;
                    attributes[i] = vec2;
                } else if (v1.attributes[i] instanceof Tuple3f) {
                    Tuple3f vec3 = (Tuple3f) ((Tuple3f) (v1.attributes[i])).clone();
                    Tuple3f v1Attr = (Tuple3f) (v1.attributes[i]);
                    Tuple3f v2Attr = (Tuple3f) (v2.attributes[i]);
                    Tuple3f v3Attr = (Tuple3f) (v3.attributes[i]);
                    vec3.x = alpha * v1Attr.x + beta * v2Attr.x + gamma * v3Attr.x;
                    vec3.y = alpha * v1Attr.y + beta * v2Attr.y + gamma * v3Attr.y;
                    vec3.z = alpha * v1Attr.z + beta * v2Attr.z + gamma * v3Attr.z;
                    attributes[i] = vec3;
                } else if (v1.attributes[i] instanceof Tuple4f) {
                    Tuple4f vec4 = (Tuple4f) ((Tuple4f) (v1.attributes[i])).clone();
                    Tuple4f v1Attr = (Tuple4f) (v1.attributes[i]);
                    Tuple4f v2Attr = (Tuple4f) (v2.attributes[i]);
                    Tuple4f v3Attr = (Tuple4f) (v3.attributes[i]);
                    vec4.x = alpha * v1Attr.x + beta * v2Attr.x + gamma * v3Attr.x;
                    vec4.y = alpha * v1Attr.y + beta * v2Attr.y + gamma * v3Attr.y;
                    vec4.z = alpha * v1Attr.z + beta * v2Attr.z + gamma * v3Attr.z;
                    vec4.w = alpha * v1Attr.w + beta * v2Attr.w + gamma * v3Attr.w;
                    attributes[i] = vec4;

                }
            }
        }

    }
//////////////

    /**
     * The one-ring of incident vertices.
     *
     * @return list of one-ring vertices
     */
    public List<HE_Vertex> getOneRingVertices() {
        // A new list is built on every call, so it is a snapshot that later changes to the mesh do
        // not update.
        List<HE_Vertex> oneRing = new ArrayList<>();
        Iterator<HE_Vertex> v_it = getOneRingVertexIterator();
        while (v_it.hasNext()) {
            oneRing.add(v_it.next());
        }
        return oneRing;
    }

    /*
     * Iterators
     */
    public Iterator<HE_Halfedge> getOneRingIncomingHalfedgeIterator() {
        return new OneRingIncomingHalfedgeIterator();
    }

    /**
     * Iterates over the incoming halfedges incident on this vertex
     */
    class OneRingIncomingHalfedgeIterator implements Iterator<HE_Halfedge> {

        HE_Halfedge che = null;

        public boolean hasNext() {
            // hasNext is true before the first step and then until the walk is back at hedge, so
            // hedge itself is the last halfedge returned.
            return ((che == null) || (che != hedge)) && (hedge != null);
        }

        public HE_Halfedge next() {
            if (che == null) {
                che = hedge;
            }
            // The first call starts from hedge, so hedge.next.pair is returned first, and each
            // later call moves from che to che.next.pair.
            che = che.next.pair;
            return che;
        }

        public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Iterator over outgoing halfedges incident on this vertex.
     *
     * @return iterator over outgoing halfedges
     */
    public Iterator<HE_Halfedge> getOneRingOutgoingHalfedgeIterator() {
        return new OneRingOutgoingHalfedgeIterator();
    }

    /**
     * Iterates over the outgoing halfedges incident on this vertex
     */
    class OneRingOutgoingHalfedgeIterator implements Iterator<HE_Halfedge> {

        HE_Halfedge che = null;

        public boolean hasNext() {
            return ((che == null) || (che != hedge)) && (hedge != null);
        }

        public HE_Halfedge next() {
            if (che == null) {
                che = hedge;
            }
            che = che.next.pair;
            // Same walk as the incoming iterator, but each step returns the pair of the halfedge,
            // the same edge in the opposite direction.
            return che.pair;
        }

        public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Iterator over one-ring vertices incident on this vertex.
     *
     * @return iterator over one-ring vertices
     */
    public Iterator<HE_Vertex> getOneRingVertexIterator() {
        return new OneRingVertexIterator();
    }

    class OneRingVertexIterator implements Iterator<HE_Vertex> {

        /**
         * che starts at hedge, so the first vertex returned is hedge's start vertex, and the walk
         * advances only after reading it; a null cVert marks that nothing has been returned yet.
         */
        HE_Halfedge che = hedge;
        HE_Vertex cVert = null;

        public boolean hasNext() {
            return ((cVert == null) || (che != hedge)) && (hedge != null);
        }

        public HE_Vertex next() {
            cVert = che.getStartVertex();
            che = che.next.pair;
            return cVert;
        }

        public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Collection of faces incident on this vertex.
     *
     * @return collection of faces incident on this vertex
     */
    public List<HE_Face> getOneRingFaces() {
        List<HE_Face> oneRing = new ArrayList<>();
        Iterator<HE_Face> fIter = getOneRingFaceIterator();
        while (fIter.hasNext()) {
            oneRing.add(fIter.next());
        }
        return oneRing;
    }

    /**
     * Iterator over faces incident on this vertex.
     *
     * @return iterator over incident faces
     */
    public Iterator<HE_Face> getOneRingFaceIterator() {
        return new OneRingFaceIterator();
    }

    class OneRingFaceIterator implements Iterator<HE_Face> {

        /**
         * Same order as the vertex iterator: hedge's face comes first, then the face of each
         * next.pair step, and the first flag lets hasNext succeed once before che has moved.
         */
        HE_Halfedge che = hedge;
        HE_Face cFace = null;
        boolean first = true;

        public boolean hasNext() {
            return (first || (che != hedge)) && (hedge != null);
        }

        public HE_Face next() {
            first = false;
            cFace = che.getFace();
            che = che.next.pair;
            return cFace;
        }

        public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
