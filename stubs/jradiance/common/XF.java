package jradiance.common;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class XF {

    /** the scale factor */
    public double sca = 1.0;

    /** a forward and a backward transform */
    public static class FULLXF {
        public XF f = new XF();
        public XF b = new XF();
    }

    /** Sets fx to the identity; transform arguments are not read. Returns the count used. */
    public static int fullxf(FULLXF fx, int ac, String[] av) {
        fx.f.sca = 1.0;
        fx.b.sca = 1.0;
        // Always 0, unlike Radiance's parsed-argument count.
        return 0;
    }
}
