package gui.j3d;

import static org.junit.Assert.assertTrue;

import datastructures.listenable.ListenableTransformGroup;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.swing.tree.TreePath;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class TransformHistoryListenerTest {

	static Transform3D at(double x) {
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(x, 0, 0));
		return t;
	}

	/** An object moved after undo, undo, redo steps back to where it was, not to the undone move. */
	@Test
	public void aMoveAfterRedoDropsTheStatesStillAhead() {
		ListenableTransformGroup tg = new ListenableTransformGroup();
		BranchGroup bg = new BranchGroup();
		tg.addChild(bg);
		TransformHistoryListener history = new TransformHistoryListener();
		tg.addListener(history);
		SceneGraphTreePane pane = new SceneGraphTreePane(100, 100);
		UndoRedoButtonPanel panel = new UndoRedoButtonPanel(pane);
		panel.addTransformListener(history);
		SharpSceneGraphBG node = new SharpSceneGraphBG("object", bg);
		node.setUserObject(bg);
		pane.root.add(node);
		pane.tree.setSelectionPath(new TreePath(new Object[] { pane.root, node }));

		tg.fireChangeEvent(); // as RenderFrame records a new data set's place
		for (int x = 10; x <= 30; x += 10)
			tg.setTransform(at(x));
		panel.undo.doClick(0);
		panel.undo.doClick(0);
		panel.redo.doClick(0);
		Transform3D t = new Transform3D();
		tg.getTransform(t);
		assertTrue("redone to 20 mm", t.epsilonEquals(at(20), 1e-9));
		tg.setTransform(at(50));
		panel.undo.doClick(0);
		tg.getTransform(t);
		assertTrue("undone to 20 mm, not to 30 mm", t.epsilonEquals(at(20), 1e-9));
		// after an undo, a move still keeps the state it leaves
		tg.setTransform(at(60));
		panel.undo.doClick(0);
		tg.getTransform(t);
		assertTrue("undone to 20 mm again", t.epsilonEquals(at(20), 1e-9));
	}
}
