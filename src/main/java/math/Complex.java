/*
 * Holds one mutable complex number as two public doubles, r for the real part and i for the
 * imaginary part. The static add, sub, mul and div build and return a new object, while the
 * instance add and mul overwrite the receiver in place. Division, magnitude and square root all
 * divide the smaller component by the larger first, so no intermediate value squares a large
 * number.
 */
package math;

public class Complex {
     
    /**
     * Public and mutable: set, the instance add and the instance mul overwrite r and i directly,
     * as can any caller.
     */
    public double r;
    public double i;
    
    public Complex(){
        r = 0.0;
        i = 0.0;
    }
    
    public Complex( double real, double imag ){
        r = real;
        i = imag;        
    }
    
    /**
     * Copies the two doubles, so later changes to cval do not reach this object.
     */
    public Complex( Complex cval ){
        r = cval.r;
        i = cval.i;        
    }
    
    public Complex copy(){
        Complex rval = new Complex( r, i );
        return rval;
    }
    
    public void set( double real, double image ){
        r = real;
        i = image;
    }

    /*
     * ROUTINE: add
     * FUNCTION: Adds two complex numbers and returns result
    */    
    static public Complex add( Complex valA, Complex valB ){
                
        Complex rval = new Complex();                
        rval.r = valA.r + valB.r;
        rval.i = valA.i + valB.i;        
        return rval;        
    }
    
    /*
     * ROUTINE: add
     * FUNCTION: Adds argument to current value
    */    
    public void add( Complex val ){                        
        // Changes this object in place and returns nothing; use the static add to keep both
        // operands unchanged.
        r = r + val.r;
        i = i + val.i;        
    }
    
    static public Complex sub( Complex valA, Complex valB ){
        Complex rval = new Complex();
        rval.r = valA.r - valB.r;
        rval.i = valA.i - valB.i;        
        return rval;        
    }
    
    /*
     * ROUTINE: mul
     * FUNCTION: Multiplies two complex numbers and returns result
    */    
    static public Complex mul( Complex valA, Complex valB ){
        
        Complex rval = new Complex();
        rval.r = (valA.r*valB.r) - (valA.i*valB.i);
        rval.i = (valA.i*valB.r) + (valA.r*valB.i);        
        return rval;        
    }
    
    /*
     * ROUTINE: mul
     * FUNCTION: Multiplies current value by the argument
    */    
    public void mul( Complex val ){
        // Both parts go into temporaries first, because imag still needs the old r; assigning r
        // before computing imag would corrupt the result.
        double real = (r*val.r) - (i*val.i);
        double imag = (r*val.i) + (i*val.r);        
        r = real;
        i = imag;        
    }
    
    static public Complex div( Complex valA, Complex valB ){
        
        Complex rval = new Complex();        
        double rx;
        double den;
                        
        // Branches on the larger divisor component so that rx stays within magnitude 1. Example
        // (1+2i)/(3+4i): 3 < 4, so the else branch gives rx=0.75, den=4+0.75*3=6.25,
        // real=(0.75+2)/6.25=0.44 and imag=(1.5-1)/6.25=0.08. A divisor of 0+0i gives 0/0, which
        // is NaN.
        if (Math.abs(valB.r) >= Math.abs(valB.i)){
            rx = valB.i / valB.r;
            den = valB.r + rx*valB.i;
            rval.r = (valA.r + rx*valA.i) / den;
            rval.i = (valA.i - rx*valA.r) / den;
        }
        else{
            rx = valB.r / valB.i;
            den = valB.i + rx*valB.r;            
            rval.r = (valA.r*rx + valA.i) / den;
            rval.i = (valA.i*rx - valA.r) / den;
        }        
        return rval;        
    }
    
    /*
     * ROUTINE: conjugate
     * FUNCTION: Calculates the conjugate of current value and returns it.
    */    
    public Complex conjugate(){
        Complex rval = new Complex();
        rval.r = r;
        rval.i = -i;        
        return rval;        
    }
    
    /*
     * ROUTINE: abs
     * FUNCTION: Calculates the magnitude of current value and returns it.
    */      
    public double abs(){
        double ans;
        Complex rval = new Complex();        
        double x;
        double y;
        double temp;        
        x = Math.abs(r);
        y = Math.abs(i);     
        // When either component is zero, the magnitude is just the other one, and this also keeps
        // the ratio below from dividing by zero.
        if (x == 0.0){
            ans = y;
        }
        else {
            if (y==0.0){
                ans = x;
            }
            else{
                // Computes larger*sqrt(1+(smaller/larger)^2), never the sum of squares directly.
                // Example 3+4i: temp=0.75, so 4*sqrt(1.5625)=5.
                if (x>y){
                    temp = y/(x);
                    ans = x*Math.sqrt(1.0+(temp*temp));
                }
                else{
                    temp = x / y;
                    ans = y*Math.sqrt(1.0+(temp*temp));
                }
            }                    
        }                
        return ans;        
    }   
    
    /*
     * ROUTINE: sqrt
     * FUNCTION: Calculates the square root of current value and returns it.
    */      
    public Complex sqrt(){
        
        Complex rval = new Complex();
        
        double x;
        double y;
        double temp;
        double w;
                
        /* calculate square root */
        if( ( r==0.0 ) && ( i==0.0 ) ){
            rval.r = 0.0;
            rval.i = 0.0;
            return rval;
        }
        
        x = Math.abs( r );
        y = Math.abs( i );        
        // w equals sqrt((|r|+|z|)/2), found through ratios. Example 3+4i: x<y, temp=0.75,
        // w=2*sqrt(0.5*(0.75+1.25))=2.
        if( x >= y ){
            temp = y/x;
            w = Math.sqrt( x )*Math.sqrt( 0.5*(1.0 + Math.sqrt( 1.0 + temp*temp ) ) );
        }
        else{
            temp = x / y;
            w = Math.sqrt( y )*Math.sqrt( 0.5*(temp + Math.sqrt( 1.0 + temp*temp ) ) );
        }
        
        // Picks the root with non-negative real part. For 3+4i this gives 2+4/(2*2)i=2+i. For
        // -4+0i, w=2, the imaginary part takes i's sign (+2) and the real part is 0/4=0, giving
        // 2i.
        if( r>=0.0 ){
            rval.r = w;
            rval.i = i/(2.0*w);
        }
        else{
            rval.i = (i >= 0 ? w : -w);
            rval.r = i/(2.0*rval.i);
        }        
        return rval;        
    }
    
    /*
     * ROUTINE: scale
     * FUNCTION: Multiplies current value by scalar and returns result
    */      
    public Complex scale( double scalarval ){
        
        Complex rval = new Complex();
        // Returns a new scaled value and leaves this one unchanged.
        rval.r = scalarval*r;
        rval.i = scalarval*i;        
        return rval;                
    }
    
    public String toString(){
            String tostr = new String( "" );                
            String signval = new String( "" );
            
            // The sign goes into the separator and the magnitude is printed after it, so (1,-2)
            // prints as "1.0 - i 2.0".
            signval = (i < 0.0 ? " - i " : " + i ");

            tostr += r + signval + Math.abs( i );
            return tostr;
    }        
}
