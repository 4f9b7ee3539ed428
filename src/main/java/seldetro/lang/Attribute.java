/*
 * Parses one attribute of the form "name = expression;" or "name = {…};" from a LexicalTokenizer
 * and evaluates the single-expression form as a number or string. After a successful parse exactly
 * one of constExp and arrConstExp is set, and isArray reports which one.
 */
package seldetro.lang;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Attribute {
    String name;
    Expression constExp = null;
    ArrayList arrConstExp = null;
    
    Attribute(LexicalTokenizer lt)
    throws PSMSyntaxError
    {
        parse(this, lt);
    }
    
    String getName() {
        return name;
    }
    
    boolean isArray() {
        return arrConstExp != null;
    }
    
    public Expression getExpression() {
        return constExp;
    }
    
    /**
     * Reads the tokens in this order: a variable name, '=', then a single expression or a
     * brace-delimited array, then ';'. The token after '=' is only peeked at and pushed back, so
     * the expression parsers start from it themselves. Any other sequence throws PSMSyntaxError.
     */
    static void parse(Attribute attr, LexicalTokenizer lt)
    throws PSMSyntaxError
    {
        Token t = lt.nextToken();

        if (t.typeNum() == Token.VARIABLE) {
            // get name
            attr.name = ((Variable)t).name;
            t = lt.nextToken();
            if(!t.isOp(Expression.ASSIGN))
                throw new PSMSyntaxError(lt,"Property defined without assignment with '=' sign.");
            // get expression
            t = lt.nextToken();
            if(t.isSymbol('{')) {
                lt.unGetToken();
                attr.arrConstExp = ExpressionParser.expressionArray(lt);
            }
            else {
                lt.unGetToken();
                attr.constExp = ExpressionParser.singleExpression(lt);
            }
            t = lt.nextToken();
            if(!t.isSymbol(';'))
                throw new PSMSyntaxError(lt,"Property defined without ending semicolon.");
        }
        else
            throw new PSMSyntaxError(lt,"Variable name expected for PROPERTIES statement.");
    }
    
    /**
     * Evaluates constExp against a new RuntimeTarget. A runtime error is logged at SEVERE and
     * yields NaN instead of propagating.
     */
    public double doubleValue() {
        try {
            return constExp.doubleValue(new RuntimeTarget());
        } catch (PSMRuntimeError ex) {
            Logger.getLogger(Attribute.class.getName()).log(Level.SEVERE, null, ex);
            return Double.NaN;
        }
    }
    
    /**
     * Evaluates constExp the same way as doubleValue, but a runtime error is logged and yields
     * null.
     */
    public String stringValue() {
        try {
            return constExp.stringValue(new RuntimeTarget());
        } catch (PSMRuntimeError ex) {
            Logger.getLogger(Attribute.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
