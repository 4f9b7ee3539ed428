/*
 * Builds a Swing window with a message, a column of mutually exclusive radio buttons made from the
 * items, and up to three answer buttons. Clicking an answer button closes the window and fires an
 * AnswerEvent with the answer type (0 yes, 1 no, 2 cancel) and the selected item's index. display
 * must run before getSelection, because display creates the buttons array that getSelection reads.
 */
package gui;

import datastructures.AnswerEvent;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
   A dialog window with a message, one radio button per item and the familiar yes, no and
   cancel buttons; the answer carries the index of the selected item, or -1.
 */
public class RadioDialog extends ParamDialog {

  protected String message;
  protected int closeOperation;
  protected Vector items;
  JFrame frame = null;
  JRadioButton[] buttons = null;

  public RadioDialog (String title, String message, String yesLabel, String noLabel,
		      String cancelLabel, int closeOperation, Vector items) {
    super (title, null, yesLabel, noLabel, cancelLabel, LEFT);
    this.message = message;
    this.closeOperation = closeOperation;
    this.items = items;
  }

  /**
     Index of the selected item, -1 when none is selected.
   */
  public int getSelection () {
    for (int i = 0; i < buttons.length; i++)
      if (buttons[i].isSelected())
	return i;
    return -1;
  }

  public void display () {
    frame = new JFrame (title);
    // Closing the frame with its window control fires no event, because only the answer buttons'
    // listener calls fireEvent.
    frame.setDefaultCloseOperation (closeOperation);
    frame.getContentPane().add (new JLabel (message), BorderLayout.NORTH);

    JPanel pCenter = new JPanel (new GridLayout (0, 1));
    ButtonGroup group = new ButtonGroup ();
    // One button is made per item, in item order, so a button's array index is that item's index
    // in items. An empty vector gives no buttons, and the answer then always carries -1.
    buttons = new JRadioButton[items.size()];
    for (int i = 0; i < items.size(); i++) {
      buttons[i] = new JRadioButton (items.elementAt(i).toString());
      group.add (buttons[i]);
      pCenter.add (buttons[i]);
    }
    frame.getContentPane().add (pCenter, BorderLayout.CENTER);

    ActionListener listener = new ActionListener () {
	public void actionPerformed (ActionEvent e) {
	  frame.dispose();
	  String cmd = e.getActionCommand();
	  int type;
	  if (cmd.equals("yes"))
	    type = 0;
	  else if (cmd.equals("no"))
	    type = 1;
	  else
	    type = 2;
	  // The selection is read after dispose. The radio buttons keep their state, so the index
	  // still reflects the user's choice.
	  fireEvent(new AnswerEvent(RadioDialog.this, type, getSelection()));
	}
    };
    // A null label leaves that button out.
    JPanel buttonbox = new JPanel ();
    String[] labels = { yesLabel, noLabel, cancelLabel };
    String[] commands = { "yes", "no", "cancel" };
    for (int i = 0; i < 3; i++) {
      if (labels[i] != null) {
	JButton b = new JButton (labels[i]);
	b.setActionCommand (commands[i]);
	b.addActionListener (listener);
	buttonbox.add (b);
      }
    }
    frame.getContentPane().add (buttonbox, BorderLayout.SOUTH);
    frame.pack();
    frame.setVisible(true);
  }
}
