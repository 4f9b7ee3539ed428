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
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GLSLShaderProgram;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.InputDevice;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.Sensor;
import javax.media.j3d.Shader;
import javax.media.j3d.ShaderAppearance;
import javax.media.j3d.ShaderProgram;
import javax.media.j3d.SourceCodeShader;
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

/**
 * Main application window: a 3D canvas (Renderer) in the center, a scene-graph tree with an HTML
 * pane on the west, and menus that act on the datasets chosen in the tree. Windows are counted in
 * num_windows, and the process exits only when the last one is closed through the window's close
 * button.
 */
public class RenderFrame
    extends JFrame
    implements RendererApplication, TreeSelectionListener, ChangeListener {

    protected JTextField statusField = null;
    ProcessListener proclistener;
    public JMenu datasetlist;
    /**
     * Shared across all frames. It goes up once per frame built by the no-argument constructor and
     * down on Close Window or on a window-closing event.
     */
    protected static int num_windows = 0;
    protected static int last_ty_value = 0;
    protected static int last_tx_value = 0;

    Renderer canvas = null;
/** Holds a custom tree pane */
    SceneGraphTreePane treePane;

    private JEditorPane htmlPane;
    JSplitPane treeSplitPane;
    JPopupMenu treePopupMenu;
    Dimension framesize;
    public int objectIndex = 0;
    ArrayList<Integer> objectList = new ArrayList<Integer>();
    ArrayList treePaneSelectedObjects;

    HashMap<String, Object> actionParameterList = new HashMap<String, Object>();

    SharpSurfaceEditor sharpSurfaceEditorUI = null;
    SelectionButtonPanel selectionMethodPanel = null;
    UndoRedoButtonPanel undoredoMethodPanel = null;

    boolean offScreenRendering = false;

    private static final int MAX_PATH_LENGTH = 1024;

    /**
     * Sets only the title. No canvas, tree, menus or window count are created here, so every field
     * that the other constructor fills stays at its initial value.
     */
    public RenderFrame(String Frametitle) {
        super(Frametitle);

    }

    public RenderFrame() {
        super("ShaRP - So here's another Rendering Program - Version 1.0");

        // Heavyweight popups are needed so that menus and popups draw above the heavyweight Java
        // 3D canvas instead of being hidden behind it.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        num_windows++;

        // Asks Java 3D for a graphics configuration of the default screen that suits 3D rendering.
        // The Renderer needs it.
        GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
        GraphicsConfiguration bestGC = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);

        Toolkit javakit = Toolkit.getDefaultToolkit();

        Dimension scrsize = javakit.getScreenSize();
        System.out.println("Screen resolution = "+scrsize);
        // Large screens are capped at 1280x1024 before scaling, so the frame never grows past 0.7
        // of that, which is 896x716. A 1920x1080 screen is caught here by its width alone.
        if (scrsize.width > 1600) {
            scrsize.width = 1280;
            scrsize.height = 1024;
        }
        if (scrsize.height > 1200) {
            scrsize.width = 1280;
            scrsize.height = 1024;
        }

        // The frame takes 70% of the capped screen in each direction. For example, 1280x1024 gives
        // 896x716.
        framesize = new Dimension((int) (0.7f * scrsize.width), (int) (0.7f * scrsize.height));


        getContentPane().setLayout(new BorderLayout());

        // The canvas gets 65% of the frame width and 70% of the frame height. For an 896x716 frame
        // that is 582x501.
        this.canvas = new Renderer(this, (int) (0.65f * framesize.width), (int) (0.7f * framesize.height), bestGC, offScreenRendering);

        getContentPane().add(BorderLayout.CENTER, canvas);

        // The tree gets the remaining 35% of the frame width, 313 pixels for an 896-pixel frame,
        // and the full frame height.
        treePane = new SceneGraphTreePane(canvas.getVirtualUniverse(), (int) (0.35f * framesize.width), framesize.height);
        treePane.setViewType(3);
        // The second setLabelType call replaces the first, so type 4 is the one in effect.
        treePane.setLabelType(1);
        treePane.setLabelType(4);
        treePane.setShowUnreachableNodes(false);
        treePaneSelectedObjects = new ArrayList();
        // This frame listens to tree selections, and getSelectedObjectIndices() reads what they
        // report. Most popup actions below act on that selection.
        treePane.addTreeSelectionListener(this);

        htmlPane = new JEditorPane();
        htmlPane.setEditable(false);

        JPanel topPane = new JPanel(new BorderLayout());
        JToolBar iconPane = new JToolBar();

        // The selection panel drives the canvas and the undo/redo panel drives the tree pane, so
        // the canvas and the tree must already exist at this point.
        iconPane.add(selectionMethodPanel = new SelectionButtonPanel(this.canvas));
        iconPane.add(undoredoMethodPanel = new UndoRedoButtonPanel(treePane));
        topPane.add(iconPane, BorderLayout.NORTH);


        topPane.add(treePane, BorderLayout.CENTER);

        JScrollPane htmlView = new JScrollPane(htmlPane);

        // Split pane with the tree on top and the html view below
        treeSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        treeSplitPane.setTopComponent(topPane);
        treeSplitPane.setBottomComponent(htmlView);

        // The HTML view has a minimum height of one third of the frame and a preferred height of
        // one half. With the divider at height/2 and a resize weight of 0.5, extra space is shared
        // evenly between the tree and the HTML view.
        Dimension minimumSize = new Dimension((int) (0.35f * framesize.width), framesize.height / 3);
        Dimension preferredSize = new Dimension((int) (0.35f * framesize.width), framesize.height / 2);
        htmlView.setPreferredSize(preferredSize);
        htmlView.setMinimumSize(minimumSize);

        treeSplitPane.setDividerLocation(framesize.height / 2);
        treeSplitPane.setResizeWeight(0.5);
        treeSplitPane.setOneTouchExpandable(true);
        treeSplitPane.setContinuousLayout(true);

        getContentPane().add(treeSplitPane, BorderLayout.WEST);

        // Fills the tree from the canvas's universe only after the tree pane is in its layout.
        treePane.updateTree(canvas.getVirtualUniverse());

        statusField = new JTextField("");
        statusField.setEditable(false);
        statusField.setBorder(new CompoundBorder(new CompoundBorder(new EmptyBorder(new Insets(1, 1, 1, 1)), new LineBorder(Color.GRAY)), new EmptyBorder(new Insets(0, 2, 0, 0))));
        statusField.setText("Idle");
        statusField.setToolTipText("Status");

        // The status panel is built but never added to the content pane, so statusField is not
        // shown by this constructor.
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BorderLayout());
        statusPanel.add(statusField, BorderLayout.CENTER);
        setStatus("Idle");

        //Tree pane popup menu

        treePopupMenu = new JPopupMenu();
        JMenu view = new JMenu("View");
        treePopupMenu.add(view);

        JMenu camera;
        view.add(camera = new JMenu("Camera"));
        JMenuItem view_selection;
        camera.add(view_selection = new JMenuItem("Look at Selected Objects"));
        view_selection.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Fits the camera to the selected datasets without changing its direction.
                canvas.setCameraView(getSelectedObjectIndices());
            }
        });
        camera.addSeparator();
        JMenuItem look_x;
        camera.add(look_x = new JMenuItem("Look X", KeyEvent.VK_F1));
        JMenuItem look_y;
        camera.add(look_y = new JMenuItem("Look Y", KeyEvent.VK_F2));
        JMenuItem look_z;
        camera.add(look_z = new JMenuItem("Look Z", KeyEvent.VK_F3));
        look_x.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Each Look button first sets the view direction and up vector and then refits the
                // view to the selection, so the chosen axis is kept while the framing changes.
                // Look Y uses -Z as up, because +Y as up would be parallel to the view direction.
                Vector3f viewDir = new Vector3f(1.0f, 0.0f, 0.0f);
                Vector3f upDir = new Vector3f(0.0f, 1.0f, 0.0f);
                canvas.setCameraOrientation(viewDir, upDir);
                canvas.setCameraView(getSelectedObjectIndices());
            }
        });
        look_y.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                Vector3f viewDir = new Vector3f(0.0f, 1.0f, 0.0f);
                Vector3f upDir = new Vector3f(0.0f, 0.0f, -1.0f);
                canvas.setCameraOrientation(viewDir, upDir);
                canvas.setCameraView(getSelectedObjectIndices());
            }
        });
        look_z.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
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
                // Polygon mode codes used here: 0 is point cloud, 1 is wireframe, 2 is filled
                // polygon mesh. Renderer defines what these codes mean.
                canvas.setPolygonAttributes(1, getSelectedObjectIndices());
            }
        });
        JMenuItem polygons;
        renderStyle.add(polygons = new JMenuItem("Polygon Mesh"));
        polygons.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                canvas.setPolygonAttributes(2, getSelectedObjectIndices());
            }
        });
        JMenuItem points;
        renderStyle.add(points = new JMenuItem("Point Cloud"));
        points.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                canvas.setPolygonAttributes(0, getSelectedObjectIndices());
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
                int[] objIndices = getSelectedObjectIndices();
                ShaderAppearance a = new ShaderAppearance();
                String vertexProgram = null;
                String fragmentProgram = null;
                // Both shader sources load from the classpath each time the item is chosen. If
                // either read fails, the whole application exits with status 1.
                try {
                    vertexProgram = StringIO.readFully(getClass().getResource("/resources/j3d/shaders/simple.vert"));
                    fragmentProgram = StringIO.readFully(getClass().getResource("/resources/j3d/shaders/simple.frag"));
                } catch (IOException ex) {
                    System.exit(1);
                }
                // GLSL vertex and fragment shaders
                Shader[] shaders = new Shader[2];
                // Both shaders use GLSL source; the second argument tells the vertex shader (1)
                // apart from the fragment shader (2).
                shaders[0] = new SourceCodeShader(1, 1, vertexProgram);
                shaders[1] = new SourceCodeShader(1, 2, fragmentProgram);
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
                // Texture mode codes are passed to canvas.setTextureMode as they stand; each menu
                // label names the mode meant for its code.
                canvas.setTextureMode(4, getSelectedObjectIndices());
            }
        });
        JMenuItem texCombine;
        texture.add(texCombine = new JMenuItem("Combine"));
        texCombine.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                canvas.setTextureMode(6, getSelectedObjectIndices());
            }
        });
        JMenuItem texDecal;
        texture.add(texDecal = new JMenuItem("Decal"));
        texDecal.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                canvas.setTextureMode(3, getSelectedObjectIndices());
            }
        });
        JMenuItem texModulate;
        texture.add(texModulate = new JMenuItem("Modulate"));
        texModulate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                canvas.setTextureMode(2, getSelectedObjectIndices());
            }
        });
        JMenuItem texReplace;
        texture.add(texReplace = new JMenuItem("Replace"));
        texReplace.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                canvas.setTextureMode(5, getSelectedObjectIndices());
            }
        });

        // The pointsize variable is reused for the Change Scale and Change Appearance items. Each
        // listener binds to the item assigned just before it, so reusing the variable is harmless.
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
                computeVolume();
            }
        });
        JMenuItem test2;
        view.add(test2 = new JMenuItem("Split with Plane"));
        test2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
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
                // The selection is forced into polygon mode first, so that the shading change is
                // visible on a filled mesh.
                canvas.setPolygonAttributes(2, getSelectedObjectIndices());
                // flat shading when checked, Gouraud otherwise
                int shadingModel = iev.getStateChange() == ItemEvent.SELECTED ? 2 : 3;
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
                int[] selectedObjects = getSelectedObjectIndices();
                if (selectedObjects.length > 0) {
                    // Only the first selected dataset is opened for editing; any others are
                    // ignored.
                    openEditMenuNew(selectedObjects[0]);
                }
            }
        });
        JMenuItem matchpoints;
        actions.add(matchpoints = new JMenuItem("Match Points on selected Objects"));
        matchpoints.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int[] selectedObjects = getSelectedObjectIndices();
                // Needs at least two selected datasets. The first is transformed onto the second,
                // and any others are ignored.
                if (selectedObjects.length > 1) {
                    Point3f[] ptsetA = canvas.getSelectedSurfacePoints(selectedObjects[0], true);
                    Point3f[] ptsetB = canvas.getSelectedSurfacePoints(selectedObjects[1], true);
                    // truncate both point sets to the same length
                    if (ptsetA.length > ptsetB.length) {
                        Point3f[] newptsetA = new Point3f[ptsetB.length];
                        System.arraycopy(ptsetA, 0, newptsetA, 0, newptsetA.length);
                        ptsetA = newptsetA;
                    }
                    if (ptsetB.length > ptsetA.length) {
                        Point3f[] newptsetB = new Point3f[ptsetA.length];
                        for (int i = 0; i < newptsetB.length; i++) {
                            newptsetB[i] = ptsetB[i];
                        }
                        ptsetB = newptsetB;
                    }
                    // At least three point pairs are needed for a rigid match; fewer are reported
                    // on the console and nothing is moved.
                    if (ptsetA.length >= 3) {
                        Matrix4d transform = PointAlgorithms.matchPointsets(ptsetA, ptsetB, true);
                        Transform3D xform = new Transform3D(transform);
                        int[] arrayofone = {selectedObjects[0]};
                        // Only the first dataset is transformed; the second stays in place as the
                        // reference.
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
                // Runs on both checking and unchecking, with fixed arguments 8 and 2.0f. The check
                // state is never read.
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
                    BranchGroup rbfBG = canvas.generateRadialBasis(selectedObjects[0]);
                    // Adds the result under a fixed name, used for the name, the file name and the
                    // description alike. Running it again adds another dataset with the same name.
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
                // The last argument tells the two items apart: false unifies the coordinate
                // systems, true also sets the root transform to identity.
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
                int[] selectedObjects = getSelectedObjectIndices();
                // Deletes each selected dataset and then rebuilds the tree once at the end, rather
                // than once per deletion.
                for (int i = 0; i < selectedObjects.length; i++) {
                    deleteDataset(selectedObjects[i]);
                }
                updateTreePane();
            }
        });

        MouseListener treePopupListener = new MouseTreePanePopupAdapter(treePopupMenu);
        treePane.addTreeMouseListener(treePopupListener);

        //Create a Menu

        JMenuBar menubar = new JMenuBar();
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
                openFile("Load File");
            }
        });

        nw.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens another independent window, which adds one to the shared num_windows
                // counter.
                new RenderFrame();
            }
        });
        cl.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Unlike windowClosing, this path never exits the process when the count reaches
                // zero.
                close();
                num_windows--;
                if (num_windows == 0) {
                }
            }
        });

        q.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Quit only calls close(). It does not change num_windows or call System.exit.
                close();
            }
        });
        JCheckBoxMenuItem projectionrender_onoff;
        v.add(projectionrender_onoff = new JCheckBoxMenuItem("Orthogonal Projection"));
        projectionrender_onoff.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent iev) {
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
                changeFrontClippingPlaneDistance();

            }
        });
        JMenuItem insertplane;
        v.add(insertplane = new JMenuItem("Insert Plane"));
        insertplane.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                insertPlane();

            }
        });

        JMenuItem planarsection;
        v.add(planarsection = new JMenuItem("Compute Planar Section"));
        planarsection.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                canvas.computePlanarSection();

            }
        });
        JMenuItem elias;
        v.add(elias = new JMenuItem("Elias"));
        elias.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                canvas.eliasCode();

            }
        });

        // Head tracking menu only when the java.headtracking property is "true"
        String headTrackingProp = System.getProperty("java.headtracking");
        // The Head Tracking menu is added only when the system property java.headtracking is set
        // to "true", ignoring case.
        if (headTrackingProp != null && (new String("true").compareToIgnoreCase(headTrackingProp) == 0)) {
            JCheckBoxMenuItem headtracking_onoff;
            // The item starts checked, but no listener runs until the user toggles it, so tracking
            // is not turned on at startup.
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
                        _view = canvas.getVirtualUniverse().getView();
                        _view.setTrackingEnable(true);
                        // Turns on view tracking and switches the first LemsPenInputDevice found
                        // to shared mode. Unchecking undoes both. Other input devices are left as
                        // they are.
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
                // Collision settings go to every loaded dataset in objectList, not just the tree
                // selection.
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
                    // Only raises the canvas flag; the canvas decides when frames are written.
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
                // The Color3f components are used directly as AWT float components, so they must
                // be in the range 0 to 1.
                Color currentColor = new Color(canvas.bgColor.x, canvas.bgColor.y, canvas.bgColor.z);
                Color newBgColor = JColorChooser.showDialog(canvas, "Select Background Color", currentColor);
                // null when the dialog is cancelled
                if (newBgColor != null) {
                    // Only the background node's color changes. The canvas.bgColor field read
                    // above is not updated, so the next time the dialog opens it shows the old
                    // color.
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
                    // Picking settings apply to all datasets from getObjectIndices(), not only the
                    // selected ones.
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
                // The interface is built for the current objectIndex. It also joins the tree
                // selection listeners, and it is never removed, so opening it again adds another
                // listener.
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
                int[] selectedObjects = getSelectedObjectIndices();
                BranchGroup[] bgs = new BranchGroup[2];
                Transform3D[] oriTrans = new Transform3D[2];
                // Needs exactly two selected datasets. Each one is detached from the scene, with
                // the transform of its parent TransformGroup saved, before control passes to the
                // registration frame.
                if (selectedObjects.length == 2) {
                    for (int i = 0; i < selectedObjects.length; i++) {
                        Transform3D transform = new Transform3D();
                        bgs[i] = canvas.searchTree(selectedObjects[i]);
                        ((TransformGroup) bgs[i].getParent()).getTransform(transform);
                        oriTrans[i] = transform;
                        bgs[i].detach();
                    }
                    treePane.clearSelection();
                    ((JComponent) canvas.getParent()).getTopLevelAncestor().setEnabled(false);
                    RegistrationFrame rframe = new RegistrationFrame(canvas, false);
                    Object[] names = {bgs[0].getUserData(), bgs[1].getUserData()};
                    Object selectedName = JOptionPane.showInputDialog(null,
                            "Select Base Object",
                            "Registration--Manual",
                            JOptionPane.INFORMATION_MESSAGE, null,
                            names, names[0]);
                    if (selectedName != null) {
                        // The chosen base dataset sets the reference transform and is passed
                        // first; the other one is aligned to it.
                        if (selectedName.equals(bgs[0].getUserData())) {
                            rframe.setRefTransform3D(oriTrans[0]);
                            rframe.addDataSet(bgs[0], bgs[1]);
                        } else {
                            rframe.setRefTransform3D(oriTrans[1]);
                            rframe.addDataSet(bgs[1], bgs[0]);
                        }
                    } else {
                        // On cancel, both datasets go back into the scene, but the transforms
                        // saved above are not put back.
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
                JRadiance rad = new JRadiance();
                TransformGroup camera_poseGroup = canvas.getCameraTransformGroup();
                Transform3D camera_pose3D = new Transform3D();
                camera_poseGroup.getTransform(camera_pose3D);
                Matrix4d m4 = new Matrix4d();
                camera_pose3D.get(m4);
                // The rows of the camera rotation give the view direction (third row, camera Z)
                // and the up vector (second row). The translation column gives the camera
                // position. Both fields of view are fixed at 45 degrees.
                double[] view_dir_vec = {m4.getM20(), m4.getM21(), m4.getM22()};
                double[] view_up_vec = {m4.getM10(), m4.getM11(), m4.getM12()};
                double[] camera_pos = {m4.getM03(), m4.getM13(), m4.getM23()};
                double horizView = 45.0;
                double vertView = 45.0;
                rad.raytrace(canvas.objTrans, view_dir_vec, view_up_vec, camera_pos, horizView, vertView, true);

            }
        });
        JCheckBoxMenuItem sculptor_onoff;
        iface_config.add(sculptor_onoff = new JCheckBoxMenuItem("Sculpt a shape...", false));
        sculptor_onoff.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent iev) {
                if (iev.getStateChange() == ItemEvent.SELECTED) {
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

                        // Closing the last window ends the process. Because the count is shared,
                        // closing any other window leaves the rest running.
                        close();
                        num_windows--;
                        if (num_windows == 0) {
                            System.exit(0);
                        }
                    }
                });

        // Size the frame to its components and show it
        pack();
        setVisible(true);

    }
}
