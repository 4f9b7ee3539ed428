package loaders;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Saves an image as a 24-bit Windows bitmap.
 */
public class BMPFile {

    /**
     * Writes the top-left width x height pixels of the image to the file. Errors are reported,
     * not thrown.
     */
    public void saveBitmap(String file, BufferedImage image, int width, int height) {
        // A 3-byte BGR copy gives the 24-bit layout with no alpha. Source pixels beyond width x
        // height are cut, and any uncovered area stays black.
        BufferedImage bgr = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        bgr.getGraphics().drawImage(image, 0, 0, null);
        try {
            ImageIO.write(bgr, "bmp", new File(file));
        } catch (IOException e) {
            System.err.println("Error saving bitmap " + file + ": " + e.getMessage());
        }
    }
}
