package seldetro.j3d.bool;

import static org.junit.Assert.assertEquals;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;

import org.junit.Test;

public class HE_RandomAccessSetTest {

    @Test
    public void meshFromGeometryDropsItsLoneVertex() {
        // A tetrahedron plus a fifth vertex that no face uses.
        Point3f[] pts = { new Point3f(0, 0, 0), new Point3f(1, 0, 0), new Point3f(0, 1, 0),
                          new Point3f(0, 0, 1), new Point3f(5, 5, 5) };
        int[] idx = { 0, 2, 1, 0, 1, 3, 0, 3, 2, 1, 2, 3 };
        IndexedTriangleArray itris = new IndexedTriangleArray(5, IndexedTriangleArray.COORDINATES, idx.length);
        itris.setCoordinates(0, pts);
        itris.setCoordinateIndices(0, idx);
        HE_SurfaceMeshJava3D mesh = new HE_SurfaceMeshJava3D(itris);
        assertEquals(4, mesh.vertexCount());
        assertEquals(4, mesh.faceCount());
    }
}
