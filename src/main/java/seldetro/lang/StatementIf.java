/*
 * Parses an if / else if / else chain into two parallel lists, one condition per block, and at run
 * time executes only the first block whose condition is non-zero. A plain else is stored as a null
 * condition, so it matches whenever it is reached. condExpns and stmtBlocks stay the same length
 * because every add to one is paired with an add to the other.
 */
package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

class StatementIf extends Statement {
    Expression exp;
    StatementBlock stmtBlock;
    /**
     * Index i of condExpns guards index i of stmtBlocks, and a null entry marks the final else.
     */
    ArrayList<Expression> condExpns = new ArrayList<Expression>();
    ArrayList<StatementBlock> stmtBlocks = new ArrayList<StatementBlock>();

    StatementIf(LexicalTokenizer lt, RuntimeTarget myParent) throws PSMSyntaxError {
        super(10);
        parse(this, lt, myParent);
    }

    static void parse(StatementIf s, LexicalTokenizer lt, RuntimeTarget parent) throws PSMSyntaxError {
        Token t;
        s.line = lt.lineno;
        t = lt.nextToken();
        if (t.isSymbol('(') == false)
            throw new PSMSyntaxError(lt, "If statement defined without opening '('.");
        s.exp = ExpressionParser.singleExpression(lt);
        s.condExpns.add(s.exp);
        t = lt.nextToken();
        if (t.isSymbol(')') == false)
            throw new PSMSyntaxError(lt, "If statement defined without closing ')'.");
        s.stmtBlock = new StatementBlock(lt, parent);
        s.stmtBlocks.add(s.stmtBlock);
        t = lt.nextToken();
        // Repeats while the next token is the keyword ELSE; the token after it decides between
        // another guarded branch and a final else.
        while ((t.typeNum() == Token.KEYWORD) && (((int) t.numValue()) == ELSE)) {
            t = lt.nextToken();
            if (t.typeNum() == Token.KEYWORD && (int) t.numValue() == IF) {
                t = lt.nextToken();
                if (t.isSymbol('(') == false)
                    throw new PSMSyntaxError(lt, "If statement defined without opening '('.");
                s.exp = ExpressionParser.singleExpression(lt);
                s.condExpns.add(s.exp);
                t = lt.nextToken();
                if (t.isSymbol(')') == false)
                    throw new PSMSyntaxError(lt, "If statement defined without closing ')'.");
                s.stmtBlock = new StatementBlock(lt, parent);
                s.stmtBlocks.add(s.stmtBlock);
                t = lt.nextToken();
            } else {
                // Pushes back the token after else so StatementBlock can read it as the opening
                // '{'; the break ends the chain because nothing may follow a plain else.
                lt.unGetToken();
                s.exp = null;
                s.condExpns.add(s.exp);
                s.stmtBlock = new StatementBlock(lt, parent);
                s.stmtBlocks.add(s.stmtBlock);
                t = lt.nextToken();
                break;
            }
        }
        // The token read after the last block belongs to the following statement, so it is
        // returned to the tokenizer.
        lt.unGetToken();
    }

    @Override
    Statement doit(RuntimeTarget pgm, InputStream in, PrintWriter out) throws PSMRuntimeError
    {
        for (int expIdx = 0; expIdx < condExpns.size(); expIdx++) {
            exp = condExpns.get(expIdx);
            stmtBlock = stmtBlocks.get(expIdx);
            // Example: for if (x) {A} else {B} with x = 0, index 0 fails and index 1 has a null
            // condition, so only B runs.
            if ((exp == null) || (exp.doubleValue(pgm) != 0.0)) {
                stmtBlock.doit(pgm, in, out);
                break;
            }
        }
        return null;
    }
}
