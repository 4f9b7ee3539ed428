package algorithms;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import math.Matrix;

import org.junit.Test;

public class KalmanFilterTest {

    @Test
    public void gaussNewtonFindsTheTurnAndMoveOfAPointSet() {
        // As main calls it: B is A turned by 0.1 rad and moved by (0.5, -0.3).
        Random random = new Random(1);
        Matrix a = new Matrix(12, 2), b = new Matrix(12, 2);
        double c = Math.cos(0.1), s = Math.sin(0.1);
        for (int i = 0; i < 12; i++) {
            a.data[i][0] = 4 * random.nextDouble() - 2;
            // x is drawn from [-2, 2) and y from [-1, 3).
            a.data[i][1] = 4 * random.nextDouble() - 1;
            b.data[i][0] = c * a.data[i][0] - s * a.data[i][1] + 0.5;
            b.data[i][1] = s * a.data[i][0] + c * a.data[i][1] - 0.3;
        }
        // Dimension 2 gives a 3-parameter state and a 3x3 homogeneous transform.
        KalmanFilter aligner = new KalmanFilter(2, null, null, Matrix.Identity(3));
        // The state (angle, tx, ty) starts at zero and runs 5 iterations.
        Matrix T = aligner.minimizeGaussNewton(2, a, b, new Matrix(3, 1), 5);
        // This is the rotation by 0.1 rad, with the move in the last column and a homogeneous
        // bottom row.
        double[][] expected = { { c, -s, 0.5 }, { s, c, -0.3 }, { 0, 0, 1 } };
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                assertEquals(expected[i][j], T.data[i][j], 1e-6);
    }

    @Test
    public void stateVectorsOfNoTurnOrANegativeTurnGiveTheirTransforms() {
        // No rotation in 3D: the identity turn with the move (5, -2, 1) mm.
        Matrix g = new Matrix(6, 1);
        // The first three entries (the turn) stay zero and the last three are the move.
        g.data[3][0] = 5; g.data[4][0] = -2; g.data[5][0] = 1;
        Matrix T = KalmanFilter.convertStateVectorToMatrixTransform3D(g);
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                assertEquals(i == j ? 1 : 0, T.data[i][j], 1e-12);
        // The move sits in column 3 of the 4x4 transform.
        assertEquals(-2, T.data[1][3], 1e-12);

        // A 2D turn of -0.3 rad with the move (5, -2) mm comes back as the same state.
        g = new Matrix(3, 1);
        // The 2D state is ordered (angle, tx, ty).
        g.data[0][0] = -0.3; g.data[1][0] = 5; g.data[2][0] = -2;
        Matrix back = KalmanFilter.convertMatrixTransformToStateVector(2, KalmanFilter.convertStateVectorToMatrixTransform2D(g));
        for (int i = 0; i < 3; i++)
            assertEquals(g.data[i][0], back.data[i][0], 1e-12);
    }
}
