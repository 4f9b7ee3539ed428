package algorithms;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import graph.GraphNode;
import graph.MeshGraph;

import java.util.ArrayList;
import java.util.Random;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

public class MeshAlgorithms {

    /**
     * Estimates a curvature value in [-1,1] for one vertex from the mean angle between its
     * area-weighted normal and the vectors to the outermost ring of neighbors found.
     */
    public static double integralEstimateCurvature(int index, 
						   DynamicIndexedGeometryArray passedGeom, 
						   MeshGraph passedGraph,
						   Vector3f center, float scale) {
	DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
	float updateCoords[] = geometryUpdater.updateCoords;
	float[] updateNormals = geometryUpdater.updateNormals;
	GraphNode currentNode = passedGraph.getNode(index);
	int neighborIndex[] = currentNode.getNeighbors();
	// The loop below runs nth-1 times, so up to nine rings beyond the direct neighbors are
	// explored.
	int nth = 10; // the nth ring we want to search
	// includeNode holds every vertex already reached, so each vertex joins at most one ring.
	ArrayList includeNode = new ArrayList();
	ArrayList outRing = new ArrayList();
	Integer integerNum;
	integerNum = new Integer(index);
	includeNode.add(integerNum);
	
	for (int i = 0; i < neighborIndex.length; i++) {
	    integerNum = new Integer(neighborIndex[i]);
	    includeNode.add(integerNum);     
	}
	
	// Each pass replaces neighborIndex with the next ring out; afterwards neighborIndex holds only
	// the outermost accepted ring, not all rings.
	while (nth > 1) { //need several rings of vertices
	    nth--;
	    int[] detectIndex = null;	
	    
	    for (int i = 0; i < neighborIndex.length; i++) {  //only need nth ring of vertex
		GraphNode detectNode = passedGraph.getNode(neighborIndex[i]);
		detectIndex = detectNode.getNeighbors();
		for (int j = 0; j < detectIndex.length; j++) {
		    boolean newNode = true; 
		    
		    // Linear scan, so each check costs O(visited vertices).
		    for (int k = 0; k < includeNode.size(); k++) { //*******check whether those neighbors of neighbors are already included
			integerNum = (Integer) includeNode.get(k);
			if (integerNum.intValue() == detectIndex[j]) {
			    newNode = false;
			    break;
			}
		    }  //end the check loop
		    
		    if (newNode == true) { 
			integerNum = new Integer(detectIndex[j]);
			includeNode.add(integerNum);  //****store the nth ring vertice
			outRing.add(integerNum);
		    } 
		} 
	    }  //end the actual search loop
	    
	    // A ring with fewer new vertices than the previous one is discarded and the search stops,
	    // keeping the previous ring.
	    if (outRing.size() < neighborIndex.length) {
		outRing.clear();
		break;
	    }
	    else {
		neighborIndex = new int[outRing.size()];
		for (int i = 0; i < outRing.size(); i++) {
		    integerNum = (Integer) outRing.get(i);
		    neighborIndex[i] = integerNum.intValue();
		}
		outRing.clear();
	    }
	}  //end the nth level while
	includeNode.clear();
      	
	Vector3d edge1 = new Vector3d();
	Vector3d edge2 = new Vector3d();
	Vector3d oldNormal = new Vector3d();
	oldNormal.x = updateNormals[3*index];
	oldNormal.y = updateNormals[3*index + 1];
	oldNormal.z = updateNormals[3*index + 2];
	Vector3d tempNormal[] = new Vector3d[neighborIndex.length];
	double angles[] = new double[neighborIndex.length];
	
	//here comes vector computations
	for (int i = 0; i < neighborIndex.length -1; i++) {
	    // Consecutive ring entries are paired as triangle edges from the vertex, so the result
	    // depends on the neighbor order returned by the graph.
	    edge1.x = updateCoords[3*neighborIndex[i]] - updateCoords[3*index];
	    edge1.y = updateCoords[3*neighborIndex[i] + 1] - updateCoords[3*index + 1];
	    edge1.z = updateCoords[3*neighborIndex[i] + 2] - updateCoords[3*index + 2];
	    edge2.x = updateCoords[3*neighborIndex[i+1]] - updateCoords[3*index];
	    edge2.y = updateCoords[3*neighborIndex[i+1] + 1] - updateCoords[3*index + 1];
	    edge2.z = updateCoords[3*neighborIndex[i+1] + 2] - updateCoords[3*index + 2];
	    tempNormal[i] = new Vector3d();
	    tempNormal[i].cross(edge1, edge2);
	    // |a x b| / (|a||b|) is the sine of the angle between the edges; asin maps it into [0,
	    // pi/2].
	    angles[i] = Math.asin(tempNormal[i].length() / edge1.length() / edge2.length());
	    tempNormal[i].scale(1/tempNormal[i].length());   //get the normalized normal vector
	    // Each face normal is flipped to agree with the stored vertex normal, so opposite winding
	    // does not cancel in the sum.
	    if (tempNormal[i].dot(oldNormal) < 0) 
		tempNormal[i].scale(-1.0);
	    // The unit normal is weighted by the angle at the vertex before summing.
	    tempNormal[i].scale(angles[i]);
	}
	
	// Closes the fan by pairing the last ring entry back to the first.
	int lastIndex = neighborIndex.length - 1; //this is the last one of the ring
	edge1.x = updateCoords[3*neighborIndex[lastIndex]] - updateCoords[3*index];
	edge1.y = updateCoords[3*neighborIndex[lastIndex] + 1] - updateCoords[3*index + 1];
	edge1.z = updateCoords[3*neighborIndex[lastIndex] + 2] - updateCoords[3*index + 2];
	edge2.x = updateCoords[3*neighborIndex[0]] - updateCoords[3*index];
	edge2.y = updateCoords[3*neighborIndex[0] + 1] - updateCoords[3*index + 1];
	edge2.z = updateCoords[3*neighborIndex[0] + 2] - updateCoords[3*index + 2];
	tempNormal[lastIndex] = new Vector3d();
	tempNormal[lastIndex].cross (edge1, edge2);
	angles[lastIndex] = Math.asin(tempNormal[lastIndex].length() / edge1.length() / edge2.length());
	tempNormal[lastIndex].scale(1/tempNormal[lastIndex].length());
	if (tempNormal[lastIndex].dot(oldNormal) < 0)
	    tempNormal[lastIndex].scale(-1.0);			
	tempNormal[lastIndex].scale(angles[lastIndex]);
	
	//	here comes the traverse and total addition
	oldNormal.set(0.0, 0.0, 0.0);
	for (int i = 0; i < neighborIndex.length-1; i++) {
	    oldNormal.add(tempNormal[i]);
	}
	
	// This scaling is undone by the normalization on the next line; only the direction is used.
	oldNormal.scale(1.0 / (2 * Math.PI));
	oldNormal.scale(1.0 / oldNormal.length());  //the normalized normal vector
	
	Vector3f currentNormal = new Vector3f();
	currentNormal.x = (float) oldNormal.x;    
	currentNormal.y = (float) oldNormal.y;
	currentNormal.z = (float) oldNormal.z;
	Vector3f currentVector = new Vector3f();  
	//get the normalized vertex coordinates
	currentVector.x = (updateCoords[index*3] - center.x) / scale;
	currentVector.y = (updateCoords[index*3 + 1] - center.y) / scale;
	currentVector.z = (updateCoords[index*3 + 2] - center.z) / scale;
      
	Vector3f neighborVector[] = new Vector3f[neighborIndex.length]; //normalized neighbor vectors
	
	for (int i = 0; i < neighborIndex.length; i++) {
	    neighborVector[i] = new Vector3f();
	    neighborVector[i].x = (updateCoords[neighborIndex[i]*3] - center.x)/scale - currentVector.x;//vector from vertex to its neighbor, including length
	    neighborVector[i].y = (updateCoords[neighborIndex[i]*3 + 1] - center.y)/scale - currentVector.y;
	    neighborVector[i].z = (updateCoords[neighborIndex[i]*3 + 2] - center.z)/scale - currentVector.z;
	}
	
	float angle =0;
	for (int i = 0; i < neighborIndex.length; i++) 
	    angle += currentNormal.angle(neighborVector[i]);

	// The mean angle lies in [0, pi].
	angle = angle / neighborIndex.length;// get the mean value
	// Maps the mean angle linearly: 0 gives -1, pi/2 (neighbors in the tangent plane) gives 0, pi
	// gives 1.
	double curvature = (angle / Math.PI)*2 - 1;      //********[-1,1]
	return curvature;
    }


    /**
     * Estimates curvature as -1/r, with r the mean radius of spheres tangent to the vertex normal
     * and passing through each outer-ring neighbor.
     */
    public static double sphereMatchEstimateCurvature (int index, DynamicIndexedGeometryArray passedGeom, MeshGraph passedGraph, Vector3f center, float scale) {
	DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
	float updateCoords[] = geometryUpdater.updateCoords;
	float[] updateNormals = geometryUpdater.updateNormals;
	GraphNode currentNode = passedGraph.getNode(index);
	int neighborIndex[] = currentNode.getNeighbors();
	// Ring search as in integralEstimateCurvature, but with at most four expansions beyond the
	// first ring.
	int nth = 5; //the nth ring we want to search
	ArrayList includeNode = new ArrayList();
	ArrayList outRing = new ArrayList();
	Integer integerNum;
	integerNum = new Integer(index);
	includeNode.add(integerNum);

	for (int i = 0; i < neighborIndex.length; i++) {
	    integerNum = new Integer(neighborIndex[i]);
	    includeNode.add(integerNum);
	}
	
	while (nth > 1) { //need several rings of vertices
	    nth--;
	    int[] detectIndex = null;

//************************specify the ring that belongs to the nth ring of the vertex	    
	    for (int i = 0; i < neighborIndex.length; i++) {  //only need nth ring of vertex
	    	GraphNode detectNode = passedGraph.getNode(neighborIndex[i]);
	    	detectIndex = detectNode.getNeighbors();

		for (int j = 0; j < detectIndex.length; j++) {
		    boolean newNode = true;
 
		    for (int k = 0; k < includeNode.size(); k++) {  //****check whether those neighbors of neighbors are already included
			integerNum = (Integer)includeNode.get(k);

			if(integerNum.intValue() == detectIndex[j]) {
			    newNode = false;
			    break;
			}
		    }  //end the check loop 
		  
		    if (newNode == true) {
			integerNum = new Integer(detectIndex[j]);
			includeNode.add(integerNum);  //****store the nth ring vertice
			outRing.add(integerNum);
		    }
		}
	 
	    }  //end the actual search loop
	  
	    if(outRing.size() < neighborIndex.length) {
		outRing.clear();
		break;
	    }
	    else {
		neighborIndex = new int[outRing.size()];

		for(int i = 0; i < outRing.size(); i++) {
		    integerNum = (Integer)outRing.get(i);
		    // Auto-unboxing from Integer to int.
		    neighborIndex[i] = integerNum;
		}

		outRing.clear();

	    }
	} //end the nth level while
	includeNode.clear();


	Vector3d edge1 = new Vector3d();
       	Vector3d edge2 = new Vector3d();
	Vector3d oldNormal = new Vector3d();
	oldNormal.x = updateNormals[3*index];
	oldNormal.y = updateNormals[3*index + 1];
	oldNormal.z = updateNormals[3*index + 2];
	Vector3d tempNormal[] = new Vector3d[neighborIndex.length];
	double angles[] = new double[neighborIndex.length];
	//here comes vector computations
	for (int i = 0; i < neighborIndex.length -1; i++){
	    edge1.x = updateCoords[3*neighborIndex[i]] - updateCoords[3*index];
	    edge1.y = updateCoords[3*neighborIndex[i] + 1] - updateCoords[3*index + 1];
	    edge1.z = updateCoords[3*neighborIndex[i] + 2] - updateCoords[3*index + 2];
	    edge2.x = updateCoords[3*neighborIndex[i+1]] - updateCoords[3*index];
	    edge2.y = updateCoords[3*neighborIndex[i+1] + 1] - updateCoords[3*index + 1];
	    edge2.z = updateCoords[3*neighborIndex[i+1] + 2] - updateCoords[3*index + 2];
	    tempNormal[i] = new Vector3d();
	    tempNormal[i].cross(edge1, edge2);
	    angles[i] =Math.asin(tempNormal[i].length() / edge1.length() / edge2.length());
	    tempNormal[i].scale(1/tempNormal[i].length());
	    if (tempNormal[i].dot(oldNormal) < 0)
		tempNormal[i].scale(-1.0);
	    tempNormal[i].scale(angles[i]);	
	}

	int lastIndex = neighborIndex.length - 1; //this is the last one of the ring
	edge1.x = updateCoords[3*neighborIndex[lastIndex]] - updateCoords[3*index];
	edge1.y = updateCoords[3*neighborIndex[lastIndex] + 1] - updateCoords[3*index + 1];
	edge1.z = updateCoords[3*neighborIndex[lastIndex] + 2] - updateCoords[3*index + 2];
	edge2.x = updateCoords[3*neighborIndex[0]] - updateCoords[3*index];
	edge2.y = updateCoords[3*neighborIndex[0] + 1] - updateCoords[3*index + 1];
	edge2.z = updateCoords[3*neighborIndex[0] + 2] - updateCoords[3*index + 2];
	tempNormal[lastIndex] = new Vector3d();
	tempNormal[lastIndex].cross (edge1, edge2);
	angles[lastIndex] = Math.asin(tempNormal[lastIndex].length() / edge1.length() / edge2.length());
	tempNormal[lastIndex].scale(1/tempNormal[lastIndex].length());
	if (tempNormal[lastIndex].dot(oldNormal) < 0)
	    tempNormal[lastIndex].scale(-1.0);			
	tempNormal[lastIndex].scale(angles[lastIndex]);

//	here comes the traverse and total addition
	oldNormal.set(0.0, 0.0, 0.0);
	for (int i = 0; i < neighborIndex.length-1; i++) {
	    oldNormal.add(tempNormal[i]);
	}

	oldNormal.scale(1.0 / (2 * Math.PI));
	oldNormal.scale(1.0 / oldNormal.length());  //the normalized normal vector
	Vector3f currentNormal = new Vector3f();
	currentNormal.x = (float) oldNormal.x;    
	currentNormal.y = (float) oldNormal.y;
	currentNormal.z = (float) oldNormal.z;
       
	Vector3f currentVector = new Vector3f();  //vertex vector
	currentVector.x = (updateCoords[index*3] - center.x)/scale;
	currentVector.y = (updateCoords[index*3 + 1] - center.y)/scale;
	currentVector.z = (updateCoords[index*3 + 2] - center.z)/scale;
	Vector3f neighborVector[] = new Vector3f[neighborIndex.length]; //neighbor vector start from vertex**********************and end at its neighbor

	float radias = 0;  //*************the mean radius of the match sphere for the vertex
	
	for (int i = 0; i < neighborIndex.length; i++) {
	    neighborVector[i] = new Vector3f();
	    neighborVector[i].x = (updateCoords[neighborIndex[i]*3] - center.x)/scale - currentVector.x;//vector from vertex to its neighbor, including length
	    neighborVector[i].y = (updateCoords[neighborIndex[i]*3 + 1] - center.y)/scale - currentVector.y;
	    neighborVector[i].z = (updateCoords[neighborIndex[i]*3 + 2] - center.z)/scale - currentVector.z;
	    // A sphere of radius r tangent at the vertex with unit normal n contains v exactly when
	    // |v|^2 = 2r(v.n); e.g. v=(1,0,1), n=(0,0,1) gives 2/2 = 1.
	    radias += neighborVector[i].lengthSquared()/neighborVector[i].dot(currentNormal)/2; //the dot product of a _unit_ normal with a half diameter vector
	}
	radias = radias/neighborIndex.length;
	// The sign follows the normal's direction: neighbors on the side n points to give a positive
	// radius and negative curvature.
	double curvature = -1/ (double)radias;  //************the curvature of that sphere
	return curvature;
    }

    /**
     * Returns linePt + t*lineDir with t = ((planePt - linePt).n) / (n.lineDir); e.g. plane z=0 and
     * line (0,0,2) along (0,0,-1) give t = 2 and (0,0,0).
     */
    public static Point3d computeLineIntersectPlane(Point3d planePt,Vector3d planeNorm,
					     Point3d linePt,Vector3d lineDir) {
	boolean optVerbose = false;
	
	Vector3d planePtToLinePt = new Vector3d(planePt);
	planePtToLinePt.sub(linePt);
	
	double orthogonalLinePtProjection = planePtToLinePt.dot(planeNorm);
	// Zero for a line parallel to the plane; double division then yields infinite or NaN
	// coordinates.
	double planeDirTolineDirProjection = planeNorm.dot(lineDir);	
	
	Point3d intersection = new Point3d(linePt);
	Vector3d lineDirScaled = new Vector3d(lineDir);
	lineDirScaled.scale(orthogonalLinePtProjection/planeDirTolineDirProjection);
	intersection.add(lineDirScaled);
	
	if (optVerbose) {
	    System.out.println("planePt = "+planePt+" planeNorm = "+planeNorm);
	    System.out.println("linePt = "+linePt+" lineDir = "+lineDir);
	    System.out.println("intersection = "+intersection);
	}
	return(intersection);
    }
     
    /**
     * Estimates an axis for the mesh and writes a point on it into p and its unit direction into
     * dir.
     */
    public static void estimateAxis(Point3d meshcoordinatesAll [], 
				    Vector3f meshnormalsAll [], 
				    Shape3D lineShape,
				    Point3d p, 
				    Vector3d dir, 
				    int DECIMATEBY,
				    boolean randomize,
				    int num_iter, 
				    int modelDegree,
				    double surfaceNormalWeight) {
	boolean optVerbose = true;

	Point3d axispts [] = new Point3d [2]; 
	axispts[0] = new Point3d();  axispts[1] = new Point3d();
	AxisEstimator axisEstimator = new AxisEstimator();
			   
	//*****decimate points
	int numPoints = meshcoordinatesAll.length;
        // Integer division: 1000 points with DECIMATEBY 3 give 333 samples; DECIMATEBY must be
        // positive.
        Point3d meshcoordinates[] = new Point3d[numPoints/DECIMATEBY];
	for (int i = 0; i < meshcoordinates.length; i++)
	    meshcoordinates[i] = new Point3d();
	Vector3f meshnormals[] = new Vector3f[numPoints/DECIMATEBY];
	for (int i = 0; i < meshnormals.length; i++)
	    meshnormals[i] = new Vector3f();
        Random rnd = new Random();
	for (int i = 0; i < meshcoordinates.length; i++) {
	    int index;
	    // Random sampling draws with replacement, so the same point can appear more than once.
	    if (randomize == true) index = rnd.nextInt(meshcoordinatesAll.length);
	    else index = i*DECIMATEBY;
	    // The sample arrays hold references to the input points and normals, replacing the objects
	    // allocated above.
	    meshcoordinates[i] = meshcoordinatesAll[index];
	    meshnormals[i] = meshnormalsAll[index];
	}
	//******get break line
	Point3d breakCoordinates[] = null;
	Vector3f breakNormals[] = null;
	if (lineShape != null) {
	    Geometry lgeom = lineShape.getGeometry();
	    if (lgeom instanceof GeometryArray) {
		GeometryArray geomArray = (GeometryArray)lgeom;
		breakCoordinates = new Point3d[geomArray.getVertexCount()];
		for (int i = 0; i < breakCoordinates.length; i++)
		    breakCoordinates[i] = new Point3d();
		breakNormals = new Vector3f[geomArray.getVertexCount()];
		for (int i = 0; i < breakNormals.length; i++)
		    breakNormals[i] = new Vector3f();
		Java3DGeometryUtils.universalGetCoordinates(breakCoordinates, breakNormals,geomArray);
	    }
	}
	
	//******chose an initial guess
	double axis_parameters[] = PointAlgorithms.getPluckerSolution(meshcoordinates, meshnormals,1);
	Point3d origin = new Point3d(axis_parameters[0], axis_parameters[1],axis_parameters[2]);
	Vector3d axisDir = new Vector3d(axis_parameters[3],axis_parameters[4],axis_parameters[5]);
	axispts[0].set(origin);
	axispts[1].set(origin);
	// axispts[1] is offset by the direction before it is normalized.
	axispts[1].add(axisDir);
	axisDir.normalize();
	
	Point3d axispt2 = new Point3d(origin);
	axispt2.add(axisDir);

	Point3d centroid = Java3DUtils.getDataCenterXYZ(meshcoordinatesAll);
	System.out.println("centroid = "+centroid);
	
	//***** iteratively compute axes    
	if (num_iter > 0) {
	    // The axis is reparameterized by where it crosses z=0 and its slopes dx/dz and dy/dz, as
	    // expected by estimateAxisParametersNew.
	    Point3d zEqualZero = 
		computeLineIntersectPlane(
					  new Point3d(0,0,0), 
					  new Vector3d(0,0,1), 
					  origin, 
					  axisDir);
	    double params [] = new double[4];
	    params[0] = zEqualZero.x; 
	    params[1] = zEqualZero.y; 
	    // An axis with zero z component gives infinite slopes here.
	    params[2] = axisDir.x/axisDir.z; 
	    params[3] = axisDir.y/axisDir.z;
	    axispts = 
		axisEstimator.
		estimateAxisParametersNew(meshcoordinates, meshnormals, centroid, params, 
					  1, 
					  num_iter, 
					  modelDegree, 
					  surfaceNormalWeight);
	}
	
	// *******axis from the estimated points
	origin = axispts[0];
	axisDir = new Vector3d(axispts[1]);
	axisDir.sub(axispts[0]);
	axisDir.normalize();
	
	AxisEstimator.evaluateErrorFunctional(meshcoordinates, 
					      meshnormals, 
					      axispts[0], 
					      axispts[1], 
					      modelDegree, 
					      surfaceNormalWeight, 
					      1, true);
	//****** project centroid on axis
	Point3d centroid_copy = new Point3d(centroid);

	// Projects the centroid onto the axis: origin + ((centroid - origin).d) d, so the reported
	// point is the axis point closest to the centroid.
	centroid_copy.sub(origin);
	Vector3d tmpDir = new Vector3d(axisDir);
	tmpDir.scale(axisDir.dot(new Vector3d(centroid_copy)));
	origin.add(tmpDir);
	axisDir.normalize();

	if (optVerbose) {
	    System.out.println("Axis location = "+origin);
	    System.out.println("Axis direction = "+axisDir);
	    System.out.println("axispts[0] = "+axispts[0]);
	    System.out.println("axispts[1] = "+axispts[1]);
	}
	// Results are returned by overwriting the caller's p and dir.
	p.set(origin);
	dir.set(axisDir);
    }
}
