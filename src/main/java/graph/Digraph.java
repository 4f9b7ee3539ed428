package graph;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Interface <code>Digraph</code> models a <i>directed graph</i>, a graph with
 * unidirectional links ("edges") between <code>GraphNode</code>s.
 * <p>
 * getEdge(node1, node2) returns the edge linking its first argument to its
 * second.
 * <p>
 * getNodes() returns a collection of all the nodes in the graph
 * <p>
 * getEdges() returns a collection of all the edges in the graph
 */
public interface Digraph extends RoutesMap {
	/**
	 * Add a <code>GraphNode</code> to the map with no associated edges.
	 * 
	 * @param node
	 *            The <code>GraphNode</code> to be added.
	 */
	public void addNode(GraphNode node);

	/**
	 * Add the specified <code>GraphNode</code>s to the map
	 * 
	 * @param nodes
	 *            The <code>GraphNode</code>s to be added with
	 *            no associated edges.
	 */
	public void addNodes(GraphNode[] nodes);

	/**
	 * Check for the existence of this node
	 * 
	 * @param index
	 *            The index of the node to test for existence
	 * @return boolean <code>true</code> if the node with this index exists in
	 *         the map, <code>false</code> otherwise
	 */
	public boolean containsNode(int index);

	/**
	 * Return a collection of all the nodes in the <code>Digraph</code>.
	 * 
	 * @return The nodes in the <code>Digraph</code>
	 */
	public Collection getNodes();

	/** Return a collection of all the <code>GraphEdge</code>s in the graph. */
	public Collection getEdges();

	/**
	 * Return the <code>GraphNode</code> of the <code>Digraph</code> with the
	 * given index.
	 */
	public GraphNode getNode(int index);

	/**
	 * Add the specified <code>GraphEdge</code> to the map.
	 * 
	 * @param edge
	 *            The <code>GraphEdge</code> to be added
	 * @return the <code>GraphEdge</code> that was added
	 */

	public GraphEdge addEdge(GraphEdge edge);

	/**
	 * Retrieve the <code>GraphEdge</code> between two specified
	 * <code>GraphNodes</code>.
	 */
	public GraphEdge getEdge(GraphNode n1, GraphNode n2);

	/**
	 * @param edge
	 *            A <code>GraphEdge</code> connecting two nodes in the map
	 * @return The <code>GraphEdge</code> with the same endpoints as the
	 *         <code>GraphEdge</code>.
	 */
	public GraphEdge getEdge(GraphEdge edge);

	/**
	 * @param edge
	 *            The <code>GraphEdge</code> to be tested for existence in the
	 *            <code>Digraph</code>
	 */
	public boolean containsEdge(GraphEdge edge);

	/**
	 * Add a route in the distance table, joining n1 to n2 with distance.
	 */
	public void addDirectRoute(GraphNode n1, GraphNode n2, double distance);
	
	/**
	 * Length of the direct link from head to tail; the order of arguments matters in a directed
	 * graph.
	 */
	public float getDistance(GraphNode head, GraphNode tail);

	/**
	 * Nodes reachable by one outgoing edge from node.
	 */
	public GraphNode[] getDestinations(GraphNode node);

	/**
	 * Nodes that have an edge leading into node.
	 */
	public GraphNode[] getPredecessors(GraphNode node);

	/**
	 * Remove a <code>GraphNode</code> (and implicitly, all the
	 * <code>GraphEdge</code>s connected to it).
	 * 
	 * @param index
	 *            The index of the <code>GraphNode</code> to be removed.
	 */
	public GraphNode removeNode(int index);

	/**
	 * Remove a <code>GraphNode</code> (and implicitly, all the
	 * <code>GraphEdge</code>s connected to it).
	 * 
	 * @param node
	 *            The <code>GraphNode</code> to be removed.
	 */
	public GraphNode removeNode(GraphNode node);

	/**
	 * Remove a <code>GraphEdge</code> from this <code>Digraph</code>.
	 * 
	 * @param index1 A first index for the <code>GraphEdge</code> to be removed.
	 * @param index2 A second index for the <code>GraphEdge</code> to be removed.
	 */
	public GraphEdge removeEdge(int index1, int index2);

	/**
	 * Remove a <code>GraphEdge</code> from this <code>Digraph</code>.
	 * 
	 * @param edge
	 *            The <code>GraphEdge</code> to be removed.
	 */
	public GraphEdge removeEdge(GraphEdge edge);

	/**
	 * Iterates over the nodes; whether removal during iteration is supported depends on the
	 * implementation.
	 */
	public Iterator getGraphNodeIterator();

	/**
	 * Same nodes as getGraphNodeIterator, through the older Enumeration interface.
	 */
	public Enumeration getGraphNodeEnumeration();

	/**
	 * Iterates over every edge held by the graph.
	 */
	public Iterator getGraphEdgeIterator();

	/**
	 * Number of nodes, counted as getNodes returns them.
	 */
	public int size();

	/**
	 * Removes all nodes and edges, leaving an empty graph that can be reused.
	 */
	public void clear();

	/**
	 * Text form of the whole graph, with each node and its neighbours.
	 */
	public String toString();
}
