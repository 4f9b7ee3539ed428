/*
 * Represents a convex region of a polygon's supporting plane as a cyclic list of bounding planes,
 * stored as indices into the owning polygon's shared division list, each with an orientation flag.
 * Splitting classifies every region vertex against a clip plane and runs a Sutherland-Hodgman
 * style lookup table twice, once per side, to build the two child bound lists. While doing so it
 * appends the clip plane to the shared list and records it in the polygon's split map. The
 * boundary representation computes vertices from consecutive bounds and fan-triangulates them,
 * subdividing each edge where split planes cross it. Edge, bound and point queries all walk the
 * same cyclic index list, wrapping previous and next around its ends.
 */
package datastructures.j3d.bsptree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/** An internal representation of a polygonal polyhedral region
 */
public class PPT_PolygonRegion implements PPT_PolygonElement {
    /**
     * Owning polygon. Its divisions list and splitMap are shared by every region built from it,
     * and a split appends to both.
     */
    PPT_Polygon poly;

    /**
     * Cyclic bound order: entry i is bound i, vertex i is where bound i-1 meets bound i on the
     * hyperplane, and edge i runs along bound i from vertex i to vertex i+1.
     */
    ArrayList<Integer> divisionIndices;
    /**
     * Parallel to divisionIndices. The two lists are appended together and reversed together, so
     * index i in each always refers to the same bound.
     */
    ArrayList<Boolean> flipList;

    /**
     * What one edge contributes to a child region. The caller only looks at iPlanes[0]: bi means
     * keep the bound, the clip plane means emit the clip plane then bi, and anything else means
     * emit the previous bound then bi. FACE additionally records a split of bi.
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

    PPT_PolygonRegion(PPT_Polygon poly) {
	this.poly = poly;
	this.divisionIndices = new ArrayList<Integer>();
	this.flipList = new ArrayList<Boolean>();
    }

    public PPT_Polygon getPolygon() {
	return poly;
    }
    public PPT_PolygonRegion getRegion() {
	return this;
    }

    void addEdge(int planeIdx, boolean orientation) {
	divisionIndices.add(planeIdx);
	flipList.add(orientation);
    }

    public PPT_PolygonElement[] split(Plane p) {
	return clipSutherlandHodgman(p);
    }

    /**
     * Example with bounds b0..b3 and vertices v0,v1 OUTSIDE, v2,v3 INSIDE: plus gets b0, b1,
     * clip(true), b3, and minus gets clip(false), b1, b2, b3. The clip edge closes each cycle
     * between the bounds it cuts.
     */
    public PPT_PolygonElement[] clipSutherlandHodgman(Plane clipPlane) {
	ArrayList<Boolean> orientationList = flipList;
	ArrayList<Plane> regionBounds = getBoundingPlanes();
	int numEdges = regionBounds.size();

	Plane.Orientation[] orientations = new Plane.Orientation[numEdges];

	// For i = 0 the previous index wraps to numEdges - 1. With no bounds nothing runs, both
	// children stay empty and the method returns {null, this}.
	for (int i = 0; i < regionBounds.size(); i++) {
	    int prevIdx = (numEdges - 1 + i) % numEdges;
	    Plane bi_m1 = regionBounds.get(prevIdx);
	    boolean bi_m1_flipFlag = orientationList.get(prevIdx);
	    Plane bi = regionBounds.get(i);
	    boolean bi_flipFlag = orientationList.get(i);

	    // The planes are the shared objects held in poly.divisions. They are negated in place only
	    // so the orientation test sees them facing the right way, and then negated back.
	    // Skipping the undo would corrupt every other region that uses the same planes.
	    if (bi_m1_flipFlag) bi_m1.negate();
	    if (bi_flipFlag) bi.negate();
	    orientations[i] = Plane.orientation(getPolygon().getHyperplane(),
						bi_m1, bi, clipPlane);
	     if (bi_m1_flipFlag) bi_m1.negate();
	     if (bi_flipFlag) bi.negate();
	}
	
	// Compute positive region
	PPT_PolygonRegion plus = new PPT_PolygonRegion(poly);
	boolean newDivision = false;
	int newPlaneIdx = poly.divisions.size(); // the new plane will be added to this
	int vertIdxBound = -1;
	for (int i = 0; i < numEdges; i++) {
	    int prevIdx = (i + numEdges - 1) % numEdges;
	    int nextIdx = (i + 1) % numEdges;
	    Plane bi_m1 = regionBounds.get(prevIdx);
	    Plane bi = regionBounds.get(i);
	    Plane.Orientation vi_m1 = orientations[prevIdx];
	    Plane.Orientation vi = orientations[i];
	    Plane.Orientation vi_p1 = orientations[nextIdx];
	    IntersectionResult ir =
		lookupTable(clipPlane, bi_m1, bi, vi_m1, vi, vi_p1);
	    if (ir == null) continue;

	    // FACE means edge i crosses the clip plane. The clip plane's future index is filed under
	    // that bound's division index, and the list is created on first use. This only happens in
	    // the plus pass, so each crossing is recorded once.
	    if (ir.type == IntersectionResult.FACE) {
		// Record the clip plane as a split of this boundary plane
		int planeIdx = divisionIndices.get(i);
		ArrayList<Integer> splitList = poly.splitMap.get(planeIdx);
		if (splitList == null) {
		    splitList = new ArrayList<Integer>();
		    poly.splitMap.put(planeIdx, splitList);
		}
		splitList.add(newPlaneIdx);
	    }

	    if (ir.iPlanes[0] == bi) { // keep the boundary plane
		int planeIdx = divisionIndices.get(i);
		plus.addEdge(planeIdx, orientationList.get(i));
	    } else if (ir.iPlanes[0] == clipPlane) { // add the clip plane
		// Only the plus pass appends the plane. The minus pass reuses newPlaneIdx, so both
		// children refer to the same stored plane.
		poly.divisions.add(clipPlane);
		int planeIdx = newPlaneIdx;
		// The plus side records the clip plane with flag true and the minus side (below) with
		// false. They are the two opposite orientations of the same division plane.
		plus.addEdge(planeIdx, true);
		planeIdx = divisionIndices.get(i);
		plus.addEdge(planeIdx, orientationList.get(i));
		newDivision = true;
	    } else { // add the edge at the bound
		// Reached for the EDGE case {bi_m1, bi}: edge i-1 already lies in the clip plane, so the
		// existing previous bound is emitted instead of the clip plane.
		int planeIdx = divisionIndices.get(prevIdx);
		plus.addEdge(planeIdx, orientationList.get(prevIdx));
		planeIdx = divisionIndices.get(i);
		plus.addEdge(planeIdx, orientationList.get(i));
	    }
	}

	// Compute negative region
	for (int idx = 0; idx < orientations.length; idx++) {
	    orientations[idx] = orientations[idx].flipValue();
	}
	PPT_PolygonRegion minus = new PPT_PolygonRegion(poly);
	for (int i = 0; i < numEdges; i++) {
	    int prevIdx = (i + numEdges - 1) % numEdges;
	    int nextIdx = (i + 1) % numEdges;
	    Plane bi_m1 = regionBounds.get(prevIdx);
	    Plane bi = regionBounds.get(i);
	    Plane.Orientation vi_m1 = orientations[prevIdx];
	    Plane.Orientation vi = orientations[i];
	    Plane.Orientation vi_p1 = orientations[nextIdx];
	    IntersectionResult ir =
		lookupTable(clipPlane, bi_m1, bi, vi_m1, vi, vi_p1);
	    if (ir == null) continue;

	    if (ir.iPlanes[0] == bi) { // keep the boundary plane
		int planeIdx = divisionIndices.get(i);
		minus.addEdge(planeIdx, orientationList.get(i));
	    } else if (ir.iPlanes[0] == clipPlane) { // add the clip plane
		int planeIdx = newPlaneIdx;
		minus.addEdge(planeIdx, false);
		planeIdx = divisionIndices.get(i);
		minus.addEdge(planeIdx, orientationList.get(i));
	    } else { // add the edge at the bound
		int planeIdx = divisionIndices.get(prevIdx);
		minus.addEdge(planeIdx, orientationList.get(prevIdx));
		planeIdx = divisionIndices.get(i);
		minus.addEdge(planeIdx, orientationList.get(i));
	    }
	}
	// Plus is empty when no vertex qualified for the kept side. The region then lies wholly on the
	// minus side and is returned unchanged, as is the reverse case below.
	if (plus.divisionIndices.isEmpty())
	    return new PPT_PolygonElement[] { null, this };
	if (minus.divisionIndices.isEmpty())
	    return new PPT_PolygonElement[] { this, null };
	return new PPT_PolygonElement[] { plus, minus };
    }

    
    /**
     * Reverses the cyclic order of the bounds while keeping both lists aligned. The orientation
     * flags themselves are not inverted.
     */
    public void flip() {
	Collections.reverse(divisionIndices);
	Collections.reverse(flipList);
    }

    // This is a public method used to explicitly construct edges from a
    // region
    public ArrayList<PPT_LineElement> getEdges() {
	ArrayList<PPT_LineElement> edgeList =
	    new ArrayList<PPT_LineElement>();
	// Each edge is a line on its bound together with the bounds on either side. With one bound,
	// previous and next are the bound itself, and an empty list skips the loop, so the modulo
	// never divides by zero.
	for (int idx = 0; idx < divisionIndices.size(); idx++) {
	    int pIdx = divisionIndices.get(idx);
	    int pPrevIdx = divisionIndices
		.get((idx + divisionIndices.size() - 1) 
		     % divisionIndices.size());
	    int pNextIdx = divisionIndices
		.get((idx + 1) % divisionIndices.size());
	    edgeList.add(new PPT_Line(this, pPrevIdx, pIdx, pNextIdx));
	}
	return edgeList;
    }

    /**
     * Decides edge i's contribution from the status of vertex i-1, vertex i and vertex i+1. The
     * side marked OUTSIDE is the one kept, so an edge starting outside always keeps its bound, and
     * an edge starting inside or coincident is dropped unless it heads outside.
     */
    private IntersectionResult lookupTable(Plane h, Plane bi_m1, Plane bi,
					   Plane.Orientation vi_m1Status,
					   Plane.Orientation viStatus,
					   Plane.Orientation vi_p1Status 
					   ) {
	// An ERROR status anywhere prints a message and terminates the process.
	if (vi_m1Status == Plane.Orientation.ERROR ||
	    viStatus == Plane.Orientation.ERROR ||
	    vi_p1Status == Plane.Orientation.ERROR ) {
	    System.out.println("PolygonOfPlanes::split() - Orientation = ERROR!");
	    System.exit(1);
	}

	// NONE still returns bi, so the caller keeps the bound. Only the null results below drop an
	// edge.
	if ((viStatus == Plane.Orientation.OUTSIDE)) {
	    if (vi_p1Status == Plane.Orientation.INSIDE)
		return new IntersectionResult
		    (new Plane[] { bi }, IntersectionResult.FACE);
	    else if (vi_p1Status == Plane.Orientation.COINCIDENT)
	 	return new IntersectionResult
		    (new Plane[] { bi }, IntersectionResult.VERTEX);
	    else
		return new IntersectionResult
		    (new Plane[] { bi }, IntersectionResult.NONE);
	} else if ((viStatus == Plane.Orientation.COINCIDENT &&
		    vi_p1Status != Plane.Orientation.OUTSIDE) ||
		   (viStatus == Plane.Orientation.INSIDE &&
		    vi_p1Status != Plane.Orientation.OUTSIDE) ) {
	    return null; // current and next vertices are inside, reject edge
	} else if (viStatus == Plane.Orientation.INSIDE &&
		   vi_p1Status == Plane.Orientation.OUTSIDE) {
	    return new IntersectionResult(new Plane[] { h, bi },
				IntersectionResult.FACE);
	} else if (vi_m1Status == Plane.Orientation.INSIDE && 
		   viStatus == Plane.Orientation.COINCIDENT &&
		   vi_p1Status == Plane.Orientation.INSIDE) {
	    return new IntersectionResult(null, IntersectionResult.VERTEX);
	} else if (vi_m1Status == Plane.Orientation.OUTSIDE && 
		   viStatus == Plane.Orientation.COINCIDENT &&
		   vi_p1Status == Plane.Orientation.OUTSIDE) {
	    return new IntersectionResult
		(new Plane[] { bi }, IntersectionResult.VERTEX);
	} else if (!((vi_m1Status == Plane.Orientation.INSIDE ||
		      vi_m1Status == Plane.Orientation.COINCIDENT) && 
		      viStatus == Plane.Orientation.COINCIDENT &&
		      vi_p1Status == Plane.Orientation.OUTSIDE)) {
	    // Any combination not matched above prints a message and exits.
	    System.out.println("LOOKUPTABLE SHOULD NOT OCCUR!");
	    System.exit(1);
	    return null;
	}
	
	// Remaining case: previous vertex inside or coincident, current
	// vertex coincident, next vertex outside
	if (vi_m1Status != Plane.Orientation.COINCIDENT) {
	    return new IntersectionResult(new Plane[] { h, bi },
			   IntersectionResult.FACE);
	} else {
	    // The previous vertex is coincident too, so edge i-1 lies in the clip plane and is reused
	    // as the boundary.
	    return new IntersectionResult(new Plane[] { bi_m1, bi },
			   IntersectionResult.EDGE);
	}
    }

    /**
     * Builds the same edges as getEdges and takes two points from each edge's getBRep, so n bounds
     * yield 2n points.
     */
    public ArrayList<Point3f> getBoundaryPoints() {
	ArrayList<Point3f> ptList = new ArrayList<Point3f>();
	ArrayList<PPT_LineElement> edgeList =
	    new ArrayList<PPT_LineElement>();
	for (int idx = 0; idx < divisionIndices.size(); idx++) {
	    int pIdx = divisionIndices.get(idx);
	    int pPrevIdx = divisionIndices
		.get((idx + divisionIndices.size() - 1) 
		     % divisionIndices.size());
	    int pNextIdx = divisionIndices
		.get((idx + 1) % divisionIndices.size());
	    edgeList.add(new PPT_Line(this, pPrevIdx, pIdx, pNextIdx));
	}
	for (PPT_LineElement edge : edgeList) {
	    Vector3f[] vertex = edge.getBRep();
	    ptList.add(new Point3f(vertex[0]));
	    ptList.add(new Point3f(vertex[1]));
	}
	return ptList;
    }

    /**
     * Example with four vertices: the fan covers edges v1-v2 and v2-v3 from v0. Edges v0-v1 and
     * v3-v0 touch the fan apex, so they are then re-split from a vertex of the triangle lying
     * against them.
     */
    public PolygonOfPoints[] getBRep() {
	ArrayList<PolygonOfPoints> faceList = new ArrayList<PolygonOfPoints>();
	boolean splitFaces = true;

	ArrayList<PPT_Polygon.OrientedPlane> bounds = getBounds();
	Vector3f[] polyVerts = getVertices(bounds);
	// Fewer than three vertices means no area, and null is returned instead of an array.
	if (polyVerts == null) return null;

	if (splitFaces) {
	    PolygonOfPoints edge0Poly = null;
	    PolygonOfPoints edge2Poly = null;
	    // Fan-triangulate the region from the first vertex, splitting
	    // each opposite edge
	    for (int planeIdx = 1; planeIdx <= bounds.size() - 2; planeIdx++) {
		// Edge v_k to v_{k+1} lies on bound k, which is why planeIdx doubles as the bound index.
		Vector3f[] edgeVerts = { polyVerts[planeIdx],
					 polyVerts[planeIdx + 1] };
	    PolygonOfPoints[] lrTris =
		splitOppositeEdge(planeIdx, faceList, polyVerts[0],
			edgeVerts);
	    // Remembers the triangle at the v1 end of the first fan edge and the one at the v_{n-1}
	    // end of the last fan edge. These touch bound 0 and bound n-1.
	    if (planeIdx == 1)
		edge0Poly = lrTris[0];
	    if (planeIdx == bounds.size() - 2)
		edge2Poly = lrTris[1];
	}

	    // edge0:
	    boolean simpleTri = false;
	    // Exactly one face means a triangular region whose fan edge had no split points, so
	    // edge0Poly and edge2Poly are the same triangle.
	    if (faceList.size() == 1)
		simpleTri = true;
	    // Replaces the triangle touching v0-v1 with a fan from its third vertex across that edge,
	    // which may itself be subdivided.
	    faceList.remove(edge0Poly);
	    Vector3f[] triVerts = edge0Poly.getVertices();
	    Vector3f[] edgeVerts = { polyVerts[0], polyVerts[1] };
	    PolygonOfPoints[] lrTris =
		splitOppositeEdge(0, faceList, triVerts[2], edgeVerts);
	    // In the single-triangle case the old edge2Poly was just removed, so the triangle now
	    // touching the last edge is the first one produced here.
	    if (simpleTri) // input was a single triangle
		edge2Poly = lrTris[0];

	    // edge2:
	    faceList.remove(edge2Poly);
	    triVerts = edge2Poly.getVertices();
	    edgeVerts = new Vector3f[] { polyVerts[polyVerts.length - 1],
					 polyVerts[0] };
	    Vector3f oppVert = null;
	    // The opposite vertex position depends on how the triangle was built: from the edge0
	    // re-split in the simple case, or from the fan otherwise.
	    if (simpleTri) // input was a single triangle
		oppVert = triVerts[2];
            else
		oppVert = triVerts[1];
 	    splitOppositeEdge(bounds.size() - 1,  faceList, oppVert,
			      edgeVerts);

	} else { // Just define triangles
	    for (int i = 1; i <= polyVerts.length - 2; i++) {
		Vector3f[] triVerts = { polyVerts[0], polyVerts[i], 
					polyVerts[i + 1] };
		PolygonOfPoints face = new PolygonOfPoints(triVerts);
		faceList.add(face);
	    }
	}

	return faceList.toArray(new PolygonOfPoints[0]);
    }

    /**
     * Vertex k is the inexact meeting point of bound k-1, bound k and the hyperplane, starting
     * with the pair (n-1, 0). Orientation flags are ignored, and null is returned when there are
     * at most two bounds.
     */
    Vector3f[] getVertices(ArrayList<PPT_Polygon.OrientedPlane> bounds) {
	ArrayList<Vector3f> vertexList = new ArrayList<Vector3f>();
	Plane[] bplanes = new Plane[2];
	int nPlanes = bounds.size();
	int[] planeIdxs = { nPlanes - 1, 0 };

	// Get each vertex of this region
	for (int vIdx = 0; vIdx < bounds.size(); vIdx++) {
	    bplanes[0] = bounds.get(planeIdxs[0]).p;
	    bplanes[1] = bounds.get(planeIdxs[1]).p;
	    Vector3f vertex = PolygonOfPlanes.inexactGetPoint(bplanes[0],
		bplanes[1], getPolygon().getHyperplane());
	    vertexList.add(vertex);
	    planeIdxs[0] = (planeIdxs[0] + 1) % nPlanes;
	    planeIdxs[1] = (planeIdxs[1] + 1) % nPlanes;
	}
	return vertexList.size() > 2 ? vertexList.toArray(new Vector3f[0]) :
	    null;
    }

    // Get Line object representing an edge of this region defined by Plane qp
    PPT_Line getEdge(Plane qp) {
	int numEdges = divisionIndices.size();
	for (int idx = 0; idx < numEdges; idx++) {
	    int pIdx = divisionIndices.get(idx);
	    Plane p = getPolygon().divisions.get(pIdx);
	    // Only the first bound whose plane equals qp is used. If none matches, the loop ends and
	    // null is returned.
	    if (p.equals(qp)) {
		int pPrevIdx = divisionIndices.get((idx + numEdges - 1) 
					       % numEdges);
		int pNextIdx = divisionIndices.get((idx + 1) % numEdges);
		return new PPT_Line(this, pPrevIdx, pIdx, pNextIdx);
	    }
	}
	return null;
    }

    /**
     * Subdivides one edge at the points where split planes cross it and fans triangles from
     * oppositeVert over the pieces. Each triangle is added to faceList, and the first and last
     * triangles along the edge are returned.
     */
    PolygonOfPoints[] splitOppositeEdge(int planeIdx,
		ArrayList<PolygonOfPoints> faceList,
		Vector3f oppositeVert, Vector3f[] edgeVerts) {
	PolygonOfPlanes pop = new PolygonOfPlanes();
	PolygonOfPoints[] lrPolys = new PolygonOfPoints[2];

	int divisionIdx = divisionIndices.get(planeIdx);
	ArrayList<Plane> splitPlanes = new ArrayList<Plane>();
	Plane p = poly.divisions.get(divisionIdx);
	// Split planes from neighbours and splits made inside this bound both cut the edge, so both
	// sets are gathered.
	ArrayList<Plane> neighborSplits = poly.getAdjacentSplits(p);
	splitPlanes.addAll(neighborSplits);
	ArrayList<Plane> internalSplits = poly.getInternalSplits(divisionIdx);
	splitPlanes.addAll(internalSplits);
	Plane edgePlane = poly.divisions.get(divisionIdx);
	Plane hyperPlane = poly.getHyperplane();

	if (!splitPlanes.isEmpty()) {
	    Set<Vector3f> ptSet =
		new TreeSet<Vector3f>(new Comparator<Vector3f>() {
		// The comparator treats points as duplicates only when all coordinates are exactly equal.
		// Unequal points are ordered by distance from the origin, so any order is fine here; the
		// real order is set by the sort with EdgePositionComparator below.
		public int compare(Vector3f o1, Vector3f o2) {
		    if (o1.x == o2.x && o1.y == o2.y && o1.z == o2.z)
			return 0;
		    return o1.lengthSquared() > o2.lengthSquared() ? 1 : -1;
		}
			});
	    for (Plane splitPlane : splitPlanes) {
		Vector3f splitPt =
		    PolygonOfPlanes.exactGetPoint(edgePlane,
			hyperPlane, splitPlane);
		ptSet.add(splitPt);
	    }
	    // The endpoints are added so that the clipping step below can find them by indexOf.
	    ptSet.add(edgeVerts[0]);
	    ptSet.add(edgeVerts[1]);
	    ArrayList<Vector3f> ptList = new ArrayList<Vector3f>();
	    ptList.addAll(ptSet);
	    PolygonOfPlanes.EdgePositionComparator edgeComp =
		pop.new EdgePositionComparator(edgeVerts[0], edgeVerts[1]);
	    Collections.sort(ptList, edgeComp);

	    // Clip point list to line segment
	    ArrayList<Vector3f> splitPtsOut = new ArrayList<Vector3f>();
	    // Keeps only the sorted points from the comparator's start point to its end point
	    // inclusive, dropping crossings outside the segment.
	    int idx0 = ptList.indexOf(edgeComp.startPt);
	    int idx1 = ptList.indexOf(edgeComp.endPt);
	    for (int idx = idx0; idx <= idx1; idx++) {
		splitPtsOut.add(ptList.get(idx));
	    }
	    ptList = splitPtsOut;

	    // For example, points v1, s1, s2, v2 give triangles (opp, v1, s1), (opp, s1, s2) and (opp,
	    // s2, v2), with the first and last returned as left and right.
	    for (int ptIdx = 0; ptIdx < ptList.size() - 1; ptIdx++) {
		PolygonOfPoints t1 = new PolygonOfPoints
		    (new Vector3f[] { oppositeVert, ptList.get(ptIdx), 
				ptList.get(ptIdx + 1) });
		if (ptIdx == 0) lrPolys[0] = t1;
		if (ptIdx == ptList.size() - 2) lrPolys[1] = t1;
		faceList.add(t1);
	    }
	} else {
	    PolygonOfPoints face = new PolygonOfPoints
		(new Vector3f[] { oppositeVert, edgeVerts[0], edgeVerts[1] });
	    lrPolys[1] = lrPolys[0] = face; // left and right point to same triangle
	    faceList.add(face);
	}
	return lrPolys;
    }

    /**
     * Stores indices 0..n-1 while appending the planes to poly.divisions. These match only if
     * divisions was empty beforehand.
     */
    final void setBounds(ArrayList<PPT_Polygon.OrientedPlane> boundsList) {
	clearBoundsData();
	for (int planeIdx = 0; planeIdx < boundsList.size(); planeIdx++) {
	    Plane p = boundsList.get(planeIdx).p;
	    poly.divisions.add(p);
	    divisionIndices.add(planeIdx);
	    flipList.add(boundsList.get(planeIdx).negate);
	}
    }
    /**
     * The two lists are read in parallel, so sideList needs at least as many entries as
     * boundsList; each side value becomes the bound's negate flag.
     */
    void setBounds(ArrayList<Plane> boundsList, ArrayList<Boolean> sideList) {
	ArrayList<PPT_Polygon.OrientedPlane> oplaneList = new ArrayList<PPT_Polygon.OrientedPlane>();
	for (int i = 0; i < boundsList.size(); i++) {
	    PPT_Polygon.OrientedPlane op = new
		PPT_Polygon.OrientedPlane(boundsList.get(i),
					  sideList.get(i));
	    oplaneList.add(op);
	}
	setBounds(oplaneList);
    }
    /**
     * Returns the shared plane objects in cyclic order without applying the orientation flags.
     */
    public ArrayList<Plane> getBoundingPlanes() {
	ArrayList<Plane> planeList = new ArrayList<Plane>();

	for (int i = 0; i < divisionIndices.size(); i++) {
	    Plane cp = poly.divisions.get(divisionIndices.get(i));
	    planeList.add(cp);
	}
	return planeList;
    }
    /**
     * Pairs each bound's shared plane with its flag, in the same cyclic order as
     * getBoundingPlanes.
     */
    public ArrayList<PPT_Polygon.OrientedPlane> getBounds() {
	ArrayList<PPT_Polygon.OrientedPlane> oplaneList = new ArrayList<PPT_Polygon.OrientedPlane>();

	for (int i = 0; i < divisionIndices.size(); i++) {
	PPT_Polygon.OrientedPlane op = new 
	    PPT_Polygon.OrientedPlane
	    (poly.divisions.get(divisionIndices.get(i)), flipList.get(i));
	    oplaneList.add(op);
	}
	return oplaneList;
    }

    private void clearBoundsData() {
	divisionIndices.clear();
	flipList.clear();
    }
}
