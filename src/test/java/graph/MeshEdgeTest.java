/*
 * A MeshEdge made without a graph reports two polygons, and its faces carry the second array's
 * indices, 7 and 9.
 */
package graph;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MeshEdgeTest {

    @Test
    public void anEdgeWithoutAGraphKeepsItsPolygonIndices() {
        MeshEdge edge = new MeshEdge(new int[] { 3, 4 }, new int[] { 7, 9 });
        assertEquals(2, edge.getNumPolygons());
        assertEquals(7, edge.getGraphFaces()[0].getIndex());
        assertEquals(9, edge.getGraphFaces()[1].getIndex());
    }
}
