/*
 * Wraps a parameter-entry panel from the superclass in its own window and adds up to three answer
 * buttons below it. Clicking a button sends an AnswerEvent to the registered answer listeners,
 * with the type code 0 for yes, 1 for no and 2 for anything else. The window and its buttons are
 * built only when display() runs, and the labels and title are read at that moment. So close() and
 * setVisible() work only after display(), because the frame is null before then. The main method
 * is a demo that adds one of each kind of parameter widget and exits the JVM on any answer.
 */
package gui;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FancyParamDialog extends FancyParamJPanel {
	
	protected String title;
	protected String yesLabel;
	protected String noLabel;
	protected String cancelLabel;

	/**
	 * Stays null until buildGUIElements runs, and close() and setVisible() dereference it without
	 * a check.
	 */
	JFrame frame = null;
	
	/**
	 * A null or empty label leaves that button out of the window, so passing only a yes label
	 * gives a single-button dialog.
	 */
	public FancyParamDialog(String title, String yesLabel, String noLabel, String cancelLabel) {
	    super();
		this.title = title;
		this.yesLabel = yesLabel;
		this.noLabel = noLabel;
		this.cancelLabel = cancelLabel;
	}
	
	/**
	 * Same as the other constructor, except that the size goes to the superclass constructor.
	 */
	public FancyParamDialog(String title, String yesLabel, String noLabel, String cancelLabel, Dimension size) {
	    super(size);
		this.title = title;
		this.yesLabel = yesLabel;
		this.noLabel = noLabel;
		this.cancelLabel = cancelLabel;
	}
	
	/**
	 * Requires a prior display(), since frame is only assigned there.
	 */
	public void close() {
		frame.dispose();
	}

	public void setVisible(boolean value) {
	    frame.setVisible(value);
	}
	
	public String getTitle() {
		return title;
	}

	public String getYesLabel() {
		return yesLabel;
	}

	public String getNoLabel() {
		return noLabel;
	}

	public String getCancelLabel() {
		return cancelLabel;
	}

	/**
	 * These setters only change the fields, and buildGUIElements reads the fields once. A change
	 * made after display() does not alter a frame that is already built.
	 */
	public void setTitle(String t) {
		title = t;
	}
	
	public void setYesLabel(String l) {
		yesLabel = l;
	}
	
	public void setNoLabel(String l) {
		noLabel = l;
	}
	
	public void setCancelLabel(String l) {
		cancelLabel = l;
	}
	
	/**
	 * Connect all the graphical elements together.
	 * Should not be called directly, use display() instead.
	 */
	public void buildGUIElements() {	
		// The title is read here, so a setTitle call has to come before display().
		frame = new JFrame(title);
		
		// The superclass version is called explicitly because this class overrides display() to
		// call buildGUIElements. Calling plain display() here would recurse without end.
		super.display();
		
		// One listener serves all three buttons and tells them apart by the action command each
		// button is given below.
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// If no answer listener was ever registered, clicks are silently ignored.
				if (listeners != null) {
					String cmd = e.getActionCommand();
					int type;
					// "yes" maps to 0 and "no" to 1. "cancel" and any other command fall through
					// to 2.
					if (cmd.equals("yes")) type = 0;
					else if (cmd.equals("no")) type = 1;
					else type = 2;
					fireEvent(new AnswerEvent(FancyParamDialog.this,type));
				}
			}
		};
		
		// The panel goes into the content pane first, and the button row is then appended to the
		// superclass root panel, so it appears after the parameter widgets.
		frame.getContentPane().add(getJComponent());
		JPanel buttonbox = new JPanel();
		
		// Each button is added only when its label is non-null and has at least one character.
		// With all three labels empty, the row is added but stays empty.
		if ((yesLabel != null) && (yesLabel.length()>0)) {
			JButton yes = new JButton(yesLabel);
			yes.setActionCommand("yes");
			yes.addActionListener(listener);
			buttonbox.add(yes);
		}
		if ((noLabel != null) && (noLabel.length()>0)) {
			JButton no = new JButton(noLabel);
			no.setActionCommand("no");
			no.addActionListener(listener);
			buttonbox.add(no);
		}
		if ((cancelLabel!= null) && (cancelLabel.length()>0)) {
			JButton cancel = new JButton(cancelLabel);
			cancel.setActionCommand("cancel");
			cancel.addActionListener(listener);
			buttonbox.add(cancel);
		}
		getRootPanel().add(buttonbox);
		// pack() gives the natural size, which is then clamped against the screen size.
		frame.pack();
		Dimension framesize = frame.getSize();
		Toolkit javakit = Toolkit.getDefaultToolkit();
		Dimension scrsize = javakit.getScreenSize();
		// A dimension is cut only when it exceeds 90% of the screen, and then it drops to 70%, not
		// to 90%. On a 1920-pixel-wide screen the limit is 1728, so a packed width of 1800 becomes
		// 1344 while 1700 is kept. Height is handled the same way on its own.
		if (framesize.width > (int)( 0.9f*scrsize.width))
		    framesize.width = (int)( 0.7f*scrsize.width);
		if (framesize.height > (int)(0.9f*scrsize.height))
		    framesize.height = (int)(0.7f*scrsize.height);
    	frame.setSize(framesize);
	}
	
	/**
	 * Display the dialog.
	 */
	public void display() {
		// Each call builds a new JFrame and a new button row from the current fields before
		// showing it.
		buildGUIElements();
		frame.setVisible(true);
	}
	
	/**
	 * Each of the three answer callbacks prints its name and ends the process, so any button click
	 * closes the demo.
	 */
	public static void main(String[] args) {

		FancyParamDialog dialog = new FancyParamDialog( "ParamDialog Test", 
					"Yes, save and quit", "No, quit without saving", "Cancel don't quit");
		dialog.addAnswerListener( new AnswerListener() {
			public void yes(AnswerEvent e) {
				System.out.println("Yes");
				System.exit(0);
			}

			public void no(AnswerEvent e) {
				System.out.println("No");
				System.exit(0);
			}

			public void cancel(AnswerEvent e) {
				System.out.println("Cancel");
				System.exit(0);
				
			}
		});
		
		String filename_param = new String("filename.blah");
		ActionListener filename_callback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println("User callback event : "+e.getActionCommand());
			}
		};
		// Each add call pairs an initial value, a user callback and a Parameter whose type
		// constant selects the widget kind.
		dialog.addFilename(filename_param, filename_callback, new datastructures.Parameter("InputFile", FancyParamJPanel.FILENAME));
		String filename_param2 = new String("filename2");
		ActionListener filename_callback2 = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println("User callback event : "+e.getActionCommand());
			}
		};
		dialog.addFilename(filename_param2, filename_callback2, new datastructures.Parameter("OutputFile", FancyParamJPanel.FILENAME));
		
		int[] intscrollbar_params = new int[5];
		intscrollbar_params[0]=0;
		intscrollbar_params[1]=0;
		intscrollbar_params[2]=30;
		intscrollbar_params[3]=600;
		intscrollbar_params[4]=0;
		AdjustmentListener intscrollbar_callback = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				System.out.println("User callback event : "+e);
			}	
		};
		dialog.addIntegerNumericScrollbar(intscrollbar_params, intscrollbar_callback, 
				new datastructures.Parameter("Int scrollbar", FancyParamJPanel.INTEGER_NUMERIC_W_SCROLLBAR));
	
		float[] floatscrollbar_params = new float[4];
		floatscrollbar_params[0]=-5.5f;
		floatscrollbar_params[1]=2.5f;
		floatscrollbar_params[2]=5.5f;
		floatscrollbar_params[3]=0.0f;
		AdjustmentListener floatscrollbar_callback = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				System.out.println("User callback event : "+e);
			}	
		};
		dialog.addFloatNumericScrollbar(floatscrollbar_params, floatscrollbar_callback, 
				new datastructures.Parameter("Float scrollbar", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));

		String[] radiobutton_params = new String[4];
		radiobutton_params[0] = "Option 1";
		radiobutton_params[1] = "Option 2";
		radiobutton_params[2] = "Option 3";
		radiobutton_params[3] = "Option 4";
		int radioselectedbutton = 2;
		ActionListener radiobutton_callback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println("User callback event : "+e.getActionCommand());
				// The callback turns the clicked label back into its index by comparing it with
				// the option labels. Clicking "Option 3" prints index 2.
				for(int i=0; i<radiobutton_params.length; i++) {
					if (e.getActionCommand().equals(radiobutton_params[i]))
					{
						System.out.println("Set active button to "+i);
					}
				}
			}
		};
		dialog.addRadioButton(radiobutton_params, radioselectedbutton, radiobutton_callback,
				new datastructures.Parameter("Radio Buttons", FancyParamJPanel.RADIOBUTTONGROUP));

		String checkbox_param = new String("Boolean Option on ?");
		boolean checkbox_initialstate = true;
		ItemListener checkbox_callback = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				System.out.println("User callback item event : "+e);
			}
		};
		dialog.addCheckbox(checkbox_param, checkbox_initialstate, checkbox_callback,
		        new datastructures.Parameter("Check box", FancyParamJPanel.CHECKBOX));

		String button_param = new String("Button Option on ?");
		ActionListener button_callback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println("User callback item event : "+e.getActionCommand());
			}
		};
		dialog.addButton(button_param, button_callback,
				new datastructures.Parameter("Button test", FancyParamJPanel.BUTTON));
		

		String[] list_params = new String[4];
		list_params[0] = "Option 1";
		list_params[1] = "Option 2";
		list_params[2] = "Option 3";
		list_params[3] = "Option 4";
		int list_selectedIndex = 2;
		int list_selectionModel = 1;
		class MyListSelectionListener implements ListSelectionListener {
		    public void valueChanged(ListSelectionEvent e) {
		        System.out.println("User callback item event : "+e);
		    }
		};
		MyListSelectionListener list_callback = new MyListSelectionListener();
		dialog.addList(list_params, list_selectedIndex, list_selectionModel, list_callback,
		        new datastructures.Parameter("List test", FancyParamJPanel.LIST));
		
		String string_param = new String("string value");
		ActionListener string_callback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println("User callback event : "+e.getActionCommand());
			}
		};
		dialog.addString(string_param, string_callback,
				new datastructures.Parameter("String test", FancyParamJPanel.STRING));

		String[] slider_params = new String[3];
		slider_params[0] = "Slow";
		slider_params[1] = "Medium";
		slider_params[2] = "Fast";
		class MyChangeListener implements ChangeListener {
		    public void stateChanged(ChangeEvent e) {
		        System.out.println("User callback item event : "+e.getSource());
		    }
		};
		MyChangeListener slider_callback = new MyChangeListener();
		dialog.addStringLabeledSlider(slider_params, slider_callback,
		        new datastructures.Parameter("Slider test", FancyParamJPanel.STRING_LABELED_SLIDER));
		
		
		// Nothing is visible until this call. All widgets must be added before it, because the
		// frame is built from them here.
		dialog.display();

	}


}
