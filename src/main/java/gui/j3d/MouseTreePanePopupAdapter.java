package gui.j3d;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows the given popup menu where the popup trigger (a right click on most platforms) is
 * pressed or released over the tree pane.
 */
public class MouseTreePanePopupAdapter extends MouseAdapter {

	JPopupMenu popup;

	public MouseTreePanePopupAdapter(JPopupMenu popup) {
		this.popup = popup;
	}

	/**
	 * Both press and release are checked because platforms differ in which of them is the popup
	 * trigger.
	 */
	public void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	private void showPopup(MouseEvent e) {
		if (e.isPopupTrigger())
			popup.show(e.getComponent(), e.getX(), e.getY());
	}
}
