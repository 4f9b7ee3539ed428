/*
 * Builds a sphere, or a partial spherical shell, as a set of parametric surfaces stored in the
 * inherited surfaces map under the BODY, INNER_BODY, FRONT, BACK, TOP and BOTTOM keys. The outer
 * shell is always made. The other pieces are added only when the inner radius and the theta and
 * phi ranges leave an opening or hollow to close. Each surface gives its limits as constant names
 * and then defines those constants.
 */
package seldetro.newj3d;

import java.util.HashMap;

/**
 * Class to generate Sphere using ParametricSurfaces.
 * 
 */
public class SphereFactory extends GeometryFactory {

	/**
	 * Constructs sphere
	 * @param outerRadius
	 * @param innerRadius inner radius, 0 if not needed
	 * @param thetaStart
	 * @param thetaEnd
	 * @param phiStart
	 * @param phiEnd
	 * @param rDivs
	 * @param thDivs
	 * @param phDivs
	 */
	public SphereFactory(double outerRadius, double innerRadius, double thetaStart, double thetaEnd, double phiStart, double phiEnd, int rDivs, int thDivs, int phDivs) {
		
		// The outer shell sweeps u over the theta range and v over the phi range at the fixed
		// radius r.
		ParametricSurface outer = new ParametricSurface(ParametricSurface.SurfaceType.SPHERICAL, "r", "u", "v");
		outer.setULimits("thStart", "thEnd");
		outer.setVLimits("phStart", "phEnd");
		outer.setConstants("r", outerRadius);
		outer.addConstants("thStart", thetaStart,
						   "thEnd", thetaEnd);
		outer.addConstants("phStart", phiStart,
						   "phEnd", phiEnd);
		outer.setuSubdivs(thDivs);
		outer.setvSubdivs(phDivs);
		outer.setFlipNormals(true);
		// The map is created here with an initial capacity of one, and it grows as the optional
		// pieces are added.
		surfaces = new HashMap<Integer, ParametricSurface>(1);
		surfaces.put(BODY, outer);
		
		// An inner radius of zero or less makes no inner shell, but the walls and caps below still
		// span r1 = innerRadius to r2 = outerRadius.
		if (innerRadius > 0) {
			ParametricSurface inner = new ParametricSurface(ParametricSurface.SurfaceType.SPHERICAL, "r", "u", "v");
			inner.setULimits("thStart", "thEnd");
			inner.setVLimits("phStart", "phEnd");
			inner.setConstants("r", innerRadius);
			inner.addConstants("thStart", thetaStart,
							   "thEnd", thetaEnd);
			inner.addConstants("phStart", phiStart,
							   "phEnd", phiEnd);
			inner.setuSubdivs(thDivs);
			inner.setvSubdivs(phDivs);
			surfaces.put(INNER_BODY, inner);
		}
		double tol = 1e-10;
		// A full turn such as 0 to 2π gives cos = 1 and d = 0, so no walls are made; 0 to π gives
		// |−1 − 1| = 2 > tol, so both walls are added.
		double d = Math.abs(Math.cos(thetaEnd - thetaStart) - 1.0);
		if ( d > tol) {
			// Each wall has a fixed theta, with u running over the radius range and v over phi.
			ParametricSurface front = new ParametricSurface(ParametricSurface.SurfaceType.SPHERICAL, "u", "th", "v");
			front.setDerivatives("u", "1", "0", "0");
			front.setDerivatives("v", "0", "0", "1");
			front.setULimits("r1", "r2");
			front.setVLimits("phStart", "phEnd");
			front.setConstants("r1", innerRadius,
							   "r2", outerRadius);
			front.addConstants("th", thetaStart);
			front.addConstants("phStart", phiStart,
							   "phEnd", phiEnd);
			front.setuSubdivs(rDivs);
			front.setvSubdivs(phDivs);
			front.setFlipNormals(true);
			surfaces.put(FRONT, front);
			
			ParametricSurface back = new ParametricSurface(ParametricSurface.SurfaceType.SPHERICAL, "u", "th", "v");
			front.setDerivatives("u", "1", "0", "0");
			front.setDerivatives("v", "0", "0", "1");
			back.setULimits("r1", "r2");
			back.setVLimits("phStart", "phEnd");
			back.setConstants("r1", innerRadius,
							   "r2", outerRadius);
			back.addConstants("th", thetaEnd);
			back.addConstants("phStart", phiStart,
							   "phEnd", phiEnd);
			back.setuSubdivs(rDivs);
			back.setvSubdivs(phDivs);
			surfaces.put(BACK, back);
		}
		// Top cap
		if ( (Math.abs( Math.cos(phiStart) - 1) ) > tol ) {
			// No top cap is made when phiStart is a multiple of 2π, such as 0 where cos is 1, or
			// when the theta arc at the outer radius is within tol of zero.
			d = Math.abs(thetaEnd - thetaStart) * outerRadius;
			if ( d > tol) {
				ParametricSurface top = new ParametricSurface(ParametricSurface.SurfaceType.SPHERICAL, "u", "v", "ph");
				top.setULimits("r1", "r2");
				top.setVLimits("thStart", "thEnd");
				top.setConstants("r1", innerRadius,
								 "r2", outerRadius);
				top.addConstants("ph", phiStart);
				top.addConstants("thStart", thetaStart,
								 "thEnd", thetaEnd);
				top.setuSubdivs(rDivs);
				top.setvSubdivs(thDivs);
				surfaces.put(TOP, top);
			}
		}
		// Bottom cap
		if ( (Math.abs(Math.cos(Math.PI - phiEnd) - 1)) > tol) {
			// The test uses π − phiEnd: phiEnd = π gives cos(0) = 1 and no cap, while phiEnd = π/2
			// gives |0 − 1| = 1 > tol and a cap.
			d = Math.abs(thetaEnd - thetaStart) * outerRadius;
			if ( d > tol) {
				ParametricSurface bottom = new ParametricSurface(ParametricSurface.SurfaceType.SPHERICAL, "u", "v", "ph");
				bottom.setULimits("r1", "r2");
				bottom.setVLimits("thStart", "thEnd");
				bottom.setConstants("r1", innerRadius,
								 "r2", outerRadius);
				bottom.addConstants("ph", phiEnd);
				bottom.addConstants("thStart", thetaStart,
								 "thEnd", thetaEnd);
				bottom.setuSubdivs(rDivs);
				bottom.setvSubdivs(thDivs);
				bottom.setFlipNormals(true);
				surfaces.put(BOTTOM, bottom);
			}
		}
		
	}	
}
