/*
 * Writes a small alpha image through BMPFile.saveBitmap and reads it back with ImageIO, checking
 * that width, height and a pixel colour survive.
 */
package loaders;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageFilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bitmapKeepsSizeAndColoursOfAnAlphaImage() throws Exception {
        BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
        // Opaque red in the bottom-right pixel (3, 2), the last corner, so a wrong row order or
        // width would move it.
        img.setRGB(3, 2, 0xffff0000);
        File f = new File(tmp.getRoot(), "cap.bmp");
        new BMPFile().saveBitmap(f.getPath(), img, 4, 3);
        BufferedImage back = ImageIO.read(f);
        assertEquals(4, back.getWidth());
        assertEquals(3, back.getHeight());
        // Only the low 24 colour bits are compared, so the test holds whatever alpha the read-back
        // image reports.
        assertEquals(0xff0000, back.getRGB(3, 2) & 0xffffff);
    }
}
