/*
 * Builds meshes of revolution with revolve and checks three MeshAlgorithms results on them.
 * Spherical remeshing of a sphere centred away from the origin must keep every vertex near the
 * sphere's radius. Curvature estimation on a cylinder must find the curvature and direction round
 * it and the direction along it. Integral curvature must be equal at every vertex of a ball's
 * equator ring. Each test fills its own ring table, and revolve wraps the triangles in a
 * DefaultMeshGraph whose geometry the algorithms read.
 */
package algorithms;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import math.Matrix;

import org.junit.Test;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import graph.DefaultMeshGraph;
import graph.MeshGraph;
import utils.Java3DGeometryUtils;

public class MeshAlgorithmsTest {

    /**
     * A mesh of revolution about the z axis through centre: ring i has radius ring[i][0], height
     * ring[i][1] and the normal (ring[i][2], ring[i][3]) in the radial and z directions.
     */
    static MeshGraph revolve(double[][] ring, Point3f centre, int nu) {
        // With nv + 1 rings there are nv bands, each split into nu quads of two triangles, hence 6
        // * nu * nv indices; for 21 rings and nu = 40 that is 20 bands and 4800 indices.
        int nv = ring.length - 1;
        IndexedTriangleArray t = new IndexedTriangleArray(ring.length * nu,
                GeometryArray.COORDINATES | GeometryArray.NORMALS, 6 * nu * nv);
        for (int i = 0; i <= nv; i++)
            for (int j = 0; j < nu; j++) {
                // Vertex i * nu + j sits on ring i at angle step j; its normal is turned by the
                // same cos and sin as its position, so radial normals stay radial.
                double c = Math.cos(2 * Math.PI * j / nu), s = Math.sin(2 * Math.PI * j / nu);
                t.setCoordinate(i * nu + j, new Point3f((float) (centre.x + ring[i][0] * c),
                        (float) (centre.y + ring[i][0] * s), (float) (centre.z + ring[i][1])));
                t.setNormal(i * nu + j, new Vector3f((float) (ring[i][2] * c), (float) (ring[i][2] * s), (float) ring[i][3]));
            }
        for (int i = 0; i < nv; i++)
            for (int j = 0; j < nu; j++) {
                // The % nu wraps the last column of a ring back to column 0, closing the surface
                // round the axis; c and d are the same columns on the next ring.
                int a = i * nu + j, b = i * nu + (j + 1) % nu, c = a + nu, d = b + nu;
                int[] quad = { a, c, b, b, c, d };
                t.setCoordinateIndices(6 * (i * nu + j), quad);
                // Each vertex has its own normal at the same index, so the coordinate index list
                // serves for the normals too.
                t.setNormalIndices(6 * (i * nu + j), quad);
            }
        return new DefaultMeshGraph(t);
    }

    @Test
    public void sphericalRemeshOfASphereAwayFromTheOriginKeepsItsRadius() {
        // A sphere of radius 10 mm around (100, 0, 0).
        double[][] ring = new double[21][];
        // Ring i lies at polar angle pi * i / 20 from +z, and its normal is the unit radial
        // direction. Rings 0 and 20 have radius 0, so all 40 of their vertices fall on a pole.
        for (int i = 0; i <= 20; i++)
            ring[i] = new double[] { 10 * Math.sin(Math.PI * i / 20), 10 * Math.cos(Math.PI * i / 20),
                    Math.sin(Math.PI * i / 20), Math.cos(Math.PI * i / 20) };
        Point3f centre = new Point3f(100, 0, 0);
        DynamicIndexedGeometryArray geom = revolve(ring, centre, 40).getGeometry();
        // Every vertex index is listed, so the whole mesh is handed to the remesh.
        ArrayList<Integer> all = new ArrayList<Integer>();
        for (int i = 0; i < geom.getGeometry().getVertexCount(); i++)
            all.add(i);
        IndexedGeometryArray remeshed = MeshAlgorithms.sphericalRemesh(geom, all, 10, 20);
        // Each slot gets its own Point3f before universalGetCoordinates writes into the array.
        Point3f[] pts = new Point3f[remeshed.getVertexCount()];
        for (int i = 0; i < pts.length; i++)
            pts[i] = new Point3f();
        Java3DGeometryUtils.universalGetCoordinates(pts, remeshed);
        // The tolerance is 0.5 mm on a 10 mm radius, measured from (100, 0, 0) and not from the
        // origin.
        for (int i = 0; i < pts.length; i++)
            assertEquals("radius of vertex " + i, 10, pts[i].distance(centre), 0.5);
    }

    @Test
    public void curvatureDirectionsOfACylinderRunRoundItAndAlongIt() {
        // A cylinder of radius 10 mm along z, five rings 2 mm apart; the vertex is on the middle ring, on +x.
        double[][] ring = new double[5][];
        // Rings at z = 0, 2, 4, 6, 8 with radial normals; vertex 2 * 36 is column 0 of ring 2, at
        // (10, 0, 4).
        for (int i = 0; i < 5; i++)
            ring[i] = new double[] { 10, 2 * i, 1, 0 };
        MeshGraph graph = revolve(ring, new Point3f(), 36);
        Matrix[] k = MeshAlgorithms.estimateCurvature(2 * 36, graph.getGeometry(), graph);
        // The cylinder curves only round itself, so the larger of the two curvature values is the
        // round one, 1 / 10 mm = 0.1; the other index is the one along the axis.
        int round = Math.abs(k[0].data[0][0]) > Math.abs(k[0].data[0][1]) ? 0 : 1;
        assertEquals("curvature round it", 0.1, Math.abs(k[0].data[0][round]), 0.01);
        // At a vertex on +x the direction round the cylinder is y (column 1) and the direction
        // along it is z (column 2).
        assertEquals("direction round it", 1, Math.abs(k[1].data[round][1]), 0.01);
        assertEquals("direction along it", 1, Math.abs(k[1].data[1 - round][2]), 0.01);
    }

    @Test
    public void curvatureOfABallIsTheSameAllRoundItsEquator() {
        // A ball of radius 10 mm, scaled by 10 to radius 1: with radial weighted normals every vertex on
        // the equator gets the same integral curvature.
        double[][] ring = new double[21][];
        for (int i = 0; i <= 20; i++)
            ring[i] = new double[] { 10 * Math.sin(Math.PI * i / 20), 10 * Math.cos(Math.PI * i / 20),
                    Math.sin(Math.PI * i / 20), Math.cos(Math.PI * i / 20) };
        MeshGraph g = revolve(ring, new Point3f(), 40);
        // Vertex 10 * 40 is column 0 of ring 10, at polar angle pi / 2, so the loop covers the 40
        // equator vertices; each is the first turned by a multiple of 9 degrees about z.
        double k0 = MeshAlgorithms.integralEstimateCurvature(10 * 40, g.getGeometry(), g, new Vector3f(), 10);
        for (int v = 10 * 40; v < 11 * 40; v++) {
            assertEquals("integral curvature at vertex " + v, k0,
                    MeshAlgorithms.integralEstimateCurvature(v, g.getGeometry(), g, new Vector3f(), 10), 1e-4);
        }
    }
}
