/*
 * Rigidly registers 3D surface models to each other by changing their Java 3D TransformGroup
 * transforms, mostly through iterative closest point loops. MultipleSurfacePatchAlignment grows an
 * aligned set one model at a time and passes each matched patch pair to alignMatchedPatchPair.
 * That method samples vertices, calls alignMatchedPointSets on each pass and composes the returned
 * increment into one model's transform. The align*PointSets methods share computeMatchedPointSet,
 * which moves selected vertices and normals into world space and pairs each A point with its
 * nearest B point. The model-level methods run similar loops over Model3D selections, or one-shot
 * tangent plane and spin image alignments, and write their result straight into a TransformGroup.
 */
package algorithms;

import algorithms.alignment.SpinImageAlignment;
import algorithms.alignment.TangentPlaneAlignment;

import alignment.AlignmentMatchEdge;
import alignment.AlignmentMatchGraph;
import alignment.AlignmentMatchNode;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.Model3D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

public class SurfaceAlignment {
	
	/**
	 * Orders models greedily. It starts from the model whose patches have the most graph
	 * destinations, then repeatedly adds the remaining model with the most patch-to-patch edges
	 * into the already aligned set, aligning each of those edges as that model joins. activeModels
	 * holds models already placed and dominantModels those still waiting. A model with no edge
	 * into the active set is never aligned. If no patch of any model has a destination, nothing is
	 * changed.
	 */
	public static void MultipleSurfacePatchAlignment(ArrayList<Model3D> models, AlignmentMatchGraph alignmentGraph, 
			boolean invertXform, String method, String errorCiteria, float sampleRate){
		// Working copy, so that models can be removed as they join the active set without touching
		// the caller's list.
		ArrayList<Model3D> dominantModels = new ArrayList<Model3D>(); //the dominant group
		//initialize
		for (int i = 0; i < models.size(); i++){
			Model3D model = models.get(i);
			dominantModels.add(model);
		}
		ArrayList<Model3D> activeModels = new ArrayList<Model3D>(); //active group
		// find most connected model;
		Model3D bestModel = null;	
		int maxConnection = 0;
		// A model's connection count is the sum of getNumDestinations over its patches, and a
		// patch with no graph node adds nothing. Because the test below is a strict less-than, the
		// earliest model in list order wins a tie; counts 3, 5, 5 pick the second model.
		for (int i = 0; i < models.size(); i++){
			Model3D model = models.get(i);
			int modelIndex = model.getDatasetIndex();
			int patchNum = model.getNumberOfPatches();
			int numConnection = 0; //find in alignedGraph Neighbors
			for (int j = 0; j < patchNum; j++){
			    AlignmentMatchNode node = alignmentGraph.getNode(modelIndex, j);
			    if (node != null){
			    	numConnection += node.getNumDestinations();
			    }
			}
			if (maxConnection < numConnection){
				bestModel = model;
				maxConnection = numConnection;
			}
		}
		// Zero means no patch of any model has a destination, so bestModel is still null and there
		// is nothing to anchor the aligned set on.
		if (maxConnection == 0){ //no connection
			return;
		}	
		 //best model is set
		dominantModels.remove(bestModel);
		activeModels.add(bestModel);
		
		// Each pass either moves exactly one model from dominantModels to activeModels or empties
		// dominantModels, so there are at most as many passes as models.
		do{
			
			bestModel = null;	
			maxConnection = 0;
			ArrayList<AlignmentMatchEdge> bestEdges = new ArrayList<AlignmentMatchEdge>();
			
			// Each candidate gets a fresh edge list, which is kept only if that candidate beats
			// the current best, so bestEdges always belong to bestModel.
			for (int modelIndex = 0; modelIndex < dominantModels.size(); modelIndex++){
				Model3D domModel = dominantModels.get(modelIndex);
				int domModelIndex = domModel.getDatasetIndex();
				int domPatchNum = domModel.getNumberOfPatches();
				int connectiontoActiveSet = 0;
				ArrayList<AlignmentMatchEdge> domEdges = new ArrayList<AlignmentMatchEdge>();
				for (int domPatchIndex = 0; domPatchIndex < domPatchNum; domPatchIndex++){
					AlignmentMatchNode domNode = alignmentGraph.getNode(domModelIndex, domPatchIndex);
				    if (domNode != null){
				    	for (int i = 0; i < activeModels.size(); i++){
				    		Model3D actModel = activeModels.get(i);
				    		int actModelIndex = actModel.getDatasetIndex();
				    		int actPatchNum = actModel.getNumberOfPatches();
				    		for (int j = 0; j < actPatchNum; j++){
				    			AlignmentMatchNode actNode = alignmentGraph.getNode(actModelIndex, j);
				    			if (actNode != null){
				    				// Every pair of a candidate patch and an active patch is
				    				// tested, so the cost grows with the product of their patch
				    				// counts.
				    				AlignmentMatchEdge virEdge = alignmentGraph.getEdge(domNode, actNode);
				    				if (virEdge != null){
				    					AlignmentMatchNode [] nodes = virEdge.getGraphNodes();
				    					// Each edge is turned so that the candidate's patch is end
				    					// 0 and the active patch is end 1, and
				    					// alignMatchedPatchPair uses the ends to decide which
				    					// model it moves. switchEnds changes the graph's own edge
				    					// object, so the new orientation stays in the graph.
				    					if (nodes[0] != domNode){
				    						virEdge.switchEnds();
				    					}
				    					domEdges.add(virEdge);
				    					connectiontoActiveSet++;
				    				}
				    			}
				    		}
				    	}			    	
				    }
				}
				// Only edges into models already in the active set count here, unlike the first
				// pick, which counted every destination.
				if (maxConnection < connectiontoActiveSet){
					bestModel = domModel;
					maxConnection = connectiontoActiveSet;
					bestEdges = domEdges;
				}
			}
			// No remaining model touches the active set, so the rest are dropped, which also ends
			// the loop.
			if (bestModel == null){
				dominantModels.clear(); //dominantModels.size() = 0, no connection then
			}
			else{
				activeModels.add(bestModel);	
				dominantModels.remove(bestModel);	
				// Edges are aligned in list order, and each one starts from the transforms the
				// previous one left, so later edges refine on top of earlier ones.
				for (int i = 0; i < bestEdges.size(); i++){ //align all edges of the model patch to the active set
			    	alignMatchedPatchPair(bestEdges.get(i), invertXform, method, errorCiteria, sampleRate);
			    }
			}
		}
		while (dominantModels.size() > 0);       

	}
	
	/**
	 * Runs ICP between the two patches of one edge and stores the final mean squared error as the
	 * edge length. End 0 supplies model A and end 1 supplies model B. Without invertXform, model
	 * B's transform is updated; with it, model A receives the inverse increment. method chooses
	 * how A's selected vertices are thinned, and errorCiteria is passed through to choose point to
	 * point or point to plane fitting.
	 */
	public static void alignMatchedPatchPair(AlignmentMatchEdge matchEdge, boolean invertXform, String method, String errorCiteria, float sampleRate){
		
		// One index set per geometry in geometry order, so position j in each list goes with
		// geometry j in geometryA or geometryB.
		ArrayList geomIndexSetsOnGeometryA = new ArrayList();
		ArrayList geomIndexSetsOnGeometryB = new ArrayList();
		ArrayList<DynamicIndexedGeometryArray> geometryA = new ArrayList<DynamicIndexedGeometryArray>();
		ArrayList<DynamicIndexedGeometryArray> geometryB = new ArrayList<DynamicIndexedGeometryArray>();		
		
		AlignmentMatchNode [] patchPair = matchEdge.getGraphNodes();
		Model3D modelA = patchPair[0].getModel();
		Model3D modelB = patchPair[1].getModel();
		int numGeo = modelA.getNumberOfGeometries();
		for (int j = 0; j < numGeo; j++){
			   HashSet<Integer> dynSelectedIndices = patchPair[0].getSelectedVerticesFromOneGeometry(j);
			   geomIndexSetsOnGeometryA.add(dynSelectedIndices);
			   geometryA.add(modelA.getGeometry(j));
		}
		numGeo = modelB.getNumberOfGeometries();
		for (int j = 0; j < numGeo; j++){
			   HashSet<Integer> dynSelectedIndices = patchPair[1].getSelectedVerticesFromOneGeometry(j);
			   geomIndexSetsOnGeometryB.add(dynSelectedIndices);
			   geometryB.add(modelB.getGeometry(j));  	   
		}		
		ArrayList sampledIndexSetA = new ArrayList();
		ArrayList sampledIndexSetB = new ArrayList();
		
		// Only A is ever thinned, and B always keeps its full selection. A method string that
		// matches none of the four names leaves both sampled lists empty.
		if(method.equalsIgnoreCase("Whole")){
			sampledIndexSetA = geomIndexSetsOnGeometryA;
			sampledIndexSetB = geomIndexSetsOnGeometryB;
		}		
		if(method.equalsIgnoreCase("Geometrical Stable")){
			sampledIndexSetA = PointAlgorithms.
			                geometryStableSample(geomIndexSetsOnGeometryA, geometryA, sampleRate, true);
			System.out.println("have done sampling of model A");
			sampledIndexSetB = geomIndexSetsOnGeometryB;
		}
		if(method.equalsIgnoreCase("Random")){
			sampledIndexSetA = PointAlgorithms.
                randomSampling(geomIndexSetsOnGeometryA, geometryA, sampleRate, true);
			System.out.println("have done random sampling of model A");
			sampledIndexSetB = geomIndexSetsOnGeometryB;
		}
		if(method.equalsIgnoreCase("Uniform")){
			sampledIndexSetA = PointAlgorithms.
                uniformSampling(geomIndexSetsOnGeometryA, geometryA, sampleRate, true);
			System.out.println("have done uniform sampling of model A");
			sampledIndexSetB = geomIndexSetsOnGeometryB;
		}		
		    
		// Rotation and translation of the previous pass's increment, kept to measure how much the
		// increment changes from pass to pass.
		Quat4f oldRotation = new Quat4f();
	    Quat4f newRotation = new Quat4f();
	    Quat4f deltaR = new Quat4f();
	    Vector3f oldTranslation = new Vector3f(0.0f, 0.0f, 0.0f);
	    Vector3f newTranslation = new Vector3f(0.0f, 0.0f, 0.0f);
	    Vector3f deltaT = new Vector3f();
	    float lengthR = 0.0f, lengthT = 0.0f, length = 0.0f;
	    float error = 0.0f;
	    // MAXITER caps the loop. Because iter2++ runs only in the loop test, the body can run up
	    // to MAXITER + 1 times, here 71.
	    int MAXITER = 70, iter2 = 0;
		Transform3D alignXform = new Transform3D(); // identity
	    
	    
		 try{	
			 do{ //finish in several iterations
		        // Each model's world transform is its local transform multiplied by the group's
		        // local-to-virtual-world transform. It is rebuilt on every pass because the
		        // previous pass changed one of the models.
		        Transform3D xformN = new Transform3D();
		        Transform3D xformA = new Transform3D();
		        Transform3D xformB = new Transform3D();
		        modelA.getTransformGroup().getTransform(xformA);
		        modelA.getTransformGroup().getLocalToVworld(xformN);
		        xformA.mul(xformN);
		        
		        modelB.getTransformGroup().getTransform(xformB);
		        modelB.getTransformGroup().getLocalToVworld(xformN);
		        xformB.mul(xformN);
		        
		        // get the new transform from patch B to patch A
		        error = alignMatchedPointSets(sampledIndexSetA, xformA, geometryA, sampledIndexSetB, xformB, geometryB, alignXform, errorCiteria);
		        // The edge length ends up holding the residual of the last pass's fit.
		        matchEdge.setLength(error);//assign the error to graph edge
		        
		        // Convergence is measured on the increment itself, as the L1 change of its
		        // quaternion and translation since the previous pass. Example: quaternion
		        // components differing by 0.0002, 0.0001, 0 and 0.0001 and translations differing
		        // by 0.0001, 0.0002 and 0 give 0.0004 + 0.0003 = 0.0007. That is not above 0.0007,
		        // so the loop stops. oldRotation starts as all zeros, so the first pass is
		        // compared with a zero quaternion and shows a large change.
		        alignXform.get(newRotation, newTranslation);
		        deltaR.sub(oldRotation, newRotation);
		        deltaT.sub(oldTranslation, newTranslation);
		        deltaR.absolute();
		        deltaT.absolute();
		        lengthR = deltaR.w + deltaR.x + deltaR.y + deltaR.z;
		        lengthT = deltaT.x + deltaT.y + deltaT.z;
		        length = lengthR + lengthT;
		        oldTranslation.set(newTranslation);
		        oldRotation.set(newRotation);
		        
				// now apply the transformation to the moving model
				Transform3D curTransform = new Transform3D();
				// alignXform maps B onto A, and its inverse maps A toward B, so the same increment
				// can move either model. mul(curTransform) puts the model's existing transform
				// first and the increment after it.
				if (invertXform){
					modelA.getTransformGroup().getTransform(curTransform); //from B to A
					alignXform.invert();
					alignXform.mul(curTransform); 
					modelA.getTransformGroup().setTransform(alignXform);
				}
				else{
					modelB.getTransformGroup().getTransform(curTransform);
			        alignXform.mul(curTransform); 
			        modelB.getTransformGroup().setTransform(alignXform);
				}	        
			} while (((length > 0.0007) & (iter2++ < MAXITER )));				
		 }		       
		 catch (Exception exc){
			 // An exception ends the passes early, leaving the transform from the last completed
			 // pass in the model and its error on the edge.
			 exc.printStackTrace();
		 }
	    
	}
	
	/**
	 * Gathers the selected vertices of every geometry into one flat list of points transformed by
	 * xform. Entry mm of the index list is read against geometry mm, and a null entry is skipped.
	 */
	private static ArrayList getWeightedPointCoordinates(Transform3D xform,
			ArrayList weightedIndexOnGeometry, ArrayList dynGeometry) {


		ArrayList ptlist = new ArrayList();
		for (int mm = 0; mm < weightedIndexOnGeometry.size(); mm++) {
			DynamicIndexedGeometryArray subdynGeometry = (DynamicIndexedGeometryArray) dynGeometry
					.get(mm);

			if (weightedIndexOnGeometry.size() > 0) {
				Collection selectedIndexSetA = (Collection) weightedIndexOnGeometry
						.get(mm);
				if (selectedIndexSetA != null) {
					Point3f[] ptsetAfor1Geom = subdynGeometry
							.getPoint3fArray(selectedIndexSetA);
					for (int i = 0; i < ptsetAfor1Geom.length; i++)
						xform.transform(ptsetAfor1Geom[i]);
					for (int j = 0; j < ptsetAfor1Geom.length; j++)
						ptlist.add(ptsetAfor1Geom[j]);
				}
			}
		}
		return ptlist;

	}
	
	/**
	 * Pairs each transformed A vertex with its nearest transformed B vertex and returns four
	 * index-aligned arrays: A points, A normals, B points and B normals. A disThresh of -1 keeps
	 * every pair that has a match, and a positive value keeps only pairs closer than it. Any other
	 * value prints a message and yields empty arrays. Normals go through Transform3D.transform on
	 * a Vector3f, which ignores translation.
	 */
	public static ArrayList computeMatchedPointSet(
			ArrayList geomIndexSetsOnGeometryA, Transform3D xformA,
			ArrayList<DynamicIndexedGeometryArray> dynGeometryA,
			ArrayList geomIndexSetsOnGeometryB, Transform3D xformB,
			ArrayList<DynamicIndexedGeometryArray> dynGeometryB,
			float disThresh){
		ArrayList<Point3f> matchedPtListA = new ArrayList<Point3f>();
		ArrayList<Vector3f> matchedNormListA = new ArrayList<Vector3f>();
		ArrayList<Point3f> matchedPtListB = new ArrayList<Point3f>();
		ArrayList<Vector3f> matchedNormListB = new ArrayList<Vector3f>();

		ArrayList<Point3f> ptlistA = new ArrayList<Point3f>();
		ArrayList<Point3f> ptlistB = new ArrayList<Point3f>();
		ArrayList<Vector3f> normalListA = new ArrayList<Vector3f>();
		ArrayList<Vector3f> normalListB = new ArrayList<Vector3f>();
		int mm;
		// Entry mm of the index list must line up with entry mm of dynGeometryA. A null entry adds
		// no points for that geometry.
		for (mm = 0; mm < geomIndexSetsOnGeometryA.size(); mm++) {
			DynamicIndexedGeometryArray subdynGeometryA = dynGeometryA
					.get(mm);
			Collection selectedIndexSetA = (Collection) geomIndexSetsOnGeometryA
					 .get(mm);
			if (selectedIndexSetA != null) {
				Point3f[] ptsetAfor1Geom = subdynGeometryA
						.getPoint3fArray(selectedIndexSetA);
				Vector3f[] normalsetAfor1Geom = subdynGeometryA
						.getNormal3fArray(selectedIndexSetA);
				for (int i = 0; i < ptsetAfor1Geom.length; i++) {
					xformA.transform(ptsetAfor1Geom[i]);
					xformA.transform(normalsetAfor1Geom[i]);
					ptlistA.add(ptsetAfor1Geom[i]);
					normalListA.add(normalsetAfor1Geom[i]);
				}
			}
		}
		for (mm = 0; mm < geomIndexSetsOnGeometryB.size(); mm++) {
			DynamicIndexedGeometryArray subdynGeometryB = dynGeometryB
					.get(mm);
			Collection selectedIndexSetB = (Collection) geomIndexSetsOnGeometryB
					.get(mm);
			if (selectedIndexSetB != null) {
				Point3f[] ptsetBfor1Geom = subdynGeometryB
						.getPoint3fArray(selectedIndexSetB);
				Vector3f[] normalsetBfor1Geom = subdynGeometryB
						.getNormal3fArray(selectedIndexSetB);
				for (int i = 0; i < ptsetBfor1Geom.length; i++) {
					xformB.transform(ptsetBfor1Geom[i]);
					xformB.transform(normalsetBfor1Geom[i]);
					ptlistB.add(ptsetBfor1Geom[i]);
					normalListB.add(normalsetBfor1Geom[i]);
				}
			}
		}
		// Index i in ptsetA and normalsA refers to the same vertex, and likewise for ptsetB and
		// normalsB.
		Point3f[] ptsetA = new Point3f[ptlistA.size()];
		Point3f[] ptsetB = new Point3f[ptlistB.size()];
		Vector3f[] normalsA = new Vector3f[normalListA.size()];
		Vector3f[] normalsB = new Vector3f[normalListB.size()];
		for (int i = 0; i < ptlistA.size(); i++) {
			ptsetA[i] = ptlistA.get(i);
			normalsA[i] = normalListA.get(i);
		}
		for (int i = 0; i < ptlistB.size(); i++) {
			ptsetB[i] = ptlistB.get(i);
			normalsB[i] = normalListB.get(i);
		}
		// Entry i holds the index in ptsetB nearest to ptsetA[i], or -1, which is skipped below.
		// There is one entry per A point, and a B point may be paired with several A points.
		int[] mapA2BIndices = PointAlgorithms.computeMinDistanceMap(ptsetA,
				ptsetB);

		// The threshold test sits inside the loop, so a non-positive threshold other than -1
		// prints its message once per A point.
		for (int i = 0; i < mapA2BIndices.length; i++)
			if (disThresh == -1.0f) {
				if (mapA2BIndices[i] != -1) {
					// get the points out
					matchedPtListA.add(ptsetA[i]);
					matchedNormListA.add(normalsA[i]);
					matchedPtListB.add(ptsetB[mapA2BIndices[i]]);
					matchedNormListB.add(normalsB[mapA2BIndices[i]]);
				}
			} else if (disThresh > 0.0f) {
				if (mapA2BIndices[i] != -1) {
					// get the points out
					Point3f a = ptsetA[i];
					Point3f b = ptsetB[mapA2BIndices[i]];
					// The test is a strict less-than: with disThresh 0.5, a pair exactly 0.5 apart
					// is dropped and a pair 0.49 apart is kept.
					float dis = a.distance(b);
					
					if (dis < disThresh) {
						matchedPtListA.add(ptsetA[i]);
						matchedNormListA.add(normalsA[i]);
						matchedPtListB.add(ptsetB[mapA2BIndices[i]]);
						matchedNormListB.add(normalsB[mapA2BIndices[i]]);
					}
				}
			} else
				System.out.println("Neigative distance threshold detected!");
		Point3f[] matchedptsetA = matchedPtListA
				.toArray(new Point3f[0]);
		Vector3f[] matchednormsetA = matchedNormListA
				.toArray(new Vector3f[0]);
		Point3f[] matchedptsetB = matchedPtListB
				.toArray(new Point3f[0]);
		Vector3f[] matchednormsetB = matchedNormListB
				.toArray(new Vector3f[0]);
		// Callers read this list by position, so the order A points, A normals, B points, B
		// normals must not change.
		ArrayList returnList = new ArrayList();
		returnList.add(matchedptsetA);
		returnList.add(matchednormsetA);
		returnList.add(matchedptsetB);
		returnList.add(matchednormsetB);
		return returnList;
	}
	
	/**
	 * Same fit as alignMatchedPointSets, except that matches whose B point appears in
	 * weightedIndex carry the given weight in point to point fitting. The point to plane branch
	 * takes no weights. The method returns the mean squared error of the unweighted matches only;
	 * the weighted mean is only printed.
	 */
	public static float alignMatchedWeightedPointSets(
			ArrayList geomIndexSetsOnGeometryA, Transform3D xformA,
			ArrayList<DynamicIndexedGeometryArray> dynGeometryA,
			ArrayList geomIndexSetsOnGeometryB, Transform3D xformB,
			ArrayList<DynamicIndexedGeometryArray> dynGeometryB,
			Transform3D xformAToB, ArrayList weightedIndex, double weight,
			String errorCiteria) {
		boolean optVerbose = true;
		float error = 0;
		float error_weighted = 0;
		try {
			xformAToB.setIdentity();
			ArrayList parameters = computeMatchedPointSet(geomIndexSetsOnGeometryA,
					xformA, dynGeometryA, geomIndexSetsOnGeometryB, xformB,
					dynGeometryB, -1.0f);

			Point3f[] matchedptsetA = (Point3f[]) parameters.get(0);
			Vector3f[] matchednormsetA = (Vector3f[]) parameters.get(1);
			Point3f[] matchedptsetB = (Point3f[]) parameters.get(2);
			Vector3f[] matchednormsetB = (Vector3f[]) parameters.get(3);

			double[] weights = new double[matchedptsetA.length];
			// Weighted B points are produced with the same xformB, so their coordinates equal
			// those of matched B points for the same vertices. contains then finds them through
			// Tuple3f value equality.
			ArrayList weightedPts = getWeightedPointCoordinates(xformB,
					weightedIndex, dynGeometryB);

			int numWeighted = 0;
			// Example: 10 matches, 3 of whose B points are in weightedPts, give those 3 the value
			// weight, give the other 7 the value 1.0, and set numWeighted to 3.
			for (int m = 0; m < weights.length; m++) {
				if (weightedPts.contains(matchedptsetB[m])) {

					weights[m] = weight;
					numWeighted++;
				} else
					weights[m] = 1.0;
			}

			// With fewer than three pairs, xformAToB stays at the identity it was reset to.
			if (matchedptsetA.length >= 3) {
				Matrix4d transform = new Matrix4d();
				if (errorCiteria.equalsIgnoreCase("Point to Point"))
					transform = PointAlgorithms.matchWeightedPointsets(matchedptsetB,
							matchedptsetA, weights, false);
				else
					transform = PointAlgorithms.matchPointsetsPointToPlane(
							matchedptsetB, matchedptsetA, matchednormsetB,
							matchednormsetA, false);
				xformAToB.set(transform);
			} else {
				System.out.println("Matching " + matchedptsetA.length
						+ " points is not enough." + " At least "
						+ "3 points on each surface must be selected.");
			}
			// The A points are moved in place by the fitted transform, and each match's squared
			// distance goes into one of two sums depending on whether its B point is weighted.
			for (int i = 0; i < matchedptsetA.length; i++) {
				xformAToB.transform(matchedptsetA[i]);
				if (weightedPts.contains(matchedptsetB[i])) {
					error_weighted += matchedptsetA[i]
							.distanceSquared(matchedptsetB[i]);

				} else
					error += matchedptsetA[i].distanceSquared(matchedptsetB[i]);
			}
			// Example: a weighted sum of 0.6 over 3 points gives 0.2, and an unweighted sum of 1.4
			// over the remaining 7 gives 0.2.
			error_weighted /= numWeighted; // average
			error /= (weights.length - numWeighted);
			if (optVerbose) {
				System.out.println("Weighted Points " + numWeighted);
				System.out.println("Total matched points" + weights.length);
				System.out.println("Alignment weighted points error = "
						+ error_weighted);
				System.out.println("Alignment unweighted points error = "
						+ error);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// After an exception, the value returned is whatever error had reached, which is 0 if the
		// failure came early.
		return error;
	}

	/**
	 * Computes the transform that aligns the matched points of set B to set A
	 * and returns the mean squared distance after alignment.
	 * 
	 * @param geomIndexSetsOnGeometryA
	 *            Index sets of the first point set, one per geometry
	 * @param xformA
	 *            Transform applied to the first point set
	 * @param dynGeometryA
	 *            A list of dynamic geometry arrays of the first point set
	 * @param geomIndexSetsOnGeometryB
	 *            Index sets of the second point set, one per geometry
	 * @param xformB
	 *            Transform applied to the second point set
	 * @param dynGeometryB
	 *            A list of dynamic geometry arrays of the second point set
	 * @param xformBToA
	 *            Receives the transform bringing set B to set A
	 * @param errorCiteria
	 *            "Point to Point" or point to plane matching
	 */

	public static float alignMatchedPointSets(ArrayList geomIndexSetsOnGeometryA,
			Transform3D xformA,
			ArrayList<DynamicIndexedGeometryArray> dynGeometryA,
			ArrayList geomIndexSetsOnGeometryB, Transform3D xformB,
			ArrayList<DynamicIndexedGeometryArray> dynGeometryB,
			Transform3D xformBToA, String errorCiteria) {
		boolean optVerbose = false;
		float error = 0;
		try {
			// Reset to identity so that a caller gets an identity increment, and leaves its model
			// in place, when too few matches exist.
			xformBToA.setIdentity();
			ArrayList parameters = computeMatchedPointSet(geomIndexSetsOnGeometryA, xformA, dynGeometryA, 
					geomIndexSetsOnGeometryB, xformB, dynGeometryB, -1.0f);
			                                         
			Point3f[] matchedptsetA = (Point3f[]) parameters.get(0);
			Vector3f[] matchednormsetA = (Vector3f[]) parameters.get(1);
			Point3f[] matchedptsetB = (Point3f[]) parameters.get(2);
			Vector3f[] matchednormsetB = (Vector3f[]) parameters.get(3);

			// At least three pairs are needed before fitting; otherwise the error below is
			// measured under the identity transform.
			if (matchedptsetA.length >= 3) {
				Matrix4d transform = new Matrix4d();
				if(errorCiteria.equalsIgnoreCase("Point to Point"))
				transform = PointAlgorithms.matchPointsets(matchedptsetB,
						matchedptsetA, false);
				else {
				transform = PointAlgorithms.matchPointsetsPointToPlane(matchedptsetB,matchedptsetA,
                        matchednormsetB,matchednormsetA,false);
				}
				xformBToA.set(transform); //bring the 2 to 1
			} else {
				System.out.println("Matching " + matchedptsetA.length
						+ " points is not enough. At least "
						+ "3 points on each surface must be selected.");
			}
			
			// Example: matched B points lying 1 and 3 away from their A partners after the fit
			// give (1 + 9) / 2 = 5.
			for (int i = 0; i < matchedptsetA.length; i++) {
				xformBToA.transform(matchedptsetB[i]);
				error += matchedptsetB[i].distanceSquared(matchedptsetA[i]);
			}
			error /= matchedptsetA.length; // average
			if (optVerbose) {
				System.out.println("Alignment error = " + error);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return error;
	}
	
	/**
	 * Variant that drops pairs at least disThresh apart before fitting and reports the mean
	 * Euclidean distance, not the squared one. Residuals of 1 and 3 give 2 here, against 5 in
	 * alignMatchedPointSets.
	 */
	public static float alignDistanceThreshMatchedPointSets(
			ArrayList geomIndexSetsOnGeometryA, Transform3D xformA,
			ArrayList<DynamicIndexedGeometryArray> dynGeometryA,
			ArrayList geomIndexSetsOnGeometryB, Transform3D xformB,
			ArrayList<DynamicIndexedGeometryArray> dynGeometryB,
			Transform3D xformBToA, String errorCiteria, float disThresh) {
		boolean optVerbose = false;
		float error = 0;
		try {
			xformBToA.setIdentity();
			ArrayList parameters = computeMatchedPointSet(
					geomIndexSetsOnGeometryA, xformA, dynGeometryA,
					geomIndexSetsOnGeometryB, xformB, dynGeometryB, disThresh);

			Point3f[] matchedptsetA = (Point3f[]) parameters.get(0);
			Vector3f[] matchednormsetA = (Vector3f[]) parameters.get(1);
			Point3f[] matchedptsetB = (Point3f[]) parameters.get(2);
			Vector3f[] matchednormsetB = (Vector3f[]) parameters.get(3);

			if (matchedptsetA.length >= 3) {
				Matrix4d transform = new Matrix4d();
				if (errorCiteria.equalsIgnoreCase("Point to Point"))
					transform = PointAlgorithms.matchPointsets(matchedptsetB,
							matchedptsetA, false);
				else
					transform = PointAlgorithms.matchPointsetsPointToPlane(
							matchedptsetB, matchedptsetA, matchednormsetB,
							matchednormsetA, false);
				xformBToA.set(transform);
			} else {
				System.out.println("Matching " + matchedptsetA.length
						+ " points is not enough. At least "
						+ "3 points on each surface must be selected.");
			}
			// The B points are moved in place by the fitted transform before each distance is
			// taken.
			for (int i = 0; i < matchedptsetA.length; i++) {
				xformBToA.transform(matchedptsetB[i]);
				error += matchedptsetB[i].distance(matchedptsetA[i]);
			}
			error /= matchedptsetA.length; // average
			if (optVerbose) {
				System.out.println("Alignment error = " + error);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return error;
	}
	/**
	 * ICP between two BranchGroups whose parents must be TransformGroups. Only each parent's local
	 * transform gives world positions; the local-to-virtual-world transform is not used. Each pass
	 * fits a point to point increment from the distance-filtered matches and composes it onto the
	 * moving group's parent. The method returns the mean distance of the last pass.
	 */
	public static float alignSurfaceWithICP(BranchGroup fixBg,
							ArrayList sampledIndexSetA, ArrayList dynamicGeometriesA,
							BranchGroup movBg, ArrayList sampledIndexSetB, ArrayList dynamicGeometriesB,
							float disThresh) {

						    Quat4f oldRotation = new Quat4f();
						    Quat4f newRotation = new Quat4f();
						    Quat4f deltaR = new Quat4f();
						    Vector3f oldTranslation = new Vector3f(0.0f, 0.0f, 0.0f);
						    Vector3f newTranslation = new Vector3f(0.0f, 0.0f, 0.0f);
						    Vector3f deltaT = new Vector3f();
						    float lengthR = 0.0f, lengthT = 0.0f, length = 0.0f;
						    float error = 0.0f;
						    // MAXITER of 40 allows the moving group to be updated up to 41 times.
						    int MAXITER =40, iter2 = 0;
							Transform3D alignXform = new Transform3D(); // identity

							try{	
						        do{
						            Transform3D xformA = new Transform3D();
						            Transform3D xformB = new Transform3D();
						            ((TransformGroup)fixBg.getParent()).getTransform(xformA);
						            ((TransformGroup)movBg.getParent()).getTransform(xformB);
						            // The index sets are not resampled, so each pass re-matches
						            // the same vertices at their new positions.
						            error = alignDistanceThreshMatchedPointSets(sampledIndexSetA, xformA, dynamicGeometriesA, 
						            		sampledIndexSetB, xformB, dynamicGeometriesB, 
						            		alignXform,"Point to Point", disThresh);
							        alignXform.get(newRotation, newTranslation);
							        deltaR.sub(oldRotation, newRotation);
							        deltaT.sub(oldTranslation, newTranslation);
							        deltaR.absolute();
							        deltaT.absolute();
							        lengthR = deltaR.w + deltaR.x + deltaR.y + deltaR.z;
							        lengthT = deltaT.x + deltaT.y + deltaT.z;
							        length = lengthR + lengthT;
							        oldTranslation.set(newTranslation);
							        oldRotation.set(newRotation);
									//now apply the transformation to the moving object
									Transform3D curTransform = new Transform3D();
							        ((TransformGroup)movBg.getParent()).getTransform(curTransform);
							        // As in alignMatchedPatchPair, the increment is applied after
							        // the moving group's existing transform.
							        alignXform.mul(curTransform); 
							        ((TransformGroup)movBg.getParent()).setTransform(alignXform);
						    } while (((length > 0.0007) & (iter2++ < MAXITER)));							        
						} catch (Exception exc) {
						            exc.printStackTrace();
						}
						return error;
					}
	
	/**
	 * ICP between models[0] and models[1] over the given selections. The fit maps model 1's points
	 * onto model 0's, and its inverse is composed into model 0's transform, so model 1 stays
	 * fixed. The loop stops on a small increment change, a small error change, the iteration cap,
	 * or a null fit.
	 */
	public static void alignModel3DWithICP(Model3D[]models, ArrayList selSufNeighborIndexA, ArrayList selSufNeighborIndexB, boolean PointToPlane){
		
		Quat4f oldRotation = new Quat4f();
	    Quat4f newRotation = new Quat4f();
	    Quat4f deltaR = new Quat4f();
	    Vector3f oldTranslation = new Vector3f(0.0f, 0.0f, 0.0f);
	    Vector3f newTranslation = new Vector3f(0.0f, 0.0f, 0.0f);
	    Vector3f deltaT = new Vector3f();
	    float lengthR = 0.0f, lengthT = 0.0f, length = 0.0f;
	    float error = 0, preError = 0.0f;
	    // threshError is the change in mean error between passes that must be exceeded for the
	    // loop to continue.
	    double devError = 0.0, threshError = 0.0001;
	    int MaxIter =60, iter2 = 0;
		Transform3D alignXform = new Transform3D(); // identity

		try{	
	        do{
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
	            // Reset on every pass because the previous pass inverted alignXform and composed
	            // it into model 0.
	            alignXform.setIdentity();
	            ArrayList<Point3f> matchedPtListA = new ArrayList<Point3f>();
        		ArrayList<Vector3f> matchedNormListA = new ArrayList<Vector3f>();
        		ArrayList<Point3f> matchedPtListB = new ArrayList<Point3f>();
        		ArrayList<Vector3f> matchedNormListB = new ArrayList<Vector3f>();
        		// Coordinates and normals are taken from the models on every pass, so they follow
        		// the transform written at the end of the previous pass.
        		Point3f[] ptsetA = models[0].getSelectedPointCoordinates(selSufNeighborIndexA);
            	Point3f[] ptsetB = models[1].getSelectedPointCoordinates(selSufNeighborIndexB);
            	Vector3f[] normalsA = models[0].getSelectedPointNormals(selSufNeighborIndexA);
            	Vector3f[] normalsB = models[1].getSelectedPointNormals(selSufNeighborIndexB);
            	for (int i = 0; i < ptsetA.length; i++){
                	xformA.transform(ptsetA[i]);
                	xformA.transform(normalsA[i]);
                }
                for (int i = 0; i < ptsetB.length; i++){
                	xformB.transform(ptsetB[i]);
                	xformB.transform(normalsB[i]);
                }
                int[] mapA2BIndices = PointAlgorithms.computeMinDistanceMap(ptsetA,ptsetB);
                // Only A points with a nearest B point contribute, and one B point can be paired
                // with several A points.
                for (int i = 0; i < mapA2BIndices.length; i++){

                	if(mapA2BIndices[i] != -1){
               			matchedPtListA.add(ptsetA[i]);
                		matchedNormListA.add(normalsA[i]);
                		matchedPtListB.add(ptsetB[mapA2BIndices[i]]);
                		matchedNormListB.add(normalsB[mapA2BIndices[i]]);
                	}              	
                }
            	Point3f[] matchedptsetA = matchedPtListA.toArray(new Point3f[0]);
        		Point3f[] matchedptsetB = matchedPtListB.toArray(new Point3f[0]);           	
        		Vector3f[] matchednormsetA = matchedNormListA.toArray(new Vector3f[0]);
        		Vector3f[] matchednormsetB = matchedNormListB.toArray(new Vector3f[0]);
				Matrix4d transform = new Matrix4d();
        		if(PointToPlane){
        			// Point to plane is used only when PointToPlane is set, at least 30 passes
        			// have run and there are at least 1000 matches. Example: on pass 31, 1200
        			// matches use point to plane, while 900 matches still use point to point.
        			if (iter2 >= 30 && matchedptsetA.length >= 1000){
        				//drop matches with zero-length normals
        				ArrayList para = checkNormals(matchedptsetA, matchedptsetB, matchednormsetA, matchednormsetB);
        				Point3f[] matchptsetA = (Point3f[]) para.get(0);
        				Point3f[] matchptsetB = (Point3f[]) para.get(1);
        				Vector3f[]matchnormsetA = (Vector3f[]) para.get(2);
        				Vector3f[]matchnormsetB = (Vector3f[]) para.get(3);
        				
        				transform = PointAlgorithms.matchPointsetsPointToPlane(matchptsetB,matchptsetA,
                        matchnormsetB,matchnormsetA,false);
        				
        			}
        			else{
        				transform = PointAlgorithms.
        	        	matchPointsets(matchedptsetB, matchedptsetA, false);
        			}
        		}
        		else{
        			transform = PointAlgorithms.
        	    	matchPointsets(matchedptsetB, matchedptsetA, false);     
        		}
        		if(transform != null){ //matrix not Singular
        			alignXform.set(transform); 
        			for (int i = 0; i < matchedptsetA.length; i++){
        				alignXform.transform(matchedptsetA[i]);
        				error += matchedptsetA[i].distance(matchedptsetB[i]);
                	}
                	// Mean Euclidean distance over the pairs after the fit; residuals of 0.2 and
                	// 0.4 give 0.3.
                	error /= matchedptsetA.length; // average	
                	alignXform.get(newRotation, newTranslation);
    	            deltaR.sub(oldRotation, newRotation);
    	            deltaT.sub(oldTranslation, newTranslation);
    	            deltaR.absolute();
    	            deltaT.absolute();
    	            lengthR = deltaR.w + deltaR.x + deltaR.y + deltaR.z;
    	            lengthT = deltaT.x + deltaT.y + deltaT.z;
    	            length = lengthR + lengthT;
    	            oldTranslation.set(newTranslation);
    	            oldRotation.set(newRotation);
    				//now apply the inverted transformation to the first model
    				Transform3D curTransform = new Transform3D();
    				tg0.getTransform(curTransform); 
    				alignXform.invert();
    		        alignXform.mul(curTransform); 
    		        tg0.setTransform(alignXform);
    		        // Once the error changes by no more than 0.0001 between passes, the loop ends
    		        // even if the transform is still moving.
    		        devError = Math.abs(error-preError);
    		        preError = error;	            	
        		}
        		else{
        			// Pushing iter2 past MaxIter makes the iteration test fail, so a null fit ends
        			// the loop with model 0 unchanged on this pass.
        			iter2 = MaxIter + 2;
        			System.out.println("ICP failed, stop running!");
        		}
	        } while (((length > 0.0007) & (devError > threshError) & (iter2++ < MaxIter)));
	    }	        
		catch (Exception exc) {
	        exc.printStackTrace();
		}		
	}
	/**
	 * Aligns modelAlign to modelIntact with point to point ICP, composing the inverse of each fit
	 * into modelAlign's transform. The point sets are chosen once before the loop: every vertex of
	 * modelAlign, and the vertices of modelIntact outside occupyIndexSetIntact, each randomly
	 * thinned by sampleAllUnlockIndexArray. The loop stops on the same three tests as the other
	 * overload.
	 */
	public static void alignModel3DWithICP(Model3D modelIntact, Model3D modelFixed, Model3D modelAlign, ArrayList occupyIndexSetIntact, double disThresh){
		
		Quat4f oldRotation = new Quat4f();
	    Quat4f newRotation = new Quat4f();
	    Quat4f deltaR = new Quat4f();
	    Vector3f oldTranslation = new Vector3f(0.0f, 0.0f, 0.0f);
	    Vector3f newTranslation = new Vector3f(0.0f, 0.0f, 0.0f);
	    Vector3f deltaT = new Vector3f();
	    float lengthR = 0.0f, lengthT = 0.0f, length = 0.0f;
	    float error = 0, preError = 0.0f, ratio = 0.0f;
	    double devError = 0.0, threshError = 0.0001;
	    int MaxIter =60, iter2 = 0;
		Transform3D alignXform = new Transform3D(); // identity

		ArrayList occupyIndexSetAlign = new ArrayList();
	    // An empty locked list means that no vertex of modelAlign is excluded.
	    ArrayList ptA = sampleAllUnlockIndexArray(modelAlign, occupyIndexSetAlign);
	    ArrayList ptB = sampleAllUnlockIndexArray(modelIntact, occupyIndexSetIntact);
		try{	
	        do{
		        Transform3D xformN = new Transform3D();
	            Transform3D xformA = new Transform3D();
	            Transform3D xformB = new Transform3D();
	            TransformGroup tg0 = modelAlign.getTransformGroup();
	            TransformGroup tg1 = modelIntact.getTransformGroup();	            
	            tg0.getTransform(xformA);
	            tg0.getLocalToVworld(xformN);
	            xformA.mul(xformN);	            	              
	            tg1.getTransform(xformB);
	            tg1.getLocalToVworld(xformN);
	            xformB.mul(xformN);
	            alignXform.setIdentity();
	            ArrayList<Point3f> matchedPtListA = new ArrayList<Point3f>();	   
        		ArrayList<Point3f> matchedPtListB = new ArrayList<Point3f>();
        		Point3f[] ptsetA = modelAlign.getSelectedPointCoordinates(ptA);
            	Point3f[] ptsetB = modelIntact.getSelectedPointCoordinates(ptB);   
            	for (int i = 0; i < ptsetA.length; i++){
                	xformA.transform(ptsetA[i]);
                }
                for (int i = 0; i < ptsetB.length; i++){
                	xformB.transform(ptsetB[i]);
                }
                // Matching is redone on every pass against the fixed sample sets, so only the
                // positions change, not which vertices take part.
                int[] mapA2BIndices = PointAlgorithms.computeMinDistanceMap(ptsetA,ptsetB);
                for (int i = 0; i < mapA2BIndices.length; i++){
                	if(mapA2BIndices[i] != -1){
                		matchedPtListA.add(ptsetA[i]);
                		matchedPtListB.add(ptsetB[mapA2BIndices[i]]);
                	}              	
                }
                Point3f[] matchedptsetA = matchedPtListA.toArray(new Point3f[0]);
        		Point3f[] matchedptsetB = matchedPtListB.toArray(new Point3f[0]);           	

				Matrix4d transform = new Matrix4d();
        		transform = PointAlgorithms.
        	    	matchPointsets(matchedptsetB, matchedptsetA, false);     
        		alignXform.set(transform); 
        		for (int i = 0; i < matchedptsetA.length; i++){
        				alignXform.transform(matchedptsetA[i]);
        				error += matchedptsetA[i].distance(matchedptsetB[i]);
                }
                error /= matchedptsetA.length; // average	
                alignXform.get(newRotation, newTranslation);
                deltaR.sub(oldRotation, newRotation);
                deltaT.sub(oldTranslation, newTranslation);
                deltaR.absolute();
                deltaT.absolute();
                lengthR = deltaR.w + deltaR.x + deltaR.y + deltaR.z;
                lengthT = deltaT.x + deltaT.y + deltaT.z;
                length = lengthR + lengthT;
                oldTranslation.set(newTranslation);
                oldRotation.set(newRotation);
    			//now apply the inverted transformation to the model being aligned
    			Transform3D curTransform = new Transform3D();
    			tg0.getTransform(curTransform); 
    			alignXform.invert();
    		    alignXform.mul(curTransform); 
    		    // The inverse fit is applied after modelAlign's existing transform, moving
    		    // modelAlign toward modelIntact.
    		    tg0.setTransform(alignXform);
    		    devError = Math.abs(error-preError);
    		    preError = error;	            	
	        } while (((length > 0.0007) & (devError > threshError) & (iter2++ < MaxIter)));
	    }	        
		catch (Exception exc) {
	        exc.printStackTrace();
		}		
	}
	/**
	 * Returns a flat list of vertex indices, drawn from every geometry of the model, that are not
	 * in that geometry's locked set. The list is randomly sampled at rate 0.4 when the model has
	 * more than 3000 points and at 1.0 otherwise. lockedIndex must be either empty or hold one
	 * collection per geometry, in geometry order.
	 */
	public static ArrayList sampleAllUnlockIndexArray(Model3D model, ArrayList lockedIndex){
		// A new set is made for every geometry, so each entry holds only that geometry's
		// unlocked indices.
		Collection ptsIndex = new HashSet();
		ArrayList geomIndexSetOnGeometry = new ArrayList();
		ArrayList geometry = new ArrayList();
		
		for (int i =0; i<model.dynamicGeometries.size(); i++){
            DynamicIndexedGeometryArray dynGeometry = model.getGeometry(i);          
            geometry.add(dynGeometry);
            ptsIndex = new HashSet();
            IndexedGeometryArray byRefGeometry = dynGeometry.getGeometry();
            Collection lockedIndexSet = null;
            if(lockedIndex.size()>0){
            	lockedIndexSet = (Collection)lockedIndex.get(i);
            }
            else{
            	lockedIndexSet = new HashSet();
            }
            // Every vertex index from 0 to getVertexCount() - 1 of the by-reference geometry is
            // tested; 4 vertices with {1} locked give {0, 2, 3}.
            for (int index = 0; index < byRefGeometry.getVertexCount(); index++)
            {
                if (!lockedIndexSet.contains(index))
                {
                    ptsIndex.add(index);
                }
            }
            geomIndexSetOnGeometry.add(ptsIndex);
		}
		ArrayList sampledSet = new ArrayList();
		// The rate comes from getNumOfPoints, not from the number of unlocked indices, so a model
		// with 5000 points is sampled at 0.4 even if most of its vertices are locked; exactly 3000
		// points gives 1.0.
		if(model.getNumOfPoints() > 3000)
			sampledSet = PointAlgorithms.randomSampling(geomIndexSetOnGeometry, geometry, 0.4, false);
		else
			sampledSet = PointAlgorithms.randomSampling(geomIndexSetOnGeometry, geometry, 1.0, false);

		ArrayList sampledIndexSet = new ArrayList();
		// The per-geometry sets are concatenated in geometry order, so the result does not say
		// which geometry an index came from.
		for (int i = 0; i <sampledSet.size(); i++ ){
			Collection indexSet = (Collection)sampledSet.get(i);
			sampledIndexSet.addAll(indexSet);
		}
		return sampledIndexSet;
	}
	/**
	 * Keeps only the pairs in which both normals have nonzero length, preserving order and index
	 * alignment. normsetA's length bounds the loop, so all four arrays must have the same length.
	 * Example: normal lengths (1,1), (0,1) and (1,1) keep pairs 0 and 2.
	 */
	private static ArrayList checkNormals(Point3f[] ptsetA, Point3f[] ptsetB, Vector3f[] normsetA, Vector3f[] normsetB){
		ArrayList para = new ArrayList();		
		ArrayList ptarrayA = new ArrayList();
		ArrayList ptarrayB = new ArrayList();
		ArrayList normarrayA = new ArrayList();
		ArrayList normarrayB = new ArrayList();
		for (int i = 0; i < normsetA.length; i++){
			if(normsetA[i].length() != 0.0f && normsetB[i].length() != 0.0f){
				ptarrayA.add(ptsetA[i]);
				ptarrayB.add(ptsetB[i]);
				normarrayA.add(normsetA[i]);
				normarrayB.add(normsetB[i]);
			}
		}
		Point3f[] ptA = new Point3f[ptarrayA.size()];
		Point3f[] ptB = new Point3f[ptarrayB.size()];
		Vector3f[] normA = new Vector3f[normarrayA.size()];
		Vector3f[] normB = new Vector3f[normarrayB.size()];
		ptarrayA.toArray(ptA);
		ptarrayB.toArray(ptB);
		normarrayA.toArray(normA);
		normarrayB.toArray(normB);
		para.add(ptA);
		para.add(ptB);
		para.add(normA);
		para.add(normB);
		return para;
	}
	/* This method is to align 2 models using a 2D plane local tangent transformation
	 * 
	 */
	public static void alignModel3DWithInTangentPlane(Model3D[]models, ArrayList [] lockedIndex, Vector3f rotateAxis,Point3f rotatePoint,
			Point3f refPoint){
		
		// Runs once, with no iteration. The unlocked points of both models are moved to world
		// space, TangentPlaneAlignment computes a transform, and that transform is composed after
		// models[0]'s current transform, so models[1] stays fixed.
		Transform3D alignXform = new Transform3D(); // identity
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
        alignXform.setIdentity();
        // lockedIndex[0] goes with models[0] and lockedIndex[1] with models[1].
        Point3f[] ptsetA = models[0].getUnSelectedPointCoordinates(lockedIndex[0]);
    	Point3f[] ptsetB = models[1].getUnSelectedPointCoordinates(lockedIndex[1]);
    	for (int i = 0; i < ptsetA.length; i++){
        	xformA.transform(ptsetA[i]);
        }
        for (int i = 0; i < ptsetB.length; i++){
        	xformB.transform(ptsetB[i]);
        }
        TangentPlaneAlignment tangentAlign = new TangentPlaneAlignment(xformA,rotateAxis,rotatePoint,refPoint);
        alignXform = tangentAlign.doAlignment(ptsetA, ptsetB, tg0, rotateAxis, rotatePoint, refPoint);
        Transform3D curTransform = new Transform3D();
        tg0.getTransform(curTransform);
        // Left-multiplying applies the returned transform after the model's existing one, and the
        // result is stored as model 0's new transform.
        alignXform.mul(curTransform);
		tg0.setTransform(alignXform);
    }
	/* This method is to align 2 models using 1 D nonlinear approach
	 * 
	 */
	
	public static void alignModel3DWith1DNonelinear(Model3D[]models, ArrayList selSufNeighborIndexA, ArrayList selSufNeighborIndexB, Vector3f rotateAxis,Point3f rotatePoint){
        
		// Same single-pass pattern as the tangent plane method, but it uses the selected points
		// and their world-space normals and hands them to SpinImageAlignment.
		Transform3D alignXform = new Transform3D(); // identity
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
        alignXform.setIdentity();
        Point3f[] ptsetA = models[0].getSelectedPointCoordinates(selSufNeighborIndexA);
    	Point3f[] ptsetB = models[1].getSelectedPointCoordinates(selSufNeighborIndexB);
    	Vector3f[] normalsA = models[0].getSelectedPointNormals(selSufNeighborIndexA);
    	Vector3f[] normalsB = models[1].getSelectedPointNormals(selSufNeighborIndexB);
    	for (int i = 0; i < ptsetA.length; i++){
        	xformA.transform(ptsetA[i]);
        	xformA.transform(normalsA[i]);
        }
        for (int i = 0; i < ptsetB.length; i++){
        	xformB.transform(ptsetB[i]);
        	xformB.transform(normalsB[i]);
        }
        // SpinImageAlignment receives model 0's world transform together with the rotation axis
        // and point. Its result is composed into model 0's transform just as in the tangent plane
        // method.
        SpinImageAlignment spinAlign = new SpinImageAlignment(xformA, rotateAxis, rotatePoint);
        
        alignXform = spinAlign.doSpinImageAlignment(ptsetA, ptsetB,normalsA, normalsB, tg0, rotateAxis, rotatePoint);
        Transform3D curTransform = new Transform3D();
        tg0.getTransform(curTransform);
        alignXform.mul(curTransform);
		tg0.setTransform(alignXform);
    }
}
