package editing;

import javax.media.j3d.InputDevice;

import sculpt.Microscribe;

/**
 * An editing tool driven by the Microscribe input device
 *
 */
public class MicroscribeEditingTool extends ListenableEditingTool 
{

        Microscribe inputDevice = new Microscribe();
    public static final String NAME = "MicroscribeEditingTool";

	

    /**
     * The constructor hooks the tool up to the Microscribe's first sensor and sets the shared orientation
     */
    public MicroscribeEditingTool()
    {    
		super();

		setSensor(inputDevice.getSensor(0));

		// ORIENTATION is a shared static, so this changes it for every tool that reads
		// ListenableEditingTool.ORIENTATION.
		ORIENTATION.set(0, -1, 0);
    }
	
    public void initializeInputLabels(String[] myInputLabels)
    {
        // Assumes the sensor reports at least two buttons.
        myInputLabels[0] = "Right Pedal";
        myInputLabels[1] = "Left Pedal";
    }

    public void initializeInputEventTypes(long[] myInputEventTypes)
    {
        myInputEventTypes[0] = EditingToolEvent.SELECT;
    	myInputEventTypes[1] = EditingToolEvent.FILL;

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
