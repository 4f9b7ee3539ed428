/*
 * Implements the rule functions that divide or copy a rule's shape and hand each result to one of
 * the rule's symbols. The constructor parses a parenthesized argument list into arguments, and
 * doit later dispatches on the keyword to split, repeat or clone handling. Split and repeat read a
 * direction string and a list of lengths and ask the rule's PrimitiveGroup for the pieces. They
 * then run a cloned NonTerminal on each piece while the runtime variables split_index and
 * split_total are defined. Clone copies the whole shape a number of times and attaches each copy
 * under the predecessor's group before running its symbol.
 */
package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.media.j3d.BranchGroup;

import seldetro.shapes.PrimitiveGroup;

public class RuleFunctionSplit extends RuleFunction {
    /**
     * Each row holds a function name followed by its accepted signature strings; repeat and clone
     * list a second form with one more argument, matching the optional offset and clone count read
     * in doitRepeat and doitClone.
     */
    final static String functionNamesAndSignatures[][] =
    {{ "split", "(N[])" },
     { "repeat", "(N[])", "(N[],N)" },
     { "clone", "()", "(N)" }};

    /**
     * Parsed call arguments in source order: each entry is a single Expression, or whatever
     * ExpressionParser.expressionArray returns for a braced list, which doitSplit and doitRepeat
     * read as an ArrayList of Expressions.
     */
    ArrayList arguments;

    /** Create the RuleFunctionSplit for the given keyword using parsed
        data from LexicalTokenizer lt to create the parameters. */
    protected RuleFunctionSplit(LexicalTokenizer lt,
				int key) throws PSMSyntaxError {
	super(key);
	// Parsing starts by reading the opening parenthesis, so the tokenizer must sit just before the
	// argument list when this constructor runs.
	parse(this, lt);
    }

    Statement doit(RuntimeTarget pgm, 
		   InputStream in,
		   PrintWriter out) 
	throws PSMRuntimeError {

	// Keywords other than 6, 7 and 10 fall through and do nothing, returning null like the handled
	// cases.
	if (keyword == 6) return doitSplit(pgm, in, out);
	else if (keyword == 7) return doitRepeat(pgm, in, out);
        else if (keyword == 10) return doitClone(pgm, in, out);
        else return null;
    }

    Statement doitSplit(RuntimeTarget pgm, 
			InputStream in,
			PrintWriter out) 
	throws PSMRuntimeError {
	
	StatementRule rule = getRule();

	// Need to split the scope that the rule is contained in into divisions.

	String direction = ((Expression)arguments.get(0)).stringValue(pgm);
	double[] splitLengths = null;

	// A variable argument must name an array whose values are already Numbers; a braced literal
	// list instead holds Expressions that are evaluated here against pgm.
	if (arguments.get(1) instanceof VariableExpression) {
	    VariableExpression varExp = 
		(VariableExpression)arguments.get(1);
	    if (!varExp.isArray(pgm))
		throw new PSMRuntimeError
		    (rule, "non-array VariableExpression passed " +
		     "as array parameter");
	    ArrayList splitLengthArrayStrings = varExp.values(pgm);
	    splitLengths = new double[splitLengthArrayStrings.size()];
	    for (int lengthIdx = 0; lengthIdx < splitLengthArrayStrings.size();
		 lengthIdx++) {
		splitLengths[lengthIdx] = 
		    ((Number)splitLengthArrayStrings.get(lengthIdx)).
		    doubleValue();
	    }
	} else {
	    ArrayList splitLengthArrayStrings = (ArrayList)(arguments.get(1));
	    splitLengths = new double[splitLengthArrayStrings.size()];
	    for (int lengthIdx = 0; lengthIdx < splitLengthArrayStrings.size();
		 lengthIdx++) {
		splitLengths[lengthIdx] = 
		    ((Expression)splitLengthArrayStrings.get(lengthIdx)).doubleValue(pgm);
	    }
	}

	PrimitiveGroup myInstance = rule.getPrimitive();
	// splitAbs receives the direction from argument 0 and the absolute lengths; the pieces it
	// returns are paired by position with the rule's symbols.
	ArrayList<PrimitiveGroup> primitiveList =
	    myInstance.splitAbs(direction, splitLengths);

	// split_index and split_total are added to pgm only for the duration of the loop so that each
	// child rule can read its position; they are removed again after all children have run.
	Variable splitIndex = new Variable("split_index");
	splitIndex.type = Token.VARIABLE;
        splitIndex.subType = Variable.NUMBER;
	splitIndex.value = new Integer(0);
	pgm.addVariable(splitIndex);
	Variable splitTotal = new Variable("split_total");
	splitTotal.type = Token.VARIABLE;
        splitTotal.subType = Variable.NUMBER;
	// split_total counts the rule's symbols, which can differ from the number of pieces produced.
	splitTotal.value = new Integer(rule.symbolArray.size());
	pgm.addVariable(splitTotal);

	// The loop stops at the shorter of symbols and pieces, so with 3 symbols and 2 pieces only the
	// first two symbols run; the counter advances at the end of the body instead of in the header.
	for (int splitIndexLocal = 0; 
	     splitIndexLocal < Math.min(rule.symbolArray.size(), 
				   primitiveList.size()); ) {
	    VariableSymbol sym = rule.symbolArray.get(splitIndexLocal);
	    PrimitiveGroup shape = 
		primitiveList.get(splitIndexLocal);
	    shape.setName(sym.getName());
	    if (sym instanceof NonTerminal) {
		NonTerminal nonTerminal = (NonTerminal)sym;
		// Each piece runs through a clone of the symbol, with the piece as its shape and the
		// predecessor as its attribute parent.
		NonTerminal newNonTerminal = nonTerminal.clone();
		newNonTerminal.primitiveGroup = shape;
		newNonTerminal.setAttributesParent(rule.predecessor);
		newNonTerminal.execute(pgm, in, out);
	    } else {
		// A terminal symbol gets an error line on out and its piece is skipped, but the loop goes
		// on with the next symbol.
		out.println("ERROR:" + sym + " should be non terminal");
	    }
	    // Updating after execute means split_index equals the piece's zero-based position while
	    // its child runs: 0, then 1, and so on.
	    splitIndex.value = new Integer(++splitIndexLocal);
	}

	pgm.removeVariable(splitIndex.name);
	pgm.removeVariable(splitTotal.name);

	return null;
    }

    Statement doitRepeat(RuntimeTarget pgm, 
			 InputStream in,
			 PrintWriter out) 
	throws PSMRuntimeError {

	StatementRule rule = getRule();

	// Need to split the scope that the rule is contained in into divisions.

	String direction = ((Expression)arguments.get(0)).stringValue(pgm);
	double[] splitLengths = null;

	if (arguments.get(1) instanceof VariableExpression) {
	    VariableExpression varExp = 
		(VariableExpression)arguments.get(1);
	    if (!varExp.isArray(pgm))
		throw new PSMRuntimeError
		    (rule, "non-array VariableExpression passed " +
		     "as array parameter");
	    ArrayList splitLengthArrayStrings = varExp.values(pgm);
	    splitLengths = new double[splitLengthArrayStrings.size()];
	    for (int lengthIdx = 0; lengthIdx < splitLengthArrayStrings.size();
		 lengthIdx++) {
		splitLengths[lengthIdx] = 
		    ((Number)splitLengthArrayStrings.get(lengthIdx)).
		    doubleValue();
	    }
	} else {
	    ArrayList splitLengthArrayStrings = (ArrayList)(arguments.get(1));
	    splitLengths = new double[splitLengthArrayStrings.size()];
	    for (int lengthIdx = 0; lengthIdx < splitLengthArrayStrings.size();
		 lengthIdx++) {
		splitLengths[lengthIdx] = 
		    ((Expression)splitLengthArrayStrings.get(lengthIdx)).doubleValue(pgm);
	    }
	}

	// An optional third argument shifts where the repeating pattern starts along the direction.
	double offset = 0; // Default offset is 0
	if (arguments.size() > 2)
	    offset = ((Expression)arguments.get(2)).doubleValue(pgm);

	PrimitiveGroup myInstance = rule.getPrimitive();
	ArrayList<PrimitiveGroup> primitiveList =
	    myInstance.repeatSplitAbs(direction, splitLengths, offset);

	// Iterate through the offset to figure out where to start the
	// symbolArray - if offset is greater than 0, we must start with
	// the length that would have been cut off on the left edge of
	// the primitive.
	
	int numSymbols = 0;
	double startPos = offset;
	int firstSymbolIdx = 0;
	int lenIdx = 0;
	// Walks the lengths backward from the last, subtracting each from the offset until it is used
	// up; the index where it reaches zero or below becomes the first symbol. With lengths {2,3}:
	// offset 2 gives 2-3=-1 and index 1; offset 4 gives 4-3=1 then 1-2=-1 and index 0; offset 6
	// needs a second backward pass, 6-3-2=1 then 1-3=-2, index 1; offset 0 skips the loop and
	// starts at 0.
	while (startPos > 0) {
	    for (lenIdx = splitLengths.length - 1; lenIdx >= 0; lenIdx--) {
		numSymbols++;
		startPos -= splitLengths[lenIdx];
		if (startPos <= 0) {
		    firstSymbolIdx = lenIdx;
		    break;
		}
	    }
	}

	Variable splitIndex = new Variable("split_index");
	splitIndex.type = Token.VARIABLE;
        splitIndex.subType = Variable.NUMBER;
	splitIndex.value = new Integer(0);
	pgm.addVariable(splitIndex);
	Variable splitTotal = new Variable("split_total");
	splitTotal.type = Token.VARIABLE;
        splitTotal.subType = Variable.NUMBER;
	// Unlike split, split_total here is the number of pieces.
	splitTotal.value = new Integer(primitiveList.size());
	pgm.addVariable(splitTotal);

	// Runs once per piece while the symbol index wraps modulo the symbol count, so 2 symbols, 5
	// pieces and first index 1 pair the pieces with symbols 1, 0, 1, 0, 1; firstSymbolIdx, found
	// from splitLengths, is used directly as an index into rule.symbolArray.
	for (int symbolIdx = firstSymbolIdx, splitIndexLocal = 0; splitIndexLocal < primitiveList.size(); symbolIdx = ++symbolIdx % rule.symbolArray.size()) {
	    VariableSymbol sym = rule.symbolArray.get(symbolIdx);
	    PrimitiveGroup shape = 
		primitiveList.get(splitIndexLocal);
	    shape.setName(sym.getName());
	    if (sym instanceof NonTerminal) {
		NonTerminal nonTerminal = (NonTerminal)sym;
		NonTerminal newNonTerminal = nonTerminal.clone();
		newNonTerminal.primitiveGroup = shape;
		newNonTerminal.setAttributesParent(rule.predecessor);
		newNonTerminal.execute(pgm, in, out);
	    } else {
		out.println("ERROR:" + sym + " should be non terminal");
	    }
	    // split_index tracks the piece position, not the symbol index, so it keeps rising while
	    // the symbols wrap.
	    splitIndex.value = new Integer(++splitIndexLocal);
	}

	pgm.removeVariable(splitIndex.name);
	pgm.removeVariable(splitTotal.name);

	return null;
    }

    Statement doitClone(RuntimeTarget pgm, 
			InputStream in,
			PrintWriter out) 
	throws PSMRuntimeError {
	StatementRule rule = getRule();
	// 2 clones by default
	int numClones = 2;
	// An optional first argument sets the count; its value is truncated toward zero, so 3.7 gives
	// 3 clones, and zero or a negative value gives none.
	if (arguments.size() > 0) {
	    numClones = 
		(int)(((Expression)arguments.get(0)).doubleValue(pgm));
	}
	PrimitiveGroup myInstance = rule.getPrimitive();
	for (int cloneIndex = 0; cloneIndex < numClones; cloneIndex++) {
	    // Clone i goes to symbol i, so the rule needs at least numClones symbols.
	    VariableSymbol sym = rule.symbolArray.get(cloneIndex);
	    // Every copy comes from the rule's same shape, so each child starts from the full geometry
	    // rather than a piece of it.
	    PrimitiveGroup shape = myInstance.clone();
	    shape.setName(sym.getName());
	    if (sym instanceof NonTerminal) {
		NonTerminal nonTerminal = (NonTerminal)sym;
		NonTerminal newNonTerminal = nonTerminal.clone();
		newNonTerminal.primitiveGroup = shape;
		// A live parent only accepts new children wrapped in a BranchGroup.
		if (rule.predecessor.primitiveGroup.isLive()) {
		    // Java 3D allows capabilities to be set only before a node is live or compiled, so
		    // ALLOW_CHILDREN_EXTEND is set now to let later rules add children under this shape
		    // once it is attached.
		    shape.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		    BranchGroup bg = new BranchGroup();
		    bg.addChild(shape);
		    rule.predecessor.primitiveGroup.addChild(bg);
		} else {
		    rule.predecessor.primitiveGroup.addChild(shape);
		}
		newNonTerminal.setAttributesParent(rule.predecessor);
		newNonTerminal.execute(pgm, in, out);
	    } else {
		// A terminal symbol gets an error line and its copy is never attached to the scene graph.
		out.println("ERROR:" + sym + " should be non terminal");
	    }
	}
	
	return null;
    }

    /**
     * Accepts an empty list, single expressions and braced arrays separated by commas, so ("x",
     * {1, 2}) yields two arguments; a comma right before the closing parenthesis throws a syntax
     * error.
     */
    private static void parse(RuleFunctionSplit rfunc, 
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
	    // The token just read is pushed back so the expression parser starts from the argument's
	    // first token; peeking at it first decides whether a braced array follows.
	    lt.unGetToken();
	    if (t.isSymbol('{')) {
		rfunc.arguments.add(ExpressionParser.expressionArray(lt));
	    } else {
		rfunc.arguments.add(ExpressionParser.singleExpression(lt));
	    }
	    // After an argument only a comma or a closing parenthesis may follow; anything else is a
	    // syntax error.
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
