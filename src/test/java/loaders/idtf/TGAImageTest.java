/*
 * Writes a two-pixel texture with IDTFFileWriter.writeTEXTURE_FILE and compares the whole file
 * against an expected byte array. The image's raster bytes appear in the file in the order the
 * raster holds them.
 */
package loaders.idtf;

import static org.junit.Assert.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TGAImageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void textureFileIsTopToBottomTargaOfTheRasterBytes() throws Exception {
        // TYPE_3BYTE_BGR keeps each pixel as bytes blue, green, red.
        BufferedImage bi = new BufferedImage(2, 1, BufferedImage.TYPE_3BYTE_BGR);
        // Stored in the raster as 0x33, 0x22, 0x11.
        bi.setRGB(0, 0, 0x112233);
        bi.setRGB(1, 0, 0x445566);
        Texture2D t = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, 2, 1);
        t.setImage(0, new ImageComponent2D(ImageComponent2D.FORMAT_RGB, bi, true, false));
        // The directory is passed with a trailing separator, and the file name is given
        // separately.
        new IDTFFileWriter().writeTEXTURE_FILE(t, tmp.getRoot().getPath() + File.separator, "t.tga");
        byte[] tga = Files.readAllBytes(new File(tmp.getRoot(), "t.tga").toPath());
        // An 18-byte fixed header, then pixel 0 and pixel 1 in raster (blue, green, red) order,
        // with nothing after them.
        assertArrayEquals(new byte[] { 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0, 24, 0x20,
                0x33, 0x22, 0x11, 0x66, 0x55, 0x44 }, tga);
    }
}
