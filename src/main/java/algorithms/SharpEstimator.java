package algorithms;

import app.Fit2DApplet;

import datastructures.Curve2D;
import datastructures.Parameter;

import java.util.Vector;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.ImplicitPolynomial2D;
import math.Matrix;

import utils.Java3DUtils;

public class SharpEstimator
{

	public Fit2DApplet	poly2d;


	final static boolean USE_SLOPE_PARAMS = true;
	final static double EPSILON_STOP = 0.000001;

    /**
     *  Method takes in  axis parameters and calculates
     *  two points which can be used to visualize
     *  the axis of symmetry on the polynomial.
     */
    public Point3d[] parameterToAxisPoints0( double[] paramvec )
    {
        Point3d[]  retvals = new  Point3d[2];
        Point3d  axispt1 = new  Point3d();
        Point3d  axispt2 = new  Point3d();

        axispt1.x = paramvec[0];
        axispt1.y = paramvec[1];

        // Slopes of the axis per unit of z
        double xslope = paramvec[2];
        double yslope = paramvec[3];

        // The second point lies one unit up in z from the first, offset by the slopes; for
        // paramvec {1, 2, 0.5, 0} it is (1.5, 2, 1).
        axispt2.x = xslope + paramvec[0];
        axispt2.y = yslope + paramvec[1];
        axispt2.z = 1.0;

        retvals[0] = new  Point3d( axispt1 );
        retvals[1] = new  Point3d( axispt2 );
        return  retvals;
    }	// parameterToAxisPoints0()

    public static Point3d[] parameterToAxisPoints( double[] paramvec, Point3d centroid )
    {
        Point3d[]  retvals = new  Point3d[2];
        Point3d  axispt1 = new  Point3d( centroid );
        Point3d  axispt2 = new  Point3d( centroid );

        // This example mainly just rotates a unit-length vector
        // to fit the current parameter set.

        axispt1.z += 1.0;
        axispt1.x += paramvec[0];
        axispt2.x += paramvec[0];

        Transform3D  rotationMatrix = new  Transform3D();
        Transform3D  rotX = new  Transform3D();
        Transform3D  rotY = new  Transform3D();
        Transform3D  rotZ = new  Transform3D();

        rotX.rotX( paramvec[1] );
        rotY.rotY( paramvec[2] );
        rotZ.rotZ( paramvec[3] );

        // The product is rotX * rotY * rotZ, so when applied to a point the z rotation acts first
        // and the x rotation last.
        rotationMatrix.mul( rotX );
        rotationMatrix.mul( rotY );
        rotationMatrix.mul( rotZ );

        // normalize() removes rounding drift from the product, keeping it a pure rotation.
        rotationMatrix.normalize();

        // The rotation is about the origin, not the centroid, so the centroid point is rotated as
        // well as the offset.
        rotationMatrix.transform( axispt1 );
        rotationMatrix.transform( axispt2 );

        retvals[0] = new  Point3d( axispt1 );
        retvals[1] = new  Point3d( axispt2 );

        return  retvals;
    }	// parameterToAxisPoints()


	public void printParamvec( double[] paramvec )
	{
		for ( int i = 0; i < paramvec.length; i++ )
			System.out.print( paramvec[i] + " " );
		System.out.println( "" );
	}


	/**
	 *  Project the 3D points onto a plane defined by the
	 *  axispt1,axispt2 line, giving (radius,height) points.
	 *
	 *  We have to calculate two vectors:  the radius vector
	 *  which goes from the axis to the 3D point, giving the
	 *  projected (radius,height) point, and the projected
	 *  normal onto the same plane.
	 */
	public Vector radiusHeightProjection( Point3d[] coordinates, Vector3f[] normals, Point3d axispt1, Point3d axispt2 )
	{
		Vector		proj_pts_normals = new  Vector();

		Vector3d	radialvec;
		Vector3d	axisvec = new  Vector3d();

		Point2d[]	proj_points = new  Point2d[ coordinates.length ];
		Vector2d[]	proj_vecs = new  Vector2d[ normals.length ];


		for ( int i = 0; i < coordinates.length; i ++ )
		{
			// Find the PERPENDICULAR DISTANCE of the point from the axis
			// This will be the "x" axis.
			radialvec = findRadialVector( coordinates[i], axispt1, axispt2 );

			// Find the DISTANCE along the axis from axispt1 to the
			// projected 3D point.  This will be the "y" axis.
			axisvec.sub( axispt2, axispt1 );
			// The axis direction is normalized so that the dot product below is a true distance
			// along the axis; coincident axis points give a zero vector here.
			axisvec.normalize();

			Vector3d  coordvec = new  Vector3d( coordinates[i] );
			coordvec.sub( axispt1 );

			double	height = axisvec.dot( coordvec );
			double	radius = radialvec.length();

			// We now have the projected 3D coordinates using radius as the
			// x-axis and height as the y-axis.
			proj_points[i] = new  Point2d();
			proj_points[i].y = height;
			proj_points[i].x = radius;

			// We have to do the same thing with the normals

			proj_vecs[i] = new  Vector2d();

			Vector3d  normalvec = new  Vector3d( normals[i] );
			// The radial vector is normalized only after its length was taken as the radius; a
			// point on the axis has a zero radial vector and no defined radial normal part.
			radialvec.normalize();
			proj_vecs[i].y = axisvec.dot( normalvec );
			proj_vecs[i].x = radialvec.dot( normalvec );
			// The 2D normal is renormalized because the part of the 3D normal around the axis is
			// discarded.
			proj_vecs[i].normalize();
		}	// for each 3D point & normal

		proj_pts_normals.add( proj_points );
		proj_pts_normals.add( proj_vecs );
		return  proj_pts_normals;
	}	// radiusHeightProjection()


	public Vector radiusHeightFilter( Point2d[] coordinates, Vector2d[] normals )
	{
		Vector	filter_pts_normals = new  Vector();
		Point2d[]	filter_points;
		Vector2d[]	filter_vecs;

		int		ptnum;

		// decimate the number of points to about 1000
		int	decimate = Math.max( 1, coordinates.length / 1000 );
		int	newlength = coordinates.length / decimate;

		filter_points = new  Point2d[ newlength ];
		filter_vecs = new  Vector2d[ newlength ];
		// filter the data down to so we get about 1000 points.
		ptnum = 0;
		for ( int i = 0; i < coordinates.length; i ++ )
		{
			// The ptnum limit stops the copy once newlength points are taken, since
			// length/decimate may have dropped a remainder.
			if ( ( i % decimate == 0 ) && ( ptnum < newlength ) )
			{
				filter_points[ptnum] = new  Point2d();
				filter_points[ptnum].x = coordinates[i].x;
				filter_points[ptnum].y = coordinates[i].y;

				filter_vecs[ptnum] = new  Vector2d();
				filter_vecs[ptnum].x = normals[i].x;
				filter_vecs[ptnum].y = normals[i].y;

				ptnum ++;
			}
		}

		filter_pts_normals.add( filter_points );
		filter_pts_normals.add( filter_vecs );
		return  filter_pts_normals;
	}	// radiusHeightFilter()


	/**
	 *  Projects the points and normals onto the (radius,height)
	 *  plane of the given axis, fits an implicit polynomial
	 *  profile curve to them and returns the residual of that fit.
	 *  If showfit is set, the fit is done through the 2D fitting
	 *  applet.
	 */
	public double	evaluateErrorFunctional( Point3d[] coordinates, Vector3f[] normals, Point3d axispt1, Point3d axispt2, int verbosity, boolean showfit )
	{
		Point2d[] 		proj_points = null;
		Vector2d[] 		proj_vecs = null;
		Vector			pts_and_norms = radiusHeightProjection( coordinates, normals, axispt1, axispt2 );

		proj_points = (Point2d[])pts_and_norms.elementAt(0);
		proj_vecs = (Vector2d[])pts_and_norms.elementAt(1);

		// The projected data is thinned to about 1000 points before fitting to bound the cost of
		// each error evaluation.
		pts_and_norms = radiusHeightFilter( proj_points, proj_vecs );

		proj_points = (Point2d[])pts_and_norms.elementAt(0);
		proj_vecs = (Vector2d[])pts_and_norms.elementAt(1);

		Curve2D		newcurve = new  Curve2D();
		newcurve.setPoints( proj_points );
		newcurve.setNormals( proj_vecs );

		// now we have a curve2d.  Calculate the residual of the curve.
		double	residual = 0;
		// The showfit path fits through the shared applet, which is cleared first, so a fit from a
		// previous call does not persist there.
		if ( showfit == true )
		{
			if ( poly2d == null )
				poly2d = new  Fit2DApplet();

			poly2d.clear();
			poly2d.addCurve2D( "Profile Curve Solution", newcurve );

			// Fit the curve and print out the new residual which is returned.
			Vector	paramv = new  Vector();
			paramv.addElement( new  Parameter( "Angle Weight :", "5.0" ) );
			paramv.addElement( new  Parameter( "Ridge Regression Parameter :", "0.0001" ) );
			paramv.addElement( new  Parameter( "Gradient Weight :", "10" ) );

			// The fitted curve is read back from index 1 of the applet.
			poly2d.fitSequential( 6, 4, paramv, 1 );
			newcurve = poly2d.getCurve2D( 1 );

			ImplicitPolynomial2D	IP2D = (ImplicitPolynomial2D)( newcurve.getPolynomials().elementAt( 0 ) );

			new  PolynomialFit();
			IP2D.getCoefficients();

			residual = IP2D.getResidual();
			System.out.println( "residual " + residual );
		}
		else
		{
			new  PolynomialFit();
			ImplicitPolynomialFit 	IPFitter = new  ImplicitPolynomialFit();
			ImplicitPolynomial2D 		IP2D;
			Matrix							pData, nData;

			pData = new  Matrix( proj_points.length, 2 );
			for ( int i = 0; i < proj_points.length; i ++ )
			{
				Point2d	pt = proj_points[i];

				pData.data[i][0] = pt.x;
				pData.data[i][1] = pt.y;
			}

			nData = new  Matrix( proj_vecs.length, 2 );
			for ( int i = 0; i < proj_vecs.length; i ++ )
			{
				Vector2d	norm = proj_vecs[i];

				nData.data[i][0] = norm.x;
				nData.data[i][1] = norm.y;
			}

			// The direct path uses the same gradient weight 10 and degree 6 as the applet path, so
			// both residuals come from comparable fits.
			IP2D = new  ImplicitPolynomial2D( IPFitter.gradientOneWeightedFit( pData, nData, 10.0, 6 ) );
			IP2D.getCoefficients();

			residual = IP2D.getResidual();
		}	// if we are NOT showing the curve visually

		return  residual;
	}	// evaluateErrorFunctional()


	/**
	 *  Takes in a point and two points representing an axis.
	 *  Takes the vector between the 3D point and the first
	 *  axis point, projects it onto the axis, and then
	 *  subtracts out the projected part.  The resulting vector
	 *  ( a member of the perpendicular complement of the axis
	 *  subspace ) represents the vector between the projected
	 *  position of the point on the axis and the original point.
	 */
	public Vector3d	findRadialVector( Point3d point, Point3d axispt1, Point3d axispt2 )
	{
		Vector3d		r = new  Vector3d();
		Vector3d		v = new  Vector3d();
		Vector3d		tmp = new  Vector3d();


		// unit direction of the axis
		v.sub( axispt2, axispt1 );
		v.normalize();

		//  r <-- ( point - axispt1 )
		r.sub( point, axispt1 );

		tmp.set( r );
		double	scalef = tmp.dot( v );
		// v is scaled in place, so after this it holds the along-axis part of r, not the unit axis
		// direction.
		v.scale( scalef );

		r.sub( v );

		// r is the (3d in this case) vector between the
		// projection of the point onto the symmetry
		// axis and the point itself.

		return  r;
	}	// findRadialVector()


	/**
	 * Estimates the axis of symmetry of a set of 3D
     * coordinates and normals, and returns two points
     * on the axis found by the fitting process.
	 *
	 * parameterset (0) uses an x offset and three rotation
	 * angles about the centroid; any other value uses an
	 * axis point (x, y) and the x and y slopes of the axis.
     */
    public Point3d[]  estimateAxisofSymmetry( Point3d[] coordinates, Vector3f[] normals, Point3d centroid, double[] ptInit, int parameterset )
    {

        Point3d[]  axispts;

        double[]  paramvec;

        paramvec = estimateAxisParameters( coordinates, normals, centroid, ptInit, parameterset );

		if ( parameterset == 0 )
			axispts = parameterToAxisPoints( paramvec, centroid );
		else
			axispts = parameterToAxisPoints0( paramvec );

        evaluateErrorFunctional( coordinates, normals, axispts[0], axispts[1], 1, true );

        return  axispts;
    }	// estimateAxisofSymmetry()


	/**
	 *  Minimizes the profile fit error over the four axis
	 *  parameters with the downhill simplex method, starting
	 *  around ptInit, and returns the best parameter vector.
	 *
	 * parameterset (0) uses an x offset and three rotation
	 * angles about the centroid; any other value uses an
	 * axis point (x, y) and the x and y slopes of the axis.
	 */
    public double[]	estimateAxisParameters( Point3d[] coordinates, Vector3f[] normals, Point3d centroid, double[] ptInit, int parameterset )
    {
        int  MAXITER = 100;

        if ( poly2d == null )
            poly2d = new  Fit2DApplet();

        new  PolynomialFit();

        int ndim2 = 4;
        double ftol = 0.000000000001;

        double[]  delta_paramvec = new  double[ndim2];
        double[]  paramvec_prev = new  double[ndim2];
        double[]  paramvec_cur = new  double[ndim2];


        double[][]  paramMatrix = new  double[ndim2 + 1][ndim2];
        double[]  y = new  double[ndim2 + 1];


        // make initial simplex and calculate errors.
        for ( int i = 0; i < ndim2 + 1; i ++ )
        {
            paramMatrix[i][0] = ptInit[0];
            paramMatrix[i][1] = ptInit[1];
            paramMatrix[i][2] = ptInit[2];
            paramMatrix[i][3] = ptInit[3];
        }

        // offset the 2nd, 3rd, 4th and 5th vertices
        // of the simplex from the initial point.
        paramMatrix[1][0] -= 5.0;
        paramMatrix[1][1] += Math.PI / 3.0;
        paramMatrix[1][2] += Math.PI / 3.0;
        paramMatrix[1][3] -= Math.PI / 4.0;

        paramMatrix[2][0] += 5.0;
        paramMatrix[2][1] -= Math.PI / 3.0;
        paramMatrix[2][2] += Math.PI / 4.0;
        paramMatrix[2][3] += Math.PI / 3.0;

        paramMatrix[3][0] += 0.0;
        paramMatrix[3][1] += Math.PI / 4.0;
        paramMatrix[3][2] += Math.PI / 3.0;
        paramMatrix[3][3] += Math.PI / 4.0;

        paramMatrix[4][0] += 0.0;
        paramMatrix[4][1] += 0.0;
        paramMatrix[4][2] += 0.0;
        paramMatrix[4][3] += 0.05235987755982988;	// 3 degrees

        for ( int i = 0; i < ndim2 + 1; i ++ )
        {
            double[]  paramvec = new  double[ndim2];
            paramvec[0] = paramMatrix[i][0];
            paramvec[1] = paramMatrix[i][1];
            paramvec[2] = paramMatrix[i][2];
            paramvec[3] = paramMatrix[i][3];

			Point3d[]	axispts;
			if ( parameterset == 0 )
				axispts = parameterToAxisPoints( paramvec, centroid );
			else
				axispts = parameterToAxisPoints0( paramvec );

            // The starting simplex is scored with showfit true, so each of the 5 vertices is
            // fitted through the 2D applet, while all later trial points use the direct fitter.
            y[i] = evaluateErrorFunctional( coordinates, normals, axispts[0], axispts[1], 0, true );
        }

        for ( int i = 0; i < ndim2; i ++ )
        {
            delta_paramvec[i] = 0.0;
            paramvec_prev[i] = paramMatrix[0][i];
            paramvec_cur[i] = 0;
        }
        int  mpts = ndim2 + 1;
        double[]  psum = new  double[ndim2];
        int  inhi = 0, ihi = 0, ilo = 0;
        int  i, j, nfunk = 0;

        // sum of the simplex vertices in each dimension
        for ( j = 0; j < ndim2; j ++ )
        {
            double  sum = 0.0;
            for ( i = 0; i < mpts; i ++ )
                sum += paramMatrix[i][j];
            psum[j] = sum;
        }

        for ( int ii = 0; ii >= 0; ii ++ )
        {
            // Determine the highest, next-highest and lowest points.
            ilo = 0;
            // The first two vertices seed the highest and next-highest indices so the scan that
            // follows can only raise them.
            if ( y[0] > y[1] )
            {
                inhi = 1;
                ihi = 0;
            }
            else
            {
                inhi = 0;
                ihi = 1;
            }

            for ( i = 0; i < mpts; i ++ )
            {
                if ( y[i] <= y[ilo] )
                    ilo = i;
                if ( y[i] > y[ihi] )
                {
                    inhi = ihi;
                    ihi = i;
                }
                else if ( ( y[i] > y[inhi] ) && i != ihi )
                    inhi = i;
            }


            // Progress report every 50 iterations.
            if ( nfunk % 50 == 0 )
            {
                System.out
                        .println( "Iteration " + nfunk + " out of " + MAXITER + " maximum iterations." );
            }

            // rtol is the relative spread between worst and best errors; if both are zero it is
            // 0/0, which is NaN, never below ftol, so the loop then ends only by the iteration
            // limit or the step test.
            double  rtol = ( 2.0 * Math.abs( y[ihi] - y[ilo] )
                             / ( Math.abs( y[ihi] ) + Math.abs( y[ilo] ) ) );
            if ( rtol < ftol )
            {
                // Put the best point first in the list.
                double  swap = y[0];
                y[0] = y[ilo];
                y[ilo] = swap;

                System.out.println( "Found solution within error tolerance." );

                for ( i = 0; i < ndim2; i ++ )
                {
                    swap = paramMatrix[0][i];
                    paramMatrix[0][i] = paramMatrix[ilo][i];
                    paramMatrix[ilo][i] = swap;
                }	// for each dimension of the current vertex
                break;
            }

            if ( nfunk > MAXITER )
            {
                System.err.println( "Too many iterations: " + nfunk + " !" );
                break;
            }

            // nfunk counts passes plus ndim2 per shrink, not calls of the error function; the
            // limit check above stops once it exceeds MAXITER.
            nfunk ++;

            double	fac1, fac2, ytry, ysave;

            double[]  ptry = new  double[ndim2];

            fac1 = 2.0 / ndim2;
            fac2 = fac1 + 1.0;
            for ( j = 0; j < ndim2; j ++ )
            {
                // With fac1 = 2/ndim2 and fac2 = fac1 + 1, ptry = 2*centroid_of_others - worst,
                // the reflection of the worst vertex through the centroid of the rest.
                ptry[j] = psum[j] * fac1 - paramMatrix[ihi][j] * fac2;
            }

			Point3d[]	axispts;
			if ( parameterset == 0 )
				axispts = parameterToAxisPoints( ptry, centroid );
			else
				axispts = parameterToAxisPoints0( ptry );

            ytry = evaluateErrorFunctional( coordinates, normals, axispts[0], axispts[1], 0, false );

            if ( ytry < y[ihi] )
            {
                // replace original highest point and
                // update psum so we don't have to recalculate it
                y[ihi] = ytry;
                for ( j = 0; j < ndim2; j ++ )
                {
                    psum[j] += ptry[j] - paramMatrix[ihi][j];
                    paramMatrix[ihi][j] = ptry[j];
                }
            }

            if ( ytry <= y[ilo] )
            {
                // the reflection point was the lowest so
                // try an expansion.

                fac1 = -1.0 / ndim2;
                fac2 = fac1 - 2.0;

                for ( j = 0; j < ndim2; j ++ )
                    ptry[j] = psum[j] * fac1 - paramMatrix[ihi][j] * fac2;


				if ( parameterset == 0 )
					axispts = parameterToAxisPoints( ptry, centroid );
				else
					axispts = parameterToAxisPoints0( ptry );

                ytry = evaluateErrorFunctional( coordinates, normals, axispts[0], axispts[1], 0, false );

                if ( ytry < y[ihi] )
                {
                    y[ihi] = ytry;
                    for ( j = 0; j < ndim2; j ++ )
                    {
                        psum[j] += ptry[j] - paramMatrix[ihi][j];
                        paramMatrix[ihi][j] = ptry[j];
                    }
                }
            }
            else
            {
                // the reflection was in general a bad one
                // test the previous highest point to see if
                // was also worse...
                if ( ytry >= y[inhi] )
                {
                    ysave = y[ihi];
                    // With fac1 = 0.5/ndim2 and fac2 = fac1 - 0.5, ptry is the midpoint between
                    // the worst vertex and the centroid of the others, a one-dimensional
                    // contraction.
                    fac1 = 0.5 / ndim2;
                    fac2 = fac1 - 0.5;

                    for ( j = 0; j < ndim2; j ++ )
                        ptry[j] = psum[j] * fac1 - paramMatrix[ihi][j] * fac2;


					if ( parameterset == 0 )
						axispts = parameterToAxisPoints( ptry, centroid );
					else
						axispts = parameterToAxisPoints0( ptry );

                    ytry = evaluateErrorFunctional( coordinates, normals, axispts[0], axispts[1], 0, false );

                    if ( ytry < y[ihi] )
                    {
                        // success
                        y[ihi] = ytry;
                        for ( j = 0; j < ndim2; j ++ )
                        {
                            psum[j] += ptry[j] - paramMatrix[ihi][j];
                            paramMatrix[ihi][j] = ptry[j];
                        }
                    }
                    if ( ytry >= ysave )
                    {
                        for ( i = 0; i < mpts; i ++ )
                        {
                            if ( i != ilo )
                            {
                                for ( j = 0; j < ndim2; j ++ )
                                {
                                    // Every non-best vertex is pulled halfway toward the best;
                                    // psum is reused only as a scratch vector to hold that vertex,
                                    // and it is recomputed from all vertices below.
                                    paramMatrix[i][j] = psum[j] = .5 * ( paramMatrix[i][j] + paramMatrix[ilo][j] );
                                }	// for j dimensions

								if ( parameterset == 0 )
									axispts = parameterToAxisPoints( psum, centroid );
								else
									axispts = parameterToAxisPoints0( psum );

                                y[i] = evaluateErrorFunctional( coordinates, normals, axispts[0], axispts[1], 0, false );
                            }	// if this vertex is NOT the best vertex
                        }	// for each vertex 0 ... ndim2 ( leave the best one unchanged )

                        nfunk += ndim2;
                        for ( j = 0; j < ndim2; j ++ )
                        {
                            double  sum = 0.0;
                            for ( i = 0; i < mpts; i ++ )
                                sum += paramMatrix[i][j];
                            psum[j] = sum;
                        }
                    }
                }
            }	// if NOT point was lower


            // The stop test tracks vertex 0, not the best vertex; it only stops when vertex 0
            // moved, by a squared step below EPSILON_STOP.
            for ( i = 0; i < ndim2; i ++ )
                paramvec_cur[i] = paramMatrix[0][i];

            for ( i = 0; i < ndim2; i ++ )
                delta_paramvec[i] = paramvec_cur[i] - paramvec_prev[i];


            double dnorm = 0.0;
            for ( i = 0; i < ndim2; i ++ )
                dnorm += delta_paramvec[i] * delta_paramvec[i];

            if ( ( dnorm > 0.0 ) && ( dnorm < EPSILON_STOP ) )
                break;
        }	// for each algorithm iteration

        // Put the best point first in the list before reporting it.
        ilo = 0;
        for ( i = 1; i < mpts; i ++ )
            if ( y[i] < y[ilo] )
                ilo = i;
        double[]  best = paramMatrix[0];
        paramMatrix[0] = paramMatrix[ilo];
        paramMatrix[ilo] = best;
        double  ybest = y[0];
        y[0] = y[ilo];
        y[ilo] = ybest;

        System.out.println( "SOLUTION after " + nfunk + " algorithm iterations.\n" );

        for ( i = 0; i < ndim2; i ++ )
            System.out.println( paramMatrix[0][i] + " " );

        System.out.println( "Error = " + y[0] );
        // The returned array is row 0 of the simplex itself, which holds the lowest-error vertex.
        return  paramMatrix[0];
    }	// estimateAxisParameters()




    /**
     * Estimates an axis line from the Plucker coordinates of the
     * surface normals and returns it as { q0.x, q0.y, q0.z, v.x,
     * v.y, v.z }.  solution_number selects the singular vector,
     * 1 being the one with the largest singular value.
     */
    public double[]	getPluckerSolution( Point3d[] coordinates, Vector3f[] normals, int solution_number )
    {
        Vector3d			pointvec = new  Vector3d();
        Vector3d			plucker_vec = new  Vector3d();
        Vector3d			normal_vec = new  Vector3d();

        // The constraint matrix keeps only the first three diagonal entries, so the solution is
        // normalised on the part of the Plucker vector placed in slots 0..2.
        Matrix				quad_constraints = new  Matrix( 6, 6 );
        Matrix				plucker_pts = new  Matrix( coordinates.length, 6 );

        quad_constraints.clear();
        quad_constraints.data[0][0] = 1.0;
        quad_constraints.data[1][1] = 1.0;
        quad_constraints.data[2][2] = 1.0;


        // First create all of the Plucker coordinates for the scene.
        // Last 3 coordinates are the normal vector.  First 3 are the
        // cross product of that normal and the coordinates of the point.

        for ( int i = 0; i < coordinates.length; i ++ )
        {
            pointvec.x = coordinates[i].x;
            pointvec.y = coordinates[i].y;
            pointvec.z = coordinates[i].z;

            normal_vec.x = normals[i].x;
            normal_vec.y = normals[i].y;
            normal_vec.z = normals[i].z;

            plucker_vec.cross( normal_vec, pointvec );

            plucker_pts.data[i][3] = normal_vec.x;
            plucker_pts.data[i][4] = normal_vec.y;
            plucker_pts.data[i][5] = normal_vec.z;

            plucker_pts.data[i][0] = plucker_vec.x;
            plucker_pts.data[i][1] = plucker_vec.y;
            plucker_pts.data[i][2] = plucker_vec.z;
        }

        Matrix	plucker_scatter = plucker_pts.multiply_MtM();

        Matrix	iplucker = plucker_scatter.invert();

        Matrix	iplucker_constraints = Matrix.multiply( iplucker, quad_constraints );

        Matrix[]	uwv = iplucker_constraints.MAXsvd();

        // flip the sign of the singular vectors
        uwv[0].scale( -1.0 );

		// For each requested solution, pick the largest singular
		// value whose index has not been chosen yet.
		int[]		sval_indices = new int[3];
		for ( int i = 0; i < sval_indices.length; i ++ )
			sval_indices[i] = -1;

		for ( int j = 0; j < solution_number; j ++ )
		{
			// -Integer.MIN_VALUE overflows back to Integer.MIN_VALUE, so the start value is the
			// most negative int, and any singular value is larger than it.
			double  max_sval = -Integer.MIN_VALUE;

			// search for the largest singular value right now
			for ( int i = 0; i < uwv[1].getColumns(); i ++ )
			{
				// skip the indices already chosen
				for ( int k = 0; k <= j && k < sval_indices.length; k ++ )
				{
					if ( i == sval_indices[k] )
					{
						i++;
						k = -1;
					}
				}

				// keep the largest one not chosen yet
				if ( ( i < uwv[1].getColumns() ) && ( uwv[1].data[i][i] > max_sval ) )
				{
					max_sval = uwv[1].data[i][i];
					sval_indices[j] = i;
				}
			}
		}
		Matrix  result_vector = new  Matrix( uwv[0].getRows(), 1 );
		for ( int i = 0; i < result_vector.getRows(); i ++ )
			result_vector.data[i][0] = uwv[0].data[i][sval_indices[solution_number - 1]];

        Point3d[]  axispts = new  Point3d[2];
        axispts[0] = new  Point3d();
        axispts[1] = new  Point3d();

        plucker_vec.x = result_vector.data[0][0];
        plucker_vec.y = result_vector.data[1][0];
        plucker_vec.z = result_vector.data[2][0];

        pointvec.x = result_vector.data[3][0];
        pointvec.y = result_vector.data[4][0];
        pointvec.z = result_vector.data[5][0];

        // Dividing by the squared length of the direction part turns direction cross moment into
        // the point on the line nearest the origin, q0 = (m x d) / |d|^2 up to the sign set by the
        // cross order; a zero direction part divides by zero.
        double  scalef = 1 / ( plucker_vec.dot( plucker_vec ) );

        Vector3d	q0 = new  Vector3d();
        q0.cross( pointvec, plucker_vec );
        q0.scale( scalef );

        Vector3d	v = new  Vector3d( plucker_vec );
        v.normalize();

        pointvec.set( q0 );
        plucker_vec.set( v );

        System.out.println( "v :" + v );
        System.out.println( "q0 :" + q0 );

		double[]	param_vec = new double[6];
		param_vec[0] = pointvec.x;
		param_vec[1] = pointvec.y;
		param_vec[2] = pointvec.z;

		param_vec[3] = plucker_vec.x;
		param_vec[4] = plucker_vec.y;
		param_vec[5] = plucker_vec.z;

        return param_vec;
    }	// getPluckerSolution()

	/**
     * Estimates the symmetry axis from the Plucker coordinates
     * of the surface normals and returns two points on it.
     */
    public Point3d[]	estimateAxisofSymmetry2( Point3d[] coordinates, Vector3f[] normals )
    {
        Vector3d			pointvec = new  Vector3d();
        Vector3d			plucker_vec = new  Vector3d();
        Vector3d			normal_vec = new  Vector3d();

        Matrix				quad_constraints = new  Matrix( 6, 6 );
        Matrix				plucker_pts = new  Matrix( coordinates.length, 6 );

        quad_constraints.clear();
        quad_constraints.data[0][0] = 1.0;
        quad_constraints.data[1][1] = 1.0;
        quad_constraints.data[2][2] = 1.0;


		// First create all of the Plucker coordinates for the scene.
        // First 3 coordinates are the normal vector.  Last three are
		// the cross product of the surface point and the normal.

        for ( int i = 0; i < coordinates.length; i ++ )
        {
            pointvec.x = coordinates[i].x;
            pointvec.y = coordinates[i].y;
            pointvec.z = coordinates[i].z;

            normal_vec.x = normals[i].x;
            normal_vec.y = normals[i].y;
            normal_vec.z = normals[i].z;

            plucker_vec.cross( pointvec, normal_vec );

            plucker_pts.data[i][0] = normal_vec.x;
            plucker_pts.data[i][1] = normal_vec.y;
            plucker_pts.data[i][2] = normal_vec.z;

            plucker_pts.data[i][3] = plucker_vec.x;
            plucker_pts.data[i][4] = plucker_vec.y;
            plucker_pts.data[i][5] = plucker_vec.z;
        }


        // Multiply the plucker points by
		// their transposes.  This gives us the scatter
		// matrix.

		Matrix	plucker_pts_t = plucker_pts.transpose();
		Matrix	plucker_scatter = Matrix.multiply( plucker_pts_t, plucker_pts );


		// Take the inverse of this matrix.
		Matrix	iplucker = plucker_scatter.invert();
		// Right multiply this matrix by the 6x6 constraint matrix.
		Matrix  iplucker_constraints = Matrix.multiply( iplucker, quad_constraints );

		// Now perform an SVD Decomposition.
        Matrix[]	uwv = iplucker_constraints.MAXsvd();

		// Search for the largest singular value
        double	max_sval = uwv[1].data[0][0];
        int		sval_index = 0;
        for ( int i = 1; i < uwv[1].getColumns(); i ++ )
        {
            if ( uwv[1].data[i][i] > max_sval )
            {
                max_sval = uwv[1].data[i][i];
                sval_index = i;
            }
        }

		// Use the singular vector of the largest singular value.
        Matrix	result_vector = new  Matrix( uwv[0].getRows(), 1 );
        for ( int i = 0; i < result_vector.getRows(); i ++ )
            result_vector.data[i][0] = uwv[0].data[i][sval_index];

        Point3d[]	axispts = new  Point3d[2];
        axispts[0] = new  Point3d();
        axispts[1] = new  Point3d();

		plucker_vec.x = result_vector.data[3][0];
		plucker_vec.y = result_vector.data[4][0];
		plucker_vec.z = result_vector.data[5][0];

		pointvec.x = result_vector.data[0][0];
		pointvec.y = result_vector.data[1][0];
		pointvec.z = result_vector.data[2][0];

        double	scalef = 1 / ( plucker_vec.dot( plucker_vec ) );

		// cross() reads both inputs before writing, so pointvec may be used as both operand and
		// result here.
		pointvec.cross( plucker_vec, pointvec );
		pointvec.scale( scalef );

		plucker_vec.normalize();

        System.out.println( "v :" + plucker_vec );
        System.out.println( "q0 :" + pointvec );

        // The second point is 25 units along the unit direction from q0, giving a visible segment
        // rather than a unit one.
        plucker_vec.scale( 25 );
        axispts[0].x = pointvec.x;
		axispts[0].y = pointvec.y;
        axispts[0].z = pointvec.z;

		axispts[1].set( plucker_vec );
		axispts[1].add( pointvec );

        evaluateErrorFunctional( coordinates, normals, axispts[0], axispts[1], 1, true );

        return  axispts;
    }	// estimateAxisofSymmetry2()




    /**
     * Estimates the symmetry axis by minimizing the profile
     * fit error with Powell's method, starting at ptInit.
     */
    public Point3d[]	estimateAxisofSymmetry1( Point3d[] coordinates, Vector3f[] normals, int solution_number, double[] ptInit )
    {
		Matrix  dirs = new  Matrix( ptInit.length, ptInit.length );

		for ( int i = 0; i < ptInit.length; i ++ )
			dirs.data[i][i] = 1.0;

		double	ftol = 0.00001;

		commoncoords = coordinates;
		commonnorms = normals;
		double[]	finalPt = powell( ptInit, dirs, ftol );

        Point3d	 	axispt1 = new  Point3d( 0.0, 0.0, 0.0 );
        Point3d  	axispt2 = new  Point3d();

        // finalPt[0] and [1] give the axis point at z = 0, and [2], [3] are read as the x and y
        // slopes of the axis.
        axispt1.x += finalPt[0];
        axispt1.y += finalPt[1];

        // the second point lies one unit up in z,
        // offset by the slopes.

        double	xslope = finalPt[2];
        double	yslope = finalPt[3];

        axispt2.x = xslope;
        axispt2.y = yslope;
        axispt2.z = 1.0;

		axispt2.x += finalPt[0];
		axispt2.y += finalPt[1];

        // The error here is computed from finalPt through the same slope form used for axispt2
        // above.
        evaluateErrorFunctional( coordinates, normals, finalPt, 1, true );

		System.out.println( "Final Parameter Estimate : " );
        System.out.println( "v: " + axispt2 );
        System.out.println( "q0: " + axispt1 );

		Point3d[] retvals = new  Point3d[2];
		retvals[0] = new  Point3d( axispt1 );
		retvals[1] = new  Point3d( axispt2 );

        return  retvals;
    }	// estimateAxisofSymmetry1()



    // Shared state for the line minimization
    // (powell, linmin, f1dim, mnbrak, brent).
    static int  ndim = -1;
    /**
     * Points, normals and the current line are held in statics because f1dim takes only the scalar
     * step.
     */
    static Point3d[]	commoncoords;
    static Vector3f[]	commonnorms;
    static double[]	ptcommon;
    static double[]	dircommon;



    /**
     * Implementation of Powell's method.
     * Takes in an initial point vector and an initial coordinate
     * direction set, moves the point to the minimum found and
     * returns it.
     */
	public double[] powell( double[] ptInit, Matrix dirs, double ftol )
	{
		int n = ptInit.length;
		double[] pt = new  double[n];
		double[] ptt = new  double[n];
		double[] xit = new  double[n];


		int	    	i, j, ibig;
		double	    t, fptt;
		double	    residual;
		int	     	iter;

		// Maximum allowed number of iterations.
		int    ITMAX = 200;
		double	fp, del;

		// powell moves ptInit in place through linmin and returns that same array, so the caller's
		// start vector holds the result.
		residual = evaluateErrorFunctional( commoncoords, commonnorms, ptInit, 1, true );

		for ( j = 0; j < n; j ++ )
			pt[j] = ptInit[j]; // Save the initial point.

		iter = 0;


		while ( true )
		{
			fp = residual;

			ibig=0;
			del = 0.0;

			// i = direction to go.

			for ( i = 0; i < n; i ++ )
			{
				//     	rows		cols
				for ( j = 0; j < n; j ++ )
					xit[j] = dirs.data[j][i];

				fptt = residual;	// fptt is the function value
									// before the minimization.


				residual = linmin( ptInit, xit );

				if ( Math.abs( fptt - residual ) > del )
				{
					del = Math.abs( fptt - residual );
					ibig = i;
				}

			}	// end of inner loop


			// Convergence is a relative test on one full sweep: twice the decrease must be no more
			// than ftol times the summed magnitudes.
			if ( 2.0 * Math.abs( fp - residual ) <= ftol * ( Math.abs( fp ) + Math.abs( residual ) ) )
			{
				// give back the current
				// best point and exit

				System.out.println( "Converged to a solution in " + iter + " iterations." );
				return  ptInit;
			}


			// Reaching ITMAX prints a message and gives back the current point.
			if ( iter == ITMAX )
			{
				System.out.println( "Too many iterations in routine POWELL" );
				return  ptInit;
			}
			// Construct the extrapolated point and the average direction
			// we have gone.

			for ( j = 0; j < n; j ++ )
			{
				// ptt is the point extrapolated to twice the sweep's displacement, and xit becomes
				// that displacement, the candidate new direction.
				ptt[j] = 2.0 * ptInit[j] - pt[j];
				xit[j] = ptInit[j] - pt[j];
				pt[j] = ptInit[j];
			}

			// Evaluate the error at the extrapolated point.
			fptt = evaluateErrorFunctional( commoncoords, commonnorms, ptt, 1, true );

			if ( fptt < fp )
			{
				// This is Powell's test for whether replacing the direction of largest decrease
				// with the average direction is worthwhile; the replacement is made only when t is
				// negative.
				t = 2.0 * ( fp - 2.0 * residual + fptt ) * ( fp - residual - del ) * ( fp - residual - del ) - del * ( fp - fptt ) * ( fp - fptt );

				if ( t < 0.0 )
				{
					residual = linmin( ptInit, xit );	// Move to the minimum of the new
														// direction, and save the new
														// direction in place of the one
														// with the largest decrease.
					for ( j = 0; j < n; j ++ )
						dirs.data[j][ibig] = xit[j];
				}
			}

			System.out.println( "Powell iteration " + iter );
			iter ++;
		}	// continue until converged.
	}	// powell()



    /**
     * Minimizes the error along direction xi starting at p.
     * p is moved to the minimum, xi is scaled by the step taken,
     * and the error at the minimum is returned.
     */
    public double  linmin( double[] p, double[] xi )
    {

        double	residual = 0.0;
        double	xmin;

        int  j;

		double	TOL = 0.0002;

        // linmin copies p and xi into the static shared line; f1dim reads those statics, so only
        // one line search can run at a time per class.
        ndim = p.length;

        ptcommon = new  double[ndim];
        dircommon = new  double[ndim];

        for ( j = 0; j < ndim; j ++ )
        {
            ptcommon[j] = p[j];
            dircommon[j] = xi[j];
        }

		// Bracketing starts from -pi and 0 along the direction, a scale chosen for angle-like
		// parameters; the cx value passed in is ignored by mnbrak.
		double	ax = -Math.PI;
        double	bx = 0.0;
        double	cx = Math.PI;

        double[]  ax_bx_cx_fa_fb_fc = mnbrak( ax, bx, cx );

        ax = ax_bx_cx_fa_fb_fc[0];
        bx = ax_bx_cx_fa_fb_fc[1];
        cx = ax_bx_cx_fa_fb_fc[2];

		double[]  fx_xmin = brent( ax, bx, cx, TOL );
        residual = fx_xmin[0];
        xmin = fx_xmin[1];


        for ( j = 0; j < ndim; j ++ )
        {
            // xi is scaled by the step so the caller can reuse it as the displacement actually
            // taken.
            xi[j] *= xmin;
            p[j] += xi[j];
        }

        System.out.println( "Minimized line." );
        return  residual;
    }	// linmin()



    public double	f1dim( double x )
    {
        // error at the point x along the shared
        // line ptcommon + x * dircommon.

        int		j;
        double	residual;
        double[]	xt = new  double[ndim];

        for ( j = 0; j < ndim; j ++ )
            xt[j] = ptcommon[j] + x * dircommon[j];

        // Each probe along the line runs the fit with showfit true, so every line-search
        // evaluation goes through the 2D applet.
        residual = evaluateErrorFunctional( commoncoords, commonnorms, xt, 1, true );

        return  residual;
    }	// f1dim()



    /**
     * Given distinct initial points ax and bx, searches in the
     * downhill direction, defined by the function as evaluated at
     * the initial points, and returns new points ax, bx, cx which
     * bracket a minimum of the function, followed by the function
     * values at the three points fa, fb, and fc.
     */
    public double[]	mnbrak( double ax, double bx, double cx )
    {
        double  GOLD = 1.618034, GLIMIT = 100.0, TINY = 1.0e-20;

        double  fa, fc, fu, fb;
        double  u, r, q, ulim;

        double  swapf;
        double[]	ax_bx_cx_fa_fb_fc = new  double[6];

        fa  = f1dim( ax );
        fb  = f1dim( bx );

		// After this swap fb <= fa, so the search runs downhill from ax toward bx.
		if ( fb > fa )
        {
            // Switch roles of ax and bx to go downhill.
            swapf = ax;
            ax = bx;
            bx = swapf;

            swapf = fb;
            fb = fa;
            fa = swapf;
        }

        // First guess for cx.
        cx = bx + GOLD * ( bx - ax );

        fc  = f1dim( cx );

        while ( ( fb > fc ) )
        {
            // Compute u by parabolic extrapolation from
            // points ax, bx, cx.  TINY is used to prevent
            // any possible division by zero.

            r = ( bx - ax ) * ( fb - fc );
            q = ( bx - cx ) * ( fb - fa );

            swapf = q - r;
            if ( swapf > 0.0 )
                swapf = Math.abs( Math.max( Math.abs( q - r ), TINY ) );
            else
                swapf = -Math.abs( Math.max( Math.abs( q - r ), TINY ) );
            u = bx - ( ( bx - cx ) * q - ( bx - ax ) * r ) / ( 2.0 * ( swapf ) );

            // Parabolic steps are limited to at most GLIMIT = 100 times the current bx-to-cx
            // interval beyond cx.
            ulim = bx + GLIMIT * ( cx - bx );

            if ( ( ( bx - u ) * ( u - cx ) > 0.0 ) )
            {
                // Parabolic u is between bx and cx.  Try it.
                 fu = f1dim(  u );

                if ( ( fu < fc ) )
                {
                    // Got a minimum between bx and cx.
                    ax = bx;
                    bx = u;

                    fa = fb;
                    fb = fu;
                    break;
                }
                else if ( fu > fb )
                {
                    // Got a minimum between between ax and u.
                    cx = u;

                    fc = fu;
                    break;
                }
                u = cx + GOLD * ( cx - bx );
                fu = f1dim(  u );
            }
            else if ( (  cx - u ) * ( u - ulim ) > 0.0 )
            {
                // Parabolic fit was between c and its
                // allowed limit.

                 fu = f1dim(  u );

                if ( fu < fc )
                {
                    bx = cx;
                    cx = u;
                    u=cx + GOLD * ( cx - bx );

                     fb = fc;
                    fc = fu;

                    fu = f1dim(  u );
                }
            }
            else if ( ( u - ulim ) * ( ulim - cx ) >= 0.0 )
            {
                // Limit parabolic u to maximum allowed value.
                u=ulim;
                 fu = f1dim(  u );
            }
            else
            {
                // Reject parabolic u, use default magnification.
                u = cx + GOLD * ( cx - bx );
                 fu = f1dim(  u );
            }	// if parabolic u is less than cx

            // Eliminate oldest points and continue.

            ax = bx;
            bx = cx;
            cx = u;

            fa = fb;
            fb = fc;
            fc = fu;
        }	// for each expansion iteration.

        ax_bx_cx_fa_fb_fc[0] = ax;
        ax_bx_cx_fa_fb_fc[1] = bx;
        ax_bx_cx_fa_fb_fc[2] = cx;

        ax_bx_cx_fa_fb_fc[3] = fa;
        ax_bx_cx_fa_fb_fc[4] = fb;
        ax_bx_cx_fa_fb_fc[5] = fc;

        return  ax_bx_cx_fa_fb_fc;
    }	// mnbrak()


    /**
     * Use Brent's method to compute the minimum of a function
     * f, which is known to be between the x values ax and cx.
     * The minimum is returned as fx, and found at xmin, as long
     * as the value is computed to within an error tolerance of
     * tol.
     * The fractional precision of the minimum is
     * approximately tol.
     */

    public double[]	brent( double ax, double bx, double cx, double tol )
    {
        // Maximum allowed number of iterations
        int	    ITMAX = 100;
        double  CGOLD = .381966;

        int    				iter;
        double  			a, b, d = 0.0, xm, tol1, tol2;
        double  			u, v, w, fu, fv, fw, fx;
        double 			x, e = 0.0;
        double  			p, q, r;
        double  			etemp;
        double				sign;
        double	    		xmin;
        double 				ZEPS = 1.0e-10;	// small number which protects against trying
												// to achieve frational accuracy for a minimum
												// which is exactly zero.

        double[]	fx_xmin = new  double[2];

        // The bracket is reordered so a < b regardless of which way mnbrak returned the points.
        a = ( ax < cx ? ax : cx );	// a and b must be in ascending order, though the input abscissas
        b = ( ax > cx ? ax : cx );	// need not be.

        x = w = v = bx;
        fx  = f1dim( x );
        fv = fx;
        fw = fx;


        for ( iter = 1; iter <= ITMAX; iter ++ )
        {
            // main program loop.

            xm = 0.5 * ( a + b );


            tol1 = tol * Math.abs( x ) + ZEPS;
            tol2 = 2.0 * ( tol1 );

            // Stops when x is within 2*tol1 of the bracket midpoint, which means the bracket is no
            // wider than about 4*tol1.
            if ( Math.abs( x - xm ) <= ( tol2 - 0.5 * ( b - a ) ) )
            {
                // test for done
                xmin = x;

                fx_xmin[0] = fx;
                fx_xmin[1] = xmin;
                return  fx_xmin;
            }

            if ( Math.abs( e ) > tol1 )
            {
                // Construct a trial parabolic fit.

                r = ( x - w ) * ( fx - fv );
                q = ( x - v ) * ( fx - fw );
                p = ( x - v ) * q - ( x - w ) * r;

                q = 2 * ( q - r );

                if ( q > 0.0 ) p = -p;

                q = Math.abs( q );

                etemp = e;
                e = d;

                // The parabola is rejected if its step is not under half the step before last, or
                // if it lands outside (a, b).
                if ( ( Math.abs( p ) >= Math.abs( 0.5 * q * etemp ) ) || ( p <= q * ( a - x ) ) || ( p >= q * ( b - x ) ) )
                {
                    // The parabolic step is not acceptable.
                    // Take a golden section step into the
                    // larger of the two segments.

                    if ( x >= xm )
                        e = a - x;
                    else
                        e = b - x;

                    d = CGOLD * ( e );
                }
                else
                {
                    // this step is allowable
                    d = p / q;		// Take the parabolic step.

                    u = x + d;
                    // A parabolic step landing within tol2 of either end is replaced by a minimal
                    // step of tol1 toward the midpoint.
                    if ( ( u - a ) < tol2 || ( b - u ) < tol2 )
                    {
                        if ( ( xm - x ) > 0 )
                            d = Math.abs( tol1 );
                        else
                            d = -Math.abs( tol1 );
                    }
                }	// if bad section
            }
            else
            {
                // the section is too small for a parabolic fit.
                // we have to take the golden section of the
                // larger of the two segments.

                if ( x >= xm )
                    e = a - x;
                else
                    e = b - x;

                d = CGOLD * ( e );
            }	// if this section is big enough for a parabolic fit

            // The function is never evaluated closer than
            // tol1 from an x that has already been evaluated.

            if ( ( d > 0.0 ) )
                sign = Math.abs( tol1 );
            else
                sign = -Math.abs( tol1 );

            // Steps smaller than tol1 are enlarged to tol1 so the function is not evaluated again
            // at nearly the same x.
            if ( ( Math.abs( d ) >= tol1 ) )
                u = x + d;
            else
                u = x + sign;

            fu  = f1dim( u );

            if ( ( fu <= fx ) )
            {
                // f one step in the desired
                // direction doesn't evaluate higher than
                // f(x) so take the step, move the bracketing points,
                // and toss away our worst point in favor of
                // the new point.

                if ( u >= x )
                    a = x;
                else
                    b = x;

                v = w;
                w = x;
                x = u;

                fv = fw;
                fw = fx;
                fx = fu;
            }
            else
            {
                // new point u has fu > fx

                if ( u < x )
                {
                    a = u;
                }
                else
                {
                    b = u;
                }

                // check if the point evaluates with a new second best or third.
                if ( ( fu <= fw ) || ( w == x ) )
                {
                    v = w;
                    w = u;
                    fv = fw;
                    fw = fu;
                }
                else if ( ( fu <= fv ) || ( v == x ) || ( v == w ) )
                {
                    v = u;
                    fv = fu;
                }
            }
        }	// for each iteration
        System.out.println( "Too many iterations in BRENT" );
        xmin = x;

        // all finished, return the minimum value
        fx_xmin[0] = fx;
        fx_xmin[1] = xmin;
        return  fx_xmin;
    }



    /**
     * Repeatedly estimates the axis from z slabs of the points and
     * moves the points (and normals) so that the axis lies on the
     * z axis.  Afterwards the points are moved back and the axis
     * points are returned in the original coordinates.
     */
    public Point3d[]	estimateAxisofSymmetry3( GeometryArray geom, Point3d[] coordinates, Vector3f[] normals )
    {
        Matrix prev_paramEstimate = new  Matrix( 4, 1 );
        prev_paramEstimate.clear();
        Matrix  paramEstimate;


        double   Dparamvec = 100.0;


        Point3d[]  axispts = new  Point3d[2];
        axispts[0] = new  Point3d();
        axispts[1] = new  Point3d();

        Vector3d			original_trans = new  Vector3d( 0, 0, 0 );
        Transform3D		original_coords = new  Transform3D();
        original_coords.setIdentity();


        int	numiterations;
        int	max_iterations = 50;
        for ( numiterations = 0; ( numiterations < max_iterations ) && ( Dparamvec > 0.001 ); numiterations ++ )
        {
            paramEstimate = estimateAxisIterate( coordinates, 10 );

            // Rows 1 and 3 of the estimate are used as the axis offsets at z = 0 and rows 0 and 2
            // as the x and y slopes, matching the column order x*Zmid, x, y*Zmid, y in
            // estimateAxisIterate.
            axispts[0].x = ( paramEstimate.data[1][0] );
            axispts[0].y = ( paramEstimate.data[3][0] );
            axispts[0].z = ( 0.0 );

            axispts[1].x = ( paramEstimate.data[0][0] );
            axispts[1].y = ( paramEstimate.data[2][0] );
            axispts[1].z = ( 1.0 );

            double[]  axisangle = new  double[4];

            Vector3d  v = new  Vector3d( axispts[1] );
            v.normalize();
            Vector3d  t = new  Vector3d( axispts[0] );

            // translate the points to this position
            for ( int j = 0; j < coordinates.length; j ++ )
                coordinates[j].sub( t );

            original_coords.get( original_trans );
            // The translation is accumulated with a minus sign because the points were moved by
            // -t, so original_coords records the total motion applied to the points and its
            // inverse later undoes it.
            original_trans.sub( t );
            original_coords.setTranslation( original_trans );

            Vector3d	planenormal = new  Vector3d( 0.0, 0.0, 1.0 );
            // rotate the points so that we are looking right down the z vector
            if ( !planenormal.equals( v ) )
            {
                planenormal.cross( planenormal, v );
                planenormal.normalize();

                axisangle[0] = planenormal.x;
                axisangle[1] = planenormal.y;
                axisangle[2] = planenormal.z;
                // The angle is -acos(v.z) about (z cross v), which turns v onto the z axis; v is
                // unit length here, so acos gets a value in [-1, 1].
                axisangle[3] = -Math.acos( v.z );

                AxisAngle4d	Rotateaxis = new  AxisAngle4d( axisangle );
                Quat4d		qRotateaxis = new  Quat4d();
                qRotateaxis.set( Rotateaxis );

                Transform3D	 rotator = new  Transform3D();
                rotator.setIdentity();
                rotator.setRotation( qRotateaxis );
                original_coords.mul( rotator, original_coords );

                for ( int j = 0; j < coordinates.length; j ++ )
                    rotator.transform( coordinates[j] );

                // Normals are only rotated when the geometry declares normals, so a normals array
                // for geometry without them is left untouched.
                if ( ( geom.getVertexFormat() & GeometryArray.NORMALS ) == GeometryArray.NORMALS )
                {
                    for ( int j = 0; j < normals.length; j ++ )
                        rotator.transform( normals[j] );
                }
            }

            Matrix	 Dparam = Matrix.sub( paramEstimate, prev_paramEstimate );

            Matrix	 Dlength = Dparam.multiply_MtM();
            // multiply_MtM of a 4x1 column gives a 1x1 matrix holding the squared length of the
            // change, so the loop stops once the squared step is at most 0.001, or after 50
            // passes.
            Dparamvec = Dlength.data[0][0];

            prev_paramEstimate = paramEstimate;
        } // while parameter estimate continues significant change.

        // the axis is now the z axis; transform it and the
        // points back to the original coordinates.

		axispts[0].x = 0.0;
		axispts[0].y = 0.0;
		axispts[0].z = 0.0;

		axispts[1].x = 0.0;
		axispts[1].y = 0.0;
		axispts[1].z = 1.0;


		// After the loop the axis is the z axis in the moved frame; inverting the accumulated
		// transform maps (0,0,0) and (0,0,1) back, and the points and normals are also restored to
		// their original positions.
		original_coords.invert();

        System.out.println( "New axis points." );

		for ( int j = 0; j < axispts.length; j ++ )
		{
			original_coords.transform( axispts[j] );
			System.out.println( axispts[j] );
		}

		for ( int j = 0; j < coordinates.length; j ++ )
			original_coords.transform( coordinates[j] );


        if ( ( geom.getVertexFormat() & GeometryArray.NORMALS ) == GeometryArray.NORMALS )
        {
			for ( int j = 0; j < normals.length; j ++ )
				original_coords.transform( normals[j] );
		}

        return  axispts;
    }	// estimateAxisofSymmetry3()


	/**
	 * Solves for the axis by least squares over z slabs; returns a 4x1 column of the x slope, x
	 * offset, y slope and y offset, in that order.
	 */
	public Matrix	 estimateAxisIterate( Point3d[] coordinates, int nslices )
    {

        Point3d	MaxXYZ = new  Point3d();
        Point3d	MinXYZ = new  Point3d();
        MaxXYZ = Java3DUtils.getMaxXYZ( coordinates );
        MinXYZ = Java3DUtils.getMinXYZ( coordinates );

        double  zrange = MaxXYZ.z - MinXYZ.z;
        // If all points share one z, zrange is zero and every slab has zero width, so no point
        // passes the strict inequalities and every slice is dropped.
        double  stepsize = zrange / nslices;
        double  slabwidth = 0.10 * stepsize;

        // Slices are walked from the top of the z range downward in steps of zrange / nslices;
        // only a thin slab 10% of the step wide around each slice centre is used.
        double  Zprev = MaxXYZ.z;
        double  Znext = MaxXYZ.z - stepsize;

        double  Zhi;
        double  Zlow;
        double  Zmid;


        boolean[]	inslab = new  boolean[coordinates.length];
        boolean[]	sparseslab = new  boolean[nslices];

        Matrix	 M;
        Matrix	 X2Y2;
        Vector	 MatrixMVec = new  Vector();
        Vector	 MatrixX2Y2Vec = new  Vector();


        Matrix	 A;
        Matrix	 b;

		int cs = nslices;

        int rowcount = 0;
		int i = 0;
        for ( i = 0; i < nslices; i ++ )
        {
            Zmid = ( Zprev + Znext ) / 2.0;

            Zhi = Zmid + slabwidth / 2.0;
            Zlow = Zmid - slabwidth / 2.0;


            rowcount = 0;
            for ( int j = 0; j < coordinates.length; j ++ )
            {
                if ( ( ( coordinates[j].z ) > Zlow ) && ( ( coordinates[j].z ) < Zhi ) )
                {
                    // mark this point
                    inslab[j] = true;
                    rowcount ++;
                }
                else
                {
                    // unmark this point
                    inslab[j] = false;
                }
            }

			// If we have so few points as to not be able
			// to estimate our parameters with certainty,
			// we will mark this slice and ignore it.
			if ( rowcount < 3 )
			{
				// ignore this slice
				sparseslab[i] = true;
				cs--;

				// note that this reduces the number of columns
				// in our M matrix!
			}
			else
			{
				sparseslab[i] = false;
			}


            Zprev = Znext;
            Znext = Znext - stepsize;
        }	// for nslices 0...N


        // Once we know which slices have the correct
        // number of points, then we can generate
        // our M matrices and X^2+Y^2 vectors.

        int curcolumn = 0;

		int curcs = cs;

        Zprev = MaxXYZ.z;
        Znext = MaxXYZ.z - stepsize;
        for ( i = 0; i < nslices; i ++ )
        {
			Zmid = ( Zprev + Znext ) / 2.0;

            Zhi = Zmid + slabwidth / 2.0;
            Zlow = Zmid - slabwidth / 2.0;

            rowcount = 0;
            if ( !sparseslab[i] )
            {

                for ( int j = 0; j < coordinates.length; j ++ )
                {
                    if ( ( ( coordinates[j].z ) > Zlow ) && ( ( coordinates[j].z ) < Zhi ) )
                    {
                        // mark this point
                        inslab[j] = true;
                        rowcount ++;
                    }
                    else
                    {
                        // unmark this point
                        inslab[j] = false;
                    }
                }

                if ( rowcount >= 3 )
                {
                    // build the rows for this slice
                    X2Y2 = new  Matrix( rowcount, 1 );

                    // Each slice row gets four axis columns plus one column per kept slice; curcs
                    // is the count of kept slices, so a slice's -1 entry lands at column 4 plus
                    // its order among kept slices, and A stacks to exactly 4 + cs columns.
                    M = new  Matrix( rowcount, 4 + curcs );
                    M.clear();

                    rowcount = 0;
                    for ( int j = 0; j < coordinates.length; j ++ )
                    {
                        if ( inslab[j] )
                        {
                            M.data[rowcount][0] = coordinates[j].x * Zmid;
                            M.data[rowcount][1] = coordinates[j].x;

                            M.data[rowcount][2] = coordinates[j].y * Zmid;
                            M.data[rowcount][3] = coordinates[j].y;

                            M.data[rowcount][4+curcolumn] = ( -1.0 );

                            X2Y2.data[rowcount][0] = coordinates[j].x * coordinates[j].x + coordinates[j].y * coordinates[j].y;

                            rowcount ++;
                        }
                    }

					curcolumn++;
                    MatrixX2Y2Vec.add( X2Y2 );
                    MatrixMVec.add( M );
                }
            }	// check to see if this subslice should be ignored

            Zprev = Znext;
            Znext = Znext - stepsize;
        }	// for nslices 0...N


        A = Matrix.stack( MatrixMVec );
        b = Matrix.stack( MatrixX2Y2Vec );

        Matrix	 At = A.transpose();
        Matrix	 AtA = Matrix.multiply( At, A );
        Matrix  Atb = Matrix.multiply( At, b );


        // The least-squares solve goes through the normal equations AtA x = Atb, so it needs at
        // least 4 + cs independent rows across the kept slices.
        Matrix  iAtA = AtA.invert();

        Matrix  solution = Matrix.multiply( iAtA, Atb );
        // The 0.5 scale is applied to every unknown, including the per-slice terms, before the
        // first four are taken as the axis parameters.
        solution = solution.scale( 0.5 );

        // the first four unknowns are the axis parameters;
        // the remaining ones are one per slice.

        Matrix	 param_vector = new  Matrix( 4, 1 );
        for ( i = 0; i < 4; i ++ )
            param_vector.data[i][0] = solution.data[i][0];

		return  param_vector;
	}	// estimateAxisIterate()


	public double evaluateErrorFunctional( Point3d[] coordinates, Vector3f[] normals, double[] paramvec, int verbosity, boolean showfit )
	{
		Point3d	axispt1 = new Point3d();
		Point3d	axispt2 = new Point3d();

		axispt1.x = paramvec[0];
		axispt1.y = paramvec[1];

		// Slopes of the axis per unit of z
		double xslope = paramvec[2];
		double yslope = paramvec[3];

		// Slope form of the axis: points at z = 0 and z = 1, matching parameterToAxisPoints0.
		axispt2.x = xslope + paramvec[0];
		axispt2.y = yslope + paramvec[1];
		axispt2.z = 1.0;


        if ( verbosity > 0 )
		{
			printParamvec( paramvec );
		}

		// calculate error of the line from all of the
		// points
		return this.evaluateErrorFunctional( coordinates, normals, axispt1, axispt2, verbosity, showfit );
	}	// evaluateErrorFunctional()

}	// Class SharpEstimator
