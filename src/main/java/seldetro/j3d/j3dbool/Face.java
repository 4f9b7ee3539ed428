package seldetro.j3d.j3dbool;

import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Triangle of an Object3D, with its status against the other object of a boolean operation.
 */
public class Face {
	/**
	 * Status codes start at 1. Vertex uses the same values for INSIDE and OUTSIDE.
	 */
	static final int UNKNOWN = 1;
	static final int INSIDE = 2;
	static final int OUTSIDE = 3;
	static final int SAME = 4;
	static final int OPPOSITE = 5;

	/** Results of locate: 0 to 2 name a vertex, 3 to 5 the edge starting at that vertex. */
	static final int OUTSIDE_FACE = -1;
	static final int ON_EDGE = 3;
	static final int INTERIOR = 6;

	public Vertex v1, v2, v3;
	int status = UNKNOWN;
	/** Set while the face is turned against its vertices' normals. */
	boolean inverted = false;
	/**
	 * Cached at the first call. invert only reorders the same three vertices, so the cache stays
	 * valid.
	 */
	private Bound bound;

	Face(Vertex v1, Vertex v2, Vertex v3) {
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
	}

	Vertex[] getVertices() {
		return new Vertex[] { v1, v2, v3 };
	}

	Plane getPlane() {
		return new Plane(v1, v2, v3);
	}

	Vector3d getNormal() {
		return getPlane().getNormal();
	}

	double getArea() {
		Vector3d e12 = new Vector3d(), e13 = new Vector3d(), n = new Vector3d();
		e12.sub(v2, v1);
		e13.sub(v3, v1);
		n.cross(e12, e13);
		// Half the length of the edges' cross product: (0,0,0), (1,0,0), (0,1,0) give 1 / 2 = 0.5.
		return n.length() / 2;
	}

	Point3d getCenter() {
		return new Point3d((v1.x + v2.x + v3.x) / 3, (v1.y + v2.y + v3.y) / 3,
				(v1.z + v2.z + v3.z) / 3);
	}

	Bound getBound() {
		if (bound == null) {
			bound = new Bound(Arrays.asList(v1, v2, v3));
		}
		return bound;
	}

	/**
	 * Signed distances of the given points from this face's plane, positive on the normal's side.
	 */
	double[] distances(Point3d... points) {
		Vector3d n = getNormal();
		double[] dist = new double[points.length];
		for (int i = 0; i < points.length; i++) {
			dist[i] = n.x * (points[i].x - v1.x) + n.y * (points[i].y - v1.y)
					+ n.z * (points[i].z - v1.z);
		}
		return dist;
	}

	/**
	 * Where a point of this face's plane lies in the face, within the tolerance: at a vertex (0
	 * to 2), on the edge that starts at a vertex (ON_EDGE + vertex), in the INTERIOR or
	 * OUTSIDE_FACE.
	 */
	int locate(Point3d p) {
		Vertex[] v = getVertices();
		for (int k = 0; k < 3; k++) {
			// Vertices are tested first, so a point near a corner is reported as that vertex
			// rather than as one of the two edges meeting there.
			if (p.distance(v[k]) < Plane.DISTANCE_TOL) {
				return k;
			}
		}
		Vector3d n = getNormal(), edge = new Vector3d(), toP = new Vector3d(), c = new Vector3d();
		int onEdge = INTERIOR;
		double nearest = Plane.DISTANCE_TOL;
		for (int k = 0; k < 3; k++) {
			edge.sub(v[(k + 1) % 3], v[k]);
			toP.sub(p, v[k]);
			c.cross(edge, toP);
			// distance from the edge's line, positive towards the inside of the face
			double d = c.dot(n) / edge.length();
			// Clearly outside any one edge means outside the face, whatever the other edges give.
			if (d < -Plane.DISTANCE_TOL) {
				return OUTSIDE_FACE;
			}
			// Among the edges within tolerance, the nearest one wins.
			if (Math.abs(d) <= nearest) {
				nearest = Math.abs(d);
				onEdge = ON_EDGE + k;
			}
		}
		return onEdge;
	}

	/**
	 * Takes the status of the first vertex known to be inside or outside; false if there is none.
	 */
	boolean simpleClassify() {
		for (Vertex v : getVertices()) {
			if (v.status == Vertex.INSIDE || v.status == Vertex.OUTSIDE) {
				// the vertex codes for INSIDE and OUTSIDE are the face codes
				status = v.status;
				return true;
			}
		}
		return false;
	}

	/**
	 * Classifies the face by the first face of the object that a ray from its center along its
	 * normal meets: none means OUTSIDE, a face turned away INSIDE, a face turned towards
	 * OUTSIDE; a face the center lies on is SAME or OPPOSITE by its orientation. A ray lying in a
	 * face's plane is turned slightly and cast again.
	 */
	void rayTraceClassify(Object3D object) {
		Vector3d direction = getNormal();
		Point3d center = getCenter();
		Face closest;
		double closestDistance;
		boolean success;
		do {
			success = true;
			closest = null;
			closestDistance = Double.MAX_VALUE;
			search:
			for (Object3D.ObjectComponent component : object.components) {
				for (Face face : component.faces) {
					Vector3d n = face.getNormal();
					double dot = n.dot(direction);
					double height = face.distances(center)[0];
					// A ray parallel to a face cannot hit it. When the center also lies in that
					// face's plane, the direction is shifted by at most 5e-6 per axis and the
					// whole search starts over.
					if (Math.abs(dot) < Plane.DISTANCE_TOL) {
						if (Math.abs(height) < Plane.DISTANCE_TOL) {
							direction.x += 1e-5 * (Math.random() - 0.5);
							direction.y += 1e-5 * (Math.random() - 0.5);
							direction.z += 1e-5 * (Math.random() - 0.5);
							direction.normalize();
							success = false;
							break search;
						}
						continue;
					}
					// The distance along the ray to the face's plane; a height of -2 and a dot of
					// 1 give 2.
					double distance = -height / dot;
					// The center lies on this face, which decides SAME or OPPOSITE at once.
					if (Math.abs(distance) < Plane.DISTANCE_TOL) {
						if (face.locate(center) != OUTSIDE_FACE) {
							closest = face;
							closestDistance = 0;
							break search;
						}
					} else if (distance > 0 && distance < closestDistance) {
						Point3d hit = new Point3d();
						hit.scaleAdd(distance, direction, center);
						if (face.locate(hit) != OUTSIDE_FACE) {
							closest = face;
							closestDistance = distance;
						}
					}
				}
			}
		} while (!success);

		if (closest == null) {
			status = OUTSIDE;
		} else {
			double dot = closest.getNormal().dot(direction);
			// A distance of exactly 0 is set only by the on-face branch above.
			if (closestDistance == 0) {
				status = dot > 0 ? SAME : OPPOSITE;
			} else {
				// A hit face turned the same way as the ray is one the ray leaves the object
				// through, so the center is inside.
				status = dot > 0 ? INSIDE : OUTSIDE;
			}
		}
	}

	/**
	 * Reverses the orientation.
	 */
	void invert() {
		// Swapping v1 and v3 reverses the winding and so the plane normal. Calling it twice
		// restores the face.
		Vertex v = v1;
		v1 = v3;
		v3 = v;
		inverted = !inverted;
	}
}
