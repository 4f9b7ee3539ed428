/*
 * Parses print(expression); and at run time writes the expression's string value, evaluated
 * against pgm, as one line to out.
 */
package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;

class StatementPrint extends Statement {
    Expression exp;

    StatementPrint(LexicalTokenizer lt) throws PSMSyntaxError {
        super(3);
        parse(this, lt);
    }

    /**
     * Requires '(' then an expression, then ')' and ';' in that order, so the statement's
     * terminating ';' is consumed here.
     */
    static void parse(StatementPrint s, LexicalTokenizer lt) throws PSMSyntaxError {
        Token t;
        s.line = lt.lineno;
        t = lt.nextToken();
        if (t.isSymbol('(') == false)
            throw new PSMSyntaxError(lt, "Print statement defined without opening '('.");
        s.exp = ExpressionParser.singleExpression(lt);
        t = lt.nextToken();
        if (t.isSymbol(')') == false)
            throw new PSMSyntaxError(lt, "Print statement defined without closing ')'.");
        t = lt.nextToken();
        if (t.isSymbol(';') == false)
            throw new PSMSyntaxError(lt, "Print statement missing final ';'.");
    }

    @Override
    Statement doit(RuntimeTarget pgm, InputStream in, PrintWriter out) throws PSMRuntimeError {

        // Every value, numeric or not, is printed through stringValue and ended with a line break
        // by println.
        out.println(exp.stringValue(pgm));
        return null;
    }
}
