/*
 * Specializes the dynamic geometry wrapper for indexed line segments, two index entries per
 * segment. Every method reads the arrays held by the shared geometry updater (coordinates,
 * normals, colors, indices), edits normals or colors in place, then sets updateFlags on that
 * updater and calls updateData on the by-reference Java 3D geometry so the edited array is pushed.
 * estimateNormals refits each selected vertex's normal from a quadric fitted to its mesh
 * neighbourhood. paintCurvatures estimates principal curvatures per vertex, recolors those
 * vertices from the curvatures, and returns a separate line shape showing both principal
 * directions. Selected index collections must hold Integer vertex indices.
 */
package datastructures.j3d.surface;

import algorithms.ImplicitPolynomialFit;
import algorithms.MeshAlgorithms;

import graph.MeshGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

import math.ImplicitPolynomial;
import math.Matrix;

public class DynamicIndexedLineArray extends DynamicIndexedGeometryArray {
    
    /**
     * Stride into updateIndices: segment p uses entries 2p and 2p+1.
     */
    int vertsPerFace = 2;

    public DynamicIndexedLineArray ( IndexedLineArray initialGeometry) {
     	super( initialGeometry);
    }
    

    /**
     * Surface area is not estimated for line arrays; the loop over the
     * polygons does no work.
     *
     * @return surface area as a float (always 0)
     */

    public float computeSurfaceArea() {

	IndexedGeometryArray geometry = getGeometry();
	DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();

	float[] coords = geometryUpdater.updateCoords;
	float[] norms = geometryUpdater.updateNormals;
	int[] updateIndices = geometryUpdater.updateIndices;
	
	float surfaceArea = 0.0f;
	int[] indices = new int[ vertsPerFace];

	// The bound is updateIndices.length/2, e.g. 10 index entries give 5 passes, but the body is
	// empty, so surfaceArea stays 0.
	for( int polygonIndex = 0; polygonIndex < (updateIndices.length / vertsPerFace); polygonIndex++){
	}
	return( surfaceArea);
    }

 
    /**
     * Compute the normal vector for the given polygonIndex.  This could be stored
     * in the updater but it is not clear it resides there post conversion.
     * @param polygonIndex
     * @return normal vector for this given polygon.
     */

    @Override
    public float[] computeNormal( int polygonIndex) {

	IndexedGeometryArray geometry = getGeometry();
	DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();
	
	float[] coords = geometryUpdater.updateCoords;
	float[] norms = geometryUpdater.updateNormals;
	int[] updateIndices = geometryUpdater.updateIndices;
	
	int[] indices = new int[ vertsPerFace];
        
	// For polygonIndex 3 this reads entries 6 and 7; each vertex index is then multiplied by 3 to
	// reach its x, y, z in coords.
	for( int i = 0; i < indices.length; i++) {
	    // Reads with a stride of vertsPerFace (2), one index pair per line segment.
	    indices[i] = updateIndices[ polygonIndex*vertsPerFace + i];
	}
	
	// get the coordinates of the three vertices making up the polygon
	
	Vector3f ptA = new Vector3f( coords[ indices[0]*3], 
				     coords[ indices[0]*3+1], 
				     coords[ indices[0]*3+2]);
	
	Vector3f ptB = new Vector3f( coords[ indices[1]*3], 
				     coords[ indices[1]*3+1], 
				     coords[ indices[1]*3+2]);
	
	// indices has length 2, so ptC repeats the second endpoint of the line segment.
	Vector3f ptC = new Vector3f( coords[ indices[1]*3], 
				     coords[ indices[1]*3+1], 
				     coords[ indices[1]*3+2]);
	
	// These reads index updateNormals, so the normals array must be filled even though only
	// coordinates shape the result.
	Vector3f normA = new Vector3f( norms[ indices[0]*3], 
				       norms[ indices[0]*3+1], 
				       norms[ indices[0]*3+2]);
	
	Vector3f normB = new Vector3f( norms[ indices[1]*3], 
				       norms[ indices[1]*3+1], 
				       norms[ indices[1]*3+2]);
	
	Vector3f normC = new Vector3f( norms[ indices[1]*3], 
				       norms[ indices[1]*3+1], 
				       norms[ indices[1]*3+2]);

	// Only ptC feeds the result: after the subtraction it holds endpoint B minus endpoint A, so
	// A=(0,0,0), B=(2,0,0) returns (1,0,0).
	ptB.scaleAdd( 0.5f, ptC);
	ptC.sub( ptA);

	Vector3f polyNorm = new Vector3f( ptC);	
	
	// A zero-length segment makes the length zero, and the normalized components come out NaN.
	polyNorm.normalize();
	
	float[] normArray = new float[3];
	normArray[0] = polyNorm.x;
	normArray[1] = polyNorm.y;
	normArray[2] = polyNorm.z;
	return( normArray);
    }

    /**
     * Rewrites the normal of each selected vertex in updateNormals in place, then pushes all
     * normals to the Java 3D geometry in one updateData call at the end.
     */
    public void estimateNormals( MeshGraph passedGraph, 
				 Collection selectedIndexSet) {
	
	IndexedGeometryArray byRefGeometry = getGeometry();
	DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();

	int indices[] = geometryUpdater.updateIndices;
	float[] updateCoords = geometryUpdater.updateCoords;
	float[] updateNormals = geometryUpdater.updateNormals;

	// Only the normals bit is set, so the updater copies no coordinates, colors or indices on this
	// push.
	int updateFlags = UPDATE_NORMALS; // normals
	
	Set neighborIndexSet;
	Set removeVertexSet = new HashSet();

	// Neighbourhood order handed to getNthOrderNeighbors; 2 presumably gathers neighbours up to
	// two edges away.
	int N = 2; // neighborhood order used for the fit
	Matrix myPt = new Matrix( 3, 1);

	float[] newNormal = new float[3];
	ImplicitPolynomialFit surfaceFitter = new ImplicitPolynomialFit();

	int numVertices = selectedIndexSet.size();
	int vertexNum = 0;

	Iterator i = selectedIndexSet.iterator();
	while( i.hasNext()) {
	    
	    // Progress prints about every tenth vertex: with 25 selected it prints at 0, 2, 4, ...;
	    // max(1, ...) avoids modulo by zero when fewer than 10 are selected.
	    if( (vertexNum % Math.max( 1, numVertices/10)) == 0) {
		System.out.println("Estimated normal " + vertexNum + " of " + numVertices + " " + (vertexNum*100.0f/numVertices) + " percent done.");	
	    }

	    Integer vertexIndex = (Integer) i.next();
	    int myIndex = vertexIndex.intValue();

	    neighborIndexSet = passedGraph.getNthOrderNeighbors( N, myIndex);
	    
	    // A fit needs more than one neighbour; otherwise the vertex is only recorded in
	    // removeVertexSet and its normal is left unchanged.
	    if( neighborIndexSet.size() > 1) {
		// The centre vertex joins the neighbour set, which is the set returned by the graph, so
		// the fitted surface passes near the point whose gradient is taken.
		neighborIndexSet.add( vertexIndex);
		
		// A) fit a surface to the points adjacent to this one
		
		myPt.data[0][0] = updateCoords[ myIndex*3];
		myPt.data[1][0] = updateCoords[ myIndex*3+1];
		myPt.data[2][0] = updateCoords[ myIndex*3+2];
		
		// One row per point in the neighbor set.
		Matrix pts3D = new Matrix( neighborIndexSet.size(), 3);
		int row = 0;
		Iterator j = neighborIndexSet.iterator();
		while( j.hasNext()) {
		    int neighborIndex = ((Integer) j.next()).intValue();	  
		    pts3D.data[row][0] = updateCoords[ neighborIndex*3];
		    pts3D.data[row][1] = updateCoords[ neighborIndex*3+1];
		    pts3D.data[row][2] = updateCoords[ neighborIndex*3+2];
		    row++;
		}
		
		// Fits a degree-2 implicit polynomial to the neighbourhood rows.
		ImplicitPolynomial surfaceFit = surfaceFitter.eigenvalueFit(pts3D,2);
		
		// B) take the gradient at this point
		
		Matrix surfaceNormal = surfaceFit.computeIPGradient( myPt);
		
		// A zero gradient makes norm 0, and the divisions then give NaN, which the checks below
		// filter out.
		double norm = Math.sqrt( surfaceNormal.data[0][0]*surfaceNormal.data[0][0] +
					 surfaceNormal.data[1][0]*surfaceNormal.data[1][0] +
					 surfaceNormal.data[2][0]*surfaceNormal.data[2][0]);
		
		newNormal[0] = (float) (surfaceNormal.data[0][0]/norm);
		newNormal[1] = (float) (surfaceNormal.data[1][0]/norm);
		newNormal[2] = (float) (surfaceNormal.data[2][0]/norm);
		
		// C) Make sure the dot product of the old to the new normal is positive
		
		float dotProd = newNormal[0]* updateNormals[myIndex*3] + 
		    newNormal[1] * updateNormals[myIndex*3+1] + 
		    newNormal[2] * updateNormals[myIndex*3+2];
		
		// Keeps the orientation of the previous normal: old (0,0,1) and fitted (0,0,-1) give a dot
		// product of -1, so the fitted normal is flipped to (0,0,1).
		if( dotProd < 0) {
		    for( int j1 = 0; j1 < 3; j1++) {
			newNormal[j1] *= -1.0f;
		    }
		}

		
		System.out.println("normal[" + vertexNum +"] = (" + updateNormals[ myIndex*3] + "," + updateNormals[myIndex*3+1] + "," + updateNormals[myIndex*3+2] + ")");

		// Each component is written only if finite, so a degenerate fit leaves the old component
		// in place.
		if( ! Float.isNaN( newNormal[0]))
		    updateNormals[ myIndex*3] = newNormal[0];
		
		if( ! Float.isNaN( newNormal[1]))
		    updateNormals[ myIndex*3+1] = newNormal[1];
		
		if( ! Float.isNaN( newNormal[2]))
		    updateNormals[ myIndex*3+2] = newNormal[2];
		
		System.out.println("normal[" + vertexNum +"] = (" + updateNormals[ myIndex*3] + "," + updateNormals[myIndex*3+1] + "," + updateNormals[myIndex*3+2] + ")");
	    }
	    else {
		System.out.println("Cannot estimate normal for index " + myIndex + " it has " + neighborIndexSet.size() + " neighbors.");
		System.out.println("Removing vertex with index " + myIndex + " from the shape.");
		removeVertexSet.add( vertexIndex);
	    }
	    vertexNum++;
	}
	// updateFlags must be set before updateData, since the updater's updateData reads it to pick
	// which arrays to copy; normals are copied only when its hasNormals is true.
	geometryUpdater.updateFlags = updateFlags;
	byRefGeometry.updateData( geometryUpdater);
    }

    /**
     * Colors each selected vertex by its estimated principal curvatures and
     * builds line segments along the principal curvature directions.
     * @return a BranchGroup containing the visual components.
     */

    public BranchGroup paintCurvatures( MeshGraph passedGraph,
					Collection selectedIndexSet,
					Color3f color, 
					float nominalLength) {


	// Set to true to print per-vertex colors and the curvature statistics.
	boolean optVerbose = false;
	
	IndexedGeometryArray byRefGeometry = getGeometry();
	DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();

	// Set on the shared updater before any work, so it stays set even when the method returns
	// early without pushing.
	geometryUpdater.updateFlags = UPDATE_COLORS; // colors

	int indices[] = geometryUpdater.updateIndices;
	float[] updateColors = geometryUpdater.updateColors;
	float[] updateNormals = geometryUpdater.updateNormals;
	float[] updateCoords = geometryUpdater.updateCoords;

	// Compute color based upon curvature of pts

	float[] globalMax = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
	float[] globalMin = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
	float[] globalAvg = { 0.0f, 0.0f};
	float[] globalVariance = {0.0f, 0.0f};
	float[] globalStdDeviation = new float[2];
	
	// Find the stdDeviation of each curvature
	
	HashMap curvatures= new HashMap();
	// Counts only vertices whose curvature estimate came back non-null; it sizes the line arrays
	// and divides the sums.
	int numCurvatures = 0;

	Iterator i = selectedIndexSet.iterator();
	while( i.hasNext()) {

	    ArrayList vertexData = new ArrayList();

	    Integer vertexIndex = (Integer) i.next();
	    int myIndex = vertexIndex.intValue();
	    
	    // Element 0 holds kmax at [0][0] and kmin at [0][1]; element 1 holds the kmax direction in
	    // row 0 and the kmin direction in row 1.
	    Matrix[] curvatureMatrices = MeshAlgorithms.estimateCurvature( myIndex,
									   this,
									   passedGraph);

	    // A null estimate still stores an empty list, so every later pass can look up each vertex
	    // and skip it with the size() > 0 test.
	    if( curvatureMatrices != null) {
		float kmax = (float) curvatureMatrices[0].data[0][0];
		float kmin = (float) curvatureMatrices[0].data[0][1];
		if( kmax > globalMax[0]) globalMax[0] = kmax;
		if( kmax < globalMin[0]) globalMin[0] = kmax;
		if( kmin > globalMax[1]) globalMax[1] = kmin;
		if( kmin < globalMin[1]) globalMin[1] = kmin;
		globalAvg[0] += kmax;
		globalAvg[1] += kmin;

		Vector3f kmaxVec = new Vector3f();
		Vector3f kminVec = new Vector3f();
		kmaxVec.x = (float) curvatureMatrices[1].data[0][0];
		kmaxVec.y = (float) curvatureMatrices[1].data[0][1];
		kmaxVec.z = (float) curvatureMatrices[1].data[0][2];
		kminVec.x = (float) curvatureMatrices[1].data[1][0];
		kminVec.y = (float) curvatureMatrices[1].data[1][1];
		kminVec.z = (float) curvatureMatrices[1].data[1][2];

		vertexData.add( new Float( kmax));
		vertexData.add( new Float( kmin));
		vertexData.add( kmaxVec);
		vertexData.add( kminVec);

		numCurvatures++;
	    }
	    curvatures.put( vertexIndex, vertexData);
	}
	
	// With no curvatures this is float 0/0, giving NaN rather than an exception.
	globalAvg[0] /= numCurvatures;
	globalAvg[1] /= numCurvatures;
	
	System.out.println("numPoints = " + selectedIndexSet.size() + " numCurvatures = " + numCurvatures);
	System.out.println("Avg kmax = " + globalAvg[0]);
	System.out.println("Avg kmin = " + globalAvg[1]);

	// Second pass: sums squared deviations from the means for vertices that have curvature data.
	i = selectedIndexSet.iterator();
	while( i.hasNext()) {

	    Integer vertexIndex = (Integer) i.next();
	    int myIndex = vertexIndex.intValue();
	    
	    ArrayList vertexData = (ArrayList) curvatures.get( vertexIndex);
	    if( vertexData.size() > 0) {
		globalVariance[0] += 
		    (((Float)vertexData.get(0)).floatValue()-globalAvg[0])*(((Float)vertexData.get(0)).floatValue()-globalAvg[0]);
		globalVariance[1] +=
		    (((Float)vertexData.get(1)).floatValue()-globalAvg[1])*(((Float)vertexData.get(1)).floatValue()-globalAvg[1]);
	    }
	}

	// Divides by n-1 (sample variance), so at least two curvatures are needed for a finite
	// standard deviation.
	globalVariance[0] /= (numCurvatures - 1);
	globalVariance[1] /= (numCurvatures - 1);
	
	globalStdDeviation[0] = (float) Math.sqrt( globalVariance[0]);
	globalStdDeviation[1] = (float) Math.sqrt( globalVariance[1]);

	if( optVerbose) {
	    System.out.println("Variance kmax = " + globalVariance[0] + " StdDev kmax = " + globalStdDeviation[0]);	
	    System.out.println("Variance kmin = " + globalVariance[1] + " StdDev kmin = " + globalStdDeviation[1]);
	}

	// Four vertices per curvature (two segments, two endpoints each), three floats each: 3
	// curvatures need 36 floats and 12 indices.
	float[] kPrincipleDirLinePts = new float[numCurvatures*3*2*2]; // group then endpts then xyz
	// Index 0 (white) colors kmax segments and index 1 (green) colors kmin segments.
	float[] kPrincipleDirLineColors = {1.0f, 1.0f, 1.0f,
	0.0f, 1.0f, 0.0f};
	float[] kMax = new float[numCurvatures];
	float[] kMin = new float[numCurvatures];
	
	int[] kPtIndices = new int[numCurvatures*2*2];// group then endpts
	int[] kColorIndices = new int[numCurvatures*2*2];// group then endpts
	
	int kIndex = 0;
	// Base length of each direction segment, multiplied later by the per-vertex length factor.
	float LINESEGMENT_LENGTH = 0.08f;
	
	Vector3f myNormal = new Vector3f();

	i = selectedIndexSet.iterator();
	while( i.hasNext()) {

	    Integer vertexIndex = (Integer) i.next();
	    int myIndex = vertexIndex.intValue();
	    
	    myNormal.x = updateNormals[ myIndex*3];
	    myNormal.y = updateNormals[ myIndex*3+1];
	    myNormal.z = updateNormals[ myIndex*3+2];

	    ArrayList vertexData = (ArrayList) curvatures.get( vertexIndex);
	    
	    if( vertexData.size() > 0) {

		// kIndex grows by 4 per vertex, so kIndex>>2 is that vertex's slot: kIndex 8 to 11 all map
		// to slot 2.
		kMax[ kIndex>>2] = ((Float) vertexData.get( 0)).floatValue();
		kMin[ kIndex>>2] = ((Float) vertexData.get( 1)).floatValue();

		// The curvature values just stored are replaced by nominalLength, so every segment has
		// length nominalLength × 0.08 × the direction's length, e.g. 0.04 for nominalLength 0.5
		// and a unit direction.
		kMax[ kIndex>>2] = nominalLength;
		kMin[ kIndex>>2] =  nominalLength;
		
		// kmax direction line
		  
		Vector3f kmaxDir = (Vector3f)vertexData.get( 2);
		
		// scale the direction to the line segment length
		
		Vector3f kDir = kmaxDir;
		// scale works on the Vector3f held in vertexData, so the stored direction is changed in
		// place.
		kDir.scale( LINESEGMENT_LENGTH);

		// Each segment starts at the vertex's own position.
		kPrincipleDirLinePts[ kIndex*3] = updateCoords[ myIndex*3];
		kPrincipleDirLinePts[ kIndex*3+1] = updateCoords[ myIndex*3+1];
		kPrincipleDirLinePts[ kIndex*3+2] = updateCoords[ myIndex*3+2];
		
		kPtIndices[ kIndex] = kIndex;
		kColorIndices[ kIndex] = 0;

		kIndex++;
		
		// kIndex is now odd, but kIndex>>2 still selects the same vertex slot as its start point.
		kPrincipleDirLinePts[ kIndex*3] = kPrincipleDirLinePts[ (kIndex-1)*3] + kMax[kIndex>>2] * kDir.x;
		kPrincipleDirLinePts[ kIndex*3+1] = kPrincipleDirLinePts[ (kIndex-1)*3+1] + kMax[kIndex>>2] *kDir.y;
		kPrincipleDirLinePts[ kIndex*3+2] = kPrincipleDirLinePts[ (kIndex-1)*3+2] + kMax[kIndex>>2] *kDir.z;
		
		kPtIndices[ kIndex] = kIndex;
		kColorIndices[ kIndex] = 0;

		kIndex++;

		// kmin direction line
		
		Vector3f kminDir = (Vector3f) vertexData.get( 3);
		
		kDir = kminDir;
		kDir.scale( LINESEGMENT_LENGTH);
		  
		kPrincipleDirLinePts[ kIndex*3] = updateCoords[ myIndex*3];
		kPrincipleDirLinePts[ kIndex*3+1] = updateCoords[ myIndex*3+1];
		kPrincipleDirLinePts[ kIndex*3+2] = updateCoords[ myIndex*3+2];
		
		kPtIndices[ kIndex] = kIndex;
		// Color index 1 marks both endpoints of the kmin segment.
		kColorIndices[ kIndex] = 1;

		kIndex++;
		
		kPrincipleDirLinePts[ kIndex*3] = kPrincipleDirLinePts[ (kIndex-1)*3] + kMin[kIndex>>2] *kDir.x;
		kPrincipleDirLinePts[ kIndex*3+1] = kPrincipleDirLinePts[ (kIndex-1)*3+1] + kMin[kIndex>>2] *kDir.y;
		kPrincipleDirLinePts[ kIndex*3+2] = kPrincipleDirLinePts[ (kIndex-1)*3+2] + kMin[kIndex>>2] *kDir.z;
		
		kPtIndices[ kIndex] = kIndex;
		kColorIndices[ kIndex] = 1;
		
		kIndex++;
	    }
	}
	
	// With no curvatures no shape is built, no colors are written and updateData is not called.
	if( numCurvatures == 0) {
	    return( new BranchGroup());
	}

	IndexedLineArray curvatureVectors;
	// Vertex count and index count are both numCurvatures×4, and each index names its own vertex
	// (kPtIndices[k] = k).
	curvatureVectors = new IndexedLineArray( numCurvatures*2*2,
						 LineArray.COORDINATES | LineArray.COLOR_3,
						 kPtIndices.length);
	
	curvatureVectors.setCoordinates( 0, kPrincipleDirLinePts);
	curvatureVectors.setCoordinateIndices( 0, kPtIndices);
	
	curvatureVectors.setColors( 0, kPrincipleDirLineColors);
	curvatureVectors.setColorIndices( 0, kColorIndices);
	
	Shape3D lineShape = new DynamicShape3D();
	BranchGroup lineBG = new BranchGroup();
	
	lineShape.setGeometry( curvatureVectors);
	lineBG.addChild( lineShape);
	
	// Final pass: writes a color for each vertex that has curvature data; others keep their old
	// color.
	i = selectedIndexSet.iterator();
	while( i.hasNext()) {
	    
	    Integer vertexIndex = (Integer) i.next();
	    int myIndex = vertexIndex.intValue();
	    
	    ArrayList vertexData = (ArrayList) curvatures.get( vertexIndex);
	 
	    if( vertexData.size() > 0) {
		
		float kmax = ((Float) vertexData.get( 0)).floatValue();
		float kmin = ((Float) vertexData.get( 1)).floatValue();

		// Maps curvature to deviations from the mean in units of 4 standard deviations: mean 0.2,
		// deviation 0.05 and kmax 0.4 give (0.4−0.2)/0.2 = 1.0.
		float kmaxRescaled = (kmax - globalAvg[0])/(4.0f*globalStdDeviation[0]);
		float kminRescaled = (kmin - globalAvg[1])/(4.0f*globalStdDeviation[1]);
		
		// Each channel is 1 minus mapColor, so mapColor returning 1 turns the channel off and
		// returning 0 turns it fully on.
		updateColors[ myIndex*3] = (1.0f-mapColor( kmaxRescaled, kminRescaled, "red"));
		updateColors[ myIndex*3+1] = (1.0f-mapColor( kmaxRescaled, kminRescaled, "green"));
		updateColors[ myIndex*3+2] = (1.0f-mapColor( kmaxRescaled, kminRescaled, "blue"));
		
		if( optVerbose) {
		    System.out.println("kmax = " + kmax + " kmaxRescaled = " + kmaxRescaled + " color[" + myIndex + "] = (" + updateColors[myIndex*3] + "," + updateColors[myIndex*3+1] + "," + updateColors[myIndex*3+2] + ")");
		}
	    }
	}
	
	// Pushes only colors (flag set above); the updater copies them only when its hasColors is
	// true.
	byRefGeometry.updateData( geometryUpdater);
	
	// The line shape lives in its own BranchGroup, which the caller must attach to show the
	// direction segments.
	return( lineBG);

    }

    /**
     * Simple colormapping function yeilds a single compnent 'C' of the RGB color vector.
     * @param kmax
     * @param kmin
     * @param color
     * @return the value of the requested color component
     */

    private float mapColor( float kmax, float kmin, String color) {
	// damping factor that grows with the curvature magnitude
	float d = 1.0f+0.14f*(float) Math.sqrt( 0.5f*(kmax*kmax + kmin*kmin));

	// f stays 0, so every f/d return gives 0, which becomes a full-intensity channel after the
	// caller's inversion.
	float f = 0.0f;

	// Red responds only when both curvatures are positive.
	if( color.equals("red") && ((kmax > 0.0f) && (kmin > 0.0f))) {

	    if( (kmax > 3.0f) && (kmin > 3.0f)) {
		return( f/d);
	    }

	    // One curvature above 3 and the other below uses the geometric mean of their magnitudes,
	    // damped by d.
	    if( ((kmax < 3.0f) && (kmin > 3.0f)) || ((kmax > 3.0f) && (kmin < 3.0f))) {
		return( (float) Math.sqrt( Math.abs( kmax*kmin))/d);
		  }

	    // Both below 3 uses their root mean square: kmax = kmin = 1 gives 1/1.14 ≈ 0.877, so the
	    // caller's red channel is about 0.123.
	    if( ((kmax < 3.0f) && (kmin < 3.0f))) {
		return( (float) Math.sqrt( 0.5f*(kmax*kmax + kmin*kmin))/d);
	    }

	}

	// Green responds only when the curvatures have opposite signs.
	if( color.equals("green") && (kmax*kmin < 0.0f)) {

	    if( (Math.abs( kmax) > 3.0f) && (Math.abs( kmin) > 3.0f)) {
		return( f/d);
	    }
	    
	    if( ((Math.abs(kmax) < 3.0f) && (Math.abs(kmin) > 3.0f)) || 
		((Math.abs(kmax) > 3.0f) && (Math.abs(kmin) < 3.0f))) {
		
		return( (float) Math.sqrt( Math.abs( kmax*kmin))/d);
	    }
	    
	    if( (Math.abs(kmax) < 3.0f) && (Math.abs(kmin) < 3.0f)) {
		return( (float) Math.sqrt( 0.5f*(kmax*kmax + kmin*kmin))/d);
	    }

	}
	
	// Blue responds only when both curvatures are negative.
	if( color.equals("blue") &&
	    (((kmax < 0.0f) && (kmin < 0.0f)))) {

	    if( (Math.abs( kmax) > 3.0f) && (Math.abs( kmin) > 3.0f)) {
		return( f/d);
	    }

	    if( ((Math.abs(kmax) < 3.0f) && (Math.abs(kmin) > 3.0f)) || 
		((Math.abs(kmax) > 3.0f) && (Math.abs(kmin) < 3.0f))) {
		
		return( (float) Math.sqrt( Math.abs( kmax*kmin))/d);
	    }
	    
	    if( (Math.abs(kmax) < 3.0f) && (Math.abs(kmin) < 3.0f)) {
		return( (float) Math.sqrt( 0.5f*(kmax*kmax+kmin*kmin))/d);
	    }

	}

	// Reached when the sign test fails for the requested channel, or when a magnitude equals
	// exactly 3.0, which no strict comparison above matches; the caller turns 1 into a zero
	// channel.
	return( 1.0f);
    }

}
