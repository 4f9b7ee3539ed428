package datastructures.j3d.surface;

import algorithms.ImplicitPolynomialFit;
import algorithms.MeshAlgorithms;

import graph.GraphNode;
import graph.MeshGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Vector3f;

import math.ImplicitPolynomial;
import math.Matrix;

import utils.ColorMapUtils;

/**
 * @file DynamicIndexedTriangleArray.java
 *
 * A DynamicIndexedTriangleArray is a DynamicIndexedGeometryArray whose indices describe
 * triangles.  It adds triangle based operations such as computing surface areas and face
 * normals, estimating vertex normals, and estimating and painting curvatures over the
 * neighborhoods given by a MeshGraph.
 *
 */
public class DynamicIndexedTriangleArray extends DynamicIndexedGeometryArray {
	
	/**
	 * Constructs a DynamicIndexedTriangleArray from an IndexedTriangleArray.
	 *
	 * @param initialGeometry The initial object to wrap.
	 */
	public DynamicIndexedTriangleArray(IndexedTriangleArray initialGeometry) {
		super(initialGeometry);
	}           
	
	/**
	 * Computes the Surface Area of this DynamicIndexedTriangleArray. Each polygon is processed
	 * individually, and its area determined & added to the ongoing total.
	 *
	 * @return The surface area.
	 */
	public float computeSurfaceArea()
	{
		this.getGeometry();
		DynamicIndexedGeometryArrayUpdater localUpdater = this.getGeometryUpdater();
		
		float[] surfacePts = localUpdater.updateCoords;
		float[] surfaceNormals = localUpdater.updateNormals;
		
		int[] surfaceIndices = localUpdater.updateIndices;
		
		int index[] = new int[3];
		
		float g_surfaceArea = 0.0f;
		
		
		// Indices are read in groups of three, one triangle each. A trailing partial group is
		// ignored.
		for (int pIndex = 0; pIndex < surfaceIndices.length/3; pIndex++) {
			
			for(int pointNum = 0; pointNum < index.length; pointNum++)
			{
				index[pointNum] = surfaceIndices[(pIndex*3)+pointNum];
			}
			
			//points of the current poly of interest
			Vector3f pt1 = new Vector3f(surfacePts[index[0]*3],surfacePts[(index[0]*3)+1],surfacePts[(index[0]*3)+2]);
			Vector3f pt2 = new Vector3f(surfacePts[index[1]*3],surfacePts[(index[1]*3)+1],surfacePts[(index[1]*3)+2]);
			Vector3f pt3 = new Vector3f(surfacePts[index[2]*3],surfacePts[(index[2]*3)+1],surfacePts[(index[2]*3)+2]);
			
			//normals of the current poly of interest
			Vector3f norm1 = new Vector3f(surfaceNormals[index[0]*3],surfaceNormals[(index[0]*3)+1],surfaceNormals[(index[0]*3)+2]);
			Vector3f norm2 = new Vector3f(surfaceNormals[index[1]*3],surfaceNormals[(index[1]*3)+1],surfaceNormals[(index[1]*3)+2]);
			Vector3f norm3 = new Vector3f(surfaceNormals[index[2]*3],surfaceNormals[(index[2]*3)+1],surfaceNormals[(index[2]*3)+2]);
			
			
			// After these subtractions, pt2 and pt3 are edge vectors from pt1. Half the length of
			// their cross product is the triangle's area. For example, (0,0,0), (1,0,0), (0,1,0)
			// give a cross product of (0,0,1) and an area of 0.5.
			pt2.sub(pt1);
			pt3.sub(pt1);
			
			Vector3f polyNormal = new Vector3f();
			
			polyNormal.cross(pt2,pt3);
			
			float lenPolyNormal = polyNormal.length();
			float polygonArea = lenPolyNormal * .5f;
			g_surfaceArea += polygonArea;
		}
		return g_surfaceArea;
	}
	
	
	/**
	 * Computes the Surface Area of this DynamicIndexedTriangleArray for the set of verticies
	 * in selectVertIndex. Each polygon is processed individually, and its area determined & added to the
	 * ongoing total.
	 *
	 * @return The surface area.
	 */
	public float computeSelectedSurfaceArea(Collection selectVertIndex)
	{
		this.getGeometry();
		DynamicIndexedGeometryArrayUpdater localUpdater = this.getGeometryUpdater();
		
		float[] surfacePts = localUpdater.updateCoords;
		float[] surfaceNormals = localUpdater.updateNormals;
		
		int[] surfaceIndices = localUpdater.updateIndices;
		
		int index[] = new int[3];
		
		float g_surfaceArea = 0.0f;
		
		
		for (int pIndex = 0; pIndex < surfaceIndices.length/3; pIndex++) {
			
			for(int pointNum = 0; pointNum < index.length; pointNum++)
			{
				index[pointNum] = surfaceIndices[(pIndex*3)+pointNum];
			}
			
			//points of the current poly of interest
			Vector3f pt1 = new Vector3f(surfacePts[index[0]*3],surfacePts[(index[0]*3)+1],surfacePts[(index[0]*3)+2]);
			Vector3f pt2 = new Vector3f(surfacePts[index[1]*3],surfacePts[(index[1]*3)+1],surfacePts[(index[1]*3)+2]);
			Vector3f pt3 = new Vector3f(surfacePts[index[2]*3],surfacePts[(index[2]*3)+1],surfacePts[(index[2]*3)+2]);
			
			//normals of the current poly of interest
			Vector3f norm1 = new Vector3f(surfaceNormals[index[0]*3],surfaceNormals[(index[0]*3)+1],surfaceNormals[(index[0]*3)+2]);
			Vector3f norm2 = new Vector3f(surfaceNormals[index[1]*3],surfaceNormals[(index[1]*3)+1],surfaceNormals[(index[1]*3)+2]);
			Vector3f norm3 = new Vector3f(surfaceNormals[index[2]*3],surfaceNormals[(index[2]*3)+1],surfaceNormals[(index[2]*3)+2]);
			
			
			pt2.sub(pt1);
			pt3.sub(pt1);
			
			Vector3f polyNormal = new Vector3f();
			
			polyNormal.cross(pt2,pt3);
			
			float lenPolyNormal = polyNormal.length();
			float polygonArea = lenPolyNormal * .5f;
			
			// A triangle counts only when all three of its vertices are in the selection; its area
			// is still computed first. contains() is given autoboxed Integers, so the collection
			// must hold Integer values for any triangle to match.
			if (	selectVertIndex.contains(index[0]) && selectVertIndex.contains(index[1]) && selectVertIndex.contains(index[2])	)
				g_surfaceArea += polygonArea;
		}
		
		return g_surfaceArea;
	}
	
	
	/**
	 * Method for finding the "face" normal to the triangle specified.
	 */
	@Override
	public float[] computeNormal(int polygonIndex)
	{
		this.getGeometry();
		DynamicIndexedGeometryArrayUpdater localUpdater = this.getGeometryUpdater();
		
		float[] surfacePts = localUpdater.updateCoords;
		float[] surfaceNormals = localUpdater.updateNormals;
		int[] surfaceIndices = localUpdater.updateIndices;
		
		int index[] = new int[3];
		
		for(int pointNum = 0; pointNum < index.length; pointNum++)
		{
			// polygonIndex counts triangles, not indices. Triangle k uses entries 3k to 3k+2.
			index[pointNum] = surfaceIndices[(polygonIndex*3)+pointNum];
		}
		
		//points of the current poly of interest
		Vector3f pt1 = new Vector3f(surfacePts[index[0]*3],surfacePts[(index[0]*3)+1],surfacePts[(index[0]*3)+2]);
		Vector3f pt2 = new Vector3f(surfacePts[index[1]*3],surfacePts[(index[1]*3)+1],surfacePts[(index[1]*3)+2]);
		Vector3f pt3 = new Vector3f(surfacePts[index[2]*3],surfacePts[(index[2]*3)+1],surfacePts[(index[2]*3)+2]);
		
		pt2.sub(pt1);
		pt3.sub(pt1);
		
		Vector3f polyNormal = new Vector3f();
		polyNormal.cross(pt2,pt3);
		// A degenerate triangle has a zero cross product, and normalizing it does not give a unit
		// vector.
		polyNormal.normalize();
		
		float[] normal = new float[3];
		normal[0] = polyNormal.x;
		normal[1] = polyNormal.y;
		normal[2] = polyNormal.z;
		
		return normal;
	}

	
	/**
	 * Estimates the normals for each vertex in the Collection selectedIndexSet by fitting an
	 * implicit polynomial to its 2nd Order neighbors.  A new normal is flipped if it points
	 * away from the previous normal, and NaN components are not installed.
	 *
	 */
	public void estimateNormals(MeshGraph passedGraph, Collection selectedIndexSet) {
		
		IndexedGeometryArray byRefGeometry = this.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = this.getGeometryUpdater();
		
		int[] index = geometryUpdater.updateIndices;
		float[] updateCoords = geometryUpdater.updateCoords;
		float[] updateNormals = geometryUpdater.updateNormals;
		
		int updateFlags = UPDATE_NORMALS;

		Set removeVertexSet = new HashSet();

	    int N = 2;
		Matrix myPt = new Matrix(3,1);
	    float newNormal[] = new float[3];

	    ImplicitPolynomialFit surfaceFitter = new ImplicitPolynomialFit();

	    int numVerts = selectedIndexSet.size();
	    
	    // --------------------------------------------------------------------
	    // Perform an eigenvalue fit to the local neighborhoods of points that are in the same planes.
	    // --------------------------------------------------------------------
		int vertexNum = 0;
	    for (Iterator i = selectedIndexSet.iterator(); i.hasNext(); vertexNum++) {

	    	// Progress is printed about every tenth of the set. Math.max(1, ...) avoids a modulo
	    	// by zero when fewer than 10 vertices are selected.
	    	if (vertexNum % Math.max(1, numVerts/10) == 0) {
	    		System.out.println("Estimated normal " + vertexNum + " of " + numVerts + " " + (vertexNum *100.0f)/(float)numVerts + " percent done.");
	    	}

	        Integer vertexIndex = (Integer) i.next();
            int myIndex = vertexIndex.intValue();
	        Set neighborIndexSet = passedGraph.getNthOrderNeighbors(N,myIndex);

	        // Add the data point and get the next point.
	    	// Don't fit any points that have fewer than 2 neighbors
	        if (neighborIndexSet.size() > 1) {
		        neighborIndexSet.add(vertexIndex);

		        myPt.data[0][0] = updateCoords[myIndex * 3 + 0];
		        myPt.data[1][0] = updateCoords[myIndex * 3 + 1];
		        myPt.data[2][0] = updateCoords[myIndex * 3 + 2];

		    	Matrix pts3D = new Matrix(neighborIndexSet.size(), 3);
		        int row = 0;
		    	for (Iterator j = neighborIndexSet.iterator(); j.hasNext(); row++) {
		    		int neighborIndex = ((Integer)j.next()).intValue();
		    		pts3D.data[row][0] = updateCoords[neighborIndex * 3 + 0];
		    		pts3D.data[row][1] = updateCoords[neighborIndex * 3 + 1];
		    		pts3D.data[row][2] = updateCoords[neighborIndex * 3 + 2];
		    	}

		        // A degree-N implicit polynomial is fitted to the neighborhood. Its gradient at
		        // the vertex gives the surface normal direction.
		        ImplicitPolynomial surfaceFit = surfaceFitter.eigenvalueFit(pts3D, N);
		        Matrix surfaceNormal = surfaceFit.computeIPGradient(myPt);

		        // Normalize and insert the new normal into the buffer
		        double norm = Math.sqrt(surfaceNormal.data[0][0] * surfaceNormal.data[0][0] +
		    			   				surfaceNormal.data[1][0] * surfaceNormal.data[1][0] +
		    			   				surfaceNormal.data[2][0] * surfaceNormal.data[2][0]);

		        newNormal[0] = (float)(surfaceNormal.data[0][0] / norm);
		        newNormal[1] = (float)(surfaceNormal.data[1][0] / norm);
		        newNormal[2] = (float)(surfaceNormal.data[2][0] / norm);

		        // Flip the new normal if it points away from the previously stored normal.
		        float dotProd = newNormal[0] * updateNormals[myIndex * 3 + 0] +
		                        newNormal[1] * updateNormals[myIndex * 3 + 1] +
		                        newNormal[2] * updateNormals[myIndex * 3 + 2];
		                        
		        // The gradient's sign is arbitrary, so the normal is flipped to agree with the
		        // previously stored normal.
		        if (dotProd < 0) {
		        	for (int c = 0; c < 3; c++) {
		        		newNormal[c] *= -1;
		        	}
		        }

                System.out.println("normal[" + vertexNum + "] = (" + updateNormals[myIndex * 3] + "," + updateNormals[myIndex * 3 + 1] + "," + updateNormals[myIndex * 3 + 2] + ")");
                // A zero gradient makes norm 0 and the components NaN. NaN components leave the
                // old normal value in place.
                if (!Float.isNaN(newNormal[0])) updateNormals[myIndex * 3 + 0] = newNormal[0];
                if (!Float.isNaN(newNormal[1])) updateNormals[myIndex * 3 + 1] = newNormal[1];
                if (!Float.isNaN(newNormal[2])) updateNormals[myIndex * 3 + 2] = newNormal[2];
                System.out.println("normal[" + vertexNum + "] = (" + updateNormals[myIndex * 3] + "," + updateNormals[myIndex * 3 + 1] + "," + updateNormals[myIndex * 3 + 2] + ")");

	        } else {
	        	System.out.println("Cannot estimate normal for index " + myIndex +
	        					   " it has " + neighborIndexSet.size() + " neighbors.");
	        	System.out.println("Removing vertex with index " + myIndex + " from the shape.");
	        	removeVertexSet.add(vertexIndex);
	        }

	    }

		// The flag value set here governs which buffers updateData copies back into the geometry.
		geometryUpdater.updateFlags = updateFlags;
		byRefGeometry.updateData(geometryUpdater);

	}
    
    /**
     * Estimates the principal curvatures at each selected vertex, colors the vertices by their mean
     * curvature, and builds line segments along the principal directions.
     *
     * @param nominalLength A nominal length for the vectors, to scale by.
     * @return A BranchGroup node holding the principal direction lines.
     */
	public BranchGroup paintCurvatures(MeshGraph passedGraph, Collection selectedIndexSet, float nominalLength) {
		boolean optVerbose = false;
		IndexedGeometryArray byRefGeometry = this.getGeometry();
	    DynamicIndexedGeometryArrayUpdater geometryUpdater = this.getGeometryUpdater();

		// Internally only update the colors.  Other data is static.
	    geometryUpdater.updateFlags = UPDATE_COLORS;

		int[] index = geometryUpdater.updateIndices;
		float[] updateColors = geometryUpdater.updateColors;
		float[] updateNormals = geometryUpdater.updateNormals;
		float[] updateCoords = geometryUpdater.updateCoords;
		
		float globalMax[] = {Float.NEGATIVE_INFINITY,Float.NEGATIVE_INFINITY};
		float globalMin[] = {Float.POSITIVE_INFINITY,Float.POSITIVE_INFINITY};
		float globalAvg[] = {0f,0f};
		float globalVariance[] = {0f,0f};
		float globalStdDeviation[] = new float[2];
		
		HashMap curvatures = new HashMap();
		int numCurvatures = 0;

	    // --------------------------------------------------------------------
	    // First Pass: estimate the principal curvatures and directions at each vertex.
	    // --------------------------------------------------------------------
	    for (Iterator i = selectedIndexSet.iterator(); i.hasNext(); ) {

    	    ArrayList vertexData = new ArrayList();
	        Integer vertexIndex = (Integer) i.next();
	        int myIndex = vertexIndex.intValue();

    		Matrix[] curvatureMatrices = MeshAlgorithms.estimateCurvature(myIndex, this, passedGraph);

    		if (curvatureMatrices != null) {

    			// Row 0 of the first matrix holds the kmax/kmin pair. Rows 0 and 1 of the second
    			// matrix hold the kmax and kmin directions.
    			float kmax = (float)curvatureMatrices[0].data[0][0];
    			float kmin = (float)curvatureMatrices[0].data[0][1];
    			
    			if (kmax > globalMax[0])
    				globalMax[0] = kmax;
    			if (kmax < globalMin[0])
    				globalMin[0] = kmax;
    			
    			if (kmin > globalMax[1])
    				globalMax[1] = kmin;
    			if (kmin < globalMin[1])
    				globalMin[1] = kmin;
    			
    			globalAvg[0] += kmax;
    			globalAvg[1] += kmin;
    			    			
    			Vector3f kmaxVec = new Vector3f();
    			Vector3f kminVec = new Vector3f();
    			
    			kmaxVec.x = (float)curvatureMatrices[1].data[0][0];
    			kmaxVec.y = (float)curvatureMatrices[1].data[0][1];
    			kmaxVec.z = (float)curvatureMatrices[1].data[0][2];
    			
    			kminVec.x = (float)curvatureMatrices[1].data[1][0];
    			kminVec.y = (float)curvatureMatrices[1].data[1][1];
    			kminVec.z = (float)curvatureMatrices[1].data[1][2];
    			      
    			vertexData.add(new Float(kmax));
    			vertexData.add(new Float(kmin));
    			vertexData.add(kmaxVec);
    			vertexData.add(kminVec);
    			
    			numCurvatures++;
    		}
		    
		    // Vertices whose estimate returned null still get an entry, an empty list. The later
		    // passes rely on size() > 0 to skip them, and on get() never returning null for a
		    // selected index.
		    curvatures.put(vertexIndex, vertexData);
	    }
	    
	    // --------------------------------------------------------------------
	    // Second Pass: Compute the global average of the curvatures
	    // --------------------------------------------------------------------
	    globalAvg[0] = globalAvg[0]/numCurvatures;
	    globalAvg[1] = globalAvg[1]/numCurvatures;
	    
	    System.out.println("numPoints = " + selectedIndexSet.size() + " numCurvatures = " + numCurvatures);

	    if (optVerbose)
	    {
			System.out.println("Avg kmax = "+globalAvg[0]);
			System.out.println("Avg kmin = "+globalAvg[1]);
	    }

	    // --------------------------------------------------------------------
	    // Third Pass: Calculate Variance and Standard
	    // Deviation using global average of the curvatures
	    // --------------------------------------------------------------------
	    for (Iterator i = selectedIndexSet.iterator(); i.hasNext(); ) {

	        Integer vertexIndex = (Integer) i.next();
	        int myIndex = vertexIndex.intValue();
	        
    	    ArrayList vertexData = (ArrayList) curvatures.get(vertexIndex);
    	    
    	    if(vertexData.size() > 0)
    	    {
    	    	globalVariance[0] += ((Float)vertexData.get(0) - globalAvg[0]) * ((Float)vertexData.get(0) - globalAvg[0]);
    	    	globalVariance[1] += ((Float)vertexData.get(1) - globalAvg[1]) * ((Float)vertexData.get(1) - globalAvg[1]);
    	    }
	    }
	    
	    // Sample variance divides by numCurvatures - 1, so the vertex count must be at least 2 for
	    // a finite result.
	    globalVariance[0] = globalVariance[0]/(float)(numCurvatures-1);
	    globalVariance[1] = globalVariance[1]/(float)(numCurvatures-1);
	    
	    globalStdDeviation[0] = (float)Math.sqrt(globalVariance[0]);
	    globalStdDeviation[1] = (float)Math.sqrt(globalVariance[1]);
	    
	    if (optVerbose)
	    {
			System.out.println("Variance kmax = "+globalVariance[0]+" StdDev kmax = "+globalStdDeviation[0]);
			System.out.println("Variance kmin = "+globalVariance[1]+" StdDev kmin = "+globalStdDeviation[1]);
	    }

	    // --------------------------------------------------------------------
	    // Last Pass: build line segments along the principal directions
	    // of each vertex with curvature data.
	    // --------------------------------------------------------------------
	    
	    // Initialize the kMax/Min data buffers:
	    float kPrincipleDirLinePts[] = new float[numCurvatures * 3 * 2 * 2];
	    // Color index 0 selects (1,1,1) and index 1 selects (0,1,0), matching the kColorIndices
	    // values written below.
	    float kPrincipleDirLineColors[] = {1,1,1,0f,1,0f}; //kmax direction = WHITE, kmin direction = GREEN
	    float kMax[] = new float[numCurvatures];
	    float kMin[] = new float[numCurvatures];
	    int kPtIndices[] = new int[numCurvatures * 2 * 2];
	    int kColorIndices[] = new int[numCurvatures * 2 * 2];

	    int kIndex = 0; //numVerticies

	    double kmaxScale = 0;
	    double kminScale = 0;
	    double r = .25;

	    float LINESEGMENT_LENGTH = .08f;
	    
	    Vector3f myNormal = new Vector3f();
	    
	    for (Iterator i = selectedIndexSet.iterator(); i.hasNext(); ) {

	        Integer vertexIndex = (Integer) i.next();
            int myIndex = vertexIndex.intValue();
            
            myNormal.x = updateNormals[myIndex*3]; // x
            myNormal.y = updateNormals[myIndex*3+1]; // y
            myNormal.z = updateNormals[myIndex*3+2]; // z

    	    ArrayList vertexData = (ArrayList) curvatures.get(vertexIndex);

    	    if(vertexData.size() > 0)
    	    {
    	    	// Each vertex with data adds four line points (two per principal direction), so
    	    	// kIndex>>2 is that vertex's slot. For example, kIndex 5 gives slot 1.
    	    	kMax[kIndex>>2] = (Float) vertexData.get(0);
    	    	kMin[kIndex>>2] = (Float) vertexData.get(1);
    	    	
    	    	// These overwrite the curvature values just stored, so every line is drawn at
    	    	// nominalLength times LINESEGMENT_LENGTH, whatever the curvature.
    	    	kMax[kIndex>>2] = (nominalLength);
    	    	kMin[kIndex>>2] = (nominalLength);
    	    	
    			Vector3f kmaxDir = (Vector3f) vertexData.get(2);
    			
    			// kDir is the same object as the vector held in the curvatures map, so scale()
    			// also changes the stored direction.
    			Vector3f kDir = kmaxDir;
    			kDir.scale(LINESEGMENT_LENGTH);
    			
                kPrincipleDirLinePts[kIndex*3] = updateCoords[myIndex * 3];
                kPrincipleDirLinePts[kIndex*3+1] = updateCoords[myIndex * 3 + 1];
                kPrincipleDirLinePts[kIndex*3+2] = updateCoords[myIndex * 3 + 2];
                kPtIndices[kIndex] = kIndex; // Point to the next point in this line
                kColorIndices[kIndex] = 0; // Always the same color
                kIndex++;

                kPrincipleDirLinePts[kIndex*3] = kPrincipleDirLinePts[(kIndex-1)*3] + kMax[kIndex>>2]*kDir.x;
                kPrincipleDirLinePts[kIndex*3+1] = kPrincipleDirLinePts[(kIndex-1)*3+1] + kMax[kIndex>>2]*kDir.y;
                kPrincipleDirLinePts[kIndex*3+2] = kPrincipleDirLinePts[(kIndex-1)*3+2] + kMax[kIndex>>2]*kDir.z;
                kPtIndices[kIndex] = kIndex; // Point to the next point in this line
                kColorIndices[kIndex] = 0; // Always the same color
                kIndex++;
                
    			Vector3f kminDir = (Vector3f) vertexData.get(3);
    			kDir = kminDir;
    			kDir.scale(LINESEGMENT_LENGTH);
    			
    			
                kPrincipleDirLinePts[kIndex*3] = updateCoords[myIndex * 3];
                kPrincipleDirLinePts[kIndex*3+1] = updateCoords[myIndex * 3 + 1];
                kPrincipleDirLinePts[kIndex*3+2] = updateCoords[myIndex * 3 + 2];
                kPtIndices[kIndex] = kIndex;
                kColorIndices[kIndex] = 1; // kmin direction is GREEN

                kIndex++;
                kPrincipleDirLinePts[kIndex*3] = kPrincipleDirLinePts[(kIndex-1)*3] + kMin[kIndex>>2]*kDir.x;
                kPrincipleDirLinePts[kIndex*3+1] = kPrincipleDirLinePts[(kIndex-1)*3+1] + kMin[kIndex>>2]*kDir.y;
                kPrincipleDirLinePts[kIndex*3+2] = kPrincipleDirLinePts[(kIndex-1)*3+2] + kMin[kIndex>>2]*kDir.z;
                kPtIndices[kIndex] = kIndex;
                kColorIndices[kIndex] = 1; // kmin direction is GREEN
                kIndex++;
    			
    		}
	    }
	    // A line array needs vertices, so with no curvature estimate there is nothing to draw.
	    if (numCurvatures == 0)
	        return new BranchGroup();
	    // The vertex count and the index count are both four per vertex with curvature data, the
	    // same size as the buffers filled above.
	    IndexedLineArray curvatureVectors = new IndexedLineArray(numCurvatures*2*2, GeometryArray.COORDINATES|GeometryArray.COLOR_3, kPtIndices.length);
	    curvatureVectors.setCoordinates(0,kPrincipleDirLinePts); 
	    curvatureVectors.setCoordinateIndices(0,kPtIndices);
	    
	    curvatureVectors.setColors(0,kPrincipleDirLineColors);
	    curvatureVectors.setColorIndices(0,kColorIndices);
	    
	    Shape3D lineShape = new DynamicShape3D();
	    BranchGroup lineBG = new BranchGroup();
	    
	    lineShape.setGeometry(curvatureVectors);
	    lineBG.addChild(lineShape);
	    
	    for (Iterator i = selectedIndexSet.iterator(); i.hasNext(); ) {

	        Integer vertexIndex = (Integer) i.next();
            int myIndex = vertexIndex.intValue();

    	    ArrayList vertexData = (ArrayList) curvatures.get(vertexIndex);

    	    if(vertexData.size() > 0)
    	    {
    	    	float kmax = (Float) vertexData.get(0);
    	    	float kmin = (Float) vertexData.get(1);
    	        
                kmaxScale = (double)kmax/.2;
                kminScale = (double)kmin/.2;
                                
                // This is a signed power: sign(x)*|x|^r. For example, kmax 0.8 gives 4, and 4^0.25
                // ≈ 1.414. A value of exactly zero gives 0/0, which is NaN.
                kmaxScale = kmaxScale / Math.abs(kmaxScale) * Math.pow(Math.abs(kmaxScale),r);
                kminScale = kminScale / Math.abs(kminScale) * Math.pow(Math.abs(kminScale),r);
                
                float kmean = (kmax + kmin)/2f;
                
                double kmeanScale;
                
                kmeanScale = kmean/.2;
                kmeanScale = kmeanScale / Math.abs(kmeanScale) * Math.pow(Math.abs(kmeanScale),r);

                
                // The mean curvature, compressed by the same signed power, drives the per-vertex
                // color.
                updateColors[myIndex * 3 + 0] = ColorMapUtils.mapColor2((float)kmeanScale, "red");
                updateColors[myIndex * 3 + 1] = ColorMapUtils.mapColor2((float)kmeanScale, "green");
                updateColors[myIndex * 3 + 2] = ColorMapUtils.mapColor2((float)kmeanScale, "blue");

    		}
	    }

	    
	    System.out.println("KmaxMean: " + globalAvg[0] + ", KminMean: " + globalAvg[1] + "");
	    System.out.println("KmaxDeviation: " + globalStdDeviation[0] + ", KminDeviation: " + globalStdDeviation[1] + "");
	    		
	    byRefGeometry.updateData(geometryUpdater);
	    
	    // Branch Group containing LineShapes as children
		return lineBG;

	}

	public void paintUnifiedCurvatures(MeshGraph passedGraph, Collection selectedIndexSet) {
	    IndexedGeometryArray byRefGeometry = this.getGeometry();
	    DynamicIndexedGeometryArrayUpdater geometryUpdater = this.getGeometryUpdater();
		
		// Set this to update only the color data.  
		geometryUpdater.updateFlags = UPDATE_COLORS;

		float updateColors[] = geometryUpdater.updateColors;
		float updateCoords[] = geometryUpdater.updateCoords;
		
		// Color based on the unified curvature result:
		double max = 0.0;
		// min and max start at 0, so the normalizing range always includes zero, even if every
		// curvature has the same sign.
		double min = 0.0;
		double avg = 0;
		int cnt = 0;
		
		float xAvg = 0;
		float yAvg = 0;
		float zAvg = 0;
		
		float xMax = -Float.MAX_VALUE;
		float xMin = Float.MAX_VALUE;
		float yMax = -Float.MAX_VALUE;
		float yMin = Float.MAX_VALUE;
		float zMax = -Float.MAX_VALUE;
		float zMin = Float.MAX_VALUE;
		
		for (int i=0;i<updateCoords.length;i+=3)
		{
			xAvg += updateCoords[i];
			yAvg += updateCoords[i+1];
			zAvg += updateCoords[i+2];
			if(updateCoords[i] > xMax)
				xMax = updateCoords[i];
			if(updateCoords[i] < xMin)
				xMin = updateCoords[i];
			if(updateCoords[i+1] > yMax)
				yMax = updateCoords[i+1];
			if(updateCoords[i+1] < yMin)
				yMin = updateCoords[i+1];
			if(updateCoords[i+2] > zMax)
				zMax = updateCoords[i+2];
			if(updateCoords[i+2] < zMin)
				zMin = updateCoords[i+2];

		}
		
		// Dividing by the float count and multiplying by 3 equals dividing by the vertex count.
		// For example, 12 floats with an x sum of 8 give 8/12*3 = 2.
		xAvg = (xAvg/updateCoords.length)*3f;
		yAvg = (yAvg/updateCoords.length)*3f;
		zAvg = (zAvg/updateCoords.length)*3f;
		
		xMax = xMax-xAvg;
		xMin = xMin-xAvg;
		yMax = yMax-yAvg;
		yMin = yMin-yAvg;
		zMax = zMax-zAvg;
		zMin = zMin-zAvg;

		// This is the largest distance from the centroid along any axis. It serves as the size
		// scale passed to the integral estimate.
		float longestX = Math.max(xMax, -xMin);
		float longestY = Math.max(yMax, -yMin);
		float longestZ = Math.max(zMax, -zMin);
		
		float longest = Math.max(Math.max(longestX,longestY),longestZ);

		Vector3f centerPosition = new Vector3f(xAvg, yAvg, zAvg);
		
		for (Iterator i = selectedIndexSet.iterator(); i.hasNext(); ) {

	    	Integer vertexIndex = (Integer)i.next();
		    int myIndex = vertexIndex.intValue();

		    double curvature = MeshAlgorithms.integralEstimateCurvature(myIndex, this, passedGraph, centerPosition, longest);
		    
            if( curvature > max)
            	max = curvature;
            if(curvature < min)
            	min = curvature;
            
        	avg += curvature;
        	cnt++;
        	
		}
		// Now scale and color the vertices based on their unified curvature
		for (Iterator i = selectedIndexSet.iterator(); i.hasNext(); ) {

	        Integer vertexIndex = (Integer) i.next();
            int myIndex = vertexIndex.intValue();
            
            // The curvature is recomputed here rather than stored, so each vertex is estimated
            // twice.
            double curvature = MeshAlgorithms.integralEstimateCurvature(myIndex, this, passedGraph, centerPosition, longest);
            
            // Normalize the curvature:
		    //  Note that the curvatures now range from [-1 1]
		    curvature = curvature / (Math.max(max, -min));
		    
            // A 0/0 result (for example, when every curvature is zero) is painted as 1.0.
            if(Double.isNaN(curvature)) 
            	curvature = 1.0f;
		    
            //Magnify curvature, looks nicer
            //r < 1 is expansive - Expand narrow differences, increasing the overall dynamic range
            //which is more like human perception ( invert grey log function )
            double r = .5;
            // With r = 0.5, a value of 0.25 becomes 0.5, keeping its sign. A curvature of exactly
            // zero gives NaN here.
            double curScale = curvature / Math.abs(curvature) * Math.pow(Math.abs(curvature), r);
		    
		    updateColors[myIndex * 3 + 0] = ColorMapUtils.mapColor2((float)curScale, "red");
		    updateColors[myIndex * 3 + 1] = ColorMapUtils.mapColor2((float)curScale, "green");
		    updateColors[myIndex * 3 + 2] = ColorMapUtils.mapColor2((float)curScale, "blue");
		}

		avg = avg/cnt;
	    System.out.println("Average is " + avg + " max is " + max + " min is " + min);
	
		byRefGeometry.updateData(geometryUpdater);
	
	}

	public double[] computeCurvatures(MeshGraph passedGraph) {
		return computeCurvatures(passedGraph, null);
	}

	/**
	 * Computes and returns all curvatures (a 1-D array of doubles) for the given set of indexes passed in.
	 *
	 * To be consistent, we first normalize the shape before estimating the curvature.  The normalized shape is then passed to the curvature estimation
	 * method, which returns the curvatures, which are then read out here.
	 *
	 * @param passedGraph: MeshGraph containing the Graph of nodes for the mesh
	 * @param selectedIndexSet: A selected set of indexes to be computed.  Pass null or an empty set to compute over all graph nodes
	 * @return An array holding a kmax/kmin pair for each selected index, in iteration order
	 */
	public double[] computeCurvatures(MeshGraph passedGraph, Collection selectedIndexSet) {
		// Wrap the geometry of this object in a passable geometry array:
		DynamicIndexedGeometryArray passGeom = new DynamicIndexedGeometryArray(this.getGeometry());
		DynamicIndexedGeometryArrayUpdater passGeometryUpdater = passGeom.getGeometryUpdater();

		// Set the passable array to be only updatable on coords...
		passGeometryUpdater.updateFlags = UPDATE_COORDINATES;
		
		// Center the geometry and scale it to unit RMS distance from the center:
		float[] newCoords = passGeometryUpdater.updateCoords;
		
		// Keep track of the position values for each direction
	    Matrix sum = new Matrix(3,3);
	    
	    float xAvg = 0;
	    float yAvg = 0;
	    float zAvg = 0;
	    
	 // Find the average of each point:
	    for (int i=0;i<newCoords.length; i += 3) {
	    	xAvg += newCoords[i];
	    	yAvg += newCoords[i+1];
	    	zAvg += newCoords[i+2];
	    }
	    
	    // newCoords.length/3 is the vertex count, an integer. An empty coordinate array would
	    // divide by zero.
	    xAvg /= (newCoords.length/3);
	    yAvg /= (newCoords.length/3);
	    zAvg /= (newCoords.length/3);

	    // Accumulate the covariance of the centered positions:
	    for (int i=0;i<newCoords.length; i += 3) {
	    	
	    	Matrix x = new Matrix(3, 1);
	    	x.data[0][0] = ((double)newCoords[i] - (double)xAvg);
	    	x.data[1][0] = ((double)newCoords[i+1] - (double)yAvg);
	    	x.data[2][0] = ((double)newCoords[i+2] - (double)zAvg);
	    	
	    	sum.add(x.multiply_MMt());
	    }
	    
	    sum = sum.scale(1.0 / (newCoords.length/3));
	    
	    double trace = sum.trace();
	    
	    // The trace of the covariance is the mean squared distance from the centroid, so this
	    // scale makes the RMS distance 1. For example, trace 4 gives scale 0.5.
	    double scaleFactor = Math.sqrt(1.0 / trace);
	    
	    // Subtract out the average position and scale:
	    for (int i=0;i<newCoords.length; i += 3) {
	    	newCoords[i] = (newCoords[i]- xAvg) * (float)scaleFactor;
	    	newCoords[i+1] = (newCoords[i+1]- yAvg) * (float)scaleFactor;
	    	newCoords[i+2] = (newCoords[i+2]- zAvg) * (float)scaleFactor;
	    }
	    
	    // The normalized coordinates must be pushed into the geometry before estimateCurvature
	    // reads it.
	    passGeom.getGeometry().updateData(passGeometryUpdater);
	    
	    // Calculate the curvature for the passable geometry object:
	    ArrayList curvatureList = new ArrayList();
	    
	    // A null collection is replaced with a new list. An empty collection that was passed in is
	    // filled in place, so the caller sees all graph node indices afterwards.
	    if (selectedIndexSet == null)
	    	selectedIndexSet = new ArrayList();

	    // If index set is empty, then initialize it with all nodes:
	    if (selectedIndexSet.isEmpty()) {
			Collection graphNodes = passedGraph.getNodes();

			// Now initialize the selectedIndexSet to all the points in the Graph:
			for (Iterator nodeIter = graphNodes.iterator(); nodeIter.hasNext(); ) {
				Integer nodeIndex = ((GraphNode)(nodeIter.next())).getIndex();
				selectedIndexSet.add(new Integer(nodeIndex.intValue()));
			}
	    }
		for (Iterator i = selectedIndexSet.iterator(); i.hasNext(); ) {

	        Integer vertexIndex = (Integer) i.next();
	        int myIndex = vertexIndex.intValue();

    		Matrix[] curvatureMatrices = MeshAlgorithms.estimateCurvature(myIndex, passGeom, passedGraph);

    		if (curvatureMatrices != null) {

    			double kmax = curvatureMatrices[0].data[0][0];
    			double kmin = curvatureMatrices[0].data[0][1];	
    			    			
    			//Ensure that since this data structure needs to line up in size, that we cram a new k item in for each one
				curvatureList.add(kmax);
				curvatureList.add(kmin);
    			
    		} else {
    			System.out.println("Fatal error estimating curvature at vertex index " + vertexIndex);
			    curvatureList.add(0.0);
    		    curvatureList.add(0.0);
    		}
		}
		
		double[] curvatureArray = new double[curvatureList.size()];
		
		for (int idx=0; idx<curvatureList.size(); idx++) {
			Double k = (Double)curvatureList.get(idx);
			curvatureArray[idx] = k.doubleValue();
		}
		
		// Now return all of our computed curvature info:
		return curvatureArray;
	}
	
	
}
