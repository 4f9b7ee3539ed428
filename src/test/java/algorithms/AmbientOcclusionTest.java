/*
 * Runs ambient occlusion on a one-triangle shape whose array carries coordinates only, after
 * making its scene graph live, and checks that the shape still holds the very same geometry
 * object.
 */
package algorithms;

import static org.junit.Assert.assertSame;

import datastructures.j3d.surface.DynamicShape3D;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Locale;
import javax.media.j3d.VirtualUniverse;

import org.junit.Test;

import utils.Java3DUtils;

public class AmbientOcclusionTest {

	/** Compute Occlusion on a triangle mesh that carries no normals leaves the shape as it was. */
	@Test
	public void meshWithoutNormalsIsLeftUntouched() {
		IndexedTriangleArray tris = new IndexedTriangleArray(3, GeometryArray.COORDINATES, 3);
		tris.setCoordinates(0, new float[] {0, 0, 0, 10, 0, 0, 0, 10, 0});
		tris.setCoordinateIndices(0, new int[] {0, 1, 2});
		Java3DUtils.setStandardPermissions(tris);
		DynamicShape3D shape = new DynamicShape3D(tris);
		Java3DUtils.setStandardPermissions(shape);
		BranchGroup root = new BranchGroup();
		root.addChild(shape);
		// Adding the branch to a locale of a new universe makes the shape live before occlusion
		// runs on it.
		new Locale(new VirtualUniverse()).addBranchGraph(root);

		AmbientOcclusion.computeAmbientOcclusion(root, shape, 2, 1.0f);

		// assertSame checks identity, so a rebuilt array holding equal data would still fail.
		assertSame(tris, shape.getGeometry());
	}
}
