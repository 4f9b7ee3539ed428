package algorithms.search;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.Model3D;

import java.awt.Image;
import java.util.ArrayList;
import java.util.HashSet;

import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * One candidate correspondence between a surface point of model A (models[0]) and one of model B
 * (models[1]), with the spin images that were compared. models must hold exactly these two models,
 * in that order, before any geometry method is called.
 */
public class SpinImageMatch {
	public double matchCost;
	public Model3D[] models;
	public Image[] SpinImagePair;  // spin image pairs
	public int modelASurfacePointIndex;  // index of selected points in model A
	public int modelASpinImageIndex;
	public int modelBSurfacePointIndex;
	public int modelBSpinImageIndex;
		
	SpinImageMatch(int masurfpt, int maspin, int mbsurfpt, int mbspin) {
		
		this.modelASpinImageIndex = maspin;
		this.modelBSpinImageIndex = mbspin;
		this.modelASurfacePointIndex = masurfpt;
		this.modelBSurfacePointIndex = mbsurfpt;
		
		}
	
	String atoString () {
		String str = new String("");
		str += "Pts ("+ this.modelASurfacePointIndex + "," + this.modelBSurfacePointIndex +")";
		str += "spinimages ("+ this.modelASpinImageIndex + "," + this.modelBSpinImageIndex +")";
		
		return str;
	}
	
	/****
	 * Description: get the coordinates of the two selected points
	 * @param models
	 * @return
	 */
	public Point3d[] getPointCoordinates(Model3D[] models) {

		// Slot 0 is model A's vertex and slot 1 is model B's. Models past index 1 are visited but
		// never stored.
		Point3d[] surfPts = new Point3d[2];

		// Search through dynamic geometry array and read the selected vertices
		float[] Coords = null;

		{
			for (int i = 0; i < models.length; i++) {
				// Every geometry of a model reads the same index, so with several geometries the
				// last one wins. The index must be a valid vertex in each of them.
				for (int j = 0; j < models[i].dynamicGeometries.size(); j++) {
					DynamicIndexedGeometryArray dynGeometry = models[i].getGeometry(j);
					DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeometry.getGeometryUpdater();

					// Coordinates are packed x,y,z per vertex, so vertex k starts at 3*k. For
					// example, vertex 5 reads entries 15, 16 and 17.
					Coords = sharpGeometryUpdater.updateCoords;

					if (i == 0)   // Only 2 points
						surfPts[i] = new Point3d(Coords[3 * this.modelASurfacePointIndex], Coords[3 * this.modelASurfacePointIndex + 1], Coords[3 * this.modelASurfacePointIndex + 2]);
					if (i == 1) 
						surfPts[i] = new Point3d(Coords[3 * this.modelBSurfacePointIndex], Coords[3 * this.modelBSurfacePointIndex + 1], Coords[3 * this.modelBSurfacePointIndex + 2]);
				}
			}
		}
		return surfPts;
	}

	
	
	/****
	 * Description: update the selected points' color
	 * @param surfaces
	 * @param selSufIndex: the index of selected surface points
	 * @param selSufNeighborIndex: the index of neighbor of selected surface points
	 * @param random: color of neighbors
	 */
	public void updateSelectedPtsColor(Model3D surfaces, int selSufIndex, ArrayList selSufNeighborIndex, float random) {

		for (int i = 0; i < surfaces.dynamicGeometries.size(); i++) {
			DynamicIndexedGeometryArray dynGeometry = surfaces.getGeometry(i);
			IndexedGeometryArray byRefGeometry = dynGeometry.getGeometry();
			DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeometry.getGeometryUpdater();
 
			// Neighbours get green-tinted colours that depend on random. For example, random 0.3
			// gives (0.3, 0.7, 0.3).
			for (int j = 0; j < selSufNeighborIndex.size(); j++) {
				int neighborIndex = (Integer)selSufNeighborIndex.get(j);
				sharpGeometryUpdater.updateColors[3 * neighborIndex + 0] = random;
				sharpGeometryUpdater.updateColors[3 * neighborIndex + 1] = 1f - random;
				sharpGeometryUpdater.updateColors[3 * neighborIndex + 2] = random;

			}

			// The selected vertex takes the complement of its current colour, after the neighbour
			// loop. If it is also in the neighbour list, it inverts the neighbour colour. Calling
			// this twice restores the original colour.
			sharpGeometryUpdater.updateColors[3 * selSufIndex + 0] = Math.abs(1f - sharpGeometryUpdater.updateColors[3 * selSufIndex + 0]);
			sharpGeometryUpdater.updateColors[3 * selSufIndex + 1] = Math.abs(1f - sharpGeometryUpdater.updateColors[3 * selSufIndex + 1]);
			sharpGeometryUpdater.updateColors[3 * selSufIndex + 2] = Math.abs(1f - sharpGeometryUpdater.updateColors[3 * selSufIndex + 2]);

			// Sets the updater's flag before updateData. updateData passes the updater back,
			// so the flag must be set first.
			sharpGeometryUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COLORS;
			byRefGeometry.updateData(sharpGeometryUpdater);
		}

	}


	/****
	 * Description: merge two (unmatched or matched) arrays into one array without repeated points index
	 * @param allIndex
	 * @param newIndex
	 * @return
	 */
	public ArrayList mergeIndexArray(ArrayList allIndex, ArrayList newIndex) {

		// If allIndex is empty, the result is a copy of newIndex, duplicates included. Only the
		// non-empty path removes duplicates.
		if (allIndex.size() < 1) {
			ArrayList returnArray = new ArrayList();
			for (int i = 0; i < newIndex.size(); i++ )
				returnArray.add((Integer)newIndex.get(i));
			return returnArray;
		}

		// new indices already present in allIndex
		HashSet deletedIndex = new HashSet();
		for (int i = 0; i < newIndex.size(); i++ ) {
			int indexNew = (Integer)newIndex.get(i);
			for (int j = 0; j < allIndex.size(); j++ ) {
				int indexOld = (Integer)allIndex.get(j);
				if (indexNew ==  indexOld )
				{
					deletedIndex.add(indexNew);
					break;
				}
			}
		}

		// The HashSet removes repeated values, so the result comes back in hash order, not
		// insertion order.
		HashSet finalArray = new HashSet();
		ArrayList mergedIndexArray = new ArrayList();

		for (int i = 0; i < allIndex.size(); i++ ) 
			finalArray.add((Integer)allIndex.get(i));

		for (int i = 0; i < newIndex.size(); i++ ) {
			Integer newindex = (Integer)newIndex.get(i);
			if (!deletedIndex.contains(newindex))
				finalArray.add(newindex);
		}

		Integer[] mergerIndexObj = new Integer[finalArray.size()];
		finalArray.toArray(mergerIndexObj);
		for (int i = 0; i < finalArray.size(); i++ ) 
			mergedIndexArray.add(Integer.valueOf(mergerIndexObj[i]));

		return mergedIndexArray;
	}
	
	
	
	/***
	 * In order to get the spatial difference between two models, use the relative transformation from T1 to T2
	 * So we need to know the coordinates of spin image surface points first and then compute the difference
	 * @return
	 */
	public Vector3d getPointPairTranslation() {

		// Each transform is the group's own transform composed with its local-to-world transform.
		// The order of mul sets which one applies first.
		Transform3D xformN = new Transform3D();
		Transform3D xformA = new Transform3D();
		Transform3D xformB = new Transform3D();
		TransformGroup tg0 = models[0].getTransformGroup();
		TransformGroup tg1 = models[1].getTransformGroup();

		tg0.getTransform(xformA);
		tg0.getLocalToVworld(xformN);
		xformA.mul(xformN);
		tg1.getTransform(xformB);
		tg1.getLocalToVworld(xformN);
		xformB.mul(xformN);		

		Point3d[] ptAB = getPointCoordinates(models);
		Point3d ptA = new Point3d(ptAB[0].x, ptAB[0].y, ptAB[0].z);
		Point3d ptB = new Point3d(ptAB[1].x, ptAB[1].y, ptAB[1].z);

		xformA.transform(ptA);
		xformB.transform(ptB);     // convert the selected points to world coordinates

		// The vector from B's world point to A's world point. For example, A (1,2,3) and B (0,2,1)
		// give (1,0,2).
		Vector3d translation = new Vector3d((ptA.x - ptB.x), (ptA.y - ptB.y), (ptA.z - ptB.z));

		return translation;

	}
	
	
	
	/**
	 * rough rotation + translation alignment according to the normals at 2 common points
	 */
	public Transform3D computeAlignmentTransformation() {

		Transform3D xformN = new Transform3D();
		Transform3D xformA = new Transform3D();
		Transform3D xformB = new Transform3D();
		TransformGroup tg0 = models[0].getTransformGroup();
		TransformGroup tg1 = models[1].getTransformGroup();

		tg0.getTransform(xformA);
		tg0.getLocalToVworld(xformN);
		xformA.mul(xformN);
		tg1.getTransform(xformB);
		tg1.getLocalToVworld(xformN);
		xformB.mul(xformN);		

		Vector3f[] normalAB = getPointNormals(models);
	    // The normals are normalized in place inside the returned array, before they are widened
	    // to double.
	    normalAB[0].normalize();
	    normalAB[1].normalize();
		Vector3d normalB = new Vector3d(normalAB[1].x, normalAB[1].y, normalAB[1].z);
		Vector3d normalA = new Vector3d(normalAB[0].x, normalAB[0].y, normalAB[0].z);
		
		Point3d[] ptAB = getPointCoordinates(models);
		Point3d ptA = new Point3d(ptAB[0].x, ptAB[0].y, ptAB[0].z);
		Point3d ptB = new Point3d(ptAB[1].x, ptAB[1].y, ptAB[1].z);

		xformA.transform(ptA);
		xformB.transform(ptB);     // convert the selected points to world coordinates
		
		xformA.transform(normalA);
		xformB.transform(normalB);  // convert the normals to world coordinates
		

		 // set B as the center
		 Vector3d rotationAxis = new Vector3d();
		 // angle is in the range 0 to pi. The order of the cross product makes the rotation turn
		 // normalB onto normalA. If the normals are parallel or anti-parallel, the cross product
		 // is zero and normalizing it gives NaN.
		 double angle = normalB.angle(normalA); 
		 rotationAxis.cross(normalB, normalA); // diff the point order by clockwise/counterclockwise
		 rotationAxis.normalize();
		 
		 AxisAngle4d arotation = new AxisAngle4d(rotationAxis, angle);
		 Quat4d qrotation = new Quat4d();
		 qrotation.set(arotation);
		 qrotation.normalize();
		 
		 Transform3D T3D = new Transform3D();
		 T3D.setIdentity();
		 T3D.setRotation(qrotation); 
		 // ptB is rotated about the world origin before the translation is measured. The
		 // translation then carries the rotated B point onto A, so the result maps B's point to
		 // A's.
		 T3D.transform(ptB); // rotate ptB
		 


	        // Assume that the transformation is T from model2 to model1, move to the current point pair
	        Vector3d translation = new Vector3d((ptA.x - ptB.x), (ptA.y - ptB.y), (ptA.z - ptB.z));
		    T3D.setTranslation(translation);
	        
			return T3D;
	}	

	
	public void  initialAlignment(Transform3D alignXform){
		// additional parameters for rigid body transformation
		Transform3D curTransform = new Transform3D();

		TransformGroup tg0 = models[0].getTransformGroup();
		tg0.getTransform(curTransform);
		
		// alignXform is inverted and changed in place, so the caller's transform is overwritten.
		// The result, inverse(align) * current, becomes model A's transform.
		alignXform.invert();
		alignXform.mul(curTransform);  // alignXform is the final transformation
		tg0.setTransform(alignXform);
		
		
	}
	
	
	/****
	 * Description: get the normals at the two selected points
	 * @param models
	 * @return
	 */
	public Vector3f[] getPointNormals(Model3D[] models) {

		Vector3f[] surfNormals = new Vector3f[2];

		// Search through dynamic geometry array and read the selected normals
		float[] Normals = null;

		{
			// Same layout as getPointCoordinates: 3 floats per vertex, and only models 0 and 1 are
			// stored.
			for (int i = 0; i < models.length; i++) {
				for (int j = 0; j < models[i].dynamicGeometries.size(); j++) {
					DynamicIndexedGeometryArray dynGeometry = models[i].getGeometry(j);
					DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = dynGeometry.getGeometryUpdater();

					Normals = sharpGeometryUpdater.updateNormals;

					if (i == 0) 
						surfNormals[i] = new Vector3f(Normals[3 * this.modelASurfacePointIndex], Normals[3 * this.modelASurfacePointIndex + 1],Normals[3 * this.modelASurfacePointIndex + 2]);
					if (i == 1) 
						surfNormals[i] = new Vector3f(Normals[3 * this.modelBSurfacePointIndex], Normals[3 * this.modelBSurfacePointIndex + 1],Normals[3 * this.modelBSurfacePointIndex + 2]);
				}
			}
		}
		return surfNormals;
	}
	
	
	
	
}
