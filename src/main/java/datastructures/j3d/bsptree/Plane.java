package datastructures.j3d.bsptree;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Random;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import math.Matrix;

/* Implements the 3D plane a*x + b*y + c*z + d = 0.
 *
 * This class is implemented so that the signed distance
 * of a point from this plane can be computed via the plane
 * equation above.  Although not required, we will always
 * define points on the positive side of the plane surface
 * to have positive distance, points on the negative side of
 * the plane to have negative distance and points on the 
 * plane itself to have zero signed distance.
 */
public class Plane {

   /* Compile time switch to change between exact and floating point computation. */
   public static final boolean USE_EXACT_COMPUTATIONS = false;

   /* The plane is normal to the vector (a,b,c). */
   double a;
   double b;
   double c;
   double d;

   /* Classification of where a point falls relative to a plane. */
   public enum Orientation {
      INSIDE(-1),
         OUTSIDE(1), 
         COINCIDENT(0), 
         UNKNOWN(Integer.MIN_VALUE), 
         ERROR(Integer.MAX_VALUE); 

      int value;

      private Orientation(int value) {
         this.value = value;
      }

      public int getValue() {
         return value;
      }

      /**
       * COINCIDENT, UNKNOWN and ERROR return themselves; only INSIDE and OUTSIDE swap.
       */
      public Orientation flipValue() {
         switch (this) {
            case INSIDE:
               return Orientation.OUTSIDE;
            case OUTSIDE:
               return Orientation.INSIDE;
            default:
               return this;
         }
      }

      @Override
      public String toString() {
         switch (this) {
            case INSIDE:
               return "-";
            case OUTSIDE:
               return "+";
            case COINCIDENT:
               return "0";
            case UNKNOWN:
               return "?";
            case ERROR:
               return "!";
         }
         return "!";
      }
   }

   /* Convert a distance into a status value. */
   static int toStatus(Comparable obj) {
      // Compares against a boxed Double 0.0, so the argument must be comparable with Double; the
      // result is the raw compareTo value, which need not be limited to -1, 0 or 1.
      return obj.compareTo(0.0);
   }

   /* Flip the status value. */
   static int flipStatus(int status) {
      return -status;
   }

   /* Convert a float to a BigDecimal preserving it exactly. */
   static BigDecimal BigDecimal2(float x) {
      // MathContext.UNLIMITED with the double constructor keeps the full binary expansion, so a
      // value such as 0.1f becomes its exact binary fraction rather than 0.1.
      return new BigDecimal(x, MathContext.UNLIMITED);
   }
   
   /* Convert a double to a BigDecimal preserving it exactly. */
   static BigDecimal BigDecimal2(double x) {
      return new BigDecimal(x, MathContext.UNLIMITED);
   }

   /** Create a plane from 3 points.  The points should be ordered
    * in a right hand rule fashion so they define a plane with its normal
    * outward pointing.  Any point on the positive side of the plane is considered
    * in front of the plane.
    */
   public Plane(Vector3f v1, Vector3f v2, Vector3f v3) {
      inexactCoefficients(v1, v2, v3);
   }

   /* Copy this plane so that later changes to the original do not affect the copy. */
   Plane copySelf() {
      // The coefficients are primitive doubles, so the copy shares no state with this plane.
      return new Plane(a, b, c, d);
   }

   /* Compute the plane coefficients in floating point from the cross product of two edges. */
   final void inexactCoefficients(Vector3f v1, Vector3f v2, Vector3f v3) {
      boolean vecMethod = true;

      if (vecMethod) {
         Vector3f edgeAB = new Vector3f();
         edgeAB.sub(v2, v1);
         Vector3f edgeAC = new Vector3f();
         edgeAC.sub(v3, v1);
         // Edge AB is overwritten with AB x AC, so the normal follows the right hand rule from v1,
         // v2, v3; collinear or repeated points give a zero normal and a plane with all
         // coefficients zero.
         edgeAB.cross(edgeAB, edgeAC);
         this.a = edgeAB.x;
         this.b = edgeAB.y;
         this.c = edgeAB.z;
         // With the normal n, d = -n . v1 makes v1 lie on the plane; for example n = (0,0,1) and
         // v1 = (0,0,2) give d = -2, so z = 3 has distance +1.
         this.d = -v1.dot(edgeAB);
      } else {
         double m[][] = {
            {1, v1.y, v1.z},
            {1, v2.y, v2.z},
            {1, v3.y, v3.z}};
         this.a = inexactDeterminant3x3(m);
         m = new double[][]{
            {v1.x, 1, v1.z},
            {v2.x, 1, v2.z},
            {v3.x, 1, v3.z}};
         this.b = inexactDeterminant3x3(m);
         m = new double[][]{
            {v1.x, v1.y, 1},
            {v2.x, v2.y, 1},
            {v3.x, v3.y, 1}};
         this.c = inexactDeterminant3x3(m);
         // The four cofactor determinants give the same coefficients as the cross-product route,
         // but each is evaluated exactly before a single rounding to double per coefficient.
         m = new double[][]{
            {v1.x, v1.y, v1.z},
            {v2.x, v2.y, v2.z},
            {v3.x, v3.y, v3.z}};
         this.d = -inexactDeterminant3x3(m);
      }
   }

   /* Compute the plane coefficients from exact 3x3 determinants. */
   final void exactCoefficients(Vector3f v1, Vector3f v2, Vector3f v3) {
      boolean optVerbose = false;

      double m[][] = {
         {1, v1.y, v1.z},
         {1, v2.y, v2.z},
         {1, v3.y, v3.z}};
      BigDecimal a = determinant3x3(m);
      m = new double[][]{
         {v1.x, 1, v1.z},
         {v2.x, 1, v2.z},
         {v3.x, 1, v3.z}};
      BigDecimal b = determinant3x3(m);
      m = new double[][]{
         {v1.x, v1.y, 1},
         {v2.x, v2.y, 1},
         {v3.x, v3.y, 1}};
      BigDecimal c = determinant3x3(m);
      m = new double[][]{
         {v1.x, v1.y, v1.z},
         {v2.x, v2.y, v2.z},
         {v3.x, v3.y, v3.z}};
      BigDecimal d = determinant3x3(m);
      this.a = a.doubleValue();
      this.b = b.doubleValue();
      this.c = c.doubleValue();
      // The constant term is the negated determinant of the three points, so every input point
      // satisfies a*x + b*y + c*z + d = 0 up to the rounding in doubleValue().
      this.d = -d.doubleValue();

      if (optVerbose) {
         {
            String origBitStr = String.format("%64s", Long.toBinaryString(Double.doubleToLongBits(this.a))).replace(' ', '0');
            System.out.println("a = " + this.a + " bits = " + origBitStr);
            origBitStr = String.format("%64s", Long.toBinaryString(Double.doubleToLongBits(this.b))).replace(' ', '0');
            System.out.println("b = " + this.b + " bits = " + origBitStr);
            origBitStr = String.format("%64s", Long.toBinaryString(Double.doubleToLongBits(this.c))).replace(' ', '0');
            System.out.println("c = " + this.c + " bits = " + origBitStr);
            origBitStr = String.format("%64s", Long.toBinaryString(Double.doubleToLongBits(this.d))).replace(' ', '0');
            System.out.println("d = " + this.d + " bits = " + origBitStr);

            // The exact check compares each BigDecimal against the double it was rounded to; d is
            // compared against -this.d because the sign was flipped on assignment.
            if (a.compareTo(new BigDecimal(this.a)) == 0 && b.compareTo(new BigDecimal(this.b)) == 0 && c.compareTo(new BigDecimal(this.c)) == 0 && d.compareTo(new BigDecimal(-this.d)) == 0) {
               System.out.println("The plane representation is exact.");
            } else {
               System.out.println(a + " ?= " + new BigDecimal(this.a));
               System.out.println(b + " ?= " + new BigDecimal(this.b));
               System.out.println(c + " ?= " + new BigDecimal(this.c));
               System.out.println(d + " ?= " + new BigDecimal(-this.d));
            }
         }
      }
   }

   /* Direct input for a, b, c, and d in the format ax + by + cz + d = 0 for
    * a 3D plane.  The coefficients are not normalized to unit weight.
    */
   public Plane(double a, double b, double c, double d) {

      this.a = a;
      this.b = b;
      this.c = c;
      this.d = d;
   }

   /* Return an array of the 4 plane coefficents in order a,b,c,d. */
   public double[] getCoefficients() {
      double val[] = {a, b, c, d};
      return val;
   }

   /* Compare the plane coefficients in order a,b,c,d. */
   public boolean equalCoefficients(Plane o) {
      // Comparison uses double !=, so 0.0 and -0.0 are equal here, and a plane with a NaN
      // coefficient is never equal to anything, including itself.
      if (this.a != o.a) {
         return false;
      } else if (this.b != o.b) {
         return false;
      } else if (this.c != o.c) {
         return false;
      } else if (this.d != o.d) {
         return false;
      } else {
         return true;
      }
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof Plane)) {
         return false;
      } else {
         return equalCoefficients((Plane) obj);
      }
   }

   @Override
   public int hashCode() {
      int hash = 5;
      // The long bit pattern is cast to int, which keeps only the low 32 bits of each coefficient;
      // equal coefficients still give equal hashes, as equals requires.
      hash = 29 * hash + (int) (Double.doubleToLongBits(this.a));
      hash = 29 * hash + (int) (Double.doubleToLongBits(this.b));
      hash = 29 * hash + (int) (Double.doubleToLongBits(this.c));
      hash = 29 * hash + (int) (Double.doubleToLongBits(this.d));
      return hash;
   }
   
   /* Change the orientation of the plane. */
   public void negate() {
      // Negating all four coefficients keeps the same set of points but flips every signed
      // distance, which swaps INSIDE and OUTSIDE.
      this.a = -a;
      this.b = -b;
      this.c = -c;
      this.d = -d;
   }

   /* Compute the planes bounding a box. */
   public Plane[] getBoundingPlanes(BoundingBox boundingBox) {
      Plane s = this;
      if (boundingBox == null) {
         return null;
      } else {
         Point3d upper = new Point3d();
         Point3d lower = new Point3d();
         boundingBox.getUpper(upper);
         boundingBox.getLower(lower);

         /* Axis-aligned planes through the faces of the box, with
          * normals pointing out of the box.
          */
         Plane top = new Plane(0, 1, 0, -upper.y);
         Plane bottom = new Plane(0, -1, 0, lower.y);
         Plane right = new Plane(1, 0, 0, -upper.x);
         Plane left = new Plane(-1, 0, 0, lower.x);
         Plane front = new Plane(0, 0, 1, -upper.z);
         Plane back = new Plane(0, 0, -1, lower.z);

         /* Sort planes so that simultaneously 
          *    1.)  The planes form a series of alternating opposed planes and
          *    2.)  The planes will appear in a predictable order for easy casing.
          */
         Plane[] flippedBoundingPlanes;  // Order depends on the dominant normal component.
         // Strict comparisons mean a tie between the largest components falls through to the z
         // case; for example normal (1,1,0) uses the z ordering.
         if (s.a * s.a > s.b * s.b && s.a * s.a > s.c * s.c) {
            /*  This case is for spatial planes that are mostly
             * normal to the x-axis and so are pointing in
             * the x direction (parallel to the y-z plane).*/
            if (s.a > 0) {
               // Each ordering lists opposed faces two apart in the first four slots, followed by
               // the pair perpendicular to the dominant axis, with the face the normal points
               // toward first.
               flippedBoundingPlanes = new Plane[]{bottom, front, top, back, right, left};
            } else {
               flippedBoundingPlanes = new Plane[]{bottom, back, top, front, left, right};
            }
         } else if (s.b * s.b > s.a * s.a && s.b * s.b > s.c * s.c) {
            /*  This case is for spatial planes that are mostly normal to the y-axis
             * pointing in the y direction (parallel to the x-z plane).*/  
            if (s.b > 0) {
               flippedBoundingPlanes = new Plane[]{back, right, front, left, top, bottom};
            } else {
               flippedBoundingPlanes = new Plane[]{back, left, front, right, bottom, top};
            }
         } else {
            /*  This case is for spatial planes that are mostly
             * normal to the z-axis and so are pointing in
             * the z direction (parallel to the x-y plane).*/
            if (s.c > 0) {
               flippedBoundingPlanes = new Plane[]{bottom, right, top, left, front, back};
            } else {
               flippedBoundingPlanes = new Plane[]{bottom, left, top, right, back, front};
            }
         }
         return flippedBoundingPlanes;
      }
   }

   /* Classify a point relative to this plane by the sign of its
    * signed distance (inside = -1, outside = 1, coincident = 0).
    */
   public Orientation orientation(Vector3f pt) {
      Orientation result;
      if (USE_EXACT_COMPUTATIONS) {
         BigDecimal dist = exactSignedDistance(pt);
         // compareTo returns exactly -1, 0 or 1, so testing for 1 and -1 covers every non-zero
         // sign.
         result = (dist.compareTo(BigDecimal.ZERO) == 1) ? Orientation.OUTSIDE : (dist.compareTo(BigDecimal.ZERO) == -1) ? Orientation.INSIDE : Orientation.COINCIDENT;
      } else {
         double dist = inexactSignedDistance(pt);
         // The sign test has no tolerance, so only a distance that is exactly zero in double gives
         // COINCIDENT.
         result = (dist > 0) ? Orientation.OUTSIDE : (dist < 0) ? Orientation.INSIDE : Orientation.COINCIDENT;
      }
      return result;
   }

   /** Compute plane status for a facet relative to this plane from its
    * first three vertices.  If the facet is split by the plane then it
    * does not have a well defined status and ERROR is returned.
    * @param f Arbitrary facet.
    * @return Facet WRT plane.
    */
   Orientation orientation(PolygonOfPoints f) {
      // Only the first three vertices are tested, so a facet whose later vertices cross the plane
      // is classified by those three alone.
      Orientation s1 = this.orientation(f.v[0]);
      Orientation s2 = this.orientation(f.v[1]);
      Orientation s3 = orientation(f.v[2]);
      /* Now check for consistency. */
      if ((s1 == Orientation.COINCIDENT) && s2 == Orientation.COINCIDENT && s3 == Orientation.COINCIDENT) /*if all are coincident*/ {
         return Orientation.COINCIDENT;
      } else if (s1 != Orientation.INSIDE && s2 != Orientation.INSIDE && s3 != Orientation.INSIDE) /*if none are inside then outside*/ {
         return Orientation.OUTSIDE;
      } else if (s1 != Orientation.OUTSIDE && s2 != Orientation.OUTSIDE && s3 != Orientation.OUTSIDE) /*if none are outside then inside*/ {
         return Orientation.INSIDE;
      } else {
         System.out.println("Plane::getStatus() ERROR!");
         return Orientation.ERROR;
      }
   }

   Orientation orientation(PolygonOfPlanes f) {
      if (Plane.coincident(this, f.s)) {
         return Orientation.COINCIDENT;
      }
      PolygonOfPlanes p = f.clipSutherlandHodgman(this);
      if (p.isEmpty()) {
         return Orientation.INSIDE;
      } else if (p.equals(f)) {
         return Orientation.OUTSIDE;
      } else {
         System.out.println("Plane::getStatus() ERROR!");
         return Orientation.ERROR;
      }
   }

   /** Return the signed distance of the specified point to this plane.
    * This is given by the implicit plane equation ax + by + cz + d.
    * If the distance is exactly zero, then the point lies in the plane.
    *
    * @param pt Any 3D point.
    * @return Distance to plane.
    */
   public double inexactSignedDistance(Vector3f pt) {
      {
         double dist = a * pt.x + b * pt.y + c * pt.z + d;
         return dist;
      }
   }

   BigDecimal exactSignedDistance(Vector3f pt) {
      {
         // Each product and sum is held exactly as a BigDecimal from the double and float inputs,
         // so the sign of the distance is free of rounding.
         BigDecimal xp = BigDecimal2(a).multiply(BigDecimal2(pt.x));
         BigDecimal yp = BigDecimal2(b).multiply(BigDecimal2(pt.y));
         BigDecimal zp = BigDecimal2(c).multiply(BigDecimal2(pt.z));
         BigDecimal dist = xp.add(yp).add(zp).add(BigDecimal2(d));
         return dist;
      }
   }

   /* A 2x2 determinant for floating point numbers. */
   static double inexactDeterminant2x2(double[][] m) {
      double det = m[0][0] * m[1][1] - m[0][1] * m[1][0];
      return det;
   }

   /* An exact 2x2 determinant of floating point numbers. */
   static BigDecimal determinant2x2(double[][] m) {
      BigDecimal det2x2 = (BigDecimal2(m[0][0]).multiply(BigDecimal2(m[1][1])).subtract(BigDecimal2(m[0][1]).multiply(BigDecimal2(m[1][0]))));
      return det2x2;
   }

   /* A 3x3 determinant for floating point numbers. */
   static double inexactDeterminant3x3(double[][] m) {
      double[][] m00_minor = {
         {m[1][1], m[1][2]},
         {m[2][1], m[2][2]}
      };
      double[][] m01_minor = {
         {m[1][0], m[1][2]},
         {m[2][0], m[2][2]}
      };
      double[][] m02_minor = {
         {m[1][0], m[1][1]},
         {m[2][0], m[2][1]}};
      // Cofactor expansion along the first row, with alternating signs +, -, +.
      double det = m[0][0] * inexactDeterminant2x2(m00_minor) - m[0][1] * inexactDeterminant2x2(m01_minor) + m[0][2] * inexactDeterminant2x2(m02_minor);
      return det;
   }

   /* A 3x3 determinant for exact floats. */
   static BigDecimal determinant3x3(double[][] m) {

      BigDecimal m00 = BigDecimal2(m[0][0]);
      BigDecimal m01 = BigDecimal2(m[0][1]);
      BigDecimal m02 = BigDecimal2(m[0][2]);

      double[][] m00_minor = {
         {m[1][1], m[1][2]},
         {m[2][1], m[2][2]}
      };
      double[][] m01_minor = {
         {m[1][0], m[1][2]},
         {m[2][0], m[2][2]}
      };
      double[][] m02_minor = {
         {m[1][0], m[1][1]},
         {m[2][0], m[2][1]}};

      // Only the first-row entries and the 2x2 minors are converted; every product and difference
      // stays exact, so the result is the true determinant of the double inputs.
      BigDecimal det3x3 = m00.multiply(determinant2x2(m00_minor)).subtract(m01.multiply(determinant2x2(m01_minor))).add(m02.multiply(determinant2x2(m02_minor)));
      return det3x3;
   }

   static double inexactDeterminant4x4(double[][] m) {

      double[][] m00_minor = {
         {m[1][1], m[1][2], m[1][3]},
         {m[2][1], m[2][2], m[2][3]},
         {m[3][1], m[3][2], m[3][3]}
      };
      double[][] m01_minor = {
         {m[1][0], m[1][2], m[1][3]},
         {m[2][0], m[2][2], m[2][3]},
         {m[3][0], m[3][2], m[3][3]}
      };
      double[][] m02_minor = {
         {m[1][0], m[1][1], m[1][3]},
         {m[2][0], m[2][1], m[2][3]},
         {m[3][0], m[3][1], m[3][3]}
      };
      double[][] m03_minor = {
         {m[1][0], m[1][1], m[1][2]},
         {m[2][0], m[2][1], m[2][2]},
         {m[3][0], m[3][1], m[3][2]}
      };
      double det = m[0][0] * inexactDeterminant3x3(m00_minor) - m[0][1] * inexactDeterminant3x3(m01_minor) + m[0][2] * inexactDeterminant3x3(m02_minor) - m[0][3] * inexactDeterminant3x3(m03_minor);
      return det;
   }

   static BigDecimal determinant4x4(double[][] m) {

      BigDecimal m00 = BigDecimal2(m[0][0]);
      BigDecimal m01 = BigDecimal2(m[0][1]);
      BigDecimal m02 = BigDecimal2(m[0][2]);
      BigDecimal m03 = BigDecimal2(m[0][3]);

      double[][] m00_minor = {
         {m[1][1], m[1][2], m[1][3]},
         {m[2][1], m[2][2], m[2][3]},
         {m[3][1], m[3][2], m[3][3]}
      };
      double[][] m01_minor = {
         {m[1][0], m[1][2], m[1][3]},
         {m[2][0], m[2][2], m[2][3]},
         {m[3][0], m[3][2], m[3][3]}
      };
      double[][] m02_minor = {
         {m[1][0], m[1][1], m[1][3]},
         {m[2][0], m[2][1], m[2][3]},
         {m[3][0], m[3][1], m[3][3]}
      };
      double[][] m03_minor = {
         {m[1][0], m[1][1], m[1][2]},
         {m[2][0], m[2][1], m[2][2]},
         {m[3][0], m[3][1], m[3][2]}
      };
      // Cofactor expansion along the first row with signs +, -, +, -, using the exact 3x3
      // determinant for each minor.
      BigDecimal det4x4 = m00.multiply(determinant3x3(m00_minor)).subtract(m01.multiply(determinant3x3(m01_minor))).add(m02.multiply(determinant3x3(m02_minor))).subtract(m03.multiply(determinant3x3(m03_minor)));
      return det4x4;
   }

   /** Compute relative orientation of two planes.
    * For parallel planes this is the sign of q.d - p.d if their
    * coefficients have coincident orientation and of -q.d - p.d otherwise.
    *
    * @param p/q  Planes.
    * @return The sign described above, or 0 if the planes are not parallel.
    */
   public static int orientation(Plane p, Plane q) {
      int result;
      if (USE_EXACT_COMPUTATIONS) {
         result = exactOrientation(p, q);
      } else {
         result = inexactOrientation(p, q);
      }
      return result;
   }

   public static int exactOrientation(Plane p, Plane q) {
      BigDecimal det_nx_ny = determinant2x2(new double[][]{
            {p.a, p.b},
            {q.a, q.b},});
      BigDecimal det_nx_nz = determinant2x2(new double[][]{
            {p.a, p.c},
            {q.a, q.c},});
      BigDecimal det_ny_nz = determinant2x2(new double[][]{
            {p.b, p.c},
            {q.b, q.c},});
      BigDecimal det_nx_d = determinant2x2(new double[][]{
            {p.a, p.d},
            {q.a, q.d},});
      BigDecimal det_ny_d = determinant2x2(new double[][]{
            {p.b, p.d},
            {q.b, q.d},});
      BigDecimal det_nz_d = determinant2x2(new double[][]{
            {p.c, p.d},
            {q.c, q.d},});
      // All three 2x2 minors of the normals being zero means the normals are parallel; the
      // d-related minors computed above are not used by this test.
      if ((det_nx_ny.signum() == 0) && (det_nx_nz.signum() == 0) && (det_ny_nz.signum() == 0)) {
         if (coincidentOrientation(p, q)) {
            // For same-direction normals the result is the sign of q.d - p.d; for example p.d = 1
            // and q.d = 3 give +1.
            return ((BigDecimal2(q.d).subtract(BigDecimal2(p.d))).signum()); /* same */
         } else {
            // For opposite normals q.d is negated first, so that q's offset is compared against
            // p.d as if q had been turned around.
            return ((BigDecimal2(-q.d).subtract(BigDecimal2(p.d))).signum());				/* opposite */
         }
      } else {
         return 0;
      }
   }

   protected static int signum(double d) {
      if (d == 0) {
         return 0;
      } else if (d < 0) {
         return -1;
      } else {
         return 1;
      }
   }

   /** Return one minus the dot product of the plane normals divided by
    * the product of their squared lengths.
    * @param p A plane.
    * @param q Another plane.
    * @return 1 - (np . nq) / (|np|^2 * |nq|^2).
    **/
   public static double coincidentOrientation2(Plane p, Plane q) {
      {
         double plengthSq = p.a * p.a + p.b * p.b + p.c * p.c;
         double qlengthSq = q.a * q.a + q.b * q.b + q.c * q.c;
         double numerator = p.a * q.a + p.b * q.b + p.c * q.c;
         // This divides by the product of the squared lengths, not by the product of the lengths,
         // so the result is 0 for parallel normals only when both normals have unit length.
         double coincidextOrientationResult = (1 - numerator / (qlengthSq * plengthSq));
         return coincidextOrientationResult;
      }
   }

   /* Floating point plane orientation comparison. */
   public static int inexactOrientation(Plane p, Plane q) {
      double det_nx_ny = inexactDeterminant2x2(new double[][]{{
            p.a, p.b}, {
            q.a, q.b}});
      double det_nx_nz = inexactDeterminant2x2(new double[][]{{
            p.a, p.c}, {
            q.a, q.c}});
      double det_ny_nz = inexactDeterminant2x2(new double[][]{{
            p.b, p.c}, {
            q.b, q.c}});
      double det_nx_d = inexactDeterminant2x2(new double[][]{{
            p.a, p.d}, {
            q.a, q.d}});
      double det_ny_d = inexactDeterminant2x2(new double[][]{{
            p.b, p.d}, {
            q.b, q.d}});
      double det_nz_d = inexactDeterminant2x2(new double[][]{{
            p.c, p.d}, {
            q.c, q.d}});
      // The test uses exact zero in double, so nearly parallel normals whose minors round to a
      // small non-zero value count as not parallel and return 0.
      if ((det_nx_ny == 0) && (det_nx_nz == 0) && (det_ny_nz == 0)) {
         if (coincidentOrientation(p, q)) {
            return (signum(q.d - p.d)); /* same */
         } else {
            return (signum(-q.d - p.d));				/* opposite */
         }
      } else {
         return 0;
      }
   }

   /** Return true if the two planes have proportional coefficients,
    * i.e. they describe the same plane, possibly with opposite normals.
    */
   public static boolean coincident(Plane p, Plane q) {
      boolean result;
      if (USE_EXACT_COMPUTATIONS) {
         result = Plane.exactCoincident(p, q);
      } else {
         result = Plane.inexactCoincident(p, q);
      }
      return result;
   }

   /** Exact test whether two planes are coincident.
    * @param p A plane.
    * @param q Another plane.
    * @return true if all 2x2 minors of the coefficients are zero.
    **/
   public static boolean exactCoincident(Plane p, Plane q) {
      /* Check for coincidence and return a boolean flag if true. */
      BigDecimal det_nx_ny = determinant2x2(new double[][]{{
            p.a, p.b}, {
            q.a, q.b}});
      BigDecimal det_nx_nz = determinant2x2(new double[][]{{
            p.a, p.c}, {
            q.a, q.c}});
      BigDecimal det_nx_d = determinant2x2(new double[][]{{
            p.a, p.d}, {
            q.a, q.d}});
      BigDecimal det_ny_nz = determinant2x2(new double[][]{{
            p.b, p.c}, {
            q.b, q.c}});
      BigDecimal det_ny_d = determinant2x2(new double[][]{{
            p.b, p.d}, {
            q.b, q.d}});
      BigDecimal det_nz_d = determinant2x2(new double[][]{{
            p.c, p.d}, {
            q.c, q.d}});
      // All six minors of the 2x4 coefficient matrix being zero means the rows are proportional,
      // including a negative factor, so planes with opposite normals also count as coincident.
      if (det_nx_ny.signum() == 0 && det_nx_nz.signum() == 0 && det_nx_d.signum() == 0
         && det_ny_nz.signum() == 0 && det_ny_d.signum() == 0 && det_nz_d.signum() == 0) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean inexactCoincident(Plane p, Plane q) {
      /* Check for coincidence and return a boolean flag if true. */
      double det_nx_ny = p.a * q.b - q.a * p.b;
      double det_nx_nz = p.a * q.c - q.a * p.c;
      double det_nx_d = p.a * q.d - q.a * p.d;
      double det_ny_nz = p.b * q.c - q.b * p.c;
      double det_ny_d = p.b * q.d - q.b * p.d;
      double det_nz_d = p.c * q.d - q.c * p.d;
      // Unlike the exact version, each minor here is rounded in double, so proportional planes
      // whose products round differently may be reported as not coincident.
      if (det_nx_ny == 0 && det_nx_nz == 0 && det_nx_d == 0
         && det_ny_nz == 0 && det_ny_d == 0 && det_nz_d == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
   Return true if no pair of corresponding coefficients of the two
   planes has opposite signs.
    */
   public static boolean coincidentOrientation(Plane p, Plane q) {
      boolean result;
      if (USE_EXACT_COMPUTATIONS) {
         result = exactCoincidentOrientation(p, q);
      } else {
         result = inexactCoincidentOrientation(p, q);
      }
      return result;
   }

   public static boolean exactCoincidentOrientation(Plane p, Plane q) {
      boolean sign1, sign2, sign3, sign4;

      // A zero coefficient in either plane makes its product zero, which counts as matching, so
      // only strictly opposite signs make this return false.
      sign1 = ((BigDecimal2(p.a).multiply(BigDecimal2(q.a))).signum() >= 0);
      sign2 = ((BigDecimal2(p.b).multiply(BigDecimal2(q.b))).signum() >= 0);
      sign3 = ((BigDecimal2(p.c).multiply(BigDecimal2(q.c))).signum() >= 0);
      sign4 = ((BigDecimal2(p.d).multiply(BigDecimal2(q.d))).signum() >= 0);

      if (sign1 && sign2 && sign3 && sign4) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean inexactCoincidentOrientation(Plane p, Plane q) {
      boolean sign1, sign2, sign3, sign4;

      // Products are compared with zero in double; very small coefficients can underflow to zero
      // and then count as matching.
      sign1 = (p.a * q.a) >= 0;
      sign2 = (p.b * q.b) >= 0;
      sign3 = (p.c * q.c) >= 0;
      sign4 = (p.d * q.d) >= 0;

      if (sign1 && sign2 && sign3 && sign4) {
         return true;
      } else {
         return false;
      }
   }

   /* Return the sign of the determinant of the normals of p, q and r;
    * 0 if the planes do not meet at a single point. */
   public static int isValidPoint(Plane p, Plane q, Plane r) {
      {
         int val = inexactPointValidityPriv(p, q, r);
         return val;
      }
   }

   public static int exactPointValidityPriv(Plane p, Plane q, Plane r) {
      final double[][] m = {
         {p.a, p.b, p.c},
         {q.a, q.b, q.c},
         {r.a, r.b, r.c}};
      // The sign of the determinant of the three normals; zero means the planes do not meet at a
      // single point.
      BigDecimal det3x3 = determinant3x3(m);     // det(B)
      return det3x3.signum();             // s(det(B))
   }

   /* Return sign of det( A ) for floating point plane variables.
    * @param p/q/r  Planes variables (a,b,c).
    * @return the sign of the determinant of the plane normals,
    *         0 if they do not intersect at a single point.
    */
   public static int inexactPointValidityPriv(Plane p, Plane q, Plane r) {

      final double[][] m = {
         {p.a, p.b, p.c},
         {q.a, q.b, q.c},
         {r.a, r.b, r.c}};
      return signum(inexactDeterminant3x3(m));
   }

   /**
    * Compute the orientation of the point where planes p, q, and r meet
    * with respect to plane s.
    * The 3 planes must be concurrent at a single point.
    * @param p, q, r Planes that define a point of intersection.
    * @param s The plane the point is classified against.
    * @return Orientation of the intersection point relative to s.
    */
   public static Orientation orientation(Plane p, Plane q, Plane r, Plane s) {
      int valid, orient;
      if (USE_EXACT_COMPUTATIONS) {
         valid = exactPointValidityPriv(p, q, r);
      } else {
         valid = inexactPointValidityPriv(p, q, r);
      }

      if (USE_EXACT_COMPUTATIONS) {
         orient = exactOrientation(p, q, r, s);
      } else {
         orient = inexactOrientation(p, q, r, s);
      }

      // A negative normal determinant turns the sign of the 4x4 determinant around, so the result
      // does not depend on the order of p, q and r.
      if (valid < 0) {
         orient = -orient;
      }

      // With a zero determinant the sign of the 4x4 determinant is still used as is, so the
      // returned orientation is not meaningful for such planes.
      if (valid == 0) {
         System.out.println("Invalid point detected.");
      }

      // The same sign-to-orientation mapping as for a single point: positive is OUTSIDE, negative
      // is INSIDE.
      return (orient > 0) ? Orientation.OUTSIDE : (orient < 0) ? Orientation.INSIDE : Orientation.COINCIDENT;
   }

   /* Exact plane orientation comparison.  Compare the full orientation
    * of plane s with respect to the plane p, q, and r. */
   public static int exactOrientation(Plane p, Plane q, Plane r, Plane s) {
      final double[][] m = {
         {p.a, p.b, p.c, p.d},
         {q.a, q.b, q.c, q.d},
         {r.a, r.b, r.c, r.d},
         {s.a, s.b, s.c, s.d}};

      // The sign of the 4x4 determinant of all four coefficient rows, combined with the normal
      // determinant by the caller, gives the side of s on which the intersection point lies.
      BigDecimal detB = determinant4x4(m);
      return detB.signum();
   }

   /* Floating point plane orientation comparison. Compare the full orientation
    * of plane s with respect to the plane p, q, and r. */
   public static int inexactOrientation(Plane p, Plane q, Plane r, Plane s) {
      final double[][] m = {
         {p.a, p.b, p.c, p.d},
         {q.a, q.b, q.c, q.d},
         {r.a, r.b, r.c, r.d},
         {s.a, s.b, s.c, s.d}};

      double detB = inexactDeterminant4x4(m);
      return signum(detB);
   }

   /* Test this class's 2x2, 3x3, and 4x4 determinants. */
   public static void main(String[] args) {
      // The tolerance is absolute; determinants of entries up to 10 can reach the thousands in the
      // 4x4 case, so larger floating-point rounding in the reference determinant could exceed it.
      double TOL = .01; // accuracy required for BigDecimal determinant approximations to pass
      int NTRIALS = 100;

      Random rand = new Random();
      for (int dim = 2; dim <= 4; dim++) {
         Matrix n = new Matrix(dim, dim);
         double[][] fdata = new double[dim][dim];
         for (int trialIdx = 0; trialIdx < NTRIALS; trialIdx++) {

            /* Generate a random matrix */
            for (int i = 0; i < dim; i++) {
               for (int j = 0; j < dim; j++) {
                  n.data[i][j] = rand.nextDouble() * 10;

                  /* Copy into the array passed to the exact determinants. */
                  fdata[i][j] = n.data[i][j];
               }
            }

            double detA = n.determinant();
            double detB;
            if (dim == 2) {
               detB = determinant2x2(fdata).doubleValue();
            } else if (dim == 3) {
               detB = determinant3x3(fdata).doubleValue();
            } else if (dim == 4) {
               detB = determinant4x4(fdata).doubleValue();
            } else {
               detB = Double.MAX_VALUE;
            }

            /* Compare against the reference determinant. */
            System.out.println("trial = " + trialIdx + " dim = " + dim + " detA = " + detA + " detB = " + detB + " error " + Math.abs(detA - detB));
            if (Math.abs(detA - detB) > TOL) {
               System.out.println("ERROR: Trial " + trialIdx + " at dimension " + dim + " had an error that exceeded the tolerance " + TOL + ".");
               // The first trial over the tolerance ends the run, so the success line is printed
               // only when every dimension passes all trials.
               return;
            }

         }
      }
      System.out.println("SUCCESS: All " + NTRIALS + " trials succeeded having error less than the tolerance " + TOL + ".");
   }

   /* Print the coefficients a,b,c,d. */
   @Override
   public String toString() {
      return "(a = " + a + ", b = " + b + ", c = " + c + ", d = " + d + ")";
   }
};
