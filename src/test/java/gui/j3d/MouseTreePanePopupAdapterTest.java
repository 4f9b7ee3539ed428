/*
 * Checks that a MouseTreePanePopupAdapter on a JTree shows its popup menu on a mouse event flagged
 * as the popup trigger and not on an ordinary left press. The frame is made visible first, because
 * a Swing popup can only be placed on screen for a component that is showing; it is disposed in
 * the finally block even when an assertion fails.
 */
package gui.j3d;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTree;

import org.junit.Test;

public class MouseTreePanePopupAdapterTest {

	@Test
	public void showsTheMenuOnlyOnThePopupTrigger() {
		JPopupMenu menu = new JPopupMenu();
		menu.add("View");
		JTree tree = new JTree();
		tree.addMouseListener(new MouseTreePanePopupAdapter(menu));
		JFrame frame = new JFrame();
		frame.add(tree);
		frame.pack();
		frame.setVisible(true);
		try {
			// The eighth constructor argument, popupTrigger, is false here, so this left-button
			// press must leave the menu hidden.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
			assertFalse(menu.isVisible());
			// The same point with popupTrigger true on release, which is the event the adapter
			// must react to.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
			assertTrue(menu.isVisible());
		} finally {
			frame.dispose();
		}
	}
}
