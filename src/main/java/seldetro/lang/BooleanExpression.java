/*
 * Comparison expression that compares string operands lexicographically with compareTo and
 * otherwise defers to Expression's evaluation. String results are Doubles, 1 for true and 0 for
 * false.
 */
package seldetro.lang;

class BooleanExpression extends Expression
{
    BooleanExpression(int op,Expression arg1,Expression arg2)
      throws PSMSyntaxError
    {
        super( op,arg1,arg2 );
    }

    BooleanExpression(int op,Expression arg1)
      throws PSMSyntaxError
    {
        super( op,arg1 );
    }

    public Object value(RuntimeTarget pgm)
      throws PSMRuntimeError
    {
        // INSTANCEOF takes the numeric path whenever arg2 is not a string.
        if( oper == INSTANCEOF && !arg2.isString() )
        {
            return super.value( pgm );
        }
        // If either operand is a string, the string path is taken and both values are cast to
        // String.
        if( !arg1.isString() && !arg2.isString() )
        {
            return super.value( pgm );
        }
        // string comparison operators
        String s1 = (String)arg1.value( pgm );
        String s2 = (String)arg2.value( pgm );
        // Example: "abc" LT "abd" gives a negative compareTo, so the result is 1.0. "abc" EQ "abc"
        // gives 0, so EQ yields 1.0.
        switch( oper )
        {
          case NE:
            return new Double( s1.compareTo( s2 ) != 0 ? 1 : 0 );
          case LT:
            return new Double( s1.compareTo( s2 ) < 0 ? 1 : 0 );
          case LE:
            return new Double( s1.compareTo( s2 ) <= 0 ? 1 : 0 );
          case GT:
            return new Double( s1.compareTo( s2 ) > 0 ? 1 : 0 );
          case GE:
            return new Double( s1.compareTo( s2 ) >= 0 ? 1 : 0 );
          case EQ:
            return new Double( s1.compareTo( s2 ) == 0 ? 1 : 0 );
          // Operators other than the six comparisons fall back to the inherited evaluation.
          default:
            return super.value( pgm );
        }
    }
}
