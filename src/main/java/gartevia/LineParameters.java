package gartevia;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.Matrix;
import math.probability.ParameterVector;

import utils.Java3DUtils;

public class LineParameters implements ParameterVector
{
  // ************************************************************ //
  // DEFN: variables
  // ************************************************************ //

  // DEFN: the 6D vector to perfom mixture modelling on
  Point3d axisLocation;
  Vector3f axisDirection;
  Vector3f planeNormal;
  double planeDistance;
  int dimension = 6; // 3 point+3 direction

  private static final double LINE_EPSILON = 1E-8;

  // ************************************************************ //
  // DEFN: functional definitions                                 //
  // ************************************************************ //

  /**
   * copy constructor
   * @param copyme LineParameters - Line Parameter to create this one from
   */
   public LineParameters(LineParameters copyme){
     // Neither planeNormal nor planeDistance is copied; the copy holds only the point and
     // direction.
     axisLocation = new Point3d(copyme.axisLocation);
     axisDirection = new Vector3f(copyme.axisDirection);
   }

   public int getDimension(){
     return 6;
   }

  /**
   * constructor
   */
  public LineParameters(){
    axisLocation = null;
    axisDirection = null;
  }

  /**
   * constructor
   * @param location Point3d - the location of the axis.
   * @param direction Vector3f - the direction of the axis.
   */
  public LineParameters(Point3d location, Vector3f direction){
    this();
    if (location!=null) this.axisLocation = new Point3d(location);
    if (direction!=null) {
      this.axisDirection = new Vector3f(direction);
      // The stored direction is always unit length when given, which changeParameterization relies
      // on for its projection.
      this.axisDirection.normalize();
    }
  }

  /**
   * default deep copy routine
   * @return ParameterVector - the copy
   */
  public ParameterVector copy(){
    return new LineParameters(this);
  }

  /**
   * interpolate parameters
   * @param A ParameterVector - vector 1
   * @param B ParameterVector - vector 2
   * @param weight double - interpolation weight
   * @return ParameterVector - interpolant
   */
  public ParameterVector interpolate(ParameterVector A, ParameterVector B, double weight)
  {
    LineParameters interpolant = null;

    if ( (A instanceof LineParameters)
      && (B instanceof LineParameters) ) {
      interpolant = new LineParameters();
      LineParameters A_Axis = (LineParameters)A;
      LineParameters B_Axis = (LineParameters)B;

      interpolant.axisLocation = new Point3d();
      // Plain linear blending of the directions leaves them non-unit, so the blended direction is
      // normalized again before later projections use it.
      interpolant.axisLocation.interpolate(A_Axis.axisLocation, B_Axis.axisLocation, weight);
      interpolant.axisDirection = new Vector3f();
      interpolant.axisDirection.interpolate(A_Axis.axisDirection, B_Axis.axisDirection, (float)weight);
      interpolant.axisDirection.normalize();
    }

    // Null is returned when either input is not a LineParameters.
    return interpolant;
  }

  /**
   * convert the parameter vector to a matrix
   * @return Matrix - Vector as a matrix object (length D contents as column vector).
   */
  public Matrix convertParameterVectorToMatrix(){
    Matrix paramVec = new Matrix(dimension, 1);
    paramVec.data[0][0] = axisLocation.x;
    paramVec.data[1][0] = axisLocation.y;
    paramVec.data[2][0] = axisLocation.z;
    paramVec.data[3][0] = axisDirection.x;
    paramVec.data[4][0] = axisDirection.y;
    paramVec.data[5][0] = axisDirection.z;
    return paramVec;
  }

  /**
   * Transform (anthromorphic) a paramater vector using the transformation
   * @param Tval Matrix - the transformation as an DxD homogeneous matrix.
   * @return ParameterVector - Parameter vector transformed
   */
  public ParameterVector convertMatrixToParameterVector(Matrix Tval){
      Point3d axisLocationXformed = null;
      Vector3f axisDirectionXformed = null;

    // A non-square matrix yields a LineParameters with both fields null.
    if (Tval.getRows() == Tval.getColumns()) {

      Transform3D transformVal = Java3DUtils.convertMatrixToTransform3D(Tval);

      axisLocationXformed = new Point3d(axisLocation);
      axisDirectionXformed = new Vector3f(axisDirection);

      transformVal.transform(axisLocationXformed);
      transformVal.transform(axisDirectionXformed);
    }

    return new LineParameters(axisLocationXformed, axisDirectionXformed);
  }

  /**
   * toString routine
   * @return String - string representation of the vector
   */
  public String toString(){
    String str = new String(""); /* returning string */

    /* Now append the obvious stuff: */
    str += "axisLocation = " + axisLocation;
    str += " axisDirection = " + axisDirection + "\n";
    return(str);
  }


  /**
   * aligns the vectors parameterizations to the basis
   * @param initParams LineParameters - parameters to align
   * @param basisParams LineParameters - parameters to align to
   */
  public static void changeParameterization(LineParameters initParams, LineParameters basisParams)
  {
    /* This method fixes the centroid point on a line to be
       the lines closest point to the centroid point.

       Remember: a line is completely described by:
         1 - any point on the line and the line's direction
         OR
         2 - the closest point on the line to the coordinate origin
    */
    LineParameters newParams = initParams;
    // Projecting the offset from the basis point onto the unit direction and subtracting it moves
    // the point along its own line to the spot nearest the basis point. Example: direction
    // (1,0,0), point (5,2,0), basis (0,0,0) gives dot 5 and new point (0,2,0).
    Vector3d closestPt = new Vector3d(newParams.axisLocation);
      closestPt.sub(basisParams.axisLocation);

    Vector3d lineVec = new Vector3d(newParams.axisDirection.x, newParams.axisDirection.y, newParams.axisDirection.z);
    lineVec.scale( closestPt.dot(lineVec) );
    newParams.axisLocation.sub(lineVec);

    // Flipping a direction that points away from the basis keeps the same line but makes
    // directions comparable for averaging.
    if ( newParams.axisDirection.dot(basisParams.axisDirection) < 0.0f) newParams.axisDirection.negate();

    // Only initParams is changed in place; this reassignment affects the local name alone.
    basisParams = newParams;
  }

  public static boolean LineLineIntersect(
         Point3d p1,Point3d p2,Point3d p3,Point3d p4,Point3d pa,
         Point3d pb,double mua, double mub)
      {
         Point3d p13 = new Point3d();
         Point3d p43 = new Point3d();
         Point3d p21 = new Point3d();

         p13.x = p1.x-p3.x;
         p13.y = p1.y-p3.y;
         p13.z = p1.z-p3.z;
         p43.x = p4.x-p3.x;
         p43.y = p4.y-p3.y;
         p43.z = p4.z-p3.z;
         // A segment whose two endpoints coincide within LINE_EPSILON has no direction, so no
         // closest point exists and false is returned with pa and pb untouched.
         if (Math.abs(p43.x) < LINE_EPSILON && Math.abs(p43.y) < LINE_EPSILON && Math.abs(p43.z) < LINE_EPSILON)
            return(false);
         p21.x = p2.x-p1.x;
         p21.y = p2.y-p1.y;
         p21.z = p2.z-p1.z;
         if (Math.abs(p21.x) < LINE_EPSILON && Math.abs(p21.y) < LINE_EPSILON && Math.abs(p21.z) < LINE_EPSILON)
            return(false);

         double d1343 = p13.x * p43.x + p13.y * p43.y + p13.z * p43.z;
         double d4321 = p43.x * p21.x + p43.y * p21.y + p43.z * p21.z;
         double d1321 = p13.x * p21.x + p13.y * p21.y + p13.z * p21.z;
         double d4343 = p43.x * p43.x + p43.y * p43.y + p43.z * p43.z;
         double d2121 = p21.x * p21.x + p21.y * p21.y + p21.z * p21.z;

         // The denominator is zero when the two directions are parallel; then every point pairs
         // with one at equal distance and no unique answer exists.
         double denom = d2121 * d4343 - d4321 * d4321;
         if (Math.abs(denom) < LINE_EPSILON)
            return(false);
         double numer = d1343 * d4321 - d1321 * d4343;

         // mua and mub are parameters passed by value, so these assignments never reach the
         // caller; only pa and pb carry the result back.
         mua = numer / denom;
         mub = (d1343 + d4321 * (mua)) / d4343;

         // pa lies on line p1-p2 and pb on line p3-p4 at their closest approach; for crossing
         // lines pa equals pb.
         pa.x = p1.x + mua * p21.x;
         pa.y = p1.y + mua * p21.y;
         pa.z = p1.z + mua * p21.z;
         pb.x = p3.x + mub * p43.x;
         pb.y = p3.y + mub * p43.y;
         pb.z = p3.z + mub * p43.z;

         return(true);
      }



}
