package jradiance.rt;

import java.util.Random;

import jradiance.common.OCTREE;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class RAYCALLS {

    public static double shadthresh, shadcert, srcsizerat, specthresh, specjitter, minweight, ambacc;
    public static int directrelay, vspretest, maxdepth, ambres, ambdiv, ambssamp;
    public static OCTREE.CUBE thescene;
    public static Random randsrc;
    public static int nsceneobjs;
}
