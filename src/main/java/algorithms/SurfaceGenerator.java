/*
 * Builds Java 3D scene branches that show a surface of revolution made from a 2D implicit profile
 * curve. The two sweep overloads take the profile's precomputed zero points, rotate each one in
 * `steps` equal angle increments, and store the result as a point cloud in a DynamicShape3D under
 * a new BranchGroup. The Curve2D sweep also orients and places the sweep with a transform built
 * from axisdir and axispt and attaches a rotated normal to each point. The bounds overload reads
 * the profile's coefficients and passes a copy of it to AxisEstimator, but adds only a bare shape
 * to its group. Each overload can return null, so callers must check before adding the result to a
 * scene.
 */
package algorithms;

import datastructures.Curve2D;
import datastructures.j3d.surface.DynamicShape3D;

import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.ImplicitPolynomial;
import math.ImplicitPolynomial2D;

public class SurfaceGenerator 
{


    
    /**
     * Sweeps the profile about the world z axis, using each profile x as the radius and each
     * profile y as the height, and returns a group holding the point cloud.
     */
    public BranchGroup generateSymmetricSurface(ImplicitPolynomial2D profilecurve, 
                                          Point3d axispt, 
                                          Vector3d axisdir, 
                                          double thetasweep,
                                          int steps)
    {
      BranchGroup shapeBG = null;
      Shape3D rotSurf = null;

      // Get the zero locations from the curve, make sure they exist
      Vector points = profilecurve.getZeros(0);
      // A null list means the zeros were never computed; fewer than five points is rejected with
      // the same message.
      if (points == null) {
        System.out.println("Zeros not computed for polynomial -- cannot generate surface.");
        return null;
      }
      else if (points.size() < 5) {
        System.out.println("Zeros not computed for polynomial -- cannot generate surface.");
        return null;
      }
      shapeBG = new BranchGroup();
      
      // Create the shape to hold the surface points
      rotSurf = new DynamicShape3D();
      Point2d[] pts = new Point2d[points.size()];
      // copyInto needs every element to be a Point2d, or it throws ArrayStoreException.
      points.copyInto(pts);
      
      // For example, a sweep of 2π in 4 steps gives angles 0, π/2, π and 3π/2, so the final angle
      // thetasweep itself is never sampled.
      double delta_theta = thetasweep/(double)steps;
      int stepnum = 0;
      // Create an array of coordinates to hold the new points
      Point3d[] coordinates = new Point3d[steps * pts.length];

      // With this flag false, no normals are read and the PointArray below holds coordinates only.
      boolean splitNormals = false;
      Vector2d[] normals2D = null;
      Vector3f[] normals = null;

      if (splitNormals) {
        normals = new Vector3f[steps * pts.length];
        normals2D = profilecurve.ComputeIPNormals(0);
      }

      // The loop is bounded by stepnum rather than theta, so rounding in the summed angle cannot
      // add or drop a ring.
      for (double theta = 0.0; stepnum < steps; theta = theta + delta_theta)
      {
        double costheta = Math.cos(theta);
        double sintheta = Math.sin(theta);
        for (int i = 0; i < pts.length; i++)
        {
          Point3d pt3 = new Point3d();
          pt3.x = pts[i].x * costheta;
          pt3.y = pts[i].x * sintheta;
          pt3.z = pts[i].y;
          // Points are stored ring by ring; with 10 profile points, point 3 of step 2 lands at
          // index 23.
          coordinates[stepnum*pts.length + i] = pt3;
          if (splitNormals) {
            Vector3f nrml3 = new Vector3f();
            nrml3.x = (float)(normals2D[i].x * costheta);
            nrml3.y = (float)(normals2D[i].x * sintheta);
            nrml3.z = (float)(normals2D[i].y);
            normals[stepnum*pts.length + i] = nrml3;
          }
        }
        stepnum++;
      }

      PointArray npts = null;
      if (splitNormals) {
        npts = new PointArray(coordinates.length, GeometryArray.COORDINATES | GeometryArray.NORMALS);

      }
      else
      {
        npts = new PointArray(coordinates.length, GeometryArray.COORDINATES);
      }

      // The array length equals the vertex count, so every vertex is filled from index 0.
      npts.setCoordinates(0,coordinates);

      if (splitNormals) {
        npts.setNormals(0, normals);
      }

      // Java 3D only accepts capability bits before the geometry goes live, so these must be set
      // here for later picking and reading.
      npts.setCapability(PointArray.ALLOW_INTERSECT);
      npts.setCapability(PointArray.ALLOW_FORMAT_READ);
      npts.setCapability(PointArray.ALLOW_COUNT_READ);
      npts.setCapability(PointArray.ALLOW_COORDINATE_READ);

      if (splitNormals) {
        npts.setCapability(PointArray.ALLOW_NORMAL_READ);
        npts.setCapability(PointArray.ALLOW_NORMAL_WRITE);
      }

      rotSurf.setGeometry(npts);      

      // Set up the appearance informtion for the surface
      Appearance appearance = new Appearance();

      // One-pixel points whose size can still be read and changed after the shape is live.
      PointAttributes pta = new PointAttributes();
      pta.setPointSize(1.0f);
      pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
      pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
      appearance.setPointAttributes(pta);

      rotSurf.setAppearance(appearance);
      
      // Allow the display & styling of the shape to be changed
      rotSurf.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
      rotSurf.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);


      // Allow the object geometry to be changed
      rotSurf.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
      rotSurf.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

      // Lets code query the shape's local-to-world transform once it is in a live scene.
      rotSurf.setCapability(Shape3D.ALLOW_LOCAL_TO_VWORLD_READ);
      
      shapeBG.addChild(rotSurf);
      return shapeBG;
    }


    /**
     * Same sweep as above, but the result is rotated so the sweep axis follows axisdir, moved to
     * axispt, and given per-point normals.
     */
    public BranchGroup generateSymmetricSurface(Curve2D profilecurve, 
                                                Point3d axispt, 
                                                Vector3d axisdir, 
                                                double thetasweep,
                                                int steps)
    {
      Vector polys = profilecurve.getPolynomials();
      // Only the first polynomial of the curve is used; an empty list or a non-2D polynomial
      // throws here.
      ImplicitPolynomial2D profileIP = (ImplicitPolynomial2D)polys.elementAt(0);
      BranchGroup shapeBG = null;
      Shape3D rotSurf = null;

      // Get the zero locations from the curve, make sure they exist
      Vector points = profileIP.getZeros(0);
      if (points == null) {
        System.out.println("Zeros not computed for polynomial -- cannot generate surface.");
        return null;
      }
      else if (points.size() < 5) {
        System.out.println("Zeros not computed for polynomial -- cannot generate surface.");
        return null;
      }
      shapeBG = new BranchGroup();

      // Lets children be read, replaced or added and the whole group be detached while it is live.
      shapeBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
      shapeBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
      shapeBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
      shapeBG.setCapability(BranchGroup.ALLOW_LOCAL_TO_VWORLD_READ);
      shapeBG.setCapability(BranchGroup.ALLOW_DETACH);
      // Create the shape to hold the surface points
      rotSurf = new DynamicShape3D();
      Point2d[] pts = new Point2d[points.size()];
      // Copy all points to pt array
      for (int i = 0; i < pts.length; i++) {
        // Each element is cast, so a list holding anything but Point2d throws ClassCastException.
        pts[i] = new Point2d((Point2d)points.elementAt(i));
      }

      // Here the axis of rotation is rotated to match that requested
      double aphi = Math.acos(axisdir.z);
      // Azimuth of axisdir about z, keeping the sign of its y component.
      double atheta = Math.atan2(axisdir.y, axisdir.x);
      // acos expects a unit axisdir; for axisdir (0,0,1) both angles are 0, the rotation is the
      // identity, and the surface is only moved to axispt.
      Vector3d EulerAng = new Vector3d(0.0, aphi, atheta);
      Transform3D Xform = new Transform3D();
      Xform.setEuler(EulerAng);

      // Now set the translation
      Vector3f trans3d = new Vector3f( (float)axispt.x,
                                       (float)axispt.y,
                                       (float)axispt.z);
      // setEuler resets the non-rotational part of the transform, so the translation must be set
      // after it.
      Xform.setTranslation(trans3d);

      double delta_theta = thetasweep/(double)steps;
      int stepnum = 0;
      // Create an array of coordinates to hold the new points
      Point3d[] coordinates = new Point3d[steps * pts.length];

      // ComputeIPNormals must return at least one normal per zero, in the same order, since
      // normals2D[i] is paired with pts[i].
      boolean splitNormals = true;
      Vector2d[] normals2D = null;
      Vector3f[] normals = null;

      if (splitNormals) {
        normals = new Vector3f[steps * pts.length];
        normals2D = profileIP.ComputeIPNormals(0);
      }

      System.out.println("Generated surface with " + steps * pts.length + " points.");

      for (double theta = 0.0; stepnum < steps; theta = theta + delta_theta)
      {
        double costheta = Math.cos(theta);
        double sintheta = Math.sin(theta);
        for (int i = 0; i < pts.length; i++)
        {
          Point3d pt3 = new Point3d();
          pt3.x = pts[i].x * costheta;
          pt3.y = pts[i].x * sintheta;
          pt3.z = pts[i].y;
          // Transforming a point applies both the rotation and the axispt translation.
          Xform.transform(pt3);
          coordinates[stepnum*pts.length + i] = pt3;
          if (splitNormals) {
            Vector3f nrml3 = new Vector3f();
            nrml3.x = (float)(normals2D[i].x * costheta);
            nrml3.y = (float)(normals2D[i].x * sintheta);
            nrml3.z = (float)(normals2D[i].y);
            // Transforming a vector applies only the rotation, so normals keep their direction but
            // are not moved to axispt.
            Xform.transform(nrml3);
            normals[stepnum*pts.length + i] = nrml3;
          }
        }
        stepnum++;
      }

      PointArray npts = null;
      if (splitNormals) {
        npts = new PointArray(coordinates.length, GeometryArray.COORDINATES | GeometryArray.NORMALS);

      }
      else
      {
        npts = new PointArray(coordinates.length, GeometryArray.COORDINATES);
      }

      npts.setCoordinates(0,coordinates);

      if (splitNormals) {
        npts.setNormals(0, normals);
      }

      npts.setCapability(PointArray.ALLOW_INTERSECT);
      npts.setCapability(PointArray.ALLOW_FORMAT_READ);
      npts.setCapability(PointArray.ALLOW_COUNT_READ);
      npts.setCapability(PointArray.ALLOW_COORDINATE_READ);

      if (splitNormals) {
        npts.setCapability(PointArray.ALLOW_NORMAL_READ);
        npts.setCapability(PointArray.ALLOW_NORMAL_WRITE);
      }

      rotSurf.setGeometry(npts);      

      // Set up the appearance informtion for the surface
      Appearance appearance = new Appearance();

      PointAttributes pta = new PointAttributes();
      pta.setPointSize(1.0f);
      pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
      pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
      appearance.setPointAttributes(pta);

      rotSurf.setAppearance(appearance);
      
      // Allow the display & styling of the shape to be changed
      rotSurf.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
      rotSurf.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);


      // Allow the object geometry to be changed
      rotSurf.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
      rotSurf.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

      rotSurf.setCapability(Shape3D.ALLOW_LOCAL_TO_VWORLD_READ);
      
      shapeBG.addChild(rotSurf);
      return shapeBG;
    }

    /**
     * Takes bounding corners and a profile curve, checks the profile's coefficients, and returns a
     * group with one shape whose geometry and appearance are not set here.
     */
    public BranchGroup generateSymmetricSurface(Curve2D profilecurve,
                                                Point3d axispt,
                                                Vector3d axisdir,
                                                Point3d MaxXYZ,
                                                Point3d MinXYZ)
    {
      Vector polys = profilecurve.getPolynomials();
      ImplicitPolynomial2D profileIP = (ImplicitPolynomial2D)polys.elementAt(0);
      BranchGroup shapeBG = null;
      Shape3D rotSurf = null;
      profileIP.getZeros(0);

      // Get the coefficients, make sure they exist
      double[] coeffs = profileIP.getCoefficients();
      int localdegree = profileIP.getDegree();
      // Number of monomials of three variables up to the given degree; degree 2 gives 3·4·5/6 =
      // 10.
      int num_monom = (localdegree+1)*(localdegree+2)*(localdegree+3)/6;
      if (coeffs == null) {
        System.out.println("Could not get polynomial coefficients -- cannot generate surface.");
        return null;
      }


      // Create the coefficients to represent a surface. computeSymmetric3DCoefficients takes the
      // squared profile, which AxisEstimator builds; it is given a copy, as it changes the one it gets.
      new AxisEstimator().convertProfileCurveToAxiallySymmetricSurface(new ImplicitPolynomial(profileIP));
      

      shapeBG = new BranchGroup();
      shapeBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
      shapeBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
      shapeBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
      shapeBG.setCapability(BranchGroup.ALLOW_LOCAL_TO_VWORLD_READ);
      shapeBG.setCapability(BranchGroup.ALLOW_DETACH);

      // Create the shape to hold the surface
      rotSurf = new DynamicShape3D();

      // Count the monomials of the profile polynomial
      int coeff_num = 0;
      // Counts one term per (j, k) pair, so the total is (d+1)(d+2)/2; degree 2 gives 6.
      for (int j = 0; j <= localdegree; j++) {
        for (int k = 0; k <= j; k++) {
          coeff_num++;
        }
      }

      // The shape is added without geometry, so the group shows nothing until one is set on it.
      shapeBG.addChild(rotSurf);
      return shapeBG;
    }


}
