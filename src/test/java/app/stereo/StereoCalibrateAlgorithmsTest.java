package app.stereo;

import static org.junit.Assert.assertEquals;

import math.Matrix;

import org.junit.Test;

public class StereoCalibrateAlgorithmsTest {

    static Matrix vec(double x, double y, double z) {
        Matrix m = new Matrix(3, 1);
        m.data[0][0] = x;
        m.data[1][0] = y;
        m.data[2][0] = z;
        return m;
    }

    @Test
    public void quarterTurnAboutZ() {
        Matrix r = StereoCalibrateAlgorithms.rodrigues(vec(0, 0, Math.PI / 2))[0];
        double[][] expected = { { 0, -1, 0 }, { 1, 0, 0 }, { 0, 0, 1 } };
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                assertEquals(expected[i][j], r.data[i][j], 1e-12);
            }
        }
    }

    @Test
    public void derivativeMatchesFiniteDifferences() {
        double h = 1e-6;
        for (double[] om : new double[][] { { 0.3, -0.2, 0.5 }, { 0, 0, 0 } }) {
            Matrix dR = StereoCalibrateAlgorithms.rodrigues(vec(om[0], om[1], om[2]))[1];
            for (int k = 0; k < 3; k++) {
                double[] p = om.clone(), m = om.clone();
                p[k] += h;
                m[k] -= h;
                Matrix rp = StereoCalibrateAlgorithms.rodrigues(vec(p[0], p[1], p[2]))[0];
                Matrix rm = StereoCalibrateAlgorithms.rodrigues(vec(m[0], m[1], m[2]))[0];
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        assertEquals((rp.data[i][j] - rm.data[i][j]) / (2 * h), dR.data[3 * i + j][k], 1e-7);
                    }
                }
            }
        }
    }
}
