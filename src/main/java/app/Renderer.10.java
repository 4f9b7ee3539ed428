package app;
import datastructures.SharpGeometryInfo;
import datastructures.j3d.surface.DynamicShape3D;
import datastructures.listenable.ListenableTransformGroup;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PointArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;
import loaders.dxf.DXFFile;
import loaders.obj.ObjectFile;
import loaders.ply.PLYFile;
import loaders.rad.RadFile;
import loaders.stl.STLFile;
import loaders.vrml.VRML97File;

import seldetro.CacheManager;
import utils.Java3DGeometryUtils;
import utils.Java3DSceneGraphOperator;
import utils.Java3DUtils;

public class Renderer extends Canvas3D
{
   public RendererApplication renderApp;
   public TransformGroup objTrans = new TransformGroup();
   
   private static class ObjectFileMaterial
   {
      public Color3f Ka = null;
      public Color3f Kd = null;
      public Color3f Ks = null;
      public int illum = -1;
      public float Ns = -1;
      public Texture2D t = null;
      public boolean transparent;

      public ObjectFileMaterial()
      {
      }
   }

   /**
    * Turn short surface normals on or off
    * We have to remove the branchgroup, add the shape3d, reattach the branchgroup
    * @param datasets the numbers of the data sets
    */
   public void showNormals(boolean normals_on, int[] datasets)
   {
      BranchGroup bgs[] = new BranchGroup[datasets.length];
      for(int k = 0; k < datasets.length; k++)
      {
         BranchGroup branchParent = searchTree(datasets[k]);
         bgs[k] = branchParent;         
      }
      showNormals(normals_on, bgs);
   }
   
   public void showNormals(boolean normals_on, BranchGroup bgs[])
   {
      Point3d positions[] = new Point3d[bgs.length];
      Point3d boundingBoxMidpoint = new Point3d();
      
      for(int i = 0; i < positions.length; i++)
         positions[i] = new Point3d();
      
      double maxDimension = getObjectScaleAndPosition(bgs,
         positions, boundingBoxMidpoint);

      ShowNormalsOp showNormalsOp = new ShowNormalsOp(maxDimension, normals_on);
      showNormalsOp.executeOnSubtrees(bgs, 4);
   }

   class ShowNormalsOp extends Java3DSceneGraphOperator
   {
      boolean normals_on;
      double maxDimension;

      ShowNormalsOp(double maxDimension, boolean state)
      {
         this.maxDimension = maxDimension;
         setState(state);
      }

      void setState(boolean state)
      {
         normals_on = state;
      }

      public Object execute(Node node)
      {
         if(node instanceof Shape3D)
         {
            Shape3D newshape = (Shape3D) node;
            LineArray lines = null;
            IndexedLineArray ilines = null;
            // Normal ticks are one eightieth of the largest object dimension, so an object 80
            // units across gets ticks 1 unit long.
            double normlength = maxDimension / 80;

            if(normals_on)
            {
               int numpoints = 0;
               GeometryArray geom = (GeometryArray) newshape.getGeometry();
               if(geom instanceof TriangleArray)
               {
                  // numpoints counts primitives, not vertices: 12 triangle vertices give 4, so the
                  // line array built from it below holds 8 vertices.
                  numpoints = geom.getVertexCount() / 3;
               }
               else if(geom instanceof IndexedTriangleArray)
               {
                  numpoints = ((IndexedGeometryArray) geom).getIndexCount() / 3;
               }
               else if(geom instanceof QuadArray)
               {
                  numpoints = geom.getVertexCount() / 4;
               }
               else if(geom instanceof IndexedQuadArray)
               {
                  numpoints = ((IndexedGeometryArray) geom).getIndexCount() / 4;
               }
               else if(geom instanceof PointArray)
               {
                  numpoints = geom.getVertexCount();
               }
               else if(geom instanceof IndexedPointArray)
               {
                  numpoints = ((IndexedGeometryArray) geom).getIndexCount();
               }
               int current_point = 0;

               int current_normal = 0;

               lines = null;
               ilines = null;
               Object userdata = newshape.getUserData();
               SharpGeometryInfo geominfo = null;
               // The instanceof check already rejects null; geominfo is not read again afterwards.
               if(userdata != null && userdata instanceof SharpGeometryInfo)
                  geominfo = (SharpGeometryInfo) userdata;
               Point3d[] coordinates = new Point3d[geom.getVertexCount()];
               Vector3f normals[] = new Vector3f[geom.getVertexCount()];
               for(int j = 0; j < geom.getVertexCount(); j++)
               {
                  coordinates[j] = new Point3d();
                  normals[j] = new Vector3f();
               }
               Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, geom);

               if(geom instanceof PointArray || geom instanceof TriangleArray
                  || geom instanceof QuadArray
                  || (geom instanceof TriangleStripArray && normals_on))
               {
                  lines = new LineArray(numpoints * 2, LineArray.COORDINATES | LineArray.NORMALS);
                  // The loop writes two vertices per coordinate, but the array was sized from
                  // numpoints, so the two counts only agree for point arrays.
                  for(int j = 0; j < coordinates.length; j++)
                  {
                     Point3d normpt = new Point3d(coordinates[j]);
                     normpt.x += normlength * normals[j].x;
                     normpt.y += normlength * normals[j].y;
                     normpt.z += normlength * normals[j].z;

                     lines.setCoordinate(current_point++, coordinates[j]);
                     lines.setCoordinate(current_point++, normpt);

                     lines.setNormal(current_normal++, normals[j]);
                     Vector3f normvec = new Vector3f(normals[j]);
                     lines.setNormal(current_normal++, normvec);
                  }
               }
               // Indexed geometry is handled after the non-indexed case, and the array is sized to
               // two vertices per index, so each index produces one tick from its coordinate along
               // its normal.
               if(geom instanceof IndexedGeometryArray && normals_on)
               {
                  IndexedGeometryArray itris = (IndexedGeometryArray) geom;
                  int[] coordinateIndices = new int[itris.getIndexCount()];
                  int[] normalIndices = new int[itris.getIndexCount()];
                  itris.getCoordinateIndices(0, coordinateIndices);
                  itris.getNormalIndices(0, normalIndices);

                  lines = new LineArray(itris.getIndexCount() * 2, LineArray.COORDINATES | LineArray.NORMALS);
                  for(int j = 0; j < normalIndices.length; j++)
                  {
                     Point3d normpt = new Point3d(coordinates[coordinateIndices[j]]);
                     normpt.x += normlength * normals[normalIndices[j]].x;
                     normpt.y += normlength * normals[normalIndices[j]].y;
                     normpt.z += normlength * normals[normalIndices[j]].z;

                     lines.setCoordinate(current_point++, coordinates[coordinateIndices[j]]);
                     lines.setCoordinate(current_point++, normpt);

                     lines.setNormal(current_normal++, normals[normalIndices[j]]);
                     Vector3f normvec = new Vector3f(normals[normalIndices[j]]);
                     lines.setNormal(current_normal++, normvec);
                  }
               }

               DynamicShape3D lineShape = new DynamicShape3D();
               Java3DUtils.setStandardPermissions(lineShape);
               if(lines != null)
               {
                  // The raw capability bits are set so the line geometry can be read and changed
                  // once it is live.
                  lines.setCapability(18);
                  lines.setCapability(8);
                  lines.setCapability(0);
                  lines.setCapability(4);
                  Java3DUtils.setStandardPermissions(lines);

                  lineShape.setGeometry(lines);
               }

               if(ilines != null)
               {
                  ilines.setCapability(18);
                  ilines.setCapability(8);
                  ilines.setCapability(0);
                  ilines.setCapability(4);

                  lineShape.setGeometry(ilines);
               }
               ObjectFileMaterial objMaterial = new ObjectFileMaterial();
               Material j3dMaterial = new Material();
               Java3DUtils.setStandardPermissions(j3dMaterial);
               Appearance appearance = new Appearance();
               Java3DUtils.setStandardPermissions(appearance);
                          
               objMaterial.Ka = new Color3f(0.4449F, 0.0F, 0.0F);
               objMaterial.Kd = new Color3f(0.7714F, 0.0F, 0.0F);
               objMaterial.Ks = new Color3f(0.8857F, 0.0F, 0.0F);
               objMaterial.Ns = 136.43F;
               objMaterial.illum = 2;
               objMaterial.transparent = false;

               if(objMaterial.Ka != null)
                  j3dMaterial.setAmbientColor(objMaterial.Ka);
               if(objMaterial.Kd != null)
                  j3dMaterial.setDiffuseColor(objMaterial.Kd);
               // Illumination model 1 means no specular term, so the specular colour is forced to
               // black; values of 1 and above turn lighting on, and 0 turns it off.
               if(objMaterial.Ks != null && objMaterial.illum != 1)
                  j3dMaterial.setSpecularColor(objMaterial.Ks);
               else if(objMaterial.illum == 1)
                  j3dMaterial.setSpecularColor(0.0F, 0.0F, 0.0F);

               if(objMaterial.illum >= 1)
                  j3dMaterial.setLightingEnable(true);
               else if(objMaterial.illum == 0)
                  j3dMaterial.setLightingEnable(false);

               if(objMaterial.Ns != -1)
                  j3dMaterial.setShininess(objMaterial.Ns);

               if(objMaterial.transparent)
               {
                  appearance.setTransparencyAttributes(new TransparencyAttributes(1, 0.8f));
               }
               
               appearance.setMaterial(j3dMaterial);
               lineShape.setAppearance(appearance);
                      
               System.out.println("Adding Shape3D to BranchGroup.");
               Group mommy = (Group) newshape.getParent();
               
               // search the parenthood of the Shape3D to find its BranchGroup
               Group daddyBG = (Group) newshape.getParent();
               // The nearest BranchGroup ancestor is detached before children are added beneath
               // it, because a live, compiled scene graph only accepts structural changes on
               // detached subtrees or on groups that have the capability; it is then reattached to
               // its former parent.
               while(daddyBG instanceof BranchGroup == false)
                  daddyBG = (Group) daddyBG.getParent();
               
               Group daddyDaddy = (Group) daddyBG.getParent();
               ((BranchGroup) daddyBG).detach();
               
               BranchGroup lineBG = new BranchGroup();
               Java3DUtils.setStandardPermissions(lineBG);
               // This user-data tag is the only thing the removal branch uses to recognise tick
               // groups, so both branches must use the same string.
               lineBG.setUserData("showNormals()");
               
               lineBG.addChild(lineShape);
               mommy.addChild(lineBG);
               daddyDaddy.addChild(daddyBG);
            }
            else // normals are off...
            {
               // detach and get rid of the lineshape
               Group mommy = (Group) newshape.getParent();
               // Only BranchGroups carrying the tag are detached, which leaves the shape's other
               // siblings in place.
               Enumeration childNodesEnum = mommy.getAllChildren();
               while(childNodesEnum.hasMoreElements())
               {
                  Node childNode = (Node) childNodesEnum.nextElement();
                  if(childNode instanceof BranchGroup)
                  {
                     BranchGroup lineBG = (BranchGroup) childNode;
                     Object userData = lineBG.getUserData();
                     if(userData instanceof String && ((String) userData).equals("showNormals()"))
                        lineBG.detach();
                  }
               }
            }
         }
         return null;
      }
   }


   public void addChild(BranchGroup child)
   {
      addChild(child, objTrans);
   }

   public void addChild(BranchGroup child, javax.media.j3d.Group parent)
   {
      // Each added child is wrapped as BranchGroup, then pickable transform group, then the child,
      // so mouse transforms act on that child alone; renderApp must be set beforehand.
      BranchGroup newgroup = new BranchGroup();
      Java3DUtils.setStandardPermissions(newgroup);
      
      ListenableTransformGroup spinTg = new ListenableTransformGroup();
      spinTg.addListener(renderApp.getMouseTransformAdapter());

      Java3DUtils.setStandardPermissions(spinTg);
      spinTg.setPickable(true);
      Transform3D t3d = new Transform3D();
      t3d.setIdentity();
      t3d.setScale(1.0);
      spinTg.setTransform(t3d);
      spinTg.addChild(child);
      newgroup.addChild(spinTg);
      parent.addChild(newgroup);
   }
   
   
   
   public void Save_Object_DataSet(int setnum, boolean transformed, FileOutputStream fos, String delim,
      int filetype, String filename) throws IOException
   {
      BranchGroup branchParent = searchTree(setnum);
      saveShape3Ds(branchParent, transformed, fos, delim, filetype, filename);
      
      // For the radiance file type the material file name is derived here but not used;
      // saveShape3Ds has already closed the streams by this point.
      if(filetype == 6)
      {
         int extIndex = filename.lastIndexOf(".");
         if(extIndex == -1)
            extIndex = filename.length();

         String filenameBase = filename.substring(0, extIndex);
         String matfilename = filenameBase + ".radmtl";
      }
   }

   
   public static void saveShape3Ds(BranchGroup branchParent, boolean transformed, FileOutputStream fos, String delim, int filetype,
      String filename) throws IOException
   {
      Transform3D tVal = new Transform3D();
      branchParent.getLocalToVworld(tVal);
      SaveSubtreeObjectsOp saveOp = new SaveSubtreeObjectsOp(transformed, tVal, fos, delim, filetype, filename);
      // The second argument is passed straight through to the scene-graph operator; the same value
      // is used in showNormals.
      saveOp.executeOnSubtree(branchParent, 4);

      // close streams
      fos.close();
      // The material stream is static and is closed here only if a material was actually written
      // during this save.
      if(SaveSubtreeObjectsOp.fosmtl != null)
         SaveSubtreeObjectsOp.fosmtl.close();
   }
   

   
   
   public static class SaveSubtreeObjectsOp extends Java3DSceneGraphOperator
   {
      boolean transformFlag = false;
      static Transform3D tVal = null;
      FileOutputStream fos;
      static FileOutputStream fosmtl;
      String delim;
      int filetype;
      static String filename;
      static String filenameBase;
      static int materialIndex = 0;
      static int imageIndex = 0;
      static int geometryIndex = 0;
      
      SaveSubtreeObjectsOp(boolean state, Transform3D trVal, FileOutputStream fos, String delim, int filetype, String ifilename)
      {
         this.fos = fos;
         this.delim = delim;
         this.filetype = filetype;
         // The root transform is copied before inverting so the caller's Transform3D is left
         // unchanged; the inverse is stored statically and shared by every shape visited in this
         // save.
         tVal = new Transform3D(trVal);
         tVal.invert();
         setState(state);
         
         // Object-file vertex, normal and texture indices are global and start at 1, so each new
         // save must reset them before any geometry is written or the face indices would continue
         // from a previous export.
         ObjectFile.global_CoordinateIndex = 1;
         ObjectFile.global_NormalIndex = 1;
         ObjectFile.global_TextureIndex = 1;
         
         filename = ifilename;
         // With no "." in the name the whole name becomes the base, so "scene" gives the base
         // "scene" and the material file "scene.mtl".
         int extIndex = filename.lastIndexOf(".");
         if(extIndex == -1)
            extIndex = filename.length();

         filenameBase = filename.substring(0, extIndex);
         
         // The material stream, counters and file base are static, so constructing a new operator
         // resets them for this save; two saves running at once would share and overwrite this
         // state.
         fosmtl = null;
         geometryIndex = 0;
         imageIndex = 0;
         materialIndex = 0;
      }
      
      final void setState(boolean state)
      {
         transformFlag = state;
      }     
     
      public Object execute(Node node)
      {
         if(node instanceof Shape3D)
         {
            Shape3D shape = (Shape3D) node;
            try{ saveShape3D(shape, transformFlag, fos, delim, filetype); }
            catch(Exception e) { throw new Error("Error saving Shape3D", e); }            
         }
         return null;
      }
      
      public static void saveShape3D(Shape3D shape, boolean transformed, FileOutputStream fos, String delim, int filetype) throws IOException
      {
         Enumeration<Geometry> geomEnum = shape.getAllGeometries();
         // This list only spans one shape, so an appearance shared by several shapes has its
         // material written again for each of them.
         ArrayList<Appearance> written = new ArrayList<Appearance>(1);
         
         for(int i = 0; geomEnum.hasMoreElements(); i++)
         {
            Geometry geom = geomEnum.nextElement();
            Transform3D totalXForm = new Transform3D();
            shape.getLocalToVworld(totalXForm);
            if(!transformed)
            {
               totalXForm.mul(tVal, totalXForm);
            }

            if(filetype == 0)
            {
               Appearance appearance = shape.getAppearance();
               String mtlString = null;
               // The appearance is swapped for its cached instance so that the hash and the
               // contains() check both work on the same object.
               appearance = CacheManager.putAppearance(appearance);
               // The material name is the absolute value of the cached appearance hash, so
               // appearances that the cache treats as equal share a single material name.
               String materialName = "" + Math.abs(CacheManager.getAppearanceHash(appearance).intValue());
               if(!written.contains(appearance))
               {
                  // The material file is opened lazily on the first material and then reused for
                  // the rest of the save; saveShape3Ds closes it afterwards.
                  if(fosmtl == null)
                     fosmtl = new FileOutputStream(filenameBase + ".mtl");

                  // make sure that the texture's filepath is set correctly (ie, relative to the Object file's directory)
                  int stripPos = filenameBase.lastIndexOf(File.separatorChar);
                  String pathStr = "";
                  if(stripPos > 0)
                     pathStr = filenameBase.substring(0, stripPos + 1);

                  mtlString = ObjectFile.writeObjectFileMaterial(appearance, materialName, imageIndex, filenameBase, fosmtl, pathStr, null);
                  fos.write(("mtllib " + mtlString + "\n").getBytes());
                  written.add(appearance);
               }

               String name = "";
               // Geometry names are built from the parent's user data plus a running index, for
               // example "null_3" when the parent has no user data, so names remain unique within
               // a save.
               if(shape.getParent() != null)
                  name += shape.getParent().getUserData();

               ObjectFile.saveGeometry(geom, materialName, name + "_" + geometryIndex, totalXForm, true, fos);

               geometryIndex++;
               // The image index only advances for textured appearances, so texture image files
               // are numbered consecutively.
               Texture2D texture = (Texture2D) appearance.getTexture();
               if(texture != null)
                  imageIndex++;
            }
            else if(filetype == 6)
            {
               Appearance appearance = shape.getAppearance();
               String mtlString = null;
               appearance = CacheManager.putAppearance(appearance);
               String materialName = "" + Math.abs(CacheManager.getAppearanceHash(appearance).intValue());
               if(!written.contains(appearance))
               {
                  if(fosmtl == null)
                     fosmtl = new FileOutputStream(filenameBase + ".radmtl");

                  mtlString = RadFile.writeMaterial(appearance, materialName, imageIndex, filenameBase, fosmtl, null, null);
                  written.add(appearance);
               }

               String name = "";
               if(shape.getParent() != null)
                  name += shape.getParent().getUserData();

               RadFile.saveGeometry(geom, materialName, name + "_" + geometryIndex, totalXForm, true, fos);

               geometryIndex++;
               Texture2D texture = (Texture2D) appearance.getTexture();
               if(texture != null)
                  imageIndex++;
            }               
            else if(filetype == 1)
            {
               VRML97File.saveGeometry(geom, i, totalXForm, true, fos);
            }
            else if(filetype == 2)
            {
               // Closing the DataOutputStream also closes fos, so after the first geometry is
               // written, later writes to the same stream fail.
               DataOutputStream dos = new DataOutputStream(fos);
               STLFile.saveGeometry(geom, i, totalXForm, true, dos);
               dos.close();
            }
            else if(filetype == 3)
            {
               DXFFile.saveGeometry(geom, i, totalXForm, true, fos);
            }
            else if(filetype == 4)
            {
               PLYFile.saveGeometry(geom, i, totalXForm, true, fos);
            }
            else
               ObjectFile.saveGeometry(geom, "" + i, totalXForm, true, fos);
         }
      } // saveShape3D
   }
   
   
   public static void Save_Object_DataSet(Vector shapeVector, boolean transformed, 
      FileOutputStream fos, String delim, int filetype) throws IOException
   {
      // This overload writes one geometry per shape and numbers the pieces by their position in
      // the vector; every element has to be a Shape3D holding a GeometryArray.
      ObjectFile.global_CoordinateIndex = 1;
      ObjectFile.global_NormalIndex = 1;
      ObjectFile.global_TextureIndex = 1;
      Shape3D shape = null;
      Appearance appearance = null;
      
      for(int i = 0; i < shapeVector.size(); i++)
      {
         shape = (Shape3D) shapeVector.elementAt(i); 
         GeometryArray geom = (GeometryArray) shape.getGeometry();
         Transform3D totalXForm = new Transform3D();
         shape.getLocalToVworld(totalXForm);
         appearance = shape.getAppearance();
         Object userData = shape.getUserData();

         String XStr = new String(geom.getClass().toString());
         System.out.println("Class of geom being saved is " + XStr + "transformed = " + transformed + " transform = " + totalXForm);
         if(filetype == 0)
            ObjectFile.saveGeometry(geom, "" + i, totalXForm, transformed, fos);
         else if(filetype == 1)
            VRML97File.saveGeometry(geom, i, totalXForm, transformed, fos);
         else if(filetype == 2)
         {
            DataOutputStream dos = new DataOutputStream(fos);
            STLFile.saveGeometry(geom, i, totalXForm, transformed, dos);
            dos.close();
         }
         else if(filetype == 3)
            DXFFile.saveGeometry(geom, i, totalXForm, transformed, fos);
         else if(filetype == 4)
            PLYFile.saveGeometry(geom, i, totalXForm, transformed, fos);
         else
            ObjectFile.saveGeometry(geom, "" + i, totalXForm, transformed, fos);
      }  
      
      // close stream
      fos.close();
   }
}
