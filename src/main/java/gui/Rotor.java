package gui;

import java.util.Random;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/** 
    Class Rotor
    desc - thread that keeps applying small random rotations to a TransformGroup
 */
public class Rotor extends Thread {

	/** all of the class members */
    protected TransformGroup    transformGroup;
    protected Transform3D       transformX;
    protected Transform3D       transformY;
    protected Transform3D       currXform;
    public boolean bRotateConstruction;
    public boolean bMoveParts;
    public boolean bRun;
	int iSleepTime=100;

	/** 
	    constructor 
	    desc - sets the boolean for running
	 */
    public Rotor() {
	bRun = false;
    }

	/** 
	    method setTransformGroup
	    desc - sets the TransformGroup to rotate and creates the working transforms
	    param - TransformGroup
	 */
    public void setTransformGroup(TransformGroup transformGroup){
		this.transformGroup = transformGroup;
		currXform  = new Transform3D();
		transformX = new Transform3D();
		transformY = new Transform3D();
	}

	/** 
	    method run
	    desc - main loop to update the transforms to the model(s) 
	 */
    public final synchronized void run() {

	Random rnd = new Random();
	double y_angle = 0.0;
	double x_angle = 0.0;

	while(bRun){
	    if (bRotateConstruction){
		// Random walk of up to ±0.005 rad per step, clamped to ±0.1 rad in each axis.
		x_angle += (rnd.nextDouble()-0.5)/100;
		y_angle += (rnd.nextDouble()-0.5)/100;
		    if (x_angle > 0.1) x_angle = 0.1;
		    else if (x_angle < -0.1) x_angle = -0.1;
		    if (y_angle > 0.1) y_angle = 0.1;
		    else if (y_angle < -0.1) y_angle = -0.1;
		transformX.rotX(x_angle); 
		transformY.rotY(y_angle); 
		// Apply perturbation, since transformGroup may have
		// changed since last iteration.  Preserve if tranx were
		// applied.
		transformGroup.getTransform( currXform );
		Matrix4d mat = new Matrix4d();
		currXform.get(mat);
		// The translation is removed so the rotation is about the origin, then the saved
		// translation from mat is restored.
		currXform.setTranslation(new Vector3d(0,0,0));
		currXform.mul( transformX, currXform );
		currXform.mul( transformY, currXform );
		Vector3d translation = new Vector3d(mat.m03,mat.m13,mat.m23);
		currXform.setTranslation(translation);
		transformGroup.setTransform( currXform );
		transformChanged(currXform);
	    }
	    if (bMoveParts)
         {
         }            
	    if (bRotateConstruction | bMoveParts)
	     {
	     }
	    try{
		sleep(iSleepTime);
	    }
	    catch ( InterruptedException e ) {
	      // An interrupt is only printed; the loop continues while bRun is true.
	      System.out.println(e);
	    }
	}
    }

	/** 
	    method transformChanged
	    desc - hook called after each update, meant to be overridden. 
	 */
	public void transformChanged(Transform3D transform){}
}
