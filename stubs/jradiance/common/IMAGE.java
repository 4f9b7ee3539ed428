package jradiance.common;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class IMAGE {

    /** Nothing to set up for the view: no image is made. Returns null (no error). */
    public static String setview(VIEW v) {
        // Radiance's setview returns an error message for an invalid view, but this stub never
        // checks the view and always reports no error.
        return null;
    }
}
