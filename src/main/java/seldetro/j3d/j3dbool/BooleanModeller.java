/*
 * Performs a boolean operation between two solids, or between a solid and a plane, by wrapping
 * each one in an Object3D. Each wrapper's faces are split against the other wrapper and then
 * classified. All of that work happens in the constructor. The getters afterwards assemble result
 * Solids by choosing, for each operand, the faces whose status matches given codes.
 */
package seldetro.j3d.j3dbool;

import java.util.ArrayList;

public class BooleanModeller implements Cloneable {
	static boolean EXACT_COMPUTATIONS = false;
	static boolean GENERATE_DEBUG_OUTPUT = false;

	private Object3D object1, object2;
	private boolean inheritAppearance = false;

	/**
	 * Constructs a BooleanModeller for solid1 and solid2. If inheritAppearance is true, the result
	 * solids will use the appearance information from object1 (this). Otherwise, the result solids
	 * will use the corresponding surface's appearance information.
	 */
	public BooleanModeller(Solid solid1, Solid solid2, boolean inheritAppearance) {
		this.inheritAppearance = inheritAppearance;
		object1 = new Object3D(solid1);
		object2 = new Object3D(solid2);
		// object2 must be split against object1 as it was before object1.splitFaces changes it, so
		// the copy is taken first. Classification runs only after both objects are split.
		Object3D object1Copy = (Object3D) object1.clone();

		object1.splitFaces(object2);
		object2.splitFaces(object1Copy);
		object1.classifyFaces(object2);
		object2.classifyFaces(object1);
	}

	public BooleanModeller(Solid solid1, Solid solid2) {
		this(solid1, solid2, false);
	}

	/**
	 * Plane mode has no second object. object2 stays null and inheritAppearance stays false, which
	 * composeSolid and getDifference both check for.
	 */
	public BooleanModeller(Solid solid1, Plane plane) {
		object1 = new Object3D(solid1);
		object1.splitFaces(plane);
		object1.classifyFaces(plane);
		object2 = null;
	}

	@Override
	public Object clone() {
		// super.clone shares object1 and object2, so both are replaced with their own clone()
		// results, or null for a missing object2.
		try {
			BooleanModeller clone = (BooleanModeller) super.clone();
			clone.object1 = (Object3D) object1.clone();
			clone.object2 = object2 == null ? null : (Object3D) object2.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public Solid getUnion() {
		if (GENERATE_DEBUG_OUTPUT) {
			return composeSolid(3, 3, 3, inheritAppearance);
		} else {
			return composeSolid(3, 4, 3, inheritAppearance);
		}
	}

	public Solid getIntersection() {
		if (GENERATE_DEBUG_OUTPUT) {
			return composeSolid(3, 3, 3, inheritAppearance);
		} else {
			return composeSolid(2, 4, 2, inheritAppearance);
		}
	}

	public Solid getDifference() {
		if (GENERATE_DEBUG_OUTPUT) {
			return composeSolid(3, 3, 3, inheritAppearance);
		} else {
			if (object2 != null) {
				// The inversion of object2's inside faces is undone after composing, so later
				// calls on the same modeller see the faces as they were.
				object2.invertInsideFaces();
			}
			Solid result = composeSolid(3, 5, 2, inheritAppearance);
			if (object2 != null) {
				object2.invertInsideFaces();
			}
			return result;
		}
	}

	public Solid getBoundary() {
		ArrayList<Component> components = new ArrayList<Component>();
		Component comp;
		for (Object3D.ObjectComponent objComp : object1.components) {
			comp = objComp.getComponentEdges(4, 4);
			if (comp != null) {
				components.add(comp);
			}
		}

		return new Solid(components);
	}

	/**
	 * object1 faces are kept when their status matches faceStatus1 or faceStatus2, while object2
	 * faces are kept only when they match faceStatus3. Components that return null are skipped.
	 */
	private Solid composeSolid(int faceStatus1, int faceStatus2, int faceStatus3,
			boolean inheritAppearance) {
		ArrayList<Component> components = new ArrayList<Component>();
		Component comp;
		if (object1 != null) {
			for (Object3D.ObjectComponent objComp : object1.components) {
				comp = objComp.getComponentFaces(faceStatus1, faceStatus2);
				if (comp != null) {
					components.add(comp);
				}
			}
		}

		if (object2 != null) {
			for (Object3D.ObjectComponent objComp : object2.components) {
				comp = objComp.getComponentFaces(faceStatus3, faceStatus3);
				if (comp != null) {
					components.add(comp);
					if (inheritAppearance) {
						// components.get(0) is the first component added. That is object1's when
						// object1 contributed any, otherwise it is this same component.
						comp.app = components.get(0).app;
					}
				}
			}
		}

		return new Solid(components);
	}
}
