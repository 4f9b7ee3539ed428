package loaders.vrml;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * Subclassing StreamTokenizer lets callers read ttype, sval and nval from the parser directly
 * after each call.
 */
class VRML97FileParser extends StreamTokenizer {
	
	private static final char BACKSLASH = '\\';

	/**
	Sets up the default lexical rules for tokenizing the input.
	*/
    void setup() {
        // resetSyntax clears the default table, so every character class below must be set
        // explicitly; later calls override earlier ones for the same character.
        resetSyntax();
        eolIsSignificant(true);
        lowerCaseMode(true);
        wordChars('!', '~');
        // Comes after wordChars so '!' starts a comment instead of a word.
        commentChar('!');
        whitespaceChars(0x09, 0x20);
        // These override the word range so each comes back as a single-character ttype.
        ordinaryChar('#');
        ordinaryChar('/');
        ordinaryChar('\\');
        ordinaryChar('{');
        ordinaryChar('[');
        ordinaryChar('}');
        ordinaryChar(']');
        ordinaryChar(',');
    }

	/**
	Get the next token.  Handle continued lines.  The token is
	returned in ttype.

	@return true if a token was returned.
	*/
    boolean getToken() {
		boolean done = false;
		try {
			do {
				int t = nextToken();
				// A backslash followed by an end of line is a continuation: both are dropped and
				// reading goes on. After any other token, that token is returned and the backslash
				// is lost.
				if (t == BACKSLASH) {
				    t = nextToken();
				    if (ttype != StreamTokenizer.TT_EOL) {
					   // Invalid token after backslash
					   done = true;
					}
				} else {
				    done = true;
				}
			} while (!done);
		} catch (IOException e) {
		    System.err.println("IO error on line " + lineno() + ": " + e.getMessage());
		    return false;
		}
		/* getToken was successful */
		return true;
    }

	/**
	Display the token type to the console.
	
	For debugging.
	*/
	void printToken() {
		switch (ttype) {
	    case StreamTokenizer.TT_WORD:
			System.out.println("Token TT_WORD: " + sval);
			break;
	    case StreamTokenizer.TT_EOL:
			System.out.println("Token EOL");
			break;
	    case StreamTokenizer.TT_EOF:
			System.out.println("Token EOF");
			break;
	    case BACKSLASH:
			System.out.println("Token \\");
			break;
		case '#':
			System.out.println("Token #");
			break;
		case '[':
			System.out.println("Token [");
			break;
		case ']':
			System.out.println("Token ]");
			break;
		case '{':
			System.out.println("Token {");
			break;
		case '}':
			System.out.println("Token }");
			break;
		case '/':
			System.out.println("Token /");
	    }
	}

	/**
	Keep getting a token until we get an EOL or EOF.
	*/
	boolean skipToNextLine() {
		boolean done = false;
        // If the current token is already EOL or EOF, nothing is read.
        while (ttype != StreamTokenizer.TT_EOL && ttype != StreamTokenizer.TT_EOF) {
            if (!getToken()) {
                return false;
            }
        }
		return true;
	}

	/**
	Get a number from the file.  Discard all preceding non-numeric tokens.
	Trailing characters such as commas and brackets will be lost.
	
	@return true if we found a valid number.
	*/
	boolean getNumber() {
		try {
			while (true) {
				if (!getToken())
					return false;
				if (ttype == ']' || ttype == StreamTokenizer.TT_EOF)
					return false;
				if (ttype == StreamTokenizer.TT_WORD)
					break;
			}
			// Numbers are read as words and parsed here.
			nval = Double.valueOf(sval).doubleValue();
			return true;
		}
		catch (Exception e) {
	    	System.err.println("VRML97FileParser::getNumber()::error on string " + sval);
	    	System.err.println(e.getMessage());
	    	return false;
		}
	}

	/**
	Handle scientific notation ("E" or "e")
	
	@return	the mantissa if the exponent was successfully parsed,
			or return nval if no exponent was present.  Does not attempt
			to handle invalid scientific notation.
	*/
	double parseScientificDouble() throws IOException {
        double mantissa = nval;
        int exponent = Integer.MIN_VALUE;

		nextToken(); // Look for scientific notation
        if (sval != null) { 
			String svalLC = sval.toLowerCase();
            if (svalLC.indexOf("e") != -1) {
            	System.out.println(sval);
                // Scientific notation token found!
                try {
                    exponent = Integer.parseInt(sval.substring(1));
                    System.out.println("Parsed exponent = " + exponent);
                    mantissa *= Math.pow(10, exponent);
                    System.out.println("st.nval = " + nval);
                } catch (NumberFormatException e) {
                    // Not an exponent; the token is pushed back below.
                }
            }
        }
        // Integer.MIN_VALUE marks that no exponent was read, so the token is returned to the
        // stream.
        if (exponent == Integer.MIN_VALUE) {
        	// No exponent, so push back the token.
            pushBack();
        }
		return mantissa;
	}

	VRML97FileParser(Reader r) {
		super(r);
		setup();
	}
}
