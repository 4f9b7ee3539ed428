/*
 * Models a plane through three vertices and classifies points and triangle faces by the side of
 * the plane they lie on. Point tests come from a 3x3 determinant of coordinate differences,
 * computed exactly in BigDecimal and then thresholded at 1e-7. Another path uses the signed
 * distance to the plane through v1 with a unit normal, compared against DISTANCE_TOL. intersects
 * runs both per face vertex and picks one by BooleanModeller.EXACT_COMPUTATIONS. The three vertex
 * fields are the only instance state and must all be set before any instance method that reads
 * them.
 */
package seldetro.j3d.j3dbool;

import java.math.BigDecimal;

import javax.media.j3d.Bounds;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * plane defined by three vertices. 
 */

public class Plane
{
  public Vertex v1;
  public Vertex v2;
  public Vertex v3;
	/**
	 * Tolerance for the distance test in intersects; the f suffix makes it the float nearest 1e-7,
	 * widened to double.
	 */
	protected static final double DISTANCE_TOL = 1e-7f;

  public Plane()
    {
      // Leaves the plane undefined, so getNormal, intersects and orient3d would dereference null
      // until v1, v2 and v3 are assigned.
      v1 = v2 = v3 = null;
    }
  /** 
   * define a plane given three vertices
   * @param v1 vertex 1 of plane
   * @param v2 vertex 2 of plane
   * @param v3 vertex 3 of plane
   */		
  public Plane( Vertex v1, Vertex v2, Vertex v3 ) 
    {
      this.v1 = v1;
      this.v2 = v2;
      this.v3 = v3;
    }
  /**
   * compute normal to plane
   * @return normal to plane
   */
  public Vector3d getNormal()
    {
      Point3d     p1  = v1.getPosition();
      Point3d     p2  = v2.getPosition();
      Point3d     p3  = v3.getPosition();
      // Edge vectors from p1. Their cross product is normalised, so collinear vertices give a
      // zero-length vector to normalise.
      Vector3d    xy  = new Vector3d( p2.x - p1.x, p2.y - p1.y, p2.z - p1.z );
      Vector3d    xz  = new Vector3d( p3.x - p1.x, p3.y - p1.y, p3.z - p1.z );
      Vector3d    normal = new Vector3d();

      normal.cross( xy, xz );
      normal.normalize();
      return( normal );
    }
  /**
   * determines if face intersects plane
   * @param face face to test
   * @return true if intersects, false if not
   */
  public boolean intersects( Face face )
    {
			/* compute where vertices on tri lie wrt plane */
      int sign1Face1Vert1 = orient3d(  face.v1 ); 
      int sign1Face1Vert2 = orient3d(  face.v2 );
      int sign1Face1Vert3 = orient3d(  face.v3 );
      // Each sign is -1, 0 or 1, so the sum is 3 only when all three are above and -3 only when
      // all are below.
      int sign1Sum = sign1Face1Vert1 + sign1Face1Vert2 + sign1Face1Vert3;
      // Codes: 3 means all above, 2 all below, 4 a zero sum, 1 anything else. For example, (1,1,0)
      // sums to 2 and gives 1, (1,-1,0) gives 4, and (1,1,1) gives 3.
      int sign1 =   (sign1Sum == 3) ? 3 
	      : (sign1Sum == -3) ? 2 
	      : (sign1Sum == 0) ? 4 
	      : 1;
      
			
      double  dist1 = computeDistance( face.v1 );
      double  dist2 = computeDistance( face.v2 );
      double  dist3 = computeDistance( face.v3 );

      // Distances within ±DISTANCE_TOL count as on the plane (0), so a vertex touching the plane
      // keeps the face from being classed as wholly on one side.
      int sign2Face1Vert1 = (dist1 > DISTANCE_TOL) ? 1 : ((dist1 < -DISTANCE_TOL) ? -1 : 0);
      int sign2Face1Vert2 = (dist2 > DISTANCE_TOL) ? 1 : ((dist2 < -DISTANCE_TOL) ? -1 : 0);
      int sign2Face1Vert3 = (dist3 > DISTANCE_TOL) ? 1 : ((dist3 < -DISTANCE_TOL) ? -1 : 0);
      int sign2Sum = sign2Face1Vert1 + sign2Face1Vert2 + sign2Face1Vert3;
      int sign2 =   (sign2Sum == 3) ? 3 
	      : (sign2Sum == -3) ? 2 
	      : (sign2Sum == 0) ? 4 
	      : 1;
			
	int sign = (BooleanModeller.EXACT_COMPUTATIONS) ? sign1 : sign2;
	
      // A face counts as intersecting unless every vertex lies strictly on the same side, codes 2
      // or 3.
      if ( (sign!=2) && (sign!=3) )
	return( true );
      return( false );
    }

	/**
	 * Returns the determinant of the rows a-d, b-d, c-d. BigDecimal(double) holds each
	 * coordinate's exact binary value, so rounding happens only once, in the final doubleValue.
	 * For v1=(-1,-1,0), v2=(1,1,0), v3=(-1,1,0) and d=(0,0,z), the result is -4z.
	 */
	static double orient3dfast(double[] pa, double[] pb, double[] pc, double[] pd) {
		BigDecimal adx = new BigDecimal(pa[0]).subtract(new BigDecimal(pd[0]));
		BigDecimal bdx = new BigDecimal(pb[0]).subtract(new BigDecimal(pd[0]));
		BigDecimal cdx = new BigDecimal(pc[0]).subtract(new BigDecimal(pd[0]));
		BigDecimal ady = new BigDecimal(pa[1]).subtract(new BigDecimal(pd[1]));
		BigDecimal bdy = new BigDecimal(pb[1]).subtract(new BigDecimal(pd[1]));
		BigDecimal cdy = new BigDecimal(pc[1]).subtract(new BigDecimal(pd[1]));
		BigDecimal adz = new BigDecimal(pa[2]).subtract(new BigDecimal(pd[2]));
		BigDecimal bdz = new BigDecimal(pb[2]).subtract(new BigDecimal(pd[2]));
		BigDecimal cdz = new BigDecimal(pc[2]).subtract(new BigDecimal(pd[2]));
		BigDecimal det = (adx.multiply((bdy.multiply(cdz).subtract(bdz.multiply(cdy)))))
				.add(bdx.multiply(cdy.multiply(adz).subtract(cdz.multiply(ady)))
				.add(cdx.multiply(ady.multiply(bdz).subtract(adz.multiply(bdy)))));
		return det.doubleValue();
	}
	
	public static double orient3dfast(Point3d pa, Point3d pb, Point3d pc, Point3d pd) {
		double dd = orient3dfast(new double[] {pa.x,pa.y,pa.z}, new double[] {pb.x,pb.y,pb.z}, new double[] {pc.x,pc.y,pc.z}, new double[] {pd.x,pd.y,pd.z});
		return dd;
	}
	
	// returns 0 for coplanar coordinates, or 1 or -1 depending on which direction the vertex pd lies with
	//  respect to the plane spanned by pa,pb, and pc
	public static int orient3d(Point3d pa, Point3d pb, Point3d pc, Point3d pd) {
		double dd = orient3dfast(new double[] {pa.x,pa.y,pa.z}, new double[] {pb.x,pb.y,pb.z}, new double[] {pc.x,pc.y,pc.z}, new double[] {pd.x,pd.y,pd.z});
		// The 1e-7 threshold applies to the raw determinant, so its scale grows with the size of
		// the triangle and the distance of the point.
		if (Math.abs(dd) < 1e-7) {
			return 0;
		} else if (dd > 0) {
			return 1;
			// pd is ABOVE
		} else {
			return -1;
			// pd is BELOW
		}
	}

	//returns 0 if coplanar, 1 if above face and -1 if below
	public int orient3d(Point3d vertex)
	{
	      // Passes the plane's vertices as Point3d arguments, so the result depends on v1, v2, v3
	      // order. Swapping two of them flips the sign.
	      int sign1 = orient3d( v1, v2, v3, vertex);
	      return sign1;
	}
	// returns 0 if the vertex lies on this plane, otherwise 1 or -1 depending on which side
	//  of this plane the vertex lies
	public int orient3d_old(Point3d p1, Point3d p2, Point3d p3, Point3d vertex)
	{
	      // The normal comes from this plane's own vertices. Among the arguments, only p1 sets the
	      // offset d.
	      Vector3d  normal = getNormal();
	      double    a = normal.x;
	      double    b = normal.y;
	      double    c = normal.z;

	      BigDecimal c1 = (new BigDecimal(a)).multiply(new BigDecimal(p1.x));
	      BigDecimal c2 = (new BigDecimal(b)).multiply(new BigDecimal(p1.y));
	      BigDecimal c3 = (new BigDecimal(c)).multiply(new BigDecimal(p1.z));

		BigDecimal d = c1.add(c2).add(c3).negate();

		BigDecimal d1 = (new BigDecimal(a)).multiply(new BigDecimal(vertex.x));
		BigDecimal d2 = (new BigDecimal(b)).multiply(new BigDecimal(vertex.y));
		BigDecimal d3 = (new BigDecimal(c)).multiply(new BigDecimal(vertex.z));

		BigDecimal bdDistance = d1.add(d2).add(d3).add(d);

		if (bdDistance.compareTo(BigDecimal.ZERO) == 0) {
			// if distance is zero consider the points coplanar
			return 0;
		} else if (bdDistance.max(BigDecimal.ZERO).equals(BigDecimal.ZERO)) {
			// below
			return 1;
		} else {
			//above
			return -1;
		}
	}
  /**
   * compute distance of vertex to plane
   * @param vertex vertex for which to compute distance to plane
   * @return distance to plane
   */
  protected double computeDistance( Vertex vertex )
  {
	    Vector3d  normal = getNormal();
	    double    a = normal.x;
	    double    b = normal.y;
	    double    c = normal.z;
	    // The plane offset comes from v1. Because the normal has unit length, the result is a true
	    // signed distance.
	    double    d = -( a*v1.x + b*v1.y + c*v1.z );
	    double    distance = a*vertex.x + b*vertex.y + c*vertex.z + d;
	    sign(distance);
	    return( distance );
  }

	/**
	 * Compares two values: 1 if a is greater, -1 if smaller, 0 if equal.
	 */
	int orient1d(double a, double b)
	{ return a>b?1:a<b?-1:0; }
	
	int sign(double d)
	{ return (d > 0) ? 1 : (d < 0) ? -1 : 0; }
	
	
	// bubble sort by hash code; returns the parity of the permutation
	static int sortHashcodes(Object[] p, int n)
	{
		// Sorts the first n entries ascending by hashCode. Each adjacent swap flips the parity, so
		// [B, A] with B's hash greater needs one swap and returns -1. Equal hash codes are never
		// swapped.
		int i, j, sign = 1;
		for (i = 0; i < n-1; i++)
			for (j = 0; j < n-1-i; j++)
				if (p[j+1].hashCode() < p[j].hashCode()) {
					Object tmp = p[j]; p[j] = p[j+1]; p[j+1] = tmp;
					sign = -sign;
				}
		return sign;
	}
	
	// orientation of p4 with respect to p1,p2,p3, with symbolic perturbation for degenerate cases
	int gts_point_orientation_3d_sos (
	    Point3d p1, 
	    Point3d p2, 
	    Point3d p3, 
	    Point3d p4)
	{
		// Null points give 0 before any predicate is called.
		if (p1 == null || p2 == null || p3 == null || p4 == null) { return 0;}
		
     	// The exact 3D test decides whenever it is nonzero. Everything below only breaks ties for
     	// coplanar input.
     	double o = Predicates.orient3d(p1, p2, p3, p4);
		if (o != 0.0)
		{ return sign(o); }
		
		Point3d[] p = new Point3d[4];
		
		double[] a = new double[2];
		double[] b = new double[2];
		double[] c = new double[2];

		p[0] = p1; p[1] = p2; p[2] = p3; p[3] = p4;
		// Ordering by hashCode makes the tie-break depend on which points are involved, not on the
		// argument order. The permutation parity then corrects the sign so it matches the original
		// order.
		int sign = sortHashcodes(p, 4);
		
		a[0] = p[1].x; a[1] = p[1].y;
		b[0] = p[2].x; b[1] = p[2].y;
		c[0] = p[3].x; c[1] = p[3].y;
		System.out.println("206 a = (" + a[0] + "," + a[1]+ ") b = (" + b[0]+ "," + b[1]+ ") c = (" + c[0]+ "," + c[1]+")");
		// Projected 2D and 1D orientation tests are tried in a fixed sequence, and the first
		// nonzero one decides. Each result is multiplied by the parity, and some are negated, so
		// the sign stays consistent across cases.
		o = Predicates.orient2d(a, b, c);
		if (o != 0.0)
		{ return sign(o)*sign; }
		
		a[0] = p[1].x; a[1] = p[1].z;
		b[0] = p[2].x; b[1] = p[2].z;
		c[0] = p[3].x; c[1] = p[3].z;
		System.out.println("219 a = (" + a[0] + "," + a[1]+ ") b = (" + b[0]+ "," + b[1]+ ") c = (" + c[0]+ "," + c[1]+")");
		o = Predicates.orient2d(a, b, c);
		if (o != 0.0)
		{ return -sign(o)*sign; }
		
		a[0] = p[1].y; a[1] = p[1].z;
		b[0] = p[2].y; b[1] = p[2].z;
		c[0] = p[3].y; c[1] = p[3].z;
		System.out.println("232 a = (" + a[0] + "," + a[1]+ ") b = (" + b[0]+ "," + b[1]+ ") c = (" + c[0]+ "," + c[1]+")");
		o = Predicates.orient2d(a, b, c);
		if (o != 0.0)
		{ return sign(o)*sign; }

		a[0] = p[0].x; a[1] = p[0].y;
		b[0] = p[2].x; b[1] = p[2].y;
		c[0] = p[3].x; c[1] = p[3].y;
		System.out.println("245 a = (" + a[0] + "," + a[1]+ ") b = (" + b[0]+ "," + b[1]+ ") c = (" + c[0]+ "," + c[1]+")");
		o = Predicates.orient2d(a, b, c);
		if (o != 0.0)
		{ return -sign(o)*sign; }

		// orient1d returns an int, which is widened into the double o, so the != 0.0 test works
		// the same as for the 2D cases.
		o = orient1d(p[2].x, p[3].x);
		if (o != 0.0)
		{ return sign(o)*sign; }

		o = orient1d(p[2].y, p[3].y);
		if (o != 0.0)
		{ return -sign(o)*sign; }

		a[0] = p[0].x; a[1] = p[0].z;
		b[0] = p[2].x; b[1] = p[2].z;
		c[0] = p[3].x; c[1] = p[3].z;
		System.out.println("270 a = (" + a[0] + "," + a[1]+ ") b = (" + b[0]+ "," + b[1]+ ") c = (" + c[0]+ "," + c[1]+")");
		o = Predicates.orient2d(a, b, c);
		if (o != 0.0)
		{ return sign(o)*sign; }

		o = orient1d(p[2].z, p[3].z);
		if (o != 0.0)
		{ return sign(o)*sign; }

		a[0] = p[0].y; a[1] = p[0].z;
		b[0] = p[2].y; b[1] = p[2].z;
		c[0] = p[3].y; c[1] = p[3].z;
		System.out.println("289 a = (" + a[0] + "," + a[1]+ ") b = (" + b[0]+ "," + b[1]+ ") c = (" + c[0]+ "," + c[1]+")");
		o = Predicates.orient2d(a, b, c);
		if (o != 0.0)
		{ return -sign(o)*sign; }

		a[0] = p[0].x; a[1] = p[0].y;
		b[0] = p[1].x; b[1] = p[1].y;
		c[0] = p[3].x; c[1] = p[3].y;
		System.out.println("302 a = (" + a[0] + "," + a[1]+ ") b = (" + b[0]+ "," + b[1]+ ") c = (" + c[0]+ "," + c[1]+")");
		o = Predicates.orient2d(a, b, c);
		if (o != 0.0)
		{ return sign(o)*sign; }

		o = orient1d(p[1].x, p[3].x);
		if (o != 0.0)
		{ return -sign(o)*sign; }

		o = orient1d(p[1].y, p[3].y);
		if (o != 0.0)
		{ return sign(o)*sign; }

		o = orient1d(p[0].x, p[3].x);
		if (o != 0.0)
		{ return sign(o)*sign; }

		// If every test is zero, the parity alone decides, so this method returns 0 only for a
		// null argument.
		return sign;
	}
	
	Bounds getBound()
	{
		return null;
	}
	
	public static void main(String[] args)
	{
		// The demo plane lies in z=0. By orient3dfast the determinant is -4 times the z value,
		// here far below 1e-7, so orient3d returns 0 and "same" is printed.
		Plane p = new Plane(new Vertex(-1,-1,0), new Vertex(1,1,0), new Vertex(-1,1,0));
		Point3d p2 = new Point3d(0, 100, 1e-222);
		
		int status = p.orient3d(p2);
		
		if (status == 1)
		{
			System.out.println("above");
		}
		else if (status == 0)
		{
			System.out.println("same");
		}
		else {
			System.out.println("below");
		}
		
	}
}
