/*
 * A Java3D behavior that, on every frame, copies the pose of a loaded input sensor onto a
 * cone-shaped pointer and marks mesh vertices that fall inside a sphere attached to that pointer.
 * The constructor builds two subgraphs, the cone under toolBG and the selection sphere under
 * selectionBG, and then loads an editing tool whose input device supplies the sensor.
 * processStimulus calls updateToolState each frame. toolSelection maps the sphere's world bounds
 * into model space, recolors the vertices inside and records their indices. Listeners are kept in
 * this class's own list, so they survive tool reloads.
 */
package assemble;

import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;

import editing.EditingToolListener;
import editing.LemsPenEditingTool;
import editing.ListenableEditingTool;
import editing.MicroscribeEditingTool;
import editing.MouseEditingTool;

import graph.MeshGraph;

import gui.RadioDialog;
import gui.j3d.MouseConeToolAdapter;

import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.InputDevice;
import javax.media.j3d.Sensor;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.swing.event.EventListenerList;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import mrf.j3d.Java3DMarkovRandomField;

import sculpt.Sculptor;

import utils.Java3DUtils;

/**
 * Scene graph from the root: toolBG, then toolTG2 (pose set from outside), then toolTG (sensor
 * pose each frame), then toolOffsetTG (fixed cone orientation), then the cone. When added,
 * selectionBG hangs from toolTG, so it follows the sensor but not the cone offset.
 */
public class AlignmentTool extends Behavior {

	private InputDevice inputDevice;
	/**
	 * Sensor 0 of inputDevice; updateToolState reads it each frame, but only while toolLoaded is
	 * true.
	 */
	private Sensor sensor;

	private BranchGroup toolBG;
	private TransformGroup toolTG2;
    private TransformGroup toolTG;
    /**
     * Shared buffer for the sensor pose; getTransform returns this same instance, so its contents
     * change on the next frame.
     */
    private Transform3D toolTransform;
	private TransformGroup toolOffsetTG;
    /**
     * Rotation that turns the cone from coneDir to the requested direction, combined with a shift
     * that puts the cone's tip at the origin; setToolInitialOrientation builds it.
     */
    private Transform3D toolOffsetTransform;
	private Primitive toolObject;
    /**
     * Used both to build the cone and for the half-height shift in setToolInitialOrientation, so
     * changing it keeps the tip at the sensor point.
     */
    private float coneHeight = 0.2f;
    /**
     * Axis the Cone primitive points along before any rotation.
     */
    private Vector3f coneDir = new Vector3f(0f, 1f, 0f);

	/**
	 * Its radius is kept equal to selectionTG's scale by rescaleSelectionBounds; toolSelection
	 * copies it but then derives its own radius from the sphere's world transform.
	 */
	public BoundingSphere selectionBounds;
	public Primitive selectionSphere;
	public TransformGroup selectionTG;
	private BranchGroup selectionBG;
	private Appearance selectionBoundsAppearance;

	/**
	 * Names are matched by string in loadTool; with exactly one entry, selectEditingDevice loads
	 * it without showing a dialog.
	 */
	private String[] availableEditingTools = {"MouseEditingTool"};

	/**
	 * Zero elapsed frames: the behavior wakes on every frame.
	 */
	private WakeupOnElapsedFrames toolWakeupInterval = null;
	private ListenableEditingTool listenableTool;
	/**
	 * Holds listeners independently of the loaded tool, so loadTool can give all of them to a tool
	 * loaded later.
	 */
	private EventListenerList editingToolListenerList = new EventListenerList();

	/**
	 * Set last in loadTool and cleared first in unloadTool; it gates all sensor access in
	 * updateToolState.
	 */
	private boolean toolLoaded = false;
	private boolean toolRotationEnable = false;
    private boolean toolRotating = false;
	private Canvas3D canvas;

	private View myView;

	/**
	 * Color written into the per-vertex color arrays for the vertices toolSelection finds inside
	 * the sphere.
	 */
	public static Color3f selectedVertexColor = new Color3f(0f,0f,1f);
	/**
	 * Starting radius and scale of the selection sphere, applied in the constructor.
	 */
	public static double initialSphereRadius = .25;

	/** pass-through method to the listenable tool */
	public void setInputEventType(int reqPtSel, long eventID){
		// Requires a loaded tool, since listenableTool is used without a null check; the types
		// registered for reqPtSel are cleared before the new eventID is set.
		listenableTool.clearInputEventTypes(reqPtSel); // reqPointSelect
		listenableTool.setInputEventType(reqPtSel, eventID);  // reqPointSelect
	}

	public AlignmentTool(Canvas3D _canvas, View _view, Bounds schedulingBounds) {

		canvas = _canvas;
		myView = _view;

		selectionBounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), initialSphereRadius);
		// A unit-radius sphere scaled through selectionTG, so its visible radius equals the scale
		// passed to rescaleSelectionBounds.
		selectionSphere = (Primitive)(new Sphere(1.0f, Primitive.GENERATE_NORMALS, 12));
		// Keep it if the sphere's local-to-vworld transform is read later, as toolSelection does.
		selectionSphere.setCapability(Primitive.ENABLE_APPEARANCE_MODIFY);
		selectionBoundsAppearance = Sculptor.SphereAppearance();
		// Half-transparent green, so the mesh stays visible through the sphere.
		selectionBoundsAppearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.5f));
		selectionBoundsAppearance.getMaterial().setDiffuseColor(new Color3f(0.0f, 0.9f, 0.4f));
		selectionSphere.setAppearance(selectionBoundsAppearance);

		selectionBG = new BranchGroup();
		Java3DUtils.setStandardPermissions(selectionBG);
		selectionTG = new TransformGroup();
		// Scales the unit sphere to 0.25 and sets selectionBounds to the same radius.
		rescaleSelectionBounds((float)initialSphereRadius);
		selectionTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		selectionTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		selectionBG.addChild(selectionTG);
		selectionTG.addChild(selectionSphere);

		// Cone of radius 0.05 and height coneHeight.
		toolObject = new Cone(0.05f, coneHeight , 3, Sculptor.ToolAppearance());
		toolBG = new BranchGroup();
		Java3DUtils.setStandardPermissions(toolBG);
		
		toolTG = new TransformGroup();
		Java3DUtils.SetLimitedTransformGroupPerms(toolTG);
		toolTG2 = new TransformGroup();
		Java3DUtils.SetLimitedTransformGroupPerms(toolTG2);
		
		toolTransform = new Transform3D();
		toolTG.setTransform(toolTransform);
		
		toolOffsetTG = new TransformGroup();
		Java3DUtils.SetLimitedTransformGroupPerms(toolOffsetTG);
		toolOffsetTransform = new Transform3D();
		toolOffsetTG.setTransform(toolOffsetTransform);

		// Chain order matters: toolTG2's pose is applied outside the sensor pose, which in turn is
		// applied outside the cone's fixed offset.
		toolBG.addChild(toolTG2);
		toolTG2.addChild(toolTG);
		toolTG.addChild(toolOffsetTG);
		toolOffsetTG.addChild(toolObject);

		toolWakeupInterval = new WakeupOnElapsedFrames(0);
		setSchedulingBounds(schedulingBounds);

		// Runs last because loadTool uses canvas and myView, which are assigned above; with a
		// single available tool, this loads it at once.
		selectEditingDevice();
	}

	public void setToolTransform(Transform3D _transform){
		// Sets the outermost transform, which positions the whole tool, sensor pose included,
		// along with any attached selection sphere.
		toolTG2.setTransform(_transform);
	}
	/**
	 * Called by Java3D when the behavior becomes live; arms the first per-frame wakeup.
	 */
	public void initialize(){
		System.out.println("EditingTool::initialized");
		wakeupOn(toolWakeupInterval);
	}
	/**
	 * Disables the behavior before unloading, so no further frame reads the sensor.
	 */
	public void stop(){
		if(this.getEnable())
			setEnable(false);
		unloadTool();
	}
	/**
	 * Wakeup conditions fire once, so the condition is re-armed after each update; without this,
	 * the tool would stop following the sensor after one frame.
	 */
	public void processStimulus(Enumeration criteria){
		updateToolState();
		wakeupOn(toolWakeupInterval);
	}
	public Transform3D getTransform(){
		// Refreshes the shared toolTransform from toolTG and returns that object itself, not a
		// copy.
		toolTG.getTransform(toolTransform);
		return toolTransform;
	}
	public boolean getToolRotationEnable(){
		return toolRotationEnable;
	}
	public void addListener(EditingToolListener l){
		// Stored here as well as on the current tool, so a tool loaded later also receives it.
		editingToolListenerList.add(EditingToolListener.class, l);
		if (listenableTool != null)
			listenableTool.addListener(l);
	}
	public void removeListener(EditingToolListener l){
		editingToolListenerList.remove(EditingToolListener.class, l);
		if (listenableTool != null)
			listenableTool.removeListener(l);
	}
	public void removeAllListeners(){
		// EventListenerList stores pairs of class and listener, hence the stride of two; each
		// removal builds a new internal array, so walking this snapshot stays consistent.
		Object[] l = editingToolListenerList.getListenerList();
		for(int counter=0; counter<l.length; counter+=2){
			if(l[counter]==EditingToolListener.class){
				editingToolListenerList.remove(EditingToolListener.class, (EditingToolListener)l[counter+1]);
			}
			if(l[counter]==AdjustmentListener.class){
				editingToolListenerList.remove(AdjustmentListener.class, (AdjustmentListener)l[counter+1]);
			}
		}
		
		if(listenableTool != null)
			listenableTool.removeAllListeners();
	}
	public BranchGroup getToolBranchGroup(){
		return toolBG;
	}
	public void addSelectionObject(){
		// The parent check avoids giving the same BranchGroup a second parent, which Java3D
		// rejects.
		if(selectionBG.getParent() == null){
			// Attached under toolTG, so the sphere follows the sensor pose but not the cone's
			// offset rotation.
			toolTG.addChild(selectionBG);
		}
	}
	public void removeSelectionObject(){
		selectionBG.detach();
	}
	/**
	 * Uniform scale of the unit sphere; for example, 0.5 draws a sphere of radius 0.5 and sets
	 * selectionBounds to 0.5.
	 */
	public void rescaleSelectionBounds(float scale){
		Transform3D selectionTransform = new Transform3D();
		selectionTransform.set(scale);
		selectionTG.setTransform(selectionTransform);
		selectionBounds.setRadius(scale);
	}
	/**
	 * For each geometry j, paints every vertex inside the selection sphere with
	 * selectedVertexColor and adds its index to the collection at selectedIndices.get(j). The two
	 * lists must be parallel, and the sphere must be live in the scene graph for getLocalToVworld.
	 */
	public void toolSelection(ArrayList sharpGeometries, Transform3D modelTransform, ArrayList selectedIndices){
		IndexedGeometryArray byRefGeometry = null;
		DynamicIndexedGeometryArrayUpdater dynGeometryUpdater = null;
		ArrayList updataColorList = new ArrayList();

		Transform3D modelTransformInv = new Transform3D();
		// The inverse model transform maps world-space bounds into the mesh's own coordinates,
		// where the vertex array lives.
		modelTransformInv.invert(modelTransform);
		float[] coords = null;
		float[] updateColors = null;
		Point3d coord = new Point3d();
		BoundingSphere prevSelectionBounds = new BoundingSphere(selectionBounds);
		Transform3D sphereTransform = new Transform3D();
		// World transform of the sphere, which includes toolTG2, toolTG and the selectionTG scale.
		selectionSphere.getLocalToVworld(sphereTransform);

		Transform3D selectionTransform = new Transform3D();
		selectionTG.getTransform(selectionTransform);

		double rad = sphereTransform.getScale();

		// Dividing rad by the same scale gives 1, the sphere's unit radius in its own frame;
		// transforming by sphereTransform then scales it to world size, so a selection scale of
		// 0.25 yields a radius of 0.25.
		prevSelectionBounds.setRadius(rad * 1.0 / sphereTransform.getScale());
		prevSelectionBounds.transform(sphereTransform);
		prevSelectionBounds.transform(modelTransformInv);
		MeshGraph dynGraph = null;
		DynamicIndexedGeometryArray dynShape = null;

		// Each entry may be a Markov random field, a mesh graph or a raw dynamic geometry; the
		// first two are reduced to the geometry their graph holds.
		for(int j = 0; j < sharpGeometries.size(); j++){
			Object dynObject = sharpGeometries.get(j);
			if(dynObject instanceof Java3DMarkovRandomField){
				dynGraph = (MeshGraph)((Java3DMarkovRandomField)dynObject).getSiteGenerator();
				dynShape = dynGraph.getGeometry();
			}
			else if(dynObject instanceof MeshGraph){
				dynGraph = (MeshGraph)dynObject;
				dynShape = dynGraph.getGeometry();
			}
			else if(dynObject instanceof DynamicIndexedGeometryArray){
				dynShape = (DynamicIndexedGeometryArray)dynObject;
			}

			Collection selectedIndexSet = (Collection)selectedIndices.get(j);

			byRefGeometry = dynShape.getGeometry();
			dynGeometryUpdater = dynShape.getGeometryUpdater();
			dynGeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;

			// updateIndices lists coordinate indices by position; each vertex's x, y and z sit at
			// three times its index in both coords and updateColors.
			int coordIndices[] = dynShape.igeomUpdater.updateIndices;
			coords = dynShape.igeomUpdater.updateCoords;
			updateColors = dynGeometryUpdater.updateColors;
			updataColorList.add(updateColors);

			int numIndices = dynShape.numIndices;

			// Example: if coordIndices[k] is 7, the vertex is read from coords[21..23], and when
			// it is inside the sphere, updateColors[21..23] become blue.
			for(int k = 0; k < numIndices; k++){
				coord.set(coords[coordIndices[k] * 3],
									 coords[coordIndices[k] * 3 + 1],
									 coords[coordIndices[k] * 3 + 2]);
				if (prevSelectionBounds.intersect(coord)) { //a new intersecting vertex ... do updates
					updateColors[coordIndices[k] * 3 ] = selectedVertexColor.x;
					updateColors[coordIndices[k] * 3 + 1] = selectedVertexColor.y;
					updateColors[coordIndices[k] * 3 + 2] = selectedVertexColor.z;
					// The contains check keeps each index only once, since a vertex shared by
					// several index entries is visited more than once.
					if(!selectedIndexSet.contains(new Integer(coordIndices[k])))
						selectedIndexSet.add(new Integer(coordIndices[k]));
				}
			}
			// Pushes this shape's color changes to its by-reference geometry before moving on to
			// the next shape.
			byRefGeometry.updateData(dynGeometryUpdater); //immediate color updates
		}	
		
	} //toolSelection

	/**
	 * Runs each frame through processStimulus and does nothing until a tool is loaded.
	 */
	public void updateToolState() {
		if(toolLoaded){
			// Copies the sensor pose into toolTG, so the cone and any selection sphere follow the
			// device.
			sensor.getRead(toolTransform);
			toolTG.setTransform(toolTransform);

			// Lets the tool inspect the same sensor after the pose has been applied.
			listenableTool.checkSensor();

			// toolRotating tracks toolRotationEnable and logs once when it switches on.
			if( getToolRotationEnable() ) {
				if( !toolRotating){
					toolRotating = true;
					System.out.println("SculptingToolKit: init rotation");
				}
			}
			else if(toolRotating)
				toolRotating = false;
		}
	}

	/**
	 * Resets the device's nominal position and orientation; ignored when no tool is loaded.
	 */
	public void setOrigin(){
		if(inputDevice != null)
			inputDevice.setNominalPositionAndOrientation();
	}

	public void selectEditingDevice(){
		Vector stringvec = new Vector();
		if(availableEditingTools.length == 0){
			System.out.println("No sculpting tools available!");
			return;
		}
		if(availableEditingTools.length == 1){
			loadTool(0);
			return;
		}
		for(int i = 0; i < availableEditingTools.length; i++){
			stringvec.add(availableEditingTools[i]);
		}
		// The dialog lists every name; a yes answer loads the selected index, and -1 means nothing
		// was chosen.
		RadioDialog d = new RadioDialog(
				  "Select Sculpting Input Device"
				, "Select the desired input device"
				, "Use selected Device"
				, null
				, "Cancel"
				, 2
				, stringvec);
		d.addAnswerListener(
			new AnswerListener() {
				public void yes(AnswerEvent e) {
					int selection = e.getSelection();
					if(selection == -1)
						System.out.println("Nothing selected.  Cancelling action.");
					else loadTool(selection);
				}
				public void no(AnswerEvent e){
					System.out.println("No");
				}
				public void cancel(AnswerEvent e){
					System.out.println("Cancel");
				}
			}
		);
		d.display();
	}

	public void loadTool(int dev) {
		// A loaded tool is unloaded first, so its device and canvas listeners are removed before
		// the new ones register.
		if(toolLoaded){
			// Keeps the current tool when the selected name equals this literal.
			if(availableEditingTools[dev].equals("(default ListenableEditingTool.NAME--overload me!)"))
				return;
			unloadTool();
		}
		if(availableEditingTools[dev].equals("LemsPenEditingTool"))
			listenableTool = new LemsPenEditingTool();

		if(availableEditingTools[dev].equals("MicroscribeEditingTool"))
			listenableTool = new MicroscribeEditingTool();
		// The mouse tool's input device also receives mouse and key events from the canvas;
		// unloadTool removes these again.
		if(availableEditingTools[dev].equals("MouseEditingTool")) {
			listenableTool = new MouseEditingTool();
			canvas.addMouseListener((MouseListener)listenableTool.getInputDevice());
			canvas.addKeyListener((KeyListener)listenableTool.getInputDevice());
		}
		if(listenableTool == null){
			System.out.println("SculptingToolKit: bad tool selection");
		}

		// Hands over every listener registered so far, including those added before any tool
		// existed.
		listenableTool.addListeners(editingToolListenerList);

		inputDevice = listenableTool.getInputDevice();
		// Only the first sensor is used; its reading becomes the tool pose.
		sensor = inputDevice.getSensor(0);
		inputDevice.setProcessingMode(InputDevice.DEMAND_DRIVEN);
		inputDevice.initialize();
		// Registering with the view's physical environment lets Java3D poll the device.
		myView.getPhysicalEnvironment().addInputDevice(inputDevice);
		// Points the cone along the tool's ORIENTATION vector.
		setToolInitialOrientation(ListenableEditingTool.ORIENTATION);
		// Set last, so updateToolState reads the sensor only after the device is initialized and
		// registered.
		toolLoaded = true;
	}

	public void unloadTool(){
		if(toolLoaded){
			// Cleared first, so updateToolState stops touching the device while it is torn down.
			toolLoaded = false;

			myView.getPhysicalEnvironment().removeInputDevice(inputDevice);
			// Mouse-driven devices were attached to the canvas as listeners and are detached here.
			if (inputDevice instanceof MouseConeToolAdapter) {
				canvas.removeMouseMotionListener((MouseMotionListener)inputDevice);
				canvas.removeMouseListener((MouseListener)inputDevice);
				canvas.removeKeyListener((KeyListener)inputDevice);
			}
			inputDevice.close();

			listenableTool.removeAllListeners();

			// Nulling these lets loadTool and the listener methods see that no tool is loaded.
			inputDevice = null;
			listenableTool = null;
		}
	}

	public void setToolInitialOrientation(Vector3f dir){
		// Finds the rotation that takes coneDir to dir: the axis is their cross product and the
		// angle is the angle between them, so dir (1,0,0) gives axis (0,0,-1) and angle pi/2.
		Vector3f axis = new Vector3f();
		float angle = 0;

		// Opposite vectors have a zero cross product, so for a dot product near -1, a half turn is
		// used instead, about +z crossed with coneDir, which is (-1,0,0).
		if(dir.dot(coneDir) < -0.999999 && dir.dot(coneDir) > -1.000001){
			Vector3f  flipDir = new Vector3f(0.0f,0.0f,1.0f);

			axis.cross(flipDir, coneDir);
			angle = (float)Math.PI;

		}else{
			axis.cross(coneDir, dir);
			angle = coneDir.angle(dir);
		}

		// The cone is centered on its own origin with its tip at +coneHeight/2; shifting it by
		// -0.1 for a height of 0.2 puts the tip at the origin.
		final Vector3f trans = new Vector3f(0f, -0.5f * coneHeight, 0f);
		Transform3D tmpTransform = new Transform3D();
		tmpTransform.setTranslation(trans);

		toolOffsetTransform.set(new AxisAngle4f(axis.x, axis.y, axis.z, angle));
		// Rotation times translation applies the shift first, so the cone turns about its tip.
		toolOffsetTransform.mul(tmpTransform);
		toolOffsetTG.setTransform(toolOffsetTransform);
	}
}
