/*
 * Supplies Math.exp as the function for a FunctionLookupTable over xMin to xMax; both constructors
 * only forward their arguments.
 */
package datastructures;

public class ExponentialLookupTable extends FunctionLookupTable{

public ExponentialLookupTable(double TOLERANCE, double xMin, double xMax){
  super(TOLERANCE,xMin,xMax);
   
}

public ExponentialLookupTable(int numSamples, double xMin, double xMax){
  super(numSamples, xMin, xMax);
}

public double getValue(double x){
  return Math.exp(x);
}
}
