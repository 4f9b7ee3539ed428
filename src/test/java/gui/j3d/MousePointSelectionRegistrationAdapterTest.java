package gui.j3d;

import static org.junit.Assert.assertEquals;

import app.RegistrationTest;
import app.RenderFrame;
import app.Renderer;

import java.awt.Canvas;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.BranchGroup;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

public class MousePointSelectionRegistrationAdapterTest {

	/** Listeners see the mode of the button just pressed: a left press after a middle one selects. */
	@Test(timeout = 60000)
	public void listenersSeeTheModeOfThePressedButton() {
		// middle, left, right, left; made before the window opens, as the first MouseEvent takes the AWT lock
		List<MouseEvent> presses = new ArrayList<MouseEvent>();
		for (int mask : new int[] { InputEvent.BUTTON2_MASK, InputEvent.BUTTON1_MASK, InputEvent.BUTTON3_MASK, InputEvent.BUTTON1_MASK })
			presses.add(new MouseEvent(new Canvas(), MouseEvent.MOUSE_PRESSED, 0, mask, 10, 10, 1, false));
		RenderFrame rf = new RenderFrame();
		Renderer canvas = RegistrationTest.all(rf.getContentPane(), Renderer.class).get(0);
		// every press hits a vertex
		final MousePointSelectionRegistrationAdapter a = new MousePointSelectionRegistrationAdapter(new BranchGroup(), canvas) {
			void doSelection(int x, int y) { selectedIndices.add(0); }
		};
		final List<Integer> modes = new ArrayList<Integer>();
		a.addListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) { modes.add(a.getMode()); }
		});
		for (MouseEvent press : presses)
			a.mousePressed(press);
		assertEquals("[2, 1, 3, 1]", modes.toString());
		rf.dispose();
	}
}
