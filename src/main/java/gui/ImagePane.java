/*
 * Wraps an ImagePanel in a scroll pane and passes scale and image changes on to it; the panel
 * resizes itself to the scaled image, so the scroll bars follow each zoom or new image.
 */
package gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JScrollPane;

/**
 * Scroll pane over an ImagePanel, zoomed by its scale.
 */
public class ImagePane extends JScrollPane {

	ImagePanel imagePanel;

	public ImagePane(Image image) {
		this(null, image);
	}

	public ImagePane(Component parent, Image image) {
		imagePanel = new ImagePanel(parent, image);
		setViewportView(imagePanel);
	}

	/**
	 * Sets the viewport's preferred size apart from the image size, so a larger image scrolls
	 * inside this width and height.
	 */
	public ImagePane(Component parent, BufferedImage image, int width, int height) {
		this(parent, image);
		setPreferredSize(new Dimension(width, height));
	}

	public float getScale() {
		return imagePanel.scale;
	}

	public void setScale(float scale) {
		imagePanel.setScale(scale);
	}

	public void setOriginalImage(Image image) {
		imagePanel.setImage(image);
	}

	public ImagePanel getImagePanel() {
		return imagePanel;
	}
}
