package jradiance.rt;

import jradiance.common.OBJECT;
import jradiance.common.OTYPES;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class SOURCE {

    public static int nsources = 0;

    /** Counts the objects whose modifier is a light or a glow. */
    public static void marksources() {
        nsources = 0;
        for (int i = 0; i < OBJECT.nobjects; i++) {
            int mod = OBJECT.objptr(i).omod;
            if (mod >= 0) {
                int type = OBJECT.objptr(mod).otype;
                // Radiance also counts spotlight and illum sources.
                if (type == OTYPES.otype("light") || type == OTYPES.otype("glow")) {
                    nsources++;
                }
            }
        }
    }
}
