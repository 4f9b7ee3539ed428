package gartevia;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import org.junit.Test;

/** The curve steps that the sherd alignment runs on. */
public class SherdCurveTest {

	/** A straight break curve of three points 10 mm apart, resampled every 4 mm. */
	@Test
	public void resampledBreakCurvePointsLieAtTheirArcLengths() {
		Point3d[] curve = { new Point3d(0, 0, 0), new Point3d(10, 0, 0), new Point3d(20, 0, 0) };
		Vector3f[] normals = { new Vector3f(0, 0, 1), new Vector3f(0, 0, 1), new Vector3f(0, 0, 1) };
		Point3d[] samples = new PotSherd().resampleCurvePoints_ArcLength(5, 4, curve, normals);
		for (int k = 0; k < samples.length; k++)
			assertEquals(4.0 * k, samples[k].x, 1e-9);
	}
}
