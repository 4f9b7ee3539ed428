package gui.j3d;

import app.Renderer;

import datastructures.j3d.surface.DynamicShape3D;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Iterator;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.CapabilityNotSetException;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PickRay;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.View;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;

/**
 * Class handles 'selection' in the 3D canvas by clicking on it with a mouse pointer
 */
public class MouseSelectionAdapter extends MouseInputAdapter {

	/** The canvas the mouse interacts with and the BranchGroup picked from. */
	Renderer canvas = null;
	/**
	 * Every pick searches below this root.
	 */
	BranchGroup pickingBG; 

	/** This is the ChangeEvent that is fired in doSelection. */
	private ChangeEvent ce = new ChangeEvent(this);

	/** This is the Shape3D of the last selection. */
	Shape3D selectedShape = null;

	/** This is the BranchGroup of the last selection. */
	BranchGroup selectedBG = null;
	IndexedGeometryArray selectedGeometry;
	/**
	 * Mesh vertex indices of the last selection. A HashSet keeps each vertex once, and the set is
	 * emptied before each selection.
	 */
	HashSet<Integer> selectedIndices = new HashSet<Integer>();
	Point3d intersectionPoint;

	/**
	 * Constructor for a MouseSelectionAdapter.
	 * 
	 * @param branchGroup the BranchGroup to pick from.
	 * @param canvas3D the canvas whose selection listeners are notified.
	 */
	public MouseSelectionAdapter(BranchGroup branchGroup, Renderer canvas3D) {
		canvas = canvas3D;
		pickingBG = branchGroup;
	}

	public BranchGroup getSelectedBranchGroup() {
		return selectedBG;
	}

	public Shape3D getSelectedShape() {
		return selectedShape;
	}

	public IndexedGeometryArray getSelectedGeometry() {
		return selectedGeometry;
	}

	public HashSet<Integer> getSelectedIndices() {
		return selectedIndices;
	}

	public Point3d getIntersectionPoint(){
		return intersectionPoint;
	}

	/** 
	 * Handles mouse-press by the user.
	 * 
	 * @param event A mousePressed MouseEvent.
	 */
	public void mousePressed(MouseEvent event) {

		boolean optVerbose = false; 
		canvas.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));

		if (optVerbose){
			System.out.println("MOUSE_PRESSED");
		}

		int x = event.getX();
		int y = event.getY();

		doSelection(x,y);  

		// Listeners fire only when at least one vertex was selected, so a miss is silent.
		if( selectedIndices.size() > 0 )
			fireChangeEvent();
	}

	public void mouseReleased( MouseEvent e) {
		canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * This method fires a ChangeEvent to all selection listeners of the canvas.
	 */
	public void fireChangeEvent() {		
		// Notifies the canvas's selection listeners, not a local list. Subclasses may override
		// this to notify their own listeners.
		ChangeListener[] listener = canvas.getSelectionListeners();
		for (int i = 0; i < listener.length; i++) {
			listener[i].stateChanged(ce);
		}
	}

	/**
	 * Picks the scene graph paths under the given pixel.
	 * @param x
	 * @param y
	 */
	SceneGraphPath[] pickSelection(int x, int y) {
		return (SceneGraphPath[])pickSelection(x,y,false);
	}

	/*
	 * Picks sorted PickInfo results under the given pixel.
	 */
	PickInfo[] pickinfoSelection(int x, int y) {
		return (PickInfo[])pickSelection(x,y,true);
	}

	/**
	 * Builds a ray from the eye through pixel (x,y) in virtual-world coordinates. With pickFast
	 * false it returns scene graph paths, with true it returns PickInfo. Either way the results
	 * are sorted nearest first, and the result is null when nothing is hit.
	 */
	Object[] pickSelection(int x, int y, boolean pickFast) {
		boolean optVerbose = false;
		// Obtain the head position.
		Point3d eyePos = new Point3d();
		canvas.getCenterEyeInImagePlate(eyePos);

		// Obtain pixel positions.
		Point3d mousePos = new Point3d();
		canvas.getPixelLocationInImagePlate(x, y, mousePos);

		// Convert eye and mouse positions to VWorld coordinates.
		Transform3D transform3D = new Transform3D();
		canvas.getImagePlateToVworld(transform3D);
		// Both points are converted to virtual-world space because pickAllSorted tests the ray
		// against geometry in that space.
		transform3D.transform(eyePos);
		transform3D.transform(mousePos);

		Point3f imagePlatePos3f = new Point3f(mousePos);
		Point3f eyePos3f = null;
		// Under parallel projection the direction is taken from a point 1 unit along +z from the
		// pixel point. This makes the direction (0,0,-1) for every pixel.
		if (canvas != null && canvas.getVirtualUniverse().getView().getProjectionPolicy() == View.PARALLEL_PROJECTION)
		{				  
			eyePos3f = new Point3f(imagePlatePos3f);
			eyePos3f.z += 1.0f;
		}
		else
		{				  
			eyePos3f = new Point3f((float)eyePos.x, (float)eyePos.y, (float)eyePos.z);
		}

		Vector3f viewDir3f = new Vector3f(imagePlatePos3f.x,
				imagePlatePos3f.y,
				imagePlatePos3f.z);
		viewDir3f.sub(eyePos3f);

		// Define a pick ray.
		PickRay pickRay = new PickRay();
		pickRay.set(new Point3d(eyePos3f), new Vector3d(viewDir3f));

		if (!pickFast) {
			//	 test for intersection with all children Nodes from root:
			SceneGraphPath[] sceneGraphPaths = pickingBG.pickAllSorted(pickRay);
			if (sceneGraphPaths != null && optVerbose){
				System.out.println("1 : Found " +sceneGraphPaths.length + " intersections");
			}
			return sceneGraphPaths;
		}else{
			//	 test for intersection with all children Nodes from root:
			int pickMode = PickInfo.PICK_GEOMETRY;
			int pickFlags = 79;
			PickInfo[] pickResultArray=null;
			try{
				pickResultArray = pickingBG.pickAllSorted(pickMode, pickFlags, pickRay);
			} catch (CapabilityNotSetException cns){
				System.err.println("Attempting to get pickAllSorted error");
				cns.printStackTrace();
			} 
			return pickResultArray;
		}
	}


	/**
	 * Clears the previous selection and selects what lies under the given pixel.
	 * 
	 * @param x An int.
	 * @param y An int.
	 */
	void doSelection(
			int x,
			int y)
	{
		// Clearing first means that after a miss all getters return null and the index set is
		// empty.
		selectedIndices.clear();
		selectedShape = null;
		selectedBG = null;
		selectedGeometry = null;
		intersectionPoint = null;
		doSelection(x, y, true);
	}

	void doSelection(
			int x,
			int y,
			boolean usePickInfo)
	{   
		// The path-picking result is discarded; only the PickInfo branch updates the selection.
		if (!usePickInfo){
			pickSelection(x,y);
		} else {
			PickInfo[] pickResult = pickinfoSelection(x, y); 
			processPickInfoArray(pickResult);
		}
	}    

	/**
	 * Walks from the leaf end toward the root and returns the nearest enclosing BranchGroup, or
	 * null if there is none.
	 */
	public static BranchGroup getBranchGroupFromSceneGraphPath(SceneGraphPath sceneGraphPath){
		boolean optVerbose = false;
		BranchGroup shapeClickedBG = null; 
		for (int j = sceneGraphPath.nodeCount() - 1; j >= 0; j--) {
			Node node = sceneGraphPath.getNode(j);
			if (optVerbose){
				System.out.println(node.getClass().toString());
			}
			if (node instanceof BranchGroup){
				shapeClickedBG = (BranchGroup)node;
				return shapeClickedBG;
			}
		}
		return shapeClickedBG;
	}

	void processPickInfoArray(PickInfo[] pickResultArray) {
		boolean optVerbose = false;
		BranchGroup shapeClickedBG = null; 
		Point3d closestIntersect = new Point3d();

		if(pickResultArray != null) {
			// take only the first one
			PickInfo pickResult = pickResultArray[0]; 
			Node j3dNode = pickResult.getNode();  
			Geometry geom = null;
			if (j3dNode instanceof DynamicShape3D) {
				selectedShape = (Shape3D) j3dNode;
				selectedBG = getBranchGroupFromSceneGraphPath(pickResult.getSceneGraphPath());
				selectedGeometry = (IndexedGeometryArray)selectedShape.getGeometry(0);
				geom = (Geometry)selectedGeometry;
				intersectionPoint = pickResult.getClosestIntersectionPoint();
			}
			// selectedBG is non-null only if it was set just above, because doSelection clears it
			// before picking.
			if (selectedBG != null){
				if (geom != null){
					Point3f[] coordinates = new Point3f[((GeometryArray)geom).getVertexCount()];
					for (int k= 0; k<((GeometryArray)geom).getVertexCount(); k++){
						coordinates[k] = new Point3f();
					}

					Vector3f[] normals = new Vector3f[((GeometryArray)geom).getVertexCount()];
					for (int k= 0; k<((GeometryArray)geom).getVertexCount(); k++){
						normals[k] = new Vector3f();
					}
					Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, (GeometryArray)geom);
					PickInfo.IntersectionInfo[] intersectionInfos = pickResult.getIntersectionInfos();

					int[] vertexIndices = null;
					if (intersectionInfos.length >0){
						vertexIndices = intersectionInfos[0].getVertexIndices();
					}
					if (geom instanceof IndexedGeometryArray){
						IndexedGeometryArray igeom = (IndexedGeometryArray)geom;

						int[] coordIndices = new int[igeom.getIndexCount()]; 
						igeom.getCoordinateIndices(0, coordIndices);
						closestIntersect = pickResult.getClosestIntersectionPoint();

						// Translates each hit position through coordIndices into a mesh vertex
						// number. Shared vertices are stored once.
						for (int ii = 0; ii<vertexIndices.length; ii++){
							selectedIndices.add(coordIndices[vertexIndices[ii]]);
						}

						if (optVerbose){
							System.out.print("hit triangle w/ indices = {");
							Iterator indexIter = selectedIndices.iterator();
							while (indexIter.hasNext()){
								Integer indexVal = (Integer)indexIter.next();
								System.out.print(indexVal+",");
							}
							System.out.println("}");
						}
					}
				} 
			} else{
				System.out.println("No intersections found");
			}
		}
	}
}
