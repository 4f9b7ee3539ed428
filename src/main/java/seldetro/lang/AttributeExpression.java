package seldetro.lang;

import java.io.PrintStream;

class AttributeExpression extends Expression {

    private String name;
    boolean isArray = false;
    boolean getLength = false;

    AttributeExpression(String name) {
        this.name = name;
    }

    boolean isArray(RuntimeTarget pgm) throws PSMRuntimeError {
        return isArray;
    }

    void print(PrintStream p) {
        p.print(name);
    }

    /**
     * Looks the attribute up by name at each evaluation, so a later replacement of its constExp is
     * seen here.
     */
    @Override
    public Object value(RuntimeTarget pgm) throws PSMRuntimeError {
        Attribute a = pgm.getAttribute(name);
        if (getLength)
            return a.arrConstExp.size();
        return a.constExp.value(pgm);
    }

    boolean isString() {
        return false;
    }    
    
    /**
     * A name containing ".length" must be followed by the tokens "(" and ")". The result's
     * name is trimmed to the attribute name, e.g. "a" for "a.length", and it gives the length of
     * that array attribute.
     */
    static AttributeExpression parse(String name, LexicalTokenizer lt)
            throws PSMSyntaxError {
        AttributeExpression result = new AttributeExpression(name);
        // check for .length
        if(name.contains(".length")) {
            name = name.substring(0, name.indexOf(".length"));
            result.name = name;
            result.getLength = true;
            Token t = lt.nextToken();
            if (t.isSymbol('('))
            {
                t = lt.nextToken();
                if (!t.isSymbol(')')) {
                    throw new PSMSyntaxError(lt, "Found unexpected token expected ')'");
                }
            } else {
                throw new PSMSyntaxError(lt, "Found unexpected token expected '('");
            }
        }
        return result;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
}
