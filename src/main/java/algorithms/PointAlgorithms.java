package algorithms;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.media.j3d.IndexedGeometryArray;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.Matrix;

public class PointAlgorithms {

    // Compute closest point from set A to set B (and vise versa)
    public static Point3f[][] computeClosestPoints(Point3f[] ptsetA,
	    Point3f[] ptsetB) {

	Point3f[][] closestPoints = null;

	// Returns null when either set is empty.
	if (ptsetA.length < 1 || ptsetB.length < 1)
	    return closestPoints;

	// Determine set size less
	Point3f[] smallSet;
	Point3f[] bigSet;

	// On equal sizes A is treated as the small set.
	if (ptsetA.length <= ptsetB.length) {
	    smallSet = ptsetA;
	    bigSet = ptsetB;
	} else {
	    smallSet = ptsetB;
	    bigSet = ptsetA;
	}

	// Create arrays for mapping
	closestPoints = new Point3f[2][smallSet.length];
	// smallToBigMap maps small set to big set indicies
	int smallToBigMap[] = new int[smallSet.length];

	// Small set to big set indices mapping
	for (int i = 0; i < smallSet.length; i++) {
	    // Reset minimum search each iteration
	    float minDistance = Float.MAX_VALUE;
	    int minDistanceIndex = -1;

	    for (int j = 0; j < bigSet.length; j++) {
		float d;

		// Compute distance and check if minimum
		if ((d = smallSet[i].distance(bigSet[j])) < minDistance) {
		    minDistance = d;
		    minDistanceIndex = j;
		}
	    }

	    // Store in map
	    smallToBigMap[i] = minDistanceIndex;
	}

	// Initialize reordered set
	Point3f[] reorderedBigSet = new Point3f[smallSet.length];

	// Reorder using mapping
	for (int i = 0; i < smallSet.length; i++) {
	    reorderedBigSet[i] = bigSet[smallToBigMap[i]];
	}

	// Check if any points in small set were switched
	if (smallSet == ptsetA) {
	    closestPoints[0] = ptsetA;
	    closestPoints[1] = reorderedBigSet;
	} else {
	    closestPoints[0] = reorderedBigSet;
	    closestPoints[1] = ptsetB;
	}

	return closestPoints;
    }

    public static boolean computePointSetAdjacency(Point3f[] setA,
	    Point3f[] setB, double disThresh) {
	boolean adjacent = false;
	ArrayList adjacentList = new ArrayList();
	for (int i = 0; i < setA.length; i++) {
	    Point3f ptA = setA[i];
	    double minDis = Double.MAX_VALUE;
	    for (int j = 0; j < setB.length; j++) {
		Point3f ptB = setB[j];
		double dis = ptA.distance(ptB);
		if (dis < minDis)
		    minDis = dis;
	    }
	    if (minDis < disThresh)
		adjacentList.add(ptA);
	}
	// t is the size of the smaller set.
	int t = 0;
	if (setA.length > setB.length)
	    t = setB.length;
	else
	    t = setA.length;
	// Adjacent when more than 5% of the smaller set's size are A points within disThresh of B;
	// e.g. t = 100 needs at least 6.
	if (adjacentList.size() > 0.05 * t)
	    adjacent = true;
	return adjacent;
    }

    // Compute the smallest distance from point A to the point set
    public static double computeCloestDistance(Point3f A, Point3f[] ptset) {
	// Starts at Float.MAX_VALUE, so an empty set returns about 3.4e38 instead of infinity.
	double minDistance = Float.MAX_VALUE;

	for (int i = 0; i < ptset.length; i++) {
	    double distance = A.distance(ptset[i]);
	    if (distance < minDistance) {
		minDistance = distance;
	    }
	}
	return minDistance;
    }

    
    public static Point3f computeClosestPoint(Point3f A, Point3f[] ptset) {
	double minDistance = Float.MAX_VALUE;
	// Returns null for an empty set.
	Point3f cloestPt = null;
	for (int i = 0; i < ptset.length; i++) {
	    double distance = A.distance(ptset[i]);
	    if (distance < minDistance) {
		minDistance = distance;
		cloestPt = ptset[i];
	    }
	}
	return cloestPt;
    }

    // Compute the smallest distance from point A to the point set, only
    // counting points that pass the angle test against normal N
    public static double computeClosestDistanceAlongNormal(Point3f A,
	    Vector3f N, Point3f[] ptset) {

	// t is cos 15 degrees, about 0.966.
	double t = Math.cos(15.0 * Math.PI / 180.0);
	double minDistance = Float.MAX_VALUE;

	for (int i = 0; i < ptset.length; i++) {
	    Vector3f BA = new Vector3f((ptset[i].x - A.x), (ptset[i].y - A.y),
		    (ptset[i].z - A.z));
	    BA.normalize();
	    // cosAngle holds the cosine of the angle between BA and N, so only points within 15
	    // degrees of N count.
	    float cosAngle = (float) Math.cos(BA.angle(N));

	    double distance = A.distance(ptset[i]);
	    if ((distance < minDistance) && (cosAngle > t)) {
		minDistance = distance;
	    }
	}

	return minDistance;
    }

    // A and B can be points or normals
    public static int[] computeMinDistanceMap(Tuple3f[] setA, Tuple3f[] setB) {

	// Determine set size less
	Tuple3f[] smallSet;
	Tuple3f[] bigSet;

	if (setA.length <= setB.length) {
	    smallSet = setA;
	    bigSet = setB;
	} else {
	    smallSet = setB;
	    bigSet = setA;
	}

	// Create arrays for mapping
	// smallToBigMap maps small set indices to big set indices
	int smallToBigMap[] = new int[smallSet.length];
	int bigToSmallMap[] = new int[bigSet.length];

	for (int i = 0; i < bigToSmallMap.length; i++) {
	    bigToSmallMap[i] = -1;
	}

	// Small set to big set indices mapping
	if (smallSet == setA) {
	    for (int i = 0; i < smallSet.length; i++) {
		// Reset minimum search each iteration
		float minDistance = Float.MAX_VALUE;
		int minDistanceIndex = -1;

		for (int j = 0; j < bigSet.length; j++) {
		    // Compute distance and check if minimum
		    float dx = smallSet[i].x - bigSet[j].x;
		    float dy = smallSet[i].y - bigSet[j].y;
		    float dz = smallSet[i].z - bigSet[j].z;

		    // Squared distance is enough for comparison and avoids a sqrt.
		    float distance = dx * dx + dy * dy + dz * dz;

		    if (distance < minDistance) {
			minDistance = distance;
			minDistanceIndex = j;
		    }
		}

		// Store in map
		smallToBigMap[i] = minDistanceIndex;
		// If several small points map to the same big point, the last one wins.
		bigToSmallMap[minDistanceIndex] = i;
	    }
	}

	// Reached only when B is strictly smaller; here every big (A) point looks up its nearest B
	// point.
	if (smallSet == setB) {
	    for (int i = 0; i < bigSet.length; i++) {
		// Reset minimum search each iteration
		float minDistance = Float.MAX_VALUE;
		int minDistanceIndex = -1;

		for (int j = 0; j < smallSet.length; j++) {
		    // Compute distance and check if minimum
		    float dx = smallSet[j].x - bigSet[i].x;
		    float dy = smallSet[j].y - bigSet[i].y;
		    float dz = smallSet[j].z - bigSet[i].z;

		    float distance = dx * dx + dy * dy + dz * dz;

		    if (distance < minDistance) {
			minDistance = distance;
			minDistanceIndex = j;
		    }
		}

		// Store in map
		smallToBigMap[minDistanceIndex] = i;
		bigToSmallMap[i] = minDistanceIndex;
	    }
	}

	// The returned map is always indexed by A and holds indices into B; entries of A points that
	// no B point chose are -1.
	if (smallSet == setA) {
	    return smallToBigMap;
	} else {
	    return bigToSmallMap;
	}

    }

    public static Matrix convertTuple3dArrayToMatrix(Tuple3d[] points) {
	// Convert point set to matrix

	// Initialize point set matrix
	Matrix M = new Matrix(points.length, 3);

	for (int i = 0; i < points.length; i++) {
	    M.data[i][0] = points[i].x;
	    M.data[i][1] = points[i].y;
	    M.data[i][2] = points[i].z;
	}

	return M;
    }

    public static Matrix convertTuple3fArrayToMatrix(Tuple3f[] points) {
	// Convert point set to matrix

	// Initialize point set matrix
	Matrix M = new Matrix(points.length, 3);

	for (int i = 0; i < points.length; i++) {
	    M.data[i][0] = points[i].x;
	    M.data[i][1] = points[i].y;
	    M.data[i][2] = points[i].z;
	}

	return M;
    }

    // ----------------------------------------------
    // Wrapper methods for matchPointsets (Tuple3f)
    // ----------------------------------------------
    public static Matrix4d matchPointsets(Point3f[] ptsetA, Point3f[] ptsetB,
	    boolean optVerbose) {

	Matrix ptsetA_Matrix = convertTuple3fArrayToMatrix(ptsetA);
	Matrix ptsetB_Matrix = convertTuple3fArrayToMatrix(ptsetB);

	return matchPointsets(ptsetA_Matrix, ptsetB_Matrix, optVerbose);
    }

    public static Matrix4d matchWeightedPointsets(Point3f[] ptsetA,
	    Point3f[] ptsetB, double[] weight, boolean optVerbose) {

	Matrix ptsetA_Matrix = convertTuple3fArrayToMatrix(ptsetA);
	Matrix ptsetB_Matrix = convertTuple3fArrayToMatrix(ptsetB);

	return matchWeightedPointsets(ptsetA_Matrix, ptsetB_Matrix, weight,
		optVerbose);
    }

    public static Matrix4d matchPointsetsPointToPlane(Point3f[] ptsetA,
	    Point3f[] ptsetB, Vector3f[] normsA, Vector3f[] normsB,
	    boolean optVerbose) {

	Matrix ptsetA_Matrix = convertTuple3fArrayToMatrix(ptsetA);
	Matrix normsetA_Matrix = convertTuple3fArrayToMatrix(normsA);

	Matrix ptsetB_Matrix = convertTuple3fArrayToMatrix(ptsetB);
	Matrix normsetB_Matrix = convertTuple3fArrayToMatrix(normsB);

	return matchPointsetsPointToPlane(ptsetA_Matrix, ptsetB_Matrix,
		normsetA_Matrix, normsetB_Matrix, optVerbose);
    }

    // ----------------------------------------------
    // Wrapper methods for matchPointsets (Tuple3d)
    // ----------------------------------------------
    public static Matrix4d matchPointsets(Point3d[] ptsetA, Point3d[] ptsetB,
	    boolean optVerbose) {

	Matrix ptsetA_Matrix = convertTuple3dArrayToMatrix(ptsetA);
	Matrix ptsetB_Matrix = convertTuple3dArrayToMatrix(ptsetB);

	return matchPointsets(ptsetA_Matrix, ptsetB_Matrix, optVerbose);
    }

    public static Matrix4d matchWeightedPointsets(Point3d[] ptsetA,
	    Point3d[] ptsetB, double[] weight, boolean optVerbose) {

	Matrix ptsetA_Matrix = convertTuple3dArrayToMatrix(ptsetA);
	Matrix ptsetB_Matrix = convertTuple3dArrayToMatrix(ptsetB);

	return matchWeightedPointsets(ptsetA_Matrix, ptsetB_Matrix, weight,
		optVerbose);
    }

    /**
     * computeNormalSpacedSampling()
     * 
     * Normal-space sampling of a point set; currently always returns null.
     */
    public static double[] computeNormalSpacedSampling(Matrix ptset_Matrix) {
	return null;
    }

    public static Matrix4d matchWeightedPointsets(Matrix ptsetA_Matrix,
	    Matrix ptsetB_Matrix, double[] weight, boolean optVerbose) {

	Matrix toReturn;
	Matrix R;
	Matrix centerA_Matrix;
	Matrix centerB_Matrix;

	Matrix covarianceAB;
	Matrix[] uwt;
	Matrix D1;
	Matrix translation;

	// Centroids are taken before the weights are applied, so they are unweighted.
	centerA_Matrix = Matrix.getColumnAverage(ptsetA_Matrix);
	centerB_Matrix = Matrix.getColumnAverage(ptsetB_Matrix);

	// Centering writes into the caller's matrices.
	for (int i = 0; i < ptsetA_Matrix.getRows(); i++) {
	    ptsetA_Matrix.data[i][0] -= centerA_Matrix.data[0][0];
	    ptsetA_Matrix.data[i][1] -= centerA_Matrix.data[0][1];
	    ptsetA_Matrix.data[i][2] -= centerA_Matrix.data[0][2];
	}

	for (int i = 0; i < ptsetB_Matrix.getRows(); i++) {
	    ptsetB_Matrix.data[i][0] -= centerB_Matrix.data[0][0];
	    ptsetB_Matrix.data[i][1] -= centerB_Matrix.data[0][1];
	    ptsetB_Matrix.data[i][2] -= centerB_Matrix.data[0][2];
	}
	for (int i = 0; i < ptsetB_Matrix.getRows(); i++) {
	    // Only B rows are weighted; weight must have at least as many entries as B has rows.
	    ptsetB_Matrix.data[i][0] = ptsetB_Matrix.data[i][0] * weight[i];
	    ptsetB_Matrix.data[i][1] = ptsetB_Matrix.data[i][1] * weight[i];
	    ptsetB_Matrix.data[i][2] = ptsetB_Matrix.data[i][2] * weight[i];
	}
	centerA_Matrix = centerA_Matrix.transpose();
	centerB_Matrix = centerB_Matrix.transpose();

	// Cross-covariance H = B' * A (3x3); its SVD U*W*V' gives R = U*D1*V'.
	covarianceAB = Matrix
		.multiply(ptsetB_Matrix.transpose(), ptsetA_Matrix);
	if (optVerbose) {
	    System.out.println("covarianceAB=[" + covarianceAB + "]");
	    for (int i = 0; i < weight.length; i++) {
	    }
	}
	uwt = covarianceAB.MAXsvd();
	D1 = Matrix.Identity(3);

	// A near-zero smallest singular value means a planar or degenerate set; the third axis is then
	// flipped only if U and V have opposite handedness.
	if (uwt[1].data[2][2] < 0.00001) {
	    if ((uwt[0].determinant() * uwt[2].determinant()) < 0) {
		D1.data[2][2] = -1;
	    } else {
		System.out.println("Numerical Instability");
	    }
	} else {
	    double determinant = Matrix.multiply(uwt[0], uwt[2].transpose())
		    .determinant();
	    // A negative det(U*V') would give a reflection; flipping the sign of the smallest singular
	    // direction turns it into the closest proper rotation.
	    if (determinant < 0) {
		System.out.println("determinant = " + determinant + "\nV ="
			+ uwt[1]);
		int minIdx = 0;
		int maxIdx = 0;
		for (int i = 1; i < uwt[1].getRows(); i++) {
		    if (uwt[1].data[i][i] < uwt[1].data[minIdx][minIdx]) {
			minIdx = i;
		    }
		    if (uwt[1].data[i][i] > uwt[1].data[maxIdx][maxIdx]) {
			maxIdx = i;
		    }
		}
		D1.data[minIdx][minIdx] = -1;
	    }
	}

	R = Matrix.multiply(Matrix.multiply(uwt[0], D1), uwt[2].transpose());
	// The reflection check, and the null return, run only in verbose mode.
	if (optVerbose) {
	    if (R.determinant() < 0) {
		System.out.println("det(R) = " + R.determinant());
		System.out.println("Reflection");
		return null;
	    }
	}

	// t = centroidB - R * centroidA, so R*a + t maps A onto B.
	translation = centerB_Matrix.copy();
	translation.sub(Matrix.multiply(R, centerA_Matrix));

	// Build the 4x4 homogeneous transform from rotation and translation
	toReturn = new Matrix(4, 4);
	for (int i = 0; i < R.getRows(); i++) {
	    for (int j = 0; j < R.getColumns(); j++) {
		toReturn.data[i][j] = R.data[i][j];
	    }
	}

	toReturn.data[0][3] = translation.data[0][0];
	toReturn.data[1][3] = translation.data[1][0];
	toReturn.data[2][3] = translation.data[2][0];

	// Rows 0 to 2 of the last row stay 0 from the new matrix, giving [0 0 0 1].
	toReturn.data[3][3] = 1;

	// Convert 4x4 Matrix to Javax's Matrix4d
	Matrix4d toReturn_4d = new Matrix4d();

	for (int i = 0; i < 4; i++) {
	    toReturn_4d.setRow(i, toReturn.data[i][0], toReturn.data[i][1],
		    toReturn.data[i][2], toReturn.data[i][3]);
	}

	return toReturn_4d;
    }

    /**
     * matchPointsets()
     * 
     * <p>
     * Computes, via SVD of the cross-covariance matrix, the least-squares rigid
     * transformation that should be applied to the first point matrix in order
     * to map the first point set onto the second point set. Both input
     * matrices are centered in place.
     * </p>
     * 
     * @param ptsetA_Matrix
     *            Matrix first point set, one point per row (x, y, z).
     * @param ptsetB_Matrix
     *            Matrix same as ptsetA_Matrix but for the second point set.
     * @param optVerbose
     *            boolean determines if debug information is printed
     * 
     * @return Matrix4d 4-by-4 SE(3) rigid transformation matrix
     * 
     */
    public static Matrix4d matchPointsets(Matrix ptsetA_Matrix,
	    Matrix ptsetB_Matrix, boolean optVerbose) {

	Matrix toReturn;
	Matrix R;
	Matrix centerA_Matrix;
	Matrix centerB_Matrix;

	Matrix covarianceAB;
	Matrix[] uwt;
	Matrix D1;
	Matrix translation;

	if (optVerbose) {
	    System.out.println("ptsetA = [" + ptsetA_Matrix + "]");
	    System.out.println("ptsetB = [" + ptsetB_Matrix + "]");
	}

	centerA_Matrix = Matrix.getColumnAverage(ptsetA_Matrix);
	centerB_Matrix = Matrix.getColumnAverage(ptsetB_Matrix);

	for (int i = 0; i < ptsetA_Matrix.getRows(); i++) {
	    ptsetA_Matrix.data[i][0] -= centerA_Matrix.data[0][0];
	    ptsetA_Matrix.data[i][1] -= centerA_Matrix.data[0][1];
	    ptsetA_Matrix.data[i][2] -= centerA_Matrix.data[0][2];
	}
	for (int i = 0; i < ptsetB_Matrix.getRows(); i++) {
	    ptsetB_Matrix.data[i][0] -= centerB_Matrix.data[0][0];
	    ptsetB_Matrix.data[i][1] -= centerB_Matrix.data[0][1];
	    ptsetB_Matrix.data[i][2] -= centerB_Matrix.data[0][2];
	}
	centerA_Matrix = centerA_Matrix.transpose();
	centerB_Matrix = centerB_Matrix.transpose();

	covarianceAB = Matrix
		.multiply(ptsetB_Matrix.transpose(), ptsetA_Matrix);
	if (optVerbose) {
	    System.out.println("covarianceAB=[" + covarianceAB + "]");
	}
	uwt = covarianceAB.MAXsvd();

	D1 = Matrix.Identity(3);

	// A planar set (third singular value near zero) is fitted as the weighted version fits it:
	// the third axis is flipped only if U and V have opposite handedness.
	if (uwt[1].data[2][2] < 0.00001)
	{
	    if ((uwt[0].determinant() * uwt[2].determinant()) < 0) {
		D1.data[2][2] = -1;
	    }
	} else {
	    double determinant = Matrix.multiply(uwt[0], uwt[2].transpose())
		    .determinant();
	    if (determinant < 0) {
		System.out.println("determinant = " + determinant + "\nV ="
			+ uwt[1]);
		int minIdx = 0;
		int maxIdx = 0;
		for (int i = 1; i < uwt[1].getRows(); i++) {
		    if (uwt[1].data[i][i] < uwt[1].data[minIdx][minIdx]) {
			minIdx = i;
		    }
		    if (uwt[1].data[i][i] > uwt[1].data[maxIdx][maxIdx]) {
			maxIdx = i;
		    }
		}
		D1.data[minIdx][minIdx] = -1;
	    }
	}

	R = Matrix.multiply(Matrix.multiply(uwt[0], D1), uwt[2].transpose());
	if (optVerbose) {
	    if (R.determinant() < 0) {
		System.out.println("det(R) = " + R.determinant());
		System.out.println("Reflection");
		return null;

	    }
	}

	translation = centerB_Matrix.copy();
	translation.sub(Matrix.multiply(R, centerA_Matrix));

	// Build the 4x4 homogeneous transform from rotation and translation
	toReturn = new Matrix(4, 4);
	for (int i = 0; i < R.getRows(); i++) {
	    for (int j = 0; j < R.getColumns(); j++) {
		toReturn.data[i][j] = R.data[i][j];
	    }
	}

	toReturn.data[0][3] = translation.data[0][0];
	toReturn.data[1][3] = translation.data[1][0];
	toReturn.data[2][3] = translation.data[2][0];

	toReturn.data[3][3] = 1;

	// Convert 4x4 Matrix to Javax's Matrix4d
	Matrix4d toReturn_4d = new Matrix4d();

	for (int i = 0; i < 4; i++) {
	    toReturn_4d.setRow(i, toReturn.data[i][0], toReturn.data[i][1],
		    toReturn.data[i][2], toReturn.data[i][3]);
	}

	return toReturn_4d;
    }

    /**
     * Rows of A, B and both normal sets must line up one to one.
     */
    public static Matrix4d matchPointsetsPointToPlane(Matrix ptsetA_Matrix,
	    Matrix ptsetB_Matrix, Matrix normalsA, Matrix normalsB,
	    boolean optVerbose) {

	// Get points for points on planes determined by normals in ptsetA
	if (optVerbose) {
	    System.out.println("ptsetA = [" + ptsetA_Matrix + "]");
	    System.out.println("ptsetB = [" + ptsetB_Matrix + "]");
	}

	Point3d planePt = new Point3d();
	Point3d linePt = new Point3d();
	Vector3d planeNorm = new Vector3d();
	Vector3d lineDir = new Vector3d();

	for (int ptIndex = 0; ptIndex < ptsetA_Matrix.getRows(); ptIndex++) {

	    planePt.x = ptsetA_Matrix.data[ptIndex][0];
	    planePt.y = ptsetA_Matrix.data[ptIndex][1];
	    planePt.z = ptsetA_Matrix.data[ptIndex][2];

	    planeNorm.x = normalsA.data[ptIndex][0];
	    planeNorm.y = normalsA.data[ptIndex][1];
	    planeNorm.z = normalsA.data[ptIndex][2];

	    linePt.x = ptsetB_Matrix.data[ptIndex][0];
	    linePt.y = ptsetB_Matrix.data[ptIndex][1];
	    linePt.z = ptsetB_Matrix.data[ptIndex][2];

	    lineDir.x = normalsB.data[ptIndex][0];
	    lineDir.y = normalsB.data[ptIndex][1];
	    lineDir.z = normalsB.data[ptIndex][2];

	    // Now find the intersection of the line with the plane
	    Point3d iplanePt = MeshAlgorithms.computeLineIntersectPlane(
		    planePt, planeNorm, linePt, lineDir);

	    ptsetA_Matrix.data[ptIndex][0] = iplanePt.x;
	    ptsetA_Matrix.data[ptIndex][1] = iplanePt.y;
	    ptsetA_Matrix.data[ptIndex][2] = iplanePt.z;

	    if (optVerbose) {
		System.out.println("planePt = " + planePt + " iplanePt = "
			+ iplanePt);
	    }

	}

	return matchPointsets(ptsetA_Matrix, ptsetB_Matrix, optVerbose);
    }

    /**
     * Fits a line in Plucker coordinates (m, n) to the given points and
     * normals. The Plucker vectors of all point/normal pairs form a scatter
     * matrix; its inverse combined with the quadratic constraint matrix is
     * decomposed by SVD, and the chosen singular vector gives the solution.
     * Returns a point on the line followed by its unit direction.
     */
    public static double[] getPluckerSolution(Point3d[] coordinates,
	    Vector3f[] normals, int solution_number) {
	Vector3d pointvec = new Vector3d();
	Vector3d plucker_vec = new Vector3d();
	Vector3d normal_vec = new Vector3d();

	Matrix quad_constraints = new Matrix(6, 6);
	Matrix plucker_pts = new Matrix(coordinates.length, 6);

	// Constraint matrix
	quad_constraints.clear();
	// The constraint selects the first three Plucker components, the direction part of (m, n).
	quad_constraints.data[0][0] = 1;
	quad_constraints.data[1][1] = 1;
	quad_constraints.data[2][2] = 1;

	// Iterate through coordinate and normal set, computes the cross
	// products and
	// places values into plucker matrix

	for (int i = 0; i < coordinates.length; i++) {
	    // Use Vector3d to allow cross product calculation
	    pointvec.x = coordinates[i].x;
	    pointvec.y = coordinates[i].y;
	    pointvec.z = coordinates[i].z;

	    normal_vec.x = normals[i].x;
	    normal_vec.y = normals[i].y;
	    normal_vec.z = normals[i].z;

	    // m = n x r
	    plucker_vec.cross(normal_vec, pointvec);

	    // Put values into the matrix
	    plucker_pts.data[i][3] = normal_vec.x;
	    plucker_pts.data[i][4] = normal_vec.y;
	    plucker_pts.data[i][5] = normal_vec.z;
	    plucker_pts.data[i][0] = plucker_vec.x;
	    plucker_pts.data[i][1] = plucker_vec.y;
	    plucker_pts.data[i][2] = plucker_vec.z;

	}

	// Create scatter matrix
	Matrix plucker_scatter = plucker_pts.multiply_MtM();

	// Inverse of scatter matrix
	Matrix iplucker = plucker_scatter.invert();

	// Inverse combined with constraint
	Matrix iplucker_constraints = Matrix.multiply(iplucker,
		quad_constraints);

	// Singular value decomposition
	Matrix[] uwv = iplucker_constraints.MAXsvd();

	// Scaling by 1 leaves U unchanged.
	uwv[0].scale(1);

	// Find smallest singular value (largest singular value is fitted for
	// minimum problem),
	// compute max over entire list

	int[] sval_indices = new int[3];

	for (int i = 0; i < 3; i++) {
	    sval_indices[i] = -1;
	}

	// Iteratively find solutions at each solution_number
	for (int j = 0; j < solution_number; j++) {
	    double max_sval = Integer.MIN_VALUE;

	    for (int i = 0; i < uwv[1].getColumns(); i++) {
		// Skipping a taken index advances i and restarts the check with k = -1, so runs of taken
		// indices are all skipped.
		for (int k = 0; k <= j && k < sval_indices.length; k++) {
		    if (i == sval_indices[k]) {
			i++;
			k = -1;
		    }
		}

		if (i < uwv[1].getColumns() && uwv[1].data[i][i] > max_sval) {
		    max_sval = uwv[1].data[i][i];
		    sval_indices[j] = i;
		}
	    }

	}

	// Solution to plucker quadratics is unknowns of smallest singular value
	Matrix result_vector = new Matrix(uwv[0].getRows(), 1);

	for (int i = 0; i < result_vector.getRows(); i++) {
	    result_vector.data[i][0] = uwv[0].data[i][sval_indices[solution_number - 1]];
	}

	Point3d[] axispts = new Point3d[2];
	axispts[0] = new Point3d();
	axispts[1] = new Point3d();

	// Convert solution vector to j3d vectors
	plucker_vec.x = result_vector.data[0][0];
	plucker_vec.y = result_vector.data[1][0];
	plucker_vec.z = result_vector.data[2][0];

	pointvec.x = result_vector.data[3][0];
	pointvec.y = result_vector.data[4][0];
	pointvec.z = result_vector.data[5][0];

	// Point on the line q0 = (m x d) / |d|^2, where d is the first three components; it fails when
	// |d| is zero.
	double scalef = 1 / (plucker_vec.dot(plucker_vec));
	Vector3d q0 = new Vector3d();

	q0.cross(pointvec, plucker_vec);
	q0.scale(scalef);

	Vector3d v = new Vector3d(plucker_vec);
	v.normalize();

	pointvec.set(q0);
	plucker_vec.set(v);
	double[] param_vec = new double[6];
	param_vec[0] = pointvec.x;
	param_vec[1] = pointvec.y;
	param_vec[2] = pointvec.z;
	param_vec[3] = plucker_vec.x;
	param_vec[4] = plucker_vec.y;
	param_vec[5] = plucker_vec.z;

	return param_vec;
    }

    /*
     * Whitens the point set: centers it, then rotates and scales it by the
     * eigen decomposition of its covariance so that the result has identity
     * covariance.
     */
    public static Point3f[] normalizePointset(Point3f[] Pointset) {
	Point3f[] ptsetnew = new Point3f[Pointset.length];
	for (int i = 0; i < ptsetnew.length; i++) {
	    ptsetnew[i] = new Point3f();
	}

	// Copy points into a matrix to get the mean
	Matrix oldpointmatrix = new Matrix(Pointset.length, 3);
	for (int i = 0; i < Pointset.length; i++) {
	    oldpointmatrix.data[i][0] = Pointset[i].x;
	    oldpointmatrix.data[i][1] = Pointset[i].y;
	    oldpointmatrix.data[i][2] = Pointset[i].z;
	}
	Matrix ptsetAmean = Matrix.getColumnAverage(oldpointmatrix);

	// Centered points, one per column
	Matrix afteravg = new Matrix(3, Pointset.length);
	for (int i = 0; i < Pointset.length; i++) {
	    afteravg.data[0][i] = Pointset[i].x - ptsetAmean.data[0][0];
	    afteravg.data[1][i] = Pointset[i].y - ptsetAmean.data[0][1];
	    afteravg.data[2][i] = Pointset[i].z - ptsetAmean.data[0][2];
	}

	Matrix covariance = Matrix.multiply(afteravg, afteravg.transpose());
	// Covariance is divided by N, not N - 1.
	covariance = Matrix.rescale(covariance, 1.0f / Pointset.length);
	Matrix[] eigenMatrix = covariance.getSymmetricEigenValuesandVectors();
	Matrix eigenvalue13 = eigenMatrix[0];
	Matrix eigenvec = eigenMatrix[1];

	Matrix newPoints = new Matrix(3, Pointset.length);
	Matrix eigenvaluesqrt = Matrix.zeros(3, 3);
	// A zero eigenvalue from coplanar or collinear points gives an infinite scale.
	eigenvaluesqrt.data[0][0] = 1.0 / Math.sqrt(eigenvalue13.data[0][0]);
	eigenvaluesqrt.data[1][1] = 1.0 / Math.sqrt(eigenvalue13.data[0][1]);
	eigenvaluesqrt.data[2][2] = 1.0 / Math.sqrt(eigenvalue13.data[0][2]);

	// new point = L^(-1/2) * U' * (p - mean)
	for (int i = 0; i < Pointset.length; i++) {
	    // The product is the same for every point; it is only recomputed inside the loop.
	    Matrix Lhalf_Ut = Matrix.multiply(eigenvaluesqrt,
		    eigenvec.transpose());
	    Matrix newpt = Matrix.multiply(Lhalf_Ut, afteravg.getColumn(i));
	    newPoints.data[0][i] = newpt.data[0][0];
	    newPoints.data[1][i] = newpt.data[1][0];
	    newPoints.data[2][i] = newpt.data[2][0];
	}

	// Covariance of the normalized points, printed as a check
	Matrix result = Matrix.zeros(3, 3);
	for (int i = 0; i < Pointset.length; i++) {
	    Matrix temp3 = Matrix.multiply(newPoints.getColumn(i), newPoints
		    .getColumn(i).transpose());
	    result = Matrix.add(temp3, result);
	}
	result = Matrix.rescale(result, 1.0f / Pointset.length);
	System.out.println("normalized Points result" + result);

	for (int i = 0; i < Pointset.length; i++) {
	    ptsetnew[i].x = (float) newPoints.data[0][i];
	    ptsetnew[i].y = (float) newPoints.data[1][i];
	    ptsetnew[i].z = (float) newPoints.data[2][i];
	}
	return ptsetnew;
    }

    // C = F * F', where each column of F is [vecsetA[i] x normalsB[i], normalsB[i]]
    public static Matrix computeVecC(Vector3f[] vecsetA,
	    Vector3f[] normalsB) {

	// Columns of F are the 6-vectors (a x n, n); C is their 6x6 scatter matrix.
	Matrix F = new Matrix(6, vecsetA.length);
	Vector3f vet = new Vector3f(0.0f, 0.0f, 0.0f);

	for (int i = 0; i < vecsetA.length; i++) {
	    vet.cross(vecsetA[i], normalsB[i]);

	    F.data[0][i] = vet.x;
	    F.data[1][i] = vet.y;
	    F.data[2][i] = vet.z;
	    F.data[3][i] = normalsB[i].x;
	    F.data[4][i] = normalsB[i].y;
	    F.data[5][i] = normalsB[i].z;
	}

	Matrix C = Matrix.multiply(F, F.transpose());
	return C;
    }

    public static Matrix computeC(Point3f[] ptsetA, Vector3f[] normalsB) {

	Matrix F = new Matrix(6, ptsetA.length);
	Point3f vet = new Point3f(0.0f, 0.0f, 0.0f);

	for (int i = 0; i < ptsetA.length; i++) {
	    // Hand-written cross product p x n, matching the first three rows used in computeVecC.
	    vet.x = ptsetA[i].y * normalsB[i].z - ptsetA[i].z * normalsB[i].y;
	    vet.y = ptsetA[i].z * normalsB[i].x - ptsetA[i].x * normalsB[i].z;
	    vet.z = ptsetA[i].x * normalsB[i].y - ptsetA[i].y * normalsB[i].x;

	    F.data[0][i] = vet.x;
	    F.data[1][i] = vet.y;
	    F.data[2][i] = vet.z;
	    F.data[3][i] = normalsB[i].x;
	    F.data[4][i] = normalsB[i].y;
	    F.data[5][i] = normalsB[i].z;
	}

	Matrix C = Matrix.multiply(F, F.transpose());
	return C;
    }

    public static ArrayList geometryStableSample(
	    ArrayList<Collection> geomIndexSetsOnGeometryA,
	    ArrayList<DynamicIndexedGeometryArray> passedGeom,
	    double ratioselected, // choosing a ratio of sampling points from the
				  // passedGeom

	    boolean color) {
	ArrayList sampledList = new ArrayList();// list containing all the
						// selected points-indexes on different
						// passedGeom;

	ArrayList indexList = new ArrayList();
	// a list containing index and its geometry, a matrix of size 1*2 at
	// each element of Arraylist, with (0,0) as the index and (0,1) as the
	// corresponding geometry

	ArrayList<Point3f> pointList = new ArrayList();
	ArrayList<Vector3f> normalList = new ArrayList();

	// Iterate through the list of passed dynamic geometry objects
	for (int j = 0; j < passedGeom.size(); j++) {
	    // Make dynamic geom
	    DynamicIndexedGeometryArray DynamicGeometry = passedGeom.get(j);
	    DynamicGeometry.getGeometry();
	    DynamicIndexedGeometryArrayUpdater GeometryUpdater = DynamicGeometry
		    .getGeometryUpdater();
	    // updateFlags is set before reading the updater's arrays and calling updateData.
	    GeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;

	    // Check for valid indices
	    if (geomIndexSetsOnGeometryA.get(j) != null) {
		// Get an Iterator for current index set
		Iterator<Integer> indexIter = geomIndexSetsOnGeometryA.get(j)
			.iterator();
		// Iterate through vert index list, the value of indexIter is
		// index number on geomeytry
		// matrix.data[0][0] correpondes to the index value,
		// matrix.data[0][1] corresponding to the geometry a object
		// belonges.
		while (indexIter.hasNext()) {
		    Matrix temp = new Matrix(1, 2);
		    int index = indexIter.next();
		    temp.data[0][0] = index;
		    temp.data[0][1] = j;
		    indexList.add(temp);
		}

		Vector3f[] normalset = DynamicGeometry
			.getNormal3fArray(geomIndexSetsOnGeometryA.get(j));
		Point3f[] pointset = DynamicGeometry
			.getPoint3fArray(geomIndexSetsOnGeometryA.get(j));

		for (int i = 0; i < pointset.length; i++) {
		    pointList.add(pointset[i]);
		    normalList.add(normalset[i]);
		}

	    }
	}
	Vector3f avg = new Vector3f(0, 0, 0);
	for (int i = 0; i < pointList.size(); i++) {
	    avg.x += pointList.get(i).x;
	    avg.y += pointList.get(i).y;
	    avg.z += pointList.get(i).z;
	}
	// With no points the average divides by zero and becomes NaN.
	avg.scale(1.0f / pointList.size());
	Vector3f vecset[] = new Vector3f[pointList.size()];
	Vector3f normalset[] = new Vector3f[pointList.size()];
	for (int i = 0; i < pointList.size(); i++) {
	    vecset[i] = new Vector3f();
	    vecset[i].x = -avg.x + pointList.get(i).x;
	    vecset[i].y = -avg.y + pointList.get(i).y;
	    vecset[i].z = -avg.z + pointList.get(i).z;
	    // Directions from the centroid are normalized, so only orientation, not distance, enters
	    // the torque term.
	    vecset[i].normalize();
	}

	for (int i = 0; i < pointList.size(); i++) {
	    normalset[i] = new Vector3f();
	    normalset[i].x = normalList.get(i).x;
	    normalset[i].y = normalList.get(i).y;
	    normalset[i].z = normalList.get(i).z;
	}
	Matrix cMatrix = computeVecC(vecset, normalset);
	Matrix[] EigenMatrix = cMatrix.getSymmetricEigenValuesandVectors();
	Matrix Eigenvec = EigenMatrix[1];
	Matrix Eigenval = EigenMatrix[0];
	Matrix influeMatrix = new Matrix(vecset.length, 1);
	// outer loop to get a arrayList of influencer points inner loop to
	// store these points

	ArrayList allinflueList = new ArrayList();
	// a list used to store, for each of the 6 eigenvectors, its influencer
	// points sorted by influence;
	ArrayList<Matrix> sampleandGeom = new ArrayList();
	// sampled points and its corresponding geometry

	// this loop is used to accommodate 6 eigenvectors
	for (int jj = 0; jj < 6; jj++) {
	    for (int i = 0; i < vecset.length; i++) {
		double temp1 = (vecset[i].y * normalset[i].z - vecset[i].z * normalset[i].y)
			* Eigenvec.data[0][jj];

		double temp2 = (vecset[i].z * normalset[i].x - vecset[i].x * normalset[i].z)
			* Eigenvec.data[1][jj];

		double temp3 = (vecset[i].x * normalset[i].y - vecset[i].y * normalset[i].x)
			* Eigenvec.data[2][jj];// elements of the
		// dotProduct area
		// scalar

		double temp4 = normalset[i].x * Eigenvec.data[3][jj];
		double temp5 = normalset[i].y * Eigenvec.data[4][jj];
		double temp6 = normalset[i].z * Eigenvec.data[5][jj];
		// Influence of point i on eigenvector jj is |(v x n, n) . e_jj|, the same 6-vector used as
		// a column of F in computeVecC.
		influeMatrix.data[i][0] = Math.abs((temp1 + temp2 + temp3 + temp4
			+ temp5 + temp6));

	    }

	    double minval = -Double.MAX_VALUE;// overwrites the current maximum
	    // so that the next maximum can be found
	    ArrayList influeArrayList = new ArrayList();
	    for (int k = 0; k < vecset.length; k++) {

		// Repeatedly taking the max and overwriting it with -Double.MAX_VALUE yields the indices
		// sorted by descending influence, one per pass.
		int[] rowandcolumn = influeMatrix.max();
		influeArrayList.add(k, new Integer(rowandcolumn[0]));
		influeMatrix.data[rowandcolumn[0]][rowandcolumn[1]] = minval;

	    }
	    allinflueList.add(influeArrayList);

	}

	// loop to select stable sample points use the duplicated double A idea,
	// then get the As as the sample points.

	if (vecset.length < 12) {
	    ratioselected = 1.0;
	}

	// Each pass picks the eigenvector whose remaining points carry the least squared influence,
	// then takes its top-ranked point, so weakly constrained directions are sampled first.
	for (int num = 0; num < vecset.length * ratioselected; num++) {
	    Matrix pointsOnEigenvec = new Matrix(6, 1);
	    // loop to sum the squared influence of the points on each
	    // eigenvector
	    for (int jj = 0; jj < 6; jj++) {

		double sum = 0;
		ArrayList oneArrayList = (ArrayList) allinflueList.get(jj);
		for (int i = 0; i < oneArrayList.size(); i++) {
		    if (oneArrayList.get(
			    i) != null) {
			int temp = (int) oneArrayList.get(
				i);
			double temp1 = (vecset[temp].y * normalset[temp].z - vecset[temp].z
				* normalset[temp].y)
				* Eigenvec.data[0][jj];
			double temp2 = (vecset[temp].z * normalset[temp].x - vecset[temp].x
				* normalset[temp].z)
				* Eigenvec.data[1][jj];
			double temp3 = (vecset[temp].x * normalset[temp].y - vecset[temp].y
				* normalset[temp].x)
				* Eigenvec.data[2][jj];// elements of
			// the
			// dotProduct
			// area scalar
			double temp4 = normalset[temp].x
				* Eigenvec.data[3][jj];
			double temp5 = normalset[temp].y
				* Eigenvec.data[4][jj];
			double temp6 = normalset[temp].z
				* Eigenvec.data[5][jj];
			sum = sum + Math.pow((temp1 + temp2 + temp3 + temp4 + temp5 + temp6),
				2);
		    }
		}
		pointsOnEigenvec.data[jj][0] = sum;
	    }

	    // The row of the minimum is the index of the least constrained eigenvector.
	    int[] rowandcolumn = pointsOnEigenvec.min();
	    // and get the correponding influencer point's index, and use these
	    // index to remove corresponding
	    ArrayList temp = (ArrayList) allinflueList.get(rowandcolumn[0]);
	    // Element 0 is the highest-influence point still present for that eigenvector.
	    int getindex = Integer.parseInt(temp.get(0).toString());
	    // remove all the elements in 6 influencer point's set where point's
	    // index is equal to getindex
	    for (int i = 0; i < 6; i++) {
		ArrayList oneArrayList = (ArrayList) allinflueList.get(i);
		allinflueList.remove(i);
		for (int jj = 0; jj < oneArrayList.size(); jj++)
		    if (Integer.parseInt(oneArrayList.get(jj).toString()) == getindex)
			oneArrayList.remove(jj);
		allinflueList.add(i, oneArrayList);
	    }

	    // indexList is filled in the same order as pointList, so getindex addresses both the
	    // vertex index and its geometry.
	    Matrix indexAndGeom = (Matrix) indexList.get(getindex);
	    sampleandGeom.add(indexAndGeom);
	}

	for (int j = 0; j < passedGeom.size(); j++) {
	    DynamicIndexedGeometryArray DynamicGeometry = passedGeom.get(j);
	    IndexedGeometryArray byRefGeometry = DynamicGeometry.getGeometry();
	    DynamicIndexedGeometryArrayUpdater GeometryUpdater = DynamicGeometry
		    .getGeometryUpdater();
	    GeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
	    float[] updateColors = GeometryUpdater.updateColors;

	    ArrayList sampleIndexSet = new ArrayList();
	    for (int i = 0; i < sampleandGeom.size(); i++) {
		Matrix tempMatrix = sampleandGeom.get(i);
		int vertexIndexnew = (int) tempMatrix.data[0][0];
		int geom = (int) tempMatrix.data[0][1];
		if (geom == j) {
		    sampleIndexSet.add(vertexIndexnew);
		    if (color) {
			Color3f pointColor = new Color3f(0.1f, 0.5f, 0.0f);
			// Colors are packed as 3 floats per vertex, so vertex 5 uses entries 15, 16 and 17.
			updateColors[vertexIndexnew * 3] = pointColor.x;
			updateColors[vertexIndexnew * 3 + 1] = pointColor.y;
			updateColors[vertexIndexnew * 3 + 2] = pointColor.z;
		    }
		}

	    }

	    byRefGeometry.updateData(GeometryUpdater);
	    sampledList.add(sampleIndexSet);

	}
	return sampledList;
    }

    /*
     * basic random sampling to choose fixed percentage of points on the
     * geomerty passedin
     */
    public static ArrayList randomSampling(
	    ArrayList<Collection> geomIndexSetsOnGeometryA,
	    ArrayList<DynamicIndexedGeometryArray> passedGeom,
	    double ratioselected, // choosing a ratio of sampling points from the
				  // passedGeom
	    boolean color) {
	ArrayList sampleList = new ArrayList();

	// Iterate through the list of passed dynamic geometry objects
	for (int k = 0; k < passedGeom.size(); k++) {
	    ArrayList sampleIndexSet = new ArrayList();

	    // Make dynamic geom
	    DynamicIndexedGeometryArray DynamicGeometry = passedGeom.get(k);
	    IndexedGeometryArray byRefGeometry = DynamicGeometry.getGeometry();
	    DynamicIndexedGeometryArrayUpdater GeometryUpdater = DynamicGeometry
		    .getGeometryUpdater();
	    GeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
	    float[] updateColors = GeometryUpdater.updateColors;

	    // Check for valid indices
	    if (geomIndexSetsOnGeometryA.get(k) != null) {
		// Fewer than 12 indices forces ratio 1.0 for this geometry only.
		double ratio = ratioselected;
		if (geomIndexSetsOnGeometryA.get(k).size() < 12) {
		    ratio = 1.0;
		}

		// The count truncates; 30 indices at ratio 0.25 gives 7 samples.
		for (int i = 0; i < (int) (geomIndexSetsOnGeometryA.get(k).size() * ratio); i++) {

		    double randomnum = Math.random();
		    // Math.random() is below 1.0, so index stays within 0..size-1; draws are with
		    // replacement, so duplicates can appear.
		    int index = (int) (randomnum * geomIndexSetsOnGeometryA
			    .get(k).size());

		    int vertexIndex = Integer.parseInt(
			    geomIndexSetsOnGeometryA.get(k).toArray()[index]
				    .toString());
		    sampleIndexSet.add(vertexIndex);
		    if (color) {
			Color3f pointColor = new Color3f(0.1f, 0.5f, 0.0f);
			updateColors[vertexIndex * 3] = pointColor.x;
			updateColors[vertexIndex * 3 + 1] = pointColor.y;
			updateColors[vertexIndex * 3 + 2] = pointColor.z;
		    }

		}
	    }

	    byRefGeometry.updateData(GeometryUpdater);
	    sampleList.add(sampleIndexSet);

	}
	return sampleList;
    }

    /*
     * Greedy sampling: a point is kept when it is farther than the given
     * distance from every point kept so far.
     */
    public static ArrayList uniformSampling(
	    ArrayList<Collection> geomIndexSetsOnGeometryA,
	    ArrayList<DynamicIndexedGeometryArray> passedGeom,
	    double distance, // minimum spacing between sampled points
	    boolean color) {
	ArrayList sampleList = new ArrayList();// list containing all the
	// selected points-indexes on
	// different
	// passedGeom;

	// Iterate through the list of passed dynamic geometry objects
	for (int k = 0; k < passedGeom.size(); k++) {
	    ArrayList sampleIndexSet = new ArrayList();
	    ArrayList samplePtCoords = new ArrayList();

	    // Make dynamic geom
	    DynamicIndexedGeometryArray DynamicGeometry = passedGeom.get(k);
	    IndexedGeometryArray byRefGeometry = DynamicGeometry.getGeometry();
	    DynamicIndexedGeometryArrayUpdater GeometryUpdater = DynamicGeometry
		    .getGeometryUpdater();
	    GeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
	    float[] updateColors = GeometryUpdater.updateColors;
	    float[] updateCoords = GeometryUpdater.updateCoords;

	    // Check for valid indices
	    if (geomIndexSetsOnGeometryA.get(k) != null) {

		int n = 0;
		// Points are taken greedily in iteration order, so the result depends on the collection's
		// order.
		for (int i = 0; i < geomIndexSetsOnGeometryA.get(k).size(); i++) {

		    int vertexIndex = Integer.parseInt(
			    geomIndexSetsOnGeometryA.get(k).toArray()[i]
				    .toString());
		    // Coordinates come from updateCoords at 3 floats per vertex, not from the index sets
		    // themselves.
		    Point3f current = new Point3f(
			    updateCoords[3 * vertexIndex],
			    updateCoords[3 * vertexIndex + 1],
			    updateCoords[3 * vertexIndex + 2]);
		    if (samplePtCoords.size() > 0) {

			double disMin = Double.MAX_VALUE;
			for (int si = 0; si < samplePtCoords.size(); si++) {
			    Point3f selectedPt = (Point3f) samplePtCoords
				    .get(si);
			    double minDis = Math.abs(current.distance(selectedPt));
			    if (minDis < disMin)
				disMin = minDis;
			}
			// Strictly greater: a point exactly at the spacing distance is dropped.
			if (disMin > distance) {
			    sampleIndexSet.add(vertexIndex);
			    samplePtCoords.add(current);
			    n++;
			}
		    } else {
			// The first point is always kept.
			sampleIndexSet.add(vertexIndex);
			samplePtCoords.add(current);
			n++;
		    }
		}
		for (int index = 0; index < sampleIndexSet.size(); index++) {

		    int vertexIndex = (int) sampleIndexSet.get(index);
		    if (color) {
			Color3f pointColor = new Color3f(0.1f, 0.5f, 0.0f);
			updateColors[vertexIndex * 3] = pointColor.x;
			updateColors[vertexIndex * 3 + 1] = pointColor.y;
			updateColors[vertexIndex * 3 + 2] = pointColor.z;
		    }
		}
		System.out.println("final selected points "
			+ sampleIndexSet.size());

	    }

	    byRefGeometry.updateData(GeometryUpdater);
	    sampleList.add(sampleIndexSet);

	}
	return sampleList;
    }

    /*
     * Defined by the barycentric coordinates, using the vector v= alpca*u+
     * beta*w u= B-A; v= C-A; w = P-A; to find alpha and beta, if alpha
     * >0,beta>0 and alpha+beta <1, then the P is inside of the triangle.
     */
    public static boolean baryCentricPointInTriangle(Point3f p, Point3f A,
	    Point3f B, Point3f C) {
	boolean inside = false;

	Vector3f v0 = new Vector3f(C.x - A.x, C.y - A.y, C.z - A.z);
	Vector3f v1 = new Vector3f(B.x - A.x, B.y - A.y, B.z - A.z);
	Vector3f v2 = new Vector3f(p.x - A.x, p.y - A.y, p.z - A.z);
	// Compute dot products
	float dot00 = v0.dot(v0);
	float dot01 = v0.dot(v1);
	float dot02 = v0.dot(v2);
	float dot11 = v1.dot(v1);
	float dot12 = v1.dot(v2);

	// Compute barycentric coordinates
	float pro0011 = dot00 * dot11;
	float pro0101 = dot01 * dot01;
	// A zero denominator from a degenerate triangle gives an infinite or NaN result, so the test
	// fails.
	float invDenom = 1 / (pro0011 - pro0101);
	float pro1102 = dot11 * dot02;
	float pro0112 = dot01 * dot12;
	float pro0012 = dot00 * dot12;
	float pro0102 = dot01 * dot02;
	float u = (pro1102 - pro0112) * invDenom;
	float v = (pro0012 - pro0102) * invDenom;

	// Check if point is in triangle
	if ((u > 0) && (v > 0) && (v + u) < 1) {
	    inside = true;
	}

	return inside;
    }

    /*
     * The point P is inside the triangle when the angles between the vectors
     * from P to A, B and C add up to 2*PI.
     */
    public static boolean pointInTriangle(Point3f p, Point3f A, Point3f B,
	    Point3f C) {
	boolean inside = false;

	// Angles must sum to 2*PI within 1e-3 rad; p equal to a vertex normalizes a zero vector and
	// yields NaN, which counts as outside.
	double eps = 1.0e-3;
	Vector3f v0 = new Vector3f(p.x - A.x, p.y - A.y, p.z - A.z);
	Vector3f v1 = new Vector3f(p.x - B.x, p.y - B.y, p.z - B.z);
	Vector3f v2 = new Vector3f(p.x - C.x, p.y - C.y, p.z - C.z);
	v0.normalize();
	v1.normalize();
	v2.normalize();
	// Sum of the angles around P
	double angle = Math.acos(v0.dot(v1)) + Math.acos(v1.dot(v2))
		+ Math.acos(v2.dot(v0));
	if (Math.abs(angle - 2 * Math.PI) < eps) {
	    inside = true;
	}

	return inside;
    }

    /*
     * Given a direction rayDir and a point linePt on the line, return the
     * intersected point with the plane through planePt with normal planeNorm.
     * rayDir is scaled in place.
     */
    public static Point3f linePlaneIntersection(Point3f linePt, Vector3f rayDir,
	    Point3f planePt, Vector3f planeNorm) {
	Point3f intersectPt = new Point3f();
	double TOL = 1.0e-10f;
	Vector3f v = new Vector3f(planePt.x - linePt.x, planePt.y - linePt.y,
		planePt.z - linePt.z);
	double numerator = v.dot(planeNorm);
	double denominator = rayDir.dot(planeNorm);

	// A point on the plane, with numerator near zero, returns null rather than the point itself.
	if (Math.abs(numerator) < TOL) {
	    if (Math.abs(denominator) < TOL) {
		return null;
	    } else {
		return null;
	    }
	}

	if (Math.abs(denominator) > TOL) {

	    double scale = numerator / denominator;
	    // Scaling rayDir changes the caller's vector; the result is linePt + s * rayDir with s =
	    // (planePt - linePt) . n / (rayDir . n).
	    rayDir.scale((float) scale);
	    intersectPt.x = linePt.x + rayDir.x;
	    intersectPt.y = linePt.y + rayDir.y;
	    intersectPt.z = linePt.z + rayDir.z;
	} else {
	    // A line parallel to the plane returns null.
	    return null;
	}

	return intersectPt;

    }

    public static float pointToPlaneDistance(Point3f p, Point3f A, Point3f B,
	    Point3f C) {
	// to get the normal vector between two point vector is to cross the two
	// vectors
	float dis = 0;
	Vector3f pn = new Vector3f(p.x - A.x, p.y - A.y, p.z - A.z);
	Vector3f BA = new Vector3f(B.x - A.x, B.y - A.y, B.z - A.z);
	Vector3f CA = new Vector3f(C.x - A.x, C.y - A.y, C.z - A.z);
	Vector3f n = new Vector3f();
	n.cross(BA, CA);
	n.normalize();
	// Signed distance: positive on the side where (B-A) x (C-A) points.
	dis = n.dot(pn);
	return dis;
    }

    public static void main(String args[]) {
	// test samples for the algorithms....
	Point3f p = new Point3f(0.6f, 0.2f, 0.0f);
	Point3f A = new Point3f(0.0f, 0.0f, 0.0f);
	Point3f B = new Point3f(1.0f, 0.0f, 0.0f);
	Point3f C = new Point3f(1.0f, 1.0f, 0.0f);

	Vector3f planeNorm = new Vector3f();
	Vector3f rayDir = new Vector3f(1.0f, 0.0f, 0.0f);
	Point3f linePt = new Point3f(0.5f, 0.0f, 1.0f);
	Vector3f AB = new Vector3f(A.x - B.x, A.y - B.y, A.z - B.z);
	Vector3f CB = new Vector3f(C.x - B.x, C.y - B.y, C.z - B.z);
	planeNorm.cross(CB, AB);
	planeNorm.normalize();
	baryCentricPointInTriangle(p, A, B, C);

	linePlaneIntersection(linePt, rayDir, B, planeNorm);
	System.out.println("s");
    }

}
