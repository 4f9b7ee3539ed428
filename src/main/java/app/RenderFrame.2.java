package app;

import algorithms.Animator;

import assemble.AlignmentTool;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;
import datastructures.SceneFile;
import datastructures.SelectedPatchBranchGroup;
import datastructures.SharpGeometryInfo;
import datastructures.j3d.surface.Model3D;

import editing.SharpSurfaceEditor;
import gui.FancyParamDialog;
import gui.floatJScrollBar;
import gui.j3d.SceneGraphTreePane;
import gui.j3d.SelectionButtonPanel;
import java.awt.event.AdjustmentEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.vecmath.Point3d;
import loaders.MatrixStream;

import math.Matrix;
import utils.Java3DUtils;

import view.ViewBranchGroup;

public class RenderFrame extends JFrame
implements RendererApplication, TreeSelectionListener, ChangeListener {
  Renderer canvas;
  SceneGraphTreePane treePane;
  private JEditorPane htmlPane;
  JSplitPane treeSplitPane;

  ArrayList<Integer> objectList = new ArrayList<Integer>();
  public JMenu datasetlist;
  ArrayList treePaneSelectedObjects;
  // when the user changes a parameter, this UI links the param name to the value
  HashMap<String, Object> actionParameterList = new HashMap<String, Object>();
  SharpSurfaceEditor sharpSurfaceEditorUI = null;
  SelectionButtonPanel selectionMethodPanel = null;

  /**
   * Closes out all the resources.
   */
  public void dispose() {
    super.dispose();
    // Releases the off-screen buffer before the view and locales are torn down. This runs after
    // super.dispose(), so the frame is already gone while the 3D resources are freed.
    if (canvas.isOffScreen()) {
      canvas.setOffScreenBuffer(null);
    }
    canvas.getVirtualUniverse().getView().removeAllCanvas3Ds();
    canvas.getVirtualUniverse().getView().attachViewPlatform(null);
    canvas.getVirtualUniverse().removeAllLocales();
  }
//----------------------------------------------------------------

  public SceneGraphTreePane getTreePane() {
    return treePane;
  }
  
  public SharpSurfaceEditor getEditingUI() {
    return sharpSurfaceEditorUI;
  }
  
  public AlignmentTool getSelectionTool() {
    return (selectionMethodPanel.getSphereTool());
  }
//----------------------------------------------------------------

  public void stateChanged(ChangeEvent e) {
    // Only changes coming from a Model3D rebuild the tree; other sources are ignored.
    if (e.getSource() instanceof Model3D)
      updateTreePane();
  }

  /**
   * Always queues the update on the event thread, so it can be called from any thread; the text
   * appears after the current event finishes.
   */
  public final void setStatus(String s) {
    SwingUtilities.invokeLater(new SwingSetRunnable(this, s) {
      public void run() {
        swingset.statusField.setText((String) obj);
      }
    }
            );
  }

  /**
   * Carries the frame and one value into an anonymous Runnable created from a non-event thread.
   * The base run does nothing; subclasses override it.
   */
  class SwingSetRunnable implements Runnable {
    protected RenderFrame swingset;
    protected Object obj;

    public SwingSetRunnable(RenderFrame swingset, Object obj) {
      this.swingset = swingset;
      this.obj = obj;
    }

    public void run() {
    }
  }

  /**
   Updates the panel for the scene graph tree browser
   *
   */
  public void updateTreePane() {
    treePane.updateTree(canvas.getVirtualUniverse());
    updateTreePaneInfo();
  }

  /**
   Updates the bottom portion of the scene graph tree browser
   *
   */
  public void setEditPane(JComponent newJComponent) {
    treeSplitPane.setBottomComponent(newJComponent);
    treeSplitPane.resetToPreferredSizes();
  }

  /**
   Updates the bottom portion of the scene graph tree browser
   *
   */
  public void postToEditPane(String str) {
    htmlPane.setText(str);
  }
  /**
   Updates the bottom portion of the scene graph tree browser
   *
   */

  public void updateTreePaneInfo() {
    int i;
    String str = new String();
    int[] selectedObjects = getSelectedObjectIndices();
    TransformGroup spinTG;
    Transform3D t3D;


    for (i = 0; i < selectedObjects.length; i++) {

      // Datasets with no transform group are still listed, with a note, so the pane shows one
      // entry per selection.
      spinTG = canvas.searchTransformTree(selectedObjects[i]);
      str += "Dataset " + selectedObjects[i] + "\n";
      if (spinTG != null) {
        t3D = new Transform3D();
        spinTG.getTransform(t3D);
        str += "transform = " + t3D.toString() + "\n";
        Transform3D t3D_check = new Transform3D();
        // The local-to-world scale includes the scale of every parent node, while the scale on the
        // next line comes from this group alone.
        spinTG.getLocalToVworld(t3D_check);
        str += "scale_all = " + t3D_check.getScale() + "\n";
        str += "scale = " + t3D.getScale() + "\n";
      } else {
        str += "search for dataset " + selectedObjects[i] + " returned null.\n";
      }
    }
    TransformGroup cameraTG = canvas.getCameraTransformGroup();
    t3D = new Transform3D();
    cameraTG.getTransform(t3D);
    str += "Camera transform = " + t3D.toString() + "\n";
    // Reuses t3D, overwriting the camera's local transform that was printed above.
    cameraTG.getLocalToVworld(t3D);
    str += "LocalToVworld = " + t3D.toString() + "\n";
    postToEditPane(str);

  }

  /**
   Catches tree selection by user
   *
   */
  public void valueChanged(TreeSelectionEvent e) {
    boolean optVerbose = false;
    TreePath paths[] = ((JTree) e.getSource()).getSelectionPaths();

    if (paths != null) {
      TransformGroup spinTg = null;
      Point3d cntr = null;
      // Picking groups and the edit selection are rebuilt from scratch for each selection event,
      // so anything not in the current paths stops being draggable or editable.
      getMouseTransformAdapter().clearPickingGroups();
      treePaneSelectedObjects.clear(); //assume for each new selection our edit routine needs to recalculate

      for (int i = 0; i < paths.length; i++) {

        if (optVerbose) {
          System.out.println("selectedPath[" + i + "] = " + paths[i]);
        }

        Object[] pathNodes = paths[i].getPath();
        // Starts at the last element, so only the leaf of each selected path is examined and its
        // ancestors are skipped.
        for (int j = pathNodes.length - 1; j < pathNodes.length; j++) {
          DefaultMutableTreeNode node = (DefaultMutableTreeNode) pathNodes[j];
          Object nodeInfo = node.getUserObject(); //explicitly look at this branch

	  if (nodeInfo != null) 
	  {
	    if (optVerbose) {
	      System.out.println("Path["+i+"],element["+j+"] = "+
	    		  new String(nodeInfo.getClass().toString()) ); 
	    }

	    if (nodeInfo instanceof Node) 
	    {
	      Node j3DNode = (Node) nodeInfo;
	      if (j3DNode!=null) 
	      {
		if (j3DNode instanceof BranchGroup)
		{
		  if (j3DNode instanceof ViewBranchGroup)
		  {
		    // Need to set the MouseTransformAdapter to use this transform!
		    spinTg = (TransformGroup)(((BranchGroup)j3DNode)).getChild(0);
		    getMouseTransformAdapter().addPickingTransformGroup(spinTg);
		  } 
		  else 
		  {
		    Object j3DNodeUserData = j3DNode.getUserData();
		    if (j3DNodeUserData instanceof SceneFile) 
		    {
		      SceneFile j3DNodeSceneData = (SceneFile)j3DNodeUserData;
		      // Only the first selected path may set the center of rotation, and only when that
		      // path is a SceneFile group; later paths just add their transform groups.
		      if (i==0) 
		      {
			// if the user is selecting only the first object, we'll use it to define the center of rotation
			cntr = j3DNodeSceneData.getCenter();

			// Get the groups and look up the bounding box.
			BranchGroup bgNode = (BranchGroup)j3DNode;
			Vector shapeVector = Renderer.saveGroup(bgNode);
			
			// Neither branch stores its result, so the bounds computed here do not affect the
			// center of rotation, which comes only from the SceneFile.
			if (shapeVector.size() == 0) { 
			  bgNode.getBounds();
			} else {
			  BoundingBox boundbox = Renderer.computeBoundingBox(shapeVector);
			  Point3d upper = new Point3d();
			  Point3d lower = new Point3d();
			  boundbox.getUpper(upper);
			  boundbox.getLower(lower);
			}
			if (cntr != null) {
			  getMouseTransformAdapter().setCenterOfRotation(cntr);
			}
		      }

		      // Add any transform group as long as its on the spine.
		      // Need to set the MouseTransformAdapter to use this transform!
		      spinTg = canvas.searchTransformTree(j3DNodeSceneData.getFileNum());
		      getMouseTransformAdapter().addPickingTransformGroup(spinTg);
		      // The edit routine receives a mix of types: Integer file numbers here, Node objects
		      // for geometry shapes, and two-element lists for patches. Consumers must check each
		      // element's type.
		      treePaneSelectedObjects.add(new Integer( j3DNodeSceneData.getFileNum() ) );  // collect for edit routine

		    } 
		    else 
		    {
		      if (j3DNodeUserData instanceof SharpGeometryInfo) 
		      {
			SharpGeometryInfo j3DNodeGeometryInfo = (SharpGeometryInfo)j3DNodeUserData;
		    System.out.println("Selected Shape3D containing "+j3DNodeGeometryInfo);

		    treePaneSelectedObjects.add(j3DNode);  // collect for edit routine
		      }
		    }


		    // Selected patch nodes: collect model and patch index
		    if ( j3DNode instanceof SelectedPatchBranchGroup ) {
		      // Holds the model index at position 0 and the patch index at position 1.
		      ArrayList twoIndex = new ArrayList();
		      int mIndex = ((SelectedPatchBranchGroup ) j3DNode).getModelIndex();
		      int pIndex = ((SelectedPatchBranchGroup ) j3DNode).getPatchIndex();
		      twoIndex.add(new Integer(mIndex));	
		      twoIndex.add(new Integer(pIndex));	
		      treePaneSelectedObjects.add(twoIndex);  // collect for edit routine
		    }
		  }
		} 
		else if (j3DNode instanceof TransformGroup)  
		{
		  // Need to set the MouseTransformAdapter to use this transform!
		  spinTg = (TransformGroup)j3DNode;
		  getMouseTransformAdapter().addPickingTransformGroup(spinTg);
		}
	      }
	    }
	  }
        }
      }
    }
    // When the selections change, we want information to move to the JEditorPane.
    updateTreePaneInfo();
  }
//----------------------------------------------------------------

  public BranchGroup getBranchGroup(int datasetIndex) {
    return (canvas.searchTree(datasetIndex));
  }
//----------------------------------------------------------------

  public void deleteDataset(int datasetIndex) {
    canvas.deleteDataSet(datasetIndex);

    // The menu entry and the list entry are removed at the same position, so datasetlist items
    // must stay in the same order as objectList. If the index is not present, indexOf returns -1
    // and the remove fails.
    datasetlist.remove(objectList.indexOf(new Integer(datasetIndex)));
    // Removes by position, not by value, because indexOf gives an int; removing the Integer
    // directly would pick the Object overload instead.
    objectList.remove(objectList.indexOf(new Integer(datasetIndex)));
    updateTreePane();
  }
//----------------------------------------------------------------

  // This call assumes that animation transformations will come in pairs.
  public void animateSelectedObjectsFromFile() {
    int i;

    JFileChooser fch;
    TransformGroup[] TGs;
    Matrix[] matrices = null;
    String[] identifiers = null;
    Transform3D transforms[][];

    int[] selectedObjects = getSelectedObjectIndices();

    fch = getStandardFileChooser(1);
    int returnVal = fch.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      System.out.println("You chose to open this file: " + fch.getSelectedFile().getName());
      try {
        String path = fch.getSelectedFile().getPath();
        String filename = fch.getSelectedFile().getName();
        String filenameLC = filename.toLowerCase();
        String path_and_filename = new String(path);
        FileInputStream fistream = new FileInputStream(path_and_filename);
        MatrixStream datastream = new MatrixStream();

        // The ".m" test is case-sensitive and matches anywhere in the name, so "x.mdata" is read
        // as a script. When neither extension matches, the stream keeps its default type.
        if (filename.indexOf(".m") != -1) {
          System.out.println("Detected Matlab/Octave compatible script (.m) input file.");
          datastream.setType(3);
        } else if (filenameLC.indexOf(".data") != -1) {
          System.out.println("Detected Octave compatible data file (.data) input file.");
          datastream.setType(1);
        }
        datastream.readStream(fistream);
        matrices = datastream.getMatrices();
        identifiers = datastream.getIdentifiers();
      } catch (Exception e) {
        System.out.println(e);
      }

      String str = new String();
      TGs = new TransformGroup[selectedObjects.length];
      transforms = new Transform3D[selectedObjects.length][2];

      for (i = 0; i < selectedObjects.length; i++) {
        TGs[i] = canvas.searchTransformTree(selectedObjects[i]);
        // Matrices are consumed in pairs per selected dataset: for the third selection (i=2) the
        // initial transform is matrices[4] and the final is matrices[5]. The file must hold at
        // least twice as many matrices as there are selections, and if reading failed above,
        // matrices is still null here.
        transforms[i][0] = Java3DUtils.convertMatrixToTransform3D(matrices[i * 2]);
        transforms[i][1] = Java3DUtils.convertMatrixToTransform3D(matrices[i * 2 + 1]);
        str += "Dataset " + selectedObjects[i] + "\n";
        str += "transform_initial = " + transforms[i][0].toString();
        str += "transform_final = " + transforms[i][1].toString();
      }
      // The animation runs for 5000, in the units Animator expects.
      Animator.animateTransformationInterpolation(canvas, TGs, transforms, 5000, false);
    }


  }
//----------------------------------------------------------------

  public void saveSelectedObjectsTransform() {
    int i;

    JFileChooser fch;
    Matrix matrixT3D;

    Vector matrices = new Vector();
    Vector identifiers = new Vector();
    int[] selectedObjects = getSelectedObjectIndices();
    fch = getStandardFileChooser(1);
    // Uses an open dialog even though this saves; the chosen path is then created or overwritten.
    int returnVal = fch.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      System.out.println("You chose to save this file: " + fch.getSelectedFile().getName());
      try {
        String path = fch.getSelectedFile().getPath();
        String filename = fch.getSelectedFile().getName();
        String filenameLC = filename.toLowerCase();
        String path_and_filename = new String(path);
        FileOutputStream fostream = new FileOutputStream(path_and_filename);

        Transform3D objT3D = new Transform3D();
        TransformGroup spinTG;
        for (i = 0; i < selectedObjects.length; i++) {
          spinTG = canvas.searchTransformTree(selectedObjects[i]);
          spinTG.getTransform(objT3D);
          matrixT3D = Java3DUtils.convertTransform3DToMatrix(objT3D);
          matrices.add(matrixT3D);
          identifiers.add(new String("obj" + selectedObjects[i] + "Transform"));
        }

        MatrixStream datastream = new MatrixStream(identifiers, matrices);
        // Saving uses the opposite default from loading: anything without ".data" is written as a
        // script.
        if (filenameLC.indexOf(".data") != -1) {
          System.out.println("Detected Octave compatible data file (.data) input file.");
          datastream.setType(1);
        } else {
          System.out.println("Detected Matlab/Octave compatible script (.m) input file.");
          datastream.setType(3);
        }
        datastream.writeStream(fostream);


      } catch (Exception e) {
        System.out.println(e);
      }

      String str = new String();
    }
  }
//----------------------------------------------------------------

  public void setSelectedObjectsTransform() {
    int i;

    JFileChooser fch;
    TransformGroup spinTG;
    Matrix[] matrices = null;
    String[] identifiers = null;

    int[] selectedObjects = getSelectedObjectIndices();

    fch = getStandardFileChooser(1);
    int returnVal = fch.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      System.out.println("You chose to open this file: " + fch.getSelectedFile().getName());
      try {
        String path = fch.getSelectedFile().getPath();
        String filename = fch.getSelectedFile().getName();
        String filenameLC = filename.toLowerCase();
        String path_and_filename = new String(path);
        FileInputStream fistream = new FileInputStream(path_and_filename);
        MatrixStream datastream = new MatrixStream();

        if (filename.indexOf(".m") != -1) {
          System.out.println("Detected Matlab/Octave compatible script (.m) input file.");
          datastream.setType(3);
        } else if (filenameLC.indexOf(".data") != -1) {
          System.out.println("Detected Octave compatible data file (.data) input file.");
          datastream.setType(1);
        }
        datastream.readStream(fistream);
        matrices = datastream.getMatrices();
        identifiers = datastream.getIdentifiers();
      } catch (Exception e) {
        System.out.println(e);
      }

      Transform3D t3D;
      String str = new String();
      for (i = 0; i < selectedObjects.length; i++) {
        spinTG = canvas.searchTransformTree(selectedObjects[i]);
        // Every selected dataset gets the same transform, matrices[0]; any further matrices in the
        // file are ignored.
        t3D = Java3DUtils.convertMatrixToTransform3D(matrices[0]);
        spinTG.setTransform(t3D);
      }
    }
  }
//----------------------------------------------------------------

  public void changeFrontClippingPlaneDistance() {
    // Each dialog clears the shared map first, so only one parameter dialog's values are held at a
    // time; two dialogs open together overwrite each other's entry.
    actionParameterList.clear();
    actionParameterList.put("frontclippingplane", new Double(1.0f));
    FancyParamDialog frontclippingplaneParamDialog =
            new FancyParamDialog("Set Front Clipping Plane", "Set Front Clipping Plane", null, "Cancel");
    frontclippingplaneParamDialog.addAnswerListener(new AnswerListener() {
      public void yes(AnswerEvent e) {
      }

      public void no(AnswerEvent e) {
      }

      public void cancel(AnswerEvent e) {
	System.out.println("Cancelled");
      }
    });

    // The slider spans 0 to 5, starting at 1. The last two entries are passed through to
    // floatJScrollBar unchanged.
    float[] floatscrollbar_params = {0.0f, (float) ((Double) actionParameterList.
            get("frontclippingplane")).doubleValue(), 5.0f, 0.0f};
    java.awt.event.AdjustmentListener floatscrollbar_callback = new java.awt.event.AdjustmentListener() {
      public void adjustmentValueChanged(AdjustmentEvent e) {
        floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
        // The value passes through float, so the stored double carries float precision; for
        // example 0.1 becomes about 0.10000000149.
        double fcube = (new Float(adjustable.getFloatValue())).floatValue();
        actionParameterList.put("frontclippingplane", new Double(fcube));
        // Applied live on every slider move; the dialog buttons do nothing.
        canvas.setFrontClippingDistance((float) ((Double) actionParameterList.
                get("frontclippingplane")).
                doubleValue());
      }
    };

	frontclippingplaneParamDialog.addFloatNumericScrollbar(
	    floatscrollbar_params, floatscrollbar_callback,  new Parameter("Mouse Sensitivity", 8)
	    );
	frontclippingplaneParamDialog.display();
  }
//----------------------------------------------------------------

  public void changeMoveSensitivity() {
    actionParameterList.clear();
    actionParameterList.put("sensitivity", new Double(0.2));
   
    FancyParamDialog sensitivityParamDialog =
            new FancyParamDialog("Set Mouse Sensitivity", "Set Sensitivity", null, "Cancel");
    sensitivityParamDialog.addAnswerListener(new AnswerListener() {
      public void yes(AnswerEvent e) {
      }

      public void no(AnswerEvent e) {
      }

      public void cancel(AnswerEvent e) {
	System.out.println("Cancelled");
      }
    });

    float[] floatscrollbar_params = {0.0f, (float) ((Double) actionParameterList.
            get("sensitivity")).doubleValue(), 10.0f, 0.0f};
    java.awt.event.AdjustmentListener floatscrollbar_callback = new java.awt.event.AdjustmentListener() {
      public void adjustmentValueChanged(AdjustmentEvent e) {
        floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
        double fcube = (new Float(adjustable.getFloatValue())).floatValue();
        actionParameterList.put("sensitivity", new Double(fcube));
        // Move sensitivity is applied live on every slider move, with a range of 0 to 10 and a
        // starting value of 0.2.
        getMouseTransformAdapter().setMoveSensitivity((Double)
		actionParameterList.get("sensitivity"));
      }
    };

	sensitivityParamDialog.addFloatNumericScrollbar(
	    floatscrollbar_params, floatscrollbar_callback,  new Parameter("Mouse Sensitivity", 8)
	    );
	sensitivityParamDialog.display();
  }
//----------------------------------------------------------------

  public void changeRotateSensitivity() {
    actionParameterList.clear();
    actionParameterList.put("sensitivity", new Double(0.02));
   
    FancyParamDialog sensitivityParamDialog =
            new FancyParamDialog("Set Mouse Sensitivity", "Set Sensitivity", null, "Cancel");
    sensitivityParamDialog.addAnswerListener(new AnswerListener() {
      public void yes(AnswerEvent e) {
        // Unlike move sensitivity, rotation sensitivity takes effect only when the dialog is
        // confirmed; slider moves just update the stored value.
        getMouseTransformAdapter().setRotateSensitivity((Double)
		actionParameterList.get("sensitivity"));
      }
      public void no(AnswerEvent e) {
      }
      public void cancel(AnswerEvent e) {
	System.out.println("Cancelled");
      }
    });

    // The slider spans 0 to 0.1, starting at 0.02.
    float[] floatscrollbar_params = {0.0f, (float) ((Double) actionParameterList.
            get("sensitivity")).doubleValue(), (float)0.100, 0.0f};
    java.awt.event.AdjustmentListener floatscrollbar_callback = new java.awt.event.AdjustmentListener() {
      public void adjustmentValueChanged(AdjustmentEvent e) {
        floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
        double fcube = (new Float(adjustable.getFloatValue())).floatValue();
        actionParameterList.put("sensitivity", new Double(fcube));
      }
    };

	sensitivityParamDialog.addFloatNumericScrollbar(
	    floatscrollbar_params, floatscrollbar_callback,  new Parameter("Mouse Sensitivity", 8)
	    );
	sensitivityParamDialog.display();
  }
//----------------------------------------------------------------
}
