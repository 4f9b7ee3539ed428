package jradiance.common;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class VIEW {
    /** 'v' perspective, 'l' parallel */
    public int type;
    public FVECT vp, vdir, vup;
    /** horizontal and vertical field of view, degrees */
    public double horiz, vert;

    public String toString() {
        return "type " + (char) type + ", vp " + vp + ", vdir " + vdir + ", vup " + vup + ", fov " + horiz + " x " + vert;
    }
}
