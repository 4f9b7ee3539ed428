package jradiance.common;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class MESH {

    /** a placed mesh: its transform and the mesh */
    public static class MESHINST {
        public XF.FULLXF x = new XF.FULLXF();
        public MESH msh;
    }

    public String name;
    public OCTREE.CUBE mcube = new OCTREE.CUBE(new FVECT(0, 0, 0), 0, OCTREE.EMPTY);
    public int ntris = 0;

    public MESH(String name) {
        this.name = name;
    }
}
