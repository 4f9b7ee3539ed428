/*
 * Runs a background best-first search that grows lists of SpinImageMatch pairs by joining the
 * cheapest candidates. run first inverts each pair's cost and stores single-pair lists in
 * matchCostList, keyed by scaled cost. It then pairs each list with the cheapest other pair and
 * queues that combination in buildCostList, keyed by the summed cost. The main loop removes the
 * smallest build key and merges that list with its recorded partner. It keeps the merge if its
 * cost is new and its geometry check passes, queues the merge with its own cheapest disjoint
 * partner, and re-queues the removed entry above the initial key total. Listeners from
 * addConfigurationSetListener are attached to the map that buildCostList wraps.
 */
package algorithms.search;

import datastructures.listenable.ListenableTreeMap;
import datastructures.listenable.TreeMapListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class GarteviaSolver extends Thread{

	boolean running = false;
	boolean paused = true;
	static final int PAUSED_SLEEPTIME_MS = 4000;
	static final int RUNNING_SLEEPTIME_MS = 100;
	/**
	 * Keys keep four decimal places of a cost: 0.25 becomes 2500, 0.12349 truncates to 1234, and
	 * any non-negative cost below 0.0001 maps to key 0.
	 */
	static final int KEYSCALE = 10000;
	static final double KEYSCALE_INC = 0.0001;
	static final int PRIORITY = 2;
	long startTime;
	long stopTime;
	long pairTime;
	long searchCompleteTime;
	long runningTime=0;
	ArrayList pairMatchList= null;
	/**
	 * Caps the main loop's passes; run also forces maxIndex to this value to make the current pass
	 * its last.
	 */
	static final int MAXCONFIGURATIONS = 250000;
	Thread GarteviaThread = null; 
	
   /**
    * Orders keys as Long values ascending, so firstKey on buildCostList is the cheapest build; a
    * non-Long key throws ClassCastException.
    */
   private class ConfigurationComparator implements Comparator
   {
       public int compare(Object left, Object right)
       {
		   return ((Long)left).compareTo((Long)right);
       }
   }
	   
	private final ConfigurationComparator highestCostComparator = new ConfigurationComparator();

	private  ListenableTreeMap configurationNodes = new ListenableTreeMap( highestCostComparator );

	/**
	 * Every read and write of the build queue in run goes through this synchronized view of
	 * configurationNodes.
	 */
	private SortedMap buildCostList = Collections.synchronizedSortedMap( configurationNodes );

	private TreeMap matchCostList = new TreeMap();

	public GarteviaSolver(ArrayList pairMatchList){
		this.pairMatchList = pairMatchList;
		
	}
	
	public void pause()
	{
		stopTime = System.currentTimeMillis();
		// Adds the span since the last start that came from a paused state; a start while already
		// running does not reset startTime.
		runningTime += stopTime - startTime;
		paused = true;
		running = false;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void destroy()
	{
		running = false;
	}

	public void start()
	{
		if(paused)
		{
			paused = false;
			running = true;
			startTime = System.currentTimeMillis();
			// A Thread may be started only once (a second start throws
			// IllegalThreadStateException), so a resume after pause only changes the flags.
			if (getState() == Thread.State.NEW)
				super.start();
		}
		else
		{
			running = true;
			if (getState() == Thread.State.NEW)
				super.start();
		}
	}

	public synchronized void run() {  
        int maxIndex = 0 ;
		pairMatchList.trimToSize();
		// Offset for clashing keys, counted across the whole loop: clashes at 2500 and then at
		// 3000 put the newcomers at 2501 and 3002.
		int sequential =1;
		// Each pair becomes a single-pair list keyed by its inverted cost.
		// On a key clash the earlier list keeps the key and the new one is moved to key + sequential.
		for (int k=0; k<pairMatchList.size(); k++){
			SpinImageMatch myPair = (SpinImageMatch)pairMatchList.get(k);
			// The inverted cost is written back into the pair, so every later step sees it: a
			// matchCost of 4 gives 0.25 and key 2500, while 0 gives Infinity, clamped to
			// Long.MAX_VALUE.
			double cost = 1.0/Math.abs(myPair.matchCost);
			myPair.matchCost = cost;
			ArrayList pairArrayList = new ArrayList();
			pairArrayList.add(myPair);
			SpinImageMatchList pairArray = new SpinImageMatchList(pairArrayList, cost);
			pairArray.numofPairs = pairArrayList.size();
			SpinImageMatchList dupliPart = null;
			dupliPart = (SpinImageMatchList)matchCostList.put(convertCostToKey(cost), pairArray);
			if (dupliPart != null)
			{
				pairArray = (SpinImageMatchList)matchCostList.put(convertCostToKey(cost), dupliPart);
				if (pairArray != null){
					Long key = new Long(convertCostToKey(cost).longValue() + sequential);
					dupliPart = (SpinImageMatchList)matchCostList.put(key, pairArray);					
					sequential++;
				}
			}
		}
		sequential = 1;
		for (int i=0; i<pairMatchList.size(); i++){
			SpinImageMatch pair = (SpinImageMatch)pairMatchList.get(i);
			double cost = Math.abs(pair.matchCost);
			// Pairs that share a cost all reach the list under the base key; lists moved to offset
			// keys are not fetched here.
			SpinImageMatchList pairListArray = (SpinImageMatchList)matchCostList.get(convertCostToKey(cost));
			if (pairListArray != null){
				// The partner is the cheapest pair whose cost differs from this one; with no such
				// pair this list is never queued for building.
				SpinImageMatch nextPair = searchLeastCost( pairMatchList, cost);
				if (nextPair == null)
					continue;
				long nextPairKey = searchLeastCostKey( pairMatchList, cost);			
				// With costs 0.25 and 0.1, the 0.25 list gets buildCost 0.35 and buildKey 1000;
				// the 0.1 list pairs back at the same build cost, so one of them moves to an
				// offset key.
				pairListArray.buildCost=cost+nextPair.matchCost;
				pairListArray.buildKey = nextPairKey;

				SpinImageMatchList pairListArrayForBuild = new SpinImageMatchList(pairListArray.pairLists, pairListArray.matchCost);

				pairListArrayForBuild.buildCost = pairListArray.buildCost;
				pairListArrayForBuild.buildKey = pairListArray.buildKey;

				SpinImageMatchList buildDupliPart = null;
				buildDupliPart = (SpinImageMatchList)buildCostList.put(convertCostToKey(pairListArrayForBuild.buildCost),  pairListArrayForBuild);
				if (buildDupliPart != null)
				{
					 pairListArrayForBuild = (SpinImageMatchList)buildCostList.put(convertCostToKey(pairListArrayForBuild.buildCost), buildDupliPart);
					if (pairListArrayForBuild != null){
						Long key = new Long(convertCostToKey(pairListArrayForBuild.buildCost).longValue() + sequential);
						buildDupliPart = (SpinImageMatchList)buildCostList.put(key, pairListArrayForBuild);					
						sequential++;
					}
				}
			}
		}

		System.out.println("size of build cost list = " + buildCostList.size() + "\n");
		System.out.println("size of match cost list =" + matchCostList.size() + "\n");
		// Sum of every build key present on the first pass, used as the threshold for ending the
		// search and for re-queue keys.
		long totalKey = 0;
		try{
			do { 
				maxIndex++ ;
				Set keyset = buildCostList.keySet();
				Iterator keyIter = keyset.iterator();
				while (keyIter.hasNext()){
					Long keyObj = (Long)keyIter.next();
					long key = keyObj.longValue();
					// the key total is only taken on the first pass
					if (maxIndex == 1){
						totalKey += key;
					}
				}

				// The smallest key is the cheapest build; once it exceeds the first-pass key
				// total, every remaining entry is at least that costly, and this pass becomes the
				// last.
				Long leastKey = (Long)buildCostList.firstKey();
				if (leastKey > totalKey){
					maxIndex = MAXCONFIGURATIONS ;
				}
				SpinImageMatchList leastMatchList = (SpinImageMatchList)buildCostList.remove(leastKey);
				ArrayList newPairArray = new ArrayList();
				for (int i=0; i<leastMatchList.pairLists.size(); i++){
					newPairArray.add(leastMatchList.pairLists.get(i));
				}

				SpinImageMatchList leastMatchListOrig = new SpinImageMatchList(newPairArray, leastMatchList.matchCost);
				// The re-queue cost is the key total as a cost plus the pass number: totalKey
				// 50000 on pass 3 gives 5.0 + 3 = 8.0, key 80000, so each pass uses a distinct key
				// above the total.
				leastMatchListOrig.buildCost = convertKeyToCost(totalKey) + maxIndex;
				Long buildKey = leastMatchList.buildKey;
				// Partner recorded when this entry was queued; with no list at that key there is
				// no merge, but the entry is still re-queued below.
				SpinImageMatchList selMatchList = (SpinImageMatchList)matchCostList.get(buildKey);

				if ( selMatchList != null)  
				{
					ArrayList newListArray = new ArrayList();

					for (int i=0; i<selMatchList.pairLists.size(); i++){
						SpinImageMatch myPair = selMatchList.pairLists.get(i);
								newListArray.add(myPair);
					}

					for (int i=0; i<leastMatchList.pairLists.size(); i++){
						newListArray.add(leastMatchList.pairLists.get(i));
					}

					// The partner's pairs come first, then this entry's; the merged list's cost is
					// the build cost it was queued under.
					SpinImageMatchList newMatchList = new SpinImageMatchList(newListArray, leastMatchList.buildCost);
					newMatchList.numofPairs = newListArray.size();
					boolean geometryValid = newMatchList.isGeometryConsistent();
					// Kept only when no stored list has exactly this cost, compared as doubles,
					// and the geometry check passes.
					if (isDuplicatePairList(matchCostList, newMatchList.matchCost) && geometryValid){

						matchCostList.put(convertCostToKey(newMatchList.matchCost), newMatchList);
						// The merged list is already stored, but it shares pair costs with itself,
						// so it is not chosen as its own partner; a null result leaves it stored
						// but not queued.
						SpinImageMatchList leastCostList = searchLeastCostPairList(matchCostList, newMatchList);
						long leastCostKey = searchLeastCostPairListKey(matchCostList, newMatchList);

						if (leastCostList != null){
							newMatchList.buildCost = leastCostList.matchCost + newMatchList.matchCost;
							newMatchList.buildKey = leastCostKey;
								// A plain put: an entry already at this key is replaced, not
								// shifted to an offset key.
								buildCostList.put(convertCostToKey(newMatchList.buildCost), newMatchList);
						}
					}
					
				}
				buildCostList.put(convertCostToKey(leastMatchListOrig.buildCost), leastMatchListOrig);

	
 			}
			while(maxIndex < MAXCONFIGURATIONS && buildCostList.size()> 1);
		}catch(Exception exc){
			exc.printStackTrace();
		}
		System.out.println("Background Puzzle Solver Thread Terminated!");
	}

	public void addConfigurationSetListener( TreeMapListener l )
	{
		configurationNodes.addListener( l );			
	}
	
	public void triggerConfigurationMapChangedEvent()
	{
		// Fires only when more than 10 builds are queued, passing the current count.
		if( buildCostList.size() > 10 ){
			configurationNodes.fireMapChangedEvent( buildCostList.size() );
		}	
	}

    public static Long convertCostToKey( double cost )
    {
		Long costKey = null;

		double keyDouble = KEYSCALE*cost;
		// clamp scaled costs that would overflow a long
		if (keyDouble > 9.223372036854776E18){
			costKey = new Long(Long.MAX_VALUE);
		}else
		costKey = new Long((long)(cost * KEYSCALE));
		return costKey;
    }  

    public static double convertKeyToCost( Long key )
    {
		// Reverses convertCostToKey only up to its truncation: 0.12349 goes to key 1234 and back
		// to 0.1234.
		double cost = key.longValue();
		cost = cost / KEYSCALE;
		return cost;
    }  

	/**
	 * Pairs are compared by matchCost, not identity, so any equal cost between the two lists
	 * returns false, even for distinct pairs.
	 */
	private boolean NotContainDuplicate(SpinImageMatchList pairArray, SpinImageMatchList leastMatchList){
		boolean notContain = true;
		ArrayList pairs = pairArray.pairLists; 
		ArrayList leastPairs = leastMatchList.pairLists;
		for (int i=0; i < pairs.size(); i++){
			SpinImageMatch pair = (SpinImageMatch)pairs.get(i);
			double cost = pair.matchCost;
			for (int j=0; j < leastPairs.size(); j++){
				SpinImageMatch leastPair = (SpinImageMatch)leastPairs.get(j);
				double leastCost = leastPair.matchCost;
				if (cost == leastCost)
				notContain = false;
			}
		}
		return notContain;
	}
	
	// true when no stored list has exactly the given cost
	private static boolean isDuplicatePairList ( TreeMap matchCostList , double Cost )
	{
		boolean isUnique = true;
		Set matchCostKeySet = matchCostList.keySet();
		Iterator iter = matchCostKeySet.iterator();
		while (iter.hasNext()){
			Long keyObj = (Long)iter.next();
				long key = keyObj.longValue();
			SpinImageMatchList list = (SpinImageMatchList)matchCostList.get(key);
			if (list.matchCost == Cost){
				isUnique = false;
				break;
			}
		}
		return isUnique;
	}


	/**
	 * Ties keep the first pair in list order, since only a strictly lower cost replaces the best;
	 * returns null for an empty list or when every cost equals dupliCost.
	 */
	private SpinImageMatch searchLeastCost(ArrayList pairMatch, double dupliCost) {
		SpinImageMatch leastCostPair = null;
		double leastCost = Double.MAX_VALUE;
		for(int i=0; i < pairMatch.size(); i++){
			SpinImageMatch myPair = (SpinImageMatch)pairMatch.get(i);
			double cost = myPair.matchCost;
			if (cost < leastCost && cost != dupliCost){
				leastCost = cost;
				leastCostPair = myPair;
			}
		}
		return leastCostPair;
	}

	private SpinImageMatchList searchLeastCostPairList ( TreeMap pairArrayList, SpinImageMatchList leastMatchList )
	{

		SpinImageMatchList leastCostList = null;
		double leastCost = Double.MAX_VALUE;
		
		// Keys come from the matchCostList field and values from the parameter; run passes that
		// same map, so each key resolves.
		Set matchCostKeySet = matchCostList.keySet();
		Iterator iter = matchCostKeySet.iterator();
		while (iter.hasNext()){
			Long keyObj = (Long)iter.next();
			long key = keyObj.longValue();
			SpinImageMatchList pairArray = (SpinImageMatchList)pairArrayList.get(key);
			double cost = pairArray.matchCost;
			if (cost < leastCost && NotContainDuplicate(pairArray, leastMatchList)){
				leastCost = cost;
				leastCostList = pairArray;
			}
		}
		return leastCostList;
	}

	/**
	 * Same scan as searchLeastCostPairList, but returns convertCostToKey of the winner's cost; for
	 * a list stored at an offset key, that is the base key rather than its own.
	 */
	private long searchLeastCostPairListKey ( TreeMap pairArrayList, SpinImageMatchList leastMatchList )
	{

		long leastKey = 0;
		double leastCost = Double.MAX_VALUE;
		
		Set matchCostKeySet = matchCostList.keySet();
		Iterator iter = matchCostKeySet.iterator();
		while (iter.hasNext()){
			Long keyObj = (Long)iter.next();
			long key = keyObj.longValue();
			SpinImageMatchList pairArray = (SpinImageMatchList)pairArrayList.get(key);
			double cost = pairArray.matchCost;
			if (cost < leastCost && NotContainDuplicate(pairArray, leastMatchList)){
				leastCost = cost;
				leastKey = convertCostToKey(leastCost);
			}
		}
		return leastKey;
	}

	/**
	 * Same rule as searchLeastCost, returning the chosen pair's key, or 0 when none qualifies; run
	 * calls it only after searchLeastCost found a pair.
	 */
	private long searchLeastCostKey(ArrayList pairMatch, double dupliCost) {
		double leastCost = Double.MAX_VALUE;
		long leastKey = 0;
		for(int i=0; i < pairMatch.size(); i++){
			SpinImageMatch myPair = (SpinImageMatch)pairMatch.get(i);
			double cost = myPair.matchCost;
			if (cost < leastCost && cost != dupliCost){
				leastCost = cost;
				leastKey = convertCostToKey(leastCost);
			}
		}
		return leastKey;
	}
}
