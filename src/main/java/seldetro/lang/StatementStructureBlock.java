/*
 * Parses and runs a STRUCTURE statement: a variable name followed by a brace-delimited block that
 * may contain only assignment statements. The constructor creates the block's own ExecutionBlock
 * before parsing, so nested statements are parsed against that block rather than the enclosing
 * target. At run time the block executes, becomes the variable's value, and the variable is added
 * to the calling target.
 */
package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;

public class StatementStructureBlock extends Statement {

    ExecutionBlock myExecutionBlock;
    Variable vi;
    /**
     * Reads the name, then '{', then statements until '}'. A null statement or any statement other
     * than an assignment is a syntax error.
     */
    static void parse(StatementStructureBlock s, LexicalTokenizer lt, RuntimeTarget parent) throws PSMSyntaxError {



        s.line = lt.lineno;
        Token t = lt.nextToken(); //structure variable name
        if (t.typeNum() != Token.VARIABLE) { throw new PSMSyntaxError(lt,"Variable name expected for STRUCTURE statement."); }
        s.vi = (Variable)t;

        t = lt.nextToken();//{
        if (!t.isSymbol('{') ) { throw new PSMSyntaxError(lt, "Structure block defined without opening '{'."); }

        t = lt.nextToken();
        while (! t.isSymbol('}')) {
                // The token just read starts a statement, so it is pushed back for StatementParser
                // to read again.
                lt.unGetToken();

                Statement assignStatement = StatementParser.statement(lt,parent);

                if (assignStatement == null || (! (assignStatement instanceof StatementAssign) ) ) {
                    throw new PSMSyntaxError(lt,"Structure "+s.vi.name+" includes something other than a variable assignment or declaration statement,");}
                s.myExecutionBlock.statements.add(assignStatement);
                t = lt.nextToken();

        }

    }

    StatementStructureBlock(LexicalTokenizer lt, RuntimeTarget myParent) throws PSMSyntaxError {
        super(14);
        myExecutionBlock = new ExecutionBlock(myParent);
        parse(this, lt, myExecutionBlock);

    }

    @Override
    Statement doit(RuntimeTarget  pgm, InputStream in, PrintWriter out) throws PSMRuntimeError {
        myExecutionBlock.run(in,out);
        vi.value = myExecutionBlock;
        pgm.addVariable(vi);
        return null;
    }

}
