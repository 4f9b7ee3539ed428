package seldetro.newj3d;

/**
 * This interface defines the methods and constants to be implemented by
 * functions.
 *
 */
public interface Function {

    /**
     * Defines the constant used to indicate that the function is unknown.
     */
    public final static int UNKNOWNFUNCTION = 0;
    /**
     * Defines the constant used to indicate that the function is defined by a
     * grid.
     */
    public final static int GRIDFUNCTION = 1;
    /**
     * Defines the constant used to indicate that the function is a simple
     * function defined by one or more variables.
     */
    public final static int SIMPLEFUNCTION = 2;
    /**
     * Defines the constant used to indicate that the function is a parsed
     * function defined by a string.
     */
    public final static int PARSEDFUNCTION = 3;

    /**
     * Gets the function's value for the specified coordinates.
     *
     * @param coords The coordinates to be substituted into the function.
     * @return The function's value for the specified coordinates.
     */
    double getValue(Object... coords);

    /**
     * Gets the function's type.
     *
     * @return The function's type.
     */
    int getType();

    /**
     * Gets the function's numerical derivative with respect to the specified
     * symbol.
     *
     * @param symbol The symbol with respect to which the derivative will be
     * computed.
     * @param coords The coordinates to substitute into the function before
     * numerical differentiation.
     * @return The function's derivative.
     */
    double getNumericDerivative(String symbol, Object... coords);

    /**
     * Gets the function's definite numerical integral with respect to its
     * argument.
     *
     * @param start The integral's starting value.
     * @param end The integral's ending value.
     * @return The function's integral.
     */
    double getNumericIntegral(double start, double end);
}
