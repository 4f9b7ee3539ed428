/*
 * Builds a torus, or part of one, swept from thetaStart to thetaEnd, as parametric surfaces in the
 * inherited surfaces map. The outer tube is always created; a flipped inner tube is added when
 * thickness hollows the wall, and flat end caps are added when the sweep is not a whole number of
 * turns.
 */
package seldetro.newj3d;

import java.util.HashMap;

public class TorusFactory extends GeometryFactory
{
	public TorusFactory(double radius1, double radius2, double thetaStart,
			double thetaEnd, double thickness,
			int loopDivs, int sideDivs, int radDivs)
	{
		ParametricSurface surf;
		
		// Distance from the axis is r1 + r2*cos(v), height is r2*sin(v) and the angle is u, so v
		// traces a circular cross-section of radius r2 centred at distance r1.
		surf = new ParametricSurface(ParametricSurface.SurfaceType.CYLINDRICAL,
			"r1 + r2*cos(v)",
			"r2 *sin(v)",
			"u");
		surf.setULimits("thStart", "thEnd");
		surf.setVLimits("0", "2*pi");
		surf.setConstants("thStart", thetaStart, "thEnd", thetaEnd);
		surf.addConstants("r1", radius1, "r2", radius2);
		surf.setuSubdivs(loopDivs);
		surf.setvSubdivs(sideDivs);
		
		surfaces = new HashMap<Integer, ParametricSurface>(1);
		
		surfaces.put(BODY, surf);
		
		// Thickness is capped at radius2, so for non-negative thickness innerRad lies between 0
		// and radius2; radius2 = 1 with thickness 0.25 gives 0.75, and thickness 0 gives radius2
		// and no inner tube.
		double innerRad = radius2 - Math.min(thickness, radius2);
		if(innerRad < radius2)
		{
			surf = new ParametricSurface(
				ParametricSurface.SurfaceType.CYLINDRICAL,
				"r1 + r2*cos(v)",
				"r2 *sin(v)",
				"u");
			surf.setULimits("thStart", "thEnd");
			surf.setVLimits("0", "2*pi");
			surf.setConstants("thStart", thetaStart, "thEnd", thetaEnd);
			surf.addConstants("r1", radius1, "r2", innerRad);
			surf.setuSubdivs(loopDivs);
			surf.setvSubdivs(sideDivs);
			// Flipped so the inner tube faces the opposite way from the outer tube.
			surf.setFlipNormals(true);
			
			surfaces.put(INNER_BODY, surf);
		}
		
		double tol = 0.0000000001;
		// d counts turns in the sweep: 0 to pi gives 0.5 and gets caps, 0 to 2*pi gives 1 and gets
		// none.
		double d = Math.abs(thetaEnd - thetaStart)/(2*Math.PI);
		
		// End caps are only needed when the sweep is not a whole number of turns.
		if(Math.abs(d - Math.round(d)) > tol)
		{
			surf = new ParametricSurface(
				ParametricSurface.SurfaceType.CYLINDRICAL,
				"r1 + u*cos(v)",
				"u*sin(v)",
				"th");
			surf.setDerivatives("u", "cos(v)", "sin(v)", "0");
			surf.setDerivatives("v", "-sin(v)", "cos(v)", "0");
			// Each cap is a ring at a fixed angle, with u running from the inner radius out to r2;
			// thickness of radius2 or more makes inner 0 and the cap a full disk.
			surf.setULimits("inner", "r2");
			surf.setVLimits("0", "2*pi");
			surf.setConstants("th", thetaStart, "inner", innerRad);
			surf.addConstants("r1", radius1, "r2", radius2);
			surf.setuSubdivs(radDivs);
			surf.setvSubdivs(sideDivs);
			
			surfaces.put(FRONT, surf);
			
			surf = new ParametricSurface(
				ParametricSurface.SurfaceType.CYLINDRICAL,
				"r1 + u*cos(v)",
				"u*sin(v)",
				"th");
			surf.setDerivatives("u", "cos(v)", "sin(v)", "0");
			surf.setDerivatives("v", "-sin(v)", "cos(v)", "0");
			surf.setULimits("inner", "r2");
			surf.setVLimits("0", "2*pi");
			surf.setConstants("th", thetaEnd, "inner", innerRad);
			surf.addConstants("r1", radius1, "r2", radius2);
			surf.setuSubdivs(radDivs);
			surf.setvSubdivs(sideDivs);
			// Flipped so the cap at thetaEnd faces the opposite way from the cap at thetaStart.
			surf.setFlipNormals(true);
			
			surfaces.put(BACK, surf);
		}
	}
}
