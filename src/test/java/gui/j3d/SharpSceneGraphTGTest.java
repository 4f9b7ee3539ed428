/*
 * Takes the first float slider in the left pane of a SharpSceneGraphTG's interface and sets it. It
 * then reads the translation back from the wrapped transform group to see the node move along x.
 */
package gui.j3d;

import static org.junit.Assert.assertEquals;

import app.RegistrationTest;

import gui.floatJScrollBar;

import java.awt.Container;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JSplitPane;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class SharpSceneGraphTGTest {

	/** The Move X slider of a node at the origin moves the node along x. */
	@Test
	public void aNodeAtTheOriginMovesAlongX() {
		TransformGroup tg = new TransformGroup();
		JSplitPane ui = (JSplitPane) new SharpSceneGraphTG("node", tg).getInterface();
		floatJScrollBar moveX = RegistrationTest.all((Container) ui.getLeftComponent(), floatJScrollBar.class).get(0);
		// A raw value of 750 is expected to place the node near 50 mm along x, with 1 mm allowed
		// either way.
		moveX.setValue(750);
		Transform3D t3d = new Transform3D();
		tg.getTransform(t3d);
		Vector3f position = new Vector3f();
		t3d.get(position);
		assertEquals(50.0f, position.x, 1.0f);
	}
}
