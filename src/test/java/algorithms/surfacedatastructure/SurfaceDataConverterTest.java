/*
 * Checks that SurfaceDataConverter builds the same grid from two identical scans as from one, with
 * the same vertex count and each vertex at the same distance from the origin. sphereScan fills
 * every row with the same distance, amplitude and no timeout, leaving the other columns zero.
 */
package algorithms.surfacedatastructure;

import static org.junit.Assert.assertEquals;

import javax.media.j3d.IndexedGeometryArray;
import javax.vecmath.Point3f;

import math.Matrix;

import org.junit.Test;

public class SurfaceDataConverterTest {

    /** A raw scan of a sphere of 100 mm: 100 mirror turns of 36 readings, all valid. */
    static Matrix sphereScan() {
        Matrix m = new Matrix(3600, 10);
        for (int j = 0; j < m.getRows(); j++) {
            m.data[j][2] = 100;                    // distance
            m.data[j][4] = 100;                    // amplitude
            // The angle grows by 2 * pi / 36 per row, so 36 rows make one turn and 3600 rows make
            // 100; it is not wrapped back past 2 * pi.
            m.data[j][6] = 2 * Math.PI * j / 36.0; // mirror angle
            m.data[j][8] = 0;                      // no timeout
        }
        return m;
    }

    @Test
    public void twoScansOfOneSphereGiveTheSameGridAsOne() {
        IndexedGeometryArray one = SurfaceDataConverter.convertScanDataToMesh(new Matrix[] { sphereScan() }, 36, 18, true);
        IndexedGeometryArray two = SurfaceDataConverter.convertScanDataToMesh(new Matrix[] { sphereScan(), sphereScan() }, 36, 18, true);
        assertEquals(one.getVertexCount(), two.getVertexCount());
        Point3f p = new Point3f(), q = new Point3f();
        for (int i = 0; i < one.getVertexCount(); i++) {
            one.getCoordinate(i, p);
            two.getCoordinate(i, q);
            // Only distances from the origin are compared, within 1e-3, not the positions
            // themselves.
            assertEquals(p.distance(new Point3f()), q.distance(new Point3f()), 1e-3);
        }
    }
}
