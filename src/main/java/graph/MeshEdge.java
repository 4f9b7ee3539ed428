/*
 * Represents one mesh edge as two vertex indices into a MeshGraph, plus up to two adjacent faces
 * and a length that is computed lazily. Endpoint nodes are not stored: getGraphNodes and contains
 * look them up in the graph by index on every call. getLength computes the length from the graph
 * geometry's current coordinates the first time it is needed, and setLength can overwrite the
 * cached value. Equality and hashing depend only on the two endpoint indices and ignore their
 * order.
 */
package graph;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;

public class MeshEdge extends GraphEdge {
	/**
	 * Null when built by the constructors that take no graph; getGraphNodes, contains and
	 * getLength dereference it, so they need it set.
	 */
	MeshGraph graph = null;
	/**
	 * Filled from the first two entries of the caller's array, so later writes to that array do
	 * not reach this edge.
	 */
	int vertexIndices[] = new int[2];
	/**
	 * Two slots where null means empty; addFace fills the first empty slot and getNumPolygons
	 * counts the non-null ones.
	 */
	GraphFace faces[] = new GraphFace[2];
	/**
	 * The value -1 marks the length as not yet computed.
	 */
	float length;

	public MeshEdge(int vertexIndices[], MeshGraph meshGraph) {
		for (int i = 0; i < 2; i++) {
			this.vertexIndices[i] = vertexIndices[i];
			faces[i] = null;
		}
		length = -1f;
		graph = meshGraph;
	}

	public MeshEdge(int vertexIndices[]) {
		this(vertexIndices, (MeshGraph) null);
	}

	/**
	 * With no graph to look the faces up in, each face is a graph-less MeshPolygon holding its
	 * polygon index.
	 */
	public MeshEdge(int vertexIndices[], int polygonIndices[]) {
		this(vertexIndices, (MeshGraph) null);
		for (int i = 0; i < 2; i++)
			faces[i] = new MeshPolygon(polygonIndices[i]);
	}

	/**
	 * getFace is called on meshGraph here, so this constructor needs a non-null graph.
	 */
	public MeshEdge(int vertexIndices[], int polygonIndices[],
			MeshGraph meshGraph) {
		this(vertexIndices, meshGraph);
		for (int i = 0; i < 2; i++)
			faces[i] = meshGraph.getFace(polygonIndices[i]);
		graph = meshGraph;
	}

	public GraphNode[] getGraphNodes() {
		GraphNode nodes[] = new GraphNode[2];
		for (int i = 0; i < 2; i++)
			nodes[i] = graph.getNode(vertexIndices[i]);
		return nodes;
	}

	public void reverseOrder() {
		int temp = vertexIndices[0];
		vertexIndices[0] = vertexIndices[1];
		vertexIndices[1] = temp;
	}

	/**
	 * Reads the updater's current coordinate array, so a recomputation reflects moved vertices,
	 * and caches the result through setLength.
	 */
	private void updateLength() {
		DynamicIndexedGeometryArray igeom = graph
				.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom
				.getGeometryUpdater();
		float[] updateCoords = geometryUpdater.updateCoords;
		float length = DynamicIndexedGeometryArray.nativeDistance(updateCoords,
				vertexIndices);
		setLength(length);
	}
	/**
	 * returns the length of this edge
	 */
	public float getLength() {
		// Setting the length to -1 forces the next call to recompute it from geometry.
		if (length == -1f)
			updateLength();
		return length;
	}

	/**
	 * set the length of this edge in the graph
	 */
	public void setLength(float length) {
		this.length = length;
	}

	/**
	 * Uses the face's equals, which for MeshPolygon compares only polygon indices; both slots are
	 * cleared if both match.
	 */
	public void removeFace(GraphFace face) {
		for (int i = 0; i < 2; i++) {
			if (faces[i] != null) {
				if (faces[i].equals(face))
					faces[i] = null;
			}
		}
	}

	public void removePolygon(GraphFace face) {
		removeFace(face);
	}

	public void replaceGraphFace(GraphFace deleteMe, GraphFace insertMe) {
		for (int i = 0; i < faces.length; i++)
			if (faces[i] != null && faces[i].equals(deleteMe))
				faces[i] = insertMe;
	}

	/**
	 * Rewrites every endpoint slot that matches; the cached length and the faces stay as they
	 * were.
	 */
	public void replaceGraphNode(GraphNode deleteMe, GraphNode insertMe) {
		for (int i = 0; i < 2; i++)
			if (vertexIndices[i] == deleteMe.getIndex())
				vertexIndices[i] = insertMe.getIndex();
	}

	public void replaceGraphNode(int deleteMe, int insertMe) {
		for (int i = 0; i < 2; i++)
			if (vertexIndices[i] == deleteMe)
				vertexIndices[i] = insertMe;
	}
	public void replacePolygon(GraphFace deleteMe, GraphFace insertMe) {

	}

	/**
	 * Returns false once both slots are full; duplicates are not checked, so one face can fill
	 * both slots.
	 */
	public boolean addFace(GraphFace face) {
		for (int i = 0; i < faces.length; i++) {
			if (faces[i] == null) {
				faces[i] = face;
				return true;
			}
		}
		System.out
				.println("MeshEdge::addFace() - Error in adding a face to this edge it already has 2 faces!");
		return false;
	}

	public boolean contains(GraphNode testMe) {
		for (int i = 0; i < 2; i++) {
			if (graph.getNode(vertexIndices[i]).equals(testMe))
				return true;
		}
		return false;
	}

	public GraphFace[] getGraphFaces() {
		return faces;
	}

	public boolean addPolygon(GraphFace myPolygon) {
		return false;
	}

	/**
	 * returns the number of polygons
	 * 
	 */
	public int getNumPolygons() {
		int numpoly = 0;
		if (faces[0] != null)
			numpoly++;
		if (faces[1] != null)
			numpoly++;
		return numpoly;
	}

	/**
	 * The sum does not depend on order, which matches equals: {3,5} and {5,3} both hash to 8.
	 */
	public int hashCode() {
		return vertexIndices[0] + vertexIndices[1];
	}

	public static String generateEdgeKey(int vertexIndices[]) {
		return null;
	}

	public static String generateEdgeKey(int endpt0, int endpt1) {
		return null;
	}

	public Object generateEdgeKeyFromIndices(int[] vertexIndices) {
		return null;
	}

	public String generateKey() {
		return null;
	}

	/**
	 * Matches the same endpoints in either order; faces and length are not compared.
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if ((this.vertexIndices[0] == ((MeshEdge) obj).vertexIndices[0])
				&& (this.vertexIndices[1] == ((MeshEdge) obj).vertexIndices[1]))
			return true;
		// the same edge with its endpoints in reverse order
		else if ((this.vertexIndices[1] == ((MeshEdge) obj).vertexIndices[0])
				&& (this.vertexIndices[0] == ((MeshEdge) obj).vertexIndices[1]))
			return true;
		else
			return false;

	}

	public void printContents() {
		System.out.print(this);

		System.out.print("faces = { ");
		for (int i = 0; i < 2; i++) {
			if (faces[i] != null)
				System.out.print(faces[i].getIndex() + " ");
			else
				System.out.print(faces[i]);
		}
		System.out.print(" }");
	}

	/**
	 * The length prints as -1.0 until getLength or setLength has run.
	 */
	public String toString() {
		return new String("edge {" + vertexIndices[0] + ","
				+ vertexIndices[1] + "} len=" + length + " ");
	}
}
