package zenvano;

import javax.media.j3d.InputDevice;
import javax.media.j3d.Sensor;
import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

//-----------------------------------------------------------------------
// PolhemusInputDevice : the Isotrak tracker as a Java 3D input device,
// one sensor per receiver (sensor n is receiver n + 1). A sensor's position
// is the receiver position times the sensitivity less the nominal position;
// its orientation is relative to the one at the nominal setting.
//-----------------------------------------------------------------------
public class PolhemusInputDevice implements InputDevice {

    public static final int POLHEMUS_PORT = 1;
    public static final int POLHEMUS_BAUD = 115200;

    /**
     * There are always four sensors, even when fewer receivers answer.
     */
    private static final int NUM_SENSORS = 4;

    private Isotrak2 mTracker;

    private int   mProcessingMode = BLOCKING;
    private float mAngularRate    = 1.0f;
    private float mSensitivity    = 1.0f;

    private float[]       mSensorSensitivity = new float[ NUM_SENSORS ];
    private Vector3f[]    mNominalPosition   = new Vector3f[ NUM_SENSORS ];
    private Transform3D[] mNominalRotation   = new Transform3D[ NUM_SENSORS ];  // inverse of the rotation at the nominal setting
    private Sensor[]      mSensors           = new Sensor[ NUM_SENSORS ];
    /**
     * Empty: the tracker reports no buttons.
     */
    private int[]         mButtons           = new int[ 0 ];


    //
    // constructor : opens the tracker on its serial port
    //
    public PolhemusInputDevice() {

        for ( int n = 0; n < NUM_SENSORS; ++n ) {
            mSensorSensitivity[ n ] = mSensitivity;
            mNominalPosition[ n ]   = new Vector3f();
            mNominalRotation[ n ]   = new Transform3D();
            mSensors[ n ]           = new Sensor( this );
        }
        mTracker = new Isotrak2( POLHEMUS_PORT, POLHEMUS_BAUD );
    }


    //
    // initialize : sets centimetres and the record layout, reads once;
    // false when no receiver answers
    //
    public boolean initialize() {

        // Units and record layout are set before the first read, because readData parses records
        // by that layout.
        mTracker.setUnitsMetric();
        mTracker.setReceiverOutputFormat();

        if ( mTracker.getActiveReceivers() == 0 ) {
            return false;
        }
        // Gives every sensor a reading before the first poll.
        pollAndProcessInput();
        return true;
    }


    public void close() {

        mTracker.close();
    }


    public int getProcessingMode() {

        return mProcessingMode;
    }


    public void setProcessingMode( int mode ) {

        mProcessingMode = mode;
    }


    public int getSensorCount() {

        return NUM_SENSORS;
    }


    public Sensor getSensor( int sensorIndex ) {

        return mSensors[ sensorIndex ];
    }


    //
    // pollAndProcessInput : reads the tracker and hands each sensor its transform
    //
    public void pollAndProcessInput() {

        mTracker.readData();

        // All sensors get the same timestamp.
        long time = System.currentTimeMillis();
        for ( int n = 0; n < NUM_SENSORS; ++n ) {
            mSensors[ n ].setNextSensorRead( time, getPolhemusTransform( n ), mButtons );
        }
    }


    public void processStreamInput() {
    }


    public void setNominalPositionAndOrientation() {

        for ( int n = 0; n < NUM_SENSORS; ++n ) {
            setNominalPositionAndOrientation( n );
        }
    }


    //
    // setNominalPositionAndOrientation : the sensor's last reading becomes its origin
    //
    public void setNominalPositionAndOrientation( int sensor ) {

        Vector3f position = getPolhemusPos( sensor );
        // Scaled as in getPositionVector, so right after this call the sensor's position reads
        // zero.
        position.scale( mSensorSensitivity[ sensor ] );
        mNominalPosition[ sensor ].set( position );

        getRotation( sensor, mNominalRotation[ sensor ] );
        // Stored inverted, so getPolhemusTransform yields the identity rotation at the nominal
        // setting.
        mNominalRotation[ sensor ].invert();
    }


    public void setNominalPosition( int sensor, Vector3f position ) {

        // Taken as an already scaled position, since it is subtracted after scaling.
        mNominalPosition[ sensor ].set( position );
    }


    public void setSensitivity( float sensitivity ) {

        // Overwrites every per-sensor sensitivity set before.
        mSensitivity = sensitivity;
        for ( int n = 0; n < NUM_SENSORS; ++n ) {
            mSensorSensitivity[ n ] = sensitivity;
        }
    }


    public void setSensitivity( int sensor, float sensitivity ) {

        mSensorSensitivity[ sensor ] = sensitivity;
    }


    public float getSensitivity() {

        return mSensitivity;
    }


    public float getSensitivity( int sensor ) {

        return mSensorSensitivity[ sensor ];
    }


    //
    // setAngularRate : scale of the receiver's angles
    //
    public void setAngularRate( float rate ) {

        mAngularRate = rate;
    }


    //
    // getPolhemusPos : the receiver position as the tracker reports it
    //
    public Vector3f getPolhemusPos( int sensor ) {

        // Sensors count from 0 and receivers from 1. The copy keeps later scaling off the
        // tracker's array.
        return new Vector3f( mTracker.getPosition( sensor + 1 ) );
    }


    //
    // getPositionVector : the sensor position, scaled and relative to the nominal one
    //
    public Vector3f getPositionVector( int sensor ) {

        Vector3f position = getPolhemusPos( sensor );
        position.scale( mSensorSensitivity[ sensor ] );
        position.sub( mNominalPosition[ sensor ] );

        return position;
    }


    //
    // getPolhemusTransform : the sensor's position and orientation
    //
    public Transform3D getPolhemusTransform( int sensor ) {

        Transform3D transform = new Transform3D();
        getRotation( sensor, transform );
        // The nominal inverse on the left makes the result the current rotation relative to the
        // nominal one.
        transform.mul( mNominalRotation[ sensor ], transform );
        // setTranslation leaves the rotation part unchanged.
        transform.setTranslation( getPositionVector( sensor ) );

        return transform;
    }


    //
    // getRotation : azimuth about z, elevation about y, roll about x (degrees)
    //
    private void getRotation( int sensor, Transform3D rotation ) {

        float[] euler = mTracker.getOrientation( sensor + 1 );
        // Degrees to radians times the rate; at rate 1, 90 degrees gives π/2.
        double scale = mAngularRate * Math.PI / 180.0;

        // setEuler takes the x, y, z angles, so roll (euler[2]) is the x angle and azimuth
        // (euler[0]) the z angle.
        rotation.setEuler( new Vector3d( euler[ 2 ] * scale, euler[ 1 ] * scale, euler[ 0 ] * scale ) );
    }
}
