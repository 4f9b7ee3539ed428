package algorithms;

import app.Fit2DApplet;

import datastructures.Curve2D;
import datastructures.Parameter;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import loaders.MatrixStream;

import math.ImplicitPolynomial;
import math.ImplicitPolynomial2D;
import math.Matrix;

/**
 * Registers 2D or 3D point sets to implicit polynomial curves or surfaces by refining a
 * rigid-transform state vector g. The axial-surface variants first map points to cylindrical (rho,
 * z, theta) coordinates, so a 2D profile polynomial in (rho, z) can be fitted to 3D data.
 */
public class PointToSurfaceRegistration {

  /**
   * Values for minType. Gradient descent adds scaled steps directly. The other two sum J^T J over
   * the points and solve with its inverse.
   */
  static final int GRADIENT_DESCENT = 0;
  static final int GAUSS_NEWTON = 1;
  static final int LEVENBERG_MARQUARDT = 2;

  /**
   * poly2d is static, so every new instance clears the display shared with all earlier instances.
   */
  public PointToSurfaceRegistration() {
    poly2d.clear();
  }

  /**
   * Applies the homogeneous transformation T to a single column point.
   */

  public static void computeTransformedPoint(Matrix pt, Matrix T, Matrix transformedPt) {

    // pt is an ndim x 1 column. T must have at least ndim rows and ndim + 1 columns, with the
    // translation in column ndim. Any homogeneous bottom row of T is never read.
    int ndim = pt.getRows();

    for (int i = 0; i < ndim; i++) {
      transformedPt.data[i][0] = 0.0;
      for (int j = 0; j < ndim; j++) {
        transformedPt.data[i][0] += T.data[i][j] * pt.data[j][0];
      }
      // Adds the translation column, so this maps positions. For example, with T =
      // [[1,0,2],[0,1,3]], the point (1,1) becomes (3,4).
      transformedPt.data[i][0] += T.data[i][ndim];
    }
  }

  /**
   * Batch form of computeTransformedPoint where each row of pts is one point. transformedPts must
   * already have the same shape as pts, because it is written in place rather than allocated.
   */
  public static void computeTransformedPoints(Matrix pts, Matrix T, Matrix transformedPts) {

    int npts = pts.getRows();
    int ndim = pts.getColumns();

    for (int k = 0; k < npts; k++) {
      for (int i = 0; i < ndim; i++) {
        transformedPts.data[k][i] = 0.0;
        for (int j = 0; j < ndim; j++) {
          transformedPts.data[k][i] += T.data[i][j] * pts.data[k][j];
        }
        // The translation is applied per point, exactly as in the single-point version.
        transformedPts.data[k][i] += T.data[i][ndim];
      }
    }
  }

  /**
   * Same as computeTransformedPoint without the translation column. Directions and gradients are
   * only rotated, never shifted.
   */
  public static void computeTransformedVector(Matrix vec, Matrix T, Matrix transformedVec) {

    int ndim = vec.getRows();

    for (int i = 0; i < ndim; i++) {
      transformedVec.data[i][0] = 0.0;
      for (int j = 0; j < ndim; j++) {
        transformedVec.data[i][0] += T.data[i][j] * vec.data[j][0];
      }

    }
  }

  /**
   * Row-wise batch form of computeTransformedVector. The translation in T is ignored.
   */
  public static void computeTransformedVectors(Matrix vecs, Matrix T, Matrix transformedVecs) {

    int nvecs = vecs.getRows();
    int ndim = vecs.getColumns();

    for (int k = 0; k < nvecs; k++) {
      for (int i = 0; i < ndim; i++) {
        transformedVecs.data[k][i] = 0.0;
        for (int j = 0; j < ndim; j++) {
          transformedVecs.data[k][i] += T.data[i][j] * vecs.data[k][j];
        }
      }
    }
  }

  /**
   * This is a helper function for point-to-axial surface. The axial surface is
   * first converted into a profile curve in the rz plane. The axial surface is
   * therefore processed using a 2D algorithm -- though in 3D.
   *
   * This function computes the cylindrical coordinates (rho, z, theta) for a
   * point specified in Euclidean coordinates (x, y, z).
   */

  public void computeEuclideanToCylindricalPoint(Matrix pt, Matrix cylindricalPt, Matrix axisDir,
          Matrix origin) {

    // Set this to true to trace the sign decision on theta for a single point.
    boolean optVerbose = false;

    // find unit vector perpendicular to axis
    Matrix rVec = new Matrix(3, 1);
    // (-ay, ax, 0) is perpendicular to the axis and serves as the theta = 0 reference direction.
    // If the axis has zero x and y components, this vector has zero length and the scaling below
    // divides by zero.
    rVec.data[0][0] = -axisDir.data[1][0];
    rVec.data[1][0] = axisDir.data[0][0];
    rVec.data[2][0] = 0.0;
    rVec = rVec.scale(1.0 / Math.sqrt(Matrix.multiply(rVec.transpose(), rVec).data[0][0]));

    // r = origin - pt. This sign convention is reversed in computeCylindricalToEuclideanPoints,
    // which subtracts from origin.
    Matrix r = new Matrix(origin);
    Matrix axisDirScaled = null;

    r.sub(pt);
    // Height is (origin - pt) projected on axisDir, so a point lying along +axis from the origin
    // gets a negative height. Example: origin (0,0,0), axis (0,0,1), pt (0,0,2) gives height -2.
    // axisDir is assumed to be unit length.
    double height = Matrix.multiply(r.transpose(), axisDir).data[0][0];
    axisDirScaled = axisDir.scale(height);

    // find the rho coordinate (radius of cylindrical coordinate system of the
    // z-axis)

    r.sub(axisDirScaled);
    // Radius is the length of r after its axial part is removed, i.e. the distance from the point
    // to the axis line.
    double radius = Math.sqrt(Matrix.multiply(r.transpose(), r).data[0][0]);

    cylindricalPt.data[0][0] = radius;
    cylindricalPt.data[1][0] = height;

    // finally, the theta coordinate can be determined as the angle between the
    // corresponding
    // radial ray and the unit radial vector

    r = r.scale(1.0 / radius);

    // acos alone only gives theta in [0, pi]. The sign is recovered from the cross product below.
    // A point lying on the axis has radius 0, so r becomes NaN here.
    double theta = Math.acos(Matrix.multiply(r.transpose(), rVec).data[0][0]);

    Matrix axisCross = new Matrix(3, 1);
    // Component-wise cross product r x rVec. It is done by hand because the Matrix API offers
    // none.
    axisCross.data[0][0] = r.data[1][0] * rVec.data[2][0] - rVec.data[1][0] * r.data[2][0];
    axisCross.data[1][0] = r.data[2][0] * rVec.data[0][0] - rVec.data[2][0] * r.data[0][0];
    axisCross.data[2][0] = r.data[0][0] * rVec.data[1][0] - rVec.data[0][0] * r.data[1][0];

    // if the cross product with the axis points along the axis direction,
    // then assign a negative theta to the corresponding coordinate

    double dotProd = Matrix.multiply(axisCross.transpose(), axisDir).data[0][0];
    if (optVerbose) {
      System.out.println("dotProd = " + dotProd);
    }
    // A positive component along the axis flips theta, which extends its range to (-pi, pi]. The
    // cylindrical-to-Euclidean conversion relies on this same handedness when it rotates rVec by
    // theta.
    if (dotProd > 0.0) {
      theta *= -1.0;
    }
    cylindricalPt.data[2][0] = theta;

    if (optVerbose) {
      System.out.println("pt = [" + pt + "]");

      System.out.println("origin = [" + origin + "]");
      System.out.println("axisDir = [" + axisDir + "]");
      System.out.println("cylindricalPt = [" + cylindricalPt + "]");
    }
  }

  /**
   * This is a helper function for point-to-axial surface. The axial surface is
   * first converted into a profile curve in the rz plane. The axial surface is
   * therefore processed using a 2D algorithm -- though in 3D.
   *
   * This function computes the cylindrical coordinates (rho, z, theta) for a point
   * specified in Euclidean coordinates (x, y, z).
   */

  public void computeEuclideanToCylindricalPoints(Matrix pts, Matrix cylindricalPts, Matrix axisDir,
          Matrix origin) {

    // Loop form of computeEuclideanToCylindricalPoint with the same conventions. Each row of pts
    // is one point, and row k of cylindricalPts receives (rho, height, theta).
    boolean optVerbose = false;

    int npts = pts.getRows();
    // The explicit cross product below writes indices 0..2, so only ndim == 3 is meaningful here.
    int ndim = pts.getColumns();

    // find unit vector perpendicular to axis
    Matrix rVec = new Matrix(3, 1);
    rVec.data[0][0] = -axisDir.data[1][0];
    rVec.data[1][0] = axisDir.data[0][0];
    rVec.data[2][0] = 0.0;
    rVec = rVec.scale(1.0 / Math.sqrt(Matrix.multiply(rVec.transpose(), rVec).data[0][0]));

    // Scratch vectors are allocated once and reused for every point to avoid per-point allocation.
    Matrix r = new Matrix(ndim, 1);
    Matrix axisDirScaled = new Matrix(ndim, 1);
    Matrix axisCross = new Matrix(ndim, 1);

    for (int k = 0; k < npts; k++) {

      // r = origin - pt
      for (int i = 0; i < ndim; i++) {
        r.data[i][0] = origin.data[i][0] - pts.data[k][i];
      }

      // height along the axis
      double height = 0.0;
      for (int i = 0; i < ndim; i++) {
        height += r.data[i][0] * axisDir.data[i][0];
      }
      for (int i = 0; i < ndim; i++) {
        axisDirScaled.data[i][0] = height * axisDir.data[i][0];
      }

      // r = r - axisDirScaled
      for (int i = 0; i < ndim; i++) {
        r.data[i][0] -= axisDirScaled.data[i][0];
      }

      double radius = 0.0;
      for (int i = 0; i < ndim; i++) {
        radius += r.data[i][0] * r.data[i][0];
      }
      // Zero radius (a point on the axis) makes the division below produce NaN for that row's
      // theta.
      radius = Math.sqrt(radius);

      cylindricalPts.data[k][0] = radius;
      cylindricalPts.data[k][1] = height;

      // r = r / radius
      for (int i = 0; i < ndim; i++) {
        r.data[i][0] /= radius;
      }

      double theta = 0.0;
      for (int i = 0; i < ndim; i++) {
        theta += r.data[i][0] * rVec.data[i][0];
      }
      // The dot product of two unit vectors gives cos(theta). Its sign is fixed after the cross
      // product test.
      theta = Math.acos(theta);

      axisCross.data[0][0] = r.data[1][0] * rVec.data[2][0] - rVec.data[1][0] * r.data[2][0];
      axisCross.data[1][0] = r.data[2][0] * rVec.data[0][0] - rVec.data[2][0] * r.data[0][0];
      axisCross.data[2][0] = r.data[0][0] * rVec.data[1][0] - rVec.data[0][0] * r.data[1][0];

      double dotProd = 0.0;
      for (int i = 0; i < ndim; i++) {
        dotProd += axisCross.data[i][0] * axisDir.data[i][0];
      }

      if (optVerbose) {
        System.out.println("dotProd = " + dotProd);
      }
      if (dotProd > 0.0) {
        theta *= -1.0;
      }
      cylindricalPts.data[k][2] = theta;
    }
  }

  /**
   * Same conversion as computeEuclideanToCylindricalPoints. It also adds to activePtIndices the
   * row index of every point whose height lies strictly inside (zMin - 3, zMax + 3). The set is
   * only added to, so callers must clear it before each use.
   */
  public void computeHeightCorrespondingEuclideanToCylindricalPoints(Matrix pts,
          Matrix cylindricalPts, Matrix axisDir, Matrix origin, double zMax, double zMin,
          Set activePtIndices) {

    boolean optVerbose = false;

    int npts = pts.getRows();
    int ndim = pts.getColumns();

    // find unit vector perpendicular to axis
    Matrix rVec = new Matrix(3, 1);
    rVec.data[0][0] = -axisDir.data[1][0];
    rVec.data[1][0] = axisDir.data[0][0];
    rVec.data[2][0] = 0.0;
    rVec = rVec.scale(1.0 / Math.sqrt(Matrix.multiply(rVec.transpose(), rVec).data[0][0]));

    Matrix r = new Matrix(ndim, 1);
    Matrix axisDirScaled = new Matrix(ndim, 1);
    Matrix axisCross = new Matrix(ndim, 1);

    for (int k = 0; k < npts; k++) {

      // r = origin - pt
      for (int i = 0; i < ndim; i++) {
        r.data[i][0] = origin.data[i][0] - pts.data[k][i];
      }

      // height along the axis
      double height = 0.0;
      for (int i = 0; i < ndim; i++) {
        height += r.data[i][0] * axisDir.data[i][0];
      }
      for (int i = 0; i < ndim; i++) {
        axisDirScaled.data[i][0] = height * axisDir.data[i][0];
      }

      // r = r - axisDirScaled
      for (int i = 0; i < ndim; i++) {
        r.data[i][0] -= axisDirScaled.data[i][0];
      }

      double radius = 0.0;
      for (int i = 0; i < ndim; i++) {
        radius += r.data[i][0] * r.data[i][0];
      }
      radius = Math.sqrt(radius);

      cylindricalPts.data[k][0] = radius;
      cylindricalPts.data[k][1] = height;

      // r = r / radius
      for (int i = 0; i < ndim; i++) {
        r.data[i][0] /= radius;
      }

      double theta = 0.0;
      for (int i = 0; i < ndim; i++) {
        theta += r.data[i][0] * rVec.data[i][0];
      }
      theta = Math.acos(theta);

      axisCross.data[0][0] = r.data[1][0] * rVec.data[2][0] - rVec.data[1][0] * r.data[2][0];
      axisCross.data[1][0] = r.data[2][0] * rVec.data[0][0] - rVec.data[2][0] * r.data[0][0];
      axisCross.data[2][0] = r.data[0][0] * rVec.data[1][0] - rVec.data[0][0] * r.data[1][0];

      double dotProd = 0.0;
      for (int i = 0; i < ndim; i++) {
        dotProd += axisCross.data[i][0] * axisDir.data[i][0];
      }

      if (optVerbose) {
        System.out.println("dotProd = " + dotProd);
      }
      if (dotProd > 0.0) {
        theta *= -1.0;
      }
      cylindricalPts.data[k][2] = theta;

      // The margin of 3 height units keeps points slightly beyond the profile's z range active.
      // Example: zMin 0 and zMax 10 accept heights in (-3, 13).
      if ((height < zMax + 3) && (height > zMin - 3)) {
        activePtIndices.add(new Integer(k));
      }
    }
  }

  /**
   * This is a helper function for point-to-axial surface. The axial surface is first converted into a
   * profile curve in the rz plane. The axial surface is therefore processed using a 2D algorithm --
   * though in 3D.
   *
   * This function converts cylindrical coordinates (rho, z, theta) into Euclidean coordinates (x, y, z).
   */
  public void computeCylindricalToEuclideanPoints(Matrix rztPoints, Matrix xyzPoints, Matrix zVec,
          Matrix origin) {

    // Inverse of computeEuclideanToCylindricalPoints. Rows of rztPoints are (rho, z, theta), and
    // each result row is origin - (rho * rotatedRadial + z * zVec).
    boolean optVerbose = false;
    Matrix vec3D = null;

    // find unit vector perpendicular to axis
    Matrix rVec = new Matrix(3, 1);
    // The same reference radial vector as the forward conversion, so theta = 0 maps back onto it.
    rVec.data[0][0] = -zVec.data[1][0];
    rVec.data[1][0] = zVec.data[0][0];
    rVec.data[2][0] = 0.0;
    rVec = rVec.scale(1.0 / Math.sqrt(Matrix.multiply(rVec.transpose(), rVec).data[0][0]));

    // perform rotation for each point

    for (int i = 0; i < xyzPoints.getRows(); i++) {

      double theta = rztPoints.data[i][2];

      // Rotates the reference radial vector about the axis by theta. Its sign must agree with the
      // cross product convention used in the forward conversion.
      AxisAngle4d axisRotation =
              new AxisAngle4d(zVec.data[0][0], zVec.data[1][0], zVec.data[2][0], theta);
      Quat4d qrotation = new Quat4d();
      qrotation.set(axisRotation);

      Transform3D T3D = new Transform3D();
      T3D.setRotation(qrotation);

      Vector3d r = new Vector3d(rVec.data[0][0], rVec.data[1][0], rVec.data[2][0]);

      if (optVerbose) {
        System.out.println("r = " + r);
      }
      T3D.transform(r);
      if (optVerbose) {
        System.out.println("r_rotated = " + r);
        System.out.println("k1*r = " + rztPoints.data[i][0] + "*" + r);
        System.out.println("k2*z = " + rztPoints.data[i][1] + "*" + zVec);
      }

      Matrix radialVec = new Matrix(3, 1);
      radialVec.data[0][0] = r.x;
      radialVec.data[1][0] = r.y;
      radialVec.data[2][0] = r.z;

      Matrix rT = radialVec.scale(rztPoints.data[i][0]);
      Matrix zT = zVec.scale(rztPoints.data[i][1]);
      vec3D = Matrix.add(rT, zT);

      if (optVerbose) {
        System.out.println("vec3D = [" + vec3D + "]");
      }

      for (int j = 0; j < 3; j++) {
        // Subtracting from origin mirrors r = origin - pt in the forward conversion, making the
        // round trip recover the original point.
        xyzPoints.data[i][j] = origin.data[j][0] - vec3D.data[j][0];
      }
    }
  }

  /**
   * This is a helper function that assists point-to-axial surface. The axial surface is first converted
   * into a profile curve in the rz plane. The axial surface is therefore processed using a 2D
   * algorithm -- though in 3D.
   *
   * This function converts cylindrical vectors (d rho, d z, d theta) into Euclidean vectors (d x, d y,
   * d z).
   */

  public void computeCylindricalToEuclideanVector(Matrix rztVec, Matrix xyzVec, Matrix zVec,
          Matrix cylindricalPt) {

    // Maps a (d rho, d z) vector at cylindricalPt into x, y, z. Only the theta of cylindricalPt is
    // used, to orient the radial direction. Any third component of rztVec is ignored, so no d
    // theta term is added.
    boolean optVerbose = false;
    Matrix vec3D = null;

    double theta = cylindricalPt.data[2][0];

    // find unit vector perpendicular to axis
    Matrix rVec = new Matrix(3, 1);
    rVec.data[0][0] = -zVec.data[1][0];
    rVec.data[1][0] = zVec.data[0][0];
    rVec.data[2][0] = 0.0;
    rVec = rVec.scale(1.0 / Math.sqrt(Matrix.multiply(rVec.transpose(), rVec).data[0][0]));

    // perform rotation

    AxisAngle4d axisRotation = new AxisAngle4d(zVec.data[0][0], zVec.data[1][0], zVec.data[2][0],
            theta);
    Quat4d qrotation = new Quat4d();
    qrotation.set(axisRotation);

    Transform3D T3D = new Transform3D();
    T3D.setRotation(qrotation);

    Vector3d r = new Vector3d(rVec.data[0][0], rVec.data[1][0], rVec.data[2][0]);

    if (optVerbose) {
      System.out.println("r = " + r);
    }
    // After the rotation, r is the unit radial direction at this point's theta.
    T3D.transform(r);
    if (optVerbose) {
      System.out.println("r_rotated = " + r);
      System.out.println("k1*r = " + rztVec.data[0][0] + "*" + r);
      System.out.println("k2*z = " + rztVec.data[1][0] + "*" + zVec);
    }

    Matrix radialVec = new Matrix(3, 1);
    radialVec.data[0][0] = r.x;
    radialVec.data[1][0] = r.y;
    radialVec.data[2][0] = r.z;

    Matrix rT = radialVec.scale(rztVec.data[0][0]);
    Matrix zT = zVec.scale(rztVec.data[1][0]);
    vec3D = Matrix.add(rT, zT);

    if (optVerbose) {
      System.out.println("vec3D = [" + vec3D + "]");
    }

    for (int i = 0; i < 3; i++) {
      // Unlike the point conversion, no origin is involved, because this is a direction.
      xyzVec.data[i][0] = vec3D.data[i][0];
    }
  }

  /**
   * Writes the element-wise mean of the two parameter matrices into mleBreakParameters. All three
   * must have the same shape. Example: 2 and 4 give 3.
   */
  public void computeConstrainedBreakParametersMLE(ImplicitPolynomial profileCurve,
          Matrix intrinsicBreakParameters, Matrix extrinsicBreakParameters, Matrix mleBreakParameters) {
    // update break points on profile curve

    int n = extrinsicBreakParameters.getColumns();

    // the estimate is the mean of the intrinsic and extrinsic parameters
    for (int i = 0; i < intrinsicBreakParameters.getRows(); i++) {

      for (int j = 0; j < intrinsicBreakParameters.getColumns(); j++) {
        mleBreakParameters.data[i][j] =
                0.5 * (intrinsicBreakParameters.data[i][j] + extrinsicBreakParameters.data[i][j]);
      }
    }
  }

  /**
   * Computes the symbolic gradient of the profile curve and returns a zero-initialized root.
   */

  public Matrix findClosestRoot(ImplicitPolynomial profileCurve, Matrix pointSet) {

    int ndim = pointSet.getColumns();

    // The profile polynomial has ndim - 1 variables (rho, z), so there is one derivative fewer
    // than the data dimension.
    ImplicitPolynomial[] gradientIPs = new ImplicitPolynomial[ndim - 1];

    Matrix closestRoot = new Matrix(1, ndim);

    for (int i = 0; i < ndim - 1; i++) {
      gradientIPs[i] = profileCurve.computeSymbolicDerivative(i);
    }

    return closestRoot;
  }

  /**
   * <p>
   * This is the entry point of the constrained-sherd-break-points-and-profile-fitting algorithm we use to
   * register break points.
   */
  public Matrix registerConstrainedSherdBreakPointsANDProfileCurve(Matrix dataPoints,
          Matrix dataNormals, Matrix dataBreakPoints, Matrix staticBreakPoints,
          double profileCurveWeight, double breakCurveWeight, Matrix origin, Matrix zVec, double zMax,
          double zMin, ImplicitPolynomial axialSurface, int MAXITER) {

    boolean optVerbose = false;
    // Only the Levenberg-Marquardt branch is reachable with this fixed setting. The other branches
    // are kept for experiments.
    int minType = LEVENBERG_MARQUARDT; // GAUSS_NEWTON, GRADIENT_DESCENT or LEVENBERG_MARQUARDT

    double numpts = dataPoints.getRows();
    double numbreakpts = dataBreakPoints.getRows();
    // EPSILON and EPSILON2 are only read by the gradient descent branches.
    double EPSILON = 0.1; // rate parameter for gradient descent method, and profile curve error
    double EPSILON2 = 0.001; // rate parameter for break curve error
    double LAMBDA = 10.0; // modifier parameter for Levenberg-Marquardt algorithm
    double LAMBDA_PREV = 1.0; // modifier parameter for Levenberg-Marquardt algorithm
    // The run stops once the absolute change in weighted error between iterations drops below this
    // value.
    double TOLERANCE = 0.00001; // convergence tolerance on the change of the error

    int ndim = dataPoints.getColumns();

    Matrix pt = new Matrix(ndim, 1);
    Matrix norm = new Matrix(ndim, 1);

    Matrix originalPt = new Matrix(ndim, 1);
    Matrix originalNorm = new Matrix(ndim, 1);

    // gradients wrt. r,z and x,y,z
    Matrix polynomialRZGradient = new Matrix(ndim - 1, 1);
    Matrix polynomialRZHessian = new Matrix(ndim - 1, ndim - 1);
    Matrix polynomialXYZGradient = new Matrix(ndim, 1);

    Matrix breakDataXYZGradient = new Matrix(ndim, 1);

    // rigid transformation parameter
    int tdim = 0;
    // The state vector holds one rotation and two translations in 2D, or three rotations and three
    // translations in 3D.
    if (ndim == 2) {
      tdim = 3;
    } else {
      tdim = 6;
    }

    Matrix g = new Matrix(tdim, 1); // initial guess for the transformation matrix
    g.clear(); // no transformation to begin with
    // In 3D the third state entry starts at a small nonzero value instead of zero. The same seed
    // is used by every register method.
    if (ndim == 3) {
      g.data[2][0] = 1.0 / 360.0;
    }

    // store static break curve parameters
    Matrix mleXYZBreakPoints = new Matrix(staticBreakPoints.getRows(), staticBreakPoints.getColumns());
    Matrix mleRZTBreakPoints = new Matrix(staticBreakPoints.getRows(), staticBreakPoints.getColumns());
    // Static break points are converted to cylindrical coordinates once, because they do not move
    // during the fit.
    Matrix staticRZTDataBreakMatrix = new Matrix(staticBreakPoints);

    // the code below is for testing only
    Matrix teststaticXYZDataBreakMatrix = new Matrix(staticBreakPoints);
    computeEuclideanToCylindricalPoints(staticBreakPoints, staticRZTDataBreakMatrix, zVec, origin);
    computeCylindricalToEuclideanPoints(staticRZTDataBreakMatrix, teststaticXYZDataBreakMatrix,
            zVec, origin);

    // transformedPoints used for target points only
    Matrix transformedXYZDataBreakMatrix = new Matrix(dataBreakPoints);
    Matrix transformedXYZDataMatrix = new Matrix(dataPoints);
    Matrix transformedNormalMatrix = new Matrix(dataNormals);
    // Row counts are cast from the double numpts. Cylindrical rows hold (rho, z, theta).
    Matrix transformedRZTDataMatrix = new Matrix((int) numpts, 3);
    Matrix transformedRZTDataBreakMatrix = new Matrix(dataBreakPoints);

    // no need to compute Euclidean to cylindrical points for the normals
    Matrix transformedRZTNormalMatrix = new Matrix((int) numpts, 3);

    Matrix normalizationTransform = null;

    ImplicitPolynomial normalizedIP = null;

    // No normalization is applied: the surface is used as given and the transform stays identity,
    // so scale factor data[0][0] is 1.
    normalizedIP = axialSurface;
    normalizationTransform = Matrix.Identity(3);

    System.out.println("normalization = [" + normalizationTransform + "]");

    // cancel out translation effects in normalization

    for (int i = 0; i < ndim - 1; i++) {
      // Zeroes the translation column of the identity. This leaves it unchanged for ndim 3.
      normalizationTransform.data[i][ndim - 1] = 0.0;
    }

    Matrix dataCenter = new Matrix(ndim, 1);
    for (int i = 0; i < numpts; i++) {
      for (int j = 0; j < ndim; j++) {
        dataCenter.data[j][0] += dataPoints.data[i][j];
      }
    }
    // Mean of the data points. With zero rows this divides by zero.
    dataCenter = dataCenter.scale(1.0 / dataPoints.getRows());
    double distToCenter =
            Math.sqrt(Matrix.multiply(dataCenter.transpose(), dataCenter).data[0][0]);

    System.out.println("normalization = [" + normalizationTransform + "]");

    Matrix xHomogeneous = new Matrix(ndim + 1, 1);

    Matrix xprimeHomogeneous = new Matrix(ndim + 1, 1);

    // Registers the polynomial with the shared display curve so that plotData2D can draw its zero
    // set.
    my_IP2D = new ImplicitPolynomial2D(normalizedIP);
    newcurve.addImplicitPolynomial2D(my_IP2D);
    Matrix deltaTSum = new Matrix(tdim, 1);
    Matrix origPt = new Matrix(ndim, 1);
    Matrix cylinderPt = new Matrix(ndim, 1);
    Matrix projectedPt = new Matrix(ndim - 1, 1);
    Matrix pDelta = new Matrix(ndim - 1, 1);

    Matrix T = null;
    Matrix R = new Matrix(ndim, ndim);
    Matrix gtest = null;
    Matrix Hessian = null;
    Matrix sumHessian = new Matrix(tdim, tdim);
    Matrix modifier = null;
    Matrix grad = new Matrix(ndim, 1);
    Matrix deltaT = new Matrix(ndim, 1);

    // compute derivatives of implicit polynomial
    ImplicitPolynomial[] gradientIPs = new ImplicitPolynomial[ndim - 1];
    ImplicitPolynomial[][] hessianIPs = new ImplicitPolynomial[ndim - 1][ndim - 1];

    for (int i = 0; i < ndim - 1; i++) {
      gradientIPs[i] = normalizedIP.computeSymbolicDerivative(i);
    }

    for (int i = 0; i < ndim - 1; i++) {
      for (int j = 0; j < ndim - 1; j++) {
        hessianIPs[i][j] = gradientIPs[i].computeSymbolicDerivative(j);
        if (optVerbose) {
          System.out.println("hessian[" + i + "][" + j + "] = " + hessianIPs[i][j]);
        }
      }
    }

    // The modifier matrix is kept scaled by LAMBDA through the loop, but this method never adds it
    // to the Hessian.
    modifier = Matrix.Identity(6);
    // initial guess for error on axial surface and break curve
    double ftotal = 0.0, ftotal_prev = 0.0, ftol = 0.0;

    // multiply Levenberg-Marquardt modifier weight by LAMBDA
    modifier = modifier.scale(LAMBDA);

    deltaTSum.clear(); // deltaTSum stores the accumulated update of the transformation parameters

    // indices of the points lying within the height range of the profile curve
    Set activePts = new HashSet();

    // Each pass: rebuild T from g, measure the weighted error, adapt LAMBDA (undoing the last step
    // if the error grew), accumulate a step from the active points and the break points, then
    // apply it to g.
    for (int kk = 0; kk < MAXITER; kk++) {

      // The active set must be emptied first, because the height routine only adds to it.
      activePts.clear();

      // 1. update transformation parameters

      T = KalmanFilter.convertStateVectorToMatrixTransform(ndim, g);

      if (minType != GRADIENT_DESCENT) {
        LAMBDA_PREV = LAMBDA;
        // ftotal_prev only moves to a lower error, so it keeps the best error seen so far. ftol
        // therefore measures improvement against that best.
        if (ftotal < ftotal_prev) {
          ftotal_prev = ftotal;
        }
      } else {
        ftotal_prev = ftotal;
      }

      ftotal = 0.0; // an estimate for the residuals of the sum of all vector distances

      // 2. transform input points and compare with transformed 2D curve

      computeTransformedPoints(dataPoints, T, transformedXYZDataMatrix);

      computeTransformedPoints(dataBreakPoints, T, transformedXYZDataBreakMatrix);

      // Points outside the height window of the profile get no entry in activePts. They are
      // excluded from both the error and the step this iteration.
      computeHeightCorrespondingEuclideanToCylindricalPoints(transformedXYZDataMatrix,
              transformedRZTDataMatrix, zVec, origin, zMax, zMin, activePts);

      computeEuclideanToCylindricalPoints(transformedXYZDataBreakMatrix, transformedRZTDataBreakMatrix,
              zVec, origin);

      // The target break positions are the cylindrical mean of where the transformed data break
      // points are now and where the static ones sit.
      computeConstrainedBreakParametersMLE(normalizedIP, transformedRZTDataBreakMatrix,
              staticRZTDataBreakMatrix, mleRZTBreakPoints);

      // Targets are converted back to Euclidean coordinates so that the break error below can be
      // measured in x, y, z.
      computeCylindricalToEuclideanPoints(mleRZTBreakPoints, mleXYZBreakPoints, zVec, origin);

      // HashSet order is unspecified, but the order does not matter because the loop only sums
      // over these indices.
      Integer[] activePtIndices = (Integer[]) (activePts.toArray(new Integer[0]));

      for (int ptnum = 0; ptnum < activePtIndices.length; ptnum++) {

        int i = activePtIndices[ptnum];

        for (int j = 0; j < ndim - 1; j++) {
          // Only (rho, z) are passed to the profile polynomial. Theta is dropped because the
          // surface is axially symmetric.
          projectedPt.data[j][0] = transformedRZTDataMatrix.data[i][j];
        }

        double algebraicDistance = normalizedIP.evaluate(projectedPt);
        double f_sq = algebraicDistance * algebraicDistance;
        ftotal += f_sq;
      }

      // normalize value of ftotal wrt number of active points
      ftotal = profileCurveWeight * ftotal / activePtIndices.length;

      // compute the error between the transformed break points and their estimated positions

      double breakDistance = 0.0;

      // Only the first half of the break point rows enters the error, rounded up. Example: 7 rows
      // gives i = 0..3. The mean still divides by the full row count.
      for (int i = 0; i < numbreakpts / 2.0; i++) {

        double ptDistance = 0.0;

        for (int j = 0; j < ndim; j++) {
          ptDistance +=
                  (transformedXYZDataBreakMatrix.data[i][j] - mleXYZBreakPoints.data[i][j])
                          * (transformedXYZDataBreakMatrix.data[i][j] - mleXYZBreakPoints.data[i][j]);
        }
        breakDistance += ptDistance;
      }
      ftotal += breakCurveWeight * (breakDistance / numbreakpts);

      // 3. update step size of optimization algorithm

      if (kk == 0) {
        // Forcing ftol to 1 on the first pass keeps the run from stopping before any step is
        // taken.
        ftol = 1.0;
      } else {
        ftol = ftotal_prev - ftotal;
      }

      System.out.println("ftol = " + ftol);
      System.out.println("LAMBDA = " + LAMBDA);

      if (optVerbose) {
        System.out.println("LAMBDA = " + LAMBDA);
        System.out.println("ftotal = " + ftotal);
        System.out.println("ftotal_prev = " + ftotal_prev);
        System.out.println("ftol = " + ftol);
      }
      // The first measured error becomes the baseline for the next comparison.
      if (kk == 0) {
        ftotal_prev = ftotal;
      }

      if (minType == LEVENBERG_MARQUARDT) {

        // Convergence is tested on |ftol|, so a small increase in error also stops the run.
        if (Math.abs(ftol) < TOLERANCE)
        {
          System.out
                  .println("PointToSurfaceRegistration::Converged to solution within tolerance specfied.");

          return T;
        }

        // When the error dropped, trust the quadratic model more by shrinking LAMBDA five-fold.
        if (ftol > 0) {
          LAMBDA = LAMBDA / 5.0;
        } else {
          // When the error grew, raise LAMBDA ten-fold, restore the previous error, and subtract
          // the last step from g. Points are then retransformed so that step 4 linearizes at the
          // restored state.
          if (kk != 0) {
            LAMBDA = LAMBDA * 10.0;
            ftotal = ftotal_prev;

            // deltaTSum still holds the step applied at the end of the previous pass, because it
            // is cleared only after this block.
            g = Matrix.sub(g, deltaTSum);

            T = KalmanFilter.convertStateVectorToMatrixTransform(ndim, g);

            computeTransformedPoints(dataPoints, T, transformedXYZDataMatrix);

            computeTransformedPoints(dataBreakPoints, T, transformedXYZDataBreakMatrix);

            // activePts is not cleared first, so indices from the rejected state stay in the set.
            // The loop below uses the array captured earlier.
            computeHeightCorrespondingEuclideanToCylindricalPoints(transformedXYZDataMatrix,
                    transformedRZTDataMatrix, zVec, origin, zMax, zMin, activePts);
          }
        }

        // The modifier stays proportional to the current LAMBDA.
        modifier = modifier.scale(LAMBDA / LAMBDA_PREV);
      } else {
        if (Math.abs(ftol) < TOLERANCE) {
          System.out
          .println("PointToSurfaceRegistration::Converged to solution within tolerance specfied.");
          return T;
        }
      }

      deltaTSum.clear();
      sumHessian.clear();

      // 4. compute partial derivative for each active point and accumulate the updates

      // 4A. include constraints from the axial surface and the orientation of the data points

      for (int ptnum = 0; ptnum < activePtIndices.length; ptnum++) {

        int i = activePtIndices[ptnum];

        for (int j = 0; j < ndim; j++) {
          // Multiplying by data[0][0] of the identity normalization leaves each point unchanged.
          // The Jacobian is taken at the untransformed point, because g maps original points.
          originalPt.data[j][0] = normalizationTransform.data[0][0] * dataPoints.data[i][j];
          originalNorm.data[j][0] = dataNormals.data[i][j];
          cylinderPt.data[j][0] = transformedRZTDataMatrix.data[i][j];
        }

        // 4a. Use the implicit polynomial algebraic distance directly

        // compute the implicit polynomial's value for the point
        for (int j = 0; j < ndim - 1; j++) {
          projectedPt.data[j][0] = transformedRZTDataMatrix.data[i][j];
        }

        for (int j = 0; j < ndim - 1; j++) {
          polynomialRZGradient.data[j][0] = gradientIPs[j].evaluate(projectedPt);
        }

        double algebraicDistance = normalizedIP.evaluate(projectedPt);
        double f_sq = profileCurveWeight * algebraicDistance * algebraicDistance;

        // The (rho, z) gradient is turned into an x, y, z gradient at the point's own theta, so it
        // can be chained with the Jacobian of the rigid transform.
        computeCylindricalToEuclideanVector(polynomialRZGradient, polynomialXYZGradient, zVec,
                cylinderPt);

        // 4a. compute the partial derivative for the current point wrt. the transformation parameters
        // dF(X)/dpi = 2 * f(X) * dF(x)/dpi ; which is the 2 * f(X) put on the right hand side * the
        // partial derivative of the rigid transformation

        Matrix transformationJacobian = KalmanFilter.computeJacobian(ndim, originalPt, g);

        if (optVerbose) {
          System.out.println("x = [" + projectedPt + "]");
          System.out.println("|x| = "
                  + Matrix.multiply(projectedPt.transpose(), projectedPt).data[0][0]);
          System.out.println("f(x) = " + algebraicDistance + " f(x)^2 = " + f_sq);
          System.out.println("polynomialRZGradient = [" + polynomialRZGradient + "]");
          System.out.println("polynomialXYZGradient = [" + polynomialXYZGradient + "]");
        }

        if (minType == GRADIENT_DESCENT) {
          // In gradient descent each point's step is scaled by EPSILON and averaged over all
          // points, not just the active ones.
          grad = polynomialXYZGradient.scale(1 * EPSILON * algebraicDistance);
          deltaT = Matrix.multiply(transformationJacobian.transpose(), grad);
          deltaT = deltaT.scale(1.0 / numpts);
        } else {
          // The Gauss-Newton approximation J^T J is summed over points and break points, then
          // inverted once after both loops.
          Hessian = Matrix.multiply(transformationJacobian.transpose(), transformationJacobian);
          if (minType == GAUSS_NEWTON) {
            for (int j = 0; j < ndim; j++) {
              grad.data[j][0] = 1.0 * algebraicDistance * polynomialXYZGradient.data[j][0];
            }
          } else if (minType == LEVENBERG_MARQUARDT) {
            for (int j = 0; j < ndim; j++) {
              // In Levenberg-Marquardt the right-hand side is divided by LAMBDA, which damps the
              // step when LAMBDA is large, instead of adding LAMBDA to the Hessian.
              grad.data[j][0] = (1.0 / LAMBDA) * algebraicDistance * polynomialXYZGradient.data[j][0];
            }
          }

          deltaT = Matrix.multiply(transformationJacobian.transpose(), grad);

          sumHessian.add(Hessian);

          if (optVerbose) {
            System.out.println("Hessian = [" + Hessian + "]");
            System.out.println("sumHessian = [" + sumHessian + "]");
          }
        }

        if (optVerbose) {
          System.out.println("polynomialXYZGradient = [" + polynomialXYZGradient + "]");
          System.out.println("grad = [" + grad + "]");

          System.out.println("transformationJacobian = [" + transformationJacobian + "]");
          System.out.println("delta = [" + deltaT + "]");
        }

        deltaTSum.add(deltaT);
      }

      // 4B. constrain the fitting process using the estimated break points

      for (int i = 0; i < numbreakpts / 2.0; i++) {

        // 4b. compute transformedGradient

        for (int j = 0; j < ndim; j++) {
          // transformed point minus its estimated position
          breakDataXYZGradient.data[j][0] =
                  (transformedXYZDataBreakMatrix.data[i][j] - mleXYZBreakPoints.data[i][j]);
          // The break residual is weighted by 2 * breakCurveWeight / profileCurveWeight relative
          // to the profile term. A zero profileCurveWeight divides by zero.
          breakDataXYZGradient.data[j][0] *= 2 * breakCurveWeight / profileCurveWeight;
        }

        for (int j = 0; j < ndim; j++) {
          // The Jacobian is taken at the untransformed break point, matching how the data points
          // are handled.
          originalPt.data[j][0] = dataBreakPoints.data[i][j];
        }

        // compute the Jacobian using the original point
        Matrix transformationJacobian = KalmanFilter.computeJacobian(ndim, originalPt, g);

        if (minType == GRADIENT_DESCENT) {
          // The break term is negated relative to the profile term, so it pulls transformed break
          // points toward their targets.
          grad = breakDataXYZGradient.scale(-1 * EPSILON2);
          deltaT = Matrix.multiply(transformationJacobian.transpose(), grad);
          deltaT = deltaT.scale(1.0 / numbreakpts);
        } else {
          Hessian = Matrix.multiply(transformationJacobian.transpose(), transformationJacobian);
          if (minType == GAUSS_NEWTON) {
            for (int j = 0; j < ndim; j++) {
              grad.data[j][0] = -1.0 * breakDataXYZGradient.data[j][0];
            }
          } else if (minType == LEVENBERG_MARQUARDT) {
            for (int j = 0; j < ndim; j++) {
              grad.data[j][0] = (-1.0 / LAMBDA) * breakDataXYZGradient.data[j][0];
            }
          }

          deltaT = Matrix.multiply(transformationJacobian.transpose(), grad);
          sumHessian.add(Hessian);

          if (optVerbose) {
            System.out.println("Hessian = [" + Hessian + "]");
            System.out.println("sumHessian = [" + sumHessian + "]");
          }
        }

        deltaTSum.add(deltaT);
      }

      // Solving with the summed J^T J turns the accumulated gradients into one step. A singular
      // sum, for example with too few constraining points, breaks the inversion.
      if (minType != GRADIENT_DESCENT) {
        // solve with the inverse of the accumulated Hessian
        Matrix isumHessian = sumHessian.invert();
        deltaTSum = Matrix.multiply(isumHessian, deltaTSum);
      }

      // 5. accumulate errors and add to initial guess

      g = Matrix.add(g, deltaTSum);

      if (optVerbose) {
        System.out.println("deltaTSum = [" + deltaTSum + "]");
      }
    }

    // Reaching MAXITER returns the transform built at the start of the last pass. The final update
    // to g is not converted.
    return T;
  }

  /**
   * <p>
   * This is the entry point of the sherd-profile-fitting algorithm we use to register break points.
   */
  public Matrix registerSherdBreakPointsANDProfileCurve(Matrix dataPoints, Matrix dataNormals,
          Matrix dataBreakPoints, Matrix staticBreakPoints, double profileCurveWeight,
          double breakCurveWeight, Matrix origin, Matrix zVec, double zMax, double zMin,
          ImplicitPolynomial axialSurface, int MAXITER) {

    boolean optVerbose = false;
    // Only the Levenberg-Marquardt branch is reachable with this fixed setting.
    int minType = LEVENBERG_MARQUARDT; // GAUSS_NEWTON, GRADIENT_DESCENT or LEVENBERG_MARQUARDT

    double numpts = dataPoints.getRows();
    double numbreakpts = dataBreakPoints.getRows();
    double EPSILON = 0.1; // rate parameter for gradient descent method, and profile curve error
    double EPSILON2 = 0.001; // rate parameter for break curve error
    double LAMBDA = 10.0; // modifier parameter for Levenberg-Marquardt algorithm
    double LAMBDA_PREV = 1.0; // modifier parameter for Levenberg-Marquardt algorithm
    double TOLERANCE = 0.00001; // convergence tolerance on the change of the error

    int ndim = dataPoints.getColumns();

    Matrix pt = new Matrix(ndim, 1);
    Matrix norm = new Matrix(ndim, 1);

    Matrix originalPt = new Matrix(ndim, 1);
    Matrix originalNorm = new Matrix(ndim, 1);

    // gradients wrt. r,z and x,y,z
    Matrix polynomialRZGradient = new Matrix(ndim - 1, 1);
    Matrix polynomialRZHessian = new Matrix(ndim - 1, ndim - 1);
    Matrix polynomialXYZGradient = new Matrix(ndim, 1);

    Matrix breakDataXYZGradient = new Matrix(ndim, 1);

    // rigid transformation parameter
    int tdim = 0;
    // The state vector has 3 entries in 2D (one rotation, two translations) and 6 in 3D.
    if (ndim == 2) {
      tdim = 3;
    } else {
      tdim = 6;
    }

    Matrix g = new Matrix(tdim, 1); // initial guess for the transformation matrix
    g.clear(); // no transformation to begin with
    // The same nonzero third state entry seed as in the other register methods.
    if (ndim == 3) {
      g.data[2][0] = 1.0 / 360.0;
    }

    // transformedPoints used for target points only
    Matrix transformedXYZDataMatrix = new Matrix(dataPoints);
    Matrix transformedXYZDataBreakMatrix = new Matrix(dataBreakPoints);
    Matrix transformedNormalMatrix = new Matrix(dataNormals);
    Matrix transformedRZTDataMatrix = new Matrix((int) numpts, 3);

    // no need to compute Euclidean to cylindrical points for the normals
    Matrix transformedRZTNormalMatrix = new Matrix((int) numpts, 3);

    Matrix normalizationTransform = null;

    ImplicitPolynomial normalizedIP = null;

    // No normalization: the identity keeps data[0][0] at 1, so points pass through unchanged.
    normalizedIP = axialSurface;
    normalizationTransform = Matrix.Identity(3);

    System.out.println("normalization = [" + normalizationTransform + "]");

    // cancel out translation effects in normalization

    for (int i = 0; i < ndim - 1; i++) {
      normalizationTransform.data[i][ndim - 1] = 0.0;
    }

    Matrix dataCenter = new Matrix(ndim, 1);
    for (int i = 0; i < numpts; i++) {
      for (int j = 0; j < ndim; j++) {
        dataCenter.data[j][0] += dataPoints.data[i][j];
      }
    }
    dataCenter = dataCenter.scale(1.0 / dataPoints.getRows());
    double distToCenter =
            Math.sqrt(Matrix.multiply(dataCenter.transpose(), dataCenter).data[0][0]);

    System.out.println("normalization = [" + normalizationTransform + "]");

    Matrix xHomogeneous = new Matrix(ndim + 1, 1);

    Matrix xprimeHomogeneous = new Matrix(ndim + 1, 1);

    my_IP2D = new ImplicitPolynomial2D(normalizedIP);
    newcurve.addImplicitPolynomial2D(my_IP2D);
    Matrix deltaTSum = new Matrix(tdim, 1);
    Matrix origPt = new Matrix(ndim, 1);
    Matrix cylinderPt = new Matrix(ndim, 1);
    Matrix projectedPt = new Matrix(ndim - 1, 1);
    Matrix pDelta = new Matrix(ndim - 1, 1);

    Matrix T = null;
    Matrix R = new Matrix(ndim, ndim);
    Matrix gtest = null;
    Matrix Hessian = null;
    Matrix sumHessian = new Matrix(tdim, tdim);
    Matrix modifier = null;
    Matrix grad = new Matrix(ndim, 1);
    Matrix deltaT = new Matrix(ndim, 1);

    // compute derivatives of implicit polynomial
    ImplicitPolynomial[] gradientIPs = new ImplicitPolynomial[ndim - 1];
    ImplicitPolynomial[][] hessianIPs = new ImplicitPolynomial[ndim - 1][ndim - 1];

    for (int i = 0; i < ndim - 1; i++) {
      gradientIPs[i] = normalizedIP.computeSymbolicDerivative(i);
    }

    for (int i = 0; i < ndim - 1; i++) {
      for (int j = 0; j < ndim - 1; j++) {
        hessianIPs[i][j] = gradientIPs[i].computeSymbolicDerivative(j);
        if (optVerbose) {
          System.out.println("hessian[" + i + "][" + j + "] = " + hessianIPs[i][j]);
        }
      }
    }

    modifier = Matrix.Identity(6);
    // initial guess for error on axial surface and break curve
    double ftotal = 0.0, ftotal_prev = 0.0, ftol = 0.0;

    // multiply Levenberg-Marquardt modifier weight by LAMBDA
    modifier = modifier.scale(LAMBDA);

    deltaTSum.clear(); // deltaTSum stores the accumulated update of the transformation parameters

    // indices of the points lying within the height range of the profile curve
    Set activePts = new HashSet();

    for (int kk = 0; kk < MAXITER; kk++) {

      // Must be cleared because the height routine only adds indices.
      activePts.clear();

      // 1. update transformation parameters

      T = KalmanFilter.convertStateVectorToMatrixTransform(ndim, g);

      if (minType != GRADIENT_DESCENT) {
        LAMBDA_PREV = LAMBDA;
        // ftotal_prev keeps the lowest error seen so far.
        if (ftotal < ftotal_prev) {
          ftotal_prev = ftotal;
        }
      } else {
        ftotal_prev = ftotal;
      }

      ftotal = 0.0; // an estimate for the residuals of the sum of all vector distances

      // 2. transform input points and compare with transformed 2D curve

      computeTransformedPoints(dataPoints, T, transformedXYZDataMatrix);

      computeTransformedPoints(dataBreakPoints, T, transformedXYZDataBreakMatrix);

      // Only points within the padded height window count toward the error and the step.
      computeHeightCorrespondingEuclideanToCylindricalPoints(transformedXYZDataMatrix,
              transformedRZTDataMatrix, zVec, origin, zMax, zMin, activePts);

      Integer[] activePtIndices = (Integer[]) (activePts.toArray(new Integer[0]));

      for (int ptnum = 0; ptnum < activePtIndices.length; ptnum++) {

        int i = activePtIndices[ptnum];

        for (int j = 0; j < ndim - 1; j++) {
          projectedPt.data[j][0] = transformedRZTDataMatrix.data[i][j];
        }

        double algebraicDistance = normalizedIP.evaluate(projectedPt);
        double f_sq = algebraicDistance * algebraicDistance;
        ftotal += f_sq;
      }

      // normalize value of ftotal wrt number of active points
      ftotal = profileCurveWeight * ftotal / activePtIndices.length;

      // compute the error between the transformed break points and the static break points
      double breakDistance = 0.0;

      // Only the first half of the break rows is compared, rounded up, while the mean below
      // divides by all rows.
      for (int i = 0; i < numbreakpts / 2.0; i++) {

        double ptDistance = 0.0;

        for (int j = 0; j < ndim; j++) {
          // staticBreakPoints must have at least as many rows as that half of dataBreakPoints, and
          // the same row order, because rows are paired by index.
          ptDistance +=
                  (transformedXYZDataBreakMatrix.data[i][j] - staticBreakPoints.data[i][j])
                          * (transformedXYZDataBreakMatrix.data[i][j] - staticBreakPoints.data[i][j]);
        }
        breakDistance += ptDistance;
      }
      ftotal += breakCurveWeight * (breakDistance / numbreakpts);

      // 3. update step size of optimization algorithm

      if (kk == 0) {
        // A non-zero first ftol prevents an immediate convergence return.
        ftol = 1.0;
      } else {
        ftol = ftotal_prev - ftotal;
      }

      System.out.println("ftol = " + ftol);
      System.out.println("LAMBDA = " + LAMBDA);

      if (optVerbose) {
        System.out.println("LAMBDA = " + LAMBDA);
        System.out.println("ftotal = " + ftotal);
        System.out.println("ftotal_prev = " + ftotal_prev);
        System.out.println("ftol = " + ftol);
      }
      if (kk == 0) {
        ftotal_prev = ftotal;
      }

      if (minType == LEVENBERG_MARQUARDT) {

        // Stops when the error change is tiny in either direction.
        if (Math.abs(ftol) < TOLERANCE)
        {
          System.out
                  .println("PointToSurfaceRegistration::Converged to solution within tolerance specfied.");

          return T;
        }

        // Improvement: shrink LAMBDA five-fold. Otherwise grow it ten-fold and roll back the last
        // step.
        if (ftol > 0) {
          LAMBDA = LAMBDA / 5.0;
        } else {
          if (kk != 0) {
            LAMBDA = LAMBDA * 10.0;
            ftotal = ftotal_prev;

            // deltaTSum still holds the step just undone, because it is cleared only below.
            g = Matrix.sub(g, deltaTSum);

            T = KalmanFilter.convertStateVectorToMatrixTransform(ndim, g);

            computeTransformedPoints(dataPoints, T, transformedXYZDataMatrix);

            computeTransformedPoints(dataBreakPoints, T, transformedXYZDataBreakMatrix);

            computeHeightCorrespondingEuclideanToCylindricalPoints(transformedXYZDataMatrix,
                    transformedRZTDataMatrix, zVec, origin, zMax, zMin, activePts);
          }
        }

        // Keeps the modifier in proportion to LAMBDA. It does not enter the solve here.
        modifier = modifier.scale(LAMBDA / LAMBDA_PREV);
      } else {
        if (Math.abs(ftol) < TOLERANCE) {
          System.out
                  .println("PointToSurfaceRegistration::Converged to solution within tolerance specfied.");
          return T;
        }
      }

      deltaTSum.clear();
      sumHessian.clear();

      // 4. compute partial derivative for each active point and accumulate the updates

      for (int ptnum = 0; ptnum < activePtIndices.length; ptnum++) {

        int i = activePtIndices[ptnum];

        for (int j = 0; j < ndim; j++) {
          // With the identity normalization this copies the raw data point, which is where the
          // Jacobian is evaluated.
          originalPt.data[j][0] = normalizationTransform.data[0][0] * dataPoints.data[i][j];
          originalNorm.data[j][0] = dataNormals.data[i][j];
          cylinderPt.data[j][0] = transformedRZTDataMatrix.data[i][j];
        }

        // 4a. Use the implicit polynomial algebraic distance directly

        // compute the implicit polynomial's value for the point
        for (int j = 0; j < ndim - 1; j++) {
          projectedPt.data[j][0] = transformedRZTDataMatrix.data[i][j];
        }

        for (int j = 0; j < ndim - 1; j++) {
          polynomialRZGradient.data[j][0] = gradientIPs[j].evaluate(projectedPt);
        }

        double algebraicDistance = normalizedIP.evaluate(projectedPt);
        double f_sq = profileCurveWeight * algebraicDistance * algebraicDistance;

        // Converts the profile gradient from (rho, z) to x, y, z using the point's theta.
        computeCylindricalToEuclideanVector(polynomialRZGradient, polynomialXYZGradient, zVec,
                cylinderPt);

        // 4a. compute the partial derivative for the current point wrt. the transformation parameters
        // dF(X)/dpi = 2 * f(X) * dF(x)/dpi ; which is the 2 * f(X) put on the right hand side * the
        // partial derivative of the rigid transformation

        Matrix transformationJacobian = KalmanFilter.computeJacobian(ndim, originalPt, g);

        if (optVerbose) {
          System.out.println("x = [" + projectedPt + "]");
          System.out.println("|x| = "
                  + Matrix.multiply(projectedPt.transpose(), projectedPt).data[0][0]);
          System.out.println("f(x) = " + algebraicDistance + " f(x)^2 = " + f_sq);
          System.out.println("polynomialRZGradient = [" + polynomialRZGradient + "]");
          System.out.println("polynomialXYZGradient = [" + polynomialXYZGradient + "]");
        }

        if (minType == GRADIENT_DESCENT) {
          grad = polynomialXYZGradient.scale(1 * EPSILON * algebraicDistance);
          deltaT = Matrix.multiply(transformationJacobian.transpose(), grad);
          deltaT = deltaT.scale(1.0 / numpts);
        } else {
          Hessian = Matrix.multiply(transformationJacobian.transpose(), transformationJacobian);
          if (minType == GAUSS_NEWTON) {
            for (int j = 0; j < ndim; j++) {
              grad.data[j][0] = 1.0 * algebraicDistance * polynomialXYZGradient.data[j][0];
            }
          } else if (minType == LEVENBERG_MARQUARDT) {
            for (int j = 0; j < ndim; j++) {
              // Levenberg-Marquardt damping divides the right-hand side by LAMBDA.
              grad.data[j][0] = (1.0 / LAMBDA) * algebraicDistance * polynomialXYZGradient.data[j][0];
            }
          }

          deltaT = Matrix.multiply(transformationJacobian.transpose(), grad);

          sumHessian.add(Hessian);

          if (optVerbose) {
            System.out.println("Hessian = [" + Hessian + "]");
            System.out.println("sumHessian = [" + sumHessian + "]");
          }
        }

        if (optVerbose) {
          System.out.println("polynomialXYZGradient = [" + polynomialXYZGradient + "]");
          System.out.println("grad = [" + grad + "]");

          System.out.println("transformationJacobian = [" + transformationJacobian + "]");
          System.out.println("delta = [" + deltaT + "]");
        }

        deltaTSum.add(deltaT);
      }

      // 4b. constrain the fitting process using the static break points

      for (int i = 0; i < numbreakpts / 2.0; i++) {

        // 4b. compute transformedGradient

        for (int j = 0; j < ndim; j++) {
          // transformed point minus the static break point
          breakDataXYZGradient.data[j][0] =
                  (transformedXYZDataBreakMatrix.data[i][j] - staticBreakPoints.data[i][j]);
          // Here the break residual is weighted by breakCurveWeight / profileCurveWeight, without
          // the factor 2 used in the constrained variant.
          breakDataXYZGradient.data[j][0] *= breakCurveWeight / profileCurveWeight;
        }

        for (int j = 0; j < ndim; j++) {
          originalPt.data[j][0] = dataBreakPoints.data[i][j];
        }

        // compute the Jacobian using the original point
        Matrix transformationJacobian = KalmanFilter.computeJacobian(ndim, originalPt, g);

        if (minType == GRADIENT_DESCENT) {
          // Negated so the step moves transformed break points toward the static ones.
          grad = breakDataXYZGradient.scale(-1 * EPSILON2);
          deltaT = Matrix.multiply(transformationJacobian.transpose(), grad);
          deltaT = deltaT.scale(1.0 / numbreakpts);
        } else {
          Hessian = Matrix.multiply(transformationJacobian.transpose(), transformationJacobian);
          if (minType == GAUSS_NEWTON) {
            for (int j = 0; j < ndim; j++) {
              grad.data[j][0] = -1.0 * breakDataXYZGradient.data[j][0];
            }
          } else if (minType == LEVENBERG_MARQUARDT) {
            for (int j = 0; j < ndim; j++) {
              grad.data[j][0] = (-1.0 / LAMBDA) * breakDataXYZGradient.data[j][0];
            }
          }

          deltaT = Matrix.multiply(transformationJacobian.transpose(), grad);
          sumHessian.add(Hessian);

          if (optVerbose) {
            System.out.println("Hessian = [" + Hessian + "]");
            System.out.println("sumHessian = [" + sumHessian + "]");
          }
        }

        deltaTSum.add(deltaT);
      }

      // One linear solve with the summed J^T J over profile points and break points.
      if (minType != GRADIENT_DESCENT) {
        // solve with the inverse of the accumulated Hessian
        Matrix isumHessian = sumHessian.invert();
        deltaTSum = Matrix.multiply(isumHessian, deltaTSum);
      }

      // 5. accumulate errors and add to initial guess

      g = Matrix.add(g, deltaTSum);

      if (optVerbose) {
        System.out.println("deltaTSum = [" + deltaTSum + "]");
      }
    }

    // On reaching MAXITER, this is the transform from the start of the final pass.
    return T;
  }

  /**
   * <p>
   * This is the entry point of the surface-profile-fitting algorithm we use to register sherd data points to
   * large profile curve
   */
  public Matrix registerHeightCorrespondingPointSetToProfileCurve(Matrix dataPoints,
          Matrix dataNormals, Matrix origin, Matrix zVec, double zMax, double zMin,
          ImplicitPolynomial axialSurface) {

    boolean optVerbose = false;
    int minType = LEVENBERG_MARQUARDT; // GAUSS_NEWTON, GRADIENT_DESCENT or LEVENBERG_MARQUARDT

    double numpts = dataPoints.getRows();
    double EPSILON = 0.1; // rate parameter for gradient descent method
    // LAMBDA starts at 1 here, compared with 10 in the break point variants.
    double LAMBDA = 1.0; // modifier parameter for Levenberg-Marquardt algorithm
    double LAMBDA_PREV = 1.0; // modifier parameter for Levenberg-Marquardt algorithm
    double TOLERANCE = 0.000001; // convergence tolerance on the change of the error

    int ndim = dataPoints.getColumns();

    Matrix pt = new Matrix(ndim, 1);
    Matrix norm = new Matrix(ndim, 1);

    Matrix originalPt = new Matrix(ndim, 1);
    Matrix originalNorm = new Matrix(ndim, 1);

    // gradients wrt. r,z and x,y,z
    Matrix polynomialRZGradient = new Matrix(ndim - 1, 1);
    Matrix polynomialRZHessian = new Matrix(ndim - 1, ndim - 1);
    Matrix polynomialXYZGradient = new Matrix(ndim, 1);

    // rigid transformation parameter
    int tdim = 0;
    if (ndim == 2) {
      tdim = 3;
    } else {
      tdim = 6;
    }

    Matrix g = new Matrix(tdim, 1); // initial guess for the transformation matrix
    g.clear(); // no transformation to begin with
    // The same nonzero seed for the third state entry in 3D.
    if (ndim == 3) {
      g.data[2][0] = 1.0 / 360.0;
    }

    // The iteration count is fixed inside this method rather than passed in.
    int MAXITER = 15;

    // transformedPoints used for target points only
    Matrix transformedXYZDataMatrix = new Matrix(dataPoints);
    Matrix transformedNormalMatrix = new Matrix(dataNormals);
    Matrix transformedRZTDataMatrix = new Matrix((int) numpts, 3);

    // no need to compute Euclidean to cylindrical points for the normals
    Matrix transformedRZTNormalMatrix = new Matrix((int) numpts, 3);

    Matrix normalizationTransform = null;

    ImplicitPolynomial normalizedIP = null;

    // No normalization: the identity keeps data[0][0] at 1.
    normalizedIP = axialSurface;
    normalizationTransform = Matrix.Identity(3);

    System.out.println("normalization = [" + normalizationTransform + "]");

    // cancel out translation effects in normalization

    for (int i = 0; i < ndim - 1; i++) {
      normalizationTransform.data[i][ndim - 1] = 0.0;
    }

    Matrix dataCenter = new Matrix(ndim, 1);
    for (int i = 0; i < numpts; i++) {
      for (int j = 0; j < ndim; j++) {
        dataCenter.data[j][0] += dataPoints.data[i][j];
      }
    }
    dataCenter = dataCenter.scale(1.0 / dataPoints.getRows());
    double distToCenter =
            Math.sqrt(Matrix.multiply(dataCenter.transpose(), dataCenter).data[0][0]);

    System.out.println("normalization = [" + normalizationTransform + "]");

    Matrix xHomogeneous = new Matrix(ndim + 1, 1);

    Matrix xprimeHomogeneous = new Matrix(ndim + 1, 1);

    my_IP2D = new ImplicitPolynomial2D(normalizedIP);

    newcurve.addImplicitPolynomial2D(my_IP2D);

    Matrix deltaTSum = new Matrix(tdim, 1);

    Matrix origPt = new Matrix(ndim, 1);
    Matrix cylinderPt = new Matrix(ndim, 1);
    Matrix projectedPt = new Matrix(ndim - 1, 1);
    Matrix pDelta = new Matrix(ndim - 1, 1);

    Matrix T = null;
    Matrix R = new Matrix(ndim, ndim);
    Matrix gtest = null;
    Matrix Hessian = null;
    Matrix sumHessian = new Matrix(tdim, tdim);
    Matrix modifier = null;
    Matrix grad = new Matrix(ndim, 1); // gradient vector
    Matrix deltaT = new Matrix(ndim, 1);

    ImplicitPolynomial[] gradientIPs = new ImplicitPolynomial[ndim - 1]; // gradient vector of implicit
    // polynomial
    ImplicitPolynomial[][] hessianIPs = new ImplicitPolynomial[ndim - 1][ndim - 1]; // hessian matrix of
    // implicit polynomial

    for (int i = 0; i < ndim - 1; i++) {
      gradientIPs[i] = normalizedIP.computeSymbolicDerivative(i);
    }

    for (int i = 0; i < ndim - 1; i++) {
      for (int j = 0; j < ndim - 1; j++) {
        hessianIPs[i][j] = gradientIPs[i].computeSymbolicDerivative(j);
        if (optVerbose) {
          System.out.println("hessian[" + i + "][" + j + "] = " + hessianIPs[i][j]);
        }
      }
    }

    modifier = Matrix.Identity(6);
    double ftotal = 0.0, ftotal_prev = 0.0, ftol = 0.0;

    modifier = modifier.scale(LAMBDA);

    deltaTSum.clear(); // deltaTSum stores the accumulated update of the transformation parameters

    // indices of the points lying within the height range of the profile curve
    Set activePts = new HashSet();

    for (int kk = 0; kk < MAXITER; kk++) {

      // Must be cleared because the height routine only adds indices.
      activePts.clear();

      // 1. update transformation parameters

      T = KalmanFilter.convertStateVectorToMatrixTransform(ndim, g);

      if (minType != GRADIENT_DESCENT) {
        LAMBDA_PREV = LAMBDA;
        // ftotal_prev holds the lowest error seen so far.
        if (ftotal < ftotal_prev) {
          ftotal_prev = ftotal;
        }
      } else {
        ftotal_prev = ftotal;
      }

      ftotal = 0.0; // an estimate for the residuals of the sum of all vector distances

      // 2. transform input points and compare with transformed 2D curve

      computeTransformedPoints(dataPoints, T, transformedXYZDataMatrix);

      computeHeightCorrespondingEuclideanToCylindricalPoints(transformedXYZDataMatrix,
              transformedRZTDataMatrix, zVec, origin, zMax, zMin, activePts);

      Integer[] activePtIndices = (Integer[]) (activePts.toArray(new Integer[0]));

      for (int ptnum = 0; ptnum < activePtIndices.length; ptnum++) {

        int i = activePtIndices[ptnum];

        for (int j = 0; j < ndim - 1; j++) {
          projectedPt.data[j][0] = transformedRZTDataMatrix.data[i][j];
        }

        double algebraicDistance = normalizedIP.evaluate(projectedPt);
        double f_sq = algebraicDistance * algebraicDistance;
        // Here ftotal is a plain sum over active points. It is not averaged, so its scale changes
        // as points enter or leave the window.
        ftotal += f_sq;
      }

      // 3. update step size of optimization algorithm

      if (kk == 0) {
        // The first-pass ftol of 1 keeps the run going.
        ftol = 1.0;
      } else {
        ftol = ftotal_prev - ftotal;
      }

      System.out.println("zMax = " + zMax);
      System.out.println("zMin = " + zMin);
      System.out.println("ftol = " + ftol);
      System.out.println("LAMBDA = " + LAMBDA);

      if (optVerbose) {
        System.out.println("LAMBDA = " + LAMBDA);
        System.out.println("ftotal = " + ftotal);
        System.out.println("ftotal_prev = " + ftotal_prev);
        System.out.println("ftol = " + ftol);
      }
      if (kk == 0) {
        ftotal_prev = ftotal;
      }

      if (minType == LEVENBERG_MARQUARDT) {

        // Convergence is only tested after an improvement, so a run whose error keeps rising
        // continues until MAXITER.
        if (ftol > 0) {
          LAMBDA = LAMBDA / 5.0;

          if (ftol < TOLERANCE) {
            System.out
                    .println("PointToSurfaceRegistration::Converged to solution within tolerance specfied.");
            return T;
          }

        } else {
          if (kk != 0) {
            LAMBDA = LAMBDA * 10.0;
            ftotal = ftotal_prev;

            // Rolls back the previous step, which deltaTSum still holds.
            g = Matrix.sub(g, deltaTSum);

            T = KalmanFilter.convertStateVectorToMatrixTransform(ndim, g);

            computeTransformedPoints(dataPoints, T, transformedXYZDataMatrix);

            computeHeightCorrespondingEuclideanToCylindricalPoints(transformedXYZDataMatrix,
                    transformedRZTDataMatrix, zVec, origin, zMax, zMin, activePts);
          }
        }

        modifier = modifier.scale(LAMBDA / LAMBDA_PREV);
      } else {
        if (Math.abs(ftol) < TOLERANCE) {
          System.out
                  .println("PointToSurfaceRegistration::Converged to solution within tolerance specfied.");
          return T;
        }
      }

      deltaTSum.clear();
      sumHessian.clear();

      // 4. compute partial derivative for each active point and accumulate the updates

      // 4A. include constraints from the axial surface and the orientation of the data points

      for (int ptnum = 0; ptnum < activePtIndices.length; ptnum++) {

        int i = activePtIndices[ptnum];

        for (int j = 0; j < ndim; j++) {
          // The identity normalization leaves the point unchanged. The Jacobian is evaluated at
          // the untransformed point.
          originalPt.data[j][0] = normalizationTransform.data[0][0] * dataPoints.data[i][j];
          originalNorm.data[j][0] = dataNormals.data[i][j];
          cylinderPt.data[j][0] = transformedRZTDataMatrix.data[i][j];
        }

        for (int j = 0; j < ndim - 1; j++) {
          projectedPt.data[j][0] = transformedRZTDataMatrix.data[i][j];
        }

        for (int j = 0; j < ndim - 1; j++) {
          polynomialRZGradient.data[j][0] = gradientIPs[j].evaluate(projectedPt);
        }

        double algebraicDistance = normalizedIP.evaluate(projectedPt);
        double f_sq = algebraicDistance * algebraicDistance;

        // Converts the (rho, z) gradient to x, y, z at this point's theta.
        computeCylindricalToEuclideanVector(polynomialRZGradient, polynomialXYZGradient, zVec,
                cylinderPt);

        // 4a. compute the partial derivative for the current point wrt. the transformation parameters

        // dF(X)/dpi = 2 * f(X) * dF(x)/dpi ;

        // which is the 2 * f(X) put on the right hand side * the partial derivative of the rigid
        // transformation

        Matrix transformationJacobian = KalmanFilter.computeJacobian(ndim, originalPt, g);

        // Printed for every active point on every pass, independent of optVerbose.
        System.out.println("x = [" + projectedPt + "]");

        if (optVerbose) {
          System.out.println("x = [" + projectedPt + "]");
          System.out.println("|x| = "
                  + Matrix.multiply(projectedPt.transpose(), projectedPt).data[0][0]);
          System.out.println("f(x) = " + algebraicDistance + " f(x)^2 = " + f_sq);
          System.out.println("polynomialRZGradient = [" + polynomialRZGradient + "]");
          System.out.println("polynomialXYZGradient = [" + polynomialXYZGradient + "]");
        }

        if (minType == GRADIENT_DESCENT) {
          grad = polynomialXYZGradient.scale(1 * EPSILON * algebraicDistance);
          deltaT = Matrix.multiply(transformationJacobian.transpose(), grad);
          deltaT = deltaT.scale(1.0 / numpts);
        } else {
          Hessian = Matrix.multiply(transformationJacobian.transpose(), transformationJacobian);
          if (minType == GAUSS_NEWTON) {
            for (int j = 0; j < ndim; j++) {
              grad.data[j][0] = 1.0 * algebraicDistance * polynomialXYZGradient.data[j][0];
            }
          } else if (minType == LEVENBERG_MARQUARDT) {
            for (int j = 0; j < ndim; j++) {
              // Levenberg-Marquardt damping divides the right-hand side by LAMBDA.
              grad.data[j][0] = (1.0 / LAMBDA) * algebraicDistance * polynomialXYZGradient.data[j][0];
            }
          }

          deltaT = Matrix.multiply(transformationJacobian.transpose(), grad);

          sumHessian.add(Hessian);

          if (optVerbose) {
            System.out.println("Hessian = [" + Hessian + "]");
            System.out.println("sumHessian = [" + sumHessian + "]");
          }
        }

        if (optVerbose) {
          System.out.println("polynomialXYZGradient = [" + polynomialXYZGradient + "]");
          System.out.println("grad = [" + grad + "]");

          System.out.println("transformationJacobian = [" + transformationJacobian + "]");
          System.out.println("delta = [" + deltaT + "]");
        }

        deltaTSum.add(deltaT);
      }

      // One solve with the summed J^T J. It needs enough active points to avoid a singular matrix.
      if (minType != GRADIENT_DESCENT) {
        // solve with the inverse of the accumulated Hessian
        Matrix isumHessian = sumHessian.invert();
        deltaTSum = Matrix.multiply(isumHessian, deltaTSum);
      }

      g = Matrix.add(g, deltaTSum);

      if (optVerbose) {
        System.out.println("deltaTSum = [" + deltaTSum + "]");
      }

      System.out.println("ftotal = " + ftotal);
    }

    // Returns the transform from the start of the final pass.
    return T;
  }

  /**
   * <p>
   * This is the entry point of the surface-profile-fitting algorithm we use to register a cloud of axial
   * data points to large profile curve
   */
  public Matrix register3DPointSetTo2DProfileCurve(Matrix dataPoints, Matrix dataNormals,
          Matrix origin, Matrix zVec, ImplicitPolynomial axialSurface, int MAXITER) {

    boolean optVerbose = false;
    int minType = LEVENBERG_MARQUARDT; // GAUSS_NEWTON, GRADIENT_DESCENT or LEVENBERG_MARQUARDT

    double numpts = dataPoints.getRows();
    double EPSILON = 0.1; // rate parameter for gradient descent method
    // LAMBDA starts at 0.001, which makes the scaled right-hand side large early in the run.
    double LAMBDA = 0.001; // modifier parameter for Levenberg-Marquardt algorithm
    double LAMBDA_PREV = 1.0; // modifier parameter for Levenberg-Marquardt algorithm
    double TOLERANCE = 0.00001; // convergence tolerance on the change of the error

    int ndim = dataPoints.getColumns();

    Matrix pt = new Matrix(ndim, 1);
    Matrix norm = new Matrix(ndim, 1);

    Matrix originalPt = new Matrix(ndim, 1);
    Matrix originalNorm = new Matrix(ndim, 1);

    // gradients wrt. r,z and x,y,z
    Matrix polynomialRZGradient = new Matrix(ndim - 1, 1);
    Matrix polynomialRZHessian = new Matrix(ndim - 1, ndim - 1);
    Matrix polynomialXYZGradient = new Matrix(ndim, 1);

    // rigid transformation parameter
    int tdim = 0;
    if (ndim == 2) {
      tdim = 3;
    } else {
      tdim = 6;
    }

    Matrix g = new Matrix(tdim, 1); // initial guess for the transformation matrix
    g.clear(); // no transformation to begin with
    // The same nonzero seed for the third state entry in 3D.
    if (ndim == 3) {
      g.data[2][0] = 1.0 / 360.0;
    }

    // transformedPoints used for target points only
    Matrix transformedXYZDataMatrix = new Matrix(dataPoints);
    Matrix transformedNormalMatrix = new Matrix(dataNormals);
    Matrix transformedRZTDataMatrix = new Matrix((int) numpts, 3);

    Matrix transformedRZTNormalMatrix = new Matrix((int) numpts, 3); // no need to compute Euclidean
    // to cylindrical points for the normals

    Matrix normalizationTransform = null;

    ImplicitPolynomial normalizedIP = null;

    // No normalization: the identity keeps data[0][0] at 1.
    normalizedIP = axialSurface;
    normalizationTransform = Matrix.Identity(3);
    System.out.println("normalization = [" + normalizationTransform + "]");

    // cancel out translation effects in normalization

    for (int i = 0; i < ndim - 1; i++) {
      normalizationTransform.data[i][ndim - 1] = 0.0;
    }

    Matrix dataCenter = new Matrix(ndim, 1);
    for (int i = 0; i < numpts; i++) {
      for (int j = 0; j < ndim; j++) {
        dataCenter.data[j][0] += dataPoints.data[i][j];
      }
    }
    dataCenter = dataCenter.scale(1.0 / dataPoints.getRows());
    double distToCenter =
            Math.sqrt(Matrix.multiply(dataCenter.transpose(), dataCenter).data[0][0]);

    System.out.println("normalization = [" + normalizationTransform + "]");

    Matrix xHomogeneous = new Matrix(ndim + 1, 1);
    Matrix xprimeHomogeneous = new Matrix(ndim + 1, 1);

    my_IP2D = new ImplicitPolynomial2D(normalizedIP);
    newcurve.addImplicitPolynomial2D(my_IP2D);

    Matrix deltaTSum = new Matrix(tdim, 1);
    Matrix origPt = new Matrix(ndim, 1);
    Matrix cylinderPt = new Matrix(ndim, 1);
    Matrix projectedPt = new Matrix(ndim - 1, 1);
    Matrix pDelta = new Matrix(ndim - 1, 1);

    Matrix T = null;
    Matrix R = new Matrix(ndim, ndim);
    Matrix gtest = null;
    Matrix Hessian = null;
    Matrix sumHessian = new Matrix(tdim, tdim);
    Matrix modifier = null;
    Matrix grad = new Matrix(ndim, 1); // gradient vector
    Matrix deltaT = new Matrix(ndim, 1);

    ImplicitPolynomial[] gradientIPs = new ImplicitPolynomial[ndim - 1]; // gradient vector of implicit
    // polynomial

    ImplicitPolynomial[][] hessianIPs = new ImplicitPolynomial[ndim - 1][ndim - 1]; // hessian matrix of
    // implicit polynomial

    for (int i = 0; i < ndim - 1; i++) {
      gradientIPs[i] = normalizedIP.computeSymbolicDerivative(i);
    }

    for (int i = 0; i < ndim - 1; i++) {
      for (int j = 0; j < ndim - 1; j++) {
        hessianIPs[i][j] = gradientIPs[i].computeSymbolicDerivative(j);
        if (optVerbose) {
          System.out.println("hessian[" + i + "][" + j + "] = " + hessianIPs[i][j]);
        }
      }
    }

    modifier = Matrix.Identity(6);
    double ftotal = 0.0, ftotal_prev = 0.0, ftol = 0.0;

    modifier = modifier.scale(LAMBDA);

    deltaTSum.clear(); // deltaTSum stores the accumulated update of the transformation parameters

    for (int kk = 0; kk < MAXITER; kk++) {

      // 1. update transformation parameters

      T = KalmanFilter.convertStateVectorToMatrixTransform(ndim, g);

      if (minType != GRADIENT_DESCENT) {
        LAMBDA_PREV = LAMBDA;
        // ftotal_prev holds the lowest error seen so far.
        if (ftotal < ftotal_prev) {
          ftotal_prev = ftotal;
        }
      } else {
        ftotal_prev = ftotal;
      }

      ftotal = 0.0; // an estimate for the residuals of the sum of all vector distances

      // 2. transform input points and compare with transformed 2D curve

      computeTransformedPoints(dataPoints, T, transformedXYZDataMatrix);

      // Every point is converted, because there is no active set.
      computeEuclideanToCylindricalPoints(transformedXYZDataMatrix, transformedRZTDataMatrix, zVec,
              origin);

      for (int i = 0; i < numpts; i++) {

        for (int j = 0; j < ndim - 1; j++) {
          projectedPt.data[j][0] = transformedRZTDataMatrix.data[i][j];
        }

        double algebraicDistance = normalizedIP.evaluate(projectedPt);
        double f_sq = algebraicDistance * algebraicDistance;
        ftotal += f_sq;
      }

      // 3. update step size of optimization algorithm

      if (kk == 0) {
        // The first-pass ftol of 1 prevents an immediate return.
        ftol = 1.0;
      } else {
        ftol = ftotal_prev - ftotal;
      }

      System.out.println("ftol = " + ftol);
      System.out.println("LAMBDA = " + LAMBDA);

      if (optVerbose) {
        System.out.println("LAMBDA = " + LAMBDA);
        System.out.println("ftotal = " + ftotal);
        System.out.println("ftotal_prev = " + ftotal_prev);
        System.out.println("ftol = " + ftol);
      }
      if (kk == 0) {
        ftotal_prev = ftotal;
      }

      if (minType == LEVENBERG_MARQUARDT) {

        // Stops on a tiny change in either direction.
        if (Math.abs(ftol) < TOLERANCE)
        {
          System.out
                  .println("PointToSurfaceRegistration::Converged to solution within tolerance specfied.");

          return T;
        }

        // Improvement: shrink LAMBDA five-fold. Otherwise grow it ten-fold and undo the last step.
        if (ftol > 0) {
          LAMBDA = LAMBDA / 5.0;
        } else {
          if (kk != 0) {
            LAMBDA = LAMBDA * 10.0;
            ftotal = ftotal_prev;

            // Rolls back the previous step, which deltaTSum still holds.
            g = Matrix.sub(g, deltaTSum);

            T = KalmanFilter.convertStateVectorToMatrixTransform(ndim, g);

            computeTransformedPoints(dataPoints, T, transformedXYZDataMatrix);

            computeEuclideanToCylindricalPoints(transformedXYZDataMatrix, transformedRZTDataMatrix,
                    zVec, origin);
          }
        }

        modifier = modifier.scale(LAMBDA / LAMBDA_PREV);
      } else {
        if (Math.abs(ftol) < TOLERANCE) {
          System.out
                  .println("PointToSurfaceRegistration::Converged to solution within tolerance specfied.");
          return T;
        }
      }

      deltaTSum.clear();
      sumHessian.clear();

      // 4. compute partial derivative for each transformed point and accumulate the updates

      // 4A. include constraints from the axial surface and the orientation of the data points

      for (int i = 0; i < numpts; i++) {

        for (int j = 0; j < ndim; j++) {
          // The identity normalization leaves the point unchanged for the Jacobian.
          originalPt.data[j][0] = normalizationTransform.data[0][0] * dataPoints.data[i][j];
          originalNorm.data[j][0] = dataNormals.data[i][j];
          cylinderPt.data[j][0] = transformedRZTDataMatrix.data[i][j];
        }

        for (int j = 0; j < ndim - 1; j++) {
          projectedPt.data[j][0] = transformedRZTDataMatrix.data[i][j];
        }

        for (int j = 0; j < ndim - 1; j++) {
          polynomialRZGradient.data[j][0] = gradientIPs[j].evaluate(projectedPt);
        }

        double algebraicDistance = normalizedIP.evaluate(projectedPt);
        double f_sq = algebraicDistance * algebraicDistance;

        computeCylindricalToEuclideanVector(polynomialRZGradient, polynomialXYZGradient, zVec,
                cylinderPt);

        // 4a. compute the partial derivative for the current point wrt. the transformation parameters

        // dF(X)/dpi = 2 * f(X) * dF(x)/dpi ;

        // which is the 2 * f(X) put on the right hand side * the partial derivative of the rigid
        // transformation

        Matrix transformationJacobian = KalmanFilter.computeJacobian(ndim, originalPt, g);

        if (optVerbose) {
          System.out.println("x = [" + projectedPt + "]");
          System.out.println("|x| = "
                  + Matrix.multiply(projectedPt.transpose(), projectedPt).data[0][0]);
          System.out.println("f(x) = " + algebraicDistance + " f(x)^2 = " + f_sq);
          System.out.println("polynomialRZGradient = [" + polynomialRZGradient + "]");
          System.out.println("polynomialXYZGradient = [" + polynomialXYZGradient + "]");
        }

        if (minType == GRADIENT_DESCENT) {
          grad = polynomialXYZGradient.scale(1 * EPSILON * algebraicDistance);
          deltaT = Matrix.multiply(transformationJacobian.transpose(), grad);
          deltaT = deltaT.scale(1.0 / numpts);
        } else {
          Hessian = Matrix.multiply(transformationJacobian.transpose(), transformationJacobian);
          if (minType == GAUSS_NEWTON) {
            for (int j = 0; j < ndim; j++) {
              grad.data[j][0] = 1.0 * algebraicDistance * polynomialXYZGradient.data[j][0];
            }
          } else if (minType == LEVENBERG_MARQUARDT) {
            for (int j = 0; j < ndim; j++) {
              // Levenberg-Marquardt damping divides the right-hand side by LAMBDA.
              grad.data[j][0] = (1.0 / LAMBDA) * algebraicDistance * polynomialXYZGradient.data[j][0];
            }
          }

          deltaT = Matrix.multiply(transformationJacobian.transpose(), grad);

          sumHessian.add(Hessian);

          if (optVerbose) {
            System.out.println("Hessian = [" + Hessian + "]");
            System.out.println("sumHessian = [" + sumHessian + "]");
          }
        }

        if (optVerbose) {
          System.out.println("polynomialXYZGradient = [" + polynomialXYZGradient + "]");
          System.out.println("grad = [" + grad + "]");
          System.out.println("transformationJacobian = [" + transformationJacobian + "]");
          System.out.println("delta = [" + deltaT + "]");
        }

        deltaTSum.add(deltaT);
      }

      // One solve with J^T J summed over all points.
      if (minType != GRADIENT_DESCENT) {
        // solve with the inverse of the accumulated Hessian
        Matrix isumHessian = sumHessian.invert();
        deltaTSum = Matrix.multiply(isumHessian, deltaTSum);
      }

      g = Matrix.add(g, deltaTSum);

      if (optVerbose) {
        System.out.println("deltaTSum = [" + deltaTSum + "]");
      }

      System.out.println("ftotal = " + ftotal);
    }

    // Returns the transform from the start of the final pass.
    return T;
  }

  /**
   * Registers a point set with normals to an implicit polynomial surface by minimizing the
   * algebraic distance of the transformed points. Points lying close to the surface also
   * contribute an error between their transformed normals and the surface normals.
   *
   * minType selects gradient descent, Gauss-Newton or Levenberg-Marquardt updates.
   */

  public Matrix registerPointSetToImplicitPolynomialSurface(Matrix dataPoints, Matrix dataNormals,
          ImplicitPolynomial surface, int MAXITER, double TOLERANCE, int minType) {

    boolean optVerbose = false;
    // minType alone decides the method. This flag is not consulted.
    boolean minLevenbergMarquardt = true;

    double numpts = dataPoints.getRows();
    double EPSILON = 0.1; // rate parameter for gradient descent method and normal error
    double LAMBDA = 1.0; // modifier parameter for Levenberg-Marquardt algorithm
    double LAMBDA_PREV = 1.0; // modifier parameter for Levenberg-Marquardt algorithm

    // The dimension comes from the polynomial, so every data row must have at least that many
    // columns.
    int ndim = surface.getDimension();
    Matrix pt = new Matrix(ndim, 1);
    Matrix norm = new Matrix(ndim, 1);

    Matrix originalPt = new Matrix(ndim, 1);
    Matrix originalNorm = new Matrix(ndim, 1);

    Matrix R = new Matrix(ndim, ndim);
    Matrix polynomialGradient = new Matrix(ndim, 1);
    Matrix polynomialNormal = new Matrix(ndim, 1);

    // rigid transformation parameter
    int tdim = 0;
    if (ndim == 2) {
      tdim = 3;
    } else {
      tdim = 6;
    }

    Matrix g = new Matrix(tdim, 1); // initial guess for the transformation matrix
    g.clear(); // no transformation to begin with
    // The same nonzero seed for the third state entry in 3D.
    if (ndim == 3) {
      g.data[2][0] = 1.0 / 360.0;
    }

    Matrix dataCenter = new Matrix(ndim, 1);
    for (int i = 0; i < numpts; i++) {
      for (int j = 0; j < ndim; j++) {
        dataCenter.data[j][0] += dataPoints.data[i][j];
      }
    }
    dataCenter = dataCenter.scale(1.0 / dataPoints.getRows());
    Matrix gNorms = new Matrix(tdim, 1);
    gNorms.clear();
    // tIndex is the offset of the translation entries in g: 1 in 2D and 3 in 3D, after the
    // rotation entries.
    int tIndex = 0;
    if (ndim == 2) {
      tIndex = 1;
    } else {
      tIndex = 3;
    }
    // gNorms carries the data centroid in the translation slots. It is added to the normal step
    // each pass so that adjustStateVector turns rotations into rotations about this centroid.
    for (int j = 0; j < ndim; j++) {
      gNorms.data[j + tIndex][0] = dataCenter.data[j][0];
    }

    // transformedPoints used for target points only
    Matrix transformedDataMatrix = new Matrix(dataPoints);
    Matrix transformedNormalMatrix = new Matrix(dataNormals);

    Matrix normalizationTransform = null;

    ImplicitPolynomial normalizedIP = null;

    // No normalization: the identity keeps data[0][0] at 1.
    normalizedIP = surface;
    normalizationTransform = Matrix.Identity(ndim + 1);

    for (int i = 0; i < ndim; i++) {
      normalizationTransform.data[i][ndim] = 0.0;
    }

    System.out.println("normalization = [" + normalizationTransform + "]");

    Matrix xHomogeneous = new Matrix(ndim + 1, 1);
    Matrix xprimeHomogeneous = new Matrix(ndim + 1, 1);

    my_IP2D = new ImplicitPolynomial2D(normalizedIP);
    newcurve.addImplicitPolynomial2D(my_IP2D);

    Matrix pdeltaTSum = new Matrix(tdim, 1);
    Matrix ndeltaTSum = new Matrix(tdim, 1);

    Matrix T = null;
    Matrix Hessian = null;
    Matrix sumHessian = new Matrix(tdim, tdim);
    Matrix modifier = null;

    ImplicitPolynomial[] gradientIPs = new ImplicitPolynomial[ndim];
    ImplicitPolynomial[][] hessianIPs = new ImplicitPolynomial[ndim][ndim];

    for (int i = 0; i < ndim; i++) {
      gradientIPs[i] = normalizedIP.computeSymbolicDerivative(i);
    }

    for (int i = 0; i < ndim; i++) {
      for (int j = 0; j < ndim; j++) {
        hessianIPs[i][j] = gradientIPs[i].computeSymbolicDerivative(j);
        if (optVerbose) {
          System.out.println("hessian[" + i + "][" + j + "] = " + hessianIPs[i][j]);
        }
      }
    }

    // The modifier is sized to the state vector: 3 in 2D, 6 in 3D.
    if (ndim == 2) {
      modifier = Matrix.Identity(3);
    } else {
      modifier = Matrix.Identity(6);
    }

    double ftotal = 0.0, ftotal_prev = 0.0, ftotal_prev_prev = 0.0, ftol = 0.0;
    // Points whose squared algebraic distance is below this threshold also contribute a normal
    // alignment term.
    double fthresh = 0.00001;

    // multiply Levenberg-Marquardt modifier weight by LAMBDA
    modifier = modifier.scale(LAMBDA);

    ndeltaTSum.clear(); // ndeltaTSum stores the update from the normal errors
    pdeltaTSum.clear(); // pdeltaTSum stores the update from the point errors

    // indices of the points whose squared algebraic distance is below fthresh
    Set normPts = new HashSet();

    // Each pass: transform points and normals, measure the error, adapt LAMBDA and roll back if
    // worse, then solve the point step with the summed Hessian and add it and the normal step to g.
    for (int kk = 0; kk < MAXITER; kk++) {

      // 1. update transformation parameters

      T = KalmanFilter.convertStateVectorToMatrixTransform(ndim, g);

      // R is the rotation block of T. It turns normals without translating them.
      for (int i = 0; i < ndim; i++) {
        for (int j = 0; j < ndim; j++) {
          R.data[i][j] = T.data[i][j];
        }
      }

      if (minType != GRADIENT_DESCENT) {
        LAMBDA_PREV = LAMBDA;
        // Two levels of best error are kept, so a rollback can restore the value from before the
        // rejected step.
        if (ftotal < ftotal_prev) {
          ftotal_prev_prev = ftotal_prev;
          ftotal_prev = ftotal;
        }
      } else {
        ftotal_prev = ftotal;
      }

      // The near-surface set is rebuilt each pass from the current transform.
      normPts.clear();
      ftotal = 0.0; // an estimate for the residuals of the sum of all vector distances

      // 2. transform input points and compare with transformed 2D curve

      for (int i = 0; i < numpts; i++) {

        for (int j = 0; j < ndim; j++) {
          xHomogeneous.data[j][0] = (normalizationTransform.data[0][0] * dataPoints.data[i][j]);

        }
        xHomogeneous.data[ndim][0] = 1;

        xprimeHomogeneous = Matrix.multiply(T, xHomogeneous);

        for (int j = 0; j < ndim; j++) {
          transformedDataMatrix.data[i][j] = xprimeHomogeneous.data[j][0];
          pt.data[j][0] = transformedDataMatrix.data[i][j];
        }

        for (int j = 0; j < ndim; j++) {
          norm.data[j][0] = dataNormals.data[i][j];
        }

        norm = Matrix.multiply(R, norm);

        for (int j = 0; j < ndim; j++) {
          transformedNormalMatrix.data[i][j] = norm.data[j][0];
        }

        double algebraicDistance = normalizedIP.evaluate(pt);
        double fval = algebraicDistance * algebraicDistance;
        ftotal += fval;

        // A strict comparison. Example: a distance of 0.003 gives 9e-6, which is accepted.
        if (fval < fthresh) {
          normPts.add(new Integer(i));
        }
      }

      // 3. update step size of optimization algorithm

      if (kk == 0) {
        // The first-pass ftol of 1 prevents an immediate return.
        ftol = 1.0;
      } else {
        ftol = ftotal_prev - ftotal;
      }

      System.out.println("ftol = " + ftol);
      if (optVerbose) {
        System.out.println("LAMBDA = " + LAMBDA);
        System.out.println("ftotal = " + ftotal);
        System.out.println("ftotal_prev = " + ftotal_prev);
        System.out.println("ftol = " + ftol);
      }
      if (kk == 0) {
        ftotal_prev = ftotal;
        ftotal_prev_prev = ftotal;
      }

      if (minType == LEVENBERG_MARQUARDT) {

        // Improvement: shrink LAMBDA ten-fold, and stop if the gain is below TOLERANCE.
        if (ftol > 0) {
          LAMBDA /= 10.0;
          if (ftol < TOLERANCE) {
            System.out
                    .println("PointToSurfaceRegistration::Converged to solution within tolerance specfied.");
            return T;
          }
        } else {
          if (kk != 0) {
            LAMBDA *= 10.0;
            // Restores the error from before the rejected step, then subtracts both the point and
            // normal steps last added.
            ftotal_prev = ftotal_prev_prev;
            ftotal = ftotal_prev;

            g = Matrix.sub(g, pdeltaTSum);
            g = Matrix.sub(g, ndeltaTSum);

            T = KalmanFilter.convertStateVectorToMatrixTransform(ndim, g);

            for (int i = 0; i < ndim; i++) {
              for (int j = 0; j < ndim; j++) {
                R.data[i][j] = T.data[i][j];
              }
            }

            // Points and normals are retransformed so that step 4 linearizes at the restored
            // state.
            for (int i = 0; i < numpts; i++) {

              for (int j = 0; j < ndim; j++) {
                xHomogeneous.data[j][0] =
                        (normalizationTransform.data[0][0] * dataPoints.data[i][j]);
              }
              xHomogeneous.data[ndim][0] = 1;

              xprimeHomogeneous = Matrix.multiply(T, xHomogeneous);

              for (int j = 0; j < ndim; j++) {
                transformedDataMatrix.data[i][j] = xprimeHomogeneous.data[j][0];
              }

              for (int j = 0; j < ndim; j++) {
                norm.data[j][0] = dataNormals.data[i][j];
              }

              norm = Matrix.multiply(R, norm);

              for (int j = 0; j < ndim; j++) {
                transformedNormalMatrix.data[i][j] = norm.data[j][0];
              }

            }
          }
        }

        // Keeps the modifier in proportion to LAMBDA. Here it is added to every per-point Hessian.
        modifier = modifier.scale(LAMBDA / LAMBDA_PREV);

      } else {
        if (Math.abs(ftol) < TOLERANCE) {
          System.out
                  .println("PointToSurfaceRegistration::Converged to solution within tolerance specfied.");
          return T;
        }
      }

      pdeltaTSum.clear();
      ndeltaTSum.clear();
      sumHessian.clear();

      // 4. compute partial derivative for each transformed point and accumulate partial derivative increments
      // using the point's algebraic distance and the surface normal error wrt. the transformed normals

      for (int i = 0; i < numpts; i++) {

        for (int j = 0; j < ndim; j++) {
          originalPt.data[j][0] = (normalizationTransform.data[0][0] * dataPoints.data[i][j]);
          originalNorm.data[j][0] = dataNormals.data[i][j];
        }

        for (int j = 0; j < ndim; j++) {
          pt.data[j][0] = transformedDataMatrix.data[i][j];
          norm.data[j][0] = transformedNormalMatrix.data[i][j];
        }

        for (int j = 0; j < ndim; j++) {
          polynomialGradient.data[j][0] = gradientIPs[j].evaluate(pt);
        }

        double gradientNorm =
                Math.sqrt(Matrix.multiply(polynomialGradient.transpose(), polynomialGradient).data[0][0]);
        // Unit surface normal at the transformed point. A zero gradient divides by zero.
        polynomialNormal = polynomialGradient.scale(1.0 / gradientNorm);

        // 4a. compute the implicit polynomial's value for the point
        double algebraicDistance = normalizedIP.evaluate(pt);
        double f_sq = algebraicDistance * algebraicDistance;

        // 5. compute the partial derivative for the current point wrt. the transformation parameters

        // dF(X)/dpi = 2 * f(X) * dF(x)/dpi ;

        // which is the 2 * f(X) put on the right hand side * the partial derivative of the rigid
        // transformation

        Matrix transformationJacobian = KalmanFilter.computeJacobian(ndim, originalPt, g);

        if (optVerbose) {
          System.out.println("x = [" + pt + "]");
          System.out.println("|x| = " + Matrix.multiply(pt.transpose(), pt).data[0][0]);
          System.out.println("f(x) = " + algebraicDistance + " f(x)^2 = " + f_sq);
        }

        Matrix grad = null;
        Matrix ptDeltaT = null;
        Matrix normDeltaT = null;

        if (minType == GRADIENT_DESCENT) {
          grad = polynomialGradient.scale(-1 * EPSILON * algebraicDistance);
          ptDeltaT = Matrix.multiply(transformationJacobian.transpose(), grad);
          ptDeltaT = ptDeltaT.scale(1.0 / numpts);
        } else {
          Hessian = Matrix.multiply(transformationJacobian.transpose(), transformationJacobian);

          // The negated algebraic distance times the gradient is the point's descent direction.
          grad = polynomialGradient.scale(-1.0 * algebraicDistance);

          ptDeltaT = Matrix.multiply(transformationJacobian.transpose(), grad);

          if (minType == LEVENBERG_MARQUARDT) {
            // The Levenberg-Marquardt modifier is added once per point, so the total damping is
            // numpts * LAMBDA * I.
            Hessian = Matrix.add(Hessian, modifier);
          }

          sumHessian.add(Hessian);

          if (optVerbose) {
            System.out.println("Hessian = [" + Hessian + "]");
            System.out.println("sumHessian = [" + sumHessian + "]");
          }
        }

        // Only near-surface points pull their transformed normal toward the surface normal.
        if (normPts.contains(new Integer(i))) {

          Matrix errorVec = Matrix.sub(norm, polynomialNormal);

          if (optVerbose) {
            System.out.println("polynomialNormal = [" + polynomialNormal + "]");
            System.out.println("originalNorm = [" + originalNorm + "]");
            System.out.println("errorVec = [" + errorVec + "]");
            System.out.println("dataCenter = [" + dataCenter + "]");
          }

          transformationJacobian = KalmanFilter.computeJacobian(ndim, originalNorm, g);

          for (int j = 0; j < ndim; j++) {
            // Zeroes the diagonal translation entries of the normal Jacobian, so normals only
            // drive rotation.
            transformationJacobian.data[j][j + tIndex] = 0.0; // cancel out translation parameters
          }

          errorVec = errorVec.scale(-1.0 * EPSILON * 0.1);
          normDeltaT = Matrix.multiply(transformationJacobian.transpose(), errorVec);
          // Averaged over the near-surface points, and additionally scaled by 0.1 * EPSILON.
          normDeltaT = normDeltaT.scale(1.0 / normPts.size());

        }

        if (optVerbose) {
          System.out.println("polynomialGradient = [" + polynomialGradient + "]");
          System.out.println("grad = [" + grad + "]");

          System.out.println("transformationJacobian = [" + transformationJacobian + "]");
          System.out.println("delta = [" + ptDeltaT + "]");
        }

        if (ptDeltaT != null) {
          pdeltaTSum.add(ptDeltaT);
        }

        if (normDeltaT != null) {
          ndeltaTSum.add(normDeltaT);
        }
      }

      // The summed point steps are solved with the inverse of sumHessian, except in gradient
      // descent, and added to g.
      if (minType != GRADIENT_DESCENT) {
        pdeltaTSum = Matrix.multiply(sumHessian.invert(), pdeltaTSum);
      }
      g = Matrix.add(g, pdeltaTSum);

      // Puts the centroid in the translation slots before adjustStateVector replaces them, making
      // the normal rotation pivot about the data centre.
      ndeltaTSum.add(gNorms);
      adjustStateVector(ndim, ndeltaTSum);

      g = Matrix.add(g, ndeltaTSum);

      // The display only supports 2D data.
      if (ndim == 2) {
        plotData2D(transformedDataMatrix, transformedNormalMatrix, normalizedIP);
      }

    }

    // Returns the transform from the start of the final pass.
    return T;
  }

  /**
   * Rewrites the translation slots of gdelta in place so that the step's rotation R acts about the
   * point v held there. The new translation is v - R v. Example: if R leaves v where it is, the
   * translation becomes zero.
   */
  public static void adjustStateVector(int dimension, Matrix gdelta) {
    Matrix T = KalmanFilter.convertStateVectorToMatrixTransform(dimension, gdelta);

    Matrix R = new Matrix(dimension, dimension);
    Matrix v = new Matrix(dimension, 1);

    for (int i = 0; i < dimension; i++) {
      for (int j = 0; j < dimension; j++) {
        R.data[i][j] = T.data[i][j];
      }
    }

    for (int j = 0; j < dimension; j++) {
      v.data[j][0] = T.data[j][dimension];
    }

    // R is the rotation block and v is the translation column of the transform built from gdelta.
    Matrix vprime = Matrix.multiply(R, v);

    Matrix vDelta = Matrix.sub(v, vprime);

    // Translations start at index 1 in 2D and index 3 in 3D.
    int tIndex = 0;
    if (dimension == 2) {
      tIndex = 1;
    } else {
      tIndex = 3;
    }

    for (int j = 0; j < dimension; j++) {
      gdelta.data[j + tIndex][0] = vDelta.data[j][0];
    }
  }

  /**
   * Shared by every instance. Each constructor call clears it.
   */
  static Fit2DApplet poly2d = new Fit2DApplet();
  Curve2D newcurve = new Curve2D();
  ImplicitPolynomial2D my_IP2D;

  /**
   * Draws the points, optional normals and the zero set of my_IP2D on the shared display. It adds
   * the curve only while exactly one data set is shown, so repeated calls do not add copies.
   */
  public void plotData2D(Matrix dataPoints, Matrix dataNormals, ImplicitPolynomial IP) {

    // determine if we are displaying normals
    newcurve.setPoints(dataPoints);
    // Normals are optional. Passing null draws points only.
    if (dataNormals != null) {
      newcurve.setNormals(dataNormals);
    }

    double residual = 0.0;
    double gradientWeight = 1.0;
    int modelDegree = 3;

    if (poly2d.getNumDataSets() == 1) {
      poly2d.addCurve2D("Profile Curve Solution", newcurve);
    }

    poly2d.showNormals(true);
    // Zeros from the previous drawing are cleared, so the display reflects the current iteration.
    my_IP2D.clearZeros();
    poly2d.displayIPZerosNearData(my_IP2D);
    poly2d.update();

    // These parameters and the fit object are created but not passed on anywhere.
    Vector paramv = new Vector();

    paramv.addElement(new Parameter("Gradient Weight :", (new Double(gradientWeight)).toString()));
    paramv.addElement(new Parameter("Angle Weight :", "5.0"));
    paramv.addElement(new Parameter("Ridge Regression Parameter :", "0.0001"));

    PolynomialFit pf = new PolynomialFit();
  }

  /**
   * Optionally reads matrices from the file named in args[0], then runs the 2D registration tests
   * on a synthetic rotated ellipse arc.
   */
  public static void main(String[] args) {

    Random rand = new Random();

    MatrixStream MAXstream = null;

    System.out.println("Arguments parsed:");
    for (int i = 0; i < args.length; i++) {
      System.out.println(args[i]);
    }

    if (args.length > 0) {

      // Open input datafile

      System.out.println("Opening input datafile " + args[0]);

      FileInputStream infile = null;
      DataInputStream is1;

      try {
        infile = new FileInputStream(args[0]);
        is1 = new DataInputStream(infile);
        if (is1 == null) {
          System.exit(0);
        }

        MAXstream = new MatrixStream();
        MAXstream.setType(MatrixStream.SHARP_POINT_FILE);
        MAXstream.readStream(is1);
      } catch (IOException e) {
        e.printStackTrace();
        System.err.println(e.toString());
      }

      MAXstream.octaveCompatibleWrite(System.out);
      System.out.println("Finished reading input");

      Matrix[] dataMatrices = MAXstream.getMatrices();
      Matrix pointMatrix = dataMatrices[0];

      int newdim = pointMatrix.getColumns();
      System.out.println("columns = " + newdim);

      // A degree-5 polynomial with as many variables as the file's point columns.
      ImplicitPolynomial IP = new ImplicitPolynomial(newdim, 5);
    }

    // Six coefficients for a degree-2 polynomial in two variables. Indices 3 and 5 set the ellipse
    // semi-axes used below.
    double[] coeffsA =
      {-1, 0, 0, 0.1, 0, 0.5};

    double[] coeffsA3D = {-1, 0, 0, 0, 2, 0, 0, 3, 0, 1};

    ImplicitPolynomial ipA = new ImplicitPolynomial(coeffsA, 2, 2);
    ImplicitPolynomial ip3D = new ImplicitPolynomial(coeffsA3D, 3, 2);

    int npts = 20;

    int cpt = 0;
    Matrix ptData2D = new Matrix(npts, 2);
    Matrix normalData2D = new Matrix(npts, 2);

    // Ground-truth rotation of pi/6 and translation (0.1, 0.1) applied to the synthetic data.
    double gamma = Math.PI / 6;

    Matrix t = new Matrix(2, 1);
    t.data[0][0] = 0.1;
    t.data[1][0] = 0.1;

    double cosGamma = Math.cos(gamma);
    double sinGamma = Math.sin(gamma);

    Matrix Torig = new Matrix(3, 3);
    Torig.data[0][0] = cosGamma;
    Torig.data[0][1] = sinGamma;
    Torig.data[1][0] = -sinGamma;
    Torig.data[1][1] = cosGamma;
    Torig.data[0][2] = t.data[0][0];
    Torig.data[1][2] = t.data[1][0];
    Torig.data[2][2] = 1.0;

    double theta = 0.0;
    // 20 samples with theta stepping 0.01, so they cover about 0.19 rad of the ellipse.
    while (cpt < npts) {

      // The same noise value in [0, 1) is scaled by 0.25 and added to both coordinates, shifting
      // each sample diagonally.
      double noise = rand.nextDouble();
      double cosTheta = Math.cos(theta);
      double sinTheta = Math.sin(theta);

      // Semi-axes 1 / sqrt(0.1), about 3.162, and 1 / sqrt(0.5), about 1.414.
      ptData2D.data[cpt][0] = (1.0 / Math.sqrt(coeffsA[3])) * cosTheta + 0.25 * noise;
      ptData2D.data[cpt][1] = (1.0 / Math.sqrt(coeffsA[5])) * sinTheta + 0.25 * noise;

      double optA = ptData2D.data[cpt][0];
      double optB = ptData2D.data[cpt][1];

      ptData2D.data[cpt][0] = cosGamma * optA + sinGamma * optB + t.data[0][0];
      ptData2D.data[cpt][1] = -sinGamma * optA + cosGamma * optB + t.data[1][0];

      // The x and y factors are swapped relative to the point coordinates. The vector is then
      // normalised to unit length below.
      normalData2D.data[cpt][0] = (1.0 / Math.sqrt(coeffsA[5])) * Math.cos(theta);
      normalData2D.data[cpt][1] = (1.0 / Math.sqrt(coeffsA[3])) * Math.sin(theta);

      optA = normalData2D.data[cpt][0];
      optB = normalData2D.data[cpt][1];

      double kVal = Math.sqrt(optA * optA + optB * optB);

      normalData2D.data[cpt][0] *= 1.0 / kVal;
      normalData2D.data[cpt][1] *= 1.0 / kVal;

      optA = normalData2D.data[cpt][0];
      optB = normalData2D.data[cpt][1];

      // Normals get only the rotation, with no translation.
      normalData2D.data[cpt][0] = cosGamma * optA + sinGamma * optB;
      normalData2D.data[cpt][1] = -sinGamma * optA + cosGamma * optB;

      cpt++;

      theta += 0.01;
    }

    PointToSurfaceRegistration ptMatcher = new PointToSurfaceRegistration();

    // 2D test

    Matrix T = null;
    int MAXITER = 20;
    double TOLERANCE = 0.000001;

    // test 1 - point to surface
    T =
            ptMatcher.registerPointSetToImplicitPolynomialSurface(ptData2D, ipA, MAXITER, TOLERANCE,
                    2);
    System.out.println("T_LevenbergMarquardt = [" + T + "]");
    T =
            ptMatcher.registerPointSetToImplicitPolynomialSurface(ptData2D, ipA, MAXITER, TOLERANCE,
                    1);
    System.out.println("T_GaussNewton = [" + T + "]");

    // test 2 - point-normal to surface
    T =
            ptMatcher.registerPointSetToImplicitPolynomialSurface(ptData2D, normalData2D, ipA, MAXITER,
                    TOLERANCE, 0);
    System.out.println("T = [" + T + "]");

  }

  /**
   * Registers a point set to an implicit polynomial surface by minimizing the algebraic
   * distance of the transformed points.
   *
   * minType selects gradient descent, Gauss-Newton or Levenberg-Marquardt updates.
   */

  public Matrix registerPointSetToImplicitPolynomialSurface(Matrix dataPoints,
          ImplicitPolynomial surface, int MAXITER, double TOLERANCE, int minType) {

    boolean optVerbose = false;

    double numpts = dataPoints.getRows();
    double EPSILON = 0.1; // rate parameter for gradient descent method
    double LAMBDA = 1.0; // modifier parameter for Levenberg-Marquardt algorithm
    double LAMBDA_PREV = 1.0; // modifier parameter for Levenberg-Marquardt algorithm

    int ndim = surface.getDimension();
    Matrix pt = new Matrix(ndim, 1);

    Matrix originalPt = new Matrix(ndim, 1);

    Matrix polynomialGradient = new Matrix(ndim, 1);

    // rigid transformation parameter
    int tdim = 0;
    if (ndim == 2) {
      tdim = 3;
    } else {
      tdim = 6;
    }

    Matrix g = new Matrix(tdim, 1); // initial guess for the transformation matrix
    g.clear(); // no transformation to begin with
    // The same nonzero seed for the third state entry in 3D.
    if (ndim == 3) {
      g.data[2][0] = 1.0 / 360.0;
    }

    // transformedPoints used for target points only
    Matrix transformedDataMatrix = new Matrix(dataPoints);

    Matrix normalizationTransform = null;

    ImplicitPolynomial normalizedIP = null;

    // No normalization: the identity keeps data[0][0] at 1.
    normalizedIP = surface;
    normalizationTransform = Matrix.Identity(ndim + 1);

    for (int i = 0; i < ndim; i++) {
      normalizationTransform.data[i][ndim] = 0.0;
    }

    Matrix dataCenter = new Matrix(ndim, 1);
    for (int i = 0; i < numpts; i++) {
      for (int j = 0; j < ndim; j++) {
        dataCenter.data[j][0] += dataPoints.data[i][j];
      }
    }

    dataCenter = dataCenter.scale(1.0 / dataPoints.getRows());
    double distToCenter =
            Math.sqrt(Matrix.multiply(dataCenter.transpose(), dataCenter).data[0][0]);

    Matrix xHomogeneous = new Matrix(ndim + 1, 1);
    Matrix xprimeHomogeneous = new Matrix(ndim + 1, 1);

    my_IP2D = new ImplicitPolynomial2D(normalizedIP);
    newcurve.addImplicitPolynomial2D(my_IP2D);

    Matrix deltaTSum = new Matrix(tdim, 1);

    Matrix T = null;
    Matrix gtest = null;
    Matrix Hessian = null;
    Matrix sumHessian = new Matrix(tdim, tdim);
    Matrix modifier = null;

    // compute derivatives of implicit polynomial
    ImplicitPolynomial[] gradientIPs = new ImplicitPolynomial[ndim];
    ImplicitPolynomial[][] hessianIPs = new ImplicitPolynomial[ndim][ndim];

    for (int i = 0; i < ndim; i++) {
      gradientIPs[i] = normalizedIP.computeSymbolicDerivative(i);
    }

    for (int i = 0; i < ndim; i++) {
      for (int j = 0; j < ndim; j++) {
        hessianIPs[i][j] = gradientIPs[i].computeSymbolicDerivative(j);
        if (optVerbose) {
          System.out.println("hessian[" + i + "][" + j + "] = " + hessianIPs[i][j]);
        }
      }
    }

    // The modifier is sized to the state vector, but it is never added to the Hessian in this
    // overload.
    if (ndim == 2) {
      modifier = Matrix.Identity(3);
    } else {
      modifier = Matrix.Identity(6);
    }

    double ftotal = 0.0, ftotal_prev = 0.0, ftol = 0.0;

    // multiply Levenberg-Marquardt modifier weight by LAMBDA
    modifier = modifier.scale(LAMBDA);

    deltaTSum.clear(); // deltaTSum stores the accumulated update of the transformation parameters

    for (int kk = 0; kk < MAXITER; kk++) {

      // 1. update transformation parameters

      T = KalmanFilter.convertStateVectorToMatrixTransform(ndim, g);

      if (minType != GRADIENT_DESCENT) {
        LAMBDA_PREV = LAMBDA;
        // ftotal_prev holds the lowest error seen so far.
        if (ftotal < ftotal_prev) {
          ftotal_prev = ftotal;
        }
      } else {
        ftotal_prev = ftotal;
      }

      ftotal = 0.0; // an estimate for the residuals of the sum of all vector distances

      // 2. transform input points and compare with transformed 2D curve

      for (int i = 0; i < numpts; i++) {

        for (int j = 0; j < ndim; j++) {
          xHomogeneous.data[j][0] = (normalizationTransform.data[0][0] * dataPoints.data[i][j]);
        }
        // The homogeneous 1 brings in T's translation column.
        xHomogeneous.data[ndim][0] = 1;

        xprimeHomogeneous = Matrix.multiply(T, xHomogeneous);

        for (int j = 0; j < ndim; j++) {
          transformedDataMatrix.data[i][j] = xprimeHomogeneous.data[j][0];
          pt.data[j][0] = transformedDataMatrix.data[i][j];
        }

        double algebraicDistance = normalizedIP.evaluate(pt);
        ftotal += (algebraicDistance * algebraicDistance);

      }

      // 3. update step size of optimization algorithm

      if (kk == 0) {
        // The first-pass ftol of 1 prevents an immediate return.
        ftol = 1.0;
      } else {
        ftol = ftotal_prev - ftotal;
      }
      if (kk == 0) {
        ftotal_prev = ftotal;
      }

      if (minType == LEVENBERG_MARQUARDT) {

        // Convergence is only tested after an improvement, so a rising error runs until MAXITER.
        if (ftol > 0) {

          LAMBDA = LAMBDA / 5.0;

          if (ftol < TOLERANCE) {
            System.out
                    .println("PointToSurfaceRegistration::Converged to solution within tolerance specfied.");
            return T;
          }

        } else {
          if (kk != 0) {
            LAMBDA = LAMBDA * 10.0;
            ftotal = ftotal_prev;

            // Rolls back the previous step, which deltaTSum still holds.
            g = Matrix.sub(g, deltaTSum);

            T = KalmanFilter.convertStateVectorToMatrixTransform(ndim, g);

            // Retransforms all points at the restored state before the step is recomputed.
            for (int i = 0; i < numpts; i++) {

              for (int j = 0; j < ndim; j++) {
                xHomogeneous.data[j][0] =
                        (normalizationTransform.data[0][0] * dataPoints.data[i][j]);
              }
              xHomogeneous.data[ndim][0] = 1;

              xprimeHomogeneous = Matrix.multiply(T, xHomogeneous);

              for (int j = 0; j < ndim; j++) {
                transformedDataMatrix.data[i][j] = xprimeHomogeneous.data[j][0];
              }
            }
          }
        }

        modifier = modifier.scale(LAMBDA / LAMBDA_PREV);

      } else {
        if (Math.abs(ftol) < TOLERANCE) {
          System.out
                  .println("PointToSurfaceRegistration::Converged to solution within tolerance specfied.");
          return T;
        }
      }

      System.out.println("ftol = " + ftol);
      System.out.println("ftotal = " + ftotal);
      System.out.println("LAMBDA = " + LAMBDA);

      if (optVerbose) {
        System.out.println("LAMBDA = " + LAMBDA);
        System.out.println("ftotal = " + ftotal);
        System.out.println("ftotal_prev = " + ftotal_prev);
        System.out.println("ftol = " + ftol);
      }

      deltaTSum.clear();
      sumHessian.clear();

      for (int i = 0; i < numpts; i++) {

        for (int j = 0; j < ndim; j++) {
          pt.data[j][0] = transformedDataMatrix.data[i][j];
        }

        for (int j = 0; j < ndim; j++) {
          originalPt.data[j][0] = normalizationTransform.data[0][0] * dataPoints.data[i][j];
        }

        for (int j = 0; j < ndim; j++) {
          polynomialGradient.data[j][0] = gradientIPs[j].evaluate(pt);
        }
        double algebraicDistance = normalizedIP.evaluate(pt);
        double f_sq = algebraicDistance * algebraicDistance;
        // 5. compute the partial derivative for the current point wrt. the transformation parameters

        // dF(X)/dpi = 2 * f(X) * dF(x)/dpi ;

        // which is the 2 * f(X) put on the right hand side * the partial derivative of the rigid
        // transformation

        Matrix transformationJacobian = KalmanFilter.computeJacobian(ndim, originalPt, g);

        if (optVerbose) {
          System.out.println("x = [" + pt + "]");
          System.out.println("|x| = " + Matrix.multiply(pt.transpose(), pt).data[0][0]);
          System.out.println("f(x) = " + algebraicDistance + " f(x)^2 = " + f_sq);
        }

        Matrix grad = null;
        Matrix deltaT = null;

        if (minType == GRADIENT_DESCENT) {
          grad = polynomialGradient.scale(-1 * EPSILON * algebraicDistance);
          deltaT = Matrix.multiply(transformationJacobian.transpose(), grad);
          deltaT = deltaT.scale(1.0 / numpts);
        } else {
          Hessian = Matrix.multiply(transformationJacobian.transpose(), transformationJacobian);
          if (minType == GAUSS_NEWTON) {
            grad = polynomialGradient.scale(-1.0 * algebraicDistance);
          } else if (minType == LEVENBERG_MARQUARDT) {
            // Levenberg-Marquardt damping divides the right-hand side by LAMBDA.
            grad = polynomialGradient.scale(-(1.0 / LAMBDA) * algebraicDistance);
          }

          deltaT = Matrix.multiply(transformationJacobian.transpose(), grad);

          sumHessian.add(Hessian);

          if (optVerbose) {
            System.out.println("Hessian = [" + Hessian + "]");
            System.out.println("sumHessian = [" + sumHessian + "]");
          }
        }
        if (optVerbose) {
          System.out.println("polynomialGradient = [" + polynomialGradient + "]");
          System.out.println("grad = [" + grad + "]");
          System.out.println("transformationJacobian = [" + transformationJacobian + "]");
          System.out.println("delta = [" + deltaT + "]");
        }

        deltaTSum.add(deltaT);
      }

      // One solve with J^T J summed over all points.
      if (minType != GRADIENT_DESCENT) {
        // solve with the inverse of the accumulated Hessian
        Matrix isumHessian = sumHessian.invert();
        deltaTSum = Matrix.multiply(isumHessian, deltaTSum);
        if (optVerbose) {
          System.out.println("sumHessian = [" + sumHessian + "]");
        }
      }

      g = Matrix.add(g, deltaTSum);

      if (optVerbose) {
        System.out.println("deltaTSum = [" + deltaTSum + "]");
      }
      System.out.println("ftotal = " + ftotal);

      // Redraws every pass, so for ndim 2 the display tracks the fit.
      plotData2D(transformedDataMatrix, null, normalizedIP);
    }

    // Returns the transform from the start of the final pass.
    return T;
  }
}
