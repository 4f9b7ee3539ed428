/*
 * Opens files the way File > Open does, through RenderFrame.loadURL on one window shared by the
 * class. Each result is inspected through canvas.searchTree and Renderer.saveGroup. open() records
 * objectIndex before loading, so the index it returns is the first dataset that file adds. The
 * tests cover flipping normals, point size, point and matrix files, an OBJ inside a zip, Quit,
 * mesh boundary points, a vertex-only PLY and saving as STL. Datasets pile up in the shared
 * window, so each test works only with the indices it gets back.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.Shape3D;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

import loaders.stl.STLFileReader;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Opening, saving and view actions of the main window, on files as a user has them. */
public class FileActionsTest {

	/**
	 * Shared by every test in the class; it is never reset between tests.
	 */
	static RenderFrame rf;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void openWindow() {
		// Runs once before any test.
		rf = new RenderFrame();
	}

	/** Writes the text to a file of that name and opens it as File > Open does; returns its first dataset. */
	int open(String name, String text) throws Exception {
		// newFile fails if the name already exists in this test's folder, so each name can be
		// opened once per test.
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes());
		return open(f);
	}

	int open(File f) throws Exception {
		// objectIndex advances as datasets are added; the zip test expects one step for one file.
		int index = rf.objectIndex;
		rf.loadURL(f.toURI().toURL());
		return index;
	}

	static Vector<Shape3D> shapes(int index) {
		// The shapes of the dataset's group, as saveGroup collects them.
		return Renderer.saveGroup(rf.canvas.searchTree(index));
	}

	static GeometryArray geometry(int index) {
		// Only the first shape is inspected, so a multi-shape dataset needs shapes() instead.
		return (GeometryArray) shapes(index).get(0).getGeometry();
	}

	/** An n by n grid of vertices in the plane z = 0, as a PLY with faces of two triangles per square. */
	static String gridPly(int n) {
		// n*n vertices and 2(n-1)^2 triangles. For n = 3 that is 9 vertices and 8 triangles.
		StringBuilder sb = new StringBuilder("ply\nformat ascii 1.0\nelement vertex " + n * n
				+ "\nproperty float x\nproperty float y\nproperty float z\nelement face " + 2 * (n - 1) * (n - 1)
				+ "\nproperty list uchar int vertex_indices\nend_header\n");
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				sb.append(i + " " + j + " 0\n");
		for (int i = 0; i < n - 1; i++)
			for (int j = 0; j < n - 1; j++) {
				// Vertex i*n+j sits at (i, j, 0); b is the next column and c the next row. For n =
				// 3 and i = j = 0 this gives a=0, b=1, c=3, d=4, with faces (0,3,1) and (1,3,4).
				int a = i * n + j, b = a + 1, c = a + n, d = c + 1;
				sb.append("3 " + a + " " + c + " " + b + "\n3 " + b + " " + c + " " + d + "\n");
			}
		return sb.toString();
	}

	@Test
	public void flipNormalsNegatesNormalsAndKeepsColoursAtTheirVertices() throws Exception {
		// One quad whose four vertices all have normal +z and each have a different colour.
		int index = open("square.ply", "ply\nformat ascii 1.0\nelement vertex 4\nproperty float x\nproperty float y\n"
				+ "property float z\nproperty float nx\nproperty float ny\nproperty float nz\nproperty uchar red\n"
				+ "property uchar green\nproperty uchar blue\nelement face 1\nproperty list uchar int vertex_indices\n"
				+ "end_header\n0 0 0 0 0 1 255 0 0\n1 0 0 0 0 1 0 255 0\n1 1 0 0 0 1 0 0 255\n0 1 0 0 0 1 255 255 255\n"
				+ "4 0 1 2 3\n");
		rf.canvas.flipNormals(index);

		IndexedGeometryArray g = (IndexedGeometryArray) geometry(index);
		Vector3f n = new Vector3f();
		for (int k = 0; k < g.getValidIndexCount(); k++) {
			g.getNormal(g.getNormalIndex(k), n);
			assertEquals(new Vector3f(0, 0, -1), n);
			// Equal colour and coordinate indices at every corner keep each colour on its own
			// vertex, even if the flip reorders corners.
			assertEquals(g.getCoordinateIndex(k), g.getColorIndex(k));
		}
	}

	@Test
	public void changePointsizeSetsTheSizeOfTheDatasetsPoints() throws Exception {
		// A header, a count of 3, then three points.
		int index = open("dots.pt", "# ShaRP Point File ver. 1.0\n3\n1 2 3\n4 5 6\n7 8 9\n");
		rf.canvas.changePointSize(new int[] { index }, 6.0);
		// Delta 0, so the size must be exactly 6.
		assertEquals(6.0f, shapes(index).get(0).getAppearance().getPointAttributes().getPointSize(), 0f);
	}

	@Test
	public void pointFileWithNormalsOpensAsOnePointSetAndOtherNamesEachAsOne() throws Exception {
		// The three lines starting with % come before the points; the test expects them to give
		// the set's normals, which is checked through the NORMALS bit.
		int pt = open("ring.pt", "# ShaRP Point File ver. 1.0\n3\n%0 0 1\n%0 1 0\n%1 0 0\n1 2 3\n4 5 6\n7 8 9\n");
		assertEquals(1, shapes(pt).size());
		assertTrue((geometry(pt).getVertexFormat() & GeometryArray.NORMALS) != 0);

		// Two matrices of 2 and 3 rows should become two shapes holding 2 + 3 = 5 vertices.
		int data = open("two.data", "# name: scanA\n# type: matrix\n# rows: 2\n# columns: 3\n 0 0 0\n 1 0 0\n"
				+ "# name: scanB\n# type: matrix\n# rows: 3\n# columns: 3\n 5 5 5\n 6 5 5\n 5 6 5\n");
		assertEquals(2, shapes(data).size());
		assertEquals(5, geometry(data).getVertexCount() + ((GeometryArray) shapes(data).get(1).getGeometry()).getVertexCount());
	}

	@Test
	public void objInsideAZipOpensWithItsMaterial() throws Exception {
		File zip = tmp.newFile("cube.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		zos.putNextEntry(new ZipEntry("cube.obj"));
		// The OBJ names cube.mtl, which is stored in the same zip and gives material red a diffuse
		// colour of (1, 0, 0).
		zos.write(("mtllib cube.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nusemtl red\nf 1 2 3 4\n").getBytes());
		zos.putNextEntry(new ZipEntry("cube.mtl"));
		zos.write("newmtl red\nKd 1 0 0\n".getBytes());
		zos.close();
		int before = rf.objectIndex;
		int index = open(zip);

		// The zip yields exactly one dataset, even though it holds two entries.
		assertEquals(before + 1, rf.objectIndex);
		assertEquals(4, geometry(index).getVertexCount());
		Color3f diffuse = new Color3f();
		shapes(index).get(0).getAppearance().getMaterial().getDiffuseColor(diffuse);
		assertEquals(new Color3f(1, 0, 0), diffuse);
	}

	@Test
	public void quitEndsTheProgram() {
		// A separate frame is used, so quitting leaves the shared window open for the other tests.
		RenderFrame frame = new RenderFrame();
		JMenu file = frame.getJMenuBar().getMenu(0);
		JMenuItem quit = null;
		// Null items are skipped before their text is read.
		for (int i = 0; i < file.getItemCount(); i++)
			if (file.getItem(i) != null && "Quit".equals(file.getItem(i).getText()))
				quit = file.getItem(i);
		// A one-element array lets the anonymous manager hand the exit code back.
		final int[] status = { -1 };
		// checkPermission allows everything. checkExit records the code and throws, so System.exit
		// does not end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			for (ActionListener l : quit.getActionListeners())
				l.actionPerformed(new ActionEvent(quit, ActionEvent.ACTION_PERFORMED, "Quit"));
		} catch (SecurityException expected) {
		} finally {
			// The manager is removed in finally so later tests can exit and set permissions
			// normally.
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		// Not displayable means the frame was disposed before exit was requested.
		assertFalse(frame.isDisplayable());
	}

	@Test
	public void meshEdgePointsOfAGridSheetAreItsRim() throws Exception {
		// A 10 by 10 grid has 4*10 - 4 = 36 vertices on its rim.
		int index = open("grid.ply", gridPly(10));
		File out = new File(tmp.getRoot(), "edge.pt");
		try {
			rf.canvas.getMeshBoundaryPoints(index, 5, out.getPath());
		} finally {
			// These files in the working directory are deleted whether or not the call throws.
			new File("temp_pts.data").delete();
			new File("temp_norms.data").delete();
		}
		String[] lines = new String(Files.readAllBytes(out.toPath())).split("\n");
		assertEquals("36", lines[1]);
		int rim = open(out);
		assertEquals(1, shapes(rim).size());
		assertEquals(36, geometry(rim).getVertexCount());
		assertTrue((geometry(rim).getVertexFormat() & GeometryArray.NORMALS) != 0);
		for (int i = 38; i < 74; i++) {
			String[] p = lines[i].split(" ");
			double x = Double.parseDouble(p[0]), y = Double.parseDouble(p[1]);
			// Grid coordinates run from 0 to 9, so a rim vertex has x or y at 0 or 9.
			assertTrue(lines[i], x == 0 || x == 9 || y == 0 || y == 9);
		}
	}

	@Test
	public void vertexOnlyPlyOpensAsPoints() throws Exception {
		// The file declares no face element.
		int index = open("cloud.ply", "ply\nformat ascii 1.0\nelement vertex 3\nproperty float x\nproperty float y\n"
				+ "property float z\nend_header\n0 0 0\n1 0 0\n0 2 1\n");
		IndexedPointArray points = (IndexedPointArray) geometry(index);
		// One index per point.
		assertEquals(3, points.getValidIndexCount());
	}

	@Test
	public void saveMeshAsStlWritesAsciiThatReadsBack() throws Exception {
		// 9 vertices and 8 triangles.
		int index = open("grid.ply", gridPly(3));
		File out = new File(tmp.getRoot(), "grid.stl");
		rf.canvas.Save_Object_DataSet(index, false, new FileOutputStream(out), " ", Converter.STL, out.getPath());

		String text = new String(Files.readAllBytes(out.toPath()), "US-ASCII");
		assertTrue(text.startsWith("solid"));
		// Splitting yields one more part than there are matches, because the text ends with
		// neither phrase. So 8 facets and 3 vertex lines each, 24 in all.
		assertEquals(8, text.split("facet normal").length - 1);
		assertEquals(24, text.split("vertex ").length - 1);
		IndexedGeometryArray g = (IndexedGeometryArray) ((Shape3D) STLFileReader.STLReadScene(new FileInputStream(out))
				.getChild(0)).getGeometry();
		// Read back, the test expects the 9 corners merged again and 24 indices.
		assertArrayEquals(new int[] { 9, 24 }, new int[] { g.getVertexCount(), g.getValidIndexCount() });
	}
}
