/*
 * Builds a Model3D of two separate spheres, each wrapped in a DynamicShape3D and registered as its
 * own mesh graph, then runs RadialBasisFunctions3D.generateRadialBasis on it. The test checks that
 * the first child of the returned BranchGroup carries geometry with vertices. It also checks that
 * each piece's geometry updater holds at least one vertex recoloured to the sample colour, so
 * samples are not drawn from only one piece. The sphere helper builds a latitude and longitude
 * mesh without pole vertices, giving every vertex an outward unit normal and a grey colour.
 */
package math.rbf;

import static org.junit.Assert.assertTrue;

import datastructures.j3d.surface.DynamicShape3D;
import datastructures.j3d.surface.Model3D;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

import utils.Java3DUtils;

public class RadialBasisFunctions3DTest {

	/** A sphere of the given radius around (cx,0,0) as rings of vertices with outward normals. */
	static IndexedTriangleArray sphere(float cx, float radius, int rings, int segments) {
		// Only rings 1 to rings − 1 are stored and the two poles are left out, so 12 rings of 16
		// segments give 11 × 16 = 176 vertices.
		int n = (rings - 1) * segments;
		// Each band between two stored rings has segments quads of two triangles, six indices
		// each: (12 − 2) × 16 × 6 = 960 for the test's spheres.
		int[] indices = new int[(rings - 2) * segments * 6];
		IndexedTriangleArray t = new IndexedTriangleArray(n,
				GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3, indices.length);
		for (int r = 1; r < rings; r++)
			for (int s = 0; s < segments; s++) {
				// th lies strictly between 0 and π, so sin(th) is positive and no stored ring
				// shrinks to a point.
				double th = Math.PI * r / rings, ph = 2 * Math.PI * s / segments;
				// The unit direction serves as the normal and, scaled by radius and shifted by cx
				// on x, as the position, which is why the normals point outward.
				Vector3f nrm = new Vector3f((float) (Math.sin(th) * Math.cos(ph)), (float) (Math.sin(th) * Math.sin(ph)), (float) Math.cos(th));
				int v = (r - 1) * segments + s;
				t.setCoordinate(v, new Point3f(cx + radius * nrm.x, radius * nrm.y, radius * nrm.z));
				t.setNormal(v, nrm);
				t.setColor(v, new Color3f(0.5f, 0.5f, 0.5f));
			}
		int k = 0;
		for (int r = 0; r < rings - 2; r++)
			for (int s = 0; s < segments; s++) {
				// The modulo wraps the last column back to column 0, closing each ring.
				int a = r * segments + s, b = r * segments + (s + 1) % segments;
				int c = a + segments, d = b + segments;
				// c and d are a and b one ring further on, so the two triangles a, c, b and b, c,
				// d cover the quad between them.
				indices[k++] = a; indices[k++] = c; indices[k++] = b;
				indices[k++] = b; indices[k++] = c; indices[k++] = d;
			}
		t.setCoordinateIndices(0, indices);
		Java3DUtils.setStandardPermissions(t);
		return t;
	}

	static DynamicShape3D shape(IndexedTriangleArray t) {
		DynamicShape3D shape = new DynamicShape3D(t);
		shape.setAppearance(new javax.media.j3d.Appearance());
		Java3DUtils.setStandardPermissions(shape);
		return shape;
	}

	/** Estimate RBF Surface on a model of two pieces fits a surface from samples on both of them. */
	@Test
	public void surfaceOfAModelInTwoPiecesSamplesBoth() {
		IndexedTriangleArray left = sphere(-30, 10, 12, 16), right = sphere(30, 10, 12, 16);
		DynamicShape3D leftShape = shape(left), rightShape = shape(right);
		BranchGroup bg = new BranchGroup();
		bg.addChild(leftShape);
		bg.addChild(rightShape);
		TransformGroup tg = new TransformGroup();
		Java3DUtils.setStandardPermissions(tg);
		Model3D model = new Model3D(0, tg, bg);
		model.addMeshGraph(left, leftShape, true);
		model.addMeshGraph(right, rightShape, true);

		BranchGroup result = RadialBasisFunctions3D.generateRadialBasis(model);

		assertTrue(((GeometryArray) ((Shape3D) result.getChild(0)).getGeometry()).getVertexCount() > 0);
		// The samples are the vertices coloured green; the fitted surface itself varies with them.
		for (int i = 0; i < 2; i++) {
			// updateColors is a flat r, g, b array, so the loop steps by 3 and compares each
			// component exactly.
			float[] colors = model.getGeometry(i).getGeometryUpdater().updateColors;
			boolean sampled = false;
			for (int v = 0; v < colors.length; v += 3)
				sampled |= colors[v] == 0.1f && colors[v + 1] == 0.5f && colors[v + 2] == 0.0f;
			assertTrue("piece " + i, sampled);
		}
	}
}
