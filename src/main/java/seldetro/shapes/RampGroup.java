/*
 * Models a right-triangular prism centred on the origin. In the XY plane the legs run deltaX along
 * the bottom and deltaY up the -X side, the hypotenuse joins the +X bottom corner to the -X top
 * corner, and the triangle is extruded deltaZ along Z. The three extents, held in fields
 * RampFrustumGroup also uses, drive every computation: lazy construction of the Java3D primitive,
 * the parameter map, length queries, scaling, the triangle mesh and the volume. split turns a
 * range along one axis into a smaller ramp or a frustum, each positioned by a transform relative
 * to this shape's centre.
 */
package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.Primitive;
import seldetro.j3d.Ramp;

import utils.Java3DUtils;

/**
 * Wrapper around Java3D primitive which stores shape-specific information
 * in addition to shape geometry.
 * @see Primitive
 * @see ParallelepipedGroup
 * @see RampFrustumGroup
 * @see Ramp
 */
public class RampGroup extends CartesianShapeGroup
{
   /**
    * Full extents along each axis; the shape spans -delta/2 to +delta/2 on each, so the height of
    * the slope at distance s from the -X face is deltaY*(deltaX - s)/deltaX.
    */
   protected double deltaX, deltaY, deltaZ; 
   /**
    * Built on the first getPrimitive call and reused; the scaling methods change the extents
    * without clearing it.
    */
   private Ramp j3dRamp;

   /**
    * Unit extents; as in the other constructors, the inherited transform starts as an identity
    * Transform3D.
    */
   public RampGroup(String name) {
      deltaZ = 1.0;
      deltaY = 1.0;
      deltaX = 1.0;

      this.setName(name);    
      transform = new Transform3D();
   }
   
   public RampGroup(double delta, String name) {
      deltaZ = delta;
      deltaY = delta;
      deltaX = delta;
      
      this.setName(name);
      transform = new Transform3D();
   }
   
   public RampGroup(double deltaX, double deltaY, double deltaZ, String name) {
      this.setName(name);
      this.deltaX = deltaX;
      this.deltaY = deltaY;
      this.deltaZ = deltaZ;
      transform = new Transform3D();
   }

   @Override
   public Primitive getPrimitive() {
      if (j3dRamp == null) {
         // The extents are narrowed to float for the primitive; later calls return this same
         // object.
         j3dRamp = new Ramp((float)deltaX, (float)deltaY, (float)deltaZ, null);
         Shape3D shapePart = null;
         int partNum = 0;
         // Iterates parts from index 0 until getShape returns null, giving each part and its
         // appearance the standard capabilities.
         while((shapePart = j3dRamp.getShape(partNum++)) != null) {
            Java3DUtils.setStandardPermissions(shapePart);
            Java3DUtils.setStandardPermissions(shapePart.getAppearance());
         }
      }
      
      return j3dRamp;
   }

   @Override
   public HashMap<String,Double> getShapeParams() {
      HashMap<String,Double> shapeParams = super.getShapeParams();
      shapeParams.put("sx", deltaX);
      shapeParams.put("sy", deltaY);
      shapeParams.put("sz", deltaZ);
      return shapeParams;
   }
   
   @Override
   public boolean isSplittable(String dir) {
      if (dir.equalsIgnoreCase("X")) {
         return true;
      }
      
      if (dir.equalsIgnoreCase("Y")) {
         return true;
      }

      if (dir.equalsIgnoreCase("Z")) {
         return true;
      }
      
      return false;
   }
 
   @Override
   public double getLength(String dir) {
      // Returns the extent for X, Y or Z, matched case-insensitively; any other name prints a
      // message and yields 0.
      if (dir.equalsIgnoreCase("X")) {
         return deltaX;
      }      
      if (dir.equalsIgnoreCase("Y")) {
         return deltaY;
      }
      if (dir.equalsIgnoreCase("Z")) {
         return deltaZ;
      }
      else {
         System.out.println("Can't evaluate length in direction: " + dir);
      }

      return 0;
   }
   
   @Override
   public void setScale(double scaleFactor) {
      // Multiplies all extents: a factor of 2 turns 1 × 1 × 1 into 2 × 2 × 2.
      deltaX *= scaleFactor;
      deltaY *= scaleFactor;
      deltaZ *= scaleFactor;  
   }
   
   @Override
   public void setScale(Vector3d scaleFactors) {
      // Each axis uses its own component, so (2, 1, 0.5) turns 1 × 1 × 1 into 2 × 1 × 0.5.
      deltaX *= scaleFactors.x;
      deltaY *= scaleFactors.y;
      deltaZ *= scaleFactors.z;       
   }
   
   public void setscaleAbs(double scaleFactorX, double scaleFactorY, double scaleFactorZ) {
      // Adds each argument to its extent rather than multiplying: 1 plus 0.5 gives 1.5, and a
      // negative argument shrinks it.
      deltaX += scaleFactorX;
      deltaY += scaleFactorY;
      deltaZ += scaleFactorZ;       
   }
   
   @Override
   public PrimitiveGroup split(String dir, double startPos, double endPos, String name) {
      // startPos and endPos are distances from the minimum face along dir, so a piece centred at
      // ctrOfMass sits ctrOfMass - delta/2 from this shape's centre.
      double ctrOfMass = (startPos + endPos)/2;
      double newLength = endPos - startPos;
      
      Vector3d translation = new Vector3d(0d, 0d, 0d);
      Transform3D trans = new Transform3D();
            
      if (dir.equalsIgnoreCase("X")) {       
         double newDeltaY;
         // Only a range ending exactly at deltaX reaches the thin tip, so the piece is itself a
         // ramp whose height is the slope's height at startPos. Example: deltaX 4, deltaY 2 and
         // range 3..4 give a 1 × 0.5 ramp offset by (1.5, -0.75).
         if (endPos == deltaX) {
            newDeltaY = deltaY*(deltaX - startPos)/deltaX;
            
            RampGroup newRampGroup = new RampGroup(newLength, newDeltaY, deltaZ, name);
            
            translation.x = ctrOfMass - deltaX/2;
            translation.y = newDeltaY/2 - deltaY/2;
            trans.set(translation);
            newRampGroup.setTransform(trans);
            return newRampGroup;
         }
         else {
            // The piece is built as a frustum standing on its side, then rotated into place
            
            double bottomDeltaX = deltaY*(deltaX - startPos)/deltaX;
            // These are the slope heights at startPos and endPos; the frustum takes them as its
            // bottom and top widths because it is laid on its side. Example: deltaX 4, deltaY 2
            // and range 1..3 give 1.5 and 0.5.
            double topDeltaX = deltaY*(deltaX - endPos)/deltaX;            
            
            RampFrustumGroup newRampFrustum = new RampFrustumGroup(bottomDeltaX, newLength, deltaZ, topDeltaX, name);
            
            // Calculate rotation matrices
            Matrix3d rotation = new Matrix3d();
            // 90 degrees about Z [x' = -y, y' = x, z' = z]
            rotation.m01 = -1.0;
            // A new Matrix3d is all zeros, so the entries set here and on the neighbouring lines
            // make up the whole rotation.
            rotation.m10 = 1.0;
            rotation.m22 = 1.0;
            // Rotate 180 about X
            Matrix3d rx180 = new Matrix3d();
            rx180.m00 = 1.0;
            rx180.m11 = -1.0;
            rx180.m22 = -1.0;
            // mul post-multiplies, so a point is flipped about X first and then turned about Z:
            // (x, y, z) maps to (y, x, -z). The frustum's height axis therefore runs along world X
            // and its width, widest at its base, along world Y, with its flat -X wall becoming the
            // floor.
            rotation.mul(rx180);
            
            translation.x = ctrOfMass - deltaX/2;
            // Offsets for the example: x is 2 - 2 = 0 and y is 0.75 - 1 = -0.25, which puts the
            // rotated piece on the parent's floor.
            translation.y = bottomDeltaX/2 - deltaY/2;
            
            // Setting with scale 1.0 combines the rotation and the translation into one transform.
            trans.set(rotation, translation, 1.0);
            
            newRampFrustum.setTransform(trans);
            return newRampFrustum;
         }
      }
      else if (dir.equalsIgnoreCase("Y")) {
         // Likewise only a range ending exactly at deltaY contains the tip and gives a ramp, whose
         // base is the slope's width at startPos. Example: deltaX 4, deltaY 2 and range 1..2 give
         // a 2 × 1 ramp at offset (-1, 0.5).
         if (endPos == deltaY) {
            double bottomDeltaX = deltaX*(deltaY - startPos)/deltaY;
            
            RampGroup newRampGroup = new RampGroup(bottomDeltaX, newLength, deltaZ, name);
            
            translation.x = bottomDeltaX/2 - deltaX/2;
            translation.y = ctrOfMass - deltaY/2;
            trans.set(translation);
            newRampGroup.setTransform(trans);
            return newRampGroup;
         }
         else {
            double bottomDeltaX = deltaX*(deltaY - startPos)/deltaY;
            // Widths at both cut heights feed an upright frustum that keeps the -X wall; deltaX 4,
            // deltaY 2 and range 0..1 give 4 and 2, at offset (0, -0.5).
            double topDeltaX = deltaX*(deltaY - endPos)/deltaY;            
            
            RampFrustumGroup newRampFrustum = new RampFrustumGroup(bottomDeltaX, newLength, deltaZ, topDeltaX, name);
     
            translation.x = bottomDeltaX/2 - deltaX/2;
            translation.y = ctrOfMass - deltaY/2;
            trans.set(translation);

            newRampFrustum.setTransform(trans);

            return newRampFrustum;
         }
      } 
      else if (dir.equalsIgnoreCase("Z")) {
         // A Z slice keeps the triangle and changes only depth and Z offset.
         RampGroup newRampGroup = new RampGroup(deltaX, deltaY, newLength, name);
         
         translation.z = ctrOfMass - deltaZ/2;
         trans.set(translation);
         
         newRampGroup.setTransform(trans);
         return newRampGroup;
      }
      else {
         // Unknown directions print a message and fall through to return null.
         System.out.println("Can't split in direction: " + dir);
      }

      return null;
   }

   @Override
   public Point3d[] generateVertices() {
      // Index 0 is the right-angle corner, 1 the +X end of the floor and 2 the top of the -X side,
      // all at -Z; 3 to 5 repeat them at +Z.
      Point3d[] pts = new Point3d[6];
       
      pts[0] = new Point3d(-deltaX/2, -deltaY/2, -deltaZ/2);
      pts[1] = new Point3d( deltaX/2, -deltaY/2, -deltaZ/2);
      pts[2] = new Point3d(-deltaX/2,  deltaY/2, -deltaZ/2);
      pts[3] = new Point3d(-deltaX/2, -deltaY/2, deltaZ/2);      
      pts[4] = new Point3d( deltaX/2, -deltaY/2, deltaZ/2);
      pts[5] = new Point3d(-deltaX/2,  deltaY/2, deltaZ/2);     
      
      return pts;
   }

   @Override
   public Point3i[] generateFaces() {
      // One triangle per end cap, then two per rectangular side: floor (0, 1, 3, 4), slope (1, 2,
      // 4, 5) and -X wall (0, 2, 3, 5).
      Point3i tris[] = new Point3i[8];
      
      tris[0] = new Point3i(0, 2, 1);
  
      tris[1] = new Point3i(3, 4, 5);
      
      tris[2] = new Point3i(1, 3, 0);
      tris[3] = new Point3i(3, 1, 4);
      
      tris[4] = new Point3i(2, 4, 1);
      tris[5] = new Point3i(4, 2, 5);
      
      tris[6] = new Point3i(0, 5, 2);
      tris[7] = new Point3i(5, 0, 3);      
      
      return tris;
   }
   
   @Override
   public PrimitiveGroup clone() {
      // The copy starts with an identity transform and no cached primitive.
      return new RampGroup(deltaX, deltaY, deltaZ, this.getName());
   }

   @Override
   public double getVolume() {
      // Half the bounding box: 4 × 2 × 1 gives 4.
      return 0.5d*deltaX*deltaY*deltaZ;
   }
}
