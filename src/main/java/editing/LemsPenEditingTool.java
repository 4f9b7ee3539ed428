package editing;

import javax.media.j3d.InputDevice;
import javax.vecmath.Vector3f;

import zenvano.LemsPenInputDevice;

/**
 * An editing tool driven by the LEMS pen input device
 *
 */
public class LemsPenEditingTool extends ListenableEditingTool 
{
    /**
     * The device is built with the tool, before setSensor runs in the constructor.
     */
    LemsPenInputDevice inputDevice = new LemsPenInputDevice();

    /**
     * Orientation of the tool in space
     */
	public static final Vector3f ORIENTATION = new Vector3f(0, 0, -1);
    /**
     * This hides the parent's NAME field; callers should use getName to get the right one.
     */
    public static final String NAME = "LemsPenEditingTool";
	
    /**
     * The constructor hooks the tool up to the pen device's first sensor
     */
    public LemsPenEditingTool()
    {    
        super();

        setSensor(inputDevice.getSensor(0));

    }
	
    public void initializeInputLabels(String[] myInputLabels)
	{
    	String[] labels = {
    			"Pen 1, Tip #1",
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
    			"(Box, 6-pos switch)",
    			"(Box, 6-pos switch)",
    			"(Box, 6-pos switch)"
    	};
    	// Copies as many labels as the target holds, so a sensor with more than 16 buttons throws
    	// here.
    	System.arraycopy(labels, 0, myInputLabels, 0, myInputLabels.length);
    }

    public void initializeInputEventTypes(long[] myInputEventTypes)
    {
    	// Leaves every input at type 0, which matches no event type, until types are assigned
    	// elsewhere.
    	return;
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
