package app;
import algorithms.PointAlgorithms;

import alignment.AlignmentInterface;
import assemble.AssembleSurfaceEditor;

import com.sun.j3d.utils.shader.StringIO;
import com.sun.j3d.utils.universe.ViewingPlatform;

import editing.SharpSurfaceEditor;
import gui.RegistrationFrame;
import gui.j3d.MouseTreePanePopupAdapter;
import gui.j3d.SceneGraphTreePane;
import gui.j3d.SelectionButtonPanel;
import gui.j3d.UndoRedoButtonPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GLSLShaderProgram;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.InputDevice;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Sensor;
import javax.media.j3d.Shader;
import javax.media.j3d.ShaderAppearance;
import javax.media.j3d.ShaderProgram;
import javax.media.j3d.SourceCodeShader;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionListener;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import seldetro.SeldeTroUI;

import zenvano.LemsPenInputDevice;
import zenvano.PolhemusInputDevice;

import utils.JRadiance;
import utils.ProcessListener;
import algorithms.Animator;
import assemble.AlignmentTool;
import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;
import datastructures.SceneFile;
import datastructures.SelectedPatchBranchGroup;
import datastructures.SharpGeometryInfo;
import datastructures.j3d.surface.Model3D;
import gui.FancyParamDialog;
import gui.FancyParamJPanel;
import gui.floatJScrollBar;
import java.awt.event.AdjustmentEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.Node;
import javax.swing.JFileChooser;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.vecmath.Point3d;
import loaders.MatrixStream;
import math.Matrix;
import utils.Java3DUtils;
import graph.DefaultMeshGraph;
import graph.MeshGraph;
import view.ViewBranchGroup;
import algorithms.VolumeComputation;
import collision.rapid.RAPIDCollisionInfo;
import collision.rapid.RAPIDCollisionPair;
import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicShape3D;
import java.awt.event.AdjustmentListener;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import javax.media.j3d.Group;
import javax.swing.SwingWorker;
import seldetro.j3d.bool.BooleanSandbox;
import sculpt.Sculptor;
import algorithms.surfacedatastructure.SurfaceDataConverter;
import algorithms.surfacedatastructure.SurfaceDataInterpreter;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import loaders.obj.ObjectFile;
import loaders.ply.PLYFileReader;
import loaders.stl.STLFileReader;
import loaders.vrml.VRML97File;
import seldetro.SceneGraphEditor;
import seldetro.lang.Grammar;
import seldetro.shapes.PrimitiveGroup;
import utils.Java3DGeometryUtils;
import gui.ExtensionFileFilter;
import javax.media.j3d.Geometry;
import javax.media.j3d.Shape3D;
import loaders.idtf.IDTFFileWriter;
import shapes.Plane;
import datastructures.listenable.ListenableTransformGroup;
import gui.ParamDialog;
import gui.RadioDialog;
import gui.j3d.MouseTransformAdapter;
import gui.j3d.TransformHistoryListener;
import java.awt.image.BufferedImage;
import javax.media.j3d.DepthComponentInt;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Raster;
import loaders.BMPFile;
import gui.YesNoDialog;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * Main application window: a 3D canvas (Renderer) in the center, a scene-graph tree with an HTML
 * pane on the west, and menus that act on the datasets chosen in the tree. Windows are counted in
 * num_windows, and the process exits when the last one is closed through the window's close
 * button, or on File > Quit.
 *
 * RenderFrame is the main 3d window of the application.
 * The Java3D universe in which the objects live is managed by the class Renderer.
 * 
 * Main window of the renderer: each menu action takes a dataset's action-command string, resolves
 * it to an index and forwards the work to the Renderer, adding any resulting scene nodes as new
 * datasets.
 *
 * @see Renderer
 */
public class RenderFrame
    extends JFrame
    implements RendererApplication, TreeSelectionListener, ChangeListener {

    /**
     * Read-only status line; setStatus writes into it through SwingUtilities.invokeLater, so the
     * text appears on the event dispatch thread even when a loader thread sets it.
     */
    protected JTextField statusField = null;
    ProcessListener proclistener;
    /**
     * Datasets menu with one submenu per dataset, appended by addDataSetAndChangeView;
     * deleteDataset removes entries by the dataset's position in objectList, so this menu and
     * objectList must grow and shrink in the same order.
     */
    public JMenu datasetlist;
    /**
     * Shared by every frame in the process: the no-argument constructor adds one, and both Close
     * Window and the window-closing handler subtract one; the window-closing handler calls
     * System.exit(0) when it reaches zero.
     */
    protected static int num_windows = 0;
    protected static int last_ty_value = 0;
    protected static int last_tx_value = 0;
	// ---------------------------------------------------------------------------------------------
	// CLASS VARIABLES
	Renderer canvas; // canvas for rendering
/** Holds a custom tree pane */
    SceneGraphTreePane treePane;

    /**
     * Read-only text pane under the tree; postToEditPane replaces its whole text, and
     * updateTreePaneInfo fills it with transform reports after every tree selection.
     */
    private JEditorPane htmlPane;
    /**
     * Vertical split whose top holds the toolbar and tree; setEditPane swaps the bottom component
     * for editor interfaces such as the surface editor or alignment interface.
     */
    JSplitPane treeSplitPane;
    JPopupMenu treePopupMenu;
    /**
     * Frame size derived from the capped screen size; the canvas, tree pane and html view all take
     * fractions of it, so changing it rescales the whole layout.
     */
    Dimension framesize;
    /**
     * Number the next added dataset will receive. It is written into SceneFile user data and into
     * every action command of the dataset's submenu, then incremented by addnewDataset;
     * sculptorInterface reads objectIndex - 1 as the most recently loaded dataset.
     */
    public int objectIndex = 0;
    /**
     * Dataset numbers in the order they were added; getObjectIndices, getObjectBranchGroups and
     * collision toggling read it, and deleteDataset uses an entry's position here to remove the
     * matching Datasets submenu.
     */
    ArrayList<Integer> objectList = new ArrayList<Integer>();
    /**
     * Cleared and refilled by valueChanged on each tree selection: Integer dataset numbers for
     * SceneFile groups, Node objects for SharpGeometryInfo groups, and two-element lists of model
     * and patch index for selected patches.
     */
    ArrayList treePaneSelectedObjects;
	// when the user changes a parameter, this UI links the param name to the value
	/** Storage for parameters passed back from interactive dialogs */
	// Action Parameter list
	HashMap<String, Object> actionParameterList = new HashMap<String, Object>(); // stores last iteration
													// parameters used in menu
													// action
	SharpSurfaceEditor sharpSurfaceEditorUI = null;
    /**
     * Toolbar panel that owns the MouseTransformAdapter and the sphere AlignmentTool;
     * getMouseTransformAdapter, getAlignmentTool and getSelectionTool all delegate to it, so it
     * must exist before the first tree selection event.
     */
    SelectionButtonPanel selectionMethodPanel = null;
    /**
     * Receives a TransformHistoryListener for each dataset added through addDataSetAndChangeView,
     * giving undo and redo over dataset transforms.
     */
    UndoRedoButtonPanel undoredoMethodPanel = null;

    /**
     * Passed to the Renderer constructor and not changed anywhere in this class.
     */
    boolean offScreenRendering = false;

    private static final int MAX_PATH_LENGTH = 1024;

    /**
     * Only sets the title: unlike the no-argument constructor it builds no canvas, tree pane or
     * menus and does not add to num_windows, so canvas, treePane and the menus stay null for a
     * frame made this way.
     */
    public RenderFrame(String Frametitle) {
        super(Frametitle);

    }

    /**
     * Builds the whole window in a fixed order: Renderer canvas, tree pane, toolbar, split pane,
     * status field, tree popup menu, menu bar, then pack and show. The canvas has to come first
     * because the tree pane reads its VirtualUniverse and the selection toolbar wraps it.
     */
    public RenderFrame() {
        super("ShaRP - So here's another Rendering Program - Version 1.0");

        // Heavyweight popups let menus draw over the heavyweight 3D canvas; lightweight popups
        // would be painted underneath it.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        // Counted here so the window-closing handler can tell when the last frame of the process
        // is gone.
        num_windows++;

        // Asks the default screen device for its best configuration matching a default Java3D
        // template; the result is handed to the Renderer for its canvas.
        GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
        GraphicsConfiguration bestGC = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);

        Toolkit javakit = Toolkit.getDefaultToolkit();

        Dimension scrsize = javakit.getScreenSize();
        System.out.println("Screen resolution = "+scrsize);
        // Screens wider than 1600 or taller than 1200 are treated as 1280x1024, so a 2560x1440
        // screen gives the same frame as a 1280x1024 one; each test resets both dimensions.
        if (scrsize.width > 1600) {
            scrsize.width = 1280;
            scrsize.height = 1024;
        }
        if (scrsize.height > 1200) {
            scrsize.width = 1280;
            scrsize.height = 1024;
        }

        // Frame is 70% of the capped screen in each direction: 1280x1024 gives 896x716 after the
        // int casts drop the fractions.
        framesize = new Dimension((int) (0.7f * scrsize.width), (int) (0.7f * scrsize.height));


        getContentPane().setLayout(new BorderLayout());

        // Canvas takes 65% of the frame width and 70% of its height; for an 896x716 frame that is
        // 582x501.
        this.canvas = new Renderer(this, (int) (0.65f * framesize.width), (int) (0.7f * framesize.height), bestGC, offScreenRendering);

        getContentPane().add(BorderLayout.CENTER, canvas);

        // Tree pane gets 35% of the frame width (313 for 896) and the full frame height, and
        // browses the canvas's universe.
        treePane = new SceneGraphTreePane(canvas.getVirtualUniverse(), (int) (0.35f * framesize.width), framesize.height);
        treePane.setViewType(SceneGraphTreePane.VIEWTYPE_ALLUSERDATA);
        // The second setLabelType call replaces the first, so LABELNODES_BYCLASS_AND_USERDATA is the one in effect.
        treePane.setLabelType(SceneGraphTreePane.LABELNODES_BYCLASS);
        treePane.setLabelType(SceneGraphTreePane.LABELNODES_BYCLASS_AND_USERDATA);
        treePane.setShowUnreachableNodes(false);
        treePaneSelectedObjects = new ArrayList();
        // Tree selections arrive at valueChanged, which rebuilds the picking groups and
        // treePaneSelectedObjects.
        treePane.addTreeSelectionListener(this);

        htmlPane = new JEditorPane();
        htmlPane.setEditable(false);

        JPanel topPane = new JPanel(new BorderLayout());
        JToolBar iconPane = new JToolBar();

        // The selection panel wraps the canvas and supplies the MouseTransformAdapter used by
        // valueChanged; the undo/redo panel works on the tree pane.
        iconPane.add(selectionMethodPanel = new SelectionButtonPanel(this.canvas));
        iconPane.add(undoredoMethodPanel = new UndoRedoButtonPanel(treePane));
        topPane.add(iconPane, BorderLayout.NORTH);


        topPane.add(treePane, BorderLayout.CENTER);

        JScrollPane htmlView = new JScrollPane(htmlPane);

        // Split pane with the tree on top and the html view below
        treeSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        treeSplitPane.setTopComponent(topPane);
        treeSplitPane.setBottomComponent(htmlView);

        // The html view is 35% of the frame wide and between a third (minimum) and a half
        // (preferred) of the frame height.
        Dimension minimumSize = new Dimension((int) (0.35f * framesize.width), framesize.height / 3);
        Dimension preferredSize = new Dimension((int) (0.35f * framesize.width), framesize.height / 2);
        htmlView.setPreferredSize(preferredSize);
        htmlView.setMinimumSize(minimumSize);

        // Divider starts at mid height, and a resize weight of 0.5 shares later height changes
        // evenly between tree and info pane.
        treeSplitPane.setDividerLocation(framesize.height / 2);
        treeSplitPane.setResizeWeight(0.5);
        treeSplitPane.setOneTouchExpandable(true);
        treeSplitPane.setContinuousLayout(true);

        getContentPane().add(treeSplitPane, BorderLayout.WEST);

        // Fills the tree once with the empty universe; later changes come through updateTreePane.
        treePane.updateTree(canvas.getVirtualUniverse());

        // The status field gets a thin grey line border with a 1-pixel outer margin and 2 pixels
        // of left padding inside the line.
        statusField = new JTextField("");
        statusField.setEditable(false);
        statusField.setBorder(new CompoundBorder(new CompoundBorder(new EmptyBorder(new Insets(1, 1, 1, 1)), new LineBorder(Color.GRAY)), new EmptyBorder(new Insets(0, 2, 0, 0))));
        statusField.setText("Idle");
        statusField.setToolTipText("Status");

        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BorderLayout());
        statusPanel.add(statusField, BorderLayout.CENTER);
        // setStatus posts its work to the event queue, so this text is written after the
        // constructor has finished.
        setStatus("Idle");

        //Tree pane popup menu

        treePopupMenu = new JPopupMenu();
        // Popup shown on the tree; every item acts on getSelectedObjectIndices, which stays empty
        // until a branch group carrying SceneFile user data has been selected.
        JMenu view = new JMenu("View");
        treePopupMenu.add(view);

        JMenu camera;
        view.add(camera = new JMenu("Camera"));
        JMenuItem view_selection;
        camera.add(view_selection = new JMenuItem("Look at Selected Objects"));
        view_selection.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Passes the selected dataset numbers to the canvas to set the camera view on
                // them.
                canvas.setCameraView(getSelectedObjectIndices());
            }
        });
        camera.addSeparator();
        JMenuItem look_x;
        // The int argument of this JMenuItem constructor is a mnemonic, not an accelerator, so F1
        // to F3 are only mnemonics for these items.
        camera.add(look_x = new JMenuItem("Look X", KeyEvent.VK_F1));
        JMenuItem look_y;
        camera.add(look_y = new JMenuItem("Look Y", KeyEvent.VK_F2));
        JMenuItem look_z;
        camera.add(look_z = new JMenuItem("Look Z", KeyEvent.VK_F3));
        look_x.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Look along +X with +Y up, then reframe the selection with that orientation.
                Vector3f viewDir = new Vector3f(1.0f, 0.0f, 0.0f);
                Vector3f upDir = new Vector3f(0.0f, 1.0f, 0.0f);
                canvas.setCameraOrientation(viewDir, upDir);
                canvas.setCameraView(getSelectedObjectIndices());
            }
        });
        look_y.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Looking along +Y, the up vector cannot also be +Y, so -Z is used as up.
                Vector3f viewDir = new Vector3f(0.0f, 1.0f, 0.0f);
                Vector3f upDir = new Vector3f(0.0f, 0.0f, -1.0f);
                canvas.setCameraOrientation(viewDir, upDir);
                canvas.setCameraView(getSelectedObjectIndices());
            }
        });
        look_z.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Look along +Z with +Y up, then reframe the selection.
                Vector3f viewDir = new Vector3f(0.0f, 0.0f, 1.0f);
                Vector3f upDir = new Vector3f(0.0f, 1.0f, 0.0f);
                canvas.setCameraOrientation(viewDir, upDir);
                canvas.setCameraView(getSelectedObjectIndices());
            }
        });

        JMenu renderStyle;
        view.add(renderStyle = new JMenu("Rendering Style"));
        JMenuItem wireframe;
        renderStyle.add(wireframe = new JMenuItem("Wireframe"));
        wireframe.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Each rendering style item passes one PolygonAttributes mode for the selected
                // datasets: lines here, filled polygons and points in the next two.
                canvas.setPolygonAttributes(PolygonAttributes.POLYGON_LINE, getSelectedObjectIndices());
            }
        });
        JMenuItem polygons;
        renderStyle.add(polygons = new JMenuItem("Polygon Mesh"));
        polygons.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                canvas.setPolygonAttributes(PolygonAttributes.POLYGON_FILL, getSelectedObjectIndices());
            }
        });
        JMenuItem points;
        renderStyle.add(points = new JMenuItem("Point Cloud"));
        points.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                canvas.setPolygonAttributes(PolygonAttributes.POLYGON_POINT, getSelectedObjectIndices());
            }
        });
        JMenuItem pointsize;
        renderStyle.add(pointsize = new JMenuItem("Change Pointsize"));
        pointsize.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                changePointSize();
            }
        });
        JMenuItem normalshading;
        renderStyle.add(normalshading = new JMenuItem("Normal shading"));
        normalshading.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Builds a new GLSL shader appearance on each click and applies the same
                // appearance object to every selected dataset.
                int[] objIndices = getSelectedObjectIndices();
                ShaderAppearance a = new ShaderAppearance();
                String vertexProgram = null;
                String fragmentProgram = null;
                try {
                    // Both shader sources are read from the classpath; an IOException while
                    // reading either one ends the process with status 1.
                    vertexProgram = StringIO.readFully(getClass().getResource("/resources/j3d/shaders/simple.vert"));
                    fragmentProgram = StringIO.readFully(getClass().getResource("/resources/j3d/shaders/simple.frag"));
                } catch (IOException ex) {
                    System.exit(1);
                }
                // GLSL vertex and fragment shaders
                Shader[] shaders = new Shader[2];
                // The vertex and fragment shaders together form one GLSL program set on the fresh
                // ShaderAppearance.
                shaders[0] = new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_VERTEX, vertexProgram);
                shaders[1] = new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_FRAGMENT, fragmentProgram);
                ShaderProgram shaderProgram = new GLSLShaderProgram();
                shaderProgram.setShaders(shaders);
                a.setShaderProgram(shaderProgram);
                canvas.setAppearance(a, objIndices);
            }
        });

        JMenu texture;
        view.add(texture = new JMenu("Texture Mode"));
        JMenuItem texBlend;
        texture.add(texBlend = new JMenuItem("Blend"));
        texBlend.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Each Texture Mode item passes one TextureAttributes mode constant for the
                // selected datasets; blend, combine, decal, modulate and replace differ only in
                // that constant.
                canvas.setTextureMode(TextureAttributes.BLEND, getSelectedObjectIndices());
            }
        });
        JMenuItem texCombine;
        texture.add(texCombine = new JMenuItem("Combine"));
        texCombine.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                canvas.setTextureMode(TextureAttributes.COMBINE, getSelectedObjectIndices());
            }
        });
        JMenuItem texDecal;
        texture.add(texDecal = new JMenuItem("Decal"));
        texDecal.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                canvas.setTextureMode(TextureAttributes.DECAL, getSelectedObjectIndices());
            }
        });
        JMenuItem texModulate;
        texture.add(texModulate = new JMenuItem("Modulate"));
        texModulate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                canvas.setTextureMode(TextureAttributes.MODULATE, getSelectedObjectIndices());
            }
        });
        JMenuItem texReplace;
        texture.add(texReplace = new JMenuItem("Replace"));
        texReplace.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                canvas.setTextureMode(TextureAttributes.REPLACE, getSelectedObjectIndices());
            }
        });

        // The pointsize variable is reused for the Change Scale and Change Appearance items; each
        // assignment gets its own listener, so the three items stay independent.
        view.add(pointsize = new JMenuItem("Change Scale"));
        pointsize.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                changeScale();
            }
        });
        view.add(pointsize = new JMenuItem("Change Appearance"));
        pointsize.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                changeAppearance();
            }
        });
        JMenuItem test;
        view.add(test = new JMenuItem("Volume Estimation"));
        test.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Starts one volume computation thread per selected dataset; see computeVolume.
                computeVolume();
            }
        });
        JMenuItem test2;
        view.add(test2 = new JMenuItem("Split with Plane"));
        test2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Works only with exactly two selected datasets; see splitWithPlane.
                splitWithPlane();
            }
        });
        JMenuItem transparency;
        view.add(transparency = new JMenuItem("Change Transparency"));
        transparency.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                changeTransparency();
            }
        });
        JMenuItem color;
        view.add(color = new JMenuItem("Change Color"));
        color.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                changeColor();
            }
        });
        JMenuItem flipnormals;
        view.add(flipnormals = new JMenuItem("Flip Normals"));
        flipnormals.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Flips normals dataset by dataset, one canvas call per selected dataset.
                int[] selectedObjects = getSelectedObjectIndices();
                for (int i = 0; i < selectedObjects.length; i++) {
                    canvas.flipNormals(selectedObjects[i]);
                }
            }
        });
        JCheckBoxMenuItem flatshading_onoff;
        view.add(flatshading_onoff = new JCheckBoxMenuItem("Shading = Flat(on)/Gouraud(off)"));
        flatshading_onoff.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent iev) {
                // Fill mode is set before the shading model; a checked box gives flat shading, an
                // unchecked one Gouraud shading, both on the current selection.
                canvas.setPolygonAttributes(PolygonAttributes.POLYGON_FILL, getSelectedObjectIndices());
                int shadingModel = iev.getStateChange() == ItemEvent.SELECTED ? ColoringAttributes.SHADE_FLAT : ColoringAttributes.SHADE_GOURAUD;
                canvas.setShadingAttributes(shadingModel, getSelectedObjectIndices());
            }
        });

        JMenu actions = new JMenu("Actions");
        treePopupMenu.add(actions);
        JMenuItem edit;
        actions.add(edit = new JMenuItem("Edit"));
        edit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Opens the surface editor for the first selected dataset only; with nothing
                // selected nothing happens.
                int[] selectedObjects = getSelectedObjectIndices();
                if (selectedObjects.length > 0) {
                    openEditMenuNew(selectedObjects[0]);
                }
            }
        });
        JMenuItem matchpoints;
        actions.add(matchpoints = new JMenuItem("Match Points on selected Objects"));
        matchpoints.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Needs at least two selected datasets; the first is moved onto the second using
                // surface points picked on each, and any further selections are ignored.
                int[] selectedObjects = getSelectedObjectIndices();
                if (selectedObjects.length > 1) {
                    // Picked points are paired by array position, so the i-th point picked on the
                    // first dataset is matched with the i-th point on the second.
                    Point3f[] ptsetA = canvas.getSelectedSurfacePoints(selectedObjects[0], true);
                    Point3f[] ptsetB = canvas.getSelectedSurfacePoints(selectedObjects[1], true);
                    // truncate both point sets to the same length
                    if (ptsetA.length > ptsetB.length) {
                        Point3f[] newptsetA = new Point3f[ptsetB.length];
                        System.arraycopy(ptsetA, 0, newptsetA, 0, newptsetA.length);
                        ptsetA = newptsetA;
                    }
                    // When the second set is longer it is cut the same way; e.g. 3 picks on the
                    // first dataset and 5 on the second keep only the second's first 3.
                    if (ptsetB.length > ptsetA.length) {
                        Point3f[] newptsetB = new Point3f[ptsetA.length];
                        for (int i = 0; i < newptsetB.length; i++) {
                            newptsetB[i] = ptsetB[i];
                        }
                        ptsetB = newptsetB;
                    }
                    // Fewer than three pairs only print a message; with three or more a rigid
                    // match is computed from the pairs.
                    if (ptsetA.length >= 3) {
                        Matrix4d transform = PointAlgorithms.matchPointsets(ptsetA, ptsetB, true);
                        Transform3D xform = new Transform3D(transform);
                        // Only the first selected dataset is transformed; the second stays where
                        // it is as the reference.
                        int[] arrayofone = {selectedObjects[0]};
                        canvas.transformData(arrayofone, xform);
                    } else {
                        System.out.println("Matching " + ptsetA.length + " points is not enough. At least 3 "
                                + "points on each surface must be selected.");
                    }
                }
            }
        });
        JCheckBoxMenuItem shownormals_onoff;
        actions.add(shownormals_onoff = new JCheckBoxMenuItem("Show Normal Vectors"));
        shownormals_onoff.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent iev) {
                // Checked shows normal vectors on the selected datasets, unchecked hides them.
                if (iev.getStateChange() == ItemEvent.SELECTED) {
                    canvas.showNormals(true, getSelectedObjectIndices());
                }
                if (iev.getStateChange() == ItemEvent.DESELECTED) {
                    canvas.showNormals(false, getSelectedObjectIndices());
                }
            }
        });
        JCheckBoxMenuItem computeOcclusion;
        actions.add(computeOcclusion = new JCheckBoxMenuItem("Compute Occlusion"));
        computeOcclusion.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent iev) {
                // Every toggle, checking or unchecking, reruns the ambient occlusion computation
                // on the current selection with the same fixed arguments 8 and 2.0f.
                canvas.computeAmbientOcclusion(8, 2.0f, getSelectedObjectIndices());
            }
        });
        JMenuItem estimateRBF;
        actions.add(estimateRBF = new JMenuItem("Estimate RBF Surface"));
        estimateRBF.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int[] selectedObjects = getSelectedObjectIndices();
                if (selectedObjects.length > 0) {
                    // Builds a radial basis surface from the first selected dataset and adds it as
                    // a new dataset under one fixed name used for directory, file and menu.
                    BranchGroup rbfBG = canvas.generateRadialBasis(selectedObjects[0]);
                    String setname = "Points EuclideanDT Level = 1";
                    addDataSet(setname, setname, setname, rbfBG);
                }
            }
        });

        JMenu xformMenu = new JMenu("Transform");
        JMenu flipAxes = new JMenu("Rotate");
        actions.add(xformMenu);
        xformMenu.add(flipAxes);
        JMenuItem saveXform;
        xformMenu.add(saveXform = new JMenuItem("Save Transform To File"));
        saveXform.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Writes the transforms of the selected datasets to a chosen file; see
                // saveSelectedObjectsTransform.
                saveSelectedObjectsTransform();
            }
        });
        JMenuItem readXform;
        xformMenu.add(readXform = new JMenuItem("Set Transform From File"));
        readXform.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                setSelectedObjectsTransform();
            }
        });
        JMenuItem animate;
        xformMenu.add(animate = new JMenuItem("Animate From File"));
        animate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                animateSelectedObjectsFromFile();
            }
        });
        JMenuItem unifycoordinates;
        xformMenu.add(unifycoordinates = new JMenuItem("Unify Coordinate Systems"));
        unifycoordinates.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The third argument separates the two items: false here for Unify Coordinate
                // Systems, true for Root Transform = Identity below.
                canvas.unifyCoordinates(true, getSelectedObjectIndices(), false);
            }
        });
        JMenuItem setIdentity;
        xformMenu.add(setIdentity = new JMenuItem("Root Transform = Identity"));
        setIdentity.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                canvas.unifyCoordinates(true, getSelectedObjectIndices(), true);
            }
        });
        JMenuItem rotX;
        flipAxes.add(rotX = new JMenuItem("Around x-axis 90 degrees"));
        rotX.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Rotates each selected dataset by 90 degrees about x, one canvas call per
                // dataset; the y and z items below do the same about their axes.
                int[] selectedObjects = getSelectedObjectIndices();
                for (int i = 0; i < selectedObjects.length; i++) {
                    canvas.rotXCoordinates(selectedObjects[i]);
                }
            }
        });
        JMenuItem rotY;
        flipAxes.add(rotY = new JMenuItem("Around y-axis 90 degrees"));
        rotY.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int[] selectedObjects = getSelectedObjectIndices();
                for (int i = 0; i < selectedObjects.length; i++) {
                    canvas.rotYCoordinates(selectedObjects[i]);
                }
            }
        });
        JMenuItem rotZ;
        flipAxes.add(rotZ = new JMenuItem("Around z-axis 90 degrees"));
        rotZ.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int[] selectedObjects = getSelectedObjectIndices();
                for (int i = 0; i < selectedObjects.length; i++) {
                    canvas.rotZCoordinates(selectedObjects[i]);
                }
            }
        });
        JMenuItem decimate;
        actions.add(decimate = new JMenuItem("Decimate PointSet"));
        decimate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                decimatePointSet();
            }
        });
        JMenuItem delete;
        actions.add(delete = new JMenuItem("Delete"));
        delete.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Deletes the selected datasets one by one; deleteDataset already refreshes the
                // tree each time, and the final refresh covers an empty selection.
                int[] selectedObjects = getSelectedObjectIndices();
                for (int i = 0; i < selectedObjects.length; i++) {
                    deleteDataset(selectedObjects[i]);
                }
                updateTreePane();
            }
        });

        // The adapter shows treePopupMenu for mouse events on the tree.
        MouseListener treePopupListener = new MouseTreePanePopupAdapter(treePopupMenu);
        treePane.addTreeMouseListener(treePopupListener);

        //Create a Menu

        JMenuBar menubar = new JMenuBar();
        // Menu order on the bar follows the add calls below: File, Edit, View, Options, Interface,
        // Datasets.
        this.setJMenuBar(menubar);

        JMenu f = new JMenu("File");
        JMenu e = new JMenu("Edit");
        JMenu v = new JMenu("View");
        JMenu o = new JMenu("Options");
        JMenu iface_config = new JMenu("Interface");
        datasetlist = new JMenu("Datasets");


        menubar.add(f);
        menubar.add(e);
        menubar.add(v);
        menubar.add(o);
        menubar.add(iface_config);
        menubar.add(datasetlist);

        JMenuItem item;
        // Ctrl+O opens files, Ctrl+W closes this window and Ctrl+Q quits; the int constructor
        // arguments are mnemonics.
        f.add(item = new JMenuItem("Open File", KeyEvent.VK_O));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        JMenuItem nw;
        f.add(nw = new JMenuItem("New Window", KeyEvent.VK_N));
        JMenuItem cl;
        f.add(cl = new JMenuItem("Close Window", KeyEvent.VK_W));
        cl.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK));
        f.addSeparator();
        JMenuItem q;
        f.add(q = new JMenuItem("Quit", KeyEvent.VK_Q));
        q.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));

        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Shows a multi-select chooser and loads each chosen file in turn through loadURL.
                openFile("Load File");
            }
        });

        nw.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens another frame with its own canvas and universe; its constructor adds one
                // to num_windows.
                new RenderFrame();
            }
        });
        cl.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Disposes this frame and takes one off the shared window count.
                close();
                num_windows--;
                if (num_windows == 0) {
                }
            }
        });

        q.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Disposes this frame and ends the whole process, whatever other frames are open.
                close();
                System.exit(0);
            }
        });
        JCheckBoxMenuItem projectionrender_onoff;
        v.add(projectionrender_onoff = new JCheckBoxMenuItem("Orthogonal Projection"));
        projectionrender_onoff.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent iev) {
                // Checked switches the canvas to orthogonal projection, unchecked back.
                if (iev.getStateChange() == ItemEvent.SELECTED) {
                    canvas.setProjectionMatrix(true);
                }
                if (iev.getStateChange() == ItemEvent.DESELECTED) {
                    canvas.setProjectionMatrix(false);
                }
            }
        });
        JMenuItem changeFrontClippingDistance;
        v.add(changeFrontClippingDistance = new JMenuItem("Change Front Clipping Distance"));
        changeFrontClippingDistance.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Opens the clipping distance slider dialog; see changeFrontClippingPlaneDistance.
                changeFrontClippingPlaneDistance();

            }
        });
        JMenuItem insertplane;
        v.add(insertplane = new JMenuItem("Insert Plane"));
        insertplane.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Adds a plane dataset to the scene; see insertPlane.
                insertPlane();

            }
        });

        JMenuItem planarsection;
        v.add(planarsection = new JMenuItem("Compute Planar Section"));
        planarsection.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Calls the canvas directly; no dataset selection is passed.
                canvas.computePlanarSection();

            }
        });
        JMenuItem elias;
        v.add(elias = new JMenuItem("Elias"));
        elias.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Calls the canvas method of this name directly, without a selection.
                canvas.eliasCode();

            }
        });

        // Head tracking menu only when the java.headtracking property is "true"
        String headTrackingProp = System.getProperty("java.headtracking");
        // The null check is needed because getProperty returns null when the property is unset;
        // the comparison ignores case, so -Djava.headtracking=TRUE also enables the menu item.
        if (headTrackingProp != null && (new String("true").compareToIgnoreCase(headTrackingProp) == 0)) {
            JCheckBoxMenuItem headtracking_onoff;
            // The item starts checked, but ItemListener only fires on later changes, so tracking
            // is not switched on until the user toggles the box.
            v.add(headtracking_onoff = new JCheckBoxMenuItem("Head Tracking Enable", true));
            headtracking_onoff.addItemListener(new ItemListener() {
                PhysicalBody _physical_body;
                PhysicalEnvironment _physical_environment;
                Sensor _polhemus_sensor;
                InputDevice _myDevice;
                PolhemusInputDevice _polhemus_device;
                View _view;
                ViewingPlatform _viewplatform;

                @Override
                public void itemStateChanged(ItemEvent iev) {
                    if (iev.getStateChange() == ItemEvent.SELECTED) {
                        // Checking enables tracking on the view and marks the first
                        // LemsPenInputDevice found among the physical environment's input devices
                        // as shared; the loop stops at that first match.
                        _view = canvas.getVirtualUniverse().getView();
                        _view.setTrackingEnable(true);
                        Enumeration inputDevices = canvas.getVirtualUniverse().getView().getPhysicalEnvironment().getAllInputDevices();
                        while (inputDevices.hasMoreElements()) {
                            _myDevice = (InputDevice) inputDevices.nextElement();
                            if (_myDevice instanceof LemsPenInputDevice) {
                                ((LemsPenInputDevice) _myDevice).setInputDeviceShared(true);
                                break;
                            }
                        }

                    }
                    if (iev.getStateChange() == ItemEvent.DESELECTED) {
                        // Unchecking reverses both steps: tracking off and the first
                        // LemsPenInputDevice no longer shared.
                        _view = canvas.getVirtualUniverse().getView();
                        _view.setTrackingEnable(false);
                        Enumeration inputDevices = canvas.getVirtualUniverse().getView().getPhysicalEnvironment().getAllInputDevices();
                        while (inputDevices.hasMoreElements()) {
                            _myDevice = (InputDevice) inputDevices.nextElement();
                            if (_myDevice instanceof LemsPenInputDevice) {
                                ((LemsPenInputDevice) _myDevice).setInputDeviceShared(false);
                                break;
                            }
                        }

                    }
                }
            });
        }
        //Options Menu
        JMenuItem screencapture;
        // Saves the current canvas image to a bitmap; see saveRenderedFrame.
        o.add(screencapture = new JMenuItem("Screen Capture"));
        screencapture.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                saveRenderedFrame();
            }
        });
        JCheckBoxMenuItem collisions_onoff;
        o.add(collisions_onoff = new JCheckBoxMenuItem("Collision Detection On/Off"));
        collisions_onoff.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent iev) {
                // Collision toggling covers every listed dataset, not just the selection, so
                // objectList is copied into an int array first.
                int[] datasets = new int[objectList.size()];
                for (int i = 0; i < datasets.length; i++) {
                    datasets[i] = objectList.get(i).intValue();
                }
                if (iev.getStateChange() == ItemEvent.SELECTED) {
                    canvas.setCollisionAttributes(true, datasets);
                }
                if (iev.getStateChange() == ItemEvent.DESELECTED) {
                    canvas.setCollisionAttributes(false, datasets);
                }
            }
        });
        JCheckBoxMenuItem continuouscapture_onoff;
        o.add(continuouscapture_onoff = new JCheckBoxMenuItem("Continuous Screen Capture"));
        continuouscapture_onoff.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent iev) {
                if (iev.getStateChange() == ItemEvent.SELECTED) {
                    // Sets the canvas's public writeJPEG_ flag to the box state.
                    canvas.writeJPEG_ = true;
                }
                if (iev.getStateChange() == ItemEvent.DESELECTED) {
                    canvas.writeJPEG_ = false;
                }
            }
        });
        o.addSeparator();
        JMenuItem chooseBgColor;
        o.add(chooseBgColor = new JMenuItem("Choose Background Color"));
        chooseBgColor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                new JColorChooser();
                // The chooser starts from the canvas's bgColor; the picked color is written to
                // bgNode, and bgColor is only read here as the starting color.
                Color currentColor = new Color(canvas.bgColor.x, canvas.bgColor.y, canvas.bgColor.z);
                Color newBgColor = JColorChooser.showDialog(canvas, "Select Background Color", currentColor);
                // null when the dialog is cancelled
                if (newBgColor != null) {
                    // getRGBColorComponents(null) allocates a three-element float array with
                    // components in 0..1, which Color3f takes directly.
                    Color3f newCanvasBG = new Color3f(newBgColor.getRGBColorComponents(null));
                    canvas.bgNode.setColor(newCanvasBG);
                }

            }
        });
        JCheckBoxMenuItem pickmodegeometry_onoff;
        o.add(pickmodegeometry_onoff = new JCheckBoxMenuItem("Allow Point Picking"));
        pickmodegeometry_onoff.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent iev) {
                if (iev.getStateChange() == ItemEvent.SELECTED) {
                    // Point picking is switched for every listed dataset, not just the selection.
                    canvas.changePickMode(true, getObjectIndices());
                }
                if (iev.getStateChange() == ItemEvent.DESELECTED) {
                    canvas.changePickMode(false, getObjectIndices());
                }
            }
        });
        //end Options menu

        //Interface Configuration Menu

        JMenuItem changeMoveSensitivity;
        iface_config.add(changeMoveSensitivity = new JMenuItem("Set Mouse Move Sensitivity"));
        changeMoveSensitivity.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                changeMoveSensitivity();
            }
        });

        JMenuItem changeRotateSensitivity;
        iface_config.add(changeRotateSensitivity = new JMenuItem("Set Mouse Rotation Sensitivity"));
        changeRotateSensitivity.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                changeRotateSensitivity();
            }
        });

        JCheckBoxMenuItem picksurface_onoff;
        iface_config.add(picksurface_onoff = new JCheckBoxMenuItem("Pick Surface Points", false));
        picksurface_onoff.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent iev) {
                if (iev.getStateChange() == ItemEvent.SELECTED) {
                    // Surface picking is switched for every listed dataset through
                    // getObjectIndices.
                    canvas.setPickSurfaceInterface(true, getObjectIndices());
                }
                if (iev.getStateChange() == ItemEvent.DESELECTED) {
                    canvas.setPickSurfaceInterface(false, getObjectIndices());
                }
            }
        });
        JMenuItem alignmentInterface;
        iface_config.add(alignmentInterface = new JMenuItem("Alignment Interface"));
        alignmentInterface.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The alignment interface is built for objectIndex, placed in the lower split
                // pane, and added as a tree selection listener so it sees later selections too.
                AlignmentInterface alignInterface = new AlignmentInterface(RenderFrame.this, canvas, objectIndex);
                setEditPane(alignInterface.getInterface());
                treePane.addTreeSelectionListener(alignInterface);
            }
        });
        JMenuItem alignmentRegistration;
        iface_config.add(alignmentRegistration = new JMenuItem("Alignment Registration"));
        alignmentRegistration.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Registration needs exactly two selected datasets; any other count only prints a
                // message.
                int[] selectedObjects = getSelectedObjectIndices();
                BranchGroup[] bgs = new BranchGroup[2];
                Transform3D[] oriTrans = new Transform3D[2];
                if (selectedObjects.length == 2) {
                    // Each dataset's parent TransformGroup transform is read before its branch
                    // group is detached, because after detach the group no longer has that parent.
                    for (int i = 0; i < selectedObjects.length; i++) {
                        Transform3D transform = new Transform3D();
                        bgs[i] = canvas.searchTree(selectedObjects[i]);
                        ((TransformGroup) bgs[i].getParent()).getTransform(transform);
                        oriTrans[i] = transform;
                        bgs[i].detach();
                    }
                    // The tree selection is cleared and this window disabled while the
                    // registration frame works on the detached groups.
                    treePane.clearSelection();
                    ((JComponent) canvas.getParent()).getTopLevelAncestor().setEnabled(false);
                    RegistrationFrame rframe = new RegistrationFrame(canvas, false);
                    Object[] names = {bgs[0].getUserData(), bgs[1].getUserData()};
                    // The user picks the base object by its user data; the base object's saved
                    // transform becomes the reference transform and it is passed first to the
                    // registration frame.
                    Object selectedName = JOptionPane.showInputDialog(null,
                            "Select Base Object",
                            "Registration--Manual",
                            JOptionPane.INFORMATION_MESSAGE, null,
                            names, names[0]);
                    if (selectedName != null) {
                        if (selectedName.equals(bgs[0].getUserData())) {
                            rframe.setRefTransform3D(oriTrans[0]);
                            rframe.addDataSet(bgs[0], bgs[1]);
                        } else {
                            rframe.setRefTransform3D(oriTrans[1]);
                            rframe.addDataSet(bgs[1], bgs[0]);
                        }
                    } else {
                        // Cancelling reattaches both groups with canvas.addChild, the same call
                        // addDataSetAndChangeView uses, disposes the registration frame and
                        // enables this window again.
                        canvas.addChild(bgs[0]);
                        canvas.addChild(bgs[1]);
                        rframe.dispose();
                        ((JComponent) canvas.getParent()).getTopLevelAncestor().setEnabled(true);
                    }

                } else {
                    System.out.println("Need two objects to do registration!");
                }
            }
        });
        JCheckBoxMenuItem assembleobjects_onoff;
        iface_config.add(assembleobjects_onoff = new JCheckBoxMenuItem("Old : Object Alignment Algorithm Development", false));
        assembleobjects_onoff.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent iev) {
                if (iev.getStateChange() == ItemEvent.SELECTED) {
                    // Checking creates a new AssembleSurfaceEditor for objectIndex each time the
                    // box goes on.
                    new AssembleSurfaceEditor(RenderFrame.this, canvas, objectIndex);
                }
                if (iev.getStateChange() == ItemEvent.DESELECTED) {
                }
            }
        });
        JMenuItem raytracescene;
        iface_config.add(raytracescene = new JMenuItem("Raytrace Scene"));
        raytracescene.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Camera pose is read from the canvas's camera TransformGroup into a 4x4 matrix so
                // its columns can be taken apart below.
                JRadiance rad = new JRadiance();
                TransformGroup camera_poseGroup = canvas.getCameraTransformGroup();
                Transform3D camera_pose3D = new Transform3D();
                camera_poseGroup.getTransform(camera_pose3D);
                Matrix4d m4 = new Matrix4d();
                camera_pose3D.get(m4);
                // The columns of the camera rotation give the view direction (third column, camera Z)
                // and the up vector (second column). The translation column gives the camera
                // position. Both fields of view are fixed at 45 degrees.
                double[] view_dir_vec = {m4.getM02(), m4.getM12(), m4.getM22()};
                double[] view_up_vec = {m4.getM01(), m4.getM11(), m4.getM21()};
                double[] camera_pos = {m4.getM03(), m4.getM13(), m4.getM23()};
                double horizView = 45.0;
                double vertView = 45.0;
                // Raytraces the canvas's objTrans subtree from that camera with 45-degree
                // horizontal and vertical fields of view.
                rad.raytrace(canvas.objTrans, view_dir_vec, view_up_vec, camera_pos, horizView, vertView, true);

            }
        });
        JCheckBoxMenuItem sculptor_onoff;
        iface_config.add(sculptor_onoff = new JCheckBoxMenuItem("Sculpt a shape...", false));
        sculptor_onoff.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent iev) {
                if (iev.getStateChange() == ItemEvent.SELECTED) {
                    // Checking starts the sculpt interface, which first asks for a model file.
                    sculptorInterface();
                }
                if (iev.getStateChange() == ItemEvent.DESELECTED) {
                }
            }
        });
        JMenuItem seldeTro;
        iface_config.add(seldeTro=new JMenuItem("Procedural Modeling"));
        seldeTro.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The procedural modeling interface replaces the lower split pane.
                SeldeTroUI seldeTroUI=new SeldeTroUI(RenderFrame.this,canvas);
                setEditPane(seldeTroUI.getInterface());
            }
        });


        //end Interface menu

        // Exit the application when the last window is closed
        addWindowListener(
                new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {

                        // With two counted frames open, closing the first leaves num_windows at 1
                        // and the process keeps running; closing the second brings it to 0 and
                        // calls System.exit(0).
                        close();
                        num_windows--;
                        if (num_windows == 0) {
                            System.exit(0);
                        }
                    }
                });

        // Size the frame to its components and show it
        pack();
        // pack sizes the frame from the preferred sizes set above before it is shown.
        setVisible(true);

    }


  /**
   * Closes out all the resources.
   */
  public void dispose() {
    // Disposes the Swing frame first, then takes the Java3D view apart: clears the offscreen
    // buffer if the canvas renders offscreen, removes all Canvas3Ds from the view, detaches its
    // view platform and removes every locale from the universe.
    super.dispose();
    if (canvas.isOffScreen()) {
      canvas.setOffScreenBuffer(null);
    }
    // Removing canvases before detaching the platform and locales leaves the view with nothing
    // left to render into.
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
  
  /**
   * Returns the same object as getAlignmentTool: the selection panel's sphere tool.
   */
  public AlignmentTool getSelectionTool() {
    return (selectionMethodPanel.getSphereTool());
  }
//----------------------------------------------------------------

  public void stateChanged(ChangeEvent e) {
    // Only change events whose source is a Model3D refresh the tree; events from other sources are
    // ignored.
    if (e.getSource() instanceof Model3D)
      updateTreePane();
  }

  public final void setStatus(String s) {
    // The text is set on the event dispatch thread, so this can be called from any thread; the
    // anonymous subclass reads the frame and text back from the SwingSetRunnable fields.
    SwingUtilities.invokeLater(new SwingSetRunnable(this, s) {
      public void run() {
        swingset.statusField.setText((String) obj);
      }
    }
            );
  }

  /**
   * Runnable that carries a frame and one value for work done later; its own run does nothing, so
   * callers subclass it and override run as setStatus does.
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
    // Rebuilds the tree from the universe, then rewrites the info pane for the current selection;
    // call it after any scene change so added or removed datasets show.
    treePane.updateTree(canvas.getVirtualUniverse());
    updateTreePaneInfo();
  }

  /**
   Updates the bottom portion of the scene graph tree browser
   *
   */
  public void setEditPane(JComponent newJComponent) {
    // Replaces the lower component of the split pane and recomputes the divider from the
    // components' preferred sizes.
    treeSplitPane.setBottomComponent(newJComponent);
    treeSplitPane.resetToPreferredSizes();
  }

  /**
   Updates the bottom portion of the scene graph tree browser
   *
   */
  public void postToEditPane(String str) {
    // Replaces the whole text of the html pane, which shows only while it is the split pane's
    // lower component.
    htmlPane.setText(str);
  }
  /**
   Updates the bottom portion of the scene graph tree browser
   *
   */

  public void updateTreePaneInfo() {
    // Builds a plain-text report: for each selected dataset its local transform, the scale of its
    // full local-to-world transform and its local scale, followed by the camera's local and
    // local-to-world transforms.
    int i;
    String str = new String();
    int[] selectedObjects = getSelectedObjectIndices();
    TransformGroup spinTG;
    Transform3D t3D;


    for (i = 0; i < selectedObjects.length; i++) {

      // A null result means no transform group was found for that dataset number, e.g. after
      // deletion; the report says so instead of failing.
      spinTG = canvas.searchTransformTree(selectedObjects[i]);
      str += "Dataset " + selectedObjects[i] + "\n";
      if (spinTG != null) {
        t3D = new Transform3D();
        spinTG.getTransform(t3D);
        str += "transform = " + t3D.toString() + "\n";
        Transform3D t3D_check = new Transform3D();
        // The local-to-world transform includes every ancestor transform, so scale_all differs
        // from scale whenever a parent group is scaled.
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
    // t3D is reused: the camera's local transform is printed first, then overwritten with its
    // local-to-world transform.
    cameraTG.getLocalToVworld(t3D);
    str += "LocalToVworld = " + t3D.toString() + "\n";
    postToEditPane(str);

  }

  /**
   Catches tree selection by user
   *
   */
  public void valueChanged(TreeSelectionEvent e) {
    // Rebuilds the mouse picking groups and the selection list from the current tree selection,
    // then refreshes the info pane.
    boolean optVerbose = false;
    TreePath paths[] = ((JTree) e.getSource()).getSelectionPaths();

    if (paths != null) {
      TransformGroup spinTg = null;
      Point3d cntr = null;
      // Picking groups are cleared first so only transforms of the new selection can be moved with
      // the mouse.
      getMouseTransformAdapter().clearPickingGroups();
      treePaneSelectedObjects.clear(); //assume for each new selection our edit routine needs to recalculate

      for (int i = 0; i < paths.length; i++) {

        if (optVerbose) {
          System.out.println("selectedPath[" + i + "] = " + paths[i]);
        }

        Object[] pathNodes = paths[i].getPath();
        // The loop starts at the last path element, so only the selected node of each path is
        // examined, not its ancestors.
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
		  // A view branch group holds the camera; its first child is cast to the TransformGroup
		  // the mouse adapter should move.
		  if (j3DNode instanceof ViewBranchGroup)
		  {
		    // Need to set the MouseTransformAdapter to use this transform!
		    spinTg = (TransformGroup)(((BranchGroup)j3DNode)).getChild(0);
		    // Selecting the view branch makes the camera transform draggable.
		    getMouseTransformAdapter().addPickingTransformGroup(spinTg);
		  } 
		  else 
		  {
		    Object j3DNodeUserData = j3DNode.getUserData();
		    // SceneFile user data marks a branch group loaded or added as a dataset.
		    if (j3DNodeUserData instanceof SceneFile) 
		    {
		      SceneFile j3DNodeSceneData = (SceneFile)j3DNodeUserData;
		      // Only the first selected path sets the center of rotation, taken from that
		      // dataset's SceneFile; later paths still add their transforms.
		      if (i==0) 
		      {
			// if the user is selecting only the first object, we'll use it to define the center of rotation
			cntr = j3DNodeSceneData.getCenter();

			// Get the groups and look up the bounding box.
			BranchGroup bgNode = (BranchGroup)j3DNode;
			// Collects the Shape3D nodes under the group to compute a bounding box when there are
			// any.
			Vector shapeVector = Renderer.saveGroup(bgNode);
			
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
		      // The dataset's transform group is found by its file number and made draggable, and
		      // the number is recorded for getSelectedObjectIndices.
		      getMouseTransformAdapter().addPickingTransformGroup(spinTg);
		      treePaneSelectedObjects.add(new Integer( j3DNodeSceneData.getFileNum() ) );  // collect for edit routine

		    } 
		    else 
		    {
		      // Shape groups tagged with SharpGeometryInfo are recorded as Node objects, which
		      // getSelectedObjectIndices skips.
		      if (j3DNodeUserData instanceof SharpGeometryInfo) 
		      {
			SharpGeometryInfo j3DNodeGeometryInfo = (SharpGeometryInfo)j3DNodeUserData;
		    System.out.println("Selected Shape3D containing "+j3DNodeGeometryInfo);

		    treePaneSelectedObjects.add(j3DNode);  // collect for edit routine
		      }
		    }


		    // Selected patch nodes: collect model and patch index
		    if ( j3DNode instanceof SelectedPatchBranchGroup ) {
		      // This test runs regardless of the user data branches above and records a
		      // two-element list: model index, then patch index.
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
		  // A plain TransformGroup selected in the tree becomes draggable directly.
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
    // Looks up the dataset's branch group in the canvas scene by its number.
    return (canvas.searchTree(datasetIndex));
  }
//----------------------------------------------------------------

  public void deleteDataset(int datasetIndex) {
    // Removes the dataset from the canvas, then removes its Datasets submenu and objectList entry
    // at its position in objectList; a number missing from objectList gives index -1, and the menu
    // removal then throws.
    canvas.deleteDataSet(datasetIndex);

    // The menu entry goes first because both removals use the position looked up in objectList
    // before it changes.
    datasetlist.remove(objectList.indexOf(new Integer(datasetIndex)));
    objectList.remove(objectList.indexOf(new Integer(datasetIndex)));
    updateTreePane();
  }
//----------------------------------------------------------------

  // This call assumes that animation transformations will come in pairs.
  public void animateSelectedObjectsFromFile() {
    // Reads matrices from a chosen file and animates the i-th selected dataset from matrix 2i to
    // matrix 2i+1; e.g. with two selected datasets, matrices 0 and 1 drive the first and matrices
    // 2 and 3 the second.
    int i;

    JFileChooser fch;
    TransformGroup[] TGs;
    Matrix[] matrices = null;
    String[] identifiers = null;
    Transform3D transforms[][];

    int[] selectedObjects = getSelectedObjectIndices();

    // Filter index 1 opens the chooser on point data files (.m, .pt, .data, .scan).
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

        // The .m test is on the name as typed and the .data test on the lower-cased name; a name
        // matching neither keeps whatever type a new MatrixStream starts with.
        if (filename.indexOf(".m") != -1) {
          System.out.println("Detected Matlab/Octave compatible script (.m) input file.");
          datastream.setType(MatrixStream.MATLAB_SCRIPT_FILE);
        } else if (filenameLC.indexOf(".data") != -1) {
          System.out.println("Detected Octave compatible data file (.data) input file.");
          datastream.setType(MatrixStream.OCTAVE_DATA_FILE);
        }
        datastream.readStream(fistream);
        matrices = datastream.getMatrices();
        identifiers = datastream.getIdentifiers();
      } catch (Exception e) {
        // A read failure is only printed; matrices then stays null and the indexing in the loop
        // below throws a NullPointerException.
        System.out.println(e);
      }

      String str = new String();
      TGs = new TransformGroup[selectedObjects.length];
      transforms = new Transform3D[selectedObjects.length][2];

      for (i = 0; i < selectedObjects.length; i++) {
        TGs[i] = canvas.searchTransformTree(selectedObjects[i]);
        // Each dataset uses two consecutive matrices, so a file needs at least twice as many
        // matrices as selected datasets.
        transforms[i][0] = Java3DUtils.convertMatrixToTransform3D(matrices[i * 2]);
        transforms[i][1] = Java3DUtils.convertMatrixToTransform3D(matrices[i * 2 + 1]);
        str += "Dataset " + selectedObjects[i] + "\n";
        str += "transform_initial = " + transforms[i][0].toString();
        str += "transform_final = " + transforms[i][1].toString();
      }
      // All transform groups are animated together in one call, with the value 5000 and false
      // passed on.
      Animator.animateTransformationInterpolation(canvas, TGs, transforms, 5000, false);
    }


  }
//----------------------------------------------------------------

  public void saveSelectedObjectsTransform() {
    // Writes each selected dataset's current transform as a matrix named objNTransform, e.g.
    // dataset 3 gives obj3Transform; names containing .data get the data-file type, every other
    // name the script type.
    int i;

    JFileChooser fch;
    Matrix matrixT3D;

    Vector matrices = new Vector();
    Vector identifiers = new Vector();
    int[] selectedObjects = getSelectedObjectIndices();
    fch = getStandardFileChooser(1);
    // An open dialog picks the target; FileOutputStream then creates the file or truncates an
    // existing one.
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
          // A dataset number without a transform group makes getTransform throw; the catch below
          // prints it, and the file, already opened, is left empty.
          spinTG = canvas.searchTransformTree(selectedObjects[i]);
          spinTG.getTransform(objT3D);
          matrixT3D = Java3DUtils.convertTransform3DToMatrix(objT3D);
          matrices.add(matrixT3D);
          identifiers.add(new String("obj" + selectedObjects[i] + "Transform"));
        }

        MatrixStream datastream = new MatrixStream(identifiers, matrices);
        // Type is chosen from the lower-cased name, so e.g. POSES.DATA is written in the data-file
        // format.
        if (filenameLC.indexOf(".data") != -1) {
          System.out.println("Detected Octave compatible data file (.data) input file.");
          datastream.setType(MatrixStream.OCTAVE_DATA_FILE);
        } else {
          System.out.println("Detected Matlab/Octave compatible script (.m) input file.");
          datastream.setType(MatrixStream.MATLAB_SCRIPT_FILE);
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
    // Loads matrices from a chosen file and sets the transform of every selected dataset to
    // matrices[0], the same matrix for all.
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

        // Same type detection as animateSelectedObjectsFromFile: .m on the name as typed, .data on
        // the lower-cased name.
        if (filename.indexOf(".m") != -1) {
          System.out.println("Detected Matlab/Octave compatible script (.m) input file.");
          datastream.setType(MatrixStream.MATLAB_SCRIPT_FILE);
        } else if (filenameLC.indexOf(".data") != -1) {
          System.out.println("Detected Octave compatible data file (.data) input file.");
          datastream.setType(MatrixStream.OCTAVE_DATA_FILE);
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
        // Each dataset gets a Transform3D converted from the first matrix; a failed read leaves
        // matrices null and this line throws.
        t3D = Java3DUtils.convertMatrixToTransform3D(matrices[0]);
        spinTG.setTransform(t3D);
      }
    }
  }
//----------------------------------------------------------------

  public void changeFrontClippingPlaneDistance() {
    // actionParameterList is shared by every dialog and cleared at the start of each, so a
    // dialog's keys only exist until another dialog is opened.
    actionParameterList.clear();
    actionParameterList.put("frontclippingplane", new Double(1.0f));
    FancyParamDialog frontclippingplaneParamDialog =
            new FancyParamDialog("Set Front Clipping Plane", "Set Front Clipping Plane", null, "Cancel");
    // The answer listener only reports a cancel; the distance is already applied by the slider as
    // it moves.
    frontclippingplaneParamDialog.addAnswerListener(new AnswerListener() {
      public void yes(AnswerEvent e) {
      }

      public void no(AnswerEvent e) {
      }

      public void cancel(AnswerEvent e) {
	System.out.println("Cancelled");
      }
    });

    float[] floatscrollbar_params = {0.0f, (float) ((Double) actionParameterList.
            get("frontclippingplane")).doubleValue(), 5.0f, 0.0f};
    // Each slider movement stores the value as a Double and immediately passes it to the canvas as
    // the front clipping distance.
    java.awt.event.AdjustmentListener floatscrollbar_callback = new java.awt.event.AdjustmentListener() {
      public void adjustmentValueChanged(AdjustmentEvent e) {
        floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
        double fcube = (new Float(adjustable.getFloatValue())).floatValue();
        actionParameterList.put("frontclippingplane", new Double(fcube));
        canvas.setFrontClippingDistance((float) ((Double) actionParameterList.
                get("frontclippingplane")).
                doubleValue());
      }
    };

	frontclippingplaneParamDialog.addFloatNumericScrollbar(
	    floatscrollbar_params, floatscrollbar_callback,  new Parameter("Mouse Sensitivity", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR)
	    );
	frontclippingplaneParamDialog.display();
  }
//----------------------------------------------------------------

  public void changeMoveSensitivity() {
    // Default 0.2 seeds the slider; like the clipping dialog, every movement is applied at once.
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
        // The value goes straight to the mouse adapter on each slider movement, without waiting
        // for a dialog answer.
        getMouseTransformAdapter().setMoveSensitivity((Double)
		actionParameterList.get("sensitivity"));
      }
    };

	sensitivityParamDialog.addFloatNumericScrollbar(
	    floatscrollbar_params, floatscrollbar_callback,  new Parameter("Mouse Sensitivity", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR)
	    );
	sensitivityParamDialog.display();
  }
//----------------------------------------------------------------

  public void changeRotateSensitivity() {
    // Default 0.02 seeds the slider; unlike move sensitivity, the value reaches the mouse adapter
    // only when the yes answer fires.
    actionParameterList.clear();
    actionParameterList.put("sensitivity", new Double(0.02));
   
    FancyParamDialog sensitivityParamDialog =
            new FancyParamDialog("Set Mouse Sensitivity", "Set Sensitivity", null, "Cancel");
    sensitivityParamDialog.addAnswerListener(new AnswerListener() {
      public void yes(AnswerEvent e) {
        // Reads the last stored slider value; if the slider never moved, the 0.02 default is
        // applied.
        getMouseTransformAdapter().setRotateSensitivity((Double)
		actionParameterList.get("sensitivity"));
      }
      public void no(AnswerEvent e) {
      }
      public void cancel(AnswerEvent e) {
	System.out.println("Cancelled");
      }
    });

    float[] floatscrollbar_params = {0.0f, (float) ((Double) actionParameterList.
            get("sensitivity")).doubleValue(), (float)0.100, 0.0f};
    java.awt.event.AdjustmentListener floatscrollbar_callback = new java.awt.event.AdjustmentListener() {
      public void adjustmentValueChanged(AdjustmentEvent e) {
        floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
        double fcube = (new Float(adjustable.getFloatValue())).floatValue();
        // The slider only stores the value here.
        actionParameterList.put("sensitivity", new Double(fcube));
      }
    };

	sensitivityParamDialog.addFloatNumericScrollbar(
	    floatscrollbar_params, floatscrollbar_callback,  new Parameter("Mouse Sensitivity", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR)
	    );
	sensitivityParamDialog.display();
  }
//----------------------------------------------------------------

   /**
    * Changes the renderered size of the pointset.
    */
   public void changePointSize() {

      // The point size is stored by the slider and applied only on yes, to the datasets selected
      // at that moment.
      this.actionParameterList.clear();

      this.actionParameterList.put("pointsize", new Double(1.0));

      FancyParamDialog dialog =
            new FancyParamDialog("Change Rendered Point Size", "Set Pointsize", null, "Cancel");

      dialog.addAnswerListener(new AnswerListener() {
         @Override
         public void yes(AnswerEvent e) {
            System.out.println("Yes");
            // Reads the stored size at the time of the answer, so the last slider position wins,
            // or the 1.0 default if it never moved.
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
            new Parameter("Pointsize", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));

      dialog.display();

   }

   /**
    * Changes the material appearance (shininess, specular, emissive and diffuse shade)
    * of the selected objects.
    */
   public void changeAppearance() {

      this.actionParameterList.clear();

      // selectedObjects[0] is read below, so calling this with nothing selected throws
      // ArrayIndexOutOfBoundsException before the dialog appears.
      int[] selectedObjects = getSelectedObjectIndices();

      this.canvas.getScale(selectedObjects[0]);

      // These defaults only seed the four sliders; the sliders call changeMaterial directly and
      // never read the map back.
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

      // Each slider sends only its own quantity: shininess here with null colors, while the other
      // three pass -1.0f for shininess and one grey Color3f built from the slider value, e.g. 0.5
      // gives (0.5, 0.5, 0.5).
      AdjustmentListener shininessCallback = new AdjustmentListener() {
         @Override
         public void adjustmentValueChanged(AdjustmentEvent e) {
            floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
            float shininess = (new Float(adjustable.getFloatValue())).floatValue();
            canvas.changeMaterial(getSelectedObjectIndices(), shininess, null, null, null);
         }
      };
      dialog.addFloatNumericScrollbar(shininessParams, shininessCallback,
            new Parameter("Shininess", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));

      float[] specularityParams =
            { 0.0f, (float) ((Double) this.actionParameterList.get("specular shade")).doubleValue(),
                  1.0f, 0.00f };
      // Specular slider: the grey is the second changeMaterial argument; emissive uses the third
      // and diffuse the fourth.
      AdjustmentListener specularityCallback = new AdjustmentListener() {
         @Override
         public void adjustmentValueChanged(AdjustmentEvent e) {
            floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
            float value = (new Float(adjustable.getFloatValue())).floatValue();
            canvas.changeMaterial(getSelectedObjectIndices(), -1.0f, new Color3f(value, value, value),
                  null, null);
         }
      };
      dialog.addFloatNumericScrollbar(specularityParams, specularityCallback,
            new Parameter("Specularity", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));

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
            new Parameter("Emissivity", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));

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
      dialog.addFloatNumericScrollbar(diffuseParams, diffuseCallback, new Parameter("Diffusivity", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));

      dialog.display();
   }

   /**
    * Runs collision detection between the two selected objects, prints the colliding
    * pairs and shows their intersection.
    **/

   public void splitWithPlane() {

      // Returns without action unless exactly two datasets are selected.
      int[] selectedObjects = getSelectedObjectIndices();

      if (selectedObjects.length != 2) // need to select 2 objects
         return;

      //Determine the bounding box of each selected object
      BranchGroup[] bgs = new BranchGroup[selectedObjects.length];
      BoundingBox[] bboxes = new BoundingBox[bgs.length]; // array of boundingboxes corresponding to bgs

      // Per dataset, the box comes from the shapes' geometry when there is no data center,
      // otherwise from the minimum and maximum corners given for true.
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
         bboxes[k] = lglobalBounds;

      }

      //Create a collision engine agent to find the triangles that collide between the two input shapes
      CollisionEngine collider = new CollisionEngine(canvas.objRoot, bgs);

      //Call collide to do collision detection between bgs[0] and bgs[1]
      ArrayList<Map<DynamicShape3D, RAPIDCollisionInfo>> collisionInfoLists =
            collider.collide(new Group[] { bgs[0] }, true);

      // Each map pairs a shape of the first group with the shapes it hit and the colliding
      // triangle pairs, printed below.
      for (Map<DynamicShape3D, RAPIDCollisionInfo> collisionInfoList : collisionInfoLists) {

         Iterator<DynamicShape3D> shapeIter = collisionInfoList.keySet().iterator();
         while (shapeIter.hasNext()) {
            // One collision record per source shape; numCollisions is printed before the per-shape
            // breakdown.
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
                  // A newline follows every 12th pair unless it is the last, so 30 pairs print as
                  // lines of 12, 12 and 6, and the println after the loop ends the last line.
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

      // One VolumeComputation thread per selected dataset is started at once; nothing here waits
      // for them, so they run in parallel with the user interface.
      int[] selectedObjects = getSelectedObjectIndices();

      BranchGroup[] bgs = new BranchGroup[selectedObjects.length];

      for (int k = 0; k < selectedObjects.length; k++) {
         BranchGroup branchParent = canvas.searchTree(selectedObjects[k]);
         bgs[k] = branchParent;
         BoundingBox lglobalBounds = null;
         Point3d datacenter = Renderer.getDataCenterXYZ(bgs[k]);
         // Same box choice as splitWithPlane: shapes' bounds without a data center, otherwise the
         // minimum and maximum corners for true.
         if (datacenter == null) {
            Vector shapeVector = Renderer.saveLink(bgs[k]);
            lglobalBounds = Renderer.computeBoundingBox(shapeVector);
         } else {
            Point3d maxXYZ = Renderer.getMaxXYZ(bgs[k], true);
            Point3d minXYZ = Renderer.getMinXYZ(bgs[k], true);
            lglobalBounds = new BoundingBox(minXYZ, maxXYZ);
         }

         // Each computation gets this frame, the dataset's branch group, its bounding box and 0.0.
         VolumeComputation vv = new VolumeComputation(this, branchParent, lglobalBounds, 0.0);

         Thread myThread = new Thread(vv);
         myThread.start();
      }

   }// end computeVolume

   /**
    * Changes the renderered scale of the rendered object.
    */
   public void changeScale() {

      // The scale slider runs from its 1.0 default and rescales the current selection on every
      // movement; the dialog answers only print.
      this.actionParameterList.clear();

      int[] selectedObjects = getSelectedObjectIndices();

      // Reading selectedObjects[0] makes an empty selection throw here before the dialog opens.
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
            // Each movement rescales whatever is selected at that moment, not the selection at
            // dialog opening.
            canvas.changeScale(getSelectedObjectIndices(), scale);
         }
      };
      dialog.addFloatNumericScrollbar(scaleParams, scaleCallback, new Parameter("Scale", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));

      dialog.display();
   }

   /**
    * Changes the renderered transparency of the rendered object.
    */
   public void changeTransparency() {

      // Transparency default 0.3; the slider applies each value to the current selection
      // immediately.
      this.actionParameterList.clear();

      int[] selectedObjects = getSelectedObjectIndices();

      // An empty selection throws here, before the dialog opens.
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
            // Applied on every movement to the datasets selected at that moment.
            canvas.changeTransparency(getSelectedObjectIndices(), transparency);
         }
      };
      dialog.addFloatNumericScrollbar(transparencyParams, transparencyCallback, new Parameter(
            "Transparency", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));

      dialog.display();
   }

   /**
    * Changes the renderered colour of the rendered object dynamically through a JColorChooser dialog
    */

   public void changeColor() {
      // The dialog always starts at mid grey rather than the object's current color; cancelling
      // returns without any change.
      getSelectedObjectIndices();

      Color3f newObjectColor = null;
      Color newColor = null;
      //Show a JColorChooser Dialog
      new JColorChooser();
      Color currentColor = new Color(0.5f, 0.5f, 0.5f);
      newColor = JColorChooser.showDialog(this.canvas, "Select New Object(s) Color", currentColor);
      // the dialog returns null when cancelled
      if (newColor == null)
         return;
      newObjectColor = new Color3f(newColor.getRGBColorComponents(null));

      // The color is written twice: as the object color and as the material's three color terms,
      // with -1.00f for shininess as in changeAppearance's color sliders.
      canvas.changeColor(getSelectedObjectIndices(), newObjectColor);

      //also change the colour of diffuse, specular and ambient of material appearance
      canvas.changeMaterial(getSelectedObjectIndices(), -1.00f, newObjectColor, newObjectColor,
            newObjectColor);
   }

   /**
    * Changes the renderered colour of the given objects to the given colour.
    */

   public void changeColor(int[] selectedObject, Color3f newColor) {
      // Same two updates as the dialog version, for callers that already hold a color and dataset
      // numbers.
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

      // Integer slider for N with default 1; only yes applies it, calling decimatePointSet once
      // per selected dataset.
      this.actionParameterList.clear();

      this.actionParameterList.put("decimateBy", new Integer(1));

      FancyParamDialog dialog =
            new FancyParamDialog("Downsample PointSet", "Take every Nth point", null, "Cancel");

      dialog.addAnswerListener(new AnswerListener() {
         @Override
         public void yes(AnswerEvent e) {
            // Reads the last slider value, or 1 if the slider never moved.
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

      int[] decimateParams =
            { 0, 1, ((Integer) (this.actionParameterList.get("decimateBy"))).intValue(), 10, 0 };

      AdjustmentListener decimateCallback = new AdjustmentListener() {
         @Override
         public void adjustmentValueChanged(AdjustmentEvent e) {
            // The integer scrollbar reports its value directly through the event, so no cast to
            // floatJScrollBar is needed.
            actionParameterList.put("decimateBy", new Integer(e.getValue()));
         }
      };
      dialog.addIntegerNumericScrollbar(decimateParams, decimateCallback, new Parameter(
            "Downsample PointSet", FancyParamJPanel.INTEGER_NUMERIC_W_SCROLLBAR));

      dialog.display();

   }

   /**
    * Starts the Sculptor Module for the specified model
    */

   public void sculptorInterface() {

      // Order matters: openFile finishes loading before returning, because loadURL waits for its
      // worker, so objectIndex - 1 names the dataset just loaded when one file is chosen.
      BranchGroup interfaceGroup = new BranchGroup();

      utils.Java3DUtils.setStandardPermissions(interfaceGroup);

      //open file in same manner as usual
      this.openFile("Select model to edit (.obj)");

      // If the chooser was cancelled, objectIndex - 1 is the dataset loaded before, or -1 when
      // none exists.
      int modelSetnum = objectIndex - 1;
      // The interface group gets a SceneFile numbered objectIndex but is added straight to the
      // canvas, so it gets no Datasets submenu and objectIndex does not advance.
      SceneFile newfile = new SceneFile(objectIndex, "SculptorDIR", "Sculptor");
      interfaceGroup.setUserData(newfile);
      //Now join it to the tree.
      canvas.addChild(interfaceGroup);

      Java3DUtils.printTree(canvas.getVirtualUniverse());

      Sculptor sculptor = new Sculptor(this, canvas, interfaceGroup, modelSetnum);
      // The Sculptor is registered as a behavior on the canvas for the chosen model.
      canvas.addBehavior(sculptor);

      System.out.println("RenderFrame: Sculpting interface loaded");

   }

   /**
    * Shows a multi-select open dialog and loads the chosen files one after another through
    * loadURL; a failure on one file prints its stack trace and the loop moves on to the next.
    */
   public BranchGroup[] readGeometryFile(String dialogTitle, boolean addtoScene) {
      BranchGroup[] parentNodes = null;

      JFileChooser chooser = RenderFrame.getStandardFileChooser();
      // Multi-selection is switched on here because the shared chooser factory leaves it off.
      chooser.setMultiSelectionEnabled(true);
      int returnVal = chooser.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
         File[] files = chooser.getSelectedFiles();

         parentNodes = new BranchGroup[files.length];

         for (int i = 0; i < files.length; i++) {
            String path = files[i].getPath();
            System.out.println("You chose to open this file: " + path);

            String path_and_filename = path;
            // Local paths become absolute file URIs before loading; see convertToURI.
            URI uri = convertToURI(path_and_filename);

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
      // Splits the URL string at its last '/': everything up to and including the slash is the
      // path, the rest the filename; file:/data/a.obj gives file:/data/ and a.obj.
      boolean optVerbose = true;

      String urlString = url.toString();
      // lastIndexOf gives -1 without a slash, and -1 + 1 is 0, so such a string yields an empty
      // path and the whole string as filename.
      int strLen = urlString.lastIndexOf("/") + 1;
      if (strLen < 0)
         strLen = 0;

      String sb = urlString.substring(0, strLen);

      if (optVerbose)
         System.out.println("baseURL = " + sb);

      if (optVerbose)
         System.out.println("herefilename = " + urlString.substring(strLen));

      String filename = urlString.substring(strLen).replaceAll("/", "");
      String path = sb.toString();
      String[] path_filename = new String[] { path, filename };
      return path_filename;

   }

   /* File type detection; always reports an unknown type (-1). */
   static int getFileType(String urlStr) {
      return -1;
   }

   /**
    * Holds the worker of the most recent loadURL call; each call replaces it.
    */
   private transient SwingWorker loadURLworker = null;


	/**
	 * Opens a connection to learn the content length, returns quietly when it is unknown, then
	 * reads the stream through a progress monitor, parses it as a zip or a single file, and adds
	 * each resulting group to the scene.
	 */
	public void loadURL(URL url)
	throws Exception {
		String urlLC = url.toString().toLowerCase();
		String urlStr = url.toString();
		System.out.println("urlString = " + urlStr);

		String[] path_filename = stripPathChars(url);
		String path = path_filename[0];
		String filename = path_filename[1];

		// The URL's file part, with query if any, used only for printing.
		String path_and_filename = url.getFile();

		int fileType = getFileType(urlStr);
		System.out.println("path+file = " + path_and_filename);

		// The connection is used only for the length; the data is read through a second stream
		// opened by openStream.
		URLConnection urlc = url.openConnection();
		long urlfileLength = urlc.getContentLength();
		System.out.println("Stream is " + urlfileLength + " bytes long.");
		// A length of -1, reported when the size is unknown, loads nothing and gives no message
		// beyond the printed length.
		if (urlfileLength < 0) {
			return;
		}
		InputStream istream = new BufferedInputStream(url.openStream());

		// Lengths beyond Integer.MAX_VALUE end the process, because the length is later cast to
		// int for the progress monitor's maximum.
		if (urlfileLength > Integer.MAX_VALUE) {
			System.out.println("Error:File length too large to store in 1-dimensional array");
			System.exit(0);
		}

		// run() is called below instead of execute(), so doInBackground runs on the thread that
		// called loadURL and has finished by the time get() is reached.
		loadURLworker =
		new SwingWorker<BranchGroup, Object>() {
			@Override
			public BranchGroup doInBackground() {
				BranchGroup[] sceneBG = null;

				// The monitor decides after half a second whether to pop up, and does so when
				// reading looks set to take more than a second.
				int millisToDecideToPopup = 500;
				int millisToPopup = 1000;
				ProgressMonitorInputStream pmistream =
				new ProgressMonitorInputStream(null, "Reading ", istream);
				ProgressMonitor progressMonitor = pmistream.getProgressMonitor();
				progressMonitor.setMillisToDecideToPopup(millisToDecideToPopup);
				progressMonitor.setMillisToPopup(millisToPopup);
				progressMonitor.setMinimum(0);
				// The progress range is the content length in bytes, so the bar tracks bytes read
				// from the stream.
				progressMonitor.setMaximum((int)urlfileLength);

				// Only a default case exists, so every file takes this path.
				switch (fileType) {

					default :
						if (urlfileLength > Integer.MAX_VALUE) {
							System.out.println("Error:File length too large to store in 1-dimensional array");
							System.exit(0);
						}

						// .zip anywhere in the lower-cased URL routes to readZipInputStream; both
						// readers receive objectIndex, the number the next dataset will get.
						if (urlLC.indexOf(".zip") != -1) {
							sceneBG = readZipInputStream(pmistream, urlStr, filename, objectIndex);
						} else {
							sceneBG = readInputStream(pmistream, urlStr, filename, objectIndex);
						}

						// Groups are added from inside doInBackground, on the thread that called
						// loadURL; null entries, such as files in no recognised format, are
						// skipped.
						if (sceneBG != null) {
							for (int bgIndex = 0; bgIndex < sceneBG.length; bgIndex++) {
								if (sceneBG[bgIndex] != null) {
									addToScene(sceneBG[bgIndex]);
								}
							}
						}

						// Returning null means done() finds nothing to add, since all adding
						// happened above.
						return null;
				}//end switch
			}//end doInBackground

			//Runs on the event-dispatching thread.
			@Override
			protected void done() {
				try {
					// get() rethrows a failure in doInBackground wrapped in an ExecutionException,
					// which is only printed here.
					BranchGroup sceneBG = get();
					if ((sceneBG != null) && (!isCancelled())) {
						addToScene(sceneBG);
					}
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
		};//end SwingWorker
		// start loading
		loadURLworker.run();
		System.out.println("Waiting...");
		// Also rethrows a loading failure, this time to loadURL's caller.
		loadURLworker.get();
		System.out.println("Finished...");
	}//end loadURL

	/**
	 * Walks the zip entries in order, reads each entry whose name passes isValid3DFileExtension,
	 * and collects the first group from each; returns null if no group was collected. Every entry
	 * receives the same objIndex.
	 */
	public static BranchGroup[] readZipInputStream(InputStream istream, String urlLC, String filename, int objIndex) {
		BranchGroup[] parentBGs = new BranchGroup[1];
		BranchGroup parentNode = null;
		String zipEntryName;
		ZipEntry zipStreamEntry;
		ZipInputStream zipStream = new ZipInputStream(istream);
		ArrayList<BranchGroup> zipStreamBGs = new ArrayList<BranchGroup>();

		try {
			// ZipInputStream reports end of data at the end of the current entry, so each reader
			// sees only its own entry's bytes.
			while ((zipStreamEntry = zipStream.getNextEntry()) != null) {
				zipEntryName = zipStreamEntry.getName();
				if (isValid3DFileExtension(zipEntryName)) {
					System.out.println("Reading zip file entry : " + zipEntryName);
					// The name passed on is jar:<zip url>!/<entry>, so format detection in
					// readInputStream tests the whole string, the zip's own name included.
					parentBGs =
					readInputStream(zipStream, "jar:" + urlLC + "!/" + zipEntryName, zipEntryName, objIndex);
					// readInputStream returns null only when a scan import is cancelled; otherwise
					// it returns one element, which may itself be null, and such nulls are
					// collected too and later skipped by loadURL.
					if (parentBGs != null) {
						zipStreamBGs.add(parentBGs[0]);
					}
				}// end if file valid
			}// end while zipEntries remaining

			// Closing the zip stream also closes the progress stream beneath it.
			zipStream.close();
		}// end try
		catch (Exception e) {
			e.printStackTrace();
		}// end catch
		// An empty archive, or one with no readable entries, gives null rather than an empty
		// array.
		if (zipStreamBGs.size() > 0) {
			parentBGs = zipStreamBGs.toArray(new BranchGroup[0]);
		} else {
			parentBGs = null;
		}
		return parentBGs;
	}// end readZipInputStream

	public static boolean isValid3DFileExtension(String urlLC) {
		// Substring checks, except ".m", which must end the name so that an ".mtl" beside an
		// ".obj" is not read as a model; ".stl" is not listed, so STL entries inside a zip are
		// never read.
		if ((urlLC.indexOf(".pt") != -1) || (urlLC.indexOf(".data") != -1) ||
			urlLC.endsWith(".m") || (urlLC.indexOf(".sphere") != -1) ||
			(urlLC.indexOf(".scan") != -1)) {
			return true;
		} else if (urlLC.indexOf(".obj") != -1) {
			return true;
		} else if (urlLC.indexOf(".wrl") != -1) {
			return true;
		} else if (urlLC.indexOf(".ply") != -1) {
			return true;
		} else if (urlLC.indexOf(".psm") != -1) {
			return true;
		}

		// Everything else is skipped by the zip reader, .zip and .xyzr entries included.
		return false;
	}// end isValid3DFileExtension


	public static BranchGroup[] readInputStream(InputStream istream,
		String url,
		String fullpathfilename,
		int objIndex) {
		// Delegates with quiet = false, so scan files ask for their display settings in a dialog.
		return readInputStream(istream, url, fullpathfilename, objIndex, false);
	}


	public static BranchGroup[] readInputStream(InputStream istream, String url, String fullpathfilename,
		int objIndex, boolean quiet) {
		// Dispatches on substrings of the lower-cased URL in a fixed order: matrix-based point
		// formats first, then .psm, .obj, .ply, .stl and .wrl, and the first match wins, so
		// model.ply.obj is read as OBJ. Any exception is printed and the array holds whatever
		// parentNode was set so far, possibly null.
		BranchGroup[] parentBGs = new BranchGroup[1];
		BranchGroup parentNode = null;
		IndexedGeometryArray igeom = null;

		// Only the URL is tested; fullpathfilename is used solely as the directory and file name
		// in the SceneFile.
		String urlLC = url.toLowerCase();

		try {
			// This branch is tested first, so for example part.ply.pt is read as point data, not
			// PLY.
			if ((urlLC.indexOf(".pt") != -1) || (urlLC.indexOf(".data") != -1) ||
				(urlLC.indexOf(".m") != -1) || (urlLC.indexOf(".sphere") != -1) ||
				(urlLC.indexOf(".scan") != -1) || (urlLC.indexOf(".xyzr") != -1)) {
				MatrixStream datastream;
				Matrix[] matrices;  //read matrices from file
				String[] identifiers; //identifiers from file
				int[] pointsindex; //set once points are indexed, otherwise all are -1

				int[] ptxpointsindex; //set once ptxpoints are indexed, otherwise all are -1

				int[] normalsindex; //set once normals are indexed, otherwise all are -1

				// A plain MatrixStream for all types except .scan, which gets its own instance
				// below.
				datastream = new MatrixStream();

				// The ".m" test runs before the others and is a substring match, so any name
				// containing ".m" anywhere (for example a path segment) is read as a script even if
				// it also ends in ".pt" or ".scan".
				if (urlLC.indexOf(".m") != -1) {
					System.out.println("Detected Matlab/Octave compatible script (.m) input file.");
					datastream.setType(MatrixStream.MATLAB_SCRIPT_FILE);
				} else if (urlLC.indexOf(".data") != -1) {
					System.out.println("Detected Octave compatible data file (.data) input file.");
					datastream.setType(MatrixStream.OCTAVE_DATA_FILE);
				} else if (urlLC.indexOf(".pt") != -1) {
					System.out.println("Detected ShaRP point data file (.pt) input file.");
					datastream.setType(MatrixStream.SHARP_POINT_FILE);
				} else if (urlLC.indexOf(".sphere") != -1) {
					System.out.println("Detected spherical (.sphere) input file.");
					datastream.setType(MatrixStream.MATLAB_SCRIPT_FILE);
				} else if (urlLC.indexOf(".scan") != -1) {
					System.out.println("Detected raw scan (.scan) input file.");
					// Scan files get a MatrixStream built with large constructor arguments and the
					// LARGE_SCAN_FILE type.
					datastream = new MatrixStream(30000000, 30000000);
					datastream.setType(MatrixStream.LARGE_SCAN_FILE);
				} else if (urlLC.indexOf(".xyzr") != -1) {
					datastream.setType(MatrixStream.FARO_ASCII_XYZR_FILE);
				}

				System.out.print("Reading File...");
				datastream.readStream(istream);
				System.out.println("Finish!");
				System.out.print("Converting to Matrices...");
				matrices = datastream.getMatrices();
				identifiers = datastream.getIdentifiers();
				// freeMemory runs after the matrices and identifiers have been taken out, so they
				// have to be fetched before this call.
				datastream.freeMemory();
				System.out.println("Finish!");

				// .sphere data is turned into point matrices before the shared point-building code
				// below.
				if (urlLC.indexOf(".sphere") != -1) {
					matrices = SurfaceDataInterpreter.interpretParticleData(matrices, identifiers);
				} else if (urlLC.indexOf(".xyzr") != -1) {
					// Rows hold x, y, z and a fourth value in column 3; this branch builds a
					// colored point cloud and returns early, skipping the shared code.
					Matrix ptsWReflectance = matrices[0];
					Point3d[] points = new Point3d[ptsWReflectance.getRows()];
					Color3f[] colors = new Color3f[ptsWReflectance.getRows()];
					System.out.println("Created point array with no normals.");
					int geometryFlags =
					GeometryArray.COORDINATES | GeometryArray.COLOR_3;
					PointArray pointGeometry = new PointArray(points.length, geometryFlags);
					for (int rowIdx = 0; rowIdx < ptsWReflectance.getRows(); rowIdx++) {
						points[rowIdx] = new Point3d(ptsWReflectance.data[rowIdx][0],
							ptsWReflectance.data[rowIdx][1],
							ptsWReflectance.data[rowIdx][2]);
						// Red, green and blue all come from column 3, divided by the fixed
						// constants shown.
						colors[rowIdx] = new Color3f((float)(ptsWReflectance.data[rowIdx][3] / 2000.0),
							(float)(ptsWReflectance.data[rowIdx][3] / 2047.0),
							(float)(ptsWReflectance.data[rowIdx][3] / 2047.0));
					}// end for all rows in matrix
					pointGeometry.setCoordinates(0, points);
					pointGeometry.setColors(0, colors);

					DynamicShape3D pointShape = new DynamicShape3D();

					Java3DUtils.setStandardPermissions(pointGeometry);
					Java3DUtils.setStandardPermissions(pointShape);

					pointShape.setGeometry(pointGeometry);
					Appearance appearance = new Appearance();
					Java3DUtils.setStandardPermissions(appearance);
					ColoringAttributes colorattr =
					new ColoringAttributes(1.0f, 1.0f, 1.0f, ColoringAttributes.SHADE_FLAT);
					appearance.setColoringAttributes(colorattr);
					PointAttributes pta = new PointAttributes();
					pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
					pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
					pta.setPointSize(1.0f);
					appearance.setPointAttributes(pta);
					pointShape.setAppearance(appearance);

					parentNode = new BranchGroup();
					Java3DUtils.setStandardPermissions(parentNode);
					parentNode.addChild(pointShape);

					System.out.println("matrices.length = " + matrices.length);
					// User data is set only when at least one matrix was read.
					if (matrices.length > 0) {
						SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
						parentNode.setUserData(newfile);
					}

					parentBGs[0] = parentNode;

					return parentBGs;
				}// end if .xyzr
				else if (urlLC.indexOf(".scan") != -1) {
					Hashtable parameters = new Hashtable();
					// Quiet mode skips the dialog and takes result 2, points; with 1 the
					// displayMethod setting chooses between a mesh and per-scanline points, and
					// any other result returns null.
					int result = 2; //without a dialog the scan is shown as points

					if (!quiet) {
						result = SurfaceDataInterpreter.inputScanFileParams(parameters);
					}
					// Result 1 reads its settings from the table the dialog filled.
					if (result == 1) {
						boolean toMesh = (Boolean)parameters.get("displayMethod");

						//Display scan as mesh SurfaceData format to display mesh
						if (toMesh) {
							int latNum = (Integer)parameters.get("latGrid");
							int lonNum = (Integer)parameters.get("lonGrid");
							boolean isClosed = (Boolean)parameters.get("isClosed");
							// A mesh sets igeom, which sends this dataset to the indexed-geometry
							// branch below instead of the point loop.
							igeom = SurfaceDataConverter.convertScanDataToMesh(matrices, latNum, lonNum, isClosed);
						} else {
							//Display each scanline as 2D mesh in SurfaceData format
							matrices = SurfaceDataInterpreter.interpretScanData(matrices, identifiers);
							// After interpretation the data is treated as one point set named
							// points0.
							identifiers = new String[1];
							identifiers[0] = "points0";
						}
					}
					else if (result == 2) {
						//Display scan as points in SurfaceData format
						matrices = SurfaceDataInterpreter.interpretScanData(matrices, identifiers);
						identifiers = new String[1];
						identifiers[0] = "points0";
					}
					else {
						//cancel the program
						System.out.println("Program cancelled.");
						return null;
					} //end else
				} //end if .scan

				// Maps identifiers to slots: pointsN, normalsN and ptxformatptsN fill slot N with
				// the matrix index, and an identifier of none of these forms fills slot i. For
				// identifiers [points0, normals0], pointsindex[0] = 0 and normalsindex[0] = 1,
				// giving one point cloud with normals.
				if (igeom == null) {
					//pointsindex, normalsindex not yet set
					pointsindex = new int[matrices.length];
					ptxpointsindex = new int[matrices.length];
					normalsindex = new int[matrices.length];

					// -1 marks a slot with no matrix of that kind.
					for (int i = 0; i < pointsindex.length; i++) {
						ptxpointsindex[i] = -1;
						pointsindex[i] = -1;
						normalsindex[i] = -1;
					}

					for (int i = 0; i < matrices.length; i++) {
						for (int j = 0; j < matrices.length; j++) {
							if (identifiers[i].indexOf("ptxformatpts" + j) != -1) {
								ptxpointsindex[j] = i;
								System.out.println("ptxpoints found at index = " + i);
							} else if (identifiers[i].indexOf("points" + j) != -1) {
								pointsindex[j] = i;
							} else if (identifiers[i].indexOf("normals" + j) != -1) {
								normalsindex[j] = i;
							} else if (j == i && !identifiers[i].matches(".*(ptxformatpts|points|normals)\\d+.*")) {
								// an identifier of another name is the i-th point set
								pointsindex[j] = i;
							}// end else
						}// end for j
					}// end for i

					if (matrices.length > 0) {
						parentNode = new BranchGroup();
					}

					Java3DUtils.setStandardPermissions(parentNode);
					for (int i = 0; i < matrices.length; i++) {
						Point3d[] points = null;
						Vector3f[] normals = null;

						// A ptxformatpts matrix yields coordinates from a sub-block of it; a
						// pointsN matrix in the same slot replaces those points.
						if (ptxpointsindex[i] >= 0) {
							System.out.println("getting subblock (0,0) - (3," + matrices[ptxpointsindex[i]].getRows() + ")");
							Matrix ptMatrix =
							matrices[ptxpointsindex[i]].getSubBlock(0, 0, 3, matrices[ptxpointsindex[i]].getRows());
							System.out.println("created matrix of size " + ptMatrix.getColumns() +
										   "x" + ptMatrix.getRows());
							points = Java3DUtils.convertMatrixToPoint3dArray(ptMatrix);
						}// end if ptxpointsindex

						if (pointsindex[i] >= 0) {
							points =
							Java3DUtils.convertMatrixToPoint3dArray(matrices[pointsindex[i]]);

							// Normals are used only together with a pointsN matrix of the same
							// slot, never with ptx points.
							if (normalsindex[i] >= 0) {
								normals =
								Java3DUtils.convertMatrixToVector3fArray(matrices[normalsindex[i]]);
							}// end if normalsindex

						}// end if pointsindex

						if (points != null) {
							PointArray pointGeometry;
							int geometryFlags;
							// The geometry format must list NORMALS before setNormals can be
							// called, so the flags follow whether normals were found.
							if (normals != null) {
								System.out.println("Created point array with normals.");
								geometryFlags =
								GeometryArray.COORDINATES | GeometryArray.NORMALS;
								pointGeometry = new PointArray(points.length, geometryFlags);
								pointGeometry.setNormals(0, normals);
							} else {
								System.out.println("Created point array with no normals.");
								geometryFlags = GeometryArray.COORDINATES;
								pointGeometry = new PointArray(points.length, geometryFlags);
							}// end else create point cloud

							pointGeometry.setCoordinates(0, points);

							// Each point set becomes its own DynamicShape3D with white flat
							// coloring and point size 1.
							DynamicShape3D pointShape = new DynamicShape3D();

							Java3DUtils.setStandardPermissions(pointGeometry);
							Java3DUtils.setStandardPermissions(pointShape);

							pointShape.setGeometry(pointGeometry);
							Appearance appearance = new Appearance();
							Java3DUtils.setStandardPermissions(appearance);
							ColoringAttributes colorattr =
							new ColoringAttributes(1.0f, 1.0f, 1.0f, ColoringAttributes.SHADE_FLAT);
							appearance.setColoringAttributes(colorattr);
							// Size read and write capabilities let the point size be changed after
							// the shape is live.
							PointAttributes pta = new PointAttributes();
							pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
							pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
							pta.setPointSize(1.0f);
							appearance.setPointAttributes(pta);
							pointShape.setAppearance(appearance);
							parentNode.addChild(pointShape);
						}// end if points != null
					}// end for matrices.length
					System.out.println("matrices.length = " + matrices.length);
					if (matrices.length > 0) {
						SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
						parentNode.setUserData(newfile);
					}
				}// end if igeom is null
				else {
					//add igeom to scene
					parentNode = new BranchGroup();
					Java3DUtils.setStandardPermissions(parentNode);
					// The mesh from the scan gets the default appearance rather than point
					// attributes.
					DynamicShape3D pointShape = new DynamicShape3D();
					Java3DUtils.setStandardPermissions(igeom);
					Java3DUtils.setStandardPermissions(pointShape);

					pointShape.setGeometry(igeom);
					Appearance appearance =
					Java3DGeometryUtils.defaultAppearance();
					Java3DUtils.setStandardPermissions(appearance);

					pointShape.setAppearance(appearance);
					parentNode.addChild(pointShape);

					if (matrices.length > 0) {
						SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
						parentNode.setUserData(newfile);
					}

				}//end else(igeom not null)
			}// end if .data, .m, .pt, .sphere, .scan or .xyzr
			else if (urlLC.indexOf(".psm") != -1) {
				// Runs the grammar, prints its run time in milliseconds, and takes the root
				// primitive's parent when it has one.
				Grammar g = Grammar.loadURL(new URL(url), new PrintWriter(System.out, true));

				double time = System.currentTimeMillis();
				g.run();
				time = System.currentTimeMillis() - time;

				System.out.printf("Total execution time = %2.2f millisecond(s)\n", time);
				PrimitiveGroup objGroup = g.getRootPrimitive();
				if (objGroup.getParent() != null) {
					objGroup = (PrimitiveGroup)objGroup.getParent();
				}

				// The primitive tree is trimmed before it is merged into the new BranchGroup with
				// an identity transform.
				SceneGraphEditor.trimSceneGraph(objGroup);
				parentNode = new BranchGroup();
				Java3DUtils.setStandardPermissions(parentNode);
				SceneGraphEditor sge = new SceneGraphEditor();
				sge.mergeSceneGraph(parentNode, objGroup, new Transform3D(), false);

				if (parentNode != null) {
					SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
					parentNode.setUserData(newfile);
				}
			}// end if .psm
			else if (urlLC.indexOf(".obj") != -1) {
				// Setting the base URL lets the OBJ loader resolve files named relative to the
				// model, such as material libraries next to it.
				ObjectFile objfile = new ObjectFile();
				URL baseURL = new URL(url);
				objfile.setBaseUrlFromUrl(baseURL);

				parentNode = objfile.load(istream);
				if (parentNode != null) {
					SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
					parentNode.setUserData(newfile);
				}
			} else if (urlLC.indexOf(".ply") != -1) {
				// PLY and STL readers take the stream alone; no base URL is needed.
				parentNode = PLYFileReader.PLYReadScene(istream);
				if (parentNode != null) {
					SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
					parentNode.setUserData(newfile);
				}
			} else if (urlLC.indexOf(".stl") != -1) {
				parentNode = STLFileReader.STLReadScene(istream);
				if (parentNode != null) {
					SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
					parentNode.setUserData(newfile);
				}
			} else if (urlLC.indexOf(".wrl") != -1) {
				VRML97File wrlfile = new VRML97File();
				parentNode = wrlfile.load(istream);
				if (parentNode != null) {
					SceneFile newfile = new SceneFile(objIndex, fullpathfilename, fullpathfilename);
					parentNode.setUserData(newfile);
				}

			} else {
				// An unrecognised name leaves parentNode null, so the result is one null element.
				System.err.println("File extension not recognized. Invalid format.");
				System.err.println("Only extensions obj and pt are recognized.");
			} //end if unrecognized format
		}// end try
		catch (Exception e) {
			e.printStackTrace();
		}// end catch

		// Callers read element 0 of this one-element result.
		parentBGs[0] = parentNode;
		return parentBGs;
	}// end readInputStream


    /**
     * Converts a file path or URL string to a URI and probes whether the resource can be opened.
     */
    public static URI convertToURI(String path_and_filename)
    {
        // Names without file:, http: or ftp: are treated as local paths and made absolute, e.g.
        // models/a.obj becomes a file: URI under the working directory; others are parsed as URIs
        // as given.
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

        // The test open only checks that a stream can be opened and closes it again; an
        // IOException is ignored and the URI is returned anyway, so a bad file only shows up when
        // it is loaded.
        try {
            // Make a test connection to see if the remote resource is valid
            URL url = uri.toURL();
            InputStream is = url.openStream();
            is.close();
        } catch (IOException ioe) { }

        System.out.println("Loading URI : " + uri);
        return uri;
    }

    /**
     * The title argument is passed to readGeometryFile along with true.
     */
    public void openFile(String dialogTitle) {
        // read geometry file(s)
        readGeometryFile(dialogTitle, true);
    }

    public void insertPlane() {
        // Builds a Plane(0.6) shape and adds it as a dataset; the group is also stored as the
        // canvas's interfaceGroup.
        BranchGroup parentNode = new BranchGroup();
        Shape3D plane = new Plane(0.6);
        Java3DUtils.setStandardPermissions(plane);
        Geometry geom = plane.getGeometry();
        // Capability bits are set on the geometry before it is attached to the scene.
        // setCapability must run while the node is neither live nor compiled.
        geom.setCapability(Geometry.ALLOW_INTERSECT);
        geom.setCapability(GeometryArray.ALLOW_FORMAT_READ);
        geom.setCapability(GeometryArray.ALLOW_COUNT_READ);
        geom.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
        geom.setCapability(GeometryArray.ALLOW_NORMAL_READ);
        geom.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
        plane.setGeometry(geom);
        parentNode.addChild(plane);
        // The name is taken before addDataSet increments objectIndex, so it carries the plane's
        // own dataset number, e.g. colorplane3.
        String name = "colorplane" + objectIndex;
        Java3DUtils.setStandardPermissions(parentNode);
        addDataSet(name, name, name, parentNode);
        // Stored after addDataSet, which has already made the group live.
        canvas.interfaceGroup = parentNode;
    }
    ////////////////////////////////////////////////////////////////////////////
    // Standard FileChooser
    public static JFileChooser getStandardFileChooser() {
        // The default chooser opens on the general 3D format filter, index 2.
        return getStandardFileChooser(2);
    }

    /**
     * Starts in the working directory with three extension filters: 0 selects .sphere, 1 point
     * data (.m, .pt, .data, .scan), 2 mesh formats (.obj, .ply, .wrl, .psm); any other value
     * leaves the chooser's default filter active.
     */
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
        // Closing only disposes; num_windows is handled by the callers.
        dispose();
    }

    public void triangulatePointSet(String DataSetStr) {
        // Parses the dataset number, seeds nine tesselation parameters, and builds a dialog whose
        // controls only store values; the Run Tesselator button reads them all and adds one
        // dataset per returned group.
        int datasetInt = processActionCommandString(DataSetStr);
        final int datasetnum = datasetInt;
        canvas.getDirectory(datasetnum);
        canvas.getFilename(datasetnum);
        BranchGroup bg = canvas.searchTree(datasetnum);
        Point3d MaxXYZ = Renderer.getMaxXYZ(bg);
        Point3d MinXYZ = Renderer.getMinXYZ(bg);

        // Default cube edge is the sum of the three bounding-box extents divided by 25; a 10 x 10
        // x 5 box gives 25 / 25 = 1.0.
        final double cubesize = ((MaxXYZ.x - MinXYZ.x) + (MaxXYZ.y - MinXYZ.y) + (MaxXYZ.z - MinXYZ.z)) / (5.0 * 5.0);
        final double tolerance = 0.1;

        System.out.println("cubesize = " + cubesize);
        actionParameterList.clear();
        actionParameterList.put("PointsInCube",new Integer(3));
        actionParameterList.put("ErrorTolerance",new Integer(1));
        actionParameterList.put("RelaxationIterations",new Integer(0));
        actionParameterList.put("TesselationCubesize",new Double(cubesize));
        actionParameterList.put("BoundingBoxMargin",new Double(tolerance));
        // Booleans are autoboxed here; the checkbox callbacks later store Boolean objects under
        // the same keys.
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
        // The slider only stores the value; the button reads it when pressed.
        AdjustmentListener floatscrollbar_callback1 = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
                double fcube = new Float(adjustable.getFloatValue()).floatValue();
                actionParameterList.put("TesselationCubesize", new Double(fcube));
            }
        };
        dialog.addFloatNumericScrollbar(floatscrollbar_params1,
                floatscrollbar_callback1,
                new Parameter("Tesselation Cubesize", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR)
                );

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
                new Parameter("Points in Cube Thresh", FancyParamJPanel.INTEGER_NUMERIC_W_SCROLLBAR));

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
                new Parameter("Error Tolerance Thresh", FancyParamJPanel.INTEGER_NUMERIC_W_SCROLLBAR));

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
                new Parameter("Relaxation Iterations", FancyParamJPanel.INTEGER_NUMERIC_W_SCROLLBAR));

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
                new Parameter("Num Triangles thresh", FancyParamJPanel.INTEGER_NUMERIC_W_SCROLLBAR));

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
                new Parameter("Num Octree Levels", FancyParamJPanel.INTEGER_NUMERIC_W_SCROLLBAR));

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
                new Parameter("Bounding Cube Margin (%)", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR)
                );

// Add a Checkbox
        String checkbox_param = "Show OctTree";
        boolean checkbox_initialstate = ((Boolean)actionParameterList.get("ShowOctTree")).booleanValue();
        ItemListener checkbox_callback = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // getStateChange() == 1 is ItemEvent.SELECTED, so a checked box stores true.
                actionParameterList.put("ShowOctTree", new Boolean(e.getStateChange() == 1));
            }
        };
        dialog.addCheckbox(checkbox_param,
                checkbox_initialstate,
                checkbox_callback,
                new Parameter("Show OctTree :", FancyParamJPanel.CHECKBOX));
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
                new Parameter("Segmented Triangle Groups :", FancyParamJPanel.CHECKBOX));

        String button_param = "Start tesselation.";
        ActionListener button_callback = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                BranchGroup[] parentNodes = null;
                // Values are read from actionParameterList when the button is pressed; since the
                // map is shared, another dialog opened meanwhile clears these keys and the casts
                // then see null.
                parentNodes = canvas.triangulatePointSet(datasetnum,
                        ((Double)actionParameterList.get("TesselationCubesize")).doubleValue(),
                        ((Integer)actionParameterList.get("PointsInCube")).intValue(),
                        ((Double)actionParameterList.get("BoundingBoxMargin")).doubleValue(),
                        ((Integer)actionParameterList.get("ErrorTolerance")).intValue(),
                        ((Integer)actionParameterList.get("RelaxationIterations")).intValue(),
                        ((Boolean)actionParameterList.get("ShowOctTree")).booleanValue(),
                        ((Boolean)actionParameterList.get("SegmentedTriangleGroups")).booleanValue(),
                        ((Integer)actionParameterList.get("NumTrianglesThresh")).intValue(),
                        ((Integer)actionParameterList.get("NumLevels")).intValue());

            if (parentNodes!=null) {
                for(int i=0;i<parentNodes.length;i++) {
                    String newsetname = null;
                    // Several groups are named triangleGroup 0, 1 and so on; a single group gets
                    // the name - triangulation.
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
        dialog.addButton(button_param, button_callback, new Parameter("Run Tesselator", FancyParamJPanel.BUTTON));

        // Show dialog
        dialog.display();
    }

    // Save
    public void save_Object_DataSet(String DataSetStr) {
        // Resolves the dataset number from the menu command and opens the save dialog for it.
        int dataset = processActionCommandString(DataSetStr);
        save_Object_DataSet(dataset);
    }

    /**
     * Remembered between dialogs as the index of the chosen format button; it is also compared
     * against Converter.IDTF.
     */
    private int objfiletype = 0;
    //0 -- alias_or ASCII obj
    //1 -- vrml 2.0 ascii
    //2 -- stl ascii
    //3 -- dxf ascii
    //4 -- ply ascii
    //5 -- idtf ascii
    //6 -- radiance ascii
    private static File lastDirectory = null;

    /**
     * Dialog with coordinate-system and format radio groups that update transformed and
     * objfiletype immediately; yes opens a save chooser in the last used directory and writes the
     * mesh.
     */
    public void save_Object_DataSet(int selectedDataset) {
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
                // lastDirectory is static, so every frame shares the last save location.
                if (lastDirectory != null)
                    saveFileChooser.setCurrentDirectory(lastDirectory);
                int returnVal = saveFileChooser.showSaveDialog(RenderFrame.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    System.out.println("You chose to save to this file: " + saveFileChooser.getSelectedFile().getName());
                    try {
                        // Stored before writing, so the next save opens in this directory even if
                        // writing fails.
                        lastDirectory = saveFileChooser.getCurrentDirectory();
                        String path = saveFileChooser.getSelectedFile().getPath();
                        FileOutputStream fos = new FileOutputStream(path);
                        // For IDTF the scene writer runs first on the same stream, and then
                        // Save_Object_DataSet is still called with Converter.IDTF. Both writers get
                        // the same stream and path.
                        if (objfiletype == Converter.IDTF)
                            IDTFFileWriter.saveScene(canvas.getView(), canvas.objRoot, fos, path);
                        // transformed and objfiletype hold the last radio choices, even those made
                        // in an earlier dialog.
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
                // Matching is by button text: Original sets transformed to false, Current to true.
                for (int i = 0; i < radiobutton_params.length; i++)
                    if (e.getActionCommand().equals(radiobutton_params[i])) {
                        transformed = (i==0 ? false : true);
                        System.out.println("Set transformed to " + transformed);
                    }
            }
        };
        dialog.addRadioButton(radiobutton_params,
                radioselectedbutton,
                radiobutton_callback,
                new Parameter("Data Coordinate System", FancyParamJPanel.RADIOBUTTONGROUP));
        // Add filetype radiobuttons
        int radioselectedbutton2 = objfiletype;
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
                        // The format is the label's index, 0 for OBJ up to 6, in the order of the
                        // list at objfiletype.
                        objfiletype = i;
                    }
            }
        };
        // The format group starts on the last format used.
        dialog.addRadioButton(radiobutton_params2,
                radioselectedbutton2,
                radiobutton_callback2,
                new Parameter("Output file format", FancyParamJPanel.RADIOBUTTONGROUP));

        dialog.display();
    }

  //Point cloud file format type
  private int ptfiletype = MatrixStream.SHARP_POINT_FILE;

  //Transformed or untransformed point cloud
  private boolean transformed = false; // no transformations


  /**
   * save_Point_DataSet: Opens a dialog to choose the coordinate system and
   * output format, then saves the points of the dataset to a chosen file.
   * @param DataSetStr String
   */
  public void save_Point_DataSet(final String DataSetStr){
    // Same two radio groups as the mesh save, but the format index is written straight into
    // ptfiletype and passed to MatrixStream.setType, so the label order must match MatrixStream's
    // type codes.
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
                  // The dataset is converted to matrices in original or current coordinates
                  // according to transformed.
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

    int radioselectedbutton = (transformed)?1:0;

    //Add a radiobutton group for the dataset coordinate system
    final String[] radiobutton_params = {"Original", "Current"};

    ActionListener radiobutton_callback = new ActionListener(){
      public void actionPerformed(ActionEvent e){
        System.out.println("User callback event : " + e.getActionCommand());
        // Shares the transformed field with the mesh save dialog, so a choice here carries over to
        // it.
        for(int i=0; i < radiobutton_params.length; i++)
          if(e.getActionCommand().equals(radiobutton_params[i]))
            transformed = (i==0)?false:true;
      }
    };

    dialog.addRadioButton(radiobutton_params, radioselectedbutton, radiobutton_callback, new Parameter("Data Coordinate System", FancyParamJPanel.RADIOBUTTONGROUP));

    //Add a radiobutton group for the filetype
    final int radioselectedbutton2 = ptfiletype;
    // The initially selected label is ptfiletype itself, starting at
    // MatrixStream.SHARP_POINT_FILE.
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
    dialog.addRadioButton(radiobutton_params2, radioselectedbutton2, radiobutton_callback2, new Parameter("Output file format", FancyParamJPanel.RADIOBUTTONGROUP));

    dialog.display();


  }

  /**
   * save_Surface_Point_DataSet: Saves the surface points of a dataset to a
   * file chosen by the user.
   * @param DataSetStr String
   */
  public void save_Surface_Point_DataSet(final String DataSetStr, boolean transformed){
    // The transformed parameter shadows the field: Save Selected Surface Points passes false and
    // Save Transformed Surface Points passes true.
    final int dataset = processActionCommandString(DataSetStr);

    JFileChooser saveFileChooser = getStandardFileChooser();
    int returnVal = saveFileChooser.showSaveDialog(this);


    if (returnVal == JFileChooser.APPROVE_OPTION) {
        System.out.println("You chose to save to this file: " + saveFileChooser.getSelectedFile().getName());
        try {
          String filename = saveFileChooser.getSelectedFile().getPath();

          //Write the file to disk
          FileOutputStream fos = new FileOutputStream(filename);
          // Writing errors are printed; the stream is handed to the canvas.
          canvas.Save_Surface_Point_DataSet(dataset, transformed, fos);

        } catch (Exception e){
          System.out.println(e);
        }
      }

  }


  //Estimates the axis of symmetry of a dataset and adds the rotated surface
  public void estimateAxisofSymmetry(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);

    // The result is added as a new dataset named after the source file plus rotated surface.
    BranchGroup parentNode = canvas.estimateAxisofSymmetry(DatasetInt);

    addDataSet(canvas.getDirectory(DatasetInt), canvas.getFilename(DatasetInt),
        canvas.getFilename(DatasetInt)+" rotated surface", parentNode);

  }

  //Estimates the covariance of the surface parameters by bootstrapping
  public void estimateAxisCovariance(String DataSetStr){
    // Asks for a bootstrap sample count and an output file, then writes the sample covariance of
    // the estimated parameters.
    final int DatasetInt = processActionCommandString(DataSetStr);

    final int datasetnum = DatasetInt;

    //Open a dialog which asks for a number of bootstrap samples
    final String dir = canvas.getDirectory(datasetnum);
    final String file = canvas.getFilename(datasetnum);
    Vector paramv = new Vector();
    paramv.addElement(new Parameter("Number of Bootstrap Samples :", "10"));
    // The default output name drops everything from .pt on and appends _cov.data, e.g. scan.pt
    // gives scan_cov.data in the dataset's directory.
    int extension = file.indexOf(".pt");
    String newfile = (extension >= 0) ? file.substring(0, extension) : file;
    paramv.addElement(new Parameter("Covariance Matrix Output File :", dir + newfile + "_cov.data"));

    final ParamDialog d =
        new ParamDialog("Estimate Surface Parameter Covariance Matrix", paramv,
                        "Go!"  , null  ,
                        "Cancel", JFrame.DISPOSE_ON_CLOSE);
    d.addAnswerListener(new AnswerListener() {
      ProcessListener p;
      public void yes(AnswerEvent e ){
        // A non-numeric sample count makes parseInt throw NumberFormatException and nothing is
        // written.
        int bootstrap_samples = Integer.parseInt(d.getParameter("Number of Bootstrap Samples :"));
        String covfile = d.getParameter("Covariance Matrix Output File :");

        Matrix samples = canvas.estimateAxisCovariance(datasetnum, bootstrap_samples);
        // sample covariance of the bootstrap rows: centred rows C give C'C/(n-1)
        Matrix centred = Matrix.sub(samples, Matrix.multiply(Matrix.ones(samples.getRows(), 1), Matrix.getColumnAverage(samples)));
        Vector matrices = new Vector();
        // Divides by n - 1; with 10 bootstrap rows the summed products are scaled by 1/9.
        matrices.add(centred.multiply_MtM().scale(1.0 / (samples.getRows() - 1)));
        Vector<String> identifiers = new Vector<String>();
        identifiers.add("covariance");
        MatrixStream datastream = new MatrixStream(identifiers, matrices);
        datastream.setType(MatrixStream.OCTAVE_DATA_FILE);
        try {
          FileOutputStream fos = new FileOutputStream(covfile);
          datastream.writeStream(fos);
          fos.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }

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

    // Candidates come from every listed dataset except the one whose normals are being fixed.
    final int[] datasets = getObjectIndices();
    //Datasets offered in the dialog, in the order they are listed
    final Vector<Integer> candidates = new Vector<Integer>();

    for(int i = 0; i < datasets.length; i++){
      if(datasets[i] != DatasetInt){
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
          // The dialog index is mapped through candidates because the source is left out: datasets
          // [0, 1, 2] with source 1 list 0 and 2, so selection 1 means dataset 2.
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
    // The level sets are added as a new dataset named after the source file.
    BranchGroup parentNode = canvas.getLevelSets(DatasetInt);
    addDataSet(canvas.getDirectory(DatasetInt), canvas.getFilename(DatasetInt),
        canvas.getFilename(DatasetInt)+" levelsets", parentNode);

    return;
  }

 public BranchGroup addInNewBranchGroup(PrimitiveGroup pg){

    // Flattens a primitive group into a new BranchGroup and adds it with a three-string user data
    // array.
    BranchGroup bg = new BranchGroup();

    Java3DUtils.setStandardPermissions(bg);
    //Flatten the scene graph
    SceneGraphEditor.trimSceneGraph(pg);
    // Trimming comes first so flattening works on the reduced tree, starting from an identity
    // transform.
    SceneGraphEditor.flattenSceneGraph(bg, pg, new Transform3D());


    int modelSetnum = objectIndex-1;
	String[] strVals = new String[3];
	strVals[0]= new String("1");
	strVals[1]= new String("(Debug)");
	strVals[2]= new String("(Debug)");
	// addBranchGroupToScene reads these three strings as directory, file and menu name, and
	// addDataSetAndChangeView then replaces them with a SceneFile.
	bg.setUserData(strVals);

	this.addBranchGroupToScene(bg);




    return bg;
  }


   public void addBranchGroupToScene(BranchGroup bg){


	//The user data holds the directory, file and menu name
	String[] strVals = (String[])bg.getUserData();

	// The user data must be a String[] with at least three entries, otherwise the cast or the
	// indexing throws.
	this.addDataSetAndChangeView(strVals[0], strVals[1], strVals[2], bg, true);

  }


  public MouseTransformAdapter getMouseTransformAdapter(){
    // Delegates to the selection toolbar panel, which owns the adapter.
    return selectionMethodPanel.getMouseTransformAdapter();
  }

  public AlignmentTool getAlignmentTool(){
    return selectionMethodPanel.getSphereTool();
  }



  public void addDataSet(String dir, String file, String menuname,
                         BranchGroup bg){
    // Always reframes the view on the new data.
    this.addDataSetAndChangeView(dir, file, menuname, bg, true);
  }

  public void addDataSetAndChangeView(String dir, String file, String menuname,
                         BranchGroup bg, boolean changeView){

    //Adds the dataset to the scene, hooks up undo/redo and lists it in the menu

    if(bg != null){
      // A null group does nothing: no menu entry and no change to objectIndex.
      SceneFile newfile = new SceneFile(objectIndex, dir, file);

      // Any previous user data is replaced by a SceneFile numbered objectIndex; valueChanged and
      // addToScene rely on this tag.
      bg.setUserData(newfile);
      canvas.addChild(bg);

      // bg.getParent() is used only after addChild, and is cast to ListenableTransformGroup; the
      // listener is registered with undo/redo and a first change event is fired.
      TransformHistoryListener tlistener = new TransformHistoryListener();
      ((ListenableTransformGroup) bg.getParent()).addListener(tlistener);
      undoredoMethodPanel.addTransformListener(tlistener);
      ((ListenableTransformGroup) bg.getParent()).fireChangeEvent();

      // With changeView false the camera stays where it is.
      if(changeView)
          canvas.setViewingTransform(bg, 2.0);

      // addnewDataset fills the submenu, records objectIndex in objectList and then increments it,
      // so it must come after the SceneFile above used the same number.
      JMenu data = new JMenu(menuname);
      datasetlist.add(data);
      addnewDataset(data, menuname);
    }


}

  //Estimate the planar division of a dataset
  public void planarDivision(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);

    // The divided dataset is added as a new dataset named after the source file.
    BranchGroup parentNode = canvas.divideDataset(DatasetInt);

    addDataSet(canvas.getDirectory(DatasetInt), canvas.getFilename(DatasetInt),
        canvas.getFilename(DatasetInt)+" divided", parentNode);

    return;
  }

  //Mirror the X coordinates of a dataset
  public void flipXCoordinates(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);
    // The three flags pick which axis to mirror: only x here; the y and z variants below set the
    // second or third flag.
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

    // Reads the whole canvas color buffer into an RGB image of the canvas size.
    Dimension screensize = canvas.getSize();
    GraphicsContext3D graph3d = canvas.getGraphicsContext3D();

    ImageComponent2D screenshot = new ImageComponent2D
      (ImageComponent2D.FORMAT_RGB, screensize.width, screensize.height);
    Raster rastershot = new Raster(new Point3f(0, 0, 0),
                                   Raster.RASTER_COLOR, 0, 0,
                                   screensize.width, screensize.height,
                                   screenshot, new DepthComponentInt(0, 0));
    // readRaster fills the screenshot image from the canvas's graphics context.
    graph3d.readRaster(rastershot);
    final BufferedImage screenImage = screenshot.getImage();

    // The default path is the directory of dataset 0 plus a fixed bitmap name.
    String dir = canvas.getDirectory(0);
    Vector paramv = new Vector();
    paramv.addElement(new Parameter("Bitmap Output File :",  dir + "ShaRPTMP.bmp"));

    final ParamDialog d =
        new ParamDialog("Capture File", paramv,
                        "Ok", null,
                        "Cancel", JFrame.DISPOSE_ON_CLOSE);
    d.addAnswerListener(new AnswerListener() {
      public void yes(AnswerEvent e ){
        BMPFile BMPout = new BMPFile();
        // Writing happens only on Ok, to the path typed in the dialog, with the width and height
        // from the canvas size at capture time.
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
    // Passes the dataset number straight to the canvas.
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
    // Defaults are an edge count threshold of 5 and output file temp.pt.
    paramv.addElement(new Parameter("Edge Count Threshold :", "5"));
    paramv.addElement(new Parameter("Output File :", "temp.pt"));

    final ParamDialog d =
        new ParamDialog("Get edge points", paramv,
                        "Go!"  , null  ,
                        "Cancel", JFrame.DISPOSE_ON_CLOSE);
    d.addAnswerListener(new AnswerListener() {
      public void yes(AnswerEvent e ){
        int nedges = Integer.parseInt(d.getParameter("Edge Count Threshold :"));
        String point_file = d.getParameter("Output File :");

        // The canvas writes the file itself, given the parsed threshold and the path.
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



  public void extractBreakCurves(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);

    canvas.getDirectory(DatasetInt);
    canvas.getFilename(DatasetInt);
    Vector datasetvec = new Vector();

    final int[] datasets = getObjectIndices();

    // Every listed dataset is offered, including the target, shown by directory only, so the
    // dialog index maps directly into datasets.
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
          // Vertices are taken from the chosen dataset; one new dataset is added per returned
          // curve, numbered from 1.
          Point3f[] vertices = canvas.getPoint3fArray(datasets[selection]);
          BranchGroup[] parentNodes = canvas.computeSurfacePointBreakCurves(DatasetInt, vertices);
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


  public void extractGeodesicCurves(String DataSetStr){
    final int DatasetInt = processActionCommandString(DataSetStr);

    canvas.getDirectory(DatasetInt);
    canvas.getFilename(DatasetInt);
    Vector datasetvec = new Vector();

    final int[] datasets = getObjectIndices();


    // Same listing as extractBreakCurves: every dataset by directory, and the index maps directly
    // into datasets.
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



	// ---------------------------------------------------------------------------------------------
	// MESH functions
	// ---------------------------------------------------------------------------------------------
	// Asks for remeshing parameters and adds a dataset named after the
	// maximum edge length.
	public void remesh(String DataSetStr) {
		// Go reads the iteration count and edge lengths, remeshes a copy of each Shape3D of the
		// dataset, and adds them as one dataset named with the maximum length truncated, e.g. 2.7
		// gives maxLen = 2.
		int DatasetInt = processActionCommandString(DataSetStr);

		Vector paramv = new Vector();
		paramv.addElement(new Parameter("Number of Iterations :", "1"));
		paramv.addElement(new Parameter("Min Edge Length :", "0.5"));
		paramv.addElement(new Parameter("Max Edge Length :", "1"));

		// Parameter order in the dialog follows paramv: iterations, minimum length, maximum
		// length.
		ParamDialog d = new ParamDialog("remesh", paramv, "Go!", null,
				"Cancel", 2);

		d.addAnswerListener(new AnswerListener() {
			public void yes(AnswerEvent e) {
				int iterations = Integer.parseInt(d.getParameter("Number of Iterations :"));
				float minLength = Float.parseFloat(d.getParameter("Min Edge Length :"));
				float maxLength = Float.parseFloat(d.getParameter("Max Edge Length :"));
				BranchGroup parentNode = new BranchGroup();
				Java3DUtils.setStandardPermissions(parentNode);
				// Each mesh of the dataset is remeshed as a copy, every vertex selected.
				for (Shape3D shape : Renderer.saveGroup(canvas.searchTree(DatasetInt))) {
					// The cast assumes each shape holds an IndexedGeometryArray; other geometry
					// throws ClassCastException.
					MeshGraph graph = new DefaultMeshGraph((IndexedGeometryArray) shape.getGeometry());
					DynamicIndexedGeometryArray geometry = graph.getGeometry();
					HashSet<Integer> selection = new HashSet<Integer>();
					for (int i = 0; i < geometry.getGeometry().getVertexCount(); i++)
						selection.add(i);
					for (int i = 0; i < iterations; i++)
						graph.remesh(selection, minLength, maxLength);
					// Indices and vertices are compacted after all remesh passes, before the
					// geometry is rebuilt.
					graph.compressIndices();
					graph.compressVertices(selection);
					// a full refresh, since indices and vertices changed
					geometry.getGeometryUpdater().updateFlags = 15;
					// updateData runs the geometry updater so the changed arrays reach the Java3D
					// geometry before it goes into a new shape.
					geometry.getGeometry().updateData(geometry.getGeometryUpdater());
					DynamicShape3D remeshed = new DynamicShape3D(geometry.getGeometry());
					// The new shape reuses the original shape's appearance.
					remeshed.setAppearance(shape.getAppearance());
					parentNode.addChild(remeshed);
				}
				addDataSet(
						canvas.getDirectory(DatasetInt),
						canvas.getFilename(DatasetInt),
						canvas.getFilename(DatasetInt) + " remeshed maxLen = "+
						(int)maxLength, parentNode);
			}

			public void no(AnswerEvent e) {
			}

			public void cancel(AnswerEvent e) {
				System.out.println("Cancel");
			}
		});

		d.display();
	}

	// ---------------------------------------------------------------------------------------------
	// This code generates samples within triangles.
	public void oversampleMesh(String DataSetStr) {
		// The sampling type (0 random, 1 uniform as labelled) and the points-per-triangle count
		// are parsed as ints; the count also names the new dataset.
		int DatasetInt = processActionCommandString(DataSetStr);

		Vector paramv = new Vector();
		paramv.addElement(new Parameter("Sampling Type 0=>Random 1=>Uniform :", "1"));
		paramv.addElement(new Parameter("Points per average size triangle :", "10"));

		ParamDialog d = new ParamDialog("Oversample Mesh", paramv, "Go!", null,
				"Cancel", 2);

		d.addAnswerListener(new AnswerListener() {
			public void yes(AnswerEvent e) {
				int method = Integer.parseInt(d.getParameter("Sampling Type 0=>Random 1=>Uniform :"));
				int pptri = Integer.parseInt(d.getParameter("Points per average size triangle :"));
				// Adds the sampled points as a new dataset named with the density.
				BranchGroup parentNode = canvas.oversampleMesh(DatasetInt, pptri, method);
				addDataSet(
						canvas.getDirectory(DatasetInt),
						canvas.getFilename(DatasetInt),
						canvas.getFilename(DatasetInt) + " pt sampled density "+
						pptri, parentNode);
			}

			public void no(AnswerEvent e) {
			}

			public void cancel(AnswerEvent e) {
				System.out.println("Cancel");
			}
		});

		d.display();
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Display menu on left side to allow interactive editing of datasets
	 * 
	 * @param datasetInt
	 *            , integer number of dataset in tree
	 */
	public void openEditMenuNew(int datasetInt) {
		// Each call replaces sharpSurfaceEditorUI with a new editor; getEditingUI returns the
		// latest one.
		sharpSurfaceEditorUI = new SharpSurfaceEditor(this, canvas, datasetInt);
		setEditPane(sharpSurfaceEditorUI.getInterface());
	}

	// ---------------------------------------------------------------------------------------------
	// IMPLICIT POLYNOMIAL FITTING
	// ---------------------------------------------------------------------------------------------

	public void fit_ImplicitPolynomial(String DataSetStr, int fit_type) {
		// fit_type chooses extra controls and naming: 0 is the plain eigenvalue fit, 4 adds a
		// Normal Weighting slider read into weight, and any other value runs with weight 0 and the
		// name - Unknown fit.
		int DatasetInt = processActionCommandString(DataSetStr);

		int datasetnum = DatasetInt;
		canvas.getDirectory(datasetnum);
		canvas.getFilename(datasetnum);
		int nfit_type = fit_type;

		// Get bounding box
		BranchGroup bg = canvas.searchTree(datasetnum);
		Point3d MaxXYZ = Renderer.getMaxXYZ(bg);
		Point3d MinXYZ = Renderer.getMinXYZ(bg);
		// Default cube size is the sum of bounding-box extents over 25, as in triangulatePointSet;
		// e.g. extents 10, 10 and 5 give 1.0.
		double tempmax = MaxXYZ.x - MinXYZ.x + MaxXYZ.y - MinXYZ.y + MaxXYZ.z
				- MinXYZ.z;
		double cubesize = (tempmax) / 25;

		// define defaults
		int degree = 2;
		double tolerance = 0.1;
		boolean oneSurface = true;
		String coeff_filename = new String("ShaRPTMP.coeff");
		double lambda = 0.6;

		actionParameterList.clear();
		actionParameterList.put("Degree", new Integer(degree));
		actionParameterList.put("Cubesize", new Double(cubesize));
		actionParameterList.put("Tolerance", new Double(tolerance));
		actionParameterList.put("First Surface/All Surfaces", new Boolean(
				oneSurface));
		actionParameterList.put("Coefficient Filename", coeff_filename);

		final FancyParamDialog dialog = new FancyParamDialog(
				"Implicit Polynomial Fit Parameters", null,
				null,
				"Exit");
		dialog.addAnswerListener(new AnswerListener() {
			public void yes(AnswerEvent e) {
			}

			public void no(AnswerEvent e) {
			}

			public void cancel(AnswerEvent e) {
				System.out.println("Exited");
			}
		});

		// scrollbar for degree
		int[] intscrollbar_params = { 0, 0, degree, 16, 0 };
		// The degree scrollbar stores its value directly from the event.
		AdjustmentListener intscrollbar_callback = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				actionParameterList
						.put("Degree", new Integer(e.getValue()));
			}
		};
		dialog.addIntegerNumericScrollbar(intscrollbar_params,
				intscrollbar_callback, new Parameter("Polynomial Degree", FancyParamJPanel.INTEGER_NUMERIC_W_SCROLLBAR));

		// scrollbar for cube size
		float[] floatscrollbar_params1 = { 0.0f, (float) cubesize,
				(float) (5.0 * cubesize), 0 };
		AdjustmentListener floatscrollbar_callback1 = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar) e
						.getAdjustable();
				double fcube = new Float(adjustable.getFloatValue())
						.floatValue();
				actionParameterList.put("Cubesize", new Double(
						fcube));
			}
		};
		dialog.addFloatNumericScrollbar(floatscrollbar_params1,
				floatscrollbar_callback1, new Parameter(
						"Tesselation Cubesize", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));

		// scrollbar for tolerance
		float[] floatscrollbar_params2 = { 0.0f, (float) tolerance,
				(float) (2.0 * tolerance), 0 };
		AdjustmentListener floatscrollbar_callback2 = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar) e
						.getAdjustable();
				double ftol = new Float(adjustable.getFloatValue())
						.floatValue();
				actionParameterList.put("Tolerance", new Double(
						ftol));
			}
		};
		dialog.addFloatNumericScrollbar(floatscrollbar_params2,
				floatscrollbar_callback2, new Parameter(
						"Bounding Cube Margin Extension", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));

		// checkbox for First Surface/All Surfaces
		String checkbox_param2 = new String("First Surface/All Surfaces");
		boolean checkbox_initialstate2 = ((Boolean) actionParameterList
				.get("First Surface/All Surfaces")).booleanValue();
		ItemListener checkbox_callback2 = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				actionParameterList
						.put("First Surface/All Surfaces", new Boolean(e
								.getStateChange() == ItemEvent.SELECTED));
			}
		};
		dialog.addCheckbox(checkbox_param2, checkbox_initialstate2,
				checkbox_callback2, new Parameter(
						"First Surface/All Surfaces :", FancyParamJPanel.CHECKBOX));

		// insert coefficient output text field
		ActionListener filename_callback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionParameterList
						.put("Coefficient Filename", e
								.getActionCommand());
			}
		};
		// The filename field stores the text it reports as the action command.
		dialog.addFilename(coeff_filename, filename_callback, new Parameter(
				"Coefficient Output File", FancyParamJPanel.FILENAME));

		// Add parameters based on fit type
		switch (nfit_type) {
			case 0: {break;}
	
			// Only type 4 adds the weighting slider and its Normal Weighting key, which the button
			// reads back for that type.
			case 4: {
				actionParameterList.put("Normal Weighting",
						new Double(lambda));
				float[] floatscrollbar_params3 = { 0.0f, (float) lambda,
						(float) (2.0 * lambda), 0 };
				AdjustmentListener floatscrollbar_callback3 = new AdjustmentListener() {
					public void adjustmentValueChanged(AdjustmentEvent e) {
						floatJScrollBar adjustable = (floatJScrollBar) e
								.getAdjustable();
						double ftol = new Float(adjustable.getFloatValue())
								.floatValue();
						actionParameterList.put("Normal Weighting",
								new Double(ftol));
					}
				};
				dialog.addFloatNumericScrollbar(floatscrollbar_params3,
						floatscrollbar_callback3, new Parameter(
								"Normal Weighting", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
				break;
			}
		}

		// panel with Run Solver button
		String button_param = new String("Start fit");
		ActionListener button_callback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				double[] coeffs;
				int degree = ((Integer) actionParameterList.get("Degree"))
						.intValue();
				String coeff_file = (String) actionParameterList
						.get("Coefficient Filename");
				double ncubesize = ((Double) actionParameterList
						.get("Cubesize")).doubleValue();
				boolean oneSurface = ((Boolean) actionParameterList
						.get("First Surface/All Surfaces")).booleanValue();
				double tolerance = ((Double) actionParameterList.get("Tolerance"))
						.doubleValue();

				double weight = 0.0;
				double[] parms = null;
				String newsetname;

				// Only type 4 reads Normal Weighting, so other types never touch that key.
				switch (nfit_type) {
					case 0: { // Eigenvalue fitting
						newsetname = canvas.getFilename(datasetnum) + " - Eigenvalue fit";
						break;
					}
					case 4: { // Gradient1 fitting
								// (fit to normal)
						weight = ((Double) actionParameterList.get("Normal Weighting"))
								.doubleValue();
						newsetname = canvas.getFilename(datasetnum) + " - Gradient1 fit";
						break;
					}
					default: {
						newsetname = canvas.getFilename(datasetnum) + " - Unknown fit";
					}
				}
	
				// parms stays null; the coefficients go straight into TesselateIP and the result
				// becomes a new dataset.
				coeffs = canvas.IP_Fitter(datasetnum, degree, coeff_file,
						weight, nfit_type, parms);
				BranchGroup parentNode = canvas.TesselateIP(datasetnum, degree,
						coeffs, ncubesize, tolerance, oneSurface);
	
				// add the tesselated fit as a new dataset
				addDataSet(canvas.getDirectory(datasetnum),
						newsetname,
						newsetname + "",
						parentNode);
			}
		};
		dialog.addButton(button_param, button_callback, new Parameter(
				"Run Solver", FancyParamJPanel.BUTTON));

		dialog.display();
	}

	// ---------------------------------------------------------------------------------------------
	/*
	 * Callable code for 3L fitting.
	 */
	public void fit_3L_ImplicitPolynomial(String DataSetStr) {
		// Same dialog as fit_ImplicitPolynomial without fit type or weighting; the button calls
		// ThreeL_Fitter, then TesselateIP, with the values stored when it is pressed.
		int DatasetInt = processActionCommandString(DataSetStr);

		int datasetnum = DatasetInt;
		canvas.getDirectory(datasetnum);
		canvas.getFilename(datasetnum);

		// Get bounding box
		BranchGroup bg = canvas.searchTree(datasetnum);
		Point3d MaxXYZ = Renderer.getMaxXYZ(bg);
		Point3d MinXYZ = Renderer.getMinXYZ(bg);
		double tempmax = MaxXYZ.x - MinXYZ.x + MaxXYZ.y - MinXYZ.y + MaxXYZ.z
				- MinXYZ.z;
		double cubesize = (tempmax) / 25;

		// define defaults
		int degree = 2;
		double tolerance = 0.1;
		boolean oneSurface = true;
		String coeff_filename = new String("ShaRPTMP.coeff");

		actionParameterList.clear();
		actionParameterList.put("Degree", new Integer(degree));
		actionParameterList.put("Cubesize", new Double(cubesize));
		actionParameterList.put("Tolerance", new Double(tolerance));
		// Stored autoboxed; the checkbox callback later stores autoboxed values under the same
		// key.
		actionParameterList.put("First Surface/All Surfaces", oneSurface);
		actionParameterList.put("Coefficient Filename", coeff_filename);

		final FancyParamDialog dialog = new FancyParamDialog(
				"Implicit Polynomial Fit Parameters", null,
				null,
				"Exit");
		dialog.addAnswerListener(new AnswerListener() {
			public void yes(AnswerEvent e) {
			}

			public void no(AnswerEvent e) {
			}

			public void cancel(AnswerEvent e) {
				System.out.println("Exited");
			}
		});

		// scrollbar for degree
		int[] intscrollbar_params = { 0, 0, degree, 16, 0 };
		AdjustmentListener intscrollbar_callback = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				actionParameterList
						.put("Degree", new Integer(e.getValue()));
			}
		};
		dialog.addIntegerNumericScrollbar(intscrollbar_params,
				intscrollbar_callback, new Parameter("Polynomial Degree", FancyParamJPanel.INTEGER_NUMERIC_W_SCROLLBAR));

		// scrollbar for cube size
		float[] floatscrollbar_params1 = { 0.0f, (float) cubesize,
				(float) (5.0 * cubesize), 0 };
		AdjustmentListener floatscrollbar_callback1 = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar) e
						.getAdjustable();
				double fcube = new Float(adjustable.getFloatValue())
						.floatValue();
				actionParameterList.put("Cubesize", new Double(
						fcube));
			}
		};
		dialog.addFloatNumericScrollbar(floatscrollbar_params1,
				floatscrollbar_callback1, new Parameter(
						"Tesselation Cubesize", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));

		// scrollbar for tolerance
		float[] floatscrollbar_params2 = { 0.0f, (float) tolerance,
				(float) (2.0 * tolerance), 0 };
		AdjustmentListener floatscrollbar_callback2 = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar) e
						.getAdjustable();
				double ftol = new Float(adjustable.getFloatValue())
						.floatValue();
				actionParameterList.put("Tolerance", new Double(
						ftol));
			}
		};
		dialog.addFloatNumericScrollbar(floatscrollbar_params2,
				floatscrollbar_callback2, new Parameter(
						"Bounding Cube Margin Extension", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));

		// checkbox for First Surface/All Surfaces
		String checkbox_param2 = new String("First Surface/All Surfaces");
		boolean checkbox_initialstate2 = ((Boolean) actionParameterList
				.get("First Surface/All Surfaces")).booleanValue();
		ItemListener checkbox_callback2 = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				actionParameterList
						.put("First Surface/All Surfaces", e
								.getStateChange() == ItemEvent.SELECTED);
			}
		};
		dialog.addCheckbox(checkbox_param2, checkbox_initialstate2,
				checkbox_callback2, new Parameter(
						"First Surface/All Surfaces :", FancyParamJPanel.CHECKBOX));

		// insert coefficient output text field
		ActionListener filename_callback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionParameterList
						.put("Coefficient Filename", e
								.getActionCommand());
			}
		};
		dialog.addFilename(coeff_filename, filename_callback, new Parameter(
				"Coefficient Output File", FancyParamJPanel.FILENAME));

		// panel with Run Solver button
		String button_param = new String("Start fit");
		ActionListener button_callback = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Degree and file name are read from the map when the button is pressed.
				double[] coeffs = canvas
						.ThreeL_Fitter(datasetnum,
								((Integer) actionParameterList.get("Degree"))
										.intValue(),
								(String) actionParameterList
										.get("Coefficient Filename"));
				BranchGroup parentNode = canvas
						.TesselateIP(datasetnum,
								((Integer) actionParameterList.get("Degree"))
										.intValue(),
								coeffs,
								((Double) actionParameterList.get("Cubesize"))
										.doubleValue(),
								((Double) actionParameterList.get("Tolerance"))
										.doubleValue(),
								((Boolean) actionParameterList
										.get("First Surface/All Surfaces"))
										.booleanValue());

				// add the tesselated fit as a new dataset
				addDataSet(canvas.getDirectory(datasetnum),
						canvas.getFilename(datasetnum),
						canvas.getFilename(datasetnum) + " - 3L fit",
						parentNode);
			}
		};
		dialog.addButton(button_param, button_callback, new Parameter(
				"Run Solver", FancyParamJPanel.BUTTON));

		dialog.display();
	}

	// ---------------------------------------------------------------------------------------------
	// INFORMATION FUNCTIONS
	// ---------------------------------------------------------------------------------------------

	/**
	 * Shows information about a dataset: the maximum and minimum (x,y,z)
	 * coordinates, the number of polygons and points, and its directory.
	 * 
	 * @param DataSetStr
	 *            , the action command string identifying the dataset
	 */
	public void showDatasetInfo(String DataSetStr) {
		// Shows the dataset's bounds, polygon and point counts; the File line holds its directory
		// string and the dialog title its filename.
		int DatasetInt = processActionCommandString(DataSetStr);

		BranchGroup bg = canvas.searchTree(DatasetInt);
		Point3d MaxXYZ = Renderer.getMaxXYZ(bg);
		Point3d MinXYZ = Renderer.getMinXYZ(bg);
		int npoly = canvas.getNumPolygons(DatasetInt);
		int npts = canvas.getNumPoints(DatasetInt);
		// The name shown as File is the directory returned by getDirectory.
		String name = canvas.getDirectory(DatasetInt);
		canvas.getFilename(DatasetInt);
		String label = "Maximum (x,y,z) : (" + MaxXYZ.x + ", " + MaxXYZ.y
				+ ", " + MaxXYZ.z + ")" + "\nMinimum (x,y,z) : (" + MinXYZ.x
				+ ", " + MinXYZ.y + ", " + MinXYZ.z + ")"
				+ "\nNumber of Polygons : " + npoly + "\nNumber of Points : "
				+ npts + "\nFile : " + name;
		YesNoDialog d = new YesNoDialog("Dataset " + canvas.getFilename(DatasetInt) +
				" Information", // title
				label, null,
				"Dismiss",
				null,
				1);
		d.addAnswerListener(new AnswerListener() {
			public void yes(AnswerEvent e) {
				System.out.println("Yes");
			}

			public void no(AnswerEvent e) {
			}

			public void cancel(AnswerEvent e) {
			}
		});
		d.display();
	}


  
    /**
     * Builds the per-dataset submenu. Each command is filename + %tag + " : " + objectIndex, e.g.
     * scan.pt%info : 4, which processActionCommandString turns back into 4.
     */
    public void addnewDataset(JMenu data, String filename)
    {
        JMenuItem edit = new JMenuItem("Edit");
        JMenuItem save_obj = new JMenuItem("Save Mesh to File"); 
        JMenuItem save_pt = new JMenuItem("Save Points to File"); 
        JMenuItem save_surfpt = new JMenuItem("Save Selected Surface Points"); 
        JMenuItem save_Xsurfpt = new JMenuItem("Save Transformed Surface Points");         
        JMenuItem show = new JMenuItem("Show 2D Interface"); 
        JMenuItem ipfit_eigval = new JMenuItem("Eigenvalue Fit Implicit Polynomial"); 
        JMenuItem ipfit_G1 = new JMenuItem("Weighted Gradient-1 Fit Implicit Polynomial"); 
        JMenuItem ipfit_3L = new JMenuItem("3L Fit Implicit Polynomial");         
        JMenuItem cpfit = new JMenuItem("Fit Constrained Polynomial"); 
        JMenuItem scpfit = new JMenuItem("Fit Soft Constrained Polynomial");
        JMenuItem rrfit = new JMenuItem("Fit Polynomial with Ridge Regression");
        JMenuItem symfit = new JMenuItem("Fit Rotationally Symmetric Polynomial");
        JMenuItem estaxis = new JMenuItem("Estimate Axis of Symmetry");
        JMenuItem estaxiscov = new JMenuItem("Estimate Axis Covariance Matrix");
        JMenuItem normalres = new JMenuItem("Resolve Normal Directions");
        JMenuItem normalsmooth = new JMenuItem("Re-estimate mesh normals");
        JMenuItem normalfix = new JMenuItem("Set pointset normals to closest mesh normal"); 
        JMenuItem gausspt = new JMenuItem("Gaussian");
        JMenuItem level = new JMenuItem("Show 3L LevelSets");  
        JMenuItem info = new JMenuItem("Info");
        
        JMenuItem divide = new JMenuItem("Divide with Plane");        
        JMenuItem flip_x = new JMenuItem("Flip X Coordinates");    
        JMenuItem flip_y = new JMenuItem("Flip Y Coordinates");    
        JMenuItem flip_z = new JMenuItem("Flip Z Coordinates");          
        JMenuItem rmcentroid = new JMenuItem("Translate to origin");     
        
        JMenuItem meshedge = new JMenuItem("Get Mesh Edge Points");  
        JMenuItem breakcurves = new JMenuItem("Compute Break Curves from vertex set");  
        JMenuItem geodesiccurves = new JMenuItem("Compute Geodesic Curves from vertex set");  
        
        JMenuItem samplemesh = new JMenuItem("Oversample Mesh");  
        JMenuItem remesh = new JMenuItem("remesh");          
        JMenuItem pointstosurf = new JMenuItem("Reconstruct Surface from points");

        // Submenu order follows these add calls.
        data.add(edit); 
        data.add(save_obj);
        data.add(save_pt);
        data.add(save_surfpt);
        data.add(save_Xsurfpt);        
        data.add(show); 
        data.add(ipfit_eigval);
        data.add(ipfit_G1);
        data.add(ipfit_3L);        
        data.add(estaxis);
        data.add(estaxiscov);
        data.add(normalres);
        data.add(normalsmooth);
        data.add(normalfix);        
        data.add(level); 
        data.add(info);
      
        data.add(divide);
        data.add(flip_x);
        data.add(flip_y);
        data.add(flip_z);
        data.add(rmcentroid);
        
        data.add(meshedge);
        data.add(breakcurves);
        data.add(geodesiccurves);        
        
        data.add(samplemesh);        
        data.add(remesh);
        
        data.add(pointstosurf);

        // objectIndex is read while the menu is built, so each command carries this dataset's
        // number even after the counter moves on.
        edit.setActionCommand(filename+"%edit"+" : "+objectIndex);
        edit.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        openEditMenuNew(processActionCommandString(e.getActionCommand()));
                                    }
                                });
        save_obj.setActionCommand(filename+"%save_obj"+" : "+objectIndex);
        save_obj.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        save_Object_DataSet(e.getActionCommand());
                                    }
                                });
        save_pt.setActionCommand(filename+"%save_pt"+" : "+objectIndex);
        save_pt.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        save_Point_DataSet(e.getActionCommand());
                                    }
                                });                                
        save_surfpt.setActionCommand(filename+"%save_surfpt"+" : "+objectIndex);
        save_surfpt.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        save_Surface_Point_DataSet(e.getActionCommand(),false);
                                    }
                                }); 
        save_Xsurfpt.setActionCommand(filename+"%save_Xsurfpt"+" : "+objectIndex);
        save_Xsurfpt.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        save_Surface_Point_DataSet(e.getActionCommand(),true);
                                    }
                                });                                
        show.setActionCommand(filename+"%show"+" : "+objectIndex);
        show.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                                            
                                    }
                                });  
        ipfit_eigval.setActionCommand(filename+"%ipfit_eigval"+" : "+objectIndex);
        ipfit_eigval.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        fit_ImplicitPolynomial(e.getActionCommand(),0);
                                    }
                                }); 
        ipfit_G1.setActionCommand(filename+"%ipfit_G1"+" : "+objectIndex);
        ipfit_G1.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        // 4 selects the weighted gradient fit, which adds the
                                        // Normal Weighting slider.
                                        fit_ImplicitPolynomial(e.getActionCommand(),4);
                                    }
                                });  
        ipfit_3L.setActionCommand(filename+"%ipfit_3L"+" : "+objectIndex);
        ipfit_3L.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        fit_3L_ImplicitPolynomial(e.getActionCommand());
                                    }
                                });                                    
        cpfit.setActionCommand(filename+"%cpfit"+" : "+objectIndex);
        cpfit.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
  
                                    }
                                });        
        scpfit.setActionCommand(filename+"%scpfit"+" : "+objectIndex);
        scpfit.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                     
                                    }
                                });  
        rrfit.setActionCommand(filename+"%rrfit"+" : "+objectIndex);
        rrfit.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
         
                                    }
                                });                                
        symfit.setActionCommand(filename+"%symfit"+" : "+objectIndex);
        symfit.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
        
                                    }
                                });   
        estaxis.setActionCommand(filename+"%estaxis"+" : "+objectIndex);
        estaxis.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        estimateAxisofSymmetry(e.getActionCommand());   
                                    }
                                });
        estaxiscov.setActionCommand(filename+"%estaxiscov"+" : "+objectIndex);
        estaxiscov.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        estimateAxisCovariance(e.getActionCommand());   
                                    }
                                });                                  
        normalres.setActionCommand(filename+"%normalres"+" : "+objectIndex);
        normalres.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        resolveNormals(e.getActionCommand());
                                    }
                                });  
        normalsmooth.setActionCommand(filename+"%normalsmooth"+" : "+objectIndex);
        normalsmooth.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        estimateMeshNormals(e.getActionCommand());
                                    }
                                });                                   
        normalfix.setActionCommand(filename+"%normalfix"+" : "+objectIndex);
        normalfix.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        fixPointSetNormals(e.getActionCommand());
                                    }
                                });  
        gausspt.setActionCommand(filename+"%gausspt"+" : "+objectIndex);
        gausspt.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
        
                                    }
                                }); 
        level.setActionCommand(filename+"%level"+" : "+objectIndex);
        level.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        getLevelSets(e.getActionCommand());
                                    }
                                }); 
        info.setActionCommand(filename+"%info"+" : "+objectIndex);
        info.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        showDatasetInfo(e.getActionCommand());
                                    }
                                });
        divide.setActionCommand(filename+"%divide"+" : "+objectIndex);
        divide.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        planarDivision(e.getActionCommand());
                                    }
                                });    		            			                            
        flip_x.setActionCommand(filename+"%flip_x"+" : "+objectIndex);
        flip_x.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        flipXCoordinates(e.getActionCommand());
                                    }
                                });                   
        flip_y.setActionCommand(filename+"%flip_y"+" : "+objectIndex);
        flip_y.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        flipYCoordinates(e.getActionCommand());
                                    }
                                });                   
        flip_z.setActionCommand(filename+"%flip_z"+" : "+objectIndex);
        flip_z.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        flipZCoordinates(e.getActionCommand());
                                    }
                                });  
                                
        rmcentroid.setActionCommand(filename+"%rmcentroid"+" : "+objectIndex);
        rmcentroid.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        removeDataCenterXYZ(e.getActionCommand());
                                    }
                                });                                                                             
         
        meshedge.setActionCommand(filename+"%meshedge"+" : "+objectIndex);
        meshedge.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        getMeshBoundaryPoints(e.getActionCommand());
                                    }
                                });     
        remesh.setActionCommand(filename+"%remesh"+" : "+objectIndex);
        remesh.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {
                                        remesh(e.getActionCommand());
                                    }
                                });     
        breakcurves.setActionCommand(filename+"%breakcurves"+" : "+objectIndex);
        breakcurves.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {                                     
                                        extractBreakCurves(e.getActionCommand());
                                    }
                                });                                     
         geodesiccurves.setActionCommand(filename+"%geodesiccurves"+" : "+objectIndex);
        geodesiccurves.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {                                     
                                        extractGeodesicCurves(e.getActionCommand());
                                    }
                                });                                    
         samplemesh.setActionCommand(filename+"%samplemesh"+" : "+objectIndex);
        samplemesh.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {                                     
                                        oversampleMesh(e.getActionCommand());
                                    }
                                });     
                                                                
        pointstosurf.setActionCommand(filename+"%pointstosurf"+" : "+objectIndex);
        pointstosurf.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) 
                                    {                                     
                                        triangulatePointSet(e.getActionCommand());
                                    }
                                });                         

        // Recorded, then incremented: the next dataset gets the next number, and objectList keeps
        // the order of the Datasets menu.
        objectList.add(new Integer(objectIndex));
        
        objectIndex++;
        updateTreePane();
    }
    public int processActionCommandString(String MenuString)
    {
        String temp = new String();
        // the dataset number follows the last ": " of the command
        temp = MenuString.substring(MenuString.lastIndexOf(":")+2);
        // Takes the text two characters after the last ':', skipping the colon and space, so
        // a.obj%edit : 12 gives 12; a colon in the filename does not matter because only the last
        // one counts.
        return Integer.parseInt(temp);         
    }
      
    /**
     * Returns only the Integer entries of treePaneSelectedObjects, in selection order; Node and
     * patch entries are dropped, so the result is empty when no dataset group is selected.
     */
    public int[] getSelectedObjectIndices() {
        Iterator objectIter;
        Object obj;
        ArrayList<Integer> filteredObjects = 
           new ArrayList<Integer>();
        
         // Iterates the live selection list, which valueChanged rebuilds on each selection change.
         objectIter = treePaneSelectedObjects.iterator();
        while (objectIter.hasNext()) {
            obj = objectIter.next();
            if (obj instanceof Integer) {
                filteredObjects.add((Integer)obj);
            }
        }
        Integer values[] = filteredObjects.toArray(new Integer[]{});
        int intVals[] = new int[values.length];
        for(int i=0;i<intVals.length;i++)
        {
            intVals[i] = values[i];
        }
            return intVals;
    }   

    /**
     * Copy of objectList as ints, in the order datasets were added.
     */
    public int[] getObjectIndices() {
      
        Integer values[] = objectList.toArray(new Integer[]{});
        int intVals[] = new int[values.length];
        for(int i=0;i<intVals.length;i++)
        {
            intVals[i] = values[i];
        }
            return intVals;
    }    
    /**
     * One BranchGroup per listed dataset, looked up with searchTree, in the same order as
     * getObjectIndices.
     */
    public BranchGroup[] getObjectBranchGroups() {
      
        Integer values[] = objectList.toArray(new Integer[]{});
        int datasets[] = new int[values.length];
        for(int i=0;i<datasets.length;i++)
        {
            datasets[i] = values[i];
        }
        
        
        BranchGroup bgs[] = new BranchGroup[datasets.length];
        for(int i=0;i<datasets.length;i++)
        {
            int setnum = datasets[i];  
            BranchGroup branchParent=canvas.searchTree(setnum);            
            bgs[i] = branchParent;
        }
        
        return bgs;
    }   

    /**
     * Used to load Java3D native libraries. Assumes that the natives are available inside the JAR
     * under /{os.arch}/.
     */

    private static void loadJava3D()
    {
        // Picks the native library by os.name prefix from a JAR folder named after os.arch, e.g.
        // /amd64/libj3dcore-ogl.so on Linux; names starting with OS load nothing, and so do other
        // systems. Failures are printed, not thrown.
        try{
              String os = System.getProperty("os.name");
              String arch = System.getProperty("os.arch")  ;
              System.out.println("loading "+os+" native libraries ..");
              // Linux and Windows differ only in the file name inside the architecture folder.
              if( os.startsWith("Linux") ) {
                 loadLibraryFromJar("/"+arch+"/libj3dcore-ogl.so");
                System.out.println("loaded java3d for linux");
              } else if( os.startsWith("OS")) {
                  // no native library is loaded for OS X
              } else if( os.startsWith("Windows") ) {
                  loadLibraryFromJar("/"+arch+"/j3dcore-ogl.dll");
                 System.out.println("loaded java3d for windows");
              } 

 
            }
                 
       catch (Exception e) {
           String str = "Unable to load native libraries for Java3D:\n" +
                 e.getLocalizedMessage();
           System.out.println(str);
           e.printStackTrace();
       }
    }
    
    /**
     * Requires SceneFile user data: its filename becomes directory, file and menu name of the new
     * dataset.
     */
    void addToScene(BranchGroup localBG)
    {
        System.out.println("Entry");
        if (localBG != null) {
            // get the filename of the file which was opened, so that
            // we can give a nice label to the tree nodes
            SceneFile fileDescriptor = (SceneFile)localBG.getUserData();
            // A group without user data gives a NullPointerException here, and other user data
            // types a ClassCastException one line up.
            String filename = fileDescriptor.getFilename();
            // addDataSet replaces the reader's SceneFile with a new one numbered by the current
            // objectIndex.
            addDataSet(filename,filename,filename,localBG);    
            System.out.println("filename = "+filename+" objectIndex = "+objectIndex);            
        }
        System.out.println("Exit");
    }
    
    public ArrayList getTreePaneSelectedObjects()
    {
        // Returns the live list, not a copy; valueChanged clears and refills it.
        return treePaneSelectedObjects;
    }

    public static RenderFrame initialize() {
        // Builds and shows one frame; its constructor also counts it in num_windows.
        RenderFrame rf = new RenderFrame();
       return rf;
     }  
     
    public void setTreePaneSelection(BranchGroup selectedBG)
    {
        // Selects the tree node for this group, which in turn fires valueChanged.
        treePane.selectTreePaneNode(selectedBG);
    }
public void clearTreePaneSelection()
{
    treePane.clearSelection();
}

    public static void main(String[] args) {
        // Removes any installed security manager before building the window.
        System.setSecurityManager(null);
        RenderFrame rf = initialize();
        
        for(String arg:args)
        {
            System.out.println("opening file "+arg);
           
            // Each argument is converted to a URI and loaded in order; loadURL waits for its
            // worker, so files load one after another and a failure only prints its trace.
            URI uri = convertToURI(arg);
            try
            {
                rf.loadURL(uri.toURL());
            }
            catch (Exception e)
            {   
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies a native library from inside the JAR into the temporary directory, points
     * java.library.path at that directory and loads the library.
     *
     * @param pathWithinJar absolute path of the library inside the JAR, starting with <code>/</code>.
     * @throws java.io.IOException if the library cannot be copied
     */
    public static void loadLibraryFromJar(final String pathWithinJar) throws IOException
    {
        // Check that the path is absolute
        if (!pathWithinJar.startsWith("/"))
        {
            // Only absolute resource paths starting with '/' are accepted.
            throw new IllegalArgumentException("The path to be absolute (start with '/').");
        }

        // Obtain filename from path
        String[] parts = pathWithinJar.split("/");
        // The last segment is the filename; "/lib.so" splits into an empty part and lib.so, while
        // "/" alone splits into no parts and gives null.
        String filename = (parts.length > 1) ? parts[parts.length - 1] : null;

        // Split filename to prefix and suffix (extension)
        String prefix = "";
        String suffix = null;
        if (filename != null)
        {
            parts = filename.split("\\.", 2);
            // Splits at the first dot: libj3dcore-ogl.so gives prefix libj3dcore-ogl and suffix
            // .so.
            prefix = parts[0];
            suffix = (parts.length > 1) ? "." + parts[parts.length - 1] : null;
        }

       
        // Library name without the "lib" prefix, as expected by System.loadLibrary
        String libname = prefix;
        // System.loadLibrary maps a bare name back to the platform file name, so j3dcore-ogl is
        // looked up as libj3dcore-ogl.so on Linux.
        if(libname.startsWith("lib"))
        {
            libname = libname.replaceFirst("lib", "");
        }

        if (filename == null)
        {
            // A null filename, from a path with no segments, is rejected here before any file is
            // touched.
            throw new IllegalArgumentException("The filename has to be at least 3 characters long.");
        }

        // Prepare temporary file
        String tmpDir = System.getProperty("java.io.tmpdir");
        // A separator is appended when missing so the filename joins the directory correctly.
        if (!tmpDir.endsWith(File.separator))
        {
            tmpDir = tmpDir + File.separator;
        }

        // The copy keeps the library's own name in the temp directory so loadLibrary can find it
        // there; an existing file of that name is overwritten by the copy.
        String newName = tmpDir+filename;
                
        File temp = new File(newName);
        temp.createNewFile();
        // deleteOnExit removes the copy when the JVM shuts down normally.
        temp.deleteOnExit();
        if (!temp.exists())
        {
            throw new FileNotFoundException("File " + temp.getAbsolutePath() + " does not exist.");
        }

        // Prepare buffer for data copying
        byte[] buffer = new byte[1024];
        int readBytes;

        // Open and check input stream
        InputStream is = RenderFrame.class.getResourceAsStream(pathWithinJar);
        // getResourceAsStream returns null for a missing resource, which is reported as
        // FileNotFoundException.
        if (is == null)
        {
            throw new FileNotFoundException("File " + pathWithinJar + " was not found inside JAR.");
        }

        // Open output stream and copy data between source file in JAR and the temporary file
        OutputStream os = new FileOutputStream(temp);
        try
        {
            // Copies in 1024-byte chunks until read returns -1.
            while ((readBytes = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, readBytes);
            }
        }
        finally
        {
            // If read/write fails, close streams before the exception propagates
            os.close();
            is.close();
        }

          // Add temporary path to java.library.path
          String path = tmpDir;
          // java.library.path now names only the temp directory; earlier entries are replaced, not
          // appended.
          System.setProperty("java.library.path", path);
          
    
             try {
                // Reset the cached library paths so that java.library.path is read again
                Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
                // Setting the private sys_paths field of ClassLoader to null makes the next
                // library load read java.library.path again; this reaches into JDK internals, and
                // a failure is only printed.
                fieldSysPath.setAccessible(true);
                fieldSysPath.set(null, null);
             } catch (Exception e) {
                e.printStackTrace();
             }
    
                // Loads by bare name from the refreshed path; an UnsatisfiedLinkError propagates
                // if the copied library cannot be found or linked.
                System.loadLibrary(libname);
               
               
    }
}//end class RenderFrame
