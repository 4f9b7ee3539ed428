/*
 * Wraps a pen tracker as a sculpting tool: each constructor picks a LemsPenInputDevice and hands
 * its first sensor to the base setSensor. setSensor sizes the per-input arrays from that sensor's
 * button count, then calls back initializeInputEventTypes and initializeInputLabels. The
 * PhysicalEnvironment constructor reuses the first PolhemusInputDevice already registered there,
 * if any, and registers the pen device itself. getState and setState add the device sensitivity to
 * the base snapshot.
 */
package sculpt;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.media.j3d.InputDevice;
import javax.media.j3d.PhysicalEnvironment;
import javax.vecmath.Vector3f;

import zenvano.LemsPenInputDevice;
import zenvano.PolhemusInputDevice;

/**
 * This is the polhemus pen sculpting tool.  There are class-specific
 * {@link #initializeInputLabels initializeInputLabels} and
 * {@link #initializeInputEventTypes initializeInputEventTypes} methods.
*/
class LemsPenSculptingTool extends ListenableSculptingTool 
{

	LemsPenInputDevice inputDevice;

    /**
     * Hides the base class ORIENTATION of (0,0,1); code that reads
     * ListenableSculptingTool.ORIENTATION still gets the base vector.
     */
    public final static Vector3f ORIENTATION = new Vector3f( 0.0f, 0.0f, -1.0f );
	public final static String NAME = "LemsPenSculptingTool";

	public LemsPenSculptingTool()
	{
		super();
        inputDevice = new LemsPenInputDevice();
		setSensor( inputDevice.getSensor( 0 ) );
	}

	public LemsPenSculptingTool(PhysicalEnvironment _physical_environment)
	{
		super();
		PolhemusInputDevice _polhemus_device = null;
		// Only the first PolhemusInputDevice found is wrapped, because the break ends the scan
		// there.
		for (Enumeration inputDevices = _physical_environment.getAllInputDevices(); inputDevices.hasMoreElements();) {
			InputDevice _myDevice = (InputDevice)inputDevices.nextElement();
			if (_myDevice instanceof PolhemusInputDevice) {
				_polhemus_device = (PolhemusInputDevice)_myDevice;
				inputDevice = new LemsPenInputDevice(_polhemus_device);
				break;
			}
		}
		// With no such device registered, falls back to the no-argument pen device.
		if (_polhemus_device == null) {
        	inputDevice = new LemsPenInputDevice();    		
    	}
   		setSensor( inputDevice.getSensor( 0 ) );
		_physical_environment.addInputDevice(inputDevice);
		for (Enumeration inputDevices = _physical_environment.getAllInputDevices(); inputDevices.hasMoreElements();) {
			System.out.println("Current devices "+(InputDevice)inputDevices.nextElement());
		}
	}
	
	public void initializeInputLabels(String[] myInputLabels)
	{
		String[] labels = { "Pen 1, Tip #1",
							"Pen 1, Tip #2",
							"Pen 2, Tip #1",
							"Pen 2, Tip #2",
							"Box, Knob #1",
							"Box, Knob #2",
							"Box, Knob #3",
							"Box, Knob #4",
							"Pen 1, Push-Button #1",
							"Pen 1, Push-Button #2",
							"Pen 1, Push-Button #3",
							"Box, Toggle-Switch G",
							"Box, Toggle-Switch H",
							"(Box, 6-pos switch)"    };
		
		// Copies only as many labels as the sensor has buttons; a sensor with more than these 14
		// labels would make arraycopy throw IndexOutOfBoundsException.
		System.arraycopy( labels, 0, myInputLabels, 0, myInputLabels.length );
	}

	/**
	 * Leaves every event-type slot at the zero setSensor allocated it with.
	 */
	public void initializeInputEventTypes(long[] myInputEventTypes) {}

    public Hashtable getState()
    {
        Hashtable state = super.getState();

        state.put( "sensitivity", new Float( inputDevice.getSensitivity() ) );

        return state;
    }

    public void setState( Hashtable state )
    {
        super.setState( state );        
        // A state without a "sensitivity" entry keeps the device's current value.
        Float s = ( Float )state.get( "sensitivity" );
        if( s != null )
            setSensitivity( s );
    }

    public InputDevice getInputDevice()
	{
		return inputDevice;
	}

	public String getName()
	{
		return NAME;
	}
}
