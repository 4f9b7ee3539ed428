/*
 * Reconstructs triangle meshes from random points on spheres and checks every vertex stays near
 * its sphere. A second test checks that two spheres far apart come out as two triangle groups,
 * each near its own centre. spherePoints and assertNearSphere both take the centre as an x offset
 * only.
 */
package algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class TriangulatorTest {

    static Point3f[] spherePoints(int n, float r, float cx, Random random) {
        Point3f[] pts = new Point3f[n];
        for (int i = 0; i < n; i++) {
            // Three independent Gaussian components give a direction uniform over the sphere;
            // normalizing and scaling put the point at radius r.
            Vector3f v = new Vector3f((float) random.nextGaussian(), (float) random.nextGaussian(), (float) random.nextGaussian());
            v.normalize();
            v.scale(r);
            pts[i] = new Point3f(cx + v.x, v.y, v.z);
        }
        return pts;
    }

    static void assertNearSphere(IndexedTriangleArray itris, float r, float cx, float within) {
        Point3f p = new Point3f();
        for (int i = 0; i < itris.getVertexCount(); i++) {
            itris.getCoordinate(i, p);
            assertEquals(r, p.distance(new Point3f(cx, 0, 0)), within);
        }
    }

    @Test
    public void spherePointsReconstructNearTheSphere() {
        // As the "Reconstruct Surface from points" dialog calls it, with its default counts.
        Triangulator triangulator = new Triangulator(spherePoints(6000, 1f, 0f, new Random(1)), 0.4f);
        IndexedTriangleArray itris = triangulator.triangulate(3, 1, 0f, 0, 5, 3);
        assertTrue(itris.getIndexCount() > 300);
        // Cubes of the last level are 0.1 across.
        assertNearSphere(itris, 1f, 0f, 0.1f);
        assertTrue(triangulator.getCubeCenters(2).length > 100);
    }

    @Test
    public void separateSpheresGiveSeparateTriangleGroups() {
        Random random = new Random(2);
        // Both calls draw from the same Random, so the two clouds differ; centres 6 apart with
        // radius 1 leave a gap of 4.
        Point3f[] a = spherePoints(3000, 1f, -3f, random), b = spherePoints(3000, 1f, 3f, random);
        Point3f[] pts = new Point3f[a.length + b.length];
        System.arraycopy(a, 0, pts, 0, a.length);
        System.arraycopy(b, 0, pts, a.length, b.length);
        IndexedTriangleArray[] groups = new Triangulator(pts, 0.8f).segmentedTriangulation(3, 1, 0f, 0, 5, 3);
        assertEquals(2, groups.length);
        Point3f p = new Point3f();
        for (IndexedTriangleArray group : groups) {
            group.getCoordinate(0, p);
            // The group's first vertex decides which sphere it belongs to: x < 0 picks the one at
            // -3.
            assertNearSphere(group, 1f, p.x < 0 ? -3f : 3f, 0.2f);
        }
    }
}
