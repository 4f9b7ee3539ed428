package seldetro.j3d.j3dbool;

import javax.vecmath.Point3d;

/**
 * Axis-aligned box around a set of points, used to skip pairs that cannot meet.
 */
class Bound {
	private double xMin, xMax, yMin, yMax, zMin, zMax;

	Bound(Iterable<? extends Point3d> points) {
		// With no points the minimums stay above the maximums, and such a bound overlaps nothing.
		xMin = yMin = zMin = Double.MAX_VALUE;
		xMax = yMax = zMax = -Double.MAX_VALUE;
		for (Point3d p : points) {
			xMin = Math.min(xMin, p.x);
			xMax = Math.max(xMax, p.x);
			yMin = Math.min(yMin, p.y);
			yMax = Math.max(yMax, p.y);
			zMin = Math.min(zMin, p.z);
			zMax = Math.max(zMax, p.z);
		}
	}

	/**
	 * Boxes that touch within the tolerance overlap.
	 */
	boolean overlap(Bound b) {
		double tol = Plane.DISTANCE_TOL;
		// Each axis is widened by DISTANCE_TOL on both sides before comparing.
		return !(xMin > b.xMax + tol || xMax < b.xMin - tol || yMin > b.yMax + tol
				|| yMax < b.yMin - tol || zMin > b.zMax + tol || zMax < b.zMin - tol);
	}
}
