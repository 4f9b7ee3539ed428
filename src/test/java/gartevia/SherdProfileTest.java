package gartevia;

import static org.junit.Assert.assertEquals;

import app.RenderFrame;

import java.io.File;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.swing.AbstractButton;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.After;
import org.junit.Test;

/** Estimate Sherd Params on a sherd whose profile ends at the first and last index of its break curve. */
public class SherdProfileTest {

	static final String NAME = "lastIndexSherd";

	@After
	public void clear() {
		// Removes the bootstrap file that the setup of this test writes, so a rerun does not find
		// a leftover one.
		new File("bootstrap_" + NAME).delete();
		// The pieces list is static, so sherds would carry over into the next test unless it is
		// cleared.
		PuzzleSolver.pieces.clear();
	}

	/** A point of the sphere of radius 20 (a small pot in millimetres), at the given angles in degrees. */
	static Vector3f onSphere(double theta, double phi) {
		double th = Math.toRadians(theta), ph = Math.toRadians(phi);
		// This returns a unit vector. On a sphere about the origin it is also the outward normal,
		// so the caller sets it as the normal before scaling it by 20.
		return new Vector3f((float) (Math.sin(th) * Math.cos(ph)), (float) (Math.sin(th) * Math.sin(ph)), (float) Math.cos(th));
	}

	/**
	 * A fan from one point of the sphere over a meridian arc, closed by the one edge between the
	 * arc's ends (vertex n - 1 the lower, vertex n the upper one; the points between them start
	 * 2.5 degrees in, so that the corners are the ends themselves). The break curve starts at the
	 * edge whose vertex numbers add up to most, the closing one, at its lower end and ends at the
	 * upper one, so the profile's end points are its first and last index.
	 */
	@Test(timeout = 20000)
	public void estimateSherdParamsEndsOnAProfileEndingAtTheLastIndex() throws Exception {
		int n = 150;
		IndexedTriangleArray t = new IndexedTriangleArray(n + 2,
				GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3, 3 * (n + 1));
		for (int i = 0; i <= n + 1; i++) {
			// The divisor n - 2 spreads vertices 0 to 148 from 37.5 to 142.5 degrees, 2.5 degrees
			// inside the ends at 35 (vertex n) and 145 (vertex n - 1).
			double theta = i == n ? 35 : i == n - 1 ? 145 : 37.5 + 105.0 * i / (n - 2);
			// The apex, vertex n + 1, lies off the meridian at 90 and 60 degrees, so the fan does
			// not collapse onto the arc.
			Vector3f v = i == n + 1 ? onSphere(90, 60) : onSphere(theta, 0);
			t.setNormal(i, v);
			v.scale(20);
			t.setCoordinate(i, new Point3f(v));
			t.setColor(i, new Color3f(0.8f, 0.6f, 0.4f));
		}
		for (int i = 0; i <= n; i++)
			t.setCoordinateIndices(3 * i, new int[] { i, (i + 1) % (n + 1), n + 1 });
		BranchGroup sherd = PuzzleSolverTest.dataset(t);

		RenderFrame rf = new RenderFrame();
		PuzzleSolverTest.writeBootstraps(NAME);
		rf.addDataSet(".", NAME, NAME, sherd);
		PuzzleSolverTest.menuItem(rf.getJMenuBar(), "Alignment Interface").doClick(0);
		PuzzleSolverTest.select(rf, sherd);
		PuzzleSolverTest.find(rf, AbstractButton.class, "Add Patch").doClick(0);
		PuzzleSolverTest.find(rf, AbstractButton.class, "Select All").doClick(0);
		PuzzleSolver.pieces.clear(); // sherds of another test, kept under the same dataset numbers
		PuzzleSolverTest.find(rf, AbstractButton.class, "Estimate Sherd Params").doClick(0);
		// The single patch must give exactly one estimated sherd.
		assertEquals(1, PuzzleSolver.pieces.size());
		rf.dispose();
	}
}
