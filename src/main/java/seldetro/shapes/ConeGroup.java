package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.Cone;
import seldetro.j3d.Primitive;

import utils.Java3DUtils;

/** Representation for a solid cone shape with cross-sectional symmetry. The cone's vertex is on the y axis
 * above the origin, the base lies below it and is radially symmetric about the y axis.
 * 
 */
public class ConeGroup extends RotaryShapeGroup
{
	/** Radius of the cone from the Y axis. */
	protected double r;
	/** Height of the cone. */
	protected double h;

	/** Cache the Java3D Cone in case it needs to be rebuilt. */
	private Cone j3dCone;

	/** This default constructor assigns a cone of radius = 1 and height = 1.
	 *
	 * @param name String name given to this instance.
	 */
	public ConeGroup(final String name)
	{
		setName(name);

		r = 1.0;
		h = 1.0;

		transform = new Transform3D();
	}

	/** This constructor assigns a cone of arbitrary radius and height.
	 * 
	 * @param r double parameter holding the radius value.
	 * @param h double parameter holding the height value.
	 * @param name String holding a name for this shape.
	 */
	public ConeGroup(final double r, final double h, final String name)
	{
		setName(name);
		
		this.r = r;	
		this.h = h;	
		
		transform = new Transform3D();
	}

	/** Provides a custom representation of this shape.
	 * 
	 * @return The primitive for this derived class.
	 */
	public Primitive getPrimitive()
	{
		if (j3dCone == null)
		{
			// The cone is built once and cached until setScale changes the radius or height.
			j3dCone = new Cone((float)r, (float)h, null);	
			
			Shape3D shapePart = null;
			int partNum = 0;
			while ((shapePart = j3dCone.getShape(partNum++)) != null)
			{
				Java3DUtils.setStandardPermissions(shapePart);
				Java3DUtils.setStandardPermissions( shapePart.getAppearance() );
			}
		}
		
		return j3dCone;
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
		// A full cone always reports a theta of 2 PI so it matches the fan's parameter set.
		shapeParams.put("theta", Math.PI*2 );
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
			return true;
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
			return Math.PI*2;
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
		
	/**
	 * Resizes the radius and height of this shape by the factor given.
	 * 
	 */
	public void setScale(double sx)
	{
		// Dropping the cached cone makes getPrimitive rebuild it at the new size.
		this.r *= sx;
		this.h *= sx;
		j3dCone = null;
	}
	
	/**
	 * Resizes the radius (x) and height (y) of this shape by the factors given.
	 * 
	 */
	public void setScale(Vector3d newScale)
	{
		this.r *= newScale.x;
		this.h *= newScale.y;
		j3dCone = null;
	}
	
	/** Cuts out the part of this cone between two positions along a direction.
	 * 
	 * @param dir Direction of the split.
	 * @param startPos Start position along the direction.
	 * @param endPos End position along the direction.
	 * @param name Name for the new shape.
	 * @return The shape that results from the split, or null if none.
	 */
	public PrimitiveGroup split(final String dir, final double startPos, final double endPos, final String name)
	{
		double newLength = endPos - startPos;
		Transform3D trans = new Transform3D();
		
		if(dir.equalsIgnoreCase("R"))
		{
			System.out.println("Can't split in R direction, split in Y direction first");
			return null;
		}
		else if(dir.equalsIgnoreCase("Theta"))
		{
			// Angular splits produce ConicFan
			ConicFanGroup newConicFanGroup = new ConicFanGroup(r,h,newLength,name);
			// The fan gets angle endPos - startPos and is rotated about Y so that it starts at
			// startPos.
			trans.rotY(startPos);
			newConicFanGroup.setTransform(trans);
			return newConicFanGroup;
		}
		else if (dir.equalsIgnoreCase("Y") || dir.equalsIgnoreCase("Height"))
		{
			// Two cases, split goes to vertex or not
			if(endPos==h)
			{
				// The split goes to the vertex, so we have a cone section on our hands
				double splitR = r*newLength/h;
				ConeGroup newConeGroup = new ConeGroup(splitR,newLength,name);
				
				// Recompute center of mass
				double ctrOfMass = (startPos+endPos)/2;				
				Vector3d translation = new Vector3d( 0, 0, 0);
				// Positions are measured from the base, while the cone is centred at height 0,
				// hence subtracting h/2.
				translation.y = ctrOfMass - h/2;
				trans.set(translation);
				newConeGroup.setTransform(trans);
				
				return newConeGroup;
			}
			else
			{
				// Split doesn't reach to the vertex, so we have a conic frustum
				double bottomR = r*(h-startPos)/h;
				double topR = r*(h-endPos)/h;

				ConicFrustumGroup newConicFrustumGroup = new ConicFrustumGroup(topR,bottomR,newLength,name);
				
				// Recompute center of mass
				double ctrOfMass = (startPos+endPos)/2;
				Vector3d translation = new Vector3d( 0, 0, 0);
				translation.y = ctrOfMass - h/2;
				trans.set(translation);
				newConicFrustumGroup.setTransform(trans);
				
				return newConicFrustumGroup;
			}
		}
		else
		{
			System.out.println("Can't split in direction: "+dir);
			return null;
		}
	}
				
	/** Generates the vertices of this shape with the default number of base segments.
	 * 
	 * @return The vertices for this shape.
	 */
	public Point3d[] generateVertices()
	{
		// 16 rim segments are used by default.
		int N = 8*2;
		return generateVertices(N);
	}
	
	/** Generates the vertices of this shape with N base segments.
	 * 
	 * @return The vertices for this shape.
	 */
	public Point3d[] generateVertices(int N)
	{
		// Indices 0 to N-1 are the rim, N is the base centre and N+1 is the apex.
		Point3d[] pts = new Point3d[N+2];
		
		// Base rim vertices
		for (int i = 0 ; i < N ; i++)
		{
			double x = r*Math.cos( 2 * Math.PI * i / N );
			// z is negated so the rim runs counter-clockwise when seen from +y, which sets the
			// winding of the faces.
			double z = -r*Math.sin( 2 * Math.PI * i / N );
			pts[i] = new Point3d( x, -h/2.0 , z );
		}
				
		// Base center and apex
		pts[N] = new Point3d(0,-h/2.0,0);	
		pts[N+1] = new Point3d(0,h/2.0,0);	

		
		return pts;
	}
	
	/** Generates the triangle faces of this shape with the default number of base segments.
	 * 
	 * @return The faces for this shape.
	 */
	public Point3i[] generateFaces()
	{
		int N = 8*2;
		Point3i[] tris = generateFaces(N);
		return tris;
	}
	
	/** Generates the triangle faces of this shape with N base segments.
	 * 
	 * @return The faces for this shape.
	 */
	public Point3i[] generateFaces(int N)
	{
		// Each rim segment gives one side triangle to the apex and one base triangle to the base
		// centre.
		int Nt = 2*N;
		Point3i[] tris = new Point3i[Nt];

		// Side and base of cone
		for (int i = 0 ; i < N-1 ; i++)
		{	
			tris[2*i]  = new Point3i( i, i+1, N+1 );
			tris[2*i+1] = new Point3i( i+1, i, N );
		}
		
		// Loop back around to 0
		tris[Nt-2] = new Point3i( N-1, 0, N+1 );
		// The last segment closes the rim from N-1 back to 0; for N < 2 the indices go out of
		// range.
		tris[Nt-1] = new Point3i( 0, N-1, N );
		
		return tris;
	}
	
	/**
	 * Returns a copy of this shape.
	 * 
	 * @return The copy of self.
	 */
	public PrimitiveGroup clone()
	{
		return new ConeGroup(r,h,this.getName());
	}
	
	/**
	 * Returns the volume of this shape.
	 * 
	 * @return The volume for this shape.
	 */
	public double getVolume(){
		return (1.0/3.0)*Math.PI*r*r*h;
	}
}
