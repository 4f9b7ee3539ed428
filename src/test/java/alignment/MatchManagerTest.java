/*
 * Drives MatchManager's save and load actions through their file chooser as a user would. A
 * background thread waits for the chooser and approves a file in a temporary folder, or cancels
 * it. The tests then check that the file appears there and not under its bare name in the working
 * directory, and read it back through MatrixStream to check matrix names, row counts and the
 * loaded transform. Every dialog needs its own answerChooserWith call made just before the action
 * that opens it.
 */
package alignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import datastructures.j3d.surface.DynamicShape3D;
import datastructures.j3d.surface.Model3D;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import loaders.MatrixStream;
import math.Matrix;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.Java3DUtils;

/** The Alignment Interface's save actions write where the file chooser points. */
public class MatchManagerTest {

	/**
	 * The rule gives each test its own folder and removes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A model of one triangle pair, its transform group moved by (1,2,3) and turned about z. */
	static Model3D model(int index) {
		// Four vertices and six indices make a unit square on z = 0 of two triangles, with vertex
		// i at (i % 2, i / 2).
		IndexedTriangleArray t = new IndexedTriangleArray(4,
				GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3, 6);
		for (int i = 0; i < 4; i++) {
			t.setCoordinate(i, new Point3f(i % 2, i / 2, 0));
			t.setNormal(i, new Vector3f(0, 0, 1));
			t.setColor(i, new Color3f(0.5f, 0.5f, 0.5f));
		}
		t.setCoordinateIndices(0, new int[] { 0, 1, 2, 2, 1, 3 });
		Java3DUtils.setStandardPermissions(t);
		DynamicShape3D shape = new DynamicShape3D(t);
		shape.setAppearance(new javax.media.j3d.Appearance());
		Java3DUtils.setStandardPermissions(shape);
		BranchGroup bg = new BranchGroup();
		bg.addChild(shape);
		TransformGroup tg = new TransformGroup();
		Java3DUtils.setStandardPermissions(tg);
		// rotZ resets the translation part, so setTranslation must come after it for the move to
		// stick.
		Transform3D moved = new Transform3D();
		moved.rotZ(0.3);
		moved.setTranslation(new Vector3d(1, 2, 3));
		tg.setTransform(moved);
		Model3D model = new Model3D(index, tg, bg);
		model.addMeshGraph(t, shape, true);
		return model;
	}

	/** Approves the next file chooser that shows with the given file, or cancels it for null, as a user would. */
	static void answerChooserWith(final File file) {
		// The answer runs on its own thread because the test thread stays inside the MatchManager
		// call while the dialog shows. It polls every 50 ms up to 200 times, about 10 seconds, and
		// then gives up.
		Thread t = new Thread() {
			public void run() {
				for (int i = 0; i < 200; i++) {
					for (Window w : Window.getWindows())
						if (w.isShowing()) {
							final JFileChooser fc = find(w);
							if (fc != null) {
								// The chooser is changed on the event dispatch thread, as Swing
								// requires.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										if (file == null) {
											fc.cancelSelection();
											return;
										}
										fc.setSelectedFile(file);
										fc.approveSelection();
									}
								});
								// Stopping after the first chooser means one call answers one
								// dialog, which is why the load below needs a second call.
								return;
							}
						}
					try { Thread.sleep(50); } catch (InterruptedException e) { return; }
				}
			}
		};
		t.start();
	}

	static JFileChooser find(java.awt.Container c) {
		for (java.awt.Component k : c.getComponents()) {
			if (k instanceof JFileChooser) return (JFileChooser) k;
			// A depth-first search over the component tree that returns the first chooser found.
			if (k instanceof java.awt.Container && find((java.awt.Container) k) != null) return find((java.awt.Container) k);
		}
		return null;
	}

	static Vector<Matrix> read(File file, Vector<String> names) throws Exception {
		Vector<Matrix> matrices = new Vector<Matrix>();
		MatrixStream.matlabscriptCompatibleRead(new BufferedInputStream(new FileInputStream(file)), matrices, names);
		return matrices;
	}

	@Test
	public void saveTransformsWritesInTheChosenFolderAndLoadsBack() throws Exception {
		ArrayList<Model3D> models = new ArrayList<Model3D>();
		models.add(model(0));
		// The transform as built, rotation about z plus the move (1, 2, 3), is the value the load
		// must restore.
		Transform3D saved = models.get(0).getTransform();
		File file = new File(tmp.newFolder("chosen"), "transforms.m");
		answerChooserWith(file);
		MatchManager.saveTransforms(models);
		assertTrue(file.exists());
		// Nothing may be written under the bare file name in the working directory.
		assertFalse(new File("transforms.m").exists());

		// Resetting to the identity makes a load that did nothing fail the comparison with saved.
		models.get(0).setTransform(new Transform3D());
		answerChooserWith(file);
		MatchManager.loadTransforms(models);
		assertTrue(saved.epsilonEquals(models.get(0).getTransform(), 1e-6));
	}

	@Test
	public void cancellingTheSaveDialogWritesNothing() throws Exception {
		ArrayList<Model3D> models = new ArrayList<Model3D>();
		models.add(model(0));
		answerChooserWith(null);
		MatchManager.saveTransforms(models);
		assertFalse(new File("transforms.m").exists());
	}

	@Test
	public void saveSinglePatchWritesTheSelectionInTheChosenFolder() throws Exception {
		Model3D model = model(0);
		// All four vertices go into the new patch, so the file should hold one four-row matrix
		// named geometry0.
		model.selectAllVertices(model.addEmptyPatch());
		File file = new File(tmp.newFolder("chosen"), "patch.m");
		answerChooserWith(file);
		MatchManager.saveSelection(model);
		assertFalse(new File("patch.m").exists());
		Vector<String> names = new Vector<String>();
		Matrix indices = read(file, names).get(0);
		assertEquals("geometry0", names.get(0));
		assertEquals(4, indices.getRows());
	}

	@Test
	public void saveMatchesWritesBothPatchesOfAnEdgeInTheChosenFolder() throws Exception {
		Model3D a = model(0), b = model(1);
		a.selectAllVertices(a.addEmptyPatch());
		// Model b's patch stays empty, and its matrix is expected to start with -1.
		b.addEmptyPatch();
		AlignmentMatchGraph graph = new AlignmentMatchGraph();
		AlignmentMatchNode na = new AlignmentMatchNode(a, 0), nb = new AlignmentMatchNode(b, 0);
		graph.addNode(na);
		graph.addNode(nb);
		// One edge joins patch 0 of each model, so both patches are written, model 0 first.
		graph.addEdge(new AlignmentMatchEdge(na, nb));
		File file = new File(tmp.newFolder("chosen"), "matches.m");
		answerChooserWith(file);
		MatchManager.saveMatches(graph);
		assertFalse(new File("matches.m").exists());
		Vector<String> names = new Vector<String>();
		Vector<Matrix> matrices = read(file, names);
		assertEquals("model0patch0geometry0", names.get(0));
		assertEquals(4, matrices.get(0).getRows());
		assertEquals("model1patch0geometry0", names.get(1));
		assertEquals(-1, matrices.get(1).data[0][0], 0);
	}
}
