package gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Draws the small icons of the scene graph tree: a mesh glyph for surfaces and a colour swatch
 * for flat coloured shapes.
 */
public class GeometricIconGenerator {

	static final int SIZE = 16;

	/**
	 * A small triangle mesh: a square split into four triangles around its centre.
	 */
	public static ImageIcon makeImageIcon() {
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The corners are inset one pixel, so the square runs from 1 to 14 and its outline stays
		// inside the 16 pixel image.
		int[] xs = { 1, SIZE - 2, SIZE - 2, 1 };
		int[] ys = { 1, 1, SIZE - 2, SIZE - 2 };
		g.setColor(new Color(160, 190, 230));
		g.fillPolygon(xs, ys, 4);
		g.setColor(new Color(40, 60, 120));
		g.drawPolygon(xs, ys, 4);
		// The two diagonals split the square into four triangles meeting at the centre.
		g.drawLine(1, 1, SIZE - 2, SIZE - 2);
		g.drawLine(SIZE - 2, 1, 1, SIZE - 2);
		g.dispose();
		return new ImageIcon(image);
	}

	/**
	 * A square filled with the colour, outlined in black.
	 */
	public static ImageIcon makeSquareImageIcon(Color color) {
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(1, 1, SIZE - 2, SIZE - 2);
		g.setColor(Color.BLACK);
		// drawRect covers width plus one pixel, so SIZE - 3 makes the outline span 1 to 14, the
		// same as the fill.
		g.drawRect(1, 1, SIZE - 3, SIZE - 3);
		g.dispose();
		return new ImageIcon(image);
	}
}
