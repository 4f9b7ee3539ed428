package math;

import javax.vecmath.Point3d;

/**
 * This is a scalar field, defined completely as a 3D function 
 * with 3D spatial inputs and 1D outputs.
 */
public interface ScalarField 
{
    /**
     * Evaluate this function across its input domain.
     */
    public double evaluate(double x, double y, double z);
    
    /**
     * The corner of this function's input domain
     * that is most negative in all of x, y and z.
     */
    public Point3d getBoundMin();
    
    /**
     * The corner of this function's input domain
     * that is most positive in all of x, y and z.
     */
    public Point3d getBoundMax();
    
    /**
     * Counterpart of getBoundMin; the argument is the corner that is most negative in x, y and z.
     */
    public void setBoundMin(Point3d boundMin);
    
    /**
     * Counterpart of getBoundMax; the argument is the corner that is most positive in x, y and z.
     */
    public void setBoundMax(Point3d boundMax);
}
