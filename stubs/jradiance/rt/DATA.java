package jradiance.rt;

import java.awt.image.BufferedImage;
import java.util.HashMap;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class DATA {

    static HashMap<String, BufferedImage> pictures = new HashMap<String, BufferedImage>();

    /** Keeps the picture under the name fname. */
    public static void getpict(String fname, BufferedImage img) {
        pictures.put(fname, img);
    }
}
