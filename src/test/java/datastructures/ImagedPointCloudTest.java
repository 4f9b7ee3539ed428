package datastructures;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Vector3d;

import math.Matrix;

import org.junit.Test;

public class ImagedPointCloudTest {

    @Test
    public void upsideDownScanWithNorthAlongPlusXIsTurnedOver() {
        // x, y, z in mm and an 11-bit intensity per row
        Matrix pts = new Matrix(new double[][] { { 120, -40, 15, 900 }, { -35, 60, 250, 1500 } });
        ImagedPointCloud cloud = new ImagedPointCloud(8, 8);
        cloud.setData(pts);
        // up is -Z and north +X: a half turn about X, then a half turn about Z
        cloud.transformToNESWCoordSys(new Vector3d(0, 0, -1), new Vector3d(1, 0, 0));
        // Half turn about X: (x, y, z) -> (x, -y, -z). Half turn about Z: -> (-x, -y, z) combined
        // gives (120, -40, 15) -> (-120, -40, -15).
        assertEquals(-120, pts.data[0][0], 1e-9);
        assertEquals(-40, pts.data[0][1], 1e-9);
        assertEquals(-15, pts.data[0][2], 1e-9);
        // The second row's z goes 250 -> -250 the same way.
        assertEquals(-250, pts.data[1][2], 1e-9);
    }
}
