package gartevia;

import static org.junit.Assert.assertTrue;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class GarteviaCanvas3DTest {

	/** A pitch of plus or minus ninety degrees, with a roll, comes back as angles of the same rotation. */
	@Test
	public void getEulerRebuildsGimbalLockRotations() {
		for (double pitch : new double[] { Math.PI / 2, -Math.PI / 2 }) {
			Transform3D t = GarteviaCanvas3D.setEuler(new Vector3d(0.3, pitch, 0.2));
			Transform3D back = GarteviaCanvas3D.setEuler(GarteviaCanvas3D.getEuler(t));
			assertTrue(back.epsilonEquals(t, 1e-9));
		}
	}
}
