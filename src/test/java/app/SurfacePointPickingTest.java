/*
 * Drives point picking end to end on two copies of a coarse unit sphere, one of them rotated and
 * shifted. Each pick projects a known surface point to its pixel and presses the point tool there.
 * The picks are then read back from the surface point save in local and in world coordinates.
 * Match Points must then bring the first copy onto the second. The second test repeats the picks
 * in parallel projection and checks the tool's intersection point directly.
 */
package app;

import static org.junit.Assert.assertEquals;

import gui.j3d.MousePointSelectionAdapter;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import utils.Java3DUtils;

/** Interface > Pick Surface Points, picks with the point tool, the surface point save and Match Points. */
public class SurfacePointPickingTest {

	/** Vertex j of ring i of MenuActionsTest.sphere(1, 12, 6). */
	static Point3d vertex(int i, int j) {
		// Ring i lies at polar angle i * 30 degrees and vertex j at azimuth j * 30 degrees;
		// vertex(1, 0) is (0.5, 0, 0.866).
		double th = Math.PI * i / 6, ph = 2 * Math.PI * j / 12;
		return new Point3d(Math.sin(th) * Math.cos(ph), Math.sin(th) * Math.sin(ph), Math.cos(th));
	}

	/** The centres of three triangles of the ball's first ring, which face the camera. */
	static final Point3d[] PICKS = new Point3d[3];
	static {
		for (int k = 0; k < 3; k++) {
			// The centroid of two ring-1 vertices and one ring-2 vertex; stepping j by 4 puts the
			// three picks 120 degrees apart.
			PICKS[k] = new Point3d(vertex(1, 4 * k));
			PICKS[k].add(vertex(1, 4 * k + 1));
			PICKS[k].add(vertex(2, 4 * k));
			PICKS[k].scale(1 / 3.0);
		}
	}

	/** A ball whose indices may be rewritten, as Pick Surface Points does. */
	static IndexedTriangleArray ball() {
		IndexedTriangleArray ball = MenuActionsTest.sphere(1, 12, 6);
		Java3DUtils.setStandardPermissions((IndexedGeometryArray) ball);
		return ball;
	}

	/** The menu item of that text under menu. */
	static JMenuItem item(MenuElement menu, String text) {
		// Depth first: an item is matched before its sub-elements are searched, and null means
		// nothing under menu has that text.
		if (menu instanceof JMenuItem && ((JMenuItem) menu).getText().equals(text))
			return (JMenuItem) menu;
		for (MenuElement sub : menu.getSubElements()) {
			JMenuItem found = item(sub, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Presses the point tool on the pixel where the local point p of dataset set is seen. */
	static void pick(MousePointSelectionAdapter tool, int set, Point3d p) {
		Renderer canvas = MenuActionsTest.rf.canvas;
		Transform3D t = new Transform3D();
		// The local-to-vworld transform of the first saved shape takes p into world space, then
		// the vworld-to-image-plate transform takes it to the plate, and the canvas turns that
		// into a pixel.
		Renderer.saveGroup(canvas.searchTree(set)).get(0).getLocalToVworld(t);
		Point3d q = new Point3d(p);
		t.transform(q);
		canvas.getVworldToImagePlate(t);
		t.transform(q);
		Point2d pixel = new Point2d();
		canvas.getPixelLocationFromImagePlate(q, pixel);
		// Only a press is sent, with button 1 down, at the rounded pixel.
		tool.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
				(int) Math.round(pixel.x), (int) Math.round(pixel.y), 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void pickedPointsAreSavedAndMatchPointsBringsTheCopiesTogether() throws Exception {
		MenuActionsTest.openWindow();
		RenderFrame rf = MenuActionsTest.rf;
		int a = MenuActionsTest.add(ball());
		int b = MenuActionsTest.add(ball());
		Transform3D moved = new Transform3D();
		// 0.3 radians about Z plus a shift of 2.5 along X, so the balls sit apart and the match
		// has a known answer.
		moved.rotZ(0.3);
		moved.setTranslation(new Vector3d(2.5, 0.4, 0));
		((TransformGroup) rf.canvas.searchTree(b).getParent()).setTransform(moved);
		rf.canvas.setCameraView(new int[] { a, b });
		// Gives the renderer time to apply the new view before pixels are computed from it.
		Thread.sleep(500);

		// Puts the window into surface point picking before the tool is used.
		item(rf.getJMenuBar(), "Pick Surface Points").doClick();
		MousePointSelectionAdapter tool = new MousePointSelectionAdapter(rf.canvas.getObjShapes(), rf.canvas);
		for (Point3d p : PICKS) {
			// The same local point on both copies, alternating, so corresponding picks are made in
			// the same order.
			pick(tool, a, p);
			pick(tool, b, p);
		}

		File file = File.createTempFile("picked", ".pt");
		file.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(file);
		rf.canvas.Save_Surface_Point_DataSet(a, false, fos);
		fos.close();
		List<String> lines = Files.readAllLines(file.toPath());
		// The second line holds the pick count, and the points follow from the third line as
		// space-separated x y z.
		assertEquals("3", lines.get(1));
		for (int i = 0; i < 3; i++) {
			String[] xyz = lines.get(2 + i).split(" ");
			assertEquals(0, PICKS[i].distance(new Point3d(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]),
					Double.parseDouble(xyz[2]))), 0.01);
		}

		// the transformed save writes the picks on the moved copy where they are in the world
		fos = new FileOutputStream(file);
		rf.canvas.Save_Surface_Point_DataSet(b, true, fos);
		fos.close();
		// Only the first pick is read, and it must equal PICKS[0] taken through moved.
		String[] xyz = Files.readAllLines(file.toPath()).get(2).split(" ");
		Point3d world = new Point3d(PICKS[0]);
		moved.transform(world);
		assertEquals(0, world.distance(new Point3d(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]),
				Double.parseDouble(xyz[2]))), 0.01);

		// Match Points acts on the tree pane's selection, so the selection is set to exactly a,
		// then b.
		rf.treePaneSelectedObjects.clear();
		rf.treePaneSelectedObjects.add(a);
		rf.treePaneSelectedObjects.add(b);
		item(rf.treePopupMenu, "Match Points on selected Objects").doClick();
		// After matching, a's transform should equal moved, element by element, within 0.02.
		Transform3D matched = MenuActionsTest.transformOf(a);
		double[] m = new double[16], w = new double[16];
		matched.get(m);
		moved.get(w);
		for (int i = 0; i < 16; i++)
			assertEquals(w[i], m[i], 0.02);
	}

	@Test
	public void inParallelProjectionThePointToolPicksUnderTheCursor() throws Exception {
		MenuActionsTest.openWindow();
		RenderFrame rf = MenuActionsTest.rf;
		int a = MenuActionsTest.add(ball());
		rf.canvas.setCameraView(new int[] { a });
		// true switches to parallel projection; the finally block restores perspective so later
		// tests using the shared window are unaffected.
		rf.canvas.setProjectionMatrix(true);
		try {
			Thread.sleep(500);
			MousePointSelectionAdapter tool = new MousePointSelectionAdapter(rf.canvas.getObjShapes(), rf.canvas);
			for (Point3d p : PICKS) {
				pick(tool, a, p);
				// Each hit must land within 0.05 of the point that was projected to the cursor.
				assertEquals(0, p.distance(tool.getIntersectionPoint()), 0.05);
			}
		} finally {
			rf.canvas.setProjectionMatrix(false);
		}
	}
}
