/*
 * Builds an octahedron whose face through +x, +y and +z is split by an inner point into three
 * triangles, then wraps it in a half-edge mesh and a BaseDecimater. The test searches the
 * halfedges for the one running from point 6 to +x and asserts that collapsing it is legal. It
 * returns on the first match and fails if none is found.
 */
package seldetro.j3d.bool.decimater;

import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

import seldetro.j3d.bool.HE_Halfedge;
import seldetro.j3d.bool.HE_SurfaceMeshJava3D;

public class CollapseInfoTest {

    @Test
    public void collapseOfAValenceThreeVertexIsLegal() {
        // An octahedron whose face (+x, +y, +z) is split at point 6, which has valence 3.
        Point3f[] pts = { new Point3f(10, 0, 0), new Point3f(-10, 0, 0), new Point3f(0, 10, 0), new Point3f(0, -10, 0),
                          new Point3f(0, 0, 10), new Point3f(0, 0, -10), new Point3f(3, 3, 3) };
        // Ten triangles: the first three fan around point 6, and the other seven are the unsplit
        // faces of the octahedron.
        int[] idx = { 0, 2, 6, 2, 4, 6, 4, 0, 6, 2, 1, 4, 1, 3, 4, 3, 0, 4, 2, 0, 5, 1, 2, 5, 3, 1, 5, 0, 3, 5 };
        IndexedTriangleArray itris = new IndexedTriangleArray(pts.length, IndexedTriangleArray.COORDINATES, idx.length);
        itris.setCoordinates(0, pts);
        itris.setCoordinateIndices(0, idx);
        HE_SurfaceMeshJava3D mesh = new HE_SurfaceMeshJava3D(itris);
        BaseDecimater decimater = new BaseDecimater(mesh);
        // Collapsing point 6 into +x; the apexes of the two faces at that edge are +y and +z.
        for (Iterator<HE_Halfedge> it = mesh.getHalfedgeIterator(); it.hasNext(); ) {
            HE_Halfedge he = it.next();
            // Positions are compared as Vector3f against the input points, so a match needs the
            // mesh to keep the coordinates exactly.
            if (he.getStartVertex().getPosition().equals(new Vector3f(pts[6]))
                    && he.getEndVertex().getPosition().equals(new Vector3f(pts[0]))) {
                assertTrue(decimater.is_collapse_legal(new CollapseInfo(mesh, he)));
                return;
            }
        }
        throw new AssertionError("no halfedge from point 6 to +x");
    }
}
