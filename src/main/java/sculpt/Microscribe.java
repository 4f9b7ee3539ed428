package sculpt;

import javax.media.j3d.InputDevice;
import javax.media.j3d.Sensor;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import zenvano.MicroscribeDevice;

/**
 * Microscribe interface class
 */
public class Microscribe implements InputDevice
{
	private float scaleFactor;
    /**
     * Used only when armJNICode is true; otherwise scribe carries all device traffic.
     */
    public input arm;
    private boolean alive;
    public Vector3d destination;
    private Point3d toolOrigin;
    private Vector3f translation;
    private Transform3D xRot, yRot, zRot;
    private Transform3D toolTransform;
    private Vector3d EulerAngles;
    private Point3f toolLocation;
    private Vector3d origOrient;
    private long time;

    /* STATE VARIABLES */
    private int buttonStateInt=0;

    private int[] buttonValues;
    private int processingMode;

    private Sensor[] sensors;

    // cvl only
    MicroscribeDevice scribe = null;
    /**
     * Always false here, so every method takes the scribe branch.
     */
    boolean armJNICode = false;

    public void close()
    {
        if( armJNICode ) {
            if( arm!=null )
            {
                arm.CEndArm();
                arm = null;
                System.out.println( "Terminated communications with arm" );
            }
        }
        else
        {
            // Throws NullPointerException if initialize was never called or close has already run.
            scribe.endSession(); // closes the serial port and stops the communication bckg tasks
            scribe = null;
        }
        System.out.println( "Closed connection" );
    }

    public int getProcessingMode()
    {
        return processingMode;
    }

    public Sensor getSensor( int sensorIndex )
    {
        return sensors[ sensorIndex ];
    }

    public int getSensorCount()
    {
        return sensors.length;
    }

    /**
     * Opens the connection to the arm and sets its length and angle units.
     *
     * @return always true
     */
    public boolean initialize()
    {
        System.out.println( "Microscribe::initializing InputDevice..." );

        // Serial port 1 at 115200 baud.
        scribe = new MicroscribeDevice( 1, 115200 );  // port number 1, baudrate 115200
        scribe.arm_init();  // set up the serial port
        scribe.len_units = MicroscribeDevice.INCHES;
        scribe.ang_units = MicroscribeDevice.RADIANS;
        scribe.ang_format = MicroscribeDevice.XYZ_FIXED;
        // Units and angle format are set before the constants are read from the arm.
        scribe.arm_get_constants();

        return true;
    }


    public void pollAndProcessInput()
    {
        boolean debug = false;

        if( armJNICode )  // jni arm mode
        {
            if( arm!=null )
            {
                // Get time stamp and receive data
                time = System.currentTimeMillis();
                arm.CGetPoints();

                // Receive button data
                buttonStateInt = arm.CGetButtons();
                // Bit 0 maps to button 0 and bit 1 to button 1; all other bits are ignored.
                if( (buttonStateInt & 1)>0 )
                {
                    buttonValues[0] = 1;
                }
                else
                {
                    buttonValues[0] = 0;
                }

                if( (buttonStateInt & 2)>0 )
                {
                    buttonValues[1] = 1;
                }
                else
                {
                    buttonValues[1] = 0;
                }

                // Calculate the position and orientation changes
                translation.x = scaleFactor*(float)( arm.getX() - toolOrigin.x );
                translation.y = scaleFactor*(float)( arm.getY() - toolOrigin.y );
                translation.z = scaleFactor*(float)( arm.getZ() - toolOrigin.z );
                EulerAngles.set( arm.getA(), arm.getB(), arm.getC() );  // in alphabetical order xyz according to how they are read
                xRot.rotX( arm.getA() - origOrient.x );  // ditto
                // The B and C angles are swapped between the Y and Z rotations. The per-axis
                // rotations set here are not used by setTransform, which overwrites xRot.
                yRot.rotY( arm.getC() - origOrient.z );  // ditto
                zRot.rotZ( arm.getB() - origOrient.y );  // ditto
                setTransform();  // This sets the newly generated transform to the transform of this device

                // Send data
                sensors[0].setNextSensorRead( time, toolTransform, buttonValues );
            }
        }
        else  // cvl mode
        {
            if( scribe!=null )
            {
                // Get time stamp and receive data
                time = System.currentTimeMillis();

                // start new background reading session if old one has completed
                scribe.arm_stylus_6DOF_bckg();

                // check if background reading session has completed successfully
                String result = scribe.arm_check_bckg();
                // Compared by reference, so only the SUCCESS constant object itself counts;
                // otherwise the last computed stylus values are used again.
                if( result==MicroscribeDevice.SUCCESS )
                {
                    scribe.arm_calc_stylus_6DOF();
                    if(debug) {
	                    scribe.dumpParams();
	                    System.out.println( "stylus_tip = " + scribe.stylus_tip );
	                    System.out.println( "stylus_angles = " + scribe.stylus_dir );
                    }
                }

                // Receive button data and set actual for java3d
                buttonStateInt = scribe.buttons;
                if( ( buttonStateInt & 1)>0 ) buttonValues[0] = 1;
                else buttonValues[0] = 0;
                if( ( buttonStateInt & 2)>0 ) buttonValues[1] = 1;
                else buttonValues[1] = 0;

                // Calculate the position and orientation changes
                translation.x = scaleFactor*(float)( scribe.stylus_tip.x - toolOrigin.x );        
                translation.y = scaleFactor*(float)( scribe.stylus_tip.y - toolOrigin.y );
                translation.z = scaleFactor*(float)( scribe.stylus_tip.z - toolOrigin.z );
                EulerAngles.set( scribe.stylus_dir.x, scribe.stylus_dir.y, scribe.stylus_dir.z );  // in alphabetical order xyz according to how they are read
                xRot.rotX( scribe.stylus_dir.x - origOrient.x );  // ditto
                // The same Y/Z swap as in the JNI branch.
                yRot.rotY( scribe.stylus_dir.z - origOrient.z );  // ditto
                zRot.rotZ( scribe.stylus_dir.y - origOrient.y );  // ditto
                setTransform();  // This sets the newly generated transform to the transform of this device

                // Send data to the java3d
                sensors[0].setNextSensorRead( time, toolTransform, buttonValues );
            }

        }  // end if

    }  // end pollAndProcessInput

    public void processStreamInput() { }


    public void setNominalPositionAndOrientation()
    {
        if( armJNICode )
        {
            if( arm!=null )
            {
                toolOrigin = new Point3d( arm.getX(), arm.getY(), arm.getZ() );
                origOrient = new Vector3d( arm.getA(), arm.getB(), arm.getC() );
            }
            else
            {
                System.out.println( "Microscribe: device could not be polled" );
            }
        }
        else  // cvl mode
        {
            // set the nominal x,y,z position and rotation angles of the stylus tip
            toolOrigin = new Point3d( scribe.stylus_tip.x, scribe.stylus_tip.y, scribe.stylus_tip.z );
            origOrient = new Vector3d( scribe.stylus_dir.x, scribe.stylus_dir.y, scribe.stylus_dir.z );
        }
    }


    public void setProcessingMode( int mode ) throws IllegalArgumentException
    {
        if( mode==InputDevice.BLOCKING )
        {
            processingMode = mode;
        }
        else if( mode==InputDevice.NON_BLOCKING )
        {
            processingMode = mode;
        }
        else if( mode==InputDevice.DEMAND_DRIVEN )
        {
            processingMode = mode;
        }
        else
        {
            throw new IllegalArgumentException( "Invalid processing mode passed to Microscribe" );
        }  // end if
    }


    public Microscribe ()
    {

        toolTransform = new Transform3D();
        toolLocation = new Point3f();
        buttonValues = new int[2];
        // Scale applied to stylus offsets: 10 inches of stylus travel give 1 unit.
        scaleFactor = .1f;  // to get that right...factor of 10 in java3d -> microscribe conversion

        if( armJNICode ) arm = null;
        else scribe = null;

        destination = new Vector3d();
        origOrient = new Vector3d();
        EulerAngles = new Vector3d();
        translation = new Vector3f();
        xRot = new Transform3D();
        yRot = new Transform3D();
        zRot = new Transform3D();
        toolOrigin = new Point3d();
        sensors = new Sensor[1];
        // One sensor with 1 read and 2 buttons, matching buttonValues.
        sensors[ 0 ] = new Sensor( this, 1, 2 );
        setProcessingMode( InputDevice.DEMAND_DRIVEN );

        System.out.println( "Microscribe: construction done" );
    }


    public Microscribe( Transform3D toolTransform_arg, Point3f toolLocation_arg )
    {
        buttonValues = new int[2];
        // Keeps the caller's objects, so setTransform and setLocation write into them.
        toolTransform = toolTransform_arg;
        toolLocation = toolLocation_arg;
        scaleFactor = .1f;  // to get that right...factor of 10 in java3d -> microscribe conversion

        if( armJNICode ) arm = null;
        else scribe = null;

        destination = new Vector3d();
        origOrient = new Vector3d();
        EulerAngles = new Vector3d();
        translation = new Vector3f();
        xRot = new Transform3D();
        yRot = new Transform3D();
        zRot = new Transform3D();
        toolOrigin = new Point3d();
        sensors = new Sensor[ 1 ];
        sensors[ 0 ] = new Sensor( this, 1, 2 );
        setProcessingMode( InputDevice.DEMAND_DRIVEN );

        System.out.println( "Microscribe: construction done" );
    }


    public void setTransform()
    {
        toolTransform.setEuler( EulerAngles );
        toolTransform.setTranslation( translation );

        // Conjugates the transform by a quarter turn about X (-90° before, +90° after), which also
        // rotates the translation by -90° about X.
        xRot.rotX( -Math.PI/2. );
        toolTransform.mul( xRot, toolTransform );
        xRot.rotX( Math.PI/2. );
        toolTransform.mul( toolTransform, xRot );
    }


    // sets the location that is input to the MicroscribeSculptingTool
    public void setLocation() {
    	
        // Writes into the shared Point3f passed to the second constructor.
        toolLocation.set(translation);
        
    }


}  // end Microscribe
