/*
 * Connects a Microscribe arm to the sculpting tools. The device is built in the field initializer,
 * so its first sensor exists when the constructor calls setSensor. The PhysicalEnvironment
 * constructor runs that setup first, then registers the device.
 */
package sculpt;

import javax.media.j3d.InputDevice;
import javax.media.j3d.PhysicalEnvironment;

class MicroscribeSculptingTool extends ListenableSculptingTool
{
    Microscribe inputDevice = new Microscribe();
    public final static String NAME = "MicroscribeSculptingTool";

    public MicroscribeSculptingTool()
    {
        setSensor( inputDevice.getSensor( 0 ) );
        // Mutates the base class's shared static ORIENTATION, so every reader of
        // ListenableSculptingTool.ORIENTATION sees (0,-1,0) once one of these tools is built.
        ListenableSculptingTool.ORIENTATION.set( 0f, -1f, 0f );
    }

    public MicroscribeSculptingTool( PhysicalEnvironment pe )
    {
        this();
        pe.addInputDevice( inputDevice );
    }

    public void initializeInputLabels( String[] myInputLabels )
    {
        // The Microscribe sensor is created with two buttons, so setSensor passes a two-slot array
        // here.
        myInputLabels[ 0 ] = "Right Pedal";
        myInputLabels[ 1 ] = "Left Pedal";
    }

    public void initializeInputEventTypes( long[] myInputEventTypes ) { }

    public InputDevice getInputDevice()
    {
        return inputDevice;
    }

    public String getName()
    {
        return NAME;
    }
}
