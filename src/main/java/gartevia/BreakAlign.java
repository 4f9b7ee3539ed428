/*
 * Estimates the single rotation angle about the z axis that best joins a "rotated" sherd boundary
 * to a "fixed" one, by minimizing an error functional with the inherited nonlinear search. Every
 * functional reads the same four-slot data Vector (fixed boundary, rotated boundary, origin, z
 * axis) and turns a parameter vector into a 4x4 transform whose only free value is entry 0, the
 * angle. The static projectionType picks the functional that evaluateErrorFunctional uses: a point
 * match in an unwrapped (theta, r) or (theta, z) plane, in the first two cylindrical coordinates,
 * or directly in 3D. When COMPUTE_OVERLAP is set, a weighted polygon overlap is added, and the XY
 * and 3D variants take it from FastPuzzleSolver.cachedOverlaps keyed by the static
 * rotatedSeq/fixedSeq. Those statics are shared by all instances and must hold the right pair
 * before a search runs, as estimateBreakCurveAlignmentOsman arranges.
 */
package gartevia;

import app.Fit2DApplet;

import datastructures.Curve2D;

import java.awt.Polygon;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import math.Matrix;
import math.NonLinearOptimization;

/** Nonlinear optimization to align the rotationally symmetric surface of two sherds at a break.
 */
public class BreakAlign extends NonLinearOptimization{

	/**
	 * Values for projectionType; evaluateErrorFunctional compares against them, and any value
	 * other than 0, 1 or 2 falls through to the 3D functional.
	 */
	public static final int RTHETA_PROJECTION = 0;
	public static final int XY_PROJECTION = 1;
	public static final int ZTHETA_PROJECTION = 2;
	public static final int BARE_3D = 3;
	/**
	 * When true, the R-theta, Z-theta, XY and 3D functionals each add the largest polygon overlap
	 * times SherdPuzzleSolver.surfaceOverlapWeight; when false, estimateBreakCurveAlignmentOsman
	 * adds its own overlap term with weight 400 to each result instead.
	 */
	public static boolean COMPUTE_OVERLAP = true;
	/**
	 * Sequence numbers of the pieces being aligned, written by estimateBreakCurveAlignmentOsman
	 * and read by the XY and 3D functionals to build the Pair key (rotatedSeq, fixedSeq) for the
	 * overlap cache.
	 */
	public static int rotatedSeq;
	public static int fixedSeq;
        public static double maxDiff = -1;

	/**
	 * Shared display, created lazily by the XY and 3D functionals when showfit is true, and passed
	 * as is, possibly null, to PieceConfiguration.computePolygonOverlap.
	 */
	static Fit2DApplet graphics2D;

	/**
	 * Read on every evaluateErrorFunctional call, so changing it during a search changes the
	 * functional being minimized.
	 */
	public static int projectionType = BARE_3D;

	/**
	 * With fewer mutual matches than this, both curve match costs start from Double.MAX_VALUE
	 * instead of a distance sum.
	 */
	final static int MIN_NUM_MATCHES = 3;

  /**
   * Samples the error over rotation angles from 0 downward in 0.05 steps while the angle stays
   * above -2π, about 126 samples, with parameters 1 and 2 held at zero; element k is the error at
   * angle -0.05·k, up to drift from the repeated subtraction. The result depends on the current
   * projectionType and COMPUTE_OVERLAP, just as the search does.
   */
  public ArrayList plotErrorCurve(Point3d fixedSherdBoundary[], Point3d rotatedSherdBoundary[],Point3d globalOrigin, Vector3d globalZAxis){
    Matrix parameterVector = new Matrix(3,1,0.0);
    Vector data = new Vector();
    data.add(fixedSherdBoundary);
    data.add(rotatedSherdBoundary);
    data.add(globalOrigin);
    data.add(globalZAxis);
    ArrayList<Double> errorPlot = new ArrayList();
    //compute error for each proposed angle of rotation.
    for (double i=0.0; i>-Math.PI*2.0; i -= 0.05) {
        parameterVector.data[0][0]= i;
        errorPlot.add(Double.valueOf(evaluateErrorFunctional(data,parameterVector)));
    }
    return errorPlot;
  }

	/**Estimates the alignment between two rotationally-symmetric surfaces that snap together.
	 *
	 * @param fixedSherdBoundary points of the boundary of the "fixed" polygon.
	 * @param rotatedSherdBoundary points of the boundary of the "rotated" polygon.
	 * @param num_iter the number of iterations for parameter search
	 * @param finalTransform if not null, receives the 3D rigid transformation for the "rotated" polygon.
	 */
	public void estimateBreakCurveAlignment(Point3d fixedSherdBoundary[], Point3d rotatedSherdBoundary[], Point3d globalOrigin, Vector3d globalZAxis, Matrix paramsInit, int num_iter, Matrix finalTransform,boolean euclideanMetric){

            long 	starttime 	= System.currentTimeMillis();

           Random randVal = new Random();

	    // The order matters: every functional reads the boundaries, origin and axis back by index
	    // 0 to 3.
	    Vector data = new Vector();
	    data.add(fixedSherdBoundary);
	    data.add(rotatedSherdBoundary);
	    data.add(globalOrigin);
	    data.add(globalZAxis);

	    int ndim = 3;
		//convert 3D rigid transform into parameter vector for the search
		double ptInit[] = transform3DToParameters(paramsInit);

	//set up matrices to hold set of N+1 starting points for the parameter search
	    Matrix initialPoints =  new Matrix(ndim,ndim+1);
	    Matrix parameterVector = null;
        // Column 0 holds the start point; in the layout the Osman variant labels, entries [0][2]
        // and [2][2] bound the angle, so the bracket here is [0, 2π], and the [0][1] entry is -1
        // where the Osman variant uses +1.
        Matrix initial_Point_Directions_Brackets = new Matrix(ndim,3);
        initial_Point_Directions_Brackets.clear();
        for (int j=0; j<ndim; j++) {
            initial_Point_Directions_Brackets.data[j][0] = ptInit[j];
        }
        initial_Point_Directions_Brackets.data[0][1] = -1.0;
        initial_Point_Directions_Brackets.data[0][2] = 0;
        initial_Point_Directions_Brackets.data[2][2] = Math.PI*2.0;

        // First stage: a bracketed search from the angle in paramsInit, whose result then seeds
        // the randomized second stage below.
        Matrix parameterVector1 = estimateParameters(data,initial_Point_Directions_Brackets,num_iter,5);
        double error1 = evaluateErrorFunctional(data, parameterVector1);
        System.out.print("error1 = "+error1+" with parameters "+parameterVector1.transpose());
        parameterVector = parameterVector1;

	    System.out.print("parameterVector = "+parameterVector.transpose());

	    //compute alignment using extents determined from nominal alignment
	    for (int i = 0; i < ndim+1; i++) {
	    	for (int j = 0; j<ndim; j++) {
	    		//initialize search points according to nominal alignment
	    		initialPoints.data[j][i] = parameterVector.data[j][0];
	    		//randomize all but the first search point, which keeps the nominal alignment
	    		if (i > 0) {
		    		initialPoints.data[j][i] += ( 3.0*(randVal.nextDouble() - 0.5));
	    		}
	    	}
	    }
	    //perform nonlinear optimization search for best alignment using parameter vector advanced by nominal alignment
	    parameterVector = estimateParameters(data,initialPoints, num_iter,3);

            long endtime = System.currentTimeMillis();
            // The long millisecond difference is divided as an integer before widening, so the
            // printed time is truncated to whole seconds; 1999 ms prints 1.0.
            double 	elapsedtime = (endtime - starttime)/1000;
            System.out.println("Profile Alignment elapsed time : " + elapsedtime + " secs.");

            // The return value is discarded; with the XY or 3D projection this call runs with
            // showfit true and redraws the fit for the final parameters.
            evaluateErrorFunctional(data,parameterVector);

            // Only the angle carries into the transform; its translation column stays zero.
            Matrix T3D = parametersToTransform3D(parameterVector);

			if (finalTransform != null) {
				Matrix.equate(finalTransform, T3D);
			}
	}

        /**
         * Projects both boundaries onto the first two cylindrical coordinates about globalOrigin
         * and globalZAxis, the rotated one after applying the transform from parameterVector, and
         * returns them as [fixed, rotated] for PieceConfiguration.computePolygonOverlap.
         */
        public ArrayList helper(Vector data, Matrix parameterVector) {
          Point3d fixedSherdBoundary[] = ((Point3d[])data.elementAt(0));
          Point3d rotatedSherdBoundary[] = ((Point3d[])data.elementAt(1));
          Point3d globalOrigin = (Point3d)data.elementAt(2);
          Vector3d globalZAxis = (Vector3d)data.elementAt(3);
          Matrix T3D = parametersToTransform3D(parameterVector);
          //compute polar fixedSherdBoundary parameterizations for each sherd fixedSherdBoundary
          Point3d fixedBoundaryCylindricalPts[] = new Point3d[fixedSherdBoundary.length];
          Point2d  fixedBoundaryPts_RTheta[] = new Point2d[fixedSherdBoundary.length];
          for (int i=0; i<fixedSherdBoundary.length; i++) {
                  fixedBoundaryCylindricalPts[i] = PieceConfiguration.computeCylindricalCoordinates(globalOrigin, globalZAxis, fixedSherdBoundary[i]);
                  fixedBoundaryPts_RTheta[i] =   new Point2d(fixedBoundaryCylindricalPts[i].x, fixedBoundaryCylindricalPts[i].y);
          }
          //compute fixedSherdBoundary of rotated sherd then parameterize and compare its fixedSherdBoundary
          Point3d[] rotatedBoundaryPtsXForm = transform3D(T3D, rotatedSherdBoundary);

          //compute polar fixedSherdBoundary parameterizations for each sherd fixedSherdBoundary
          Point3d rotatedBoundaryCylindricalPts[] = new Point3d[rotatedSherdBoundary.length];
          Point2d rotatedBoundaryPts_RTheta[] = new Point2d[rotatedBoundaryPtsXForm.length];
          for (int i=0; i<rotatedSherdBoundary.length; i++) {
                  rotatedBoundaryCylindricalPts[i] = PieceConfiguration.computeCylindricalCoordinates(globalOrigin, globalZAxis,rotatedBoundaryPtsXForm[i]);
                  rotatedBoundaryPts_RTheta[i] =   new Point2d(rotatedBoundaryCylindricalPts[i].x, rotatedBoundaryCylindricalPts[i].y);
          }

          //collect the projected boundaries of both pieces for the overlap computation
          ArrayList pieceRThetaBoundaries = new ArrayList();
          pieceRThetaBoundaries.add(fixedBoundaryPts_RTheta);
          pieceRThetaBoundaries.add(rotatedBoundaryPts_RTheta);
          return pieceRThetaBoundaries;
        }

        /**
         * Runs two independent bracketed searches, one over angles in [-π, 0] and one over [0, π],
         * and returns {error1, error2, angle1, angle2}; the two transforms go to finalTransform
         * and finalTransform2 when they are non-null. Because seq1 and seq2 are stored in the
         * statics that key the overlap cache, every functional evaluation during both searches
         * looks up the cached overlaps for this pair.
         */
        public double[] estimateBreakCurveAlignmentOsman(Point3d fixedSherdBoundary[], Point3d rotatedSherdBoundary[], Point3d globalOrigin, Vector3d globalZAxis, Matrix paramsInit, int num_iter, Matrix finalTransform, Matrix finalTransform2, boolean euclideanMetric, int seq1, int seq2){
            long 	starttime 	= System.currentTimeMillis();

            Vector data = new Vector();
            data.add(fixedSherdBoundary);
            data.add(rotatedSherdBoundary);
	    data.add(globalOrigin);
	    data.add(globalZAxis);

	    int ndim = 3;
		//convert 3D rigid transform into parameter vector for the search
		double ptInit[] = transform3DToParameters(paramsInit);

	    Matrix initialPoints =  new Matrix(ndim,ndim+1);
	    Matrix parameterVector = null;

            // Must be set before any estimateParameters call below, because the XY and 3D
            // functionals read these statics to find the cached overlaps.
            fixedSeq = seq1;
            rotatedSeq = seq2;

            Matrix initial_Point_Directions_Brackets = new Matrix(ndim,3);
            initial_Point_Directions_Brackets.clear();
            for (int j=0; j<ndim; j++) {
                initial_Point_Directions_Brackets.data[j][0] = ptInit[j];
            }

            //first search: angle bracket [-PI, 0]
            initial_Point_Directions_Brackets.data[0][0] = 0.0;
            initial_Point_Directions_Brackets.data[0][1] = 1.0;
            initial_Point_Directions_Brackets.data[0][2] = -Math.PI;
            initial_Point_Directions_Brackets.data[2][2] = 0.0;

            Matrix parameterVector1 = estimateParameters(data,initial_Point_Directions_Brackets,num_iter,5);
            double error1 = evaluateErrorFunctional(data, parameterVector1);
            System.out.print("error1 = "+error1+" with parameters "+parameterVector1.transpose());

            //second search: angle bracket [0, PI]
            initial_Point_Directions_Brackets.data[0][1] = 1.0;
            initial_Point_Directions_Brackets.data[0][2] = 0;
            initial_Point_Directions_Brackets.data[2][2] = Math.PI;

            Matrix parameterVector2 = estimateParameters(data,initial_Point_Directions_Brackets,num_iter,5);
            double error2 = evaluateErrorFunctional(data, parameterVector2);
            System.out.print("error2 = "+error2+" with parameters "+parameterVector2.transpose());

            // [0] is the error of the negative-range search and [1] that of the positive-range
            // search; [2] and [3] are their angles.
            double results[] = new double[4];

            results[0] = error1;
            Matrix T3D = parametersToTransform3D(parameterVector1);
            results[2] = parameterVector1.data[0][0];

			if (finalTransform != null) {
				Matrix.equate(finalTransform, T3D);
			}

                        // The functional adds overlap itself only when COMPUTE_OVERLAP is true, so
                        // this branch supplies it when the flag is false, using the 2D projections
                        // from helper and a fixed weight of 400.
                        if (!COMPUTE_OVERLAP){
                            double[] overlapRTheta = PieceConfiguration.computePolygonOverlap(helper(data,parameterVector1),graphics2D,false);
                            // Starts at Double.MIN_VALUE, the smallest positive double, so an
                            // empty array or one with no positive entry adds about 2e-321,
                            // effectively zero.
                            double maxRTheta_Overlap = Double.MIN_VALUE;
                            for (int i=0; i<overlapRTheta.length; i++) {
                                    if (overlapRTheta[i] > maxRTheta_Overlap) {
                                            maxRTheta_Overlap = overlapRTheta[i];
                                    }
                            }
                            // For example, a largest overlap of 0.05 adds 20 to error1.
                            results[0] += maxRTheta_Overlap*400;
                        }

            results[1] = error2;
            Matrix T3D_2 = parametersToTransform3D(parameterVector2);
            results[3] = parameterVector2.data[0][0];

			if (finalTransform2 != null) {
				Matrix.equate(finalTransform2, T3D_2);
			}

                        if (!COMPUTE_OVERLAP){
                            double[] overlapRTheta = PieceConfiguration.computePolygonOverlap(helper(data,parameterVector2),graphics2D,false);
                            double maxRTheta_Overlap = Double.MIN_VALUE;
                            for (int i=0; i<overlapRTheta.length; i++) {
                                    if (overlapRTheta[i] > maxRTheta_Overlap) {
                                            maxRTheta_Overlap = overlapRTheta[i];
                                    }
                            }
                            results[1] += maxRTheta_Overlap*400;
                        }

            long endtime = System.currentTimeMillis();
            double 	elapsedtime = (endtime - starttime)/1000;
            System.out.println("Profile Alignment elapsed time : " + elapsedtime + " secs.");

            return results;
	}


	/**
		 * Extracts the rotation angle from a 3D homogeneous transform.
		 *
		 * @param T3D the 4x4 homogeneous transform matrix.
		 * @return a parameter array of size 3 whose first entry is the rotation angle.
		 */
		 public static double[] transform3DToParameters(Matrix T3D){
            double ptInit[] = new double[3];
            // atan2 of the sine and cosine terms recovers the angle in [-PI, PI], keeping its
            // sign. Entries 1 and 2 are always left at zero.
            ptInit[0] = Math.atan2(T3D.data[0][1], T3D.data[0][0]);
		return ptInit;
		}

		/**
		 * Converts a rotation angle parameter to a 3D rigid transform about the z axis.
		 *
		 * @param parameterVector the parameter vector whose first entry is the rotation angle.
		 * @return a matrix T3D containing 3D transform homogeneous matrix.
		 */
		  public static  Matrix parametersToTransform3D(Matrix parameterVector){
                // Builds [c s 0 0; -s c 0 0; 0 0 1 0; 0 0 0 1] from the cosine c and sine s of
                // entry 0; rows 1 and 2 of the parameter vector are not read. Since row 0 is (c,
                // s), the point (1, 0) maps to (c, -s): at angle π/2 it becomes (0, -1), a
                // clockwise turn in the x-y plane. transform3DToParameters undoes this with atan2
                // of entries [0][1] and [0][0].
                boolean optVerbose = false;
                Matrix T3D = new Matrix(4,4);
                T3D.clear();
                T3D.data[0][0] = Math.cos(parameterVector.data[0][0]);
                T3D.data[0][1] = Math.sin(parameterVector.data[0][0]);
                T3D.data[1][0] = -T3D.data[0][1];
                T3D.data[1][1] = T3D.data[0][0];

                T3D.data[2][2] = 1;

                T3D.data[0][2] = 0;
                T3D.data[1][2] = 0;
                T3D.data[3][3] = 1;

                return T3D;
        }

	/**
	 * Called by the inherited search for each trial parameter vector; it rebuilds the transform
	 * every time and hands off to the functional selected by projectionType. Only the XY and 3D
	 * variants receive the raw angle and showfit true, which lets them draw the fit and look up
	 * cached overlaps by angle.
	 */
	@Override
	public double evaluateErrorFunctional (Vector data, Matrix parameterVector){
          Point3d fixedSherdBoundary[] = ((Point3d[])data.elementAt(0));
          Point3d rotatedSherdBoundary[] = ((Point3d[])data.elementAt(1));
          Point3d globalOrigin = (Point3d)data.elementAt(2);
          Vector3d globalZAxis = (Vector3d)data.elementAt(3);
          Matrix T3D = parametersToTransform3D(parameterVector);
                double angle = parameterVector.data[0][0];

                if (projectionType==RTHETA_PROJECTION) {
			return evaluateRThetaErrorFunctional(fixedSherdBoundary, rotatedSherdBoundary, globalZAxis ,globalOrigin, T3D, 1,false);
		} else if (projectionType==ZTHETA_PROJECTION) {
			return evaluateZThetaErrorFunctional(fixedSherdBoundary, rotatedSherdBoundary, globalZAxis ,globalOrigin, T3D, 1,false);
		} else if (projectionType==XY_PROJECTION) {
			return evaluateXYErrorFunctional(fixedSherdBoundary, rotatedSherdBoundary, globalZAxis ,globalOrigin, T3D, 1, true, angle);
		} else {
			return evaluate3DErrorFunctional(fixedSherdBoundary, rotatedSherdBoundary, globalZAxis ,globalOrigin, T3D, 1, true, angle);
		}

	}

	/**
	 * Maps a boundary to a 2D curve whose x is 10 times the unwrapped angle atan2(y, x) of each
	 * point's first two cylindrical coordinates, and whose y is the length of that pair. Walking
	 * the closed boundary, where the last point links back to point 0, each edge that crosses the
	 * negative x axis (the seam where atan2 jumps between +π and -π) shifts a fold offset by ±2π
	 * for the points after it, so the outline stays connected instead of splitting at the seam.
	 * The shift is skipped when the polygon contains the origin, because an outline that loops
	 * around it would keep adding offsets.
	 */
	public static Point2d[] computeRThetaProjection(Point3d boundaryPts[], Vector3d globalZAxis, Point3d globalOrigin) {
		double ANGLESCALE = 10.0;
		Point3d boundaryCylindricalPts[] = new Point3d[boundaryPts.length];
		Point2d boundaryPts_RTheta[] = new Point2d[boundaryPts.length];

		// The polygon uses coordinates truncated toward zero as ints, so the origin test runs on a
		// coarsened outline; a boundary lying entirely within one unit of the axis collapses onto
		// the origin.
		Polygon polygon = new Polygon();

		for (int j=0; j<boundaryPts.length; j++) {
			boundaryCylindricalPts[j] = PieceConfiguration.computeCylindricalCoordinates(globalOrigin, globalZAxis, boundaryPts[j]);
			boundaryPts_RTheta[j] = new Point2d(boundaryCylindricalPts[j].x, boundaryCylindricalPts[j].y);
			polygon.addPoint((int)boundaryCylindricalPts[j].x, (int)boundaryCylindricalPts[j].y);
		}

		Point2d boundaryPts_ZTheta[] = new Point2d[boundaryPts.length];
		double foldAngle = 0.0;
		int nextIndex = 0;
		boolean containsOrigin = false;
		double minTheta = Double.MAX_VALUE;
		double maxTheta= Double.MIN_VALUE;

		if (polygon.contains(0,0)){
			containsOrigin = true;
		}


			for (int j=0; j<boundaryPts.length; j++) {
				if (j < boundaryPts.length-1) {
					nextIndex = j+1;
				} else {
					nextIndex = 0;
				}

				double theta = Math.atan2(boundaryPts_RTheta[j].y, boundaryPts_RTheta[j].x);

				Point2d xyPoint = new Point2d(0.0, 0.0);
				// Intersects the line through the edge with the x axis, given as the line through
				// (0,0) and (-1,0).
				Point2d intercept = PieceConfiguration.computeLineLineIntersection(boundaryPts_RTheta[j],
													boundaryPts_RTheta[nextIndex],
													xyPoint,
													new Point2d( xyPoint.x - 1.0, xyPoint.y));

				Vector2d vecAB = new Vector2d(boundaryPts_RTheta[j]);
			  vecAB.sub(boundaryPts_RTheta[nextIndex]);

			  Vector2d vecAC = new Vector2d(boundaryPts_RTheta[j]);
					vecAC.sub(intercept);

				// The fold offset applied here comes only from edges before j; the edge leaving j
				// is checked after this point is stored.
				boundaryPts_ZTheta[j] = new Point2d(ANGLESCALE * (theta+foldAngle), Math.sqrt( Math.pow(boundaryCylindricalPts[j].x, 2 ) + Math.pow(boundaryCylindricalPts[j].y, 2 ) ));

				if ( boundaryPts_ZTheta[j].x < minTheta) {
					minTheta = boundaryPts_ZTheta[j].x;
				}
				if ( boundaryPts_ZTheta[j].x > maxTheta) {
					maxTheta = boundaryPts_ZTheta[j].x;
				}


				// The three tests check that the intercept lies on the negative x axis, lies in
				// the same direction from point j as point j+1 (angle under 1e-7), and is no
				// farther away than point j+1, so that the edge really crosses the seam. From (-1,
				// 0.1), at angle ≈3.042, to (-1, -0.1), at ≈-3.042, the edge hits (-1, 0) and the
				// next y is below 0, so foldAngle becomes 2π and the next point projects to
				// 10·(-3.042 + 6.283) ≈ 32.4 instead of -30.4.
				if (	(intercept.x <= xyPoint.x) && (vecAC.angle(vecAB) < 1e-7) && (vecAC.length() <= vecAB.length()) ) {
					if ( (boundaryPts_RTheta[nextIndex].y < 0.0) && (!containsOrigin) ){
						foldAngle += 2.0 * Math.PI;
					} else if ((boundaryPts_RTheta[nextIndex].y > 0.0 ) && (!containsOrigin) ) {
						foldAngle -= 2.0 * Math.PI;
					}
				}

			}

		return boundaryPts_ZTheta;
	}



	/**
	 * Match cost between the unwrapped (theta, radius) projections of the fixed boundary and the
	 * transformed rotated boundary. When COMPUTE_OVERLAP is true, it adds the largest polygon
	 * overlap of those two projections times SherdPuzzleSolver.surfaceOverlapWeight and prints
	 * both values on every call.
	 */
	public static double evaluateRThetaErrorFunctional(Point3d fixedSherdBoundary[], Point3d rotatedSherdBoundary[], Vector3d globalZAxis, Point3d globalOrigin, Matrix T3D, int verbosity, boolean showfit){
            double ANGLESCALE = 10.0;

 	   boolean optVerbose = false;

	      //compute fixedSherdBoundary of rotated sherd then parameterize and compare its fixedSherdBoundary
	      Point3d[] rotatedBoundaryPtsXForm = transform3D(T3D, rotatedSherdBoundary);

	      ArrayList zThetaBoundaries = new ArrayList();
	      zThetaBoundaries.add(computeRThetaProjection(fixedSherdBoundary,globalZAxis, globalOrigin));
	      zThetaBoundaries.add(computeRThetaProjection(rotatedBoundaryPtsXForm,globalZAxis, globalOrigin));

	      //compute distance profileCost
	      double residual = 0.0;
		   double parameters[] = transform3DToParameters(T3D);
	      residual = computeCurveMatchCost( parameters, (Point2d[])zThetaBoundaries.get(0), (Point2d[])zThetaBoundaries.get(1) );

              if (BreakAlign.COMPUTE_OVERLAP){
                //compute overlap cost of the projected boundaries.
                boolean showOverlap = true;
                double overlapZTheta[] = PieceConfiguration.computePolygonOverlap(zThetaBoundaries,graphics2D,showOverlap);
                double maxZTheta_Overlap = Double.MIN_VALUE;
                for (int i=0; i<overlapZTheta.length; i++) {
                        if (overlapZTheta[i] > maxZTheta_Overlap) {
                                maxZTheta_Overlap = overlapZTheta[i];
                        }
                }

                if (showOverlap) {
                        System.out.println("(Z,Theta) overlap = "+maxZTheta_Overlap);
                        System.out.println("residual = "+residual);
                }
                residual += maxZTheta_Overlap * SherdPuzzleSolver.surfaceOverlapWeight;
              }

	      return residual;
	 }

	/**
	 * Uses the same unwrapping walk as computeRThetaProjection, but each point's y is the third
	 * cylindrical coordinate instead of the radius. If the scaled, unwrapped angles run past -10π
	 * or +10π, beyond atan2's range, a copy shifted by +20π or -20π (one full scaled turn) is
	 * returned as element 1, so the part past the seam also appears at the other end of the range;
	 * otherwise element 1 is null. When both limits are exceeded, the second test wins and the
	 * copy is shifted by -20π.
	 */
	public static ArrayList<Point2d[]> computeZThetaProjection(Point3d boundaryPts[], Vector3d globalZAxis, Point3d globalOrigin) {
		double ANGLESCALE = 10.0;
		Point3d boundaryCylindricalPts[] = new Point3d[boundaryPts.length];
		Point2d boundaryPts_RTheta[] = new Point2d[boundaryPts.length];

		Polygon polygon = new Polygon();

		for (int j=0; j<boundaryPts.length; j++) {
			boundaryCylindricalPts[j] = PieceConfiguration.computeCylindricalCoordinates(globalOrigin, globalZAxis, boundaryPts[j]);
			boundaryPts_RTheta[j] = new Point2d(boundaryCylindricalPts[j].x, boundaryCylindricalPts[j].y);
			polygon.addPoint((int)boundaryCylindricalPts[j].x, (int)boundaryCylindricalPts[j].y);
		}

		Point2d boundaryPts_ZTheta[] = new Point2d[boundaryPts.length];
		double foldAngle = 0.0;
		int nextIndex = 0;
		double reflectPolygon = 0.0;
		boolean containsOrigin = false;
		double minTheta = Double.MAX_VALUE;
		double maxTheta= Double.MIN_VALUE;

		if (polygon.contains(0,0)){
			containsOrigin = true;
		}


			for (int j=0; j<boundaryPts.length; j++) {
				if (j < boundaryPts.length-1) {
					nextIndex = j+1;
				} else {
					nextIndex = 0;
				}

				double theta = Math.atan2(boundaryPts_RTheta[j].y, boundaryPts_RTheta[j].x);

				Point2d xyPoint = new Point2d(0.0, 0.0);
				Point2d intercept = PieceConfiguration.computeLineLineIntersection(boundaryPts_RTheta[j],
													boundaryPts_RTheta[nextIndex],
													xyPoint,
													new Point2d( xyPoint.x - 1.0, xyPoint.y));

				Vector2d vecAB = new Vector2d(boundaryPts_RTheta[j]);
			  vecAB.sub(boundaryPts_RTheta[nextIndex]);

			  Vector2d vecAC = new Vector2d(boundaryPts_RTheta[j]);
					vecAC.sub(intercept);

				boundaryPts_ZTheta[j] = new Point2d(ANGLESCALE * (theta+foldAngle), boundaryCylindricalPts[j].z);

				if ( boundaryPts_ZTheta[j].x < minTheta) {
					minTheta = boundaryPts_ZTheta[j].x;
				}
				if ( boundaryPts_ZTheta[j].x > maxTheta) {
					maxTheta = boundaryPts_ZTheta[j].x;
				}


				if (	(intercept.x <= xyPoint.x) && (vecAC.angle(vecAB) < 1e-7) && (vecAC.length() <= vecAB.length()) ) {
					if ( (boundaryPts_RTheta[nextIndex].y < 0.0) && (!containsOrigin) ){
						foldAngle += 2.0 * Math.PI;
					} else if ((boundaryPts_RTheta[nextIndex].y > 0.0 ) && (!containsOrigin) ) {
						foldAngle -= 2.0 * Math.PI;
					}
				}

			}

		// For example, scaled angles spanning [-33, -28] give minTheta -33 < -31.4, so the copy
		// spans about [29.8, 34.8].
		if (minTheta < -ANGLESCALE*Math.PI) {
			reflectPolygon = 2.0 * ANGLESCALE * Math.PI;
		}

		if (maxTheta > ANGLESCALE*Math.PI) {
			reflectPolygon = -2.0 * ANGLESCALE * Math.PI;
		}

		Point2d boundaryPts_ZTheta_Reflected[] = null;
		if (reflectPolygon != 0.0) {
			//create new projection of 3D sherd
			boundaryPts_ZTheta_Reflected = new Point2d[boundaryPts_ZTheta.length];
			for (int j=0; j<boundaryPts_ZTheta.length; j++) {
				boundaryPts_ZTheta_Reflected[j] = new Point2d(boundaryPts_ZTheta[j].x, boundaryPts_ZTheta[j].y);
				//move x coordinate so it is on other end of theta range.
				boundaryPts_ZTheta_Reflected[j].x += reflectPolygon;
			}
		}

		ArrayList<Point2d[]> projectedPts = new ArrayList();
		projectedPts.add(boundaryPts_ZTheta);
		projectedPts.add(boundaryPts_ZTheta_Reflected);

		return projectedPts;
	}


	/**
	 * The overlap list holds four entries, [fixed, fixed copy, rotated, rotated copy], where
	 * either copy may be null; the match cost uses only the primary projections at indices 0 and
	 * 2.
	 */
	public static double evaluateZThetaErrorFunctional(Point3d fixedSherdBoundary[], Point3d rotatedSherdBoundary[], Vector3d globalZAxis, Point3d globalOrigin, Matrix T3D, int verbosity, boolean showfit){

	      //compute fixedSherdBoundary of rotated sherd then parameterize and compare its fixedSherdBoundary
	      Point3d[] rotatedBoundaryPtsXForm = transform3D(T3D, rotatedSherdBoundary);

	      ArrayList zThetaBoundaries = new ArrayList();
	      zThetaBoundaries.addAll(computeZThetaProjection(fixedSherdBoundary,globalZAxis, globalOrigin));
	      zThetaBoundaries.addAll(computeZThetaProjection(rotatedBoundaryPtsXForm,globalZAxis, globalOrigin));

	      //compute distance profileCost
	      double residual = 0.0;
		   double parameters[] = transform3DToParameters(T3D);
	      residual = computeCurveMatchCost( parameters, (Point2d[])zThetaBoundaries.get(0), (Point2d[])zThetaBoundaries.get(2) );

              if (BreakAlign.COMPUTE_OVERLAP){
                //compute overlap cost of the projected boundaries.
                boolean showOverlap = true;
                double overlapZTheta[] = PieceConfiguration.computePolygonOverlap(zThetaBoundaries,graphics2D,showOverlap);
                double maxZTheta_Overlap = Double.MIN_VALUE;
                for (int i=0; i<overlapZTheta.length; i++) {
                        if (overlapZTheta[i] > maxZTheta_Overlap) {
                                maxZTheta_Overlap = overlapZTheta[i];
                        }
                }

                if (showOverlap) {
                        System.out.println("(Z,Theta) overlap = "+maxZTheta_Overlap);
                        System.out.println("residual = "+residual);
                }
                residual += maxZTheta_Overlap * SherdPuzzleSolver.surfaceOverlapWeight;
              }

	      return residual;
	 }
		/**
		 * Keeps only the first two cylindrical coordinates of each point, with no unwrapping or
		 * scaling.
		 */
		public static Point2d[] computeXYProjection(Point3d sherdBoundary[], Vector3d globalZAxis, Point3d globalOrigin) {

			Point3d cylindricalPts[] = new Point3d[sherdBoundary.length];
			Point2d boundaryPts_XY[] = new Point2d[sherdBoundary.length];

			for (int i=0; i<sherdBoundary.length; i++) {
					cylindricalPts[i] = PieceConfiguration.computeCylindricalCoordinates(globalOrigin, globalZAxis, sherdBoundary[i]);
					boundaryPts_XY[i] =   new Point2d(cylindricalPts[i].x, cylindricalPts[i].y);
			}
			return boundaryPts_XY;
		}

		/**
		 * Match cost in the plane of the first two cylindrical coordinates, optionally drawn into
		 * graphics2D, plus the weighted largest overlap. The overlap is taken from
		 * FastPuzzleSolver.cachedOverlaps for the pair (rotatedSeq, fixedSeq) at the raw angle, or
		 * computed from the two projections when no cached entry matches.
		 */
		public static double evaluateXYErrorFunctional(Point3d fixedSherdBoundary[], Point3d rotatedSherdBoundary[], Vector3d globalZAxis, Point3d globalOrigin, Matrix T3D, int verbosity, boolean showfit, double angle){

	      Point2d fixedBoundaryPts_RTheta[] = computeXYProjection(fixedSherdBoundary,globalZAxis, globalOrigin);

	      //compute fixedSherdBoundary of rotated sherd then parameterize and compare its fixedSherdBoundary
	      Point3d[] rotatedBoundaryPtsXForm = transform3D(T3D, rotatedSherdBoundary);

		      Point2d rotatedBoundaryPts_RTheta[] = computeXYProjection(rotatedBoundaryPtsXForm,globalZAxis, globalOrigin);
		  // A single display is reused across calls and cleared first, so it shows only the latest
		  // trial's curves.
		  if (showfit) {
			if (graphics2D == null) {
				graphics2D = new Fit2DApplet();
			}
           graphics2D.clear();
			Curve2D fixedRThetaBoundary = new Curve2D();
			fixedRThetaBoundary.setPoints(fixedBoundaryPts_RTheta);
			fixedRThetaBoundary.setPolygon(true);
			graphics2D.addCurve2D("Fixed Piece (R,Theta)",fixedRThetaBoundary);

			Curve2D rotatedRThetaBoundary = new Curve2D();
			rotatedRThetaBoundary.setPoints(rotatedBoundaryPts_RTheta);
			rotatedRThetaBoundary.setPolygon(true);
			graphics2D.addCurve2D("Rotated Piece (R,Theta)",rotatedRThetaBoundary);
		  }

	      //compute distance profileCost
	      double residual = 0.0;
		   double parameters[] = transform3DToParameters(T3D);
	      residual = computeCurveMatchCost( parameters, fixedBoundaryPts_RTheta, rotatedBoundaryPts_RTheta );

	      boolean showOverlap = false;
              if (BreakAlign.COMPUTE_OVERLAP){
                Pair pairObj=null;
                pairObj = new Pair(rotatedSeq,fixedSeq);
                // Walks every key and decides a match with compareTo rather than calling
                // get(pairObj); the stored key tmp that matched is then used for the lookup. The
                // walk is linear in the cache size on every evaluation.
                Set keys = FastPuzzleSolver.cachedOverlaps.keySet();
                Iterator iter2 = keys.iterator();
                boolean found = false;
                Pair tmp = null;
                while (iter2 != null && iter2.hasNext() && !found){
                    tmp = (Pair)iter2.next();
                    if (tmp.compareTo(pairObj) == 0){
                        found = true;
                    }
                }
              double overlapRTheta[] = null;
              if (found) {
                 OverlapObject overlapObject = (OverlapObject)FastPuzzleSolver.cachedOverlaps.get(tmp);
                 // The cache gives overlap values per rotation angle, so the raw parameter angle
                 // is used here, not the one derived from the matrix.
                 overlapRTheta = overlapObject.getOverlapCost(angle);
              }else {
                System.out.println("ERROR");
                ArrayList pieceRThetaBoundaries = new ArrayList();
                pieceRThetaBoundaries.add(fixedBoundaryPts_RTheta);
                pieceRThetaBoundaries.add(rotatedBoundaryPts_RTheta);
                overlapRTheta = PieceConfiguration.computePolygonOverlap(pieceRThetaBoundaries,graphics2D,showOverlap);
              }

	      // Only the largest entry of the overlap array counts, whether it came from the cache or
	      // was computed; overlaps {0.02, 0.07} with a weight of 10 would add 0.7.
	      double maxRTheta_Overlap = Double.MIN_VALUE;
	      for (int i=0; i<overlapRTheta.length; i++) {
					if (overlapRTheta[i] > maxRTheta_Overlap) {
							maxRTheta_Overlap = overlapRTheta[i];
					}
	      }

	      if (showOverlap) {
					System.out.println("(R,Theta) overlap = "+maxRTheta_Overlap);
					System.out.println("residual = "+residual);
	      }
	      residual += maxRTheta_Overlap * SherdPuzzleSolver.surfaceOverlapWeight;
              }
	      return residual;
	 }

		 /**Transforms an array of 3D points using a 4x4 homogeneous 3D transform T3D.
		 *
		 * @param T3D a 4x4 homogeneous 3D transform matrix.
		 * @param points3D an array containing 3D (x,y,z) points.
		 * @return an array containing the transformed 3D points.
		 */
		public static Point3d[] transform3D(Matrix T3D, Point3d[] points3D){
			Point3d[] xformed_points = new Point3d[points3D.length];
			for(int i = 0; i < points3D.length; i++){
				xformed_points[i] = new Point3d();
				xformed_points[i].x = T3D.data[0][0]*points3D[i].x + T3D.data[0][1]*points3D[i].y + T3D.data[0][2]*points3D[i].z + T3D.data[0][3] ;
				xformed_points[i].y = T3D.data[1][0]*points3D[i].x + T3D.data[1][1]*points3D[i].y + T3D.data[1][2]*points3D[i].z + T3D.data[1][3] ;
				xformed_points[i].z = T3D.data[2][0]*points3D[i].x + T3D.data[2][1]*points3D[i].y + T3D.data[2][2]*points3D[i].z + T3D.data[2][3] ;
			}
			return xformed_points;
		}

	/**
	 * Sums the distances between matched point pairs from ProfileAlign.computeCorrespondences,
	 * reading each key as an index into fixedPts and its value as an index into rotatedPtsXForm.
	 * The sum is divided by the square of the match count, which is the mean distance divided
	 * again by the count, so of two alignments with the same mean distance the one with more
	 * matches costs less. For example, 4 matches with distances summing to 2.0 cost 2.0/16 =
	 * 0.125.
	 */
	public static double computeCurveMatchCost(double[] T2D_parameters, Point2d[] fixedPts, Point2d[] rotatedPtsXForm ){
		boolean optVerbose = false;
		Hashtable correspondences_ProfileToTemplate = ProfileAlign.computeCorrespondences(rotatedPtsXForm, fixedPts);
		int numMatches = correspondences_ProfileToTemplate.size();
		double cost = 0.0;

		if (optVerbose) {
		    System.out.println("Matching fixed "+fixedPts.length+" pts <--> "+" template "+rotatedPtsXForm.length+" pts. Found "+numMatches+" matches.");
		}

	      if (numMatches < MIN_NUM_MATCHES) {
	      	cost = Double.MAX_VALUE;
	      } else {
			Enumeration keyEnum = correspondences_ProfileToTemplate.keys();
			while(keyEnum.hasMoreElements())
			{
			    Integer fixedPtIndex = (Integer) keyEnum.nextElement();
			    Integer rotatedPtIndex = (Integer) correspondences_ProfileToTemplate.get(fixedPtIndex);
			    cost += rotatedPtsXForm[rotatedPtIndex.intValue()].distance(fixedPts[fixedPtIndex.intValue()]);
			}
	    	}

		// The division also runs on the too-few-matches path: 2 matches give Double.MAX_VALUE/4, 1
		// match gives Double.MAX_VALUE, and 0 matches give positive infinity from dividing by 0.0.
		cost = cost / (double) (numMatches * numMatches);


		if (cost < 0.0) {
			System.out.println("ERROR!");
		}

		return cost;
	}


		/**
		 * The match cost compares the fixed boundary and the transformed rotated boundary directly
		 * in 3D through mutual nearest neighbours. The (theta, z) projections, element 0 of
		 * computeZThetaProjection without the shifted copy, serve only for display and for the
		 * overlap fallback when the cache has no entry.
		 */
		public static double evaluate3DErrorFunctional(Point3d fixedSherdBoundary[], Point3d rotatedSherdBoundary[], Vector3d globalZAxis, Point3d globalOrigin, Matrix T3D, int verbosity, boolean showfit, double angle){

	      //compute fixedSherdBoundary of rotated sherd then parameterize and compare its fixedSherdBoundary
	      Point3d[] rotatedBoundaryPtsXForm = transform3D(T3D, rotatedSherdBoundary);

	      Point2d[] fixedBoundaryPts_RTheta = computeZThetaProjection(fixedSherdBoundary,globalZAxis, globalOrigin).get(0);


	      Point2d[] rotatedBoundaryPts_RTheta = computeZThetaProjection(rotatedBoundaryPtsXForm,globalZAxis, globalOrigin).get(0);
		  if (showfit) {
			if (graphics2D == null) {
				graphics2D = new Fit2DApplet();
			}
                        graphics2D.clear();
			Curve2D fixedRThetaBoundary = new Curve2D();
			fixedRThetaBoundary.setPoints(fixedBoundaryPts_RTheta);
			fixedRThetaBoundary.setPolygon(true);
			graphics2D.addCurve2D("Fixed Piece (R,Theta)",fixedRThetaBoundary);

			Curve2D rotatedRThetaBoundary = new Curve2D();
			rotatedRThetaBoundary.setPoints(rotatedBoundaryPts_RTheta);
			rotatedRThetaBoundary.setPolygon(true);
			graphics2D.addCurve2D("Rotated Piece (R,Theta)",rotatedRThetaBoundary);
		  }

	      //compute distance profileCost
             double residual = 0.0;
              double[] parameters = BreakAlign.transform3DToParameters(T3D);
              residual = computeCurveMatchCost3d(parameters, fixedSherdBoundary, rotatedBoundaryPtsXForm);


              // The order here is [rotated, fixed], the reverse of the XY functional's list; this
              // list is used only when the cache lookup misses.
              ArrayList pieceRThetaBoundaries = new ArrayList();
              pieceRThetaBoundaries.add(rotatedBoundaryPts_RTheta);
	      pieceRThetaBoundaries.add(fixedBoundaryPts_RTheta);

	      boolean showOverlap = false;

              if (BreakAlign.COMPUTE_OVERLAP){
                double[] overlapRTheta = null;
                 Pair pairObj=null;
                 pairObj = new Pair(rotatedSeq,fixedSeq);
                 Set keys = FastPuzzleSolver.cachedOverlaps.keySet();
                 Iterator iter2 = keys.iterator();
                 boolean found = false;
                 Pair tmp = null;
                 while (iter2 != null && iter2.hasNext() && !found){
                        tmp = (Pair)iter2.next();
                        if (tmp.compareTo(pairObj) == 0){
                                found = true;
                        }
                 }

              if (found) {
                 OverlapObject overlapObject = (OverlapObject)FastPuzzleSolver.cachedOverlaps.get(tmp);
                 overlapRTheta = overlapObject.getOverlapCost(angle);
              }else {
                overlapRTheta = PieceConfiguration.computePolygonOverlap(pieceRThetaBoundaries,graphics2D,showOverlap);
              }
	      double maxRTheta_Overlap = Double.MIN_VALUE;
	      for (int i=0; i<overlapRTheta.length; i++) {
					if (overlapRTheta[i] > maxRTheta_Overlap) {
							maxRTheta_Overlap = overlapRTheta[i];
					}
	      }

	      if (showOverlap) {
					System.out.println("(R,Theta) overlap = "+maxRTheta_Overlap);
					System.out.println("residual = "+residual);
	      }
	      residual += maxRTheta_Overlap * SherdPuzzleSolver.surfaceOverlapWeight;
	      }
	      return residual;
	 }

 /**
  * Mutual-nearest-neighbour matching: each point in ptsA first picks its nearest point in ptsB,
  * then each ptsB point keeps the closest of the ptsA points that picked it. The returned table
  * maps a ptsB index to a ptsA index, so each point of either set appears at most once, and both
  * passes take |A|·|B| steps. If A0 and A1 both pick B2, at distances 0.3 and 0.5, only B2 → A0 is
  * kept and A1 goes unmatched. With an empty ptsB, every A point keeps -1 and the table is empty.
  */
 public static Hashtable computeCorrespondences3D(Point3d ptsA[], Point3d ptsB[]){
   //compute correspondences between points in ptsA and points in ptsB

   Hashtable correspondencesB2A = new Hashtable();

	//compute closest points from ptsA points to ptsB points
   int[] correspondenceA2B = new int[ptsA.length];
   double[] minDistanceA2B = new double[ptsA.length];

	for (int j=0; j<ptsA.length; j++){
      minDistanceA2B[j] = Double.MAX_VALUE;
      correspondenceA2B[j] = -1;
      for (int k=0; k<ptsB.length; k++){
         //Euclidean distance between the two points
         double distance = ptsA[j].distance(ptsB[k]);

			if (distance < minDistanceA2B[j]) {
				minDistanceA2B[j] = distance;
				correspondenceA2B[j] =  k;
			}
      }
   }

   //filter correspondences such that only one point has a correspondence to each point.
   int[] correspondenceB2A = new int[ptsB.length];
   double[] minDistanceB2A = new double[ptsB.length];

	for (int i=0; i<ptsB.length; i++){
         minDistanceB2A[i] = Double.MAX_VALUE;
         correspondenceB2A[i] = -1;
         for (int j=0; j<ptsA.length; j++){
	      //check to see if point j has correspondence to point i
	      if ( (correspondenceA2B[j] == i) && (minDistanceA2B[j] < minDistanceB2A[i]) ) {
		         minDistanceB2A[i] = minDistanceA2B[j];
	      		correspondenceB2A[i] = j;
	      	}
         }
   	}

	//compute # of matches
	int numMatches = 0;
	for (int i=0; i<correspondenceB2A.length; i++){
      if (correspondenceB2A[i] != -1){
         numMatches++;
	      correspondencesB2A.put(new Integer(i), new Integer(correspondenceB2A[i]));
      }
   }

   return correspondencesB2A;
 }
 /**
  * Uses the same cost and normalization as computeCurveMatchCost, but on 3D points: the
  * transformed rotated boundary is ptsA and the fixed boundary is ptsB, so table keys index
  * fixedSherdBoundary and values index rotatedBoundaryPtsXForm.
  */
 private static double computeCurveMatchCost3d(double[] parameters, Point3d[] fixedSherdBoundary, Point3d[] rotatedBoundaryPtsXForm) {
	boolean optVerbose = false;

	//find matches between points in fixed and template
	Hashtable correspondences_ProfileToTemplate = BreakAlign.computeCorrespondences3D(rotatedBoundaryPtsXForm, fixedSherdBoundary);
	int numMatches = correspondences_ProfileToTemplate.size();
	double cost = 0.0;

	if (optVerbose) {
	    System.out.println("Matching fixed "+fixedSherdBoundary.length+" pts <--> "+" template "+rotatedBoundaryPtsXForm.length+" pts. Found "+numMatches+" matches.");
	}

      if (numMatches < BreakAlign.MIN_NUM_MATCHES) {
      	cost = Double.MAX_VALUE;
      } else {
		Enumeration keyEnum = correspondences_ProfileToTemplate.keys();
		while(keyEnum.hasMoreElements())
		{
		    Integer fixedPtIndex = (Integer) keyEnum.nextElement();
		    Integer rotatedPtIndex = (Integer) correspondences_ProfileToTemplate.get(fixedPtIndex);
		    cost += rotatedBoundaryPtsXForm[rotatedPtIndex.intValue()].distance(fixedSherdBoundary[fixedPtIndex.intValue()]);
		}
    	}

	// The squared count is formed as an int product before the cast to double, so it is exact only
	// up to 46340 matches.
	cost = cost / (double) (numMatches * numMatches);


	if (cost < 0.0) {
		System.out.println("ERROR!");
	}

	return cost;

}


}
