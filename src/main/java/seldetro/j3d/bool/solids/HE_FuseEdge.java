/*
 * Fuses open boundary halfedges into opposite pairs by matching each edge with a nearby edge that
 * runs the other way. Each HE_FuseEdge holds a halfedge with its start and end vertices.
 * fuseHalfedges sorts the edges by the squared norm of their midpoints. It then takes edges in
 * that order and scans the edges that follow for the smallest crosswise endpoint distance. The
 * scan stops once the midpoint norms differ by more than a quarter of the edge's squared length.
 * Matched pairs are linked both ways and removed, and any leftover edges are reported as an open
 * surface.
 */
package seldetro.j3d.bool.solids;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Vector3f;

import seldetro.j3d.bool.HE_Edge;
import seldetro.j3d.bool.HE_Halfedge;
import seldetro.j3d.bool.HE_Vertex;

public class HE_FuseEdge extends HE_Edge {
  HE_Vertex start;
  HE_Vertex end;

  public HE_FuseEdge(HE_Halfedge he, HE_Vertex start, HE_Vertex end) {
    super(he);
    this.start = start;
    this.end = end;
  }

  /**
   * Precondition: following next from he must come back to he, or the walk below never ends.
   */
  public HE_FuseEdge(HE_Halfedge he) {
    super(he);
    this.end = he.getEndVertex();

    HE_Halfedge phe = he;

    // Example: for a triangle he→a→b→he, phe becomes a, then b, and stops because b's next is he.
    while ((phe = phe.getNext()).getNext() != he) {
      
    }
    // phe is now the previous halfedge, which ends where he starts
    this.start = phe.getEndVertex();
  }

  public Vector3f midPoint() {
    Vector3f midPt = new Vector3f(start.getPosition());
    // Interpolating halfway gives the average of the two endpoints.
    midPt.interpolate(end.getPosition(), 0.5f);
    return midPt;
  }

  /**
   * Compares endpoints crosswise, start to end and end to start, so the sum is zero only for
   * edges running opposite ways.
   */
  public float distanceSquared(HE_FuseEdge e) {
    return start.distanceSquared(e.end) + end.distanceSquared(e.start);
  }

  public float lengthSquared() {
    return start.distanceSquared(end);
  }

  public static void fuseHalfedges(List<HE_FuseEdge> boundaryEdges) {

    // Iterate through boundaryEdges, fusing edges based on distance.

    class DistanceComparator implements Comparator<HE_FuseEdge> {

      /**
       * Scratch vectors reused by every comparison.
       */
      Vector3f v1 = new Vector3f();
      Vector3f v2 = new Vector3f();

      public float distanceSquared(HE_FuseEdge e1, HE_FuseEdge e2) {
        v1.set(e1.midPoint());
        v2.set(e2.midPoint());
        // A difference of squared norms, not a distance: midpoints (1,0,0) and (0,2,0) give
        // 1−4=−3, so the first sorts earlier.
        float distSq = v1.lengthSquared() - v2.lengthSquared();
        return distSq;

      }

      public int compare(HE_FuseEdge o1, HE_FuseEdge o2) {
        float distSq = distanceSquared(o1, o2);
        return distSq == 0.0f ? 0 : distSq < 0 ? -1 : 1;
      }

    };

    DistanceComparator dComp = new DistanceComparator();
    // The ascending order is what lets the inner scan break early.
    Collections.sort(boundaryEdges, dComp);

    List<HE_FuseEdge> unfusedBoundaryEdges = new ArrayList<HE_FuseEdge>();

    while (!boundaryEdges.isEmpty()) {
      // Takes the remaining edge whose midpoint is closest to the origin.
      HE_FuseEdge e = boundaryEdges.remove(0);
      HE_FuseEdge match = null;
      float minDistSq = Float.POSITIVE_INFINITY;
      Iterator<HE_FuseEdge> heIter = boundaryEdges.iterator();
      while (heIter.hasNext()) {
        HE_FuseEdge eNew = heIter.next();
        float newDistSq = e.distanceSquared(eNew);
        // With e of length 2 the limit is 0.25·4=1, and because the list is sorted every later
        // edge exceeds it too.
        if (dComp.distanceSquared(eNew, e) > 0.25f * e.lengthSquared())
          break;
        // Ties keep the earlier candidate.
        if (newDistSq < minDistSq) {
          match = eNew;
          minDistSq = newDistSq;
        }
      }
      if (match != null) {
        // Removing the match keeps it from pairing with a second edge.
        boundaryEdges.remove(match);
        e.getHalfedge().setOpposite(match.getHalfedge());
        match.getHalfedge().setOpposite(e.getHalfedge());
        System.out.println("Fused edge " + e + " with edge " + match + ".");
      } else
        unfusedBoundaryEdges.add(e);
    }

    if (unfusedBoundaryEdges.isEmpty())
      System.out
          .println("HE_SurfaceMesh: All edges fused successfully."
              + "Surface is closed.");
    else
      System.out.println("HE_SurfaceMesh: Cannot fuse all edges."
          + "Mesh includes " + unfusedBoundaryEdges.size()
          + "boundary edges. WARNING: Surface is not closed.");
  }

}
