package gartevia;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import math.Matrix;

import org.junit.Test;

/** The curve steps that the sherd alignment runs on: break-curve resampling and profile poses. */
public class SherdCurveTest {

	/** A straight break curve of three points 10 mm apart, resampled every 4 mm. */
	@Test
	public void resampledBreakCurvePointsLieAtTheirArcLengths() {
		Point3d[] curve = { new Point3d(0, 0, 0), new Point3d(10, 0, 0), new Point3d(20, 0, 0) };
		Vector3f[] normals = { new Vector3f(0, 0, 1), new Vector3f(0, 0, 1), new Vector3f(0, 0, 1) };
		Point3d[] samples = new PotSherd().resampleCurvePoints_ArcLength(5, 4, curve, normals);
		// On a straight curve along x, arc length equals x, so sample k must sit at x = 4k: 0, 4,
		// 8 and so on.
		for (int k = 0; k < samples.length; k++)
			assertEquals(4.0 * k, samples[k].x, 1e-9);
	}

	/** A clockwise turn of half a radian and a shift of (3, 4) mm, read back as parameters. */
	@Test
	public void profilePoseKeepsAClockwiseRotation() {
		Matrix t = Matrix.Identity(3);
		// A clockwise turn is a negative angle, and its cosine alone cannot tell -0.5 from 0.5.
		// Reading back -0.5 therefore also needs the sine's sign.
		t.data[0][0] = Math.cos(-0.5);
		t.data[0][1] = -Math.sin(-0.5);
		t.data[1][0] = Math.sin(-0.5);
		t.data[1][1] = Math.cos(-0.5);
		// The shift sits in the last column of the 3x3 matrix and comes back as parameters 1 and
		// 2.
		t.data[0][2] = 3;
		t.data[1][2] = 4;
		double[] parameters = ProfileAlign.transform2DToParameters(t);
		assertEquals(-0.5, parameters[0], 1e-9);
		assertEquals(3, parameters[1], 1e-9);
		assertEquals(4, parameters[2], 1e-9);
	}
}
