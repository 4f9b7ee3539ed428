package graph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Sets of vertex indices, edges and face indices around chosen vertices.
 */
public class SimplicalComplex {
	/**
	 * The vertex set holds Integer indices, the face set Integer face indices and the edge set
	 * GraphEdge objects, so the String lookups below only match entries added through those String
	 * methods.
	 */
	Set vertices, edges, faces;
	boolean isBoundaryVertex = false;
	public SimplicalComplex() {
		vertices = new HashSet();
		edges = new HashSet();
		faces = new HashSet();
		isBoundaryVertex = false;
	}
	
	/**
	 * Create a simplical complex around the given vertices (i.e. create a set of verts-faces)
	 * @param complexIndices specifies the indices of the vertices of interest; each vertex
	 * and its neighbor vertices are added into the simplical complex.
	 * @param graph specifies the graph of the entire model
	 */
	public SimplicalComplex(int[] complexIndices, Digraph graph) {
		this();
		for (int i=0;i<complexIndices.length;i++) {
			 // add the vertex and its neighbors
              GraphNode thisVertex = graph.getNode( complexIndices[i] ); 
              vertices.add(new Integer(thisVertex.getIndex()));
			              							
			  // Each seed vertex adds itself, all of its neighbors, the connecting edges and those
			  // edges' faces.
			  GraphNode[] neighborNodes = thisVertex.getDestinations();
			  for (int j=0;j<neighborNodes.length;j++) {
					vertices.add(new Integer(neighborNodes[j].getIndex()));
				  //collect each neighbor vertex's triangle edges not in the set
				  GraphEdge thisEdge = graph.getEdge(thisVertex, neighborNodes[j]);
				  // A neighbor with no edge in the graph still counts as a vertex but adds no
				  // edges or faces.
				  if (thisEdge==null)
					  continue;
				  edges.add(thisEdge);
				  {
                      // collect the triangles composed of this edge not in the set
                      GraphFace[] edgeFaces = thisEdge.getGraphFaces();
                      for (int k = 0; k < edgeFaces.length; k++) {
                    	// A null face slot on an edge means the edge has only one face, which
                    	// marks the complex as touching a boundary.
                    	if (edgeFaces[k]!=null)
                            faces.add(new Integer(edgeFaces[k].getIndex()));        
      					else      						
      						isBoundaryVertex = true;
                      }
				  }
			  }
		}  
	}
	
	public boolean isBoundaryVertex() {
		return isBoundaryVertex;
	}
	
	public boolean containsVertex(Integer v) {
		return vertices.contains(v);
	}
	
	public boolean containsEdge(String e) {
		return edges.contains(e);
	}
	
	public boolean containsFace(String f) {
		return faces.contains(f);
	}
	
	public int numVertices() {
		return vertices.size();
	}
	
	public Iterator getVertexIterator() {
		return vertices.iterator();
	}
	
	public Iterator getEdgeIterator() {
		return edges.iterator();
	}
	
	public Iterator getFaceIterator() {
		return faces.iterator();
	}
	
	public void addVertex(Integer g) {
		vertices.add(g);
	}
	
	public void addEdge(String e) {
		edges.add(e);
	}
	
	public void addFace(String f) {
		faces.add(f);
	}
	
	public String toString() {
		String result= new String();

		
		Iterator faceIter = faces.iterator(); 		
		while( faceIter.hasNext() )
		{
			// The face set may hold GraphFace objects or face indices (the constructor stores
			// Integer indices); entries that are not GraphFace objects are printed as they are.
			Object nextFace = faceIter.next();
			if (!(nextFace instanceof GraphFace)) {
				result += nextFace.toString();
				continue;
			}
			GraphFace thisFace = ( GraphFace )nextFace; 
						
			result += thisFace.toString();
			
			GraphEdge[] faceEdges = thisFace.getGraphEdges();
			for (int i=0;i<faceEdges.length;i++)
				if (faceEdges[i]!=null)
				result += faceEdges[i].toString();
			
			GraphNode[] faceVertices = thisFace.getGraphNodes();
			for (int i=0;i<faceVertices.length;i++)
				if (faceVertices[i]!=null)
				result += faceVertices[i].toString();
			
		}
		
		return result;
	}
}
