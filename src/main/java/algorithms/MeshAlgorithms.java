package algorithms;
import alignment.AxisAlignmentMethods;

import com.sun.j3d.utils.geometry.Cylinder;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicIndexedTriangleArray;
import datastructures.j3d.surface.DynamicShape3D;

import graph.ComponentGraph;
import graph.CurvatureMeshGraph;
import graph.DefaultGraphEdge;
import graph.DefaultGraphNode;
import graph.DefaultMeshGraph;
import graph.GraphEdge;
import graph.GraphNode;
import graph.MeshEdge;
import graph.MeshGraph;
import graph.MeshVertex;
import graph.NumNeighborsMeshGraph;
import graph.SortedMapDigraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import math.Matrix;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

public class MeshAlgorithms {

	// ===================================================================
	// Purpose:		Create a euclidian connectivity graph for a given
	//				Face Array Geometry (IndexedTriangleArray).
	// Input:		igeom - IndexdTriangle Array for which we create
	//				the Graph.
	// Output:		MeshGraph
	// ===================================================================
	public static MeshGraph getEuclideanMeshGraph(IndexedGeometryArray igeom) {
		// Builds a new graph on every call; nothing is cached, so repeated calls on a large mesh
		// repeat the full construction.
		DefaultMeshGraph connectivityGraph = new DefaultMeshGraph(igeom);
		return connectivityGraph;
	}

	// ===================================================================
	// Purpose:		Create a euclidian connectivity graph for a given
	//				Face Array Geometry (IndexedTriangleArray).
	// Input:		igeom - IndexedTriangle Array for which we create
	//				the Graph.
	// Output:		MeshGraph
	// ===================================================================
	public static MeshGraph createEuclideanMeshGraph(IndexedGeometryArray igeom) {
		// Same construction as getEuclideanMeshGraph; callers get an independent graph each time.
		DefaultMeshGraph connectivityGraph = new DefaultMeshGraph(igeom);
		return connectivityGraph;
	}

	// ===================================================================
	// Purpose:		Create a new curvature based connectivity graph for a
	//				given Face Array Geometry (IndexedTriangleArray).
	// Input:		igeom - IndexedTriangle Array for which we create
	//				the Graph.
	// Output:		MeshGraph
	// ===================================================================
	private static MeshGraph createGeometricConnectivityGraph(
			IndexedGeometryArray igeom) {
		// Edge weights come from CurvatureMeshGraph instead of the Euclidean default, which
		// changes how later segmentation ranks edges.
		DefaultMeshGraph geometricConnectivityGraph = new CurvatureMeshGraph(igeom);
		return geometricConnectivityGraph;
	}

	// ===================================================================
	// Purpose:		Create a new connectivity graph for a given Face Array
	//				Geometry (IndexedTriangleArray) based on the number of 
	//				neighbors of each vertex.
	// Input:		igeom - IndexedTriangle Array for which we create
	//				the Graph.
	// Output:		MeshGraph
	// ===================================================================
	private static MeshGraph createNumNeighborsConnectivityGraph(
			IndexedGeometryArray igeom) {
		DefaultMeshGraph numNeighborsConnectivityGraph = new NumNeighborsMeshGraph(
				igeom);
		return numNeighborsConnectivityGraph;
	}

	// ===================================================================
	// Purpose:		Estimates the normal of each vertex from the
	//				connectivity graph.
	// Input:		igeom - IndexdTriangle Array for which we create the
	//				Graph.
	// Output:		Vector3f[] - the estimated normals
	// ===================================================================
	public static Vector3f[] estimateNormalsFromConnectivityGraph(IndexedGeometryArray igeom) {

		// One coordinate and one normal slot per vertex, so vertex index i addresses slot i in
		// both arrays.
		Point3f[] coordinates = new Point3f[igeom.getVertexCount()];
		for (int j = 0; j < igeom.getVertexCount(); j++)
			coordinates[j] = new Point3f();
		Vector3f[] normals = new Vector3f[igeom.getVertexCount()];
		for (int i = 0; i < igeom.getVertexCount(); i++)
			normals[i] = new Vector3f();

		// Get coordinates from GA
		Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, igeom);

		// Create a bucket of new normals
		Vector3f[] newNormals = new Vector3f[coordinates.length];

		System.out.println("For this to work we need to update the geometry "
				+ "to be compatible with theMeshGraph.class datastructure.");

		// Obtain the connectivity graph structure
		MeshGraph connectivityGraph = createEuclideanMeshGraph(igeom);

		Enumeration vertexEnum = connectivityGraph.getGraphNodeEnumeration();

		while (vertexEnum.hasMoreElements()) {
			GraphNode vertex = (GraphNode) vertexEnum.nextElement();
			float[] normal = connectivityGraph.estimateNormal(vertex);

			// Pass the normals to the out container.
			int offset = vertex.getIndex();
			// The output array is indexed by the graph node's vertex index, not by visiting order.
			// A vertex with no node in the graph leaves a null entry.
			newNormals[offset] = new Vector3f();
			newNormals[offset].x = normal[0];
			newNormals[offset].y = normal[1];
			newNormals[offset].z = normal[2];

		}
		return newNormals;
	}

	// ===================================================================
	// Purpose: Segments the mesh into components by merging the
	//			components joined by curvature weighted edges.
	// Input:	passedGraph: Graph to segment.
	//			igeom.
	// Output:	Collection of the segmented components
	// ===================================================================
	public static Collection curvatureMSTSegmentation(
			MeshGraph passedGraph,
			DynamicIndexedTriangleArray igeom) {

		// Two curvature values per vertex: vertex i uses entries 2*i and 2*i+1.
		double[] vertex_principalCurvatures = igeom
				.computeCurvatures(passedGraph);

		// Placeholder for the edge points.
		int[] nodeIndices = new int[2];

		// ---------------------------------------------------------------
		// Place the edge information in a Graph structure that is sorted
		// according to the edge length. The edge length is based on the
		// principal curvatures of the edge vertices.
		// ---------------------------------------------------------------
		Map componentMap = new HashMap();
		SortedMapDigraph sortedEdgeGraph = new SortedMapDigraph();
		Collection nodes = passedGraph.getNodes();
		Iterator<MeshVertex> nodeIter = nodes.iterator();
		while (nodeIter.hasNext()) {
			MeshVertex node = (MeshVertex) nodeIter.next();

			DefaultGraphNode newNode = new DefaultGraphNode(
					node.getIndex());
			// Each mesh vertex is mirrored by a fresh node that carries its own single-vertex
			// component. Initially there is one component per vertex, and componentMap tracks the
			// ones still alive.
			sortedEdgeGraph.addNode(newNode);

			ComponentGraph newComponent = new ComponentGraph(
					node.getIndex());

			// Add the graph node to the edge graph
			newComponent.digraph.addNode(newNode);
			// Add a new component
			newNode.setContents(newComponent);
			// Keep track of the number of components
			componentMap.put(new Integer(node.getIndex()), newComponent);
		} // End of while:

		Collection edges = passedGraph.getEdges();
		Iterator<GraphEdge> edgeIter = edges.iterator();
		while (edgeIter.hasNext()) {

			GraphEdge edge = edgeIter.next();
			GraphNode[] edgeNodes = (GraphNode[]) edge.getGraphNodes();

			int index1 = ((GraphNode) edgeNodes[0]).getIndex();
			int index2 = ((GraphNode) edgeNodes[1]).getIndex();
			DefaultGraphNode[] edgeVertices = new DefaultGraphNode[2];
			// The new edge joins the mirror nodes in sortedEdgeGraph, not the nodes of
			// passedGraph, so component lookups by index below resolve to these nodes.
			edgeVertices[0] = (DefaultGraphNode) sortedEdgeGraph
					.getNode(index1);
			edgeVertices[1] = (DefaultGraphNode) sortedEdgeGraph
					.getNode(index2);
			GraphEdge newEdge = new DefaultGraphEdge(edgeVertices);

			// The length is the sum of the absolute principal curvatures
			// of both edge vertices
			float edgeLength = 0f;
			for (int i = 0; i < 2; i++) {

				nodeIndices[i] = edgeNodes[i].getIndex();
				// The edge length is the sum of four absolute curvatures. For edge (5, 6) it uses
				// entries 10, 11, 12 and 13; with values 0.2, -0.1, 0.3 and -0.4 the length is
				// 1.0. Flat regions therefore give short edges that merge first.
				edgeLength += Math
						.abs(vertex_principalCurvatures[2 * nodeIndices[i]]);
				edgeLength += Math
						.abs(vertex_principalCurvatures[2 * nodeIndices[i] + 1]);
			}
			newEdge.setLength(edgeLength);
			// Add the edge navigator to the collection of edges
			sortedEdgeGraph.addEdge(newEdge);

		}

		// Copied into a list so that merge can add or remove edges while the pass walks it.
		ArrayList<MeshEdge> edgeList = new ArrayList<MeshEdge>(
				sortedEdgeGraph.getEdges());

		// --------------------------------------------------------------------
		// Initialize the segmentatio algorithm

		boolean mergeFlag = true;

		System.out.println("There are " + edgeList.size()
				+ " edges in the initial image.");
		// The outer loop stops after M passes, or as soon as a whole pass merges nothing.
		int M = 1000;
		int mergedEdges = 1;

		// Placehoder of the MST trees
		SortedMapDigraph minTree1 = null;
		SortedMapDigraph minTree2 = null;

		// Cutoff the variable
		float parameter = 15f;
		int iter;
		int arrayIndex;
		// Start the MST segmentation algorithm.
		for (iter = 0; iter < M && mergedEdges > 0; iter++) {

			// Initialize the merged edges to 0
			mergedEdges = 0;

			for (arrayIndex = 0; arrayIndex < edgeList.size(); arrayIndex++) {

				// Obtain the next edge from the sorted edgeList.
				GraphEdge currentEdge = edgeList.get(arrayIndex++);
				// Obtain the graph nodes
				GraphNode[] edgeNodes = (GraphNode[]) currentEdge.getGraphNodes();
				// Get the index of the geometry for the given node.
				int index1 = ((GraphNode) edgeNodes[0]).getIndex();
				int index2 = ((GraphNode) edgeNodes[1]).getIndex();

				// Obtain the edge components from the supposed to
				// be connected edge nodes
				ComponentGraph component1 = (ComponentGraph) ((DefaultGraphNode) sortedEdgeGraph
						.getNode(index1)).getContents();
				// Both components are read from the node contents, so after a merge two endpoints
				// can report the same component.
				ComponentGraph component2 = (ComponentGraph) ((DefaultGraphNode) sortedEdgeGraph
						.getNode(index2)).getContents();

				// If we merged edge compute the MST for both components
				if (mergeFlag) {
					// Spanning trees are recomputed only while mergeFlag is set; otherwise the
					// trees from the previous edge are reused.
					minTree1 = component1.digraph.computeMinimumSpanningTree_Kruskal();
					minTree2 = component2.digraph.computeMinimumSpanningTree_Kruskal();
				}

				// Compute the minimum value of the difference b/t components
				float MintValue = ComponentGraph.MinimumInternalDifference(
						component1, component2, parameter, minTree1, minTree2);

				// if the current edge is smaller than the minimum internal
				// difference then we merge.
				if (currentEdge.getLength() < MintValue) {
					// We merge the component2 with component1
					mergedEdges += component1.merge(component2, edgeList,
							mergeFlag);
					// Remove the merged component from the
					// set of components
					componentMap
							.remove(new Integer(component2.getIndex()));
				}

			} // End of for-loop
			System.out.println("Iteration " + iter + " merged "
					+ mergedEdges + " edges.");
			System.out.println("There are " + edgeList.size()
					+ " edges in the segmented image.");
		} // End of merging for-loop

		// Obtain the segmented components
		Collection components = componentMap.values();
		System.out.println("There are " + components.size()
				+ " components in the segmented image.");
		return components;
	}

	public static void curvatureMSTSegmentation(
			DynamicIndexedGeometryArray dynGeom, MeshGraph passedGraph,
			ArrayList<Matrix> weightList) {

		// The geometry is by-reference: writes into updateColors only reach the screen through
		// updateData at the end.
		IndexedGeometryArray byRefGeometry = (IndexedGeometryArray) dynGeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater GeometryUpdater = dynGeom.getGeometryUpdater();
		GeometryUpdater.updateFlags = 4;

		// Colors are by reference.
		float[] updateColors = GeometryUpdater.updateColors;
		// Coordinates are by reference.
		float[] updateCoords = GeometryUpdater.updateCoords;

		// Seed point: Vertex with the highest weight.
		float maxVal = Float.MIN_VALUE;
		int maxValindex = 0;
		ArrayList vertexList = new ArrayList();
		for (int i = 0; i < weightList.size(); i++) {
			Matrix tempMatrix = weightList.get(i);
			// Each weight matrix holds the weight in data[0][0] and the vertex index in
			// data[0][1]. The seed is the vertex with the largest weight.
			if (tempMatrix.data[0][0] > maxVal) {
				maxVal = (float) tempMatrix.data[0][0];
				maxValindex = (int) tempMatrix.data[0][1];
			}

		}
		vertexList.add(new Integer(maxValindex));

		// Grow: Iterate for all the neighbors and then with vertex
		// with maximum positive value

		// get neighbors index with in a given 1st order neighbors
		int order = 1;
		int[] neighborsIndexarray1 = MeshGraph.getNodesWithinNthNeighbors(
				order, maxValindex, passedGraph);
		// find the maximum mean value of curvature
		Matrix meanCurvature = new Matrix(neighborsIndexarray1.length, 1);
		for (int i = 0; i < neighborsIndexarray1.length; i++) {

			// The seed itself is skipped; only its neighbours are scored by mean curvature, (k1 +
			// k2) / 2.
			if (neighborsIndexarray1[i] != maxValindex) {
				Matrix[] curvatureMatrices = estimateCurvature(
						neighborsIndexarray1[i], dynGeom, passedGraph);
				Matrix maxandminCurvature = curvatureMatrices[0];
				meanCurvature.data[i][0] = (maxandminCurvature.data[0][0] + maxandminCurvature.data[0][1]) / 2;
			}
		}

		// max returns {row, column}. The row indexes neighborsIndexarray1, so it maps back to a
		// vertex index.
		int[] rowcolumn = meanCurvature.max();
		int vertex = neighborsIndexarray1[rowcolumn[0]];
		vertexList.add(new Integer(vertex));
		ArrayList newaddVertex = new ArrayList();
		for (int i = 0; i < vertexList.size(); i++) {
			newaddVertex.add(vertexList.get(i));
		}

		System.out.println("vertexList" + vertexList);
		do {
			// We have some newvertex that has been added in the last iteration.
			// We grow the region from those vertex wr.t to indexArrayList.
			// Now the required indexArrayList should only have those vertex
			// which newly added.

			for (int i = 0; i < vertexList.size(); i++)
			{
				// newaddVertex is cleared per vertex, so after the loop it holds only what the
				// last vertex added, and the do-while condition depends on that.
				newaddVertex.clear();
				// get one vertex from what we already found
				int sum = 0;
				int tempvertex = (int) vertexList.get(i);
				// get its all 1st order neighbors
				int[] neighborsIndexarray = MeshGraph
						.getNodesWithinNthNeighbors(order, tempvertex,
								passedGraph);

				for (int j = 0; j < neighborsIndexarray.length; j++) {
					if (vertexList.contains(neighborsIndexarray[j])) {
						sum++;

					} // End of if

				} // end of for loop

				// A region vertex with fewer than 4 neighbours inside the region counts as
				// frontier and is grown from. Growth ends once the checked vertex has at least 4
				// in-region neighbours.
				if (sum < 4) {
					newaddVertex.add(new Integer(tempvertex));
				}

			}// end of for loop

			if (newaddVertex.size() != 0) {
				for (int j = 0; j < newaddVertex.size(); j++) {
					int[] neighborsIndexarray2 = MeshGraph
							.getNodesWithinNthNeighbors(order, (Integer
									.parseInt(newaddVertex.get(j).toString())),
									passedGraph);
					Matrix meanCurvature1 = new Matrix(
							neighborsIndexarray2.length, 1);
					for (int k = 0; k < neighborsIndexarray2.length; k++) {
						// check to make it confirm that it this is not taken
						// yet
						if (!vertexList.contains(neighborsIndexarray2[k])) {
							Matrix[] curvatureMatrices = estimateCurvature(
									neighborsIndexarray2[k], dynGeom,
									passedGraph);
							Matrix maxandminCurvature = curvatureMatrices[0];
							meanCurvature1.data[k][0] = (maxandminCurvature.data[0][0] + maxandminCurvature.data[0][1]) / 2;

						} else {
							// Neighbours already in the region score 0, so the maximum favours an
							// untaken neighbour with positive mean curvature.
							meanCurvature1.data[k][0] = 0;
						}

					} // end of for loop
					int[] rowandcolumn = meanCurvature1.max();
					int vertex1 = neighborsIndexarray2[rowandcolumn[0]];
					// One vertex is added per frontier vertex on each pass. vertexList grows
					// during the outer for loop, so new vertices are also checked in the same
					// pass.
					vertexList.add(vertex1);
				}

			} // Enf if

		} while (newaddVertex.size() != 0);

		// Color the region vertices white.

		Color3f pointColor = new Color3f(1.0f, 1.0f, 1.0f);
		// Update the color of each vertex.
		for (int i = 0; i < vertexList.size(); i++) {

			// Colors are packed 3 floats per vertex: vertex 7 writes entries 21, 22 and 23.
			updateColors[(3 * Integer.parseInt(vertexList.get(i).toString())) + 0] = pointColor.x;
			updateColors[(3 * Integer.parseInt(vertexList.get(i).toString())) + 1] = pointColor.y;
			updateColors[(3 * Integer.parseInt(vertexList.get(i).toString())) + 2] = pointColor.z;
		}

		// Pushes the modified by-reference arrays through the updater so Java3D re-reads them.
		byRefGeometry.updateData(GeometryUpdater);

	}

	// ===================================================================
	// Purpose:		Match coordinates with a particular vertex
	// Input:		igeom, qvertex
	// Output:		int - index of the matching vertex, or -1
	// ===================================================================
	public static int searchforVertex(IndexedGeometryArray igeom,
			Point3f qvertex) {

		Point3f[] coordinates = new Point3f[igeom.getVertexCount()];
		for (int j = 0; j < igeom.getVertexCount(); j++)
			coordinates[j] = new Point3f();

		// Get coordinates from GA
		Java3DGeometryUtils.universalGetCoordinates(coordinates, igeom);
		// Iterator through all the vertices
		for (int i = 0; i < coordinates.length; i++) {
			// Vertices are matched per component within 1e-6. The first matching index wins, and
			// -1 means no vertex is that close.
			if (coordinates[i].epsilonEquals(qvertex, 0.000001f)) {
				return i;
			}// end of if
		}// end of for

		return -1;
	}

	// ===================================================================
	// Purpose:		Convert an IndexedLineArray Geometry into a ball and
	//				stick model
	// Input:		igeom (IndexedLineArray)
	// Output:		BranchGroup
	// ===================================================================
	public static BranchGroup convertIndexedLineArrayToBallAndStickModel(
			IndexedGeometryArray igeom) {
		new DynamicShape3D();

		// Packed arrays, 3 floats per vertex, indexed by vertex number times 3.
		float[] coordArray = new float[3 * igeom.getVertexCount()];
		igeom.getCoordinates(0, coordArray);

		float[] normArray = new float[3 * igeom.getVertexCount()];
		igeom.getNormals(0, normArray);

		// Line-array indices come in pairs; each pair is one stick.
		int[] edgeIndices = new int[igeom.getIndexCount()];
		igeom.getCoordinateIndices(0, edgeIndices);

		// Obtain the ball and stick model of this geometry.
		return generateBallAndStickModel(coordArray, normArray, edgeIndices, 0.3f, new Color3f(1.0f, 0f, 0f));
	}

	// TODO ATTN: Need to Optimize!
	public static BranchGroup generateBallAndStickModel(float[] coordArray,
			float[] normArray, int[] edgeIndices, float cylinerScale,
			Color3f color) {

		float ballSize = 0.1f;
		float scale = cylinerScale;
		// The radius scales linearly: a scale of 0.3 gives 0.015 * 0.3 / 10 = 0.00045.
		float cylinderRadius = 0.015f * scale / 10;
		return MeshAlgorithms.generateBallAndStickModel(coordArray, normArray,
				edgeIndices, ballSize, cylinderRadius, color);
	}

	// TODO Optimize Cylinder Rendering.
	/**
	 * Generate a ball and stick model.
	 * 
	 * @param coordArray
	 * @param normArray
	 * @param edgeIndices
	 * @param ballSize
	 * @param cylinderRadius
	 * @param cylinderColor
	 * @return
	 */
	public static BranchGroup generateBallAndStickModel(float[] coordArray,
			float[] normArray, int[] edgeIndices, float ballSize,
			float cylinderRadius,
			Color3f cylinderColor) {

		Point3d endPointA = new Point3d();
		Point3d endPointB = new Point3d();
		Point3d midPoint = new Point3d();
		Vector3d normA = new Vector3d();
		Vector3d normB = new Vector3d();
		Vector3d midNorm = new Vector3d();
		Vector3d edgeDirection = new Vector3d();

		BranchGroup ballAndStickBG = new BranchGroup();

		// Generate the default Appearance and Material of the cylinder.
		Material m = new Material();
		Appearance a = new Appearance();
		// Set the Appeareance of the scene graph node.
		Java3DUtils.setStandardPermissions(a);

		RenderingAttributes ra = new RenderingAttributes();
		ra.setCapability(5);
		ra.setCapability(6);
		a.setRenderingAttributes(ra);
		a.setCapability(12);
		a.setCapability(13);

		// Use the default cylinder color when none is given
		if (cylinderColor == null) {
			// A null color falls back to the shared default, so every stick still gets a lit
			// material.
			cylinderColor = AxisAlignmentMethods.DEFAULT_CYLINDER_COLOR3F;
		}
		m.setAmbientColor(cylinderColor);
		m.setDiffuseColor(cylinderColor);
		m.setSpecularColor(cylinderColor);
		m.setLightingEnable(true);

		a.setMaterial(m);

		// Indices are consumed two at a time; every pair becomes one cylinder sharing appearance
		// a.
		for (int edgeIndex = 0; edgeIndex < edgeIndices.length; edgeIndex += 2) {

			endPointA.x = coordArray[(edgeIndices[edgeIndex] * 3) + 0];
			endPointA.y = coordArray[(edgeIndices[edgeIndex] * 3) + 1];
			endPointA.z = coordArray[(edgeIndices[edgeIndex] * 3) + 2];

			endPointB.x = coordArray[(edgeIndices[edgeIndex + 1] * 3) + 0];
			endPointB.y = coordArray[(edgeIndices[edgeIndex + 1] * 3) + 1];
			endPointB.z = coordArray[(edgeIndices[edgeIndex + 1] * 3) + 2];

			normA.x = normArray[(edgeIndices[edgeIndex] * 3) + 0];
			normA.y = normArray[(edgeIndices[edgeIndex] * 3) + 1];
			normA.z = normArray[(edgeIndices[edgeIndex] * 3) + 2];

			normB.x = normArray[(edgeIndices[edgeIndex + 1] * 3) + 0];
			normB.y = normArray[(edgeIndices[edgeIndex + 1] * 3) + 1];
			normB.z = normArray[(edgeIndices[edgeIndex + 1] * 3) + 2];

			midNorm.add(normA, normB);
			midNorm.scale(0.5);

			// Direction from B to A. Its length becomes the cylinder height and its orientation
			// the cylinder axis.
			edgeDirection.sub(endPointA, endPointB);

			// Get the mid point of the cylinder
			midPoint.add(endPointA, endPointB);
			midPoint.scale(0.5);

			Vector3d offDir = new Vector3d();
			// The offset is perpendicular to both the edge and the averaged normal. Scaled by 2 *
			// ballSize, it shifts the midpoint sideways off the surface line.
			offDir.cross(edgeDirection, midNorm);

			// transform the mid point with a 3D
			Transform3D trans = new Transform3D();
			offDir.scale(ballSize * 2);
			trans.setTranslation(offDir);

			trans.transform(midPoint);

			double edgeLength = edgeDirection.length();
			// Java3D builds the cylinder centred on the origin along the y axis, so it must be
			// rotated onto edgeDirection and moved to midPoint.
			Cylinder cylinder = new Cylinder(cylinderRadius, (float) edgeLength);
			cylinder.setCapability(64);
			cylinder.getShape(Cylinder.BODY).setCapability(15);
			cylinder.getShape(Cylinder.TOP).setCapability(15); 
			cylinder.getShape(Cylinder.BOTTOM).setCapability(15);
			cylinder.setAppearance(a); // Set the default appearance of the
										// model

			TransformGroup cylinderTGroup = new TransformGroup();
			cylinderTGroup.setCapability(17);
			cylinderTGroup.setCapability(18);

			// Compute the axis transformation that needs to be applied to the
			// default cyliner
			Transform3D t3d = computeCylinderToAxisTransformation(midPoint,
					edgeDirection);
			// Set the new transfrorm to the transform group.
			cylinderTGroup.setTransform(t3d);

			// Attach the cylinder to this transform group.
			cylinderTGroup.addChild(cylinder);

			// Add the cylinder to the branch group.
			ballAndStickBG.addChild(cylinderTGroup);

		} // End of For vertex

		return ballAndStickBG;
	}

	// ===================================================================
	// Purpose:		Computes the 3D transformation required to map
	//				the base cylinder Object (y-axis aligned)
	//				into the given direction (e.g. X-axis aligned).
	// Input:		location - Locaton of the center of the
	//				ball and stick model cylinder.
	//				direction - Direction of the ball and stick
	//				model cylinder.
	// Output:		Transform3D
	// ===================================================================
	public static Transform3D computeCylinderToAxisTransformation(
			Point3d location, Vector3d direction) {

		// The Cylinder axis has been aligned to the world Y-axis
		Vector3d[] normalAB = new Vector3d[2];
		// The reference axis is +y because that is the axis Cylinder is built along.
		normalAB[1] = new Vector3d(0, 1, 0);
		// The direction of the cylinder
		normalAB[0] = direction;

		// Create the normal from B to A for the cross product
		Vector3d normalB = new Vector3d(normalAB[1].x, normalAB[1].y,
				normalAB[1].z);
		// Copies are used, so the cross product below does not alter the caller's direction
		// vector.
		Vector3d normalA = new Vector3d(normalAB[0].x, normalAB[0].y,
				normalAB[0].z);

		Point3d ptAB[] = new Point3d[2];
		ptAB[1] = new Point3d(0, 0, 0);
		// Temporally place it at the origin of world coords.
		ptAB[0] = location;

		// Declararing the rotational vector
		Vector3d rotationAxis = new Vector3d();
		// Obtain the angle of rotation
		double angle = normalB.angle(normalA);

		// Compute the cross product of normals.
		rotationAxis.cross(normalB, normalA);
		// Normalize the length and magnitude of the resulting vector.
		rotationAxis.normalize();

		// Create the axis-angle rotation
		AxisAngle4d arotation = new AxisAngle4d(rotationAxis, angle);

		// Create a quaternion version of the rotation axis and normalize the
		// this quaterion for sure.
		Quat4d qrotation = new Quat4d();
		qrotation.set(arotation);
		// Normalising guards against rounding drift before the rotation is installed.
		qrotation.normalize();

		// The AxisAngle4d class grants us the use of a rotation
		// Transformation. We create a new transformation
		Transform3D T3D = new Transform3D();
		// Starting from identity ensures no prior scale or translation leaks into the result.
		T3D.setIdentity();
		T3D.setRotation(qrotation);
		// Rotate the origin point
		T3D.transform(ptAB[1]);
		// Rotating the origin leaves it at the origin, so the translation equals location: the
		// cylinder centre lands on the midpoint.
		Vector3d translation = new Vector3d(ptAB[0].x - ptAB[1].x, ptAB[0].y
				- ptAB[1].y, ptAB[0].z - ptAB[1].z);
		T3D.setTranslation(translation);

		return T3D;
	}

	// Create a textured plane through the four given corner points.
	public static Shape3D createPlaneGeometry(Point3f A, Point3f B, Point3f C,
			Point3f D) {

		Shape3D newshape = new DynamicShape3D();

		// Create the plane from the given corner points.
		QuadArray plane = new QuadArray(4, QuadArray.COORDINATES
				| QuadArray.NORMALS | QuadArray.TEXTURE_COORDINATE_2);

		// Draw the plane in ccw direction.
		plane.setCoordinate(0, A);
		plane.setCoordinate(1, B);
		plane.setCoordinate(2, C);
		plane.setCoordinate(3, D);

		TexCoord2f[] tex = new TexCoord2f[4];
		// Texture corners are A top-left, B top-right, C bottom-right and D bottom-left, so the
		// image spans the quad in A-B-C-D order.
		tex[0] = new TexCoord2f(0.0f, 1.0f);
		tex[1] = new TexCoord2f(1.0f, 1.0f);
		tex[2] = new TexCoord2f(1.0f, 0.0f);
		tex[3] = new TexCoord2f(0.0f, 0.0f);

		plane.setTextureCoordinates(0, 0, tex);

		// Compute the plane vectors A-B and C-B
		Vector3f a = new Vector3f(A.x - B.x, A.y - B.y, A.z - B.z);
		Vector3f b = new Vector3f(C.x - B.x, C.y - B.y, C.z - B.z);

		// Compute the cross product of the vectors to get the normal of the
		// plane.
		Vector3f n = new Vector3f();
		// The normal is (C-B) x (A-B). For A=(0,1,0), B=(0,0,0), C=(1,0,0) it gives (1,0,0) x
		// (0,1,0) = (0,0,1). Swapping the operands flips the lit side.
		n.cross(b, a);
		n.normalize();

		// All four corners share one normal, so the quad is shaded flat; this assumes the four
		// points lie in one plane.
		plane.setNormal(0, n);
		plane.setNormal(1, n);
		plane.setNormal(2, n);
		plane.setNormal(3, n);

		Java3DUtils.setStandardPermissions(newshape);

		if (plane != null) {

			plane.setCapability(18);
			plane.setCapability(8);
			plane.setCapability(0);
			plane.setCapability(4);

			newshape.setGeometry(plane);
		}// End of if plane != null

		return newshape;
	}

}
