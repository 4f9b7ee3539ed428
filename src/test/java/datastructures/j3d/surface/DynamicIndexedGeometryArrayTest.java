/*
 * Checks that a DynamicIndexedTriangleArray wrapped around one triangle enlarges its geometry when
 * asked for four valid vertices and six indices; the timeout fails the test if growing does not
 * finish.
 */
package datastructures.j3d.surface;

import static org.junit.Assert.assertTrue;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;

import org.junit.Test;

public class DynamicIndexedGeometryArrayTest {

    @Test(timeout = 10000)
    public void aSingleTriangleGrowsToTheRequestedCounts() {
        IndexedTriangleArray t = new IndexedTriangleArray(3, GeometryArray.COORDINATES, 3);
        t.setCoordinates(0, new Point3f[] { new Point3f(0, 0, 0), new Point3f(10, 0, 0), new Point3f(0, 10, 0) });
        t.setCoordinateIndices(0, new int[] { 0, 1, 2 });
        DynamicIndexedTriangleArray dyn = new DynamicIndexedTriangleArray(t);
        dyn.setValidVertexCount(4);
        dyn.updateNumIndices(6);
        // The vertex check asks for more than the 4 requested, while the index check below only
        // needs at least 6.
        assertTrue(dyn.getGeometry().getVertexCount() > 4);
        assertTrue(dyn.getGeometry().getIndexCount() >= 6);
    }
}
