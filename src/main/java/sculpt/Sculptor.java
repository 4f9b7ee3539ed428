/*
 * Drives interactive sculpting of MRF-generated surfaces inside a Java3D scene graph, acting as a
 * Behavior that wakes on elapsed frames and as a key listener on the render canvas. On each
 * wakeup, updateScene refreshes the tool kit's state and the model transform, then hands one of
 * three MRFupdater objects to every surface so that geometry changes happen inside Java3D's
 * updateData callback. Each operation (history, reset, gradient descent, remesh, subdivide, undo
 * and so on) has its own criterion int whose bits say when it runs: every frame, at stroke end, or
 * once after a button or key press, with the button bits cleared after each pass. Listeners
 * registered on the SculptingToolKit in the constructor turn device events into stroke starts,
 * data entry, stroke commits and parameter changes, and setDataType swaps which input tool is
 * loaded. Static helpers build the appearances used for data spheres, the tool and the model, and
 * keep the shape color and its inverse in step.
 */
package sculpt;

import app.RenderFrame;
import app.Renderer;

import datastructures.SceneFile;
import datastructures.SharpGeometryInfo;
import datastructures.j3d.surface.DynamicShape3D;

import gui.floatJScrollBar;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.Behavior;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import seldetro.j3d.Primitive;

import utils.Java3DUtils;

/**
 * Class to create a surface based on the Markov random field method
 */

public class Sculptor extends Behavior implements KeyListener {

	//--------------------------------------------------------------------------
	// fields

	MRF mrf; // the surface generator itself
	/**
	 * Created in the constructor with this Sculptor; its state is written to the preference file
	 * in stop and restored from the key "stk" in the constructor, and many methods here simply
	 * forward to it.
	 */
	SculptingToolKit stk; // the sculpt kit for interactively selecting, looking
	                      // at data, acquiring sculpting tool state, etc.
	SculptingPreferenceFile prefs = new SculptingPreferenceFile();
	// 3D transforms
	Transform3D toolTransform;
	Transform3D tempTransform;
	/**
	 * Refilled from mrf.getTransform at the start of every updateScene; modelTransformInv is
	 * recomputed from it right after, and the tool kit is given these same two objects in the
	 * constructor.
	 */
	Transform3D modelTransform;
	Transform3D modelTransformInv;
	TransformGroup modelTG;
	TransformGroup toolTG;
	Point3f toolLocation;
	Primitive toolObject;
	/**
	 * Built in the constructor and re-armed in initialize and after every processStimulus call,
	 * since a Java3D behavior stays asleep until wakeupOn is called again.
	 */
	WakeupOnElapsedFrames wakeup = null;
	/**
	 * The three updaters differ only in their frequency bit; each is passed to a surface's
	 * updateData, and Java3D then calls back MRFupdater.updateData while the geometry may be
	 * changed.
	 */
	MRFupdater strokeGeometryUpdater; // help update when input strokes added
	MRFupdater frameGeometryUpdater; // help update whenever any per-frame
	                                 // deformation
	MRFupdater buttonGeometryUpdater; // help update whenever any button-updated
	                                  // deformation
	BranchGroup interfaceGroup; // scene graph attachment point
	Renderer canvas; // Java3D canvas
	RenderFrame renderFrame; // needed to add new dataset when requested
	/**
	 * Number of GradientDescent calls made by one calculateNewSurface call; a value of 0 makes
	 * that step do nothing.
	 */
	int iterations = 1; // gradient descent iterations per surface calculation
	GeometryTemplate template; // for adding geometry clouds

	/**
	 * Used both to look up the model's TransformGroup in the constructor and as the dataset index
	 * passed to save_Object_DataSet in saveModel.
	 */
	int modelSetnum; // the index of the object in renderframe

	/**
	 * remeshMin and remeshMax are only stored by setRemeshBounds; setRemeshMin and setRemeshMax
	 * also push the value into each surface's connectivity.
	 */
	float remeshMin = .2f;
	float remeshMax = .4f;
	/**
	 * Passed unchanged to subdivideTriangles for every shape in subdivideShape.
	 */
	float subdivideArea = 0;

	Stroke selectedStroke;
	BranchGroup strokesGroup = new BranchGroup();
	/**
	 * A field rather than a local because updateScene and the stroke-end listener both use it as
	 * their loop counter over mrf.shapeVector.
	 */
	int surfaceIndex;

	/**
	 * Modifier state is tracked from press and release events of the modifier keys themselves, so
	 * the shortcut checks in keyPressed depend on those events having reached this listener.
	 */
	boolean ctrlKeyPressed = false;
	boolean shiftKeyPressed = false;
	boolean altKeyPressed = false;

	float frameRate = 0;
	boolean garbageCollection = false;

	// used to cut down on number of data points
	public static int dataDecimation = 1;
	// for cutting down on the site density
	public static int siteDecimation = 1;

	/**
	 * Static, so it counts updateScene calls across all Sculptor instances; incremented once at
	 * the end of each call.
	 */
	static int callNum = 0;

	// shape color and its inverse
	static Color3f shapeColor = new Color3f(.45f, .5f, .5f);
	/**
	 * Always (1,1,1) minus shapeColor; for the default (.45,.5,.5) this is (.55,.5,.5).
	 * setShapeColor updates both together.
	 */
	static Color3f invShapeColor;

	//////////////////////////////////////////////////////////////////////////////////////
	// These are the master lists of control criteria
	// a user can select when they execute some command
	// at various update
	// times. These are accessed in the update method for this class.
	//////////////////////////////////////////////////////////////////////////////////////

	static {
		invShapeColor = new Color3f();
		// The static initializer must run after shapeColor is created, which holds because static
		// initializers run in textual order.
		invShapeColor.sub(new Color3f(1f, 1f, 1f), shapeColor);
	}

	// the different update criteria (bit flags)
	final static int BUTTON = 4;
	final static int PER_FRAME = 2;
	final static int PER_STROKE = 1;

	// data entry modes
	final static int CONTINUOUS_ENTRY = 2;
	/**
	 * Entry modes are compared with == and are not combined as bits.
	 */
	final static int SINGLE_ENTRY = 1;

	// input data types
	final static int CLOUD_FIXED = 32;
	/**
	 * The data types are powers of two, but dataType holds one of them at a time and every test
	 * against it uses ==.
	 */
	final static int OBJECT_TRANSFORM = 16;
	// choosing a direction
	final static int DIRECTION = 8;
	// making selections
	final static int SELECTION = 4;
	// a cloud of data is placed
	final static int CLOUD = 2;
	// a point of data is placed
	final static int POINT = 1;

	// bitwise operations on the criteria update vectors keep the
	// operations independent of the order they are set in.

	int addToHistoryCriterion = 0;
	/**
	 * Each criterion below is a bit set of BUTTON, PER_FRAME and PER_STROKE, changed only through
	 * its set method and read by the calculate*Deformations passes, perFrameActive and
	 * buttonActive.
	 */
	int recallHistoryCriterion = 0;
	int resetSurfaceCriterion = 0;
	int resetMeanCriterion = 0;
	/**
	 * Starts as PER_FRAME, so surface calculation runs every frame until switched off.
	 */
	int calcNewSurfCriterion = PER_FRAME;
	int normalizeCriterion = 0;
	int clearStrokesCriterion = 0;
	int remeshShapeCriterion = 0;
	int subdivideShapeCriterion = 0;
	// do we currently have a cloud of data loaded?
	int addCloudCriterion = 0;
	// are we specifying a direction?
	int directionCriterion = 0;
	// are we currently making a selection?
	int selectionCriterion = 0;
	// are we doing a deselection?
	int deselectionCriterion = 0;
	// Rather than, e.g., entering data on the drawing plane specifically, we can
	// constrain our input.
	int planarInputConstraintCriterion = 0;
	// estimate the energy-minimizing normal for the current data set
	int estimateNormalsCriterion = 0;
	// undo most recent stroke
	int undoCriterion = 0;
	// redo last removed stroke
	int redoCriterion = 0;
	// are we currently transforming an object?
	int objectTransformToolCriterion = 0;

	/**
	 * Index of the history entry restored whenever a recall-history bit fires in any of the three
	 * passes.
	 */
	int histIndex = 0;

	// for bookkeeping
	boolean scheduleUpdated = false;

	/**
	 * Defaults: every STROKING event enters data, and entered data is treated as stroke points.
	 */
	int dataEntryMode = CONTINUOUS_ENTRY;
	int dataType = POINT;

	//--------------------------------------------------------------------------

	class MRFupdater implements GeometryUpdater {
		/**
		 * Holds exactly one of PER_FRAME, PER_STROKE or BUTTON, so only one branch of updateData
		 * runs per call.
		 */
		public int f;

		public MRFupdater(int frequencyArg) {
			f = frequencyArg;
		}

		/**
		 * Called back by Java3D with the surface's geometry; the geometry argument is not used,
		 * because the deformation methods work on the MRF held by the enclosing Sculptor.
		 */
		public void updateData(Geometry geom) {
			if (f == PER_FRAME) {
				calculateFrameDeformations();
			}
			if (f == PER_STROKE) {
				calculateStrokeDeformations();
			}
			if (f == BUTTON) {
				calculateButtonDeformations();
			}
		}
	}

	public void setHistoryIndex(int index) {
		histIndex = index;
	}

	/**
	 * Java3D calls this once when the behavior becomes live; arming the wakeup here starts the
	 * per-frame processStimulus cycle.
	 */
	public void initialize() {
		System.out.println("Sculptor::initialized");
		wakeupOn(wakeup);
	}

	public void stop() {
		// The enable check makes the body run once: after setEnable(false) a second stop call
		// neither rewrites the preferences nor unloads the tool again.
		if (getEnable()) {
			System.out.println("Sculptor::terminating");
			setEnable(false);
			// writes prefs to file, for when exited
			prefs.storePrefAndWriteFile("stk", stk.getState());
			stk.unloadTool();
		}
	}

	//--------------------------------------------------------------------------

	public void processStimulus(Enumeration criteria) {
		// update every frame
		updateScene();
		// optionally run the garbage collector after each update
		if (getGarbageCollection()) {
			// Only when setGarbageCollection(true) was called; this runs after the frame's surface
			// updates.
			System.gc();
		}
		// Without this re-arm the behavior would process a single wakeup and then stop updating
		// the scene.
		wakeupOn(wakeup);
	}

	public void setIterations(int value) {
		iterations = value;
		System.out.println("Sculptor::iterations " + iterations);
	}

	/**
	 * Every criterion setter follows this pattern: OR sets the given bits, AND with the complement
	 * clears them, and other bits are kept. For example, a criterion of 6 (PER_FRAME | BUTTON)
	 * cleared of BUTTON becomes 2.
	 */
	public void setAddToHistoryCriterion(int frequency, boolean value) {
		if (value) {
			addToHistoryCriterion |= frequency;
		}
		if (!value) {
			addToHistoryCriterion &= ~frequency;
		}
	}

	public void setRecallHistoryCriterion(int frequency, boolean value) {
		if (value) {
			recallHistoryCriterion |= frequency;
		}
		if (!value) {
			recallHistoryCriterion &= ~frequency;
		}
	}

	public void setResetSurfaceCriterion(int frequency, boolean value) {
		if (value) {
			resetSurfaceCriterion |= frequency;
		}
		if (!value) {
			resetSurfaceCriterion &= ~frequency;
		}
	}

	public void setResetMeanCriterion(int frequency, boolean value) {
		if (value) {
			resetMeanCriterion |= frequency;
		}
		if (!value) {
			resetMeanCriterion &= ~frequency;
		}
	}

	public void setCalcNewSurfCriterion(int frequency, boolean value) {
		if (value) {
			calcNewSurfCriterion |= frequency;
		}
		if (!value) {
			calcNewSurfCriterion &= ~frequency;
		}
	}

	public void setNormalizeCriterion(int frequency, boolean value) {
		if (value) {
			normalizeCriterion |= frequency;
		}
		if (!value) {
			normalizeCriterion &= ~frequency;
		}
	}

	public void setClearStrokesCriterion(int frequency, boolean value) {
		if (value) {
			clearStrokesCriterion |= frequency;
		}
		if (!value) {
			clearStrokesCriterion &= ~frequency;
		}
	}

	public void setRemeshShapeCriterion(int frequency, boolean value) {
		if (value) {
			remeshShapeCriterion |= frequency;
		}
		if (!value) {
			remeshShapeCriterion &= ~frequency;
		}
	}

	public void setSubdivideShapeCriterion(int frequency, boolean value) {
		if (value) {
			subdivideShapeCriterion |= frequency;
		}
		if (!value) {
			subdivideShapeCriterion &= ~frequency;
		}
	}

	public void setDirectionCriterion(int frequency, boolean value) {
		if (value) {
			directionCriterion |= frequency;
		}
		if (!value) {
			directionCriterion &= ~frequency;
		}
	}

	public void setObjectTransformToolCriterion(int frequency, boolean value) {
		if (value) {
			objectTransformToolCriterion |= frequency;
		}
		if (!value) {
			objectTransformToolCriterion &= ~frequency;
		}
	}

	public void setSelectionCriterion(int frequency, boolean value) {
		if (value) {
			selectionCriterion |= frequency;
		}
		if (!value) {
			selectionCriterion &= ~frequency;
		}
	}

	public void setDeselectionCriterion(int frequency, boolean value) {
		if (value) {
			deselectionCriterion |= frequency;
		}
		if (!value) {
			deselectionCriterion &= ~frequency;
		}
	}

	public void setPlanarInputConstraintCriterion(int frequency, boolean value) {
		if (value) {
			planarInputConstraintCriterion |= frequency;
		}
		if (!value) {
			planarInputConstraintCriterion &= ~frequency;
		}
		// The kit's planar mode follows the flag passed in, whatever frequency bits were given.
		stk.setPlanarConstraintMode(value);
	}

	public void setEstimateNormalsCriterion(int frequency, boolean value) {
		if (value) {
			estimateNormalsCriterion |= frequency;
		}
		if (!value) {
			estimateNormalsCriterion &= ~frequency;
		}
	}

	public void setUndoCriterion(int frequency, boolean value) {
		if (value) {
			undoCriterion |= frequency;
		}
		if (!value) {
			undoCriterion &= ~frequency;
		}
	}

	public void setRedoCriterion(int frequency, boolean value) {
		if (value) {
			redoCriterion |= frequency;
		}
		if (!value) {
			redoCriterion &= ~frequency;
		}
	}

	public void setDataEntryMode(int mode) {
		dataEntryMode = mode;
	}

	public void setDataType(int type) {
		// Switching to a different type first tears down the tool of the old type and clears the
		// PER_FRAME bit that the old tool had set.
		if (dataType != type) {

			if (dataType == CLOUD || dataType == CLOUD_FIXED) {
				stk.removeTemplate();
			}
			if (dataType == SELECTION) {
				stk.removeSelectionTool();
				setSelectionCriterion(PER_FRAME, false);
			}
			if (dataType == OBJECT_TRANSFORM) {
				stk.removeObjectTransformTool();
				setObjectTransformToolCriterion(PER_FRAME, false);
			}
			if (dataType == DIRECTION) {
				stk.removeDirectionTool();
				setDirectionCriterion(PER_FRAME, false);
			}
			if (dataType == POINT) {
				stk.removePointTool();
			}
		}

		// Reselecting a cloud type removes the current template so the load below starts a fresh
		// cloud instead of stacking a second one.
		if (dataType == type) {
			if (dataType == CLOUD || dataType == CLOUD_FIXED) {
				stk.removeTemplate();

			}
		}

		// Loads the tool for the new type; SELECTION, DIRECTION and OBJECT_TRANSFORM also set
		// their PER_FRAME bit, which the teardown above clears on the next switch.
		if (type == POINT) {
			stk.loadPointTool();
		}
		if (type == DIRECTION) {
			stk.loadDirectionTool();
			setDirectionCriterion(PER_FRAME, true);
		}
		if (type == CLOUD) {

			stk.loadPointCloud(false);
		}
		if (type == CLOUD_FIXED) {
			stk.loadPointCloud(true);
		}
		if (type == SELECTION) {
			stk.loadSelectionTool();
			setSelectionCriterion(PER_FRAME, true);
		}
		if (type == OBJECT_TRANSFORM) {
			stk.loadObjectTransformTool();
			setObjectTransformToolCriterion(PER_FRAME, true);
		}

		// Assigned last so that the teardown checks above still see the previous type.
		dataType = type;
	}

	public void setRemeshLOD(int lod) {
		// Loops over the shapeVector size while indexing connectivity, so the connectivity array
		// must have at least as many entries as there are shapes.
		for (int i = 0; i < mrf.shapeVector.size(); i++) {
			mrf.connectivity[i].setLOD(lod);
		}
		System.out.println("set remesh LOD to " + lod);
	}

	public int getRemeshLOD() {
		// Reads only the first shape's connectivity, so at least one shape must exist.
		return mrf.connectivity[0].getLOD();
	}

	/**
	 * Used to calibrate edge splitting/collapsing used for remeshing. Min and Max
	 * are used to make a valid range.
	 */
	public void setRemeshMin(float min) {
		// The new minimum is stored and applied to every shape's connectivity, which adjusts its
		// edge-length range from that end.
		remeshMin = min;
		for (int i = 0; i < mrf.shapeVector.size(); i++) {
			mrf.connectivity[i].setEdgeLengthRangeByMin(min);
		}
		System.out.println("set remesh min to " + min);
	}

	public void setRemeshMax(float max) {
		remeshMax = max;
		for (int i = 0; i < mrf.shapeVector.size(); i++) {
			mrf.connectivity[i].setEdgeLengthRangeByMax(max);
		}
		System.out.println("set remesh max to " + max);
	}

	/**
	 * convenience function to set remesh min/max by resolution scale
	 */
	public void setResolutionScale(float scale) {
		// Unlike setRemeshMin and setRemeshMax, this does not update the stored remeshMin and
		// remeshMax fields.
		for (int i = 0; i < mrf.shapeVector.size(); i++) {
			mrf.connectivity[i].setEdgeLengthRangeByResolutionScale(scale);
		}
		System.out.println("set resolution scale to " + scale);
	}

	/**
	 * Only stores the bounds and prints them; no connectivity is updated here.
	 */
	public void setRemeshBounds(float max, float min) {
		remeshMax = max;
		remeshMin = min;
		System.out.println("set remesh min to " + min);
		System.out.println("set remesh max to " + max);
	}

	public void setSubdivideArea(float area) {
		subdivideArea = area;
	}

	public int getIterations() {
		return iterations;
	}

	public boolean getResetSurfaceCriterion(int frequency) {
		// Each getter masks the criterion with the given bits and reports true if any of them is
		// set; a frequency of PER_FRAME | BUTTON is true when either bit is present.
		return (resetSurfaceCriterion & frequency) > 0;
	}

	public boolean getAddToHistoryCriterion(int frequency) {
		return (addToHistoryCriterion & frequency) > 0;
	}

	public boolean getRecallHistoryCriterion(int frequency) {
		return (recallHistoryCriterion & frequency) > 0;
	}

	public boolean getResetMeanCriterion(int frequency) {
		return (resetMeanCriterion & frequency) > 0;
	}

	public boolean getCalcNewSurfCriterion(int frequency) {
		return (calcNewSurfCriterion & frequency) > 0;
	}

	public boolean getNormalizeCriterion(int frequency) {
		return (normalizeCriterion & frequency) > 0;
	}

	public boolean getClearStrokesCriterion(int frequency) {
		return (clearStrokesCriterion & frequency) > 0;
	}

	public boolean getRemeshShapeCriterion(int frequency) {
		return (remeshShapeCriterion & frequency) > 0;
	}

	public boolean getSubdivideShapeCriterion(int frequency) {
		return (subdivideShapeCriterion & frequency) > 0;
	}

	public boolean getPlanarInputConstraintCriterion(int frequency) {
		return (planarInputConstraintCriterion & frequency) > 0;
	}

	/**
	 * is there anything that changes the shape that needs to be done per frame
	 */
	public boolean perFrameActive() {
		// Any PER_FRAME bit here makes updateScene run the frame updater on every surface.
		// Selection, deselection, object-transform and cloud bits count as well, although
		// calculateFrameDeformations has no branch of its own for them.
		return (((resetSurfaceCriterion | addToHistoryCriterion | recallHistoryCriterion
				| resetMeanCriterion | calcNewSurfCriterion | normalizeCriterion | clearStrokesCriterion
				| remeshShapeCriterion | subdivideShapeCriterion | addCloudCriterion
				| objectTransformToolCriterion | selectionCriterion | deselectionCriterion) & PER_FRAME) > 0);
	}

	/**
	 * is there anything that changes the shape that needs to be done on buttonpress
	 */
	public boolean buttonActive() {
		// Unlike the per-frame test, this also includes estimate-normals, undo and redo, which
		// only calculateButtonDeformations acts on.
		return (((resetSurfaceCriterion | addToHistoryCriterion | recallHistoryCriterion
				| resetMeanCriterion | calcNewSurfCriterion | normalizeCriterion | clearStrokesCriterion
				| remeshShapeCriterion | subdivideShapeCriterion | addCloudCriterion
				| objectTransformToolCriterion | selectionCriterion | deselectionCriterion
				| estimateNormalsCriterion | undoCriterion | redoCriterion) & BUTTON) > 0);
	}

	public Sculptor(RenderFrame frame, Renderer renderer, BranchGroup group,
			int setnum) {

		// An interval of 0 places this behavior in Java3D's earliest scheduling group.
		setSchedulingInterval(0);

		canvas = renderer; // for accessing transform stuff
		renderFrame = frame; // for accessing dataset menu stuff
		interfaceGroup = group;
		modelSetnum = setnum; // index in the dataset menu/"masterTransformGroup"
								// of the model surface transform

		toolTransform = new Transform3D();
		tempTransform = new Transform3D();
		modelTransform = new Transform3D();
		modelTransformInv = new Transform3D();
		toolLocation = new Point3f();

		modelTG = new TransformGroup();
		wakeup = new WakeupOnElapsedFrames(1); // every frame
		// Replaces the TransformGroup created just above with the one found in the canvas's
		// transform tree for the model's dataset index.
		modelTG = canvas.searchTransformTree(modelSetnum);
		modelTG.getTransform(modelTransform);
		modelTG.setTransform(modelTransform);

		// the deformer
		mrf = new MRF(renderer, group, setnum);

		// to load a new pointcloud
		template = new GeometryTemplate();

		// One updater per timing; updateScene uses the frame and button ones, and the stroke-end
		// listener uses the stroke one.
		strokeGeometryUpdater = new MRFupdater(PER_STROKE);
		frameGeometryUpdater = new MRFupdater(PER_FRAME);
		buttonGeometryUpdater = new MRFupdater(BUTTON);

		// Java3D only schedules a behavior whose scheduling bounds meet the view's activation
		// volume, so the renderer's global bounds keep it active.
		setSchedulingBounds(renderer.getGlobalBounds());

		// The kit receives the template and both model transforms before any listener is
		// registered or any preference state is applied.
		stk = new SculptingToolKit(this);
		stk.setTemplate(template);
		stk.setModelTransformInv(modelTransformInv);
		stk.setModelTransform(modelTransform);

		// to get req to toggle the detail update mode
		stk.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent e) {
				if (e.hasEventType(SculptingEvent.TOGGLE_DETAIL_MODE)) {
					// Only data values 1 and 0 change the detail mode; any other value leaves it
					// as it was.
					if (e.getIntData() == 1) {
						stk.setDetailMode(true);
					}
					if (e.getIntData() == 0) {
						stk.setDetailMode(false);
					}
				}
			}
		});

		// to get req to turn surface calculation on/off
		stk.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent e) {
				if (e.hasEventType(SculptingEvent.CALCULATION_TOGGLE)) {
					// Any value other than 1 turns the per-frame surface calculation off; the
					// other timing bits are left alone.
					setCalcNewSurfCriterion(PER_FRAME, (e.getIntData() == 1));
				}
			}
		});

		// to get req to reset surface to mean
		stk.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent e) {
				// A positive value acts immediately on the listener's thread, while zero, such as
				// a release, is ignored.
				if (e.hasEventType(SculptingEvent.SET_MEAN)
						&& e.getIntData() > 0) {
					resetMean();
					System.out.println("Setting mean");
				}
			}
		});

		// to get req to clear strokes
		stk.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent e) {
				if (e.hasEventType(SculptingEvent.CLEAR_STROKES)
						&& e.getIntData() > 0) {
					clearStrokes();
					System.out.println("Clearing strokes");
				}
			}
		});

		// to record history
		stk.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent e) {
				if (e.hasEventType(SculptingEvent.ADD_TO_HISTORY)
						&& e.getIntData() > 0) {
					// Sets a BUTTON bit instead of writing history at once, so the entry is made
					// in the next button pass of updateScene and the bit is then cleared by
					// clearSchedule.
					setAddToHistoryCriterion(BUTTON, true);
					System.out.println("Adding to history");
				}
			}
		});

		// to handle reset of the surface
		stk.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent e) {
				if (e.hasEventType(SculptingEvent.RESET_SURFACE)
						&& e.getIntData() > 0) {
					resetSurface();
					System.out.println("Reseting surface");
				}
			}
		});

		// to adjust stroke weight w/ analog input
		stk.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent e) {
				if (e.hasEventType(SculptingEvent.STROKE_WEIGHT_SCALE)) {
					// The label must match the one the parameter window registered, character for
					// character, or the lookup returns null and the event is ignored.
					floatJScrollBar scrollBar = (floatJScrollBar) stk.paramWindow
							.getAdjustable("(Selected)"
									+ " Stroke Weight Scale: ");
					if (scrollBar != null) {
						// Maps the 0 to 255 device value onto the scroll bar's range. For example,
						// with minimum 0 and maximum 100, a value of 128 gives 100 times 128/255,
						// about 50.2, which the int cast turns into 50.
						float scale = (float) scrollBar.getMinimum()
								+ (scrollBar.getMaximum() - scrollBar
										.getMinimum())
								* (e.getIntData() / 255.0f);
						scrollBar.setValue((int) scale);
						mrf.setWeightScale(scrollBar.getFloatValue());
						System.out.println("Sculptor: setting stroke weight scale:"
								+ scrollBar.getFloatValue());
					}
				}
			}
		});

		// to adjust stroke spread w/ analog input
		stk.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent e) {
				if (e.hasEventType(SculptingEvent.STROKE_SPREAD)) {
					floatJScrollBar scrollBar = (floatJScrollBar) stk.paramWindow
							.getAdjustable("(Selected)" + "Stroke Spread: ");
					if (scrollBar != null) {
						// Same mapping as the weight listener above; the scroll bar's float value,
						// not the raw spread, is what reaches the MRF.
						float spread = (float) scrollBar.getMinimum()
								+ (scrollBar.getMaximum() - scrollBar
										.getMinimum())
								* (e.getIntData() / 255.0f);
						scrollBar.setValue((int) spread);
						mrf.setSpreadScale(scrollBar.getFloatValue());
						System.out.println("Sculptor: setting stroke spread:"
								+ scrollBar.getFloatValue());
					}
				}
			}
		});

		// for stroke entry status, begin
		stk.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent e) {
				if (e.hasEventType(SculptingEvent.STROKE_STARTED)) {
					// Only point and cloud input start a new MRF stroke; fixed clouds, selections,
					// directions and object moves do not.
					if (dataType == CLOUD || dataType == POINT) {
						mrf.startNewStroke();
						System.out.println("Sculptor: starting stroke.");
					}
				}
			}
		});

		// for stroke entry status, continue
		stk.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent e) {
				if (e.hasEventType(SculptingEvent.STROKING)) {
					// The analog value scales into a stroke weight in the range 0 to 1; 255 gives
					// 1.0 and 51 gives 0.2.
					mrf.setSelectedStrokeWeight(e.getIntData() / 255.0f);

					// Special case where entry is allowed only once after stroke
					// start
					if (dataEntryMode == CONTINUOUS_ENTRY) {
						enterStroke();
					}
					if (dataEntryMode == SINGLE_ENTRY
							&& !stk.getSingleEntryAdded()) {
						enterStroke();
						stk.setSingleEntryAdded(true);
					}
				}
			}
		});

		// synchronize a selection of input type with the matching GUI button
		stk.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent e) {
				if (e.hasEventType(SculptingEvent.CHANGE_TOOL)) {
					// order here matters: it must match the event's index
					String[] buttonLabels = new String[] { "Add Points",
							"Make Selections", "Choose Direction",
							"Move Objects", "Add Clouds (from template)" };
					String identifier = "Input Type:";
					int labelIndex = e.getIntData();
					if (labelIndex >= buttonLabels.length) {
						return;
					}
					identifier = identifier.concat(buttonLabels[labelIndex]);
					AbstractButton button = stk.paramWindow
							.getAbstractButton(identifier);

					if (button != null) {
						// doClick runs the button's own action listeners, so the GUI and the tool
						// change stay in step as if the user had clicked.
						button.doClick();
					}
				}
			}
		});

		// to toggle the stroke spread visualization
		stk.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent e) {
				if (e.hasEventType(SculptingEvent.TOGGLE_SPREAD_VISUALIZATION)) {
					if (e.getIntData() == 1) {
						// Data value 1 shows strokes fully and 0 hides only their spread; other
						// values change nothing.
						setStrokesVisibility(Stroke.VISIBLE);
					}

					if (e.getIntData() == 0) {
						setStrokesVisibility(Stroke.SPREAD_INVISIBLE);
					}
				}
			}
		});

		// for stroke entry status, end
		stk.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent e) {
				if (e.hasEventType(SculptingEvent.STROKE_ENDED)) {

					// The stroke-end pass runs on every surface before the current stroke is
					// committed below.
					for (surfaceIndex = 0; surfaceIndex < mrf.shapeVector
							.size(); surfaceIndex++) {
						mrf.surface[surfaceIndex]
								.updateData(strokeGeometryUpdater);
					}

					// Only point strokes are committed to the stroke list here.
					if (dataType == POINT) {
						mrf.addCurrentStroke();

						// Recomputes geometric parameters only for the stroke just appended, which
						// is the last element; the size check skips this when the vector is empty.
						if (mrf.strokeVector.size() > 0) {
							((Stroke) mrf.strokeVector.elementAt(mrf.strokeVector
									.size() - 1)).findGeometricParameters();
						}
					}

					// After a move with the object-transform tool, the selected stroke's
					// parameters are recomputed; this needs at least one stroke in the MRF.
					if (mrf.strokeVector.size() > 0) {
						if (dataType == OBJECT_TRANSFORM) {
							selectedStroke = stk.getSelectedStroke();
							selectedStroke.findGeometricParameters();
						}
					}
					if (dataType == SELECTION) {

					}

					// Re-allows one data entry for the next stroke in single-entry mode.
					stk.setSingleEntryAdded(false);
					System.out.println("Sculptor: ending stroke.");
				}
			}
		});

		// Keys typed while the render canvas has focus reach keyPressed and keyReleased below.
		renderer.addKeyListener(this);
		// If no preference file could be read, or the stored kit state has no "SculptingDevice"
		// key, the user is asked to pick a sculpting device.
		if (prefs.read()) {
			if ((Hashtable) prefs.getPref("stk") != null) { // stored tool kit
															// state found
				stk.setState((Hashtable) prefs.getPref("stk"));
				// if didn't store sculpting device, fire up the device
				// selection
				if (!stk.kitState.containsKey("SculptingDevice")) {
					stk.selectSculptingDevice();
				}
			} else {
				System.out.println("Sculptor: bad prefs");
			}
		} else {
			// no stored sculpting device either: fire up the device selection
			stk.selectSculptingDevice();
		}
		// record the initial shape in the history
		addToShapeHistory();

	}

	//--------------------------------------------------------------------------

	/**
	 * Whether the garbage collector is run after each frame update
	 */

	public boolean getGarbageCollection() {
		return garbageCollection;
	}

	public void setGarbageCollection(boolean gc) {
		garbageCollection = gc;
	}

	//--------------------------------------------------------------------------

	public void setHighEnergyThreshold(float thresholdVal) {
		for (int i = 0; i < mrf.shapeVector.size(); i++) {
			// Forwards the threshold to the MRF, once for each shape in shapeVector.
			mrf.setHighEnergyThreshold(thresholdVal);
		}
		System.out.println("set energy threshold to " + thresholdVal);
	}

	//--------------------------------------------------------------------------

	public int getDataDecimation() {
		return dataDecimation;
	}

	public int getSiteDecimation() {
		return siteDecimation;
	}

	public void setDataDecimation(int decimateBy) {
		// Static, so the value is shared by all Sculptor instances, while the MRF is only told
		// through this instance's mrf.
		dataDecimation = decimateBy;
		mrf.setDataDecimation(decimateBy);
		System.out.println("set decimation to " + decimateBy);
	}

	public void setSiteDecimation(int decimateBy) {
		siteDecimation = decimateBy;
		mrf.setSiteDecimation(decimateBy);
		System.out.println("set site decimation to " + decimateBy);
	}

	//--------------------------------------------------------------------------

	public void removeSelectedData() {
		// Each stroke removes its own selected datum; Delete in keyPressed calls this directly,
		// not through a criterion bit.
		for (int i = 0; i < mrf.strokeVector.size(); i++) {
			((Stroke) mrf.strokeVector.elementAt(i)).removeSelectedDatum();
		}
	}

	public void addGroupToDatasetList(BranchGroup parentNode) {
		// tell the renderframe dataset menu to add a new item
		addGroupToDatasetList(parentNode, "(sculpting objects)");
	}

	public void addGroupToDatasetList(BranchGroup parentNode, String name) {

		// The name becomes both the SceneFile's file name and the label of the new menu, paired
		// with a placeholder directory string.
		String file = name;
		String dir = "(no directory or file)";

		// The SceneFile is tagged with the frame's current object index and stored as the group's
		// user data before the menu entry is added.
		SceneFile newfile = new SceneFile(renderFrame.objectIndex, dir, file);
		parentNode.setUserData(newfile);
		// create menu associated with the scene graph node
		JMenu data = new JMenu(file);
		renderFrame.datasetlist.add(data); // add menu button to dataset pulldown
		renderFrame.addnewDataset(data, file);

	}

	//--------------------------------------------------------------------------

	public void setOrigin() {
		stk.setOrigin();
	}

	//--------------------------------------------------------------------------

	public static void dumpMemoryInfo(String locale, int callNumber) {
		Runtime rt = Runtime.getRuntime();
		long size = rt.freeMemory();
		// This is the share of the maximum heap that has been allocated, not the share in use; for
		// example, a 256 MB total with a 1024 MB maximum prints 25%.
		float usage = 100.0f * rt.totalMemory() / rt.maxMemory();
		System.out.println(locale + " " + callNumber + " Usage = " + usage
				+ "%, Total memory = " + rt.totalMemory() + ", free memory = "
				+ size);
	}

	//--------------------------------------------------------------------------

	/**
	 * Per-frame update of the tool state and the surfaces.
	 */

	public void updateScene() {

		System.currentTimeMillis();

		// The tool state is read before any surface is updated, so this frame's deformations see
		// the current tool input.
		stk.updateToolState();

		mrf.getTransform(modelTransform);
		// The inverse is recomputed every frame so that it always matches the transform just read
		// from the MRF.
		modelTransformInv.invert(modelTransform);

		// The per-frame pass runs before the button pass, so a press acts on a surface already
		// updated this frame.
		if (perFrameActive()) {
			for (surfaceIndex = 0; surfaceIndex < mrf.shapeVector.size(); surfaceIndex++) {
				mrf.surface[surfaceIndex].updateData(frameGeometryUpdater);
			}

		}

		if (buttonActive()) {

			for (surfaceIndex = 0; surfaceIndex < mrf.shapeVector.size(); surfaceIndex++) {

				mrf.surface[surfaceIndex].updateData(buttonGeometryUpdater);

			}

			// Button bits are cleared only after every surface has had its button pass, so one
			// press acts once per surface and then stops.
			clearSchedule();
		}

		callNum++;
	}

	public float getFrameRate() {
		return frameRate;
	}

	//--------------------------------------------------------------------------

	/**
	 * interpret data entered according to the current data type
	 */

	public void enterStroke() {

		// Dispatches the entered data on the current type; since dataType holds one value, only
		// one branch runs.
		if (dataType == CLOUD) {
			stk.placeCloud(false);
		}

		if (dataType == CLOUD_FIXED) {
			stk.placeCloud(true);
		}

		if (dataType == POINT) {
			stk.addStrokePoint();
		}
		if (dataType == SELECTION) {
			stk.makeSelection();
		}
		if (dataType == DIRECTION) {
			stk.changeDirection();
		}
		if (dataType == OBJECT_TRANSFORM) {

			stk.transformSelectedObjects();

		}
	}

	//--------------------------------------------------------------------------

	/**
	 * do the various updates that happen for each frame
	 */

	public void calculateFrameDeformations() {
		// updateScene calls this once for each surface through updateData, so every enabled step
		// runs once per surface per frame; two surfaces with iterations 3 give six GradientDescent
		// calls. In this pass remeshing comes before mean reset, clearing and normalization.
		if ((recallHistoryCriterion & PER_FRAME) > 0) {
			recallShapeHistory(histIndex);
		}
		if ((addToHistoryCriterion & PER_FRAME) > 0) {
			addToShapeHistory();
		}
		if ((resetSurfaceCriterion & PER_FRAME) > 0) {
			resetSurface();
		}
		if ((calcNewSurfCriterion & PER_FRAME) > 0) {
			calculateNewSurface();
		}
		if ((remeshShapeCriterion & PER_FRAME) > 0) {
			remeshShape();
		}
		if ((resetMeanCriterion & PER_FRAME) > 0) {
			resetMean();
		}
		if ((clearStrokesCriterion & PER_FRAME) > 0) {
			clearStrokes();
		}
		if ((normalizeCriterion & PER_FRAME) > 0) {
			normalize();
		}
		if ((subdivideShapeCriterion & PER_FRAME) > 0) {
			subdivideShape();
		}
	}

	/**
	 * do the various updates that happen each time a stroke is ended
	 */

	public void calculateStrokeDeformations() {
		// Same steps as the frame pass, except that remeshing runs after normalization instead of
		// after the surface calculation.
		if ((recallHistoryCriterion & PER_STROKE) > 0) {
			recallShapeHistory(histIndex);
		}
		if ((addToHistoryCriterion & PER_STROKE) > 0) {
			addToShapeHistory();
		}
		if ((resetSurfaceCriterion & PER_STROKE) > 0) {
			resetSurface();
		}
		if ((calcNewSurfCriterion & PER_STROKE) > 0) {
			calculateNewSurface();
		}

		if ((resetMeanCriterion & PER_STROKE) > 0) {
			resetMean();
		}
		if ((clearStrokesCriterion & PER_STROKE) > 0) {
			clearStrokes();
		}
		if ((normalizeCriterion & PER_STROKE) > 0) {
			normalize();
		}
		if ((remeshShapeCriterion & PER_STROKE) > 0) {
			remeshShape();
		}
		if ((subdivideShapeCriterion & PER_STROKE) > 0) {
			subdivideShape();
		}
	}

	/**
	 * do the various updates requested by button presses or key shortcuts
	 */

	public void calculateButtonDeformations() {
		// Besides the shape operations, the button pass also handles select all, deselect all,
		// normal estimation, undo and redo.
		if ((recallHistoryCriterion & BUTTON) > 0) {
			recallShapeHistory(histIndex);
		}
		if ((addToHistoryCriterion & BUTTON) > 0) {
			addToShapeHistory();
		}
		if ((resetSurfaceCriterion & BUTTON) > 0) {
			resetSurface();
		}
		if ((calcNewSurfCriterion & BUTTON) > 0) {
			calculateNewSurface();
		}
		if ((resetMeanCriterion & BUTTON) > 0) {
			resetMean();
		}
		if ((clearStrokesCriterion & BUTTON) > 0) {
			clearStrokes();
		}
		if ((normalizeCriterion & BUTTON) > 0) {
			normalize();
		}
		if ((remeshShapeCriterion & BUTTON) > 0) {
			remeshShape();
		}
		if ((subdivideShapeCriterion & BUTTON) > 0) {
			subdivideShape();
		}
		if ((selectionCriterion & BUTTON) > 0) {
			stk.selectAll();
		}
		if ((deselectionCriterion & BUTTON) > 0) {
			stk.deselectAll();
		}
		if ((estimateNormalsCriterion & BUTTON) > 0) {
			mrf.estimateNormals();
		}
		if ((undoCriterion & BUTTON) > 0) {
			undo();
		}
		if ((redoCriterion & BUTTON) > 0) {
			redo();
		}
	}

	public void resetSurface() {
		mrf.resetF();

	}

	public void calculateNewSurface() {
		// Runs iterations gradient-descent steps back to back; with 0 nothing changes.
		for (int k = 0; k < iterations; k++) {

			mrf.GradientDescent();

		}
	}

	public void resetMean() {
		mrf.resetMean();
	}

	public void clearStrokes() {
		mrf.clearData();

	}

	public void normalize() {
		mrf.normalizeAll();
	}

	public void recallShapeHistory(int index) {
		mrf.readSitesFromHistory(index);
	}

	public void addToShapeHistory() {
		// The MRF's site history and the kit's history get an entry together, and
		// removeShapeFromHistory removes from both, so their indices stay aligned.
		mrf.writeSitesToHistory();
		stk.addToShapeHistory();
	}

	public void remeshShape() {
		boolean complete = true;
		// A snapshot is taken first so a failed remesh can be rolled back to it; the other
		// surfaces are still attempted after one fails.
		addToShapeHistory();
		for (int i = 0; i < mrf.shapeVector.size(); i++) {

			try {
				mrf.connectivity[i].remesh();
			} catch (Exception e) {
				System.out.println("Hard luck remeshing " + e.getMessage());
				e.printStackTrace();
				complete = false;
			}
		}

		if (complete) {
			for (int i = 0; i < mrf.shapeVector.size(); i++) {
				// Only after every connectivity remeshed without error are geometry and surfaces
				// rebuilt per shape; selected sites and the shape vector are then refreshed once.
				mrf.updateGeometryFromConnectivity(i);
				mrf.updateSurface(i);
			}
			mrf.updateSelectedSites();
			mrf.UpdateShapeVector();


		} else { // if error, recall previous iteration
			// On failure the snapshot, which is the newest history entry, is restored.
			recallShapeHistory(mrf.getHistorySize() - 1);
		}

		// The snapshot is dropped whether or not remeshing succeeded, so the history length is
		// unchanged; with 3 entries it goes to 4 and back to 3.
		removeShapeFromHistory(mrf.getHistorySize() - 1);

		// Nearest-neighbour data is refreshed only when the static useNearest flag is on, since
		// remeshing changes the vertices.
		if (StrokePotentialFunction.useNearest)
			mrf.updateDataNearestNeighbors();
	}

	public void removeShapeFromHistory(int index) {
		stk.removeShapeFromHistory(index);
		mrf.removeSitesFromHistory(index);
	}

	public void clearHistory() {
		// Removes from the end backwards, so each index still names an existing entry when it is
		// removed.
		for (int i = mrf.getHistorySize() - 1; i >= 0; i--) {
			removeShapeFromHistory(i);
		}
	}

	public void subdivideShape() {

		for (int i = 0; i < mrf.shapeVector.size(); i++) {
			// Each shape is subdivided with the same area value and then rebuilt; selected sites
			// are refreshed after each shape, and the shape vector once at the end.
			mrf.connectivity[i].subdivideTriangles(subdivideArea);
			mrf.updateGeometryFromConnectivity(i);
			mrf.updateSurface(i);
			mrf.updateSelectedSites();
		}

		mrf.UpdateShapeVector();

	}

	//--------------------------------------------------------------------------

	/**
	 * prepare the surface geometry and save the model
	 */

	public void hackForSave() {
		setGeomForSave(0);
		saveModel();

	}

	public void saveModel() {
		// Saves the dataset at the index given to the constructor as the model's set number.
		renderFrame.save_Object_DataSet(modelSetnum);
	}

	//--------------------------------------------------------------------------

	/**
	 * add a 2D stroke to the model
	 */

	public void loadSplineStroke() {
		// create the stroke
		FunctionStroke2D function = new FunctionStroke2D();

		// do some convenient wiring for later per-frame updating of planar
		// transform
		function.setTG(stk.addPlanarConstraintToModelTransform());

		// note: the function and the mrf reference each other
		function.setParentTG(mrf.getTG());

		// add as a stroke that will influence the surface
		mrf.strokeVector.add(function);
		// Attaches the stroke's branch group under the MRF's transform, so the stroke's scene node
		// sits under that transform in the scene graph.
		mrf.addChildToTransform(function.getBG());

		// set to origin in plane
		function.translatePlaneTo(new Vector3f(0, 0, 0));

		// when window selected, need to select that specific stroke
		function
				.addWindowListenerToFit2DApplet(new StrokeWindowAdapter(function));

	}

	//--------------------------------------------------------------------------

	/*
	 * clear all button-triggered criteria once they have been processed
	 */

	public void clearSchedule() {
		// Clears only the BUTTON bit of each criterion, so per-frame and per-stroke settings
		// survive; for example, the undo bit set by Ctrl+Z is removed here after one use.
		setAddToHistoryCriterion(BUTTON, false);
		setRecallHistoryCriterion(BUTTON, false);
		setResetSurfaceCriterion(BUTTON, false);
		setCalcNewSurfCriterion(BUTTON, false);
		setResetMeanCriterion(BUTTON, false);
		setClearStrokesCriterion(BUTTON, false);
		setNormalizeCriterion(BUTTON, false);
		setRemeshShapeCriterion(BUTTON, false);
		setSubdivideShapeCriterion(BUTTON, false);
		setDirectionCriterion(BUTTON, false);
		setSelectionCriterion(BUTTON, false);
		setDeselectionCriterion(BUTTON, false);
		setEstimateNormalsCriterion(BUTTON, false);
		setUndoCriterion(BUTTON, false);
		setRedoCriterion(BUTTON, false);

		scheduleUpdated = false;
	}

	/**
	 * used to set geometry info for our 'connectivity' based representation;
	 * currently does nothing
	 * 
	 * @param shapeIndex
	 */

	public void setGeomForSave(int shapeIndex) {
	}

	public void saveStrokeData() {

		// Starts with room for 100 elements and grows by 50 at a time.
		Vector points = new Vector(100, 50);

		for (int i = 0; i < mrf.strokeVector.size(); i++) {
			// Reads as many entries of each stroke's data array as its dataVector has elements;
			// for two strokes with 3 and 5 data this gives 8 points.
			for (int j = 0; j < ((Stroke) mrf.strokeVector.elementAt(i)).dataVector
					.size(); j++) {
				points.add(((Stroke) mrf.strokeVector.elementAt(i)).data[j].coordinates);
			}

		}

		Point3f[] dataPoints = (Point3f[]) points
				.toArray(new Point3f[0]);
		// fake normals, all pointing in x direction
		Vector3f[] dataNorms = new Vector3f[dataPoints.length];
		// Each point gets its own copy of the (1,0,0) vector, so the normals array holds no shared
		// instances.
		Vector3f fakeNorm = new Vector3f(1, 0, 0);
		for (int i = 0; i < dataNorms.length; i++) {
			dataNorms[i] = new Vector3f(fakeNorm);
		}

		// The array holds coordinates and normals, sized to the number of collected points.
		PointArray pointGeom = new PointArray(dataPoints.length,
				GeometryArray.COORDINATES | GeometryArray.NORMALS);
		pointGeom.setCoordinates(0, dataPoints);
		pointGeom.setNormals(0, dataNorms);

		saveHiddenGeometry(pointGeom);
	}

	/**
	 * add a hidden dataset for the geometry and save it
	 * 
	 * @param geom
	 */

	public void saveHiddenGeometry(GeometryArray geom) {

		SharpGeometryInfo geometryInfo = null;

		// Only point geometry, indexed or not, gets a geometry info object; any other geometry
		// leaves it null, and nothing is added or saved.
		if (geom instanceof IndexedGeometryArray) {
			if (geom instanceof IndexedPointArray) {
				geometryInfo = new SharpGeometryInfo(2);
			}
		} else {
			if (geom instanceof PointArray) {
				geometryInfo = new SharpGeometryInfo(2);
			}
		}

		if (geometryInfo != null) {

			// The object-file writer needs an appearance for the material it writes.
			Shape3D fileShape = new DynamicShape3D(geom, new Appearance());

			fileShape.setUserData(geometryInfo);

			BranchGroup fileBG = new BranchGroup();
			Java3DUtils.setStandardPermissions(fileBG);
			fileBG.addChild(fileShape);

			// The group is registered as a dataset and attached to the canvas before saving, and
			// the save index is the last item of the dataset list, which is the entry just added.
			addGroupToDatasetList(fileBG, "Hidden Geometry (data, etc)");
			canvas.addChild(fileBG);
			renderFrame
					.save_Object_DataSet(renderFrame.datasetlist.getItemCount() - 1);
		}

	}

	public void undo() {
		mrf.undoLastStroke();
	}

	public void clearUndoData() {
		mrf.clearUndoData();
	}

	public void redo() {
		mrf.redoLastStroke();
	}

	//--------------------------------------------------------------------------

	/*
	 * KeyListener methods
	 */

	public void keyTyped(KeyEvent e) {

	}

	public void keyPressed(KeyEvent e) {
		// The three modifier flags are set here and cleared in keyReleased; the shortcut checks
		// below read them.
		if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
			ctrlKeyPressed = true;
		}
		if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
			shiftKeyPressed = true;
		}
		if (e.getKeyCode() == KeyEvent.VK_ALT) {
			altKeyPressed = true;
		}

		// Ctrl+H without Shift ignores Alt.
		if (e.getKeyCode() == KeyEvent.VK_H && ctrlKeyPressed
				&& shiftKeyPressed && !altKeyPressed) {
			// Ctrl+Shift+H shows strokes fully, Ctrl+Shift+Alt+H hides only their spread, and
			// Ctrl+H hides them.
			setStrokesVisibility(Stroke.VISIBLE);
		}
		if (e.getKeyCode() == KeyEvent.VK_H && ctrlKeyPressed
				&& !shiftKeyPressed) {
			setStrokesVisibility(Stroke.INVISIBLE);
		}
		if (e.getKeyCode() == KeyEvent.VK_H && ctrlKeyPressed
				&& shiftKeyPressed && altKeyPressed) {
			setStrokesVisibility(Stroke.SPREAD_INVISIBLE);
		}
		if (e.getKeyCode() == KeyEvent.VK_Z && ctrlKeyPressed
				&& !shiftKeyPressed) {
			// Undo and redo only set BUTTON bits; the work happens in the next updateScene button
			// pass, and clearSchedule then clears the bits.
			setUndoCriterion(BUTTON, true);
		}
		if (e.getKeyCode() == KeyEvent.VK_Z && ctrlKeyPressed && shiftKeyPressed) {
			setRedoCriterion(BUTTON, true);
		}
		if (e.getKeyCode() == KeyEvent.VK_A && ctrlKeyPressed
				&& !shiftKeyPressed) {
			// Ctrl+A selects all and Ctrl+Shift+A deselects all, also through BUTTON bits handled
			// in calculateButtonDeformations.
			setSelectionCriterion(BUTTON, true);
		}
		if (e.getKeyCode() == KeyEvent.VK_A && ctrlKeyPressed && shiftKeyPressed) {
			setDeselectionCriterion(BUTTON, true);
		}
		if (e.getKeyCode() == KeyEvent.VK_R && ctrlKeyPressed) {
			// Ctrl+R schedules a surface reset; a plain R is handled on release in keyReleased,
			// where it toggles tool rotation instead.
			setResetSurfaceCriterion(BUTTON, true);
		}
		if (e.getKeyCode() == KeyEvent.VK_DELETE) {
			removeSelectedData();
		}
	}

	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
			ctrlKeyPressed = false;
		}
		if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
			shiftKeyPressed = false;
		}
		if (e.getKeyCode() == KeyEvent.VK_ALT) {
			altKeyPressed = false;
		}
		// The Ctrl flag is checked when R is released, so pressing Ctrl+R and releasing Ctrl first
		// also toggles rotation.
		if (e.getKeyCode() == KeyEvent.VK_R && !ctrlKeyPressed) {
			stk.toolRotationEnable = !stk.toolRotationEnable;
		}
	}

	//--------------------------------------------------------------------------

	protected void displayInfo(KeyEvent e, String message) {
		char c = e.getKeyChar();
		int keyCode = e.getKeyCode();
		int modifiers = e.getModifiers();
		// Builds readable modifier text such as "Ctrl+Shift" from the event's modifier mask for
		// the printed message.
		String tmpString = KeyEvent.getKeyModifiersText(modifiers);

		System.out.println(message + "Got key event " + e + " with modifiers "
				+ tmpString);
	}

	//--------------------------------------------------------------------------

	public class StrokeWindowAdapter extends WindowAdapter {
		/**
		 * The function stroke that this adapter selects in the tool kit whenever its window is
		 * activated.
		 */
		Stroke stroke;

		public StrokeWindowAdapter(Stroke newStroke) {
			stroke = newStroke;
			System.out.println("made: " + this);
		}

		public void windowActivated(WindowEvent e) {
			System.out.println("selected function stroke");
			stk.updateStrokeSelection(stroke);
		}

		public void windowClosed(WindowEvent e) {

			System.out.println("killed spline window");
		}

	}

	//--------------------------------------------------------------------------

	public void rescaleTemplate(float tempScale) {

		// The scale is static and kept even when no template exists; the current template is
		// rescaled only when one is present.
		GeometryTemplate.templateScale = tempScale;
		if (template != null) {
			template.rescaleGeometry(GeometryTemplate.templateScale);
		}

	}

	public float getMaxCoordDist(BranchGroup geomGroup) {

		IndexedGeometryArray geom;
		float[] coords = new float[0];
		Point3f zero = new Point3f();
		Point3f coord = new Point3f();
		Point3f max = new Point3f();

		for (int i = 0; i < geomGroup.numChildren(); i++) {

			geom = (IndexedGeometryArray) ((Shape3D) template.getShapes()
					.getChild(i)).getGeometry();
			// The coordinates are read as the array held by reference, laid out as x, y, z
			// triplets, so vertex j starts at index 3j.
			coords = geom.getCoordRefFloat();

			for (int j = 0; j < geom.getVertexCount(); j++) {
				coord.set(coords[3 * j], coords[3 * j + 1], coords[3 * j + 2]);
				// Keeps the coordinate farthest from the origin; for (3,4,0) the distance is 5.
				// With no vertices the result stays 0.
				if (coord.distance(zero) > max.distance(zero)) {
					max.set(coord);
				}
			}
		}
		return max.distance(zero);
	}

	/**
	 * move the template geometry so its centroid lies at the origin
	 * 
	 * @param geomGroup
	 */

	public void removeDataCentroid(BranchGroup geomGroup) {

		IndexedGeometryArray geom;
		float[] coords = new float[0];
		int totalVertexCount = 0;
		Point3f coord = new Point3f();
		Point3f centroid = new Point3f();

		for (int i = 0; i < geomGroup.numChildren(); i++) {

			geom = (IndexedGeometryArray) ((Shape3D) template.getShapes()
					.getChild(i)).getGeometry();
			// The first loop sums every vertex over all shapes; the count guards the division
			// below.
			totalVertexCount += geom.getVertexCount();
			coords = geom.getCoordRefFloat();
			for (int j = 0; j < geom.getVertexCount(); j++) {
				coord.set(coords[3 * j], coords[3 * j + 1], coords[3 * j + 2]);
				centroid.add(coord);
			}
		}

		if (totalVertexCount > 0) {

			// Divides the sum by the vertex count; for example, (0,0,0), (2,0,0) and (4,6,0) give
			// the centroid (2,2,0).
			centroid.scale(1.0f / totalVertexCount);

			for (int i = 0; i < geomGroup.numChildren(); i++) {

				geom = (IndexedGeometryArray) ((Shape3D) template.getShapes()
						.getChild(i)).getGeometry();
				coords = geom.getCoordRefFloat();
				for (int j = 0; j < geom.getVertexCount(); j++) {
					coord
							.set(coords[3 * j], coords[3 * j + 1],
									coords[3 * j + 2]);
					// Each vertex moves by minus the centroid, and the new values are written back
					// into the same by-reference array; in the example the points become
					// (-2,-2,0), (0,-2,0) and (2,4,0).
					coord.sub(centroid);
					coords[3 * j] = coord.x;
					coords[3 * j + 1] = coord.y;
					coords[3 * j + 2] = coord.z;
				}

				((Shape3D) template.getShapes().getChild(i)).setGeometry(geom);
			}
		}
	}

	public IndexedGeometryArray scaleGeometry(float tempScale,
			IndexedGeometryArray geom) {
		float[] coords = new float[0];
		Point3f coord = new Point3f();

		// Scales in place through the by-reference array and returns the same geometry; a scale of
		// 2 maps (1,-0.5,3) to (2,-1,6).
		coords = geom.getCoordRefFloat();
		for (int j = 0; j < geom.getVertexCount(); j++) {
			coord.set(coords[3 * j], coords[3 * j + 1], coords[3 * j + 2]);
			coord.scale(tempScale);

			coords[3 * j] = coord.x;
			coords[3 * j + 1] = coord.y;
			coords[3 * j + 2] = coord.z;
		}

		return geom;
	}

	public void addPlanarInputConstraint() {
		// The constraint is added to the kit before the criterion is set, because setting it also
		// switches the kit's planar mode on; removal reverses that order.
		stk.addPlanarInputConstraint();
		setPlanarInputConstraintCriterion(PER_FRAME, true);

	}

	public void removePlanarInputConstraint() {
		setPlanarInputConstraintCriterion(PER_FRAME, false);
		stk.removePlanarInputConstraint();
	}

	//--------------------------------------------------------------------------

	/*
	 * Appearance properties for point sphere representation
	 */

	public static Appearance SphereAppearance(float strokeWeight) {

		Color3f eColor = new Color3f(0f, 0f, 0f);
		Color3f sColor = new Color3f(1f, 1f, 1f);
		Color3f objColor = new Color3f(.6f, .2f, .4f);

		Material material = new Material(objColor, eColor, objColor, sColor,
				100.0f);

		Appearance appearance = new Appearance();
		// This capability lets the transparency attributes be replaced after the appearance is
		// live.
		appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);

		material.setLightingEnable(true);

		// transparency value from stroke weight when below 1
		float trans = 1;
		// Weights below 1 become the transparency value, for example 0.2 gives 0.2; weights of 1
		// or more leave it at 1.
		if (strokeWeight < 1)
			trans = strokeWeight;

		appearance.setTransparencyAttributes(new TransparencyAttributes(
				0, trans));
		appearance.setMaterial(material);

		return appearance;
	}

	public static Appearance SphereAppearance() {

		Color3f eColor = new Color3f(0f, 0f, 0f);
		Color3f sColor = new Color3f(1f, 1f, 1f);
		Color3f objColor = new Color3f(.6f, .2f, .4f);

		Material material = new Material(objColor, eColor, objColor, sColor,
				100.0f);

		Appearance appearance = new Appearance();
		appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);

		material.setLightingEnable(true);

		// Unlike the weighted version, the transparency value is always 0.
		float trans = 0;

		appearance.setTransparencyAttributes(new TransparencyAttributes(
				0, trans));
		appearance.setMaterial(material);

		return appearance;
	}

	//--------------------------------------------------------------------------

	/*
	 * create appearance for the interaction tool
	 */

	public static Appearance ToolAppearance() {

		Appearance appearance = new Appearance();

		// The helper holds material values, which are then copied into the Java3D Material by the
		// same rules as in ModelAppearance.
		ObjectFileMaterial objectMaterial = new ObjectFileMaterial();
		Material material = new Material();

		material.setCapability(Material.ALLOW_COMPONENT_READ);

		material.setCapability(Material.ALLOW_COMPONENT_WRITE);

		objectMaterial.Ka = new Color3f(.9f, .9f, .9f); // white-ish

		objectMaterial.Kd = new Color3f(.6f, .4f, .6f);

		objectMaterial.Ks = new Color3f(.3f, .3f, .3f); // grey

		objectMaterial.Ns = 60; //shiny

		// An illum of 2 makes the specular color apply and lighting turn on in the checks below.
		objectMaterial.illum = 2;

		objectMaterial.transparent = false;

		if (objectMaterial.Ka != null)
			material.setAmbientColor(objectMaterial.Ka);
		if (objectMaterial.Kd != null)
			material.setDiffuseColor(objectMaterial.Kd);
		// Specular color is used unless illum is 1, in which case it is set to black.
		if ((objectMaterial.Ks != null) && (objectMaterial.illum != 1))
			material.setSpecularColor(objectMaterial.Ks);
		else if (objectMaterial.illum == 1)
			material.setSpecularColor(0.0f, 0.0f, 0.0f);

		if (objectMaterial.illum >= 1)
			material.setLightingEnable(true);
		else if (objectMaterial.illum == 0)
			material.setLightingEnable(false);

		// Ns is 60 here, not the -1 sentinel, so the shininess is set to 60.
		if (objectMaterial.Ns != -1)
			material.setShininess(objectMaterial.Ns);

		// The transparent flag is false here, so no transparency attributes are added.
		if (objectMaterial.transparent)
			appearance.setTransparencyAttributes(new TransparencyAttributes(
					1, 0.3f));

		appearance.setMaterial(material);

		// make double-sided
		PolygonAttributes polyattr = new PolygonAttributes(
				PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE,
				0.0f, true);
		// The polygon attributes fill faces, cull none, and flip back-face normals, so both sides
		// of the surface are drawn and lit.
		Java3DUtils.setStandardPermissions(appearance);
		appearance.setPolygonAttributes(polyattr);

		return appearance;
	}

	//--------------------------------------------------------------------------

	/*
	 * this method loads a default appearance for model geometry
	 */

	public static Appearance ModelAppearance() {
		Appearance appearance = new Appearance();

		ObjectFileMaterial objectMaterial = new ObjectFileMaterial();
		Material material = new Material();

		material.setCapability(Material.ALLOW_COMPONENT_READ);

		material.setCapability(Material.ALLOW_COMPONENT_WRITE);

		objectMaterial.Ka = new Color3f(.2f, .5f, .8f); // blue-ish

		// The diffuse color is taken from the static shapeColor at the time the appearance is
		// built.
		objectMaterial.Kd = shapeColor;

		objectMaterial.Ks = new Color3f(.6f, .6f, .6f); // shiny-ish

		objectMaterial.Ns = -1; // no shininess value

		objectMaterial.illum = 2;

		objectMaterial.transparent = false;

		if (objectMaterial.Ka != null)
			material.setAmbientColor(objectMaterial.Ka);
		if (objectMaterial.Kd != null)
			material.setDiffuseColor(objectMaterial.Kd);
		if ((objectMaterial.Ks != null) && (objectMaterial.illum != 1))
			material.setSpecularColor(objectMaterial.Ks);
		else if (objectMaterial.illum == 1)
			material.setSpecularColor(0.0f, 0.0f, 0.0f);

		if (objectMaterial.illum >= 1)
			material.setLightingEnable(true);
		else if (objectMaterial.illum == 0)
			material.setLightingEnable(false);

		// Ns is -1 here, so setShininess is skipped and the Material keeps its default shininess.
		if (objectMaterial.Ns != -1)
			material.setShininess(objectMaterial.Ns);

		if (objectMaterial.transparent)
			appearance.setTransparencyAttributes(new TransparencyAttributes(
					1, 0.3f));

		appearance.setMaterial(material);

		// make double-sided
		PolygonAttributes polyattr = new PolygonAttributes(
				PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE,
				0.0f, true);
		Java3DUtils.setStandardPermissions(appearance);
		appearance.setPolygonAttributes(polyattr);

		return appearance;
	}

	//--------------------------------------------------------------------------

	public void setStrokesVisibility(int vis) {
		mrf.setStrokesVisibility(vis);
	}

	//--------------------------------------------------------------------------

	/*
	 * helper class for storing color+other material properties
	 */

	private static class ObjectFileMaterial {

		/**
		 * Fields start as null or -1 so the translation code can tell unset values apart; -1 means
		 * no value for illum and Ns.
		 */
		public Color3f Ka = null; // ambient color

		public Color3f Kd = null; // diffuse color

		public Color3f Ks = null; // specular color

		/**
		 * Values of 2 or more also enable lighting and the specular color in the translation code
		 * above.
		 */
		public int illum = -1; // illumination model. 0 = no lighting, 1= color
								// only

		public float Ns = -1; // shininess, or -1 for no value

		public Texture2D texture = null; // the image to load

		public boolean transparent; // if there is any transparency

		public ObjectFileMaterial() {
			// nothing to do
		}
	}

	/**
	 * Both static colors are changed in place, keeping the inverse equal to (1,1,1) minus the new
	 * color; for (.2,.4,.6) the inverse becomes (.8,.6,.4).
	 */
	public static void setShapeColor(Color3f c) {
		Vector3f inv = new Vector3f(1, 1, 1);
		inv.sub(c);
		shapeColor.set(c);
		invShapeColor.set(inv);
	}


}
