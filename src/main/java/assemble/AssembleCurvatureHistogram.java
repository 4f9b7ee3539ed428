/*
 * Builds a shape descriptor for one mesh vertex: two normalized 30-bin histograms, one of maximum
 * and one of minimum principal curvature, over the vertices reached from it by breadth-first
 * growth through the mesh graph within a distance bound. computeDescriptor reads vertex positions
 * from the geometry updater, gets each vertex's curvature pair from
 * MeshAlgorithms.estimateCurvature, and wraps the histogram in an AssembleArray. A private
 * estimator computes the same kind of pair from an area-weighted tensor of tangent-projected edges
 * and its eigen-decomposition. computeDistance applies the inherited swapPhi to the first
 * descriptor's data before asking the second descriptor for its distance.
 */
package assemble;

import algorithms.MeshAlgorithms;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;

import graph.GraphEdge;
import graph.GraphFace;
import graph.GraphNode;
import graph.MeshGraph;

import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import math.Matrix;

public class AssembleCurvatureHistogram extends AssembleDescriptor
{
    
    /**
	 * Constructor.
	 * 
	 */
	public AssembleCurvatureHistogram() {
		
		// Fills every slot of the inherited match arrays with a fresh Point3d; bestMatchD is
		// walked with bestMatchQ's length, so it must be at least that long.
		int i, j;
		for(i=0; i<bestMatchQ.length; i++)
		{
			bestMatchQ[i] = new Point3d();
			bestMatchD[i] = new Point3d();
			
		}
		for(i=0; i<qMatches.length; i++)
		{
			// The inner bound uses row 0's length, so each row of qMatches is assumed to be as
			// long as the first.
			for(j=0; j<qMatches[0].length; j++)
			{
				qMatches[i][j] = new Point3d();
			}
		}	
		
	}
	
    
	/** Compute Descriptor
	 * @param selectedPoint The index associated with the center of the circle
	 * @return Histogram of the maximum and minimum curvatures in the neighborhood of the selected point
	 */
    public AssembleArray computeDescriptor(Integer selectedPoint, DynamicIndexedGeometryArray igeom, MeshGraph graph1, float [] params){
        DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater;
        float [] updateCoords;
        float [] updateColors;
        float globalCurvMin=0, globalCurvMax=0, radius;
        float dist;
        double binsize1, binsize2;
        int xBins, numBins;
        Matrix [] curvature;
        Integer c;
        GraphNode currentNode;
        Point3f currentPt, neighbor;
        LinkedList currentList, nextList, toLoop;
        Iterator loopIt;
        double [][] histogram;
        int i, j, k, nIndex, curveIndex2, num=0;
        int numPtsInCircle;
        float avgDist, distFac;
        double curveMax, curveMin ;
        
        AssembleArray toReturn;
            
        
        
        sharpGeometryUpdater = igeom.getGeometryUpdater();
        
        
        igeom.getGeometry();
        
    
        // Coordinates are packed three floats per vertex, so vertex n occupies indices 3n, 3n+1
        // and 3n+2.
        updateCoords = sharpGeometryUpdater.updateCoords;
        updateColors = sharpGeometryUpdater.updateColors;
        // params holds, in order, the radius, the bound for minimum curvature, the bound for
        // maximum curvature and a factor applied to the radius.
        globalCurvMin = params[1];
        globalCurvMax = params[2];
        distFac = params[3];
        
             
        radius = params[0];
        
        
        numBins = 30;
        // Each row spans twice its bound; for example a max bound of 1.5 gives bins of width
        // 3.0/30 = 0.1.
        binsize1 = (double)(2.0f*globalCurvMax)/numBins;
        binsize2 = (double)(2.0f*globalCurvMin)/numBins;
        
        
        histogram = new double [2][numBins];
        
 		
        // The selected vertex is counted first, so the histogram is never empty and the divisor
        // later is at least 1.
        i = selectedPoint.intValue();
                
        currentPt = new Point3f(updateCoords[3*i], updateCoords[3*i+1], updateCoords[3*i+2]);
        // toLoop is the visited set: every vertex ever examined, whether or not it fell inside the
        // radius.
        toLoop = new LinkedList();
        toLoop.add(new Integer(i));
        for(j=0; j<2; j++)
        {
            for(k=0; k<numBins; k++)
                histogram[j][k] = 0;
        }
        // Row 0 of the first returned matrix holds the maximum curvature in column 0 and the
        // minimum in column 1.
        curvature = MeshAlgorithms.estimateCurvature(i,igeom,graph1);
        curveMax = curvature[0].data[0][0];
        curveMin = curvature[0].data[0][1];
        // Values are shifted by the bound before binning; with a bound of 1.5 and width 0.1, a
        // curvature of 0.23 gives floor(1.73/0.1) = 17.
        xBins = (int)Math.floor((curveMax + globalCurvMax)/binsize1);
        curveIndex2 = (int)Math.floor((curveMin + globalCurvMin)/binsize2);
        // Curvatures outside the bound range are clamped into the first or last bin instead of
        // being dropped.
        if (xBins > (numBins-1))
            xBins = numBins-1;
        if (xBins < 0)
            xBins = 0;
        if (curveIndex2 > (numBins-1))
            curveIndex2 = numBins-1;
        if (curveIndex2 < 0)
            curveIndex2 = 0;
        histogram[0][xBins] += 1;
        histogram[1][curveIndex2] += 1;
        numPtsInCircle = 1;
        
        // currentList is the frontier, the in-radius vertices found in the previous ring, whose
        // neighbors are examined next.
        currentList = new LinkedList();
        currentList.add(new Integer(i));
        avgDist = 0;
        num=0;
        
        // grow the neighborhood ring by ring until it leaves the radius or holds 100 points
        while((avgDist<(radius*distFac)) && (numPtsInCircle<100))
        {
        	// One pass of the outer loop handles one ring; avgDist and num are reset so the stop
        	// test sees only this ring's new vertices.
        	loopIt = currentList.iterator();
        	nextList = new LinkedList();
        	num = 0;
        	avgDist = 0;
        	 while(loopIt.hasNext())
             {
                 c= (Integer)loopIt.next();
                 currentNode = graph1.getNode(c);
                 
                 int [] neighborIndex = currentNode.getNeighbors();
                 for(k=0; k<neighborIndex.length; k++)
                 {
                     
                     nIndex = neighborIndex[k];
                   
                     
                     // contains is a linear scan of the list, so each check costs time
                     // proportional to the vertices seen so far.
                     if(!toLoop.contains(new Integer (nIndex)))
                     {
                         neighbor = new Point3f(updateCoords[nIndex*3], updateCoords[nIndex*3+1], updateCoords[nIndex*3+2]);                         
                         dist = currentPt.distance(neighbor);
                         avgDist += dist;
                         num++;
                         // Marking a neighbor visited before the radius test means a vertex beyond
                         // the radius is never looked at again from another direction.
                         toLoop.add(new Integer(nIndex));
                         // Only vertices within radius*distFac of the selected point are counted
                         // and expanded; distance is measured from the center, not from the
                         // frontier vertex.
                         if (dist<=(radius*distFac))
                         {
                             nextList.add(new Integer(nIndex));
                             // The 100-point limit is checked only between rings, so the final
                             // count can exceed 100 by up to one ring's worth.
                             numPtsInCircle++;
                             
                             curvature = MeshAlgorithms.estimateCurvature(nIndex,igeom,graph1);
                             curveMax = curvature[0].data[0][0];
                             curveMin = curvature[0].data[0][1];
                             xBins = (int)Math.floor((curveMax + globalCurvMax)/binsize1);
                             curveIndex2 = (int)Math.floor((curveMin + globalCurvMin)/binsize2);
                             if (xBins > (numBins-1))
                                 xBins = numBins-1;
                             if (xBins < 0)
                                 xBins = 0;
                             if (curveIndex2 > (numBins-1))
                                 curveIndex2 = numBins-1;
                             if (curveIndex2 < 0)
                                 curveIndex2 = 0;
                             histogram[0][xBins] += 1;
                             histogram[1][curveIndex2] += 1;
                         }
                     }
                     
                 }
             }
        	 // The average includes neighbors outside the radius; a ring with no new neighbors
        	 // sets it to the threshold so the loop ends.
        	 if(num!=0)
                 avgDist = avgDist/(float)num;
        	 else
        		 avgDist = radius*distFac;
             currentList.clear();
             currentList.addAll(nextList);
        }
        // Each counted vertex adds one to both rows, so after dividing by the count each row sums
        // to 1.
        for(j=0; j<2; j++)
        {
            for(k=0; k<numBins; k++)
                histogram[j][k] = histogram[j][k]/numPtsInCircle;                
        }
        
        
        toReturn = new AssembleArray(histogram);        
        return toReturn;
    }
    
    /**
     * Estimates the two principal curvatures at a vertex from its one-ring neighbors, returning
     * signed values in a 1x2 matrix and eigenvalue-scaled principal directions as the columns of a
     * 3x2 matrix.
     */
    private Matrix [] estimateCurvature(int index, DynamicIndexedGeometryArray igeom, MeshGraph passedGraph)
    {
        Matrix [] toReturn;
        int i;
        int[] neighborIndex;
        
        
        GraphEdge edge;
        GraphFace[] polygons;
        
        
        toReturn = new Matrix [2];
        toReturn[0] = new Matrix(1,2);
        toReturn[1] = new Matrix(3,2);
        DynamicIndexedGeometryArrayUpdater sharpgeometryUpdater = igeom.getGeometryUpdater();
               
        float [] updateCoords = sharpgeometryUpdater.updateCoords;
        float [] updateNormals = sharpgeometryUpdater.updateNormals;
        
        Matrix Nvi = new Matrix (3,1);
        Matrix tangentPlane = new Matrix(3,3);
        Matrix edgeVector = new Matrix(3,1);
        Matrix Tij = new Matrix(3,1);
        Matrix Mtilda = new Matrix(3,3);
        Matrix temp = new Matrix (1,1);
        Matrix [] eigenV;
        Matrix tempT;
        
        double kij, wij, wijADDval, totalArea;
        double d1x, d1y, d1z,d2x, d2y, d2z, size;
        int maxIndex, minIndex, col;
        float avgX, avgY, avgZ;
        int numPts;
        Vector3f normal, ptToAvg, edge1, edge2, area;
        float dotProduct;
        
        i=0;
        Nvi.data[0][0] = updateNormals[3*index];
        Nvi.data[1][0] = updateNormals[3*index+1];
        Nvi.data[2][0] = updateNormals[3*index+2];
        Mtilda = new Matrix(3,3);
        for (int ii=0; ii<3; ii++)
        {
            for (int jj=0; jj<3; jj++)
            {
                Mtilda.data[ii][jj] = 0;
            }
        }
        totalArea = 0;
        // I - N*N^T projects any vector onto the plane perpendicular to the vertex normal.
        tangentPlane = Matrix.sub(Matrix.Identity(3),Nvi.multiply_MMt());
        
        numPts = 1;
        // The centroid of the vertex and its neighbors is accumulated here and used at the end to
        // choose the curvature sign.
        avgX = updateCoords[3*index];
        avgY = updateCoords[3*index+1];
        avgZ = updateCoords[3*index+2];
      
        GraphNode gn = passedGraph.getNode(index);
        neighborIndex = gn.getNeighbors();
        numPts += neighborIndex.length;
        for(int j=0; j<neighborIndex.length; j++)
        {
            int ki = neighborIndex[j];
            edgeVector.data[0][0] = updateCoords[3*index]-updateCoords[3*ki];
            edgeVector.data[1][0] = updateCoords[3*index+1]-updateCoords[3*ki+1];
            edgeVector.data[2][0] = updateCoords[3*index+2]-updateCoords[3*ki+2];
            avgX += updateCoords[3*ki];
            avgY += updateCoords[3*ki+1];
            avgZ += updateCoords[3*ki+2];
            // Tij is the unit direction of the edge projected into the tangent plane.
            Tij = Matrix.multiply(tangentPlane,edgeVector);
            size = Math.sqrt(Tij.normSquared());
            Tij.scale(1.0/size);
            // After the flip the edge points from the vertex to the neighbor, so kij =
            // 2*N.(vj-vi)/|vj-vi|^2 estimates normal curvature along that edge.
            edgeVector.scale(-1.0);
            temp = Matrix.multiply(Nvi.transpose(),edgeVector);
            kij = 2*temp.data[0][0]/(edgeVector.normSquared());
            wijADDval = 0;

            // The edge's weight is built from the faces that share it; null entries in the face
            // array are skipped.
            edge = passedGraph.getEdge(index, ki);
            polygons = edge.getGraphFaces();
            
            for (int ii=0; ii<polygons.length; ii++)
           {
               if (polygons[ii]!=null)
               {
            	   int [] indices = null;
            			
	                   d1x=updateCoords[indices[0]*3]-updateCoords[indices[1]*3];
	                   d1y=updateCoords[indices[0]*3+1]-updateCoords[indices[1]*3+1];
	                   d1z=updateCoords[indices[0]*3+2]-updateCoords[indices[1]*3+2];
	                   
	                   edge1 = new Vector3f((float)d1x, (float)d1y, (float)d1z);
	                   
	                   d2x=updateCoords[indices[0]*3]-updateCoords[indices[2]*3];
	                   d2y=updateCoords[indices[0]*3+1]-updateCoords[indices[2]*3+1];
	                   d2z=updateCoords[indices[0]*3+2]-updateCoords[indices[2]*3+2];
	                   
	                   
	                   edge2 = new Vector3f((float)d2x, (float)d2y, (float)d2z);
	                   
	                   area = new Vector3f();
	                   area.cross(edge1,edge2);
	                   
	                   wijADDval += .5*area.length();
               }
           }
            wij = wijADDval;            
            totalArea += wij;
            // Each edge adds kij*wij*Tij*Tij^T to the tensor, which is later divided by the total
            // weight to give a weighted average.
            tempT = Tij.multiply_MMt();
            tempT.scale(kij*wij);
            Mtilda.add(tempT);
        }
        
        avgX = avgX / numPts;
        avgY = avgY / numPts;
        avgZ = avgZ / numPts;
        
        Mtilda.scale(1.0/totalArea);
        
        // A failed eigen-decomposition prints the message and returns null instead of a result, so
        // callers must handle null.
        try
        {
            eigenV = Mtilda.getSymmetricEigenValuesandVectors();
        }
        catch(RuntimeException e)
        {
            System.out.print(e.getMessage());
            return null;
        }
        // maxIndex picks the column with the largest eigenvalue among the three.
        maxIndex = 0;
        for (col=1; col<eigenV[0].getColumns(); col++)
            if (eigenV[0].data[0][col] > eigenV[0].data[0][maxIndex])
                maxIndex = col;
        minIndex = maxIndex;
        for (col=0; col<eigenV[0].getColumns(); col++)
            if (eigenV[0].data[0][col] < eigenV[0].data[0][minIndex])
                minIndex = col;
        
        // the middle eigenvalue is taken as the minimum principal curvature
        minIndex = 3- minIndex - maxIndex;
        
        
        // Column 0 is the eigenvector of the largest eigenvalue scaled by that eigenvalue; column
        // 1 does the same for the chosen minimum.
        toReturn[1].data[0][0] = eigenV[0].data[0][maxIndex]*eigenV[1].data[0][maxIndex];
        toReturn[1].data[1][0] = eigenV[0].data[0][maxIndex]*eigenV[1].data[1][maxIndex];
        toReturn[1].data[2][0] = eigenV[0].data[0][maxIndex]*eigenV[1].data[2][maxIndex];               
        
        toReturn[1].data[0][1] = eigenV[0].data[0][minIndex]*eigenV[1].data[0][minIndex];
        toReturn[1].data[1][1] = eigenV[0].data[0][minIndex]*eigenV[1].data[1][minIndex];
        toReturn[1].data[2][1] = eigenV[0].data[0][minIndex]*eigenV[1].data[2][minIndex]; 
        
        
        normal = new Vector3f(updateNormals[3*index], updateNormals[3*index+1], updateNormals[3*index+2]);
        // The normal's dot product with the vector from the neighborhood centroid to the vertex
        // decides the curvature sign.
        ptToAvg = new Vector3f(updateCoords[3*index]-avgX, updateCoords[3*index+1]-avgY, updateCoords[3*index+2]-avgZ);
        dotProduct = normal.dot(ptToAvg);
        if(dotProduct==0)
        {
        	System.out.println("ERROR in dotProduct");
        	System.exit(0);
        }	
        // Dividing by its absolute value reduces the dot product to +1 or -1, which then
        // multiplies both curvatures.
        dotProduct = dotProduct/Math.abs(dotProduct);
        toReturn[0].data[0][0] = dotProduct*eigenV[0].data[0][maxIndex];
        toReturn[0].data[0][1] = dotProduct*eigenV[0].data[0][minIndex];
        
        return toReturn;
    }
    

    

    	
    
    /**
     * Compares two descriptors by running the inherited swapPhi on a1's array and lengths, then
     * letting a2 measure its distance to that array.
     */
    public double computeDistance(AssembleArray a1, AssembleArray a2) {
    	double [] aArray;
    	int [] aLength;
    	
    	aArray = a1.getArray();
    	aLength = a1.getLength();
    	
    	swapPhi(aArray, aLength);

    	return (a2.distance(aArray));
    }

    	
    
}
