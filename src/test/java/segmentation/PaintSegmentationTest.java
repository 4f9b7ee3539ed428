/*
 * Labels, paints and sweeps the cap of a sphere mesh as the segmentation buttons do, then checks
 * that the principal directions stored for each cap vertex are still unit length. The ball helper
 * builds the indexed sphere with outward normals, which other segmentation tests also use.
 */
package segmentation;

import static org.junit.Assert.assertEquals;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;

import graph.DefaultMeshGraph;
import graph.MeshGraph;

import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class PaintSegmentationTest {

    /** A ball of radius r mm: two poles and nv-1 rings of nu vertices, normals outward. */
    static MeshGraph ball(double r, int nu, int nv) {
        // 0-based index of the south pole; for nu 24 and nv 12 that is 1 + 11 * 24 = 265, giving
        // 266 vertices.
        int last = 1 + (nv - 1) * nu;
        IndexedTriangleArray t = new IndexedTriangleArray(last + 1,
                GeometryArray.COORDINATES | GeometryArray.NORMALS, 6 * nu * (nv - 1));
        t.setCoordinate(0, new Point3f(0, 0, (float) r));
        t.setNormal(0, new Vector3f(0, 0, 1));
        t.setCoordinate(last, new Point3f(0, 0, (float) -r));
        t.setNormal(last, new Vector3f(0, 0, -1));
        for (int i = 1; i < nv; i++)
            for (int j = 0; j < nu; j++) {
                // th runs from π/nv to π(nv - 1)/nv, leaving the poles to the special vertices
                // above.
                double th = Math.PI * i / nv, ph = 2 * Math.PI * j / nu;
                Vector3f n = new Vector3f((float) (Math.sin(th) * Math.cos(ph)),
                        (float) (Math.sin(th) * Math.sin(ph)), (float) Math.cos(th));
                // The point is the unit normal scaled by r, so every normal points straight out
                // from the centre.
                Point3f p = new Point3f(n);
                p.scale((float) r);
                t.setCoordinate(1 + (i - 1) * nu + j, p);
                t.setNormal(1 + (i - 1) * nu + j, n);
            }
        int f = 0;
        for (int j = 0; j < nu; j++) {
            // The modulus closes each ring, joining j = nu - 1 back to j = 0.
            int[] top = { 0, 1 + j, 1 + (j + 1) % nu };
            int[] bottom = { 1 + (nv - 2) * nu + j, last, 1 + (nv - 2) * nu + (j + 1) % nu };
            t.setCoordinateIndices(3 * f, top);
            // The normal indices repeat the coordinate indices, so each corner uses its own
            // vertex's normal.
            t.setNormalIndices(3 * f++, top);
            t.setCoordinateIndices(3 * f, bottom);
            t.setNormalIndices(3 * f++, bottom);
        }
        for (int i = 0; i < nv - 2; i++)
            for (int j = 0; j < nu; j++) {
                int a = 1 + i * nu + j, b = 1 + i * nu + (j + 1) % nu, c = a + nu, d = b + nu;
                // Two triangles per quad between ring i and ring i + 1, written as one run of 6
                // indices.
                int[] quad = { a, c, b, b, c, d };
                t.setCoordinateIndices(3 * f, quad);
                t.setNormalIndices(3 * f, quad);
                // Counts triangles, so it steps by 2 for each quad.
                f += 2;
            }
        return new DefaultMeshGraph(t);
    }

    /**
     * The cap of a 10 mm ball down to its third ring is labelled, painted, swept once and painted
     * again, as the segmentation buttons do: the sweep reads past the cap's edge, and the stored
     * principal directions stay unit vectors.
     */
    @Test
    public void segmentingTheCapOfABallKeepsItsPrincipalDirections() {
        MeshGraph graph = ball(10, 24, 12);
        DynamicIndexedGeometryArray geometry = graph.getGeometry();
        ArrayList<Integer> cap = new ArrayList<Integer>();
        // Vertex 0 and the first three rings: 1 + 3 * 24 = 73 vertices.
        for (int v = 0; v <= 3 * 24; v++)
            cap.add(v);
        PaintSegmentation segmentation = new PaintSegmentation();
        // The label map is keyed by vertex index, and each value is a list.
        HashMap labels = segmentation.LabelGraph(graph, geometry, cap);
        segmentation.paintSegmentation(cap, geometry, 1, labels);
        // The sweep returns a new label map, which replaces the old one before painting again.
        labels = segmentation.reduceMRFPotential(cap, labels, graph);
        segmentation.paintSegmentation(cap, geometry, 1, labels);
        for (int v : cap) {
            // Entries 2 and 3 of each vertex's list hold its maximum and minimum principal
            // directions.
            ArrayList data = (ArrayList) labels.get(v);
            assertEquals("max direction at " + v, 1, ((Vector3f) data.get(2)).length(), 1e-4);
            assertEquals("min direction at " + v, 1, ((Vector3f) data.get(3)).length(), 1e-4);
        }
    }
}
