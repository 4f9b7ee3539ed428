package seldetro.j3d.bool.twod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3f;

import org.junit.Test;

import seldetro.j3d.bool.HE_Halfedge;
import seldetro.j3d.bool.HE_Vertex;

public class ConvexPolygon2DTest {

    /** Halfedges ending at the corners, so edgeArr[i] runs from corner i - 1 to corner i. */
    private static HE_Halfedge[] edges(Vector2d[] corners) {
        HE_Halfedge[] edgeArr = new HE_Halfedge[corners.length];
        for (int i = 0; i < corners.length; i++) {
            // Corners are placed at z = 0; each halfedge ends at its own corner.
            edgeArr[i] = new HE_Halfedge(new HE_Vertex(new Vector3f((float) corners[i].x, (float) corners[i].y, 0)));
        }
        return edgeArr;
    }

    private static Vector2d[] square() {
        // Counter-clockwise from the origin, so edgeArr[1] runs from (0, 0) to (2, 0).
        return new Vector2d[] { new Vector2d(0, 0), new Vector2d(2, 0), new Vector2d(2, 2), new Vector2d(0, 2) };
    }

    @Test
    public void segmentFromInsideLeavesThroughACorner() {
        // A diamond; the segment runs from its centre out through the corner (2, 1).
        Vector2d[] diamond = { new Vector2d(1, 0), new Vector2d(2, 1), new Vector2d(1, 2), new Vector2d(0, 1) };
        HE_Halfedge[] edgeArr = edges(diamond);
        FaceIntersection[] result = new ConvexPolygon2D(diamond).computeSegmentIntersection(null,
            new Vector2d(1, 1), null, new Vector2d(3, 1), null, edgeArr);
        // Entry 0 describes the start, which lies inside the face.
        assertEquals(FaceIntersection.Type.FACE, result[0].getType());
        // The exit is the corner (2, 1), the end vertex of edgeArr[1].
        assertSame(edgeArr[1].getEndVertex(), result[2].geom);
    }

    @Test
    public void segmentAlongTheLineOfAnEdge() {
        // Starting on the bottom edge, edgeArr[1], the segment enters the square on that edge.
        Vector2d[] corners = square();
        HE_Halfedge[] edgeArr = edges(corners);
        FaceIntersection[] result = new ConvexPolygon2D(corners).computeSegmentIntersection(null,
            new Vector2d(1, 0), null, new Vector2d(3, 0), null, edgeArr);
        // The start (1, 0) lies on edgeArr[1], the bottom side.
        assertSame(edgeArr[1], result[0].geom);

        // Ending before the bottom edge, the segment misses the square.
        corners = square();
        result = new ConvexPolygon2D(corners).computeSegmentIntersection(null,
            new Vector2d(-3, 0), null, new Vector2d(-1, 0), null, edges(corners));
        // (-3, 0) to (-1, 0) lies on the bottom edge's line but stops 1 short of (0, 0).
        assertEquals(FaceIntersection.Type.NONE, result[0].getType());
    }
}
