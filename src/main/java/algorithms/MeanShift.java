package algorithms;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.vecmath.GVector;

import loaders.MatrixStream;

import math.Matrix;

/**
 * An implementation of the MeanShift Clustering Algorithm
 *****/
public class MeanShift
{

  /**
   * Holds one mode found by the search: its center and the per-point votes gathered while windows
   * converged onto it.
   */
  public class Cluster 
  {  // Class for clusters

      public GVector clusterCenter;
      /**
       * Indexed like the input points; each entry counts how many mean-shift iterations found that
       * point inside the window.
       */
      public short[] clusterVotes=null;   //votes of each data point to cluster
      public ArrayList<Integer> clusterMembers=null;

}
  /**
   * Orders points by ascending Euclidean norm. Points are keyed by norm, so points with equal norm
   * keep only the last one put, and the result can be shorter than the input.
   */
  public ArrayList sortVector(ArrayList <GVector> dataPts) {

      HashMap newmap = new HashMap();
      ArrayList <GVector> sortedList = new ArrayList<GVector>();

      for (int i = 0; i < dataPts.size(); i++) {

          GVector pt = dataPts.get(i);
          double key = pt.norm();
          newmap.put(key,pt);
      }

      // TreeMap orders its keys ascending, which gives the sorted order read out below.
      Map sortedMap = new TreeMap (newmap);
      Set sortedSet = sortedMap.keySet();
      Iterator iter = sortedSet.iterator();

      while (iter.hasNext()) {
          double key = (double)iter.next();
          GVector pt = (GVector)sortedMap.get(key);

          sortedList.add(pt);
      }

      return sortedList;

  }

  /**
   * Expects points already sorted by norm and a non-empty list. For n=10, the indices are
   * round(2.5)=3 and round(7.5)=8.
   */
  public double computeInterquartileRange(ArrayList <GVector> dataPts) {

      double ir = 0.0;
      double lowerQuartile = 0.25;
      double upperQuartile = 0.75;

      int aIndex = (int)Math.round((lowerQuartile * dataPts.size()));
      int bIndex = (int)Math.round((upperQuartile * dataPts.size()));

      GVector q3 = new GVector(dataPts.get(bIndex));
      GVector q1 = dataPts.get(aIndex);
      // GVector.sub works in place, so it is applied to a copy of the vector stored at bIndex.
      q3.sub(q1);
      ir = q3.norm();

      return ir;

  }

  public double computeBandwidth(ArrayList <GVector> dataPts) {

      double bw = 0.0;
      ArrayList sortedPts = sortVector(dataPts);
      double ir = computeInterquartileRange(sortedPts);
      int n = dataPts.size();
      // Math.pow(ir, 0.0) is 1, so this equals 0.92 * ir.
      double sdBandwidth = 0.92 * ir * Math.pow(ir,0.0);
      double tdBandwidth = 0.912 * ir * Math.pow(ir,0);
      double TDsum = computeSum1(tdBandwidth,dataPts);
      double SDsum = computeSum2(sdBandwidth,dataPts);

      double TD = -1 * Math.pow(n * (n-1),-1) * Math.pow(tdBandwidth,-7) * TDsum;
      double SD = Math.pow(n * (n-1), -1) * Math.pow(sdBandwidth,-5) * SDsum;

      return bw;
  }

  /**
   * Adds, over all n*n ordered pairs including i==j, the distance between the two points divided
   * by bandwidth.
   */
  public double computeSum1(double bandwidth, ArrayList pts) {
       double sum = 0.0;

      for (int i = 0; i < pts.size(); i++) {
            for (int j = 0; j < pts.size(); j++) {

                GVector p1 = new GVector((GVector)pts.get(i));
                GVector p2 = (GVector)pts.get(j);

                // In-place subtraction on a copy of the element held in the list.
                p1.sub(p2);

                sum += (1.0 / bandwidth) * p1.norm() ;

            }
      }
      return sum;
  }

  public double computeSum2(double bandwidth, ArrayList pts) {
       double sum = 0.0;

      for (int i = 0; i < pts.size(); i++) {
            for (int j = 0; j < pts.size(); j++) {

                GVector p1 = new GVector((GVector)pts.get(i));
                GVector p2 = (GVector)pts.get(j);

                p1.sub(p2);

                sum += (1.0 / bandwidth) * p1.norm() ;

            }
      }
      return sum;
  }

/**
 * Mean-shift clustering with a flat spherical window of radius bandWidth. Expects a non-empty list
 * whose vectors all have the same size. Returns clusters in the order their modes were first
 * found. Because seeds are random, this order can differ between runs.
 */
public ArrayList<Cluster> clusterData(ArrayList <GVector> dataPts, double bandWidth)
{

    int numDims = dataPts.get(0).getSize();
    // Comparing squared distances avoids a square root per point.
    double bandSq=bandWidth*bandWidth;   //square bandwidth makes testing faster later on
    int[] initPtInds = new int[dataPts.size()]; //starting point indices
    for (int i = 0; i < dataPts.size(); i++) initPtInds[i] = i;  //populate the initial point indices
    int numPts = dataPts.size();
    // The window counts as converged once it moves less than 0.1% of the bandwidth. For bandWidth
    // 0.75, that is 0.00075.
    double stopThresh=1e-3*bandWidth; //when mean has converged
    ArrayList<Cluster> clusterList=new ArrayList<Cluster>();

    // A point marked here is never used as a seed again. The outer loop ends once every point has
    // been marked.
    boolean[] beenVisitedFlag =new boolean[numPts];

    int numInitPts=numPts;
    short[] clusterVotes=new short[numPts];//used to resolve conflicts on cluster membership
    GVector myMean=null;		//mean of current window
    short[] thisClusterVotes = null;	//votes for the current cluster, also most recent votes
    Random rand=new Random(); 	//will pick seeds randomly at first
    double[] sqDistToAll=new double[numPts];

    GVector differenceVec=new GVector(numDims);
    GVector myNewMean=new GVector(numDims);
    GVector myOldMean = new GVector(numDims);

    int mergeWith = 0;

    // Each pass needs at least one unvisited point. The seed lies at distance 0 from the first
    // mean, so it is always marked when bandWidth > 0, which lets the loop terminate.
    while ( numInitPts > 0 )
    {
        // nextInt requires a positive bound, which the loop condition guarantees.
        int tempInd=rand.nextInt(numInitPts);	//pick a random seed
        int stInd=initPtInds[tempInd];  //use this point as start of mean
        // The mean is copied so that moving it never changes the seed point in dataPts.
        myMean = new GVector(dataPts.get(stInd));  	//intialize mean to this points location

        // Fresh votes per seed. These are either kept by a new cluster or added into the cluster
        // it merges with.
        thisClusterVotes = new short[numPts]; //used to resolve conflicts on cluster membership
        for(int i=0;i<thisClusterVotes.length;i++) thisClusterVotes[i] = 0;

        do
        {	//loop finding mean
            // -------- zero out new center mean --------
            myNewMean.zero();


            int numPtsInSphere=0;
            for(int ptIdx = 0; ptIdx < numPts; ptIdx++)
            {  //test every point
                    // -------- perform the vector math --------
              differenceVec.sub(dataPts.get(ptIdx), myMean);
              sqDistToAll[ptIdx]=differenceVec.normSquared();

                // Strict comparison: a point exactly at distance bandWidth is outside the window.
                if ( sqDistToAll[ptIdx] < bandSq)numPtsInSphere++;
                else
                {
                    continue; //next iteration: all statements below are irrelevant
                }

                thisClusterVotes[ptIdx]++;
                myNewMean.add(dataPts.get(ptIdx));
                beenVisitedFlag[ptIdx]=true;
            }


            myOldMean.set(myMean);   //save the old mean
            // The new mean is the plain average of the points inside the window. numPtsInSphere is
            // the count from this pass.
            myNewMean.scale(1.0/numPtsInSphere);   //take average of points in sphere
            myMean.set(myNewMean);  //copy the new mean

            // This shift between successive means is what the loop's stop test measures.
            differenceVec.sub(myMean, myOldMean);

        } while(!(differenceVec.norm()<stopThresh));
        //mean has converged


        mergeWith = -1;  //effectively the ID of the cluster we'll merge with
        //See if a merge is necessary
        for (int cN=0;cN<clusterList.size();cN++){
            Cluster testCluster=clusterList.get(cN);
            differenceVec.sub(myMean, testCluster.clusterCenter);
            double distToOther=differenceVec.norm();   //distance from possible new clust max to old clust max

            // Modes closer than half the bandwidth are treated as the same cluster. For bandWidth
            // 0.75, that is 0.375.
            if ( distToOther < bandWidth/2.0 )  //if its within bandwidth/2 merge new and old
            {
                mergeWith = cN;
                break;		// get out of loop
            }
        }

        if ( mergeWith > -1 )     //something to merge with
        {
            Cluster mergeCluster = clusterList.get(mergeWith);
            // The merged center is the midpoint of the old center and the new mode. It is stored
            // into the existing center object.
            differenceVec.add(myMean, mergeCluster.clusterCenter);
            differenceVec.scale(0.5);
            mergeCluster.clusterCenter.set(differenceVec);                //Record the max as the mean of the two merged
            for (int ptIdx=0; ptIdx<thisClusterVotes.length; ptIdx++)
            {
                // Both vote arrays have length numPts, so they line up point by point.
                mergeCluster.clusterVotes[ptIdx]+=thisClusterVotes[ptIdx];   //add these votes to the winning cluster
            }
            thisClusterVotes=null; //done so unmerged points can be used as another seed
        }
        else        //its a new cluster
        {
            Cluster newCluster = new Cluster();
            // myMean is a new object for every seed, so each cluster owns its own center vector.
            newCluster.clusterCenter=myMean;
            newCluster.clusterVotes=thisClusterVotes;
            clusterList.add(newCluster);        //record the mean
        }

        // Rebuilds the seed pool from the points no window has covered yet. It refills the front
        // of initPtInds and leaves the tail stale.
        numInitPts=0;   //reset seed points and run again   
        for(int i=0;i<beenVisitedFlag.length;i++)
        {
            if(beenVisitedFlag[i]==false)
            {
                initPtInds[numInitPts++]=i;
            }
        }
    }                //start search for next seed

    return clusterList;
}

    /**
     * Reads a MATLAB-style data file. Takes the last Matrix variable in it as the data and prints
     * the cluster centers.
     */
    public static void main(String[] args) {
 
        MatrixStream matlabCalibrationMatrices = new MatrixStream();

	try {

		BufferedInputStream inStream = new BufferedInputStream(new FileInputStream("/home/user/Desktop/meanshift_data.m"));
		
		matlabCalibrationMatrices.matlabCompatibleRead(inStream);

	} catch (Exception e) {
            e.printStackTrace();
        }

        Matrix tmpMatrix = null;

        String[] varNames = matlabCalibrationMatrices.getAllIdentifiers();
	Object[] varValues = matlabCalibrationMatrices.getAllDataObjects();

        for (int i = 0; i < varNames.length; i++) {
            System.out.println(varNames[i] + "= [ " + varValues[i] + "];");

            // If several variables are matrices, the last one wins.
            if (varValues[i] instanceof Matrix) {
                tmpMatrix = (Matrix)varValues[i];
            }
        }

        ArrayList <GVector> dataPts = new ArrayList <GVector>();


        // Each row becomes one point. A matrix with fewer rows than columns is transposed first,
        // so points are taken along the longer side.
        if (tmpMatrix.getRows() < tmpMatrix.getColumns()) tmpMatrix = tmpMatrix.transpose();

        double[] rowVec=new double[tmpMatrix.getColumns()];

        for (int r = 0; r < tmpMatrix.getRows(); r++) {
            for (int c = 0; c < tmpMatrix.getColumns(); c++) {
                rowVec[c] = tmpMatrix.data[r][c];
            }            
            // The GVector constructor copies the array, so rowVec can be reused for the next row.
            GVector dataPt= new GVector(rowVec);
            dataPts.add(dataPt);
        }

        MeanShift ms = new MeanShift();
        double bandWidth=0.75;

        ArrayList <Cluster> clusters= ms.clusterData(dataPts, bandWidth);
        
        Cluster cluster=null;
        int idx=0;
        for (Iterator<Cluster> clusterIterator=clusters.iterator();clusterIterator.hasNext();){
        	cluster=clusterIterator.next();
            System.out.println("Cluster[" + idx + "], mean value = " + cluster.clusterCenter);
            idx++;

        }

    }



        
}
