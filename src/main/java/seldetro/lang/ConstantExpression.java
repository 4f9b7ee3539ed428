/*
 * Expression holding a fixed Double or String value, which is returned unchanged whatever runtime
 * target it is evaluated with.
 */
package seldetro.lang;

import java.io.PrintStream;

class ConstantExpression extends Expression
{
    private Object value; // Double or String object

    ConstantExpression(Object value)
    {
        this.value = value;
    }

    void print(PrintStream stream)
    {
        stream.print( value != null ? value : value + " " );
    }

    public Object value(RuntimeTarget pgm)
      throws PSMRuntimeError
    {
        return value;
    }

    /**
     * Any non-null value is wrapped in double quotes, numbers included. A null value unparses as
     * the text "null".
     */
    String unparse()
    {
        if( value != null )
            return "\"" + value + "\"";
        return "" + value;
    }

    boolean isString()
    {
        return value != null && value instanceof String;
    }

    public String toString()
    {
        return value != null ? value.toString() : value + " ";
    }
}
