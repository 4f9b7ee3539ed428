/*
 * Holds Gaussian models of a piece's break points and axis, and scores observed PieceParameters
 * against them. The seven-argument constructor turns mean points and covariance matrices into
 * GaussianDistribution objects, one per break point plus one each for axis location and direction.
 * transform then moves every intrinsic mean by a rigid transform and rotates each covariance to
 * match. getCost adds the per-point break cost from getBreakCost to the axis cost from
 * getAxisCost; both append a readable trace to costAnalysis, which getCost clears first and
 * costString returns. Break segments are tied to piecelets by position: the key array and the
 * distribution list share indices.
 */
package gartevia;

import java.io.Serializable;
import java.util.ArrayList;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.Matrix;
import math.probability.GaussianDistribution;
import math.probability.Tuple3dParameters;

import utils.Java3DUtils;

/** This class stores the statistics for a Piece model. It stores the probability distribution for the locations in intrinsic coordinates,
 * as well an extrinsic representation as defined relative to other pieces.
 */

public class PieceDistribution implements Serializable {

    /**
	 * The serialVersion UID.
	 */
	private static final long serialVersionUID = 2721282474791013522L;
		
	/**
	 * Each element is a GaussianDistribution[] for one break segment, with one Gaussian per break
	 * point; it stays null when the constructor gets no segments.
	 */
	ArrayList intrinsicbreakDistributions = null;
    /**
     * Entry i is the piecelet key of element i of intrinsicbreakDistributions;
     * findIntrinsicBreakSegment relies on that alignment.
     */
    int intrinsicbreakDistributionKeys[] = null;  /* Piecelet IDs that correspond */

    /**
     * getBreakCost reads this with the same segment and point indices as the intrinsic list, so
     * the two must have the same shape.
     */
    ArrayList extrinsicbreakDistributions = null;
    int extrinsicbreakDistributionKeys[] = null;  /* Piecelet IDs that correspond */

    GaussianDistribution intrinsicaxisLocationDistribution = null;
    /**
     * getAxisCost walks this array by index and reads extrinsicaxisDirectionDistributions at the
     * same index, so that array must be at least as long.
     */
    GaussianDistribution extrinsicaxisLocationDistributions[] = null;

    GaussianDistribution intrinsicaxisDirectionDistribution = null;
    GaussianDistribution extrinsicaxisDirectionDistributions[] = null;

    /**
     * Returned as is by getPieceParameters; the constructors here leave it null.
     */
    PieceParameters mean;   /* The mean of this piece distribution */
    
    /**
     * Set, with the boundary distribution, only by the two-argument constructor, which leaves all
     * break and axis distributions null.
     */
    AxialSurfaceDistribution surfaceDistribution = null;
    GaussianDistribution boundaryDistribution = null;

    
    public PieceDistribution(AxialSurfaceDistribution surfaceDistribution, GaussianDistribution boundaryDistribution) {
    	this.surfaceDistribution = surfaceDistribution;
    	this.boundaryDistribution = boundaryDistribution;
    }
    
    public AxialSurfaceDistribution getSurfaceDistribution() { return surfaceDistribution;  }
    
    public PieceDistribution() {
        mean = null;
    }

    /**
     * The lists are index-aligned: segment j is a Point3d[] of break points, covariance j is a
     * Matrix[] with one covariance per point, and key j names its piecelet. The key array and each
     * covariance array must not be shorter than what they pair with.
     */
    public PieceDistribution(ArrayList intrinsicbreakCovariances,
            Matrix intrinsicaxisLocationCovariance,
            Matrix intrinsicaxisDirectionCovariance,
            ArrayList intrinsicbreakSegments,
            Point3d intrinsicaxisLocation,
            Vector3f intrinsicaxisDirection,
            /* Identifiers representing the piecelets corresponding to each of the segments */
            int intrinsicpieceletKeys[]) {

    	/* Convert these parameters to distributions */
    	intrinsicbreakDistributionKeys = new int[intrinsicpieceletKeys.length];
        // With no segments the list stays null, so transform and getBreakCost, which call size()
        // on it, need at least one segment.
        if (intrinsicbreakSegments.size() > 0) { 
        	intrinsicbreakDistributions = new ArrayList();
        }
        for (int j = 0; j < intrinsicbreakSegments.size(); j++) {
        	intrinsicbreakDistributionKeys[j] = intrinsicpieceletKeys[j];
        	Point3d intrinsicbreakSegment[] = (Point3d []) intrinsicbreakSegments.get(j);
        	Matrix intrinsicbreakCovariance[] = (Matrix []) intrinsicbreakCovariances.get(j);
            // Each point gets its own Gaussian with its own mean and covariance, so points within
            // a segment are modelled independently.
            GaussianDistribution intrinsicbreakDistribution[] = new GaussianDistribution[intrinsicbreakSegment.length];
    
            /* Add the means */
            for (int i = 0; i < intrinsicbreakSegment.length; i++) {
	            intrinsicbreakDistribution[i] = new GaussianDistribution(3);
	            intrinsicbreakDistribution[i].setMean(new Tuple3dParameters(intrinsicbreakSegment[i]));
	            intrinsicbreakDistribution[i].setCovariance(intrinsicbreakCovariance[i]);   /* Set break covariance */
            }
            intrinsicbreakDistributions.add(intrinsicbreakDistribution);
        }
        
        /* Locations and directions */
        intrinsicaxisLocationDistribution = new GaussianDistribution(3);
        // Tuple3dParameters wraps the point as a three-dimensional mean; the direction below is
        // wrapped the same way from a Vector3f.
        intrinsicaxisLocationDistribution.setMean(new Tuple3dParameters(intrinsicaxisLocation));
        intrinsicaxisLocationDistribution.setCovariance(intrinsicaxisLocationCovariance); /* Set location covariance */

        intrinsicaxisDirectionDistribution = new GaussianDistribution(3);
        intrinsicaxisDirectionDistribution.setMean(new Tuple3dParameters(intrinsicaxisDirection));
        intrinsicaxisDirectionDistribution.setCovariance(intrinsicaxisDirectionCovariance); /* Set direction covariance */
	}
    
    /** Finds and returns the distribution corresponding to the intrinsicsegment
     * of the piecelet specified
     */
    public GaussianDistribution[] findIntrinsicBreakSegment(int pieceletKey) {
    	// Linear search over the keys; if a key appears twice, the first matching segment is
    	// returned.
    	for (int i = 0; i < intrinsicbreakDistributionKeys.length; i++) {
    		if (pieceletKey == intrinsicbreakDistributionKeys[i]) {
    			// Returns the stored array itself, so changes to its Gaussians change this model.
    			return (GaussianDistribution[]) intrinsicbreakDistributions.get(i);
    		}
    	}
    	// A missing key is reported to the caller as an exception.
    	System.out.println("Could not find piecelet in this piece model!");
    	throw new IllegalArgumentException("Could not find piecelet " + pieceletKey + " in this piece model!");
    }
    
    /** Transform the distribution */
    
    public void transform(Transform3D T) {
    	boolean optVerbose = false;
    	// normalize and setScale modify the caller's Transform3D, so T has scale 1 after this call
    	// and before the rotation matrix is extracted from it.
    	T.normalize();
    	T.setScale(1.0);   /* Remove any scaling */
    	// The same rotation R is applied to every covariance below; the translation part of T
    	// never enters a covariance.
    	Matrix rotation = Java3DUtils.convertTransform3DToRotationMatrix(T);
    	
    	
    	if (optVerbose) System.out.println("T = [" + T + "]");

    	/* Transform break points */
        
        for (int i = 0; i < intrinsicbreakDistributions.size(); i++) {
            GaussianDistribution intrinsicbreakDistribution[] = (GaussianDistribution []) intrinsicbreakDistributions.get(i);

        	for (int j = 0; j < intrinsicbreakDistribution.length; j++) {
	    		Tuple3dParameters tuple3d = (Tuple3dParameters) intrinsicbreakDistribution[j].mean;
	    		Point3d breakPt = tuple3d.value;
	    		// Transforms breakPt in place; since it is the object held in the mean's value
	    		// field, the mean moves without a setMean call.
	    		T.transform(breakPt);   /* Rotate and translate parameters */
	    		
	    	    Matrix covariance = intrinsicbreakDistribution[j].getCovariance();
    
	    		if (optVerbose) System.out.println("breakParametersCovariance[" + j + "] = [" + covariance + "]");
	    		if (optVerbose) System.out.println("rotation[" + j + "] = [" + rotation + "]");
    
	    		if (optVerbose) System.out.println("breakParametersCovariance[" + j + "] = [" + covariance + "]");
	    		
	    		// The covariance turns with the mean: R C R^T.
	    		covariance = Matrix.multiply(Matrix.multiply(rotation, covariance), rotation.transpose());
	    		intrinsicbreakDistribution[j].setCovariance(covariance);
        	}
        }
    
        /* Transform axisLocationMean by the rotation and translation components of T */
    
        Matrix tuple3d = intrinsicaxisLocationDistribution.getMean().convertParameterVectorToMatrix();
        // The mean is read back as a 3x1 column matrix whose rows 0 to 2 hold x, y and z.
        Point3d axisLoc = new Point3d(tuple3d.data[0][0], tuple3d.data[1][0], tuple3d.data[2][0]);

        // Transforming a Point3d applies both rotation and translation.
        T.transform(axisLoc);
    
        intrinsicaxisLocationDistribution.setMean(new Tuple3dParameters(axisLoc));
    
        Matrix covariance = intrinsicaxisLocationDistribution.getCovariance();
        if (optVerbose) System.out.println("axisLocationCovariance = [" + covariance + "]");
        
        // Example: for R a 90° turn about z, a diagonal covariance diag(a, b, c) becomes diag(b,
        // a, c), swapping the x and y spreads.
        covariance = Matrix.multiply(Matrix.multiply(rotation, covariance), rotation.transpose());
        intrinsicaxisLocationDistribution.setCovariance(covariance);
    
        tuple3d = intrinsicaxisDirectionDistribution.getMean().convertParameterVectorToMatrix();
        Vector3d axisDir = new Vector3d(tuple3d.data[0][0], tuple3d.data[1][0], tuple3d.data[2][0]);
        
        // Transform3D.transform on a Vector3d applies only the rotational part, so the axis
        // direction turns but is not shifted by the translation.
        T.transform(axisDir);
        intrinsicaxisDirectionDistribution.setMean(new Tuple3dParameters(axisDir));
        
        covariance = intrinsicaxisDirectionDistribution.getCovariance();
        if (optVerbose) System.out.println("axisDirectionCovariance = [" + covariance + "]");
        covariance = Matrix.multiply(Matrix.multiply(rotation, covariance), rotation.transpose());
        intrinsicaxisDirectionDistribution.setCovariance(covariance);
    }

    /** Return the average piece parameters of this distribution */
    public PieceParameters getPieceParameters() {
        // Returns the stored reference, not a copy.
        return mean;
    }
    
    /**
     * Text trace of the latest cost evaluation; getCost resets it to an empty string first, while
     * getBreakCost and getAxisCost called on their own only append to it.
     */
    String costAnalysis = null;

    /** Compute the cost for segments of a piece model */
    public double getBreakCost (PieceParameters observation) {
    	
    	if (costAnalysis == null) {
    	    costAnalysis = new String("");
    	}
    	
        double numBreakParameters = 0.0;
        double breakParametersCost = 0.0;
        // Segments are matched by index across the intrinsic list, the extrinsic list and
        // observation.intrinsicbreakParameters, and each observation segment needs at least as
        // many points as the model segment.
        for (int i=0; i<intrinsicbreakDistributions.size(); i++) {
            GaussianDistribution intrinsicBreakSegment[] = (GaussianDistribution []) intrinsicbreakDistributions.get(i);
            GaussianDistribution extrinsicBreakSegment[] = (GaussianDistribution []) extrinsicbreakDistributions.get(i);
            Point3d observationBreakSegment[] = (Point3d[]) observation.intrinsicbreakParameters.get(i);
            
            /* Compute the costs to all points in this segment. */
            for (int j = 0; j < intrinsicBreakSegment.length; j++) {
	            /* Compute intrinsic costs */
	            breakParametersCost += intrinsicBreakSegment[j].getCost(new Tuple3dParameters(observationBreakSegment[j]));
	            /* Compute extrinsic costs */
	            breakParametersCost += extrinsicBreakSegment[j].getCost(new Tuple3dParameters(observationBreakSegment[j]));
	            // Counted once per point although two costs were added, so the result is the mean
	            // per point of intrinsic plus extrinsic cost.
	            numBreakParameters++;
            }
        }
        
        // Example: two points with intrinsic costs 1 and 3 and extrinsic costs 2 and 2 sum to 8,
        // giving 4. If every segment is empty the count is 0 and 0.0 times infinity gives NaN.
        breakParametersCost *= (1.0 / numBreakParameters);
    	costAnalysis += "breakCosts = " + breakParametersCost + "\n";
        
        return breakParametersCost;
    }
    
    /** Compute the cost for an axis */
    public double getAxisCost (PieceParameters observation) {
    	
        boolean optVerbose = false;
        boolean optVVerbose = false;
        
    	if (costAnalysis == null) {
    	    costAnalysis = new String("");
    	}
    	
        /* Project the axis location and direction into the model coordinate system */
        
        Vector3d intrinsicaxisDirection = new Vector3d(((Tuple3dParameters) this.intrinsicaxisDirectionDistribution.getMean()).value);
        // Copied so that negating it below leaves the observation's own vector unchanged.
        Vector3d flippedobservedaxisDirection = new Vector3d(observation.intrinsicaxisDirection);
        
        /* Flip the direction into the same hemisphere if necessary */
        if (intrinsicaxisDirection.dot(flippedobservedaxisDirection) < 0) {
            // A direction and its negation lie on the same line, so the observed direction is
            // turned to within 90° of the model direction; only the direction cost uses this
            // flipped vector.
            flippedobservedaxisDirection.negate();
        }
        
        Point3d intrinsicPt = new Point3d (((Tuple3dParameters) this.intrinsicaxisLocationDistribution.getMean()).value);
        
        /* Assuming an IID Gaussian covariance, we can simply take the eigenvalue as the scale factor, a */
        double LocationIIDCovarianceScale = intrinsicaxisLocationDistribution.inverse_covariance.data[0][0];
        
        // Only entry [0][0] of the inverse covariance is used, so the location cost treats the
        // spread as equal in every direction.
        double aVal =  LocationIIDCovarianceScale;
        
        Vector3d axisMLEDirection = new Vector3d(observation.intrinsicaxisDirection);
        Point3d axisMLELocation = new Point3d(observation.intrinsicaxisLocation);
        
        /* Compute the projected location of the mean location in the observed model coordinate system */
        Point3d projectedLocation = PieceConfiguration.computeCylindricalCoordinates (axisMLELocation, axisMLEDirection, intrinsicPt);
        // The observed axis is the 2D origin (0,0), so the cost is sqrt(a) times the radial offset
        // of the model mean; z is ignored. Example: a = 4, x = 3, y = 4 gives sqrt(4·25) = 10.
        double localCost = Math.sqrt (aVal * projectedLocation.x * projectedLocation.x + aVal * projectedLocation.y * projectedLocation.y);
        if (optVVerbose) System.out.println("locationMLE = (0,0)");
        if (optVVerbose) System.out.println("locationMean = (" + projectedLocation.x + ", " + projectedLocation.y + ")");
        if (optVVerbose) System.out.println("local Location cost = " + localCost);
       
    	costAnalysis += "aVal = " + aVal + "\n";
    	costAnalysis += "locationMLE = 3D" + axisMLELocation + " 2D = " + "(0,0)" + "\n";
    	costAnalysis += "locationMean = 3D" + intrinsicPt + " 2D = " + projectedLocation + "\n";

        // Location and direction costs are kept in separate running sums, each starting from the
        // intrinsic term and increased by every extrinsic term in the loop.
        double locationCost = localCost;
        
    	costAnalysis += "intrinsic location cost = " + localCost + "\n";
    	
        // The direction cost comes from the Gaussian's own getCost, not from the scaled radial
        // distance used for location.
        localCost = intrinsicaxisDirectionDistribution.getCost (new Tuple3dParameters(flippedobservedaxisDirection));
        
        double directionCost = localCost;
        
        if (optVVerbose) System.out.println("directionMLE = " + flippedobservedaxisDirection);
        if (optVVerbose) System.out.println("directionMean = " + intrinsicaxisDirectionDistribution.getMean());
        if (optVVerbose) System.out.println("local direction cost = " + localCost);
	
    	costAnalysis += "directionMLE = " + flippedobservedaxisDirection + "\n";
    	costAnalysis += "directionMean = " + intrinsicaxisDirectionDistribution.getMean() + "\n";
    	costAnalysis += "intrinsic direction cost = " + localCost + "\n";
        
        for (int i = 0; i < extrinsicaxisLocationDistributions.length; i++) {
            /* Compute the projected location of the mean extrinsic location and observed location in the observed model coordinate system */
            Point3d extrinsicPt = new Point3d(((Tuple3dParameters) extrinsicaxisLocationDistributions[i].getMean()).value);
            
            /* Project the extrinsic model coordinates into the observation model system */
            Vector3d extrinsicaxisDirection = new Vector3d (((Tuple3dParameters) extrinsicaxisDirectionDistributions[i].getMean()).value);
                        
            /* Flip the direction into the same hemisphere if necessary */
            flippedobservedaxisDirection = new Vector3d(observation.intrinsicaxisDirection);  /* Reset the direction estimate */
            // The direction was reset from the observation just above, so the flip is decided
            // afresh against each extrinsic direction mean rather than carried over from the
            // previous pass.
            if (extrinsicaxisDirection.dot(flippedobservedaxisDirection) < 0) {
                flippedobservedaxisDirection.negate();
            }
    
            /* Assuming an IID Gaussian covariance, we can simply take the eigenvalue as the scale factor, a */
            double DirectionIIDCovarianceScale = intrinsicaxisLocationDistribution.inverse_covariance.data[0][0];
            
            double bVal =  DirectionIIDCovarianceScale;
            
            Vector3d axisMLEDirection1 = new Vector3d(observation.intrinsicaxisDirection);
            Point3d axisMLELocation1 = new Point3d(observation.intrinsicaxisLocation);
            
            /* Compute the projected location of the mean location in the observed model coordinate system */
            Point3d projectedLocation1 = PieceConfiguration.computeCylindricalCoordinates (axisMLELocation1, axisMLEDirection1, extrinsicPt);
            localCost = Math.sqrt (bVal * projectedLocation1.x * projectedLocation1.x + bVal * projectedLocation1.y * projectedLocation1.y);
            
            if (optVVerbose) System.out.println("locationMLE = (0,0)");
            if (optVVerbose) System.out.println("locationMean = (" + projectedLocation1.x + ", " + projectedLocation1.y + ")");
            if (optVVerbose) System.out.println("local Location cost = " + localCost);
                  		
       	    costAnalysis += "bVal = " + bVal + "\n";
       	    costAnalysis += "locationMLE = 3D" + axisMLELocation1 + " 2D = " + "(0,0)" + "\n";
       	    costAnalysis += "locationMean = 3D" + extrinsicPt + " 2D = " + projectedLocation1 + "\n";
       	    
            locationCost += localCost;
       	    
            costAnalysis += "extrinsic directionMLE = " + flippedobservedaxisDirection + "\n";
            costAnalysis += "extrinsic directionMean = " + extrinsicaxisDirectionDistributions[i].getMean() + "\n";

            costAnalysis += "extrinsic location cost " + (i) + " = " + localCost + "\n";

            localCost = extrinsicaxisDirectionDistributions[i].getCost (new Tuple3dParameters(flippedobservedaxisDirection));
            
            directionCost += localCost;

            if (optVVerbose) System.out.println("directionMLE = " + flippedobservedaxisDirection);
            if (optVVerbose) System.out.println("directionMean = " + extrinsicaxisDirectionDistributions[i].getMean());
            if (optVVerbose) System.out.println("local Direction cost = " + localCost);
           
            costAnalysis += "extrinsic direction cost " + (i) + " = " + localCost + "\n";
        }
        
       	if (optVerbose) System.out.println ("Cumulative Axis Location cost = " + locationCost);
       	if (optVerbose) System.out.println ("Cumulative Axis Direction cost = " + directionCost);
       	
        costAnalysis += "Cumulative Axis Location cost = " + locationCost + "\n";
        costAnalysis += "Cumulative Axis Direction cost = " + directionCost + "\n";
        
        // The sum is unweighted: the intrinsic and every extrinsic location and direction term
        // count equally.
        double axisParametersCost = locationCost + directionCost;
        
        return axisParametersCost;
    }
    
    /** This method calculates the cost of a given set of PieceParameters with respect to
     * this model.
     */
    public double getCost(PieceParameters observation) {
    	
    	// Cleared here so that costString after getCost describes this call only.
    	costAnalysis = new String ("");
    	boolean optVerbose = false;
    	
        double cost = 0.0;    /* Initialize cumulative cost */
        // Break cost is computed first, so its trace line comes before the axis lines in
        // costAnalysis.
        double breakParametersCost = getBreakCost(observation);
        double axisParametersCost = getAxisCost(observation);
        // The break part is a per-point average while the axis part is a sum over intrinsic and
        // extrinsic terms.
        double totalCost = axisParametersCost + breakParametersCost;
        
        costAnalysis += "breakCosts = " + breakParametersCost + " axisCost = " + axisParametersCost + 
        	" totalCost = " + totalCost + "\n";
        
        if (optVerbose) System.out.println("breakCost = " + breakParametersCost + " axisCost = " + axisParametersCost +
                 " totalCost = " + totalCost);
       return totalCost;
    }
    
    /** This method calculates the points which form a line representing the axis model.
     */
    public void getAxisModel(Point3d axisPt1, Point3d axisPt2) {

        /* Set our own best estimate axis location from the current distribution */
        
        axisPt1.set(((Tuple3dParameters) intrinsicaxisLocationDistribution.getMean()).value);
        // Both output points start at the mean location and the second is offset by the mean
        // direction, so the segment's length equals that vector's length. Example: location
        // (1,2,3) and direction (0,0,1) give (1,2,3) and (1,2,4).
        axisPt2.set(((Tuple3dParameters) intrinsicaxisLocationDistribution.getMean()).value);
        axisPt2.add (((Tuple3dParameters) intrinsicaxisDirectionDistribution.getMean()).value);
    }
    
    /** This method will find the intersection of the plane and the line provided.
     */
    
    static public Point3d computeLineIntersectPlane (Point3d planePt, 
            Vector3d planeNorm, Point3d linePt, Vector3d lineDir) {
    	
    	boolean optVerbose = false;
    	
        /* Compute the intersection */
        Vector3d planePtToLinePt = new Vector3d(planePt);
        // Solves for the point linePt + t·lineDir that lies on the plane, with t = ((planePt −
        // linePt)·n) / (n·lineDir).
        planePtToLinePt.sub (linePt);
        double orthogonalLinePtProjection = planePtToLinePt.dot (planeNorm);
        double planeDirTolineDirProjection = planeNorm.dot (lineDir);
        
        /* Compute the intersection of the line vector that lies on the plane */
        Point3d intersection = new Point3d (linePt);     
        Vector3d lineDirScaled = new Vector3d (lineDir);     
        // Example: plane point (0,0,5) with normal (0,0,1) and line point (1,1,0) with direction
        // (0,0,2) give t = 5/2 = 2.5 and intersection (1,1,5). A line parallel to the plane makes
        // the divisor 0, giving infinite or NaN coordinates rather than an exception.
        lineDirScaled.scale (orthogonalLinePtProjection / planeDirTolineDirProjection);
        intersection.add (lineDirScaled);
    	
    	if (optVerbose) System.out.println ("planePt = " + planePt + " planeNorm = " + planeNorm);
    	if (optVerbose) System.out.println ("linePt = " + linePt + " lineDir = " + lineDir);
    	if (optVerbose) System.out.println ("intersection = " + intersection);
        
        return intersection;
	}

    public String costString() {
    	// Null until a cost method has run on this instance.
    	return costAnalysis;
    }
    
    @Override
    public String toString() {
    	// Entries are appended back to back with no separator of their own, in the order break
    	// segments, axis location, axis direction, extrinsic arrays.
    	String str = new String("");
    	// Each group is checked for null because the no-argument and two-argument constructors
    	// leave these fields null.
    	if (intrinsicbreakDistributions != null) {
	        for (int j = 0; j < intrinsicbreakDistributions.size(); j++) {
	            GaussianDistribution intrinsicBreakSegment[] = (GaussianDistribution []) intrinsicbreakDistributions.get(j);

	        	for (int i = 0; i < intrinsicBreakSegment.length; i++) {
	        		str += "intrinsicsegment" + j + "breakpt[" + i + "] ~ " + 
			        	intrinsicBreakSegment[i].toString();	            
	        	}
	        }
    	}
        if (extrinsicbreakDistributions != null) {
            for (int j = 0; j < extrinsicbreakDistributions.size(); j++) {
                GaussianDistribution extrinsicBreakSegment[] = (GaussianDistribution []) extrinsicbreakDistributions.get(j);
    	        for (int i = 0; i < extrinsicBreakSegment.length; i++) {
    	        	str += "extrinsicsegment" + j + "breakpt[" + i + "] ~ " + 
    			        extrinsicBreakSegment[i].toString();
    	        }
            }
        }
        
        if (intrinsicaxisLocationDistribution != null)
	        str += "intrinsicaxispt ~ " + intrinsicaxisLocationDistribution.toString();
        
        if (intrinsicaxisDirectionDistribution != null)
	        str += "intrinsicaxisdir ~ " + intrinsicaxisDirectionDistribution.toString();
        
        if (extrinsicaxisLocationDistributions != null) {
	        for (int i = 0; i < extrinsicaxisLocationDistributions.length; i++) {
	        	str += "extrinsicaxispt[" + i + "] ~ " + extrinsicaxisLocationDistributions[i].toString();	            
	        }
        }
        
        if (extrinsicaxisDirectionDistributions != null) {
	        for (int i = 0; i < extrinsicaxisDirectionDistributions.length; i++) {
	        	str += "extrinsicaxisdir[" + i + "] ~ " + extrinsicaxisDirectionDistributions[i].toString();	            
	        }
        }

        return str;

    }
}
