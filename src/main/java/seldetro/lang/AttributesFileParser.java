/*
 * Reads attribute source text from a stream, tokenizes it and parses it one statement at a time.
 * Only attributes blocks are allowed, and only the block whose name matches moduleName is executed
 * against the target object. A syntax error prints its message to standard error and ends the
 * parsing.
 */
package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;

/**
 * Parses attributes data and stuffs the values into objects that implement the AttributedObject interface.
 */
public class AttributesFileParser {
    
    /**
     * @param moduleName name of the module attributes to load from file
     */
    public static void setAttributesFromFile(AttributedObject obj, String moduleName, InputStream in, PrintWriter out) throws PSMRuntimeError 
    {
        String attributesData = null;
        
        try
        {
            attributesData = seldetro.lang.Grammar.
              convertStreamToString(in);
        }
        catch (Exception e)
        {
            e.printStackTrace(out);
        }
        
        // abort parsing if no attributes data was read.
        if ( attributesData == null || attributesData.length() == 0) {
            return;
        }
        
        LexicalTokenizer lt =
          new LexicalTokenizer( attributesData.toCharArray() );
        Token t = lt.nextToken();
        new NonTerminal("");
        try
        {
            do
            {
                // The first token is read before the loop, and each iteration pushes the lookahead
                // back so the statement parser starts at it. The token read at the end of the body
                // becomes the next lookahead, while hasMoreTokens decides whether to continue.
                lt.unGetToken();
                Statement s = StatementParser.statement( lt,
                  null );
                if( s != null && s instanceof StatementAttributesBlock )
                {
                    StatementAttributesBlock sab = (StatementAttributesBlock)s;
                    // Blocks with other names are still parsed but skipped, so one file can hold
                    // attributes for several modules.
                    if (sab.getBlockName().equals(moduleName) )
                        ((StatementAttributesBlock)s).doit(obj, in, out);
                }
                else
                    throw new PSMSyntaxError(lt, "Statement of type " +
                      (s == null ? "null" : s.getClass().getSimpleName()) +
                      " not allowed in grammar body." );
                t= lt.nextToken();
            }
            while(lt.hasMoreTokens());
        }        
        catch (PSMSyntaxError e)
        {
            System.err.println( e.getMsg() );
        }
        
    }
    
}
