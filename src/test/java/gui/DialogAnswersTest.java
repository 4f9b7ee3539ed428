/*
 * Clicks the buttons of three answer dialogs in code and checks what each reports to an
 * AnswerListener. The checks cover the answer kind with its selection, which buttons a null label
 * leaves out, and how a multi-line message is split into labels.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.Test;

public class DialogAnswersTest {

	/** Records each answer as "yes/no/cancel:selection". */
	static class Recorder implements AnswerListener {
		/**
		 * Answers are kept in arrival order, so each test compares the whole sequence as one list
		 * string.
		 */
		List<String> answers = new ArrayList<String>();
		public void yes(AnswerEvent e) { answers.add("yes:" + e.getSelection()); }
		public void no(AnswerEvent e) { answers.add("no:" + e.getSelection()); }
		public void cancel(AnswerEvent e) { answers.add("cancel:" + e.getSelection()); }
	}

	/**
	 * Depth-first search that collects every matching descendant in container order; the container
	 * passed in is not itself tested.
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	/**
	 * A Swing button is pressed with doClick, and the first match ends the search. AWT Buttons
	 * have no doClick, so each AWT Button with that label gets its first action listener called
	 * directly with a built ACTION_PERFORMED event. A label that matches no button does nothing.
	 */
	static void click(Container c, String label) {
		for (AbstractButton b : find(c, AbstractButton.class))
			if (label.equals(b.getText())) { b.doClick(); return; }
		for (Button b : find(c, Button.class))
			if (label.equals(b.getLabel()))
				b.getActionListeners()[0].actionPerformed(
						new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
	}

	@Test
	public void fancyParamDialogReportsEachAnswerToItsListener() {
		FancyParamDialog d = new FancyParamDialog("Test", "Yes", "No", "Cancel");
		Recorder r = new Recorder();
		d.addAnswerListener(r);
		d.display();
		click(d.frame, "Yes");
		click(d.frame, "No");
		click(d.frame, "Cancel");
		d.close();
		// The selection is -1 for all three answers here.
		assertEquals("[yes:-1, no:-1, cancel:-1]", r.answers.toString());
	}

	@Test
	public void radioDialogAnswersWithTheSelectedIndexOrMinusOne() {
		Vector items = new Vector();
		items.add("a.ply");
		items.add("b.obj");
		items.add("c.wrl");
		Recorder r = new Recorder();

		RadioDialog none = new RadioDialog("t", "m", "Use", null, "Cancel", JFrame.DISPOSE_ON_CLOSE, items);
		none.addAnswerListener(r);
		none.display();
		// the null no label leaves that button out
		assertEquals(2, find(none.frame.getContentPane(), JButton.class).size());
		// Pressing Use before any radio button is chosen answers yes with selection -1.
		click(none.frame.getContentPane(), "Use");

		RadioDialog picked = new RadioDialog("t", "m", "Use", null, "Cancel", JFrame.DISPOSE_ON_CLOSE, items);
		picked.addAnswerListener(r);
		picked.display();
		// Choosing index 2 and then index 1 shows that only the later choice is reported, giving
		// yes:1.
		picked.buttons[2].doClick();
		picked.buttons[1].doClick();
		click(picked.frame.getContentPane(), "Use");
		assertEquals("[yes:-1, yes:1]", r.answers.toString());
	}

	@Test
	public void yesNoDialogSplitsTheMessageIntoLines() {
		// The two newlines give three labels, and the null yes and cancel labels leave Dismiss as
		// the only button.
		YesNoDialog d = new YesNoDialog("Info", "Points : 5\nPolygons : 6\nFile : a.ply", null, "Dismiss", null, 1);
		Recorder r = new Recorder();
		d.addAnswerListener(r);
		d.display();
		List<Label> labels = find(d.frame, Label.class);
		assertEquals(3, labels.size());
		assertEquals("Polygons : 6", labels.get(1).getText());
		assertEquals(Label.CENTER, labels.get(1).getAlignment());
		assertEquals(1, find(d.frame, Button.class).size());
		// Dismiss sits in the no slot, so it reports no.
		click(d.frame, "Dismiss");
		assertEquals("[no:-1]", r.answers.toString());
	}
}
