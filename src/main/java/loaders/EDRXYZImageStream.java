package loaders;

import java.awt.image.BufferedImage;

/**
 * An image with an x, y and z value per pixel, kept as consecutive bands of width times height
 * floats.
 */
public class EDRXYZImageStream extends DefaultImageStream {

    private String name;
    private float[] xyz = null;
    private int bands = 0;

    public EDRXYZImageStream(BufferedImage image, String name) {
        this.image = image;
        this.name = name;
    }

    /**
     * xyz holds bands consecutive blocks of width times height floats. The image replaces the one
     * given at construction.
     */
    public void setData(BufferedImage image, float[] xyz, int bands) {
        this.image = image;
        this.xyz = xyz;
        this.bands = bands;
    }
}
