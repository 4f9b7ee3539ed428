package graph;

import java.util.HashSet;

/**
 * Node keyed by index; equality and hash both use only the index, so nodes with equal indices are
 * interchangeable in sets and maps.
 */
public class DefaultGraphNode<T> extends GraphNode {
	protected int index;
	protected HashSet<GraphEdge> connectedEdges;

	protected T contents;
	
	/**
	 * Create a new, empty <code>DefaultGraphNode</code>.
	 * @param index The unique identifier for this <code>DefaultGraphNode</code>.
	 */
	public DefaultGraphNode(int index){
		this.index=index;
		// A HashSet, so adding an edge that equals one already present leaves the set unchanged.
		connectedEdges = new HashSet<GraphEdge>();
	}

	public T getContents() {
		return contents;
	}
	
	/**
	 * Replace or initialize the contents of the <code>DefaultGraphNode</code>.
	 * @param component The <code>Object</code> to store in <code>contents</code>.
	 */
	public void setContents(T component) {
	    contents = component;
	}
	
	/**
	 * Changing the index changes hashCode, so a node must not be re-indexed while it is held in a
	 * hash-based collection.
	 */
	public void setIndex(int index){
		this.index=index;
	}

	public  int getIndex(){
		return index;
	}

	/**
	 * Return the unique identifier of this node.
	 * For compatibility with <code>GraphNode.equals()</code>,
	 * <code>hashCode()</code> should equal the unique identifier (index).
	 * @return The index of this node.
	 */
	public int hashCode() {
		return index;
	}

	/**
	 * Compare to other objects based on the index of this <code>DefaultGraphNode</code>.
	 * @param o The <code>Object</code> to be tested for equality. Should be another <code>GraphNode</code>.
	 * @return <code>true</code> if this <code>DefaultGraphNode</code> has the same index
	 * as <code>o</code>.
	 */
	public boolean equals(Object o) {
		if (o==null)
			return false;
		else if (((GraphNode)o).getIndex()==index)
			return true;
		else
			return false;
	}


    public boolean isMember(GraphFace testMe) {
		return false;
	}

     public  int getNumPolygons() {
		return 0;
	}

	public  void addFace(GraphFace newFace) {
	}

	/**
	 * Replace references to deleteMe with insertMe
	 */
	public  void replaceGraphFace(GraphFace deleteMe, GraphFace insertMe) {}

	// Get rid of any pointers to this face
	public  void removeFace(GraphFace newFace) {
	}
	
	public GraphFace[] getFaces() {
		return null;
	}

	/**
	 * @return the total number of <code>GraphEdge</code>s connected to this node */
	public int getNumDestinations(){
		return connectedEdges.size();
	}

	/**
	 * Add a new <code>GraphEdge</code> that connects this <code>DefaultGraphNode</code>
	 * to another node.
	 * @param destination The <code>GraphEdge</code> to be added.
	 */
	public  void addEdge(GraphEdge destination){
		connectedEdges.add(destination);
	}

	/**
	 * Remove an edge connecting to a destination.
	 * @param destination The <code>GraphEdge</code> to be removed.
	 */
	public  void removeEdge(GraphEdge destination) {
		connectedEdges.remove(destination);
	}

	/**
	 * Replace a connected edge with another.
	 * @param newDestination The <code>GraphEdge</code> to be be removed.
	 * @param oldDestination The <code>GraphEdge</code> to be added
	 * in place of <code>newDestination</code>.
	 */
	public  void replaceConnectedEdge(GraphEdge newDestination, GraphEdge oldDestination) {
		// The first argument is removed and the second added, the reverse of what the parameter
		// names suggest.
		connectedEdges.remove(newDestination);
		connectedEdges.add(oldDestination);
	}

	/**
	 * @return An array of <code>GraphEdge</code>s connected to this <code>GraphNode</code>. 
	 */	
	public GraphEdge[] getConnectedEdges(){
			// The order follows HashSet iteration, so it can differ between runs.
			GraphEdge[] edges = connectedEdges.toArray(new GraphEdge[0]);
			return edges;
		}
	
	/**
	 * Returns each edge's far end; a self-loop edge yields this node itself.
	 */
	public  GraphNode[] getDestinations() {
		GraphEdge[] edges = connectedEdges.toArray(new GraphEdge[0]);
		int N=edges.length;
		GraphNode[] destinations=new GraphNode[N];
		for (int n=0; n<N; n++) {
			GraphNode[] endNodes = edges[n].getGraphNodes();
			// Figure out which node in the GraphEdge is not this index
			if (index==endNodes[0].getIndex())
				destinations[n]=endNodes[1];
			else
				destinations[n]=endNodes[0];
		}
		return destinations;
	}
	
	/**
	 * Edges are undirected here, so predecessors and destinations are the same set.
	 */
	public  GraphNode[] getPredecessors() {
		return getDestinations();
	}

	public int[] getNeighbors() {
		GraphNode[] neighborVertices = getDestinations();
		int[] neighborInts = new int[neighborVertices.length];
		for (int i=0; i<neighborInts.length; i++)
			neighborInts[i]=neighborVertices[i].getIndex();
		return neighborInts;
	}

	public boolean onMeshBoundary() {
		return false;
	}

	
	public int compareTo(Object o) {
	    return compareTo((GraphNode)o);
	}
	
	/**
	 * Every pair compares as equal, so sorted sets fall back only on their own ordering.
	 */
	public int compareTo(GraphNode c){
		return 0;
	}
	
	
	public String toString() {
		String result=new String(" DefaultGraphNode["+index+"] { neighbors : [");
		int[] destinationArray = getNeighbors();
		for (int i=0; i<destinationArray.length; i++)
			result+=(destinationArray[i]+", ");
		result+="] }";
		return result;
	}

	public float getDistance(GraphNode node) {
		return 0;
	}

	public float getDistance(int index) {
		return 0;
	}

	public void addPolygon(GraphFace newPolygon) {}

	public String generateKey() {
		return String.valueOf(this.index);
	}

	public static String generateKey(int idx) {
		return String.valueOf(idx);
	}
	
}
