/*
 * Runtime scope holding an ordered list of statements. run executes them in list order, passing
 * the block itself as each statement's runtime target.
 */
package seldetro.lang;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class ExecutionBlock extends RuntimeTarget
{
   
    ArrayList<Statement> statements = null;

    PrintStream traceFile = null;
    
    ExecutionBlock(RuntimeTarget parent)
    {
        this.parent = parent;
        statements = new ArrayList<Statement>();
    }

    public void run(InputStream in, PrintWriter out)
      throws PSMRuntimeError
    {
        Iterator<Statement> iterator = statements.iterator();
        while( iterator.hasNext() )
        {
            Statement statement = iterator.next();
            // A PSMRuntimeError from any statement ends the loop and propagates, so the remaining
            // statements are skipped.
            statement.execute(this, in, out);
        }
    }

    
   
   
}
