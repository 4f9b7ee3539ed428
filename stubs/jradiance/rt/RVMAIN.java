package jradiance.rt;

import jradiance.common.VIEW;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class RVMAIN {

    public static VIEW ourview;
}
