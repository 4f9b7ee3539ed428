/*
 * Checks that PointToSurfaceRegistration, with Levenberg-Marquardt and either points with normals
 * or points alone, returns a transform that brings a shifted ellipsoid sample closer to the
 * surface. residual moves each point by a 4x4 homogeneous transform and sums the squared
 * polynomial values, and each result must fall below a quarter of the unmoved sum.
 */
package algorithms;

import static org.junit.Assert.assertTrue;

import java.util.Random;

import math.ImplicitPolynomial;
import math.ImplicitPolynomial2D;
import math.Matrix;

import org.junit.Test;

public class PointToSurfaceRegistrationTest {

    /** Sum of squared algebraic distances of the points, moved by T, to the surface. */
    static double residual(ImplicitPolynomial surface, Matrix points, Matrix T) {
        double sum = 0;
        for (int i = 0; i < points.getRows(); i++) {
            // p is the point in homogeneous form (x, y, z, 1); only the first three rows of T * p
            // are read back, so T's bottom row never enters the sum.
            Matrix p = new Matrix(4, 1), q = new Matrix(3, 1);
            for (int j = 0; j < 3; j++)
                p.data[j][0] = points.data[i][j];
            p.data[3][0] = 1;
            Matrix moved = Matrix.multiply(T, p);
            for (int j = 0; j < 3; j++)
                q.data[j][0] = moved.data[j][0];
            double f = surface.evaluate(q);
            sum += f * f;
        }
        return sum;
    }

    @Test
    public void levenbergMarquardtPullsAMovedScanOntoA3DSurface() {
        // An ellipsoid with semi-axes 10, 5 and 4 mm, and 60 points of it moved by (0.3, -0.2, 0.1) mm.
        ImplicitPolynomial surface = new ImplicitPolynomial(3, 2);
        double[] c = surface.getCoefficients();
        // These coefficients give x^2 / 100 + y^2 / 25 + z^2 / 16 - 1, which is zero on the
        // ellipsoid with semi-axes 10, 5 and 4 mm.
        c[ImplicitPolynomial2D.getMonomialIndex(0, 0, 0)] = -1;
        c[ImplicitPolynomial2D.getMonomialIndex(2, 0, 0)] = 1.0 / 100;
        c[ImplicitPolynomial2D.getMonomialIndex(0, 2, 0)] = 1.0 / 25;
        c[ImplicitPolynomial2D.getMonomialIndex(0, 0, 2)] = 1.0 / 16;
        Random random = new Random(1);
        Matrix points = new Matrix(60, 3), normals = new Matrix(60, 3);
        for (int i = 0; i < 60; i++) {
            // theta from the arccosine of a uniform value in [-1, 1], with phi uniform, spreads
            // directions evenly over the sphere before they are stretched onto the ellipsoid; the
            // fixed seed makes the sample repeatable.
            double theta = Math.acos(2 * random.nextDouble() - 1), phi = 2 * Math.PI * random.nextDouble();
            double x = 10 * Math.sin(theta) * Math.cos(phi), y = 5 * Math.sin(theta) * Math.sin(phi), z = 4 * Math.cos(theta);
            points.data[i][0] = x + 0.3;
            points.data[i][1] = y - 0.2;
            points.data[i][2] = z + 0.1;
            // The gradient of f is (2x / 100, 2y / 25, 2z / 16), which is (x / 50, y / 12.5, z /
            // 8); it is taken at the unshifted point, and a pure move leaves the normal unchanged.
            double gx = x / 50, gy = y / 12.5, gz = z / 8, length = Math.sqrt(gx * gx + gy * gy + gz * gz);
            normals.data[i][0] = gx / length;
            normals.data[i][1] = gy / length;
            normals.data[i][2] = gz / length;
        }
        // The identity transform measures the sample as it stands, before any registration.
        double before = residual(surface, points, Matrix.Identity(4));
        PointToSurfaceRegistration registration = new PointToSurfaceRegistration();
        Matrix withNormals = registration.registerPointSetToImplicitPolynomialSurface(points, normals, surface, 20, 1e-9,
                PointToSurfaceRegistration.LEVENBERG_MARQUARDT);
        assertTrue("points and normals", residual(surface, points, withNormals) < 0.25 * before);
        Matrix pointsOnly = registration.registerPointSetToImplicitPolynomialSurface(points, surface, 20, 1e-9,
                PointToSurfaceRegistration.LEVENBERG_MARQUARDT);
        assertTrue("points only", residual(surface, points, pointsOnly) < 0.25 * before);
    }
}
