/*
 * Builds a Swing tool bar that decides which mouse adapter the Renderer uses and whether a surface
 * alignment tool sits in the 3D scene. The transform button installs a lazily created
 * MouseTransformAdapter. The small selection radio button and the icon dropdown both go through
 * RectDropdownAction, which picks one of five selection adapters made in the constructor. The
 * sphere button adds or removes a single AlignmentTool that is created once and reused. Every tool
 * switch first calls removeSphereTool, so the alignment tool is never left attached when another
 * mouse mode is chosen.
 */
package gui.j3d;

import app.RenderFrame;
import app.Renderer;
import app.RendererApplication;

import assemble.AlignmentTool;

import datastructures.Parameter;
import datastructures.SceneFile;

import editing.EditingToolEvent;
import editing.EditingToolListener;

import gui.FancyParamDialog;
import gui.FancyParamJPanel;
import gui.floatJScrollBar;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListCellRenderer;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/* ===========================================================================================
 *
 * S E L E C T I O N  A N D   T R A N S F O R M A T I O N    C O N T R O L S
 *
 * Creates a basic button panel with tools for different 3D mouse input adapters:
 * 
 * 1.   transformation tool : for rotating, moving and scaling objects in the 3D scene, and the 
 *                            camera view
 * 2.   selection tool      : for selecting points, edges, triangles from the objects in the 
 *                            3D scene
 * 3.   sphere tool         : for using the scanner surface alignment tool, see also 
 *                            AlignmentTool.java
 *
 * =========================================================================================== 
 */
public class SelectionButtonPanel extends JPanel {


  // sets default sizes for GUI
        private final  Dimension iconButtonSize  = new Dimension ( 36, 32);
        /**
         * Size of the small radio button that sits beside the selection dropdown and carries no
         * icon.
         */
        private final  Dimension radioButtonSize = new Dimension ( 16, 16);
 
        /**
         * Holds only the selection and transform radio buttons, so those two are mutually
         * exclusive; the sphere button stays outside the group and toggles on its own.
         */
        ButtonGroup sButton = new ButtonGroup();
	
	Renderer canvas3D;
	
	int selectedPatchIndex = 0;
	
	// items for editing tool
	AlignmentTool        sphereTool = null;
	FancyParamDialog         dialog = null;

	// GUI items
	JRadioButton transSelectionButton = null; 
	JRadioButton selectionButton = null; 
	JRadioButton sphereSelectionButton = null; 
	JComboBox selectionButtonDropdown = null;
	JCheckBox selectionMode = null;
	
	/**
	 * Indexed by the dropdown's Integer items 0..6; initializeGUI replaces this array, and the
	 * order must match the switch in RectDropdownAction.
	 */
	Icon[] icons = new Icon[7];
    /**
     * Combo items are the boxed indices 0..6 rather than labels; ComboBoxRenderer turns each value
     * into its icon.
     */
    Integer[] intArray = new Integer[7];
	
	RectDropdownAction rectdropAction;
	
	// adapters
	MouseTransformAdapter       mouseTransformAdapter      = null;
	MouseBoxSelectionAdapter    boxSelectionMouseAdapter   = null;
	MouseLassoSelectionAdapter  lassoSelectionMouseAdapter = null;
	MousePointSelectionAdapter  pointSelectionMouseAdapter = null;
	MouseLineSelectionAdapter   lineSelectionMouseAdapter = null;
	MousePolygonSelectionAdapter polygonSelectionMouseAdapter = null;

	/**
	 * True while the Patch Selection checkbox is clear. It is only copied into the box and lasso
	 * adapters when their action fires, so toggling the checkbox changes nothing until a selection
	 * tool is chosen again.
	 */
	boolean selectParent = true;

	//****************************************************************************************************
	//
	// C O N S T R U C T O R
	//
	//****************************************************************************************************
	public SelectionButtonPanel(Renderer renderer) {
	    
	    // save the renderer
		canvas3D = renderer;
		
		// initialize GUI
		initializeGUI();
		// Runs TransformIconAction before the selection adapters exist; that is fine because
		// removeSphereTool returns at once while sphereTool is null, and only the transform
		// adapter is needed here.
		transSelectionButton.doClick();
		
		// make mouse adapters
		boxSelectionMouseAdapter   = new MouseBoxSelectionAdapter(renderer.getObjShapes(), canvas3D);
		lassoSelectionMouseAdapter = new MouseLassoSelectionAdapter(renderer.getObjShapes(), canvas3D);
		pointSelectionMouseAdapter = new MousePointSelectionAdapter(renderer.getObjShapes(), canvas3D);
		lineSelectionMouseAdapter = new MouseLineSelectionAdapter(renderer.getObjShapes(), canvas3D);
		polygonSelectionMouseAdapter = new MousePolygonSelectionAdapter(renderer.getObjShapes(), canvas3D);
	}
	
	//****************************************************************************************************
	public void initializeGUI() {
        
        // Icons are loaded from the classpath under /resources/icons; each button gets a normal
        // icon and a separate icon shown while selected.
        URL transurl = getClass().getResource("/resources/icons/transform.png");
        ImageIcon transIcon = new ImageIcon( transurl);
        URL transSelurl = getClass().getResource("/resources/icons/transformsel.png");
        ImageIcon transSelIcon = new ImageIcon( transSelurl);

        transSelectionButton =        new JRadioButton( transIcon );
        transSelectionButton.setPreferredSize( iconButtonSize );
        transSelectionButton.setSelectedIcon( transSelIcon );
        transSelectionButton.setActionCommand( "transform" );
        TransformIconAction transformAction = new TransformIconAction();
        transSelectionButton.addActionListener( transformAction );
        add(transSelectionButton);
		
        
		// Drop-down selection call-back
        
        URL recturl = getClass().getResource("/resources/icons/rectvis.png");
        ImageIcon rectIcon = new ImageIcon( recturl);
        URL rectSelurl = getClass().getResource("/resources/icons/rectthr.png");
        ImageIcon rectSelIcon = new ImageIcon( rectSelurl);
        
        URL freeformurl = getClass().getResource("/resources/icons/freeformvis.png");
        ImageIcon freeformIcon = new ImageIcon( freeformurl);
        URL freeformSelurl = getClass().getResource("/resources/icons/freeformthr.png");
        ImageIcon freeformSelIcon = new ImageIcon( freeformSelurl);
        
        URL pointurl = getClass().getResource("/resources/icons/pt.png");
        ImageIcon ptIcon = new ImageIcon( pointurl);
        
        URL edgeurl = getClass().getResource("/resources/icons/ed.png");
        ImageIcon edIcon = new ImageIcon( edgeurl);
        
        URL triurl = getClass().getResource("/resources/icons/tr.png");
        ImageIcon trIcon = new ImageIcon( triurl);
        
        
        // Slot order defines the meaning of each dropdown index: 0/1 rectangle visible/through,
        // 2/3 freeform visible/through, 4 point, 5 edge, 6 triangle.
        icons = new Icon[7];

        icons[0] = rectIcon;
        icons[1] = rectSelIcon;
        icons[2] = freeformIcon;
        icons[3] = freeformSelIcon;
        icons[4] = ptIcon;
        icons[5] = edIcon;
        icons[6] = trIcon;

        
        // The bound 7 must stay equal to the length of both icons and intArray.
        for(int i = 0; i < 7; i++){
        	intArray[i] = new Integer(i);
        }
        selectionButton = new JRadioButton();
        selectionButtonDropdown = new JComboBox(intArray);
        selectionButton.setPreferredSize( radioButtonSize );
        
        ComboBoxRenderer render = new ComboBoxRenderer();
        render.setPreferredSize(new Dimension(32,32));
        selectionButtonDropdown.setRenderer(render);

        // Shows all seven tool icons without a scroll bar.
        selectionButtonDropdown.setMaximumRowCount(icons.length);
       
        selectionButtonDropdown.setToolTipText("Selecion tool");
        
        rectdropAction = new RectDropdownAction();
        selectionButtonDropdown.addActionListener(rectdropAction); 
        // Clicking the radio button replays the dropdown's current index. The event source is
        // rewritten to the combo box because RectDropdownAction casts the source to JComboBox; by
        // the time this runs the radio button is already selected, so the guard in
        // RectDropdownAction passes.
        selectionButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		e.setSource(selectionButtonDropdown);
        		rectdropAction.actionPerformed(e);
        	}
        });
        
        add( selectionButton );
        add( selectionButtonDropdown );
               
        URL sphereurl = getClass().getResource("/resources/icons/sphere.png");
        ImageIcon sphereIcon = new ImageIcon( sphereurl);
        URL sphereSelurl = getClass().getResource("/resources/icons/sphereSel.png");
        ImageIcon sphereSelIcon = new ImageIcon( sphereSelurl);
        
        sphereSelectionButton =       new JRadioButton( sphereIcon );
        sphereSelectionButton.setPreferredSize( iconButtonSize );
        sphereSelectionButton.setSelectedIcon( sphereSelIcon );
        sphereSelectionButton.setActionCommand( "sphere" );
        
        SphereIconAction sphereAction  = new SphereIconAction();
        sphereSelectionButton.addActionListener( sphereAction );
        add( sphereSelectionButton );

        // The sphere button is not added here, so turning it on does not clear the other two
        // buttons through the group.
        sButton.add(selectionButton);
        sButton.add(transSelectionButton);
        
        selectionMode = new JCheckBox("Patch Selection");
        // Only flips selectParent: a checked box means patch selection, so parent selection is
        // turned off.
        selectionMode.addItemListener(new ItemListener(){
        	public void itemStateChanged(ItemEvent e){
        		try{
        			if (e.getStateChange() == ItemEvent.SELECTED){
        				selectParent = false;
        			}
        			if (e.getStateChange() == ItemEvent.DESELECTED){
        				selectParent = true;
        			}
        				
        		} catch(Exception exception){
        			System.out.println(exception);
        		}
        	}
        });
        
        
        add(selectionMode);
	}

	/**
	 * Returns null whenever the sphere button is off, even though the tool object is kept after
	 * its first creation.
	 */
	public AlignmentTool getSphereTool() {
	    if(sphereSelectionButton.isSelected()) return sphereTool;
		else return null;
	}
	
	// selects one of the tools
	public void chooseTransformButton(){transSelectionButton.doClick();}
	/**
	 * doClick fires the button's listeners exactly as a user click would, including
	 * removeSphereTool.
	 */
	public void chooseSelectionButton(){selectionButton.doClick();}
	public void chooseSphereSelectionButton(){sphereSelectionButton.doClick();}
	public void clickPatchSelectionMode(){selectionMode.doClick();}
	public boolean isPatchSelectionMode(){boolean mode = selectionMode.isSelected(); return mode;}

	/**
	 * Adds the surface alignment tool in front of the current camera view and shows its dialog
	 */
	void addSphereTool() {
	    
	    // make the tool once
	    if(sphereTool == null) {
	        
	        View theView = canvas3D.getVirtualUniverse().getView();
	    
    		// Branch performs no action; the array is local and discarded.
    		if (selectedPatchIndex == 0) {
    			int[] emptyIdxs = {-1, -2};
    			// NOT USED CURRENTLY
    		}
    		
    		// make the tool
    		sphereTool = new AlignmentTool( canvas3D, theView, canvas3D.getGlobalBounds());
    		
    		// let the user set the selection size
    		dialog = new FancyParamDialog( "Surface Alignment", null, null, "OK", new Dimension( 200, 100));
    		// addGUIElements reads element 0 of this vector, so the Parameter must stay first.
    		Vector paramv = new Vector();
    		paramv.addElement(new Parameter( "Selection Size : ", FancyParamJPanel.FLOAT_NUMERIC_W_SCROLLBAR));
    		this.addGUIElements( this.dialog, paramv);
    		// Tool and dialog are made together here, so whenever sphereTool is non-null the
    		// dialog is non-null too, which removeSphereTool relies on.
    		dialog.enableKeyListeners();
	    }
		
		// create surrogate file
		String file = "(editor interface objects)";
		String dir = "(no directory or file)";
		// construct the SceneFile for putting into the branch node
		SceneFile newfile = new SceneFile( 11111, dir, file);
		BranchGroup parentNode = this.sphereTool.getToolBranchGroup();
		parentNode.setUserData( newfile );

	    // get the main branch group for the tool
	    BranchGroup sphereToolBG = sphereTool.getToolBranchGroup();
		
        // put the tool into the virtual universe
		canvas3D.addChild( sphereToolBG, canvas3D.objRoot);
        
        // place the tool in front of the current camera
        Point3d boundingBoxMidpoint = new Point3d();
		// One-element arrays are passed because getObjectScaleAndPosition works on arrays of
		// branch groups; only the returned largest dimension is used below.
		Point3d[] positions = new Point3d[1];
		positions[ 0] = new Point3d();
		BranchGroup[] bgs = new BranchGroup[1];
		bgs[ 0] = sphereToolBG;
		double maxDimension = Renderer.getObjectScaleAndPosition( bgs, 
		                                positions, boundingBoxMidpoint);
        // The camera pose is read from the TransformGroup that directly parents the view platform;
        // the cast assumes that parent is a TransformGroup.
        TransformGroup viewTG = (TransformGroup)canvas3D.getVirtualUniverse().getView().
                getViewPlatform().getParent();  
		Transform3D cameraPosTransform = new Transform3D();
		viewTG.getTransform( cameraPosTransform);
		double FOV = canvas3D.getVirtualUniverse().getView().getFieldOfView(); // in radians, 
		                                                                        // perpendicular field of view!
        Vector3f cameraPos = new Vector3f();
        cameraPosTransform.get( cameraPos);
        // The object is placed far enough for it to fit the view. Example: maxDimension 1.4 and a
        // FOV of π/4 (tan = 1) give distance 2, and the next lines move the camera position by
        // viewingDir × 4.8.
        double distance = (maxDimension / .7) / Math.tan(FOV); // use approximate distance
        Vector3f viewingDir = getMouseTransformAdapter().getViewDirection();
        // Mouse movement is scaled to the tool's size, e.g. 1.4 / 500 = 0.0028 per step.
        getMouseTransformAdapter().setMoveSensitivity( maxDimension/500.0);
        viewingDir.scale( (float)(distance * 2.4f));
        cameraPos.add( viewingDir);
		Transform3D toolTransform = new Transform3D();
		toolTransform.setTranslation( cameraPos);
		Group toolG = sphereToolBG;
		// Climbs from the tool's branch group to its nearest TransformGroup ancestor; the loop
		// starts at the parent, so the branch group itself is never tested.
		do{
    		toolG = (Group)toolG.getParent();
		} while (toolG != null && (!(toolG instanceof TransformGroup)));
		// If no TransformGroup ancestor exists, no placement is applied and the tool keeps its own
		// transform.
		if (toolG != null) {
			((TransformGroup) toolG).setTransform( toolTransform);
			sphereTool.setToolTransform( new Transform3D());
		}
        
		// The tool is registered as a behavior each time it is added; removeSphereTool undoes this
		// by class name.
		canvas3D.addBehavior(sphereTool);
		
        // update GUI to make it consistent with the tool being added
		RendererApplication frame = canvas3D.getRendererApplication();
		// The tree pane refresh happens after the tool is attached, so the new branch shows up in
		// it; the selection object is only added when the frame is a RenderFrame.
		frame.updateTreePane();	
		if (frame instanceof RenderFrame){
		    RenderFrame canvasFrame = (RenderFrame)frame;
    		sphereTool.addSelectionObject();
    		canvasFrame.getEditingUI();
		}
		// let the user set the selection size in a dialog
		dialog.display();
	}
	
	/**
	 * Detach tool from scene graph
	 */
	void removeSphereTool() {
        // With no tool ever made there is nothing to detach, and the dialog does not exist yet, so
        // returning here also avoids closing a null dialog.
        if(sphereTool==null) return; // nothing to remove
	
		// detach from universe
		Group toolGroup = sphereTool.getToolBranchGroup();
		// Walks up from the tool's branch group to the first BranchGroup ancestor and detaches it,
		// then detaches the tool's own group; if no such ancestor is found, nothing is detached.
		Node parentNode = null;
		do {
		    parentNode = toolGroup.getParent();
		    if(parentNode instanceof Group) toolGroup = (Group)parentNode;
		    
		} while(!(parentNode instanceof BranchGroup) && parentNode != null);
		if(parentNode != null){
		    ((BranchGroup)parentNode).detach(); // detach the tool from the scene graph
		    toolGroup = sphereTool.getToolBranchGroup();
		    ((BranchGroup)toolGroup).detach(); // detach the tool's own branch group as well
		}
		
		// force GUI into correspondence
        RendererApplication frame = canvas3D.getRendererApplication();
        // Unlike addSphereTool, the tree pane is refreshed here only for a RenderFrame.
        if(frame instanceof RenderFrame){
            RenderFrame canvasFrame = (RenderFrame)frame;
            canvasFrame.updateTreePane();
        }
		
		// detach the behavior object
		canvas3D.removeAllBehaviors( "AlignmentTool");
		// The dialog is closed even when the tool was never attached in this session, since it was
		// created together with the tool.
		dialog.close();
		// setSelected does not fire action events, so clearing the button here does not call
		// SphereIconAction again.
		if(sphereSelectionButton.isSelected()) sphereSelectionButton.setSelected( false);
	}
	
    /**
     * The new adapter takes effect at once only in transform mode; otherwise it is used the next
     * time the transform button is pressed.
     */
    public void setMouseTransformAdapter(MouseTransformAdapter mta){
        this.mouseTransformAdapter = mta;
        if( transSelectionButton.isSelected())  // if currently selected
            canvas3D.setMouseInputAdapter( mouseTransformAdapter);
    }
    public MouseTransformAdapter getMouseTransformAdapter(){
        return mouseTransformAdapter;
    }
	
	//****************************************************************************************************
	// CALL-Back Functions For Button Push
	//****************************************************************************************************
		
	//  ---- ---- --------------------------- ---- ---- ---- ---- ---- ---- ---- ---- ---- ---- 
	//  	 transformation and selection
	//  ---- ---- --------------------------- ---- ---- ---- ---- ---- ---- ---- ---- ---- ----
    public class TransformIconAction implements ActionListener {
    	/**
    	 * Clears any alignment tool, then makes the transform adapter on first use and reuses it
    	 * afterwards, keeping any adapter set through setMouseTransformAdapter.
    	 */
    	public void actionPerformed( ActionEvent e) {
            // if transformation button is pressed remove sphere
    	    removeSphereTool();
    	    if(mouseTransformAdapter == null){
    	        mouseTransformAdapter = new MouseTransformAdapter( canvas3D);
    	    }
            canvas3D.setMouseInputAdapter( mouseTransformAdapter);
		}
	
    } 
	
    //****************************************************************************************************
	// Area selection 
    //****************************************************************************************************
    class AreaSelectAction {
    	/**
    	 * Each action instance keeps its own flag; RectDropdownAction sets it before every call,
    	 * so its value between calls does not matter.
    	 */
    	boolean selectThrough = false; 
	
    	public void setSelectThrough( boolean value) 
    		{ selectThrough = value; }
    	// parent class for the area selection actions
    } 
		
	/**
	 * Shared fields selectThrough and selectParent are pushed into the box adapter before it is
	 * installed, so both reflect their values at click time.
	 */
	class RectangleIconAction extends AreaSelectAction implements ActionListener {
		public void actionPerformed( ActionEvent e) {
		    removeSphereTool();
			// adds the area selection mouse adapter to the main frame
			boxSelectionMouseAdapter.setSelectThrough( selectThrough);
		    // Point, edge and triangle adapters never receive selectParent; only the box and lasso
		    // adapters read it.
		    boxSelectionMouseAdapter.setSelectParent(selectParent);
			canvas3D.setMouseInputAdapter( boxSelectionMouseAdapter);
		}
	}
	
	class LassoIconAction extends AreaSelectAction implements ActionListener {
		public void actionPerformed( ActionEvent e) {
		    removeSphereTool();
			// adds the lasso mouse adapter to the main frame
			lassoSelectionMouseAdapter.setSelectThrough( selectThrough);
		    lassoSelectionMouseAdapter.setSelectParent(selectParent);
			canvas3D.setMouseInputAdapter( lassoSelectionMouseAdapter);
		}
	}
	
	/**
	 * Point, line and polygon actions have no select-through option; each just clears the
	 * alignment tool and installs its adapter.
	 */
	class PointSelectIconAction implements ActionListener {
		public void actionPerformed( ActionEvent e) {
		    removeSphereTool();
			// adds the point select mouse adapter to the main frame
			canvas3D.setMouseInputAdapter( pointSelectionMouseAdapter);
		}
	}
	
	class LineSelectIconAction implements ActionListener {
		public void actionPerformed( ActionEvent e) {
		    removeSphereTool();
			// adds the line select mouse adapter to the main frame
			canvas3D.setMouseInputAdapter( lineSelectionMouseAdapter);
		}
	}
	
	class PolygonSelectIconAction implements ActionListener {
		public void actionPerformed( ActionEvent e) {
		    removeSphereTool();
			// adds the surface select mouse adapter to the main frame
			canvas3D.setMouseInputAdapter( polygonSelectionMouseAdapter);
		}
	}
	
	/**
	 * Maps a dropdown index to one of five area or element actions; the rectangle and lasso
	 * actions each serve two indices with different selectThrough values.
	 */
	public class RectDropdownAction implements ActionListener {
		
		RectangleIconAction rectAction;
		LassoIconAction lassoAction;
		PointSelectIconAction pointAction;
		LineSelectIconAction lineAction;
		PolygonSelectIconAction polygonAction;
		
		/**
		 * One instance per action is kept and reused for the life of the panel.
		 */
		RectDropdownAction(){
			lassoAction = new LassoIconAction();
			rectAction = new RectangleIconAction();
			pointAction = new PointSelectIconAction();
			lineAction = new LineSelectIconAction();
			polygonAction = new PolygonSelectIconAction();
			
		}
		public void actionPerformed( ActionEvent e) {
    	    // The source must be a JComboBox; the selection radio button's listener rewrites the
    	    // source so this cast holds for both paths.
    	    JComboBox dropdown = (JComboBox) e.getSource();
    	    int idx = dropdown.getSelectedIndex();
    	    
    	    // Choosing from the dropdown while transform or sphere mode is active only changes the
    	    // shown icon; the tool is applied once the selection radio button is pressed.
    	    if(!selectionButton.isSelected())
    	    	return;
    	    
    	    
    	    // Even indices 0 and 2 select visible surfaces only, odd indices 1 and 3 select
    	    // through the object; index 4 onward picks element types.
    	    switch(idx)
    	    {
    	    case 0:
    	    	System.out.println("rectangle visible selection!");
    	    	rectAction.setSelectThrough(false);
    	    	rectAction.actionPerformed(e);
    	    	break;
    	    case 1:
    	    	System.out.println("rectangle through selection!");
    	    	rectAction.setSelectThrough(true);
    	    	rectAction.actionPerformed(e);
    	    	break;
    	    case 2:
    	    	System.out.println("lasso visible selection!");
    	    	lassoAction.setSelectThrough(false);
    	    	lassoAction.actionPerformed(e);
    	    	break;
    	    case 3:
    	    	System.out.println("lasso through selection!");
    	    	lassoAction.setSelectThrough(true);
    	    	lassoAction.actionPerformed(e);
    	    	break;
    	    case 4:
    	    	System.out.println("point selection!");
    	    	pointAction.actionPerformed(e);
    	    	break;
    	    case 5:
    	    	System.out.println("edge selection!");
    	    	lineAction.actionPerformed(e);
    	    	break;
    	    case 6:
    	    	System.out.println("triangle selection!");
    	    	polygonAction.actionPerformed(e);
    	    	break;
    	     // getSelectedIndex returns -1 when the combo has no selection, which lands here.
    	     default:
    	    	System.err.println("ERROR -- Selection event not possible!");
    	    }
		}
		}
	
	//****************************************************************************************************
	// Surface Alignment Tool
	//****************************************************************************************************
	public class SphereIconAction implements ActionListener {
        
    	/**
    	 * The sphere button is outside the button group, so a second click clears it and removes
    	 * the tool instead of adding another one.
    	 */
    	public void actionPerformed( ActionEvent e) {
    	    
    	    // grab the button that was pressed
    		JRadioButton   sButton = (JRadioButton)e.getSource();
    	    
    	    // if sphere button is pressed activate surface alignment interaction
    	    if(sButton.isSelected()) addSphereTool();
    	    else removeSphereTool();
	}
	
    } // end of SphereIconAction class 

	//****************************************************************************************************
	// Editing Tool Event Behaviors
	//****************************************************************************************************
    private void addEditingEventListeners() {
       	sphereTool.removeAllListeners();
       	sphereTool.addListener( new EditingToolListener() {
    		public void editingToolEvent( EditingToolEvent e) {
    			if ( e.hasEventType( EditingToolEvent.STROKING) ) {
    			}
    		}
    	});
	}
	
	/**Add UI elements to the GUI panel: a float scrollbar that rescales the
	 * selection bounds of the sphere tool.
	*/
    public void addGUIElements(FancyParamJPanel panel, Vector paramv){
        // Makes a float scrollbar whose changes rescale the alignment tool's selection bounds; the
        // listener reads sphereTool at event time, which is already set since the dialog is
        // created after the tool.
        AdjustmentListener floatscrollbar_callback;	
        float[] floatscrollbar_params;

	    // float  floatscrollbar_params
	    floatscrollbar_params = new float[]{0.0f, 0.5f, 1.0f, 0.0f};
        floatscrollbar_callback = new AdjustmentListener() {
            public void adjustmentValueChanged( AdjustmentEvent e) {
                // The cast relies on addFloatNumericScrollbar attaching this listener to a
                // floatJScrollBar.
                floatJScrollBar adjustable = (floatJScrollBar )e.getAdjustable();
                sphereTool.rescaleSelectionBounds(
                        (new Float(adjustable.getFloatValue())) );
                }
            };
		panel.addFloatNumericScrollbar( floatscrollbar_params, 
		        floatscrollbar_callback, (Parameter)paramv.elementAt( 0));
    }
    
    /**
     * The dropdown shows icons rather than numbers: this single label is reused for every cell,
     * setting its icon and colours from the Integer index.
     */
    class ComboBoxRenderer extends JLabel implements ListCellRenderer {

        public ComboBoxRenderer() {
        	
            setOpaque(true);
            setHorizontalAlignment(CENTER);
            setVerticalAlignment(CENTER);
            
        }

        /*
         * This method finds the icon and tool tip corresponding
         * to the selected value and returns the label, set up
         * to display the icon.
         */
        public Component getListCellRendererComponent(
                                           JList list,
                                           Object value,
                                           int index,
                                           boolean isSelected,
                                           boolean cellHasFocus) {
        	
        	int selectedIndex;
        	// A null value, as when the combo has no item to show, falls back to the first icon.
        	if(value != null)
        		selectedIndex = ((Integer)value).intValue();
        	else
        		selectedIndex = 0;

            if (isSelected)
            {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else{
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            Icon icon = icons[selectedIndex];            
            setIcon(icon);
    		// Tool tips change only for the highlighted cell; because the same label is reused,
    		// other cells keep whatever tip was last set.
    		if(isSelected && selectedIndex == 0) setToolTipText("Rectangle Visiable Selection");
    		if(isSelected && selectedIndex == 1) setToolTipText("Rectangle Through Selection");
    		if(isSelected && selectedIndex == 2) setToolTipText("Lasso Visiable Selection");
    		if(isSelected && selectedIndex == 3) setToolTipText("Lasso Through Selection");
    		if(isSelected && selectedIndex == 4) setToolTipText("Point Selection");
    		if(isSelected && selectedIndex == 5) setToolTipText("Edge Selection");
    		if(isSelected && selectedIndex == 6) setToolTipText("Polygon Selection");
            // The font is copied from the list only when an icon was found for the index.
            if (icon != null) {
                setFont(list.getFont());
            }
            return this;
        }
    }

}  // class SelectionButtonPanel
