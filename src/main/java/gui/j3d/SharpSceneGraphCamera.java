/*
 * Represents a camera entry in the scene-graph tree and builds a Swing editor for it: a split pane
 * whose right side has Pitch, Yaw and Dolly scrollbars. Those scrollbars move a Java 3D view
 * through a chain of TransformGroups (yaw, then pitch, then dolly) found under j3DNode.
 * getInterface builds both panels and calls addGUIElementsRight. That method finds the three
 * groups, reads their current angles and depth, and uses them to seed the scrollbars and the
 * last_* fields. Each listener then rewrites its group's transform, using the shared scratch
 * Transform3D t3d.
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

import view.ViewBranchGroup;

public class SharpSceneGraphCamera extends SceneGraphTreeNode implements SharpSceneGraphObject {
	
	private FancyParamDialog dialog = null;
	
	private JSplitPane panelGUI = null;
	private FancyParamJPanel leftPanel = null;
	private FancyParamJPanel rightPanel = null;
	
	SceneGraphTreePane treePane;
	/**
	 * These placeholders are replaced only when j3DNode is a ViewBranchGroup; if it is a bare
	 * TransformGroup, only tg_yaw is rebound and pitch and dolly keep these detached groups.
	 */
	TransformGroup tg_yaw = new TransformGroup();
	TransformGroup tg_pitch = new TransformGroup();
	TransformGroup tg_dolly = new TransformGroup();
	private RenderFrame canvasFrame;
	private Renderer canvas3D;
	
	DefaultMutableTreeNode node;
	Object nodeInfo = null;
	TransformGroup camTransformGroup = null;
	
	/**
	 * Scratch transform shared by all three listeners; each one fills it from its group with
	 * getTransform before changing it, so no earlier contents leak through.
	 */
	Transform3D t3d = new Transform3D();
	Vector3d snapPoint = new Vector3d();
	Point3d eye = new Point3d();
	Point3d center = new Point3d();
	Vector3d up = new Vector3d();
	
	
	double yaw = 0.0;
	double pitch = 0.0;
	
	Dimension framesize;
	
	float last_translatX;
	float last_translatY;
	float last_translatZ;
	/**
	 * Last value seen by each scrollbar; the angle listeners apply only the difference from these,
	 * so they must hold the current pose before the first event arrives.
	 */
	float last_rotX;
	float last_rotY;
	float last_rotZ = 0;

	
	public SharpSceneGraphCamera(String name, Node node) {
		
		super();
		
		this.name = new String("CAMERA");
		canvasFrame = canvasFrame;
		canvas3D = canvas3D;
		j3DNode = node;
		
		java.awt.Toolkit javakit = java.awt.Toolkit.getDefaultToolkit();
        Dimension scrsize = javakit.getScreenSize();
        // Caps each panel at half the screen width and 70% of its height, so a 1920x1080 screen
        // gives 960x756.
        framesize = new Dimension((int)(0.5*scrsize.width), (int)(0.7f*scrsize.height) );
		
		
		this.snapPoint.set(0, 0, 10);
		this.center.set(0,2,0);
		this.up.set(0, 1, 0);
		
	}
	
	public String showMyClass() {

		return this.getUserObject().getClass().toString();
		
	}
	
	/**
	 * Returns the field itself, so a caller who changes the point changes this camera's eye.
	 */
	public Point3d getPosition() {
		
		return this.eye;
		
	}
	
	public int getType() {
		
		return SHARP_CAMERA;
		
	}
	
	public String getTitle() {
		
		return this.name;
		
	}
	
	public Vector getGUIObjectsNameTypesLeft() {
		Vector paramv = new Vector();
		paramv.addElement(new Parameter("Move X", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new Parameter("Move Y", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new Parameter("Move Z", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		return paramv;
	}
	
	/**
	 * addGUIElementsRight reads these by index, so this order (Pitch, Yaw, Dolly) must match the
	 * order in which its listeners are registered.
	 */
	public Vector getGUIObjectsNameTypesRight() {
		Vector paramv = new Vector();
		
		paramv.addElement(new Parameter("Pitch", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new Parameter("Yaw", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		paramv.addElement(new Parameter("Dolly", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
		
		return paramv;
	}
	
	/**
	 * Each call builds fresh panels and replaces the fields; because the right panel reads the
	 * live transforms, its scrollbars start at the camera's current pose.
	 */
	public JComponent getInterface() {
		
		rightPanel = new FancyParamJPanel();
		leftPanel = new FancyParamJPanel();
		
		rightPanel.enableKeyListeners();
		leftPanel.enableKeyListeners();

		panelGUI = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		Vector paramvLeft = getGUIObjectsNameTypesLeft();
		Vector paramvRight = getGUIObjectsNameTypesRight();
		System.out.println(paramvLeft.toString());
		addGUIElementsLeft(leftPanel, paramvLeft);
		addGUIElementsRight(rightPanel, paramvRight);
		leftPanel.display();
		leftPanel.getJComponent().setMaximumSize(framesize);
		panelGUI.setLeftComponent(leftPanel.getJComponent());
		

		rightPanel.display();
		rightPanel.getJComponent().setMaximumSize(framesize);
		panelGUI.setRightComponent(rightPanel.getJComponent());

		
		
		return panelGUI;
	}
	
	public void addGUIElementsLeft(FancyParamJPanel panelGUI, Vector paramvLeft) {
		
	}
	
	
	public void addGUIElementsRight(final FancyParamJPanel panelGUI, Vector paramvRight) {
		int paramidx=0;
		Node obj = j3DNode;
		
		if(obj instanceof TransformGroup)
			this.tg_yaw = (TransformGroup)obj;
		
		if(obj instanceof ViewBranchGroup)
		{
			BranchGroup bg = (BranchGroup)obj;
			// Expects child 0 at every level to be a TransformGroup; any other child type throws
			// ClassCastException here.
			this.tg_yaw = (TransformGroup)bg.getChild(0);
			this.tg_pitch = (TransformGroup)this.tg_yaw.getChild(0);
			this.tg_dolly = (TransformGroup)this.tg_pitch.getChild(0);
		}
		
		Transform3D yaw = new Transform3D();
		Vector3f yaw_vec = new Vector3f();
		Quat4f yaw_quat = new Quat4f();
		AxisAngle4f yawAxis = new AxisAngle4f();
		
		Transform3D pitch = new Transform3D();
		Vector3f pitch_vec = new Vector3f();
		Quat4f pitch_quat = new Quat4f();
		AxisAngle4f pitchAxis = new AxisAngle4f();
		
		Transform3D dolly = new Transform3D();
		Vector3f dolly_vec = new Vector3f();
		
		tg_yaw.getTransform(yaw);
		yaw.get(yaw_quat, yaw_vec);
		// Only the angle is used below, and the axis is ignored; a quaternion-derived angle is
		// never negative, so the direction of turn shows up only in the axis.
		yawAxis.set(yaw_quat);
		
		tg_pitch.getTransform(pitch);
		pitch.get(pitch_quat, pitch_vec);
		pitchAxis.set(pitch_quat);
		
		tg_dolly.getTransform(dolly);
		dolly.get(dolly_vec);
		
		float z=0;
		float theta = yawAxis.getAngle();
		float phi = pitchAxis.getAngle();
		z = dolly_vec.z;
		
		last_rotY = theta;
		last_rotX = phi;
		last_rotZ = z;
		
		// The current angle or depth fills the second slot; for the angles the third slot is that
		// value plus 6, and for the dolly it is fixed at 200.
		float floatscrollbar_params1[]={0,	last_rotX,		last_rotX+6,	0};
		float floatscrollbar_params2[]={0,	last_rotY,		last_rotY+6,	0};
		float floatscrollbar_params3[]={0,	last_rotZ,		200,			0};
		
		// Rebinds the groups from j3DNode on every event, then turns the pitch group about X by
		// the scrollbar's change while keeping its translation.
		AdjustmentListener floatscrollbar_rotX = new AdjustmentListener(){
			public void adjustmentValueChanged(AdjustmentEvent e){
				
				Node obj = j3DNode;
				if(obj instanceof TransformGroup)
					tg_yaw = (TransformGroup)obj;
				
				if(obj instanceof ViewBranchGroup)
				{
					BranchGroup bg = (BranchGroup)obj;
					tg_yaw = (TransformGroup)bg.getChild(0);
					tg_pitch = (TransformGroup)tg_yaw.getChild(0);
				}
				floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
				float scrollVal = new Float(adjustable.getFloatValue()).floatValue();
				
				Quat4f rotation = new Quat4f();
				Quat4f rotation2 = new Quat4f();
				AxisAngle4f rot = new AxisAngle4f();
				tg_pitch.getTransform(t3d);
				Vector3f position = new Vector3f();
				t3d.get(rotation, position);
				// The delta is last minus new, the reverse of yaw's sign: moving from 0.2 to 0.5
				// turns the group by -0.3 rad about X.
				rot.set(1.0f, 0, 0, last_rotX - scrollVal);
				rotation2.set(rot);
				// Putting the delta on the left applies it after the existing rotation, so it
				// turns about X in the parent's frame.
				rotation2.mul(rotation);
				// Re-normalizing stops rounding drift from building up over many small incremental
				// multiplications.
				rotation2.normalize();
				t3d.set(rotation2, position, 1.0f);
				t3d.normalize();
				tg_pitch.setTransform(t3d);
	   
				// Recording the value means the next event applies only its own change, not the
				// total since the panel opened.
				last_rotX = scrollVal;
			}
		};
		// Consumes the first right-side parameter (Pitch); paramidx advances once per scrollbar.
		panelGUI.addFloatNumericScrollbar(floatscrollbar_params1, floatscrollbar_rotX, (Parameter)paramvRight.elementAt(paramidx++));
		
		
		// Same incremental scheme as pitch, but on the yaw group about Y, with delta new minus
		// last.
		AdjustmentListener floatscrollbar_rotY = new AdjustmentListener(){
			public void adjustmentValueChanged(AdjustmentEvent e){
				
				Node obj = j3DNode;
				if(obj instanceof TransformGroup)
					tg_yaw = (TransformGroup)obj;
				
				if(obj instanceof ViewBranchGroup)
				{
					BranchGroup bg = (BranchGroup)obj;
					tg_yaw = (TransformGroup)bg.getChild(0);
				}
				floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
				float scrollVal = new Float(adjustable.getFloatValue()).floatValue();
				
				Quat4f rotation = new Quat4f();
				Quat4f rotation2 = new Quat4f();
				AxisAngle4f rot = new AxisAngle4f();
				tg_yaw.getTransform(t3d);
				Vector3f position = new Vector3f();
				t3d.get(rotation, position);
				rot.set(0, 1.0f, 0, scrollVal - last_rotY);
				rotation2.set(rot);
				rotation2.mul(rotation);
				rotation2.normalize();
				t3d.set(rotation2, position, 1.0f);
				t3d.normalize();
				tg_yaw.setTransform(t3d);
	   
				last_rotY = scrollVal;
			}
		};
		panelGUI.addFloatNumericScrollbar(floatscrollbar_params2, floatscrollbar_rotY, (Parameter)paramvRight.elementAt(paramidx++));
		
		// Unlike the angle listeners, this one sets the dolly translation's z directly from the
		// scrollbar, so scrolling to 35 gives z = 35 whatever it was before; x and y are kept.
		AdjustmentListener floatscrollbar_rotZ = new AdjustmentListener(){
			public void adjustmentValueChanged(AdjustmentEvent e){
				
				Node obj = j3DNode;
				if(obj instanceof TransformGroup)
					tg_yaw = (TransformGroup)obj;
				
				if(obj instanceof ViewBranchGroup)
				{
					BranchGroup bg = (BranchGroup)obj;
					tg_yaw = (TransformGroup)bg.getChild(0);
					tg_pitch = (TransformGroup)tg_yaw.getChild(0);
					tg_dolly = (TransformGroup)tg_pitch.getChild(0);
				}
				floatJScrollBar adjustable = (floatJScrollBar)e.getAdjustable();
				float scrollVal = new Float(adjustable.getFloatValue()).floatValue();
				
				Quat4f rotation = new Quat4f();
				Quat4f rotation2 = new Quat4f();
				AxisAngle4f rot = new AxisAngle4f();
				tg_dolly.getTransform(t3d);
				Vector3f position = new Vector3f();
				t3d.get(rotation, position);
				position.setZ(scrollVal);
				t3d.set(rotation2, position, 1.0f);
				tg_dolly.setTransform(t3d);
	   
				// Stored for symmetry with the other listeners, but the z written above does not
				// depend on it.
				last_rotZ = scrollVal;
			}
		};
		panelGUI.addFloatNumericScrollbar(floatscrollbar_params3, floatscrollbar_rotZ, (Parameter)paramvRight.elementAt(paramidx++));
			
	}

	

}
