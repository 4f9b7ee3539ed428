package loaders;

import java.awt.Image;
import java.io.IOException;

/**
 * An image read from the bytes of an image file.
 */
public interface ImageStream {

    /**
     * Builds the image from the complete bytes of a file. getImage then returns it.
     */
    void createImage(byte[] data) throws IOException;

    Image getImage();
}
