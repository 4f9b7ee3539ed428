/*
 * Builds a tapered wedge between angle 0 and angle theta, centred vertically from y = -height/2 to
 * y = height/2, as a set of parametric surfaces stored in the inherited surfaces map under face
 * keys. Each constructor creates one ParametricSurface per face and gives it coordinate
 * expressions, parameter limits, named constants and subdivision counts before storing it. The
 * front face lies at angle 0 and the back face at angle theta, and flat bilinear patches close the
 * bottom, top and outer side. The second constructor makes the walls hollow with a given thickness
 * and adds an inner face.
 */
package seldetro.newj3d;

import java.util.HashMap;

public class TetrahedronFactory extends GeometryFactory
{
	/**
	 * Builds the solid wedge: front, back, bottom and right faces always, and a top face only when
	 * topR1 is positive; r1 is used as a divisor for the back and top radii, so it must be
	 * nonzero.
	 */
	public TetrahedronFactory(double r1, double topR1, double r2,
			double theta, double height,
			int rDivs, int hDivs, int thDivs)
	{

		surfaces = new HashMap<Integer, ParametricSurface>(4);
		
		ParametricSurface surf;
		
		// Front surface.
		surf = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
			"u", "v - h/2", "0");
		// The upper u limit runs linearly in v from constant r2 (the r1 argument) at v = 0 to
		// constant r1 (topR1) at v = h; with r1 = 2 and topR1 = 1 the front edge is 2 long at the
		// bottom and 1.5 halfway up.
		surf.setULimits("0", "r1*v/h + r2*(h-v)/h");
		surf.setVLimits("0", "h");
		surf.setConstants("r1", topR1, "r2", r1, "h", height);
		surf.setFirstAxis("v");
		surf.setuSubdivs(rDivs);
		surf.setvSubdivs(hDivs);
		surfaces.put(FRONT, surf);
		
		// Back surface.
		surf = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
			"u*cos(th)", "v - h/2", "u*sin(th)");
		surf.setULimits("0", "r1*v/h + r2*(h-v)/h");
		surf.setVLimits("0", "h");
		// The back edge runs from r2 at the bottom to r2*topR1/r1 at the top, so it tapers in the
		// same ratio as the front; r1 = 2, topR1 = 1 and r2 = 4 give a back top radius of 2.
		surf.setConstants("r1", r2*topR1/r1, "r2", r2, "h", height);
		surf.addConstants("th", theta);
		surf.setFirstAxis("v");
		// Flipped so the back face is oriented opposite to the front face.
		surf.setFlipNormals(true);
		surf.setuSubdivs(rDivs);
		surf.setvSubdivs(hDivs);
		surfaces.put(BACK, surf);

		// Bottom surface.
		surf = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
			"(u*x1+(1-u)*x2)*v + (u*x3+(1-u)*x4)*(1-v)",
			"(u*y1+(1-u)*y2)*v + (u*y3+(1-u)*y4)*(1-v)",
			"(u*z1+(1-u)*z2)*v + (u*z3+(1-u)*z4)*(1-v)"
		);
		// The patch blends four corners bilinearly: u = 1, v = 1 gives point 1, u = 0, v = 1 point
		// 2, u = 1, v = 0 point 3 and u = 0, v = 0 point 4, and the derivatives are given as
		// constant expressions of the corner coordinates.
		surf.setDerivatives("u", "x2 - x1", "y2 - y1", "z2-z1");
		surf.setDerivatives("v", "x3-x1", "y3-y1", "z3-z1");
		surf.setULimits("0", "1");
		surf.setVLimits("0", "1");
		// Points 3 and 4 both sit on the axis, so the bottom patch collapses to the triangle
		// between the axis and the outer front and back corners at y = -height/2.
		surf.setConstants("x1", r1,
			"x2", r2*Math.cos(theta), "x3", 0D, "x4", 0D);
		surf.addConstants("y1", -height/2D, "y2", -height/2D,
			"y3", -height/2D, "y4", -height/2D);
		surf.addConstants("z1", 0D,
			"z2", r2*Math.sin(theta), "z3", 0D, "z4", 0D);
		surf.setFlipNormals(true);
		// u runs between the front and back corners and takes thDivs, while v runs toward the axis
		// and takes rDivs.
		surf.setuSubdivs(thDivs);
		surf.setvSubdivs(rDivs);
		surfaces.put(BOTTOM, surf);
		
		// Top surface.
		if(topR1 > 0)
		{
			// Created only when topR1 is positive; with topR1 at 0 the front and back edges shrink
			// to the axis at the top, leaving no top area.
			surf = new ParametricSurface(
				ParametricSurface.SurfaceType.CARTESIAN,
				"(u*x1+(1-u)*x2)*v + (u*x3+(1-u)*x4)*(1-v)",
				"(u*y1+(1-u)*y2)*v + (u*y3+(1-u)*y4)*(1-v)",
				"(u*z1+(1-u)*z2)*v + (u*z3+(1-u)*z4)*(1-v)");
			surf.setDerivatives("u", "x2 - x1", "y2 - y1", "z2-z1");
			surf.setDerivatives("v", "x3-x1", "y3-y1", "z3-z1");
			surf.setULimits("0", "1");
			surf.setVLimits("0", "1");
			surf.setConstants("x1", topR1, "x2", r2*topR1/r1*Math.cos(theta),
				"x3", 0D, "x4", 0D);
			surf.addConstants("y1", height/2D, "y2", height/2D,
				"y3", height/2D, "y4", height/2D);
			surf.addConstants("z1", 0D, "z2", r2*topR1/r1*Math.sin(theta),
				"z3", 0D, "z4", 0D);
			surf.setuSubdivs(thDivs);
			surf.setvSubdivs(rDivs);
			surfaces.put(TOP, surf);
		}
		
		// Right surface.
		surf = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
			"(u*x1+(1-u)*x2)*v + (u*x3+(1-u)*x4)*(1-v)",
			"(u*y1+(1-u)*y2)*v + (u*y3+(1-u)*y4)*(1-v)",
			"(u*z1+(1-u)*z2)*v + (u*z3+(1-u)*z4)*(1-v)");
		surf.setDerivatives("u", "x2 - x1", "y2 - y1", "z2-z1");
		surf.setDerivatives("v", "x3-x1", "y3-y1", "z3-z1");
		surf.setULimits("0", "1");
		surf.setVLimits("0", "1");
		// Points 1 and 2 are the outer bottom corners and points 3 and 4 the outer top corners, so
		// this flat patch closes the outer side of the wedge.
		surf.setConstants("x1", r1, "x2", r2*Math.cos(theta),
			"x3", topR1, "x4", r2*topR1/r1*Math.cos(theta));
		surf.addConstants("y1", -height/2D, "y2", -height/2D,
			"y3", height/2D, "y4", height/2D);
		surf.addConstants("z1", 0D, "z2", r2*Math.sin(theta),
			"z3", 0D, "z4", r2*topR1/r1*Math.sin(theta));
		surf.setuSubdivs(thDivs);
		surf.setvSubdivs(hDivs);
		surfaces.put(RIGHT, surf);
	}
	
	/**
	 * Builds the hollow wedge: every wall becomes a band of width thickness, and an inner LEFT
	 * face is added alongside TOP when topR1 is positive.
	 */
	public TetrahedronFactory(double r1, double topR1, double r2,
			double theta, double height, double thickness,
			int rDivs, int hDivs, int thDivs)
	{
		surfaces = new HashMap<Integer, ParametricSurface>(4);
		
		ParametricSurface surf;
		// Thickness is clamped to the smaller of topR1 and r1 when it exceeds either; r1 = 3,
		// topR1 = 1 and thickness 2 give 1, and with topR1 = 0 any positive thickness becomes 0.
		if((thickness>topR1)||(thickness>r1)) thickness = Math.min(topR1, r1);
		
		// Front surface.
		surf = new ParametricSurface(ParametricSurface.SurfaceType.CYLINDRICAL,
			"u", "v - h/2", "0");
		// Same tapered outer edge as the solid front face, but u covers only a strip of width
		// thick inward from it, giving a wall instead of a full face.
		surf.setULimits("r1*v/h + r2*(h-v)/h - thick",
			"r1*v/h + r2*(h-v)/h");
		surf.setVLimits("0", "h");
		surf.setConstants("r1", topR1, "r2", r1, "h", height);
		surf.addConstants("thick", thickness);
		surf.setFirstAxis("v");
		surf.setuSubdivs(rDivs);
		surf.setvSubdivs(hDivs);
		surfaces.put(FRONT, surf);
		
		// Back surface.
		surf = new ParametricSurface(ParametricSurface.SurfaceType.CYLINDRICAL,
			"u", "v - h/2", "th");
		surf.setULimits("r1*v/h + r2*(h-v)/h - thick",
			"r1*v/h + r2*(h-v)/h");
		surf.setVLimits("0", "h");
		surf.setConstants("r1", r2*topR1/r1, "r2", r2, "h", height);
		surf.addConstants("th", theta);
		// Scaling thickness by r2/r1 puts the back wall's inner bottom edge at r2*(r1 -
		// thickness)/r1, the radius used for corner 4 of the bottom band; r1 = 2, r2 = 4 and
		// thickness 0.5 give back thickness 1 and inner radius 3.
		surf.addConstants("thick", r2*thickness/r1);
		surf.setFirstAxis("v");
		surf.setFlipNormals(true);
		surf.setuSubdivs(rDivs);
		surf.setvSubdivs(hDivs);
		surfaces.put(BACK, surf);
		
		// Bottom surface.
		surf = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
			"(u*x1+(1-u)*x2)*v + (u*x3+(1-u)*x4)*(1-v)",
			"(u*y1+(1-u)*y2)*v + (u*y3+(1-u)*y4)*(1-v)",
			"(u*z1+(1-u)*z2)*v + (u*z3+(1-u)*z4)*(1-v)");
		surf.setDerivatives("u", "x2 - x1", "y2 - y1", "z2-z1");
		surf.setDerivatives("v", "x3-x1", "y3-y1", "z3-z1");
		surf.setULimits("0", "1");
		surf.setVLimits("0", "1");
		// Corners 3 and 4 now lie at the inner radius rather than on the axis, so the bottom
		// becomes a band joining the inner and outer edges of the front and back walls.
		surf.setConstants("x1", r1, "x2", r2*Math.cos(theta),
			"x3", r1 - thickness, "x4", r2*(r1 - thickness)/r1*Math.cos(theta));
		surf.addConstants("y1", -height/2D, "y2", -height/2D,
			"y3", -height/2D, "y4", -height/2D);
		surf.addConstants("z1", 0D, "z2", r2*Math.sin(theta),
			"z3", 0D, "z4", r2*(r1 - thickness)/r1*Math.sin(theta));
		surf.setFlipNormals(true);
		surf.setuSubdivs(thDivs);
		surf.setvSubdivs(rDivs);
		surfaces.put(BOTTOM, surf);
		
		// Top and upper left surfaces.
		if(topR1 > 0) {
			// Top surface.
			surf = new ParametricSurface(
				ParametricSurface.SurfaceType.CARTESIAN,
				"(u*x1+(1-u)*x2)*v + (u*x3+(1-u)*x4)*(1-v)",
				"(u*y1+(1-u)*y2)*v + (u*y3+(1-u)*y4)*(1-v)",
				"(u*z1+(1-u)*z2)*v + (u*z3+(1-u)*z4)*(1-v)");
			surf.setDerivatives("u", "x2 - x1", "y2 - y1", "z2-z1");
			surf.setDerivatives("v", "x3-x1", "y3-y1", "z3-z1");
			surf.setULimits("0", "1");
			surf.setVLimits("0", "1");
			// Inner top corners use topR1 - thickness, scaled by r2/r1 at the back, to match the
			// top ends of the front and back wall strips.
			surf.setConstants("x1", topR1, "x2",
				r2*topR1/r1*Math.cos(theta), "x3", topR1 - thickness, "x4",
				r2*(topR1 - thickness)/r1*Math.cos(theta));
			surf.addConstants("y1", height/2D, "y2", height/2D,
				"y3", height/2D, "y4", height/2D);
			surf.addConstants("z1", 0D, "z2", r2*topR1/r1*Math.sin(theta),
				"z3", 0D, "z4", r2*(topR1 - thickness)/r1*Math.sin(theta));
			surf.setuSubdivs(thDivs);
			surf.setvSubdivs(rDivs);
			surfaces.put(TOP, surf);
			
			// upper left surface.
			surf = new ParametricSurface(
				ParametricSurface.SurfaceType.CARTESIAN,
				"(u*x1+(1-u)*x2)*v + (u*x3+(1-u)*x4)*(1-v)",
				"(u*y1+(1-u)*y2)*v + (u*y3+(1-u)*y4)*(1-v)",
				"(u*z1+(1-u)*z2)*v + (u*z3+(1-u)*z4)*(1-v)");
			// Joins the inner bottom edge to the inner top edge, forming the hollow's inner wall;
			// it is flipped so it faces the opposite way from the outer right face.
			surf.setULimits("0", "1");
			surf.setVLimits("0", "1");
			surf.setConstants("x1", r1 - thickness, "x2",
				r2*(r1 - thickness)/r1*Math.cos(theta),
				"x3", topR1 - thickness,
				"x4", r2*(topR1 - thickness)/r1*Math.cos(theta));
			surf.addConstants("y1", -height/2D, "y2", -height/2D,
				"y3", height/2D, "y4", height/2D);
			surf.addConstants("z1", 0D,
				"z2", r2*(r1 - thickness)/r1*Math.sin(theta), "z3", 0D,
				"z4", r2*(topR1 - thickness)/r1*Math.sin(theta));
			surf.setFlipNormals(true);
			surf.setuSubdivs(thDivs);
			surf.setvSubdivs(hDivs);
			surfaces.put(LEFT, surf);
	
		}
		
		// Right surface.
		surf = new ParametricSurface(ParametricSurface.SurfaceType.CARTESIAN,
			"(u*x1+(1-u)*x2)*v + (u*x3+(1-u)*x4)*(1-v)",
			"(u*y1+(1-u)*y2)*v + (u*y3+(1-u)*y4)*(1-v)",
			"(u*z1+(1-u)*z2)*v + (u*z3+(1-u)*z4)*(1-v)");
		surf.setDerivatives("u", "x2 - x1", "y2 - y1", "z2-z1");
		surf.setDerivatives("v", "x3-x1", "y3-y1", "z3-z1");
		surf.setULimits("0", "1");
		surf.setVLimits("0", "1");
		// Thickness only moves inner edges, so the outer right face keeps the same corners as in
		// the solid constructor.
		surf.setConstants("x1", r1, "x2", r2*Math.cos(theta),
			"x3", topR1, "x4", r2*topR1/r1*Math.cos(theta));
		surf.addConstants("y1", -height/2D, "y2", -height/2D,
			"y3", height/2D, "y4", height/2D);
		surf.addConstants("z1", 0D, "z2", r2*Math.sin(theta),
			"z3", 0D, "z4", r2*topR1/r1*Math.sin(theta));
		surf.setuSubdivs(thDivs);
		surf.setvSubdivs(hDivs);
		surfaces.put(RIGHT, surf);
	}
}
