/*
 * Matches spin images between a fragment model and an intact model and uses the matched vertex
 * pairs to align the two. A stack of spin images is built first, either in the background by
 * BuildStackTask or directly by buildSpinImageStack. Each build samples the unlocked vertices,
 * estimates their curvature and keeps spin images only for points whose curvature falls in
 * selected histogram bars; parallel lists and maps are tied together by spin image position.
 * computePairMatch scores fragment images against intact ones, filters the best candidates by
 * geometric consistency and distance in matchPtwithGeometry, and wraps the survivors as
 * SpinImageMatch objects. autoAlignWithMatch takes one pair through a staged alignment that
 * computeAlignmentError accepts or rejects.
 */
package algorithms.search;

import algorithms.MeshAlgorithms;
import algorithms.PointAlgorithms;
import algorithms.SurfaceAlignment;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.Model3D;

import graph.GraphNode;
import graph.MeshGraph;
import graph.MeshVertex;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFrame;
import javax.swing.SwingWorker;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import math.Matrix;

import org.jfree.data.statistics.HistogramDataset;

import utils.ColorMapUtils;

/**
 * The only field the shown methods read is alphaVal, so one instance can serve several model pairs
 * in turn.
 */
public class SpinImageMatchAlgorithms {

	JFrame frame;
	ArrayList[] buffSpinImagesArr = null;
	ArrayList[] spinToSurfaceIndex = null;
	/**
	 * Passed unchanged to SpinImage.computeSpinImageFixed for every spin image built here.
	 */
	private int alphaVal; 
	public BuildStackTask stackTask = null;
	private double curvatureRange = 0.006;
	/**
	 * Bundles one model's spin images with what the matchers need. spinImageArr and
	 * spinToSurfaceIndexMap are parallel lists, so position i holds the int[][] image and the
	 * vertex index it was computed at. barIndexMap and curIndexMap map that same position to its
	 * histogram bar and its curvature, and CTprofile maps a vertex index to a Matrix profile.
	 */
	public class SpinImageStack{
		
		ArrayList spinImageArr;
		ArrayList spinToSurfaceIndexMap;
		float estimatedOverlap;
		Model3D model;
		HashMap CTprofile;
		HashMap barIndexMap; 
		HistogramDataset hisdata;
		ArrayList validBars;
		HashMap curIndexMap;
		/**
		 * The overlap becomes the penalty weight in computeCorrCoeffEmer whenever this stack is
		 * the fragment side of a match; BuildStackTask passes 0.
		 */
		SpinImageStack(ArrayList spinImageArr, ArrayList spinToSurfaceIndexMap, float overlap,Model3D model){
			this.estimatedOverlap = overlap;
			this.model = model;
			this.spinImageArr = spinImageArr;
			this.spinToSurfaceIndexMap = spinToSurfaceIndexMap;
		}
		public void setProfile(HashMap profile){
         this.CTprofile = profile;
		}
		public void setBarIndexMap(HashMap barIndex){
        	 this.barIndexMap = barIndex;
         }
		public void setHistogramData(HistogramDataset dataset){
        	 this.hisdata = dataset;
         }
		public void setValidBars(ArrayList bars){
        	 this.validBars = bars;
         }
        public void setCurIndexMap(HashMap curmap){
       	 this.curIndexMap = curmap;
        }
		
		public HashMap getBarIndexMap(){
			return barIndexMap;
		}
		public HistogramDataset getHistogramData(){
			return hisdata;
		}
		public ArrayList getValidBars(){
			return validBars;
		}
		public Model3D getModel(){
			return model;
		}
		public float getEstimatedOverlap(){
			return estimatedOverlap;
		}
	}
	//Constructor of Spin Image Match Algorithms
	public SpinImageMatchAlgorithms(int alpha){
		alphaVal = alpha;
	}
	/**
	 * Applies the pair's transform, then a one-parameter alignment about the matched normal, then
	 * ICP, and reports whether the result passed both error gates. The first error must be under
	 * 2.8 times errorThreshold and the second under errorThreshold itself; for example, with
	 * errorThreshold 0.5 the first must be below 1.4. Any exception yields false. Models moved by
	 * the earlier stages stay moved when false is returned.
	 */
	public boolean autoAlignWithMatch(SpinImageMatch pair, Model3D[] models, ArrayList[] lockedPoints, ArrayList[] sampleIndex, double errorThreshold, boolean ptToPlane){
		try{
		Transform3D trans = new Transform3D();
		// The second model's transform is read before initialAlignment runs, so the axis and pivot
		// below are mapped with this earlier transform.
		models[1].getTransformGroup().getTransform(trans);
		Transform3D xform = pair.computeAlignmentTransformation();
		pair.initialAlignment(xform);
		Vector3f [] normals = pair.getPointNormals(pair.models);
		Point3d [] ptCoords = pair.getPointCoordinates(pair.models);

		// rotateAxis is the same Vector3f object as normals[1], so the transform below changes
		// that array entry in place. The matched point at index 1 serves as the pivot of the
		// rotation search.
		Vector3f rotateAxis = normals[1];
		Point3f rotatePoint = new Point3f((float)ptCoords[1].x, (float)ptCoords[1].y, (float)ptCoords[1].z);
		trans.transform(rotateAxis);
		trans.transform(rotatePoint);
		// Thread.interrupted clears the interrupt flag as it reads it, so an interrupt that skips
		// this step is not seen by the later checks.
		if (!Thread.interrupted()) SurfaceAlignment.alignModel3DWith1DNonelinear(models, sampleIndex[0], sampleIndex[1], rotateAxis, rotatePoint);
		// computeAlignmentError returns NaN when no points are matched, and NaN fails both
		// comparisons below, so that case returns false.
		double alignError = computeAlignmentError(models, lockedPoints);
		System.out.println("First alignment error is "+ alignError);
      if (alignError < 2.8 * errorThreshold &&!Thread.interrupted()){
     	SurfaceAlignment.alignModel3DWithICP(models, sampleIndex[0], sampleIndex[1], false);
      	alignError = computeAlignmentError(models, lockedPoints);
		System.out.println("Second alignment error is: "+ alignError);
      	if (alignError < errorThreshold &&!Thread.interrupted()){
				ArrayList pairLists = new ArrayList();
				pairLists.add(pair);
				double matchCost = pair.matchCost;
				SpinImageMatchList selectedMatch = new SpinImageMatchList(pairLists, matchCost);
				// Wraps the accepted pair in a one-element list with its matchCost so its spin
				// images can be shown before the final refinement.
				selectedMatch.showSpinImagePairs();
			// This last ICP pass uses the caller's ptToPlane choice; the earlier pass always uses
			// false.
			SurfaceAlignment.alignModel3DWithICP(models, sampleIndex[0], sampleIndex[1], ptToPlane);
    		return true;
      	} else{ return false;} 
            } else{
                 return false;
             }
		
		}catch(Exception e){
			return false;
			
		}
	}
	
	/**
	 * Computes the mean nearest-neighbour distance from the first model's free points to the
	 * second model's, after mapping both sets to world space. Points listed in each model's
	 * lockedPoints entry are left out. Each first-model point is paired by
	 * PointAlgorithms.computeMinDistanceMap, and unpaired ones are dropped. For example, matched
	 * distances 0.2, 0.4 and 0.6 give 0.4. With no matched points the division is 0/0 and the
	 * result is NaN.
	 */
	public  double  computeAlignmentError(Model3D [] models, ArrayList [] lockedPoints){
		Point3f [] ptIntact = models[1].getUnSelectedPointCoordinates(lockedPoints[1]);
		Point3f [] ptFrag = models[0].getUnSelectedPointCoordinates(lockedPoints[0]);
		TransformGroup tg0 = models[0].getTransformGroup();
		TransformGroup tg1 = models[1].getTransformGroup();
		Transform3D xformN = new Transform3D();
		Transform3D xformFrag = new Transform3D();
		Transform3D xformIntact = new Transform3D();
		tg0.getTransform(xformFrag);
		// The world transform is localToVworld times the local transform, so the local transform
		// is applied first.
		tg0.getLocalToVworld(xformN);
		xformFrag.mul(xformN, xformFrag);
		tg1.getTransform(xformIntact);
		tg1.getLocalToVworld(xformN);
		xformIntact.mul(xformN, xformIntact);
		for (int idx=0; idx<ptFrag.length; idx++){
			xformFrag.transform(ptFrag[idx]);
		}
		for (int idx=0; idx<ptIntact.length; idx++){
			xformIntact.transform(ptIntact[idx]);
		}
		
		// Each entry holds the index of the nearest second-model point, or -1 when none was
		// paired.
		int [] mapA2BIndices = PointAlgorithms.computeMinDistanceMap(ptFrag, ptIntact);
		ArrayList matchedPtListA = new ArrayList();
		ArrayList matchedPtListB = new ArrayList();
	
		for (int idx=0; idx<mapA2BIndices.length; idx++){
			if (mapA2BIndices[idx]!=-1){
				matchedPtListA.add(ptFrag[idx]);
				matchedPtListB.add(ptIntact[mapA2BIndices[idx]]);
			}
		}
         Point3f [] matchedptsetA = (Point3f[])matchedPtListA.toArray(new Point3f[0]);
         Point3f [] matchedptsetB = (Point3f[])matchedPtListB.toArray(new Point3f[0]);
         double alignError = 0;
         for (int idx=0; idx<matchedptsetA.length; idx++){
        	 alignError += matchedptsetA[idx].distance(matchedptsetB[idx]);
         }
         
         alignError = alignError/(double)matchedptsetA.length;
		return alignError;
	}
	
	/**
	 * Turns two stacks into SpinImageMatch objects appended to pairMatchArray. withProfile selects
	 * the blended CT profile matcher; otherwise the bar-restricted matcher with distThresh is
	 * used. Either returns a map keyed by the distance between matched points, so the loop visits
	 * pairs from nearest to farthest. Each pair records both vertex indices, the position of the
	 * first spin image at each vertex, rendered images of both, the models as {fragment, intact},
	 * and the distance as matchCost.
	 */
	public void computePairMatch(ArrayList pairMatchArray, SpinImageStack fragStack, SpinImageStack intactStack, boolean withProfile,  double distThresh){		
		Map matchFinal;
		if(withProfile){
		// The arguments go in (intact, fragment) order, matching the matcher's parameters.
		matchFinal = spinImagesCTProfileMap(intactStack, fragStack);		
		}else{
		matchFinal = spinImagesImprovedMap(intactStack, fragStack, distThresh);
		}
			ArrayList spinToSurfaceIndexA = fragStack.spinToSurfaceIndexMap;
		    ArrayList spinToSurfaceIndexB = intactStack.spinToSurfaceIndexMap;
		    ArrayList buffSpinImageArrA = fragStack.spinImageArr;
		    ArrayList buffSpinImageArrB = intactStack.spinImageArr;
			Model3D [] models = new Model3D[2];
		    models[0] = fragStack.model;
		    models[1] = intactStack.model;
		    
		    Set matchScoreFinal = matchFinal.keySet(); 
			Iterator match_iter = matchScoreFinal.iterator();	
			while(match_iter.hasNext() && !Thread.interrupted()){
                // The key is the distance stored by matchPtwithGeometry, not a correlation, so
                // matchCost below ends up holding a distance.
                double matchCorr = ((Double)match_iter.next()).doubleValue();
				Double matchDoCorr = new Double(matchCorr);
				int [] matchPairIndex = (int[])matchFinal.get(matchDoCorr);
				int PtsIndexA = matchPairIndex[0];
				int PtsIndexB = matchPairIndex[1];
				// indexOf finds the first spin image computed at that vertex; the boxed index is
				// compared by value.
				int spinImgIndexA = spinToSurfaceIndexA.indexOf(PtsIndexA);
				int spinImgIndexB = spinToSurfaceIndexB.indexOf(PtsIndexB);
	
				SpinImageMatch imgMatchpair = new SpinImageMatch(PtsIndexA, spinImgIndexA, PtsIndexB, spinImgIndexB);	
				Image [] spPair = new Image[2];
				
                int[][] bufA = (int[][])buffSpinImageArrA.get(spinImgIndexA);
				int[][] bufB = (int[][])buffSpinImageArrB.get(spinImgIndexB);
				spPair[0] =  SpinImage.BufSpinImage(bufA);
				spPair[1] =  SpinImage.BufSpinImage(bufB);
				
				imgMatchpair.SpinImagePair = spPair;
				imgMatchpair.models= models;
				imgMatchpair.matchCost = Math.abs(matchCorr);
				
				pairMatchArray.add(imgMatchpair);
				
		    }
		
		System.out.println("the size of real match pair is " + matchScoreFinal.size());    
	}
	
	

	/**
	 * Builds one model's spin image stack on a SwingWorker thread and reports progress from 0 to
	 * 100. Unlike buildSpinImageStack, it derives the curvature histogram and valid bars itself.
	 * It keeps only points above threshPt in z after the model transform, and it leaves the
	 * estimated overlap at 0.
	 */
	public class BuildStackTask extends SwingWorker<SpinImageStack, Void> {
		Model3D model;
		ArrayList lockedPoints;
		/**
		 * Sets the sample spacing in units of the average edge length: spacing = t times the mean
		 * of the per-geometry average edge lengths.
		 */
		double t;
		/**
		 * Only threshPt.z is read; sample points at or below that height after the model transform
		 * get no spin image.
		 */
		Point3f threshPt;
		
		/**
		 * occupiedPoints must hold one Collection of locked vertex indices per dynamic geometry,
		 * in geometry order.
		 */
		public BuildStackTask(Model3D m, ArrayList occupiedPoints,Point3f tPt, double sampleDis){
			model = m;
			lockedPoints = occupiedPoints;
			t = sampleDis;
			threshPt = tPt;
		}
		
		//Main task. Executed in background thread.
		public SpinImageStack doInBackground() {
			int progress = 0;
			//Initialize progress property.
			setProgress(0);
			// Stays null if an exception is thrown before the stack is built; the catch below
			// swallows it, so get() then yields null.
			SpinImageStack spinStack= null;
			try{
				// Create SpinImages
			     ArrayList buffSpinImages = new ArrayList();
				 ArrayList spinToSurfIndex = new ArrayList();
				 HashMap barIndexMap = new HashMap();
				 HashMap curIndexMap = new HashMap();
				 ArrayList samplePtsList = new ArrayList();
				 ArrayList sampleIndexSetList = new ArrayList(); 
				 ArrayList geomList = new ArrayList();
				 HistogramDataset data = new HistogramDataset();
				 ArrayList validBars = new ArrayList();
		         double avgEdgeLength = 0;
		         Transform3D curTrans=model.getTransform();
				 	// First pass: for each geometry, collect every graph vertex that is not in
				 	// that geometry's locked set, and sum the average edge lengths.
				 	for (int j=0; j<model.dynamicGeometries.size(); j++){
						DynamicIndexedGeometryArray dynGeometry = model.getGeometry(j);
						Collection lockedIndex = (Collection)lockedPoints.get(j);			
						// A HashSet, so each vertex index is collected once.
						Collection geomIndexSet = new HashSet();			
						MeshGraph pGraph = model.getMeshGraph(j);
						avgEdgeLength += pGraph.computeAverageEdgeLength();								
						Enumeration vertexEnum = pGraph.getGraphNodeEnumeration();
						while (vertexEnum.hasMoreElements()) {
							MeshVertex node = (MeshVertex)vertexEnum.nextElement();
							int index = node.getIndex();
				            // An interrupt stops only this geometry's vertex scan, and the check
				            // clears the flag, so the outer loop goes on with the next geometry.
				            if (Thread.interrupted()){
                                break;
				         	}
							if (!lockedIndex.contains(index)) {
								geomIndexSet.add(new Integer(index));
								
							}
						}
						sampleIndexSetList.add(geomIndexSet);		
						geomList.add(dynGeometry);
					}
			       
					// Example: edge averages 0.5 and 0.7 over two geometries give 0.6, and with t
					// = 3 the sample spacing is 1.8. A model with no geometries gives NaN here,
					// and the loops below do nothing.
					avgEdgeLength = avgEdgeLength / (double) model.dynamicGeometries.size();			
					double distance = t * avgEdgeLength;
					progress = 2;
				    setProgress(progress);
					// Returns one list of Integer vertex indices per geometry, in the same order
					// as geomList.
					samplePtsList = PointAlgorithms.uniformSampling(sampleIndexSetList, geomList, distance, false);
				  
					for (int j=0; j<model.dynamicGeometries.size(); j++){
						DynamicIndexedGeometryArray dynGeometry = model.getGeometry(j);
						DynamicIndexedGeometryArrayUpdater geometryUpdater = dynGeometry.getGeometryUpdater();
						float [] updateCoords = geometryUpdater.updateCoords;
						MeshGraph passedGraph = model.getMeshGraph(j);
						ArrayList samplePts = (ArrayList)samplePtsList.get(j);
						float scale = (float)0;
						Vector3f centerPosition = new Vector3f();
						// Fills centerPosition with the vertex mean and returns the largest
						// half-extent; both are passed to the curvature estimate.
						scale = computeCenterPoint(updateCoords, centerPosition);
						double []  curVectors = new double[samplePts.size()];
						for (int sPtIndex=0; sPtIndex<samplePts.size()&&!Thread.interrupted(); sPtIndex++) {
					         int sampleIndex = ((Integer)samplePts.get(sPtIndex)).intValue();
				             double cur = MeshAlgorithms.integralEstimateCurvature(sampleIndex,
										 dynGeometry, passedGraph,centerPosition, scale);
					         Double curD = new Double(cur);
					         // A NaN curvature is stored as 0 so it cannot disturb the min, max
					         // and histogram below.
					         if(curD.isNaN()){
             			          cur = 0;
					         }
				         curVectors[sPtIndex] =  cur;
				         if(this.isCancelled() == true){
				        	 break;
				         }
				              
				         // Curvature fills progress 2 to 32 in equal shares per geometry. Example:
				         // with 2 geometries, j = 1 and 50 of 100 samples done, progress is 2 +
				         // 15*1 + 50*15/100 = 24. Integer division makes the share 0 once there
				         // are more than 30 geometries.
				         progress = 2 +  (30/model.dynamicGeometries.size()) * j + sPtIndex* (30/model.dynamicGeometries.size()) / samplePts.size(); 
				         setProgress(progress);
				    }
			     double  max = ColorMapUtils.findMax(curVectors);
				 double min = ColorMapUtils.findMin(curVectors);
				 // Adds 100 equal-width bins spanning this geometry's minimum to maximum
				 // curvature.
				 data.addSeries("Curvature Vector", curVectors, 100, min, max);
				   
				   // The bars are always read from series 0, the first series added to data.
				   for(int barIndex = 0; barIndex<data.getItemCount(0); barIndex++){
					   Double yVal = (Double)data.getYValue(0, barIndex);
					   int yValue = yVal.intValue();
					   // proba is the bar's share of the sample count.
					   float proba = (float)yValue/samplePts.size();
					   // A bar is kept when it holds more than 5 samples but under 0.5% of them.
					   // With 2000 samples, a count of 8 (0.4%) is kept and a count of 12 (0.6%)
					   // is not. With 1200 or fewer samples, no count above 5 is under 0.5%, so no
					   // bar qualifies.
					   if(proba < 0.005&&yValue>5){
						   validBars.add(barIndex);
					   }
				   }  
				    int sidx = buffSpinImages.size(); 
				    for (int sIndex=0; sIndex<samplePts.size()&&!Thread.interrupted(); sIndex++) {
				         int pi = ((Integer)samplePts.get(sIndex)).intValue();
					     // The vertex's local coordinates are read from the flat x,y,z array
					     // starting at 3*pi.
					     Point3f pt =  new Point3f(updateCoords[3*pi], updateCoords[3*pi+1], updateCoords[3*pi+2]);
						 curTrans.transform(pt);
						 // Points at or below threshPt.z in transformed space get no spin image.
						 if(pt.z>threshPt.z){
							 double cur = curVectors[sIndex];
							 for(int vIdx = 0; vIdx<validBars.size(); vIdx++){
							 int barIndex = ((Integer)validBars.get(vIdx)).intValue();							     							    				     				    			      		  
							 Double xStart = (Double)data.getStartX(0, barIndex);
							 Double xEnd = (Double)data.getEndX(0, barIndex);
							 // Each bar covers [start, end), so a curvature equal to a bar's upper
							 // end does not fall in that bar. The first matching bar wins and the
							 // loop breaks.
							 if( cur >= xStart.doubleValue()&& cur < xEnd.doubleValue()){
								 SpinImage.SpinInfo spinInfo = SpinImage.computeSpinImageFixed(passedGraph, pi, dynGeometry, alphaVal);
								 int[][] bufImg = spinInfo.spin;
								 buffSpinImages.add(bufImg);
								 spinToSurfIndex.add(pi);
								 // barIndexMap and curIndexMap are keyed by position in
								 // buffSpinImages. sidx continues after the images of earlier
								 // geometries.
								 barIndexMap.put(sidx, barIndex);
								 curIndexMap.put(sidx, cur);
								 sidx++;
								 break;
							       }
							 }
							
						 } 
						 // Cancellation ends this geometry's loop, but the stack below is still
						 // built from what was gathered, so a cancelled task returns a partial
						 // stack.
						 if (this.isCancelled()==true){
							 break;
						 }
							
					     // Spin images fill progress 30 to 98; for example, 1 geometry at sample
					     // 50 of 100 gives 30 + 0 + 50*68/100 = 64.
					     progress = 30 +  (68/model.dynamicGeometries.size()) * j + sIndex* (68/model.dynamicGeometries.size()) / samplePts.size(); 
					     setProgress(progress);
				     }
					System.out.println("Size of the spin image array is "+ spinToSurfIndex.size());
					}
						    				  
		   			  // With overlap 0, the penalty in computeCorrCoeffEmer is zero whenever this
		   			  // stack is the fragment side.
		   			  spinStack = new SpinImageStack(buffSpinImages, spinToSurfIndex, (float)0, model);
		   			  spinStack.setBarIndexMap(barIndexMap);
		   			  spinStack.setHistogramData(data);
		   			  spinStack.setValidBars(validBars);
		   			  spinStack.setCurIndexMap(curIndexMap);
	                  		   			        			  				
			      if(!this.isCancelled()) setProgress(100);
			      
			}catch(Exception exc){
				
			}
			return spinStack;
			
		}
		
		//Executed in event dispatching thread
		public void done() {
			// Runs after doInBackground returns or the task is cancelled; it only beeps, and the
			// stack must be fetched with get().
			Toolkit.getDefaultToolkit().beep();
		}
	}


	/**
	 * Builds a stack synchronously, testing each sampled point's curvature against bars of a
	 * histogram passed in. Stacks built from the same data therefore share bar numbering. data
	 * must contain series 0, and validBars must hold Integer bar indices into it. There is no
	 * height filter. The overlap is estimated from the kept spin images, and the returned stack
	 * has no histogram data or valid bars set.
	 */
	public SpinImageStack buildSpinImageStack(Model3D model, ArrayList lockedPoints, double t, HistogramDataset data, ArrayList validBars){
	
	ArrayList spinToSurfIndex = null;
	ArrayList buffSpinImages = null;
	ArrayList samplePtsList = new ArrayList();
	ArrayList sampleIndexSetList = new ArrayList(); 
	ArrayList geomList = new ArrayList();
	ArrayList selectvalue;
	int[][] bufImg = new int[1][1];
	HashMap barIndexMap = new HashMap();
	HashMap curIndexMap = new HashMap();
       
	//Array of spin images for surface + model Id pair				        
	buffSpinImages = new ArrayList();
	spinToSurfIndex = new ArrayList();				
	selectvalue = new ArrayList();
        
		    double avgEdgeLength = 0;
	        for (int j=0; j<model.dynamicGeometries.size(); j++){
			DynamicIndexedGeometryArray dynGeometry = model.getGeometry(j);
			Collection lockedIndex = (Collection)lockedPoints.get(j);			
			Collection geomIndexSet = new HashSet();			
			MeshGraph pGraph = model.getMeshGraph(j);
			avgEdgeLength += pGraph.computeAverageEdgeLength();								
			Enumeration vertexEnum = pGraph.getGraphNodeEnumeration();
			while (vertexEnum.hasMoreElements()) {
				MeshVertex node = (MeshVertex)vertexEnum.nextElement();
				int index = node.getIndex();
	            if (Thread.interrupted()) break;
				if (!lockedIndex.contains(index)) {
					geomIndexSet.add(new Integer(index));
					
				}
			}
			sampleIndexSetList.add(geomIndexSet);		
			geomList.add(dynGeometry);
		}
       
		avgEdgeLength = avgEdgeLength / (double) model.dynamicGeometries.size();			
		double distance = t * avgEdgeLength;
	    samplePtsList = PointAlgorithms.uniformSampling(sampleIndexSetList, geomList, distance, false);
        float overlap = 0; 
		for (int j=0; j<model.dynamicGeometries.size(); j++){
			DynamicIndexedGeometryArray dynGeometry = model.getGeometry(j);
			DynamicIndexedGeometryArrayUpdater geometryUpdater = dynGeometry.getGeometryUpdater();
			float [] updateCoords = geometryUpdater.updateCoords;
			MeshGraph passedGraph = model.getMeshGraph(j);
			ArrayList samplePts = (ArrayList)samplePtsList.get(j);
			float scale = (float)0;
			Vector3f centerPosition = new Vector3f();
			ArrayList countList = new ArrayList();
			int totalcount = 0;
			scale = computeCenterPoint(updateCoords, centerPosition);
		   
			 // Continues after the images of earlier geometries, so barIndexMap and curIndexMap
			 // keys stay equal to list positions.
			 int sidx = buffSpinImages.size(); 
		    for (int sIndex=0; sIndex<samplePts.size()&&!Thread.interrupted(); sIndex++) {
			         int pi = ((Integer)samplePts.get(sIndex)).intValue();
					   
					 double cur = MeshAlgorithms.integralEstimateCurvature(pi,
									 dynGeometry, passedGraph,centerPosition, scale);
				      Double curD = new Double(cur);
				      if(curD.isNaN()){
     			          cur = 0;
				      }
				     for(int vIdx = 0; vIdx<validBars.size(); vIdx++){
						 int barIndex = ((Integer)validBars.get(vIdx)).intValue();							     							    				     				    			      		  
						 Double xStart = (Double)data.getStartX(0, barIndex);
						 Double xEnd = (Double)data.getEndX(0, barIndex);
						 if( cur >= xStart.doubleValue()&& cur < xEnd.doubleValue()){
				         SpinImage.SpinInfo spinInfo = SpinImage.computeSpinImageFixed(passedGraph, pi, dynGeometry, alphaVal);
					     bufImg = spinInfo.spin;
					     // Counts the non-zero pixels in this spin image; the count is summed into
					     // totalcount for the overlap estimate.
					     int count = 0;
					     for(int x=0; x<spinInfo.spin.length; x++){
					    	 for(int y=0; y<spinInfo.spin[0].length; y++ ){
					    		 if(spinInfo.spin[x][y]!=0){
					    			 count++;
					    		 }
					    	 }
					     }
					     countList.add(count);
					     totalcount += count;
					     buffSpinImages.add(bufImg);
					     spinToSurfIndex.add(pi);
					     barIndexMap.put(sidx, barIndex);
					     curIndexMap.put(sidx, cur);
					     sidx++;
					     break;
					 }
				}
				      
		}
		 	      
			System.out.println("Size of the spin image array is "+ spinToSurfIndex.size());
			// The overlap is a quarter of the mean non-zero pixel count: counts 40, 60, 50 and 50
			// give 200/4 = 50 and an overlap of 12.5. It is recomputed for each geometry, so the
			// stack keeps the last geometry's value. A geometry with no kept images yields NaN.
			overlap = 0.25f*(float)totalcount/(float)countList.size();
			System.out.println("Estimated spin image overlap is " + overlap);
			
		}
		SpinImageStack spinStack = new SpinImageStack(buffSpinImages, spinToSurfIndex, overlap, model);
		spinStack.setBarIndexMap(barIndexMap);
		spinStack.setCurIndexMap(curIndexMap);
		
		return spinStack;
		  
}
	/**
	 * Drops from a stack every spin image whose vertex is in the first locked set, keeping the
	 * parallel lists and both position maps aligned. Only lockedPoint.get(0) is consulted, and it
	 * must be a HashSet. A null stack is ignored.
	 */
	public void removeAlignedPoint(SpinImageStack intactStack, ArrayList lockedPoint){
		if(intactStack != null){
		ArrayList spinToSurfIndexMap = intactStack.spinToSurfaceIndexMap;	
		HashSet lockedIndex = (HashSet)lockedPoint.get(0);
		int removedCount = 0;
		for(int i = spinToSurfIndexMap.size()-1; i>=0; i--){
			int surfIndex = ((Integer)spinToSurfIndexMap.get(i)).intValue();
			// Walking backward keeps removal by index from skipping elements. Map keys above the
			// removed position are shifted down so they stay aligned with the lists.
			if(lockedIndex.contains(surfIndex)){
				intactStack.spinImageArr.remove(i);
				intactStack.spinToSurfaceIndexMap.remove(i);
				intactStack.barIndexMap.remove(i);
				shiftKeysAbove(intactStack.barIndexMap, i);
				shiftKeysAbove(intactStack.curIndexMap, i);
				removedCount ++;
			}
		}
		System.out.println("Removed points from intact stack is " + removedCount);
		}
	}
	
	/**
	 * Removes the key removed and renumbers the keys above it down by one. Example: keys 0, 1, 2,
	 * 3 with removed = 1 become 0, 1, 2, where old 2 is now 1 and old 3 is now 2. A null map is
	 * ignored.
	 */
	private static void shiftKeysAbove(HashMap map, int removed){
		if(map == null) return;
		map.remove(removed);
		HashMap shifted = new HashMap();
		Iterator it = map.keySet().iterator();
		while(it.hasNext()){
			Integer key = (Integer)it.next();
			int k = key.intValue();
			shifted.put(k > removed ? k-1 : k, map.get(key));
		}
		map.clear();
		map.putAll(shifted);
	}
	
	/**
	 * Scores the smaller side's images against every image of the other side, then filters the
	 * candidates with matchPtwithGeometry at a distance cutoff of 10000. Pairs come back as
	 * {fragment vertex, intact vertex} either way, because reorder flips the stored order when the
	 * intact list drives the loop.
	 */
	public Map spinImagesMap(SpinImageStack intact, SpinImageStack frag){
		
		ArrayList buffSpinImagesIntact = intact.spinImageArr;				
		ArrayList spinToSurfIndexIntact = intact.spinToSurfaceIndexMap;   
		Model3D intactModel = intact.model;		
		ArrayList buffSpinImagesFrag = frag.spinImageArr;
		ArrayList spinToSurfIndexFrag = frag.spinToSurfaceIndexMap;	
		Model3D fragModel = frag.model;
		float overlap = frag.estimatedOverlap;
		HashMap matchPtsCadidate = new HashMap();
		// The smaller list drives the outer loop, which gives one candidate per image of that
		// list.
		if(buffSpinImagesFrag.size()<buffSpinImagesIntact.size()){
		matchPtsCadidate = findInitialMatch(buffSpinImagesFrag, buffSpinImagesIntact, spinToSurfIndexFrag, spinToSurfIndexIntact, false, overlap);
		}else{
			matchPtsCadidate = findInitialMatch(buffSpinImagesIntact, buffSpinImagesFrag, spinToSurfIndexIntact, spinToSurfIndexFrag, true, overlap);	
		}
		Set matchScore = matchPtsCadidate.keySet(); 
		System.out.println("the size of cadidate match pair is " + matchScore.size());
		Map matchFinal = new HashMap();
		matchFinal = matchPtwithGeometry(matchPtsCadidate, intactModel, fragModel, 10000);
		return matchFinal;
		    
	} 
	
	/**
	 * Compares each fragment image only with intact images in the same curvature bar, then filters
	 * the candidates by geometric consistency and distThresh. Both stacks' barIndexMap must use
	 * the same bar numbering.
	 */
	public Map spinImagesImprovedMap(SpinImageStack intact, SpinImageStack frag, double distThresh){		
		ArrayList buffSpinImagesIntact = intact.spinImageArr;				
		ArrayList spinToSurfIndexIntact = intact.spinToSurfaceIndexMap;
		HashMap barIndexMapIntact = intact.barIndexMap;
		HashMap curOrderIndexMapIntact = intact.curIndexMap;
		Model3D intactModel = intact.model;
		ArrayList buffSpinImagesFrag = frag.spinImageArr;
		ArrayList spinToSurfIndexFrag = frag.spinToSurfaceIndexMap;
		HashMap barIndexMapFrag = frag.barIndexMap;
		HashMap curOrderIndexMapFrag = frag.curIndexMap;
		Model3D fragModel = frag.model;
		float overlap = frag.estimatedOverlap;
	    HashMap matchPtsCadidate = new HashMap();
		matchPtsCadidate = findInitialMatchViaBin(buffSpinImagesFrag, buffSpinImagesIntact, spinToSurfIndexFrag, spinToSurfIndexIntact, overlap, barIndexMapFrag, barIndexMapIntact);
		Set matchScore = matchPtsCadidate.keySet(); 
		System.out.println("the size of cadidate match pair is " + matchScore.size());
		Map matchFinal = new HashMap();
		matchFinal = matchPtwithGeometry(matchPtsCadidate, intactModel, fragModel, distThresh);
		return matchFinal;
		    
	}
	
	/**
	 * Like spinImagesMap, but each score blends spin image correlation with CT profile
	 * correlation; both stacks need CTprofile set and keyed by vertex index.
	 */
	public Map spinImagesCTProfileMap(SpinImageStack intact, SpinImageStack frag){
		
		ArrayList buffSpinImagesIntact = intact.spinImageArr;				
		ArrayList spinToSurfIndexIntact = intact.spinToSurfaceIndexMap;		   
		Model3D intactModel = intact.model;		
		HashMap CTprofileIntact = intact.CTprofile;
		ArrayList buffSpinImagesFrag = frag.spinImageArr;
		ArrayList spinToSurfIndexFrag = frag.spinToSurfaceIndexMap;	
		Model3D fragModel = frag.model;
		HashMap CTprofileFrag = frag.CTprofile;
		float overlap = frag.estimatedOverlap;
		HashMap matchPtsCadidate = new HashMap();
		if(buffSpinImagesFrag.size()<buffSpinImagesIntact.size()){
		matchPtsCadidate = findInitialMatch2(buffSpinImagesFrag, buffSpinImagesIntact,spinToSurfIndexFrag, spinToSurfIndexIntact,  CTprofileFrag, CTprofileIntact, false, overlap);
		}else{
			matchPtsCadidate = findInitialMatch2(buffSpinImagesIntact, buffSpinImagesFrag, spinToSurfIndexIntact, spinToSurfIndexFrag, CTprofileIntact, CTprofileFrag, true, overlap);
		}
		
		Set matchScore = matchPtsCadidate.keySet(); 
		System.out.println("the size of cadidate match pair is " + matchScore.size());
		Map matchFinal = new HashMap();
		matchFinal = matchPtwithGeometry(matchPtsCadidate, intactModel, fragModel, 10000);
		return matchFinal;
		   
	}
     
	/**
	 * Writes the mean of the flat x,y,z vertex array into centerPosition and returns the largest
	 * distance from that mean along any single axis. Example: x values 0, 2 and 10 with y and z
	 * zero give a mean x of 4 and deviations of 6 and -4, so the scale is 6. The array length must
	 * be a multiple of 3, and an empty array gives NaN.
	 */
	private static float computeCenterPoint(float[] updateCoords, Vector3f centerPosition){
		float xAvg = 0;
		float yAvg = 0;
		float zAvg = 0;
		float xMax = -Float.MAX_VALUE;
		float xMin = Float.MAX_VALUE;
		float yMax = -Float.MAX_VALUE;
		float yMin = Float.MAX_VALUE;
		float zMax = -Float.MAX_VALUE;
		float zMin = Float.MAX_VALUE;
		for (int i=0; i<updateCoords.length; i+=3){
			xAvg += updateCoords[i];
			yAvg += updateCoords[i+1];
			zAvg += updateCoords[i+2];
			if (updateCoords[i]>xMax) xMax = updateCoords[i];
			if (updateCoords[i]<xMin) xMin = updateCoords[i];
			if (updateCoords[i+1]>yMax) yMax = updateCoords[i+1];
			if (updateCoords[i+1]<yMin) yMin = updateCoords[i+1];
			if (updateCoords[i+2]>zMax) zMax = updateCoords[i+2];
			if (updateCoords[i+2]<zMin) zMin = updateCoords[i+2];
		}
		// Dividing by the float count and then multiplying by 3 divides the sum by the number of
		// vertices.
		xAvg = xAvg/ (float)updateCoords.length;
		xAvg *= 3;
		yAvg = yAvg/ (float)updateCoords.length;
		yAvg *= 3;
		zAvg = zAvg/ (float)updateCoords.length;
		zAvg *= 3;
		xMax = xMax - xAvg;
		xMin = xMin - xAvg;
		yMax = yMax - yAvg;
		yMin = yMin - yAvg;
		zMax = zMax - zAvg;
		zMin = zMin - zAvg;
		float longestX = Math.max(xMax, -xMin);
		float longestY = Math.max(yMax, -yMin);
		float longestZ = Math.max(zMax, -zMin);
		float scale = Math.max(Math.max(longestX, longestY), longestZ);
		centerPosition.x = xAvg;
		centerPosition.y = yAvg;
		centerPosition.z = zAvg;
		return scale;
	}
	private HashMap findInitialMatchImproved(ArrayList listA, ArrayList listB,  ArrayList spinToSurfaceIndexA, ArrayList spinToSurfaceIndexB, float overlap, HashMap curIndexMapA, HashMap curIndexMapB){
		HashMap matchPtsCadidate = new HashMap();	
		int vertexBmax=0;
		double corrTh = 0;
		Set spinIdxSetA = curIndexMapA.keySet();
		Set spinIdxSetB = curIndexMapB.keySet();
		
		Iterator iter = spinIdxSetA.iterator();
		while(iter.hasNext()){
			Integer spIdxA = (Integer)iter.next();
			int spinIdxA = (int)spIdxA;
			double curA = (Double)curIndexMapA.get(spIdxA);
			int surfIndexA = ((Integer)spinToSurfaceIndexA.get(spinIdxA)).intValue();
			int[][] spinbufA = (int[][])listA.get(spinIdxA);
			if(spinbufA != null){
			Iterator iterB = spinIdxSetB.iterator();
			while(iterB.hasNext()){
				Integer spIdxB = (Integer)iterB.next();
				int spinIdxB = (int)spIdxB;
				int[][] spinbufB = (int[][])listB.get(spinIdxB);
				if(spinbufB != null){
				double curB = (Double)curIndexMapB.get(spIdxB);
				int surfIndexB = ((Integer)spinToSurfaceIndexB.get(spinIdxB)).intValue();
				double difcur = curA - curB;
				// only compare spin images of points with similar curvature
				if(Math.abs(difcur)<curvatureRange){
					double corr = computeCorrCoeffEmer(spinbufA, spinbufB, overlap);
					if(corr>corrTh){
					corrTh = corr;
					vertexBmax = surfIndexB;
					}
				}
				}			
			}
			
			int[] PtPairIndex = new int[2];
			PtPairIndex[1] = vertexBmax;
			PtPairIndex[0] = surfIndexA;			
			matchPtsCadidate.put(corrTh, PtPairIndex);
			corrTh = 0;
			vertexBmax=0;
		}
	}
	return matchPtsCadidate;
	}
	/**
	 * For each fragment image, finds the highest-scoring intact image in the same bar and stores
	 * {fragment vertex, intact vertex} keyed by that score. The best score starts at 0, so an
	 * image with no positive match is stored with intact vertex 0 under key 0.0. Keys are Double
	 * scores, so equal scores overwrite each other and only the last pair stored under a score
	 * survives.
	 */
	private HashMap findInitialMatchViaBin(ArrayList listA, ArrayList listB,  ArrayList spinToSurfaceIndexA, ArrayList spinToSurfaceIndexB, float overlap, HashMap barIndexMapA, HashMap barIndexMapB){
		HashMap matchPtsCadidate = new HashMap();	
		int vertexBmax=0;
		double corrTh = 0;
		Set spinIdxSetA = barIndexMapA.keySet();
		Set spinIdxSetB = barIndexMapB.keySet();
		
		Iterator iter = spinIdxSetA.iterator();
		while(iter.hasNext()){
			Integer spIdxA = (Integer)iter.next();
			int spinIdxA = (int)spIdxA;
			int barIndexA = ((Integer)barIndexMapA.get(spIdxA)).intValue();
			// Map keys at or beyond the list size are skipped rather than read.
			if(spinIdxA < spinToSurfaceIndexA.size() && spinIdxA>=0){
			int surfIndexA = ((Integer)spinToSurfaceIndexA.get(spinIdxA)).intValue();
			int[][] spinbufA = (int[][])listA.get(spinIdxA);
			if(spinbufA != null){
			Iterator iterB = spinIdxSetB.iterator();
			while(iterB.hasNext()){
				Integer spIdxB = (Integer)iterB.next();
				int spinIdxB = (int)spIdxB;
				if(spinIdxB < spinToSurfaceIndexB.size() && spinIdxB>=0){
				int[][] spinbufB = (int[][])listB.get(spinIdxB);
				if(spinbufB != null){
				int barIndexB = ((Integer)barIndexMapB.get(spIdxB)).intValue();
				int surfIndexB = ((Integer)spinToSurfaceIndexB.get(spinIdxB)).intValue();
				// only compare spin images from the same curvature histogram bar
				if(barIndexB == barIndexA){
					double corr = computeCorrCoeffEmer(spinbufA, spinbufB, overlap);
					// The comparison is strictly greater, so among equal best scores the first one
					// met in key-set order is kept.
					if(corr>corrTh){
					corrTh = corr;
					vertexBmax = surfIndexB;
					}
				}
				}
				}
			}
			
			int[] PtPairIndex = new int[2];
			PtPairIndex[1] = vertexBmax;
			PtPairIndex[0] = surfIndexA;			
			matchPtsCadidate.put(corrTh, PtPairIndex);
			corrTh = 0;
			vertexBmax=0;
		}
	}
	}
	return matchPtsCadidate;
	}
	/**
	 * Exhaustive version: each image in listA is scored against every image in listB, and the
	 * best-scoring B vertex is paired with the A vertex. When reorder is true, index 0 holds the B
	 * vertex; otherwise it holds the A vertex. The key-collision and zero-default rules of
	 * findInitialMatchViaBin apply here too.
	 */
	private HashMap findInitialMatch(ArrayList listA, ArrayList listB,  ArrayList spinToSurfaceIndexA, ArrayList spinToSurfaceIndexB, boolean reorder, float overlap){
		HashMap matchPtsCadidate = new HashMap();	
		int[][] spinbufA = new int[1][1];
		int[][] spinbufB = new int[1][1];
		int vertexBmax=0;
		double corrTh = 0;
		// An interrupt seen by the inner check ends only that scan and clears the flag, so the
		// outer loop continues.
		for (int spA = 0; spA < listA.size()&&!Thread.interrupted(); spA++){
			spinbufA = (int[][])listA.get(spA);
			for (int spB = 0; spB < listB.size()&&!Thread.interrupted(); spB++){
			spinbufB = (int[][])listB.get(spB);	
			double corr = computeCorrCoeffEmer(spinbufA, spinbufB, overlap);
			if(corr>corrTh){
				corrTh = corr;
				vertexBmax = ((Integer)spinToSurfaceIndexB.get(spB)).intValue();
			}
		}
			int[] PtPairIndex = new int[2];
			int vertexA = ((Integer)spinToSurfaceIndexA.get(spA)).intValue();
			if(reorder == true){
				PtPairIndex[0] = vertexBmax;
				PtPairIndex[1] = vertexA;
			}else{
				PtPairIndex[1] = vertexBmax;
				PtPairIndex[0] = vertexA;
			}
			
			matchPtsCadidate.put(corrTh, PtPairIndex);
			corrTh = 0;
			vertexBmax=0;
		}	
	return matchPtsCadidate;
	}
	

	/**
	 * Same search as findInitialMatch, but each score averages the spin image score and the CT
	 * profile score with equal weight, and absolute values are compared, so a strongly negative
	 * blend can win. A's profiles are normalised with the min and max over all of CTprofileA, and
	 * B's with those of CTprofileB. B images whose vertex has no profile are skipped.
	 */
	private HashMap findInitialMatch2(ArrayList listA, ArrayList listB,  ArrayList spinToSurfaceIndexA, ArrayList spinToSurfaceIndexB, HashMap CTprofileA, HashMap CTprofileB, boolean reorder, float overlap){
		HashMap matchPtsCadidate = new HashMap();	
		int[][] spinbufA = new int[1][1];
		int[][] spinbufB = new int[1][1];
		int vertexBmax=0;
		double corrTh = 0;
		double max_intact = findMaxValueInMap(CTprofileA);
		double min_intact = findMinValueInMap(CTprofileA);
		double max_frag = findMaxValueInMap(CTprofileB);
		double min_frag = findMinValueInMap(CTprofileB);
		float [] proA; 
		float [] proB;
		for (int spA = 0; spA < listA.size()&&!Thread.interrupted(); spA++){
			spinbufA = (int[][])listA.get(spA);
			 int vertexA = ((Integer)spinToSurfaceIndexA.get(spA)).intValue();
			 // Profiles are looked up by vertex index, not by spin image position.
			 Matrix profileA = (Matrix)CTprofileA.get(vertexA);
			 proA = normalizeVectors(profileA, max_intact, min_intact);
			for (int spB = 0; spB < listB.size()&&!Thread.interrupted(); spB++){
				int vertexB = ((Integer)spinToSurfaceIndexB.get(spB)).intValue();
				Matrix profileB = (Matrix)CTprofileB.get(vertexB);
				spinbufB = (int[][])listB.get(spB);				
				if(profileB != null){
				proB = normalizeVectors(profileB, max_frag, min_frag);
				double corr1 = computeCorrCoeffEmer(spinbufA, spinbufB, overlap);
				double corr2 = computeCTproCorrCoeff(proA, proB);
				// Example: a spin score of 0.4 and a profile score of -0.8 blend to -0.2, and its
				// absolute value 0.2 is compared.
				double w = 0.5;
				double corr = (1-w)*corr1 + w*corr2;
				if(Math.abs(corr)>corrTh){
					corrTh = Math.abs(corr);
					vertexBmax = ((Integer)spinToSurfaceIndexB.get(spB)).intValue();
				}
				}
		}
			int[] PtPairIndex = new int[2]; 
			if(reorder == true){
				PtPairIndex[0] = vertexBmax;
				PtPairIndex[1] = vertexA;
			}else{
				PtPairIndex[1] = vertexBmax;
				PtPairIndex[0] = vertexA;
			}
			
			matchPtsCadidate.put(corrTh, PtPairIndex);
			corrTh = 0;
			vertexBmax=0;
		}	
	return matchPtsCadidate;
	}
	

	/**
	 * Rescales each entry as (v - min)/(max - min), so with min 2 and max 6 an entry of 5 becomes
	 * 0.75. The result has one slot per column, filled row by row, which fits a one-row profile.
	 */
	private static float[] normalizeVectors(Matrix ctProVec, double max, double min){
		int rows = ctProVec.rows;
		int cols = ctProVec.columns;
		float [] norm = new float[cols];
		int c=0;
		for(int i=0; i<rows; i++){
			for(int j=0; j<cols; j++){
				norm[c] = (float)((ctProVec.data[i][j] - min)/(max-min));
				c++;
			}
		}
		
		return norm;
	}
	
	/**
	 * Returns the largest entry across all matrices in the map, located through each Matrix's
	 * max() index pair. Keys must be Integer, and an empty map returns -Double.MAX_VALUE.
	 */
	private static double findMaxValueInMap(HashMap map){
		double max = -Double.MAX_VALUE;
		int[] maxIndex;
		double v;
		Set values = map.keySet();
		Iterator iter = values.iterator();
		while(iter.hasNext()){
		 int index = (int)iter.next();
		 Matrix pro = (Matrix)map.get(index);
		 maxIndex = pro.max();
		 v = pro.data[maxIndex[0]][maxIndex[1]];
		 if(v>max){
			 max = v;
		 }
		}
	
		return max;
	}
	
	/**
	 * Mirror of findMaxValueInMap using min(); an empty map returns Double.MAX_VALUE.
	 */
	private static double findMinValueInMap(HashMap map){
		double min = Double.MAX_VALUE;
		int[] minIndex;
		double v;
		Set values = map.keySet();
		Iterator iter = values.iterator();
		while(iter.hasNext()){
		 int index = (int)iter.next();
		 Matrix pro = (Matrix)map.get(index);
		 minIndex = pro.min();
		 v = pro.data[minIndex[0]][minIndex[1]];
		 if(v<min){
			 min = v;
		 }
		}
	
		return min;
	}
    		
	 /**
	  * Builds vertex-index lookups of local coordinates and normals for both models ([0] fragment,
	  * [1] intact). Candidates are sorted by score, and the i-th of the lower half is paired with
	  * the i-th of the upper half, each pair checked for rigid consistency. Survivors whose
	  * transformed points lie closer than distThresh are returned in a TreeMap keyed by that
	  * distance. They iterate nearest first, and equal distances overwrite each other.
	  */
	 private static Map matchPtwithGeometry(HashMap matchPtsCadidate, Model3D intactModel, Model3D fragModel, double distThresh){
        // The bound is two average intact edge lengths, applied to the difference between the
        // fragment's and the intact model's (alpha, beta) values for a pair.
        double threshHoldGC = 2*intactModel.getAvgEdgeLength();
        HashMap matchFinal = new HashMap();
        Point3f pointA; 
        Point3f pointB; 
        Vector3f normalA; 
        Vector3f normalB; 
        Point3f pointA_next; 
        Point3f pointB_next; 
        Vector3f normalA_next; 
        Vector3f normalB_next; 
        
        HashMap [] coordinates = new HashMap[2];
        HashMap [] normals = new HashMap[2];
        coordinates[0] = new HashMap();
        coordinates[1] = new HashMap();
        normals[0] = new HashMap();
        normals[1] = new HashMap();
        Transform3D transfrag = fragModel.getTransform();
		Transform3D transIntact = intactModel.getTransform();
		for (int j=0; j<intactModel.dynamicGeometries.size()&&!Thread.interrupted(); j++){
				DynamicIndexedGeometryArray dynGeometry = intactModel.getGeometry(j);
				DynamicIndexedGeometryArrayUpdater geometryUpdater = dynGeometry.getGeometryUpdater();
				float [] updateCoords = geometryUpdater.updateCoords;
				float [] updateNormals = geometryUpdater.updateNormals;
				MeshGraph passedGraph = intactModel.getMeshGraph(j);
				Enumeration vertexEnum = passedGraph.getGraphNodeEnumeration();
				while (vertexEnum.hasMoreElements()){
					MeshVertex node = (MeshVertex)vertexEnum.nextElement();
					int index = node.getIndex();
					Point3f pt = new Point3f(updateCoords[3*index], updateCoords[3*index+1], updateCoords[3*index+2]);
					// Indices from all geometries share one map, so an index repeated in a later
					// geometry replaces the earlier entry.
					coordinates[1].put(index, pt);
					Vector3f normal  = new Vector3f(updateNormals[3*index], updateNormals[3*index+1], updateNormals[3*index+2]);
					normals[1].put(index, normal);
				}
		}
			for(int j=0; j<fragModel.dynamicGeometries.size()&&!Thread.interrupted(); j++){
				DynamicIndexedGeometryArray dynGeometry = fragModel.getGeometry(j);
				DynamicIndexedGeometryArrayUpdater geometryUpdater = dynGeometry.getGeometryUpdater();
				float [] updateCoords = geometryUpdater.updateCoords;
				float [] updateNormals = geometryUpdater.updateNormals;
				MeshGraph passedGraph = fragModel.getMeshGraph(j);
				Enumeration vertexEnum = passedGraph.getGraphNodeEnumeration();
				while (vertexEnum.hasMoreElements()){
					GraphNode vertex = (GraphNode)vertexEnum.nextElement();
					int index = vertex.getIndex();
					Point3f pt = new Point3f(updateCoords[3*index], updateCoords[3*index+1], updateCoords[3*index+2]);
					coordinates[0].put(index, pt);
					Vector3f normal  = new Vector3f(updateNormals[3*index], updateNormals[3*index+1], updateNormals[3*index+2]);
					normals[0].put(index, normal);
					
				}
		     
			}
			     
	     // split the score-ordered candidates into two halves and pair them up for a geometric consistency check
	     ArrayList firstHalf = new ArrayList();
	     ArrayList secondHalf = new ArrayList();
		 // The TreeMap orders candidates by ascending score, and matchScore is a live key view, so
		 // the removal below shows up in it.
		 TreeMap orderList = new TreeMap(matchPtsCadidate);
		 Set matchScore = orderList.keySet(); 
		 int counter = 0;
		 // With an odd count the lowest score is dropped. Example: 7 candidates leave 6, and 7/2 =
		 // 3 sends the three lowest scores to firstHalf and the three highest to secondHalf,
		 // pairing ranks 1 with 4, 2 with 5 and 3 with 6.
		 if(matchPtsCadidate.size()%2!=0){	
			 orderList.remove(orderList.firstKey());       		
		 }
		 
		Iterator match_iter = matchScore.iterator();	
		while(match_iter.hasNext()&&!Thread.interrupted()){
           	double matchCorr = ((Double)match_iter.next()).doubleValue();	
			// Integer division runs before Math.round, and the limit uses the count before the
			// removal.
			if(counter < Math.round(matchPtsCadidate.size()/2)){
				firstHalf.add(matchCorr);
			}else {
				secondHalf.add(matchCorr);				
			}
			  		
			counter++;		
		}
		 for (int i=0; i<firstHalf.size()&&!Thread.interrupted(); i++){			 
         	double matchCorr = (Double) firstHalf.get(i);
         	Double matchDoCorr = new Double(matchCorr);
         	int [] matchPairIndex = (int[])matchPtsCadidate.get(matchDoCorr);
         	int PtsIndexA = matchPairIndex[0];
         	int PtsIndexB =   matchPairIndex[1];
         	
     	//add another points in this pair
         	
         	double matchCorr_next = (Double) secondHalf.get(i);
         	Double matchDoCorr_next = new Double(matchCorr_next);
         	int [] matchPairIndex_next = (int[])matchPtsCadidate.get(matchDoCorr_next);
         	int PtsIndexA_next = matchPairIndex_next[0];
         	int PtsIndexB_next =   matchPairIndex_next[1];
         	// The points are copied because they are transformed in place below, which would
         	// otherwise change the lookup tables.
         	pointA = new Point3f((Point3f) coordinates[0].get(PtsIndexA));
		    pointB = new Point3f((Point3f) coordinates[1].get(PtsIndexB));
		    normalA = (Vector3f) normals[0].get(PtsIndexA);
			normalB = (Vector3f) normals[1].get(PtsIndexB);
			 pointA_next = new Point3f((Point3f) coordinates[0].get(PtsIndexA_next));
			 pointB_next = new Point3f((Point3f) coordinates[1].get(PtsIndexB_next));
			 normalA_next = (Vector3f) normals[0].get(PtsIndexA_next);
		     normalB_next = (Vector3f) normals[1].get(PtsIndexB_next);
		    // Each point's (alpha, beta) relative to the other point and its own normal, as
		    // SpinImage.computeAlphaBeta defines them, is computed in the fragment and again in
		    // the intact model. The check compares the two models' values in both directions.
		    float [] alphaBeta_m1= SpinImage.computeAlphaBeta(pointA, pointA_next, normalA);
		    float [] alphaBeta_s1= SpinImage.computeAlphaBeta(pointB, pointB_next, normalB);
		    float [] alphaBeta_m2= SpinImage.computeAlphaBeta(pointA_next, pointA, normalA_next);
		    float [] alphaBeta_s2= SpinImage.computeAlphaBeta(pointB_next, pointB, normalB_next);
		    // Euclidean distance between two (alpha, beta) pairs; for example, (1.0, 0.5) against
		    // (1.3, 0.9) gives 0.5.
		    double compareSim1 = Math.sqrt((alphaBeta_m1[0]-alphaBeta_s1[0])*(alphaBeta_m1[0]-alphaBeta_s1[0])+(alphaBeta_m1[1]-alphaBeta_s1[1])*(alphaBeta_m1[1]-alphaBeta_s1[1]));
		    double compareSim2 = Math.sqrt((alphaBeta_m2[0]-alphaBeta_s2[0])*(alphaBeta_m2[0]-alphaBeta_s2[0])+(alphaBeta_m2[1]-alphaBeta_s2[1])*(alphaBeta_m2[1]-alphaBeta_s2[1]));						       
						       
		    // Distances are measured after each model's own transform, unlike the consistency test
		    // above, which used local coordinates.
		    transfrag.transform(pointA);
			transfrag.transform(pointA_next);
		    transIntact.transform(pointB);
		    transIntact.transform(pointB_next);
		    double dis = pointA.distance(pointB);	
		    double dis_next = pointA_next.distance(pointB_next);
		    
		    // When both directions agree, both candidates may be kept; otherwise only one is
		    // considered. In either case a pair is stored only if its distance is under
		    // distThresh.
		    if(compareSim1 <threshHoldGC&& compareSim2 < threshHoldGC){ 	    	 			    			     
		    int[] matchPair1 = new int[2];
			matchPair1[0] = PtsIndexA;
			matchPair1[1] = PtsIndexB;
			if(dis < distThresh) matchFinal.put(dis, matchPair1);
			int[] matchPair2 = new int[2];
			matchPair2[0] = PtsIndexA_next;
			matchPair2[1] = PtsIndexB_next;
			if(dis_next <distThresh) matchFinal.put(dis_next, matchPair2);
		    }else {
				
		    	if(matchCorr>matchCorr_next){
		    		int[] matchPair1 = new int[2];
					matchPair1[0] = PtsIndexA;
					matchPair1[1] = PtsIndexB;
					if(dis < distThresh) matchFinal.put(dis, matchPair1);
		    	}else {
		    		int[] matchPair2 = new int[2];
		    		matchPair2[0] = PtsIndexA_next;
		    		matchPair2[1] = PtsIndexB_next;
		    		if(dis_next <distThresh) matchFinal.put(dis_next, matchPair2);
		    	}
			}
         	
         } 
         Map matchFinalSorted = new TreeMap(matchFinal);
        return matchFinalSorted;
        
		   
     }
	
//////////////////////////////////////////////////////////
//Method:		computeCorrCoeffEmer
//
//    Description:	Compute the correlation between two spin images
//
/////////////////////////////////////////////////////////////

public static double computeCorrCoeffEmer(int[][] buff1, int[][] buff2, float ta) {
	
		// Scores two spin images as the Fisher transform atanh of their pixel correlation, minus a
		// penalty ta/(overlap - 3), where overlap counts pixels non-zero in both images.
		// Non-negative correlations are squared before the penalty is subtracted; negative ones
		// keep their sign. Example: a correlation of 0.6 gives atanh 0.693, squared 0.480; with ta
		// 12.5 and 53 overlapping pixels the penalty is 0.25, giving 0.230. If either image has no
		// rows, 0.1 is returned.
		double corr = 0.1; //initital correlation is a very small value
		if(buff1.length!=0&&buff2.length!=0){
		int w1 = buff1.length;
		int w2 = buff2.length;
		int h1 = buff1[0].length;
		int h2 = buff2[0].length;
		int []arr1 = new int[w1*h1];
		int []arr2 = new int[w2*h2];
		
		int c1 = 0;
		for(int r = 0; r<buff1.length; r++){
			for(int c=0; c<buff1[r].length; c++){
				arr1[c1] = buff1[r][c];
				c1++;
				}
		}
		
		 int c2 = 0;
		   for(int r = 0; r<buff2.length; r++){
			   for(int c=0; c<buff2[r].length; c++){
				   arr2[c2] = buff2[r][c];
				   c2++;
				   }
		   }
	
		   // N and the overlap loop use the first image's size, so the second image must be at
		   // least as large in both dimensions.
		   int N = w1*h1;
		   int numOverlap = 0;
		   for(int r = 0; r<w1; r++){
			   for(int c=0; c<h1; c++){
				   if(buff1[r][c]!=0 && buff2[r][c]!=0){
					 numOverlap++;  
				   }
			   }
		   }
		   corr = corr2(arr1, arr2, N);
		   // penalty that shrinks as the number of overlapping pixels grows
		   double f = ta/((double)numOverlap - 3);
		   if(corr<0) {
			   return atanh(corr) -f;
		   }else{
			   double atan = atanh(corr);
			   double sq = atan*atan;
			   double c = sq-f;
	           return c;
		   }
		 }
		return corr;
	}


/**
 * Scores two profiles with the correlation over profile1's length and returns the signed square of
 * its Fisher transform; for example, a correlation of -0.6 gives -0.480. If either profile is
 * empty, 0.1 is returned.
 */
public static double computeCTproCorrCoeff(float[] profile1, float[] profile2){
	double corr = 0.1; //initital correlation is a very small value
	if(profile1.length!=0&&profile2.length!=0){
		corr = corr2(profile1, profile2, profile1.length);
		if(corr>0) corr = atanh(corr)*atanh(corr);
		else corr = -atanh(corr)*atanh(corr);
   }
	
	return corr;

}
/**
 * Computes 0.5 ln((1+x)/(1-x)), which grows without bound as x nears 1 or -1; for example,
 * atanh(0.6) = 0.5 ln 4 = 0.693.
 */
private static double atanh(double x){
	double atanh = 0.5*Math.log((1+x)/(1-x));
	return atanh;
}	
	
/**
 * Computes the Pearson correlation from sums, (N·ΣPQ − ΣP·ΣQ) / sqrt((N·ΣP² − (ΣP)²)(N·ΣQ² −
 * (ΣQ)²)), over P's length. Example: P = 1,2,3 and Q = 2,4,6 give a numerator of 84 − 72 = 12 and
 * a denominator of sqrt(6·24) = 12, so the result is 1. A constant input makes the denominator 0.
 */
private static double corr2(int[] P, int[] Q, int N) {
		double corr2 = 0;

		int[] PQ = null;
		int[] P2 = null;
		int[] Q2 = null;

		PQ = new int[P.length];
		P2 = new int[P.length];
		Q2 = new int[P.length];

		for (int i = 0; i < PQ.length; i++) {
			PQ[i] = P[i] * Q[i];
			P2[i] = P[i] * P[i];
			Q2[i] = Q[i] * Q[i];
		}

		double prod1 = N * sumArr(P2) - (sumArr(P) * sumArr(P));
		double prod2 = N * sumArr(Q2) - (sumArr(Q) * sumArr(Q));
		double prod = prod1 * prod2;
		double den = Math.sqrt(prod);

		double num = N * sumArr(PQ) - sumArr(P) * sumArr(Q);
		corr2 = num / den;
		return corr2;

	}

/**
 * Computes the int sum of the elements; every sum in the int version of corr2 comes from here.
 */
private static int sumArr(int[] arr) {
		int sumArr = 0;
		for (int i = 0; i < arr.length; i++) {
			sumArr = sumArr + arr[i];
		}
		return sumArr;
	}

/**
 * Float version of corr2, used for the normalised CT profiles; the sums accumulate in float and
 * are widened to double afterwards.
 */
private static double corr2(float[] P, float[] Q, int N) {
	double corr2 = 0;

	float[] PQ = null;
	float[] P2 = null;
	float[] Q2 = null;

	PQ = new float[P.length];
	P2 = new float[P.length];
	Q2 = new float[P.length];

	for (int i = 0; i < PQ.length; i++) {
		PQ[i] = P[i] * Q[i];
		P2[i] = P[i] * P[i];
		Q2[i] = Q[i] * Q[i];
	}

	double prod1 = N * sumArr(P2) - (sumArr(P) * sumArr(P));
	double prod2 = N * sumArr(Q2) - (sumArr(Q) * sumArr(Q));
	double prod = prod1 * prod2;
	double den = Math.sqrt(prod);

	double num = N * sumArr(PQ) - sumArr(P) * sumArr(Q);
	corr2 = num / den;
	return corr2;

}

/**
 * Computes the float sum of the elements for the float version of corr2.
 */
private static float sumArr(float[] arr) {
	float sumArr = 0;
	for (int i = 0; i < arr.length; i++) {
		sumArr = sumArr + arr[i];
	}
	return sumArr;
}
}
