/*
 * Builds and drives the Java3D scene-graph pieces of the sculpting cursor: a cone pointer under
 * offset and scale transform groups, a direction cone and coordinate tripod hung under the model
 * transform, a selection sphere and transform tripod that ride the tool, and a dotted rule line
 * from the model origin to the tool. Each frame, updateToolState reads the active input device's
 * sensor into the shared toolTransform, optionally pushes it through a planar constraint, lets the
 * tool check its sensor, then moves the cursor and, when rotation is enabled, drives the model
 * transform from the tool's pose. Editing operations (selection, stroke points, template
 * placement, object transforms) map toolTransform into model space through modelTransformInv,
 * which callers must set beforehand. updateToolState does nothing until loadTool has run, and
 * getState and setState save and restore the tool, presets, background color and template settings
 * through one Hashtable.
 */
package sculpt;

import app.RenderFrame;
import app.Renderer;

import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;

import datastructures.AnswerEvent;
import datastructures.AnswerListener;
import datastructures.j3d.surface.DynamicShape3D;

import gui.RadioDialog;
import gui.TextFieldDialog;
import gui.j3d.MouseConeToolAdapter;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.InputDevice;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Sensor;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JColorChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import zenvano.LemsPenInputDevice;

import utils.Java3DUtils;

/**
 * <p>Title: SculptingToolKit</p>
 * <p>Description: This class, a member of the Sculptor class, maintains the set
 * of graphical elements corresponding to the sculpting tool.  These graphical elements
 * are updated from the tool's position sensor.  It also maintains the window for
 * sculpting tool configuration.</p>
 */
public class SculptingToolKit {
	/**
	 * When true, checkConstraints rewrites the tool translation through planeConst, so
	 * addPlanarInputConstraint must have created planeConst before this is switched on.
	 */
	boolean PLANAR_CONSTRAINT = false;		
	MRF							mrf;
	Renderer					canvas;
	RenderFrame					renderFrame;
	InputDevice					inputDevice;
	Sensor						sensor;
	int[]						buttonValues = new int[16];
	boolean						buttonOn = false;
	boolean						stroking = false;
	boolean						strokeEnded = false;
	boolean						strokeStarted = false;
	boolean						singleEntryAdded = false;
	GeometryTemplate			template;
	Sculptor					sculptor;
	SculptParamWindow			paramWindow;
	/**
	 * Supplied from outside through setModelTransformInv; every method that maps the tool pose
	 * into model coordinates reads it.
	 */
	Transform3D					modelTransformInv;
	Transform3D					modelTransform;
	Stroke						selectedStroke;
	TransformGroup				toolTG;
	Point3f						toolLocation;
	Primitive					toolObject;
	BranchGroup					toolBG;
	BranchGroup					pointToolBG;
	/**
	 * toolTransform is the same object as the sculptor's toolTransform, so each sensor read in
	 * updateToolState also updates what the sculptor sees.
	 */
	Transform3D					toolOffset, toolTransform;
	TransformGroup				toolOffsetTG;
	Transform3D					toolScale;
	TransformGroup				toolScaleTG;
	/**
	 * Index 0 holds the model's translation and index 1 the tool's translation; updateToolTG
	 * rewrites both every frame to draw the rule line.
	 */
	Point3f[]					ruleCoords = new Point3f[2];
	IndexedLineArray			ruleGeometry;
	/**
	 * The direction cone's own axis (+Y for a Java3D Cone), used as the reference when rotating
	 * the cone toward a nominal sculpting direction.
	 */
	Vector3f					coneDir;
		/**The <code>Shape3D</code> which represents the current state of the object-transformation tool*/
	Shape3D						objectTransformToolShape;
		/**Transformation group for the object-transformation tool*/
	TransformGroup				objectTransformToolTG;
		/**Transformation for the object-transformation tool*/
	Transform3D					objectTransformToolTransform;
		/**Object-transformaion tool*/
	BranchGroup					objectTransformToolBG;
		/**Appearance of the object-transformation tool*/
	Appearance					objectTransformToolShapeAppearance;
		/**<code>Shape3D</code> of the coordinate system of the currently selected structure */
	Shape3D						objectCoordinateSystemShape;
		/**Transformation group for the coordinate system of the currently selected structure */
	TransformGroup				objectCoordinateSystemTG;
		/**Transformation for the coordinate system of the currently selected structure */
	Transform3D					objectCoordinateSystemTransform;
		/**Coordinate system of the currently selected structure */
	BranchGroup					objectCoordinateSystemBG;
		/**Objct coordinate system appearance*/
	Appearance					objectCoordinateSystemShapeAppearance;
	Primitive					directionCone;
	TransformGroup				directionTG;
	Transform3D 				directionNominalTransform;
	TransformGroup				directionNominalTG;
	Transform3D					directionTransform;
	BranchGroup					directionBG;
	Appearance					directionConeAppearance;
	/**
	 * Radius 0.25 in tool coordinates; makeSelection moves it into model space only for the
	 * duration of one selection pass.
	 */
	BoundingSphere				selectionBounds;
	Primitive					selectionSphere;
	TransformGroup				selectionTG;
	Transform3D					selectionTransform;
	BranchGroup					selectionBG;
	Appearance					selectionBoundsAppearance;
		/**Planar constraint of the sculpting tool*/
	PlanarConstraint			planeConst;
		/**Transform group for the planar constraint of the sculpting tool*/
	TransformGroup				planeConstTG = new TransformGroup();	
		/**Transformation of the planar constraint of the sculpting tool*/
	Transform3D					planeConstTransform = new Transform3D();	
		/**Constrained sculpting tool translation vector*/
	Vector3f					constrainedToolTranslation = new Vector3f();
		/**Flag which indicates whether the Lem's Pen is connected */
	boolean						lemsPenActive = false;		
		/**String array containing supported sculpting tools */
	public String[] 			availableSculptingTools = {"LemsPenSculptingTool", "MouseSculptingTool", "MicroscribeSculptingTool"};
		/**Index of the currently active sculpting tool */
	int 						toolIndex = 1;	
		/**Currently active sculpting tool */
    ListenableSculptingTool		listenableTool;

    /**
     * Holds every listener added through addListener so that loadTool can attach them all to
     * whichever tool it creates next.
     */
    EventListenerList			sculptingToolListenerList = new EventListenerList();

    /**
     * Gates updateToolState entirely and tells loadTool whether an existing tool must be unloaded
     * first.
     */
    boolean						toolLoaded 	= false;

    /**
     * Persisted settings map; setState replaces it wholesale with the map it is given, or with a
     * new empty map when given null.
     */
    Hashtable					kitState;
    //for rotating the model with the tool
    boolean 					toolRotationEnable = false;
    /**
     * True once the starting model and tool poses have been captured for the current rotation
     * period; cleared when rotation is disabled so the next period captures fresh poses.
     */
    boolean 					toolRotating = false;
    Transform3D 				modelInitialTransform = new Transform3D();
    Transform3D 				toolInitialTransform = new Transform3D();
    Vector3f					toolInitialPosition = new Vector3f();
    Vector3f					modelInitialPosition = new Vector3f();
    Transform3D 				toolInitialTransformInverse = new Transform3D();	
    //preset storage
    Hashtable					presetHash = new Hashtable();

	/**
	 * <p>Constructor:</p>
	 * Constructs a <code>SculptingToolKit</code> object, initializing internal parameters from
	 * a supplied sculptor object.
	 * @param sculptorArg A reference to the parent sculptor object
	 */
	public SculptingToolKit(Sculptor sculptorArg) {
		// The kit shares the sculptor's MRF, renderer, frame and tool transform rather than owning
		// its own.
		sculptor	= sculptorArg;
		mrf			= sculptorArg.mrf;
		canvas		= sculptorArg.canvas;
		toolTransform = sculptorArg.toolTransform;
		renderFrame = sculptorArg.renderFrame;
		kitState 	= new Hashtable();
		//init obj transform tool
		IndexedLineArray objectTransToolGeom = new IndexedLineArray(4, IndexedLineArray.COORDINATES|IndexedLineArray.COLOR_3, 6);
		// Four vertices, the origin and unit points on X, Y and Z; the index pairs 0-1, 0-2, 0-3
		// draw three axis lines shaded from black at the origin to red, green and blue at the
		// tips.
		float coords[] = new float[] { 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f };
		float colors[] = new float[] { 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f };
		int indices[] = new int[] { 0, 1, 0, 2, 0, 3};
		objectTransToolGeom.setCoordinates(0, coords);
		objectTransToolGeom.setColors(0, colors);
		objectTransToolGeom.setCoordinateIndices(0, indices);
		objectTransToolGeom.setColorIndices(0,indices);
		objectTransformToolShapeAppearance = Sculptor.SphereAppearance();
		// Half transparency so the tripod does not hide the surface behind it.
		objectTransformToolShapeAppearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.5f));
		objectTransformToolShapeAppearance.getMaterial().setDiffuseColor(new Color3f(1f,1f,1f));
		objectTransformToolShape = new DynamicShape3D(objectTransToolGeom, objectTransformToolShapeAppearance);
		objectTransformToolTG = new TransformGroup();
		objectTransformToolBG = new BranchGroup();
		Java3DUtils.setStandardPermissions(objectTransformToolBG);
		objectTransformToolTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		objectTransformToolTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		objectTransformToolTransform = new Transform3D();
		objectTransformToolTG.setTransform(objectTransformToolTransform);
		objectTransformToolTG.addChild(objectTransformToolShape);
		objectTransformToolBG.addChild(objectTransformToolTG);
		//initialize conrdinate system shape
		objectCoordinateSystemShape = new DynamicShape3D(objectTransToolGeom, objectTransformToolShapeAppearance);
		// The coordinate-system shape built just above reuses the same geometry and appearance
		// objects as the transform tool, so a change to either is seen in both.
		objectCoordinateSystemTG = new TransformGroup();
		objectCoordinateSystemBG = new BranchGroup();
		Java3DUtils.setStandardPermissions(objectCoordinateSystemBG);
		objectCoordinateSystemTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		objectCoordinateSystemTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		objectCoordinateSystemTransform = new Transform3D();
		objectCoordinateSystemTG.setTransform(objectCoordinateSystemTransform);
		objectCoordinateSystemTG.addChild(objectCoordinateSystemShape);
		objectCoordinateSystemBG.addChild(objectCoordinateSystemTG);
		
		// A thin cone, radius 0.025 and height 0.4, showing the current sculpting direction.
		directionCone				= GetCone(0.025f, 0.4f);
		coneDir 			= new Vector3f(0f,1f,0f);
		directionCone.setCapability(Primitive.ENABLE_APPEARANCE_MODIFY);
        
		directionConeAppearance		= Sculptor.SphereAppearance();
		directionConeAppearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.5f));
		directionConeAppearance.getMaterial().setDiffuseColor(new Color3f(0f,0f,1f));
		directionCone.setAppearance(directionConeAppearance);
		
		directionNominalTG = new TransformGroup();
		
		directionTG = new TransformGroup();
		directionBG = new BranchGroup();
        Java3DUtils.setStandardPermissions(directionBG);

		canvas.SetLimitedTransformGroupPerms(directionTG);
		canvas.SetLimitedTransformGroupPerms(directionNominalTG);
		
		directionTransform			= new Transform3D();
		directionNominalTransform	= new Transform3D();
		// Must run after both direction transforms exist and after coneDir is set, because it
		// writes to both direction groups and measures angles against coneDir.
		setNominalSculptingDirection(ListenableSculptingTool.ORIENTATION);
		directionNominalTG.addChild(directionCone);
		directionTG.addChild(directionNominalTG);
		directionBG.addChild(directionTG);
		// Hanging the direction cone under the model transform makes it turn and move with the
		// model.
		mrf.addChildToTransform(directionBG);

		// The bounds radius 0.25 matches the unit-radius sphere scaled by 0.25 below;
		// rescaleSelectionBounds keeps the drawn radius and the test radius equal.
		selectionBounds				= new BoundingSphere(new Point3d(), 0.25);		
		selectionSphere				= GetSphere(1.0f, 144);
		selectionSphere.setCapability(Primitive.ENABLE_APPEARANCE_MODIFY);
        
		selectionBoundsAppearance	= Sculptor.SphereAppearance();
		selectionBoundsAppearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.5f));
		selectionBoundsAppearance.getMaterial().setDiffuseColor(new Color3f(0f,0.9f,0.4f));
		selectionSphere.setAppearance(selectionBoundsAppearance);
		selectionTG = new TransformGroup();
		
		selectionBG = new BranchGroup();
		Java3DUtils.setStandardPermissions(selectionBG);
		selectionTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		selectionTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		selectionTransform			= new Transform3D();
		selectionTransform.set(0.25);
		selectionTG.setTransform(selectionTransform);
		selectionTG.addChild(selectionSphere);
		selectionBG.addChild(selectionTG);
		
		// The pointer cone is 0.2 tall with radius 0.05.
		toolObject					= GetCone(0.05f, 0.2f);
		toolBG 						= new BranchGroup();
		pointToolBG 				= new BranchGroup();
		Java3DUtils.setStandardPermissions(toolBG);
		Java3DUtils.setStandardPermissions(pointToolBG);
		toolOffset 					= new Transform3D();
		toolScale					= new Transform3D();
		toolOffsetTG 				= new TransformGroup();
		toolScaleTG 				= new TransformGroup();
		canvas.SetLimitedTransformGroupPerms(toolOffsetTG);
		canvas.SetLimitedTransformGroupPerms(toolScaleTG);
		// A Java3D Cone is centered at its origin with its tip at +height/2, so shifting it 0.1
		// backwards along its rotated axis puts the tip exactly on the sensor point.
		toolOffset.set(directionNominalTransform);
		Vector3f trans = new Vector3f(0.0f, -0.1f, 0.0f);
		toolOffset.transform(trans);
		toolOffset.setTranslation(trans);
		toolOffsetTG.setTransform(toolOffset);
		toolOffsetTG.addChild(toolScaleTG);
		toolScaleTG.setTransform(toolScale);
		pointToolBG.addChild(toolObject);
		toolScaleTG.addChild(pointToolBG);
		toolBG.addChild(toolOffsetTG);
		sculptor.addGroupToDatasetList(toolBG);
		canvas.addChild(toolBG);
		// The tool's transform group is found by index objectIndex - 1, so this lookup has to
		// follow the addChild of toolBG with no other dataset added in between.
		toolTG = canvas.searchTransformTree(renderFrame.objectIndex - 1);
		toolTG.setTransform(toolTransform);

		ruleCoords[0] = new Point3f();
		// The end point is overwritten by the first updateToolTG call.
		ruleCoords[1] = new Point3f(1.0f, 1.0f, 1.0f);  	// init to something
		Color3f[] ruleColors = new Color3f[2];
		ruleColors[0] = new Color3f(1.0f, 0.0f, 0.0f);    	// red
		ruleColors[1] = new Color3f(1.0f, 1.0f, 1.0f);		// white
		int[] ruleIndices = {0, 1};
		ruleGeometry = new IndexedLineArray(2, IndexedLineArray.COORDINATES |
										IndexedLineArray.COLOR_3, 2);
		ruleGeometry.setCapability(IndexedLineArray.ALLOW_COORDINATE_WRITE);
		ruleGeometry.setCoordinates(0, ruleCoords);
		ruleGeometry.setCoordinateIndices(0, ruleIndices);
		ruleGeometry.setColors(0, ruleColors);
		ruleGeometry.setColorIndices(0, ruleIndices);
		Appearance ruleAp = new Appearance();
		// An 8-pixel dotted, antialiased line for the rule between model and tool.
		ruleAp.setLineAttributes(new LineAttributes(8.0f, LineAttributes.PATTERN_DOT, true));
		Shape3D ruleShape = new DynamicShape3D(ruleGeometry, ruleAp);
		BranchGroup ruleBG = new BranchGroup();
		Java3DUtils.setStandardPermissions(ruleBG);
		ruleBG.addChild(ruleShape);
		canvas.addChild(ruleBG);
		// Built last because the window receives this kit and reads its state.
		paramWindow = new SculptParamWindow(this);
		paramWindow.addKeyListenerToDialog(sculptor);
	}
	/**
		 * Instructs the <code>SculptingToolKit</code>'s <code>SculptParamWindow</code> to
		 * remove a shape from its shape history
		 * @param index - Index of the shape to remove in the shape vector
		 */
		public void removeShapeFromHistory(int index) {
			// Delegates to the parameter window, which owns the shape history.
			paramWindow.removeShapeFromHistory(index);
		}
		/**Instructs the <code>SculptingToolKit</code>'s <code>SculptParamWindow</code> object to
		 * store a shape in it's shape history*/
		public void addToShapeHistory() {
			paramWindow.addToShapeHistory();
		}
    public InputDevice getInputDevice(){ return inputDevice;}
	public boolean getToolRotationEnable(){ return toolRotationEnable; }

	/**
	 * Per-frame update; the order matters because constraints must alter toolTransform before the
	 * tool and the cursor see it.
	 */
	public void updateToolState() {
		if(toolLoaded) {
			// Overwrites the shared toolTransform in place with the sensor's current pose.
			sensor.getRead(toolTransform);
			checkConstraints();
			if(toolLoaded) {
				listenableTool.checkSensor();
			}
			updateToolTG(toolTransform);
			// While enabled, the model follows the tool: model rotation = current tool rotation ×
			// inverse(initial tool rotation) × initial model rotation, and model position =
			// initial model position + tool displacement. For example, if the tool has turned 90°
			// about Y and moved (0.1, 0, 0) since the capture, the model turns 90° about Y from
			// its starting orientation and shifts by 0.1 in X.
			if (getToolRotationEnable()) {
				if (!toolRotating) {
					toolRotating = true;
					mrf.getTransform(modelInitialTransform);
					modelInitialTransform.get(modelInitialPosition);
					modelInitialTransform.setTranslation(new Vector3f());
					// toolTG was just set from toolTransform by updateToolTG, so this captures the
					// current tool pose; translations are stripped so only rotations are composed.
					toolTG.getTransform(toolInitialTransform);
					toolInitialTransform.get(toolInitialPosition);
					toolInitialTransform.setTranslation(new Vector3f());
					toolInitialTransformInverse.invert(toolInitialTransform);		
					System.out.println("SculptingToolKit: init rotation");		
				}

				Transform3D toolRot = new Transform3D(toolTransform);
				toolRot.setTranslation(new Vector3f());
				Transform3D modelTrans = new Transform3D(toolRot);
				Vector3f curPos = new Vector3f();
				toolTransform.get(curPos);
				curPos.sub(toolInitialPosition);
				curPos.add(modelInitialPosition);
				modelTrans.mul(toolInitialTransformInverse);
				modelTrans.mul(modelInitialTransform);
				modelTrans.setTranslation(curPos);
				mrf.setTransform(modelTrans);
			}else if(toolRotating){
				// Clearing the flag makes the next enabled frame capture new starting poses
				// instead of jumping back to the old ones.
				toolRotating = false;
			}

		}
	}

	public void setSingleEntryAdded(boolean state){
		singleEntryAdded = state;
	}

	public boolean getSingleEntryAdded(){
		return singleEntryAdded;
	}

    public void addListener(SculptingToolListener listener) {
        // Kept in the list as well as on the current tool, so listeners survive a tool switch
        // through loadTool.
        sculptingToolListenerList.add(SculptingToolListener.class, listener);
        if(listenableTool != null) listenableTool.addListener(listener);
    }

    public void removeListener(SculptingToolListener listener) {
        sculptingToolListenerList.remove(SculptingToolListener.class, listener);
        if(listenableTool != null) listenableTool.removeListener(listener);
    }
        /**Synchronizes the detail mode of the sculpting tool and the detail
     * mode of the sculpting tool kit. Rescales the tool cursor and its offset
     * and inverts the cursor color to indicate the detail mode.
     * @param mode Flag the specifies whether detail sculpting mode is being
     * turned on or off
     */
    public void setDetailMode(boolean mode){
    	// Only a LemsPenInputDevice reacts; detail mode halves the cursor and its offset (0.1
    	// becomes 0.05, the new half-height), so the tip stays on the sensor point at half size.
    	double scale = mode ? 0.5 : 1.0;
    	if (inputDevice != null && inputDevice instanceof LemsPenInputDevice) {
    		((LemsPenInputDevice)inputDevice).setDetailMode(mode);
    		toolScaleTG.getTransform(toolScale);
    		toolScale.setScale(scale);
    		toolScaleTG.setTransform(toolScale);
        // Rebuilds the offset from the nominal rotation, as in the constructor, but with the
        // back-shift scaled to match the new cone size.
        toolOffset.set(directionNominalTransform);
        Vector3f trans = new Vector3f(0.0f, -0.1f, 0.0f);
        trans.scale((float)scale);
        toolOffset.transform(trans);
        toolOffset.setTranslation(trans);
		toolOffsetTG.setTransform(toolOffset);
    		Color3f shapeColor = new Color3f();
    		toolObject.getAppearance().getMaterial().getDiffuseColor(shapeColor);
    		// Negating and adding white maps each channel c to 1 - c, e.g. (0.2, 0.6, 1.0) becomes
    		// (0.8, 0.4, 0.0); applying it twice restores the color, so turning detail mode off
    		// undoes it.
    		shapeColor.negate();
    		shapeColor.add(new Color3f(1f,1f,1f));
    		toolObject.getAppearance().getMaterial().setDiffuseColor(shapeColor);
    	}
    }
    public void setModelTransformInv(Transform3D trans) { modelTransformInv = trans; }
    public void setModelTransform(Transform3D trans) { modelTransform = trans; }
    public Stroke getSelectedStroke() { return selectedStroke; }
    public void setSelectedStroke(Stroke stroke) { selectedStroke = stroke; }

    public Primitive GetSphere(float radius)
	{
		// Fixed at 12 divisions; the overload below lets callers choose the tessellation.
		Primitive sph = new Sphere(radius, Primitive.GENERATE_NORMALS, 12); 
		return sph;
    }
 
    public Primitive GetSphere(float radius, int d)
	{
		Primitive sph = new Sphere(radius, Primitive.GENERATE_NORMALS, d); 
		return sph;
    }

 	public Primitive GetCone(float rad, float height)	
	{
		// 67 divisions around the cone, with appearance changes allowed so color and transparency
		// can be edited later.
		Primitive cone = new Cone(rad, height, 67, Sculptor.ToolAppearance()  );
    	cone.setCapability(Primitive.ENABLE_APPEARANCE_MODIFY);
		return cone;
    }	
 	
	/**
	 * Moves the cursor to the given pose and redraws the rule line from the model's translation to
	 * the tool's translation.
	 */
	public void updateToolTG(Transform3D trans) {
		Vector3f ruleVec = new Vector3f();
		toolTG.setTransform(trans);
		trans.get(ruleVec);
		ruleCoords[1].set(ruleVec);
		mrf.getTransform().get(ruleVec);
		ruleCoords[0].set(ruleVec);
		ruleGeometry.setCoordinates(0, ruleCoords);
    }

	/**
	 * Turns planar constraint mode of the sculpting tool on or off
     	 * @param value Value of the planar constrain flag
	 */
	public void setPlanarConstraintMode(boolean value) { PLANAR_CONSTRAINT = value; }

    	/**
	 * Applies transformations representing planar constrain to the sculpting tool
	 */
	public void checkConstraints() {
		if(PLANAR_CONSTRAINT){
			// Reads the plane's current pose so the constraint follows the plane if it has been
			// moved, then rewrites only the translation of toolTransform; the tool's rotation is
			// left untouched.
			planeConstTG.getTransform(planeConstTransform);
			planeConst.updateNormal(planeConstTransform);
			toolTransform.get(constrainedToolTranslation);
			planeConst.transformVector(constrainedToolTranslation);
			toolTransform.setTranslation(constrainedToolTranslation);
		}
    }
    /**
	 * Sets the transformation of the input device to a canonical origin
	 */
    public void setOrigin() {
        // Does nothing when no device is loaded.
        if(inputDevice != null) inputDevice.setNominalPositionAndOrientation();
    }


	/**
	 * Resets the MRF's sculpting direction, then turns it by the tool pose expressed in model
	 * space (modelTransformInv × toolTransform); normalizing keeps it unit length if the transform
	 * scales. The cone's group gets the same transform, which fits because it sits under the model
	 * transform.
	 */
	public 	void changeDirection(){
		mrf.resetSculptingDirection();
		directionTransform.mul(modelTransformInv, toolTransform);
		directionTransform.transform(mrf.sculptingDirection);
		mrf.sculptingDirection.normalize();
		directionTG.setTransform(directionTransform);
	}

    public void transformSelectedObjects() {
	    Vector3f	toolVector		= new Vector3f();
	    // Transforming a Vector3f uses only the 3×3 part of modelTransformInv, so toolVector is
	    // the tool translation turned into model axes, and it replaces the translation that
	    // objectOri would otherwise carry.
	    toolTransform.get(toolVector);
	    modelTransformInv.transform(toolVector);
	    Transform3D	objectOri = new Transform3D();
	    objectOri.setIdentity(); 
	    objectOri.mul(modelTransformInv);
	    objectOri.mul(toolTransform);
	    
	    Transform3D	fullXform = new Transform3D();
	    fullXform.set(objectOri);
	    fullXform.setTranslation(toolVector);
	    if(selectedStroke != null) 
			selectedStroke.transform(fullXform, modelTransformInv);
    }

	/**
	 * Temporarily moves the bounds into model space, marks every MRF vertex and stroke datum
	 * inside it, then restores the bounds.
	 */
	public void makeSelection() {
		float[] coords = new float[0];
		Point3d coord = new Point3d();
		BoundingSphere prevSelectionBounds = new BoundingSphere(selectionBounds);
		selectionBounds.transform(toolTransform);
		selectionBounds.transform(modelTransformInv);
		for(int i=0; i<mrf.shapeVector.size(); i++) {
			// Coordinates are a flat xyz array, so vertex v is read at 3v, 3v+1 and 3v+2; e.g.
			// vertJ = 5 reads entries 15, 16 and 17.
			coords	= mrf.surface[i].getCoordRefFloat();
			for (int j=0; j < mrf.S[i].length; j++) {
				coord.set(coords[3*mrf.S[i][j].vertJ],
						 coords[3*mrf.S[i][j].vertJ+1],
						 coords[3*mrf.S[i][j].vertJ+2]);
				if(selectionBounds.intersect(coord)) mrf.selectVertex(i, j);
	        }
			// The stroke pass sits inside the shape loop, so it runs once per entry in shapeVector
			// and not at all when shapeVector is empty.
			StrokePotentialFunction spf = mrf.getStrokePotentialFunction();
			for (int j = 0; j < spf.strokes.length; j++) {
				Stroke stroke = spf.strokes[j];
				for (int k = 0; k < stroke.data.length; k++) {
					coord.set(stroke.data[k].coordinates);
					if(selectionBounds.intersect(coord)) stroke.data[k].select(true);
				}
			}
		}
		// BoundingSphere.transform changes the sphere in place, so without this restore each call
		// would stack another tool and model transform onto the bounds.
		selectionBounds.set(prevSelectionBounds);
		mrf.updateSelectedSites();
	}

    public void addStrokePoint() {
	    Vector3f	toolVector		= new Vector3f();
	    Point3f datum = new Point3f();
	    toolTransform.get(toolVector);
	    datum.set(toolVector);
	    // As a Point3f, the datum gets the full modelTransformInv, translation included, so it
	    // lands at the tool tip's model-space position.
	    modelTransformInv.transform(datum);
	    mrf.addDatum(datum);
	
   	}
	
	/*
	adds the template point cloud to the model, placed at the position of the sculpting tool unless a fixed transform is used
	*/
    public void placeCloud(boolean fixedTransform) {
		// Without a fixed transform the template is placed by modelTransformInv × toolTransform,
		// i.e. where the tool sits in model space; with one, null tells the template to use its
		// own stored placement.
		if(!fixedTransform){
			Transform3D completeTransform = new Transform3D();
			completeTransform.mul(modelTransformInv);
			completeTransform.mul(toolTransform);
			template.transformGeometry(completeTransform);

		}else{
			template.transformGeometry(null);
			//place in the coordinates of the last template
		}
		for(int i =0; i<template.getShapeCount(); i++){
			mrf.addGeometryData(template.getIndexedGeometryArray(i));
		}
		// After its shapes are copied into the MRF, the template is rescaled by its own
		// templateScale.
		template.rescaleGeometry(template.templateScale);
	}
	
	public void rescaleSelectionBounds(float scale) {
		// Sphere geometry has radius 1, so a uniform scale of s draws a sphere of radius s,
		// matching the bounds radius s; e.g. 0.5 gives both a radius of 0.5.
		selectionTransform.set(scale);
		selectionTG.setTransform(selectionTransform);
		selectionBounds.setRadius((double)scale);
	}

	public void deselectAll() {
		// Clears MRF colors and site selection, then unselects every datum of every stroke.
		mrf.resetColors();
		mrf.deselectSites();
		StrokePotentialFunction spf = mrf.getStrokePotentialFunction();
		for (int j = 0; j < spf.strokes.length; j++) {
			Stroke stroke = spf.strokes[j];
			for (int k = 0; k < stroke.data.length; k++) {
				stroke.data[k].select(false);
			}
		}
	}

	public void selectAll() {
		// Marks every site and every stroke datum as selected, the reverse of deselectAll.
		mrf.selectAllSites();
		StrokePotentialFunction spf = mrf.getStrokePotentialFunction();
		for (int j = 0; j < spf.strokes.length; j++) {
			Stroke stroke = spf.strokes[j];
			for (int k = 0; k < stroke.data.length; k++) {
				stroke.data[k].select(true);
			}
		}
	}

	public void updateStrokeSelection(Stroke newSelectedStroke) {
		// The new stroke must be non-null; the previous one, if any, is deselected first so only
		// one stroke stays selected.
		if (selectedStroke != null)
			selectedStroke.deselect();
		newSelectedStroke.select();
		selectedStroke = newSelectedStroke;
		updateSelectionDataCenter();
	}

	public void updateSelectionDataCenter() {
		// Transform3D.set(Vector3f) gives a pure translation, so the coordinate tripod sits at the
		// stroke's data center with identity rotation.
		Vector3f dataCenter = new Vector3f(selectedStroke.getDataCenter());
		objectCoordinateSystemTransform.set(dataCenter);
		objectCoordinateSystemTG.setTransform(objectCoordinateSystemTransform);
	}

	public void loadObjectTransformTool() {
		// The transform tripod rides the tool while the coordinate tripod is placed under the
		// model transform.
		toolTG.addChild(objectTransformToolBG);
		mrf.addChildToTransform(objectCoordinateSystemBG);
	}

	public void removeObjectTransformTool() {
		// Detaching only live groups lets these remove calls run safely when the tools are not
		// shown.
		if(objectTransformToolBG.isLive()) objectTransformToolBG.detach();
		if(objectCoordinateSystemBG.isLive()) objectCoordinateSystemBG.detach();
	}

	public void removePointTool() {
		if(pointToolBG.isLive()) pointToolBG.detach();
	}

	public void loadPointTool() {
		// Re-adds the pointer under the scale group only when it is not already attached.
		if(!pointToolBG.isLive()) toolScaleTG.addChild(pointToolBG);
	}
	public void loadDirectionTool() {
	}
	
	public void removeDirectionTool() {
	}

	public void loadSelectionTool() {
		// The selection sphere rides the tool, so its drawn position matches where makeSelection
		// tests the bounds.
		toolTG.addChild(selectionBG);
	}

	public void removeSelectionTool() {
		if(selectionBG.isLive()) selectionBG.detach();
	}

//	Sets up the point template (cloud) for placement into an MRF, either in the tools's body coordinates or at an arbitrary fixed position in the model.

	public void loadPointCloud(boolean fixedTransform){
		// In fixed mode the first option (YES) captures the current model transform as the
		// template's placement, and the second (NO) reuses the previous template's placement,
		// aborting if there is none; closing the dialog falls through and keeps any existing
		// fixedTransform.
		if(fixedTransform){
			Object[] options = {"Use model coordinate system", "Use coordinate system of previous template"};
			int n = JOptionPane.showOptionDialog(renderFrame,
			"In which coordinate system should the fixed template initially be placed.",
			"Coordinate System Question",
			JOptionPane.YES_NO_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE,
			null,
			options,
			options[1]);
			if(n == JOptionPane.YES_OPTION){
				template.fixedTransform = new Transform3D();
				mrf.getTransform(template.fixedTransform);
			}
			if(n == JOptionPane.NO_OPTION){
				if(template.fixedTransform == null){
					System.out.println("There is no previously added template! Aborting adding the fixed template.");
					return;
				}
			}
			
			BranchGroup[] groups = renderFrame.readGeometryFile("Choose a template point cloud", false);
			// Only the first group returned by the file reader is used as the template.
			BranchGroup group = groups[0];
	
			template.loadShapes(group, canvas, fixedTransform);
			toolTG.addChild(template.getShapes());

		}else{
			BranchGroup[] groups = renderFrame.readGeometryFile("Choose a template point cloud", false);
			BranchGroup group = groups[0];
			template.loadShapes(group, canvas, fixedTransform);
			toolTG.addChild(template.getShapes());
			// Only the tool-attached template is rescaled here; the fixed one keeps its stored
			// scale.
			sculptor.rescaleTemplate(template.templateScale);
		}
	}
	
	public void removeTemplate() {
		if(template != null) {
			System.out.println("detach template");
			if(template.getShapes() != null) {
				// Detaching the template's shapes removes them from the tool without discarding
				// the template itself.
				template.getShapes().detach();
			}
		}
	}
    
    public TransformGroup addPlanarConstraintToModelTransform() {
		// The new plane is hung under the model transform so it moves with the model, and its
		// transform group is returned for the caller to position.
		PlanarConstraint pc = new PlanarConstraint();
		mrf.addChildToTransform(pc.getPlane());
		return pc.getTransformGroup();
    }
    
    public void addPlanarInputConstraint() {
        // The first call creates the plane, registers it as a dataset, looks up its transform
        // group by index and places it one unit along -Z; later calls only re-add the existing
        // plane.
        if(planeConst == null) {
	    	planeConst = new PlanarConstraint();
	    	sculptor.addGroupToDatasetList(planeConst.getPlane());
	    	canvas.addChild(planeConst.getPlane());
	    	planeConst.setSetnum(renderFrame.objectIndex-1);
	    	planeConstTG = canvas.searchTransformTree(planeConst.getSetnum());
	    	planeConstTransform = new Transform3D();
	    	planeConstTransform.setTranslation(new Vector3f(0f,0f,-1f));
	    	planeConstTG.setTransform(planeConstTransform);
	    	System.out.println("SculptingToolKit: planeConstTG: "+planeConstTG);
       	} else {
	    	canvas.addChild(planeConst.getPlane());
       	}
    }
    
    public void removePlanarInputConstraint() {
		// Assumes addPlanarInputConstraint has already created planeConst.
		if(planeConst.getPlane().isLive()) planeConst.getPlane().detach();
    }
    
    public void setTemplate(GeometryTemplate temp) {
		template = temp;
    }
	
	public void definePreset(String description){
		// Captures the current sculpting parameters under the description; reusing a description
		// replaces the stored preset in the hash.
		SculptingPreset sp = new SculptingPreset(description);
		sp.storeParameters(paramWindow.getSculptingParameterVector());
		paramWindow.addPreset(description);
		presetHash.put(description, sp);
	}
	
	public void addPreset(SculptingPreset sp){
		// Registers an already-built preset, such as one restored by setState, with both the
		// window and the hash.
		paramWindow.addPreset(sp.getDescription());
		presetHash.put(sp.getDescription(), sp);
	}
	
	public void removePreset(String description){
		// Removes the preset from the hash only; the parameter window's list is not changed here.
		presetHash.remove(description);
	}
	
	public void defineUserPreset(){
		// The dialog's action handler turns the typed text into a preset name for definePreset.
		TextFieldDialog textWindow = 
			new TextFieldDialog("Enter a preset name") {
				public void actionPerformed(ActionEvent evt) {
					definePreset(((JTextField)evt.getSource()).getText());
				}
			};
		textWindow.getUserText();
	}
	
	public Hashtable getState(){
		System.out.println("SculptingToolKit: geting prefs");
		// The tool's own state is stored under its name so setState can find it after reloading
		// the same tool.
		if(listenableTool != null) kitState.put(listenableTool.getName(), listenableTool.getState());
		else System.out.println("SculptingToolKit: null tool");
		// Saving also snapshots the current parameters as the "Working State" preset, which
		// setState recalls afterwards; the template must be set, as its fields are read without a
		// null check.
		definePreset("Working State");
		kitState.put("SculptingPresets", presetHash);
		Color3f bgColor = new Color3f();
		canvas.bgNode.getColor(bgColor);
		kitState.put("BGcolor", bgColor);
        kitState.put("SculptingDevice", new Integer(toolIndex));
    	kitState.put("Template Scale", new Float(template.templateScale));
    	kitState.put("Template Fixed Scale", new Float(template.fixedScale));
    	kitState.put("Template Fixed Translation", new Vector3f(template.fixedTranslation));
    	// The fixed transform is stored as a Matrix4f and only when present, so setState creates
    	// one only if it was saved.
    	if(template.fixedTransform != null) {
	    	Matrix4f m = new Matrix4f();
	    	template.fixedTransform.get(m);
	    	kitState.put("Template Fixed Transform", m);
		}

		return kitState;
	}
	
	public void recallPreset(String description){
		if(presetHash.containsKey(description)){
			// Writes the stored values back into the window's parameter vector; unknown
			// descriptions are ignored.
			SculptingPreset sp = (SculptingPreset)presetHash.get(description);
			sp.recallParameters(paramWindow.getSculptingParameterVector());
			System.out.println("SculptingToolKit: Preset done recalling");
		}
	}
		
	public void setState(Hashtable state){
		kitState = state;
		if(kitState != null){
	        // The device is loaded first so the tool-specific entry below can be matched by the
	        // new tool's name.
	        if(state.containsKey("SculptingDevice")) loadTool(((Integer)state.get("SculptingDevice")).intValue());
	
			System.out.println("SculptingToolKit: checking prefs for tool. state: "+state);
			if(listenableTool != null && state.containsKey(listenableTool.getName())){
				System.out.println("SculptingToolKit: found prefs for "+listenableTool.getName());
				listenableTool.setState((Hashtable)state.get(listenableTool.getName()));
			}else{
				System.out.print("SculptingToolKit: no prefs for tool: contains key?:");
				if(listenableTool != null) System.out.println(state.containsKey(listenableTool.getName()));
				else System.out.println("null");
			}
			if(state.containsKey("SculptingPresets")){
				// The saved map becomes presetHash, each preset is re-registered with the window,
				// and the saved working parameters are recalled last.
				presetHash = (Hashtable)state.get("SculptingPresets");
				SculptingPreset []presets = (SculptingPreset[])presetHash.values().toArray(new SculptingPreset[0]);
				for(int i =0; i<presets.length; i++){
					addPreset(presets[i]);
				}
				recallPreset("Working State");
			}else System.out.println("No Preset...");
			if(state.containsKey("BGcolor")) canvas.bgNode.setColor((Color3f)state.get("BGcolor"));
			// The template settings are written straight into the template, which must already be
			// set.
			if(state.containsKey("Template Scale")) template.templateScale = ((Float)state.get("Template Scale")).floatValue();
			if(state.containsKey("Template Fixed Scale")) template.fixedScale = ((Float)state.get("Template Fixed Scale")).floatValue();
			if(state.containsKey("Template Fixed Translation")) template.fixedTranslation.set((Vector3f)state.get("Template Fixed Translation"));
			if(state.containsKey("Template Fixed Transform")){
				template.fixedTransform = new Transform3D();
				template.fixedTransform.set((Matrix4f)state.get("Template Fixed Transform"));
			}
		}else{
			kitState = new Hashtable();
		}
	}
	
        public void showConfigWindow() {
            // Requires a loaded tool.
            listenableTool.showConfigWindow();
        }

	public void selectSculptingDevice() {
		Vector stringvec = new Vector();
		// The dialog's choices follow availableSculptingTools in order, so the chosen index maps
		// directly to a tool in loadTool.
		for(int i=0; i<availableSculptingTools.length; i++) stringvec.add(availableSculptingTools[i]);
		RadioDialog d = new RadioDialog(
			"Select Sculpting Input Device",
			"Select the desired input device",
			"Use selected Device",
			null,
			"Cancel",
			2,
			stringvec);
		d.addAnswerListener(
			new AnswerListener() {
				public void yes(AnswerEvent e) {
					int selection = e.getSelection();
					if (selection == -1)
						System.out.println("Nothing selected.  Cancelling action.");
					else {
						// Applying the choice re-runs the whole setState, so presets, background
						// and template settings are reapplied along with the new device.
						kitState.put("SculptingDevice", new Integer(selection));
						setState(kitState);
					}
				}
				public void no(AnswerEvent e) {
					System.out.println("No");
				}
				public void cancel(AnswerEvent e) {
					System.out.println("Cancel");
				}
			}
		);
		d.display();
	}
		
	public void loadTool(int dev){
		// dev indexes availableSculptingTools, so values outside 0 to 2 throw an index exception.
		toolIndex = dev;
		if(toolLoaded) {
			String thisToolClassPath = availableSculptingTools[dev];
			// Returns early, keeping the loaded tool, if the entry equals this fixed placeholder
			// literal.
			if(thisToolClassPath.equals("(defualt ListenableSculptingTool.NAME--overload me!)")) {
				return;
			}
			unloadTool();
		}

		if(availableSculptingTools[dev].equals("LemsPenSculptingTool")) listenableTool = new LemsPenSculptingTool(canvas.getPhysicalEnvironment());
		if(availableSculptingTools[dev].equals("MicroscribeSculptingTool")) listenableTool = new MicroscribeSculptingTool(canvas.getPhysicalEnvironment());
		// The mouse tool's device also serves as the canvas's mouse, motion and key listener,
		// which unloadTool removes again.
		if(availableSculptingTools[dev].equals("MouseSculptingTool")) {

			listenableTool = new MouseSculptingTool(canvas.getPhysicalEnvironment());
			canvas.addMouseMotionListener((MouseMotionListener)listenableTool.getInputDevice());
			canvas.addMouseListener((MouseListener)listenableTool.getInputDevice());
			canvas.addKeyListener((KeyListener)listenableTool.getInputDevice());
		}
		if(listenableTool == null) {
			System.out.println("SculptingToolKit: bad tool selection");
		}
		// Passing the whole list attaches every listener added before this tool existed.
		listenableTool.addListeners(sculptingToolListenerList);
		inputDevice = listenableTool.getInputDevice();
		sensor = inputDevice.getSensor(0);
		// The device's first sensor is what updateToolState reads each frame; the tool's
		// orientation then resets the nominal direction and the cursor.
		inputDevice.setProcessingMode(InputDevice.DEMAND_DRIVEN);
		inputDevice.initialize();
		setNominalSculptingDirection(listenableTool.ORIENTATION);

		toolLoaded = true;
	}
	
	public void unloadTool(){
		if(toolLoaded) {
			// Clearing the flag first stops updateToolState from reading a device that is being
			// closed.
			toolLoaded = false;
			canvas.getPhysicalEnvironment().removeInputDevice(inputDevice);
			if(inputDevice instanceof MouseConeToolAdapter) {
				canvas.removeMouseMotionListener((MouseMotionListener)inputDevice);
				canvas.removeMouseListener((MouseListener)inputDevice);
				canvas.removeKeyListener((KeyListener)inputDevice);
			}
			inputDevice.close();
			listenableTool.removeAllListeners();
			inputDevice = null;
			listenableTool = null;
		}
	}

    public void setNominalSculptingDirection(Vector3f dir) {
        Vector3f axis = new Vector3f();
        // The rotation axis comes from the MRF's nominal direction before it is updated below, and
        // the angle from coneDir to the new direction; e.g. old nominal (0,0,-1) with coneDir
        // (0,1,0) gives axis (1,0,0), and dir (0,0,-1) gives an angle of π/2.
        axis.cross(mrf.nominalSculptingDirection, coneDir);
        directionNominalTransform.set(new AxisAngle4f(axis.x, axis.y, axis.z, coneDir.angle(dir)));
        directionTG.setTransform(directionTransform);
		directionNominalTG.setTransform(directionNominalTransform);
		mrf.setNominalSculptingDirection(dir);
    }
    
    public Color3f showColorDialog() {
		// Returns a copy of the sculptor's color, so the caller can change it without touching the
		// shared value; a headless environment also returns the current color.
		Color3f shapeColor = new Color3f(sculptor.shapeColor);
		try {
			Color chosen = JColorChooser.showDialog(renderFrame, "Choose a color for the shape",
				new Color(sculptor.shapeColor.x, sculptor.shapeColor.y, sculptor.shapeColor.z));
			// a cancelled dialog keeps the current shape color
			if(chosen != null) shapeColor.set(chosen.getColorComponents(new float[3]));
		} catch(HeadlessException e) { }
        return shapeColor;
    }

}
