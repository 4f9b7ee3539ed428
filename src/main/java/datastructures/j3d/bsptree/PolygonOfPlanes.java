/*
 * Represents a planar polygon by its supporting plane s and an ordered ring of bounding planes,
 * where vertex i is the intersection of s with bounding planes i-1 and i. Polygons are built from
 * point polygons by raising one plane per edge perpendicular to s, or directly from plane lists.
 * split makes one Sutherland-Hodgman pass for the part outside a clip plane, then a second pass
 * with the plane negated for the inside part; both passes classify vertices through the lookup
 * table. getVertices and getBRep turn the planes back into coordinates by Cramer's-rule
 * intersection, and getBRep then into triangles.
 */
package datastructures.j3d.bsptree;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Vector3f;

import datastructures.j3d.bsptree.Plane.Orientation;

public class PolygonOfPlanes {

    /**
     * Supporting plane containing the polygon; every vertex computation intersects it with two
     * neighbouring bounding planes.
     */
    Plane s;
    /**
     * Bounding planes in cyclic order; entry i carries the edge from vertex i to vertex i+1, so
     * consecutive entries, wrapping from last to first, meet at one vertex.
     */
    ArrayList<Plane> bounds = null;
    PolygonOfPlanes originalFace = null;
    /**
     * Results appended by orientation(); the list is created on first use and never cleared, so
     * repeated calls accumulate entries.
     */
    ArrayList<Orientation> orientations = null;

    /**
     * Leaves s and bounds null; isEmpty still reports such an instance as empty because the null s
     * test short-circuits before bounds is touched.
     */
    public PolygonOfPlanes() {
    }

    public PolygonOfPlanes(PolygonOfPoints poly) {
        // Construct from points
        s = poly.getPlane();
        Vector3f[] vertices = poly.getVertices();
        int nVerts = vertices.length;
        Vector3f outOfPlaneVert = new Vector3f();
        bounds = new ArrayList<>();
        // The normal is taken from the supporting plane's a, b, c coefficients and snapped with
        // the tree's precision constant before it offsets any vertex.
        Vector3f normal = new Vector3f((float) s.a, (float) s.b, (float) s.c);
        
        // Quantize normal
        float[] normalVec = {normal.x, normal.y, normal.z};
        normalVec = BSPTreeSandbox.quantizeCoords(normalVec, BSPTree.PRECISION);
        normal.x = normalVec[0];
        normal.y = normalVec[1];
        normal.z = normalVec[2];
        
        for (int vIdx = 0; vIdx < vertices.length; vIdx++) {
            // Bounding plane through the vertex, a point off the polygon plane, and the next vertex
            outOfPlaneVert.add(vertices[vIdx], normal);
            bounds.add(new Plane(vertices[vIdx], outOfPlaneVert,
                    vertices[(vIdx + 1) % nVerts]));
        }

    }

    public PolygonOfPlanes(Plane hyperplane, List<Plane> boundPlanes) {
        // Construct from list of planes
        this.s = hyperplane;
        bounds = new ArrayList<>();
        // The list is new, so later changes to the caller's list leave this polygon alone, but the
        // Plane objects are shared; copySelf is the deep copy.
        bounds.addAll(boundPlanes);
    }

    public PolygonOfPlanes(Plane hyperplane, Plane[] boundPlanes) {
        // Construct from list of planes
        this.s = hyperplane;
        bounds = new ArrayList<>();
        bounds.addAll(Arrays.asList(boundPlanes));
    }

    /**
     * Deep copy through Plane.copySelf for s and every bounding plane; originalFace and
     * orientations are not carried over and stay null in the copy.
     */
    public PolygonOfPlanes copySelf() {
        // Copy constructor
        ArrayList<Plane> nBounds = new ArrayList<>();
        for (Plane bp : bounds) {
            nBounds.add(bp.copySelf());
        }
        PolygonOfPlanes copy = new PolygonOfPlanes(s.copySelf(), nBounds);
        return copy;
    }

    public void flip() {
        // Negate the supporting plane and reverse the order of the bounding planes
        s.negate();
        // Reversing keeps each pair of neighbouring planes adjacent, so getVertices returns the
        // same points in reverse order; only s is negated, the bounding planes keep their own
        // direction.
        Collections.reverse(bounds);
    }

    public ArrayList<Plane> getSharedPlanes(PolygonOfPlanes other) {
        // Every pair is compared with Plane.equals, so the cost is the product of the two ring
        // sizes, and a plane here that equals several planes of the other polygon is added once
        // per match.
        ArrayList<Plane> sharedPlanes = new ArrayList<>();
        for (Plane boundingPlane1 : bounds) {
            for (Plane boundingPlane2 : other.bounds) {
                if (boundingPlane1.equals(boundingPlane2)) {
                    sharedPlanes.add(boundingPlane1);
                }
            }
        }
        return sharedPlanes;
    }

    public ArrayList<Plane> getPlanes() {
        return bounds; // planes bounding polygon
    }

    public Plane getHyperplane() {
        return s;
    }

    /**
     * Split polygon by plane using Sutherland-Hodgman
     */
    public PolygonOfPlanes[] split(Plane clipPlane) {
        // Null boundaryEdgeList means boundary points are not considered
        return split(clipPlane, null);
    }

    public PolygonOfPlanes[] split(Plane clipPlane,
            ArrayList<EdgeOfPlanes> boundaryEdgeList) {
        // Slot 0 holds the part inside clipPlane, slot 1 the part outside, slot 2 the whole
        // polygon when it lies in clipPlane; unused slots stay null.
        PolygonOfPlanes[] in_out_on = {null, null, null}; // inPoly, outPoly & onPoly
        if (Plane.coincident(s, clipPlane)) {
            in_out_on[2] = this;
            return in_out_on;
        }
        // This pass keeps the part the table reports OUTSIDE. An empty result means no vertex is
        // outside, so the original object is returned as the inside part without a second pass.
        PolygonOfPlanes clippedPolygonOutside = clipSutherlandHodgman(clipPlane, boundaryEdgeList);
        if (clippedPolygonOutside.isEmpty()) {
            // Nothing outside the clip plane, whole polygon is inside
            in_out_on[0] = this;
            return in_out_on;
        } else {
            in_out_on[1] = clippedPolygonOutside;
        }
        // Negating swaps inside and outside, so the same clipper now keeps the inside part; the
        // second negation returns the caller's plane to its original direction. A polygon wholly
        // outside gives an empty second pass and a null inside slot.
        clipPlane.negate();
        PolygonOfPlanes clippedPolygonInside = clipSutherlandHodgman(clipPlane, null);
        if (!clippedPolygonInside.isEmpty()) {
            in_out_on[0] = clippedPolygonInside;
        }
        clipPlane.negate();

        return in_out_on;
    }

    boolean isEmpty() {
        return (s == null) || (bounds.isEmpty());
    }

    @Override
    public boolean equals(Object obj) {
        // Returns true only for a PolygonOfPlanes argument, and then compares hash codes only.
        if (obj instanceof PolygonOfPlanes) {
            return (this.hashCode() == obj.hashCode());
        }
        return false;

    }

    @Override
    public int hashCode() {
        int hash = 7;
        // ArrayList.hashCode depends on element order, so the same planes in a rotated or reversed
        // ring usually hash differently.
        hash = 37 * hash + (this.s != null ? this.s.hashCode() : 0);
        hash = 37 * hash + (this.bounds != null ? this.bounds.hashCode() : 0);
        return hash;
    }

    /**
     * Asks the tree root to classify, for each vertex, the triple (previous bounding plane,
     * current bounding plane, s) that defines it, in getVertices order. Both indices advance by
     * one per vertex; with three planes the pairs are (2,0), (0,1), (1,2). Each result is also
     * appended to the orientations field.
     */
    public Orientation[] orientation(BSPTree bspTree) {
        if (orientations == null) {
            orientations = new ArrayList<>();
        }
        Orientation[] orientationArr = new Orientation[bounds.size()];
        ArrayList<Plane> planeList = bounds;
        int numPlanes = planeList.size();
        int[] planeIdxs = {numPlanes - 1, 0};
        Plane[] planeArr = new Plane[3];
        for (int i = 0; i < planeList.size(); i++) {
            for (int j = 0; j < planeArr.length - 1; j++) { // last one is the supporting plane
                planeArr[j] = planeList.get(planeIdxs[j]);
                planeIdxs[j] = (planeIdxs[j] + 1) % numPlanes; // Cyclic index
            }
            planeArr[2] = s;
            orientationArr[i] = bspTree.root.orientation(planeArr);

            orientations.add(orientationArr[i]);
        }
        return orientationArr;
    }

    PolygonOfPlanes clipSutherlandHodgman(Plane clipPlane) {
        // A non-null list turns on the two-crossing check in the main clipper.
        return clipSutherlandHodgman(clipPlane, new ArrayList<EdgeOfPlanes>());
    }

    /**
     * clipSutherlandHodgman
     *
     */
    PolygonOfPlanes clipSutherlandHodgman(Plane clipPlane,
            ArrayList<EdgeOfPlanes> boundaryEdgeList) {
        ArrayList<Plane> newPlaneList = new ArrayList<>();
        int numPlanes = bounds.size();
        // The window b(i-2), b(i-1), b(i), b(i+1) gives the table vertices i-1, i and i+1;
        // starting at {n-2, n-1, 0, 1} centres the first window on vertex 0. With exactly one
        // plane the first index is -1 and the get call throws.
        int[] planeIdxs = {numPlanes - 2, numPlanes - 1, 0, 1};
        Plane[] planeArr = new Plane[4];
        ArrayList<Plane[]> boundaryPts = new ArrayList<>();
        boolean isClipped = false;
        // Copying lets output[0] == clipPlane2 detect by identity that the table inserted the clip
        // plane, and keeps split's later negations of the caller's plane out of the stored result.
        Plane clipPlane2 = clipPlane.copySelf();

        for (int i = 0; i < bounds.size(); i++) {
            for (int j = 0; j < planeArr.length; j++) {
                planeArr[j] = bounds.get(planeIdxs[j]);
                planeIdxs[j] = (planeIdxs[j] + 1) % numPlanes; // Cyclic index
            }

            // Example with a square, b0 running v0 to v1 and so on, v0 and v3 INSIDE, v1 and v2
            // OUTSIDE: i=0 gives {h, b0} and records h∩b0∩s, i=1 gives {b1}, i=2 gives {b2} and
            // records h∩b2∩s, i=3 gives null. The ring h, b0, b1, b2 has vertices h∩b0, v1, v2,
            // h∩b2.
            Plane[] output = lookupTable(
                    clipPlane2, planeArr[0], planeArr[1], planeArr[2], planeArr[3],
                    (boundaryPts == null) ? new ArrayList<Plane[]>() : boundaryPts);
            // A leading clip plane means the polygon was cut by it
            if ((output != null) && (output[0] == clipPlane2)) {
                isClipped = true;
            }
            if (output != null) {
                newPlaneList.addAll(Arrays.asList(output));
            }
        }
        PolygonOfPlanes clippedPoly = null;

        // This is the portion that is outside (or on) incoming clipPlane
        if (isClipped) {
            // When the caller supplies an edge list, a cut polygon must cross the clip plane
            // exactly twice, as in the square example; any other count prints a message and ends
            // the process.
            if (!boundaryPts.isEmpty() && (boundaryEdgeList != null)) {
                if (boundaryPts.size() == 2) {
                    Plane[] pt1 = boundaryPts.get(0);
                    Plane[] pt2 = boundaryPts.get(1);
                    clippedPoly = new PolygonOfPlanes(s, newPlaneList);
                } else {
                    System.out.println("PolygonOfPlanes::ERROR "
                            + "boundaryPts.size() = " + boundaryPts.size());
                    System.exit(0);
                }
            } else {
                clippedPoly = new PolygonOfPlanes(s, newPlaneList);
            }
        } else {
            // Without an inserted clip plane the result holds only original bounding planes, for
            // example the whole ring when every vertex is OUTSIDE, or an empty ring when none is.
            clippedPoly = new PolygonOfPlanes(s, newPlaneList);
        }
        return clippedPoly;
    }

    /**
     * Maps a sign to one character: "0" for zero, "-" for negative, "+" for positive.
     */
    String getSignumChar(int val) {
        if (val == 0) {
            return "0";
        } else if (val < 0) {
            return "-";
        } else {
            return "+";
        }
    }

    Plane[] lookupTable(Plane h, Plane bi_m2, Plane bi_m1, Plane bi, Plane bi_p1) {
        // Classifies vertices vi-1, vi and vi+1 against h:
        // {bi} keeps bi, {h, bi} inserts h before bi, null drops bi
        Orientation vi_m1Status = Plane.orientation(s, bi_m2, bi_m1, h);
        // Each status classifies one vertex against h by passing the two bounding planes that meet
        // s there; bi_m2 and bi_p1 bring in the neighbouring vertices.
        Orientation viStatus = Plane.orientation(s, bi_m1, bi, h);
        Orientation vi_p1Status = Plane.orientation(s, bi, bi_p1, h);
        if (vi_m1Status == Orientation.ERROR || viStatus == Orientation.ERROR || vi_p1Status == Orientation.ERROR) {
            System.out.println("PolygonOfPlanes::split() - Orientation = ERROR!");
            System.exit(1);
        }
        // bi carries the edge from vertex i to i+1, so it is kept whenever its start vertex is
        // outside.
        if (viStatus == Orientation.OUTSIDE) {
            return new Plane[]{bi};
        }
        if ((viStatus == Orientation.COINCIDENT) && (vi_p1Status != Orientation.OUTSIDE)) {
            return null;
        }
        if ((viStatus == Orientation.INSIDE) && (vi_p1Status != Orientation.OUTSIDE)) {
            return null;
        }
        if ((viStatus == Orientation.INSIDE) && (vi_p1Status == Orientation.OUTSIDE)) {
            // An inside start with an outside end means the edge enters the outside region at
            // h∩bi, so h is placed ahead of bi to form the new boundary edge there.
            return new Plane[]{h, bi}; // new h-bi
        }
        // A vertex touching h with outside neighbours on both sides keeps bi alone, so no
        // zero-length edge along h is added.
        if ((vi_m1Status == Orientation.OUTSIDE) && (viStatus == Orientation.COINCIDENT) && (vi_p1Status == Orientation.OUTSIDE)) {
            return new Plane[]{bi};
        }
        // A vertex on h reached from the inside or along h starts the outside part exactly there,
        // so h goes ahead of bi as in the crossing case.
        if (((vi_m1Status == Orientation.INSIDE) || (vi_m1Status == Orientation.COINCIDENT)) && (viStatus == Orientation.COINCIDENT) && (vi_p1Status == Orientation.OUTSIDE)) {
            return new Plane[]{h, bi};	// new h-bi
        }
        // Any status combination not matched above ends the process with status 1; System.exit
        // does not return, so the final return is not reached.
        System.out.println("LOOKUPTABLE SHOULD NOT OCCUR!");
        System.exit(1);
        return null;
    }

    Plane[] lookupTable(Plane h, Plane bi_m2, Plane bi_m1, Plane bi, Plane bi_p1,
            ArrayList<Plane[]> boundaryPtList) {
        Orientation vi_m1Status = Plane.orientation(s, bi_m2, bi_m1, h);
        Orientation viStatus = Plane.orientation(s, bi_m1, bi, h);
        Orientation vi_p1Status = Plane.orientation(s, bi, bi_p1, h);
        if (vi_m1Status == Orientation.ERROR || viStatus == Orientation.ERROR || vi_p1Status == Orientation.ERROR) {
            System.out.println("PolygonOfPlanes::split() - Orientation = ERROR!");
            System.exit(1);
        }
        // Same table as above, also recording the points where the polygon boundary crosses h
        if (viStatus == Orientation.OUTSIDE) {
            // An outside vertex followed by an inside or coincident one means edge bi leaves the
            // outside region; that exit point is recorded as the plane triple h, bi, s while bi is
            // kept.
            if ((vi_p1Status == Orientation.INSIDE) || (vi_p1Status == Orientation.COINCIDENT)) {
                boundaryPtList.add(new Plane[]{h, bi, s});
            }
            return new Plane[]{bi};
        }
        if ((viStatus == Orientation.COINCIDENT) && (vi_p1Status != Orientation.OUTSIDE)) {
            return null;
        }
        if ((viStatus == Orientation.INSIDE) && (vi_p1Status != Orientation.OUTSIDE)) {
            return null;
        }
        if ((viStatus == Orientation.INSIDE) && (vi_p1Status == Orientation.OUTSIDE)) {
            // The entry point on bi is recorded as the three planes that meet there.
            boundaryPtList.add(new Plane[]{h, bi, s});
            return new Plane[]{h, bi}; // new h-bi
        }
        if ((vi_m1Status == Orientation.OUTSIDE) && (viStatus == Orientation.COINCIDENT) && (vi_p1Status == Orientation.OUTSIDE)) {
            // Here the touching vertex itself, bi-1∩bi∩s, is the recorded point.
            boundaryPtList.add(new Plane[]{bi_m1, bi, s});
            return new Plane[]{bi};
        }
        if (((vi_m1Status == Orientation.INSIDE) || (vi_m1Status == Orientation.COINCIDENT)) && (viStatus == Orientation.COINCIDENT) && (vi_p1Status == Orientation.OUTSIDE)) {
            boundaryPtList.add(new Plane[]{h, bi, s});
            return new Plane[]{h, bi};	// new h-bi
        }
        System.out.println("LOOKUPTABLE SHOULD NOT OCCUR!");
        System.exit(1);
        return null;
    }

    public PolygonOfPoints[] getBRepClipping() {
        return null;
    }

    /**
     * Tests each vertex in getVertices order with Plane.isValidPoint and stops at the first result
     * of 0; an empty ring has nothing to test and returns true.
     */
    public boolean verticesValid() {
        Plane[] bplanes = new Plane[2];
        int nPlanes = bounds.size();
        int[] planeIdxs = {nPlanes - 1, 0};
        for (int vIdx = 0; vIdx < bounds.size(); vIdx++) {
            bplanes[0] = bounds.get(planeIdxs[0]);
            bplanes[1] = bounds.get(planeIdxs[1]);
            if (Plane.isValidPoint(bplanes[0], bplanes[1], s) == 0) {
                return false;
            }
            planeIdxs[0] = (planeIdxs[0] + 1) % nPlanes;
            planeIdxs[1] = (planeIdxs[1] + 1) % nPlanes;
        }
        return true;
    }

    /**
     * Orders points ascending by their dot product with the edge direction. Example: start
     * (0,0,0), end (2,0,0) gives edgeVec (2,0,0); (1,5,0) scores 2 and (3,0,0) scores 6, so
     * (1,5,0) comes first. Offsets perpendicular to the edge do not change the order.
     */
    public class EdgePositionComparator implements Comparator<Vector3f> {

        public Vector3f startPt;
        public Vector3f endPt;
        Vector3f edgeVec;

        public EdgePositionComparator(Vector3f startPt, Vector3f endPt) {
            this.startPt = startPt;
            this.endPt = endPt;
            // edgeVec is computed once; startPt and endPt are public, and reassigning them later
            // does not update it.
            edgeVec = new Vector3f(endPt);
            edgeVec.sub(startPt);
        }

        @Override
        public int compare(Vector3f v1, Vector3f v2) {
            Vector3f v1a = new Vector3f(v1);
            Vector3f v2a = new Vector3f(v2);
            // Make vertices relative to edge start vertex
            v1a.sub(startPt);
            v2a.sub(startPt);
            float d1 = v1.dot(edgeVec);
            float d2 = v2.dot(edgeVec);
            // Order ascending
            if (d1 < d2) {
                return -1;
            } else if (d1 > d2) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Fans triangles around vertex 0, then replaces the first and last fan triangles with
     * triangles built on the first and closing edges. For a square the loop adds (v0,v1,v2) and
     * (v0,v2,v3); each later step removes one face and adds one, so n-2 triangles remain. Returns
     * null when getVertices finds fewer than three vertices.
     */
    public PolygonOfPoints[] getBRep() {
        boolean splitFaces = true;
        ArrayList<PolygonOfPoints> faceList = new ArrayList<>();
        if (splitFaces) {
            Vector3f[] polyVerts = getVertices();
            if (polyVerts == null) {
                return null;
            }

            PolygonOfPoints edge0Poly = null;
            PolygonOfPoints edge2Poly = null;

            // Each pass builds the triangle on edge (v_i, v_i+1) opposite v0; the first is kept as
            // edge0Poly and the last as edge2Poly, which are the same object for a triangle.
            for (int planeIdx = 1; planeIdx <= (polyVerts.length - 2); planeIdx++) {
                Vector3f[] edgeVerts = {polyVerts[planeIdx], polyVerts[planeIdx + 1]};
                Plane p = bounds.get(planeIdx);
                PolygonOfPoints[] lrTris = splitOppositeEdge(p, faceList, polyVerts[0], edgeVerts);
                if (planeIdx == 1) {
                    edge0Poly = lrTris[0];
                }
                if (planeIdx == (polyVerts.length - 2)) {
                    edge2Poly = lrTris[1];
                }
            }

            // Do first triangle split and get Right poly
            boolean simpleTri = false;
            // One face after the loop means the polygon is a triangle.
            if (faceList.size() == 1) {
                simpleTri = true;
            }

            // remove relies on PolygonOfPoints.equals to find the face being replaced.
            faceList.remove(edge0Poly);
            Vector3f[] triVerts = edge0Poly.getVertices();
            Vector3f[] edgeVerts = {polyVerts[0], polyVerts[1]};
            Plane p = bounds.get(0);
            PolygonOfPoints[] lrTris = splitOppositeEdge(p, faceList, triVerts[2], edgeVerts);
            // For a triangle, edge2Poly was the face just removed, so it is redirected to the
            // replacement, which the next step then removes and rebuilds.
            if (simpleTri) {
                edge2Poly = lrTris[0];
            }

            // Do last triangle split and get Left poly
            faceList.remove(edge2Poly);
            triVerts = edge2Poly.getVertices();
            edgeVerts = new Vector3f[]{polyVerts[polyVerts.length - 1], polyVerts[0]};
            Vector3f oppVert = null;
            if (simpleTri) {
                oppVert = triVerts[2];
            } else {
                oppVert = triVerts[1];
            }
            p = bounds.get(bounds.size() - 1);
            splitOppositeEdge(p, faceList, oppVert, edgeVerts);
        } else {
            Vector3f[] polyVerts = getVertices();
            if (polyVerts == null) {
                return null;
            }
            for (int i = 1; i <= (polyVerts.length - 2); i++) {
                Vector3f[] triVerts = {polyVerts[0], polyVerts[i], polyVerts[i + 1]};
                PolygonOfPoints face = new PolygonOfPoints(triVerts);
                faceList.add(face);
            }
        }
        return faceList.toArray(new PolygonOfPoints[0]);
    }

    PolygonOfPoints[] splitOppositeEdge(Plane edgePlane, ArrayList<PolygonOfPoints> faceList, Vector3f oppositeVert,
            Vector3f[] edgeVerts) {
        // Adds the triangle of the opposite vertex and the edge; both sides get the same face
        PolygonOfPoints[] lrPolys = new PolygonOfPoints[2];
        // Both result slots hold the same triangle (oppositeVert, edge start, edge end), which is
        // also appended to faceList, so callers can remove it through either slot.
        PolygonOfPoints face = new PolygonOfPoints(new Vector3f[]{oppositeVert, edgeVerts[0], edgeVerts[1]});
        lrPolys[1] = face;
        lrPolys[0] = face;
        faceList.add(face);
        return lrPolys;
    }

    /**
     * Intersects each neighbouring pair of bounding planes with s, starting with the last and
     * first planes so vertex 0 sits at the start of edge 0. Pairs with no single intersection are
     * skipped, so the array can be shorter than the ring; fewer than three points give null.
     */
    public Vector3f[] getVertices() {
        ArrayList<Vector3f> vertexList = new ArrayList<>();
        Plane[] bplanes = new Plane[2];
        int nPlanes = bounds.size();
        int[] planeIdxs = {nPlanes - 1, 0};
        for (int vIdx = 0; vIdx < bounds.size(); vIdx++) {
            bplanes[0] = bounds.get(planeIdxs[0]);
            bplanes[1] = bounds.get(planeIdxs[1]);
            if (bounds.get(planeIdxs[1]) instanceof Plane) {
                Plane cp = bounds.get(planeIdxs[1]);
            }
            Vector3f vertex = inexactGetPoint(bplanes[0], bplanes[1], s);
            if (vertex != null) {
                vertexList.add(vertex);
            }
            planeIdxs[0] = (planeIdxs[0] + 1) % nPlanes;
            planeIdxs[1] = (planeIdxs[1] + 1) % nPlanes;
        }
        return vertexList.size() > 2 ? vertexList.toArray(new Vector3f[0]) : null;
    }

    /**
     * Treats each plane as a·x + b·y + c·z + d = 0 and applies Cramer's rule, with the negations
     * on y and w supplying the signs from moving d to the right-hand side. Example: x=1, y=2, z=3
     * as (1,0,0,-1), (0,1,0,-2), (0,0,1,-3) gives w=-1 and numerators -1, -2, -3, so the point is
     * (1,2,3).
     */
    public static Vector3f exactGetPoint(Plane p, Plane q, Plane r) {
        // Solve using Cramer's rule
        Vector3f pt = new Vector3f();

        double[][] m = new double[][]{
            {p.b, p.c, p.d},
            {q.b, q.c, q.d},
            {r.b, r.c, r.d},};
        BigDecimal x = Plane.determinant3x3(m);
        m = new double[][]{
            {p.a, p.c, p.d},
            {q.a, q.c, q.d},
            {r.a, r.c, r.d},};
        BigDecimal y = Plane.determinant3x3(m).negate();
        m = new double[][]{
            {p.a, p.b, p.d},
            {q.a, q.b, q.d},
            {r.a, r.b, r.d},};
        BigDecimal z = Plane.determinant3x3(m);
        m = new double[][]{
            {p.a, p.b, p.c},
            {q.a, q.b, q.c},
            {r.a, r.b, r.c},};
        BigDecimal w = Plane.determinant3x3(m).negate();

        // A zero w means the three normals are linearly dependent, so there is no single
        // intersection point and null is returned.
        if (w.signum() == 0) {
            Plane.coincident(p, q);
            return null;
        }
        // Each quotient is rounded to 34 digits with DECIMAL128 before narrowing to float.
        pt.x = x.divide(w, MathContext.DECIMAL128).floatValue();
        pt.y = y.divide(w, MathContext.DECIMAL128).floatValue();
        pt.z = z.divide(w, MathContext.DECIMAL128).floatValue();
        return pt;
    }

    /**
     * Double-precision counterpart of exactGetPoint, used by getVertices; the zero test on w goes
     * through Plane.signum.
     */
    public static Vector3f inexactGetPoint(Plane p, Plane q, Plane r) {
        // Solve using Cramer's rule
        Vector3f pt = new Vector3f();

        double[][] m = new double[][]{
            {p.b, p.c, p.d},
            {q.b, q.c, q.d},
            {r.b, r.c, r.d},};
        double x = Plane.inexactDeterminant3x3(m);
        m = new double[][]{
            {p.a, p.c, p.d},
            {q.a, q.c, q.d},
            {r.a, r.c, r.d},};
        double y = Plane.inexactDeterminant3x3(m) * -1.0d;
        m = new double[][]{
            {p.a, p.b, p.d},
            {q.a, q.b, q.d},
            {r.a, r.b, r.d},};
        double z = Plane.inexactDeterminant3x3(m);
        m = new double[][]{
            {p.a, p.b, p.c},
            {q.a, q.b, q.c},
            {r.a, r.b, r.c},};
        double w = Plane.inexactDeterminant3x3(m) * -1.0d;

        if (Plane.signum(w) == 0) {
            // The message labels p, q and r as bi-1, bi and s, the order in which getVertices
            // passes them.
            System.out.println("w = " + w + " bi-1 = " + p.toString() + " bi = " + q.toString() + " s = " + r.toString());
            Plane.coincident(p, q);
            return null;
        }
        pt.x = (float) (x / w);
        pt.y = (float) (y / w);
        pt.z = (float) (z / w);
        return pt;
    }

}
