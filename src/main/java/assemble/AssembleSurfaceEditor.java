/*
 * Lets a user paint break and outer surface regions on several loaded shapes, estimate curvatures
 * and regional descriptors on those regions, and rigidly align every shape to shape 0. The
 * constructor takes each shape's parts from the Renderer, wraps them in dynamic geometry with mesh
 * graphs and allocates per-[shape][part] lists. It then installs an AssembleTool, whose stroking
 * events fill the selection lists, and opens a dialog whose buttons drive the rest. The usual
 * order is: select, estimate curvature or compute descriptors, find interest regions, then match.
 * Each matcher pairs point clouds, gets a relative rigid transform from matchBreakSegments and
 * sets shape i's transform to shape 0's transform times it.
 */
package assemble;

import algorithms.PolynomialFit;

import app.RenderFrame;
import app.Renderer;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;
import datastructures.SceneFile;
import datastructures.SharpSurfaceProcessor;
import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicIndexedPointArray;
import datastructures.j3d.surface.DynamicIndexedTriangleArray;
import datastructures.j3d.surface.DynamicShape3D;

import editing.EditingToolEvent;
import editing.EditingToolListener;

import graph.DefaultMeshGraph;
import graph.GraphNode;
import graph.MeshGraph;

import gui.FancyParamDialog;
import gui.FancyParamJPanel;
import gui.floatJScrollBar;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.JMenu;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple2d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.Matrix;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * UI which allows a user to select subregions of shapes, compute regional
 * descriptors and curvatures on them, and match and align the selected
 * regions of two or more shapes.
 */
public class AssembleSurfaceEditor {
    /**
     * Values for currentInteractionMode, written by the Operating Mode radio buttons. Default maps
     * to MODE_DEFAULT and both selection choices map to MODE_SELECTION; toSelect tells the two
     * selection choices apart.
     */
    private static final int MODE_DEFAULT = 0;
    private static final int MODE_SELECTION = 1;  // selects break or outer surface

    /**
     * Codes for descriptorType. The Compute Descriptors switch builds a different params array for
     * each code, so a new code needs both a radio choice that sets it and a case there. Any other
     * value reaches the default case and passes null params to the descriptor.
     */
    private static final int SHAPE_CONTEXT = 0;
    private static final int CURVATURE_HISTOGRAM = 1;
    private static final int ORIENTATION_HISTOGRAM = 2;
    private static final int SPIN_IMAGE = 3;

    /**
     * Values of toSelect. A stroking event routes the touched vertices into selectedIndexSet/List,
     * painted red, for BREAK_SURFACE, or into outerIndexSet/List, painted yellow, for
     * OUTER_SURFACE.
     */
    private static final int BREAK_SURFACE = 0;
    private static final int OUTER_SURFACE = 1;
    /**
     * Built by openEditingWindow at the end of the constructor; every button and scroll bar
     * callback is registered on it.
     */
    private FancyParamDialog dialog = null;

    // the tool
    private AssembleTool tool;
    /**
     * Used for its dataset list, which addGroupToDatasetList extends with the tool's branch group.
     */
    private RenderFrame canvasFrame;
    /**
     * Source of each shape's scene graph nodes through searchTransformTree and searchTree, and
     * host to which the tool's branch group and behavior are added.
     */
    private Renderer canvas3D;
    private BranchGroup editorGroup;

    // state information and shape data
    private int currentInteractionMode = MODE_DEFAULT;  // default interaction mode: out of surface editing/selecting mode
    /**
     * Number of shapes, -1 only until the constructor stores the argument. It is the first
     * dimension of every per-shape array and the outer loop bound of every button.
     */
    private int numDataSets = -1;

    /**
     * modelTG[i] positions shape i in the scene. Matching buttons write shape i's new transform
     * into it, and Save/Load Transform copy it to and from savedTransform.
     */
    private TransformGroup[] modelTG;
    private BranchGroup[] modelBG;
    /**
     * Scratch per-shape transforms. Entries are refreshed from modelTG before each selection
     * stroke, and matching buttons overwrite entry i with base times relative. Entry 0 is used
     * directly as baseTransform and reloaded from modelTG[0] at the start of each matcher, so it
     * always reflects shape 0's current placement when composed.
     */
    private Transform3D[] modelTransform;
    /**
     * One dynamic geometry per part of each shape; the second dimension is the part count found in
     * the constructor. The updater arrays (coords, colors, normals, indices) are edited in place
     * and pushed to the rendered shape with updateData.
     */
    private DynamicIndexedGeometryArray igeom[][] = null;    // geometry of every part of every dataset
    /**
     * The set records membership and the list records order of the selected break-surface
     * vertices. Both are handed to tool.toolSelection and Select All adds to both; descriptors and
     * curvatures are computed by iterating the list.
     */
    private Set[][] selectedIndexSet;                    // selectedIndexSet[i][j]: HashSet containing selected indices of part j of shape i
    private Map[][] selectedHoleEdges;

    /**
     * Descriptor code chosen by the radio group. It starts as SHAPE_CONTEXT to agree with the
     * AssembleShapeContext instance assigned to descriptor below. Deselect and Keep reset it to
     * this value without replacing the descriptor object.
     */
    private int descriptorType = SHAPE_CONTEXT;           // descriptor type
    /**
     * Reduced modulo AssembleDescriptor.tolerance right before use and incremented after every
     * shape in Constellation Matching, so successive presses try successive candidates and wrap
     * around.
     */
    private int numConstellation = 0;                    // which constellation candidate to try next
    /**
     * Same stepping scheme for Graduated Assignment: zero by field default, reset to zero by
     * Deselect and Keep, advanced after every shape.
     */
    private int numGA;                                   // which graduated assignment candidate to try next
    /**
     * Flags forwarded to descriptor.match and matchConstellations. They start false, and each
     * descriptor choice sets its own pair: shape context true/true, curvature histogram
     * true/false, orientation histogram false/true, spin image false/false. Deselect and Keep
     * clear both.
     */
    private boolean swapP = false;
    private boolean rotateP = false;
    // Choosing 3D shape context as default descriptor type.
    private AssembleDescriptor descriptor = new AssembleShapeContext();
    /**
     * Parallel to selectedIndexList. Compute Descriptors appends one descriptor per list entry in
     * list order, so descriptor k belongs to index k.
     */
    private LinkedList selectedIndexList[][];                // selectedIndexList[i][j]--> LinkedList of selected indices
    private LinkedList selectedDescriptor[][];               // selectedDescriptor[i][j]--> descriptors of the selected indices, in the same order
    /**
     * interestIndexList[i][j] is replaced by the list findInterestRegion returns.
     * interestDescriptor[i][j] is handed to the same call and then to the matchers alongside it.
     */
    private LinkedList interestIndexList[][];                // interestIndexList[i][j]--> LinkedList of interest points
    private LinkedList interestDescriptor[][];               // interestDescriptor[i][j]--> descriptors of the interest points

    /**
     * Outer-surface selection, filled by strokes while toSelect is OUTER_SURFACE. Estimate
     * Curvature iterates the list in order to build its dot-product array and reads it back by
     * position, so both stay aligned with the EM probabilities.
     */
    private Set outerIndexSet[][];                        // outerIndexSet[i][j]: HashSet containing indices of outer surface
    private LinkedList outerIndexList[][];                // outerIndexList[i][j]--> LinkedList of outer surface indices
    private LinkedList outerCoeffs[][];
    private LinkedList outerPoints[][];
    /**
     * Vertex indices of break curve points, appended by Estimate Curvature in break-curve order.
     * Matching outer surface reads entries here by position together with the curvature and
     * tangent lists.
     */
    private LinkedList breakPoints[][];                          // points on the break curve

    /**
     * Unit tangent of each break point. Estimate Curvature appends to this and the three curvature
     * lists only for break points that found outer neighbors within the radius, while breakPoints
     * gets every break point, so the lists line up by position only when no point was skipped.
     */
    private LinkedList breakVectors[][];                         // breakPoints' tangent vector
    /**
     * Each entry is a Vector2d: x is the curvature along the break tangent, y the curvature across
     * it. The explicit list comes from the quadric height fit and Euler's formula; the Imp and
     * Grad lists come from degree 4 implicit fits by eigenvalue and gradient-weighted fitting.
     */
    private LinkedList breakCurvature[][];                       // breakPoints' curvature (explicit fit)
    private LinkedList breakCurvatureImp[][];                    // breakPoints' curvature (least squares implicit fit)
    private LinkedList breakCurvatureGrad[][];                   // breakPoints' curvature (gradient implicit fit)

    /**
     * Set by Matching from pair[0].getCost() after each descriptor match.
     */
    private double cost = 0.0;                              // cost from the last matching

    /**
     * Zeroed by Deselect; trial2 is also passed to findInterestRegion on every Find Interest
     * Regions press.
     */
    private int trial = 0;
    private int trial2 = 0;
    /**
     * Advance once per Matching outer surface press, modulo 6 and 3. trial3 0-2 selects
     * least-squares implicit curvatures and 3-5 gradient ones; trial4 0 pairs on tangential
     * curvature, 1 on perpendicular curvature, 2 uses graduated assignment. Starting from zero,
     * presses give (0,0), (1,1), (2,2), (3,0), (4,1), (5,2), then repeat.
     */
    private int trial3 = 0;
    private int trial4 = 0;
    /**
     * Zeroed together with the other toggles by Deselect and Keep.
     */
    private int shapeContext = 0;
    private int harmonicSC = 0;
    private int spinImage = 0;
    private int sc = 0;

    /**
     * Decides which list a stroke fills. It is set by the Operating Mode radio buttons and read by
     * the editing tool listener.
     */
    private int toSelect = 0; // which surface to select?

    // data structures for each dataset
    private MeshGraph meshGraphs[][];                    // meshGraphs[i][j]: mesh graph of part j of shape i

    /**
     * Default edge-length bounds. maxEdgeLength is derived once at field initialization (2.3 × 0.5
     * = 1.15), so moving the min scroll bar later does not change it. The scroll bar callbacks
     * write both, but Rescale Mesh uses locals of the same names computed from dataset 0.
     */
    private float minEdgeLength = 0.5f;
    private float maxEdgeLength = 2.3f*minEdgeLength;
    /**
     * Descriptor parameters. Get Average Edge Length and Estimate Curvature both set radius to ten
     * times the mean average edge length, minR and deltaR to a tenth of radius, and height to
     * radius. For example, a mean edge of 0.4 gives radius 4, minR 0.4, deltaR 0.4 and height 4.
     */
    private float radius = 10f;
    private float minR = .5f;
    private float deltaR = .5f;
    private float height = 4f;
    private float maxAvgEdge =1f;
    /**
     * Mirrors the Selection Size scroll bar, which also rescales the tool's selection bounds.
     */
    private float bigR = 5f;
    private int alignPoints = 0;

    private LinkedList[] normals = new LinkedList[2];              //end points of normals in each rep shape

    // does the polynomial fitting
    private PolynomialFit polynomialFitter = new PolynomialFit();

    //coloring options
    private Color3f selectedVertexColor = new Color3f(1.0f, 0.0f, 0.0f); // selected (breakSurface): red
    /**
     * Vertex colors double as state. Estimate Curvature treats an outer vertex as bordering
     * removed points when a neighbor's green channel is exactly 0. That holds for the red
     * selection color and the purple and magenta it paints itself, but not for shapeColor, yellow,
     * green or its (0.8, 0.8, 0).
     */
    private Color3f outerVertexColor = new Color3f(1.0f, 1.0f, 0.0f);     // outer (outerSurface): yellow
    /**
     * Painted by fineAlign on both vertices of a pair it drops as too far apart.
     */
    private Color3f deselectedVertexColor = new Color3f(0.0f, 1.0f, 0.0f);//   (not interested): green
    private Color3f interestPointColor = new Color3f(1.0f, 1.0f, 1.0f);//   (interest points): white
    private Color3f bestMatchColor = new Color3f(0.0f, 0.0f, 1.0f);     //   (best match points): blue

    /**
     * count links ICP presses to fineAlign. While it is 0, fineAlign keeps every pair and stores
     * averageDist as the mean match distance. Each successful ICP transform increments it, and
     * from then on fineAlign drops pairs farther than twice that stored average. Deselect and Keep
     * reset it to 0, so the next ICP pass measures averageDist again.
     */
    private int count, countCurve, countC;
    private double averageDist, averageDistC;

    private float minMinCurve = 1000;
    private float maxMinCurve = 0;
    private float minMaxCurve = 1000;
    private float maxMaxCurve = 0;
    /**
     * Set by the Weight (histogram) scroll bar.
     */
    private float scaleAlign  = 1;
    /**
     * Filled by Save Transform. Each entry starts as an identity Transform3D, so pressing Load
     * Transform before any Save puts every shape at identity.
     */
    private Transform3D[] savedTransform;



    /**
     * Constructor provides parameters for tool, one parameter for drawing and initializing selected indices
     *
     * @param canvasFrame  The RenderFrame that holds the canvas
     * @param canvas3D The 3D rendering canvas
     * @param numDataSets  Number of shapes in this surface editing window
     */
    public AssembleSurfaceEditor(RenderFrame canvasFrame, Renderer canvas3D, int numDataSets) {
        // get relevant information such as data set, etc.
        this.canvasFrame = canvasFrame;
        this.canvas3D = canvas3D;
        this.numDataSets = numDataSets;

        // Create editor's scene graph group
        editorGroup = new BranchGroup();
        Java3DUtils.setStandardPermissions(editorGroup);

        count = 0;
        countCurve = 0;
        countC = 0;
        averageDist = 0.0;
        averageDistC = 0.0;

        // save a copy of the model graph structure, create new graphs needed by
        // editor, and set up data structures for each dataset.
        modelTG = new TransformGroup[numDataSets];
        // Only the first dimension is known here. Each shape's second dimension is its part count,
        // set inside the loop below once the shape's parts have been read.
        modelBG = new BranchGroup[numDataSets];
        modelTransform = new Transform3D[numDataSets];
        savedTransform = new Transform3D[numDataSets];
        igeom = new DynamicIndexedGeometryArray[numDataSets][];
        selectedIndexSet = new HashSet[numDataSets][];
        selectedHoleEdges = new HashMap[numDataSets][];
        selectedIndexList = new LinkedList[numDataSets][];
        selectedDescriptor = new LinkedList[numDataSets][];
        interestIndexList = new LinkedList[numDataSets][];
        interestDescriptor = new LinkedList[numDataSets][];
        outerIndexSet = new HashSet[numDataSets][];
        outerIndexList = new LinkedList[numDataSets][];
        outerCoeffs = new LinkedList[numDataSets][];
        outerPoints = new LinkedList[numDataSets][];
        breakPoints = new LinkedList[numDataSets][];
        breakVectors = new LinkedList[numDataSets][];
        breakCurvature = new LinkedList[numDataSets][];
        breakCurvatureImp = new LinkedList[numDataSets][];
        breakCurvatureGrad = new LinkedList[numDataSets][];
        meshGraphs = new MeshGraph[numDataSets][];
        for (int j = 0; j < numDataSets; j++) {
            // get relevant info from canvas3D about each shape
            TransformGroup spinTg = canvas3D.searchTransformTree(j);
            modelTG[j] = spinTg;
            modelTransform[j] = new Transform3D();
            modelTG[j].getTransform(modelTransform[j]);
            savedTransform[j] = new Transform3D();
            modelBG[j] = canvas3D.searchTree(j);

            // Each element is a part of shape j. Parts are handled as separate meshes, each with
            // its own geometry, graph and selection lists, and no neighbor search crosses from one
            // part to another.
            Vector shapeVector = Renderer.saveGroup(modelBG[j]);
            ArrayList geominfo1 = new ArrayList();
            if (shapeVector.size() > 1)
                System.out.println("Mesh has discrete parts. Each part is considered unconnected for computation.");
            SharpSurfaceProcessor geominfo[] = new SharpSurfaceProcessor[shapeVector.size()];
            igeom[j] = new DynamicIndexedGeometryArray[shapeVector.size()];
            meshGraphs[j] = new MeshGraph[shapeVector.size()];
            int arrayType[] = new int[shapeVector.size()];
            for (int i = 0; i < shapeVector.size(); i++) {
                GeometryArray geom;
                // Each part must be a DynamicShape3D carrying a SharpSurfaceProcessor as user
                // data; both casts throw otherwise.
                DynamicShape3D object_I = (DynamicShape3D) shapeVector.elementAt(i);
                geom = (GeometryArray) (object_I).getGeometry();
                // Indexed geometry is wrapped directly; any other geometry is first converted with
                // generateIndexedGeometryArray. In both branches the part shape is registered as
                // listener so updateData changes reach what is drawn, and colors start at
                // shapeColor. The indexed array must be a point or triangle array, because
                // createDynamicGeometry returns null for other kinds and the addListener call
                // would then throw.
                if (geom instanceof IndexedGeometryArray) {
                    geominfo[i] = (SharpSurfaceProcessor) object_I.getUserData();
                    igeom[j][i] = createDynamicGeometry((IndexedGeometryArray) geom);
                    igeom[j][i].addListener(object_I);
                    resetMeshColor(igeom[j][i]);
                } else {
                    geominfo[i] = (SharpSurfaceProcessor) object_I.getUserData();
                    geom = Java3DGeometryUtils.generateIndexedGeometryArray(geom);
                    igeom[j][i] = createDynamicGeometry((IndexedGeometryArray) geom);
                    igeom[j][i].addListener(object_I);
                    resetMeshColor(igeom[j][i]);
                }
                // Point clouds get no mesh graph. Smoothing, Estimate Curvature, Rescale Mesh and
                // Get Average Edge Length call methods on part graphs without a null check, so
                // those buttons need triangle parts.
                if (geom instanceof PointArray || geom instanceof IndexedPointArray) {
                    meshGraphs[j][i] = null;
                } else {
                    meshGraphs[j][i] = new DefaultMeshGraph((IndexedGeometryArray) geom);
                    arrayType[i] = Java3DGeometryUtils.getArrayType(geom);
                }
            }

            // Per-part storage sized to this shape's part count. Every entry receives its own
            // empty collection in the loop below, so no two parts share a list.
            selectedIndexSet[j] = new HashSet[shapeVector.size()];
            selectedHoleEdges[j] = new HashMap[shapeVector.size()];
            selectedIndexList[j] = new LinkedList[shapeVector.size()];
            selectedDescriptor[j] = new LinkedList[shapeVector.size()];
            interestIndexList[j] = new LinkedList[shapeVector.size()];
            interestDescriptor[j] = new LinkedList[shapeVector.size()];
            outerIndexSet[j] = new HashSet[shapeVector.size()];
            outerIndexList[j] = new LinkedList[shapeVector.size()];
            outerCoeffs[j] = new LinkedList[shapeVector.size()];
            outerPoints[j] = new LinkedList[shapeVector.size()];
            breakPoints[j] = new LinkedList[shapeVector.size()];
            breakVectors[j] = new LinkedList[shapeVector.size()];
            breakCurvature[j] = new LinkedList[shapeVector.size()];
            breakCurvatureImp[j] = new LinkedList[shapeVector.size()];
            breakCurvatureGrad[j] = new LinkedList[shapeVector.size()];

            for (int i = 0; i < shapeVector.size(); i++) {
                // initialization of the vertex indices
                selectedIndexSet[j][i] = new HashSet();
                selectedIndexList[j][i] = new LinkedList();
                selectedDescriptor[j][i] = new LinkedList();
                interestIndexList[j][i] = new LinkedList();
                interestDescriptor[j][i] = new LinkedList();
                outerIndexSet[j][i] = new HashSet();
                outerIndexList[j][i] = new LinkedList();
                outerCoeffs[j][i] = new LinkedList();
                outerPoints[j][i] = new LinkedList();
                breakPoints[j][i] = new LinkedList();
                breakVectors[j][i] = new LinkedList();
                breakCurvature[j][i] = new LinkedList();
                breakCurvatureImp[j][i] = new LinkedList();
                breakCurvatureGrad[j][i] = new LinkedList();
            }
        }
        // Setup the editing tool
        Bounds schedulingBounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100.0);
        View theView = canvas3D.getVirtualUniverse().getView();

        // Create the new editing tool
        tool = new AssembleTool(canvas3D, theView, schedulingBounds);
        addGroupToDatasetList(tool.getToolBranchGroup(), "(editor interface objects)");
        canvas3D.addChild(tool.getToolBranchGroup());
        canvas3D.addBehavior(tool);

        // add editing event listeners
        addEditingEventListeners();

        // opens the window with sliders etc for user editing
        openEditingWindow();
    }


    // fixed at creation, no option for dynamic creation
    // at this time
    private static Color3f shapeColor = new Color3f(0.45f, 0.5f, 0.5f);


    /**
     * createDynamicGeometry: creates a DynamicGeometry from a GeometryArray.
     * This creates a point array or triangle array only (uses IndexedGeometryArray).
     *
     * @param nextGeometry - the current geometry array to convert to a dynamic geometry
     */
    public DynamicIndexedGeometryArray createDynamicGeometry(IndexedGeometryArray nextGeometry) {
        // Only indexed point arrays and indexed triangle arrays are wrapped; any other indexed
        // type leaves the result null.
        DynamicIndexedGeometryArray dynGeometry = null;
        if (nextGeometry instanceof IndexedPointArray)
            dynGeometry = new DynamicIndexedPointArray((IndexedPointArray) nextGeometry);
        else if (nextGeometry instanceof IndexedTriangleArray)
            dynGeometry = new DynamicIndexedTriangleArray((IndexedTriangleArray) nextGeometry);

        return dynGeometry;
    }


    /**
     * resets the color of the Dynamic Indexed Geometry Array's original
     * color
     *
     * @param passedGeom The dynamic indexed geometry array.
     */
    public void resetMeshColor(DynamicIndexedGeometryArray passedGeom) {
        // Sets updateFlags to UPDATE_COLORS so only colors are pushed, then writes shapeColor into
        // every RGB triple of the color array, whatever selection state it showed. For example, a
        // 9-float array covers 3 vertices at offsets 0, 3 and 6.
        IndexedGeometryArray byRefGeometry = null;
        DynamicIndexedGeometryArrayUpdater geometryUpdater = null;

        byRefGeometry = passedGeom.getGeometry();
        geometryUpdater = passedGeom.getGeometryUpdater();
        float[] updateColors = geometryUpdater.updateColors;

        geometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
        for (int j = 0; j < updateColors.length; j += 3) {
            updateColors[j] = shapeColor.x;
            updateColors[j + 1] = shapeColor.y;
            updateColors[j + 2] = shapeColor.z;
        }

        // write new colors back to scene graph
        byRefGeometry.updateData(geometryUpdater);
    }

    /**
     * Adds a group of geometry to the dataset list.  Creates default name
     * for the dataset and adds a sceneFile userdata structure.
     *
     * @param parentNode  The group node to attach.
     * @param name        The dataset name
     */
    public void addGroupToDatasetList(BranchGroup parentNode, String name) {
        // The SceneFile id is the dataset list's current item count, so the first entry added gets
        // 0 and the next gets 1. A JMenu with the same name is appended and the frame is told
        // about it.
        String file = name;
        String dir = "(no directory or file)";

        SceneFile newfile = new SceneFile(canvasFrame.datasetlist.getItemCount(), dir, file);
        parentNode.setUserData(newfile);
        // this add a new JMenu Item to canvasFrame.dataSetList
        JMenu data = new JMenu(file);
        canvasFrame.datasetlist.add(data);
        canvasFrame.addnewDataset(data, file);
    }

    /**
     * Displays the dialog box bar for selection editing.
     */
    public void openEditingWindow() {

        // Create the main dialog, give default location and size information
        dialog = new FancyParamDialog("Surface Editing",
                "Yes, save and quit",
                "No, quit without saving",
                "Cancel don't quit",
                new Dimension(413, 760));

        dialog.enableKeyListeners();

        // The three answers only print their choice; nothing is saved, discarded or closed here.
        dialog.addAnswerListener(new AnswerListener() {
            public void yes(AnswerEvent e) {
                System.out.println("Yes");

            }

            public void no(AnswerEvent e) {
                System.out.println("No");

            }

            public void cancel(AnswerEvent e) {
                System.out.println("Cancel");

            }
        });


        // initialize and format all the paramaters for the panel.
        // create the Parameter objects and add them to a Vector
        int paramidx = 0;
        // Parameters are consumed strictly in order by the add calls below through
        // paramv.elementAt(paramidx++). A widget that is added or moved needs its Parameter
        // inserted at the same position here. The two NEXT_TABBED_PANE entries are taken by the
        // addTabbedPane calls near the end.
        Vector paramv = new Vector();
        paramv.addElement(new Parameter("Operating Mode:", FancyParamJPanel.RADIOBUTTONGROUP));

        paramv.addElement(new Parameter("Selection Size : ", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
        paramv.addElement(new Parameter("Min Edge Length : ", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
        paramv.addElement(new Parameter("Max Edge Length : ", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));

        paramv.addElement(new Parameter("Weight (histogram): ", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));

        paramv.addElement(new Parameter("Select All", FancyParamJPanel.BUTTON));
        paramv.addElement(new Parameter("Deselect", FancyParamJPanel.BUTTON));
        paramv.addElement(new Parameter("Keep selected regions", FancyParamJPanel.BUTTON));

        paramv.addElement(new Parameter("Save Transform", FancyParamJPanel.BUTTON));
        paramv.addElement(new Parameter("Load Transform", FancyParamJPanel.BUTTON));

        paramv.addElement(new Parameter("Smoothing", FancyParamJPanel.BUTTON));
        paramv.addElement(new Parameter("Estimate Curvature", FancyParamJPanel.BUTTON));
        paramv.addElement(new Parameter("Save curvatures to file", FancyParamJPanel.BUTTON));

        paramv.addElement(new Parameter("Choose Regional Descriptor", FancyParamJPanel.RADIOBUTTONGROUP));
        paramv.addElement(new Parameter("Compute Descriptors", FancyParamJPanel.BUTTON));
        paramv.addElement(new Parameter("Find Interest Region", FancyParamJPanel.BUTTON));
        paramv.addElement(new Parameter("Matching", FancyParamJPanel.BUTTON));
        paramv.addElement(new Parameter("Matching outer surface", FancyParamJPanel.BUTTON));
        paramv.addElement(new Parameter("Constellation Matching", FancyParamJPanel.BUTTON));
        paramv.addElement(new Parameter("Graduated Assignment", FancyParamJPanel.BUTTON));
        paramv.addElement(new Parameter("Fine alignment using ICP", FancyParamJPanel.BUTTON));

        paramv.addElement(new Parameter("Paint Curvatures", FancyParamJPanel.BUTTON));
        paramv.addElement(new Parameter("Make Scale Similar", FancyParamJPanel.BUTTON));
        paramv.addElement(new Parameter("Compute Average Edge Length", FancyParamJPanel.BUTTON));

        paramv.addElement(new Parameter("Surface Selection", FancyParamJPanel.NEXT_TABBED_PANE));
        paramv.addElement(new Parameter("Set Origin : ", FancyParamJPanel.BUTTON));
        paramv.addElement(new Parameter("Select New Input Device : ", FancyParamJPanel.BUTTON));

        paramv.addElement(new Parameter("Tool Configuration", FancyParamJPanel.NEXT_TABBED_PANE));


        // Initialize and add the user interface widgets to the panel


        // A.) Radio Button

        String[] radiobutton_params1 = {"Default",
                "Select Break Surface", "Select Outer Surface"};
        // Every choice first removes any selection object. The two selection choices then add a
        // fresh one and set toSelect, while Default leaves none. Action commands are compared with
        // the label strings above, so labels and these tests must change together.
        int radioselectedbutton1 = MODE_DEFAULT;
        ActionListener radiobutton_callback1 = new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                if (e.getActionCommand().equals("Default")) {
                    currentInteractionMode = MODE_DEFAULT;                             // out of the surface selecting/editing mode
                    tool.removeSelectionObject();
                }

                if (e.getActionCommand().equals("Select Break Surface")) {
                    currentInteractionMode = MODE_SELECTION;
                    tool.removeSelectionObject();		       // get rid of any selection objects
                    tool.addSelectionObject();
                    toSelect = BREAK_SURFACE;                           // select end/break surfaces
                }

                if (e.getActionCommand().equals("Select Outer Surface")) {
                    currentInteractionMode = MODE_SELECTION;
                    tool.removeSelectionObject();		       // get rid of any selection objects
                    tool.addSelectionObject();
                    toSelect = OUTER_SURFACE;                           // select outer surfaces
                }
            }
        };
        dialog.addRadioButton(radiobutton_params1, radioselectedbutton1, radiobutton_callback1,
                (Parameter) paramv.elementAt(paramidx++));


        // B.) Scroll Bars

        float[] floatscrollbar_params1 = {0.0f, 0.5f, 1.0f, 0.0f};
        // Selection Size: each change rescales the tool's selection bounds and copies the value to
        // bigR.
        AdjustmentListener floatscrollbar_callback1 = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
                tool.rescaleSelectionBounds(new Float(adjustable.getFloatValue()));  // rescale radius
                bigR = new Float(adjustable.getFloatValue());
            }
        };
        dialog.addFloatNumericScrollbar(floatscrollbar_params1, floatscrollbar_callback1,
                (Parameter) paramv.elementAt(paramidx++));

        // The third entry is computed once, when the dialog is built: 2 × 0.5 = 1.0 with the field
        // defaults. Later changes to minEdgeLength do not move it. The callback stores the bar's
        // value in minEdgeLength.
        float[] floatscrollbar_params2 = {0.0f, 0.5f, 2.0f * minEdgeLength, 0.0f};
        AdjustmentListener floatscrollbar_callback2 = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
                minEdgeLength = new Float(adjustable.getFloatValue());
            }
        };
        dialog.addFloatNumericScrollbar(floatscrollbar_params2, floatscrollbar_callback2,
                (Parameter) paramv.elementAt(paramidx++));

        // Same pattern: the third entry is 2 × 1.15 = 2.3 at build time, and the callback stores
        // into maxEdgeLength.
        float[] floatscrollbar_params3 = {0.0f, 0.5f, 2.0f * maxEdgeLength, 0.0f};
        AdjustmentListener floatscrollbar_callback3 = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
                maxEdgeLength = new Float(adjustable.getFloatValue());
            }
        };
        dialog.addFloatNumericScrollbar(floatscrollbar_params3, floatscrollbar_callback3,
                (Parameter) paramv.elementAt(paramidx++));

        // Writes scaleAlign on every change.
        float[] floatscrollbar_paramsScale = {0.0f, 0.5f, 1.0f, 1.0f};
        AdjustmentListener floatscrollbar_callbackScale = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                floatJScrollBar adjustable = (floatJScrollBar) e.getAdjustable();
                scaleAlign = new Float(adjustable.getFloatValue());
            }
        };
        dialog.addFloatNumericScrollbar(floatscrollbar_paramsScale, floatscrollbar_callbackScale,
                (Parameter) paramv.elementAt(paramidx++));


        // C.) Buttons

        String button_param2 = new String("Select All");
        // Walks the index array, not the vertex array, so a vertex used by several triangles is
        // handled once per use. The set keeps it once, but the list gets one entry per use; a
        // vertex in six triangles appears six times. Nothing is cleared first, so a second press
        // appends again, and descriptors computed later follow the list entries.
        ActionListener button_callback2 = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("Select All");
                IndexedGeometryArray byRefGeometry = null;
                DynamicIndexedGeometryArrayUpdater sharpgeometryUpdater = null;

                for (int i = 0; i < numDataSets; i++)
                    for (int j = 0; j < igeom[i].length; j++) {
                        byRefGeometry = igeom[i][j].getGeometry();
                        sharpgeometryUpdater = igeom[i][j].getGeometryUpdater();
                        sharpgeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
                        int[] updateIndices = sharpgeometryUpdater.updateIndices;
                        float[] updateColors = sharpgeometryUpdater.updateColors;
                        int numIndices = igeom[i][j].numIndices;
                        for (int k = 0; k < numIndices; k++) {
                            int index = updateIndices[k];
                            updateColors[index * 3] = selectedVertexColor.x;
                            updateColors[index * 3 + 1] = selectedVertexColor.y;
                            updateColors[index * 3 + 2] = selectedVertexColor.z;
                            selectedIndexList[i][j].add(new Integer(index));
                            selectedIndexSet[i][j].add(new Integer(index));
                        }
                        byRefGeometry.updateData(sharpgeometryUpdater);
                    }
            }
        };
        dialog.addButton(button_param2, button_callback2,
                (Parameter) paramv.elementAt(paramidx++));

        //Deselect All Button

        String button_param1 = new String("Deselect All");
        // Returns to a clean slate. Counters and toggles are reset, colors go back to shapeColor,
        // and every per-part list is cleared, including descriptors and interest points, so the
        // next Compute Descriptors starts from scratch. trial3 and trial4 keep their values.
        ActionListener button_callback1 = new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                //Turn off all of the toggles
                count = 0;
                countCurve = 0;
                countC = 0;
                shapeContext = 0;
                harmonicSC = 0;
                spinImage = 0;
                descriptorType = SHAPE_CONTEXT;
                numConstellation = 0;
                numGA = 0;
                swapP = false;
                rotateP = false;
                trial = 0;
                trial2 = 0;

                for (int j = 0; j < numDataSets; j++) {
                    for (int i = 0; i < igeom[j].length; i++) {
                        resetMeshColor(igeom[j][i]);
                        //Make all Selected Lists Empty
                        selectedIndexSet[j][i].clear();
                        selectedIndexList[j][i].clear();
                        outerIndexSet[j][i].clear();            // outer surface
                        outerIndexList[j][i].clear();
                        outerCoeffs[j][i].clear();
                        outerPoints[j][i].clear();
                        breakPoints[j][i].clear();
                        breakVectors[j][i].clear();
                        breakCurvature[j][i].clear();
                        breakCurvatureImp[j][i].clear();
                        breakCurvatureGrad[j][i].clear();

                        // resetMeshColor has already pushed shapeColor; this updateData resends
                        // the same updater arrays.
                        DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = igeom[j][i].getGeometryUpdater();
                        IndexedGeometryArray byRefGeometry = igeom[j][i].getGeometry();
                        float[] updateColors = sharpGeometryUpdater.updateColors;

                        //Update the color
                        byRefGeometry.updateData(sharpGeometryUpdater);


                        //Make all Interest Lists Empty
                        selectedDescriptor[j][i].clear();
                        interestIndexList[j][i].clear();
                        interestDescriptor[j][i].clear();
                    }
                }
            }
        };
        dialog.addButton(button_param1, button_callback1,
                (Parameter) paramv.elementAt(paramidx++));


        //Keep Selected Button

        String button_paramKeep = new String("Keep selected regions");
        // Leaves the selection and curvature lists as they are, paints the current interest points
        // red, and clears descriptors and interest lists. Compute Descriptors only fills parts
        // whose descriptor list is empty, so this button is how descriptors are recomputed for a
        // kept selection, for example after choosing another descriptor type.
        ActionListener button_callbackKeep = new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                //Turn off all of the toggles
                count = 0;
                countCurve = 0;
                countC = 0;
                shapeContext = 0;
                harmonicSC = 0;
                spinImage = 0;
                descriptorType = SHAPE_CONTEXT;
                numConstellation = 0;
                numGA = 0;
                swapP = false;
                rotateP = false;

                for (int j = 0; j < numDataSets; j++) {
                    for (int i = 0; i < igeom[j].length; i++) {

                        DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = igeom[j][i].getGeometryUpdater();
                        IndexedGeometryArray byRefGeometry = igeom[j][i].getGeometry();
                        float[] updateColors = sharpGeometryUpdater.updateColors;

                        //Color the interest points
                        Iterator it = interestIndexList[j][i].iterator();
                        while (it.hasNext()) {
                            Integer current = (Integer) it.next();
                            int index = (int) current;
                            updateColors[index * 3] = selectedVertexColor.x;
                            updateColors[index * 3 + 1] = selectedVertexColor.y;
                            updateColors[index * 3 + 2] = selectedVertexColor.z;
                        }

                        //Update the color
                        byRefGeometry.updateData(sharpGeometryUpdater);


                        //Make all Interest Lists Empty
                        selectedDescriptor[j][i].clear();
                        interestIndexList[j][i].clear();
                        interestDescriptor[j][i].clear();
                    }
                }
            }
        };
        dialog.addButton(button_paramKeep, button_callbackKeep,
                (Parameter) paramv.elementAt(paramidx++));

        // Save the current transforms of the models for later use
        String button_paramSaveTransform = new String("Save Transform");
        // Copies each modelTG transform into savedTransform. The Transform3D objects are reused,
        // not replaced.
        ActionListener button_callbackSaveTransform = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                //Save the current coords of the transforms
                for (int i = 0; i < numDataSets; i++)
                    modelTG[i].getTransform(savedTransform[i]);
            }
        };
        dialog.addButton(button_paramSaveTransform, button_callbackSaveTransform,
                (Parameter) paramv.elementAt(paramidx++));


        // Apply the saved transforms of the models
        String button_paramLoadTransform = new String("Load Transform");
        // Applies savedTransform to every shape, undoing any matching done since the last save.
        ActionListener button_callbackLoadTransform = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                //Apply the transforms for each
                for (int i = 0; i < numDataSets; i++)
                    modelTG[i].setTransform(savedTransform[i]);
            }
        };
        dialog.addButton(button_paramLoadTransform, button_callbackLoadTransform,
                (Parameter) paramv.elementAt(paramidx++));

        // moves every vertex slightly towards the average of its neighbors
        String button_paramSmooth = new String("Smoothing");
        // Performs one Laplacian step with r = 0.99: each referenced vertex moves to 0.99 × itself
        // + 0.01 × its neighbor mean. Example: x = 1 with a neighbor mean of 0 becomes 0.99. A
        // vertex with no graph neighbors is copied unchanged. A vertex listed several times in the
        // index array gets the same value each time.
        ActionListener button_callbackSmooth = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                float r = 0.99f;
                for (int i = 0; i < numDataSets; i++) {
                    for (int j = 0; j < igeom[i].length; j++) {
                        float[] updateCoords = igeom[i][j].getGeometryUpdater().updateCoords;
                        int[] updateIndices = igeom[i][j].getGeometryUpdater().updateIndices;
                        float[] newCoords = new float[updateCoords.length];

                        for (int m = 0; m < igeom[i][j].numIndices; m++) {
                            int k = updateIndices[m];
                            GraphNode currentNode = meshGraphs[i][j].getNode(k);
                            int[] neighborIndex = currentNode.getNeighbors();
                            if (neighborIndex.length == 0) {
                                newCoords[k * 3] = updateCoords[k * 3];
                                newCoords[k * 3 + 1] = updateCoords[k * 3 + 1];
                                newCoords[k * 3 + 2] = updateCoords[k * 3 + 2];
                            } else {
                                float avgX = 0.0f;
                                float avgY = 0.0f;
                                float avgZ = 0.0f;
                                for (int l = 0; l < neighborIndex.length; l++) {
                                    avgX += updateCoords[neighborIndex[l] * 3];
                                    avgY += updateCoords[neighborIndex[l] * 3 + 1];
                                    avgZ += updateCoords[neighborIndex[l] * 3 + 2];
                                }
                                avgX = avgX / neighborIndex.length;
                                avgY = avgY / neighborIndex.length;
                                avgZ = avgZ / neighborIndex.length;
                                newCoords[k * 3] = r * updateCoords[k * 3] + (1 - r) * avgX;
                                newCoords[k * 3 + 1] = r * updateCoords[k * 3 + 1] + (1 - r) * avgY;
                                newCoords[k * 3 + 2] = r * updateCoords[k * 3 + 2] + (1 - r) * avgZ;
                            }

                        }

                        // Copies back only after all vertices are computed, so within one press no
                        // vertex sees a neighbor's new position.
                        for (int n = 0; n < updateCoords.length; n++)
                            updateCoords[n] = newCoords[n];
                        igeom[i][j].getGeometry().updateData(igeom[i][j].getGeometryUpdater());
                    }
                }
            }
        };
        dialog.addButton(button_paramSmooth, button_callbackSmooth,
                (Parameter) paramv.elementAt(paramidx++));

        // separates break and outer surface, finds the break curve and estimates its curvatures
        String button_paramOuter = new String("Estimate Curvature");
        // Per part: the mean curvature of break points splits the break surface, and EM on normal
        // agreement splits the outer surface. Outer points with above-average curvature next to
        // removed points become the break curve. Each break point then gets a tangent, a
        // perpendicular and three pairs of directional curvatures. Needs break and outer
        // selections on each part and triangle mesh graphs.
        ActionListener button_callbackOuter = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                double maxCurve = 0.0;
                double minCurve = 10000000;
                double avgCurve = 0.0;

                float rad = 0;
                // This local count shadows the field, so the tallies here do not affect
                // fineAlign's pruning.
                int count = 0;
                // estimate average edge length of the meshes
                for (int i = 0; i < numDataSets; i++) {
                    for (int j = 0; j < igeom[i].length; j++) {
                        rad = rad + 5 * meshGraphs[i][j].computeAverageEdgeLength();
                        count++;
                    }
                }
                // rad is the mean over parts of five average edge lengths. Then radius = 2 × rad,
                // minR = deltaR = radius / 10, height = radius, and rad doubles again. For
                // example, an average edge of 1.0 gives rad 5, radius 10, minR 1, and a final
                // neighborhood rad of 10.
                rad /= count;
                radius = rad * 2;
                minR = radius / 10;
                deltaR = minR;
                height = radius;
                rad *= 2;

                Point3d centerPoint = new Point3d();
                Point3d curPoint = new Point3d();

                for (int i = 0; i < numDataSets; i++) {
                    for (int j = 0; j < igeom[i].length; j++) {
                        DynamicIndexedGeometryArrayUpdater sharpgeometryUpdater = igeom[i][j].getGeometryUpdater();
                        IndexedGeometryArray byRefGeometry = igeom[i][j].getGeometry();
                        float[] updateCoords = sharpgeometryUpdater.updateCoords;
                        float[] updateColors = sharpgeometryUpdater.updateColors;
                        float[] updateNormals = sharpgeometryUpdater.updateNormals;
                        Vector3d avgNormal = new Vector3d(0, 0, 0);

                        // estimate curvature of the break surface points from their Euclidean neighborhood
                        maxCurve = 0.0;
                        minCurve = 10000000;
                        avgCurve = 0.0;
                        count = 0;
                        // For each selected break vertex, gathers every selected vertex within rad
                        // (a quadratic scan that includes the center itself). It fits a degree 2
                        // implicit surface with the gradient method and records the mean of the
                        // largest and smallest Hessian eigenvalues. curveAll is indexed by list
                        // position, which the coloring loop below relies on.
                        Iterator it = selectedIndexList[i][j].iterator();
                        double[] curveAll = new double[selectedIndexList[i][j].size()];

                        int k = 0;
                        while (it.hasNext()) {
                            Integer centerI = (Integer) it.next();
                            count++;
                            int centerIndex = (int) centerI;
                            centerPoint.set(updateCoords[centerIndex * 3], updateCoords[centerIndex * 3 + 1],
                                    updateCoords[centerIndex * 3 + 2]);

                            LinkedList points = new LinkedList();
                            Iterator curIt = selectedIndexList[i][j].iterator();
                            while (curIt.hasNext()) {
                                Integer curI = (Integer) curIt.next();
                                int curIndex = (int) curI;
                                curPoint.set(updateCoords[curIndex * 3], updateCoords[curIndex * 3 + 1], updateCoords[curIndex * 3 + 2]);
                                if (centerPoint.distance(curPoint) <= rad)
                                    points.add(new Integer(curIndex));
                            }

                            Matrix[] curvature = estimateCurvatureImplicit(centerIndex, igeom[i][j], points, 2);
                            double curve = 0.5 * (curvature[0].data[0][0] + curvature[0].data[0][1]);
                            curveAll[k] = curve;
                            if (curve > maxCurve)
                                maxCurve = curve;
                            if (curve < minCurve)
                                minCurve = curve;
                            avgCurve += curve;

                            k++;
                        }
                        System.out.println("Break Surface");
                        System.out.println("Count: " + count);
                        avgCurve /= count;
                        System.out.println("MinCurve: " + minCurve);
                        System.out.println("MaxCurve: " + maxCurve);
                        System.out.println("AvgCurve: " + avgCurve);

                        // Thresholds sit halfway between the mean and each extreme. With min 0,
                        // mean 2 and max 6, points below 1 turn purple and join toRemove with
                        // their normals summed, points above 4 turn (0.8, 0.8, 0), and the rest
                        // keep their color.
                        LinkedList toRemove = new LinkedList();
                        // change color
                        for (int l = 0; l < selectedIndexList[i][j].size(); l++) {
                            Integer remove = (Integer) selectedIndexList[i][j].get(l);
                            int curIndex = (int) remove;
                            if (curveAll[l] < avgCurve - 0.5 * (avgCurve - minCurve)) {
                                updateColors[curIndex * 3] = 0.5f;
                                updateColors[curIndex * 3 + 1] = 0.0f;
                                updateColors[curIndex * 3 + 2] = 0.5f;
                                toRemove.add(new Integer(curIndex));

                                avgNormal.x += updateNormals[curIndex * 3];
                                avgNormal.y += updateNormals[curIndex * 3 + 1];
                                avgNormal.z += updateNormals[curIndex * 3 + 2];
                            } else if (curveAll[l] > avgCurve + 0.5 * (maxCurve - avgCurve)) {
                                updateColors[curIndex * 3] = 0.8f;
                                updateColors[curIndex * 3 + 1] = 0.8f;
                                updateColors[curIndex * 3 + 2] = 0.0f;
                            }
                        }
                        // Average normal of the low-curvature break points. With no such point the
                        // scale divides by zero and the normal becomes NaN.
                        avgNormal.scale(1.0 / toRemove.size());
                        avgNormal.normalize();
                        System.out.println("avgNormal: " + avgNormal.toString());

                        // two-class EM clustering of the dot products of avgNormal and the outer surface normals
                        it = outerIndexList[i][j].iterator();
                        double[] dotProducts = new double[outerIndexList[i][j].size()];
                        Vector3d normal = new Vector3d();
                        double minProduct = 1.0;
                        k = 0;
                        while (it.hasNext()) {
                            Integer centerI = (Integer) it.next();
                            int centerIndex = (int) centerI;
                            normal.set(updateNormals[centerIndex * 3], updateNormals[centerIndex * 3 + 1],
                                    updateNormals[centerIndex * 3 + 2]);
                            normal.normalize();
                            dotProducts[k] = avgNormal.dot(normal);
                            if (dotProducts[k] < minProduct)
                                minProduct = dotProducts[k];
                            k++;
                        }
                        // Rows 0..s-1 hold [break, outer] probabilities; row s holds the two means
                        // and row s+1 the two deviations.
                        double[][] probability = expectationMaximization(dotProducts);

                        int s = outerIndexList[i][j].size();
                        avgNormal.set(0, 0, 0);
                        LinkedList outerSurface = new LinkedList();
                        // A vertex goes magenta and is dropped when its break probability is at
                        // least its outer probability and its dot product exceeds row s column 1,
                        // the outer-class mean. Otherwise it turns green, stays in outerSurface
                        // and adds its normal to a new average.
                        for (int l = 0; l < s; l++) {
                            int curIndex = (Integer) outerIndexList[i][j].get(l);
                            if (!(probability[l][0] < probability[l][1]) && !(dotProducts[l] <= probability[s][1])) {
                                updateColors[curIndex * 3] = 1.0f;
                                updateColors[curIndex * 3 + 1] = 0.0f;
                                updateColors[curIndex * 3 + 2] = 1.0f;
                            } else {
                                updateColors[curIndex * 3] = 0.0f;
                                updateColors[curIndex * 3 + 1] = 1.0f;
                                updateColors[curIndex * 3 + 2] = 0.0f;
                                avgNormal.x += updateNormals[curIndex * 3];
                                avgNormal.y += updateNormals[curIndex * 3 + 1];
                                avgNormal.z += updateNormals[curIndex * 3 + 2];
                                outerSurface.add(new Integer(curIndex));
                            }
                        }
                        // Average normal of the retained outer surface; the break-curve plane
                        // normals below are flipped to agree with it.
                        avgNormal.scale(1.0 / outerSurface.size());
                        avgNormal.normalize();

                        // estimate curvature of the outer surface points from their one-ring neighbors
                        curveAll = new double[outerSurface.size()];
                        k = 0;
                        count = 0;
                        it = outerSurface.iterator();
                        maxCurve = 0;
                        minCurve = 10000000;
                        avgCurve = 0;
                        while (it.hasNext()) {
                            Integer centerI = (Integer) it.next();
                            int centerIndex = (int) centerI;
                            centerPoint.set(updateCoords[centerIndex * 3], updateCoords[centerIndex * 3 + 1],
                                    updateCoords[centerIndex * 3 + 2]);

                            double d = avgNormal.dot(new Vector3d(updateNormals[centerIndex * 3],
                                    updateNormals[centerIndex * 3 + 1], updateNormals[centerIndex * 3 + 2]));
                            if (d > 0.6) {
                                count++;
                                LinkedList points = new LinkedList();
                                Iterator iter = outerIndexList[i][j].iterator();
                                GraphNode currentNode = meshGraphs[i][j].getNode(centerIndex);
                                int[] neighborIndex = currentNode.getNeighbors();
                                for (int p = 0; p < neighborIndex.length; p++)
                                    points.add(new Integer(neighborIndex[p]));
                                Matrix[] curvature = estimateCurvatureImplicit(centerIndex, igeom[i][j], points, 2);
                                double curve = Math.max(Math.abs(curvature[0].data[0][0]), Math.abs(curvature[0].data[0][1]));
                                curveAll[k] = curve;
                                if (curve > maxCurve)
                                    maxCurve = curve;
                                if (curve < minCurve)
                                    minCurve = curve;
                                avgCurve += curve;
                            } else {
                                curveAll[k] = 0;
                                updateColors[centerIndex * 3] = 1.0f;
                                updateColors[centerIndex * 3 + 1] = 0.0f;
                                updateColors[centerIndex * 3 + 2] = 1.0f;
                            }
                            k++;
                        }
                        System.out.println("Outer Surface");
                        avgCurve /= count;
                        System.out.println("MinCurve: " + minCurve);
                        System.out.println("MaxCurve: " + maxCurve);
                        System.out.println("AvgCurve: " + avgCurve);

                        // high curvature outer points bordering the removed points form the break curve
                        LinkedList breakCurve = new LinkedList();
                        count = 0;
                        for (k = 0; k < curveAll.length; k++) {
                            int curIndex = (Integer) outerSurface.get(k);
                            GraphNode currentNode = meshGraphs[i][j].getNode(curIndex);
                            int[] neighborIndex = currentNode.getNeighbors();
                            boolean isBoundary = false;
                            for (int q = 0; q < neighborIndex.length; q++)
                                if (updateColors[neighborIndex[q] * 3 + 1] == 0.0) {
                                    isBoundary = true;
                                    break;
                                }
                            if (curveAll[k] > avgCurve && isBoundary) {
                                breakCurve.add(new Integer(curIndex));
                                updateColors[curIndex * 3] = 1.0f;
                                updateColors[curIndex * 3 + 1] = 1.0f;
                                updateColors[curIndex * 3 + 2] = 0.0f;
                                count++;
                            }
                        }
                        System.out.println("Number of break curve pts: " + count);

                        // remove break curve points from the outer surface
                        it = breakCurve.iterator();
                        while (it.hasNext())
                            outerSurface.remove(it.next());

                        HashSet evaluated = new HashSet();
                        LinkedList temp = new LinkedList();
                        Point3d initialPt = new Point3d();
                        Point3d currentPt = new Point3d();
                        count = 0;

                        // for each break curve point estimate curvature along and across the curve
                        Iterator initialIt = breakCurve.iterator();
                        // For each break point, outer-surface vertices within rad form the
                        // neighborhood. The sums are int variables, so each compound addition
                        // truncates toward zero and the centroid is an integer point. A point with
                        // no neighbors is still added to breakPoints but skips the rest, so
                        // nothing is appended to the vector and curvature lists for it.
                        while (initialIt.hasNext()) {
                            Integer initial = (Integer) initialIt.next();
                            int index = initial.intValue();
                            int sumX = 0;
                            int sumY = 0;
                            int sumZ = 0;
                            count++;

                            initialPt.set(updateCoords[index * 3], updateCoords[index * 3 + 1], updateCoords[index * 3 + 2]);
                            breakPoints[i][j].add(new Integer(index));
                            it = outerSurface.iterator();
                            while (it.hasNext()) {
                                Integer current = (Integer) it.next();
                                int cur = (int) current;
                                currentPt.set(updateCoords[cur * 3], updateCoords[cur * 3 + 1], updateCoords[cur * 3 + 2]);
                                if (initialPt.distance(currentPt) <= rad) {
                                    sumX += updateCoords[cur * 3];
                                    sumY += updateCoords[cur * 3 + 1];
                                    sumZ += updateCoords[cur * 3 + 2];
                                    temp.add(new Integer(cur));
                                    evaluated.add(new Integer(cur));
                                }
                            }
                            if (temp.isEmpty())
                                continue;

                            // direction from the centroid of the neighborhood to the point
                            Matrix direction = new Matrix(3, 1);
                            sumX /= temp.size();
                            sumY /= temp.size();
                            sumZ /= temp.size();
                            direction.data[0][0] = updateCoords[index * 3] - sumX;
                            direction.data[1][0] = updateCoords[index * 3 + 1] - sumY;
                            direction.data[2][0] = updateCoords[index * 3 + 2] - sumZ;

                            // fit a plane to the neighborhood
                            double[] planeCoeffs = polynomialFitter.eigenvalue_fit(convertArray(temp, igeom[i][j]), 1);
                            Matrix normalB = new Matrix(3, 1);
                            normalB.data[0][0] = planeCoeffs[1];
                            normalB.data[1][0] = planeCoeffs[2];
                            normalB.data[2][0] = planeCoeffs[3];
                            normalB = normalB.scale(1.0 / Math.sqrt(normalB.normSquared()));

                            if (avgNormal.x * planeCoeffs[1] + avgNormal.y * planeCoeffs[2] + avgNormal.z * planeCoeffs[3] < 0.0)
                                normalB = normalB.scale(-1.0);
                            Matrix tangentPlane = new Matrix(3, 3);
                            tangentPlane = Matrix.sub(Matrix.Identity(3), normalB.multiply_MMt());

                            // compute plane's orientation: tangent and perpendicular vectors
                            Matrix tangentVector = new Matrix(3, 1);
                            tangentVector = Matrix.multiply(tangentPlane, direction);
                            double tangentLength = Math.sqrt(tangentVector.normSquared());
                            tangentVector = tangentVector.scale(1.0 / tangentLength);
                            Matrix perpendicularVector = new Matrix(3, 1);
                            // The perpendicular starts as (t.y, −t.x, 0) for shape 0 and as the
                            // negated (−t.y, t.x, 0) for shape 1; the sign follows (−1)^i, with i
                            // the shape index. It is then projected into the plane without
                            // renormalizing.
                            perpendicularVector.data[0][0] = Math.pow(-1.0, i) * tangentVector.data[1][0];
                            perpendicularVector.data[1][0] = Math.pow(-1.0, i + 1) * tangentVector.data[0][0];
                            perpendicularVector.data[2][0] = 0.0;
                            perpendicularVector = Matrix.multiply(tangentPlane, perpendicularVector);

                            // compute curvature along both directions for the point
                            Tuple2d curve = new Vector2d();
                            // The explicit fit needs at least three neighbors, otherwise it
                            // returns null. e1, the first principal frame row, is the maximum
                            // curvature direction. Euler's formula k = k1 cos²θ + k2 sin²θ gives
                            // the curvature along t and along pV. Example: k1 = 2, k2 = 0, θ = 60°
                            // gives 2 × 0.25 = 0.5.
                            Matrix[] curvature = estimateCurvatureExplicit(index, igeom[i][j], temp);
                            Vector3d e1 = new Vector3d(curvature[1].data[0][0], curvature[1].data[0][1], curvature[1].data[0][2]);
                            Vector3d t = new Vector3d(tangentVector.data[0][0], tangentVector.data[1][0], tangentVector.data[2][0]);
                            Vector3d pV = new Vector3d(perpendicularVector.data[0][0], perpendicularVector.data[1][0], perpendicularVector.data[2][0]);
                            breakVectors[i][j].add(new Vector3d(t));

                            double angle = e1.angle(t);
                            curve.x = curvature[0].data[0][0] * Math.pow(Math.cos(angle), 2.0) + curvature[0].data[0][1] * Math.pow(Math.sin(angle), 2.0);
                            angle = e1.angle(pV);
                            curve.y = curvature[0].data[0][0] * Math.pow(Math.cos(angle), 2.0) + curvature[0].data[0][1] * Math.pow(Math.sin(angle), 2.0);
                            System.out.println("curvature(Explicit):  " + curve);
                            breakCurvature[i][j].add(new Vector2d(curve));
                            // Directional curvatures from degree 4 implicit fits: method 1 is the
                            // eigenvalue fit, method 2 the gradient-weighted fit. New Vector2d
                            // copies are stored because curve is reassigned.
                            curve = estimateCurvatureImplicit(index, igeom[i][j], temp, tangentVector, perpendicularVector, 1);
                            breakCurvatureImp[i][j].add(new Vector2d(curve));
                            System.out.println("Curvature(LS):        " + curve);
                            curve = estimateCurvatureImplicit(index, igeom[i][j], temp, tangentVector, perpendicularVector, 2);
                            breakCurvatureGrad[i][j].add(new Vector2d(curve));
                            System.out.println("Curvature(Gradient1): " + curve);
                            // temp is reused for the next break point, so it is emptied here; the
                            // continue above is reached only when it is already empty.
                            temp.clear();
                        }
                        // Pushes all color changes made for this part in one call.
                        byRefGeometry.updateData(sharpgeometryUpdater);
                    }
                }
            }
        };
        dialog.addButton(button_paramOuter, button_callbackOuter,
                (Parameter) paramv.elementAt(paramidx++));

        // writes the break curve curvatures to text files
        String button_paramSaveCurve = new String("Save Curvatures to File");
        // Writes three files in the working directory, two lines per break point (tangential, then
        // perpendicular curvature), from the explicit, least-squares and gradient lists, with an
        // End line after each shape. A file that cannot be opened ends the program through
        // System.exit(0); other I/O errors are only printed.
        ActionListener button_callbackSaveCurve = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    BufferedOutputStream writeExplicit = new BufferedOutputStream(new FileOutputStream("explicit.txt"));
                    BufferedOutputStream writeLS = new BufferedOutputStream(new FileOutputStream("ls.txt"));
                    BufferedOutputStream writeGrad = new BufferedOutputStream(new FileOutputStream("grad.txt"));
                    for (int i = 0; i < numDataSets; i++) {
                        for (int j = 0; j < igeom[i].length; j++) {
                            Iterator it = breakCurvature[i][j].iterator();
                            while (it.hasNext()) {
                                Tuple2d curve = (Tuple2d) it.next();
                                writeExplicit.write((String.valueOf(curve.x) + "\n").getBytes());
                                writeExplicit.write((String.valueOf(curve.y) + "\n").getBytes());
                            }
                            it = breakCurvatureImp[i][j].iterator();
                            while (it.hasNext()) {
                                Tuple2d curve = (Tuple2d) it.next();
                                writeLS.write((String.valueOf(curve.x) + "\n").getBytes());
                                writeLS.write((String.valueOf(curve.y) + "\n").getBytes());
                            }
                            it = breakCurvatureGrad[i][j].iterator();
                            while (it.hasNext()) {
                                Tuple2d curve = (Tuple2d) it.next();
                                writeGrad.write((String.valueOf(curve.x) + "\n").getBytes());
                                writeGrad.write((String.valueOf(curve.y) + "\n").getBytes());
                            }
                        }
                        writeExplicit.write("End\n".getBytes());
                        writeLS.write("End\n".getBytes());
                        writeGrad.write("End\n".getBytes());
                    }
                    writeExplicit.flush();
                    writeLS.flush();
                    writeGrad.flush();
                } catch (FileNotFoundException f) {
                    System.out.println("ERROR: " + f);
                    System.exit(0);
                } catch (IOException a) {
                    System.out.println("ERROR: " + a);
                }
            }
        };
        dialog.addButton(button_paramSaveCurve, button_callbackSaveCurve,
                (Parameter) paramv.elementAt(paramidx++));

        // Regional descriptor choice
        String[] radiobutton_paramsD = {"3D Shape Context", "Histogram of Curvature", "Orientation Histogram",
                "Spin Image"};
        int radioselectedbuttonD = -1;
        // Each choice replaces the descriptor object and sets swapP and rotateP. Existing
        // descriptor lists are not cleared, and Compute Descriptors skips non-empty lists. After
        // switching type, press Keep selected regions or Deselect before computing again.
        ActionListener radiobutton_callbackD = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getActionCommand().equals("3D Shape Context")) {
                    System.out.println("3D Shape Context");
                    descriptorType = SHAPE_CONTEXT;
                    descriptor = new AssembleShapeContext();
                    swapP = true;
                    rotateP = true;
                }
                if (e.getActionCommand().equals("Histogram of Curvature")) {
                    System.out.println("Histogram of Curvature");
                    descriptorType = CURVATURE_HISTOGRAM;
                    descriptor = new AssembleCurvatureHistogram();
                    swapP = true;
                    rotateP = false;
                }
                if (e.getActionCommand().equals("Orientation Histogram")) {
                    System.out.println("Orientation Histogram");
                    descriptorType = ORIENTATION_HISTOGRAM;
                    descriptor = new AssembleOrientationHistogram();
                    swapP = false;
                    rotateP = true;
                }
                if (e.getActionCommand().equals("Spin Image")) {
                    System.out.println("Spin Image");
                    descriptorType = SPIN_IMAGE;
                    descriptor = new AssembleSpinImage();
                    swapP = false;
                    rotateP = false;
                }
            }
        };
        dialog.addRadioButton(radiobutton_paramsD, radioselectedbuttonD, radiobutton_callbackD,
                (Parameter) paramv.elementAt(paramidx++));

        String button_paramComputeDescriptors = new String("Compute Descriptors");
        ActionListener button_callbackComputeDescriptors = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("Computing Descriptors...");
                // Parameters by type: shape context [radius, minR, deltaR]; curvature histogram
                // [radius, −25, 25, 1]; orientation histogram [radius]; spin image [radius,
                // deltaR, height]. Running Get Average Edge Length or Estimate Curvature first
                // scales these to the mesh.
                float[] params;
                switch (descriptorType) {
                    case SHAPE_CONTEXT:
                        params = new float[3];
                        params[0] = radius;
                        params[1] = minR;
                        params[2] = deltaR;
                        break;
                    case CURVATURE_HISTOGRAM: {
                        params = new float[4];
                        params[0] = radius;
                        params[3] = 1.0f;
                        float minBound = -25.0f;
                        float maxBound = 25.0f;
                        params[1] = minBound;
                        params[2] = maxBound;
                        break;
                    }
                    case ORIENTATION_HISTOGRAM:
                        params = new float[1];
                        params[0] = radius;
                        break;
                    case SPIN_IMAGE:
                        params = new float[3];
                        params[0] = radius;
                        params[1] = deltaR;
                        params[2] = height;
                        break;
                    default:
                        params = null;
                        break;
                }
                // Only parts whose descriptor list is empty are computed, one descriptor per
                // selected-list entry in order, so the two lists stay aligned by index.
                for (int i = 0; i < numDataSets; i++) {
                    for (int j = 0; j < igeom[i].length; j++) {
                        if (selectedDescriptor[i][j].isEmpty()) {
                            Iterator it = selectedIndexList[i][j].iterator();
                            while (it.hasNext()) {
                                selectedDescriptor[i][j].add(descriptor.computeDescriptor((Integer) it.next(),
                                        igeom[i][j], meshGraphs[i][j], params));
                            }
                        }
                    }
                }
                System.out.println("Done");
            }
        };
        dialog.addButton(button_paramComputeDescriptors, button_callbackComputeDescriptors,
                (Parameter) paramv.elementAt(paramidx++));

        String button_paramInterestRegion = new String("Find Interest Regions");
        ActionListener button_callbackInterestRegion = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("Finding Interest Regions...");
                for (int i = 0; i < numDataSets; i++) {
                    for (int j = 0; j < igeom[i].length; j++) {
                        // Parts without a selection keep their previous interest list. The
                        // constant 3 and trial2 are passed through unchanged.
                        if (!selectedIndexList[i][j].isEmpty()) {
                            interestIndexList[i][j] = descriptor.findInterestRegion(selectedIndexList[i][j],
                                    selectedDescriptor[i][j], interestDescriptor[i][j], igeom[i][j], 3, trial2);
                        }
                    }
                }
                System.out.println("Done");
            }
        };
        dialog.addButton(button_paramInterestRegion, button_callbackInterestRegion,
                (Parameter) paramv.elementAt(paramidx++));

        String button_paramMatching = new String("Matching");
        ActionListener button_callbackMatching = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("Matching...");
                // baseTransform is modelTransform[0] itself, refreshed from shape 0's current
                // transform; every aligned shape is placed relative to it.
                Transform3D baseTransform = modelTransform[0];
                modelTG[0].getTransform(baseTransform);
                double scale = 1.0;
                for (int i = 1; i < numDataSets; i++) {
                    // Only part 0's interest list decides whether shape i is matched, but the
                    // match receives all parts of both shapes. pair[0] holds the matched shape 0
                    // points and pair[1] the shape i points, each as parallel index and part
                    // lists.
                    if (!interestIndexList[i][0].isEmpty()) {
                        AssembleIndexGeomPair[] pair = descriptor.match(interestIndexList[0], interestIndexList[i],
                                interestDescriptor[0], interestDescriptor[i], igeom[0], igeom[i],
                                modelTG[0], modelTG[i], 0.0, 1.0, swapP, rotateP, 0);
                        cost = pair[0].getCost();
                        // Clouds are the points followed by their normal end points. Shape i uses
                        // −scale, so its normals are flipped, lining up surfaces that face each
                        // other. These centers average all 2n entries.
                        Point3d[] basePoints = findPointCloud(pair[0].getIndex(), pair[0].getGeom(), igeom[0], scale);
                        Point3d baseCenter = findCenter(basePoints);
                        Point3d[] currentPoints = findPointCloud(pair[1].getIndex(), pair[1].getGeom(), igeom[i], -scale);
                        Point3d currentCenter = findCenter(currentPoints);
                        // matchBreakSegments maps the current cloud onto the base cloud. Composing
                        // base × relative places shape i in the same frame as shape 0. A null
                        // result, from a reflection, leaves shape i where it was.
                        Matrix4d currentMatrix = matchBreakSegments(currentPoints, basePoints, currentCenter,
                                baseCenter, false);
                        if (currentMatrix != null) {
                            Transform3D transform = new Transform3D(currentMatrix);
                            System.out.println("ICP relative transform: " + transform);
                            modelTransform[i].mul(baseTransform, transform);
                            modelTG[i].setTransform(modelTransform[i]);
                        } else {
                            System.out.println("Cannot find transform. Please try again");
                        }
                    }
                    System.out.println("Done");
                }
            }
        };
        dialog.addButton(button_paramMatching, button_callbackMatching,
                (Parameter) paramv.elementAt(paramidx++));

        String button_paramMatchingOuter = new String("Matching outer surface");
        // Starts from the descriptor match, then appends break-point pairs chosen by curvature.
        // vectorQ and vectorD hold one vector per pair entry: normals for the descriptor pairs and
        // break tangents for the curvature pairs. Unlike Matching, there is no interest-list check
        // before calling match.
        ActionListener button_callbackMatchingOuter = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Transform3D baseTransform = modelTransform[0];
                modelTG[0].getTransform(baseTransform);
                double scale = 1.0;
                // This local count shadows the field; it tallies pairs added in this press and
                // leaves fineAlign's state untouched.
                int count = 0;
                System.out.println("Trial4: " + trial4);
                for (int i = 1; i < numDataSets; i++) {
                    AssembleIndexGeomPair[] pair = descriptor.match(interestIndexList[0], interestIndexList[i],
                            interestDescriptor[0], interestDescriptor[i], igeom[0], igeom[i],
                            modelTG[0], modelTG[i], 0.0, 1.0, swapP, rotateP, 0);
                    LinkedList vectorQ = new LinkedList();
                    LinkedList vectorD = new LinkedList();
                    float[][] updateNormals = new float[igeom[0].length][];
                    for (int j = 0; j < igeom[0].length; j++) {
                        DynamicIndexedGeometryArrayUpdater sharpgeometryUpdater = igeom[0][j].getGeometryUpdater();
                        updateNormals[j] = sharpgeometryUpdater.updateNormals;
                    }
                    // getIndex(j) and getGeom(j) give the vertex and part of the j-th matched
                    // point, used to read its normal from that part's arrays.
                    for (int j = 0; j < pair[0].length(); j++) {
                        int ind = (Integer) pair[0].getIndex(j);
                        int g = (Integer) pair[0].getGeom(j);
                        vectorQ.add(new Vector3d(updateNormals[g][ind * 3], updateNormals[g][ind * 3 + 1],
                                updateNormals[g][ind * 3 + 2]));
                    }
                    updateNormals = new float[igeom[i].length][];
                    for (int j = 0; j < igeom[i].length; j++) {
                        DynamicIndexedGeometryArrayUpdater sharpgeometryUpdater = igeom[i][j].getGeometryUpdater();
                        updateNormals[j] = sharpgeometryUpdater.updateNormals;
                    }
                    for (int j = 0; j < pair[1].length(); j++) {
                        int ind = (Integer) pair[1].getIndex(j);
                        int g = (Integer) pair[1].getGeom(j);
                        vectorD.add(new Vector3d(updateNormals[g][ind * 3], updateNormals[g][ind * 3 + 1],
                                updateNormals[g][ind * 3 + 2]));
                    }
                    int minIndex = 0;
                    int minGeom = 0;
                    int minL = 0;
                    double minC = 1E06;
                    double diff = 1.0;
                    LinkedList[] curvature;
                    LinkedList[] curvature2;
                    // trial3 0-2 use the least-squares implicit curvatures and 3-5 the gradient
                    // ones. Both lists were filled by Estimate Curvature and are indexed by part.
                    if (trial3 < 3) {
                        System.out.println("LEAST SQUARE IMPLICIT POLYNOMIAL FIT");
                        curvature = breakCurvatureImp[0];
                        curvature2 = breakCurvatureImp[i];
                    } else {
                        System.out.println("GRADIENT1 IMPLICIT POLYNOMIAL FIT");
                        curvature = breakCurvatureGrad[0];
                        curvature2 = breakCurvatureGrad[i];
                    }
                    // trial4 0 compares tangential curvature (x) and 1 compares perpendicular
                    // curvature (y). Each shape 0 break point is compared against every break
                    // point of shape i, and a pair with its two tangents is added when the
                    // difference is below 0.03.
                    if (trial4 < 2) {
                        // pair break points with the closest curvature
                        for (int p = 0; p < igeom[0].length; p++) {
                            for (int q = 0; q < breakPoints[0][p].size(); q++) {
                                Tuple2d c1 = (Tuple2d) curvature[p].get(q);
                                for (int r = 0; r < igeom[i].length; r++) {
                                    for (int s = 0; s < breakPoints[i][r].size(); s++) {
                                        Tuple2d c2 = (Tuple2d) curvature2[r].get(s);
                                        if (trial4 == 1) {
                                            diff = Math.abs(c1.y - c2.y);
                                        } else {
                                            diff = Math.abs(c1.x - c2.x);
                                        }
                                        if (diff < minC) {
                                            minGeom = r;
                                            minL = s;
                                            minC = diff;
                                            minIndex = (Integer) breakPoints[i][r].get(s);
                                        }
                                    }
                                }
                                if (trial4 == 0) {
                                    System.out.println("diff: " + diff + ", " + diff / c1.x * 100.0 + " %");
                                } else {
                                    System.out.println("diff: " + diff);
                                }
                                if (diff < 0.03) {
                                    pair[0].addIndex(breakPoints[0][p].get(q));
                                    pair[0].addGeom(new Integer(p));
                                    vectorQ.add(breakVectors[0][p].get(q));
                                    pair[1].addIndex(new Integer(minIndex));
                                    pair[1].addGeom(new Integer(minGeom));
                                    vectorD.add(breakVectors[i][minGeom].get(minL));
                                    count++;
                                }
                            }
                        }
                    } else {
                        // trial4 2 runs graduated assignment on part 0 only, using break points
                        // and curvature lists. Matched indices are mapped back to their tangents
                        // through indexOf in breakPoints.
                        System.out.println("Grad Assign---Checking");
                        AssembleIndexGeomPair[] pair2 = descriptor.matchGradAssign(breakPoints[0][0],
                                breakPoints[i][0], curvature[0], curvature2[0], igeom[0][0], igeom[i][0]);
                        for (int p = 0; p < pair2[0].length(); p++) {
                            Integer indexQ = (Integer) pair2[0].getIndex(p);
                            pair[0].addIndex(indexQ);
                            pair[0].addGeom(new Integer(0));
                            vectorQ.add(breakVectors[0][0].get(breakPoints[0][0].indexOf(indexQ)));
                            Integer indexD = (Integer) pair2[1].getIndex(p);
                            pair[1].addIndex(indexD);
                            pair[1].addGeom(new Integer(0));
                            vectorD.add(breakVectors[i][0].get(breakPoints[i][0].indexOf(indexD)));
                            count++;
                        }
                    }
                    // Vectors are scaled by 2 and flipped for shape i. The centers use only
                    // positions n..2n−1, the vector end points; e.g. with n = 3 pairs the base
                    // center averages entries 3, 4 and 5.
                    Point3d[] basePoints = findPointCloud(pair[0].getIndex(), vectorQ, pair[0].getGeom(), igeom[0],
                            2.0 * scale);
                    Point3d baseCenter = findCenter(basePoints, pair[0].length(), basePoints.length - 1);
                    Point3d[] currentPoints = findPointCloud(pair[1].getIndex(), vectorD, pair[1].getGeom(),
                            igeom[i], -2.0 * scale);
                    Point3d currentCenter = findCenter(currentPoints, pair[1].length(), currentPoints.length - 1);
                    Matrix4d currentMatrix = matchBreakSegments(currentPoints, basePoints, currentCenter, baseCenter,
                            false);
                    if (currentMatrix != null) {
                        Transform3D transform = new Transform3D(currentMatrix);
                        System.out.println("ICP relative transform: " + transform);
                        modelTransform[i].mul(baseTransform, transform);
                        modelTG[i].setTransform(modelTransform[i]);
                    } else {
                        System.out.println("Cannot find transform. Please try again");
                    }
                }
                System.out.println("Number of outer surface pts used: " + count);
                System.out.println("");
                // Both counters advance per press, so the next press tries the next fit and
                // pairing combination.
                trial3++;
                trial3 = trial3 % 6;
                trial4++;
                trial4 = trial4 % 3;
            }
        };
        dialog.addButton(button_paramMatchingOuter, button_callbackMatchingOuter,
                (Parameter) paramv.elementAt(paramidx++));

        String button_paramConstellation = new String("Constellation Matching (Must do matching first!)");
        // Like Matching, but asks for the numConstellation-th candidate. A null result prints and
        // returns from the whole handler, so later shapes are skipped for this press.
        ActionListener button_callbackConstellation = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("Constellation matching...");
                Transform3D baseTransform = modelTransform[0];
                modelTG[0].getTransform(baseTransform);
                double scale = 1.0;
                for (int i = 1; i < numDataSets; i++) {
                    if (!interestIndexList[i][0].isEmpty()) {
                        numConstellation = numConstellation % AssembleDescriptor.tolerance;
                        System.out.println("numConstellation: " + numConstellation);
                        AssembleIndexGeomPair[] pair = descriptor.matchConstellations(interestIndexList[0],
                                interestIndexList[i], interestDescriptor[0], interestDescriptor[i], igeom[0],
                                igeom[i], modelTG[0], modelTG[i], 0.0, 1.0, 1000.0, swapP, rotateP,
                                numConstellation);
                        if (pair == null) {
                            System.out.println("Wrong match");
                            return;
                        }
                        Point3d[] basePoints = findPointCloud(pair[0].getIndex(), pair[0].getGeom(), igeom[0], scale);
                        // Center range 0..n inclusive: the n points plus the first normal end
                        // point. For example, n = 4 averages entries 0 to 4.
                        Point3d baseCenter = findCenter(basePoints, 0, pair[0].length());
                        Point3d[] currentPoints = findPointCloud(pair[1].getIndex(), pair[1].getGeom(), igeom[i], -scale);
                        Point3d currentCenter = findCenter(currentPoints, 0, pair[1].length());
                        Matrix4d currentMatrix = matchBreakSegments(currentPoints, basePoints, currentCenter,
                                baseCenter, false);
                        if (currentMatrix != null) {
                            Transform3D transform = new Transform3D(currentMatrix);
                            System.out.println("ICP relative transform: " + transform);
                            modelTransform[i].mul(baseTransform, transform);
                            modelTG[i].setTransform(modelTransform[i]);
                        } else {
                            System.out.println("Cannot find transform. Please try again");
                        }
                    }
                    // Advances even when shape i was skipped for an empty interest list.
                    numConstellation++;
                    System.out.println("Done");
                }
            }
        };
        dialog.addButton(button_paramConstellation, button_callbackConstellation,
                (Parameter) paramv.elementAt(paramidx++));

        String button_paramGA = new String("Graduated Assignment (Must do matching first!)");
        // Graduated assignment on part 0 of shape 0 and part 0 of shape i only, with their mesh
        // graphs, asking for candidate numGA. The pairs are plain index lists, so the
        // single-geometry findPointCloud is used.
        ActionListener button_callbackGA = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("Graduated Assignment");
                Transform3D baseTransform = modelTransform[0];
                modelTG[0].getTransform(baseTransform);
                double scale = 1.0;
                for (int i = 1; i < numDataSets; i++) {
                    if (!interestIndexList[i][0].isEmpty()) {
                        // Wrapped modulo tolerance before use, so the candidates repeat after
                        // tolerance steps.
                        numGA = numGA % AssembleDescriptor.tolerance;
                        System.out.println("numGA: " + numGA);
                        AssembleIndexGeomPair[] pair = descriptor.matchGradAssign(interestIndexList[0][0],
                                interestIndexList[i][0], interestDescriptor[0][0], interestDescriptor[i][0],
                                igeom[0][0], igeom[i][0], modelTG[0], modelTG[i], meshGraphs[0][0],
                                meshGraphs[i][0], numGA);
                        if (pair == null) {
                            System.out.println("Wrong match");
                            return;
                        }
                        Point3d[] basePoints = findPointCloud(pair[0].getIndex(), igeom[0][0], scale);
                        Point3d baseCenter = findCenter(basePoints);
                        Point3d[] currentPoints = findPointCloud(pair[1].getIndex(), igeom[i][0], -scale);
                        Point3d currentCenter = findCenter(currentPoints);
                        Matrix4d currentMatrix = matchBreakSegments(currentPoints, basePoints, currentCenter,
                                baseCenter, false);
                        if (currentMatrix != null) {
                            Transform3D transform = new Transform3D(currentMatrix);
                            System.out.println("ICP relative transform: " + transform);
                            modelTransform[i].mul(baseTransform, transform);
                            modelTG[i].setTransform(modelTransform[i]);
                        } else {
                            System.out.println("Cannot find transform. Please try again");
                        }
                    }
                    numGA++;
                    System.out.println("Done");
                }
            }
        };
        dialog.addButton(button_paramGA, button_callbackGA,
                (Parameter) paramv.elementAt(paramidx++));

        String button_paramICP = new String("Fine alignment using ICP");
        ActionListener button_callbackICP = new ActionListener() {
            // Refines the alignment with closest points on the break selections. baseIndex starts
            // as the selection of shape 0, part 0, and is carried across parts. For each selected
            // part of shape i, the shorter list queries fineAlign, which prunes that list in place
            // and returns matches on the other. The two lists then have equal length and are
            // paired by position.
            public void actionPerformed(ActionEvent e) {
                double scale = 1.0;
                LinkedList baseIndex = new LinkedList(selectedIndexList[0][0]);
                Transform3D baseTransform = modelTransform[0];
                modelTG[0].getTransform(baseTransform);
                for (int i = 1; i < numDataSets; i++) {
                    for (int j = 0; j < igeom[i].length; j++) {
                        if (!selectedIndexList[i][j].isEmpty()) {
                            // A working copy, so the pruning fineAlign does on its query list
                            // leaves selectedIndexList intact.
                            LinkedList currentIndex = new LinkedList(selectedIndexList[i][j]);
                            // match the smaller selection against the greater one
                            if (currentIndex.size() < baseIndex.size()) {
                                LinkedList newList = fineAlign(currentIndex, baseIndex, igeom[i][j], igeom[0][0],
                                        modelTG[i], modelTG[0]);
                                baseIndex.clear();
                                baseIndex.addAll(newList);
                            } else {
                                LinkedList newList = fineAlign(baseIndex, currentIndex, igeom[0][0], igeom[i][j],
                                        modelTG[0], modelTG[i]);
                                currentIndex.clear();
                                currentIndex.addAll(newList);
                            }
                            Point3d[] basePoints = findPointCloud(baseIndex, igeom[0][0], scale);
                            Point3d baseCenter = findCenter(basePoints);
                            Point3d[] currentPoints = findPointCloud(currentIndex, igeom[i][j], -scale);
                            Point3d currentCenter = findCenter(currentPoints);
                            Matrix4d currentMatrix = matchBreakSegments(currentPoints, basePoints, currentCenter,
                                    baseCenter, false);
                            if (currentMatrix != null) {
                                Transform3D transform = new Transform3D(currentMatrix);
                                System.out.println("ICP relative transform: " + transform);
                                modelTransform[i].mul(baseTransform, transform);
                                modelTG[i].setTransform(modelTransform[i]);
                                // Each success raises the count field, so the next fineAlign call
                                // drops pairs farther than twice the stored average distance.
                                count++;
                            } else {
                                System.out.println("Cannot find transform. Please try again");
                            }
                        }
                    }
                }
            }
        };
        dialog.addButton(button_paramICP, button_callbackICP,
                (Parameter) paramv.elementAt(paramidx++));

        String button_param2c = new String("Paint Curvatures");
        // Only triangle parts with a selection are painted, with segments scaled to 12 average
        // edge lengths. The line group paintCurvatures returns is not attached to the scene here.
        ActionListener button_callback2c = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Color3f red = new Color3f(0.5f, 0.2f, 0.2f);
                for (int j = 0; j < numDataSets; j++) {
                    for (int i = 0; i < igeom[j].length; i++) {
                        DynamicIndexedGeometryArray dynGeometry = igeom[j][i];
                        if (selectedIndexList[j][i].size() > 0 && dynGeometry instanceof DynamicIndexedTriangleArray) {
                            float avgEdgeLength = meshGraphs[j][i].computeAverageEdgeLength();
                            paintCurvatures(igeom[j][i], meshGraphs[j][i], selectedIndexList[j][i], red,
                                    12.0f * avgEdgeLength);
                        }
                    }
                }
            }
        };
        dialog.addButton(button_param2c, button_callback2c,
                (Parameter) paramv.elementAt(paramidx++));

        // remeshes the selection of the second dataset to the edge length of the first
        String button_paramRefineMesh = new String("Rescale Mesh");
        // Remeshes the selection of dataset 1 toward dataset 0's density, with bounds of 0.5 and
        // 1.0 times the average edge length of dataset 0, part 0; 0.8 gives 0.4 and 0.8. The j ==
        // 0 pass must run first to set them, and datasets beyond 1 are untouched. These locals
        // hide the minEdgeLength and maxEdgeLength fields.
        ActionListener button_callbackRefineMesh = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                float avgEdgeLength = 0.0f;
                float minEdgeLength = 0.0f;
                float maxEdgeLength = 0.0f;
                for (int j = 0; j < numDataSets; j++) {
                    for (int i = 0; i < igeom[j].length; i++) {
                        if (j == 0) {
                            avgEdgeLength = meshGraphs[j][0].computeAverageEdgeLength();
                            maxEdgeLength = 1.0f * avgEdgeLength;
                            minEdgeLength = 0.5f * avgEdgeLength;
                        }
                        if (j == 1) {
                            meshGraphs[j][i].computeAverageEdgeLength();
                            // remesh edits the graph of the selected region, compressIndices and
                            // compressVertices repack it, and the updater flags are set before
                            // updateData pushes the result to the part.
                            meshGraphs[j][i].remesh(selectedIndexSet[j][i], minEdgeLength, maxEdgeLength);
                            meshGraphs[j][i].compressIndices();
                            meshGraphs[j][i].compressVertices(selectedIndexSet[j][i]);
                            System.out.println("Done remeshing dataset " + j);
                            DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom[j][i].getGeometryUpdater();
                            geometryUpdater.updateFlags = 15;
                            igeom[j][i].getGeometry().updateData(igeom[j][i].getGeometryUpdater());
                            meshGraphs[j][i].computeAverageEdgeLength();
                        }
                    }
                }
            }
        };
        dialog.addButton(button_paramRefineMesh, button_callbackRefineMesh,
                (Parameter) paramv.elementAt(paramidx++));

        // sets the descriptor radii from the average edge length
        String button_param5a = new String("Get Average Edge Length");
        // radius becomes ten times the mean of every part's average edge length, minR = deltaR =
        // radius / 10, and height = radius. For example, edges averaging 0.5 give radius 5, minR
        // 0.5 and height 5. Every part must have a mesh graph.
        ActionListener button_callback5a = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                float avg = 0.0f;
                int num = 0;
                for (int j = 0; j < numDataSets; j++) {
                    for (int i = 0; i < igeom[j].length; i++) {
                        DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom[j][i].getGeometryUpdater();
                        float[] updateCoords = geometryUpdater.updateCoords;
                        float avgEdgeLength = meshGraphs[j][i].computeAverageEdgeLength();
                        System.out.println("Dataset " + j + ": " + avgEdgeLength);
                        avg += avgEdgeLength;
                        num++;
                    }
                }
                radius = avg / num * 10.0f;
                minR = radius / 10.0f;
                deltaR = minR;
                height = radius;
            }
        };
        dialog.addButton(button_param5a, button_callback5a,
                (Parameter) paramv.elementAt(paramidx++));

        // Consumes the Surface Selection tab parameter for the widgets added so far.
        dialog.addTabbedPane((Parameter) paramv.elementAt(paramidx++));

        String button_paramSetOrigin = new String("Set Origin");
        ActionListener button_callbackSetOrigin = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tool.setOrigin();
            }
        };
        dialog.addButton(button_paramSetOrigin, button_callbackSetOrigin,
                (Parameter) paramv.elementAt(paramidx++));

        String button_paramSelectInput = new String("Select Input Device");
        ActionListener button_callbackSelectInput = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tool.selectEditingDevice();
            }
        };
        dialog.addButton(button_paramSelectInput, button_callbackSelectInput,
                (Parameter) paramv.elementAt(paramidx++));

        dialog.addTabbedPane((Parameter) paramv.elementAt(paramidx++));
        dialog.display();
    }

    /**
     * Only STROKING events act. For every shape the current transform is reloaded first, so
     * toolSelection receives the shape's present placement. Depending on toSelect, a stroke adds
     * to the break lists in red or the outer lists in yellow. Every shape is offered to each
     * stroke.
     */
    private void addEditingEventListeners() {
        tool.addListener(new EditingToolListener() {
            public void editingToolEvent(EditingToolEvent e) {
                System.out.println("Event: " + e.getEventType());

                // surface selected
                if (e.getEventType() == EditingToolEvent.STROKING) {
                    if (toSelect == BREAK_SURFACE) {
                        for (int j = 0; j < numDataSets; j++) {
                            modelTG[j].getTransform( modelTransform[j] );
                            //Selects the surface
                            tool.toolSelection( igeom[j], modelTransform[j], selectedIndexSet[j], selectedIndexList[j], selectedVertexColor );
                        }
                    } else if (toSelect == OUTER_SURFACE) {
                        for (int j = 0; j < numDataSets; j++) {
                            modelTG[j].getTransform( modelTransform[j] );
                            //Selects the surface
                            tool.toolSelection( igeom[j], modelTransform[j], outerIndexSet[j], outerIndexList[j], outerVertexColor );
                        }
                    }
                }
            }
        });
    }

    /**
     * expectationMaximization(): expectation maximization algorithm
     * that estimates the probability of a vertex belonging to break_surface or outer_surface
     */
    public double[][] expectationMaximization(double[] dotProducts) {
        // dotProducts is the dot product of the vertices' normals with the avgNormal of the selected domain

        double[][] toReturn = new double[dotProducts.length+2][2];  // toReturn[i][0] is the prob. of vertex i belongs to break_surface
        // toReturn[i][1] is the prob. of vertex i belongs to outer_surface
        // toReturn[n][0] is the mu of break_surface
        // toReturn[n][1] is the mu of outer_surface
        // toReturn[n+1][0] is the sigma of break_surface
        // toReturn[n+1][1] is the sigma of outer_surface

        double threshold = 0.01;		// the threshold for EM
        // Starts with the break class at mean 1 and the outer class at −1, both with deviation 1
        // and weight 0.5, so normals agreeing with the break average lean to the break class. For
        // a dot product of 1 at the start, the break term is 0.5/√(2π) ≈ 0.1995 and the outer term
        // 0.5·e⁻²/√(2π) ≈ 0.0270, giving a break probability of about 0.881.
        double muB = 1;
        double muO = -1;
        double sigmaB = 1;
        double sigmaO = 1;
        double alphaB = 0.5;
        double alphaO = 0.5;
        double sumB, sumO;
        double tempB, tempO;
        double muBT, muOT, sigmaBT, sigmaOT;		// temporary variables

        int n = 0;
        while(true) {
            // At most 10 iterations. The printed n is the number of iterations that ended without
            // converging.
            if (n >= 10) break;		// maximum number of iterations
            sumB = 0;
            sumO = 0;
            // E-step
            for (int i = 0; i < dotProducts.length; i++) {
                tempB = alphaB*Math.exp(-Math.pow(dotProducts[i]-muB, 2)/(2*sigmaB*sigmaB))/(sigmaB*Math.sqrt(2*Math.PI));
                tempO = alphaO*Math.exp(-Math.pow(dotProducts[i]-muO, 2)/(2*sigmaO*sigmaO))/(sigmaO*Math.sqrt(2*Math.PI));
                toReturn[i][0] = tempB/(tempB+tempO);
                toReturn[i][1] = tempO/(tempB+tempO);
                sumB += toReturn[i][0];
                sumO += toReturn[i][1];
            }

            // M-step
            muBT = 0;
            muOT = 0;
            sigmaBT = 0;
            sigmaOT = 0;

            // update mu
            for (int i = 0; i < dotProducts.length; i++) {
                muBT += toReturn[i][0] * dotProducts[i];
                muOT += toReturn[i][1] * dotProducts[i];
            }
            muBT /= sumB;
            muOT /= sumO;

            // update sigma
            for (int i = 0; i < dotProducts.length; i++) {
                sigmaBT += toReturn[i][0] * Math.pow(dotProducts[i]-muBT, 2);
                sigmaOT += toReturn[i][1] * Math.pow(dotProducts[i]-muOT, 2);
            }
            sigmaBT = Math.sqrt(sigmaBT/sumB);
            sigmaOT = Math.sqrt(sigmaOT/sumO);

            // update alpha
            alphaB = sumB/dotProducts.length;
            alphaO = sumO/dotProducts.length;

            // check if stop iterating
            if (Math.abs(muBT-muB) < threshold && Math.abs(muOT-muO) < threshold &&
                    Math.abs(sigmaBT-sigmaB) < threshold && Math.abs(sigmaOT-sigmaO) < threshold) {
                // stop iterating
                muB = muBT;
                muO = muOT;
                sigmaB = sigmaBT;
                sigmaO = sigmaOT;

                break;
            }
            muB = muBT;
            muO = muOT;
            sigmaB = sigmaBT;
            sigmaO = sigmaOT;

            n++;
        }

        // Appends the final means and deviations after the n probability rows, in the layout
        // listed above.
        toReturn[dotProducts.length][0] = muB;
        toReturn[dotProducts.length][1] = muO;
        toReturn[dotProducts.length+1][0] = sigmaB;
        toReturn[dotProducts.length+1][1] = sigmaO;

        System.out.println("n: " + n);
        System.out.println("muB: " + muB);
        System.out.println("muO: " + muO);
        System.out.println("sigmaB: " + sigmaB);
        System.out.println("sigmaO: " + sigmaO);
        System.out.println("alphaB: " + alphaB);
        System.out.println("alphaO: " + alphaO);

        return toReturn;
    }

    /**
     * Colors all of the vertices in the index collection according to
     * their principal curvatures and builds line segments along the
     * principal curvature directions.
     *
     * @param igeom            - the Dynamic geometry Array to color
     * @param passedGraph      - the mesh graph of the geometry
     * @param selectedIndexSet - the vertex indices to color
     * @param color            - unused
     * @param nominalLength    - length of the direction line segments
     * @return a BranchGroup holding the principal direction lines
     */
    public BranchGroup paintCurvatures(DynamicIndexedGeometryArray igeom, MeshGraph passedGraph, Collection selectedIndexSet, Color3f color, float nominalLength) {

        boolean optVerbose = false;
        IndexedGeometryArray byRefGeometry = igeom.getGeometry();
        DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom.getGeometryUpdater();
        // Only colors are flagged for the final updateData; the line geometry is built separately
        // and returned.
        geometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
        int[] indices = geometryUpdater.updateIndices;     // holds the indices for the indexed geometry
        float[] updateColors = geometryUpdater.updateColors;
        float[] updateNormals = geometryUpdater.updateNormals;
        float[] updateCoords = geometryUpdater.updateCoords;


        float[] globalMax = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        float[] globalMin = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] globalAvg = {0f, 0f};
        float[] globalVariance = {0f, 0f};
        float[] globalStdDeviation = new float[2];


        //first find the average Curvatures in the Point Set
        HashMap curvatures = new HashMap();
        int numCurvatures = 0;

        //now for each Point stored in the set get the Curvature
        Iterator i = selectedIndexSet.iterator();
        // First pass: computes the curvature at each index over a neighborhood of up to three
        // rings, collected in a HashSet so shared neighbors count once. The center itself is
        // included, as a neighbor of its neighbors. Uses the degree 2 eigenvalue implicit fit.
        while (i.hasNext()) {
            //this list stores 4 values for each index - the two curvatures and the curvature vectors
            ArrayList vertexData = new ArrayList();

            //get the next point index
            Integer vertexIndex = (Integer) i.next();
            int myIndex = vertexIndex.intValue();

            GraphNode currentNode = passedGraph.getNode(myIndex);
            int[] neighborIndex = currentNode.getNeighbors();

            // neighborhood of up to three rings
            HashSet temp = new HashSet();
            for (int m = 0; m < neighborIndex.length; m++) {
                temp.add(new Integer(neighborIndex[m]));

                currentNode = passedGraph.getNode(neighborIndex[m]);
                int[] curNeighborIndex = currentNode.getNeighbors();
                for (int n = 0; n < curNeighborIndex.length; n++) {
                    temp.add(new Integer(curNeighborIndex[n]));

                    currentNode = passedGraph.getNode(curNeighborIndex[n]);
                    int[] thirdNeighborIndex = currentNode.getNeighbors();
                    for (int p = 0; p < thirdNeighborIndex.length; p++) {
                        temp.add(new Integer(thirdNeighborIndex[p]));
                    }
                }
            }

            Matrix[] curvatureMatrices = estimateCurvatureImplicit(myIndex, igeom, temp, 1);
            // When a result exists, vertexData holds kmax, kmin and their two direction vectors.
            // Otherwise it stays empty, and later passes skip the vertex through their size
            // checks.
            if (curvatureMatrices != null) {
                float kmax = (float) curvatureMatrices[0].data[0][0];  // the greater curvature
                float kmin = (float) curvatureMatrices[0].data[0][1];  // the other curvature

                //compute the global Min and Max
                if (kmax > globalMax[0]) {
                    globalMax[0] = kmax;
                }
                if (kmax < globalMin[0]) {
                    globalMin[0] = kmax;
                }
                if (kmin > globalMax[1]) {
                    globalMax[1] = kmin;
                }
                if (kmin < globalMin[1]) {
                    globalMin[1] = kmin;
                }

                // add vales to global average
                // need to divide by number of samples outside of this loop
                globalAvg[0] += kmax;
                globalAvg[1] += kmin;

                Vector3f kmaxVec = new Vector3f();  // the direction of kmax
                Vector3f kminVec = new Vector3f();  // the direction of kmin
                kmaxVec.x = (float) curvatureMatrices[1].data[0][0];
                kmaxVec.y = (float) curvatureMatrices[1].data[0][1];
                kmaxVec.z = (float) curvatureMatrices[1].data[0][2];
                kminVec.x = (float) curvatureMatrices[1].data[1][0];
                kminVec.y = (float) curvatureMatrices[1].data[1][1];
                kminVec.z = (float) curvatureMatrices[1].data[1][2];

                vertexData.add(new Float(kmax));
                vertexData.add(new Float(kmin));
                vertexData.add(kmaxVec);
                vertexData.add(kminVec);

                numCurvatures++;
            }

            curvatures.put(vertexIndex, vertexData);
        }
        // globalAvg divides by numCurvatures; with none recorded the result is NaN.
        globalAvg[0] /= (float) numCurvatures;
        globalAvg[1] /= (float) numCurvatures;

        System.out.println("numPoints = " + selectedIndexSet.size() + " numCurvatures = " + numCurvatures);
        System.out.println("Avg kmax = " + globalAvg[0]);
        System.out.println("Avg kmin = " + globalAvg[1]);

        // loop and get the variance
        Iterator it1 = selectedIndexSet.iterator();
        while (it1.hasNext()) {
            Integer vertexIndex = (Integer) it1.next();
            int myIndex = vertexIndex.intValue();

            //now get the current vertex's curvature info
            ArrayList vertexData = (ArrayList) curvatures.get(vertexIndex);

            // check to see if curvatures have been recorded
            if (vertexData.size() > 0) {
                globalVariance[0] += (((Float) vertexData.get(0)).floatValue() - globalAvg[0]) * (((Float) vertexData.get(0)).floatValue() - globalAvg[0]);
                globalVariance[1] += (((Float) vertexData.get(1)).floatValue() - globalAvg[1]) * (((Float) vertexData.get(1)).floatValue() - globalAvg[1]);
            }
        }

        // Sample variance uses n − 1, so a single curvature gives 0/0.
        globalVariance[0] /= (float) (numCurvatures - 1);
        globalVariance[1] /= (float) (numCurvatures - 1);

        // now compute the standard deviation
        globalStdDeviation[0] = (float) Math.sqrt(globalVariance[0]);
        globalStdDeviation[1] = (float) Math.sqrt(globalVariance[1]);

        if (optVerbose) {
            System.out.println("Variance kmax = " + globalVariance[0] + " StdDev kmax = " + globalStdDeviation[0]);
            System.out.println("Variance kmin = " + globalVariance[1] + " StdDev kmin = " + globalStdDeviation[1]);
        }


        //record the coords, size, and direction of the principal
        //curvature directions for each vertex in the selected region
        float[] kPrincipleDirLinePts = new float[numCurvatures * (3 * 2) * 2];  //x,y,z for each line point
        // Four line vertices per curvature: center and end of the kmax segment, then center and
        // end of the kmin segment. Color 0 is white for kmax and color 1 is green for kmin.
        float[] kPrincipleDirLineColors = {1f, 1f, 1f, 0.0f, 1f, 0.0f};
        float[] kMax = new float[numCurvatures];
        float[] kMin = new float[numCurvatures];

        // each line represents two points
        int[] kPtIndices = new int[numCurvatures * 2 * 2];

        // the color indices for the two different colors, White for kMax, and green for kMin
        int[] kColorIndices = new int[numCurvatures * 2 * 2];

        // kIndex advances by 4 per vertex, so kIndex >> 2 is the vertex slot; the third vertex
        // uses kIndex 8 to 11 and slot 2.
        int kIndex = 0;
        float LINESEGMENT_LENGTH = 0.08f;

        Vector3f myNormal = new Vector3f();

        // need to loop through all of the Selected Points again
        Iterator it2 = selectedIndexSet.iterator();
        while (it2.hasNext()) {
            Integer vertexIndex = (Integer) it2.next();
            int myIndex = vertexIndex.intValue();

            myNormal.x = updateNormals[(myIndex * 3)];
            myNormal.y = updateNormals[(myIndex * 3) + 1];
            myNormal.z = updateNormals[(myIndex * 3) + 2];

            ArrayList vertexData = (ArrayList) curvatures.get(vertexIndex);
            if (vertexData.size() > 0) {
                // The curvature values are overwritten with nominalLength, so every segment has
                // length nominalLength × 0.08 × |direction|. With nominalLength 6 and unit
                // directions that is 0.48.
                kMax[kIndex >> 2] = ((Float) vertexData.get(0)).floatValue();
                kMin[kIndex >> 2] = ((Float) vertexData.get(1)).floatValue();
                // all direction lines get the same length
                kMax[kIndex >> 2] = nominalLength;
                kMin[kIndex >> 2] = nominalLength;

                // kDir is the stored direction vector itself, so scale changes the Vector3f held
                // in vertexData.
                Vector3f kmaxDir = (Vector3f) vertexData.get(2);
                Vector3f kDir = kmaxDir;
                kDir.scale(LINESEGMENT_LENGTH);

                kPrincipleDirLinePts[kIndex * 3] = updateCoords[(myIndex * 3)];
                kPrincipleDirLinePts[kIndex * 3 + 1] = updateCoords[(myIndex * 3) + 1];
                kPrincipleDirLinePts[kIndex * 3 + 2] = updateCoords[(myIndex * 3) + 2];
                kPtIndices[kIndex] = kIndex;
                kColorIndices[kIndex] = 0;
                kIndex++;

                kPrincipleDirLinePts[kIndex * 3] = kPrincipleDirLinePts[(kIndex - 1) * 3] + (kMax[kIndex >> 2] * kDir.x);
                kPrincipleDirLinePts[kIndex * 3 + 1] = kPrincipleDirLinePts[((kIndex - 1) * 3) + 1] + (kMax[kIndex >> 2] * kDir.y);
                kPrincipleDirLinePts[kIndex * 3 + 2] = kPrincipleDirLinePts[((kIndex - 1) * 3) + 2] + (kMax[kIndex >> 2] * kDir.z);
                kPtIndices[kIndex] = kIndex;
                kColorIndices[kIndex] = 0;
                kIndex++;

                final Vector3f kminDir = (Vector3f) vertexData.get(3);
                kDir = kminDir;
                kDir.scale(LINESEGMENT_LENGTH);
                kPrincipleDirLinePts[kIndex * 3] = updateCoords[(myIndex * 3)];
                kPrincipleDirLinePts[kIndex * 3 + 1] = updateCoords[(myIndex * 3) + 1];
                kPrincipleDirLinePts[kIndex * 3 + 2] = updateCoords[(myIndex * 3) + 2];
                kPtIndices[kIndex] = kIndex;
                kColorIndices[kIndex] = 1;
                kIndex++;

                kPrincipleDirLinePts[kIndex * 3] = kPrincipleDirLinePts[(kIndex - 1) * 3] + (kMin[kIndex >> 2] * kDir.x);
                kPrincipleDirLinePts[kIndex * 3 + 1] = kPrincipleDirLinePts[((kIndex - 1) * 3) + 1] + (kMin[kIndex >> 2] * kDir.y);
                kPrincipleDirLinePts[kIndex * 3 + 2] = kPrincipleDirLinePts[((kIndex - 1) * 3) + 2] + (kMin[kIndex >> 2] * kDir.z);
                kPtIndices[kIndex] = kIndex;
                kColorIndices[kIndex] = 1;
                kIndex++;
            }
        }

        //now build the (color) IndexedLineArray object
        IndexedLineArray curvatureVectors = new IndexedLineArray(numCurvatures * 2 * 2, GeometryArray.COORDINATES | GeometryArray.COLOR_3, kPtIndices.length);
        curvatureVectors.setCoordinates(0, kPrincipleDirLinePts);
        curvatureVectors.setCoordinateIndices(0, kPtIndices);
        curvatureVectors.setColors(0, kPrincipleDirLineColors);
        curvatureVectors.setColorIndices(0, kColorIndices);

        Shape3D lineShape = new DynamicShape3D();
        BranchGroup lineBG = new BranchGroup();
        lineShape.setGeometry(curvatureVectors);
        lineBG.addChild(lineShape);

        // color every vertex by its rescaled curvatures
        Iterator it3 = selectedIndexSet.iterator();
        while (it3.hasNext()) {
            Integer vertexIndex = (Integer) it3.next();
            int myIndex = vertexIndex.intValue();

            ArrayList vertexData = (ArrayList) curvatures.get(vertexIndex);
            if (vertexData.size() > 0) {
                float kmax = ((Float) vertexData.get(0)).floatValue();
                float kmin = ((Float) vertexData.get(1)).floatValue();

                float kmaxRescaled = (kmax - globalAvg[0]) / (4.0f * globalStdDeviation[0]);
                float kminRescaled = (kmin - globalAvg[1]) / (4.0f * globalStdDeviation[1]);

                updateColors[myIndex * 3] = 1.0f - mapColor(kmaxRescaled, kminRescaled, "red");
                updateColors[myIndex * 3 + 1] = 1.0f - mapColor(kmaxRescaled, kminRescaled, "green");
                updateColors[myIndex * 3 + 2] = 1.0f - mapColor(kmaxRescaled, kminRescaled, "blue");
                if (optVerbose) {
                    System.out.println("kmax = " + kmax + " kmaxRescaled = " + kmaxRescaled + " color[" + myIndex
                            + "] = (" + updateColors[myIndex * 3] + "," + updateColors[myIndex * 3 + 1] + ","
                            + updateColors[myIndex * 3 + 2] + ")");
                }
            }
        }
        //now write all of the color data back into the vertex array
        byRefGeometry.updateData(geometryUpdater);

        return lineBG;
    }

    // code for color mapping
    private float mapColor(float kmax, float kmin, String color) {
        // d softens large curvatures: 1 + 0.14 × rms. Each channel responds only in its sign case
        // (red both positive, green opposite signs, blue both negative) and returns 1 otherwise.
        // Within a case, both magnitudes over 3 give 0, one over 3 gives √|kmax·kmin| / d, both
        // under 3 give rms / d; a magnitude of exactly 3 falls through to 1. Example kmax = kmin =
        // 1: red = 1/1.14 ≈ 0.877.
        float d = 1.0F + 0.14f * (float) Math.sqrt(0.5f * (kmax * kmax + kmin * kmin));
        float f = 0;

        if (color.equals("red") && kmax > 0 && kmin > 0) {
            if (kmax > 3 && kmin > 3) {
                return (f / d);
            } else if (kmax < 3 && kmin > 3 || kmax > 3 && kmin < 3) {
                return ((float) Math.sqrt(Math.abs(kmax * kmin))) / d;
            } else if (kmax < 3 && kmin < 3) {
                return (float) Math.sqrt(0.5f * (kmax * kmax + kmin * kmin)) / d;
            }
        }
        if (color.equals("green") && kmax * kmin < 0) {
            if (Math.abs(kmax) > 3 && Math.abs(kmin) > 3) {
                return (f / d);
            } else if (Math.abs(kmax) < 3 && Math.abs(kmin) > 3 || Math.abs(kmax) > 3 && Math.abs(kmin) < 3) {
                return ((float) Math.sqrt(Math.abs(kmax * kmin))) / d;
            } else if (Math.abs(kmax) < 3 && Math.abs(kmin) < 3) {
                return (float) Math.sqrt(0.5f * (kmax * kmax + kmin * kmin)) / d;
            }
        }
        if (color.equals("blue") && kmax < 0 && kmin < 0) {
            if (Math.abs(kmax) > 3 && Math.abs(kmin) > 3) {
                return (f / d);
            } else if (Math.abs(kmax) < 3 && Math.abs(kmin) > 3 || Math.abs(kmax) > 3 && Math.abs(kmin) < 3) {
                return ((float) Math.sqrt(Math.abs(kmax * kmin))) / d;
            } else if (Math.abs(kmax) < 3 && Math.abs(kmin) < 3) {
                return (float) Math.sqrt(0.5f * (kmax * kmax + kmin * kmin)) / d;
            }
        }
        return 1.0f;
    }

    /**
     * Estimates the principal curvatures of a vertex by fitting a quadric
     * height function over its tangent plane to the given neighbor points.
     *
     * @param index      Index of vertex to estimate curvature
     * @param passedGeom Geometry holding the vertex
     * @param points     A Collection containing neighbor point indices
     * @return [0]: 1x2 matrix (k1, k2), [1]: principal frame; null if there are fewer than 3 neighbors
     */
    public Matrix[] estimateCurvatureExplicit(int index, DynamicIndexedGeometryArray passedGeom, Collection points ) {
        boolean optVerbose = false;
        Matrix[] toReturn = new Matrix[2];
        toReturn[0] = new Matrix(1,2);
        toReturn[1] = new Matrix(3,3);

        DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
        float[] updateCoords = geometryUpdater.updateCoords;
        float[] updateNormals = geometryUpdater.updateNormals;
        int[] updateIndices = geometryUpdater.updateIndices;

        //convert to index array
        int count =0;
        int[] neighborIndex = new int[points.size()];

        Iterator it = points.iterator();
        while( it.hasNext() ) {
            neighborIndex[count] = ((Integer)it.next()).intValue();
            count++;
        }

        // Fewer than three neighbors leave too few equations, so null is returned; callers that
        // index the result need at least three points.
        if( neighborIndex.length <= 2 ) {
            if(optVerbose == true) System.out.println("Site::estimateCurvature(): site has no neighbors: " + neighborIndex.length);
            return null;  //cannot estimate curvature with less than 3 neighbors
        }

        int ndim = 3;
        //create normal Matrix from the geometry normals
        Matrix normal = new Matrix(ndim,1);
        normal.data[0][0] = updateNormals[ (3 * index) ];
        normal.data[1][0] = updateNormals[ (3 * index) + 1 ];
        normal.data[2][0] = updateNormals[ (3 * index) + 2 ];

        // Seed axis for the tangent frame: x, unless the normal is within 1e-6 of ±x, where
        // projecting x would give a near-zero vector; then y.
        Matrix e1 = new Matrix(ndim,1);
        if ( Math.abs(Math.abs(normal.data[0][0]) - 1.0) < 1e-6 ) {
            e1.data[0][0] = 0;
            e1.data[1][0] = 1;
            e1.data[2][0] = 0;
        } else {
            e1.data[0][0] = 1;
            e1.data[1][0] = 0;
            e1.data[2][0] = 0;
        }

        //project e1 to the tangent plane to get tangent vector tX
        Matrix NNt = normal.multiply_MMt();
        Matrix eye = Matrix.Identity(ndim);
        Matrix tangentPlane = Matrix.sub(eye , NNt);
        Matrix tX = Matrix.multiply(tangentPlane , e1);
        double tXlen = Math.sqrt(tX.normSquared());
        for( int i=0; i<ndim; i++) tX.data[i][0] /= tXlen;
        Matrix tY = Matrix.cross(normal, tX);

        if( optVerbose == true )
        {
            System.out.println("normal=["+normal.transpose()+"]");
            System.out.println("tX=["+tX.transpose()+"]");
            System.out.println("tY=["+tY.transpose()+"]");
        }

        //local frame: rows tX, tY, normal
        Matrix localXYZ = new Matrix(ndim,ndim);
        localXYZ.data[0][0] = tX.data[0][0];
        localXYZ.data[0][1] = tX.data[1][0];
        localXYZ.data[0][2] = tX.data[2][0];
        localXYZ.data[1][0] = tY.data[0][0];
        localXYZ.data[1][1] = tY.data[1][0];
        localXYZ.data[1][2] = tY.data[2][0];
        localXYZ.data[2][0] = normal.data[0][0];
        localXYZ.data[2][1] = normal.data[1][0];
        localXYZ.data[2][2] = normal.data[2][0];

        if(optVerbose == true){
            System.out.println("localXYZ =[" + localXYZ+"]");
        }

        Matrix tangentPlanePts = new Matrix(neighborIndex.length,2);
        Matrix z = new Matrix(neighborIndex.length,1);  //store z
        Matrix tangentPlaneMonomials = null;  //store components of A

        new Matrix(ndim,ndim);
        Matrix edgeVector = new Matrix( ndim, 1 );

        Matrix tangentProj = new Matrix( ndim, 1 );
        new Matrix( ndim, ndim, 0.0 );

        double weight = 1.0/neighborIndex.length;

        // Five or more neighbors fit z = a u² + b uv + c v² + d u + e v. Three or four drop the
        // linear terms so the system is not underdetermined.
        if( neighborIndex.length >= 5 ) {
            tangentPlaneMonomials = new Matrix(neighborIndex.length,5);
        }
        else {
            tangentPlaneMonomials = new Matrix(neighborIndex.length,3);
        }

        //create the A and z matrices for the least squares solution
        for( int i=0; i<neighborIndex.length; i++) {
            int neighbor = neighborIndex[i];

            // edgeVector points from the neighbor to the center, so a neighbor on the normal side
            // of the tangent plane gets a negative w.
            edgeVector.data[0][0] = updateCoords[ 3*index ] - updateCoords[ 3*neighbor ];
            edgeVector.data[1][0] = updateCoords[ 3*index  + 1 ] - updateCoords[ 3*neighbor + 1 ];
            edgeVector.data[2][0] = updateCoords[ 3*index  + 2 ] - updateCoords[ 3*neighbor + 2 ];
            edgeVector.normSquared();
            Matrix.multiply(localXYZ, edgeVector, tangentProj);

            // z is the orthogonal distance to the tangent plane
            z.data[i][0] = tangentProj.data[2][0];

            // monomials (u*u, u*v, v*v)
            tangentPlaneMonomials.data[i][0] = tangentProj.data[0][0] * tangentProj.data[0][0];
            tangentPlaneMonomials.data[i][1] = tangentProj.data[0][0] * tangentProj.data[1][0];
            tangentPlaneMonomials.data[i][2] = tangentProj.data[1][0] * tangentProj.data[1][0];
            // linear terms (u, v)
            if( neighborIndex.length >= 5 )
            {
                tangentPlaneMonomials.data[i][3] = tangentProj.data[0][0];
                tangentPlaneMonomials.data[i][4] = tangentProj.data[1][0];
            }
        }

        if(optVerbose == true) System.out.println("tangentPlanePts = ["+tangentPlanePts+"]");

        // Normal equations: coeffs = (AᵀA)⁻¹ Aᵀ z. A singular AᵀA, for example with all neighbors
        // on one line, yields zero curvatures and the unrotated frame.
        Matrix ptScatter = tangentPlaneMonomials.multiply_MtM();
        Matrix i_ptScatter = ptScatter.invert();  //store inverse if available

        double k2;
        double k1;
        Matrix principalFrame;
        if( i_ptScatter == null )
        {
            k2 = 0.0;
            k1 = 0.0;
            principalFrame = localXYZ;
            System.out.println("Recovery : assumed this area is a perfectly flat region.");
        }
        else
        {
            // a, b and c are the u², uv and v² coefficients; the linear terms, when fitted, take
            // up tilt and are not read.
            Matrix coeffs = Matrix.multiply(Matrix.multiply(i_ptScatter, tangentPlaneMonomials.transpose()), z);
            //solve for the unknowns in terms of u,v, and normal(z)
            double a = coeffs.data[0][0];
            double b = coeffs.data[1][0];
            double c = coeffs.data[2][0];
            // k1 and k2 are the eigenvalues of the shape matrix [[2a, b], [b, 2c]]: a + c ± √((a −
            // c)² + b²). Example: z = u² gives a = 1, b = c = 0, so k1 = 2 and k2 = 0.
            double a_minus_c = a-c;
            double sqrt_term = Math.sqrt(a_minus_c*a_minus_c + b*b);
            k1 = a+c + sqrt_term;
            k2 = a+c - sqrt_term;
            double gaussK = (4*a*c - (b*b));
            double meanK = (a+c);

            // rotation angle of the principal directions within the tangent plane
            double alpha = 0.5*Math.atan2((b),(a-c));
            double s_alpha = Math.sin(alpha);
            double c_alpha = Math.cos(alpha);

            Matrix shapeMatrix = new Matrix(2,2);
            shapeMatrix.data[0][0] = 2*a;
            shapeMatrix.data[1][1] = 2*c;
            shapeMatrix.data[0][1] = (b);
            shapeMatrix.data[1][0] = (b);

            if(optVerbose == true) System.out.println("S = ["+shapeMatrix+"]");

            //Givens rotation of the local frame
            Matrix givensRotation = new Matrix(ndim,ndim,0.0);
            givensRotation.data[2][2] = 1.0;
            givensRotation.data[0][0] = givensRotation.data[1][1] = c_alpha;
            givensRotation.data[1][0] = -s_alpha;
            givensRotation.data[0][1] = (s_alpha);

            principalFrame = Matrix.multiply(givensRotation, localXYZ);

            if(optVerbose == true){
                System.out.println("G = ["+givensRotation+"]");
                System.out.println("principalFrame = ["+principalFrame+"]");
                System.out.println("coeffs=["+coeffs.transpose()+"]");
                System.out.println("k1 = "+k1+" k2 = "+k2);
            }

            // Keeps row 0 paired with the larger curvature.
            if( k2 > k1 ) {
                //swap the the eigenvectors and eigenvalues...
                for( int i=0; i<ndim; i++) {
                    double tmp = principalFrame.data[0][i];
                    principalFrame.data[0][i] = principalFrame.data[1][i];
                    principalFrame.data[1][i] = tmp;
                }
                double tmp = k1;
                k1 = k2;
                k2 = tmp;
            }
        }

        //return the curvatures and the principal frame
        toReturn[1] = principalFrame;
        // Result: [0] is 1 × 2 with k1 ≥ k2, and [1] is the 3 × 3 frame whose rows are the k1
        // direction, the k2 direction and the normal.
        toReturn[0].data[0][0] = k1;  // max Curvature
        toReturn[0].data[0][1] = k2;  // min Curvature
        return toReturn;
    }

    // directional curvature along tangentVector from a degree 4 implicit polynomial fit
    public double estimateCurvatureImplicit(int index, DynamicIndexedGeometryArray igeom, Collection temp, Matrix tangentVector, int method)
    {
        // Fits a degree 4 implicit polynomial to the neighborhood: method 1 is the eigenvalue fit,
        // otherwise the gradient-weighted fit with the neighbors' normals and weight 0.005. It
        // returns tᵀ H t / |∇f| at the vertex, the normal curvature along a unit tangent. The sign
        // flips when the gradient opposes the neighborhood's average normal, so signs follow the
        // mesh orientation.
        DynamicIndexedGeometryArrayUpdater sharpgeometryUpdater = igeom.getGeometryUpdater();
        float[] updateCoords = sharpgeometryUpdater.updateCoords;
        float[] updateNormals = sharpgeometryUpdater.updateNormals;

        // fit the implicit polynomial by eigenvalue or by gradient fitting
        double[] coeffs;
        if (method == 1) coeffs = polynomialFitter.eigenvalue_fit(convertArray(temp,igeom),4);
        else coeffs = polynomialFitter.Gradient1_Weighted_Fit(4,convertArray(temp,igeom),convertVectorArray(temp,igeom),0.005);
        // Hessian and gradient are evaluated at the vertex's own coordinates, which need not lie
        // exactly on the fitted zero set.
        Matrix hessian = computeHessian(coeffs,new Point3d(updateCoords[index*3], updateCoords[index*3+1], updateCoords[index*3+2]));
        Matrix gradF = computeGradF(coeffs,new Point3d(updateCoords[index*3], updateCoords[index*3+1], updateCoords[index*3+2]));

        hessian = hessian.scale(1/Math.sqrt(gradF.normSquared()));
        Vector3d avgNormal = new Vector3d(0,0,0);
        Iterator it = temp.iterator();
        while (it.hasNext()) {
            int cur = ((Integer) it.next()).intValue();
            avgNormal.x += updateNormals[cur*3];
            avgNormal.y += updateNormals[cur*3+1];
            avgNormal.z += updateNormals[cur*3+2];
        }
        avgNormal.scale(1/((double)temp.size()));
        // orient the gradient like the average normal
        if(avgNormal.x*gradF.data[0][0] + avgNormal.y*gradF.data[1][0]+avgNormal.z*gradF.data[2][0] < 0)
            hessian = hessian.scale(-1);

        Matrix tmp = Matrix.multiply(tangentVector.transpose(),hessian);
        Matrix dirCurvature = Matrix.multiply(tmp,tangentVector);
        return dirCurvature.data[0][0];
    }

    // directional curvatures along tangentVector and perVector from a degree 4 implicit polynomial fit
    public Tuple2d estimateCurvatureImplicit(int index, DynamicIndexedGeometryArray igeom, Collection temp, Matrix tangentVector,Matrix perVector,int method) {
        // Same fit, normalization and orientation as the single-direction version, evaluated
        // twice: x along tangentVector and y along perVector. The quadratic form scales with the
        // square of each vector's length, so the results are normal curvatures only for unit
        // vectors.
        DynamicIndexedGeometryArrayUpdater sharpgeometryUpdater = igeom.getGeometryUpdater();
        float[] updateCoords = sharpgeometryUpdater.updateCoords;
        float[] updateNormals = sharpgeometryUpdater.updateNormals;

        // fit the implicit polynomial by eigenvalue or by gradient fitting
        double[] coeffs;
        if (method == 1) coeffs = polynomialFitter.eigenvalue_fit(convertArray(temp,igeom),4);
        else coeffs = polynomialFitter.Gradient1_Weighted_Fit(4,convertArray(temp,igeom),convertVectorArray(temp,igeom),0.005);
        Matrix hessian = computeHessian(coeffs,new Point3d(updateCoords[index*3], updateCoords[index*3+1], updateCoords[index*3+2]));
        Matrix gradF = computeGradF(coeffs,new Point3d(updateCoords[index*3], updateCoords[index*3+1], updateCoords[index*3+2]));

        hessian = hessian.scale(1/Math.sqrt(gradF.normSquared()));
        Vector3d avgNormal = new Vector3d(0,0,0);
        Iterator it = temp.iterator();
        while (it.hasNext()) {
            int cur = ((Integer) it.next()).intValue();
            avgNormal.x += updateNormals[cur*3];
            avgNormal.y += updateNormals[cur*3+1];
            avgNormal.z += updateNormals[cur*3+2];
        }
        avgNormal.scale(1/((double)temp.size()));
        // orient the gradient like the average normal
        if(avgNormal.x*gradF.data[0][0] + avgNormal.y*gradF.data[1][0]+avgNormal.z*gradF.data[2][0] < 0)
            hessian = hessian.scale(-1);

        Matrix tmp = Matrix.multiply(tangentVector.transpose(),hessian);
        Matrix dirCurvature = Matrix.multiply(tmp,tangentVector);
        Tuple2d toReturn = new Vector2d();
        toReturn.x = dirCurvature.data[0][0];

        tmp = Matrix.multiply(perVector.transpose(),hessian);
        dirCurvature = Matrix.multiply(tmp,perVector);

        toReturn.y = dirCurvature.data[0][0];
        return toReturn;
    }

    // principal curvatures (kmax, kmin) and their directions from a degree 2 implicit polynomial fit
    public Matrix[] estimateCurvatureImplicit(int index, DynamicIndexedGeometryArray igeom, Collection temp, int method) {
        // Degree 2 fit (gradient weight 1.0), with the Hessian divided by the gradient length and
        // oriented by the average normal, then eigen-decomposed. Example f = x² + y² + z² − 1 at
        // (1, 0, 0): H = 2I and |∇f| = 2, so every eigenvalue is 1, the unit sphere's curvature.
        DynamicIndexedGeometryArrayUpdater sharpgeometryUpdater = igeom.getGeometryUpdater();
        float[] updateCoords = sharpgeometryUpdater.updateCoords;
        float[] updateNormals = sharpgeometryUpdater.updateNormals;

        // fit the implicit polynomial by eigenvalue or by gradient fitting
        double[] coeffs;
        if (method == 1) coeffs = polynomialFitter.eigenvalue_fit(convertArray(temp,igeom),2);
        else coeffs = polynomialFitter.Gradient1_Weighted_Fit(2,convertArray(temp,igeom),convertVectorArray(temp,igeom),1.0);
        Matrix hessian = computeHessian(coeffs,new Point3d(updateCoords[index*3], updateCoords[index*3+1], updateCoords[index*3+2]));
        Matrix gradF = computeGradF(coeffs,new Point3d(updateCoords[index*3], updateCoords[index*3+1], updateCoords[index*3+2]));

        hessian = hessian.scale(1/Math.sqrt(gradF.normSquared()));
        Vector3d avgNormal = new Vector3d(0,0,0);
        Iterator it = temp.iterator();
        while (it.hasNext()) {
            int cur = ((Integer) it.next()).intValue();
            avgNormal.x += updateNormals[cur*3];
            avgNormal.y += updateNormals[cur*3+1];
            avgNormal.z += updateNormals[cur*3+2];
        }
        avgNormal.scale(1/((double)temp.size()));
        // orient the gradient like the average normal
        if(avgNormal.x*gradF.data[0][0] + avgNormal.y*gradF.data[1][0]+avgNormal.z*gradF.data[2][0] < 0)
            hessian = hessian.scale(-1);
        Matrix[] eigen = hessian.getSymmetricEigenValuesandVectors();
        Matrix[] curvatureMatrices = new Matrix[2];
        curvatureMatrices[0] = new Matrix(1,2);
        curvatureMatrices[1] = new Matrix(2,3);
        double kmax = Double.NEGATIVE_INFINITY;
        double kmin = Double.POSITIVE_INFINITY;
        // eigen[0] holds eigenvalues in row 0 and eigen[1] holds eigenvectors as columns. All
        // three eigenvalues compete: the largest becomes kmax with its column copied to row 0, and
        // the smallest becomes kmin in row 1. Eigenvalues (2, 0.5, −1) give kmax 2 and kmin −1.
        for (int m = 0; m < eigen[0].getColumns(); m++)
        {
            if (eigen[0].data[0][m] > kmax)
            {
                kmax = eigen[0].data[0][m];
                curvatureMatrices[0].data[0][0] = eigen[0].data[0][m];
                curvatureMatrices[1].data[0][0] = eigen[1].data[0][m];
                curvatureMatrices[1].data[0][1] = eigen[1].data[1][m];
                curvatureMatrices[1].data[0][2] = eigen[1].data[2][m];
            }
            if (eigen[0].data[0][m] < kmin)
            {
                kmin = eigen[0].data[0][m];
                curvatureMatrices[0].data[0][1] = eigen[0].data[0][m];
                curvatureMatrices[1].data[1][0] = eigen[1].data[0][m];
                curvatureMatrices[1].data[1][1] = eigen[1].data[1][m];
                curvatureMatrices[1].data[1][2] = eigen[1].data[2][m];
            }
        }
        return curvatureMatrices;
    }


    // compute the Hessian matrix given the coefficients of a polynomial
    private Matrix computeHessian(double[] coeffs, Point3d p) {
        // Monomial order is the one listed in computeGradF. Degree 2 (10 coefficients) gives a
        // constant Hessian; degree 4 (35) is evaluated at p. Any other length prints an error and
        // returns the zero matrix, and the gradient is then zero as well, so the caller's
        // normalization divides by zero.
        Matrix hessian = new Matrix(3,3);

        if (coeffs.length == 10) { // depth 2 polynomial
            hessian.data[0][0] = 2*coeffs[4];
            hessian.data[0][1] = coeffs[5];
            hessian.data[0][2] = coeffs[6];
            hessian.data[1][0] = coeffs[5];
            hessian.data[1][1] = 2*coeffs[7];
            hessian.data[1][2] = coeffs[8];
            hessian.data[2][0] = coeffs[6];
            hessian.data[2][1] = coeffs[8];
            hessian.data[2][2] = 2*coeffs[9];
        } else if (coeffs.length == 35) { // depth 4 polynomial
            hessian.data[0][0] = 2*coeffs[4]+6*p.x*coeffs[10]+2*p.y*coeffs[11]+2*p.z*coeffs[12]+
                    12*p.x*p.x*coeffs[20]+6*p.x*p.y*coeffs[21]+6*p.x*p.z*coeffs[22]+2*p.y*p.y*coeffs[23]+2*p.y*p.z*coeffs[24]+2*p.z*p.z*coeffs[25];

            hessian.data[0][1] = coeffs[5]+2*p.x*coeffs[11]+2*p.y*coeffs[13]+p.z*coeffs[14]+
                    3*p.x*p.x*coeffs[21]+4*p.x*p.y*coeffs[23]+2*p.x*p.z*coeffs[24]+3*p.y*p.y*coeffs[26]+2*p.y*p.z*coeffs[27]+p.z*p.z*coeffs[28];
            hessian.data[0][2] = coeffs[6]+2*p.x*coeffs[12]+p.y*coeffs[14]+2*p.z*coeffs[15]+
                    3*p.x*p.x*coeffs[22]+2*p.x*p.y*coeffs[24]+4*p.x*p.z*coeffs[25]+p.y*p.y*coeffs[27]+2*p.y*p.z*coeffs[28]+3*p.z*p.z*coeffs[29];

            // Mixed partials are computed once and mirrored, keeping the matrix symmetric for the
            // symmetric eigen routine used on it.
            hessian.data[1][0] = hessian.data[0][1];

            hessian.data[1][1] = 2*coeffs[7]+2*p.x*coeffs[13]+6*p.y*coeffs[16]+2*p.z*coeffs[17]+
                    2*p.x*p.x*coeffs[23]+6*p.x*p.y*coeffs[26]+2*p.x*p.z*coeffs[27]+12*p.y*p.y*coeffs[30]+6*p.y*p.z*coeffs[31]+2*p.z*p.z*coeffs[32];
            hessian.data[1][2] = coeffs[8]+p.x*coeffs[14]+2*p.y*coeffs[17]+2*p.z*coeffs[18]+
                    p.x*p.x*coeffs[24]+2*p.x*p.y*coeffs[27]+2*p.x*p.z*coeffs[28]+3*p.y*p.y*coeffs[31]+4*p.y*p.z*coeffs[32]+3*p.z*p.z*coeffs[33];

            hessian.data[2][0] = hessian.data[0][2];
            hessian.data[2][1] = hessian.data[1][2];
            hessian.data[2][2] = 2*coeffs[9]+2*p.x*coeffs[15]+2*p.y*coeffs[18]+6*p.z*coeffs[19]+
                    2*p.x*p.x*coeffs[25]+2*p.x*p.y*coeffs[28]+6*p.x*p.z*coeffs[29]+2*p.y*p.y*coeffs[32]+6*p.y*p.z*coeffs[33]+12*p.z*p.z*coeffs[34];
        }
        else { System.out.println("ERROR in coeffs!"); }

        return hessian;
    }

    // compute the gradient of a polynomial with coeffs at a given point p
    private Matrix computeGradF(double[] coeffs, Point3d p) {
        // Partial derivatives of the same monomials. For example, a degree 2 polynomial whose only
        // nonzero coefficients are 1, 2 and 3 on x, y and z has the constant gradient (1, 2, 3).
        Matrix gradF = new Matrix(3,1);

        // Implicit Polynomial Function monomials:
        // 1) depth 2: (1,x,y,z,x^2,xy,xz,y^2,yz,z^2)
        // 2) depth 4: (1,x,y,z,x^2,xy,xz,y^2,yz,z^2,x^3,x^2*y,x^2*z,x*y^2,x*y*z,x*z^2,y^3,y^2*z,y*z^2,z^3,
        //              x^4,x^3*y,x^3*z,x^2*y^2,x^2*y*z,x^2*z^2,x*y^3,x*y^2*z,x*y*z^2,x*z^3,y^4,y^3*z,y^2*z^2,y*z^3,z^4)

        if (coeffs.length == 10) { // depth 2 polynomial
            gradF.data[0][0] = coeffs[1]+2*coeffs[4]*p.x+coeffs[5]*p.y+coeffs[6]*p.z;
            gradF.data[1][0] = coeffs[2]+coeffs[5]*p.x+2*coeffs[7]*p.y+coeffs[8]*p.z;
            gradF.data[2][0] = coeffs[3]+coeffs[6]*p.x+coeffs[8]*p.y+2*coeffs[9]*p.z;
        } else if (coeffs.length == 35) { // depth 4 polynomial
            gradF.data[0][0] = coeffs[1]+2*p.x*coeffs[4]+p.y*coeffs[5]+p.z*coeffs[6]+
                    3*p.x*p.x*coeffs[10]+2*p.x*p.y*coeffs[11]+2*p.x*p.z*coeffs[12]+p.y*p.y*coeffs[13]+p.y*p.z*coeffs[14]+p.z*p.z*coeffs[15]+
                    4*Math.pow(p.x,3)*coeffs[20]+3*p.x*p.x*p.y*coeffs[21]+3*p.x*p.x*p.z*coeffs[22]+2*p.x*p.y*p.y*coeffs[23]+2*p.x*p.y*p.z*coeffs[24]+2*p.x*p.z*p.z*coeffs[25]+
                    Math.pow(p.y,3)*coeffs[26]+p.y*p.y*p.z*coeffs[27]+p.y*p.z*p.z*coeffs[28]+Math.pow(p.z,3)*coeffs[29];

            gradF.data[1][0] = coeffs[2]+p.x*coeffs[5]+2*p.y*coeffs[7]+p.z*coeffs[8]+
                    p.x*p.x*coeffs[11]+2*p.x*p.y*coeffs[13]+p.x*p.z*coeffs[14]+3*p.y*p.y*coeffs[16]+2*p.y*p.z*coeffs[17]+p.z*p.z*coeffs[18]+
                    Math.pow(p.x,3)*coeffs[21]+2*p.x*p.x*p.y*coeffs[23]+p.x*p.x*p.z*coeffs[24]+3*p.x*p.y*p.y*coeffs[26]+2*p.x*p.y*p.z*coeffs[27]+p.x*p.z*p.z*coeffs[28]+
                    4*Math.pow(p.y,3)*coeffs[30]+3*p.y*p.y*p.z*coeffs[31]+2*p.y*p.z*p.z*coeffs[32]+Math.pow(p.z,3)*coeffs[33];

            gradF.data[2][0] = coeffs[3]+p.x*coeffs[6]+p.y*coeffs[8]+2*p.z*coeffs[9]+
                    p.x*p.x*coeffs[12]+p.x*p.y*coeffs[14]+2*p.x*p.z*coeffs[15]+p.y*p.y*coeffs[17]+2*p.y*p.z*coeffs[18]+3*p.z*p.z*coeffs[19]+
                    Math.pow(p.x,3)*coeffs[22]+p.x*p.x*p.y*coeffs[24]+2*p.x*p.x*p.z*coeffs[25]+p.x*p.y*p.y*coeffs[27]+2*p.x*p.y*p.z*coeffs[28]+3*p.x*p.z*p.z*coeffs[29]+
                    Math.pow(p.y,3)*coeffs[31]+2*p.y*p.y*p.z*coeffs[32]+3*p.y*p.z*p.z*coeffs[33]+4*Math.pow(p.z,3)*coeffs[34];
        }
        else { System.out.println("ERROR in coeffs!"); }

        return gradF;
    }


    /**
     * fineAlign(): finds for every index of a (smaller) the closest index of b (greater).
     * After the first alignment, pairs farther apart than twice the first average distance are dropped.
     * @param smaller      - LinkedList of selected indices on mesh a
     * @param greater      - LinkedList of selected indices on mesh b
     * @param smallGeom    - DynamicIndexedGeometryArray of a
     * @param greatGeom    - DynamicIndexedGeometryArray of b
     * @param smallTG      - TransformGroup of a
     * @param greatTG      - TransformGroup of b
     * @return a LinkedList containing indices on b matched with indices on a
     */
    public LinkedList fineAlign(LinkedList smaller, LinkedList greater, DynamicIndexedGeometryArray smallGeom, DynamicIndexedGeometryArray greatGeom, TransformGroup smallTG, TransformGroup greatTG)
    {
        System.out.println("Fine aligning with ICP");
        LinkedList toReturn = new LinkedList();

        IndexedGeometryArray smallGeometry = smallGeom.getGeometry();
        IndexedGeometryArray greatGeometry = greatGeom.getGeometry();

        float[] smallCoords = smallGeom.getGeometryUpdater().updateCoords;
        float[] greatCoords = greatGeom.getGeometryUpdater().updateCoords;
        float[] smallColors = smallGeom.getGeometryUpdater().updateColors;
        float[] greatColors = greatGeom.getGeometryUpdater().updateColors;
        Iterator smallIt = smaller.iterator();
        Point3d smallPt= new Point3d();
        Point3d greatPt = new Point3d();
        Point3d minPt = new Point3d();
        double totalDist = 0.0;

        // Each side's placement is its group transform multiplied on the right by its
        // local-to-vworld transform; both clouds are compared in these transformed coordinates.
        Transform3D smallTransform = new Transform3D();
        Transform3D greatTransform = new Transform3D();
        Transform3D worldS = new Transform3D();
        Transform3D worldG = new Transform3D();
        smallTG.getLocalToVworld( worldS );
        greatTG.getLocalToVworld( worldG );
        smallTG.getTransform( smallTransform );
        greatTG.getTransform( greatTransform );
        smallTransform.mul(worldS);
        greatTransform.mul(worldG);

        LinkedList toBeRemoved = new LinkedList();

        // Brute-force nearest neighbor: every point of smaller is compared with every point of
        // greater, costing O(|smaller| × |greater|). greater must be non-empty, because its first
        // element is read without a check.
        while (smallIt.hasNext()){

            Integer smallIndex = (Integer)smallIt.next();
            int indexS = (int)smallIndex;
            smallPt.set(smallCoords[indexS*3], smallCoords[indexS*3+1], smallCoords[indexS*3+2] );
            smallTransform.transform(smallPt);

            Iterator greatIt = greater.iterator();
            Integer greatIndex = (Integer)greatIt.next();
            int indexG = (int)greatIndex;
            greatPt.set(greatCoords[indexG*3], greatCoords[indexG*3+1], greatCoords[indexG*3+2]);
            greatTransform.transform(greatPt);

            // The first candidate seeds the minimum, and the strict < keeps the earliest of
            // equally close points.
            double minDist = smallPt.distance(greatPt);
            int indexM = indexG;
            minPt.set(greatPt);

            while (greatIt.hasNext()){
                greatIndex = (Integer)greatIt.next();
                indexG = (int)greatIndex;
                greatPt.set(greatCoords[indexG*3], greatCoords[indexG*3+1], greatCoords[indexG*3+2]);
                greatTransform.transform(greatPt);

                double currentDist = smallPt.distance(greatPt);
                if (currentDist < minDist) {
                    minDist = currentDist;
                    indexM = indexG;
                    minPt.set(greatPt);
                }
            }

            // While the count field is 0, every pair is kept. Afterwards a pair farther than 2 ×
            // averageDist is dropped and both its vertices are painted green; averageDist 0.3
            // drops pairs beyond 0.6. Returned entries are indices on greater, and one index may
            // answer several queries.
            if (count > 0)
            {
                if (minDist > averageDist*2)
                {
                    toBeRemoved.add(new Integer(indexS));
                    smallColors[indexS*3  ] = deselectedVertexColor.x;
                    smallColors[indexS*3+1] = deselectedVertexColor.y;
                    smallColors[indexS*3+2] = deselectedVertexColor.z;
                    greatColors[indexM*3  ] = deselectedVertexColor.x;
                    greatColors[indexM*3+1] = deselectedVertexColor.y;
                    greatColors[indexM*3+2] = deselectedVertexColor.z;

                }
                else
                {
                    totalDist += minDist;
                    toReturn.add(new Integer(indexM));
                }
            }
            else
            {
                totalDist += minDist;
                toReturn.add(new Integer(indexM));
            }

        }

        // Dropped queries are removed from smaller by value, so smaller and the returned list stay
        // parallel: entry k of each forms a pair.
        Iterator removeIt = toBeRemoved.iterator();
        while (removeIt.hasNext())
        {
            smaller.remove((Integer)removeIt.next());
        }
        // averageDist is measured only while count is 0: the kept distances summed over the
        // remaining size of smaller.
        if (count < 1 && smaller.size()!=0){
            averageDist = totalDist/smaller.size();
        }
        if(!toReturn.isEmpty()) {
            System.out.println("AVERAGE DISTANCE: " + totalDist/toReturn.size());
            System.out.println("SMALLER SIZE: " + smaller.size());
            System.out.println("GREATER SIZE: " + toReturn.size());
        }
        // Pushes the green recoloring of dropped pairs to both geometries.
        smallGeometry.updateData(smallGeom.getGeometryUpdater());
        greatGeometry.updateData(greatGeom.getGeometryUpdater());
        if(toReturn.size() != smaller.size()) System.out.println("SERIOUS PROBLEM!!!!");
        if(toReturn.size() == 0) System.out.print("Size==0!");
        return toReturn;
    }

    /**
     * Find an array containing all points and their
     * corresponding normal end points from the selected indices
     * @param indices      - indices of breaking points
     * @param igeom        - DynamicIndexedGeometryArray of breaking part
     * @param scale        - the ratio of normal vector and vertex
     * @return segment_pts_w_normals   - an array of points
     */
    public Point3d[] findPointCloud(LinkedList indices, DynamicIndexedGeometryArray igeom, double scale)
    {
        // The result has 2n entries: the n vertex positions, then each position plus scale times
        // its normal. Example: point (1, 0, 0), normal (0, 0, 1) and scale −1 give the end point
        // (1, 0, −1).
        DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = igeom.getGeometryUpdater();
        float[] updateCoords = sharpGeometryUpdater.updateCoords;
        float[] updateNormals = sharpGeometryUpdater.updateNormals;
        Point3d[] pointArray = new Point3d[indices.size()];
        Vector3f[] vectorArray=new Vector3f[indices.size()];
        Iterator it = indices.iterator();

        for (int i = 0; i < indices.size(); i++)
        {
            Integer current = (Integer)it.next();
            int index = (int)current;
            pointArray[i] = new Point3d(updateCoords[index*3],updateCoords[index*3+1],updateCoords[index*3+2]);
            vectorArray[i] = new Vector3f(updateNormals[index*3],updateNormals[index*3+1],updateNormals[index*3+2]);
        }

        return getPointsWithNormals(pointArray, vectorArray, scale);
    }


    /**
     * Find an array containing all points and their
     * corresponding normal end points from the selected indices
     * @param index        - indices of breaking points
     * @param geom         - the indices of each geometry
     * @param igeom        - DynamicIndexedGeometryArray of the whole mesh
     * @param scale        - the ratio of normal vector and vertex
     * @return segment_pts_w_normals   - an array of points
     */
    public Point3d[] findPointCloud(LinkedList index, LinkedList geom, DynamicIndexedGeometryArray[] igeom, double scale)
    {
        // index and geom are parallel lists: entry j names a vertex and the part whose arrays hold
        // it, so one cloud may mix parts of a shape.
        int numIndex = index.size();
        Point3d[] pointArray = new Point3d[numIndex];
        Vector3f[] vectorArray=new Vector3f[numIndex];

        DynamicIndexedGeometryArrayUpdater[] sharpGeometryUpdater = new DynamicIndexedGeometryArrayUpdater[igeom.length];
        float[][] updateCoords = new float[igeom.length][];
        float[][] updateNormals = new float[igeom.length][];

        for (int i = 0; i < igeom.length; i++)
        {
            sharpGeometryUpdater[i] = igeom[i].getGeometryUpdater();
            updateCoords[i] = sharpGeometryUpdater[i].updateCoords;
            updateNormals[i] = sharpGeometryUpdater[i].updateNormals;
        }

        for (int j = 0; j < index.size(); j++)
        {
            int curIndex = (Integer)index.get(j);
            int geomNum = (Integer)geom.get(j);
            pointArray[j] = new Point3d(updateCoords[geomNum][curIndex*3],updateCoords[geomNum][curIndex*3+1],updateCoords[geomNum][curIndex*3+2]);
            vectorArray[j] = new Vector3f(updateNormals[geomNum][curIndex*3],updateNormals[geomNum][curIndex*3+1],updateNormals[geomNum][curIndex*3+2]);
        }

        return getPointsWithNormals(pointArray, vectorArray, scale);
    }


    /**
     * Find an array containing all points and the end points
     * of the given vectors from the selected indices
     * @param index        - indices of breaking points
     * @param vector       - the vector of each point
     * @param geom         - the indices of each geometry
     * @param igeom        - DynamicIndexedGeometryArray of the whole mesh
     * @param scale        - the ratio of vector and vertex
     * @return segment_pts_w_normals   - an array of points
     */
    public Point3d[] findPointCloud(LinkedList index, LinkedList vector, LinkedList geom, DynamicIndexedGeometryArray[] igeom, double scale)
    {
        // Same layout, but each displacement uses the supplied Vector3d instead of the stored
        // normal; vector must be parallel to index and geom.
        int numIndex = index.size();
        Point3d[] pointArray = new Point3d[numIndex];
        Vector3f[] vectorArray = new Vector3f[numIndex];

        DynamicIndexedGeometryArrayUpdater[] sharpGeometryUpdater = new DynamicIndexedGeometryArrayUpdater[igeom.length];
        float[][] updateCoords = new float[igeom.length][];

        for (int i = 0; i < igeom.length; i++)
        {
            sharpGeometryUpdater[i] = igeom[i].getGeometryUpdater();
            updateCoords[i] = sharpGeometryUpdater[i].updateCoords;
        }

        for (int j = 0; j < index.size(); j++)
        {
            int curIndex = (Integer)index.get(j);
            int geomNum = (Integer)geom.get(j);
            pointArray[j] = new Point3d(updateCoords[geomNum][curIndex*3],updateCoords[geomNum][curIndex*3+1],updateCoords[geomNum][curIndex*3+2]);
            vectorArray[j] = new Vector3f((Vector3d)vector.get(j));
        }

        return getPointsWithNormals(pointArray, vectorArray, scale);
    }


    /**
     * Builds an array holding the points followed by the points
     * displaced along their scaled normals
     * @param pts          - points of breaking points
     * @param norms        - normals of breaking points
     * @param scaleNorm    - the ratio of normal vector and vertex
     * @return  the points followed by the normal end points
     */
    public Point3d[] getPointsWithNormals(Point3d[] pts, Vector3f[] norms, double scaleNorm)
    {
        // Assumes pts and norms have equal length; the second half repeats the points, each
        // displaced by scaleNorm times its vector.
        Point3d [] segment_pts_w_normals = new Point3d[pts.length + norms.length];	// "w" --> "with"

        for(int k = 0; k < segment_pts_w_normals.length; k++) {
            if (k < pts.length)
                segment_pts_w_normals[k] = new Point3d( pts[k] );
            else {
                segment_pts_w_normals[k] = new Point3d( pts[k - pts.length] );
                segment_pts_w_normals[k].add( new Point3d( scaleNorm * norms[k - pts.length].x,
                        scaleNorm * norms[k - pts.length].y,
                        scaleNorm * norms[k - pts.length].z ) );
            }
        }
        return segment_pts_w_normals;
    }

    // get the center point of an array
    public Point3d findCenter(Point3d[] array)
    {
        // Plain mean of all entries; an empty array gives NaN from 0 / 0.
        Point3d toReturn = new Point3d(0,0,0);
        for (int i = 0; i < array.length; i++)
        {
            toReturn.x += array[i].x;
            toReturn.y += array[i].y;
            toReturn.z += array[i].z;
        }
        toReturn.x /= array.length;
        toReturn.y /= array.length;
        toReturn.z /= array.length;

        return toReturn;
    }

    // center point of array[start..end], both inclusive
    public Point3d findCenter(Point3d[] array, int start, int end)
    {
        // Both ends are inclusive, so (3, 5) averages three entries.
        Point3d toReturn = new Point3d(0,0,0);
        for (int i = start; i <= end; i++)
        {
            toReturn.x += array[i].x;
            toReturn.y += array[i].y;
            toReturn.z += array[i].z;
        }
        int len = end - start + 1;
        toReturn.x /= len;
        toReturn.y /= len;
        toReturn.z /= len;

        return toReturn;
    }

    // converts a collection of points to an array of points
    public Point3d[] convertArray(Collection l) {
        // Elements must already be Point3d; the points themselves are stored, not copies.
        Point3d[] toReturn = new Point3d[l.size()];
        int current = 0;
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Point3d currentPoint = (Point3d) it.next();
            toReturn[current] = currentPoint;
            current++;
        }
        return toReturn;
    }

    // converts a collection of vertex indices to an array of their points
    public Point3d[] convertArray(Collection l, DynamicIndexedGeometryArray igeom) {
        // Builds new Point3d objects from each index's coordinates in the part's coordinate array,
        // in the collection's iteration order.
        DynamicIndexedGeometryArrayUpdater sharpgeometryUpdater = igeom.getGeometryUpdater();
        float[] updateCoords = sharpgeometryUpdater.updateCoords;
        Point3d[] toReturn = new Point3d[l.size()];
        int current = 0;
        Iterator it = l.iterator();
        while (it.hasNext()) {
            int index = ((Integer) it.next()).intValue();
            toReturn[current] = new Point3d(updateCoords[index*3],updateCoords[index*3+1],updateCoords[index*3+2]);
            current++;
        }
        return toReturn;
    }

    // converts a collection of points to an array of points
    public Point3f[] convertArrayf(Collection l) {
        // Point3f counterpart; elements must be Point3f and are stored as is.
        Point3f[] toReturn = new Point3f[l.size()];
        int current = 0;
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Point3f currentPoint = (Point3f) it.next();
            toReturn[current] = currentPoint;
            current++;
        }
        return toReturn;
    }

    // converts a collection of vectors to an array of vectors
    public Vector3f[] convertVectorArray(Collection l) {
        // Elements must be Vector3f; the references are stored as is.
        Vector3f[] toReturn = new Vector3f[l.size()];
        int current = 0;
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Vector3f currentVector = (Vector3f) it.next();
            toReturn[current] = currentVector;
            current++;
        }
        return toReturn;
    }

    // converts a collection of vertex indices to an array of their normals
    public Vector3f[] convertVectorArray(Collection l, DynamicIndexedGeometryArray igeom) {
        // Normals for the same indices, in the same iteration order as convertArray, so the
        // gradient-weighted fits pair each point with its own normal.
        DynamicIndexedGeometryArrayUpdater sharpgeometryUpdater = igeom.getGeometryUpdater();
        float[] updateNormals = sharpgeometryUpdater.updateNormals;
        Vector3f[] toReturn = new Vector3f[l.size()];
        int current = 0;
        Iterator it = l.iterator();
        while (it.hasNext()) {
            int index = ((Integer) it.next()).intValue();
            toReturn[current] = new Vector3f(updateNormals[index*3],updateNormals[index*3+1],updateNormals[index*3+2]);
            current++;
        }
        return toReturn;
    }


    /**
     * Find the transformation matrix of matching segmentA and segmentB
     * @param segmentA     - an array of points containing a set of points and their normals
     * @param segmentB     - an array of points containing a set of points and their normals
     * @param centerA      - centroid of segmentA
     * @param centerB      - centroid of segmentB
     * @param optVerbose   - true if writing debugging messages
     * @return  1) null  : matching failed (reflection)
     *          2) matrix: rigid transform mapping segmentA onto segmentB
     */
    public Matrix4d matchBreakSegments(Point3d[] segmentA, Point3d[] segmentB, Point3d centerA, Point3d centerB, boolean optVerbose)
    {
        // convert Point3d[] segmentA......and B to Matrix A,B
        Matrix segmentA_Matrix = convertPoint3dArrayToMatrix(segmentA);
        // Rows are points. Row k of A must correspond to row k of B, so both arrays need the same
        // length and pairing.
        Matrix segmentB_Matrix = convertPoint3dArrayToMatrix(segmentB);

        if(optVerbose == true){
            System.out.println("segmentA = ["+segmentA_Matrix+"]"  );
            System.out.println("segmentB = ["+segmentB_Matrix+"]"  );
        }

        Matrix centerA_Matrix = new Matrix(1,3);
        Matrix centerB_Matrix = new Matrix(1,3);
        // move center of A and B to origin
        centerA_Matrix.data[0][0] = centerA.x;
        centerA_Matrix.data[0][1] = centerA.y;
        centerA_Matrix.data[0][2] = centerA.z;

        centerB_Matrix.data[0][0] = centerB.x;
        centerB_Matrix.data[0][1] = centerB.y;
        centerB_Matrix.data[0][2] = centerB.z;

        // Subtracts the given centers rather than recomputing centroids, so a center taken from a
        // subrange still sets the translation and the covariance.
        for (int i=0; i < segmentA_Matrix.getRows(); i++){
            segmentA_Matrix.data[i][0] -= centerA_Matrix.data[0][0];
            segmentA_Matrix.data[i][1] -= centerA_Matrix.data[0][1];
            segmentA_Matrix.data[i][2] -= centerA_Matrix.data[0][2];
        }

        for (int i=0; i < segmentB_Matrix.getRows(); i++){
            segmentB_Matrix.data[i][0] -= centerB_Matrix.data[0][0];
            segmentB_Matrix.data[i][1] -= centerB_Matrix.data[0][1];
            segmentB_Matrix.data[i][2] -= centerB_Matrix.data[0][2];
        }

        // convert center_a to a_column vector
        centerA_Matrix = centerA_Matrix.transpose();
        // convert center_B to a_column vector
        centerB_Matrix = centerB_Matrix.transpose();

        // W = SUM(p_di * (p_mi)T)
        Matrix covarianceAB = Matrix.multiply(segmentB_Matrix.transpose(), segmentA_Matrix);

        if(optVerbose == true){
            System.out.println("covarianceAB=["+covarianceAB+"]"  );
        }
        // compute the svd
        Matrix[] uwt = covarianceAB.MAXsvd();

        //create D to correct for reflections in the matrix factorization
        Matrix D1 = Matrix.Identity(3);

        // D corrects a reflection. With a near-zero third singular value, the sign of det U · det
        // V decides whether to flip the third axis. Otherwise a negative det(U Vᵀ) flips the axis
        // of the smallest singular value.
        if( uwt[1].data[2][2] < 1e-5 ) // close to zero
        {
            if( (uwt[0].determinant() * uwt[2].determinant()) < 0.0 )
            {
                D1.data[2][2] = -1.0;
            }
            else
            {
                System.out.println("Numerical Instability");
            }
        }
        else
        {
            double determinant = Matrix.multiply(uwt[0],uwt[2].transpose()).determinant();

            if( determinant < 0.0 )   //the matrix is reflected
            {
                System.out.println("determinant = "+determinant+"\nV =" + uwt[1]);
                //flip the smallest singular value
                int minIdx = 0;
                int maxIdx = 0;
                for( int i=1; i<uwt[1].getRows(); i++ ) {
                    if( uwt[1].data[i][i] < uwt[1].data[minIdx][minIdx] )
                    {
                        minIdx = i;
                    }
                    if( uwt[1].data[i][i] > uwt[1].data[maxIdx][maxIdx] )
                    {
                        maxIdx = i;
                    }
                }
                D1.data[minIdx][minIdx] = -1.0;
            }
        }
        //form rotation matrix R = U*D1*Transpose(V)
        Matrix R = Matrix.multiply(Matrix.multiply(uwt[0],D1), uwt[2].transpose());

        // A result that still has a negative determinant is rejected with null, and callers then
        // leave the shape in place.
        if( R.determinant() < 0.0 || (Math.abs( R.determinant()-1.0 ) > 1e-5 ) )
        {
            System.out.println("R=["+R+"]");
            if( R.determinant() < 0.0 )
            {
                System.out.println("det(R) = "+R.determinant());
                System.out.println( "Reflection" );
                return null;
            }
        }

        //form translation vector - using the rotation matrix
        Matrix translation = centerB_Matrix.copy();
        // t = cB − R cA, so R a + t carries A's center exactly onto B's.
        translation.sub(Matrix.multiply(R,centerA_Matrix));

        // Put the rotation and the translation in a 4x4 matrix
        Matrix T = new Matrix(4,4);
        for( int i=0; i<R.getRows(); i++) {
            for( int j=0; j<R.getColumns(); j++) {
                T.data[i][j] = R.data[i][j];
            }
        }
        T.data[0][3] = translation.data[0][0];
        T.data[1][3] = translation.data[1][0];
        T.data[2][3] = translation.data[2][0];
        T.data[3][3] = 1.0;

        Matrix4d   toReturn = new Matrix4d();

        // Copies the 4 × 4 matrix row by row into a Matrix4d; a Transform3D built from it applies
        // R and then t.
        for (int i = 0; i < 4; i++)
            toReturn.setRow(i, T.data[i][0],T.data[i][1],T.data[i][2],T.data[i][3]);
        return toReturn;
    }

    /**
     * Converts an array of points to a Matrix.
     * @param points  The points to convert.
     * @return an N x 3 matrix with one point per row.
     */
    public Matrix convertPoint3dArrayToMatrix(Point3d[] points) {
        // N × 3, one point per row, in array order.
        Matrix M = new Matrix(points.length,3);
        for( int i=0; i< points.length; i++ ) {
            M.data[i][0] = points[i].x;
            M.data[i][1] = points[i].y;
            M.data[i][2] = points[i].z;
        }
        return M;
    }


    /**
     * Searches the geometry for repeated normals
     * and applies a slightly randomized 'noise kick'
     * until all normals are unique.
     *
     * @param passedGeom The deforming geometry.
     */
    public void fixRepeatedNormals(DynamicIndexedGeometryArray passedGeom) {
        // Normals are compared by exact float equality through Vector3f in a HashSet. A repeat
        // gets one random component nudged by up to ±0.000005 (0.00001 × (u − 0.5)), is
        // renormalized and is retested until it is new. The first occurrence of each normal is
        // never changed.
        Random noiseSource = new Random();
        float maxValue = 0.00001f;
        HashSet normalsHS = new HashSet();
        IndexedGeometryArray byRefGeometry = passedGeom.getGeometry();
        DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
        float[] updateNormals = geometryUpdater.updateNormals;
        int updateFlags = 0;

        // j increments by three: three floats per normal
        for (int j = 0; j < (passedGeom.numVertices * 3); j += 3) {
            boolean doneflag = false;
            do {
                Vector3f newNorm = new Vector3f(updateNormals[j], updateNormals[j + 1], updateNormals[j + 2]);
                // this will not add the normal if it is already in the set
                if (!normalsHS.add(newNorm)) {
                    updateNormals[j + noiseSource.nextInt(3)] += (maxValue * (noiseSource.nextFloat() - 0.5f));
                    // nativeLength takes the vertex slot j / 3 and multiplies it back by 3.
                    float normlen = nativeLength(updateNormals, (j / 3));
                    updateNormals[j] /= normlen;
                    updateNormals[j + 1] /= normlen;
                    updateNormals[j + 2] /= normlen;

                    updateFlags = DynamicIndexedGeometryArray.UPDATE_NORMALS;
                } else doneflag = true;
            } while (!doneflag);
        }
        byRefGeometry.updateData(geometryUpdater);
    }

    // waits for a line on standard input
    public static void getChar() {
        // Blocks until a line arrives on standard input; any exception is printed and swallowed.
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            br.readLine();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Prints keys and values by pairing the keySet and values arrays at the same position.
     */
    private void printMap(Map printMe) {
        Object[] mapItems = null;
        mapItems = printMe.values().toArray();
        Object[] mapKeys = null;
        mapKeys = printMe.keySet().toArray();
        for (int i = 0; i < mapItems.length; i++) {
            System.out.println("key = {" + mapKeys[i] + "} --> item = {" + mapItems[i] + "}");
        }
    }

    // distance between the two vertices endpt[0] and endpt[1]
    public static float nativeDistance(float[] coords, int[] endpt) {
        // endpt[0] and endpt[1] are vertex numbers, scaled by 3 into the flat x, y, z array.
        // Vertices at (0, 0, 0) and (3, 4, 0) give 5.
        int absIndex0 = endpt[0] * 3;
        int absIndex1 = endpt[1] * 3;
        float length = (float) Math.sqrt((coords[absIndex0] - coords[absIndex1])
                * (coords[absIndex0] - coords[absIndex1])
                + (coords[absIndex0 + 1] - coords[absIndex1 + 1]) * (coords[absIndex0 + 1] - coords[absIndex1 + 1])
                + (coords[absIndex0 + 2] - coords[absIndex1 + 2]) * (coords[absIndex0 + 2] - coords[absIndex1 + 2]));
        return length;
    }

    // length of the 3-vector stored at position endpt
    public static float nativeLength(float[] Array3f, int endpt) {
        // endpt is a vertex slot, not a float offset, so slot 2 reads entries 6 to 8.
        float length = (float) Math.sqrt(Array3f[endpt * 3] * Array3f[endpt * 3]
                + Array3f[endpt * 3 + 1] * Array3f[endpt * 3 + 1] + Array3f[endpt * 3 + 2] * Array3f[endpt * 3 + 2]);
        return length;
    }
}
