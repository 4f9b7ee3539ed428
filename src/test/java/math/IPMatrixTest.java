package math;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class IPMatrixTest {

    /** The circle x^2 + y^2 - 1 set in a 2x1 matrix and read back. */
    @Test
    public void setStoresATwoDimensionalPolynomial() {
        double[] coeffs = { -1, 0, 0, 1, 0, 1 };
        IPMatrix m = new IPMatrix(2, 1);
        m.set(0, 0, new ImplicitPolynomial(coeffs, 2, 2));
        m.set(1, 0, new ImplicitPolynomial(coeffs, 2, 2));
        assertArrayEquals(coeffs, m.get(0, 0).getCoefficients(), 0);
        assertArrayEquals(new double[] { -2, 0, 0, 2, 0, 2 }, m.scale(2).get(1, 0).getCoefficients(), 1e-12);
    }
}
