package gui.j3d;

import app.Renderer;

import com.sun.j3d.utils.pickfast.PickCanvas;

import datastructures.listenable.ListenableTransformGroup;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.CapabilityNotSetException;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PickRay;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import view.ListenableView;
import view.ViewBranchGroup;

/**
 * Class that defines a series of java3D behaviours (move, rotate, zoom) following 
 * a mouse click. 
 */
public class MouseTransformAdapter extends MouseInputAdapter
        implements ChangeListener, KeyListener {

    // default settings for the transforms
    int x_cur, x_prev;
    int y_cur, y_prev;
    ArrayList<TransformGroup> selectedTransformGroupList = new ArrayList<TransformGroup>();
    Transform3D[] modelTransforms;
    double x_angle, y_angle, z_angle;
    double translate_factor = 0.0;
    double rotate_factor = 0.0;
    Transform3D transformX;
    Transform3D transformY;
    Transform3D transformZ;

    Renderer canvas;
	Vector3f viewingPlaneXAxis = new Vector3f();
	Vector3f viewingPlaneYAxis = new Vector3f();
	Vector3f viewingPlaneZAxis = new Vector3f();	//Normal to the viewing plane

    AxisAngle4f viewingPlaneXAxisAngle = new AxisAngle4f();
    AxisAngle4f viewingPlaneYAxisAngle = new AxisAngle4f();
    AxisAngle4f viewingPlaneZAxisAngle = new AxisAngle4f();

    Vector3f centerOfRotation = new Vector3f(0f,0f,0f);
    Point3d  centerOfMass = new Point3d(0d,0d,0d);

    // keys modifying rotation
    boolean key_XRotation = false;
    boolean key_YRotation = false;
    boolean key_ZRotation = false;

    // Pick behaviours
    PickCanvas pickScene;
    PickRay		pickRay = new PickRay();
    Transform3D pickPtXform = new Transform3D();

    private static int MAX_TRANSFORMS = 200;

    /**
     * Creates the mouse transformation adapter. Adds this object to the virtual universe as a view listener.
     */
    public MouseTransformAdapter(Renderer canvas) {
        // init
        this.canvas = canvas;
        // set this behaviour as a listener on the view of this virtual universe
        canvas.getVirtualUniverse().addViewListener(this);

        // transformations
        modelTransforms = new Transform3D[MAX_TRANSFORMS];
        // Each slot holds the working transform of the selected group at the same index, so at
        // most 200 groups can be selected before an index goes out of range.
        for (int i = 0; i < modelTransforms.length; i++) {
            modelTransforms[i] = new Transform3D();
        } // for

        transformX = new Transform3D();
        transformY = new Transform3D();
        transformZ = new Transform3D();
        initialize();		//default settings, e.g. rotation factor

        // listens to keyboard events (to control rotation axis)
        canvas.addKeyListener(this);

        /** The picking canvas */
        BranchGroup bg = canvas.getObjShapes();
        pickScene = new PickCanvas(canvas, bg);
        pickScene.setMode(PickInfo.PICK_GEOMETRY);
        // The pick flags are passed as a raw number; leave this value as it stands unless the pick
        // info the code reads is changed with it.
        pickScene.setFlags(77);
        //The next call isn't actually neccessary for pick_all, but it does make the tolerance more relaxed,  
        //so our mouse click can be off by several then not select an object.
        pickScene.setTolerance(6.0f); //measured in pixels
    } // constructor

    /*
     * checks if the selected object is a camera object, e.g. a ViewBranchGroup
     * as oposed to an object.
     */
    public boolean isCamera(){
        if (selectedTransformGroupList.size()>0){
            TransformGroup TG2 = selectedTransformGroupList.get(0);
            Node myNode = null;
            Group myGroup = TG2;
            // Walks up from the first selected group only; the whole selection counts as a camera
            // if that one group sits under a ViewBranchGroup.
            while (myGroup != null) {			    
                if (myGroup instanceof ViewBranchGroup) {
                    return true;
                }		
                myNode = myGroup.getParent();
                if (myNode instanceof Group) {
                    myGroup = (Group) myNode;
                } else {
                    myGroup = null;
                }
            }
        }
        return false;
    } // isCamera
    
    
    public void mouseDragged(MouseEvent event) {
        boolean optVerbose = false;

        Vector3d translation = new Vector3d();

        if (optVerbose) {
            System.out.println("MOUSE_DRAGGED");
        }
        // set current number
        x_cur = event.getX();
        y_cur = event.getY();

        if (event.isControlDown()) {
            return;
        }
        //only transform if something is selected
        if (selectedTransformGroupList.isEmpty()) {
            return;
        }

        // get movements
        int dx = x_cur - x_prev;
        int dy = y_cur - y_prev;
        // dz copies the horizontal motion, so a Z rotation is driven by moving the mouse left or
        // right.
        int dz = x_cur - x_prev;

        // constraint motion
        if (key_XRotation) {
            dy = dz = 0;
        }
        if (key_YRotation) {
            dx = dz = 0;
        }
        if (key_ZRotation) {
            dx = dy = 0;
        }
        // With no axis key held, only the larger of the two motions is kept. For example, dx=5 and
        // dy=-3 keeps dx=5 and zeroes dy and dz, so a drag turns about one axis at a time.
        if (!(key_XRotation || key_YRotation || key_ZRotation)) {
            if (Math.abs(dx) >= Math.abs(dy)) {
                dy = dz = 0;
            } else {
                dx = dz = 0;
            }
        }

        if (optVerbose) {
            System.out.println("There are " + selectedTransformGroupList.size()
                    + " objects selected.");
        } // if
        if (triggerRotation(event)) {
            rotate(dx, dy, dz, optVerbose);
        } else if (triggerTranslation(event)) {
            translate(dx, dy);
        }else if (triggerZoom(event)){
            zoom(dy);
        }

        //move all the transforms with the mouse action
        for (int j = 0; j < selectedTransformGroupList.size(); j++) {
            TransformGroup tmpTG = selectedTransformGroupList.get(j);
            if (tmpTG instanceof ListenableTransformGroup) {
                ((ListenableTransformGroup) tmpTG).quietSetTransform(modelTransforms[j]);
            } else {
                tmpTG.setTransform(modelTransforms[j]);
            } // if
        } // for

        // update mouse position
        x_prev = x_cur;
        y_prev = y_cur;
    } // mouseDragged

    /**
     * Checks if the mouse event triggers a rotation.
     */
    public boolean triggerRotation(MouseEvent event) {
        // Any event whose modifiers include button 1 rotates, even when another button is held as
        // well.
        int button_pressed = event.getModifiers();
        return (button_pressed & MouseEvent.BUTTON1_MASK) == MouseEvent.BUTTON1_MASK;
    } // triggerRotation

    /**
     * Rotates the selected objects in the scene.
     * @param dx
     * @param dy
     * @param dz
     * @param optVerbose
     */
    private void rotate(float dx, float dy, float dz, boolean optVerbose) {
        // define rotation angles
        x_angle = dy * rotate_factor;
        y_angle = dx * rotate_factor;
        z_angle = dz * rotate_factor;

        // create rotations
        viewingPlaneXAxisAngle.angle = (float)(x_angle);
        transformX.setRotation(viewingPlaneXAxisAngle);

        viewingPlaneYAxisAngle.angle = (float)(y_angle);
        transformY.setRotation(viewingPlaneYAxisAngle);

        viewingPlaneZAxisAngle.angle = (float)(z_angle);
        transformZ.setRotation(viewingPlaneZAxisAngle);

        // Set the object rotation about the center of rotation:
        // clear the translations, then add the offset that keeps
        // the center of rotation in place.
        transformX.setTranslation(new Vector3f(0f,0f,0f));
        transformY.setTranslation(new Vector3f(0f,0f,0f));
        transformZ.setTranslation(new Vector3f(0f,0f,0f));

        Point3f origin = new Point3f(centerOfRotation);

        if(isCamera()){
            pickPtXform.transform(origin);
        } else {
            pickPtXform.transform(origin);
        }

        transformX.mul(transformY);
        transformX.mul(transformZ);

        // The center is turned by the combined rotation, and the difference is added back as a
        // translation. This keeps the picked point fixed while everything else turns around it.
        Point3f originXformed = new Point3f(origin);
        transformX.transform(originXformed);

        origin.sub(originXformed);
        transformX.setTranslation(new Vector3f(origin));

        if (optVerbose) {
            System.out.println("centerOfRotation = " + centerOfRotation);
            System.out.println("origin = " + origin);
            System.out.println("originXformed = " + originXformed);
        }

        // do rotation for all transformgroups
        for (int j = 0; j < selectedTransformGroupList.size(); j++) {
            // For a camera, the viewing-plane axes are turned along with the camera so that later
            // drags follow the new view.
            if (isCamera()) {
                changeViewingPlane(modelTransforms[j], transformX);
            }
            else {
            modelTransforms[j].mul(transformX, modelTransforms[j]);
            }
        } // for
    } // rotate

    /* 
     * Checks if the mouse event triggers a zoom in/out operation
     */
    public boolean triggerZoom(MouseEvent event){
        int button_pressed = event.getModifiers();
        // The middle button, or the right button with Shift, zooms; triggerTranslation leaves out
        // the Shift case so the two never overlap.
        return ((button_pressed & MouseEvent.BUTTON2_MASK) == MouseEvent.BUTTON2_MASK) || ((button_pressed & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK && event.isShiftDown());
    }
    
    /**
     * Performs a zoom-in/out operation on the selected objects.
     * 
     * @param dy
     */
    private void zoom(float dy){
        Vector3d translation = new Vector3d();
        
        // Moves along the viewing-plane normal by dy times translate_factor.
        translation.set(viewingPlaneZAxis);
        translation.scale(dy * translate_factor);
        transformX.set(translation);
        for (int j = 0; j < selectedTransformGroupList.size(); j++) {
            if (isCamera()){
                // For a camera the offset is inverted on every pass, so with several selected
                // groups the direction alternates from one group to the next.
                transformX.invert();
                modelTransforms[j].mul(transformX, modelTransforms[j]);
            }
            else {
                modelTransforms[j].mul(transformX, modelTransforms[j]);
            }
        } // for
    }
    
    /**
     * Checks if the mouse event triggers a translation.
     *
     * @param event
     * @return true if a move occures. false otherwise
     */
    public boolean triggerTranslation(MouseEvent event) {
        int button_pressed = event.getModifiers();
        return ((button_pressed & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK) && !event.isShiftDown();
    } // triggerTranslation

    /**
     * Translates the objects.
     * If the selected branchgroup in the scene tree is a virtual camera, the moving is done inverted.
     * @param dx the delta X
     * @param dy the delta Y
     */
    private void translate(float dx, float dy) {
        Vector3d translation = new Vector3d();

        //x
        translation.set(viewingPlaneXAxis);
        translation.scale(dx * translate_factor);

        //y
        translation.x += -dy * translate_factor * viewingPlaneYAxis.x;
        translation.y += -dy * translate_factor * viewingPlaneYAxis.y;
        translation.z += -dy * translate_factor * viewingPlaneYAxis.z;

        transformX.set(translation);

        // Preform the transformgroup movement for all the selected items in the scene
        for (int j = 0; j < selectedTransformGroupList.size(); j++) {
            if (isCamera()) {
                modelTransforms[j].transform(centerOfRotation);

                // The camera moves the opposite way from an object so the scene appears to follow
                // the mouse; invert runs once per group, so the sign alternates when several are
                // selected.
                transformX.invert();
                modelTransforms[j].mul(transformX, modelTransforms[j]);
            }
            else{
                modelTransforms[j].mul(transformX, modelTransforms[j]);
            }
        } // for
    }

	public void changeViewingPlane( Transform3D cameraXform, Transform3D xform ){
	    // Inverts the given transform in place; the caller's matrix is changed by this call.
	    xform.invert();

	    xform.transform(viewingPlaneXAxis);
	    xform.transform(viewingPlaneYAxis);
	    xform.transform(viewingPlaneZAxis);

	    // The axis-angles are rebuilt around the turned axes with the negated angles, so the next
	    // rotation uses the camera's new frame.
	    viewingPlaneXAxisAngle.set(viewingPlaneXAxis, (float)(-x_angle));
	    viewingPlaneYAxisAngle.set(viewingPlaneYAxis, (float)(-y_angle));
	    viewingPlaneZAxisAngle.set(viewingPlaneZAxis, (float)(-z_angle));

        // Premultiplies the camera transform by the inverted rotation.
        cameraXform.mul(xform, cameraXform);
    }

	public Vector3f getViewDirection(){
		// The viewing direction is stored negated as the Z axis, so it is flipped back here.
		Vector3f viewDir = new Vector3f(viewingPlaneZAxis);
		viewDir.negate();
		return viewDir;
	}

    public void setPickPtXform(Transform3D trans){
        pickPtXform.set(trans);
    }

    /**
     * Called when a mouse button is pressed in this component.
     */
    public void mousePressed(MouseEvent event) {
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        transformX.setIdentity();

/* **********************************************************************
 *	THIS PICKING CODE gets the picked object while the mouse is pressed.
 *	So that the click picks the object
 *********************************************************************** */
        boolean optVerbose = false;
        if (optVerbose) {
            System.out.println("MOUSE_PRESSED");
        }

        int x = event.getX();
        int y = event.getY();

        Point3d eyePos = new Point3d();
        canvas.getCenterEyeInImagePlate(eyePos);

        Point3d mousePos = new Point3d();
        canvas.getPixelLocationInImagePlate(x, y, mousePos);

        Transform3D transform3D = new Transform3D();
        canvas.getImagePlateToVworld(transform3D);
        transform3D.transform(eyePos);
        transform3D.transform(mousePos);

        Point3f imagePlatePos3f = new Point3f(mousePos);  // Convert to floats
        Point3f eyePos3f = null;

        // for parallel projection, create new eyePos3f from imagePlatePos3f and offset in the Z by 1
        if (canvas != null && canvas.getVirtualUniverse().getView().getProjectionPolicy() == View.PARALLEL_PROJECTION) {
            eyePos3f = new Point3f(imagePlatePos3f);
            eyePos3f.z += 1.0;
        } else {
            eyePos3f = new Point3f((float)eyePos.x,(float)eyePos.y,(float)eyePos.z);
        } // if - else

        Vector3f viewDir3f = new Vector3f(imagePlatePos3f.x, imagePlatePos3f.y, imagePlatePos3f.z);

        viewDir3f.sub(eyePos3f);

        pickRay.set(eyePos, new Vector3d(viewDir3f));

        pickScene.setShape(pickRay, eyePos);
        pickScene.setShapeLocation(x, y);

        PickInfo pickResultArray[] = null;
        PickInfo pickResult = null;

        Point3d closestIntersect = new Point3d();

        // allow the pickCanvas to check if we picked anything by
        // hitting an object and returning pick info w/ intersection data
        try {
            // If the pick capability is missing, the error is printed and the result stays null,
            // which falls back to the center of mass.
            pickResultArray = pickScene.pickAllSorted();
        } catch (CapabilityNotSetException cns) {
            System.err.println("Attempting to get pickAllSorted error");
            cns.printStackTrace();
        } // catch

        // if we have an array of intersection points(indicating the ray of 'pickAll()' has hit something)
        if (pickResultArray != null) {
            // The results are sorted, so index 0 is the hit nearest the eye.
            pickResult = pickResultArray[0];
            Node pickedNode = pickResult.getNode();
            closestIntersect = pickResult.getClosestIntersectionPoint();
            // set the local to world transform of where we have collided for use with rotation and translation
            pickPtXform = pickResult.getLocalToVWorld();
            setCenterOfRotation(closestIntersect);
        } else {
        	setCenterOfRotation(centerOfMass);
        	closestIntersect = centerOfMass;
        } // if - else
        System.out.println("Rotation center changed to " + closestIntersect.toString());

/* *************************************************************** */

        // initialize cursor position
        x_cur = event.getX();
        x_prev = x_cur;
        y_cur = event.getY();
        y_prev = y_cur;
    } // mousePressed

    /**
     * Called when the cursor leaves this component.
     */
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Called when a mouse button is released in this component.
     */
    public void mouseReleased(MouseEvent e) {
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        for (int j = 0; j < selectedTransformGroupList.size(); j++) {
            TransformGroup tmpTG = selectedTransformGroupList.get(j);
            // notify transformchangelisteners
            if (tmpTG instanceof ListenableTransformGroup) {
                ((ListenableTransformGroup) tmpTG).fireChangeEvent();
            } // if
        } // for

        boolean optVerbose = false;
        if (optVerbose) {
            System.out.println("MOUSE_RELEASED");
        }
    } // mouseReleased

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
        // For rotating around X Axis
        if (e.getKeyCode() == KeyEvent.VK_X) {
            key_XRotation = true;
            key_YRotation = false;
            key_ZRotation = false;
        } // if

        // For rotating around Y Axis
        if (e.getKeyCode() == KeyEvent.VK_Y) {
            key_XRotation = false;
            key_YRotation = true;
            key_ZRotation = false;
        } // if

        // For rotating around Z Axis
        if (e.getKeyCode() == KeyEvent.VK_Z) {
            key_XRotation = false;
            key_YRotation = false;
            key_ZRotation = true;
        } // if
    } // keyPressed

    /**
     * Releasing any key clears the axis lock, not just the X, Y or Z key.
     */
    public void keyReleased(KeyEvent e) {
        // turn off all keys for rotation
        key_YRotation = false;
        key_XRotation = false;
        key_ZRotation = false;
    } // keyReleased

    /**
     * Implementation of ChangeListener. Gets called when a change is made in
     * either TransformChangeListeners or ViewChangeListeners.
     */
    public void stateChanged(ChangeEvent e) {
        boolean optVerbose = false;
        // resource changed
        if (e.getSource() instanceof ListenableTransformGroup) {
            if (optVerbose)
				System.out.println("SharpPickBehaviors : A transformgroup has been changed.");
            ListenableTransformGroup tg = (ListenableTransformGroup) e.getSource();

            // Picks up a transform changed elsewhere so the next drag starts from it instead of
            // overwriting it.
            int modelIndex = selectedTransformGroupList.indexOf(tg);
            // replace the current transform if we have that model in the behaviour
            if (modelIndex >= 0) {
                tg.getTransform(modelTransforms[modelIndex]);
            } // if
        } // if
        // resource changed
        if (e.getSource() instanceof ListenableView) {
        	if (optVerbose)
    			System.out.println("SharpPickBehaviors : A VViewBranch has been transformed.");
            // get the new viewing info from the ChangeSource
			ListenableView lv = (ListenableView) e.getSource();
			Vector3f viewDirection = lv.getViewingDirection();
			Vector3f upDirection = ListenableView.getUpDirection(viewDirection);
        	setViewingDirection(viewDirection, upDirection);
        } // if
    } // stateChanged

    //default stuff
    public final void initialize() {
        x_cur = 0;
        y_cur = 0;
        x_prev = 0;
        y_prev = 0;
        x_angle = 0.0;
        y_angle = 0.0;
        // Only a zero factor is replaced by the default 0.02, so a value set earlier is kept.
        if (translate_factor == 0.0) {
            translate_factor = 0.02;
        }
        if (rotate_factor == 0.0) {
            rotate_factor = 0.02;
        } // if
    } // initialize


	/**
	 * Setup rotation and translation of the mouse actions
	 * @param viewDirection the view direction in the world
	 * @param upDirection the up direction of the view
	 */
	private void setViewingDirection( Vector3f viewDirection, Vector3f upDirection ){

		//Set the tilt of the viewing picture plane
		viewingPlaneZAxis.set(-viewDirection.x, -viewDirection.y, -viewDirection.z);	//flip viewDirection
		viewingPlaneYAxis.set(upDirection.x, upDirection.y, upDirection.z);
		// X is the cross product of up and back, giving a right-handed frame for the viewing
		// plane.
		viewingPlaneXAxis.cross(viewingPlaneYAxis, viewingPlaneZAxis);
		// The angle is zero here; rotate fills in the angle on each drag.
		viewingPlaneXAxisAngle.set(viewingPlaneXAxis.x, viewingPlaneXAxis.y, viewingPlaneXAxis.z, 0);
		viewingPlaneYAxisAngle.set(viewingPlaneYAxis.x, viewingPlaneYAxis.y, viewingPlaneYAxis.z, 0);
		viewingPlaneZAxisAngle.set(viewingPlaneZAxis.x, viewingPlaneZAxis.y, viewingPlaneZAxis.z, 0);
	}

	/**
	* Changes the rotation and translation scheme of the mouse actions
	* to correctly move according to the view direction of the selected camera in the scene tree
	*
	* @param viewDirection the new view direction (camera direction) in the world
	*/
	public void resetViewDirection(Vector3f viewDirection){
		Vector3f upDirection = ViewBranchGroup.getUpDirection(viewDirection);
		setViewingDirection(viewDirection, upDirection);
	}

	/**
	 * Narrowed to float precision.
	 */
	public void setCenterOfRotation(Point3d _centerOfRotation){
		centerOfRotation.x = (float)_centerOfRotation.x;
		centerOfRotation.y = (float)_centerOfRotation.y;
		centerOfRotation.z = (float)_centerOfRotation.z;
	}

	public void setCenterOfMass(Point3d cm)
	{
		this.centerOfMass.x=cm.x;
		this.centerOfMass.y=cm.y;
		this.centerOfMass.z=cm.z;
	}

	/**
	 * Clears the selected transform group list.
	 */
	public void clearPickingGroups() {
		selectedTransformGroupList.clear();
	}

	/**
	 * Adds the new transformgroup to the selected transformgroup list
	 * and initialize the picking behaviour for that transformgroup.
	 */
	public void addPickingTransformGroup(TransformGroup TG) {
		selectedTransformGroupList.add(TG);

		//re-init the rotation and translate behaviours
		x_cur = 0;
		y_cur = 0;
		x_prev = 0;
		y_prev = 0;
		x_angle = 0.0;
		y_angle = 0.0;

		// Save the default transform
		int xgroupIndex = selectedTransformGroupList.size() - 1;
		selectedTransformGroupList.get(xgroupIndex).getTransform(modelTransforms[xgroupIndex]);

		transformX.setIdentity();
		transformY.setIdentity();
	}

	public void updateTransform(TransformGroup tg, int groupIndex){
		// Save the default transform
		tg.getTransform(modelTransforms[groupIndex]);
	}

    /**
     * Sets the amount of rotation per pixel of mouse movement.
     */
    public void setRotateSensitivity(double delta_pct) {
        this.rotate_factor = delta_pct;
    }

    /**
     * Returns the amount of movement per pixel of mouse movement when translating objects.
     */
    public double getMoveSensitivity() {
        return translate_factor;
    }

    /**
     * Sets the amount of movement per pixel of mouse movement when translating objects.
     */
    public void setMoveSensitivity(double delta_pct) {
        this.translate_factor = delta_pct;
    }

    public ArrayList<TransformGroup> getSelectedTransformList(){
        return this.selectedTransformGroupList;
    }
    
} // MouseTransformAdapter
