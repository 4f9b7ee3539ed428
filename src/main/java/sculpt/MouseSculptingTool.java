/*
 * Adapts a MouseConeToolAdapter as a sculpting tool. Its first sensor feeds setSensor, which calls
 * initializeInputLabels with one slot per sensor button. The PhysicalEnvironment constructor also
 * registers the device with that environment.
 */
package sculpt;

import gui.j3d.MouseConeToolAdapter;

import javax.media.j3d.InputDevice;
import javax.media.j3d.PhysicalEnvironment;

class MouseSculptingTool extends ListenableSculptingTool
{
    MouseConeToolAdapter inputDevice = new MouseConeToolAdapter();
    public final static String NAME = "MouseSculptingTool";

    public MouseSculptingTool()
    {
        setSensor( inputDevice.getSensor( 0 ) );
    }

    public MouseSculptingTool( PhysicalEnvironment pe )
    {
        this();
        pe.addInputDevice( inputDevice );
    }

    public void initializeInputLabels( String[] myInputLabels )
    {
        // Labels are numbered from 1, so a three-button sensor gets "Button 1" to "Button 3".
        for( int i=0; i<myInputLabels.length; i++ )
        {
            myInputLabels[i] = "Button "+(i+1);
        }
    }

    public void initializeInputEventTypes(long[] myInputEventTypes) {}

    public InputDevice getInputDevice()
    {
        return inputDevice;
    }

    public String getName()
    {
        return NAME;
    }
}
