/*
 * Turns an indexed triangle mesh into polygons described only by planes, and builds a BSP tree
 * from them. Every plane lives in one list, the pile, where insert stores a plane only if no equal
 * plane is already there; Plane2 handles refer to planes by index, and each polygon is a
 * supporting plane plus a ring of edge planes with flip tags. The constructor runs computeEdgeMap,
 * makePolygons and testConnectivity, and then links the two polygons on each edge as neighbors.
 * buildFromFaceList then splits faces recursively through clipSutherlandHodgman, which records
 * each cut in the parent polygon's splitMap. getBRep later reads those cuts, its own and its
 * neighbors', to fan triangles that meet at the same points along split edges, while weldEdges
 * links faces of two groups along their cut edges.
 */
package datastructures.j3d.bsptree;

import app.RenderFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class POP_PileOfPlanes {
    /**
     * The polygon elements built from the mesh by the constructor; any list handed to
     * buildFromFaceList loses its first element each time chooseFace runs on it.
     */
    ArrayList<POP_PolygonElement> polys = new ArrayList<POP_PolygonElement>();
    /**
     * Every plane used by this object, only ever appended to, so an index stays valid once given
     * out. Planes are negated in place by makePolygons and by the clipping code, and that change
     * is seen by every region holding the same index.
     */
    ArrayList<Plane> pile = new ArrayList<Plane>();

    /**
     * A segment along one edge of a polygon region: line.bounds is the edge plane, and endPts hold
     * the planes that cap its two ends, which weldEdges takes from the previous and next entries
     * of the region's ring.
     */
    static class LineRegion implements POP_LineElement {
        Line line;
        /**
         * Slot 0 caps the start of the segment, slot 1 caps its end.
         */
        Plane2[] endPts = { null, null };

        LineRegion(Line line, Plane2 start, Plane2 end) {
            this.line = line;
            this.endPts[0] = start;
            this.endPts[1] = end;
        }

        @Override
        public Plane2[] getPlanes() {
            // The order is start cap, edge plane, end cap, matching the previous/current/next
            // order that orientation pairs with flip tags; trim reads element 0 as the start
            // plane.
            return new Plane2[] { endPts[0], line.bounds, endPts[1] };
        }

        @Override
        public Plane getClipPlane() {
            return line.getClipPlane();
        }

        /**
         * Classifies the segment by classifying its two endpoints, the vertex of the hyperplane
         * with (start, edge) and with (edge, end). The flip tags are read from the owning region
         * at the edge's position and at the positions on either side, so the caps must be the
         * region's neighboring bounds for the tags to match the planes they are applied to.
         */
        @Override
        public Plane.Orientation orientation(Plane clipPlane) {
            Polygon poly = line.getPolygonElement().getPolygon();
            PolygonRegion polyRegion = getLine().poly.getRegion();
            int numEdges = polyRegion.bounds.size();
            // indexOf matches Plane2 handles by index, so any handle to the edge's slot is found.
            // For a 4-edge region with the edge at position 0, prevIdx = (0+4-1)%4 = 3 and nextIdx
            // = 1.
            int regionBoundIdx = polyRegion.bounds.indexOf(getLine().bounds);
            int prevIdx = (regionBoundIdx + numEdges - 1) % numEdges;
            int nextIdx = (regionBoundIdx + 1) % numEdges;
            Plane subHp = poly.getHyperplane().getPlane();
            Plane start = endPts[0].getPlane();
            Plane edgePlane = line.bounds.getPlane();
            Plane end = endPts[1].getPlane();
            ArrayList<Plane> regionBounds = new ArrayList<Plane>();
            ArrayList<Boolean> orientationList = new ArrayList<Boolean>();
            orientationList.add(polyRegion.flips.get(prevIdx));
            orientationList.add(polyRegion.flips.get(regionBoundIdx));
            orientationList.add(polyRegion.flips.get(nextIdx));
            regionBounds.add(start);
            regionBounds.add(edgePlane);
            regionBounds.add(end);
            // numEdges is reused as the count of the three planes, so orientations holds two
            // endpoint results. The combination below checks ERROR first and COINCIDENT second, so
            // one coincident endpoint makes the whole segment COINCIDENT even if the other is
            // INSIDE, and a mixed INSIDE/OUTSIDE pair gives UNKNOWN.
            numEdges = regionBounds.size();
            Plane.Orientation[] orientations = new Plane.Orientation[numEdges - 1];

            // Classify each consecutive pair of bounding planes against the
            // clip plane:
            for (int i = 1; i < regionBounds.size(); i++) {
                int prevNdx = i - 1;
                Plane bi_m1 = regionBounds.get(prevNdx);
                boolean bi_m1_flipFlag = orientationList.get(prevNdx);
                Plane bi = regionBounds.get(i);
                boolean bi_flipFlag = orientationList.get(i);
                // The planes are shared through the pile. Each one is negated only while it is
                // classified, and negated back after the call. Without the restore, the plane would
                // stay flipped for every other region that uses it.
                if (bi_m1_flipFlag) {
                    bi_m1.negate();
                }
                if (bi_flipFlag) {
                    bi.negate();
                }
                orientations[i - 1] = Plane.orientation(subHp, bi_m1, bi, clipPlane);
                if (bi_m1_flipFlag) {
                    bi_m1.negate();
                }
                if (bi_flipFlag) {
                    bi.negate();
                }
            }

            // If all components have Orientation == INSIDE, entire Intersection
            // == INSIDE;
            // If all components have Orientation == OUTSIDE, entire
            // Intersection == OUTSIDE;
            // If components have different orientations, entire Intersection
            // is UNKNOWN;
            if (orientations[0] == Plane.Orientation.ERROR || orientations[1] == Plane.Orientation.ERROR) {
                return Plane.Orientation.ERROR;
            } else if (orientations[0] == Plane.Orientation.COINCIDENT ||
                    orientations[1] == Plane.Orientation.COINCIDENT) {
                return Plane.Orientation.COINCIDENT;
            } else if (orientations[0] != orientations[1]) {
                return Plane.Orientation.UNKNOWN;
            } else {
                if (orientations[0] == Plane.Orientation.OUTSIDE) {
                    return Plane.Orientation.OUTSIDE;
                } else if (orientations[0] == Plane.Orientation.INSIDE) {
                    return Plane.Orientation.INSIDE;
                } else {
                    return Plane.Orientation.ERROR;
                }
            }
        }

        boolean containsPoint(Plane subHp, Plane edgePlane, Plane start, Plane end, Plane clipPlane) {
            return false;
        }

        /**
         * Never cuts a segment: a wholly INSIDE segment comes back in slot 0, a wholly OUTSIDE one
         * in slot 1, a coincident one throws, and UNKNOWN or ERROR gives null instead of an array.
         */
        @Override
        public POP_LineElement[] split(Plane clipPlane) {
            Plane.Orientation o = orientation(clipPlane);
            if (o == Plane.Orientation.COINCIDENT) {
                throw new UnsupportedOperationException("Not supported yet.");
            } else if (o == Plane.Orientation.INSIDE) {
                return new POP_LineElement[] { this, null };
            } else if (o == Plane.Orientation.OUTSIDE) {
                return new POP_LineElement[] { null, this };
            } else {
                return null; // straddling lines are not clipped
            }
        }

        /**
         * Each endpoint is where the polygon's hyperplane, the edge plane and one cap plane meet;
         * the local named clipPlane holds the edge plane here, not a clipping plane.
         */
        @Override
        public Vector3f[] getBRep() {

            Plane subHp = line.getPolygonElement().getPolygon().getHyperplane().getPlane();
            Plane start = endPts[0].getPlane();
            Plane clipPlane = line.bounds.getPlane();
            Plane end = endPts[1].getPlane();
            Vector3f p1 = PolygonOfPlanes.exactGetPoint(start, clipPlane, subHp);
            Vector3f p2 = PolygonOfPlanes.exactGetPoint(end, clipPlane, subHp);
            return new Vector3f[] { p1, p2 };
        }

        @Override
        public Line getLine() {
            return line;
        }

        @Override
        public POP_PolygonElement getPolygonElement() {
            return getLine().poly;
        }

        /**
         * Works on queues copied from the two lists, so the caller's lists are left unchanged.
         * Each pass takes one line from each queue and splits a line that lies inside the other's
         * start plane; the loop stops as soon as either queue is empty.
         */
        void trim(ArrayList<POP_LineElement> lineListA, ArrayList<POP_LineElement> lineListB) {
            Queue<POP_LineElement> lineStackA = new LinkedList<POP_LineElement>();
            lineStackA.addAll(lineListA);
            Queue<POP_LineElement> lineStackB = new LinkedList<POP_LineElement>();
            lineStackB.addAll(lineListB);

            while (!lineStackA.isEmpty() && !lineStackB.isEmpty()) {
                POP_LineElement lineA = lineStackA.remove();
                POP_LineElement lineB = lineStackB.remove();

                Plane startA = lineA.getPlanes()[0].getPlane();
                Plane startB = lineB.getPlanes()[0].getPlane();
                if (lineB.orientation(startA) == Plane.Orientation.INSIDE) {
                    POP_LineElement[] newLines = lineB.split(startA);
                    // Only a real split into two pieces is queued again; a whole line is done.
                    if (newLines[0] != null && newLines[1] != null) {
                        lineStackB.add(newLines[0]);
                        lineStackB.add(newLines[1]);
                    }
                }
                if (lineA.orientation(startB) == Plane.Orientation.INSIDE) {
                    POP_LineElement[] newLines = lineA.split(startB);
                    // Only a real split into two pieces is queued again; a whole line is done.
                    if (newLines[0] != null && newLines[1] != null) {
                        lineStackA.add(newLines[0]);
                        lineStackA.add(newLines[1]);
                    }
                }
            }

        }
    }

    /**
     * A polygon edge as weldEdges builds it: the region element it belongs to plus the handle of
     * its edge plane. All geometric work goes to its LineRegion, which reads back here for the
     * polygon and the edge plane.
     */
    static class Line implements POP_LineElement {
        POP_PolygonElement poly;
        Plane2 bounds = null;
        LineRegion region;

        /**
         * Arguments run previous bound, this edge's bound, next bound, as weldEdges takes them
         * from the region's ring.
         */
        Line(POP_PolygonElement poly, Plane2 start, Plane2 lineIdx, Plane2 end) {
            this.poly = poly;
            this.bounds = lineIdx;
            region = new LineRegion(this, start, end);
        }

        @Override
        public POP_PolygonElement getPolygonElement() {
            return poly;
        }

        @Override
        public Line getLine() {
            return this;
        }

        @Override
        public Plane getClipPlane() {
            return bounds.getPlane();
        }

        @Override
        public POP_LineElement[] split(Plane p) {
            return region.split(p);
        }

        @Override
        public Vector3f[] getBRep() {
            return region.getBRep();
        }

        @Override
        public Plane.Orientation orientation(Plane p) {
            return region.orientation(p);
        }

        @Override
        public Plane2[] getPlanes() {
            return region.getPlanes();
        }

    }

    /**
     * An index into the pile of the enclosing instance. Being an inner class, getPlane reads the
     * pile of the object that created the handle, even when the index was looked up in another
     * object's pile, as addPolygon does.
     */
    class Plane2 {
        int idx;

        /**
         * Both plane constructors go through insert, so a plane equal to one already stored reuses
         * that slot instead of adding a copy.
         */
        Plane2(Vector3f v1, Vector3f v2, Vector3f v3) {
            this.idx = insert(new Plane(v1, v2, v3));
        }

        Plane2(Plane p) {
            this.idx = insert(p);
        }

        /**
         * Wraps an index without checking it; getPlane throws if idx is outside the pile, for
         * example -1.
         */
        Plane2(int idx) {
            this.idx = idx;
        }

        Plane getPlane() {

            return pile.get(idx);
        }

        /**
         * Hash and equality use only idx, so separate handle objects for one slot are
         * interchangeable as map keys and in indexOf, and handles from different piles with equal
         * indices also match.
         */
        @Override
        public int hashCode() {
            int hash;
            hash = idx;
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Plane2) {
                return ((Plane2) obj).idx == idx;
            }
            return false;
        }
    };

    /**
     * A convex piece of a polygon's hyperplane given as a cyclic ring of edge planes. Vertex k is
     * where bounds[k-1] and bounds[k] meet on the hyperplane, with vertex 0 using the last bound,
     * so edge k runs from vertex k to vertex k+1.
     */
    class PolygonRegion implements POP_PolygonElement {
        Polygon poly;

        /**
         * The result of lookupTable for one edge: iPlanes[0] tells clipSutherlandHodgman which
         * edges to emit, and type FACE marks an edge crossed by the clip plane, which gets
         * recorded in splitMap.
         */
        class IntersectionResult {
            static final int NONE = -1;
            static final int FACE = 1;
            static final int EDGE = 2;
            static final int VERTEX = 3;

            Plane[] iPlanes = null;
            int type;

            IntersectionResult(Plane[] iPlanes, int type) {
                this.iPlanes = iPlanes;
                this.type = type;
            }
        }

        /**
         * bounds and flips are parallel lists that must keep the same length and order; flips[i]
         * true means bounds[i]'s plane is taken negated for this region.
         */
        ArrayList<Plane2> bounds = new ArrayList<Plane2>();
        ArrayList<Boolean> flips = new ArrayList<Boolean>();

        PolygonRegion(Polygon poly) {
            this.poly = poly;
        }

        PolygonRegion(Polygon poly, ArrayList<Plane2> pList, ArrayList<Boolean> flipList) {
            this(poly);
            this.bounds.addAll(pList);
            this.flips.addAll(flipList);
        }

        /**
         * Replaces the whole ring; entries are copied into this region's own lists, so later
         * changes to the argument lists don't reach it.
         */
        void setBounds(ArrayList<Plane2> planeList, ArrayList<Boolean> flipList) {
            this.bounds.clear();
            this.flips.clear();
            this.bounds.addAll(planeList);
            this.flips.addAll(flipList);
        }

        @Override
        public POP_PolygonElement[] split(Plane2 p) {
            return clipSutherlandHodgman(p);
        }

        @Override
        public ArrayList<Point3f> getBoundaryPoints() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public ArrayList<POP_LineElement> getEdges() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Pairs each plane with its flip tag; the planes are the pile's own instances, not copies.
         */
        @Override
        public ArrayList<PPT_Polygon.OrientedPlane> getBounds() {
            ArrayList<PPT_Polygon.OrientedPlane> oplaneList = new ArrayList<PPT_Polygon.OrientedPlane>();
            for (int i = 0; i < bounds.size(); i++) {
                PPT_Polygon.OrientedPlane op = new PPT_Polygon.OrientedPlane(bounds.get(i).getPlane(),
                        flips.get(i));
                oplaneList.add(op);
            }
            return oplaneList;
        }

        @Override
        public Polygon getPolygon() {
            return poly;
        }

        @Override
        public PolygonRegion getRegion() {
            return this;
        }

        /**
         * Reverses both lists together so each plane keeps its tag; this reverses the winding, and
         * because vertices sit between neighboring bounds, their numbering changes too.
         */
        @Override
        public void flip() {
            Collections.reverse(bounds);
            Collections.reverse(flips);
        }

        /**
         * Triangulates the region as a fan from vertex 0 while inserting each split point recorded
         * on each edge, so these triangles meet a neighbor's triangles at the same points. Edges 1
         * to n-2 are fanned first; then the fan triangle touching edge 0 and the one touching the
         * last edge are taken out and refanned from a vertex opposite those edges, so edges 0 and
         * n-1 get their split points as well.
         */
        @Override
        public PolygonOfPoints[] getBRep() {

            ArrayList<PolygonOfPoints> faceList = new ArrayList<PolygonOfPoints>();
            boolean splitFaces = true;
            Vector3f[] polyVerts = null;
            polyVerts = getVertices();
            if (splitFaces) {
                PolygonOfPoints edge0Poly = null, edge2Poly = null;
                // for each interior edge, fan from vertex 0
                for (int planeIdx = 1; planeIdx <= bounds.size() - 2; planeIdx++) {
                    // Edge planeIdx runs from vertex planeIdx to vertex planeIdx+1; for a triangle
                    // (n = 3) only planeIdx = 1 runs, covering vertices 1 and 2.
                    Vector3f[] edgeVerts = { polyVerts[planeIdx], polyVerts[planeIdx + 1] };
                    PolygonOfPoints[] lrTris = splitOppositeEdge(planeIdx, faceList, polyVerts[0], edgeVerts);
                    // edge0Poly is the first fan triangle of edge 1, holding vertex 0, vertex 1
                    // and the next point after vertex 1; edge2Poly is the last fan triangle of
                    // edge n-2, the one ending at vertex n-1.
                    if (planeIdx == 1) {
                        edge0Poly = lrTris[0];
                    }
                    if (planeIdx == bounds.size() - 2) {
                        edge2Poly = lrTris[1];
                    }
                }
                boolean simpleTri = false;
                // A single face here means a triangle whose edge 1 had no split points, so
                // edge0Poly and edge2Poly are the same triangle (v0, v1, v2).
                if (faceList.size() == 1) {
                    simpleTri = true;
                }
                // The triangle (v0, v1, p) touching edge 0 is replaced by a fan from p, its third
                // vertex, over the points of edge 0 from vertex 0 to vertex 1.
                faceList.remove(edge0Poly);

                if (edge0Poly == null) {
                    System.out.println("ERROR:Edge 0 found null in splitOppositeEdge()");
                }
                Vector3f[] triVerts = edge0Poly.getVertices();
                Vector3f[] edgeVerts = { polyVerts[0], polyVerts[1] };
                PolygonOfPoints[] lrTris = splitOppositeEdge(0, faceList, triVerts[2], edgeVerts);
                // In the single-triangle case the triangle to replace for the last edge is the one
                // just made, the first triangle of the edge-0 fan, (v2, v0, p1).
                if (simpleTri) {
                    edge2Poly = lrTris[0];
                }
                faceList.remove(edge2Poly);
                if (edge2Poly == null) {
                    System.out.println("ERROR:Edge 2 found null in splitOppositeEdge()");
                }
                triVerts = edge2Poly.getVertices();
                edgeVerts = new Vector3f[] { polyVerts[polyVerts.length - 1], polyVerts[0] };
                Vector3f oppVert;
                // The vertex opposite the last edge is p1, the third corner of that edge-0
                // triangle, in the single-triangle case; otherwise it is the second corner of
                // edge2Poly, the point just before vertex n-1 on edge n-2.
                if (simpleTri) {
                    oppVert = triVerts[2];
                } else {
                    oppVert = triVerts[1];
                }
                splitOppositeEdge(bounds.size() - 1, faceList, oppVert, edgeVerts);
            } else {
                for (int i = 1; i <= polyVerts.length - 2; i++) {
                    Vector3f[] triVerts = { polyVerts[0], polyVerts[i], polyVerts[i + 1] };
                    PolygonOfPoints face = new PolygonOfPoints(triVerts);
                    faceList.add(face);
                }
            }
            return faceList.toArray(new PolygonOfPoints[0]);
        }

        /**
         * Computes each vertex as the meeting point of two consecutive bounds and the hyperplane,
         * using inexactGetPoint; for bounds [b0, b1, b2] the pairs taken are (b2, b0), (b0, b1),
         * (b1, b2).
         */
        Vector3f[] getVertices() {
            ArrayList<Vector3f> vertexList = new ArrayList<Vector3f>();
            Plane[] bplanes = new Plane[2];
            int nPlanes = bounds.size();
            int[] planeIdxs = { nPlanes - 1, 0 };

            for (int vIdx = 0; vIdx < bounds.size(); vIdx++) {
                bplanes[0] = (bounds.get(planeIdxs[0])).getPlane();
                bplanes[1] = (bounds.get(planeIdxs[1])).getPlane();

                Vector3f vertex = PolygonOfPlanes.inexactGetPoint(bplanes[0], bplanes[1], getPolygon()
                        .getHyperplane().getPlane());
                vertexList.add(vertex);

                planeIdxs[0] = (planeIdxs[0] + 1) % nPlanes;
                planeIdxs[1] = (planeIdxs[1] + 1) % nPlanes;
            }
            // A ring of one or two planes yields null, so callers that index the result need at
            // least three bounds.
            return vertexList.size() > 2 ? vertexList.toArray(new Vector3f[0]) : null;
        }

        /**
         * Fans triangles from oppositeVert over the edge bounds[planeIdx], from edgeVerts[0] to
         * edgeVerts[1], cut at each point where a recorded split plane meets the edge. The
         * triangles are appended to faceList, and the first and last of them are returned.
         */
        PolygonOfPoints[] splitOppositeEdge(int planeIdx, ArrayList<PolygonOfPoints> faceList,
                Vector3f oppositeVert, Vector3f[] edgeVerts) {
            PolygonOfPlanes pop = new PolygonOfPlanes();

            PolygonOfPoints[] lrPolys = new PolygonOfPoints[2];
            Plane2 divisionIdx = bounds.get(planeIdx);

            // collect the split planes from neighboring polygons and from
            // this polygon's own splits along this edge:
            ArrayList<Plane> splitPlanes = new ArrayList<Plane>();
            // Splits come from two places: planes that cut the neighbor's matching edge, found
            // through the links addPolygon made, and planes that cut this edge while this polygon
            // was clipped. Taking both keeps the two sides of a shared edge cut at the same
            // points.
            ArrayList<Plane> neighborSplits = poly.getAdjacentSplits(divisionIdx);
            splitPlanes.addAll(neighborSplits);
            ArrayList<Plane> internalSplits = poly.getInternalSplits(divisionIdx);
            splitPlanes.addAll(internalSplits);
            Plane edgePlane = divisionIdx.getPlane();
            Plane hyperPlane = poly.getHyperplane().getPlane();

            if (!splitPlanes.isEmpty()) {
                // get all split points along this edge (without duplicates)
                Set<Vector3f> ptSet;
                // Points with identical coordinates compare equal and others are ordered by
                // squared distance from the origin; the set serves to drop exact duplicates, and
                // the real order along the edge comes from the sort below.
                class CompareVector3f implements Comparator<Vector3f> {
                    @Override
                    public int compare(Vector3f o1, Vector3f o2) {
                        if (o1.x == o2.x && o1.y == o2.y && o1.z == o2.z) {
                            return 0;
                        } else {
                            return (o1.lengthSquared() > o2.lengthSquared()) ? 1 : -1;
                        }
                    }
                };

                ptSet = new TreeSet<Vector3f>(new CompareVector3f());
                for (Plane splitPlane : splitPlanes) {
                    // Each split point is where the edge plane, the hyperplane and that split
                    // plane meet.
                    Vector3f splitPt = PolygonOfPlanes.exactGetPoint(edgePlane, hyperPlane, splitPlane);
                    ptSet.add(splitPt);
                }
                // The endpoints go into the set so the range lookup below can find them; a split
                // point exactly equal to an endpoint is stored once.
                ptSet.add(edgeVerts[0]);
                ptSet.add(edgeVerts[1]);
                ArrayList<Vector3f> ptList = new ArrayList<Vector3f>();
                ptList.addAll(ptSet);

                // sort split points in order of increasing distance along this
                // edge
                PolygonOfPlanes.EdgePositionComparator edgeComp = pop.new EdgePositionComparator(
                        edgeVerts[0], edgeVerts[1]);
                Collections.sort(ptList, edgeComp);

                // consider only points between and including the endpoints of
                // this edge
                ArrayList<Vector3f> splitPtsOut = new ArrayList<Vector3f>();
                // indexOf matches by value, so the comparator's start and end points must equal
                // points in the list exactly. Points sorted before the start or after the end lie
                // on the edge's line outside the segment and are dropped; for example sorted [q,
                // A, M, B] keeps [A, M, B].
                int idx0 = ptList.indexOf(edgeComp.startPt);
                int idx1 = ptList.indexOf(edgeComp.endPt);
                for (int idx = idx0; idx <= idx1; idx++) {
                    splitPtsOut.add(ptList.get(idx));
                }
                ptList = splitPtsOut;
                final float EPS = 0.0001f;
                // Each consecutive pair forms one triangle with oppositeVert: points [A, M, B]
                // give (O, A, M) and (O, M, B).
                for (int ptIdx = 0; ptIdx < ptList.size() - 1; ptIdx++) {
                    PolygonOfPoints t1 = new PolygonOfPoints(new Vector3f[] { oppositeVert,
                            ptList.get(ptIdx), ptList.get(ptIdx + 1) });
                    Vector3f p1 = oppositeVert;
                    Vector3f p2 = ptList.get(ptIdx);
                    Vector3f p3 = ptList.get(ptIdx + 1);
                    // Near-equal corners, within 0.0001 per component, and very short edges only
                    // print warnings; the triangle is still kept.
                    if (p1.epsilonEquals(p2, EPS) || p1.epsilonEquals(p3, EPS) || p2.epsilonEquals(p3, EPS)) {
                        System.err.append("Found nearly equivalent points: " + p1 + " " + p2 + " " + p3);
                    }
                    Vector3f edge = new Vector3f(p2);
                    edge.sub(p3);
                    // An exponent of the squared length below -2*PRECISION means the squared
                    // length is under 2^(-2*PRECISION), so the edge is shorter than
                    // 2^(-PRECISION).
                    if (Math.getExponent(edge.lengthSquared()) < -BSPTree.PRECISION * 2) {
                        System.err
                                .println("Excessively short edge detected." + "Remeshing this geometry is necessary.");
                    }
                    // With one segment (ptList of size 2), ptIdx 0 is both first and last, so both
                    // slots get the same triangle.
                    if (ptIdx == 0) {
                        lrPolys[0] = t1;
                    }
                    if (ptIdx == ptList.size() - 2) {
                        lrPolys[1] = t1;
                    }
                    faceList.add(t1);
                }
            } else {
                // With no splits, a single triangle fills both slots, which getBRep relies on when
                // it reads slot 0 or slot 1.
                PolygonOfPoints face = new PolygonOfPoints(new Vector3f[] { oppositeVert, edgeVerts[0],
                        edgeVerts[1] });
                lrPolys[1] = face;
                lrPolys[0] = face;
                faceList.add(face);
            }

            return lrPolys; // first and last triangles along the edge
        }

        public ArrayList<Plane> getBoundingPlanes() {
            ArrayList<Plane> planeList = new ArrayList<Plane>();
            for (Plane2 p : bounds) {
                Plane cp = p.getPlane();
                planeList.add(cp);
            }
            return planeList;
        }

        /**
         * Appends one ring entry; callers must add edges in ring order, because vertices are
         * derived from neighboring entries.
         */
        void addEdge(Plane2 planeIdx, boolean orientation) {
            bounds.add(planeIdx);
            flips.add(orientation);
        }

        /**
         * Cuts the region by the clip plane. Each vertex is classified first; one pass over the
         * edges then builds plus, the part on the side where vertices are OUTSIDE, and a second
         * pass over flipped classifications builds minus. Example: triangle [b0, b1, b2] with
         * vertex 0 OUTSIDE and vertices 1 and 2 INSIDE gives plus [b0, clip, b2]. Returns {plus,
         * minus}, or this region unchanged in slot 1 when plus is empty and in slot 0 when minus
         * is empty.
         */
        public POP_PolygonElement[] clipSutherlandHodgman(Plane2 clipPlane2) {
            Plane clipPlane = clipPlane2.getPlane();

            ArrayList<Boolean> orientationList = flips;
            ArrayList<Plane> regionBounds = getBoundingPlanes();
            int numEdges = regionBounds.size();
            Plane.Orientation[] orientations = new Plane.Orientation[numEdges];
            // classify each vertex of the region against the clip plane
            for (int i = 0; i < regionBounds.size(); i++) {
                // Vertex i is formed by bounds[i-1] and bounds[i]; for i = 0 the previous index
                // wraps to numEdges-1.
                int prevIdx = (numEdges - 1 + i) % numEdges;
                Plane bi_m1 = regionBounds.get(prevIdx);
                boolean bi_m1_flipFlag = orientationList.get(prevIdx);
                Plane bi = regionBounds.get(i);
                boolean bi_flipFlag = orientationList.get(i);
                // The same temporary negate-and-restore as in LineRegion.orientation. The restore
                // after the call must run for every plane that was negated here, or the shared
                // pile plane stays flipped.
                if (bi_m1_flipFlag) {
                    bi_m1.negate();
                }
                if (bi_flipFlag) {
                    bi.negate();
                }
                orientations[i] = Plane.orientation(getPolygon().getHyperplane().getPlane(), bi_m1, bi,
                        clipPlane);
                if (bi_m1_flipFlag) {
                    bi_m1.negate();
                }
                if (bi_flipFlag) {
                    bi.negate();
                }
            }

            // plus and minus keep the same parent polygon, so the cuts they receive later land in
            // that polygon's one splitMap.
            PolygonRegion plus = new PolygonRegion(poly);
            boolean newDivision = false;
            Plane2 iPlane = null;
            int vertIdxBound = -1;
            // build the plus region: for each edge BK
            for (int i = 0; i < numEdges; i++) {
                // BK = planes[i]; BKm1 = planes[prevIdx] BKp1= planes[nextIdx]

                int prevIdx = (i + numEdges - 1) % numEdges;
                int nextIdx = (i + 1) % numEdges;
                Plane bi_m1 = regionBounds.get(prevIdx);
                Plane bi = regionBounds.get(i);

                Plane.Orientation vi_m1 = orientations[prevIdx];
                Plane.Orientation vi = orientations[i];
                Plane.Orientation vi_p1 = orientations[nextIdx];
                // Edge i is judged by its start vertex i, its end vertex i+1 and the vertex before
                // it, i-1.
                PolygonRegion.IntersectionResult ir = lookupTable(clipPlane, bi_m1, bi, vi_m1, vi, vi_p1);

                if (ir != null) {
                    if (ir.type == IntersectionResult.FACE) {
                        // record the clip plane as a split of this edge
                        Plane2 planeIdx = bounds.get(i);
                        // The clip plane is recorded as a split of edge i, and edge i as a split
                        // of the clip plane, so getBRep can later cut both edges at their meeting
                        // point. The map belongs to the whole polygon, so each region cut from it
                        // adds to the same lists.
                        ArrayList<Plane2> splitList = poly.splitMap.get(planeIdx);
                        if (splitList == null) {
                            splitList = new ArrayList<Plane2>();
                            poly.splitMap.put(planeIdx, splitList);
                        }

                        // iPlane is made once per call; addPlane finds the clip plane already in
                        // the pile and points at that slot. The minus pass reuses the same handle.
                        if (iPlane == null) {
                            iPlane = addPlane(clipPlane);
                        }
                        splitList.add(iPlane);

                        // add inverse relationships;
                        ArrayList<Plane2> myList = poly.splitMap.get(iPlane);
                        if (myList == null) {
                            myList = new ArrayList<Plane2>();
                            poly.splitMap.put(iPlane, myList);
                        }
                        myList.add(planeIdx);
                    }
                    // Identity tests tell which case lookupTable chose: iPlanes[0] == bi keeps
                    // edge i alone; == clipPlane means the kept side ends on this edge, so the new
                    // clip edge goes in before it; otherwise, an EDGE result, the previous edge
                    // and edge i are both added.
                    if (ir.iPlanes[0] == bi) {
                        // trivial case: just use the segment with proper flip
                        // tags;
                        Plane2 planeIdx = bounds.get(i);
                        plus.addEdge(planeIdx, orientationList.get(i));
                    } else if (ir.iPlanes[0] == clipPlane) {
                        // The cut edge is tagged true on the plus side and false on the minus
                        // side, so each side takes the clip plane facing the other way.
                        plus.addEdge(iPlane, true);
                        Plane2 planeIdx = bounds.get(i);
                        plus.addEdge(planeIdx, orientationList.get(i));
                        newDivision = true;
                    } else {
                        Plane2 planeIdx = bounds.get(prevIdx);
                        plus.addEdge(planeIdx, orientationList.get(prevIdx));
                        planeIdx = bounds.get(i);
                        plus.addEdge(planeIdx, orientationList.get(i));
                    }
                }
            }

            // build the minus region from the flipped classifications
            for (int idx = 0; idx < orientations.length; idx++) {
                orientations[idx] = orientations[idx].flipValue();
            }

            PolygonRegion minus = new PolygonRegion(poly);

            for (int i = 0; i < numEdges; i++) {

                // BK = planes[i]; BKm1 = planes[prevIdx] BKp1= planes[nextIdx]

                int prevIdx = (i + numEdges - 1) % numEdges;
                int nextIdx = (i + 1) % numEdges;
                Plane bi_m1 = regionBounds.get(prevIdx);
                Plane bi = regionBounds.get(i);

                Plane.Orientation vi_m1 = orientations[prevIdx];
                Plane.Orientation vi = orientations[i];
                Plane.Orientation vi_p1 = orientations[nextIdx];
                IntersectionResult ir = lookupTable(clipPlane, bi_m1, bi, vi_m1, vi, vi_p1);

                if (ir != null) {
                    if (ir.iPlanes[0] == bi) {
                        // trivial case:
                        Plane2 planeIdx = bounds.get(i);
                        minus.addEdge(planeIdx, orientationList.get(i));
                    } else if (ir.iPlanes[0] == clipPlane) {
                        minus.addEdge(iPlane, false);
                        Plane2 planeIdx = bounds.get(i);
                        minus.addEdge(planeIdx, orientationList.get(i));
                    } else {
                        Plane2 planeIdx = bounds.get(prevIdx);
                        minus.addEdge(planeIdx, orientationList.get(prevIdx));
                        planeIdx = bounds.get(i);
                        minus.addEdge(planeIdx, orientationList.get(i));
                    }
                }
            }

            // Is not always the case that plus and minus both contain vertices.
            if (plus.bounds.isEmpty()) {
                // Only a real cut returns new regions; when one side has no edges, the whole
                // region is handed back in the other side's slot.
                return new POP_PolygonElement[] { null, this };
            } else if (minus.bounds.isEmpty()) {
                return new POP_PolygonElement[] { this, null };
            } else {
                return new POP_PolygonElement[] { plus, minus };
            }

        }

        /**
         * Decides, for edge bi running from vertex i to vertex i+1, what the kept side emits; null
         * means nothing. ERROR in any input, or a combination not listed, ends the program with
         * status 1. For example (any, INSIDE, OUTSIDE) gives {h, bi} as FACE, so the clip plane is
         * inserted ahead of bi.
         */
        private PolygonRegion.IntersectionResult lookupTable(Plane h, Plane bi_m1, Plane bi,
                Plane.Orientation vi_m1Status, Plane.Orientation viStatus, Plane.Orientation vi_p1Status) {
            if (vi_m1Status == Plane.Orientation.ERROR || viStatus == Plane.Orientation.ERROR
                    || vi_p1Status == Plane.Orientation.ERROR) {
                System.out.println("PolygonOfPlanes::split() - Orientation = ERROR!");
                System.exit(1);
            }

            // The order of these tests matters. A start vertex on the kept side keeps bi whatever
            // its end does, and only an INSIDE end marks a crossing; a COINCIDENT or INSIDE start
            // whose end is not OUTSIDE returns null before the vertex cases further down are
            // reached.
            if (viStatus == Plane.Orientation.OUTSIDE) {

                if (vi_p1Status == Plane.Orientation.INSIDE) {
                    return new IntersectionResult(new Plane[] { bi }, IntersectionResult.FACE);
                } else if (vi_p1Status == Plane.Orientation.COINCIDENT) {
                    return new IntersectionResult(new Plane[] { bi }, IntersectionResult.VERTEX);
                } else {

                    return new IntersectionResult(new Plane[] { bi }, IntersectionResult.NONE);
                }
            } else if ((viStatus == Plane.Orientation.COINCIDENT) && (vi_p1Status != Plane.Orientation.OUTSIDE)) {
                return null; // on a boundary edge and does not clip.
            } else if ((viStatus == Plane.Orientation.INSIDE) && (vi_p1Status != Plane.Orientation.OUTSIDE)) {
                return null; // on the inside edge and does not clip.
            } else if (viStatus == Plane.Orientation.INSIDE && (vi_p1Status == Plane.Orientation.OUTSIDE)) {
                // we are crossing the plane in this iteration
                return new IntersectionResult(new Plane[] { h, bi }, IntersectionResult.FACE);

            } else if (vi_m1Status == Plane.Orientation.INSIDE && viStatus == Plane.Orientation.COINCIDENT
                    && vi_p1Status == Plane.Orientation.INSIDE) {
                return new IntersectionResult(null, IntersectionResult.VERTEX);

            } else if (vi_m1Status == Plane.Orientation.OUTSIDE && viStatus == Plane.Orientation.COINCIDENT
                    && vi_p1Status == Plane.Orientation.OUTSIDE) {
                return new IntersectionResult(new Plane[] { bi }, IntersectionResult.VERTEX);
            } else if ((vi_m1Status == Plane.Orientation.INSIDE || vi_m1Status == Plane.Orientation.COINCIDENT)
                    && viStatus == Plane.Orientation.COINCIDENT && vi_p1Status == Plane.Orientation.OUTSIDE) {
                // we are crossing the plane in this iteration
                if (vi_m1Status != Plane.Orientation.COINCIDENT) {
                    // A coincident start after an INSIDE vertex acts as a crossing and inserts the
                    // clip plane; after a COINCIDENT vertex the previous edge lies along the clip
                    // plane, so that edge and bi are both kept.
                    return new IntersectionResult(new Plane[] { h, bi }, IntersectionResult.FACE);
                } else {
                    return new IntersectionResult(new Plane[] { bi_m1, bi }, IntersectionResult.EDGE);
                }
            } else {
                System.out.println("LOOKUPTABLE SHOULD NOT OCCUR!");
                System.exit(1);
                return null;
            }
        }
    };

    /**
     * A mesh triangle in plane form. It holds its supporting plane handle and its region of edge
     * planes, plus the records getBRep reads: neighbors across each edge in polygons, and the
     * planes that cut each edge in splitMap.
     */
    class Polygon implements POP_PolygonElement {
        boolean flip = false;
        int index;
        Vector3f centroid;

        Plane2 h;

        PolygonRegion region;

        /**
         * Key: an edge plane's index in this pile; value: the polygons across that edge, each with
         * the index of that edge's plane in its own pile.
         */
        Map<Plane2, ArrayList<PolyTest>> polygons = new HashMap<Plane2, ArrayList<PolyTest>>();
        Map<Plane, ArrayList<POP_PolygonElement>> cutBoundaries = new HashMap<Plane, ArrayList<POP_PolygonElement>>();
        ArrayList<POP_PolygonElement> booleanResult = new ArrayList<POP_PolygonElement>();

        /**
         * Two-way record of cuts filled by clipSutherlandHodgman: edge plane to the clip planes
         * that crossed it, and clip plane to the edges it crossed.
         */
        Map<Plane2, ArrayList<Plane2>> splitMap = new HashMap<Plane2, ArrayList<Plane2>>();

        /**
         * Makes a face coincident with a node's plane use that plane's index, setting flip when
         * the stored planes are not equal. The change is made on this polygon's handle object, so
         * anything else holding that same object sees the new index.
         */
        void setFlip(Plane2 p) {
            if (!p.getPlane().equals(h.getPlane())) {
                this.flip = true;
                h.idx = p.idx;
            }
        }

        void setRegion(PolygonRegion region) {
            this.region = region;
        }

        @Override
        public POP_PolygonElement[] split(Plane2 p) {
            return region.split(p);
        }

        @Override
        public PolygonOfPoints[] getBRep() {
            return region.getBRep();
        }

        @Override
        public ArrayList<Point3f> getBoundaryPoints() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public ArrayList<POP_LineElement> getEdges() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public ArrayList<PPT_Polygon.OrientedPlane> getBounds() {
            return region.getBounds();
        }

        @Override
        public Polygon getPolygon() {
            return this;
        }

        @Override
        public PolygonRegion getRegion() {
            return region;
        }

        @Override
        public void flip() {
            region.flip();
        }

        /**
         * Returns the planes recorded in splitMap for this handle; an edge that was never cut
         * gives an empty list, not null.
         */
        ArrayList<Plane> getInternalSplits(Plane2 planeIdx) {
            ArrayList<Plane> planeList = new ArrayList<Plane>();
            ArrayList<Plane2> splitPlaneIdxList = splitMap.get(planeIdx);
            if (splitPlaneIdxList != null) {
                for (Plane2 splitPlaneIdx : splitPlaneIdxList) {
                    Plane p = splitPlaneIdx.getPlane();
                    planeList.add(p);
                }
            }
            return planeList;
        }

        /**
         * One neighbor link: the neighbor element and its own index for the shared plane.
         */
        class PolyTest {
            POP_PolygonElement poly;
            Plane2 p;

            PolyTest(POP_PolygonElement poly, Plane2 p) {
                this.poly = poly;
                this.p = p;
            }
        }

        /**
         * Links npoly as a neighbor across clipPlane. clipPlane is looked up by value in this
         * polygon's pile and myPlane in npoly's pile, so each stored index is valid in the pile
         * its side uses, even when the two polygons come from different objects. Repeated calls
         * add repeated entries.
         */
        void addPolygon(Plane2 clipPlane, POP_PolygonElement npoly, Plane2 myPlane) {

            int idx1 = getPolygon().getPile().pile.indexOf(clipPlane.getPlane());
            Plane2 nPlane1 = new Plane2(idx1);

            int idx2 = npoly.getPolygon().getPile().pile.indexOf(myPlane.getPlane());
            Plane2 nPlane2 = new Plane2(idx2);

            ArrayList<PolyTest> bpolyList = polygons.get(nPlane1);
            if (bpolyList == null) {
                bpolyList = new ArrayList<PolyTest>();
                polygons.put(nPlane1, bpolyList);
            }
            bpolyList.add(new PolyTest(npoly, nPlane2));

        }

        /**
         * Returns the outer object, which owns the pile this polygon's handles point into.
         */
        POP_PileOfPlanes getPile() {
            return POP_PileOfPlanes.this;
        }

        /**
         * Follows each neighbor across edge p and returns the planes that cut the neighbor's
         * matching edge, read from the neighbor's splitMap with the neighbor's own index for that
         * plane. Handle equality compares indices only, which lets that stored index work as a key
         * there.
         */
        ArrayList<Plane> getAdjacentSplits(Plane2 p) {
            ArrayList<Plane> planeList = new ArrayList<Plane>();

            ArrayList<PolyTest> polyList = getPolygon().polygons.get(p);
            if (polyList != null) {
                for (PolyTest ptest : polyList) {
                    Polygon npolygon = ptest.poly.getPolygon();

                    ArrayList<Plane2> divIdxs = npolygon.splitMap.get(ptest.p);
                    if (divIdxs != null) {
                        for (Plane2 divIdx : divIdxs) {
                            planeList.add(divIdx.getPlane());
                        }
                    }
                }
            }

            return planeList;
        }

        void setHyperplane(Plane2 s) {
            h = s;
        }

        Plane2 getHyperplane() {
            return h;
        }

    }

    /**
     * An undirected mesh edge. indices hold coordinate offsets (vertex number times 3) sorted
     * ascending, so both triangles sharing an edge build equal Edge objects.
     */
    class Edge {
        int indices[] = { -1, -1 };
        /**
         * Slot 0 of polygons and polyPlanes belongs to the triangle running the edge from lower to
         * higher offset, slot 1 to the triangle running it the other way.
         */
        Polygon polygons[];
        Plane2 polyPlanes[];
        Vector3f normal;
        Plane2 boundingPlane;

        Edge(int a, int b) {
            if (a > b) {
                indices[0] = b;
                indices[1] = a;
            } else {
                indices[0] = a;
                indices[1] = b;
            }
        }

        /**
         * Every edge returns the same hash, which stays consistent with equals; hash map lookups
         * then decide by equals alone.
         */
        @Override
        public int hashCode() {
            int hash = 5;

            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Edge) {
                return ((Edge) obj).indices[0] == indices[0] && ((Edge) obj).indices[1] == indices[1];
            }
            return false;
        }

        @Override
        public String toString() {
            return ("{" + indices[0] + "," + indices[1] + "}");
        }
    }

    /**
     * coords holds x, y, z triples and indices holds three vertex numbers per triangle; the
     * polygons built from them replace the empty list.
     */
    POP_PileOfPlanes(float[] coords, int[] indices) {
        polys = makeObject(coords, indices);
    }

    /**
     * Linear search by Plane.equals: returns the slot of an equal plane, or appends p and returns
     * its new slot.
     */
    int insert(Plane p) {
        int i = pile.indexOf(p);
        if (i == -1) {
            pile.add(p);
            i = pile.size() - 1;
        }
        return i;
    }

    Plane2 addPlane(Plane p) {
        return new Plane2(insert(p));
    }

    /**
     * Returns the stored instance equal to p, the one handles share; p must already be in the
     * pile, or get(-1) throws.
     */
    Plane getPlane(Plane p) {
        return pile.get(pile.indexOf(p));
    }

    /**
     * The order matters: computeEdgeMap runs first because makePolygons reads each edge's face
     * planes, and neighbor links come last because they need each edge's bounding plane and both
     * polygons. Any edge lacking a face on one side ends the program with status 0.
     */
    final ArrayList<POP_PolygonElement> makeObject(float[] coords, int[] indices) {
        ArrayList<POP_PolygonElement> polyList;
        Map<Edge, Edge> edgeMap = computeEdgeMap(coords, indices);
        polyList = makePolygons(coords, indices, edgeMap);

        Set<Point3f> nonManifoldPointset = testConnectivity(edgeMap, coords);
        if (!nonManifoldPointset.isEmpty())
            System.exit(0);
        // Both polygons of an edge are linked to each other across its bounding plane; that plane
        // is shared by both, so one index serves as key and as the neighbor's index.
        for (Edge e : edgeMap.keySet()) {
            e.polygons[0].addPolygon(e.boundingPlane, e.polygons[1], e.boundingPlane);
            e.polygons[1].addPolygon(e.boundingPlane, e.polygons[0], e.boundingPlane);
        }

        return polyList;
    }

    /**
     * Concatenates the triangle arrays of all elements into one list, in element order.
     */
    public static ArrayList<PolygonOfPoints> getBRep(ArrayList<POP_PolygonElement> planePolyList) {
        ArrayList<PolygonOfPoints> ptPolysList = new ArrayList<PolygonOfPoints>();
        for (POP_PolygonElement planePoly : planePolyList) {
            PolygonOfPoints[] ptPolys = planePoly.getBRep();
            ptPolysList.addAll(Arrays.asList(ptPolys));
        }
        return ptPolysList;
    }

    /**
     * Builds one Polygon per triangle. First each edge gets a bounding plane that contains the
     * edge and leans along the average of its two face normals; then each triangle's region is its
     * three edge planes, tagged and oriented so its centroid falls on the negative side, and its
     * hyperplane is checked against its own normal.
     */
    ArrayList<POP_PolygonElement> makePolygons(float[] coords, int indices[], Map<Edge, Edge> edgeMap) {
        ArrayList<POP_PolygonElement> polyList;

        polyList = new ArrayList<POP_PolygonElement>();

        // Compute a bounding plane for each edge from the averaged normals
        // of its two adjacent faces:
        for (Edge edge : edgeMap.keySet()) {
            Plane2 faces[] = edgeMap.get(edge).polyPlanes;
            // Each edge needs a face plane in both slots, that is, it must be used once in each
            // direction.
            if (faces == null || faces[0] == null || faces[1] == null) {
                System.out.println("Error: Edge invalid (endpoints with " + "same index) or Non-manifold "
                        + "surface! Exiting!...");
                System.exit(0);
            }
            Plane p = faces[0].getPlane();
            Vector3f n1 = new Vector3f((float) p.a, (float) p.b, (float) p.c);
            p = faces[1].getPlane();
            Vector3f n2 = new Vector3f((float) p.a, (float) p.b, (float) p.c);
            n1.normalize();
            n2.normalize();
            // interpolate with 0.5 gives the midpoint of the two unit normals, which is not
            // normalized again; for example (0,0,1) and (1,0,0) give (0.5, 0, 0.5).
            n1.interpolate(n2, 0.5f);
            edge.normal = n1;

            // edge.indices already hold offsets into coords, so there is no multiplication by 3
            // here.
            Vector3f startPt = new Vector3f(coords[edge.indices[0]], coords[edge.indices[0] + 1],
                    coords[edge.indices[0] + 2]);

            Vector3f endPt = new Vector3f(coords[edge.indices[1]], coords[edge.indices[1] + 1],
                    coords[edge.indices[1] + 2]);

            // third point for the bounding plane, offset along the normal and
            // quantized
            Vector3f outOfPlaneVert = new Vector3f();
            outOfPlaneVert.add(startPt, n1);
            float[] outOfPlaneFloats = { outOfPlaneVert.x, outOfPlaneVert.y, outOfPlaneVert.z };
            // Only this third point is quantized to BSPTree.PRECISION; the other two points are
            // the mesh vertices as given.
            outOfPlaneFloats = BSPTreeSandbox.quantizeCoords(outOfPlaneFloats, BSPTree.PRECISION);
            outOfPlaneVert.x = outOfPlaneFloats[0];
            outOfPlaneVert.y = outOfPlaneFloats[1];
            outOfPlaneVert.z = outOfPlaneFloats[2];

            // The plane through startPt, startPt plus the normal, and endPt contains the edge; one
            // such plane is made per edge and shared by both faces.
            edge.boundingPlane = new Plane2(startPt, outOfPlaneVert, endPt);
        }

        for (int idx = 0; idx < indices.length; idx += 3) {
            // Vertex numbers become offsets into coords.
            int idxA = indices[idx] * 3;
            int idxB = indices[idx + 1] * 3;
            int idxC = indices[idx + 2] * 3;
            Polygon faceOfPlanes = new Polygon();
            Edge edgeArr[] = { new Edge(idxA, idxB), new Edge(idxB, idxC), new Edge(idxC, idxA) };
            // isFlipped[k] is true when the triangle runs edge k from the higher offset to the
            // lower. For offsets A = 9 and B = 3, Edge(9, 3) stores {3, 9}; indices[0] = 3 differs
            // from 9, so edge 0 is flipped.
            boolean isFlipped[] = { edgeArr[0].indices[0] != idxA, edgeArr[1].indices[0] != idxB, edgeArr[2].indices[0] != idxC };

            /* collect the bounding planes of the face's edges with flip tags */
            ArrayList<Plane2> planeList = new ArrayList<Plane2>();
            ArrayList<Boolean> negateList = new ArrayList<Boolean>();
            int polyIdx = idx / 3;
            for (int edgeIdx = 0; edgeIdx < edgeArr.length; edgeIdx++) {
                // Fetches the stored Edge so the polygons and boundingPlane kept there are shared;
                // the new Edge objects serve only as lookup keys.
                Edge e = edgeMap.get(edgeArr[edgeIdx]);
                if (e.polygons == null) {
                    e.polygons = new Polygon[] { null, null };
                }
                if (e.polygons[0] != null && e.polygons[1] != null) {
                    System.out.println("Non-manifold surface detected: 3 Polygons map to one edge!");
                }

                // The face goes in the slot matching its direction, and the same flag becomes its
                // tag for this edge plane.
                if (isFlipped[edgeIdx]) {
                    e.polygons[1] = faceOfPlanes;
                    negateList.add(true);
                } else {
                    e.polygons[0] = faceOfPlanes;
                    negateList.add(false);
                }

                Plane2 boundingPlane = e.boundingPlane;
                planeList.add(boundingPlane);

            }

            Vector3f v1 = new Vector3f(coords[idxA], coords[idxA + 1], coords[idxA + 2]);
            Vector3f v2 = new Vector3f(coords[idxB], coords[idxB + 1], coords[idxB + 2]);
            Vector3f v3 = new Vector3f(coords[idxC], coords[idxC + 1], coords[idxC + 2]);
            // insert looks the plane up by value, so this gets the same slot as the face plane
            // built in computeEdgeMap when the two Plane objects are equal.
            Plane2 s = new Plane2(v1, v2, v3);
            faceOfPlanes.setHyperplane(s);
            faceOfPlanes.setRegion(new PolygonRegion(faceOfPlanes, planeList, negateList));
            faceOfPlanes.index = polyIdx;
            faceOfPlanes.centroid = new Vector3f(v1);
            faceOfPlanes.centroid.add(v2);
            faceOfPlanes.centroid.add(v3);
            faceOfPlanes.centroid.scale(1f / 3f);

            // orient each bounding plane so the centroid lies inside
            for (int idx2 = 0; idx2 < planeList.size(); idx2++) {
                // Negating the shared plane fixes it for both faces: the neighbor runs the edge
                // the other way and carries the opposite tag, so if its centroid lies on the other
                // side of the plane its tagged value is negative too. Example: tag false and
                // distance 2 means the plane is negated and the distance becomes -2.
                boolean negate = negateList.get(idx2);
                Plane2 p = planeList.get(idx2);
                double d = p.getPlane().inexactSignedDistance(faceOfPlanes.centroid);
                d = negate ? -d : d;
                if (d > 0) {
                    p.getPlane().negate();
                }
            }

            // The centroid moved by the plane's (a, b, c) should lie on the positive side; if it
            // does not, the hyperplane is negated and a message is printed.
            Vector3f ptOutOfPlane = new Vector3f(faceOfPlanes.centroid);
            Plane p = faceOfPlanes.getHyperplane().getPlane();
            ptOutOfPlane.add(new Vector3f((float) p.a, (float) p.b, (float) p.c));

            double d = faceOfPlanes.getHyperplane().getPlane().inexactSignedDistance(ptOutOfPlane);
            if (d < 0) {
                faceOfPlanes.getHyperplane().getPlane().negate();
                System.out.println("Unexpected sign for point outside face " + faceOfPlanes.getHyperplane());
            }
            polyList.add(faceOfPlanes);

        }
        // Rechecks both sign conventions over the finished list; any violation ends the program.
        testSignedDistanceValues(polyList);

        return polyList;
    }

    /**
     * Records, for each edge, the face plane of the triangle running it in each direction: slot 0
     * for lower to higher offset, slot 1 for the reverse. A triangle meeting an occupied slot,
     * meaning two faces run the edge the same way or a third face uses it, ends the program with
     * status 0.
     */
    HashMap<Edge, Edge> computeEdgeMap(float[] coords, int[] indices) {
        HashMap<Edge, Edge> edgeMap = new HashMap<Edge, Edge>();

        for (int idx = 0; idx < indices.length; idx += 3) {
            int idxA = indices[idx] * 3;
            int idxB = indices[idx + 1] * 3;
            int idxC = indices[idx + 2] * 3;
            Vector3f v1 = new Vector3f(coords[idxA], coords[idxA + 1], coords[idxA + 2]);
            Vector3f v2 = new Vector3f(coords[idxB], coords[idxB + 1], coords[idxB + 2]);
            Vector3f v3 = new Vector3f(coords[idxC], coords[idxC + 1], coords[idxC + 2]);
            Plane2 facePlane = new Plane2(v1, v2, v3);

            Edge edgeArr[] = { new Edge(idxA, idxB), new Edge(idxB, idxC), new Edge(idxC, idxA) };

            // Triangles that repeat a vertex are reported and left out of the map.
            if (idxA == idxB || idxA == idxC || idxB == idxC) {
                System.out.println("Degenerate triangle detected with indices (" + idxA + "," + idxB + "," + idxC
                        + ") skipping this triangle.");
                continue;

            } else {
                boolean isFlipped[] = { edgeArr[0].indices[0] != idxA, edgeArr[1].indices[0] != idxB,
                        edgeArr[2].indices[0] != idxC };

                for (int edgeIdx = 0; edgeIdx < edgeArr.length; edgeIdx++) {
                    Edge e = edgeMap.get(edgeArr[edgeIdx]);
                    if (e == null) {
                        e = edgeArr[edgeIdx];
                        e.polyPlanes = new Plane2[] { null, null };
                        edgeMap.put(e, e);
                    }
                    if (isFlipped[edgeIdx] && e.polyPlanes[1] == null) {
                        e.polyPlanes[1] = facePlane;
                    } else if (!isFlipped[edgeIdx] && e.polyPlanes[0] == null) {
                        e.polyPlanes[0] = facePlane;
                    } else {
                        System.out.println("Error: Edge invalid (endpoints with same index)" + " or Non-manifold "
                                + "surface! Exiting!...");
                        System.out.println("Edge " + e + " has  polygonPt[0] = " + e.polyPlanes[0]
                                + " polygonPt[1] = " + e.polyPlanes[1]);
                        System.exit(0);
                    }
                }
            }

        }
        return edgeMap;
    }

    /**
     * Collects both endpoints of each edge missing a face in either slot; an empty set means each
     * edge is shared by two triangles running it in opposite directions.
     */
    Set<Point3f> testConnectivity(Map<Edge, Edge> edgeMap, float[] coords) {
        Set<Point3f> nonManifoldPoints = new HashSet<Point3f>();
        // ensure each edge has a polygon assigned to each of 2 indices
        for (Edge edge : edgeMap.keySet()) {
            Plane2[] polyPlanesArr = edgeMap.get(edge).polyPlanes;
            if (polyPlanesArr[0] == null || polyPlanesArr[1] == null) {
                System.out.println("Non-manifold geometry detected. " + "Edge " + edge
                        + " does not have two polygons.");
                nonManifoldPoints
                    .add(new Point3f(coords[edge.indices[0]], coords[edge.indices[0] + 1], coords[edge.indices[0] + 2]));
                nonManifoldPoints
                    .add(new Point3f(coords[edge.indices[1]], coords[edge.indices[1] + 1], coords[edge.indices[1] + 2]));
            }
        }

        return nonManifoldPoints;
    }

    /**
     * For each face, every edge plane with its tag applied must give the centroid a value not
     * above zero, and the centroid moved by the hyperplane's (a, b, c) must not fall below zero;
     * any failure ends the program with status 0. The casts require the list to hold Polygon
     * objects, as makePolygons produces.
     */
    void testSignedDistanceValues(ArrayList<POP_PolygonElement> polyList) {
        for (POP_PolygonElement faceOfPlanes : polyList) {
            ArrayList<PPT_Polygon.OrientedPlane> planeList = faceOfPlanes.getBounds();
            for (PPT_Polygon.OrientedPlane op : planeList) {
                boolean flipped = op.negate;
                Plane p = op.p;
                Polygon poly = (Polygon) faceOfPlanes;
                double d = p.inexactSignedDistance(poly.centroid);
                d = flipped ? -d : d;
                if (d > 0) {
                    System.out.println("Unexpected positive sign for centroid on edge of face " + p);
                    System.exit(0);
                }
            }
            Vector3f ptOutOfPlane = new Vector3f(((Polygon) faceOfPlanes).centroid);
            Plane p = faceOfPlanes.getPolygon().getHyperplane().getPlane();
            ptOutOfPlane.add(new Vector3f((float) p.a, (float) p.b, (float) p.c));

            double d = p.inexactSignedDistance(ptOutOfPlane);
            if (d < 0) {

                System.out.println("Unexpected sign for point outside face " + faceOfPlanes.getPolygon().getHyperplane());
                System.exit(0);
            }
        }
    }

    /**
     * Builds the subtree for polyList and returns its node. The first face is removed from the
     * list and its hyperplane becomes the node's plane; faces in that same plane are stored at the
     * node, and the rest are split, with outside parts building the outside child and inside parts
     * the inside child.
     */
    final POP_Node buildFromFaceList(ArrayList<POP_PolygonElement> polyList, POP_Node parent, boolean isPlusChild) {
        POP_PolygonElement splitFace = chooseFace(polyList); // get 1st poly
        Plane2 clipPlane = splitFace.getPolygon().getHyperplane();
        POP_Node node;
        // With a parent, this node becomes its outside child when isPlusChild is true and its
        // inside child otherwise; with no parent a root node is made.
        if (parent != null) {
            node = new POP_Node(clipPlane);
            node.parent = parent;
            if (isPlusChild) {
                parent.outside = node;
            } else {
                parent.inside = node;
            }

        } else {
            node = new POP_RootNode(this, clipPlane);
        }

        node.addFace(splitFace);
        Map<Integer, ArrayList<POP_PolygonElement>> partitionedFaces = partitionFaces(node, polyList);
        // add all coincident faces to this node;
        ArrayList<POP_PolygonElement> coincidentFaces = partitionedFaces.get(Plane.Orientation.COINCIDENT.getValue());
        for (POP_PolygonElement face : coincidentFaces) {
            // Coincident faces take over the node's plane index and are flagged as flipped when
            // their own plane is not equal to it.
            face.getPolygon().setFlip(node.h);
            node.addFace(face);
        }

        ArrayList<POP_PolygonElement> outsideFaces = partitionedFaces.get(Plane.Orientation.OUTSIDE.getValue());
        ArrayList<POP_PolygonElement> insideFaces = partitionedFaces.get(Plane.Orientation.INSIDE.getValue());

        // an empty side becomes a leaf cell
        if (!outsideFaces.isEmpty()) {
            buildFromFaceList(outsideFaces, node, true);
        } else {
            node.outside = POP_Node.newOutsideCell();
            node.outside.parent = node;
        }
        if (!insideFaces.isEmpty()) {
            buildFromFaceList(insideFaces, node, false);
        } else {
            node.inside = POP_Node.newInsideCell();
            node.inside.parent = node;
        }

        return node;
    }

    /**
     * Sorts faces by the node's plane into three lists keyed by Orientation.getValue(). Faces in
     * the same plane go to COINCIDENT; the others are split, slot 0 going to OUTSIDE and slot 1 to
     * INSIDE, so a face crossing the plane adds a piece to both lists.
     */
    static Map<Integer, ArrayList<POP_PolygonElement>> partitionFaces(POP_Node node,
            ArrayList<POP_PolygonElement> faceList) {

        Map<Integer, ArrayList<POP_PolygonElement>> faceListMap = new HashMap<Integer, ArrayList<POP_PolygonElement>>();

        Plane2 p = node.h;
        ArrayList<POP_PolygonElement> insideList = new ArrayList<POP_PolygonElement>();
        ArrayList<POP_PolygonElement> outsideList = new ArrayList<POP_PolygonElement>();
        ArrayList<POP_PolygonElement> coincidentList = new ArrayList<POP_PolygonElement>();

        for (POP_PolygonElement face : faceList) {
            if (Plane.coincident(face.getPolygon().getHyperplane().getPlane(), p.getPlane())) {
                coincidentList.add(face);
            } else {
                POP_PolygonElement regions[] = face.split(p);

                if (regions[0] != null)
                    outsideList.add(regions[0]);
                if (regions[1] != null)
                    insideList.add(regions[1]);
            }
        }

        faceListMap.put(Plane.Orientation.INSIDE.getValue(), insideList);
        faceListMap.put(Plane.Orientation.OUTSIDE.getValue(), outsideList);
        faceListMap.put(Plane.Orientation.COINCIDENT.getValue(), coincidentList);

        return faceListMap;
    }

    /**
     * Takes the first face, removing it from the list; an empty list throws.
     */
    static POP_PolygonElement chooseFace(ArrayList<POP_PolygonElement> faceList) {
        return faceList.remove(0);
    }

    /**
     * Gathers, for both groups, the edges of boolean-result regions that lie on cut boundaries,
     * links each A face with each B face whose cut edges lie in each other's hyperplane, and shows
     * the gathered edge points in the render frame, yellow for A and cyan for B.
     */
    static void weldEdges(Collection<Polygon> polyListA, Collection<Polygon> polyListB, RenderFrame rframe) {
        ArrayList<Point3f> ptListA = new ArrayList<Point3f>();
        ArrayList<Line> lineListA = new ArrayList<Line>();
        for (Polygon faceA : polyListA) {

            for (POP_PolygonElement regionA : faceA.booleanResult) {

                ArrayList<Plane2> divIdxs = regionA.getRegion().bounds;
                for (int idx = 0; idx < divIdxs.size(); idx++) {
                    Plane p = divIdxs.get(idx).getPlane();
                    Plane2 cur = divIdxs.get(idx);
                    Plane2 prev = divIdxs.get((idx + divIdxs.size() - 1) % divIdxs.size());
                    Plane2 next = divIdxs.get((idx + 1) % divIdxs.size());
                    // Only bounds whose plane is a key of cutBoundaries become lines; the ring
                    // neighbors on either side serve as end caps.
                    if (faceA.cutBoundaries.keySet().contains(p)) {
                        Line edge = new Line(regionA, prev, cur, next);
                        // Each line adds its two endpoints in a row, so the point list holds
                        // consecutive endpoint pairs.
                        Vector3f[] vertex = edge.getBRep();
                        ptListA.add(new Point3f(vertex[0]));
                        ptListA.add(new Point3f(vertex[1]));
                        lineListA.add(edge);
                    }
                }
            }

        }
        ArrayList<Point3f> ptListB = new ArrayList<Point3f>();
        ArrayList<Line> lineListB = new ArrayList<Line>();
        for (Polygon faceB : polyListB) {
            for (POP_PolygonElement regionB : faceB.booleanResult) {
                ArrayList<Plane2> divIdxs = regionB.getRegion().bounds;
                for (int idx = 0; idx < divIdxs.size(); idx++) {
                    Plane p = divIdxs.get(idx).getPlane();
                    Plane2 cur = divIdxs.get(idx);
                    Plane2 prev = divIdxs.get((idx + divIdxs.size() - 1) % divIdxs.size());
                    Plane2 next = divIdxs.get((idx + 1) % divIdxs.size());
                    if (faceB.cutBoundaries.keySet().contains(p)) {
                        Line edge = new Line(regionB, prev, cur, next);
                        Vector3f[] vertex = edge.getBRep();
                        ptListB.add(new Point3f(vertex[0]));
                        ptListB.add(new Point3f(vertex[1]));
                        lineListB.add(edge);
                    }
                }
            }
        }
        // Pair matching cut edges
        for (Line edgeB : lineListB) {
            for (Line edgeA : lineListA) {
                // A pair matches when each edge plane equals the other face's hyperplane, so both
                // edges lie where the two faces cut each other.
                if (edgeB.bounds.getPlane().equals(
                        edgeA.getPolygonElement().getPolygon().getHyperplane().getPlane())
                    && edgeA.bounds.getPlane().equals(
                        edgeB.getPolygonElement().getPolygon().getHyperplane().getPlane())) {

                    Plane2[] planes = edgeA.getPlanes();
                    Plane2[] planesb = edgeB.getPlanes();
                    POP_PolygonElement polyA = edgeA.getPolygonElement();
                    POP_PolygonElement polyB = edgeB.getPolygonElement();
                    Polygon polyA2 = edgeA.getPolygonElement().getPolygon();
                    Polygon polyB2 = edgeB.getPolygonElement().getPolygon();

                    // Each face is linked to the other, keyed by the other's hyperplane, so a
                    // later getAdjacentSplits call on that plane finds the other face's cuts.
                    polyA2.addPolygon(polyB2.getHyperplane(), polyB2, polyA2.getHyperplane());
                    polyB2.addPolygon(polyA2.getHyperplane(), polyA2, polyB2.getHyperplane());
                }
            }
        }

        BSPTreeSandbox.showEdges2(ptListA, "edgesA", new Color3f(1f, 1f, 0f), rframe);
        BSPTreeSandbox.showEdges2(ptListB, "edgesB", new Color3f(0f, 1f, 1f), rframe);
    }

}
