package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gui.j3d.MouseImagePointAdapter;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.vecmath.Point2f;

import org.junit.Test;

public class ImagePaneTest {

	static MouseEvent press(ImagePane pane, int x, int y, int button) {
		// One click, and not flagged as a popup trigger.
		return new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0, button, x, y, 1, false);
	}

	// a missed mask pixel opens a message dialog that waits for a click
	@Test(timeout = 10000)
	public void pickedPointsAreStoredInImagePixelsWhereTheMaskIsSet() {
		ImagePane pane = new ImagePane(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB));
		// At scale 2, screen point (50, 10) is image pixel (25, 5), and the 30-pixel-wide image is
		// laid out 60 wide.
		pane.setScale(2.0f);
		// a wide mask with one mapped pixel at x 25, y 5: a column-major read would miss it
		BufferedImage mask = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		mask.setRGB(25, 5, 0xffffff);
		MouseImagePointAdapter adapter = new MouseImagePointAdapter(pane);
		adapter.setMaskImage(mask);

		adapter.mousePressed(press(pane, 50, 10, InputEvent.BUTTON1_MASK));
		assertEquals(new Point2f(25, 5), pane.getImagePanel().getControlPoints().get(0));
		assertEquals(60, pane.getImagePanel().getPreferredSize().width);

		// A right-button press at screen (52, 12), which is image pixel (26, 6), must leave no
		// control points.
		adapter.mousePressed(press(pane, 52, 12, InputEvent.BUTTON3_MASK));
		assertTrue(pane.getImagePanel().getControlPoints().isEmpty());
	}
}
