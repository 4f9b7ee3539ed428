/*
 * Aligns a template axial profile curve to a fixed one by searching over a 2D rigid transform
 * given as three parameters (angle, x shift, y shift), with the rotation taken about the
 * template's centroid. estimateProfileAlignment rescales both covariances, runs the inherited
 * optimizer estimateParameters once with the template unflipped and once flipped in Z, keeps the
 * lower-error orientation, then refines from a randomly perturbed simplex around that result. Each
 * trial is scored by evaluateErrorFunctional, which maps each curve into the other's frame, pairs
 * points with computeCorrespondences and averages the two costs from computeCurveMatchCost. The
 * static centroid is shared state: estimateProfileAlignment sets it first, and
 * parametersToTransform2D reads it on every evaluation, so concurrent alignments would interfere.
 */
package gartevia;

import app.Fit2DApplet;

import datastructures.Curve2D;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.vecmath.Point2d;

import math.Matrix;
import math.NonLinearOptimization;

/**
*	ProfileAlign is a class to perform optimization techniques
*	which can be seeded by rough estimate of some pose(s)
*/
public class ProfileAlign extends NonLinearOptimization
{
	/**
	 * Last transform found by estimateProfileAlignment; it stays null until an alignment finishes.
	 */
	public Matrix transform2D = null;
    /**
     * Created lazily on the first evaluation that shows the fit, then cleared and reused by every
     * later one.
     */
    static Fit2DApplet graphics2D;
    static Point2d centroid = new Point2d();
	
    /**
     * Below this many point pairs, computeCurveMatchCost treats the trial pose as unusable.
     */
    static final int MIN_NUM_MATCHES = 3;

	/**
	 * Rebuilds the matrix as U*S'*V^T from its SVD, with each diagonal value d in the middle
	 * factor replaced by 1+ln(1+d); lambda takes no part in the result.
	 */
	public Matrix ridgeRegression(Matrix matrix, double lambda)
	{
		Matrix rrmax = null;
		
		// SVD Scale the Covariance Matrix
		Matrix[] matrixSVD = matrix.MAXsvd();
		double eigvalMax =  Double.NEGATIVE_INFINITY;
		double eigvalMin =  Double.POSITIVE_INFINITY;
		double eigMaxMinRatio;

		// Find Max and Min Eigenvalues
		for ( int i = 0; i < matrixSVD[1].getRows(); i++ )
		{
			double eigVal = matrixSVD[1].data[i][i];
			if ( eigVal > eigvalMax ) eigvalMax = eigVal; 
			if ( eigVal < eigvalMin ) eigvalMin = eigVal; 
		}

		// Condition Number
		eigMaxMinRatio = eigvalMax / eigvalMin;

		// Compresses the spread of the singular values: d=0 becomes 1.0 and d=e-1 (about 1.718)
		// becomes 2.0, so non-negative values end up at 1 or above.
		for ( int i = 0; i < matrixSVD[1].getRows(); i++ )
			matrixSVD[1].data[i][i] = 1.0 + Math.log( 1.0 + matrixSVD[1].data[i][i] );
		
		rrmax = Matrix.multiply( matrixSVD[0], Matrix.multiply( matrixSVD[1], matrixSVD[2].transpose() ) );
		// END SVD Scale the Covariance Matrix
		
		return rrmax;
	}
		
	
	/**
	 * Plain mean of the points; an empty array divides 0 by 0 and yields NaN coordinates.
	 */
	public static Point2d computeProfileCurveCentroid( Point2d[] crv )
	{
		Point2d meanPt = new Point2d();
		
		for( int i = 0; i < crv.length; i++ ) meanPt.add( crv[i] );
		meanPt.x /= crv.length;    meanPt.y /= crv.length;
		
		return meanPt;
	}
	

	/**
	 * Returns the fixed/template pair distribution under the best transform, or null if building
	 * it throws; finalTransform, when non-null, receives a copy of the same transform.
	 */
	public AxialSurfaceGroupDistribution estimateProfileAlignment(
		AxialSurfaceDistribution fixedProfile, AxialSurfaceDistribution templateProfile,
		Matrix paramsInit, int num_iter, Matrix finalTransform, boolean euclideanMetric )
	{

		// Computer Profile Centroid for Use in Rotating About the Profile
		centroid = computeProfileCurveCentroid( templateProfile.getProfilePoints() );

		//Benchmark Code
		long starttime = System.currentTimeMillis();
		
		Matrix fixedCov, templateCov, fixedRRCov, templateRRCov;
		
		// Use this to turn covariance scaling "on"
		// change it back afterward...
		fixedCov = fixedProfile.surfaceDistribution.getCovariance();
		// Originals are kept so they can be put back at 527-528 once the search ends.
		templateCov = templateProfile.surfaceDistribution.getCovariance();

		double lambda = 1.0;
		
		fixedRRCov = ridgeRegression( fixedCov, lambda );
		templateRRCov = ridgeRegression( templateCov, lambda );

		fixedProfile.surfaceDistribution.setCovariance( fixedRRCov );
		templateProfile.surfaceDistribution.setCovariance( templateRRCov );

		// Use Standard Euclidean Metric?
		if ( euclideanMetric == true )
		{
			fixedProfile.setCovarianceIdentity();
			templateProfile.setCovarianceIdentity();
		}

		Random randVal = new Random();
							
		Vector data = new Vector();
		data.add(fixedProfile);
		data.add(templateProfile);

		int ndim = 3;
		double[] ptInit = transform2DToParameters( paramsInit );
		Matrix initialPoints = new Matrix(ndim,ndim+1);
		Matrix parameterVector = null;
		
		// Initialize The Initial Points
		Matrix initial_Point_Directions_Brackets = new Matrix( ndim, 3 );
		// Column 0 holds the starting parameters, column 1 a search direction along parameter 2
		// only, and column 2 the low and high bounds written below.
		initial_Point_Directions_Brackets.clear();
		for( int i=0; i<ndim+1; i++ )
		{
			if( i == 0 )
			{
				for( int j=0; j<ndim; j++ ) initial_Point_Directions_Brackets.data[j][i] = ptInit[j];
			}else if( i == 1 )
			{
				initial_Point_Directions_Brackets.data[2][1] = 1.0;
			}
		}

		// Unflipped first
		templateProfile.flipZ( false );
		Point2d fixed_maxRZ = fixedProfile.getMaxRZ();
		Point2d fixed_minRZ = fixedProfile.getMinRZ();
		
		Point2d template_maxRZ = templateProfile.getMaxRZ();
		Point2d template_minRZ = templateProfile.getMinRZ();

		Point2d bracket_Z = new Point2d();		
		// The bounds span every vertical offset at which the two profiles still overlap: fixed
		// heights 0..10 and template heights 2..5 give low 0-5=-5 and high 10-2=8.
		bracket_Z.y = fixed_maxRZ.y - template_minRZ.y;
		bracket_Z.x = fixed_minRZ.y - template_maxRZ.y;
		initial_Point_Directions_Brackets.data[0][2] = bracket_Z.x;
		initial_Point_Directions_Brackets.data[2][2] = bracket_Z.y;

		// Bracket the Z translation by the heights of the two profiles
		Matrix parameterVector1 = estimateParameters( data, initial_Point_Directions_Brackets, num_iter, 5 );
		
		double error1 = evaluateErrorFunctional( data, parameterVector1 );
		
		System.out.print( "error1 = " + error1 + " with parameters " + parameterVector1.transpose() );
	
		
		// Flipped in Z next
		templateProfile.flipZ( true );
		// Flipping changes the template's height range, so the bounds are recomputed before the
		// second search.
		fixed_maxRZ = fixedProfile.getMaxRZ();
		fixed_minRZ = fixedProfile.getMinRZ();
		
		template_maxRZ = templateProfile.getMaxRZ();
		template_minRZ = templateProfile.getMinRZ();

		bracket_Z.y = fixed_maxRZ.y - template_minRZ.y;
		bracket_Z.x = fixed_minRZ.y - template_maxRZ.y;
		initial_Point_Directions_Brackets.data[0][2] = bracket_Z.x;
		initial_Point_Directions_Brackets.data[2][2] = bracket_Z.y;

		Matrix parameterVector2 = estimateParameters( data, initial_Point_Directions_Brackets, num_iter, 5 );
		
		double error2 = evaluateErrorFunctional( data, parameterVector2 );
		
		System.out.print( "error2 = " + error2 + " with parameters " + parameterVector2.transpose() );

		// 
		// If the unflipped error is smaller then Flipped is false
		//

		double finalerror;
		// Ties go to the flipped orientation; the template is left in the winning orientation
		// because the refinement below evaluates it as it stands.
		if( error1 < error2 )
		{
			finalerror = error1;
			parameterVector = parameterVector1;
			System.out.println( "The matched sherd flipped in Z = FALSE." );
			templateProfile.flipZ( false );
		}else
		{
			finalerror = error2;
			parameterVector = parameterVector2;
			System.out.println( "The matched sherd flipped in Z = TRUE." );
			templateProfile.flipZ( true );
		}

		evaluateErrorFunctional( data, parameterVector );
		System.out.print( "parameterVector = " +  parameterVector.transpose() );
		
		
		// Column 0 is the winning vector exactly; columns 1-3 move each parameter by a uniform
		// amount in [-1.5, 1.5) to seed a fresh simplex.
		for( int i=0; i<ndim+1; i++ )
		{
			for( int j=0; j<ndim; j++ )
			{
				initialPoints.data[j][i] = parameterVector.data[j][0];
				
				// Randomly perturb the remaining simplex vertices
				if( i > 0 )
					initialPoints.data[j][i] += 3.0 * ( randVal.nextDouble() - 0.5 );
			}
		}

		System.out.println( parameterVector );
		System.out.println( initialPoints );
		
		 parameterVector = estimateParameters( data, initialPoints, num_iter, 3 );

		System.out.println( parameterVector );
		
		evaluateErrorFunctional( data, parameterVector );
		
		// Benchmark Code
		long endtime = System.currentTimeMillis();
		
		// Long division happens before the conversion, so 2500 ms reports 2.0 seconds.
		double elapsedtime = ( endtime - starttime ) / 1000L;

		// Restore structs to non-mutated states
		fixedProfile.surfaceDistribution.setCovariance( fixedCov );
		templateProfile.surfaceDistribution.setCovariance( templateCov );

		System.out.println( "Profile Alignment elapsed time : " + elapsedtime + " secs." );

		Matrix transform2D = parametersToTransform2D( parameterVector );
		
		if (finalTransform != null) Matrix.equate(finalTransform,transform2D);
		this.transform2D = transform2D;

		AxialSurfaceGroupDistribution sherdPairDistribution = null;
		try
		{
			sherdPairDistribution = new AxialSurfaceGroupDistribution( fixedProfile, templateProfile, transform2D );
		}catch( Exception e ) { e.printStackTrace(); return null; }

		// Records the error of the orientation-choosing stage, not an error recomputed for the
		// refined vector.
		sherdPairDistribution.setError( finalerror );
		// Resets the template to unflipped after the pair distribution has been built from the
		// chosen orientation.
		templateProfile.flipZ( false );
		return sherdPairDistribution;
	}
	
	/**
	 * Reads the angle and the last column of a 3x3 transform. Because parametersToTransform2D
	 * folds the centroid term (I-R)c into that column, the translation read back matches
	 * parameters 1 and 2 only when the angle is zero or the centroid is the origin.
	 */
	public static double[] transform2DToParameters( Matrix T2D )
	{
		double[] ptInit = new double[3];
		// atan2 of the sine and cosine terms recovers the angle in [-pi, pi], keeping its
		// sign.
		ptInit[0] = Math.atan2( T2D.data[1][0], T2D.data[0][0] );
		ptInit[1] = T2D.data[0][2];
		ptInit[2] = T2D.data[1][2];
		return ptInit;
	}
	
	/**
	 * Builds T*C*R*C^-1: shift the centroid to the origin, rotate by parameter 0, shift back, then
	 * translate by parameters 1 and 2. With angle pi/2, centroid (1,0) and zero translation, point
	 * (2,0) goes to (1,0), then (0,1), then (1,1).
	 */
	public static Matrix parametersToTransform2D( Matrix parameterVector )
	{
		Matrix T2D =  Matrix.Identity( 3 );

		// Translation part
		T2D.data[0][2] = parameterVector.data[1][0];
		T2D.data[1][2] = parameterVector.data[2][0];

		Matrix translate = Matrix.Identity( 3 );
		translate.data[0][2] = -centroid.x;
		translate.data[1][2] = -centroid.y;

		Matrix inverseTranslation = Matrix.Identity( 3 );
		inverseTranslation.data[0][2] = centroid.x;
		inverseTranslation.data[1][2] = centroid.y;

		Matrix rot = Matrix.Identity( 3 );
		rot.data[0][0] = Math.cos( parameterVector.data[0][0] );
		rot.data[0][1] = -Math.sin( parameterVector.data[0][0] );
		rot.data[1][0] = -( rot.data[0][1] );
		rot.data[1][1] = rot.data[0][0] ;

		Matrix finalMatrix = Matrix.multiply( inverseTranslation, rot ); 
		finalMatrix = Matrix.multiply( finalMatrix, translate ); 		
		finalMatrix = Matrix.multiply( T2D, finalMatrix );
		
		return finalMatrix;
	}

	/**
	 * Applies only the top two rows (no division by the third coordinate) and returns new points,
	 * leaving the input array untouched.
	 */
	public static Point2d[] transform2D( Matrix T2D, Point2d[] points2D )
	{
		Point2d[] xformed_points = new Point2d[points2D.length];
		for (int i=0;i<points2D.length;i++) {
			xformed_points[i] = new Point2d();
			xformed_points[i].x = T2D.data[0][0]*points2D[i].x + T2D.data[0][1]*points2D[i].y + T2D.data[0][2];
			xformed_points[i].y = T2D.data[1][0]*points2D[i].x + T2D.data[1][1]*points2D[i].y + T2D.data[1][2];
		}
		return xformed_points;
	}
	
	/**
	 * Expects the fixed profile at index 0 and the template at index 1 of data; this is the form
	 * the optimizer calls, and it always draws the fit.
	 */
	public double evaluateErrorFunctional( Vector data, Matrix parameterVector )
	{
		AxialSurfaceDistribution fixedProfile = (AxialSurfaceDistribution)data.elementAt(0);
		AxialSurfaceDistribution templateProfile = (AxialSurfaceDistribution)data.elementAt(1);

		Matrix T2D = parametersToTransform2D( parameterVector );
		return evaluateErrorFunctional( fixedProfile, templateProfile, T2D, 0, true );
	}

	// Is this symmetric?  Do we want to evaluate in a fixed direction?
	public static double evaluateErrorFunctional( AxialSurfaceDistribution fixedProfile, AxialSurfaceDistribution templateProfile,
							      Matrix T2D, int verbosity, boolean showfit )
	{
		// Get fixed sherd points
		Point2d[] fixedProfilePts = fixedProfile.getProfilePoints();
		// Get template_sherd_points (l1', ..., ln')
		Point2d[] templateProfilePts = templateProfile.getProfilePoints();

		Curve2D fixedCurve = new Curve2D();
		fixedCurve.setPoints( fixedProfilePts );
		fixedCurve.setCurve(true);

		// Transform template_sherd_points using T2D (l1 = T(l1'), ..., lm = T(lm'))
		Point2d[] templateProfilePtsXForm = transform2D(T2D, templateProfilePts);

		// The cost is made symmetric: the template is scored in the fixed frame and the fixed
		// profile, via the inverse, in the template frame.
		Matrix T2Dinv = T2D.invert();
		Point2d[] fixedProfilePtsXForm = transform2D(T2Dinv, fixedProfilePts);

		Curve2D templateCurve = new Curve2D();
		templateCurve.setCurve(true);
		
		templateCurve.setPoints( templateProfilePtsXForm );

        if (showfit) {
			if (graphics2D == null)
				graphics2D = new Fit2DApplet();
			graphics2D.clear();

			graphics2D.addCurve2D( "Fixed Profile", fixedCurve );
			graphics2D.addCurve2D( "Template Profile", templateCurve );
		}
		
		// ALG:
		//     1. Assign closest-point correspondences between the template and fixed points
		//     2. Compute Match for fixed sherd versus template sherd
		
		double residual = 0.0;
		{
			// The parameters passed along are read back from the matrix, so the inverse direction
			// gets its own angle and translation.
			double parameters[] = transform2DToParameters( T2D );
			residual = computeCurveMatchCost(parameters,fixedProfilePts,templateProfilePtsXForm,fixedProfile,templateProfile);
		}

		double residual2 = 0.0;
		{
			double parameters[] = transform2DToParameters( T2Dinv );
			residual2 = computeCurveMatchCost(parameters,templateProfilePts,fixedProfilePtsXForm,templateProfile,fixedProfile);
		}

		// Also compute residual under inverse transform, and take average of the two values as residual

		
		if (verbosity > 0)
			System.out.println( "ln(p("+templateProfile+"|"+fixedProfile+",T)) = " + residual + "\n" + "ln(p("+fixedProfile+"|"+templateProfile+",T)) = " + residual2 );

		// Average of the two directional costs; if either is infinite or MAX_VALUE the average
		// stays very large, pushing the optimizer away.
		return ((residual + residual2)/2);
	}

	/**
	 * Pairs each B point with at most one A point: every A point first picks its nearest B, then
	 * each B keeps only the closest A that picked it. If A0 and A1 both pick B2 at distances 0.5
	 * and 0.3, the map holds 2 -> 1 and A0 stays unmatched.
	 */
	public static Hashtable computeCorrespondences(Point2d [] ptsA, Point2d [] ptsB)
	{
		Hashtable correspondencesB2A = new Hashtable();

		int correspondenceA2B[] = new int[ptsA.length];
		double minDistanceA2B[] = new double[ptsA.length];
		for (int j=0;j<ptsA.length;j++) {
			minDistanceA2B[j] = Double.MAX_VALUE;
			correspondenceA2B[j] = -1;
			for (int k=0;k<ptsB.length;k++) {
				double distance = ptsA[j].distance(ptsB[k]);
				// Strict less-than keeps the lowest index among equally near points.
				if (distance < minDistanceA2B[j]) {
					minDistanceA2B[j] = distance;
					correspondenceA2B[j] = k;
				}
			}
		}

		int correspondenceB2A[] = new int[ptsB.length];
		double minDistanceB2A[] = new double[ptsB.length];
		for (int i=0;i<ptsB.length;i++) {
			minDistanceB2A[i] = Double.MAX_VALUE;
			correspondenceB2A[i] = -1;
			for (int j=0;j<ptsA.length;j++) {
				if ((correspondenceA2B[j] == i) && (minDistanceA2B[j] < minDistanceB2A[i])) {
					minDistanceB2A[i] = minDistanceA2B[j];
					correspondenceB2A[i] = j;
				}
			}
		}

		int numMatches = 0;
		// The returned map is keyed by B index with A index values; a B point that no A point
		// picked is left out, so an empty ptsB gives an empty map.
		for (int i=0;i<correspondenceB2A.length;i++) {
			if (correspondenceB2A[i] != -1) {
				numMatches++;
				correspondencesB2A.put( new Integer(i), new Integer(correspondenceB2A[i]) );
			}
		}


		return correspondencesB2A;
	}

	public static double computeCurveMatchCost(double[] T2D_parameters, Point2d [] fixedProfilePts,
								   Point2d [] templateProfilePtsXForm, AxialSurfaceDistribution fixedProfile, AxialSurfaceDistribution templateProfile)
	{
	boolean optVerbose = false;
	double cost;
	int numMatches;

	// With the arguments in this order the keys index fixedProfilePts and the values index
	// templateProfilePtsXForm.
	Hashtable correspondences_ProfileToTemplate = computeCorrespondences(templateProfilePtsXForm, fixedProfilePts);
	numMatches = correspondences_ProfileToTemplate.size();
		
	if (optVerbose) System.out.println("Matching fixed " + fixedProfilePts.length + " pts <--> " + " template " +  templateProfilePtsXForm.length + " pts. Found "+ numMatches + " matches.");

	if (numMatches < MIN_NUM_MATCHES) {
		cost = Double.MAX_VALUE;
	} else {

		// ACTUALCOST = COST / (NUMMATCHES ^ 2)
		cost = fixedProfile.getCost( correspondences_ProfileToTemplate, templateProfilePtsXForm, T2D_parameters );
	}

	// Normalizes by the squared match count: a raw cost of 50 over 10 matches gives 0.5. Too few
	// matches still divide MAX_VALUE, so 2 matches give MAX_VALUE/4 and 0 matches give positive
	// infinity.
	cost = cost / (double)(numMatches*numMatches);
	if ( cost < 0.0 )  System.out.println("ERROR!");

	return cost;
	}
}
