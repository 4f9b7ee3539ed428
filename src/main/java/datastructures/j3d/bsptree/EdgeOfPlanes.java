package datastructures.j3d.bsptree;

import javax.vecmath.Vector3f;

/**
 * An edge given as the line where two planes meet, cut off at each end by a third plane; every
 * point is rebuilt from three planes when needed.
 */
public class EdgeOfPlanes {
    private static final Vector3f ZEROVEC = new Vector3f(0,0,0);   

    Plane subHp;
    Plane clippingHp;
    Plane[] endPts = new Plane[2];

    // A simplifying assumption we are making at this point is that
    // an edge corresponds to a base (ie: non-clipped) polygon
    Object poly = null;

    // ...and given that, each edge will have an index into its corresponding
    // base polygon
    int edgeIdx = -1;

    public EdgeOfPlanes(Plane subHp, Plane clippingHp, Plane endPt1, Plane endPt2) {
        this.subHp = subHp;
        this.clippingHp = clippingHp;
        endPts[0] = endPt1;
        endPts[1] = endPt2;
    }

    boolean coincident(EdgeOfPlanes qEdge) {
        //Check orientation of this's endpoints to qEdge line, in both
        //endpoint pairings.
        int o1 = Plane.exactOrientation(qEdge.subHp, qEdge.clippingHp, qEdge.endPts[0], endPts[0]);
        // First pairing: this edge's endpoints lie on the query edge's line in the same order; a
        // zero orientation for both means the endpoint planes match.
        int o2 = Plane.exactOrientation(qEdge.subHp, qEdge.clippingHp, qEdge.endPts[1], endPts[1]);
        if(o1 == 0 && o2 == 0) return true;  
        // Second pairing covers the same edge stored with its endpoints reversed.
        o1 = Plane.exactOrientation(qEdge.subHp, qEdge.clippingHp, qEdge.endPts[0], endPts[1]);
        o2 = Plane.exactOrientation(qEdge.subHp, qEdge.clippingHp, qEdge.endPts[1], endPts[0]);      
        return (o1 == 0 && o2 == 0);
    }

    // Assumes that the given point 'ptOf3Planes' lies on the supporting prime of this edge.
    // Returns true iff both vectors are non-zero and:
    //   [endpt1 -> ptOf3Planes].[endpt1 -> endpt2] > 0
    //AND
    //   |[endpt1 -> ptOf3Planes]| < |[endpt1 -> endpt2]|
    // (Using the dot product, that latter inequality simply expands to:
    //  [ep1 -> ptOf3Planes]^2 < [ep1 -> ep2]^2)
    boolean containsPoint(Plane[] ptOf3Planes) {
        Vector3f qPt = PolygonOfPlanes.exactGetPoint(ptOf3Planes[0],
                                               ptOf3Planes[1],
                                               ptOf3Planes[2]);       
        Vector3f endpt1 = PolygonOfPlanes.exactGetPoint(subHp, clippingHp, endPts[0]);
        Vector3f endpt2 = PolygonOfPlanes.exactGetPoint(subHp, clippingHp, endPts[1]);
        Vector3f edgeVec = new Vector3f();
        edgeVec.sub(endpt2, endpt1);
        Vector3f edgeVec2 = new Vector3f();
        edgeVec2.sub(qPt, endpt1);
        // A zero vector means the query point coincides with the first endpoint or the edge is
        // degenerate; both count as not contained, so the first endpoint itself is excluded.
        if((!edgeVec2.equals(ZEROVEC)) && (!edgeVec.equals(ZEROVEC)))
            if(edgeVec.x * edgeVec2.x + edgeVec.y * edgeVec2.y + edgeVec.z * edgeVec2.z > 0.0f)
                if(edgeVec2.lengthSquared() < edgeVec.lengthSquared() )
                    return true;
        return false;
    }

    public String toString() {
        Vector3f endpt1 = PolygonOfPlanes.exactGetPoint(subHp, clippingHp, endPts[0]);
        Vector3f endpt2 = PolygonOfPlanes.exactGetPoint(subHp, clippingHp, endPts[1]);
        Vector3f edgeVec = new Vector3f();
        // Only the length is printed, so subtracting in either order gives the same value.
        edgeVec.sub(endpt1, endpt2);
        return "edge = { " + endpt1 + ", " + endpt2 + " } length = " + edgeVec.length();
    }
}
