/*
 * Evaluates an operator tree whose nodes hold an operator code and one or two operands. value
 * first handles negation, not, && and || with short circuiting, and instanceof. Every other
 * operator needs both operands, which value evaluates before it picks string concatenation, a
 * comparison or double arithmetic. doubleValue, stringValue, symbolValue and values all start from
 * value, and the constructors reject strings with operators other than + and the comparisons while
 * the tree is built.
 */
package seldetro.lang;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Base of all expressions: a unary or binary operator node whose value is computed at run time by
 * the types of its operands. Numbers are Doubles; a true comparison is 1.0 and a false one 0.0.
 */
class Expression {

    // Operator codes. 11 to 17 and 20 are fixed by the statements and BooleanExpression.
    static final int ADD = 1, SUB = 2, MUL = 3, DIV = 4, MOD = 5, NEG = 6, NOT = 7, AND = 8, OR = 9,
                     ASSIGN = 11, NE = 12, LT = 13, LE = 14, GT = 15, GE = 16, EQ = 17,
                     INSTANCEOF = 20;

    /**
     * Indexed by operator code for error messages and unparse; codes 10, 18 and 19 have no name.
     */
    static final String[] opNames = {"", "+", "-", "*", "/", "%", "-", "!", "&&", "||", "",
                                     "=", "!=", "<", "<=", ">", ">=", "==", "", "", "instanceof"};

    int oper;
    Expression arg1, arg2;

    Expression() {
    }

    Expression(int op, Expression a, Expression b) throws PSMSyntaxError {
        oper = op;
        arg1 = a;
        arg2 = b;
        // Only '+' and the comparisons take strings.
        if ((a.isString() || b.isString()) && op != ADD && (op < NE || op > EQ))
            throw new PSMSyntaxError("Operator " + opNames[op] + " cannot be applied to a String.");
    }

    Expression(int op, Expression a) throws PSMSyntaxError {
        oper = op;
        arg1 = a;
        if (a.isString())
            throw new PSMSyntaxError("Operator " + opNames[op] + " cannot be applied to a String.");
    }

    public Object value(RuntimeTarget pgm) throws PSMRuntimeError {
        switch (oper) {
            case NEG:
                return new Double(-arg1.doubleValue(pgm));
            case NOT:
                return truth(arg1.doubleValue(pgm) == 0.0);
            case AND:
                // Java && and || skip arg2 once arg1 decides, so in 0 && f(x) the call f(x) is
                // never evaluated.
                return truth(arg1.doubleValue(pgm) != 0.0 && arg2.doubleValue(pgm) != 0.0);
            case OR:
                return truth(arg1.doubleValue(pgm) != 0.0 || arg2.doubleValue(pgm) != 0.0);
            case INSTANCEOF:
                if (!(arg1 instanceof VariableExpression))
                    throw new PSMRuntimeError("instanceof needs a variable on its left side.");
                // A null type gives false rather than an error.
                String type = ((VariableExpression) arg1).getType(pgm);
                return truth(type != null && type.equals(arg2.stringValue(pgm)));
        }
        // Only binary operators get past the switch above; a node built without operands fails
        // here.
        if (arg1 == null || arg2 == null)
            throw new PSMRuntimeError("Expression has no value.");

        Object a = arg1.value(pgm);
        Object b = arg2.value(pgm);
        if (oper == ADD && (a instanceof String || b instanceof String))
            return "" + a + b;
        if (oper >= NE && oper <= EQ) {
            int cmp;
            // Two numbers compare by value through Double.compare; anything else compares as text,
            // so 10 < "9" is true because "10.0" sorts before "9".
            if (a instanceof Number && b instanceof Number)
                cmp = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            else
                cmp = String.valueOf(a).compareTo(String.valueOf(b));
            switch (oper) {
                case NE: return truth(cmp != 0);
                case LT: return truth(cmp < 0);
                case LE: return truth(cmp <= 0);
                case GT: return truth(cmp > 0);
                case GE: return truth(cmp >= 0);
                default: return truth(cmp == 0);
            }
        }
        double x = toDouble(a), y = toDouble(b);
        switch (oper) {
            case ADD: return new Double(x + y);
            case SUB: return new Double(x - y);
            case MUL: return new Double(x * y);
            case DIV: return new Double(x / y);
            // Division by zero gives an infinity or NaN, not an error, and % keeps the sign of the
            // dividend: -7 % 3 is -1.0.
            case MOD: return new Double(x % y);
            default:
                // ASSIGN, and any other code without a case here, ends in this error.
                throw new PSMRuntimeError("Operator " + oper + " cannot be evaluated.");
        }
    }

    private static Double truth(boolean b) {
        return new Double(b ? 1.0 : 0.0);
    }

    private static double toDouble(Object o) throws PSMRuntimeError {
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        throw new PSMRuntimeError("Numeric value expected, found " + o + ".");
    }

    double doubleValue(RuntimeTarget pgm) throws PSMRuntimeError {
        return toDouble(value(pgm));
    }

    String stringValue(RuntimeTarget pgm) throws PSMRuntimeError {
        return String.valueOf(value(pgm));
    }

    VariableSymbol symbolValue(RuntimeTarget pgm) throws PSMRuntimeError {
        Object o = value(pgm);
        if (o instanceof VariableSymbol)
            return (VariableSymbol) o;
        throw new PSMRuntimeError("Shape value expected, found " + o + ".");
    }

    /**
     * The values of an expression that may stand for several; a plain expression gives its one
     * value.
     */
    ArrayList values(RuntimeTarget pgm) throws PSMRuntimeError {
        ArrayList result = new ArrayList();
        result.add(value(pgm));
        return result;
    }

    boolean isString() {
        return false;
    }

    void print(PrintStream p) {
        p.print(unparse());
    }

    String unparse() {
        if (arg1 == null)
            return "";
        // Operands print through their toString, so a tree unparses recursively: NOT over a gives
        // !a, and ADD over a and (b * c) gives (a + (b * c)).
        if (arg2 == null)
            return opNames[oper] + arg1;
        return "(" + arg1 + " " + opNames[oper] + " " + arg2 + ")";
    }

    @Override
    public String toString() {
        return unparse();
    }
}
