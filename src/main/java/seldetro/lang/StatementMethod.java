/*
 * Parses either a method declaration inside a grammar or a call to a method, and at run time
 * performs the call. A declaration, parsed when a parent is given, builds a Method with typed
 * argument assignments, a signature string of the form name(...) used for overload lookup, and its
 * statement block. A reference, parsed without a parent, keeps only the argument expressions. At
 * run time doit builds a signature from those values, finds the declared Method in the grammar,
 * binds each argument into that declaration's variables, then runs it with primitive variables
 * added before and removed after.
 */
package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

class StatementMethod extends Statement {
    static final int DECLARATION = 1;
    static final int REFERENCE = 2;
    /**
     * Stays -1 until parse sets DECLARATION or REFERENCE.
     */
    int type = -1;
    /**
     * For a declaration this is the method being defined; for a reference it is a Method with a
     * null grammar that only carries the call's argument expressions.
     */
    Method myProgram;
    RuntimeTarget myParent = null;
    String myName;

    StatementMethod(LexicalTokenizer lt) throws PSMSyntaxError {
        super(6);
        parse(this, lt);
    }

    /**
     * readEOS controls whether a reference must end with ';'. The one-argument constructor passes
     * a null parent and true, so it always parses a reference.
     */
    StatementMethod(LexicalTokenizer lt, RuntimeTarget myParent, boolean readEOS) throws PSMSyntaxError {
        super(6);
        parse(this, lt, myParent, readEOS);
    }


    @Override
    Statement doit(RuntimeTarget pgm, InputStream in, PrintWriter out) throws PSMRuntimeError {
        Grammar g = pgm.getGrammar();
        return doit(pgm, g, in, out);
    }

    /**
     * Call-site execution: it reads myProgram.arguments as expressions and matches them by
     * position against the declaration found in g.
     */
    Statement doit(RuntimeTarget pgm, Grammar g, InputStream in, PrintWriter out) throws PSMRuntimeError {

		/*
         * If there were any arguments passed, add them to the program.
		 * 
		 * First find the method declaration in the current grammar.
		 */
        String argumentsSignature = myProgram.constructSignatureFromArguments(pgm);
        // Lookup uses the signature built from the call's argument values, so same-named overloads
        // with different argument types resolve to different declarations.
        Method methodDec = g.getMethod(argumentsSignature);

        /*
         * Now add the values of the arguments to the called method
		 */

        Iterator argExpIter = myProgram.arguments.iterator();
        // The loop is driven by the call's arguments, and the declaration's argument iterator is
        // advanced in step with it.
        Iterator argVarDecIter = methodDec.arguments.iterator();
        while (argExpIter.hasNext()) {
            StatementAssign argumentAssignStmt = (StatementAssign) argVarDecIter.next();
            // An array parameter takes either a literal { ... } list, evaluated element by element
            // into the declared subtype, or a variable expression whose whole value list is copied
            // in as strings or numbers according to the parameter's type.
            if (argumentAssignStmt.myVar.isArray()) {
                Object argumentExp = argExpIter.next();
                if (argumentExp instanceof ArrayList) {
                    ArrayList<Expression>argExpns = (ArrayList<Expression>) argumentExp;
                    ArrayList argumentVals = StatementAssign.evaluateArrayExpressions(pgm, argumentAssignStmt.myVar.subType, argExpns);
                    argumentAssignStmt.myVar.arrayValues = argumentVals;
                } else if (argumentExp instanceof Expression) {
                    VariableExpression vExpn = (VariableExpression) argumentExp;
                    ArrayList arrValues = null;
                    if (argumentAssignStmt.myVar.isString()) {
                        arrValues = vExpn.stringValues(pgm);
                        argumentAssignStmt.myVar.arrayValues = arrValues;
                    } else {
                        arrValues = vExpn.values(pgm);
                        argumentAssignStmt.myVar.arrayValues = arrValues;
                    }
                }
                methodDec.addVariable(argumentAssignStmt.myVar);
            } else {
                // A scalar argument is evaluated now in the caller's context pgm and wrapped in a
                // ConstantExpression, so the assignment run inside methodDec sees a fixed value
                // instead of re-evaluating in the callee.
                Expression argumentExp = (Expression) argExpIter.next();
                if (argumentAssignStmt.myVar.isString())
                    argumentAssignStmt.sExp = new ConstantExpression(argumentExp.stringValue(pgm));
                else
                    argumentAssignStmt.sExp = new ConstantExpression(argumentExp.value(pgm));
                argumentAssignStmt.execute(methodDec, in, out);
            }
        }

        /*
         * Add the primitive attributes of the object like vertices, normals and
		 * surfaces
		 */
        methodDec.addPrimitiveVariables(methodDec);
        // Primitive variables exist only for the duration of the run, and myPrimitive is reset
        // afterwards, so the shared declaration carries no per-call primitive state into the next
        // call.
        methodDec.run(in, out);
        methodDec.removePrimitiveVariables(methodDec);
        methodDec.myPrimitive = null;

        return null;
    }

    private static void parse(StatementMethod s, LexicalTokenizer lt) throws PSMSyntaxError {
        parse(s, lt, null, true);
    }

    static void parse(StatementMethod s, LexicalTokenizer lt, RuntimeTarget parent, boolean readEOS) throws PSMSyntaxError {
        Token t;
        Variable vi;

        s.line = lt.lineno;

        t = lt.nextToken();
        // The method name comes from a variable token.
        if (t.typeNum() != Token.VARIABLE)
            throw new PSMSyntaxError(lt, "variable expected for ASSIGN statement.");
        vi = (Variable) t;
        s.myName = vi.name;

        t = lt.nextToken();
        if (t.isSymbol('(') == false)
            throw new PSMSyntaxError(lt, "Method defined without opening '('.");

        // A non-null parent means a declaration, and it must be a Grammar; otherwise parsing
        // fails.
        if (parent != null) {
            s.type = DECLARATION;
            s.myParent = parent;
            if (parent instanceof Grammar == false)
                throw new PSMSyntaxError(lt, "Method " + s.myName + " has non-Grammar parent. -- Nested and stand-alone methods are not allowed.");
            s.myProgram = new Method((Grammar) (s.myParent), s.myName, Method.METHOD_DECLARATION);
            lt.unGetToken();
            s.myProgram.arguments = parseArgumentDeclarations(lt);
            /*
			 * Construct the signature for the overloads.
			 */
            String signature = "";
            // Joins each argument's type signature with ", " and wraps the result in name(...);
            // with no arguments the signature is name().
            for (int saIdx = 0; saIdx < s.myProgram.arguments.size(); saIdx++) {
                StatementAssign sa = s.myProgram.arguments.get(saIdx);
                signature = signature + sa.getTypeSignature();

                if (saIdx < s.myProgram.arguments.size() - 1) {
                    signature = signature + ", ";
                }
            }

            s.myProgram.setSignature(s.myProgram.myName + "(" + signature + ")");
            /*
			 * Second parse the statement block for the method.
			 */
            s.myProgram.stmtBlock = new StatementBlock(lt, s.myProgram);
        } else {
            s.type = REFERENCE;
            lt.unGetToken();
            s.myProgram = new Method(null, s.myName, Method.METHOD_REFERENCE);
            s.myProgram.arguments = parseArgumentValues(lt);

            // Only references read the trailing ';' here, and only when readEOS is true.
            if (readEOS) {
                t = lt.nextToken();
                if (t.isSymbol(';') == false)
                    throw new PSMSyntaxError(lt, "Method statement without ending ';'");
            }
        }
    }

    /**
     * Reads '(' and then alternates between expecting an argument and expecting a comma until ')'.
     * Each entry is either one Expression or, when it starts with '{', an ArrayList of
     * Expressions, so the returned raw list mixes both kinds.
     */
    protected static ArrayList parseArgumentValues(LexicalTokenizer lt) throws PSMSyntaxError {
        ArrayList expns = new ArrayList();
        StatementAssign arg = null;
        Token t;
        boolean needComma = false;
        t = lt.nextToken();

        if (t.isSymbol('(') == false)
            throw new PSMSyntaxError(lt, "Method defined without opening '('.");
        do {
            t = lt.nextToken();

            if (needComma)/* A comma means more arguments */ {
                if (t.isSymbol(','))
                    needComma = false;

            } else                /*
                 * Other than a comma, look for an argument expression
				 * or an array of expressions
				 */
            {
                // An argument starts with any non-symbol token, with '{' or with '('; the token is
                // pushed back so the expression parser sees it first.
                if (t.type != Token.SYMBOL || t.isSymbol('{') || t.isSymbol('(')) {
                    lt.unGetToken();
                    /* This argument might be an array. */
                    if (t.isSymbol('{')) {
                        ArrayList<Expression> nExp = ExpressionParser.expressionArray(lt);
                        expns.add(nExp);
                    } else {
                        expns.add(ExpressionParser.singleExpression(lt));
                    }
                } else if (t.isSymbol(')') == false) {
                    throw new PSMSyntaxError(lt, "argument list declared with no closing \")\"");
                }
                needComma = true;
            }
        } while (t.isSymbol(')') == false);
        return expns;
    }

    /**
     * Each FLOAT or STRING keyword starts a StatementAssign that parses that parameter. A comma
     * clears needComma, and ')' ends the list.
     */
    private static ArrayList<StatementAssign> parseArgumentDeclarations(LexicalTokenizer lt) throws PSMSyntaxError {
        ArrayList<StatementAssign> args = new ArrayList<StatementAssign>();
        StatementAssign arg = null;
        Token t;
        boolean needComma = false;
        t = lt.nextToken();

        if (t.isSymbol('(') == false)
            throw new PSMSyntaxError(lt, "Method defined without opening '('.");
        do {
            t = lt.nextToken();
            if (t.typeNum() == Token.KEYWORD) {
                switch ((int) t.numValue()) {
                    case FLOAT:
                        arg = new StatementAssign(lt, FLOAT, false);
                        break;
                    case STRING:
                        arg = new StatementAssign(lt, STRING, false);
                        break;
                }
                args.add(arg);
            } else if (needComma)/* A comma means more arguments */ {
                if (t.isSymbol(',')) {
                    needComma = false;
                    continue;
                }
                if (t.isSymbol(')') == false)
                    throw new PSMSyntaxError("argument list declared with no closing \")\"");
            }
            needComma = true;
        } while (t.isSymbol(')') == false);
        return args;
    }


}
