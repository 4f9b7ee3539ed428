/*
 * Checks that painting curvatures on a mesh graph built from one triangle adds no children to the
 * returned group, since no vertex there has enough neighbours for an estimate.
 */
package datastructures.j3d.surface;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

import graph.DefaultMeshGraph;
import graph.MeshGraph;

public class DynamicIndexedTriangleArrayTest {

    @Test
    public void paintingCurvaturesWhereNoneCanBeEstimatedDrawsNothing() {
        // A single 10 mm triangle: each vertex has only two neighbours, too few for a curvature.
        IndexedTriangleArray t = new IndexedTriangleArray(3,
                GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3, 3);
        Point3f[] pts = { new Point3f(0, 0, 0), new Point3f(10, 0, 0), new Point3f(0, 10, 0) };
        for (int i = 0; i < 3; i++) {
            t.setCoordinate(i, pts[i]);
            // Normals and colours are set because the array's vertex format declares them.
            t.setNormal(i, new Vector3f(0, 0, 1));
            t.setColor(i, new Color3f(0.5f, 0.5f, 0.5f));
        }
        t.setCoordinateIndices(0, new int[] { 0, 1, 2 });
        // The graph is built over the triangle, and its geometry is the dynamic array whose
        // painting is tested.
        MeshGraph graph = new DefaultMeshGraph(t);
        DynamicIndexedTriangleArray dyn = (DynamicIndexedTriangleArray) graph.getGeometry();
        // All three vertices are requested at scale 1, and an empty group is expected.
        assertEquals(0, dyn.paintCurvatures(graph, Arrays.asList(0, 1, 2), 1f).numChildren());
    }
}
