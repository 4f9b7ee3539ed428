package gui.j3d;

import datastructures.listenable.ListenableTransformGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;

import javax.media.j3d.Transform3D;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*
 * Listenable class which can be attached to instances of ListenableTransformGroup.
 * Implements the ChangeListener interface: Whenever the observed TransformGroup changes
 * the spatial position, the TransformHistoryListener is notified.
 */

public class TransformHistoryListener implements ChangeListener
{
	/**
	 * This is the recorded history, oldest first, and is capped at NUM_TRANFORMS_SAVE entries.
	 */
	ArrayDeque<Transform3D> transformArrays=null;
	/**
	 * This holds transforms taken off the history. Any new recorded change clears it.
	 */
	ArrayDeque<Transform3D> removedTransformArrays=null;
	final int NUM_TRANFORMS_SAVE = 20;	
	boolean ignoreListener = false;
	/**
	 * The transform last applied while the listener was ignored, i.e. by an undo or a redo.
	 */
	Transform3D appliedTransform = null;
	
	public TransformHistoryListener()
	{
		transformArrays = new ArrayDeque<Transform3D>();
		removedTransformArrays = new ArrayDeque<Transform3D>();
	}

	@Override
	public void stateChanged(ChangeEvent e) {

		boolean optVerbose = false;
			
		if (ignoreListener && e.getSource() instanceof ListenableTransformGroup)
		{
			appliedTransform = new Transform3D();
			((ListenableTransformGroup) e.getSource()).getTransform(appliedTransform);
		}
		// While ignoreListener is set, changes are not recorded, so transforms can be applied from
		// the history without being added to it.
		if (!ignoreListener && e.getSource() instanceof ListenableTransformGroup)
		{	
			if (optVerbose) System.out.println("TransformListener : A transformgroup has been changed.");

			ListenableTransformGroup transGroup = (ListenableTransformGroup) e.getSource();
			// A new Transform3D for each event means stored entries do not share state with the
			// group or with each other.
			Transform3D transform=new Transform3D();
			transGroup.getTransform(transform);
			
			// Below the cap, the most recently removed transform is put back before the new one is
			// added if it is the state being left, as after an undo; after a redo it lies ahead.
			if (transformArrays.size() < NUM_TRANFORMS_SAVE)
			{			
				if (removedTransformArrays.size()>0 && removedTransformArrays.peekLast().equals(appliedTransform))
				{
					Transform3D lastTransform = removedTransformArrays.pollLast();
					transformArrays.add(lastTransform);
				}
				
				removedTransformArrays.clear();
				transformArrays.add(transform);
			}
			else
			{			
				// At the cap, the oldest entry is dropped to make room for the new one.
				transformArrays.pollFirst();
				transformArrays.add(transform);		
				removedTransformArrays.clear();
			}
		}
	}
	
	/*
	 * Return the array deque which keeps a track of the last NUM_TRANFORMS_SAVE transoform operations.
	 */
	public ArrayDeque getTransformList()
	{
		// This returns the live deque, so changes made by the caller change the recorded history.
		return this.transformArrays;
	}

	/*
	 * Return the array deque which keeps a track of remove transoform operations.
	 */
	public ArrayDeque getRemovedTransformList()
	{
		return this.removedTransformArrays;
	}
	
	/*
	 * Set a new array deque which keeps a track of the last NUM_TRANFORMS_SAVE transoform operations.
	 */
	public void setTransformList(ArrayDeque transforms)
	{
		// This replaces the deque that stateChanged writes to. A null value makes the next
		// recorded change throw.
		this.transformArrays=transforms;
	}

	/*
	 * Set a new array deque which keeps a track of removed transoform operations.
	 */
	public void setRemovedTransformList(ArrayDeque rtransforms)
	{
		this.removedTransformArrays=rtransforms;
	}
	
	/*
	 * Return true if the listener is attached to the transformgroup tg.
	 */
	public boolean listensTo(ListenableTransformGroup tg)
	{
		boolean listening = false;
		
		ArrayList listeners = tg.getListeners();
		if (listeners.contains(this))
		{
			listening=true;
		}		
		
		return listening;
	}
	
	/*
	 * Ignore the listener and don't record any more state changes.
	 */
	public void ignoreListener()
	{
		ignoreListener=true;
	}
	
	/*
	 * Activate the listener and record any state changes to the transform history.
	 */
	public void activeListener()
	{
		ignoreListener=false;
	}
}
