package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.vecmath.Point2f;

/**
 * Paints an image at a scale, with its numbered control points (Integer to Point2f, in image
 * pixels) marked on top.
 */
public class ImagePanel extends JPanel {

	public Image originalImage;
	public HashMap controlPoints = new HashMap();
	float scale = 1.0f;
	Component parent;

	public ImagePanel(Component parent, Image image) {
		this.parent = parent;
		setImage(image);
	}

	void setImage(Image image) {
		originalImage = image;
		updateSize();
	}

	void setScale(float scale) {
		this.scale = scale;
		updateSize();
	}

	/**
	 * The panel is as large as the scaled image, so the scroll pane can scroll over it.
	 */
	void updateSize() {
		// The size is the image's pixel size times the scale, truncated: 640 wide at 1.5 gives
		// 960. revalidate lets the scroll pane pick up the new size.
		setPreferredSize(new Dimension((int) (originalImage.getWidth(parent) * scale),
				(int) (originalImage.getHeight(parent) * scale)));
		revalidate();
		repaint();
	}

	public void addControlPoint(int index, Point2f pt) {
		// The index is boxed as an Integer key, so adding an existing index replaces its point.
		controlPoints.put(index, pt);
	}

	public void removeControlPoint(int index) {
		controlPoints.remove(index);
	}

	public void clearControlPoint() {
		controlPoints.clear();
	}

	public void setControlPoint(HashMap points) {
		// Keeps the caller's map itself, so later changes to it show on the next paint.
		controlPoints = points;
	}

	public HashMap getControlPoints() {
		return controlPoints;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(originalImage, 0, 0, (int) (originalImage.getWidth(parent) * scale),
				(int) (originalImage.getHeight(parent) * scale), this);
		g.setColor(Color.RED);
		for (Iterator i = controlPoints.keySet().iterator(); i.hasNext();) {
			Object index = i.next();
			Point2f pt = (Point2f) controlPoints.get(index);
			// Control points are in image pixels, so they are scaled like the image. Each gets an
			// 8 pixel circle centred on it, labelled up and to the right.
			int x = Math.round(pt.x * scale);
			int y = Math.round(pt.y * scale);
			g.drawOval(x - 4, y - 4, 8, 8);
			g.drawString(index.toString(), x + 6, y - 6);
		}
	}
}
