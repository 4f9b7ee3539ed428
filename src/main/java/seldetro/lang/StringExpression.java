/*
 * Marks an expression built from an operator and two operands as string-valued.
 */
package seldetro.lang;

class StringExpression extends Expression {

    StringExpression(int op, Expression a, Expression b) throws PSMSyntaxError {
        super(op, a, b);
        
    }

    @Override
    boolean isString() {
        return true;
    }

}
