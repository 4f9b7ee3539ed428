/*
 * Holds the result of intersecting two faces: two endpoints of a segment and three
 * FaceIntersection records. getGeometry finds the start and end points along the segment from
 * iPts[0] to iPts[1] using the lambda values of the first and third records, and converts them to
 * floats. It returns a lone vertex when the middle record is a VERTEX, otherwise a pair of
 * half-edges that are twins of each other. toString needs at least three records.
 */
package seldetro.j3d.bool;

import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import seldetro.j3d.bool.twod.FaceIntersection;

public class FacePairIntersection {
    Vector3d[] iPts = {null, null};
    HE_Halfedge[] edges = {null, null};
    FaceIntersection[] iFaceAFaceB;
    HE_Element[] geom = {null, null, null};

    FacePairIntersection(Vector3d i1, Vector3d i2, HE_Halfedge start, HE_Halfedge ends, FaceIntersection[] iVals) {
        iFaceAFaceB = iVals;
        iPts[0] = i1;
        iPts[1] = i2;
    }

    public String toString() {
        return iFaceAFaceB[0].toString() + "-" + iFaceAFaceB[1].toString() + "-" + iFaceAFaceB[2].toString();
    }

    HE_Element getGeometry() {
        Vector3d dsegment = new Vector3d();
        dsegment.sub(iPts[1], iPts[0]);

        Vector3d dstartPt = new Vector3d();

        Vector3d dendPt = new Vector3d();
        // Example: with iPts[0] at (0,0,0), iPts[1] at (2,0,0) and lambda 0.5, the start is
        // (1,0,0); a lambda of 0 uses iPts[0] directly.
        if (iFaceAFaceB[0].lambda == 0) {
            dstartPt.set(iPts[0]);
        } else if (iFaceAFaceB[0].lambda > 0) {
            dstartPt.scaleAdd(iFaceAFaceB[0].lambda, dsegment, iPts[0]);
        }

        Vector3f fstartPt = new Vector3f((float) dstartPt.x, (float) dstartPt.y, (float) dstartPt.z);
        HE_Vertex v0 = new HE_Vertex(fstartPt);
        if (iFaceAFaceB[1].getType() == FaceIntersection.Type.VERTEX) {
            return v0; // the intersection is a single vertex
        }

        // A lambda of 1 uses iPts[1] exactly, which avoids rounding in scaleAdd.
        if (iFaceAFaceB[2].lambda == 1) {
            dendPt.set(iPts[1]);
        } else if (iFaceAFaceB[2].lambda >= 0) { //endpoint lies within the segment
            dendPt.scaleAdd(iFaceAFaceB[2].lambda, dsegment, iPts[0]);
        }

        Vector3f fendPt = new Vector3f((float) dendPt.x, (float) dendPt.y, (float) dendPt.z);
        HE_Vertex v1 = new HE_Vertex(fendPt);
        // Each half-edge is built on a different end vertex and the two are linked as pairs; the
        // one on the end point is returned.
        HE_Halfedge hccw = new HE_Halfedge(v1);
        HE_Halfedge hcw = new HE_Halfedge(v0);
        hccw.pair = hcw;
        hcw.pair = hccw;
        return hccw;
    }
}
