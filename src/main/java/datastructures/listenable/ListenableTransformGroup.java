package datastructures.listenable;

import app.CollisionEngine;

import java.util.ArrayList;
import java.util.Iterator;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 This is a TransformGroup that fires off change events.
 *
 */
public class ListenableTransformGroup extends TransformGroup
{
	
	/**
	 * Saved event for speedy retransmission
	 */
	private ChangeEvent ce;
	
	/**
	 * All listeners to all changes in this transformgroup's tranform state.
	 */
	private ArrayList<ChangeListener> listeners;
	
	/**
         * True if the TG has listeners that perform collision detection.
         */
        boolean hasCollisionDetection = false;
	
	/**
	 * Constructor
	 */
	public ListenableTransformGroup()
	{
		super();
		// The event is built once and reused, so every listener receives the same source object on
		// every change.
		ce = new ChangeEvent(this);
		listeners = new ArrayList<ChangeListener>();
	}
	
	/**
	 * Constructor
	 */
	public ListenableTransformGroup(Transform3D t3d)
	{
		super(t3d);
		ce = new ChangeEvent(this);
		listeners = new ArrayList<ChangeListener>();
	}

	/**
	 * This overides the setTransform() method of TransformGroup, setting the transform's value and notifying all attached change listeners.
	 */
	public void setTransform(Transform3D trans)
	{
		// The transform is applied before any listener runs, so listeners always read the new
		// value; colliders are told twice, once here and once again by the full broadcast.
		quietSetTransform(trans);
		fireChangeEvent();		
	}

        /**
         * Sets the transform's value, notifying only the collision-detecting listeners.
         */
        public void quietSetTransform(Transform3D trans)
        {
                super.setTransform(trans);
                // The flag lets ordinary moves skip the listener scan when no collision listener
                // is attached.
                if (hasCollisionDetection) notifyColliders();
        }

	/**
	 * Adds a new listener for change events to this transform's state.
	 * 
	 * @param l The listener to hook up.
	 */
	public void addListener(ChangeListener l)
	{
	        ChangeListener ml = l;
		listeners.add(ml);
                // The flag only turns on here; it is recomputed only when a collision listener is
                // removed.
                if (l instanceof CollisionEngine.CollidableObjectOp)
                    hasCollisionDetection = true;
	}
	
	/**
	 * Removes a listener for change events on this transform's state.
	 * 
	 * @param l The listener to remove.
	 */
	public void removeListener(ChangeListener l)
	{
		listeners.remove(l);
                if (l instanceof CollisionEngine.CollidableObjectOp)
                    hasCollisionDetection = hasColliders();
	}
	
	/**
	 * Getter for listener list
	 * 
	 * @return Returns a list of all the change listeners currently hooked in.
	 */
	public ArrayList getListeners()
	{
		// The live list is returned, so a caller's edits bypass the collision flag bookkeeping.
		return listeners;
	}

        /**
         * @return true if we have any listeners that do collision detection on us
         */
        private boolean hasColliders()
        {
           Iterator listenerIterator = listeners.iterator();
           while (listenerIterator.hasNext())
           {
                    ChangeListener listener = (ChangeListener) listenerIterator.next();
                    if (listener instanceof CollisionEngine.CollidableObjectOp) return true;
           }
           return false;
        }

        /**
         * Messages all listeners that are CollidableObjectOps about our move.
         */
        private void notifyColliders()
        {
           Iterator listenerIterator = listeners.iterator();
           while (listenerIterator.hasNext())
           {
                    ChangeListener listener = (ChangeListener) listenerIterator.next();
                    if (listener instanceof CollisionEngine.CollidableObjectOp)
                            ((CollisionEngine.CollidableObjectOp)listener).stateChanged(ce);
           }
        }

        /**
	 * Fires off all change listeners listening to us.
	 */
	public void fireChangeEvent()
	{
		// Listeners are copied first so one can add or remove listeners during the callback
		// without breaking the loop.
		ChangeListener[] listener = listeners.toArray(new ChangeListener[listeners.size()]);
	
		for(int i=0; i<listener.length; i++)
		{
			if(listener[i] != null)
				listener[i].stateChanged(ce);
		}
	}
	
}
