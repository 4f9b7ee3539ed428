package gartevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.RenderFrame;

import datastructures.j3d.surface.DynamicShape3D;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Random;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.swing.AbstractButton;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import utils.Java3DUtils;

/**
 * The Alignment Interface's puzzle actions on three open fragments of a sphere, each given a patch
 * and its sherd parameters through the interface's own buttons.
 */
public class PuzzleSolverTest {

	/**
	 * All tests share this state, built once in estimateSherdParams.
	 */
	static RenderFrame rf;
	static BranchGroup[] fragments = new BranchGroup[3];
	static String[] names = { "i17aFragment0", "i17aFragment1", "i17aFragment2" };

	/**
	 * An open band of a sphere of radius 20 (a small pot in millimetres) between two longitudes,
	 * with normals and colours.
	 */
	static IndexedTriangleArray fragment(double phi0, double phi1, int n) {
		// (n + 1)^2 vertices and two triangles per cell, so 6n^2 indices. With n = 10 that is 121
		// vertices and 600 indices.
		IndexedTriangleArray t = new IndexedTriangleArray((n + 1) * (n + 1),
				GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3, 6 * n * n);
		// The band stops short of the poles, so it is open at top and bottom.
		double th0 = Math.toRadians(35), th1 = Math.toRadians(145);
		for (int i = 0; i <= n; i++)
			for (int j = 0; j <= n; j++) {
				double th = th0 + (th1 - th0) * i / n, ph = phi0 + (phi1 - phi0) * j / n;
				Vector3f v = new Vector3f((float) (Math.sin(th) * Math.cos(ph)), (float) (Math.sin(th) * Math.sin(ph)), (float) Math.cos(th));
				// The normal is set before scaling, so it stays unit length. The vertex lies at
				// radius 20.
				t.setNormal(i * (n + 1) + j, v);
				v.scale(20);
				t.setCoordinate(i * (n + 1) + j, new Point3f(v));
				t.setColor(i * (n + 1) + j, new Color3f(0.8f, 0.6f, 0.4f));
			}
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++) {
				int a = i * (n + 1) + j, b = a + 1, c = a + n + 1, d = c + 1;
				// The cell corners are a, b (next longitude), c (next latitude) and d. All cells
				// share one winding.
				t.setCoordinateIndices(6 * (i * n + j), new int[] { a, c, b, b, c, d });
			}
		return t;
	}

	/**
	 * The axis estimates that Estimate Sherd Params keeps beside the program for each file: the
	 * sphere's z axis with a little scatter, so the estimation itself is not rerun here.
	 */
	static void writeBootstraps(String name) throws Exception {
		// Seeding from the name gives each file its own scatter, the same on every run.
		Random random = new Random(name.hashCode());
		// The file goes in the working directory and is deleted in removeBootstraps.
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("bootstrap_" + name));
		// A count, then that many pairs of axis point and direction. Points scatter by 0.5 in x
		// and y, and directions stay near +z.
		oos.writeInt(100);
		for (int i = 0; i < 100; i++) {
			oos.writeObject(new Point3d(0.5 * random.nextGaussian(), 0.5 * random.nextGaussian(), 0));
			oos.writeObject(new Vector3d(0.01 * random.nextGaussian(), 0.01 * random.nextGaussian(), 1));
		}
		oos.close();
	}

	static <T> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			// A null text matches the first component of the type. With a text, the type must be a
			// button.
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			// The search is depth first and returns the first match in component order.
			if (k instanceof Container && find((Container) k, type, text) != null)
				return find((Container) k, type, text);
		}
		return null;
	}

	static void press(String text) {
		// doClick(0) skips the pressed-look delay.
		find(rf, AbstractButton.class, text).doClick(0);
	}

	static JMenuItem menuItem(MenuElement m, String text) {
		// Only sub-elements of m are tested, never m itself.
		for (MenuElement e : m.getSubElements()) {
			if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText()))
				return (JMenuItem) e;
			JMenuItem found = menuItem(e, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Selects the tree rows of the given datasets in frame, as a click on them does. */
	static void select(Container frame, BranchGroup... bgs) {
		JTree tree = find(frame, JTree.class, null);
		// getRowCount is read again each pass, so rows revealed by an expansion are expanded too.
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
		ArrayList<TreePath> paths = new ArrayList<TreePath>();
		for (int i = 0; i < tree.getRowCount(); i++)
			for (BranchGroup bg : bgs)
				if (((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject() == bg)
					paths.add(tree.getPathForRow(i));
		tree.setSelectionPaths(paths.toArray(new TreePath[0]));
	}

	/** A dataset of one editable shape holding geom. */
	static BranchGroup dataset(IndexedTriangleArray geom) {
		// Permissions are set on geometry, shape and group before the group joins the scene, since
		// Java 3D capabilities cannot be changed once live.
		Java3DUtils.setStandardPermissions(geom);
		DynamicShape3D shape = new DynamicShape3D(geom);
		shape.setAppearance(new javax.media.j3d.Appearance());
		Java3DUtils.setStandardPermissions(shape);
		BranchGroup bg = new BranchGroup();
		Java3DUtils.setStandardPermissions(bg);
		bg.addChild(shape);
		return bg;
	}

	@BeforeClass
	public static void estimateSherdParams() throws Exception {
		rf = new RenderFrame();
		for (int k = 0; k < 3; k++) {
			writeBootstraps(names[k]);
			// Fragment k spans longitudes 120k to 120(k + 1) degrees. The three together close the
			// circle, so neighbours share an edge.
			fragments[k] = dataset(fragment(Math.toRadians(120 * k), Math.toRadians(120 * (k + 1)), 10));
			rf.addDataSet(".", names[k], names[k], fragments[k]);
		}
		menuItem(rf.getJMenuBar(), "Alignment Interface").doClick(0);
		// Each fragment is selected, given a patch, and fully selected in turn.
		for (int k = 0; k < 3; k++) {
			select(rf, fragments[k]);
			press("Add Patch");
			press("Select All");
		}
		press("Estimate Sherd Params");
		// One piece per fragment.
		assertEquals(3, PuzzleSolver.pieces.size());
	}

	@AfterClass
	public static void removeBootstraps() {
		for (String name : names)
			new File("bootstrap_" + name).delete();
		new File("asd").delete(); // the error curve that Align by Break Curves writes
	}

	@Test
	public void solvePuzzleRunsToItsConfigurations() throws Exception {
		final Throwable[] failure = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The solver runs on its own thread, where JUnit does not see exceptions. This handler
		// records them, and the old one is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				failure[0] = e;
			}
		});
		try {
			press("Solve Puzzle");
			FastPuzzleSolver solver = null;
			// The solver is found by type among live threads.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof FastPuzzleSolver)
					solver = (FastPuzzleSolver) t;
			// Waits at most 120 s.
			solver.join(120000);
			assertFalse(solver.isAlive());
			assertNull(failure[0]);
			int whole = 0;
			// A configuration of size 3 holds every fragment, a whole solution.
			for (Object configuration : solver.configurationNodes.values())
				if (((PieceConfiguration) configuration).getSize() == 3)
					whole++;
			assertTrue(whole > 0);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/** The sherd that was added for the given fragment. */
	static PotSherd sherd(int k) {
		for (Object piece : PuzzleSolver.pieces.values())
			if (((PotSherd) piece).meshGroup == fragments[k])
				return (PotSherd) piece;
		return null;
	}

	/**
	 * The largest gap from a fixed profile point to the aligned template profile, in the fit window
	 * that the profile alignment shows for the last pair it aligned.
	 */
	static double fitGap() {
		double gap = 0;
		// Nearest point-to-point distance per fixed point, maximised over the fixed profile. Point
		// spacing adds to the gap.
		for (Object p : ProfileAlign.graphics2D.getCurve2D(1).getPoints()) {
			double nearest = Double.MAX_VALUE;
			for (Object q : ProfileAlign.graphics2D.getCurve2D(2).getPoints())
				nearest = Math.min(nearest, ((Point2d) p).distance((Point2d) q));
			gap = Math.max(gap, nearest);
		}
		return gap;
	}

	@Test
	public void axisAlignmentButtonsReachTheSelectedSherds() {
		select(rf, fragments);
		press("Cluster Matches");
		assertTrue(fitGap() < 1); // a twentieth of the radius
		press("Euclidean Cluster Matches");
		assertTrue(fitGap() < 1);
		int datasets = rf.objectIndex;
		press("Match & Generate 3D Surface");
		// Exactly one new dataset, the generated surface.
		assertEquals(datasets + 1, rf.objectIndex);

		// Taken before aligning and compared index by index afterwards.
		Point3d[] breakCurve = sherd(1).getBreakCurvePoints();
		press("Align by Break Curves");
		Point3d[] aligned = sherd(1).getBreakCurvePoints();
		double moved = 0;
		for (int i = 0; i < aligned.length; i++)
			moved = Math.max(moved, aligned[i].distance(breakCurve[i]));
		// The break curve of sherd 1 must have moved.
		assertTrue(moved > 1e-3);
	}
}
