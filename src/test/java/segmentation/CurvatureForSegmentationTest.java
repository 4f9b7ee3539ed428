package segmentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import graph.MeshGraph;

import math.Matrix;

import org.junit.Test;

public class CurvatureForSegmentationTest {

    /**
     * A ball of radius 10 mm, 24 vertices round and 12 from pole to pole: every vertex gets the
     * ball's outward normal, and on the equator both principal curvatures and the mean curvature
     * bend away from that normal, as a ball's do.
     */
    @Test
    public void curvatureOfABallBendsAwayFromItsOutwardNormals() {
        MeshGraph g = PaintSegmentationTest.ball(10, 24, 12);
        float[] c = g.getGeometry().getGeometryUpdater().updateCoords;
        for (int v = 0; v < c.length / 3; v++) {
            Matrix[] k = CurvatureForSegmentation.curvatureForSegmentation(v, g.getGeometry(), g);
            // Row 2 of k[1] dotted with the position over the radius 10: this is 1 when that row
            // is the outward unit normal.
            double out = (k[1].data[2][0] * c[3 * v] + k[1].data[2][1] * c[3 * v + 1]
                    + k[1].data[2][2] * c[3 * v + 2]) / 10;
            assertEquals("normal at vertex " + v, 1, out, 1e-3);
        }
        // Vertex 1 + 5 * 24 is the first of the sixth ring, at th = pi * 6 / 12, the equator.
        Matrix[] k = CurvatureForSegmentation.curvatureForSegmentation(1 + 5 * 24, g.getGeometry(), g);
        // Negative values mean the surface bends away from the outward normal.
        assertTrue("k1 " + k[0].data[0][0], k[0].data[0][0] < 0);
        assertTrue("k2 " + k[0].data[0][1], k[0].data[0][1] < 0);
        assertTrue("mean " + k[0].data[0][3], k[0].data[0][3] < 0);
    }
}
