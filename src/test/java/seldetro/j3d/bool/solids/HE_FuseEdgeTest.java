/*
 * Builds four separate fuse edges in the z = 0 plane and fuses them in one call. An edge and its
 * exact reverse must become each other's opposites, and an edge with no partner nearby must keep a
 * null opposite.
 */
package seldetro.j3d.bool.solids;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Vector3f;

import org.junit.Test;

import seldetro.j3d.bool.HE_Halfedge;
import seldetro.j3d.bool.HE_Vertex;

public class HE_FuseEdgeTest {

    private static HE_FuseEdge edge(float x0, float y0, float x1, float y1) {
        HE_Vertex start = new HE_Vertex(new Vector3f(x0, y0, 0));
        HE_Vertex end = new HE_Vertex(new Vector3f(x1, y1, 0));
        // Every edge gets its own vertex objects, so fusing has to pair edges by position rather
        // than by shared vertices.
        return new HE_FuseEdge(new HE_Halfedge(end), start, end);
    }

    @Test
    public void fuseLinksOppositeEdgesAndLeavesLoneEdges() {
        HE_FuseEdge ab = edge(0, 0, 10, 0);
        HE_FuseEdge ba = edge(10, 0, 0, 0); // the same edge run the other way
        HE_FuseEdge near = edge(0, 1, 10, 1); // runs the way ab does, 1 mm off
        HE_FuseEdge far = edge(100, 0, 110, 0); // no partner near it
        HE_FuseEdge.fuseHalfedges(new ArrayList<>(Arrays.asList(ab, ba, near, far)));
        // Only ab, ba and far are checked; the result for near, which runs the same way as ab, is
        // not asserted.
        assertSame(ba.getHalfedge(), ab.getHalfedge().getOpposite());
        assertNull(far.getHalfedge().getOpposite());
    }
}
