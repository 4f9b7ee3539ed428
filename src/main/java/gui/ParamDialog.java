package gui;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;

import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
   This class is a clean dialog window with a series of parameters,
   along with the familiar yes, no, and cancel buttons. 
 */
public class ParamDialog   {

  protected Vector paramVector = new Vector();
  protected String title, yesLabel, noLabel, cancelLabel;
  protected int alignment;
  protected Font font = new Font("Serif", Font.PLAIN, 12);
  protected Color background = SystemColor.control;
  protected Color foreground = SystemColor.controlText;

  /**
   * Alignment constants; display itself does not read the alignment.
   */
  public final static int LEFT=0, RIGHT=2, CENTER=1;

  /** 
      method getParameter
      desc - get the value of the requested parameter
      paraconst - a String representing the description of the a
      Parameter you'd like the value from
      @return a String representing the value of the requested Parameter
   */
  public String getParameter (String param) {
    // An unknown description resolves to index 0, so the first parameter's value is returned
    // rather than an error.
    int index = findParameter (param);
    String paramval = paramVector.elementAt (index).toString();
    paramval = paramval.trim();
    return paramval;
  }
  
  /** 
      method findParameter 
      desc - helper method to find a Parameter in the paramVector list
      @return the index into the vector for the requested parameter configuration
      paraconst - a String representing the description of the a
      Parameter you'd like to find the index of
  */
  public int findParameter (String description) {
    for (int i = 0; i < paramVector.size(); i++) {
      Parameter p = (Parameter)paramVector.elementAt(i);
      if (p.getDescription().equals(description))
	return i;
    }
    // Also returned when nothing matches, so a result of 0 cannot tell "first" from "not found".
    return 0;
  }

  /** 
      method getParameter
      desc - get the value of the requested parameter
      paraconst - the position of the parameter in the vector
      starting with 0 for the first parameter and increasing from
      there.
   */
  public String getParameter (int index) {
    return paramVector.elementAt (index).toString();
  }
  
  /** 
      method getTitle
      desc - simple getter method
   */
  public String getTitle () { return title;}

  /** 
      method getYesLabel
      desc - simple getter method
   */
  public String getYesLabel () { return yesLabel;}
  
  /** 
      method getNoLabel
      desc - simple getter method
   */
  public String getNoLabel () { return noLabel;}
  
  /** 
      method getCancelLabel
      desc - simple getter method
   */
  public String getCancelLabel () { return cancelLabel;}
  
  /** 
      method getAlignment
      desc - simple getter method
   */
  public int getAlignment () { return alignment;}
  
  /** 
      method getFont
      desc - simple getter method
   */
  public Font getFont () { return font;}
  
  /** 
      method getBackground 
      desc - simple getter method
   */
  public Color getBackground () { return background;}
  
  /** 
      method getForeground 
      desc - simple getter method
   */
  public Color getForeground () { return foreground;}

  /** 
      method addParameter
      desc - adds a parameter to the vector of parameters
   */
  public void addParameter (String param) {
    // Plain strings are wrapped in a Parameter, since findParameter and display cast every
    // element to Parameter.
    paramVector.addElement (new Parameter (param));
  }
  
  /** 
      method setTitle
      desc - sets the title for the dialog
   */
  public void setTitle (String title) { this.title = title;}
  
  /** 
      method setYesLabel
      desc - sets the yes label for the dialog
   */
  public void setYesLabel (String yesLabel) { this.yesLabel = yesLabel ;}
  
  /** 
      method setNoLabel
      desc - sets the no label for the dialog
   */
  public void setNoLabel (String noLabel) { this.noLabel = noLabel;}
  
  /** 
      method setCancelLabel
      desc - sets the cancel label for the dialog
   */
  public void setCancelLabel (String cancelLabel) { this.cancelLabel = cancelLabel; }
  
  /** 
      method setAlignment
      desc - sets the alignment value
   */
  public void setAlignment (int alignment) { this.alignment = alignment; }
  
  /** 
      method setFont
      desc - sets the font used to size the dialog
   */
  public void setFont (Font f) { font = f; }
  
  /** 
      method setBackground
      desc - sets the background color of the dialog
   */
  public void setBackground (Color bg) { background = bg; }
  
  /** 
      method setForeground
      desc - sets the foreground color of the dialog
   */
  public void setForeground (Color fg) { foreground = fg; }

  /** 
      class member, vector
      desc - this vector will hold all of the listeners who want
      update information for the class
   */
  protected Vector listeners = new Vector();

  /** 
      method addAnswerListener
      desc - adds an AnswerListener for this dialog
      paraconst - the AnswerListener to be added to the dialog
   */
  public void addAnswerListener (AnswerListener l) {
    listeners.addElement(l);
  }
  
  /** 
      method removeAnswerListener
      desc - removes an AnswerListener from a dialog
      paraconst - the AnswerListener to remove
   */
  public void removeAnswerListener (AnswerListener l) {
    listeners.removeElement(l);
  }

  /** 
      method fireEvent
      desc - so we have an object to fire around
      paraconst - the answerevent that gets fired
  */
  public void fireEvent (AnswerEvent e) {
    // Dispatches over a copy so a listener may add or remove listeners during the callback.
    Vector list = (Vector)listeners.clone();
    for (int i = 0; i < list.size(); i++) {
      AnswerListener listener = (AnswerListener)list.elementAt(i);
      // IDs 0, 1 and 2 are the yes, no and cancel types assigned in display; other IDs notify no
      // one.
      switch (e.getID()) {
      case 0 : listener.yes(e); break;
      case 1 : listener.no(e); break;
      case 2 : listener.cancel(e); break;
      }
    }
  }

  /** 
      constructor
      desc - creates an empty ParamDialog object with all the defaults
      filled
   */
  public ParamDialog () {
    this ("Title", null, "Yes", "No", "Cancel", LEFT);
  }

  /** 
      constructor
      desc - creates a new ParamDialog object with the given parameters
      paraconst - String title, A vector of the initial parameter
      list, String yesLabel, String noLabel, String cancelLabel, int alignment
   */
  public ParamDialog (String title, Vector paramVector, String yesLabel, 
		    String noLabel, String cancelLabel, int alignment) {
    this.title = title;
    if (paramVector != null) {
      for (int i = 0; i < paramVector.size(); i++) {
	Object p = paramVector.elementAt (i);
	this.paramVector.addElement (p);
      }
    }
    else{
      // With a null vector, paramVector starts out empty.
      this.paramVector = new Vector();
    }
    this.yesLabel = yesLabel;
    this.noLabel = noLabel;
    this.cancelLabel = cancelLabel;
    this.alignment = alignment;
  }
  
  /** 
      method display
      desc - shows the dialog.
   */
  public void display () {
    
    // Setup the two main components of the window
    final Frame frame = new Frame (title);
    if (background != null)
      frame.setBackground(background);
    if (foreground != null)
      frame.setForeground(foreground);
    // Create components
    JScrollPane pane = new JScrollPane ();
    JPanel pCenter = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    pCenter.setLayout(gridbag);
   
    for (int i = 0; i < paramVector.size(); i++) {
      Parameter p = (Parameter) paramVector.elementAt(i);
      c.anchor = GridBagConstraints.EAST;
      c.gridwidth = GridBagConstraints.RELATIVE;
      c.weightx = 1;
      gridbag.setConstraints(p.getLabel(), c);
      pCenter.add (p.getLabel());
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.fill = GridBagConstraints.HORIZONTAL;
     gridbag.setConstraints(p.getField(), c);
     pCenter.add (p.getField());
    }
    
    // Setup the button panel
    ActionListener listener = new ActionListener () {
	public void actionPerformed (ActionEvent e) {
	  // dispose the window
	  frame.dispose();
	  
	  // fire off the event
	  if (listeners != null) {
	    String cmd = e.getActionCommand();
	    int type;
	    // Any command other than "yes" or "no" is treated as cancel.
	    if (cmd.equals("yes"))
	      type = 0;
	    else if (cmd.equals("no"))
	      type = 1;
	    else
	      type = 2;
	    
	    fireEvent(new AnswerEvent(ParamDialog.this, type));
	  }
	}
    };
    // Setup the buttons & their command values
    Panel buttonbox = new Panel();
    frame.add("South", buttonbox);
    Button yes, no, cancel;
    
    // A null or empty label leaves that button out entirely.
    if ((yesLabel != null) && (yesLabel.length() > 0)) {
      yes = new Button (yesLabel);
      yes.setActionCommand ("yes");
      yes.addActionListener (listener);
    } else {
      yes = null;
    }
    if (yes != null)
      buttonbox.add(yes);
    
    if ((noLabel != null) && (noLabel.length() > 0)) {
      no = new Button (noLabel);
      no.setActionCommand ("no");
      no.addActionListener (listener);
    } else {
      no = null;
    }
    if (no != null)
      buttonbox.add (no);
    
    if ((cancelLabel != null) && (cancelLabel.length() > 0)) {
      cancel = new Button (cancelLabel);
      cancel.setActionCommand ("cancel");
      cancel.addActionListener (listener);
    } else 
      cancel = null;
    if (cancel != null)
      buttonbox.add(cancel);
   
    pane.add (pCenter);
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    FontMetrics fontsize = toolkit.getFontMetrics(font);
    // Extra height of two lines per parameter plus three. For example, a font height of 15 with 5
    // parameters adds 2*15*8 = 240 pixels.
    int winheight = 2 * fontsize.getHeight () * (paramVector.size() + 3);
    pane.setSize(800,0);
    // pCenter is added to the frame directly, so the scroll pane is not what is shown.
    frame.add("Center", pCenter);
    frame.pack();
    frame.setSize (frame.getPreferredSize().width, frame.getPreferredSize().height + winheight);
    frame.show();
  }
  
  /** 
      method main 
   */
  public static void main (String args[]) {
    // This is for testing only.. Should not be executed when in the final
    // version for ParamDialog. 
    Vector paramv = new Vector();
    Parameter Param1 = new Parameter ("InputFile");
    Parameter Param2 = new Parameter ("OutputFile");
    Parameter Param3 = new Parameter ("Param 3");
    Parameter Param4 = new Parameter ("PARAMETER TEST");
    Parameter Param5 = new Parameter ("This is a test of parameters");
    paramv.addElement(Param1);
    paramv.addElement(Param2);
    paramv.addElement(Param3);
    paramv.addElement(Param4);
    paramv.addElement(Param5);
    ParamDialog d = new ParamDialog ("ParamDialog Test", paramv, "Yes, save and quit", 
				 "No, quit without saving", "Cancel; don't quit", RIGHT);
    d.addAnswerListener (new AnswerListener () {
	public void yes (AnswerEvent e) { 
	  System.out.println("Yes");
	  System.exit(0);
	}
	public void no (AnswerEvent e) { 
	  System.out.println("No");
	  System.exit(0);
	  }
	public void cancel (AnswerEvent e) {
	  System.out.println("Cancel");
	  System.exit(0);
	}
      });
    d.display ();
  }
}
