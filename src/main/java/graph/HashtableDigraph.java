package graph;

import datastructures.IntHashtable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * An implementation of a graph structure backed by hash tables.
 *
 */
public class HashtableDigraph implements Digraph
{
	IntHashtable vertices;
	Hashtable edges;
//		vertices table stores all graph nodes keyed by their node index, 
//		 making it possible to access certain nodes without iterating through
//		 the entire edge table.
//		edges table maps each edge to itself.

	boolean storeDeleted = true;
	IntHashtable removedNodes;
	Hashtable removedEdges;
	
	
	public HashtableDigraph()
	{
		vertices = new IntHashtable();
		edges = new Hashtable();
		
		
		removedNodes = new IntHashtable();
		removedEdges = new Hashtable();
	}

	
	public Collection getNodes()
	{
		ArrayList nodes = new ArrayList();
		Enumeration nodeEnum = vertices.elements();
		while (nodeEnum.hasMoreElements())
		{
			nodes.add(nodeEnum.nextElement());
		}
		return nodes;
	}

	public Collection getEdges()
	{
		// Returns a live view of the table, so later additions and removals show up in it.
		return edges.values();
	}
	
/**
* add node to graph. 
* Note:  each node must have a unique index
* @param value node to be added
*/
	public void addNode(GraphNode value)
	{
		// A node whose index is already present replaces the old one in the table.
		vertices.put(value.getIndex(),value);
	}

	public void addNodes(GraphNode[] values)
	{
		for (int i = 0; i < values.length; i++)
		{
			vertices.put(values[i].getIndex(), values[i]);
		}
		
	}
	
	
	public GraphNode removeNode(int index)
	{
		GraphNode deleteNode = (GraphNode) vertices.remove(index);
		
		if (storeDeleted && (deleteNode != null))
		{
			// Removed nodes are kept keyed by index while storeDeleted is set; re-removing an
			// index overwrites the earlier saved entry.
			removedNodes.put(deleteNode.getIndex(), deleteNode);
		}
		
		return deleteNode;
	}
	
	
	public GraphNode removeNode(GraphNode node)
	{
		GraphNode deleteNode = (GraphNode) vertices.remove(node.getIndex());
		
		if (storeDeleted && (deleteNode != null))
		{
			removedNodes.put(deleteNode.getIndex(), deleteNode);
		}
		
		return deleteNode;
	}
	
	public boolean containsNode(int index)
	{
		return (getNode(index) != null);
	}

	public GraphNode getNode(int index)
	{
		return (GraphNode) vertices.get(index);
	}

	public GraphEdge addEdge(GraphEdge edge)
	{
		//registers the edge with both endpoints, keyed by the edge itself
		GraphNode[] endpoints = edge.getGraphNodes();
		// Both endpoints must already exist as nodes, since each one gets the edge added to its
		// own list.
		endpoints[0].addEdge(edge);
		endpoints[1].addEdge(edge);
		
		// Returns the edge previously stored under an equal key, or null if there was none.
		return (GraphEdge) edges.put(edge,edge);
	}
	
	public boolean containsEdge(GraphEdge edge)
	{
		return (getEdge(edge) != null);
	}

	public GraphEdge getEdge(GraphEdge edge)
	{
		return (GraphEdge) edges.get(edge);
	}

	public GraphEdge getEdge(GraphNode start, GraphNode end)
	{
		return getEdge(start.getIndex(), end.getIndex());
	}
	
	public GraphEdge getEdge(int start, int end)
	{
		int [] vertexIndices =
		{
			start, end
		};
		// Builds a temporary MeshEdge as a lookup key; this only finds a stored edge if MeshEdge
		// equality and hashing depend on the two indices alone.
		MeshEdge edge = new MeshEdge(vertexIndices);
		return (GraphEdge) edges.get(edge);
	}
	/**
	 * Lookup by key value is not supported here; always returns null.
	 */
	public GraphEdge getEdge(String keyVal)
	{
		System.out.println("HashtableDigraph::getEdge(String keyVal) - This function does not work here!");
		return null;
	}
	
	
/**
 * Remove an edge from this graph
 */	
	public GraphEdge removeEdge(GraphEdge edge)
	{
		GraphEdge deleteEdge = (GraphEdge)edges.remove(edge);
		// Both endpoints drop the edge, as addEdge gave it to both.
		if (deleteEdge != null)
		{
			GraphNode[] endpoints = deleteEdge.getGraphNodes();
			endpoints[0].removeEdge(deleteEdge);
			endpoints[1].removeEdge(deleteEdge);
		}
		if (storeDeleted && (deleteEdge != null))
		{
			removedEdges.put(deleteEdge,deleteEdge);
		}
		
		
		return deleteEdge;
	}

	public GraphEdge removeEdge(int start, int end)
	{
		System.out.println("HashtableDigraph::removeEdge(int start, int end) - This function does not work here!");
		return null;
	}
	
/**
* Not implemented; does nothing.
*/
	public void addDirectRoute(GraphNode start, GraphNode end, double distance)
	{
		
	}

/**
	* Get distance for a path between two nodes in this graph
	* @param start  node
	* @param end    node
	* @return the distance from the start node to the endnode
	*/
	public float getDistance(GraphNode start, GraphNode end)
	{
		GraphEdge edgeVal = getEdge(start,end);
		if (edgeVal != null)
		{
			System.out.println("getting length of edge {" + edgeVal +"} = " + edgeVal.getLength());
			// The result is the edge length scaled by one plus the node's distance value; for
			// length 2 and distance 0.5 that gives 2 + 2*0.5 = 3.
			return edgeVal.getLength() + (edgeVal.getLength() * getNode(start.getIndex()).getDistance(end.getIndex()));
		}
		else
		{
			System.out.println("getDistance()::Edge {"+start.getIndex()+","+end.getIndex()+"} not found!");
			// A missing edge is reported to the caller as an exception.
			throw new IllegalArgumentException("Edge {"+start.getIndex()+","+end.getIndex()+"} not found");
		}
	}	
	
	public Enumeration getGraphNodeEnumeration()
	{
		return vertices.elements();
	}

	public Iterator getGraphEdgeIterator()
	{
		System.out.println("There are "+edges.size()+" edges.");
		return edges.values().iterator();
	}
	
	public int size()
	{
		return vertices.size();
	}
	
	public void clear()
	{
		vertices.clear();
		// The removed-node and removed-edge stores are left intact by this method.
		edges.clear();
	}
	

	public String toString()
	{
		String str = new String("Digraph contents :\n");
       str += "Nodes = :\n";

		Enumeration vertexEnum = vertices.elements();
		while (vertexEnum.hasMoreElements())
		{
			GraphNode vertex = (GraphNode) vertexEnum.nextElement();       
			str += vertex.toString();
		}
        
		GraphEdge[] edgeArray = (GraphEdge[]) (edges.values().toArray(new GraphEdge[0]));
		str += "Edges = :\n";
		for (int i = 0; i < edgeArray.length; i++)
		{
			str += edgeArray[i].toString();
		}
		return str;
	}
	
	
	public static void main(String[] args)
	{
		
	}
	
	
	/**
	 * Mesh graph specific methods
	 */
	
	public Collection getGraphNodes()
	{
		return getNodes();
	}
	

	public Iterator getGraphNodeIterator()
	{
		return null;
	}

/**
	 * Returns an array of the neighbors of this node
	 */
	public GraphNode[] getDestinations(GraphNode node)
	{
		return node.getDestinations();
	}

  /**
	 * Returns an array of nodes in the graph which
	 * have this node as a neighbor
	 */
	public GraphNode[] getPredecessors(GraphNode node)
	{
		return node.getPredecessors();
	}
	
}
