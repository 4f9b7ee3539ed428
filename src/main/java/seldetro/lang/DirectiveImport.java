/*
 * Parses "import a.b.c;" into its dot-separated names. When executed, it builds a ".psm" path from
 * them, loads that grammar and adds it to the current grammar. The names are stored in reverse so
 * that prepending them in doit restores their order.
 */
package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

class DirectiveImport extends Directive
{
    ArrayList<String> importPathStrList  = null;

    DirectiveImport(LexicalTokenizer lt)
    throws PSMSyntaxError
    {
        super(IMPORT);
        importPathStrList = new ArrayList<String>();
        parse(this, lt);
    }

    /**
     * Reads names until ';'. Each name is split on '.' and every piece is inserted at index 0, so
     * "a.b.c" is stored as [c, b, a]. Several name tokens before ';' accumulate in the same list,
     * and any other token throws PSMSyntaxError.
     */
    static void parse(DirectiveImport directive, LexicalTokenizer lt)
    throws PSMSyntaxError
    {
        Token t;
        do
        {
            t = lt.nextToken();
            if( t.type == Token.VARIABLE )
            {
                String importStr = ((Variable)t).name;
                String [] importPathStrArr = importStr.split("\\.");
                // insert all import strings into the package path
                for (int i=0;i<importPathStrArr.length;i++) {
                    directive.importPathStrList.add(0,importPathStrArr[i]);
                }               
            }
            else if( !t.isSymbol(';') )
            {
                throw new PSMSyntaxError(lt,"Problem parsing import directive.");
            }
        }
        while( !t.isSymbol(';') );
    }

    String unparse()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    Directive doit(Grammar grammar, InputStream in, PrintWriter out) throws PSMRuntimeError
    {
        String importPath = ".psm";
        String fileSep = "/";
        
        // Iterating [c, b, a] and prepending each piece with "/" yields "/a/b/c.psm". The next
        // step drops the leading slash, giving "a/b/c.psm".
        for (String s : importPathStrList)
        {
            importPath = s + importPath;
            importPath = fileSep + importPath;
        }
        importPath = importPath.substring(1); // remove the leading "/";
        
        
        // qualified imports resolve from the base URL, single names from the own package
        if (importPathStrList.size() > 1)
        {
            importPath = grammar.getBaseURL() + importPath;            
        }
        else
        {
            // A single name such as "util" becomes getBaseURL() + getMyPackagePath() + "util.psm".
            importPath = grammar.getBaseURL() + grammar.getMyPackagePath() + importPath;
        }
        out.println("Importing: " + importPath);
                
        // load grammar first
        try {
            // Any failure while loading or adding the grammar is logged and not rethrown, so doit
            // still returns null and later directives still run.
            Grammar subGrammar = Grammar.load(importPath, out);
            grammar.addGrammar(subGrammar);
        } catch (Exception ex) {            
            Logger.getLogger(DirectiveImport.class.getName()).log(Level.SEVERE, null, ex);
        }
         
        return null;
    }
}
