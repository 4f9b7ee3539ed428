/*
 * Mesh graph whose makeGraphNode builds NumNeighborsGraphNode vertices, so each vertex's distance
 * follows its neighbour count.
 */
package graph;

import javax.media.j3d.IndexedGeometryArray;

public class NumNeighborsMeshGraph extends DefaultMeshGraph {

	public NumNeighborsMeshGraph(IndexedGeometryArray igeom) {
		super(igeom);
	}

	@Override
	public GraphNode makeGraphNode(int coordinateIndex) 
	{
		return new NumNeighborsGraphNode(coordinateIndex, this);
	}
	

}
