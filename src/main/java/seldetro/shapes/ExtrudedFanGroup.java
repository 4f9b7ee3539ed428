/*
 * Models a solid pie-slice prism of radius r and height h that sweeps theta radians about Y from
 * +X toward -Z. getPrimitive lazily builds and caches a Java 3D ExtrudedFan from these fields.
 * generateVertices and generateFaces build an indexed triangle mesh whose face indices assume the
 * vertex ordering. split cuts the fan into smaller fans, or into hollow CylindricalSectorGroup
 * pieces for radial cuts that start away from the centre; scaling comes from CylinderGroup.
 */
package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.ExtrudedFan;
import seldetro.j3d.Primitive;

import utils.Java3DUtils;

/**
 * Creates an extruded fan which starts from Theta = 0, opens up at pi/2 radians
 * along the negative Z axis (from 0 to parametrized theta).  And extends radially 
 * from 0 to radius.  It has a flat top at Y=h/2 and bottom at Y=-h/2.
 * 
 *
 */
public class ExtrudedFanGroup extends CylinderGroup {
	/**
	 * Sweep angle in radians; it also sets the segment count in the no-argument mesh generators.
	 */
	protected double theta;
	private ExtrudedFan j3dExtrudedFan;
	
	public ExtrudedFanGroup(String name) {
		super(name);
		this.theta = Math.PI/2;
	}
	
	/**
	 * @param radius
	 * @param height
	 * @param theta
	 * @param name
	 */
	public ExtrudedFanGroup(double radius, double height, double theta, String name) {
		super(radius, height, name);
		this.theta = theta;
	}
	
	public Primitive getPrimitive() {
		// The fan is created on the first call and cached, and the same instance is returned
		// afterwards.
		if (j3dExtrudedFan == null) {
			this.j3dExtrudedFan = new ExtrudedFan((float)r, (float)h, (float)theta, null);
	        Shape3D shapePart = null;
	        int partNum = 0;
	        // Walks parts from index 0 until getShape returns null, giving each shape and its
	        // appearance the standard permissions.
	        while ((shapePart = j3dExtrudedFan.getShape(partNum++)) != null) {
	        	Java3DUtils.setStandardPermissions(shapePart); 
	        	Java3DUtils.setStandardPermissions(shapePart.getAppearance());	        	
	        }        
		}
		return j3dExtrudedFan;
	}
	
	public HashMap<String, Double> getShapeParams() {
		HashMap<String, Double> shapeParams = super.getShapeParams();
		shapeParams.put("r", this.r);
		shapeParams.put("h", this.h);
		shapeParams.put("theta", this.theta);
		return shapeParams;
	}
	
	public double getLength(String dir) {
		if (dir.equalsIgnoreCase("R")) {
			// The radial length is the full radius, because the fan reaches the centre.
			return r;
		} else if (dir.equalsIgnoreCase("Theta")) {
			return theta;
		} else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height")) {
			return h;
		} else {
			System.out.println("Can't evaluate length in direction: " + dir);
		}
		// Unknown directions are logged and give 0.
		return 0;
	}
	
	//Inherit set scale

	
	public PrimitiveGroup split(String dir, double startPos, double endPos, String name) {
		double newLength = endPos - startPos;
		Transform3D trans = new Transform3D();

		if (dir.equalsIgnoreCase("R")) {
			// Radial positions here are absolute radii: 0 to 0.4 stays a solid fan of radius 0.4,
			// while 0.4 to 1 becomes a sector with inner radius 0.4 and outer radius 1.
			if (startPos == 0) {
				ExtrudedFanGroup newFanGroup = new ExtrudedFanGroup(newLength, h, theta, name);
				return newFanGroup;				
			} else {
				CylindricalSectorGroup newCylSec = new CylindricalSectorGroup(endPos, startPos, h, theta, name);			
				return newCylSec;
			}			
		} else if (dir.equalsIgnoreCase("Theta")) {
			ExtrudedFanGroup newFanGroup = new ExtrudedFanGroup(r, h, newLength, name);
			// A positive rotY turns +X toward -Z, matching the sweep, so the piece is moved to
			// begin at startPos.
			trans.rotY(startPos);
			newFanGroup.setTransform(trans);
			return newFanGroup;			
		} else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height")) {
			ExtrudedFanGroup newFanGroup = new ExtrudedFanGroup(r, newLength, theta, name);
			// Positions count up from the bottom face: with h = 2, cutting 1 to 2 gives centre 1.5
			// and a shift of +0.5, so the piece spans 0 to 1.
			double ctrOfMass = (startPos + endPos) / 2;
			
			Vector3d translation = new Vector3d(0,0,0);
			translation.y = ctrOfMass - h / 2;
			trans.set(translation);
			
			newFanGroup.setTransform(trans);
			return newFanGroup;
		} else {
			// Unsupported directions are logged and return null.
			System.out.println("Can't split in direction: " + dir);
			return null;
		}
	}
	

	public Point3d[] generateVertices() {
		double thetaSpace = Math.PI / 8;
		// Rounds to one segment per pi/8 radians, with at least one: theta = pi gives N = 8.
		int N = (int)Math.round(theta / thetaSpace);
		if (N < 1) N = 1;
		return generateVertices(N);
	}
	
	
	public Point3d[] generateVertices(int N) {
		double thetaSpace = theta / N;
		// Layout: top rim at 0..N, top centre at N+1, bottom rim at N+2..2N+2 and bottom centre at
		// 2N+3; N = 4 gives 12 points.
		Point3d[] pts = new Point3d[(N+2)*2];
				
		// Each level holds N+1 rim points
		// +1 for the center point (top level, then bottom level)
		for (int i = 0; i < N+1; i++) {
			double theta = i*thetaSpace;
			double x = r*Math.cos(theta);
			// The negated sine makes the rim sweep from +X toward -Z.
			double z = -r*Math.sin(theta);
			pts[i] = new Point3d(x, h/2, z);
			pts[i+N+2] = new Point3d(x, -h/2, z);
		}
		pts[N+1] = new Point3d(0, h/2, 0);
		pts[2*N+3] = new Point3d(0, -h/2, 0);
		return pts;
	}
	
	
	public Point3i[] generateFaces() {
		double thetaSpace = Math.PI / 8;
		// Must use the same N as generateVertices() so that every face index points at an existing
		// vertex.
		int N = (int)Math.round(theta / thetaSpace);
		if (N < 1) N = 1;
		return generateFaces(N);
	}
		
		
	public Point3i[] generateFaces(int N) {
		// Four triangles per segment (two on the curved side and one on each cap, fanned from the
		// centre points) plus four that close the two flat radial faces; N = 4 gives 20.
		Point3i[] tris = new Point3i[4*(N+1)];
		for (int i = 0; i < N; i++) {
			//Side
			tris[i*4] = new Point3i(i+(N+1)+1, i+1, i+(N+1)+2);
			tris[i*4+1] = new Point3i(i+1, i+(N+1)+1, i);
			
			//Bottom and top caps
			tris[i*4+2] = new Point3i(i+(N+1)+2, 2*(N+1)+1, i+(N+1)+1);
			tris[i*4+3] = new Point3i(i, N+1, i+1);
		}		

		// Flat face at angle 0, spanning the top centre, the bottom centre and the first rim point
		// of each level.
		tris[4*N]   = new Point3i(N+1, N+1+1, 2*(N+1)+1);
		tris[4*N+1] = new Point3i(N+1+1, N+1, 0);
		
		// Flat face at angle theta, using the last rim points N and 2N+2 with both centres.
		tris[4*N+2] = new Point3i(N+1, 2*(N+1), N);
		tris[4*N+3] = new Point3i(2*(N+1), N+1, 2*(N+1)+1);
		return tris;
		
	}

	
	/**
	 * Creates a copy with the same shape parameters
	 */
	public PrimitiveGroup clone() {
		return new ExtrudedFanGroup(r, h, theta, getName());
	}
	
	public double getVolume() {
		// The swept fraction of a cylinder, theta*r*r*h/2: r = 1, h = 2 and theta = pi/2 give pi/2
		// ≈ 1.571.
		return (theta/(2.0*Math.PI)) * Math.PI*r*r*h;
	}

}
