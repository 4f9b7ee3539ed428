package app;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;

import gui.ExtensionFileFilter;
import gui.FancyParamDialog;
import gui.floatJScrollBar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.Shape3D;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionListener;
import javax.vecmath.Point3d;
import loaders.idtf.IDTFFileWriter;

import shapes.Plane;
import utils.Java3DUtils;

public class RenderFrame extends JFrame implements RendererApplication, TreeSelectionListener, ChangeListener {

    Renderer canvas;
    public int objectIndex = 0;
    // Action Parameter list
    HashMap<String, Object> actionParameterList = new HashMap<String, Object>();

    /**
     * Converts a file path or URL string to a URI and probes whether the resource can be opened.
     */
    public static URI convertToURI(String path_and_filename)
    {
        // uri stays null if the path cannot be parsed. The probe below then throws a
        // NullPointerException, which is not an IOException and so escapes this method.
        URI uri = null;
        try {
            //convert argout to URI
            if (path_and_filename.indexOf("file:") == -1 && path_and_filename.indexOf("http:") == -1 &&
                    path_and_filename.indexOf("ftp:") == -1)
            {
                File file = new File(path_and_filename);
                uri = file.getAbsoluteFile().toURI();
            } else
                uri = new URI(path_and_filename);
        } catch (Exception e) { e.printStackTrace(); }

        // An IOException from the probe is swallowed, so the URI is returned even when the
        // resource cannot be opened. The probe only has the side effect of opening a connection
        // once.
        try {
            // Make a test connection to see if the remote resource is valid
            URL url = uri.toURL();
            InputStream is = url.openStream();
            is.close();
        } catch (IOException ioe) { }

        System.out.println("Loading URI : " + uri);
        return uri;
    }

    public void openFile(String dialogTitle) {
        // read geometry file(s)
        readGeometryFile(dialogTitle, true);
    }

    public void insertPlane() {
        BranchGroup parentNode = new BranchGroup();
        Shape3D plane = new Plane(0.6);
        Java3DUtils.setStandardPermissions(plane);
        Geometry geom = plane.getGeometry();
        // Capability bits are set by raw numeric index on the geometry before it is attached to
        // the scene. setCapability must run while the node is neither live nor compiled.
        geom.setCapability(18);
        geom.setCapability(17);
        geom.setCapability(8);
        geom.setCapability(0);
        geom.setCapability(4);
        geom.setCapability(5);
        plane.setGeometry(geom);
        parentNode.addChild(plane);
        // The name depends on objectIndex, which is not incremented here. Two planes inserted at
        // the same index get the same name.
        String name = "colorplane" + objectIndex;
        Java3DUtils.setStandardPermissions(parentNode);
        addDataSet(name, name, name, parentNode);
    }
    ////////////////////////////////////////////////////////////////////////////
    // Standard FileChooser
    public static JFileChooser getStandardFileChooser() {
        return getStandardFileChooser(2);
    }

    public static JFileChooser getStandardFileChooser(int initialFilterIndex) {
        JFileChooser chooser = new JFileChooser(".");
        chooser.setSize(800, 500);

        ExtensionFileFilter particleFileFilter = new ExtensionFileFilter();
        particleFileFilter.addExtension("sphere");
        particleFileFilter.setDescription("3D Particle System Data Files");
        chooser.addChoosableFileFilter(particleFileFilter);

        ExtensionFileFilter pointFileFilter = new ExtensionFileFilter();
        pointFileFilter.addExtension("m");
        pointFileFilter.addExtension("pt");
        pointFileFilter.addExtension("data");
        pointFileFilter.addExtension("scan");
        pointFileFilter.setDescription("3D Point Data Files");
        chooser.addChoosableFileFilter(pointFileFilter);

        ExtensionFileFilter filter = new ExtensionFileFilter();
        filter.addExtension("obj");
        filter.addExtension("ply");
        filter.addExtension("wrl");
        filter.addExtension("psm");
        filter.setDescription("Supported 3D File Formats");
        chooser.addChoosableFileFilter(filter);

        // Indices outside 0 to 2 leave the chooser's default filter in place. The no-argument
        // overload picks 2, the general 3D format filter.
        switch (initialFilterIndex) {
            case 0:
                chooser.setFileFilter(particleFileFilter);
                break;
            case 1:
                chooser.setFileFilter(pointFileFilter);
                break;
            case 2:
                chooser.setFileFilter(filter);
                break;
        }
        return chooser;
    }

    public void close() {
        dispose();
    }

    public void triangulatePointSet(String DataSetStr) {
        int datasetInt = processActionCommandString(DataSetStr);
        final int datasetnum = datasetInt;
        // These two getters are called but their results are not used.
        canvas.getDirectory(datasetnum);
        canvas.getFilename(datasetnum);
        BranchGroup bg = canvas.searchTree(datasetnum);
        Point3d MaxXYZ = Renderer.getMaxXYZ(bg);
        Point3d MinXYZ = Renderer.getMinXYZ(bg);

        // Sum of the three bounding-box extents divided by 25, e.g. extents 10, 5 and 10 give 25 /
        // 25 = 1.0. This is the default only; the scrollbar below lets the user go from 0 to twice
        // this value.
        final double cubesize = ((MaxXYZ.x - MinXYZ.x) + (MaxXYZ.y - MinXYZ.y) + (MaxXYZ.z - MinXYZ.z)) / (5.0 * 5.0);
        final double tolerance = 0.1;

        System.out.println("cubesize = " + cubesize);
        // The map is shared by the whole frame and is cleared on every call. Any earlier dialog's
        // callbacks that are still live will write into the new set of values.
        actionParameterList.clear();
        actionParameterList.put("PointsInCube",new Integer(3));
        actionParameterList.put("ErrorTolerance",new Integer(1));
        actionParameterList.put("RelaxationIterations",new Integer(0));
        actionParameterList.put("TesselationCubesize",new Double(cubesize));
        actionParameterList.put("BoundingBoxMargin",new Double(tolerance));
        actionParameterList.put("ShowOctTree",false);
        actionParameterList.put("SegmentedTriangleGroups",false);
        actionParameterList.put("NumTrianglesThresh",new Integer(5));
        actionParameterList.put("NumLevels",new Integer(3));

        // Dialog for parameters
        final FancyParamDialog dialog = new FancyParamDialog("PointSet Tesselation Parameters",
                        null,
                        null,
                        "Exit");

        dialog.addAnswerListener(new AnswerListener() {
            public void yes(AnswerEvent e) { }
            public void no(AnswerEvent e) { }
            public void cancel(AnswerEvent e) { System.out.println("Exited"); }
        });

        // Tesselation cubesize scrollbar
        float[] floatscrollbar_params1 = {
            0.0f,
            (float)((Double)actionParameterList.get("TesselationCubesize")).doubleValue(),
            (float)(2.0*cubesize),
            0.0f
        };
        AdjustmentListener floatscrollbar_callback1 = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
                // The scrollbar's float value is widened to double before storing. The map entry
                // must stay a Double, because the start button casts it.
                double fcube = new Float(adjustable.getFloatValue()).floatValue();
                actionParameterList.put("TesselationCubesize", new Double(fcube));
            }
        };
        dialog.addFloatNumericScrollbar(floatscrollbar_params1,
                floatscrollbar_callback1,
                new Parameter("Tesselation Cubesize", 8)
                );

        // Scrollbar arrays are read by FancyParamDialog, so their slot meanings are defined there.
        // The third entry is always the current map value, which keeps the dialog in step with the
        // defaults set above.
        int[] intscrollbar_params = {
            0,
            3,
            ((Integer)actionParameterList.get("PointsInCube")).intValue(),
            16,
            0
        };

        AdjustmentListener intscrollbar_callback = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                actionParameterList.put("PointsInCube", new Integer(e.getValue()));
            }
        };
        dialog.addIntegerNumericScrollbar(intscrollbar_params,
                intscrollbar_callback,
                new Parameter("Points in Cube Thresh", 5));

        int[] intscrollbar_params2 = {
            0,
            1,
            ((Integer)actionParameterList.get("ErrorTolerance")).intValue(),
            16,
            0
        };

        AdjustmentListener intscrollbar_callback2 = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                actionParameterList.put("ErrorTolerance", new Integer(e.getValue()));
            }
        };
        dialog.addIntegerNumericScrollbar(intscrollbar_params2,
                intscrollbar_callback2,
                new Parameter("Error Tolerance Thresh", 5));

        int[] intscrollbar_params3 = {
            0,
            0,
            ((Integer)actionParameterList.get("RelaxationIterations")).intValue(),
            16,
            0
        };

        AdjustmentListener intscrollbar_callback3 = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                actionParameterList.put("RelaxationIterations", new Integer(e.getValue()));
            }
        };
        dialog.addIntegerNumericScrollbar(intscrollbar_params3,
                intscrollbar_callback3,
                new Parameter("Relaxation Iterations", 5));

        int[] intscrollbar_params4 = {
            0,
            0,
            ((Integer)actionParameterList.get("NumTrianglesThresh")).intValue(),
            16,
            0
        };
        AdjustmentListener intscrollbar_callback4 = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                actionParameterList.put("NumTrianglesThresh", new Integer(e.getValue()));
            }
        };
        dialog.addIntegerNumericScrollbar(intscrollbar_params4,
                intscrollbar_callback4,
                new Parameter("Num Triangles thresh", 5));

        int[] intscrollbar_params5 = {
            0,
            1,
            ((Integer)actionParameterList.get("NumLevels")).intValue(),
            5,
            0
        };
        AdjustmentListener intscrollbar_callback5 = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                actionParameterList.put("NumLevels", new Integer(e.getValue()));
            }
        };
        dialog.addIntegerNumericScrollbar(intscrollbar_params5,
                intscrollbar_callback5,
                new Parameter("Num Octree Levels", 5));

        float[] floatscrollbar_params2 = {
            0.0f,
            (float)((Double)actionParameterList.get("BoundingBoxMargin")).doubleValue(),
            (float)(2.0*tolerance),
            0.0f
        };
        AdjustmentListener floatscrollbar_callback2 = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
                double ftol = new Float(adjustable.getFloatValue()).floatValue();
                actionParameterList.put("BoundingBoxMargin", new Double(ftol));
            }
        };
        dialog.addFloatNumericScrollbar(floatscrollbar_params2,
                floatscrollbar_callback2,
                new Parameter("Bounding Cube Margin (%)", 8)
                );

// Add a Checkbox
        String checkbox_param = "Show OctTree";
        boolean checkbox_initialstate = ((Boolean)actionParameterList.get("ShowOctTree")).booleanValue();
        ItemListener checkbox_callback = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // ItemEvent state 1 is SELECTED, so the flag is true only while the box is
                // checked.
                actionParameterList.put("ShowOctTree", new Boolean(e.getStateChange() == 1));
            }
        };
        dialog.addCheckbox(checkbox_param,
                checkbox_initialstate,
                checkbox_callback,
                new Parameter("Show OctTree :", 1));
        String checkbox_param2 = "Segmented Triangle Groups";
        boolean checkbox_initialstate2 = ((Boolean)actionParameterList.get("SegmentedTriangleGroups")).booleanValue();
        ItemListener checkbox_callback2 = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                actionParameterList.put("SegmentedTriangleGroups",  new Boolean(e.getStateChange() == 1));
            }
        };
        dialog.addCheckbox(checkbox_param2,
                checkbox_initialstate2,
                checkbox_callback2,
                new Parameter("Segmented Triangle Groups :", 1));

        String button_param = "Start tesselation.";
        ActionListener button_callback = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                BranchGroup[] parentNodes = null;
                // The margin is stored as a Double but passed through intValue(), so any fraction
                // is dropped: the default 0.1 and every scrollbar value below 1.0 reach the
                // renderer as 0.
                parentNodes = canvas.triangulatePointSet(datasetnum,
                        ((Double)actionParameterList.get("TesselationCubesize")).doubleValue(),
                        ((Integer)actionParameterList.get("PointsInCube")).intValue(),
                        ((Double)actionParameterList.get("BoundingBoxMargin")).intValue(),
                        ((Integer)actionParameterList.get("ErrorTolerance")).intValue(),
                        ((Integer)actionParameterList.get("RelaxationIterations")).intValue(),
                        ((Boolean)actionParameterList.get("ShowOctTree")).booleanValue(),
                        ((Boolean)actionParameterList.get("SegmentedTriangleGroups")).booleanValue(),
                        ((Integer)actionParameterList.get("NumTrianglesThresh")).intValue(),
                        ((Integer)actionParameterList.get("NumLevels")).intValue());

            // A null result from the renderer adds nothing.
            if (parentNodes!=null) {
                for(int i=0;i<parentNodes.length;i++) {
                    String newsetname = null;
                    // With several groups, each name gets its group index. A single result is
                    // named as one triangulation. Either way, each node becomes a new data set.
                    if (parentNodes.length > 1)
                        newsetname = canvas.getFilename(datasetnum) +
                                " - triangleGroup " + i;
                    else
                        newsetname = canvas.getFilename(datasetnum) +
                                " - triangulation";
                    addDataSet(newsetname, newsetname, newsetname, parentNodes[i]);
                }
            }
            }
        };
        dialog.addButton(button_param, button_callback, new Parameter("Run Tesselator", 0));

        // Show dialog
        dialog.display();
    }

    // Save
    public void save_Object_DataSet(String DataSetStr) {
        int dataset = processActionCommandString(DataSetStr);
        save_Object_DataSet(dataset);
    }

    private int objfiletype = 0;
    //0 -- alias_or ASCII obj
    //1 -- vrml 2.0 ascii
    //2 -- stl ascii
    //3 -- dxf ascii
    //4 -- ply ascii
    //5 -- idtf ascii
    //6 -- radiance ascii
    private static File lastDirectory = null;

    public void save_Object_DataSet(int selectedDataset) {
        // Copied into a final local so the anonymous listener can read it.
        final int dataset = selectedDataset;

        // Dialog for parameters
        final FancyParamDialog dialog = new FancyParamDialog("Save Triangle Mesh to Disk",
                "Save to disk in selected format",
                "Cancel operation without saving",
                null);

        dialog.addAnswerListener(new AnswerListener() {
            public void yes(AnswerEvent event) {
                // get file chooser instance
                final JFileChooser saveFileChooser = getStandardFileChooser();
                if (lastDirectory != null)
                    saveFileChooser.setCurrentDirectory(lastDirectory);
                // The dialog is parented to this frame by the outer-class reference.
                int returnVal = saveFileChooser.showSaveDialog(RenderFrame.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    System.out.println("You chose to save to this file: " + saveFileChooser.getSelectedFile().getName());
                    try {
                        lastDirectory = saveFileChooser.getCurrentDirectory();
                        String path = saveFileChooser.getSelectedFile().getPath();
                        // The stream is opened and passed on but never closed here.
                        FileOutputStream fos = new FileOutputStream(path);
                        // For IDTF the scene writer runs first on the same stream, and then
                        // Save_Object_DataSet is still called with filetype 5. Both writers get
                        // the same stream and path.
                        if (objfiletype == 5)
                            IDTFFileWriter.saveScene(canvas.getView(), canvas.objRoot, fos, path);
                        canvas.Save_Object_DataSet(dataset, transformed, fos, " ", objfiletype, path);
                    } catch (Exception e) {
                        System.out.println(e);
                        e.printStackTrace();
                    }
                }
            }
            public void no(AnswerEvent event) {
                System.out.println("Cancelled");
            }
            public void cancel(AnswerEvent event) {
            }

        });
        // Add original-current radiobuttons...
        int radioselectedbutton = transformed ? 1 : 0;
        final String[] radiobutton_params = {
            "Original",
            "Current"
        };
        ActionListener radiobutton_callback = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("User callback event : " + e.getActionCommand());
                for (int i = 0; i < radiobutton_params.length; i++)
                    if (e.getActionCommand().equals(radiobutton_params[i])) {
                        // Index 0 ("Original") clears transformed, and any other index sets it.
                        // The radio label order must stay in step with this test.
                        transformed = (i==0 ? false : true);
                        System.out.println("Set transformed to " + transformed);
                    }
            }
        };
        dialog.addRadioButton(radiobutton_params,
                radioselectedbutton,
                radiobutton_callback,
                new Parameter("Data Coordinate System", 2));
        // Add filetype radiobuttons
        int radioselectedbutton2 = objfiletype;
        // The label order must match the objfiletype codes listed above, because the selected
        // index is stored directly as the file type. The IDTF special case tests for index 5.
        final String[] radiobutton_params2 = {
            "Alias / Wavefront OBJ File (ASCII)",
            "VRML V2.0 (ASCII)",
            "STL (ASCII)",
            "DXF (ASCII)",
            "PLY (ASCII)",
            "IDTF (ASCII)",
            "Radiance (ASCII)"
        };
        ActionListener radiobutton_callback2 = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("User callback event : " + e.getActionCommand());
                for (int i = 0; i < radiobutton_params2.length; i++)
                    if (e.getActionCommand().equals(radiobutton_params2[i])) {
                        System.out.println("Set filetype to " + i);
                        objfiletype = i;
                    }
            }
        };
        dialog.addRadioButton(radiobutton_params2,
                radioselectedbutton2,
                radiobutton_callback2,
                new Parameter("Output file format", 2));

        dialog.display();
    }

    private int ptfiletype = 0;
    private boolean transformed = false; // no transformations

}
