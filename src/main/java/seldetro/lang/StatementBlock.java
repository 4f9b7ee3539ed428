package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;

/**
 * A brace-delimited list of statements run in its own ExecutionBlock, whose variables are cleared
 * after each run.
 */
class StatementBlock extends Statement {
    ExecutionBlock myExecutionBlock;

    StatementBlock(LexicalTokenizer lt, RuntimeTarget myParent) throws PSMSyntaxError {
        super(101);
        myExecutionBlock = new ExecutionBlock(myParent);
        parse(this, lt, myExecutionBlock);
    }

    /**
     * Reads '{', then statements up to the matching '}', which is consumed; a null statement from
     * the parser is skipped, so an empty block yields no statements.
     */
    static void parse(StatementBlock s, LexicalTokenizer lt, RuntimeTarget parent) throws PSMSyntaxError {
        Token t;
        s.line = lt.lineno;
        t = lt.nextToken();
        if (t.isSymbol('{') == false)
            throw new PSMSyntaxError("Method defined without opening '{'.");
        t = lt.nextToken();
        while (t.isSymbol('}') == false) {
            // Put the lookahead back so the statement parser sees the statement's first token.
            lt.unGetToken();
            Statement methodStatement = StatementParser.statement(lt, parent);
            if (methodStatement != null)
                s.myExecutionBlock.statements.add(methodStatement);
            t = lt.nextToken();
        }
    }

    /**
     * Run the statement block.
     *
     * @param pgm the runtime target used as the block's attributes parent
     * @throws PSMRuntimeError if there was an error in executing the program
     */
    @Override
    Statement doit(RuntimeTarget pgm, InputStream in, PrintWriter out) throws PSMRuntimeError {
        // The parent is set on every run, so the same block can execute under different targets.
        myExecutionBlock.setAttributesParent(pgm);
        myExecutionBlock.run(in, out);
		/*
		 * Clear the variables created within this code segment before
		 * returning.
		 */
        myExecutionBlock.vars.clear();
        return null;
    }
}
