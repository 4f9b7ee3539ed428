package editing;

import gui.j3d.MouseConeToolAdapter;

import javax.media.j3d.InputDevice;

/**
 * A mouse editing tool which maps mouse buttons to editing commands
 *
 */
public class MouseEditingTool extends ListenableEditingTool 
{
	
	MouseConeToolAdapter inputDevice = new MouseConeToolAdapter();
	
    public static final String NAME = "MouseEditingTool";
    
    /**
     * The constructor hooks the tool up to the mouse adapter's first sensor and sets the shared orientation
     */
    public MouseEditingTool()
    {    
		super();

		setSensor(inputDevice.getSensor(0));

		// Sets the shared static orientation, overwriting any value set by another tool.
		ORIENTATION.set(0, 1, 0);
    }
	
    public void initializeInputLabels(String[] myInputLabels)
    {
    	// Labels are numbered from 1, so input 0 becomes "Button 1".
    	for (int i = 0; i < myInputLabels.length; ++i)
    		myInputLabels[i] = "Button " + (i + 1);
    }

    public void initializeInputEventTypes(long[] myInputEventTypes)
    {
    	// Assumes the mouse sensor reports at least three buttons; the first one draws strokes.
    	myInputEventTypes[0] = EditingToolEvent.STROKING;
    	myInputEventTypes[1] = EditingToolEvent.FILL;
    	myInputEventTypes[2] = EditingToolEvent.DELETE;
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
