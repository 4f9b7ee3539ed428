package datastructures.j3d.bsptree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * A BSP tree built from a closed triangle mesh, plus a bounding box around the mesh enlarged by a
 * fixed margin.
 */
public class PPT_Tree {

    // The root of the tree

    PPT_Node root;

    // The overall boundingbox

    BoundingBox bb = null;

    /**
     * One undirected mesh edge, stored as a pair of offsets into the coordinate array, not vertex
     * numbers. The smaller offset always goes in indices[0], so the edges (a,b) and (b,a) compare
     * equal.
     */
    static class Edge {
        int indices[] = {-1, -1};
        PolygonOfPoints polyPoints[];
        /**
         * Slot 0 holds the face that walks the edge from low to high offset, and slot 1 holds the
         * face that walks it from high to low.
         */
        PPT_Polygon[] polyPlanes;
        Vector3f normal;
        Plane boundingPlane;
        Edge(int a, int b) {
            if (a > b) {
                indices[0] = b;
                indices[1] = a;
            }
            else {
                indices[0] = a;
                indices[1] = b;
            }
        }

        @Override
        public int hashCode() {
            // Every edge returns the same hash. Equal edges therefore always hash alike, and each
            // map lookup falls back to equals().
            int hash = 5;
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Edge) {
                return (((Edge)obj).indices[0] == indices[0] && ((Edge)obj).indices[1] == indices[1]);
            }
            else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "{" + indices[0] + "," + indices[1] + "}";
        }

    }

    /**
     * Indices are read in triples, one triangle each. Each index is a vertex number, which is
     * multiplied by 3 to address x, y, z in coords.
     */
    public PPT_Tree(float[] coords, int[] indices) {
        ArrayList<PPT_Polygon> polyList = makeObject(coords, indices);
        root = buildFromFaceList(polyList, null, true); // parent is null, so this is the root node
        bb = getBoundingBox(coords);
    }

    /**
     * Check for non manifold connectivity
     *
     * @return the points of edges that do not have two polygons
     */
    static final Set<Point3f> testConnectivity(Map<Edge, Edge> edgeMap, float[] coords) {
        Set<Point3f> nonManifoldPoints = new HashSet<Point3f>();
        for (Edge edge : edgeMap.keySet()) {
            PolygonOfPoints[] polyOfPlanesArr = edgeMap.get(edge).polyPoints;
            if (polyOfPlanesArr[0] == null || polyOfPlanesArr[1] == null) {
                System.out.println("Non-manifold geometry detected. Edge " + edge + " does not have two polygons.");
                // Edge indices are already coordinate offsets, so they are used without scaling
                // again.
                nonManifoldPoints.add(new Point3f(coords[edge.indices[0]], coords[edge.indices[0] + 1], coords[edge.indices[0] + 2]));
                nonManifoldPoints.add(new Point3f(coords[edge.indices[1]], coords[edge.indices[1] + 1], coords[edge.indices[1] + 2]));
            }
        }

        return nonManifoldPoints;
    }

    static final ArrayList<PPT_Polygon> makeObject(float[] coords, int[] indices) {
        ArrayList<PolygonOfPlanes> polyPlaneList = new ArrayList<PolygonOfPlanes>();

        ArrayList<PPT_Polygon> polyList;

        Map<Edge, Edge> edgeMap = computeEdgeMap(coords, indices, polyPlaneList);

        Set<Point3f> nonManifoldPointset = testConnectivity(edgeMap, coords);

        if (!nonManifoldPointset.isEmpty()) {
            // The process terminates if any edge lacks a face on either side. Later steps
            // dereference both slots without checking.
            System.exit(0);
        }

        polyList = makePolygons(coords, indices, edgeMap);

        // for each edge, set up the neighbors

        for (Edge e : edgeMap.keySet()) {
            e.polyPlanes[0].addPolygon(e.boundingPlane, e.polyPlanes[1], e.boundingPlane);
            e.polyPlanes[1].addPolygon(e.boundingPlane, e.polyPlanes[0], e.boundingPlane);
        }

        return polyList;
    }

    static final ArrayList<PPT_Polygon> makePolygons(float[] coords, int[] indices, Map<Edge, Edge> edgeMap) {
        int idx, idxA, idxB, idxC;
        ArrayList<PPT_Polygon> polyList = new ArrayList<PPT_Polygon>();

        for (Edge edge : edgeMap.keySet()) {
            PolygonOfPoints[] faces = edgeMap.get(edge).polyPoints;
            if (faces == null || faces[0] == null || faces[1] == null) {
                System.out.println("Error: Edge invalid (endpoints with same index) or Non-manifold surface! Exiting!...");
                System.exit(0);
            }
            Vector3f n1 = faces[0].getNormal();
            Vector3f n2 = faces[1].getNormal();
            // Average the two face normals to get the vector used to generate a point outside
            // the edge's bounding plane.

            n1.interpolate(n2, 0.5f);
            edge.normal = n1;

            // get actual points on the edge for the three point plane construction

            Vector3f startPt = new Vector3f(coords[edge.indices[0]], coords[edge.indices[0] + 1], coords[edge.indices[0] + 2]);
            Vector3f endPt = new Vector3f(coords[edge.indices[1]], coords[edge.indices[1] + 1], coords[edge.indices[1] + 2]);

            Vector3f outOfPlaneVert = new Vector3f();
            outOfPlaneVert.add(startPt, n1);

            float[] outOfPlaneFloats = {outOfPlaneVert.x, outOfPlaneVert.y, outOfPlaneVert.z};

            // The off-edge point is snapped to BSPTree.PRECISION before the plane is built. Its
            // start and end points come straight from coords.
            outOfPlaneFloats = BSPTreeSandbox.quantizeCoords(outOfPlaneFloats, BSPTree.PRECISION);

            outOfPlaneVert.x = outOfPlaneFloats[0];
            outOfPlaneVert.y = outOfPlaneFloats[1];
            outOfPlaneVert.z = outOfPlaneFloats[2];

            // One bounding plane per edge is shared by both adjacent faces. Each face records
            // through negateList whether it sees that plane negated.
            edge.boundingPlane = new Plane(startPt, outOfPlaneVert, endPt);
        }

        for (idx = 0; idx < indices.length; idx += 3) {
            // Vertex number times 3 gives the offset of its x. For example, vertex 4 reads
            // coords[12..14].
            idxA = indices[idx] * 3;
            idxB = indices[idx + 1] * 3;
            idxC = indices[idx + 2] * 3;

            // skip triangles that repeat a vertex, as computeEdgeMap does
            if (idxA == idxB || idxA == idxC || idxB == idxC) {
                continue;
            }

            PPT_Polygon faceOfPlanes = new PPT_Polygon();

            Edge[] edgeArr = {new Edge(idxA, idxB), new Edge(idxB, idxC), new Edge(idxC, idxA)};
            // An edge is flipped when this triangle walks it from the higher offset to the lower
            // one. For offsets A=0, B=3, C=6, the edges {0,3} and {3,6} are not flipped, but C→A
            // is stored as {0,6} and is flipped. On a consistently wound closed mesh, each edge is
            // walked once in each direction.
            boolean[] isFlipped = {edgeArr[0].indices[0] != idxA, edgeArr[1].indices[0] != idxB, edgeArr[2].indices[0] != idxC};

            ArrayList<Plane> planeList = new ArrayList<Plane>();
            ArrayList<Boolean> negateList = new ArrayList<Boolean>();

            int polyIdx = idx / 3;
            
            for (int edgeIdx = 0; edgeIdx < edgeArr.length; edgeIdx++) {
                Edge edgeVal = edgeMap.get(edgeArr[edgeIdx]);

                if (edgeVal == null) {
                    System.out.print("");
                }
                Plane boundingPlane = edgeVal.boundingPlane;

                if (edgeVal.polyPlanes == null) {
                    edgeVal.polyPlanes = new PPT_Polygon[]{null, null};
                }

                if (edgeVal.polyPlanes[0] != null && edgeVal.polyPlanes[1] != null) {
                    System.out.println("Non-manifold surface detected: 3 Polygons map to one edge!");
                }

                // The flipped flag picks the polyPlanes slot, using the same rule computeEdgeMap
                // used for polyPoints. Each face therefore lands opposite its neighbour.
                if (isFlipped[edgeIdx]){
                    edgeVal.polyPlanes[1] = faceOfPlanes;
                    negateList.add(true);
                }
                else {
                    edgeVal.polyPlanes[0] = faceOfPlanes;
                    negateList.add(false);
                }
                planeList.add(boundingPlane);
            }

            Vector3f v1 = new Vector3f(coords[idxA], coords[idxA + 1], coords[idxA + 2]);
            Vector3f v2 = new Vector3f(coords[idxB], coords[idxB + 1], coords[idxB + 2]);
            Vector3f v3 = new Vector3f(coords[idxC], coords[idxC + 1], coords[idxC + 2]);


            Plane s = new Plane(v1, v2, v3);

            faceOfPlanes.setHyperplane(s);

            faceOfPlanes.setBounds(planeList, negateList);

            ///------------------ Get a point that is known to be interior to the bounding planes of the polygon---

            faceOfPlanes.index = polyIdx;
            
            faceOfPlanes.centroid = new Vector3f(v1);
            faceOfPlanes.centroid.add(v2);
            faceOfPlanes.centroid.add(v3);
            // The centroid is the mean of the three vertices, which always lies strictly inside a
            // non-degenerate triangle. This makes it a reliable test point for the bounding
            // planes.
            faceOfPlanes.centroid.scale((float) 1/3);

            // orient each bounding plane so the centroid lies on its negative side
            for (int idx2 = 0; idx2 < planeList.size(); idx2++) {
                boolean flipped = negateList.get(idx2);

                Plane p = planeList.get(idx2);
                double d = p.inexactSignedDistance(faceOfPlanes.centroid);

                d = flipped ? -d : d;

                if (d > 0) {
                    p.negate();
                }
            }

            // Stepping from the centroid along the plane's (a,b,c) coefficients must give a
            // positive distance. Otherwise the face plane is negated so positive means outside.
            Vector3f ptOutOfPlane = new Vector3f(faceOfPlanes.centroid);
            ptOutOfPlane.add(new Vector3f((float) faceOfPlanes.hPlane.a, (float) faceOfPlanes.hPlane.b, (float) faceOfPlanes.hPlane.c));
            double d = faceOfPlanes.hPlane.inexactSignedDistance(ptOutOfPlane);

            if (d < 0) {
                faceOfPlanes.hPlane.negate();
                System.out.println("Unexpected sign for point outside face " + faceOfPlanes.hPlane);
            }

            polyList.add(faceOfPlanes);
        }
        // This re-checks every orientation after all faces are built. Later faces may have negated
        // planes that earlier faces share, and any wrong sign ends the process.
        testSignedDistanceValues(polyList);
        return polyList;
    }

    static void testSignedDistanceValues(ArrayList<PPT_Polygon> polyList) {
        for (PPT_PolygonElement faceOfPlanes : polyList) {
            ArrayList<PPT_Polygon.OrientedPlane> planeList = faceOfPlanes.getBounds();


            for (PPT_Polygon.OrientedPlane op : planeList) {

                boolean flipped = op.negate;

                Plane p = op.p;
                double d = p.inexactSignedDistance(((PPT_Polygon)faceOfPlanes).centroid);

                d = flipped ? -d : d;

                if (d > 0) {
                    System.out.println("Unexpected positive sign for centroid on edge of face " + p);
                    System.exit(0);
                }
            }

            Vector3f ptOutOfPlane = new Vector3f(((PPT_Polygon)faceOfPlanes).centroid);
            Plane p = faceOfPlanes.getPolygon().getHyperplane();
            ptOutOfPlane.add(new Vector3f((float) p.a, (float) p.b, (float) p.c));
            double d = p.inexactSignedDistance(ptOutOfPlane);

            if (d < 0) {
                System.out.println("Unexpected sign for point outside face " + faceOfPlanes.getPolygon().getHyperplane());
                System.exit(0);
            }
        }
    }

    /**
     * Preprocessor method to generate the edge map data used for setting neighbor relationships
     */
    static HashMap<Edge, Edge> computeEdgeMap(float[] coords, int[] indices, ArrayList<PolygonOfPlanes> polyPlaneList) {
        int idx, idxA, idxB, idxC;

        HashMap<Edge, Edge> edgeMap = new HashMap<Edge, Edge>();

        for (idx = 0; idx < indices.length; idx += 3) {
            idxA = indices[idx] * 3;
            idxB = indices[idx + 1] * 3;
            idxC = indices[idx + 2] * 3;


            // A triangle that repeats a vertex is skipped entirely and never registered on any
            // edge. Its edges may then come out as non-manifold in testConnectivity.
            if (idxA == idxB || idxA == idxC || idxB == idxC) {
                System.out.println("Degenerate triangle detected with indices (" + idxA + "," + idxB + "," + idxC + ") skipping this triangle.");
                continue;
            }

            float[] v1 = new float[]{coords[idxA], coords[idxA + 1], coords[idxA + 2]};
            float[] v2 = new float[]{coords[idxB], coords[idxB + 1], coords[idxB + 2]};
            float[] v3 = new float[]{coords[idxC], coords[idxC + 1], coords[idxC + 2]};

            PolygonOfPoints facePoints = new PolygonOfPoints(v1, v2, v3);


            Edge[] edgeArr = {new Edge(idxA, idxB), new Edge(idxB, idxC), new Edge(idxC, idxA)};
            boolean[] isFlipped = {edgeArr[0].indices[0] != idxA, edgeArr[1].indices[0] != idxB, edgeArr[2].indices[0] != idxC};


            for (int edgeIdx = 0; edgeIdx < edgeArr.length; edgeIdx++) {
                Edge e = edgeMap.get(edgeArr[edgeIdx]);

                // The first triangle to reach an edge makes its own Edge instance the canonical
                // key and value. Later triangles fill in that same instance.
                if (e == null) {
                    e = edgeArr[edgeIdx];
                    e.polyPoints = new PolygonOfPoints[]{null, null};
                    e.polyPlanes = new PPT_Polygon[]{null, null};
                    edgeMap.put(e, e);
                }
                
                if(isFlipped[edgeIdx] && e.polyPoints[1] == null){
                    e.polyPoints[1] = facePoints;
                }
                else if (!isFlipped[edgeIdx] && e.polyPoints[0] == null){
                    e.polyPoints[0] = facePoints;
                }
                else {
                    System.out.println("Error: Edge invalid (endpoints with same index) or Non-manifold surface! Exiting!...");
                    System.out.println("Tried adding polygon " + facePoints + " to edge " + edgeArr[edgeIdx] + " found pre-existing edge " + e + ".");
                    System.out.println("Edge " + e + " has  polygonPt[0] = " + e.polyPoints[0] + " polygonPt[1] = " + e.polyPoints[1]);
                    System.exit(0);
                }
            }
        }

        return edgeMap;
    }

    

    /**
     * Build a BSP-Tree from a list of polygons
     *
     * @param faceList - a list of faces (polygonElement objects)
     * @param parent The parent node, for the root node the parent node is null and the new node
     * is not attached to any parent.
     * @param isPlusChild The child of the parent node, if any, that this node is attached to (ignored if parent == null)
     *
     * For efficiency's sake, faceList is modified in the process of generating the tree.
     */
    final PPT_Node buildFromFaceList(ArrayList<? extends PPT_PolygonElement> faceList, PPT_Node parent, boolean isPlusChild) {
        // choose a splitting plane, there is no real logic here

        PPT_PolygonElement splitFace = chooseFace(faceList);

        Plane clipPlane = splitFace.getPolygon().getHyperplane();

        // and set up a new splitting node

        PPT_Node node = new PPT_Node(clipPlane);
        node.parent = parent;
        node.addFace(splitFace);

        // if we are adding to an existing node, then this new node should be
        // connected to the parent

        if (parent != null) {
            if (isPlusChild) {
                parent.outside = node;
            } else {
                parent.inside = node;
            }
        }

        // get a map of the partitioned polygon lists keyed by orientation

        Map<Integer, ArrayList<PPT_PolygonElement>> partitionedFaces = partitionFaces(node, faceList);
        
        // for those polys that are coincident with the plane, add the poly to the tree
        // at the current node, and set the plane of the coincident poly to be the
        // divider plane stored at the node.

        ArrayList<PPT_PolygonElement> coincidentFaces = partitionedFaces.get(Plane.Orientation.COINCIDENT.getValue());

        for (PPT_PolygonElement face : coincidentFaces) {
            // Coincident faces are given the node's plane object itself, so they share its
            // orientation and any later change to it.
            face.getPolygon().hPlane = node.h;
            node.addFace(face);
        }

        // recursively build the tree for each of the two sub lists, first the OUTSIDE list.
        // The recursive call attaches the new node as the matching child of this node.

        ArrayList<PPT_PolygonElement> outsideFaces = partitionedFaces.get(Plane.Orientation.OUTSIDE.getValue());
        ArrayList<PPT_PolygonElement> insideFaces = partitionedFaces.get(Plane.Orientation.INSIDE.getValue());

        // An empty side ends in a leaf cell: outside cells on the outside branch and inside cells
        // on the inside branch. Each leaf gets its parent link set here, whereas recursive calls
        // attach themselves.
        if (!outsideFaces.isEmpty()) {
            buildFromFaceList(outsideFaces, node, true);
        } else {
            // if we have no polygons on this side we must create a leaf
            node.outside = PPT_Node.newOutsideCell();
            node.outside.parent = node;
        }

        // now recursively repeat for the INSIDE set of polygons
        if (!insideFaces.isEmpty()) {
            buildFromFaceList(insideFaces, node, false);
        } else {
            node.inside = PPT_Node.newInsideCell();
            node.inside.parent = node;
        }

        return node;
    }

    static Map<Integer, ArrayList<PPT_PolygonElement>> partitionFaces(PPT_Node node, ArrayList<? extends PPT_PolygonElement> faceList) {

        Map<Integer, ArrayList<PPT_PolygonElement>> faceListMap = new HashMap<Integer, ArrayList<PPT_PolygonElement>>();

        Plane p = node.h;

        ArrayList<PPT_PolygonElement> insideList = new ArrayList<PPT_PolygonElement>();
        ArrayList<PPT_PolygonElement> outsideList = new ArrayList<PPT_PolygonElement>();
        ArrayList<PPT_PolygonElement> coincidentList = new ArrayList<PPT_PolygonElement>();

        for (PPT_PolygonElement face : faceList) {
            if (Plane.coincident(face.getPolygon().getHyperplane(), p)) {
                coincidentList.add(face);
                continue;
            }

            // split returns {outside part, inside part}, either of which may be null. A face
            // straddling the plane contributes a piece to both lists.
            PPT_PolygonElement[] regions = face.split(p);

            if (regions[0] != null) {
                outsideList.add(regions[0]);
            }

            if (regions[1] != null) {
                insideList.add(regions[1]);
            }

        }

        // place the polygons into the map keyed by their orientations
        faceListMap.put(Plane.Orientation.INSIDE.getValue(), insideList);
        faceListMap.put(Plane.Orientation.OUTSIDE.getValue(), outsideList);
        faceListMap.put(Plane.Orientation.COINCIDENT.getValue(), coincidentList);

        return faceListMap;
    }

    static PPT_PolygonElement chooseFace(ArrayList<? extends PPT_PolygonElement> faceList) {
        return faceList.remove(0);
    }

    public ArrayList<PolygonOfPlanes> generateSubHyperplanes(BoundingBox bbox) {
        ArrayList<PolygonOfPlanes> subHPList = new ArrayList<PolygonOfPlanes>();

        generateSubHyperplanes(root, bbox, subHPList);

        return subHPList;
    }

    void generateSubHyperplanes(PPT_Node node, BoundingBox bbox, ArrayList<PolygonOfPlanes> subHPList) {
        if (!node.isCell()) {
            // The sub-hyperplane is computed once per node and reused on later calls, even with a
            // different bbox.
            if (node.subHyperplane == null) {
                node.generateSubHyperplane(bbox);
            }

            subHPList.add(node.subHyperplane);

            generateSubHyperplanes(node.inside, bbox, subHPList);
            generateSubHyperplanes(node.outside, bbox, subHPList);
        }
    }

    final BoundingBox getBoundingBox(float[] coords) {
        // The box is scaled about its centre by 1.5. For example, x from 0 to 2 gives centre 1 and
        // half-extent 2 × 0.75 = 1.5, so the final range is -0.5 to 2.5.
        double margin = 1.5;
        Point3d upperXYZ = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        Point3d lowerXYZ = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);

        // Calculate the BoundingBox from the coordinates. The box is then scaled about
        // its center by the margin factor.
        for (int cIdx = 0; cIdx < coords.length; cIdx += 3) {
            // make lowerXYZ the lower corner and upperXYZ the upper corner
            if (coords[cIdx] < lowerXYZ.x) {
                lowerXYZ.x = coords[cIdx];
            }
            if (coords[cIdx + 1] < lowerXYZ.y) {
                lowerXYZ.y = coords[cIdx + 1];
            }
            if (coords[cIdx + 2] < lowerXYZ.z) {
                lowerXYZ.z = coords[cIdx + 2];
            }

            if (coords[cIdx] > upperXYZ.x) {
                upperXYZ.x = coords[cIdx];
            }
            if (coords[cIdx + 1] > upperXYZ.y) {
                upperXYZ.y = coords[cIdx + 1];
            }
            if (coords[cIdx + 2] > upperXYZ.z) {
                upperXYZ.z = coords[cIdx + 2];
            }
        }

        // Expand the bounding box a bit so the faces won't be right on the boundaries.
        Point3d center = new Point3d();

        center.add(upperXYZ, lowerXYZ);

        center.scale(0.5);

        Vector3d diagVec = new Vector3d(); // Vector from center to upper right

        diagVec.sub(upperXYZ, lowerXYZ);

        diagVec.scale(margin / 2);

        upperXYZ.add(center, diagVec);
        lowerXYZ.sub(center, diagVec);

        return new BoundingBox(lowerXYZ, upperXYZ);
    }

    ArrayList<PPT_PolygonElement> getFaces() {
        return getFaces(root);
    }

    private ArrayList<PPT_PolygonElement> getFaces(PPT_Node node) {
        ArrayList<PPT_PolygonElement> faces = new ArrayList<PPT_PolygonElement>();
        if (!node.isCell()) {
            // same holds the splitting face and all faces coincident with the node's plane. Leaf
            // cells contribute no faces.
            faces.addAll(node.same);
            faces.addAll(getFaces(node.inside));
            faces.addAll(getFaces(node.outside));
        }
        return faces;
    }
}
