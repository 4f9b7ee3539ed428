package seldetro.j3d.j3dbool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.junit.Test;

import utils.Java3DUtils;

public class BooleanModellerTest {

	/** Unit cube at x0 with a normal per side and texture coordinates (x, y). */
	private static Solid cube(double x0) {
		int[][] sides = { { 0, 4, 6, 2 }, { 1, 3, 7, 5 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 },
				{ 0, 2, 3, 1 }, { 4, 5, 7, 6 } };
		Vector3f[] normals = { new Vector3f(-1, 0, 0), new Vector3f(1, 0, 0), new Vector3f(0, -1, 0),
				new Vector3f(0, 1, 0), new Vector3f(0, 0, -1), new Vector3f(0, 0, 1) };
		Point3d[] corners = new Point3d[8];
		TexCoord2f[] tex = new TexCoord2f[8];
		for (int i = 0; i < 8; i++) {
			corners[i] = new Point3d(i & 1, (i >> 1) & 1, (i >> 2) & 1);
			tex[i] = new TexCoord2f(i & 1, (i >> 1) & 1);
		}
		int[] ci = new int[36], ni = new int[36];
		for (int s = 0; s < 6; s++) {
			int[] q = { sides[s][0], sides[s][1], sides[s][2], sides[s][0], sides[s][2], sides[s][3] };
			for (int k = 0; k < 6; k++) {
				ci[s * 6 + k] = q[k];
				ni[s * 6 + k] = s;
			}
		}
		IndexedTriangleArray geom = new IndexedTriangleArray(8, GeometryArray.COORDINATES
				| GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2, 1, new int[] { 0 }, 36);
		Java3DUtils.setStandardPermissions(geom);
		geom.setCoordinates(0, corners);
		geom.setNormals(0, normals);
		geom.setTextureCoordinates(0, 0, tex);
		geom.setCoordinateIndices(0, ci);
		geom.setNormalIndices(0, ni);
		geom.setTextureCoordinateIndices(0, 0, ci);
		Solid solid = new Solid();
		solid.addShape(geom, null);
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(x0, 0, 0));
		solid.transform(t);
		return solid;
	}

	/** The triangles of all shapes, as corner points. */
	private static List<Point3d[]> triangles(Solid solid) {
		List<Point3d[]> tris = new ArrayList<Point3d[]>();
		for (Shape3D shape : solid.getShapes()) {
			IndexedGeometryArray geom = (IndexedGeometryArray) shape.getGeometry();
			int[] idx = new int[geom.getIndexCount()];
			geom.getCoordinateIndices(0, idx);
			Point3d[] p = new Point3d[geom.getVertexCount()];
			for (int i = 0; i < p.length; i++) {
				p[i] = new Point3d();
				geom.getCoordinate(i, p[i]);
			}
			boolean triangles = geom instanceof IndexedTriangleArray;
			for (int i = 0; i < idx.length; i += triangles ? 3 : 2) {
				tris.add(triangles
						? new Point3d[] { p[idx[i]], p[idx[i + 1]], p[idx[i + 2]] }
						: new Point3d[] { p[idx[i]], p[idx[i + 1]] });
			}
		}
		return tris;
	}

	private static double volume(Solid solid) {
		double v = 0;
		for (Point3d[] t : triangles(solid)) {
			Vector3d b = new Vector3d(t[1]), c = new Vector3d(t[2]), bc = new Vector3d();
			bc.cross(b, c);
			v += new Vector3d(t[0]).dot(bc) / 6;
		}
		return v;
	}

	/**
	 * Closed when, after cutting every edge at the vertices lying on it, each piece is used once
	 * in each direction.
	 */
	private static boolean closed(Solid solid) {
		List<Point3d[]> tris = triangles(solid);
		List<Point3d> points = new ArrayList<Point3d>();
		for (Point3d[] t : tris) {
			for (Point3d p : t) {
				points.add(p);
			}
		}
		HashMap<String, Integer> count = new HashMap<String, Integer>();
		for (Point3d[] t : tris) {
			for (int k = 0; k < 3; k++) {
				Point3d a = t[k], b = t[(k + 1) % 3];
				List<Double> cuts = new ArrayList<Double>();
				cuts.add(0.0);
				cuts.add(1.0);
				for (Point3d p : points) {
					double s = ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y)
							+ (p.z - a.z) * (b.z - a.z)) / a.distanceSquared(b);
					Point3d q = new Point3d();
					q.interpolate(a, b, s);
					if (s > 1e-6 && s < 1 - 1e-6 && q.distance(p) < 1e-6) {
						cuts.add(s);
					}
				}
				java.util.Collections.sort(cuts);
				for (int i = 0; i + 1 < cuts.size(); i++) {
					Point3d p = new Point3d(), q = new Point3d();
					p.interpolate(a, b, cuts.get(i));
					q.interpolate(a, b, cuts.get(i + 1));
					if (p.distance(q) > 1e-6) {
						String key = key(p) + key(q), reverse = key(q) + key(p);
						Integer n = count.get(reverse);
						if (n != null && n > 0) {
							count.put(reverse, n - 1);
						} else {
							count.put(key, count.containsKey(key) ? count.get(key) + 1 : 1);
						}
					}
				}
			}
		}
		for (int n : count.values()) {
			if (n != 0) {
				return false;
			}
		}
		return true;
	}

	private static String key(Point3d p) {
		return Math.round(p.x * 1e5) + " " + Math.round(p.y * 1e5) + " " + Math.round(p.z * 1e5) + ";";
	}

	@Test
	public void overlappingCubes() {
		BooleanModeller modeller = new BooleanModeller(cube(0), cube(0.5));
		// difference first: it must leave the faces as they were for the later results
		Solid difference = modeller.getDifference();
		Solid union = modeller.getUnion();
		Solid intersection = modeller.getIntersection();
		assertEquals(1.5, volume(union), 1e-9);
		assertEquals(0.5, volume(intersection), 1e-9);
		assertEquals(0.5, volume(difference), 1e-9);
		assertTrue(closed(union));
		assertTrue(closed(intersection));
		assertTrue(closed(difference));
		// the inverted faces of the cut carry inverted normals
		for (Shape3D shape : difference.getShapes()) {
			IndexedGeometryArray geom = (IndexedGeometryArray) shape.getGeometry();
			int[] idx = new int[geom.getIndexCount()];
			geom.getCoordinateIndices(0, idx);
			for (int i = 0; i < idx.length; i += 3) {
				Point3d a = new Point3d(), b = new Point3d(), c = new Point3d();
				geom.getCoordinate(idx[i], a);
				geom.getCoordinate(idx[i + 1], b);
				geom.getCoordinate(idx[i + 2], c);
				Vector3d ab = new Vector3d(), ac = new Vector3d(), n = new Vector3d();
				ab.sub(b, a);
				ac.sub(c, a);
				n.cross(ab, ac);
				Vector3f vn = new Vector3f();
				geom.getNormal(idx[i], vn);
				assertTrue(n.dot(new Vector3d(vn)) > 0);
			}
		}
		assertTrue(new BooleanModeller(cube(0), cube(3)).getIntersection().isEmpty());
	}

	@Test
	public void planeCut() {
		Plane plane = new Plane(new Vertex(0.5, 0, 0), new Vertex(0.5, 1, 0), new Vertex(0.5, 0, 1));
		BooleanModeller modeller = new BooleanModeller(cube(0), plane);
		// the plane's normal is +x: the half behind it is kept by the intersection
		double area = 0;
		for (Point3d[] t : triangles(modeller.getIntersection())) {
			Vector3d ab = new Vector3d(), ac = new Vector3d(), n = new Vector3d();
			ab.sub(t[1], t[0]);
			ac.sub(t[2], t[0]);
			n.cross(ab, ac);
			area += n.length() / 2;
			for (Point3d p : t) {
				assertTrue(p.x < 0.5 + 1e-9);
			}
		}
		assertEquals(3.0, area, 1e-9);
		for (Point3d[] t : triangles(modeller.getDifference())) {
			for (Point3d p : t) {
				assertTrue(p.x > 0.5 - 1e-9);
			}
		}
		// the section: the square x = 0.5, each side once
		double length = 0;
		for (Point3d[] edge : triangles(modeller.getBoundary())) {
			assertEquals(0.5, edge[0].x, 1e-9);
			assertEquals(0.5, edge[1].x, 1e-9);
			length += edge[0].distance(edge[1]);
		}
		assertEquals(4.0, length, 1e-9);
		// new vertices take normals and texture coordinates interpolated in their face
		for (Shape3D shape : modeller.getIntersection().getShapes()) {
			GeometryArray geom = (GeometryArray) shape.getGeometry();
			for (int i = 0; i < geom.getVertexCount(); i++) {
				Point3d p = new Point3d();
				TexCoord2f t = new TexCoord2f();
				Vector3f n = new Vector3f();
				geom.getCoordinate(i, p);
				geom.getTextureCoordinate(0, i, t);
				geom.getNormal(i, n);
				assertEquals(p.x, t.x, 1e-6);
				assertEquals(p.y, t.y, 1e-6);
				assertEquals(1, n.length(), 1e-6);
			}
		}
	}

	@Test
	public void exactOrientation() {
		// 1e-222 above the plane z = 0: the tolerance of Plane calls it coplanar, the exact sign
		// puts it on the normal's side
		Point3d a = new Point3d(-1, -1, 0), b = new Point3d(1, 1, 0), c = new Point3d(-1, 1, 0);
		Point3d d = new Point3d(0, 100, 1e-222);
		assertEquals(0, Plane.orient3d(a, b, c, d));
		assertTrue(Predicates.orient3d(a, b, c, d) < 0);
		assertTrue(Predicates.orient3d(b, a, c, d) > 0);
		assertEquals(0, Predicates.orient3d(a, b, c, new Point3d(3, -7, 0)), 0);
		// one ulp right of the line through (12, 12) and (24, 24), where the rounded
		// determinant is zero
		double x = 0.5 + Math.ulp(0.5);
		assertTrue(Predicates.orient2d(new double[] { x, 0.5 }, new double[] { 12, 12 },
				new double[] { 24, 24 }) < 0);
		assertEquals(0, Predicates.orient2d(new double[] { 0.5, 0.5 }, new double[] { 12, 12 },
				new double[] { 24, 24 }), 0);
		assertNotEquals(0, Predicates.orient2d(new double[] { 0.5, 0.5 + Math.ulp(0.5) },
				new double[] { 12, 12 }, new double[] { 24, 24 }), 0);
	}
}
