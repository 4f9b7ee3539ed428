/*
 * Defines the base lexical token as an integer type code from 0 to 14 plus a boxed value. Helpers
 * read the value as a number or a string and test for particular symbols or operators. Symbols
 * compare either by the numeric code of a character or by name when the value is a VariableSymbol.
 * The names array is indexed by type, so typeString, unparse and toString need type to stay within
 * 0..14.
 */
package seldetro.lang;

/**
 * Token: Base class for all language tokens.
 * Variable types:
 *    SYMBOL           =  0
 *    COMMAND          =  1
 *    CONSTANT         =  2
 *    FUNCTION         =  3
 *    KEYWORD          =  4
 *    STRING           =  5
 *    ERROR            =  6
 *    STRING_VARIABLE  =  7
 *    NUMERIC_VARIABLE =  8
 *    BOOLEAN_OPERATOR =  9
 *    OPERATOR         = 10
 *    NAMESPACE_OBJECT = 11
 *    DIRECTIVE        = 12
 *    VARIABLE         = 13
 *    ATTRIBUTE        = 14
 */
  
class Token {

    protected Token(){}

    /**
     * Holds one entry per token type, from SYMBOL (0) to ATTRIBUTE (14).
     */
    static final String[] names = {"symbol",
                                   "command",
                                   "constant",
                                   "function",
                                   "keyword",
                                   "string",
                                   "error",
                                   "string variable",
                                   "numeric variable",
                                   "boolean operator",
                                   "operator",
                                   "namespace object",
                                   "directive",
                                   "variable",
                                   "attribute"
    };

    /**
     * These codes index the names array, so each code must match the position of its name there.
     */
    static final int SYMBOL     = 0,
                     COMMAND    = 1,
                     CONSTANT   = 2,
                     FUNCTION   = 3,
                     KEYWORD    = 4,
                     STRING     = 5,
                     ERROR      = 6,
                     STRING_VARIABLE = 7,
                     NUMERIC_VARIABLE = 8,
                     BOOLEAN_OPERATOR = 9,
                     OPERATOR = 10,
                     NAMESPACE_OBJECT = 11,
                     DIRECTIVE = 12,
                     VARIABLE = 13,
                     ATTRIBUTE = 14;

    protected int type;
    protected Object value; // wrapped primitive value
   
    /**
     * Unboxes an Integer or a Double; any other value, including a String or null, gives -1.
     */
    double numValue() {
        if (value instanceof Integer) return ((Integer) value).intValue();
        if (value instanceof Double) return ((Double)value).doubleValue();
        return -1;
    }
    
    String stringValue() {
        // Throws NullPointerException when value is null.
        return value.toString();
    }
    
    int typeNum()            { return type; }
    String typeString()      { return names[type]; }

    Token(int t, double nv)  { type = t; value = new Double(nv); }
    Token(int t, String sv)  { type = t; value = sv; }
    Token(int t, int v)      { type = t; value = new Integer(v); }
    /**
     * The value holds only the integer; the string argument is not stored.
     */
    Token(int t, String sv, int iv) { type = t; value = new Integer(iv);  }

    String unparse() 
    {
    	 // Constants and strings print their value; every other type prints only its type name,
    	 // e.g. an OPERATOR gives "Token (operator)".
    	 switch (type) { case CONSTANT: case STRING: return value.toString();
    	                 default: StringBuilder sb = new StringBuilder();
    	                          sb.append("Token (").append(names[type]).append(")");
    	                          return sb.toString();
    	 }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TOKEN: Type=")
           .append(names[type])
           .append(" class ")
           .append(value.getClass().getSimpleName())
           .append(" value = ")
           .append(value);
        return sb.toString();
    }

    static boolean isSymbol(Token t, char s) {
        // The character is widened to its code for the comparison, so '{' matches a symbol whose
        // numeric value is 123.
        return (t != null) && (t.typeNum() == SYMBOL) && (t.numValue()==s);
    }
    final boolean isSymbol(char c) { return isSymbol(this, c); }

    static boolean isSymbol(Token t, String s) {
        // Only symbols whose value is a VariableSymbol can match by name; a null token or null
        // value gives false.
        return (t != null) && (t.value != null) && (t.typeNum() == SYMBOL) && 
               ((t.value instanceof VariableSymbol)&& ((VariableSymbol)t.value).getName().equals(s));
    }
    final boolean isSymbol(String c) { return isSymbol(this, c); }

    /**
     * The cast to Integer runs only after the OPERATOR check, so operator tokens must hold an
     * Integer value.
     */
    final boolean isOp(int op) { return (type == OPERATOR) && ((Integer)(value)).intValue() == op;}


    final void negate() {
        // Only numeric constants change sign; other token types and non-numeric values are left
        // unchanged.
        if (type != CONSTANT) return;
        if (value instanceof Integer) { value = new Integer(-(((Integer)value)).intValue()); } 
        else {
            if (value instanceof Double) { value = new Double(-(((Double)value)).doubleValue()); }
        }
    }
}
