/*
 * Models a full hollow tube with outer radius r, inner radius r2 and height h, centred on the
 * origin along Y. getPrimitive lazily builds and caches a Java 3D ExtrudedRing. generateVertices
 * and generateFaces build a closed indexed triangle mesh, with 16 segments by default. split gives
 * thinner or shorter rings, or CylindricalSectorGroup slices for angular cuts, and the scaling,
 * length and volume methods all read the shared r, r2 and h fields.
 */
package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.ExtrudedRing;
import seldetro.j3d.Primitive;

import utils.Java3DUtils;

/**
 * Creates an extruded ring which extends radially from r2 to r1.
 * The top of the Y axis is at h/2.  The bottom, -h/2
 * 
 *
 */
public class ExtrudedRingGroup extends CylinderGroup {
	/**
	 * Inner radius; r - r2 is the wall thickness that getShapeParams and getLength report.
	 */
	protected double r2;
	private ExtrudedRing j3dExtrudedRing;
	
	public ExtrudedRingGroup(String name) {
		super(name);
		this.r2 = 0.5;
	}
	
	/**
	 * r1 is the outer radius
	 * r2 is the inner radius
	 * @param radius1
	 * @param radius2
	 * @param height
	 * @param name
	 */
	public ExtrudedRingGroup(double radius1, double radius2, double height, String name) {
		super(radius1, height, name);
		this.r2 = radius2;
	}
	
	public Primitive getPrimitive() {
		// The ring is built on the first call only and reused afterwards.
		if (j3dExtrudedRing == null) {
			this.j3dExtrudedRing = new ExtrudedRing((float)r, (float)r2, (float)h, null);
	        Shape3D shapePart = null;
	        int partNum = 0;
	        // getShape returns null after the last part, which ends the loop once every part has
	        // its permissions set.
	        while ((shapePart = j3dExtrudedRing.getShape(partNum++)) != null) {
	        	Java3DUtils.setStandardPermissions(shapePart); 
	        	Java3DUtils.setStandardPermissions(shapePart.getAppearance());	        	
	        }        
		}
		return j3dExtrudedRing;
	}
	
	public HashMap<String, Double> getShapeParams() {
		HashMap<String, Double> shapeParams = super.getShapeParams();
		shapeParams.put("r", this.r);
		shapeParams.put("thickness", this.r - this.r2);	
		shapeParams.put("h", this.h);
		// A full ring reports a whole turn under the same theta key that CylindricalSectorGroup
		// fills with its sweep angle.
		shapeParams.put("theta", 2*Math.PI);
		return shapeParams;
	}
	
	public double getLength(String dir) {
		if (dir.equalsIgnoreCase("R")) {
			// The radial extent is the wall thickness, the range that split() positions refer to.
			return r-r2;
		} else if (dir.equalsIgnoreCase("Theta")) {
			return 2*Math.PI;
		} else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height")) {
			return h;
		} else {
			// Unknown directions are logged, and the method then returns 0.
			System.out.println("Can't evaluate length in direction: " + dir);
		}
		return 0;
	}
	
	public void setScale(double scaleFactor) {
		// Scaling both radii by one factor keeps the ratio of inner to outer radius.
		this.r *= scaleFactor;
		this.r2 *= scaleFactor;
		this.h *= scaleFactor;
	}
	
	public void setScale(Vector3d scaleFactors) {
		// x scales the radial size and y the height; z is not used.
		this.r    *= scaleFactors.x;
		this.r2   *= scaleFactors.x;
		this.h *= scaleFactors.y;
	}
	
	public PrimitiveGroup split(String dir, double startPos, double endPos, String name) {
		double newLength = endPos - startPos;
		Transform3D trans = new Transform3D();

		if (dir.equalsIgnoreCase("R")) {
			// Positions are offsets outward from the inner radius: with r2 = 0.5, cutting 0.1 to
			// 0.3 gives a ring from 0.6 to 0.8.
			ExtrudedRingGroup newRingGroup = new ExtrudedRingGroup(r2+endPos, r2+startPos, h, name);			
			return newRingGroup;
		} else if (dir.equalsIgnoreCase("Theta")) {
			// An angular cut no longer closes the circle, so it becomes a sector of angle endPos -
			// startPos, rotated about Y so that it begins at startPos.
			CylindricalSectorGroup newCylSec = new CylindricalSectorGroup(r, r2, h, newLength, name);
			trans.rotY(startPos);
			newCylSec.setTransform(trans);
			return newCylSec;			
		} else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height")) {
			ExtrudedRingGroup newRingGroup = new ExtrudedRingGroup(r, r2, newLength, name);
			// Positions count up from -h/2: with h = 4, cutting 1 to 3 gives centre 2 and no
			// shift.
			double ctrOfMass = (startPos + endPos) / 2;
			
			Vector3d translation = new Vector3d(0,0,0);
			translation.y = ctrOfMass - h / 2;
			trans.set(translation);
			
			newRingGroup.setTransform(trans);
			return newRingGroup;
		} else {
			// Unsupported directions are logged and return null.
			System.out.println("Can't split in direction: " + dir);
			return null;
		}
	}
	

	public Point3d[] generateVertices() {
		// The full turn uses a fixed 16 segments instead of a count derived from an angle.
		int N = 16;
		return generateVertices(N);
	}
	
	
	public Point3d[] generateVertices(int N) {
		// Four rings of N points each: outer top 0..N-1, outer bottom N..2N-1, inner top 2N..3N-1
		// and inner bottom 3N..4N-1; no point repeats angle 0, since the circle wraps.
		Point3d[] pts = new Point3d[4*N];
				
		for (int i = 0; i < N; i++) {
			double x = r*Math.cos(2*Math.PI*i/N);
			double z = -r*Math.sin(2*Math.PI*i/N);
			pts[i] = new Point3d(x, h/2, z);
			pts[i+N] = new Point3d(x, -h/2, z);
			x = r2*Math.cos(2*Math.PI*i/N);
			z = -r2*Math.sin(2*Math.PI*i/N);
			pts[i+2*N] = new Point3d(x, h/2, z);
			pts[i+3*N] = new Point3d(x, -h/2, z);
		}
		return pts;
	}
	
	
	public Point3i[] generateFaces() {
		int N = 16;
		return generateFaces(N);
	}
	
	
	public Point3i[] generateFaces(int N) {
		// Eight triangles per segment (outer wall, bottom, inner wall, top); N = 16 gives 128
		// triangles over 64 vertices.
		Point3i[] tris = new Point3i[8*N];
		// Stops one short of N, because the last segment must wrap from index N-1 back to 0, which
		// the seam triangles below handle.
		for (int i = 0; i < N-1; i++) {
			tris[i*8] = new Point3i(i+N, i+1, i+N+1);
			tris[i*8+1] = new Point3i(i+1, i+N, i);
			
			tris[i*8+2] = new Point3i(i+3*N, i+N+1, i+3*N+1);
			tris[i*8+3] = new Point3i(i+N+1, i+3*N, i+N);
			
			tris[i*8+4] = new Point3i(i+2*N, i+3*N+1, i+2*N+1);
			tris[i*8+5] = new Point3i(i+3*N+1, i+2*N, i+3*N);
			
			tris[i*8+6] = new Point3i(i, i+2*N+1, i+1);
			tris[i*8+7] = new Point3i(i+2*N+1, i, i+2*N);
		}
		// Seam triangles that join the last point of each ring (N-1, 2N-1, 3N-1, 4N-1) to the
		// first (0, N, 2N, 3N).
		tris[8*N-8] = new Point3i(2*N-1, 0, N);
		tris[8*N-7] = new Point3i(0, 2*N-1, N-1);
		
		tris[8*N-6] = new Point3i(4*N-1, N, 3*N);
		tris[8*N-5] = new Point3i(N, 4*N-1, 2*N-1);
		
		tris[8*N-4] = new Point3i(3*N-1, 3*N, 2*N);
		tris[8*N-3] = new Point3i(3*N, 3*N-1, 4*N-1);
		
		tris[8*N-2] = new Point3i(N-1, 2*N, 0);
		tris[8*N-1] = new Point3i(2*N, N-1, 3*N-1);
		return tris;
	}

	
	/**
	 * Creates a copy with the same shape parameters
	 */
	public PrimitiveGroup clone() {
		return new ExtrudedRingGroup(r, r2, h, getName());
	}
	
	public double getVolume() {
		double outerVol = Math.PI*r*r*h;
		double innerVol = Math.PI*r2*r2*h;
		// abs keeps the volume positive if r2 exceeds r; r = 1, r2 = 0.5 and h = 2 give 1.5*pi ≈
		// 4.712.
		return Math.abs(outerVol - innerVol);
	}

}
