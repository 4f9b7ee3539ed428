package graph;

/**
 * Class <code>GraphEdge</code> is an edge connecting two
 * nodes (<code>GraphNode</code>s) held by the <code>Digraph</code>.
 * <p>
 * getGraphNodes() returns an array of the <code>GraphNode</code>s contained
 * in this <code>GraphEdge</code>.
 */
public abstract class GraphEdge {
	
	
	/**
	 * @return The <code>GraphNode</code>s contained in this
	 * <code>GraphEdge</code> in an array. 
	 */
	public abstract GraphNode[] getGraphNodes();

	/**
	 * Return, if possible, the length of this graph arc.
	 * @return <code>float</code> containing link length, or -1
	 * if no length has been set
	 */
	public abstract float getLength();


	/** If possible, print a <code>String</code> representation of this GraphEdge */
	public abstract String toString();
	
	public abstract void printContents();

	/**
	 * Set the length for this <code>GraphEdge</code>.
	 * @param length The length of this <code>GraphEdge</code>
	 */
	public abstract void setLength(float length);

	/** Generate Object key for (sparse) edge hash table
	 */
	public abstract Object generateEdgeKeyFromIndices(int[] vertexIndices);

	public abstract void replaceGraphNode(GraphNode deleteMe, GraphNode insertMe);

	public abstract String generateKey();

	/**  Calculate hashcode based on indices  */
	public abstract int hashCode();


	/**
	 * @return <code>true</code> if this <code>GraphEdge</code> has 
	 * the same <code>GraphNode</code>s as <code>obj</code>.
	 */
	public abstract boolean equals(Object obj);
        
    public abstract boolean contains(GraphNode testMe);
  
    public abstract GraphFace[] getGraphFaces();

    public abstract void replacePolygon(GraphFace deleteMe, GraphFace insertMe);

    public abstract int getNumPolygons();

    public abstract boolean addPolygon(GraphFace myPolygon);

    public abstract boolean addFace(GraphFace face);

// Get rid of any pointers to this face
    public abstract void removePolygon(GraphFace face);

    public abstract void removeFace(GraphFace face);
}
