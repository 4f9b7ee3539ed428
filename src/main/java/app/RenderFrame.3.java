package app;
import algorithms.VolumeComputation;

import collision.rapid.RAPIDCollisionInfo;
import collision.rapid.RAPIDCollisionPair;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;
import datastructures.SceneFile;
import datastructures.j3d.surface.DynamicShape3D;
import gui.FancyParamDialog;
import gui.floatJScrollBar;
import java.awt.Color;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionListener;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import seldetro.j3d.bool.BooleanSandbox;

import sculpt.Sculptor;
import utils.Java3DUtils;

/**
 * RenderFrame is the main 3d window of the application.
 * The Java3D universe in which the objects live is managed by the class Renderer.
 * 
 * @see Renderer
 */
public class RenderFrame extends JFrame
        implements
             RendererApplication, TreeSelectionListener,
             ChangeListener {
   Renderer canvas;
   public int objectIndex = 0;
   /** Storage for parameters passed back from interactive dialogs */
   HashMap<String, Object> actionParameterList = new HashMap<>();

   /**
    * Changes the renderered size of the pointset.
    */
   public void changePointSize() {

      // The shared parameter map is reused by every dialog, so it is cleared first to drop keys
      // left by an earlier dialog.
      this.actionParameterList.clear();

      this.actionParameterList.put("pointsize", new Double(1.0));

      FancyParamDialog dialog =
            new FancyParamDialog("Change Rendered Point Size", "Set Pointsize", null, "Cancel");

      dialog.addAnswerListener(new AnswerListener() {
         @Override
         public void yes(AnswerEvent e) {
            System.out.println("Yes");
            // The size is applied only when the user confirms, and it uses the last slider value
            // stored in the map. The selection is read again now, so it applies to whatever is
            // selected at that moment.
            canvas.changePointSize(getSelectedObjectIndices(),
                  ((Double) (actionParameterList.get("pointsize"))).doubleValue());
         }

         @Override
         public void no(AnswerEvent e) {
         }

         @Override
         public void cancel(AnswerEvent e) {
            System.out.println("Cancelled");
         }
      });

      // Judging by the values passed here, the slider array reads as minimum, initial value,
      // maximum and a trailing 0. Here that is a range of 0 to 20, starting at the default size of
      // 1.
      float[] pointSizeParams =
            { 0.0f, (float) ((Double) this.actionParameterList.get("pointsize")).doubleValue(),
                  20.0f, 0.00f };

      AdjustmentListener pointSizeCallback = new AdjustmentListener() {
         @Override
         public void adjustmentValueChanged(AdjustmentEvent e) {
            floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
            double pointSize = (new Float(adjustable.getFloatValue())).floatValue();
            actionParameterList.put("pointsize", new Double(pointSize));
         }
      };
      dialog.addFloatNumericScrollbar(pointSizeParams, pointSizeCallback,
            new Parameter("Pointsize", 8));

      dialog.display();

   }

   /**
    * Changes the material appearance (shininess, specular, emissive and diffuse shade)
    * of the selected objects.
    */
   public void changeAppearance() {

      this.actionParameterList.clear();

      int[] selectedObjects = getSelectedObjectIndices();

      // The returned scale is discarded, so this call only matters for its side effects. It throws
      // if nothing is selected, because it indexes element 0.
      this.canvas.getScale(selectedObjects[0]);

      this.actionParameterList.put("shininess", new Double(20.0));
      this.actionParameterList.put("specular shade", new Double(0.5));
      this.actionParameterList.put("emissive shade", new Double(0.0));
      this.actionParameterList.put("diffuse shade", new Double(0.5));

      FancyParamDialog dialog = new FancyParamDialog("Change Object Appearance",
            "Set Appearance", null, "Cancel");

      dialog.addAnswerListener(new AnswerListener() {
         @Override
         public void yes(AnswerEvent e) {
            System.out.println("Yes");
         }

         @Override
         public void no(AnswerEvent e) {
         }

         @Override
         public void cancel(AnswerEvent e) {
            System.out.println("Cancelled");
         }
      });

      float[] shininessParams =
            { 0.0f, (float) ((Double) this.actionParameterList.get("shininess")).doubleValue(),
                  128.0f, 0.00f };

      AdjustmentListener shininessCallback = new AdjustmentListener() {
         @Override
         public void adjustmentValueChanged(AdjustmentEvent e) {
            floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
            float shininess = (new Float(adjustable.getFloatValue())).floatValue();
            // Material changes are applied live on every slider move, so Yes only closes the
            // dialog and Cancel does not undo anything. A value of -1 or null in the other
            // arguments is how the other material terms are passed as unchanged.
            canvas.changeMaterial(getSelectedObjectIndices(), shininess, null, null, null);
         }
      };
      dialog.addFloatNumericScrollbar(shininessParams, shininessCallback,
            new Parameter("Shininess", 8));

      float[] specularityParams =
            { 0.0f, (float) ((Double) this.actionParameterList.get("specular shade")).doubleValue(),
                  1.0f, 0.00f };
      AdjustmentListener specularityCallback = new AdjustmentListener() {
         @Override
         public void adjustmentValueChanged(AdjustmentEvent e) {
            floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
            float value = (new Float(adjustable.getFloatValue())).floatValue();
            // A single slider value sets all three colour channels, giving a grey; for example,
            // 0.5 gives (0.5, 0.5, 0.5).
            canvas.changeMaterial(getSelectedObjectIndices(), -1.0f, new Color3f(value, value, value),
                  null, null);
         }
      };
      dialog.addFloatNumericScrollbar(specularityParams, specularityCallback,
            new Parameter("Specularity", 8));

      float[] emissivityParams =
            { 0.0f, (float) ((Double) this.actionParameterList.get("emissive shade")).doubleValue(),
                  1.0f, 0.00f };
      AdjustmentListener emissivityCallback = new AdjustmentListener() {
         @Override
         public void adjustmentValueChanged(AdjustmentEvent e) {
            floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
            float value = (new Float(adjustable.getFloatValue())).floatValue();
            canvas.changeMaterial(getSelectedObjectIndices(), -1.0f, null,
                  new Color3f(value, value, value), null);
         }
      };
      dialog.addFloatNumericScrollbar(emissivityParams, emissivityCallback,
            new Parameter("Emissivity", 8));

      float[] diffuseParams =
            { 0.0f, (float) ((Double) this.actionParameterList.get("diffuse shade")).doubleValue(),
                  1.0f, 0.00f };
      AdjustmentListener diffuseCallback = new AdjustmentListener() {
         @Override
         public void adjustmentValueChanged(AdjustmentEvent e) {
            floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
            float value = (new Float(adjustable.getFloatValue())).floatValue();
            canvas.changeMaterial(getSelectedObjectIndices(), -1.0f, null, null,
                  new Color3f(value, value, value));
         }
      };
      dialog.addFloatNumericScrollbar(diffuseParams, diffuseCallback, new Parameter("Diffusivity", 8));

      dialog.display();
   }

   /**
    * Runs collision detection between the two selected objects, prints the colliding
    * pairs and shows their intersection.
    **/

   public void splitWithPlane() {

      int[] selectedObjects = getSelectedObjectIndices();

      // Anything other than exactly two selected objects makes this a silent no-op, because
      // collision and intersection are pairwise.
      if (selectedObjects.length != 2) // need to select 2 objects
         return;

      //Determine the bounding box of each selected object
      BranchGroup[] bgs = new BranchGroup[selectedObjects.length];
      // The bounding boxes are computed here but never used afterwards in this method.
      BoundingBox[] bboxes = new BoundingBox[bgs.length]; // array of boundingboxes corresponding to bgs

      for (int k = 0; k < selectedObjects.length; k++) {
         BranchGroup branchParent = canvas.searchTree(selectedObjects[k]);
         bgs[k] = branchParent;

         BoundingBox lglobalBounds = null;
         Point3d datacenter = Renderer.getDataCenterXYZ(bgs[k]);
         // Objects without a data centre have their bounds computed from their shapes. Otherwise
         // the stored min and max corners are used.
         if (datacenter == null) {
            Vector shapeVector = Renderer.saveLink(bgs[k]);
            lglobalBounds = Renderer.computeBoundingBox(shapeVector);
         } else {
            Point3d maxXYZ = Renderer.getMaxXYZ(bgs[k], true);
            Point3d minXYZ = Renderer.getMinXYZ(bgs[k], true);

            lglobalBounds = new BoundingBox(minXYZ, maxXYZ);
         }
         bboxes[k] = lglobalBounds;

      }

      //Create a collision engine agent to find the triangles that collide between the two input shapes
      CollisionEngine collider = new CollisionEngine(canvas.objRoot, bgs);

      //Call collide to do collision detection between bgs[0] and bgs[1]
      ArrayList<Map<DynamicShape3D, RAPIDCollisionInfo>> collisionInfoLists =
            collider.collide(new Group[] { bgs[0] }, true);

      for (Map<DynamicShape3D, RAPIDCollisionInfo> collisionInfoList : collisionInfoLists) {

         Iterator<DynamicShape3D> shapeIter = collisionInfoList.keySet().iterator();
         while (shapeIter.hasNext()) {
            DynamicShape3D sourceShape = shapeIter.next();
            RAPIDCollisionInfo collisionInfo = collisionInfoList.get(sourceShape);
            System.out.println("numCollisions = " + collisionInfo.numCollisions);

            // This for loop goes through all of the shapes collided with the source shape
            for (DynamicShape3D shape : collisionInfo.collisionMap.keySet()) {
               ArrayList<RAPIDCollisionPair> collisionList = collisionInfo.collisionMap.get(shape);
               System.out.println("Shape " + sourceShape.hashCode() + " has " + collisionList.size()
                     + " collisions with shape " + shape.hashCode());

               //This for loop goes through all collisionPairs in the collisionList individually
               int collisionNum = 0;
               for (RAPIDCollisionPair collisionPair : collisionList) {
                  System.out.print(collisionPair);
                  collisionNum++;
                  // This breaks the console line after every 12 pairs, but not after the last one,
                  // because the loop below ends the line anyway.
                  if (collisionNum % 12 == 0 && collisionNum < collisionList.size())
                     System.out.println("");
               }
            }
            System.out.println("");
         }
      }

      //Here is a call to the boolean sandbox to show the intersection
      BooleanSandbox.showIntersection(bgs[0], bgs[1], this);

   }

   /**
    * Approximates the Volume of the selected objects in the renderer,
    * each in its own thread.
    * 
    * @see VolumeComputation
    */

   public void computeVolume() {

      int[] selectedObjects = getSelectedObjectIndices();

      BranchGroup[] bgs = new BranchGroup[selectedObjects.length];

      for (int k = 0; k < selectedObjects.length; k++) {
         BranchGroup branchParent = canvas.searchTree(selectedObjects[k]);
         bgs[k] = branchParent;
         BoundingBox lglobalBounds = null;
         Point3d datacenter = Renderer.getDataCenterXYZ(bgs[k]);
         if (datacenter == null) {
            Vector shapeVector = Renderer.saveLink(bgs[k]);
            lglobalBounds = Renderer.computeBoundingBox(shapeVector);
         } else {
            Point3d maxXYZ = Renderer.getMaxXYZ(bgs[k], true);
            Point3d minXYZ = Renderer.getMinXYZ(bgs[k], true);
            lglobalBounds = new BoundingBox(minXYZ, maxXYZ);
         }

         // One worker thread is started for each selected object with no join, so this returns at
         // once and the results arrive asynchronously. An empty selection starts nothing.
         VolumeComputation vv = new VolumeComputation(this, branchParent, lglobalBounds, 0.0);

         Thread myThread = new Thread(vv);
         myThread.start();
      }

   }// end computeVolume

   /**
    * Changes the renderered scale of the rendered object.
    */
   public void changeScale() {

      this.actionParameterList.clear();

      int[] selectedObjects = getSelectedObjectIndices();

      // As in changeAppearance, the result is unused, and an empty selection throws here before
      // any dialog opens.
      this.canvas.getScale(selectedObjects[0]);

      this.actionParameterList.put("scale", new Double(1.0));

      FancyParamDialog dialog =
            new FancyParamDialog("Change Object Scale", "Set Scale", null, "Cancel");

      dialog.addAnswerListener(new AnswerListener() {
         @Override
         public void yes(AnswerEvent e) {
            System.out.println("Yes");
         }

         @Override
         public void no(AnswerEvent e) {
         }

         @Override
         public void cancel(AnswerEvent e) {
            System.out.println("Cancelled");
         }
      });

      float[] scaleParams = { 0.0f, (float) ((Double) this.actionParameterList.get("scale")).doubleValue(),
            2.0f, 0.00f };

      AdjustmentListener scaleCallback = new AdjustmentListener() {
         @Override
         public void adjustmentValueChanged(AdjustmentEvent e) {
            floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
            double scale = (new Float(adjustable.getFloatValue())).floatValue();
            // The scale is applied live while the slider moves, with a range of 0 to 2. A value of
            // 0 is allowed by the slider range.
            canvas.changeScale(getSelectedObjectIndices(), scale);
         }
      };
      dialog.addFloatNumericScrollbar(scaleParams, scaleCallback, new Parameter("Scale", 8));

      dialog.display();
   }

   /**
    * Changes the renderered transparency of the rendered object.
    */
   public void changeTransparency() {

      this.actionParameterList.clear();

      int[] selectedObjects = getSelectedObjectIndices();

      // As in changeAppearance, the result is unused, and an empty selection throws here before
      // any dialog opens.
      this.canvas.getScale(selectedObjects[0]);

      this.actionParameterList.put("transparency", new Double(0.3));

      FancyParamDialog dialog = new FancyParamDialog("Change Object(s) Transparency",
            "Set Transparency", null, "Cancel");

      dialog.addAnswerListener(new AnswerListener() {
         @Override
         public void yes(AnswerEvent e) {
            System.out.println("Yes");
         }

         @Override
         public void no(AnswerEvent e) {
         }

         @Override
         public void cancel(AnswerEvent e) {
            System.out.println("Cancelled");
         }
      });

      float[] transparencyParams =
            { 0.0f, (float) ((Double) this.actionParameterList.get("transparency")).doubleValue(), 1.0f,
                  0.00f };

      AdjustmentListener transparencyCallback = new AdjustmentListener() {
         @Override
         public void adjustmentValueChanged(AdjustmentEvent e) {
            floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
            double transparency = (new Float(adjustable.getFloatValue())).floatValue();
            // The transparency is applied live within 0 to 1, starting at 0.3. Cancel does not
            // restore the earlier value.
            canvas.changeTransparency(getSelectedObjectIndices(), transparency);
         }
      };
      dialog.addFloatNumericScrollbar(transparencyParams, transparencyCallback, new Parameter(
            "Transparency", 8));

      dialog.display();
   }

   /**
    * Changes the renderered colour of the rendered object dynamically through a JColorChooser dialog
    */

   public void changeColor() {
      getSelectedObjectIndices();

      Color3f newObjectColor = null;
      Color newColor = null;
      //Show a JColorChooser Dialog
      new JColorChooser();
      Color currentColor = new Color(0.5f, 0.5f, 0.5f);
      // The starting colour is always a mid grey rather than the object's current colour. The
      // chooser is parented to the canvas so that it centres over it.
      newColor = JColorChooser.showDialog(this.canvas, "Select New Object(s) Color", currentColor);
      // the dialog returns null when cancelled
      if (newColor == null)
         return;
      // The RGB components come in the 0 to 1 float range that Color3f expects.
      newObjectColor = new Color3f(newColor.getRGBColorComponents(null));

      canvas.changeColor(getSelectedObjectIndices(), newObjectColor);

      //also change the colour of diffuse, specular and ambient of material appearance
      canvas.changeMaterial(getSelectedObjectIndices(), -1.00f, newObjectColor, newObjectColor,
            newObjectColor);
   }

   /**
    * Changes the renderered colour of the given objects to the given colour.
    */

   public void changeColor(int[] selectedObject, Color3f newColor) {
      Color3f newObjectColor = newColor;

      canvas.changeColor(selectedObject, newObjectColor);

      //also change the colour of diffuse, specular and ambient of material appearance
      canvas.changeMaterial(selectedObject, -1.00f, newObjectColor, newObjectColor, newObjectColor);
   }

   /**
    * Decimates a pointset by a given N,
    * i.e. keeps every Nth point of the selected pointsets.
    */
   public void decimatePointSet() {

      this.actionParameterList.clear();

      this.actionParameterList.put("decimateBy", new Integer(1));

      FancyParamDialog dialog =
            new FancyParamDialog("Downsample PointSet", "Take every Nth point", null, "Cancel");

      dialog.addAnswerListener(new AnswerListener() {
         @Override
         public void yes(AnswerEvent e) {
            int decimateBy = ((Integer) (actionParameterList.get("decimateBy"))).intValue();

            int[] selectedObjects = getSelectedObjectIndices();

            for (int i = 0; i < selectedObjects.length; i++) {
               System.out.println("Decimating object " + selectedObjects[i] + " by " + decimateBy);
               canvas.decimatePointSet(selectedObjects[i], decimateBy);
            }

         }

         @Override
         public void no(AnswerEvent e) {
         }

         @Override
         public void cancel(AnswerEvent e) {
            System.out.println("Cancelled");
         }
      });

      // The integer slider array has five entries. Judging by the stored default being placed
      // third, the values around it read as a range of 1 to 10, with that default as the initial
      // value of 1, which keeps every point.
      int[] decimateParams =
            { 0, 1, ((Integer) (this.actionParameterList.get("decimateBy"))).intValue(), 10, 0 };

      AdjustmentListener decimateCallback = new AdjustmentListener() {
         @Override
         public void adjustmentValueChanged(AdjustmentEvent e) {
            // Only the stored value changes while sliding; the point sets are decimated once, on
            // Yes, for each selected object.
            actionParameterList.put("decimateBy", new Integer(e.getValue()));
         }
      };
      dialog.addIntegerNumericScrollbar(decimateParams, decimateCallback, new Parameter(
            "Downsample PointSet", 5));

      dialog.display();

   }

   /**
    * Starts the Sculptor Module for the specified model
    */

   public void sculptorInterface() {

      BranchGroup interfaceGroup = new BranchGroup();

      // The standard permissions are set before the group goes live in the tree, because Java3D
      // rejects capability changes on live nodes.
      utils.Java3DUtils.setStandardPermissions(interfaceGroup);

      //open file in same manner as usual
      this.openFile("Select model to edit (.obj)");

      // This assumes openFile advanced objectIndex by exactly one, so the loaded model is the
      // object just before the current index. If the user cancels the file dialog, this points at
      // whatever object was loaded before.
      int modelSetnum = objectIndex - 1;
      SceneFile newfile = new SceneFile(objectIndex, "SculptorDIR", "Sculptor");
      interfaceGroup.setUserData(newfile);
      //Now join it to the tree.
      canvas.addChild(interfaceGroup);

      Java3DUtils.printTree(canvas.getVirtualUniverse());

      // The sculptor is built after the group is attached, so it works on a node that is already
      // part of the scene graph.
      Sculptor sculptor = new Sculptor(this, canvas, interfaceGroup, modelSetnum);
      canvas.addBehavior(sculptor);

      System.out.println("RenderFrame: Sculpting interface loaded");

   }

   public BranchGroup[] readGeometryFile(String dialogTitle, boolean addtoScene) {
      BranchGroup[] parentNodes = null;

      JFileChooser chooser = RenderFrame.getStandardFileChooser();
      chooser.setMultiSelectionEnabled(true);
      int returnVal = chooser.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
         File[] files = chooser.getSelectedFiles();

         // The array is sized to the chosen files but no slot is ever filled, so callers get an
         // array of nulls on approval and null on cancel.
         parentNodes = new BranchGroup[files.length];

         for (int i = 0; i < files.length; i++) {
            String path = files[i].getPath();
            System.out.println("You chose to open this file: " + path);

            String path_and_filename = path;
            URI uri = convertToURI(path_and_filename);

            // A failing file is logged and skipped, so one bad file does not stop the remaining
            // files from loading.
            try {
               loadURL(uri.toURL());
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

      }

      return parentNodes;
   }

   /**
    * Return filename and path as url as separate strings
    */

   public static String[] stripPathChars(URL url) {
      // Verbose output is fixed on, so every call prints the base URL and the file name.
      boolean optVerbose = true;

      String urlString = url.toString();
      // lastIndexOf returns -1 when there is no slash, so strLen is then 0 and never negative; the
      // guard below can never fire. Example: "file:/a/b.obj" gives strLen 7, so the base is
      // "file:/a/" and the file name is "b.obj".
      int strLen = urlString.lastIndexOf("/") + 1;
      if (strLen < 0)
         strLen = 0;

      String sb = urlString.substring(0, strLen);

      if (optVerbose)
         System.out.println("baseURL = " + sb);

      if (optVerbose)
         System.out.println("herefilename = " + urlString.substring(strLen));

      // The file name is everything after the last slash, so this replaceAll has no slash left to
      // remove.
      String filename = urlString.substring(strLen).replaceAll("/", "");
      String path = sb.toString();
      String[] path_filename = new String[] { path, filename };
      return path_filename;

   }

   /* File type detection; always reports an unknown type (-1). */
   static int getFileType(String urlStr) {
      // Every URL is reported as an unknown type, so callers cannot tell one file format from
      // another.
      return -1;
   }

   private transient SwingWorker loadURLworker = null;
}
