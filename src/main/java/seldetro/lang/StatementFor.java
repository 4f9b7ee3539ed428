package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;

class StatementFor extends Statement {
    Expression exitExp;
    StatementAssign initializer;
    StatementAssign incrementer;
    StatementBlock stmtBlock;

    StatementFor(LexicalTokenizer lt, RuntimeTarget myParent) throws PSMSyntaxError {
        super(11);
        parse(this, lt, myParent);
    }

    static void parse(StatementFor s, LexicalTokenizer lt, RuntimeTarget parent) throws PSMSyntaxError {
        Token t;
        s.line = lt.lineno;
        t = lt.nextToken();
        if (t.isSymbol('(') == false)
            throw new PSMSyntaxError(lt, "For statement defined without opening '('.");
        Statement sassign = StatementParser.statement(lt, parent);
        if (sassign instanceof StatementAssign == false)
            throw new PSMSyntaxError("Assignment expression missing from for loop declaration.");
        s.initializer = (StatementAssign) sassign;
        s.exitExp = ExpressionParser.singleExpression(lt);
        t = lt.nextToken();
        if (t.isSymbol(';') == false)
            throw new PSMSyntaxError(lt, "For statement expression missing ';'.");
        // The incrementer is parsed with readEOS false because ')' closes it rather than ';'.
        s.incrementer = new StatementAssign(lt, 100, false);
        t = lt.nextToken();
        if (t.isSymbol(')') == false)
            throw new PSMSyntaxError(lt, "For statement defined without closing ')'.");
        // The body is a full brace block; a single unbraced statement is rejected by
        // StatementBlock.parse.
        s.stmtBlock = new StatementBlock(lt, parent);
    }

    /**
     * Run the statement. Evaluate the contained expression.
     * If non-zero, run the statement block. Execute the statement
     * at the end of the statement block and repeat.
     *
     * @param pgm the runtime target used as the block's attributes parent
     * @throws PSMRuntimeError if there was an error in executing the program
     */
    @Override
    Statement doit(RuntimeTarget pgm, InputStream in, PrintWriter out) throws PSMRuntimeError {


        // evaluate and execute the initial assignment.
        initializer.execute(stmtBlock.myExecutionBlock, in, out);

        // loop until ready to exit.
        while (exitExp.doubleValue(stmtBlock.myExecutionBlock) != 0.0) {
            // set the execution block's parent to the passed in program
            stmtBlock.myExecutionBlock.setAttributesParent(pgm);
            //run the execution block
            stmtBlock.myExecutionBlock.run(in, out);
            // do the assignment here
            incrementer.execute(stmtBlock.myExecutionBlock, in, out);
        }
		/*
		 * Clear the variables created within this code segment before
		 * returning.
		 */
        stmtBlock.myExecutionBlock.vars.clear();
        return null;
    }
}
