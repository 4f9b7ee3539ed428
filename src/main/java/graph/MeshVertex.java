/*
 * Vertex of a mesh graph that identifies itself by its integer index and tracks the faces touching
 * it and the edges leaving it. Faces live in an array that addFace and removeFace copy into a new
 * array on every change. Edges live in a hash set filled through addEdge. getDestinations turns
 * that edge set into the vertices at the other ends, and getNeighbors, onMeshBoundary and toString
 * all build on it. Equality and hashing use the index alone, so two vertices with the same index
 * count as one vertex in sets and maps.
 */
package graph;

import java.util.ArrayList;
import java.util.HashSet;

public class MeshVertex extends GraphNode
{
	/** The mesh graph. 	*/
	MeshGraph  graph    = null;		

	/** The array of faces incident on this vertex. 	*/
	GraphFace[] faces    = new GraphFace[0]; 
	
	/** The mesh index if this vertex. 	*/
	int        index;
	
	/**
	 * Edges leaving this vertex. Because it is a set, adding an edge already present changes
	 * nothing, judged by GraphEdge's own equals and hashCode.
	 */
	private HashSet<GraphEdge> connectedEdges;
	// =======================================================
	// constructors
	// =======================================================

	/**
	 * MeshVertex()
	 * --------------------------
	 * constructor
	 */
	public MeshVertex( int index )
	{
		this.index = index;		
		 connectedEdges = new HashSet<GraphEdge>();
	}

	/**
	 * Use this constructor when the vertex must reach its graph, as onMeshBoundary does.
	 */
	public MeshVertex( int index, MeshGraph meshGraph )
	{
		this( index);
		graph = meshGraph;		
		 connectedEdges = new HashSet<GraphEdge>();
	}
	// =======================================================
	// accessors
	// =======================================================

	/**
	 * setIndex()
	 * --------------------------
	 */

	public void setIndex( int index )
	{
		// Changing the index also changes hashCode, so do it only while the vertex is not held in
		// a hash-based collection.
		this.index = index;
	}

	/**
	 * getIndex()
	 * --------------------------
	 */

	public int getIndex()
	{
		return index;
	}
	// =======================================================
	// overrides
	// =======================================================

	public int hashCode()
	{
		// The index serves as the hash, matching equals, which compares indices only.
		return index;
	}

	public boolean equals( Object o )
	{
		if( o == null ) return false;
		// Two vertices are equal when their indices match, whatever faces or edges each holds.
		if( ((MeshVertex)o).getIndex() == index) return true;
		return false;
	}

	public boolean isMember( GraphFace testFace )
	{
		// Linear scan using GraphFace.equals; removeFace relies on it to leave the array alone for
		// absent faces.
		for( int i = 0; i < faces.length; i++ )
			if( faces[i].equals( testFace ) ) return true;
		return false;
	}

	// =======================================================
	// vertex list management
	// =======================================================

	/**  The get num polygons method.	  */
	public int getNumPolygons()
	{
		return faces.length;
	}

	/**	 The get faces method. 
	 * @return The faces of this vertex. 
	 */
	@Override
	public GraphFace[] getFaces()
	{
		return faces;
	}

	/**  The add face method. */
	@Override
	public void addFace(GraphFace newFace)
	{
		// A duplicate is rejected with a console message and the array is left as it is. The
		// zero-index check is switched off, so its block never runs.
		boolean checkForDuplicates = true;
		boolean checkForZero       = false;

		if( checkForDuplicates )
			for( int i = 0; i < faces.length; i++ )
				if( faces[i].equals(newFace ) )
				{
					System.out.println( "MeshVertex::addFace() - Face already exists for this vertex!" );
					return;
				}
		if( checkForZero )
		{
			GraphNode[] faceVertices = newFace.getGraphNodes();
			for( int i = 0; i < faceVertices.length; i++ )
				if( faceVertices[i] == null || faceVertices[i].getIndex()==0 )
				{
					Exception e = new Exception();
					e.printStackTrace(System.out);
				}
		}

		// The array grows by exactly one slot per added face and keeps insertion order: with faces
		// [A, B], adding C gives [A, B, C].
		GraphFace[] newFaces = new GraphFace[ faces.length + 1 ];
		System.arraycopy( faces, 0, newFaces, 0, faces.length );
		newFaces[ faces.length ] = newFace;
		faces = newFaces;
	}

	/**  The add polygon method; does nothing.  */
	@Override
	public void addPolygon(GraphFace newPolygon)
	{
	}

	public void replaceGraphFace(GraphFace deleteMe, GraphFace insertMe)
	{
		// Every slot equal to deleteMe is overwritten in place, so the array length and the
		// positions of the other faces stay the same.
		for( int i = 0; i < faces.length; i++ )
			if( faces[i].equals( deleteMe) ) faces[i] = insertMe;
	}
	
	/**   The inverse of addface.  
	 */
	@Override
	public void removeFace(GraphFace newFace)
	{
		boolean checkForDuplicates = true;

		if( checkForDuplicates && !isMember(newFace) )
			return;

			// Matching faces are skipped and later faces shift left by the count skipped, so
			// removing B from [A, B, C] gives [A, C].
			GraphFace[] newFaces = new GraphFace[ faces.length - 1 ];
			int skipped = 0;
			for( int i = 0; i < faces.length; i++ )
				if( !faces[i].equals( newFace ) )
				{
					newFaces[i-skipped] = faces[i];
				}
				else
				{
					skipped++;
				}

				faces = newFaces;
	}

	// =======================================================
	// destination list management 
	// =======================================================


	/** The get destinations method.	 */
	public GraphNode[] getDestinations()
	{
		// The set is rebuilt from the faces only when it is null. Each face's vertex indices are
		// read from graph.updateIndices, and an edge is looked up to every vertex other than this
		// one.
		if (connectedEdges == null)
		{
			connectedEdges = new HashSet<GraphEdge>();
			for (int i = 0; i < faces.length; i++)
			{
				// Each face index maps to a block of vertsPerFace consecutive entries; with three
				// vertices per face, face 4 reads entries 12, 13 and 14.
				int offset = faces[i].getIndex() * graph.vertsPerFace;
				
				for (int j = 0; j < graph.vertsPerFace; j++)
				{
					if (graph.updateIndices[offset + j] != index)
						connectedEdges.add(graph.getEdge(index, graph.updateIndices[offset + j]));
				}

			}
		}
		
		GraphEdge[] edges = connectedEdges.toArray(new GraphEdge[0]);
		
		int edgeCount = edges.length;
		GraphNode[] destinations = new GraphNode[edgeCount];
		for (int n = 0; n < edgeCount; n++)
		{
			GraphNode[] endNodes = edges[n].getGraphNodes();
			// For each edge, the endpoint whose index differs from this vertex is the destination.
			// For vertex 5, edge (5, 8) yields 8 and edge (3, 5) yields 3. An edge with a null
			// first endpoint leaves a null slot.
			if (endNodes[0] != null)
			{
				if (this.index == endNodes[0].getIndex())
					destinations[n] = endNodes[1];
				else
					destinations[n] = endNodes[0];
			}
		}
		// Null slots are dropped here, so the returned array holds only real neighbours and may be
		// shorter than the edge set.
		ArrayList nodeArray = new ArrayList();
		for (int i = 0; i < destinations.length; i++)
			if(destinations[i]!=null)
				nodeArray.add(destinations[i]);
		
		GraphNode[] nodes = new GraphNode[nodeArray.size()];
		nodeArray.toArray(nodes);
		
		return nodes;
	}

	/**
	 * getPredecessors() returns the immediate neighbors, same as getDestinations()
	 */
	public GraphNode[] getPredecessors()
	{
		return getDestinations();
	}

	// returns immediate neighbors' indices
	public int[] getNeighbors()
	{
		// Indices come in the order getDestinations returns vertices, which follows the hash set's
		// iteration and is not sorted.
		GraphNode[] neighborVertices  = getDestinations();

		
		int[]       neighborInts = new int[neighborVertices.length];
		
		
		
		for( int i = 0; i < neighborInts.length; i++ )
			neighborInts[i] = neighborVertices[i].getIndex();

		return neighborInts;
	}

	public boolean onMeshBoundary()
	{
		// The vertex is on the boundary as soon as one of its edges borders exactly one polygon.
		// Neighbours with no edge in the graph are passed over.
		GraphNode[] neighbors = getDestinations();

		for( int i = 0; i < neighbors.length; i++ )
		{
			GraphNode neighbor = neighbors[i];
			if( neighbor == null ) continue;
			GraphEdge edgeToNeighbor = graph.getEdge( this.index, neighbor.getIndex() );
			if( edgeToNeighbor == null ) continue;
			if( edgeToNeighbor.getNumPolygons() == 1 ) return true;
		}
		return false;
	}

	public int compareTo( Object o )
	{
		System.out.println( "Comparing MeshVertexes not supported yet!" );
		// Delegates to the MeshVertex overload, which returns zero for every pair.
		return compareTo( (MeshVertex) o );
	}

	public int compareTo( MeshVertex c )
	{
		return 0;
	}

	public String toString()
	{
		String result = new String( " MeshVertex[" + index + "] { neighbors : [" );
		// Each neighbour's index is followed by ", ", so vertex 5 with neighbours 8 and 3 prints "
		// MeshVertex[5] { neighbors : [8, 3, ] }".
		GraphNode[] destinationArray = getDestinations();
		for( int i = 0; i < destinationArray.length; i++ )
			result += destinationArray[i].getIndex() + ", ";
		result += "] }";

		return result;
	}
	public int getNumDestinations() {
		// Counts the edges in the set. This can exceed the length of getDestinations when some
		// edges have a null first endpoint.
		return this.connectedEdges.size();
	}
	@Override
	public void addEdge(GraphEdge destination) {
		this.connectedEdges.add(destination);
	}

	public void removeEdge(GraphEdge destination) {
		this.connectedEdges.remove(destination);
	}


	public void replaceConnectedEdge( GraphEdge newDestination, GraphEdge oldDestination )
	{
		connectedEdges.remove(newDestination);
		connectedEdges.add(oldDestination);
	}

	@Override
	public float getDistance(int index) {
		// Both distance methods return zero for every argument; NumNeighborsGraphNode overrides
		// the int version.
		return 0;
	}

	public float getDistance(GraphNode Sink) {
		return 0;
	}


	@Override
	public String generateKey() {
		// The key is the decimal index, so vertex 12 has key "12".
		return String.valueOf(index);
	}



}
