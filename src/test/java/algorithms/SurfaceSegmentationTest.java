/*
 * Builds the path graph 0-1-2 with both edge lengths set to zero, records two patches that share
 * vertex 1 through the boundary recorder, and expects each edge to come out with length exactly 1.
 */
package algorithms;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import graph.DefaultGraphEdge;
import graph.DefaultGraphNode;
import graph.HashtableDigraph;

public class SurfaceSegmentationTest {

    /** Two patches sharing boundary vertex 1 of a path 0-1-2 score both edges at that vertex. */
    @Test
    public void boundaryRecordScoresEdgesAtSharedVertex() {
        HashtableDigraph recordGraph = new HashtableDigraph();
        for (int i = 0; i < 3; i++)
            recordGraph.addNode(new DefaultGraphNode(i));
        DefaultGraphEdge e01 = new DefaultGraphEdge(recordGraph.getNode(0), recordGraph.getNode(1));
        DefaultGraphEdge e12 = new DefaultGraphEdge(recordGraph.getNode(1), recordGraph.getNode(2));
        // Starting both lengths at zero means the asserted value can only come from the recording
        // call.
        e01.setLength(0);
        e12.setLength(0);
        recordGraph.addEdge(e01);
        recordGraph.addEdge(e12);

        // Each patch is a set of node ids; node 1 lies in both sets, which makes it the shared
        // boundary vertex.
        ArrayList<HashSet> patches = new ArrayList<HashSet>();
        patches.add(new HashSet<Integer>(Arrays.asList(0, 1)));
        patches.add(new HashSet<Integer>(Arrays.asList(1, 2)));
        SurfaceSegmentation.recordSegmentationResultByBoundary(patches, recordGraph);

        // A delta of 0 demands the exact value, not one that is merely close.
        assertEquals(1f, e01.getLength(), 0f);
        assertEquals(1f, e12.getLength(), 0f);
    }
}
