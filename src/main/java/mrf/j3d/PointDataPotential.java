package mrf.j3d;

import datastructures.ExponentialLookupTable;
import datastructures.IntHashtable;

import graph.MRFMeshGraphNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import mrf.DataPotential;
import mrf.Site;

public class PointDataPotential implements DataPotential {
	public final static String NAMEBASE = "PointDataPotential";

	public String name = null;
	public final static float COEFF_INIT_MIN = 0;
	public final static float COEFF_INIT_VAL = 0.05f;
	public final static float COEFF_INIT_MAX = 1; 

	float potentialCoefficient = COEFF_INIT_VAL;
	float scale = 1;
	Point3fDataGenerator dataSource = null;
	public PointDataPotential(String name, Point3fDataGenerator dataSource) {
		this.name = new String(NAMEBASE + ":" + name);
		this.dataSource = dataSource;
	}

	// A datum mapped to a site, with its weight in the site's gradient.
	class SiteToDataElement {
		GeometryArrayDatum datum;
		float gradientScale;
		SiteToDataElement( GeometryArrayDatum datum ) {
			this.datum = datum;
		}
	}

	class DatumToSitesElement {
		ArrayList siteList;
		DatumToSitesElement () {
			// sites affected by this datum
			this.siteList = new ArrayList();
		}
	}
	// maps a datum index to the list of sites it affects
	IntHashtable datumToSiteMap = new IntHashtable();

	// maps a site to its data, keyed by datum index
	Hashtable siteToDataMap = new Hashtable();

	float DATA_MIN_DISTANCE = 1e-6f; 
	Collection selectedIndices = null;
	/**
	 * Maps each datum to its N closest sites, sorted by distance.
	 * @param selectedSites 
	 */
	public void computeDataCliques( Collection selectedSites ) {

		// With a zero coefficient there is no potential, so the existing mappings and selection
		// are left untouched.
		if ( numPotentials() == 0 ) {
			return;
		}
		// For each datum, compute the top N point representative site.
		datumToSiteMap.clear();
		siteToDataMap.clear();
		ArrayList rested = new ArrayList();
		// Initialize all the data
		selectedIndices = new ArrayList();
		for (int i = 0; i < dataSource.size(); i++) {
			GeometryArrayDatum datum = (GeometryArrayDatum) dataSource.getDatum(i);
			if (i==0) {
				boolean auto = GeometryArrayDatum.autoVarianceEnabled();
				System.out.println("Auto spread computation = " + auto);
				System.out.println("StandardDeviation = " + datum.getStandardDeviation());
			}
			Vector3f siteDist = new Vector3f();
			SortedMap datumDistanceMap= computeDistanceMap( datum, selectedSites ); 
			// Sites rejected by isSignificant never enter the map, so a datum with no significant
			// site gets no mapping and is left out of selectedIndices.
			if (datumDistanceMap.size() > 0) {
				selectedIndices.add(new Integer(i));
			}
			// Keys are ascending squared distances, so sites are mapped closest first; at most
			// GeometryArrayDatum.N sites per datum.
			Iterator datumToSiteDistanceIterator = datumDistanceMap.keySet().iterator();
			while ( datumToSiteDistanceIterator.hasNext() ) {
				Float fdist = (Float) datumToSiteDistanceIterator.next();
				MRFMeshGraphNode site = (MRFMeshGraphNode) datumDistanceMap.get( fdist );

				// Add the forward and reverse mapping
				addMapping( datum, i, site );
			}
		}
		// Only data with at least one mapped site are handed back to the source as the selection;
		// updateDataPotentials later iterates exactly these indices.
		dataSource.selectData( selectedIndices );
	}

	/**
	 * Add the forward and backward mapping between
	 * sites and data.
	 * @param datum 
	 * @param datumIndex 
	 * @param site 
	 */
	void addMapping( GeometryArrayDatum datum, int datumIndex, MRFMeshGraphNode site ) {

		/**
          Forward mapping: add this site to the list of sites
          mapped to the datum, keyed on datum index.
		*/
		DatumToSitesElement datumMappings = (DatumToSitesElement) datumToSiteMap.get( datumIndex );
		// The list is created on first use, so a datum index has an entry only once it has at
		// least one site.
		if ( datumMappings == null ) {
			datumMappings = new DatumToSitesElement();
			datumToSiteMap.put( datumIndex, datumMappings );
		}
		datumMappings.siteList.add( site );

		/**
	      BACK MAPPING
	      Map a site to a datum, keyed on datum index.
       */
		IntHashtable siteMappings = (IntHashtable) siteToDataMap.get( site );
		if (siteMappings==null) {
			siteMappings = new IntHashtable();
			siteToDataMap.put(site, siteMappings);
		}
		// One element per datum per site, keyed on datum index, so a repeated mapping of the same
		// pair replaces the earlier element and resets its gradientScale.
		siteMappings.put(datumIndex, new SiteToDataElement(datum));
	}


	/**
	 * Removes a datum to site mapping.
	 * @param datum 
	 * @param datumIndex 
	 * @param site 
	 */
	void removeMapping( GeometryArrayDatum datum, int datumIndex, MRFMeshGraphNode site ) {

		// forward mapping 
		DatumToSitesElement datumMappings = (DatumToSitesElement) datumToSiteMap.get( datumIndex );
		for ( int i = 0; i < datumMappings.siteList.size(); i++ ) {
			if ( ((MRFMeshGraphNode) datumMappings.siteList.get( i ) ).getIndex() == site.getIndex() ) {
				datumMappings.siteList.remove( i-- );
			}
		}

		// remove back mapping 
		IntHashtable siteMappings = (IntHashtable) siteToDataMap.get( site );
		siteMappings.remove( datumIndex );
	}


	/**
	 * Calculates the contribution of the datum to each site.
	 * The distance to the closest site is used as the spread
	 * of the exponential weighting.
	 * @param datum 
	 * @param datumIndex 
	 * @return true if the datum has no site mapping
	 */
	public boolean updateDistribution( GeometryArrayDatum datum, 
			int datumIndex ) {

		DatumToSitesElement dataToSites = (DatumToSitesElement) datumToSiteMap.get( datumIndex );
		if ( dataToSites == null ) {
		    // Ignore this datum for now.
			return true;
		}
		// Distances here are true distances, while computeDistanceMap keys on squared distance.
		float minDistance = Float.POSITIVE_INFINITY;
		ArrayList sites = dataToSites.siteList;
		float sumOfDistances = 0.0f;
		float[] distances = new float[sites.size() ];
		for ( int i = 0; i < sites.size(); i ++ ) {
			MRFMeshGraphNode site = (MRFMeshGraphNode) sites.get( i );
			Point3f siteLocation = (Point3f) site.getVariables();
			distances[i] = siteLocation.distance( datum.getLocation() );
			if ( distances[i] < minDistance ) {                   // closest site will determine what
				minDistance = distances[i];                   // we weed in as the spread function
			}
			sumOfDistances += distances[i];
		}
		if ( minDistance < DATA_MIN_DISTANCE) {
			// This datum is already very close to one of the sites that it affects.
			System.out.println( "Datum[" + datumIndex + "] " + datum.getLocation() + " fit tolerance satisfied." );
		}		

		// The variance is only overwritten when automatic spread is off; the weighting below does
		// not read it.
		if (GeometryArrayDatum.autoVarianceEnabled() == false) {
			datum.variance = GeometryArrayDatum.staticDistanceThreshold *
															GeometryArrayDatum.staticDistanceThreshold /
															1.0f;
		}
		float[] siteExponentialDataTerms = new float[ sites.size() ];
		float sumOfExponentialDataTerms = 0.f;

		float minDistanceSq = minDistance * minDistance;
		float N = sites.size();
		for ( int i = 0; i < sites.size(); i ++ ) {
			MRFMeshGraphNode site = (MRFMeshGraphNode) sites.get( i );

			// The spread is the closest distance itself: the closest site gets exp(-1), a site
			// twice as far gets exp(-4). If minDistance is 0 the closest sites take the whole weight.
			float expArgument = (distances[i]*distances[i]) / ((-1.0f * minDistanceSq)/1.f);
			// The term is weighted by distance; a site exactly on the datum takes the whole weight.
			// Example: distances 1 and 2 give 1*e^-1 = 0.368 and 2*e^-4 = 0.037, so scales of
			// about 0.91 and 0.09.
			siteExponentialDataTerms[i] = ( minDistanceSq == 0 ) ? ( distances[i] == minDistance ? 1.f : 0.f )
					: distances[i] * (float) Math.exp( expArgument );
			sumOfExponentialDataTerms += siteExponentialDataTerms[i];
		}

		/**
			Scale a site's gradient by the percent contribution of each site to this datum
		*/   
		for ( int i = 0; i < sites.size(); i ++ ) {
			MRFMeshGraphNode site = (MRFMeshGraphNode) sites.get( i );
			IntHashtable siteMappings = (IntHashtable) siteToDataMap.get( site );
			SiteToDataElement siteTerm = (SiteToDataElement) siteMappings.get(datumIndex);
			// The scales of all sites of one datum add up to 1, unless every term is 0, which
			// makes them NaN.
			siteTerm.gradientScale = siteExponentialDataTerms[i]/sumOfExponentialDataTerms;
		}

		return false;
	}

	public int numPotentials() {
		// A coefficient of 0 switches the potential off for clique building, updates and callers
		// that check this count.
		if ( potentialCoefficient == 0 ) {
			return 0;
		}
		else return 1;
	}


	/**
	 * Updates the site weighting of each selected datum and drops
	 * data that have no site mapping.
	 */
	public void updateDataPotentials() {		
		if ( numPotentials() == 0 ) {
			return;
		}

		Iterator dataIndexIter = selectedIndices.iterator();
		while (dataIndexIter.hasNext()) {
			int datumIndex = ((Integer)dataIndexIter.next()).intValue();
			GeometryArrayDatum datum = (GeometryArrayDatum) dataSource.getDatum(datumIndex);
			boolean toleranceSatisfied = updateDistribution(datum, datumIndex );
			if (toleranceSatisfied) {
				// Removal goes through the iterator, so the selection shrinks safely while it is
				// walked; a removed datum is not weighted again until computeDataCliques rebuilds
				// the selection.
				dataIndexIter.remove(); 
			}
		}
	}

	/**
	 * Returns all site mappings and data information i.e. gradient scale and datum
	 * @param site 
	 * @return Enumeration 
	 */
	public Enumeration getSiteToDataElements(MRFMeshGraphNode site ) {
		// Only sites that were mapped by computeDataCliques have an entry here.
		return ((IntHashtable) siteToDataMap.get(site)).elements();
	}

	/**
	 * Adds the normal component of each mapped site's data gradient to siteDataGradients.
	 * @param selectedSites 
	 * @param siteDataGradients 
	 */
	public void computeGradient( Collection selectedSites,
			Hashtable siteDataGradients ) {
		boolean optVerbose = false;

		Vector3f sumOfGradients = new Vector3f( 0, 0, 0 ); // reuse to avoid garbage collection
		Vector3f grad = new Vector3f();
		
		MRFMeshGraphNode site = null;
		
		// Only sites that carry data are visited; selectedSites is not read.
		for (Enumeration activeSiteIter = siteToDataMap.keys() ; activeSiteIter.hasMoreElements();) {
			site = (MRFMeshGraphNode)activeSiteIter.nextElement();
			
			Point3f sitePt = (Point3f)site.getVariables();
			
			int N = 0;
			sumOfGradients.set( 0.f, 0.f, 0.f );

			Enumeration dataIter = ((IntHashtable) siteToDataMap.get(site)).elements();

			while ( dataIter.hasMoreElements() && (dataIter != null ) ) {
				SiteToDataElement datumInfo = (SiteToDataElement) dataIter.nextElement();

				GeometryArrayDatum datum = datumInfo.datum;
				Point3f dataPt = datum.getPoint();

				// grad points from the datum to the site, so the negative coefficient below pulls
				// the site toward the datum.
				grad.set( sitePt );
				grad.sub( dataPt );

				float distance = grad.length();

				if ( optVerbose ) System.out.println( "MOVING SITE : " + site + " TO DATA : " + datum + " distanceToDatum = " + distance );

				float weightingCoeff = datumInfo.gradientScale;
				if ( weightingCoeff > 1 ) { 
					if ( optVerbose ) System.out.println( "potentialCoefficient = " + potentialCoefficient + " gradientScale = " + datumInfo.gradientScale );
					if ( optVerbose ) System.out.println( "Weighting term is large = " + weightingCoeff );
					if ( optVerbose ) System.out.println( "dataDistance = " + distance );
				}

				float coeff = -potentialCoefficient * weightingCoeff;
				grad.scale( coeff );  
				sumOfGradients.add( grad );
				N++;
			}

			// The sum is averaged over the number of data on this site; every visited site has at
			// least one entry.
			sumOfGradients.scale( 1/(float)N );

			Vector3f siteGradient = (Vector3f) siteDataGradients.get( site.generateKey() );
			
			// keep only the component along the site's mean normal
			Vector3f triNormalMean = site.getNormalMean();
			// Only the projection on the mean normal is kept, so the data move a site along its
			// normal and never slide it across the surface.
			float scaleVal = sumOfGradients.dot(triNormalMean);
			Vector3f gradVert = new Vector3f();
			gradVert.set(triNormalMean);
			gradVert.scale(scaleVal);
			if ( siteGradient == null ) {
				siteGradient = new Vector3f( 0, 0, 0 );
			}
			
			// The result is added to whatever gradient other potentials already stored under the
			// same key.
			siteGradient.add( gradVert );

			// cache this gradient for later use
			siteDataGradients.put( site.generateKey(), siteGradient );
		}
	}

	/**
	 *
	 * @param selectedSites 
	 * @param siteDataGradients 
	 */
	public void computeGradientOld( Collection selectedSites,
			Hashtable siteDataGradients) {
		boolean optVerbose = false;

		Vector3f sumOfGradients = new Vector3f( 0, 0, 0 ); // reuse to avoid garbage collection
		Vector3f grad = new Vector3f();
		
		MRFMeshGraphNode site = null;
		
		Point3f sitePt = (Point3f)site.getVariables();
		
		Vector3f triNormalMean = new Vector3f();

		int N = 0;

		Enumeration dataIter = getSiteToDataElements(site);

		while ( dataIter.hasMoreElements() && (dataIter != null ) ) {
			SurfaceDataPotential.SiteToDataElement datumInfo = (SurfaceDataPotential.SiteToDataElement)dataIter.nextElement();

			GeometryArrayDatum datum = datumInfo.datum;
			Point3f dataPt = datum.getPoint();

			grad.set( sitePt );
			grad.sub( dataPt );

			float distance = grad.length();

			if ( optVerbose ) System.out.println( "MOVING SITE : " + site + " TO DATA : " + datum + " distanceToDatum = " + distance );

			float weightingCoeff = datumInfo.gradientScale;
			if ( weightingCoeff > 1 ) { 
				if ( optVerbose ) System.out.println( "potentialCoefficient = " + potentialCoefficient + " gradientScale = " + datumInfo.gradientScale );
				if ( optVerbose ) System.out.println( "Weighting term is large = " + weightingCoeff );
				if ( optVerbose ) System.out.println( "dataDistance = " + distance );
			}

			float coeff = -potentialCoefficient * weightingCoeff; 
			grad.scale( coeff );  
			sumOfGradients.add( grad );
			N++;
		}

		sumOfGradients.scale( 1/(float)N );

	}

	/**
	 * Special distance comparator to sort in ascending order
	 */
	private class DistanceComparator implements Comparator, Serializable {
		private static final long serialVersionUID = -2937895825349132445L;
		public int compare( Object left, Object right ) {
			// Equal distances compare as equal, so two sites at the same squared distance would
			// share one key; computeDistanceMap handles that collision.
			return ((Float)left).compareTo( (Float)right );
		}
		private void writeObject(ObjectOutputStream out) throws IOException {
		}
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		}		
	}

	/**
	 * Instance of the distance comparator used by computeDistanceMap().
	 */

	protected final DistanceComparator highestDistanceComparator = new DistanceComparator();

	public static boolean useLookupTable = false;
	private static ExponentialLookupTable expLUT = null;
	static {
		// Runs once at class load, so setting useLookupTable later does not build the table.
		if ( useLookupTable )   expLUT = new ExponentialLookupTable( 500000, 0.0, 2.5 );
	}

	/**
	 * Returns up to N significant sites closest to the datum,
	 * keyed and sorted by squared distance.
	 */
	public SortedMap computeDistanceMap( GeometryArrayDatum datum, Collection sites ) {

		boolean optVerbose = false;
		float minDistanceSq = Float.POSITIVE_INFINITY;
		float maxDistance = Float.NEGATIVE_INFINITY;
		
		
		float numMRFSites = 0;
		float avgDistanceSq = 0;
		
		// Keys are Float squared distances, values are sites; lastKey is always the farthest kept
		// site.
		SortedMap distanceMap = new TreeMap( highestDistanceComparator );
		
		for ( Iterator siteIter = sites.iterator(); siteIter.hasNext() ; ) {
			Site site = (Site) siteIter.next();
			if ( ! (site instanceof MRFMeshGraphNode ) ) {
				continue;
			}
			MRFMeshGraphNode mrfPointSite = (MRFMeshGraphNode) site;

			/**
	    distance of the site to the datum. 
			*/
			Point3f siteLocation = (Point3f) site.getVariables();
			float siteDistanceSq = siteLocation.distanceSquared( datum.getLocation() );

			if( siteDistanceSq < minDistanceSq ) {
				minDistanceSq = siteDistanceSq;
			}

			// Sites are counted and averaged only if significant, but minDistanceSq takes every
			// mesh site into account.
			if ( datum.isSignificant( siteDistanceSq ) ) {

				avgDistanceSq += siteDistanceSq;
				numMRFSites++;

				
				/**
				 * Keep the N closest sites: a site is only added once N sites
				 * are present if it is closer than the farthest one.
				 */
				boolean addSite = false;
				
				if ( distanceMap.size() < GeometryArrayDatum.N ) { // Have not gotten N sites yet
					if ( optVerbose ) System.out.println( "added site " + site.getVariables() + " distance = " + siteDistanceSq );
					addSite = true;
				}
				else if ( siteDistanceSq < ((Float)distanceMap.lastKey()).floatValue() ) { 
					if ( optVerbose ) System.out.println( "removed site at distance " + distanceMap.lastKey() + " and replaced with " + site.getVariables() + " distance = " + siteDistanceSq );
					Float lastKey = (Float) distanceMap.lastKey();
					distanceMap.remove( lastKey );

					addSite = true;
				}
				
				if ( addSite ) {
					// on a key collision the displaced site is re-inserted at a slightly larger distance
					do {
						// put returns the site that held the key; the loop then re-inserts that
						// displaced site 0.01 farther out until a free key is found, so no site is
						// lost.
						site = (Site) distanceMap.put( new Float( siteDistanceSq ), site );
						siteDistanceSq += 0.01f;
						if ( site != null ) {
							System.out.println( "Put in site " + site + " collided : re-inserting site." );
						}
					}	while ( site != null );
					if ( site != null ) {
						System.out.println( "Unresolved collision in the distanceMap!" );
					}
				}
			} else {
				if ( optVerbose ) System.out.println("site "+site.getVariables()+" is insignificant, distance = " + siteDistanceSq);
			}
		}

		MRFMeshGraphNode mrfPointSite = distanceMap.isEmpty() ? null : (MRFMeshGraphNode) distanceMap.get( distanceMap.firstKey() );
		MRFMeshGraphNode closestTriangleNeighbor = null;
		Point3f datumLocation = datum.getLocation();

		// If no site was significant this divides 0 by 0.
		avgDistanceSq /= numMRFSites;
		return distanceMap;
	}

	public boolean requiresCurvature() {
		return false;
	}
	public int getCliqueType() {
		return 0;
	}

	public float getCoefficient() {
		return potentialCoefficient;
	}
	public void setCoefficient(float value) {
		this.potentialCoefficient = value;
	}
	public float getScale() {
		return scale;
	}
	public void setScale(float value) {
		this.scale = value;
	}
	public String getName() {
		return name;
	}
	public String toString() {
		String result = new String(name);
		return result;
	}

}
