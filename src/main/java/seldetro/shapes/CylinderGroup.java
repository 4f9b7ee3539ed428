/*
 * Represents a solid cylinder of radius r and height h centred on y = 0. It provides a cached
 * Cylinder primitive, a parameter map, scaling, volume, a triangle mesh and splitting. A radial
 * split gives a smaller cylinder when it starts at the axis, or an ExtrudedRingGroup elsewhere. An
 * angular split gives a rotated ExtrudedFanGroup, and a height split gives a shorter, translated
 * cylinder. generateVertices and generateFaces share one vertex layout and must get the same N.
 */
package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.Cylinder;
import seldetro.j3d.Primitive;

import utils.Java3DUtils;

public class CylinderGroup extends RotaryShapeGroup {
	protected double r; // all objects in group are cylinders with height h and radius r
	protected double h;
	private Cylinder j3dCylinder;

	
	public CylinderGroup(String name) {
		h = 1;
		r = 1;
		setName(name);
		transform = new Transform3D();
	}


	public CylinderGroup(double radius, double height, String name) {
		setName(name);
		r = radius;
		h = height;
		transform = new Transform3D();
	}
	
	
	
	@Override
	public Primitive getPrimitive() {
		// Built once and reused; each part from getShape up to the first null gets the standard
		// permissions.
		if (j3dCylinder == null) {
			j3dCylinder = new Cylinder((float) r, (float) h, null);
			Shape3D shapePart = null;
			int partNum = 0;
			while ((shapePart = j3dCylinder.getShape(partNum++)) != null)
			{
				Java3DUtils.setStandardPermissions(shapePart);
				Java3DUtils.setStandardPermissions(shapePart.getAppearance());				
			}
		}
		return j3dCylinder;
	}
	
	@Override
	public HashMap<String, Double> getShapeParams() {
		HashMap<String, Double> shapeParams = super.getShapeParams();
		shapeParams.put("r", r);
		shapeParams.put("h", h);
		shapeParams.put("theta", Math.PI * 2);
		return shapeParams;
	}
	
	@Override
	public boolean isSplittable(String dir) {
		if (dir.equalsIgnoreCase("R")) {
			return true;
		}
		else if (dir.equalsIgnoreCase("Theta"))
			return true;
		else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height"))
			return true;
		return false;
	}
	
	@Override
	public double getLength(String dir) {
		if (dir.equalsIgnoreCase("R")) 
			return r;
		else if (dir.equalsIgnoreCase("Theta")) 
			return Math.PI * 2;
		else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height"))
			return h;
		else System.out.println("Can't evaluate length in direction: " + dir);
		return 0;
	}
	
	@Override
	public void setScale(double scaleFactor) {
		r *= scaleFactor;
		h *= scaleFactor;
	}
	
	@Override
	public void setScale(Vector3d scaleFactors) {
		r *= scaleFactors.x;
		h *= scaleFactors.y;
	}
	
	@Override
	public PrimitiveGroup split(String dir, double startPos, double endPos, String name) {
		
		double newLength = endPos - startPos;
		Transform3D trans = new Transform3D();
		if (dir.equalsIgnoreCase("R")) {
			
			// check if the first split is starting at 0, if so
			// than reconstruct it as a cylinder
			if (startPos == 0) {
				// Starting at the axis the piece is solid, so newLength equals endPos and becomes
				// the radius.
				CylinderGroup newCylinderGroup = new CylinderGroup(newLength, h, name);
				return newCylinderGroup;
			}
			else {
				// Away from the axis the piece is hollow; it is built from endPos, startPos and
				// the full height.
				ExtrudedRingGroup newRingGroup = new ExtrudedRingGroup(endPos, startPos, h, name);
				return newRingGroup;
			}
		}
		else if (dir.equalsIgnoreCase("Theta")) 
		{
			
			ExtrudedFanGroup newFanGroup = new ExtrudedFanGroup(r, h, newLength, name);
			// Built starting at angle 0 with the full radius, then rotated about y by startPos.
			trans.rotY(startPos);
			newFanGroup.setTransform(trans);
			
			return newFanGroup;
			
		}
		else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height"))
		{
			// creates a new primitive group based on the cylinder group
			CylinderGroup newCylinderGroup = new CylinderGroup(r, newLength, name);
			
			// translate the cylinder so that it is in the right position.  The only real
			// way to do this is to translate it based on the 'center of mass' of the cylinder
			// in y
			double ctrOfMass = (startPos + endPos) / 2;
	
			// Shift from the centre to the slice centre; with h=4, a slice 1..2 gives 1.5 - 2 =
			// -0.5.
			Vector3d translation = new Vector3d(0,0,0);
			translation.y = ctrOfMass - h/2;
			trans.set(translation);
			
			newCylinderGroup.setTransform(trans);
						
			return newCylinderGroup;
	
		}
		else System.out.println("Can't split in direction: " + dir);
		return null;
	}


	@Override
	/**
	 * by default use increments of PI/8
	 */
	public Point3d[] generateVertices() {
		// 16 steps of π/8 make one full turn.
		int N = 16;
		return generateVertices(N);
	}
	public Point3d[] generateVertices(int N) {
		// Top ring at 0..N-1, top centre at N, bottom ring at N+1..2N and bottom centre at 2N+1;
		// unlike ConicFrustumGroup, the top ring comes first.
		Point3d[] pts = new Point3d[N*2+2];
		for (int i = 0; i < N; i++) {
			double x = r * Math.cos(Math.PI*2 * i / N);
			double z = -r * Math.sin(Math.PI*2 * i / N);
			pts[i] = new Point3d(x, h / 2, z);
			pts[i + N + 1] = new Point3d(x, -h / 2, z);
		}
		pts[N] = new Point3d(0, h / 2, 0);
		pts[2*N + 1] = new Point3d(0, -h / 2, 0);
		return pts;
	}
	
	@Override
	/**
	 * by default use increments of PI/8
	 */
	public Point3i[] generateFaces() {
		int N = 16;
		return generateFaces(N);
	}
	
	public Point3i[] generateFaces(int N) {
		// Four triangles per step: top cap around N, bottom cap around 2N+1 and two side
		// triangles. The last step, wrapping back to indices 0 and N+1, is written after the loop.
		Point3i[] tris = new Point3i[N*4];
		
		for (int i = 0; i < N-1; i++) {
			tris[i*4] = new Point3i(N, i+1, i);
			tris[i*4 + 1] = new Point3i(2*N+1, N+1+i, N+2+i);
			tris[i*4+2] = new Point3i(N+i+1, i+1,N+2+i);
			tris[i*4 + 3] = new Point3i(i+1, N+i+1, i);
		}
		tris[N*4 - 4] = new Point3i(N, 0, N-1);
		tris[N*4 - 3] = new Point3i(2*N+1, 2*N, N+1);
		tris[N*4 - 2] = new Point3i(0, 2*N, N-1);
		tris[N*4 - 1] = new Point3i(2*N, 0, N+1);
		return tris;
	}
	
	@Override
	public PrimitiveGroup clone() {
		return new CylinderGroup(r, h, getName());
	}


	@Override
	public double getVolume() {
		// With r=1 and h=2 this gives 2π.
		return Math.PI * r * r * h;
	}
}
