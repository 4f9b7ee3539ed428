package app.stereo;

import app.JMiner;

import math.Matrix;

/*
 * Stand-in for the calibration algorithms of a calibration program that is not part of this
 * tree: rodrigues() is real, goCalibOptimIter() does not calibrate.
 */
public class StereoCalibrateAlgorithms {

    JMiner miner;

    public StereoCalibrateAlgorithms(JMiner miner) {
        this.miner = miner;
    }

    /**
     * Rotation matrix of a Rodrigues vector om (3x1 or 1x3: axis times angle in radians).
     * @return {R (3x3), dR/dom (9x3, row 3*i+j holding the derivative of R[i][j])}
     */
    public static Matrix[] rodrigues(Matrix om) {
        double[] v = (om.getRows() == 3) ? new double[] { om.data[0][0], om.data[1][0], om.data[2][0] }
                : om.data[0].clone();
        double theta = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        Matrix R = new Matrix(3, 3);
        Matrix dR = new Matrix(9, 3);
        double[][] vx = skew(v);

        if (theta < 1e-12) {
            // R = I + [om]x, whose derivative along om_k is [e_k]x
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    R.data[i][j] = (i == j ? 1 : 0) + vx[i][j];
                }
            }
            for (int k = 0; k < 3; k++) {
                double[] e = new double[3];
                e[k] = 1;
                double[][] ex = skew(e);
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        dR.data[3 * i + j][k] = ex[i][j];
                    }
                }
            }
            return new Matrix[] { R, dR };
        }

        double c = Math.cos(theta), s = Math.sin(theta);
        double[] n = { v[0] / theta, v[1] / theta, v[2] / theta };
        double[][] nx = skew(n);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                R.data[i][j] = (i == j ? c : 0) + (1 - c) * n[i] * n[j] + s * nx[i][j];
            }
        }
        // dR/dom_k = (om_k [om]x + [om x (I - R) e_k]x) R / theta^2
        for (int k = 0; k < 3; k++) {
            double[] w = new double[3];
            for (int i = 0; i < 3; i++) {
                w[i] = (i == k ? 1 : 0) - R.data[i][k];
            }
            double[][] wx = skew(new double[] { v[1] * w[2] - v[2] * w[1], v[2] * w[0] - v[0] * w[2],
                    v[0] * w[1] - v[1] * w[0] });
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    double sum = 0;
                    for (int m = 0; m < 3; m++) {
                        sum += (v[k] * vx[i][m] + wx[i][m]) * R.data[m][j];
                    }
                    dR.data[3 * i + j][k] = sum / (theta * theta);
                }
            }
        }
        return new Matrix[] { R, dR };
    }

    private static double[][] skew(double[] v) {
        return new double[][] { { 0, -v[2], v[1] }, { v[2], 0, -v[0] }, { -v[1], v[0], 0 } };
    }

    /**
     * Does not calibrate: the camera keeps its parameters and each image gets a zero pose
     * (omkk, Tkk), so the caller's report runs.
     */
    public void goCalibOptimIter(Camera camera, int flags) {
        int n = camera.features.pts2D.length;
        camera.features.omkk = new Matrix[n];
        camera.features.Tkk = new Matrix[n];
        for (int i = 0; i < n; i++) {
            camera.features.omkk[i] = new Matrix(3, 1);
            camera.features.Tkk[i] = new Matrix(3, 1);
        }
        System.out.println("Calibration stand-in: no calibration is computed.");
    }
}
