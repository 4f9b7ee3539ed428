/*
 * Checks that interpretScanData drops timed-out readings and puts every other reading at its
 * measured distance from the origin.
 */
package algorithms.surfacedatastructure;

import static org.junit.Assert.assertEquals;

import math.Matrix;

import org.junit.Test;

public class SurfaceDataInterpreterTest {

    @Test
    public void timedOutReadingsAddNoPointsAtTheOrigin() {
        // 360 readings of a wall 200 mm away; every tenth one timed out.
        Matrix scan = new Matrix(360, 10);
        for (int j = 0; j < scan.getRows(); j++) {
            scan.data[j][2] = 200;
            scan.data[j][4] = 100;
            scan.data[j][6] = 2 * Math.PI * j / 36.0;
            // Rows 0, 10, ..., 350 are marked timed out, 36 of 360, which leaves the 324 points
            // expected below.
            scan.data[j][8] = j % 10 == 0 ? 1 : 0;
        }
        Matrix points = SurfaceDataInterpreter.interpretScanData(new Matrix[] { scan }, new String[] { "scan" })[0];
        assertEquals(324, points.getRows());
        for (int i = 0; i < points.getRows(); i++)
            assertEquals(200, Math.sqrt(points.data[i][0] * points.data[i][0] + points.data[i][1] * points.data[i][1] + points.data[i][2] * points.data[i][2]), 1e-6);
    }
}
