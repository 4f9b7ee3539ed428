package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;

/**
 * Turns a function keyword into the matching RuleFunction statement. It is never executed itself.
 */
public class RuleFunctionParser extends RuleFunction {

	private RuleFunctionParser(int x) {
		super(x);
	}

	Statement doit(	RuntimeTarget pgm,  InputStream in, PrintWriter out) throws PSMRuntimeError {
		throw new PSMRuntimeError("Attempt to execute a statement parser object.");
	}
	String unparse() {
		return "THE PARSESTATEMENT OBJECT, NOT A STATEMENT.";
	}

        void trace(Method pgm, PrintWriter ps) {
            ps.println("ParseStatement");
        }

	static Statement statement(	LexicalTokenizer lt, RuntimeTarget parent) throws PSMSyntaxError {
		Statement s = doParse(lt);
		return s;
	}

	static Statement doParse(LexicalTokenizer lt) throws PSMSyntaxError {
		RuleFunction f = null;
		Token t = lt.nextToken();
		// An identifier whose name is in functions is replaced by a reserved-word token whose
		// number is its index, and that index selects the case below. An unmatched name is a
		// syntax error.
		if(t.typeNum() == Token.VARIABLE) {
              // Check if substitution is warranted:
              Variable v = (Variable) t;
              int i;
              for(i = 0; i < functions.length; i++) {
                  if(v.name.compareTo(functions[i]) == 0) {
                         // Substitute for the ReservedWord():
                         t = new Token(Token.KEYWORD, functions[i], i);
                         break;
                  }
              }
              // Now i indexes the ReservedWord, or is out of range.
              if(i == functions.length) {
                  throw new PSMSyntaxError(lt,"Function " + v.name + " not found for rule.");
              }
		}
		// Even if the Tokenizer had a VARIABLE lookahead, we may have just substituted.
		if(t.typeNum() == Token.KEYWORD) {
                    // At this point, see if the ReservedWord is mapped in way or another
                    // to one of the keywords which can begin a Statement:
                    switch((int)t.numValue()) {
                        case 0:  //= fLABEL_INSTANTIATE
                            return new RuleFunctionInstantiate(lt, 0);
                        case 1:  //= fTRANSFORM_TRANSLATE:
                            return new RuleFunctionTransform(lt, 1);
                        case 2:  //= fTRANSFORM_SCALE:
		            return new RuleFunctionTransform(lt, 2);
                        case 3:  //= fTRANSFORM_ROTATE:
                            return new RuleFunctionTransform(lt, 3);
                        case 4:  //= fTRANSFORM_TRANSFORM:
                            return new RuleFunctionTransform(lt, 4);
                        case 5:  //= fLABEL_USE:
                            return new RuleFunctionUseAttributes(lt, 5);
                        case 6:  //= fLABEL_SPLIT_X:
                            return new seldetro.lang.RuleFunctionSplit(lt, 6);
                        case 7:  //= fLABEL_SPLIT_Y:
                            return new RuleFunctionSplit(lt, 7);
                        case 8:  //= fLABEL_APPEARANCE:
                            return new RuleFunctionAppearance(lt, 8);
                        case 9:  //= fLABEL_VOID
                            return new RuleFunctionAppearance(lt, 9);
                        case 10:  //= fLABEL_SPLIT_Z:
                            return new RuleFunctionSplit(lt, 10);                            
                        default:
                            throw new PSMSyntaxError("Invalid keyword");
                    }
		}
		else {
			throw new PSMSyntaxError(lt, "Unrecognized rule function");
		}

	}

}
