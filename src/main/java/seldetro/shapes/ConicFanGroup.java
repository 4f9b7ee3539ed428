package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import seldetro.j3d.ConicFan;
import seldetro.j3d.Primitive;

import utils.Java3DUtils;

/** Representation for a solid fan shape cut from a cone, bounded by the cone surface and
 * two radial planes through the y axis.  
 * The radial coordinate starts parallel to the local x-axis.
 *
 */

public class ConicFanGroup extends ConeGroup
{
	/** Angle bounding the fan. */
	protected double theta;

	/** Cache the Java3D ConicFan in case it needs to be rebuilt. */
	private ConicFan j3dConicFan;

	/** This default constructor assigns a cone of radius = 1, height = 1 and angle = PI/2.
	 *
	 * @param name String name given to this instance.
	 */
	public ConicFanGroup(final String name)
	{
		super(name);

		// A radius and height of 1 come from the ConeGroup constructor.
		theta = Math.PI/2;
	}

	/** This constructor completely defines a conic fan with its height and angle.
	 *
	 * @param r Parameter holding the radius.
	 * @param h Parameter holding the height value.
	 * @param theta Parameter holding the angle.
	 * @param name String holding a name for this shape.
	 */
	public ConicFanGroup(final double r, final double h, final double theta, final String name)
	{
		super(r,h,name);

		this.theta = theta;
	}

	/** Provides a custom representation of this shape.
	 *
	 * @return The primitive for this derived class.
	 */
	public Primitive getPrimitive()
	{
		if (j3dConicFan == null)
		{
			// This cache is separate from ConeGroup's j3dCone, so this override must return the
			// fan and not the full cone.
			j3dConicFan = new ConicFan((float)r, (float)h, (float)theta, null);
			
			Shape3D shapePart = null;
			int partNum = 0;
			while ((shapePart = j3dConicFan.getShape(partNum++)) != null)
			{
				Java3DUtils.setStandardPermissions(shapePart);
				Java3DUtils.setStandardPermissions( shapePart.getAppearance() );
			}
		}
		
		return j3dConicFan;	
	}
	
	/** Returns the shape parameters for this shape instance.
	 *
	 * @return All shape parameters in a key-value map.
	 */
	public HashMap<String, Double> getShapeParams(){
		HashMap<String, Double> shapeParams =
			super.getShapeParams();
		shapeParams.put("r", r);
		shapeParams.put("h", h);
		shapeParams.put("theta", theta);
		return shapeParams;
	}
	
	/** Detect allowed split directions.
	 * 
	 * @param dir String direction of split
	 */
	public boolean isSplittable(String dir)
	{
		if(dir.equalsIgnoreCase("R"))
		{
			return false;
		}
		else if(dir.equalsIgnoreCase("Theta"))
		{
			return true;
		}
		else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height"))
		{
			// Fans accept only angular splits, so the Y and Height cases are rejected even though
			// ConeGroup allows them.
			return false;
		}
		else
		{
			return false;
		}
	}
	
	/** Return the length in each free direction.
	 * 
	 * @param dir String direction of requested length
	 */
	public double getLength(String dir)
	{
		if(dir.equalsIgnoreCase("R"))
		{
			return r;
		}
		else if(dir.equalsIgnoreCase("Theta"))
		{
			return theta;
		}
		else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height"))
		{
			return h;
		}
		else
		{
			System.out.println("Can't evaluate length in direction: "+dir);
			return 0.0;
		}
	}
	
	/** Cuts out the part of this fan between two angles; other directions are not supported.
	 * 
	 * @param dir Direction of the split.
	 * @param startPos Start position along the direction.
	 * @param endPos End position along the direction.
	 * @param name Name for the new shape.
	 * @return The shape that results from the split, or null if none.
	 */
	public PrimitiveGroup split(final String dir, final double startPos, final double endPos, final String name)
	{
		if(dir.equalsIgnoreCase("R"))
		{
			System.out.println("Can't split in direction: "+dir);
			return null;
		}
		else if(dir.equalsIgnoreCase("Theta"))
		{
			// Angular splits produce ConicFan
			double newtheta = endPos - startPos;
			ConicFanGroup newConicFanGroup = new ConicFanGroup(r,h,newtheta,name);
			Transform3D trans = new Transform3D();
			// This rotation replaces any transform instead of adding to it, so the new fan's start
			// is relative to this fan's own frame.
			trans.rotY(startPos);
			newConicFanGroup.setTransform(trans);
			
			return newConicFanGroup;
		}
		else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height"))
		{
			System.out.println("Can't split in direction: "+dir);
			return null;		
		}
		else
		{
			System.out.println("Can't split in direction: "+dir);
			return null;
		}
	}
	
	/** Generates the vertices of this shape, one rim segment per PI/8 of angle.
	 * 
	 * @return The vertices for this shape.
	 */
	public Point3d[] generateVertices()
	{
		double thetaSpace = 2*Math.PI/16;		
		// There is about one segment per PI/8, with at least one. For example a theta of PI/2
		// gives 4 segments.
		int N = (int) Math.round(theta/thetaSpace);
		if (N<1) N=1;

		return generateVertices(N);
	}

	/** Generates the vertices of this shape with N rim segments.
	 * 
	 * @return The vertices for this shape.
	 */
	public Point3d[] generateVertices(int N)
	{
		double thetaSpace = theta/N;
		// The rim has N+1 points, because the fan is open, and is followed by the base centre N+1
		// and the apex N+2.
		Point3d[] pts = new Point3d[N+3];
		
		// Base rim vertices
		for (int i = 0 ; i < N+1 ; i++)
		{
			// This local theta hides the field; each step is theta/N.
			double theta = i*thetaSpace;
			double cos = Math.cos(theta);	
			double sin = -Math.sin(theta);	
			pts[i] = new Point3d( r*cos , -h/2.0 , r*sin );
		}
				
		// Base center and apex
		pts[N+1] = new Point3d(0,-h/2.0,0);	
		pts[N+2] = new Point3d(0,h/2.0,0);	

		
		return pts;
	}
	
	/** Generates the triangle faces of this shape, one rim segment per PI/8 of angle.
	 * 
	 * @return The faces for this shape.
	 */
	public Point3i[] generateFaces()
	{
		double thetaSpace = 2*Math.PI/16;		
		int N = (int) Math.round(theta/thetaSpace);
		if (N<1) N=1;

		return generateFaces(N);
	}
	
	/** Generates the triangle faces of this shape with N rim segments.
	 * 
	 * @return The faces for this shape.
	 */
	public Point3i[] generateFaces(int N)
	{
		int Nt = 2*N+2;
		Point3i[] tris = new Point3i[Nt];
		
		// Side and base of cone
		for (int i = 0 ; i < N; i++)
		{	
			// The winding is the reverse of ConeGroup because the indices N+1 and N+2 here mean
			// the base centre and apex.
			tris[2*i]  = new Point3i( i+1, i, N+1 );
			tris[2*i+1] = new Point3i( i, i+1, N+2 );
		}
		
		// Radial planes closing the fan
		tris[Nt-2] = new Point3i( N+2 , N+1, 0 );
		tris[Nt-1] = new Point3i( N+1, N+2, N );
		
		return tris;
	}

	/**
	 * Returns a copy of this shape.
	 * 
	 * @return The copy of self.
	 */
	public PrimitiveGroup clone()
	{
		return new ConicFanGroup(r,h,theta,this.getName());
	}
	
	/**
	 * Returns the volume of this shape.
	 * 
	 * @return The volume for this shape.
	 */
	public double getVolume(){
		// The volume is the fraction theta / 2 PI of the full cone's volume.
		return theta/(2*Math.PI)*super.getVolume();
	}

}
