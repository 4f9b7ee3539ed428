package app;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Static helpers to turn data arrays into images and to scale, convert and read images.
 */
public class ImageProcessor {

	/**
	 * Grey image of data[row][column], its values scaled from their minimum and maximum to
	 * 0..255 (all 0 when every value is equal).
	 */
	public static BufferedImage render(float[][] data) {
		int height = data.length;
		// Needs at least one row. Every row is read as data[0]'s width.
		int width = data[0].length;
		float min = data[0][0], max = data[0][0];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				min = Math.min(min, data[y][x]);
				max = Math.max(max, data[y][x]);
			}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		float range = max - min;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				// Worked example: min 10, max 20 and value 15 give round(127.5) = 128.
				int grey = range > 0 ? Math.round((data[y][x] - min) / range * 255.0f) : 0;
				image.getRaster().setSample(x, y, 0, grey);
			}
		return image;
	}

	/**
	 * The image scaled by sx and sy; hint is a RenderingHints interpolation value, or null for
	 * the default.
	 */
	public static BufferedImage scaleImage(float sx, float sy, BufferedImage image, Object hint) {
		// For example, width 100 with sx 0.333 gives 33. A size rounding to 0 is not a valid
		// BufferedImage size.
		int width = Math.round(image.getWidth() * sx);
		int height = Math.round(image.getHeight() * sy);
		// TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so such images scale into
		// ARGB.
		int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
		BufferedImage scaled = new BufferedImage(width, height, type);
		Graphics2D g = scaled.createGraphics();
		if (hint != null)
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}

	/**
	 * The pixels as ARGB ints, row after row.
	 */
	public static int[] getDataInts(Image image) {
		BufferedImage bi = toBufferedImage(image);
		int width = bi.getWidth();
		int height = bi.getHeight();
		// The scan width equals the image width, so pixel (x,y) is at y*width + x.
		return bi.getRGB(0, 0, width, height, null, 0, width);
	}

	/**
	 * The image itself when it is a BufferedImage, else an ARGB copy of it.
	 */
	public static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		// ImageIcon waits for the image to load, so its width and height are known rather than -1.
		image = new ImageIcon(image).getImage();
		BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}
}
