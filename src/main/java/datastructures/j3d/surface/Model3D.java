package datastructures.j3d.surface;

import alignment.AlignmentInterface;

import app.Renderer;

import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;

import datastructures.SceneShape;

import graph.DefaultMeshGraph;
import graph.GraphNode;
import graph.MeshGraph;

import gui.j3d.MouseBoxSelectionAdapter;
import gui.j3d.MouseLassoSelectionAdapter;
import gui.j3d.MouseLineSelectionAdapter;
import gui.j3d.MousePointSelectionAdapter;
import gui.j3d.MousePolygonSelectionAdapter;
import gui.j3d.MouseSelectionAdapter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import mrf.j3d.Java3DMarkovRandomField;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * Data structure storing 3D models within the reCAPTURE system. Includes both
 * dynamic geometries as well as patch collections and flags that represent the
 * state of the data set within the system.
 */

public class Model3D implements ChangeListener, Serializable{
    static final long serialVersionUID = -1442355608570115124L;
    
    //the filename of the model
    public String filename;  

    //the index of the dataset data for this model
    public int datasetIndex = -1;

    //transformation information
    private TransformGroup TG;  
    private BranchGroup BG;  

    // put dynamic geometry of meshes and mrf in dynamicGeometries 
    public ArrayList dynamicGeometries = new ArrayList();

    //the permanent selected patches; one model can have 
    //multiple patches and one patch can be made up of several
    //groups of adjacent sites
    protected Hashtable selectedPatches = new Hashtable();
    
    //color change for subpatches
    private Color3f selectionColorChange = null;
    
    //the number of patches for this model
    private int numPatch = 0;   
       
    //the active patch
    private int activePatchIndex = -1;  
       
    //indicates active model or not 
    public boolean active = false;  

    //indicates that the model is locked and cannot be edited
    public boolean locked = false;  

    //default shapeColor
    private Color3f shapeColor = new Color3f(0.45f, 0.50f, 0.50f);
    
    //colors array
    private Color3f[] colorArray = null;
        
    //picked points
    ArrayList pickedPoints = new ArrayList();
    //picked lines
    ArrayList<Point3d[]> pickedLines = new ArrayList<Point3d[]>();
    //picked polygons
    ArrayList<Point3d[]> pickedPolygons = new ArrayList<Point3d[]>();
    
    /**
     *  variables used in Swing, observer design pattern
     */
    
    //ChangeEvent to signal change in Model3D active flag
    private ChangeEvent ce = new ChangeEvent(this);
    //maintain list of listeners
    private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public Model3D( int datasetIndex, TransformGroup TG, BranchGroup BG ) {
    	this.datasetIndex = datasetIndex;
        this.TG = TG;
        this.BG = BG;
        
        //check for texture mapping to change selection color change and 
        //managed texture geometry  in this class
        Shape3D shape = (Shape3D) BG.getChild(0);
        Appearance ap = shape.getAppearance();
        if(ap.getTexture() != null)
        	selectionColorChange = new Color3f(0.15f, 0.15f, 0.15f);
    }
    
    public Model3D( TransformGroup TG, BranchGroup BG ) {
        this.TG = TG;
        this.BG = BG;
        
        //check for texture mapping to change selection color change and 
        //managed texture geometry  in this class
        Shape3D shape = (Shape3D) BG.getChild(0);
        Appearance ap = shape.getAppearance();
        if(ap.getTexture() != null)
        	selectionColorChange = new Color3f(0.15f, 0.15f, 0.15f);
    }
    // sets the shape color explicitly
    public Model3D( Color3f shapeColor, TransformGroup TG, BranchGroup BG ) {
    	this.TG = TG;
        this.BG = BG;
        this.shapeColor = shapeColor;	
        
        //check for texture mapping to change selection color change and 
        //managed texture geometry  in this class
        Shape3D shape = (Shape3D) BG.getChild(0);
        Appearance ap = shape.getAppearance();
        if(ap.getTexture() != null)
        	selectionColorChange = new Color3f(0.15f, 0.15f, 0.15f);
    }
    
    
    /******************************
     * Observer pattern functions *
     ******************************/
    
    
    /**
     * add a ChangeListener to the listener list
     * @param l	a ChangeListener that wants to be notified/update 
     * 			when the active state change
     */
    public void addListener(ChangeListener l){
    	listeners.add(l);
    }

    /**
     * remove a ChangeListener from the listener list
     * @param l	a ChangeListener that is currently on the listener list
     */
    public void removeListener(ChangeListener l){
    	listeners.remove(l);
    }
    
    /**
     * fires/sends the change event to notify listeners
     */
    public void fireChangeEvent(){
    	if(listeners != null){
    		// Copying to an array first lets a listener add or remove listeners while the event is
    		// being delivered without breaking the iteration.
    		ChangeListener[] listener = listeners.toArray(new ChangeListener[listeners.size()] );
    		for(int i = 0;i<listener.length;i++){
    			if(listener[i] != null)
    				listener[i].stateChanged(ce);
    		}		
    	}
    }	
	
	@Override
	public void stateChanged(ChangeEvent e) {
		if(active){
			Object obj = e.getSource();					 
			// Always true, so point picks store the exact ray intersection and the closest mesh
			// vertex branch never runs.
			boolean exactIntersection = true;
			if( obj instanceof MousePolygonSelectionAdapter ){
				MousePolygonSelectionAdapter polygonSelection =(MousePolygonSelectionAdapter)obj;
				BranchGroup selectedBG = polygonSelection.getSelectedBranchGroup();
				if (BG==selectedBG) {
					System.out.println("Found point selection on model having "+polygonSelection.getSelectedIndices().size()+" indices");  
					IndexedGeometryArray igeom = polygonSelection.getSelectedGeometry();
					Point3d coordinates[] = new Point3d[ igeom.getVertexCount() ];
					for (int i=0; i<coordinates.length; i++) coordinates[i] = new Point3d();
					Java3DGeometryUtils.universalGetCoordinates( coordinates, igeom );
					
					int numVerts = polygonSelection.getSelectedIndices().size();
					Point3d polygonPts[] = new Point3d[numVerts];
					for (int i=0; i<numVerts; i++) polygonPts[i] = new Point3d();
					int offset = 0;
					Iterator indexIter = polygonSelection.getSelectedIndices().iterator();
					while ( indexIter.hasNext() ) {
						Integer indexInt = (Integer) indexIter.next();
						polygonPts[offset++].set( coordinates[indexInt.intValue()] );
					}
					pickedPolygons.add( polygonPts );
					showPolygonSelectionAsShape3D( selectedBG ); 
				}				
			} else if ( obj instanceof MouseLineSelectionAdapter ){
				MouseLineSelectionAdapter lineSelection =(MouseLineSelectionAdapter)obj;
				BranchGroup selectedBG = lineSelection.getSelectedBranchGroup();
				if (BG==selectedBG) {
					System.out.println("Found point selection on model having "+lineSelection.getSelectedIndices().size()+" indices");  
					IndexedGeometryArray igeom = lineSelection.getSelectedGeometry();
					Point3d coordinates[] = new Point3d[ igeom.getVertexCount() ];
					for (int i=0; i<coordinates.length; i++) coordinates[i] = new Point3d();
					Java3DGeometryUtils.universalGetCoordinates( coordinates, igeom );
					
					// Exactly two endpoints are stored; a line selection with more than two
					// indices overflows this array and throws ArrayIndexOutOfBoundsException.
					Point3d lineEndPts[] = new Point3d[2];
					lineEndPts[0] = new Point3d();
					lineEndPts[1] = new Point3d();
					int offset = 0;
					Iterator indexIter = lineSelection.getSelectedIndices().iterator();
					while ( indexIter.hasNext() ) {
						Integer indexInt = (Integer) indexIter.next();
						lineEndPts[offset++].set( coordinates[indexInt.intValue()] );
					}
					pickedLines.add( lineEndPts );
					showEdgeSelectionAsShape3D( selectedBG ); 
				}				
			} else if ( obj instanceof MousePointSelectionAdapter ){
				MousePointSelectionAdapter ptSelection =(MousePointSelectionAdapter)obj;
				BranchGroup selectedBG = ptSelection.getSelectedBranchGroup();
				if (BG==selectedBG) {
					System.out.println("Found point selection on model having "+ptSelection.getSelectedIndices().size()+" indices");  
					// get the picked point or its nearest neighbor
					Point3d surfPt = null;
					if (exactIntersection) {
						surfPt = ptSelection.getIntersectionPoint();
					} else {
						surfPt = ptSelection.getClosestMeshVertex();
					}
					
					Point3f surfpt3f  = new Point3f((float)surfPt.x, (float)surfPt.y, (float)surfPt.z);
					pickedPoints.add( surfpt3f );
					showPointSelectionAsShape3D( selectedBG ); 
				}				
			}
			
			
			if( obj instanceof MouseBoxSelectionAdapter || obj instanceof MouseLassoSelectionAdapter ){
			     MouseSelectionAdapter mselectionListener = (MouseSelectionAdapter)obj;
			     if(BG == mselectionListener.getSelectedBranchGroup()) {
			    	 Vector<Shape3D> shapeVector = 
			    		 Renderer.saveGroup(mselectionListener.getSelectedBranchGroup());
			    	 int geomIndex = shapeVector.indexOf(mselectionListener.getSelectedShape());
			    	 
			    	 System.out.println("Found area selection on model having "+mselectionListener.getSelectedIndices().size()+" indices");
			    	 // Area selection with no active patch creates one first so the merge has a
			    	 // target; the listeners are told because the patch count changed.
			    	 if(activePatchIndex==-1){
		    			addEmptyPatch();
		    			fireChangeEvent();
			    	 }	
	    			 // geomIndex is the shape's position in the list from Renderer.saveGroup, and
	    			 // it is used as an index into dynamicGeometries, so both lists must be in the
	    			 // same order. A shape that is not found gives -1, which dynamicGeometries.get
	    			 // would reject.
	    			 mergeSelectionPatch( geomIndex, activePatchIndex, mselectionListener.getSelectedIndices(), selectionColorChange );			    		  
			     }	     
			 }		    
			
		}	
	}
	
	public static BranchGroup findChildBranchGroupFromUserDataString( BranchGroup parentBG, String queryStr ) {
		boolean optVerbose = false;
		BranchGroup foundBG = null;
		if ( parentBG != null ) {
			Enumeration children = parentBG.getAllChildren();
			int childnum = 1;
			while ( children.hasMoreElements() ) {
				Node cnode = (Node) children.nextElement();
				String XStr = cnode.getClass().toString();
				if ( optVerbose ) System.out.println( "Child "+childnum++ +" "+ XStr);
				if ( cnode instanceof BranchGroup ) {
					// Every BranchGroup child must carry user data; a null user data throws
					// NullPointerException. If several children match, the last one wins.
					if (cnode.getUserData().toString().equals(queryStr)) {
						foundBG = (BranchGroup) cnode;
					}
					if (optVerbose) System.out.println("Found point branchgroup!");
				} 		
			}
		}
		return foundBG;
	}
	
	public void showPointSelectionAsShape3D( BranchGroup selectedBG ) {
		BranchGroup pointBg = findChildBranchGroupFromUserDataString( selectedBG, "Selected Points" );
		if (pointBg == null) {
			pointBg = new BranchGroup();
			pointBg.setUserData( new String("Selected Points") );
			Java3DUtils.setStandardPermissions(pointBg);
			pointBg.clearCapability(BranchGroup.ENABLE_PICK_REPORTING);
			pointBg.setPickable(false);
		} 
		// Detaching before adding children, then re-adding to selectedBG below, lets the group be
		// changed even if it is live in the scene.
		pointBg.detach();
		
		Point3f pickedPt = (Point3f)pickedPoints.get(pickedPoints.size()-1);
		System.out.println("Added picked point "+pickedPt);
		Transform3D vertexTransform = new Transform3D();
		vertexTransform.setTranslation( new Vector3f(pickedPt) );
		TransformGroup newTg = new TransformGroup(vertexTransform);
		newTg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		// set shape on transform (how can I set the grid size on this sphere?)
		Point3d position = new Point3d();
		// Marker spheres are sized relative to the object's scale, 0.001 times that scale, so they
		// stay visible on models of any size.
		float sphereScale = (float)Renderer.getNoisyObjectScaleAndPosition(selectedBG, position); 
		Primitive sphere = new Sphere(0.001f*sphereScale, Primitive.GENERATE_NORMALS, 6);
		Appearance appearance = new Appearance();
		Color3f Ka = new Color3f( 0.0f, 0.0f, 0.0f );
		// The colour index cycles over 10 values from the child count, e.g. 3 existing markers
		// give (3+2)%10 = 5.
		Color3f Kd = AlignmentInterface.assignSherdColor3f((pointBg.numChildren()+2)%10);
		Color3f Ks = new Color3f(0,0,0);
		float Ns = 136.43f;
		Material m = new Material(Ka, new Color3f(), Kd, Ks, Ns);
		appearance.setMaterial(m);
		sphere.setAppearance(appearance);
		pointBg.addChild(newTg);
		newTg.addChild(sphere);			
		selectedBG.addChild(pointBg);
	}

	public void showEdgeSelectionAsShape3D( BranchGroup selectedBG ) {
		BranchGroup lineBg = findChildBranchGroupFromUserDataString( selectedBG, "Selected Lines" );
		if (lineBg == null) {
			lineBg = new BranchGroup();
			lineBg.setUserData( new String("Selected Lines") );
			Java3DUtils.setStandardPermissions(lineBg);
			lineBg.clearCapability(BranchGroup.ENABLE_PICK_REPORTING);
			lineBg.setPickable(false);
		} 
		lineBg.detach();
		
		Point3d pickedLinePts[] = pickedLines.get(pickedLines.size()-1);
		for (int ptIndex=0; ptIndex<pickedLinePts.length; ptIndex++) {
			Transform3D vertexTransform = new Transform3D();
			vertexTransform.setTranslation( new Vector3f(pickedLinePts[ptIndex]) );
			TransformGroup newTg = new TransformGroup(vertexTransform);
			newTg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			// set shape on transform - eventually a 3D line primitive would be even nicer
			Point3d position = new Point3d();
			float sphereScale = (float)Renderer.getNoisyObjectScaleAndPosition(selectedBG, position); 
			Primitive sphere = new Sphere(0.001f*sphereScale, Primitive.GENERATE_NORMALS, 6);
			Appearance appearance = new Appearance();
			Color3f Ka = new Color3f( 0.0f, 0.0f, 0.0f );
			Color3f Kd = AlignmentInterface.assignSherdColor3f((lineBg.numChildren()+2)%10);
			Color3f Ks = new Color3f(0,0,0);
			float Ns = 136.43f;
			Material m = new Material(Ka, new Color3f(), Kd, Ks, Ns);
			appearance.setMaterial(m);
			sphere.setAppearance(appearance);
			lineBg.addChild(newTg);
			newTg.addChild(sphere);			
		}
		selectedBG.addChild(lineBg);
	}
	
	public void showPolygonSelectionAsShape3D( BranchGroup selectedBG ) {
		// Polygon markers share the "Selected Lines" group with line markers, so both kinds are
		// found, coloured and counted together.
		BranchGroup polygonBg = findChildBranchGroupFromUserDataString( selectedBG, "Selected Lines" );
		if (polygonBg == null) {
			polygonBg = new BranchGroup();
			polygonBg.setUserData( new String("Selected Lines") );
			Java3DUtils.setStandardPermissions(polygonBg);
			polygonBg.clearCapability(BranchGroup.ENABLE_PICK_REPORTING);
			polygonBg.setPickable(false);
		} 
		polygonBg.detach();
		
		Point3d pickedPolygonPts[] = pickedPolygons.get(pickedPolygons.size()-1);
		for (int ptIndex=0; ptIndex<pickedPolygonPts.length; ptIndex++) {
			Transform3D vertexTransform = new Transform3D();
			vertexTransform.setTranslation( new Vector3f(pickedPolygonPts[ptIndex]) );
			TransformGroup newTg = new TransformGroup(vertexTransform);
			newTg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			// set shape on transform - eventually a 3D line primitive would be even nicer
			Point3d position = new Point3d();
			float sphereScale = (float)Renderer.getNoisyObjectScaleAndPosition(selectedBG, position); 
			Primitive sphere = new Sphere(0.001f*sphereScale, Primitive.GENERATE_NORMALS, 6);
			Appearance appearance = new Appearance();
			Color3f Ka = new Color3f( 0.0f, 0.0f, 0.0f );
			Color3f Kd = AlignmentInterface.assignSherdColor3f((polygonBg.numChildren()+2)%10);
			Color3f Ks = new Color3f(0,0,0);
			float Ns = 136.43f;
			Material m = new Material(Ka, new Color3f(), Kd, Ks, Ns);
			appearance.setMaterial(m);
			sphere.setAppearance(appearance);
			polygonBg.addChild(newTg);
			newTg.addChild(sphere);			
		}
		selectedBG.addChild(polygonBg);
	}
	
	/******************************
	/*Patch Section                 *
	/******************************/
    /**
     * Sets the specified patch for the model, which overrides any current patch
     * information. No color change is applied.
     * 
     * @param geometryIndex
     *            the geometry index
     * @param selectedPatchIndex
     * 			  the selected patch index
     * @param newSelectedPointIndices
     *            the set of selected vertex indices
     */
	public void setSelectionPatch(int geometryIndex, int selectedPatchIndex, HashSet<Integer> newSelectedPointIndices){
		setSelectionPatch(geometryIndex, selectedPatchIndex, newSelectedPointIndices, new Color3f());
	}
	
    /**
     * Sets the specified patch for the model, which overrides any current patch
     * information.
     * 
     * @param geometryIndex
     *            the geometry index
     * @param selectedPatchIndex
     * 			  the selected patch index
     * @param newSelectedPointIndices
     *            the set of selected vertex indices
     * @param colorChange
     *            the color change which the specified patch will have on the 
     *            original mesh colors.
     *            if colorChange is null, then the colors of the selected vertices are inverted
     */
	public void setSelectionPatch(int geometryIndex, int selectedPatchIndex, HashSet<Integer> newSelectedPointIndices, Color3f colorChange){

		// Patch keys are the string "patchIndex,geometryIndex", e.g. patch 2 on geometry 0 is
		// "2,0". Every lookup in this class builds the key in that order, so a key built as
		// "geom,patch" silently misses.
		String selectedPatchKey = new String(selectedPatchIndex+","+geometryIndex);
		HashSet<Integer> existingSelection = (HashSet<Integer>)(selectedPatches.get(selectedPatchKey));
		if (existingSelection==null) {
			System.out.println("Error: specified patch does not exist");
			return; 
		}
		// A null colorChange means inversion: the old set is inverted back here to restore its
		// colors, and the new set is inverted below.
		if(colorChange == null){
			changeSelectionColor(colorChange, geometryIndex, existingSelection);
		}
		else if(colorChange.x != 0.0f && colorChange.y != 0.0f && colorChange.z != 0.0f){
			Color3f cancleColor = new Color3f(colorChange);
			cancleColor.scale(-1.0f);
				
			changeSelectionColor(cancleColor, geometryIndex, existingSelection);
		}
		// The caller's set object itself becomes the stored patch; later edits to that set change
		// the patch too.
		selectedPatches.put(selectedPatchKey, newSelectedPointIndices);
		// Applied to the new set (inverted when colorChange is null), after it is stored; the
		// previous set for this key had its color restored above.
		changeSelectionColor(colorChange, geometryIndex, newSelectedPointIndices);
	}

	/**
     * Adds an empty patch to the set of selected patches and makes it the active patch
     */
	public int addEmptyPatch(){
		// Patch indices are dense, 0..numPatch-1; a new patch takes the next free index and gets
		// one empty set per geometry that exists now. Geometries added later have no entry for
		// this patch.
		int selectedPatchIndex = this.numPatch;
		for(int i = 0;i<getNumberOfGeometries();i++){
			HashSet<Integer> newSelectedPointIndices = new HashSet<Integer>();
			String selectedPatchKey = new String(selectedPatchIndex+","+i);
			selectedPatches.put(selectedPatchKey, newSelectedPointIndices);
		}
		activePatchIndex = numPatch;
		this.numPatch++;	
		return this.activePatchIndex;
	}
	
	/**
     * Merges and adds the additional points into the specified patch without changing colors.
     * 
     * @param geometryIndex
     *            the geometry index
     * @param selectedPatchIndex
     * 			  the selected patch index
     * @param newSelectedPointIndices
     *            the set of selected vertex indices
     */	
	public void mergeSelectionPatch(int geometryIndex, int selectedPatchIndex, HashSet<Integer> newSelectedPointIndices){
		Color3f noChange = new Color3f(0.0f,0.0f,0.0f);
		mergeSelectionPatch(geometryIndex,selectedPatchIndex, newSelectedPointIndices, noChange);
	}
	
	/**
     * Merges and adds the additional points into the specified patch.
     * 
     * @param geometryIndex
     *            the geometry index
     * @param selectedPatchIndex
     * 			  the selected patch index
     * @param newSelectedPointIndices
     *            the set of selected vertex indices
     * @param colorChange
     *            the color change which the specified patch will have on the 
     *            original mesh colors.
     *            if colorChange is null, then the colors of the new vertices are inverted
     */
	public void mergeSelectionPatch(int geometryIndex, int selectedPatchIndex, HashSet<Integer> newSelectedPointIndices, Color3f colorChange){
		// This only logs; the merge still goes ahead and numPatch is raised at the end to cover
		// selectedPatchIndex, so a merge into index 5 with numPatch 2 makes numPatch 6 while
		// patches 2 to 4 have no entries.
		if(selectedPatchIndex>=numPatch)
			System.out.println("Patch does not exist. Create new patch first.");
		
		MeshGraph dynGraph = null;
		IndexedGeometryArray byRefGeometry = null;
        DynamicIndexedGeometryArrayUpdater dynGeometryUpdater = null;
		float[] updateColors = null;
		if(geometryIndex<dynamicGeometries.size()) {
			Object dynObject = dynamicGeometries.get( geometryIndex );
			if ( dynObject instanceof Java3DMarkovRandomField ) {
				dynGraph = (MeshGraph) ((Java3DMarkovRandomField)dynObject).getSiteGenerator();
			}
			// An object that is neither a Markov random field nor a MeshGraph leaves dynGraph null
			// and the next line throws NullPointerException.
			if ( dynObject instanceof MeshGraph ) {
				dynGraph = (MeshGraph) dynObject;
			}

			DynamicIndexedGeometryArray dynShape = dynGraph.getGeometry();
			byRefGeometry = dynShape.getGeometry();

			String selectedPatchKey = new String(selectedPatchIndex+","+geometryIndex);
			HashSet<Integer> selectedPatch = (HashSet<Integer>)(selectedPatches.get(selectedPatchKey));
			dynGeometryUpdater = dynShape.getGeometryUpdater();
			// UPDATE_COLORS is the flag this class uses whenever it rewrites the color array before
			// updateData; the same flag is used in resetMeshColor, resetMeshColors and
			// changeSelectionColor.
			dynGeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;	
			updateColors = dynGeometryUpdater.updateColors;
						
			// First merge into a missing key stores the caller's set directly and colors all of it
			// through changeSelectionColor, which adds a color change even when some channel is
			// zero.
			if(selectedPatch == null){
				selectedPatch = newSelectedPointIndices;
				selectedPatches.put(selectedPatchKey, selectedPatch);
				changeSelectionColor(colorChange, geometryIndex, newSelectedPointIndices);
			}
			else{
				Iterator<Integer> indexIter = newSelectedPointIndices.iterator();
				while(indexIter.hasNext()){
					Integer indexIntVal = indexIter.next();
					// Only vertices not yet in the patch are recolored, so merging the same
					// indices twice does not darken or invert them twice.
					if ( selectedPatch.add( indexIntVal ) ) {
						int indexVal = indexIntVal.intValue();
						// Inversion maps each channel c to 1-c, e.g. 0.45 -> 0.55; applying it
						// twice restores the color.
						if(colorChange == null){
							updateColors[indexVal*3] = (1.0f-updateColors[indexVal*3]);
							updateColors[indexVal*3+1] = (1.0f-updateColors[indexVal*3+1]);
							updateColors[indexVal*3+2] = (1.0f-updateColors[indexVal*3+2]);
						}
						else{
							// Unlike changeSelectionColor, the offset here is skipped unless all
							// three channels are nonzero, so the default (0,0,0) from the
							// 3-argument overload changes nothing.
							if(colorChange.x != 0.0f && colorChange.y != 0.0f && colorChange.z != 0.0f){
								// add the color change to the vertex color, clamped to [0,1]
								if(colorChange.x>0)
									updateColors[indexVal*3] = Math.min(updateColors[indexVal*3]+ colorChange.x,1.0f);
								else
									updateColors[indexVal*3] = Math.max(updateColors[indexVal*3]+ colorChange.x,0.0f);
								if(colorChange.y>0)
									updateColors[indexVal*3+1] =  Math.min(updateColors[indexVal*3+1]+ colorChange.y,1.0f);
								else
									updateColors[indexVal*3+1] =  Math.max(updateColors[indexVal*3+1]+ colorChange.y,0.0f);
								if(colorChange.z>0)
									updateColors[indexVal*3+2] = Math.min(updateColors[indexVal*3+2]+ colorChange.z,1.0f);
								else
									updateColors[indexVal*3+2] = Math.max(updateColors[indexVal*3+2]+ colorChange.z,0.0f);
								
							}
						}
					}
				}
				// Pushes the edited color array to the by-reference geometry; only the
				// existing-patch branch calls it here because changeSelectionColor already calls
				// updateData itself.
				byRefGeometry.updateData(dynGeometryUpdater);			
			}
		}
		else
			System.out.println("Geometry Index is out of range!---Model3D");
		
		// Keeps numPatch one above the highest index merged into, so later remove and clear loops
		// reach it.
		if(selectedPatchIndex >= numPatch)
			numPatch = selectedPatchIndex + 1;
	}

	

	/**
     * Clears the specified patch from the model (marks as unselected). 
     * 
     *  @param selectedPatchIndex
     * 			  the selected patch index
     */
	public void clearSelectionPatch(int selectedPatchIndex){
		clearSelectionPatch(selectedPatchIndex,new Color3f());
	}
	
	/**
     * Clears the specified patch from the model (marks as unselected). 
     * If colorChange is null, then the colors of the patch vertices are inverted,
     * otherwise the color change is undone.
     * 
     *  @param selectedPatchIndex
     * 			  the selected patch index
     */
	public void clearSelectionPatch(int selectedPatchIndex, Color3f colorChange){
			
		// Clears in place rather than removing keys, so the patch still exists with empty sets; a
		// geometry with no entry for this patch throws NullPointerException at clear().
		for(int i = 0;i< getNumberOfGeometries();i++){
			String selectedPatchKey = new String(selectedPatchIndex+","+i);
			HashSet<Integer> newSelectedPointIndices = (HashSet<Integer>)(selectedPatches.get(selectedPatchKey));
			if(colorChange == null){
				changeSelectionColor(colorChange, i, newSelectedPointIndices);
			}
			else if(colorChange.x != 0.0f && colorChange.y != 0.0f && colorChange.z != 0.0f){
				Color3f cancleColor = new Color3f(colorChange);
				cancleColor.scale(-1.0f);
					
				changeSelectionColor(cancleColor, i, newSelectedPointIndices);
			}
			newSelectedPointIndices.clear();
		}			
	}

	/**
     * Removes a current patch from the model. Only the last patch can be removed.
     * 
     *  @param selectedPatchIndex
     * 			  the selected patch index
     */
	public void removeSelectionPatch(int selectedPatchIndex) {
		removeSelectionPatch(selectedPatchIndex, new Color3f());
	}
	
	/**
     * Removes a current patch from the model. Only the last patch can be removed.
     * If colorChange is null, then the colors of the patch vertices are inverted,
     * otherwise the color change is undone.
     * 
     *  @param selectedPatchIndex
     * 			  the selected patch index
     * @param colorChange
     */
	public void removeSelectionPatch(int selectedPatchIndex, Color3f colorChange) {
		// Only the last index can be removed, which keeps patch indices dense, 0..numPatch-1.
		if(selectedPatchIndex != numPatch-1){
			System.out.println("Only the last patch can be removed");
			return;
		}
		for(int i = 0;i< getNumberOfGeometries();i++){
			String selectedPatchKey = selectedPatchIndex+","+i;
			HashSet<Integer> newSelectedPointIndices =(HashSet<Integer>) (selectedPatches.get(selectedPatchKey));
			if(colorChange == null){
				changeSelectionColor(colorChange, i, newSelectedPointIndices);
			}
			else if(colorChange.x != 0.0f && colorChange.y != 0.0f && colorChange.z != 0.0f){
				Color3f cancleColor = new Color3f(colorChange);
				cancleColor.scale(-1.0f);
					
				changeSelectionColor(cancleColor, i, newSelectedPointIndices);
			}
			selectedPatches.remove(selectedPatchKey);		
		}		
		// If the active patch was the removed one it moves to the new last patch; after the only
		// patch is removed this gives -1, the "no active patch" value that stateChanged checks.
		numPatch--;
		if(activePatchIndex == numPatch)
			activePatchIndex = numPatch-1;
	}
	

	/**
     * Removes all patch from the model. 
     */
	public void removeAllPatches(){
		selectedPatches.clear();
		numPatch = 0;
		activePatchIndex = -1;
	}
	
	/**
     * Removes all current patches from the model, undoing the given color change.
     * If colorChange is null, then the colors of the patch vertices are inverted.
     */
	public void removeAllPatches(Color3f colorChange) {
		Color3f cancleColor = null;
		if(colorChange != null){
			cancleColor = new Color3f(colorChange);
			cancleColor.scale(-1.0f);
		}
		
		// Inverts or undoes colors for every patch before the table is emptied; a missing set for
		// any (patch, geometry) pair makes changeSelectionColor throw.
		for(int patchIdx = 0; patchIdx < numPatch;patchIdx++)
			for(int i = 0; i < dynamicGeometries.size(); i++){
				
				HashSet<Integer> selectedIndexSet = getSelectedPatch(i,patchIdx);
				changeSelectionColor(cancleColor, i, selectedIndexSet);
			}
		removeAllPatches();			
	}
	
	/**
	 * Returns the set of selected indices for the specified patch, if it exists
	 * 
	 * @param geomIndex
	 * @param patchIndex
	 * @return
	 */
	public HashSet<Integer> getSelectedPatch(int geomIndex, int patchIndex){
		String selectedPatchKey = new String(patchIndex+","+geomIndex);
		return (HashSet<Integer>) selectedPatches.get(selectedPatchKey);
	}
	
	/**
	 * Returns the set of selected indices for the specified patch for all geometries
	 * 
	 * @param patchIndex
	 * @return
	 */
	public HashSet<Integer>[] getSelectedPatch(int patchIndex){
		HashSet<Integer>[] selectedPatchIndices = new HashSet[dynamicGeometries.size()];
        for(int i = 0; i< dynamicGeometries.size();i++){
        	String selectedPatchKey = new String(patchIndex+","+i);
        	selectedPatchIndices[i] = (HashSet<Integer>) (selectedPatches.get(selectedPatchKey));
        }
        return selectedPatchIndices;
    }


	/**
     * Set the active patch for the model
     * 
     * @param index
     *            the index of the active patch
     */
	public void setActivePatchIndex(int index){
		if(index<numPatch)
			activePatchIndex = index;
		else
			System.out.println("Error, given patch does not exist");
	}
	
	/**
     * Get the active patch index for the model
     * 
     * 
     */
	public int getActivePatchIndex(){
		return this.activePatchIndex;
	}
	
	/**
     * Returns true if the model has indexes selected.
     * 
     * @return True if indices selected, false if not
     */	
	public boolean isSelected(){
		boolean sel=false;
		for(int j = 0;j<dynamicGeometries.size();j++)
			for(int i = 0; i<numPatch;i++){
				HashSet indexSet = getSelectedPatch( j, i);
				if (indexSet!=null && !indexSet.isEmpty()) sel = true;
			}
		return sel;
	}	
	
	/**
     * Returns a table of selected patches
     * 
     * @return 
     */
	public Hashtable getSelectedPatches(){
		return selectedPatches;
	}

	/**
     * Returns a a list of selected points
     * 
     * @return
     */
	public ArrayList getPickedPoints() {
		return pickedPoints;
	}
	
	/**
     * Returns a a list of selected line segments
     * 
     * @return
     */
	public ArrayList getPickedLines() {
		return pickedLines;
	}
	
	/**
     * Returns a a list of selected polygons
     * 
     * @return
     */
	public ArrayList getPickedPolygons() {
		return pickedPolygons;
	}
	
	/** 
	 * Add a dynamic geometry (MeshGraph) 
	 */
	public void addMeshGraph( IndexedGeometryArray igeom, DynamicShape3D shapeNode, boolean setAppearance ) {
		MeshGraph dynamicGraph = new DefaultMeshGraph( igeom );
		dynamicGeometries.add( dynamicGraph );
		DynamicIndexedGeometryArray dynGeometry = dynamicGraph.getGeometry();
		dynGeometry.getGeometry().setName(igeom.getName());
		// must add a listener so that the Shape3D node can be notified
		dynGeometry.addListener(shapeNode);
		
		
		if(!dynGeometry.getGeometryUpdater().hasTextures ){
			//set appearance when importing mesh file.
			if(setAppearance)
				shapeNode.setAppearance(GenerateModelAppearance( null ));
			else if(datasetIndex != -1 && shapeColor == null){
				//set default shape color according to the dataset index
				shapeColor = AlignmentInterface.assignSherdColor3f( datasetIndex );
			}
		}
		
		// COLOR_3 in the vertex format marks per-vertex colours; without colours or textures the
		// mesh is filled with shapeColor and colorArray holds one shared reference per vertex.
		boolean hasColors = ( (igeom.getVertexFormat()&GeometryArray.COLOR_3 ) == GeometryArray.COLOR_3 );
		if(!hasColors && !dynGeometry.getGeometryUpdater().hasTextures ){
			resetMeshColor( shapeColor, dynGeometry);
			DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeometry.getGeometryUpdater();
			float[] updateCoords = sharpGeometryUpdater.updateCoords;		
			colorArray = new Color3f[updateCoords.length/3]; 
			for(int j = 0; j < updateCoords.length/3; j++){
				colorArray[j] = shapeColor;
			}
		}
		else{
			Point3d coordinates[] = new Point3d[ ((GeometryArray)igeom).getVertexCount() ];
			for (int k=0; k<((GeometryArray)igeom).getVertexCount(); k++) coordinates[k] = new Point3d();
			Vector3f normals[] = new Vector3f[ ((GeometryArray)igeom).getVertexCount() ];
			for (int k=0; k<((GeometryArray)igeom).getVertexCount(); k++) normals[k] = new Vector3f();
			Color3f colors[] = new Color3f[ ((GeometryArray)igeom).getVertexCount() ];
			for (int k=0; k<((GeometryArray)igeom).getVertexCount(); k++) colors[k] = new Color3f();
			Java3DGeometryUtils.universalGetCoordinates( coordinates, normals, colors, igeom );
			// colorArray is set only by the first coloured geometry; later geometries do not
			// replace it.
			if(colorArray==null)
				colorArray = colors;
		}
	}
	
	/** 
	 * Return a dynamic geometry (MeshGraph) 
	 */
	public MeshGraph getMeshGraph( int index ) {
		Object dynamicGeometry = dynamicGeometries.get( index );
		MeshGraph dynamicGraph = null;
		if ( dynamicGeometry instanceof Java3DMarkovRandomField ) {
			dynamicGraph = (MeshGraph) ((Java3DMarkovRandomField)dynamicGeometry).getSiteGenerator();
		}
		if ( dynamicGeometry instanceof MeshGraph ) {
			dynamicGraph = (MeshGraph) dynamicGeometry;
		}
		return dynamicGraph;
	}
	
	public Point3f getModel3DCenter(){
		Point3f cnt = new Point3f();
		for(int j = 0; j < dynamicGeometries.size(); j++){
			DynamicIndexedGeometryArray dynGeometry = getGeometry( j);
			IndexedGeometryArray byRefGeometry = dynGeometry.getGeometry();
	        DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeometry.getGeometryUpdater();	           	
	    	float[] updateCoords = sharpGeometryUpdater.updateCoords;
	    	int numIndex = byRefGeometry.getVertexCount();
			Point3f center = new Point3f();
			for(int i =0; i<numIndex;i++){
				center.x += updateCoords[i*3];
				center.y += updateCoords[i*3+1];
				center.z += updateCoords[i*3+2];				
			}
			// The center is the mean of the per-geometry means, not a vertex-weighted mean:
			// geometries of 10 and 1000 vertices count equally. With no geometries the final
			// divisions give NaN.
			cnt.x +=center.x/numIndex;
			cnt.y +=center.y/numIndex;
			cnt.z +=center.z/numIndex;		
		}
		cnt.x/=dynamicGeometries.size();
		cnt.y/=dynamicGeometries.size();
		cnt.z/=dynamicGeometries.size();
		return cnt;
	}
	public Vector3f getAvgNormal(){
		Vector3f n = new Vector3f();
		for(int j = 0; j < dynamicGeometries.size(); j++){
			DynamicIndexedGeometryArray dynGeometry = getGeometry( j);
			IndexedGeometryArray byRefGeometry = dynGeometry.getGeometry();
	        DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeometry.getGeometryUpdater();	           	
	    	float[] updateNormals = sharpGeometryUpdater.updateNormals;
	    	int numIndex = byRefGeometry.getVertexCount();
			Vector3f norm = new Vector3f();
			for(int i =0; i<numIndex;i++){
				norm.x += updateNormals[i*3];
				norm.y += updateNormals[i*3+1];
				norm.z += updateNormals[i*3+2];				
			}
			// Same equal-weight averaging as getModel3DCenter; the result is not normalised.
			n.x +=norm.x/numIndex;
			n.y +=norm.y/numIndex;
			n.z +=norm.z/numIndex;		
		}
		n.x/=dynamicGeometries.size();
		n.y/=dynamicGeometries.size();
		n.z/=dynamicGeometries.size();		
		return n;
	}
	
	/**Get the number of points for the geometry at index 
	 * 
	 * @return number of points of the geometry at the given index
	 */
	public int getNumOfPoints(int geomIndex){
		MeshGraph mesh = this.getMeshGraph(geomIndex);
		Collection nodes = mesh.getNodes();
		return nodes.size();
	}

	/**
	 *
	 * @return total number of points on all geometries representing this model
	 */
	public int getNumOfPoints(){
		int num = 0;
		for(int j = 0; j < dynamicGeometries.size(); j++){
			num += getNumOfPoints(j);
		}
		return num;		
	}

	/**
	 * 
	 * @return average edge length as the average of edge lengths of all graphs representing this model
	 */
	public double getAvgEdgeLength(){
		double avgEdgeLength = 0.0;
		for (int j = 0; j < dynamicGeometries.size(); j++){
			MeshGraph pGraph = getMeshGraph(j);
			avgEdgeLength += (double) pGraph.computeAverageEdgeLength();
		}
		// With no geometries this divides 0.0 by 0 and returns NaN.
		avgEdgeLength /= dynamicGeometries.size();
		return avgEdgeLength;
	}
	
	/**
	 * Return the transform for this Model3D object 
	 * 
	 * @return  the transformation matrix
	 */
	public Transform3D getTransform (){
		Transform3D transform = new Transform3D();
		TG.getTransform(transform);
		return transform;
	}	
	
	/**
	 * Set the transform for this Model3D object
	 * 
	 * @param transform  the transformation matrix
	 */
	public void setTransform (Transform3D transform){
		TG.setTransform(transform);
	}	
	
	/**
	 * Get the BranchGroup of this object
	 * 
	 * @return  the BranchGroup of this object
	 */
	public BranchGroup getBranchGroup(){
		return BG;
	}
	
	/**
	 * Set the BranchGroup of this object
	 * 
	 * @param  bg the input BranchGroup 
	 */
	public void setBranchGroup(BranchGroup bg){
		BG = bg;
	}
	
	/**
	 * Get the TransformGroup of this object
	 * 
	 * @return  the TransformGroup of this object
	 */
	public TransformGroup getTransformGroup(){
		return TG;
	}	
	
	/**
	 * Set the TransformGroup of this object
	 * 
	 * @param tg  the input TransformGroup
	 */
	public void setTransformGroup(TransformGroup tg){
		TG = tg;
	}

	/**
	 * Get the DynamicIndexedGeometryArray for the geometry at index 
	 */
	public DynamicIndexedGeometryArray getGeometry(int index) {
		return getMeshGraph(index).getGeometry();
	}
	
	/**
	 * Set the filename of the model
	 * 
	 * @param  s the input filename
	 */	
	public void setFilename(String s){
		filename=s;
	}

	/** Get the filename of the model
	 * 
	 * @return the filename
	 */	
	public String getFilename(){
		return filename;
	}

	/**
     * Remove surface normal for this model
     */	
	public void removePointNormal(){
    	// Children can only be removed here after detaching; the group is then put back under TG,
    	// which makes it the last child there.
    	BG.detach();
    	Enumeration children = BG.getAllChildren();
    	while ( children.hasMoreElements() ) {
    		Node cnode = (Node) children.nextElement();
    		if ( cnode instanceof Shape3D ) {
    			Object userdata = cnode.getUserData();
    			if (userdata!=null && userdata instanceof SceneShape) {
    				String str = ((SceneShape)userdata).getShapeType();
    				if ( str.contains("showNormal")) {
    					BG.removeChild(cnode);
    				}
    			}
    	 	}
    	}
    	TG.addChild(BG);
	}
	
	/**
     * Show surface normal for this model
     * 
     * @param  normal
     * @param  coords
     * @param  scale
     */
	public void showPointNormal(Vector3f normal, Point3d coords, double scale){
		// create line
		LineArray line = new LineArray(2, LineArray.COORDINATES | LineArray.NORMALS);
		// The line's far end is coords plus scale times normal, e.g. (0,0,0) with normal (0,0,1)
		// and scale 2 ends at (0,0,2).
		Point3d normpt = new Point3d(coords);
		normpt.x += (scale * normal.x);
		normpt.y += (scale * normal.y);
		normpt.z += (scale * normal.z);
		line.setCoordinate(0, coords);
		line.setCoordinate(1, normpt);
		line.setNormal(0, normal);
		line.setNormal(1, normal);
		
		// create shape node
		DynamicShape3D newshape = new DynamicShape3D();
	    Java3DUtils.setStandardPermissions(newshape);
		if (line != null) {
			line.setCapability(LineArray.ALLOW_INTERSECT);
			line.setCapability(LineArray.ALLOW_COUNT_READ);
			line.setCapability(LineArray.ALLOW_COORDINATE_READ);
			line.setCapability(LineArray.ALLOW_NORMAL_READ);
			newshape.setGeometry(line);
		}
		
		//create user data
		SceneShape newsceneshape = new SceneShape(0,"showNormal()");
		newshape.setUserData(newsceneshape);
		
		Material m = new Material();
		Java3DUtils.setStandardPermissions(m);
		Appearance a = new Appearance();
		Java3DUtils.setStandardPermissions(a);
		
		Color3f Ka = new Color3f(0.4449f, 0.0f, 0.0f);
		Color3f Kd = new Color3f(0.7714f, 0.0f, 0.0f);
		Color3f Ks = new Color3f(0.8857f, 0.0f, 0.0f);
		float Ns = 136.43f;
		float illum = 2.0f;
		boolean transparent = false;

		if (Ka != null)
		    m.setAmbientColor(Ka);
		if (Kd != null)
		    m.setDiffuseColor(Kd);
		if ((Ks != null) && (illum != 1.0)) {
		    m.setSpecularColor(Ks);
		} else { // no specular
		    if (illum == 1.0) {
			m.setSpecularColor(0.0f,0.0f,0.0f);
		    }
		}
		if (illum >= 1.0f) {
		    m.setLightingEnable(true);
		} else {
		    if (illum == 0.0f) m.setLightingEnable(false);
		}
		if (Ns != -1.0f)
		    m.setShininess(Ns);
		if (transparent) {
		    a.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.8f));
		}			
		a.setMaterial(m);
		
		newshape.setAppearance(a);
		
		//add point normal to the branchGroup
		System.out.println("Adding Normal to BranchGroup.");
		// The old normal is removed first, so at most one normal line is shown at a time.
		this.removePointNormal();
		BG.detach();
		BG.addChild(newshape);

		System.out.println("Adding BranchGroup to TransformGroup.");
		TG.addChild(BG);
	}	

	/**
     * Generate Appearances for the model
     *
     * @param  color        surface color
     */		
	public Appearance GenerateModelAppearance(Color3f color){
		
		Appearance a = new Appearance();
		RenderingAttributes ra = new RenderingAttributes();
		ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_READ);
		ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
		
		a.setRenderingAttributes(ra);
		a.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
		a.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
		
		Material m = new Material();
		m.setCapability(Material.ALLOW_COMPONENT_READ);
		m.setCapability(Material.ALLOW_COMPONENT_WRITE);
		
		Color3f Ka = new Color3f(0.2f, 0.5f, 0.8f);
		Color3f Kd = null;

		if(color==null)
			Kd = shapeColor;
		else
			Kd = color;
		
		Color3f Ks = new Color3f(0.0f, 0.0f, 0.0f);
		float Ns = -1.0f;
		float illum = 2.0f;
		boolean transparent = false;

		if ( Ka != null) m.setAmbientColor(Ka);
		if ( Kd != null) m.setDiffuseColor(Kd);
		if ( Ks !=null && illum!=1.0f ) m.setSpecularColor(Ks);
		else { // no specular
			if ( illum==1.0f ) m.setSpecularColor(0.0f, 0.0f, 0.0f);
		}
		if (illum >= 1.0f) m.setLightingEnable(true);
		else {
			if (illum == 0.0f) m.setLightingEnable(false);
		}
		// Ns is -1, so the material keeps its default shininess.
		if ( Ns!=-1 ) m.setShininess(Ns);
		if ( transparent ) {
			a.setTransparencyAttributes( new TransparencyAttributes( TransparencyAttributes.NICEST, 0.3f ) );
		}			
		a.setMaterial(m);
		PolygonAttributes polyattr = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0.0f, true);
		a.setPolygonAttributes(polyattr);
		
		//make all capability bits set, so we can change them afterwards if necessary
		Java3DUtils.setStandardPermissions( a );
		
		return a;
    }

	/**
	 * Changes the transparency of the object.
	 * @param transparency   A transparency value (0.0 to 1.0) 
	 *
	 * Note: currently all shapes in the branchGroup are changed, not just selected patches.
	 * 
	 */
	public void changeTransparency( double transparency ) {
		System.out.println("changing transparency ");
		Vector shapeVector = Renderer.saveGroup(BG);
		for (int i = 0; i<shapeVector.size(); i++){
			Shape3D newshape = (Shape3D)shapeVector.elementAt(i);
			if((newshape.getCapability(Shape3D.ALLOW_APPEARANCE_READ)) &&(newshape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE))) {
				
				Appearance a = ((Shape3D)shapeVector.elementAt(i)).getAppearance();
				
				if(a.getCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ) && 
				   a.getCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE)	){
					TransparencyAttributes transparencyAttr = a.getTransparencyAttributes();
					if ( transparencyAttr==null ) {
						transparencyAttr = new TransparencyAttributes(TransparencyAttributes.NICEST, (float)transparency);
						transparencyAttr.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
						transparencyAttr.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
						transparencyAttr.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_READ);
						transparencyAttr.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
						transparencyAttr.setCapability(TransparencyAttributes.ALLOW_MODE_READ);
						transparencyAttr.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
					}
					System.out.println("... setting transparency to "+transparency+". ");
					transparencyAttr.setTransparency((float)transparency);		
					a.setTransparencyAttributes(transparencyAttr);
					
					newshape.setAppearance(a);
					}
				else
					System.out.println("Could not read/write this shape's TransparencyAttributes object.");
				}
			else
				System.out.println("Could not read/write this shape's Appearance object.");
		}
	}
	
	public void setVisibility( boolean vis ) {
		Vector shapeVector = Renderer.saveGroup(BG);
		for (int i = 0; i<shapeVector.size(); i++){
			Shape3D newshape = (Shape3D)shapeVector.elementAt(i);
			if((newshape.getCapability(Shape3D.ALLOW_APPEARANCE_READ)) &&(newshape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE))) {
				
				Appearance a = ((Shape3D)shapeVector.elementAt(i)).getAppearance();
				
				if(a.getCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ) && 
						a.getCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE)	){
					RenderingAttributes ra = a.getRenderingAttributes();
					
					// This checks whether ALLOW_VISIBLE_READ is flagged as frequent, not whether it is
					// set, unlike the other checks in this method.
					if( ra.getCapabilityIsFrequent(RenderingAttributes.ALLOW_VISIBLE_READ)&&
						ra.getCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE)	){
						ra.setVisible(vis);
					}
					else
						System.out.println("Could not read/write this visiable attributes ");
					a.setRenderingAttributes(ra);
					newshape.setAppearance(a);
				}
				else
					System.out.println("Could not read/write this shape's RedneringAttributes object.");
			}
			else
				System.out.println("Could not read/write this shape's Appearance object.");
		}	
	}
	
	public Point3f[] getSelectedPointCoordinates( ArrayList selectedIndexSet){
		Point3f ptSet [] = new Point3f[selectedIndexSet.size()];
		
			// Each geometry overwrites the same result slots, so only the last geometry's
			// coordinates are returned, looked up by the same indices.
			for( int i = 0; i < dynamicGeometries.size(); i++){
				DynamicIndexedGeometryArray dynGeometry = getGeometry( i);
				DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeometry.getGeometryUpdater();	           	
			   	float[] updateCoords = sharpGeometryUpdater.updateCoords;

				for (int index=0; index<selectedIndexSet.size(); index++) {
					int neighborIndex = ((Integer)selectedIndexSet.get(index)).intValue();           		
					ptSet[index] = new Point3f(updateCoords[neighborIndex*3], updateCoords[neighborIndex*3+1], updateCoords[neighborIndex*3+2]);					
				}
			}				
	    return ptSet;		
	}
	
	public Vector3f[] getSelectedPointNormals( ArrayList selectedIndexSet){
		Vector3f ptSet[] = new Vector3f[selectedIndexSet.size()];
		
			for( int i = 0; i < dynamicGeometries.size(); i++){
				DynamicIndexedGeometryArray dynGeometry = getGeometry( i);
				DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeometry.getGeometryUpdater();	           	
			   	float[] updateNormals = sharpGeometryUpdater.updateNormals;
			   	
			   	for (int index=0; index<selectedIndexSet.size(); index++) {
					int neighborIndex = ((Integer)selectedIndexSet.get(index)).intValue();           		
					ptSet[index] = new Vector3f(updateNormals[neighborIndex*3], updateNormals[neighborIndex*3+1], updateNormals[neighborIndex*3+2]);					
				}
			}				
	    return ptSet;		
	}
	
	
	public Point3f[] getUnSelectedPointCoordinates( ArrayList selectedIndexSet) {
		ArrayList pts = new ArrayList();
		for( int i = 0; i < dynamicGeometries.size(); i++){
			DynamicIndexedGeometryArray dynGeometry = getGeometry( i);
			IndexedGeometryArray byRefGeometry = dynGeometry.getGeometry();
	        DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeometry.getGeometryUpdater();	           	
	    	float[] updateCoords = sharpGeometryUpdater.updateCoords;
	    	Point3f pt = new Point3f();
	    	Collection occupyIndexSet = null;
	    	// selectedIndexSet holds one collection per geometry, in geometry order; an empty list
	    	// means nothing is selected anywhere.
	    	if(selectedIndexSet.size()>0)
	    		occupyIndexSet = (Collection)selectedIndexSet.get(i);
	    	else
	    		occupyIndexSet = new HashSet<Integer>();
           	for(int index =0; index< byRefGeometry.getVertexCount();index++){           	
	           	if( (occupyIndexSet.contains(index) == false) ){             		
	           		pt = new Point3f(updateCoords[index*3], updateCoords[index*3+1], updateCoords[index*3+2]);					           		
	           		pts.add(pt);
	           	}
	        }
            
        }
		Point3f ptSet[] = new Point3f[pts.size()];
		pts.toArray(ptSet);		
    return ptSet;
}
	
	public Vector3f[] getUnSelectedPointNormals(ArrayList selectedIndexSet){
		ArrayList norms = new ArrayList();
		for( int i = 0; i < dynamicGeometries.size(); i++){
			DynamicIndexedGeometryArray dynGeometry = getGeometry( i);
			IndexedGeometryArray byRefGeometry = dynGeometry.getGeometry();
	        DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeometry.getGeometryUpdater();	           	
	    	float[] updateNormals = sharpGeometryUpdater.updateNormals;
	    	Vector3f norm = new Vector3f();
	    	Collection occupyIndexSet = null;
	    	if(selectedIndexSet.size()>0)
	    		occupyIndexSet = (Collection)selectedIndexSet.get(i);
	    	else
	    		occupyIndexSet = new HashSet<Integer>();
           	for(int index =0; index< byRefGeometry.getVertexCount();index++){       			
	           	if( occupyIndexSet.contains(index) == false) {
	           		norm = new Vector3f(updateNormals[index*3], updateNormals[index*3+1], updateNormals[index*3+2]);				
	           		norms.add(norm);
	           	}
	        }
        }
		
		Vector3f normSet[] = new Vector3f[norms.size()];
		norms.toArray(normSet);
		
		return normSet;		
	}
	
	/**
	 * Returns the shape color assigned to the object
	 * 
	 * @return shapeColor
	 */
	public Color3f getColor(){
		return shapeColor;
	}
	/**
	 * Returns the per-vertex color array of the object
	 * 
	 * @return colorArray
	 */
	public Color3f[] getColorArray(){
		return colorArray; 
	}
	
	public void setColorArray( Color3f[] colors ) {
		colorArray = colors;
	}
	
	
	public void setColor(Color3f color){
		shapeColor = color;
	}
	
	/**
     * Reset the mesh to the shape color.
     * 
     */	
	public void resetMeshColor(DynamicIndexedGeometryArray passedGeom){
		resetMeshColor(shapeColor, passedGeom);
	}
	
	/**
     * Reset the mesh to the input color.
     * 
     * @param color input Color3f color
     * 
     */	
	public void resetMeshColor(Color3f color, DynamicIndexedGeometryArray passedGeom){
		IndexedGeometryArray byRefGeometry=null;
	    DynamicIndexedGeometryArrayUpdater geometryUpdater=null;
		byRefGeometry = passedGeom.getGeometry();
		geometryUpdater = passedGeom.getGeometryUpdater();
		float[] updateColors = geometryUpdater.updateColors;
		geometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
		for(int j = 0;j<updateColors.length;j+=3){
			updateColors[j] = color.x;
			updateColors[j+1] = color.y;
			updateColors[j+2] = color.z;
		}
		byRefGeometry.updateData(geometryUpdater);							
	}
	
	/**
     * Reset the mesh to the colors in color array parameter, inputColors array must have one entry for every vertex
     * 
     */
	public void resetMeshColors(Color3f[] inputColors, DynamicIndexedGeometryArray passedGeom){
		IndexedGeometryArray byRefGeometry=null;
	    DynamicIndexedGeometryArrayUpdater geometryUpdater=null;
		byRefGeometry = passedGeom.getGeometry();
		geometryUpdater = passedGeom.getGeometryUpdater();
		float[] updateColors = geometryUpdater.updateColors;
		geometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
		// Colors are only copied when there is exactly one entry per vertex, e.g. 100 colors for a
		// 300-float array; updateData still runs on a mismatch.
		if(inputColors != null && inputColors.length*3 == updateColors.length)
			for(int j = 0;j<inputColors.length;j++){
				updateColors[j*3] = inputColors[j].x;
				updateColors[j*3+1] = inputColors[j].y;
				updateColors[j*3+2] = inputColors[j].z;
			}
		else
			System.out.println("Color array length doesn't agree. Not repaint mesh!");
		byRefGeometry.updateData(geometryUpdater);		
		
	}
	
	/**
     * Adds the color change to the colors of the selected vertices, clamped to [0,1].
     * If colorsChange is null, the colors of the selected vertices are inverted.
     * 
     * @param colorsChange the color offset
     * 
     */	
	public void changeSelectionColor(Color3f colorsChange, int geometryIndex, HashSet<Integer> selection){
			MeshGraph passedGraph = getMeshGraph(geometryIndex);
			DynamicIndexedGeometryArrayUpdater dynGeometryUpdater = passedGraph.getGeometry().getGeometryUpdater();
			dynGeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;	
			float[] updateColors = dynGeometryUpdater.updateColors;
			Iterator<Integer> indexIter = selection.iterator();
			while(indexIter.hasNext()){
				Integer indexIntVal = indexIter.next();
				int indexVal = indexIntVal.intValue();
				// With a non-null change each channel is added and then clamped, e.g. 0.9+0.15 ->
				// 1.0 and 0.1-0.15 -> 0.0; clamped vertices do not return to their exact color
				// when the negated change is applied.
				if(colorsChange == null){
					updateColors[indexVal*3] = (1.0f-updateColors[indexVal*3]);
					updateColors[indexVal*3+1] = (1.0f-updateColors[indexVal*3+1]);
					updateColors[indexVal*3+2] = (1.0f-updateColors[indexVal*3+2]);
				}
				else{
					if(colorsChange.x>0)
						updateColors[indexVal*3] = Math.min(updateColors[indexVal*3]+ colorsChange.x,1f);
					else
						updateColors[indexVal*3] = Math.max(updateColors[indexVal*3]+ colorsChange.x,0f);
					if(colorsChange.y>0)
						updateColors[indexVal*3+1] =  Math.min(updateColors[indexVal*3+1]+ colorsChange.y,1f);
					else
						updateColors[indexVal*3+1] =  Math.max(updateColors[indexVal*3+1]+ colorsChange.y,0f);
					if(colorsChange.z>0)
						updateColors[indexVal*3+2] = Math.min(updateColors[indexVal*3+2]+ colorsChange.z,1f);
					else
						updateColors[indexVal*3+2] = Math.max(updateColors[indexVal*3+2]+ colorsChange.z,0f);
				}
			}
			
			passedGraph.getGeometry().getGeometry().updateData(dynGeometryUpdater);				
	}	
	
	/**
     * Return a Set of all indices that are part of this Model3D
     * 
     * @return Set of the indices of all the vertices
     */
	public HashSet<Integer> getAllVertices(int geomIndex){
			HashSet<Integer> allIndexSet = new HashSet<Integer>();
			MeshGraph passedGraph = getMeshGraph( geomIndex );
			Enumeration vertexEnum = passedGraph.getGraphNodeEnumeration();
			while (vertexEnum.hasMoreElements()) {
				GraphNode vertex = (GraphNode) vertexEnum.nextElement();
				allIndexSet.add(new Integer(vertex.getIndex()));
			}
			return allIndexSet;
	}
	
	/**
     * Select the entire model
     * 
     */	
	
	public void selectAllVertices(int patchIndex){
		for(int i = 0;i<getNumberOfGeometries();i++){
			selectAllVertices(patchIndex,i,new Color3f());
		}
	}
	
	/**
     * Select the entire model with the given color change.
     * 
     */	
	public void selectAllVertices(int patchIndex,Color3f colorChange){
		for(int i = 0;i<getNumberOfGeometries();i++){
			selectAllVertices(patchIndex,i,colorChange);
		}		
	}
	
	/**
     * Select all vertices of the given geometry
     * 
     */	

	public void selectAllVertices(int patchIndex, int geomIndex){
		selectAllVertices(patchIndex, geomIndex, new Color3f());
	}
	/**
     * Select all vertices of the given geometry with the given color change
     * 
     */
	public void selectAllVertices(int patchIndex, int geomIndex, Color3f colorChange){
		HashSet<Integer> selectedIndexSet = getSelectedPatch(geomIndex,patchIndex);
		if(selectedIndexSet == null){
			System.out.println("Patch does not exist. Create one first");
			return;
		}
		MeshGraph passedGraph = getMeshGraph( geomIndex );
		Enumeration vertexEnum = passedGraph.getGraphNodeEnumeration();
		while (vertexEnum.hasMoreElements()) {
			GraphNode vertex = (GraphNode) vertexEnum.nextElement();
			selectedIndexSet.add(new Integer(vertex.getIndex()));
		}
		// The stored set is passed to setSelectionPatch as its own replacement, which then applies
		// a (0,0,0) change; the given colorChange is applied once, on the next line.
		setSelectionPatch(geomIndex, patchIndex, selectedIndexSet );
		changeSelectionColor(colorChange, geomIndex, selectedIndexSet);		
	}
	/**
     * Get the the number of geometries in this model
     * 
     * @return returns the number of geometries
     */	
	public int getNumberOfGeometries(){
		return dynamicGeometries.size();
	}	
	
	/**
     * Get the dataset index for this Model3D object
     * 
     * @return the dataset index
     */
	public int getDatasetIndex(){
		return datasetIndex;
	}
	
	/**
     * Get the number of patches for this Model3D object
     * 
     * @return the number of patches for this Model3D object
     */
	public int getNumberOfPatches(){
		return numPatch;
	}
	
	/**
     * Activates the model
     *
     */
	public void activeModel(){
		active = true;
	} 
	
	/** Deactivate the model
     *
     */
	public void deactiveModel(){
		active = false;
	}
	
	/**
     * Returns true if the model is active, false if not
     * 
     * @return True if model active, otherwise false
     */		
	public boolean isActive(){
		return active;
	}
	
	public void setSelectionColorChangeVector(Color3f colorChange){
		this.selectionColorChange = colorChange;
	}
	/**
	 * Returns the selection color change vector
	 * 
	 * @return selectionColorChange
	 */
	public Color3f getSelectionColorChangeVector(){
		return selectionColorChange;
	}
	
	/**
	 * Custom serialization hook with an empty body: nothing is written to the stream, so no field
	 * of this object, including filename, patches or picked points, is carried by serialization.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {

	}
	
	/**
	 * Empty counterpart of writeObject: a deserialized instance keeps only Java defaults for its
	 * non-transient fields, since field initializers do not run; TG, BG, listeners and the patch
	 * table are all null afterwards and every method that uses them will throw.
	 */
	private void readObject(java.io.ObjectInputStream in)
	 throws IOException, ClassNotFoundException
	{
			
	}
	
}
