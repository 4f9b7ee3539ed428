package gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** 
 * This class implements a simple dialog window that prompts
 * a user to enter some descriptive text. 
 */
public abstract class TextFieldDialog extends JPanel implements ActionListener {
	
	protected JFrame frame; 
	protected JTextField textField;

	public abstract void actionPerformed(ActionEvent evt);
	private final String newline = "\n";
	private String text = new String("description");

	public TextFieldDialog(String prompt) {

		super(new GridBagLayout());

		frame = new JFrame (prompt);
		//Create a text field.
		textField = new JTextField(20);
        // Runs before the subclass listener added next, so the stored text is updated and the
        // frame disposed before the subclass's actionPerformed sees the event.
        textField.addActionListener( new ActionListener () 
        {
                public void actionPerformed( ActionEvent evt ) {
                	text = textField.getText();
                	if( frame != null ) frame.dispose();
                }
          } );
        textField.addActionListener(this);
		// Shows the default "description" text until the user edits it.
		textField.setText(this.text);

		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER; //last
		c.fill = GridBagConstraints.HORIZONTAL;
		add(textField, c);
	}

	public void getUserText(){

		//Ask for window decorations provided by the look and feel.
		JFrame.setDefaultLookAndFeelDecorated(true);

		//Create and set up the window.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Closing the window also captures the field's text, so pressing Enter is not the only way
		// to keep an edit.
		frame.addWindowListener(new WindowAdapter(){public void windowClosed(WindowEvent e){text = textField.getText();}});
		
		//Add content to the window.
		this.setOpaque(true); //content panes must be opaque
		// The panel itself becomes the content pane, so one dialog instance should be shown by one
		// frame only.
		frame.setContentPane(this);

		//Display the window.
		frame.pack();
		frame.setVisible(true);
	}
	
}
