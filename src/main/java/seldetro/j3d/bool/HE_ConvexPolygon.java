/*
 * Represents a convex face of a half-edge mesh and holds the geometry used when intersecting
 * faces. computePlane caches the plane p from three vertices reached from hedge. Several methods
 * read p: intersects, which passes it to the edge/plane test, and getDominantPlaneAxisIndex, which
 * picks the axis used to project the face to 2D. So computePlane must run before them. A segment
 * lying in the plane is classified against the face by a 2D polygon routine, or by the older
 * ray-parity code in computeIntersectionProjectivePolygon. The static computeIntersection hands
 * each candidate face pair on the shared stack to an HE_ContourFollower. The face normal is
 * averaged from unit triangle normals taken around the vertex loop.
 */
package seldetro.j3d.bool;

import app.RenderFrame;

import datastructures.Pair;
import datastructures.j3d.bsptree.Plane;

import org.apache.commons.math3.util.FastMath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import seldetro.j3d.bool.twod.ConvexPolygon2D;
import seldetro.j3d.bool.twod.FaceIntersection;

/**
 * A convex face class.
 */
public class HE_ConvexPolygon extends HE_Face
{

    /**
     * Builds a face with no half-edge yet; hedge must be set before any geometric method runs,
     * since all of them start from it.
     */
    HE_ConvexPolygon()
    {
        super();
        // Clearing the inherited plane makes the next computePlane call rebuild it.
        p = null;
    }

    /**
     * @param h
     */
    HE_ConvexPolygon(HE_Halfedge h)
    {
        super();
        // The plane is not built here; computePlane derives it later from this half-edge.
        hedge = h;
    }

    /**
     * Builds the plane from the vertex of hedge, of hedge.next and of hedge.pair, which are the
     * same three points that isInsideParametricTri uses as its triangle.
     */
    @Override
    public void computePlane()
    {
        // Once p is set it is reused, so vertex moves are only seen after p is cleared.
        if ( p != null )
        {
            return;
        }
        final HE_Vertex v1 = hedge.vert;
        final HE_Vertex v2 = hedge.next.vert;
        final HE_Vertex v3 = hedge.pair.vert;
        p = new Plane(v1.getPosition(), v2.getPosition(), v3.getPosition());
    }

    /**
     * @param candidateIntersections
     * @param rframe
     */
    public static void computeIntersection(final Stack<Pair<HE_Face, HE_Face>> candidateIntersections, final RenderFrame rframe)
    {
        // Each pass peeks rather than pops, so the loop ends only when the follower, which
        // receives the same stack, removes entries.
        while ( !candidateIntersections.isEmpty() )
        {
            final Pair<HE_Face, HE_Face> cfacePair = candidateIntersections.peek();
            // A fresh follower is built for the top pair each time; rframe is only passed through.
            final HE_ContourFollower cExtract = new HE_ContourFollower(cfacePair.getFirst(), cfacePair.getSecond(), rframe);
            // Gives the follower the whole stack, so it can consume pairs beyond the one it was
            // built for.
            cExtract.setCandidates(candidateIntersections);
            cExtract.start();
            if ( !cExtract.faceABPairs.isEmpty() )
            {
                System.out.println("Contour having " + cExtract.faceABPairs.size() + " edges was extracted");
            }
        }
    }

    /**
     * Intersects the edges of f with this face's plane; currently always returns false.
     *
     * @param f
     * @param intersectionList
     * @return
     */
    boolean intersects(final HE_Face f, final ArrayList<Vector3d> intersectionList)
    {
        // Debug level 1 prints per-edge positions and the projective test result, and level 2 adds
        // the second pass; at 0 nothing prints.
        final int debug = 0;

        final Collection<HE_Halfedge> sides = f.edges();
        final int nSides = sides.size();
        Vector3d iPt = new Vector3d();
        final HE_Halfedge[] edges = { null, null };
        final Vector3d[] iPts = { null, null };

        int i = 0;
        for ( final HE_Halfedge e : sides )
        {

            // Segment test of each edge of f against this face's plane p, so p must already be
            // computed.
            final EdgePlaneIntersection iResult = intersectEdgeAndPlane(e, p, iPt);
            if ( iResult.isPoint() )
            //ray intersection (not line)
            {
                // The first hit goes to slot 0 and every later hit overwrites slot 1; with three
                // or more hits only the first and last are kept.
                if ( iPts[ 0 ] == null )
                {
                    iPts[ 0 ] = iPt;
                    edges[ 0 ] = e;
                }
                else
                {
                    iPts[ 1 ] = iPt;
                    edges[ 1 ] = e;
                }
                // The stored point is kept by reference, so a new vector is needed before the next
                // hit writes into it.
                iPt = new Vector3d();
            }
            if ( debug >= 1 )
            {
                System.out.println("v" + i++ + " = " + e.vert.getPosition());
            }
        }
        // The projective test runs only when f crossed the plane at two edges; its result is only
        // printed and does not reach the caller.
        if ( iPts[ 0 ] != null && iPts[ 1 ] != null )
        {
            final FaceIntersection[] iFaces2 = computeIntersectionProjectivePolygonNew(iPts[ 0 ], iPts[ 1 ]);

            if ( iFaces2[ 0 ].hasGeometry() || iFaces2[ 1 ].hasGeometry() || iFaces2[ 2 ].hasGeometry() )
            {
                if ( debug >= 1 )
                {
                    System.out.println("Intersecting geometry found.");
                }
            }
            else
            {
                if ( debug >= 1 )
                {
                    System.out.println("No intersecting geometry found.");
                }
            }
            if ( debug >= 1 )
            {
                System.out.println("iPts = " + iPts[ 0 ] + " " + iPts[ 1 ]);
                System.out.println(
                        "iTest1 Result = " + iFaces2[ 0 ] + "-" + iFaces2[ 1 ] + "-" + iFaces2[ 2 ]);
            }
        }

        FaceIntersection iFace = null;

        final FaceIntersection[] iFaces4 = { null, null };
        final boolean isTri = nSides == 3;

        // Only a triangle face is classified per edge hit; other faces skip the hits in this loop.
        final boolean isTri2 = edges().size() == 3;

        // Second pass, which repeats the same edge/plane tests as the first pass but keeps the
        // point classification against this triangle.
        final HE_Halfedge[] edges2 = { null, null };
        final Vector3d[] iPts2 = { null, null };

        for ( final HE_Halfedge e : sides )
        {
            // intersectRayAndPlane writes iPt only on a hit, so a miss leaves the vector free for
            // reuse.
            final EdgePlaneIntersection iResult = intersectEdgeAndPlane(e, p, iPt);
            if ( iResult.isPoint() )
            {
                if ( isTri2 )// TODO the triangle approach ends up doing a projective test anyway.
                {
                    // Locates the hit inside this face's triangle by its barycentric parameters.
                    iFace = isInsideParametricTri(e, iPt);
                }
                else
                {
                    continue;
                }
                // This accepts every type except ERROR; the inner test then drops NONE, so only
                // VERTEX, EDGE and FACE hits are recorded.
                if ( iFace.getType() == FaceIntersection.Type.VERTEX || iFace.getType() == FaceIntersection.Type.EDGE
                        || iFace.getType() == FaceIntersection.Type.FACE || iFace.getType() == FaceIntersection.Type.NONE
                )
                {
                    if ( iFace.getType() != FaceIntersection.Type.NONE )
                    {
                        if ( iPts2[ 0 ] == null )
                        {
                            iFaces4[ 0 ] = iFace;
                            iPts2[ 0 ] = iPt;
                            edges2[ 0 ] = e;
                        }
                        else
                        {
                            iFaces4[ 1 ] = iFace;
                            iPts2[ 1 ] = iPt;
                            edges2[ 1 ] = e;
                        }
                        // Accepted points reach the caller only through intersectionList, since
                        // the method returns false in every case.
                        intersectionList.add(iPt);
                        iPt = new Vector3d();
                    }
                }

                if ( iFace.getType() == FaceIntersection.Type.FACE )
                {

                }
            }
        }

        if ( debug >= 2 && iPts2[ 0 ] != null )
        {
            System.out.println("iPts2 = " + iPts2[ 0 ] + " " + iPts2[ 1 ]);
            System.out.println(
                    "iTest2 Result = " + iFaces4[ 0 ] + "-" + "?" + "-" + iFaces4[ 1 ]
            );
        }

        return false;
    }

    /**
     * @param c
     * @return
     */
    HE_ConvexPolygon include(final HE_Contour c)
    {
        return null;
    }

    /**
     * @param he
     * @param s
     * @param iPt
     * @return
     */
    @Override
    public EdgePlaneIntersection intersectEdgeAndPlane(final HE_Halfedge he, final Plane s, final Vector3d iPt)
    {
        // Copies the float vertex positions into double vectors, so the later arithmetic never
        // writes into the mesh.
        final Vector3d p0 = new Vector3d(he.getStartVertex().getPosition());
        final Vector3d p1 = new Vector3d(he.getEndVertex().getPosition());

        // Segment mode, so a hit is accepted only between the start and end vertices (0 <= r <=
        // 1).
        return intersectRayAndPlane(p0, p1, s, iPt, true);
    }

    /**
     * @param p0
     * @param p1
     * @param s
     * @param iPt
     * @param isSegment
     * @return
     */
    EdgePlaneIntersection intersectRayAndPlane(final Vector3d p0, final Vector3d p1, final Plane s, final Vector3d iPt, final boolean isSegment)
    {
        final double[] coeffs = s.getCoefficients();
        // The first three plane coefficients are used as the normal; their length is not
        // normalised, and only the sign and the ratio a/b matter.
        final Vector3d n = new Vector3d(coeffs[ 0 ], coeffs[ 1 ], coeffs[ 2 ]);
        // A zero normal defines no plane, so no side or parameter can be computed.
        if ( n.x == 0 && n.y == 0 && n.z == 0 )
        {
            return EdgePlaneIntersection.ERROR;
        }

        final Vector3d w0 = new Vector3d();
        // The point on the plane is this face's end vertex rather than a point taken from s, so s
        // must pass through that vertex, as p does for its own face.
        final Vector3f v1 = hedge.getEndVertex().getPosition();
        w0.x = p0.x - v1.x;
        w0.y = p0.y - v1.y;
        w0.z = p0.z - v1.z;
        // a is n·(v1 − p0), proportional to the distance from p0 to the plane, measured along the
        // normal.
        final double a = -n.dot(w0);

        final Vector3d dir = new Vector3d();
        dir.sub(p1, p0);
        // b is n·(p1 − p0); the hit parameter is r = a / b. Example: n=(0,0,1), v1=(0,0,0),
        // p0=(0,0,-1), p1=(0,0,3) gives a=1, b=4, r=0.25 and iPt=(0,0,0).
        final double b = n.dot(dir);
        // b equal to zero means the direction is parallel to the plane; the comparison is exact,
        // with no tolerance.
        if ( b == 0 )
        {
            // With a also zero the whole line lies in the plane; only ray mode reports this, and
            // segment mode throws.
            if ( a == 0 )
            {
                if ( !isSegment )
                {
                    return EdgePlaneIntersection.LINE;
                }
                else
                {
                    throw new UnsupportedOperationException("EdgePlaneIntersection segment in plane intersection not supported.");
                }
            }
            else
            {
                return EdgePlaneIntersection.NONE;
            }
        }
        final double r = a / b;
        // r < 0 is behind p0; in segment mode r > 1 lies beyond p1. Ray mode keeps every r >= 0.
        if ( r < 0 || ( isSegment && r > 1 ) )
        {
            return EdgePlaneIntersection.NONE;
        }

        // Computes iPt = p0 + r·dir; the caller's vector is written only on this path.
        iPt.set(dir);
        iPt.scale(r);
        iPt.x += p0.x;
        iPt.y += p0.y;
        iPt.z += p0.z;

        // The sign of a tells which side p0 lies on: a < 0 means n·(p0 − v1) > 0. In the example
        // above, a=1 gives POINT_PLUS_MINUS. A start point lying exactly on the plane gives r=0
        // and also POINT_PLUS_MINUS.
        if ( a < 0 )
        {
            return EdgePlaneIntersection.POINT_MINUS_PLUS;
        }
        else
        {
            return EdgePlaneIntersection.POINT_PLUS_MINUS;
        }
    }

    /**
     * @param he
     * @param iPt
     * @return
     */
    FaceIntersection isInsideParametricTri(final HE_Halfedge he, final Vector3d iPt)
    {
        // The triangle is (v1, v2, v3). The method solves iPt − v1 = s·e12 + t·e13 for s and t,
        // treating iPt as lying in the triangle's plane.
        final Vector3f v1 = hedge.vert.getPosition();
        final Vector3f v2 = hedge.next.vert.getPosition();
        final Vector3f v3 = hedge.pair.vert.getPosition();

        final Vector3d e12 = new Vector3d();
        final Vector3d e13 = new Vector3d();

        e12.x = v2.x - v1.x;
        e12.y = v2.y - v1.y;
        e12.z = v2.z - v1.z;

        e13.x = v3.x - v1.x;
        e13.y = v3.y - v1.y;
        e13.z = v3.z - v1.z;

        final double uu = e12.lengthSquared();
        final double uv = e12.dot(e13);
        final double vv = e13.lengthSquared();

        final Vector3d w = new Vector3d();
        w.x = iPt.x - v1.x;
        w.y = iPt.y - v1.y;
        w.z = iPt.z - v1.z;
        final double wu = w.dot(e12);
        final double wv = w.dot(e13);

        // D = uv² − uu·vv is never positive and is zero only for a degenerate triangle.
        final double D = uv * uv - uu * vv;

        // Example: v1=(0,0,0), v2=(1,0,0), v3=(0,1,0) and iPt=(0.25,0.25,0) give D=-1, s=0.25 and
        // t=0.25. Since s+t=0.5, the result is FACE.
        final double s = ( uv * wv - vv * wu ) / D;
        // Each NONE result carries a null element and lambda −1; these checks reject points
        // outside 0 <= s, 0 <= t, s+t <= 1.
        if ( s < 0 || s > 1 )
        {
            return new FaceIntersection(he, FaceIntersection.Type.NONE, null, -1);
        }
        final double t = ( uv * wu - uu * wv ) / D;
        if ( t < 0 )
        {
            return new FaceIntersection(he, FaceIntersection.Type.NONE, null, -1);
        }
        if ( s + t > 1 )
        {
            return new FaceIntersection(he, FaceIntersection.Type.NONE, null, -1);
        }

        // Strictly inside on all three sides, so the face itself is the hit element.
        if ( t > 0 && s > 0 && s + t < 1 )
        {
            return new FaceIntersection(he, FaceIntersection.Type.FACE, this, 0);
        }
        if ( t == 0 && s == 0 )
        {
            return new FaceIntersection(he, FaceIntersection.Type.VERTEX, hedge.vert, 0);
        }

        // t == 0 is the side from v1 to v2; s gives the position along it, and s == 1 is v2
        // itself.
        if ( t == 0 && s > 0 )
        {
            if ( s == 1 )
            {
                return new FaceIntersection(he, FaceIntersection.Type.VERTEX, hedge.next.vert, 0);
            }
            return new FaceIntersection(he, FaceIntersection.Type.EDGE, hedge.next, s);
        }
        // s == 0 is the side from v1 to v3; t gives the position along it, and t == 1 is v3
        // itself.
        if ( s == 0 && t > 0 )
        {
            if ( t == 1 )
            {
                return new FaceIntersection(he, FaceIntersection.Type.VERTEX, hedge.pair.vert, 1);
            }
            return new FaceIntersection(he, FaceIntersection.Type.EDGE, hedge, t);
        }
        // Remaining boundary case, the side opposite v1. Its lambda is fixed at 1 rather than a
        // position along the side.
        if ( s + t == 1 )
        {
            return new FaceIntersection(he, FaceIntersection.Type.EDGE, hedge.next.next, 1);
        }
        // Reached only when s or t is NaN, for example when D and a numerator are both zero,
        // because every finite in-range combination is matched above. All the boundary tests use
        // exact equality.
        return new FaceIntersection(he, FaceIntersection.Type.ERROR, null, -1);

    }

    /**
     * @param sides
     * @param projDim
     * @return
     */
    private Vector2d[] axisAlignedProjection(final Collection<HE_Halfedge> sides, final int projDim)
    {
        final int nSides = sides.size();
        // Each side contributes its end vertex, in the collection's iteration order, so verts[k]
        // pairs with the k-th half-edge of edges().
        final Vector2d[] verts = new Vector2d[ nSides ];
        final Iterator<HE_Halfedge> sideIter = sides.iterator();
        for ( int sideIdx = 0; sideIdx < nSides; ++sideIdx )
        {
            verts[ sideIdx ] = sideIter.next().getEndVertex().axisAlignedProjection2(projDim);
        }
        return verts;
    }

    /**
     * @param sides
     * @param projDim
     * @return
     */
    private ConvexPolygon2D axisAlignedProjectionNew(final Collection<HE_Halfedge> sides, final int projDim)
    {
        final int nSides = sides.size();
        final Vector2d[] verts = new Vector2d[ nSides ];
        final Iterator<HE_Halfedge> sideIter = sides.iterator();
        for ( int sideIdx = 0; sideIdx < nSides; ++sideIdx )
        {
            verts[ sideIdx ] = sideIter.next().getEndVertex().axisAlignedProjection2(projDim);
        }
        // Same projection as axisAlignedProjection, wrapped in a 2D polygon whose vertex k pairs
        // with the k-th edge.
        final ConvexPolygon2D cPoly = new ConvexPolygon2D(verts);

        return cPoly;
    }

    /**
     * @return
     */
    private int getDominantPlaneAxisIndex()
    {
        // Needs p, so computePlane must have run.
        final double[] coeffs = p.getCoefficients();
        int projDim = 0;
        int tDim;
        // Scans every coefficient but the last (the plane offset) and keeps the index of the
        // largest absolute value. Ties keep the lower index. Example: (0.2, −0.9, 0.3, 5) gives 1.
        for ( tDim = 1; tDim < coeffs.length - 1; ++tDim )
        {
            if ( FastMath.abs(coeffs[ projDim ]) < FastMath.abs(coeffs[ tDim ]) )
            {
                projDim = tDim;
            }
        }
        return projDim;
    }

    /**
     * @param iPt3A
     * @param iPt3B
     * @return
     */
    @Override
    public FaceIntersection[] computeIntersection(final Vector3d iPt3A, final Vector3d iPt3B)
    {
        // The override always uses the 2D polygon routine; the older ray-parity code is reached
        // only by calling it directly.
        return computeIntersectionProjectivePolygonNew(iPt3A, iPt3B);
    }

    /**
     * Uses the 2D polygon library.
     *
     * @param iPt3A
     * @param iPt3B
     * @return
     */
    FaceIntersection[] computeIntersectionProjectivePolygonNew(final Vector3d iPt3A, final Vector3d iPt3B)
    {
        final boolean debug = false;

        final Collection<HE_Halfedge> edgeList = edges();
        final int projDim = getDominantPlaneAxisIndex();

        final Collection<HE_Vertex> vertList = getVertices();

        // These prints are not gated by the debug flag, so each call writes the projection axis
        // and vertex positions.
        System.out.println("projDim = " + projDim);
        for ( final HE_Vertex v : vertList )
        {
            System.out.println(v.getPosition());
        }

        final ConvexPolygon2D cPoly2D = axisAlignedProjectionNew(edgeList, projDim);

        // The array keeps the same order as the polygon vertices, so the 2D routine can map a
        // vertex index back to its half-edge.
        final HE_Halfedge[] edgeArr = edgeList.toArray(new HE_Halfedge[ edgeList.size() ]);

        // Both segment ends are projected along the same axis as the face, so they share the
        // polygon's 2D frame.
        final Vector2d iPt2A = HE_Vertex.axisAlignedProjection(iPt3A, projDim);
        final Vector2d iPt2B = HE_Vertex.axisAlignedProjection(iPt3B, projDim);

        // Null is passed for both half-edge arguments, so the returned intersections carry no
        // incoming edges.
        return cPoly2D.computeSegmentIntersection(null, iPt2A, null, iPt2B, this, edgeArr);
    }

    /**
     * Refactored (OLD CODE) axis aligned bounding box 2D parameter polygon
     * projection approach.
     *
     * @param he1
     * @param iPt3A
     * @param he2
     * @param iPt3B
     * @return
     */
    FaceIntersection[] computeIntersectionProjectivePolygon(final HE_Halfedge he1, final Vector3d iPt3A, final HE_Halfedge he2, final Vector3d iPt3B)
    {
        final boolean debug = false;

        final Collection<HE_Halfedge> edgeList = edges();
        final int projDim = getDominantPlaneAxisIndex();

        final Collection<HE_Vertex> vertList = getVertices();

        System.out.println("projDim = " + projDim);
        for ( final HE_Vertex v : vertList )
        {
            System.out.println(v.getPosition());
        }

        final Vector2d[] uvVerts = axisAlignedProjection(edgeList, projDim);
        final HE_Halfedge[] edgeArr = edgeList.toArray(new HE_Halfedge[ edgeList.size() ]);

        final Vector2d iPt2A = HE_Vertex.axisAlignedProjection(iPt3A, projDim);
        final Vector2d iPt2B = HE_Vertex.axisAlignedProjection(iPt3B, projDim);

        System.out.println("iPt2A = " + iPt2A + " iPt2B = " + iPt2B);

        // Translates the projected vertices so that iPt2A becomes the origin; the array is changed
        // in place.
        for ( final Vector2d pVert : uvVerts )
        {
            pVert.sub(iPt2A);
        }

        final Vector2d uVec = new Vector2d(iPt2B);
        uVec.sub(iPt2A);

        // vVec is uVec turned a quarter turn counterclockwise, with the same length.
        final Vector2d vVec = new Vector2d(-uVec.y, uVec.x);

        int ii = 0; // debugging counter
        // orthogonal projection onto the uVec axis
        for ( final Vector2d pVert : uvVerts )
        {
            // Dotting with the unnormalised uVec scales x by |uVec|. A lands at 0 and B at
            // |uVec|², which is endPt. Example: A=(1,1), B=(3,1), vertex (2,3) gives x=2, y=4 and
            // endPt=4, so lambda is 0.5.
            final double uPrime = pVert.dot(uVec);
            final double vPrime = pVert.dot(vVec);
            pVert.set(uPrime, vPrime);
            if ( debug )
            {
                System.out.println("Vert[" + ii++ + "] = " + pVert);
            }
        }

        // A and B must differ, otherwise endPt is zero and every lambda divides by zero.
        final double endPt = uVec.lengthSquared(); // coordinate of iPt2B along the unnormalized uVec axis

        FaceIntersection iStart = null;
        FaceIntersection iMiddle = null;
        FaceIntersection iEnd = null;
        int numCrossingsAInf = 0;
        int numCrossingsBInf = 0;

        // Parity flags for rays along +x from A (x >= 0) and from B (x > endPt). An odd number of
        // boundary crossings means that endpoint is inside the face.
        int isAInside = 0;
        int isBInside = 0;

        // The side of each vertex is the sign of its y, that is, which side of the A–B line it
        // lies on.
        Orientation1D curOrientation = getOrientation1D(uvVerts[ 0 ].y); // to start
        // vidx runs from 1 to n, and i wraps to 0 on the last step, so the closing edge from
        // vertex n−1 to vertex 0 is also tested.
        for ( int vidx = 1; vidx <= uvVerts.length; ++vidx )
        {
            final int ip = vidx - 1;
            final int i = vidx == uvVerts.length ? 0 : vidx; // mod op
            final Orientation1D nextOrientation = getOrientation1D(uvVerts[ i ].y);
            // Only a strict change of side counts here; vertices exactly on the line are handled
            // by the COINCIDENT branch.
            if ( ( curOrientation == Orientation1D.INSIDE && nextOrientation == Orientation1D.OUTSIDE )
                    || ( curOrientation == Orientation1D.OUTSIDE && nextOrientation == Orientation1D.INSIDE ) )
            {
                // An edge with both ends at negative x crosses the line behind A and cannot affect
                // either ray or the segment.
                if ( uvVerts[ ip ].x >= 0 || uvVerts[ i ].x >= 0 )
                {
                    final double dx = uvVerts[ i ].x - uvVerts[ ip ].x;
                    final double dy = uvVerts[ i ].y - uvVerts[ ip ].y;
                    // Computes the x where the edge meets y = 0; dy cannot be zero because the
                    // signs differ. Example: from (1,−1) to (3,1) gives xInt = 2.
                    final double xInt = uvVerts[ ip ].x - ( uvVerts[ ip ].y * dx / dy );

                    if ( xInt >= 0 )
                    {
                        ++numCrossingsAInf;
                        isAInside ^= 1;
                    }
                    if ( xInt > endPt )
                    {
                        ++numCrossingsBInf;
                        isBInside ^= 1;
                    }
                    // A crossing within [0, endPt] is a boundary hit on the segment, and lambda =
                    // xInt/endPt. The first hit becomes the start and the second the end; a third
                    // means the face is not convex.
                    if ( xInt >= 0 && xInt <= endPt )
                    {
                        if ( iStart == null )
                        {
                            iStart = new FaceIntersection(he1, FaceIntersection.Type.EDGE, edgeArr[ i ], xInt / endPt);
                        }
                        else
                        {
                            if ( iEnd != null )
                            {
                                throw new UnsupportedOperationException("computeIntersectionProjectivePolygon : Suspected non-convex polygon." );
                            }
                            iEnd = new FaceIntersection(he2, FaceIntersection.Type.EDGE, edgeArr[ i ], xInt / endPt);
                        }
                    }
                }
            }
            else if ( nextOrientation == Orientation1D.COINCIDENT )
            {
                if ( uvVerts[ ip ].x >= 0 || uvVerts[ i ].x >= 0 )
                {
                    // CASE: edges i and i-1 are colinear with the axis direction
                    if ( curOrientation == Orientation1D.COINCIDENT )
                    {
                        double start;
                        double end;
                        int startIdx;
                        int endIdx; // edge defining the unit domain end-point

                        if ( uvVerts[ ip ].x < uvVerts[ i ].x )
                        {
                            start = uvVerts[ ip ].x;
                            startIdx = ip;
                            end = uvVerts[ i ].x;
                            endIdx = i;
                        }
                        else
                        {
                            start = uvVerts[ i ].x;
                            startIdx = i;
                            end = uvVerts[ ip ].x;
                            endIdx = ip;
                        }

                        // If the overlap begins before A, the start is on the edge at lambda 0;
                        // otherwise it begins at a vertex inside [0, endPt).
                        if ( start < 0 && end > 0 )
                        {
                            iStart = new FaceIntersection(he1, FaceIntersection.Type.EDGE, edgeArr[ i ], 0);
                        }
                        else if ( start >= 0 && start < endPt )
                        {
                            iStart = new FaceIntersection(he1, FaceIntersection.Type.VERTEX, edgeArr[ startIdx ].vert, start / endPt);
                        }

                        if ( start < endPt && end > endPt )
                        {
                            iEnd = new FaceIntersection(he2, FaceIntersection.Type.EDGE, edgeArr[ i ], 1);
                        }
                        else if ( end <= endPt && end > 0 )
                        {
                            iEnd = new FaceIntersection(he2, FaceIntersection.Type.VERTEX, edgeArr[ endIdx ].vert, end / endPt);
                        }

                        // end == 0 means the edge only touches A, so all three results are that
                        // vertex. start == endPt likewise means it only touches B.
                        if ( end == 0 )
                        {
                            iStart = new FaceIntersection(he1, FaceIntersection.Type.VERTEX, edgeArr[ endIdx ].vert, 0);
                            iEnd = new FaceIntersection(he2, FaceIntersection.Type.VERTEX, edgeArr[ endIdx ].vert, 1);
                            iMiddle = iStart;
                            return new FaceIntersection[]
                            {
                                iStart, iMiddle, iEnd
                            };
                        }
                        else if ( start == endPt )
                        {
                            iStart = new FaceIntersection(he1, FaceIntersection.Type.VERTEX, edgeArr[ startIdx ].vert, 0);
                            iEnd = new FaceIntersection(he2, FaceIntersection.Type.VERTEX, edgeArr[ startIdx ].vert, 1);
                            iMiddle = iStart;
                            return new FaceIntersection[]
                            {
                                iStart, iMiddle, iEnd
                            };
                        }
                        else if ( start > endPt )
                        {
                            iStart = new FaceIntersection(he1, FaceIntersection.Type.NONE, null, -1);
                            iEnd = iStart;
                            iMiddle = iStart;
                            return new FaceIntersection[]
                            {
                                iStart, iMiddle, iEnd
                            };
                        }
                        else
                        {
                            // An overlap lying within the segment must have produced both ends
                            // above; the edge becomes the middle element.
                            if ( !( iStart != null && iEnd != null ) )
                            {
                                throw new UnsupportedOperationException("computeIntersectionProjectivePolygon : Suspected length 0 edge.");
                            }
                            iMiddle = new FaceIntersection(he1, FaceIntersection.Type.EDGE, edgeArr[ i ], 0);
                            return makeArray(iStart, iMiddle, iEnd);
                        }

                    }
                    else if ( uvVerts[ i ].x >= 0 && uvVerts[ i ].x <= endPt )
                    {
                        if ( iStart == null )
                        {
                            iStart = new FaceIntersection(he1, FaceIntersection.Type.VERTEX, edgeArr[ i ].vert, 0);
                        }
                        else
                        {
                            iEnd = new FaceIntersection(he2, FaceIntersection.Type.VERTEX, edgeArr[ i ].vert, 1);
                        }
                        // in is the vertex after i, with wraparound.
                        final int in = ( i + 1 ) % uvVerts.length;
                        // the polygon only touches the axis at a single vertex
                        if ( getOrientation1D(uvVerts[ in ].y) == curOrientation )
                        {
                            iEnd = iStart;
                            iMiddle = iStart;
                            return new FaceIntersection[]
                            {
                                iStart, iMiddle, iEnd
                            };
                        }

                    }
                    // A boundary passing through vertex i counts as a crossing for the parity flags.
                    if ( getOrientation1D(uvVerts[ ( i + 1 ) % uvVerts.length ].y) != curOrientation )
                    {
                        if ( uvVerts[ i ].x >= 0 )
                        {
                            ++numCrossingsAInf;
                            isAInside ^= 1;
                        }
                        if ( uvVerts[ i ].x > endPt )
                        {
                            ++numCrossingsBInf;
                            isBInside ^= 1;
                        }
                    }
                }
            }
            curOrientation = nextOrientation;
        }

        // cases like parallel lines on the open interval, or coincident verts with the domain.
        if ( isAInside == 0 && isBInside == 0 )
        {
            if ( iStart != null && iEnd != null )
            {
                iMiddle = new FaceIntersection(he1, FaceIntersection.Type.FACE, this, 0);
            }
            else
            {
                iStart = new FaceIntersection(he1, FaceIntersection.Type.NONE, null, -1);
                iEnd = iStart;
                iMiddle = iStart;
            }
        }
        else if ( isAInside == 1 && isBInside == 1 )
        {
            // start and end both inside
            iStart = new FaceIntersection(he1, FaceIntersection.Type.FACE, this, 0);
            iEnd = new FaceIntersection(he2, FaceIntersection.Type.FACE, this, 1);
            iMiddle = iStart;
        }
        else if ( isAInside == 1 && isBInside == 0 )
        {
            // Only A is inside, so the single hit found is where the segment leaves. That object
            // is moved to the end slot and relabelled with he2, and the start becomes FACE.
            iEnd = iStart;
            if ( !( iEnd != null ) )
            {
                throw new UnsupportedOperationException("computeIntersectionProjectivePolygon : error in state.");
            }
            iEnd.he = he2;
            iStart = new FaceIntersection(he1, FaceIntersection.Type.FACE, this, 0);
            iMiddle = iStart;
            // OK, done
        }
        else if ( isAInside == 0 && isBInside == 1 )
        {
            // Only B is inside, so the single hit is the entry point and stays as the start; the
            // end is FACE at lambda 1.
            if ( !( iStart != null ) )
            {
                throw new UnsupportedOperationException("computeIntersectionProjectivePolygon : error in state.");
            }
            // OK, done
            iMiddle = new FaceIntersection(he1, FaceIntersection.Type.FACE, this, 0);
            iEnd = new FaceIntersection(he2, FaceIntersection.Type.FACE, this, 1);
        }
        // A ray leaving a point crosses a convex boundary at most twice, so more crossings mean
        // the polygon is not convex.
        if ( numCrossingsAInf > 2 || numCrossingsBInf > 2 )
        {
            throw new UnsupportedOperationException("computeIntersectionProjectivePolygon : Suspected non-convex polygon.");
        }
        return makeArray(iStart, iMiddle, iEnd);
    }

    /**
     * @param iStart
     * @param iMiddle
     * @param iEnd
     * @return
     */
    FaceIntersection[] makeArray(FaceIntersection iStart, final FaceIntersection iMiddle, FaceIntersection iEnd)
    {
        final FaceIntersection[] arr = new FaceIntersection[ 3 ];
        // Swaps so that the lower lambda comes first, then swaps the he fields back so he1 stays
        // at the start and he2 at the end. Example: lambdas 0.8 and 0.3 come out as 0.3 then 0.8.
        // Both arguments must be non-null.
        if ( iStart.lambda > iEnd.lambda )
        {
            final FaceIntersection tmp = iEnd;
            iEnd = iStart;
            iStart = tmp;
            final HE_Halfedge tmphe = iStart.he;
            iStart.he = iEnd.he;
            iEnd.he = tmphe;
        }
        return new FaceIntersection[]
        {
            iStart, iMiddle, iEnd
        };
    }

    /**
     * Which side of the projected segment's line a vertex lies on, taken from the sign of its
     * rotated y coordinate.
     */
    enum Orientation1D
    {
        OUTSIDE,
        COINCIDENT,
        INSIDE
    }

    /**
     * @param d
     * @return
     */
    Orientation1D getOrientation1D(final double d)
    {
        // Positive maps to OUTSIDE, negative to INSIDE, and exactly zero to COINCIDENT. The test
        // uses no tolerance, so nearly-collinear vertices count as off the line.
        return d > 0 ? Orientation1D.OUTSIDE : d < 0 ? Orientation1D.INSIDE : Orientation1D.COINCIDENT;
    }

    /**
     * @return
     */
    @Override
    public ArrayList<HE_Vertex> getVertices()
    {
        // Follows next pointers from hedge until it comes back to hedge, adding each half-edge's
        // vertex. The loop only ends if next pointers close a ring through hedge, and hedge must
        // be non-null.
        final ArrayList<HE_Vertex> vertList = new ArrayList<HE_Vertex>();
        HE_Halfedge he = hedge;
        do
        {
            vertList.add(he.vert);
            he = he.next;
        }
        while ( he != hedge );{
            return vertList;
        }

    }

    @Override
    public Vector3f calc_face_normal()
    {
        // The iterator must yield at least two vertices, since two are read before the loop.
        final Iterator<HE_Vertex> fv_it = getVertexIterator();
        Vector3f p0 = fv_it.next().getPosition();
        Vector3f p0i = p0;
        Vector3f p1 = fv_it.next().getPosition();
        Vector3f p1i = p1;
        Vector3f n = new Vector3f(0.0f, 0.0f, 0.0f);
        // Fan of consecutive triples: (v0,v1,v2), (v1,v2,v3) and so on. Each contributes a unit
        // normal, so every triangle counts equally regardless of its area.
        while ( fv_it.hasNext() )
        {// all triangles
            final Vector3f p2 = fv_it.next().getPosition();
            n.add(calc_face_normal(p0, p1, p2));
            p0 = p1;
            p1 = p2;
        }
        // For a triangle, p0 ends as the same object as p1i, so the single unit normal is returned
        // unnormalised. With four or more vertices, two wrap-around triangles are added, for a
        // square (v0,v2,v3) and (v1,v0,v3), and the sum is normalised.
        if ( p0 != p1i )
        { // not only two vertices?
            n.add(calc_face_normal(p0i, p0, p1));
            n.add(calc_face_normal(p1i, p0i, p1));

            final float norm = n.length();
            // A zero sum, for example from cancelling or degenerate triangles, is returned as the
            // zero vector rather than divided by zero.
            if ( norm != 0.0f )
            { // normalize (if possible)
                n.scale(1.0f / norm);
            }
            else
            {
                n = new Vector3f(0.0f, 0.0f, 0.0f);
            }
        }
        return n;
    }

    /**
     * Unit normal of the triangle (_p0, _p1, _p2), or the zero vector if degenerate.
     */
    protected Vector3f calc_face_normal(final Vector3f _p0, final Vector3f _p1, final Vector3f _p2)
    {
        // Computes the normal as (p2 − p1) × (p0 − p1). Example: p0=(1,0,0), p1=(0,0,0),
        // p2=(0,1,0) gives (0,0,−1), so a counterclockwise order seen from +z gives +z.
        final Vector3f p1p0 = new Vector3f(_p0);
        p1p0.sub(_p1);
        final Vector3f p1p2 = new Vector3f(_p2);
        p1p2.sub(_p1);
        Vector3f n = new Vector3f();
        n.cross(p1p2, p1p0);
        // A zero length means the three points are collinear or coincident.
        final float norm = n.length();
        if ( norm != 0.0f )
        {
            n.scale(1.0f / norm);
        }
        else
        {
            n = new Vector3f(0.0f, 0.0f, 0.0f);
        }
        return ( n );
    }
}
