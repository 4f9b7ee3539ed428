package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.Transform3D;

import seldetro.shapes.PrimitiveGroup;

class StatementAssign extends Statement {

	// The type of assignment statement that is parsed.
	static int UNINITIALIZED_DECLARATION = 1;
	/**
	 * These are mutable statics, not constants, and are compared by value against type.
	 */
	static int INITIALIZED_DECLARATION = 2;
	static int ARGUMENT_DECLARATION = 3;
	static int VARIABLE_ASSIGNMENT = 4;
	static int SYMBOL_BOOLEAN_OPERATION = 5;

	// The boolean operation when a GeometricOperand assignment statement.
	String booleanOp = null;
	String booleanMode = null;

	// The variable values to be assigned.
	Variable myVar;
	ArrayList<Expression> arrExp;
	Expression sExp;
	ArrayList<Expression> arrayDimExpns;

	// Indicate which type of initialization parse found in the assignment statement.
	int type;

	/**
	 * Parses an assignment statement without a leading type keyword.
	 * 
	 * @param lt the lexical tokenizer to parse statement from.
	 * @throws PSMSyntaxError thrown if the parser encounters an unrecognized token
	 *         or the syntax is incorrect.
	 */
	StatementAssign(LexicalTokenizer lt) throws PSMSyntaxError {
		super(ASSIGN);
		parse(this, lt);
	}

	/**
	 * Parses a declaration whose type keyword has already been read.
	 * 
	 * @throws PSMSyntaxError
	 */
	StatementAssign(LexicalTokenizer lt, int varType) throws PSMSyntaxError {
		this(lt, varType, true);
	}

	StatementAssign(LexicalTokenizer lt, int varType, boolean readEOS) throws PSMSyntaxError {
		super(ASSIGN);
		parse(this, varType, lt, readEOS);
	}

	/**
	 * 3.0 counts as an integer and 3.5 does not; any non-Number, including null, is rejected.
	 */
	static boolean isInteger(Object o) {
		if (!(o instanceof Number)) {
			return false;
		}
		double dVal = ((Number) o).doubleValue();
		// NaN and infinities fail this test, because their difference is NaN.
		return (dVal - Math.round(dVal) == 0.0);
	}

	/**
	 * Executes an assignment statement. At runtime, an assignment is one of:
	 * <ul>
	 * <li>A declaration of an array with dimensions.
	 * <li>An array assignment.
	 * <li>A simple variable declaration or assignment.
	 * <li>A geometric boolean operation.
	 * </ul>
	 */
	@Override
	Statement doit(RuntimeTarget pgm, InputStream in, PrintWriter out) throws PSMRuntimeError {
		Variable v = null;

		/*
		 * A value that has an array with dimensions. In this case, we allocate the
		 * space for the number of values indicated by the array indices (or dimensions)
		 * that the user specified.
		 */
		if (arrayDimExpns != null) {
			// Dimensions are evaluated at each execution, so they may depend on runtime values.
			int[] arrayDims = new int[arrayDimExpns.size()];
			for (int arrayDimIdx = 0; arrayDimIdx < arrayDims.length; arrayDimIdx++) {
				Object dimVal = arrayDimExpns.get(arrayDimIdx).value(pgm);

				if (!isInteger(dimVal)) {
					throw new PSMRuntimeError(this, "Array indices must have integer values.");
				}
				arrayDims[arrayDimIdx] = ((Number) dimVal).intValue();
			}

			/*
			 * Now we actually allocate the values in the array.
			 */
			v = new Variable(myVar.name, myVar.subType, arrayDims);
			pgm.addVariable(v);

			/*
			 * A simple array assignment using the braces syntax.
			 */
		} else if (arrExp != null && type != SYMBOL_BOOLEAN_OPERATION) {
			ArrayList arrExpValues = evaluateArrayExpressions(pgm, myVar.subType, arrExp);
			// A new variable object is stored on each execution, so scopes do not share values.
			v = new Variable(myVar.name);
			v.subType = myVar.subType;
			v.dims = myVar.dims;
			v.arrayValues = arrExpValues;
			pgm.addVariable(v);

		} else if (type == VARIABLE_ASSIGNMENT || type == INITIALIZED_DECLARATION
				|| type == UNINITIALIZED_DECLARATION || type == ARGUMENT_DECLARATION) {

			// The existing declaration is found through scope lookup instead of being declared
			// again.
			if (myVar.subType == Variable.REFERENCE) {
				v = myVar;
			} else {

				// Otherwise, declare the new variable here.
				v = myVar;
				pgm.addVariable(v);
			}

			/*
			 * Assign the value that has been declared before or after.
			 */
			if (type == VARIABLE_ASSIGNMENT || type == INITIALIZED_DECLARATION || type == ARGUMENT_DECLARATION) {
				if (sExp == null) {
					throw new PSMRuntimeError(this, "Error evaluating assignment.");

					/*
					 * Store a String value, self explanatory.
					 */
				} else if (v.isString()) {
					pgm.setVariable(v, sExp.stringValue(pgm));

					/*
					 * Store the result of a function expression in an array of symbol values.
					 */
				} else if (v.isSymbol() && v.isArray() && sExp instanceof FunctionExpression) {
					// The array values are set on the parsed variable object itself, not on the
					// one found through scope lookup.
					v.arrayValues = ((FunctionExpression) sExp).symbolValues(pgm, v);

					/*
					 * Assign a NonTerminal value.
					 */
				} else if (v.isSymbol()) {

					NonTerminal oldNT = (NonTerminal) sExp.symbolValue(pgm); // Get a reference to the old NonTerminal.
					// Works on a clone, so the source symbol and its scene graph node are left
					// unchanged.
					NonTerminal newNT = oldNT.clone();
					newNT.name = v.name; // Assign the declared name to the copy.

					// We need to first get the localToVworld Transform and then the local
					// transform. These are then multiplied together to get the new world transform.
					PrimitiveGroup oldpg = oldNT.getPrimitive();
					Transform3D xform = new Transform3D();
					oldpg.getLocalToVworld(xform); // Get vworld transform from old object
					PrimitiveGroup pg = newNT.getPrimitive(); // Reference to newly created object
					Transform3D xform2 = new Transform3D();
					oldpg.getTransform(xform2); // Get local transform here
					// Order matters: world-to-local multiplied by local gives the combined
					// transform, which becomes the clone's local transform.
					xform.mul(xform2); // Multiply vworld by local to get new vworld transform
					newNT.getPrimitive().setTransform(xform); // Now set new transform in new object

					pgm.setVariable(v, newNT);
					((VariableSymbol) v.value).name = v.name;

					PrimitiveGroup methodGroup = pgm.getMethod().myPrimitive;
					PrimitiveGroup myPrimitive = newNT.getPrimitive();

					// Now retrieve properties saved from when it was generated.
					HashMap<String, Double> params = myPrimitive.getShapeParams();
					// Exposes the shape's generation parameters as name.param variables in the
					// current scope.
					pgm.addVarParams(v, params);

					/*
					 * In all other cases, evaluate the expression and store its value.
					 */
				} else {
					Variable vi = pgm.resolve(v);
					pgm.setVariable(v, sExp.value(pgm));
				}
			}
		} else if (type == SYMBOL_BOOLEAN_OPERATION) {

			try {
				GeometricBoolean.doBoolean(this, pgm, in, out);
			} catch (Exception e) {
				e.printStackTrace();
				// Fails with a null pointer exception when the scope has no enclosing grammar.
				String grammarName = pgm.getGrammar().getName();
				throw new PSMRuntimeError(this,
						"An error occurred while performing a boolean operation in grammar " + grammarName + "() ");
			}
		}
		return null;
	}

	/**
	 * Evaluates the (possibly nested) list of array expressions.
	 * 
	 * @param pgm     the scope the expressions are evaluated in.
	 * @param subType the subType of the array variable.
	 * @param arrExpns the expressions or nested lists of expressions.
	 * @return a list of the evaluated values.
	 * @throws PSMRuntimeError
	 */
	static ArrayList evaluateArrayExpressions(RuntimeTarget pgm, int subType, ArrayList arrExpns)
			throws PSMRuntimeError {
		ArrayList arrVals = new ArrayList();

		// Evaluate each expression in the current list and add it to the
		// values list.
		for (int idx = 0; idx < arrExpns.size(); idx++) {
			Object obj = arrExpns.get(idx);

			/*
			 * If the array element is another array, then call this method again.
			 */
			if (obj instanceof ArrayList) {
				// Nested lists keep their position; these branches index by idx and so assume one
				// result per earlier element.
				arrVals.add(idx, evaluateArrayExpressions(pgm, subType, (ArrayList) obj));

				/*
				 * Otherwise, process according to the signature of the array type.
				 */
			} else if (obj instanceof Expression) {

				/*
				 * float and structure array values.
				 */
				if (subType == Variable.NUMBER_ARRAY || subType == Variable.STRUCTURE_ARRAY) {
					arrVals.add(idx, ((Expression) obj).value(pgm));
					/*
					 * String values.
					 */
				} else if (subType == Variable.STRING_ARRAY) {
					arrVals.add(idx, ((Expression) obj).stringValue(pgm));
					/*
					 * Symbol values - all values of the expression are added.
					 */
				} else if (subType == Variable.SHAPE_NONTERMINAL_ARRAY || subType == Variable.SHAPE_TERMINAL_ARRAY) {
					// Symbol expressions may give several values, so the list can be longer than
					// arrExpns and later indexes shift.
					arrVals.addAll(((Expression) obj).values(pgm));
				}
			}
		}
		return arrVals;
	}

	/**
	 * Returns the signature of the assigned variable.
	 * 
	 * @return the signature of the variable.
	 */
	String getTypeSignature() {
		return myVar.getSignature();
	}

	/**
	 * Parse an assignment statement without a type keyword.
	 * 
	 * @param s
	 */
	private static void parse(StatementAssign s, LexicalTokenizer lt) throws PSMSyntaxError {
		parse(s, ASSIGN, lt, true);
	}

	/**
	 * Assumes the initial variable type has already been read.
	 * 
	 * @param s
	 */
	private static void parse(StatementAssign s, int varType, LexicalTokenizer lt)
			throws PSMSyntaxError {
		parse(s, varType, lt, true);
	}

	private static void parse(StatementAssign s, int varType, LexicalTokenizer lt, boolean readEOS)
			throws PSMSyntaxError {
		s.line = lt.lineno;
		Token t = lt.nextToken();

		// Without a type keyword this is an assignment to an existing variable.
		int vsubType = Variable.REFERENCE;
		int numDims = 0;

		if (t.isSymbol('[')) {
			// Array declaration: determine the array subType from the declared type.
			if (varType == FLOAT)
				vsubType = Variable.NUMBER_ARRAY;
			else if (varType == STRING)
				vsubType = Variable.STRING_ARRAY;
			else if (varType == Statement.SHAPE)
				vsubType = Variable.SHAPE_NONTERMINAL_ARRAY;
			else if (varType == Statement.STRUCTURE)
				vsubType = Variable.STRUCTURE_ARRAY;
			else
				throw new PSMSyntaxError(lt, "invalid array declaration statement.");

			// The only reason we do this here is to determine the number of
			// dimensions of the vector.
			while (t.isSymbol('[')) {
				// Only bracket pairs are counted; sizes come later after the equals sign.
				numDims++;
				t = lt.nextToken();
				if (!t.isSymbol(']'))
					throw new PSMSyntaxError(lt, "missing ] in array statement.");
				t = lt.nextToken();
			}

		} else {
			if (varType == FLOAT)
				vsubType = Variable.NUMBER;
			else if (varType == STRING)
				vsubType = Variable.STRING;
			else if (varType == Statement.SHAPE)
				vsubType = Variable.SHAPE_NONTERMINAL;
			else if (varType == Statement.STRUCTURE)
				vsubType = Variable.STRUCTURE;
			else
				vsubType = Variable.REFERENCE;
		}
		// t is now the variable name.
		if (t.typeNum() != Token.VARIABLE)
			throw new PSMSyntaxError(lt, "variable expected for ASSIGN statement.");
		Variable vi = (Variable) t;

		s.myVar = vi; // Save for lookup later.
		vi.subType = vsubType;
		vi.dims = numDims;

		/*
		 * At this point, we have determined one of three gross possibilities:
		 * 
		 * 1) Declaring a single variable without assignment.
		 * 
		 * 2) Declaring a single variable with assignment.
		 * 
		 * 3) Assigning to an indexed array element.
		 */
		t = lt.nextToken();

		if (t.isSymbol('[')) {
			// An indexed target is always an existing variable, so any type keyword before it is
			// dropped.
			vi.subType = Variable.REFERENCE;
			lt.unGetToken();

			// Read the index expressions contained between brackets [...].
			ArrayList<Expression> arrayTargetExpns = parseArrayExpressions(lt);
			vi.expns = arrayTargetExpns.toArray(new Expression[0]);
			// The = and the value follow the indices as they follow a plain name.
			t = lt.nextToken();
		}

		boolean equal = t.isOp(Expression.ASSIGN);
		if (equal) {
			if (vi.subType == Variable.REFERENCE)
				s.type = VARIABLE_ASSIGNMENT;
			else
				s.type = INITIALIZED_DECLARATION;
			t = lt.nextToken();

			// Array allocation with explicit dimensions.
			if (t.typeNum() == Token.KEYWORD && t.numValue() == NEW) {
				t = lt.nextToken();

				if (t.typeNum() == Token.KEYWORD) {
					s.arrayDimExpns = parseArrayExpressions(lt);
				}

				/*
				 * An array initializer in braces.
				 */
			} else if (t.isSymbol('{')) {
				lt.unGetToken();
				s.arrExp = ExpressionParser.expressionArray(lt);
				s.sExp = null;

				/*
				 * Look for an assignment of the existing instances or terminals list.
				 */
			} else if (t.typeNum() == Token.VARIABLE && (((Variable) t).name.contains(".instances")
					|| ((Variable) t).name.contains(".terminals"))) {
				// Change the type to a terminals array when terminals are assigned.
				if (((Variable) t).name.contains(".terminals") && s.myVar.subType == Variable.SHAPE_NONTERMINAL_ARRAY)
					s.myVar.subType = Variable.SHAPE_TERMINAL_ARRAY;
				lt.unGetToken();
				s.arrExp = new ArrayList();
				s.arrExp.add(ExpressionParser.singleExpression(lt));
				s.sExp = null;

				/*
				 * Looks ahead for the boolean assignment syntax.
				 */
			} else if (t.typeNum() == Token.VARIABLE && ((Variable) t).name.contains(".geometricBoolean")) {
				// The ".geometricBoolean" suffix is stripped so that the expression names the
				// target symbol itself.
				Variable vnew = new Variable(((Variable) t).name.replace(".geometricBoolean", ""));
				vnew.subType = Variable.REFERENCE;
				s.sExp = new VariableExpression(vnew);
				s.type = SYMBOL_BOOLEAN_OPERATION;
				s.arrExp = new ArrayList();
				s.arrExp.add(s.sExp); // Place NonTerminal name in the first element as an Expression.
				lt.nextToken(); // Skip the next token.

				// The following are unique to this type of assignment.
				s.arrExp.add(ExpressionParser.singleExpression(lt));
				s.sExp = null;
				t = lt.nextToken(); // skip the separator.
				t = lt.nextToken(); // get booleanOp token.
				s.booleanOp = t.stringValue();
				t = lt.nextToken(); // skip the separator.
				t = lt.nextToken(); // get booleanMode token.
				s.booleanMode = t.stringValue();
				t = lt.nextToken(); // skip the closing token.

				/*
				 * A more standard assignment of the value to the right of the equals operator,
				 * optionally followed by a boolean operation.
				 */
			} else {
				lt.unGetToken();
				s.arrExp = null;
				s.sExp = ExpressionParser.singleExpression(lt);
				t = lt.nextToken();
				if (t.isSymbol('.')) {
					t = lt.nextToken();
					if (t.typeNum() == Token.VARIABLE && ((Variable) t).name.contains("geometricBoolean")) {
						s.type = SYMBOL_BOOLEAN_OPERATION;
						t = lt.nextToken(); // skip the next token.

						// The following are unique to this type of assignment.
						s.arrExp = new ArrayList();
						s.arrExp.add(s.sExp); // Place NonTerminal name in the first element as an Expression.
						s.arrExp.add(ExpressionParser.singleExpression(lt));
						s.sExp = null;
						t = lt.nextToken(); // skip the separator.
						t = lt.nextToken(); // get booleanOp token.
						s.booleanOp = t.stringValue();
						t = lt.nextToken(); // skip the separator.
						t = lt.nextToken(); // get booleanMode token.
						s.booleanMode = t.stringValue();
						t = lt.nextToken(); // skip the closing token.
					}
				} else {
					lt.unGetToken();
				}
			}
		} else {
			// The semicolon is pushed back so that the shared end-of-statement check below
			// consumes it.
			if (readEOS && t.isSymbol(';')) {
				vi.value = null; // Value is now null, but declared.
				s.type = UNINITIALIZED_DECLARATION; // Indicate this in the statement.
				lt.unGetToken();
			} else {
				// Argument declarations end at a separator owned by the caller, so parsing
				// stops without reading further.
				if (!readEOS) {
					s.type = ARGUMENT_DECLARATION;
					lt.unGetToken(); // Need to back up a token.
					return; // Do not read EOS, to be read by caller.
				}
				if (!t.isSymbol('.')) {
					throw new PSMSyntaxError(lt, "missing end of assignment statement.");
				}
				t = lt.nextToken();
				if (t.typeNum() == Token.VARIABLE && ((Variable) t).name.contains("geometricBoolean")) {
					s.type = SYMBOL_BOOLEAN_OPERATION;
					t = lt.nextToken(); // skip the next token.
					s.sExp = ExpressionParser.singleExpression(lt);
					t = lt.nextToken(); // skip the separator.
					t = lt.nextToken(); // get booleanOp token.
					s.booleanOp = t.stringValue();
					t = lt.nextToken(); // skip the separator.
					t = lt.nextToken(); // get booleanMode token.
					s.booleanMode = t.stringValue();
					t = lt.nextToken(); // skip the closing token.
				}
			}
		}

		// Check for the end-of-statement token when it is to be read here.
		if (readEOS) {
			t = lt.nextToken();
			if (!t.isSymbol(';')) {
				throw new PSMSyntaxError(lt, "Found unexpected end-of-statement character is assignment statement.");
			}
		}
	}

	static ArrayList<Expression> parseArrayExpressions(LexicalTokenizer lt) throws PSMSyntaxError {
		ArrayList<Expression> arrayTargetExpns = new ArrayList<Expression>();

		Token t = lt.nextToken();

		// Read each bracketed index expression.
		while (t.isSymbol('[')) {
			Expression nExp = ExpressionParser.singleExpression(lt);
			arrayTargetExpns.add(nExp);
			t = lt.nextToken();
			if (!t.isSymbol(']')) {
				throw new PSMSyntaxError(lt, "missing ] in array statement.");
			}

			t = lt.nextToken();
		}
		// The first token that is not '[' is returned for the caller to read.
		lt.unGetToken();

		return arrayTargetExpns;
	}
}
