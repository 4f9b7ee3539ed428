package app;

import static org.junit.Assert.assertEquals;

import datastructures.j3d.surface.DynamicShape3D;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import utils.Java3DUtils;

/** View > Insert Plane, then a point set's Divide with Plane. */
public class PlaneDivisionTest {

	static int pointCount(int index) {
		// Vertex count of the dataset's first shape.
		return ((GeometryArray) Renderer.saveGroup(MenuActionsTest.rf.canvas.searchTree(index)).get(0).getGeometry()).getVertexCount();
	}

	@Test
	public void insertedPlaneDividesAPointSet() {
		MenuActionsTest.openWindow();
		RenderFrame rf = MenuActionsTest.rf;
		// ten points on a vertical line, z = 0.05 .. 0.95
		PointArray points = new PointArray(10, GeometryArray.COORDINATES);
		for (int i = 0; i < 10; i++)
			points.setCoordinate(i, new Point3d(0.1, 0.1, 0.05 + 0.1 * i));
		int set = MenuActionsTest.add(points);

		// The plane takes the next free index, so the points split off become dataset plane + 1.
		int plane = rf.objectIndex;
		rf.insertPlane();
		// the plane (z = 0 in its own frame) is moved up to z = 0.72, as the mouse would move it
		Transform3D up = new Transform3D();
		// 0.72 lies between 0.65 and 0.75, so no point sits on the plane.
		up.setTranslation(new Vector3d(0, 0, 0.72));
		((TransformGroup) rf.canvas.searchTree(plane).getParent()).setTransform(up);

		rf.planarDivision("points : " + set);
		assertEquals(3, pointCount(set));           // z = 0.75, 0.85, 0.95 above the plane
		assertEquals(7, pointCount(plane + 1));     // the rest in a new dataset
	}
}
