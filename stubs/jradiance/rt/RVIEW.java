package jradiance.rt;

import java.util.TreeMap;

import jradiance.common.OBJECT;
import jradiance.common.OTYPES;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class RVIEW {

    /** Reports what would be rendered: the objects, the light sources, the scene cube and the view. */
    public static void rview() {
        TreeMap<String, Integer> counts = new TreeMap<String, Integer>();
        for (int i = 0; i < OBJECT.nobjects; i++) {
            int type = OBJECT.objptr(i).otype;
            String name = (type >= 0) ? OTYPES.ofun[type].funame : "unknown";
            counts.put(name, counts.containsKey(name) ? counts.get(name) + 1 : 1);
        }
        System.out.println("Ray tracer stand-in, no image rendered. Received " + OBJECT.nobjects + " objects " + counts
                + ", " + SOURCE.nsources + " light sources, scene cube at " + RAYCALLS.thescene.cuorg + " size "
                + RAYCALLS.thescene.cusize + " holding " + Math.max(RAYCALLS.thescene.cutree, 0)
                + " objects, view " + RVMAIN.ourview);
    }
}
