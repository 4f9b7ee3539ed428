package algorithms;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.Model3D;
import graph.DijkstraEngine;
import graph.MeshGraph;
import graph.NumNeighborsGraphNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;

/**
 * Geometry algorithms on triangle meshes,
 * using the graph data structure to compute geometry properties.
 */

public class MeshAlgorithms {
	
	/*****
	 * [Utility]
	 * Finds an approximate center vertex of a group of points
	 * @param patchIndices
	 * @param dynGeom
	 * @return index
	 */
	public static int findMiddleIndex(HashSet patchIndices,DynamicIndexedGeometryArray dynGeom){
		DynamicIndexedGeometryArrayUpdater GeometryUpdater = dynGeom.getGeometryUpdater();
		float[] updateColors  = GeometryUpdater.updateColors;
		float[] updateCoords  = GeometryUpdater.updateCoords;;
		float[] updateNormals = GeometryUpdater.updateNormals;
		
		// calculate the average value
		Vector3f avgVec = new Vector3f();
		Iterator<Integer> Iter = patchIndices.iterator();
		while(Iter.hasNext()){
			int index = Iter.next().intValue();
			avgVec.x = updateCoords[index*3] + avgVec.x;
			avgVec.y = updateCoords[index*3+1] + avgVec.y;
			avgVec.z = updateCoords[index*3+2] + avgVec.z;
		}
		// An empty set divides by zero here, leaving NaN components, so no distance is below
		// minDist and index 0 is returned and colored.
		avgVec.x = avgVec.x/patchIndices.size();
		avgVec.y = avgVec.y/patchIndices.size();
		avgVec.z = avgVec.z/patchIndices.size();
		
		// find the index which is closed to average
		double minDist = Double.MAX_VALUE;
		int minIndex = 0;
		Iterator<Integer> Iter1 = patchIndices.iterator();
		while(Iter1.hasNext()){
			int index = Iter1.next().intValue();
			Vector3f dist = new Vector3f();
			dist.x = updateCoords[index*3] - avgVec.x;
			dist.y = updateCoords[index*3+1] - avgVec.y;
			dist.z = updateCoords[index*3+2] - avgVec.z;
			if(dist.length() < minDist){
				minDist = dist.length();
				minIndex = index;
			}
		}
		
		// set color for the center point
		int[] cindex = {minIndex};
		Color3f color = new Color3f(1.0f,1.0f,1.0f);
		dynGeom.setColors(cindex, color);
		return minIndex;
	}
	
	/***
	 * Create the minimum distance curve between the starting and the ending points
	 * The algorithm should should only be utilized for triangles(for now).
	 * @param igeom
	 * @param start_vertex
	 * @param end_vertex
	 * @return list of the path nodes, from the end vertex back to the start vertex
	 */
	public static List extractMinCurve(IndexedGeometryArray igeom, Point3f start_vertex, Point3f end_vertex) {
		
		// do not allow the algorithm to be run on point geometries and line geometries
		if (igeom instanceof IndexedPointArray || igeom instanceof IndexedLineArray) {
			System.out.println("Cannot compute geometric values on a point or line geometry.");
			return null;
		}
		
		// find the indices of the start and ending vertices
		int start_index, end_index;
		// The index is assigned inside the test; a negative result means the point matches no
		// vertex.
		if ((start_index = searchforVertex(igeom, start_vertex)) < 0) {
			System.out.println("Could not find starting point.");
			return null;
		}
		if ((end_index = searchforVertex(igeom, end_vertex)) < 0) {
			System.out.println("Could not find ending point.");
			return null;
		}
		System.out.println("Found vertex indices as start = "+start_index+" end = "+end_index);
		
		// create the connectivity graph for the computation of the NumNeighbor distrance
		
		System.out.println("Initializing graph for NumNeighbor min path computation.");
		MeshGraph numNeighborsConnectivityGraph = createNumNeighborsConnectivityGraph(igeom);
		System.out.println("Starting Dijkstra's algorithm.");
		DijkstraEngine dijkstra_algorithm = new DijkstraEngine(numNeighborsConnectivityGraph);
		dijkstra_algorithm.execute(numNeighborsConnectivityGraph.getNode(start_index), numNeighborsConnectivityGraph.getNode(end_index));
		
		// the path found by Dijkstra's algorithm, a path is returned iff there is a path
		List path_idxs = new ArrayList();
		List path_coordinates_list = new ArrayList();
		List path_normals_list = new ArrayList();
		
		// Every slot is filled with its own object before the call, so the utility has something
		// to write each vertex's coordinate and normal into.
		Point3f[] coordinates = new Point3f[igeom.getVertexCount()];
		for (int j = 0; j < igeom.getVertexCount(); j++)
			coordinates[j] = new Point3f();
		Vector3f[] normals = new Vector3f[igeom.getVertexCount()];
		for (int i = 0; i < igeom.getVertexCount(); i++) {
			normals[i] = new Vector3f();
		}
		
		// map the indices of the vertices to the coordinates
		Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, igeom);
		// Walks predecessors from the end node back to the start, so the lists run end to start;
		// the start node has no predecessor, which ends the loop.
		for (NumNeighborsGraphNode city = (NumNeighborsGraphNode) numNeighborsConnectivityGraph
				.getNode(end_index); city != null; city = (NumNeighborsGraphNode) dijkstra_algorithm
				.getPredecessor(city)) {
			
			// catch the coordinates from the vector list
			path_idxs.add(city);
			path_coordinates_list.add(coordinates[city.getIndex()]);
			path_normals_list.add(normals[city.getIndex()]);
			System.out.println("Added node "+city.getIndex()+" to route on shortest path");
		}
			
			
		// if the list contains one element (the ending element)
		// a path could not be found to connect end_vertex and start_vertex
		if (path_coordinates_list.size() == 1)
			return null;
		
		// create the array of path coordinates
		Point3f[]  path_coordinates  = new Point3f[path_coordinates_list.size()];
		Vector3f[] path_normals      = new Vector3f[path_normals_list.size()];
		for(int i = 0 ; i < (path_coordinates_list.size()); i++){
			path_coordinates[i] =(Point3f) path_coordinates_list.get(i);
			System.out.println("Adding coordinate "+i+" to path it's location is "+path_coordinates[i]);
		}
				
		// create path normal array
		for(int i = 0 ; i < path_normals_list.size(); i++){
				path_normals[i] = (Vector3f)path_normals_list.get(i);
		}
		// Returns the graph nodes, not the coordinate or normal arrays built above.
		return path_idxs;
	}
	
	/**
	 * Finds the intersection the loop with an loop
	 * @param loop1
	 * @param loop2
	 * @return intersection loop
	 */
	public static HashSet loopIntersectloop(HashSet loop1, HashSet loop2, MeshGraph passedGraph) {
		HashSet intersetSet = new HashSet();
		Iterator<Integer> Iter = loop1.iterator();
		while(Iter.hasNext()){
			int index0 = Iter.next().intValue();
			if(loop2.contains(index0))
				intersetSet.add(index0);
		}
		return intersetSet;
	}
	
	/**
	 * Splits the vertices outside the loop into connected patches
	 * @param model
	 * @param dynGeom
	 * @param passedGraph
	 * @param loop
	 * @return list of the patches bounded by the loop
	 */
	public static ArrayList<HashSet> findSetWithinLoop(Model3D model, DynamicIndexedGeometryArray dynGeom, MeshGraph passedGraph, ArrayList loop) {
		IndexedGeometryArray igeom = dynGeom.getGeometry();
		HashSet allloopSet = new HashSet();
		HashSet includeSet = new HashSet();
		HashSet loops = new HashSet();
		ArrayList<HashSet> patchList = new ArrayList<HashSet>();
		
		int order = 1;
		ArrayList rangeList = new ArrayList();
		
		// initialize inside with the loop indices
		for (int j = 0; j < loop.size(); j++) {
			int index = (Integer)loop.get(j);
			includeSet.add(index);
			allloopSet.add(index);
			loops.add(index);
		}
		
		Collection all = new ArrayList();
		for (int i = 0; i < igeom.getVertexCount(); i++) {
			all.add(i);
		}
		int allsize = all.size();
		all.removeAll(includeSet);
	
		// grow one patch per iteration until every vertex is included
		while(includeSet.size() < allsize) {
			// get the first value , the seed
			Object[] allArray = all.toArray();
			int seedIndex = (Integer)allArray[0];
			includeSet.add(seedIndex);
			// Removes by value: the int is boxed to Integer because "all" is a Collection, not a
			// List.
			all.remove(seedIndex);
			
			//expanding
			HashSet loopSet = new HashSet(); // loop points bordering this patch
			HashSet patchSet = new HashSet(); // only includes the patch indices(without the ring around the patch's outer edge)
			patchSet.add(seedIndex);
			HashSet computeSet = new HashSet();
			int[] neighbors=	passedGraph.getNodesOnTheNthNeighbors(order, seedIndex);
			for (int j = 0; j < neighbors.length; j++) {
				// Loop vertices are already in includeSet, so the flood never crosses them; they
				// are recorded in loopSet as this patch's border instead.
				if (! includeSet.contains(neighbors[j]))
					computeSet.add(neighbors[j]);
				else {
					if(allloopSet.contains(neighbors[j]))
						loopSet.add(neighbors[j]);
				}
			}
			// Breadth-first expansion one ring at a time; computeSet becomes null once a ring adds
			// no unvisited vertex.
			while (computeSet != null) {
				HashSet subcomputeSet = new HashSet();
				Iterator indexIter = computeSet.iterator();
				while (indexIter.hasNext()) {
					int indexVal = ((Integer) indexIter.next()).intValue();
					includeSet.add(indexVal);
					all.remove(indexVal);
					
					patchSet.add(indexVal);
					
					int[] subneighbors = passedGraph.getNodesOnTheNthNeighbors(order, indexVal);
					for (int j = 0; j < subneighbors.length; j++) {
						if (!includeSet.contains(subneighbors[j]))
							subcomputeSet.add(subneighbors[j]);
						else {
							if(allloopSet.contains(subneighbors[j]))
								loopSet.add(subneighbors[j]);
						}
					}
				}
				// The next ring is copied into the cleared set; a vertex reachable from two
				// members of one ring appears once because these are sets.
				computeSet.clear();
				if (subcomputeSet.size() == 0){
					computeSet = null;
				}
				else {
					Iterator indexIter1 = subcomputeSet.iterator();
					while (indexIter1.hasNext()) {
						int indexVal = ((Integer) indexIter1.next()).intValue();
						computeSet.add(indexVal);

					}
				}
			}
			
			// loopSet is built for each patch but not kept; only the interior vertex sets are
			// returned.
			patchList.add(patchSet);
		}
		return patchList;
	}
	
	/**
	 * Checks whether the edge, in either direction, is already in the list
	 * @param edgeList list of int[2] edges
	 * @param edge
	 * @return true if the list contains the edge
	 */
	public static boolean containsEdge(ArrayList edgeList, int[] edge){
		boolean contains = false;
		for(int i = 0; i < edgeList.size(); i++){
			int[] existEdge = (int[])edgeList.get(i);
			// Order of the two endpoints does not matter, so (a,b) and (b,a) count as the same
			// edge.
			if((existEdge[0] == edge[0] && existEdge[1] == edge[1]) | (existEdge[0] == edge[1] && existEdge[1] == edge[0])){
				contains = true;
				break;
			}
		}
		return contains;
	}
	
	/**
	 * Treats the loop as cyclic: rotates or reverses it so it starts at coPointList's first point
	 * and heads toward its second, then checks that coPointList matches the loop's opening entries
	 * in order. For loop [5,6,7,8] and points [8,5], the first branch gives [8,5,6,7], which
	 * matches.
	 */
	public static boolean pointContinousinLoop(ArrayList loop, ArrayList coPointList){
		boolean isContinuous = true;
		ArrayList newLoop = new ArrayList();
		int pointIndex0 = ((Integer)coPointList.get(0)).intValue();
		int pointIndex1 = ((Integer)coPointList.get(1)).intValue();
		int index0InLoop = loop.indexOf(pointIndex0);
		int index1InLoop = loop.indexOf(pointIndex1);
		// First point is last in the loop and second is first: wrapping forward, so the loop is
		// rotated right by one.
		if(index0InLoop == loop.size() -1 && index1InLoop == 0){
			newLoop.add(0, loop.get(index0InLoop));
			for(int i = 1; i < loop.size(); i++){
				newLoop.add(i, loop.get(i-1));
			}
		}else if(index0InLoop == 0 && index1InLoop == loop.size() -1){
			newLoop.add(0, pointIndex0);
			for (int i = 1; i < loop.size(); i++) {
				newLoop.add(i, loop.get(loop.size() -i));
			}
		}else if(index0InLoop > index1InLoop){
			for(int i = index0InLoop ; i >= 0; i--){
				newLoop.add(loop.get(i));
			}
			for(int i = (loop.size()-1); i > index0InLoop; i--){
				newLoop.add(loop.get(i));
			}
		}else{
			for(int i = index0InLoop ; i < loop.size(); i++){
				newLoop.add(loop.get(i));
			}
			for(int i = 0; i < index0InLoop; i++){
				newLoop.add(loop.get(i));
			}
		}
		// coPointList must be no longer than the loop, or newLoop.get throws.
		for(int j = 0; j < coPointList.size(); j++){
			int indexInLoop    = ((Integer)newLoop.get(j)).intValue();
			int indexIncoPointList = ((Integer)coPointList.get(j)).intValue();
			if(indexInLoop != indexIncoPointList){
				isContinuous = false;
			}
		}
		return isContinuous;
	}
	
	/**
	 * Compute the sharpness features around the selected points
	 * @param selectedIndexSet
	 * @param passedGeom
	 * @param passedGraph
	 * @param avgEdgeLength
	 * @return map from vertex index to its roughness value
	 */
	public static HashMap<Integer, Double> computefeatures(Collection<Integer> selectedIndexSet, 
			DynamicIndexedGeometryArray passedGeom ,
			MeshGraph passedGraph, double avgEdgeLength){
		IndexedGeometryArray igeom = passedGeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater GeometryUpdater = passedGeom.getGeometryUpdater();
		// Sets the update flag value 4 on the shared updater before reading its arrays.
		GeometryUpdater.updateFlags = 4;
		float[] updateColors  = GeometryUpdater.updateColors;
		float[] updateCoords  = GeometryUpdater.updateCoords;;
		float[] updateNormals = GeometryUpdater.updateNormals;
		int order = 1;
		
		HashMap<Integer, Double> indexRoughMap = new HashMap<Integer, Double>();
		
		
		// for a selected index, compute its one-ring neighbors
		Iterator <Integer> indexIter = selectedIndexSet.iterator();
		while(indexIter.hasNext()){
			int index = indexIter.next().intValue();
			int[] neighborsIndexarray = MeshGraph.getNodesWithinNthNeighbors(order, index, passedGraph);
			ArrayList rangeList = new ArrayList();
			for(int j = 0; j < neighborsIndexarray.length; j++){
				// The neighbor query includes the vertex itself; dropping it avoids a zero-length
				// edge in the divisor.
				if(neighborsIndexarray[j] != index){
					rangeList.add(neighborsIndexarray[j]);
				}
			}
			
			// compute the roughness of point 
			double sum1 = 0;
			for(int j = 0; j < rangeList.size(); j++){
				Vector3f temp1 = new Vector3f(0.0f,0.0f,0.0f);
				int index1 = ((Integer)rangeList.get(j)).intValue();
				temp1.x = (updateNormals)[3*index]-(updateNormals)[3*index1];
				temp1.y = (updateNormals)[3*index+1]-(updateNormals)[3*index1+1];
				temp1.z = (updateNormals)[3*index+2]-(updateNormals)[3*index1+2];
				Vector3f temp2 = new Vector3f(0.0f,0.0f,0.0f);
				temp2.x = (updateCoords)[3*index]-(updateCoords)[3*index1];
				temp2.y = (updateCoords)[3*index+1]-(updateCoords)[3*index1+1];
				temp2.z = (updateCoords)[3*index+2]-(updateCoords)[3*index1+2];
				// Each neighbor adds the squared change in normal over the squared edge length. A
				// normal difference of length 0.1 over an edge of length 0.5 adds 0.01/0.25 =
				// 0.04.
				sum1 = sum1 + (temp1.length()*temp1.length()/(temp2.length() * temp2.length()));
			}
			
			// Roughness is the mean over the one-ring; a vertex with no neighbors gives 0/0 = NaN.
			sum1 = sum1 / (rangeList.size());
			indexRoughMap.put(index, sum1);
		}
		
		double radium =  10 * avgEdgeLength;
		return indexRoughMap;
	}
	
	/**
	 * [Utility] find where the ray intersect the geometry
	 * @param dynGeo
	 * @param o - the point where the ray is originated from
	 * @param d - the direction of the ray
	 * @param trans - the transform applied to the triangles before testing
	 * @return an array list of the intersection points
	 */
	public static ArrayList getIntersectedPoints(DynamicIndexedGeometryArray dynGeo, Point3f o, Vector3f d, Transform3D trans ){
		ArrayList intersectList = new ArrayList();
		DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeo.getGeometryUpdater();
		float[] updateCoords = sharpGeometryUpdater.updateCoords;
		int[] updateIndices = sharpGeometryUpdater.updateIndices;
	
		// updateIndices is read as consecutive triples, one triangle each.
		for(int triIdx = 0; triIdx < updateIndices.length;triIdx += 3){
			int ptIndex1 = updateIndices[triIdx];
			int ptIndex2 = updateIndices[triIdx + 1];
			int ptIndex3 = updateIndices[triIdx + 2];
			Point3f p1 = new Point3f(updateCoords[ptIndex1*3],updateCoords[ptIndex1*3 + 1], updateCoords[ptIndex1*3 + 2]);
			Point3f p2 = new Point3f(updateCoords[ptIndex2*3],updateCoords[ptIndex2*3 + 1], updateCoords[ptIndex2*3 + 2]);
			Point3f p3 = new Point3f(updateCoords[ptIndex3*3],updateCoords[ptIndex3*3 + 1], updateCoords[ptIndex3*3 + 2]);
			// A null transform is replaced by the identity, so vertices are tested untransformed;
			// the replacement only lives in this local parameter.
			if(trans == null) 
				trans = new Transform3D();
			trans.transform(p1);
			trans.transform(p2);
			trans.transform(p3);
			// The triangle's vertices are transformed before the test, so the ray's origin and
			// direction must be in the transformed space.
			Point3f intersect = LineAlgorithms.rayTriangleIntersection(o, d, p1, p2, p3, false);
			if(intersect != null){
				System.out.println("find a intersection!");
				intersectList.add(intersect);
			}
		}
		return intersectList;
	}

	
	/**
	 * Same test as getIntersectedPoints, but returns the offset of each hit triangle's first entry
	 * in updateIndices, a multiple of 3, not a triangle number.
	 */
	public static ArrayList getIntersectedTriIndex(DynamicIndexedGeometryArray dynGeo, Point3f o, Vector3f d, Transform3D trans ){
		ArrayList intersectList = new ArrayList();
		DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeo.getGeometryUpdater();
		float[] updateCoords = sharpGeometryUpdater.updateCoords;
		int[] updateIndices = sharpGeometryUpdater.updateIndices;
	
		for(int triIdx = 0; triIdx < updateIndices.length;triIdx += 3){
			int ptIndex1 = updateIndices[triIdx];
			int ptIndex2 = updateIndices[triIdx + 1];
			int ptIndex3 = updateIndices[triIdx + 2];
			Point3f p1 = new Point3f(updateCoords[ptIndex1*3],updateCoords[ptIndex1*3 + 1], updateCoords[ptIndex1*3 + 2]);
			Point3f p2 = new Point3f(updateCoords[ptIndex2*3],updateCoords[ptIndex2*3 + 1], updateCoords[ptIndex2*3 + 2]);
			Point3f p3 = new Point3f(updateCoords[ptIndex3*3],updateCoords[ptIndex3*3 + 1], updateCoords[ptIndex3*3 + 2]);
			if(trans == null) 
				trans = new Transform3D();
			trans.transform(p1);
			trans.transform(p2);
			trans.transform(p3);
			Point3f intersect = LineAlgorithms.rayTriangleIntersection(o, d, p1, p2, p3, false);
			if(intersect != null){
				System.out.println("find a intersection!");
				intersectList.add(triIdx);
			}
		}
		return intersectList;
	}
}
