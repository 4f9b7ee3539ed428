/*
 * Tesselates implicit surfaces and a scalar field and checks the meshes that come out. A unit
 * sphere through Renderer.TesselateIP must have vertices within one cube size of its radius and be
 * closed with consistent orientation. Two disjoint spheres through Tesselator.Tesselate must lose
 * the far sphere when the one-surface flag is set. A distance field must give vertices at the iso
 * distance. sphere builds the coefficients, geometry pulls the triangle array out of the group,
 * and coordinates copies the vertices.
 */
package algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;

import org.junit.Test;

import app.Renderer;
import math.ImplicitPolynomial;
import math.ScalarField;

public class TesselatorTest {

    /** x^2 + y^2 + z^2 - r^2 around (cx, cy, cz), as a degree-2 polynomial. */
    static ImplicitPolynomial sphere(double cx, double cy, double cz, double r) {
        ImplicitPolynomial ip = new ImplicitPolynomial(3, 2);
        double[] c = ip.getCoefficients();
        double[] center = { cx, cy, cz };
        // Expanding (x - cx)^2 + (y - cy)^2 + (z - cz)^2 - r^2 gives this constant, -2 * centre on
        // each linear term and 1 on each square; for sphere(2, 0, 0, 1) the constant is 3 and the
        // x coefficient -4.
        c[0] = cx * cx + cy * cy + cz * cz - r * r;
        for (int axis = 0; axis < 3; axis++) {
            // Fresh exponent arrays on each pass keep exactly one nonzero entry, so each index
            // names a single linear or square monomial.
            int[] linear = new int[3], square = new int[3];
            linear[axis] = 1;
            square[axis] = 2;
            c[ImplicitPolynomial.getMonomialIndex(linear, 3)] = -2 * center[axis];
            c[ImplicitPolynomial.getMonomialIndex(square, 3)] = 1;
        }
        return ip;
    }

    /**
     * Finds the fitted surface through a hard cast: the group's first child must be a Shape3D
     * holding an IndexedTriangleArray.
     */
    static IndexedTriangleArray geometry(BranchGroup bg) {
        return (IndexedTriangleArray) ((Shape3D) bg.getChild(0)).getGeometry();
    }

    static Point3d[] coordinates(IndexedTriangleArray itris) {
        Point3d[] pts = new Point3d[itris.getVertexCount()];
        for (int i = 0; i < pts.length; i++) {
            pts[i] = new Point3d();
            // getCoordinate writes into the point it is given, so every slot needs its own
            // Point3d.
            itris.getCoordinate(i, pts[i]);
        }
        return pts;
    }

    @Test
    public void implicitSphereIsClosedAndOnItsRadius() {
        double r = 1.0, cube = 0.1;
        BranchGroup bg = Renderer.TesselateIP(0, 2, sphere(0, 0, 0, r).getCoefficients(), cube, 0.1,
                new Point3d(-r, -r, -r), new Point3d(r, r, r), new Point3d(), true);
        IndexedTriangleArray itris = geometry(bg);
        // More than 300 indices means more than 100 triangles, which rules out a nearly empty
        // surface.
        assertTrue(itris.getIndexCount() > 300);
        for (Point3d p : coordinates(itris))
            assertEquals(r, p.distance(new Point3d()), cube);

        // Closed: every edge is shared by exactly two triangles, once in each direction.
        int[] idx = new int[itris.getIndexCount()];
        itris.getCoordinateIndices(0, idx);
        HashMap<Long, Integer> directed = new HashMap<Long, Integer>();
        for (int t = 0; t < idx.length; t += 3)
            for (int e = 0; e < 3; e++)
                directed.merge((long) idx[t + e] << 32 | idx[t + (e + 1) % 3], 1, Integer::sum);
        for (Long edge : directed.keySet()) {
            assertEquals(Integer.valueOf(1), directed.get(edge));
            // Swapping the two halves gives the reversed edge. Seen once and matched by its
            // reverse, each edge is shared by two triangles of opposite winding.
            assertTrue(directed.containsKey((edge & 0xffffffffL) << 32 | edge >>> 32));
        }
    }

    @Test
    public void oneSurfaceKeepsTheSurfaceNearestTheCenter() {
        // The product of two unit spheres at x = -2 and x = 2 has degree 4 and is zero on both,
        // hence the 4 passed below.
        double[] coeffs = ImplicitPolynomial.multiply(sphere(-2, 0, 0, 1), sphere(2, 0, 0, 1)).getCoefficients();
        Point3d min = new Point3d(-3, -1, -1), max = new Point3d(3, 1, 1);
        Tesselator tesselator = new Tesselator();
        Point3d[] both = coordinates(tesselator.Tesselate(4, coeffs, 0.2, min, max, new Point3d(3, 0, 0), 0.1, false));
        Point3d[] one = coordinates(tesselator.Tesselate(4, coeffs, 0.2, min, max, new Point3d(3, 0, 0), 0.1, true));
        boolean left = false;
        for (Point3d p : both)
            left |= p.x < 0;
        // Without the flag some vertex lies on the left sphere, so the flag's effect on the next
        // check is not vacuous.
        assertTrue(left);
        for (Point3d p : one)
            assertTrue(p.x > 0);
    }

    @Test
    public void scalarFieldSurfaceLiesAtTheIsoValue() {
        // Euclidean distance from the origin, so its level set at 0.5 is a sphere of radius 0.5;
        // the bound setters do nothing because the bounds are fixed.
        ScalarField distance = new ScalarField() {
            public double evaluate(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }
            public Point3d getBoundMin() { return new Point3d(-1, -1, -1); }
            public Point3d getBoundMax() { return new Point3d(1, 1, 1); }
            public void setBoundMin(Point3d boundMin) {}
            public void setBoundMax(Point3d boundMax) {}
        };
        Point3d[] pts = coordinates(new Tesselator().TesselateScalarField(0.1, 0.5, distance));
        assertTrue(pts.length > 50);
        for (Point3d p : pts)
            assertEquals(0.5, p.distance(new Point3d()), 0.01);
    }
}
