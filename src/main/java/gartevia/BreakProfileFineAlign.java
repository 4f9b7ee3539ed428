/*
 * Refines the relative pose of two pot sherds by minimising a combined cost: the mismatch of their
 * 3D break curves plus twice the mismatch of their 2D profile curves, over six pose parameters.
 * The parameters are an angle about z, a height, a radial shift, and three small rotations about
 * the moving sherd's centroid. The four-argument estimate method picks which sherd stays fixed.
 * The nine-argument one then packs both sherds' data into a Vector and runs repeated one-parameter
 * searches through the inherited estimateParameters, using the slot layout that
 * evaluateErrorFunctional reads. Each evaluation turns the parameters into a 4x4 matrix and a 3x3
 * matrix, so jiggledSherd, fixedSherd and profileCurveCentroid must be set before any cost is
 * computed.
 */
package gartevia;

import app.Fit2DApplet;

import datastructures.Curve2D;

import java.util.Random;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import math.Matrix;
import math.NonLinearOptimization;
import math.probability.GaussianDistribution;

import utils.Java3DUtils;

public class BreakProfileFineAlign extends NonLinearOptimization {
	
	/**
	 * Centre of the moving sherd's profile curve, set in the nine-argument estimate method;
	 * parametersToTransform2D rotates about it, and reading .x on a still-null value throws a
	 * NullPointerException.
	 */
	Point2d profileCurveCentroid = null;
	/**
	 * Assigned by the four-argument estimate method; the nine-argument one and both transform
	 * builders read them, so that method must run first.
	 */
	PotSherd jiggledSherd, fixedSherd = null;
	/**
	 * Static, so one plot window is created on first use and shared by every instance, and each
	 * drawn fit clears the previous one.
	 */
	static Fit2DApplet graphics2D;
	
	BreakAlign alignEngine;
	
	public BreakProfileFineAlign() {
		alignEngine = new  BreakAlign();
		// This sets a static field, so it changes the projection for every BreakAlign user. BARE_3D
		// falls through to the 3D error functional in evaluateBreakCurveCost.
		BreakAlign.projectionType = BreakAlign.BARE_3D;
	}

	public void estimateBreakProfileCurveAlignment( FastPieceMatch match, PotSherd sherd1, PotSherd sherd2, int numiter   ) {

		// The sherd whose axis covariance has the smaller trace stays fixed, e.g. traces 2.0 and
		// 3.5 make sherd1 fixed; equal traces make sherd1 the moving one.
		GaussianDistribution dist1 = sherd1.axisDistribution;
		GaussianDistribution dist2 = sherd2.axisDistribution;
		
		//! put the slimmer distribution in the fixed sherd.
		if( dist1.getCovariance().trace() < dist2.getCovariance().trace() ) {
			jiggledSherd = sherd2; fixedSherd = sherd1;
		} else {
			jiggledSherd = sherd1; fixedSherd = sherd2;
		}
		
		AxialSurfaceDistribution fixedSurDist   = fixedSherd.getSurfaceDistribution();
		AxialSurfaceDistribution jiggledSurDist = jiggledSherd.getSurfaceDistribution();
				
		// The covariances are saved here and put back after the search, which runs with both set
		// to identity; an exception thrown in between leaves them as identity.
		Matrix fixedCov = fixedSurDist.surfaceDistribution.getCovariance();
		Matrix templateCov = jiggledSurDist.surfaceDistribution.getCovariance();
		
		fixedSurDist.setCovarianceIdentity();
		jiggledSurDist.setCovarianceIdentity();
				
		Matrix finalTransform = new Matrix( 4, 4 );

		double cost;
		// When the match's first sequence number is the moving sherd, its angle is used as is;
		// otherwise it is negated and the swap flag set, and evaluateErrorFunctional negates it
		// again, so alignedTheta 0.4 is passed as -0.4 but scored at 0.4 with the boundaries in
		// the opposite order.
		if( match.getSequenceNumbers()[0] == jiggledSherd.sequence_number )
			cost = estimateBreakProfileCurveAlignment( match.alignedTheta,  FastPuzzleSolver.globalOrigin, FastPuzzleSolver.globalZAxis, fixedSurDist, jiggledSurDist, numiter, finalTransform, true, false );
		else
			cost = estimateBreakProfileCurveAlignment(-match.alignedTheta, FastPuzzleSolver.globalOrigin, FastPuzzleSolver.globalZAxis, fixedSherd.getSurfaceDistribution(), jiggledSherd.getSurfaceDistribution(), numiter, finalTransform, true, true );
		
		fixedSurDist.surfaceDistribution.setCovariance(fixedCov);
		jiggledSurDist.surfaceDistribution.setCovariance(templateCov);
		
		match.cost = cost;
		
		// The correction is built around the moving sherd's centroid; it is left-multiplied onto
		// T_ab as is when that sherd is the match's first one, and as its inverse otherwise.
		if( match.getSequenceNumbers()[0] == jiggledSherd.sequence_number )
			match.T_ab = Matrix.multiply(finalTransform, match.T_ab);
		else
			match.T_ab = Matrix.multiply(finalTransform.invert(), match.T_ab);

	}
	

	/**
	 * Reads boundaries, origin and axis from slots 0 to 3 and dispatches on the static projection
	 * type; slot 0 holds whichever boundary evaluateErrorFunctional put first, and only the XY and
	 * 3D functionals also receive the raw angle.
	 */
	private double evaluateBreakCurveCost( Vector data, Matrix parameterVector ) {

		Point3d[] fixedSherdBoundary = (Point3d[]) data.elementAt(0);
		Point3d[] rotatedSherdBoundary = (Point3d[]) data.elementAt(1);
		Point3d globalOrigin = (Point3d) data.elementAt(2);
		Vector3d globalZAxis = (Vector3d) data.elementAt(3);
		
		Matrix T3D = parametersToTransform3D( parameterVector );
		double angle = parameterVector.data[0][0];
		
		if( BreakAlign.projectionType == BreakAlign.RTHETA_PROJECTION )
			return BreakAlign.evaluateRThetaErrorFunctional( fixedSherdBoundary, rotatedSherdBoundary, globalZAxis, globalOrigin, T3D, 1, false);
		else if( BreakAlign.projectionType == BreakAlign.ZTHETA_PROJECTION )
			return BreakAlign.evaluateZThetaErrorFunctional( fixedSherdBoundary, rotatedSherdBoundary, globalZAxis, globalOrigin, T3D, 1, false);
		else if( BreakAlign.projectionType == BreakAlign.XY_PROJECTION )
			return BreakAlign.evaluateXYErrorFunctional( fixedSherdBoundary, rotatedSherdBoundary, globalZAxis, globalOrigin, T3D, 1, true, angle );
		else
			return BreakAlign.evaluate3DErrorFunctional( fixedSherdBoundary, rotatedSherdBoundary, globalZAxis, globalOrigin, T3D, 1, true, angle );
		
	}
	
	/**
	 * Takes the nine-slot data built by the nine-argument estimate method, whose last slot is the
	 * swap flag, and gives an eight-slot version to both cost parts; the profile part counts
	 * double, e.g. break cost 1.5 and profile cost 0.25 give 2.0.
	 */
	@Override
	public double evaluateErrorFunctional( Vector data, Matrix parameterVector ) {
		
		Vector newData = new Vector(); Matrix updatedParameterVector = new Matrix(parameterVector);
		
		boolean swapFixedAndRotated = ((Boolean)data.get( data.size() - 1 )).booleanValue();
		if( swapFixedAndRotated ) {
			// Only the two break boundaries trade places; slots 4 to 7 keep their order, and
			// parametersToTransform2D never reads slot 0, so the profile cost is the same with or
			// without the swap.
			updatedParameterVector.data[0][0] = -updatedParameterVector.data[0][0];
			//! fixedSherdBoundary
			newData.add(data.get( 1 ) );
			//! rotatedSherdBoundary
			newData.add(data.get( 0 ) );
			//! globalOrigin
			newData.add(data.get( 2 ) );
			//! globalZAxis
			newData.add(data.get( 3 ) );
			//! fixedAxisProfile
			newData.add(data.get( 4 ) );
			//! rotatedAxisProfile
			newData.add(data.get( 5 ) );
			//! fixedAxisProfilePtChain
			newData.add(data.get( 6 ) );
			//! rotatedAxisProfilePtChain
			newData.add(data.get( 7 ) );

		} else {
			// Dropping the trailing flag gives the same eight-slot layout as the swapped branch.
			newData.addAll( data );newData.removeElementAt( newData.size() - 1 );
		}
		
		double breakCurveCost = evaluateBreakCurveCost( newData, updatedParameterVector ); 
		double profileCurveCost = evaluateProfileCurveCost( newData, updatedParameterVector );
		
		double cost = breakCurveCost  +  2 * profileCurveCost;   
				
		return cost;
				
	}

	/**
	 * Slots 4 and 5 hold the fixed and moving surface distributions, 6 and 7 their profile point
	 * chains; showfit is passed as true, so every evaluation redraws the plot.
	 */
	private double evaluateProfileCurveCost( Vector data, Matrix parameterVector ) {
		
		AxialSurfaceDistribution fixedProfile = (AxialSurfaceDistribution) data.elementAt(4);
		AxialSurfaceDistribution templateProfile = (AxialSurfaceDistribution) data.elementAt(5);
		Point2d[] fixedProfileCurve = (Point2d[]) data.elementAt(6);
		Point2d[] templateProfileCurve = (Point2d[]) data.elementAt(7);
		
		Matrix T2D = parametersToTransform2D( parameterVector );
		
		return evaluateProfileCurveErrorFunctional( fixedProfile, templateProfile, fixedProfileCurve, templateProfileCurve, T2D, 1, true );		
		
	}
	
	
	/**
	 * Scores the fit both ways, moving the template onto the fixed curve with T2D and the fixed
	 * curve onto the template with its inverse, and returns the smaller score, so a close fit in
	 * either direction is enough.
	 */
	public static double evaluateProfileCurveErrorFunctional( AxialSurfaceDistribution fixedProfile, AxialSurfaceDistribution templateProfile, Point2d fixedProfilePts[], Point2d templateProfilePts[], Matrix T2D, int verbosity, boolean showfit ) {

		Curve2D fixedCurve = new Curve2D();
		fixedCurve.setPoints( fixedProfilePts ); fixedCurve.setCurve( true );

		Point2d templateProfilePtsXForm[] = ProfileAlign.transform2D( T2D, templateProfilePts );
		Matrix T2Dinv = T2D.invert();
		Point2d fixedProfilePtsXForm[] = ProfileAlign.transform2D( T2Dinv, fixedProfilePts );
		
		Curve2D templateCurve = new Curve2D();
		templateCurve.setCurve( true );
		templateCurve.setPoints( templateProfilePtsXForm );
		
		Curve2D tmp1 = new Curve2D(); tmp1.setCurve( true ); tmp1.setPoints( templateProfilePts );
		Curve2D tmp2 = new Curve2D(); tmp2.setCurve( true ); tmp2.setPoints( fixedProfilePtsXForm );
		
		// Only the fixed curve and the moved template are drawn.
		if( showfit ) {
			if( graphics2D == null )
				graphics2D = new Fit2DApplet();
			graphics2D.clear();
			graphics2D.addCurve2D("Fixed Profile", fixedCurve);
			graphics2D.addCurve2D("Template Profile", templateCurve);
		}
		
		double residual = 0.0;
		double[] parameters = ProfileAlign.transform2DToParameters(T2D);
		residual = ProfileAlign.computeCurveMatchCost( parameters, fixedProfilePts, templateProfilePtsXForm, fixedProfile, templateProfile);

		double residual2 = 0.0;
		double[] parameters2 = ProfileAlign.transform2DToParameters(T2Dinv);
		residual2 = ProfileAlign.computeCurveMatchCost( parameters2, templateProfilePts, fixedProfilePtsXForm, templateProfile, fixedProfile );
		
		if( verbosity > 0 )
			System.out.println( 
				"ln(p(" + templateProfile + "|" + fixedProfile + ",T)) = " + residual + "\n" +
				"ln(p(" + fixedProfile + "|" + templateProfile + ",T)) = " + residual2
			);
		
		return Math.min( residual, residual2 );
		
	}
	
	/**
	 * Runs ten outer rounds; each searches the six parameters one at a time in the order radial,
	 * height, angle, then the three centroid rotations, and each search starts from the previous
	 * result. The returned cost is the one after the last search of the last round.
	 */
	public double estimateBreakProfileCurveAlignment( double alignedTheta, Point3d globalOrigin, Vector3d globalZAxis, AxialSurfaceDistribution fixedProfile, AxialSurfaceDistribution templateProfile, int num_iter, Matrix finalTransform, boolean showfit, boolean swapFixedAndRotated  ) {
		
		Point3d[] fixedSherdBoundary = fixedSherd.getBreakCurvePoints();
		Point3d[] rotatedSherdBoundary = jiggledSherd.getBreakCurvePoints();
		
		long starttime = System.currentTimeMillis();
		Random random=new Random();

		Vector data = new Vector();
		//! fixedSherdBoundary
		data.add(fixedSherdBoundary);
		//! rotatedSherdBoundary
		data.add(rotatedSherdBoundary);
		//! globalOrigin
		data.add(globalOrigin);
		//! globalZAxis
		data.add(globalZAxis);
		//! fixedAxisProfile
		data.add(fixedProfile);
		//! rotatedAxisProfile
		data.add(templateProfile);
		//! fixedAxisProfilePtChain
		data.add(fixedSherd.profileCurve);
		//! rotatedAxisProfilePtChain
		data.add(jiggledSherd.profileCurve);
		//! boolean to determine swap between fixed sherd params and rotated sherd params
		data.add(Boolean.valueOf(swapFixedAndRotated));
		
		int ndim=6;
		
		// Must be set before the first evaluation below, because parametersToTransform2D rotates
		// about it.
		profileCurveCentroid = ProfileAlign.computeProfileCurveCentroid( jiggledSherd.profileCurve );
		
		// Slot 0 is the angle about z, 1 the height, 2 the radial shift, and 3 to 5 the rotations
		// about x, y and z through the moving sherd's centroid; the values live in column 0.
		Matrix parameterVector1 = new Matrix(6,6);
		double error1 = -1;
		parameterVector1.data[0][0] = alignedTheta;
		parameterVector1.data[1][0] = 0;parameterVector1.data[2][0] = 0;
		parameterVector1.data[3][0] = 0;parameterVector1.data[4][0] = 0;parameterVector1.data[5][0] = 0;
		
		Matrix initialParameters = new Matrix(parameterVector1);
		
		// NUM_ITER counts outer rounds, while num_iter is passed separately to each one-parameter
		// search.
		int NUM_ITER = 10;
		
		for( int iter = 0; iter < NUM_ITER; iter++ ) {
			
			// Column 0 is the start point, the single 1.0 in column 1 picks the parameter
			// searched, and rows 0 and 2 of column 2 give its range, here plus or minus 3 for the
			// radial shift.
			Matrix initial_Point_Directions_Brackets = new Matrix(ndim,3);initial_Point_Directions_Brackets.clear();
			for( int j = 0; j < ndim; j++ )
				initial_Point_Directions_Brackets.data[j][0] = parameterVector1.data[j][0];
			double intialError = evaluateErrorFunctional( data, initial_Point_Directions_Brackets );
			
			System.out.print( "initial error = " + intialError + " with parameters " + parameterVector1 );
			
			initial_Point_Directions_Brackets.data[2][1] = 1.0;
			initial_Point_Directions_Brackets.data[0][2] = -3.0; initial_Point_Directions_Brackets.data[2][2] = 3.0;
			
			parameterVector1 = estimateParameters( data, initial_Point_Directions_Brackets, num_iter, 5 );
			double errorAfterROpt = evaluateErrorFunctional( data, parameterVector1 );
			
			System.out.print( "error after r optimization = " + errorAfterROpt + " with parameters " + parameterVector1.transpose() );
		
			initial_Point_Directions_Brackets.clear();
			for( int j = 0; j < ndim; j++ )
				initial_Point_Directions_Brackets.data[j][0] = parameterVector1.data[j][0];
			initial_Point_Directions_Brackets.data[1][1] = 1.0;
			initial_Point_Directions_Brackets.data[0][2] = -3.0; initial_Point_Directions_Brackets.data[2][2] = 3.0;
			
			parameterVector1 = estimateParameters( data, initial_Point_Directions_Brackets, num_iter, 5 );
			double errorAfterZOpt = evaluateErrorFunctional( data, parameterVector1 );
			
			System.out.print( "error after z optimization = " + errorAfterZOpt + " with parameters " + parameterVector1.transpose() );
		
			initial_Point_Directions_Brackets.clear();
			for( int j = 0; j < ndim; j++ )
				initial_Point_Directions_Brackets.data[j][0] = parameterVector1.data[j][0];
			initial_Point_Directions_Brackets.data[0][1] = 1.0;
			// Angles get much narrower ranges than shifts: plus or minus pi/50 (about 3.6 degrees)
			// for the main angle and pi/100 (1.8 degrees) for each centroid rotation.
			initial_Point_Directions_Brackets.data[0][2] = -Math.PI/50; initial_Point_Directions_Brackets.data[2][2] = Math.PI/50;
			
			parameterVector1 = estimateParameters( data, initial_Point_Directions_Brackets, num_iter, 5 );
			error1 = evaluateErrorFunctional( data, parameterVector1 );
			
			System.out.print( "error after theta optimization = " + error1 + " with parameters " + parameterVector1.transpose() );

			initial_Point_Directions_Brackets.clear();
			for( int j = 0; j < ndim; j++ )
				initial_Point_Directions_Brackets.data[j][0] = parameterVector1.data[j][0];
			initial_Point_Directions_Brackets.data[3][1] = 1.0;
			initial_Point_Directions_Brackets.data[0][2] = -Math.PI/100; initial_Point_Directions_Brackets.data[2][2] = Math.PI/100;
			
			parameterVector1 = estimateParameters( data, initial_Point_Directions_Brackets, num_iter, 5 );
			error1 = evaluateErrorFunctional( data, parameterVector1 );
			
			System.out.print( "error after theta1 optimization = " + error1 + " with parameters " + parameterVector1.transpose() );

			initial_Point_Directions_Brackets.clear();
			for( int j = 0; j < ndim; j++ )
				initial_Point_Directions_Brackets.data[j][0] = parameterVector1.data[j][0];
			initial_Point_Directions_Brackets.data[4][1] = 1.0;
			initial_Point_Directions_Brackets.data[0][2] = -Math.PI/100; initial_Point_Directions_Brackets.data[2][2] = Math.PI/100;
			
			parameterVector1 = estimateParameters( data, initial_Point_Directions_Brackets, num_iter, 5 );
			error1 = evaluateErrorFunctional( data, parameterVector1 );
			
			System.out.print( "error after theta2 optimization = " + error1 + " with parameters " + parameterVector1.transpose() );

			initial_Point_Directions_Brackets.clear();
			for( int j = 0; j < ndim; j++ )
				initial_Point_Directions_Brackets.data[j][0] = parameterVector1.data[j][0];
			initial_Point_Directions_Brackets.data[5][1] = 1.0;
			initial_Point_Directions_Brackets.data[0][2] = -Math.PI/100; initial_Point_Directions_Brackets.data[2][2] = Math.PI/100;
			
			parameterVector1 = estimateParameters( data, initial_Point_Directions_Brackets, num_iter, 5 );
			error1 = evaluateErrorFunctional( data, parameterVector1 );
			
			System.out.print( "error after theta3 optimization = " + error1 + " with parameters " + parameterVector1.transpose() );

		}
		
		// express the result relative to the starting parameters
		for( int i = 0; i < parameterVector1.getRows(); i++ )
			parameterVector1.data[i][0] -= initialParameters.data[i][0];
		
		// finalTransform therefore encodes only the change from the start, e.g. a start angle of
		// 0.5 optimised to 0.53 leaves 0.03 here.
		Matrix transform3D = parametersToTransform3D( parameterVector1 );
		// A null finalTransform skips the copy, and the cost is still returned.
		if( finalTransform != null)
			Matrix.equate(finalTransform, transform3D);

		long endtime=System.currentTimeMillis();
		
		double elapsedtime=(endtime-starttime)/1000;
		System.out.println("Break Profile Fine Alignment elapsed time : " + elapsedtime+" secs.");	
		
		return error1;
		
	}

	
	/**
	 * Applies three steps to a point in order: the rotations in slots 3 to 5 about the moving
	 * sherd's centroid, the slot 0 rotation about the coordinate z axis, then a shift of slot 1
	 * along z and slot 2 outward along the centroid's polar direction.
	 */
	public Matrix parametersToTransform3D( Matrix parameterVector ) {
		
		boolean optVerbose = false;
		
		Matrix T3D = new Matrix( 4,4 ); T3D.clear();
    	// Rows (cos, sin) and (-sin, cos) turn points clockwise by the angle as seen from +z.
    	T3D.data[0][0] = Math.cos(parameterVector.data[0][0]); 
    	T3D.data[0][1] = Math.sin(parameterVector.data[0][0]);
    	T3D.data[1][0] = -T3D.data[0][1]; T3D.data[1][1] = T3D.data[0][0];
    	T3D.data[2][2] = 1;
		
    	// Example: a centroid at x 3, y 4 gives atan2(4, 3) of about 0.927, so a radial value of 2
    	// shifts by (1.2, 1.6); a centroid on the z axis gives 0, so the shift is along x.
    	double theta = Math.atan2(jiggledSherd.centroid.y, jiggledSherd.centroid.x );
    	T3D.data[0][3] = parameterVector.data[2][0] * Math.cos( theta );
    	T3D.data[1][3] = parameterVector.data[2][0] * Math.sin( theta );
    	T3D.data[2][3] = parameterVector.data[1][0];
    	T3D.data[3][3] = 1;

		if (optVerbose)
		{	
			System.out.println("theta = " + parameterVector.data[0][0]);
			System.out.println("z = " + parameterVector.data[1][0]);
			System.out.println("r = " + parameterVector.data[2][0]);
		}
		
    	Matrix translate = Matrix.Identity(4);
    	translate.data[0][3] = -jiggledSherd.centroid.x;
    	translate.data[1][3] = -jiggledSherd.centroid.y;
    	translate.data[2][3] = -jiggledSherd.centroid.z;
    	
    	Matrix inverseTranslation = Matrix.Identity(4);
    	inverseTranslation.data[0][3] = jiggledSherd.centroid.x;
    	inverseTranslation.data[1][3] = jiggledSherd.centroid.y;
    	inverseTranslation.data[2][3] = jiggledSherd.centroid.z;
    	
    	Transform3D rotX = new Transform3D(); rotX.rotX(parameterVector.data[3][0]);
    	Transform3D rotY = new Transform3D(); rotY.rotY(parameterVector.data[4][0]);
    	Transform3D rotZ = new Transform3D(); rotZ.rotZ(parameterVector.data[5][0]);
    	
    	Transform3D rot = new Transform3D();
    	// mul post-multiplies, so rot is Rx·Ry·Rz and a point is turned about z first, then y,
    	// then x.
    	rot.mul(rotX);rot.mul(rotY);rot.mul(rotZ);
    	Matrix rotMatrix = Java3DUtils.convertTransform3DToMatrix(rot);
    	
    	// Wrapping the rotation in the two translations makes it pivot on the centroid instead of
    	// the origin.
    	Matrix finalMatrix = Matrix.multiply( inverseTranslation, rotMatrix );
    	finalMatrix = Matrix.multiply( finalMatrix, translate );

    	finalMatrix = Matrix.multiply( T3D,  finalMatrix);
    	
    	return finalMatrix;
	}

	/**
	 * Maps the parameters into the profile plane: slot 2 becomes an x shift, slot 1 a y shift, and
	 * slot 4 a counter-clockwise rotation about profileCurveCentroid applied before the shift,
	 * e.g. centroid (1, 0) and pi/2 take point (2, 0) to (1, 1).
	 */
	private Matrix parametersToTransform2D( Matrix parameterVector ) {
		
		Matrix T2D = Matrix.Identity( 3 );
		
		T2D.data[0][2] = parameterVector.data[2][0];
		T2D.data[1][2] = parameterVector.data[1][0];
	
		Matrix translate = Matrix.Identity( 3 );
		translate.data[0][2] = -profileCurveCentroid.x;translate.data[1][2] = -profileCurveCentroid.y;
		
		Matrix inverseTranslation = Matrix.Identity(3);
		inverseTranslation.data[0][2] = profileCurveCentroid.x;inverseTranslation.data[1][2] = profileCurveCentroid.y;
				
    	Matrix rot = Matrix.Identity(3);
    	rot.data[0][0] = Math.cos(parameterVector.data[4][0]); rot.data[0][1] = -Math.sin(parameterVector.data[4][0]);
    	rot.data[1][0] = -rot.data[0][1]; rot.data[1][1] = rot.data[0][0]; 
		 	
    	Matrix finalMatrix = Matrix.multiply( inverseTranslation, rot );
    	finalMatrix = Matrix.multiply( finalMatrix, translate );
    	    	
    	finalMatrix = Matrix.multiply(T2D, finalMatrix);
		
		return finalMatrix;
	}
	

}
