package editing;

import java.awt.event.AdjustmentListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.j3d.InputDevice;
import javax.media.j3d.Sensor;
import javax.swing.event.EventListenerList;
import javax.vecmath.Vector3f;

import zenvano.PolhemusInputDevice;

/**
 * Abstract class for an editing tool that will provide the following features:
 * -fires off "change" events to any hooked listeners
 * -can be defined to respond differently to input
 * -can be configured such that specific inputs can do things like be toggled or only work
 *  while held
 *
 */
public abstract class ListenableEditingTool
{
	/**
	 * A list to keep track of the listeners for editing events
	 */
	EventListenerList listenerList = new EventListenerList();

    /**
     * A triggered editing event
     */
    EditingToolEvent editEvent = null;           

    int[] previousInputs;
    int[] currentInputs;
    
    /**
     * Labels and codes for input keys
     */
    String[] inputLabels;
    long[] inputEventTypes;
    int inputCount;
    
    /**
     * The sensor for this tool
     */
    Sensor sensor;
    
    /**
     * Orientation of the tool in space
     */
	public static final Vector3f ORIENTATION = new Vector3f(0, 0, 1);
    public static final String NAME = "(default ListenableEditingTool.NAME--overload me!)";
	
    /**
     * The constructor which sets all fields to default values
     * 
     */
    public ListenableEditingTool()
    {    
    	
    }
    
    /**
     * The constructor which hooks the tool up to the given sensor
     * 
     */
    public ListenableEditingTool(Sensor sensorArg)
    {    
    	// Subclasses calling super() skip this and must call setSensor themselves before
    	// checkSensor is used.
    	setSensor(sensorArg);
    }
    
    public abstract InputDevice getInputDevice();
    
    /**
     * Initializes an array of eventTypes for each input
     */
    public abstract void initializeInputEventTypes(long[] myInputEventTypes);

    /**
     * Initializes an array of documentation labels for each input
     */
    public abstract void initializeInputLabels(String[] myInputLabels);
    
    public abstract String getName();
    
    /**
     * Sets the sensor for this tool and reinitializes the input arrays from its button count
     */
    public void setSensor(Sensor sensorArg)
    {
        sensor = sensorArg;
        // All input arrays are sized from the button count, and the subclass fill methods run
        // against those sizes.
        inputCount = sensor.getSensorButtonCount(); 
        previousInputs = new int[inputCount];
        currentInputs = new int[inputCount];
        inputEventTypes = new long[inputCount];
        initializeInputEventTypes(inputEventTypes);
        inputLabels = new String[inputCount];
        initializeInputLabels(inputLabels);
        // Seeds the current state so the first check compares against real button values, not
        // zeros.
        sensor.lastButtons(currentInputs);
    }

    /**
     * Sets the sensitivity of the tool
     */
    public void setSensitivity(float sensitivity)
    {
		// Only Polhemus devices take a sensitivity; for any other device this does nothing.
		if (getInputDevice() instanceof PolhemusInputDevice)
			((PolhemusInputDevice)getInputDevice()).setSensitivity(sensitivity);
    }
    
    /**
     * Shows a configuration window for the tool.  
     */
    public void showConfigWindow()
    {
    	
    }
    
	/**
	 * Setter for an input event type
	 */
	public void setInputEventType(int i, long eventType)
	{
		// ORs the type in, so an input can carry several types at once; use the clear methods to
		// remove one.
		inputEventTypes[i] |= eventType;
	}
	
	/**
	 * Getter for an input event type
	 */
	public boolean getInputEventType(int i, long eventType)
	{
		// True if any of the given bits are set on that input.
		return (inputEventTypes[i] & eventType) > 0;
	}

	/**
	 * Clears an input event type
	 */
	public void clearInputEventType(int i, long eventType)
	{
		inputEventTypes[i] &= ~eventType;
	}

	/**
	 * Clears all input event types
	 */
	public void clearAllInputEventTypes()
	{
		Arrays.fill(inputEventTypes, 0);
	}
	
	/**
	 * Clears all input event types for a given input
	 */
	public void clearInputEventTypes(int i)
	{
		inputEventTypes[i] = 0;
	}
	
    /**
     * This method checks each input and fires off an appropriate event to any listeners.  Inputs
     * whose type is exactly STROKING fire stroke started/continued/ended events; all other inputs
     * fire their event type whenever their value changes
     */
    public void checkSensor()
    {
		// The last reading becomes the previous one before the new values are read, so each call
		// compares two consecutive samples.
		System.arraycopy(currentInputs, 0, previousInputs, 0, currentInputs.length);
		sensor.lastButtons(currentInputs);
		
		for(int i = 0; i < inputCount; i++) 
		{
        	// Only an input whose type is exactly STROKING gets stroke handling; STROKING combined
        	// with another bit takes the plain change path below.
        	if (inputEventTypes[i] == EditingToolEvent.STROKING)
    		{
    			if(currentInputs[i] > 0 && previousInputs[i] > 0)
    				fireEditingEvent(EditingToolEvent.STROKING, currentInputs[i]);
    			else if(currentInputs[i] > 0 && previousInputs[i] == 0)
    				fireEditingEvent(EditingToolEvent.STROKE_STARTED, currentInputs[i]);
    			else if(currentInputs[i] == 0 && previousInputs[i] > 0)
    				fireEditingEvent(EditingToolEvent.STROKE_ENDED, currentInputs[i]);
    		}
        	else if (currentInputs[i] != previousInputs[i])
        	{
        		System.out.println(inputLabels[i] + " activated with event type " + inputEventTypes[i]);
        		fireEditingEvent(inputEventTypes[i], currentInputs[i]);
        	}
		}
    }
    
    /**
	 * Adds a listener to the editing-event list
	 */
	public void addListener(EditingToolListener l)
	{
		listenerList.add(EditingToolListener.class, l);
	}
	
	/**
	 * Removes a listener from the editing-event listener list
	 */
	public void removeListener(EditingToolListener l)
	{
		listenerList.remove(EditingToolListener.class, l);
	}
	
    /*
     * Adds the editing and adjustment listeners of a listener list to this tool
     */
    public void addListeners(EventListenerList list)
    {
    	Object[] listeners = list.getListenerList();
    	// Entries come in class/listener pairs, so the loop steps by two.
    	for(int i = 0; i < listeners.length; i+=2)
    	{
    		if (listeners[i] == EditingToolListener.class)
    			listenerList.add(EditingToolListener.class, (EditingToolListener)listeners[i+1]);
    		if (listeners[i] == AdjustmentListener.class)
    			listenerList.add(AdjustmentListener.class, (AdjustmentListener)listeners[i+1]);
    	}
    }
    /*
     * Removes all editing and adjustment listeners from this tool
     */
    public void removeAllListeners()
    {
    	// The array is a snapshot, so removing entries while walking it does not disturb the loop.
    	Object[] listeners = listenerList.getListenerList();
    	for(int i = 0; i < listeners.length; i+=2)
    	{
    		if (listeners[i] == EditingToolListener.class)
    			listenerList.remove(EditingToolListener.class, (EditingToolListener)listeners[i+1]);
    		if (listeners[i] == AdjustmentListener.class)
    			listenerList.remove(AdjustmentListener.class, (AdjustmentListener)listeners[i+1]);
    	}
    }
	
	/**
	 * Notifies the editing-event listeners of a new key-entry
	 */
	protected void fireEditingEvent(long eventType, int data)
	{	
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length-2; i>=0; i-=2)
		{
			if (listeners[i]==EditingToolListener.class)
			{
				// One event object is reused across all firings, so listeners must not keep it and
				// expect it to stay the same.
				if (editEvent == null)
				{
					editEvent = new EditingToolEvent(eventType, data);
				}
				else
				{
					editEvent.setEventType(eventType);
					// The int is stored in a float field, so values past 2^24 lose precision.
					editEvent.setIntData(data);
				}
				((EditingToolListener)listeners[i+1]).editingToolEvent(editEvent);
			}
		}
	}
	
	/**
	 * Sets input labels to a passed array of string labels
	 */
	public void setInputLabels(String[] myInputLabels)
	{
		// A mismatched array is refused with a printed message; the labels stay as they were.
		if(myInputLabels.length != inputLabels.length)
		{
			System.out.println("ListenableEditingTool: Bad input label array length.");
			return;
		}
		
		// The caller's array is kept as is, so later changes to it also change these labels.
		inputLabels = myInputLabels;
	}
	
	/**
	 * Gets the array of event types that is currently assigned to this editing tool
	 */
	public long[] getInputEventTypes()
	{
		// The live array is returned, so changes by the caller take effect directly.
		return inputEventTypes;
	}

	/*
	 * Gets the state of the editing tool so that it can be emulated elsewhere
	 */
	public Hashtable getState()
	{
		Hashtable state = new Hashtable();
		
		//Store input event types
		Vector inputTypesVector = new Vector();
		for(int i=0; i<inputEventTypes.length; i++)
		{		
			inputTypesVector.addElement(new Long(inputEventTypes[i]));
		}
		
		state.put("inputTypesVector", inputTypesVector);
		
		return state;
	}
	
	/**
	 * Emulates a tool with the given state hashtable
	 */
	public void setState(Hashtable state)
	{
		//Load input event types
		Vector inputTypesVector = (Vector)state.get("inputTypesVector");
		
		// Only the overlap is copied; with a shorter stored vector, later inputs keep their
		// current types.
		for(int i=0; i<inputEventTypes.length && i<inputTypesVector.size(); i++)
		{
			//event types may also be stored as Integer
			if(inputTypesVector.elementAt(i) instanceof Integer )
			{
				// Accepts Integer entries as well as Long.
				inputEventTypes[i] = (long)(int)((Integer)inputTypesVector.elementAt(i));
			}
			else
			{
				inputEventTypes[i] = ((Long)inputTypesVector.elementAt(i)).longValue();
			}
		}
	}
	
}
