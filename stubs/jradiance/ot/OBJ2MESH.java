package jradiance.ot;

import jradiance.common.OCTREE;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class OBJ2MESH {

    public static double mincusize;
    public static int resolu = 16384;

    /** Puts the face in the mesh cube (only counted). */
    public static void addface(OCTREE.CUBE cu, int obj) {
        cu.add();
    }
}
