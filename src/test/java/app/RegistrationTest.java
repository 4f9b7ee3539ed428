package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import algorithms.PointAlgorithms;

import gui.RegistrationFrame;
import gui.j3d.MousePointSelectionRegistrationAdapter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import datastructures.j3d.surface.DynamicShape3D;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/** Interface > Alignment Registration: picked point pairs and ICP bring the copy onto the base. */
public class RegistrationTest {

	static final int NU = 24, NV = 12;

	static RenderFrame rf;

	@BeforeClass
	public static void openWindow() {
		MenuActionsTest.openWindow();
		rf = MenuActionsTest.rf;
	}

	/** A bumpy blob some 300 mm across: latitude rings of a sphere with a wavy radius. */
	static Point3f[] blob() {
		Point3f[] p = new Point3f[(NV - 1) * NU];
		for (int i = 1; i < NV; i++)
			for (int j = 0; j < NU; j++) {
				double th = Math.PI * i / NV, ph = 2 * Math.PI * j / NU;
				double r = 150 * (1 + 0.15 * Math.sin(3 * th) * Math.cos(2 * ph) + 0.1 * Math.cos(5 * ph) * Math.sin(th) * Math.sin(th));
				p[(i - 1) * NU + j] = new Point3f((float) (r * Math.sin(th) * Math.cos(ph)),
						(float) (r * Math.sin(th) * Math.sin(ph)), (float) (r * Math.cos(th)));
			}
		return p;
	}

	/** The points turned 20 degrees about y and shifted by (45, 15, -30) mm. */
	static Point3f[] moved(Point3f[] p, Transform3D moved) {
		moved.rotY(Math.toRadians(20));
		moved.setTranslation(new Vector3d(45, 15, -30));
		Point3f[] q = new Point3f[p.length];
		for (int i = 0; i < p.length; i++) {
			q[i] = new Point3f(p[i]);
			moved.transform(q[i]);
		}
		return q;
	}

	static IndexedTriangleArray mesh(Point3f[] p) {
		IndexedTriangleArray t = new IndexedTriangleArray(p.length,
				GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3, 6 * NU * (NV - 2));
		for (int i = 0; i < p.length; i++) {
			t.setCoordinate(i, p[i]);
			Vector3f n = new Vector3f(p[i]);
			n.normalize();
			t.setNormal(i, n);
			t.setColor(i, new Color3f(0.5f, 0.5f, 0.5f));
		}
		for (int i = 0; i < NV - 2; i++)
			for (int j = 0; j < NU; j++) {
				int a = i * NU + j, b = i * NU + (j + 1) % NU, c = a + NU, d = b + NU;
				t.setCoordinateIndices(6 * (i * NU + j), new int[] { a, c, b, b, c, d });
			}
		return t;
	}

	/** A click on a data set in the registration window, as the pick adapter reports it. */
	static MousePointSelectionRegistrationAdapter click(RegistrationFrame frame, BranchGroup bg, Point3f p, int mode) {
		final BranchGroup picked = bg;
		final Point3d at = p == null ? null : new Point3d(p);
		MousePointSelectionRegistrationAdapter a = new MousePointSelectionRegistrationAdapter(bg, frame.leftcanvas) {
			public BranchGroup getSelectedBranchGroup() { return picked; }
			public Point3d getIntersectionPoint() { return at; }
		};
		a.setMode(mode);
		return a;
	}

	public static <T> List<T> all(Container c, Class<T> k) {
		List<T> r = new ArrayList<T>();
		for (Component x : c.getComponents()) {
			if (k.isInstance(x)) r.add(k.cast(x));
			if (x instanceof Container) r.addAll(all((Container) x, k));
		}
		return r;
	}

	/**
	 * Answers the newest windows in turn, as the user would: "file=PATH" approves the file chooser,
	 * "combo=VALUE" picks a drop-down value, "close=MESSAGE" closes the dialog asking MESSAGE with
	 * its window button, anything else presses the button of that text.
	 */
	public static Thread answer(final String... steps) {
		Thread t = new Thread() {
			public void run() {
				try {
					for (final String step : steps) {
						boolean done = false;
						while (!done) {
							Thread.sleep(100);
							Window[] ws = Window.getWindows();
							for (int i = ws.length - 1; i >= 0; i--) { // newest first
								Window w = ws[i];
								if (!w.isShowing()) continue;
								if (step.startsWith("file=")) {
									for (final JFileChooser fc : all(w, JFileChooser.class)) {
										SwingUtilities.invokeAndWait(new Runnable() { public void run() {
											File f = new File(step.substring(5));
											fc.setSelectedFiles(new File[] { f });
											fc.setSelectedFile(f);
											fc.approveSelection();
										} });
										done = true;
									}
								} else if (step.startsWith("combo=")) {
									for (final JComboBox box : all(w, JComboBox.class)) {
										SwingUtilities.invokeAndWait(new Runnable() { public void run() { box.setSelectedItem(step.substring(6)); } });
										done = true;
									}
								} else if (step.startsWith("close=")) {
									for (JOptionPane pane : all(w, JOptionPane.class)) {
										if (step.substring(6).equals(pane.getMessage())) {
											final Window dialog = w;
											SwingUtilities.invokeAndWait(new Runnable() { public void run() {
												dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
											} });
											done = true;
										}
									}
								} else {
									for (final AbstractButton b : all(w, AbstractButton.class)) {
										if (b.getText() != null && b.getText().trim().equals(step) && b.isShowing()) {
											SwingUtilities.invokeAndWait(new Runnable() { public void run() { b.doClick(0); } });
											done = true;
											break;
										}
									}
								}
								if (done) break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test(timeout = 60000)
	public void pickedPairsAndIcpBringTheCopyOntoTheBase() throws Exception {
		Point3f[] base = blob();
		Point3f[] copy = moved(base, new Transform3D());
		int a = MenuActionsTest.add(mesh(base));
		int b = MenuActionsTest.add(mesh(copy));
		BranchGroup copyBg = rf.canvas.searchTree(b);
		for (int k : new int[] { a, b }) // untextured, as a PLY with normals and colours loads
			((Shape3D) rf.canvas.searchTree(k).getChild(0)).setAppearance(Java3DGeometryUtils.defaultAppearance());
		rf.getTreePaneSelectedObjects().clear();
		rf.getTreePaneSelectedObjects().add(a);
		rf.getTreePaneSelectedObjects().add(b);

		// Interface > Alignment Registration, the base object (first offered) chosen
		answer("OK");
		JMenu iface = null;
		for (int i = 0; i < rf.getJMenuBar().getMenuCount(); i++)
			if ("Interface".equals(rf.getJMenuBar().getMenu(i).getText())) iface = rf.getJMenuBar().getMenu(i);
		for (Component c : iface.getMenuComponents())
			if (c instanceof JMenuItem && "Alignment Registration".equals(((JMenuItem) c).getText())) ((JMenuItem) c).doClick(0);
		RegistrationFrame frame = null;
		for (Window w : Window.getWindows())
			if (w instanceof RegistrationFrame && w.isShowing()) frame = (RegistrationFrame) w;
		assertNotNull(frame);

		// four pairs picked, each copy pick a little off its vertex, as a hand pick is
		int[] picks = { 3 * NU + 1, 4 * NU + 5, 6 * NU + 22, 8 * NU + 2 };
		for (int k = 0; k < picks.length; k++) {
			frame.stateChanged(new ChangeEvent(click(frame, frame.refBg, base[picks[k]], MousePointSelectionRegistrationAdapter.SELECTION_MODE)));
			Point3f off = new Point3f(copy[picks[k]]);
			off.add(new Point3f(k % 2 == 0 ? 9 : -9, k < 2 ? 9 : -9, 6));
			frame.stateChanged(new ChangeEvent(click(frame, frame.movBg, off, MousePointSelectionRegistrationAdapter.SELECTION_MODE)));
		}
		// right click: fit, then Advanced Options > Sample Surface > All Sample, accept, merge
		Thread answers = answer("Advanced Options", "Sample Surface", "combo=All Sample", "OK", "Yes", "Yes");
		frame.stateChanged(new ChangeEvent(click(frame, frame.refBg, null, MousePointSelectionRegistrationAdapter.ALIGNMENT_MODE)));
		answers.join(10000);

		Transform3D placed = new Transform3D();
		((TransformGroup) copyBg.getParent()).getTransform(placed);
		double worst = worstDistance(placed, copy, base);
		assertEquals("copy vertices from their base vertices", 0, worst, 0.15);
		GeometryArray merged = (GeometryArray) ((Shape3D) rf.canvas.searchTree(a).getChild(0)).getGeometry();
		assertEquals("base vertices after the merge", 2 * base.length, merged.getVertexCount());
	}

	/** A data set of one untextured shape per geometry, as a multi-part scan loads. */
	static BranchGroup group(GeometryArray... geoms) {
		BranchGroup bg = new BranchGroup();
		Java3DUtils.setStandardPermissions(bg);
		for (GeometryArray g : geoms) {
			Java3DUtils.setStandardPermissions(g);
			DynamicShape3D shape = new DynamicShape3D(g);
			Java3DUtils.setStandardPermissions(shape);
			shape.setAppearance(Java3DGeometryUtils.defaultAppearance());
			bg.addChild(shape);
		}
		return bg;
	}

	/** The fit of the right-click, its dialogs given the answers: where the copy ends up. */
	static Transform3D register(RegistrationFrame frame, String... steps) throws Exception {
		Thread answers = answer(steps);
		frame.stateChanged(new ChangeEvent(click(frame, frame.refBg, null, MousePointSelectionRegistrationAdapter.ALIGNMENT_MODE)));
		answers.join(10000);
		Transform3D placed = new Transform3D();
		((TransformGroup) frame.movBg.getParent()).getTransform(placed);
		return placed;
	}

	/** A registration window on base and copy, with four pairs picked on the same vertices of each. */
	static RegistrationFrame pairedOnFourVertices(Point3f[] base, Point3f[] copy) {
		RegistrationFrame frame = new RegistrationFrame(rf.canvas, false);
		frame.addDataSet(group(mesh(base)), group(mesh(copy)));
		int[] picks = { 3 * NU + 1, 4 * NU + 5, 6 * NU + 22, 8 * NU + 2 };
		for (int k = 0; k < picks.length; k++) {
			frame.stateChanged(new ChangeEvent(click(frame, frame.refBg, base[picks[k]], MousePointSelectionRegistrationAdapter.SELECTION_MODE)));
			frame.stateChanged(new ChangeEvent(click(frame, frame.movBg, copy[picks[k]], MousePointSelectionRegistrationAdapter.SELECTION_MODE)));
		}
		return frame;
	}

	/** The farthest a copy vertex, placed by the fit, lies from its base vertex. */
	static double worstDistance(Transform3D placed, Point3f[] copy, Point3f[] base) {
		double worst = 0;
		for (int i = 0; i < base.length; i++) {
			Point3f p = new Point3f(copy[i]);
			placed.transform(p);
			worst = Math.max(worst, p.distance(base[i]));
		}
		return worst;
	}

	static Point3f[] coordinates(Shape3D shape) {
		GeometryArray g = (GeometryArray) shape.getGeometry();
		Point3f[] p = new Point3f[g.getVertexCount()];
		for (int i = 0; i < p.length; i++) p[i] = new Point3f();
		Java3DGeometryUtils.universalGetCoordinates(p, g);
		return p;
	}

	/** A pair picked by mistake and removed with the middle button no longer drives the fit. */
	@Test(timeout = 60000)
	public void aRemovedPairIsLeftOutOfTheFit() throws Exception {
		Point3f[] base = blob();
		Point3f[] copy = moved(base, new Transform3D());
		RegistrationFrame frame = new RegistrationFrame(rf.canvas, false);
		frame.addDataSet(group(mesh(base)), group(mesh(copy)));
		int[] picks = { 3 * NU + 1, 4 * NU + 5, 6 * NU + 22, 8 * NU + 2, 5 * NU + 12 };
		for (int k = 0; k < picks.length; k++) {
			frame.stateChanged(new ChangeEvent(click(frame, frame.refBg, base[picks[k]], MousePointSelectionRegistrationAdapter.SELECTION_MODE)));
			// the last copy pick is on the wrong vertex
			Point3f on = copy[k < 4 ? picks[k] : 9 * NU + 3];
			frame.stateChanged(new ChangeEvent(click(frame, frame.movBg, on, MousePointSelectionRegistrationAdapter.SELECTION_MODE)));
		}
		frame.stateChanged(new ChangeEvent(click(frame, frame.refBg, base[picks[4]], MousePointSelectionRegistrationAdapter.REMOVE_MODE)));
		Transform3D placed = register(frame, "Accept and Leave", "No");
		double worst = worstDistance(placed, copy, base);
		assertEquals("copy vertices from their base vertices", 0, worst, 0.01);
	}

	/** Grow Correspondence cancelled at its point-count dialog leaves the fit of the picked pairs as it was. */
	@Test(timeout = 60000)
	public void aCancelledGrowLeavesThePairFit() throws Exception {
		Point3f[] base = blob();
		Point3f[] copy = moved(base, new Transform3D());
		RegistrationFrame frame = pairedOnFourVertices(base, copy);
		Transform3D placed = register(frame, "Advanced Options", "Grow Correspondence", "Cancel", "Yes", "No");
		double worst = worstDistance(placed, copy, base);
		assertEquals("copy vertices from their base vertices", 0, worst, 0.01);
	}

	/** Closing the Choose Approach dialog runs no ICP, and the window keeps the fit of the picked pairs. */
	@Test(timeout = 60000)
	public void aClosedChooseApproachRunsNoIcp() throws Exception {
		Point3f[] base = blob();
		Point3f[] copy = moved(base, new Transform3D());
		final RegistrationFrame frame = pairedOnFourVertices(base, copy);
		Thread answers = answer("Advanced Options", "close=Choose Approach");
		Thread rightClick = new Thread() {
			public void run() {
				frame.stateChanged(new ChangeEvent(click(frame, frame.refBg, null, MousePointSelectionRegistrationAdapter.ALIGNMENT_MODE)));
			}
		};
		rightClick.start();
		answers.join(10000);
		rightClick.join(10000);
		assertFalse("an ICP error is waiting to be accepted", rightClick.isAlive());
		Transform3D placed = new Transform3D();
		((TransformGroup) frame.movBg.getParent()).getTransform(placed);
		assertEquals("copy vertices from their base vertices", 0, worstDistance(placed, copy, base), 0.01);
		frame.exit();
	}

	/** The close button of the registration window gives both data sets back to the main window and enables it. */
	@Test(timeout = 60000)
	public void closingTheWindowGivesTheDataSetsBack() throws Exception {
		final RegistrationFrame frame = new RegistrationFrame(rf.canvas, false);
		frame.addDataSet(group(mesh(blob())), group(mesh(blob())));
		rf.setEnabled(false); // as Interface > Alignment Registration leaves it
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		} });
		assertFalse(frame.isDisplayable());
		assertTrue(rf.isEnabled());
		assertSame(rf.canvas.objTrans, frame.refBg.getParent().getParent().getParent());
		assertSame(rf.canvas.objTrans, frame.movBg.getParent().getParent().getParent());
	}

	/**
	 * A data set of two shapes, the second with one vertex pulled far out: Process collapses that
	 * vertex and leaves the first shape as it was.
	 */
	@Test(timeout = 60000)
	public void processingLongEdgesKeepsEachShapesOwnFaces() throws Exception {
		Point3f[] spiked = blob();
		spiked[(NV - 2) * NU + 7].scale(10);
		BranchGroup fix = group(MenuActionsTest.sphere(40, 6, 4), mesh(spiked));
		Point3f[] small = coordinates((Shape3D) fix.getChild(0));
		RegistrationFrame frame = new RegistrationFrame(rf.canvas, false);
		Thread answers = answer("Process");
		frame.addDataSet(fix, group(mesh(blob())));
		answers.join(10000);
		Vector<Shape3D> shapes = Renderer.saveGroup(frame.refBg);
		Point3f[] first = coordinates(shapes.get(0));
		assertEquals(small.length, first.length);
		for (int i = 0; i < small.length; i++)
			assertEquals(0, small[i].distance(first[i]), 1e-6);
		double farthest = 0;
		for (Point3f p : coordinates(shapes.get(1)))
			farthest = Math.max(farthest, p.distance(new Point3f()));
		assertTrue("the pulled vertex is collapsed", farthest < 300);
		frame.exit();
	}

	@Test
	public void fourCoplanarPairsAreFitted() {
		Point3f[] a = { new Point3f(0, 0, 0), new Point3f(1, 0, 0), new Point3f(0, 1, 0), new Point3f(1, 1, 0) };
		Transform3D moved = new Transform3D();
		Matrix4d fit = PointAlgorithms.matchPointsets(a, moved(a, moved), false);
		Matrix4d expected = new Matrix4d();
		moved.get(expected);
		assertTrue(expected.epsilonEquals(fit, 1e-5));
	}
}
