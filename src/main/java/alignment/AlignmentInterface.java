/*
 * Builds a Swing control panel for editing, segmenting and aligning the 3D scans loaded in the
 * renderer, and for sherd puzzle solving and camera-based re-texturing. The constructor wraps each
 * loaded data set in a Model3D, prepares its geometry and registers this object as that model's
 * change listener. getInterface then creates every button, list, slider and table, each handler
 * acting on the shared state kept in the fields. The shared state is the list of models, the index
 * of the active model, the graph of patch nodes and match edges, the match list that mirrors the
 * list widget, and the lazily created puzzle solvers. The active model and patch change through
 * valueChanged, when the user picks a data set or patch in the scene tree. stateChanged adds a
 * tree entry and graph node when a model signals a new patch.
 */
package alignment;

import algorithms.AxisEstimator;
import algorithms.MeshAlgorithms;
import algorithms.PointAlgorithms;
import algorithms.SurfaceAlignment;
import algorithms.SurfaceSegmentation;

import app.JMiner;
import app.RenderFrame;
import app.Renderer;
import app.stereo.Camera;
import app.stereo.StereoCalibrateAlgorithms;

import datastructures.Parameter;
import datastructures.SceneFile;
import datastructures.SelectedPatchBranchGroup;
import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicIndexedTriangleArray;
import datastructures.j3d.surface.DynamicShape3D;
import datastructures.j3d.surface.Model3D;

import graph.ComponentGraph;
import graph.DefaultGraphNode;
import graph.GraphNode;
import graph.MeshGraph;

import gui.FancyParamJPanel;
import gui.floatJScrollBar;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.Matrix;
import math.rbf.RadialBasisFunctions3D;

import gartevia.FastPuzzleSolver;
import gartevia.PotSherd;
import gartevia.PuzzleSolver;
import gartevia.PuzzleSolverUI;
import gartevia.SherdPuzzleSolver;

import segmentation.PaintSegmentation;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/// It provides the interface for surface merging which currently includes following steps
///	(1). Compute patch pairs from pairwise surface alignment
/// (2). Compute the initial alignment parameters for the matched pairs
/// (3). Compute the final aligned model by merging all input data sets
///
/// The main functionalities of this widget include:
///
///	(1).    surface selection/patch selection
/// (2).    specifying the corresponding pairs between patches
/// (3).    loading/saving patch information and matched pairs
/// (4).	editing the model to deal with outliers
/// (5).	setting the proper parameters for alignment and other processing functions
///

public class AlignmentInterface implements TreeSelectionListener, ChangeListener {
    private RenderFrame canvasFrame;
	private Renderer canvas3D;
	// Models
	private ArrayList<Model3D> models;
	/**
	 * Per-model rotation angles keyed by group name, filled by the Load angles handler and passed
	 * to the re-texturing call; a model gets an inner map only after its first angle file is
	 * loaded.
	 */
	private HashMap<Model3D, HashMap<String, Double>> angles; // string = group name, double = angle

	// Variable IDs for surface selection
	private int smoothIteration = 1;
	private float smoothSpeed = 0.5f;
	private String filterMethod = "Taubin";
	private String segmentationMethod = "Markov Random Field";
	private AlignmentMatchGraph alignmentGraph = new AlignmentMatchGraph();
	/**
	 * -1 means no model is active; every handler that works on the active model checks this index
	 * against the models list first and shows a dialog when it is out of range.
	 */
	private int activeModelIndex = -1;               // Keep track of the activated model
	/**
	 * Color offset used to mark selected vertices; the invert and connected-surface handlers apply
	 * a negated copy of it to remove the mark from the old set before changing the set and marking
	 * it again.
	 */
	private Color3f selectionChange = new Color3f(0.15f, 0.15f, 0.15f);
	/**
	 * Parallel to the rows of the match list widget: row i shows the edge at position i, so the
	 * add, cancel, load and remove-all handlers all change both together.
	 */
	private ArrayList<AlignmentMatchEdge> matchedPatches = new ArrayList<AlignmentMatchEdge>();
	private int currentEdgeIndex = -1;

	// Variable IDs for matching oversampling 
	private String sampleMethod = "Uniform";
	private float  sampleRate = 0.1f;
	private int numBins = 40;

	// Variable IDs for alignment
	private String distanceCriterion = "Point to Point";	
	/**
	 * Both solver fields are set to the same FastPuzzleSolver by the Estimate Sherd Params
	 * handler, so every handler that tests either field for null does nothing until that button
	 * has been pressed.
	 */
	private   PuzzleSolver gartevia = null;
	private FastPuzzleSolver fastGartevia = null;

	/**
	 * These table models are created inside getInterface, so the camera and re-texturing handlers
	 * that read or write them can only run after the panel has been built.
	 */
	private MatrixTableModel yrotationTable;
	private MatrixTableModel orientationTable;
	private MatrixTableModel translationTable;
	private MatrixTableModel imgCenterTable;
	private MatrixTableModel focalLengthTable;
	private MatrixTableModel distortionCoeffsTable;
	/**
	 * Created lazily by the texture file handler; Compute Calib Params prints a message and
	 * returns while it is still null.
	 */
	private JMiner miner = null;
	/**
	 * Holds Point3d values read as the 3D calibration points by Compute Calib Params; the Clear
	 * selected 3D Calibration Points checkbox empties it.
	 */
	ArrayList pickedPoints = new ArrayList();

	/**
	 * Walks data set indices 0 to numDataSets-1, and for each one the renderer holds both a
	 * transform group and a branch group for, it builds a Model3D, prepares every shape's geometry
	 * and adds the model to models and as a renderer selection listener. An index whose groups are
	 * missing is skipped, so the list can be shorter than numDataSets.
	 */
	public AlignmentInterface(RenderFrame canvasFrame, Renderer canvas3D, int numDataSets) {
		this.canvasFrame = canvasFrame;
		canvasFrame.clearTreePaneSelection();
		this.canvas3D = canvas3D;
		models = new ArrayList<Model3D>();
		angles = new HashMap<Model3D, HashMap<String, Double>>();

		Model3D newModel=null;
		for(int j=0; j<numDataSets; j++) {
			TransformGroup modelTG = canvas3D.searchTransformTree(j);
			BranchGroup modelBG = canvas3D.searchTree(j);
			if((modelTG == null)||(modelBG == null)) continue;

			Transform3D modelTransform = new Transform3D();
			modelTG.getTransform(modelTransform);


			newModel = new Model3D(j,modelTG,modelBG); 
			newModel.addListener(this);

			Object userData = modelBG.getUserData();
			// The file name is taken only when the branch group's user data is a SceneFile;
			// otherwise it stays null and later code that uses model.filename gets null.
			if(userData instanceof SceneFile) {
				newModel.filename = new String(((SceneFile) userData).getFilename());
			}
			else newModel.filename = null;

			// Each shape under the branch group becomes its own mesh graph in the model, so a
			// model with several shapes has several dynamic geometries that the handlers loop over
			// by index.
			Vector shapeVector = Renderer.saveGroup(modelBG);
			if (shapeVector.size() > 1) {
				System.out.println ("Mesh has discrete parts. Each part is considered unconnected for computation.");
			}
			for (int i=0;i<shapeVector.size();i++) {

				DynamicShape3D object_I = (DynamicShape3D) shapeVector.elementAt(i);
				GeometryArray geom =  (GeometryArray) object_I.getGeometry(); 

				// Later steps cast to IndexedGeometryArray, so non-indexed geometry is converted
				// to an indexed array first.
				if (!(geom instanceof IndexedGeometryArray)) {
					geom = Java3DGeometryUtils.generateIndexedGeometryArray (geom);
				}

				// Each slot gets its own Point3f and Vector3f before universalGetCoordinates is
				// called with these arrays, one entry per vertex.
				Point3f[] coordinates = new Point3f[geom.getVertexCount()];
				for (int m=0;m<geom.getVertexCount();m++) {
					coordinates[m] = new Point3f();
				}
				Vector3f[] normals = new Vector3f[geom.getVertexCount()];
				for (int m=0;m<geom.getVertexCount();m++) {
					normals[m] = new Vector3f();
				}
				Java3DGeometryUtils.universalGetCoordinates (coordinates,normals,geom);


				boolean hasNormals = ((geom.getVertexFormat() & GeometryArray.NORMALS) == 1);
				boolean hasTexture2 = false;
				// The vertex format bit mask decides the path: a set TEXTURE_COORDINATE_2 bit
				// selects the textured branch, and either COLOR_3 or COLOR_4 counts as the
				// geometry already carrying colors.
				if ((geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) == GeometryArray.TEXTURE_COORDINATE_2) {
					hasTexture2 = true;
				}
				boolean hasColor3 = false;
				if ( ((geom.getVertexFormat() & GeometryArray.COLOR_3 ) == GeometryArray.COLOR_3) 
						|| ((geom.getVertexFormat() & GeometryArray.COLOR_4 ) == GeometryArray.COLOR_4) ) {
					hasColor3 = true;
				}

				if (hasTexture2) {

					// if model was textured then it shouldn't already have specified colors
					if (!hasColor3) {						
						// Textured geometry without per-vertex colors gets a black color array
						// added, so the color reset below and later selection coloring have colors
						// to write.
						geom = Java3DGeometryUtils.addColor3fVals ((IndexedGeometryArray) geom, new Color3f(0.0f,0.0f,0.0f));
					} 					

					// now clear out color assignments 				
					Color3f[] myColor = new Color3f[geom.getVertexCount()];
					// Every vertex color is reset to black and written back together with the read
					// coordinates and normals.
					for (int k=0; k<geom.getVertexCount(); k++)	myColor[k] = new Color3f(0.0f,0.0f,0.0f);
					Java3DGeometryUtils.universalSetCoordinates(coordinates, normals, myColor, geom);
					geom.setName(object_I.getName());

					Appearance appearance = object_I.getAppearance();
					TextureAttributes textureAttr = appearance.getTextureAttributes();
					if (textureAttr == null) {
						textureAttr = new TextureAttributes();						
					} 
					// The texture unit is set to subtract the object color from the texture color,
					// so with the black vertex colors set above the texture shows unchanged and
					// any later vertex color changes the displayed shade.
					textureAttr.setCombineRgbSource(0,TextureAttributes.COMBINE_TEXTURE_COLOR);
					textureAttr.setCombineRgbSource(1,TextureAttributes.COMBINE_OBJECT_COLOR);
					textureAttr.setCombineRgbMode(TextureAttributes.COMBINE_SUBTRACT);
					textureAttr.setTextureMode(TextureAttributes.COMBINE);
					appearance.setTextureAttributes(textureAttr);

				} else {
					if (!hasColor3) {
						// Untextured geometry without colors gets a uniform gray of 0.4 per
						// channel so selection colors have a base to change.
						geom = Java3DGeometryUtils.addColor3fVals ((IndexedGeometryArray) geom, new Color3f(0.4f,0.4f,0.4f));
					}
				}

				// Registers the prepared geometry and its shape with the model; the geometry
				// passed here may be the converted or color-extended array rather than the shape's
				// original.
				newModel.addMeshGraph((IndexedGeometryArray)geom,object_I,true);
				System.out.println ("There were " + shapeVector.size() + " shapes contained in this object.");

			}

			// The model is added to the list even when its branch group has no shapes, so list
			// positions follow the order of successful data set indices.
			models.add(newModel);
			canvas3D.addSelectionListener(newModel);

		}
	}

	/**
	 * Builds the tabbed control panel and returns its component. Controls are added in page order,
	 * each page closed by an addTabbedPane call with its name: Selection Manage, Surface Editing,
	 * Surface Estimation, Axis Alignment, Surface Alignment and Result Post-process. Several
	 * handlers find widgets by position (page 4, component 4), so reordering controls or pages
	 * changes what those casts reach.
	 */
	public JComponent getInterface () {

		FancyParamJPanel panelGUI = new FancyParamJPanel(new Dimension (150, 760));
		panelGUI.enableKeyListeners();

		// Creates an empty patch on the active model, hangs a SelectedPatchBranchGroup for it
		// under the model's branch group so it shows in the scene tree, registers a matching node
		// in the alignment graph keyed by model and patch, then refreshes the tree and selects the
		// new entry.
		ActionListener buttonAddPatch = new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				if ((activeModelIndex>=0) && (activeModelIndex<models.size()))	{
					Model3D model = models.get (activeModelIndex);
					// addEmptyPatch returns the new patch's index, which is used both for the tree
					// entry and for the graph node so the two refer to the same patch.
					int activePatchIndex = model.addEmptyPatch();
					SelectedPatchBranchGroup spbg = new SelectedPatchBranchGroup(model, activePatchIndex);
					Java3DUtils.setStandardPermissions(spbg);
					model.getBranchGroup().addChild(spbg);
					// Create a new patch node
					AlignmentMatchNode patchNode = new AlignmentMatchNode(model, activePatchIndex);
					alignmentGraph.addNode(patchNode);
					canvasFrame.updateTreePane();
					canvasFrame.setTreePaneSelection(spbg);
				}
				else {
					JOptionPane.showMessageDialog(null, "Select active model first");
				}
			}
		};
		panelGUI.addButton ("Add Patch", buttonAddPatch, new Parameter("Add Patch", FancyParamJPanel.BUTTON));

		ActionListener buttonClearPatch = new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				if ((activeModelIndex>=0) && (activeModelIndex<models.size())) {
					Model3D model = models.get (activeModelIndex);
					// A negative active patch index means no patch has been chosen in this model,
					// so there is nothing to clear.
					if(model.getActivePatchIndex()<0) {
						JOptionPane.showMessageDialog(null, "No patch selected in this model");
						return;
					}
					model.clearSelectionPatch(model.getActivePatchIndex(),selectionChange);
				}
				else {
					JOptionPane.showMessageDialog(null, "Select active model first");
				}

			}
		};
		panelGUI.addButton ("Clear Patch", buttonClearPatch, 
				new Parameter("Clear Patch", FancyParamJPanel.BUTTON));

		ActionListener buttonAllSelection = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				if ((activeModelIndex>=0) && (activeModelIndex<models.size())) {
					Model3D model = models.get (activeModelIndex);
					// When the model has no active patch yet, one is created with the same steps
					// as Add Patch so that selectAllVertices has a patch to fill.
					int activePatchIndex = model.getActivePatchIndex();
					if(activePatchIndex<0) {
						activePatchIndex = model.addEmptyPatch();
						SelectedPatchBranchGroup spbg = new SelectedPatchBranchGroup(model, activePatchIndex);
						Java3DUtils.setStandardPermissions(spbg);
						model.getBranchGroup().addChild(spbg);
						// Create a new patch node
						AlignmentMatchNode patchNode = new AlignmentMatchNode(model, activePatchIndex);
						alignmentGraph.addNode(patchNode);
						canvasFrame.updateTreePane();
						canvasFrame.setTreePaneSelection(spbg);
					}
					model.selectAllVertices(activePatchIndex,selectionChange);
				}
				else {
					JOptionPane.showMessageDialog(null, "Select active model first");
				}

			}
		};

		panelGUI.addButton ("Select All", buttonAllSelection, 
				new Parameter("Select All", FancyParamJPanel.BUTTON));

		ActionListener buttonInvertSelection = new ActionListener(){
			public void actionPerformed(ActionEvent e) {

				if ((activeModelIndex>=0) && (activeModelIndex<models.size())) {
					Model3D model = models.get (activeModelIndex);
					int activePatchIndex = model.getActivePatchIndex();
					if(model.getActivePatchIndex()<0) {
						JOptionPane.showMessageDialog(null, "No patch selected in this model");
						return;
					}
					// For each geometry the mark is first removed by adding the negated selection
					// color, then the same set object is inverted against all vertex indices, then
					// the mark is applied to the set's new members; doing the recolor after the
					// inversion leaves the previously selected vertices without the mark.
					for (int j = 0; j<model.dynamicGeometries.size(); j++) {
						HashSet<Integer> selectedPatch = model.getSelectedPatch(j,activePatchIndex);
						Color3f cancelColor = new Color3f(selectionChange);
						cancelColor.scale(-1);
						model.changeSelectionColor(cancelColor,j,selectedPatch);
						HashSet<Integer> allIndices = model.getAllVertices(j);
						model.getGeometry(j).invertSelectedVertices(selectedPatch,allIndices);
						model.changeSelectionColor(selectionChange, j, selectedPatch);
					}				
				}
				else {
					JOptionPane.showMessageDialog(null, "Select active model first");
				}
			}
		};

		panelGUI.addButton ("Invert Selection", buttonInvertSelection, 
				new Parameter("Invert Selection", FancyParamJPanel.BUTTON));

		ActionListener buttonConnectedSelection = new ActionListener(){
			public void actionPerformed(ActionEvent e) {

				if ((activeModelIndex>=0) && (activeModelIndex<models.size())) {
					Model3D model = models.get (activeModelIndex);
					int activePatchIndex = model.getActivePatchIndex();
					if(model.getActivePatchIndex()<0) {
						JOptionPane.showMessageDialog(null, "No patch selected in this model");
						return;
					}
					// Same unmark, change, remark order as Invert Selection, but the mesh graph
					// grows the selected set to the vertices connected to it.
					for (int j = 0; j<model.dynamicGeometries.size(); j++) {
						HashSet<Integer> selectedPatch = model.getSelectedPatch(j,activePatchIndex);
						Color3f cancleColor = new Color3f(selectionChange);
						cancleColor.scale(-1);
						model.changeSelectionColor(cancleColor,j,selectedPatch);
						model.getMeshGraph(j).selectConnectedVertices(selectedPatch);
						model.changeSelectionColor(selectionChange, j, selectedPatch);
					}				
				}
				else {
					JOptionPane.showMessageDialog(null, "Select active model first");
				}

			}
		};

		panelGUI.addButton ("Select Connected Surface", buttonConnectedSelection, 
				new Parameter("Select Connected Surface", FancyParamJPanel.BUTTON));

		ActionListener buttonRemoveAllPatch = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if ((activeModelIndex>=0) && (activeModelIndex<models.size())) {
					Model3D model = models.get (activeModelIndex);
					if(model.getNumberOfPatches()==0) {
						JOptionPane.showMessageDialog(null, "No patch exist in this model");
						return;
					}

					// Graph nodes are removed for every patch index from 0 to the current patch
					// count before the model drops its patches, because the count is read from the
					// model and would be zero afterwards.
					for(int i=0;i<model.getNumberOfPatches();i++)
						alignmentGraph.removeNode(activeModelIndex, i);

					model.removeAllPatches(selectionChange);				
					BranchGroup BG = model.getBranchGroup();
					// Every SelectedPatchBranchGroup child under the model's branch group is
					// detached so the tree no longer lists the removed patches.
					Enumeration<Node> children=BG.getAllChildren();
					while(children.hasMoreElements()){
						Node element=children.nextElement();
						if(element instanceof SelectedPatchBranchGroup)
							BG.removeChild(element);
					}
					canvasFrame.updateTreePane();
					// Right now reset all matches
					JPanel selectionPanel = (JPanel)((JButton)e.getSource()).getParent();
					// Walks from the button up to the tabbed pane and down to the fifth page,
					// Surface Alignment, whose component 4 is the scroll pane of the match list
					// added after that page's four buttons.
					JTabbedPane jtp = (JTabbedPane) selectionPanel.getParent().getParent().getParent();
					JPanel alignmentPanel = (JPanel)((JViewport)((JScrollPane)jtp.getComponent(4)).getComponent(0)).getComponent(0);
					// Get the groups list
					JScrollPane groupPane = (JScrollPane) alignmentPanel.getComponent(4);
					JList groupList = (JList) groupPane.getViewport().getView();
					DefaultListModel lmodel = (DefaultListModel) groupList.getModel();
					lmodel.clear();

					// The match list and matchedPatches are rebuilt from the edges left in the
					// graph in iteration order, keeping row i and matchedPatches entry i the same
					// edge; labels are numbered after each add, so the first row reads Match1.
					matchedPatches.clear();
					Collection edges = alignmentGraph.getEdges();

					if(edges.size()>0){
						Iterator iter = edges.iterator();
						while(iter.hasNext()){
							AlignmentMatchEdge edge=(AlignmentMatchEdge)iter.next();
							matchedPatches.add(edge);						
							GraphNode[] nodes = edge.getGraphNodes();						
							int modelIndex0 = ((AlignmentMatchNode)nodes[0]).getModelIndex();
							int patchIndex0 = ((AlignmentMatchNode)nodes[0]).getPatchIndex();
							int modelIndex1 = ((AlignmentMatchNode)nodes[1]).getModelIndex();
							int patchIndex1 = ((AlignmentMatchNode)nodes[1]).getPatchIndex();
							lmodel.addElement(new String("Match"+matchedPatches.size()+": Model"+modelIndex0+"Patch"+patchIndex0+"-Model"+modelIndex1+"Patch"+patchIndex1));
						}
					}		
					groupList.setSelectedIndex(lmodel.size()-1);

				}
				else {
					JOptionPane.showMessageDialog(null, "Select active model first");
				}	
			}			

		};

		panelGUI.addButton ("Remove All Patches", buttonRemoveAllPatch, new Parameter("Remove All Patches", FancyParamJPanel.BUTTON));

		ActionListener buttonLoadSelection = new ActionListener(){
			public void actionPerformed(ActionEvent e) {

				if ((activeModelIndex>=0) && (activeModelIndex<models.size())) {
					Model3D model = models.get (activeModelIndex);
					int activePatchIndex = model.getActivePatchIndex();
					if(activePatchIndex<0) {
						activePatchIndex = model.addEmptyPatch();
						SelectedPatchBranchGroup spbg = new SelectedPatchBranchGroup(model, activePatchIndex);
						Java3DUtils.setStandardPermissions(spbg);
						model.getBranchGroup().addChild(spbg);
						// Create a new patch node
						AlignmentMatchNode patchNode = new AlignmentMatchNode(model, activePatchIndex);
						alignmentGraph.addNode(patchNode);
						canvasFrame.updateTreePane();
						canvasFrame.setTreePaneSelection(spbg);
					}
					// An active patch is created first when none exists, so the loaded selection
					// always has a patch to go into.
					MatchManager.loadSelection(model);
				}
				else {
					JOptionPane.showMessageDialog(null, "Select active model first");
				}

			}
		};
		panelGUI.addButton ("Load Single Patch", buttonLoadSelection, new Parameter("Load Single Patch", FancyParamJPanel.BUTTON));

		ActionListener buttonSaveSelection = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				if ((activeModelIndex>=0) && (activeModelIndex<models.size())) {
					Model3D model = models.get (activeModelIndex);
					if(model.getNumberOfPatches()==0){
						JOptionPane.showMessageDialog(null, "No patch selected in this model");
						return;
					}
					MatchManager.saveSelection(model);
				}
				else {
					JOptionPane.showMessageDialog(null, "Select active model first");
				}

			}
		};
		panelGUI.addButton ("Save Single Patch", buttonSaveSelection, new Parameter("Save Single Patch", FancyParamJPanel.BUTTON));

		panelGUI.addTabbedPane (new Parameter("Selection Manage", FancyParamJPanel.NEXT_TABBED_PANE));



		ActionListener buttonEstimateNormals = new ActionListener() {
			public void actionPerformed (ActionEvent e) {

				// Recomputes normals for every vertex of every geometry of every model, not only
				// the active one.
				for (int i = 0;i<models.size();i++) {
					Model3D model = models.get (i);
					for (int j = 0; j<model.dynamicGeometries.size(); j++) {
						model.getMeshGraph(j).estimateNormals(model.getAllVertices(j));
					}
				}
			}
		};
		panelGUI.addButton ("Re-Compute Normals", buttonEstimateNormals, new Parameter("Re-Compute Normals", FancyParamJPanel.BUTTON));

		ActionListener buttonRemoveSelection = new ActionListener() {
			public void actionPerformed (ActionEvent e) {

				for (int i = 0;i<models.size();i++) {
					Model3D model = models.get (i);
					for (int j = 0; j<model.dynamicGeometries.size(); j++) {
						// Works on patch 0 of every model, whatever patch is active: its vertices
						// are removed, then the index list and vertex list are compacted in that
						// order.
						model.getMeshGraph(j).removeVertices(model.getSelectedPatch(j, 0));
						model.getMeshGraph(j).compressIndices();
						model.getMeshGraph(j).compressVertices(model.getSelectedPatch(j, 0));

					}
				}
			}
		};
		panelGUI.addButton ("Remove Selection(continuous)", buttonRemoveSelection, new Parameter("Remove Selection(continuous)", FancyParamJPanel.BUTTON));

		ActionListener buttonFillHole = new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				for (int i = 0;i<models.size();i++) {
					Model3D model = models.get (i);
					for (int j = 0; j<model.dynamicGeometries.size(); j++) {
						MeshGraph graph1= model.getMeshGraph(j);
						// Indices are compacted before holes are searched, so the hole search runs
						// on the compacted index list.
						graph1.compressIndices();
						graph1.connectHoles(graph1.getMeshHoles());
					}
				}
			}
		};	
		panelGUI.addButton ("Fill Holes", buttonFillHole, new Parameter("Fill Holes", FancyParamJPanel.BUTTON));

		ActionListener buttonVisualizeHole = new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				for (int i = 0;i<models.size();i++) {
					Model3D model = models.get (i);
					for (int j = 0; j<model.dynamicGeometries.size(); j++) {
						ArrayList holes = model.getMeshGraph(j).getMeshHoles();
						model.getMeshGraph(j).visualizeHoles(holes);
					}
				}
			}
		};	
		panelGUI.addButton ("Visualize Holes", buttonVisualizeHole, new Parameter("Visualize Holes", FancyParamJPanel.BUTTON));

		float[] filterBandParams = {0.0f,0.5f,1.0f,0.0f};
		AdjustmentListener scrollbarFilterBand = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {

				floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
				// The slider value becomes the step size passed to the next smoothing run; it does
				// not smooth by itself.
				smoothSpeed = new Float(adjustable.getFloatValue()).floatValue();
			}		 
		};

		panelGUI.addFloatNumericScrollbar (filterBandParams, scrollbarFilterBand, 
				new Parameter("Smooth Diffusion Speed",  FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));				


		ItemListener menuSmoothMethod = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {

				filterMethod = e.getItem().toString();
			}
		};
		final String[] smoothMethodList = {"Taubin" , "Laplacian"  };		
		panelGUI.addComboBox ("Smooth Algorithm", smoothMethodList, menuSmoothMethod, new Parameter("Smooth Algorithm", FancyParamJPanel.COMBO_BOX));

		ActionListener buttonSmoothIter = new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				String text = ((JTextField) e.getSource()).getText();
				// The typed text must be an integer; a non-numeric entry throws
				// NumberFormatException inside the handler and leaves the previous iteration count
				// in place.
				smoothIteration = Integer.parseInt(text);

			}
		};

		panelGUI.addTextField ("Smooth Iterations", buttonSmoothIter, new Parameter("Smooth Iterations", FancyParamJPanel.TEXT_FIELD));

		ActionListener buttonSmooth = new ActionListener() {
			public void actionPerformed (ActionEvent e) {

				if ((activeModelIndex>=0) && (activeModelIndex<models.size())) {
					Model3D model = models.get (activeModelIndex);
					for (int j = 0; j<model.dynamicGeometries.size(); j++) {

						// Smoothing works only on the active patch of the active model, per
						// geometry; a null selection prints a message and an empty one is skipped.
						Collection dynSelectedIndices = model.getSelectedPatch(j,model.getActivePatchIndex());	
						if(dynSelectedIndices == null){
							System.out.println("Please select surface to smooth");
						}
						else if (dynSelectedIndices.size() > 0) {
							// check to see if the surface is an indexed triangle array
							DynamicIndexedGeometryArray dynGeometry = model.getGeometry(j);
							// Each iteration applies one pass of the chosen filter with
							// smoothSpeed and re-estimates normals of the selected vertices, e.g.
							// 3 iterations give 3 filter passes and 3 normal updates; only
							// triangle arrays are touched, and the filter name is matched ignoring
							// case.
							for (int cnt = 0; cnt < smoothIteration; cnt++ ) {		
								if (dynGeometry instanceof DynamicIndexedTriangleArray) {
									if (filterMethod.equalsIgnoreCase("Taubin"))
										MeshAlgorithms.smoothTaubin(dynGeometry,model.getMeshGraph(j),dynSelectedIndices,smoothSpeed);
									else if (filterMethod.equalsIgnoreCase("Laplacian"))	
										MeshAlgorithms.smoothLaplacian(dynGeometry,model.getMeshGraph(j),dynSelectedIndices,smoothSpeed);
									model.getMeshGraph(j).estimateNormals(dynSelectedIndices);
								}

							}
						}
					}
				}	else {
					JOptionPane.showMessageDialog(null, "Select active model first");
				}
			}
		};

		panelGUI.addButton ("Smooth Surface", buttonSmooth, new Parameter("Smooth Surface", FancyParamJPanel.BUTTON));


		ActionListener buttonRefineMesh = new ActionListener() {
			public void actionPerformed (ActionEvent e) {

				for (int i = 0;i<models.size();i++) {
					Model3D model = models.get (i);
					for (int j = 0; j<model.dynamicGeometries.size(); j++) {
						model.getMeshGraph(j).refineMesh(model.getSelectedPatch(j, model.getActivePatchIndex()));
						model.getMeshGraph(j).compressIndices();
						model.getMeshGraph(j).compressVertices(model.getSelectedPatch(j, model.getActivePatchIndex()));
					}
				}
			}
		};
		panelGUI.addButton ("Refine Mesh", buttonRefineMesh, new Parameter("Refine Mesh", FancyParamJPanel.BUTTON));

		ActionListener buttonCompressMesh = new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				for (int i = 0;i<models.size();i++) {
					Model3D model = models.get (i);
					for (int j = 0; j<model.dynamicGeometries.size(); j++) {
						model.getMeshGraph(j).compressMesh(model.getSelectedPatch(j, model.getActivePatchIndex()));
						model.getMeshGraph(j).compressIndices();
						model.getMeshGraph(j).compressVertices(model.getSelectedPatch(j, model.getActivePatchIndex()));
					}
				}
			}
		};
		panelGUI.addButton ("Compress Mesh", buttonCompressMesh, new Parameter("Compress Mesh", FancyParamJPanel.BUTTON));

		ActionListener buttonMergeMeshes = new ActionListener() {
			public void actionPerformed (ActionEvent e) {

				// Merges every other model into the active model A, using each other model's
				// current transform, a distance threshold of 30 and a texture scale that stays 0.0
				// unless textures are combined.
				Model3D modelA = models.get(activeModelIndex);
				double disThresh=30;
				double scale=0.0;

				for (int k=0; k<models.size(); k++) {	
					Model3D modelB=models.get(k);
					Transform3D transform=modelB.getTransform();

					BranchGroup bgA=modelA.getBranchGroup();
					Vector shapeVectorA=Renderer.saveGroup(bgA);
					Shape3D shapeA=(Shape3D)shapeVectorA.get(0);
					Appearance aA=shapeA.getAppearance();

					// A's texture is read again on each pass through the loop, so after one merge
					// the next model's texture is appended to the already widened image.
					Texture tA=aA.getTexture();
					int widthA=0;
					int heightA=0;
					int typeA=0;
					BufferedImage biA=null;
					if(tA!=null){
						biA=((ImageComponent2D)tA.getImage(0)).getImage();
						widthA=biA.getWidth();
						heightA=biA.getHeight();
						typeA=biA.getType();

					}									

					if (!modelB.equals(modelA)) {
						scale=0.0;

						BranchGroup bgB=modelB.getBranchGroup();
						Vector shapeVector=Renderer.saveGroup(bgB);
						Shape3D shapeB=(Shape3D)shapeVector.get(0);
						Appearance aB=shapeB.getAppearance();
						Texture tB=aB.getTexture();

						if(tB!=null){						
							BufferedImage biB=((ImageComponent2D)tB.getImage(0)).getImage();
							int widthB=biB.getWidth();
							int heightB=biB.getHeight();						
							// Textures are combined only when both images have the same height: B
							// is drawn to the right of A and the result replaces A's texture; with
							// different heights a message is printed and scale stays 0.0.
							if(heightB==heightA){
								int newWidth=widthA+widthB;
								int newHeight=Math.max(heightA,heightB);
								// Fraction of the new width taken by A's image, e.g. widths 1024
								// and 512 give a 1536-wide image and a scale of 1024/1536 ≈ 0.667.
								scale=(double)widthA/newWidth;				
								// BufferedImage cannot be constructed with TYPE_CUSTOM, so that
								// case falls back to TYPE_INT_ARGB; any other type of A's image is
								// reused.
								BufferedImage newImage = new BufferedImage(newWidth, newHeight,typeA==BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : typeA);
								Graphics2D g2d = newImage.createGraphics();
								g2d.drawImage(biA,0,0,null);
								g2d.drawImage(biB,widthA,0,null);
								g2d.dispose();
								Texture2D newtext=new Texture2D(Texture.BASE_LEVEL,Texture.RGB,newImage.getWidth(),newImage.getHeight());
								ImageComponent2D ic=new ImageComponent2D(ImageComponent2D.FORMAT_RGB4,newImage);					
								newtext.setImage(0,ic);
								aA.setTexture(newtext);

							}else
								System.out.println("Images are not in same dimension, merge cannot handle it now!");
						}

						// Geometries are paired by position: A's geometry j is merged with B's
						// geometry j into A's mesh graph j, then duplicate coordinates are
						// removed.
						for (int j = 0; j<modelA.dynamicGeometries.size(); j++) {
							DynamicIndexedGeometryArray dynA=modelA.getGeometry(j);
							DynamicIndexedGeometryArray dynB=modelB.getGeometry(j);
							dynA.mergeDynamicIndexedGeometryArray(dynB,modelA.getMeshGraph(j),transform,disThresh,scale);							
							dynA.removeRedundantCoordinates();
						}
					}	

				}				

			}

		};
		panelGUI.addButton ("Merge Meshes", buttonMergeMeshes, new Parameter("Merge Meshes", FancyParamJPanel.BUTTON));
		panelGUI.addTabbedPane (new Parameter("Surface Editing", FancyParamJPanel.NEXT_TABBED_PANE));


		ActionListener buttonEstimateNormal = new ActionListener() {
			public void actionPerformed (ActionEvent e) {

				for (int i = 0;i<models.size();i++) {
					Model3D model = models.get (i);
					// A temporary patch holding all vertices gives estimateNormals a full index
					// set and is removed afterwards, so the model's real patches and active patch
					// are left unchanged.
					int tempPatch = model.addEmptyPatch();
					model.selectAllVertices(tempPatch);
					for (int j = 0; j < model.dynamicGeometries.size(); j++) {

						model.getMeshGraph(j).estimateNormals(model.getSelectedPatch(j, tempPatch));
					}
					model.removeSelectionPatch(tempPatch);
				}
			}
		};
		panelGUI.addButton ("Re-Estimate Normal", buttonEstimateNormal, new Parameter("Re-Estimate Normal", FancyParamJPanel.BUTTON));

		ActionListener buttonEstimateCurvature = new ActionListener() {
			public void actionPerformed (ActionEvent e) {

				Color3f selectionC = new Color3f(0.5f,0.2f,0.2f);

				for (int i = 0;i<models.size();i++) {
					Model3D model = models.get (i);
					for (int j = 0; j<model.dynamicGeometries.size(); j++) {	
						//Visualize Curvature only works for the selected surface
						Collection dynSelectedIndices = model.getSelectedPatch(j,model.getActivePatchIndex());				
						if (dynSelectedIndices.size() > 0) {
							DynamicIndexedGeometryArray dynGeometry = model.getGeometry(j);
							if (dynGeometry instanceof DynamicIndexedTriangleArray) {
								// Curvature is painted over the active patch with a neighborhood
								// of 12 times the mean edge length, e.g. a mean edge of 0.5 gives
								// 6.0; only triangle arrays are painted.
								float avgEdgeLength = model.getMeshGraph(j).computeAverageEdgeLength();								
								((DynamicIndexedTriangleArray) dynGeometry).paintCurvatures(model.getMeshGraph(j), dynSelectedIndices, 12.0f* avgEdgeLength);
							}		

						}
					}
				}
			}
		};
		panelGUI.addButton ("Visualize Curvatures", buttonEstimateCurvature, new Parameter("Visualize Curvatures", FancyParamJPanel.BUTTON));


		ItemListener menuSegmentMethod = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				segmentationMethod = e.getItem().toString();
			}
		};
		final String[] segmentMethodList = {"Markov Random Field", "Min Spanning Tree", "Water Shed", "Ridge Walking" };		
		panelGUI.addComboBox ("Segmentation Algorithms", segmentMethodList, menuSegmentMethod, new Parameter("Segmentation Algorithms", FancyParamJPanel.COMBO_BOX));

		ActionListener buttonSegmentation = new ActionListener() {
			public void actionPerformed (ActionEvent e) {

				// Markov random field segmentation of all vertices: labels are computed once and
				// painted, then refined by 20 rounds of potential reduction with a repaint after
				// each, and painted once more at the end.
				if(segmentationMethod.equalsIgnoreCase("Markov Random Field")){
					for (int i = 0;i<models.size();i++) {
						Model3D model = models.get (i);
						for (int j = 0; j < model.dynamicGeometries.size(); j++) {
							DynamicIndexedGeometryArray dynGeometry = model.getGeometry(j);

							float avgEdgeLength = model.getMeshGraph(j).computeAverageEdgeLength();
							PaintSegmentation PSeg = new PaintSegmentation();
							HashMap segLabels = PSeg.LabelGraph(model.getMeshGraph(j), dynGeometry,model.getAllVertices(j));						
							BranchGroup lineBG = PSeg.paintSegmentation(model.getAllVertices(j), dynGeometry, 
									12.0f * avgEdgeLength, segLabels);
							for(int k = 0; k < 20; k++) {
								segLabels = PSeg.reduceMRFPotential( model.getAllVertices(j), segLabels,  model.getMeshGraph(j));
								lineBG = PSeg.paintSegmentation(model.getAllVertices(j), dynGeometry, 12.0f * avgEdgeLength, segLabels);
							}

							lineBG = PSeg.paintSegmentation(model.getAllVertices(j), dynGeometry, 12.0f * avgEdgeLength, segLabels);

						}
					}		
				}
				//Min Spanning Tree Algotithm
				if(segmentationMethod.equalsIgnoreCase("Min Spanning Tree")){	
					Random randVal = new Random();
					for (int i = 0; i < models.size(); i++) {
						Model3D model = models.get(i);
						for (int j = 0; j < model.dynamicGeometries.size(); j++) {
							DynamicIndexedGeometryArray dynGeometry = model.getGeometry(j);							
							// check to see if the surface is an indexed triangle array
							if (dynGeometry instanceof DynamicIndexedTriangleArray) {
								// Each component returned by the curvature spanning-tree
								// segmentation is painted one random color; the components are
								// cast to ComponentGraph, whose node indices are vertex indices.
								Collection<Component> components=
									MeshAlgorithms.curvatureMSTSegmentation(model.getMeshGraph(j),(DynamicIndexedTriangleArray)dynGeometry);
								// Generate random color for segmented RGB
								Iterator nodeIter = components.iterator();
								while(nodeIter.hasNext()) 
								{
									ComponentGraph componentNode=(ComponentGraph)nodeIter.next();
									Color3f componentColor = new Color3f();
									componentColor.x=randVal.nextFloat();
									componentColor.y=randVal.nextFloat();
									componentColor.z=randVal.nextFloat();
									IndexedGeometryArray byRefGeometry = dynGeometry.getGeometry();
									DynamicIndexedGeometryArrayUpdater igeomUpdater = dynGeometry.getGeometryUpdater();						
									// The updater is flagged for colors only, so updateData
									// rewrites the color array without touching coordinates or
									// normals.
									igeomUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS; 
									int[] indices = igeomUpdater.updateIndices;
									float[] updateColors = igeomUpdater.updateColors;
									Iterator internalNodeIter=componentNode.digraph.getNodes().iterator();
									while(internalNodeIter.hasNext())
									{
										DefaultGraphNode internalNode=(DefaultGraphNode)internalNodeIter.next();
										int index=(Integer)internalNode.getIndex();
										// Colors are stored as packed RGB floats, three per
										// vertex, e.g. vertex 10 uses slots 30, 31 and 32.
										updateColors[index*3] = componentColor.x;
										updateColors[index*3+1] = componentColor.y;
										updateColors[index*3+2] = componentColor.z;
									}
									byRefGeometry.updateData (igeomUpdater);
								}		

							}



						}
					}

				}
				//Ridge Walking Algotithm
				if(segmentationMethod.equalsIgnoreCase("Ridge Walking")){
					// Ridge walking runs only on models whose data set index is among the objects
					// selected in the frame, asking for its two settings once per such model.
					int[] selectedDatasetIndices = canvasFrame.getSelectedObjectIndices();
					for (int i = 0;i<models.size();i++) {
						Model3D model = models.get (i);						
						for (int kk = 0; kk < selectedDatasetIndices.length; kk++) {
							if (model.datasetIndex == selectedDatasetIndices[kk]) {								
								double ratioLoopEdge =0.2;
								// Cancelling the first dialog keeps a ratio of 0.2 and cancelling
								// the second leaves the count at -1; non-numeric input throws a
								// NumberFormatException inside the handler.
								String inputString = JOptionPane.showInputDialog ("Enter the ratio of loopy edges (0-1):", 0.2);
								if (inputString != null) {
									ratioLoopEdge = (Double.valueOf(inputString)).doubleValue();		
								}
								int num=-1;
								String inputString2 = JOptionPane.showInputDialog("Enter the number of segmentation:",8);
								if(inputString2!=null){
									num=(Integer.valueOf(inputString2)).intValue();
								}

								for (int j = 0; j < model.dynamicGeometries.size(); j++) {
									DynamicIndexedGeometryArray dynGeom = model.getGeometry(j);

									MeshGraph passedGraph = model.getMeshGraph(j);
									String criterion="concave";



									// Each returned vertex set, with the concave criterion, is
									// given one random color through setColors.
									ArrayList<HashSet> loopAndPatchList = SurfaceSegmentation.ridgeWalkingSegmentation(dynGeom,passedGraph,ratioLoopEdge,criterion,num);
									for (int k=0; k < loopAndPatchList.size(); k++) {		
										Color3f pointColor = new Color3f( (float)Math.random(), (float)Math.random(), (float)Math.random());										    
										HashSet colorSet = loopAndPatchList.get(k);
										int[] colorIndices = new int[colorSet.size()];
										int m = 0;
										for (Iterator<Integer> indexIter = colorSet.iterator(); indexIter.hasNext();) {
											int index = indexIter.next();	
											colorIndices[m] = index;
											m = m + 1;

										}
										dynGeom.setColors(colorIndices, pointColor);

									}
								}

							}	
						}
					}				

				}

				else if(segmentationMethod.equalsIgnoreCase("Water Shed")){
					// Watershed segmentation colors every non-empty patch of every geometry with
					// one random color in the packed RGB array.
					for(int j = 0; j < models.size(); j++) {
						Model3D model = models.get(j);
						for(int m=0;m<model.dynamicGeometries.size();m++){
							DynamicIndexedGeometryArray dynGeom = model.getGeometry(m);
							IndexedGeometryArray byRefGeometry = dynGeom.getGeometry();
							MeshGraph passedGraph = model.getMeshGraph(m);
							DynamicIndexedGeometryArrayUpdater geometryUpdater= dynGeom.getGeometryUpdater();
							geometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS; 
							float[] updateColors = geometryUpdater.updateColors;
							ArrayList<HashSet> patchList = SurfaceSegmentation.watershedSegmentation(dynGeom, passedGraph);
							for(int i = 0; i < patchList.size(); i++){
								HashSet patch = patchList.get(i);
								if(patch.size()!=0){
									Color3f color= new  Color3f((float)Math.random(),(float)Math.random(),(float)Math.random());


									Iterator<Integer> Iter = patch.iterator();
									while(Iter.hasNext()){
										int index=Iter.next();
										updateColors[index*3] = color.x;
										updateColors[index*3+1] = color.y;
										updateColors[index*3+2] = color.z;							
									}
								} 

							}

							// One updateData call per geometry pushes all patch colors at once
							// after the loop.
							byRefGeometry.updateData (geometryUpdater);

						}


					}
				}

			}
		};
		panelGUI.addButton ("Surface Segmentation", buttonSegmentation, new Parameter("Surface Segmentation", FancyParamJPanel.BUTTON));		


		ActionListener buttonEstimateAxis1 = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// For each selected model an axis is fitted to all vertex coordinates and normals
				// of its first mesh graph and shown as a cylinder attached under the model's
				// branch group.
				int[] selectedDatasetIndices = canvasFrame.getSelectedObjectIndices();	
				for (int i = 0; i < models.size(); i++) {	
					Model3D model = models.get(i);
					System.out.println("model index "+model.datasetIndex);


					for(int j=0;j<selectedDatasetIndices.length;j++){

						if(model.datasetIndex==selectedDatasetIndices[j]){

							for(int k=0;k<model.dynamicGeometries.size();k++){
								Point3d pointOnLine = new Point3d();
								Vector3d lineDirection = new Vector3d();
								// Fixed fitting settings: every vertex used (decimate by 1), 200
								// iterations, polynomial degree 4 and a surface normal weight of
								// 0.1.
								int DECIMATEBY = 1;
								int numIterations = 200;
								int modelDegree = 4;
								double surfaceNormalWeight = 0.1;							
								MeshGraph sherdMesh = model.getMeshGraph(0);
								DynamicIndexedGeometryArray igeom = sherdMesh.getGeometry();
								IndexedGeometryArray byRefGeometry = igeom.getGeometry();
								Point3d[] meshcoordinatesAll = new Point3d[byRefGeometry.getVertexCount()];
								for (int m=0;m<meshcoordinatesAll.length;m++) {
									meshcoordinatesAll[m] = new Point3d();
								}		
								Vector3f[] meshnormalsAll = new Vector3f[byRefGeometry.getVertexCount()];
								for (int m=0;m<meshnormalsAll.length;m++) {
									meshnormalsAll[m] = new Vector3f();
								}								
								Java3DGeometryUtils.universalGetCoordinates(meshcoordinatesAll,meshnormalsAll,byRefGeometry);					

								MeshAlgorithms.estimateAxis(meshcoordinatesAll, meshnormalsAll, null, pointOnLine,lineDirection, DECIMATEBY, false, numIterations, modelDegree, surfaceNormalWeight);								
								Color3f cylinder_color = getColor3fFromIndex(model.datasetIndex);

								BranchGroup cylinderBG = AxisAlignmentMethods.generateCylinder(AxisAlignmentMethods.CYLINDER_RADIUS, AxisAlignmentMethods.CYLINDER_HEIGHT, pointOnLine, lineDirection, cylinder_color);
								// The cylinder is scaled by the inverse of the renderer's viewing
								// normalization factor for this data set, e.g. a factor of 4 gives
								// a scale of 0.25.
								double normf = canvas3D.getViewingNormalizationFactor(model.datasetIndex);
								BranchGroup modelBG = model.getBranchGroup();
								AxisAlignmentMethods.setCylinderScale(cylinderBG,1.0/normf);		

								modelBG.addChild(cylinderBG);																

							}	

						}
					}



				}


			}
		};
		panelGUI.addButton ("Estimate Axis without Segmentation", buttonEstimateAxis1, new Parameter("Estimate Axis without Segmentation", FancyParamJPanel.BUTTON));

		ActionListener buttonEstimateAxis2 = new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				for (int i = 0; i < models.size(); i++) {		
					Model3D model = models.get(i);


					for (int j = 0; j < model.dynamicGeometries.size(); j++) {


						// Uses each model's active patch: the mesh is moved to a standard pose
						// along an axis fitted to all vertices, the selection is segmented with
						// the random field method, and the resulting groups are used to estimate
						// the axis again.
						Collection dynSelectedIndices = model.getSelectedPatch(j,model.getActivePatchIndex());

						HashMap segLabels = new HashMap();	

						if (dynSelectedIndices.size() > 0) {
							DynamicIndexedGeometryArray dynGeometry = model.getGeometry(j);
							IndexedGeometryArray byRefGeometry = dynGeometry.getGeometry();
							Point3d[] meshcoordinatesAll = new Point3d[byRefGeometry.getVertexCount()];
							for (int m=0;m<meshcoordinatesAll.length;m++) {
								meshcoordinatesAll[m] = new Point3d();
							}	
							Vector3f[] meshnormalsAll = new Vector3f[byRefGeometry.getVertexCount()];
							for (int m=0;m<meshnormalsAll.length;m++) {
								meshnormalsAll[m] = new Vector3f();
							}								
							Java3DGeometryUtils.universalGetCoordinates(meshcoordinatesAll,meshnormalsAll,byRefGeometry);

							// The returned array holds a point on the axis in slots 0 to 2 and the
							// axis direction in slots 3 to 5.
							double[] axis_parameters =PointAlgorithms.getPluckerSolution(meshcoordinatesAll,meshnormalsAll,1);		
							Point3d estPointOnLine = new Point3d();
							Vector3d estLineDirection = new Vector3d();

							estPointOnLine.x = axis_parameters[0];
							estPointOnLine.y = axis_parameters[1];
							estPointOnLine.z = axis_parameters[2];
							//get estDirection	
							estLineDirection.x = axis_parameters[3];
							estLineDirection.y = axis_parameters[4];
							estLineDirection.z = axis_parameters[5];

							// The geometry is moved by this transform T before T is inverted, so
							// the order of transform and invert below matters.
							Transform3D transformVal = AxisEstimator.getMeshToStandardPositionTransform(estPointOnLine,estLineDirection);

							dynGeometry.transform(transformVal);

							// The model transform M becomes M times the inverse of T; a moved
							// vertex T·v then shows at M·T⁻¹·T·v = M·v, so the model stays where
							// it was on screen.
							Transform3D tgTransformVal = model.getTransform();
							transformVal.invert();
							tgTransformVal.mul(transformVal);
							model.setTransform(tgTransformVal);

							float avgEdgeLength = model.getMeshGraph(j).computeAverageEdgeLength();
							PaintSegmentation PSeg = new PaintSegmentation();

							// Labeling, the 20 refinement rounds and the final paint follow the
							// same steps as the random field segmentation button, but only over
							// the selected vertices.
							segLabels = PSeg.LabelGraph(model.getMeshGraph(j), dynGeometry,dynSelectedIndices);						
							BranchGroup lineBG = PSeg.paintSegmentation(dynSelectedIndices, dynGeometry, 
									12.0f * avgEdgeLength, segLabels);
							for(int k = 0; k < 20; k++) {
								segLabels = PSeg.reduceMRFPotential( dynSelectedIndices, segLabels,  model.getMeshGraph(j));
								lineBG = PSeg.paintSegmentation( dynSelectedIndices, dynGeometry, 12.0f * avgEdgeLength, segLabels);
							}
							lineBG = PSeg.paintSegmentation( dynSelectedIndices, dynGeometry, 12.0f * avgEdgeLength, segLabels);

							System.out.println("Segmentation finished");

							//Now convert the labeled geometry into groups
							ArrayList groupList = 	model.getMeshGraph(j).segmentGroup(model.getSelectedPatch(j,model.getActivePatchIndex()), segLabels);

							// The axis is estimated from the labeled groups of the active patch;
							// the renderer and frame are passed so results can be shown.
							MeshAlgorithms.axisEstimateFromSegmentation(dynGeometry, groupList,canvas3D,model.datasetIndex,canvasFrame);
						}
						else System.out.println("No Selection");

					}
				}
			}
		};
		panelGUI.addButton ("Quadratic Segment Surface and Estimate Axis", buttonEstimateAxis2, new Parameter("Quadratic Segment Surface and Estimate Axis", FancyParamJPanel.BUTTON));		



		ActionListener buttonEstimateSherdParams = new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// The solver is created once and stored in both solver fields; the global z axis
				// (0,0,1) and origin (0,0,0) are set as static values on FastPuzzleSolver at that
				// time.
				if(fastGartevia == null) {
					gartevia = fastGartevia = new FastPuzzleSolver();
					Vector3d globalZAxis = new Vector3d(0,0,1);
					Point3d globalOrigin = new Point3d(0,0,0);
					FastPuzzleSolver.globalZAxis = globalZAxis; 	
					FastPuzzleSolver.globalOrigin = globalOrigin;
				}

				for (int i = 0; i < models.size(); i++) {		
					Model3D model = models.get(i);

					// check to see if this model has been added yet,  if not,  then add it
					if(PuzzleSolver.getPuzzleFragment(model.datasetIndex) == null) {
						// Only models whose data set index has no registered fragment yet are
						// added, so pressing the button again does not add a sherd twice; each new
						// sherd gets its break curve, first mesh graph and branch group.
						Shape3D curveShape = AxisAlignmentMethods.extractBreakCurve(model);
						fastGartevia.addPotSherd(model.datasetIndex,model.filename,model.getMeshGraph(0), curveShape, model.getBranchGroup());
						canvas3D.setViewingTransform(model.datasetIndex);
					}					
				} 

				Vector sequenceNumbers = fastGartevia.getSequenceNumbers();
				int seq[] = new int[1];
				for(int i=0;i<sequenceNumbers.size();i++) {				
					seq[0] = (int) (Integer)sequenceNumbers.get(i);
					Color3f updatedColor = assignSherdColor3f((int) (Integer)sequenceNumbers.get(i));
				}					

			}

		};
		panelGUI.addButton ("Estimate Sherd Params", buttonEstimateSherdParams, new Parameter("Estimate Sherd Params", FancyParamJPanel.BUTTON));


		ActionListener buttonEstimateRBFSurface = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] selectedDatasetIndices = canvasFrame.getSelectedObjectIndices();

				// Selected data set indices are used directly as positions in models; each
				// produces a radial basis surface added as a new data set named with level 1.
				for(int i = 0; i < selectedDatasetIndices.length; i++) {
					// build the surface approximation
					Model3D model = models.get(selectedDatasetIndices[i]);

					BranchGroup newBG;
					newBG = RadialBasisFunctions3D.generateRadialBasis(model);
					String setname = "Points EuclideanDT Level = "+ 1;
					canvasFrame.addDataSet(setname, setname, setname, newBG);							
				}		


			}
		};
		panelGUI.addButton ("Estimate RBF Surface", buttonEstimateRBFSurface, new Parameter("Estimate RBF Surface", FancyParamJPanel.BUTTON));

		panelGUI.addTabbedPane (new Parameter("Surface Estimation", FancyParamJPanel.NEXT_TABBED_PANE));


		ItemListener checkboxShowAxis =  new ItemListener() {
			public void itemStateChanged (ItemEvent e) {


				// For every registered sherd, checking attaches its axis group under the sherd's
				// mesh group scaled by the viewing normalization factor, and unchecking detaches
				// it; nothing happens before the solver exists.
				if(fastGartevia !=null) {

					Vector sequenceNumbers = fastGartevia.getSequenceNumbers();

					for(int i=0;i<sequenceNumbers.size();i++) {
						PotSherd sherd = (PotSherd) PuzzleSolver.getPuzzleFragment((int) (Integer)sequenceNumbers.get(i));
						int datasetIndex = sherd.getSequenceNumber();						
						BranchGroup branchParent = canvas3D.searchTree(datasetIndex);
						Vector shapeVector = Renderer.saveGroup(branchParent);
						BranchGroup modelBG = sherd.meshGroup;
						BranchGroup cylinderBG = sherd.axisGroup;		
						double normf = canvas3D.getViewingNormalizationFactor(datasetIndex);

						// The state change is tested inside the loop, so one event attaches or
						// detaches the axes of every sherd.
						if (e.getStateChange() == ItemEvent.SELECTED) {
							AxisAlignmentMethods.attachSherdAxis(cylinderBG, modelBG, normf);
						}
						else				cylinderBG.detach();
					}
				}


			}								
		};				
		panelGUI.addCheckbox ("Show Axis", false, checkboxShowAxis, 
				new Parameter("Show Axis", FancyParamJPanel.CHECKBOX));


		ItemListener checkboxShowBreak =  new ItemListener() {
			public void itemStateChanged (ItemEvent e) {

				if(fastGartevia !=null) {

					Vector sequenceNumbers = fastGartevia.getSequenceNumbers();

					for(int i=0;i<sequenceNumbers.size();i++) {
						PotSherd sherd = (PotSherd) PuzzleSolver.getPuzzleFragment((int) (Integer)sequenceNumbers.get(i));
						int datasetIndex = sherd.getSequenceNumber();						
						BranchGroup branchParent = canvas3D.searchTree(datasetIndex);
						Vector shapeVector = Renderer.saveGroup(branchParent);
						BranchGroup modelBG = sherd.meshGroup;
						BranchGroup breakBG = sherd.breakGroup;		
						double normf = canvas3D.getViewingNormalizationFactor(datasetIndex);

						if (e.getStateChange() == ItemEvent.SELECTED) {
							// Same attach or detach pattern as Show Axis, applied to each sherd's
							// break curve group.
							AxisAlignmentMethods.attachSherdBreakCurve(breakBG, modelBG, normf);							
						}
						else				breakBG.detach();
					}
				}


			}								
		};				
		panelGUI.addCheckbox ("Show Break Curve", false, checkboxShowBreak, 
				new Parameter("Show Break Curve", FancyParamJPanel.CHECKBOX));


		ActionListener buttonMatchGenSurf = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int [] selectedDatasetIndices = canvasFrame.getSelectedObjectIndices();

				if(gartevia != null) {
					Vector sequenceNumbers = ((SherdPuzzleSolver)gartevia).getSequenceNumbers();

					ArrayList sherds = new ArrayList();

					// Collects the sherds whose sequence number matches a selected data set index;
					// a surface is generated only when at least two match.
					for(int i=0;i<sequenceNumbers.size();i++) {
						for(int j=0;j< selectedDatasetIndices.length;j++) {							

							PotSherd sherd = (PotSherd) gartevia.getPuzzleFragment(((Integer)sequenceNumbers.get(i)).intValue());
							if(sherd.getSequenceNumber() == selectedDatasetIndices[j]) {
								sherds.add(sherd);
							}						
						}				
					}

					if(sherds.size() < 2) {
						System.out.println("No sherds selected to assemble! Exiting.");
						return;
					}

					BranchGroup parentNode = ((SherdPuzzleSolver)gartevia).generateMeshSurface(sherds, true);

					canvasFrame.addDataSet("test1","test2","test3",parentNode);

				}
			}
		};
		panelGUI.addButton("Match & Generate 3D Surface", buttonMatchGenSurf, new Parameter("Match & Generate 3D Surface", FancyParamJPanel.BUTTON));		

		ActionListener buttonMatchGenSurfOsman = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(fastGartevia != null) {
					AxisAlignmentMethods.matchGenerate3DSurfaces(models,canvas3D,fastGartevia, canvasFrame);
				}
			}
		};
		panelGUI.addButton("Match & Generate 3D Surface - Osman", buttonMatchGenSurfOsman, new Parameter("Match & Generate 3D Surface - Osman", FancyParamJPanel.BUTTON));		


		ActionListener buttonSolveForRot = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(fastGartevia != null) {
					Vector sequenceNumbers = fastGartevia.getSequenceNumbers();

					ArrayList sherds = new ArrayList();
					for(int i=0;i<sequenceNumbers.size();i++) {
						PotSherd sherd = (PotSherd) PuzzleSolver.getPuzzleFragment(((Integer)sequenceNumbers.get(i)).intValue());
						// The i-th sequence number is paired with the i-th model's file name,
						// which is set on the sherd and added to its surface distribution's file
						// names.
						sherd.setFilename(models.get(i).filename);
						sherd.getSurfaceDistribution().filenames.add(models.get(i).filename);
						sherds.add(sherd);
					}	

					Transform3D t3d = new Transform3D();
					// flip along the z axis
					Matrix4d mtrxd = new Matrix4d();
					// Identity with m22 set to -1 mirrors through the xy plane, mapping (x, y, z)
					// to (x, y, -z); every registered sherd is transformed by it.
					mtrxd.setIdentity();
					mtrxd.m22 = -1.0;				
					t3d.set(mtrxd);

					Iterator iter = sherds.iterator();
					while(iter.hasNext()) {
						((PotSherd)iter.next()).transform(t3d);
					}					


				} 				
			}
		};
		panelGUI.addButton("Match Fragment Boundaries", buttonSolveForRot, new Parameter("Match Fragment Boundaries", FancyParamJPanel.BUTTON));

		ActionListener buttonClusterMatches = new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				int [] selectedDatasetIndices = canvasFrame.getSelectedObjectIndices();


				if(gartevia != null) {
					Vector sequenceNumbers = ((SherdPuzzleSolver)gartevia).getSequenceNumbers();

					ArrayList sherds = new ArrayList();

					// Same selection-matching loop as the surface generation button; the sherds
					// are then clustered by profile with false.
					for(int i=0;i<sequenceNumbers.size();i++) {
						for(int j=0;j< selectedDatasetIndices.length;j++) {							

							PotSherd sherd = (PotSherd) gartevia.getPuzzleFragment(((Integer)sequenceNumbers.get(i)).intValue());
							if(sherd.getSequenceNumber() == selectedDatasetIndices[j]) {
								sherds.add(sherd);								
							}						
						}				
					}


					((SherdPuzzleSolver)gartevia).clusterMatchesByProfile(sherds, false);		
				} 				
			}
		};
		panelGUI.addButton("Cluster Matches", buttonClusterMatches, new Parameter("Cluster Matches", FancyParamJPanel.BUTTON));

		ActionListener buttonClusterMatches1 = new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				int [] selectedDatasetIndices = canvasFrame.getSelectedObjectIndices();


				// Same as Cluster Matches but passes true to the profile clustering.
				if(gartevia != null) {

					Vector sequenceNumbers = ((SherdPuzzleSolver)gartevia).getSequenceNumbers();
					ArrayList sherds = new ArrayList();

					for(int i=0;i<sequenceNumbers.size();i++) {
						for(int j=0;j< selectedDatasetIndices.length;j++) {							

							PotSherd sherd = (PotSherd) gartevia.getPuzzleFragment(((Integer)sequenceNumbers.get(i)).intValue());
							if(sherd.getSequenceNumber() == selectedDatasetIndices[j]) {
								sherds.add(sherd);								
							}						
						}				
					}

					((SherdPuzzleSolver)gartevia).clusterMatchesByProfile(sherds, true);			

				} 				
			}
		};
		panelGUI.addButton("Euclidean Cluster Matches", buttonClusterMatches1, new Parameter("Euclidean Cluster Matches", FancyParamJPanel.BUTTON));


		ActionListener buttonSolvePuzzle = new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if(fastGartevia != null) {

					// Opens the solver window, attaches the shared solver to it and then starts
					// the solver.
					PuzzleSolverUI solverUI = new PuzzleSolverUI();
					solverUI.setVisible(true);
					solverUI.setPuzzleSolver(fastGartevia);

					fastGartevia.start();

				}
			}
		};
		panelGUI.addButton("Solve Puzzle", buttonSolvePuzzle, new Parameter("Solve Puzzle", FancyParamJPanel.BUTTON));

		ItemListener checkboxScatterAlign = new ItemListener() {
			public void itemStateChanged (ItemEvent e) {

				// Selecting runs the scatter-and-align animation on all models; deselecting
				// removes every behavior registered under the TCB spline interpolator name.
				if (e.getStateChange() == ItemEvent.SELECTED) {

					AxisAlignmentMethods.scatterAlignPieces(false, canvas3D, models);

				}
				else{
					canvas3D.removeAllBehaviors("RotPosScaleTCBSplinePathInterpolator");
				}

			}								
		};				
		panelGUI.addCheckbox ("Scatter Pieces and Align", false, checkboxScatterAlign, 
				new Parameter("Scatter Pieces and Align", FancyParamJPanel.CHECKBOX));


		ItemListener checkboxPedestalRotate = new ItemListener() {
			public void itemStateChanged (ItemEvent e) {

				if (e.getStateChange() == ItemEvent.SELECTED) {

					AxisAlignmentMethods.pedestalRotate(canvas3D, models);

				}
				else{
					// Deselecting removes every behavior registered under the path interpolator
					// name used by the pedestal rotation.
					canvas3D.removeAllBehaviors("RotPosScalePathInterpolator");
				}

			}								
		};				
		panelGUI.addCheckbox ("Pedestal Rotate", false, checkboxPedestalRotate, 
				new Parameter("Pedestal Rotate", FancyParamJPanel.CHECKBOX));				

		ActionListener buttonAlignBreaks = new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				int [] selectedDatasetIndices = canvasFrame.getSelectedObjectIndices();


				if(gartevia != null) {
					// Sherds of the selected data sets, found with the same nested matching loop,
					// are passed to solveForRotation with true.
					Vector sequenceNumbers = ((SherdPuzzleSolver)gartevia).getSequenceNumbers();
					ArrayList sherds = new ArrayList();

					for(int i=0;i<sequenceNumbers.size();i++) {
						for(int j=0;j< selectedDatasetIndices.length;j++) {							

							PotSherd sherd = (PotSherd) gartevia.getPuzzleFragment(((Integer)sequenceNumbers.get(i)).intValue());
							if(sherd.getSequenceNumber() == selectedDatasetIndices[j]) {
								sherds.add(sherd);
							}						
						}				
					}						 
					((SherdPuzzleSolver)gartevia).solveForRotation(sherds, true);



				} 				
			}
		};
		panelGUI.addButton("Align by Break Curves", buttonAlignBreaks, new Parameter("Pedestal Rotate", FancyParamJPanel.BUTTON));		


		ActionListener buttonAlignAxes = new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				int [] selectedDatasetIndices = canvasFrame.getSelectedObjectIndices();

				if(gartevia != null) {
					Vector sequenceNumbers = ((SherdPuzzleSolver)gartevia).getSequenceNumbers();

					for(int i=0;i<sequenceNumbers.size();i++) {
						for(int j=0;j< selectedDatasetIndices.length;j++) {							

							PotSherd sherd = (PotSherd) gartevia.getPuzzleFragment(((Integer)sequenceNumbers.get(i)).intValue());
							if(sherd.getSequenceNumber() == selectedDatasetIndices[j]) {
							}						
						}				
					}						 



				} 				
			}
		};
		panelGUI.addButton("Align by Axes", buttonAlignAxes, new Parameter("Align by Axes", FancyParamJPanel.BUTTON));				


		panelGUI.addTabbedPane (new Parameter("Axis Alignment", FancyParamJPanel.NEXT_TABBED_PANE));


		ActionListener buttonAddMatch = new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				// Each selected patch in the tree arrives as a list of model index then patch
				// index; fewer than two selections stops the handler, and beyond two only the
				// first two are used.
				ArrayList selections=canvasFrame.getTreePaneSelectedObjects();

				if(selections.size()<2)
				{
					System.out.println("Error: Select two sruface patches first");
					return;
				}
				else if(selections.size()>2)
					System.out.println("Warning: More than two sruface patches are selected, only first two patches are used");

				// Both selections must be patch lists; their graph nodes are looked up by model
				// and patch index and joined by a new match edge.
				if(selections.get(0) instanceof ArrayList){
					int modelIndex1=(Integer)((ArrayList)selections.get(0)).get(0);
					int patchIndex1=(Integer)((ArrayList)selections.get(0)).get(1);
					if(selections.get(1) instanceof ArrayList){
						int modelIndex2=(Integer)((ArrayList)selections.get(1)).get(0);
						int patchIndex2=(Integer)((ArrayList)selections.get(1)).get(1);
						AlignmentMatchNode node1=alignmentGraph.getNode(modelIndex1, patchIndex1);
						AlignmentMatchNode node2=alignmentGraph.getNode(modelIndex2, patchIndex2);
						AlignmentMatchEdge patchPair=new AlignmentMatchEdge(node1, node2);
						alignmentGraph.addEdge(patchPair);

						// The button's parent is the Surface Alignment page, whose component 4 is
						// the scroll pane of the match list.
						JScrollPane groupPane = (JScrollPane) ((JPanel) ((JButton) e.getSource()).getParent()).getComponent(4);
						JList groupList = (JList) groupPane.getViewport().getView();
						DefaultListModel lmodel = (DefaultListModel) groupList.getModel();
						// The label number is the list size before the new edge is added, e.g. the
						// first match added here reads Match0.
						lmodel.addElement(new String("Match"+matchedPatches.size()+": Model"+modelIndex1+"Patch"+patchIndex1+"-Model"+modelIndex2+"Patch"+patchIndex2));
						groupList.setSelectedIndex(lmodel.size()-1);						

						matchedPatches.add(patchPair);

					}
					else
						System.out.println("Error: Second selection is not a surface patch");
				}
				else
					System.out.println("Error: Fist selection is not a surface patch");	
			}
		};
		panelGUI.addButton ("Add Selected Patch Pair as Mathc Edge", buttonAddMatch, 
				new Parameter("Add Selected Patch Pair as Mathc Edge", FancyParamJPanel.BUTTON));


		ActionListener buttonRemoveMatch = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JScrollPane groupPane = (JScrollPane) ((JPanel) ((JButton) e.getSource()).getParent()).getComponent(4);
				JList groupList = (JList) groupPane.getViewport().getView();
				int selectedIndex=groupList.getSelectedIndex();
				// The selected row index is used for both the match list and matchedPatches,
				// relying on the two staying in the same order; the edge is then removed from the
				// graph.
				AlignmentMatchEdge patchPair=matchedPatches.get(selectedIndex);
				DefaultListModel lmodel = (DefaultListModel) groupList.getModel();
				lmodel.removeElementAt(selectedIndex);
				matchedPatches.remove(selectedIndex);
				alignmentGraph.removeEdge(patchPair);
			}
		};
		panelGUI.addButton ("Cancel Matched Patch Pair", buttonRemoveMatch, 
				new Parameter("Cancel Matched Patch Pair", FancyParamJPanel.BUTTON));

		ActionListener buttonSaveMatch = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Writes the current alignment graph's matches; loading rebuilds the list below
				// from the graph.
				MatchManager.saveMatches(alignmentGraph);
			}
		};
		panelGUI.addButton("Save Matches", buttonSaveMatch, new Parameter("Save Matches",FancyParamJPanel.BUTTON));		

		ActionListener buttonLoadMatch = new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				// Get the model list and put into the datamatchlist
				MatchManager.loadMatches(models,alignmentGraph);
				// Add the data into the matched list
				JScrollPane groupPane = (JScrollPane) ((JPanel) ((JButton) e.getSource()).getParent()).getComponent(4);
				JList groupList = (JList) groupPane.getViewport().getView();
				DefaultListModel lmodel = (DefaultListModel) groupList.getModel();
				lmodel.clear();

				// After loading into the graph, the list and matchedPatches are rebuilt from its
				// edges in iteration order so row i and entry i stay the same edge, and the last
				// row is selected.
				matchedPatches.clear();
				Collection edges = alignmentGraph.getEdges();

				if(edges.size()>0){
					Iterator iter = edges.iterator();
					while(iter.hasNext()){
						AlignmentMatchEdge edge=(AlignmentMatchEdge)iter.next();
						matchedPatches.add(edge);
						GraphNode[] nodes = edge.getGraphNodes();						
						int modelIndex0 = ((AlignmentMatchNode)nodes[0]).getModelIndex();
						int patchIndex0 = ((AlignmentMatchNode)nodes[0]).getPatchIndex();
						int modelIndex1 = ((AlignmentMatchNode)nodes[1]).getModelIndex();
						int patchIndex1 = ((AlignmentMatchNode)nodes[1]).getPatchIndex();
						lmodel.addElement(new String("Match"+matchedPatches.size()+": Model"+modelIndex0+"Patch"+patchIndex0+"-Model"+modelIndex1+"Patch"+patchIndex1));
					}
				}
				groupList.setSelectedIndex(lmodel.size()-1);
			}
		};
		panelGUI.addButton("Load Matches", buttonLoadMatch, new Parameter("Load Matches",FancyParamJPanel.BUTTON));		


		ListSelectionListener listMatchPair =  new ListSelectionListener () {
			public void valueChanged(ListSelectionEvent e) {

			}
		};
		panelGUI.addList (null, -1, ListSelectionModel.SINGLE_SELECTION,
				listMatchPair, new Parameter("Select Surface Matches", FancyParamJPanel.LIST));

		float[] sampleRateParams = {0.0f,0.25f,1.0f,0.0f};

		AdjustmentListener scrollbarSampleRate = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {

				floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();

				// Like the other settings on this page, the value is only stored; it takes effect
				// the next time Surface Alignment is pressed.
				sampleRate = new Float(adjustable.getFloatValue()).floatValue();
			}		 

		};

		panelGUI.addFloatNumericScrollbar (sampleRateParams, scrollbarSampleRate, 
				new Parameter("Sample Rate : ", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));

		ItemListener menuSampleMethod = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {

				sampleMethod = e.getItem().toString();
			}
		};

		final String[] sampleMethodList = {"Uniform" , "Geometrical Stable", "Random", "Whole"};	
		panelGUI.addComboBox ("Sample Method", sampleMethodList, menuSampleMethod, 
				new Parameter("Sample Method", FancyParamJPanel.COMBO_BOX));

		ItemListener menuAlignmentMethod = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {

				distanceCriterion = e.getItem().toString();
			}
		};
		final String[] disCriterionList = {"Point to Point" , "Point to Plane" };		

		panelGUI.addComboBox ("Distance Criterion", disCriterionList, menuAlignmentMethod, 
				new Parameter("Distance Criterion", FancyParamJPanel.COMBO_BOX));


		ActionListener buttonAlignment = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Aligns all models using the patch pairs in the alignment graph with the current
				// sampling method, distance criterion and sample rate.
				SurfaceAlignment.MultipleSurfacePatchAlignment(models, alignmentGraph,true,sampleMethod,distanceCriterion,sampleRate);
			}
		};

		panelGUI.addButton ("Surface Alignment", buttonAlignment, new Parameter("Surface Alignment", FancyParamJPanel.BUTTON));


		panelGUI.addTabbedPane(new Parameter("Surface Alignment", FancyParamJPanel.NEXT_TABBED_PANE));	

		int[] numBinsParams = {0, 0, 40, 100, 1};

		AdjustmentListener scrollbarNumBins = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {

				JScrollBar adjustable = (JScrollBar)e.getAdjustable();

				// Stores the bin count chosen on the slider in the numBins field.
				numBins = adjustable.getValue();
			}		 

		};

		panelGUI.addIntegerNumericScrollbar (numBinsParams, scrollbarNumBins, 
				new Parameter("Num of Bins : ", FancyParamJPanel.INTEGER_NUMERIC_W_SCROLLBAR));


		ActionListener buttonVisualDistance = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int numBins = 40;
				// Each match edge is evaluated with its first node's model and patch as the
				// evaluated side and its second node's as the reference.
				for(int i=0;i<matchedPatches.size();i++){
					AlignmentMatchEdge edge=matchedPatches.get(i);
					GraphNode[] nodes = edge.getGraphNodes();						
					int modelIndex0 = ((AlignmentMatchNode)nodes[0]).getModelIndex();
					int patchIndex0 = ((AlignmentMatchNode)nodes[0]).getPatchIndex();
					int modelIndex1 = ((AlignmentMatchNode)nodes[1]).getModelIndex();
					int patchIndex1 = ((AlignmentMatchNode)nodes[1]).getPatchIndex();
					Model3D modelEva = models.get(modelIndex0);
					Model3D modelRef = models.get(modelIndex1);
					MatchManager.visualizeAlignmentError(modelEva, modelRef, patchIndex0, patchIndex1,numBins);
				}
			}
		};

		panelGUI.addButton ("Visualize Match Distance", buttonVisualDistance, 
				new Parameter("Visualize Match Distance", FancyParamJPanel.BUTTON));

		ActionListener buttonSaveTransform = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MatchManager.saveTransforms(models);
			}
		};
		panelGUI.addButton("Save Transforms", buttonSaveTransform, new Parameter("Save Transforms",FancyParamJPanel.BUTTON));		

		ActionListener buttonLoadTransform = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MatchManager.loadTransforms(models);
			}
		};

		panelGUI.addButton("Load Transforms", buttonLoadTransform, new Parameter("Load Transforms",FancyParamJPanel.BUTTON));		

		ActionListener buttonMergeScans = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Passes the model count so the renderer's first models.size() data sets are
				// merged.
				MatchManager.mergeScans(canvas3D, models.size());
			}
		};

		panelGUI.addButton("Merge Scans", buttonMergeScans, new Parameter("Merge Scans",FancyParamJPanel.BUTTON));		


		// Tables shown in the panel: a 1×1 y-rotation, a 1×3 Rodrigues orientation, a 1×3
		// translation, 1×2 focal lengths, a 1×2 image center and 1×4 distortion coefficients; the
		// camera handler fills them and re-texturing reads them.
		Matrix yrotationAngleMatrix = new Matrix(1,1);
		yrotationTable = new MatrixTableModel (yrotationAngleMatrix);
		panelGUI.addTable (yrotationTable, new Parameter("Y-Rotation", FancyParamJPanel.TABLE));

		// Build an orientation vector, which can be viewed in the interface
		Matrix orientationMatrix = new Matrix(1,3);
		orientationTable = new MatrixTableModel (orientationMatrix);
		panelGUI.addTable (orientationTable, new Parameter("Orientation", FancyParamJPanel.TABLE));

		// Build a translation matrix, which can be viewed in the interface
		Matrix translationMatrix = new Matrix(1,3);
		translationTable = new MatrixTableModel (translationMatrix);
		panelGUI.addTable (translationTable, new Parameter("Translation(x,y,z)", FancyParamJPanel.TABLE));

		// Build a focal length matrix, which can be viewed in the interface
		Matrix focalLengthMatrix = new Matrix(1,2);
		focalLengthTable = new MatrixTableModel (focalLengthMatrix);
		panelGUI.addTable (focalLengthTable, new Parameter("Focal length(fx,fy)", FancyParamJPanel.TABLE));

		// Build an image center matrix, which can be viewed in the interface
		Matrix imgCenterMatrix = new Matrix(1,2);
		imgCenterTable = new MatrixTableModel (imgCenterMatrix);
		panelGUI.addTable (imgCenterTable, new Parameter("Image center (x,y)", FancyParamJPanel.TABLE));

		// Build a distort coeff matrix, which can be viewed in the interface
		Matrix distortionCoeffsMatrix = new Matrix(1,4);
		distortionCoeffsTable = new MatrixTableModel (distortionCoeffsMatrix);
		panelGUI.addTable (distortionCoeffsTable, new Parameter("Distortion coeffs (k1,k2,k3,k4)", FancyParamJPanel.TABLE));

		ActionListener textFilename = new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				// The texture viewer is created on first use from the resources.jminer bundle and
				// the default screen configuration, then reused.
				if (miner == null) {
					ResourceBundle minerbundle = ResourceBundle.getBundle ("resources.jminer");
					miner = new JMiner (null, GraphicsEnvironment.getLocalGraphicsEnvironment().
							getDefaultScreenDevice().getDefaultConfiguration(), minerbundle);
				}
				// The action command carries the entered file name, converted to a URL and loaded;
				// any failure is printed and the handler returns normally.
				URL url = JMiner.convertToURL(e.getActionCommand());
				System.out.println ("Loading URL : " + url);
				try {
					miner.loadURL(url);
				} catch (Exception exc) {
					System.out.println(exc);
				}
			}
		};

		panelGUI.addFilename("", textFilename, 
				new Parameter("Texture Input File"));

		ActionListener buttonLoadAngles = new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				int[] selectedDatasetIndices = canvasFrame.getSelectedObjectIndices();
				if (selectedDatasetIndices.length < 1) return;

				JFileChooser chooser = RenderFrame.getStandardFileChooser(1);
				int returnVal = chooser.showOpenDialog(null);
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					System.out.println("You chose to open this file: " + 
							chooser.getSelectedFile().getName());

					try {
						Model3D model = models.get(selectedDatasetIndices[0]);
						HashMap<String, Double> angleValues = null;								
						// Angles go into the first selected model's map, creating it on the first
						// load; loading another file overwrites entries with the same group name
						// and keeps the others.
						if (!angles.containsKey(model)) {
							angleValues = new HashMap<String, Double>();
							angles.put(model, angleValues);	
						} else {
							angleValues = angles.get(model);
						}

						String path = chooser.getSelectedFile().getPath();
						String path_and_filename = new String(path);
						FileInputStream fistream = new FileInputStream(path_and_filename);
						FileReader fr = new FileReader(path);
						BufferedReader reader = new BufferedReader(fr);
						String line = null;
						while ((line = reader.readLine()) != null) {

							// A line starting with "g " names a group; the next line is skipped
							// and the one after it must hold the rotation angle.
							if (line.startsWith("g ")) {
								String name = line.substring(2);
								line = reader.readLine();
								line = reader.readLine();

								// Cuts between the fixed prefix and the trailing unit, e.g. "#
								// rotation angle = 12.5 (degrees)" is 33 characters, so the
								// substring runs from 19 to 33-1-9 = 23 and gives "12.5"; the
								// extra 1 drops the space before the unit.
								String number = line.substring("# rotation angle = ".length(), line.length()-1-"(degrees)".length());	
								Double val = new Double(number.trim());
								angleValues.put(name, val); 
							}
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}							

			}
		};
		panelGUI.addButton ("Load angles...", buttonLoadAngles, new Parameter("Load angles...", FancyParamJPanel.BUTTON));

		ActionListener buttonReTexture = new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				int[] selectedDatasetIndices = canvasFrame.getSelectedObjectIndices();
				if (selectedDatasetIndices.length < 1) return;
				// Re-textures the first selected model from the current table values and its
				// loaded angles, or null when no angles were loaded for it.
				Model3D model = models.get(selectedDatasetIndices[0]);
				TextureMappingManager.reTextureSurface(model, orientationTable, translationTable, 
						imgCenterTable, focalLengthTable, distortionCoeffsTable,
					angles.get(model) );
			}
		};
		panelGUI.addButton ("Re-texture surface", buttonReTexture, new Parameter("Re-texture surface", FancyParamJPanel.BUTTON));

		ActionListener buttonLoadCameraFile =  new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				JFileChooser chooser = RenderFrame.getStandardFileChooser(1);
				int returnVal = chooser.showOpenDialog(null);
				if(returnVal == JFileChooser.APPROVE_OPTION) {

					System.out.println("You chose to open this file: " + 
							chooser.getSelectedFile().getName());

					try {
						String path = chooser.getSelectedFile().getPath();
						String path_and_filename = new String(path);
						FileInputStream fistream = new FileInputStream(path_and_filename);
						// Reads the calibration file and uses only the first camera; a null result
						// or a null first camera ends the handler.
						Camera[] cameras = Camera.readCameraCalibrationFile(fistream);

						if (cameras == null || cameras[0] == null) return;

						Camera myCamera = cameras[0];
						System.out.println("Read camera calibration file " + path_and_filename + ":\n" + myCamera.toString());

						// This is a Rodrigues rotation vector that can be converted to a rotation matrix
						Matrix rodVec = new Matrix(3, 1);
						rodVec.data[0][0] = myCamera.rodriguesOrientation.x;
						rodVec.data[1][0] = myCamera.rodriguesOrientation.y;
						rodVec.data[2][0] = myCamera.rodriguesOrientation.z;
						// Converts the camera's Rodrigues vector to a rotation matrix and then to
						// a Transform3D.
						Matrix[] xformMatrices = StereoCalibrateAlgorithms.rodrigues(rodVec);
						Matrix xformMatrix = xformMatrices[0];
						Transform3D xform3D = Java3DUtils.convertMatrixToTransform3D(xformMatrix);

						Vector3f myVector = new Vector3f();
						// Tables are filled from the camera before the selection is checked, so
						// they update even when no data set is selected.
						orientationTable.setValueAt(myCamera.rodriguesOrientation.x, 0, 0);
						orientationTable.setValueAt(myCamera.rodriguesOrientation.y, 0, 1);
						orientationTable.setValueAt(myCamera.rodriguesOrientation.z, 0, 2);

						translationTable.setValueAt(myCamera.translation.x, 0, 0);
						translationTable.setValueAt(myCamera.translation.y, 0, 1);
						translationTable.setValueAt(myCamera.translation.z, 0, 2);

						focalLengthTable.setValueAt(myCamera.focalDistance.x, 0, 0);
						focalLengthTable.setValueAt(myCamera.focalDistance.y, 0, 1);


						imgCenterTable.setValueAt(myCamera.ccd_center.x, 0, 0);
						imgCenterTable.setValueAt(myCamera.ccd_center.y, 0, 1);

						// Only the first four radial distortion coefficients fit the 1×4 table.
						for (int col = 0; col < 4; col++) {
							distortionCoeffsTable.setValueAt(myCamera.radial_distortion_coeffs[col], 0, col);
						}

						// get the current selected object index
						int[] selectedDatasetIndices = canvasFrame.getSelectedObjectIndices();
						// With a selected data set, its model is re-textured from the freshly
						// filled tables, using the call without angles.
						if (selectedDatasetIndices.length < 1) return;

						Model3D model = models.get(selectedDatasetIndices[0]);
						TextureMappingManager.reTextureSurface(model, orientationTable, translationTable, 
								imgCenterTable, focalLengthTable, distortionCoeffsTable);

					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}

			}
		};

		panelGUI.addButton ("Load Camera File", buttonLoadCameraFile, 
				new Parameter("Load Camera File", FancyParamJPanel.BUTTON));

		ItemListener checkboxSelect3DPts =  new ItemListener() {
			public void itemStateChanged (ItemEvent e) {

				if (e.getStateChange() == ItemEvent.SELECTED) {
					pickedPoints.clear();
				}
			}								
		};				
		panelGUI.addCheckbox ("Clear selected 3D Calibration Points", false, checkboxSelect3DPts, 
				new Parameter("Clear selected 3D Calibration Points", FancyParamJPanel.CHECKBOX));

		ActionListener buttonComputeCalibParams = new ActionListener() {
			public void actionPerformed (ActionEvent e) {

				// Calibration needs the texture viewer created by the Texture Input File field.
				if (miner == null) {
					System.out.println ("select 2D texture coordinates first");
					return;
				}
				// get the 2D coordinates
				ArrayList<Point> pickedPts2D = null;
				// look up the corresponding 3D coordinates
				// check that the two arrays are equal
				int N1 = pickedPts2D.size();
				int N2 = pickedPoints.size();
				if (N1 != N2) {
					System.out.println("selected different points in 2D and 3D");
					return;
				}
				// For now we will only assume only one set, although this
				// will probably need to be run a number of different times
				Matrix texCrd = new Matrix (2,N1);
				// The 2D points fill a 2×N matrix and the 3D points a 3×N matrix, one column per
				// point, with point i in column i of both.
				Point pt = new Point();
				for (int i=0;i<N1;i++) {
					pt = pickedPts2D.get(i);
					texCrd.data[0][i] = pt.x;
					texCrd.data[1][i] = pt.y;
				};
				Matrix ptsCrd = new Matrix (3,N2);
				Point3d pt3d = new Point3d();
				for (int i=0;i<N2;i++) {
					pt3d = (Point3d) pickedPoints.get(i);
					ptsCrd.data[0][i] = pt3d.x;
					ptsCrd.data[1][i] = pt3d.y;
					ptsCrd.data[2][i] = pt3d.z;
				};
				// Now store the texCrd and ptsCrd into a camera object				
				Camera camera = new Camera();
				// The camera is given a single view: each feature array has length 1, holding this
				// point set, its image size and an active flag.
				Matrix[] x_kk = new Matrix [1];
				x_kk[0] = texCrd;
				camera.features.pts2D = x_kk;
				Matrix[] X_kk = new Matrix[1];
				X_kk[0] = ptsCrd;
				camera.features.pts3D = X_kk;
				int[] width = new int[1];
				// The image size is fixed at 1600 by 1200 pixels for this view.
				width[0] = 1600;
				camera.features.imgWidth = width;
				int[] height = new int[1];
				height[0] = 1200;
				camera.features.imgHeight = height;
				boolean[] active = new boolean[1];
				active[0] = true;
				camera.features.active = active;

				// Calibration parameters to estimate
				int EST_ASPECT_RATIO = 1;
				int EST_FC = 2;
				int CHECK_COND = 4;
				int CENTER_OPTIM = 8;
				int EST_DIST = 16;
				int EST_ALPHA = 0;

				// Bit flags for the parameters to estimate: 1 | 2 | 4 | 16 | 0 | 8 = 31, so every
				// listed flag except the zero-valued EST_ALPHA is set.
				int estimationParameters = (EST_ASPECT_RATIO | EST_FC | CHECK_COND | EST_DIST | EST_ALPHA | CENTER_OPTIM);

				// Runs the iterative calibration on the camera; the estimated focal lengths,
				// center, skew, distortion and per-view rotation and translation are then printed
				// from the camera object.
				new StereoCalibrateAlgorithms(miner).goCalibOptimIter(camera,estimationParameters);

				if (true) {

					System.out.println("focus is: " + camera.focalDistance.x + ", " + camera.focalDistance.y);
					System.out.println("center is: " + camera.ccd_center.x + ", " + camera.ccd_center.y);

					System.out.println("alpha is: " + camera.pixelSkewAngle);

					System.out.println("k is: " + camera.radial_distortion_coeffs[0] + ", " + camera.radial_distortion_coeffs[1] + ", " + camera.radial_distortion_coeffs[2] + ", " + camera.radial_distortion_coeffs[3] + ", " + camera.radial_distortion_coeffs[4]);

					for (int i=0; i<camera.features.omkk.length; i++) {

						System.out.println("om[" + i + "] is: " 
								+ camera.features.omkk[i].data[0][0] + ", " 
								+ camera.features.omkk[i].data[1][0] + ", " 
								+ camera.features.omkk[i].data[2][0] );

						System.out.println("T[" + i + "] is: " 
								+ camera.features.Tkk[i].data[0][0] + ", " 
								+ camera.features.Tkk[i].data[1][0] + ", " 
								+ camera.features.Tkk[i].data[2][0] );
					}
				}				

			}
		};
		panelGUI.addButton("Compute Calib Params", buttonComputeCalibParams, new Parameter("Compute Calib Params", FancyParamJPanel.BUTTON));

		panelGUI.addTabbedPane(new Parameter("Result Post-process", FancyParamJPanel.NEXT_TABBED_PANE));




		panelGUI.display();

		return panelGUI.getJComponent ();

	}	


	/**
	 * Maps a zero-based index to a color: the index plus one is wrapped into 1..50, its remainder
	 * mod 7 picks which RGB channels are on (bit 0 red, bit 1 green, bit 2 blue), and each seven
	 * steps dim the channels by a third; indices below 0 give null.
	 */
	public static Color3f getColor3fFromIndex(int sequenceNoMinus1) {
		int sequenceNo = sequenceNoMinus1+1;
		Color3f colorVal = null;
		if (sequenceNo > 0) {
			while(sequenceNo>50) sequenceNo -= 50;
			int mod7 = sequenceNo % 7;
			if (mod7 == 0) mod7++;
			// Worked example: index 8 gives sequenceNo 9, mod7 2 and div7 = (9/7)/3 = 1/3, so r =
			// 0-1/3, g = 1-1/3 and b = 0-1/3, clamped below to (0, 0.667, 0); index 0 gives pure
			// red (1, 0, 0).
			float div7 = (sequenceNo / 7)/3.0f;
			float r = (mod7 & 1) - div7;
			float g = ((mod7 & 2) >> 1) - div7;
			float b = ((mod7 & 4) >> 2) - div7;
			if (mod7 == 0) {
				r = 1 - div7;
				g = 1 - div7;
				b = 1 - div7;
			}
			// Channels that the dimming pushes below 0 are clamped to 0, and all channels are kept
			// within 0 to 1.
			if (r < 0) r = 0;
			if (r > 1) r = 1;
			if (g < 0) g = 0;
			if (g > 1) g = 1;
			if (b < 0) b = 0;
			if (b > 1) b = 1;		
			colorVal = new Color3f(r, g, b);
		}
		return(colorVal);
	}

	/**
	 * Computes the same index-to-color mapping as getColor3fFromIndex, step for step.
	 */
	public static Color3f assignSherdColor3f(int sequenceNoMinus1) {
		int sequenceNo = sequenceNoMinus1+1;
		Color3f colorVal = null;
		if (sequenceNo > 0) {
			while(sequenceNo>50) sequenceNo -= 50;
			int mod7 = sequenceNo % 7;
			if (mod7 == 0) mod7++;
			float div7 = (sequenceNo / 7)/3.0f;
			float r = (mod7 & 1) - div7;
			float g = ((mod7 & 2) >> 1) - div7;
			float b = ((mod7 & 4) >> 2) - div7;
			if (mod7 == 0) {
				r = 1 - div7;
				g = 1 - div7;
				b = 1 - div7;
			}
			if (r < 0) r = 0;
			if (r > 1) r = 1;
			if (g < 0) g = 0;
			if (g > 1) g = 1;
			if (b < 0) b = 0;
			if (b > 1) b = 1;		
			colorVal = new Color3f(r, g, b);
		}
		return(colorVal);
	}

	// This will detect the external selection events
	public void valueChanged(TreeSelectionEvent e) {

		// Tree selection handler: for each selected path only its last node is read; a scene
		// branch group makes its data set's model active, and a patch branch group makes its model
		// active and sets that patch as the model's active patch.
		boolean optVerbose = false;
		// Get all nodes whose selection status has changed
		TreePath[] selectedPaths = ((JTree)e.getSource()).getSelectionPaths();
		if (selectedPaths != null){
			//loop around Paths
			for(int i=0; i<selectedPaths.length; i++){
				if (optVerbose) {
					System.out.println("selectedPath["+i+"] = "+selectedPaths[i]);
				}
				// The inner loop starts at the last element of the path, so it runs once, on the
				// selected leaf.
				Object[] pathNodes=selectedPaths[i].getPath();
				//loop around nodes
				for(int j=pathNodes.length-1;j<pathNodes.length;j++){
					// Extract the selected Node;
					DefaultMutableTreeNode node=(DefaultMutableTreeNode)pathNodes[j];
					// Get node's contents i.e. user object
					Object nodeInfo=node.getUserObject();
					if (nodeInfo==null) {
						// do nothing
					} else {
						if (optVerbose) {
							System.out.println("Path["+i+"],element[" + j+ "] = " +
									new String(nodeInfo.getClass().toString()));
						}

						// Only Java 3D branch groups matter here; other node contents and nodes
						// without a user object are ignored.
						if(nodeInfo instanceof Node){
							Node j3DNode=(Node)nodeInfo;
							// Get model data
							if(j3DNode != null && j3DNode instanceof BranchGroup){
								Object j3DNodeUserData = j3DNode.getUserData();

								if(j3DNodeUserData instanceof SceneFile){									
									SceneFile j3DNodeSceneData = (SceneFile) j3DNodeUserData;
									// The scene file number is used directly as the position of
									// the model in models.
									int idx = j3DNodeSceneData.getFileNum();
									// A negative file number ends the handler at once, skipping
									// later paths and the tree info refresh at the end.
									if (idx < 0) return;
									// The previously active model is deactivated before the index
									// changes, so only one model is active at a time.
									if (activeModelIndex >= 0) models.get(activeModelIndex).deactiveModel();
									activeModelIndex = idx;
									models.get(activeModelIndex).activeModel(); 		
								}
								// A patch branch group carries its own model and patch indices,
								// which become the active model and that model's active patch.
								if(j3DNode instanceof SelectedPatchBranchGroup){
									int mIndex=((SelectedPatchBranchGroup) j3DNode).getModelIndex();
									int pIndex=((SelectedPatchBranchGroup) j3DNode).getPatchIndex();
									if (activeModelIndex >= 0) models.get(activeModelIndex).deactiveModel();
									activeModelIndex=mIndex;
									Model3D model=models.get(activeModelIndex);
									model.activeModel(); 
									model.setActivePatchIndex(pIndex);
								}
							}		
						}			    
					}

				}
			}

		}
		// Runs after all selected paths are processed, unless an early return above ended the
		// handler.
		canvasFrame.updateTreePaneInfo();
	}

	/**
	 * Called by a Model3D this object listens to; it adds a tree entry and an alignment graph node
	 * for the active model's current active patch, as Add Patch does but without creating a new
	 * patch.
	 */
	public void stateChanged (ChangeEvent e) {

		// Events from sources other than a Model3D are ignored.
		if (e.getSource() instanceof Model3D){


			if ((activeModelIndex>=0) && (activeModelIndex<models.size())) {
				Model3D model = models.get (activeModelIndex);
				int activePatchIndex = model.getActivePatchIndex();

				// The patch index is whatever the model reports as active, so the tree entry and
				// graph node refer to the patch the model just made current.
				SelectedPatchBranchGroup spbg = new SelectedPatchBranchGroup(model, activePatchIndex);
				Java3DUtils.setStandardPermissions(spbg);
				model.getBranchGroup().addChild(spbg);
				// Create a new patch node
				AlignmentMatchNode patchNode = new AlignmentMatchNode(model, activePatchIndex);
				alignmentGraph.addNode(patchNode);
				canvasFrame.updateTreePane();
				canvasFrame.setTreePaneSelection(spbg);
			}
			else {
				JOptionPane.showMessageDialog(null, "Select active model first");
			}

		}

	}



}
