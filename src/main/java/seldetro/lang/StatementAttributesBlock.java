package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A named block of one or more attributes surrounded by '{' ... '}' symbols. When executed, each attribute is set
 * on the target object.
 */
public class StatementAttributesBlock extends Statement {

	// The name of the block name, as assigned by user in statement.
	String blockName = null;

	// The attributes of the block, by name.
	HashMap<String, Attribute> attributes = new HashMap<String, Attribute>();

	/**
	 * Parses an attributes block.
	 */
	StatementAttributesBlock(LexicalTokenizer lt) throws PSMSyntaxError {
		super(ATTRIBUTES);
		parse(this, lt);
	}

	/**
	 * Parses an attributes block; the symbol is currently not used.
	 * 
	 * @param lt
	 * @param sym
	 */
	StatementAttributesBlock(LexicalTokenizer lt, VariableSymbol sym) throws PSMSyntaxError {
		super(ATTRIBUTES);

		parse(this, lt);
	}

	/**
	 * Returns the block name specified by the user.
	 * 
	 * @return the block name defined by the user.
	 */
	String getBlockName() {
		return blockName;
	}

	static void parse(StatementAttributesBlock s, LexicalTokenizer lt) throws PSMSyntaxError {

		Token t = lt.nextToken();
		// The line recorded is the one where the block name was read.
		s.line = lt.lineno;

		// Get the name of the block of name / value pairs.
		if (t.typeNum() != Token.VARIABLE)
			throw new PSMSyntaxError(lt, "Variable name expected for PROPERTIES statement.");
		s.blockName = ((Variable) t).name;

		// Start the block with a curly brace.
		t = lt.nextToken();
		if (!t.isSymbol('{'))
			throw new PSMSyntaxError(lt, "Property defined without opening '{'.");
		t = lt.nextToken();

		// Read all of the attributes up to the closing brace.
		while (!t.isSymbol('}')) {
			lt.unGetToken();
			Attribute prop = new Attribute(lt);
			// Attributes with the same name replace earlier ones, so the last one in the block is
			// kept.
			s.attributes.put(prop.getName(), prop);
			t = lt.nextToken();
		}
	}

	/**
	 * Sets the attributes of this block on the given program/method context.
	 */
	@Override
	Statement doit(RuntimeTarget pgm, InputStream in, PrintWriter out) throws PSMRuntimeError {

		// HashMap order is unspecified, so attributes are applied in no defined order.
		Iterator<Attribute> attrIter = attributes.values().iterator();
		while (attrIter.hasNext()) {
			Attribute p = attrIter.next();
			pgm.setAttribute(p.getName(), p);
		}

		return null;
	}

	/**
	 * Sets the attributes of this block on the given object.
	 */
	Statement doit(AttributedObject pgm, InputStream in, PrintWriter out) throws PSMRuntimeError {

		Iterator<Attribute> attrIter = attributes.values().iterator();
		while (attrIter.hasNext()) {
			Attribute p = attrIter.next();
			pgm.setAttribute(p.getName(), p);
		}

		return null;
	}
}
