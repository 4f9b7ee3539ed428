/*
 * Weighted routing graph: direct routes are added with a distance, then distances, destinations
 * and predecessors are queried for each node.
 */
package graph;

public interface RoutesMap
{
	public void addDirectRoute( GraphNode Source, GraphNode Sink, double distance );

	public float getDistance( GraphNode Source, GraphNode Sink );

	public GraphNode getNode(int index);
	public GraphNode[] getDestinations( GraphNode Source );
	
	/**
     * getPredecessors() returns the immediate predecessors
     */	
	public GraphNode[] getPredecessors( GraphNode Sink );
}
