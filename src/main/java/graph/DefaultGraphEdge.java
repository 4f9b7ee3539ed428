package graph;

/**
 * Undirected two-node edge; equality ignores endpoint order, but faces are not tracked, so the
 * face methods do nothing.
 */
public class DefaultGraphEdge extends GraphEdge {

	//the two nodes 
	protected GraphNode[] endNodes;

	/** the length for this arc. This <code>GraphEdge</code> does not necessarily
	 * have to hold distance information, so <code>-1</code> is
	 * used if no Length has been set.
	 */
	protected float length;


	/**
	 * Copies only the first two entries of nodes, so the array must hold at least two; extra
	 * entries are ignored.
	 */
	public DefaultGraphEdge(GraphNode[] nodes){
		endNodes=new GraphNode[2];
		for (int i=0; i<2; i++)
			endNodes[i]=nodes[i];
		// -1 marks a length that has not been set.
		length=-1;
	}

	public DefaultGraphEdge(GraphNode node0, GraphNode node1){
		endNodes=new GraphNode[2];
		endNodes[0]=node0;
		endNodes[1]=node1;
		length=-1;
	}

	/**
	 * Returns the internal array, so writes through it change this edge.
	 */
	public  GraphNode[] getGraphNodes(){
		return endNodes;
	}

	public  float getLength() {
		return length;
	}

	public  void setLength(float length){
		this.length=length;
	}

    public  boolean addFace(GraphFace myFace) {
        return false;
    }


// Get rid of any pointers to this face
    public  void removeFace(GraphFace myFace) {
    }

    public  void removePolygon(GraphFace myFace) {
    }


	/**
	 * Replace references to deleteMe with insertMe
	 */
	public  void replaceGraphFace(GraphFace deleteMe, GraphFace insertMe) {

	}

	/**
	 * Replaces every matching endpoint, so a self-loop has both ends swapped.
	 */
	public  void replaceGraphNode(GraphNode deleteMe, GraphNode insertMe) {
		for (int i=0; i<2; i++)
			if (endNodes[i].equals(deleteMe)) {
				endNodes[i]=insertMe;
			}
	}

	/**
	 * Uses GraphNode.equals, which matches by index rather than identity.
	 */
	public  boolean contains(GraphNode testMe) {
		for (int i=0; i<2; i++)
			if (endNodes[i].equals(testMe)) {
				return true;
			}
		 return false;
	}

	public  GraphFace[] getGraphFaces() {
		return null;
	}

     public  int getNumPolygons() {
		int numpoly=0;
		return numpoly;
	}


	/**
	 * The sum of endpoint indices is symmetric, so it agrees with equals when endpoints are
	 * swapped; edges 1-4 and 2-3 share hash 5.
	 */
	public int hashCode() {
		return (endNodes[0].getIndex()+endNodes[1].getIndex());
	}

	/**
	 * Compares endpoints by reference in either order, unlike contains, which matches by index.
	 */
	public boolean equals(Object obj) {
		if (obj==null)
			return false;
		else if ((endNodes[0]==((DefaultGraphEdge)obj).endNodes[0]) &&
				 (endNodes[1]==((DefaultGraphEdge)obj).endNodes[1]))
			return true;
		else if ((endNodes[1]==((DefaultGraphEdge)obj).endNodes[0]) &&
				 (endNodes[0]==((DefaultGraphEdge)obj).endNodes[1]))
			return true;
		else
			return false;
	}


	public void printContents() {
		System.out.print(this);
	}

	public String toString() {
		return new String("edge {"+endNodes[0]+","+endNodes[1]+"} len="+length+" ");
	}

	public void replacePolygon(GraphFace deleteMe, GraphFace insertMe) {

	}

	public boolean addPolygon(GraphFace myPolygon) {
		return false;

	}

	/**
	 * Generate a string key for this arc from its smaller and larger
	 * endpoint indices, independent of endpoint order.
	 */
	public String generateKey() {
		int index0 = endNodes[0].getIndex();
		int index1 = endNodes[1].getIndex();
		int minIndex = Math.min(index0, index1);
		int maxIndex = Math.max(index0, index1);
		// Indices are joined with a separator, so 1 and 23 give "1_23", distinct from 12 and 3.
		return String.valueOf(minIndex)+"_"+String.valueOf(maxIndex);
	}

	public static String generateEdgeKey(int index0, int index1) {
		int minIndex = Math.min(index0, index1);
		int maxIndex = Math.max(index0, index1);
		return String.valueOf(minIndex)+"_"+String.valueOf(maxIndex);
	}

	public Object generateEdgeKeyFromIndices(int[] vertexIndices) {
		int index0 = vertexIndices[0];
		int index1 = vertexIndices[1];
		return generateEdgeKey(index0, index1);
	}

	public static String generateEdgeKey(int[] vertexIndices) {
		int index0 = vertexIndices[0];
		int index1 = vertexIndices[1];
		return generateEdgeKey(index0, index1);
	}
	
}
