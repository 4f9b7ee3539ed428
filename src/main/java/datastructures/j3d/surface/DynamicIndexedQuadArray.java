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
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

import math.ImplicitPolynomial;
import math.Matrix;

/**
 * A IndexedQuadArray that can be updated dynamically.
 */
public class DynamicIndexedQuadArray extends DynamicIndexedGeometryArray
{
    public DynamicIndexedQuadArray( IndexedQuadArray initialGeometry )
	{
    	super( initialGeometry );
	}


	/**
	 * Approximate the surface area of the quad array.
	 * @return the area.
	 */
	public float   computeSurfaceArea()
	{
		// The call comes first so the updater arrays read below match the current geometry.
		getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();
		float[]                			updateCoords   = geometryUpdater.updateCoords;
		float[]                			updateNormals  = geometryUpdater.updateNormals;
		int[]                  			updateIndices  = geometryUpdater.updateIndices;
        Vector3f p1, p2, p3;
        Vector3f n1, n2, n3;
        int[]    updateIndicesSet = new int[3];
        float	 surfaceArea, polygonArea;
        
        surfaceArea = 0;
        // Every run of four entries in the index array is taken as one polygon; trailing entries
        // that do not fill a run of four are ignored.
        int numPolys = updateIndices.length / 4;
        for ( int polygonIndex = 0; polygonIndex < numPolys; polygonIndex++ )
        {
            // Retrieve the three points of the ith polygon.
            for ( int i = 0; i < updateIndicesSet.length; i++ )
            {
                updateIndicesSet[i] = updateIndices[polygonIndex * 4 + i];
            }

            p1 = new Vector3f( updateCoords[updateIndicesSet[0] * 3 + 0],
                 			   updateCoords[updateIndicesSet[0] * 3 + 1],
                 			   updateCoords[updateIndicesSet[0] * 3 + 2] );
            p2 = new Vector3f( updateCoords[updateIndicesSet[1] * 3 + 0],
                               updateCoords[updateIndicesSet[1] * 3 + 1],
                               updateCoords[updateIndicesSet[1] * 3 + 2] );
            p3 = new Vector3f( updateCoords[updateIndicesSet[2] * 3 + 0],
                               updateCoords[updateIndicesSet[2] * 3 + 1],
                               updateCoords[updateIndicesSet[2] * 3 + 2] );

            // Retrieve the normals for three points of the ith polygon.
            n1 = new Vector3f( updateNormals[updateIndicesSet[0] * 3 + 0],
                               updateNormals[updateIndicesSet[0] * 3 + 1],
                               updateNormals[updateIndicesSet[0] * 3 + 2] );
            n2 = new Vector3f( updateNormals[updateIndicesSet[1] * 3 + 0],
                               updateNormals[updateIndicesSet[1] * 3 + 1],
                               updateNormals[updateIndicesSet[1] * 3 + 2] );
            n3 = new Vector3f( updateNormals[updateIndicesSet[2] * 3 + 0],
                               updateNormals[updateIndicesSet[2] * 3 + 1],
                               updateNormals[updateIndicesSet[2] * 3 + 2] );

            // After these two subtractions p2 and p3 are edge vectors from p1, so half the length
            // of their cross product is the triangle's area. For example, with p1=(0,0,0),
            // p2=(1,0,0) and p3=(0,1,0), the cross product is (0,0,1) and the area is 0.5.
            p2.sub( p1 );
            p3.sub( p1 );
            
            Vector3f polyNormal = new Vector3f();
            polyNormal.cross( p2, p3 );
            polygonArea = 0.5f * polyNormal.length();
            surfaceArea += polygonArea;

            // The quad's fourth point closes the second triangle (p1, p3, p4).
            Vector3f p4 = new Vector3f( updateCoords[updateIndices[polygonIndex * 4 + 3] * 3 + 0],
                                        updateCoords[updateIndices[polygonIndex * 4 + 3] * 3 + 1],
                                        updateCoords[updateIndices[polygonIndex * 4 + 3] * 3 + 2] );
            p4.sub( p1 );
            polyNormal.cross( p3, p4 );
            surfaceArea += 0.5f * polyNormal.length();
        }

		return surfaceArea;
	}


    /**
     * Compute the normalized normal of the specified polygon.
     * @param polygonIndex The polygon index.
     * @return The normalized normal of the polygon.
     */
    @Override
    public float[]	computeNormal( int polygonIndex )
    {
        // The call comes first so the updater arrays read below match the current geometry.
        getGeometry();
        DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();
        float[]                			updateCoords   = geometryUpdater.updateCoords;
        float[]                			updateNormals  = geometryUpdater.updateNormals;
        int[]                  			updateIndices  = geometryUpdater.updateIndices;
        
        Vector3f p1, p2, p3;
        Vector3f n1, n2, n3;
        int[]    updateIndicesSet = new int[3];
        
        // Retrieve the three points of the ith polygon.
        for ( int i = 0; i < updateIndicesSet.length; i++ )
        {
            // The polygon index selects entries 4*polygonIndex to 4*polygonIndex+2 of the index
            // array, so polygonIndex must be below updateIndices.length/4.
            updateIndicesSet[i] = updateIndices[polygonIndex * 4 + i];
        }

        p1 = new Vector3f( updateCoords[updateIndicesSet[0] * 3 + 0],
                 		   updateCoords[updateIndicesSet[0] * 3 + 1],
                 		   updateCoords[updateIndicesSet[0] * 3 + 2] );
        p2 = new Vector3f( updateCoords[updateIndicesSet[1] * 3 + 0],
                           updateCoords[updateIndicesSet[1] * 3 + 1],
                           updateCoords[updateIndicesSet[1] * 3 + 2] );
        p3 = new Vector3f( updateCoords[updateIndicesSet[2] * 3 + 0],
                           updateCoords[updateIndicesSet[2] * 3 + 1],
                           updateCoords[updateIndicesSet[2] * 3 + 2] );

        // Retrieve the normals for three points of the ith polygon.
        n1 = new Vector3f( updateNormals[updateIndicesSet[0] * 3 + 0],
                           updateNormals[updateIndicesSet[0] * 3 + 1],
                           updateNormals[updateIndicesSet[0] * 3 + 2] );
        n2 = new Vector3f( updateNormals[updateIndicesSet[1] * 3 + 0],
                           updateNormals[updateIndicesSet[1] * 3 + 1],
                           updateNormals[updateIndicesSet[1] * 3 + 2] );
        n3 = new Vector3f( updateNormals[updateIndicesSet[2] * 3 + 0],
                           updateNormals[updateIndicesSet[2] * 3 + 1],
                           updateNormals[updateIndicesSet[2] * 3 + 2] );

        p2.sub( p1 );
        p3.sub( p1 );
        
        Vector3f polyNormal = new Vector3f();
        polyNormal.cross( p2, p3 );
        // The normal follows the winding order p1, p2, p3 by the right-hand rule. If the three
        // points are collinear the cross product is zero and normalize() yields NaN components.
        polyNormal.normalize();
        float[] normal = new float[3];
        normal[0] = polyNormal.x;
        normal[1] = polyNormal.y;
        normal[2] = polyNormal.z;

        return normal;
    }

	/**
	 * Estimate and assign the normals of the quad array using polynomial surface fitting.
	 * Assign to the float[] updateNormals array the normals estimated at the point indices of
	 * Passed collection using nth order neighborhoods specified by the MeshGraph.
	 * The order of the polynomial surface is 2.
	 * 
	 * @param passedGraph      The mesh graph giving the neighborhoods.
	 * @param selectedIndexSet Collection of Integer point indices to estimate normals for.
	 */
	public void   estimateNormals( MeshGraph passedGraph,
								   Collection selectedIndexSet )
	{	
		IndexedGeometryArray    		byRefGeometry   = getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();
		int[]                  			updateIndices  = geometryUpdater.updateIndices;
		float[]                			updateCoords   = geometryUpdater.updateCoords;
		float[]                			updateNormals  = geometryUpdater.updateNormals;
		// This flag is handed to the updater below, so the call to updateData applies it.
		int     						updateFlags	   = UPDATE_NORMALS;
		Set							    removeVertexSet= new HashSet();
	
		int             N  = 2; // neighborhood order and order of the polynomial surface
		Matrix          myPt = new Matrix( 3, 1 );      
		float[]         newNormal= new float[ 3 ];
		ImplicitPolynomialFit surfaceFitter = new ImplicitPolynomialFit();
	   
		int numPoints = selectedIndexSet.size();
		int progress = 0;
		for ( Iterator pit = selectedIndexSet.iterator(); pit.hasNext(); progress++)
		{
			// Progress is printed about every tenth point. Math.max keeps the divisor at least 1
			// when there are fewer than ten points.
			if ( progress % Math.max(1, numPoints / 10) == 0 )
			{
				System.out.println("Estimated normal " + progress + " of " + numPoints + " " + progress*100f / (float)numPoints + " percent done.");				
			}
			Integer myIndexInt = (Integer)pit.next();								                    		
			int myIndex = myIndexInt.intValue();

			Set neighborIndexSet = passedGraph.getNthOrderNeighbors(N, myIndex);
			
			// A fit needs the point plus at least two neighbours. Otherwise the point's normal
			// stays unchanged and its index is only collected in removeVertexSet.
			if ( neighborIndexSet.size() > 1 )
			{	
				neighborIndexSet.add( myIndexInt );

				// Get the point and its neighborhood points.
				myPt.data[0][0] = updateCoords[ myIndex*3 ];
				myPt.data[1][0] = updateCoords[ myIndex*3+1 ];
				myPt.data[2][0] = updateCoords[ myIndex*3+2 ];

				// The matrix has one row for each member of the neighbourhood set, which already
				// includes the point itself. The loop below fills every row.
				Matrix pts3D = new Matrix( neighborIndexSet.size(), 3 );
				
				int neighborCount=0;
				for ( Iterator nit = neighborIndexSet.iterator(); nit.hasNext(); neighborCount++)
				{
					int neighborIndex = ((Integer)nit.next()).intValue();
					pts3D.data[neighborCount][0] = updateCoords[ neighborIndex*3 ];
					pts3D.data[neighborCount][1] = updateCoords[ neighborIndex*3 + 1 ];
					pts3D.data[neighborCount][2] = updateCoords[ neighborIndex*3 + 2 ];
				}
				            
				// Estimate the algebraic surface polynomial
				ImplicitPolynomial surfaceFit = surfaceFitter.eigenvalueFit( pts3D, N );
				// Calculate the gradient at the point
				Matrix surfaceNormal = surfaceFit.computeIPGradient( myPt );
	    	
				// If the gradient is zero, norm is 0 and the divisions give NaN, which the isNaN
				// checks below filter out.
				double norm = Math.sqrt( surfaceNormal.data[0][0]*surfaceNormal.data[0][0] 
				                       + surfaceNormal.data[1][0]*surfaceNormal.data[1][0] 
				                       + surfaceNormal.data[2][0]*surfaceNormal.data[2][0] );

				newNormal[0] = (float)( surfaceNormal.data[0][0]/norm );
				newNormal[1] = (float)( surfaceNormal.data[1][0]/norm );
				newNormal[2] = (float)( surfaceNormal.data[2][0]/norm );

				// make sure the normal is pointing in the same general direction
				// as the orignal normal.
				float dotProd = newNormal[0]*updateNormals[ myIndex*3 ] 
				               +newNormal[1]*updateNormals[ myIndex*3+1 ]
				               +newNormal[2]*updateNormals[ myIndex*3+2 ];
				// An implicit surface's gradient sign is arbitrary, so the fitted normal is
				// flipped whenever it points away from the existing normal.
				if (dotProd < 0.0f)
				{
					int count;
					for (count=0; count<3; count++)
					{
						newNormal[count] = -1.0f * newNormal[count];
					}		  		
				}
		  	
				System.out.println("normal[" + progress + "] = (" + updateNormals[ myIndex*3 ] + "," 
													+ updateNormals[ myIndex*3+1 ] + ","
													+ updateNormals[ myIndex*3+2] + ")" );
				
				// Each component is written only if it is a number, so a degenerate fit leaves the
				// old value in place.
				if (!Float.isNaN(newNormal[0]))
					updateNormals[ myIndex*3 ] = newNormal[0];
				if (!Float.isNaN(newNormal[1]))
					updateNormals[ myIndex*3+1 ] = newNormal[1];
				if (!Float.isNaN(newNormal[2]))
					updateNormals[ myIndex*3+2 ] = newNormal[2];
				
				System.out.println("normal[" + progress + "] = (" + updateNormals[ myIndex*3 ] + "," 
				                                    + updateNormals[ myIndex*3+1 ] + ","
				                                    + updateNormals[ myIndex*3+2] + ")" );
			}
			else
			{
				System.out.println("Cannot estimate normal for index " + myIndex + " it has " + neighborIndexSet.size() + " neighbors." );
				System.out.println("Removing vertex with index "+myIndex + " from the shape." );
				removeVertexSet.add( myIndexInt );
			}
		}

		// Update the geometry.
		geometryUpdater.updateFlags = updateFlags;
		// The updater carries the flag set above, so updateData applies it to the by-reference
		// geometry.
		byRefGeometry.updateData( geometryUpdater );
	}
		 
	
	/** Paint the curvatures of the shape by coloring its vertices.
	 * Red indicates points of very high curvature (protuberances/positively curved to the exterior
	 * Blue indicates points of very high negative curvature pointed to the interior.
	 * Green indicates postively curved toward the interior, and negative curvature pointed to the exterior.
	 * 
	 * 	@param passedGraph      The shape graph.
	 * 	@param selectedIndexSet Collection of Integer indices of the vertices to paint.
	 * 	@param color            Unused.
	 * 	@param nominalLength    Scale of the principal direction line segments.
	 * 	@return a BranchGroup holding line segments along the principal curvature directions.
	 */	
	public BranchGroup paintCurvatures( MeshGraph 	passedGraph,
										Collection	selectedIndexSet,
										Color3f     color,
										float 		nominalLength )
	{	
		boolean optVerbose=false;
		IndexedGeometryArray            byRefGeometry  = getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = getGeometryUpdater();
    	// This flag makes updateData below apply only the colour array.
    	geometryUpdater.updateFlags = UPDATE_COLORS; // only update color
    	int[]                           indices        = geometryUpdater.updateIndices;
	    float[]                         updateColors   = geometryUpdater.updateColors;
	    float[]                         updateNormals  = geometryUpdater.updateNormals;
		float[]                	updateCoords  = geometryUpdater.updateCoords;
	    
	    float[]  globalMax   = new float[2]; // max curvatures over all vertices.
	    float[]  globalMin   = new float[2]; // min curvatures over all vertices.
	    float[]  globalAvg   = new float[2];
	    float[]  globalVariance 	 = new float[2];
	    float[]  globalStdDeviation= new float[2];
	    
	    globalMax[0]=Float.NEGATIVE_INFINITY;
	    globalMax[1]=Float.NEGATIVE_INFINITY;
	    globalMin[0]=Float.POSITIVE_INFINITY;
	    globalMin[1]=Float.POSITIVE_INFINITY;
	    globalAvg[0]=0.0f;
	    globalAvg[1]=0.0f;
	    globalVariance[0]=0.0f;
	    globalVariance[1]=0.0f;	    
	    
	    // Compute the curvatures of the surface
		// Store them in a hashmap with point indices as keys. Each vertex has an array that stores the curvatures ans principle vectors. 
		// compute in a separate loop to find the global average curvatures.
	    
		HashMap curvatures = new HashMap();
		
	    int 		   numCurvatures = 0;

		// loop over all the vertices to find the global max and variances
	    
		for ( Iterator pit = selectedIndexSet.iterator(); pit.hasNext(); )
		{
			ArrayList vertexData = new ArrayList();
			Integer pointIndexInt = (Integer)pit.next();
 			int pointIndex = pointIndexInt.intValue();
			
			// find the principle curvatures.
			Matrix[] principleCurvatures = MeshAlgorithms.estimateCurvature( pointIndex, this, passedGraph);
			// A null result leaves an empty list, and every later pass skips empty lists. The
			// later loops rely on every selected index having a map entry, even an empty one.
			if ( principleCurvatures != null) // if null, just store the empty array list.
			{
				float kmax = (float)principleCurvatures[0].data[0][0];
				float kmin = (float)principleCurvatures[0].data[0][1];
				if ( kmax > globalMax[0] )
				{	globalMax[0] = kmax;	}
				if ( kmax < globalMin[0] )
				{	globalMin[0] = kmax;	}
				if ( kmin > globalMax[1] )
				{	globalMax[1] = kmin;	}
				if ( kmin < globalMin[1] )
				{	globalMin[1] = kmin;	}
				
				// accumulate the sums for the averages (later used for the variance)
				globalAvg[0] += kmax;
				globalAvg[1] += kmin;
				
				// store the principle curvatures for later use.
				// principle direction vectors, first vector is kmax, second is kmin
				Vector3f kmaxVec = new Vector3f();
				Vector3f kminVec = new Vector3f();
				kmaxVec.x = (float)principleCurvatures[1].data[0][0]; 
				kmaxVec.y = (float)principleCurvatures[1].data[0][1]; 
				kmaxVec.z = (float)principleCurvatures[1].data[0][2]; 
				kminVec.x = (float)principleCurvatures[1].data[1][0]; 
				kminVec.y = (float)principleCurvatures[1].data[1][1]; 
				kminVec.z = (float)principleCurvatures[1].data[1][2];
				
				vertexData.add( new Float(kmax) );
				vertexData.add( new Float(kmin) );
				vertexData.add( kmaxVec );
				vertexData.add( kminVec );
				numCurvatures += 1;
			}
			curvatures.put( pointIndexInt, vertexData );			
		}
	    // If no vertex got curvatures, numCurvatures is 0 and both averages become NaN.
	    globalAvg[0] /= (float)numCurvatures;
	    globalAvg[1] /= (float)numCurvatures;
	    System.out.println("numPoints = "+selectedIndexSet.size() + " numCurvatures = " + numCurvatures );
	    System.out.println("Avg kmax = " + globalAvg[0] );
	    System.out.println("Avg kmin = " + globalAvg[1] );
	    
	    // Find the global variance from the global Avg.
	    for ( Iterator pit = selectedIndexSet.iterator(); pit.hasNext(); )
		{
			Integer pointIndexInt = (Integer)pit.next();
 			int pointIndex = pointIndexInt.intValue();
 			ArrayList vertexData = (ArrayList)curvatures.get( pointIndexInt );
 			if ( vertexData.size() > 0 )
 			{
		    	globalVariance[0] += ( ((Float)vertexData.get(0)).floatValue() - globalAvg[0] )
		   						   *( ((Float)vertexData.get(0)).floatValue() - globalAvg[0] );
		    	globalVariance[1] += ( ((Float)vertexData.get(1)).floatValue() - globalAvg[1] )
				   				   *( ((Float)vertexData.get(1)).floatValue() - globalAvg[1] );	
 			}
 			
		}
	    // The sample variance divides by n-1. When only one vertex has curvatures, this divides by
	    // zero.
	    globalVariance[0] /= (float)(numCurvatures-1);
	    globalVariance[1] /= (float)(numCurvatures-1);
	    globalStdDeviation[0] = (float)Math.sqrt( globalVariance[0] );
	    globalStdDeviation[1] = (float)Math.sqrt( globalVariance[1] );	    
	    if(optVerbose)
	    {
		    System.out.println("Variance kmax = " + globalVariance[0]  + " StdDev kmax = " + globalStdDeviation[0]);
		    System.out.println("Variance kmin = " + globalVariance[1]  + " StdDev kmin = " + globalStdDeviation[1]);
	    }
	    
	    // Construct vectors for rendering along kmax and kmin directions.
		float[] kPrincipleDirLinePts = new float[ numCurvatures *3*2*2 ];
		// There are two colour entries: index 0 is white for kmax segments and index 1 is green
		// for kmin segments.
		float[] kPrincipleDirLineColors = new float[] {1.0f, 1.0f, 1.0f, 0.0f, 1.0f, 0.0f};
    
		float[]  kMax = new float[numCurvatures];
		float[]  kMin = new float[numCurvatures];
    
	    int[] kPtIndices = new int[numCurvatures *2 * 2];
	    int[] kColorIndices = new int[numCurvatures *2 * 2];
	    int kIndex=0;	    
	    float LINESEGMENT_LENGTH=0.08f;
	    Vector3f myNormal = new Vector3f();
		for ( Iterator pit = selectedIndexSet.iterator(); pit.hasNext(); )
		{
			Integer pointIndexInt = (Integer)pit.next();
 			int pointIndex = pointIndexInt.intValue();
			myNormal.x = updateNormals[ pointIndex * 3 + 0 ];
			myNormal.y = updateNormals[ pointIndex * 3 + 1 ];
			myNormal.z = updateNormals[ pointIndex * 3 + 2 ];
			ArrayList vertexData = (ArrayList)curvatures.get( pointIndexInt );			
			if ( vertexData.size() > 0 )
			{
				// store the kmax and kmin, then use the nominal length for both segments.
				kMax[kIndex >> 2] = ((Float)vertexData.get(0)).floatValue();
				kMin[kIndex >> 2] = ((Float)vertexData.get(1)).floatValue();
				kMax[kIndex >> 2] = nominalLength;
				kMin[kIndex >> 2] = nominalLength;
				// FIRST LINE SEGMENT COMPUTATION
				Vector3f kmaxDir = (Vector3f)vertexData.get(2);
				// kDir refers to the same object held in vertexData, so scale() changes the stored
				// direction vector too.
				Vector3f kDir = kmaxDir;
				kDir.scale( LINESEGMENT_LENGTH );
				// the line starts with the vertex location, then is offset by the scaled principle direction vector
				kPrincipleDirLinePts[ kIndex*3 + 0 ] = updateCoords[ pointIndex*3+0 ];
				kPrincipleDirLinePts[ kIndex*3 + 1 ] = updateCoords[ pointIndex*3+1 ];
				kPrincipleDirLinePts[ kIndex*3 + 2 ] = updateCoords[ pointIndex*3+2 ];
				kPtIndices[ kIndex ] = kIndex;
				kColorIndices[ kIndex ] = 0; // always white endpoint
				kIndex+=1;
				// The end point is the vertex moved by nominalLength * LINESEGMENT_LENGTH along
				// the direction. For example, with nominalLength 1 the offset is 0.08 units.
				kPrincipleDirLinePts[ kIndex*3 + 0 ] = kPrincipleDirLinePts[ (kIndex-1)*3 + 0 ] + kMax[ kIndex>>2 ]*kDir.x;
				kPrincipleDirLinePts[ kIndex*3 + 1 ] = kPrincipleDirLinePts[ (kIndex-1)*3 + 1 ] + kMax[ kIndex>>2 ]*kDir.y;
				kPrincipleDirLinePts[ kIndex*3 + 2 ] = kPrincipleDirLinePts[ (kIndex-1)*3 + 2 ] + kMax[ kIndex>>2 ]*kDir.z;
				kPtIndices[ kIndex ] = kIndex;
				kColorIndices[ kIndex ] = 0; // always white endpoint
				kIndex+=1;
				
				// SECOND LINE SEGMENT COMPUTATION
				Vector3f kminDir = (Vector3f)vertexData.get(3);
				kDir = kminDir;
				kDir.scale( LINESEGMENT_LENGTH );
				kPrincipleDirLinePts[ kIndex*3 + 0 ] = updateCoords[ pointIndex*3+0 ];
				kPrincipleDirLinePts[ kIndex*3 + 1 ] = updateCoords[ pointIndex*3+1 ];
				kPrincipleDirLinePts[ kIndex*3 + 2 ] = updateCoords[ pointIndex*3+2 ];
				kPtIndices[ kIndex ] = kIndex;
				kColorIndices[ kIndex ] = 1; // always green endpoint
				kIndex+=1;
				kPrincipleDirLinePts[ kIndex*3 + 0 ] = kPrincipleDirLinePts[ (kIndex-1)*3 + 0 ] + kMin[ kIndex>>2 ]*kDir.x;
				kPrincipleDirLinePts[ kIndex*3 + 1 ] = kPrincipleDirLinePts[ (kIndex-1)*3 + 1 ] + kMin[ kIndex>>2 ]*kDir.y;
				kPrincipleDirLinePts[ kIndex*3 + 2 ] = kPrincipleDirLinePts[ (kIndex-1)*3 + 2 ] + kMin[ kIndex>>2 ]*kDir.z;
				kPtIndices[ kIndex ] = kIndex;
				kColorIndices[ kIndex ] = 1; // always green endpoint
				kIndex+=1;
			}
		}
		// A line array needs vertices, so with no curvature estimate there is nothing to draw.
		if ( numCurvatures == 0 )
			return( new BranchGroup() );
		// The vertex count must match numCurvatures*4, which is exactly how many points the loop
		// above writes.
		IndexedLineArray curvatureVectors = new IndexedLineArray( numCurvatures*2*2,
																  LineArray.COORDINATES | LineArray.COLOR_3,
																  kPtIndices.length );
		curvatureVectors.setCoordinates( 0, kPrincipleDirLinePts );
		curvatureVectors.setCoordinateIndices( 0, kPtIndices );
		curvatureVectors.setColors( 0, kPrincipleDirLineColors );
		curvatureVectors.setColorIndices( 0, kColorIndices );
		
		Shape3D           lineShape = new DynamicShape3D();
		BranchGroup		lineBG = new BranchGroup();
		
		lineShape.setGeometry( curvatureVectors );
		lineBG.addChild( lineShape );
	    
					
	    // compute color for every point
	    float kmaxRescaled, kminRescaled;
	 	for ( Iterator pit = selectedIndexSet.iterator(); pit.hasNext(); )
 		{
	 		Integer pointIndexInt = (Integer)pit.next();
	 		int pointIndex = pointIndexInt.intValue();
	 		ArrayList vertexData = (ArrayList)curvatures.get( pointIndexInt );			
			if ( vertexData.size() > 0 )
			{						
	 		    // color(surface point) = (kmax<0, kmin<0)*blue + (kmax<0, kmin>0)*green + (kmax>0, kmin<0)red	 
		 		float kmax = ((Float)vertexData.get(0)).floatValue();
		 		float kmin = ((Float)vertexData.get(1)).floatValue();
		 		// The rescaling maps mean ± 4 standard deviations to ±1. For example, with average
		 		// 0.2, standard deviation 0.5 and kmax 1.2, the result is 1.0/2 = 0.5. A zero
		 		// deviation gives ±Infinity or NaN.
		 		kmaxRescaled = (kmax - globalAvg[0]) / (4f*globalStdDeviation[0]);
		 		kminRescaled = (kmin - globalAvg[1]) / (4f*globalStdDeviation[1]);
				// mapColor returns 1 when a channel does not apply, so 1 - mapColor gives 0 for
				// that channel. Smaller magnitudes in a matching sign class therefore give a
				// brighter channel.
				updateColors[pointIndex * 3 + 0] = 1.0f - mapColor( kmaxRescaled, kminRescaled, "red" );
				updateColors[pointIndex * 3 + 1] = 1.0f - mapColor( kmaxRescaled, kminRescaled, "green" );
				updateColors[pointIndex * 3 + 2] = 1.0f - mapColor( kmaxRescaled, kminRescaled, "blue" );
	 		    if ( optVerbose )
	 		    {
		 		    System.out.println("kmax = " + kmax + " kmaxRescaled = " + kmaxRescaled + " color[" + pointIndex + "] = (" + updateColors[pointIndex * 3 + 0] + ","+
		 		    															updateColors[pointIndex * 3 + 1] + ","+
		 		    															updateColors[pointIndex * 3 + 2] + ")" );
	 		    }
			}
 		}
		
	 	// Update the geometry.
		byRefGeometry.updateData( geometryUpdater );
		
		return( lineBG );
	}
	
	/**
	 * Map rescaled principal curvatures to the intensity of the given color channel.
	 * Returns 1 when the curvature signs do not match the channel.
	 */
	private float mapColor( float kmax, float kmin, String color )
	{
		// This is the root mean square of the two curvatures. For example, with kmax=1 and kmin=1
		// it is 1, newCutoff is 1.14, and the last branch of a matching channel returns about
		// 0.877.
		float gaussianCurvatureAvg = (float)Math.sqrt( 0.5f*(kmax*kmax+kmin*kmin) );
	 	float newCutoff = 1.0f + 0.14f*gaussianCurvatureAvg;
		float cutoff;
	 	cutoff = 0.0f ;
	 	
	 	// Values of exactly 3 match none of the inner branches and fall through to return 1.
	 	if ( color.equals("red") && (kmax > 0.0f) && (kmin > 0.0f) )
	 	{
	 		if ( kmax > 3.0f && kmin > 3.0f)
	 		{	return cutoff / newCutoff;	}
	 		else if ( (kmax <3.0f && kmin > 3.0f) || (kmax > 3.0f && kmin < 3.0f) )
	 		{  return (float)Math.sqrt( Math.abs(kmax*kmin) ) / newCutoff;	}
	 		else if ( (kmax < 3.0f) && (kmin < 3.0f) )
		 		{  return (float)Math.sqrt(0.5f*(kmax*kmax+kmin*kmin)) / newCutoff;	}
	 	}
	 	// A negative product means the curvatures have opposite signs. A zero curvature matches no
	 	// channel.
	 	if ( color.equals("green") && (kmax*kmin < 0.0f) )
	 	{
	 		if ( (Math.abs(kmax) > 3.0f) && (Math.abs(kmin) > 3.0f))
	 		{	return cutoff / newCutoff;	}
	 		else if ( (Math.abs(kmax) < 3.0f && Math.abs(kmin) > 3.0f) || (Math.abs(kmax) > 3.0f && Math.abs(kmin) < 3.0f) )
	 		{  return (float)Math.sqrt( Math.abs(kmax*kmin) ) / newCutoff;	}
	 		else if ( (Math.abs(kmax) < 3.0f) && (Math.abs(kmin) < 3.0f) )
		 		{  return (float)Math.sqrt(0.5f*(kmax*kmax+kmin*kmin)) / newCutoff;}
	 	}
	 	if ( color.equals("blue") && (kmax < 0.0f) && (kmin < 0.0f) )
	 	{
	 		if ( (Math.abs(kmax) > 3.0f) && (Math.abs(kmin) > 3.0f))
	 		{	return cutoff / newCutoff;	}
	 		else if ( (Math.abs(kmax) < 3.0f && Math.abs(kmin) > 3.0f) || (Math.abs(kmax) > 3.0f && Math.abs(kmin) < 3.0f) )
	 		{  return (float)Math.sqrt( Math.abs(kmax*kmin) ) / newCutoff;	}
	 		else if ( (Math.abs(kmax) < 3.0f) && (Math.abs(kmin) < 3.0f) )
		 		{  return (float)Math.sqrt(0.5f*(kmax*kmax+kmin*kmin)) / newCutoff;	}
	 	}
	 	
		return( 1.0f );
	}

}
