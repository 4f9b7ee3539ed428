package graph;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

// =======================================================================
/**
 * SortedMapDigraph 
 * ------------------
 * this class implements the edge set using a map sorted by edge length.
 */
public class SortedMapDigraph extends MapDigraph
{
	// ====================================================================
	// private classes
	// ====================================================================

	/** The edge key class. Keys into the edges set are composed of the key
	 * generated from both endpoints and the edge length; the map orders
	 * them by length.
	 *	Only used in this data structure.
	 */
	class EdgeKey 
	{
		/**
		 * Key pairs the endpoint key with the length the map sorts on.
		 */
		String keyString;
		float length;
		EdgeKey( String keyString, float length)
		{
			this.keyString = keyString;
			this.length = length;
		}
		
		float getLength()
		{
			return length;
		}
	}
	
	private final Comparator shortestLengthComparator = new Comparator() { 
													public int compare (Object left, Object right ){
														return compare((EdgeKey)left, (EdgeKey)right); 
													} 
													private int compare(EdgeKey left, EdgeKey right){ 
														// Never returns 0, so equal lengths are never
														// treated as equal keys: the map keeps parallel
														// edges of equal length, but lookups by key cannot
														// find them.
														float result = left.getLength() - right.getLength();
														int sign = result>0 ? 1: -1; 
														return sign; 
														} 
													};
	
   private final Comparator longestLengthComparator = new Comparator() { 
													public int compare (Object left, Object right ){ 
														// Same ordering reversed, so the longest edge comes
														// first.
														return -compare((EdgeKey)left, (EdgeKey)right); 
													} 
													private int compare(EdgeKey left, EdgeKey right){ 
														float result = left.getLength() - right.getLength(); 
														int sign = result>0 ? 1: -1; 
														return sign; 
														} 
													};												
												
	// =======================================================
	// constructors
	// =======================================================
	    public SortedMapDigraph() {
	    	super();
	    	edgeMap = new TreeMap(shortestLengthComparator);
	    	
	    }
	    
	    /**
	     * Copies edges and then nodes from any digraph, re-keying the edges by length.
	     */
	    public SortedMapDigraph(Digraph unsortedDigraph) {
	    	super();
	    	edgeMap = new TreeMap(shortestLengthComparator);
	    	
	    	Collection edges = unsortedDigraph.getEdges();
	    	Collection nodes = unsortedDigraph.getNodes();
	    	
	    	Iterator<GraphEdge> edgeIter = edges.iterator();
	    	while (edgeIter.hasNext())
	    	{
	    		addEdge(edgeIter.next());
	    	}
	    	
	    	Iterator<GraphNode> nodeIter = nodes.iterator();
	    	while (nodeIter.hasNext())
	    	{
	    		addNode(nodeIter.next());
	    	}
	    		    	
	    }
	    
	    public SortedMapDigraph(Comparator comp) {
	    	super();
	    	// Reverse order puts the longest edge on top (from largest to smallest)
	    	if (comp == Collections.reverseOrder()) {
	    		edgeMap = new TreeMap(longestLengthComparator);
	    	}
	    	// Default has shortest path on top (the most left)
	    	else 
	    		edgeMap = new TreeMap(shortestLengthComparator); 
	    }
	    
		public final GraphEdge addEdge( GraphEdge edge )
		{			
			// hash on both endpoints of the edge
			GraphNode[] endpoints = edge.getGraphNodes();
			// Key from both endpoint indices; the length is attached so the map orders edges by
			// it.
			String keyVal = generateEdgeKey( endpoints[0].getIndex(), endpoints[1].getIndex() );

			// Since keys never compare equal, put always inserts and returns null.
			return (GraphEdge)edgeMap.put( new EdgeKey( keyVal, edge.getLength() ), edge );
		}
		
		// Compare nodes by index in ascending order
	    private final Comparator lowestIndexComparator = new Comparator() { 
														public int compare (Object left, Object right ){
															return compare((GraphNode)left, (GraphNode)right); 
														} 
														private int compare(GraphNode left, GraphNode right){ 
															// Like the edge comparators, this never returns 0,
															// so equal indices are not treated as equal.
															float result = left.getIndex() - right.getIndex();
															int sign = result>0 ? 1: -1; 
															return sign; 
															} 
														};
	
		/**
		 * Kruskal's algorithm: edges come out of the length-sorted map shortest first, and an edge
		 * is kept only if its ends lie in different sets.
		 */
		public SortedMapDigraph computeMinimumSpanningTree_Kruskal()
		{ 
	    	SortedMapDigraph minimumSpanningTree=new SortedMapDigraph();
	    
		    // The tree shares this graph's node map rather than a copy, so node changes show up in
		    // both.
		    minimumSpanningTree.nodeMap=this.nodeMap;
		    
		    Collection nodeList=this.getNodes();
		    Collection edgeList=this.getEdges();

		    // call Kruskal's MST algorithm
		    DisjointSetForest forest=new DisjointSetForest();
		    Map handleMap=new HashMap();

		    // initialize for Kruskal's Algorithm
		    Iterator vertexIter = nodeList.iterator();
		    while( vertexIter.hasNext() ) {
				GraphNode v=( GraphNode )vertexIter.next(); 
				
				// Handles are keyed by node index; an edge endpoint missing from the map gives a
				// null handle and fails in findSet.
				handleMap.put( new Integer( v.getIndex()), forest.makeSet( v ) );
		    }
		    
			 // consider the edges in turn
		    Iterator edgeIterator = edgeList.iterator();
		    while( edgeIterator.hasNext() ) {
				// pull out the edge
		    	GraphEdge currentEdge=(GraphEdge)edgeIterator.next();
		    	
		    	GraphNode[] edgeNodes=currentEdge.getGraphNodes();

				// get handles associated with each endpoint
		    	Object uHandle=handleMap.get(new Integer( edgeNodes[0].getIndex() ));
		    	Object vHandle=handleMap.get(new Integer( edgeNodes[1].getIndex() ));
				
				// if the handles are in different sets, add to MST and union the set endpoints
				if( forest.findSet(uHandle) != forest.findSet(vHandle) ) {
					minimumSpanningTree.addEdge(currentEdge);
					forest.union( uHandle, vHandle );
				}
		    }

		    return minimumSpanningTree;
		}

		/*
		 * this class implements a Node for use in Kruskal's Algorithm.
		 * Unlike in the pseudocode where Kruskal's Algorithm uses int handles,
		 * an object handle is returned instead, which wraps the
		 * contained object with its parent and rank.
		 */
		private static class Node { 
		    public Object theObject;
		    public Node p;                 //  parent 
		    public int rank; 
		    public Node( Object x )
		    {        
		    	theObject = x;       // the contained objest        
		    	p = this;            //  self parent        
		    	rank = 0;    // rank 0 
		    }                      
		    public String toString() 
		    { 
		    	return theObject.toString() + ": p = " + p.theObject.toString() + ", rank = " + rank; 
		    }    
		} 
		  
	    class DisjointSetForest {
	        public Object makeSet( Object x ) {
	            return( new Node( x ) );
	         }
	        
		    public void union( Object x, Object y )  {
		        link( ( Node )findSet( x ), ( Node )findSet( y ) );
		     }  

	        public Object findSet( Object x ) {
	            Node nodeX = ( Node )x; 
	            
	            // Path compression: every node on the path is pointed directly at the root.
	            if( nodeX != nodeX.p ) 
	               nodeX.p = ( Node )findSet( nodeX.p ); 
	         
	            return nodeX.p; 
	         } 

	         /**
	          * Union by rank: the lower-rank root goes under the higher one, and rank rises only
	          * on a tie, which keeps trees shallow.
	          */
	         private void link( Node x, Node y ) {
	            if( x.rank > y.rank )
	               y.p = x; 
	            else {
	               x.p = y; 
	               if( x.rank == y.rank ) 
	                  y.rank++; 
	            } 
	         }
	    }
		
		
		
		// =======================================================
		// main for testing
		// =======================================================
		public static void main( String[] args )
		{
			new SortedMapDigraph();
		}
		
		   // =======================================================
	    // utility
	    // =======================================================

	    public String toString() 
	    { 
		String result = new String( "Digraph contents :\n" );

		GraphEdge[] edges = (GraphEdge[])edgeMap.values().toArray(new GraphEdge[0]);
		
		   result += "Edges = :" ;
		   for( int i = 0; i < edges.length; i++ ) 
		   {
		      // Starts a new line before every third edge.
		      if( (i % 3) == 0 ) result += "\n";
		   result += edges[i].toString();

		}

		return result;    }
}
