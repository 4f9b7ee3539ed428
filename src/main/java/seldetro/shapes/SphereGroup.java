/*
 * Models a sphere of radius r centred on the origin. getPrimitive builds and caches a Java3D
 * sphere on first use, getShapeParams and getLength report the radius and the full angle ranges,
 * and split maps a range along R, Theta or Phi onto a smaller sphere or a SphereSectorGroup.
 * generateVertices and generateFaces build a matching latitude-longitude triangle mesh and must be
 * given the same segment count so the face indices fit the vertex array.
 */
package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.Primitive;
import seldetro.j3d.Sphere;

import utils.Java3DUtils;

/**
 * Wrapper around Java3D primitive which stores shape-specific information
 * in addition to shape geometry. A sphere is established by the following parameter:
 *  - r - radius
 * @see Primitive
 * @see Sphere
 * @see SphericalShapeGroup
 */
public class SphereGroup extends SphericalShapeGroup
{
   /**
    * Radius; the extents, the mesh and the volume all derive from it.
    */
   protected double r;
   /**
    * Built on the first getPrimitive call and reused; setScale changes r without clearing it.
    */
   private Sphere j3dSphere;

   public SphereGroup(String name)
   {
      r = 1.0;
      this.setName(name);    
      transform = new Transform3D();
   }

   public SphereGroup(double r, String name)
   {
      this.setName(name);
      this.r = r;
      transform = new Transform3D();
   }

   @Override
   public Primitive getPrimitive()
   {
      if (j3dSphere == null) {
         // The radius is narrowed to float for the primitive; later calls return this same object.
         j3dSphere = new Sphere((float)r, null);
         Shape3D shapePart = null;
         int partNum = 0;
         // Parts are visited from index 0 until getShape returns null.
         while((shapePart = j3dSphere.getShape(partNum++)) != null) {
            Java3DUtils.setStandardPermissions(shapePart);
            Java3DUtils.setStandardPermissions(shapePart.getAppearance());
         }         
      }

      return j3dSphere;
   }   
   
   @Override
   public HashMap<String,Double> getShapeParams() {
      HashMap<String,Double> shapeParams = super.getShapeParams();
      shapeParams.put("r", r);
      return shapeParams;
   }
   
   @Override
   public boolean isSplittable(String dir) {
      if (dir.equalsIgnoreCase("R")) {
         return true;
      }
      
      if (dir.equalsIgnoreCase("Theta")) {
         return true;
      }

      if (dir.equalsIgnoreCase("Phi")) {
         return true;
      }
      
      return false;
   }
   
   @Override
   public double getLength(String dir) {
      // Theta covers a full turn and Phi half a turn, the ranges a split along them spans; any
      // other name prints a message and yields 0.
      if (dir.equalsIgnoreCase("R")) {
         return r;
      }      
      if (dir.equalsIgnoreCase("Theta")) {
         return 2*Math.PI;
      }
      if (dir.equalsIgnoreCase("Phi")) {
         return Math.PI;
      }
      else {
         System.out.println("Can't evaluate length in direction: " + dir);
      }

      return 0;
   }

   @Override
   public void setScale(double scaleFactor) {
      r *= scaleFactor;  
   }
   
   @Override
   public void setScale(Vector3d scaleFactors) {
      // Only the x component is used, keeping the shape a sphere: (2, 3, 4) doubles r.
      r *= scaleFactors.x;       
   }
   
   @Override
   public PrimitiveGroup split(String dir, double startPos, double endPos, String name) {
      // Full angle ranges, passed for whichever angles a split leaves untouched.
      double phiStart = 0, phiEnd = Math.PI;
      double thetaStart = 0, thetaEnd = 2*Math.PI;
            
      if (dir.equalsIgnoreCase("R")) {       
         // A range starting at the centre is a whole smaller sphere of radius endPos; otherwise
         // the sector receives endPos, then startPos, with the full angle ranges.
         if (startPos == 0) {
            SphereGroup newSphere = new SphereGroup(endPos, name);
            return newSphere;
         }
         else {
            SphereSectorGroup newSector = new SphereSectorGroup(endPos, startPos, 
                    thetaStart, thetaEnd, phiStart, phiEnd, name);
            return newSector;
         }
      }
      else if (dir.equalsIgnoreCase("Theta")) {
         // Theta ranges pass r, 0 and the given angles with the full Phi range; no transform is
         // set here.
         SphereSectorGroup newSector = new SphereSectorGroup(r, 0, startPos, endPos, 
                 phiStart, phiEnd, name);
         return newSector;
      } 
      else if (dir.equalsIgnoreCase("Phi")) {
         SphereSectorGroup newSector = new SphereSectorGroup(r, 0, 
                 thetaStart, thetaEnd, startPos, endPos, name);
         Transform3D trans = new Transform3D();
         // The piece is also rotated about Y by startPos radians: range π/4..π/2 turns it by π/4.
         trans.rotY(startPos);
         newSector.setTransform(trans);
         return newSector;
      }
      else {
         System.out.println("Can't split in direction: " + dir);
      }

      return null;
   }

   @Override
   public Point3d[] generateVertices() {      
      // 16 segments around the Y axis, as the cone and cylinder use; generateFaces must use the same N.
      int N = 16;
      return generateVertices(N);
   }

   public Point3d[] generateVertices(int N) {
      // N/2 bands from pole to pole: rings 1..N/2-1 of N points each from the top down at
      // 0..(N/2-1)*N-1, then the top pole and the bottom pole.
      int M = N/2;
      // For N = 16, M is 8, giving 7 rings of 16 points plus two poles, 114 points, with the top
      // pole at 112 and the bottom at 113.
      Point3d[] pts = new Point3d[(M-1)*N + 2];
      for (int j = 1; j < M; j++) {
         // phi runs from π/M to π(M-1)/M, leaving the poles out of the rings; y = r cos phi, so
         // ring 1 is the highest.
         double phi = Math.PI * j / M;
         for (int i = 0; i < N; i++) {
            double theta = 2 * Math.PI * i / N;
            // z = -sin as in the cone's rim, so the faces below wind outwards.
            pts[(j-1)*N + i] = new Point3d(r*Math.sin(phi)*Math.cos(theta), r*Math.cos(phi),
                    -r*Math.sin(phi)*Math.sin(theta));
         }
      }
      pts[(M-1)*N] = new Point3d(0, r, 0);
      pts[(M-1)*N + 1] = new Point3d(0, -r, 0);
      return pts;
   }

   @Override
   public Point3i[] generateFaces() {
      int N = 16;
      return generateFaces(N);
   }

   public Point3i[] generateFaces(int N) {
      // N triangles to each pole and two per segment between neighbouring rings.
      int M = N/2;
      int top = (M-1)*N, bottom = top + 1;
      // Each of the N columns gets one top cap, 2(M-2) band triangles and one bottom cap, 2(M-1)
      // in all: 224 for N = 16. N must be at least 4, since with M = 1 the array is empty yet the
      // loop still writes to it.
      Point3i[] tris = new Point3i[2*N*(M-1)];
      int t = 0;
      for (int i = 0; i < N; i++) {
         // Wrapping the last column back to 0 closes each ring.
         int i1 = (i+1) % N;
         tris[t++] = new Point3i(i, i1, top);
         for (int j = 0; j < M-2; j++) {
            // Ring j+1 lies below ring j, so these two triangles split the quad between them in
            // column i.
            tris[t++] = new Point3i((j+1)*N + i, (j+1)*N + i1, j*N + i1);
            tris[t++] = new Point3i((j+1)*N + i, j*N + i1, j*N + i);
         }
         // The lowest ring is M-2 in zero-based ring order, and its vertex order is reversed from
         // the top cap's.
         tris[t++] = new Point3i((M-2)*N + i1, (M-2)*N + i, bottom);
      }
      return tris;
   }

   @Override
   public PrimitiveGroup clone() {
      // The copy has the same radius and name, a fresh identity transform and no cached primitive.
      return new SphereGroup(r, this.getName());
   }
   
   @Override
   public double getVolume() {
      // r = 3 gives 36π, about 113.1.
      return 4.0/3.0*Math.PI*r*r*r;
   }
}
