/*
 * Tabulates exp(x) at steps of TOLERANCE over [xMin, xMax] so that queries read an array instead
 * of evaluating the function. Each constructor sets the range and step, then computeTable fills
 * lookupValues through getValue. Both lookups clamp an x outside the table to the end entries.
 */
package datastructures;

import java.util.Random;

public class FunctionLookupTable {

	double TOLERANCE;
	double xMin;
	double xMax;
	double[] lookupValues = null;

	FunctionLookupTable( double TOLERANCE, double xMin, double xMax ) {
		this.TOLERANCE = TOLERANCE;
		this.xMin = xMin;
		this.xMax = xMax;
		
		computeTable();
	}
	
	FunctionLookupTable( int numSamples, double xMin, double xMax ) {
		// For example, the range [0, 2] with 4 samples gives a step of 0.5.
		this.TOLERANCE = Math.abs( xMin - xMax ) / (double)numSamples;
		this.xMin = xMin;
		this.xMax = xMax;
		
		computeTable();
	}
	
	public boolean contains( double x ) {
		if( x >= xMin && x <= xMax )
			return true;
		return false;
	}
	
	public void computeTable() {
		// The count includes both ends: range 2 with step 0.5 gives (int)4.0 + 1 = 5 entries at 0,
		// 0.5, 1, 1.5 and 2. With step 0.75 it gives 3 entries, the last at 1.5, which falls short
		// of xMax.
		int numKeys = (int)( Math.abs( xMin - xMax ) / TOLERANCE ) + 1; //Add in 1 int for rounding down
		if( numKeys < 1 ) return; // No entries needed
		lookupValues = new double[numKeys];
		
		for ( int i = 0; i < numKeys; i++ ) {
			double x = xMin + (double)i * TOLERANCE;
			double fx = getValue(x);
			lookupValues[i] = fx;
		}
		
	}
	
	public double lookupValue(double x) {
		// Truncation takes the sample at or below x: x = 1.3 with step 0.5 gives (int)2.6 = 2,
		// which is the value at x = 1.0.
		int key = (int)( (x - xMin) / TOLERANCE );
		if( key < 0 ) key = 0;
		if( key >= lookupValues.length ) key = lookupValues.length - 1;
		return lookupValues[key];
	}
	
	public double lookupInterpolatedValue(double x) {
		double key = (x - xMin) / TOLERANCE;
		if( key <= 0 ) return lookupValues[0];
		if( key >= lookupValues.length - 1 ) return lookupValues[lookupValues.length - 1];
		
		// For the same x = 1.3, lValue is 2 and the weight is 0.6, so the result is 0.4*f(1.0) +
		// 0.6*f(1.5).
		int lValue = (int) key;
		int rValue = lValue + 1;
		key = key - (double)lValue;  //Remove integer part (tricky way to take floor)
		double result = (1-key) * lookupValues[lValue] + key * lookupValues[rValue];
		return result;	
	}
	
	public double getValue( double x ) {
		return Math.exp(x);
	}
	
	public static void main( String[] args ) {
		
		//Basic Testing
		System.out.println("Populating table....");
		double _xMin = 0;
		double _xMax = 10;
		double range = Math.abs( _xMin - _xMax );
		double _TOLERANCE = 0.001;
		FunctionLookupTable ExponentialLUT = new FunctionLookupTable( _TOLERANCE, _xMin, _xMax );
		
		int numTests = 30000;
		Random randSource = new Random();
		double totalAvgError = 0.0;
		for ( int i = 0; i < numTests; i++ ) {
			double _x = randSource.nextDouble()*range - _xMin;
			double _fx = ExponentialLUT.lookupValue(_x);
			double _fxTrue = Math.exp(_x);
			double error = Math.abs(_fx - _fxTrue);
			totalAvgError += error;
			System.out.println("x = " + _x + " LUT = " + _fx + " True = " + _fxTrue);
		}
		totalAvgError /= (double)numTests;
		System.out.println("After " + numTests + " totalAvgError = " + totalAvgError);
		
	}

}
