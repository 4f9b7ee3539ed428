/*
 * Combines two Object3D meshes by Boolean set operations. Each object splits the other's faces
 * against its own BSP tree and keeps the pieces on a chosen side. The two kept halves are then
 * merged by joining their component lists. Union keeps OUTSIDE pieces from both sides, and
 * intersection keeps INSIDE pieces from both sides.
 */
package seldetro.j3d.exactbool;

import datastructures.j3d.bsptree.Plane;

public class BooleanModeller
{
	public static Object3D getUnion(
		Object3D object1,
		Object3D object2, boolean inheritAppearance)
	{
		Object3D newObject1 = object1.splitFaces(object2, Plane.Orientation.OUTSIDE);
		Object3D newObject2 = object2.splitFaces(object1, Plane.Orientation.OUTSIDE);

		return Object3D.merge(newObject1, newObject2);
	}

	public static Object3D getIntersection(
		Object3D object1,
		Object3D object2, boolean inheritAppearance)
	{
		Object3D newObject1 = object1.splitFaces(object2, Plane.Orientation.INSIDE);
		Object3D newObject2 = object2.splitFaces(object1, Plane.Orientation.INSIDE);

		return Object3D.merge(newObject1, newObject2);
	}
	

	/**
	 * Keeps object1's pieces OUTSIDE object2 and object2's pieces INSIDE object1. Those object2
	 * pieces are inverted so that they face out of the result.
	 */
	public static Object3D getDifference(
		Object3D object1,
		Object3D object2, boolean inheritAppearance)
	{
		Object3D newObject1 = object1.splitFaces(object2, Plane.Orientation.INSIDE);
		Object3D newObject2 = object2.splitFaces(object1, Plane.Orientation.OUTSIDE);
		
		if ( newObject1!=null ) {
			newObject1.invertInsideFaces();
		}

		return Object3D.merge(newObject1, newObject2);
	}
}
