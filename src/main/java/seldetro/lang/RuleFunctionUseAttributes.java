/*
 * Loads an attributes file into the rule's predecessor and then runs the rule's next symbol on the
 * same shape. The constructor parses a path and an attribute name, and doit builds the file URL
 * from the grammar's base URL, package path and the path argument. With an attributes provider,
 * loaded properties are cached per node path of the rule's shape; otherwise a simple provider
 * caches them per attribute name; with neither, the file is read on every call.
 */
package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;

/** RuleFunctionUseAttributes models a rule function which loads
    attributes from a file into the rule's predecessor, reusing values
    cached by the grammar's attributes providers, and then executes the
    next symbol of the rule.
*/
public class RuleFunctionUseAttributes extends RuleFunction {
    /**
     * Argument 0 evaluates to the file path and argument 1 to the attribute name, both as strings.
     */
    ArrayList arguments = null;

    /** Create the RuleFunctionUseAttributes for the given keyword using parsed
	data from LexicalTokenizer lt to create the parameters. */
    protected RuleFunctionUseAttributes(LexicalTokenizer lt,
					int key) throws PSMSyntaxError {
	super(key);
	parse(this, lt);
    }

    Statement doit(RuntimeTarget pgm, 
		   InputStream in,
		   PrintWriter out) 
	throws PSMRuntimeError {
	StatementRule rule = getRule();

	String path = 
	    ((Expression)arguments.get(0)).
	    stringValue(pgm);
	String attrName = 
	    ((Expression)arguments.get(1)).
	    stringValue(pgm);

	Grammar g = pgm.getGrammar();
	String baseUrl = g.getBaseURL();
	String packagePath = g.getMyPackagePath();

	// Any failure while opening or parsing is printed to out and swallowed, so the next symbol
	// below still runs with whatever attributes the predecessor already had.
	try {
	    // The node-path provider is checked first; the simple provider is used only when the
	    // grammar has no attributes provider.
	    if (g.hasAttributesProvider()) {
		AttributesProvider ap =
		    g.getAttributesProvider();
		String nodePath = rule.getPrimitive().getPath();
		if (!ap.hasValue(nodePath)) {
		    // The parts are joined without a separator, so the base URL and package path must
		    // already end with one where needed.
		    URL url = new URL(baseUrl + packagePath + path);
		    InputStream stream = url.openStream();
		    AttributesFileParser.
			setAttributesFromFile(rule.predecessor, attrName, 
					      stream, out);
		    // The predecessor's properties object is stored as loaded, so a later cache hit
		    // assigns that stored object to another predecessor.
		    ap.putValue(nodePath, 
				rule.predecessor.attr.properties);
		} else {
		    rule.predecessor.attr.properties =
			ap.getValue(nodePath);
		}
	    } else if (g.hasSimpleAttributesProvider()) {
		AttributesProvider atts = 
		    g.getSimpleAttributesProvider();
		// Keyed by attribute name, so every shape asking for the same name shares one load even if
		// the path differs.
		if (!atts.hasValue(attrName)) {
		    URL url = new URL(baseUrl + packagePath + path);
		    InputStream stream = url.openStream();
		    AttributesFileParser.
			setAttributesFromFile(rule.predecessor, attrName, 
					      stream, out);
		    atts.putValue(attrName, rule.predecessor.attr.properties);
		} else {
		    rule.predecessor.attr.properties = atts.getValue(attrName);
		}
	    } else {
		URL url = new URL(baseUrl + packagePath + path);
		InputStream is = url.openStream();
		AttributesFileParser.
		    setAttributesFromFile(rule.predecessor, 
					  attrName, is, out);
	    }
	} catch (Exception e) {e.printStackTrace(out);}

	VariableSymbol sym = rule.nextSymbol(pgm);

	if (sym instanceof NonTerminal) {
	    NonTerminal nonTerminal = (NonTerminal)sym;
	    NonTerminal newNonTerminal = nonTerminal.clone();
	    // The next symbol keeps the predecessor's shape, unlike split, which hands each symbol a
	    // new piece; a next symbol that is not a NonTerminal runs nothing.
	    newNonTerminal.primitiveGroup = rule.predecessor.primitiveGroup;
	    newNonTerminal.setAttributesParent(rule.predecessor);
	    newNonTerminal.execute(pgm, in, out);
	}
	  
	return null;
    }

    /**
     * Accepts the same comma-separated argument syntax as the other rule functions; doit then
     * reads only the first two entries.
     */
    private static void parse(RuleFunctionUseAttributes rfunc, 
			      LexicalTokenizer lt) 
	throws PSMSyntaxError {
        // First check syntax
        Token t;
        rfunc.line = lt.lineno;
        rfunc.arguments = new ArrayList();
        t = lt.nextToken();
	// expect an opening parenthesis, then comma-separated arguments
	if (! t.isSymbol('(') )
	    throw new PSMSyntaxError(lt, "Function called without opening (");
        t = lt.nextToken();
	while (!t.isSymbol(')')) {
	    lt.unGetToken();
	    if (t.isSymbol('{')) {
		rfunc.arguments.add(ExpressionParser.expressionArray(lt));
	    } else {
		rfunc.arguments.add(ExpressionParser.singleExpression(lt));
	    }
	    t = lt.nextToken();
	    if (t.isSymbol(',')) {
		t = lt.nextToken();
		if (t.isSymbol(')'))
		    throw new PSMSyntaxError(lt, "Function missing parameter value.");
	    } else if (!t.isSymbol(')')) {
		throw new PSMSyntaxError(lt, "Function missing closing )");
	    }
	}
    }
}
