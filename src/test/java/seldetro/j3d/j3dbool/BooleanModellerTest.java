/*
 * Runs BooleanModeller on unit cubes built as Java 3D indexed triangle arrays that carry normals
 * and texture coordinates. The results are read back as lists of corner points. closedVolume sums
 * signed tetrahedron volumes, requires the area vectors to cancel, and checks stored normals
 * against the triangle winding. One test compares the union, intersection and difference volumes
 * of shifted and tilted cubes. The other cuts a cube with a plane and checks which side each
 * result lies on, the outline of the section, and the interpolated vertex attributes.
 */
package seldetro.j3d.j3dbool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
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
		// Each side lists its corners counterclockwise as seen from outside, matching the normal
		// at the same index; for example, side 0 gives (0,0,1) × (0,1,1) = (-1,0,0).
		int[][] sides = { { 0, 4, 6, 2 }, { 1, 3, 7, 5 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 },
				{ 0, 2, 3, 1 }, { 4, 5, 7, 6 } };
		Vector3f[] normals = { new Vector3f(-1, 0, 0), new Vector3f(1, 0, 0), new Vector3f(0, -1, 0),
				new Vector3f(0, 1, 0), new Vector3f(0, 0, -1), new Vector3f(0, 0, 1) };
		Point3d[] corners = new Point3d[8];
		TexCoord2f[] tex = new TexCoord2f[8];
		for (int i = 0; i < 8; i++) {
			// Bit 0 of i is x, bit 1 is y and bit 2 is z, so corner 5 (binary 101) is (1, 0, 1);
			// the texture coordinate takes the x and y bits.
			corners[i] = new Point3d(i & 1, (i >> 1) & 1, (i >> 2) & 1);
			tex[i] = new TexCoord2f(i & 1, (i >> 1) & 1);
		}
		int[] ci = new int[36], ni = new int[36];
		for (int s = 0; s < 6; s++) {
			// Splits the quad a, b, c, d into triangles a, b, c and a, c, d, which keeps the
			// side's winding.
			int[] q = { sides[s][0], sides[s][1], sides[s][2], sides[s][0], sides[s][2], sides[s][3] };
			for (int k = 0; k < 6; k++) {
				ci[s * 6 + k] = q[k];
				// All six indices of a side use normal s, so a corner shared by three sides gets a
				// different normal on each of them.
				ni[s * 6 + k] = s;
			}
		}
		// One texture coordinate set mapped to unit 0, and 36 indices for 12 triangles.
		IndexedTriangleArray geom = new IndexedTriangleArray(8, GeometryArray.COORDINATES
				| GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2, 1, new int[] { 0 }, 36);
		Java3DUtils.setStandardPermissions(geom);
		geom.setCoordinates(0, corners);
		geom.setNormals(0, normals);
		geom.setTextureCoordinates(0, 0, tex);
		geom.setCoordinateIndices(0, ci);
		geom.setNormalIndices(0, ni);
		// The texture indices reuse the coordinate indices, so each corner's (u, v) is its own (x,
		// y) bits.
		geom.setTextureCoordinateIndices(0, 0, ci);
		Solid solid = new Solid();
		solid.addShape(geom, null);
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(x0, 0, 0));
		// The translation moves only x, so cube(x0) spans x from x0 to x0 + 1.
		solid.transform(t);
		return solid;
	}

	/** The triangles (or lines) of all shapes, as corner points. */
	private static List<Point3d[]> triangles(Solid solid) {
		List<Point3d[]> tris = new ArrayList<Point3d[]>();
		for (Shape3D shape : solid.getShapes()) {
			IndexedGeometryArray geom = (IndexedGeometryArray) shape.getGeometry();
			int[] idx = new int[geom.getIndexCount()];
			geom.getCoordinateIndices(0, idx);
			// Triangle arrays give three corners per primitive; any other indexed array is read as
			// pairs, which is how the boundary result is read.
			int n = geom instanceof IndexedTriangleArray ? 3 : 2;
			for (int i = 0; i < idx.length; i += n) {
				Point3d[] t = new Point3d[n];
				for (int k = 0; k < n; k++) {
					geom.getCoordinate(idx[i + k], t[k] = new Point3d());
				}
				tris.add(t);
			}
		}
		return tris;
	}

	private static Vector3d normal(Point3d[] t) {
		Vector3d ab = new Vector3d(), ac = new Vector3d(), n = new Vector3d();
		ab.sub(t[1], t[0]);
		ac.sub(t[2], t[0]);
		// The cross product of the two edges points outward for counterclockwise corners, and its
		// length is twice the triangle's area.
		n.cross(ab, ac);
		return n;
	}

	/**
	 * The enclosed volume, checking that the surface is closed (its face areas, as vectors, add
	 * up to zero) and that the vertex normals face the way the triangles do.
	 */
	private static double closedVolume(Solid solid) {
		double volume = 0;
		Vector3d area = new Vector3d();
		for (Point3d[] t : triangles(solid)) {
			Vector3d n = normal(t);
			// Each triangle adds the signed volume of the tetrahedron it forms with the origin.
			// For the cube at the origin, each triangle on x = 1 adds 1 * 1 / 6, so the two
			// triangles on each far side give 1/3 and the three far sides give 1. Sides through
			// the origin add 0.
			volume += new Vector3d(t[0]).dot(n) / 6;
			area.add(n);
		}
		// On a closed surface the area vectors cancel; a gap or a doubled face would leave a
		// remainder.
		assertEquals(0, area.length(), 1e-6);
		for (Shape3D shape : solid.getShapes()) {
			IndexedGeometryArray geom = (IndexedGeometryArray) shape.getGeometry();
			int[] idx = new int[geom.getIndexCount()];
			geom.getCoordinateIndices(0, idx);
			for (int i = 0; i < idx.length; i += 3) {
				Point3d[] t = { new Point3d(), new Point3d(), new Point3d() };
				Vector3f vn = new Vector3f();
				for (int k = 0; k < 3; k++) {
					geom.getCoordinate(idx[i + k], t[k]);
				}
				// Only the first corner's normal is checked, read at the same index as that
				// corner's coordinate.
				geom.getNormal(idx[i], vn);
				assertTrue(normal(t).dot(new Vector3d(vn)) > 0);
			}
		}
		return volume;
	}

	@Test
	public void overlappingCubes() {
		BooleanModeller modeller = new BooleanModeller(cube(0), cube(0.5));
		// difference first: it must leave the faces as they were for the later results
		Solid difference = modeller.getDifference();
		Solid union = modeller.getUnion();
		Solid intersection = modeller.getIntersection();
		// Cubes spanning x 0 to 1 and 0.5 to 1.5 share a slab 0.5 thick: union 1 + 1 - 0.5 = 1.5,
		// intersection 0.5, difference 1 - 0.5 = 0.5.
		assertEquals(1.5, closedVolume(union), 1e-9);
		assertEquals(0.5, closedVolume(intersection), 1e-9);
		assertEquals(0.5, closedVolume(difference), 1e-9);
		// cube(3) spans x 3 to 4, leaving a gap of 2 from cube(0), so nothing is shared.
		assertTrue(new BooleanModeller(cube(0), cube(3)).getIntersection().isEmpty());

		// a tilted cube crosses faces, edges and vertices anywhere
		Solid tilted = cube(-0.5);
		Transform3D t = new Transform3D();
		// Euler angles are in radians, followed by a translation; the overlap is not known in
		// advance, so the results are only checked against each other.
		t.setEuler(new Vector3d(0.3, 0.5, 0.2));
		t.setTranslation(new Vector3d(0.8, 0.2, 0.1));
		tilted.transform(t);
		modeller = new BooleanModeller(cube(0), tilted);
		double common = closedVolume(modeller.getIntersection());
		assertTrue(common > 0.1);
		// Both cubes have volume 1, so the union must be 2 - common and the difference 1 - common;
		// the looser tolerance allows for rounding at arbitrary cuts.
		assertEquals(2 - common, closedVolume(modeller.getUnion()), 1e-6);
		assertEquals(1 - common, closedVolume(modeller.getDifference()), 1e-6);
	}

	@Test
	public void planeCut() {
		// Three points on x = 0.5; their edges (0,1,0) and (0,0,1) give the normal (0,1,0) ×
		// (0,0,1) = (1,0,0).
		Plane plane = new Plane(new Vertex(0.5, 0, 0), new Vertex(0.5, 1, 0), new Vertex(0.5, 0, 1));
		BooleanModeller modeller = new BooleanModeller(cube(0), plane);
		// the plane's normal is +x: the half behind it is kept by the intersection
		double area = 0;
		for (Point3d[] t : triangles(modeller.getIntersection())) {
			area += normal(t).length() / 2;
			for (Point3d p : t) {
				assertTrue(p.x < 0.5 + 1e-9);
			}
		}
		// The half cube from x 0 to 0.5 keeps the full side at x = 0 (area 1) and four half sides
		// of 0.5 each, 1 + 4 * 0.5 = 3, so no cap is added on the cut.
		assertEquals(3.0, area, 1e-9);
		for (Point3d[] t : triangles(modeller.getDifference())) {
			for (Point3d p : t) {
				assertTrue(p.x > 0.5 - 1e-9);
			}
		}
		// the section: the square x = 0.5, each side once
		double length = 0;
		// The boundary is read through triangles, which returns point pairs for a non-triangle
		// array; the four unit sides of the section add up to 4.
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
				// In cube(0), (u, v) equals (x, y) at every corner, so values interpolated at new
				// vertices must still equal x and y, and the normals must stay unit length.
				assertEquals(p.x, t.x, 1e-6);
				assertEquals(p.y, t.y, 1e-6);
				assertEquals(1, n.length(), 1e-6);
			}
		}
	}
}
