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
import graph.DijkstraEngine;
import graph.GeometryGraphNode;
import graph.NumNeighborsGraphNode;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.TriangleArray;
import graph.GraphFace;
import javax.media.j3d.Geometry;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeSet;
import javax.media.j3d.IndexedQuadArray;
import javax.vecmath.Tuple3f;
import alignment.AlignmentInterface;
import app.RenderFrame;
import app.Renderer;
import math.ImplicitPolynomial;
import datastructures.j3d.surface.Model3D;

/**
 * Static helpers that build graphs over an indexed mesh and trace shortest paths on them, resample
 * a triangle mesh into points, and apply Laplacian smoothing. The path extractors return null
 * whenever no path of two or more vertices can be built.
 *
 * Geometry algorithms on triangle meshes,
 * using the graph data structure to compute geometry properties.
 */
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
			MeshVertex node = nodeIter.next();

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
			GraphNode[] edgeNodes = edge.getGraphNodes();

			int index1 = edgeNodes[0].getIndex();
			int index2 = edgeNodes[1].getIndex();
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
				GraphEdge currentEdge = edgeList.get(arrayIndex);
				// Obtain the graph nodes
				GraphNode[] edgeNodes = currentEdge.getGraphNodes();
				// Get the index of the geometry for the given node.
				int index1 = edgeNodes[0].getIndex();
				int index2 = edgeNodes[1].getIndex();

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
				if (component1 != component2 && currentEdge.getLength() < MintValue) {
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
		IndexedGeometryArray byRefGeometry = dynGeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater GeometryUpdater = dynGeom.getGeometryUpdater();
		GeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;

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
		ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_READ);
		ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
		a.setRenderingAttributes(ra);
		a.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
		a.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);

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
			cylinder.setCapability(Cylinder.ENABLE_APPEARANCE_MODIFY);
			cylinder.getShape(Cylinder.BODY).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			cylinder.getShape(Cylinder.TOP).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE); 
			cylinder.getShape(Cylinder.BOTTOM).setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			cylinder.setAppearance(a); // Set the default appearance of the
										// model

			TransformGroup cylinderTGroup = new TransformGroup();
			cylinderTGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			cylinderTGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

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

			plane.setCapability(QuadArray.ALLOW_INTERSECT);
			plane.setCapability(QuadArray.ALLOW_COUNT_READ);
			plane.setCapability(QuadArray.ALLOW_COORDINATE_READ);
			plane.setCapability(QuadArray.ALLOW_NORMAL_READ);

			newshape.setGeometry(plane);
		}// End of if plane != null

		return newshape;
	}



  /** Extracts a break curve between two vertices as the shortest path
   *  on the geometric connectivity graph of the geometry.
   *
   *  @param igeom      Input geometry.
   *  @param start_vertex A starting point
   *  @param end_vertex An ending point
   *
   */
  public static Shape3D extractBreakCurve(IndexedGeometryArray igeom,
      Point3f start_vertex, Point3f end_vertex) {

    // Only geometry with faces is accepted. Point and line arrays have no faces from which to
    // derive the graph weights, so they are rejected before any vertex search.
    if (igeom instanceof IndexedPointArray || igeom instanceof IndexedLineArray) {
      System.out.println("Cannot compute geometric values on a point or line geometry.");
      return null;
    }

    // find the indices of the starting and ending vertex
    int start_index;
    // A negative result means the point was not found among the vertices, and the method gives up
    // with null.
    if ((start_index = searchforVertex( igeom, start_vertex )) < 0) {
      return null;
    }

    int end_index;
    if (( end_index = searchforVertex( igeom, end_vertex )) < 0) {
      return null;
    }

    System.out.println("Found vertex indices as start = " + start_index + " end = " + end_index);

    System.out.println( "Initializing graph for break curve computation." );
    // The graph nodes are indexed like the geometry's vertices, so the vertex indices found above
    // can be passed directly to getNode.
    MeshGraph geometricConnectivityGraph = createGeometricConnectivityGraph(igeom);

    //
    // Start and end node to use in Dijkstra
    // 
    System.out.println( "Starting Dijkstra's algorithm." );
    DijkstraEngine dijkstra_algorithm = new DijkstraEngine(geometricConnectivityGraph);

    dijkstra_algorithm.execute(geometricConnectivityGraph.getNode(start_index),
        geometricConnectivityGraph.getNode(end_index));

    // The list of nodes and coordinates forming the shortest path
    List path_idxs = new ArrayList();
    List path_coordinates_list = new ArrayList();
    List path_normals_list = new ArrayList();

    // Make arrays of coordinates and normals for the geometry
    Point3f[] coordinates = new Point3f[igeom.getVertexCount()];
    // The arrays are filled with fresh objects first because universalGetCoordinates writes into
    // the existing elements.
    for( int j=0; j<igeom.getVertexCount(); j++ ) coordinates[j] = new Point3f();
    Vector3f[] normals = new Vector3f[igeom.getVertexCount()];
    for( int i=0; i<igeom.getVertexCount(); i++ ) normals[i] = new Vector3f();

    Java3DGeometryUtils.universalGetCoordinates( coordinates, normals, igeom);

    // This walks predecessor links backwards from the end node. The path is therefore ordered end
    // to start, and the walk stops at the first node with no predecessor.
    for ( GeometryGraphNode city = (GeometryGraphNode)geometricConnectivityGraph.getNode(end_index);
        city != null;
        city = (GeometryGraphNode) dijkstra_algorithm.getPredecessor(city)) {
      path_idxs.add(city);
      // The Point3f objects from the coordinate array are stored as they are, not copied. The path
      // arrays below share them with that array.
      path_coordinates_list.add( coordinates[city.getIndex()] );
      path_normals_list.add( normals[city.getIndex()] );
      System.out.println( "Added node " + city.getIndex() + " to route on shortest path" );
    }
    
    // A one-entry path has no segment to draw, for example when the start and end points resolve
    // to the same vertex, so null is returned instead of a shape.
    if( path_coordinates_list.size() == 1 ) {
      return( null );
    }
    
    // Make a list of the path coordinates for the new geometry
    Point3f[] path_coordinates = new Point3f[path_coordinates_list.size()];
    // The normals array has the same length as the coordinates, so the two setters below cover the
    // same vertex range.
    Vector3f[] path_normals = new Vector3f[path_normals_list.size()];
    for( int i=0; i<path_coordinates_list.size(); i++ ) {
      path_coordinates[i] = (Point3f) path_coordinates_list.get(i);
      System.out.println( "Adding coordinate " + i + " to path it's location is " + path_coordinates[i] );
    }          
    for( int i=0; i<path_normals_list.size(); i++ ) {
      path_normals[i] = (Vector3f) path_normals_list.get(i);
    }          
    
    // Normals are requested alongside coordinates because setNormals is called on the new array.
    int geometryFlags = IndexedGeometryArray.COORDINATES | IndexedGeometryArray.NORMALS;
    GeometryArray breakpoints = Java3DGeometryUtils.createGeometryArray(Java3DGeometryUtils.POINT_ARRAY,
        path_coordinates.length, geometryFlags);
    breakpoints.setCoordinates(0, path_coordinates);
    breakpoints.setNormals(0, path_normals);

    Shape3D newshape3D = new DynamicShape3D();
    newshape3D.setGeometry(breakpoints);
    Appearance a = new Appearance();
    PointAttributes pta = new PointAttributes();
    pta.setPointSize( 1.0f );
    // The point-size read and write capabilities let the size be changed after the shape is live.
    pta.setCapability( PointAttributes.ALLOW_SIZE_WRITE );
    pta.setCapability( PointAttributes.ALLOW_SIZE_READ );
    a.setCapability( Appearance.ALLOW_POINT_ATTRIBUTES_WRITE );
    a.setCapability( Appearance.ALLOW_POINT_ATTRIBUTES_READ );
    a.setPointAttributes( pta );

    newshape3D.setAppearance(a);
    // Permissions are set last, once geometry and appearance are both attached.
    Java3DUtils.setStandardPermissions(newshape3D);

    return newshape3D;
  }

  /** Extracts a curve between two vertices as the shortest path on a graph
   *  weighted by the number of neighbors of each vertex.
   *
   *
   *  @param igeom      Input geometry.
   *  @param start_vertex A starting point
   *  @param end_vertex An ending point
   *
   */
  public static Shape3D extractMinNumberNeighborsCurve(IndexedGeometryArray igeom,
      Point3f start_vertex, Point3f end_vertex) {

    if (igeom instanceof IndexedPointArray || igeom instanceof IndexedLineArray) {
      System.out.println("Cannot compute geometric values on a point or line geometry.");
      return null;
    }

    // find the indices of the starting and ending vertex
    int start_index;
    if ((start_index = searchforVertex( igeom, start_vertex )) < 0) {
      System.out.println("Could not find starting point.");
      return null;
    }

    int end_index;
    if (( end_index = searchforVertex( igeom, end_vertex )) < 0) {
      System.out.println("Could not find ending point.");
      return null;
    }

    System.out.println("Found vertex indices as start = " + start_index + " end = " + end_index);

    System.out.println( "Initializing graph for NumNeighbor min path computation." );
    // Edges in this graph are weighted by the vertex neighbor counts, so the shortest path prefers
    // vertices with fewer neighbors rather than shorter distance.
    MeshGraph numNeighborsConnectivityGraph = createNumNeighborsConnectivityGraph(igeom);

    //
    // Start and end node to use in Dijkstra
    // 
    System.out.println( "Starting Dijkstra's algorithm." );
    DijkstraEngine dijkstra_algorithm = new DijkstraEngine(numNeighborsConnectivityGraph);

    dijkstra_algorithm.execute(numNeighborsConnectivityGraph.getNode(start_index),
        numNeighborsConnectivityGraph.getNode(end_index));

    // The list of nodes and coordinates forming the shortest path
    List path_idxs = new ArrayList();
    List path_coordinates_list = new ArrayList();
    List path_normals_list = new ArrayList();

    // Make arrays of coordinates and normals for the geometry
    Point3f[] coordinates = new Point3f[igeom.getVertexCount()];
    for( int j=0; j<igeom.getVertexCount(); j++ ) coordinates[j] = new Point3f();
    Vector3f[] normals = new Vector3f[igeom.getVertexCount()];
    for( int i=0; i<igeom.getVertexCount(); i++ ) normals[i] = new Vector3f();

    Java3DGeometryUtils.universalGetCoordinates( coordinates, normals, igeom);

    // The walk is the same as in extractBreakCurve: it starts at the end node and follows
    // predecessors back to the start.
    for ( NumNeighborsGraphNode city = (NumNeighborsGraphNode)numNeighborsConnectivityGraph.getNode(end_index);
        city != null;
        city = (NumNeighborsGraphNode) dijkstra_algorithm.getPredecessor(city)) {
      path_idxs.add(city);
      path_coordinates_list.add( coordinates[city.getIndex()] );
      path_normals_list.add( normals[city.getIndex()] );
      System.out.println( "Added node " + city.getIndex() + " to route on shortest path" );
    }

    if( path_coordinates_list.size() == 1 ) {
      return( null );
    }
    
    // Make a list of the path coordinates for the new geometry
    Point3f[] path_coordinates = new Point3f[path_coordinates_list.size()];
    Vector3f[] path_normals = new Vector3f[path_normals_list.size()];
    for( int i=0; i<path_coordinates_list.size(); i++ ) {
      path_coordinates[i] = (Point3f) path_coordinates_list.get(i);
      System.out.println( "Adding coordinate " + i + " to path it's location is " + path_coordinates[i] );
    }          
    for( int i=0; i<path_normals_list.size(); i++ ) {
      path_normals[i] = (Vector3f) path_normals_list.get(i);
    }          

    int geometryFlags = IndexedGeometryArray.COORDINATES | IndexedGeometryArray.NORMALS;
    GeometryArray breakpoints = Java3DGeometryUtils.createGeometryArray(Java3DGeometryUtils.POINT_ARRAY,
        path_coordinates.length, geometryFlags);
    breakpoints.setCoordinates(0, path_coordinates);
    breakpoints.setNormals(0, path_normals);

    Shape3D newshape3D = new DynamicShape3D();
    newshape3D.setGeometry(breakpoints);
    Appearance a = new Appearance();
    PointAttributes pta = new PointAttributes();
    pta.setPointSize( 1.0f );
    pta.setCapability( PointAttributes.ALLOW_SIZE_WRITE );
    pta.setCapability( PointAttributes.ALLOW_SIZE_READ );
    a.setCapability( Appearance.ALLOW_POINT_ATTRIBUTES_WRITE );
    a.setCapability( Appearance.ALLOW_POINT_ATTRIBUTES_READ );
    a.setPointAttributes( pta );

    newshape3D.setAppearance(a);
    Java3DUtils.setStandardPermissions(newshape3D);

    return newshape3D;
  }


  /** Compute a geodesic curve between (approximately) two points on a geometry.
   *  The basic algorithm will be to make a graph out of the geometry and compute
   *  the shortest path between two graph nodes.  The approximate answer returned
   *  will be a shape3D holding the path coordinates.
   *
   *  @param igeom      Input geometry.
   *  @param start_vertex A starting point
   *  @param end_vertex An ending point
   *
   */
  public static Shape3D extractGeodesicCurve(IndexedGeometryArray igeom,
      Point3f start_vertex, Point3f end_vertex) {

    if (igeom instanceof IndexedPointArray ||
        igeom instanceof IndexedLineArray) {
      System.out.println("Cannot compute geometric values on a point or line geometry.");
      return( null );
    }

    //
    // Find approximate indices of starting and ending vertex
    // 
    int start_index;
    if (( start_index = searchforVertex( igeom, start_vertex)) < 0) {
      return( null );
    }
    int end_index;
    if (( end_index = searchforVertex( igeom, end_vertex)) < 0) {
      return( null );
    }

    System.out.println("Found vertex indices as start = " + start_index + " end = " + end_index);

    //
    // Initialize the graph
    //
    System.out.println( "Initializing graph for geodesic computation." );
    // Edges in this graph carry Euclidean lengths, so the shortest path approximates a geodesic
    // along the surface.
    MeshGraph connectivityGraph = createEuclideanMeshGraph(igeom);

    // This returns null if the graph is smaller than either found index.
    if (connectivityGraph.size() < start_index || connectivityGraph.size() < end_index) {
      return null;
    }
      
    // 
    // Start Dijkstra's algorithm 
    // 
    System.out.println( "Starting Dijkstra's algorithm." );
    DijkstraEngine dijkstra_algorithm = new DijkstraEngine(connectivityGraph);

    dijkstra_algorithm.execute(connectivityGraph.getNode(start_index),
        connectivityGraph.getNode(end_index));
    //
    // Query it for the list of nodes that represent the shortest path
    //
    List path_idxs = new ArrayList();
    List path_coordinates_list = new ArrayList();

    Point3f[] coordinates = new Point3f[igeom.getVertexCount()];
    for( int j=0; j<igeom.getVertexCount(); j++ ) coordinates[j] = new Point3f();    
    
    // Only coordinates are read here. The resulting shape carries no normals, which matches the
    // COORDINATES-only flags below.
    Java3DGeometryUtils.universalGetCoordinates(coordinates, igeom);

    for (GraphNode city = connectivityGraph.getNode(end_index);
        city != null;
        city = dijkstra_algorithm.getPredecessor(city)) {
      path_idxs.add(city);
      path_coordinates_list.add( coordinates[city.getIndex()] );
      System.out.println( "Added node " + city.getIndex() + " to route on shortest path" );
    }
    
    if( path_coordinates_list.size() == 1 ) {
      return( null );
    }
    
    // Make a list of the path coordinates for the new geometry
    Point3f[] path_coordinates = new Point3f[path_coordinates_list.size()];
    for( int i=0; i<path_coordinates_list.size(); i++ ) {
      path_coordinates[i] = (Point3f) path_coordinates_list.get(i);
      System.out.println( "Adding coordinate " + i + " to path it's location is " + path_coordinates[i] );
    }          

    int geometryFlags = IndexedGeometryArray.COORDINATES;
    GeometryArray breakpoints = Java3DGeometryUtils.createGeometryArray(Java3DGeometryUtils.POINT_ARRAY,
        path_coordinates.length, geometryFlags);
    breakpoints.setCoordinates(0, path_coordinates);

    Shape3D newshape3D = new DynamicShape3D();
    newshape3D.setGeometry(breakpoints);
    Appearance a = new Appearance();
    PointAttributes pta = new PointAttributes();
    pta.setPointSize( 1.0f );
    pta.setCapability( PointAttributes.ALLOW_SIZE_WRITE );
    pta.setCapability( PointAttributes.ALLOW_SIZE_READ );
    a.setCapability( Appearance.ALLOW_POINT_ATTRIBUTES_WRITE );
    a.setCapability( Appearance.ALLOW_POINT_ATTRIBUTES_READ );
    a.setPointAttributes( pta );

    newshape3D.setAppearance(a);
    Java3DUtils.setStandardPermissions(newshape3D);

    return newshape3D;
  }


  /** Resamples a mesh defined by a triangle array geometry into a new
   *   point dataset.  The number of sampled points for
   *  a given triangle are given by the equation:
   *
   *   NUM_DESIRED_SAMPLES * ( AREA(tri) / AVERAGE_AREA )
   *
   *   There is a limit on the maximum number of points sampled per triangle.
   *   If we go over this maximum, the desired number of samples will not be
   *   truly met.
   * 
   *
   *  @param mesh               Input TriangleArray to use as the source mesh 
   *
   *  @param numtrisamples      Approximate number of samples desired per triangle.
   *  @param method             Method to create new point set
   *                                      0 = random barycentric weighted averages of the corners
   *                                      1 = stepping along the triangle's height and base
   *
   */
  public static Shape3D oversampleMesh(TriangleArray mesh, int numtrisamples, int method) {

    // The generator is unseeded, so method 0 produces a different point set on every call.
    Random rnd = new Random();

    // Create output shape
    Shape3D newshape3D = new DynamicShape3D();

    // Get list of coordinates, etc
    Point3d[] coordinates = new Point3d[mesh.getVertexCount()];
    Vector3f[] normals = new Vector3f[mesh.getVertexCount()];

    // This caps the samples per triangle so one very large triangle cannot dominate the output.
    // For example, numtrisamples = 5 gives a cap of 50.
    final int MAXTRISAMPLES = numtrisamples*10; // Do not allow a triangle to have more than this multiple 
    // of the number of desired samples
    int numtris = mesh.getVertexCount()/3;

    // Make arrays of coordinates and normals for the geometry
    for ( int j=0; j<mesh.getVertexCount(); j++ ) {
      coordinates[j] = new Point3d();
      normals[j] = new Vector3f();
    }

    Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, mesh);

    // Calculate the area of each triangle "i"  and store as an array of "area[i]"  for triangle 0...(numtris-1)
    Vector3d edge1 = new Vector3d();
    Vector3d edge2 = new Vector3d();

    double[] area = new double[numtris];
    int tri = 0;
    int ptidx = 0;
    double avg_area = 0.0;
    
    // The triangle area is half the length of the cross product of two edges from the first
    // corner. For example, edges (1,0,0) and (0,1,0) give a cross length of 1 and an area of 0.5.
    while( tri<numtris ) {
      edge1.set(coordinates[ptidx]);
      edge2.set(coordinates[ptidx]);
      edge1.sub(coordinates[ptidx+1]);
      edge2.sub(coordinates[ptidx+2]);
      edge1.cross(edge1, edge2); // Cross product
      area[tri] = 0.5*edge1.length();
      avg_area += area[tri];	
      tri++;
      ptidx+=3;
    }
    // With no triangles this division has no effect on the output, because every loop below runs
    // zero times.
    avg_area /= numtris;

    // this array stores the number of samples to make in each triangle
    int[] trisamples = new int[numtris];

    int totalsamples = 0;
    for( int tri1=0; tri1<numtris; tri1++ ) {
      // Samples scale with the triangle's area relative to the average, and the cast truncates.
      // For example, numtrisamples = 10 with an area twice the average gives 20 samples. A
      // triangle under a tenth of the average area gives 0.
      trisamples[tri1] = (int) (numtrisamples*area[tri1]/avg_area);
      if(trisamples[tri1] > MAXTRISAMPLES )
        trisamples[tri1] = MAXTRISAMPLES;
      totalsamples += trisamples[tri1];
    }
    //number of sample points per triangle should already be set above
    Vector samplepointvec = new Vector();
    Vector samplenormvec = new Vector();
    Vector3f tmpnorm = new Vector3f();

    if( method == 0 ) { // Random barycentric sampling
      // Sizing these arrays to MAXTRISAMPLES is enough because every trisamples entry was clamped
      // to that value above.
      double alpha[] = new double[MAXTRISAMPLES],
      beta[] = new double[MAXTRISAMPLES],
      gamma[] = new double[MAXTRISAMPLES];

      Point3d tpt = new Point3d();
      tri = 0;
      ptidx = 0;

      while (tri<numtris) {
        for( int j = 0; j < trisamples[tri]; j++ ) {
          double sumvals = 0;
          alpha[j] = rnd.nextDouble();
          beta[j] = rnd.nextDouble();
          gamma[j] = rnd.nextDouble();
          // Dividing by the sum makes the three weights add to 1. Each sample is then a convex
          // combination of the corners and lies inside the triangle.
          sumvals = alpha[j]+beta[j]+gamma[j];
          alpha[j]/=sumvals;
          beta[j]/=sumvals;
          gamma[j]/=sumvals;
        }
        for( int j = 0; j < trisamples[tri]; j++ ) {
          // Every sample takes the normal of the triangle's first corner. No interpolation is
          // done.
          tmpnorm = new Vector3f(normals[ptidx]);
          tpt.set(coordinates[ptidx]); tpt.scale(alpha[j]);
          Point3d nsample = new Point3d(tpt);
          tpt.set(coordinates[ptidx+1]); tpt.scale(beta[j]);
          nsample.add(tpt);
          tpt.set(coordinates[ptidx+2]); tpt.scale(gamma[j]);
          nsample.add(tpt);
          samplepointvec.add(nsample);
          samplenormvec.add(new Vector3f(normals[ptidx]));         
        }

        tri++;
        ptidx+=3;
      }
    }
    if( method == 1 ) { // Step along height and base
      Vector3d heightvec = new Vector3d();
      Vector3d basevec = new Vector3d();
      double pct; 
      double h,b;
      Point3d tmp = new Point3d();

      tri = 0;
      ptidx = 0;
      while(tri<numtris) {
        // The height vector runs from corner 1 to the midpoint of corners 0 and 2. Corner 1 acts
        // as the apex, and the base runs from corner 2 to corner 0.
        heightvec.set(coordinates[ptidx]);
        heightvec.add(coordinates[ptidx+2]);
        heightvec.scale(0.5);
        heightvec.sub(coordinates[ptidx+1]); 
        basevec.set(coordinates[ptidx]);
        basevec.sub(coordinates[ptidx+2]); 
        double base = basevec.length();
        double height = heightvec.length();

        basevec.normalize();
        heightvec.normalize();

        // The apex is always added, so in this method each triangle contributes at least one
        // point, even when its sample count is 0.
        samplepointvec.add(new Point3d(coordinates[ptidx+1]));
        samplenormvec.add(new Vector3f(normals[ptidx+1]));         

        // Count steps until the running sum of step counts reaches the triangle's samples
        double numpts = 0;
        // numpts ends as the smallest n with 0+1+...+(n-1) >= trisamples[tri]. For example, 10
        // samples give sums 0, 1, 3, 6, 10, so numpts = 5.
        for(int isum=0;isum<trisamples[tri];isum+=numpts++);

        // Rows are placed at k/numpts of the height. The inner step cur_base/(numpts*pct) reduces
        // to base/numpts, so row k holds about k+1 points and the rows widen toward the base.
        for(h=height/numpts;h<=height;h+= height/numpts) {
          pct = h/height;
          double cur_base = pct*base;
          // The row starts at (1-pct)*base/2 and spans pct*base, so the row stays centered on the
          // height line.
          for(b=(1.0-pct)*(base/2.0);b<=cur_base+(1.0-pct)*(base/2.0);
          b+=cur_base/(numpts*pct)) {
            tmp = new Point3d(coordinates[ptidx+1]);
            tmpnorm = new Vector3f(normals[ptidx+1]);
            tmp.scaleAdd(h,heightvec,tmp);
            // Subtracting base/2 turns b into a signed offset from the height line along the base
            // direction.
            tmp.scaleAdd(b-(base/2.0),basevec,tmp);
            samplepointvec.add(new Point3d(tmp));         
            samplenormvec.add(new Vector3f(tmpnorm));         
          }
        }
        tri++;
        ptidx+=3;

      }
    }

    Point3d[] samples = new Point3d[samplepointvec.size()];
    samplepointvec.toArray( samples );

    Vector3f[] samples_norms = new Vector3f[samplenormvec.size()];
    samplenormvec.toArray( samples_norms );

    // Format 3 combines the coordinate and normal bits. It has to match the setCoordinates and
    // setNormals calls that follow.
    PointArray npts = new PointArray(samples.length, 3);
    npts.setCoordinates(0, samples);	
    npts.setNormals(0, samples_norms);	

    npts.setCapability(PointArray.ALLOW_INTERSECT);
    npts.setCapability(PointArray.ALLOW_FORMAT_READ);
    npts.setCapability(PointArray.ALLOW_COUNT_READ);
    npts.setCapability(PointArray.ALLOW_COORDINATE_READ);
    npts.setCapability(PointArray.ALLOW_COORDINATE_WRITE);
    npts.setCapability(PointArray.ALLOW_NORMAL_READ);
    npts.setCapability(PointArray.ALLOW_NORMAL_WRITE);

    newshape3D.setGeometry( npts ); 

    Appearance a = new Appearance();
    PointAttributes pta = new PointAttributes();
    pta.setPointSize( 1.0f );
    pta.setCapability( PointAttributes.ALLOW_SIZE_WRITE );
    pta.setCapability( PointAttributes.ALLOW_SIZE_READ );
    // Unlike the path shapes, this appearance opens coloring attributes for read and write. Point
    // attributes are not opened.
    a.setCapability( Appearance.ALLOW_COLORING_ATTRIBUTES_READ );
    a.setCapability( Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE );
    a.setPointAttributes( pta );

    newshape3D.setAppearance(a);

    return newshape3D;
  }

  /** Performs laplacian smoothing on every vertex in the supplied graph.
   *
   *  @param  passedGeom      Geometry to apply laplacian smoothing.
   *
   *  @param  passedGraph     Graph storing the connectivity of the
   *                          geometry.
   *
   *  @param  lambda          Numerical parameter controlling the amount of
   *                          the weight given to averaged positions vs. the
   *                          current position.
   *
   */
  public static void smoothLaplacian(DynamicIndexedGeometryArray passedGeom,
      MeshGraph passedGraph,
      float lambda) {
    // All graph nodes are gathered so that the whole mesh is smoothed through the subset overload.
    HashSet<Integer> selectedIndexSet = new HashSet<Integer>();
    Enumeration vertexEnum = passedGraph.getGraphNodeEnumeration();
    while (vertexEnum.hasMoreElements()) {
      GraphNode vertex = (GraphNode) (vertexEnum.nextElement());
      selectedIndexSet.add( new Integer(vertex.getIndex()) );
    }

    smoothLaplacian(passedGeom, passedGraph, selectedIndexSet, lambda);
  }


  /**  Performs laplacian smoothing on a subset of the supplied mesh.
   *
   *  @param  passedGeom      Geometry to apply laplacian smoothing.
   *
   *  @param  passedGraph     Graph storing the connectivity of the
   *                          geometry.
   *
   *  @param  selectedIndexSet  Integer indices into the passed geometry specifying
   *                            which vertex points should be selected for smoothing.
   *
   *  @param  lambda          Numerical parameter controlling the amount of
   *                          the weight given to averaged positions vs. the
   *                          current position.
   *
   */
  public static void smoothLaplacian( DynamicIndexedGeometryArray passedGeom,
      MeshGraph passedGraph,
      Collection selectedIndexSet,
      float lambda ) {

    boolean optVerbose = false;
    // The geometry is by-reference, so coordinate changes must go through updateData with an
    // updater and cannot be made with direct setters.
    final IndexedGeometryArray byRefGeometry = passedGeom.getGeometry();
    DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
    // updateCoords holds three floats per vertex, so vertex i occupies slots 3i to 3i+2.
    float updateCoords[] = geometryUpdater.updateCoords;

    //Iterate through all selected nodes.
    Iterator i = selectedIndexSet.iterator();
    while (i.hasNext()){
      Integer vertexIndex = (Integer) i.next();
      int myIndex = vertexIndex.intValue();

      // Results are written into the updater's array as each vertex is processed. They reach the
      // geometry only through the single updateData call at the end.
      float [] shiftedVectex = smoothLaplacianForVertex(myIndex,
          passedGeom,
          passedGraph,
          lambda);

      updateCoords[3 * myIndex] = shiftedVectex[0];
      updateCoords[3 * myIndex + 1] = shiftedVectex[1];
      updateCoords[3 * myIndex + 2] = shiftedVectex[2];
        
      if (optVerbose) System.out.println("shiftedVectex = (" +
          shiftedVectex[0] + "," +
          shiftedVectex[1] + "," +
          shiftedVectex[2] + ")");        
    }

    // set the updater's flags and run the updateData()
    geometryUpdater.updateFlags = GeometryArray.COORDINATES;
    byRefGeometry.updateData(geometryUpdater);
  }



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

    


    /********************************************************************************************
     * Function: estimateCurvature
     *
     *--------------------------------------------------------------------------------------------
     * Description: finds the 2 principle curvatures (k1 and k2) of a given mesh vertex
     ********************************************************************************************/
    public static Matrix[] estimateCurvature(int index,DynamicIndexedGeometryArray passedGeom, MeshGraph passedGraph)
    {
	boolean optVerbose = false;
	Matrix[] toReturn = new Matrix[2];  //    toReturn[0] is a vector of curvatures, [1] is a matrix of curvature directions
	toReturn[0] = new Matrix(1,2);      //toReturn[0].data[0][0]= k1, toReturn[0].data[0][1]=k2
	toReturn[1] = new Matrix(3,3);      //each row is a unit direction
	//[0][0]= x_k1, [0][1]= y_k1, [0][2]= z_k1, [1][0] = x_k2, ... ,etc.

	GraphNode currentNode = passedGraph.getNode(index);
	DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
	float[] updateCoords  = geometryUpdater.updateCoords;
	float[] updateNormals  = geometryUpdater.updateNormals;
	int [] neighborIndex = currentNode.getNeighbors();

	int method = 4; //1 = monomials
	//2 = gauss newton
	//3 = weighted covariance
	//4 = RIMLS
	//5 = WRIMLS

	if( neighborIndex!=null){
	    if( neighborIndex.length <= 2 ){     // must have at least 3 neighbors to calculate a curvature
		System.out.println("("+updateCoords[index*3+0]+","+updateCoords[index*3+1]+","+updateCoords[index*3+2]);
		System.out.println("ERROR::MeshAlgorithms::estimateCurvature(): site has < 3 neighbors: "+neighborIndex.length);
		return null;
	    }
	} else{
	    return null;
	}

	int ndim = 3;

	/***********************************************************************
	 *       SURFACE NORMAL
	 ************************************************************************/
	Matrix normal = new Matrix(ndim,1);
	normal.data[0][0] = updateNormals[3*index+0];
	normal.data[1][0] = updateNormals[3*index+1];
	normal.data[2][0] = updateNormals[3*index+2];

	if(method == 4 || method == 5){  //Estimate Surface Normal n_i for RIMLS
	    int nth = 3;
	    ArrayList includeNode = new ArrayList();
	    ArrayList outRing = new ArrayList();
	    Integer integerNum;
	    integerNum = new Integer(index);
	    includeNode.add(integerNum);
	    for(int i =0; i<neighborIndex.length; i++){
		integerNum = new Integer(neighborIndex[i]);
		includeNode.add(integerNum);
	    }

	    while(nth>1){  //only expand to nth ring of neighbors
		nth--;
		int[] detectIndex = null;
		for(int i =0; i<neighborIndex.length; i++){
		    GraphNode detectNode = passedGraph.getNode(neighborIndex[i]);
		    detectIndex = detectNode.getNeighbors();
		    // getNeighbors() can return null (the top-level check tests for it), but here the
		    // result is used without a check, so every ring vertex must have neighbours.
		    for(int j =0; j<detectIndex.length; j++){
			boolean newNode = true;
			// Linear scan of includeNode makes each ring step quadratic in the number of vertices
			// gathered; this is acceptable only because the growth is capped at a few rings.
			for(int k=0; k<includeNode.size(); k++){
			    integerNum = (Integer) includeNode.get(k);
			    if( integerNum.intValue() == detectIndex[j] ){
				newNode = false;
				break;
			    }
			}
			if(newNode == true){
			    integerNum = new Integer(detectIndex[j]);
			    includeNode.add(integerNum);
			    outRing.add(integerNum);
			}
		    }
		}
		// A ring that adds fewer new vertices than the previous ring had means the growth has
		// closed around the vertex, so expansion stops and neighborIndex keeps the last full ring.
		if(outRing.size() < neighborIndex.length){  //found entire enclosure, grab all nodes in enclosure
		    outRing.clear();
		    break;
		}
		// From here on neighborIndex holds only the newest ring, not all rings, so the fit below
		// uses that outer ring of vertices.
		neighborIndex = new int[outRing.size()];
		for(int i=0; i < outRing.size(); i++){
		    integerNum = (Integer) outRing.get(i);
		    neighborIndex[i] = integerNum.intValue();
		}
		outRing.clear();
	    }
	    includeNode.clear();
	    // now have all neighbors, compute weighted average of face normals
	    Vector3d edge1 = new Vector3d();
	    Vector3d edge2 = new Vector3d();
	    Vector3d oldNormal = new Vector3d();
	    oldNormal.x = normal.data[0][0];
	    oldNormal.y = normal.data[1][0];
	    oldNormal.z = normal.data[2][0];
	    GraphFace[] faces = currentNode.getFaces();
	    Vector3d[] tempNormal = new Vector3d[faces.length];
	    double[] angle = new double[faces.length];

	    for(int i=0; i<faces.length; i++){
		int[] neigbor = otherCorners(faces[i], index);
		edge1.x = updateCoords[3*neigbor[0]  ] - updateCoords[3*index  ];
		edge1.y = updateCoords[3*neigbor[0]+1] - updateCoords[3*index+1];
		edge1.z = updateCoords[3*neigbor[0]+2] - updateCoords[3*index+2];

		edge2.x = updateCoords[3*neigbor[1]  ] - updateCoords[3*index  ];
		edge2.y = updateCoords[3*neigbor[1]+1] - updateCoords[3*index+1];
		edge2.z = updateCoords[3*neigbor[1]+2] - updateCoords[3*index+2];
		tempNormal[i] = new Vector3d();
		tempNormal[i].cross(edge1,edge2);
		// asin of |e1 x e2| / (|e1||e2|) is the sine of the corner angle, so the value is always
		// in [0, pi/2] and obtuse corners are folded back (120 degrees gives 60 degrees). The
		// negative check after it can never fire.
		angle[i] = Math.asin( tempNormal[i].length() /(edge1.length()*edge2.length()) );
		if(angle[i] < 0.0) angle[i] = Math.PI + angle[i];
		// A degenerate face (collinear edges) has zero cross-product length, and this division
		// then fills the normal with NaN, which spreads into the averaged normal.
		tempNormal[i].scale( 1.0/tempNormal[i].length() );
		// Faces are oriented against the vertex normal from the geometry, so only its sign matters
		// and inconsistent face winding does not cancel out in the average.
		if( tempNormal[i].dot(oldNormal) < 0.0) tempNormal[i].scale(-1.0); //reverse normal if in wrong direction
		tempNormal[i].scale(angle[i]);
	    }
	    oldNormal.set(0.0,0.0,0.0);
	    double allAngle = 0.0;
	    for(int i=0; i<faces.length; i++){
		oldNormal.add( tempNormal[i] );
		allAngle = (angle[i]+allAngle);
	    }
	    // Dividing by the total angle does not change the direction; the following unit-length
	    // scaling alone fixes the final normal.
	    oldNormal.scale(1.0/allAngle); //weighted normal
	    oldNormal.scale(1.0/oldNormal.length()); //unit length
	    normal.data[0][0] = oldNormal.x;
	    normal.data[1][0] = oldNormal.y;
	    normal.data[2][0] = oldNormal.z;
	    if(method == 4){
		// Because method is 4 on entry, the RIMLS branch always rewrites it to 1 here, so the
		// monomial fit is the path actually taken and methods 2 and 3 run only if this value
		// changes.
		method = 1;
	    }
	    else{
		method = 3;
	    }
	}

	/***********************************************************************
	 *       TANGENT PLANE
	 ************************************************************************/
	Matrix e1 = new Matrix(ndim,1);
	// When the normal is almost parallel to x, projecting the x axis onto the tangent plane would
	// give a near-zero vector, so y is used as the seed instead. For example, with n = (1,0,0), x
	// projects to (0,0,0) but y stays (0,1,0).
	if(Math.abs(Math.abs(normal.data[0][0])-1.0f)<(1.0E-6)){
	    e1.data[0][0] = 0.0;
	    e1.data[1][0] = 1.0;
	    e1.data[2][0] = 0.0;
	} else{
	    e1.data[0][0] = 1.0;
	    e1.data[1][0] = 0.0;
	    e1.data[2][0] = 0.0;
	}

	// I - n n^T projects onto the plane perpendicular to the unit normal, so tX is the seed axis
	// with its normal component removed.
	Matrix NNt = normal.multiply_MMt();        //NNt = [n_x*n_x, n_x*n_y, n_x*n_z;
	Matrix eye = Matrix.Identity(ndim);	       //      n_x*n_y, n_y*n_y, n_y*n_z;
	Matrix tangentPlane = Matrix.sub(eye,NNt); //      n_x*n_z, n_y*n_z, n_z*n_z]
	Matrix tX = Matrix.multiply(tangentPlane,e1);

	// normalize tX to unit length
	double tXlen = Math.sqrt( tX.normSquared() );
	for(int i=0; i<ndim; i++){ tX.data[i][0]/=tXlen; }

	// tY is already unit length because normal and tX are orthogonal unit vectors.
	Matrix tY = Matrix.cross(normal, tX); 	// there is no normalization needed for tu cross product
	if(optVerbose){
	    System.out.println("normal=["+ normal.transpose()+"]");
	    System.out.println("tX=["+ tX.transpose()+"]");
	    System.out.println("tY=["+ tY.transpose()+"]");
	}

	// Rotation transform matrix of global->local frame
	Matrix localXYZ = new Matrix(ndim,ndim);
	localXYZ.data[0][0] = tX.data[0][0]; localXYZ.data[0][1] = tX.data[1][0]; localXYZ.data[0][2] = tX.data[2][0];
	localXYZ.data[1][0] = tY.data[0][0]; localXYZ.data[1][1] = tY.data[1][0]; localXYZ.data[1][2] = tY.data[2][0];
	localXYZ.data[2][0] = normal.data[0][0]; localXYZ.data[2][1] = normal.data[1][0]; localXYZ.data[2][2] = normal.data[2][0];
	if(optVerbose) System.out.println("localXYZ =["+localXYZ+"]");

	/**********************************************************************
	 *   CALCULATE THE LOCAL /TANGENT PLANE MONOMIALS
	 ************************************************************************/
	Matrix edgeVector = new Matrix(ndim,1); //temp matrix to reduce # calls to 'new'
	Matrix tangentPlaneMonomials = null;
	Matrix tangentPlanePts = null;
	Matrix tangentPlaneTangentVector = new Matrix(3,neighborIndex.length); // = kx,ky divided by normfactor
	Matrix principleMatrix = new Matrix(ndim,ndim,0.0);
	Matrix curvatureMatrix = new Matrix(ndim,ndim);
	Matrix tangentProj = new Matrix(ndim,1);

	Matrix z = new Matrix(neighborIndex.length,1); // use these as temp matrices to reduce new calls
	tangentPlanePts = new Matrix(neighborIndex.length,2);
	Matrix Mtmp = new Matrix(ndim,ndim);
	Matrix Mtilda = new Matrix(ndim,ndim,0.0); // used to calculate the directional curvatures kx and ky

	// sum of the weights and the directional curvatures.
	double weight = 1.0/neighborIndex.length; // uniform weights
	double directionalCurvature;

	if(method == 1){
	    // The full quadric with linear terms has five unknowns and needs at least five neighbours.
	    // With three or four neighbours only the x^2, xy and y^2 terms are fitted, and the surface
	    // is assumed to be flat-tilted relative to the normal.
	    if(neighborIndex.length >= 5 ){ //5 degrees of freedom can be fitted
		tangentPlaneMonomials = new Matrix(neighborIndex.length,5);
	    }
	    else{
		tangentPlaneMonomials = new Matrix(neighborIndex.length,3);
	    }

	}
	if(method == 2){
	    if(neighborIndex.length > 5 ){
	    }
	    tangentPlaneMonomials = new Matrix(neighborIndex.length,3);
	}

	for(int i =0; i <neighborIndex.length; i++){
	    int neighbor = neighborIndex[i];
	    // The edge runs from the neighbour to the centre vertex (centre minus neighbour), so local
	    // heights carry the opposite sign of the neighbour's offset. This sign flows through to
	    // the signs of k1 and k2.
	    edgeVector.data[0][0] = updateCoords[3*index  ] - updateCoords[3*neighbor  ];
	    edgeVector.data[1][0] = updateCoords[3*index+1] - updateCoords[3*neighbor+1];
	    edgeVector.data[2][0] = updateCoords[3*index+2] - updateCoords[3*neighbor+2];
	    double edgeLengthSq = edgeVector.normSquared();

	    //update this for each vector --> tangent point cloud array
	    Matrix.multiply(localXYZ,edgeVector, tangentProj);

	    if(method == 1){ //Monomials
		z.data[i][0] = tangentProj.data[2][0]; //out of tangent plane, "height" # neighbors x 1
		tangentPlaneMonomials.data[i][0] = tangentProj.data[0][0]*tangentProj.data[0][0]; //x^2
		tangentPlaneMonomials.data[i][1] = tangentProj.data[0][0]*tangentProj.data[1][0]; //xy
		tangentPlaneMonomials.data[i][2] = tangentProj.data[1][0]*tangentProj.data[1][0]; //y^2
		if(neighborIndex.length >= 5 ){ // if 5 degrees of freedom, fit taylor expansion terms
		    tangentPlaneMonomials.data[i][3] = tangentProj.data[0][0]; //x
		    tangentPlaneMonomials.data[i][4] = tangentProj.data[1][0]; //y
		}  // tangentPlaneMonomials: #neighbors by # monomials, "[x^2 xy y^2 x y]"
	    }    //  tangentPlanePts: #neighbors by 2 "[tx, ty]"

	    if(method == 2){    // Gauss Newton
		double tangentLength = Math.sqrt( tangentProj.normSquared() );
		for(int j=0; j< ndim; j++){  tangentProj.data[j][0] /= tangentLength; } // tangent vector is unit length

		Matrix directionalCurvature_1 = Matrix.multiply_M1tM2(normal, edgeVector);
		directionalCurvature = 2.0*weight*directionalCurvature_1.data[0][0]/(edgeLengthSq);

		tangentPlanePts.data[i][0] = directionalCurvature*tangentProj.data[0][0]; //t_xi*kxi
		tangentPlanePts.data[i][1] = directionalCurvature*tangentProj.data[1][0]; //t_yi*kyi
		tangentPlaneMonomials.data[i][0] = directionalCurvature*tangentProj.data[0][0]*directionalCurvature*tangentProj.data[0][0]; //(t_xi*kx_i)*(t_xi*kx_i)
		tangentPlaneMonomials.data[i][1] = directionalCurvature*tangentProj.data[0][0]*directionalCurvature*tangentProj.data[1][0]; //(t_xi*kx_i)*(t_yi*ky_i)
		tangentPlaneMonomials.data[i][2] = directionalCurvature*tangentProj.data[1][0]*directionalCurvature*tangentProj.data[1][0]; //(t_yi*ky_i)*(t_yi*ky_i)
		if(neighborIndex.length > 5 ){
		}
		tangentProj.multiply_MMt(Mtmp);       //Mtilda += weight*(t_x_k x T_x_k + t_y_k x T_y_k)
		for(int j =0; j< ndim; j++){	      // (directional curvature x tangent vectors on local plane) Sigma_k of tangent transpose)
		    for(int k=0; k< ndim; k++){
			Mtmp.data[j][k] *= weight*directionalCurvature;
		    }	}
		Mtilda.add(Mtmp);
	    }

	    if(method == 3){    // weighted covariance
		tangentPlaneTangentVector.data[0][i] = tangentProj.data[0][0];
		tangentPlaneTangentVector.data[1][i] = tangentProj.data[1][0];
		tangentPlaneTangentVector.data[2][i] = 0;
		tangentPlaneTangentVector = Matrix.multiply(localXYZ.invert(),tangentPlaneTangentVector);
		double tangentLength = Math.sqrt(tangentPlaneTangentVector.data[0][i]*tangentPlaneTangentVector.data[0][i] +
			tangentPlaneTangentVector.data[1][i]*tangentPlaneTangentVector.data[1][i] +
			tangentPlaneTangentVector.data[2][i]*tangentPlaneTangentVector.data[2][i] );
		// make unit vectors
		tangentPlaneTangentVector.data[0][i] /= tangentLength;
		tangentPlaneTangentVector.data[1][i] /= tangentLength;
		tangentPlaneTangentVector.data[2][i] /= tangentLength;
		//formula to calculate the taylor expansion coefficitient h_k = - sum over all neighbors (2* tan_dir x NNt x tan_dir /|| p_k-p)
		tangentLength = edgeVector.normSquared();        //single weight per neighbor
		z.data[i][0] = tangentProj.data[2][0]*2.0/tangentLength;   //new z = tangent[2] *2 / size tangent
	    }
	}

	/***********************************************************************
	 *       COMPUTE CURVATURE
	 ************************************************************************/
	if(method == 1){
	    if(optVerbose) System.out.println("tangentPlaneMonomials = ["+tangentPlaneMonomials+"]");
	    Matrix principalFrame = new Matrix(3,3);  // holds the principal frame vectors as columns
	    Matrix curvatureDirection= new Matrix(3,3);
	    // Normal equations M^T M c = M^T z. Invert returning null is treated as a degenerate
	    // neighbourhood, which gives zero curvatures and the local frame.
	    Matrix ptScatter = tangentPlaneMonomials.multiply_MtM();
	    Matrix i_ptScatter = ptScatter.invert();
	    double k1, k2;
	    // In this degenerate case curvatureDirection stays the zero 3x3 matrix created above, so
	    // the caller receives zero directions, not principalFrame.
	    if(i_ptScatter == null){
		k2 = 0;    k1 = 0; principalFrame = localXYZ;
	    }
	    else{

		Matrix coeffs = Matrix.multiply( Matrix.multiply(i_ptScatter,tangentPlaneMonomials.transpose()) , z);
		double a = coeffs.data[0][0];	      	 	// The coefficients a, b and c are
		double b = coeffs.data[1][0];	         	// solved from the least squares approximation parameters
		double c = coeffs.data[2][0];	        	// least squares approximation parameters are projected z
		double sqrt_term = Math.sqrt( (a-c)*(a-c) + b*b );
		// These are the eigenvalues of [[a, b/2], [b/2, c]] multiplied by 2. For z = a x^2 + b xy
		// + c y^2 the curvatures are 2*lambda, so k1 >= k2 here. For example, a = 1, b = 0, c =
		// 0.5 gives k1 = 2 and k2 = 1.
		k1 = (a+c) + sqrt_term;                                             // a = kxx, b = kxy, c = kyy
		k2 = (a+c) - sqrt_term;

		// Half of atan2(b, a-c) is the rotation angle that diagonalises the quadratic form. It
		// lies in (-pi/2, pi/2].
		double alpha = 0.5*Math.atan2( b, (a-c));
		double s_alpha = Math.sin(alpha);
		double c_alpha = Math.cos(alpha);
		if(neighborIndex.length >= 5){
		    /*Improved normal estimation part*/
		    double d = coeffs.data[3][0];
		    double e = coeffs.data[4][0];                  //obtain normal from coeffs
		    Matrix newNormalLocal = new Matrix(3,1);
		    Matrix newNormalGlobal = new Matrix(3,1);
		    // With z = ... + d x + e y the surface normal is proportional to (-d, -e, 1). Dividing
		    // by 1+d^2+e^2 only scales it, and the renormalisation below fixes the length.
		    newNormalLocal.data[0][0] = -d/(1+d*d+e*e);    //new normal computed from local coordinates
		    newNormalLocal.data[1][0] = -e/(1+d*d+e*e);
		    newNormalLocal.data[2][0] = 1/(1+d*d+e*e);

		    Matrix.multiply(localXYZ.invert(),newNormalLocal,newNormalGlobal); //rotate back to global

		    double normLen = Math.sqrt( newNormalGlobal.normSquared() );  //normalize to unit length
		    for(int i=0; i<ndim; i++){newNormalGlobal.data[i][0]/=normLen; }

		    double similarOld = 0.9;   //initially check correlation with n from the neighborhood
		    double similarNew = newNormalGlobal.data[0][0]*normal.data[0][0] + newNormalGlobal.data[1][0]*normal.data[1][0] + newNormalGlobal.data[2][0]*normal.data[2][0];
		    int cnt = 0;
		    // Refitting continues while agreement with the previous normal is falling or the
		    // cosine stays below 0.5, and it is capped at 10 passes. On the first pass the 0.9
		    // seed forces a refit whenever the cosine is below 0.9.
		    while((similarNew < similarOld || similarNew <0.5) && cnt < 10){ //normals too diverged, redo local space and refit

			cnt++;
			similarOld = similarNew;
			normal.data[0][0] = newNormalGlobal.data[0][0];
			normal.data[1][0] = newNormalGlobal.data[1][0];
			normal.data[2][0] = newNormalGlobal.data[2][0];

			// The frame is rebuilt the same way as above, so the local axes stay consistent
			// between passes.
			if(Math.abs(Math.abs(normal.data[0][0])-1.0f)<(1.0E-6)){
			    e1.data[0][0] = 0.0;
			    e1.data[1][0] = 1.0;
			    e1.data[2][0] = 0.0;
			} else{
			    e1.data[0][0] = 1.0;
			    e1.data[1][0] = 0.0;
			    e1.data[2][0] = 0.0;
			}

			NNt = normal.multiply_MMt();        //NNt = [n_x*n_x, n_x*n_y, n_x*n_z;
			tangentPlane = Matrix.sub(eye,NNt); //      n_x*n_y, n_y*n_y, n_y*n_z;
			tX = Matrix.multiply(tangentPlane,e1);

			// normalize tX to unit length
			tXlen = Math.sqrt( tX.normSquared() );
			for(int i=0; i<ndim; i++){ tX.data[i][0]/=tXlen; }

			tY = Matrix.cross(normal, tX); 	// there is no normalization needed for tu cross product

			// Rotation transform matrix of global->local frame
			localXYZ.data[0][0] = tX.data[0][0]; localXYZ.data[0][1] = tX.data[1][0]; localXYZ.data[0][2] = tX.data[2][0];
			localXYZ.data[1][0] = tY.data[0][0]; localXYZ.data[1][1] = tY.data[1][0]; localXYZ.data[1][2] = tY.data[2][0];
			localXYZ.data[2][0] = normal.data[0][0]; localXYZ.data[2][1] = normal.data[1][0]; localXYZ.data[2][2] = normal.data[2][0];
			for(int i =0; i <neighborIndex.length; i++){
			    int neighbor = neighborIndex[i];
			    edgeVector.data[0][0] = updateCoords[3*index  ] - updateCoords[3*neighbor  ];
			    edgeVector.data[1][0] = updateCoords[3*index+1] - updateCoords[3*neighbor+1];
			    edgeVector.data[2][0] = updateCoords[3*index+2] - updateCoords[3*neighbor+2];

			    //update this for each vector --> tangent point cloud array
			    Matrix.multiply(localXYZ,edgeVector, tangentProj);

			    z.data[i][0] = tangentProj.data[2][0]; //out of tangent plane, "height" # neighbors x 1
			    tangentPlaneMonomials.data[i][0] = tangentProj.data[0][0]*tangentProj.data[0][0]; //x^2
			    tangentPlaneMonomials.data[i][1] = tangentProj.data[0][0]*tangentProj.data[1][0]; //xy
			    tangentPlaneMonomials.data[i][2] = tangentProj.data[1][0]*tangentProj.data[1][0]; //y^2
			    // The linear columns are written unconditionally; this is valid only because the
			    // loop runs only when the five-column matrix was allocated.
			    tangentPlaneMonomials.data[i][3] = tangentProj.data[0][0]; //x
			    tangentPlaneMonomials.data[i][4] = tangentProj.data[1][0]; //y

			} // tangentPlaneMonomials: #neighbors by # monomials, "[x^2 xy y^2 x y]"
			ptScatter = tangentPlaneMonomials.multiply_MtM();
			i_ptScatter = ptScatter.invert();
			// A singular refit leaves the loop, but the Givens rotation below still runs with the
			// alpha from the previous pass and replaces principalFrame.
			if(i_ptScatter == null){
			    k2 = 0;    k1 = 0; principalFrame = localXYZ;
			    break;
			}
			coeffs = Matrix.multiply( Matrix.multiply(i_ptScatter,tangentPlaneMonomials.transpose()) , z);
			a = coeffs.data[0][0];	      	 	// The coefficients a, b and c are
			b = coeffs.data[1][0];	         	// solved from the least squares approximation parameters
			c = coeffs.data[2][0];	        	// least squares approximation parameters are projected z
			sqrt_term = Math.sqrt( (a-c)*(a-c) + b*b );
			k1 = (a+c) + sqrt_term;                                             // a = kxx, b = kxy, c = kyy
			k2 = (a+c) - sqrt_term;

			alpha = 0.5*Math.atan2( b, (a-c));
			s_alpha = Math.sin(alpha);
			c_alpha = Math.cos(alpha);

			/*Improved normal estimation part*/
			d = coeffs.data[3][0];
			e = coeffs.data[4][0];                  //obtain normal from coeffs
			newNormalLocal.data[0][0] = -d/(1+d*d+e*e);    //new normal computed from local coordinates
			newNormalLocal.data[1][0] = -e/(1+d*d+e*e);
			newNormalLocal.data[2][0] = 1/(1+d*d+e*e);

			Matrix.multiply(localXYZ.invert(),newNormalLocal,newNormalGlobal); //rotate back to global

			normLen = Math.sqrt( newNormalGlobal.normSquared() );  //normalize to unit length
			for(int i=0; i<ndim; i++){newNormalGlobal.data[i][0]/=normLen; }
			similarNew = newNormalGlobal.data[0][0]*normal.data[0][0] + newNormalGlobal.data[1][0]*normal.data[1][0] + newNormalGlobal.data[2][0]*normal.data[2][0];
		    }
		}
		Matrix givensRotation = new Matrix(ndim,ndim,0.0);
		// This is a rotation by alpha about the local normal axis, and it turns the local frame
		// into the principal frame.
		givensRotation.data[2][2] = 1.0;givensRotation.data[0][0] = givensRotation.data[1][1] = c_alpha; // set rotation matrix param
		givensRotation.data[1][0] = -s_alpha; givensRotation.data[0][1] = s_alpha;

		principalFrame = Matrix.multiply(givensRotation,localXYZ);
		// Each row of principalFrame is already a unit principal direction in global coordinates.
		curvatureDirection = principalFrame; //give principal directions in global

		if(optVerbose){
		    System.out.println("G = [" + givensRotation + "]");
		    System.out.println("principalFrame = [" + principalFrame + "]"); // these are the principal directions in global x,y,z
		    System.out.println("coeffs=[" + coeffs.transpose() + "]");
		    System.out.println("k1 = "+k1+" k2 = "+k2);
		}
		// This swap keeps k1 >= k2, which the sqrt_term form already guarantees, so it keeps the
		// direction rows paired with their curvatures.
		if(k2 > k1){ // swap
		    for(int i=0; i< ndim; i++){
			double tmp = curvatureDirection.data[0][i];
			curvatureDirection.data[0][i] = curvatureDirection.data[1][i];
			curvatureDirection.data[1][i] = tmp; // swap
		    }
		    double tmp = k1; // swap k1 with k2
		    k1 = k2;
		    k2 = tmp;
		}
	    }

	    toReturn[1] = curvatureDirection;
	    toReturn[0].data[0][0] = k1; // TODO: where is the sign of the concavity?
	    toReturn[0].data[0][1] = k2;
	}
	if(method == 2){
	    if(optVerbose)	System.out.println("tangentPlanePts = ["+tangentPlanePts+"]");
	    Matrix AtA = tangentPlaneMonomials.multiply_MtM();      // A2x2 = 1/(nr_neighbors) * Sigma_k over neighbors (a_k * a_k transpose);
	    Matrix iAtA = AtA.invert();
	    // This is the constraint matrix of the generalised eigenproblem. Only its entries (2,0),
	    // (1,1) and (0,2) are non-zero, and the 3x3 size follows from the three monomial columns.
	    Matrix C = new Matrix(AtA.getRows(), AtA.getColumns(),0.0); // C = [0 0 -2; 0 1 0; -2 0 0]
	    C.data[2][0] = -2.0; C.data[1][1] = 1.0; C.data[0][2] = -2.0;
	    Matrix ellipseFit = Matrix.multiply(iAtA,C); //1/(nr_neigh) * iA2x2*C2x2

	    //plug A and C into eigenproblem: Av=wCv  (w=eigenvalue and v=eigenvector)

	    Matrix[] eigenval_eigenvecTilda;
	    try {
		eigenval_eigenvecTilda = ellipseFit.getSymmetricEigenValuesandVectors();
	    } catch (RuntimeException e) {
		System.out.println(e.getMessage());
		return null;
	    }
	    if(optVerbose){
		System.out.println("eigvals="+eigenval_eigenvecTilda[0]);
		System.out.println("eigvecs="+eigenval_eigenvecTilda[1]); // column vectors coefficients of eigenvectors
	    }

	    int maxIndex = 0;
	    int minIndex = 0;
	    int normalIndex = 0;
	    for(int j=1; j <eigenval_eigenvecTilda[0].getColumns(); j++){
		if(eigenval_eigenvecTilda[0].data[0][maxIndex] < eigenval_eigenvecTilda[0].data[0][j] ){
		    maxIndex = j;
		}
		if(eigenval_eigenvecTilda[0].data[0][minIndex] > eigenval_eigenvecTilda[0].data[0][j] ){
		    minIndex = j;
		}
	    }

	    //our hypersurface coefficients
	    Matrix coeffs =  new Matrix(AtA.getRows(),1);
	    for(int j=0; j<eigenval_eigenvecTilda[1].getRows(); j++){
		// The eigenvector of the smallest eigenvalue is taken as the conic coefficients (x^2, xy,
		// y^2).
		coeffs.data[j][0] = eigenval_eigenvecTilda[1].data[j][minIndex];
	    }
	    if(optVerbose)	System.out.println("coeffs=[" + coeffs.transpose() +"]");
	    Matrix Q = new Matrix(2,2);
	    Q.data[0][0] = coeffs.data[0][0];
	    Q.data[1][0] = 0.5*coeffs.data[1][0]; Q.data[0][1] = 0.5*coeffs.data[1][0];
	    Q.data[1][1] = coeffs.data[2][0];
	    Matrix G = Q.symmetricSolveGivens(0,1);
	    if(optVerbose) System.out.println("Q = ["+Q +"]");
	    if(optVerbose) System.out.println("G = ["+ G +"]");
	    Matrix G3 = new Matrix(ndim,ndim,0.0);
	    G3.data[0][0] = 1;// fill with identity
	    // G3 embeds the 2x2 rotation in the lower-right block, so row 0 of localXYZ passes through
	    // unchanged.
	    for(int i=1; i <3; i++){
		for(int j=1; j<3; j++){
		    G3.data[i][j] = G.data[i-1][j-1];
		}
	    }

	    Matrix principleXYZ = Matrix.multiply(G3,localXYZ);
	    if(optVerbose)	System.out.println("principleXYZ = "+principleXYZ);

	    // Let d1 be the max curvature eigenvector, and dn the min
	    toReturn[1].data[0][0] = eigenval_eigenvecTilda[1].data[0][maxIndex];
	    toReturn[1].data[0][1] = eigenval_eigenvecTilda[1].data[1][maxIndex];
	    toReturn[1].data[0][2] = eigenval_eigenvecTilda[1].data[2][maxIndex];
	    toReturn[1].data[1][0] = eigenval_eigenvecTilda[1].data[0][minIndex];
	    toReturn[1].data[1][1] = eigenval_eigenvecTilda[1].data[1][minIndex];
	    toReturn[1].data[1][2] = eigenval_eigenvecTilda[1].data[2][minIndex];

	    if(optVerbose){
		System.out.println("kmax["+index+"] = "+eigenval_eigenvecTilda[0].data[0][maxIndex]);
		System.out.println("kmin["+index+"] = "+eigenval_eigenvecTilda[0].data[0][minIndex]);
	    }
	    // Slot 0 gets 3kmin - kmax and slot 1 gets 3kmax - kmin, so slot order is the reverse of
	    // the eigen ordering used for the direction rows.
	    toReturn[0].data[0][1] = 3*eigenval_eigenvecTilda[0].data[0][maxIndex] - eigenval_eigenvecTilda[0].data[0][minIndex];  //3kmax - kmin
	    toReturn[0].data[0][0] = 3*eigenval_eigenvecTilda[0].data[0][minIndex] - eigenval_eigenvecTilda[0].data[0][maxIndex];  //3kmin - kmax
	}

	if(method == 3){
	    int maxIndex = 0; int minIndex = 0;
	    Matrix temp = new Matrix(ndim,1); // dummy use to store temporary data.
	    Matrix temp1 = new Matrix(ndim,ndim);
	    Matrix nowp = new Matrix(3,neighborIndex.length);

	    for(int i=0;i< neighborIndex.length; i++){
		for(int j=0; j< ndim; j++){
		    temp.data[j][0] = tangentPlaneTangentVector.data[j][i];}
		// These tu are already divided by the tangent norm & initialized in the first loop.
		temp1 = temp.multiply_MMt();  // u_i x u_i transpose
		temp1 = temp1.scale(weight * z.data[i][0]); // multiply by h_i and w_i
		//sum these values all directions considered for each point of objective fn
		principleMatrix.add(temp1);}
	    Matrix wp = new Matrix(ndim,1);
	    // The Householder vector is built from whichever of e1+n or e1-n is longer, so its norm
	    // stays away from zero and the division is well defined.
	    if (Matrix.add(e1,normal).normSquared() > Matrix.sub(e1,normal).normSquared()){
		wp = Matrix.add(e1,normal);	        wp = wp.scale( 1.0/Math.sqrt(wp.normSquared()) );
	    }else{
		wp = Matrix.sub(e1,normal);	        wp = wp.scale( 1.0/Math.sqrt(wp.normSquared()) );
	    }
	    // Formula : p_0= n_i - (2w_i * w_I transpose / w transpose *w)n_i

	    // qp  = 3x3
	    Matrix wpwpt=Matrix.multiply_M1M2t(wp,wp);
	    // The factor 2 stands in for 2/(w^T w) because wp is already unit length, so qp = I - 2 w
	    // w^T is a reflection.
	    wpwpt = wpwpt.scale(2.0);     //instead of  2*w_i /(transpose(w)*w) scalar
	    Matrix qp = Matrix.sub(eye,wpwpt);
	    // The conjugation Q^T M Q maps the normal onto the e1 axis, so the tangent-plane 2x2 block
	    // sits in rows and columns 1..2.
	    principleMatrix = Matrix.multiply(qp.transpose(),principleMatrix);
	    principleMatrix = Matrix.multiply(principleMatrix,qp);

	    // Compute the eigenvectors.
	    Matrix[] eigenval_eigenvecTilda;
	    try {
		eigenval_eigenvecTilda = principleMatrix.getSymmetricEigenValuesandVectors();
		minIndex = 0;
		maxIndex = 0;
	    } catch (RuntimeException e) {
		System.out.println(e.getMessage());
		return null;
	    }
	    for(int i=1; i< eigenval_eigenvecTilda[0].getColumns(); i++){
		if( eigenval_eigenvecTilda[0].data[0][maxIndex] < eigenval_eigenvecTilda[0].data[0][i] )
		    maxIndex = i;
		if( eigenval_eigenvecTilda[0].data[0][minIndex] > eigenval_eigenvecTilda[0].data[0][i] )
		    minIndex = i;
	    }

	    toReturn[1].data[0][0] = eigenval_eigenvecTilda[1].data[0][maxIndex];
	    toReturn[1].data[0][1] = eigenval_eigenvecTilda[1].data[1][maxIndex];
	    toReturn[1].data[0][2] = eigenval_eigenvecTilda[1].data[2][maxIndex];
	    toReturn[1].data[1][0] = eigenval_eigenvecTilda[1].data[0][minIndex];
	    toReturn[1].data[1][1] = eigenval_eigenvecTilda[1].data[1][minIndex];
	    toReturn[1].data[1][2] = eigenval_eigenvecTilda[1].data[2][minIndex];
	    // minIndex is second, need to put it as the second normal,
	    toReturn[0].data[0][0] = 3*principleMatrix.data[1][1] - principleMatrix.data[2][2];
	    toReturn[0].data[0][1] = 3*principleMatrix.data[2][2] - principleMatrix.data[1][1];

	}

	return toReturn;

    }


    /**
     * Returns the indices of the two corners of a triangle face other than the vertex index. The
     * face is assumed to be a triangle containing index; a face with more than three vertices
     * would overflow the two-slot array.
     */
    public static int[] otherCorners(GraphFace face, int index) {
	GraphNode[] nodes = face.getGraphNodes();
	int[] corner = new int[2];
	for (int j = 0, k = 0; j < nodes.length; j++)
	    if (nodes[j].getIndex() != index) corner[k++] = nodes[j].getIndex();
	return corner;
    }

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
	GraphFace[] faces = currentNode.getFaces();
	Vector3d tempNormal[] = new Vector3d[faces.length];
	double angles[] = new double[faces.length];
	
	//here comes vector computations, with the edge pairs from the vertex's own triangles
	for (int i = 0; i < faces.length; i++) {
	    int[] corner = otherCorners(faces[i], index);
	    edge1.x = updateCoords[3*corner[0]] - updateCoords[3*index];
	    edge1.y = updateCoords[3*corner[0] + 1] - updateCoords[3*index + 1];
	    edge1.z = updateCoords[3*corner[0] + 2] - updateCoords[3*index + 2];
	    edge2.x = updateCoords[3*corner[1]] - updateCoords[3*index];
	    edge2.y = updateCoords[3*corner[1] + 1] - updateCoords[3*index + 1];
	    edge2.z = updateCoords[3*corner[1] + 2] - updateCoords[3*index + 2];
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
	
	//	here comes the traverse and total addition
	oldNormal.set(0.0, 0.0, 0.0);
	for (int i = 0; i < faces.length; i++) {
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

	public static Shape3D[] extractBreaks(Hashtable meshBoundaryEdgeTable, MeshGraph passedGraph) {
		int edgeIndex = 0;
		GraphEdge edge;
		LinkedList path;
		GraphNode[] vertices;
		DynamicIndexedGeometryArray igeom;
		DynamicIndexedGeometryArrayUpdater geometryUpdater;
		float[] updateCoords;
		float[] updateNormals;
		float[] updateColors;
		GraphEdge[] meshBoundaryEdges;
		GraphNode[] destinations;
		GraphNode destination;
		/**********************************************/
		/* get everything ready for temporary stuff */
		/* and shortcuts */
		/**********************************************/
		path = null;
		edge = null;
		destinations = null;
		destination = null;
		/***********************************/
		/* get number of edges */
		/***********************************/
		edgeIndex = meshBoundaryEdgeTable.size();
		/***********************************/
		/* get geometry stuff from graph */
		/***********************************/
		igeom = passedGraph.getGeometry();
		igeom.getGeometry();
		geometryUpdater = igeom.getGeometryUpdater();
		updateCoords = geometryUpdater.updateCoords;
		updateNormals = geometryUpdater.updateNormals;
		updateColors = geometryUpdater.updateColors;
		/**************************************************/
		/* create ordered set of paths (comparator works depending length) */
		/**************************************************/
		int pct=1;
		int pos = 0;
		Comparator highestFirstComparator = new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				if ((o1 instanceof Collection) && (o2 instanceof Collection)) {
					// Sizes are negated so longer collections sort first. Distinct paths of equal
					// size are ordered by identity hash so the TreeSet keeps each of them.
					int diff = -1 * (((Collection) o1).size() - ((Collection) o2).size());
					if (diff == 0 && o1 != o2) {
						diff = (System.identityHashCode(o1) < System.identityHashCode(o2)) ? -1 : 1;
					}
					return diff;
				} else {
					return -1;
				}
			}
			public boolean equals(Object obj) {
				return (this.compare(this, obj) == 0);
			}
			public int hashCode() {
				int hash = 3;
				return hash;
			}
		};
		SortedSet paths = new TreeSet(highestFirstComparator);
		/************************/
		/* initialize variables */
		/************************/
		path = null;
		meshBoundaryEdges = (GraphEdge[]) meshBoundaryEdgeTable.values().toArray(new GraphEdge[0]);
		pos = 0;
		int breakIndex = 0;
		// The outer loop ends only when every boundary edge has been removed from the table by
		// some inner walk.
		while (!meshBoundaryEdgeTable.isEmpty()) { // for each edge in the mesh boundary hashtable
			// pos walks a snapshot of the table's values, but edges are removed from the table as
			// paths consume them, so a snapshot entry may already be gone by the time pos reaches
			// it.
			edge = meshBoundaryEdges[pos++];
			// Hashtable.contains tests values, not keys, so this skips edges already taken into an
			// earlier path.
			if (meshBoundaryEdgeTable.contains(edge)) {
				breakIndex++;
				path = new LinkedList();
				/****************************************************/
				/* add to paths until no more new edges */
				/***************************************************/
				while (edge != null) {
					/************************************************/
					/* remove edge from hashtable */
					/************************************************/
					meshBoundaryEdgeTable.remove(edge);
					edge.getGraphFaces();
					/*************************************************************/
					/* add one vertex of the edge to the path */
					/*************************************************************/
					vertices = edge.getGraphNodes();
					if (path.size() > 0) {
						GraphNode last = (GraphNode) path.getLast();
						if (!last.equals(vertices[0])) {
							path.add(vertices[0]);
						} else {
							path.add(vertices[1]);
						}
					} else {
						path.add(vertices[0]);
					}
					// A null edge ends the walk; it stays null unless a destination lookup finds a
					// boundary edge still in the table.
					edge = null;
					/****************************************************************/
					/* for each destination vertex: */
					/* (try to find new boundary edges) */
					/****************************************************************/
					destinations = ((GraphNode) path.getLast()).getDestinations();
					for (int i = 0; edge == null && i < destinations.length; i++) {
						destination = destinations[i];
						int[] elabel = { ((GraphNode) path.getLast()).getIndex(), destination.getIndex() };
						GraphEdge testedge = passedGraph.makeGraphEdge(elabel);
						/*****************************************************************/
						/* test against hashtable if it is unused => take it */
						/*****************************************************************/
						edge = (GraphEdge) meshBoundaryEdgeTable.get(testedge);
					}
				} // End While !null edge
				paths.add(path);
			}
		} // End While !edgeTable Empty
		/**********************************************************************/
		/* paths are now sorted longest first: build a line shape for each break */
		/**********************************************************************/
		Shape3D[] newShapes = new DynamicShape3D[paths.size()];
		int i = 0;
		for (Iterator pathIter = paths.iterator(); pathIter.hasNext();) {
			LinkedList breakNodes = (LinkedList) pathIter.next();
			Point3f[] path_coordinates = new Point3f[breakNodes.size()];
			Vector3f[] path_normals = new Vector3f[breakNodes.size()];
			System.out.println("break " + i + " has " + breakNodes.size() + " points.");
			int j = 0;
			for (Iterator breakNodeIter = breakNodes.iterator(); breakNodeIter.hasNext();) {
				GraphNode breakNode = (GraphNode) breakNodeIter.next();
				// Coordinates and normals are packed as x,y,z triples per vertex, so vertex 5
				// reads offsets 15, 16 and 17.
				int offset = breakNode.getIndex() * 3;
				Point3f breakPoint = new Point3f(updateCoords[offset], updateCoords[offset + 1],
						updateCoords[offset + 2]);
				Vector3f breakNormal = new Vector3f(updateNormals[offset], updateNormals[offset + 1],
						updateNormals[offset + 2]);
				path_coordinates[j] = breakPoint;
				path_normals[j] = breakNormal;
				j++;
			}
			Shape3D newshape3D = new DynamicShape3D();
			int geometryFlags = GeometryArray.COORDINATES | GeometryArray.NORMALS;
			// n vertices give 2n indices, one pair per segment.
			IndexedGeometryArray breakcurve = Java3DGeometryUtils.createIndexedGeometryArray(
					Java3DGeometryUtils.LINE_ARRAY, path_coordinates.length, path_coordinates.length * 2, geometryFlags);
			// one segment per point, the last one closing the loop back to the first point
			int[] breakcurveIndices = new int[path_coordinates.length * 2];
			for (j = 0; j < path_coordinates.length; j++) {
				breakcurveIndices[j << 1] = j;
				if (j < path_coordinates.length - 1) {
					breakcurveIndices[(j << 1) + 1] = j + 1;
				} else {
					breakcurveIndices[(j << 1) + 1] = 0;
				}
			}
			breakcurve.setCoordinates(0, path_coordinates);
			breakcurve.setCoordinateIndices(0, breakcurveIndices);
			breakcurve.setNormals(0, path_normals);
			// Normals share the coordinate index list, so each segment end gets the normal of the
			// same vertex.
			breakcurve.setNormalIndices(0, breakcurveIndices);
			newshape3D.setGeometry(breakcurve); // add appearance node
			Appearance appearance = new Appearance();
			PointAttributes pta = new PointAttributes();
			pta.setPointSize(1.0f);
			pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
			pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
			appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
			appearance.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
			appearance.setPointAttributes(pta);
			newshape3D.setAppearance(appearance);
			Java3DUtils.setStandardPermissions(newshape3D);
			newShapes[i++] = newshape3D;
		}
		return newShapes;
	}
	
	/* An initial routine for projecting the points in a closed
	 * dynamic spatial point-cloud onto the surface of a sphere.
	 * The method returns an Nx6 matrix, where each row is 
	 * 
	 * <grid index 0, grid index 1, point index, radius from mean, sphere theta, sphere phi>
	 */
	public static Matrix projectXYZDataToSphericalGrid(DynamicIndexedGeometryArray dynGeom, Collection selectedIndexSet, 
			int numLongitudinalDivisions, int numCircumferentialDivisions) {
		boolean normalizeOn = true;// Center the data prior
											// to computing
											// theta, phi of
											// each point.
		IndexedQuadArray iquads = (IndexedQuadArray) generateSphere(numLongitudinalDivisions,
				numCircumferentialDivisions);
		/****************************************************/
		/* get pointer to internal coordinate array */
		/* of graph and get geometry updater */
		/*****************************************************/
		dynGeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = dynGeom.getGeometryUpdater();
		int[] indices = geometryUpdater.updateIndices;
		float[] updateCoords = geometryUpdater.updateCoords;
		float[] updateNormals = null;
		if (geometryUpdater.hasNormals) {
			updateNormals = geometryUpdater.updateNormals;
		}
		float r = 0, theta = 0, phi = 0;
		// With 8 circumferential divisions, dtheta is 2π/8 = π/4.
		float dtheta = (float) ((2. * Math.PI) / numCircumferentialDivisions);
		// Dividing by N-1 puts rows on both poles: 5 longitudinal divisions give dphi = π/4,
		// covering phi 0 to π. N must be above 1.
		float dphi = (float) Math.PI / (numLongitudinalDivisions - 1);
		int ii = 0;
		new Matrix(selectedIndexSet.size(), 3);
		new ArrayList();
		new ArrayList();
		new HashMap();
		Iterator i;
		Integer b;
		/*******************************************************/
		/* compute the mean XYZ of the selected points */
		/*******************************************************/
		Point3f meanPt = new Point3f(0, 0, 0);
		if (normalizeOn) {
			i = selectedIndexSet.iterator();
			while (i.hasNext()) {
				b = (Integer) i.next();
				int myIndex = b.intValue();
				meanPt.x += updateCoords[(myIndex * 3)];
				meanPt.y += updateCoords[(myIndex * 3) + 1];
				meanPt.z += updateCoords[(myIndex * 3) + 2];
			}
			// Float division: an empty selection gives NaN means rather than an exception.
			meanPt.x /= selectedIndexSet.size();
			meanPt.y /= selectedIndexSet.size();
			meanPt.z /= selectedIndexSet.size();
		}
		/*******************************************************/
		/* iterate over set/subset of mesh grid points */
		/*******************************************************/
		ii = 0;
		// Each row is: grid index 0, grid index 1, point index, radius, theta, phi.
		Matrix Indextogrid = new Matrix(selectedIndexSet.size(), 6);
		i = selectedIndexSet.iterator();
		while (i.hasNext()) {
			b = (Integer) i.next();
			int myIndex = b.intValue();
			float x = (updateCoords[(myIndex * 3)] - meanPt.x);
			float y = (updateCoords[(myIndex * 3) + 1] - meanPt.y);
			float z = (updateCoords[(myIndex * 3) + 2] - meanPt.z);
			/*************************/
			/* compute spherical coordinates */
			/***************************/
			r = (float) Math.sqrt(x * x + y * y + z * z);
			// A point at the mean has r = 0, so z / r is NaN and so is phi.
			phi = (float) Math.acos(z / r); // polar angle from z
			theta = (float) Math.atan2(y, x); // use the
												// azimuth
			if (theta < 0) {
				// atan2 returns (-π, π]; this maps theta into [0, 2π) so it fits the
				// circumferential grid.
				theta = (float) (Math.PI * 2) + theta;
			}
			int[] gridIdxs = sphereToGrid(phi, theta, dphi, dtheta);
			Indextogrid.data[ii][0] = gridIdxs[0];
			Indextogrid.data[ii][1] = gridIdxs[1];
			Indextogrid.data[ii][2] = myIndex;
			Indextogrid.data[ii][3] = r;
			Indextogrid.data[ii][4] = theta;
			Indextogrid.data[ii][5] = phi;
			ii++;
		}
		return Indextogrid;
	}
	public static IndexedGeometryArray sphericalRemesh(DynamicIndexedGeometryArray dynGeom, Collection selectedIndexSet,
			int numLongitudinalDivisions, int numCircumferentialDivisions) {
		boolean normalizeOn = true;// Center the data prior
											// to computing
											// theta, phi of
											// each point.
		IndexedQuadArray iquads = (IndexedQuadArray) generateSphere(numLongitudinalDivisions,
				numCircumferentialDivisions);
		/****************************************************/
		/* get pointer to internal coordinate array */
		/* of graph and get geometry updater */
		/*****************************************************/
		dynGeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = dynGeom.getGeometryUpdater();
		int[] indices = geometryUpdater.updateIndices;
		float[] updateCoords = geometryUpdater.updateCoords;
		float[] updateNormals = null;
		if (geometryUpdater.hasNormals) {
			updateNormals = geometryUpdater.updateNormals;
		}
		float r = 0, theta = 0, phi = 0;
		float dtheta = (float) ((2. * Math.PI) / numCircumferentialDivisions);
		float dphi = (float) Math.PI / (numLongitudinalDivisions - 1);
		new ArrayList();
		new ArrayList();
		Map pointsToGrid = new HashMap();
		Point3f meanPt = null;
		float x, y, z;
		Iterator spherePtIter;
		int[] gridIdxs;
		Integer b, sphereInt;
		int dataPtIdx = -1;
		ArrayList pointList;
		Point3f avgPt = new Point3f(0, 0, 0);
		float avgRadius = 0;
		Matrix normalEstimate;
		Point3f dataPt = new Point3f();
		/*******************************************************/
		/* compute the mean XYZ of the selected points */
		/*******************************************************/
		meanPt = new Point3f(0, 0, 0);
		if (normalizeOn) {
			Iterator i2 = selectedIndexSet.iterator();
			while (i2.hasNext()) {
				b = (Integer) i2.next();
				int myIndex = b.intValue();
				meanPt.x += updateCoords[(myIndex * 3)];
				meanPt.y += updateCoords[(myIndex * 3) + 1];
				meanPt.z += updateCoords[(myIndex * 3) + 2];
			}
			meanPt.x /= selectedIndexSet.size();
			meanPt.y /= selectedIndexSet.size();
			meanPt.z /= selectedIndexSet.size();
		}
		/*******************************************************/
		/* iterate over set/subset of mesh grid points */
		/*******************************************************/
		Iterator i2 = selectedIndexSet.iterator();
		while (i2.hasNext()) {
			b = (Integer) i2.next();
			int myIndex = b.intValue();
			/********************************/
			/* center on the mean */
			/********************************/
			x = (updateCoords[(myIndex * 3)] - meanPt.x);
			y = (updateCoords[(myIndex * 3) + 1] - meanPt.y);
			z = (updateCoords[(myIndex * 3) + 2] - meanPt.z);
			/*************************/
			/* compute spherical coordinates */
			/***************************/
			r = (float) Math.sqrt(x * x + y * y + z * z);
			phi = (float) Math.acos(z / r); // polar angle from z
			theta = (float) Math.atan2(y, x); // use the
												// azimuth
			if (theta < 0) {
				theta = (float) (Math.PI * 2) + theta;
			}
			gridIdxs = sphereToGrid(phi, theta, dphi, dtheta);
			/********************************/
			/* bin the point into its sphere grid cell */
			/********************************/
			int sphereIdx = gridToIndex(gridIdxs[0], gridIdxs[1], numCircumferentialDivisions, numLongitudinalDivisions);
			// This check only prints; the point is still binned.
			if (sphereIdx > iquads.getVertexCount()) {
				System.out.println("ERROR!");
			}
			sphereInt = new Integer(sphereIdx);
			pointList = (ArrayList) pointsToGrid.get(sphereInt);
			if (pointList == null) {
				pointList = new ArrayList();
			}
			pointList.add(b);
			// Storing the list again registers it when it was just created; for an existing list
			// the put changes nothing.
			pointsToGrid.put(sphereInt, pointList);
		}
		Point3f[] sphereCoordinates = new Point3f[iquads.getVertexCount()];
		for (int j = 0; j < iquads.getVertexCount(); j++) {
			sphereCoordinates[j] = new Point3f();
		}
		Vector3f[] sphereNormals = new Vector3f[iquads.getVertexCount()];
		for (int k = 0; k < iquads.getVertexCount(); k++) {
			sphereNormals[k] = new Vector3f();
		}
		/********************************************/
		/* read the sphere's initial coordinates and normals */
		/********************************************/
		Java3DGeometryUtils.universalGetCoordinates(sphereCoordinates, sphereNormals, iquads);
		normalEstimate = new Matrix(3, 3);
		/********************************************/
		/* for each sphere grid point, do the following */
		/********************************************/
		spherePtIter = pointsToGrid.keySet().iterator();
		while (spherePtIter.hasNext()) {
			sphereInt = (Integer) spherePtIter.next();
			pointList = (ArrayList) pointsToGrid.get(sphereInt);
			avgPt.set(0.0f, 0.0f, 0.0f);
			avgRadius = 0.0f;
			normalEstimate.clear();
			Iterator dataPtIter = pointList.iterator();
			while (dataPtIter.hasNext()) {
				dataPtIdx = ((Integer) dataPtIter.next()).intValue();
				dataPt.x = updateCoords[(dataPtIdx * 3)];
				dataPt.y = updateCoords[(dataPtIdx * 3) + 1];
				dataPt.z = updateCoords[(dataPtIdx * 3) + 2];
				avgRadius += dataPt.distance(meanPt);
				avgPt.set(dataPt);
				if (updateNormals == null) {
					// Accumulates the symmetric 3x3 scatter matrix of the cell's points, so
					// mirrored off-diagonal entries get the same sum.
					normalEstimate.data[0][0] += (dataPt.x * dataPt.x);
					normalEstimate.data[1][1] += (dataPt.y * dataPt.y);
					normalEstimate.data[2][2] += (dataPt.z * dataPt.z);
					normalEstimate.data[1][0] += (dataPt.x * dataPt.y);
					normalEstimate.data[0][1] += (dataPt.x * dataPt.y);
					normalEstimate.data[0][2] += (dataPt.x * dataPt.z);
					normalEstimate.data[2][0] += (dataPt.x * dataPt.z);
					normalEstimate.data[2][1] += (dataPt.y * dataPt.z);
					normalEstimate.data[1][2] += (dataPt.y * dataPt.z);
				} else {
					// Data normals are summed per cell and normalized after the cell's loop.
					sphereNormals[sphereInt.intValue()].x += (updateNormals[dataPtIdx * 3]);
					sphereNormals[sphereInt.intValue()].y += (updateNormals[dataPtIdx * 3 + 1]);
					sphereNormals[sphereInt.intValue()].z += (updateNormals[dataPtIdx * 3 + 2]);
				}
			}
			/********************************************/
			/* pull the sphere-points out to average radius */
			/********************************************/
			avgRadius /= pointList.size();
			r = avgRadius;
			// The sphere's vertices are scaled about the origin here, and the mean is added back
			// only after every cell is done.
			sphereCoordinates[sphereInt.intValue()].scale(avgRadius);
			/********************************************/
			/* compute surface normals */
			/********************************************/
			if (updateNormals == null) {
				/********************************************/
				/* calculate normal directions */
				/********************************************/
				Matrix eigenvals_eigenvecs[] = normalEstimate.getSymmetricEigenValuesandVectors();
				/********************************************/
				/* take the last eigenvector column as the normal */
				/********************************************/
				double[] coeffs = new double[eigenvals_eigenvecs[1].getRows()];
				for (int j = 0; j < eigenvals_eigenvecs[1].getRows(); j++) {
					// Takes column getColumns()-1 of the eigenvector matrix, with the column count
					// read from the eigenvalue matrix.
					coeffs[j] = eigenvals_eigenvecs[1].data[j][eigenvals_eigenvecs[0].getColumns() - 1];
				}
				sphereNormals[sphereInt.intValue()].x = (float) coeffs[0];
				sphereNormals[sphereInt.intValue()].y = (float) coeffs[1];
				sphereNormals[sphereInt.intValue()].z = (float) coeffs[2];
			} else {
				// just vector-average here
				sphereNormals[sphereInt.intValue()].normalize();
			}
		}
		/********************************************/
		/* move mean back into location */
		/********************************************/
		if (normalizeOn) {
			for (int j = 0; j < iquads.getVertexCount(); j++) {
				// Applies to every sphere vertex, including the ones with no data, so the whole
				// grid is shifted together.
				sphereCoordinates[j].add(meanPt);
			}
		}
		/********************************************/
		/* fill sphere grid points without data and smooth */
		/********************************************/
		minimizeEdgeEnergy(updateCoords, updateNormals, pointsToGrid, iquads, sphereCoordinates, sphereNormals,
				numCircumferentialDivisions, numLongitudinalDivisions);
		/********************************************/
		/* paint in final state */
		/********************************************/
		Java3DGeometryUtils.universalSetCoordinates(sphereCoordinates, sphereNormals, iquads);
		return iquads;
	}
	private static void minimizeEdgeEnergy(float[] updateCoords, float[] updateNormals, Map pointsToGrid,
			IndexedGeometryArray iquads, Point3f[] sphereCoordinates, Vector3f[] sphereNormals,
			int numCircumferentialDivisions, int numLongitudinalDivisions) {
		/*******************************************/
		/* fill hole by marching out from the fixed points in layers */
		/*******************************************/
		int numFixedPts = 0;
		int numVisitedPts = 0;
		int nIndex;
		Vector3d radialVec;
		Point3d iPt;
		/******************************/
		/* visit count per sphere grid point */
		/******************************/
		byte[] indexNumVisits = new byte[sphereCoordinates.length];
		for (int ptIndex = 0; ptIndex < sphereCoordinates.length; ptIndex++) {
			indexNumVisits[ptIndex] = 0;
		}
		Iterator spherePtIter = pointsToGrid.keySet().iterator();
		while (spherePtIter.hasNext()) {
			Integer sphereInt = (Integer) spherePtIter.next();
			ArrayList pointList = (ArrayList) pointsToGrid.get(sphereInt);
			if (pointList != null) {
				/****************************************/
				/* Byte.MAX_VALUE marks points that are always fixed */
				/****************************************/
				indexNumVisits[sphereInt.intValue()] = Byte.MAX_VALUE;
				numFixedPts++;
			} else {
				System.out.println("OOPS --> Should never happen.");
			}
		}
		/****************************************************/
		/* always go +1 first..  then -1 */
		/****************************************************/
		int[] nOffsets_0 = { 1, -1, 0, 0 };
		int[] nOffsets_1 = { 0, 0, 1, -1 };
		int[] gridIdxs;
		Point3d origin = new Point3d(0., 0., 0.);
		Point3d ptVal;
		Vector3d normVal;
		// Only one filling pass runs, so unfilled cells go from 0 to 1 visits.
		for (int fillingIterations = 0; fillingIterations < 1; fillingIterations++) {
			numVisitedPts = 0;
			// Sweeps repeat until every non-fixed cell has been reached. If no cell holds data, or
			// some cell cannot be reached from one that does, this loop never ends.
			while (numVisitedPts < (sphereCoordinates.length - numFixedPts)) {
				for (int ptIndex = 0; ptIndex < sphereCoordinates.length; ptIndex++) {
					/**********************************************************/
					/* search for fixed points and points visited */
					/* in the current iteration */
					/**********************************************************/
					if ((indexNumVisits[ptIndex] == (fillingIterations + 1))
							|| (indexNumVisits[ptIndex] == Byte.MAX_VALUE)) {
						// Cells reached earlier in this same sweep also spread outward, so one
						// sweep can push the front more than one layer.
						gridIdxs = indexToGrid(ptIndex, numCircumferentialDivisions, numLongitudinalDivisions);
						ptVal = new Point3d(sphereCoordinates[ptIndex]);
						normVal = new Vector3d(sphereNormals[ptIndex]);
						for (int nOffset = 0; nOffset < 4; nOffset++) {
							nIndex = gridToIndex(gridIdxs[0] + nOffsets_0[nOffset], gridIdxs[1] + nOffsets_1[nOffset],
									numCircumferentialDivisions, numLongitudinalDivisions);
							/*****************/
							/* neighbor not yet visited in this iteration */
							/* => then adjust and visit */
							/*****************/
							if (indexNumVisits[nIndex] == (fillingIterations)) {
								/*****************************/
								/* intersect the line from the origin along the neighbor's normal */
								/* with the plane through this point */
								/*****************************/
								radialVec = new Vector3d(sphereNormals[nIndex].x, sphereNormals[nIndex].y,
										sphereNormals[nIndex].z);
								// The neighbor is placed where the ray from the origin along its
								// own normal meets the tangent plane of the current point.
								iPt = computeLineIntersectPlane(ptVal, normVal, origin, radialVec);
								sphereCoordinates[nIndex].set(new Point3f(iPt));
								// Raising the count to fillingIterations + 1 marks the cell as
								// filled and makes it a source for later sweeps.
								indexNumVisits[nIndex]++;
								numVisitedPts++;
							}
						}
					}
				}
			}
			Java3DGeometryUtils.universalSetCoordinates(sphereCoordinates, sphereNormals, iquads);
		}
		/********************************************************************/
		/* smooth: move each non-fixed point to the average of its 4 neighbors */
		/********************************************************************/
		double edgeEnergy = 0;
		// Resets filled cells to 0 so the smoothing passes can count visits from scratch while
		// fixed cells keep 127.
		for (int ptIndex = 0; ptIndex < sphereCoordinates.length; ptIndex++) {
			/**********************************************************/
			/* reset visit counts of all non-fixed points */
			/**********************************************************/
			if (indexNumVisits[ptIndex] != Byte.MAX_VALUE) {
				indexNumVisits[ptIndex] = 0;
			}
		}
		Point3f ptValf = new Point3f();
		// Runs 127 smoothing passes. The counts of moved cells reach at most 127 only after the
		// last pass.
		for (int fillingIterations = 0; fillingIterations < Byte.MAX_VALUE; fillingIterations++) {
			numVisitedPts = 0;
			edgeEnergy = 0;
			// Each pass moves every non-fixed cell once, and cells move in index order.
			while (numVisitedPts < (sphereCoordinates.length - numFixedPts)) {
				for (int ptIndex = 0; ptIndex < sphereCoordinates.length; ptIndex++) {
					/**********************************************************/
					/* search for points not yet visited in the current iteration */
					/**********************************************************/
					if (indexNumVisits[ptIndex] == (fillingIterations)) {
						gridIdxs = indexToGrid(ptIndex, numCircumferentialDivisions, numLongitudinalDivisions);
						ptValf.set(0, 0, 0);
						for (int nOffset = 0; nOffset < 4; nOffset++) {
							nIndex = gridToIndex(gridIdxs[0] + nOffsets_0[nOffset], gridIdxs[1] + nOffsets_1[nOffset],
									numCircumferentialDivisions, numLongitudinalDivisions);
							// Neighbors are read in their current state, so cells already moved in
							// this pass feed their new positions into later ones.
							ptValf.add(sphereCoordinates[nIndex]);
						}
						// With 4 neighbors, scaling by 0.25 gives their average.
						ptValf.scale(.25f);
						// Edge energy is the sum of squared moves in this pass. It is printed so
						// convergence can be watched; it never stops the loop.
						edgeEnergy += sphereCoordinates[ptIndex].distanceSquared(ptValf);
						sphereCoordinates[ptIndex].set(ptValf);
						indexNumVisits[ptIndex]++;
						numVisitedPts++;
					}
				}
			}
			Java3DGeometryUtils.universalSetCoordinates(sphereCoordinates, sphereNormals, iquads);
			System.out.println("Iteration " + fillingIterations + ", edge energy = " + edgeEnergy);
		}
	}

    /**
     * For every grid index with no entry in pointsToGrid, this builds the radial direction and
     * keeps the four data points with the smallest squared perpendicular distance to that ray. It
     * fits a plane through them and stores the ray-plane intersection in sphereCoordinates. Grid
     * points that have data are left untouched.
     */
    private static void estimateUnknownSurfacePointsSearch(float[] updateCoords, Map pointsToGrid, 
													 Point3f[] sphereCoordinates,
													 int numCircumferentialDivisions,
													 int numLongitudinalDivisions) {
		// We find the four nearest points to the radial vector for each unknown point.
		// Then, we fit a plane to them and find the intersection with the radial vector,
		// to find our unknown point.  Hopefully this intersection will be the most appropriate
		// one.
		Vector3f sphereCtr = new Vector3f(0.0f, 0.0f, 0.0f);
		Vector3f radialVec = new Vector3f();
		Vector3f ptVec = new Vector3f();
		Vector3f perpError = new Vector3f();
		Vector3f radialVecScale = new Vector3f();
		
		// Holds the best candidates, ordered by error; last() is always the current worst. Because
		// a TreeSet uses compareTo, two entries with equal f count as duplicates.
		SortedSet minPerpendicularErrors = new TreeSet();
		class FloatWithIndex implements Comparable {
			float f;
			int index;
			Tuple3f pt;
			
			FloatWithIndex(int index, float f, Tuple3f pt) {
				this.f = f;
				this.index = index;
				this.pt = new Point3f(pt);
			}
			public int compareTo(Object o) {
				float f2 = ((FloatWithIndex)o).f;
				return Float.compare(this.f, f2);
			}
			
		}
		
		// Sentinel with the largest error, so the first real candidate always beats last(). It is
		// evicted once four real points are held; if fewer than four points lie in front of the
		// ray, it stays in the set with index -1.
		FloatWithIndex defaultPt = new FloatWithIndex(-1, 
											 Float.MAX_VALUE, 
											 new Point3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE));
		
		Point3d[] planePts = new Point3d[4];
		
		
		for (int sphereIdx = 0; sphereIdx < sphereCoordinates.length; ++sphereIdx) {
			ArrayList pointList = (ArrayList)pointsToGrid.get(new Integer(sphereIdx));
			
			if (pointList == null) {
				minPerpendicularErrors.clear();
				
				minPerpendicularErrors.add(defaultPt);
				
				// Unknown point-- cycle through surface data
				// to find four closest points, and fit backwards
				// to an appropriate place.
				int[] gridIdxs = indexToGrid(sphereIdx,
                                    numCircumferentialDivisions,
                                    numLongitudinalDivisions);
				float[] sphereAngles = gridToSphere(gridIdxs[0], gridIdxs[1],
                                               numCircumferentialDivisions,
                                               numLongitudinalDivisions);
				float theta = sphereAngles[0];
				float phi = sphereAngles[1];
				
				// Phi is the polar angle, theta is the circumferential.
				radialVec.x = (float) (Math.cos(theta)*Math.sin(phi));
				radialVec.y = (float) (Math.sin(theta)*Math.sin(phi));
				radialVec.z = (float) Math.cos(phi);
				
				for (int ptIndex = 0; ptIndex < updateCoords.length/3; ++ptIndex) {
					ptVec.x = updateCoords[ptIndex*3];
					ptVec.y = updateCoords[ptIndex*3 + 1];
					ptVec.z = updateCoords[ptIndex*3 + 2];
					
					// Reset origin to sphere center
					ptVec.sub(sphereCtr);
					
					// Find the perpendicular distance among points that are
					// roughly in front of us.
					float magnitude = ptVec.dot(radialVec);
					
					// Only points in the half-space the ray points into are considered. A point
					// behind the centre would have a small perpendicular error but lie on the
					// opposite side.
					if (magnitude <= 0) {
						continue;
					}
					
					radialVecScale.set(radialVec);
					radialVecScale.scale(magnitude);
					
					// The raw coordinates are used here rather than ptVec. This matches ptVec only
					// because sphereCtr is the origin.
					perpError.x = updateCoords[ptIndex*3];
					perpError.y = updateCoords[ptIndex*3 + 1];
					perpError.z = updateCoords[ptIndex*3 + 2];
					
					perpError.sub(radialVecScale);
					
					float error = perpError.lengthSquared();
					
					// Pick four points with the least perpendicular error
					// Check last value in the set
					if (error < ((FloatWithIndex)minPerpendicularErrors.last()).f) {
						// Before adding to the set, we need to verify that the same
						// point isn't added twice.
						
						FloatWithIndex newDataPt = new FloatWithIndex(ptIndex,
																	  error,
																	  ptVec);
						
						// A rejected add means an equal error value is already in the set. The
						// loop below separates a true repeat of the same coordinates from a
						// distinct point that merely ties.
						if (! minPerpendicularErrors.add(newDataPt)) {
							// If it doesn't get added, then this list already 
							// contains a data point that compares "equal" to our
							// new one.
							boolean repeatPt = false;
							for (Iterator minPtIter = minPerpendicularErrors.iterator();
								 minPtIter.hasNext();) {
								FloatWithIndex closeDataPt = (FloatWithIndex)minPtIter.next();
								if (closeDataPt.pt.equals(ptVec)) {
									repeatPt = true;
									break;
								}
							}
							if (! repeatPt) {
								// The error is nudged upward in 1e-6 steps until it is unique, so
								// tied but distinct points are all kept.
								while (! minPerpendicularErrors.add(newDataPt)) {
									// Perturb the new data point to a higher f 
									// value and try again.             
									newDataPt.f += 1e-6;
								}
							}
						}
						
						// If we have more than four, remove the highest perp distance
						// (i.e. the last value in the TreeSet)
						if (minPerpendicularErrors.size() > 4) {
							minPerpendicularErrors.remove(minPerpendicularErrors.last());
						}
					}
				}
				
				// Find the data point
				int i = 0;
				for (Iterator minPtIter = minPerpendicularErrors.iterator();
				 minPtIter.hasNext();) {
					FloatWithIndex closeDataPt = (FloatWithIndex)minPtIter.next();
					System.out.println("Data point with index " + closeDataPt.index + " has error " + closeDataPt.f);
					
                    if (closeDataPt.index == -1) {
                        System.out.print("OOPS");
                    }
					// If the sentinel is still present, index -1 would read updateCoords[-3] and
					// throw.
					planePts[i] = new Point3d(updateCoords[closeDataPt.index*3],
                                              updateCoords[closeDataPt.index*3+1],
                                              updateCoords[closeDataPt.index*3+2]);
					i++;
				}
					
				
				// Fit plane to these points. Note that we need to be careful
				// that we aren't fitting to a degenerate vector.
				Vector3d V01 = new Vector3d(planePts[1]);
				V01.sub(planePts[0]);
				Vector3d V02 = new Vector3d(planePts[2]);
				V02.sub(planePts[0]);
				
				// In case we fit to degenerate vectors, we need to move on.
				if (V01.lengthSquared() < 1e-6) {
					V01 = new Vector3d(planePts[3]);
					V01.sub(planePts[0]);
				}
				
				// If V02 is tiny or parallel to V01, the cross product would be near zero and
				// normalize() would produce NaN. Point 3 is substituted in that case.
				if ((V02.lengthSquared() < 1e-6) || (Math.abs(V01.angle(V02) % Math.PI) < 1e-6)) {
					V02 = new Vector3d(planePts[3]);
					V02.sub(planePts[0]);
				}
				
				Vector3d planeNorm = new Vector3d();
				planeNorm.cross(V01, V02);
				planeNorm.normalize();
				
				// Now find the intersection with a line with direction of the radial
				// vector and an origin at the sphere center.
				Point3d newPoint = computeLineIntersectPlane(planePts[0], planeNorm, new Point3d(sphereCtr), new Vector3d(radialVec));
				if (Double.isNaN(newPoint.x) || Double.isNaN(newPoint.y) || Double.isNaN(newPoint.z)) {
					System.out.println("OOPS");
				}
				
				sphereCoordinates[sphereIdx].set(newPoint);
			}
		}
	}
	
	/**
	 * Builds one linear equation per grid point. A known point is pinned to its current radius,
	 * and an unknown point must equal the average of its four edge neighbours (a discrete
	 * Laplacian). The system is solved by least squares: (Q^T Q)^-1 Q^T r.
	 */
	private static Matrix estimateUnknownSurfaceRadii(Map pointsToGrid,
														  Point3f[] sphereCoordinates,
														  int numCircumferentialDivisions,
														  int numLongitudinalDivisions) {
		// The grid has C columns of L-2 interior rings plus two poles, matching the layout of
		// gridToIndex. Example: C=8, L=5 gives 8*3 + 2 = 26.
		int numPoints = numCircumferentialDivisions*(numLongitudinalDivisions-2) + 2;
		Matrix Q = Matrix.zeros(numPoints, numPoints);
		Matrix r = Matrix.zeros(numPoints, 1);
		
		// Fill first row
		int currentMatrixRow = 0;
		
		// Check if north pole is mapped.  If so, we'll use an equation to
		// set it equal to its estimated value.  If not, we'll require the
		// radius to match the average of those surrounding it.
		boolean npoleMapped = pointsToGrid.get(new Integer(0)) != null;
		
		if (! npoleMapped) {
			// An unmapped pole has C ring-1 neighbours, so it is weighted -C against +1 for each
			// of them. Each row then sums to zero.
			Q.data[0][0] = -numCircumferentialDivisions;
			
			for (int circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
				// Always equals one for the north pole
				int ptIndex = gridToIndex(circIdx, 1, 
										  numCircumferentialDivisions,
										  numLongitudinalDivisions);
				
				Q.data[0][ptIndex] += 1;
			}
		} else {
			// If reconstruction point exists, match it to data point (north pole)
			Q.data[0][0] = 1;
			
			// Since this is the data point, we'll just use the value for our value
			// and fill the r matrix with the target radius (i.e. current radius for dp)
			r.data[0][0] = sphereCoordinates[0].distance(new Point3f(0,0,0)); 
		}
		
		// Check if south pole is mapped.  If so, we'll use an equation to
		// set it equal to its estimated value.  If not, we'll require the
		// radius to match the average of those surrounding it.
		boolean spoleMapped = pointsToGrid.get(new Integer(1)) != null;
		
		if (! spoleMapped) {
			// Fill second row
			Q.data[1][1] = -numCircumferentialDivisions;
			
			for (int circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
				// The strip just above the south pole
				int ptIndex = gridToIndex(circIdx, numLongitudinalDivisions-2, 
										  numCircumferentialDivisions,
										  numLongitudinalDivisions);
									  
				Q.data[1][ptIndex] += 1;
			}
		} else {
			// If reconstruction point exists, match it to data point (south pole)
			Q.data[1][1] = 1;
			
			// Since this is the data point, we'll just use the value for our value
			// and fill the r matrix with the target radius (i.e. current radius for dp)
			r.data[1][0] = sphereCoordinates[1].distance(new Point3f(0,0,0)); 
		}
		
		for (int circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
				
				// We go up to but not including the lower boundary, as it's the
				// upper boundary of the next strip (i.e., no overlap).  
				
				for (int longIdx = 1; longIdx < numLongitudinalDivisions - 1; ++longIdx) {
					int ptIndex = gridToIndex(circIdx, longIdx,
                                              numCircumferentialDivisions,
                                              numLongitudinalDivisions);
					
					// If not present in our data set, fill appropriate spot
					// in matrix.
					if (pointsToGrid.get(new Integer(ptIndex)) == null) {
						
						// Fill our point with -4 and +1 for each of its
						// four direct neighbors
						Q.data[ptIndex][ptIndex] = (float) (-4);
	
						// Go through each neighbor
						for (int nC = -1; nC <= 1; ++nC) {
							// Only the four edge neighbours survive the skips below: the centre,
							// the anti-diagonals where nC+nL = 0, and the corners.
							for (int nL = -1; nL <= 1; ++nL) {
								// Skip the cases where the longitude and
								// index remain the same (or in the same
								// direction!)
								if ((nC == nL) && (nC == 0)) {
									continue;
								}
								
								// Center of neighborhood (already dealt with)
								if ((nC+nL) == 0) {
									continue;
								}
								
								// Corners of neighborhood
								if ( Math.abs(nC) + Math.abs(nL) == 2) {
									continue;
								} 
								
								// Now, the neighboring index
								int nIndex = gridToIndex(circIdx + nC, longIdx + nL,
                                                         numCircumferentialDivisions,
                                                         numLongitudinalDivisions);
																  
								// Our indices are fairly straightforward
								Q.data[ptIndex][nIndex] += 1;
							}
						}
					} else {
						// If reconstruction point exists, match it to data point
						Q.data[ptIndex][ptIndex] = 1;
						
						// Since this is the data point, we'll just use the value for our value
						// and fill the r matrix with the target radius (i.e. current radius for dp)
						r.data[ptIndex][0] = sphereCoordinates[ptIndex].distance(new Point3f(0,0,0)); 
					}
				}
			}
		
        
		// Solve the damn system for unknown coordinate values (from the x-matrix)
		Matrix QtQ = Matrix.multiply_M1tM2(Q, Q);
		// QtQ must be invertible. Having at least one pinned row, meaning a point with data, keeps
		// the all-equal solution from making it singular.
		Matrix iQtQ = QtQ.invert();
		Matrix Qtr = Matrix.multiply_M1tM2(Q, r);
		Matrix radii = Matrix.multiply(iQtQ, Qtr);
	
		return radii;
	}
	
	// Returns x, y, and z coordinate
	public static float getCoordinate(int dimension, Tuple3f coord) {
		switch (dimension) {
		 case 0: return coord.x;
		 case 1: return coord.y;
		 case 2: return coord.z;
		}
		return Float.NaN;
	}

	// Returns x, y, and z coordinate
	public static float getSphereCoordinate(int dimension, int ptIndex, int numCircumferentialDivisions,
													   int numLongitudinalDivisions) {
		int[] gridIdxs = indexToGrid(ptIndex,
                                     numCircumferentialDivisions,
                                     numLongitudinalDivisions);
		float[] sphereAngles = gridToSphere(gridIdxs[0], gridIdxs[1],
										    numCircumferentialDivisions,
											numLongitudinalDivisions);
		float theta = sphereAngles[0];
		float phi = sphereAngles[1];
		
		// Phi is the polar angle, theta is the circumferential.
		switch (dimension) {
		 case 0: return (float) (Math.cos(theta)*Math.sin(phi));
		 case 1: return (float) (Math.sin(theta)*Math.sin(phi));
		 case 2: return (float) (Math.cos(phi));
		}
		return Float.NaN;
	}
	
	
	/**
	 * Same least-squares scheme as estimateUnknownSurfaceRadii, but applied to one Cartesian
	 * coordinate chosen by dimension. Unknown points use all eight surrounding neighbours, so the
	 * diagonal is -8.
	 */
	private static Matrix estimateUnknownSurfacePoints(Map pointsToGrid, 
													   Point3f[] sphereCoordinates,
													   int numCircumferentialDivisions,
													   int numLongitudinalDivisions,
													   int dimension) {
		int numPoints = numCircumferentialDivisions*(numLongitudinalDivisions-2) + 2;
		Matrix Q = Matrix.zeros(numPoints, numPoints);
		Matrix r = Matrix.zeros(numPoints, 1);
		
		// Fill first row
		int currentMatrixRow = 0;
		
		// Check if north pole is mapped.  If so, we'll use an equation to
		// set it equal to its estimated value.  If not, we'll require the
		// coordinate to match the average of those surrounding it.
		boolean npoleMapped = pointsToGrid.get(new Integer(0)) != null;
		
		if (! npoleMapped) {
			// Pole rows are tested with index 0 in both the north and south branches. If
			// isDegenerate ever returned true, that row would be left all zero and QtQ would
			// become singular.
			if (! isDegenerate(0, dimension)) {
				Q.data[0][0] = -numCircumferentialDivisions;
				
				for (int circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
					// Always equals one for the north pole
					int ptIndex = gridToIndex(circIdx, 1, 
											  numCircumferentialDivisions,
											  numLongitudinalDivisions);
					
					Q.data[0][ptIndex] += 1;
				}
			}
		} else {
			// If reconstruction point exists, match it to data point (north pole)
			Q.data[0][0] = 1;
			
			// Since this is the data point, we'll just use the value for our value
			// and fill the r matrix with the target coordinate
			r.data[0][0] = getCoordinate(dimension, sphereCoordinates[0]); 
		}
		
		// Check if south pole is mapped.  If so, we'll use an equation to
		// set it equal to its estimated value.  If not, we'll require the
		// coordinate to match the average of those surrounding it.
		boolean spoleMapped = pointsToGrid.get(new Integer(1)) != null;
		
		if (! spoleMapped) {
			// Fill second row
			if (! isDegenerate(0, dimension)) {
				Q.data[1][1] = -numCircumferentialDivisions;
				
				for (int circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
					// The strip just above the south pole
					int ptIndex = gridToIndex(circIdx, numLongitudinalDivisions-2, 
											  numCircumferentialDivisions,
											  numLongitudinalDivisions);
										  
					Q.data[1][ptIndex] += 1;
				}
			}
		} else {
			// If reconstruction point exists, match it to data point (south pole)
			Q.data[1][1] = 1;
			
			// Since this is the data point, we'll just use the value for our value
			// and fill the r matrix with the target coordinate
			r.data[1][0] = getCoordinate(dimension, sphereCoordinates[1]); 
		}
		
		for (int circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
				
				// We go up to but not including the lower boundary, as it's the
				// upper boundary of the next strip (i.e., no overlap).  
				
				for (int longIdx = 1; longIdx < numLongitudinalDivisions - 1; ++longIdx) {
					int ptIndex = gridToIndex(circIdx, longIdx,
                                              numCircumferentialDivisions,
                                              numLongitudinalDivisions);
					
					// If not present in our data set, fill appropriate spot
					// in matrix.
					if ((pointsToGrid.get(new Integer(ptIndex)) == null) 
							&& (! isDegenerate(ptIndex, dimension))) {
						
						// Fill our point with -8 and +1 for each of its
						// eight neighbors
						Q.data[ptIndex][ptIndex] = (float) (-8);
	
						// Go through each neighbor
						for (int nC = -1; nC <= 1; ++nC) {
							for (int nL = -1; nL <= 1; ++nL) {
								// Skip the point itself
								if ((nC == nL) && (nC == 0)) {
									continue;
								}
								
								// Now, the neighboring index
								int nIndex = gridToIndex(circIdx + nC, longIdx + nL,
                                                         numCircumferentialDivisions,
                                                         numLongitudinalDivisions);
																  
								// Our indices are fairly straightforward
								Q.data[ptIndex][nIndex] += 1;
							}
						}
					} else {
						// If reconstruction point exists, match it to data point
						Q.data[ptIndex][ptIndex] = 1;
						
						// Since this is the data point, we'll just use the value for our value
						// and fill the r matrix with the target coordinate
						r.data[ptIndex][0] = getCoordinate(dimension, sphereCoordinates[ptIndex]); 
					}
				}
			}
		
        

		// Solve the damn system for unknown coordinate values (from the x-matrix)
		Matrix QtQ = Matrix.multiply_M1tM2(Q, Q);
		Matrix iQtQ = QtQ.invert();
		Matrix Qtr = Matrix.multiply_M1tM2(Q, r);
		Matrix radii = Matrix.multiply(iQtQ, Qtr);
	
		return radii;
	}
	
	private static boolean isDegenerate(int index, int dimension) {
		// Currently no point is treated as degenerate.
		return false;
	}
	
	private static int[] sphereToGrid(float phi, float theta, float dphi, float dtheta) {
        // The caller must pass the step sizes used by gridToSphere. Any theta within half a step
        // of 2*pi snaps to column 0, so the seam is not split into column C.
        int longIdx = Math.round(phi/dphi);
        int circIdx = 0;
        if (theta < (2*Math.PI - dtheta/2)) {
            circIdx = Math.round((theta)/dtheta);
        }
    
        return new int[] {circIdx, longIdx};
    }
    
    
    // We use phi as polar from z axis and theta as polar from x axis
    private static float[] gridToSphere(int circIdx, int longIdx, 
                                        int numCircumferentialDivisions, 
                                        int numLongitudinalDivisions) {
        float theta = 0.0f;
        float phi   = 0.0f;
        
        float dtheta = (float) (2*Math.PI/(numCircumferentialDivisions));
        // Requires L >= 2; L = 1 divides by zero. With L=5 the rings sit at phi = 0, pi/4, ...,
        // pi.
        float dphi = (float) Math.PI/(numLongitudinalDivisions - 1);
    
        // The modulo keeps circIdx = C at theta = 0 instead of 2*pi.
        theta = (float) ((circIdx*dtheta) % (2*Math.PI)); // Make sure we deal with full circle ends
        phi = (longIdx*dphi);
    
        return new float[] {theta, phi};
    }
    
    
    /*
     * Creates a unit sphere with the given number of divisions as indexed quads.
     */
    public static IndexedGeometryArray generateSphere(int numLongitudinalDivisions, 
                                                      int numCircumferentialDivisions) {
        
        boolean debug = false;
        double theta = 0.0;
        double phi   = 0.0;
        
        double dtheta = (2*Math.PI/(numCircumferentialDivisions));
        double dphi = (Math.PI/(numLongitudinalDivisions - 1));
        
        // Generate all the interior point and their normals.  The North Pole and
        // South Pole are a special case that must be handled in a slightly different
        // fashion
        
        // We start with the north (and south) pole
        Point3f npole = new Point3f(0.0f, 0.0f, 1.0f);
        Point3f spole = new Point3f(0.0f, 0.0f, -1.0f);
        Vector3f npolenorm = new Vector3f(npole);
        Vector3f spolenorm = new Vector3f(spole);
        // Array sizes must match gridToIndex: two poles followed by C*(L-2) interior points.
        Point3f[] ptArray = new Point3f[numCircumferentialDivisions*(numLongitudinalDivisions - 2) + 2];
        ptArray[0] = npole;
        ptArray[1] = spole;
        Vector3f[] normArray = new Vector3f[numCircumferentialDivisions*(numLongitudinalDivisions - 2) + 2]; 
        normArray[0] = npolenorm;
        normArray[1] = spolenorm;
        
        int circIdx;
        
        theta = 0.0;
        
        // Note, we stop at the edge of the last strip.
        for (circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
            
            // Start at first circumferential strip (longitudinal index = 0 is North Pole)
            phi = dphi;  
            
            // Again, we stop at the edge of the last strip (which is the span before
            // the last circle).
            for (int longIdx = 1; longIdx < numLongitudinalDivisions - 1; ++longIdx) {
                Point3f curPt = new Point3f();
                
                curPt.x = (float) (Math.cos(theta)*Math.sin(phi));
                curPt.y = (float) (Math.sin(theta)*Math.sin(phi));
                curPt.z = (float) (Math.cos(phi));
                
                // On a unit sphere the normal equals the position vector.
                Vector3f curNormal = new Vector3f(curPt);
                
                if (debug) {
                    // Test mapping
                    int test = gridToIndex(circIdx, longIdx, numCircumferentialDivisions, numLongitudinalDivisions);
                    System.out.println("(circIdx,longIdx)=("+circIdx+","+longIdx+") --> index = "+test);
                    int[] test2 = indexToGrid(test, numCircumferentialDivisions, numLongitudinalDivisions);
                    System.out.println("index = "+test+" --> (circIdx,longIdx)=("+test2[0]+","+test2[1]+")");
                }
                ptArray[gridToIndex(circIdx, longIdx, numCircumferentialDivisions, numLongitudinalDivisions)] = curPt;
                normArray[gridToIndex(circIdx, longIdx, numCircumferentialDivisions, numLongitudinalDivisions)] = curNormal;
                
                phi += dphi;
            }
    
            theta += dtheta;
        }    
        
        int vertsPerFace = 4;
        // Each of the C columns contributes L-1 quads, including the triangle-like quads at the
        // poles, where two indices collapse onto the pole vertex.
        int numIndices = numCircumferentialDivisions*(numLongitudinalDivisions-1)*vertsPerFace;
        int[] indices = new int[numCircumferentialDivisions*(numLongitudinalDivisions-1)*vertsPerFace];
    
        // Now, generate our indices
        int pointIdx = 0;
        
        for (circIdx = 0; circIdx < numCircumferentialDivisions; ++circIdx) {
            // Start at first circumferential strip (longitudinal index = 0 is North Pole)
                        
            for (int longIdx = 0; longIdx < numLongitudinalDivisions - 1; ++longIdx) {
                int myIndex = gridToIndex(circIdx, longIdx, numCircumferentialDivisions, numLongitudinalDivisions);
                // circIdx+1 = C wraps to column 0 inside gridToIndex, which closes the seam.
                int myCircN = gridToIndex(circIdx+1, longIdx, numCircumferentialDivisions, numLongitudinalDivisions);
                int myLongN = gridToIndex(circIdx, longIdx+1, numCircumferentialDivisions, numLongitudinalDivisions);
                int myLongCircN = gridToIndex(circIdx+1, longIdx+1, numCircumferentialDivisions, numLongitudinalDivisions);
                
                // Go counter clockwise
                indices[pointIdx++] = myIndex;
                indices[pointIdx++] = myLongN;
                indices[pointIdx++] = myLongCircN;
                indices[pointIdx++] = myCircN;
            }
        }
                
        
        // Pass arrays to the indexed quad geometry
        int geometryFlags = GeometryArray.COORDINATES |
                                GeometryArray.NORMALS;
        // Coordinates and normals share the same index array below.
        IndexedGeometryArray iquads = Java3DGeometryUtils.createIndexedGeometryArray(Java3DGeometryUtils.QUAD_ARRAY,
                                                    ptArray.length,
                                                    indices.length,
                                                    geometryFlags);
    
    
        // Hook up coordinates
        iquads.setCoordinateIndices(0, indices);
        iquads.setCoordinates(0, ptArray);
        
        // Hook up normals
        iquads.setNormalIndices(0, indices);
        iquads.setNormals(0, normArray);
        
        return iquads;
    }
		
		
	private static int gridToIndex(int circIdx, int longIdx, int
										numCircumferentialDivisions, int
										numLongitudinalDivisions) {
		// Note that numLongitudinalDivisions is equal to one more than the
        // true number of divisions.  This is because there are n longitude divisions
        // yielding n-1 "strips" on the sphere.
		//
        // Out-of-range longitude indices are folded back over the poles;
        // note that numLongitudinalDivisions-1 = N
        boolean optVerbose = false;
		// Longitude indices beyond a pole are folded back across it onto the opposite meridian, so
		// the Laplacian stencils can ask for neighbours at longIdx 0-1 or L-1+1 and still get a
		// real point.
		if ((longIdx < 0) || (longIdx > numLongitudinalDivisions - 1)) {
            if (optVerbose) {
                System.out.print("Fixing out-of-range longitude index for ("+circIdx+","+longIdx+") ---> ");
            }
            int newlongIdx = 0;
            if (longIdx < 0) {
				// This can be our new longitude index (abs magnitude)
				newlongIdx = (-longIdx) % (2*(numLongitudinalDivisions - 1));
				
				if (newlongIdx != 0) {
					if (newlongIdx < (numLongitudinalDivisions - 1)) {
						// Going over the north pole: move to the opposite side,
						// i.e. add half the circumferential divisions.
						circIdx += (numCircumferentialDivisions + 1)/2;   
					} else {
						// Rolling over the full circle and the south pole drops
						// back into the interior of this strip.
						newlongIdx = 2*(numLongitudinalDivisions - 1) - newlongIdx;
					}
				}
			} else {
                // longIdx > numLongitudinalDivisions - 1 at this point
				newlongIdx = (longIdx) % (2*(numLongitudinalDivisions - 1));
                
                if (! (newlongIdx == 0)) {
                    // Past the south pole, switch to the opposite meridian and mirror: with L=5,
                    // longIdx 5 gives 5 % 8 = 5, which becomes 8 - 5 = 3 on the circIdx + C/2
                    // meridian.
                    if (newlongIdx > (numLongitudinalDivisions - 1)) {                        
                        circIdx += (numCircumferentialDivisions + 1)/2;
                        newlongIdx = 2*(numLongitudinalDivisions - 1) - newlongIdx;
                    } 
                }
            }
                        
            longIdx = newlongIdx;    
            
            if (optVerbose) {
                System.out.println("("+circIdx+","+longIdx+")");
            }
		}
		
		if (longIdx == 0) {
			// North pole
			return 0;
		} else if (longIdx == (numLongitudinalDivisions - 1)) {
			// South pole is in next row
			return 1;
		}
		
		// Ok, now, we go back and fill up the circumferential index.
		// Each circumferential index corresponds to 
		// (numLongitudinalDivisions - 2) ones.
		
		    
		// Wrap the circumferential index into range.
		if (circIdx >= numCircumferentialDivisions) {
			circIdx = circIdx % numCircumferentialDivisions;
		} else if (circIdx < 0) {
			// Java's % keeps the sign of the dividend, so a negative remainder is shifted up.
			// Example with C=8: -1 becomes 8 + (-1) = 7. At an exact multiple such as -8 the
			// result is 8 + 0 = 8, which is one past the last column.
			circIdx = numCircumferentialDivisions + circIdx % numCircumferentialDivisions;
		}
        
		// Note, we don't fill the poles with data in case we have two points that
		// mean one or the other.  We relegate the fill to the index* methods
		int index = circIdx*(numLongitudinalDivisions - 2) + ( longIdx + 2) - 1;
		
		return index;
	}
	
	private static int[] indexToGrid(int index, int numCircumferentialDivisions,
										int numLongitudinalDivisions) {
		// We don't need to handle negative numbers here.
		int longIdx;
		int circIdx;
		
		if (index == 0) {
			// North pole
			longIdx = 0;
			circIdx = 0;
		} else if (index == 1) {
			// South pole
			circIdx = longIdx = (numLongitudinalDivisions - 1);
		} else {
			// General case
			circIdx = (index - 2)/(numLongitudinalDivisions - 2);
			// For index values up to numPoints-1 this branch is never reached. It only catches an
			// index one full column past the end.
			if (circIdx == numCircumferentialDivisions) {
				// The last strip (numLongitudinalDivisions-1) are catted onto
				// the end of the first strip (0).
				circIdx = 0;
			}
			// Working backwards from the index at the start of each strip,
			// where N = numLongitudinalDivisions
			longIdx = index - circIdx*(numLongitudinalDivisions-2) - 2 + 1;
		}
        
		return new int[] {circIdx, longIdx};
	}
	
	
	

    /**
     * axisEstimateFromSegmentation
     *  Estimate rotation axis from groups of the mesh.
     *
     *  dynGeometry: geometry of the mesh
     *  groupList: the patches of the mesh, each a collection of vertex indices
     *  canvas3D: renderer used to get the scene graph and normalization factor
     *  datasetIndex: index of dataset that the partial mesh belongs
     *  canvasFrame: frame whose tree pane is updated
     *
     */
    public static void axisEstimateFromSegmentation(DynamicIndexedGeometryArray dynGeometry, ArrayList groupList, Renderer canvas3D, int datasetIndex, RenderFrame canvasFrame) {
        BranchGroup bg = canvas3D.searchTree(datasetIndex);

        // Get geometry from the DynamicIndexedGeometryArray
        IndexedGeometryArray igeom = dynGeometry.getGeometry();

        // Local copy of vertex coords and normals
        Point3d igeom_pts[] = new Point3d[igeom.getVertexCount()];
        Vector3f igeom_norms[] = new Vector3f[igeom_pts.length];

        for (int k = 0; k < igeom.getVertexCount(); k++) {
            igeom_pts[k] = new Point3d();
            igeom_norms[k] = new Vector3f();
        }

        // Fill local geometry arrays
        Java3DGeometryUtils.universalGetCoordinates(igeom_pts, igeom_norms, igeom);

        Point3d P1 = new Point3d();
        Vector3d u1 = new Vector3d();

        int badNum = 0;  //bad estimation count
        int sampleTimes = 100;

        Random indexChooser = new Random();

        // Columns are laid out as k * sampleTimes + sample, one column per resample of each patch.
        // Row 0 holds x and row 1 holds y.
        double[][] compressPts = new double[2][sampleTimes * groupList.size()];
        double[][] compressDir = new double[2][sampleTimes * groupList.size()];

        for (int k = 0; k < groupList.size(); k++) {
            Collection subGroup_plist = (Collection) groupList.get(k);

            Point3d igeom_pts_suball[] = new Point3d[subGroup_plist.size()];  //points set of ALL mesh patch

            int newIndex = 0;
            Iterator subGroupIter = subGroup_plist.iterator();
            while (subGroupIter.hasNext()) {
                Integer includeIndex = (Integer) subGroupIter.next();
                igeom_pts_suball[newIndex] = new Point3d();
                igeom_pts_suball[newIndex].x = igeom_pts[includeIndex.intValue()].x;
                igeom_pts_suball[newIndex].y = igeom_pts[includeIndex.intValue()].y;
                igeom_pts_suball[newIndex].z = igeom_pts[includeIndex.intValue()].z;
                newIndex++;
            }

            // The fit on the whole patch runs first, with visualization on. It sets P1 and adds
            // its axis to u1, so every later resample of this patch is sign-aligned against that
            // accumulated direction.
            estimateAxisFromPartialSurface(igeom_pts_suball, true, canvas3D, canvasFrame, datasetIndex, k, P1, u1);

            // Each patch is resampled sampleTimes times, and each resample gets its own axis fit.
            // The spread of those fits feeds the covariance used for weighting.
            for (int sample = 0; sample < sampleTimes; sample++) {
                int sampleSize = subGroup_plist.size();

                Point3d igeom_pts_sub[] = new Point3d[sampleSize];  //points resampled with replacement from the patch

                for (newIndex = 0; newIndex < sampleSize; newIndex++) {
                    // Resampling is with replacement, so a sample has as many points as the patch
                    // but may repeat points and leave others out.
                    int random_index = indexChooser.nextInt(subGroup_plist.size());
                    igeom_pts_sub[newIndex] = new Point3d();
                    igeom_pts_sub[newIndex].x = igeom_pts_suball[random_index].x;
                    igeom_pts_sub[newIndex].y = igeom_pts_suball[random_index].y;
                    igeom_pts_sub[newIndex].z = igeom_pts_suball[random_index].z;
                }

                Boolean goodResult = estimateAxisFromPartialSurface(igeom_pts_sub, false, canvas3D, canvasFrame, datasetIndex, k, P1, u1);

                // A rejected fit still writes its projection below, using whatever u1 holds after
                // the call.
                if (!goodResult) badNum++;

                // Each line P1 + t*u1 is reduced to its crossing with the plane z = 0, giving the
                // 2D point (x - z*ux/uz, y - z*uy/uz) and the 2D slope (ux/uz, uy/uz). For
                // example, u1 = (1,2,4) and P1 = (3,5,2) give slope (0.25, 0.5) and point (2.5,
                // 4).
                if (u1.z != 0) {
                    compressDir[0][k * sampleTimes + sample] = u1.x / u1.z;
                    compressDir[1][k * sampleTimes + sample] = u1.y / u1.z;
                    compressPts[0][k * sampleTimes + sample] = P1.x - P1.z * u1.x / u1.z;
                    compressPts[1][k * sampleTimes + sample] = P1.y - P1.z * u1.y / u1.z;
                } else {
                    // When uz is exactly zero, 0.00001 is used in place of uz, so the slope and
                    // point come out very large rather than dividing by zero.
                    compressDir[0][k * sampleTimes + sample] = u1.x / 0.00001;
                    compressDir[1][k * sampleTimes + sample] = u1.y / 0.00001;
                    compressPts[0][k * sampleTimes + sample] = P1.x - P1.z * u1.x / 0.00001;
                    compressPts[1][k * sampleTimes + sample] = P1.y - P1.z * u1.y / 0.00001;
                }

            }
        }


        //====================================================================
        //covariance estimation
        Matrix[] meanDirVec = new Matrix[groupList.size()];
        Matrix[] meanPtsVec = new Matrix[groupList.size()];
        Matrix[] covDirMat = new Matrix[groupList.size()];
        Matrix[] covPtsMat = new Matrix[groupList.size()];

        for (int k = 0; k < groupList.size(); k++) {
            meanDirVec[k] = new Matrix(2, 1, 0.0);
            meanPtsVec[k] = new Matrix(2, 1, 0.0);
            covDirMat[k] = new Matrix(2, 2, 0.0);
            covPtsMat[k] = new Matrix(2, 2, 0.0);
        }

        // Sums are divided by sampleTimes afterwards, and the covariance is taken as E[xx] -
        // mean*mean. For example, values 1 and 3 give mean 2 and variance (1+9)/2 - 4 = 1.
        for (int k = 0; k < groupList.size(); k++) {
            for (int sample = 0; sample < sampleTimes; sample++) {
                meanDirVec[k].data[0][0] = meanDirVec[k].data[0][0] + compressDir[0][k * sampleTimes + sample];
                meanDirVec[k].data[1][0] = meanDirVec[k].data[1][0] + compressDir[1][k * sampleTimes + sample];
                covDirMat[k].data[0][0] = covDirMat[k].data[0][0] + compressDir[0][k * sampleTimes + sample] * compressDir[0][k * sampleTimes + sample];
                covDirMat[k].data[1][1] = covDirMat[k].data[1][1] + compressDir[1][k * sampleTimes + sample] * compressDir[1][k * sampleTimes + sample];
                covDirMat[k].data[0][1] = covDirMat[k].data[0][1] + compressDir[0][k * sampleTimes + sample] * compressDir[1][k * sampleTimes + sample];
                meanPtsVec[k].data[0][0] = meanPtsVec[k].data[0][0] + compressPts[0][k * sampleTimes + sample];
                meanPtsVec[k].data[1][0] = meanPtsVec[k].data[1][0] + compressPts[1][k * sampleTimes + sample];
                covPtsMat[k].data[0][0] = covPtsMat[k].data[0][0] + compressPts[0][k * sampleTimes + sample] * compressPts[0][k * sampleTimes + sample];
                covPtsMat[k].data[1][1] = covPtsMat[k].data[1][1] + compressPts[1][k * sampleTimes + sample] * compressPts[1][k * sampleTimes + sample];
                covPtsMat[k].data[0][1] = covPtsMat[k].data[0][1] + compressPts[0][k * sampleTimes + sample] * compressPts[1][k * sampleTimes + sample];
            }
            meanDirVec[k] = meanDirVec[k].scale(1.0 / sampleTimes);
            covDirMat[k] = covDirMat[k].scale(1.0 / sampleTimes);
            covDirMat[k].data[0][0] = covDirMat[k].data[0][0] - meanDirVec[k].data[0][0] * meanDirVec[k].data[0][0];
            covDirMat[k].data[1][1] = covDirMat[k].data[1][1] - meanDirVec[k].data[1][0] * meanDirVec[k].data[1][0];
            covDirMat[k].data[0][1] = covDirMat[k].data[0][1] - meanDirVec[k].data[0][0] * meanDirVec[k].data[1][0];
            // Only [0][1] is accumulated, so [1][0] is copied to keep the matrix symmetric for the
            // eigen solver.
            covDirMat[k].data[1][0] = covDirMat[k].data[0][1];

            meanPtsVec[k] = meanPtsVec[k].scale(1.0 / sampleTimes);
            covPtsMat[k] = covPtsMat[k].scale(1.0 / sampleTimes);
            covPtsMat[k].data[0][0] = covPtsMat[k].data[0][0] - meanPtsVec[k].data[0][0] * meanPtsVec[k].data[0][0];
            covPtsMat[k].data[1][1] = covPtsMat[k].data[1][1] - meanPtsVec[k].data[1][0] * meanPtsVec[k].data[1][0];
            covPtsMat[k].data[0][1] = covPtsMat[k].data[0][1] - meanPtsVec[k].data[0][0] * meanPtsVec[k].data[1][0];
            covPtsMat[k].data[1][0] = covPtsMat[k].data[0][1];
        }

        // eigenvalues of the direction and point covariances, used as weights below
        Matrix[] eigDir = new Matrix[groupList.size()];
        Matrix[] eigPts = new Matrix[groupList.size()];
        for (int k = 0; k < groupList.size(); k++) {
            Matrix[] eigValVec;
            eigValVec = covDirMat[k].getSymmetricEigenValuesandVectors();
            // The first matrix returned is transposed into a 2x1 column so it can be added and
            // subtracted like the mean vectors.
            eigDir[k] = eigValVec[0].transpose();
            eigValVec = covPtsMat[k].getSymmetricEigenValuesandVectors();
            eigPts[k] = eigValVec[0].transpose();
        }

        Matrix combineMeanDir = new Matrix(2, 1, 0.0);
        Matrix combineMeanPts = new Matrix(2, 1, 0.0);

        // With one patch, its resample means are used directly. An empty groupList fails here at
        // index 0.
        if (groupList.size() < 2) {
            combineMeanDir = meanDirVec[0];
            combineMeanPts = meanPtsVec[0];
        } else {
            int invalidGroup = 0;
            int validGroupNum = 0;
            double estimateDirX, estimateDirY;
            estimateDirX = 0;
            estimateDirY = 0;
            for (int k = 0; k < groupList.size(); k++) {
                estimateDirX += meanDirVec[k].data[0][0];
                estimateDirY += meanDirVec[k].data[1][0];
            }
            estimateDirX = estimateDirX / ((double) groupList.size());
            estimateDirY = estimateDirY / ((double) groupList.size());
            estimateDirX = 0;
            estimateDirY = 0;


            Matrix eigDirAll;
            Matrix eigPtsAll;
            double dotProduct;
            eigDirAll = new Matrix(2, 1, 0.0);
            eigPtsAll = new Matrix(2, 1, 0.0);
            for (int k = 0; k < groupList.size(); k++) {
                // This is the cosine between the patch direction lifted to (x, y, 1) and the
                // reference (estimateDirX, estimateDirY, 1). With the reference at (0, 0) it
                // equals 1/sqrt(x^2 + y^2 + 1). So 0.7 accepts a patch only when x^2 + y^2 is
                // below about 1.04, that is, within about 45.6 degrees of the z axis.
                dotProduct = (meanDirVec[k].data[0][0] * estimateDirX + meanDirVec[k].data[1][0] * estimateDirY + 1);
                dotProduct = dotProduct / Math.sqrt((Math.pow(meanDirVec[k].data[0][0], 2.0) + Math.pow(meanDirVec[k].data[1][0], 2.0) + 1));
                dotProduct = dotProduct / Math.sqrt((estimateDirX * estimateDirX + estimateDirY * estimateDirY + 1));
                if (dotProduct > 0.7) {
                    eigDirAll.add(eigDir[k]);
                    eigPtsAll.add(eigPts[k]);
                    // This records the last accepted patch, which is the one used when only one
                    // patch passes.
                    validGroupNum = k;
                } else {
                    invalidGroup++;
                }
            }
            System.out.println(invalidGroup + " patches are not used");
            // Each accepted patch is weighted by the sum of the other patches' eigenvalues divided
            // by the total. A patch whose resamples spread more therefore counts less. For n
            // accepted patches these weights sum to n - 1, hence the scale below. For example,
            // eigenvalues 1 and 3 give weights 3/4 and 1/4.
            if (groupList.size() - invalidGroup > 1) {
                for (int k = 0; k < groupList.size(); k++) {
                    dotProduct = (meanDirVec[k].data[0][0] * estimateDirX + meanDirVec[k].data[1][0] * estimateDirY + 1);
                    dotProduct = dotProduct / Math.sqrt((Math.pow(meanDirVec[k].data[0][0], 2.0) + Math.pow(meanDirVec[k].data[1][0], 2.0) + 1));
                    dotProduct = dotProduct / Math.sqrt((estimateDirX * estimateDirX + estimateDirY * estimateDirY + 1));
                    if (dotProduct > 0.7) {
                        Matrix tempDir = Matrix.sub(eigDirAll, eigDir[k]);
                        combineMeanDir.data[0][0] = combineMeanDir.data[0][0] + tempDir.data[0][0] * meanDirVec[k].data[0][0];
                        combineMeanDir.data[1][0] = combineMeanDir.data[1][0] + tempDir.data[1][0] * meanDirVec[k].data[1][0];
                        Matrix tempPts = Matrix.sub(eigPtsAll, eigPts[k]);
                        combineMeanPts.data[0][0] = combineMeanPts.data[0][0] + tempPts.data[0][0] * meanPtsVec[k].data[0][0];
                        combineMeanPts.data[1][0] = combineMeanPts.data[1][0] + tempPts.data[1][0] * meanPtsVec[k].data[1][0];
                    }
                }
                // The division is per component, x by the x eigenvalue total and y by the y total.
                combineMeanDir.data[0][0] = combineMeanDir.data[0][0] / eigDirAll.data[0][0];
                combineMeanDir.data[1][0] = combineMeanDir.data[1][0] / eigDirAll.data[1][0];
                combineMeanDir = combineMeanDir.scale(1.0 / ((double) (groupList.size() - 1 - invalidGroup)));
                combineMeanPts.data[0][0] = combineMeanPts.data[0][0] / eigPtsAll.data[0][0];
                combineMeanPts.data[1][0] = combineMeanPts.data[1][0] / eigPtsAll.data[1][0];
                combineMeanPts = combineMeanPts.scale(1.0 / ((double) (groupList.size() - 1 - invalidGroup)));
            } else {
                combineMeanDir = meanDirVec[validGroupNum];
                combineMeanPts = meanPtsVec[validGroupNum];
            }
        }

        double finalPtsX = combineMeanPts.data[0][0];
        double finalPtsY = combineMeanPts.data[1][0];
        double finalDirX = combineMeanDir.data[0][0];
        double finalDirY = combineMeanDir.data[1][0];

        // P1 holds the point from the last fit, since each call overwrites it. Only its z is kept,
        // as the height at which the final point is placed.
        P1.scale(1.0 / (double) groupList.size());
        u1.scale(1.0 / (double) (groupList.size() - badNum));

        double finalPtsZ = P1.z;

        // This moves the combined z = 0 crossing back up to height finalPtsZ along the combined
        // slope.
        finalPtsX = finalPtsX + finalPtsZ * finalDirX;
        finalPtsY = finalPtsY + finalPtsZ * finalDirY;

        P1.set(finalPtsX, finalPtsY, finalPtsZ);
        // The slope (dx, dy) is lifted back to the 3D direction (dx, dy, 1), then normalized.
        u1.set(finalDirX, finalDirY, 1.0);

        u1.scale(1.0 / u1.length());

        // The color index groupList.size() follows the per-patch indices 0..size-1 used for the
        // patch axes.
        Color3f cylinder_color = AlignmentInterface.assignSherdColor3f(groupList.size());

        BranchGroup cylinderBG = AxisAlignmentMethods.generateCylinder(AxisAlignmentMethods.CYLINDER_RADIUS, 1.8000001f, P1, u1, cylinder_color);
        double normf = canvas3D.getViewingNormalizationFactor(datasetIndex);
        AxisAlignmentMethods.attachSherdAxis(cylinderBG, bg, normf);
    }

    /**estimateAxisFromPartialSurface
     *
     * Estimate rotation axis from a set of points of a partial surface
     *
     *  selectedPoints: points of the partial surface
     *  visualize: whether to add the fitted surface and axis to the scene
     *  canvas3D: renderer used to get the scene graph and normalization factor
     *  canvasFrame: frame whose tree pane is updated
     *  datasetIndex: index of dataset that the partial mesh belongs
     *  k: index of the patch, used for the axis color
     *  estimatedPoint: set to a point on the estimated axis
     *  estimatedDirection: accumulates the estimated axis direction
     *
     *  returns false if the new direction disagrees with the accumulated one
     */
    public static boolean estimateAxisFromPartialSurface(Point3d[] selectedPoints, Boolean visualize, Renderer canvas3D, RenderFrame canvasFrame, int datasetIndex, int k, Point3d estimatedPoint, Vector3d estimatedDirection) {
        int degree = 2;
        BranchGroup bg = canvas3D.searchTree(datasetIndex);
        // This stays true unless the chosen axis is rejected as disagreeing with the accumulated
        // direction.
        Boolean toReturn = true;

        // Fit an implicit polynomial function to this surface patch.
        // (find the eigenvalues and eigen vectors)
        Matrix dataMatrixSub = Java3DUtils.convertTuple3dArrayToMatrix(selectedPoints);
        ImplicitPolynomialFit ipFitterSub = new ImplicitPolynomialFit();
        ImplicitPolynomial ipFuncSub = ipFitterSub.eigenvalueFit(dataMatrixSub, degree);

        // The center and axes are 4x1 columns; only the first three rows are read below as x, y,
        // z.
        Matrix ctr_pt = new Matrix(4, 1);
        Matrix[] axis_vecs = new Matrix[3];
        for (int mm = 0; mm < 3; mm++) {
            axis_vecs[mm] = new Matrix(4, 1);
        }
        // This fills ctr_pt with the quadric's center and axis_vecs with its three principal
        // directions.
        ipFuncSub.quadricToStandardPosition(ctr_pt, axis_vecs);

        // get the points on axis
        Point3d ptOnLine = new Point3d(ctr_pt.data[0][0], ctr_pt.data[1][0], ctr_pt.data[2][0]);

        //get three orthogonal lines
        Vector3d lineDir1 = new Vector3d(axis_vecs[0].data[0][0], axis_vecs[0].data[1][0], axis_vecs[0].data[2][0]);
        Vector3d lineDir2 = new Vector3d(axis_vecs[1].data[0][0], axis_vecs[1].data[1][0], axis_vecs[1].data[2][0]);
        Vector3d lineDir3 = new Vector3d(axis_vecs[2].data[0][0], axis_vecs[2].data[1][0], axis_vecs[2].data[2][0]);

        // Visualization code
        double[] coeffs = ipFuncSub.getCoefficients();
        BranchGroup parentNode = null;
        if (visualize) {
            // Get our data boundaries again.
            // Max of X,Y,Z coordinates
            Point3d MaxXYZ = Renderer.getMaxXYZ(bg);

            // Min of X,Y,Z coordinates
            Point3d MinXYZ = Renderer.getMinXYZ(bg);

            // Get the average center
            Point3d dataCenterXYZ = Renderer.getDataCenterXYZ(bg);

            // Rough size of each unit cube
            double cubesize = ((MaxXYZ.x - MinXYZ.x +
                    MaxXYZ.y - MinXYZ.y +
                    MaxXYZ.z - MinXYZ.z) / 400.0);

            double tolerance = .1;

            // Tesselate the fitted implicit polynomial
            parentNode =
                    Renderer.TesselateIP(datasetIndex,
                            degree, coeffs, cubesize,
                            tolerance,
                            MinXYZ,
                            MaxXYZ,
                            dataCenterXYZ,
                            false);
            // end Tesselation

            // Attach the new geometry's root to our model's root
            bg.addChild(parentNode);

            // Update the tree pane so that we can see the new geometry
            canvasFrame.updateTreePane();
        }

        // ctr_pt are the points on the line of axis
        // axis_vecs are the three mutual orthogonal vectors

        estimatedPoint.set(ptOnLine);
        // pick the axis vector closest to the z axis
        int axiNum = 1;
        // The axis whose direction has the largest absolute z component is taken. On a tie, the
        // lower-numbered axis is kept.
        Vector3d zAxis = new Vector3d(0.0, 0.0, 1.0);
        double projectLength = Math.abs(zAxis.dot(lineDir1));
        if (projectLength < Math.abs(zAxis.dot(lineDir2))) {
            projectLength = Math.abs(zAxis.dot(lineDir2));
            axiNum = 2;
        }
        if (projectLength < Math.abs(zAxis.dot(lineDir3))) {
            axiNum = 3;
        }

        if (axiNum == 1) {
            // An accumulator shorter than 0.01 counts as empty, so the first direction is added
            // without a sign check. The caller's fresh Vector3d starts at zero.
            if (estimatedDirection.length() < 0.01) {
                estimatedDirection.add(lineDir1);
            } else {
                Vector3d tempDirection1 = new Vector3d();
                tempDirection1.set(estimatedDirection);
                tempDirection1.scale(1.0 / estimatedDirection.length());

                // Fitted axis vectors have no fixed sign, so one pointing opposite the running
                // direction is subtracted instead of added. Cosines strictly between -0.7 and 0.7
                // leave the accumulator unchanged and make the call return false.
                if (tempDirection1.dot(lineDir1) >= 0.7) {
                    estimatedDirection.add(lineDir1);
                } else if (tempDirection1.dot(lineDir1) <= -0.7) {
                    estimatedDirection.sub(lineDir1);
                } else {
                    toReturn = false;
                }
            }
        } else if (axiNum == 2) {
            if (estimatedDirection.length() < 0.01) {
                estimatedDirection.add(lineDir2);
            } else {
                Vector3d tempDirection1 = new Vector3d();
                tempDirection1.set(estimatedDirection);
                tempDirection1.scale(1.0 / estimatedDirection.length());
                // This uses the same sign alignment and 0.7 threshold as for the first axis.
                if (tempDirection1.dot(lineDir2) >= 0.7) {
                    estimatedDirection.add(lineDir2);
                } else if (tempDirection1.dot(lineDir2) <= -0.7) {
                    estimatedDirection.sub(lineDir2);
                } else {
                    toReturn = false;
                }
            }
        } else {
            if (estimatedDirection.length() < 0.01) {
                estimatedDirection.add(lineDir3);
            } else {
                Vector3d tempDirection1 = new Vector3d();
                tempDirection1.set(estimatedDirection);
                tempDirection1.scale(1.0 / estimatedDirection.length());
                // This uses the same sign alignment and 0.7 threshold as for the first axis.
                if (tempDirection1.dot(lineDir3) >= 0.7) {
                    estimatedDirection.add(lineDir3);
                } else if (tempDirection1.dot(lineDir3) <= -0.7) {
                    estimatedDirection.sub(lineDir3);
                } else {
                    toReturn = false;
                }
            }
        }

        // Draw the axis and add it to the scene
        if (visualize) {
            Color3f cylinder_color = AlignmentInterface.assignSherdColor3f(k);

            // The patch axis is drawn along the running sum, not the single fit, and is attached
            // under the tessellated surface node.
            BranchGroup cylinderBG = AxisAlignmentMethods.generateCylinder(AxisAlignmentMethods.CYLINDER_RADIUS, AxisAlignmentMethods.CYLINDER_HEIGHT, ptOnLine, estimatedDirection, cylinder_color);

            double normf = canvas3D.getViewingNormalizationFactor(datasetIndex);
            AxisAlignmentMethods.attachSherdAxis(cylinderBG, parentNode, normf);
        }
        return toReturn;

    }

	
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
		// Sets the update flag on the shared updater before reading its arrays.
		GeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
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
