package gui;

import datastructures.AnswerEvent;

import java.awt.Button;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
   A message window with the familiar yes, no and cancel buttons; each "\n" in the message
   starts a new line, aligned by the alignment (0 left, 1 center, 2 right).
 */
public class YesNoDialog extends ParamDialog {

  protected String message;
  Frame frame = null;

  public YesNoDialog (String title, String message, String yesLabel, String noLabel,
		      String cancelLabel, int alignment) {
    super (title, null, yesLabel, noLabel, cancelLabel, alignment);
    this.message = message;
  }

  public void display () {
    // An AWT Frame without a window listener ignores its close box, so only a button ends the
    // dialog.
    frame = new Frame (title);
    // split drops trailing empty strings, so a closing "\n" adds no blank row. The grid gets one
    // row per line.
    String[] lines = message.split ("\n");
    Panel pCenter = new Panel (new GridLayout (lines.length, 1));
    for (int i = 0; i < lines.length; i++)
      pCenter.add (new Label (lines[i], alignment));
    frame.add ("Center", pCenter);

    ActionListener listener = new ActionListener () {
	public void actionPerformed (ActionEvent e) {
	  // Disposed before firing. Type 0 is yes, 1 no, and anything else is 2.
	  frame.dispose();
	  String cmd = e.getActionCommand();
	  int type;
	  if (cmd.equals("yes"))
	    type = 0;
	  else if (cmd.equals("no"))
	    type = 1;
	  else
	    type = 2;
	  fireEvent(new AnswerEvent(YesNoDialog.this, type));
	}
    };
    // A null label leaves that button out.
    Panel buttonbox = new Panel ();
    String[] labels = { yesLabel, noLabel, cancelLabel };
    String[] commands = { "yes", "no", "cancel" };
    for (int i = 0; i < 3; i++) {
      if (labels[i] != null) {
	Button b = new Button (labels[i]);
	b.setActionCommand (commands[i]);
	b.addActionListener (listener);
	buttonbox.add (b);
      }
    }
    frame.add ("South", buttonbox);
    frame.pack();
    frame.setVisible(true);
  }
}
