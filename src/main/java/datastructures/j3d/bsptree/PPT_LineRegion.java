/*
 * Represents part of one polygon edge as a stretch along a bounding division plane, cut off at
 * each end by another division plane, with all planes referenced by index into the owning
 * polygon's divisions list. orientation classifies the segment against a clip plane by testing its
 * two corners. split turns that result into an inside/outside pair, and getBRep intersects the
 * planes to get the end points. trim walks two lists of segments in lockstep, testing each against
 * the other's start plane. Nothing is cached: every call reads the planes from the polygon again.
 */
package datastructures.j3d.bsptree;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import javax.vecmath.Vector3f;

public class PPT_LineRegion implements PPT_LineElement {
  PPT_Line line;
  /**
   * Indices into the polygon's divisions list: [0] is the start plane and [1] the end plane, while
   * the edge's own plane is line.boundsIdx.
   */
  int[] endPts;

  PPT_LineRegion(PPT_Line line, int start, int end) {
    endPts = new int[]{-1, -1};
    this.line = line;
    endPts[0] = start;
    endPts[1] = end;
  }

  /**
   * Returns start, edge and end planes in that order; trim relies on index 0 being the start
   * plane.
   */
  @Override
  public Plane[] getPlanes() {
    Plane start = line.getPolygonElement().getPolygon().divisions.get(endPts[0]);
    Plane clipPlane = line.getPolygonElement().getPolygon().divisions.get(line.boundsIdx);
    Plane end = line.getPolygonElement().getPolygon().divisions.get(endPts[1]);
    return new Plane[]{start, clipPlane, end};
  }

  @Override
  public Plane getClipPlane() {
    return line.getClipPlane();
  }

  @Override
  public Plane.Orientation orientation(Plane clipPlane) {
    PPT_Polygon poly = line.getPolygonElement().getPolygon();
    PPT_PolygonRegion polyRegion = getLine().poly.getRegion();

    // Positions of the edge's neighbours in the region's cyclic division list, with wrap-around:
    // for 4 edges and the edge at position 0, prevIdx is 3 and nextIdx is 1.
    int numEdges = polyRegion.divisionIndices.size();
    int regionBoundIdx = polyRegion.divisionIndices.indexOf(getLine().boundsIdx);
    int prevIdx = (regionBoundIdx + numEdges - 1) % numEdges;
    int nextIdx = (regionBoundIdx + 1) % numEdges;


    Plane subHp = poly.getHyperplane();
    Plane start = poly.divisions.get(endPts[0]);
    Plane edgePlane = poly.divisions.get(line.boundsIdx);
    Plane end = poly.divisions.get(endPts[1]);

    ArrayList<Plane> regionBounds = new ArrayList<>();
    // Flip flags for the previous, edge and next positions, paired in order with start, edgePlane
    // and end below.
    ArrayList<Boolean> orientationList = new ArrayList<>();
    orientationList.add(polyRegion.flipList.get(prevIdx));
    orientationList.add(polyRegion.flipList.get(regionBoundIdx));
    orientationList.add(polyRegion.flipList.get(nextIdx));

    regionBounds.add(start);
    regionBounds.add(edgePlane);
    regionBounds.add(end);
    
    // From here numEdges is 3, so the loop tests two corners: start with edge, then edge with end.
    numEdges = regionBounds.size();
    Plane.Orientation[] orientations = new Plane.Orientation[numEdges-1];
    for (int i=1; i<regionBounds.size(); i++) {
      prevIdx = i-1;
      Plane bi_m1 = regionBounds.get(prevIdx);
      boolean bi_m1_flipFlag = orientationList.get(prevIdx);
      Plane bi = regionBounds.get(i);
      boolean bi_flipFlag = orientationList.get(i);
      
      // Flagged planes are negated in place only for the orientation call and negated back right
      // after, so the planes stored in the polygon keep their orientation.
      if (bi_m1_flipFlag) {
        bi_m1.negate();
      }
      if (bi_flipFlag) {
        bi.negate();
      }

      orientations[i-1] = Plane.orientation(subHp, bi_m1, bi, clipPlane);
      
      if (bi_m1_flipFlag) {
        bi_m1.negate();
      }
      if (bi_flipFlag) {
        bi.negate();
      }
    }
    
    
    boolean isInside = containsPoint(subHp, edgePlane, start, end, clipPlane);
    if (isInside) {
      if (orientations[0] == orientations[1]) {
        System.out.println("");
      }
    }
    
    
    // The two corner results are merged. ERROR from either corner wins, then COINCIDENT from
    // either. Otherwise unequal results give UNKNOWN, and equal results pass through. For example,
    // INSIDE and OUTSIDE give UNKNOWN, while INSIDE and INSIDE give INSIDE.
    if (orientations[0] == Plane.Orientation.ERROR || orientations[1] == Plane.Orientation.ERROR) {
      return Plane.Orientation.ERROR;
    }
    
    if (orientations[0] == Plane.Orientation.COINCIDENT ||
            orientations[1] == Plane.Orientation.COINCIDENT) {
      return Plane.Orientation.COINCIDENT;
    }

    
    if (orientations[0] != orientations[1]) {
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
  
  private static final Vector3f ZEROVEC = new Vector3f(0.f, 0.f, 0.f);
  /**
   * Tests whether the point where clipPlane meets the hyperplane and edge plane lies strictly
   * inside the segment. For example, with ends (0,0,0) and (2,0,0), q=(1,0,0) gives dot 2>0 and
   * length² 1<4, so true. q=(3,0,0) fails because 9 is not below 4.
   */
  boolean containsPoint(Plane subHp, Plane edgePlane, Plane start, Plane end, Plane clipPlane) {
    Vector3f qPt = PolygonOfPlanes.exactGetPoint(clipPlane, subHp, edgePlane);
    // No common point from exactGetPoint counts as not contained.
    if (qPt == null) {
      return false;
    }
    
    Vector3f endpt1 = PolygonOfPlanes.exactGetPoint(subHp, edgePlane, start);
    Vector3f endpt2 = PolygonOfPlanes.exactGetPoint(subHp, edgePlane, end);
    Vector3f edgeVec = new Vector3f();
    edgeVec.sub(endpt2, endpt1);
    
    Vector3f edgeVec2 = new Vector3f();
    edgeVec2.sub(qPt, endpt1);
    
    // The zero-vector tests reject a point exactly on the start corner and a segment of zero
    // length. The dot product rejects points behind the start, and the length test rejects points
    // at or beyond the end.
    if (!edgeVec2.equals(ZEROVEC) &&
        !edgeVec.equals(ZEROVEC) &&
        edgeVec.x*edgeVec2.x + edgeVec.y*edgeVec2.y + edgeVec.z*edgeVec2.z > 0.0f &&
        edgeVec2.lengthSquared() < edgeVec.lengthSquared()) {
      return true;
    }
    return false;
  }

  @Override
  public PPT_LineElement[] split(Plane clipPlane) {
    // Result is {inside part, outside part} with null for an empty side, or null as a whole for
    // ERROR or UNKNOWN.
    Plane.Orientation o = orientation(clipPlane);
    if (o == Plane.Orientation.COINCIDENT) {    // case: 1 line in [INSIDE -> COINCIDENT]
      // The new pieces use divisions.size() as the split plane's index. For example, with 5
      // divisions they refer to index 5, which resolves only once a plane is stored at that
      // position.
      int planeDivisionIndex = line.poly.getPolygon().divisions.size();
      PPT_LineRegion startToSplitSegment = new PPT_LineRegion(line, endPts[0], planeDivisionIndex);
      PPT_LineRegion splitToEndSegment = new PPT_LineRegion(line, planeDivisionIndex, endPts[1]);
      return new PPT_LineElement[]{startToSplitSegment, splitToEndSegment};
    } else if (o == Plane.Orientation.INSIDE) { // case: 2 line in [INSIDE]
      return new PPT_LineElement[]{
          this,
          null
      };
    } else if (o == Plane.Orientation.OUTSIDE) { // case: 3 line in [OUTSIDE]
      return new PPT_LineElement[]{null, this};
    } else {                    // case: 4 ERROR or UNKNOWN
      return null;
    }
  }

  @Override
  public Vector3f[] getBRep() {
    // The end points are the intersections of the edge plane and hyperplane with the start plane
    // and with the end plane.
    Plane subHp = line.getPolygonElement().getPolygon().getHyperplane();
    Plane start = line.getPolygonElement().getPolygon().divisions.get(endPts[0]);
    Plane clipPlane = line.getPolygonElement().getPolygon().divisions.get(line.boundsIdx);
    Plane end = line.getPolygonElement().getPolygon().divisions.get(endPts[1]);
    
    Vector3f p1 = PolygonOfPlanes.exactGetPoint(start, clipPlane, subHp);
    Vector3f p2 = PolygonOfPlanes.exactGetPoint(end, clipPlane, subHp);
    return new Vector3f[] {p1, p2};
  }

  @Override
  public PPT_Line getLine() {
    return line;
  }

  @Override
  public PPT_PolygonElement getPolygonElement() {
    return getLine().poly;
  }
  
  /**
   * Copies both lists into queues, so the caller's lists are not changed. Each step takes one
   * segment from each queue as a pair.
   */
  void trim(ArrayList<PPT_LineElement> lineListA, ArrayList<PPT_LineElement> lineListB) {
    Queue<PPT_LineElement> lineStackA = new LinkedList<>();
    lineStackA.addAll(lineListA);
    Queue<PPT_LineElement> lineStackB = new LinkedList<>();
    lineStackB.addAll(lineListB);
    
    while (!lineStackA.isEmpty()) {
      PPT_LineElement lineA = lineStackA.remove();
      // B must hold at least as many entries as A, since remove throws on an empty queue.
      PPT_LineElement lineB = lineStackB.remove();
      
      // Each lookup uses the start plane of lineA or lineB itself.
      Plane startA = lineA.getPlanes()[0];
      Plane startB = lineB.getPlanes()[0];
      if (lineB.orientation(startA) == Plane.Orientation.INSIDE) {
        PPT_LineElement[] newLines = lineB.split(startA);
        // Only a real split, into two pieces, is queued again; a line left whole is done.
        if (newLines[0] != null && newLines[1] != null) {
          lineStackB.add(newLines[0]);
          lineStackB.add(newLines[1]);
        }
      }
      if (lineA.orientation(startB) == Plane.Orientation.INSIDE) {
        PPT_LineElement[] newLines = lineA.split(startB);
        // Only a real split, into two pieces, is queued again; a line left whole is done.
        if (newLines[0] != null && newLines[1] != null) {
          lineStackA.add(newLines[0]);
          lineStackA.add(newLines[1]);
        }
      }
    }
  }
}
