package loaders;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Reads any image format ImageIO knows (PNG, JPEG, GIF, BMP); getImage is null until an image
 * was read.
 */
public class DefaultImageStream implements ImageStream {

    protected Image image = null;

    public void createImage(byte[] data) throws IOException {
        // ImageIO.read returns null for a format it does not know, so image becomes null without
        // an exception.
        image = ImageIO.read(new ByteArrayInputStream(data));
    }

    public Image getImage() {
        return image;
    }
}
