package seldetro.j3d.j3dbool;

import java.math.BigDecimal;

import javax.vecmath.Point3d;

/**
 * Orientation tests with exact signs. The floating point determinant is returned when its error
 * bound proves the sign; otherwise the determinant is evaluated exactly.
 */
public class Predicates {
	/**
	 * Half an ulp of 1.0, the largest relative rounding error of one double operation.
	 */
	private static final double EPSILON = Math.ulp(1.0) / 2;
	private static final double CCW_ERRBOUND = (3.0 + 16.0 * EPSILON) * EPSILON;
	private static final double O3D_ERRBOUND = (7.0 + 56.0 * EPSILON) * EPSILON;

	/**
	 * Positive when c lies to the left of the directed line from a to b (a, b, c counterclockwise),
	 * negative when to the right, zero when the three points are collinear.
	 */
	public static double orient2d(double[] a, double[] b, double[] c) {
		double detleft = (a[0] - c[0]) * (b[1] - c[1]);
		double detright = (a[1] - c[1]) * (b[0] - c[0]);
		double det = detleft - detright;
		// When the gap is larger than this bound, the rounding error cannot have flipped the sign,
		// so the double result is returned as is.
		if (Math.abs(det) > CCW_ERRBOUND * (Math.abs(detleft) + Math.abs(detright))) {
			return det;
		}
		// From here on, every difference and product is exact, so the sign is exact too.
		BigDecimal acx = sub(a[0], c[0]), bcx = sub(b[0], c[0]);
		BigDecimal acy = sub(a[1], c[1]), bcy = sub(b[1], c[1]);
		return value(acx.multiply(bcy).subtract(acy.multiply(bcx)));
	}

	/**
	 * Six times the signed volume of tetrahedron a, b, c, d: positive when d lies on the side
	 * opposite (b-a) x (c-a), negative on that side, zero when the four points are coplanar.
	 */
	public static double orient3d(Point3d a, Point3d b, Point3d c, Point3d d) {
		double adx = a.x - d.x, bdx = b.x - d.x, cdx = c.x - d.x;
		double ady = a.y - d.y, bdy = b.y - d.y, cdy = c.y - d.y;
		double adz = a.z - d.z, bdz = b.z - d.z, cdz = c.z - d.z;
		double det = adx * (bdy * cdz - bdz * cdy) + bdx * (cdy * adz - cdz * ady)
				+ cdx * (ady * bdz - adz * bdy);
		// The sum of the absolute terms of the determinant. The error bound grows with this sum,
		// not with the determinant itself.
		double permanent = (Math.abs(bdy * cdz) + Math.abs(bdz * cdy)) * Math.abs(adx)
				+ (Math.abs(cdy * adz) + Math.abs(cdz * ady)) * Math.abs(bdx)
				+ (Math.abs(ady * bdz) + Math.abs(adz * bdy)) * Math.abs(cdx);
		if (Math.abs(det) > O3D_ERRBOUND * permanent) {
			return det;
		}
		BigDecimal eadx = sub(a.x, d.x), ebdx = sub(b.x, d.x), ecdx = sub(c.x, d.x);
		BigDecimal eady = sub(a.y, d.y), ebdy = sub(b.y, d.y), ecdy = sub(c.y, d.y);
		BigDecimal eadz = sub(a.z, d.z), ebdz = sub(b.z, d.z), ecdz = sub(c.z, d.z);
		return value(eadx.multiply(ebdy.multiply(ecdz).subtract(ebdz.multiply(ecdy)))
				.add(ebdx.multiply(ecdy.multiply(eadz).subtract(ecdz.multiply(eady))))
				.add(ecdx.multiply(eady.multiply(ebdz).subtract(eadz.multiply(ebdy)))));
	}

	private static BigDecimal sub(double a, double b) {
		// new BigDecimal(double) holds the exact binary value of the double, so this difference is
		// never rounded.
		return new BigDecimal(a).subtract(new BigDecimal(b));
	}

	/**
	 * The nearest double, kept away from zero when the exact value is not zero.
	 */
	private static double value(BigDecimal exact) {
		double d = exact.doubleValue();
		// A tiny nonzero result can underflow to 0.0. Returning the smallest double with the exact
		// sign keeps comparisons with zero correct.
		return (d == 0 && exact.signum() != 0) ? exact.signum() * Double.MIN_VALUE : d;
	}
}
