package app.stereo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import math.Matrix;

/*
 * Stand-in for the camera of a calibration program that is not part of this tree: the
 * camera's parameters, and a reader of plain calibration files. A file has lines
 * "key values..." ('#' starts a comment); "camera" starts a camera, followed by any of
 * "rotation rx ry rz" (Rodrigues vector), "translation tx ty tz", "focal fx fy",
 * "center cx cy", "distortion k1 .. k5" (up to five) and "skew alpha".
 */
public class Camera {

    /** the calibration points and poses, one entry per image */
    public static class Features {
        public Matrix[] pts2D, pts3D, omkk, Tkk;
        public int[] imgWidth, imgHeight;
        public boolean[] active;
    }

    public Vector3d rodriguesOrientation = new Vector3d();
    public Vector3d translation = new Vector3d();
    public Vector2d focalDistance = new Vector2d();
    public Point2d ccd_center = new Point2d();
    public double[] radial_distortion_coeffs = new double[5];
    public double pixelSkewAngle = 0;
    public Features features = new Features();

    /** The cameras of a calibration file, null when it has none. */
    public static Camera[] readCameraCalibrationFile(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        ArrayList<Camera> cameras = new ArrayList<Camera>();
        Camera c = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.replaceAll("#.*", "").trim();
            if (line.length() == 0) {
                continue;
            }
            String[] w = line.split("\\s+");
            if (w[0].equals("camera")) {
                cameras.add(c = new Camera());
                continue;
            }
            if (c == null) {
                throw new IOException("\"camera\" expected before: " + line);
            }
            double[] v = new double[w.length - 1];
            for (int i = 0; i < v.length; i++) {
                v[i] = Double.parseDouble(w[i + 1]);
            }
            if (w[0].equals("rotation")) {
                c.rodriguesOrientation.set(v[0], v[1], v[2]);
            } else if (w[0].equals("translation")) {
                c.translation.set(v[0], v[1], v[2]);
            } else if (w[0].equals("focal")) {
                c.focalDistance.set(v[0], v[1]);
            } else if (w[0].equals("center")) {
                c.ccd_center.set(v[0], v[1]);
            } else if (w[0].equals("distortion")) {
                System.arraycopy(v, 0, c.radial_distortion_coeffs, 0, v.length);
            } else if (w[0].equals("skew")) {
                c.pixelSkewAngle = v[0];
            } else {
                throw new IOException("unknown key: " + w[0]);
            }
        }
        return cameras.isEmpty() ? null : cameras.toArray(new Camera[cameras.size()]);
    }

    public String toString() {
        return "rotation " + rodriguesOrientation + "\ntranslation " + translation + "\nfocal " + focalDistance
                + "\ncenter " + ccd_center + "\ndistortion " + java.util.Arrays.toString(radial_distortion_coeffs)
                + "\nskew " + pixelSkewAngle;
    }
}
