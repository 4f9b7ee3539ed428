/*
 * Base for the "import" and "package" directives. Subclasses parse their own tokens and implement
 * doit; execute runs doit, and trace prints a numbered line of unparsed text. Directives can be
 * chained through nxt, and addLine stamps the same line number on every directive in that chain.
 */
package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;

abstract class Directive
{
    protected int keyword;

    protected int line = -1;

    private String orig;

    static final String[] keywords = {"import","package"};

    final static int IMPORT = 0;
    final static int PACKAGE = 1;

    Directive nxt;

    protected Directive(int key)
    {
        keyword = key;
    }

    /**
     * A PSMRuntimeError from doit is replaced by a new one carrying only its message.
     */
    Directive execute(Grammar g,InputStream in, PrintWriter out)
       throws PSMRuntimeError
    {
        Directive result = null;
        try {
            result = doit(g,in, out);
            return result;        
        }
        catch(PSMRuntimeError e)
        {
            throw new PSMRuntimeError(e.getMsg());
        }
        
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("PSM Directive :");
        if(orig != null)
            sb.append(orig);
        else
            sb.append( unparse() );
        return sb.toString();
    }

    void addText(String t)
    {
        orig = t;
    }

    String asString()
    {
        return orig;
    }

    /**
     * Recurses along nxt, so every chained directive gets line l.
     */
    void addLine(int l)
    {
        line = l;
        if( nxt != null )
            nxt.addLine( l );
    }
    int lineNo()
    {
        return line;
    }

    abstract String unparse();

    abstract Directive doit(Grammar grammar,InputStream in,PrintWriter out)
     throws PSMRuntimeError;

    void trace(Method pgm, PrintWriter ps)
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "**:" );
        String n = line + "";
        for( int index=0;index < 5-n.length();index++ )
            sb.append( ' ' );
        sb.append( n );
        sb.append( ':' );
        sb.append( unparse() );
        ps.println( sb.toString() );
    }

   
}
