package gui.j3d;

import app.RenderFrame;
import app.Renderer;

import gui.FancyParamDialog;
import gui.FancyParamJPanel;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/*======================================================================================*
 * This SharpSceneGraphObject class is an extension of SceneGraphTreeNode.
 * 
 *======================================================================================
 */

public class SharpSceneGraphBG extends SceneGraphTreeNode implements SharpSceneGraphObject {

    // GUI elements
    private FancyParamDialog          dialog = null;  // for pop-up dialog
    private JSplitPane               panelGUI = null;  // split pane GUI
    private FancyParamJPanel        leftPanel = null;  // left panel of splitpane
    private FancyParamJPanel       rightPanel = null;  // right  "  "    "      "


    SceneGraphTreePane treePane;


    // SharpSceneGraphBG variables
    private RenderFrame canvasFrame;
    private Renderer canvas3D;
    DefaultMutableTreeNode node;
    Object nodeInfo = null;

    TransformGroup camTransformGroup = null;
    TransformGroup tg;
    BranchGroup bg;
    Transform3D t3d;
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
	float last_rotX;
    float last_rotY;
    float last_rotZ = 0;
    String name;
    
    /***
     * CONSTRUCTOR 
     *
     */
    
    public SharpSceneGraphBG(String name, Node node) {
    	this.name = name;
        	
    	// These assign the fields to themselves, so canvasFrame and canvas3D stay null.
    	this.canvasFrame  = canvasFrame;
    	this.canvas3D     = canvas3D;
    	j3DNode = node;
        	
    	Toolkit javakit = Toolkit.getDefaultToolkit();
    	Dimension scrsize = javakit.getScreenSize();
       	// Dialog size is half the screen width and 70% of its height; on a 1920x1080 screen that
       	// is 960x756.
       	this.framesize = new Dimension( (int)(0.5*(scrsize.width)), (int)(0.7f*scrsize.height));

    	// set up default position and directions for camera view
    	snapPoint.set(0.0, 0.0, 10.0); 
    	center.set(0.0, 2.0, 0.0);
    	up.set(0.0, 1.0, 0.0); 
    }
    
    public Point3d getPosition()
    {
    	// This node has no position and always returns null, so callers must check for null.
    	return null;
    }
    
    /**
     * Returns the type.
     */
    public int getType(){ return 2; }
    
    /**
     * Returns the title of the object, to be shown in scene graph dialog box
     */
    public String getTitle() { return name; }
    
    /**
     * Returns the GUI that should be put up when user clicks on this object; there is none
     */
    public JComponent getInterface(){ return null; }
    
    
    public String toString(){ return name; }
}
