package sculpt;

import java.awt.event.AdjustmentListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.j3d.InputDevice;
import javax.media.j3d.Sensor;
import javax.swing.event.EventListenerList;
import javax.vecmath.Vector3f;

import zenvano.LemsPenInputDevice;

/**
 * This is the basic ListenableSculptingTool.  At the very least, this class
 * should probably keep track of it's type, it's orientation/vector, and it's
 * sensor state.  Also, the abstract methods below should be overloaded.
 */
public abstract class ListenableSculptingTool {
    /**
     * Holds both SculptingToolListener and AdjustmentListener entries, but events are fired only
     * to SculptingToolListener entries.
     */
    EventListenerList listenerList = new EventListenerList();
    /**
     * One event object is reused for every fire, so a listener that keeps it sees later type and
     * data changes.
     */
    SculptingEvent sculptEvent = null; // Event factory
    
    // Data maintained regarding the sculpting tool's inputs
    int[] previousInputs;           //each slot corresponds to an input
    int[] currentInputs;
    String[] inputLabels;
    /**
     * Each slot is a bit mask of event types; STROKING gets separate handling in checkSensor only
     * when it is the whole mask.
     */
    long[] inputEventTypes;         //defined in SculptingEvent.java

    int inputCount;
    Sensor sensor;

    public final static Vector3f ORIENTATION = new Vector3f( 0.0f, 0.0f, 1.0f );
    public final static String NAME = "(defualt ListenableSculptingTool.NAME--overload me!)";

    
    /**
     * Constructor creates an empty ListenableSculptingTool.
     */
    public ListenableSculptingTool()
    {
    }

    /**
     * Constructor builds a new ListenableSculptingTool using the passed
     * Sensor.
     */
    public ListenableSculptingTool(Sensor sensorArg)
    {
        setSensor( sensorArg );
    }

    public abstract InputDevice getInputDevice();
    public abstract void initializeInputEventTypes(long[] myInputEventTypes);
    public abstract void initializeInputLabels(String[] myInputLabels);
    public abstract String getName();

    public void setSensor( Sensor sensorArg )
    {
        this.sensor = sensorArg;
        // The button count sizes every per-input array below, so all of them must be rebuilt
        // whenever the sensor changes.
        this.inputCount = sensor.getSensorButtonCount();
        
        // Set up the data to keep track of the sculpting tool's inputs
        previousInputs = new int[inputCount];
        currentInputs = new int[inputCount];
        inputEventTypes = new long[inputCount];
        // Subclass hooks run here, before subclass field initializers if setSensor is reached from
        // a superclass constructor.
        initializeInputEventTypes(inputEventTypes); //definitions are in dif input devices
        inputLabels = new String[inputCount];
        initializeInputLabels(inputLabels);
        
        // Seeds currentInputs so the first checkSensor compares against the real button state
        // rather than all zeros.
        sensor.lastButtons( currentInputs );
    }
    
    public void setSensitivity( float sensitivity )
    {
        // Has no effect for devices other than LemsPenInputDevice.
        if( getInputDevice() instanceof LemsPenInputDevice )
            ((LemsPenInputDevice)getInputDevice()).setSensitivity( sensitivity );
    }

    public void showConfigWindow()
    {
        new SculptingInputsConfigWindow( this );
    }

    /**
     * Add the given event type bits to a specific input.
     * Example:  tool.setInputEventType( inputIndex, SculptingEvent.STROKE_STARTED );
     */
    public void setInputEventType( int i, long eventType )
    {
        inputEventTypes[i] = inputEventTypes[i] | eventType;
    }

    public boolean getInputEventType( int i, long eventType)
    {
        // A bit set in the sign position makes the AND negative, so that type reads as unset.
        return ( inputEventTypes[i] & eventType ) > 0;
    }
    
    public void clearInputEventType(int i, long eventType) {
        inputEventTypes[i] = inputEventTypes[i] & (~eventType);
    }
    
    public void clearAllInputEventTypes() {
        Arrays.fill(inputEventTypes, 0);
    }
    
    public void clearInputEventTypes(int i)
    {
        inputEventTypes[i] = 0;
    }
    
    
    /**
     * Checks the sensor's button array for changes (only button presses
     * right now), and fires an appropriate SculptingEvent to listeners.
     */
    public void checkSensor()
    {
        // Process event for all inputs
        System.arraycopy( currentInputs, 0, previousInputs, 0, currentInputs.length );
        // Copying before reading keeps previousInputs one poll behind, which is what edge
        // detection relies on.
        sensor.lastButtons( currentInputs );        
        for( int i=0; i<inputCount; i++ )
        {
            // Exact equality: a slot holding STROKING plus other bits falls through to the
            // change-based branch.
            if( inputEventTypes[i] == SculptingEvent.STROKING )
            {
                // Allow "stroking" as a sent event type
		        if( currentInputs[i] > 0 && previousInputs[i] > 0 ) {
                    fireSculptingEvent( SculptingEvent.STROKING, currentInputs[i] );
                }
		        else if( currentInputs[i] > 0 && previousInputs[i] == 0 )
                {
                    fireSculptingEvent( SculptingEvent.STROKE_STARTED, currentInputs[i] );
		        }
                else if( currentInputs[i] == 0 && previousInputs[i] > 0 )
                {
                    // Data is the current value, so a STROKE_ENDED event always carries 0.
                    fireSculptingEvent( SculptingEvent.STROKE_ENDED, currentInputs[i] );
                }
            }
        	else if( currentInputs[i] != previousInputs[i] )
            {
            	System.out.println( inputLabels[i]+" activated with event type "+inputEventTypes[i] );
                // Fires on any change, press or release, with the slot's whole mask as the event
                // type; a slot with mask 0 still fires.
                fireSculptingEvent( inputEventTypes[i], currentInputs[i] );
            }
        }
    }

    /**
     * Add a listener to this sculpting tool.
     */
    public void addListener(SculptingToolListener l)
    {
        listenerList.add( SculptingToolListener.class, l );
    }

    /**
     * Remove a listener from this sculpting tool.
     */
    public void removeListener(SculptingToolListener l)
    {
        listenerList.remove( SculptingToolListener.class, l );
    }

    public void addListeners(EventListenerList list)
    {
        Object[] listeners = list.getListenerList();
        
        // getListenerList returns alternating class/listener pairs, so stepping by 2 reads one
        // pair at a time.
        for( int i=0; i<listeners.length; i+=2 )
        {
            if( listeners[i] == SculptingToolListener.class )
                listenerList.add( SculptingToolListener.class, (SculptingToolListener)listeners[i+1] );
            if( listeners[i] == AdjustmentListener.class )
                listenerList.add( AdjustmentListener.class, (AdjustmentListener)listeners[i+1] );
        }
    }

    public void removeAllListeners()
    {
        // Works on a snapshot array, so removing entries while looping does not disturb the
        // iteration.
        Object[] listeners = listenerList.getListenerList();

        for( int i=0; i<listeners.length; i+=2 )
        {
            if( listeners[i] == SculptingToolListener.class )
                listenerList.remove( SculptingToolListener.class, (SculptingToolListener)listeners[i+1] );
            if( listeners[i] == AdjustmentListener.class )
                listenerList.remove( AdjustmentListener.class, (AdjustmentListener)listeners[i+1] );
        }
    }

    /**
     * Send an event to all current listeners.
     * @param eventType
     * @param data
     */
    protected void fireSculptingEvent( long eventType, int data )
    {
        // Get the copy of the listener list
        Object[] listeners = listenerList.getListenerList();

        // Copy data into a (very) simple SculptingEvent and fire
        for( int i=listeners.length-2; i>=0; i-=2 )
        {
            if( listeners[i] == SculptingToolListener.class )
            {
                if( sculptEvent == null )
                {
                    sculptEvent = new SculptingEvent( eventType, data );
                }
                else{
                    sculptEvent.setEventType( eventType );
                    sculptEvent.setIntData( data );
                }

                // Do the ugly cast and go!
                ((SculptingToolListener)listeners[i+1]).sculptingEvent( sculptEvent );
            }
        }
    }

    public void setInputLabels( String[] myInputLabels )
    {
        if( myInputLabels.length != inputLabels.length )
        {
            System.out.println( "ListenableSculptingTool: Bad input label array length." );
        }
        else{
            // Stores the caller's array itself, so later changes the caller makes to it show up
            // here.
            inputLabels = myInputLabels;
        }
    }

    public long[] getInputEventTypes()
    {
        return inputEventTypes;
    }

    public Hashtable getState()
    {
        Hashtable state = new Hashtable();

        Vector inputTypesVector = new Vector();

        for( int i=0; i<inputEventTypes.length; i++ )
        {
            inputTypesVector.addElement( new Long( inputEventTypes[i] ) );
        }

        state.put( "inputTypesVector", inputTypesVector );

        return state;
    }

    public void setState( Hashtable state )
    {
        // A state without this key gives null and size() throws NullPointerException.
        Vector inputTypesVector = (Vector)state.get( "inputTypesVector" );
        
        // Restores only as many slots as both sides have, so a saved state of a different length
        // is truncated.
        for( int i=0; i<inputEventTypes.length && i<inputTypesVector.size(); i++ )
        {
            // Integer entries are accepted as well as Long entries; any other type fails the cast.
            if( inputTypesVector.elementAt(i) instanceof Integer )
                inputEventTypes[i] = (int)((Integer)inputTypesVector.elementAt(i)).longValue();
            else
                inputEventTypes[i] = (Long)inputTypesVector.elementAt( i );
        }
    }
}
