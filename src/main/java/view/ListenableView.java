package view;

import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * A class for listening to events on a view branch group for a java3d tool
 */

public class ListenableView extends ViewBranchGroup {

	/**
	 * One event object is built once and passed to every notification, so its source is always
	 * this view.
	 */
	private ChangeEvent ce;
	private Vector listeners;

	public ListenableView() {
		super();
		ce = new ChangeEvent(this);
		listeners = new Vector();
	}

	// these methods will modify the camera view and fire a change event
	/**
	 * Rotate about the up vector.
	 * @param angle double Angle, in radians, to rotate around the up vector
	 */
    public void turn(double angle) {
		// Every camera change delegates to the parent first and notifies afterwards, so listeners
		// read the updated camera state.
		super.turn(angle);
		fireChangeEvent();
	}

	/**
	 * Move forward and backwards via look vector
	 * @param distance This will move the camera in the direction of the look vector (negative value will move back)
	 */
	public void move(double distance) {
		super.move(distance);
		fireChangeEvent();
	}

	/**
	 * Internal routine to transform the camera transform group by the input transform
	 * @param xf 3D transformation matrix
	 */
	public void transformView(Transform3D xf) {
		super.transformView(xf);
		fireChangeEvent();
	}

	/**
	 * Internal routine to set a new viewing point (not updated in j3d)
	 * @param viewPoint new view point
	 */
	public void setViewingPoint(Point3d viewPoint) {
		super.setViewingPoint(viewPoint);
		fireChangeEvent();
	}

	/**
	 * Set the viewing direction
	 * @param lookDirF New direction (will modify current viewpoint and up vector according to new look vector)
	 */
	public void setViewingDirection(Vector3f lookDirF) {
		super.setViewingDirection(lookDirF);
		fireChangeEvent();
	}


	/**
	 * Routine that builds transform for camera and puts into TransformGroup
	 * @param cameraPos Vector from the world origin to the camera
	 * @param cameraLook Vector from the world origin to the target point of the camera
	 * @param cameraUp Up Vector of the camera
	 */
	public void lookAt(Point3d cameraPos, Point3d cameraLook, Vector3d cameraUp) {
		super.lookAt(cameraPos, cameraLook, cameraUp);
		fireChangeEvent();
	}

	/**
	 * Routine that builds transform for camera and puts into TransformGroup
	 * @param cameraPos Vector from the world origin to the camera
	 * @param lookVec Vector from the camera to the target point of the camera
	 * @param cameraUp Up Vector of the camera
	 */
	public void lookAt(Point3d cameraPos, Vector3d lookVec, Vector3d cameraUp) {
		super.lookAt(cameraPos, lookVec, cameraUp);
		fireChangeEvent();
	}


	/**
	 * Keep track of who registered to listen
	 * @param l listener
	 */
	public void addListener(ChangeListener l){
		listeners.add(l);
	}

	/**
	 * Stop notifying a registered listener
	 * @param l listener
	 */
	public void removeListener(ChangeListener l){
		listeners.remove(l);
	}

	/**
	 * Provide the source (the listenable view) to all listeners and change state
	 */
	public void fireChangeEvent(){
		// Listeners are added in the constructor, so the null check only matters if a superclass
		// constructor fires an event before it runs.
		if(listeners != null){
			// Listeners are copied to an array first, so a listener that adds or removes listeners
			// while being notified does not disturb this loop.
			ChangeListener[] listener = (ChangeListener []) listeners.toArray(new ChangeListener[listeners.size()]);
			for(int i=0; i<listener.length; ++i){
				// Null entries can be stored by addListener, so they are skipped here.
				if(listener[i] != null){
					listener[i].stateChanged(ce);
				}
			}
		}
	}
}
