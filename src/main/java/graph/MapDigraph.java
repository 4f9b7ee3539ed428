package graph;

import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapDigraph implements Digraph {
	Map nodeMap, edgeMap;

	public MapDigraph() {
		nodeMap = new HashMap();
		edgeMap = new HashMap();
	}
	
	/**
	 * adds a GraphNode to this digraph (using the index value of the GraphNode
	 * as the key for this object in the associative store)
	 * 
	 * @param value  GraphNode to add into this Digraph
	 */
	public void addNode(GraphNode value) {
		nodeMap.put(new Integer(value.getIndex()), value);
	}
	
	/**
	 * adds the GraphNode into this Digraph with an associated string value key
	 * 
	 * @param node
	 * @param keyVal
	 */
	public void addNode(GraphNode node, String keyVal)
	{
		nodeMap.put(keyVal, node);
	}
	
	/** adds the GraphNodes indicated in the Array into this Digraph
	 * 
	 * @param values an array of GraphNodes to be put into this Digraph
	 * 				using index values of each GraphNode as its key in the
	 * 				associative store
	 */
	public void addNodes(GraphNode[] values) {
		for (int i = 0; i < values.length; i++)
			nodeMap.put(new Integer(values[i].getIndex()), values[i]);
	}
	
	/**
	 * removes the GraphNode indicated by the index value from this Digraph
	 * 
	 *@returns the GraphNode removed (or null if it wasn't found)
	 */
	public GraphNode removeNode(int index) {
		return (GraphNode) nodeMap.remove(new Integer(index));
	}
	
	/**
	 * removes the GraphNode from this Digraph
	 * 
	 *@returns the GraphNode removed (or null if it wasn't found)
	 */
	public GraphNode removeNode(GraphNode node) {
		return (GraphNode) nodeMap.remove(new Integer(node.getIndex()));
	}

	/**
	 * removes the GraphNode indicated by the keyVal (from this Digraph)
	 * 
	 *@returns the GraphNode removed (or null if it wasn't found)
	 */
	public GraphNode removeNode(String keyVal)
	{
		return (GraphNode) nodeMap.remove(keyVal);
	}
	/**
	 * tests whether this Digraph contains a GraphNode with this index value
	 * 
	 *@returns boolean value condition of containment is true
	 */
	public boolean containsNode(int index) {
		return getNode(index) != null;
	}

	/**
	 * returns the GraphNode with this index value (or null if it wasn't found)
	 * 
	 *@returns the GraphNode with this index value
	 */
	public GraphNode getNode(int index) {
		return (GraphNode) nodeMap.get(new Integer(index));
	}

	/**
	 * returns the GraphNode with the String associated with it (or null if it wasn't found)
	 * 
	 *@returns GraphNode with the String associated with it
	 */
	public GraphNode getNode(String keyVal)
	{
		return (GraphNode) nodeMap.get(keyVal);
	}
	
	/**
	 * returns a Collection of the GraphNodes in this Digraph
	 * 
	 *@returns Collection of the GraphNodes in this Digraph
	 */
	public Collection getNodes() {
		return nodeMap.values();
	}

	static public String generateEdgeKey(int endpt0, int endpt1) {
		int endpts[] = { endpt0, endpt1 };
		return generateEdgeKey(endpts);
	}

	/**
	 * Builds an order-independent key from the first two indices only: {7,3} and {3,7} both give
	 * "3 7". The input is copied before sorting so the caller's array is left unchanged. Fewer
	 * than two indices throws ArrayIndexOutOfBoundsException.
	 */
	static public String generateEdgeKey(int vertexIndices[]) {
		int myIndices[] = new int[vertexIndices.length];
		System.arraycopy(vertexIndices, 0, myIndices, 0, vertexIndices.length);
		Arrays.sort(myIndices);
		String key = new String("");
		key += myIndices[0] + " " + myIndices[1];
		return key;
	}
	

	/**
	 * Registers the edge with both endpoint nodes before storing it under the sorted endpoint key.
	 * An existing edge with the same endpoints is replaced and returned, but it stays registered
	 * on the nodes.
	 */
	public GraphEdge addEdge(GraphEdge edge) {
		GraphNode[] endpoints = edge.getGraphNodes();
		endpoints[0].addEdge(edge);
		endpoints[1].addEdge(edge);
		String keyVal = generateEdgeKey(endpoints[0].getIndex(), endpoints[1]
				.getIndex());
		return (GraphEdge) edgeMap.put(keyVal, edge);
	}
	
	/**
	 * adds the GraphEdge to the graph 
	 * 
	 *@returns old value for this keyval
	 */
	public GraphEdge addEdge(GraphEdge edge, String keyVal)
	{
		GraphNode[] endpoints = edge.getGraphNodes();
		endpoints[0].addEdge(edge);
		endpoints[1].addEdge(edge);
		return (GraphEdge) edgeMap.put(keyVal, edge);
	}
	/**
	 * tests the containment in this Digraph of the edge
	 * 
	 *@returns boolean condition of edge containment
	 */
	public boolean containsEdge(GraphEdge edge) {
		return getEdge(edge) != null;
	}

	/**
	 * Returns the stored GraphEdge with the same endpoints as this edge (or null if none);
	 * containsEdge goes through here too.
	 */
	public GraphEdge getEdge(GraphEdge edge) {
		GraphNode[] endpoints = edge.getGraphNodes();
		return getEdge(endpoints[0], endpoints[1]);
	}

	/**
	 * returns the GraphEdge indicated by the two GraphNodes
	 * 
	 *@returns the GraphEdge indicated by the two GraphNodes
	 */
	public GraphEdge getEdge(GraphNode start, GraphNode end) {
		return getEdge(start.getIndex(), end.getIndex());
	}

	/**
	 * @inheritDoc
	 */
	public GraphEdge getEdge(int start, int end) {
		String keyVal = generateEdgeKey(start, end);
		return (GraphEdge) edgeMap.get(keyVal);
	}

	/**
	 * get the edges using the key value under which the edge is stored
	 */
	public GraphEdge getEdge(String keyVal)
	{
		return (GraphEdge) edgeMap.get(keyVal);		
	}
	public Collection getEdges() {
		return edgeMap.values();
	}
	
	/**
	 * removes the edge and returns it
	 * 
	 *@returns the removed Graph edge
	 */
	public GraphEdge removeEdge(int start, int end) {
		String keyVal = generateEdgeKey(start, end);
		GraphEdge e = (GraphEdge) edgeMap.remove(keyVal);
		return e;
	}

	/**
	 * removes the edge and returns it
	 * 
	 *@returns the removed Graph edge
	 */
	public GraphEdge removeEdge(GraphEdge e1) {
		// Relies on the edge's own key matching the map key; an edge whose generateKey returns
		// null removes whatever is stored under null.
		String keyVal = e1.generateKey();
		GraphEdge e = (GraphEdge) edgeMap.remove(keyVal);
		return e;
	}
	
	/**
	 * removes the edge and returns it using the keyval
	 * as the object's key..
	 * @returns the removed Graph edge
	 */
	public GraphEdge removeEdge(String keyVal)
	{
		GraphEdge e = (GraphEdge) edgeMap.remove(keyVal);
		return e;
	}
	public void addDirectRoute(GraphNode start, GraphNode end, double distance) {
	}

	/**
	 * @inheritDoc
	 */
	public float getDistance(GraphNode start, GraphNode end) {
		GraphEdge edgeVal = getEdge(start, end);
		if (edgeVal != null) {
			System.out.println("getting length of edge {"+edgeVal+"} = "+edgeVal.getLength());
			return edgeVal.getLength()+edgeVal.getLength()
					* getNode(start.getIndex()).getDistance(end.getIndex());
		} else {
			System.out.println("getDistance()::Edge {"+generateEdgeKey(start.getIndex(), end.getIndex())+"} not found!");
			return Float.MIN_VALUE;
		}
	}
	
	public Collection getGraphNodes() {
		return nodeMap.values();
	}
	
	/**
	 * return an iterator for this graph's vertices
	 */
	public Iterator getGraphNodeIterator() {
		return nodeMap.values().iterator();
	}
	
	/**
	 * return an enumeration for this graph's vertices
	 */
	public Enumeration getGraphNodeEnumeration()
	{
		return null;
	}
	
	/**
	 * return an iterator for the edges of the graph
	 */
	public Iterator getGraphEdgeIterator()
	{
        System.out.println("There are " + edgeMap.size() + " edges.");
	    return edgeMap.values().iterator();
	}
	
	/**
	 * method returns the Array of direct destinations
	 * @inheritdoc
	 */
	public GraphNode[] getDestinations(GraphNode node) {
		return node.getDestinations();
	}
	
	/**
	 * Walks every edge and re-registers those touching the node (matched by identity), so the cost
	 * is linear in the edge count. Edges already on the node are added again, as far as this code
	 * shows.
	 */
	public GraphNode[] reSearchDestinations(GraphNode node) {
		
		Collection edges = edgeMap.values();
		Iterator edgeIter = edges.iterator();
		while(edgeIter.hasNext())
		{
			GraphEdge edge = (GraphEdge)edgeIter.next();
			if ((edge.getGraphNodes()[0] == node) || (edge.getGraphNodes()[1] == node))
				node.addEdge(edge);		
		}
			
		return node.getDestinations();
	}

	public int getNumberOfNodes() {
		return nodeMap.size();
	}

	public int getNumberOfEdges() {
		return edgeMap.size();
	}

	/**
	 * returns the destinations of the node
	 * @inheritdoc
	 */
	public GraphNode[] getPredecessors(GraphNode node) {
		return node.getDestinations();
	}

	public int size() {
		return nodeMap.size();
	}

	public void clear() {
		nodeMap.clear();
		edgeMap.clear();
	}

	public String toString() {
		String str = new String("Digraph contents :\n");
		GraphNode nodes[] = (GraphNode[]) nodeMap.values().toArray(
				new GraphNode[0]);
		str += "Nodes = :\n";
		for (int i = 0; i < nodes.length; i++)
			str += nodes[i].toString();
		GraphEdge edges[] = (GraphEdge[]) edgeMap.values().toArray(
				new GraphEdge[0]);
		str += "Edges = :\n";
		for (int i = 0; i < edges.length; i++)
			str += edges[i].toString();
		return str;
	}
	
	/**
	 * Adds only nodes whose index is not already present and edges whose endpoints have no edge
	 * here yet, so existing elements always win. Nodes go in first so that edges merged afterwards
	 * find their endpoints. Node lookup is by integer index, so nodes stored under string keys in
	 * either graph are not matched.
	 */
	public void merge(MapDigraph takeMyElements)
	{
		Collection nodeCollection = takeMyElements.getNodes();
		Iterator nodeIter = nodeCollection.iterator();
		while(nodeIter.hasNext())
		{
			GraphNode candidateMergeNode = (GraphNode)nodeIter.next();
			GraphNode existingNode = this.getNode(candidateMergeNode.getIndex());
			// if the GraphNode doesn't exist in this graph then
			// put it in here
			if (existingNode == null)
				this.addNode(candidateMergeNode);
		}
		
		Collection edgeCollection = takeMyElements.getEdges();
		Iterator edgeIterator = edgeCollection.iterator();
		while (edgeIterator.hasNext())
		{
			GraphEdge candidateMergeEdge = (GraphEdge)edgeIterator.next();
			GraphNode[] edgeNodes = candidateMergeEdge.getGraphNodes();
			GraphEdge existingEdge = this.getEdge(edgeNodes[0], edgeNodes[1]);
				if (existingEdge == null)
					this.addEdge(candidateMergeEdge);
		}
	}
}
