/*
 * Selects every vertex of the polygon hit by the mouse ray instead of a single nearest vertex.
 * Press handling and the reset come from MousePointSelectionAdapter, whose doSelection dispatches
 * to the override here. As a result, selectedIndices receives the coordinate indices of all
 * corners of the first picked polygon, and closestMeshVertex stays null.
 */
package gui.j3d;

import app.Renderer;

import datastructures.j3d.surface.DynamicShape3D;

import java.util.Iterator;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;

public class MousePolygonSelectionAdapter extends MousePointSelectionAdapter {

	/**
	 * Constructor for a MousePolygonSelectionAdapter.
	 * 
	 * @param branchGroup the BranchGroup to pick from.
	 * @param canvas3D the canvas the mouse interacts with.
	 */
	public MousePolygonSelectionAdapter(BranchGroup branchGroup, Renderer canvas3D) {
		super(branchGroup, canvas3D);
	}

	void processPickInfoArray(PickInfo[] pickResultArray) {
		boolean optVerbose = true;

		if(pickResultArray != null) {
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
			// Entered only when this press hit a DynamicShape3D, since doSelection nulled
			// selectedBG beforehand.
			if ((selectedBG != null)&&(selectedGeometry instanceof IndexedGeometryArray)){
				IndexedGeometryArray igeom = selectedGeometry;    
				// Point3f arrays are filled here, whereas the parent fills Point3d; the
				// coordinates are not read afterward, only the index arrays.
				Point3f[] coordinates = new Point3f[igeom.getVertexCount()];
				for (int k= 0; k<igeom.getVertexCount(); k++){
					coordinates[k] = new Point3f();
				}

				Vector3f[] normals = new Vector3f[igeom.getVertexCount()];
				for (int k= 0; k<igeom.getVertexCount(); k++){
					normals[k] = new Vector3f();
				}
				Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, igeom);
				PickInfo.IntersectionInfo[] intersectionInfos = pickResult.getIntersectionInfos();

				int[] vertexIndices = null;
				if (intersectionInfos.length >0){
					vertexIndices = intersectionInfos[0].getVertexIndices();
				}
				int[] coordIndices = new int[igeom.getIndexCount()]; 
				igeom.getCoordinateIndices(0, coordIndices);

				// Each intersection vertex index is mapped through the index array, so a triangle
				// hit at positions {6,7,8} whose entries are {2,9,4} adds 2, 9 and 4. Repeated
				// indices collapse because the set is a HashSet.
				for (int ii = 0; ii<vertexIndices.length; ii++){
					selectedIndices.add(coordIndices[vertexIndices[ii]]);
				}

				if (optVerbose){
					System.out.print("hit polygon w/ coordinate indices = {");
					Iterator indexIter = selectedIndices.iterator();
					while (indexIter.hasNext()){
						Integer indexVal = (Integer)indexIter.next();
						System.out.print(indexVal+",");
					}
					System.out.println("}");
				}
			} 
			else{
				System.out.println("No intersections found");
			}
		}
	}

}
