/*
 * Builds a PieceDistribution with one break point, an axis at the origin along z, and a single
 * covariance that spreads along x. It records the cost of the break-segment, axis-location and
 * axis-direction models at three points. It then moves the piece by a rigid transform and moves
 * the points the same way. Each cost must come out unchanged.
 */
package gartevia;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.Matrix;
import math.probability.GaussianDistribution;
import math.probability.Tuple3dParameters;

import org.junit.Test;

public class PieceDistributionTest {

	/**
	 * A piece whose break point and axis spread 2 mm along x, turned a quarter turn about z and
	 * moved 5 mm: each point costs what it cost before, once moved the same way.
	 */
	@Test
	public void transformKeepsTheCostsOfPointsMovedWithThePiece() {
		Matrix spread = Matrix.Identity(3);
		// A variance of 4 along x is a standard deviation of 2 mm. The y and z variances stay at
		// 1.
		spread.data[0][0] = 4;
		ArrayList covariances = new ArrayList();
		covariances.add(new Matrix[] { spread });
		ArrayList segments = new ArrayList();
		segments.add(new Point3d[] { new Point3d(10, 0, 0) });
		PieceDistribution piece = new PieceDistribution(covariances, spread, spread, segments, new Point3d(0, 0, 0),
				new Vector3f(0, 0, 1), new int[] { 7 });
		// The models are ordered to match the points: break segment for label 7, then axis
		// location, then axis direction.
		GaussianDistribution[] models = { piece.findIntrinsicBreakSegment(7)[0], piece.intrinsicaxisLocationDistribution,
				piece.intrinsicaxisDirectionDistribution };
		Point3d[] points = { new Point3d(12, 1, 0), new Point3d(2, 1, 0), new Point3d(1, 1, 1) };
		double[] costs = new double[3];
		for (int i = 0; i < 3; i++)
			costs[i] = models[i].getCost(new Tuple3dParameters(points[i]));

		Transform3D t = new Transform3D();
		t.rotZ(Math.PI / 2);
		t.setTranslation(new Vector3d(5, 0, 0));
		piece.transform(t);
		models = new GaussianDistribution[] { piece.findIntrinsicBreakSegment(7)[0], piece.intrinsicaxisLocationDistribution,
				piece.intrinsicaxisDirectionDistribution };
		t.transform(points[0]);
		t.transform(points[1]);
		// The third point is a direction, so it is turned as a Vector3d, which Transform3D rotates
		// without translating: (1, 1, 1) becomes (-1, 1, 1), while (12, 1, 0) as a point becomes
		// (4, 12, 0).
		Vector3d direction = new Vector3d(points[2]);
		t.transform(direction);
		points[2] = new Point3d(direction);
		for (int i = 0; i < 3; i++)
			assertEquals(costs[i], models[i].getCost(new Tuple3dParameters(points[i])), 1e-9);
	}
}
