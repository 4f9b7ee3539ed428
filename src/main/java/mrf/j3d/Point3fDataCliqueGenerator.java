package mrf.j3d;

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
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.vecmath.Point3f;

import mrf.Clique;
import mrf.CliqueGenerator;
import mrf.CliquePotential;
import mrf.Site;

/**
 * Generates cliques between MRF mesh graph nodes and 3D point data of type
 * Point3f. A CliquePotential is used to compute how well an MRF mesh graph
 * node fits the data points.  MRFMeshGraphNodes are mapped to their data by
 * using the site's index.
 *
 * <p/><b>TODO: Allow the data gradients to be computed for all of the
 * clique potentials.</b>
 */
public class Point3fDataCliqueGenerator implements CliqueGenerator, Iterator {

    /** The source of data, a point set of 3d points. */
    Point3fDataGenerator dataSource = null;

    /** a global list of all CliquePotentials */
    ArrayList cliquePotentials = new ArrayList();
    /** a global list of all INACTIVE CliquePotentials */
    ArrayList inactiveCliquePotentials = new ArrayList();

    /**
     * This class stores the mapping from a MRFMeshGraph node to a GeometryArrayDatum.
     * It also stores the gradient term used to compute the data term of an
     * energy potential for the MRFMeshGraphNode.
     */
    class SiteToDataElement {
        /**
         * A term computed from the distances of all sites currently mapped
         * to the datum, normalized over those sites. The gradient is
         * poised to be scaled by clique potentials.
         */
        float gradientScale;
        /** A datum to which this site is mapped. */
        GeometryArrayDatum datum;

        SiteToDataElement(GeometryArrayDatum datum) {
            this.datum = datum;
        }
    }

    /** A data structure describing what sites to which a GeometryArrayDatum is mapped. */
    class DatumToSitesElement {
        /**
         * This list contains all MRFMeshGraphNode items mapped to the
         * indexed GeometryArrayDatum.
         */
        ArrayList siteList = new ArrayList();
    }

    /**
     * This hash table maps a site index to a table of the data mapped to
     * that site, keyed by datum index.
     */
    IntHashtable siteToDataMap = new IntHashtable();

    /**
     * This hash table maps a data point's index to the list of sites
     * mapped to it.
     */
    IntHashtable datumToSiteMap = new IntHashtable();

    /**
     * The limit of distance between a datum and a site at which point
     * the site should be considered a match to the datum.
     */
    float DATA_MIN_DISTANCE = 1e-6f;

    /**
     * A list of integer indices which will select only significant
     * data for the matching process.
     */
    Collection selectedIndices = null;

    public Point3fDataCliqueGenerator(Point3fDataGenerator dataSource) {
        this.dataSource = dataSource;

        int[] cliqueTypes = {0, 1, 2};
        for (int i = 0; i < cliqueTypes.length; i++) {
            // Slots 0, 1 and 2 hold the potentials for unary, pairwise and three-or-more-site
            // cliques; addCliquePotential indexes by getCliqueType, so a clique type outside 0 to
            // 2 fails with an index exception.
            cliquePotentials.add(cliqueTypes[i], new ArrayList());
        }
    }

    /** Orders distance keys in ascending order. */
    private class DistanceComparator implements Comparator, Serializable {

        private static final long serialVersionUID = -2937895825349132445L;
        @Override
        public int compare(Object left, Object right) {
            return (((Float) left).compareTo(
                    ((Float) right)));
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
        }

        private void readObject(ObjectInputStream in) throws IOException,
                ClassNotFoundException {
        }

    }

    /**
     * This comparator orders TreeMap keys by ascending distance, so firstKey is the closest entry
     * and lastKey the farthest.
     */
    protected final DistanceComparator highestDistanceComparator = new DistanceComparator();

    /**
     * Compute meshgraph nodes within a radius of significance of a given datum.
     * @param datum a GeometryArrayDatum
     * @param sites a list of Sites
     */
    public SortedMap computeDistanceMap(GeometryArrayDatum datum, Collection sites) {
        boolean optVerbose = false;

        // look for closest site to the datum.
        float minDistance = Float.POSITIVE_INFINITY;
        float maxDistance = Float.NEGATIVE_INFINITY;

        float numMRFSites = 0,
                avgDistance = 0;

        // we want the current N CLOSEST sites.
        SortedMap distanceMap = new TreeMap(highestDistanceComparator);

        for (Iterator siteIter = sites.iterator(); siteIter.hasNext(); ) {
            Site site = (Site) siteIter.next();

            // Only MRFMeshGraphNode sites are measured; any other kind of site in the collection
            // is skipped.
            if (site instanceof MRFMeshGraphNode) {
                MRFMeshGraphNode mrfPointSite = (MRFMeshGraphNode) site;

                Point3f siteLocation = (Point3f) site.getVariables();

                float siteDistance = siteLocation.distance(datum.getLocation());
                //get minima to use to compute scale of this set of pointwise cliques

                if (siteDistance < minDistance) {
                    minDistance = siteDistance;
                }

                if (datum.isSignificant(siteDistance)) {
                    // then this site could be in the set of sites influencing
                    // datum
                    avgDistance += siteDistance;
                    numMRFSites++;
                    boolean addSite = false;

                    // check if there's room (N) and if not, maybe replace a
                    // farther site
                    if (distanceMap.size() < GeometryArrayDatum.N) {
                        if (optVerbose) {
                            System.out.println("added site " + site.getVariables() + " distance = " + siteDistance);
                        }
                        addSite = true;
                    } else if (siteDistance < (Float) distanceMap.lastKey()) {
                        if (optVerbose) {
                            System.out.println("removed site at distance " + distanceMap.lastKey() + " and replaced with " + site.getVariables() + " distance = " + siteDistance);
                        }
                        distanceMap.remove(distanceMap.lastKey());
                        addSite = true;
                    }

                    if (addSite) {
                        do {
                            // TreeMap.put returns the value it replaced, so a non-null result
                            // means an equal distance key already held another site; that
                            // displaced site is re-inserted at the distance nudged up by 0.0001
                            // until it lands on a free key, so no site is lost to a key collision.
                            site = (Site) distanceMap.put(new Float(siteDistance), site);
                            // if our key has already been used then there was an
                            // unlikely float equality and we must re-insert it.
                            siteDistance += .0001f; // a very very slight adjustment
                            if (site != null) {
                                System.out.println("Put in site " + site + " collided : re-inserting site.");
                            }
                        } while (site != null);
                        // this catch is almost useless now, so there will still be
                        // an error but it is more likely that there was a user or
                        // code error.
                        if (site != null) {
                            System.out.println("Unresolved collision in the distanceMap!");
                        }
                    }
                } else if (optVerbose) {
                    System.out.println("site " + site.getVariables() + " is insignificant, distance = " + siteDistance);
                }
            }
        }
        // numMRFSites is a float, so with no significant sites this gives NaN instead of throwing.
        avgDistance /= numMRFSites;
        return distanceMap;
    }

    /**
     * For each datum, find the nearest significant sites among the selected
     * sites and map the datum to them. Only data with at least one such site
     * are selected in the data source.
     */
    public void computeDataCliques(Collection selectedSites) {
        // With no active potentials, both maps and selectedIndices are left as they were by the
        // previous run.
        if (numPotentials() == 0)
            return;

        // Both maps are rebuilt from scratch on each call, so mappings from a previous run never
        // survive.
        datumToSiteMap.clear();
        siteToDataMap.clear();

        // this will track of all the data points with some influence over
        // the MRFMesh
        ArrayList influencedData = new ArrayList();
        // A fresh selection list is built here; updateDataPotentials iterates it later, so it must
        // not be called before one of the computeDataCliques methods has run.
        selectedIndices = new ArrayList();

        // for each datum
        for (int i = 0; i < dataSource.size(); i++) {
            GeometryArrayDatum datum = (GeometryArrayDatum) dataSource.getDatum(i);
            if (i == 0) {
                boolean auto = GeometryArrayDatum.autoVarianceEnabled();
                System.out.println("Auto spread computation = " + auto);
                System.out.println("StandardDeviation = " + datum.getStandardDeviation());
            }
            // find the set of site & compute the distance to every MRF site
            // to get a set of distances. pay attention only to significant 
            // points

            SortedMap datumDistanceMap = computeDistanceMap(datum, selectedSites);

            // select the datum if it has at least one significant site
            if (datumDistanceMap.size() > 0)
                 selectedIndices.add(new Integer(i));

            // now add a mapping for each nearby site
            for (Iterator datumToSiteDistanceIterator = datumDistanceMap.keySet().iterator(); datumToSiteDistanceIterator.hasNext(); ) {
                Float fdist = (Float) datumToSiteDistanceIterator.next();
                MRFMeshGraphNode site = (MRFMeshGraphNode) datumDistanceMap.get(fdist);

                // this function adds a mapping between the data points and the sites
                // and the gradientScale will be computed later
                addMapping(datum, i, site);
            }
        }
        // Only data with at least one significant nearby site are passed on to the data source as
        // the selection.
        dataSource.selectData(selectedIndices);
    }

   /**
    * Associate a site with a set of data.  The distance is computed
    * between the data and the MRF
    */
    public SortedMap computeDistanceMap(Site site, Point3fDataGenerator datsource) {
        boolean optVerbose = false;

        float minDistance = Float.POSITIVE_INFINITY;
        float maxDistance = Float.NEGATIVE_INFINITY;
        float numMRFSites = 0, avgDistance = 0;

        // we want the current N CLOSEST data.
        SortedMap distanceMap = new TreeMap(highestDistanceComparator);

        MRFMeshGraphNode mrfPointSite = (MRFMeshGraphNode) site; // the site's node
        Point3f siteLocation = (Point3f) site.getVariables(); // the site's location
        // for each datum
        for (int i = 0; i < datsource.size(); i++) {
            GeometryArrayDatum datum = (GeometryArrayDatum) datsource.getDatum(i);

            float siteDistance = siteLocation.distance(datum.getLocation());
            //get minima to use to compute scale of this set of pointwise cliques

            if (siteDistance < minDistance) {
                minDistance = siteDistance;
            }

            if (datum.isSignificant(siteDistance)) {
                // then this datum could be in the set of data influencing
                // the site
                avgDistance += siteDistance;
                numMRFSites++;
                boolean addSite = false;

                // check if there's room (N) and if not, maybe replace a
                // farther datum
                int size = distanceMap.size();
                GeometryArrayDatum datumCopy = datum;
                if (size < GeometryArrayDatum.N) {
                    if (optVerbose) {
                        System.out.println("added site " + site.getVariables() + " distance = " + siteDistance);
                    }
                    addSite = true;
                } else if (siteDistance < (Float) distanceMap.lastKey()) {
                    // if this datum is closer than the farthest datum, this one
                    // will be important, and that one not so much.
                    if (optVerbose) {
                        System.out.println("removed site at distance " + distanceMap.lastKey() + " and replaced with " + site.getVariables() + " distance = " + siteDistance);
                    }
                    distanceMap.remove(distanceMap.lastKey());
                    addSite = true;
                }

                if (addSite) {
                    do {
                        // Same collision handling as the site-keyed map: put returns the datum
                        // previously under this distance, and the loop keeps re-inserting the
                        // displaced datum at a slightly larger key until a free key is found, so
                        // no datum is dropped.
                        datum = (GeometryArrayDatum) distanceMap.put(new Float(siteDistance), datum);
                        // if our key has already been used then there was an
                        // unlikely float equality and we must re-insert it.
                        siteDistance += .0001f; // a very very slight adjustment
                        if (datum != null) {
                            System.out.println("Put in site " + datum + " collided : re-inserting datum.");
                        }
                    } while (datum != null);
                    // this catch is almost useless now, so there will still be
                    // an error but it is more likely that there was a user or
                    // code error.
                    if (datum != null) {
                        System.out.println("Unresolved collision in the distanceMap!");
                    }
                }
            } else if (optVerbose) {
                System.out.println("site " + site.getVariables() + " is insignificant, distance = " + siteDistance);
            }
        }
        // As in the site version, dividing by a zero float count gives NaN rather than an
        // exception.
        avgDistance /= numMRFSites;
        return distanceMap;
    }

    /**
     * Take a site and compute all of the similar data points.
     */
    public void computeDataCliquesA(Collection selectedSites) {

        // if no potentials then skip everything
        if (numPotentials() == 0)
            return;

        datumToSiteMap.clear();
        siteToDataMap.clear();

        // this will track of all the data points with some influence over
        // the MRFMesh
        ArrayList influencedData = new ArrayList();
        // A datum near several sites is added once per site, so this selection list can hold the
        // same index more than once.
        selectedIndices = new ArrayList();

        // 1. For each site: compute the nearby, significant data and map them
        for (Iterator siteIter = selectedSites.iterator(); siteIter.hasNext(); ) {

            MRFMeshGraphNode site = (MRFMeshGraphNode) siteIter.next();

            // compute for this site a list of the data available, sorted
            // by proximity to the site.
            SortedMap siteDistanceMap = computeDistanceMap(site, dataSource);

            if(siteDistanceMap.size() > 0);         
         
            // for each item on the distance-sorted datamap onto the site
            for (Iterator siteToDataDistanceIterator = siteDistanceMap.keySet().iterator(); siteToDataDistanceIterator.hasNext(); ) {

                // proceed from smallest distance to largest, even if that means
                // that we count some data twice
                Float fdist = (Float) siteToDataDistanceIterator.next();
                GeometryArrayDatum datum = (GeometryArrayDatum) siteDistanceMap.get(fdist);
                // this function adds a mapping between the data points and the sites
                // and the gradientScale will be computed later
                int datumIndex = datum.getIndex();
                // track
                selectedIndices.add(new Integer(datumIndex));
                addMapping(datum, datumIndex, site);
            }
        }
        // 2. Report every datum associated with more than N sites
        for (int i = 0; i < dataSource.size(); i++) {
            // Each site keeps at most N data, but a single datum may still end up mapped to more
            // than N sites; this pass only reports such data.
            DatumToSitesElement datumMappings = (DatumToSitesElement) datumToSiteMap.get(i);
            if (datumMappings != null && datumMappings.siteList.size() > GeometryArrayDatum.N)
                System.out.println("This datum has "+datumMappings.siteList.size()+" > "+GeometryArrayDatum.N);
        }
        dataSource.selectData(selectedIndices);                
    }    

    /**
     * Store the association between a mesh site and this datum in the hashtables
     * that capture all the types of relationships.<p>  * <h2>Design</h2>
     * <ul>
     * <li>1. datum-to-sites : which sites is this datum affiliated with.
     * <li>2. site-to-datum : which data is this site affiliated with.
     * </ul><h1>Reminder</h1>
     * A site is a single vertex of the MRF grid.
     */
    void addMapping(GeometryArrayDatum datum, int datumIndex, MRFMeshGraphNode site) {
        // datumIndex here is index of a Point3f item in the point set
        // 1. We initially store the site the existing point belongs.

        DatumToSitesElement datumMappings = (DatumToSitesElement) datumToSiteMap.get(datumIndex);
        // Entries are created lazily, so a datum or site that never gets a mapping has no entry at
        // all and lookups return null for it.
        if (datumMappings == null) {
            datumMappings = new DatumToSitesElement();
            datumToSiteMap.put(datumIndex, datumMappings);
        }
        datumMappings.siteList.add(site);

        // 2. also add the second part of the mapping which is a link to
        // a datum from a site.
        // The key to this map is the site index...
        IntHashtable siteMappings = (IntHashtable) siteToDataMap.get(site.getIndex());
        if (siteMappings == null) {
            siteMappings = new IntHashtable();
            siteToDataMap.put(site.getIndex(), siteMappings);
        }
        // A second mapping of the same datum to the same site replaces its SiteToDataElement here,
        // while the datum's site list gains a duplicate entry.
        siteMappings.put(datumIndex, new SiteToDataElement(datum));
    }

    /**
     * Remove the association between a mesh site and this datum from the
     * hashtables.  A site is a single vertex of the MRF grid.
     *
     * 1. datum-to-sites : which sites is this datum affiliated with.
     * 2. site-to-datum : which data is this site affiliated with.
     */
    void removeMapping(GeometryArrayDatum datum, int datumIndex, MRFMeshGraphNode site) {

        // 1. remove the site from the datum's list of sites.
        DatumToSitesElement datumMappings = (DatumToSitesElement) datumToSiteMap.get(datumIndex);
        // The datum must already be mapped, or datumMappings is null and this throws a
        // NullPointerException.
        for (int i = 0; i < datumMappings.siteList.size(); i++) {
            // Sites are matched by index rather than by object identity, and every entry with that
            // index is removed; i is stepped back after each removal so the element that shifts
            // into slot i is still checked.
            if (((MRFMeshGraphNode) datumMappings.siteList.get(i)).getIndex() == site.getIndex()) {
                // then we found the right one so remove it
                datumMappings.siteList.remove(i--);
            }
        }

        // 2. also remove the second part of the mapping which is a link to
        // a datum from a site.
        IntHashtable siteMappings = (IntHashtable) siteToDataMap.get(site.getIndex());
        // The site must already have a data table, or siteMappings is null and this throws a
        // NullPointerException.
        siteMappings.remove(datumIndex);
    }

    /**
     * Recomputes the gradient scales of all sites mapped to the datum.
     * The function computes the weighted gradient term for the sites
     * associated with the datum.
     * <pre>
     * for each site associated with this data point
     *    distance = compute the distance
     *    track the minimum distance
     * for each site
     *    weight = distance * exp(-distance^2 / minDistance^2)
     * for each site
     *    gradientScale = weight / sum of weights
     * </pre>
     *
     * @return true if no sites are mapped to the datum, false otherwise.
     */
    public boolean updateDistribution(GeometryArrayDatum datum, int datumIndex) {
        // if a mapping has been deleted do not compute a new one
        DatumToSitesElement dataToSites = (DatumToSitesElement) datumToSiteMap.get(datumIndex);
        // A datum with no entry in datumToSiteMap reports true, and updateDataPotentials then
        // drops it from the selection.
        if (dataToSites == null) {
            return true;
        }

        // else the gradient terms need to be re-normalized
        // using the current datum to its closest site

        // get the minimum distance of the N computed sites
        float minDistance = Float.POSITIVE_INFINITY;
        ArrayList sites = dataToSites.siteList;
        float[] distances = new float[sites.size()];
        float sumOfDistances = 0;

        for (int i = 0; i < sites.size(); i++) {
            MRFMeshGraphNode site = (MRFMeshGraphNode) sites.get(i);
            Point3f siteLocation = (Point3f) site.getVariables();

            // get the distance between this site and the datum in question
            distances[i] = siteLocation.distance(datum.getLocation());

            if (distances[i] < minDistance) {
                minDistance = distances[i];
            }
            sumOfDistances += distances[i];
        }

        // If the distance is less than the threshold then verbosely
        // report this data point as fulfilling the tolerance.
        if (minDistance < DATA_MIN_DISTANCE) {
            System.out.println("Datum[" + datumIndex + "] " + datum.getLocation() + " fit tolerance satisfied.");
        }

        // Without automatic variance, the datum's variance is reset to the square of the static
        // distance threshold each time.
        if (!GeometryArrayDatum.autoVarianceEnabled()) {
            datum.variance = GeometryArrayDatum.staticDistanceThreshold * GeometryArrayDatum.staticDistanceThreshold / 1.00f;
        }

        // now with the minimum always known for N sites this is possible
        // but it will require an exponential driven by the density of
        // the cloud
        float[] siteExponentialDataTerms = new float[sites.size()];
        float sumOfExponentialDataTerms = 0;
        // If the closest site sits exactly on the datum, minDistanceSq is zero and the closest
        // sites share the whole weight, which is the limit of the weighting below.
        float minDistanceSq = minDistance * minDistance;
        float N = sites.size();
        for (int i = 0; i < sites.size(); i++) {
            MRFMeshGraphNode site = (MRFMeshGraphNode) sites.get(i);
            // Weight is d * exp(-d^2 / dmin^2). For example with dmin = 1, a site at d = 1 gets 1
            // * e^-1, about 0.37, and one at d = 2 gets 2 * e^-4, about 0.037, so farther sites
            // fade fast relative to the closest.
            float expArgument = distances[i] * distances[i] / (-1.0f * minDistanceSq);
            siteExponentialDataTerms[i] = (minDistanceSq == 0)
                    ? (distances[i] == minDistance ? 1.0f : 0.0f)
                    : distances[i] * (float) Math.exp(expArgument);
            sumOfExponentialDataTerms += siteExponentialDataTerms[i];
        }
        // normalize: divide all by the sum
        for (int i = 0; i < sites.size(); i++) {
            MRFMeshGraphNode site = (MRFMeshGraphNode) sites.get(i);
            // divide the site's weight by the sum of all weights
            IntHashtable siteMappings = (IntHashtable) siteToDataMap.get(site.getIndex());

            SiteToDataElement siteTerm = (SiteToDataElement) siteMappings.get(datumIndex);
            // After this loop the gradient scales of all sites mapped to this datum add up to 1,
            // unless every weight is zero, in which case the division yields NaN.
            siteTerm.gradientScale = siteExponentialDataTerms[i] / sumOfExponentialDataTerms;
        }

        return false;
    }

    public Enumeration getSiteToDataElements(MRFMeshGraphNode site) {
        // Throws a NullPointerException if no data are mapped to this site, since the table lookup
        // then returns null.
        return ((IntHashtable) siteToDataMap.get(site.getIndex())).elements();
    }

    /**
     * Update the gradient scales of all selected data. Data without any
     * mapped sites are removed from the selection.
     */
    public void updateDataPotentials() {
        // no potentials ==> no data term potentials
        if (numPotentials() == 0)
            return;

        // This updates the gradientScale in SiteToDataElement for the sites
        // associated with each datum.
        for (Iterator dataIndexIter = selectedIndices.iterator(); dataIndexIter.hasNext(); ) {
            // Get the datum
            int datumIndex = ((Integer) dataIndexIter.next()).intValue();
            GeometryArrayDatum datum = (GeometryArrayDatum) dataSource.getDatum(datumIndex);

            // update the distribution and return the tolerance
            boolean toleranceSatisfied = updateDistribution(datum, datumIndex);

            // Removing through the iterator keeps the loop over selectedIndices valid while data
            // with no mapped sites are dropped.
            if (toleranceSatisfied)
                dataIndexIter.remove();
        }
    }

    /**
     * @return The total number of potentials for all types of cliques.
     */
    public int numPotentials() {
        int numPotentials = 0;
        for (int i = 0; i < cliquePotentials.size(); i++)
            numPotentials += ((ArrayList) cliquePotentials.get(i)).size();
        return numPotentials;
    }

    /**
     * @param  potential The CliquePotential to add.
     */
    @Override
    public void addCliquePotential(CliquePotential potential) {
        ArrayList potentialsOfThisType = (ArrayList) cliquePotentials.get(potential.getCliqueType());
        potentialsOfThisType.add(potential);
    }

    /**
     * Remove a CliquePotential from various holding lists.
     *
     * @param  potentialName The name of the CliquePotential to remove.
     */
    @Override
    public void removeCliquePotential(String potentialName) {

        CliquePotential removePotential = null;

        // start at the first group of potentials (of various clique sizes,
        // e.g. unary, pairwise, etc)
        for (Iterator cliqueTypeIter = cliquePotentials.iterator(); cliqueTypeIter.hasNext(); ) {
            ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();

            // look through all the potentials of this type
            for (Iterator cliquePotentialIter = potentialsOfThisType.iterator(); cliquePotentialIter.hasNext(); ) {
                CliquePotential thisPotential = (CliquePotential) cliquePotentialIter.next();

                // if the name matches the desired one then remove this item
                // and place it on the inactive list.
                if (thisPotential.getName().equals(potentialName)) {
                    // Every matching potential across all clique types is moved to the inactive
                    // list, not just the first one found.
                    removePotential = thisPotential;
                    cliquePotentialIter.remove();

                    // place the element on the inactive list
                    inactiveCliquePotentials.add(removePotential);
                    System.out.println("Put potential " + removePotential.getName() + " into INACTIVE status.");
                }
            }
        }
    }

    /**
     * @return TRUE if at least one of the potentials attached to
     * this clique generator requires curvature values.
     */
    private boolean hasCurvaturePotentials() {
        // start at the first group of potentials (of various clique sizes, e.g. unary, pairwise, etc)
        for (Iterator cliqueTypeIter = cliquePotentials.iterator(); cliqueTypeIter.hasNext(); ) {
            ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();

            // look through all the potentials of this type
            for (Iterator cliquePotentialIter = potentialsOfThisType.iterator(); cliquePotentialIter.hasNext(); ) {
                CliquePotential thisPotential = (CliquePotential) cliquePotentialIter.next();
                if (thisPotential.requiresCurvature())
                    return true;
            }
        }
        return false;
    }

    /**
     * @param  potentialName The name of the CliquePotential to set.
     * @param  coeffValue The float value to set into the CliquePotential as its coefficient.
     */
    @Override
    public void setCliquePotentialCoefficient(String potentialName, float coeffValue) {
        CliquePotential thisPotential = getPotential(potentialName);

        // This should be used to remove active, use and activate inactive
        // potentials.
        if (thisPotential != null) {
            // only for the active ones:
            thisPotential.setCoefficient(coeffValue);
            // Setting a coefficient of zero deactivates the potential after the coefficient is
            // stored; reactivating it below sets the new value.
            if (coeffValue == 0)
                removeCliquePotential(thisPotential.getName());
        } else {
            // if this is not an active potential then assume it needs to be
            // activated if the coeffValue is non-zero.
            if (coeffValue != 0) {
                // then it must be in the inactive list..
                // only for the inactive ones:
                for (Iterator cliquePotentialIter = inactiveCliquePotentials.iterator(); cliquePotentialIter.hasNext(); ) {
                    thisPotential = (CliquePotential) cliquePotentialIter.next();

                    // look for a match
                    if (thisPotential.getName().equals(potentialName)) {
                        // then the potential has been found and so restore it to active
                        thisPotential.setCoefficient(coeffValue);
                        cliquePotentialIter.remove();
                        addCliquePotential(thisPotential);
                        System.out.println("Put potential " + thisPotential.getName() + " into ACTIVE status.");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Retrieve all the potentials and change their scale value.
     */
    @Override
    public void setScale(float scaleValue) {
        // The match tolerance scales with the model: a scale of 1000 gives a tolerance of 0.001.
        this.DATA_MIN_DISTANCE = scaleValue * 1.0e-6f;
        // start at the first group of potentials (of various clique sizes, e.g. unary, pairwise, etc)
        for (Iterator cliqueTypeIter = cliquePotentials.iterator(); cliqueTypeIter.hasNext(); ) {
            ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();

            // look through all the potentials of this type
            for (Iterator cliquePotentialIter = potentialsOfThisType.iterator(); cliquePotentialIter.hasNext(); ) {
                CliquePotential thisPotential = (CliquePotential) cliquePotentialIter.next();
                thisPotential.setScale(scaleValue);
            }
        }
    }

    /**
     * @param  potentialName The name of the CliquePotential to find.
     * @return null if no such potential exists, or the named
     * CliquePotential otherwise.
     */
    public CliquePotential getPotential(String potentialName) {
        // start at the first group of potentials (of various clique sizes, e.g. unary, pairwise, etc)
        for (Iterator cliqueTypeIter = cliquePotentials.iterator(); cliqueTypeIter.hasNext(); ) {
            ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();

            // look through all the potentials of this type
            for (Iterator cliquePotentialIter = potentialsOfThisType.iterator(); cliquePotentialIter.hasNext(); ) {
                CliquePotential thisPotential = (CliquePotential) cliquePotentialIter.next();

                if (thisPotential.getName().equals(potentialName))
                    return thisPotential;
            }
        }
        return null;
    }

/* Interface Iterator definition */
    Clique nextClique = new Clique();
    Iterator cliqueSitesIterator = null;

    @Override
    public boolean hasNext() {
        // Throws a NullPointerException until getCliqueIterator has been called at least once.
        return cliqueSitesIterator.hasNext();
    }

    /**
     * @return The next clique, filled with its sites and the potentials
     * matching its size.
     */
    @Override
    public Object next() {
        if (!hasNext()) {
        }

        // fill in the clique with all the sites
        nextClique.sites = (ArrayList) cliqueSitesIterator.next();

        // if this is a unary clique then set the potentials to the unary
        // potentials
        if (nextClique.sites.size() == 1) {
            nextClique.potentials = (ArrayList) cliquePotentials.get(0);
        }

        // if this is a pairwise clique then set the potentials to the pairwise
        // potentials
        if (nextClique.sites.size() == 2) {
            nextClique.potentials = (ArrayList) cliquePotentials.get(1);
        }

        // if this is a 3+  the clique set the potentials
        if (nextClique.sites.size() > 2) {
            nextClique.potentials = (ArrayList) cliquePotentials.get(2);
        }

        return nextClique;
    }

    /**
     * not implemented
     */
    @Override
    public void remove() {
        System.out.println("Point3fDataCliqueGenerator::remove() - This function does nothing when called on this class.");
    }

    /**
     * @param site The site whose cliques are iterated.
     * @return This generator, iterating over the cliques of the site.
     */
    @Override
    public Iterator getCliqueIterator(Site site) {
        // The generator is also its own iterator, so asking for a second site's iterator resets
        // the first one.
        cliqueSitesIterator = getNewSiteCliqueIterator(site);
        return this;
    }

    /**
     * @return An iterator over a collection of lists, holding the unary
     * clique of site s if any data is mapped to it, and empty otherwise.
     * @param s the site of interest
     */
    Iterator getNewSiteCliqueIterator(Site s) {
        Collection siteDestinations = null;
        ArrayList cliqueSites = new ArrayList();
        MRFMeshGraphNode mrfSite = (MRFMeshGraphNode) s;

        IntHashtable attachedData
                = (IntHashtable) siteToDataMap.get(mrfSite.getIndex());
        // A site with no mapped data yields no cliques.
        if (attachedData == null)
            return cliqueSites.iterator();

        // add a unary clique holding this site.
        if (mrfSite != null) {
                ArrayList aClique = new ArrayList();
                aClique.add(mrfSite);
                cliqueSites.add(aClique);
        }
        return cliqueSites.iterator();
    }
}
