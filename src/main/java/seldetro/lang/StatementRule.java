/*
 * Parses and runs one production rule of a shape grammar: a predecessor name, an optional
 * condition, optional rule functions, a braced list of successor symbols and an optional
 * probability expression. Parsing fills predecessor, condition, ruleFunctionList, symbolArray and
 * probability. doit runs against the predecessor's PrimitiveGroup, which StatementRuleBlock sets
 * before the predecessor is executed. During doit the predecessor's shape parameters are exposed
 * as temporary scope.<name> number variables. The rule functions or the first successor symbol are
 * then executed, and terminal symbols attach the primitive or loaded OBJ models to the
 * predecessor's group.
 */
package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import seldetro.CacheManager;
import seldetro.j3d.Primitive;
import seldetro.shapes.PrimitiveGroup;

import utils.Java3DGeometryUtils;

class StatementRule extends Statement {
	/**
	 * Set by StatementRuleBlock.parse on the first rule of a block; findAxiomProductionRule picks
	 * the starting rule by this flag.
	 */
	boolean isAxiom = false;
	/**
	 * Replaced by computeNonTerminals with the NonTerminal shared by every rule of the same name,
	 * so its primitiveGroup is the group this rule builds on.
	 */
	NonTerminal predecessor;
	/**
	 * Null when the rule was written with an empty condition (two colons in a row); then
	 * conditionSatisfied returns true.
	 */
	Expression condition = null;
	ArrayList<RuleFunction> ruleFunctionList = new ArrayList<RuleFunction>();
	/**
	 * Successor symbols in source order; plain names are later swapped for shared NonTerminal or
	 * new Terminal objects by StatementRuleBlock.compileAndLink.
	 */
	ArrayList<VariableSymbol> symbolArray = new ArrayList<VariableSymbol>();
	/**
	 * Null when the rule ends directly with ';' after the closing brace.
	 */
	Expression probability = null;
	/**
	 * Cursor for nextSymbol; doit resets it to 0 so each run starts at the first successor.
	 */
	int symbolIdx = 0;
	/**
	 * Current scale, translation and rotation; doit resets them to identity and passes them to
	 * accumTransform, for the expanded child group or once for the terminals.
	 */
	Vector3d scale = new Vector3d(1.0, 1.0, 1.0);
	Vector3d translation = new Vector3d(0.0, 0.0, 0.0);
	Matrix3d rotation = new Matrix3d();

	VariableSymbol[] getSymbols() {
		return symbolArray.toArray(new VariableSymbol[0]);
	}

	/**
	 * Returns the symbol at symbolIdx and advances the cursor; throws once the list is used up, so
	 * on a rule with an empty successor list the first call already fails.
	 */
	protected VariableSymbol nextSymbol(RuntimeTarget pgm) throws PSMRuntimeError {
		if (symbolArray.size() == symbolIdx)
			throw new PSMRuntimeError("Symbol index referenced out of range.");

		return symbolArray.get(symbolIdx++);
	}

	public PrimitiveGroup getPrimitive() {
		return predecessor.primitiveGroup;
	}

	/**
	 * Any non-zero value, e.g. 0.5 or -1, counts as true; only exactly 0.0 is false.
	 */
	boolean conditionSatisfied(RuntimeTarget pgm) throws PSMRuntimeError {
		if (condition == null)
			return true;
		return condition.doubleValue(pgm) != 0.0;
	}

	Vector3d getCurrentTranslation() {
		return translation;
	}

	Vector3d getCurrentScale() {
		return scale;
	}

	Matrix3d getCurrentRotation() {
		return rotation;
	}

	/**
	 * Joins the successor symbols with ", " between them and none after the last, e.g. "A, B,
	 * j3d.terminal".
	 */
	String showSymbols() {
		String output = "";
		for (int tmpSymbolIdx = 0; tmpSymbolIdx < symbolArray.size(); tmpSymbolIdx++) {
			VariableSymbol thisSymbol = symbolArray.get(tmpSymbolIdx);
			if (thisSymbol instanceof NonTerminal)
				output += ((NonTerminal) thisSymbol).toString();
			else if (thisSymbol instanceof Terminal)
				output += ((Terminal) thisSymbol).toString();
			else
				output += thisSymbol.toString();

			if (tmpSymbolIdx < symbolArray.size() - 1)
				output += ", ";
		}

		return output;
	}

	public String toString() {
		return predecessor + " : " + condition + " : " + ruleFunctionList + "{" + showSymbols() + "}" + " : " + probability
				+ "\n";
	}

	StatementRule(LexicalTokenizer lt) throws PSMSyntaxError {
		super(7);
		parse(this, lt);
	}

	Statement doit(RuntimeTarget pgm, InputStream in, PrintWriter out) throws PSMRuntimeError {	
		// Reset first so the branch without rule functions always takes the first successor, not
		// one left over from an earlier run.
		symbolIdx = 0;
		PrimitiveGroup primGrp = predecessor.getPrimitive();
		int numShapeParams = primGrp.getShapeParams().size();
		ArrayList<String> scopeParams = new ArrayList<String>(numShapeParams);

		// Each shape parameter, e.g. width 2.0, becomes a numeric variable scope.width visible to
		// the condition and rule functions; scopeParams keeps the names for removal at the end.
		for (String attName : primGrp.getShapeParams().keySet()) {

			String varName = "scope." + attName;
			scopeParams.add(varName);
			Variable scopeVar = new Variable(varName);
			scopeVar.type = Token.VARIABLE;
			scopeVar.subType = Variable.NUMBER;
			scopeVar.value = primGrp.getShapeParams().get(attName);
			pgm.addVariable(scopeVar);
		}

		// A false condition ends the run with null and produces no geometry.
		if (!conditionSatisfied(pgm))
			return null;

		// Scale and translation get new objects, while rotation is reset in place, so a reference
		// taken earlier from getCurrentRotation also sees identity.
		scale = new Vector3d(1.0, 1.0, 1.0);
		translation = new Vector3d(0.0, 0.0, 0.0);
		rotation.setIdentity();

		//If there are actually rule functions execute them,
		//else execute the first symbol as the next production
		boolean execSymbols = true;
		if (ruleFunctionList.size() > 0) {
			for(RuleFunction rfunc : ruleFunctionList) {
				// Any split function in the list turns off the terminal pass below; every function
				// still executes, in list order.
				if(rfunc instanceof RuleFunctionSplit)
					execSymbols = false;
				
				rfunc.execute(pgm, in, out);
			}
		} else {
			//Only a NonTerminal symbol is expanded here
			VariableSymbol sym = nextSymbol(pgm);
			if (sym instanceof NonTerminal) {
				NonTerminal nonTerminal = (NonTerminal) sym;
				// The symbol is cloned and given a clone of the predecessor's group, added as a
				// child of that group, so each expansion builds its own subtree.
				NonTerminal newNonTerminal = nonTerminal.clone();
				newNonTerminal.primitiveGroup = predecessor.primitiveGroup.clone();
				predecessor.primitiveGroup.addChild(newNonTerminal.primitiveGroup);
				newNonTerminal.primitiveGroup.setName(nonTerminal.getName());
				newNonTerminal.setAttributesParent(predecessor);
				newNonTerminal.primitiveGroup.accumTransform(getCurrentRotation(), getCurrentTranslation(), getCurrentScale());
				newNonTerminal.execute(pgm, in, out);
			}
		}

		//Runtime applying the attributes of the variables in the production rule
		//If Symbol is TERMINAL then render it
		if(execSymbols) {
			VariableSymbol[] symbolArr = getSymbols();
			boolean transformAdded = false;
			for (int symIdx = 0; symIdx < symbolArr.length; symIdx++) {
				VariableSymbol sym = symbolArr[symIdx];
				if (sym instanceof Terminal) {
					// Terminals of an invisible predecessor group add nothing, and their names are
					// not checked either.
					if (predecessor.primitiveGroup.isVisible()) {
						// The transform is added once, before the first terminal in the list.
						if (!transformAdded) {
							predecessor.primitiveGroup.accumTransform(getCurrentRotation(), getCurrentTranslation(), getCurrentScale());
							transformAdded = true;
						}
						Primitive prim = predecessor.primitiveGroup.getPrimitive();
						Appearance appearance = predecessor.primitiveGroup.getAppearance();
						if (appearance != null)
							prim.setAppearance(appearance);

						// Need to check to see if the TERMINAL is what kind of symbol it is
						if (sym.name.toLowerCase().startsWith("j3d.loadmodel") ||
								sym.name.toLowerCase().startsWith("loadmodel")) {
							// Loader arguments are the file type, then a path appended to the
							// grammar's base URL and package path, then an optional "stretch"; at
							// least two arguments are needed.
							String fileType = sym.expns[0].stringValue(pgm);

							String base = pgm.getGrammar().getBaseURL();

							base += pgm.getGrammar().myPackagePath;

							String urlStr = base + sym.expns[1].stringValue(pgm);
							boolean stretch = false;
							if (sym.expns.length > 2 && sym.expns[2].stringValue(pgm).equalsIgnoreCase("stretch"))
								stretch = true;

							try {
								// Only the "obj" type is loaded; any other type adds nothing and
								// raises no error.
								if (fileType.equalsIgnoreCase("obj")) {
									TransformGroup uniqueShape = CacheManager.getObj(urlStr);
									BoundingBox parentBounds = (BoundingBox) predecessor.primitiveGroup.getPrimitive().getBounds();
									BoundingBox shapeBounds = (BoundingBox) uniqueShape.getBounds();
									double[] shapeDims = Java3DGeometryUtils.getBoundingBoxDims(shapeBounds);
									double[] parentDims = Java3DGeometryUtils.getBoundingBoxDims(parentBounds);
									// Per-axis ratios of the parent's bounding box to the model's,
									// e.g. a 2×4×2 parent over a 1×1×1 model gives xr=2, yr=4,
									// zr=2.
									double xr = parentDims[0] / shapeDims[0];
									double yr = parentDims[1] / shapeDims[1];
									double zr = parentDims[2] / shapeDims[2];
									Vector3d v = Java3DGeometryUtils.getBoundingBoxCenter(shapeBounds);
									Transform3D t = new Transform3D();
									// Without stretch the model scales uniformly by the smallest
									// ratio so it fits inside the parent, minR=2 in the example.
									// Its center is moved to the origin by scaling it by -minR.
									// Then y shifts by half the model height times (minR - yr),
									// here 0.5 × 1 × (2 - 4) = -1, which lowers it by half the
									// height the fit leaves unused (4 - 2).
									if (!stretch) {
										double minR = xr;
										minR = Math.min(minR, yr);
										minR = Math.min(minR, zr);
										t.setScale(minR);
										v.scale(-minR);
										v.y += (shapeDims[1] * .5) * (minR - yr);
										t.setTranslation(v);
									} else {
										// Stretching scales each axis by its own ratio so the
										// model fills the parent box, and its center is moved to
										// the origin axis by axis.
										t.setScale(new Vector3d(xr, yr, zr));
										v.x *= -xr;
										v.y *= -yr;
										v.z *= -zr;
										t.setTranslation(v);
									}	
									// The model gets the fitted transform and is attached under
									// the predecessor's group.
									uniqueShape.setTransform(t);
									predecessor.primitiveGroup.addChild(uniqueShape);
								}


							} catch (Exception e) {
								e.printStackTrace(System.err);
							}

						} else if (sym.name.startsWith("j3d.terminal") || sym.name.equals("terminal")) {
							// Java 3D only lets a BranchGroup be added as a child of a live scene
							// graph, so the primitive is wrapped in one once the group is live.
							if (predecessor.primitiveGroup.isLive()) {
								BranchGroup bg = new BranchGroup();
								bg.addChild(prim);
								predecessor.primitiveGroup.addChild(bg);
							} else {
								predecessor.primitiveGroup.addChild(predecessor.primitiveGroup.getPrimitive());
							}
						} else {
							throw new PSMRuntimeError(this, "Found improper terminal symbol name: " + sym.name);

						}
					}
				} 
			}
		}


		//Remove temporary attributes
		for (int i = 0; i < scopeParams.size(); i++) {
			// Removes the scope.* variables added at the start so they do not stay defined for
			// later statements.
			pgm.removeVariable(scopeParams.get(i));
		}

		return this;
	}

	/**
	 * Parsing starts after the rule keyword. The predecessor must be a variable token.
	 */
	private static void parse(StatementRule s, LexicalTokenizer lt) throws PSMSyntaxError {
		s.line = lt.lineno;
		Token t = lt.nextToken();
		if (t.typeNum() != Token.VARIABLE)
			throw new PSMSyntaxError(lt, "missing variable predecessor expected for RULE statement.");
		// Only the name is kept here; compileAndLink later swaps this NonTerminal for the
		// block-wide shared one.
		s.predecessor = new NonTerminal(((Variable) t).name);
		t = lt.nextToken();
		if (!t.isSymbol(':'))
			throw new PSMSyntaxError(lt, "RULE statement syntax error specifying predecessor.");
		t = lt.nextToken();
		// A second colon right after the first means no condition; otherwise the token is pushed
		// back and one expression is parsed, which must be followed by a colon.
		if (t.isSymbol(':')) {
			s.condition = null;
		} else {
			lt.unGetToken();
			s.condition = ExpressionParser.singleExpression(lt);
			t = lt.nextToken();
		}
		if (!t.isSymbol(':'))
			throw new PSMSyntaxError(lt, "RULE statement syntax error specifying condition.");
		// Parse rule functions up to the opening '{'
		while(!t.isSymbol('{')) {
			// Each variable token starts a rule function parsed by RuleFunctionParser and bound to
			// this rule; '{' ends the loop and any other token is an error.
			t = lt.nextToken();
		    if(t.typeNum() == Token.VARIABLE) {
		    	lt.unGetToken();
		    	RuleFunction ruleFunction = (RuleFunction) (RuleFunctionParser.doParse(lt));
		    	ruleFunction.setRule(s);
		    	s.ruleFunctionList.add(ruleFunction);
		    }
		    else if(t.isSymbol('{'));
		    else
		    	throw new PSMSyntaxError(lt, "RULE statement syntax error specifying successor.");
		}
		
		if (!t.isSymbol('{'))
			throw new PSMSyntaxError(lt, "RULE statement syntax error specifying successor symbol array.");
		//TODO Need to support arrays of symbols with loadmodel subtypes

		// Gobble all of the symbols and put in the arrayList
		boolean needComma = false;
		// Symbols alternate with commas: after each symbol needComma is set, so the next token
		// must be ',' or '}'. '{}' gives an empty list, and a trailing comma before '}' is
		// accepted.
		do {
			t = lt.nextToken();

			if (needComma) {
				if (t.isSymbol(',')) {
					needComma = false;
					continue;
				} else if (!t.isSymbol('}')) {
					throw new PSMSyntaxError(lt, "argument list declared with no closing \"}\"");
				}
			} else {
				if (t.typeNum() == Token.VARIABLE) {
					Variable v = (Variable) t;

					//Put this token back for the would be statement objects to parse
					lt.unGetToken();
					//Mark the position so a scripted rule can be parsed from the symbol name
					lt.mark();

					//Read the next two tokens to determine if this is a terminal or non-terminal
					t = lt.nextToken();
					// The token after the name decides the symbol kind; '(' means arguments for a
					// terminal or a scripted rule for a non-terminal.
					Token nt = lt.nextToken();
					
					// Terminal names are those starting with j3d, plus terminal and loadModel;
					// only the lookahead token is pushed back, so the name stays consumed.
					if (v.name.startsWith("j3d") || v.name.equals("terminal")
							|| v.name.equals("loadModel")) {
						//Put the symbol name tokens back into the stream
						lt.unGetToken();

						VariableSymbol terminal = new VariableSymbol(v.name);
						// Parse symbol expressions if there are some
						if (nt.isSymbol('(')) {
							ArrayList<Expression> argExpns = StatementMethod.parseArgumentValues(lt);

							terminal.expns = argExpns.toArray(new Expression[0]);
						}
						s.symbolArray.add(terminal);
					} else if (nt.isSymbol('(')) {
						//came accross a non-terminal with arguments
						
						//Use the lex tokenizer mark/resetToMark here to pass the StatementMethodScript Rule Parse
						lt.resetToMark();
						// Rewound to the mark before the name so StatementMethod parses from the
						// symbol name onward; the new NonTerminal takes the parsed name and
						// method.
						StatementMethod scriptedRule = new StatementMethod(lt, null, false);

						NonTerminal scriptedNT = new NonTerminal(scriptedRule.myName);
						scriptedNT.setMethod(scriptedRule);

						s.symbolArray.add(scriptedNT);
					} else {
						// No Arguments to be parsed so continue
						lt.unGetToken();
						// A bare name; computeNonTerminals or computeTerminals later decide what
						// it becomes.
						s.symbolArray.add(new VariableSymbol(v.name));
					}
				} else if (!t.isSymbol('}')) {
					throw new PSMSyntaxError(lt, "argument list declared with no closing \"}\"");
				}
			}
			needComma = true;
		} while (!t.isSymbol('}'));
		// After '}' either ';' ends the rule or ':' introduces a probability expression, which
		// must be followed by ';'.
		t = lt.nextToken();
		if (t.isSymbol(';')) {
			s.probability = null;
		} else if (t.isSymbol(':')) {
			s.probability = ExpressionParser.singleExpression(lt);
			t = lt.nextToken();
			if (!t.isSymbol(';')) {
				throw new PSMSyntaxError(lt, "RULE statement syntax error.");
			}
		} else
			throw new PSMSyntaxError(lt, "RULE statement syntax error specifying probability.");

	}
}
