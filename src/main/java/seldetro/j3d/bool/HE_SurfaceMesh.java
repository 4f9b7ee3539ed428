package seldetro.j3d.bool;

import app.RenderFrame;

import datastructures.Pair;
import datastructures.j3d.bsptree.BSPTreeSandbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import seldetro.j3d.bool.solids.HE_FuseEdge;

public class HE_SurfaceMesh {
    protected final HE_RandomAccessSet<HE_Vertex> vertices =
        new HE_RandomAccessSet<HE_Vertex>();

    private final HE_RandomAccessSet<HE_Halfedge> halfedges =
        new HE_RandomAccessSet<HE_Halfedge>();

    private final HE_RandomAccessSet<HE_Edge> edges =
        new HE_RandomAccessSet<HE_Edge>();
    
    private final HE_RandomAccessSet<HE_Face> faces =
        new HE_RandomAccessSet<HE_Face>();

    List<HE_Halfedge> boundaryEdges = null;

    /**
     * One map per vertex Property, from vertex to value; a Property only has a map here once
     * addProperty has been called for it.
     */
    Map<Property, Map<HE_Vertex, Object>> vertProperties =
        new HashMap<Property, Map<HE_Vertex, Object>>();

    Map<Property, Map<HE_Halfedge, Object>> halfedgeProperties =
        new HashMap<Property, Map<HE_Halfedge, Object>>();

    Map<Property, Map<HE_Edge, Object>> edgeProperties =
        new HashMap<Property, Map<HE_Edge, Object>>();

    Map<Property, Map<HE_Face, Object>> faceProperties =
        new HashMap<Property, Map<HE_Face, Object>>();
    
    /**
     * Mesh-level values, stored directly under their Property instead of in a per-element map.
     */
    Map<Property, Object> meshProperties =
        new HashMap<Property, Object>();
    
    /**
     * When true, collapse re-points the removed vertex's incoming halfedges at the kept vertex and
     * removes it. When false, it only moves their end vertices to the collapsed position.
     */
    boolean perVertexProperties = true;

    /**
     * Vertices per face; isTrimesh is true only when this is 3, and that picks which collapse test
     * runs.
     */
    int vPerFace;
    
    /**
     * These flags make addVertex pool the matching per-vertex objects; positions are pooled
     * whether or not they are set.
     */
    boolean hasNormals = false;
    boolean hasColor3 = false;
    boolean hasTexCoord2 = false;
    boolean hasAttrs = false;

    int numAttributes = 0;
    /**
     * Pools of distinct per-vertex objects. addVertex swaps a vertex's value for an equal one
     * already pooled, so transform can walk these lists rather than the vertices.
     */
    int[] vertexAttributeDims;

    List<Vector3f> coordList = new ArrayList<Vector3f>();
    List<Vector3f> normalList = new ArrayList<Vector3f>();
    List<TexCoord2f> texCoordList = new ArrayList<TexCoord2f>();
    List<Color3f> colorList = new ArrayList<Color3f>();

    /**
     * One pool per attribute index; addVertex expects numAttributes lists here when hasAttrs is
     * set.
     */
    List<List<Object>> vertexAttrLists = new ArrayList<List<Object>>();

    
    /**
     * Shared Property keys; updateProperty matches them by identity, so other Property objects
     * with the same name are not treated as standard.
     */
    public static Property FACE_NORMALS = new Property("FaceNormals",
        HE_Face.class, Vector3f.class);

    public static Property VERTEX_STATUS_BITS = new Property("VertexStatus",
        HE_Vertex.class, Integer.class);

    public static Property FACE_STATUS_BITS = new Property("FaceStatus",
        HE_Face.class, Integer.class);
    
    public static Property HALFEDGE_STATUS_BITS = new Property("HalfedgeStatus",
        HE_Halfedge.class, Integer.class);
    
    public int vertexCount() {
        return vertices.size();
    }
    
    public int faceCount() {
        return faces.size();
    }
    
    public boolean isTrimesh() {
        return vPerFace == 3;
    }
    
    public Iterator<HE_Face> getFaceIterator() {
        return faces.iterator();
    }
    
    public Iterator<HE_Halfedge> getHalfedgeIterator() {
        return halfedges.iterator();
    }
    
    public Iterator<HE_Vertex> getVertexIterator() {
        return vertices.iterator();
    }

    /**
     * Keyless access is allowed only for mesh-level properties; any other element type throws.
     */
    public Object getProperty(Property ph) {
        if (ph.getType().equals(HE_SurfaceMesh.class)) {
            return getProperty(ph, null);
        }
        else {
            throw new UnsupportedOperationException(
                "HE_SurfaceMesh cannot" +
                "get non-mesh property without a key!");
        }
    }

    /**
     * Looks up the map for the Property's element type and returns the value stored for key. A
     * per-element Property that was never added throws. A missing key returns null, as does a
     * mesh-level Property that was never set. An unrecognised type also returns null.
     */
    public Object getProperty(Property ph, Object key) {
        if (ph.getType().equals(HE_Vertex.class)) {
            Map<HE_Vertex, Object> propMap = vertProperties.get(ph);
            if (propMap == null) {
                throw new UnsupportedOperationException("Property " + ph.toString() + 
                    " requested but it is not available.\n");
            }
            else {
                return propMap.get((HE_Vertex) key);
            }
        }
        else if (ph.getType().equals(HE_Halfedge.class)) {
            
            Map<HE_Halfedge, Object> propMap = halfedgeProperties.get(ph);
            if (propMap == null) {
                throw new UnsupportedOperationException("Property " + ph.toString() + 
                    " requested but it is not available.\n");
            }
            else {
                return propMap.get((HE_Halfedge) key); 
            }
        }
        else if (ph.getType().equals(HE_Face.class)) {
            Map<HE_Face, Object> propMap = faceProperties.get(ph);
            if (propMap == null) {
                throw new UnsupportedOperationException("Property " + ph.toString() + 
                    " requested but it is not available.\n");
            }
            else {
                return propMap.get((HE_Face) key); 
            }
        }
        else if (ph.getType().equals(HE_Edge.class)) {
            Map<HE_Edge, Object> propMap = edgeProperties.get(ph);
            if (propMap == null) {
                throw new UnsupportedOperationException("Property " + ph.toString() + 
                    " requested but it is not available.\n");
            }
            else {
                return edgeProperties.get(ph).get((HE_Edge) key);
            }
        }
        else if (ph.getType().equals(HE_SurfaceMesh.class)) {

            Object obj = meshProperties.get(ph);
            return obj;
        }

        return null;
    }
    
    /**
     * Does nothing if the Property is already present, so existing values survive. A mesh-level
     * Property is seeded with ph.getProperty(), and an unrecognised type is ignored.
     */
    public void addProperty(Property ph) {
        if (!hasProperty(ph)) {
            
            if (ph.getType().equals(HE_Vertex.class)) {
                vertProperties.put(ph, new HashMap<HE_Vertex, Object>());
            }
            else if (ph.getType().equals(HE_Halfedge.class)) {
                halfedgeProperties.put(ph, new HashMap<HE_Halfedge, Object>());
            }
            else if (ph.getType().equals(HE_Face.class)) {
                faceProperties.put(ph, new HashMap<HE_Face, Object>());
            }
            else if (ph.getType().equals(HE_Edge.class)) {
                edgeProperties.put(ph, new HashMap<HE_Edge, Object>());
            }
            else if (ph.getType().equals(HE_SurfaceMesh.class)) {
                meshProperties.put(ph, ph.getProperty());
            }
        }
    }
    
    public boolean hasProperty(Property ph) {
        if (ph.getType().equals(HE_Vertex.class)) {
            return vertProperties.containsKey(ph);
        }
        else if (ph.getType().equals(HE_Halfedge.class)) {
            return halfedgeProperties.containsKey(ph);
        }
        else if (ph.getType().equals(HE_Face.class)) {
            return faceProperties.containsKey(ph);
        }
        else if (ph.getType().equals(HE_Edge.class)) {
            return edgeProperties.containsKey(ph);
        }
        else if (ph.getType().equals(HE_SurfaceMesh.class)) {
            return meshProperties.containsKey(ph);
        }
        return false;
    }
    
    /**
     * Returns the whole removed per-element map, or the mesh-level value, or null if nothing was
     * stored.
     */
    public Object removeProperty(Property ph) {
        if (ph.getType().equals(HE_Vertex.class)) {
            return vertProperties.remove(ph);
        }
        else if (ph.getType().equals(HE_Halfedge.class)) {
            return halfedgeProperties.remove(ph);
        }
        else if (ph.getType().equals(HE_Face.class)) {
            return faceProperties.remove(ph);
        }
        else if (ph.getType().equals(HE_Edge.class)) {
            return edgeProperties.remove(ph);
        }
        else if (ph.getType().equals(HE_SurfaceMesh.class)) {
            return meshProperties.remove(ph);
        }
        return null;
    }
    
    public void setProperty(Property ph, Object value) {
        if (ph.getType().equals(HE_SurfaceMesh.class)) {
            setProperty(ph, null, value);
        }
        else {
            throw new UnsupportedOperationException(
                    "HE_SurfaceMesh cannot" +
                "set non-mesh property without a key!");
        }   
     }
    
    /**
     * addProperty must have run first for per-element types: the map lookup returns null otherwise
     * and the put throws NullPointerException.
     */
    public void setProperty(Property ph, Object key, Object value) {
        if (ph.getType().equals(HE_Vertex.class)) {
            vertProperties.get(ph).put((HE_Vertex) key, value);
        }
        else if (ph.getType().equals(HE_Halfedge.class)) {
            halfedgeProperties.get(ph).put((HE_Halfedge) key, value);
        }
        else if (ph.getType().equals(HE_Face.class)) {
            faceProperties.get(ph).put((HE_Face) key, value);
        }
        else if (ph.getType().equals(HE_Edge.class)) {
            edgeProperties.get(ph).put((HE_Edge) key, value);
        }
        else if (ph.getType().equals(HE_SurfaceMesh.class)) {
            meshProperties.put(ph, value);
        }
    }

    /**
     * Refills a standard property over the elements present at call time; elements added later
     * have no entry until the next call. Each status case installs a fresh StatusInfo per element,
     * which discards any earlier flags.
     */
    public final void updateProperty(Property ph) {
       if (ph == FACE_NORMALS) {

            Iterator<HE_Face> faceIter = getFaceIterator();
            while (faceIter.hasNext()) {
                HE_Face face = faceIter.next();
                
                // Each face's normal comes from calc_face_normal and is stored under FACE_NORMALS.
                Vector3f n = face.calc_face_normal();
                
                setProperty(FACE_NORMALS, face, n);
            }
        }
        else if (ph == VERTEX_STATUS_BITS) {
            Iterator<HE_Vertex> vertIter = getVertexIterator();
            while (vertIter.hasNext()) {
                HE_Vertex vert = vertIter.next();
                setProperty(VERTEX_STATUS_BITS, vert, new StatusInfo());
            }
        }
        else if (ph == FACE_STATUS_BITS) {
            Iterator<HE_Face> faceIter = getFaceIterator();
            while (faceIter.hasNext()) {
                HE_Face face = faceIter.next();

                setProperty(FACE_STATUS_BITS, face, new StatusInfo());
            }
        }
        else if (ph == HALFEDGE_STATUS_BITS) {
            Iterator<HE_Halfedge> heIter = getHalfedgeIterator();
            while (heIter.hasNext()) {
                HE_Halfedge he = heIter.next();
        
                setProperty(HALFEDGE_STATUS_BITS, he, new StatusInfo());
            }
        }
        else {
            throw new UnsupportedOperationException(
                "HE_SurfaceMesh cannot" +
                "update non-standed mesh property " + ph + "!");
        }
    }
    
    /**
     * Throws if vertex status has not been requested, and returns null for a vertex added after
     * the last request.
     */
    public StatusInfo status(HE_Vertex v) {
        return (StatusInfo) getProperty(VERTEX_STATUS_BITS, v);
    }

    public void request_vertex_status() {
        addProperty(VERTEX_STATUS_BITS);
        updateProperty(VERTEX_STATUS_BITS);
    }
    
    public void release_vertex_status() {
        removeProperty(VERTEX_STATUS_BITS);            
    }

    public StatusInfo status(HE_Face f) {
        return (StatusInfo) getProperty(FACE_STATUS_BITS, f);
    }

    public void request_face_status() {
        addProperty(FACE_STATUS_BITS);
        updateProperty(FACE_STATUS_BITS);
    }

    public void release_face_status() {
        removeProperty(FACE_STATUS_BITS);
    }


    public StatusInfo status(HE_Halfedge f) {
        return (StatusInfo) getProperty(HALFEDGE_STATUS_BITS, f);
    }

    public void request_halfedge_status() {
        addProperty(HALFEDGE_STATUS_BITS);
        updateProperty(HALFEDGE_STATUS_BITS);
    }

    public void release_halfedge_status() {
        removeProperty(HALFEDGE_STATUS_BITS);
    }


    public void request_face_normals() {
        addProperty(FACE_NORMALS);
        updateProperty(FACE_NORMALS);
    }

    public void release_face_normals() {
        removeProperty(FACE_NORMALS);
    }
    
    /**
     * Pairwise comparison, O(n²): {4,7,4} returns false and {4,7,9} returns true. Arrays of length
     * 0 or 1 are valid.
     */
    protected static boolean validFaceIndices(int[] fIdxs) {
        for (int idxA = 0; idxA < fIdxs.length - 1; idxA++) {
            for (int idxB = idxA + 1; idxB < fIdxs.length; idxB++) {
                if (fIdxs[idxA] == fIdxs[idxB]) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Wraps each boundary halfedge in an HE_FuseEdge and fuses the batch. getBoundary returns
     * boundaryEdges, which starts null, so it must be assigned before this runs.
     */
    final void fuseHalfedges() {
        List<HE_FuseEdge> fuseboundaryEdges = new ArrayList<HE_FuseEdge>();
    
        for (HE_Halfedge he : getBoundary()) {
            HE_FuseEdge edge = new HE_FuseEdge(he);
            fuseboundaryEdges.add(edge);
        }
        
        HE_FuseEdge.fuseHalfedges(fuseboundaryEdges);
    }
    
    public Collection<HE_Halfedge> getBoundary() {
        return boundaryEdges;
    }
    
    public Collection<HE_Face> getFaces() {
        return faces;
    }
    
    /**
     * Math.random()*size lies in [0,size), and rounding can yield size itself, which the modulo
     * wraps to 0. With size 4, 3.7 rounds to 4 and becomes index 0. c must be one of the four
     * element classes, or objList stays null. The set must be non-empty, since size 0 makes the
     * modulo divide by zero.
     */
    public HE_Element getRandom(Class c) {
        HE_Element randElem = null;
        
        List objList = null;
        if (c.equals(HE_Vertex.class)) {
            objList = vertices.getObjects();
        }
        else if (c.equals(HE_Halfedge.class)) {
            objList = halfedges.getObjects();
        }
        else if (c.equals(HE_Face.class)) {
            objList = faces.getObjects();
        }
        else if (c.equals(HE_Edge.class)) {
            objList = edges.getObjects();
        }
        
        randElem = (HE_Element) objList.get(((int) (Math.round(Math.random() * objList.size()) % objList.size())));
            
        return randElem;
    }
    
    boolean removeVertex(HE_Vertex v) {        
        return vertices.remove(v);
    }
    
    /**
     * Pooling uses List.indexOf, so equals() decides sharing. Two vertices at (1,0,0) end up
     * holding the same Vector3f, and each add costs a linear scan of the pool.
     */
    void addVertex(HE_Vertex v) {
        vertices.add(v);
        int idx;
        
        if (hasNormals && v.getNormal() != null) {
            idx = normalList.indexOf(v.getNormal());
            if (idx == -1) {
                normalList.add(v.getNormal());
            }
            else {
                v.setNormal(normalList.get(idx));
            }
        }
        
        if (hasColor3 && v.getColor() != null) {
            idx = colorList.indexOf(v.getColor());
            if (idx == -1) {
                colorList.add(v.getColor());
            }
            else {
                v.setColor(colorList.get(idx));
            }
        }
        
        if (hasTexCoord2 && v.getTexCoord2f() != null) {
            idx = texCoordList.indexOf(v.getTexCoord2f());
            if (idx == -1) {
                texCoordList.add(v.getTexCoord2f());
            }
            else {
                v.setTexCoord2f(texCoordList.get(idx));
            }
        }
        
        
        // Positions are pooled unconditionally, which keeps coordList covering every vertex
        // position that transform must move.
        idx = coordList.indexOf(v.getPosition());
        if (idx == -1) {
            coordList.add(v.getPosition());
        }
        else {
            v.setPosition(coordList.get(idx));
        }
        
        if (hasAttrs) {
            for (int attrIdx = 0; attrIdx < numAttributes; attrIdx++) {
            
                if (v.getAttribute(attrIdx) != null) {
                    List attList = vertexAttrLists.get(attrIdx);
                    
                    idx = attList.indexOf(v.getAttribute(attrIdx));
                    if (idx == -1) {
                        attList.add(v.getAttribute(attrIdx));
                    }
                    else {
                        v.setAttribute(attrIdx, attList.get(idx));
                    }
                }
            }
        }
    }
    
    void addHalfedge(HE_Halfedge he) {
        halfedges.add(he);
    }
    
    void addFace(HE_ConvexPolygon face) {
        faces.add(face);
    }
    
    void addEdge(HE_Edge edge) {
        edges.add(edge);
    }
    
    /**
     * Splits each edge longer than 1.5 times the mean halfedge length. With lengths 1,1,1,3 the
     * mean is 1.5 and the limit is 2.25, so only the length-3 edge splits. On an empty mesh the
     * mean is NaN, every comparison is false and nothing is split.
     */
    public void subDivide() {
        double avgLength = 0.0;
        Iterator<HE_Halfedge> heIter = halfedges.iterator();
        while (heIter.hasNext()) {
            HE_Halfedge e = heIter.next();
            
            avgLength += e.getLength();
        }
        
        avgLength /= (double) halfedges.size();
        
        double maxLength = 1.5 * avgLength;
        
        ArrayList<HE_Halfedge> splitList = new ArrayList<HE_Halfedge>();
        for (int heIdx = 0; heIdx < halfedges.size(); heIdx++) {
            HE_Halfedge he = halfedges.get(heIdx);
            
            // Skipping halfedges whose pair is already listed puts each edge in the list once, not
            // once per side.
            if (he.getLength() > maxLength && !splitList.contains(he.pair)) {
                splitList.add(he);
            }
        }
        
        for (HE_Halfedge e: splitList) {
            // Length is checked again because a split earlier in this loop re-points the end
            // vertex of halfedges it touches, which can change a listed halfedge's length.
            if (e.getLength() > maxLength) {
                midPointSplit(e);
            }
        }
    }
    

    /**
     * Both tests read vertex status bits, so request_vertex_status must have been called on the
     * current vertex set.
     */
    public boolean is_collapse_ok(HE_Halfedge v0v1) {
        if (isTrimesh()) {
            return is_collapse_ok_trimesh(v0v1);
        }
        else {
            return is_collapse_ok_generic(v0v1);
        }
        
    }
    
    /**
     * v0 is the start and v1 the end of v0v1. vl and vr are the third vertices of the triangles on
     * either side, left null on a boundary side.
     */
    boolean is_collapse_ok_trimesh(HE_Halfedge v0v1) {
        
        HE_Halfedge  v1v0 = v0v1.getOpposite();
        HE_Vertex    v0 = v1v0.getEndVertex();
        HE_Vertex    v1 = v0v1.getEndVertex();
        HE_Vertex    vl = null, vr = null;
        HE_Halfedge  h1, h2;
        
    
        if ( !v0v1.isBoundary() )
            {
            h1 = v0v1.getNext();
                h2 = h1.getNext();
            vl = h1.getEndVertex();
             
                // A triangle whose other two edges both lie on the boundary would collapse to
                // nothing but a dangling edge.
                if ((h1).isBoundary() &&
                (h2).isBoundary()) 
                    {
                return false;
                }
            }

        if ( !v1v0.isBoundary() )
            {
            h1 = v1v0.getNext();
                h2 = h1.getNext();
            vr = h1.getEndVertex();
             
                if ((h1).isBoundary() &&
                (h2).isBoundary()) 
                    {
                return false;
                }
            }

        // This also rejects when both sides are boundary, since vl and vr are then both null.
        if (vl == vr) {
            return false;
        }
        
        // tag the one-ring of v1; a tagged common neighbour other than vl/vr blocks the collapse
        for (Iterator<HE_Vertex> vv_it = v0.getOneRingVertexIterator(); vv_it.hasNext(); ) {
            HE_Vertex v = vv_it.next();
            status(v).set_tagged(false);            
        }
        for (Iterator<HE_Vertex> vv_it = v1.getOneRingVertexIterator(); vv_it.hasNext(); ) {
            HE_Vertex v = vv_it.next();
            status(v).set_tagged(true);
        }

        for (Iterator<HE_Vertex> vv_it = v0.getOneRingVertexIterator(); vv_it.hasNext(); ) {
            HE_Vertex v = vv_it.next();
            if (status(v).tagged() && (v != vl) && (v != vr)) {
                return false;  
            }
        }

        // Both endpoints on the boundary but joined by an interior edge: merging them would pinch
        // the surface at one vertex.
        if ( v0.isBoundary() && 
            v1.isBoundary() &&
            !v0v1.isBoundary() &&
            !v1v0.isBoundary() )
            return false;

        return true;
    }
    
    
    /**
     * Same tests for faces of any valence; only sides whose face has valence 3 get the
     * triangle-specific exemptions.
     */
    boolean is_collapse_ok_generic(HE_Halfedge v0v1) {
        
        HE_Halfedge  v1v0 = v0v1.getOpposite();
        HE_Vertex    v0 = v1v0.getEndVertex();
        HE_Vertex    v1 = v0v1.getEndVertex();
        boolean      v0v1_triangle = false;
        boolean      v1v0_triangle = false;
        HE_Halfedge  h1, h2;
        
        if (!v0v1.isBoundary()) {
            v0v1_triangle = v0v1.getFace().valence() == 3;

        }

        if (!v1v0.isBoundary()) {
            v1v0_triangle = v1v0.getFace().valence() == 3;
            
        }
        
        // For a triangle side, the end of the next halfedge is the opposite corner, the vertex
        // that may legally be a common neighbour.
        HE_Vertex    v_01_n = v0v1.getNext().getEndVertex();
        HE_Vertex    v_10_n = v1v0.getNext().getEndVertex();
        

        if (!v0v1.isBoundary() && v0v1_triangle) {
            h1 = v0v1.getNext();
            h2 = h1.getNext();
             
            if (h1.isBoundary() && h2.isBoundary()) {
                return false;
            }
        }
    
        if (!v1v0.isBoundary() && v1v0_triangle) {
            h1 = v1v0.getNext();
            h2 = h1.getNext();
             
            if (h1.isBoundary() && h2.getOpposite().isBoundary()) {
                return false;
            }
        }

        if (v0.isBoundary() && 
            v1.isBoundary() &&
            !v0v1.isBoundary() &&
            !v1v0.isBoundary()) {
            return false;
        }
        
        // Link condition: vertices in both one-rings block the collapse unless they are the
        // opposite corner of an adjacent triangle.
        for (Iterator<HE_Vertex> vv_it = v0.getOneRingVertexIterator(); vv_it.hasNext(); ) {
            HE_Vertex v = vv_it.next();
            status(v).set_tagged(false);            
        }
        
        for (Iterator<HE_Vertex> vv_it = v1.getOneRingVertexIterator(); vv_it.hasNext(); ) {
            HE_Vertex v = vv_it.next();
            status(v).set_tagged(true);            
        }
        
        for (Iterator<HE_Vertex> vv_it = v0.getOneRingVertexIterator(); vv_it.hasNext(); ) {
            HE_Vertex v = vv_it.next();
            if (
                status(v).tagged() && 
                ((v != v_01_n) || !v0v1_triangle) &&
                ((v != v_10_n) || !v1v0_triangle) ) {
                return false;  
            }
        }
         
        // Rejects when both other edges of an adjacent triangle border the same face, and that
        // face does not have valence 3.
        if (v0v1_triangle) {
        
            HE_Halfedge one = v0v1.getNext();
            HE_Halfedge two = one.getNext();
            
            one = one.getOpposite();
            two = two.getOpposite();
            if (one.getFace() == two.getFace() && one.getFace().valence() != 3) {
                return false;
            }            
        }

        if (v1v0_triangle) {
            HE_Halfedge one = v1v0.getNext();
            HE_Halfedge two = one.getNext();
            
            one = one.getOpposite();
            two = two.getOpposite();
            if (one.getFace() == two.getFace() && one.getFace().valence() != 3) {
                return false;
            }
        }

        return true;
    }
    
    
    /**
     * Splits at the midpoint of the two end positions; (0,0,0) and (2,0,0) give (1,0,0).
     */
    boolean midPointSplit(HE_Halfedge v0v1A) {
        HE_Vertex v0A = v0v1A.getStartVertex();
        HE_Vertex v1A = v0v1A.getEndVertex();
    
        Vector3f startPt = v0A.getPosition();
        Vector3f endPt = v1A.getPosition();
        
        Vector3f midPt = new Vector3f();
        midPt.add(startPt, endPt);
        midPt.scale(0.5f);
        
        return split(v0v1A, midPt);
    }

    /**
     * Assumes both faces on this edge are triangles. The A face is (v0,v1,v2) and the pair's B
     * face is (v1,v0,v3). After the split, the old faces become (v0,m,v2) and (m,v0,v3), and the
     * new faces are (m,v1,v2) and (m,v3,v1).
     */
    boolean split(HE_Halfedge v0v1A, Vector3f pt) {
        HE_Halfedge v1v2A = v0v1A.next;
        HE_Halfedge v2v0A = v1v2A.next;
        HE_Vertex v0A = v2v0A.getEndVertex();
        HE_Vertex v1A = v0v1A.getEndVertex();
        HE_Vertex v2A = v1v2A.getEndVertex();
        
        // Each side gets its own vertex object, interpolated from its own triangle's corners.
        // Their positions are equal, so addVertex pools them to one position object.
        HE_Vertex newVertA = new HE_Vertex(pt);
        newVertA.interpolate(v0A, v1A, v2A);
        addVertex(newVertA);
                
        // A halfedge's start is its predecessor's end, so re-pointing this end to the new vertex
        // also makes v1v2A start there.
        v0v1A.vert = newVertA;
        
        HE_Halfedge v1v0B = v0v1A.pair;
        HE_Halfedge v0v3B = v1v0B.next;
        HE_Halfedge v3v1B = v0v3B.next;
        HE_Vertex v0B = v1v0B.getEndVertex();
        HE_Vertex v1B = v3v1B.getEndVertex();
        HE_Vertex v2B = v0v3B.getEndVertex();
        
        HE_Vertex newVertB = new HE_Vertex(pt);
        newVertB.interpolate(v0B, v1B, v2B);
        addVertex(newVertB);
          
        // For the same reason, this makes v1v0B start at the new vertex, shrinking face B to
        // (m,v0,v3).
        v3v1B.vert = newVertB;
        
        HE_Halfedge faceA2 = addTriangle(newVertA, v1A, v2A);
        HE_Halfedge faceB2 = addTriangle(newVertB, v2B, v1B);
      
        // relink the pair pointers between the two new triangles and their neighbours
        faceA2.pair = faceB2.next.next;
        // The new v1→v2 halfedge takes over v1v2A's old twin, and v1v2A, now m→v2, pairs with the
        // new v2→m.
        faceA2.next.pair = v1v2A.pair;
        v1v2A.pair.pair = faceA2.next;
        faceA2.next.next.pair = v1v2A;
        v1v2A.pair = faceA2.next.next;
        
        // Mirror on side B: the new v3→v1 takes v3v1B's old twin, and v3v1B, now v3→m, pairs with
        // the new m→v3. The new m→v1 and v1→m are twins.
        faceB2.next.next.pair = faceA2;
        v3v1B.pair.pair = faceB2.next;
        faceB2.next.pair = v3v1B.pair;
        faceB2.pair = v3v1B;
        v3v1B.pair = faceB2;
       
        return true;
    }

    
    /**
     * vert holds a halfedge's end vertex. Pair pointers and the vertices' own halfedge links are
     * left for the caller, and the first halfedge is returned so the others are reached through
     * next.
     */
    HE_Halfedge addTriangle(HE_Vertex v0, HE_Vertex v1, HE_Vertex v2) {
        HE_ConvexPolygon face = new HE_ConvexPolygon();
          
        HE_Halfedge v0v1 = new HE_Halfedge();
        HE_Halfedge v1v2 = new HE_Halfedge();
        HE_Halfedge v2v0 = new HE_Halfedge();

        face.hedge = v0v1;
        
        v0v1.face = face;
        v1v2.face = face;
        v2v0.face = face;
        
        v0v1.vert = v1;
        v1v2.vert = v2;
        v2v0.vert = v0;

        v0v1.next = v1v2;
        v1v2.next = v2v0;
        v2v0.next = v0v1;
    
        addFace(face);
        addHalfedge(v0v1);
        addHalfedge(v1v2);
        addHalfedge(v2v0);
    
        return v0v1;
    }
    
    /**
     * Merges v0v1's end vertex into its start. Both faces on the edge are removed and their
     * remaining edges are paired up across the gap. This runs no is_collapse_ok check, so callers
     * must test first.
     */
    public boolean collapse(HE_Halfedge v0v1) {
        HE_Halfedge v1v0 = v0v1.pair;
        
        Vector3f collapsedPos = v0v1.getStartVertex().getPosition();
        
        HE_Vertex targetVert = v1v0.getEndVertex();
        HE_Vertex deletedVert =  v0v1.getEndVertex();
                      
        deletedVert.setHalfedge(v0v1);
        // Moves the removed vertex onto the kept position; with perVertexProperties off, this and
        // the loop below are what bring coincident copies together.
        v0v1.getEndVertex().setPosition(collapsedPos);
        
        Iterator<HE_Halfedge> heIter = deletedVert.getOneRingIncomingHalfedgeIterator();
        while (heIter.hasNext()) {
            HE_Halfedge incomingHE = heIter.next();
            
            if (incomingHE != v0v1) {
                
                if (perVertexProperties) {
                    incomingHE.setEndVertex(targetVert);
                }
                else {
                    incomingHE.getEndVertex().setPosition(collapsedPos);
                }
            }
        }
        
         
        faces.remove(v0v1.face);
        
        faces.remove(v1v0.face);
                          
        // Walks the removed face's loop, dropping its halfedges and moving any vertex whose
        // halfedge link points into the face onto the next outgoing halfedge across the
        // neighbouring twin.
        HE_Halfedge e = v0v1;
        do {
            HE_Vertex v = e.getEndVertex();
        
            if (v.getHalfedge() == e) {
                v.setHalfedge(e.next.pair);
            }
            
            halfedges.remove(e);
                        
         if (e.pair.getStartVertex() != e.getEndVertex()) { 
             vertices.remove(e.getEndVertex());
            }
            e = e.next;
        } while (e != v0v1);
   
        e = v1v0;
        do {
            HE_Vertex v = e.getEndVertex();
        
            if (v.getHalfedge() == e) {
                v.setHalfedge(e.next.pair);
            }
        
            halfedges.remove(e);
        
         if (e.pair.getStartVertex() != e.getEndVertex()) {
            vertices.remove(e.getEndVertex());
            }

         e = e.next;
      } while (e != v1v0);
        
        
    
        // Assumes triangles: the twins of the two outer edges of each removed face become twins of
        // each other, closing the hole.
        v0v1.next.pair.pair = v0v1.next.next.pair;
        v0v1.next.next.pair.pair = v0v1.next.pair;
    
        v1v0.next.pair.pair = v1v0.next.next.pair;
        v1v0.next.next.pair.pair = v1v0.next.pair;
          
        if (perVertexProperties && !removeVertex(deletedVert)) {
            System.out.println("HE_SurfaceMesh::collapse() - ERROR: vertex not in mesh!");
        }
    
        return true;
    }

    
    /**
     * Tests the face of every halfedge against every face of m, so a triangle is tested once per
     * halfedge. Points gathered by intersects are drawn in rframe as red dots of size 0.02.
     */
    public ArrayList<HE_Contour> intersect(HE_SurfaceMesh m, RenderFrame rframe) {
        ArrayList<HE_Contour> contours = new ArrayList<HE_Contour>();
        
        ArrayList<Vector3d> intersectionList = new ArrayList<Vector3d>();
        Stack<HE_Halfedge> eStack = new Stack<HE_Halfedge>();
        eStack.addAll(halfedges);
        
        Vector3d iPt = new Vector3d();

        while(!eStack.isEmpty()) {
            HE_Halfedge he = eStack.pop();
            HE_ConvexPolygon face = he.face;
            face.computePlane();
            
            for (HE_Face mface: m.faces) {
                mface.computePlane();
                
                if (face.intersects(mface, intersectionList)) {
                    System.out.println("iPt = " + iPt);
                    iPt = new Vector3d();
                    
                    
                }
            }
        }
        
        ArrayList<Point3f> pts = new ArrayList<Point3f>();
        for (Vector3d iP: intersectionList) {
            pts.add(new Point3f((float) iP.x, (float) iP.y, (float) iP.z));
        }
        
        BSPTreeSandbox.showPoints(pts, "pts", new Color3f(1, 0, 0), 0.02f, rframe);
        
        return contours;
    }
    
    /**
     * Pairs every face of mA with every face of mB, giving |A|×|B| candidates, after computing
     * each face's plane. The planes of mB's faces are recomputed once per face of mA.
     */
    public static void computeIntersection(HE_SurfaceMesh mA, HE_SurfaceMesh mB, RenderFrame rframe) {
        
        Stack<Pair<HE_Face, HE_Face>> candidateIntersections = new Stack<Pair<HE_Face, HE_Face>>();
        
        Iterator<HE_Face> fAIter = mA.getFaceIterator();
        while(fAIter.hasNext()) {
            HE_Face fA = fAIter.next();
            fA.computePlane();
            
            Iterator<HE_Face> fBIter = mB.getFaceIterator();
            while(fBIter.hasNext()) {
                HE_Face fB = fBIter.next();
                fB.computePlane();
                
                
                
                candidateIntersections.add(new Pair<HE_Face,HE_Face>(fA, fB));
            }
        }
        
        HE_ConvexPolygon.computeIntersection(candidateIntersections, rframe);
    }

    /**
     * Positions are transformed as points, which applies translation. Normals go through
     * Transform3D.transform(Vector3f), which leaves translation out. Because vertices share the
     * pooled objects, every vertex moves with its pool entry.
     */
    public void transform(Transform3D t) {
        Point3f p = new Point3f();
        for (Vector3f v: coordList) {
            p.set(v);
            t.transform(p);
            v.set(p);
        }
        
        for (Vector3f v: normalList) {
            t.transform(v);
        }
    }
    
    void embedContour(HE_Contour contour) {
        
    }
    
}
