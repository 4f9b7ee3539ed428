package algorithms;

import static org.junit.Assert.assertEquals;

import math.ImplicitPolynomial;
import math.Matrix;

import org.junit.Test;

public class ImplicitPolynomialFitTest {

    static Matrix point(double x, double y) {
        Matrix p = new Matrix(2, 1);
        p.data[0][0] = x;
        p.data[1][0] = y;
        return p;
    }

    /** A conic fitted to 24 points of a circle about (50, 30), radius 20 mm within 0.1 mm, with one location constraint. */
    static ImplicitPolynomial fitWithConstraint(double x, double y, double value) {
        Matrix pts = new Matrix(24, 2);
        for (int i = 0; i < 24; i++) {
            double t = 2 * Math.PI * i / 24, r = 20 + 0.05 * ((i * 7) % 5 - 2);
            pts.data[i][0] = 50 + r * Math.cos(t);
            pts.data[i][1] = 30 + r * Math.sin(t);
        }
        ImplicitPolynomialFit fitter = new ImplicitPolynomialFit();
        Matrix values = new Matrix(1, 1);
        values.data[0][0] = value;
        fitter.addLocationConstraint(point(x, y).transpose(), values);
        return fitter.eigenvalueFit(pts, 2);
    }

    @Test
    public void eigenvalueFitMeetsItsLocationConstraintAndFollowsTheCircle() {
        // -1 at the centre: the circle is where f = 0, so f(70, 30) is about 0.
        ImplicitPolynomial ip = fitWithConstraint(50, 30, -1);
        assertEquals(-1, ip.evaluate(point(50, 30)), 1e-9);
        assertEquals(0, ip.evaluate(point(70, 30)) / ip.evaluate(point(50, 30)), 0.02);

        // 0 on the circle: the curve passes through (70, 30) and still follows the circle.
        ip = fitWithConstraint(70, 30, 0);
        assertEquals(0, ip.evaluate(point(70, 30)), 1e-9);
        assertEquals(0, ip.evaluate(point(30, 30)) / ip.evaluate(point(50, 30)), 0.02);
    }

    /** 84 points within 0.1 mm of an ellipsoid about (100, 50, 20) with semi-axes 30, 25, 20 mm, turned by angle about z. */
    static Matrix ellipsoidPoints(double angle) {
        Matrix pts = new Matrix(84, 3);
        double c = Math.cos(angle), s = Math.sin(angle);
        for (int n = 0; n < 84; n++) {
            double t = 2 * Math.PI * (n / 7) / 12, p = Math.PI * (n % 7 + 0.5) / 7 - Math.PI / 2;
            double k = 1 + 0.003 * ((n * 7) % 5 - 2);
            double x = 30 * k * Math.cos(p) * Math.cos(t), y = 25 * k * Math.cos(p) * Math.sin(t);
            pts.data[n][0] = 100 + c * x - s * y;
            pts.data[n][1] = 50 + s * x + c * y;
            pts.data[n][2] = 20 + 20 * k * Math.sin(p);
        }
        return pts;
    }

    static Matrix point(double x, double y, double z) {
        Matrix p = new Matrix(3, 1);
        p.data[0][0] = x;
        p.data[1][0] = y;
        p.data[2][0] = z;
        return p;
    }

    /** fitEllipsoid gives a quadric through the axis ends of an ellipsoid and not through its centre. */
    @Test
    public void fitEllipsoidFollowsAnAxisAlignedEllipsoid() {
        ImplicitPolynomial ip = new ImplicitPolynomialFit().fitEllipsoid(ellipsoidPoints(0));
        double centre = ip.evaluate(point(100, 50, 20));
        assertEquals(0, ip.evaluate(point(130, 50, 20)) / centre, 0.02);
        assertEquals(0, ip.evaluate(point(100, 75, 20)) / centre, 0.02);
        assertEquals(0, ip.evaluate(point(100, 50, 40)) / centre, 0.02);
        assertEquals(0, ip.evaluate(point(70, 50, 20)) / centre, 0.02);
    }

    /** fitEllipsoid keeps the xy term of an ellipsoid turned by 0.5 rad about z: its long-axis ends stay on the quadric. */
    @Test
    public void fitEllipsoidFollowsATurnedEllipsoid() {
        ImplicitPolynomial ip = new ImplicitPolynomialFit().fitEllipsoid(ellipsoidPoints(0.5));
        double c = 30 * Math.cos(0.5), s = 30 * Math.sin(0.5);
        double centre = ip.evaluate(point(100, 50, 20));
        assertEquals(0, ip.evaluate(point(100 + c, 50 + s, 20)) / centre, 0.02);
        assertEquals(0, ip.evaluate(point(100 - c, 50 - s, 20)) / centre, 0.02);
    }

    /** The fit under the ellipse constraint of Fit2DApplet follows an ellipse about (50, 30) with semi-axes 20 and 10 mm, turned by 0.4 rad. */
    @Test
    public void quadraticConstraintFitFollowsAnEllipse() {
        Matrix pts = new Matrix(24, 2);
        double c = Math.cos(0.4), s = Math.sin(0.4);
        for (int i = 0; i < 24; i++) {
            double t = 2 * Math.PI * i / 24, k = 1 + 0.003 * ((i * 7) % 5 - 2);
            double x = 20 * k * Math.cos(t), y = 10 * k * Math.sin(t);
            pts.data[i][0] = 50 + c * x - s * y;
            pts.data[i][1] = 30 + s * x + c * y;
        }
        Matrix constraints = new Matrix(6, 6);
        constraints.data[4][4] = 1.0;
        constraints.data[3][5] = -2.0;
        constraints.data[5][3] = -2.0;
        ImplicitPolynomial ip = new ImplicitPolynomialFit().eigenvalueFitWithQuadraticCoefficientConstraintMatrix(pts, null, constraints, 0, 2);
        double centre = ip.evaluate(point(50, 30));
        assertEquals(0, ip.evaluate(point(50 + 20 * c, 30 + 20 * s)) / centre, 0.02);
        assertEquals(0, ip.evaluate(point(50 - 10 * s, 30 + 10 * c)) / centre, 0.02);
    }
}
