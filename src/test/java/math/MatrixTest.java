package math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatrixTest {

    @Test
    public void solvesALinearSystem() {
        Matrix a = new Matrix(new double[][] { { 2, 1, -1 }, { -3, -1, 2 }, { -2, 1, 2 } });
        Matrix b = new Matrix(new double[][] { { 8 }, { -11 }, { -3 } });
        Matrix x = Matrix.solveLinearSystem(a, b);
        assertEquals(2, x.data[0][0], 1e-9);
        assertEquals(3, x.data[1][0], 1e-9);
        assertEquals(-1, x.data[2][0], 1e-9);
    }
}
