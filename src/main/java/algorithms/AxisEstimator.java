package algorithms;

import app.Fit2DApplet;

import datastructures.Curve2D;
import datastructures.Parameter;
import datastructures.j3d.surface.DynamicShape3D;

import java.util.Random;
import java.util.Vector;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.ImplicitPolynomial;
import math.ImplicitPolynomial2D;
import math.Matrix;
import math.NonLinearOptimization;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

public class AxisEstimator extends NonLinearOptimization {
    /**
     * One shared fitting window for all static and instance methods; it is created on first use
     * and cleared before each profile is loaded into it.
     */
    static Fit2DApplet poly2d;
    static final boolean USE_SLOPE_PARAMS = true; // whether to find the axis slope or euler angles
    static final double EPSILON_STOP = 1.0e-6;    // precision to stop

    /**
       Translate parameter vector to axis points.
    */
    public static Point3d[] parameterToAxisPoints0(double[] paramvec) {
	// Parameter set 1: the axis passes through (p0, p1, 0) and rises one unit in z while moving p2
	// in x and p3 in y. For example, {1, 2, 0.5, 0} gives (1, 2, 0) and (1.5, 2, 1).
	Point3d[] retvals = new Point3d[2];
	Point3d axispt1 = new Point3d();
	Point3d axispt2 = new Point3d();
	axispt1.x = paramvec[0];
	axispt1.y = paramvec[1];
	axispt1.z = 0.0;
	double xslope = paramvec[2];
	double yslope = paramvec[3];
	axispt2.x = xslope + paramvec[0];
	axispt2.y = yslope + paramvec[1];
	axispt2.z = 1.0;
	retvals[0] = new Point3d(axispt1);
	retvals[1] = new Point3d(axispt2);
	return retvals;
    }

    /**
       Translate parameter vector to axis points.
    */
    public static Point3d[] parameterToAxisPoints1(double[] paramvec, Point3d centroid) {
	// Same slope parameterisation as parameterToAxisPoints0, but both points are then slid along
	// the axis so the first becomes the foot of the perpendicular from the centroid. The spacing
	// between the two points stays at the original length.
	Point3d[] retvals = new Point3d[2];
	Point3d axispt1 = new Point3d();
	Point3d axispt2 = new Point3d();
	axispt1.x = paramvec[0];
	axispt1.y = paramvec[1];
	axispt1.z = 0.0;
	double xslope = paramvec[2];
	double yslope = paramvec[3];
	axispt2.x = xslope + paramvec[0];
	axispt2.y = yslope + paramvec[1];
	axispt2.z = 1.0;
	Vector3d axisDir = new Vector3d();
	axisDir.sub(axispt2, axispt1);
	axisDir.normalize();
	Vector3d closestPt = new Vector3d();
	closestPt.sub(centroid, axispt1);
	// Signed distance along the unit axis from the z = 0 point to the centroid's projection.
	double plength = closestPt.dot(axisDir);
	axisDir.scale(plength);
	axispt1.add(axisDir);
	axispt2.add(axisDir);
	retvals[0] = new Point3d(axispt1);
	retvals[1] = new Point3d(axispt2);
	return retvals;
    }

    /**
       Translate parameter vector to axis points.
    */
    public static Point3d[] parameterToAxisPoints(double[] paramvec, Point3d centroid) {
	// Parameter set 0: a vertical segment of length 1 through the centroid, shifted by p0 in x,
	// then rotated by Euler angles p1, p2 and p3. The rotation is about the coordinate origin, not
	// about the centroid.
	Point3d[] retvals = new Point3d[2];
	Point3d axispt1 = new Point3d(centroid);
	Point3d axispt2 = new Point3d(centroid);		
	axispt1.z += 1;
	axispt1.x += paramvec[0];
	axispt2.x += paramvec[0];

	Transform3D rotationMatrix = new Transform3D();
	Transform3D rotX = new Transform3D();
	Transform3D rotY = new Transform3D();
	Transform3D rotZ = new Transform3D();
	rotX.rotX(paramvec[1]);
	rotY.rotY(paramvec[2]);
	rotZ.rotZ(paramvec[3]);

	// The composed matrix is Rx*Ry*Rz, so when applied to a point the z rotation acts first and
	// the x rotation last.
	rotationMatrix.mul(rotX);
	rotationMatrix.mul(rotY);
	rotationMatrix.mul(rotZ);
	rotationMatrix.normalize();
	
	rotationMatrix.transform(axispt1);
	rotationMatrix.transform(axispt2);
	
	retvals[0] = new Point3d(axispt1);
	retvals[1] = new Point3d(axispt2);
	
	return retvals;
    }
    
    // print parameter vector
    public void printParamvec(double[] paramvec) {
	for (int i = 0; i < paramvec.length; i++) {
	    System.out.print(paramvec[i] + " ");
	}
	System.out.println("");
    }

    /**
       axis points parameter projection 
    */
    public static Vector radiusHeightProjection(Point3d[] coordinates, Vector3f[] normals, Point3d axispt1, Point3d axispt2) {
	// The result is a Vector with the radius/height points in cell 0 and the 2D normals in cell 1.
	// normals must be at least as long as coordinates.
	Vector proj_pts_normals = new Vector();
	Vector3d axisvec = new Vector3d();
	Point2d[] proj_points = new Point2d[coordinates.length];
	Vector2d[] proj_vecs = new Vector2d[normals.length];
	
	// project the original coordinates along the axis of the vector 
	// and the original normals and save those values too
	axisvec.sub(axispt2, axispt1);
	axisvec.normalize();
	for (int i=0; i < coordinates.length; i++) {
	    Vector3d radialvec = findRadialVector(coordinates[i], axispt1, axispt2);
	    Vector3d coordvec = new Vector3d(coordinates[i]);
	    coordvec.sub(axispt1);
	    // projection of coordinate vector along axis vector
	    double height = axisvec.dot(coordvec); 
	    double radius = radialvec.length();
	    proj_points[i] = new Point2d();
	    // Height is the signed distance along the axis measured from axispt1; radius is always
	    // non-negative.
	    proj_points[i].y = height;
	    proj_points[i].x = radius;
	    proj_vecs[i] = new Vector2d();
	    Vector3d normalvec = new Vector3d(normals[i]);
	    radialvec.normalize();
	    // The normal is expressed in the (radial, axial) frame of its own point and renormalised,
	    // so only its direction in the profile plane is kept.
	    proj_vecs[i].y = axisvec.dot(normalvec);
	    proj_vecs[i].x = radialvec.dot(normalvec);
	    proj_vecs[i].normalize();
	}
	proj_pts_normals.add(proj_points); // cell 0
	proj_pts_normals.add(proj_vecs);   // cell 1
	return (proj_pts_normals);
    }

    /**
	Set a filter to properly filter out what points are used to compute the error of the fit. 
     */
    public static Vector radiusHeightFilter(Point2d[] coordinates, Vector2d[] normals) {

	Vector filter_pts_normals = new Vector();	
	// With decimate = 1 every point is kept. With decimate = 3 and 10 points, newlength is 3 and
	// indices 0, 3 and 6 are kept; index 9 is dropped by the ptnum bound.
	int decimate = 1;  // how much to decimate the point cloud by? (use every _ points)

	int newlength = coordinates.length/decimate;
	Point2d[] filter_points = new Point2d[newlength];
	Vector2d[] filter_vecs  = new Vector2d[newlength];
	
	int ptnum = 0;	
	for (int i=0; i < coordinates.length; i++) {
	    if (i%decimate == 0 && ptnum < newlength) {
		// radius, height, and normals
		filter_points[ptnum] = new Point2d();
		filter_points[ptnum].x = coordinates[i].x;
		filter_points[ptnum].y = coordinates[i].y;
		filter_vecs[ptnum] = new Vector2d();
		filter_vecs[ptnum].x = normals[i].x;
		filter_vecs[ptnum].y = normals[i].y;
		ptnum += 1;
	    }
	}

	filter_pts_normals.add(filter_points); // cell 0
	filter_pts_normals.add(filter_vecs);   // cell 1
	return (filter_pts_normals);
    }

    /**
       Parameter vector estimation using nelder-mead simplex. 
    */
    public Point3d[] estimateAxisParametersNew (Point3d[] coordinates, Vector3f[] normals, Point3d centroid, 
                   double[] ptInit, int parameterset, int num_iter, int modelDegree, double surfaceNormalWeight) {
	// The simplex is stored column-wise: column 0 is ptInit, and each other column jitters every
	// entry by up to plus or minus 50% of its own value. A zero entry therefore stays zero in
	// every vertex.
	Random randVal = new Random();
	// The order of data is fixed: the single-argument evaluateErrorFunctional reads coordinates,
	// normals, degree, weight, parameterset and centroid from cells 0 to 5.
	Vector data = new Vector();
	data.add(coordinates);
	data.add(normals);
	data.add(new Integer(modelDegree));
	data.add(new Double(surfaceNormalWeight));
	data.add(new Integer(parameterset));
	data.add(centroid);
	int ndim2 = 4;
	Matrix initialPoints = new Matrix(ndim2,ndim2+1);
	for (int i = 0; i < ndim2+1; i++) {
	    for (int j = 0; j < ndim2; j++) {
		initialPoints.data[j][i] = ptInit[j];
		if (i > 0) {
		    initialPoints.data[j][i] += ( randVal.nextDouble() - 0.5 )*initialPoints.data[j][i];
		}
	    }
	}
	Matrix parameterVector = estimateParameters(data, initialPoints, num_iter, 3);
	double[] paramvec = new double[parameterVector.getRows()];
	for (int i = 0; i < parameterVector.getRows(); i++) {
	    paramvec[i] = parameterVector.data[i][0];
	}
	Point3d[] axispts;
	// parameterset chooses how the result is turned into axis points, the same mapping the error
	// evaluated during the search used.
	if (parameterset == 0) {
	     axispts  = parameterToAxisPoints(paramvec, centroid); 
	}
	else {
	     axispts = parameterToAxisPoints0(paramvec);
	}
	evaluateErrorFunctional(data, parameterVector);	    
	return (axispts);
    }

    /** 
	function return the sum of squared errors for model defined by axispt1 and axispt2
    */
    public static double getSumofSquaredErrors(Point3d[] coordinates, Vector3f[] normals, Point3d axispt1, Point3d axispt2, ImplicitPolynomial curveModel, boolean showfit, int modelDegree, double surfaceNormalWeight) {
	// Returns the residual reported by the profile fit. When showfit is true the fit runs in the
	// shared poly2d window and replaces what it showed.
	Point2d[] proj_points = null;
	Vector2d[] proj_vecs = null;
	Vector pts_and_norms = radiusHeightProjection(coordinates, normals, axispt1, axispt2);
	proj_points = (Point2d[])pts_and_norms.elementAt(0);
	proj_vecs = (Vector2d[])pts_and_norms.elementAt(1);
	Curve2D newcurve = new Curve2D();
	newcurve.setPoints(proj_points);
	newcurve.setNormals(proj_vecs);	
	double residual = 0;
	double gradientWeight = surfaceNormalWeight;
	ImplicitPolynomial2D IP2D = null;
	ImplicitPolynomial fit2Dpoly = null;	    
	if (showfit) {
	    if (poly2d == null) {
		poly2d = new Fit2DApplet();
	    }
	    poly2d.clear();
	    poly2d.addCurve2D("Profile Curve Solution", newcurve);
	    Vector paramv = new Vector();
	    paramv.addElement(new Parameter("Gradient Weight :", new Double(gradientWeight).toString()));
	    paramv.addElement(new Parameter("Angle Weight :", "5.0"));
	    paramv.addElement(new Parameter("Ridge Regression Parameter :", "0.0001"));
	    PolynomialFit polyFit = new PolynomialFit();
	    poly2d.fitSequential(modelDegree, 4, paramv, 1);	
	    newcurve = poly2d.getCurve2D(1);
	    IP2D = (ImplicitPolynomial2D)newcurve.getPolynomials().elementAt(0);
	    residual = IP2D.getResidual();
	}
	else {
	    ImplicitPolynomialFit IPFitter = new ImplicitPolynomialFit();
	    Matrix pData = new Matrix(proj_points.length,2);
	    for (int i = 0; i < proj_points.length; i++) {
		Point2d pt = proj_points[i];
		pData.data[i][0] = pt.x;
		pData.data[i][1] = pt.y;
	    }
	    Matrix nData = new Matrix(proj_vecs.length,2);
	    for (int i = 0; i < proj_vecs.length; i++) {
		Vector2d norm = proj_vecs[i];
		nData.data[i][0] = norm.x;
		nData.data[i][1] = norm.y;
	    }
	    
	    IP2D = new ImplicitPolynomial2D (IPFitter.gradientOneWeightedFit(pData, nData, gradientWeight, modelDegree));
	    residual = IP2D.getResidual();
	}

	return (residual);
    }

    public Point3d[] estimateAxisParametersGradientDescent (Point3d[] coordinates, Vector3f[] normals, 
                   double[] ptInit, int MAXITER1, int modelDegree, double surfaceNormalWeight) {
	double   EPSILON = 1e-12;
	Random randVal = new Random();
	Vector data = new Vector();
	data.add(coordinates);
	data.add(normals);
	
	int ndim2 = 4;
	Matrix initialPoint = new Matrix(ndim2,1);
	for (int i = 0; i < ndim2; i++) {
	    initialPoint.data[i][0] = ptInit[i];
	}	
	// The profile curve is fitted once, from the initial axis, and then held fixed during
	// registration.
	ImplicitPolynomial initialProfileCurve = fitModel(data,  initialPoint, modelDegree, surfaceNormalWeight);

	// very hard to get a registration that works well without using a decent initialization of the Transformation matrix
	// T1 me be better obtained by first calling registerPointSetsSVD 
	PointToSurfaceRegistration ptMatcher = new PointToSurfaceRegistration();
	Matrix T1 = null;
	int decimate = 1;
	Matrix dataPoints = new Matrix(coordinates.length/decimate,3);
	Matrix dataNormals = new Matrix(coordinates.length/decimate,3);
	for (int i = 0; i < dataPoints.getRows(); i++) {
	    dataPoints.data[i][0] = coordinates[i*decimate].x;
	    dataPoints.data[i][1] = coordinates[i*decimate].y;
	    dataPoints.data[i][2] = coordinates[i*decimate].z;
	    dataNormals.data[i][0] = normals[i*decimate].x;
	    dataNormals.data[i][1] = normals[i*decimate].y;
	    dataNormals.data[i][2] = normals[i*decimate].z;
	}
	
	Point3d centroid = PolynomialFit.data_center3D(coordinates);
	Point3d[] axispts = parameterToAxisPoints1(ptInit, centroid);
	Matrix origin_M = new Matrix(3, 1);
        Matrix axisDir = new Matrix(3, 1);
	origin_M.data[0][0] = axispts[0].x;
	origin_M.data[1][0] = axispts[0].y;
	origin_M.data[2][0] = axispts[0].z;
	// axisDir points from axispts[1] toward axispts[0] and is scaled to unit length.
	axisDir.data[0][0] = axispts[0].x - axispts[1].x;
	axisDir.data[1][0] = axispts[0].y - axispts[1].y;
	axisDir.data[2][0] = axispts[0].z - axispts[1].z;
	axisDir = axisDir.scale(1.0 / Math.sqrt(Matrix.multiply(axisDir.transpose(), axisDir).data[0][0]));
	T1 = ptMatcher.register3DPointSetTo2DProfileCurve(dataPoints, 
							      dataNormals, 
							      origin_M, 
							      axisDir,
							      initialProfileCurve, 
							      MAXITER1);

	System.out.println("T = [" + T1 + "]");

	Matrix axisptsMatrix = new Matrix(2,3);
	Matrix axisptsMatrixTransformed = new Matrix(2,3);
	for (int i = 0; i < 2; i++) {
	    axisptsMatrix.data[i][0] = axispts[i].x;
	    axisptsMatrix.data[i][1] = axispts[i].y;
	    axisptsMatrix.data[i][2] = axispts[i].z;
	}
	// T1 is applied to the data, so the axis is moved by its inverse to express the same relation
	// in the original data frame.
	Matrix iT1 = T1.invert();	
	PointToSurfaceRegistration.computeTransformedPoints(axisptsMatrix, iT1, axisptsMatrixTransformed);
	for (int i = 0; i < 2; i++) {
	    axispts[i].x = axisptsMatrixTransformed.data[i][0];
	    axispts[i].y = axisptsMatrixTransformed.data[i][1];
	    axispts[i].z = axisptsMatrixTransformed.data[i][2];
	}

	evaluateErrorFunctional(coordinates, normals, axispts[0], axispts[1], modelDegree, surfaceNormalWeight, 0, true);
	return (axispts);
    }


    public Point3d[] estimateAxisParametersLevenbergMarquardt (Point3d[] coordinates, Vector3f[] normals, 
                   double[] ptInit, int num_iter, int modelDegree, double surfaceNormalWeight) {
	int ndim2 = 4;
	
	// very hard to get a registration that works well without using a decent initialization of the Transformation matrix
	// T1 me be better obtained by first calling registerPointSetsSVD 
	PointToSurfaceRegistration ptMatcher = new PointToSurfaceRegistration();
	Matrix T1 = null;
	int decimate = 1;
	Matrix dataPoints = new Matrix(coordinates.length/decimate,3);
	Matrix dataNormals = new Matrix(coordinates.length/decimate,3);
	for (int i = 0; i < dataPoints.getRows(); i++) {
	    dataPoints.data[i][0] = coordinates[i*decimate].x;
	    dataPoints.data[i][1] = coordinates[i*decimate].y;
	    dataPoints.data[i][2] = coordinates[i*decimate].z;
	    dataNormals.data[i][0] = normals[i*decimate].x;
	    dataNormals.data[i][1] = normals[i*decimate].y;
	    dataNormals.data[i][2] = normals[i*decimate].z;
	}
	
	Point3d centroid = PolynomialFit.data_center3D(coordinates);
	Point3d[] axispts = parameterToAxisPoints1(ptInit, centroid);
	Matrix origin_M = new Matrix(3, 1);
        Matrix axisDir = new Matrix(3, 1);
	// Each outer pass refits the profile to the current axis and then runs a short five-step
	// registration.
	int MAXITER = 5;
	for (int iter = 0; iter < num_iter; iter++) {
	    origin_M.data[0][0] = axispts[0].x;
	    origin_M.data[1][0] = axispts[0].y;
	    origin_M.data[2][0] = axispts[0].z;
	    axisDir.data[0][0] = axispts[0].x - axispts[1].x;
	    axisDir.data[1][0] = axispts[0].y - axispts[1].y;
	    axisDir.data[2][0] = axispts[0].z - axispts[1].z;
	    axisDir = axisDir.scale(1.0 / Math.sqrt(Matrix.multiply(axisDir.transpose(), axisDir).data[0][0]));

	    // The profile curve is refitted every pass from the axis moved in the previous pass.
	    ImplicitPolynomial initialProfileCurve = fitModel(coordinates, normals, axispts,  modelDegree, surfaceNormalWeight);
	    T1 = ptMatcher.register3DPointSetTo2DProfileCurve(dataPoints, 
							  dataNormals, 
							  origin_M, 
							  axisDir,
							  initialProfileCurve, 
							  MAXITER);
	    
	    System.out.println("T = [" + T1 + "]");
	    
	    Matrix axisptsMatrix = new Matrix(2,3);
	    Matrix axisptsMatrixTransformed = new Matrix(2,3);
	    for (int i = 0; i < 2; i++) {
		axisptsMatrix.data[i][0] = axispts[i].x;
		axisptsMatrix.data[i][1] = axispts[i].y;
		axisptsMatrix.data[i][2] = axispts[i].z;
	    }
	    Matrix iT1 = T1.invert();	
	    PointToSurfaceRegistration.computeTransformedPoints(axisptsMatrix, iT1, axisptsMatrixTransformed);
	    for (int i = 0; i < 2; i++) {
		axispts[i].x = axisptsMatrixTransformed.data[i][0];
		axispts[i].y = axisptsMatrixTransformed.data[i][1];
		axispts[i].z = axisptsMatrixTransformed.data[i][2];
	    }
	}

	

	evaluateErrorFunctional(coordinates, normals, axispts[0], axispts[1], modelDegree, surfaceNormalWeight, 0, true);
	return (axispts);
    }
    
    
    /** Translate the values of the matrix WRT to the mean of the data such that the mean is at the origin 
     */
    public Matrix translateData(Matrix dataMatrix, Matrix affineTransform) {
	// Subtracts each column mean. When affineTransform is supplied, its last column receives minus
	// the means.
	Matrix columnAvg = Matrix.getColumnAverage(dataMatrix);
	Matrix translatedData = new Matrix(dataMatrix.getRows(), dataMatrix.getColumns());
	// translate data, the section given to translated data matrix is equal to the input data minus the mean 
	for (int i = 0 ; i < dataMatrix.getRows(); i++) {
	    for (int j = 0 ; j < dataMatrix.getColumns(); j++) {
		translatedData.data[i][j] = dataMatrix.data[i][j]-columnAvg.data[0][j];
	    }
	}
	// A matrix created here is local and is not returned; only a caller-supplied matrix carries
	// the translation out.
	if (affineTransform == null) {
	    affineTransform = new Matrix(dataMatrix.getColumns()+1,dataMatrix.getColumns()+1);
	    for (int i = 0; i < dataMatrix.getColumns()+1; i++) {
		affineTransform.data[i][i] = 1;
	    } 
	}
	for (int i = 0; i < columnAvg.getColumns(); i++) {
	    // build up the last column of the affine matrix 
	    affineTransform.data[i][columnAvg.getColumns()] = -columnAvg.data[0][i];
	}
	return (translatedData);
    }
    
    /** Compute a scalar that reduces the range of all the data in a matrix to a range of unit vectors 
     */
    public Matrix scaleData(Matrix dataMatrix, Matrix affineTransform) {
	Matrix scaledData = new Matrix(dataMatrix.getRows(), dataMatrix.getColumns());
	// MtM/(n-1) is a covariance only when the data are already centred, for example by
	// translateData.
	Matrix covarianceMatrix = dataMatrix.multiply_MtM();
	covarianceMatrix = covarianceMatrix.scale(1.0/(double)(dataMatrix.getRows()-1)); 
	double r = -1.0;
	
	// for eigenvalue k, the amount left to reduce = (eigenvalue[k]/eigenvalue0)^0.5, assuming all eigenvalues are positive (which they should be)
	// the reduction that is needed is the average off all eigenvector values 
	Matrix[] eigenval_eigenvec = covarianceMatrix.getSymmetricEigenValuesandVectors();
	
	// r is the mean of the square roots of the eigenvalues. For eigenvalues 4, 9 and 16 it is (2 +
	// 3 + 4)/3 = 3.
	double diagsum = 0;
	for (int i = 0; i < eigenval_eigenvec[0].getColumns(); i++) {
	    diagsum = diagsum + Math.sqrt(eigenval_eigenvec[0].data[0][i]);
	}
	diagsum = diagsum/(double)(eigenval_eigenvec[0].getColumns());
	r = diagsum;
	
	for (int i = 0 ; i < dataMatrix.getRows(); i++) {
	    for (int j = 0 ; j < dataMatrix.getColumns(); j++)  {
		scaledData.data[i][j] = dataMatrix.data[i][j]/r;
	    }
	}
	
	if (affineTransform == null) {
	    affineTransform = new Matrix(dataMatrix.getColumns()+1,
					 dataMatrix.getColumns()+1);
	    
	    for (int i = 0; i < dataMatrix.getColumns()+1; i++) {
		affineTransform.data[i][i] = 1;
	    } 
	}
	
	// Every entry is divided by r, including the translation column and the bottom row of the
	// affine matrix.
	for (int i = 0; i <affineTransform.getRows(); i++) {
	    for (int j = 0; j < affineTransform.getColumns(); j++) {
		affineTransform.data[i][j] = affineTransform.data[i][j] * (1.0/r);
	    }
	}
	
	return (scaledData);
	
    }   

    public ImplicitPolynomial fitModel(Vector data, Matrix parameterVector, int modelDegree, double surfaceNormalWeight) {
	Point3d[] coordinates = (Point3d[])data.elementAt(0);
	Vector3f[] normals =    (Vector3f[])data.elementAt(1);
	double[] paramvec = new double[parameterVector.getRows()];
	for (int i = 0; i < parameterVector.getRows(); i++) {
	    paramvec[i] = parameterVector.data[i][0];
	}
	Point3d centroid = PolynomialFit.data_center3D(coordinates);
	// The centroid is recomputed from the data, and the axis is anchored by the perpendicular foot
	// from that centroid.
	Point3d[] axispts = parameterToAxisPoints1(paramvec, centroid);
	return fitModel(coordinates, normals, axispts, modelDegree, surfaceNormalWeight);
    }

    public static ImplicitPolynomial fitModel(Point3d[] coordinates, Vector3f[] normals, Point3d[] axispts, int modelDegree, double surfaceNormalWeight) {
	Point2d[] proj_points = null;
	Vector2d[] proj_vecs = null;
	Vector pts_and_norms = radiusHeightProjection(coordinates, normals, axispts[0], axispts[1]);
	proj_points = (Point2d[])pts_and_norms.elementAt(0);
	proj_vecs = (Vector2d[])pts_and_norms.elementAt(1);
	// Prints the number of points being fitted; here the fit always goes through the shared
	// display window.
	System.out.println("Number of points = " + proj_points.length);
	Curve2D newcurve = new Curve2D();
	newcurve.setPoints(proj_points);
	newcurve.setNormals(proj_vecs);	
	double residual = 0;
	double gradientWeight = surfaceNormalWeight;
	boolean showfit = true;
	ImplicitPolynomial2D IP2D = null;
	ImplicitPolynomial fit2Dpoly = null;	    
	if (showfit) {
	    if (poly2d == null) {
		poly2d = new Fit2DApplet();
	    }
	    poly2d.clear();
	    poly2d.addCurve2D("Profile Curve Solution", newcurve);
	    Vector paramv = new Vector();
	    paramv.addElement(new Parameter("Gradient Weight :", new Double(gradientWeight).toString()));
	    paramv.addElement(new Parameter("Angle Weight :", "5.0"));
	    paramv.addElement(new Parameter("Ridge Regression Parameter :", "0.0001"));
	    PolynomialFit polyFit = new PolynomialFit();
	    poly2d.fitSequential(modelDegree, 4, paramv, 1);	
	    newcurve = poly2d.getCurve2D(1);
	    IP2D = (ImplicitPolynomial2D)newcurve.getPolynomials().elementAt(0);
	    double[] paramvec = IP2D.getCoefficients();	    
	    residual = IP2D.getResidual();
	}
	else {
	    ImplicitPolynomialFit IPFitter = new ImplicitPolynomialFit();
	    Matrix pData = new Matrix(proj_points.length,2);
	    for (int i = 0; i < proj_points.length; i++) {
		Point2d pt = proj_points[i];
		pData.data[i][0] = pt.x;
		pData.data[i][1] = pt.y;
	    }
	    Matrix nData = new Matrix(proj_vecs.length,2);
	    for (int i = 0; i < proj_vecs.length; i++) {
		Vector2d norm = proj_vecs[i];
		nData.data[i][0] = norm.x;
		nData.data[i][1] = norm.y;
	    }
	    
	    IP2D = new ImplicitPolynomial2D (IPFitter.gradientOneWeightedFit(pData, nData, gradientWeight, modelDegree));
	    residual = IP2D.getResidual();
	}

	return IP2D;
    }

    public static ImplicitPolynomial fitModelForMatching(Point3d[] coordinates, Vector3f[] normals, Point3d[] axispts, Matrix zMaxMin, boolean showfit, int modelDegree, double surfaceNormalWeight) {
	Point2d[] proj_points = null;
	Vector2d[] proj_vecs = null;
	Vector pts_and_norms = radiusHeightProjection(coordinates, normals, axispts[0], axispts[1]);
	proj_points = (Point2d[])pts_and_norms.elementAt(0);
	// zMaxMin is widened in place: row 0 holds the largest height seen and row 1 the smallest.
	// Pass in starting values that any real height will replace.
	for (int i = 0; i < proj_points.length; i++) {
	    if (zMaxMin.data[0][0] < proj_points[i].y) {
		zMaxMin.data[0][0] = proj_points[i].y;
	    }
	    if (zMaxMin.data[1][0] > proj_points[i].y) {
		zMaxMin.data[1][0] = proj_points[i].y;
	    }
	}
	proj_vecs = (Vector2d[])pts_and_norms.elementAt(1);
	Curve2D newcurve = new Curve2D();
	newcurve.setPoints(proj_points);
	newcurve.setNormals(proj_vecs);	
	double residual = 0;
	double gradientWeight = surfaceNormalWeight;
	ImplicitPolynomial2D IP2D = null;
	ImplicitPolynomial fit2Dpoly = null;	    
	if (showfit) {
	    if (poly2d == null) {
		poly2d = new Fit2DApplet();
	    }
	    poly2d.clear();
	    poly2d.addCurve2D("Profile Curve Solution", newcurve);
	    Vector paramv = new Vector();
	    paramv.addElement(new Parameter("Gradient Weight :", new Double(gradientWeight).toString()));
	    paramv.addElement(new Parameter("Angle Weight :", "5.0"));
	    paramv.addElement(new Parameter("Ridge Regression Parameter :", "0.0001"));
	    PolynomialFit polyFit = new PolynomialFit();
	    poly2d.fitSequential(modelDegree, 4, paramv, 1);	
	    newcurve = poly2d.getCurve2D(1);
	    IP2D = (ImplicitPolynomial2D)newcurve.getPolynomials().elementAt(0);
	    double[] paramvec = IP2D.getCoefficients();	    
	    residual = IP2D.getResidual();
	}
	else {
	    ImplicitPolynomialFit IPFitter = new ImplicitPolynomialFit();
	    Matrix pData = new Matrix(proj_points.length,2);
	    for (int i = 0; i < proj_points.length; i++) {
		Point2d pt = proj_points[i];
		pData.data[i][0] = pt.x;
		pData.data[i][1] = pt.y;
	    }
	    Matrix nData = new Matrix(proj_vecs.length,2);
	    for (int i = 0; i < proj_vecs.length; i++) {
		Vector2d norm = proj_vecs[i];
		nData.data[i][0] = norm.x;
		nData.data[i][1] = norm.y;
	    }
	    
	    IP2D = new ImplicitPolynomial2D (IPFitter.gradientOneWeightedFit(pData, nData, gradientWeight, modelDegree));
	    residual = IP2D.getResidual();
	}

	return IP2D;
    }
    /**
       Convert the parameter vector estimates to two point representing an axis of symmetry. 
       Then translate the data to the axis points, and record the mapping 
       that aligns the axis with the z-axis.
       Fit the polynomial model to the 2D data.
       Convert the 2D model fit into 3D axially symmetric model.
    */
    public ImplicitPolynomial convertProfileCurveToAxiallySymmetricSurface(ImplicitPolynomial profileCurve) {
	boolean optVerbose =false;
	double[] coeffs2D =      profileCurve.getCoefficients();
	int degree2D =           profileCurve.getDegree();
	PolynomialFit pfit = new PolynomialFit();
	
	// Coefficients follow the order of total degree j, then k from 0 to j, for the term x^(j-k)
	// y^k.
	int monom = 0;
	if (optVerbose) {
	    System.out.println("2D polynomial");
	    for (int j = 0; j <= degree2D; j++) {
		for (int k = 0; k <= j; k++) {
		    System.out.println(coeffs2D[monom++] + " x^" + (j-k) + "y^" + k);
		}
	    }
	}
	// Splits the profile P into an even part E, left in coeffs2D, and an odd part in x, negated,
	// in oddcoeffs2D.
	double oddcoeffs2D[] = new double[coeffs2D.length];
	monom = 0;
	for (int j = 0; j <= degree2D; j++) {
	    for (int k = 0; k <= j; k++) {
		if ((j-k)%2 == 1) {
		    oddcoeffs2D[ImplicitPolynomial2D.getMonomialIndex(j-k,k)] = -coeffs2D[monom];
		    coeffs2D[monom] = 0.0;
		}
		monom++;
	    }
	}

	// this converts a 2D poly into a 3D poly
	double[] RHS_squared = ImplicitPolynomial2D.multiply2Dpolynomials(degree2D, coeffs2D, degree2D, coeffs2D);
	// E^2 - O^2 contains only even powers of x, so x^2 can be replaced by the radial term to give
	// a surface of revolution.
	double[] LHS_squared = ImplicitPolynomial2D.multiply2Dpolynomials(degree2D, oddcoeffs2D, degree2D, oddcoeffs2D);
	for (int j = 0; j < LHS_squared.length; j++) {
	    LHS_squared[j] = -LHS_squared[j];
	}

	monom = 0;
	Matrix coeffs3DMatrix;
	Matrix mtx = new Matrix(RHS_squared.length,1);
	for (int m = 0; m <= degree2D*2; m++) {
	    for (int n = 0; n <= m; n++) {
		int xpow = m-n;
		int ypow = n;
		if (xpow > 0 && xpow % 2 == 0) {
		    // Moves the coefficient of x^(2k) y^n to the slot for x^k y^n. The target index is
		    // always below monom, so the slot has already been visited and is not moved twice.
		    RHS_squared[ImplicitPolynomial2D.getMonomialIndex(xpow/2,ypow)] = RHS_squared[monom];
		    RHS_squared[monom] = 0.0;
		}
		monom++;
	    }
	}
	monom = 0;
	for (int m = 0; m <= degree2D*2; m++) {
	    for (int n = 0; n <= m; n++) {
		int xpow = m-n;
		int ypow = n;
		if (xpow > 0 && xpow % 2 == 0) {
		    // Adds the negated odd square to the same compacted slot.
		    RHS_squared[ImplicitPolynomial2D.getMonomialIndex(xpow/2,ypow)] += LHS_squared[ImplicitPolynomial2D.getMonomialIndex(xpow,ypow)];		
		}
		monom++;
	    }
	}

	// The degree doubles: a degree-2 profile gives a degree-4 surface.
	int degree3D = 2 * degree2D;
	coeffs3DMatrix = pfit.computeSymmetric3DCoefficients(degree2D, RHS_squared);
	double[] coeffs3D = new double[coeffs3DMatrix.getRows()];
	for (int m = 0; m < coeffs3DMatrix.getRows(); m++) {
	    coeffs3D[m] = coeffs3DMatrix.data[m][0];
	}
	
	if (optVerbose) {
	    System.out.println("3D polynomial");
	    for (int m = 0; m < coeffs3DMatrix.getRows(); m++) {
		System.out.println("M[" + m + "] = "+ coeffs3D[m]);
	    }
	}
	ImplicitPolynomial axiallySymmetricSurface = new ImplicitPolynomial(coeffs3D, 3, degree3D);
	return (axiallySymmetricSurface);
    }

    // use transform matrix so it easier to do other maniplulations of the data right afterwards
    public Matrix  computeZAxisToDataTransformation(Point3d origin, Vector3d axis) {
	// compute the transform of the z axis to the data 
	Vector3d zAxis = new Vector3d(0,0,1);
	Vector3d rotationAxis = new Vector3d();
	// The rotation turns axis onto +z about their common perpendicular.
	double angle = axis.angle(zAxis);
	rotationAxis.cross(axis, zAxis);
	rotationAxis.normalize();
	AxisAngle4d arotation = new AxisAngle4d(rotationAxis, angle);
	Quat4d qrotation = new Quat4d();
	qrotation.set(arotation);

	Transform3D T3D = new Transform3D();
	T3D.setRotation(qrotation);

	// The translation is the rotated negative origin, so the origin maps to (0, 0, 0) after
	// rotation.
	Vector3d translation = new Vector3d(origin);
	translation.negate();
	T3D.transform(translation);
	T3D.setTranslation(translation);
	Matrix T = Java3DUtils.convertTransform3DToMatrix(T3D);
	return (T);
    }

    public Shape3D tesselatePolynomialModel(Point3d[] coordinates, ImplicitPolynomial axiallySymmetricSurface) {
	SurfaceGenerator tsurf = new SurfaceGenerator();
	Vector3d YAxis = new Vector3d(0,0,1);

	// use the ranges of the data to constrain the bounds.
	Point3d boundMax = new Point3d();
	Point3d boundMin = new Point3d();
	Point3d dataCenterXYZ = new Point3d();

	boundMax = Java3DUtils.getMaxXYZ(coordinates);
	boundMin = Java3DUtils.getMinXYZ(coordinates);
	dataCenterXYZ = Java3DUtils.getDataCenterXYZ(coordinates);

        // The voxel edge is the sum of the extents divided by 80. Extents of 10, 20 and 50 give a
        // cube size of 1.
        double cubesize = ((boundMax.x - boundMin.x)+(boundMax.y - boundMin.y)+(boundMax.z - boundMin.z))/80.0;
        double tolerance = 0.0; // what values should consistute a surface intersection? 
	IndexedTriangleArray itris;	
	Tesselator surfacegen = new Tesselator();

	double[] coeffs3D = axiallySymmetricSurface.getCoefficients(); // what are the coefficients?
	int degree3D = axiallySymmetricSurface.order;    
	itris = surfacegen.Tesselate(degree3D, coeffs3D, cubesize, boundMin, boundMax, dataCenterXYZ, tolerance, true);
	Shape3D surfaceshape = new DynamicShape3D();
	Java3DUtils.setStandardPermissions(surfaceshape);
	surfaceshape.setGeometry(itris);

	System.out.println("Done tesselating surface.");
	return (surfaceshape);
    }
    
    /**
       evaluate the error functional for the parameter vector estimates. 
       The fit error is the sum squared of the difference in normal directions
       and the distance orthogonal to those normal directions of each data 
       point from the fitted model. 
    */
    @Override
    public double evaluateErrorFunctional(Vector data, Matrix parameterVector) {
	// Uses the mapping of the parameterset and centroid the caller stored in cells 4 and 5.
	int parameterset = ((Integer)data.elementAt(4)).intValue();
	Point3d centroid = (Point3d)data.elementAt(5);
	Point3d[] coordinates = (Point3d[])data.elementAt(0);
	Vector3f[] normals =    (Vector3f[])data.elementAt(1);
	double[] paramvec = new double[parameterVector.getRows()];
	for (int i = 0; i < parameterVector.getRows(); i++) {
	    paramvec[i] = parameterVector.data[i][0];
	}
	Point3d[] axispts;
	if (parameterset == 0) {
	     axispts  = parameterToAxisPoints(paramvec, centroid);
	}
	else {
	     axispts = parameterToAxisPoints0(paramvec);
	}
        int modelDegree = ((Integer)data.elementAt(2)).intValue();
	double surfaceNormalWeight =  ((Double)data.elementAt(3)).doubleValue();
	return (evaluateErrorFunctional(coordinates, normals, axispts[0], axispts[1], modelDegree, surfaceNormalWeight, 0, false));
    }

    /**
       evaluate the error functional for two point representing an axis of symmetry. 
       The fit error is the sum squared of the difference in normal directions
       and the distance orthogonal to those normal directions of each data 
       point from the fitted model. 
    */
    public static double evaluateErrorFunctional(Point3d[] coordinates, Vector3f[] normals, Point3d axispt1, Point3d axispt2, int modelDegree, double surfaceNormalWeight, int verbosity, boolean showfit) {
	Point2d[] proj_points = null;
	Vector2d[] proj_vecs = null;
	Vector pts_and_norms = radiusHeightProjection(coordinates, normals, axispt1, axispt2);
	proj_points = (Point2d[])pts_and_norms.elementAt(0);
	proj_vecs = (Vector2d[])pts_and_norms.elementAt(1);
	Curve2D newcurve = new Curve2D();
	newcurve.setPoints(proj_points);
	newcurve.setNormals(proj_vecs);	
	
	double residual = 0;
	double gradientWeight = surfaceNormalWeight;
	if (showfit) {
	    if (poly2d == null) {
		poly2d = new Fit2DApplet();
	    }
	    poly2d.clear();
	    poly2d.addCurve2D("Profile Data", newcurve);
	    Vector paramv = new Vector();
	    paramv.addElement(new Parameter("Gradient Weight :", new Double(gradientWeight).toString()));
	    paramv.addElement(new Parameter("Angle Weight :", "5.0"));
	    paramv.addElement(new Parameter("Ridge Regression Parameter :", "0.00001"));
	    PolynomialFit polyFit = new PolynomialFit();
	    poly2d.fitSequential(modelDegree, 4, paramv, 1);	
	    newcurve = poly2d.getCurve2D(1);
	    ImplicitPolynomial2D IP2D = (ImplicitPolynomial2D)newcurve.getPolynomials().elementAt(0);
	    double[] paramvec = IP2D.getCoefficients();
	    residual = IP2D.getResidual();
	}
	else {
	    ImplicitPolynomialFit IPFitter = new ImplicitPolynomialFit();
	    Matrix pData = new Matrix(proj_points.length,2);
	    for (int i = 0; i < proj_points.length; i++) {
		Point2d pt = proj_points[i];
		pData.data[i][0] = pt.x;
		pData.data[i][1] = pt.y;
	    }
	    Matrix nData = new Matrix(proj_vecs.length,2);
	    for (int i = 0; i < proj_vecs.length; i++) {
		Vector2d norm = proj_vecs[i];
		nData.data[i][0] = norm.x;
		nData.data[i][1] = norm.y;
	    }
	    
	    ImplicitPolynomial2D IP2D = new ImplicitPolynomial2D (IPFitter.gradientOneWeightedFit(pData, nData, gradientWeight, modelDegree));
	    double[] paramvec = IP2D.getCoefficients();
	    residual = IP2D.getResidual();
	}
	
	return (residual);
    }

    public static float[] computeParallelCurvatures(Shape3D curveShape, Point3d axispt1, Point3d axispt2) {
	float[] curvatures = null;
	Geometry geom = curveShape.getGeometry();
	if (geom instanceof GeometryArray) {
	    GeometryArray geomArray = (GeometryArray)geom;
	    // Returns null when the geometry is not a GeometryArray.
	    curvatures = new float[geomArray.getVertexCount()];
	    Point3d[] coordinates = new Point3d[geomArray.getVertexCount()];
	    for (int i = 0; i < coordinates.length; i++) {
		coordinates[i] = new Point3d();
	    }
	    Java3DGeometryUtils.universalGetCoordinates(coordinates, geomArray);
	    for (int i=0; i < coordinates.length; i++) {
		Vector3d radialVector = findRadialVector(coordinates[i], axispt1, axispt2);
		// value of the curvature is inverse of the radial distance
		curvatures[i] = 1.0f/(float)radialVector.length();
	    }
	}
	return (curvatures);
    }


    /** 
	Here is some technique which can help in obtaining good 
	starting transformations for a general point coordinate to a point coordinate
	in standard position. 
    */
    public static Transform3D getMeshToStandardPositionTransform(Point3d pt, Vector3d vec) {
	
	// theta1 turns vec into the xz plane; theta2 then turns it about y.
	double theta1 =  -Math.atan2(vec.y, vec.x);
	double theta2 =  Math.atan2(vec.x, vec.z);
	Transform3D transformVal1 = new Transform3D();
	// first rotate about the z axis 
	transformVal1.rotZ(theta1);
	Transform3D transformVal2 = new Transform3D();
	transformVal2.rotY(theta2);
	// Composed as Ry*Rz, so the z rotation is applied first.
	transformVal2.mul(transformVal1);

	Point3d newPt = new Point3d(pt);
	newPt.negate();
	// The translation -pt is set after the rotation and is added unrotated.
	transformVal2.setTranslation ( new Vector3d(newPt));
	return (transformVal2);
    }
    
    /**
       subtract vector of point from the orientation (from pt1 to pt2).
       remaining vector is from center of rotation to the point in question -->
       that vector is the radius of curvature (+ or - depending on direction).
       The origin is based on the projection of pt1 along the axis.
     */
    public static Vector3d findRadialVector(Point3d point, Point3d axispt1, Point3d axispt2) {
	// Returns the part of point - axispt1 that is perpendicular to the axis; its length is the
	// distance from the axis.
	Vector3d r = new Vector3d();
	Vector3d v = new Vector3d();
	Vector3d tmp = new Vector3d();
	v.sub(axispt2,axispt1);
	v.normalize();
	r.sub(point, axispt1);
	tmp.set(r);
	double scalef = tmp.dot(v);
	v.scale(scalef);
	r.sub(v);
	return (r);
    }


    /**
       Estimate the axis of symmetry for a point set by refining the 
       initial estimate using nelder mead downhill simplex.
    */
    public static Point3d[] estimateAxisofSymmetry(Point3d[] coordinates, Vector3f[] normals, 
			Point3d centroid,
			double[] ptInit,
			int parameterset,
			int modelDegree,
			double surfaceNormalWeight) {
	
	double[] paramvec = 
	    estimateAxisParameters(coordinates, normals, centroid, ptInit, parameterset, 
				   modelDegree, surfaceNormalWeight);	
	Point3d[] axispts;
	if (parameterset == 0) {
	     axispts  = parameterToAxisPoints(paramvec, centroid); 
	}
	else {
	     axispts = parameterToAxisPoints0(paramvec);
	}
	evaluateErrorFunctional(coordinates, normals, axispts[0], axispts[1], modelDegree, surfaceNormalWeight, 1, true);
	return (axispts);
    }
    
    /**
       Parameter vector estimation using nelder-mead simplex. 
       If parameterset is 1, the parameters are an x,y point in the z = 0 plane
       and the x,y slopes of the axis.
       If parameterset is 0, the parameters are an x offset and Euler angles 
       around the passed in centroid.
    */
    public static double[] estimateAxisParameters(Point3d[] coordinates, Vector3f[] normals, 
						  Point3d centroid, 
						  double[] ptInit,
						  int parameterset, 
						  int modelDegree, 
						  double surfaceNormalWeight) {

	// MAXITER counts evaluations through nfunk, not simplex moves.
	final int MAXITER = 100;
	final double EPSILON = 1.0e-12;	
	final double EPSILON_STOP = 1.0e-6;
	
	Random randVal = new Random();
	if (poly2d == null) {
	    poly2d = new Fit2DApplet();
	}
	PolynomialFit polyFit = new PolynomialFit();
	final int ndim2 = 4;
	
	final double ftol = EPSILON;
	double[] delta_paramvec = new double[ndim2];
	double[] paramvec_prev = new double[ndim2];
	double[] paramvec_cur = new double[ndim2];

	// now allocate for the paramvec and function values
	double[][] paramMatrix = new double[ndim2+1][ndim2];
	double[] y = new double[ndim2+1];
	// initialize the parameter matrix
	for (int i = 0; i < ndim2+1; i++) {
	    paramMatrix[i][0] = ptInit[0];
	    paramMatrix[i][1] = ptInit[1];
	    paramMatrix[i][2] = ptInit[2];
	    paramMatrix[i][3] = ptInit[3];
	    if (i > 0) {
		// randomly set some values around the first value
		for (int j = 0; j < 4; j++) {
		    paramMatrix[i][j] = paramMatrix[i][j] + ( randVal.nextDouble() - 0.5 )*paramMatrix[i][j];
		}
	    }
	}
	// calculate the initial weights
	for (int i = 0; i < ndim2+1; i++) {
	    double[] paramvec = new double[ndim2];
	    paramvec[0] = paramMatrix[i][0];
	    paramvec[1] = paramMatrix[i][1];
	    paramvec[2] = paramMatrix[i][2];
	    paramvec[3] = paramMatrix[i][3];
	    Point3d[] axispts;
	    if (parameterset == 0) {
		axispts  = parameterToAxisPoints(paramvec, centroid);
	    }
	    else {
		axispts = parameterToAxisPoints0(paramvec);
	    }
	    y[i] = evaluateErrorFunctional(coordinates, normals, axispts[0], axispts[1], modelDegree, surfaceNormalWeight, 0, true);
	}
	for (int i = 0; i < ndim2; i++) {
	    delta_paramvec[i] = 0.0;
	    paramvec_prev[i] = paramMatrix[0][i];
	    paramvec_cur[i] = 0.0;
	}

	final int mpts = ndim2+1;
	int ihi,ilo,inhi;
	double[] p_n = new double[ndim2];
	double rtol,sum,ytry;
	int i,j;
	int nfunk = 0;
	for (j = 0; j < ndim2; j++) {
	    sum = 0.0;
	    for (i = 0; i < mpts; i++) {
		sum = sum + paramMatrix[i][j];
	    }
	    p_n[j] = sum;
	}

	for (;;) {
	    ilo = 0;
	    // first determine the highest (worst), next-to-highest and the lowest (best)
	    if (y[0] > y[1]) {
		inhi = 1;
		ihi = 0;
	    }
	    else {
		inhi = 0;
		ihi = 1;		
	    }	    
	    for (i = 0; i < mpts; i++) {
		if (y[i] <= y[ilo]) {
		    ilo = i;
		}		    
		if (y[i] > y[ihi]) {
		    inhi = ihi;
		    ihi = i;
		}
		else if (y[i] > y[inhi] && i != ihi) {
		    inhi = i;
		}
	    }
	    // With the shrink step adding four at a time, nfunk can skip multiples of 50, so this
	    // message is not guaranteed at every 50.
	    if (nfunk%50 == 0) {
		System.out.println("Iteration " + nfunk + " out of " + MAXITER + " maximum iterations.");
	    }
	    // Relative spread between the worst and best simplex values; the search stops once they
	    // agree to within ftol relative to their size.
	    rtol = 2.0*Math.abs(y[ihi] - y[ilo])/(Math.abs(y[ihi]) + Math.abs(y[ilo]));
	    if (rtol < ftol) {
		moveToFirstRow(y, paramMatrix, ilo);
		System.out.println("Found solution within error tolerance.");
		break;
	    }
	    if (nfunk > MAXITER) {
		System.err.println("Too many iterations: "+nfunk+" !");
		break;
	    }
	    nfunk++;
	    double[] ptry = new double[ndim2];
	    double fac1 = 2.0/(double)(ndim2);
	    double fac2 = fac1 + 1.0;
	    for (j = 0; j < ndim2; j++) {
		// Reflection of the worst vertex through the centroid of the other four. p_n holds column
		// sums over all five vertices, so with fac1 = 0.5 and fac2 = 1.5 this gives 0.5*(S_other +
		// w) - 1.5*w = 2*(S_other/4) - w.
		ptry[j] = p_n[j]*fac1 - paramMatrix[ihi][j]*fac2;
	    }
	    
	    // what follows is a reflection of the simplex
	    Point3d[] axispts;
	    if (parameterset == 0) {
		axispts  = parameterToAxisPoints(ptry, centroid);
	    }
	    else {
		axispts = parameterToAxisPoints0(ptry);
	    }
	    ytry = evaluateErrorFunctional(coordinates, normals, axispts[0], axispts[1], modelDegree, surfaceNormalWeight, 0, true);
	    if (ytry < y[ihi]) {
		y[ihi] = ytry;
		for (j = 0; j < ndim2; j++) {
		    // p_n is kept as a running column sum: subtract the old vertex and add the new one, so
		    // the sums need not be recomputed.
		    p_n[j] = p_n[j] + ptry[j] - paramMatrix[ihi][j];
		    paramMatrix[ihi][j] = ptry[j];
		}
	    }
	    // what follows is a reflection and expansion by 2 of the simplex 
	    if (ytry <= y[ilo]) {
		// Expansion: row ihi now holds the reflected point r. With fac1 = -0.25 and fac2 = -2.25
		// the result is 2r - c, where c is the centroid of the other four, one more step past r.
		fac1 = -1.0/(double)(ndim2);
		fac2 = fac1 - 2.0;
		for (j = 0; j < ndim2; j++) {
		    ptry[j] = p_n[j]*fac1 - paramMatrix[ihi][j]*fac2;
		}

		if (parameterset == 0) {
		    axispts  = parameterToAxisPoints(ptry, centroid);
		}
		else {
		    axispts = parameterToAxisPoints0(ptry);
		}
		ytry = evaluateErrorFunctional(coordinates, normals, axispts[0], axispts[1], modelDegree, surfaceNormalWeight, 0, true);
		if (ytry < y[ihi]) {
		    y[ihi] = ytry;
		    for (j = 0; j < ndim2; j++) {
			p_n[j] = p_n[j] + ptry[j] - paramMatrix[ihi][j];
			paramMatrix[ihi][j] = ptry[j];
		    }
		}
	    }
	    // what follows is a contraction of the simplex
	    else if (ytry >= y[inhi]) {
		double ysave = y[ihi];
		// One-dimensional contraction: fac1 = 0.125 and fac2 = -0.375 give 0.5*c + 0.5*h, the
		// midpoint between the worst vertex and the centroid of the others.
		fac1 = 0.5/(double)(ndim2);
		fac2 = fac1 - 0.5;
		for (j = 0; j < ndim2; j++) {
		    ptry[j] = p_n[j]*fac1 - paramMatrix[ihi][j]*fac2;
		}
		if (parameterset == 0) {
		    axispts  = parameterToAxisPoints(ptry, centroid);
		}
		else {
		    axispts = parameterToAxisPoints0(ptry);
		}
		ytry = evaluateErrorFunctional(coordinates, normals, axispts[0], axispts[1], modelDegree, surfaceNormalWeight, 0, true);
		if (ytry < y[ihi]) {
		    y[ihi] = ytry;
		    for (j = 0; j < ndim2; j++) {
			p_n[j] = p_n[j] + ptry[j] - paramMatrix[ihi][j];
			paramMatrix[ihi][j] = ptry[j];
		    }
		}
		// if worse than original, then contract all simplex except for current best 
		if (ytry >= ysave) {
		    for (i = 0; i < mpts; i++) {
			if (i != ilo) {
			    // paramMatrix is the contracted simplex
			    for (j = 0; j < ndim2; j++) {
				// The chained assignment also writes the shrunk vertex into p_n so it can be
				// mapped to axis points. This overwrites the column sums, which is why they are
				// rebuilt below.
				paramMatrix[i][j] = p_n[j] = 0.5*(paramMatrix[i][j] + paramMatrix[ilo][j]);
			    }
			    if (parameterset == 0) {
				axispts  = parameterToAxisPoints(p_n, centroid);
			    }
			    else {
				axispts = parameterToAxisPoints0(p_n);
			    }
			    y[i] = evaluateErrorFunctional(coordinates, normals, axispts[0], axispts[1], modelDegree, surfaceNormalWeight, 0, true);
			}
		    }
		    // Counts the four extra evaluations of the shrink step against MAXITER.
		    nfunk = nfunk+ndim2;
		    for (j = 0; j < ndim2; j++) {
			sum = 0.0;
			for (i = 0; i < mpts; i++) {
			    sum += paramMatrix[i][j];
			}
			p_n[j] = sum;
		    }    
		}
	    }
	    for (i=0; i < ndim2; i++) {
		paramvec_cur[i] = paramMatrix[0][i];
	    }
	    for (i = 0; i < ndim2; i++) {
		delta_paramvec[i] = paramvec_cur[i] - paramvec_prev[i];
	    }
	    double dnorm = 0.0;
	    for (i = 0 ; i < ndim2; i++) {
		dnorm = dnorm + delta_paramvec[i]*delta_paramvec[i];
	    }	
	    // Only row 0 is watched. A zero change means that vertex was not touched this round, so
	    // that case does not stop the search.
	    if (dnorm > 0.0 && dnorm < EPSILON_STOP) {
		break;
	    }
	}
	ilo = 0;
	for (i = 1; i < mpts; i++) {
	    if (y[i] < y[ilo]) {
		ilo = i;
	    }
	}
	moveToFirstRow(y, paramMatrix, ilo);
	System.out.println("SOLUTION after "+nfunk+" algorithm iterations.\n"); 
	for (i = 0; i < ndim2; i++) {
	    System.out.println(paramMatrix[0][i] + " ");		
	}
	System.out.println("Error = " + y[0]);
	return paramMatrix[0];
    }

    /**
     * Swaps vertex ilo and its value y[ilo] with row 0, the vertex the simplex search returns.
     */
    private static void moveToFirstRow(double[] y, double[][] paramMatrix, int ilo) {
	double swap1 = y[0];
	y[0] = y[ilo];
	y[ilo] = swap1;
	for (int i = 0; i < paramMatrix[0].length; i++) {
	    double swap2 = paramMatrix[0][i];
	    paramMatrix[0][i] = paramMatrix[ilo][i];
	    paramMatrix[ilo][i] = swap2;
	}
    }

    /**
     * Each row holds the line of a normal, as (n x p, n). The constraint matrix selects the first
     * three entries.
     */
    public static double[] getPluckerSolution(Point3d[] coordinates, Vector3f[] normals, int solution_number) {
	double[] param_vec = null;
	Vector3d pointvec = new Vector3d();
	Vector3d plucker_vec = new Vector3d();
	Vector3d normal_vec = new Vector3d();
	Matrix quad_constraints = new Matrix(6,6);
	Matrix plucker_pts = new Matrix(coordinates.length,6);
	quad_constraints.clear();
	quad_constraints.data[0][0] = 1.0;
	quad_constraints.data[1][1] = 1.0;
	quad_constraints.data[2][2] = 1.0;
	for (int i = 0; i < coordinates.length; i++) {
	    pointvec.x = coordinates[i].x;
	    pointvec.y = coordinates[i].y;
	    pointvec.z = coordinates[i].z;
	    normal_vec.x = normals[i].x;
	    normal_vec.y = normals[i].y;
	    normal_vec.z = normals[i].z;
	    plucker_vec.cross(normal_vec, pointvec);
	    plucker_pts.data[i][3] = normal_vec.x;
	    plucker_pts.data[i][4] = normal_vec.y;
	    plucker_pts.data[i][5] = normal_vec.z;
	    plucker_pts.data[i][0] = plucker_vec.x;
	    plucker_pts.data[i][1] = plucker_vec.y;
	    plucker_pts.data[i][2] = plucker_vec.z;
	}
	Matrix plucker_scatter = plucker_pts.multiply_MtM();
	// solve the actual system. 

	Matrix iplucker = plucker_scatter.invert();
	Matrix iplucker_constraints = Matrix.multiply(iplucker, quad_constraints);
	Matrix uwv[] = iplucker_constraints.MAXsvd();
	uwv[0].scale(-1.0);

	int[] sval_indices = new int[3];
	for (int i = 0; i < 3; i++) {
	    sval_indices[i] = -1;
	}
	// Picks the index of the solution_number-th largest singular value, skipping indices already
	// chosen; sval_indices holds three entries, so solution_number must be 1 to 3.
	for (int j = 0; j < solution_number; j++) {
	    double max_sval = Integer.MIN_VALUE;
	    for (int i = 0; i < uwv[1].getColumns(); i++) {
		for (int k = 0; k <= j && k < sval_indices.length; k++) {
		    if (i == sval_indices[k]) {
			i = i+1;
			// Setting k to -1 restarts the inner scan, so the advanced i is checked against every
			// earlier pick.
			k = -1;// check again
		    }
		}
		if (i < uwv[1].getColumns() && uwv[1].data[i][i] > max_sval) {
		    max_sval = uwv[1].data[i][i];
		    sval_indices[j] = i;
		}
	    }
	}
	Matrix result_vector = new Matrix(uwv[0].getRows(), 1);
	for (int i = 0; i < result_vector.getRows(); i++) {
	    result_vector.data[i][0] = uwv[0].data[i][sval_indices[solution_number-1]];
	}

	Point3d[] axispts = new Point3d[2];
	axispts[0] = new Point3d();
	axispts[1] = new Point3d();
	
	plucker_vec.x = result_vector.data[0][0];
	plucker_vec.y = result_vector.data[1][0];
	plucker_vec.z = result_vector.data[2][0];
	pointvec.x = result_vector.data[3][0];
	pointvec.y = result_vector.data[4][0];
	pointvec.z = result_vector.data[5][0];	

	// q0 = (m x v)/|v|^2 is the point of the line nearest the origin.
	double scalef = 1.0/plucker_vec.dot(plucker_vec);

	Vector3d q0 = new Vector3d();
	q0.cross(pointvec,plucker_vec);   
	q0.scale(scalef);
	Vector3d v = new Vector3d(plucker_vec); 
	v.normalize();

	pointvec.set(q0);
	plucker_vec.set(v);

	System.out.println("v :" + v);
	System.out.println("q0 :" + q0);

 	param_vec = new double[6];
	param_vec[0] = pointvec.x;
	param_vec[1] = pointvec.y;
	param_vec[2] = pointvec.z;
	param_vec[3] = plucker_vec.x;
	param_vec[4] = plucker_vec.y;
	param_vec[5] = plucker_vec.z;

	return param_vec;
    }

    /**
       Estimate an axis of symmetry from the Plucker coordinates of the surface normal lines.
    */
    public Point3d[] estimateAxisofSymmetry2(Point3d[] coordinates, Vector3f[] normals, 
					     int modelDegree, double surfaceNormalWeight) {
	Vector3d pointvec = new Vector3d();
	Vector3d plucker_vec = new Vector3d();
	Vector3d normal_vec = new Vector3d();
	Matrix quad_constraints = new Matrix(6,6);
	Matrix plucker_pts = new Matrix(coordinates.length,6);
	quad_constraints.clear();
	quad_constraints.data[3][3] = 1.0;
	quad_constraints.data[4][4] = 1.0;
	quad_constraints.data[5][5] = 1.0;
	for (int i = 0; i < coordinates.length; i++) {
	    pointvec.x = coordinates[i].x;
	    pointvec.y = coordinates[i].y;
	    pointvec.z = coordinates[i].z;
	    normal_vec.x = normals[i].x;
	    normal_vec.y = normals[i].y;
	    normal_vec.z = normals[i].z;
	    plucker_vec.cross(pointvec, normal_vec);
	    plucker_pts.data[i][0] = normal_vec.x;
	    plucker_pts.data[i][1] = normal_vec.y;
	    plucker_pts.data[i][2] = normal_vec.z;
	    plucker_pts.data[i][3] = plucker_vec.x;
	    plucker_pts.data[i][4] = plucker_vec.y;
	    plucker_pts.data[i][5] = plucker_vec.z;
	}
	Matrix plucker_pts_t = plucker_pts.transpose();
	Matrix plucker_scatter = Matrix.multiply(plucker_pts_t, plucker_pts);
	// solve the actual system. 
	Matrix iplucker = plucker_scatter.invert();
	Matrix iplucker_constraints = Matrix.multiply(iplucker, quad_constraints);
	Matrix uwv[] = iplucker_constraints.MAXsvd();
	double max_sval = uwv[1].data[0][0];
	int sval_index = 0;
	for (int i = 1; i < uwv[1].getColumns(); i++) {
	    if (uwv[1].data[i][i] > max_sval) {
		max_sval = uwv[1].data[i][i];
		sval_index = i;
	    }
	}
	Matrix result_vector = new Matrix(uwv[0].getRows(), 1);
	for (int i = 0; i < result_vector.getRows(); i++) {
	    result_vector.data[i][0] = uwv[0].data[i][sval_index];
	}

	Point3d[] axispts = new Point3d[2];
	axispts[0] = new Point3d();
	axispts[1] = new Point3d();

	plucker_vec.x = result_vector.data[3][0];
	plucker_vec.y = result_vector.data[4][0];
	plucker_vec.z = result_vector.data[5][0];	
	pointvec.x = result_vector.data[0][0];
	pointvec.y = result_vector.data[1][0];
	pointvec.z = result_vector.data[2][0];

	double scalef = 1.0/plucker_vec.dot(plucker_vec);
	pointvec.cross (plucker_vec,pointvec);
	pointvec.scale(scalef);
	plucker_vec.normalize();
	System.out.println("v :" + plucker_vec);
	System.out.println("q0 :" + pointvec);

	// The second axis point is placed 25 units along the unit direction from q0.
	plucker_vec.scale(25.0);

	axispts[0].x = pointvec.x;
	axispts[0].y = pointvec.y;
	axispts[0].z = pointvec.z;
	axispts[1].set(plucker_vec);
	axispts[1].add(pointvec);

	evaluateErrorFunctional(coordinates, normals, axispts[0], axispts[1], modelDegree, surfaceNormalWeight, 1, true);

	return (axispts);
    }


    /**
       Estimate an axis of symmetry with the Powell method, starting from ptInit.
    */
    public Point3d[] estimateAxisofSymmetry1(Point3d[] coordinates, Vector3f[] normals, int solution_number,
					     double[] ptInit, int modelDegree, double surfaceNormalWeight) {
	
	Matrix dirs = new Matrix(ptInit.length, ptInit.length);
	for (int i = 0; i < ptInit.length; i++) {
	    dirs.data[i][i] = 1;
	}
	double ftol = 1.0e-5;

	// Static fields shared with linmin and f1dim must be set before powell runs.
	commoncoords = coordinates;
	commonnorms = normals;

	double[] finalPt = powell(ptInit, dirs, modelDegree, surfaceNormalWeight, ftol);
	Point3d axispt1 = new Point3d(0.0,0.0,0.0);
	Point3d axispt2 = new Point3d();
	axispt1.x += finalPt[0];
	axispt1.y += finalPt[1];
	double xslope = finalPt[2];
	double yslope = finalPt[3];
	
	// Direction from the x and y slopes per unit z, as used in the Powell error.
	axispt2.x = xslope;
	axispt2.y = yslope;
	axispt2.z = 1.0;	
	axispt2.x += finalPt[0];
	axispt2.y += finalPt[1];

	evaluateErrorFunctional(coordinates, normals, finalPt, modelDegree, surfaceNormalWeight, 1, true);
	System.out.println("Final Parameter Estimate : ");
	System.out.println("v: "+ axispt2);
	System.out.println("q0: "+ axispt1);	
	Point3d[] retvals = new Point3d[2];
	retvals[0] = new Point3d(axispt1);
	retvals[1] = new Point3d(axispt2);
	return retvals;
    }

    // these are shared by the powell line minimization
    static int ndim=-1;           // dimension of the fitting function
    static Point3d[] commoncoords;
    static Vector3f[] commonnorms;
    static double[]   ptcommon;   // constant pt
    static double[]   dircommon;  // direction vector

    // variables for use during iterations
    int powell_modelDegree;
    double powell_surfaceNormalWeight;
    /**
       Use the Powell method to test all the directions. 
    */    
    public double[] powell(double[] ptInit, Matrix dirs, int modelDegree, double surfaceNormalWeight, double ftol) {

 	// ptInit is updated in place by linmin and is also the returned array.
 	int n = ptInit.length;  // init weight array
	double[] pt = new double[n];  // double array to store previous ptInit vector
	double[] ptt= new double[n];
	double[] xit= new double[n];  // xit is a reference

	int ITMAX = 200;

	powell_modelDegree = modelDegree;
	powell_surfaceNormalWeight = surfaceNormalWeight;

	double residual = 
	    evaluateErrorFunctional(commoncoords, commonnorms, ptInit, modelDegree, surfaceNormalWeight, 1, true);

	for (int j=0; j < n; j++) {
	    pt[j] = ptInit[j];
	}
	
	for (int iter=0; ;iter++) { // go until error smaller than ftol
	    double fp = residual;   // record the weight before the change
	    int ibig = 0;
	    double del = 0.0;
	    double fptt;
	    for (int i = 0; i < n; i++) { // loop through all the vectors, store the info
		for (int j = 0; j < n; j++) {
		    xit[j] = dirs.data[j][i];
		}
		fptt = residual;    // initialize the change of function in a direction
		residual = linmin(ptInit, xit); // find the minimum
                // compare the different values, while they are going through the loop
		// store the absolute value of the weight array difference
		if (Math.abs(fptt - residual) > del) {
		    del = Math.abs(fptt - residual);
		    ibig = i;
		}
	    }
	    // Converged when one sweep lowers the residual by less than ftol relative to its size.
	    if (2.0*Math.abs(fp-residual) <= ftol * (Math.abs(fp)+Math.abs(residual))) {
		System.out.println("Converged to a solution in " + iter + " iterations.");
		return ptInit;
	    }
	    if (iter == ITMAX) {
		System.out.println("Too many iterations in routine POWELL");
		return ptInit;
	    }
	    for (int j = 0; j < n; j++) {
		// ptt is the point extrapolated past the new one: 2P - P0.
		ptt[j]= 2.0*ptInit[j] - pt[j];
		xit[j] = ptInit[j] - pt[j];
		pt[j]  = ptInit[j];
	    }
	    fptt = evaluateErrorFunctional(commoncoords, commonnorms, ptt, modelDegree, surfaceNormalWeight, 1, true);
	    if (fptt < fp) {
		// The new average direction replaces the direction of largest decrease only when this test
		// is negative.
		double t = 2.0*(fp-2.0*residual+fptt)*(fp-residual-del)*(fp-residual-del)-del*(fp-fptt)*(fp-fptt);
		if (t < 0.0) {
		    residual = linmin(ptInit, xit);
		    for (int j = 0; j < n; j++) {
			dirs.data[j][ibig]=xit[j];
		    }
		}
	    }
	    System.out.println("Powell iteration " + iter);
	}
    }

    public double linmin(double[] p, double[] xi) {
	double TOL=0.0002;
	ndim = p.length;              // init weights
	ptcommon = new double[ndim];
	dircommon = new double[ndim];

	int j;
	for (j=0; j < ndim; j++) {
	    ptcommon[j]  = p[j];
	    dircommon[j] = xi[j];	
	}

	// The bracket search starts from step lengths -pi, 0 and +pi.
	double ax = -Math.PI;
	double bx = 0.0;
	double cx = +Math.PI;

	double[] ax_bx_cx_fa_fb_fc = mnbrak(ax, bx, cx);
	ax = ax_bx_cx_fa_fb_fc[0];
	bx = ax_bx_cx_fa_fb_fc[1];
	cx = ax_bx_cx_fa_fb_fc[2];

	// find the minimum
	double[] fx_xmin = brent(ax, bx, cx, TOL);
	double residual = fx_xmin[0];
        double xmin = fx_xmin[1];

	// new point along direction xi from point p
	for (j = 0; j < ndim; j++) {
	    // xi is scaled to the actual step and p is moved, both in place.
	    xi[j] *= xmin;
	    p[j] += xi[j];
	}
	System.out.println("Minimized line.");
	return residual;
    }

    /**
     * Evaluates the error at ptcommon + x*dircommon.
     */
    public double f1dim(double x) {
	double[] xt = new double[ndim];
	for (int j = 0; j < ndim; j++) {
	    xt[j]=ptcommon[j]+x*dircommon[j];
	}
	double f = evaluateErrorFunctional(commoncoords, commonnorms, xt, powell_modelDegree, powell_surfaceNormalWeight, 1, true);
	return f;
    }
    
    /**
       Here is how you bracket the minimum. 
       Start with 3 points with f(b) lower than both f(a) and f(c).
       So we're searching in parabolic fashion for whatever is smaller in between a and c.
       We calculated the median value. 
    */
    public double[] mnbrak(double ax, double bx, double cx) {

	// GLIMIT caps a parabolic step at 100 times the last interval; TINY keeps the parabola
	// denominator away from zero.
	double GOLD = 1.618034; // defiing golden ratios
	double GLIMIT = 100.0;  
	double TINY = 1.0e-20;  
	double r,q,u,fu,ulim,sign,dum;
	double[] ax_bx_cx_fa_fb_fc = new double[6];	
	
	double fa = f1dim(ax); double fb = f1dim(bx); 
	// Orders the points so the search always runs downhill from a to b.
	if (fb > fa) { dum=ax; ax=bx; bx=dum; dum=fb; fb=fa; fa=dum; }
	cx=bx+GOLD*(bx-ax);
	
	double fc = f1dim(cx);	
	while (fb > fc) {
	    r=(bx-ax)*(fb-fc);
	    q=(bx-cx)*(fb-fa);
	    sign = (q-r) > 0.0 ? Math.abs(Math.max(Math.abs(q-r),TINY)) : -Math.abs(Math.max(Math.abs(q-r),TINY));
	    u=bx-((bx-cx)*q-(bx-ax)*r)/(2.0*sign);
	    ulim=bx+GLIMIT*(cx-bx);
	    if ((bx-u)*(u-cx) > 0.0) { // parabolic u is between b and c 
		fu=f1dim(u);
		if (fu < fc) { // got a minimum
		    ax=bx; bx=u; fa=fb;	fb=fu;
		    ax_bx_cx_fa_fb_fc[0] = ax; ax_bx_cx_fa_fb_fc[1] = bx; ax_bx_cx_fa_fb_fc[2] = cx;
		    ax_bx_cx_fa_fb_fc[3] = fa; ax_bx_cx_fa_fb_fc[4] = fb; ax_bx_cx_fa_fb_fc[5] = fc;
		    return ax_bx_cx_fa_fb_fc;
		} else if (fu > fb) { // got minimum between ax and u
		    cx=u;fc=fu;
		    ax_bx_cx_fa_fb_fc[0] = ax; ax_bx_cx_fa_fb_fc[1] = bx; ax_bx_cx_fa_fb_fc[2] = cx;
		    ax_bx_cx_fa_fb_fc[3] = fa; ax_bx_cx_fa_fb_fc[4] = fb; ax_bx_cx_fa_fb_fc[5] = fc;
		    return ax_bx_cx_fa_fb_fc;
		}
		u=cx+GOLD*(cx-bx); // parabolic fit was no uce, use default expansion 
		fu=f1dim(u);
	    } else if ((cx-u)*(u-ulim) > 0.0) { // parabolic fit is between c and its allowed limit
		fu=f1dim(u);
		if (fu < fc) {
		    bx=cx; cx=u; u=cx+GOLD*(cx-bx); fb=fc; fc=fu;
		    fu=f1dim(u);
		}
	    } else if ((u-ulim)*(ulim-cx) >= 0.0) { // limit parabolic u to maximum allowed value
		u=ulim;
		fu=f1dim(u);
	    } else {
		u=cx+GOLD*(cx-bx);
		fu=f1dim(u);
	    }
	    ax=bx; bx=cx; cx=u; fa=fb; fb=fc; fc=fu; // eliminate oldest point and continue 
	}
	ax_bx_cx_fa_fb_fc[0] = ax; ax_bx_cx_fa_fb_fc[1] = bx; ax_bx_cx_fa_fb_fc[2] = cx;
	ax_bx_cx_fa_fb_fc[3] = fa; ax_bx_cx_fa_fb_fc[4] = fb; ax_bx_cx_fa_fb_fc[5] = fc;
	return ax_bx_cx_fa_fb_fc;
    }

    public double[] brent(double ax, double bx, double cx, double tol) {
	int ITMAX = 100;
	// CGOLD is 1 minus the reciprocal of the golden ratio, the golden-section fraction.
	double CGOLD = 0.381966;
	// ZEPS keeps the tolerance positive when the minimum lies at x = 0.
	double ZEPS = 1.0e-10;
	double d = 0.0, e = 0.0;	
	// Returns {f(xmin), xmin}.
	double[] fx_xmin = new double[2];
	
	double a = (ax < cx ? ax : cx);
	double b = (ax > cx ? ax : cx);
	double v, w, x;
	v = w = x = bx;
	double u, f1dim = f1dim(x);	
	double fw = f1dim;
	double fv = f1dim;
	double fx = f1dim;

	for (int iter = 1; iter <= ITMAX; iter++) {
	    double xm = 0.5*(a+b);
	    double tol1;
	    double tol2 = 2.0*(tol1 = tol*Math.abs(x)+ZEPS);
	    if (Math.abs(x-xm) <= (tol2-0.5*(b-a))) {
		double xmin = x;
		fx_xmin[0] = fx;
		fx_xmin[1] = xmin;
		return fx_xmin;	// done with minimization
	    }
	    if (Math.abs(e) > tol1) {  // construct a trial parabolic fit
	        double r = (x-w)*(fx-fv);
		double s = (x-v)*(fx-fw);
		double p = (x-v)*s-(x-w)*r;
		double q = 2.0*(s-r);
		if (q > 0.0) p = -p;
		q=Math.abs(q);
		double etemp = e;
		e=d;
		if (Math.abs(p) >= Math.abs(0.5*q*etemp) || p <= q*(a-x) || p >= q*(b-x)) {
		    d = CGOLD*(e=(x >= xm ? a-x : b-x));
		} else { // parabolic fit is acceptable
		    d = p/q;
		    u=x+d;
		    if (u-a < tol2 || b-u < tol2) {
			double sign = (xm-x) > 0.0 ? Math.abs(tol1) : -Math.abs(tol1);
			d = sign;
		    }
		}
	    } else {
		d = CGOLD*(e = (x >= xm ? a-x : b-x));		
	    }
	    
	    // arrange function except when d takes a small step
	    double sign = (d) > 0.0 ? Math.abs(tol1) : -Math.abs(tol1);
	    u = (Math.abs(d) >= tol1 ? x+d : x+sign);
	    double fu = f1dim(u);

	    if (fu <= fx) { // decide what to do with function
		if (u >= x) a=x; else b=x;
		v=w; w=x; x=u;
		fv=fw; fw=fx; fx=fu;
	    } else {
		if (u < x) a=u; else b = u;
		if (fu <= fw || w == x) {
		    v=w; w=u; fv=fw; fw=fu;
		}
		else if (fu <= fv || v == x || v == w) {
		    v=u; fv=fu;
		}
	    }
	} // end done
	System.out.println("Too many iterations in BRENT");
	double xmin = x;
	fx_xmin[0] = fx;
	fx_xmin[1] = xmin;
	return fx_xmin;	// done with minimization
    }

    /**
       Estimate the axis of symmetry by repeatedly fitting circles to slices of the data
       and rotating the estimated axis onto the z-axis.
    */
    public Point3d[] estimateAxisofSymmetry3(GeometryArray geom, Point3d[] coordinates, Vector3f[] normals) {

	// coordinates and normals are moved in place each pass and restored from the accumulated
	// transform at the end.
	Matrix prev_paramEstimate = new Matrix(4,1);
	prev_paramEstimate.clear();
	Point3d[] axispts = new Point3d[2];
	axispts[0] = new Point3d();
	axispts[1] = new Point3d();
	Vector3d original_trans = new Vector3d(0,0,0);
	Transform3D original_coords = new Transform3D();
	original_coords.setIdentity();

	double Dparamvec = 100.0;	

	// Stops after 50 passes or once the squared parameter change drops below 0.001.
	for (int iter = 0; iter < 50 && Dparamvec > 0.001; iter++) {
	    Matrix paramEstimate = estimateAxisIterate(coordinates, 10);

	    // The axis passes through (p1, p3, 0) with direction (p0, p2, 1).
	    axispts[0].x = paramEstimate.data[1][0];
	    axispts[0].y = paramEstimate.data[3][0];
	    axispts[0].z = 0.0;
	    axispts[1].x = paramEstimate.data[0][0];
	    axispts[1].y = paramEstimate.data[2][0];
	    axispts[1].z = 1.0;

	    double[] axisangle = new double[4];
	    Vector3d t;

	    Vector3d v = new Vector3d(axispts[1]);
	    v.normalize();
	    t = new Vector3d(axispts[0]);
	    // translate the coordinates to the origin
	    for (int j = 0; j < coordinates.length; j++) {
		coordinates[j].sub(t);
	    }
	    original_coords.get(original_trans);
	    original_trans.sub(t);
	    original_coords.setTranslation(original_trans);	    
	    // now rotate coordinates to along the z-axis
	    
	    Vector3d planenormal = new Vector3d(0.0,0.0,1.0);
	    if (!planenormal.equals(v)) {   // if the axis of symmetry vector is equal to the z axis, we already done!
		// otherwise, we need get the transform of the rotation necessary
		planenormal.cross(planenormal, v);
		planenormal.normalize();
		axisangle[0] = planenormal.x;
		axisangle[1] = planenormal.y;
		axisangle[2] = planenormal.z;
		// Rotates by the angle between v and z, about z x v, with the negative sign taking v onto
		// z.
		axisangle[3] = -Math.acos(v.z);
		AxisAngle4d Rotateaxis = new AxisAngle4d(axisangle);
		Quat4d qRotateaxis = new Quat4d();
		qRotateaxis.set(Rotateaxis);
		// current rotator which rotates the current section to the standard position 
		Transform3D rotator = new Transform3D();
		rotator.setIdentity();
		rotator.setRotation(qRotateaxis);
		// Rotations accumulate into original_coords so the inverse can return the points to the
		// starting frame.
		original_coords.mul(rotator, original_coords); // keep building up original one, so we can step in back again later
		
		for (int j = 0; j < coordinates.length; j++) {
		    // rotate for the next iteration
		    rotator.transform(coordinates[j]);
		}
		if ((geom.getVertexFormat() & GeometryArray.NORMALS) != 0) {
		    for (int j = 0; j < normals.length; j++) {
			rotator.transform(normals[j]);
		    }
		}

	    }
	    
	    Matrix Dparam = Matrix.sub(paramEstimate, prev_paramEstimate);
	    Matrix Dlength = Dparam.multiply_MtM();
	    prev_paramEstimate = paramEstimate;
	    Dparamvec = Dlength.data[0][0];
	}
	
	// After convergence the axis is the z axis in the working frame, which is mapped back below.
	axispts[0].x = 0.0;
	axispts[0].y = 0.0;
	axispts[0].z = 0.0;    
	axispts[1].x = 0.0;
	axispts[1].y = 0.0;
        axispts[1].z = 1.0;

	original_coords.invert();
	System.out.println("New axis points.");
	for (int j = 0; j < axispts.length; j++) {
	    original_coords.transform(axispts[j]);
	    System.out.println(axispts[j]);
	}

	for (int j = 0; j < coordinates.length; j++) {
	    original_coords.transform(coordinates[j]);
	}
	
	
	if ((geom.getVertexFormat() & GeometryArray.NORMALS) != 0) {
	    for (int j = 0; j < normals.length; j++) {
		original_coords.transform(normals[j]);
	    }
	}
	
	return (axispts);
    }

    // break the coordinates into nslices slabs along z and for each one fit the circle constraint equation.
    // return the four axis parameters of the combined least squares solution
    public Matrix estimateAxisIterate(Point3d[] coordinates, int nslices) {
	Point3d MaxXYZ = new Point3d();
	Point3d MinXYZ = new Point3d();
	MaxXYZ = Java3DUtils.getMaxXYZ(coordinates);
	MinXYZ = Java3DUtils.getMinXYZ(coordinates);
	double zrange = (MaxXYZ.z - MinXYZ.z);
	// With a z range of 100 and 10 slices, the step is 10 and each slab is 1 wide, centred in its
	// step.
	double stepsize = zrange/nslices;
	double slabwidth = 0.1*stepsize;

	double Zprev = MaxXYZ.z;
	double Znext = MaxXYZ.z - stepsize;
	double Zmid;
	double Zhi;
	double Zlow;	

	Matrix A;
	Matrix b;
	Matrix At;
	Matrix AtA;
	Matrix Atb;
	Matrix iAtA;
	Matrix solution;
	Matrix param_vector;

	boolean[] inslab = new boolean[coordinates.length];
	boolean[] sparseslab = new boolean[nslices];
	Vector MatrixMVec = new Vector();
	Vector MatrixX2Y2Vec = new Vector();
	int curslices = nslices;

	// check the density 
	for (int i = 0; i < nslices; i++) {
	    Zmid = (Zprev+Znext)/2.0;
	    Zhi = Zmid+slabwidth/2.0;
	    Zlow = Zmid - slabwidth/2.0;  
	    int rowcount = 0;
	    for (int j = 0; j < coordinates.length; j++) {
		if (coordinates[j].z > Zlow && coordinates[j].z < Zhi) {
		    inslab[j] = true;
		    rowcount++;
		}
		else {
		    inslab[j] = false;
		}
	    }
	    if (rowcount < 3) { // not enough data density to be included as a group
		sparseslab[i] = true;
		curslices--;
	    }
	    else {
		sparseslab[i] = false;
	    }
	    Zprev = Znext;
	    Znext = Znext - stepsize;
	}
	
	// build the constraint equations for each dense slab
	int curcolumn = 0;
	Zprev = MaxXYZ.z;
	Znext = MaxXYZ.z - stepsize;
	for (int i = 0; i < nslices; i++) {
	    Zmid = (Zprev+Znext)/2.0;
	    Zhi = Zmid+slabwidth/2.0;
	    Zlow = Zmid - slabwidth/2.0;  
	    int rowcount = 0;
	    if (!sparseslab[i]) {
		for (int j = 0; j < coordinates.length; j++) {
		    if (coordinates[j].z > Zlow && coordinates[j].z < Zhi) {
			inslab[j] = true;
			rowcount++;
		    }
		    else {
			inslab[j] = false;
		    }
		}
		if (rowcount >= 3) {
		    // need enough data points to have at least one solution
		    Matrix X2Y2 = new Matrix(rowcount,1);
		    Matrix M = new Matrix(rowcount,4+curslices);
		    M.clear();
		    rowcount = 0;
		    for (int j = 0; j < coordinates.length; j++) {
			if (inslab[j]) {
			    // Circle constraint x^2 + y^2 = 2(a z + b)x + 2(c z + d)y - k, with its own k
			    // column per slab.
			    M.data[rowcount][0] = coordinates[j].x * Zmid;
			    M.data[rowcount][1] = coordinates[j].x;
			    M.data[rowcount][2] = coordinates[j].y * Zmid;
			    M.data[rowcount][3] = coordinates[j].y;
			    M.data[rowcount][4+curcolumn] = -1.0;
			    X2Y2.data[rowcount][0] = coordinates[j].x*coordinates[j].x + coordinates[j].y*coordinates[j].y;
			    rowcount++;
			}
		    }
		    curcolumn++;
		    MatrixX2Y2Vec.add(X2Y2);
		    MatrixMVec.add(M);
		}
	    }
	    Zprev = Znext;
	    Znext = Znext - stepsize;
	}
	// put all the matrices together to make a big least squares problem
	A = Matrix.stack(MatrixMVec);
	b = Matrix.stack(MatrixX2Y2Vec);
	At = A.transpose();
	AtA = Matrix.multiply(At, A);
	Atb = Matrix.multiply(At, b);
	iAtA = AtA.invert();
	solution = Matrix.multiply(iAtA, Atb);
	// Halving removes the factor 2, so the first four entries are a, b, c and d.
	solution = solution.scale(0.5);
	// the first 4 columns should be the answers for the axis estimation 
	param_vector = new Matrix(4,1);
	for(int i = 0; i < 4; i++) {
	    param_vector.data[i][0] = solution.data[i][0];
	}
	return (param_vector);
    }



    /**
       evaluate the error functional for the parameter vector estimates,
       given as an x,y point in the z = 0 plane and the x,y slopes of the axis.
    */
    public double evaluateErrorFunctional(Point3d[] coordinates, Vector3f[] normals, 
					  double[] paramvec,
					  int modelDegree,
					  double surfaceNormalWeight,
					  int verbosity, boolean showfit) {
	// axispt1 stays at z = 0; the slopes are per unit z, as in parameterToAxisPoints0.
	Point3d axispt1 = new Point3d();
	Point3d axispt2 = new Point3d();    
	axispt1.x = paramvec[0];
	axispt1.y = paramvec[1];
	double xslope = paramvec[2];
	double yslope = paramvec[3];
	axispt2.x = xslope + paramvec[0];
	axispt2.y = yslope + paramvec[1];
	axispt2.z = 1.0;	
	if (verbosity > 0) {
	    printParamvec(paramvec);
	}
	return evaluateErrorFunctional(coordinates, normals, axispt1, axispt2, modelDegree, surfaceNormalWeight, verbosity, showfit);
    }

}
