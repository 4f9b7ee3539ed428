package seldetro.j3d.j3dbool;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The part of a face that lies on another plane: the points where the face's edges cross that
 * plane and its vertices on it, ordered by their position along the line direction. A face that
 * only touches the plane at a vertex gives a segment of one point.
 */
class Segment {
	Point3d start, end;
	double startDist, endDist;

	/**
	 * dist holds the signed distances of face.v1, v2, v3 from the other plane.
	 */
	Segment(Face face, double[] dist, Vector3d direction) {
		Vertex[] v = { face.v1, face.v2, face.v3 };
		int[] sign = new int[3];
		for (int k = 0; k < 3; k++) {
			sign[k] = sign(dist[k]);
			if (sign[k] == 0) {
				add(v[k], direction);
			}
		}
		for (int k = 0; k < 3; k++) {
			int k1 = (k + 1) % 3;
			// Only strictly opposite signs give a crossing. A vertex within tolerance was already
			// added above, so an edge ending on the plane adds no extra point.
			if (sign[k] * sign[k1] < 0) {
				Point3d p = new Point3d();
				// dist[k] / (dist[k] - dist[k1]) lies in (0, 1). For example, distances 2 and -1
				// give 2/3, the point two thirds of the way from v[k] to v[k1].
				p.interpolate(v[k], v[k1], dist[k] / (dist[k] - dist[k1]));
				add(p, direction);
			}
		}
	}

	private void add(Point3d p, Vector3d direction) {
		double t = direction.x * p.x + direction.y * p.y + direction.z * p.z;
		// The first point sets both ends, so a single point gives start == end.
		if (start == null || t < startDist) {
			start = p;
			startDist = t;
		}
		if (end == null || t > endDist) {
			end = p;
			endDist = t;
		}
	}

	static int sign(double d) {
		// Distances within DISTANCE_TOL count as lying on the plane.
		return d > Plane.DISTANCE_TOL ? 1 : (d < -Plane.DISTANCE_TOL ? -1 : 0);
	}

	/**
	 * True when all three distances have the same sign: the face is on one side of the plane or
	 * lies in it.
	 */
	static boolean sameSigns(double[] dist) {
		return sign(dist[0]) == sign(dist[1]) && sign(dist[1]) == sign(dist[2]);
	}
}
