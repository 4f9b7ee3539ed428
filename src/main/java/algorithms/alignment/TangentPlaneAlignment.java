/*
 * Searches for a rotation about a fixed axis and pivot, combined with an offset lying in a plane,
 * that carries point set A onto point set B, using the base class's estimateParameters. The three
 * parameters are the rotation angle, the offset's direction angle and the offset's length, with
 * the offset expressed in a frame built from the pivot, a reference point and the axis. Each error
 * evaluation moves copies of A, then adds the mean nearest-neighbour distance to a penalty for B
 * points left uncovered. It also writes the candidate, composed with the stored pre-transform,
 * into the supplied TransformGroup. doAlignment seeds the search and converts the best parameters
 * back into a Transform3D.
 */
package algorithms.alignment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import math.Matrix;
import math.NonLinearOptimization;

public class TangentPlaneAlignment extends NonLinearOptimization 
{
    /**
     * Right-hand factor in xform.mul, so it acts on points before the candidate motion; it affects
     * only the TransformGroup, not the error.
     */
    Transform3D preTransform = null;
    /**
     * Axis, pivot and reference point used by every evaluation; doAlignment builds its returned
     * transform from its own arguments instead.
     */
    Vector3f rotateAxis = null;
    Point3f rotatePoint = null;
    Point3f refPoint = null;
    
    public TangentPlaneAlignment(Transform3D preTrans, Vector3f rotate, Point3f rotatePt, Point3f refPt)
    {
	preTransform = preTrans;
	rotateAxis = rotate;
	rotatePoint = rotatePt;
	refPoint = refPt;
    }
    
    public double evaluateErrorFunctional(Vector data, Matrix parameterVector)
    {
	double error = 0;

	// Entries 0 to 2 are read by position, matching the order in which doAlignment adds them.
	Point3f[] ptsetAFixed = (Point3f [])data.get(0);
	Point3f[] ptsetB = (Point3f [])data.get(1);
	TransformGroup tg = (TransformGroup) data.get(2);

	Point3f[] ptsetA = new Point3f[ptsetAFixed.length];
	
	// Copying leaves the caller's points untouched, so each evaluation starts from A's original
	// pose.
	for(int i=0; i<ptsetAFixed.length; i++)
	    ptsetA[i] = new Point3f( ptsetAFixed[i].x, ptsetAFixed[i].y, ptsetAFixed[i].z);

	boolean optVerbose = false;

	ArrayList<Point3f> matchedPtListA = new ArrayList<Point3f>();
	ArrayList<Point3f> matchedPtListB = new ArrayList<Point3f>();

	Transform3D xform = parametersToTransform3D(parameterVector, rotateAxis, rotatePoint, refPoint);

	for(int i=0; i<ptsetA.length; i++)
	{
	    xform.transform(ptsetA[i]);
	}
    
	int[] mapA2BIndices = algorithms.PointAlgorithms.computeMinDistanceMap(ptsetA, ptsetB);

	// An entry of −1 means no partner, and that A point is left out of the mean.
	for(int i=0; i<mapA2BIndices.length; i++)
	    if( mapA2BIndices[i] != -1)
	    {
		matchedPtListA.add( ptsetA[i]);
		matchedPtListB.add( ptsetB[mapA2BIndices[i]]);
	    }

	Point3f[] matchedptsetA = matchedPtListA.toArray(new Point3f[0]);	
	Point3f[] matchedptsetB = matchedPtListB.toArray(new Point3f[0]);	
	
	for(int i=0; i<matchedptsetA.length; i++)
	    error += ( (double) matchedptsetA[i].distance(matchedptsetB[i]));
	
	// With no pairs this divides 0.0 by 0.0 and yields NaN.
	error /= ((double) matchedptsetA.length);
	
	// penalize the fraction of B points left uncovered by the moved A points
	int sizeOfUnOccupy = 0;
	{
	    // Point3f compares by coordinates in a HashSet, so covered B points with equal coordinates
	    // count once, and the rest of such a group adds to the uncovered count.
	    HashSet newptSet = computeOccupyRegion( ptsetA, ptsetB, 0.2f);
	    sizeOfUnOccupy = ptsetB.length - newptSet.size();
	}

	double ratio = ( ((double) sizeOfUnOccupy)/((double) ptsetB.length));

	// Weight 2 on the uncovered fraction: with 100 B points of which 80 lie within 0.2 of a moved
	// A point, ratio is 0.2 and 0.4 is added.
	error += (2*ratio);

	if(optVerbose)
	{
	    System.out.println("Alignment error = " + error);
	    System.out.println("Transform3D = " + xform);
	}

	xform.mul( preTransform);
	tg.setTransform( xform);

	return error;

    }

    // collect the points of ptsetB whose closest point in ptsetA is closer than threshDis
    private HashSet computeOccupyRegion( Point3f[] ptsetA, Point3f[] ptsetB, double threshDis )
    {
	HashSet ptset = new HashSet();

	for(int i=0; i<ptsetB.length; i++)
	{
	    Point3f ptB = ptsetB[i];
	    double minDis = algorithms.PointAlgorithms.computeCloestDistance(ptB, ptsetA);
	    // Strict comparison, so a B point exactly threshDis away is not counted as covered.
	    if(minDis < threshDis)
		ptset.add(ptB);
	}

	return ptset;
    }


    public Transform3D doAlignment(Point3f[] ptsetA, Point3f ptsetB[], TransformGroup moveTg, Vector3f rotateAxis, Point3f rotatePoint, Point3f refPt)
    {
	Transform3D alignmentTransform = null;

	Vector data = new Vector();
	data.add(ptsetA);
	data.add(ptsetB);
	data.add(moveTg);

	// Five starting columns of three rows each: rotation angle and offset direction each in [0,
	// 2π), offset length in [0, 4).
	int ndim = 3;
	int num_iter = 40;
	math.Matrix parameterVector = new math.Matrix(1, ndim);
	
	math.Matrix initialPoints = new math.Matrix(ndim, ndim+2);

	java.util.Random randVal = new java.util.Random();
	for(int i=0; i<ndim+2; i++)
	{
	    initialPoints.data[0][i] = 2*Math.PI*(randVal.nextDouble());
	    initialPoints.data[1][i] = 2*Math.PI*(randVal.nextDouble());
	    initialPoints.data[2][i] = 4*(randVal.nextDouble());
	}
	
	// The fifth column is replaced by a fixed start of no rotation, direction 0 and length 4.
	initialPoints.data[0][4] = 0;
	initialPoints.data[1][4] = 0;
	initialPoints.data[2][4] = 4;

	// parametersToTransform3D reads the result's column 0, rows 0 to 2, as rotation angle,
	// direction and length.
	parameterVector = estimateParameters(data, initialPoints, num_iter, 4);

	double error = evaluateErrorFunctional(data, parameterVector);
	System.out.println("error = " + error + " with parameters " + parameterVector.transpose());

	alignmentTransform = parametersToTransform3D(parameterVector, rotateAxis, rotatePoint, refPt);
	return alignmentTransform;
    }
    
    /**
     * This fills rows [0..2][0], as parametersToTransform3D reads them; the offset
     * is recovered in the reversed frame.
     */
    public static Matrix transform3DToParameters(Transform3D xform, Vector3f rotateAxis, Point3f rotatePoint, Point3f refPt)
    {
	math.Matrix parameterVector = new math.Matrix(3, 1);

	Quat4f orientationVec = new Quat4f();
	Vector3f translationVec = new Vector3f();
	xform.get(orientationVec, translationVec);

	AxisAngle4f axisAngle = new AxisAngle4f();
	axisAngle.set(orientationVec);
	parameterVector.data[0][0] = axisAngle.angle;

	Transform3D rotation = computeRotation(refPt, rotatePoint, rotateAxis);
	// The frame is orthonormal, so its inverse maps the world translation into local coordinates;
	// the local z part is then dropped.
	rotation.invert();
	rotation.transform( translationVec);

	// atan2 covers the full circle; a zero offset gives direction 0.
	parameterVector.data[1][0] = Math.atan2(translationVec.y, translationVec.x);
	// For example, a local offset of (3, 4, z) gives direction atan2(4, 3) ≈ 0.927 and length 5.
	parameterVector.data[2][0] = Math.sqrt(translationVec.x*translationVec.x + translationVec.y*translationVec.y);

	return parameterVector;

    }

    public static Transform3D parametersToTransform3D(Matrix parameterVector, Vector3f rotateAxis, Point3f rotatePoint, Point3f refPt)
    {
	float rangle = (float) parameterVector.data[0][0];
	float tangle = (float) parameterVector.data[1][0];
	float r = (float) parameterVector.data[2][0];	
	// Polar to local Cartesian: r = 2 with tangle = π/2 gives (0, 2).
	float dx = (float) (r*Math.cos(tangle));
	float dy = (float) (r*Math.sin(tangle));

	AxisAngle4f axisAngle = new AxisAngle4f(rotateAxis, rangle);
	Quat4f orientation = new Quat4f();
	orientation.set(axisAngle);
	orientation.normalize();

	Transform3D rform = new Transform3D();
	rform.setIdentity();

	rform.setRotation(orientation);

	// translate so that the rotation is about rotatePoint instead of the origin
	Point3f ptTrans = new Point3f(rotatePoint.x, rotatePoint.y, rotatePoint.z);

	// Translation is still zero here, so this gives R·rotatePoint for the pivot correction p −
	// R·p.
	rform.transform(ptTrans);

	Vector3f translation = new Vector3f(rotatePoint.x-ptTrans.x, rotatePoint.y-ptTrans.y, rotatePoint.z-ptTrans.z);
	
	rform.setTranslation(translation);

	Transform3D tform = new Transform3D();
	tform.setIdentity();

	Vector3f transVec = new Vector3f(dx, dy, 0);
	Transform3D rotation = computeRotation( refPt, rotatePoint, rotateAxis);
	// Turns the local (dx, dy, 0) into world coordinates, within the plane spanned by the frame's
	// first two columns.
	rotation.transform( transVec);

	tform.setTranslation(transVec);

	// rform·tform applies the offset first and then the rotation about the pivot, so the offset is
	// itself rotated: x maps to R(x + T − p) + p.
	rform.mul( tform);
	
	return rform;

    }

    /**
     * This builds the rotation whose columns are xx (pivot toward refPt), yy = xx × axis
     * normalized, and xx × yy. refPt must differ from rotatePoint, otherwise
     * the normalize step produces NaN.
     */
    private static Transform3D computeRotation(Point3f refPt, Point3f rotatePoint, Vector3f rotateAxis)
    {
	// The frame also requires refPt − rotatePoint not to be parallel to rotateAxis; otherwise the
	// cross product is zero and normalizing yy gives NaN.
	Vector3f xx = new Vector3f( refPt.x - rotatePoint.x, refPt.y - rotatePoint.y, refPt.z - rotatePoint.z);
	xx.normalize();
	
	Vector3f yy = new Vector3f();
	yy.cross( xx, rotateAxis);
	yy.normalize();
	
	Vector3f zz = new Vector3f();
	// xx and yy are unit length and perpendicular, so zz is also unit length and the three columns
	// form a right-handed orthonormal frame.
	zz.cross( xx, yy);

	Matrix3f frame = new Matrix3f();
	frame.setColumn(0, xx);
	frame.setColumn(1, yy);
	frame.setColumn(2, zz);
	
	Transform3D rotation = new Transform3D();
	rotation.setRotation( frame);

	return rotation;
    }

}
