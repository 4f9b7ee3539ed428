/*
 * Builds a Gaussian model of a rotationally symmetric surface from several candidate axes through
 * a set of break points. computeProfileEndPoints projects the points around the first axis into
 * radius-height coordinates and picks two end indices. The constructor reuses those indices for
 * every axis: it traces both sides of the projected outline, averages them into one middle
 * profile, resamples that profile at the first axis's samples, and adds the axis angles and offset
 * to make one row of a sample matrix. Column means and the inverted centred product become the
 * stored distribution, which the getters slice and getCost scores.
 */
package gartevia;

import algorithms.AxisEstimator;
import algorithms.LineAlgorithms;
import algorithms.MeshAlgorithms;

import app.Fit2DApplet;

import datastructures.Curve2D;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.Matrix;
import math.probability.GaussianDistribution;
import math.probability.MatrixParameters;

public class AxialSurfaceDistribution 
{
	private static final double RADIANS_TO_DEGREES = (180.0 / Math.PI);
	/**
	 * Shared display window, created on first use and cleared for every axis, so only the last
	 * axis's three curves stay shown.
	 */
	public static Fit2DApplet poly2d;
	public java.util.TreeMap flipped = new java.util.TreeMap();
	public java.util.ArrayList filenames = new java.util.ArrayList();
	/**
	 * Number of profile samples per row, set from the first axis's middle profile; it stays -1
	 * after the no-argument constructor, and then the profile getters fail on a negative array
	 * size.
	 */
	int N = -1;
	GaussianDistribution surfaceDistribution;
	/**
	 * When true, getProfilePoints negates each profile height, and getMinRZ and getMaxRZ see the
	 * flipped values.
	 */
	public boolean reverseZ = false;
	String name = null;
	/**
	 * Static, so a change here alters end-point detection and getNumVertices for every instance.
	 */
	public static int numVertices = 10;  
	public static int minVertexIndexDifference = 10;
	
	public GaussianDistribution getSurfaceDistribution()
	{
		return surfaceDistribution;
	}
	
	/**
	 * Middle profile of the last axis the constructor processed.
	 */
	Curve2D newcurve3 = null;
	public Curve2D getProfileCurve() 
	{
		return newcurve3;
	}
	
	public int getNumVertices()
	{
		return numVertices;
	}
	
	/**
	 * Returns {lower end index, upper end index} into the projected outline of the first bootstrap
	 * axis; the constructor takes this pair as its endPointIndices.
	 */
	public static int[] computeProfileEndPoints(
		float surfaceSampleDensity,
		Point3d[] bootstrapPoints,
		Vector3d[] bootstrapDirections,
		Point3d[] breakCoordinates,
		Vector3f[] breakNormals,
		Point3d globalOrigin,
		Vector3d globalZAxis)
	{
		Point2d proj_points[] = null;
		Vector2d proj_vecs[] = null;
		int endPointIndices[] = new int[2];
		
		/* Find maximum distance between any two pairs of points:
		i.e. find curve endpoints */
		
		int i = 0;
		// Only axis 0 is projected, so the indices describe that axis's outline.
		Point3d axispt1 = new Point3d(bootstrapPoints[i]);
		Point3d axispt2 = new Point3d(bootstrapPoints[i]);
		axispt2.add(bootstrapDirections[i]);
		Vector pts_and_norms = AxisEstimator.radiusHeightProjection(
			breakCoordinates, breakNormals, axispt1, axispt2);
		proj_points = (Point2d[]) pts_and_norms.elementAt(0);
		proj_vecs = (Vector2d[]) pts_and_norms.elementAt(1);						
		Curve2D newcurve = new Curve2D();
		newcurve.setPoints(proj_points);
		newcurve.setNormals(proj_vecs);
		newcurve.setPolygon(true);
		int numScales = 60;
		int minIndexDiff = 50;
		Vector curveColors = LineAlgorithms.findEndPoints(numScales, numVertices, 
			minIndexDiff, proj_points);
		newcurve.setColors(curveColors);
		
		int maxIndex = -1, minIndex = -1;
		// The first pure-green entry becomes maxIndex and the second becomes minIndex; later
		// greens are ignored. Fewer than two greens leave a -1 index, which throws below.
		for(int j = 0; j < curveColors.size(); j++)
		{
			Color testColor = (Color) curveColors.get(j);
			if (testColor.equals(new Color(0f, 1f, 0f)) && maxIndex == -1)
				maxIndex = j;
			else if (testColor.equals(new Color(0f, 1f, 0f)) && minIndex == -1)
				minIndex = j;
		}					
		// diffY is taken before the swap, so the printed y_span can be negative.
		double diffY = proj_points[maxIndex].y - proj_points[minIndex].y;
		double diffX = proj_points[maxIndex].x - proj_points[minIndex].x;
		//Swap order of max and min indices to make sure we traverse curve
		//from bottom to top
		if (diffY < 0)
		{
			int tmp = maxIndex;
			maxIndex = minIndex;
			minIndex = tmp;
		}
		Point2d maxYPoint = new Point2d(proj_points[maxIndex]);
		Point2d minYPoint = new Point2d(proj_points[minIndex]);		
		System.out.println("Data profile y_span = " + diffY 
									+ " x_span = " + diffX);
		// After the swap, minIndex is the end with the smaller height.
		endPointIndices[0] = minIndex;
		endPointIndices[1] = maxIndex;	

		return endPointIndices;
	}
	

	public AxialSurfaceDistribution() {
	}
	
	/**
	 * endPointIndices must be valid indices into each axis's projected point array, and
	 * bootstrapPoints must run parallel to bootstrapDirections. With no directions the matrix
	 * stays null and the statistics step fails.
	 */
	public AxialSurfaceDistribution(
			float surfaceSampleDensity,
			Point3d[] bootstrapPoints,
			Vector3d[] bootstrapDirections,
			Point3d[] breakCoordinates,
			Vector3f[] breakNormals,
			Point3d globalOrigin,
			Vector3d globalZAxis,
			int[] endPointIndices) {
		Point2d proj_points[] = null;
		Vector2d proj_vecs[] = null;
		int meridianSamples = -1;
		Point2d meridian[] = null;
		Matrix sampleMatrix = null;
		double prev_diffY = -1;
		for (int i = 0; i < bootstrapDirections.length; i++)
		{
			Point3d axispt1 = new Point3d(bootstrapPoints[i]);
			Point3d axispt2 = new Point3d(bootstrapPoints[i]);
			axispt2.add(bootstrapDirections[i]);
			Vector pts_and_norms = AxisEstimator.radiusHeightProjection(
				breakCoordinates, breakNormals, axispt1, axispt2);
			proj_points = (Point2d[]) pts_and_norms.elementAt(0);
			proj_vecs = (Vector2d[]) pts_and_norms.elementAt(1);						
			Curve2D newcurve = new Curve2D();
			newcurve.setPoints(proj_points);
			newcurve.setNormals(proj_vecs);
			newcurve.setPolygon(true);

			int minIndex = endPointIndices[0], maxIndex = endPointIndices[1];
			Point2d maxYPoint = new Point2d(proj_points[maxIndex]);
			Point2d minYPoint = new Point2d(proj_points[minIndex]);		
			//Sample points at specified resolution along curve
			double arcLength = 0.5 * LineAlgorithms.computeArcLength(proj_points);
			double arcLengthSampleInterval = (double) surfaceSampleDensity;
			Point2d[][] profilePoints = new Point2d[3][0];
			ArrayList profile1 = new ArrayList();
			ArrayList profile2 = new ArrayList();
			System.out.println("minIndex = " + minIndex + " maxIndex = " + maxIndex);  
			int profileIndex = minIndex;
			profile1.add(proj_points[minIndex]);
			// Keeps a point only when it lies farther than the sample interval from the last kept
			// point. With points 0.2 apart and density 0.5, the kept points are at 0.6, 1.2, and
			// so on. The modulo wraps the walk past the array end. If minIndex equals maxIndex,
			// neither walk runs and each profile holds just the two ends.
			for(int j = minIndex; (j % proj_points.length)!=maxIndex; j++)
			{
				if (proj_points[ j % proj_points.length].distance(proj_points[profileIndex])>arcLengthSampleInterval)
				{					
					profileIndex = j % proj_points.length;
					profile1.add(proj_points[ j % proj_points.length]);
				}
			}
			profile1.add(proj_points[maxIndex]);
			profilePoints[0] = (Point2d[]) profile1.toArray(new Point2d[0]);
			
			profileIndex = minIndex;
			profile2.add(proj_points[minIndex]);
			// Walks the other side of the closed curve backwards. The step wraps the index to the
			// array end, so the loop test sees the wrapped index.
			for(int j = minIndex; j != maxIndex; j = (j - 1 + proj_points.length) % proj_points.length)
			{
				if (proj_points[j].distance(proj_points[profileIndex])>arcLengthSampleInterval)
				{					
					profileIndex = j;
					profile2.add(proj_points[j]);
				}
			}					
			profile2.add(proj_points[maxIndex]);
			profilePoints[1] = (Point2d[]) profile2.toArray(new Point2d[0]);
			
			// The shorter side sets the middle profile's length; on a tie, profile1 counts as the
			// short one.
			int minLength = (profile1.size() > profile2.size()) ?
				profile2.size() : profile1.size();
			Point2d[] shortProfile = (profile1.size() > profile2.size()) ?
				profilePoints[1] : profilePoints[0];
			Point2d[] longProfile = (profile1.size() > profile2.size()) ?
				profilePoints[0] : profilePoints[1];
			profilePoints[2] = new Point2d[minLength];
			// Each middle point is the midpoint between a short-side point and its nearest
			// long-side point, found by brute force.
			for(int j = 0; j < shortProfile.length; j++)
			{
				double minDistance = Double.MAX_VALUE;
				minIndex = -1;
				profilePoints[2][j] = new Point2d(shortProfile[j]);
				for(int k = 0; k < longProfile.length; k++)
				{
					double distance = profilePoints[2][j].distance(longProfile[k]);
					if (distance < minDistance)
					{
						minDistance = distance;
						minIndex = k;
					}
				}//interpolate between closest points on other curve						
				profilePoints[2][j].interpolate(longProfile[minIndex], 0.5);
			}
			System.out.println("curve1 height = " + 
				Math.abs(shortProfile[shortProfile.length-1].y - shortProfile[0].y));
			System.out.println("curve2 height = " + 
				Math.abs(longProfile[longProfile.length-1].y - longProfile[0].y));
			Curve2D newcurve1 = new Curve2D();
			newcurve1.setPoints(profilePoints[0]);
			newcurve1.setCurve(true);
			Curve2D newcurve2 = new Curve2D();
			newcurve2.setPoints(profilePoints[1]);
			newcurve2.setCurve(true);							
			newcurve3 = new Curve2D();
			newcurve3.setPoints(profilePoints[2]);
			
			// Point where this axis line crosses the plane through globalOrigin with normal
			// globalZAxis.
			Point3d zEqualZero = MeshAlgorithms.computeLineIntersectPlane(
			globalOrigin,
			globalZAxis,
			bootstrapPoints[i],
			bootstrapDirections[i]);
			
			double params[] = new double[4];
			double theta;
			double phi;
			
			// Tests whether globalZAxis is parallel to world Z. In that case the angles use y as
			// the polar component, and otherwise z. acos only gives an angle if the direction is
			// unit length.
			if (Math.abs(Math.abs(globalZAxis.dot(new Vector3d(0, 0, 1))) - globalZAxis.length())<0.0001)
			{
				params[0] = zEqualZero.x;
				params[1] = zEqualZero.z;
				params[2] = bootstrapDirections[i].x / bootstrapDirections[i].y;
				params[3] = bootstrapDirections[i].z / bootstrapDirections[i].y;
				theta = Math.atan2(bootstrapDirections[i].z, bootstrapDirections[i].x);
				phi = Math.acos(bootstrapDirections[i].y);
			}
			else
			{
				params[0] = zEqualZero.x;
				params[1] = zEqualZero.y;
				params[2] = bootstrapDirections[i].x / bootstrapDirections[i].z;
				params[3] = bootstrapDirections[i].y / bootstrapDirections[i].z;
				theta = Math.atan2(bootstrapDirections[i].y, bootstrapDirections[i].x);
				phi = Math.acos(bootstrapDirections[i].z);
			}
			
			// Takes the x and z of the crossing point in both branches; the radial offset in the
			// last column comes from these.
			double xAxisPt = (zEqualZero.x);
			double yAxisPt = (zEqualZero.z);
			//Use first profile as "master" profile
			//(so that all profiles will be parameterized similarly)
			if (meridianSamples == -1)
			{
				meridianSamples =  profilePoints[2].length;
				N = meridianSamples;
				meridian = new Point2d[meridianSamples];
				// Each row holds interleaved x,y pairs, then theta and phi in degrees, then the
				// offset. For N = 20 there are 43 columns: 0-39 coordinates, 40 theta, 41 phi, 42
				// offset.
				sampleMatrix = new Matrix(bootstrapDirections.length, (meridianSamples<<1) + 3);
				for(int j = 0; j < meridianSamples; j++)
				{
					meridian[j] = new Point2d(profilePoints[2][j]);
					sampleMatrix.data[i][j<<1] = meridian[j].x;
					sampleMatrix.data[i][(j<<1)+1] = meridian[j].y;
				}
				sampleMatrix.data[i][meridianSamples<<1] = theta * RADIANS_TO_DEGREES;
				sampleMatrix.data[i][(meridianSamples<<1)+1] = phi * RADIANS_TO_DEGREES;
				sampleMatrix.data[i][(meridianSamples<<1)+2] = Math.sqrt(xAxisPt * xAxisPt + yAxisPt * yAxisPt);
			}
			else
			{
				// Each meridian sample takes its nearest point on this axis's profile, so every
				// row keeps N pairs even when profile lengths differ.
				for(int j = 0; j < meridianSamples; j++)
				{
					double minDistance = Double.MAX_VALUE;
					minIndex = -1;
					for(int k = 0; k < profilePoints[2].length; k++)
					{
						double distance = meridian[j].distance(profilePoints[2][k]);
						if (distance < minDistance)
						{
							minDistance = distance;
							minIndex = k;
						}
					}//find closest point on this profile
					sampleMatrix.data[i][j<<1] = profilePoints[2][minIndex].x;
					sampleMatrix.data[i][(j<<1)+1] = profilePoints[2][minIndex].y;
				}
				sampleMatrix.data[i][meridianSamples<<1] = theta * RADIANS_TO_DEGREES;
				sampleMatrix.data[i][(meridianSamples<<1)+1] = phi * RADIANS_TO_DEGREES;
				sampleMatrix.data[i][(meridianSamples<<1)+2] = Math.sqrt(xAxisPt * xAxisPt + yAxisPt * yAxisPt);
			}
			// Truncates to two decimals for display, so 3.14159 prints as 3.14.
			for(int j = 0; j < sampleMatrix.getColumns(); j++)
				System.out.print(((int)(sampleMatrix.data[i][j]*100))/100.f + " ");
			System.out.println();     
			boolean showprofile = true;
			if (showprofile)
			{
				if (poly2d == null)
					poly2d = new Fit2DApplet();
				poly2d.clear();
				poly2d.addCurve2D("Profile Curve 1", newcurve1);
				poly2d.addCurve2D("Profile Curve 2", newcurve2);
				poly2d.addCurve2D("Profile Curve 3", newcurve3);
			}
		}
		
		// One-row matrix of column means, subtracted from every row so the next product is taken
		// about the mean.
		Matrix meanVector = Matrix.getColumnAverage(sampleMatrix);
		int numSamples = sampleMatrix.getRows();
		int numDimensions = sampleMatrix.getColumns();
		//Subtract mean value of each column
		for(int i = 0; i < numSamples; i++)
			for(int j = 0; j < numDimensions; j++)
				sampleMatrix.data[i][j] -= meanVector.data[0][j];
		//compute covariance of result
		Matrix covariance = sampleMatrix.multiply_MtM();	
		// The inverted product is what gets stored as the covariance.
		covariance.invert();
		// The dimension equals the column count, 2N+3.
		surfaceDistribution = new GaussianDistribution(meanVector.getColumns());
		surfaceDistribution.setMean(new MatrixParameters(meanVector.transpose()));
		surfaceDistribution.setCovariance(covariance);
	}
	
	/**
	 * Replaces the stored covariance matrix with an identity of the same dimension and keeps the
	 * mean.
	 */
	public void setCovarianceIdentity()
	{
		int dim = surfaceDistribution.getDimension();
		surfaceDistribution.setCovariance(Matrix.Identity(dim));
	}
	
	public void flipZ(boolean reverseZ)
	{
		this.reverseZ = reverseZ;
	}

	/**
	 * Lower-left corner of the bounding box of the mean profile, taken separately per coordinate.
	 * An empty profile would leave both values at Double.MAX_VALUE.
	 */
	public Point2d getMinRZ()
	{
		Point2d profilePoints[] = new Point2d[N];
		
		profilePoints = getProfilePoints();
		
		Point2d minRZ = new Point2d(Double.MAX_VALUE, Double.MAX_VALUE);
		for (int i = 0; i < profilePoints.length; i++)
		{
			if (profilePoints[i].x < minRZ.x)
				minRZ.x = profilePoints[i].x;				
			if (profilePoints[i].y < minRZ.y)
				minRZ.y = profilePoints[i].y;
		}
		return minRZ;
	}
	
	/**
	 * Upper-right corner counterpart of getMinRZ, starting from -Double.MAX_VALUE.
	 */
	public Point2d getMaxRZ()
	{
		Point2d profilePoints[] = new Point2d[N];
		
		profilePoints = getProfilePoints();
		
		Point2d maxRZ = new Point2d(-Double.MAX_VALUE, -Double.MAX_VALUE);
		for (int i = 0; i < profilePoints.length; i++)
		{
			if (profilePoints[i].x > maxRZ.x)
				maxRZ.x = profilePoints[i].x;				
			if (profilePoints[i].y > maxRZ.y)
				maxRZ.y = profilePoints[i].y;
		}
		return maxRZ;
	}
	
	/**
	 * Takes the first 2N rows of the mean and the top-left 2N by 2N block of the stored
	 * covariance, leaving out the three axis columns.
	 */
	public GaussianDistribution getProfileDistribution()
	{
		int two_N = N<<1;
		GaussianDistribution profileDistribution =
		new GaussianDistribution(two_N);
				
		Matrix surfaceMean = surfaceDistribution.getMean().convertParameterVectorToMatrix();
		Matrix profileMean = surfaceMean.getSubBlock(0,0,two_N,1);
		profileDistribution.setMean(new MatrixParameters(profileMean));
				
		Matrix surfaceCov = surfaceDistribution.getCovariance();
		Matrix profileCov = surfaceCov.getSubBlock(0,0,two_N,two_N);
		profileDistribution.setCovariance(profileCov);
				
		return profileDistribution;
	}
	
	/**
	 * Reads the mean vector's even rows as radius and its odd rows as height, following the
	 * sample-matrix column layout.
	 */
	public Point2d[] getProfilePoints()
	{
		Point2d profilePoints[] = new Point2d[N];
		
		Matrix surfaceMean = surfaceDistribution.getMean().convertParameterVectorToMatrix();	
		for(int i = 0; i < N; i++)
		{
			profilePoints[i] = new Point2d();
			if (!reverseZ)
			{
				profilePoints[i].x = surfaceMean.data[i<<1][0];
				profilePoints[i].y = surfaceMean.data[(i<<1)+1][0];
			}
			else
			{
				profilePoints[i].x = surfaceMean.data[i<<1][0];
				profilePoints[i].y = -surfaceMean.data[(i<<1)+1][0];
			}			
		}
		return profilePoints;
	}

	/**
	 * Correspondences maps a profile sample index to an index into points; samples with no match
	 * keep their mean value. Theta is never overwritten, so it always contributes zero deviation.
	 */
	public double getCost(Hashtable correspondences, 
		Point2d[] points,
		double T2D_parameters[])
	{
		double phi = T2D_parameters[0];
		double t_r = T2D_parameters[1];
		Matrix surfaceMean = surfaceDistribution.getMean().convertParameterVectorToMatrix();
		//for each corresponding point replace the mean with the new data point
		for(int i = 0; i < N; i++)
		{
			Integer matchedPointIdx = (Integer) correspondences.get(new Integer(i));
			if (matchedPointIdx != null)
			{
				int idxVal = matchedPointIdx.intValue();
				surfaceMean.data[i<<1][0] = points[idxVal].x;
				surfaceMean.data[(i<<1)+1][0] = points[idxVal].y; 	
			}
		}
		// Stores phi shifted by a right angle in degrees; phi = 0 gives 90.
		surfaceMean.data[(N<<1)+1][0] = (Math.PI/2.0+phi) * RADIANS_TO_DEGREES;
		surfaceMean.data[(N<<1)+2][0] = t_r;
		MatrixParameters matrixParameters = new MatrixParameters(surfaceMean);
		return surfaceDistribution.getCost(matrixParameters);	
	}
	
	/**
	 * Rows 2N+1 and 2N+2, the phi angle and the offset, with the matching 2 by 2 covariance block;
	 * theta at row 2N is not included.
	 */
	public GaussianDistribution getAxisAngleDistribution()
	{		
		int two_N = (N << 1);
		GaussianDistribution axisAngleDistribution =
		new GaussianDistribution(2);
				
		Matrix surfaceMean = surfaceDistribution.getMean().convertParameterVectorToMatrix();
		Matrix axisAngleMean = surfaceMean.getSubBlock(two_N+1,0,two_N+3,1);
		axisAngleDistribution.setMean(new MatrixParameters(axisAngleMean));
				
		Matrix surfaceCov = surfaceDistribution.getCovariance();
		Matrix axisAngleCov = surfaceCov.getSubBlock(two_N+1,two_N+1,two_N+3,two_N+3);
		axisAngleDistribution.setCovariance(axisAngleCov);
				
		return axisAngleDistribution;
	}

	public GaussianDistribution getAxisLocationDistribution()
	{		
		GaussianDistribution axisLocationDistribution =
		new GaussianDistribution(2);
		
		return axisLocationDistribution;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns null until setName is called.
	 */
	public String toString()
	{
		return name;
	}
}
