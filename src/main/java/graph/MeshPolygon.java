/*
 * Represents one polygon as an index into its MeshGraph's flat updateIndices array, where each
 * face owns vertsPerFace consecutive entries starting at polygonIndex * vertsPerFace. Nodes,
 * edges, neighbours and the next node or edge are all derived on demand from those shared entries,
 * so these methods need the graph set. replaceGraphNode writes back into that shared array, so the
 * change is visible to everything that reads it. The normal and the area are stored here but not
 * computed.
 */
package graph;

import java.util.ArrayList;

public class MeshPolygon extends GraphFace implements Comparable {
	/**
	 * Stays null when the one-argument constructor is used; the index-based methods then cannot
	 * run.
	 */
	MeshGraph graph = null;
	int polygonIndex;
	float area;
	float normal[] = null;
	float angles[] = null;
	/**
	 * constructor that takes index into the graph's
	 * vertices we use the subscript of this attribute of the graph
	 * to determine the vertices that make up this polygon
	 */
	public MeshPolygon(int polygonIndex){
		this.polygonIndex = polygonIndex;
	}

	public MeshPolygon(int polygonIndex, MeshGraph meshGraph) {
		this(polygonIndex);
		graph = meshGraph;
	}
	public void updateNormal(float normal[]) {
		this.normal = normal;
	}
	public float[] getNormal() {
		return normal;
	}

	public GraphNode[] getGraphNodes() {
		GraphNode nodes[] = new GraphNode[graph.vertsPerFace];
		// With vertsPerFace 3 and polygonIndex 4, the offset is 12, so this face's entries are 12,
		// 13 and 14.
		int offset = (polygonIndex) * graph.vertsPerFace;
		for (int i = 0; i < graph.vertsPerFace; i++) {
			nodes[i] = graph.getNode(graph.updateIndices[offset + i]);
		}
		return nodes;
	}

	public GraphEdge[] getGraphEdges() {
		GraphEdge edges[] = new GraphEdge[graph.vertsPerFace];
		int offset = (polygonIndex) * graph.vertsPerFace;
		for (int i = 0; i < graph.vertsPerFace; i++) {
			// Edge i joins vertex i to vertex (i+1) mod n; for a triangle a,b,c this gives a-b,
			// b-c and c-a.
			edges[i] = graph.getEdge(
					graph.updateIndices[offset + i],
					graph.updateIndices[offset
							+ ((i + 1) % graph.vertsPerFace)]);
		}
		return edges;
	}

	/**
	 * return the GraphNode that follows
	 * the given edge in this polygon's vertex order
	 */
	public GraphNode nextNode(GraphEdge e) {
		int offset = (polygonIndex) * graph.vertsPerFace;
		// Checks the pairs (i-1, i mod n) for i from 1 to n and returns the vertex after the pair.
		// For triangle a,b,c with edge a-b, i=1 matches and c is returned; with edge c-a, i=3
		// matches and b is returned. Returns null if e joins no consecutive pair.
		for (int i = 1; i<=graph.vertsPerFace; i++) {
			if (e.contains(graph.getNode(graph.updateIndices[offset + i- 1]))
					&& e.contains(graph.getNode(graph.updateIndices[offset
							+ (i % graph.vertsPerFace)]))) 
				return graph.getNode(graph.updateIndices[offset + ((i+1) % graph.vertsPerFace)]);
		}
		return (GraphNode) null;
	}

	/**
	 * return the edge that follows "e" in this polygon's vertex order
	 */
	public GraphEdge nextEdge(GraphEdge e) {
		int offset = (polygonIndex) * graph.vertsPerFace;
		// Uses the same pair search as nextNode but returns the edge from i mod n to (i+1) mod n;
		// for triangle a,b,c and edge a-b this is edge b-c.
		for (int i = 1; i <= graph.vertsPerFace; i++) {
			if (e.contains(graph.getNode(graph.updateIndices[offset + i - 1]))
					&& e.contains(graph.getNode(graph.updateIndices[offset
							+ (i % graph.vertsPerFace)]))) {
				return graph
						.getEdge(
								graph.updateIndices[offset
										+ (i % graph.vertsPerFace)],
								graph.updateIndices[offset
										+ ((i + 1) % graph.vertsPerFace)]);
			}
		}
		return (GraphEdge) null;
	}

	/**
	 * replace all occurrences of deleteMeIndex with
	 * insertMeIndex in this polygon
	 */
	public void replaceGraphNode(int deleteMeIndex, int insertMeIndex) {
		// Changes the graph's shared index array; edges that store their own vertex indices are
		// not updated here.
		int offset = (polygonIndex) * graph.vertsPerFace;
		for (int i = 0; i < graph.vertsPerFace; i++) {
			if (graph.updateIndices[offset + i] == deleteMeIndex)
				graph.updateIndices[offset + i] = insertMeIndex;
		}
	}

	public int getIndex() {
		return polygonIndex;
	}

	public void setIndex(int index) {
		polygonIndex = index;
	}

	public boolean contains(GraphNode testMe) {
		int offset = (polygonIndex) * graph.vertsPerFace;
		int testMeIndex = testMe.getIndex();
		for (int i = 0; i < graph.vertsPerFace; i++) {
			if (testMeIndex == graph.updateIndices[offset + i])
				return true;
		}
		return false;
	}

	public GraphFace[] getNeighbors() {
		ArrayList polygonList = new ArrayList();
		int offset = (polygonIndex) * graph.vertsPerFace;
		// Each consecutive vertex pair must have a stored edge, because its faces are read without
		// a null check. A face that shares two edges with this one is added twice.
		for (int i = 0; i < graph.vertsPerFace; i++) {
			GraphEdge edge = graph.getEdge(
					graph.updateIndices[offset + i],
					graph.updateIndices[offset
							+ ((i + 1) % graph.vertsPerFace)]);
			GraphFace edgePolygons[] = edge.getGraphFaces();
			for (int j = 0; j < edgePolygons.length; j++) {
				if (edgePolygons[j] != null && !edgePolygons[j].equals(this))
					polygonList.add(edgePolygons[j]);
			}
		}
		return (GraphFace[]) polygonList.toArray(new GraphFace[0]);
	}

	public int[] getIndices() {
		int offset = (polygonIndex) * graph.vertsPerFace;
		// Returns a fresh copy, so writing to it leaves the graph unchanged.
		int indices[] = new int[graph.vertsPerFace];
		for (int i = 0; i < indices.length; i++)
			indices[i] = graph.updateIndices[offset + i];
		return indices;
	}

	public int compareTo(Object o) {
		if (o instanceof MeshPolygon) {
			// Subtracts this index from the other's, so sorting orders polygons by descending
			// index.
			return ((MeshPolygon) o).polygonIndex - this.polygonIndex;
		} else {
			System.out
					.println("MeshPolygon::Cannot compareTo() different classes returning -1.");
			return -1;
		}
	}

	public int hashCode() {
		return polygonIndex;
	}

	/**
	 * Equality uses only polygonIndex, which is consistent with hashCode.
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (this.polygonIndex == ((MeshPolygon) obj).polygonIndex) {
			return true;
		} else
			return false;
	}

	public String generateKey() {
		return null;
	}

	public String generatePolygonKeyFromIndices(int indices[]) {
		return null;
	}

	public String getKey() {
		return null;
	}

	static public String generatePolygonKey(int[] vertexIndices) {
		return null;
	}

	static public String generatePolygonKey(GraphNode[] vertices) {
		return null;
	}

	public void replaceEdge(GraphEdge deleteMe, GraphEdge insertMe) {
	}

	public void printContents() {
		System.out.println(this + " : ");
		GraphNode nodes[] = getGraphNodes();
		GraphEdge edges[] = getGraphEdges();
		System.out.print("GraphNodes = {");
		for (int i = 0; i < nodes.length; i++)
			System.out.println(nodes[i]);
		System.out.print("}\n GraphEdges = {");
		for (int i = 0; i < edges.length; i++)
			System.out.println(edges[i]);
		System.out.print("}\n");
	}

	public String toString() {
		return new String("{" + polygonIndex + " " + area + "}");
	}

}
