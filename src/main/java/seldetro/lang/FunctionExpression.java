/*
 * Evaluates a call to a built-in function. Numeric functions convert their arguments with
 * doubleValue and pass them to Math, and random() draws from the generator reached through the
 * runtime target's method. instances() and terminals() turn their first argument into a path
 * string and resolve it to a list of shapes. The function's position in functions links it to its
 * argument count in numArgs and to its case in value(), so all three must keep the same order.
 */
package seldetro.lang;

import java.util.ArrayList;

/**
 * A call of a built-in function: the math functions, random() from the method's generator, and
 * instances(path) / terminals(path), which find the shapes of that name in the scene graph.
 */
class FunctionExpression extends Expression {

    // Names and argument counts; none of them may be a rule function name.
    static final String[] functions = {"sin", "cos", "tan", "asin", "acos", "atan", "sqrt", "abs",
                                       "floor", "ceil", "round", "exp", "log",
                                       "min", "max", "pow", "atan2", "random", "instances", "terminals"};
    /**
     * Parallel to functions: numArgs[i] is the argument count of functions[i]. For example, index
     * 13 is "min" and takes 2, and index 17 is "random" and takes 0.
     */
    static final int[] numArgs = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 0, 1, 1};

    String name;
    ArrayList<Expression> args;

    FunctionExpression(String name, ArrayList<Expression> args) {
        this.name = name;
        this.args = args;
    }

    /**
     * Index of the function name, or -1.
     */
    static int find(String name) {
        // A linear scan that returns the first match, so an unknown name gives -1.
        for (int i = 0; i < functions.length; i++)
            if (functions[i].equals(name))
                return i;
        return -1;
    }

    boolean isSymbolFunction() {
        return name.equals("instances") || name.equals("terminals");
    }

    /**
     * The shapes matching the path argument; for terminals() the target variable becomes a
     * terminal shape array.
     */
    ArrayList symbolValues(RuntimeTarget pgm, Variable v) throws PSMRuntimeError {
        if (!isSymbolFunction())
            throw new PSMRuntimeError("Function " + name + "() does not give shapes.");
        // The subtype changes only when a target variable is given; values() and value() pass
        // null, so they leave it alone.
        if (v != null && name.equals("terminals"))
            v.subType = Variable.SHAPE_TERMINAL_ARRAY;
        // The first argument is evaluated as a string and looked up as a symbol, so
        // terminals("wall") resolves the symbol "wall". The result is wrapped in a new ArrayList.
        return new ArrayList(pgm.resolveSymbol(new VariableSymbol(args.get(0).stringValue(pgm))));
    }

    @Override
    ArrayList values(RuntimeTarget pgm) throws PSMRuntimeError {
        if (isSymbolFunction())
            return symbolValues(pgm, null);
        return super.values(pgm);
    }

    @Override
    public Object value(RuntimeTarget pgm) throws PSMRuntimeError {
        if (isSymbolFunction()) {
            ArrayList symbols = symbolValues(pgm, null);
            // No matching shape gives null rather than an error; otherwise the first match is
            // returned.
            return symbols.isEmpty() ? null : symbols.get(0);
        }
        // random() is handled before the argument reads below because its argument list is empty
        // and args.get(0) would fail.
        if (name.equals("random"))
            return new Double(pgm.getMethod().getRandom().nextDouble());
        double x = args.get(0).doubleValue(pgm);
        // A one-argument function gets y = 0.0, which its case never reads.
        double y = (args.size() > 1) ? args.get(1).doubleValue(pgm) : 0.0;
        double r;
        // The case numbers follow the order of functions, and default catches index 16 ("atan2").
        // For example, "pow" is index 15 and gives Math.pow(x, y). Math.round returns a long that
        // is widened here, so round(2.5) gives 3.0.
        switch (find(name)) {
            case 0: r = Math.sin(x); break;
            case 1: r = Math.cos(x); break;
            case 2: r = Math.tan(x); break;
            case 3: r = Math.asin(x); break;
            case 4: r = Math.acos(x); break;
            case 5: r = Math.atan(x); break;
            case 6: r = Math.sqrt(x); break;
            case 7: r = Math.abs(x); break;
            case 8: r = Math.floor(x); break;
            case 9: r = Math.ceil(x); break;
            case 10: r = Math.round(x); break;
            case 11: r = Math.exp(x); break;
            case 12: r = Math.log(x); break;
            case 13: r = Math.min(x, y); break;
            case 14: r = Math.max(x, y); break;
            case 15: r = Math.pow(x, y); break;
            default: r = Math.atan2(x, y); break;
        }
        return new Double(r);
    }

    @Override
    String unparse() {
        // Arguments are printed through their own toString, comma-separated, e.g. "min(a, b)".
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.size(); i++)
            sb.append(i > 0 ? ", " : "").append(args.get(i));
        return sb.append(')').toString();
    }
}
