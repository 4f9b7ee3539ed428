package seldetro.newj3d;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class representing a parsed variable function.  Parses an expression
 * into a function.  Values of the function can be calculated given
 * values for the function's variables
 */
public class ParsedFunction implements Function{
    
    /**
     * The expression (parser) for computing the function
     */
    ShuntingYardParser e;
    
    /**
     * Constructor for parsed function
     * @param s The string representation of the function expression
     */
    public ParsedFunction(String s){
       e = new ShuntingYardParser(s); 
   }
   
    
    /**
     * Set the constants in the function
     * @param constants  variable list of (String,double) pairs
     */
   public void setConstants(Object... constants){
       // Clears the existing constants first, so a call replaces earlier constants rather than
       // merging with them.
       e.clearConstants();
       addConstants(constants);
   }
   
   
    /**
     * Add constants to those already defined
     * @param constants variable list of (String,double) pairs
     */
   public void addConstants(Object... constants){
       // Arguments must come in (String, Double) pairs. An odd count throws
       // ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
       for(int i=0;i<constants.length;i+=2){
           String name = (String)constants[i];
           Double val = (Double)constants[i+1];
           e.addConstant(name, val);
       }
   }
   
    /**
     * Evaluate function given values of variables
     * @param variables variable list of (String,double) pairs
     * @return The evaluated function
     */
    @Override
   public double getValue(Object... variables){
       // Variables from the previous call are cleared, so each evaluation sees only the variables
       // passed to it.
       e.clearVariables();
       for(int i=0;i<variables.length;i+=2){
           String name = (String)variables[i];
           Double val = (Double)variables[i+1];
           e.addVariable(name, val);
       }
       try {
            return e.eval();
        } catch (Exception ex) {
            Logger.getLogger(ParsedFunction.class.getName()).log(Level.SEVERE, null, ex);
            // A failed evaluation is logged and returns NaN rather than throwing, so NaN can end
            // up in computed geometry.
            return Double.NaN;
        }
   }

    
   /**
    * Get the derivative of the function with respect to a variable given values of variables
    * @param name The name of the variable to take the derivative of
    * @param variables  variable list of (String,double) pairs
    * @return The derivative
    */
   @Override
   public double getNumericDerivative(String name,Object... variables){
       // Central difference (f(x+h) - f(x-h)) / 2h. With h this small, rounding error can be large
       // compared with the result.
       double h = 1e-10;
       Object[] vals1 = Arrays.copyOf(variables,variables.length);
       Object[] vals2 = Arrays.copyOf(variables,variables.length);
       for(int i=0;i<variables.length;i++){
           // Only the first name match is shifted, and its value is assumed to be in the next
           // slot. If the name is absent, both copies are equal and the result is 0.
           if(variables[i].equals(name)){
               vals1[i+1] = (Double)vals1[i+1] + h;
               vals2[i+1] = (Double)vals2[i+1] - h;
               break;
           }
       }
       
       double dfx = ( getValue(vals1) - getValue(vals2))/(2.0*h);
       return dfx;
   }
   

    /** 
     * Gets numeric integral.
     * Not yet implemented!!!!
     * @param x_upper Upper bound of integration
     * @param x_lower Lower bound of integration
     * @return 
     */
    @Override
   public double getNumericIntegral(double x_upper,double x_lower){
       double int_fx = (getValue("x", x_upper)+getValue("x", x_lower))/2.0;
       return int_fx;
   }

    /**
     * Return the function type
     * @return Function type code
     */
   @Override
   public int getType() {
       return 3;
   }
}
