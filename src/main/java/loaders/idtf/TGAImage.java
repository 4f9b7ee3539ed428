/*
 * Writes an uncompressed true-colour TGA file: an 18-byte header built from the size and pixel
 * layout, followed by the pixel bytes exactly as given.
 */
package loaders.idtf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Uncompressed true-colour Targa image made from raw pixel bytes (BGR, or BGRA with alpha).
 */
class TGAImage {

    private byte[] header = new byte[18];
    private ByteBuffer data;

    private TGAImage() {
    }

    static TGAImage createFromData(int width, int height, boolean hasAlpha, boolean topToBottom, ByteBuffer data) {
        TGAImage tga = new TGAImage();
        tga.header[2] = 2; // uncompressed true colour
        // Width and height are stored as 16-bit little-endian values, keeping only the low 16
        // bits. For example, width 640 gives byte 12 = 128 and byte 13 = 2.
        tga.header[12] = (byte) width;
        tga.header[13] = (byte) (width >> 8);
        tga.header[14] = (byte) height;
        tga.header[15] = (byte) (height >> 8);
        tga.header[16] = (byte) (hasAlpha ? 32 : 24);
        // The low bits give the alpha bits per pixel, and 0x20 marks the first stored row as the
        // top row.
        tga.header[17] = (byte) ((hasAlpha ? 8 : 0) | (topToBottom ? 0x20 : 0));
        tga.data = data;
        return tga;
    }

    void write(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(header);
        // duplicate leaves data's position untouched, so write can run again. The bytes from the
        // current position up to the limit are written.
        ByteBuffer pixels = data.duplicate();
        byte[] bytes = new byte[pixels.remaining()];
        pixels.get(bytes);
        out.write(bytes);
        out.close();
    }
}
