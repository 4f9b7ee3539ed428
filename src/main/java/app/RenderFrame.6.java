package app;

import assemble.AlignmentTool;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;
import datastructures.SceneFile;
import datastructures.listenable.ListenableTransformGroup;
import gui.FancyParamDialog;
import gui.ParamDialog;
import gui.RadioDialog;
import gui.j3d.MouseTransformAdapter;
import gui.j3d.SelectionButtonPanel;
import gui.j3d.TransformHistoryListener;
import gui.j3d.UndoRedoButtonPanel;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.util.Vector;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DepthComponentInt;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Raster;
import javax.media.j3d.Transform3D;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionListener;
import javax.vecmath.Point3f;

import loaders.BMPFile;
import loaders.MatrixStream;
import seldetro.SceneGraphEditor;
import seldetro.shapes.PrimitiveGroup;
import utils.Java3DUtils;
import utils.ProcessListener;

/**
 * Main window of the renderer: each menu action takes a dataset's action-command string, resolves
 * it to an index and forwards the work to the Renderer, adding any resulting scene nodes as new
 * datasets.
 */
public class RenderFrame extends JFrame implements RendererApplication,
    TreeSelectionListener, ChangeListener{

  public JMenu datasetlist;

  Renderer canvas;

  public int objectIndex = 0;

  SelectionButtonPanel selectionMethodPanel = null;
  UndoRedoButtonPanel undoredoMethodPanel = null;

  //Point cloud file format type
  private int ptfiletype = 0; //ShaRP Point File Format

  //Transformed or untransformed point cloud
  private boolean transformed = false;

  /**
   * save_Point_DataSet: Opens a dialog to choose the coordinate system and
   * output format, then saves the points of the dataset to a chosen file.
   * @param DataSetStr String
   */
  public void save_Point_DataSet(final String DataSetStr){
    // The dialog callbacks below run later, so everything they use is captured in final locals or
    // read from fields at that time.
    final int dataset = processActionCommandString(DataSetStr);

    final FancyParamDialog dialog = new FancyParamDialog("Save Points to Disk",
        "Save to disk in selected format",
        "Cancel operation without saving",null);

    dialog.addAnswerListener(new AnswerListener() {

        public void yes(AnswerEvent event ){
            JFileChooser saveFileChooser = getStandardFileChooser();
            int returnVal = saveFileChooser.showSaveDialog(RenderFrame.this);


            if (returnVal == JFileChooser.APPROVE_OPTION) {
                System.out.println("You chose to save to this file: " + saveFileChooser.getSelectedFile().getName());
                try {
                  String filename = saveFileChooser.getSelectedFile().getPath();
                  FileOutputStream fos = new FileOutputStream(filename);
                  // transformed and ptfiletype are read when the user confirms, so they hold
                  // whatever the radio buttons last set, not their values when the dialog opened.
                  MatrixStream datastream = canvas.convertDatasetToMatrixStream(dataset, transformed);
                  datastream.setType(ptfiletype);

                  System.out.println("Writing datastream.");
                  datastream.writeStream(fos);

                } catch (Exception e){
                  e.printStackTrace();
                  System.out.println(e);
                }
              }

        }
        public void no( AnswerEvent event ){
          System.out.println("Cancelled");
          return;
        }
        public void cancel( AnswerEvent event ){}
        });

    // Preselects the radio button that matches the current field value: false selects "Original"
    // (0), true selects "Current" (1).
    int radioselectedbutton = (transformed)?1:0;

    //Add a radiobutton group for the dataset coordinate system
    final String[] radiobutton_params = {"Original", "Current"};

    ActionListener radiobutton_callback = new ActionListener(){
      public void actionPerformed(ActionEvent e){
        System.out.println("User callback event : " + e.getActionCommand());
        for(int i=0; i < radiobutton_params.length; i++)
          if(e.getActionCommand().equals(radiobutton_params[i]))
            transformed = (i==0)?false:true;
      }
    };

    dialog.addRadioButton(radiobutton_params, radioselectedbutton, radiobutton_callback, new Parameter("Data Coordinate System", 2));

    //Add a radiobutton group for the filetype
    final int radioselectedbutton2 = ptfiletype;
    // The position of each label is the value stored in ptfiletype and passed to
    // MatrixStream.setType, so reordering these labels changes which format is written.
    final String[] radiobutton_params2 = {"ShaRP Point File", "Octave Data File", "Matlab Data File","Matlab script File"};

    ActionListener radiobutton_callback2 = new ActionListener(){
      public void actionPerformed(ActionEvent e){
        System.out.println("User callback event : " + e.getActionCommand());
        for(int i=0; i < radiobutton_params2.length; i++)
          if(e.getActionCommand().equals(radiobutton_params2[i])){
            System.out.println("Set filetype to " + i);
            ptfiletype = i;
          }
      }
    };
    dialog.addRadioButton(radiobutton_params2, radioselectedbutton2, radiobutton_callback2, new Parameter("Output file format", 2));

    dialog.display();


  }

  /**
   * save_Surface_Point_DataSet: Saves the surface points of a dataset to a
   * file chosen by the user.
   * @param DataSetStr String
   */
  public void save_Surface_Point_DataSet(final String DataSetStr, boolean transformed){
    final int dataset = processActionCommandString(DataSetStr);

    JFileChooser saveFileChooser = getStandardFileChooser();
    int returnVal = saveFileChooser.showSaveDialog(this);


    if (returnVal == JFileChooser.APPROVE_OPTION) {
        System.out.println("You chose to save to this file: " + saveFileChooser.getSelectedFile().getName());
        try {
          String filename = saveFileChooser.getSelectedFile().getPath();

          //Write the file to disk
          FileOutputStream fos = new FileOutputStream(filename);
          canvas.Save_Surface_Point_DataSet(dataset, transformed, fos);

        } catch (Exception e){
          System.out.println(e);
        }
      }

  }


  //Estimates the axis of symmetry of a dataset and adds the rotated surface
  public void estimateAxisofSymmetry(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);

    BranchGroup parentNode = canvas.estimateAxisofSymmetry(DatasetInt);

    addDataSet(canvas.getDirectory(DatasetInt), canvas.getFilename(DatasetInt),
        canvas.getFilename(DatasetInt)+" rotated surface", parentNode);

  }

  //Estimates the covariance of the surface parameters by bootstrapping
  public void estimateAxisCovariance(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);

    final int datasetnum = DatasetInt;

    //Open a dialog which asks for a number of bootstrap samples
    final String dir = canvas.getDirectory(datasetnum);
    final String file = canvas.getFilename(datasetnum);
    Vector paramv = new Vector();
    paramv.addElement(new Parameter("Number of Bootstrap Samples :", "10"));
    int extension = file.indexOf(".pt");
    // Drops ".pt" and everything after it to build the default output name, e.g. dir "/d/" and
    // file "scan.pt" give "/d/scan_cov.data". A name without ".pt" is used whole.
    String newfile = (extension >= 0) ? file.substring(0, extension) : file;
    paramv.addElement(new Parameter("Covariance Matrix Output File :", dir + newfile + "_cov.data"));

    final ParamDialog d =
        new ParamDialog("Estimate Surface Parameter Covariance Matrix", paramv,
                        "Go!"  , null  ,
                        "Cancel", JFrame.DISPOSE_ON_CLOSE);
    d.addAnswerListener(new AnswerListener() {
      ProcessListener p;
      public void yes(AnswerEvent e ){
        // A non-numeric entry makes parseInt throw NumberFormatException inside the callback.
        int bootstrap_samples = Integer.parseInt(d.getParameter("Number of Bootstrap Samples :"));
        d.getParameter("Covariance Matrix Output File :");

        canvas.estimateAxisCovariance(datasetnum, bootstrap_samples);

      }

      public void no( AnswerEvent e ){

      }

      public void cancel( AnswerEvent e ){
        System.out.println("Cancel");
      }
    });
    d.display();

  }


  //Estimates the normals of a mesh dataset
  public void estimateMeshNormals(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);

    canvas.estimateMeshNormals(DatasetInt);

  }


  //Corrects the normals of a point set using another dataset chosen by the user
  public void fixPointSetNormals(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);

    canvas.getDirectory(DatasetInt);
    canvas.getFilename(DatasetInt);
    Vector datasetvec = new Vector();

    final int[] datasets = getObjectIndices();
    //Datasets offered in the dialog, in the order they are listed
    final Vector<Integer> candidates = new Vector<Integer>();

    for(int i = 0; i < datasets.length; i++){
      if(i != DatasetInt){
        String datasetstr = new String(canvas.getDirectory(datasets[i]) + canvas.getFilename(datasets[i]));
        datasetvec.add(datasetstr);
        candidates.add(datasets[i]);
      }
    }

    RadioDialog d = new RadioDialog("Fix this point set normals using which mesh", "Select the dataset with to which you would like to correct normals.", "Use Selected Set", null, "Cancel", JFrame.DISPOSE_ON_CLOSE, datasetvec);
    d.addAnswerListener(new AnswerListener(){
      public void yes(AnswerEvent e){
        int selection = e.getSelection();
        if(selection == -1)
          System.out.println("Nothing selected.  Cancelling action.");
        else {
          // Maps the dialog position back to a real dataset index through the parallel list.
          int target = candidates.get(selection);
          System.out.println("Hello " + DatasetInt +" " + target);
          canvas.fixPointSetNormals(DatasetInt, target);
        }

      }

      public void no(AnswerEvent e){
        System.out.println("No");
      }

      public void cancel(AnswerEvent e){
        System.out.println("Cancel");
      }
    });

    d.display();

  }

  //Obtain the levelsets from a specific dataset
  public void getLevelSets(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);
    BranchGroup parentNode = canvas.getLevelSets(DatasetInt);
    addDataSet(canvas.getDirectory(DatasetInt), canvas.getFilename(DatasetInt),
        canvas.getFilename(DatasetInt)+" levelsets", parentNode);

    return;
  }

 public BranchGroup addInNewBranchGroup(PrimitiveGroup pg){

    BranchGroup bg = new BranchGroup();

    Java3DUtils.setStandardPermissions(bg);
    //Flatten the scene graph
    SceneGraphEditor.trimSceneGraph(pg);
    SceneGraphEditor.flattenSceneGraph(bg, pg, new Transform3D());


    // The user data is a String[3] of directory, file and menu name, which addBranchGroupToScene
    // reads before handing the group on.
    int modelSetnum = objectIndex-1;
	String[] strVals = new String[3];
	strVals[0]= new String("1");
	strVals[1]= new String("(Debug)");
	strVals[2]= new String("(Debug)");
	bg.setUserData(strVals);

	this.addBranchGroupToScene(bg);




    return bg;
  }


   /**
    * Requires the group's user data to be a String[] with at least three entries; anything else
    * fails at the cast or the array access.
    */
   public void addBranchGroupToScene(BranchGroup bg){


	//The user data holds the directory, file and menu name
	String[] strVals = (String[])bg.getUserData();

	this.addDataSetAndChangeView(strVals[0], strVals[1], strVals[2], bg, true);

  }


  public MouseTransformAdapter getMouseTransformAdapter(){
    return selectionMethodPanel.getMouseTransformAdapter();
  }

  public AlignmentTool getAlignmentTool(){
    return selectionMethodPanel.getSphereTool();
  }



  public void addDataSet(String dir, String file, String menuname,
                         BranchGroup bg){
    this.addDataSetAndChangeView(dir, file, menuname, bg, true);
  }

  /**
   * A null bg is ignored, so nothing is added to the scene or the menu.
   */
  public void addDataSetAndChangeView(String dir, String file, String menuname,
                         BranchGroup bg, boolean changeView){

    //Adds the dataset to the scene, hooks up undo/redo and lists it in the menu

    if(bg != null){
      SceneFile newfile = new SceneFile(objectIndex, dir, file);

      // Replaces any earlier user data, such as the String[] from addBranchGroupToScene, with the
      // scene file record. objectIndex ties the group to its entry.
      bg.setUserData(newfile);
      canvas.addChild(bg);

      TransformHistoryListener tlistener = new TransformHistoryListener();
      ((ListenableTransformGroup) bg.getParent()).addListener(tlistener);
      undoredoMethodPanel.addTransformListener(tlistener);
      ((ListenableTransformGroup) bg.getParent()).fireChangeEvent();

      if(changeView)
          canvas.setViewingTransform(bg, 2.0);

      JMenu data = new JMenu(menuname);
      datasetlist.add(data);
      addnewDataset(data, menuname);
    }


}

  //Estimate the planar division of a dataset
  public void planarDivision(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);

    BranchGroup parentNode = canvas.divideDataset(DatasetInt);

    addDataSet(canvas.getDirectory(DatasetInt), canvas.getFilename(DatasetInt),
        canvas.getFilename(DatasetInt)+" divided", parentNode);

    return;
  }

  //Mirror the X coordinates of a dataset
  public void flipXCoordinates(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);
    canvas.flipCoordinates(DatasetInt, true, false, false);

    return;
  }

  //Mirror the Y coordinates of a dataset
  public void flipYCoordinates(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);
    canvas.flipCoordinates(DatasetInt, false, true, false);

    return;
  }

  //Mirror the Z coordinates of a dataset
  public void flipZCoordinates(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);
    canvas.flipCoordinates(DatasetInt, false, false, true);

    return;
  }


  public void saveRenderedFrame(){

    //Nothing to capture without datasets
    if(datasetlist.getItemCount()<=0) return;

    Dimension screensize = canvas.getSize();
    GraphicsContext3D graph3d = canvas.getGraphicsContext3D();

    ImageComponent2D screenshot = new ImageComponent2D
      (ImageComponent2D.FORMAT_RGB, screensize.width, screensize.height);
    Raster rastershot = new Raster(new Point3f(0, 0, 0),
                                   Raster.RASTER_COLOR, 0, 0,
                                   screensize.width, screensize.height,
                                   screenshot, new DepthComponentInt(0, 0));
    // Reads the current color buffer at the canvas size; the depth component is zero-sized, so no
    // depth is read.
    graph3d.readRaster(rastershot);
    // The image is taken before the dialog opens, so the saved bitmap shows the frame as it was
    // when capture was chosen.
    final BufferedImage screenImage = screenshot.getImage();

    String dir = canvas.getDirectory(0);
    Vector paramv = new Vector();
    // Defaults to a fixed file name in the first dataset's directory.
    paramv.addElement(new Parameter("Bitmap Output File :",  dir + "ShaRPTMP.bmp"));

    final ParamDialog d =
        new ParamDialog("Capture File", paramv,
                        "Ok", null,
                        "Cancel", JFrame.DISPOSE_ON_CLOSE);
    d.addAnswerListener(new AnswerListener() {
      public void yes(AnswerEvent e ){
        BMPFile BMPout = new BMPFile();
        BMPout.saveBitmap(d.getParameter("Bitmap Output File :"), screenImage,
                              screensize.width , screensize.height);
      }
      public void no( AnswerEvent e ){}
      public void cancel( AnswerEvent e ){
        System.out.println("Cancel");
      }
    });
    d.display();

  }


  //Resolve the normals of a dataset
  public void resolveNormals(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);
    canvas.resolveNormals(DatasetInt);

    return;
  }

  //Remove the center of a dataset
  public void removeDataCenterXYZ(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);
    canvas.removeDataCenterXYZ(DatasetInt);

    return;
  }

  //Writes the boundary points of a mesh to a file
  public void getMeshBoundaryPoints(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);


    final int datasetnum = DatasetInt;

    //Open a dialog which asks for an edge count threshold and an output file
    Vector paramv = new Vector();
    paramv.addElement(new Parameter("Edge Count Threshold :", "5"));
    paramv.addElement(new Parameter("Output File :", "temp.pt"));

    final ParamDialog d =
        new ParamDialog("Get edge points", paramv,
                        "Go!"  , null  ,
                        "Cancel", JFrame.DISPOSE_ON_CLOSE);
    d.addAnswerListener(new AnswerListener() {
      public void yes(AnswerEvent e ){
        // A non-numeric threshold makes parseInt throw NumberFormatException inside the callback.
        int nedges = Integer.parseInt(d.getParameter("Edge Count Threshold :"));
        String point_file = d.getParameter("Output File :");

        canvas.getMeshBoundaryPoints(datasetnum, nedges, point_file);

      }

      public void no( AnswerEvent e ){

      }

      public void cancel( AnswerEvent e ){
        System.out.println("Cancel");
      }
    });
    d.display();

  }



  /**
   * Computes break curves on the chosen dataset, using the points of a second dataset picked in a
   * dialog as vertices, and adds each curve as its own dataset.
   */
  public void extractBreakCurves(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);

    canvas.getDirectory(DatasetInt);
    canvas.getFilename(DatasetInt);
    Vector datasetvec = new Vector();

    final int[] datasets = getObjectIndices();

    // The dialog entries follow the order of datasets, so a selection index can be used on that
    // array directly. Unlike fixPointSetNormals, the source dataset stays in the list.
    for(int i = 0; i < datasets.length; i++){
        String datasetstr = new String(canvas.getDirectory(datasets[i]));
        datasetvec.add(datasetstr);
    }

    RadioDialog d = new RadioDialog("Compute Break Curves", "Select the dataset to which you would like to use for vertices.", "Use Selected Set", null, "Cancel", JFrame.DISPOSE_ON_CLOSE, datasetvec);
    d.addAnswerListener(new AnswerListener(){
      public void yes(AnswerEvent e){
        int selection = e.getSelection();
        if(selection == -1)
          System.out.println("Nothing selected.  Cancelling action.");
        else {
          System.out.println("Computing geodesics on dataset " + DatasetInt +" using dataset " + datasets[selection]);
          Point3f[] vertices = canvas.getPoint3fArray(datasets[selection]);
          BranchGroup[] parentNodes = canvas.computeSurfacePointBreakCurves(DatasetInt, vertices);
          // Labels are numbered from 1, e.g. "scan.pt break curve 1"; an empty result adds
          // nothing.
          for(int i = 0; i < parentNodes.length; i++)
          addDataSet(canvas.getDirectory(DatasetInt), canvas.getFilename(DatasetInt),
              canvas.getFilename(DatasetInt)+" break curve " + (i+1), parentNodes[i]);
        }

      }

      public void no(AnswerEvent e){
        System.out.println("No");
      }

      public void cancel(AnswerEvent e){
        System.out.println("Cancel");
      }
    });

    d.display();

  }


  /**
   * Same flow as extractBreakCurves, but it computes geodesics from the chosen vertex dataset.
   */
  public void extractGeodesicCurves(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);

    canvas.getDirectory(DatasetInt);
    canvas.getFilename(DatasetInt);
    Vector datasetvec = new Vector();

    final int[] datasets = getObjectIndices();


    for(int i = 0; i < datasets.length; i++){
      String datasetstr = new String(canvas.getDirectory(datasets[i]));
      datasetvec.add(datasetstr);
    }


    RadioDialog d = new RadioDialog("Compute Geodesics", "Select the dataset to which you would like to use for vertices.", "Use Selected Set", null, "Cancel", JFrame.DISPOSE_ON_CLOSE, datasetvec);
    d.addAnswerListener(new AnswerListener(){
      public void yes(AnswerEvent e){
        int selection = e.getSelection();
        if(selection == -1)
          System.out.println("Nothing selected.  Cancelling action.");
        else {
          System.out.println("Computing geodesics on dataset " + DatasetInt +" using dataset " + datasets[selection]);
          Point3f[] vertices = canvas.getPoint3fArray(datasets[selection]);
          BranchGroup[] parentNodes = canvas.computeSurfacePointGeodesics(DatasetInt, vertices);
          // Each returned group becomes a separate dataset named with a 1-based geodesic number.
          for(int i = 0; i < parentNodes.length; i++)
          addDataSet(canvas.getDirectory(DatasetInt), canvas.getFilename(DatasetInt),
              canvas.getFilename(DatasetInt)+" geodesic " + (i+1), parentNodes[i]);
        }

      }

      public void no(AnswerEvent e){
        System.out.println("No");
      }

      public void cancel(AnswerEvent e){
        System.out.println("Cancel");
      }
    });

    d.display();

  }


}
