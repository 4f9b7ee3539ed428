package jradiance.ot;

import java.io.IOException;

import jradiance.common.FVECT;
import jradiance.common.MESH;
import jradiance.common.OBJECT;
import jradiance.common.OCTREE;
import jradiance.common.OTYPES;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class BBOX {

    /** Grows the box bbmin..bbmax by a polygon's vertices or a mesh's cube. */
    public static void add2bbox(OBJECT.OBJREC o, FVECT bbmin, FVECT bbmax) throws IOException {
        // Other types leave the box unchanged; Radiance also bounds spheres, cones, rings.
        if (o.os instanceof MESH.MESHINST) {
            OCTREE.CUBE cu = ((MESH.MESHINST) o.os).msh.mcube;
            for (int i = 0; i < 3; i++) {
                bbmin.data[i] = Math.min(bbmin.data[i], cu.cuorg.data[i]);
                bbmax.data[i] = Math.max(bbmax.data[i], cu.cuorg.data[i] + cu.cusize);
            }
        } else if (o.otype == OTYPES.otype("polygon")) {
            for (int i = 0; i < o.oargs.nfargs; i++) {
                bbmin.data[i % 3] = Math.min(bbmin.data[i % 3], o.oargs.farg[i]);
                bbmax.data[i % 3] = Math.max(bbmax.data[i % 3], o.oargs.farg[i]);
            }
        }
    }
}
