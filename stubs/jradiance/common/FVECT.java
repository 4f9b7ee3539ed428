package jradiance.common;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class FVECT {

    public static final double FHUGE = 1e10;
    public static final double FTINY = 1e-7;

    public double[] data = new double[3];

    public FVECT() {
    }

    public FVECT(double x, double y, double z) {
        data[0] = x;
        data[1] = y;
        data[2] = z;
    }

    /** Scales v to unit length; returns its former length. */
    public static double normalize(FVECT v) {
        double len = Math.sqrt(v.data[0] * v.data[0] + v.data[1] * v.data[1] + v.data[2] * v.data[2]);
        if (len > 0) {
            for (int i = 0; i < 3; i++) {
                v.data[i] /= len;
            }
        }
        return len;
    }

    public String toString() {
        return "(" + data[0] + ", " + data[1] + ", " + data[2] + ")";
    }
}
