/*
 * Models a prism whose XY cross-section is a right trapezoid centred on the origin. The bottom
 * edge spans the full deltaX, the top edge spans topDeltaX from the -X side, the -X side is
 * vertical and the slope falls towards +X, and the shape is extruded deltaZ along Z. It reuses
 * RampGroup's extents, scaling and length lookup, and overrides everything that depends on the
 * sloped top. getPrimitive builds and caches the renderable Java3D shape on first use, while
 * generateVertices and generateFaces give a separate triangle mesh of the same geometry. split
 * cuts a slab between two positions and returns a new group whose transform is its offset from
 * this shape's centre.
 */
package seldetro.shapes;

import java.util.HashMap;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import seldetro.j3d.Primitive;
import seldetro.j3d.RampFrustum;

import utils.Java3DUtils;

/**
 * Wrapper around Java3D primitive which stores shape-specific information
 * in addition to shape geometry. A ramp frustum is established by the 
 * following four parameters:
 *  - deltaX 
 *  - deltaY 
 *  - deltaZ 
 *  - topDeltaX
 * @see Primitive
 * @see RampFrustum
 */
public class RampFrustumGroup extends RampGroup
{
   // width of the top face along X
   protected double topDeltaX;
   /**
    * Built lazily by getPrimitive and kept afterwards; nothing here clears it, so later changes to
    * the extents do not reach it.
    */
   private RampFrustum j3dRampFrustum;

   /**
    * Starts from RampGroup's unit extents of 1, with a top half as wide as the bottom.
    */
   public RampFrustumGroup(String name)
   {     
      super(name);
      topDeltaX = 0.5;
   }

   public RampFrustumGroup(double deltaX, double deltaY, double deltaZ, double topDeltaX, String name)
   {
      super(deltaX, deltaY, deltaZ, name);
      this.topDeltaX = topDeltaX;
   }

   @Override
   public Primitive getPrimitive()
   {
      // Built once from the extents current at the first call; each later call returns the same
      // object.
      if (j3dRampFrustum == null) {
         j3dRampFrustum = new RampFrustum((float)deltaX, (float)deltaY, (float)deltaZ, (float)topDeltaX, null);
         Shape3D shapePart = null;
         int partNum = 0;
         // Walks the primitive's parts from index 0 until getShape returns null, applying the
         // standard capabilities to each part and its appearance.
         while((shapePart = j3dRampFrustum.getShape(partNum++)) != null) {
            Java3DUtils.setStandardPermissions(shapePart);
            Java3DUtils.setStandardPermissions(shapePart.getAppearance());
         }         
      }

      return j3dRampFrustum;
   }
   
   @Override
   public HashMap<String,Double> getShapeParams() {
      HashMap<String,Double> shapeParams = super.getShapeParams();
      shapeParams.put("sx", deltaX);
      shapeParams.put("sy", deltaY);
      shapeParams.put("sz", deltaZ);
      // The three extents are already in RampGroup's map, so sxTop is the only key this class
      // adds.
      shapeParams.put("sxTop", topDeltaX);
      return shapeParams;
   }
   
   @Override
   public boolean isSplittable(String dir) {
      // Accepts only the three axis names, matched case-insensitively; any other string returns
      // false.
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
   public PrimitiveGroup split(String dir, double startPos, double endPos, String name) {
      // Positions are distances from this shape's minimum face along dir, so 0..deltaX covers it
      // in X; each new piece is placed by a pure translation from this centre.
      double newLength = endPos - startPos;
      
      Vector3d translation = new Vector3d(0d, 0d, 0d);
      Transform3D trans = new Transform3D();
            
      if (dir.equalsIgnoreCase("X")) {       
         // thresh is the horizontal run of the slope: deltaX 4 and topDeltaX 1 give 3.
         double thresh = deltaX - topDeltaX;
         
         if (startPos == 0) {
            if (endPos <= thresh) {
               // The piece is a RampGroup endPos long whose height scales with endPos/thresh. With
               // deltaX 4, deltaY 2, thresh 3 and endPos 1.5 it is 1 high, offset by x 0.75 - 2 =
               // -1.25 and y 0.5 - 1 = -0.5, against the minimum X and Y faces.
               double splitH = deltaY*endPos/thresh;
               RampGroup rampGroup = new RampGroup(endPos, splitH, deltaZ, name);
               
               translation.x = (endPos/2 - deltaX/2);
               translation.y = (splitH/2 - deltaY/2);
               trans.set(translation);
               rampGroup.setTransform(trans);
               
               return rampGroup;
            }
            else {
               // Example: deltaX 4, topDeltaX 1 and endPos 3.5 give a frustum 3.5 wide with a top
               // of 0.5, shifted -0.25 in X so its -X face stays on the parent's.
               double topDX = endPos - (deltaX - topDeltaX);
               RampFrustumGroup rampFrustumGroup = new RampFrustumGroup(endPos, deltaY, deltaZ, topDX, name);
               
               translation.x = endPos/2 - deltaX/2;
               trans.set(translation);
               rampFrustumGroup.setTransform(trans);
               return rampFrustumGroup;
            }
         }
         else if (startPos >= thresh) {
            double topOffX = topDeltaX - deltaX;
            
            // Only X is offset here. With thresh 3, deltaX 4, startPos 3 and endPos 4, the first
            // argument is 4, newLength is 1 and the X offset is 0 - 0 = 0.
            ParallelepipedGroup newParallelepiped = new ParallelepipedGroup((endPos - (startPos - thresh)), deltaY, deltaZ, newLength, name);               
            
            double ctrOfMass = (startPos - thresh + endPos)/2;
            translation.x = ((startPos - thresh)/2 - (deltaX - endPos)/2);
            trans.set(translation);
            newParallelepiped.setTransform(trans);
            return newParallelepiped;
         }
         else {
            // Ranges that start after 0 but before thresh produce no piece: a message is printed
            // and null is returned.
            System.out.println("Error: Add one more split at Z = " + thresh);
            return null;
         }         
      }
      else if (dir.equalsIgnoreCase("Y")) {
         double ctrOfMass;
         // Width at height s interpolates linearly from deltaX at s = 0 to topDeltaX at s =
         // deltaY. Example: deltaX 4, topDeltaX 2, deltaY 2 and a slice 0..1 give widths 4 and 3.
         double bottomDX = topDeltaX + (deltaX - topDeltaX)*(deltaY - startPos)/deltaY;
         double topDX = topDeltaX + (deltaX - topDeltaX)*(deltaY - endPos)/deltaY;
      

         RampFrustumGroup newRampFrustum = new RampFrustumGroup(bottomDX, newLength, deltaZ, topDX, name);
         ctrOfMass = (startPos + endPos)/2;
         // Aligning the slice's -X face with the parent's keeps the vertical wall continuous; for
         // the example the offsets are x 0 and y 0.5 - 1 = -0.5.
         translation.x = (bottomDX/2 - deltaX/2);
         translation.y = (ctrOfMass - deltaY/2);

         trans.set(translation);

         newRampFrustum.setTransform(trans);
  
         return newRampFrustum;
      } 
      else if (dir.equalsIgnoreCase("Z")) {
         // A Z slice keeps the full cross-section and changes only depth and Z offset: deltaZ 2
         // and range 0..0.5 give depth 0.5 at z -0.75.
         RampFrustumGroup newRampFrustum = new RampFrustumGroup(deltaX, deltaY, newLength, topDeltaX, name);
         double ctrOfMass = (startPos + endPos)/2;
         translation.z = (ctrOfMass - deltaZ/2);
         
         trans.set(translation);
         
         newRampFrustum.setTransform(trans);
         return newRampFrustum;
      }
      else {
         // Unknown directions print a message and fall through to return null.
         System.out.println("Can't split in direction: " + dir);
      }

      return null;
   }
   
   @Override
   public Point3d[] generateVertices() {
      // Indices 0 to 3 go round the face at -Z (bottom-left, bottom-right, right end of the top
      // edge, top-left), and 4 to 7 repeat them at +Z, the order generateFaces indexes into.
      Point3d pts[] = new Point3d[8];
      
      pts[0] = new Point3d(-deltaX/2, -deltaY/2, -deltaZ/2);
      pts[1] = new Point3d( deltaX/2, -deltaY/2, -deltaZ/2);
      pts[2] = new Point3d(-deltaX/2 + topDeltaX,  deltaY/2, -deltaZ/2);
      pts[3] = new Point3d(-deltaX/2,  deltaY/2, -deltaZ/2);
      
      pts[4] = new Point3d(-deltaX/2, -deltaY/2, deltaZ/2);
      pts[5] = new Point3d( deltaX/2, -deltaY/2, deltaZ/2);
      pts[6] = new Point3d(-deltaX/2 + topDeltaX,  deltaY/2, deltaZ/2);
      pts[7] = new Point3d(-deltaX/2,  deltaY/2, deltaZ/2);   
      
      return pts;
   }
   
   @Override
   public Point3i[] generateFaces() {
      // Two triangles per quad face, indexed into generateVertices; the labels name the face each
      // pair covers.
      Point3i tris[] = new Point3i[12];
      
      tris[0] = new Point3i(0, 5, 4);   // Bottom
      tris[1] = new Point3i(5, 0, 1);
            
      tris[2] = new Point3i(1, 6, 5);   // East
      tris[3] = new Point3i(6, 1, 2);
      
      tris[4] = new Point3i(2, 7, 6);  // Top
      tris[5] = new Point3i(7, 2, 3);
      
      tris[6] = new Point3i(3, 4, 7);  // West
      tris[7] = new Point3i(4, 3, 0);
      
      tris[8] = new Point3i(4, 6, 7);   // Front
      tris[9] = new Point3i(6, 4, 5);
      
      tris[10] = new Point3i(1, 3, 2);   // Back
      tris[11] = new Point3i(3, 1, 0);
      
      return tris;   
   }
   
   @Override
   public PrimitiveGroup clone() {
      // The copy gets a fresh identity transform and no cached primitive; only the four extents
      // and the name carry over.
      return new RampFrustumGroup(deltaX, deltaY, deltaZ, topDeltaX, this.getName());
   }
   
   @Override
   public double getVolume() {
      // Trapezoid area times depth: deltaX 4, topDeltaX 2, deltaY 2 and deltaZ 1 give 0.5 × 6 × 2
      // × 1 = 6.
      return 0.5d*(deltaX + topDeltaX)*deltaY*deltaZ;
   }
}
