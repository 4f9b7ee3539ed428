/*
 * Pairs a text description with a Swing text field holding the value, plus an optional type code
 * from the constants below. getLabel and getField supply the two widgets for a form, and toString
 * returns the field's current text.
 */
package datastructures;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class Parameter {
    
    /**
     * Type codes. Constructors that take no type leave paramType at 0, which is DOUBLE.
     */
    protected static final int DOUBLE = 0;
    protected static final int FLOAT = 1;
    protected static final int INT = 2;
    protected static final int STRING = 3;
    
    protected int paramType;
    protected String parameterDescription;
    protected JTextField parameterInput;
    
    public Parameter() {
        this( "Unknown" );
    }
    
    public Parameter( String description ) {
        parameterDescription = description;
        parameterInput = new JTextField();
    }
    
    public Parameter( String description, int paramType ) {
        parameterDescription = description;
        parameterInput = new JTextField();
        this.paramType = paramType;
    }
    
    public Parameter( String description, String value ) {
        parameterDescription = description;
        parameterInput = new JTextField(value);
    }
    
    public Parameter( String description, String value, int paramType ) {
        parameterDescription = description;
        parameterInput = new JTextField(value);
        this.paramType = paramType;
    }
    
    public String getDescription() {
        return parameterDescription;
    }
    
    public int getType() {
        return paramType;
    }
    
    public JLabel getLabel() {
        JLabel label = new JLabel( parameterDescription, JLabel.RIGHT );
        label.setSize( 100, 50 );
        return label;
    }
    
    public JTextField getField() {
        // Text shorter than 40 characters is padded with spaces to 50 and the field is replaced;
        // for example, "3.5" gains 47 spaces. The padded text is then 50 long, so later calls
        // return the same field, and toString includes the trailing spaces.
        int textLength = parameterInput.getText().length();
        if( textLength < 40 ) {
            // pad the text with spaces to widen the field
            byte[] padding = new byte[50 - textLength];
            for( int i = 0; i < padding.length; i++ )
                padding[i] = ' ';
            parameterInput = new JTextField( parameterInput.getText() + new String( padding ) );
        }
        return parameterInput;
    }
    
    @Override
    public String toString() {
        return parameterInput.getText();
    }
}
