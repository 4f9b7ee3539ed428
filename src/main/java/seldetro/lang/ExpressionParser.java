/*
 * Builds Expression trees from the token stream by recursive descent. binary walks a table of
 * precedence levels; each level calls the next higher one for its operands, and the last level
 * hands over to unary and then primary. variable sorts names into function calls, shape queries,
 * namespace names and indexed variables, and expressionArray reads brace lists. Each step reads a
 * token and calls unGetToken when it cannot handle it, leaving the token for the next step or the
 * caller.
 */
package seldetro.lang;

import java.util.ArrayList;

/**
 * Recursive descent parser for expressions. From lowest to highest precedence:
 * <pre>
 *   ||
 *   &amp;&amp;
 *   ==  !=
 *   &lt;  &lt;=  &gt;  &gt;=  instanceof
 *   +  -
 *   *  /  %
 *   unary -  !
 *   constant, "string", @attribute, variable[i][j], function(args), ( expression )
 * </pre>
 * Binary operators group from the left. Parsing stops at the first token that does not belong to
 * the expression, which is pushed back.
 */
class ExpressionParser {

    static Expression singleExpression(LexicalTokenizer lt) throws PSMSyntaxError {
        // Starts at level 0, the lowest precedence, so the whole expression is read.
        return binary(lt, 0);
    }

    // Operator codes of each binary precedence level, lowest first.
    private static final int[][] levels = {
        {Expression.OR},
        {Expression.AND},
        {Expression.EQ, Expression.NE},
        {Expression.LT, Expression.LE, Expression.GT, Expression.GE, Expression.INSTANCEOF},
        {Expression.ADD, Expression.SUB},
        {Expression.MUL, Expression.DIV, Expression.MOD}
    };

    /**
     * Example: 1 - 2 - 3 at the + - level reads 1 from the level above, sees -, reads 2 and makes
     * (1 - 2), then loops to make ((1 - 2) - 3), which groups from the left. In a || b && c the &&
     * level has already built b && c before || sees it.
     */
    private static Expression binary(LexicalTokenizer lt, int level) throws PSMSyntaxError {
        if (level == levels.length)
            return unary(lt);
        Expression left = binary(lt, level + 1);
        while (true) {
            Token t = lt.nextToken();
            int op = operatorOf(t, levels[level]);
            if (op < 0) {
                lt.unGetToken();
                return left;
            }
            // The right side of instanceof is a type name read without going up a level, so in x
            // instanceof Shape3D.Box the name Shape3D.Box is never parsed as a value.
            Expression right = (op == Expression.INSTANCEOF) ? typeName(lt) : binary(lt, level + 1);
            // Comparisons and instanceof build a BooleanExpression, and a + with a string on
            // either side builds a StringExpression; the other operators build a plain Expression,
            // whose constructor rejects strings.
            if (op >= Expression.NE && op <= Expression.EQ || op == Expression.INSTANCEOF)
                left = new BooleanExpression(op, left, right);
            else if (op == Expression.ADD && (left.isString() || right.isString()))
                left = new StringExpression(op, left, right);
            else
                left = new Expression(op, left, right);
        }
    }

    private static int operatorOf(Token t, int[] ops) {
        for (int op : ops) {
            if (op == Expression.INSTANCEOF) {
                // instanceof arrives as a keyword token, not an operator token, so isOp cannot
                // match it.
                if (t.typeNum() == Token.KEYWORD && (int) t.numValue() == Statement.INSTANCEOF)
                    return op;
            } else if (t.isOp(op)) {
                return op;
            }
        }
        return -1;
    }

    // The right side of instanceof: a type name such as Shape3D.Box, Grammar.name or float.
    private static Expression typeName(LexicalTokenizer lt) throws PSMSyntaxError {
        Token t = lt.nextToken();
        if (t.typeNum() == Token.VARIABLE)
            return new NamespaceExpression(((Variable) t).name);
        // Keyword types such as float use the keyword's text as their name.
        if (t.typeNum() == Token.KEYWORD)
            return new NamespaceExpression(Statement.keywords[(int) t.numValue()]);
        throw new PSMSyntaxError(lt, "Type name expected after instanceof.");
    }

    private static Expression unary(LexicalTokenizer lt) throws PSMSyntaxError {
        Token t = lt.nextToken();
        if (t.isOp(Expression.SUB)) {
            Token n = lt.nextToken();
            // A minus directly before a constant folds into a negative constant, so -3 becomes one
            // ConstantExpression; -x takes the recursive path and becomes a NEG node, and --3
            // becomes NEG over the constant -3.
            if (n.typeNum() == Token.CONSTANT) {
                n.negate();
                return new ConstantExpression(n.value);
            }
            lt.unGetToken();
            return new Expression(Expression.NEG, unary(lt));
        }
        if (t.isOp(Expression.NOT))
            return new Expression(Expression.NOT, unary(lt));
        lt.unGetToken();
        return primary(lt);
    }

    private static Expression primary(LexicalTokenizer lt) throws PSMSyntaxError {
        Token t = lt.nextToken();
        switch (t.typeNum()) {
            case Token.CONSTANT:
            case Token.STRING:
                return new ConstantExpression(t.value);
            case Token.ATTRIBUTE:
                return AttributeExpression.parse(t.stringValue(), lt);
            case Token.VARIABLE:
                return variable((Variable) t, lt);
            case Token.ERROR:
                throw new PSMSyntaxError(lt, t.stringValue());
        }
        if (t.isSymbol('(')) {
            // Parentheses restart at the lowest level, so (a || b) can sit inside a product.
            Expression e = singleExpression(lt);
            if (!lt.nextToken().isSymbol(')'))
                throw new PSMSyntaxError(lt, "Missing ')' in expression.");
            return e;
        }
        throw new PSMSyntaxError(lt, "Unexpected token in expression.");
    }

    private static Expression variable(Variable v, LexicalTokenizer lt) throws PSMSyntaxError {
        String name = v.name;
        Token t = lt.nextToken();
        // A call needs a known function name; find is asked again below for the argument count.
        if (t.isSymbol('(') && FunctionExpression.find(name) >= 0) {
            ArrayList<Expression> args = new ArrayList<Expression>();
            t = lt.nextToken();
            if (!t.isSymbol(')')) {
                lt.unGetToken();
                do {
                    args.add(singleExpression(lt));
                    t = lt.nextToken();
                } while (t.isSymbol(','));
                if (!t.isSymbol(')'))
                    throw new PSMSyntaxError(lt, "Function " + name + " missing closing ')'.");
            }
            // Empty parentheses give zero arguments; any count other than numArgs for the function
            // is a syntax error.
            if (args.size() != FunctionExpression.numArgs[FunctionExpression.find(name)])
                throw new PSMSyntaxError(lt, "Function " + name + " called with " + args.size() + " arguments.");
            return new FunctionExpression(name, args);
        }
        lt.unGetToken();
        // The '(' has been pushed back, so a dotted name followed by '(' goes on without being
        // treated as a call.
        if (t.isSymbol('(') && name.indexOf('.') < 0)
            throw new PSMSyntaxError(lt, "Unknown function " + name + ".");

        // X.instances and X.terminals: the shapes named X
        for (String suffix : new String[] {".instances", ".terminals"}) {
            // For example, Box.instances becomes the function instances with the constant "Box" as
            // its only argument.
            if (name.endsWith(suffix)) {
                ArrayList<Expression> args = new ArrayList<Expression>();
                args.add(new ConstantExpression(name.substring(0, name.length() - suffix.length())));
                return new FunctionExpression(suffix.substring(1), args);
            }
        }
        if (NamespaceExpression.names.contains(name))
            return new NamespaceExpression(name);

        // Index expressions after the name are stored on the token before VariableExpression.parse
        // reads it.
        ArrayList<Expression> indexes = StatementAssign.parseArrayExpressions(lt);
        if (!indexes.isEmpty())
            v.expns = indexes.toArray(new Expression[0]);
        return VariableExpression.parse(v, lt);
    }

    /**
     * Reads "{ e, e, {nested}, ... }" with its braces; nested lists are ArrayLists among the
     * expressions.
     */
    static ArrayList<Expression> expressionArray(LexicalTokenizer lt) throws PSMSyntaxError {
        ArrayList list = new ArrayList();
        Token t = lt.nextToken();
        if (!t.isSymbol('{'))
            throw new PSMSyntaxError(lt, "Array expected to begin with '{'.");
        t = lt.nextToken();
        // {} gives an empty list.
        if (t.isSymbol('}'))
            return list;
        lt.unGetToken();
        do {
            // The next token is read and pushed back only to see whether a nested brace list
            // starts there.
            t = lt.nextToken();
            lt.unGetToken();
            if (t.isSymbol('{'))
                list.add(expressionArray(lt));
            else
                list.add(singleExpression(lt));
            t = lt.nextToken();
        } while (t.isSymbol(','));
        // The loop ends at the first token that is not a comma, and that token must be the closing
        // brace.
        if (!t.isSymbol('}'))
            throw new PSMSyntaxError(lt, "Array missing closing '}'.");
        return list;
    }
}
