/*
 * A Swing panel wraps a tabbed pane: each addPane call appends a component as a new tab and titles
 * it by a running count, and clearPane removes all tabs together.
 */
package gui.j3d;

import app.Renderer;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class SceneGraphComponentPane extends JPanel {

	int numPanes = 0;
	String title;

	private JSplitPane splitPane;
	private JTabbedPane objectPane;
	private Renderer canvas3D;

	public SceneGraphComponentPane(int width, int height, Renderer canvas3D) {
		super(new BorderLayout());

		this.canvas3D = canvas3D;
		this.objectPane = new JTabbedPane();

		Dimension minimumSize = new Dimension(width, height / 3);
		// The tabs' preferred height is a quarter of the given height, e.g. 800 gives 200.
		Dimension preferredSize = new Dimension(width, height / 4);
		objectPane.setPreferredSize(preferredSize);
		add (objectPane);
	}

	public void addPane (JComponent newJComponent, String name) {
		objectPane.add(newJComponent);
		// The new tab is appended last, so its index equals numPanes before the increment; the
		// third pane gets index 2.
		objectPane.setTitleAt(numPanes, name);
		numPanes++;
	}

	public void clearPane() {
		// The counter is reset together with removeAll, so the next pane is titled at index 0.
		numPanes = 0;
		objectPane.removeAll();
	}

} // class
