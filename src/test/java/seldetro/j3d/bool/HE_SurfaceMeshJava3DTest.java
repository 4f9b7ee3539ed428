package seldetro.j3d.bool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class HE_SurfaceMeshJava3DTest {

    @Test
    public void meshFromGeometryDropsItsLoneVertex() {
        // A tetrahedron plus a fifth vertex that no face uses.
        Point3f[] pts = { new Point3f(0, 0, 0), new Point3f(1, 0, 0), new Point3f(0, 1, 0),
                          new Point3f(0, 0, 1), new Point3f(5, 5, 5) };
        // Four faces over vertices 0 to 3; index 4 appears in none.
        int[] idx = { 0, 2, 1, 0, 1, 3, 0, 3, 2, 1, 2, 3 };
        IndexedTriangleArray itris = new IndexedTriangleArray(5, IndexedTriangleArray.COORDINATES, idx.length);
        itris.setCoordinates(0, pts);
        itris.setCoordinateIndices(0, idx);
        HE_SurfaceMeshJava3D mesh = new HE_SurfaceMeshJava3D(itris);
        // The unused fifth point is left out of the mesh.
        assertEquals(4, mesh.vertexCount());
        assertEquals(4, mesh.faceCount());
    }

    /** A tetrahedron on pts, its face (0, 2, 1) first in the index list. */
    private static HE_SurfaceMeshJava3D tetra(Point3f... pts) {
        int[] idx = { 0, 2, 1, 0, 1, 3, 0, 3, 2, 1, 2, 3 };
        IndexedTriangleArray itris = new IndexedTriangleArray(pts.length, IndexedTriangleArray.COORDINATES, idx.length);
        itris.setCoordinates(0, pts);
        itris.setCoordinateIndices(0, idx);
        return new HE_SurfaceMeshJava3D(itris);
    }

    /** The face of mesh whose vertices all have coordinate axis equal to value, plane computed. */
    private static HE_Face faceAt(HE_SurfaceMesh mesh, int axis, float value) {
        for (HE_Face f : mesh.getFaces()) {
            boolean on = true;
            for (HE_Vertex v : f.getVertices()) {
                float[] p = new float[3];
                v.getPosition().get(p);
                // Exact float equality, relying on whole-number coordinates set directly.
                on &= p[axis] == value;
            }
            if (on) {
                f.computePlane();
                return f;
            }
        }
        // No face lies wholly on that plane.
        return null;
    }

    /** A tetrahedron whose face (0, 2, 1) lies in the plane x = c, crossing z = 0 for y in [-2.5, 2.5]. */
    private static HE_SurfaceMeshJava3D crossingTetra(float c) {
        // The first three points share x = c; the apex sits 10 mm further along x.
        return tetra(new Point3f(c, -5, -5), new Point3f(c, 5, -5), new Point3f(c, 0, 5), new Point3f(c + 10, 0, 0));
    }

    private static final Point3f[] CORNER = { new Point3f(0, 0, 0), new Point3f(10, 0, 0),
                                              new Point3f(0, 10, 0), new Point3f(0, 0, 10) };

    @Test
    public void contourTouchingOnlyAVertexIsDiscarded() {
        // Face B crosses face A's plane along x = 10, which meets face A only at its corner (10, 0, 0).
        HE_Face faceA = faceAt(tetra(CORNER), 2, 0);
        // Face B at x = 10 crosses z = 0 for y in [-2.5, 2.5], and face A reaches x = 10 only at y
        // = 0.
        HE_Face faceB = faceAt(crossingTetra(10), 0, 10);
        HE_ContourFollower follower = new HE_ContourFollower(faceA, faceB, null);
        follower.start();
        // A touch at a single point yields no face pairs.
        assertTrue(follower.faceABPairs.isEmpty());
    }

    @Test
    public void meshFromGeometryWithDuplicatePointsKeepsPositions() {
        // Point 2 repeats point 1, so points 3 and 4 move down one place when duplicates go.
        Point3f[] pts = { CORNER[0], CORNER[1], new Point3f(CORNER[1]), CORNER[2], CORNER[3] };
        // Indices refer to the five-point list, duplicate included.
        int[] idx = { 0, 3, 1, 0, 2, 4, 0, 4, 3, 1, 3, 4 };
        IndexedTriangleArray itris = new IndexedTriangleArray(5, IndexedTriangleArray.COORDINATES, idx.length);
        itris.setCoordinates(0, pts);
        itris.setCoordinateIndices(0, idx);
        HE_SurfaceMeshJava3D mesh = new HE_SurfaceMeshJava3D(itris);
        Set<Vector3f> positions = new HashSet<>();
        for (Iterator<HE_Vertex> it = mesh.getVertexIterator(); it.hasNext(); ) {
            positions.add(new Vector3f(it.next().getPosition()));
        }
        Set<Vector3f> expected = new HashSet<>();
        for (Point3f p : CORNER) {
            expected.add(new Vector3f(p));
        }
        // Four distinct positions; comparing sets ignores vertex order.
        assertEquals(expected, positions);
    }
}
