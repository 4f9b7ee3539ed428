/*
 * Turns mouse motion made while Ctrl is held into the pose of a single Java 3D sensor with three
 * buttons. Mouse handlers only change shared state: mousept holds an absolute translation,
 * mouseEulerAngles a pending rotation, buttonValues the pressed buttons, and prev_point2D the last
 * pointer position. Each pollAndProcessInput call folds that state into toolTransform through
 * setTransform and passes it, timestamped, to the sensor.
 */
package gui.j3d;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.media.j3d.InputDevice;
import javax.media.j3d.Sensor;
import javax.media.j3d.Transform3D;
import javax.swing.event.MouseInputAdapter;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class MouseConeToolAdapter extends MouseInputAdapter 
								implements InputDevice, 
								KeyListener
{

	private float scaleFactor;
	private boolean alive;
	public Vector3d destination;
	private Point3d toolOrigin;
	private Transform3D toolTransform;
	private Point3f toolLocation;
	private Vector3d origOrient;
	private long time;
	private int processingMode = InputDevice.DEMAND_DRIVEN;
	private Sensor[] sensors;
	/**
	 * One entry per sensor button, 1 while pressed, in the order left, middle, right.
	 */
	private int[] buttonValues = new int[]{0,0,0};
	float r = (float)0.9;
	double theta = 0,phi = 0;

	/**
	 * -1 means no reference yet; the first Ctrl event stores its own position, so its delta is
	 * zero.
	 */
	Vector2f prev_point2D = new Vector2f(-1,-1);
	Vector2f step2D = new Vector2f(0.005f,0.005f);
	/**
	 * Translation per pixel; 10 pixels of motion move the tool by 0.02.
	 */
	Vector3f step3D = new Vector3f(0.002f,0.002f,0.002f);
	/**
	 * Rotation in radians per pixel with Shift held; 10 pixels give 0.2.
	 */
	Vector3f anglestep3D = new Vector3f(0.02f,0.02f,0.02f);
	Vector3f mousept = new Vector3f(0,0,0);
	Vector3d mouseEulerAngles = new Vector3d(0,0,0);
	
	double dx,dy,dz;


	
	public void mouseMoved(MouseEvent e) {
		
		if (!e.isControlDown())
			return;

		if (prev_point2D.x == -1)
		{
			prev_point2D.x = e.getX();
			prev_point2D.y = e.getY();
			
		}
		
		// Without Shift, motion translates in x and y; moving right raises x and moving up raises
		// y, since screen y grows downward.
		if (!e.isShiftDown())
		{
		
			dx = step3D.x * (prev_point2D.x-e.getX());
			dy = step3D.y * (prev_point2D.y-e.getY());
			mousept.x-=dx;		
			mousept.y+=dy;

		
			prev_point2D.x = e.getX();
			prev_point2D.y = e.getY();
		}
		
		else if( e.isShiftDown())
		{
			
			dx = anglestep3D.x * (prev_point2D.x-e.getX());
			dy = anglestep3D.y * (prev_point2D.y-e.getY());
			 
			 // Assigned, not added: only the latest event's rotation waits for the next poll,
			 // where setTransform applies and clears it; horizontal motion turns about y, vertical
			 // about x.
			 mouseEulerAngles.x = -dy;
			 mouseEulerAngles.y = -dx;
						
			prev_point2D.x = e.getX();
			prev_point2D.y = e.getY();
		}


		
	}
    public void mouseDragged(MouseEvent e)
    {
    	if (!e.isControlDown())
			return;
    	
    	// Without the middle button a drag acts as a Ctrl move; with it, vertical motion moves the
    	// tool along z.
    	if ((e.getModifiers() & InputEvent.BUTTON2_MASK) <= 0)
    		this.mouseMoved(e);
    	else
    	{
    		if (prev_point2D.x==-1)
    		{
    			prev_point2D.x = e.getX();
    			prev_point2D.y = e.getY();
    		}
    		
        	if( !e.isShiftDown())
        	{
            	
    			// Dragging up by 10 pixels gives dz = 0.02 and lowers z by 0.02.
    			dz = step3D.z * (prev_point2D.y-e.getY());
    			mousept.z-=dz;
            	
            	prev_point2D.x = e.getX();
    		    prev_point2D.y = e.getY();
    		    
        	}

    		
         	else if (e.isShiftDown())
        	{
         	
        	}
    	}
    	
    }
    /**
     * Buttons are recorded only with Ctrl held, but mouseReleased clears them without that check.
     */
    public void mousePressed(MouseEvent e)
    {
    	if (!e.isControlDown())
			return;
    	
    	if ((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0)
    		
    		buttonValues[0] = 1;
    	if ((e.getModifiers() & InputEvent.BUTTON2_MASK) > 0)
    		
    		buttonValues[1] = 1;
    	if ((e.getModifiers() & InputEvent.BUTTON3_MASK) > 0)
    		
    		buttonValues[2] = 1;
    
    	
    }
    public void mouseReleased(MouseEvent e)
    {
    	if ((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0)
    		
    		buttonValues[0] = 0;
    	if ((e.getModifiers() & InputEvent.BUTTON2_MASK) > 0)
    		
    		buttonValues[1] = 0;
    	if ((e.getModifiers() & InputEvent.BUTTON3_MASK) > 0)
    		
    		buttonValues[2] = 0;
    	
    	    	
    }
    void saySomething(String eventDescription, MouseEvent e) 
    {
        System.out.println(eventDescription 
            + " (" 
            + e.getX() 
            + "," 
            + e.getY() 
            + ")"
            + " detected on "
            + e.getComponent().getClass().getName()
            + "\n"
        );
    }
    
    public void keyTyped(KeyEvent e) {
    }
    public void keyPressed(KeyEvent e) {

    }

    /**
     * Clearing the reference makes the next Ctrl motion re-anchor instead of jumping by the
     * distance moved meanwhile.
     */
    public void keyReleased(KeyEvent e) {
    
        if (e.getKeyCode()==KeyEvent.VK_CONTROL)
        	prev_point2D.x = prev_point2D.y = -1;
        if (e.getKeyCode()==KeyEvent.VK_SHIFT)
        	prev_point2D.x = prev_point2D.y = -1;

    }

    protected void displayInfo(KeyEvent e, String s){
        char c = e.getKeyChar();
        int keyCode = e.getKeyCode();
        int modifiers = e.getModifiers();
    }

	public void close() {
		System.out.println("Closed connection");
	}


	public int getProcessingMode() {
		return processingMode;
	}


	public Sensor getSensor(int sensorIndex) {
		return sensors[sensorIndex];
	}


	public int getSensorCount() {
		return sensors.length;
	}


	public boolean initialize() {
		System.out.println("MouseSphere::initializing InputDevice...");
		return true;
	}


	public void pollAndProcessInput() {
		time = System.currentTimeMillis();
		setTransform();
		// Sensor reads carry the timestamp, the rebuilt transform and the button states.
		sensors[0].setNextSensorRead(time, toolTransform, buttonValues);
		
	}

	
	//Tracker Specific Method
	public void processStreamInput() {
		
	}


	public void setNominalPositionAndOrientation() {
		
	}


	/**
	 * Starts as DEMAND_DRIVEN; any mode other than these three throws.
	 */
	public void setProcessingMode(int mode) throws IllegalArgumentException {
		if(mode == BLOCKING)
			processingMode = mode;
		else if(mode == NON_BLOCKING)
			processingMode = mode;
		else if(mode == DEMAND_DRIVEN)
			processingMode = mode;
		else
			throw new IllegalArgumentException("Invalid processing mode passed to SphereMouse");
	}

	/**
	 * The given Transform3D is the object setTransform later modifies, so the caller sees the tool
	 * pose in it.
	 */
	public MouseConeToolAdapter( Transform3D toolTransform_arg, 
							Point3f toolLocation_arg )
	{
		toolTransform = toolTransform_arg;
		toolLocation = toolLocation_arg;
		scaleFactor = (float) 0.6;
		sensors = new Sensor[1];
		// One sensor with a read count of 1 and three buttons, matching buttonValues.
		sensors[0] = new Sensor(this, 1, 3);
		System.out.println("SphereMouse: construction done");
	}
	
	public MouseConeToolAdapter()
	{
		toolTransform = new Transform3D();
		toolLocation = new Point3f();
		scaleFactor = (float) 0.6;
		sensors = new Sensor[1];
		sensors[0] = new Sensor(this, 1, 3);
		System.out.println("SphereMouse: construction done");
	}

	Transform3D transformX = new Transform3D(); 
	Transform3D transformY = new Transform3D(); 
	public void setTransform() {
		transformX.rotX(this.mouseEulerAngles.x);
	    transformY.rotY(this.mouseEulerAngles.y);
	    this.mouseEulerAngles.x = 0.0;
	    this.mouseEulerAngles.y = 0.0;
		// Pre-multiplying turns the existing orientation about the fixed axes, so rotation builds
		// up across polls.
		this.toolTransform.mul(transformX, this.toolTransform);
	    this.toolTransform.mul(transformY, this.toolTransform);
		// Replaces the translation outright, so the position is always mousept whatever the
		// rotations did to it.
		this.toolTransform.setTranslation(mousept);
	}

	public void setLocation() {
	}

}
