/*
 * Models a hollow conic shell centred on y = 0 with height h. Its outer wall runs from radius r at
 * the bottom to topRadius at the top, it has a wall thickness measured inward, and it spans an
 * angle theta. It provides a cached ConicSector primitive, its parameters, lengths, scaling,
 * volume, a triangle mesh and splitting along R, Theta or height. Each supported split returns a
 * smaller ConicSectorGroup. The no-argument generateVertices and generateFaces derive the same N
 * from theta, and the face indices depend on the vertex layout, so explicit calls must pass
 * matching N.
 */
package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.ConicSector;
import seldetro.j3d.Primitive;

import utils.Java3DUtils;

public class ConicSectorGroup extends ConeGroup {

	
	/**
	 * topRadius is the top radius, r is the bottom radius, thickness
	 * is the thickness in r, and theta is the length in theta
	 */
	protected double topRadius;
	/**
	 * Inner radii follow from this: r - thickness at the bottom and topRadius - thickness at the
	 * top.
	 */
	protected double thickness;
	/**
	 * Angle in radians; exactly 2π marks a closed ring, which has no flat end caps.
	 */
	protected double theta;
	private ConicSector j3dConicSector;
	
	
	public ConicSectorGroup(String name) {
		super(name);
		topRadius = 0.5;
		thickness = 0.5;
		theta = Math.PI/2;
	}
	
	public ConicSectorGroup(double topRadius, double bottomRadius, double thickness, double height, String name)
	{
		super(bottomRadius, height, name);
		this.thickness = thickness;
		this.topRadius = topRadius;
		this.theta = 2*Math.PI;
	}
	
	public ConicSectorGroup(double topRadius, double bottomRadius, double thickness, double height, double theta, String name)
	{
		super(bottomRadius, height, name);
		this.thickness = thickness;
		this.topRadius = topRadius;
		this.theta = theta;
	}
	
	@Override
	public Primitive getPrimitive() {
		if (j3dConicSector == null) {
			// Built once and reused; each part from getShape up to the first null gets the
			// standard permissions.
			j3dConicSector = new ConicSector((float) topRadius, (float) r, (float) thickness, (float) h, (float) theta, null);
			Shape3D shapePart = null;
			int partNum = 0;
			while ((shapePart = j3dConicSector.getShape(partNum++)) != null)
			{
				Java3DUtils.setStandardPermissions(shapePart);
				Java3DUtils.setStandardPermissions(shapePart.getAppearance());				
			}
		}
		return j3dConicSector;
	}
	
	@Override
	public HashMap<String, Double> getShapeParams() {
		HashMap<String, Double> shapeParams = super.getShapeParams();
		shapeParams.put("r", r);
		shapeParams.put("h", h);
		shapeParams.put("thickness", thickness);
		shapeParams.put("topRadius", topRadius);
		shapeParams.put("theta", theta);		
		return shapeParams;
	}
	
	@Override
	public boolean isSplittable(String dir) {
		if (dir.equalsIgnoreCase("R")) 
			return true;
		else if (dir.equalsIgnoreCase("Theta")) 
			return true;
		else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height"))
			return true;
		return false;
	}
	
	@Override
	public double getLength(String dir) {
		if (dir.equalsIgnoreCase("R")) 
			return thickness;
		else if (dir.equalsIgnoreCase("Theta")) 
			return theta;
		else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height"))
			return h;
		else System.out.println("Can't evaluate length in direction: " + dir);
		return 0;
	}
	
	@Override
	public void setScale(double scaleFactor) {
		r *= scaleFactor;
		topRadius *= scaleFactor;
		thickness *= scaleFactor;
		h *= scaleFactor;
	}
	
	@Override
	public void setScale(Vector3d scaleFactors) {
		r *= scaleFactors.x;
		topRadius *= scaleFactors.x;
		thickness *= scaleFactors.x;
		h *= scaleFactors.y;
	}
	
	@Override
	public PrimitiveGroup split(String dir, double startPos, double endPos, String name) {
		Transform3D trans = new Transform3D();
		if (dir.equalsIgnoreCase("R")) {
			
			// R positions run outward from the inner wall, so both outer radii become the inner
			// radius plus endPos. With r=3, topRadius=2 and thickness=1, a split 0..0.5 gives
			// outer radii 2.5 and 1.5 and keeps the original inner wall.
			ConicSectorGroup newConicSectorGroup = new ConicSectorGroup(topRadius - thickness + endPos, r - thickness + endPos, endPos - startPos, h, theta, name);
			return newConicSectorGroup;
		}
		else if (dir.equalsIgnoreCase("Theta")) 
		{
			// the split keeps the radii and spans endPos - startPos in theta
			ConicSectorGroup newConicSectorGroup = new ConicSectorGroup(topRadius, r, thickness, h, endPos-startPos, name);
			// The piece is built starting at angle 0 and then rotated about y by startPos to sit
			// in place.
			trans.rotY(startPos);
			newConicSectorGroup.setTransform(trans);
			
			return newConicSectorGroup;
			
			
		}
		else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height"))
		{		
			// The outer radius is interpolated linearly from r at position 0 to topRadius at h.
			// Thickness is kept, so the inner wall moves with it.
			double newTopRadius = endPos / h * topRadius + (1-endPos/h) * r;
			double newBottomRadius = startPos / h * topRadius + (1-startPos/h) * r;
			double newHeight = endPos - startPos;

			
			ConicSectorGroup newConicSectorGroup = 
				new ConicSectorGroup(newTopRadius, newBottomRadius, thickness, newHeight, theta, name);
			
			// translate the sector so that it is in the right position.  The only real
			// way to do this is to translate it based on the 'center of mass' of the sector
			// in y
			double ctrOfMass = (startPos + endPos) / 2;
	
			// The shift runs from the original centre to the slice centre; with h=4, a slice 1..2
			// gives 1.5 - 2 = -0.5.
			Vector3d translation = new Vector3d(0,0,0);
			translation.y = ctrOfMass - h/2;
			trans.set(translation);
			
			newConicSectorGroup.setTransform(trans);
						
			return newConicSectorGroup;
	
		}
		else System.out.println("Can't split in direction: " + dir);
		return null;
	}

	@Override
	/**
	 * by default use increments of PI/8
	 */
	public Point3d[] generateVertices() {
		double thetaSpace = Math.PI / 8;
		// One step per π/8, rounded and at least 1: a full ring gives 16 and a quarter turn gives
		// 4.
		int N = (int) Math.round(theta / thetaSpace);
		if (N < 1)
			N = 1;
		return generateVertices(N);
	}
	

	@Override
	public Point3d[] generateVertices(int N) {
		Point3d[] pts;
		
		double innerR = r - thickness;
		double topOffset = r - topRadius;
		
		// This is an exact 2π test. Any other theta keeps the start and end angles as separate
		// edges, which need N+1 vertices per edge instead of N.
		boolean sidesExist = true;
		if (this.theta == 2 * Math.PI)
			sidesExist = false;
		
		// When innerR equals topOffset, the inner top radius topRadius - thickness is zero. The
		// inner top edge is then replaced by one top-centre point at index 3*vertPerEdge.
		int vertPerEdge;
		if (sidesExist)
			vertPerEdge = N+1;
		else vertPerEdge = N;
		
		// if top & bottom have same dimensions then only
		// need 3 * vertPerEdge + 1
		if (innerR == topOffset)
			pts = new Point3d[3 * vertPerEdge + 1];
		else 
			pts = new Point3d[4 * vertPerEdge];
		
		
		// outer bottom, outer top, inner bottom and inner top edges
		double thetaSpace = this.theta / N;
		// Edges are stored in blocks of vertPerEdge: outer bottom, outer top, inner bottom, inner
		// top. The local theta is the step angle and hides the field. For theta=π/2 and N=4 this
		// gives 5 vertices per edge and 20 points, or 16 with the centre point.
		for (int i = 0; i < vertPerEdge; i++) {
			double theta = i * thetaSpace;
			double cos = Math.cos(theta);
			double sin = -Math.sin(theta);
			
			pts[i] = new Point3d(r*cos, -h/2, r*sin);
			pts[i + vertPerEdge] = new Point3d((r-topOffset)*cos, h/2, (r-topOffset)*sin);
			pts[i + 2 * vertPerEdge] = new Point3d(innerR*cos, -h/2, innerR*sin);
			
			if (innerR != topOffset)
				pts[i + 3 * vertPerEdge] = new Point3d((innerR-topOffset)*cos, h/2, (innerR-topOffset)*sin);
		}
		if (innerR == topOffset)
			pts[3 * vertPerEdge] = new Point3d(0, h/2, 0);
		
		return pts;
	}

	
	@Override
	public Point3i[] generateFaces() {
		// by default use increments of PI/8
		double thetaSpace = Math.PI / 8;
		int N = (int) Math.round(theta / thetaSpace);
		if (N < 1)
			N = 1;
		return generateFaces(N);
	}
	
	@Override
	public Point3i[] generateFaces(int N) {
		Point3i[] tris;
		
		boolean sidesExist = true;
		if (theta == 2 * Math.PI)
			sidesExist = false;
		
		int numFacePerSeg;
		// Same test as generateVertices: the inner top edge collapses to the top centre point.
		boolean topCentrePoint = (r - thickness == r - topRadius);
		// With a zero inner top radius the inner wall and top face share the top centre point,
		// needing 6 triangles per segment instead of 8.
		if (topCentrePoint)
			numFacePerSeg = 6;
		else 
			numFacePerSeg = 8;
		
		int vertPerEdge;
		if (sidesExist)
		{
			// Open sectors need four extra triangles for the flat end caps, two at each end angle.
			tris = new Point3i[N * numFacePerSeg + 4]; 
			vertPerEdge = N+1;
		}
		else 
		{
			tris = new Point3i[N * numFacePerSeg]; 
			vertPerEdge = N;
		}

		// Each step fills its block: slots 0-1 outer wall, 2-3 bottom face, then 4-5 inner wall
		// and 6-7 top face. With the centre point, slot 4 instead joins the inner bottom edge to
		// the centre and slot 5 fans the top face to it. Open sectors run all N steps here; closed
		// ones cover steps 0..N-2.
		for (int i = 0; i < vertPerEdge - 1; i++) {
			tris[i * numFacePerSeg] = new Point3i(i, i+vertPerEdge + 1, i + vertPerEdge);
			tris[i * numFacePerSeg + 1] = new Point3i(i+vertPerEdge + 1, i, i+1);
			
			tris[i * numFacePerSeg + 2] = new Point3i(i + 2 * vertPerEdge, i+1, i);
			tris[i * numFacePerSeg + 3] = new Point3i(i + 1, i+2*vertPerEdge, i+2*vertPerEdge+1);
			
			if (!topCentrePoint) // inner wall
			{
				tris[i * numFacePerSeg + 4] = new Point3i(i + 3 * vertPerEdge, i + 2*vertPerEdge + 1, i + 2 * vertPerEdge);
				tris[i * numFacePerSeg + 5] = new Point3i(i + 2*vertPerEdge + 1, i + 3 * vertPerEdge, i + 3*vertPerEdge + 1);
			}
			else // top center point exists
				tris[i * numFacePerSeg + 4] = new Point3i(3 * vertPerEdge, i + 2*vertPerEdge + 1, i + 2 * vertPerEdge);
			
			if (!topCentrePoint) // top face 
			{
				tris[i * numFacePerSeg + 6] = new Point3i(i + vertPerEdge, i + 3 * vertPerEdge + 1, i + 3*vertPerEdge);
				tris[i * numFacePerSeg + 7] = new Point3i(i + 3 * vertPerEdge + 1, i + vertPerEdge, i+ vertPerEdge + 1);
			}
			else // top center point exists
				tris[i * numFacePerSeg + 5] = new Point3i(3 * vertPerEdge, i + vertPerEdge, i + vertPerEdge + 1);
		}
		if (sidesExist)
		{
			// The start-angle cap uses indices 0, vertPerEdge, 2*vertPerEdge and 3*vertPerEdge,
			// the last being either the inner top start or the centre point. The end-angle cap
			// uses the last index of each edge.
			tris[N * numFacePerSeg] = new Point3i(2*vertPerEdge, vertPerEdge, 3*vertPerEdge);
			tris[N * numFacePerSeg + 1] = new Point3i(vertPerEdge, 2 * vertPerEdge, 0);
			
			if (topCentrePoint) // inner point exists at center of top face
				tris[N * numFacePerSeg + 2] = new Point3i(2*vertPerEdge - 1, 3*vertPerEdge - 1, 3 * vertPerEdge);
			else 
				tris[N * numFacePerSeg + 2] = new Point3i(2*vertPerEdge - 1, 3*vertPerEdge - 1, 4 * vertPerEdge - 1);
			tris[N * numFacePerSeg + 3] = new Point3i(3*vertPerEdge - 1, 2 * vertPerEdge - 1, vertPerEdge - 1);			
		}
		else 
		{
			// Closed ring: the final step, joining index N-1 back to 0 on each edge, fills block
			// N-1 in the same slot order as the loop, with 3*N as the centre point when it exists.
			tris[(N-1) * numFacePerSeg] = new Point3i(2*N-1, 0, N);
			tris[(N-1) * numFacePerSeg + 1] = new Point3i(0, 2*N-1, N-1);

			
			
			tris[(N-1) * numFacePerSeg + 2] = new Point3i(N-1, 2*N, 0);
			tris[(N-1) * numFacePerSeg + 3] = new Point3i(2*N, N-1, 3*N-1);	
			if (topCentrePoint) // inner point exists
				tris[(N-1) * numFacePerSeg + 4] = new Point3i(3*N-1, 3*N, 2*N);	
			else 
			{
				tris[(N-1) * numFacePerSeg + 4] = new Point3i(3*N-1, 3*N, 2*N);	
				tris[(N-1) * numFacePerSeg + 5] = new Point3i(3*N, 3*N-1, 4*N-1);	
			}
			if (topCentrePoint) // inner point exists
				tris[(N-1) * numFacePerSeg + 5] = new Point3i(N, 3*N, 2*N-1);
			else 
			{
				tris[(N-1) * numFacePerSeg + 6] = new Point3i(4*N-1, N, 3*N);
				tris[(N-1) * numFacePerSeg + 7] = new Point3i(N, 4*N-1, 2*N-1);	
			}
		}
		return tris;
	}
	
	@Override
	public PrimitiveGroup clone() {
		return new ConicSectorGroup(topRadius, r, thickness, h, theta, getName());
	}

	@Override
	public double getVolume() {
		// Outer frustum minus the inner one, scaled by the fraction of a turn. With r=topRadius=2,
		// thickness=1, h=1 and theta=π this gives (4π - π)/2 = 1.5π.
		double outerVol = Math.PI * h / 3.0 * (r*r + r*topRadius + topRadius*topRadius);
		double r1 = r - thickness;
		double r2 = topRadius - thickness;
		double innerVol = Math.PI * h / 3.0 * (r1*r1 + r1*r2 + r2*r2);
		return (theta / (2*Math.PI)) * Math.abs(outerVol - innerVol);
	}	
}
