package jradiance.common;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class URAND {

    /** No sampling is done, so no random table is made. */
    public static void initurand(int size) {
    }
}
