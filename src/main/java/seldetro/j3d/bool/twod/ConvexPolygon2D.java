package seldetro.j3d.bool.twod;

import javax.vecmath.Tuple2d;
import javax.vecmath.Vector2d;

import seldetro.j3d.bool.HE_Face;
import seldetro.j3d.bool.HE_Halfedge;

public class ConvexPolygon2D {
  boolean debug = false;
  Vector2d[] uvVerts;

  public ConvexPolygon2D(Vector2d[] uvVerts) {
    this.uvVerts = uvVerts;
  }

  /**
   * Change the origin of the polygon by subtracting o from each vertex.
   * 
   * @param o
   *          New origin.
   */
  public void setOrigin(Tuple2d o) {
    // Vertices are changed in place, so callers sharing these vectors see the shift.
    for (Vector2d pVert : uvVerts)
      pVert.sub(o);
  }

  /**
   * Transform polygon by replacing each vertex by (p . u, p . v) i.e. projecting
   * (dot) into the u and v coordinate space.
   * 
   * @param uVec
   *          Vector giving the new u coordinate.
   * @param vVec
   *          Vector giving the new v coordinate.
   */
  public void transform(Vector2d uVec, Vector2d vVec) {
    int ii = 0;
    // In-place change; with uVec and vVec perpendicular and of equal length L, coordinates are
    // scaled by L.
    for (Vector2d pVert : uvVerts) {
      double uPrime = pVert.dot(uVec);
      double vPrime = pVert.dot(vVec);
      pVert.set(uPrime, vPrime);
      if (debug)
        System.out.println("Vert[" + ii++ + "] = " + pVert);
    }
  }

  /**
   * Local helper type for checking the position of coordinates relative to the
   * edge. This classification is done in 1D.
   * 
   */
  enum Orientation1D {
    OUTSIDE, COINCIDENT, INSIDE;
  }

  /**
   * Map scalar d into a location relative to the edge.
   * 
   * @param d
   * @return A description of the position of real d relative to an edge in 1D.
   */
  Orientation1D getOrientation1D(double d) {

    return d > 0 ? Orientation1D.OUTSIDE : d < 0 ? Orientation1D.INSIDE
        : Orientation1D.COINCIDENT;
  }

  /**
   * Compute the intersection of the segment startPt, endPt with this
   * projective polygon. The following assumptions are made: 1) The edge is not
   * coincident with a planar surface. 2) The intersection intervals of the
   * edge have been tested previously to ensure that they intersect.
   * 
   * @param he1
   *          Halfedge containing startPt
   * @param startPt
   *          First point of segment
   * @param he2
   *          Halfedge containing endPt
   * @param endPt
   *          Second point of segment
   * 
   * @param face
   *          Face to compute intersection
   * @param edgeArr
   *          Halfedges of the polygon, indexed like its vertices
   * 
   * @return The start, middle and end intersections of the segment.
   */
  public FaceIntersection[] computeSegmentIntersection(HE_Halfedge he1,
      Vector2d startPt, HE_Halfedge he2, Vector2d endPt, HE_Face face,
      HE_Halfedge[] edgeArr) {
    System.out.println("iPt2A = " + startPt + " iPt2B = " + endPt);

    // TODO: There is a limit to which this method can assume the edge does
    // not intersect the surface.
    // For instance, if the vector2 is coincident with plane, and the polygon is
    // thin, this will not work so well.

    setOrigin(startPt);
    Vector2d uVec = new Vector2d(endPt);
    uVec.sub(startPt);
    // vVec is uVec turned a quarter turn, so after transform y is the signed side of the segment
    // line and x runs from 0 to lenSq along it.
    Vector2d vVec = new Vector2d(-uVec.y, uVec.x);
    transform(uVec, vVec);

    // A point lies on the projective line if the y axis is 0, and the x axis
    // lies on [0, lengthSquared(uVec)].

    FaceIntersection iStart = null;
    FaceIntersection iMiddle = null;
    FaceIntersection iEnd = null;

    // Crossing counters and inside state flags
    int numCrossingsAInf = 0;
    int numCrossingsBInf = 0;
    int isAInside = 0;
    int isBInside = 0;

    // Here x is position along the segment scaled by its length; e.g. a segment of length 3 puts
    // endPt at x = 9, so lambda = x / 9.
    double lenSq = uVec.lengthSquared();
    // Iterate through all vertices and determine the intersection with the
    // segments determined from the intersection of planes.

    Orientation1D curOrientation = getOrientation1D(uvVerts[0].y);

    // Runs vidx one past the end so the closing edge from the last vertex back to vertex 0 is
    // checked too.
    for (int vidx = 1; vidx <= uvVerts.length; vidx++) {
      int ip = vidx - 1;
      int i = vidx == uvVerts.length ? 0 : vidx;

      Orientation1D nextOrientation = getOrientation1D(uvVerts[i].y);

      // The only way to actually cross from one side of the line to the other
      // is if you pass through a segment.
      if (((curOrientation == Orientation1D.INSIDE) && (nextOrientation == Orientation1D.OUTSIDE))
          || ((curOrientation == Orientation1D.OUTSIDE) && (nextOrientation == Orientation1D.INSIDE))) {
        // Only proceed if a vertex is on the positive side (segment is
        // directional)
        if ((uvVerts[ip].x >= 0) || (uvVerts[i].x >= 0)) {

          // If we are here, the edge is not coincident with the surface (y
          // value). Interval test the lambda terms.
          double dx = (uvVerts[i].x - uvVerts[ip].x);
          double dy = (uvVerts[i].y - uvVerts[ip].y);

          // Where edge ip to i crosses y = 0; dy is never zero here because the two vertices lie
          // on opposite sides.
          double xInt = uvVerts[ip].x - (uvVerts[ip].y * dx / dy);

          // Update Inside state flag.
          if (xInt >= 0) {
            numCrossingsAInf++;
            isAInside = isAInside ^ 1; // toggle isInside status
          }

          // Same parity test for B, using the ray from endPt toward +x.
          if (xInt > lenSq) {
            numCrossingsBInf++;
            isBInside = isBInside ^ 1; // toggle isInside status
          }

          // Only crossings within the segment become intersection points; a convex polygon gives
          // at most two.
          if (xInt >= 0 && xInt <= lenSq) {

            if (iStart == null) {
              iStart = new FaceIntersection(he1, FaceIntersection.Type.EDGE,
                  edgeArr[i], xInt / lenSq);
            } else if (iEnd == null) {
              iEnd = new FaceIntersection(he2, FaceIntersection.Type.EDGE,
                  edgeArr[i], xInt / lenSq);
            } else {
              throw new UnsupportedOperationException(
                  "computeIntersectionProjectivePolygon : Suspected non-convex polygon.");
            }
          }
        }
      }
      // We have encountered a vertex lying on the line. Only proceed if a
      // vertex of the polygon edge is on the positive side.
      else if ((nextOrientation == Orientation1D.COINCIDENT)
          && ((uvVerts[ip].x >= 0) || (uvVerts[i].x >= 0))) {

        // Determine if adjacent vertices are both coincident
        if (curOrientation == Orientation1D.COINCIDENT) {

          double start, end;

          // Sort side vertices
          int startIdx, endIdx;
          if (uvVerts[ip].x < uvVerts[i].x) {
            start = uvVerts[ip].x;
            startIdx = ip;
            end = uvVerts[i].x;
            endIdx = i;
          } else {
            start = uvVerts[i].x;
            startIdx = i;
            end = uvVerts[ip].x;
            endIdx = ip;
          }

          // convex
          if (start < 0 && end > 0) {
            iStart = new FaceIntersection(he1, FaceIntersection.Type.EDGE,
                edgeArr[i], 0);
          }

          else if (start >= 0 && start < lenSq) {
            iStart = new FaceIntersection(he1, FaceIntersection.Type.VERTEX,
                edgeArr[startIdx].getEndVertex(), start / lenSq);
          }

          // convex
          if (start < lenSq && end > lenSq) {
            iEnd = new FaceIntersection(he2, FaceIntersection.Type.EDGE,
                edgeArr[i], 1);
          }

          else if (end <= lenSq && end > 0) {
            iEnd = new FaceIntersection(he2, FaceIntersection.Type.VERTEX,
                edgeArr[endIdx].getEndVertex(), end / lenSq);
          }

          // Polygon edge ends exactly at A, so the segment only touches a single vertex.
          if (end == 0) {
            iStart = new FaceIntersection(he1, FaceIntersection.Type.VERTEX,
                edgeArr[endIdx].getEndVertex(), 0);
            iEnd = new FaceIntersection(he2, FaceIntersection.Type.VERTEX,
                edgeArr[endIdx].getEndVertex(), 1);
            iMiddle = iStart;
            return new FaceIntersection[] { iStart, iMiddle, iEnd };
          }

          // Polygon edge starts exactly at B, so the segment only touches a single vertex.
          if (start == lenSq) {
            iStart = new FaceIntersection(he1, FaceIntersection.Type.VERTEX,
                edgeArr[startIdx].getEndVertex(), 0);
            iEnd = new FaceIntersection(he2, FaceIntersection.Type.VERTEX,
                edgeArr[startIdx].getEndVertex(), 1);
            iMiddle = iStart;
            return new FaceIntersection[] { iStart, iMiddle, iEnd };
          }

          // Polygon edge lies wholly beyond B, so the segment misses the polygon.
          if (start > lenSq) {
            iStart = iEnd = iMiddle = new FaceIntersection(he1,
                FaceIntersection.Type.NONE, null, -1);
            return new FaceIntersection[] { iStart, iMiddle, iEnd };
          }

          // The middle will be an edge. This relies on the fact that there are
          // at most 2 collinear vertices. If there are more than 2, this will
          // not work correctly.
          if (iStart != null && iEnd != null) {
            iMiddle = new FaceIntersection(he1, FaceIntersection.Type.EDGE,
                edgeArr[i], 0);
            return makeArray(iStart, iMiddle, iEnd);
          } else
            throw new UnsupportedOperationException(
                "computeIntersectionProjectivePolygon : Suspected length 0 edge.");

        } else {
          // Only consider the vertex if it lies within the segment
          if (uvVerts[i].x >= 0 && uvVerts[i].x <= lenSq) {

            if (iStart == null) {
              iStart = new FaceIntersection(he1, FaceIntersection.Type.VERTEX,
                  edgeArr[i].getEndVertex(), 0);

            } else {
              iEnd = new FaceIntersection(he2, FaceIntersection.Type.VERTEX,
                  edgeArr[i].getEndVertex(), 1);

            }

            // Check if we enter curOrientation
            int in = (i + 1) % uvVerts.length;

            // If the polygon returns to the same side, the segment only
            // touches this vertex.
            if (getOrientation1D(uvVerts[in].y) == curOrientation) {
              iEnd = iStart;
              iMiddle = iStart;

              return new FaceIntersection[] { iStart, iMiddle, iEnd };
            }
          }

          // A boundary passing through vertex i counts as a crossing for the parity flags.
          if (getOrientation1D(uvVerts[(i + 1) % uvVerts.length].y) != curOrientation) {
            if (uvVerts[i].x >= 0) {
              numCrossingsAInf++;
              isAInside = isAInside ^ 1; // toggle isInside status
            }
            if (uvVerts[i].x > lenSq) {
              numCrossingsBInf++;
              isBInside = isBInside ^ 1; // toggle isInside status
            }
          }

        }
      }
      // Update the current orientation.
      curOrientation = nextOrientation;
    }

    // Both ends outside: either the segment passes through the face between two boundary points,
    // or misses it.
    if (isAInside == 0 && isBInside == 0) {
      if (iStart != null && iEnd != null) {
        iMiddle = new FaceIntersection(he1, FaceIntersection.Type.FACE, face, 0);
      } else {
        iStart = iEnd = iMiddle = new FaceIntersection(he1,
            FaceIntersection.Type.NONE, null, -1);
      }
    } else if (isAInside == 1 && isBInside == 1) {
      iStart = new FaceIntersection(he1, FaceIntersection.Type.FACE, face, 0);

      iEnd = new FaceIntersection(he2, FaceIntersection.Type.FACE, face, 1);
      iMiddle = iStart;
    } else if (isAInside == 1 && isBInside == 0) {

      // A inside, B outside: the single boundary hit found is the exit and takes B's halfedge.
      iEnd = iStart; // Note that iStart and iEnd are one and the same here.
      iEnd.he = he2;
      iStart = new FaceIntersection(he1, FaceIntersection.Type.FACE, face, 0);
      iMiddle = iStart;
      if (iEnd == null)
        throw new UnsupportedOperationException(
            "computeIntersectionProjectivePolygon : error in state.");
    } else if (isAInside == 0 && isBInside == 1) {
      // A outside, B inside: the single boundary hit is the entry point.
      if (iStart == null)
        throw new UnsupportedOperationException(
            "computeIntersectionProjectivePolygon : error in state.");

      iMiddle = new FaceIntersection(he1, FaceIntersection.Type.FACE, face, 0);
      iEnd = new FaceIntersection(he2, FaceIntersection.Type.FACE, face, 1);
    }

    // TODO: Store vector intersection as 2D points in Halfedge rather than as
    // halfedges.
    // For arbitrary polygons, there are cases to handle (initial halfedge is
    // orientation in/out final halfedge is orientation in/out, we would need 6
    // classes to handle it and some complicated logic.

    if (numCrossingsAInf > 2 || numCrossingsBInf > 2)
      throw new UnsupportedOperationException(
          "computeIntersectionProjectivePolygon : Suspected non-convex polygon.");

    return makeArray(iStart, iMiddle, iEnd);

  }

  /**
   * Orders the result by lambda so arr[0] is nearer A; halfedges swap back so he1 stays first and
   * he2 last.
   */
  FaceIntersection[] makeArray(FaceIntersection iStart,
      FaceIntersection iMiddle, FaceIntersection iEnd) {

    FaceIntersection[] arr = new FaceIntersection[3];

    if (iStart.lambda > iEnd.lambda) {
      // swap iStart and iEnd, and their halfedges
      FaceIntersection tmp = iEnd;
      iEnd = iStart;
      iStart = tmp;

      HE_Halfedge tmphe = iStart.he;
      iStart.he = iEnd.he;
      iEnd.he = tmphe;
    }

    arr[0] = iStart;
    arr[1] = iMiddle;
    arr[2] = iEnd;

    return arr;
  }
}
