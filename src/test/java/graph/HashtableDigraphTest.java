/*
 * Adds an edge from a to b to a HashtableDigraph, removes it, and checks that a has no neighbours
 * and b no destinations left.
 */
package graph;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashtableDigraphTest {

    @Test
    public void aRemovedEdgeLeavesItsEndpoints() {
        HashtableDigraph g = new HashtableDigraph();
        DefaultGraphNode a = new DefaultGraphNode(0), b = new DefaultGraphNode(1);
        g.addNode(a);
        g.addNode(b);
        DefaultGraphEdge edge = new DefaultGraphEdge(a, b);
        g.addEdge(edge);
        g.removeEdge(edge);
        assertEquals(0, a.getNeighbors().length);
        assertEquals(0, b.getDestinations().length);
    }
}
