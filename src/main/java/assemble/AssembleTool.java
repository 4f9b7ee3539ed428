/*
 * Drives a cone-shaped tool in a Java 3D scene from an input device sensor, and uses a translucent
 * sphere carried by the tool to recolour and record model vertices. The constructor builds two
 * subgraphs: the tool (toolBG, toolTG, toolOffsetTG, cone) and the selection sphere (selectionBG,
 * selectionTG, sphere). It then loads an input device through selectEditingDevice. Once live,
 * initialize arms a per-frame wakeup, and processStimulus calls updateToolState each frame to copy
 * the sensor pose into toolTG. toolSelection reads that transform back, so selection follows the
 * most recent sensor update. Listeners are kept in a list of their own and handed to whichever
 * editing tool is loaded.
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

import gui.RadioDialog;
import gui.j3d.MouseConeToolAdapter;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Set;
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

import sculpt.Sculptor;

import utils.Java3DUtils;

class AssembleTool extends Behavior{


	/**
	 * Both stay null until loadTool runs; the sensor is sensor 0 of the device, read every frame.
	 */
	private InputDevice inputDevice;
	private Sensor sensor;

	private BranchGroup toolBG;
	private TransformGroup toolTG;
	/**
	 * Reused: updateToolState writes the sensor reading into it, and toolSelection overwrites it
	 * with toolTG's current transform.
	 */
	private Transform3D toolTransform;

	private TransformGroup toolOffsetTG;
	/**
	 * Rotates the cone to the device's orientation and shifts it by half its height; written only
	 * by setToolInitialOrientation.
	 */
	private Transform3D toolOffsetTransform;

	private Primitive toolObject;


	private float coneHeight = .2f;
	/**
	 * Axis of the Cone primitive, which points along +Y; the rotation in setToolInitialOrientation
	 * is measured from it.
	 */
	private Vector3f coneDir = new Vector3f(0,1,0);

	// The selection bounds
	private BoundingSphere selectionBounds;
	/**
	 * A unit sphere scaled by selectionTG, so its drawn radius always equals the radius of
	 * selectionBounds.
	 */
	private Primitive selectionSphere;
	private TransformGroup selectionTG;
	private BranchGroup selectionBG;
	private Appearance selectionBoundsAppearance;

	/**
	 * With a single entry, selectEditingDevice calls loadTool(0) directly and no dialog is shown.
	 */
	private String[] availableEditingTools = {
        "MouseEditingTool"
    };


	/**
	 * Zero elapsed frames means the behavior wakes on every frame.
	 */
	private WakeupOnElapsedFrames toolWakeupInterval = null;

	private ListenableEditingTool listenableTool;
	/**
	 * Kept here so that listeners added before a tool is loaded, or across reloads, still reach
	 * the current tool.
	 */
	private EventListenerList editingToolListenerList = new EventListenerList();

	/**
	 * True only between loadTool and unloadTool; updateToolState does nothing while it is false.
	 */
	private boolean toolLoaded=false;

	private boolean toolRotationEnable = false;
	/**
	 * Remembers the previous rotation state, so the start message prints once per transition
	 * rather than every frame.
	 */
	private boolean toolRotating = false;

	private Canvas3D canvas;
	private View myView;

	public AssembleTool(Canvas3D canvas, View myView, Bounds scheduleBounds){

		this.canvas = canvas;
		this.myView = myView;
		double initialSphereRadius = 0.25;
		// Create the selection sphere, Transform group and transform
		selectionBounds = new BoundingSphere(new Point3d(0,0,0), initialSphereRadius);
		// Radius 1 so that the scale set in rescaleSelectionBounds is directly the radius.
		selectionSphere = new Sphere(1f, Primitive.GENERATE_NORMALS, 12);
		selectionSphere.setCapability(Primitive.ENABLE_APPEARANCE_MODIFY);
		selectionBoundsAppearance = Sculptor.SphereAppearance();
		selectionBoundsAppearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, 0.5f));
		selectionBoundsAppearance.getMaterial().setDiffuseColor(new Color3f(0.0f,0.9f,0.4f));
		selectionSphere.setAppearance(selectionBoundsAppearance);
		selectionBG = new BranchGroup();
		Java3DUtils.setStandardPermissions(selectionBG);
		selectionTG = new TransformGroup();
		// Create a transform to scale the sphere to the appropriate size
		rescaleSelectionBounds((float)initialSphereRadius);
		selectionTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		selectionTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		selectionBG.addChild(selectionTG);
		selectionTG.addChild(selectionSphere);

		// Three divisions give the cone a triangular cross-section.
		toolObject = new Cone(.05f, coneHeight, 3, Sculptor.ToolAppearance());
		toolBG = new BranchGroup();
		Java3DUtils.setStandardPermissions(toolBG);

		toolTG = new TransformGroup();
		Java3DUtils.SetLimitedTransformGroupPerms(toolTG);
		toolTransform = new Transform3D();
		toolTG.setTransform(toolTransform);

		toolOffsetTG = new TransformGroup();
		Java3DUtils.SetLimitedTransformGroupPerms(toolOffsetTG);
		toolOffsetTransform = new Transform3D();
		toolOffsetTG.setTransform(toolOffsetTransform);

		toolBG.addChild(toolTG);

		toolTG.addChild(toolOffsetTG);
		toolOffsetTG.addChild(toolObject);

		toolWakeupInterval = new WakeupOnElapsedFrames(0);
		setSchedulingBounds(scheduleBounds);

		// Runs inside the constructor, so with one available tool the device is loaded before the
		// behavior becomes live.
		selectEditingDevice();

	}


    /** AssembleTool::initialize:
     * Called when the behavior becomes live; schedules the first wakeup.
     */
    public void initialize(){
       System.out.println("EditingTool::initialized");

       // A wakeup condition fires once, so processStimulus has to rearm it.
       wakeupOn(toolWakeupInterval);

    }

    /** AssembleTool::stop:
     * Disables the behavior and unloads the current tool.
     */
    public void stop(){
    	if(getEnable())
    		setEnable(false);
         // Does nothing if no tool is loaded.
         unloadTool();
    }

    /** AssembleTool::processStimulus
     * WakeupCriteria processing, called once per wake up interval, updates
     * the tool state and rearms the wakeup.
     */
    public void processStimulus( Enumeration criteria ) {
       updateToolState();
       // Without rearming, the tool would update for only a single frame.
       wakeupOn( toolWakeupInterval );
    }


    /** AssembleTool::getToolRotationEnable
     * @return True if tool rotation is enabled, false else.
     */
    public boolean getToolRotationEnable(){
    	return toolRotationEnable;
    }

 // Event listeners
    public void addListener(EditingToolListener listener){

    	editingToolListenerList.add(EditingToolListener.class, listener);
    	// Also added to the current tool, because the tool only received the list's contents when
    	// it was loaded.
    	if(listenableTool != null)
    		listenableTool.addListener(listener);
    }

    public void removeListener(EditingToolListener listener){
    	editingToolListenerList.remove(EditingToolListener.class,listener);
    	if(listenableTool != null)
    		listenableTool.removeListener(listener);
    }

    /** AssembleTool::getToolBranchGroup
     * @return BranchGroup of this tool
     */
    public BranchGroup getToolBranchGroup(){

       return toolBG;

    }

    public void addSelectionObject(){

    	// Parented to toolTG rather than toolOffsetTG, so the sphere centres on the sensor point
    	// and not on the offset cone. Java 3D rejects a second add while the sphere already has a
    	// parent.
    	toolTG.addChild(selectionBG);
    }

    public void removeSelectionObject(){
    	selectionBG.detach();
    }

	/**
	 * The scale is uniform and also becomes the bounds radius; for example, 0.25 gives a drawn
	 * sphere and a bounds both of radius 0.25, in tool-local coordinates.
	 */
	public void rescaleSelectionBounds(float scale){
		Transform3D selectionTransform = new Transform3D();
		// Scale to the appropriate size
		selectionTransform.set(scale);
		selectionTG.setTransform(selectionTransform);
		selectionBounds.setRadius(scale);
	}

	/**
	 * For each geometry i, tests every indexed vertex against the selection sphere. It paints hits
	 * with vertexColor in the updater's colour array and appends newly hit indices to
	 * selectedIndexList[i], using selectedIndexSet[i] to skip indices already recorded. All four
	 * arrays must be indexed in step.
	 */
	public void toolSelection(DynamicIndexedGeometryArray[] sharpGeometries, Transform3D modelTransform,
			Set[] selectedIndexSet, LinkedList[] selectedIndexList, Color3f vertexColor) {
		IndexedGeometryArray byRefGeometry = null;
		DynamicIndexedGeometryArrayUpdater sharpgeometryUpdater=null;
		Transform3D modelTransformInv = new Transform3D();
		modelTransformInv.invert(modelTransform);
		float[] coords = new float[0], colors = new float[0], normals = new float[0];
		Point3d currentCoord = new Point3d();
		// Take the selection bounds from tool local coordinates into model
		// coordinates to select vertices of the model
		BoundingSphere prevSelectionBounds = new BoundingSphere(selectionBounds);
		toolTG.getTransform(toolTransform);
		prevSelectionBounds.transform(toolTransform);
		prevSelectionBounds.transform(modelTransformInv);

		for(int i = 0; i < sharpGeometries.length; i++){
			byRefGeometry = sharpGeometries[i].getGeometry();
			sharpgeometryUpdater = sharpGeometries[i].getGeometryUpdater();
			// updateData below pushes the recoloured data to the geometry once per array.
			sharpgeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
			// Coordinates and colours are flat xyz arrays, so vertex k occupies floats 3k to 3k+2.
			int[] coordIndices = sharpGeometries[i].igeomUpdater.updateIndices;
			coords = sharpGeometries[i].igeomUpdater.updateCoords;
			colors = sharpGeometries[i].igeomUpdater.updateColors;
			int count = 0;
			// Walks indices rather than vertices, so a vertex shared by several primitives is
			// tested more than once. The set keeps such a vertex from being added twice.
			for (int j = 0, numIndices = sharpGeometries[i].numIndices; j < numIndices; j++){
				// Now we calculate the intersection of the tool with the indices
				currentCoord.set(coords[coordIndices[j]*3],
						coords[coordIndices[j]*3 + 1],
						coords[coordIndices[j]*3 + 2]);
				//If vertex selected, change it's color
				if(prevSelectionBounds.intersect(currentCoord)){
					colors[coordIndices[j]*3] = vertexColor.x;
					colors[coordIndices[j]*3 + 1] = vertexColor.y;
					colors[coordIndices[j]*3 + 2] = vertexColor.z;
					// Integer equality is by value, so a fresh boxed object still matches an
					// earlier entry.
					if(!selectedIndexSet[i].contains(new Integer(coordIndices[j]))){
						selectedIndexList[i].add(new Integer(coordIndices[j]));
						selectedIndexSet[i].add(new Integer(coordIndices[j]));
						// Counts only indices newly added on this call, not already-selected
						// vertices that were repainted.
						count ++;
					}
				}



			}
			System.out.println("count " + i + ": " + count);
			// Java 3D calls the updater back with this geometry, which is how by-reference data is
			// changed while live.
			byRefGeometry.updateData(sharpgeometryUpdater);
		}
	}

	 /** AssembleTool::updateToolState:
     * Performed once per update interval to update tool position from
     * the sensor and track the tool rotation state.
     */
    public void updateToolState( ){
       if( toolLoaded ){

          // The reading must land in toolTransform before toolTG is set, or the tool would lag a
          // frame behind.
          sensor.getRead( toolTransform );


          listenableTool.checkSensor();


          toolTG.setTransform( toolTransform );

          if( getToolRotationEnable() ){
             if( !toolRotating ){
                toolRotating = true;
                System.out.println("SculptingToolKit: init rotation");
             }
          }else{
             // Leaving rotation only clears the flag; nothing is printed.
             if( toolRotating ){
                toolRotating = false;
             }
          }
       }
    }



	/**
	 * <p>Currently performs no scene update.</p>
	 * @param byRefGeometries Geometries of the model
	 * @param modelTransform Transform of the model
	 */
	public void updateScene(IndexedGeometryArray[] byRefGeometries, Transform3D modelTransform
			) {
		System.currentTimeMillis();
		
	}

	public void setOrigin(){
		// No device exists when no tool has been loaded.
		if(inputDevice != null)
			inputDevice.setNominalPositionAndOrientation();
	}


	public void selectEditingDevice() {
        // Dialog to select input tool for sculpting
        Vector stringvec = new Vector();
        // Zero tools aborts and one tool loads at once; only two or more reach the dialog.
        if(availableEditingTools.length == 0){
           System.out.println("No sculpting tools available!");
           return;
        }else if(availableEditingTools.length == 1){
           loadTool(0);
           return;
        }else
           for(int j=0; j<availableEditingTools.length; j++)
              stringvec.add(availableEditingTools[j]);

        // The answer arrives later through the listener. The vector keeps the array's order, so
        // the selected index maps straight back to availableEditingTools, and -1 means nothing was
        // chosen.
        RadioDialog d = new RadioDialog("Select Sculpting Input Device",
              "Select the desired input device",
              "Use selected Device",
              null,
              "Cancel",
              2,
              stringvec);
        d.addAnswerListener(new AnswerListener() {
           public void yes( AnswerEvent e ) {
              int selection = e.getSelection();
              if(selection == -1){
                 System.out.println("Nothing selected.  Cancelling action.");
              }
              else{
                 loadTool(selection);
              }
           }
           public void no( AnswerEvent e ) {
              System.out.println("No");
           }
           public void cancel( AnswerEvent e ) {
              System.out.println("Cancel");
           }
        } );
        d.display();

     }

     public void loadTool(int dev){
        // A reload returns early when the requested name equals ListenableEditingTool.NAME;
        // otherwise the old device is unloaded first.
        if( toolLoaded ){
           String s = availableEditingTools[dev];
           if( s.equals( ListenableEditingTool.NAME ) )
              return;
           unloadTool();
        }

        if(availableEditingTools[dev].equals("LemsPenEditingTool"))
           this.listenableTool = new LemsPenEditingTool();
        if(availableEditingTools[dev].equals("MicroscribeEditingTool"))
           this.listenableTool = new MicroscribeEditingTool();
        if(availableEditingTools[dev].equals("MouseEditingTool")){
           this.listenableTool = new MouseEditingTool();
           // The mouse tool's input device also serves as the canvas's motion, mouse and key
           // listener.
           canvas.addMouseMotionListener((MouseMotionListener) listenableTool.getInputDevice());
           canvas.addMouseListener((MouseListener) listenableTool.getInputDevice());
           canvas.addKeyListener((KeyListener) listenableTool.getInputDevice());
        }
        if( listenableTool == null )
           System.out.println("SculptingToolKit: bad tool selection");

        // Hands over every listener collected so far, including any added before this load.
        listenableTool.addListeners( editingToolListenerList );

        inputDevice = listenableTool.getInputDevice();
        sensor = inputDevice.getSensor( 0 );
        // In demand-driven mode Java 3D polls the device when it needs a sensor value.
        inputDevice.setProcessingMode(InputDevice.DEMAND_DRIVEN);
        inputDevice.initialize();
        myView.getPhysicalEnvironment().addInputDevice(inputDevice);

        // Points the cone along the orientation vector of the tool being loaded.
        setToolInitialOrientation( ListenableEditingTool.ORIENTATION );

        toolLoaded = true;
     }

     public void unloadTool(){
        if( toolLoaded ){
           toolLoaded = false;
           myView.getPhysicalEnvironment().removeInputDevice(inputDevice);
 
           // Mouse-based devices were registered as canvas listeners
           if( inputDevice instanceof MouseConeToolAdapter ){
              canvas.removeMouseMotionListener((MouseMotionListener) inputDevice);
              canvas.removeMouseListener((MouseListener) inputDevice);
              canvas.removeKeyListener((KeyListener) inputDevice);
           }
           inputDevice.close();
           listenableTool.removeAllListeners();
           inputDevice = null;
           listenableTool = null;
        }
     }

     // This is to orient the tool, the given vector is the
     // orientation vector for the tool being loaded
     public void setToolInitialOrientation( Vector3f dir ){
        Vector3f axis = new Vector3f();
        float angle = 0;
        // Handles the case where the vectors are opposite, with a dot product of about -1, where
        // their cross product vanishes. Here a fixed axis Z×Y = (-1,0,0) with angle π turns +Y
        // into -Y. The test assumes dir has unit length.
        if( dir.dot(coneDir) < -1+1e-6 && dir.dot(coneDir) > -1-1e-6 ){
           Vector3f flipDir = new Vector3f(0,0,1);
           axis.cross(flipDir,coneDir);
           angle = (float)Math.PI;
        }else{
           // Otherwise the rotation turns coneDir onto dir; for example, dir (1,0,0) gives axis
           // (0,0,-1) and angle π/2.
           axis.cross(coneDir,dir);
           angle = coneDir.angle(dir);
        }

        // The Cone is centred on its origin, so shifting by half its height down places the tip at
        // the tool origin.
        Vector3f trans = new Vector3f(0,-.5f*coneHeight,0);

        Transform3D tmpTransform = new Transform3D();
        tmpTransform.setTranslation(trans);

        toolOffsetTransform.set( new AxisAngle4f(axis.x,axis.y,axis.z,angle) );
        // Post-multiplying applies the shift before the rotation, so the tip stays at the sensor
        // point and the body extends opposite dir.
        toolOffsetTransform.mul( tmpTransform );
        toolOffsetTG.setTransform(toolOffsetTransform);
     }
}
