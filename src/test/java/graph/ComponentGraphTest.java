/*
 * Builds one mesh of two separate flat grids and checks that the curvature MST segmentation of its
 * mesh graph returns one component graph per grid. Each component must hold the sixteen vertices
 * of a single grid, and each of its nodes must point back to that component as its contents.
 */
package graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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
        // With n = 4 each patch has 16 vertices, so dividing a vertex index by 16 gives its patch,
        // which the test below relies on.
        int n = 4;
        Point3f[] pts = new Point3f[2 * n * n];
        // Each patch has (n - 1)^2 = 9 quads of two triangles with 6 indices each, so 54 indices
        // per patch and 108 in all.
        int[] idx = new int[2 * 6 * (n - 1) * (n - 1)];
        int c = 0;
        // The two patches share no vertex index, so no triangle joins them.
        for (int p = 0; p < 2; p++) {
            for (int i = 0; i < n; i++)
                for (int j = 0; j < n; j++)
                    pts[p * n * n + i * n + j] = new Point3f(i, j, 10 * p);
            for (int i = 0; i < n - 1; i++)
                for (int j = 0; j < n - 1; j++) {
                    // v is the quad's lower corner, p * 16 + i * 4 + j, so patch 1 starts at index
                    // 16.
                    int v = p * n * n + i * n + j;
                    // Two triangles per quad; for p = 0, i = 0, j = 0 this gives (0, 4, 5) and (0,
                    // 5, 1).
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
        // Normal indices reuse the coordinate indices, so each vertex takes the +z normal stored
        // at its own slot.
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
                // Integer division by 16 gives 0 or 1, so a single value in the set means the
                // component lies inside one grid.
                patches.add(((GraphNode) node).getIndex() / 16);
                assertSame(component, ((DefaultGraphNode) node).getContents());
            }
            assertEquals(1, patches.size());
            assertEquals(16, ((ComponentGraph) component).digraph.size());
        }
    }
}
