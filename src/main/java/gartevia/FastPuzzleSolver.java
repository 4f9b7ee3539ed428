/*
 * Reassembles pot sherds in two phases that share the superclass's piece and configuration maps.
 * makeConfigurationPairs first records each piece's z range. Then, for every pair of included
 * pieces whose ranges come close enough, it caches overlap costs sampled over rotations and runs
 * coarse and fine break-curve alignment, keeping one or two candidate matches and registering
 * those under a pairwise cost threshold. solvePuzzle then grows assemblies level by level:
 * listOfConfigurations holds one cost-keyed TreeMap per level, and the lowest-keyed configurations
 * of each level are merged with the lowest-keyed pairwise ones, deduplicated and filtered by cost
 * before entering the next level. globalOrigin and globalZAxis are static and must be set before
 * either phase runs; run calls super.run and then solvePuzzle, timing each.
 */
package gartevia;

import app.Fit2DApplet;

import datastructures.Curve2D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import math.Matrix;

import utils.Java3DUtils;

/**
 * This subclass of PuzzleSolver implements the experimental
 * fast search algorithm for finding top level assemblies.
 */
public class FastPuzzleSolver extends SherdPuzzleSolver {

    /**
     * When true, makeConfigurationPairs skips z limits, overlap caching and alignment entirely,
     * and only derives maxPairwiseMatchCost from whatever configurationNodes already holds.
     */
    private boolean READ_PAIRWISE_MATCHES_FROM_FILE = false;

    /**
     * Auxiliary data structure used to speed up pairwise overlap cost
     * computation (part of the preprocessing step)
     */
    public class ZLimit {
        public double lowerZLimit;
        public double upperZLimit;
        
        /**
         * Both limits start at opposite extremes so the first vertex examined sets each of them; a
         * piece with no break-curve points keeps lowerZLimit above upperZLimit.
         */
        public ZLimit(){
            lowerZLimit = Double.MAX_VALUE;
            upperZLimit = -Double.MAX_VALUE;
        }
    }

    /**
     * Radian threshold (about 15 degrees) on the wrapped theta difference between the best and
     * alternate alignments in findMatches; above it both candidates are kept.
     */
    static double THETA_SIMILARITY_THRESHOLD=0.261799388;
    /**
     * Cost gap above which findMatches keeps both candidates even when their thetas are close.
     */
    static double COST_SIMILARITY_THRESHOLD=1.5;

    /**
     * Caps both the configurations taken from a level and the pairwise configurations combined
     * with them, so each level makes at most 100 x 100 merge attempts.
     */
    final int MAX_CONFIGURATIONS = 100;
    /**
     * Merged configurations whose cost, after the overlap and coincidental-adjacency terms, is not
     * below this are discarded.
     */
    final double COST_THRESHOLD = 1000.0;
    /**
     * Pairwise configurations at or above this cost are neither registered nor kept in
     * pairwiseThetas.
     */
    final double PAIRWISE_COST_THRESHHOLD = 100.0;    

    final boolean USE_ZTHETA_OVERLAP = true;
    /**
     * One degree in radians; cacheOverlapCosts advances the rotation angle by this much per
     * sample, starting at -PI.
     */
    public static double OVERLAP_COST_SAMPLE_INTERVAL = 0.0174532925;

    /**
     * Shared axis and origin for projections, theta ranges and alignment; they must be assigned
     * before makeConfigurationPairs or exampleMakeConfigurationPairs runs.
     */
    public static Vector3d globalZAxis;
    public static Point3d globalOrigin;

    /**
     * One flag per piece, indexed by position in the array of piece keys rather than by key;
     * makeConfigurationPairs sets every flag to true.
     */
    public boolean[] included;
    
    //for speeding up pairwise subpiece matches
    public static Map zLimits;

    private BreakAlign alignEngine;

    private BreakProfileFineAlign fineAlignEngine;
        
    /**
     * Identity starting transform handed to the coarse alignment of every pair.
     */
    Matrix T3D_initial = Matrix.Identity(4);

    /**
     * Entry k is a TreeMap of the configurations produced at search level k, keyed by cost; entry
     * 0 holds the pairwise configurations copied from configurationNodes.
     */
    ArrayList /* TreeMap<Double,PieceConfiguration> */ listOfConfigurations;

    /**
     * Maps a Pair of piece keys to the FastPieceMatch list from that pair that passed the pairwise
     * threshold; pairs with no such match are absent.
     */
    public static HashMap pairwiseThetas = new HashMap(100);

    /**
     * Maps a Pair of piece keys to its OverlapObject of per-angle overlap costs, written by
     * cacheOverlapCosts.
     */
    public static HashMap cachedOverlaps = new HashMap(10);

    /**
     * Stays -1 until makeConfigurationPairs sets it from the last-keyed configuration's cost plus
     * 0.1.
     */
    public static double maxPairwiseMatchCost = -1;

    /**
     * Whether findMatches runs fine alignment on each candidate it keeps.
     */
    private boolean FINE_ALIGN=true;

    /**
     * Returns true when the angular ranges [minTheta1, maxTheta1] and [minTheta2, maxTheta2] share
     * no angle. A first range with a positive min and a negative max is the form findMinMax gives
     * to a range that wraps through PI/-PI.
     */
    private boolean noOverlapTheta(
        double minTheta1, double maxTheta1, double minTheta2, double maxTheta2) {

        // A wrapped first range covers everything outside the gap (maxTheta1, minTheta1), so there
        // is no overlap only if the second range sits inside that gap. Example: first [3.0, -3.0],
        // second [-1, 1]: 3.0 >= 1 and -3.0 <= -1, so the result is true.
        if (minTheta1 > 0 && maxTheta1 < 0) {
            //fist curve "contains" discontinutiy at PI/-PI
            if ((minTheta1 >= maxTheta2) && (maxTheta1 <= minTheta2)) {
                return true;
            }
            return false;

        } else {
            // Plain ranges intersect if either end of the second range falls inside the first, or
            // if the second encloses the first. Example: [0.2, 0.8] and [0.5, 1.2] return false
            // here because 0.5 lies in the first range; [0.2, 0.8] and [1.0, 1.5] pass all three
            // tests and give true.
            if ((minTheta1 <= minTheta2) && (maxTheta1 >= minTheta2)) {
                return false;
            }
            if ((minTheta1 <= maxTheta2) && (maxTheta1 >= maxTheta2)) {
                return false;
            }
            if ((minTheta2 <= minTheta1) && (maxTheta2 >= maxTheta1)) {
                if ((minTheta1 <= maxTheta2) && (maxTheta1 >= minTheta2)) {
                    return false;
                }
            }            
        }
        return true;
    }

    /**
     * Returns true when either range lies wholly within the other, boundaries included; wrapped
     * ranges get no special handling.
     */
    private boolean completelyContains(
        double minTheta1, double maxTheta1, double minTheta2, double maxTheta2) {

        if ((minTheta2 <= minTheta1) && (maxTheta2 >= maxTheta1)) {
            if ((minTheta1 <= maxTheta2) && (maxTheta1 >= minTheta2)) {
                return true;
            }
        }

        if ((minTheta1 <= minTheta2) && (maxTheta1 >= maxTheta2)) {
            if ((minTheta2 <= maxTheta1) && (maxTheta2 >= minTheta1)) {
                return true;
            }
        }

        return false;
    }
    

    /**
     * Precomputes, for one pair, the two overlap costs at each sampled rotation of piece seq1
     * against the unmoved piece seq2, and stores them in cachedOverlaps under the given pair.
     * Piece seq2's projections and theta range are computed once before the loop, because only
     * piece seq1 changes from sample to sample.
     */
    private void cacheOverlapCosts(
        Pair pair){

        long start = System.currentTimeMillis();
	
        OverlapObject temp = new OverlapObject(pair.seqNo1, pair.seqNo2);

        Point3d origin = globalOrigin;
        Vector3d axisZ = globalZAxis;

	Point3d[] boundaryPts2 = ((PotSherd)pieces.get(temp.seq2)).getBreakCurvePoints();
	 Point2d[] projectedPts2 = BreakAlign.computeXYProjection(boundaryPts2, axisZ, origin);
	double[] result = findMinMax( boundaryPts2);   
        double minTheta2 =result[0];
        double maxTheta2 =result[1];

	System.out.println(((PotSherd)pieces.get(temp.seq1)).filename + " has min theta " + minTheta2 + " and max theta " + maxTheta2);
	ArrayList<Point2d []> projectedZPts2 = BreakAlign.computeZThetaProjection(boundaryPts2, axisZ, origin);

	// Slot i of the overlap arrays corresponds to the angle -PI plus i steps of
	// OVERLAP_COST_SAMPLE_INTERVAL.
	double angle = -Math.PI;
	for(int i = 0; i < temp.overlapPerctanges1.length; i++){
        
	    double[] costs = overlapComputer(temp.seq1, temp.seq2, projectedPts2, projectedZPts2, angle, minTheta2,maxTheta2);
	    temp.overlapPerctanges1[i] = costs[0];
	    temp.overlapPerctanges2[i] = costs[1];	    
	    angle += OVERLAP_COST_SAMPLE_INTERVAL;

	}
	cachedOverlaps.put(pair, temp);
        long end = System.currentTimeMillis();
        System.out.println("Caching overlap took " + (end-start));
    }

    /**
     * Builds a transform from a parameter matrix whose only nonzero entry is angle, applies it to
     * piece seq1's break-curve points, and returns the two overlap costs against piece seq2's
     * precomputed projections. Both outlines are also drawn in BreakAlign's shared applet, which
     * is created on first use and cleared on every call.
     */
    private double[] overlapComputer(int seq1, int seq2, Point2d[] projectedPts2, ArrayList<Point2d []> projectedZPts2, double angle, double minTheta2, double maxTheta2){

      	ArrayList temp = new ArrayList();
	
        Point3d origin = globalOrigin;
        Vector3d axisZ = globalZAxis;
	Matrix parameterVector = Matrix.zeros(4, 4);
	parameterVector.data[0][0] = angle;
       
	Point3d[] boundaryPts1 = ((PotSherd)pieces.get(seq1)).getBreakCurvePoints();
	Matrix pieceToworld = BreakAlign.parametersToTransform3D(parameterVector);
	Transform3D originTransform = Java3DUtils.convertMatrixToTransform3D(pieceToworld);

	// Transforms the elements of the array returned by getBreakCurvePoints in place.
	for(int j = 0; j < boundaryPts1.length; j++){
	    originTransform.transform(boundaryPts1[j]);
	}

	// The theta range is measured after the transform, so it reflects the rotated position.
	Point2d[] projectedPts1 = BreakAlign.computeXYProjection(boundaryPts1, axisZ, origin);
        double[] result1 = findMinMax( boundaryPts1);
        double minTheta = result1[0];
        double maxTheta = result1[1];
	//visualize two curves
	if (BreakAlign.graphics2D == null) {
	    BreakAlign.graphics2D = new Fit2DApplet();
	}

	BreakAlign.graphics2D.clear();
        
	Curve2D fixedRThetaBoundary = new Curve2D();

	fixedRThetaBoundary.setPoints(projectedPts1);

	fixedRThetaBoundary.setPolygon(true);

	BreakAlign.graphics2D.addCurve2D( "Fixed Piece (R,Theta)", fixedRThetaBoundary);

	Curve2D rotatedRThetaBoundary = new Curve2D();

	rotatedRThetaBoundary.setPoints(projectedPts2);

	rotatedRThetaBoundary.setPolygon(true);

	BreakAlign.graphics2D.addCurve2D( "Rotated Piece (R,Theta)", rotatedRThetaBoundary);

	double[] finalCost = null;
	// Disjoint theta ranges skip both polygon overlap computations and give zero cost for both
	// entries.
	if(noOverlapTheta(minTheta, maxTheta, minTheta2, maxTheta2)){
	    finalCost = new double[2];
	    finalCost[0] = 0;
	    finalCost[1] = 0;
	}
	else{
	    // The list is reused: first it holds the two XY outlines, then, after clear(), the Z-theta
	    // polygons of piece seq1 followed by those of piece seq2.
	    temp.add(projectedPts1);
	    temp.add(projectedPts2);

	    double[] xyCost = FastPieceConfiguration.computePolygonOverlap(temp, PieceConfiguration.surfaceRThetaCurves, false);

	    temp.clear();
	    temp.addAll(BreakAlign.computeZThetaProjection(boundaryPts1, axisZ, origin));
	    temp.addAll(projectedZPts2);
	    double[] zThetaCost = FastPieceConfiguration.computePolygonOverlap(temp, PieceConfiguration.surfaceZThetaCurves, false);
	    finalCost = new double[2];
	    // Entry i combines xyCost[i] with zThetaCost entries 2i and 2i+1. Example: for xyCost {a,
	    // b} and zThetaCost {c, d, e, f}, entry 0 is rthetaOverlapWeight*a +
	    // zthetaOverlapWeight*(c + d).
	    for(int i = 0; i < 2; i++){
		finalCost[i] = rthetaOverlapWeight * xyCost[i] + zthetaOverlapWeight * (zThetaCost[2 * i] + zThetaCost[2 * i + 1]);
	    }
	}
	System.out.println("Final Cost: " + finalCost[0] + ", " + finalCost[1]);
	return finalCost;
    }

    /**
     * Finds the angular extent of the points around globalZAxis from atan2 of each point's
     * cylindrical y and x. Angles are split into positive and non-positive groups so that a range
     * crossing 0 or PI/-PI can be rebuilt; a result whose min exceeds its max marks a range
     * wrapping through PI.
     */
    private double[] findMinMax(Point3d[] boundaryPts1){
	double minTheta = -1, maxTheta = -1;
	double positiveMinTheta = Double.POSITIVE_INFINITY, positiveMaxTheta = Double.NEGATIVE_INFINITY;
	double negativeMinTheta =  Double.POSITIVE_INFINITY, negativeMaxTheta = Double.NEGATIVE_INFINITY;
	for(int i = 0; i < boundaryPts1.length; i++){
	
		Point3d tmp = PieceConfiguration.computeCylindricalCoordinates(globalOrigin, 
									       globalZAxis, 
									       boundaryPts1[i]);

		// An angle of exactly zero falls into the non-positive group.
		double arctan = Math.atan2(tmp.y,tmp.x);
		if(arctan > 0){
		    if(arctan < positiveMinTheta)
			positiveMinTheta = arctan;
		    if(arctan > positiveMaxTheta)
			positiveMaxTheta = arctan;
		}
		else{
		    if(arctan < negativeMinTheta)
			negativeMinTheta = arctan;
		    if(arctan > negativeMaxTheta)
			negativeMaxTheta = arctan;
		}
	}
	// With only one group present, that group's own extremes are the range. An empty input also
	// ends here and returns +infinity and -infinity.
	if(negativeMinTheta == Double.POSITIVE_INFINITY){
	    minTheta = positiveMinTheta;
	    maxTheta = positiveMaxTheta;
	}
	else if(positiveMinTheta == Double.POSITIVE_INFINITY){
	    minTheta = negativeMinTheta;
	    maxTheta = negativeMaxTheta;
	}
	else if(Math.abs(negativeMaxTheta) < 0.05 && Math.abs(positiveMinTheta) < 0.05){
	    minTheta = negativeMinTheta;
	    maxTheta = positiveMaxTheta;
	}
	else if(Math.abs(negativeMinTheta+Math.PI) < 0.05 && Math.abs(positiveMaxTheta-Math.PI) < 0.05){
	    minTheta = positiveMinTheta;
	    maxTheta = negativeMaxTheta;
	}
	else{
	    // Groups that meet neither near zero nor near PI leave the result at {-1, -1}.
	    System.out.println("ERROR");
	}
	
       double[] result = new double[2];
	result[0] = minTheta;
	result[1] = maxTheta;
	return result;

    }

    /**
     * Creates the coarse and fine alignment engines that findMatches uses.
     */
    public FastPuzzleSolver(){
        alignEngine = new BreakAlign();
        
        fineAlignEngine = new BreakProfileFineAlign();
        
    }
    
    /**
     * Casts the pair to PieceMatch, so any other kind of PuzzleFragmentPair fails with
     * ClassCastException.
     */
    public PieceConfiguration makeFragmentGroup(PuzzleFragmentPair pair){
        return new FastPieceConfiguration( (PieceMatch) pair );
    }
    
    /**
     * Returns false when some configuration already at the given level has matches covering every
     * match of currentConfiguration, as judged by compareMatchNodes, so one assembly reached
     * through different merge orders is expanded only once.
     */
    private boolean notProcessed( PieceConfiguration currentConfiguration, int assemblyConfState) {
        SortedMap checkConf = (SortedMap)listOfConfigurations.get(assemblyConfState);
        Set keys = checkConf.keySet();
        Double[] nextkeys = (Double[])keys.toArray(new Double[0]);
        boolean found = false;
        for (int i = 0; i < keys.size() && !found; i++) {
            
            if (compareMatchNodes(currentConfiguration.getMatchSet(), 
                                  ((FastPieceConfiguration)checkConf.get(nextkeys[i])).getMatchSet()))
            found = true;
            
        }
        return !found;
    }
    
    
    
    /**
     * Decides whether a new configuration may enter the level, counting coincidental matches as
     * part of each match set. It stops at the first existing configuration whose matches cover the
     * new one's; the new one is then accepted only if it is strictly cheaper, and the old key goes
     * into removeKey1[0] for the caller to delete. If no such configuration exists, it returns
     * true and leaves removeKey1 untouched.
     */
    public boolean removeSimilarConfigurations(PieceConfiguration currentConfiguration, int assemblyConfState, double[] removeKey1) {
        SortedMap checkConf = (SortedMap)listOfConfigurations.get(assemblyConfState);
        Set keys = checkConf.keySet();
        Double[] nextkeys = (Double[])keys.toArray(new Double[0]);
        boolean found = false;
        boolean addIt = false;
        SortedSet matchSet = currentConfiguration.getMatchSet();
        
        // Adds the coincidental matches into the set returned by getMatchSet, then copies it into
        // a set ordered by sequence numbers.
        matchSet.addAll(((FastPieceConfiguration)currentConfiguration).concidentalMatchNodes);
        FastPieceMatch dummy = new FastPieceMatch();
        SortedSet matchSet2 = new TreeSet(dummy.new PieceMatchSeqNoComparator());
        matchSet2.addAll(matchSet);
        for (int i = 0; i < keys.size() && !found; i++) {
            SortedSet tmp = new TreeSet(dummy.new PieceMatchSeqNoComparator());
            
            tmp.addAll(((FastPieceConfiguration)checkConf.get(nextkeys[i])).getMatchSet());
            tmp.addAll(((FastPieceConfiguration)checkConf.get(nextkeys[i])).concidentalMatchNodes);
            
            if (compareMatchNodes(matchSet2, tmp)) {
                found = true;
                if (currentConfiguration.getCost() < ((FastPieceConfiguration)checkConf.get(nextkeys[i])).getCost()) {

                    addIt = true;
                    removeKey1[0] = nextkeys[i];
                }
                else addIt = false;
            }
            
        }
        if (!found) return true;
        else return addIt;
        
    }
    
    
    /**
     * Returns true when every match in matchSet1 has a match in matchSet2 that the sequence-number
     * comparator rates equal. This tests containment, not equality, and an empty matchSet1 gives
     * true. Each element rescans matchSet2 from the start, so the cost is quadratic in the set
     * sizes.
     */
    private boolean compareMatchNodes(SortedSet matchSet1, SortedSet matchSet2) {
        
        Iterator iter1 = matchSet1.iterator();
        FastPieceMatch dummy = new FastPieceMatch();
        FastPieceMatch.PieceMatchSeqNoComparator comparator = dummy.new PieceMatchSeqNoComparator();
        
         boolean found = true;
        while (iter1.hasNext() && found) {
            
            Iterator iter2 =matchSet2.iterator();
            found = false;
            PieceMatch match =(PieceMatch)iter1.next();

            while (!found && iter2.hasNext()) {
            
                if (comparator.compare(match,(PieceMatch) iter2.next()) == 0){
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Collects the piece sequence numbers of both match sets and allows a merge only when three
     * things hold: the sets share a piece, the pairwise match brings a new piece, and the current
     * configuration has a piece the pairwise match lacks. Example: current {1,2,3} and pairwise
     * {3,4} give shared {3}, new {4} and leftover {1,2}, so the result is true; pairwise {2,3}
     * adds nothing and gives false.
     */
    private boolean mergeable(PieceConfiguration currentConfiguration, PieceConfiguration pairwiseMatch){
	SortedSet matches1 = currentConfiguration.getMatchSet();
	SortedSet matches2 = pairwiseMatch.getMatchSet();

	TreeSet sequenceNumbers1 = new TreeSet();
	TreeSet sequenceNumbers2 = new TreeSet();
	Iterator it = matches1.iterator();
	while(it.hasNext()){
	   PieceMatch temp = (PieceMatch)it.next(); 
	   sequenceNumbers1.add(temp.getSequenceNumbers()[0]);
	   sequenceNumbers1.add(temp.getSequenceNumbers()[1]);
	}
	Iterator it2 = matches2.iterator();
	while(it2.hasNext()){
	   PieceMatch temp = (PieceMatch)it2.next(); 
	   sequenceNumbers2.add(temp.getSequenceNumbers()[0]);
	   sequenceNumbers2.add(temp.getSequenceNumbers()[1]);
	}
	// The copies are taken before retainAll, because retainAll narrows sequenceNumbers1 to the
	// shared pieces while the two differences that follow need the original sets.
	TreeSet remaining1 = new TreeSet(sequenceNumbers1);
	TreeSet remaining2 = new TreeSet(sequenceNumbers2);
	sequenceNumbers1.retainAll(sequenceNumbers2);
	sequenceNumbers2.removeAll(remaining1);
	remaining1.removeAll(remaining2);
	if(!sequenceNumbers1.isEmpty() && !sequenceNumbers2.isEmpty() && !remaining1.isEmpty()){
	    return true;
	}
	return false;
    }
    
    private PieceConfiguration buildConfiguration( PieceConfiguration currentConfiguration, 
        PieceConfiguration currentPairwiseMatch) {
        
        return new FastPieceConfiguration( currentConfiguration, currentPairwiseMatch);
    }
    
    /**
     * Runs the level-by-level search. Level 0 receives every configurationNodes entry, with its
     * Long key widened to a Double. Each later level is built by merging up to MAX_CONFIGURATIONS
     * lowest-keyed configurations of the previous level with up to MAX_CONFIGURATIONS lowest-keyed
     * pairwise ones.
     */
    private void solvePuzzle() {
    
        listOfConfigurations = new ArrayList(pieces.size()-1);
        
        for (int i = 0; i < pieces.size()-1; i++) {

            listOfConfigurations.add(new TreeMap());

        }
        
        
        Set keyset = configurationNodes.keySet();
        Long[] pairwiseKeysLong = (Long[])keyset.toArray(new Long[0]);
        
        for (int i = 0; i < configurationNodes.size(); i++) {
            ((TreeMap)listOfConfigurations.get(0)).put(new Double(pairwiseKeysLong[i].longValue()), 
                                              configurationNodes.get(pairwiseKeysLong[i]));
            
        }
        keyset = ((TreeMap)listOfConfigurations.get(0)).keySet();
        // TreeMap keys come out in ascending order, so the pairwise working set is always the
        // lowest-keyed entries.
        Double[] pairwiseKeys = (Double[])keyset.toArray(new Double[0]);
        int pairwiseWorkingSet;
        if (((TreeMap)listOfConfigurations.get(0)).size() > MAX_CONFIGURATIONS) pairwiseWorkingSet = MAX_CONFIGURATIONS;
        else pairwiseWorkingSet = ((TreeMap)listOfConfigurations.get(0)).size();
        
        // No level ever equals -2, so only the pieces.size() - 1 test ends the search.
        int desiredFinalAssemblyState = -2;
        
        boolean done = false;
        int assemblyConfState = 1;
        
        do {
            int workingSet;
            if (((TreeMap)listOfConfigurations.get(assemblyConfState -1)).size() > MAX_CONFIGURATIONS) workingSet = MAX_CONFIGURATIONS;
            else workingSet = ((TreeMap)listOfConfigurations.get(assemblyConfState -1)).size();
            keyset = ((TreeMap)listOfConfigurations.get(assemblyConfState -1)).keySet();
            Double[] configKeys = null;
            try {
                
                configKeys = (Double[])keyset.toArray(new Double[0]);
                
            }
            catch (Exception e) {
                System.out.println(e);
            }
            
            // Takes the first workingSet keys of the previous level in ascending order, which are
            // its cheapest configurations whenever the keys are costs.
            for (int i = 0; i < workingSet; i++) {
                
                PieceConfiguration currentConfiguration =(PieceConfiguration)((TreeMap)listOfConfigurations.get(assemblyConfState -1)).get(configKeys[i]);
                
                for (int j = 0; j < pairwiseWorkingSet; j++) {
                    PieceConfiguration currentPairwiseMatch = (PieceConfiguration)((TreeMap)listOfConfigurations.get(0)).get(pairwiseKeys[j]);
                    System.out.println("Trying to merge " +  currentPairwiseMatch + " and " + currentConfiguration);
                    if (mergeable(currentConfiguration, currentPairwiseMatch)){			
			FastPieceConfiguration newConfig = (FastPieceConfiguration)buildConfiguration(currentConfiguration,
												      currentPairwiseMatch);
			
			// The duplicate check comes before the cost terms, so repeated assemblies skip the
			// overlap computation.
			if (notProcessed(newConfig, assemblyConfState)) {
			    
			    // The overlap and coincidental-adjacency costs are added only here, so the
			    // COST_THRESHOLD test below sees the full cost.
			    newConfig.addOverlapCost();
			    newConfig.addCoincidentalAdjCost();
			    
			    System.out.println(newConfig.cost);
			    if (newConfig != null && newConfig.cost < COST_THRESHOLD) {
                                double[] removeKey1 = new double[1];
                                removeKey1[0] = -1;
			
				if (removeSimilarConfigurations(newConfig,  assemblyConfState, removeKey1)){
                                    if (addConfiguration(newConfig.cost, newConfig)) {

				    
                                        ((TreeMap)listOfConfigurations.get(assemblyConfState)).put(newConfig.cost, newConfig);
                                        // -1 is removeSimilarConfigurations' sentinel for "no
                                        // costlier equivalent"; any other key is dropped both from
                                        // this level and through removeConfiguration.
                                        if (removeKey1[0] != -1) {
                                            ((TreeMap)listOfConfigurations.get(assemblyConfState)).remove(new Double(removeKey1[0]));
                                            removeConfiguration(removeKey1[0]);
                                        }
                                    }
				}
				
				try{
				    // Pauses 10 ms after each candidate that passed the cost threshold, whether or
				    // not it was stored.
				    Thread.currentThread().sleep(10);
				}
				catch(Exception ie){}
			    }	
			}
			
			else System.out.println("Already processed...");

		    }	    
		    else System.out.println("Not possible to merge...");
		}
	    }
	    assemblyConfState++;
	    
	    // Levels 1 through pieces.size() - 2 are filled, matching the pieces.size() - 1 maps
	    // created at the start.
	    if (assemblyConfState == pieces.size() -1 || assemblyConfState == desiredFinalAssemblyState) done = true;
        }
        while (!done);    

    }

    /**
     * Records, for each included piece, the smallest and largest raw z coordinate of its
     * break-curve points, keyed by the piece's key. included is indexed by position in the key
     * array, so it needs one entry per piece before this runs.
     */
    private void computeZLimits(){
	zLimits = new HashMap();
	Set keyset = pieces.keySet();
	Integer[] keys = (Integer[])keyset.toArray(new Integer[0]);
	for (int piece_idx = 0; piece_idx < keys.length; piece_idx++) {
	    if (included[piece_idx]){
		PotSherd piece = (PotSherd)pieces.get(keys[piece_idx]);
		ZLimit temp = new ZLimit();
		for(int vertexId = 0; vertexId < piece.getBreakCurvePoints().length; vertexId++){
		    if(temp.lowerZLimit > piece.getBreakCurvePoints()[vertexId].z){
			temp.lowerZLimit = piece.getBreakCurvePoints()[vertexId].z;
		    }
		    if(temp.upperZLimit < piece.getBreakCurvePoints()[vertexId].z){
			temp.upperZLimit = piece.getBreakCurvePoints()[vertexId].z;
		    }
		}
		System.out.println("For sherd " + piece_idx);
		System.out.println("Min z: " + temp.lowerZLimit);
		System.out.println("Max z: " + temp.upperZLimit);
		zLimits.put(new Integer(keys[piece_idx].intValue()), temp);
	    }
	}
    }

    /**
     * Orders the two ranges by lower limit, then accepts the pair when the lower piece's top is
     * above the higher piece's bottom minus 3; ranges that overlap, or are separated by a gap
     * smaller than 3, pass. Example: [0,10] with [12,20] passes because 10 > 9; with [14,20] it
     * fails because 10 < 11.
     */
    public static boolean possiblePair(ZLimit firstPiece, ZLimit secondPiece){
	if(firstPiece.lowerZLimit > secondPiece.lowerZLimit){
	    ZLimit temp = secondPiece;
	    secondPiece = firstPiece;
	    firstPiece = temp;
	}
	double zSlack = 3;
	if(firstPiece.upperZLimit > secondPiece.lowerZLimit - zSlack){
	    return true;
	}
	return false;
    }

    /**
     * Uses the same ordering as possiblePair but with slack -3, so it demands an overlap greater
     * than 3: [0,10] with [8,20] fails (10 < 11), and [0,10] with [5,20] passes. Both keys must be
     * present in zLimits.
     */
    private static boolean zOverlap(int seq1, int seq2){
	ZLimit firstPiece = (ZLimit)zLimits.get(seq1);
	ZLimit secondPiece = (ZLimit)zLimits.get(seq2);
	if(firstPiece.lowerZLimit > secondPiece.lowerZLimit){
	    ZLimit temp = secondPiece;
	    secondPiece = firstPiece;
	    firstPiece = temp;
	}
	double zSlack = -3;
	if(firstPiece.upperZLimit > secondPiece.lowerZLimit - zSlack){
	    return true;
	}
	return false;
    }
    
    /**
     * breaks align engine estimates 1 or 2 matches for each input pair
     */
    private ArrayList<FastPieceMatch> findMatches(PotSherd fixedSherd, PotSherd rotatedSherd, 
                                 int seqId1, int seqId2) {
        
        // Both candidates carry the two sequence ids in their first array; the alternate differs
        // only in altSeq3[0] being 1.
        ArrayList<FastPieceMatch> matches = new ArrayList<FastPieceMatch>();
            
            int[] seq1 = new int[2];
            int[] seq2 = new int[2];
            int[] seq3 = new int[2];
            seq1[0] = seqId1;
            seq1[1] = seqId2;
            
            FastPieceMatch bestMatch = new FastPieceMatch(seq1, seq2, seq3);
            bestMatch.breakLength = 0;
            
            int[] altSeq1 = new int[2];
            int[] altSeq2 = new int[2];
            int[] altSeq3 = new int[2];
            altSeq1[0] = seqId1;
            altSeq1[1] = seqId2;
            altSeq3[0] = 1;
            
            FastPieceMatch alternateMatch = new FastPieceMatch(altSeq1, altSeq2, altSeq3);
            alternateMatch.breakLength = 0;
            
            Point3d[] fixedSherdBoundary = fixedSherd.getBreakCurvePoints();
            
            Point3d[] rotatedSherdBoundary = rotatedSherd.getBreakCurvePoints();
            
            Matrix finalTransform = new Matrix(4,4);
            Matrix alternateTransform = new Matrix(4,4);   
            
            // The coarse aligner fills finalTransform and alternateTransform and returns four
            // values: entries 0 and 1 are the best and alternate costs, and entries 2 and 3 are
            // their aligned thetas.
            double[] cost = alignEngine.estimateBreakCurveAlignmentOsman(
                fixedSherdBoundary, rotatedSherdBoundary, globalOrigin, globalZAxis, T3D_initial, 
		20, finalTransform, alternateTransform, true, 
                seqId1, seqId2);
            
            bestMatch.setTransformation(finalTransform);
            bestMatch.setCost(cost[0]);
            bestMatch.setAlignedTheta(cost[2]);
            
            alternateMatch.setTransformation(alternateTransform);
            alternateMatch.setCost(cost[1]);
            alternateMatch.setAlignedTheta(cost[3]);

            
            matches.add(bestMatch);
            
            //if the best two matches of a pair differ in theta or in
            //cost, both are kept as potential valid solutions;
            //otherwise only the cheaper one is kept.
            
            double angleDiff = Math.abs(cost[3] - cost[2]);
            
            // Wraps the theta difference into [0, PI]. Example: thetas 3.0 and -3.0 differ by 6.0,
            // which becomes 2*PI - 6.0 ≈ 0.283; that is above THETA_SIMILARITY_THRESHOLD, so both
            // matches are kept.
            if (angleDiff > Math.PI) {
                
                angleDiff = 2*Math.PI - angleDiff;
            }
	    int numiter = 200;
            if ((angleDiff > THETA_SIMILARITY_THRESHOLD) || 
                (Math.abs(cost[1] - cost[0]) > COST_SIMILARITY_THRESHOLD)){
                matches.add(alternateMatch);
		if(FINE_ALIGN){
		    fineAlignEngine.estimateBreakProfileCurveAlignment(bestMatch, fixedSherd, rotatedSherd, numiter);
		    fineAlignEngine.estimateBreakProfileCurveAlignment(alternateMatch, fixedSherd, rotatedSherd, numiter);
		    
		    
		}
            } else {
                // Similar candidates collapse to the cheaper one, and bestMatch wins a tie; fine
                // alignment runs only on the matches that are returned.
                if (cost[0] > cost[1]) {
                    
                    matches.clear();
                    matches.add(alternateMatch);
		    if(FINE_ALIGN)
			fineAlignEngine.estimateBreakProfileCurveAlignment(alternateMatch, fixedSherd, rotatedSherd, numiter);
                }
		else
		    if(FINE_ALIGN)
			fineAlignEngine.estimateBreakProfileCurveAlignment(bestMatch, fixedSherd, rotatedSherd, numiter);
            }
        
        return matches;

    }
    
    
    /**
     * For every unordered pair of included pieces whose z ranges pass possiblePair, caches overlap
     * costs, computes candidate matches, and records each candidate in pairMatches under a running
     * id whatever its cost. Only candidates below PAIRWISE_COST_THRESHHOLD that addConfiguration
     * accepts go into pairwiseThetas.
     */
    public void makeConfigurationPairs(Map pairMatches, Map badPieceletMap, int skiptoMatchIndex){
        if(!READ_PAIRWISE_MATCHES_FROM_FILE){
	    included = new boolean[pieces.size()];
	    Arrays.fill(included, true);
	    computeZLimits();
	    Set keyset = pieces.keySet();
	    Integer[] keys = (Integer[])keyset.toArray(new Integer[0]);
	    int matchId = 0;

	   
	    for (int piece_idx1 = 0; piece_idx1 < keys.length; piece_idx1++) {
		
		if (included[piece_idx1]){

		    PotSherd piece1 = (PotSherd)pieces.get(keys[piece_idx1]);
		    ZLimit zlim1 = (ZLimit)zLimits.get(keys[piece_idx1]);
		    
		    for (int piece_idx2 = piece_idx1 + 1; piece_idx2 < keys.length; piece_idx2++) {
			
			if (included[piece_idx2]){
			    
			    PotSherd piece2 = (PotSherd)pieces.get(keys[piece_idx2]);
			    ZLimit zlim2 = (ZLimit)zLimits.get(keys[piece_idx2]);
			    
			    if(possiblePair(zlim1, zlim2)){
				cacheOverlapCosts(new Pair(keys[piece_idx1], keys[piece_idx2]));
				// piece2 is passed as the fixed sherd and piece1 as the rotated one; the ids are
				// positions in the key array, whereas Pair and zLimits use the keys themselves.
				ArrayList<FastPieceMatch> matches = findMatches(
										piece2, piece1, piece_idx1, piece_idx2);
				ArrayList<FastPieceMatch> refinedMatches = new ArrayList<FastPieceMatch>();
				
				for(int i=0; i<matches.size(); i++){
				    pairMatches.put(matchId, matches.get(i));
				    PieceConfiguration newConfiguration = makeFragmentGroup(matches.get(i));
				    if(newConfiguration.cost < PAIRWISE_COST_THRESHHOLD && addConfiguration(newConfiguration.getCost(), newConfiguration)){
					refinedMatches.add(matches.get(i));
				    }
				    matchId++;
				}
				if(!refinedMatches.isEmpty()){
				    pairwiseThetas.put(new Pair(keys[piece_idx1], keys[piece_idx2]), refinedMatches);
				}
			    }
			}
		    }
		}
	    }
	}
	double epsilon = .1; //numeric error tolerance
	// Takes the cost of the configuration stored under configurationNodes' last key and adds 0.1
	// of tolerance.
	maxPairwiseMatchCost = ((PieceConfiguration)configurationNodes.get(configurationNodes.lastKey())).getCost()+epsilon;

	System.out.println("maxPairwiseMatchCost: " + maxPairwiseMatchCost);
	System.out.println("max diff: " + BreakAlign.maxDiff);
    }
        
    /**
     * Builds a fixed two-match scene without running alignment. It makes an identity match between
     * sequence ids 1 and 2 with cost 750 and a match between 0 and 2, rotated by PI about
     * globalZAxis, with cost 75. Their pairwise configurations go under keys 0.011 and 0.012, and
     * the merged configuration goes under 0.013; these keys differ from the match costs.
     */
    public void exampleMakeConfigurationPairs(Map pairMatches, Map badPieceletMap, int skiptoMatchIndex){
        
        int[] seq1 = new int[2];
        int[] seq2 = new int[2];
        int[] seq3 = new int[2];
        seq1[0] = 1;
        seq1[1] = 2;
        
        PieceMatch bestMatch = new PieceMatch(seq1, seq2, seq3);
        bestMatch.setCost(750);
        Matrix finalTransform = new Matrix(4,4);
        finalTransform = Matrix.eye(4); // Identity transformation
        bestMatch.setTransformation(finalTransform);
        bestMatch.breakLength = 0;
        pairMatches.put(new Integer(0), bestMatch);
        PieceConfiguration newConfiguration = makeFragmentGroup(bestMatch);
        double cost=0.011;
        addConfiguration(cost, newConfiguration);
        
        
        Matrix alternateTransform = new Matrix(4,4);
        
        
        AxisAngle4d aa = new AxisAngle4d();
        // AxisAngle4d.set takes the axis components and then the angle, giving a half turn about
        // globalZAxis; the Java3D matrix is then copied element by element into the Matrix type.
        aa.set(globalZAxis.x, globalZAxis.y, globalZAxis.z, Math.PI);
        Transform3D transform = new Transform3D();
        transform.setRotation(aa);
        
        Matrix4f mat = new Matrix4f();
        transform.get(mat);
        
        for (int i = 0; i < 4; i++) {
            
            for (int j=0; j< 4; j++) {
                
                alternateTransform.data[i][j] = mat.getElement(i,j);
                
            }
        }
        
        System.out.println(alternateTransform);
        
        
        int[] altSeq1 = new int[2];
        int[] altSeq2 = new int[2];
        int[] altSeq3 = new int[2];
        altSeq1[0] = 0;
        altSeq1[1] = 2;
        
        altSeq3[0] = 1;
        
        PieceMatch alternateMatch = new PieceMatch(altSeq1, altSeq2, altSeq3);
        alternateMatch.setCost(75);
        alternateMatch.setTransformation(alternateTransform);
        alternateMatch.breakLength = 0;
        pairMatches.put(new Integer(1), alternateMatch);
        PieceConfiguration alternateConfiguration = makeFragmentGroup(alternateMatch);
        double alternateCost=0.012;
        addConfiguration(alternateCost, alternateConfiguration);
        addConfiguration(0.013, new FastPieceConfiguration(newConfiguration, alternateConfiguration));
        
    }
    
    /**
     * Computes the pairwise matches, then searches for larger assemblies
     */
    public synchronized void run() {
	// Runs the superclass work, raises every maxKeys entry to Integer.MAX_VALUE, then times
	// solvePuzzle separately.
	long starttime = System.currentTimeMillis();
	super.run();

        for (int i = 0; i < maxKeys.length; i++) {

            maxKeys[i] = Integer.MAX_VALUE;

        }
	long endtime = System.currentTimeMillis();
        
	// Dividing the long by 1000L truncates before the value is widened, so 2500 ms is reported as
	// 2.0 secs.
	double elapsedtime = (endtime - starttime) / 1000L;
	System.out.println("Theta alignment elapsed time : " + elapsedtime + " secs.");
	System.out.println("Made " + configurationNodes.size() + " pairs " + " all pairwise matches complete!");

	starttime = System.currentTimeMillis();
	solvePuzzle();
	endtime = System.currentTimeMillis();
	elapsedtime = (endtime - starttime) / 1000L;
	System.out.println("Solving puzzle took : " + elapsedtime + " secs.");
		
    }
}
