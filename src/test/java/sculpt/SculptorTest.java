/*
 * Runs the sculpt-a-shape command end to end against a Python stub that plays the digitising arm.
 * The stub is started on a link path, which is handed to the program through the zenvano.port1
 * system property. A helper thread answers the dialogs in order: the ball file, the three choices,
 * and the tool. The test then finds the Sculptor in the canvas scene graph and checks that its
 * tool has moved off the identity pose. The @After method stops the stub and clears the property
 * after every run.
 */
package sculpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.RegistrationTest;
import app.RenderFrame;
import app.Renderer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.media.j3d.Group;
import javax.media.j3d.Transform3D;

import org.junit.After;
import org.junit.Test;

/** Interface > Sculpt a shape...: the sculptor loads a ball and its tool follows the arm. */
public class SculptorTest {

	/**
	 * The stub process, kept in a field so stopArm can end it even when the test fails.
	 */
	private Process arm;

	@After
	public void stopArm() {
		// Also clears the port property, so no later test sees this run's link.
		if (arm != null) arm.destroy();
		System.clearProperty("zenvano.port1");
	}

	/** A ball of 97 vertices: two poles and five rings of 19. */
	static File ball(File dir) throws Exception {
		// Written as OBJ, so face indices are 1-based.
		File f = new File(dir, "ball.obj");
		PrintWriter w = new PrintWriter(new FileWriter(f));
		// 19 vertices per ring and 6 latitude steps give 5 rings; 1 + 5 * 19 + 1 = 97 vertices.
		int nu = 19, nv = 6;
		w.println("v 0 0 1");
		for (int i = 1; i < nv; i++)
			for (int j = 0; j < nu; j++) {
				double th = Math.PI * i / nv, ph = 2 * Math.PI * j / nu;
				w.println("v " + Math.sin(th) * Math.cos(ph) + " " + Math.sin(th) * Math.sin(ph) + " " + Math.cos(th));
			}
		w.println("v 0 0 -1");
		// 2 + 5 * 19 = 97, the 1-based index of the south pole.
		int last = 2 + (nv - 1) * nu;
		for (int j = 0; j < nu; j++) {
			// Top cap: the north pole, index 1, joined to ring 0; the modulus closes the ring from
			// j = 18 back to j = 0.
			w.println("f 1 " + (2 + j) + " " + (2 + (j + 1) % nu));
			// Bottom cap: the last ring starts at 2 + 4 * 19 = 78 and is joined to the south pole.
			w.println("f " + (2 + (nv - 2) * nu + j) + " " + last + " " + (2 + (nv - 2) * nu + (j + 1) % nu));
		}
		for (int i = 0; i < nv - 2; i++)
			for (int j = 0; j < nu; j++) {
				// a and b are neighbours on one ring, and c and d the same places on the next
				// ring; each quad gives two triangles.
				int a = 2 + i * nu + j, b = 2 + i * nu + (j + 1) % nu, c = a + nu, d = b + nu;
				w.println("f " + a + " " + c + " " + b);
				w.println("f " + b + " " + c + " " + d);
			}
		w.close();
		return f;
	}

	/**
	 * Depth-first search of the scene graph for the first Sculptor; returns null if there is none.
	 */
	static Sculptor find(Group g) {
		for (Enumeration e = g.getAllChildren(); e.hasMoreElements();) {
			Object o = e.nextElement();
			if (o instanceof Sculptor) return (Sculptor) o;
			if (o instanceof Group) {
				Sculptor s = find((Group) o);
				if (s != null) return s;
			}
		}
		return null;
	}

	@Test(timeout = 60000)
	public void sculptorLoadsTheBallAndItsToolFollowsTheArm() throws Exception {
		File dir = Files.createTempDirectory("sculpt").toFile();
		File link = new File(dir, "arm");
		// Starts the stub on the link path.
		arm = new ProcessBuilder("python3", "stubs/devices/microscribe.py", link.getPath()).start();
		// Blocks until the stub prints its first line, so the link is in place before the program
		// opens the port.
		new BufferedReader(new InputStreamReader(arm.getInputStream())).readLine();
		System.setProperty("zenvano.port1", link.getPath());

		RenderFrame rf = new RenderFrame();
		// The answers are consumed in the order the dialogs appear, starting with the ball file.
		Thread answers = RegistrationTest.answer("file=" + ball(dir), "Leave it alone", "OK", "MicroscribeSculptingTool", "Use selected Device");
		rf.sculptorInterface();
		// Waits at most 20 s; a thread still alive afterwards means a dialog went unanswered.
		answers.join(20000);
		assertFalse("all dialogs answered", answers.isAlive());

		// The first Renderer in the frame holds the scene with the sculptor.
		Renderer canvas = RegistrationTest.all(rf.getContentPane(), Renderer.class).get(0);
		Sculptor sculptor = find(canvas.objRoot);
		assertNotNull(sculptor);
		assertEquals("MicroscribeSculptingTool", sculptor.stk.listenableTool.getName());
		assertTrue(sculptor.stk.toolLoaded);
		// Gives the arm's poses time to reach the tool transform.
		Thread.sleep(1500);
		Transform3D tool = new Transform3D();
		sculptor.stk.toolTG.getTransform(tool);
		// A tool still at the identity means no pose from the arm was applied.
		assertFalse("the tool follows the arm's pose", new Transform3D().epsilonEquals(tool, 1e-3));
		rf.dispose();
	}
}
