/*
 * Holds the main window that several test classes share, builds meshes and point sets in code, and
 * adds them as datasets. It then calls the window's canvas and frame methods as the menus call
 * them, checking the transforms or geometry that result. add() mirrors a loaded file: it sets
 * permissions on the geometry, shape and group, registers them with addDataSet, and returns the
 * index the dataset received. openWindow replaces rf on each call, so a class that calls it again
 * works on a fresh window.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import datastructures.j3d.surface.DynamicShape3D;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Enumeration;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.swing.JTextField;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.junit.BeforeClass;
import org.junit.Test;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/** The main window's menu actions, called as the menus call them. */
public class MenuActionsTest {

	static RenderFrame rf;

	@BeforeClass
	public static void openWindow() {
		rf = new RenderFrame();
	}

	/** Adds a dataset holding the geometry and returns its index. */
	static int add(GeometryArray geom) {
		// The geometry, the shape and the group each get the same permissions call before the
		// group goes live.
		Java3DUtils.setStandardPermissions(geom);
		DynamicShape3D shape = new DynamicShape3D(geom);
		Java3DUtils.setStandardPermissions(shape);
		BranchGroup bg = new BranchGroup();
		Java3DUtils.setStandardPermissions(bg);
		bg.addChild(shape);
		// Read before adding, so it is the index addDataSet assigns, and it also names the
		// dataset.
		int index = rf.objectIndex;
		rf.addDataSet(".", "test" + index, "test" + index, bg);
		return index;
	}

	/** A UV sphere of the given radius around the origin, with normals and colours as a scan has. */
	static IndexedTriangleArray sphere(float r, int nu, int nv) {
		// Rings run from the north pole (i = 0) to the south pole (i = nv), with nu vertices each
		// and the poles repeated nu times. Two triangles per cell give 6*nu*nv indices.
		IndexedTriangleArray t = new IndexedTriangleArray((nv + 1) * nu,
				GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3, 6 * nu * nv);
		for (int i = 0; i <= nv; i++)
			for (int j = 0; j < nu; j++) {
				// th is the angle from +z and ph the angle around z.
				double th = Math.PI * i / nv, ph = 2 * Math.PI * j / nu;
				Vector3f n = new Vector3f((float) (Math.sin(th) * Math.cos(ph)),
						(float) (Math.sin(th) * Math.sin(ph)), (float) Math.cos(th));
				t.setNormal(i * nu + j, n);
				// The unit normal, scaled by r, becomes the position, so each normal points
				// straight out from the centre.
				n.scale(r);
				t.setCoordinate(i * nu + j, new Point3f(n));
				t.setColor(i * nu + j, new Color3f(0.5f, 0.5f, 0.5f));
			}
		int k = 0;
		for (int i = 0; i < nv; i++)
			for (int j = 0; j < nu; j++) {
				// (j + 1) % nu closes each ring. For nu = 8, i = 0 and j = 7 this gives a=7, b=0,
				// c=15, d=8.
				int a = i * nu + j, b = i * nu + (j + 1) % nu, c = a + nu, d = b + nu;
				t.setCoordinateIndices(k, new int[] { a, c, b, b, c, d });
				k += 6;
			}
		return t;
	}

	/** A flat n by n grid of squares of the given side, split into triangles. */
	static IndexedTriangleArray grid(int n, float side) {
		// (n+1)^2 vertices spaced side apart. For n = 4 and side 1.2 that is 25 vertices spanning
		// 4.8.
		IndexedTriangleArray t = new IndexedTriangleArray((n + 1) * (n + 1),
				GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3, 6 * n * n);
		for (int i = 0; i <= n; i++)
			for (int j = 0; j <= n; j++) {
				t.setCoordinate(i * (n + 1) + j, new Point3f(i * side, j * side, 0));
				t.setNormal(i * (n + 1) + j, new Vector3f(0, 0, 1));
				t.setColor(i * (n + 1) + j, new Color3f(0.5f, 0.5f, 0.5f));
			}
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++) {
				// c = a + n + 1 is the same column one row on.
				int a = i * (n + 1) + j, b = a + 1, c = a + n + 1, d = c + 1;
				// Each cell owns 6 consecutive indices starting at 6 times its cell number.
				t.setCoordinateIndices(6 * (i * n + j), new int[] { a, c, b, b, c, d });
			}
		return t;
	}

	static Transform3D transformOf(int index) {
		Transform3D t = new Transform3D();
		((TransformGroup) rf.canvas.searchTree(index).getParent()).getTransform(t);
		return t;
	}

	@Test
	public void unifyCoordinatesSharesTheFirstTransformAndIdentityResetsIt() {
		int a = add(sphere(1, 8, 4));
		int b = add(sphere(1, 8, 4));
		Transform3D moved = new Transform3D();
		// Only a is moved, 3 along x.
		moved.setTranslation(new Vector3d(3, 0, 0));
		((TransformGroup) rf.canvas.searchTree(a).getParent()).setTransform(moved);

		rf.canvas.unifyCoordinates(true, new int[] { a, b }, false);
		// With the last argument false, b is expected to take a's transform unchanged.
		assertEquals(moved, transformOf(b));

		rf.canvas.unifyCoordinates(true, new int[] { a, b }, true);
		Point3d centre = rf.canvas.getDataCenterXYZ(rf.canvas.searchTree(a));
		transformOf(b).transform(centre);
		// With the last argument true, the shared transform must carry a's data centre to the
		// origin, to within 1e-6.
		assertEquals(0, centre.distance(new Point3d()), 1e-6);
		assertEquals(transformOf(a), transformOf(b));
	}

	@Test
	public void decimatePointSetKeepsEveryNthPoint() {
		// Ten points at x = 0 to 9.
		PointArray points = new PointArray(10, GeometryArray.COORDINATES);
		for (int i = 0; i < 10; i++)
			points.setCoordinate(i, new Point3f(i, 0, 0));
		int index = add(points);
		rf.canvas.decimatePointSet(index, 2);
		Shape3D shape = Renderer.saveGroup(rf.canvas.searchTree(index)).get(0);
		// A step of 2 should leave 10 / 2 = 5 points; only the count is checked.
		assertEquals(5, ((GeometryArray) shape.getGeometry()).getVertexCount());
	}

	/** The first component of the type in the container, in layout order. */
	static Component find(Container c, Class<?> type) {
		// Depth-first in getComponents order: a child is tested before its own children.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return child;
			if (child instanceof Container && find((Container) child, type) != null)
				return find((Container) child, type);
		}
		return null;
	}

	@Test
	public void remeshAddsADatasetWithEdgesWithinTheLengthsGiven() {
		// The grid has edges of 1.2 and diagonals of about 1.70, both above the 1.0 limit checked
		// below.
		int index = add(grid(4, 1.2f));
		rf.remesh("test : " + index);
		Frame dialog = null;
		// The last showing frame titled "remesh" wins.
		for (Frame f : Frame.getFrames())
			if ("remesh".equals(f.getTitle()) && f.isShowing())
				dialog = f;
		((JTextField) find(dialog, JTextField.class)).setText("3");
		Button go = (Button) find(dialog, Button.class);
		// Only the first listener of the first Button found is invoked.
		go.getActionListeners()[0].actionPerformed(new ActionEvent(go, ActionEvent.ACTION_PERFORMED, go.getActionCommand()));

		// The grid took index and the remeshed copy took index + 1.
		assertEquals(index + 2, rf.objectIndex);
		IndexedGeometryArray remeshed = (IndexedGeometryArray)
				Renderer.saveGroup(rf.canvas.searchTree(index + 1)).get(0).getGeometry();
		Point3d[] points = new Point3d[remeshed.getVertexCount()];
		for (int i = 0; i < points.length; i++)
			points[i] = new Point3d();
		Java3DGeometryUtils.universalGetCoordinates(points, remeshed);
		int[] indices = Java3DGeometryUtils.getIndices("coordinates", remeshed);
		for (int i = 0; i < remeshed.getValidIndexCount(); i += 3) {
			for (int e = 0; e < 3; e++) {
				// (e + 1) % 3 wraps the third edge back to the first corner.
				double length = points[indices[i + e]].distance(points[indices[i + (e + 1) % 3]]);
				// A slack of 1e-4 absorbs float rounding at both bounds.
				assertTrue(length + " out of [0.5, 1]", length >= 0.5f - 1e-4f && length <= 1.0f + 1e-4f);
			}
		}
	}

	@Test
	public void planarSectionOfASphereIsItsEquator() {
		// The plane is inserted before the sphere.
		rf.insertPlane();
		// With nv = 11 no ring lies at th = pi/2, so the plane cuts through triangles rather than
		// along an edge ring.
		add(sphere(0.25f, 24, 11));
		// The section is expected as the first child added after this count.
		int before = rf.canvas.objRoot.numChildren();
		rf.canvas.computePlanarSection();
		BranchGroup section = (BranchGroup) rf.canvas.objRoot.getChild(before);
		assertTrue(section.numChildren() > 0);
		Point3d p = new Point3d();
		for (Enumeration e = section.getAllChildren(); e.hasMoreElements();) {
			GeometryArray curve = (GeometryArray) ((Shape3D) e.nextElement()).getGeometry();
			assertNotNull(curve);
			for (int i = 0; i < curve.getVertexCount(); i++) {
				curve.getCoordinate(i, p);
				assertEquals(0, p.z, 1e-5);
				// Cut points lie on flat facets inside the sphere. A 24-gon's chord midpoint is at
				// 0.25*cos(7.5°) ≈ 0.2479, well inside the 0.01 tolerance.
				assertEquals(0.25, Math.hypot(p.x, p.y), 0.01);
			}
		}
	}

	@Test
	public void rbfSurfaceOfSpherePointsLiesOnTheSphere() {
		PointArray points = new PointArray(5000, GeometryArray.COORDINATES | GeometryArray.NORMALS);
		// Seed 1 makes the point set the same on every run.
		java.util.Random random = new java.util.Random(1);
		for (int i = 0; i < 5000; i++) {
			// Normalising Gaussian vectors spreads the directions evenly over the sphere; the
			// outward normal is set before scaling to radius 20.
			Vector3f n = new Vector3f((float) random.nextGaussian(), (float) random.nextGaussian(), (float) random.nextGaussian());
			n.normalize();
			points.setNormal(i, n);
			n.scale(20);
			points.setCoordinate(i, new Point3f(n));
		}
		GeometryArray surface = (GeometryArray) Renderer.saveGroup(rf.canvas.generateRadialBasis(add(points))).get(0).getGeometry();
		Point3d[] vertices = new Point3d[surface.getVertexCount()];
		for (int i = 0; i < vertices.length; i++)
			vertices[i] = new Point3d();
		Java3DGeometryUtils.universalGetCoordinates(vertices, surface);
		// More than 100 vertices rules out a trivially small surface.
		assertTrue(vertices.length > 100);
		for (Point3d v : vertices)
			assertEquals(20, v.distance(new Point3d()), 4);
	}

	@Test
	public void showNormalsOnATriangleArrayDrawsOneTickPerVertex() {
		TriangleArray triangles = new TriangleArray(6, GeometryArray.COORDINATES | GeometryArray.NORMALS);
		for (int i = 0; i < 6; i++) {
			// i % 3 selects the corner (0,0), (10,0) or (0,10), and i / 3 * 5 puts the first
			// triangle at z = 0 and the second at z = 5.
			triangles.setCoordinate(i, new Point3f(10 * (i % 3 == 1 ? 1 : 0), 10 * (i % 3 == 2 ? 1 : 0), i / 3 * 5));
			triangles.setNormal(i, new Vector3f(0, 0, 1));
		}
		int index = add(triangles);
		rf.canvas.showNormals(true, new int[] { index });
		GeometryArray ticks = null;
		// The last LineArray shape found is taken as the ticks.
		for (Shape3D shape : Renderer.saveGroup(rf.canvas.searchTree(index)))
			if (shape.getGeometry() instanceof LineArray)
				ticks = (GeometryArray) shape.getGeometry();
		// Six vertices with two endpoints per tick give 12.
		assertEquals(12, ticks.getVertexCount());
	}
}
