package gartevia;

import java.io.Serializable;
import java.util.ArrayList;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import math.Matrix;
import math.probability.ParameterVector;

import utils.Java3DUtils;

/**
 * 
 * Shape parameters of a 3D surface model of a puzzle potsherd:
 * its break segments and the location and direction of its principal axis,
 * in both the parameterized model and the absolute (scan) coordinate system.
 * 
 * 
 */
public class PieceParameters implements ParameterVector, Serializable
{
	/**
	 * Changing this value makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = -4814201233740406757L;
	
	PotSherd piece;
    /**
     * Each element is a Point3d[] holding one break segment; the casts in this class rely on that.
     */
    ArrayList intrinsicbreakParameters;  // segments in local coordinate system relative to intrinsic axis location and direction.
    ArrayList extrinsicbreakParameters;  // segments in absolute (scan) coordinate system.
    Point3d intrinsicaxisLocation;       // location of piece principal axis in parameterized model
    Point3d[] extrinsicaxisLocations;    // location of piece principal axis in absolute (scan) coordinate system
    Vector3d intrinsicaxisDirection;     // orientation of principal axis in parameterized model
    Vector3d[] extrinsicaxisDirections;  // orientation of principal axis in absolute (scan) coordinate system
                                         // for all of the break curves on the PotSherd
    int dimension;
    /**
     * Not read by any code in this class.
     */
    private static final double AXISLENGTH = 5.0;


    /**
     * The classical constructor.
     */
    public PieceParameters() 
    {
        intrinsicbreakParameters = null;
        extrinsicbreakParameters = null;
        intrinsicaxisLocation = null;
        extrinsicaxisLocations = null; 
        intrinsicaxisDirection = null;
        extrinsicaxisDirections = null; 
    }


    /**
     * The copy constructor does a deep copy of the intrinsic and extrinsic axis and break curve data of the piece.
     * 
     * @param copyme
     */
    public PieceParameters(PieceParameters copyme)
    {
        intrinsicbreakParameters = null;
        extrinsicbreakParameters = null;
        intrinsicaxisLocation = null;
        extrinsicaxisLocations = null; 
        intrinsicaxisDirection = null;
        extrinsicaxisDirections = null; 
        
        piece = copyme.piece;
        
        intrinsicaxisLocation = new Point3d(copyme.intrinsicaxisLocation);
        intrinsicaxisDirection = new Vector3d(copyme.intrinsicaxisDirection);
        
        // deep copy of break curve data in local coordinates
        intrinsicbreakParameters = copySegments(copyme.intrinsicbreakParameters);
        
        // deep copy of break curve and axis data in absolute coordinates
        if ( copyme.extrinsicbreakParameters != null )
        {
            extrinsicbreakParameters = copySegments(copyme.extrinsicbreakParameters);
        }
        if ( copyme.extrinsicaxisLocations != null )
        {
            extrinsicaxisLocations = new Point3d[copyme.extrinsicaxisLocations.length];
            for ( int i=0; i < extrinsicaxisLocations.length; i++)
            {
                extrinsicaxisLocations[i] = new Point3d(copyme.extrinsicaxisLocations[i]);
            }
        }
        if ( copyme.extrinsicaxisDirections != null )
        {
            extrinsicaxisDirections = new Vector3d[copyme.extrinsicaxisDirections.length];
            for ( int i=0; i < extrinsicaxisDirections.length; i++)
            {
                extrinsicaxisDirections[i] = new Vector3d(copyme.extrinsicaxisDirections[i]);
            }
        }
        
        // Copied as stored, not recomputed. It counts the extrinsic data copied above.
        dimension = copyme.dimension;
    }

    /**
     * A list of new Point3d[] segments holding new copies of the points of segments, so
     * transforming the copy leaves the given segments unchanged.
     */
    private static ArrayList copySegments(ArrayList segments)
    {
        ArrayList copies = new ArrayList();
        for ( int j=0; j < segments.size(); j++)
        {
        	Point3d[] segment = (Point3d[]) segments.get(j);
        	Point3d[] copy = new Point3d[segment.length];
            for ( int i=0; i < segment.length; i++)
            {
            	copy[i] = new Point3d(segment[i]);
            }
            copies.add(copy);
        }
        return copies;
    }


    /**
	 * @param intrinsicbreakParameters
	 * @param intrinsicaxisLocation
	 * @param intrinsicaxisDirection
	 */
	public PieceParameters(ArrayList intrinsicbreakParameters, 
			Point3d intrinsicaxisLocation, 
			Vector3d intrinsicaxisDirection)
	{
		super();
		this.intrinsicaxisLocation = intrinsicaxisLocation;
		this.intrinsicaxisDirection = intrinsicaxisDirection;
		this.intrinsicbreakParameters = intrinsicbreakParameters;
	}


	/**
     * Getter for the dimension
     *  
     * @return the dimension of the object.
     */
    @Override
    public int getDimension()
    {
    	return dimension;
    }

    
    /**
     * Precompute the dimension of the space from which the parameters are taken
     *
     */
    public void computeDimension()
    {
        dimension = 0;

    	if ( intrinsicbreakParameters != null )
    	{
    		for (int i=0; i < intrinsicbreakParameters.size(); i++)
    		{
    			dimension += ((Point3d[])intrinsicbreakParameters.get(i)).length*3;
    		}
    	}
    	if ( extrinsicbreakParameters != null )
    	{
    		for (int i=0; i < extrinsicbreakParameters.size(); i++)
    		{
    			dimension += ((Point3d[])extrinsicbreakParameters.get(i)).length*3;
    		}
    	}
    	if ( intrinsicaxisLocation != null ) 
        {
            dimension += 3;
        }
        if ( extrinsicaxisLocations != null ) 
        {
            dimension += extrinsicaxisLocations.length*3;
        }
        if ( intrinsicaxisDirection != null )
        {
            dimension += 3;
        }
        if ( extrinsicaxisDirections != null )
        {
            dimension += extrinsicaxisDirections.length*3;
        }
    }


    /**
     * Returns a copy of the object made by the copy constructor.
     *
     */
    @Override
    public ParameterVector copy()
    {
        return (ParameterVector) (new PieceParameters(this));
    }


    /**
     * Converts a matrix representation of the object back into a 
     * parameter vector.  Careful, what parameters are copied back
     * will depend on the amount of information encoded in matrix representation.
     * 
     *  Warning:  This method will only work if the ParameterVector state
     *  space and the matrix state space are the same.
     *    
     * @param Tval
     * @return is a new ParameterVector reflecting whatever operation was applied to its matrix representation
     */
    @Override
    public ParameterVector convertMatrixToParameterVector(Matrix Tval)
    {
    	// transform a copy of the parameters so that the original piece's
    	// alignment is not modified.
        PieceParameters transformedParameters = new PieceParameters(this);  

        if ( Tval.getRows() == Tval.getColumns() )   // square matrix: treated as a homogeneous rigid coordinate transformation
        {
    	    Transform3D transformVal = Java3DUtils.convertMatrixToTransform3D(Tval); 
            // The break segments and the axis move together; the direction, a Vector3d, takes the
            // rotation only.
            transformedParameters.transform(transformVal);
        }
        
        return (ParameterVector) transformedParameters; 
    }


    /**
     * Converts the parameters to a representation as a column vector of doubles.
     * @return - a Matrix as a list of real valued measurements (data like).
     */
    @Override
    public Matrix convertParameterVectorToMatrix() 
    {
        Matrix paramVec = new Matrix(dimension,1);

        int lastidx = 0;
    	for (int i=0; i < intrinsicbreakParameters.size(); i++)
    	{
    		Point3d[] intrinsicBreakSegment = (Point3d[])intrinsicbreakParameters.get(i);
	    	for (int j=0; j < intrinsicBreakSegment.length; j++)
	    	{
	    		paramVec.data[lastidx+0][0] = intrinsicBreakSegment[j].x; 
	    		paramVec.data[lastidx+1][0] = intrinsicBreakSegment[j].y; 
	    		paramVec.data[lastidx+2][0] = intrinsicBreakSegment[j].z; 
	    		lastidx += 3;
	    	}
        }

    	for (int i=0; i < extrinsicbreakParameters.size(); i++)
    	{
    		Point3d[] extrinsicBreakSegment = (Point3d[])extrinsicbreakParameters.get(i);
	    	for (int j=0; j < extrinsicBreakSegment.length; j++)
	    	{
	    		paramVec.data[lastidx+0][0] = extrinsicBreakSegment[j].x; 
	    		paramVec.data[lastidx+1][0] = extrinsicBreakSegment[j].y; 
	    		paramVec.data[lastidx+2][0] = extrinsicBreakSegment[j].z; 
	    		lastidx += 3;
	    	}
        }

        // From here on, the intrinsic axis and both extrinsic arrays are read without null checks.
        paramVec.data[lastidx + 0][0] = intrinsicaxisLocation.x;
        paramVec.data[lastidx + 1][0] = intrinsicaxisLocation.y;
        paramVec.data[lastidx + 2][0] = intrinsicaxisLocation.z;
        lastidx += 3;
    
        for ( int i=0; i < extrinsicaxisLocations.length; i++ ) 
        {
            paramVec.data[lastidx + i*3 + 0][0] = extrinsicaxisLocations[i].x;
            paramVec.data[lastidx + i*3 + 1][0] = extrinsicaxisLocations[i].y;
            paramVec.data[lastidx + i*3 + 2][0] = extrinsicaxisLocations[i].z;
        }
        lastidx += extrinsicaxisLocations.length*3;
        
        paramVec.data[lastidx + 0][0] = intrinsicaxisDirection.x;
        paramVec.data[lastidx + 1][0] = intrinsicaxisDirection.y;
        paramVec.data[lastidx + 2][0] = intrinsicaxisDirection.z;
        lastidx += 3;

        for ( int i=0; i < extrinsicaxisDirections.length; i++ ) 
        {
            paramVec.data[lastidx + i*3 + 0][0] = extrinsicaxisDirections[i].x;
            paramVec.data[lastidx + i*3 + 1][0] = extrinsicaxisDirections[i].y;
            paramVec.data[lastidx + i*3 + 2][0] = extrinsicaxisDirections[i].z;
        }

        return paramVec;
    }


    public void transform(Transform3D T)
    {
    	// Removing scale keeps segment shapes and the axis direction length unchanged under the
    	// transform.
    	T.normalize();
    	T.setScale(1.0);
    	
    	for (int i=0; i < intrinsicbreakParameters.size(); i++)
    	{
    		Point3d[] intrinsicbreakSegment = (Point3d[])intrinsicbreakParameters.get(i);
	    	for ( int j=0; j < intrinsicbreakSegment.length; j++ )
	        {
	            T.transform(intrinsicbreakSegment[j]);
	        }
    	}
        T.transform(intrinsicaxisLocation);
        T.transform(intrinsicaxisDirection);
    }


    /**
     * 
     * @param A - first parameter vector
     * @param B - second parameter vector
     * @param weight - a scalar
     * @return a convex combination of the axis location and direction of the two values,
     *         or null if either is not a PieceParameters.
     */
    @Override
    public ParameterVector interpolate(ParameterVector A, ParameterVector B, double weight)
    {
        PieceParameters pieceA = null;
        PieceParameters pieceB = null;
        PieceParameters interpolant = null;
        
        if ( (A instanceof PieceParameters) && (B instanceof PieceParameters) )
        {
            pieceA = (PieceParameters) A;
            pieceB = (PieceParameters) B;
            
            interpolant = new PieceParameters(pieceA);
            interpolant.intrinsicaxisLocation = new Point3d();
            interpolant.intrinsicaxisLocation.interpolate(pieceA.intrinsicaxisLocation, pieceB.intrinsicaxisLocation, weight); 
            interpolant.intrinsicaxisDirection = new Vector3d();
            interpolant.intrinsicaxisDirection.interpolate(pieceA.intrinsicaxisDirection, pieceB.intrinsicaxisDirection, weight); 
            interpolant.dimension = pieceA.dimension;
        }
        
        return (ParameterVector) interpolant;
    }


    /**
     * Intended for debugging. Axis lines are appended without a trailing newline, so the next
     * entry follows on the same line.
     */
    @Override
    public String toString()
    {
    	String str = new String("");
    	if ( intrinsicbreakParameters != null )
    	{
    		for (int i=0; i < intrinsicbreakParameters.size(); i++)
    		{
    			Point3d[] intrinsicBreakSegment = (Point3d[])intrinsicbreakParameters.get(i);
    	    	for (int j=0; j < intrinsicBreakSegment.length; j++)
    	    	{
    	    		str += "intrinsicbreakpt[" + i + "] = " + intrinsicBreakSegment[j] + "\n";
    	    	}
    		}
    	}
    	if ( extrinsicbreakParameters != null )
    	{
    		for (int i=0; i < extrinsicbreakParameters.size(); i++)
    		{
    			Point3d[] extrinsicBreakSegment = (Point3d[])extrinsicbreakParameters.get(i);
    	    	for (int j=0; j < extrinsicBreakSegment.length; j++)
    	    	{
    	    		str += "extrinsicbreakpt[" + i + "] = " + extrinsicBreakSegment[j] + "\n";
    	    	}
    		}
    	}
    	
    	if ( intrinsicaxisLocation != null )
        {
            str += "intrinsicAxisPt  = " + intrinsicaxisLocation;
        }
        if ( extrinsicaxisLocations != null )
        {
        	for (int i=0; i < extrinsicaxisLocations.length; i++)
        	{
        		str += "extrinsicAxisPt[" + i + "] = " + extrinsicaxisLocations[i] + "\n";
        	}
        }
        if ( intrinsicaxisDirection != null )
        {
            str += "intrinsicAxisDir  = " + intrinsicaxisDirection;
        }
        if ( extrinsicaxisDirections != null )
        {
        	for (int i=0; i < extrinsicaxisDirections.length; i++)
        	{
            str += "extrinsicAxisDir[" + i + "] = " + extrinsicaxisDirections[i] + "\n";
        	}
        }
        return str;
    }
    
}
