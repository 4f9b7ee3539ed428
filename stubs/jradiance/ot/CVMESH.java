package jradiance.ot;

import jradiance.common.FVECT;
import jradiance.common.MESH;
import jradiance.common.OBJECT;
import jradiance.common.OTYPES;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class CVMESH {

    public static MESH ourmesh;

    static FVECT meshmin, meshmax;

    /** Starts a new mesh. */
    public static void cvinit(String nm) {
        ourmesh = new MESH(nm);
        meshmin = new FVECT(FVECT.FHUGE, FVECT.FHUGE, FVECT.FHUGE);
        meshmax = new FVECT(-FVECT.FHUGE, -FVECT.FHUGE, -FVECT.FHUGE);
    }

    /**
     * Adds a triangle to the mesh, and a polygon object (type 0) of it for the mesh cube.
     * Normals and texture coordinates are not kept.
     */
    public static void cvtri(int mo, FVECT v1, FVECT v2, FVECT v3, FVECT n1, FVECT n2, FVECT n3,
            double[] uv1, double[] uv2, double[] uv3) {
        ourmesh.ntris++;
        OBJECT.OBJREC o = OBJECT.objptr(OBJECT.newobject());
        o.omod = mo;
        o.otype = (short) OTYPES.otype("polygon");
        o.oname = ourmesh.name + "_tri" + ourmesh.ntris;
        o.oargs.nfargs = 9;
        o.oargs.farg = new double[9];
        FVECT[] v = { v1, v2, v3 };
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < 3; i++) {
                o.oargs.farg[3 * k + i] = v[k].data[i];
                meshmin.data[i] = Math.min(meshmin.data[i], v[k].data[i]);
                meshmax.data[i] = Math.max(meshmax.data[i], v[k].data[i]);
            }
        }
    }

    /** Sets the mesh cube around its triangles. */
    public static void cvmeshbounds() {
        for (int i = 0; i < 3; i++) {
            ourmesh.mcube.cusize = Math.max(ourmesh.mcube.cusize, meshmax.data[i] - meshmin.data[i] + 2 * OCONV.OMARGIN);
        }
        for (int i = 0; i < 3; i++) {
            ourmesh.mcube.cuorg.data[i] = (meshmax.data[i] + meshmin.data[i] - ourmesh.mcube.cusize) * 0.5;
        }
    }

    /** The finished mesh. */
    public static MESH cvmesh() {
        return ourmesh;
    }
}
