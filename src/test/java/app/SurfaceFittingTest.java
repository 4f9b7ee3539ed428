/*
 * Runs three surface constructions of the renderer on seeded random points of one sphere, and
 * checks that each gives a closed mesh lying near that sphere. spherePoints fills a point array.
 * MenuActionsTest.add turns the array into a data set of the shared window. The fitting call
 * returns a branch group, which assertClosedOnSphere unpacks and checks. The window is opened once
 * for the class, through MenuActionsTest.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Random;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.PointArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.BeforeClass;
import org.junit.Test;

/** Surfaces made from sphere points (600, or 3000 to reconstruct; radius 2, centre (1, .5, -.5)) by the data set actions. */
public class SurfaceFittingTest {

	/**
	 * Window shared by all tests of the class, set once in openWindow.
	 */
	static RenderFrame rf;
	static final Point3d CENTRE = new Point3d(1, .5, -.5);

	@BeforeClass
	public static void openWindow() {
		MenuActionsTest.openWindow();
		rf = MenuActionsTest.rf;
	}

	/** The sphere points, with no normals, into geom. */
	static GeometryArray spherePoints(GeometryArray geom) {
		// The fixed seed gives the same points on every run, so the tolerances below hold from run
		// to run.
		Random random = new Random(1);
		for (int i = 0; i < geom.getVertexCount(); i++) {
			// Three Gaussian components give a direction with no preferred axis; normalising, then
			// scaling by 2, puts the point at radius 2 from CENTRE.
			Vector3f v = new Vector3f((float) random.nextGaussian(), (float) random.nextGaussian(), (float) random.nextGaussian());
			v.normalize();
			v.scale(2);
			geom.setCoordinate(i, new Point3f((float) CENTRE.x + v.x, (float) CENTRE.y + v.y, (float) CENTRE.z + v.z));
		}
		return geom;
	}

	/** Asserts that the surface is closed (every edge in two triangles) and within the distance of the sphere. */
	static void assertClosedOnSphere(BranchGroup surfaceGroup, double within) {
		// The first shape saved from the group is taken as the surface, and it must be indexed
		// geometry for the cast.
		IndexedGeometryArray surface = (IndexedGeometryArray) Renderer.saveGroup(surfaceGroup).get(0).getGeometry();
		// Rules out a near-empty mesh, which would pass the checks below trivially.
		assertTrue(surface.getVertexCount() > 100);
		Point3d v = new Point3d();
		for (int i = 0; i < surface.getVertexCount(); i++) {
			surface.getCoordinate(i, v);
			assertEquals(2, v.distance(CENTRE), within);
		}
		int[] indices = new int[surface.getValidIndexCount()];
		surface.getCoordinateIndices(0, indices);
		HashMap<Long, Integer> edges = new HashMap<Long, Integer>();
		for (int t = 0; t < indices.length; t += 3)
			for (int k = 0; k < 3; k++) {
				int a = indices[t + k], b = indices[t + (k + 1) % 3];
				// Each undirected edge is keyed as min * vertexCount + max, computed in long to
				// avoid overflow. With 500 vertices, edge (7, 3) gives 3 * 500 + 7 = 1507, the
				// same key as (3, 7).
				edges.merge(Math.min(a, b) * (long) surface.getVertexCount() + Math.max(a, b), 1, Integer::sum);
			}
		// A closed surface shares each edge between exactly two triangles; an open border gives a
		// count of 1.
		for (int count : edges.values())
			assertEquals(2, count);
	}

	@Test
	public void rbfSurfaceOfPointsWithoutNormalsLiesOnTheSphere() {
		int set = MenuActionsTest.add(spherePoints(new PointArray(600, GeometryArray.COORDINATES)));
		assertClosedOnSphere(rf.canvas.generateRadialBasis(set), 0.15);
	}

	@Test
	public void reconstructedSurfaceOfSpherePointsIsClosedOnTheSphere() {
		int set = MenuActionsTest.add(spherePoints(new PointArray(3000, GeometryArray.COORDINATES)));
		// As the "Reconstruct Surface from points" dialog calls it, with its defaults.
		double cubesize = (4 + 4 + 4) / 25.0;
		BranchGroup[] surfaces = rf.canvas.triangulatePointSet(set, cubesize, 3, 0.1, 1, 0, false, false, 5, 3);
		// The points form one connected sphere, so exactly one surface is expected.
		assertEquals(1, surfaces.length);
		assertClosedOnSphere(surfaces[0], 0.25);
	}

	@Test
	public void threeLFitOfPlyPointSetGivesTheSphere() {
		// Index i refers to vertex i, so the indexed array holds the same points, in the same
		// order, as a plain one.
		IndexedPointArray points = new IndexedPointArray(600, GeometryArray.COORDINATES, 600);
		for (int i = 0; i < 600; i++)
			points.setCoordinateIndex(i, i);
		int set = MenuActionsTest.add(spherePoints(points));
		// As the 3L fit dialog's "Start fit" calls them.
		double[] coeffs = rf.canvas.ThreeL_Fitter(set, 2, System.getProperty("java.io.tmpdir") + "/SurfaceFittingTest.coeff");
		// 12 / 25 is the same cube size as derived in the reconstruction test.
		assertClosedOnSphere(rf.canvas.TesselateIP(set, 2, coeffs, 12 / 25.0, 0.1, true), 0.1);
	}
}
