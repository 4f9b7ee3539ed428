package algorithms;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.Model3D;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collection;

import javax.media.j3d.Transform3D;
import javax.swing.SwingWorker;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import math.Matrix;

import utils.Java3DUtils;

/**
* AlignmentTasks is responsible for the different Iterative Closest Point (ICP)
* alignments of the given models. The alignment can be performed on the matched
* sampled points, on weighted sampled points, or starting from several initial
* guesses derived from the principal axes of the sampled points.
* @see utils.Java3DUtils
* @see math.Matrix
* @see SurfaceAlignment
*
*/


public class AlignmentTasks extends Object {

	Model3D modelA; //Stationary Model
	Model3D modelB; //Transforming Model
	ArrayList sampledIndexSetA; //Matching set of models 
	ArrayList sampledIndexSetB; 
	ArrayList<DynamicIndexedGeometryArray> dynGeometryA;
	ArrayList<DynamicIndexedGeometryArray> dynGeometryB;
	//Matching information
	ArrayList weightedIndex; 
	double weight;

	String errorCiteria; //criteria for error function used
	boolean invertXform; //specify which model to transform


	/**
	 * Each task is created once with this instance, and a SwingWorker can run only once. Running a
	 * task again needs a fresh task object.
	 */
	public ICPTask icpTask = new ICPTask();
	public InitialTask iniTask = new InitialTask();
	public WeightedICPTask wicpTask = new WeightedICPTask();
	
	/**
	* Constructor for creating alignment tasks
	*
	* @param  parameters  models, sampled index sets, geometries, error criterion
	*                     and the flag selecting which model is transformed
	*/

	public AlignmentTasks(ArrayList parameters){

		// The parameter list is positional. Indices 0-7 are model A, model B, index sets A and B,
		// geometries A and B, the error criterion String and an Integer flag. A wrong type at any
		// index fails here with a ClassCastException.
		modelA = (Model3D)parameters.get(0);
		modelB = (Model3D)parameters.get(1);

		sampledIndexSetA = (ArrayList)parameters.get(2);
		sampledIndexSetB = (ArrayList)parameters.get(3);
		dynGeometryA = (ArrayList<DynamicIndexedGeometryArray>)parameters.get(4);
		dynGeometryB = (ArrayList<DynamicIndexedGeometryArray>)parameters.get(5);

		errorCiteria = (String)parameters.get(6);
		Integer i = (Integer)parameters.get(7);

		// Any value other than 0 selects transforming model A; 0 transforms model B.
		if(i.intValue() == 0){
			invertXform = false;
		}
		else {
			invertXform = true;
		}
	}

	/**
	* ICP alignment on the sampled point sets of the models
	*/


	public class ICPTask extends SwingWorker<Float, Void>{


		public ICPTask(){}

		public Float doInBackground(){
			Float errorFloat = new Float(0f);
			int progress = 0;
			setProgress(0); //Initialize progress property.
	
			Quat4f oldRotation = new Quat4f();
			Quat4f newRotation = new Quat4f();
			Quat4f deltaR = new Quat4f();

			Vector3f oldTranslation = new Vector3f(0f,0f,0f);
			Vector3f newTranslation = new Vector3f(0f,0f,0f);
			Vector3f deltaT = new Vector3f();

			float lengthR=0f;
			float lengthT=0f;
			float length=0f;
			float error=0f;

			int MAXITER = 70;
			int iter = 0;

			Transform3D alignXform = new Transform3D();
	

			try {

				do {

					Transform3D xformN = new Transform3D();
					Transform3D xformA = new Transform3D();
					Transform3D xformB = new Transform3D();

					// The world transform is recomputed every pass because the previous pass
					// changed one model's TransformGroup. The local transform is composed with the
					// node's local-to-vworld transform.
					modelA.getTransformGroup().getTransform(xformA);
					modelA.getTransformGroup().getLocalToVworld(xformN);
					xformA.mul(xformN);

					modelB.getTransformGroup().getTransform(xformB);
					modelB.getTransformGroup().getLocalToVworld(xformN);
					xformB.mul(xformN);

					error = SurfaceAlignment.alignMatchedPointSets(sampledIndexSetA, xformA, dynGeometryA, 
												       sampledIndexSetB, xformB, dynGeometryB, 
												       alignXform, errorCiteria);
					alignXform.get(newRotation, newTranslation);

					// Quat4f.sub subtracts component-wise here; it is not a quaternion difference.
					// So q and -q, which give the same rotation, still produce a large delta.
					deltaR.sub(oldRotation, newRotation);
					deltaT.sub(oldTranslation, newTranslation);

					deltaR.absolute();
					deltaT.absolute();

					// The change is measured as the sum of absolute component differences, an L1
					// norm over the quaternion and the translation. Because every difference is
					// taken against the previous pass, the first pass compares against the zero
					// quaternion and zero translation, so it never converges on its own.
					lengthR =  deltaR.w + deltaR.x + deltaR.y + deltaR.z;
					lengthT = deltaT.x+ deltaT.y+ deltaT.z;
					length = lengthR + lengthT;
			
					oldTranslation.set(newTranslation);
					oldRotation.set(newRotation);

					Transform3D curTransform = new Transform3D();

					// When invertXform is set, model A is moved by the inverse of the computed
					// alignment, so B stays fixed. This gives the same relative pose as moving B
					// forward.
					if(invertXform){
						modelA.getTransformGroup().getTransform(curTransform);
						// alignXform is modified in place, so it is read back at the top of the
						// next pass as inverted and composed. The next alignMatchedPointSets call
						// must overwrite it fully.
						alignXform.invert();
						alignXform.mul(curTransform);
						modelA.getTransformGroup().setTransform(alignXform);
					}
					else{
						modelB.getTransformGroup().getTransform(curTransform);
						alignXform.mul(curTransform);
						modelB.getTransformGroup().setTransform(alignXform);
					}

					// Progress climbs linearly with iter. For example, pass 35 of 70 reports 50.
					// Convergence jumps the value to 100.
					progress = iter*100/MAXITER;
					
					if(length <= 0.0007)
						progress = 100;

					setProgress(Math.min(progress, 100));
					errorFloat = new Float(error);

				} while (length > 0.0007 & iter++ < MAXITER & !isCancelled());

			}
			catch (Exception exc){
			    exc.printStackTrace();
			}
			
			return errorFloat;
		}


		public void done() {
			Toolkit.getDefaultToolkit().beep();
		}
	}


	/**
	* Set the weight information at the sampled vertices for WeightedICP alignment task
	*
	* @param  wIndexSet  weight information for the sampled vertices 
	* @param  w  weight value  
	*/

	public void setWeightInfo(ArrayList wIndexSet, double w){
		weightedIndex = wIndexSet;
		weight = w;
	}


	/**
	* WeightICP alignment. WeightICP alignment differs from ICP alignment only 
	* in using the weight information set by setWeightInfo on the sampled vertices.
	*/

	public class WeightedICPTask extends SwingWorker<Float, Void>{


		public WeightedICPTask(){}

		public Float doInBackground(){
			Float errorFloat = new Float(0f);
			int progress = 0;
			setProgress(0); //Initialize progress property.
	
			Quat4f oldRotation = new Quat4f();
			Quat4f newRotation = new Quat4f();
			Quat4f deltaR = new Quat4f();

			Vector3f oldTranslation = new Vector3f(0f,0f,0f);
			Vector3f newTranslation = new Vector3f(0f,0f,0f);
			Vector3f deltaT = new Vector3f();

			float lengthR=0f;
			float lengthT=0f;
			float length=0f;
			float error=0f;

			int MAXITER = 70;
			int iter = 0;

			Transform3D alignXform = new Transform3D();
	

			try {

				do {

					Transform3D xformN = new Transform3D();
					Transform3D xformA = new Transform3D();
					Transform3D xformB = new Transform3D();

					modelA.getTransformGroup().getTransform(xformA);
					modelA.getTransformGroup().getLocalToVworld(xformN);
					xformA.mul(xformN);

					modelB.getTransformGroup().getTransform(xformB);
					modelB.getTransformGroup().getLocalToVworld(xformN);
					xformB.mul(xformN);

					// weightedIndex and weight come from setWeightInfo. If that was never called,
					// they are null and 0.
					error = SurfaceAlignment.alignMatchedWeightedPointSets(sampledIndexSetA, xformA, dynGeometryA, 
												       sampledIndexSetB, xformB, dynGeometryB,
												       alignXform, weightedIndex, weight, errorCiteria);

					alignXform.get(newRotation, newTranslation);

					deltaR.sub(oldRotation, newRotation);
					deltaT.sub(oldTranslation, newTranslation);

					deltaR.absolute();
					deltaT.absolute();

					lengthR =  deltaR.w + deltaR.x + deltaR.y + deltaR.z;
					lengthT = deltaT.x+ deltaT.y+ deltaT.z;
					length = lengthR + lengthT;
			
					oldTranslation.set(newTranslation);
					oldRotation.set(newRotation);

					Transform3D curTransform = new Transform3D();

					if(invertXform){
						modelA.getTransformGroup().getTransform(curTransform);
						alignXform.invert();
						alignXform.mul(curTransform);
						modelA.getTransformGroup().setTransform(alignXform);
					}
					else{
						modelB.getTransformGroup().getTransform(curTransform);
						alignXform.mul(curTransform);
						modelB.getTransformGroup().setTransform(alignXform);
					}


					progress = iter*100/MAXITER;
					
					if(length <= 0.0007)
						progress = 100;

					setProgress(Math.min(progress, 100));
					errorFloat = new Float(error);

				} while (length > 0.0007 & iter++ < MAXITER & !isCancelled());

			}
			catch (Exception exc){
			    exc.printStackTrace();
			}
			
			return errorFloat;
		}


		public void done() {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	* Initial alignment takes the 3 inital transformation guesses derived from the 
	* principal axes of the sampled model. Then ICP algorithm is applied to two models
	* for the 3 trasform guesses. Then the minimum error alignment transformation is
	* applied to the model as the best guess based on the error function.
	*/

	public class InitialTask extends SwingWorker<Void, Void>{

		public InitialTask(){}

		public Void doInBackground(){
			int progress;

			//Initialize progress property.
			progress = 0;
			setProgress(0);
	
			//get TransformGroup matrix for the model 
			Transform3D xformN = new Transform3D();
			Transform3D xformA = new Transform3D();
			Transform3D xformB = new Transform3D();

			modelA.getTransformGroup().getTransform(xformA);
			modelA.getTransformGroup().getLocalToVworld(xformN);
			xformA.mul(xformN);

			modelB.getTransformGroup().getTransform(xformB);
			modelB.getTransformGroup().getLocalToVworld(xformN);
			xformB.mul(xformN);

			//obtain points for alignment
			ArrayList<Point3f> ptlistA = new ArrayList<Point3f>();
			ArrayList<Point3f> ptlistB = new ArrayList<Point3f>();

			ArrayList<Vector3f> normalListA = new ArrayList<Vector3f>();
			ArrayList<Vector3f> normalListB = new ArrayList<Vector3f>();
	
			DynamicIndexedGeometryArray subdynGeometryA;
			DynamicIndexedGeometryArray subdynGeometryB;

			Collection selectedIndexSetA;
			Collection selectedIndexSetB;

			Point3f[] ptsetAfor1Geom;
			Point3f[] ptsetBfor1Geom;

			Vector3f[] normalsetAfor1Geom;
			Vector3f[] normalsetBfor1Geom;

			//collecting sampled point information in transformed space ( world coords)
		
			for(int mm=0; mm< sampledIndexSetA.size(); mm++){

				subdynGeometryA = dynGeometryA.get(mm);
				selectedIndexSetA = (Collection)sampledIndexSetA.get(mm);

				// A null entry marks a geometry with no sampled vertices, and it is skipped. Index
				// sets and geometries are paired by position, so dynGeometryA must have at least
				// as many entries as sampledIndexSetA.
				if(selectedIndexSetA != null){
					ptsetAfor1Geom = subdynGeometryA.getPoint3fArray(selectedIndexSetA);
					normalsetAfor1Geom = subdynGeometryA.getNormal3fArray(selectedIndexSetA);

					for(int i=0; i< ptsetAfor1Geom.length; i++){
						// The normals are transformed by the full transform, in place on the
						// arrays returned by the geometry.
						xformA.transform(ptsetAfor1Geom[i]);
						xformA.transform(normalsetAfor1Geom[i]);

						ptlistA.add(ptsetAfor1Geom[i]);
						normalListA.add(normalsetAfor1Geom[i]);
					}
				}
			}
	
			for(int mm=0; mm< sampledIndexSetB.size(); mm++){

				subdynGeometryB = dynGeometryB.get(mm);
				selectedIndexSetB = (Collection)sampledIndexSetB.get(mm);

				if(selectedIndexSetB != null){
					ptsetBfor1Geom = subdynGeometryB.getPoint3fArray(selectedIndexSetB);
					normalsetBfor1Geom = subdynGeometryB.getNormal3fArray(selectedIndexSetB);

					for(int i=0; i< ptsetBfor1Geom.length; i++){
						xformB.transform(ptsetBfor1Geom[i]);
						xformB.transform(normalsetBfor1Geom[i]);

						ptlistB.add(ptsetBfor1Geom[i]);
						normalListB.add(normalsetBfor1Geom[i]);
					}
				}
			}
	
			Point3f[] ptsetA = new Point3f[ptlistA.size()];
			Point3f[] ptsetB = new Point3f[ptlistB.size()];

			Vector3f[] normalsA = new Vector3f[normalListA.size()];
			Vector3f[] normalsB = new Vector3f[normalListB.size()];

			for(int i=0; i<ptlistA.size(); i++){
				ptsetA[i] = ptlistA.get(i);
				normalsA[i] = normalListA.get(i);
			}

			for(int i=0; i<ptlistB.size(); i++){
				ptsetB[i] = ptlistB.get(i);
				normalsB[i] = normalListB.get(i);
			}

			//Compute 3 initial transform guesses based on the 1st PCs
			Transform3D[] initialGuess = computeInitialTransform(ptsetA, ptsetB, xformB);	
			Transform3D[] finalTransform = new Transform3D[initialGuess.length];

			float[] error = new float[initialGuess.length];

			//perform ICP for each initial guess 
			for(int i =0; i< initialGuess.length; i++){

				if(!isCancelled()){

					Transform3D transform = initialGuess[i];
					// Every guess restarts from its own initial transform and not from the
					// previous guess's result. The results are compared afterwards.
					modelB.getTransformGroup().setTransform(transform);

					Transform3D alignXform = new Transform3D();

					Quat4f oldRotation = new Quat4f();
					Quat4f newRotation = new Quat4f();
					Quat4f deltaR = new Quat4f();

					Vector3f oldTranslation = new Vector3f(0f,0f,0f);
					Vector3f newTranslation = new Vector3f(0f,0f,0f);
					Vector3f deltaT = new Vector3f();

					float lengthR=0f;
					float lengthT=0f;
					float length=0f;

					int MAXITER = 60;
					int iter = 0;
					// Each guess gets an equal share of the progress bar. With 3 guesses this is
					// 33, so guess i covers 33*i to 33*(i+1), and the final setProgress(100)
					// covers the remainder.
					int proLength = 100/initialGuess.length;


					try {

						do {

							Transform3D transformB = new Transform3D();

							modelB.getTransformGroup().getTransform(transformB);
							modelB.getTransformGroup().getLocalToVworld(xformN);
							transformB.mul(xformN);

							error[i] = SurfaceAlignment.alignMatchedPointSets(sampledIndexSetA, xformA, dynGeometryA, 
												       sampledIndexSetB, transformB, dynGeometryB,
												       alignXform, errorCiteria);

							alignXform.get(newRotation, newTranslation);

							deltaR.sub(oldRotation, newRotation);
							deltaT.sub(oldTranslation, newTranslation);

							deltaR.absolute();
							deltaT.absolute();

							lengthR =  deltaR.w + deltaR.x + deltaR.y + deltaR.z;
							lengthT = deltaT.x+ deltaT.y+ deltaT.z;
							length = lengthR + lengthT;
			
							oldTranslation.set(newTranslation);
							oldRotation.set(newRotation);

							Transform3D curTransform = new Transform3D();

							modelB.getTransformGroup().getTransform(curTransform);
							alignXform.mul(curTransform);
							modelB.getTransformGroup().setTransform(alignXform);

							progress = i*proLength+(iter*proLength/MAXITER);

							if(length <= 0.0007)
								progress = proLength*(i+1);

							setProgress(Math.min(progress, proLength*(i+1)));

							// On cancellation, model B is restored to its pose from before the
							// task. That pose may include the local-to-vworld part.
							if(isCancelled()){
								modelB.getTransformGroup().setTransform(xformB);
							}

						} while (length > 0.0007 & iter++ < MAXITER & !isCancelled());

					}
					catch (Exception exc){
						exc.printStackTrace();
					}

					Transform3D stopTransform = new Transform3D();

					modelB.getTransformGroup().getTransform(stopTransform);
					finalTransform[i] = stopTransform;
					// error[i] holds the error of the last ICP pass for this guess. That error was
					// computed before that pass's transform was applied.
					System.out.println("Error for initial guess" + i+" is "+ error[i]);

				}
			}

			float mine = Float.POSITIVE_INFINITY;
			Transform3D alignForm = new Transform3D();

			// Only guesses whose error is below positive infinity can be chosen. On cancellation,
			// model B is restored to its pose from before the task instead.
			for(int i=0; i< error.length; i++){
				float e = error[i];

				if(e < mine){
					mine = e;
					alignForm = finalTransform[i];
				}
			}

			if(isCancelled())
				modelB.getTransformGroup().setTransform(xformB);
			else
				modelB.getTransformGroup().setTransform(alignForm);

			setProgress(100);

			return null;
		}

		public void done() {
			Toolkit.getDefaultToolkit().beep();
		}

	}


/**
 * helper function 
 * 		
 */

	/**
	* computeInitialTransform calculates different initial transformation guesses 
	* from the principal axes of the pointsets.
	* @param  ptsetA  fix surface point set
	* @param  ptsetB  moving surface point set
	* @param  preTransform  transform of the moving surface, composed into each guess
	*/

	private static Transform3D[] computeInitialTransform(Point3f[] ptsetA, Point3f[] ptsetB, Transform3D preTransform) {
		//calculates transformation guesses for the different principle axis alignments

		Transform3D[] initialTransform = new Transform3D[3];
		
		// centers of mass 
		Point3f cm_a = Java3DUtils.getDataCenterXYZ(ptsetA);
		Point3f cm_b = Java3DUtils.getDataCenterXYZ(ptsetB);
				
		// tb is the translation between the centroids.
		Vector3f tb = new Vector3f(cm_a.x - cm_b.x, 
				       cm_a.y - cm_b.y,
				       cm_a.z - cm_b.z);

		// copy the two point sets
		Point3f[] pointsB = new Point3f[ptsetB.length];

		for(int i=0; i<ptsetB.length; i++)
			pointsB[i] = new Point3f(ptsetB[i].x, ptsetB[i].y, ptsetB[i].z);

		Point3f[] pointsA = new Point3f[ptsetA.length];

		for(int i=0; i<ptsetA.length; i++)
			pointsA[i] = new Point3f(ptsetA[i].x, ptsetA[i].y, ptsetA[i].z);

		// get principal axes
		Vector3f primB = computePrimAxis(pointsB);
		Vector3f primA = computePrimAxis(pointsA);

		//First initial transform guess. Try to find the rotation that takes the 
		//first principal component of point set B to the 1st PC of point set A		
		Transform3D firstTransform = new Transform3D();
		firstTransform = alignAxes(cm_a, primA, cm_b, primB);
		// The axis alignment is applied after preTransform, so it acts in world space on B's
		// current pose.
		firstTransform.mul(preTransform);
		initialTransform[0] = firstTransform;

		//Second initial transform guess: the current transform of point set B
		primB.negate();
		Transform3D secondTransform = new Transform3D();
		// A new Transform3D is the identity, so this guess equals preTransform, the unchanged
		// current pose.
		secondTransform.mul(preTransform);
		initialTransform[1] = secondTransform;
		
		//Third initial transform. Rotate point set B by PI around its 1st PC
		//through its center of mass
		Vector3f cm_bv = new Vector3f(cm_b.x, cm_b.y, cm_b.z);
		Transform3D thirdTransform = rotateAroundAxis(primB, cm_bv, (float)Math.PI); //in radians	
		thirdTransform.mul(preTransform);
		initialTransform[2] = thirdTransform; 

		return initialTransform;
	}

	/**
	* rotateAroundAxis rotates a pointset by a certain angle around an axis
	* through a given point
	* @param  axis  direction of the axis
	* @param  trans  the point the axis goes through (center of mass); negated by this call
	* @param  angle  rotation angle in radians
	* @return  the transform that rotates pointset around the given angle around given axis
	*/

	private static Transform3D rotateAroundAxis(Vector3f axis, Vector3f trans, float angle) {

		Transform3D rtTransform = new Transform3D(); //return value
		Transform3D affine1 = new Transform3D();
		affine1.setTranslation(trans);
		Transform3D affine2 = new Transform3D();
		affine2.setIdentity();

		affine2.setRotation(new AxisAngle4f(axis.x, axis.y, axis.z, angle)); 
		Transform3D affine3 = new Transform3D();
		// trans is negated in place, so the caller's vector changes. The result is T(c) * R *
		// T(-c), which rotates about the point c and not about the origin.
		trans.negate();
		affine3.setTranslation(trans);
		
		rtTransform.mul(affine1, affine2);
		rtTransform.mul(affine3);

		return rtTransform;
	}

	/**
	* alignAxes computes transform that will align transformedDir onto staticDir
	* and move transformedPoint onto staticPoint
	*
	* @param  staticPoint  static point
	* @param  staticDir  static direction (unit vector)
	* @param  transformedPoint  point to transform
	* @param  transformedDir  direction to tranform (unit vector)
	* @return  the transform that allign transformedPoint onto staticPoint
	*/

	private static Transform3D alignAxes(Point3f staticPoint, Vector3f staticDir, Point3f transformedPoint, Vector3f transformedDir) {
		// rotation is specified by the cross product of the direction vectors,
		// and the angle between them
		// translation is then just the difference

		Transform3D alignmentTransform = new Transform3D();

		Vector3f axisofrotation = new Vector3f();
		// If the directions are parallel or opposite, the cross product is zero and the rotation
		// axis is undefined.
		axisofrotation.cross(transformedDir, staticDir);
		double angle = staticDir.angle(transformedDir);
		AxisAngle4f axisRotation = new AxisAngle4f(axisofrotation, (float)angle);

		alignmentTransform.setRotation(axisRotation);
	
		Point3f xformPt = new Point3f(transformedPoint);
		// The rotated B point is then translated onto the static point, so B's centroid lands
		// exactly on A's centroid.
		alignmentTransform.transform(xformPt);	
		Vector3f translation = new Vector3f(staticPoint);
		translation.sub(xformPt);
		alignmentTransform.setTranslation(translation);

		return alignmentTransform;
	}

	/**
	* computePrimAxis incorporates math.Matrix class to compute principal axes of a set of points 
	* the input set is zero-centered in this method
	*
	* @param  points  input points
	* @return  3 x1 unit vector that defines 1st PC
	* @see math.Matrix
	* @see math.Matrix#MAXsvd(boolean transpose) 
	*/

	private static Vector3f computePrimAxis(Point3f[] points) {

		// The points are centred first, so the SVD gives the directions of variance about the
		// centroid and not about the origin.
		points = Java3DUtils.getZeroCenterXYZ(points);	

		Matrix cntr_vert = new Matrix(points.length, 3);

		for(int i=0; i<points.length; i++){
			cntr_vert.data[i][0] = points[i].x;
			cntr_vert.data[i][1] = points[i].y;
			cntr_vert.data[i][2] = points[i].z;
		}

		Matrix[] svd = cntr_vert.MAXsvd(true);
		// The first column of the third SVD result is taken as the first principal axis. Its sign
		// is arbitrary, which is why the other guesses try flipped orientations.
		Matrix prim_ax = svd[2].getColumn(0);
		Vector3f prim = new Vector3f((float)prim_ax.data[0][0], (float)prim_ax.data[1][0], (float)prim_ax.data[2][0]);

		return prim;
	}

}
