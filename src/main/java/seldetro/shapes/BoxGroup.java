package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Bounds;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.Box;
import seldetro.j3d.Primitive;

import utils.Java3DUtils;

/** Representation for a box primitive with 3D Cartesian (Euclidean) symmetry.
 * 
 */
public class BoxGroup extends CartesianShapeGroup 
{
	/** Distance along the X axis for the X planes on the Box. */
	protected double deltaX;
	/** Distance along the Y axis for the Y planes on the Box. */
	protected double deltaY;
	/** Distance along the Z axis for the Z planes on the Box. */
	protected double deltaZ;

	/** Cache the Java3D Box in case it needs to be rebuilt. */
	private Box j3dBox;

	/** Mark whether the scene graph needs to be updated from changes to "live" data. */
	private boolean isDirtyState = true;
	
	/** This constructor assigns a box of size (1x1x1)
	 * 
	 * @param name String name to associate w/ geometry.
	 */
	public BoxGroup(String name) 
	{
		setName(name);

		// Each delta is the full side length along its axis, and the box is centred on the origin.
		deltaX = deltaY = deltaZ = 1.0;

		transform = new Transform3D();
	}

	/** This constructor assigns a box of arbitrary, equal size for all 3 axes.
	 * 
	 * @param delta Parameter value used for all faces
	 * @param name name to associate w/ geometry.
	 */
	public BoxGroup(double delta, String name) 
	{
		setName(name);

		deltaX = deltaY = deltaZ = delta;

		transform = new Transform3D();
	}

	/** This constructor assigns a box of arbitrary, independent size for each axes.
	 * 
	 * @param deltaX
	 * @param deltaY
	 * @param deltaZ
	 * @param name name to associate w/ geometry.
	 */
	public BoxGroup(double deltaX, double deltaY, double deltaZ, String name) 
	{
		setName(name);
		
		this.deltaX = deltaX;
		this.deltaY = deltaY;
		this.deltaZ = deltaZ;

		transform = new Transform3D();
	}

	/** Provides a custom representation of this shape.
	 *
	 * @return The primitive for this derived class.
	 */
	public Primitive getPrimitive() 
	{
		if (j3dBox == null || isDirtyState) 
		{
			// The box is built and cached, and rebuilt here once changes to the deltas (setScale,
			// setscaleAbs) have marked it dirty.
			j3dBox = new Box((float)deltaX, (float)deltaY, (float)deltaZ, null);
			isDirtyState = false;
			
			Shape3D shapePart = null;
			int partNum = 0;
			// getShape is assumed to return null past the last part, which ends the loop.
			while ((shapePart = j3dBox.getShape(partNum++)) != null) 
			{
				// Permissions are set on every part and its appearance so they can be changed once
				// the scene graph is live.
				Java3DUtils.setStandardPermissions(shapePart);
				Java3DUtils.setStandardPermissions(shapePart.getAppearance());
			}	
		}
		
		return j3dBox;
	}

	/** Returns the bounding box.
	 * 
	 * @return Bounds for this geometry.
	 */
	public Bounds getBounds() 
	{
		// The extent is halved on each side because the box is centred on the origin. For example
		// sizes (2,4,6) give the bounds (-1,-2,-3) to (1,2,3).
		Point3d min = new Point3d(deltaX, deltaY, deltaZ);
		Point3d max = new Point3d(min);
		min.scale(-0.5);
		max.scale(0.5);
	
		return new BoundingBox(min,max);
	}
	
	/** Returns the shape parameters for this shape instance.
	 *
	 * @return All shape parameters in a key-value map.
	 */
	public HashMap<String, Double> getShapeParams() 
	{
		HashMap<String, Double> shapeParams =
			super.getShapeParams();
		// The keys "sx" and "sy" are the ones RectShapeDescriptor reads.
		shapeParams.put("sx", deltaX);
		shapeParams.put("sy", deltaY);
		shapeParams.put("sz", deltaZ);
		return shapeParams;
	}

	/** Detect allowed split directions.
	 * 
	 * @param dir String direction of split
	 */
	public boolean isSplittable(String dir){
		if(dir.equalsIgnoreCase("X")){
			return true;
		}else if(dir.equalsIgnoreCase("Y")){
			return true;
		}else if(dir.equalsIgnoreCase("Z")){
			return true;
		}else{
			return false;
		}
	}

	/** Return the length in each free direction.
	 * 
	 * @param dir String direction of requested length
	 */
	public double getLength(String dir){
		if(dir.equalsIgnoreCase("X")){
			return deltaX;
		}else if(dir.equalsIgnoreCase("Y")){
			return deltaY;
		}else if(dir.equalsIgnoreCase("Z")){
			return deltaZ;
		}else{
			System.out.println("Can't evaluate length in direction: "+dir);
			return 0.0;
		}
	}

	/**
	 * Resizes the x,y,z dims of this shape by the factor given.
	 * 
	 */
	public void setScale(double sx){
		// This scales the current size relative to itself, so calling it twice with 2 makes the
		// box 4 times larger.
		this.deltaX *= sx;
		this.deltaY *= sx;
		this.deltaZ *= sx;
		isDirtyState = true;
	}
	
	/**
	 * Resizes the x,y,z dims of this shape by the factor given.
	 * 
	 */
	public void setScale(Vector3d newScale){
		this.deltaX *= newScale.x;
		this.deltaY *= newScale.y;
		this.deltaZ *= newScale.z;
		isDirtyState = true;
	}

	/**
	 * Resizes the x,y,z dims of this shape by the absolute amounts given.
	 * 
	 */
	public void setscaleAbs(double sx, double sy, double sz){
		// This adds to each side length rather than setting it, so negative arguments shrink the
		// box.
		this.deltaX += sx;
		this.deltaY += sy;
		this.deltaZ += sz;
		isDirtyState = true;
	}
	
	/**
	 * Cuts out the part of this box between two positions along a direction.
	 * 
	 * @param dir Direction of the split.
	 * @param startPos Start position along the direction.
	 * @param endPos End position along the direction.
	 * @param name Name for the new shape.
	 * @return The shape that results from the split, or null if none.
	 */
	public BoxGroup split(final String dir, final double startPos, final double endPos, final String name) 
	{
		// startPos and endPos are measured from the minimum face of the box, from 0 to the full
		// length.
		double ctrOfMass = (startPos+endPos)/2;
		double newLength = endPos - startPos;
		BoxGroup newBoxGroup = null;
		Vector3d translation = new Vector3d( 0, 0, 0);
		Transform3D trans = new Transform3D();

		// If endPos is not greater than startPos, null is returned.
		if(newLength > 0){
			if(dir.equalsIgnoreCase("X")){
				newBoxGroup = new BoxGroup(newLength,deltaY,deltaZ,name);
				// Recompute center of mass
				translation.x = ctrOfMass - deltaX/2 ;
				trans.set(translation);
				newBoxGroup.setTransform(trans);
			}else if(dir.equalsIgnoreCase("Y")){
				newBoxGroup = new BoxGroup(deltaX,newLength,deltaZ,name);
				// Recompute center of mass
				translation.y = ctrOfMass - deltaY/2 ;
				trans.set(translation);
				newBoxGroup.setTransform(trans);
			}else if(dir.equalsIgnoreCase("Z")){
				newBoxGroup = new BoxGroup(deltaX,deltaY,newLength,name);
				// Recompute center of mass
				translation.z = ctrOfMass - deltaZ/2 ;
				trans.set(translation);
				newBoxGroup.setTransform(trans);
			}else{
				System.out.println("Can't split in direction: "+dir);
			}
		}
		return newBoxGroup;
	}

	/**
	 * Generates the vertices of this shape.
	 * 
	 * @return The vertices for this shape.
	 */
	public Point3d[] generateVertices(){
		// Vertices 0 to 3 are the -z face, counter-clockwise seen from +z, and vertices 4 to 7 are
		// the same corners on the +z face.
		Point3d[] pts = new Point3d[8];
		pts[0] = new Point3d(-deltaX/2,-deltaY/2,-deltaZ/2);
		pts[1] = new Point3d(deltaX/2,-deltaY/2,-deltaZ/2);
		pts[2] = new Point3d(deltaX/2,deltaY/2,-deltaZ/2);
		pts[3] = new Point3d(-deltaX/2,deltaY/2,-deltaZ/2);
		pts[4] = new Point3d(-deltaX/2,-deltaY/2,deltaZ/2);
		pts[5] = new Point3d(deltaX/2,-deltaY/2,deltaZ/2);
		pts[6] = new Point3d(deltaX/2,deltaY/2,deltaZ/2);
		pts[7] = new Point3d(-deltaX/2,deltaY/2,deltaZ/2);
		return pts;
	}
	/**
	 * Generates the triangle faces of this shape.
	 * 
	 * @return The faces for this shape.
	 */
	public Point3i[] generateFaces(){
		Point3i[] tris = new Point3i[12];
		// Triangles are paired two per face, in the order -y, +x, +y, -x, +z, -z, and the index
		// order sets which way each face points.
		tris[0] = new Point3i(0,5,4);
		tris[1] = new Point3i(5,0,1);
		tris[2] = new Point3i(1,6,5);
		tris[3] = new Point3i(6,1,2);
		tris[4] = new Point3i(2,7,6);
		tris[5] = new Point3i(7,2,3);
		tris[6] = new Point3i(3,4,7);
		tris[7] = new Point3i(4,3,0);
		tris[8] = new Point3i(4,6,7);
		tris[9] = new Point3i(6,4,5);
		tris[10] = new Point3i(1,3,2);
		tris[11] = new Point3i(3,1,0);
		return tris;
	}

	/**
	 * Returns a copy of this shape.
	 * 
	 * @return The copy of self.
	 */
	public PrimitiveGroup clone(){
		// Only the size and name are copied; the transform and the cached primitive are not.
		return new BoxGroup(deltaX,deltaY,deltaZ,this.getName());

	}
	
	/**
	 * Returns the volume of this shape.
	 * 
	 * @return The volume for this shape.
	 */
	public double getVolume(){
		return deltaX*deltaY*deltaZ;

	}
}
