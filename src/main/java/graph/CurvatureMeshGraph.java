/*
 * Mesh graph over indexed geometry whose vertices are GeometryGraphNodes holding curvature data;
 * edges and faces use the inherited factories.
 */
package graph;

import javax.media.j3d.IndexedGeometryArray;

public class CurvatureMeshGraph extends DefaultMeshGraph {
	
	public CurvatureMeshGraph(IndexedGeometryArray igeom) {
		super(igeom);
	}
	
	public GraphNode makeGraphNode(int coordinateIndex) {
		return new GeometryGraphNode(coordinateIndex,this);
	}

}
