/*
 * Geometry helpers for polyline curves in Java 3D: smoothing an indexed line curve, multi-scale
 * curvature on a closed point loop, coloring per-vertex scores, fixed-spacing resampling, and
 * vector routines such as ray–triangle intersection and point-to-line distance. Curvature flows
 * from a point array through cheapCurvatureEstimate at several arc-length scales into per-vertex
 * scores. colorCurve or colorCurve2D then map those scores to a red–blue ramp and paint a few
 * well-separated top vertices SherdVertexColor. The resampling drivers rotate the curve to a start
 * vertex and call a points helper and a normals helper, each repeating the same search; the
 * absolute-distance pair ends in computeSegmentIntersectSphere.
 */
package algorithms;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicShape3D;

import graph.DefaultMeshGraph;
import graph.MeshGraph;
import graph.MeshVertex;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.ImplicitPolynomial;
import math.Matrix;

import gartevia.AxialSurfaceDistribution;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

public class LineAlgorithms {
    public static ArrayList findLocalLinearEmbedding(IndexedLineArray curve, int maxiter) {
	ArrayList<Point3d> lleVerts = new ArrayList<Point3d>();
	MeshGraph curveGraph = new DefaultMeshGraph(curve);
	DynamicIndexedGeometryArray dynGeom = curveGraph.getGeometry();
	DynamicIndexedGeometryArrayUpdater GeometryUpdater = dynGeom.getGeometryUpdater();
	float [] updateColors = GeometryUpdater.updateColors;
	// Vertex i's position sits at entries 3i, 3i+1 and 3i+2 of this flat coordinate array, the
	// indexing every read below uses.
	float [] updateCoords = GeometryUpdater.updateCoords;
	float [] updateNormals = GeometryUpdater.updateNormals;
	int [] indices = GeometryUpdater.updateIndices;

	Vector3f [] basisVectors = new Vector3f[updateCoords.length/3];
	for(int iternum=0; iternum<maxiter; iternum++) {
	    Iterator<MeshVertex> ptIter= curveGraph.getNodes().iterator();
	    while(ptIter.hasNext()) {
		MeshVertex vertex = ptIter.next();
		int [] neighbors = vertex.getNeighbors();
		// Only vertices with exactly two neighbors are processed; an endpoint has one and a
		// junction three or more, and both are reported and left out.
		if(neighbors.length != 2) { System.out.println("Curve junction or endpoint occurs here. Skipping this vertex "+vertex.getIndex()); 
		    continue;
		}

		Point3f myPt = new Point3f(updateCoords[vertex.getIndex()*3+0], updateCoords[vertex.getIndex()*3+1], updateCoords[vertex.getIndex()*3+2]);
		Point3f ptA = new Point3f(updateCoords[neighbors[0]*3+0], updateCoords[neighbors[0]*3+1], updateCoords[neighbors[0]*3+2]);
		Point3f ptB = new Point3f(updateCoords[neighbors[1]*3+0], updateCoords[neighbors[1]*3+1], updateCoords[neighbors[1]*3+2]);
		
		Vector3f midpoint = new Vector3f();
		midpoint.add(ptA,ptB);
		midpoint.scale(0.5f);
		midpoint.sub(myPt);
		midpoint.scale(0.1f);
	    } //end vertex loop
	} //end smoothing loop
	return lleVerts;
    }

    //debugging version ignores endpoints of the curve, junction points, and assumes each vertex is an interior point.
    public static Shape3D smoothCurve2(IndexedLineArray curve, int maxiter) {
	// The curve is read as a graph so each vertex's neighbor indices are known; positions are
	// edited in place in the updater's flat coordinate array, vertex i at entries 3i to 3i+2.
	MeshGraph curveGraph = new DefaultMeshGraph(curve);
	DynamicIndexedGeometryArray dynGeom = curveGraph.getGeometry();
	DynamicIndexedGeometryArrayUpdater GeometryUpdater = dynGeom.getGeometryUpdater();
	float [] updateColors = GeometryUpdater.updateColors;
	float [] updateCoords = GeometryUpdater.updateCoords;
	float [] updateNormals = GeometryUpdater.updateNormals;
	int [] indices = GeometryUpdater.updateIndices;

	// Holds one displacement per vertex index. Entries for endpoints and junctions are never set,
	// and since neighbor counts do not change between iterations they stay null, which the apply
	// pass relies on.
	Vector3f [] updateVectors = new Vector3f[updateCoords.length/3];
	// Each iteration first computes every displacement from the current positions and only then
	// applies them, so the result does not depend on the order getNodes returns vertices; moving
	// points during the first pass would let later vertices see already-moved neighbors.
	for(int iternum=0; iternum<maxiter; iternum++) {
	    Iterator<MeshVertex> ptIter= curveGraph.getNodes().iterator();
	    while(ptIter.hasNext()) {
		MeshVertex vertex = ptIter.next();
		int ptIndex = vertex.getIndex();
		int [] neighbors = vertex.getNeighbors();
		if(neighbors.length != 2) { System.out.println("Curve junction or endpoint occurs here. Skipping this vertex "+vertex.getIndex()); 
		    continue;
		}

		Point3f myPt = new Point3f(updateCoords[ptIndex*3+0], updateCoords[ptIndex*3+1], updateCoords[ptIndex*3+2]);
		Point3f ptA = new Point3f(updateCoords[neighbors[0]*3+0], updateCoords[neighbors[0]*3+1], updateCoords[neighbors[0]*3+2]);
		Point3f ptB = new Point3f(updateCoords[neighbors[1]*3+0], updateCoords[neighbors[1]*3+1], updateCoords[neighbors[1]*3+2]);
		
		// The displacement is a tenth of the way toward the midpoint of the two neighbors.
		// Example: neighbors at (0,0,0) and (2,0,0) with the vertex at (1,1,0) give midpoint
		// (1,0,0), difference (0,-1,0) and a step of (0,-0.1,0).
		Vector3f midpoint = new Vector3f();
		midpoint.add(ptA,ptB);
		midpoint.scale(0.5f);
		midpoint.sub(myPt);
		midpoint.scale(0.1f);
		updateVectors[ptIndex] = midpoint;
	    } //end vertex loop
	    
	    //batch update coordinates
	    Iterator<MeshVertex> updateIter = curveGraph.getNodes().iterator();
	    while(updateIter.hasNext()) {
		MeshVertex vertex = updateIter.next();
		int ptIndex = vertex.getIndex();
		//skipped junctions and endpoints have no update vector
		if(updateVectors[ptIndex] == null) continue;
		// Endpoints and junctions are never moved, so they anchor the curve while interior points
		// drift toward their neighbors' midpoints over the iterations.
		updateCoords[3*ptIndex+0] = updateCoords[3*ptIndex+0] + updateVectors[ptIndex].x;
		updateCoords[3*ptIndex+1] = updateCoords[3*ptIndex+1] + updateVectors[ptIndex].y;
		updateCoords[3*ptIndex+2] = updateCoords[3*ptIndex+2] + updateVectors[ptIndex].z;
	    }
	} //end smoothing loop
        //wrap return shape
	Shape3D smoothShape = new DynamicShape3D();
	smoothShape.setGeometry(dynGeom.getGeometry());
	Appearance appearance = new Appearance();
	// Point size 5 with read and write capabilities on both the attributes and the appearance, so
	// the size can still be read or changed once the shape is live or compiled.
	PointAttributes pointAttributes = new PointAttributes();	
	pointAttributes.setPointSize(5.f);
	pointAttributes.setCapability(PointAttributes.ALLOW_SIZE_READ);
	pointAttributes.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
	appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
	appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
	appearance.setPointAttributes(pointAttributes);
	smoothShape.setAppearance(appearance);
	Java3DUtils.setStandardPermissions(smoothShape);
	return smoothShape;
    }

    /**
     * Scores each vertex of a closed curve by how strongly and how steadily it bends over ten
     * arc-length scales, then returns the same vertices as a line loop colored by score; the loop
     * joins vertex j to j+1 in array order and closes back to 0.
     */
    public static Shape3D smoothCurveOld(IndexedLineArray curve) {
	int numScales = 10;

	//Comparator used to create sorted maps
	Comparator highestFirstComparator  = new Comparator() {
		public int compare(Object o1, Object o2) {
		    // Negating the difference puts larger keys first: compare(0.8, 0.3) sees -0.5 and
		    // returns -1. Used as a TreeMap comparator, two points with equal curvature share one
		    // key, so the later put replaces the earlier point index.
		    float value = -1*((Float)o1 - (Float)o2);
		    if(value < 0)
			return -1;
		    if(value > 0)
			return 1;
		    return 0;
		}
		public boolean equals(Object obj) {
		    return compare(this,obj)==0;
		}
		public int hashCode() {
		    int hash = 7;
		    return hash;
		}
	    };
	TreeMap curvatureMap = new TreeMap(highestFirstComparator);
	// One map per scale from curvature value to point index, highest curvature first.
	TreeMap [] curvatureScaleSpace = new TreeMap[numScales];
	for(int i=0; i<numScales; i++) curvatureScaleSpace[i] = new TreeMap(highestFirstComparator);

	Point3d[] coordinates = new Point3d[curve.getVertexCount()];
	Vector3f[] normals = new Vector3f[curve.getVertexCount()];
	for(int i=0; i<coordinates.length; i++) {
	    coordinates[i] = new Point3d();
	    normals[i] = new Vector3f();
	}
	// Both arrays are allocated with one entry per vertex before being handed over to be filled.
	Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, curve);

	//Compute average edge length
	double totalArcLength=0;
	// Index i % n wraps the last step onto the edge from vertex n-1 back to 0, so the curve is
	// treated as closed: the four corners of a unit square sum to 4 and give an average edge of 1.
	for(int i=1; i<=coordinates.length; i++) {
	    totalArcLength += coordinates[i%(coordinates.length)].distance(coordinates[i-1]);
	}
	double avgEdgeLength = totalArcLength/coordinates.length;
	
	System.out.println("Computing curvatures....");

	float [] scores = new float[coordinates.length];
	float [] curvatures = new float[numScales];
	for(int ptIndex=0; ptIndex<coordinates.length; ptIndex++) {
	    for(int scale=0; scale<numScales; scale++) {
		// (scale+1)<<1 is 2(scale+1), so the windows run from 6 to 24 average edges in steps of 2:
		// scale 0 uses 6·avg and scale 9 uses 24·avg.
		double arcLengthScale = avgEdgeLength * (4+((scale+1)<<1));
		curvatures[scale] = cheapCurvatureEstimate(ptIndex,arcLengthScale,coordinates);
		curvatureScaleSpace[scale].put(new Float(curvatures[scale]),new Integer(ptIndex));
	    }

	    float curvatureMean = 0;
	    for(int i=0; i<curvatures.length; i++) curvatureMean += curvatures[i];
	    curvatureMean /= (float) curvatures.length;

	    float curvatureStd = 0;
	    for(int i=0; i<curvatures.length; i++) curvatureStd += ((curvatures[i]-curvatureMean)*(curvatures[i]-curvatureMean));
	    // Divides by n-1 = 9, so this holds the sample variance across scales, not its square
	    // root.
	    curvatureStd /= (float) (curvatures.length-1);

	    // The score is mean/variance, so a vertex with high and steady curvature over all scales
	    // scores highest. A vertex with the same curvature at every scale has no variance; it
	    // scores the largest float if it is bent and 0 if it is straight.
	    if(curvatureStd > 0)
		scores[ptIndex] = curvatureMean/curvatureStd;
	    else
		scores[ptIndex] = curvatureMean > 0 ? Float.MAX_VALUE : 0;
	}
	
	int numSamples = 300;
	double sampleInterval = totalArcLength/numSamples;

	Point3d [] localCoords = coordinates;
	Vector3f [] localNorms = normals;

	// Coordinates, normals and three-component colors, matching the three arrays set below.
	int geometryFlags = 0;
	geometryFlags |= GeometryArray.COORDINATES;
	geometryFlags |= GeometryArray.NORMALS;
	geometryFlags |= GeometryArray.COLOR_3;   
	// A plain line array with n vertices and 2n indices: one index pair per edge, including the
	// closing edge.
	IndexedGeometryArray breakcurve = Java3DGeometryUtils.createIndexedGeometryArray(Java3DGeometryUtils.LINE_ARRAY, localCoords.length, localCoords.length*2, geometryFlags);

	int [] breakcurveIndices = new int[localCoords.length*2];
	// Edge j joins j to j+1 and the last edge joins n-1 back to 0; for n = 3 the indices are 0,1,
	// 1,2, 2,0.
	for(int j=0; j<localCoords.length; j++) {
	    breakcurveIndices[j<<1]=j;
	    if(j<localCoords.length-1)
		breakcurveIndices[(j<<1)+1]=j+1;
	    else
		breakcurveIndices[(j<<1)+1]=0;
	}
	// Coordinates, normals and colors share one index array, so each vertex's normal and color
	// stay paired with its position.
	breakcurve.setCoordinates(0, localCoords);
	breakcurve.setCoordinateIndices(0, breakcurveIndices);
	breakcurve.setNormals(0, localNorms);
	breakcurve.setNormalIndices(0, breakcurveIndices);

	// Uses the overload that takes its corner count and spacing from AxialSurfaceDistribution, so
	// low scores come out red, high scores blue and the picked vertices SherdVertexColor.
	Color3f [] localColors = colorCurve(scores);
	breakcurve.setColors(0, localColors);
	breakcurve.setColorIndices(0, breakcurveIndices);

	//wrap return shape
	Shape3D smoothShape = new DynamicShape3D();
	smoothShape.setGeometry(breakcurve);
	Appearance appearance = new Appearance();
	PointAttributes pointAttributes = new PointAttributes();
	pointAttributes.setPointSize(5.f);
	pointAttributes.setCapability(PointAttributes.ALLOW_SIZE_READ);
	pointAttributes.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
	appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
	appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
	appearance.setPointAttributes(pointAttributes);
	smoothShape.setAppearance(appearance);
	Java3DUtils.setStandardPermissions(smoothShape);
	return smoothShape;
    }

    //a simple corner-finding test based on curvature summed over several scales.
    public static Vector findEndPoints(int numScales, int numVertices, int minIndexDiff, Point2d[] coordinates) {
	//Comparator used to create sorted maps for local extrema
	Comparator highestFirstComparator  = new Comparator() {
		public int compare(Object o1, Object o2) {
		    // Same descending Float order as in smoothCurveOld: larger curvature sorts first, and
		    // equal curvatures collide on one TreeMap key.
		    float value = -1*((Float)o1 - (Float)o2);
		    if(value < 0)
			return -1;
		    if(value > 0)
			return 1;
		    return 0;
		}
		public boolean equals(Object obj) {
		    return compare(this,obj)==0;
		}
	    };
	TreeMap curvatureMap = new TreeMap(highestFirstComparator);
	TreeMap [] curvatureScaleSpace = new TreeMap[numScales];
	for(int i=0; i<numScales; i++) curvatureScaleSpace[i] = new TreeMap(highestFirstComparator);

	//Compute average edge length
	double totalArcLength=0;
	for(int i=1; i<=coordinates.length; i++) {
	    totalArcLength += coordinates[i%(coordinates.length)].distance(coordinates[i-1]);
	}
	double avgEdgeLength = totalArcLength/coordinates.length;
	
	System.out.println("Computing curvatures....");
	int scale = 0;
	float [] scores = new float[coordinates.length];
	// Scales step through avg, 2·avg, and so on up to about numScales·avg, with scale counting the
	// steps so it indexes curvatureScaleSpace.
	for(double arcLengthScale=avgEdgeLength ; arcLengthScale<=avgEdgeLength*numScales; arcLengthScale += avgEdgeLength, scale++) {
	    int numSamples = 1+(scale+1<<1);
	    for(int ptIndex=0; ptIndex<coordinates.length; ptIndex++) {
		float absoluteCurvature = cheapCurvatureEstimate(ptIndex,arcLengthScale,coordinates);
		curvatureScaleSpace[scale].put(new Float(absoluteCurvature),new Integer(ptIndex));
		// Each estimate lies in [0,1], so a vertex's score is at most the number of scales, and
		// the sum favors vertices that bend at many window sizes.
		scores[ptIndex] += absoluteCurvature;
	    }
	}
	
	Point2d [] localCoords = coordinates;
	// Picks two vertices whose indices are at least a third of the vertex count apart; with 90
	// vertices the spacing is 30.
	int numCorners = 2;
	int minSpacing = (int) (coordinates.length/3.0f);
	// The result holds one java.awt.Color per vertex, in index order.
	Vector colorVec = colorCurve2D(numCorners,minSpacing,scores);
	return colorVec;
    }

    /**
     * Color given to the vertices picked as corners by both coloring methods; it is public and
     * static, so changing it affects every later call.
     */
    public static Color3f SherdVertexColor = new Color3f(0f,1f,0f);
    public static int SherdNumVertices = -1;
    public static int SherdMinIndexDiff = -1;

    /**
     * Ranks scalarField from highest to lowest, greedily picks up to numVertices well-separated
     * top entries, and returns one Color per entry: picked entries get SherdVertexColor, the rest
     * a red-to-blue ramp.
     */
    static Vector colorCurve2D(int numVertices, int minIndexDiff, float [] scalarField) {
	// Pairs each value with its original index so the index survives sorting.
	class ScalarElement {
	    int index;    
	    float val;
	    ScalarElement(int index, float val) {
		this.val = val;
		this.index = index;
	    }
	}

	//Comparator used to create sorted maps for local extrema
	Comparator highestFirstComparator  = new Comparator() {
		// Descending by val; Collections.sort is stable, so equal values keep ascending index
		// order.
		public int compare(Object o1, Object o2) {
		    float value = -1*(((ScalarElement)o1).val - ((ScalarElement)o2).val);
		    if(value < 0)
			return -1;
		    if(value > 0)
			return 1;
		    return 0;
		}
		public boolean equals(Object obj) {
		    return compare(this,obj)==0;
		}
	    };

	Vector colorVec = new Vector();
	Color [] colors = new Color[scalarField.length];
	// Seeded from element 0, so scalarField must hold at least one value.
	float max = scalarField[0];
	float min = scalarField[0];
	float [] slope = new float[scalarField.length];
	ArrayList valueList = new ArrayList();
	int [] sortedIndices = new int[scalarField.length];
	for(int i=0; i<scalarField.length; i++) {
	    valueList.add(i,new ScalarElement(i,scalarField[i]));
	}
	Collections.sort(valueList,highestFirstComparator);
	// sortedIndices[k] is the index of the k-th highest value.
	for(int k=0; k<sortedIndices.length; k++) {
	    sortedIndices[k]=((ScalarElement) valueList.get(k)).index;
	}

	ArrayList corners = new ArrayList();
	// The loop below walks the ranking from the top and accepts an index only if it is at least
	// minIndexDiff from every accepted one, stopping at numVertices picks or the end of the list.
	// Example with minIndexDiff 30 and ranking 10, 15, 50: 10 is taken, 15 is rejected at distance
	// 5, 50 is taken. Distance is plain index difference with no wrap-around, so 0 and n-1 count
	// as n-1 apart.
	int numCorners = numVertices;
	//Find the actual corners
	for(int index=0; corners.size()<numCorners && index < sortedIndices.length; index++) {
	    boolean skipIndex = false;
	    //if this index is too close to any one corner, don't add it in
	    for(int k=0; k<corners.size(); k++) {
		int cornerIndex = ((Integer) corners.get(k)).intValue();
		if(Math.abs(sortedIndices[index]-cornerIndex)<minIndexDiff) {
		    skipIndex = true;
		    break;
		}
	    }
	    if(!skipIndex)
		corners.add(new Integer(sortedIndices[index]));
	}
	
	for(int k=0; k<scalarField.length; k++) {
	    int index = k%scalarField.length;
	    if(scalarField[index] > max) max = scalarField[index];
	    if(scalarField[index] < min) min = scalarField[index];
	    slope[index] = scalarField[(k+1)%scalarField.length] - scalarField[index];
	}

	float range = max-min;
	for(int k=0; k<scalarField.length; k++) {
	    float r,g,b;
	    // contains compares Integer values with equals, so boxing k again finds a picked index.
	    if(corners.contains(new Integer(k))) {
		r=SherdVertexColor.x;
		g=SherdVertexColor.y;
		b=SherdVertexColor.z;
	    } else {
		// Red falls and blue rises linearly with the value: the maximum is pure blue, the minimum
		// pure red. Example with min 0 and max 2: a value of 0.5 gives r = 0.75 and b = 0.25.
		r=(max-scalarField[k])/range;
		g=0.0f;
		b=(scalarField[k]-min)/range;
	    }
	    colors[k] = new Color(r,g,b);
	    colorVec.add(colors[k]);
	}
	return colorVec;
    }

    /**
     * Takes the corner count and minimum index spacing from AxialSurfaceDistribution's static
     * fields, so their values at call time decide how many vertices are painted SherdVertexColor.
     */
    static Color3f [] colorCurve(float [] scalarField) {
	return colorCurve(AxialSurfaceDistribution.numVertices,AxialSurfaceDistribution.minVertexIndexDifference,scalarField);
    }

    //returns a colored set of points not attached to a specific geometry.
    static Color3f [] colorCurve(int numVertices, int minIndexDiff, float [] scalarField) {
	class ScalarElement {
	    int index;    
	    float val;
	    ScalarElement(int index, float val) {
		this.val = val;
		this.index = index;
	    }
	}

	//Comparator used to create sorted maps for local extrema
	Comparator highestFirstComparator  = new Comparator() {
		public int compare(Object o1, Object o2) {
		    float value = -1*(((ScalarElement)o1).val - ((ScalarElement)o2).val);
		    if(value < 0)
			return -1;
		    if(value > 0)
			return 1;
		    return 0;
		}
		public boolean equals(Object obj) {
		    return compare(this,obj)==0;
		}
	    };

	// Same ranking, greedy corner pick and red-to-blue ramp as colorCurve2D, returned as a Color3f
	// array indexed like scalarField.
	Color3f [] colors = new Color3f[scalarField.length];
	float max = scalarField[0];
	float min = scalarField[0];
	float [] slope = new float[scalarField.length];
	ArrayList valueList = new ArrayList();
	int [] sortedIndices = new int[scalarField.length];
	for(int i=0; i<scalarField.length; i++) {
	    valueList.add(i,new ScalarElement(i,scalarField[i]));
	}
	Collections.sort(valueList,highestFirstComparator);
	for(int k=0; k<sortedIndices.length; k++) {
	    sortedIndices[k]=((ScalarElement) valueList.get(k)).index;
	}

	ArrayList corners = new ArrayList();
	int numCorners = numVertices;
	//Find the actual corners
	for(int index=0; corners.size()<numCorners && index < sortedIndices.length; index++) {
	    boolean skipIndex = false;
	    //if this index is too close to any one corner, don't add it in
	    for(int k=0; k<corners.size(); k++) {
		int cornerIndex = ((Integer) corners.get(k)).intValue();
		if(Math.abs(sortedIndices[index]-cornerIndex)<minIndexDiff) {
		    skipIndex = true;
		    break;
		}
	    }
	    if(!skipIndex)
		corners.add(new Integer(sortedIndices[index]));
	}

	for(int k=0; k<scalarField.length; k++) {
	    int index = k%scalarField.length;
	    if(scalarField[index] > max) max = scalarField[index];
	    if(scalarField[index] < min) min = scalarField[index];
	    slope[index] = scalarField[(k+1)%scalarField.length] - scalarField[index];
	}

	float range = max-min;
	for(int k=0; k<scalarField.length; k++) {
	    float r,g,b;
	    if(corners.contains(new Integer(k))) {
		r=SherdVertexColor.x;
		g=SherdVertexColor.y;
		b=SherdVertexColor.z;
	    } else {
		r=(max-scalarField[k])/range;
		g=0.0f;
		b=(scalarField[k]-min)/range;
	    }
	    colors[k] = new Color3f(r,g,b);
	}
	return colors;
    }

    static Point3f [] resampleCurve(int pointIndex, double arcLength, Point3d[] coordinates) {
	return null;
    }

    /**
     * Measures bending at ptIndex on a closed 2D curve: walks the polyline forward and backward
     * until at least arcLength has been covered each way, then compares the chords to the two
     * points reached. Returns (π − angle)/π, which is 0 for a straight run, 0.5 for a right-angle
     * turn and near 1 where the curve folds back.
     */
    static float cheapCurvatureEstimate(int ptIndex, double arcLength, Point2d[] coordinates) {
	Point2d [] endpts = new Point2d[2];
	for(int i=0; i<2; i++) {
	    int dir;
	    if(i==0) dir=1;
	    else dir=-1;
	    double curArcLength=0;
	    int j=ptIndex;
	    // The walk stops at the first vertex where the accumulated length reaches arcLength, so
	    // the reach overshoots by up to one edge; a window longer than the curve goes around it
	    // more than once.
	    while(curArcLength<arcLength) {
		int neighbor = j+dir;
		// Backward steps wrap a negative index by adding n; forward steps let j grow and wrap
		// through % n on each read.
		if(neighbor<0) neighbor+=coordinates.length;
		curArcLength += coordinates[j%coordinates.length].distance(coordinates[neighbor%coordinates.length]);
		j=neighbor;
	    }
	    endpts[i] = coordinates[j%coordinates.length];
	}
	Vector2d edge1 = new Vector2d(endpts[0]);
	Vector2d edge2 = new Vector2d(endpts[1]);
	edge1.sub(coordinates[ptIndex]);
	edge2.sub(coordinates[ptIndex]);
	// Vector2d.angle lies in [0, π] and is π when the two chords point in opposite directions.
	double angle = (Math.PI - edge1.angle(edge2))/Math.PI;
	return (float) angle;
    }

    /**
     * Möller–Trumbore ray–triangle test: solves o + t·d = v0 + u·e1 + v·e2 and returns o + t·d, or
     * null when the ray is parallel to the plane, misses the triangle, or, with backside false,
     * hits behind o. With backside true a hit at negative t is returned as well.
     */
    static public Point3f rayTriangleIntersection( Point3f o, Vector3f d, Point3f v0, Point3f v1, Point3f v2, boolean backside) {
	Point3f intersect = null;
	double epsilon = 0.00001;
	Vector3f e1 = new Vector3f(v1.x-v0.x,v1.y-v0.y,v1.z-v0.z);
	Vector3f e2 = new Vector3f(v2.x-v0.x,v2.y-v0.y,v2.z-v0.z);
	Vector3f q = new Vector3f();
	q.cross(d,e2);
	// det is the triple product e1·(d×e2), so it scales with the triangle's size and with |d|; the
	// 1e-5 threshold is absolute, so a tiny triangle or a very short d can be treated as parallel.
	double det = e1.dot(q);
	if( Math.abs( det ) < epsilon ) {
	    return null;
	}
	double invDet = ( 1 )/( det );
	Vector3f tVec = new Vector3f(o.x-v0.x,o.y-v0.y,o.z-v0.z);
	// u and v are the barycentric weights of v1 and v2; the hit is inside only when u ≥ 0, v ≥ 0
	// and u + v ≤ 1.
	double u = invDet * tVec.dot(q);
	if( u < 0.0 ) {
	    return null;
	}
	Vector3f r = new Vector3f();
	r.cross( tVec, e1 );
	double v = invDet * d.dot(r);
	if( v < 0.0 || u + v > 1.0 ) {
	    return null;
	}
	double t = invDet * e2.dot(r);
	if( backside ) {
	    intersect = new Point3f((float)(o.x+t*d.x), (float)(o.y+t*d.y), (float)(o.z+t*d.z));
	}
	else {
	    if( t < 0 ) {
		return null;
	    }
	    intersect = new Point3f((float)(o.x+t*d.x), (float)(o.y+t*d.y), (float)(o.z+t*d.z));
	}
	return intersect;
    }

    /**
     * Three-dimensional twin of the 2D estimate: the same two-way walk over a closed curve and the
     * same (π − angle)/π score in [0,1].
     */
    static float cheapCurvatureEstimate(int ptIndex, double arcLength, Point3d[] coordinates) {
	Point3d [] endpts = new Point3d[2];
	for(int i=0; i<2; i++) {
	    int dir;
	    if(i==0) dir=1;
	    else dir=-1;
	    double curArcLength=0;
	    int j=ptIndex;
	    while(curArcLength<arcLength) {
		int neighbor = j+dir;
		if(neighbor<0) neighbor+=coordinates.length;
		curArcLength += coordinates[j%coordinates.length].distance(coordinates[neighbor%coordinates.length]);
		j=neighbor;
	    }
	    endpts[i] = coordinates[j%coordinates.length];
	}
	Vector3d edge1 = new Vector3d(endpts[0]);
	Vector3d edge2 = new Vector3d(endpts[1]);
	edge1.sub(coordinates[ptIndex]);
	edge2.sub(coordinates[ptIndex]);
	double angle = (Math.PI - edge1.angle(edge2))/Math.PI;
	return (float) angle;
    }

    static float computeCurvature(int ptIndex, int numSamples, double arcLength, Point3d [] coordinates) {
	//Check to see if the curve is bent at this point
	//by fitting a plane and computing a quadric
	int halfSamples = numSamples >>1;
	int numPoints = coordinates.length;
	ImplicitPolynomialFit fitter = new ImplicitPolynomialFit();
	Point3d [] shifted_curve_pts = new Point3d[numPoints];
	Vector3f [] shifted_curve_norms = new Vector3f[numPoints];
	for(int j=-halfSamples; j<=halfSamples; j++) {
	    int sampleIndex = ptIndex+j;
	    if(sampleIndex<0) sampleIndex += coordinates.length;
	    shifted_curve_pts[j+halfSamples] = new Point3d(coordinates[sampleIndex%numPoints]);
	}
	Point3d centroid = Java3DUtils.getDataCenterXYZ(shifted_curve_pts);

	//--------------
	//0. fit a plane to the point set and project the points onto this plane.
	ImplicitPolynomial planeIP = fitter.eigenvalueFit(Java3DUtils.convertTuple3dArrayToMatrix(shifted_curve_pts),1); //first order: dx+ey+fz+g
	double [] coefficients = planeIP.getCoefficients();
	Vector3f normal = new Vector3f((float)coefficients[1],(float)coefficients[2],(float)coefficients[3]);
	normal.normalize();
	//Get local coordinate system
	Matrix localXYZ = computeNormalCoordinateSystem(normal);
	int ndim = 3;

	//projected tangent plane points
	Matrix tangentPlanePts = new Matrix(shifted_curve_pts.length,2);
	Matrix z = new Matrix(shifted_curve_pts.length,1);

	Matrix tangentPlaneMonomials = new Matrix(shifted_curve_pts.length, shifted_curve_pts.length>=5 ? 6 : 3);

	Matrix edgeVector = new Matrix(ndim,1);
	Matrix tangentProj = new Matrix(ndim,1);
	for(int i=0; i<shifted_curve_pts.length; i++) {
	    edgeVector.data[0][0] = (centroid.x - shifted_curve_pts[i].x); edgeVector.data[1][0] = (centroid.y - shifted_curve_pts[i].y); edgeVector.data[2][0] = (centroid.z - shifted_curve_pts[i].z);
	    //move the point into local coordinates
	    Matrix.multiply(localXYZ, edgeVector, tangentProj);
	    z.data[i][0] = tangentProj.data[2][0];
	    tangentPlanePts.data[i][0] = tangentProj.data[1][0];
	    tangentPlanePts.data[i][1] = tangentProj.data[2][0];
	    tangentPlaneMonomials.data[i][0] = tangentProj.data[0][0]*tangentProj.data[0][0]; //x^2
	    tangentPlaneMonomials.data[i][1] = tangentProj.data[0][0]*tangentProj.data[1][0]; //xy
	    tangentPlaneMonomials.data[i][2] = tangentProj.data[1][0]*tangentProj.data[1][0]; //y^2
	    if(shifted_curve_pts.length>=5) { 
	    tangentPlaneMonomials.data[i][3] = tangentProj.data[0][0]; //x
	    tangentPlaneMonomials.data[i][4] = tangentProj.data[1][0]; //y	    
	    tangentPlaneMonomials.data[i][5] = 1; //constant
	    }
	}

	return 0.0f;
    }

    /**
     * Returns, for each interior point, the vector from the midpoint of its two neighbors to the
     * point; output i-1 belongs to input point i, so there are n-2 entries and the first and last
     * points get none. Vectors are not normalized: (0,0),(1,1),(2,0) gives (0,1), and evenly
     * spaced collinear points give zero.
     */
    static Vector2d [] estimateNormals(Point2d [] coordinates) {
	Point2d avgPt = new Point2d();
	Vector2d [] normals = new Vector2d[coordinates.length-2];
	for(int i=1; i<coordinates.length-1; i++) {
	    avgPt.x = 0.5*(coordinates[i-1].x + coordinates[i+1].x);
	    avgPt.y = 0.5*(coordinates[i-1].y + coordinates[i+1].y);
	    normals[i-1] = new Vector2d();
	    normals[i-1].x = coordinates[i].x - avgPt.x;
	    normals[i-1].y = coordinates[i].y - avgPt.y;
	}
	return normals;
    }

    //Compute the total arclength of a set of 2D points by summing the polyline distance.
    public static double computeArcLength(Point2d [] coordinates) {
	double arcLength = 0;
	// The index wraps, so the edge from the last point back to the first is included: a unit
	// square gives 4, a single point 0 and an empty array 0.
	for(int i=0; i<coordinates.length; i++) {
	    arcLength += coordinates[i].distance(coordinates[(i+1)%coordinates.length]);
	}
	return arcLength;
    }

    /**
     * Builds a 3×3 matrix whose rows are two unit tangent directions and the given normal;
     * multiplying it by a world vector gives that vector's components along tX, tY and the normal.
     * The projection assumes normalVec has unit length. For normal (0,0,1) the result is the
     * identity.
     */
    static Matrix computeNormalCoordinateSystem(Vector3f normalVec) {
	boolean optVerbose=false;
	int ndim = 3;
	Matrix normal = new Matrix(ndim, 1);
	normal.data[0][0] = normalVec.x;
	normal.data[1][0] = normalVec.y;
	normal.data[2][0] = normalVec.z;

	Matrix e1 = new Matrix(ndim,1);
	// The seed direction is the x axis unless the normal is parallel or antiparallel to x within
	// 1e-6, where x would project to zero, so the y axis is used instead.
	if( Math.abs(Math.abs(normal.data[0][0])-1.0) < 1e-6 ) {
	    e1.data[0][0]=0.0;
	    e1.data[1][0]=1.0;
	    e1.data[2][0]=0.0;
	} else {
	    e1.data[0][0]=1.0;
	    e1.data[1][0]=0.0;
	    e1.data[2][0]=0.0;
	}

	Matrix NNt = normal.multiply_MMt();
	Matrix eye = Matrix.Identity(ndim);
	// I − nnᵀ removes the normal component from any vector it multiplies.
	Matrix tangentPlane = Matrix.sub(eye, NNt);
	//Project e1 onto this plane
	Matrix tX = Matrix.multiply(tangentPlane, e1);
	//normalize tX to length 1
	double tXlen = Math.sqrt(tX.normSquared());
	// Dividing by the length makes tX a unit vector; the cross product of the unit normal with it
	// is then unit and orthogonal to both.
	for(int i=0; i<ndim; i++) tX.data[i][0] = tX.data[i][0]/tXlen;
	//The third vector is the cross product of the normal and tX
	Matrix tY = Matrix.cross(normal, tX);
	//vectors are normalized and orthogonal.
	if(optVerbose) {
	    System.out.println("normal=["+normal.transpose()+"]");
	    System.out.println("tX=["+tX.transpose()+"]");
	    System.out.println("tY=["+tY.transpose()+"]");
	}

	Matrix localXYZ = new Matrix(ndim,ndim);
	//The first row of localXYZ is the first vector
	localXYZ.data[0][0]=tX.data[0][0];
	localXYZ.data[0][1]=tX.data[1][0];
	localXYZ.data[0][2]=tX.data[2][0];
	//the second row of localXYZ is the second vector
	localXYZ.data[1][0]=tY.data[0][0];
	localXYZ.data[1][1]=tY.data[1][0];
	localXYZ.data[1][2]=tY.data[2][0];
	//the third row is the NORMAL of this plane.
	localXYZ.data[2][0]=normal.data[0][0];
	localXYZ.data[2][1]=normal.data[1][0];
	localXYZ.data[2][2]=normal.data[2][0];

	return localXYZ;
    }

    /**
     * Distance from point x0 to the infinite line through x1 and x2. t is the parameter of the
     * foot of the perpendicular, x1 + t(x2 − x1), and is not clamped, so t < 0 or t > 1 puts the
     * foot beyond the segment ends. Example: x0 = (1,1,0), x1 at the origin and x2 = (2,0,0) give
     * t = 0.5 and squared distance 1.
     */
    public static float [] pointToLineDistance (Point3f x0, Point3f x1, Point3f x2 ) {
        Vector3f x1_x0 = new Vector3f( x1 );
        x1_x0.sub( x0 );
	
        Vector3f x2_x1 = new Vector3f( x2 );
        x2_x1.sub( x1 );
	
        float x1_x0_lenSq = x1_x0.lengthSquared();
        float x2_x1_lenSq = x2_x1.lengthSquared();
        // dotProd is (x0 − x1)·(x2 − x1); the squared distance uses |a|²|b|² − (a·b)² = |a×b|²,
        // divided by |b|². When x1 equals x2 the divisor is zero and both results are NaN.
        float dotProd = -x1_x0.dot( x2_x1 );

	//the first element of this array is the dist squared, the second is the multiple of the "detectVector" that is nearest to x1
	float t = (dotProd)/(x2_x1_lenSq);
	float distance = ((x1_x0_lenSq*x2_x1_lenSq - dotProd*dotProd)/x2_x1_lenSq);
        float [] distance_and_t = { distance, t };
        return distance_and_t;
    }

    /**
     * Double-precision version of the same computation with the same result layout.
     */
    public static double [] pointToLineDistance (Point3d x0, Point3d x1, Point3d x2 ) {
        Vector3d x1_x0 = new Vector3d( x1 );
        x1_x0.sub( x0 );
	
        Vector3d x2_x1 = new Vector3d( x2 );
        x2_x1.sub( x1 );
	
        double x1_x0_lenSq = x1_x0.lengthSquared();
        double x2_x1_lenSq = x2_x1.lengthSquared();
        double dotProd = -x1_x0.dot( x2_x1 );

	//the first element of this array is the dist squared, the second is the multiple of the "detectVector" that is nearest to x1
	double t = (dotProd)/(x2_x1_lenSq);
	double distance = ((x1_x0_lenSq*x2_x1_lenSq - dotProd*dotProd)/x2_x1_lenSq);
        double [] distance_and_t = { distance, t };
        return distance_and_t;
    }

    //Resample a break curve using absolute distance only.
    public void resampleCurve_AbsoluteDistance(int num_samples, double interpoint_distance, boolean showPoints, Point3d [] breakcurve_pts, Vector3f [] breakcurve_norms) {
	//Resample approximately equidistributed points along the curve's pieces
	boolean optVerbose=false;
	System.out.println("ABSOLUTEDISTANCE::Resampling break curves with "+num_samples+
		" points at a constant distance of "+ interpoint_distance);
	System.out.println("This piece has "+breakcurve_pts.length+" vertices.");
	//do this for each curve piece:
	int totalBoundaryPoints = breakcurve_pts.length;
	// Scratch arrays reused for each rotated copy of the curve; breakcurve_norms needs at least as
	// many entries as breakcurve_pts.
	Point3d [] shifted_curve_pts = new Point3d[totalBoundaryPoints];
	Vector3f [] shifted_curve_norms = new Vector3f[totalBoundaryPoints];
	//create resampled curve starting in both directions
	for(int vertex_index=0; vertex_index<breakcurve_pts.length; vertex_index++) {
	    int segment_idx=0;
	    int ptIndex=vertex_index;
	    //forward direction
	    for(int j=0; j<breakcurve_pts.length; j++) {
		// Restarts the closed curve at vertex ptIndex: with 5 vertices and start 2 the order is
		// 2,3,4,0,1.
		shifted_curve_pts[j] = new Point3d(breakcurve_pts[(ptIndex+j)%totalBoundaryPoints]);
		shifted_curve_norms[j] =  new Vector3f(breakcurve_norms[(ptIndex+j)%totalBoundaryPoints]);
	    }
	    // The normals helper repeats the point search with the same arguments, so its samples line
	    // up with these points; it runs only when the point resampling returned a result.
	    Point3d [] tmpPts = resampleCurvePoints_AbsoluteDistance(num_samples, interpoint_distance, shifted_curve_pts, shifted_curve_norms);
	    if(tmpPts != null) {
		if(optVerbose) System.out.println("Added break curve points of length "+tmpPts.length);
		Vector3f [] tmpNorms = resampleCurveNormals_AbsoluteDistance(num_samples, interpoint_distance, shifted_curve_pts, shifted_curve_norms);
		if(optVerbose) System.out.println("Added break curve normals of length "+tmpNorms.length);		
		if(showPoints) {
		    float red = 1.0f - segment_idx;
		    float green = segment_idx;
		    float blue = 255-vertex_index*30;
		    if(optVerbose) { red = 1f; blue = 1f; green=1f; }
		}
	    }
	    segment_idx++;
	    //backward direction
	    for(int j=0; j<breakcurve_pts.length; j++) {
		// Reverses direction around the same start: with 5 vertices and start 2 the order is
		// 2,1,0,4,3.
		int tmpIndex=ptIndex-j;
		if(tmpIndex<0) tmpIndex+=totalBoundaryPoints;
		shifted_curve_pts[j] = new Point3d(breakcurve_pts[tmpIndex]);
		shifted_curve_norms[j] =  new Vector3f(breakcurve_norms[tmpIndex]);
	    }
	    tmpPts = resampleCurvePoints_AbsoluteDistance(num_samples, interpoint_distance, shifted_curve_pts, shifted_curve_norms);
	    if(tmpPts != null) {
		Vector3f [] tmpNorms = resampleCurveNormals_AbsoluteDistance(num_samples, interpoint_distance, shifted_curve_pts, shifted_curve_norms);
		if(showPoints) {
		    float red = 1.0f - segment_idx;
		    float green = segment_idx;
		    float blue = (255-30*vertex_index)/255f;
		    if(optVerbose) { red = 0f; blue = 1f; green=0f; }
		}
	    }
	    segment_idx++;   
	} //end vertex loop
    }

    //Resample a break curve using arclength distance.
    public void resampleCurve_ArcLength(int num_samples, double interpoint_distance, boolean showPoints, Point3d [] breakcurve_pts, Vector3f [] breakcurve_norms) {
	//Resample approximately equidistributed points along the curve's pieces
	boolean optVerbose=false;
	System.out.println("Resampling break curves with "+num_samples+
		" points at a constant arclength of "+ interpoint_distance);
	System.out.println("This piece has "+breakcurve_pts.length+" vertices.");
	//do this for each curve piece:
	int totalBoundaryPoints = breakcurve_pts.length;
	Point3d [] shifted_curve_pts = new Point3d[totalBoundaryPoints];
	Vector3f [] shifted_curve_norms = new Vector3f[totalBoundaryPoints];
	//create resampled curve starting in both directions
	for(int vertex_index=0; vertex_index<1; vertex_index++) {
	    // This driver uses start vertex 0 only, so the forward pass keeps the original order and
	    // the backward pass runs 0, n-1, and on down to 1.
	    int segment_idx=0;
	    int ptIndex=vertex_index;
	    //forward direction
	    for(int j=0; j<breakcurve_pts.length; j++) {
		shifted_curve_pts[j] = new Point3d(breakcurve_pts[(ptIndex+j)%totalBoundaryPoints]);
		shifted_curve_norms[j] =  new Vector3f(breakcurve_norms[(ptIndex+j)%totalBoundaryPoints]);
	    }
	    Point3d [] tmpPts = resampleCurvePoints_ArcLength(num_samples, interpoint_distance, shifted_curve_pts, shifted_curve_norms);
	    if(tmpPts != null) {
		if(optVerbose) System.out.println("Added break curve points of length "+tmpPts.length);
		Vector3f [] tmpNorms = resampleCurveNormals_ArcLength(num_samples, interpoint_distance, shifted_curve_pts, shifted_curve_norms);
		if(optVerbose) System.out.println("Added break curve normals of length "+tmpNorms.length);		
		if(showPoints) {
		    float red = 1.0f - segment_idx;
		    float green = segment_idx;
		    float blue = 255-vertex_index*30;
		    if(optVerbose) { red = 1f; blue = 1f; green=1f; }
		}
	    }
	    segment_idx++;
	    //backward direction
	    for(int j=0; j<breakcurve_pts.length; j++) {
		int tmpIndex=ptIndex-j;
		if(tmpIndex<0) tmpIndex+=totalBoundaryPoints;
		shifted_curve_pts[j] = new Point3d(breakcurve_pts[tmpIndex]);
		shifted_curve_norms[j] =  new Vector3f(breakcurve_norms[tmpIndex]);
	    }
	    tmpPts = resampleCurvePoints_ArcLength(num_samples, interpoint_distance, shifted_curve_pts, shifted_curve_norms);
	    if(tmpPts != null) {
		Vector3f [] tmpNorms = resampleCurveNormals_ArcLength(num_samples, interpoint_distance, shifted_curve_pts, shifted_curve_norms);
		if(showPoints) {
		    float red = 1.0f - segment_idx;
		    float green = segment_idx;
		    float blue = (255-30*vertex_index)/255f;
		    if(optVerbose) { red = 0f; blue = 1f; green=0f; }
		}
	    }
	    segment_idx++;   
	} //end vertex loop
    }

    /**
     * Places sample k at arc length k·interpoint_distance along the open polyline from its first
     * point, interpolating inside the edge where the running length first exceeds that target.
     * Sample 0 is the first raw point itself, not a copy. A target beyond the total length leaves
     * that entry null. The edge scan restarts for each sample, so cost grows with num_samples
     * times the vertex count.
     */
    public static Point3d [] resampleCurvePoints_ArcLength(int num_samples, double interpoint_distance, Point3d[] breakcurve_raw_points, Vector3f[] breakcurve_raw_normals) {
	Point3d [] endpts = new Point3d[2];
	Point3d vertex = new Point3d(breakcurve_raw_points[0]);
	Point3d [] segment = new Point3d[num_samples];
	segment[0]=breakcurve_raw_points[0];
	for(int cur_sample=1; cur_sample<num_samples; cur_sample++) {
	    double ptArcLength_Location=cur_sample*interpoint_distance;
	    double arcLength=0;
	    //find edge that contains point at arcLength total distance from vertex
	    for(int i=1; i<breakcurve_raw_points.length; i++) {
		double ptToptDistance = breakcurve_raw_points[i-1].distance(breakcurve_raw_points[i]);
		arcLength+=ptToptDistance;
		if(arcLength>ptArcLength_Location) {
		    // Fraction of the way from point i-1 to point i. Example: points
		    // (0,0,0),(1,0,0),(1,2,0) with target 1.5 reach 3 on the second edge, so pct = 1 − (3
		    // − 1.5)/2 = 0.25 and the sample is (1,0.5,0). Because the test is strict, a
		    // zero-length edge is never chosen for a positive target, so its length is never a
		    // divisor.
		    double pctNextPt = 1.0-(arcLength-ptArcLength_Location)/ptToptDistance;
		    endpts[0] = new Point3d(breakcurve_raw_points[i-1]);
		    endpts[1] = new Point3d(breakcurve_raw_points[i]);
		    segment[cur_sample] = new Point3d();
		    segment[cur_sample].interpolate(endpts[0],endpts[1],pctNextPt);
		    break;
		}
	    }
	}
	return segment;	
    }

    /**
     * Repeats the arc-length search of resampleCurvePoints_ArcLength and blends the two edge-end
     * normals by the same fraction, so normal k belongs to point k. Blended normals are not
     * renormalized, a target past the end leaves a null entry, and entry 0 is the first raw normal
     * itself.
     */
    public static Vector3f [] resampleCurveNormals_ArcLength(int num_samples, double interpoint_distance, Point3d[] breakcurve_raw_points, Vector3f[] breakcurve_raw_normals) {
	double epsilon=1e-8;
	Point3d [] endpts = new Point3d[2];
	Point3d vertex = new Point3d(breakcurve_raw_points[0]);
	double [] weights = new double[2];
	Point3d [] segment = new Point3d[num_samples];
	Vector3f [] segment_normals = new Vector3f[num_samples];
	segment[0] = breakcurve_raw_points[0];
	segment_normals[0] = breakcurve_raw_normals[0];
	int maxlen = breakcurve_raw_points.length;

	for(int cur_sample=1; cur_sample<num_samples; cur_sample++) {
	    //find edge that contains point at arcLength total distance from vertex
	    double ptArcLength_Location=cur_sample*interpoint_distance;
	    double arcLength=0;
	    for(int i=1; i<breakcurve_raw_points.length; i++) {
		double ptToptDistance = breakcurve_raw_points[i-1].distance(breakcurve_raw_points[i]);
		arcLength+=ptToptDistance;
		if(arcLength>ptArcLength_Location) {
		    double pctNextPt = 1.0-(arcLength-ptArcLength_Location)/ptToptDistance;
		    endpts[0] = new Point3d(breakcurve_raw_points[i-1]);
		    endpts[1] = new Point3d(breakcurve_raw_points[i]);
		    weights[1] = pctNextPt;
		    Vector3f tmp = new Vector3f();
		    tmp.interpolate(breakcurve_raw_normals[(i-1)%maxlen],breakcurve_raw_normals[i%maxlen],(float)weights[1]);
		    segment_normals[cur_sample] = new Vector3f(tmp.x,tmp.y,tmp.z);
		    break;
		}
	    }
	}
	return segment_normals;	
    }


    //Samples points at increasing straight-line distances from the first point.
    public static Point3d [] resampleCurvePoints_AbsoluteDistance(int num_samples, double interpoint_distance, Point3d[] breakcurve_raw_points, Vector3f[] breakcurve_raw_normals) {
	Point3d [] endpts = new Point3d[2];
	Point3d vertex = new Point3d(breakcurve_raw_points[0]); //use the first vertex as the center of our sphere
	Point3d [] segment = new Point3d[num_samples];
	segment[0]=breakcurve_raw_points[0];
	
	for(int cur_sample=1; cur_sample<num_samples; cur_sample++) {
	    //find the edge that contains the radial intersection
	    int i;
	    // For sample k the scan finds the first vertex farther than k·interpoint_distance from the
	    // first point; vertex i-1 is then no farther (it failed the test or is the center), so
	    // edge i-1 to i crosses the sphere as computeSegmentIntersectSphere requires. Example:
	    // (0,0,0),(1,0,0),(3,0,0) with spacing 2 picks the edge from (1,0,0) to (3,0,0) and yields
	    // (2,0,0).
	    for(i=1; i<breakcurve_raw_points.length; i++) {
		//do the sphere line intersection here, if the line segment instersects a sphere at cur_sample*interpoint_distance
		if(vertex.distance(breakcurve_raw_points[i])>(cur_sample*interpoint_distance)) {
		    //compute sphere intersection
		    endpts[0] = new Point3d(breakcurve_raw_points[i-1]);
		    // The endpoints are copied because the bisection moves them in place.
		    endpts[1] = new Point3d(breakcurve_raw_points[i]);
		    segment[cur_sample] = computeSegmentIntersectSphere(endpts,vertex,cur_sample*interpoint_distance);
		    break;
		}
	    }
	    //unfortunately, if the curve snakes around back in a decreasing radial fashion, this may not be reliable. Despite the fact we may want to ignore uneven sampling in this case.
	    if (i==breakcurve_raw_points.length) {
		// Reached when no vertex lies beyond the radius, so a curve whose straight-line reach is
		// less than (num_samples-1)·spacing yields null for the whole result.
		return null;
	    }


	}
	return segment;	
    }

    /**
     * Repeats the sphere search of resampleCurvePoints_AbsoluteDistance and interpolates the
     * edge-end normals at each crossing; entry 0 is the first raw normal itself.
     */
    public static Vector3f [] resampleCurveNormals_AbsoluteDistance(int num_samples, double interpoint_distance, Point3d[] breakcurve_raw_points, Vector3f[] breakcurve_raw_normals) {
	double epsilon=1e-8;
	Point3d [] endpts = new Point3d[2];
	Point3d vertex = new Point3d(breakcurve_raw_points[0]); //use the first vertex as the center of our sphere
	double [] weights = new double[2];
	Point3d [] segment = new Point3d[num_samples];
	Vector3f [] segment_normals = new Vector3f[num_samples];
	segment[0] = breakcurve_raw_points[0];
	segment_normals[0] = breakcurve_raw_normals[0];
	int maxlen = breakcurve_raw_points.length;

	for(int cur_sample=1; cur_sample<num_samples; cur_sample++) {
	    //find the edge that contains the radial intersection
	    int i=1;
	    for(; i<2*breakcurve_raw_points.length; i++) {
		
		//do the sphere line intersection here, if the line segment instersects a sphere at cur_sample*interpoint_distance
		if(vertex.distance(breakcurve_raw_points[(i)%maxlen])>(cur_sample*interpoint_distance)) {
		    //compute sphere intersection
		    endpts[0] = new Point3d(breakcurve_raw_points[(i-1)%maxlen]);
		    endpts[1] = new Point3d(breakcurve_raw_points[i%maxlen]);
		    segment[cur_sample] = computeSegmentIntersectSphere(endpts,vertex,cur_sample*interpoint_distance);

		    //perform linear barycentric lerp on values.
		    weights[0]=(1)/((endpts[0].distance(segment[cur_sample]))+epsilon);
		    // Inverse-distance weights: ignoring epsilon, weights[1] works out to d0/(d0 + d1),
		    // the crossing's fraction along the edge, so this is plain linear interpolation.
		    // Example: a crossing a quarter of the way along gives d0 = 1, d1 = 3 and weights 0.75
		    // and 0.25. Epsilon keeps the division finite when the crossing lands on an endpoint.
		    weights[1]=(1)/((endpts[1].distance(segment[cur_sample]))+epsilon);
		    weights[0]=(weights[0]/(weights[0]+weights[1]));
		    weights[1]=1.0-weights[0];
		    Vector3f tmp = new Vector3f();
		    tmp.interpolate(breakcurve_raw_normals[(i-1)%maxlen],breakcurve_raw_normals[i%maxlen],(float)weights[1]);
		    segment_normals[cur_sample] = new Vector3f(tmp.x,tmp.y,tmp.z);
		    break;
		}
	    }
	    //unfortunately, if the curve snakes around back in a decreasing radial fashion, this may not be reliable. Despite the fact we may want to ignore uneven sampling in this case.
	    if (i==breakcurve_raw_points.length) {
		return null;
	    }
	}
	return segment_normals;	
    }

    //Finds the point on a segment at the given distance from center by bisection.
    public static Point3d computeSegmentIntersectSphere(Point3d[] endpts, Point3d center, double radius) {
	// Bisection stops once the midpoint's distance from center is within 1e-8 of radius.
	double LineSearch_TOLERANCE = 1e-8;
	Point3d intersection = null;
	Point3d inside;
	Point3d outside;
	// The endpoint nearer the center becomes inside; if even that one lies beyond radius, the
	// method reports it and returns null.
	if(endpts[0].distance(center)>endpts[1].distance(center)) {
	    inside = endpts[1];
	    outside = endpts[0];
	} else {
	    inside = endpts[0];
	    outside = endpts[1];
	}

	if(inside.distance(center)>radius) { System.out.println("Segment has no point inside the specified sphere!");
	return intersection; 
	}

	Point3d midpt = new Point3d();
	// Precondition: the outside endpoint must lie beyond radius. The ball is convex, so such a
	// segment crosses the sphere exactly once and halving the bracket converges to that crossing;
	// with both ends inside, the bracket would shrink toward the outer end without meeting the
	// tolerance.
	while(true) {
	    Vector3d linevec = new Vector3d(outside);
	    linevec.sub(inside);
	    linevec.scale(0.5);
	    midpt.add(inside,linevec);
	    double error = radius-midpt.distance(center);
	    if(Math.abs(error)<LineSearch_TOLERANCE) {
		return midpt;
	    }
	    // inside and outside are the caller's Point3d objects and are overwritten here, so the
	    // callers pass copies; the returned midpoint is one object reused across steps.
	    if(error>0) inside.set(midpt);
	    if(error<0) outside.set(midpt);
	}
    }


    /**
     * Demonstration: a ray from the origin along (1,1,1) against the triangle with corners at 10
     * on each axis. Tracing the test gives det = 300, u = v = 1/3 and t = 10/3, so it prints a
     * point near (3.33, 3.33, 3.33).
     */
    public static void main(String[] args) {
	Point3f o = new Point3f(0,0,0);
	Vector3f d = new Vector3f(1,1,1);
	Point3f v2 = new Point3f(0,0,10);
	Point3f v0 = new Point3f(0,10,0);
	Point3f v1 = new Point3f(10,0,0);
	Point3f in = rayTriangleIntersection(o, d, v0, v1, v2, false);
	System.out.println(in);
    }
}
