package math;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class NonLinearOptimizationTest {

    /** A bowl in millimetres whose lowest point is (3, -2, 5). */
    static final NonLinearOptimization BOWL = new NonLinearOptimization() {
        public double evaluateErrorFunctional(Vector data, Matrix p) {
            // The function is 0 only at (3, -2, 5). The weights 1, 2 and 3 give each axis a
            // different curvature.
            double x = p.data[0][0] - 3, y = p.data[1][0] + 2, z = p.data[2][0] - 5;
            return x * x + 2 * y * y + 3 * z * z;
        }
    };

    static void assertLowestPoint(Matrix p) {
        // A tolerance of 1e-3 leaves room for the optimiser stopping near the minimum.
        assertEquals(3, p.data[0][0], 1e-3);
        assertEquals(-2, p.data[1][0], 1e-3);
        assertEquals(5, p.data[2][0], 1e-3);
    }

    @Test
    public void powellAndNelderMeadFindTheLowestPointOfABowl() {
        // Powell: start at the origin (column 0), bracket -20 to 20 (column 4).
        Matrix start = new Matrix(3, 5);
        start.data[0][4] = -20;
        start.data[2][4] = 20;
        assertLowestPoint(BOWL.estimateParameters(new Vector(), start, 50, NonLinearOptimization.POWELL_DIRECTION_SET));

        // Nelder-Mead: the origin and 10 mm along each axis as the simplex.
        Matrix simplex = new Matrix(3, 4);
        // Column i + 1 moves 10 along axis i, which gives four corners for three parameters.
        for (int i = 0; i < 3; i++)
            simplex.data[i][i + 1] = 10;
        assertLowestPoint(BOWL.estimateParameters(new Vector(), simplex, 200, NonLinearOptimization.NELDER_MEAD_SIMPLEX));
    }
}
