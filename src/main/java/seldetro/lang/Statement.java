package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;

/**
 * A node in a singly linked list of statements; nxt chains statements within a block.
 */
abstract class Statement {

	// The keyword of this statement, NONE for no keyword.
	protected int keyword;

	// The line number of this statement.
	protected int line = -1;

	// The text of the original statement.
	private String orig;

	// Keywords that can begin statements, indexed by the keyword values below.
	static final String keywords[] = { "*NONE*",					// No keyword.
            "grammar",              // Begins the specification of a grammar.
            "return",               // Explicity returns the shape.
            "print",                // Internal print to user screen.
            "float",                // Declares a float variable or array.
            "String",               // Declares a String variable of array.
            "method",               // Declares a method.
            "rules",                // Begins the rules for a grammar.
            "new",                  // Create a new instance of something, like a structure.
            "instanceof",           // Determines if NonTerminal is instance of a structure.
            "if",                   // Conditional statement.
            "for",                  // Loop.
            "else",                 // Part of an if statement.
            "Shape",                // Declares a Shape variable.
            "structure",            // Declares the next block to be a structure definition.
            "attributes"             // Declares the next block to be an array of attributes.
          };

	// Numeric values of each keyword and other possible instruction in this program.
	static final int NONE = 0;
	/**
	 * These values are the indexes into keywords above and must stay in step with that array.
	 */
	static final int GRAMMAR = 1;
	static final int RETURN = 2;
	static final int PRINT = 3;
	static final int FLOAT = 4;
	static final int STRING = 5;
	static final int METHOD = 6;
	static final int RULES = 7;
	static final int NEW = 8;
	static final int INSTANCEOF = 9;
	static final int IF = 10;
	static final int FOR = 11;
	static final int ELSE = 12;
	static final int SHAPE = 13;
	static final int STRUCTURE = 14;
	static final int ATTRIBUTES = 15;
	/**
	 * These values are outside the keyword range because their statements have no leading keyword.
	 */
	static final int ASSIGN = 100;
	static final int EXEBLOCK = 101;

	// Link to next statement in block. Null means it is the last one.
	Statement nxt;

	// Constructor used by all of the derived statement classes.
	protected Statement(int key) {
		keyword = key;
	}

	Statement execute(RuntimeTarget pgm, InputStream in, PrintWriter out) throws PSMRuntimeError {
		// This local shadows the field nxt; only the statement returned by doit is passed on.
		Statement nxt = null;
		try {
			nxt = doit(pgm, in, out);
		} catch (PSMRuntimeError e) {
			// Rethrow with this statement attached.
			throw new PSMRuntimeError(this, e.getMsg());
		}
		return nxt;

	}

	// Return the statement text.
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PSM Statement :");
		if (orig != null) {
			sb.append(orig);
		}
		return sb.toString();

	}

	// Stores the original text of the statement.
	void addText(String t) {
		orig = t;
	}

	// Return the original statement text.
	String asString() {
		return orig;
	}

	// Sets the line number of this statement and of all following statements.
	void addLine(int l) {
		// The line is pushed to every following statement, so it must be called before later
		// statements set their own line.
		line = l;
		if (nxt != null) {
			nxt.addLine(l);
		}
	}

	// Return the line number of a Statement.
	int lineNo() {
		return line;
	}

	// Execute a statement in the scope pgm.
	abstract Statement doit(RuntimeTarget pgm, InputStream in, PrintWriter out) throws PSMRuntimeError;

	// Writes a trace line with the right aligned line number of this statement.
	void trace(Method pgm, java.io.PrintWriter ps) {
		StringBuilder sb = new StringBuilder();
		sb.append("**:");
		// Right-aligns the line number in five columns, so line 42 prints as "**:   42:"; wider
		// numbers are not padded.
		String n = line + "";
		for (int zz = 0; zz < 5 - n.length(); zz++)
			sb.append(' ');
		sb.append(n);
		sb.append(':');

		ps.println(sb.toString());
	}
}
