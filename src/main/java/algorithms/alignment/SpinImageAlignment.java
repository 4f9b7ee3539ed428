/*
 * Searches for one rotation angle about a fixed axis and pivot that brings point set A onto point
 * set B, using the estimateParameters search from the base class. doSpinImageAlignment packs the
 * inputs into a Vector whose index order the error function depends on, seeds the search, and
 * turns the best angle into a Transform3D. Each error evaluation rotates copies of A, pairs each
 * point with its nearest B point and returns the mean paired distance. As a side effect, each
 * evaluation also writes the candidate transform, composed with the stored pre-transform, into the
 * supplied TransformGroup.
 */
package algorithms.alignment;

import java.util.ArrayList;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import math.Matrix;
import math.NonLinearOptimization;

public class SpinImageAlignment extends NonLinearOptimization 
{
    /**
     * Right-hand factor in xform.mul, so it acts on points before the candidate rotation; it
     * changes only what the TransformGroup shows, not the error.
     */
    Transform3D preTransform = null;
    /**
     * Axis and pivot used by every error evaluation; doSpinImageAlignment builds its returned
     * transform from its own arguments instead.
     */
    Vector3f rotateAxis = null;
    Point3f rotatePoint = null;
    
    public SpinImageAlignment(Transform3D preTrans, Vector3f rotate, Point3f rotatePt)
    {
	preTransform = preTrans;
	rotateAxis = rotate;
	rotatePoint = rotatePt;
    }
    
    public javax.media.j3d.Transform3D doSpinImageAlignment(Point3f[] ptsetA, Point3f ptsetB[], Vector3f[] normalsetA, Vector3f[] normalsetB, TransformGroup moveTg, Vector3f rotateAxis, Point3f rotatePoint)
    {
	Transform3D alignmentTransform = null;

	// This index order is the contract with evaluateSpinImageErrorFunctional, which reads entries
	// 0 to 4 by position and casts them.
	Vector data = new Vector();
	data.add(ptsetA);
	data.add(ptsetB);
	data.add(normalsetA);
	data.add(normalsetB);
	data.add(moveTg);

	int ndim = 1;
	int num_iter = 30;
	math.Matrix parameterVector = new math.Matrix(1, 1);
	java.util.Random randVal = new java.util.Random();
	
	// Only row 0 column 0 gets a random start angle in [0, 2π); row 0 columns 1 and 2 are set to 1
	// and 0, row 2 column 2 to 2π, and the other cells keep whatever the Matrix constructor put
	// there.
	math.Matrix initialPoints = new math.Matrix(3, 3);
	for(int i=0; i<ndim; i++)
	{
	    double rand = 2*Math.PI*(randVal.nextDouble());
	    System.out.println("random number is " + rand);
	    initialPoints.data[i][0] = rand;
       	}	

	initialPoints.data[0][1] = 1;
	initialPoints.data[0][2] = 0;
	initialPoints.data[2][2] = 2*Math.PI;
	
	// The values 30 and 5 go straight to the base class's estimateParameters, and the result's
	// [0][0] entry is read as the angle.
	parameterVector = estimateParameters(data, initialPoints, num_iter, 5);
	
	// Evaluating once more also leaves moveTg showing the final angle composed with preTransform.
	double error = evaluateSpinImageErrorFunctional(data, parameterVector);
	System.out.println("error = " + error + " with parameters " + parameterVector.transpose());

	alignmentTransform = parametersToTransform3D(parameterVector, rotateAxis, rotatePoint);

	return alignmentTransform;
    }

    public static Matrix transform3DToParameters(Transform3D xform)
    {
	math.Matrix parameterVector = new math.Matrix(1, 1);

	// Only the angle is kept; the axis and the translation read from xform are discarded, so this
	// matches parametersToTransform3D only in the angle.
	Quat4f orientationVec = new Quat4f();
	Vector3f translationVec = new Vector3f();
	xform.get(orientationVec, translationVec);

	AxisAngle4f axisAngle = new AxisAngle4f();
	axisAngle.set(orientationVec);
	parameterVector.data[0][0] = axisAngle.angle;

	return parameterVector;

    }

    public static Transform3D parametersToTransform3D(Matrix parameterVector, Vector3f rotateAxis, Point3f rotatePoint)
    {
	float angle = (float) parameterVector.data[0][0];

	AxisAngle4f axisAngle = new AxisAngle4f(rotateAxis, angle);
	Quat4f orientation = new Quat4f();
	orientation.set(axisAngle);
	orientation.normalize();

	Transform3D xform = new Transform3D();
	xform.setIdentity();

	xform.setRotation(orientation);

	// translate so that the rotation is about rotatePoint instead of the origin
	Point3f ptTrans = new Point3f(rotatePoint.x, rotatePoint.y, rotatePoint.z);

	// Translation is still zero here, so this applies only the rotation and gives R·rotatePoint.
	xform.transform(ptTrans);

	// t = p − R·p makes x map to R(x − p) + p; e.g. axis z, angle π/2, p = (1,0,0): R·p = (0,1,0),
	// t = (1,−1,0), and p maps back to itself.
	Vector3f translation = new Vector3f(rotatePoint.x-ptTrans.x, rotatePoint.y-ptTrans.y, rotatePoint.z-ptTrans.z);
	
	xform.setTranslation(translation);

	return xform;

    }

    public double evaluateErrorFunctional(Vector data, Matrix parameterVector)
    {
	return evaluateSpinImageErrorFunctional(data, parameterVector);
    }

    public double evaluateSpinImageErrorFunctional(Vector data, Matrix parameterVector)
    {
	Point3f[] ptsetAFixed = (Point3f[])data.get(0);
	Point3f[] ptsetB = (Point3f[])data.get(1);
	Vector3f[] normalsetAFixed = (Vector3f[])data.get(2);
	Vector3f[] normalsetB = (Vector3f[])data.get(3);
	TransformGroup tg = (TransformGroup) data.get(4);

	// Copies leave the caller's arrays unchanged, so every evaluation moves A from its original
	// pose.
	Point3f[] ptsetA = new Point3f[ptsetAFixed.length];
	
	for(int i=0; i<ptsetAFixed.length; i++)
	    ptsetA[i] = new Point3f( ptsetAFixed[i].x, ptsetAFixed[i].y, ptsetAFixed[i].z);

	Vector3f[] normalsetA = new Vector3f[normalsetAFixed.length];

	for(int i=0; i<normalsetAFixed.length; i++)
	    normalsetA[i] = new Vector3f( normalsetAFixed[i]);
	
	double error = 0;
	boolean optVerbose = false;
	
	ArrayList<Point3f> matchedPtListA = new ArrayList<Point3f>();
	ArrayList<Vector3f> matchedNormListA = new ArrayList<Vector3f>();
	ArrayList<Point3f> matchedPtListB = new ArrayList<Point3f>();
	ArrayList<Vector3f> matchedNormListB = new ArrayList<Vector3f>();
	
	Transform3D xform = parametersToTransform3D(parameterVector, rotateAxis, rotatePoint);

	for(int i=0; i<ptsetA.length; i++)
	{
	    xform.transform(ptsetA[i]);
	    // Normals are transformed on the local copies, so each evaluation starts from the
	    // untransformed normals.
	    xform.transform(normalsetA[i]);
	}
    
	// Each entry is an index into ptsetB or −1; only entries other than −1 become pairs, and all
	// four lists keep the same order.
	int[] mapA2BIndices = algorithms.PointAlgorithms.computeMinDistanceMap(ptsetA, ptsetB);

	for(int i=0; i<mapA2BIndices.length; i++)
	    if( mapA2BIndices[i] != -1)
	    {
		matchedPtListA.add( ptsetA[i]);
		matchedNormListA.add( normalsetA[i]);
		matchedPtListB.add( ptsetB[mapA2BIndices[i]]);
		matchedNormListB.add( normalsetB[mapA2BIndices[i]]);
	    }

	Point3f[] matchedptsetA = matchedPtListA.toArray(new Point3f[0]);	
	Vector3f[] matchednormsetA = matchedNormListA.toArray(new Vector3f[0]);	
	Point3f[] matchedptsetB = matchedPtListB.toArray(new Point3f[0]);	
	Vector3f[] matchednormsetB = matchedNormListB.toArray(new Vector3f[0]);	
	
	for(int i=0; i<matchedptsetA.length; i++)
	    error += ( (double) matchedptsetA[i].distance(matchedptsetB[i]));
	
	// Mean distance over matched pairs; with no pairs this is 0.0/0.0, which gives NaN.
	error /= ((double) matchedptsetA.length);

	if(optVerbose)
	{
	    System.out.println("Alignment error = " + error);
	    System.out.println("Transform3D = " + xform);
	}
	
	// Runs after the error is computed, so preTransform affects the TransformGroup but not the
	// returned value.
	xform.mul( preTransform);
	tg.setTransform( xform);
	
	return error;
    }

}
