/*
 * Provides an interactive editor for one loaded dataset: it wraps each shape of that dataset in a
 * mesh graph, keeps a vertex selection per shape, and builds a tabbed parameter panel whose
 * callbacks run mesh cleanup, curvature painting, tetrahedral layer growth, Markov random field
 * deformation, distance-transform polygonization, segmentation and spherical remeshing. The list
 * dynamicGeometries and the list selectedIndices are parallel, so index i names the same shape in
 * both and in the "Group i" list entries. Results are either written back through each geometry's
 * updater arrays or added to the scene as new datasets or new shapes under modelBG. The
 * interaction mode picked in the panel decides which editing-tool listener
 * addEditingEventListeners installs: sketch input for the MRF data, attractor placement, or vertex
 * selection. growTetrahedra reads the attractor position and the slider-driven strengths and layer
 * distance to place the apex of each grown tetrahedron.
 */
package editing;

import algorithms.ChamferDistanceTransform;
import algorithms.DistanceTransform;
import algorithms.ImplicitPolynomialFit;
import algorithms.MeshAlgorithms;
import algorithms.Tesselator;
import algorithms.VectorDistanceTransform;

import alignment.AlignmentInterface;
import alignment.AxisAlignmentMethods;

import app.RenderFrame;
import app.Renderer;

import assemble.AlignmentTool;

import com.sun.j3d.utils.geometry.Sphere;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.Parameter;
import datastructures.SceneFile;
import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicIndexedPointArray;
import datastructures.j3d.surface.DynamicIndexedTriangleArray;
import datastructures.j3d.surface.DynamicShape3D;

import graph.DefaultMeshGraph;
import graph.GraphFace;
import graph.GraphNode;
import graph.MRFMeshGraph;
import graph.MeshGraph;

import gui.FancyParamDialog;
import gui.FancyParamJPanel;
import gui.floatJScrollBar;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.ImplicitPolynomial;
import math.Matrix;

import mrf.CliquePotential;
import mrf.DataPotential;
import mrf.j3d.DisplacementPotential;
import mrf.j3d.GeometryArrayDatum;
import mrf.j3d.InputDeviceDataGenerator;
import mrf.j3d.IsotropicCurvaturePotential;
import mrf.j3d.Java3DMarkovRandomField;
import mrf.j3d.Java3DOctreeMarkovRandomField;
import mrf.j3d.Point3fDataCliqueGenerator;
import mrf.j3d.Point3fDataOctreeCliqueGenerator;
import mrf.j3d.Point3fDataPotential;
import mrf.j3d.PointDataPotential;
import mrf.j3d.Shape3DDataGenerator;

import segmentation.PaintSegmentation;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
* Interactive surface editing tool: mesh selection and cleanup, tetrahedral layer growth,
* MRF based deformation, distance transform polygonization and MRF segmentation.
*/
public class SharpSurfaceEditor {

    /**
     * Interaction modes chosen by the radio buttons; the value is passed to
     * addEditingEventListeners and compared in the radio callback, so listeners are only
     * re-registered when the mode actually changes.
     */
    private static final int MODE_SKETCH_DATA = 0;
    private static final int MODE_ADD_ATTRACTOR = 1;
    private static final int MODE_SELECTION = 2;
    /**
     * Starting level for the distance-transform slider; the value is a fraction that the
     * polygonize callbacks multiply by half the smallest grid extent.
     */
    private static final float DT_INIT = 0.0f;

    /** The GUI dialog for mesh editing  */
    private FancyParamDialog dialog = null;
    /** The GUI panel for mesh editing  */
    private FancyParamJPanel panelGUI = null;
    
    /**
     * Frame that owns the dataset list and the selection tool; used to register new datasets and
     * look up selected objects.
     */
    private RenderFrame canvasFrame;
	/**
	 * Renderer used to find the edited dataset's groups by index, to read bounds, and to enable or
	 * disable the deformation behavior.
	 */
	private Renderer canvas3D;
    
    // local camera group and transformation data structures
    /** The Java3D branch group for this tool. */
    private BranchGroup editorGroup;
	/** The Java3D transform group containing the edited model. */
	private TransformGroup modelTG;
	/**
	 * Branch group holding the edited shapes. New shapes are added by detaching it from modelTG,
	 * adding the child, and attaching it again.
	 */
	private BranchGroup modelBG;
	/** Current transform of "modelTG". */
	private Transform3D modelTransform;
	/**
	 * Scratch inverse of modelTransform, filled in the attractor listener to bring the tool
	 * position into model coordinates.
	 */
	private Transform3D modelTransformInv;
	
    /**
     * Current mode; starts as sketch mode to match the radio button that is selected first.
     */
    private int currentInteractionMode = MODE_SKETCH_DATA;
    /**
     * One entry per shape, holding either a MeshGraph or a Java3DMarkovRandomField that wraps one;
     * getMeshGraph and getJava3DMarkovRandomField resolve either kind by position.
     */
    private ArrayList dynamicGeometries = new ArrayList();
    /**
     * Per-shape sets of selected vertex indices as Integer objects, kept at the same positions as
     * dynamicGeometries.
     */
    private ArrayList selectedIndices = new ArrayList();
    /**
     * Segment labels produced by the segmentation initialise step; the "same surface" selection
     * and the one-step MRF reduction both read it, and each run replaces it.
     */
    private HashMap segLabels = new HashMap();
    /**
     * Edge length bounds; with the default minimum of 0.5 the maximum is 2.3 × 0.5 = 1.15.
     */
    private float minEdgeLength = 0.5f;
    private float maxEdgeLength = 2.3f * minEdgeLength;
    /**
     * Multiplier for the apex offset in growTetrahedra; 1.0 places the apex one average edge
     * length divided by the square root of three above the face centroid.
     */
    private float layerDistance = 1.0f;
    /**
     * Attractor pull set by its slider in the range -10 to 10; growTetrahedra uses its sign to
     * choose how the offset scales with distance to the attractor.
     */
    private float attractorStrength = 0.0f;
    /**
     * Attractor deflection set by its slider; only values above zero bend apex directions toward
     * the attractor.
     */
    private float attractorDeflectionStrength = 0.0f;
    /**
     * Iso-level fraction for polygonization; 0 selects the zero distance level and 1 selects half
     * the smallest grid extent.
     */
    private float distanceTransformVal = DT_INIT;
    /**
     * Radius of the sphere that marks the attractor in the scene.
     */
    private double sphereRadius = 0.05;
    /**
     * Scene pieces for the attractor marker; attractorBG is attached under modelTG only once an
     * attractor is placed, and attractorPresent records that.
     */
    private BranchGroup attractorBG;
    private TransformGroup attractorTG;
    private Transform3D attractorTransform;
    private Sphere attractorSphere;
    /**
     * Attractor position in the edited model's local coordinates; growTetrahedra measures apex
     * directions and distances from it.
     */
    private Point3f attractorPt;
    private boolean attractorPresent;
    /**
     * Dataset index of the particle object, or Integer.MIN_VALUE until one is chosen;
     * moveAttractorToParticle checks for that value before reading particles.
     */
    private int particleObjectIndex;
    private int editingObjectIndex;
    /**
     * Current particle index stepped by the timestep buttons.
     */
    private int timeStepIndex;
    /**
     * Concatenated vertex positions of the particle dataset, filled by getParticleData.
     */
    private Point3f[] particles = null;
    private JOptionPane myDialog;

	/**
	 * Prefix of the group list labels; the list callback strips it again to recover the shape
	 * index, so both sides must use the same string.
	 */
	private static final String GROUPSTRING = new String("Group ");

    /**
     * Set while MRF minimizer threads have been started, so turning the MRF off knows it must
     * signal them to stop.
     */
    boolean mrfMinimizersRunning = false;
    /**
     * Behavior that applies deformation from the registered MRFs; it is added disabled in the
     * constructor and enabled only while deformation runs.
     */
    DeformationBehavior deformThread = null;
    /**
     * Input-device data source created lazily in sketch mode and shared by every MRF built
     * afterward.
     */
    InputDeviceDataGenerator sketchPad = null;
    // sketchPad-> Point3fDataPotential, MRF -> DisplacementPotential, IsotropicCurvaturePotential
    boolean useMRFOctree = false;
    boolean usePointPotentials = false;
    /**
     * Circumferential and longitudinal division counts for the spherical remesh, each starting at
     * 20 and set by integer scrollbars.
     */
    int CircDiv = 20;
    int LongDiv = 20;


    /**
     * Binds the editor to the dataset at setnum_arg: it finds that dataset's transform and branch
     * groups, turns each shape into a mesh graph, and prepares the detached attractor marker.
     */
    public SharpSurfaceEditor(RenderFrame canvasFrame, Renderer canvas3D, int setnum_arg) {
		this.canvasFrame = canvasFrame;
		this.canvas3D = canvas3D;
		editingObjectIndex = setnum_arg;
		// Marks that no particle dataset has been chosen yet.
		particleObjectIndex = Integer.MIN_VALUE;
		myDialog = new JOptionPane();

		this.editorGroup = new BranchGroup();
		Java3DUtils.setStandardPermissions(editorGroup);

		// mrf potential
		deformThread = new DeformationBehavior();
		// The behavior is added and at once disabled so it does nothing until the "Deform MRF"
		// checkbox turns it on.
		canvas3D.addBehavior(deformThread);
		canvas3D.disableBehavior(deformThread);

		// mesh object
		TransformGroup spinTg = canvas3D.searchTransformTree(setnum_arg);
		modelTG = spinTg;
		modelTransform = new Transform3D();
		modelTransformInv = new Transform3D();
		// Keeps the current model transform; the attractor and selection listeners refresh it
		// before each use.
		modelTG.getTransform(modelTransform);
		modelBG = canvas3D.searchTree(setnum_arg);
		// Collects the shapes of the dataset; the cast below expects each of them to be a
		// DynamicShape3D.
		Vector shapeVector = Renderer.saveGroup(modelBG);
		ArrayList triangleIndices = new ArrayList();
		
		if (shapeVector.size() > 1) System.out.println("Mesh has discrete parts. Each part is considered unconnected for computation.");
		
		// Each shape becomes its own mesh graph, so vertices of separate parts are never joined in
		// later computations.
		for (int i=0; i<shapeVector.size(); i++) {
		    DynamicShape3D object_I = (DynamicShape3D)shapeVector.elementAt(i);
		    GeometryArray geom = (GeometryArray)object_I.getGeometry();
		    // Non-indexed arrays are converted to indexed form because DefaultMeshGraph is built
		    // from an IndexedGeometryArray.
		    if (geom instanceof TriangleArray 
		        || geom instanceof PointArray 
		        || geom instanceof LineArray
		        || geom instanceof QuadArray) {
		         geom = Java3DGeometryUtils.generateIndexedGeometryArray(geom);
		    }
			// Passing true replaces the shape's appearance with the model appearance and adds a
			// matching empty selection set.
			addMeshGraph((IndexedGeometryArray)geom, object_I, true);
		}
		canvas3D.getVirtualUniverse().getView();
		System.out.println("There were " + shapeVector.size() + " shapes contained in this object.");

		// interaction data structure
		attractorBG = new BranchGroup();
		Java3DUtils.setStandardPermissions(attractorBG);
		attractorTG = new TransformGroup();
        Java3DUtils.setStandardPermissions(attractorTG);
	    attractorBG.addChild(attractorTG);
	    attractorTransform = new Transform3D();
	    attractorSphere = new Sphere((float)sphereRadius);
	    attractorPt = new Point3f(0.0f,0.0f,0.0f);
        attractorPresent = false;
        attractorTG.addChild(attractorSphere);
    }
    
    /**
     * Wraps an indexed geometry in a DefaultMeshGraph, registers the shape as a listener of its
     * dynamic geometry, appends it to dynamicGeometries, paints it in shapeColor and appends an
     * empty selection set at the same position.
     */
    public void addMeshGraph(IndexedGeometryArray igeom, DynamicShape3D shapeNode, boolean setAppearance) {
		
		MeshGraph dynamicGraph = new DefaultMeshGraph(igeom);

		DynamicIndexedGeometryArray dynGeometry = dynamicGraph.getGeometry();

		dynGeometry.getGeometry();
		// Registering the shape as listener lets later geometry changes reach the displayed node.
		dynGeometry.addListener(shapeNode);
		this.dynamicGeometries.add(dynamicGraph);
		// set shape appearance to mesh appearance
		if (setAppearance == true) shapeNode.setAppearance(SharpSurfaceEditor.ModelAppearance());
		// Uses the last position because the graph was appended just above.
		resetMeshColor(getGeometry(this.dynamicGeometries.size()-1));
		// A synchronized wrapper makes single calls on the set thread-safe, but iterating over it
		// still needs an outer lock on the set.
		Set selectedSet = Collections.synchronizedSet(new HashSet());
		this.selectedIndices.add(selectedSet);
	}
	
	/**
	 * Builds the lit, double-sided material appearance used for edited meshes, with the ambient,
	 * diffuse, specular, shininess and illumination values named as in Wavefront material files.
	 */
	public static Appearance ModelAppearance() {
	
		Appearance appearance = new Appearance();
		boolean transparent = false;
	
		Material material = new Material();
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
	
		Color3f Ka = new Color3f(0.2f,0.5f,0.8f);
		Color3f Kd = SharpSurfaceEditor.shapeColor;
		Color3f Ks = new Color3f(0.6f,0.6f,0.6f);
		// A shininess of -1 is the "not given" value, so the check further down leaves the
		// material's default shininess in place.
		float Ns = -1.0f;
		float illum = 2.0f;
	
		if (Ka != null)
	    	material.setAmbientColor(Ka);
		if (Kd != null)
	    	material.setDiffuseColor(Kd);
		// With illum equal to 2 the specular colour is set and lighting is enabled; an illum of 1
		// would force black specular and 0 would turn lighting off.
		if (Ks != null && illum != 1.0f)
	    	material.setSpecularColor(Ks);
		else
	    	if (illum==1.0f)
				material.setSpecularColor(0.0f,0.0f,0.0f);
		if (illum >= 1.0f)
	    	material.setLightingEnable(true);
		else
	    	if (illum == 0.0f)
				material.setLightingEnable(false);
		if (Ns != -1.0f)
	    	material.setShininess(Ns);
	
		if (transparent) // is the surface set to be transparent?
	    	appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.3f));
	
		appearance.setMaterial(material);
		
		// Filled polygons with no face culling and flipped back-face normals, so both sides of an
		// open mesh are drawn and lit.
		PolygonAttributes polyattr = new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
		                                                   PolygonAttributes.CULL_NONE, 0.0f, true);

		appearance.setPolygonAttributes(polyattr);

		Java3DUtils.setStandardPermissions(appearance);		
	
		return appearance;
	}
	
    /**
     * Chooses the dynamic wrapper by geometry class; for any indexed geometry other than points or
     * triangles it returns null.
     */
    public DynamicIndexedGeometryArray createDynamicGeometry(IndexedGeometryArray nextGeometry) {

		DynamicIndexedGeometryArray dynGeometry = null;
	
		if (nextGeometry instanceof IndexedPointArray) {
	    	dynGeometry = new DynamicIndexedPointArray((IndexedPointArray)nextGeometry);
		} else if (nextGeometry instanceof IndexedTriangleArray) {
	    	dynGeometry = new DynamicIndexedTriangleArray((IndexedTriangleArray)nextGeometry);
		}
	
		return dynGeometry;
    }

	/**
	 * Returns the live selection set for shape index; callers change it in place.
	 */
	public Collection getSelectedIndices(int index) {
		return (Collection)this.selectedIndices.get(index);
	}

    public DynamicIndexedGeometryArray getGeometry(int index) {
		return getMeshGraph(index).getGeometry();
    }
    
    /**
     * Resolves entry index to its mesh graph: an MRF entry gives its site generator, a plain entry
     * is returned as is, and anything else gives null.
     */
    public MeshGraph getMeshGraph(int index) {
        Object dynamicGeometry = dynamicGeometries.get(index);
        MeshGraph dynamicGraph = null;
        
        if (dynamicGeometry instanceof Java3DMarkovRandomField) {
            dynamicGraph = (MeshGraph)((Java3DMarkovRandomField)dynamicGeometry).getSiteGenerator();
        }
        
        if (dynamicGeometry instanceof MeshGraph) {
            dynamicGraph = (MeshGraph)dynamicGeometry;
        }
        
        return dynamicGraph;
    }
    
    /**
     * Returns the entry as an MRF, or null when MRF mode has not wrapped it; callbacks use the
     * null to skip plain meshes.
     */
    public Java3DMarkovRandomField getJava3DMarkovRandomField(int index) {
        Object dynamicGeometry = dynamicGeometries.get(index);
        
        if (dynamicGeometry instanceof Java3DMarkovRandomField) {
            return (Java3DMarkovRandomField)dynamicGeometry;
        }
        
        return null;
    }

	/**
	 * Base colour for unselected vertices; selection updates and colour resets both restore it.
	 */
	private static Color3f shapeColor = new Color3f(.45f,.5f,.5f); 

	/**
	 * Fills the whole colour buffer of the geometry with shapeColor and pushes it through the
	 * updater, flagging only the colour component as changed.
	 */
	public void resetMeshColor(DynamicIndexedGeometryArray passedGeom) {
		IndexedGeometryArray byRefGeometry = null;
		DynamicIndexedGeometryArrayUpdater geometryUpdater = null;
	
		byRefGeometry = passedGeom.getGeometry();
		geometryUpdater = passedGeom.getGeometryUpdater();
		float[] updateColors = geometryUpdater.updateColors;
	
		geometryUpdater.updateFlags = GeometryArray.COLOR_3;
		// Colours are packed as three floats per vertex, so vertex v occupies entries 3v, 3v+1 and
		// 3v+2.
		for (int j=0; j<updateColors.length; j+=3) {
	    	updateColors[j] = shapeColor.x;
	    	updateColors[j+1] = shapeColor.y;
	    	updateColors[j+2] = shapeColor.z;
		}
	
		byRefGeometry.updateData(geometryUpdater);
    }

	/**
	 * Adds a named group as a new dataset entry: a SceneFile with the frame's current object index
	 * is stored as the group's user data and a menu entry is added to the frame's list.
	 */
	public void addGroupToDatasetList(BranchGroup parentNode, String name)
	{
		String file = name, dir = "(no directory or file)";
		
		SceneFile newfile = new SceneFile(canvasFrame.objectIndex, dir, file);
		
		parentNode.setUserData(newfile);
		JMenu data = new JMenu(file);
		
		canvasFrame.datasetlist.add(data);
		canvasFrame.addnewDataset(data,file);
	}

	/**
	 * Lists the panel widgets in order; addGUIElements consumes these Parameters by position, so
	 * adding, removing or reordering one entry here needs the matching change there.
	 * NEXT_TABBED_PANE entries close the widgets before them into a tab with that title.
	 */
	public Vector getGUIObjectsNameTypes() {
		Vector paramv = new Vector();
	
		paramv.addElement(new Parameter(
	                                   	    // label for operating mode of graphical user interface
	                                   	    "Operating Mode:",
	                                   	    FancyParamJPanel.RADIOBUTTONGROUP));
		paramv.addElement(new Parameter("Selection Size : ",FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new Parameter("Refine Mesh",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Compress Mesh",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Estimate Normals",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Estimate Curvatures",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Integral Method Estimate Curvatures",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Estimate Perfect Polynomial Surface Axis",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Remove Selected Vertices",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Compute Average Edge Length",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Prepare for Save",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Print Graph Info",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Fill Holes",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Remesh / HCI Mode",FancyParamJPanel.NEXT_TABBED_PANE));
		paramv.addElement(new Parameter(
	                                   	    "Select Group",
	                                   	    FancyParamJPanel.LIST));
		paramv.addElement(new Parameter("Select All",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("De-Select All",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Invert Selection",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Select Connected Groups",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Select Connected Same Surface",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Surface Selection",FancyParamJPanel.NEXT_TABBED_PANE));
		paramv.addElement(new Parameter("Attractor Pull Strength : ",FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new Parameter("Attractor Deflective Strength : ",FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new Parameter("Next Layer Distance : ",FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new Parameter("Grow Tetrahedra",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Test Render Deformation",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new Parameter("Previous TimeStep",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Next TimeStep",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Use Selected Object as Particle Data",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Growth Control",FancyParamJPanel.NEXT_TABBED_PANE));
		paramv.addElement(new Parameter("Activate MRF : ",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new Parameter("Deform MRF : ",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new Parameter("Make deformation plastic : ",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Distort Shape : ",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Reset to Frozen Shape : ",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Add MRF Data Source : ",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Deformation Scale :",FancyParamJPanel.STRING_LABELED_SLIDER));
		paramv.addElement(new Parameter("Data Strength :",FancyParamJPanel.STRING_LABELED_SLIDER));
		paramv.addElement(new Parameter("Surface Tension :",FancyParamJPanel.STRING_LABELED_SLIDER));
		paramv.addElement(new Parameter("Isotropic Curvature : ",FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new Parameter("Adaptive Data Variance : ",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new Parameter("Data Distance Sensitivity : ",FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new Parameter("Deformation Control",FancyParamJPanel.NEXT_TABBED_PANE));
		paramv.addElement(new Parameter("Distance Transform Value ",FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new Parameter("Polygonize DT Points using EDT",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Polygonize DT Points using CDT",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Polygonize DT Points using VDT",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Polygonize DT Surface using CDT",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Polygonize DT Surface using VDT",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Distance Transform",FancyParamJPanel.NEXT_TABBED_PANE));
		paramv.addElement(new Parameter("Segmentation MRF Initialize",FancyParamJPanel.CHECKBOX));
		paramv.addElement(new Parameter("Compute MRF Once",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("MRF Segmentation",FancyParamJPanel.NEXT_TABBED_PANE));
		paramv.addElement(new Parameter("Set Origin : ",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Select New Input Device : ",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Tool Configuration",FancyParamJPanel.NEXT_TABBED_PANE));
        paramv.addElement(new Parameter("Circumferential Divisions : ",FancyParamJPanel.INTEGER_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new Parameter("Longitudinal Divisions : ",FancyParamJPanel.INTEGER_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new Parameter("Generate New Mesh : ",FancyParamJPanel.BUTTON));
		paramv.addElement(new Parameter("Game Studio Prep",FancyParamJPanel.NEXT_TABBED_PANE));

		return paramv;
    }

	/**
	 * Creates every widget and its callback, taking the Parameter for each from paramv in the
	 * order built by getGUIObjectsNameTypes; callbacks loop over all shapes and act on each
	 * shape's own selection.
	 */
	public void addGUIElements(FancyParamJPanel panelGUI, Vector paramv) {
		
		// Running position in paramv; each add call takes one Parameter, and tab separators also
		// take one.
		int paramidx = 0;
		String[] radiobutton_params1 = {"Sketch Data", "Add Attractor", "Make Selections"};
		int radioselectedbutton1 = 0;
		// Switching mode reinstalls the tool listeners; selection mode also shows the tool's
		// selection object, while the other two modes remove it.
		ActionListener radiobutton_callback1 = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				AlignmentTool tool = canvasFrame.getSelectionTool();
				if (e.getActionCommand().equals("Sketch Data") && currentInteractionMode != MODE_SKETCH_DATA) {
	    	    	currentInteractionMode = MODE_SKETCH_DATA;
	        	    if (tool != null) {
	            		addEditingEventListeners(tool, currentInteractionMode);
	            		tool.removeSelectionObject();
	        	    }
				}
				if (e.getActionCommand().equals("Make Selections") && currentInteractionMode != MODE_SELECTION) {
	    	    	currentInteractionMode = MODE_SELECTION;
	        	    if (tool != null) {
	            		addEditingEventListeners(tool, currentInteractionMode);
	            		tool.addSelectionObject();
	        	    }
				}
				if (e.getActionCommand().equals("Add Attractor") && currentInteractionMode != MODE_ADD_ATTRACTOR) {
	    	    	currentInteractionMode = MODE_ADD_ATTRACTOR;
	        	    if (tool != null) {
	            		addEditingEventListeners(tool, MODE_ADD_ATTRACTOR);
	            		tool.removeSelectionObject();
	        	    }
				}
	    	}
		};
		panelGUI.addRadioButton(radiobutton_params1,
	                    radioselectedbutton1,
	                    radiobutton_callback1,
	                    (Parameter) paramv.elementAt(paramidx++));
		
		// Rescales the selection tool's bounds to the scrollbar value when a tool exists.
		float[] floatscrollbar_params1 =  {0.0f,0.5f,1.0f,0.0f};
		AdjustmentListener floatscrollbar_callback1 = new AdjustmentListener() {
	    	public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
				AlignmentTool tool = canvasFrame.getSelectionTool();
				if (tool != null) tool.rescaleSelectionBounds(
                        	    new Float(adjustable.getFloatValue()));
	    	}
		};
		panelGUI.addFloatNumericScrollbar(floatscrollbar_params1,
	                              floatscrollbar_callback1,
	                              (Parameter) paramv.elementAt(paramidx++));
	
		
		String button_paramRefineMesh =  new String("Refine Mesh");
		// Refines each shape around its selection, then compacts the index and vertex arrays so
		// removed or moved entries leave no gaps.
		ActionListener button_callbackRefineMesh = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int i=0; i<dynamicGeometries.size(); i++) {
					getMeshGraph(i).refineMesh(getSelectedIndices(i));
					getMeshGraph(i).compressIndices();
					getMeshGraph(i).compressVertices(getSelectedIndices(i));
				}
	    	}
		};
		panelGUI.addButton(button_paramRefineMesh,
	                   button_callbackRefineMesh,
	                   (Parameter) paramv.elementAt(paramidx++));           
		
		
		String button_paramCompressMesh =  new String("Compress Mesh");

		// The Compress Mesh button shows an image read from a fixed file path in place of a text
		// label.
		Icon button_iconCompressMesh = new ImageIcon("/work/someuser/cvs/src/ShaRP/compressmesh.jpeg");
	
		String button_compress_mesh_param =  new String("Compress Mesh");
		ActionListener button_compress_mesh_callback = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int i=0; i<dynamicGeometries.size(); i++) {
					getMeshGraph(i).compressMesh(getSelectedIndices(i));
					getMeshGraph(i).compressIndices();
					getMeshGraph(i).compressVertices(getSelectedIndices(i));
				}
	    	}
		};
		panelGUI.addButton(button_iconCompressMesh,
	                   button_compress_mesh_callback,
	                   (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_param2a =  new String("Estimate Normals");
		ActionListener button_callback2a = new ActionListener() {
	    	// Asks each mesh graph to estimate vertex normals for its selected vertices.
	    	public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
		    		getMeshGraph(i).estimateNormals(getSelectedIndices(i));
				}
	    	}
		};
		panelGUI.addButton(button_param2a,
	                   button_callback2a,
	                   (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_param2c =  new String("Estimate Curvatures");
		// Only triangle geometries with a selection are painted; the neighbourhood size is twelve
		// average edge lengths, so an average edge of 0.5 gives a radius of 6.0.
		ActionListener button_callback2c = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
				    Collection dynSelectedIndices = getSelectedIndices(i);
					if (dynSelectedIndices.size() > 0) {
						DynamicIndexedGeometryArray dynGeometry = getGeometry(i);
						if (dynGeometry instanceof DynamicIndexedTriangleArray) {
		    				float avgEdgeLength = getMeshGraph(i).computeAverageEdgeLength();
		    				((DynamicIndexedTriangleArray)dynGeometry).paintCurvatures(getMeshGraph(i),dynSelectedIndices,12.0f * avgEdgeLength);
						}
				    }
				}
	    	}
		};
		panelGUI.addButton(button_param2c,
	                   button_callback2c,
	                   (Parameter) paramv.elementAt(paramidx++));	
		
		
		String button_ecIntegral =  new String("Integral Method Estimate Curvatures");
		// Paints curvature with the integral method for every shape whose selection is not empty.
		ActionListener button_callback_ecIntegral = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
			    	Collection dynSelectedIndices = getSelectedIndices(i);
					if (dynSelectedIndices.size() > 0) {
				    	DynamicIndexedGeometryArray dynGeometry = getGeometry(i);
				    	((DynamicIndexedTriangleArray)dynGeometry).paintUnifiedCurvatures(getMeshGraph(i),dynSelectedIndices);
				    }
				}
	    	}
		};
		panelGUI.addButton(button_ecIntegral,
	                   button_callback_ecIntegral,
					   (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_param_eppsa =  new String("Estimate Perfect Polynomial Surface Axis");
		// Fits a quadric to each shape's points and normals, tessellates the fit as a new dataset,
		// and attaches its three axes as coloured cylinders.
		ActionListener button_callback_eppsa = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				int m = dynamicGeometries.size();
				for (int i=0; i<m; i++) {
		    		DynamicIndexedGeometryArray dynigeom = getMeshGraph(i).getGeometry();
		    		IndexedGeometryArray igeom = dynigeom.getGeometry();
		    		Point3d[] igeom_pts = new Point3d[igeom.getVertexCount()];
		    		Vector3f[] igeom_norms = new Vector3f[igeom_pts.length];
		    		for (int j=0; j<igeom.getVertexCount(); j++) {
						igeom_pts[j] = new Point3d();
						igeom_norms[j] = new Vector3f();
		    		}
		    		// Points and normals are read together, so igeom_pts[j] and igeom_norms[j]
		    		// describe the same vertex.
		    		Java3DGeometryUtils.universalGetCoordinates(igeom_pts, igeom_norms, igeom);
		    		// Degree 2 makes the fit a quadric, which quadricToStandardPosition below can
		    		// reduce to a centre and three axes.
		    		int degree = 2;
						Matrix dataMatrix = Java3DUtils.convertTuple3dArrayToMatrix(igeom_pts);
						Matrix normalsMatrix = Java3DUtils.convertTuple3fArrayToMatrix(igeom_norms);
						ImplicitPolynomialFit ipFitter = new ImplicitPolynomialFit();
						ImplicitPolynomial ipFunc = ipFitter.gradientOneFit(dataMatrix, normalsMatrix, degree);
						// Centre and axes come back as 4 by 1 column matrices; only the first
						// three rows are read as x, y and z.
						Matrix ctr_pt = new Matrix(4,1);
						Matrix[] axis_vecs = new Matrix[3];
						for (int mm = 0; mm<3; mm++) {
						    axis_vecs[mm] = new Matrix(4,1);
						}
						ipFunc.quadricToStandardPosition(ctr_pt,axis_vecs);
						Point3d pointOnLine = new Point3d(ctr_pt.data[0][0],ctr_pt.data[1][0],ctr_pt.data[2][0]);
						Vector3d lineDirection1 = new Vector3d(axis_vecs[0].data[0][0],axis_vecs[0].data[1][0],axis_vecs[0].data[2][0]);
						Vector3d lineDirection2 = new Vector3d(axis_vecs[1].data[0][0],axis_vecs[1].data[1][0],axis_vecs[1].data[2][0]);
						Vector3d lineDirection3 = new Vector3d(axis_vecs[2].data[0][0],axis_vecs[2].data[1][0],axis_vecs[2].data[2][0]);
						System.out.println("Test ImplicitPolynomial Class 2 done.");
						BranchGroup bg;
						String filename, dir;
						dir = canvas3D.getDirectory(editingObjectIndex);
						filename = canvas3D.getFilename(editingObjectIndex);
		    			bg = canvas3D.searchTree(editingObjectIndex);
						Point3d MaxXYZ = canvas3D.getMaxXYZ(bg);
	     				Point3d MinXYZ = canvas3D.getMinXYZ(bg);
						// The bounding box is widened to include the fitted centre, so the
						// tessellated surface covers the region around the axes.
						if (MaxXYZ.x < pointOnLine.x) MaxXYZ.x = pointOnLine.x;
						if (MaxXYZ.y < pointOnLine.y) MaxXYZ.y = pointOnLine.y;
						if (MaxXYZ.z < pointOnLine.z) MaxXYZ.z = pointOnLine.z;
						if (MinXYZ.x > pointOnLine.x) MinXYZ.x = pointOnLine.x;
						if (MinXYZ.y > pointOnLine.y) MinXYZ.y = pointOnLine.y;
						if (MinXYZ.z > pointOnLine.z) MinXYZ.z = pointOnLine.z;
		    			Point3d dataCenterXYZ = canvas3D.getDataCenterXYZ(bg);
		    			// Cube size is the sum of the three box extents divided by 25; extents of
		    			// 10, 10 and 5 give a cube size of 1.
		    			double cubesize =   (MaxXYZ.x - MinXYZ.x + MaxXYZ.y - MinXYZ.y + MaxXYZ.z - MinXYZ.z)/25.0d;
		    			double tolerance = 0.1d;
						String newsetname = canvas3D.getFilename(editingObjectIndex) + " - Gradient1 fit";
						double[] coeffs = ipFunc.getCoefficients();
		    			// Tessellates the fitted polynomial over the widened box; the result
		    			// becomes a new dataset with " - Gradient1 fit" appended to the file name.
		    			BranchGroup parentNode = Renderer.TesselateIP(editingObjectIndex, degree, coeffs, cubesize, tolerance, MinXYZ, MaxXYZ, dataCenterXYZ, false);
		    			canvasFrame.addDataSet(canvas3D.getDirectory(editingObjectIndex), newsetname, newsetname, parentNode);
						// Now add the axes that we just computed to the IP fit.  Start by creating 3 colored cylinders equal to the axes we computed.
						Color3f cylinder_color1 = AlignmentInterface.assignSherdColor3f(editingObjectIndex);
						Color3f cylinder_color2 = AlignmentInterface.assignSherdColor3f(editingObjectIndex + 1);
						Color3f cylinder_color3 = AlignmentInterface.assignSherdColor3f(editingObjectIndex + 2);
						BranchGroup cylinderBG1 = AxisAlignmentMethods.generateCylinder(AxisAlignmentMethods.CYLINDER_RADIUS,AxisAlignmentMethods.CYLINDER_HEIGHT,pointOnLine,lineDirection1,cylinder_color1);
						BranchGroup cylinderBG2 = AxisAlignmentMethods.generateCylinder(AxisAlignmentMethods.CYLINDER_RADIUS,AxisAlignmentMethods.CYLINDER_HEIGHT,pointOnLine,lineDirection2,cylinder_color2);
						BranchGroup cylinderBG3 = AxisAlignmentMethods.generateCylinder(AxisAlignmentMethods.CYLINDER_RADIUS,AxisAlignmentMethods.CYLINDER_HEIGHT,pointOnLine,lineDirection3,cylinder_color3);
						// The axes are attached with the dataset's viewing normalization factor,
						// so they line up with the normalized surface.
						double normf = canvas3D.getViewingNormalizationFactor(editingObjectIndex);
						AxisAlignmentMethods.attachSherdAxis(cylinderBG1,parentNode,normf);
						AxisAlignmentMethods.attachSherdAxis(cylinderBG2,parentNode,normf);
						AxisAlignmentMethods.attachSherdAxis(cylinderBG3,parentNode,normf);
				}
	    	}
		};
		panelGUI.addButton(button_param_eppsa,
	                   button_callback_eppsa,
					   (Parameter) paramv.elementAt(paramidx++));
		
		String button_param4 =  new String("Remove Selected Vertices");
		// Removes the selected vertices from every shape and compacts its arrays.
		ActionListener button_callback4 = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// The deformation behavior is off while vertices are removed and is turned back on
            	// when every shape is done.
            	canvas3D.disableBehavior(deformThread);
                for (int i=0; i<dynamicGeometries.size(); i++) {
					getMeshGraph(i).removeVertices(getSelectedIndices(i));
					getMeshGraph(i).compressIndices();
					getMeshGraph(i).compressVertices(getSelectedIndices(i));
				}
				canvas3D.enableBehavior(deformThread);
            }
		};
		panelGUI.addButton(button_param4,
	                   button_callback4,
					   (Parameter) paramv.elementAt(paramidx++));
		
		String button_param5a =  new String("Selected Average Edge Length");
		// Computes the average edge length of each shape's selected region.
		ActionListener button_callback5a = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
		    		getMeshGraph(i).computeAverageEdgeLength(getSelectedIndices(i));
				}
	    	}
		};
		panelGUI.addButton(button_param5a,
	                   button_callback5a,
	                   (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_param6 =  new String("Prepare for Save");
		// Jitters repeated normals and coordinates of every shape whose faces have more than one
		// vertex, which leaves point sets alone.
		ActionListener button_callback6 = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				Vector shapeVector = Renderer.saveGroup(modelBG);
				for (int i=0; i<shapeVector.size(); i++) {
		    		Shape3D object_I = (Shape3D)shapeVector.elementAt(i);
		    		// Shape i of the branch group is matched to dynamicGeometries entry i.
		    		if (getGeometry(i).vertsPerFace > 1) {
						fixRepeatedNormals(getGeometry(i));
		    		}
				}
		    	}
		};
		panelGUI.addButton(button_param6,
	                   button_callback6,
					   (Parameter) paramv.elementAt(paramidx++));
		
		String button_param2b =  new String("Print graph Info");
		ActionListener button_callback2b = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
		    		getMeshGraph(i).printGraphInfo(getSelectedIndices(i));
				}
	    	}
		};
		panelGUI.addButton(button_param2b,
	                   button_callback2b,
					   (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_param3 =  new String("Fill Holes");
		// Fills holes bordered by the selection, drawing new parts in the selection colour and the
		// rest in shapeColor.
		ActionListener button_callback3 = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
		    		getMeshGraph(i).fillHoles(getSelectedIndices(i), AlignmentTool.selectedVertexColor, SharpSurfaceEditor.shapeColor);
				}
	    	}
		};
		panelGUI.addButton(button_param3,
	                   button_callback3,
					   (Parameter) paramv.elementAt(paramidx++));
		
		String[] listboxData = null;
		ListSelectionListener list_callback = null;
		
		// Closes the widgets added so far into the first tab.
		panelGUI.addTabbedPane((Parameter) paramv.elementAt(paramidx++));
		
		
		// One "Group i" label per shape present when the panel is built; addToTriangleGroupList
		// appends labels later.
		listboxData = new String[dynamicGeometries.size()];
		for (int i=0; i<listboxData.length; i++) {
		    listboxData[i] = new String(GROUPSTRING+i);
		}
		
		// Selects all vertices of every group picked in the list and clears the selection of every
		// other shape, then recolours each shape.
		list_callback = new ListSelectionListener() {
	    	public void valueChanged(ListSelectionEvent e) {
				// Waits until the user finishes the selection gesture so a drag does not run the
				// selection repeatedly.
				if (e.getValueIsAdjusting())
		    		return;
				JList list = (JList)e.getSource();
				Object[] selectedGroupStrings = list.getSelectedValues();
				Set childIndices = new HashSet();
				for (int i=0; i<selectedGroupStrings.length; i++) {
		    		String thisGroupString = selectedGroupStrings[i].toString();
		    		// Stripping the prefix from "Group 3" leaves "3", which parses to shape index
		    		// 3.
		    		thisGroupString = thisGroupString.replaceAll(GROUPSTRING,"");
		    		Integer childIndex = new Integer(Integer.parseInt(thisGroupString));
		    		childIndices.add(childIndex);
				}
				for (int i=0; i<dynamicGeometries.size(); i++) {
		    		if (childIndices.contains(new Integer(i))) {
						selectAllVertices(getMeshGraph(i), getSelectedIndices(i));
		    		} else {
						getSelectedIndices(i).clear();
		   	 		}
		    		getGeometry(i).updateSelection(getSelectedIndices(i), AlignmentTool.selectedVertexColor, SharpSurfaceEditor.shapeColor);
				}
	    	}
		};
		panelGUI.addList(listboxData,
	                 -1,
	                 2,
	                 list_callback,
	                 (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_param2 =  new String("Select All");
		// Selects every vertex of every shape and recolours them.
		ActionListener button_callback2 = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
		    		selectAllVertices(getMeshGraph(i), getSelectedIndices(i));
					getGeometry(i).updateSelection(getSelectedIndices(i), AlignmentTool.selectedVertexColor, SharpSurfaceEditor.shapeColor);
		    	}
	        }
		};
		panelGUI.addButton(button_param2,
	                   button_callback2,
					   (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_param1 =  new String("De-Select All");
		// Clears every selection and restores the base colour.
		ActionListener button_callback1 = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
		    		getSelectedIndices(i).clear();
		    		getGeometry(i).updateSelection(getSelectedIndices(i), AlignmentTool.selectedVertexColor, SharpSurfaceEditor.shapeColor);
		    	}
	        }
		};
		panelGUI.addButton(button_param1,
	                   button_callback1,
					   (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_param1a =  new String("Invert Selection");
		// Builds the full index set of each shape and lets the geometry swap selected and
		// unselected vertices.
		ActionListener button_callback1a = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
		    		Collection allIndexSet = new ArrayList();
		    		selectAllVertices(getMeshGraph(i), allIndexSet);
		    		getGeometry(i).invertSelectedVertices(getSelectedIndices(i), allIndexSet);
				}
	    	}
		};
		panelGUI.addButton(button_param1a,
	                   button_callback1a,
					   (Parameter) paramv.elementAt(paramidx++));
		
		String button_param1b =  new String("Select Connected Groups");
		// Grows each selection to the vertices connected to it.
		ActionListener button_callback1b = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
		    		getMeshGraph(i).selectConnectedVertices(getSelectedIndices(i),AlignmentTool.selectedVertexColor);
				}
	    	}
		};
		panelGUI.addButton(button_param1b,
	                   button_callback1b,
	                   (Parameter) paramv.elementAt(paramidx++));
		
		String button_param1c =  new String("Select Connected Same Surface");
		// Grows each selection across connected vertices that share a segment label from
		// segLabels.
		ActionListener button_callback1c = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
		    		getMeshGraph(i).selectConnectedSameSurface(getSelectedIndices(i),AlignmentTool.selectedVertexColor,segLabels);
				}
	    	}
		};
		panelGUI.addButton(button_param1c,
	                   button_callback1c,
	                   (Parameter) paramv.elementAt(paramidx++));
		
		panelGUI.addTabbedPane((Parameter) paramv.elementAt(paramidx++));
		
		  
		// Pull strength from -10 to 10, read by growTetrahedra.
		float[] floatscrollbar_params4 =  {-10.0f,0.0f,10.0f,0.0f};
		AdjustmentListener floatscrollbar_callback4 = new AdjustmentListener() {
	    	public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
				attractorStrength = (new Float(adjustable.getFloatValue())).floatValue();
	    	}
		};
		panelGUI.addFloatNumericScrollbar(floatscrollbar_params4,
	                          floatscrollbar_callback4,
	                          (Parameter) paramv.elementAt(paramidx++));
		
		
		// Deflection strength from 0 to 10, read by growTetrahedra.
		float[] floatscrollbar_params4a =  {0.0f,0.0f,10.0f,0.0f};
		AdjustmentListener floatscrollbar_callback4a = new AdjustmentListener() {
	    	public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
				attractorDeflectionStrength = (new Float(adjustable.getFloatValue())).floatValue();
	    	}
		};
		panelGUI.addFloatNumericScrollbar(floatscrollbar_params4a,
	                          floatscrollbar_callback4a,
	                          (Parameter) paramv.elementAt(paramidx++));
		
		  
		// Layer distance from 0 to 3; growTetrahedra multiplies the apex offset by it.
		float[] floatscrollbar_params5 =  {0.0f,1.0f,3.0f,0.0f};
		AdjustmentListener floatscrollbar_callback5 = new AdjustmentListener() {
	    	public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
				layerDistance = new Float(adjustable.getFloatValue()).floatValue();
	    	}
		};
		panelGUI.addFloatNumericScrollbar(floatscrollbar_params5,
	                          floatscrollbar_callback5,
	                          (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_param3a =  new String("Grow Tetrahedra");
		// Grows tetrahedra on each shape's selection. Shapes appended during the loop start with
		// empty selections, so growTetrahedra returns at once for them.
		ActionListener button_callback3a = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
		    		System.out.println("dynamicGeometries[" + i + "] calling growTetrahedra()");
					growTetrahedra(getGeometry(i),getMeshGraph(i),getSelectedIndices(i),false);
		    	}
				// Clears every selection so the next step starts from the newly grown shape only.
				for (int i=0; i<dynamicGeometries.size(); i++) {
		    		getSelectedIndices(i).clear();
		    		getGeometry(i).updateSelection(getSelectedIndices(i), AlignmentTool.selectedVertexColor, SharpSurfaceEditor.shapeColor);
		    	}
				// The last shape is the apex layer added by the last growTetrahedra call; all of
				// its vertices are selected so another growth can start from it.
				int newShapeIndex = dynamicGeometries.size() - 1;
		    	selectAllVertices(getMeshGraph(newShapeIndex), getSelectedIndices(newShapeIndex));
		    	getGeometry(newShapeIndex).updateSelection(getSelectedIndices(newShapeIndex), AlignmentTool.selectedVertexColor, SharpSurfaceEditor.shapeColor);
		    	int[] indices = {editingObjectIndex};
		    	// Shows the edited dataset as wireframe so the grown layers can be seen through
		    	// the surface.
		    	canvas3D.setPolygonAttributes(PolygonAttributes.POLYGON_LINE, indices);
	    	}
		};
		panelGUI.addButton(button_param3a,
	                   button_callback3a,
	                   (Parameter) paramv.elementAt(paramidx++));
		
		
		String checkbox_param3e = new String("Render (on/off)");
		boolean checkbox_initialstate3e = false;
		// When checked, runs growth in test mode, which adds only a point set of apexes; when
		// unchecked, it removes point shapes from modelBG again.
		ItemListener checkbox_callback3e = new ItemListener() {
	    	public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {

		    		for (int i=0; i<dynamicGeometries.size(); i++) {
						System.out.println("dynamicGeometries[" + i + "] calling growTetrahedra()");
						growTetrahedra(getGeometry(i),getMeshGraph(i),getSelectedIndices(i),true);
		    		}
				} else {
					
					// delete points
					
					Enumeration eVals = modelBG.getAllChildren();
		
					// Each point shape found is taken out and the last entries of both parallel
					// lists are dropped, which assumes the point shapes were the most recently
					// added ones.
					while(eVals.hasMoreElements()) {
						
						Node sceneNode = (Node)eVals.nextElement();
		
						if (sceneNode instanceof DynamicShape3D) {
					
							Shape3D modelShape = (Shape3D)sceneNode;
							Geometry geom = modelShape.getGeometry();
					
							if (geom instanceof PointArray
						    || geom instanceof IndexedPointArray) {
						    
								// The group is detached before removing the child and then
								// attached again under modelTG.
								modelBG.detach();
									
								modelBG.removeChild(sceneNode);
					    		modelTG.addChild(modelBG);
					    		
					    		dynamicGeometries.remove(dynamicGeometries.size()-1);
					    		selectedIndices.remove(selectedIndices.size()-1);
							}
						}
					}
				}
	    	}
		};
		panelGUI.addCheckbox(checkbox_param3e,
	                     checkbox_initialstate3e,
	                     checkbox_callback3e,
	                     (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_param3c =  new String("Previous Timestep");
		// Steps the attractor to the previous particle.
		ActionListener button_callback3c = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				previousTimeStep();
	    	}
		};
		panelGUI.addButton(button_param3c,
	                   button_callback3c,
	                   (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_param3b =  new String("Next Timestep");
		// Steps the attractor to the next particle.
		ActionListener button_callback3b = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				nextTimeStep();
	    	}
		};
		panelGUI.addButton(button_param3b,
	                   button_callback3b,
	                   (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_param3d =  new String("Use selected object as particle data");
		// Loads the first selected object as particle data and puts the attractor on its first
		// particle.
		ActionListener button_callback3d = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
				int selectedObjects[] = canvasFrame.getSelectedObjectIndices();
		    	if (selectedObjects.length > 0) {
					particleObjectIndex = selectedObjects[0];
					getParticleData(particleObjectIndex);
					// Starting at -1 means the increment in nextTimeStep lands on particle 0.
					timeStepIndex = -1;
					nextTimeStep();
		    	}
	    	}
		};
		panelGUI.addButton(button_param3d,
	                   button_callback3d,
	                   (Parameter) paramv.elementAt(paramidx++));
	
		panelGUI.addTabbedPane((Parameter) paramv.elementAt(paramidx++));
		
		
		String checkbox_param4 = new String("Activate MRF (on/off)");
		boolean checkbox_initialstate4 = false;
		// When checked, wraps each mesh graph in a Markov random field over its selected sites;
		// when unchecked, stops any minimizers and swaps each MRF back for a plain mesh graph.
		ItemListener checkbox_callback4 = new ItemListener() {
	    	public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
				    for (int i=0; i<dynamicGeometries.size(); i++) {
				    
				    	// The entry is removed and later reinserted at the same position, so the
				    	// pairing with selectedIndices and the group labels is kept.
				    	MeshGraph oldMeshGraph = (MeshGraph)dynamicGeometries.remove(i);
						MRFMeshGraph mrfGraph = new MRFMeshGraph(oldMeshGraph.getGeometry().getGeometry());
						// Copying the listener lists means the displayed shape keeps receiving
						// updates from the new graph and its geometry; the capacity event below
						// then announces the replaced buffers.
						mrfGraph.listenerList = oldMeshGraph.listenerList;
						DynamicIndexedGeometryArray dynGeom = mrfGraph.getGeometry();
						dynGeom.listenerList = oldMeshGraph.getGeometry().listenerList;
						dynGeom.fireGeometryCapacityChangedEvent();
				    
				    	Java3DMarkovRandomField newMRF;
				    	Java3DOctreeMarkovRandomField newMRFOctree = null;
				    	// The octree variant keeps an octree that data clique generators below can
				    	// use.
				    	if (!useMRFOctree) {
							newMRF = new Java3DMarkovRandomField(mrfGraph);
				    	} else {
							newMRFOctree = new Java3DOctreeMarkovRandomField(mrfGraph);
							newMRF = newMRFOctree;
				    	}
						Collection selectedSites = getSelectedIndices(i);
						// Only the selected vertices become MRF sites.
						newMRF.getSiteGenerator().setSiteSelection(selectedSites);
				    	// The mesh graph is also a clique generator, giving the neighbour cliques
				    	// between sites.
				    	newMRF.addCliqueGenerator(mrfGraph);
				    	newMRF.setName("MRF " + i);
				    	// If sketch input already exists, it becomes a data source for this MRF,
				    	// with potential names ending in " sketch data." that the strength slider
				    	// later addresses.
				    	if (sketchPad != null) {
							newMRF.addDataGenerator(sketchPad);
							if (usePointPotentials) {
				    			Point3fDataCliqueGenerator dataCliqueGenerator = null;
				    			Point3fDataOctreeCliqueGenerator dataOctreeCliqueGenerator = null;
				    			if (!useMRFOctree) {
									dataCliqueGenerator = new Point3fDataCliqueGenerator(sketchPad);
				    			} else {
									dataOctreeCliqueGenerator = new Point3fDataOctreeCliqueGenerator(newMRFOctree.getOctree(),sketchPad);
									// In octree mode the clique generator listens to the sketch
									// source so new data points reach it.
									sketchPad.addDataListener(dataOctreeCliqueGenerator);
									dataCliqueGenerator = dataOctreeCliqueGenerator;
				    			}
				    			CliquePotential dataPotential = new Point3fDataPotential(newMRF.getName() + " sketch data.", dataCliqueGenerator);
				    			dataCliqueGenerator.addCliquePotential(dataPotential);
				    			newMRF.addCliqueGenerator(dataCliqueGenerator);
							} else {
				    			DataPotential ptDataPotential = new PointDataPotential(newMRF.getName() + " sketch data.", sketchPad);
								sketchPad.addDataPotential(ptDataPotential);
							}
				    	}
						dynamicGeometries.add(i, newMRF);
				    }
				} else {
				    // Minimizer threads are told to stop through their sigSTOP flag before the
				    // MRFs are replaced.
				    if (mrfMinimizersRunning) {
				    	for (int i=0; i<dynamicGeometries.size(); i++) {
				    		Java3DMarkovRandomField mrf1 = getJava3DMarkovRandomField(i);
				    		if (mrf1 != null) mrf1.sigSTOP = true;
				    		mrfMinimizersRunning = false;
				    	}
					}
					canvas3D.disableBehavior(deformThread);
				    for (int i=0; i<dynamicGeometries.size(); i++) {
				    	// Entries that are not MRFs are left as they are.
				    	if (!(dynamicGeometries.get(i) instanceof Java3DMarkovRandomField)) continue;
				    	// Get old meshgraph from mrf
				    	MeshGraph oldMeshGraph = getMeshGraph(i);
				    	Java3DMarkovRandomField oldMRF = (Java3DMarkovRandomField)dynamicGeometries.remove(i);
				    	// A new plain graph is built on the same underlying geometry, so the
				    	// current deformed positions are kept.
				    	DefaultMeshGraph newMeshGraph = new DefaultMeshGraph(oldMeshGraph.getGeometry().getGeometry());
				    	
				    	newMeshGraph.listenerList = oldMeshGraph.listenerList;
				    	
						DynamicIndexedGeometryArray dynGeom = newMeshGraph.getGeometry();
						dynGeom.listenerList = oldMeshGraph.getGeometry().listenerList;
						dynGeom.fireGeometryCapacityChangedEvent();
				    	
				    	dynamicGeometries.add(i, newMeshGraph);
				    	// Destroy mrf and re-add old mesh graph. 
				    }
				}
	    	}
		};
		panelGUI.addCheckbox(checkbox_param4,
        	             checkbox_initialstate4,
                	     checkbox_callback4,
	                     (Parameter) paramv.elementAt(paramidx++));
		
		String checkbox_paramMinimizeMRF = new String("Deform MRF (on/off)");
		boolean checkbox_initialstateMinimizeMRF = false;
		// When checked, registers the MRFs with the deformation behavior and starts a minimizer
		// thread for each; when unchecked, signals the threads to stop and unregisters them.
		ItemListener checkbox_callbackMinimizeMRF = new ItemListener() {
		    public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
				    boolean runOnce = false;
				    // The behavior is disabled while generators are added and enabled once every
				    // minimizer has started.
				    canvas3D.disableBehavior(deformThread);
				    for (int i=0; i<dynamicGeometries.size(); i++) {
						Java3DMarkovRandomField mrf1 = getJava3DMarkovRandomField(i);
						deformThread.addDeformationGenerator(mrf1);
						if (mrf1 != null) {
						    // The data selection is reset only on the first MRF found.
						    if (!runOnce) {
						    	mrf1.resetDataSelection();
						    	runOnce = true;
						    }
						    mrf1.startThreadMinimizer();
						    mrfMinimizersRunning = true;
						}
					}
					canvas3D.enableBehavior(deformThread);
				} else {
				    for (int i=0; i<dynamicGeometries.size(); i++) {
						Java3DMarkovRandomField mrf1 = getJava3DMarkovRandomField(i);
						if (mrf1 != null) {
						    mrf1.sigSTOP = true;
						}
						mrfMinimizersRunning = false;
					}
					// Generators are unregistered once every thread has been signalled.
					deformThread.removeDeformationGenerators();
				}
	    	}
		};
		panelGUI.addCheckbox(checkbox_paramMinimizeMRF,
	                     checkbox_initialstateMinimizeMRF,
	                     checkbox_callbackMinimizeMRF,
	                     (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_paramSetMeanMRF =  new String("Freeze Current Shape");
		// Stores the current positions of the selected sites as each MRF's mean shape.
		ActionListener button_callbackSetMeanMRF = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
				    Java3DMarkovRandomField mrf1 = getJava3DMarkovRandomField(i);
				    if (mrf1 != null) mrf1.setMeanVariables(getSelectedIndices(i));
				}
	    	}
		};
		panelGUI.addButton(button_paramSetMeanMRF,
	                   button_callbackSetMeanMRF,
	                   (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_paramDistortMRF =  new String("Distort Shape");
		// Randomly displaces the sites of each MRF.
		ActionListener button_callbackDistortMRF = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
				    Java3DMarkovRandomField mrf1 = getJava3DMarkovRandomField(i);
				    if (mrf1 != null) mrf1.perturbSites();
				}
	    	}
		};
		panelGUI.addButton(button_paramDistortMRF,
	                   button_callbackDistortMRF,
	                   (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_paramResetMRF =  new String("Reset to Frozen Shape");
		// Moves each MRF's sites back to the stored mean shape.
		ActionListener button_callbackResetMRF = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
				    Java3DMarkovRandomField mrf1 = getJava3DMarkovRandomField(i);
				    if (mrf1 != null) mrf1.setToMean();
				}
	    	}
		};
		panelGUI.addButton(button_paramResetMRF,
	                   button_callbackResetMRF,
	                   (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_param_addDataSource =  new String("Add MRF Data Source");
		// Turns the first selected dataset into a point data source for every MRF and shows it
		// under modelBG.
		ActionListener button_callback_addDataSource = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				Transform3D modelToWorld = new Transform3D();
				// Model-to-world transform, so the data source can map the data points into the
				// model's frame.
				modelBG.getLocalToVworld(modelToWorld);
				int[] indices = canvasFrame.getSelectedObjectIndices();
				if (indices.length == 0) return;
				int datasetIndex = indices[0];
				BranchGroup branchParent = canvas3D.searchTree(datasetIndex);
				Vector shapeVector = Renderer.saveGroup(branchParent);
				System.out.println("Found " + shapeVector.size() + " Shape3D objects for use as MRF data.");
				// All shapes of the chosen dataset are merged into one indexed point array.
				IndexedPointArray iptGeometry = Java3DUtils.convertToIndexedPointArray(branchParent);
				DynamicShape3D shape = new DynamicShape3D();
				shape.setGeometry(iptGeometry);
				// World transform of the dataset's first shape; the other shapes are taken to
				// share it.
				Transform3D shapeToWorld = new Transform3D();
				((Shape3D)shapeVector.elementAt(0)).getLocalToVworld(shapeToWorld);
				// The data source carries both transforms together with the merged point shape.
				Shape3DDataGenerator shapeDataSource = new Shape3DDataGenerator(datasetIndex,shape,shapeToWorld,modelToWorld);
				for (int i=0; i<dynamicGeometries.size(); i++) {
				    Java3DMarkovRandomField mrf1 = getJava3DMarkovRandomField(i);
				    if (mrf1 == null) continue;
				    mrf1.addDataGenerator(shapeDataSource);
				    if (usePointPotentials) {
							Point3fDataCliqueGenerator dataCliqueGenerator = null;
							Point3fDataOctreeCliqueGenerator dataOctreeCliqueGenerator = null;
							if (!useMRFOctree) {
							    dataCliqueGenerator = new Point3fDataCliqueGenerator(shapeDataSource);
							} else {
							    dataOctreeCliqueGenerator = new Point3fDataOctreeCliqueGenerator(((Java3DOctreeMarkovRandomField)mrf1).getOctree(),shapeDataSource);
							    dataCliqueGenerator = dataOctreeCliqueGenerator;
							}
							// Potential names end in " data template.", the suffix the strength
							// slider uses for data sources.
							CliquePotential dataPotential = new Point3fDataPotential(mrf1.getName() + " data template.", dataCliqueGenerator);
							dataCliqueGenerator.addCliquePotential(dataPotential);
							mrf1.addCliqueGenerator(dataCliqueGenerator);
				    } else {
							DataPotential ptDataPotential = new PointDataPotential(mrf1.getName() + " data template.", shapeDataSource);
							shapeDataSource.addDataPotential(ptDataPotential);
				    }
				}
				// The source's own branch group is added so the data points are drawn with the
				// model.
				modelBG.addChild(shapeDataSource.getShapeBranchGroup());
	    	}
		};
		panelGUI.addButton(button_param_addDataSource,
	                   button_callback_addDataSource,
					    (Parameter) paramv.elementAt(paramidx++));
		

		
		String[] scaleSliderParams = {"Point", "Patch", "Surface"};
		// Maps the slider value to the number of data sites, with 0 raised to 1 so at least one
		// site remains.
		class ScaleChangeListener implements ChangeListener {
		    public void stateChanged(ChangeEvent e) {
				// Get the slider source
				int N = ((JSlider)e.getSource()).getValue();

				if (N == 0) N=1; // at least one data site

				System.out.println("User callback item event : "+
		    			((JSlider)e.getSource()).getValue()+ " N = " + N + " percent.");
		    	for (int i=0; i<dynamicGeometries.size(); i++) {
					Java3DMarkovRandomField  mrf1 = getJava3DMarkovRandomField(i);
					if (mrf1 == null) continue;
					mrf1.scheduleParameterChange("Data Num Sites", new Integer(N));
		
				}
		    }
		}
		ScaleChangeListener scaleSliderCallback = new ScaleChangeListener();
		panelGUI.addStringLabeledSlider(scaleSliderParams,
  		                            scaleSliderCallback,
                        		    (Parameter) paramv.elementAt(paramidx++));
		
		
		String[] strengthSliderParams = {"Tiny", "Medium", "Large"};
		// Sends the same strength to all data potentials of each MRF; 50 on the slider gives 50 /
		// 100 = 0.5.
		class StrengthChangeListener implements ChangeListener {
		    public void stateChanged(ChangeEvent e) {
				// Get the slider source
				int strengthPercent = ((JSlider)e.getSource()).getValue();
				float fVal = strengthPercent/100.0f*1.0f;
		
			    	for (int i=0; i<dynamicGeometries.size(); i++) {
			    	Java3DMarkovRandomField  mrf1 = getJava3DMarkovRandomField(i);
			    	if (mrf1 == null) continue;
					// Six names cover three potential kinds times the two suffixes used at
					// creation; each name joins the kind, the MRF name and the suffix, so renaming
					// any part means changing both places.
					mrf1.scheduleParameterChange(
						"Point3fDataPotential:"+mrf1.getName() + " sketch data.",
						new Float(fVal));
					mrf1.scheduleParameterChange(
						"Point3fDataPotential:"+mrf1.getName() + " data template.",
						new Float(fVal));
					mrf1.scheduleParameterChange(
						"SurfaceDataPotential:"+mrf1.getName() + " sketch data.",
						new Float(fVal));
					mrf1.scheduleParameterChange(
						"SurfaceDataPotential:"+mrf1.getName() + " data template.",
						new Float(fVal));
					mrf1.scheduleParameterChange(
						"PointDataPotential:"+mrf1.getName() + " sketch data.",
						new Float(fVal));
					mrf1.scheduleParameterChange(
						"PointDataPotential:"+mrf1.getName() + " data template.",
						new Float(fVal));
				    }
			
		    }
		}
		StrengthChangeListener strengthSliderCallback = new StrengthChangeListener();
		panelGUI.addStringLabeledSlider(strengthSliderParams,
	                            strengthSliderCallback,
	                            (Parameter) paramv.elementAt(paramidx++));
		
		
		String[] tensionSliderParams = {"Elastic", "Flexible", "Rigid"};
		class TensionChangeListener implements ChangeListener {
		    public void stateChanged(ChangeEvent e) {
				// Get the slider source
				int tensionPercent = ((JSlider)e.getSource()).getValue();
				// Tension is scaled to a tenth: 50 on the slider gives 0.5 × 0.1 = 0.05 for the
				// displacement potential.
				float fVal = tensionPercent/100.0f*0.1f;
	    		for (int i=0; i<dynamicGeometries.size(); i++) {
				    Java3DMarkovRandomField  mrf1 = getJava3DMarkovRandomField(i);
				    if (mrf1 == null) continue;
				    mrf1.scheduleParameterChange(DisplacementPotential.name, new Float(fVal));
				}
	    	}
		}
		TensionChangeListener tensionSliderCallback = new TensionChangeListener();
		panelGUI.addStringLabeledSlider(tensionSliderParams,
	                            tensionSliderCallback,
	                            (Parameter) paramv.elementAt(paramidx++));
		

		
		// Isotropic curvature weight from 0 to 0.1, starting at 0.02.
		float[] floatscrollbar_paramIsoCurvature =  {0.00f,0.02f,0.1f,0.0f};
		AdjustmentListener floatscrollbar_callbackIsoCurvature = new AdjustmentListener() {
	    	public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
				float fVal = (new Float(adjustable.getFloatValue())).floatValue();
		    	for (int i=0; i<dynamicGeometries.size(); i++) {
					Java3DMarkovRandomField  mrf1 = getJava3DMarkovRandomField(i);
					if (mrf1 == null) continue;
				    mrf1.scheduleParameterChange(IsotropicCurvaturePotential.name, new Float(fVal));
				}
	    	}
		};
		panelGUI.addFloatNumericScrollbar(floatscrollbar_paramIsoCurvature,
				                          floatscrollbar_callbackIsoCurvature,
					                      (Parameter) paramv.elementAt(paramidx++));
		
		String checkbox_param5 = new String("Adaptive DataVariance (on/off)");
		// The checkbox starts in the same state as the data's automatic variance setting.
		boolean checkbox_initialstate5 = Boolean.valueOf(GeometryArrayDatum.autoVarianceEnabled()).booleanValue();
		ItemListener checkbox_callback5 = new ItemListener() {
	    	public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
			for (int i=0; i<dynamicGeometries.size(); i++) {
			    Java3DMarkovRandomField  mrf1 = getJava3DMarkovRandomField(i);
			    if (mrf1 == null) continue;
			    mrf1.scheduleParameterChange("Data Adaptive Variance", new Boolean(true));
			}
				} else {
					// called with deselected, so turn off all adaptive datavariances
			for (int i=0; i<dynamicGeometries.size(); i++) {
			    Java3DMarkovRandomField  mrf1 = getJava3DMarkovRandomField(i);
			    if (mrf1 == null) continue;
			    mrf1.scheduleParameterChange("Data Adaptive Variance", new Boolean(false));
			}
				 }
	    	}
		};
		panelGUI.addCheckbox(checkbox_param5,
	                     checkbox_initialstate5,
	                     checkbox_callback5,
	                     (Parameter) paramv.elementAt(paramidx++));
		
		
		// Sends minimum, current value and maximum of the variance scrollbar together as one array
		// of three.
		float[] floatscrollbar_params7 =  {0.01f,0.1f,1.0f,0.0f};
		AdjustmentListener floatscrollbar_callback7 = new AdjustmentListener() {
	    	public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
				float fVal = (new Float(adjustable.getFloatValue())).floatValue();
	   			float fValMax = (new Float(adjustable.getFloatMaximum())).floatValue();
	   			float fValMin = (new Float(adjustable.getFloatMinimum())).floatValue();
	    		for (int i=0; i<dynamicGeometries.size(); i++) {
				    Java3DMarkovRandomField  mrf1 = getJava3DMarkovRandomField(i);
				    if (mrf1 == null) continue;
		
	    			Float[] minvalmax = new Float[3];
	    			minvalmax[0] = new Float(fValMin);
	    			minvalmax[1] = new Float(fVal);
	    			minvalmax[2] = new Float(fValMax);
				    mrf1.scheduleParameterChange("Data Global Variance",minvalmax);
				}
	    	}
		};
		panelGUI.addFloatNumericScrollbar(floatscrollbar_params7,
                            	                  floatscrollbar_callback7,
                            	                  (Parameter) paramv.elementAt(paramidx++));
		
		
		panelGUI.addTabbedPane((Parameter) paramv.elementAt(paramidx++));
		
		
		// Sets the iso-level fraction used by the five polygonize buttons that follow.
		float[] floatscrollbar_paramsDTValue =  {0.0f,0.0f,1.0f,0.0f};
		AdjustmentListener floatscrollbar_callbackDTValue = new AdjustmentListener() {
	    	public void adjustmentValueChanged(AdjustmentEvent e) {
				floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
				distanceTransformVal = new Float(adjustable.getFloatValue()).floatValue();
	    	}
		};
		panelGUI.addFloatNumericScrollbar(floatscrollbar_paramsDTValue,
	                          floatscrollbar_callbackDTValue,
	                          (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_paramEDTPolygonize =  new String("Points EDT Polygonize");
		// Computes a Euclidean distance transform of each shape's vertices on a grid and
		// tessellates one level of it as a new brown dataset.
		ActionListener button_callbackEDTPolygonize = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				int m = dynamicGeometries.size();
				for (int i=0; i<m; i++) {
		    		DynamicIndexedGeometryArray dynigeom = getMeshGraph(i).getGeometry();
		    		IndexedGeometryArray igeom = dynigeom.getGeometry();
		    		Point3f[] igeom_pts = new Point3f[igeom.getVertexCount()];
		    		for (int j=0; j<igeom.getVertexCount(); j++) {
						igeom_pts[j] = new Point3f();
		    		}
		    		Java3DGeometryUtils.universalGetCoordinates(igeom_pts, igeom);
					// Start DT
		    		DistanceTransform EDT = new DistanceTransform();
		    		EDT.computeEuclideanDT(igeom_pts);
	
					// Start Polygonize
					double maxDistance = 0.5 * EDT.cubeSize * 
						(double)Math.min( Math.min( EDT.imageSize.x, EDT.imageSize.y ), EDT.imageSize.z );
					// The maximum level is half the cube size times the smallest grid extent:
					// cubes of 0.1 and a grid of 40 by 60 by 80 give 2.0, a fraction of 0.25 gives
					// an iso-level of 0.5, and tessellation runs at cubes of 0.025.
					Tesselator surfacegen = new Tesselator();
					double cubesize = EDT.cubeSize/4.0;
					double isoContourValue = distanceTransformVal*maxDistance;
					IndexedTriangleArray polygonSurface = surfacegen.TesselateScalarField(cubesize, isoContourValue, EDT);
					String setname = "Points EuclideanDT Level = " + distanceTransformVal ;
					Java3DUtils.setStandardPermissions( polygonSurface );
					DynamicShape3D dtShape = new DynamicShape3D();
					Java3DUtils.setStandardPermissions(dtShape);
					Appearance brownAppearance = SharpSurfaceEditor.getBrownAppearance();
					dtShape.setAppearance(brownAppearance);
					dtShape.setGeometry( polygonSurface);
					BranchGroup dtBG = new BranchGroup();
					Java3DUtils.setStandardPermissions(dtBG);
					dtBG.addChild(dtShape);
					canvasFrame.addDataSet(setname, setname, setname, dtBG);
				}
		    }
		};
		panelGUI.addButton(button_paramEDTPolygonize,
	                   button_callbackEDTPolygonize,
					   (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_paramCDTPolygonize =  new String("Points CDT Polygonize");
		// Same pipeline as the Euclidean version, using a chamfer distance transform of the
		// vertices.
		ActionListener button_callbackCDTPolygonize = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				int m = dynamicGeometries.size();
				for (int i=0; i<m; i++) {
		    		DynamicIndexedGeometryArray dynigeom = getMeshGraph(i).getGeometry();
		    		IndexedGeometryArray igeom = dynigeom.getGeometry();
		    		Point3f[] igeom_pts = new Point3f[igeom.getVertexCount()];
		    		for (int j=0; j<igeom.getVertexCount(); j++) {
						igeom_pts[j] = new Point3f();
		    		}
		    		Java3DGeometryUtils.universalGetCoordinates(igeom_pts, igeom);
					// Start DT
		    		ChamferDistanceTransform CDT = new ChamferDistanceTransform();
		    		CDT.computeChamferDT(igeom_pts);
	
					// Start Polygonize
					double maxDistance = 0.5 * CDT.cubeSize * 
						(double)Math.min( Math.min( CDT.imageSize.x, CDT.imageSize.y ), CDT.imageSize.z );
					Tesselator surfacegen = new Tesselator();
					double cubesize = CDT.cubeSize/4.0;
					double isoContourValue = distanceTransformVal*maxDistance;
					IndexedTriangleArray polygonSurface = surfacegen.TesselateScalarField(cubesize, isoContourValue, CDT);
					String setname = "Points ChamferDT Level = " + distanceTransformVal ;
					Java3DUtils.setStandardPermissions( polygonSurface );
					DynamicShape3D dtShape = new DynamicShape3D();
					Java3DUtils.setStandardPermissions(dtShape);
					Appearance brownAppearance = SharpSurfaceEditor.getBrownAppearance();
					dtShape.setAppearance(brownAppearance);
					dtShape.setGeometry( polygonSurface);
					BranchGroup dtBG = new BranchGroup();
					Java3DUtils.setStandardPermissions( dtBG );
					dtBG.addChild(dtShape);
					canvasFrame.addDataSet(setname, setname, setname, dtBG);
				}
		    }
		};
		panelGUI.addButton(button_paramCDTPolygonize,
	                   button_callbackCDTPolygonize,
					   (Parameter) paramv.elementAt(paramidx++));
		
		String button_paramVDTPolygonize =  new String("Points VDT Polygonize");
		// Same pipeline using a vector distance transform of the vertices.
		ActionListener button_callbackVDTPolygonize = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
		    		DynamicIndexedGeometryArray dynigeom = getMeshGraph(i).getGeometry();
		    		IndexedGeometryArray igeom = dynigeom.getGeometry();
		    		Point3f[] igeom_pts = new Point3f[igeom.getVertexCount()];
		    		for (int j=0; j<igeom.getVertexCount(); j++) {
						igeom_pts[j] = new Point3f();
		    		}
		    		Java3DGeometryUtils.universalGetCoordinates(igeom_pts, igeom);
					// Start DT
		    		VectorDistanceTransform VDT = new VectorDistanceTransform();
		    		VDT.computeVectorDT(igeom_pts);
	
					// Start Polygonize
					double maxDistance = 0.5 * VDT.cubeSize * 
						(double)Math.min( Math.min( VDT.imageSize.x, VDT.imageSize.y ), VDT.imageSize.z );
					Tesselator surfacegen = new Tesselator();
					double cubesize = VDT.cubeSize/4.0;
					double isoContourValue = distanceTransformVal*maxDistance;
					IndexedTriangleArray polygonSurface = surfacegen.TesselateScalarField(cubesize, isoContourValue, VDT);
					String setname = "Points VectorDT Level = " + distanceTransformVal ;
					Java3DUtils.setStandardPermissions( polygonSurface );
					DynamicShape3D dtShape = new DynamicShape3D();
					Java3DUtils.setStandardPermissions(dtShape);
					Appearance brownAppearance = SharpSurfaceEditor.getBrownAppearance();
					dtShape.setAppearance(brownAppearance);
					dtShape.setGeometry( polygonSurface);
					BranchGroup dtBG = new BranchGroup();
					Java3DUtils.setStandardPermissions(dtBG);
					dtBG.addChild(dtShape);
					canvasFrame.addDataSet(setname, setname, setname, dtBG);
				}
		    }
		};
		panelGUI.addButton(button_paramVDTPolygonize,
	                   button_callbackVDTPolygonize,
					   (Parameter) paramv.elementAt(paramidx++));

		String button_surfCDTPolygonize =  new String("Surface CDT Polygonize");
		// Chamfer transform measured from the mesh surface rather than its vertices.
		ActionListener button_callbackSurfCDTPolygonize = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				int m = dynamicGeometries.size();
				for (int i=0; i<m; i++) {
		    		DynamicIndexedGeometryArray dynigeom = getMeshGraph(i).getGeometry();
		    		IndexedGeometryArray igeom = dynigeom.getGeometry();
		    		Point3f[] igeom_pts = new Point3f[igeom.getVertexCount()];
		    		for (int j=0; j<igeom.getVertexCount(); j++) {
						igeom_pts[j] = new Point3f();
		    		}
		    		Java3DGeometryUtils.universalGetCoordinates(igeom_pts, igeom);
		    		// The coordinate indices pass the triangles to the transform.
		    		int[] coordinateIndices = new int[igeom.getIndexCount()]; 
		    		igeom.getCoordinateIndices(0, coordinateIndices);
					// Start DT
		    		ChamferDistanceTransform CDT = new ChamferDistanceTransform();
		    		CDT.computeSurfaceChamferDT( igeom_pts, coordinateIndices );
	
					// Start Polygonize
					double maxDistance = 0.5 * CDT.cubeSize * 
						(double)Math.min( Math.min( CDT.imageSize.x, CDT.imageSize.y ), CDT.imageSize.z );
					Tesselator surfacegen = new Tesselator();
					double cubesize = CDT.cubeSize/4.0;
					double isoContourValue = distanceTransformVal*maxDistance;
					IndexedTriangleArray polygonSurface = surfacegen.TesselateScalarField(cubesize, isoContourValue, CDT);
					String setname = "Surface ChamferDT Level = " + distanceTransformVal ;
					Java3DUtils.setStandardPermissions( polygonSurface );
					DynamicShape3D dtShape = new DynamicShape3D();
					Java3DUtils.setStandardPermissions(dtShape);
					Appearance brownAppearance = SharpSurfaceEditor.getBrownAppearance();
					dtShape.setAppearance(brownAppearance);
					dtShape.setGeometry( polygonSurface);
					BranchGroup dtBG = new BranchGroup();
					Java3DUtils.setStandardPermissions(dtBG);
					dtBG.addChild(dtShape);
					canvasFrame.addDataSet(setname, setname, setname, dtBG);
				}
		    }
		};
		panelGUI.addButton(button_surfCDTPolygonize,
	                   button_callbackSurfCDTPolygonize,
					   (Parameter) paramv.elementAt(paramidx++));
		
		String button_surfVDTPolygonize =  new String("Surface VDT Polygonize");
		// Vector distance transform measured from the mesh surface, with triangles passed as
		// coordinate indices.
		ActionListener button_callbackSurfVDTPolygonize = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				int m = dynamicGeometries.size();
				for (int i=0; i<m; i++) {
		    		DynamicIndexedGeometryArray dynigeom = getMeshGraph(i).getGeometry();
		    		IndexedGeometryArray igeom = dynigeom.getGeometry();
		    		Point3f[] igeom_pts = new Point3f[igeom.getVertexCount()];
		    		for (int j=0; j<igeom.getVertexCount(); j++) {
						igeom_pts[j] = new Point3f();
		    		}
		    		Java3DGeometryUtils.universalGetCoordinates(igeom_pts, igeom);
		    		int[] coordinateIndices = new int[igeom.getIndexCount()];
		    		igeom.getCoordinateIndices(0, coordinateIndices);
					// Start DT
		    		VectorDistanceTransform VDT = new VectorDistanceTransform();
		    		VDT.computeSurfaceVectorDT( igeom_pts, coordinateIndices );
	
					// Start Polygonize
					double maxDistance = 0.5 * VDT.cubeSize * 
						(double)Math.min( Math.min( VDT.imageSize.x, VDT.imageSize.y ), VDT.imageSize.z );
					Tesselator surfacegen = new Tesselator();
					double cubesize = VDT.cubeSize/4.0;
					double isoContourValue = distanceTransformVal*maxDistance;
					IndexedTriangleArray polygonSurface = surfacegen.TesselateScalarField(cubesize, isoContourValue, VDT);
					String setname = "Surface VectorDT Level = " + distanceTransformVal ;
					Java3DUtils.setStandardPermissions( polygonSurface );
					DynamicShape3D dtShape = new DynamicShape3D();
					Java3DUtils.setStandardPermissions(dtShape);
					Appearance brownAppearance = SharpSurfaceEditor.getBrownAppearance();
					dtShape.setAppearance(brownAppearance);
					dtShape.setGeometry( polygonSurface);
					BranchGroup dtBG = new BranchGroup();
					Java3DUtils.setStandardPermissions(dtBG);
					dtBG.addChild(dtShape);
					canvasFrame.addDataSet(setname, setname, setname, dtBG);
				}
		    }
		};
		panelGUI.addButton(button_surfVDTPolygonize,
	                   button_callbackSurfVDTPolygonize,
					   (Parameter) paramv.elementAt(paramidx++));


		panelGUI.addTabbedPane((Parameter) paramv.elementAt(paramidx++));
		
		
		String checkbox_segMRFparam = new String("Segmentation MRF Initialize");
		boolean checkbox_segMRFinitialstate = false;
		// Computes segment labels on each triangle shape with a selection, stores them in
		// segLabels and paints them.
		ItemListener checkbox_segMRFcallback = new ItemListener() {
		    public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					for (int i=0; i<dynamicGeometries.size(); i++) {
			    		Collection dynSelectedIndices = getSelectedIndices(i);
				    	if (dynSelectedIndices.size() > 0) {
							DynamicIndexedGeometryArray dynGeometry = getGeometry(i);
							if (dynGeometry instanceof DynamicIndexedTriangleArray) {
						    	float avgEdgeLength = getMeshGraph(i).computeAverageEdgeLength();
						    	PaintSegmentation PSeg = new PaintSegmentation();
						    	// Each shape overwrites segLabels, so with several shapes the
						    	// labels of the last one processed remain.
						    	segLabels = PSeg.LabelGraph(getMeshGraph(i),dynGeometry,dynSelectedIndices);
						    	PSeg.paintSegmentation(dynSelectedIndices,dynGeometry,12.0f * avgEdgeLength, segLabels);
							}
				    	}
				    }
				}
		    }
		};
		panelGUI.addCheckbox(checkbox_segMRFparam,
	                     checkbox_segMRFinitialstate,
	                     checkbox_segMRFcallback,
	                     (Parameter) paramv.elementAt(paramidx++));
		
		
		String button_segMRFparam =  new String("Compute MRF Once");
		// Runs one reduction of the segmentation potential, starting from the stored labels, and
		// repaints.
		ActionListener button_callbacksegMRFparam = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				for (int i=0; i<dynamicGeometries.size(); i++) {
		   	    	 Collection dynSelectedIndices = getSelectedIndices(i);
				 if (dynSelectedIndices.size() > 0) {
					DynamicIndexedGeometryArray dynGeometry = getGeometry(i);
					if (dynGeometry instanceof DynamicIndexedTriangleArray) {
				    	float avgEdgeLength = getMeshGraph(i).computeAverageEdgeLength();
				    	PaintSegmentation PSeg = new PaintSegmentation();
		    		    segLabels = PSeg.reduceMRFPotential(dynSelectedIndices,segLabels,getMeshGraph(i));
				    	PSeg.paintSegmentation(dynSelectedIndices,dynGeometry,12.0f * avgEdgeLength, segLabels);
		    			System.out.println("Finished one loop");
					}
				 }
				}
		    }
		};
		panelGUI.addButton(button_segMRFparam,
	                   button_callbacksegMRFparam,
					   (Parameter) paramv.elementAt(paramidx++));
					   
	
	    panelGUI.addTabbedPane((Parameter) paramv.elementAt(paramidx++));
	
	    	
	    
	    
	    String button_paramSetOrigin =  new String("Set Origin");
	    
	    // Asks the selection tool, if any, to set its origin.
	    ActionListener button_callbackSetOrigin = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
	  	    	AlignmentTool tool = canvasFrame.getSelectionTool();
	            if (tool != null) tool.setOrigin();
	        }
	        
	    };
	    
	    panelGUI.addButton(button_paramSetOrigin,
	                       button_callbackSetOrigin,
		                   (Parameter) paramv.elementAt(paramidx++));
		                   
		String button_paramSelectInput =  new String("Select Input Device");
	    
	    // Asks the selection tool, if any, to choose a different input device.
	    ActionListener button_callbackSelectInput = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
	  	    	AlignmentTool tool = canvasFrame.getSelectionTool();
	            if (tool != null) tool.selectEditingDevice();
	        }
	        
	    };
	    
	    panelGUI.addButton(button_paramSelectInput,
	                       button_callbackSelectInput,
		                   (Parameter) paramv.elementAt(paramidx++));
	                   	    
	
	    panelGUI.addTabbedPane((Parameter) paramv.elementAt(paramidx++));
	    
		// circular divisions param
		int[] param_CircDiv = {0,1,10,100,0};
		// Stores the scrollbar value as the circumferential division count.
		AdjustmentListener listener_CircDiv = new AdjustmentListener() {
		    public void adjustmentValueChanged(AdjustmentEvent e) {
			CircDiv = e.getValue();
		    }
		};
		panelGUI.addIntegerNumericScrollbar(param_CircDiv,
			                                listener_CircDiv,
			                                (Parameter) paramv.elementAt(paramidx++));
		
		int[] param_LongDiv = {0,1,10,100,0};
		// Stores the scrollbar value as the longitudinal division count.
		AdjustmentListener listener_LongDiv = new AdjustmentListener() {
		    public void adjustmentValueChanged(AdjustmentEvent e) {
			LongDiv = e.getValue();
		    }
		};
		panelGUI.addIntegerNumericScrollbar(param_LongDiv,
			                                listener_LongDiv,
				                            (Parameter) paramv.elementAt(paramidx++));
	                   	    
		String button_paramNewMesh =  new String("Generate New Mesh");
		// Remeshes each shape's selection spherically with the current division counts and adds
		// each result as a new " spherical fit" dataset.
		ActionListener button_callbackNewMesh = new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {

		    	for (int i=0; i<dynamicGeometries.size(); i++) {
		    		DynamicIndexedGeometryArray dynGeom = getGeometry(i);
		    		Collection selectedIndices = getSelectedIndices(i);
		    		IndexedGeometryArray newGeom = MeshAlgorithms.sphericalRemesh(dynGeom,selectedIndices,LongDiv,CircDiv);
		    		BranchGroup parentNode = new BranchGroup();
		    		Java3DUtils.setStandardPermissions(parentNode);
		    				DynamicShape3D dynShape3D = new DynamicShape3D();
							Java3DUtils.setStandardPermissions(dynShape3D);
							dynShape3D.setGeometry( newGeom );
							Appearance app1 = Java3DGeometryUtils.defaultAppearance();
					    	dynShape3D.setAppearance( app1);
							parentNode.addChild(dynShape3D);
		    				String newObjectName = " spherical fit" ;
		    				canvasFrame.addDataSet(newObjectName, newObjectName, newObjectName, parentNode);
		    	}	
		    }
		};
		panelGUI.addButton(button_paramNewMesh,
			       button_callbackNewMesh,
			       (Parameter) paramv.elementAt(paramidx++));
	
	    panelGUI.addTabbedPane((Parameter) paramv.elementAt(paramidx++));
    }

	/**
	 * Builds the brown lit material appearance used for distance-transform surfaces, with
	 * shininess 60 and no culling.
	 */
	public static Appearance getBrownAppearance() {

		Appearance appearance = new Appearance();
		Java3DUtils.setStandardPermissions(appearance);
		boolean transparent = false;
	
		Material material = new Material();
		Java3DUtils.setStandardPermissions(material);
	
		Color3f Ka = new Color3f(0.0531f, 0.0531f, 0.0531f);
		Color3f Kd = new Color3f(0.5755f, 0.2678f, 0.0000f);
		Color3f Ks = new Color3f(0.3000f, 0.3000f, 0.3000f);
		float Ns = 60.0f;  // Shininess.
		float illum = 2.0f;
	
		if (Ka != null)
	    	material.setAmbientColor(Ka);
		if (Kd != null)
	    	material.setDiffuseColor(Kd);
		if (Ks != null && illum != 1.0f)
	    	material.setSpecularColor(Ks);
		else
	    	if (illum==1.0f)
				material.setSpecularColor(0.0f,0.0f,0.0f);
		if (illum >= 1.0f)
	    	material.setLightingEnable(true);
		else
	    	if (illum == 0.0f)
				material.setLightingEnable(false);
		if (Ns != -1.0f)
	    	material.setShininess(Ns);
	
		if (transparent) // is the surface set to be transparent?
	    	appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.0f));
	
		appearance.setMaterial(material);
		
		PolygonAttributes polyattr = new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
		                                                   PolygonAttributes.CULL_NONE, 0.0f, true);

		appearance.setPolygonAttributes(polyattr);

		return appearance;
	}

	/**
	 * Builds the editor as an embeddable panel; this path stores panelGUI, which
	 * addToTriangleGroupList later reads.
	 */
	public JComponent getInterface() {

		// Panel size is 150 by 760 pixels.
		panelGUI = new FancyParamJPanel(new Dimension(150,760));

		// register event listeners
		panelGUI.enableKeyListeners();
		
		Vector paramv = getGUIObjectsNameTypes();
		addGUIElements(panelGUI, paramv);

		// initialize GUI
		panelGUI.display();
	
		return panelGUI.getJComponent();
    }

    /**
     * Builds the same widgets in a separate dialog with an Exit button; the answer listener only
     * prints which answer was given.
     */
    public void openEditingWindow() {

		dialog = new FancyParamDialog("Surface Editing",
	        	                      null,
	        	                      null,
		                              "Exit",
		                              new Dimension(150,760));

		// register event listeners
		dialog.enableKeyListeners();

		// register answer listeners
		dialog.addAnswerListener(new AnswerListener() {
	    	public void yes(AnswerEvent e) {
				System.out.println("Yes");
	    	}
	    	
	    	public void no(AnswerEvent e) {
    			System.out.println("No");
	    	}
	    	
	    	public void cancel(AnswerEvent e) {
				System.out.println("Exited");
	    	}
		});
		
		Vector paramv = getGUIObjectsNameTypes();
		addGUIElements(dialog, paramv);

		// initialize GUI
		dialog.display();
	}
	
	/**
	 * Clears the tool's listeners and installs one for the given mode; all three modes use the
	 * same three input event types.
	 */
	private void addEditingEventListeners(AlignmentTool tool, int mode) {
	
		tool.removeAllListeners();
	
		switch (mode) {
		case MODE_SKETCH_DATA:
		
		{
		     long[] inputTypes1 = {EditingToolEvent.STROKING,
	    	               			   EditingToolEvent.FILL,
		             			EditingToolEvent.DELETE};
		    for (int i=0; i<inputTypes1.length; i++) {
						tool.setInputEventType(i,inputTypes1[i]);
				    }
		
				    // add listeners
				    if (sketchPad == null) {
						// The sketch source is created once and then added to every MRF already
						// present; MRFs built later pick it up when they are activated.
						sketchPad = new InputDeviceDataGenerator(modelTG,tool);
				
			    		for (int i=0; i<dynamicGeometries.size(); i++) {
							Java3DMarkovRandomField mrf1 = getJava3DMarkovRandomField(i);
							if (mrf1 != null) mrf1.addDataGenerator(sketchPad);
						}
				    }
		
				    // The shared sketch source is the only listener in sketch mode.
				    tool.addListener(sketchPad);
			    break;
				}
				
		case MODE_ADD_ATTRACTOR:
			{
			     long[] inputTypes3 = {EditingToolEvent.STROKING,
	    	               			   EditingToolEvent.FILL,
		             			EditingToolEvent.DELETE};
			    for (int i=0; i<inputTypes3.length; i++) {
						tool.setInputEventType(i,inputTypes3[i]);
				    }
		
				    // add listeners
				    tool.addListener(new EditingToolListener() {
					// On a stroke, places the attractor marker at the tool position expressed in
					// model coordinates.
					public void editingToolEvent(EditingToolEvent e) {
						    if (e.hasEventType(EditingToolEvent.STROKING)) {
							// Get the model transform
							SharpSurfaceEditor.this.modelTG.getTransform(SharpSurfaceEditor.this.modelTransform);
							// The marker group is detached first so it can be attached under
							// modelTG again at the end.
							SharpSurfaceEditor.this.attractorBG.detach();
						    	Transform3D toolXform = tool.getTransform();
						    	SharpSurfaceEditor.this.modelTransformInv.invert(modelTransform);
						    	SharpSurfaceEditor.this.attractorTransform.set(modelTransformInv);
						    	// Inverse model transform times tool transform maps tool-space
						    	// points into model space.
						    	SharpSurfaceEditor.this.attractorTransform.mul(toolXform);
						    	// Both locals refer to attractorPt itself, so the three
						    	// assignments together zero it before the transform turns the
						    	// origin into the tool position.
						    	Point3f attractorRef = SharpSurfaceEditor.this.attractorPt;
						    	Point3f attractorRef1 = SharpSurfaceEditor.this.attractorPt;
						    	SharpSurfaceEditor.this.attractorPt.z = 0.0f;
						    	attractorRef1.y = 0.0f;
						    	attractorRef.x = 0.0f;
						    	SharpSurfaceEditor.this.attractorTransform.transform(SharpSurfaceEditor.this.attractorPt);
						    	SharpSurfaceEditor.this.attractorTG.setTransform(attractorTransform);
						    	SharpSurfaceEditor.this.modelTG.addChild(attractorBG);
						    	SharpSurfaceEditor.this.attractorPresent = true;
				    		}
				    	}
				    });
		
			    break;
			}
		
		// Selection mode passes the shape list, the current model transform and the per-shape
		// selection sets to the tool, which updates the selection from the stroke.
		case MODE_SELECTION:
			{
				 
				 long[] inputTypes2 = {EditingToolEvent.STROKING,
							   EditingToolEvent.FILL,
							   EditingToolEvent.DELETE};
				 for (int i=0; i<inputTypes2.length; i++) {
		    		tool.setInputEventType(i,inputTypes2[i]);
				}
				 
				 // add listeners
				tool.addListener(new EditingToolListener() {
						 public void editingToolEvent(EditingToolEvent e) {
								if (e.hasEventType(EditingToolEvent.STROKING)) {
							   	// update current selection
							   	SharpSurfaceEditor.this.modelTG.getTransform(SharpSurfaceEditor.this.modelTransform);
						 		tool.toolSelection(SharpSurfaceEditor.this.dynamicGeometries, SharpSurfaceEditor.this.modelTransform, SharpSurfaceEditor.this.selectedIndices);
								}
						}
				 });
				 break;
			}
		}
	    }
	
	/**
	 * Adds every node index of the graph to the collection; with a set, indices already present
	 * stay single.
	 */
	public void selectAllVertices(MeshGraph passedGraph, Collection selectedIndexSet) {
		Enumeration vertexEnum = passedGraph.getGraphNodeEnumeration();
		while (vertexEnum.hasMoreElements()) {
			GraphNode vertex = (GraphNode)vertexEnum.nextElement();
			selectedIndexSet.add(new Integer(vertex.getIndex()));
		}
	}
	
	/**
	 * Paints the colour of each listed vertex into the colour buffer and pushes it; vertices not
	 * listed keep their colour.
	 */
	public void selectVertices(DynamicIndexedGeometryArray passedGeom, Collection selectedIndexSet, Color3f color) {
		IndexedGeometryArray byRefGeometry = passedGeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
		geometryUpdater.updateFlags = GeometryArray.COLOR_3;
		int[] indices = geometryUpdater.updateIndices;
		float[] updateColors = geometryUpdater.updateColors;
		
		Iterator i = selectedIndexSet.iterator();
		while (i.hasNext()) {
	    	Integer vertexIndex = (Integer)i.next();
			int myIndex = vertexIndex.intValue();
			updateColors[myIndex*3] = color.x;
			updateColors[myIndex*3+1] = color.y;
			updateColors[myIndex*3+2] = color.z;
		}
	
		byRefGeometry.updateData(geometryUpdater);
	}
	
	/**
	 * Makes every vertex normal and every vertex position distinct by nudging exact repeats with
	 * small random noise until each value is new.
	 */
	public void fixRepeatedNormals(DynamicIndexedGeometryArray passedGeom) {

		Random noiseSource = new Random();
		float maxValue = .00001f;
		HashSet normalsHS = new HashSet();
		HashSet coordsHS = new HashSet();
		IndexedGeometryArray byRefGeometry = passedGeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
		float[] updateNormals = geometryUpdater.updateNormals;
		float[] updateCoords = geometryUpdater.updateCoords;
		int updateFlags = 0;
	
		// Steps through the vertices three floats at a time, so j/3 is the vertex number.
		for (int j=0; j<passedGeom.numVertices*3; j+=3) {
	    	boolean doneflag = false;

	    	// jitter duplicated normals until each one is unique
	    	do {
				Vector3f newNorm = new Vector3f(updateNormals[j], updateNormals[j+1], updateNormals[j+2]);	
		// Vector3f compares by component values, so the set spots exact repeats of an earlier
		// normal.
		if (!normalsHS.add(newNorm)) {
	    	    // One random component moves by less than half of maxValue, under 0.000005, and
	    	    // the normal is scaled back to unit length before it is tested again.
	    	    updateNormals[j + noiseSource.nextInt(3)] += maxValue*(noiseSource.nextFloat() - 0.5f);
	    	    float normlen = passedGeom.nativeLength(updateNormals, j/3);
	    	    updateNormals[j] /= normlen;
	    	    updateNormals[j+1] /= normlen;
	    	    updateNormals[j+2] /= normlen;
	    	    updateFlags |= GeometryArray.NORMALS; 		
		} else doneflag = true;

	    	} while (!doneflag);


	    	System.out.println("Point " + j + " of " + passedGeom.numVertices*3 + " processed.");

	    	doneflag = false;

	    	// jitter duplicated coordinates until each one is unique
	    	do {
				Point3f newPt = new Point3f(updateCoords[j], updateCoords[j+1], updateCoords[j+2]);	
				// Coordinates get the same nudge without normalizing, until the point differs from
				// every earlier one.
				if (!coordsHS.add(newPt)) {
	    	    updateCoords[j + noiseSource.nextInt(3)] += maxValue*(noiseSource.nextFloat() - 0.5f);
	    	    updateFlags |= GeometryArray.COORDINATES; 				} else doneflag = true;
	    	} while (!doneflag);
	  }
	
		byRefGeometry.updateData(geometryUpdater);
	
	    return;
	}
	
	/**
	 * Collects the keys of every face whose vertices are all selected, and removes from the
	 * selection any vertex that touches no such face.
	 */
	public Set getSelectedTriangles(DynamicIndexedGeometryArray passedGeom, MeshGraph passedGraph, Collection selectedIndexSet) {
		IndexedGeometryArray byRefGeometry = passedGeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
		int[] updateIndices = geometryUpdater.updateIndices;
		int vertsPerFace = passedGeom.vertsPerFace;
		Set selectedTriangleKeySet = new HashSet();
		
		int pct = 1;
		int pos = 0;
		selectedIndexSet.size();
		
		Iterator i = selectedIndexSet.iterator();
		while (i.hasNext() ) {
			Integer nodeIndex = (Integer)i.next();
			int index = nodeIndex.intValue();
			Integer[] vertexSelectedTriangles = getSelectedTriangleKeys(passedGeom, passedGraph, selectedIndexSet, index);
			for (int j=0; j<vertexSelectedTriangles.length; j++) {
		    selectedTriangleKeySet.add(vertexSelectedTriangles[j]);
			}
	
        	// The removal goes through the iterator, so the caller's collection shrinks;
        	// growTetrahedra relies on this pruning before it counts vertices.
        	if (vertexSelectedTriangles.length == 0) {
        		System.out.println("Removing selected index =" + i + " " + index);
            	i.remove();
        	}
	
			pos++;
		}

		return selectedTriangleKeySet;
	}
	
	/** Returns the keys of the faces around a node whose vertices are all selected. */
	public Integer[] getSelectedTriangleKeys(DynamicIndexedGeometryArray passedGeom, MeshGraph passedGraph, Collection selectedIndexSet, int nodeIndex) {
		IndexedGeometryArray byRefGeometry = passedGeom.getGeometry();
		DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
		int[] updateIndices = geometryUpdater.updateIndices;
		int vertsPerFace = passedGeom.vertsPerFace;
		Set selectedTriangleKeySet = new HashSet();

		// Faces around the node come from the mesh graph; their vertices are read from the index
		// buffer.
		GraphNode vertex = passedGraph.getNode(nodeIndex);
		GraphFace[] faces = vertex.getFaces();
		for (int j=0; j<faces.length; j++) {
	    	// A face's indices start at face index times vertices per face.
	    	int offset = faces[j].getIndex()*vertsPerFace;
	    	int k;
	    	for (k=0; k<vertsPerFace; k++) {
				// A missing vertex sets k past the end to stop the loop; only a face with every
				// vertex selected finishes with k equal to vertsPerFace and passes the check
				// below.
				if (!selectedIndexSet.contains(new Integer(updateIndices[offset + k]))) {
		    		k = 2*vertsPerFace;
				}
		}
	    	if (k <= vertsPerFace) {
				selectedTriangleKeySet.add(new Integer(faces[j].getIndex()));
	    	}	
		}
		
		Integer[] triKeys = (Integer[])selectedTriangleKeySet.toArray(new Integer[0]);
		
		return triKeys;
    }
    
    /**
     * Two-colours the selected faces by a depth-first walk from a random face: neighbours of a
     * kept face go to the deselected set and neighbours of any other face go to the kept set. It
     * empties the passed set as it goes and returns {kept, deselected}.
     */
    public Set[] selectAlternatingTriangles(DynamicIndexedGeometryArray passedGeom, MeshGraph passedGraph, Set selectedTriangleKeySet) {
		Set reselectedTriangleKeySet = new HashSet();
		Set deselectedTriangleKeySet = new HashSet();
		int currentPt = 0;
		Random randomGen = new Random();
		// The sign is removed after the modulo: -7 % 5 gives -2, which becomes 2. A set with no
		// faces would divide by zero, which growTetrahedra avoids by returning early.
		int initialTriangle = randomGen.nextInt()%selectedTriangleKeySet.size();
		if (initialTriangle < 0) initialTriangle = -initialTriangle;
		Integer[] keys = (Integer[])selectedTriangleKeySet.toArray(new Integer[0]);
		Integer currentTriangle;
		String[] currentTriangles = null;
		ArrayList nextTriangles = new ArrayList();
		// The start face is placed in the kept set, so its neighbours become deselected.
		nextTriangles.add(keys[initialTriangle]);
        reselectedTriangleKeySet.add(keys[initialTriangle]);
		
		while (nextTriangles.size() != 0) {
			currentTriangle = (Integer)nextTriangles.get(nextTriangles.size()-1);
			
			boolean selection;
			// Faces reached from a deselected face are not in the kept set and so push their
			// neighbours into it, which alternates the two sets across the mesh.
			if (reselectedTriangleKeySet.contains(currentTriangle)) { 
	        	selection = false;
			} else {
				selection = true;
			}
		
			nextTriangles.remove(nextTriangles.size()-1);
			// Each face is removed once visited, so it is labelled only once.
			selectedTriangleKeySet.remove(currentTriangle);
			GraphFace thisPolygon = passedGraph.getFace(currentTriangle);
			GraphFace[] triNeighbors = thisPolygon.getNeighbors();
		
			for (int j=0; j<triNeighbors.length; j++) {
		    	if (selectedTriangleKeySet.contains(new Integer(triNeighbors[j].getIndex()))) 
		    	{ 
				if (selection) {
					reselectedTriangleKeySet.add(new Integer(triNeighbors[j].getIndex()));
				} else {
					deselectedTriangleKeySet.add(new Integer(triNeighbors[j].getIndex()));
				}
				if (!selectedTriangleKeySet.remove(new Integer(triNeighbors[j].getIndex()))) 
				{ System.out.println("Remove of triangle failed!"); }	
				nextTriangles.add(new Integer(triNeighbors[j].getIndex()));
	    	} 
	    }
		
		// Ends once every face has been labelled; faces never reached from the start remain
		// unlabelled.
		if (selectedTriangleKeySet.size() <= 0) break;
	}
	
	Set[] computedSets = {reselectedTriangleKeySet, deselectedTriangleKeySet};
	return computedSets;
    }

	/**
	 * Wraps a new indexed geometry in a shape, gives it a filled double-sided appearance for type
	 * 1 or four-pixel points otherwise, registers its mesh graph, and attaches it under modelBG.
	 */
	public void addGeometry(IndexedGeometryArray iGeometry, int geomType) {
		
		Java3DUtils.setStandardPermissions(iGeometry);
		DynamicShape3D newShape = new DynamicShape3D();
		newShape.setGeometry(iGeometry);
		Java3DUtils.setStandardPermissions(newShape);
	
		Appearance a = new Appearance();
		Java3DUtils.setStandardPermissions(a);
		
		if (geomType == 1) { // triangle
			PolygonAttributes polyattr = new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
			                                                   PolygonAttributes.CULL_NONE, 0.0f, true);
			
			a.setPolygonAttributes(polyattr);
		} else {
			PointAttributes pta = new PointAttributes();          
			
			pta.setPointSize((float)4.0);
			pta.setCapability( PointAttributes.ALLOW_SIZE_READ );
			pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE );

			a.setPointAttributes(pta);   
		}
		
		newShape.setAppearance(a);
	
		// False keeps the appearance set above instead of the model appearance.
		addMeshGraph(iGeometry, newShape, false);

		// Only triangle shapes get a group list label.
		if (geomType == 1 )addToTriangleGroupList();
		// The child is added while the group is detached, and the group is then attached again
		// under modelTG.
		modelBG.detach();
		modelBG.addChild(newShape);
		modelTG.addChild(modelBG);
	
		canvasFrame.updateTreePane();
    }
    
    /**
     * Appends a "Group n" label, with n the current list length, to the first list of the panel.
     */
    public void addToTriangleGroupList() {
    	Vector listVector = panelGUI.getListVector();
		JList lister = (JList)listVector.elementAt(0);
	
		ListModel model = lister.getModel();
	
		String[] labels = new String[model.getSize()+1];
		for (int i=0; i<model.getSize(); i++) {
	    	labels[i] = (String)model.getElementAt(i);
		}
		labels[model.getSize()] = new String(GROUPSTRING + model.getSize());
		
		// The listeners are taken off while the data is replaced, so resetting the list does not
		// run the group-selection callback and clear selections; they are put back afterwards.
		ListSelectionListener[] listeners = lister.getListSelectionListeners();
		for (int i=0; i<listeners.length; i++) {
	    	lister.removeListSelectionListener(listeners[i]);
		}
		lister.setListData(labels);
		for (int i=0; i<listeners.length; i++) {
	    	lister.addListSelectionListener(listeners[i]);
		}
	
		System.out.println("Param Window: added shape to history: " + labels[model.getSize()]);
    }

	/** Loads the vertex coordinates of the given object as the particle positions. */
	public void getParticleData(int particleObjectIndex)
    {
	// Access saved object
	BranchGroup branchParent = canvas3D.searchTree(particleObjectIndex);
	// Counts the vertices of all shapes first so one array can hold them, then copies each shape's
	// positions in order.
	Vector shapeVector = Renderer.saveGroup(branchParent);
	{
	    int numParticles = 0;
	    for (int i = 0; i < shapeVector.size(); i++)
	    {
		Shape3D object_I = (Shape3D)shapeVector.elementAt(i);
		GeometryArray geom = (GeometryArray)object_I.getGeometry();
		numParticles += geom.getVertexCount();
	    }
	    // Particle positions stay in each shape's local coordinates; moveAttractorToParticle
	    // applies the transform.
	    particles = new Point3f[numParticles];
	    int particleIndex = 0;
	    for (int i = 0; i < shapeVector.size(); i++)
	    {
		Shape3D object_I = (Shape3D)shapeVector.elementAt(i);
		GeometryArray geom = (GeometryArray)object_I.getGeometry();
		Point3f[] particlesTemp = new Point3f[geom.getVertexCount()];
		for(int j=0; j<geom.getVertexCount(); j++) {
		    particlesTemp[j] = new Point3f();
		}
		Java3DGeometryUtils.universalGetCoordinates(particlesTemp, geom);
		for (int j=0; j<particlesTemp.length; j++) {
		    particles[particleIndex++] = particlesTemp[j];
		}
	    }
	}
    }

    /**
     * Advances by one and moves the attractor; moveAttractorToParticle wraps an index past the end
     * back to 0.
     */
    public void nextTimeStep()
    {
	moveAttractorToParticle(++timeStepIndex);
	if (particles == null) return;
	if (timeStepIndex >= particles.length) timeStepIndex = 0;
	else if (timeStepIndex < 0) timeStepIndex = particles.length;
    }
	 
    /**
     * Steps back by one and moves the attractor; an index below 0 wraps to the last particle.
     */
    public void previousTimeStep()
    {
	moveAttractorToParticle(--timeStepIndex);
	if (particles == null) return;
	if (timeStepIndex >= particles.length) timeStepIndex = 0;
	else if (timeStepIndex < 0) timeStepIndex = particles.length - 1;
    }

    /**
     * Places the attractor at particle particleIndex, mapped from the particle dataset's world
     * frame into the edited model's local frame; without particle data it shows an error dialog.
     */
    public void moveAttractorToParticle(int particleIndex)
    {
	boolean optVerbose = false;
	BranchGroup branchParent = canvas3D.searchTree(particleObjectIndex);
	// The sentinel check ensures a particle dataset was chosen before particles is read.
	if (particleObjectIndex != Integer.MIN_VALUE && branchParent != null)
	{
	    if (particleIndex >= particles.length) particleIndex = 0;
	    else if (particleIndex < 0) particleIndex = particles.length - 1;

	    Vector shapeVector = Renderer.saveGroup(branchParent);

	    // World transform of the particle dataset's first shape, taken to apply to all of its
	    // particles.
	    Transform3D particlesTransform = new Transform3D();
	    ((Shape3D)shapeVector.elementAt(0)).getLocalToVworld(particlesTransform);

	    branchParent = canvas3D.searchTree(editingObjectIndex);
	    shapeVector = Renderer.saveGroup(branchParent);
		Transform3D objectTransform = new Transform3D();
		((Shape3D)shapeVector.elementAt(0)).getLocalToVworld(objectTransform);

	    if (optVerbose) System.out.println("attractorPt[" + particleIndex + "]=" + particles[particleIndex]);
	    // attractorPt is reset to the origin so the transforms below map it onto the particle.
	    attractorPt.y = attractorPt.z = attractorPt.x = 0.0f;
	    Transform3D particle = new Transform3D();
	    // Translation to the particle in its own local frame; the post-increment only changes this
	    // local copy of the index.
	    particle.set(new Vector3f(particles[particleIndex++]));
	    if (optVerbose) System.out.println("particle =[" + particle + "]");
	    if (optVerbose) System.out.println("particlesTransform =[" + particlesTransform + "]");
	    particle.transform(attractorPt);
	    // Particle local space to world space, then world to the model's local space.
	    particlesTransform.transform(attractorPt);
	    if (optVerbose) System.out.println("particlesTransform*particle*attractorPt =[" + attractorPt + "]");
	    Transform3D objectTransformInv = new Transform3D();
	    objectTransformInv.invert(objectTransform);
	    if (optVerbose) System.out.println("objectTransformInv =[" + objectTransform + "]");
	    objectTransformInv.transform(attractorPt);
	    if (optVerbose) System.out.println("objectTransformInv*particlesTransform*attractorPt =[" + attractorPt + "]");
	    // This round-trip point only feeds the verbose print.
	    Point3f test = new Point3f(attractorPt);
	    objectTransform.transform(test);
	    if (optVerbose) System.out.println("objectTransform*objectTransformInv*particlesTransform*attractorPt =[" + test + "]");
	    // The marker transform is the same chain: model inverse times particle world transform
	    // times particle translation.
	    attractorTransform.set(particle);
	    attractorTransform.mul(particlesTransform,attractorTransform);
	    attractorTransform.mul(objectTransformInv,attractorTransform);
	    double scale = attractorTransform.getScale();
	    if (optVerbose) System.out.println("Scale is " + scale);
	    // Scale is reset to 1 so the marker sphere keeps its size whatever scale the datasets use.
	    attractorTransform.setScale(1.0);
	    attractorTG.setTransform(attractorTransform);
	    // The marker is attached only on first placement; later placements only change its
	    // transform.
	    if (!attractorPresent) {
		modelTG.addChild(attractorBG);
		attractorPresent = true;
	    }
	}
	else
	{
	    // Show warning dialog.
	    String paneMessage = new String("Could not find particle data. Make sure you have selected a particle dataset.");
	    JOptionPane myDialog = this.myDialog;

	    // Reached when no particle dataset was chosen or it can no longer be found.
	    myDialog.showMessageDialog(canvasFrame,
		    paneMessage,
		    "Particle Data not found",
		    JOptionPane.ERROR_MESSAGE);
	}
    }

    
    // Builds new geometry from the selection: a tetrahedron is grown on every
    // alternate selected triangle, then a layer is built from the tetrahedra apexes.
    public void growTetrahedra(DynamicIndexedGeometryArray passedGeom, MeshGraph passedGraph, Collection selectedIndexSet, boolean testRender) {
	
	// With nothing selected no geometry is built.
	if (selectedIndexSet.size() == 0) return;
	
	int vertsPerFace = passedGeom.vertsPerFace;	
	System.out.println("There are " + selectedIndexSet.size() + " selected vertices.");
	// This call also prunes selected vertices that touch no fully selected face, so the counts
	// printed before and after can differ.
	Set keySet = getSelectedTriangles(passedGeom, passedGraph, selectedIndexSet);
	if (!testRender) {	
	    // Outside test mode the mesh is repainted so only the remaining selection is shown in
	    // green.
	    resetMeshColor(passedGeom);
	    selectVertices(passedGeom, selectedIndexSet, new Color3f(.2f,.6f,.2f));
	}
	System.out.println("There are " + keySet.size() + " selected triangles.");
	System.out.println("There are " + selectedIndexSet.size() + " selected vertices.");	
	if (keySet.size() == 0) return;
	// Only the kept set of the alternation gets tetrahedra; the deselected set later fills gaps in
	// the apex layer.
	Set[] alternatedSelection = selectAlternatingTriangles(passedGeom, passedGraph, keySet);
	Set selectedKeySet = alternatedSelection[0];
	Set deselectedKeySet = alternatedSelection[1];
	if (selectedKeySet.size() == 0) return;
	System.out.println("There are " + selectedKeySet.size() + " alternated selected triangles.");
	System.out.println("There are " + selectedIndexSet.size() + " selected vertices.");
	
	IndexedGeometryArray byRefGeometry = passedGeom.getGeometry();
	DynamicIndexedGeometryArrayUpdater geometryUpdater = passedGeom.getGeometryUpdater();
	int numVertices = passedGeom.numVertices;
	int numIndices = passedGeom.numIndices;
	
	int[] updateIndices = geometryUpdater.updateIndices;
	float[] updateCoords = geometryUpdater.updateCoords;
	float[] updateNormals = geometryUpdater.updateNormals;
	float[] updateColors = geometryUpdater.updateColors;

	// Colour values are read with a stride of three below, matching the three-component colour
	// buffer.
	int updateFlags = GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_4;

	// Average edge length of the whole graph sets the apex height.
	double avgEdgeLength = passedGraph.computeAverageEdgeLength();
	System.out.println("Edge Length average is " + avgEdgeLength + ".");
	
	// new pass structure (triangles only)
	HashMap mapLayer0ToLayer1Indices = new HashMap();
	// The first map takes a selected vertex to its copy in the new shape, and the second takes a
	// face key to its apex index in the same shape.
	HashMap mapTriangleKeysToApexIndices = new HashMap();
	
	// The new shape holds a copy of each selected vertex followed by one apex per tetrahedron: 10
	// selected vertices and 4 tetrahedra give 14 vertices.
	int numTetrahedra = selectedKeySet.size();
	// one vertex for each tetrahedra apex
	// plus duplicates of the selected vertices.
	int newVertexCount = selectedIndexSet.size() + numTetrahedra;
	float[] newCoords = new float[newVertexCount * 3];
	float[] newNormals = new float[newVertexCount * 3];
	float[] newColors = new float[newVertexCount * 3];
	
	
	// three triangles per tetrahedron
	int[] newIndices = new int[selectedKeySet.size() * 3 * 3];
	// Each tetrahedron writes three side triangles of three indices each, nine indices in all.
	int newIndex = 0;
	int newMaxValidIndex = 0;
	
	System.out.println("There are " + selectedIndexSet.size() + " selected vertices.");
	float avgAttractorDistance = 0.0f;
	Iterator j = selectedIndexSet.iterator();
	
	// Copies position, normal and colour of each selected vertex into the front of the new arrays,
	// in iteration order.
	while (j.hasNext()) {
	    Point3f dataPt;
        int updateIndex = ((Integer)j.next()).intValue();
	    int absUpdateIndex = 3*updateIndex;
	    int absNewIndex = 3*newIndex;

	    newCoords[absNewIndex] = updateCoords[absUpdateIndex];
	    newCoords[absNewIndex+1] = updateCoords[absUpdateIndex+1];
	    newCoords[absNewIndex+2] = updateCoords[absUpdateIndex+2];
	    newNormals[absNewIndex] = updateNormals[absUpdateIndex];
	    newNormals[absNewIndex+1] = updateNormals[absUpdateIndex+1];
	    newNormals[absNewIndex+2] = updateNormals[absUpdateIndex+2];
	    newColors[absNewIndex] = updateColors[absUpdateIndex];
	    newColors[absNewIndex+1] = updateColors[absUpdateIndex+1];
	    newColors[absNewIndex+2] = updateColors[absUpdateIndex+2];

        mapLayer0ToLayer1Indices.put(new Integer(updateIndex), new Integer(newIndex));
        
        // With an attractor present, the distances from the copied vertices to it are summed for
        // the mean used in scaling.
        if (attractorPresent) {
	        dataPt = new Point3f(newCoords[absNewIndex], newCoords[absNewIndex + 1], newCoords[absNewIndex + 2]);
	        avgAttractorDistance += dataPt.distance(attractorPt);
	    }
        
        newIndex++;
	}

	// Mean distance from the selected vertices to the attractor; it stays 0 when no attractor is
	// present.
	avgAttractorDistance /= selectedIndexSet.size();
	// Index of the last copied vertex; apexes are numbered from the next one.
	newMaxValidIndex = newIndex - 1;
	
	System.out.println("PrePass : geom has " + passedGeom.numIndices + " indices and " + passedGeom.numValidIndices + " valid indices.");
	
	int pct = 1;
	int pos = 0;
	int addedVertices = 0;
	int newVertexIndex = 0;
	int[] oldVertexIndices = new int[vertsPerFace];
	int[] oldAbsIndices = new int[vertsPerFace];
	int[] newVertexIndices = new int[vertsPerFace];
	int numValidIndices = 0;
	
	Iterator j1 = selectedKeySet.iterator();
	
	// For each kept face: find its centroid, push it out along the face normal, store it as an
	// apex, and write three side triangles joining each base edge to the apex.
	while (j1.hasNext()) {
	    Integer triKey = (Integer)j1.next();
	    GraphFace tetBase = passedGraph.getFace(triKey);
	
	    if (tetBase != null) {
			// Define apex at center of triangle
			GraphNode[] vertices = tetBase.getGraphNodes();
			for (int i=0; i<vertsPerFace; i++) {
					oldVertexIndices[i] = vertices[i].getIndex();
			}
			for (int i=0; i<vertsPerFace; i++) {
					// With three vertices per face, vertex times vertsPerFace equals the xyz
					// stride of 3 into the coordinate buffer.
					oldAbsIndices[i] = oldVertexIndices[i]*vertsPerFace;
			}
			Vector3f tetApex = new Vector3f(0.0f,0.0f,0.0f); 
			    for (int i=0; i<vertsPerFace; i++) {
			    	tetApex.x += updateCoords[oldAbsIndices[i]];
				tetApex.y += updateCoords[oldAbsIndices[i]+1];
				tetApex.z += updateCoords[oldAbsIndices[i]+2];
			}
			// Dividing by 3 gives the centroid of a triangle face.
			tetApex.x /= 3.0f;
			tetApex.y /= 3.0f;
			tetApex.z /= 3.0f;

	        float attractorAlpha = 0.0f;
	        float attractorBeta = 0.0f;
	        Vector3f baseToAttractor = null;
	        float attractorDistance = 0.0f;
	 
	        // The attractor adds two effects: alpha scales the offset length and beta bends its
	        // direction toward the attractor.
	        if (attractorPresent) {
	            baseToAttractor = new Vector3f(attractorPt);
	            baseToAttractor.sub(tetApex);
            	attractorDistance = baseToAttractor.length();
	        	// A positive pull grows as the face nears the attractor: strength 2, mean distance
	        	// 4 and distance 2 give alpha 4. A negative pull grows with distance, giving 2 × 2
	        	// / 4 = 1 there. Zero pull gives 0, which leaves the offset unscaled.
	        	if (attractorStrength > 0.0f)
	            	attractorAlpha = attractorStrength*avgAttractorDistance/attractorDistance;
	        	else
	            	attractorAlpha = -attractorStrength*attractorDistance/avgAttractorDistance;
            	
            	// Deflection falls off with the square of distance: strength 1, mean distance 4
            	// and distance 2 give beta 4 / 4 = 1.
            	if (attractorDeflectionStrength > 0.0f)
            		attractorBeta = attractorDeflectionStrength*avgAttractorDistance/(attractorDistance*attractorDistance); 
	            else
            		attractorBeta = 0.0f;
 
	            // Only the direction to the attractor is used for blending, so it is normalized.
	            baseToAttractor.normalize();
	        }
        
			Vector3f triNorm = new Vector3f(0.0f,0.0f,0.0f);
			Vector3f triNorm2 = new Vector3f(0.0f,0.0f,0.0f);
			Vector3f edgeVec1 = new Vector3f();
			Vector3f edgeVec2 = new Vector3f();
			// Two edges from vertex 0, crossed and normalized, give the unit face normal.
			edgeVec1.sub(new Vector3f(updateCoords[oldAbsIndices[0]],updateCoords[oldAbsIndices[0]+1],updateCoords[oldAbsIndices[0]+2]),
								new Vector3f(updateCoords[oldAbsIndices[1]],updateCoords[oldAbsIndices[1]+1],updateCoords[oldAbsIndices[1]+2]));
			edgeVec2.sub(new Vector3f(updateCoords[oldAbsIndices[0]],updateCoords[oldAbsIndices[0]+1],updateCoords[oldAbsIndices[0]+2]),
								new Vector3f(updateCoords[oldAbsIndices[2]],updateCoords[oldAbsIndices[2]+1],updateCoords[oldAbsIndices[2]+2]));
			triNorm.cross(edgeVec1,edgeVec2);
			triNorm.normalize();

	        if (attractorPresent) {
            	if (attractorDeflectionStrength > 0.0f) {
            		// Interpolation makes the normal (1 - beta) times itself plus beta times the
            		// attractor direction, so beta 1 points straight at the attractor.
            		triNorm.interpolate(baseToAttractor,attractorBeta);
	            }
    
	            // Alpha is applied only when it is above zero.
	            if (attractorAlpha > 0.0f) triNorm.scale(attractorAlpha);
	        }
			
			// Base offset is layerDistance times average edge length over the square root of
			// three: 1.0 and 0.5 give about 0.289, before any alpha scaling.
			triNorm.scale(layerDistance*(float)avgEdgeLength/(float)Math.sqrt(3.0));
			
		

			triNorm2.z = 0.0f;
			triNorm2.y = 0.0f;
			triNorm2.x = 0.0f;

			// Summed vertex normals give the side the mesh faces outward.
			for (int i=0; i<3; i++) {
			    	triNorm2.x += updateNormals[oldAbsIndices[i]+0]; 
					triNorm2.y += updateNormals[oldAbsIndices[i]+1]; 
					triNorm2.z += updateNormals[oldAbsIndices[i]+2];
			}
			triNorm2.normalize();			

			// The offset is flipped when it points against the vertex normals, so apexes grow on
			// the same side as the normals.
			if (triNorm.dot(triNorm2) < 0.0f) triNorm.negate();
			
			tetApex.x += triNorm.x;
			tetApex.y += triNorm.y;
			tetApex.z += triNorm.z;
	
			// Apexes follow the copied vertices: with 10 copies, at indices 0 to 9, the first apex
			// is 10.
			newVertexIndex = newMaxValidIndex + 1;
			int absNewVertexIndex = newVertexIndex*3;

			newCoords[absNewVertexIndex] = tetApex.x;
			newCoords[absNewVertexIndex+1] = tetApex.y;
			newCoords[absNewVertexIndex+2] = tetApex.z;
			mapTriangleKeysToApexIndices.put(triKey,new Integer(newVertexIndex));

			newNormals[absNewVertexIndex] = triNorm2.x;
			newNormals[absNewVertexIndex+1] = triNorm2.y;
			newNormals[absNewVertexIndex+2] = triNorm2.z;
			// The apex normal is the averaged vertex normal, renormalized; a zero length becomes a
			// tiny value so the division stays finite.
			float normlen = passedGeom.nativeLength(newNormals, newVertexIndex);
			if (normlen == 0.0f) normlen = .000001f;
			newNormals[absNewVertexIndex] /= normlen;
			newNormals[absNewVertexIndex+1] /= normlen;
			newNormals[absNewVertexIndex+2] /= normlen;
			
			// Apexes are coloured reddish in this shape.
			newColors[absNewVertexIndex] = 0.6f;
			newColors[absNewVertexIndex+1] = 0.2f;
			newColors[absNewVertexIndex+2] = 0.2f;
			
			// Tetrahedron n writes from index 9n, since numValidIndices stays 0 here.
			int absNewIndexLocation = numValidIndices + addedVertices*3*3;
			
			// one side triangle per base edge, closed by the apex
			for (int i=0; i<vertsPerFace; i++) {
					// Side triangle i joins base vertices i and i+1 (wrapping to 0) with the apex,
					// using the copies' indices; the lookups succeed because every vertex of a
					// kept face is selected.
					newVertexIndices[0] = ((Integer)mapLayer0ToLayer1Indices.get(new Integer(oldVertexIndices[(i  )%vertsPerFace]))).intValue();
					newIndices[absNewIndexLocation + i*vertsPerFace] = newVertexIndices[0];

					newVertexIndices[1] = ((Integer)mapLayer0ToLayer1Indices.get(new Integer(oldVertexIndices[(i+1)%vertsPerFace]))).intValue();
					newIndices[absNewIndexLocation + i*vertsPerFace + 1] = newVertexIndices[1];
					
					newVertexIndices[2] = newVertexIndex;
					newIndices[absNewIndexLocation + i*vertsPerFace + 2] = newVertexIndices[2];
			}

			// Both counters advance only for faces that were found, so the next apex and the next
			// index block follow directly.
			addedVertices++;
			newMaxValidIndex++;
	    } else {
			System.out.println("skipped triangle {" + tetBase + "}");
	    }
	    
		pos++;
	}
	
	// Outside test mode the tetrahedra become a new triangle shape and list group.
	if (!testRender) {	
		// create new meshes (translated vertices)
		int geometryFlags =     	GeometryArray.COORDINATES |
						  			GeometryArray.COLOR_3 |
						  			GeometryArray.NORMALS;
	
		// Normals and colours use the same index array as coordinates.
		IndexedTriangleArray itris = new IndexedTriangleArray(newVertexCount, geometryFlags, newIndices.length);
		itris.setCoordinates(0, newCoords);
		itris.setCoordinateIndices(0, newIndices);
		itris.setNormals(0, newNormals);
		itris.setNormalIndices(0, newIndices);
		itris.setColors(0, newColors);
		itris.setColorIndices(0, newIndices);
			
		addGeometry(itris, 1); // 1 for triangles
	}
	
	System.out.println("Pass 1 : geom has " + newCoords.length/3 + " coordinates and " + numValidIndices + " valid indices.");

	// The map is reused for the second pass, now taking an apex index in the first shape to its
	// index in the apex layer.
	mapLayer0ToLayer1Indices.clear();
	// This first estimate of the index count is replaced by the size of the collected index list
	// below.
	int numNewLayerTriangles = selectedIndexSet.size();
	newVertexCount = mapTriangleKeysToApexIndices.size();
	int newIndexCount = numNewLayerTriangles*3*2;
	float[] newCoords2 = new float[newVertexCount * 3];
	float[] newNormals2 = new float[newVertexCount * 3];
	float[] newColors1 = new float[newVertexCount * 3];
	int[] newIndices1 = new int[newIndexCount];
	int newIndex1 = 0;
	
	System.out.println("There are " + newVertexCount + " tetraheda apexes.");
	
	ArrayList newIndicesArray = new ArrayList();
	// copy the apex vertices into the new layer
	Iterator j2 = mapTriangleKeysToApexIndices.values().iterator();
    // Copies each apex into the apex layer in the map's iteration order and colours it green; the
    // map keeps the new numbering consistent with the face keys.
    while (j2.hasNext()) {
        int updateIndex = ((Integer)j2.next()).intValue();
        
        int absUpdateIndex = 3*updateIndex;
        int absNewIndex = 3*newIndex1;

        newCoords2[absNewIndex] = newCoords[absUpdateIndex];
        newCoords2[absNewIndex+1] = newCoords[absUpdateIndex+1];
        newCoords2[absNewIndex+2] = newCoords[absUpdateIndex+2];
        newColors1[absNewIndex] = 0.0f;
        newColors1[absNewIndex+1] = 1.0f;
        newColors1[absNewIndex+2] = 0.0f;
        newNormals2[absNewIndex] = newNormals[absUpdateIndex];
        newNormals2[absNewIndex+1] = newNormals[absUpdateIndex+1];
        newNormals2[absNewIndex+2] = newNormals[absUpdateIndex+2];

        mapLayer0ToLayer1Indices.put(new Integer(updateIndex), new Integer(newIndex1));
        
        newIndex1++;
    }	
	
	int addedTris = 0;	    
    Integer[] triKeys = new Integer[3];
	pct = 1; pos = 0;
    Iterator j3 = selectedIndexSet.iterator();
    
	// A selected vertex whose fully selected faces include exactly three kept faces gets a
	// triangle joining those three apexes.
	while (j3.hasNext()) {
	    int nodeIndex = ((Integer)j3.next()).intValue();
		
	    // Faces around the vertex whose vertices are all selected.
	    triKeys = getSelectedTriangleKeys(passedGeom, passedGraph, selectedIndexSet, nodeIndex);
		
	    // a node surrounded by three tetrahedra gets a triangle joining their apexes
	    int newIndexLocation = addedTris*vertsPerFace;
		int numTets = 0;
	    for (int i=0; i<triKeys.length; i++) {
			if ((selectedKeySet.contains(triKeys[i]))) {
		    numTets++;
			}
	    }
		// Exactly three is required so the three apexes form one triangle.
		if (numTets == 3) {
		    int tmpIdx = 0;
		    for (int i=0; i<triKeys.length; i++) {
			if ((selectedKeySet.contains(triKeys[i]))) {
					// Face key to apex in the first shape, then apex to its index in the apex
					// layer.
					int pass1Index = ((Integer)mapTriangleKeysToApexIndices.get(triKeys[i])).intValue();
					int pass2Index = ((Integer)mapLayer0ToLayer1Indices.get(new Integer(pass1Index))).intValue();
					newIndicesArray.add(new Integer(pass2Index));
					tmpIdx++;
			}
		    }
		    if (tmpIdx < 3) {
				System.out.println("SHOULD NEVER BE HERE!");
		    }

		    addedTris++;
		}

		pos++;
	}

	// deselected triangles whose three neighbors carry tetrahedra get a triangle joining their apexes
	triKeys = new Integer[vertsPerFace];
	// A deselected face whose three neighbours all carry tetrahedra gets a triangle joining their
	// apexes, which closes the apex layer across the gaps the alternation left.
	Iterator j4 = deselectedKeySet.iterator();
	while (j4.hasNext()) {
	    Integer triKey = (Integer)j4.next();
	    GraphFace thisPolygon = passedGraph.getFace(triKey);
	    GraphFace[] triNeighbors = thisPolygon.getNeighbors();
	    boolean generateTri = false;
	    
	    int tmpTest = 0;
	    for (int i=0; i<triNeighbors.length; i++) {
			triKeys[i] = new Integer(triNeighbors[i].getIndex());
	    	if ((selectedKeySet.contains(triKeys[i]))) {
	    	    tmpTest++;
	    	}
	    }
	    // All three neighbours must be kept faces before the triangle is made.
	    if (tmpTest == 3) { generateTri = true; }
	
	    int newIndexLocation = addedTris*vertsPerFace;
	    if (generateTri) {
			for (int i=0; i<3; i++) {
					int pass1Index = ((Integer)mapTriangleKeysToApexIndices.get(triKeys[i])).intValue();
					int pass2Index = ((Integer)mapLayer0ToLayer1Indices.get(new Integer(pass1Index))).intValue();
					newIndicesArray.add(new Integer(pass2Index));
			};
			addedTris++;
	    }

		pos++;
	}
	
	// Indices come in groups of three, one triangle per group.
	newIndices1 = new int[newIndicesArray.size()];
	for (int i=0; i<newIndicesArray.size(); i++) {
	    newIndices1[i] = ((Integer)newIndicesArray.get(i)).intValue();
	}

	// Outside test mode the apex layer becomes a triangle shape, which the grow button then
	// selects for the next layer.
	if (!testRender) {	
		// create new meshes (translated vertices)
		int geometryFlags = 	GeometryArray.COORDINATES |
								GeometryArray.COLOR_3 |
								GeometryArray.NORMALS;
	
		IndexedTriangleArray itris = new IndexedTriangleArray(newVertexCount, geometryFlags, newIndices1.length);
		itris.setCoordinates(0, newCoords2);
		itris.setCoordinateIndices(0, newIndices1);
		itris.setNormals(0, newNormals2);
		itris.setNormalIndices(0, newIndices1);
		itris.setColors(0, newColors1);
		itris.setColorIndices(0, newIndices1);
			
		addGeometry(itris, 1); // 1 for triangles
	}
	else
	{
		// In test mode only the apex points are shown, with colours but no normals, as a point
		// shape that the render checkbox removes again.
		int geometryFlags = 	
		    GeometryArray.COORDINATES |
		    GeometryArray.COLOR_3;
		IndexedPointArray ipoints = new IndexedPointArray(newVertexCount, geometryFlags, newIndices1.length);
		ipoints.setCoordinates(0, newCoords2);
		ipoints.setCoordinateIndices(0, newIndices1);
		ipoints.setColors(0, newColors1);
		ipoints.setColorIndices(0, newIndices1);
		addGeometry(ipoints, 2); // 2 for points
	}
	System.out.println("Pass 2 : geom has " + passedGeom.numIndices + " indices and " + passedGeom.numValidIndices + " valid indices.");
	return;
    }

    /**
     * Prints each key with its value; a map's keySet and values iterate in the same order, so the
     * two arrays pair up by position.
     */
    private void printMap(Map printMe) {
        Object[] mapItems = null;
        mapItems = printMe.values().toArray();
        Object[] mapKeys = null;
        mapKeys = printMe.keySet().toArray();
        for (int i = 0; i<mapItems.length; i++) {
            System.out.println("key = {" + mapKeys[i] + "} --> item = {" + mapItems[i] + "}");
        }
    }
}
