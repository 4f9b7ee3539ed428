package sculpt;

import datastructures.Parameter;

import gui.FancyParamDialog;
import gui.FancyParamJPanel;
import gui.floatJScrollBar;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.JScrollBar;
import javax.swing.event.EventListenerList;

/**
 * A parameter holding min/current/max values in int and float form, an optional string and object,
 * and an optional link to a FancyParamDialog whose scroll bar it keeps in step. The
 * ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR and ACCESSIBLE_INTEGER_NUMERIC_W_SCROLLBAR types drive the
 * scroll bar logic; the ACCESSIBLE_BUTTON type carries an object.
 */
class SculptingParameter extends Parameter implements Serializable, Cloneable
{	
	EventListenerList listenerList = new EventListenerList();
	SculptingEvent sculptEvent = null;	
	/**
	 * Index 0 is the minimum, 1 the current value and 2 the maximum; index 3 is never read or
	 * written here. Every getter and setter depends on this layout.
	 */
	int[] intValues = {0, 0, 255, 0};
	float[] floatValues = {0.0f, 0.0f, 1.0f, 0.0f};
	Object objectValue;
	String stringValue;
	
	FancyParamDialog fpDialog;

	/**
	 * parameterDescription and paramType are inherited from Parameter, so they are written by hand
	 * after the default fields; readObject must read them back in this same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(this.parameterDescription);
		out.writeInt(this.paramType);
	}
	 
	/**
	 * Reads in exactly the order writeObject wrote: default fields, then description, then type.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.parameterDescription = (String) (in.readObject());
		this.paramType = in.readInt();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		// TODO: also clone listeners???
		SculptingParameter temp = new SculptingParameter(this.getDescription(), this.getType());
		// The arrays are copied so that edits to the clone never reach this parameter. The string
		// and object are shared by reference, and listeners and fpDialog are not carried over, so
		// a clone fires no events and updates no dialog.
		temp.intValues = new int[this.intValues.length];
		System.arraycopy(this.intValues, 0, temp.intValues, 0, this.intValues.length);
		temp.floatValues = new float[this.floatValues.length];
		System.arraycopy(this.floatValues, 0, temp.floatValues, 0, this.floatValues.length);
		temp.stringValue = this.stringValue;
		temp.objectValue = this.objectValue;
		return (Object)temp;
	}
		
	/**
	 * Constructor for SculptingParameter.
	 * @param pname - name of the parameter
	 * @param ptype - type must be set to one of the valid types
	 */
	public SculptingParameter(String pname, int ptype)
	{
		super(pname, ptype);
	}
	
	/**
	 * This sets the "float" minimum value of the parameter
	 * @param minval
	 */
	public void setFloatMin(float minval)
	{
		floatValues[0] = minval;
		// update the interface, if necessary
		if(fpDialog == null) {
			return; // nothing to do
		}
		// The cast assumes the dialog registered a floatJScrollBar under this description; a plain
		// JScrollBar here throws ClassCastException.
		floatJScrollBar theInterface = (floatJScrollBar)fpDialog.getAdjustable(this.getDescription());
		if(theInterface != null) {
			if(getType() == FancyParamJPanel.ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR)
				theInterface.setFloatMinimum(floatValues[0]);
			// For int parameters the scroll bar minimum comes from intValues[0], not from the
			// float just stored.
			if(getType() == FancyParamJPanel.ACCESSIBLE_INTEGER_NUMERIC_W_SCROLLBAR)
				theInterface.setMinimum(intValues[0]);
		}
	}

	/**
	 * This sets the "float" maximum value of the parameter
	 * @param maxval
	 */
	public void setFloatMax(float maxval)
	{
		System.out.println("SP: Set float max null? "+this.getDescription()+" "+maxval);
		floatValues[2] = maxval;
		// update the interface, if necessary
		if(fpDialog == null) {
			return; // nothing to do
		}
		floatJScrollBar theInterface = (floatJScrollBar)fpDialog.getAdjustable(this.getDescription());
		System.out.println("SP: Set float max "+this.getDescription()+" "+maxval);
		if(theInterface != null) {
			if(getType() == FancyParamJPanel.ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR) {
				System.out.println("SP: Set floatscroll max "+this.getDescription()+" "+maxval);
				theInterface.setFloatMaximum(floatValues[2]);
			}
			// As in setFloatMin, int parameters take the bound from intValues, not from maxval.
			if(getType() == FancyParamJPanel.ACCESSIBLE_INTEGER_NUMERIC_W_SCROLLBAR)
				theInterface.setMaximum(intValues[2]);
		}
	}
	
	/**
	 * This sets the "int" minimum value of the parameter
	 * @param minval
	 */
	public void setIntMin(int minval)
	{
		System.out.println("SP: Set int min null? "+this.getDescription()+" "+minval);
		intValues[0] = minval;
		// update the interface, if necessary
		if(fpDialog == null) {
			return; // nothing to do
		}
		// Cast to JScrollBar, so either scroll bar kind is accepted here.
		JScrollBar theInterface = (JScrollBar)fpDialog.getAdjustable(this.getDescription());
		System.out.println("SP: Set int min "+this.getDescription()+" "+minval);
		if(theInterface != null) {
			if(getType() == FancyParamJPanel.ACCESSIBLE_INTEGER_NUMERIC_W_SCROLLBAR)
				theInterface.setMinimum(intValues[0]);
		}
	}

	/**
	 * This sets the "int" maximum value of the parameter
	 * @param maxval
	 */
	public void setIntMax(int maxval)
	{
		System.out.println("SP: Set int max null? "+this.getDescription()+" "+maxval);
		intValues[2] = maxval;
		// update the interface, if necessary
		if(fpDialog == null) {
			return; // nothing to do
		}
		JScrollBar theInterface = (JScrollBar)fpDialog.getAdjustable(this.getDescription());
		System.out.println("SP: Set int max "+this.getDescription()+" "+maxval);
		if(theInterface != null) {
			if(getType() == FancyParamJPanel.ACCESSIBLE_INTEGER_NUMERIC_W_SCROLLBAR)
				theInterface.setMaximum(intValues[2]);
		}
	}
	
	/**
	 * This returns the "float" maximum value of the parameter
	 * @return
	 */
	public float getFloatMax()
	{
		return floatValues[2];
	}

	/**
	 * This gets the "float" minimum value of the parameter
	 */
	public float getFloatMin()
	{
		return floatValues[0];
	}
	
	/**
	 * This gets the "float" current value of the parameter
	 */
	public float getFloat()
	{
		return floatValues[1];
	}
	
	/**
	 * This gets the "int" minimum value of the parameter
	 */
	public int getIntMin()
	{
		return intValues[0];
	}
	
	/**
	 * This gets the "int" maximum value of the parameter
	 */
	public int getIntMax()
	{
		return intValues[2];
	}
	
	/**
	 * This gets the "int" current value of the parameter
	 */
	public int getInt()
	{
		return intValues[1];
	}

	/**
	 * This gets the current value of the string parameter
	 */
	public String getString()
	{
		return stringValue;
	}
	
	/**
	 * This gets the object stored by the parameter
	 */
	public Object getObject() {
		return objectValue;
	}

	/**
	 * @param val
	 * changes the "float" value currently stored by the parameter
	 * If the firesculptingevent parameter is true, then it also fires a sculptingEvent
	 */
	public void setFloat(float val, boolean firesculptingevent)
	{
		// With firesculptingevent false only the value changes: the dialog is not updated and no
		// listener hears of it.
		if(firesculptingevent)
			setFloat(val);
		else
			floatValues[1] = val;
	}

	/**
	 * @param val
	 * changes the "int" value currently stored by the parameter
	 * If the firesculptingevent parameter is true, then it also fires a sculptingEvent
	 */
	public void setInt(int val, boolean firesculptingevent)
	{
		if(firesculptingevent)
			setInt(val);
		else
			intValues[1] = val;
	}
	
	/**
	 * @param value
	 * changes the String value stored in the parameter
	 */
	public void setString(String value)
	{
		// A null value throws NullPointerException here.
		stringValue = new String(value);
	}


	/**
	 * Updates the dialog before notifying listeners, so listeners see the scroll bar already
	 * moved.
	 */
	public void setFloat(float val)
	{
		System.out.println("SculptingParameter: "+this.parameterDescription+" set to: "+val);
		floatValues[1] = val;
		updateInterface();
		this.fireSculptingEvent(SculptingEvent.PARAMETER_ADJUSTED, val);
	}
	
	public void setObject(Object val)
	{
		System.out.println("SculptingParameter: "+this.parameterDescription+" set to OBJECT: "+val);
		objectValue = val;
		this.fireSculptingEvent(SculptingEvent.PARAMETER_ADJUSTED, val);
	}

	/**
	 * Unlike setFloat, this does not call updateInterface, so a linked int scroll bar is not
	 * moved.
	 */
	public void setInt(int val)
	{
		intValues[1] = val;
		this.fireSculptingEvent(SculptingEvent.PARAMETER_ADJUSTED, val);
	}
	
	private void updateInterface()
	{
		// update the interface, if necessary
		if(fpDialog == null)
			return; // nothing to do
		// Throws ClassCastException if the dialog holds a plain JScrollBar under this description.
		floatJScrollBar theInterface = (floatJScrollBar)fpDialog.getAdjustable(this.getDescription());
		if(theInterface != null) {
			if(getType() == FancyParamJPanel.ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR)
				theInterface.setFloatValue(floatValues[1]);
			if(getType() == FancyParamJPanel.ACCESSIBLE_INTEGER_NUMERIC_W_SCROLLBAR)
				theInterface.setValue(intValues[1]);
		}
	}
	
	public void addListener(SculptingToolListener l) {
		listenerList.add(SculptingToolListener.class, l);
	}
	
	public void removeListener(SculptingToolListener l) {
		listenerList.remove(SculptingToolListener.class, l);
	}

	/**
	 * Adds explicitly SculptingToolListeners AND AdjustmentListeners from the specified list to this list of listeners
	 * @param l list whose listeners are to be added
	 */

	public void addListeners(EventListenerList l) {		
		Object[] listeners = l.getListenerList();
		// getListenerList returns pairs of (listener class, listener), so the loop steps by 2 and
		// reads the listener at i+1. Listeners of any other class are skipped.
		for(int i = 0; i < listeners.length; i+=2) {
			if(listeners[i]==SculptingToolListener.class) listenerList.add(SculptingToolListener.class, (SculptingToolListener)listeners[i+1]);
			if(listeners[i]==AdjustmentListener.class) listenerList.add(AdjustmentListener.class, (AdjustmentListener)listeners[i+1]);
		}
	}
	
	/**
	 * Removes all AdjustmentListeners and SculptingToolListeners from this parameter list of listeners
	 */

	public void removeAllListeners() {
		// Walks a snapshot of the pairs; EventListenerList swaps in a new array on each remove, so
		// removing inside the loop is fine.
		Object[] listeners = listenerList.getListenerList();
		for(int i = 0; i < listeners.length; i+=2) {
			if(listeners[i]==SculptingToolListener.class) listenerList.remove(SculptingToolListener.class, (SculptingToolListener)listeners[i+1]);
			if(listeners[i]==AdjustmentListener.class) listenerList.remove(AdjustmentListener.class, (AdjustmentListener)listeners[i+1]);
		}
	}
	
	/**
	 * Notify all listeners that an integer event has occurred
	 * @param qualifier - the event type
	 * @param data - the integer data carried by the event
	 */
	protected void fireSculptingEvent(long qualifier, int data) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==SculptingToolListener.class) {
				// A single SculptingEvent is reused for every notification and refilled each time,
				// so a listener that keeps the event sees it change on later fires.
				if(sculptEvent==null) {
					sculptEvent = new SculptingEvent(qualifier, data);
				}else {
					sculptEvent.setEventType(qualifier);
					sculptEvent.setIntData(data);
				}
				((SculptingToolListener)listeners[i+1]).sculptingEvent(sculptEvent);
			}          
		}
	}
	
	/**
	 * Notify all listeners that a float event has occurred
	 * @param qualifier - the event type
	 * @param data - the float data carried by the event
	 */
	protected void fireSculptingEvent(long qualifier, float data) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) {
			// Same shared event reuse as the int version; only the float data is overwritten.
			if (listeners[i]==SculptingToolListener.class) {
				if(sculptEvent==null) {
					sculptEvent = new SculptingEvent(qualifier, data);
				}else {
					sculptEvent.setEventType(qualifier);
					sculptEvent.setFloatData(data);
				}
				((SculptingToolListener)listeners[i+1]).sculptingEvent(sculptEvent);
			}          
		}
	}
	
	/**
	 * Notify all listeners that an object event has occurred
	 * @param qualifier - the event type
	 * @param data - the object carried by the event
	 */
	protected void fireSculptingEvent(long qualifier, Object data) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) {
			// Same shared event reuse; only the object data is overwritten.
			if (listeners[i]==SculptingToolListener.class) {
				if(sculptEvent==null) {
					sculptEvent = new SculptingEvent(qualifier, data);
				}else {
					sculptEvent.setEventType(qualifier);
					sculptEvent.setObjectData(data);
				}
				((SculptingToolListener)listeners[i+1]).sculptingEvent(sculptEvent);
			}          
		}
	}

	/**
	 * @param dialog
	 * adds this parameter to a Fancy Swing Dialog, along with a corresponding scroll bar that allows the user
	 * to change the value of the parameter at runtime
	 */
	public void addToFancyParamDialog(FancyParamDialog dialog)
	{
		// The dialog is kept so that the setters can find the scroll bar by this parameter's
		// description.
		fpDialog = dialog;
		AdjustmentListener aListener = new AdjustmentListener()
		{
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				System.out.println(e.paramString());
				// float
				if(e.getAdjustable() instanceof floatJScrollBar) {
					floatJScrollBar theInterface = (floatJScrollBar)e.getAdjustable();
					// A scroll value of -1 is skipped and changes nothing.
					if(theInterface.getFloatValue() == -1f) {
						System.out.println("SculptingParameter: adjustment negative");
						return;
					}
					// Bounds are copied only when they differ, to avoid extra setter calls and the
					// scroll bar updates they cause.
					if(getFloatMax() != theInterface.getFloatMaximum())
						setFloatMax(theInterface.getFloatMaximum());
					if(getFloatMin() != theInterface.getFloatMinimum())
						setFloatMin(theInterface.getFloatMinimum());
					setFloat(theInterface.getFloatValue());
				}
				// int
				if(e.getAdjustable() instanceof JScrollBar) {
					JScrollBar theInterface = (JScrollBar)e.getAdjustable();
					if(theInterface.getValue() == -1) {
						System.out.println("SculptingParameter: adjustment negative");
						return;
					}
					if(getIntMax() != theInterface.getMaximum())
						setIntMax(theInterface.getMaximum());
					if(getIntMin() != theInterface.getMinimum())
						setIntMin(theInterface.getMinimum());
					setInt(theInterface.getValue());
				}
			}
		};
		if(getType() == FancyParamJPanel.ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR)
			dialog.addFloatNumericScrollbar(this.floatValues, aListener, this);
		if(getType() == FancyParamJPanel.ACCESSIBLE_INTEGER_NUMERIC_W_SCROLLBAR) {
			// The int array is shifted one place right with slot 0 set to 0, giving {0, min,
			// value, max, intValues[3]} for the dialog.
			int[] intVals = new int[5];
			System.arraycopy(this.intValues, 0, intVals, 1, this.intValues.length);
			intVals[0] = 0;
			dialog.addIntegerNumericScrollbar(intVals, aListener, this);
		}
}

	
}
