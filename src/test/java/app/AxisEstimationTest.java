/*
 * Builds a noisy vase-shaped surface of revolution about a tilted axis and runs axis estimates on
 * it. Estimate Axis of Symmetry on a triangle mesh must turn the vase so its axis lies on z and
 * its radius profile is kept. Estimate Axis Covariance Matrix on a point set must write a 4x4
 * matrix equal to the sample covariance of the three bootstrap rows it prints. A third test runs
 * AxisEstimator.estimateAxisParametersNew on a cone. The window comes from MenuActionsTest and is
 * opened once for the class, and every vertex call draws from the one seeded NOISE generator, so
 * the data depends on the order of calls.
 */
package app;

import static org.junit.Assert.assertEquals;

import algorithms.AxisEstimator;
import algorithms.SharpEstimator;

import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.PointArray;
import javax.swing.JTextField;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import loaders.MatrixStream;
import math.Matrix;

import org.junit.BeforeClass;
import org.junit.Test;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/** Estimate Axis of Symmetry and Estimate Axis Covariance Matrix on a vase about a tilted axis. */
public class AxisEstimationTest {

	/**
	 * NU vertices per ring and NH + 1 rings give (16 + 1) * 24 = 408 vertices.
	 */
	static final int NU = 24, NH = 16;
	static final Vector3d AXIS = new Vector3d(Math.sqrt(0.5), 0, Math.sqrt(0.5));
	/**
	 * W is set in the static block to AXIS x U = (-sqrt(0.5), 0, sqrt(0.5)), so U and W are unit
	 * vectors perpendicular to the axis and to each other.
	 */
	static final Vector3d U = new Vector3d(0, 1, 0), W = new Vector3d();
	// a scan's noise; exact data leaves the Plucker scatter matrix singular
	static final java.util.Random NOISE = new java.util.Random(1);
	static {
		W.cross(AXIS, U);
	}

	static RenderFrame rf;

	@BeforeClass
	public static void openWindow() {
		MenuActionsTest.openWindow();
		rf = MenuActionsTest.rf;
	}

	/**
	 * Ring heights are spread evenly from -1.5 at ring 0 to 1.5 at ring NH, so ring 8 sits at
	 * height 0.
	 */
	static double height(int ring) {
		return -1.5 + 3.0 * ring / NH;
	}

	/**
	 * Profile radius along the axis; h = 0 gives 1.4, and h = 1.5 gives 1 + 0.4 cos 2.4 + 0.225,
	 * about 0.93.
	 */
	static double radius(double h) {
		return 1.0 + 0.4 * Math.cos(1.6 * h) + 0.15 * h;
	}

	/** Vertex ring*NU+j of the vase about AXIS through (0.5, 0.2, -0.3), with its normal, radius 1e-4 noisy. */
	static Point3d vertex(int ring, int j, Vector3f normal) {
		double h = height(ring), ph = 2 * Math.PI * j / NU;
		// e = cos(ph) U + sin(ph) W is the unit radial direction at angle ph around the axis.
		Vector3d e = new Vector3d(U);
		e.scale(Math.cos(ph));
		e.scaleAdd(Math.sin(ph), W, e);
		Vector3d n = new Vector3d(AXIS);
		// The normal is e - r'(h) AXIS, where r' = -0.64 sin(1.6h) + 0.15 is the derivative of
		// radius; tilting e against the slope keeps the normal perpendicular to the profile.
		n.scaleAdd(-(-0.64 * Math.sin(1.6 * h) + 0.15), e);
		n.normalize();
		normal.set(n);
		Point3d p = new Point3d(0.5, 0.2, -0.3);
		// Each point is the base point + h AXIS + (r(h) + noise) e, so the noise is radial only,
		// with a standard deviation of 1e-4.
		p.scaleAdd(h, AXIS, p);
		p.scaleAdd(radius(h) + 1e-4 * NOISE.nextGaussian(), e, p);
		return p;
	}

	@Test
	public void axisOfSymmetryOfATiltedVaseMeshIsTurnedOntoZAndItsSurfaceAdded() {
		int n = (NH + 1) * NU;
		// Each quad between two rings becomes two triangles of three indices each, which gives 6 *
		// NU * NH indices.
		IndexedTriangleArray mesh = new IndexedTriangleArray(n,
				GeometryArray.COORDINATES | GeometryArray.NORMALS, 6 * NU * NH);
		Point3d[] before = new Point3d[n];
		Vector3f[] normals = new Vector3f[n];
		for (int i = 0; i <= NH; i++)
			for (int j = 0; j < NU; j++) {
				normals[i * NU + j] = new Vector3f();
				before[i * NU + j] = vertex(i, j, normals[i * NU + j]);
				mesh.setCoordinate(i * NU + j, before[i * NU + j]);
				mesh.setNormal(i * NU + j, normals[i * NU + j]);
			}
		for (int i = 0; i < NH; i++)
			for (int j = 0; j < NU; j++) {
				// b wraps round the ring, so the last quad of each ring joins column NU - 1 to
				// column 0.
				int a = i * NU + j, b = i * NU + (j + 1) % NU;
				int[] tri = { a, b, a + NU, b, b + NU, a + NU };
				mesh.setCoordinateIndices(6 * (i * NU + j), tri);
				// Normals share the coordinate indices, so each corner uses its own vertex's
				// normal.
				mesh.setNormalIndices(6 * (i * NU + j), tri);
			}
		// the first stage turns the Plucker axis of the triangles' corners onto +z, the refinement must keep it there
		GeometryArray corners = Java3DGeometryUtils.generateGeometryArray(mesh);
		// The Plucker solution of the corners, centred on the vertex centroid, gives the direction
		// that the first stage turns onto +z.
		Point3d[] centred = new Point3d[corners.getVertexCount()];
		Vector3f[] cornerNormals = new Vector3f[centred.length];
		for (int i = 0; i < centred.length; i++) {
			centred[i] = new Point3d();
			cornerNormals[i] = new Vector3f();
		}
		Java3DGeometryUtils.universalGetCoordinates(centred, cornerNormals, corners);
		Point3d centre = Java3DUtils.getDataCenterXYZ(before);
		for (int i = 0; i < centred.length; i++)
			centred[i].sub(centre);
		double[] plucker = new SharpEstimator().getPluckerSolution(centred, cornerNormals, 1);
		// sense is +1 or -1 depending on whether the direction part, entries 3 to 5, agrees with
		// AXIS.
		double sense = Math.signum(new Vector3d(plucker[3], plucker[4], plucker[5]).dot(AXIS));
		int index = MenuActionsTest.add(mesh);

		rf.estimateAxisofSymmetry("vase : " + index);

		// The test expects objectIndex two past the vase's index, in line with the surface the
		// estimate adds.
		assertEquals(index + 2, rf.objectIndex);
		GeometryArray moved = (GeometryArray) Renderer.saveGroup(rf.canvas.searchTree(index)).get(0).getGeometry();
		Point3d[] after = new Point3d[n];
		for (int i = 0; i < n; i++)
			after[i] = new Point3d();
		Java3DGeometryUtils.universalGetCoordinates(after, moved);
		for (int i = 0; i < n; i++) {
			Vector3d d = new Vector3d();
			d.sub(before[i], before[0]);
			// Heights are compared as differences from vertex 0, so a shift along the axis does
			// not count; sense flips the sign when the found axis points against AXIS.
			assertEquals("height of vertex " + i, sense * d.dot(AXIS), after[i].z - after[0].z, 1e-3);
			// The distance from the z axis must equal the profile radius of the vertex's ring, i /
			// NU; the 1e-4 noise lies well inside the 1e-3 tolerance.
			assertEquals("radius of vertex " + i, radius(height(i / NU)), Math.hypot(after[i].x, after[i].y), 1e-3);
		}
	}

	@Test
	public void axisCovarianceOfTheBootstrapSamplesIsWrittenToTheFileNamed() throws Exception {
		int n = (NH + 1) * NU;
		PointArray points = new PointArray(n, GeometryArray.COORDINATES | GeometryArray.NORMALS);
		for (int i = 0; i < n; i++) {
			Vector3f normal = new Vector3f();
			points.setCoordinate(i, vertex(i / NU, i % NU, normal));
			points.setNormal(i, normal);
		}
		int index = MenuActionsTest.add(points);
		File out = File.createTempFile("vase", "_cov.data");
		rf.estimateAxisCovariance("vase : " + index);
		Frame dialog = null;
		// The dialog is found by its title among showing frames; if several match, the last one
		// listed is used.
		for (Frame f : Frame.getFrames())
			if ("Estimate Surface Parameter Covariance Matrix".equals(f.getTitle()) && f.isShowing())
				dialog = f;
		List<JTextField> fields = new ArrayList<JTextField>();
		// The text fields are the siblings of the first JTextField found: field 0 gets 3, the
		// number of sample rows checked below, and field 1 gets the output path.
		for (Component c : MenuActionsTest.find(dialog, JTextField.class).getParent().getComponents())
			if (c instanceof JTextField)
				fields.add((JTextField) c);
		fields.get(0).setText("3");
		fields.get(1).setText(out.getPath());
		Button go = (Button) MenuActionsTest.find(dialog, Button.class);
		// Standard output is captured so the printed rows can be parsed, and the finally block
		// restores the real stream even if the action throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Calling the first listener directly runs the estimate on this thread, so it has
			// finished when the call returns.
			go.getActionListeners()[0].actionPerformed(new ActionEvent(go, ActionEvent.ACTION_PERFORMED, go.getActionCommand()));
		} finally {
			System.setOut(stdout);
		}

		// the samples are the last three rows the estimate prints as "[ a b c d ]"
		List<double[]> rows = new ArrayList<double[]>();
		for (String line : printed.toString().split("\n"))
			if (line.matches("\\[ (\\S+ ){4}\\]")) {
				String[] v = line.substring(2, line.length() - 2).split(" ");
				rows.add(new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]),
						Double.parseDouble(v[2]), Double.parseDouble(v[3]) });
			}
		// Other lines of the same shape may come earlier, so only the last three rows are kept.
		rows = rows.subList(rows.size() - 3, rows.size());
		MatrixStream stream = new MatrixStream();
		stream.setType(MatrixStream.OCTAVE_DATA_FILE);
		stream.readStream(new FileInputStream(out));
		Matrix covariance = stream.getMatrices()[0];
		assertEquals(4, covariance.getRows());
		assertEquals(4, covariance.getColumns());
		for (int a = 0; a < 4; a++)
			for (int b = 0; b < 4; b++) {
				// This is the sample covariance with divisor n - 1 = 2: the means of columns a and
				// b come first, then the sum of the products of their deviations.
				double ma = 0, mb = 0, sum = 0;
				for (double[] r : rows) {
					ma += r[a] / 3;
					mb += r[b] / 3;
				}
				for (double[] r : rows)
					sum += (r[a] - ma) * (r[b] - mb) / 2;
				// The tolerance is relative at 1e-9, and the 1e-300 keeps it above zero when the
				// sum is zero.
				assertEquals(sum, covariance.data[a][b], 1e-9 * Math.abs(sum) + 1e-300);
			}
		out.delete();
	}

	/** estimateAxisParametersNew with parameterset 0 finds the axis of a cone given by x offset and Euler angles about the centroid. */
	@Test
	public void newAxisEstimateWithEulerParametersStaysOnTheConeAxis() {
		// d is the unit cone axis, tilted 0.3 rad from z towards -y; e1 and e2 = d x e1 span the
		// plane across it.
		Vector3d d = new Vector3d(0, -Math.sin(0.3), Math.cos(0.3)), e1 = new Vector3d(1, 0, 0), e2 = new Vector3d();
		e2.cross(d, e1);
		Point3d[] pts = new Point3d[13 * NU];
		Vector3f[] normals = new Vector3f[pts.length];
		for (int i = 0; i < pts.length; i++) {
			// There are 13 rings, from h = -30 to 30 in steps of 5, and the radius 20 + 0.3h runs
			// from 11 to 29.
			double h = -30 + 5 * (i / NU), ph = 2 * Math.PI * (i % NU) / NU;
			Vector3d e = new Vector3d(e1);
			e.scale(Math.cos(ph));
			e.scaleAdd(Math.sin(ph), e2, e);
			pts[i] = new Point3d();
			pts[i].scaleAdd(h, d, pts[i]);
			pts[i].scaleAdd(20 + 0.3 * h, e, pts[i]);
			// Because the radius grows by 0.3 per unit of h, e - 0.3 d is perpendicular to the
			// cone's side.
			Vector3d n = new Vector3d(e);
			n.scaleAdd(-0.3, d, n);
			n.normalize();
			normals[i] = new Vector3f(n);
		}
		// The starting parameters put 0.3 in the second entry, matching the cone's actual tilt.
		Point3d[] axis = new AxisEstimator().estimateAxisParametersNew(pts, normals, new Point3d(0, 0, 0),
				new double[] { 0, 0.3, 0, 0 }, 0, 50, 2, 1.0);
		Vector3d found = new Vector3d();
		found.sub(axis[1], axis[0]);
		found.normalize();
		Vector3d cross = new Vector3d();
		cross.cross(found, d);
		// A zero cross product means the found direction is parallel to d, in either sense.
		assertEquals(0, cross.length(), 1e-3);
		// found x axis[0] vanishes only when axis[0] lies on the line through the origin along
		// found, and the cone's axis passes through the origin.
		cross.cross(found, new Vector3d(axis[0]));
		assertEquals(0, cross.length(), 1e-2);
	}
}
