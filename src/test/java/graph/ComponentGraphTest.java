package graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

import algorithms.MeshAlgorithms;
import datastructures.j3d.surface.DynamicIndexedTriangleArray;

public class ComponentGraphTest {

    /** Two flat 4x4 grids of vertices facing +z, the second lifted by 10 and not joined to the first. */
    static IndexedTriangleArray twoPatches() {
        int n = 4;
        Point3f[] pts = new Point3f[2 * n * n];
        int[] idx = new int[2 * 6 * (n - 1) * (n - 1)];
        int c = 0;
        for (int p = 0; p < 2; p++) {
            for (int i = 0; i < n; i++)
                for (int j = 0; j < n; j++)
                    pts[p * n * n + i * n + j] = new Point3f(i, j, 10 * p);
            for (int i = 0; i < n - 1; i++)
                for (int j = 0; j < n - 1; j++) {
                    int v = p * n * n + i * n + j;
                    int[] quad = { v, v + n, v + n + 1, v, v + n + 1, v + 1 };
                    for (int q : quad)
                        idx[c++] = q;
                }
        }
        IndexedTriangleArray itris = new IndexedTriangleArray(pts.length,
                IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS, idx.length);
        itris.setCoordinates(0, pts);
        itris.setCoordinateIndices(0, idx);
        for (int v = 0; v < pts.length; v++)
            itris.setNormal(v, new Vector3f(0f, 0f, 1f));
        itris.setNormalIndices(0, idx);
        return itris;
    }

    @Test
    public void segmentationPartsTwoPatchesIntoTwoComponents() {
        MeshGraph graph = new DefaultMeshGraph(twoPatches());
        Collection components = MeshAlgorithms.curvatureMSTSegmentation(graph,
                (DynamicIndexedTriangleArray) graph.getGeometry());
        assertEquals(2, components.size());
        for (Object component : components) {
            HashSet<Integer> patches = new HashSet<Integer>();
            for (Object node : ((ComponentGraph) component).digraph.getNodes()) {
                patches.add(((GraphNode) node).getIndex() / 16);
                assertSame(component, ((DefaultGraphNode) node).getContents());
            }
            assertEquals(1, patches.size());
            assertEquals(16, ((ComponentGraph) component).digraph.size());
        }
    }

    static DefaultGraphEdge edge(ComponentGraph a, int ia, ComponentGraph b, int ib, float length) {
        DefaultGraphEdge e = new DefaultGraphEdge(a.digraph.getNode(ia), b.digraph.getNode(ib));
        e.setLength(length);
        return e;
    }

    static ComponentGraph single(int index) {
        ComponentGraph component = new ComponentGraph(index);
        DefaultGraphNode<ComponentGraph> node = new DefaultGraphNode<ComponentGraph>(index);
        node.setContents(component);
        component.digraph.addNode(node);
        return component;
    }

    @Test
    public void minimumInternalDifferenceAndMerge() {
        ComponentGraph a = single(0), b = single(1), c = single(2), d = single(3);
        // Singletons: no spanning tree edges, so the difference is k over one node.
        assertEquals(4f, ComponentGraph.MinimumInternalDifference(a, b, 4f, a.digraph, b.digraph), 1e-6);

        ArrayList edges = new ArrayList();
        edges.add(edge(a, 0, b, 1, 0.5f));
        edges.add(edge(c, 2, d, 3, 0.7f));
        assertEquals(1, a.merge(b, edges, true));
        assertEquals(1, edges.size());
        assertSame(a, ((DefaultGraphNode) a.digraph.getNode(1)).getContents());

        // Two nodes joined by an edge of 0.5: 0.5 + 4/2 = 2.5, against 0 + 4/1 = 4 for c.
        assertEquals(2.5f, ComponentGraph.MinimumInternalDifference(a, c, 4f,
                a.digraph.computeMinimumSpanningTree_Kruskal(), c.digraph), 1e-6);

        // Without mergeFlag the joining edge stays in the list.
        edges.add(edge(a, 1, c, 2, 1f));
        assertEquals(1, a.merge(c, edges, false));
        assertEquals(2, edges.size());
        assertTrue(a.digraph.containsNode(2));
    }
}
