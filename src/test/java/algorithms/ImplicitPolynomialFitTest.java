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
            // The offset ((i*7)%5 - 2) runs from -2 to 2, so r stays within 20 ± 0.1 mm. For
            // example, i = 2 gives 14 % 5 = 4 and r = 20.1.
            double t = 2 * Math.PI * i / 24, r = 20 + 0.05 * ((i * 7) % 5 - 2);
            pts.data[i][0] = 50 + r * Math.cos(t);
            pts.data[i][1] = 30 + r * Math.sin(t);
        }
        ImplicitPolynomialFit fitter = new ImplicitPolynomialFit();
        Matrix values = new Matrix(1, 1);
        values.data[0][0] = value;
        // The transpose makes the point a 1x2 row, laid out like one row of pts.
        fitter.addLocationConstraint(point(x, y).transpose(), values);
        return fitter.eigenvalueFit(pts, 2);
    }

    @Test
    public void eigenvalueFitMeetsItsLocationConstraintAndFollowsTheCircle() {
        // -1 at the centre: the circle is where f = 0, so f(70, 30) is about 0.
        ImplicitPolynomial ip = fitWithConstraint(50, 30, -1);
        assertEquals(-1, ip.evaluate(point(50, 30)), 1e-9);
        // Dividing by the value at the centre makes the check independent of the polynomial's
        // overall scale, so 0.02 is a relative bound.
        assertEquals(0, ip.evaluate(point(70, 30)) / ip.evaluate(point(50, 30)), 0.02);

        // 0 on the circle: the curve passes through (70, 30) and still follows the circle.
        ip = fitWithConstraint(70, 30, 0);
        assertEquals(0, ip.evaluate(point(70, 30)), 1e-9);
        // (30, 30) is the opposite side of the circle from the constrained point.
        assertEquals(0, ip.evaluate(point(30, 30)) / ip.evaluate(point(50, 30)), 0.02);
    }
}
