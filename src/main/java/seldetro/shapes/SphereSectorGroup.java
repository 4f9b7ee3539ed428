/*
 * Represents a spherical shell sector bounded by inner and outer radii and by theta and phi angle
 * ranges. It builds a Java 3D SphereSector on demand, reports its parameters and extent per
 * direction, and cuts out sub-sectors. The primitive is built on the first getPrimitive call and
 * reused afterwards, because nothing here clears it. split, getLength and getShapeParams all read
 * the same six fields, and split positions are offsets from the inner radius or from the start
 * angles.
 */
package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import seldetro.j3d.Primitive;
import seldetro.j3d.SphereSector;

import utils.Java3DUtils;

public class SphereSectorGroup extends SphereGroup {
	/**
	 * Radius of the hollow core; the outer radius r comes from SphereGroup, so the radial
	 * thickness is r minus this.
	 */
	protected double innerRadius;
	protected double thetaStart;
	protected double thetaEnd;
	protected double phiStart;
	protected double phiEnd;

	private SphereSector j3dSphereSector;

	/**
	 * Default sector has core radius 0.5, theta from pi/4 to 3pi/4 and phi from 0 to pi/2; the
	 * outer radius is whatever SphereGroup(name) sets.
	 */
	public SphereSectorGroup(String name) {
		super(name);
		this.innerRadius = 0.5;
		this.thetaStart = Math.PI/4;
		this.thetaEnd = 3*Math.PI/4;
		this.phiStart = 0;
		this.phiEnd = Math.PI/2;
	}

	public SphereSectorGroup(double r, double innerRadius, double thetaStart, double thetaEnd, double phiStart, double phiEnd, String name) {
		super(r, name);
		this.innerRadius = innerRadius;
		this.thetaStart = thetaStart;
		this.thetaEnd = thetaEnd;
		this.phiStart = phiStart;
		this.phiEnd = phiEnd;
	}

	/**
	 * Casts every dimension to float for the Java 3D SphereSector. It then walks the parts by
	 * index until getShape returns null, giving each shape and its appearance the standard
	 * permissions.
	 */
	public Primitive getPrimitive() {
		if (j3dSphereSector == null) {
			j3dSphereSector = new SphereSector(
				(float)r, 
				(float)innerRadius, 
				(float)thetaStart, 
				(float)thetaEnd, 
				(float)phiStart, 
				(float)phiEnd, 
				null);

			Shape3D shapePart = null;
			int partNum = 0;
			while ((shapePart = j3dSphereSector.getShape(partNum++)) != null) {
				Java3DUtils.setStandardPermissions(shapePart);
				Java3DUtils.setStandardPermissions(shapePart.getAppearance());
			}	
		}
		
		return j3dSphereSector;
	}

	/**
	 * Adds the six dimensions to the parent's map under short keys; r is put again here, so this
	 * value replaces any the parent stored.
	 */
	public HashMap<String, Double> getShapeParams() {
		HashMap<String, Double> shapeParams = super.getShapeParams();
		shapeParams.put("r", this.r);
		shapeParams.put("inR", this.innerRadius);
		shapeParams.put("thStart", this.thetaStart);
		shapeParams.put("thEnd", this.thetaEnd);
		shapeParams.put("phiStart", this.phiStart);
		shapeParams.put("phiEnd", this.phiEnd);
		return shapeParams;
	}

	@Override
	public double getLength(String dir) {
		// R gives the shell thickness, and Theta and Phi give the angular spans in radians; any
		// other direction prints a message and yields 0.
		if (dir.equalsIgnoreCase("R")) {
			return r-innerRadius;
		} else if (dir.equalsIgnoreCase("Theta")) {
			return thetaEnd-thetaStart;
		} else if (dir.equalsIgnoreCase("Phi")) {
			return phiEnd-phiStart;
		} else {
			System.out.println("Can't evaluate length in direction: " + dir);
			return 0;
		}	
	}

	/**
	 * Positions are offsets along the chosen direction. For R they count outward from innerRadius,
	 * so innerRadius 0.5 with startPos 0.1 and endPos 0.3 gives radii 0.6 to 0.8; for Theta they
	 * count from thetaStart. Unknown directions print a message and return null.
	 */
	public PrimitiveGroup split(String dir, double startPos, double endPos, String name) {	
		if (dir.equalsIgnoreCase("R")) {
			SphereSectorGroup newSector = new SphereSectorGroup(innerRadius+endPos, innerRadius+startPos, thetaStart, thetaEnd, phiStart, phiEnd, name);
			return newSector;
		} else if (dir.equalsIgnoreCase("Theta")) {
			SphereSectorGroup newSector = new SphereSectorGroup(r, innerRadius, thetaStart+startPos, thetaStart+endPos, phiStart, phiEnd, name);
			return newSector;
		} else if (dir.equalsIgnoreCase("Phi")) {
			// Phi positions are offsets from phiStart. The angles place the piece, so it keeps
			// the identity transform.
			SphereSectorGroup newSector = new SphereSectorGroup(r, innerRadius, thetaStart, thetaEnd, phiStart+startPos, phiStart+endPos, name);
			Transform3D trans = new Transform3D();
			newSector.setTransform(trans);
			return newSector;
		} else {
			System.out.println("Can't split in direction: " + dir);
			return null;
		}
	}

	public Point3d[] generateVertices() {
		return null;
	}

	public Point3i[] generateFaces() {
		return null;
	}

	/**
	 * The copy starts with an empty primitive cache and builds its own on first use.
	 */
	public PrimitiveGroup clone() {
		return new SphereSectorGroup(r, innerRadius, thetaStart, thetaEnd, phiStart, phiEnd, getName()); 
	}

	/**
	 * Scales the difference of the outer and inner r-cubed terms by the fraction of a full turn
	 * covered in theta and in phi; absolute values make reversed ranges count the same. With r 1,
	 * innerRadius 0.5 and both spans pi/2, this is 0.25*0.25*0.875*pi, about 0.172.
	 */
	public double getVolume() {

        double outerVol =  Math.PI * r * r * r;
        double innerVol =  Math.PI * innerRadius * innerRadius * innerRadius;
        
        double theta =  Math.abs(thetaEnd - thetaStart);
        double thetaRatio = theta / (2.0  * Math.PI);
        
        double phiRatio =  Math.abs(phiEnd - phiStart) / (2.0  * Math.PI);
        
        return thetaRatio * phiRatio * Math.abs(outerVol - innerVol);

	}
}
