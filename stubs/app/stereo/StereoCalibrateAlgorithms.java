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
     * Rotation matrix of a Rodrigues vector om (3x1: axis times angle in radians).
     * @return {R (3x3)}
     */
    public static Matrix[] rodrigues(Matrix om) {
        double[] v = { om.data[0][0], om.data[1][0], om.data[2][0] };
        double theta = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        Matrix R = new Matrix(3, 3);

        if (theta < 1e-12) {
            // R = I + [om]x
            double[][] vx = skew(v);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    R.data[i][j] = (i == j ? 1 : 0) + vx[i][j];
                }
            }
            return new Matrix[] { R };
        }

        double c = Math.cos(theta), s = Math.sin(theta);
        double[] n = { v[0] / theta, v[1] / theta, v[2] / theta };
        double[][] nx = skew(n);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                R.data[i][j] = (i == j ? c : 0) + (1 - c) * n[i] * n[j] + s * nx[i][j];
            }
        }
        return new Matrix[] { R };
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
