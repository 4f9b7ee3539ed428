package graph;

/**
 * A Node in a <code>Digraph</code> structure.
 */

public abstract class GraphNode {
	/**
	 * Return the identifier of this node. For compatibility with
	 * <code>GraphNode.equals()</code>, <code>hashCode()</code> should
	 * return the <code>'index'</code> of this <code>GraphNode</code>.
	 */
	public abstract int getIndex();

	/** Set the identifier of this <code>GraphNode</code> to <i>index</i>*/
	public abstract void setIndex(int index);

	/**
	 * Indices of the nodes on the far end of each connected edge.
	 */
	public abstract int[] getNeighbors();

	public abstract void addEdge(GraphEdge newEdge);
	public abstract void removeEdge(GraphEdge badEdge);

	/** @return Return all the <code>GraphNode</code> targets 
	 * of the edges connected to this node. */
	public abstract GraphNode[] getDestinations();

	/**
	 * For undirected implementations this matches getDestinations.
	 */
	public abstract GraphNode[] getPredecessors();

	/**
	 * Implementations may ignore index; DefaultGraphNode always returns 0.
	 */
	public abstract float getDistance(int index);

	/** @return An integer, with the same signification as <code>compareTo</code>
	 * (positive, zero or negative value, indicating that this is >, ==, or < than <i>node</i>).
	 * Differs slightly from default implementation which requires a downcast
	 * to Comparable. */
	public abstract int compareTo(Object node);

	/** @return A String containing a list of the indices of the destinations
     * of the <code>GraphEdge</code>s connected to this node.
     * @return A <code>String</code> listing of the indices the nodes linked to this <code>GraphNode</code>
	 */
	public abstract String toString();

	/**
	 * Must equal getIndex so that hashing agrees with index-based equals.
	 */
	public abstract int hashCode();

	/**
	 * @return <code>true</code> if this node has 
	 * the same index as <code>obj</code>.
	 */
	public abstract boolean equals(Object obj);

	public abstract void addPolygon(GraphFace newPolygon);

	/**
	 * Whether this node lies on an open edge of the mesh; the default node always reports false.
	 */
	public abstract boolean onMeshBoundary();

	public abstract void addFace(GraphFace newFace);

	public abstract GraphFace[] getFaces();

	public abstract void removeFace(GraphFace newFace);

	public abstract int getNumPolygons();

	/**
	 * String form of the index, used as a hash-table key.
	 */
	public abstract String generateKey();

}
