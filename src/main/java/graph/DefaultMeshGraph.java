/*
 * Mesh graph supplying concrete element types through factory methods: MeshVertex for nodes,
 * MeshEdge for edges and MeshPolygon for faces, each built with this graph as its owner;
 * subclasses override these to swap types.
 */
package graph;

import javax.media.j3d.IndexedGeometryArray;

public class DefaultMeshGraph extends MeshGraph {

	public DefaultMeshGraph() {
		super();
	}

	public DefaultMeshGraph(IndexedGeometryArray igeom) {
		super(igeom);
	}
	
	public GraphNode makeGraphNode(int coordinateIndex) {
		return new MeshVertex(coordinateIndex,this);
	}
	
	public GraphEdge makeGraphEdge(int[] coordinateIndices) {
		return new MeshEdge(coordinateIndices,this);
	}
	
	public GraphFace makeGraphFace(int faceIndex) {
		return new MeshPolygon(faceIndex,this);
	}
	
	
}
