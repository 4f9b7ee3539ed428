package jradiance.common;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class OCTREE {

    public static final int EMPTY = -1;

    public static CUBE thescene;

    /** A cube of space; cutree keeps how many objects were put in it (EMPTY when none). */
    public static class CUBE {
        public FVECT cuorg;
        public double cusize;
        public int cutree;

        public CUBE(FVECT cuorg, double cusize, int cutree) {
            this.cuorg = cuorg;
            this.cusize = cusize;
            this.cutree = cutree;
        }

        /** Counts one more object put in this cube. */
        public void add() {
            cutree = (cutree == EMPTY) ? 1 : cutree + 1;
        }
    }

    /** No tree is built, so there is nothing to merge. */
    public static int combine(int ot) {
        return ot;
    }
}
