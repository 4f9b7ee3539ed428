package jradiance.ot;

import jradiance.common.OCTREE;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class OCONV {

    public static final double OMARGIN = 1e-4;
    public static double mincusize;
    public static int resolu = 16384;

    /** Puts the object in the scene cube (only counted). */
    public static void addobject(OCTREE.CUBE cu, int obj) {
        cu.add();
    }
}
