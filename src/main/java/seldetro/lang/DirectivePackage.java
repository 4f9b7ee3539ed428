/*
 * Parses "package a.b;" into its dot-separated names. When executed, it records "a/b/" as the
 * grammar's package path and cuts the base URL down to the part before that path, so qualified
 * imports resolve from the root.
 */
package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

class DirectivePackage extends Directive
{
    ArrayList<String> packagePathStrList  = null;

    DirectivePackage(LexicalTokenizer lt)
    throws PSMSyntaxError
    {
        super(PACKAGE);
        packagePathStrList = new ArrayList<String>();
        parse(this, lt);
    }

    /**
     * Pieces are appended in source order, so "a.b" is stored as [a, b]. Names are read until ';',
     * and any other token throws PSMSyntaxError.
     */
    static void parse(DirectivePackage directive, LexicalTokenizer lt)
    throws PSMSyntaxError
    {
        Token t;
        do
        {
            t = lt.nextToken();
            if( t.type == Token.VARIABLE )
            {
                String packageStr = ((Variable)t).name;
                String [] packagePathStrArr = packageStr.split("\\.");
                // append all package strings to the package path
                for (int i=0;i<packagePathStrArr.length;i++) {
                    directive.packagePathStrList.add(packagePathStrArr[i]);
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
        String packagePath = "";
        
        // Each piece gets a trailing '/', so [a, b] becomes "a/b/".
        for (String s : packagePathStrList)
        {
            packagePath = packagePath + s;
            packagePath = packagePath + "/";
        }
        
        out.println("Parsing Package: " + packagePath);
        grammar.myPackagePath = packagePath;
        // Example: base URL "x/grammars/a/b/" with package path "a/b/" becomes "x/grammars/".
        // lastIndexOf picks the last occurrence, and when the path does not occur the base URL is
        // left unchanged.
        int lastIndex = grammar.getBaseURL().lastIndexOf(packagePath);
        if (lastIndex >= 0)
            grammar.baseURL = grammar.getBaseURL().substring(0, lastIndex);
        
        return null;
    }
}
