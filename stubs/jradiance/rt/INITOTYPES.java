package jradiance.rt;

import jradiance.common.OTYPES;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class INITOTYPES {

    /** the default handler while rays are traced */
    public static class o_default extends OTYPES.OFUNC {
    }

    /** No rays are traced, so no type gets a tracer of its own. */
    public static void initotypes_raytrace() {
    }
}
