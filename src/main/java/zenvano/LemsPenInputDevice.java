package zenvano;

import javax.media.j3d.InputDevice;
import javax.media.j3d.Sensor;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

import sculpt.ListenableSculptingTool;

public class LemsPenInputDevice implements InputDevice
{
    
    
    // to overcome error messages from the polhemus driver about losing
    // synchronization with the polhemus board, the detail mode offset
    // must be sufficiently small
    private Vector3f detailOffset = new Vector3f(0.0f,0.0f,1.0f);
    private boolean          detailMode           = false;
    private boolean disallowUpdate      = false;

    private int POLHEMUS_SENSOR_NUMBER = 0;

    //used to get the polhemus data
    private PolhemusInputDevice polhemusId;
    private boolean inputDeviceShared = false;

    private EzioDevice ezio;
    private int[] buttonStates;

    //measured offset from the receiver to the pen tip
    public Vector3f nominalTipPosition = new Vector3f(0.0635f, 0.0f, -.08255f);
    private Vector3f currentTipVector = new Vector3f();
    private Matrix3f rotationalComponent = new Matrix3f();
    private Vector3f translationComponent = new Vector3f();
    // The pen this basically represents. Not sure if this is a safe way to
    // update the pen -- it might block.
    private ListenableSculptingTool listenableTool;
    // The sensor that represents this pen's current status, including position
    // and pressure, as well as whether or not the user is trying to interact
    private Sensor penSensor =
        new Sensor(this, 30, 14);
    private Transform3D penTransform = new Transform3D();

    /**
     * Constructor - autonomous polhemus that this penSensor will be in charge of
     */
    public LemsPenInputDevice()
    {
        // This constructor owns its tracker, so close, initialize and polling act on it directly.
        this.polhemusId =  new PolhemusInputDevice();
        init();
    }
    /**
     * Constructor - shares its InputDevice with all other LemsPenInputDevices
     * that have the same InputDevice.
     * @param id
     */
    public LemsPenInputDevice(PolhemusInputDevice id)
    {
        // A shared tracker is polled, initialized and closed by its owner; this pen only reads its
        // latest transform.
        this.inputDeviceShared = true;
        this.polhemusId = id;
        init();
    }

    /**
     * Accessor method to set which sensor on the polhemus this tool corresponds
     * to.
     * @param num
     */
    public void setSensorNumber(int num) {
        POLHEMUS_SENSOR_NUMBER = num;
    }

    public int getSensorNumber() {
        return POLHEMUS_SENSOR_NUMBER;
    }

    public boolean getInputDeviceShared(){
    	return this.inputDeviceShared;
    }
    
    public void setInputDeviceShared(boolean share){
    	this.inputDeviceShared = share;
    }

    // data access methods for j3d input device

    /**
     * Tells the polhemus device to shut down cleanly.
     */
    @Override
    public void close() {
        if (!this.inputDeviceShared) {
            this.polhemusId.close();
        }
        // The board is closed even when the tracker is shared, because each pen opens its own
        // board on init.
        this.ezio.close();

    }


    /**
     * Returns the processing flags for the InputDevice
     * @return int: the flags
     */
    public int getProcessingMode( )
    {
        return polhemusId.getProcessingMode( );
    }

    //
    // setDetailMode
    //
    public void setDetailMode( boolean mode )
    {
        // Entering detail mode halves the sensitivity and leaving it doubles it, so calls that
        // repeat the same mode keep compounding the change.
        float scale = mode ? 0.5f: 2.0f;
        detailMode = mode;
        setSensitivity( scale * getSensitivity() );
    }

    /**
     * The Sensor is used to signal this tool's current state, and allows this
     * to notify listeners.
     * @param number
     * @return the pen sensor
     */
    @Override
    public Sensor getSensor(int number) {
        return penSensor;
    }

    /**
     * There is only one sensor represented by this InputDevice. That sensor has
     * the datatype of a Transform3D, and its data is read to a listener
     * interface to modify the pen.
     * @return 1, the only sensor
     */
    public int getSensorCount() {
        return 1;
    }

    /**
     * Tells the interface to begin reading events from the polhemus.
     * @return true
     */
    @Override
    public boolean initialize() {
        if (!this.inputDeviceShared) {
            return polhemusId.initialize();
        } else {
            return true;
        }
    }

    /**
     * Gets the next sensor data available from the polhemus, and accomodates
     * for the offset from the center of the coil to the tip of the pen.
     */
    public void pollAndProcessInput()
    {
        // hack - don't allow changes in Sensor value during a reset, because
        // of the desynchronizing happening there. Hopefully this will prevent
        // having to switch the device off an on again
        if (!disallowUpdate)
        {
            // Buttons are refreshed before the transform so that both in one sensor read describe
            // the same poll.
            setButtonValues();
            // just in case the inputdevice's data is owned by another agent
            //which has already called polhemusID.pollAndProcessInput()
            if (!this.inputDeviceShared) {
                polhemusId.pollAndProcessInput();
            }
            penTransform.set( polhemusId.getPolhemusTransform(POLHEMUS_SENSOR_NUMBER));
            // The tip offset must be applied before the detail offset: the tip is rotated into the
            // receiver frame, and the detail offset is added in world axes after it.
            addPenTipOffset(penTransform);
            if(detailMode)
            {
                addDetailOffset(penTransform);
            }

            penSensor.setNextSensorRead(System.currentTimeMillis(),
                    penTransform, buttonStates);
        }
    }

    //
    // processStreamInput
    //
    public void processStreamInput()
    {
        polhemusId.processStreamInput();
    }

    /**
     * Calls polhemusId.setNominalPositionAndOrientation()
     */
    @Override
    public void setNominalPositionAndOrientation()
    {
        polhemusId.setNominalPositionAndOrientation(POLHEMUS_SENSOR_NUMBER);
    }

    /**
     * Gets the current sensitivity setting from the polhemus
     * @return the current sensitivity setting from the polhemus.
     */
    public float getSensitivity()
    {
        return polhemusId.getSensitivity(POLHEMUS_SENSOR_NUMBER);
    }

    //
    // setSensitivity
    //
    public void setSensitivity( float sensitivity )
    {
        // Polling is held off during the change, and the 100 ms sleep lets a poll already in
        // progress finish before the tracker state is altered.
        disallowUpdate = true;
        try {
            Thread.sleep(100);
        }
        catch (Exception e){}

        // If the sensitivity is changed, sync with the polhemus can be lost.
        // When the sensitivity is reset, this tries to move the nominal point
        // to the same location as the old nominal point, despite the change in
        // sensitivity.

        Vector3f currentLocation = new Vector3f(polhemusId.getPositionVector(POLHEMUS_SENSOR_NUMBER));
        Vector3f currentLocationNewSens = new Vector3f(polhemusId.getPolhemusPos(POLHEMUS_SENSOR_NUMBER));
        // The new nominal point is the negated difference between the processed position and the
        // raw position scaled by the new sensitivity.
        currentLocationNewSens.scale(sensitivity);
        currentLocation.sub(currentLocationNewSens);

        //now we negate to get the nominal location
        currentLocation.negate();

        polhemusId.setSensitivity(POLHEMUS_SENSOR_NUMBER, sensitivity);
        polhemusId.setNominalPosition(POLHEMUS_SENSOR_NUMBER, currentLocation);
        disallowUpdate = false;
    }

    /*
     * setProcessingMode
     */
    @Override
    public void setProcessingMode( int mode ) {
        polhemusId.setProcessingMode(mode);
    }

    private void init()
    {
        // Each pen opens board 0 itself, so two pens open the same port.
        this.ezio = new EzioDevice(0);
        //8 analog values, 5 digital bits and one value combining the
        //last three digital bits
        this.buttonStates = new int[14];
    }

    /**
     * Returns the pen tip position according to the polhemus receiver
     * positioning.
     * @return Vector3f with the nominal pen tip position.
     */
    public Vector3f getNominalTipPosition()
    {
        return this.nominalTipPosition;
    }

    /*
     * addPenTipOffset
     * adjusts a transform of the polhemus receiver to a transform of its tip
     * position
     */
    public void addPenTipOffset(Transform3D sensorTransform)
    {
        currentTipVector.set(nominalTipPosition);
        sensorTransform.getRotationScale(rotationalComponent);
        // The tip offset is rotated by the receiver's orientation, so the tip follows the pen's
        // tilt and is not fixed in world axes.
        rotationalComponent.transform(currentTipVector);

        sensorTransform.get(translationComponent);
        translationComponent.add(currentTipVector);
        sensorTransform.setTranslation(translationComponent);
        sensorTransform.setRotationScale(rotationalComponent);
    }

    /*
     * adds the detail offset - this can be used to view the inside of the
     * object at larger than the normal level of detail
     */
    public void addDetailOffset(Transform3D sensorTransform)
    {
        sensorTransform.get( translationComponent );
        translationComponent.add(detailOffset);
        sensorTransform.setTranslation(translationComponent);
    }

    /*
     * setButtonValues()
     * fills the buttonStates array from the pen's input board.
     */
    public void setButtonValues()
    {
        ezio.updateAllInputsFast(); //because the pen is attached to this class,
                                    //and might be shared by other sensors using
                                    //the polhemus, this only updates th states
                                    //of the pen
        //copy the values to the buttonStates array
        System.arraycopy(ezio.getAnalogInputs(), 0, buttonStates, 0, 8);
        // The copy places digital pins 0 to 5 at indexes 8 to 13, and index 13 is then overwritten
        // by the packed value.
        System.arraycopy(ezio.getDigitalInputs(), 0, buttonStates, 8, 6);
        // pack the last three digital bits into one value
        buttonStates[13] = ezio.getDigitalInputs()[5] +
                          (ezio.getDigitalInputs()[6] << 1) +
                          (ezio.getDigitalInputs()[7] << 2);

        // a little hack to prevent no-input states from coming in as valid
        // sensorinput
        for(int i = 0; i < 8; i++) {
            // Analog values below 5 are treated as noise and zeroed, so 4 becomes 0 and 5 stays 5.
            buttonStates[i] = buttonStates[i] < 5 ? 0 : buttonStates[i];
        }

    }




}
