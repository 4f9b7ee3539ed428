/*
 * Wraps a Java 3D node as a scene-graph tree entry and builds a Swing split pane whose sliders
 * move and turn the TransformGroup that carries it. That group is the node itself, or the parent
 * of a BranchGroup. getInterface creates both panels, and the two add methods resolve the group,
 * seed the sliders and attach one listener per axis. Translation listeners keep the current
 * orientation and replace one coordinate. Rotation listeners turn by the difference from the last
 * slider value, kept in last_rotX/Y/Z, and all listeners share and reassign the tg, bg and t3d
 * fields on each event.
 */
package gui.j3d;

import app.RenderFrame;
import app.Renderer;

import datastructures.Parameter;

import gui.FancyParamDialog;
import gui.FancyParamJPanel;
import gui.floatJScrollBar;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class SharpSceneGraphTG extends SceneGraphTreeNode implements SharpSceneGraphObject
{
	private FancyParamDialog dialog = null;
	private JSplitPane panelGUI = null;
	private FancyParamJPanel leftPanel = null;
	private FancyParamJPanel rightPanel = null;
	SceneGraphTreePane treePane;
	private RenderFrame canvasFrame;
	private Renderer canvas3D;
	DefaultMutableTreeNode node;
	Object nodeInfo =null;
	TransformGroup camTransformGroup = null;
	TransformGroup tg;
	BranchGroup bg;
	Transform3D t3d;
	Vector3d snapPoint = new Vector3d();
	Point3d eye = new Point3d();
	Point3d center = new Point3d();
	Vector3d up = new Vector3d();
	double yaw = 0;
	double pitch = 0;
	Dimension framesize;
	float last_translatX;
	float last_translatY;
	float last_translatZ;
	
	/**
	 * Slider angles in radians last applied per axis. Each rotation event turns by the new value
	 * minus this one, and a newly built right panel starts its sliders here.
	 */
	float last_rotX;
	float last_rotY;
	float last_rotZ = 0;
	
	public SharpSceneGraphTG(String name,Node node)		
	{
		this.name = new String(name);
		this.canvasFrame=canvasFrame;
		this.canvas3D=canvas3D;
		this.j3DNode=node;
		
		Toolkit javakit = Toolkit.getDefaultToolkit();
		Dimension scrsize = javakit.getScreenSize();
		// Upper size bound for each slider panel: half the screen width by 70% of its height, so a
		// 1920x1080 screen gives 960x756.
		framesize=new Dimension((int)(0.5*scrsize.width),(int)(0.7f*scrsize.height));
		
		// Set position, center, and up vectors
        snapPoint.set(0.0,0.0,10.0);
        center.set(0.0,2.0,0);
        up.set(0.0,1.0,0.0);
	}	
	
	public String showMyClass()
	{
		// Class.toString adds a kind prefix, so a String user object yields "class
		// java.lang.String".
		return this.getUserObject().getClass().toString();
	}	

	@Override
	public Point3d getPosition() {
		// Returns the eye point, which starts at the origin; no method of this class moves it.
		return this.eye;
	}

	@Override
	public int getType() {
		return 1;
	}
	
	@Override
	public String getTitle() {
		return this.name;
	}

	/**
	 * The order here fixes which slider each listener gets: addGUIElementsLeft takes entries by
	 * index, with Move X first, then Y, then Z.
	 */
	public Vector getGUIObjectsNameTypesLeft()
	{
		Vector paramv = new Vector();
	
		
		
		paramv.addElement(new Parameter("Move X", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));		
		paramv.addElement(new Parameter("Move Y", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));		
		paramv.addElement(new Parameter("Move Z", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));		
		
		
		return paramv;
	}	
	
/**
 * Same index contract as the left list: addGUIElementsRight binds Rotate X, Y and Z to entries 0,
 * 1 and 2.
 */
public Vector getGUIObjectsNameTypesRight()
	{
		Vector paramv = new Vector();
	
		
		paramv.addElement(new Parameter("Rotate X", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));		
		paramv.addElement(new Parameter("Rotate Y", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));		
		paramv.addElement(new Parameter("Rotate Z", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));		
		
		
		return paramv;
	}	
	
	@Override
	public JComponent getInterface() 
	{
		// Each call replaces both panel fields and the split pane with new ones and attaches a
		// fresh set of listeners.
		rightPanel = new FancyParamJPanel(); 
		leftPanel = new FancyParamJPanel(); 
		rightPanel.enableKeyListeners();
		leftPanel.enableKeyListeners();
		
		panelGUI = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		
		// setup the panel		
		Vector paramvLeft = getGUIObjectsNameTypesLeft(); 
		Vector paramvRight = getGUIObjectsNameTypesRight(); 
		// Each add method reads the group's transform at this moment to seed its sliders, before
		// the panels are displayed.
		addGUIElementsLeft(leftPanel,paramvLeft);
		addGUIElementsRight(rightPanel,paramvRight);
		leftPanel.display();
		leftPanel.getJComponent().setMaximumSize(framesize);
		panelGUI.setLeftComponent(leftPanel.getJComponent());
		rightPanel.display();
		rightPanel.getJComponent().setMaximumSize(framesize);
		panelGUI.setRightComponent(rightPanel.getJComponent());
	
		return panelGUI;		
	}

	public void addGUIElementsLeft(FancyParamJPanel panelGUI,final Vector paramvLeft)
	{
		int paramidx = 0;
		 // A BranchGroup is moved through its parent, which the cast requires to be a
		 // TransformGroup; a TransformGroup is moved directly.
		 if (j3DNode instanceof BranchGroup)
		 {
			 bg = (BranchGroup) j3DNode;
			 tg = (TransformGroup) bg.getParent();
		 }
		 else if (j3DNode instanceof TransformGroup)
		 {
			 tg = (TransformGroup) j3DNode;
		 }
		 t3d = new Transform3D();
		 tg.getTransform(t3d);
		 Vector3f position=new Vector3f();
		 // Only the translation part is read here; it becomes each slider's default and sets its
		 // range.
		 t3d.get(position);
		 System.out.println("Position "+position);
		 // Each axis range is ±100 times the current coordinate, so x = 2.5 gives -250..250 with
		 // default 2.5. A coordinate below 1, such as 0, gives -100..100.
		 final float[] floatscrollbar_params1 = {Math.max(Math.abs(position.x),1.0f)*-100,position.x,Math.max(Math.abs(position.x),1.0f)*100, 0.0f}; // minval, defaultval, maxval, precision
		 final float[] floatscrollbar_params2 = {Math.max(Math.abs(position.y),1.0f)*-100,position.y,Math.max(Math.abs(position.y),1.0f)*100, 0.0f}; // minval, defaultval, maxval, precision
		 final float[] floatscrollbar_params3 = {Math.max(Math.abs(position.z),1.0f)*-100,position.z,Math.max(Math.abs(position.z),1.0f)*100, 0.0f}; // minval, defaultval, maxval, precision
		
		 
		 System.out.println("Scroll 2 "+floatscrollbar_params1.toString());
		 
			 // Each event reads the group's current transform rather than a cached one, so changes
			 // made by the other sliders are kept.
			 AdjustmentListener floatscrollbar_moveX= new AdjustmentListener(){
                public void adjustmentValueChanged(AdjustmentEvent e){
                	Object test=j3DNode;
                	// tg is resolved again from j3DNode on each event, so a BranchGroup's current
                	// parent is used, not the one seen when the panel was built.
                	if (j3DNode instanceof BranchGroup)
                    {
                   	 bg = (BranchGroup) j3DNode;
                   	 tg = (TransformGroup) bg.getParent();
                    }
                    else if (j3DNode instanceof TransformGroup)
                    {
                   	 tg = (TransformGroup) j3DNode;
                    }

                t3d = new Transform3D();
                tg.getTransform(t3d);
                // The cast assumes the event comes from a floatJScrollBar; any other Adjustable
                // throws ClassCastException.
                floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();                
                float scrollVal = new Float(adjustable.getFloatValue());
                
                t3d = new Transform3D();
                tg.getTransform(t3d);
                Vector3f position=new Vector3f();
                Quat4f rotation=new Quat4f();
                // Splits the transform into orientation and translation, then rebuilds it with
                // scale 1.0. For example, translation (1, 2, 3) with the slider at 4 becomes (4,
                // 2, 3), with the orientation unchanged.
                t3d.get(rotation,  position);
                t3d.set(rotation, new Vector3f(scrollVal,position.y,position.z), 1.0f);
                tg.setTransform(t3d);
                                                
                last_translatX = scrollVal;
                }   
};
        panelGUI.addFloatNumericScrollbar(floatscrollbar_params1,floatscrollbar_moveX,(Parameter)paramvLeft.elementAt(paramidx++));
        
        AdjustmentListener floatscrollbar_MoveY = new AdjustmentListener(){
                public void adjustmentValueChanged(AdjustmentEvent e){
                floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
                float scrollVal = new Float(adjustable.getFloatValue());   
                
        
                
                if (j3DNode instanceof BranchGroup)
                {
               	 bg = (BranchGroup) j3DNode;
               	 tg = (TransformGroup) bg.getParent();
                }
                else if (j3DNode instanceof TransformGroup)
                {
               	 tg = (TransformGroup) j3DNode;
                }
                t3d = new Transform3D();
                tg.getTransform(t3d);
                Quat4f rotation=new Quat4f();
                t3d = new Transform3D();
                
                tg.getTransform(t3d);
                Vector3f position=new Vector3f();
                t3d.get(rotation,  position);
                // Same decomposition as Move X, with only the Y coordinate replaced by the slider
                // value.
                t3d.set(rotation, new Vector3f(position.x,scrollVal,position.z), 1.0f);
                tg.setTransform(t3d);
                                                
                last_translatY = scrollVal;
                                                               
                }   
};
        panelGUI.addFloatNumericScrollbar(floatscrollbar_params2,floatscrollbar_MoveY,(Parameter)paramvLeft.elementAt(paramidx++));
        
        AdjustmentListener floatscrollbar_MoveZ = new AdjustmentListener(){
            public void adjustmentValueChanged(AdjustmentEvent e){
    	floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
        float scrollVal = new Float(adjustable.getFloatValue());   
        
        if (j3DNode instanceof BranchGroup)
        {
       	 bg = (BranchGroup) j3DNode;
       	 tg = (TransformGroup) bg.getParent();
        }
        else if (j3DNode instanceof TransformGroup)
        {
       	 tg = (TransformGroup) j3DNode;
        }
        t3d = new Transform3D();
        tg.getTransform(t3d);
        Quat4f rotation=new Quat4f();
        t3d = new Transform3D();
        
        tg.getTransform(t3d);
        Vector3f position=new Vector3f();
        t3d.get(rotation,  position);
        // Same rebuild again, replacing only Z and writing scale 1.0.
        t3d.set(rotation, new Vector3f(position.x,position.y,scrollVal), 1.0f);
        tg.setTransform(t3d);
                                        
        last_translatZ = scrollVal;
        }   
};
panelGUI.addFloatNumericScrollbar(floatscrollbar_params3,floatscrollbar_MoveZ,(Parameter)paramvLeft.elementAt(paramidx++));
	}
	
	public void addGUIElementsRight(FancyParamJPanel panelGUI,final Vector paramvRight)
	{
		int paramidx = 0;
		 if (j3DNode instanceof BranchGroup)
		 {
			 bg = (BranchGroup) j3DNode;
			 tg = (TransformGroup) bg.getParent();
		 }
		 else if (j3DNode instanceof TransformGroup)
		 {
			 tg = (TransformGroup) j3DNode;
		 }
		 t3d = new Transform3D();
		 tg.getTransform(t3d);
		 Vector3f position=new Vector3f();
		 t3d.get(position);
		// Angles are radians near ±π, so one full sweep turns about one revolution. Defaults come
		// from last_rot* rather than the transform, so a rebuilt panel shows the accumulated
		// slider angle.
		final float[] floatscrollbar_params1 = {-3.14f,last_rotX,3.14f, 0.0f}; // minval, defaultval, maxval, precision
		 final float[] floatscrollbar_params2 = {-3.14f,last_rotY,3.14f, 0.0f}; // minval, defaultval, maxval, precision
		 final float[] floatscrollbar_params3 = {-3.14f,last_rotZ,3.14f, 0.0f}; // minval, defaultval, maxval, precision
		
		 
			 AdjustmentListener floatscrollbar_rotX= new AdjustmentListener(){
                public void adjustmentValueChanged(AdjustmentEvent e){
                floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
                float scrollVal = new Float(adjustable.getFloatValue());   
                
        
                
                if (j3DNode instanceof BranchGroup)
                {
               	 bg = (BranchGroup) j3DNode;
               	 tg = (TransformGroup) bg.getParent();
                }
                else if (j3DNode instanceof TransformGroup)
                {
               	 tg = (TransformGroup) j3DNode;
                }
                t3d = new Transform3D();
                tg.getTransform(t3d);
                Quat4f rotation=new Quat4f();
                t3d = new Transform3D();
                
                tg.getTransform(t3d);
                Vector3f position=new Vector3f();
                t3d.get(rotation,  position);
                // only rotate on XAXIS
                setRotationStep(rotation, position, new AxisAngle4f(1,0,0,scrollVal-last_rotX));
                tg.setTransform(t3d);
                                                
                // Must be stored after the step is applied, or the next event would reapply the
                // same difference.
                last_rotX = scrollVal;
                                                               
                }   
};
        panelGUI.addFloatNumericScrollbar(floatscrollbar_params1,floatscrollbar_rotX,(Parameter)paramvRight.elementAt(paramidx++));
        
        AdjustmentListener floatscrollbar_rotY = new AdjustmentListener(){
            public void adjustmentValueChanged(AdjustmentEvent e){
            	
        
                
                if (j3DNode instanceof BranchGroup)
                {
               	 bg = (BranchGroup) j3DNode;
               	 tg = (TransformGroup) bg.getParent();
                }
                else if (j3DNode instanceof TransformGroup)
                {
               	 tg = (TransformGroup) j3DNode;
                }
                
                floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
                float scrollVal = new Float(adjustable.getFloatValue());   
                Quat4f rotation=new Quat4f();
                Quat4f rotation2=new Quat4f();
                AxisAngle4f rot=new AxisAngle4f();
                // Reuses the t3d field; getTransform overwrites it fully before it is decomposed.
                tg.getTransform(t3d);
                Vector3f position=new Vector3f();
                t3d.get(rotation,  position);
                // only rotate on YAXIS
                rot.set(0,1,0,scrollVal-last_rotY);
                rotation2.set(rot);
                rotation2.mul(rotation);
                rotation2.normalize();
                t3d.set(rotation2, position, 1.0f);
                t3d.normalize();
                tg.setTransform(t3d);
                last_rotY = scrollVal;
                
        }   
};
panelGUI.addFloatNumericScrollbar(floatscrollbar_params2,floatscrollbar_rotY,(Parameter)paramvRight.elementAt(paramidx++));
  
AdjustmentListener floatscrollbar_rotZ = new AdjustmentListener(){
    public void adjustmentValueChanged(AdjustmentEvent e){
    floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
    float scrollVal = new Float(adjustable.getFloatValue());   
    if (j3DNode instanceof BranchGroup)
    {
   	 bg = (BranchGroup) j3DNode;
   	 tg = (TransformGroup) bg.getParent();
    }
    else if (j3DNode instanceof TransformGroup)
    {
   	 tg = (TransformGroup) j3DNode;
    }
    t3d = new Transform3D();
    tg.getTransform(t3d);
    Quat4f rotation=new Quat4f();
    t3d = new Transform3D();
    
    tg.getTransform(t3d);
    Vector3f position=new Vector3f();
    t3d.get(rotation,  position);
    // only rotate on ZAXIS
    setRotationStep(rotation, position, new AxisAngle4f(0,0,1,scrollVal-last_rotZ));
    tg.setTransform(t3d);
                                 
    last_rotZ = scrollVal;
                                                   
             }   
};
panelGUI.addFloatNumericScrollbar(floatscrollbar_params3,floatscrollbar_rotZ,(Parameter)paramvRight.elementAt(paramidx++));
  
	}

	/**
	 * Sets t3d to the given orientation turned by step after it, at the given position.
	 */
	void setRotationStep(Quat4f rotation, Vector3f position, AxisAngle4f step) {
		// Quat4f.mul sets this to this times the argument, so the product is step times rotation.
		Quat4f rotation2=new Quat4f();
		rotation2.set(step);
		rotation2.mul(rotation);
		// Normalizing keeps the quaternion at unit length, so rounding from many small steps
		// doesn't pile up as scale or shear; t3d.normalize does the same for the matrix.
		rotation2.normalize();
		t3d.set(rotation2, position, 1.0f);
		t3d.normalize();
	}
	
	
}
