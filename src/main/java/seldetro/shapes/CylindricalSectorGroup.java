/*
 * Models a hollow slice of a cylinder, between inner radius r2 and outer radius r and with height
 * h, that sweeps theta radians about Y from +X toward -Z. getPrimitive lazily builds and caches a
 * Java 3D CylindricalSector from these fields. generateVertices and generateFaces build a separate
 * indexed triangle mesh whose face indices depend on the vertex ordering. split, getLength,
 * getShapeParams and getVolume all read the same r, r2, h and theta that setScale changes.
 */
package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.CylindricalSector;
import seldetro.j3d.Primitive;

import utils.Java3DUtils;

/**
 * Creates a cylindrical sector which starts from Theta = 0, opens up at pi/2 radians
 * along the negative Z axis (from 0 to parametrized theta).  And extends radially from
 * r2 to r1. The top of the Y axis is at h/2.  The bottom, -h/2
 * 
 *
 */
public class CylindricalSectorGroup extends ExtrudedRingGroup {
	/**
	 * Sweep angle in radians; the no-argument mesh generators also derive their segment count from
	 * it.
	 */
	protected double theta;
	private CylindricalSector j3dCylindricalSector;
	
	public CylindricalSectorGroup(String name) {
		super(name);
		this.r2 = 0.5;
		this.theta = Math.PI/2;
	}
	
	/**
	 * Inner radius is r2.
	 * Outer radius is r1.
	 * @param radius1
	 * @param radius2
	 * @param height
	 * @param theta
	 * @param name
	 */
	public CylindricalSectorGroup(double radius1, double radius2, double height, double theta, String name) {
		super(radius1, radius2, height, name);
		this.r2 = radius2;
		this.theta = theta;
	}
	
	public Primitive getPrimitive() {
		// The sector is built only on the first call and cached, so later calls return the same
		// object even if r, r2, h or theta have changed since.
		if (j3dCylindricalSector == null) {
			this.j3dCylindricalSector = new CylindricalSector((float)r, (float)r2, (float)h, (float)theta, null);
	        Shape3D shapePart = null;
	        int partNum = 0;
	        // getShape returns null past the last part, so this walks part indices from 0 upward
	        // and gives each shape and its appearance the standard permissions.
	        while ((shapePart = j3dCylindricalSector.getShape(partNum++)) != null) {
	        	Java3DUtils.setStandardPermissions(shapePart); 
	        	Java3DUtils.setStandardPermissions(shapePart.getAppearance());	        	
	        }        
		}
		return j3dCylindricalSector;
	}
	
	public HashMap<String, Double> getShapeParams() {
		HashMap<String, Double> shapeParams = super.getShapeParams();
		shapeParams.put("r", this.r);
		shapeParams.put("h", this.h);
		// thickness is the radial wall depth, and theta replaces the full-turn 2*pi that
		// ExtrudedRingGroup puts under the same key.
		shapeParams.put("thickness", this.r - this.r2);		
		shapeParams.put("theta", this.theta);
		return shapeParams;
	}
	
	public double getLength(String dir) {
		// Direction names match case-insensitively; R gives the wall thickness, not the outer
		// radius, which is the range split() positions refer to.
		if (dir.equalsIgnoreCase("R")) {
			return r-r2;
		} else if (dir.equalsIgnoreCase("Theta")) {
			return theta;
		} else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height")) {
			return h;
		} else {
			// Unknown directions are only logged, and the method then returns 0.
			System.out.println("Can't evaluate length in direction: " + dir);
		}
		return 0;
	}
	
	/**
	 * Scales the inner and outer radii and the height.
	 * @param scaleFactor
	 */
	public void setScale(double scaleFactor) {
		// Theta is left as is, because scaling changes size, not the swept angle.
		this.r *= scaleFactor;
		this.r2 *= scaleFactor;
		this.h *= scaleFactor;
	}
	
	/**
	 * Scales R, inner and outer radii, and Y length (Height).
	 * @param scaleFactors
	 */
	public void setScale(Vector3d scaleFactors) {
		// The z factor is ignored, and x scales both radii, so the wall thickness scales by the
		// same factor.
		this.r    *= scaleFactors.x;
		this.r2   *= scaleFactors.x;
		this.h *= scaleFactors.y;
	}
	
	public PrimitiveGroup split(String dir, double startPos, double endPos, String name) {
		double newLength = endPos - startPos;
		Transform3D trans = new Transform3D();

		if (dir.equalsIgnoreCase("R")) {
			// Radial positions are offsets from the inner radius: with r2 = 0.5, splitting 0 to
			// 0.25 gives a sector from 0.5 to 0.75 with no transform.
			CylindricalSectorGroup newCylSec = new CylindricalSectorGroup(r2+endPos, r2+startPos, h, theta, name);			
			return newCylSec;
		} else if (dir.equalsIgnoreCase("Theta")) {
			CylindricalSectorGroup newCylSec = new CylindricalSectorGroup(r, r2, h, newLength, name);
			// A positive rotY turns +X toward -Z, the same sense as the sweep, so the new slice,
			// which starts at angle 0, is moved to start at startPos.
			trans.rotY(startPos);
			newCylSec.setTransform(trans);
			return newCylSec;			
		} else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height")) {
			CylindricalSectorGroup newCylSec = new CylindricalSectorGroup(r, r2, newLength, theta, name);
			// Positions count up from the bottom at -h/2: with h = 2, splitting 0 to 1 gives
			// centre 0.5 and a Y shift of -0.5, so the piece spans -1 to 0.
			double ctrOfMass = (startPos + endPos) / 2;
			
			Vector3d translation = new Vector3d(0,0,0);
			translation.y = ctrOfMass - h / 2;
			trans.set(translation);
			
			newCylSec.setTransform(trans);
			return newCylSec;
		} else {
			// Unsupported directions give null, so callers must check the result.
			System.out.println("Can't split in direction: " + dir);
			return null;
		}
	}
	

	public Point3d[] generateVertices() {
		double thetaSpace = Math.PI / 8;
		// Rounds to one segment per pi/8 radians, with at least one: theta = pi/2 gives N = 4.
		int N = (int)Math.round(theta / thetaSpace);
		if (N < 1) N = 1;
		return generateVertices(N);
	}
	
	
	public Point3d[] generateVertices(int N) {
		double thetaSpace = theta / N;
		// Four arcs of N+1 points each, with both end angles included: outer top, outer bottom,
		// inner top and inner bottom, starting at offsets 0, N+1, 2N+2 and 3N+3.
		Point3d[] pts = new Point3d[4*N+4];
				
		for (int i = 0; i < N+1; i++) {
			// This local theta shadows the field and is the sample angle; the sine is negated so
			// the arc runs from +X toward -Z.
			double theta = i*thetaSpace;
			double cos = Math.cos(theta);
			double sin = -Math.sin(theta);
			pts[i] = new Point3d(r*cos, h/2, r*sin);
			pts[i+N+1] = new Point3d(r*cos, -h/2, r*sin);
			pts[i+2*N+2] = new Point3d(r2*cos, h/2, r2*sin);
			pts[i+3*N+3] = new Point3d(r2*cos, -h/2, r2*sin);
		}
		return pts;
	}
	
	
	public Point3i[] generateFaces() {
		double thetaSpace = Math.PI / 8;
		// Uses the same N rule as generateVertices(), which the face indices depend on.
		int N = (int)Math.round(theta / thetaSpace);
		if (N < 1) N = 1;
		return generateFaces(N);
	}
		
		
	
	public Point3i[] generateFaces(int N) {
		// Eight triangles per segment (outer wall, bottom, inner wall, top) plus four for the two
		// flat ends; N = 4 gives 36 triangles over 20 vertices.
		Point3i[] tris = new Point3i[8*N+4];
		for (int i = 0; i < N; i++) {
			tris[i*8] = new Point3i(i+(N+1), i+1, i+(N+1)+1);
			tris[i*8+1] = new Point3i(i+1, i+(N+1), i);
			
			tris[i*8+2] = new Point3i(i+(3*N+3), i+(N+1)+1, i+(3*N+3)+1);
			tris[i*8+3] = new Point3i(i+(N+1)+1, i+(3*N+3), i+(N+1));
			
			tris[i*8+4] = new Point3i(i+2*(N+1), i+(3*N+3)+1, i+2*(N+1)+1);
			tris[i*8+5] = new Point3i(i+(3*N+3)+1, i+2*(N+1), i+(3*N+3));
			
			tris[i*8+6] = new Point3i(i, i+2*(N+1)+1, i+1);
			tris[i*8+7] = new Point3i(i+2*(N+1)+1, i, i+2*(N+1));
		}		

		// Closes the flat end at angle 0 with the first point of each arc.
		tris[8*N]   = new Point3i(2*(N+1), N+1, 3*(N+1));
		tris[8*N+1] = new Point3i(N+1, 2*(N+1), 0);
		
		// Closes the flat end at angle theta with the last point of each arc, at indices 2N+1,
		// 3N+2, 4N+3 and N.
		tris[8*N+2] = new Point3i(2*(N+1)-1, 3*(N+1)-1, 4*(N+1)-1);
		tris[8*N+3] = new Point3i(3*(N+1)-1, 2*(N+1)-1, N+1-1);
		return tris;
		
	}

	
	/**
	 * Creates a copy with the same shape parameters
	 */
	public PrimitiveGroup clone() {
		// Only the shape parameters and the name are passed, so the copy starts with no cached
		// primitive.
		return new CylindricalSectorGroup(r, r2, h, theta, getName());
	}
	
	public double getVolume() {
		double outerVol = Math.PI*r*r*h;
		double innerVol = Math.PI*r2*r2*h;
		// The annulus volume times the swept fraction, with abs keeping it positive if r2 exceeds
		// r; r = 1, r2 = 0.5, h = 2 and theta = pi/2 give 1.5*pi/4 ≈ 1.178.
		return (theta/(2.0*Math.PI)) * Math.abs(outerVol - innerVol);
	}

}
