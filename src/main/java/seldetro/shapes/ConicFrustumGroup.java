/*
 * Represents a conic frustum centred on y = 0, with the inherited r as bottom radius, topR as top
 * radius and h as height. It provides a cached ConicFrustum primitive, a parameter map, scaling,
 * volume, a triangle mesh and splitting. A radial split from the axis yields a smaller frustum or,
 * once the wall would meet the axis, a cone aligned to the base. A radial split away from the axis
 * yields a ConicSectorGroup shell, and a height split yields a translated frustum slice.
 * generateVertices and generateFaces share one vertex layout and must be given the same N.
 */
package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.ConicFrustum;
import seldetro.j3d.Primitive;

import utils.Java3DUtils;

public class ConicFrustumGroup extends ConeGroup {
	
	/**
	 * Radius of the top face at y = h/2; the name-only constructor sets it to 0.5.
	 */
	protected double topR;
	private ConicFrustum j3dConicFrustum;
	
	public ConicFrustumGroup(String name) {
		super(name);
		topR = 0.5;
	}
	
	public ConicFrustumGroup(double topRadius, double bottomRadius, double height, String name)
	{
		super(bottomRadius, height, name);
		topR = topRadius;
	}
	
	@Override
	public Primitive getPrimitive() {
		// Built once from the current dimensions and then reused; each part from getShape up to
		// the first null gets the standard permissions on both the shape and its appearance.
		if (j3dConicFrustum == null) {
			j3dConicFrustum = new ConicFrustum((float) topR, (float) r, (float) h, null);
			
			Shape3D shapePart = null;
			int partNum = 0;
			while ((shapePart = j3dConicFrustum.getShape(partNum++)) != null)
			{
				Java3DUtils.setStandardPermissions(shapePart);
				Java3DUtils.setStandardPermissions(shapePart.getAppearance());				
			}
		}
		return j3dConicFrustum;
	}
	
	@Override
	public HashMap<String, Double> getShapeParams() {
		HashMap<String, Double> shapeParams = super.getShapeParams();
		shapeParams.put("r", r);
		shapeParams.put("h", h);
		shapeParams.put("topR", topR);
		shapeParams.put("theta", Math.PI * 2);
		return shapeParams;
	}
	
	
	@Override
	public boolean isSplittable(String dir) {
		// Theta is refused, since only the ConicSectorGroup produced by a radial split can be cut
		// by angle.
		if (dir.equalsIgnoreCase("R")) {
			return true;
		}
		else if (dir.equalsIgnoreCase("Theta")) 
			return false;
		else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height"))
			return true;
		return false;
	}
	
	@Override
	public void setScale(double scaleFactor) {
		r *= scaleFactor;
		topR *= scaleFactor;
		h *= scaleFactor;
	}
	
	@Override
	public void setScale(Vector3d scaleFactors) {
		r *= scaleFactors.x;
		topR *= scaleFactors.x;
		h *= scaleFactors.y;
	}
	
	@Override
	public PrimitiveGroup split(String dir, double startPos, double endPos, String name) {
		double splitLength = endPos - startPos;
		Transform3D trans = new Transform3D();
		if (dir.equalsIgnoreCase("R")) {
			// thresh is how far the top edge sits inside the bottom edge. Radial positions run out
			// from the axis, so a piece starting at 0 keeps the wall slope and its top radius is
			// endPos - thresh.
			double thresh = r - topR;
			if (startPos == 0) {
				double newTopR = topR - (r - endPos);
				if (newTopR <= 0 ) {
					// the split piece comes to a point, so it is rebuilt as a cone
					
					double splitH = h * endPos / (endPos - newTopR);
					// The shrunken wall meets the axis at splitH = h*endPos/thresh. With r=2,
					// topR=1, h=4 and endPos 0.5, newTopR is -0.5 and splitH is 2; the shift of 1
					// - 2 = -1 keeps the cone's base at y = -h/2.
					ConeGroup newConeGroup = new ConeGroup(endPos, splitH, name);
					
					double ctrOfMass = splitH / 2;
		
					Vector3d translation = new Vector3d(0,0,0);
					translation.y = ctrOfMass - h/2;
					trans.set(translation);
					
					newConeGroup.setTransform(trans);
					
					return newConeGroup;
				}
				else {
					ConicFrustumGroup newConicFrustumGroup = new ConicFrustumGroup(newTopR, endPos, h, name);
					return newConicFrustumGroup;
				}
			}
			else if (startPos >= thresh) {
				// The shell's inner top radius works out to startPos - thresh. Below thresh it
				// would be negative, so that case prints a hint and returns null.
				double topOffset = r - topR;
				ConicSectorGroup newConicSectorGroup = new ConicSectorGroup(endPos - topOffset, endPos, endPos - startPos, h, name);
				return newConicSectorGroup;
			}
			else {
				System.out.println("Error: Add one more split at R = " + thresh);
				return null;
			}
		}
		else if (dir.equalsIgnoreCase("Theta")) 
		{
			System.out.println("Can't split in theta direction, split in R direction first");
			return null;
		}
		else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height"))
		{
			// this calculates the weighted radius based on the split

			double bottomR = topR + (r - topR) * (h - startPos) / h; // new bottom radius
			double topRadius = topR + (r - topR) * (h - endPos) / h; // new top radius
			ConicFrustumGroup newConicFrustumGroup = 
				new ConicFrustumGroup(topRadius, bottomR, splitLength, name);
			
			// translate the cone so that it is in the right position.  The only real
			// way to do this is to translate it based on the 'center of mass' of the cone
			// in y
			double ctrOfMass = (startPos + endPos) / 2;
	
			// Height positions run up from the base and radii are interpolated linearly. With r=2,
			// topR=1, h=4, a slice from 1 to 3 gets radii 1.75 and 1.25 and a shift of 2 - 2 = 0.
			Vector3d translation = new Vector3d(0,0,0);
			translation.y = ctrOfMass - h/2;
			trans.set(translation);
			
			newConicFrustumGroup.setTransform(trans);
						
			return newConicFrustumGroup;
	
		}
		else System.out.println("Can't split in direction: " + dir);
		return null;
	}


	@Override
	public Point3d[] generateVertices(int N) {
		// Bottom ring at indices 0..N-1, top ring at N..2N-1 at the same angles, bottom centre at
		// 2N and top centre at 2N+1.
		Point3d[] pts = new Point3d[2 * N + 2];
		
		for (int i = 0; i < N; i++) {
			double cos = Math.cos(Math.PI*2 * i / N);
			double sin = -Math.sin(Math.PI*2 * i / N);
			pts[i] = new Point3d(r*cos, -h/2, r*sin);
			pts[i+N] = new Point3d(topR*cos, h/2, topR*sin);
		}
		pts[2*N] = new Point3d(0, -h/2,0);
		pts[2*N + 1] = new Point3d(0, h/2,0);
		return pts;
	}


	@Override
	public Point3i[] generateFaces(int N) {
		// Four triangles per angular step: bottom cap, two side triangles and top cap. The last
		// step, joining index N-1 back to 0, is written after the loop.
		Point3i[] tris = new Point3i[N*4];
		for (int i = 0; i < N-1; i++) {
			tris[i*4] = new Point3i(i+1, i, 2*N);
			tris[i*4 + 1] = new Point3i(i+1, N+i, i);
			tris[i*4+2] = new Point3i(N+i, i+1, N+i+1);
			tris[i*4 + 3] = new Point3i(N+i, N+i+1, 2*N+1);
		}
		tris[N*4 - 4] = new Point3i(0, N-1, 2*N);
		tris[N*4 - 3] = new Point3i(0, 2*N-1, N-1);
		tris[N*4 - 2] = new Point3i(2*N-1, 0, N);
		tris[N*4 - 1] = new Point3i(2*N-1, N, 2*N+1);
		return tris;
	}
	
	@Override
	public PrimitiveGroup clone() {
		return new ConicFrustumGroup(topR, r, h, getName());
	}
	
	@Override
	public double getVolume() {
		// With r=2, topR=1 and h=3 this gives π(4+2+1) = 7π.
		return Math.PI * h / 3.0 * (r*r + r*topR + topR*topR);
	}


}
