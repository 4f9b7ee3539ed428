package algorithms;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import graph.GraphNode;
import graph.MeshGraph;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.vecmath.Vector3f;

public class MeshAlgorithms {

       /**
        * Returns a new position moved a fraction lambda of the way toward the plain average of the
        * neighbors. The coordinates array is read and never written.
        */
       private static float[] smoothLaplacianForVertex (int index, DynamicIndexedGeometryArray passedGeom,
                                                      MeshGraph passedGraph,
                                                      float lambda) {
           boolean optVerbose = false;
           float[] toReturn = new float[3];
        // First obtain the neighbor list
        GraphNode currentNode = passedGraph.getNode(index);
        int[] neighborIndex = currentNode.getNeighbors();
        DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
        float[] updateCoords = geometryUpdater.updateCoords;
        // A vertex with two or fewer neighbors is left where it is, and a copy of its current
        // position is returned.
        if (neighborIndex.length <= 2) {
            if (optVerbose) {
            System.out.println("Site::estimateCurvature(): site has no neighbors: " +
                neighborIndex.length);
            }
            toReturn[0] = updateCoords[3*index];
            toReturn[1] = updateCoords[3*index+1];
            toReturn[2] = updateCoords[3*index+2];
            return toReturn;
        }

	if (optVerbose) {
            System.out.println("Site " + index + " has " + neighborIndex.length + " neighbors.");
	}

        // find the average neighbor
	float[] neighborAvg = new float[3];
        for (int i = 0; i < neighborIndex.length; ++i) {
            int neighbor = neighborIndex[i];
            neighborAvg[0] += updateCoords[3*neighbor];
            neighborAvg[1] += updateCoords[3*neighbor+1];
            neighborAvg[2] += updateCoords[3*neighbor+2];
        }
        neighborAvg[0] /= (float) neighborIndex.length;
        neighborAvg[1] /= (float) neighborIndex.length;
        neighborAvg[2] /= (float) neighborIndex.length;

        // displacement from the vertex towards the average neighbor
	float[] displacementVec = new float[3];
        displacementVec[0] = neighborAvg[0] - updateCoords[3*index];
        displacementVec[1] = neighborAvg[1] - updateCoords[3*index+1];
        displacementVec[2] = neighborAvg[2] - updateCoords[3*index+2];

                                                                                
        // Worked number: with lambda 0.5, a vertex at x=0 whose neighbor average is x=4 moves to
        // x=2. With lambda 1 it lands on the average.
        toReturn[0] = updateCoords[index*3] + displacementVec[0]*lambda;
        toReturn[1] = updateCoords[index*3+1] + displacementVec[1]*lambda;
        toReturn[2] = updateCoords[index*3+2] + displacementVec[2]*lambda;

        if (optVerbose) {
            System.out.println("point = " + toReturn + " destination = " + neighborAvg);
        }
                                                                                
        return toReturn;
    }

    /**
     * Returns the offset from the vertex to a length-weighted average of its neighbors, not an
     * absolute position. It is the zero vector for two or fewer neighbors.
     */
    public static Vector3f  computeBarycenterOfNeighbors(int index, DynamicIndexedGeometryArray passedGeom,
                                                         MeshGraph passedGraph) {
	DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
        float[] updateCoords = geometryUpdater.updateCoords;

        // First obtain the neighbor list
        GraphNode currentNode = passedGraph.getNode(index);
        int[] neighborIndex = currentNode.getNeighbors();
	Vector3f shift = new Vector3f();
	shift.set(0,0,0);

        if (neighborIndex.length <= 2) {
            return shift;
        }

	Vector3f oldPosition = new Vector3f();
	oldPosition.x = updateCoords[3*index];
	oldPosition.y = updateCoords[3*index+1];
	oldPosition.z = updateCoords[3*index+2];

	Vector3f[] neighborVec = new Vector3f[neighborIndex.length];
	for(int i=0; i<neighborIndex.length; i++){
	    // Makes a new Vector3f vector v
	    neighborVec[i] = new Vector3f();
	    neighborVec[i].x = updateCoords[3*(neighborIndex[i])];
	    neighborVec[i].y = updateCoords[3*(neighborIndex[i])+1];
	    neighborVec[i].z = updateCoords[3*(neighborIndex[i])+2];
	}
	
	// Computes the distance between the point and its neighbors, 
	// after translating the neighbors vectors. Stores the distance in |v_j-v_i|
	double weight[] = new double[neighborIndex.length];
	double total=0.0;
	// The weights are the edge lengths. For edge lengths 1 and 3 the normalized weights are 0.25
	// and 0.75, so farther neighbors pull harder.
	for(int i=0; i<neighborIndex.length; i++){
	    // sub modifies neighborVec in place, so from here on each entry holds the edge vector, not
	    // the neighbor's position.
	    neighborVec[i].sub( oldPosition );
	    weight[i] = neighborVec[i].length();
	    total += weight[i];
	}

	// Normalizes the weights, so that they add up to 1
	for(int i=0; i<weight.length; i++)
	    weight[i] /= total;

	// Scales all the translated vectors by scalar factor of weights
	for(int i=0; i<weight.length; i++) {
	    neighborVec[i].scale( (float) weight[i] );
	    shift.add( neighborVec[i] );
	}
	
	return shift;
    }


    /**
     * Second-order term: the weighted sum of the neighbors' own barycenter offsets, minus this
     * vertex's own offset. It uses the same length weights as the first-order term.
     */
    private static Vector3f secondOrderShift(int index, DynamicIndexedGeometryArray passedGeom,
					     MeshGraph passedGraph){
	DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
        float[] updateCoords = geometryUpdater.updateCoords;

        // First obtain the neighbor list
        GraphNode currentNode = passedGraph.getNode(index);
        int[] neighborIndex = currentNode.getNeighbors();
	Vector3f shift = new Vector3f();
	shift.set(0,0,0);

        if (neighborIndex.length <= 2) {
            return shift;
        }

	Vector3f oldPosition = new Vector3f();
	oldPosition.x = updateCoords[3*index];
	oldPosition.y = updateCoords[3*index+1];
	oldPosition.z = updateCoords[3*index+2];

	Vector3f[] neighborVec = new Vector3f[neighborIndex.length];
	for(int i=0; i<neighborIndex.length; i++){
	    // Makes a new Vector3f vector v
	    neighborVec[i] = new Vector3f();
	    neighborVec[i].x = updateCoords[3*(neighborIndex[i])];
	    neighborVec[i].y = updateCoords[3*(neighborIndex[i])+1];
	    neighborVec[i].z = updateCoords[3*(neighborIndex[i])+2];
	}
	
	// Computes the distance between the point and its neighbors, 
	// after translating the neighbors vectors. Stores the distance in |v_j-v_i|
	double weight[] = new double[neighborIndex.length];
	double total=0.0;
	for(int i=0; i<neighborIndex.length; i++){
	    neighborVec[i].sub( oldPosition );
	    weight[i] = neighborVec[i].length();
	    total += weight[i];
	}

	// Normalizes the weights, so that they add up to 1
	for(int i=0; i<weight.length; i++)
	    weight[i] /= total;

	Vector3f currentShift = computeBarycenterOfNeighbors( index,  passedGeom, passedGraph );
	// Sums the neighbors' own shifts, scaled by the weights
	for(int i=0; i<weight.length; i++) {
	    // Each neighbor's offset is recomputed from scratch. The cost per vertex grows with the
	    // neighbor count times each neighbor's neighbor count.
	    Vector3f neighborShift  = computeBarycenterOfNeighbors( neighborIndex[i],  passedGeom, passedGraph );
	    neighborShift.scale((float) weight[i]);
	    shift.add( neighborShift );
	}
	shift.sub( currentShift);
	return shift;
    }

    /**
     * Smooths every node in the graph by collecting all node indices first. The float is passed on
     * as lambda.
     */
    public static void smoothTaubin(DynamicIndexedGeometryArray passedGeom, MeshGraph passedGraph, 
				       float passband){
        Enumeration myEnum = passedGraph.getGraphNodeEnumeration();
        HashSet selectedIndexSet = new HashSet();
        while ( myEnum.hasMoreElements() ) {
            GraphNode currentNode = (GraphNode) myEnum.nextElement();
            selectedIndexSet.add(new Integer(currentNode.getIndex()));
        }
        smoothTaubin(passedGeom,passedGraph,selectedIndexSet,passband);
    }

    public static void smoothTaubin(DynamicIndexedGeometryArray passedGeom,
                                                MeshGraph passedGraph,
                                                Collection selectedIndexSet,
						float lambda) {
        IndexedGeometryArray byRefGeometry = passedGeom.getGeometry();
        // use a dynamic geometry updater
        DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
        float[] updateCoords = geometryUpdater.updateCoords;
	// This fixed passband, not the float argument, feeds the mu formula. The argument reaches this
	// method only as lambda.
	float passband = 0.5f;
	

        // Coordinates are overwritten in place. A vertex visited later reads neighbors that have
        // already moved in this pass, so the result depends on iteration order.
        Iterator i = selectedIndexSet.iterator();
        while (i.hasNext()) {
            Integer vertexIndex = (Integer) i.next();
            int myIndex = vertexIndex.intValue();

	    // Worked number: with lambda 0.5 and passband 0.5, mu = 1 / (0.5 - 2) ≈ -0.667. So mu is
	    // negative whenever 1/lambda exceeds the passband. It is the same for every vertex.
	    float  mu = 1.0f / (passband - 1.0f / lambda);
	    float[] shiftedVectex = smoothTaubinForVertex(myIndex,passedGeom,passedGraph, lambda,mu);

            updateCoords[myIndex*3] = shiftedVectex[0];
            updateCoords[myIndex*3+1] = shiftedVectex[1];
            updateCoords[myIndex*3+2] = shiftedVectex[2];
        }
        // update all at once
        geometryUpdater.updateFlags = GeometryArray.COORDINATES;
        // All coordinate writes are made before this single updateData call, so the geometry is
        // refreshed once per pass rather than once per vertex.
        byRefGeometry.updateData(geometryUpdater);
    }


   /**
    * Returns the new position and leaves updateCoords unchanged. The caller writes the result
    * back.
    */
   private static float[] smoothTaubinForVertex (int index, 
						 DynamicIndexedGeometryArray passedGeom,
						 MeshGraph passedGraph,
						 float lambda, float mu) {

        DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
        float[] updateCoords = geometryUpdater.updateCoords;

	Vector3f shift = new Vector3f(0,0,0);
	// The total shift is (lambda - mu) times the weighted first-order shift plus (-mu * lambda)
	// times the second-order shift, both taken from the current coordinates.
	Vector3f firstOrderShift = computeBarycenterOfNeighbors( index,  passedGeom, passedGraph );
	Vector3f secondOrderShift = secondOrderShift( index,  passedGeom,  passedGraph);
  	firstOrderShift.scale( (-mu + lambda) );
  	secondOrderShift.scale( (-mu * lambda) );
	shift.add( firstOrderShift );
	shift.add( secondOrderShift );

	float[] toReturn = new float[3];
	toReturn[0] = updateCoords[index*3] + shift.x;
	toReturn[1] = updateCoords[index*3+1] + shift.y;
	toReturn[2] = updateCoords[index*3+2] + shift.z;
	return toReturn;
    }

    


}
