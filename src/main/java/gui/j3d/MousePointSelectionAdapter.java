/*
 * Picks the mesh vertex closest to where the mouse ray hits a DynamicShape3D. A press resets the
 * inherited selection state plus closestMeshVertex, and casts a sorted pick through the inherited
 * pickinfoSelection. processPickInfoArray then narrows the first hit's polygon to its nearest
 * corner and stores that coordinate index as the lone entry of selectedIndices. Listeners are
 * notified only when that set is non-empty, so getters read during a change event reflect the
 * latest press.
 */
package gui.j3d;

import app.Renderer;

import datastructures.j3d.surface.DynamicShape3D;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;

public class MousePointSelectionAdapter extends MouseSelectionAdapter {

	/**
	 * Location of the vertex chosen by the last press; it stays null until a hit is processed and
	 * is reset by each doSelection call.
	 */
	Point3d closestMeshVertex = null;

	/**
	 * Constructor for a MousePointSelectionAdapter.
	 * 
	 * @param branchGroup the BranchGroup to pick from.
	 * @param canvas3D the canvas the mouse interacts with.
	 */
	public MousePointSelectionAdapter(BranchGroup branchGroup, Renderer canvas3D) {
		super(branchGroup, canvas3D);
	}

	public Point3d getClosestMeshVertex(){
		return closestMeshVertex;
	}
	/** 
	 * Handles a mouse-press by the user.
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

		// A miss leaves selectedIndices empty, so no event fires for clicks on empty space or on
		// nodes that are not DynamicShape3D.
		if( selectedIndices.size() > 0 )
			fireChangeEvent();
	}

	public void mouseReleased( MouseEvent e) {
		canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	void doSelection(int x, int y) {
		selectedIndices.clear();
		selectedShape = null;
		selectedBG = null;
		selectedGeometry = null;
		intersectionPoint = null;
		// Cleared here in addition to the fields the base class resets, because
		// processPickInfoArray only assigns it on a hit.
		closestMeshVertex = null;
		PickInfo[] pickResult = pickinfoSelection(x, y);
		processPickInfoArray(pickResult);
	}

	void processPickInfoArray(PickInfo[] pickResultArray) {
		boolean optVerbose = true;

		if(pickResultArray != null) {
			// Only the first result is used; the array comes from pickAllSorted, so this is the
			// hit nearest the ray origin.
			PickInfo pickResult = pickResultArray[0]; 
			Node j3dNode = pickResult.getNode();  
			if (j3dNode instanceof DynamicShape3D) {
				selectedShape = (Shape3D) j3dNode;
				//get shape BG
				selectedBG = getBranchGroupFromSceneGraphPath(pickResult.getSceneGraphPath());
				// get geometry from pickinfo 
				selectedGeometry = (IndexedGeometryArray)selectedShape.getGeometry(0);
				intersectionPoint = pickResult.getClosestIntersectionPoint();
			}
			// selectedBG was nulled by doSelection, so this branch runs only when this press hit a
			// DynamicShape3D.
			if ((selectedBG != null)&&(selectedGeometry instanceof IndexedGeometryArray)){
				IndexedGeometryArray igeom = selectedGeometry;    
				Point3d[] coordinates = new Point3d[igeom.getVertexCount()];
				for (int k= 0; k<igeom.getVertexCount(); k++){
					coordinates[k] = new Point3d();
				}

				Vector3f[] normals = new Vector3f[igeom.getVertexCount()];
				for (int k= 0; k<igeom.getVertexCount(); k++){
					normals[k] = new Vector3f();
				}
				// Fills the preallocated arrays in place, which is why every slot gets an instance
				// first.
				Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, igeom);
				PickInfo.IntersectionInfo[] intersectionInfos = pickResult.getIntersectionInfos();

				int[] vertexIndices = null;
				if (intersectionInfos.length >0){
					// These are positions in the index array of the hit primitive, not coordinate
					// indices.
					vertexIndices = intersectionInfos[0].getVertexIndices();
				}
				int[] coordIndices = new int[igeom.getIndexCount()]; 
				igeom.getCoordinateIndices(0, coordIndices);

				Point3d[] polygonCoords = new Point3d[vertexIndices.length];
				int[] polygonCoordIndices = new int[vertexIndices.length];

				for (int ii = 0; ii<polygonCoords.length; ii++){
					// Translates through the index array: if vertexIndices is {3,4,5} and
					// coordIndices[3..5] is {10,11,12}, the polygon corners are coordinates 10, 11
					// and 12.
					polygonCoordIndices[ii] = coordIndices[vertexIndices[ii]];     
					polygonCoords[ii] = coordinates[polygonCoordIndices[ii]];
				}

				// pick the polygon vertex nearest to the intersection point
				int minIndex = findMinPointDistanceIndex(polygonCoords, intersectionPoint);
				// selectedIndices was cleared before the pick, so it ends up holding just this one
				// coordinate index.
				selectedIndices.add(polygonCoordIndices[minIndex]);
				closestMeshVertex = polygonCoords[minIndex];

				if (optVerbose){
					System.out.print("closest mesh vertex info = {");
					Iterator indexIter = selectedIndices.iterator();
					while (indexIter.hasNext()){
						Integer indexVal = (Integer)indexIter.next();
						System.out.print("location is "+closestMeshVertex+", index is (");
						System.out.print(indexVal+"),");
					}
					System.out.println("}");
				}
			} 
			else{
				System.out.println("No intersections found");
			}
		}
	}

	/**
	 * Linear scan for the point nearest queryPt; coordinates must hold at least one point. The
	 * strict comparison keeps the earliest point on ties, so distances {2.0, 1.5, 1.5} give index
	 * 1.
	 */
	public static int findMinPointDistanceIndex(Point3d[] coordinates, Point3d queryPt){
		Point3d minDistPt = coordinates[0];
		double minDist = minDistPt.distance(queryPt);
		int minDistIndex = 0;
		for (int ii = 1; ii<coordinates.length; ii++){
			if (coordinates[ii].distance(queryPt) < minDist){
				minDistPt = coordinates[ii];
				minDist = coordinates[ii].distance(queryPt);
				minDistIndex = ii;
			}
		}
		return minDistIndex;
	}
}
