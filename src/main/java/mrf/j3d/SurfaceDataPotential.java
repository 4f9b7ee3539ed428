package mrf.j3d;

import datastructures.ExponentialLookupTable;
import datastructures.IntHashtable;

import graph.GraphFace;
import graph.GraphNode;
import graph.MRFMeshGraphNode;
import graph.MeshPolygon;
import graph.MeshVertex;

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

public class SurfaceDataPotential implements DataPotential
{
    public static final String NAMEBASE =   "SurfaceDataPotential";
    public String name =                null;

    public static final float COEFF_INIT_MIN =    0.00f;
    public static final float COEFF_INIT_VAL =    0.05f;
    public static final float COEFF_INIT_MAX =    1.0f;

    float potentialCoefficient  = COEFF_INIT_VAL;
    float scale                 = 1.0f;

    Point3fDataGenerator dataSource             = null;
    Hashtable siteToDataMap                     = new Hashtable();
    IntHashtable datumToSiteMap                 = new IntHashtable();
    float DATA_MIN_DISTANCE                     = 1e-6f;

    int NUMSITES                                = 1;

    Collection selectedIndices = null;

    class SiteToDataElement
    {
        float gradientScale;
        GeometryArrayDatum datum;

        SiteToDataElement( GeometryArrayDatum datum )
        {
            this.datum = datum;
        }
    }

    class DatumToSitesElement
    {
        ArrayList siteList = new ArrayList();
    }

    // allocate lookup table
    public static boolean useLookupTable = false;
    private static ExponentialLookupTable expLUT = null;

    static
    {
        // The static block runs once at class load, so changing useLookupTable later never builds
        // the table.
        if (useLookupTable == true)
            expLUT = new ExponentialLookupTable(500000, 0.0, 2.5);
    }

    public SurfaceDataPotential (String name,
                             Point3fDataGenerator dataSource)
    {
        // The name is always prefixed with NAMEBASE and a colon, so getName and toString never
        // give the bare name.
        this.name = new String(this.NAMEBASE + ":" + name);
        this.dataSource = dataSource;
    }
    
    /**
       Sites store references to related data. 
       Computes the Euclidean distance from each datum to its closest mesh sites. 
     */
    public void computeDataCliques( Collection selectedSites )
    {
        // When the potential is off, both maps and selectedIndices keep their previous contents.
        if (numPotentials() == 0)
            return;

        // Both maps are rebuilt from scratch, so mappings from an earlier call never carry over.
        datumToSiteMap.clear();
        siteToDataMap.clear();
        
        Collection activeSites = new ArrayList();
        selectedIndices = new ArrayList();

        for(int i = 0; i < dataSource.size(); i++)
        {
            GeometryArrayDatum datum = (GeometryArrayDatum)dataSource.getDatum(i);
            
            if (i == 0)
            {
                boolean auto = GeometryArrayDatum.autoVarianceEnabled();
                System.out.println("Auto spread computation = " + auto);
                System.out.println("StandardDeviation = " + datum.getStandardDeviation());
            }

            Vector3f normal = new Vector3f();
            SortedMap datumDistanceMap = findClosestTriangle( datum, selectedSites, normal );

            // Only data that found at least one site are passed to selectData below.
            if (datumDistanceMap.size() > 0)
                selectedIndices.add( new Integer(i) );

            Iterator datumToSiteDistanceIterator = datumDistanceMap.keySet().iterator();
            
            while( datumToSiteDistanceIterator.hasNext() )
            {
                Float fdist = (Float)datumToSiteDistanceIterator.next();
                MRFMeshGraphNode site = (MRFMeshGraphNode)datumDistanceMap.get( fdist );
                
                addMapping(datum, i, site);
            }
        }
        
        // Passes only the data that got mapped to a site, so later stages skip the rest.
        dataSource.selectData( selectedIndices );
    }

    
    void addMapping(GeometryArrayDatum datum, int datumIndex, MRFMeshGraphNode site)
    {
        System.out.println("datapt = " + datum.coordinate + " sitept = " + site.getMean() );

        //////////////////////////////////////////////////////////////////
        // update datum to site table
        ////////////////////////////////////////////////////////////////
        // create a DatumToSitesElement for each new datum
        DatumToSitesElement datumMappings = (DatumToSitesElement)datumToSiteMap.get(datumIndex);
        
        if (datumMappings == null)
        {
            datumMappings = new DatumToSitesElement();
            datumToSiteMap.put(datumIndex, datumMappings);
        }
        
        // add in new site
        datumMappings.siteList.add( site );
        
        ////////////////////////////////////////////////////////////////////
        // update site to data table
        ///////////////////////////////////////////////////////////////////
        // create a hashtable for data terms at each site
        IntHashtable siteMappings = (IntHashtable)siteToDataMap.get(site);
        
        if (siteMappings == null)
        {
            siteMappings = new IntHashtable();
            siteToDataMap.put(site, siteMappings);
        }
        
        // finally, add the index of this datum to the hashtable
        siteMappings.put(datumIndex, new SiteToDataElement( datum ));
    }
    
    void removeMapping(GeometryArrayDatum datum, int datumIndex, MRFMeshGraphNode site)
    {
        //////////////////////////////////////////////////////////////////
        // remove from datum to site table
        ////////////////////////////////////////////////////////////////
        DatumToSitesElement datumMappings = (DatumToSitesElement)datumToSiteMap.get(datumIndex);
        
        for(int i=0; i < datumMappings.siteList.size(); i++)
        {
            MRFMeshGraphNode testSite = (MRFMeshGraphNode)datumMappings.siteList.get(i);
            
            if (testSite.getIndex() == site.getIndex())
                datumMappings.siteList.remove(i--);
        }

        ////////////////////////////////////////////////////////////////////
        // remove from site to data table
        ///////////////////////////////////////////////////////////////////
        IntHashtable siteMappings = (IntHashtable)siteToDataMap.get(site);

        siteMappings.remove(datumIndex);
    }

    /**
     * Updates the gradient scale terms of the sites mapped to this datum.
     * @return True if no sites are mapped to this datum, false otherwise.
     */    
    public boolean updateDistribution(GeometryArrayDatum datum, int datumIndex)
    {
        DatumToSitesElement dataToSites = (DatumToSitesElement)datumToSiteMap.get(datumIndex);
        
        // A datum with no mapped sites reports true, so updateDataPotentials drops it from
        // selectedIndices.
        if (dataToSites == null)
            return true;
        
        float minDistance = Float.POSITIVE_INFINITY;
        ArrayList sites = dataToSites.siteList;
        
        float[] distances = new float[sites.size()];
        float sumOfDistances = 0;
        for(int i=0; i < sites.size(); i++)
        {
            MRFMeshGraphNode site = (MRFMeshGraphNode)sites.get(i);
            Point3f siteLocation = (Point3f) site.getVariables();
            distances[i] = siteLocation.distance( datum.getLocation() );
            
            if (distances[i] < minDistance)
                minDistance = distances[i];
            
            sumOfDistances += distances[i];
        }
        
        // Reaching the tolerance is only reported; the method still returns false, so the datum
        // stays selected.
        if (minDistance < this.DATA_MIN_DISTANCE)
            System.out.println("Datum[" + datumIndex + "] " + datum.getLocation() + " fit tolerance satisfied.");
        
        if (GeometryArrayDatum.autoVarianceEnabled() == false)
        {
            // With automatic variance off, every datum's variance is reset to the square of the
            // shared static threshold on each update.
            datum.variance = GeometryArrayDatum.staticDistanceThreshold * GeometryArrayDatum.staticDistanceThreshold / 1.0f;
        }
        
        float[] siteExponentialDataTerms = new float[sites.size()];
        float sumOfExponentialDataTerms = 0.0f;
        
        float minDistanceSq = minDistance * minDistance;
        float N = sites.size();
        
        for( int i=0; i < sites.size(); i++ )
        {
            MRFMeshGraphNode site = (MRFMeshGraphNode)sites.get(i);
            // The exponent is -d_i^2 / d_min^2, so the nearest site gets exp(-1) and farther ones
            // decay fast. Example: d = 1 and 2 give 1*e^-1 = 0.368 and 2*e^-4 = 0.037, so scales
            // of about 0.91 and 0.09. If minDistance is 0 the nearest sites take the whole weight.
            float expArgument = (distances[i] * distances[i]) / (-1.0f * minDistanceSq);
            
            siteExponentialDataTerms[i] = (minDistanceSq == 0) ? ((distances[i] == minDistance) ? 1.0f : 0.0f)
                : distances[i] * (float)Math.exp(expArgument);
            
            sumOfExponentialDataTerms += siteExponentialDataTerms[i];
        }

        for( int i=0; i < sites.size(); i++ )
        {
            MRFMeshGraphNode site = (MRFMeshGraphNode)sites.get(i);
            IntHashtable siteMappings = (IntHashtable)siteToDataMap.get(site);
            SiteToDataElement siteTerm = (SiteToDataElement)siteMappings.get(datumIndex);
            // The scales of all sites mapped to one datum add up to 1. Each site must already have
            // an entry for datumIndex from addMapping, or siteMappings or siteTerm is null here.
            siteTerm.gradientScale = siteExponentialDataTerms[i] / sumOfExponentialDataTerms;
        }

        return false;
    }

    public int numPotentials()
    {
        // A zero coefficient switches the potential off; computeDataCliques and
        // updateDataPotentials then return without doing anything.
        return (potentialCoefficient == 0) ? 0 : 1;
    }

 

    public void updateDataPotentials()
    {
        
        if ( numPotentials() == 0 )
            return ;

        // selectedIndices is built by computeDataCliques, which must run first or this is null.
        Iterator dataIndexIter = selectedIndices.iterator();
        
        
        while( dataIndexIter.hasNext() )
        {
            int datumIndex = ((Integer)dataIndexIter.next()).intValue();            
            GeometryArrayDatum datum = (GeometryArrayDatum)dataSource.getDatum( datumIndex );
            boolean toleranceSatisfied = updateDistribution(datum, datumIndex);
            
            // Removal goes through the iterator so the selectedIndices list can shrink while it is
            // walked.
            if( toleranceSatisfied )
                dataIndexIter.remove();
        }
    }
    
    public Enumeration getSiteToDataElements(MRFMeshGraphNode site)
    {
        return ((IntHashtable)siteToDataMap.get(site)).elements();
    }
    
     public void computeGradient( Collection selectedSites, Hashtable siteDataGradients )
     {
        boolean optVerbose = false;
        Vector3f sumOfGradients     = new Vector3f(0,0,0);
        Vector3f grad               = new Vector3f();
        MRFMeshGraphNode site = null;
        Vector3f errorVec = new Vector3f();
        SortedMap gradSites = null;
        
        for (Enumeration activeSiteIter = siteToDataMap.keys(); activeSiteIter.hasMoreElements();)
        {
            site = (MRFMeshGraphNode) activeSiteIter.nextElement();
            Point3f sitePt = (Point3f) site.getVariables();
            int N = 0;
            sumOfGradients.set(0,0,0);
            
            // find the error vector between each datum and the closest
            //  triangle adjacent to this site.
            for( Enumeration dataIter = ((IntHashtable)siteToDataMap.get(site)).elements(); 
                    dataIter.hasMoreElements() && dataIter != null;)
            {
                SiteToDataElement datumInfo     = (SiteToDataElement)dataIter.nextElement();
                GeometryArrayDatum datum        = datumInfo.datum;
                Point3f dataPt                  = datum.getPoint();
                
                gradSites = findClosestTriangle(dataPt, site, errorVec);
                grad.set(errorVec);
                System.out.println("errorVec = " + errorVec);
                grad.negate();
                float distance = grad.length();

                if (optVerbose)
                    System.out.println("MOVING SITE : " + site + " TO DATA : " + datum + " distanceToDatum = " + distance);

                float weightingCoeff = datumInfo.gradientScale;

                if (weightingCoeff > 1.0f)
                {
                    if (optVerbose)
                    {
                        System.out.println("potentialCoefficient = " + potentialCoefficient + " gradientScale = " + datumInfo.gradientScale);
                        System.out.println("Weighting term is large = " + weightingCoeff);
                        System.out.println("dataDistance = " + distance);
                    }
                }

                float coeff = (potentialCoefficient);

                grad.scale( coeff );
                
                // accumulate each datum's gradient; the divide by N below averages them.
                sumOfGradients.add(grad);
                ++N;
            }            

            // N is at least 1 here because every site key in siteToDataMap got one datum when it
            // was added by addMapping.
            sumOfGradients.scale(1.0f / N);

            // record the gradient at each vertex of the closest triangle
            
            Iterator gradSitesIterator = gradSites.keySet().iterator();
            
            while( gradSitesIterator.hasNext() )
            {
                MRFMeshGraphNode triVertex = (MRFMeshGraphNode)gradSitesIterator.next();
                Vector3f siteGradient = (Vector3f) siteDataGradients.get( triVertex.generateKey() );
                Vector3f triNormalMean = triVertex.getNormalMean();
                Vector3f gradVert = new Vector3f();
                gradVert.set(triNormalMean);
                System.out.println("Moving site " + triVertex.getMean() + " pos = " + triVertex.getVariables() + " grad = " + sumOfGradients);
                
                // if there is no gradient yet for this point, create one
                if (siteGradient == null)
                    siteGradient = new Vector3f(0,0,0);

                // now add to the existing gradient for this point
                siteGradient.add( sumOfGradients );
                // Gradients from different sites that share a triangle vertex add up under the
                // same key.
                siteDataGradients.put(triVertex.generateKey(), siteGradient);
            }
        }
    }
     
    public void computeGradientOld( Collection selectedSites, Hashtable siteDataGradients )
     {
        boolean optVerbose = false;
        Vector3f sumOfGradients     = new Vector3f(0,0,0);
        Vector3f grad               = new Vector3f();
        Point3f sitePt;
        MRFMeshGraphNode site = null;
        sitePt = (Point3f) site.getVariables();
        Vector3f perpComponent = new Vector3f();
        int N = 0;

        // find the distance between each datum and this site.

        for( Enumeration dataIter = getSiteToDataElements(site); 
                        dataIter.hasMoreElements() && dataIter != null;)
        {
            SiteToDataElement datumInfo     = (SiteToDataElement)dataIter.nextElement();
            GeometryArrayDatum datum        = datumInfo.datum;
            Point3f dataPt                  = datum.getPoint();
            grad.set(sitePt);
            grad.sub( dataPt );
            float distance = grad.length();

            if (optVerbose)
                System.out.println("MOVING SITE : " + site + " TO DATA : " + datum + " distanceToDatum = " + distance);
                    
            float weightingCoeff = datumInfo.gradientScale;

            if (weightingCoeff > 1.0f)
            {
                if (optVerbose)
                {
                    System.out.println("potentialCoefficient = " + potentialCoefficient + " gradientScale = " + datumInfo.gradientScale);
                    System.out.println("Weighting term is large = " + weightingCoeff);
                    System.out.println("dataDistance = " + distance);
                }
            }

            float coeff = -potentialCoefficient * weightingCoeff;
            
            grad.scale( coeff );
            sumOfGradients.add( grad );
            ++N;
        }

        // The result is never stored or returned, so this method has no effect beyond the prints.
        sumOfGradients.scale(1.0f / N);
     }
     
    private class DistanceComparator implements Comparator, Serializable
    {
        private static final long serialVersionUID = -2937895825349132445L;
        /**
         * Compares 2 distances
         * @param left Float distance to compare
         * @param right Float distance to compare
         * @return negative if left is smaller, 0 if equal, positive if right is smaller.
         */
        public int compare (Object left, Object right)
        {
            // Keys are Float squared distances, so the map is ordered nearest first and lastKey is
            // the farthest kept site.
            return ((Float)left).compareTo((Float)right);
        }
        
        private void writeObject(ObjectOutputStream out) throws IOException 
        {
            // do nothing
        }
        
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException  
        {
            // do nothing
        }
    }
    
    protected final DistanceComparator highestDistanceComparator = new DistanceComparator();
    
    private class IndexComparator implements Comparator, Serializable
    {
        private static final long serialVersionUID = -2937895825349132445L;
        /**
         * Compares 2 mesh vertices by index
         * @param left MeshVertex to compare
         * @param right MeshVertex to compare
         * @return The difference between the indices of left and right.
         */
        public int compare (Object left, Object right)
        {
            int leftIndex  = ((MeshVertex)left).getIndex();
            int rightIndex = ((MeshVertex)right).getIndex();
            // The subtraction is fine for non-negative vertex indices, which cannot overflow it.
            return (leftIndex - rightIndex);
        }

        private void writeObject(ObjectOutputStream out) throws IOException 
        {
            // do nothing
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException  
        {
            // do nothing
        }
    }
    
    protected final IndexComparator highestIndexComparator = new IndexComparator();

    /*************************** locator methods ************************/
    
    public SortedMap findClosestTriangle( GeometryArrayDatum datum, Collection sites, Vector3f errorVector )
    {
        boolean optVerbose = false;
        float minDistanceSq = Float.POSITIVE_INFINITY;
        float maxDistance   = Float.NEGATIVE_INFINITY;
        float numMRFSites = 0;
        float avgDistanceSq = 0;
        
        SortedMap distanceMap = new TreeMap( highestDistanceComparator );
        
        for( Iterator siteIter = sites.iterator(); siteIter.hasNext(); )
        {
            Site site = (Site) siteIter.next();
            
            if (site instanceof MRFMeshGraphNode)
            {
                MRFMeshGraphNode mrfPointSite = (MRFMeshGraphNode) site;
                
                Point3f siteLocation = (Point3f) site.getVariables();
                float siteDistanceSq = siteLocation.distanceSquared( datum.getLocation() );
                
                if (siteDistanceSq < minDistanceSq)
                    minDistanceSq = siteDistanceSq;

                avgDistanceSq += siteDistanceSq;
                ++numMRFSites;

                boolean addSite = false;

                // Keeps at most NUMSITES entries; with NUMSITES = 1 the map holds only the single
                // nearest site.
                if (distanceMap.size() < NUMSITES)
                {
                    if (optVerbose)
                        System.out.println("added site " + site.getVariables() + " distance = " + siteDistanceSq);

                    addSite = true;
                }
                else
                if (siteDistanceSq < ((Float)distanceMap.lastKey()).floatValue())
                {
                    if (optVerbose)
                        System.out.println("removed site at distance " + distanceMap.lastKey() + " and replaced with " + site.getVariables() + " distance = " + siteDistanceSq);

                    distanceMap.remove( distanceMap.lastKey() );
                    addSite = true;
                }
                
                if (addSite)    
                {
                    // on a key collision, re-insert the displaced site at a slightly larger distance
                    do
                    {   
                        // TreeMap.put returns the value it displaced, so after a collision the
                        // loop re-inserts that displaced site at a key 0.0001 larger, repeating
                        // until a free key is found; without this, two sites at exactly the same
                        // squared distance would silently drop one.
                        site = (Site)distanceMap.put( new Float(siteDistanceSq), site );
                        siteDistanceSq = siteDistanceSq + 0.0001f;

                        if (site != null)
                            System.out.println("Put in site " + site + " collided : re-inserting site.");
                    }
                    while (site != null);
                    
                    // The loop exits only when site is null, so this branch is never reached as
                    // written.
                    if (site != null)
                        System.out.println("Unresolved collision in the distanceMap!");
                }
            }
        }

        // The map is empty when no MRFMeshGraphNode was found in sites.
        MRFMeshGraphNode mrfPointSite = distanceMap.isEmpty() ? null
                : (MRFMeshGraphNode) distanceMap.get( distanceMap.firstKey() );

        MRFMeshGraphNode closestTriangleNeighbor = null;
        Point3f datumLocation = datum.getLocation();
        // With no mesh sites numMRFSites is 0 and this gives NaN; the average is not returned.
        avgDistanceSq = avgDistanceSq / numMRFSites;
        return distanceMap;
    }
    
    public SortedMap findClosestTriangle( Point3f point, MRFMeshGraphNode mrfPointSite, Vector3f errorVec )
    {
    	//Setting up the sortedmap to return the value needed.
    	SortedMap triDistanceMap = new TreeMap( highestIndexComparator );
    	
    	//Finding out which faces are relevant
    	GraphFace[] faces = mrfPointSite.getFaces();
    	GraphNode[] faceVertices = null;
    	MeshPolygon face = null;
    	
    	//Getting some points, defining some variables
    	MRFMeshGraphNode previousVertex;
    	MRFMeshGraphNode nextVertex;
    	Point3f p0;
    	Point3f p1 = mrfPointSite.getLocation();
    	Point3f p2;
    	int previousIndex;
    	int nextIndex;
    	Vector3f triNormal = new Vector3f();
    	float triDistance;
    	float minTriangleDistance = Float.POSITIVE_INFINITY;
    	Vector3f minTriNormal = new Vector3f();
    	
    	//Defining a bunch of arrays that will need to be used in the search.
    	float[] vertexEnergies = new float[3];
    	MRFMeshGraphNode[] cliqueSites = new MRFMeshGraphNode[3];
    	float[] vertexEnergiesTmp = new float[3];
    	
    	for(int i = 0; i < faces.length; i++)
    	{
    		face = (MeshPolygon)faces[i];
    		faceVertices = face.getGraphNodes();
    		
    		for (int j = 0; j < faceVertices.length; j++)
    			if (faceVertices[j].getIndex() == mrfPointSite.getIndex())
    			{
    				//Getting the relevant Triangle
    				if (j == 0)
    					previousVertex = (MRFMeshGraphNode)faceVertices[j + 2];
    				else
    					previousVertex = (MRFMeshGraphNode)faceVertices[j - 1];
    				previousIndex = previousVertex.getIndex();
    				nextVertex = (MRFMeshGraphNode)faceVertices[(j + 1) % 3];
    				nextIndex = nextVertex.getIndex();
    				//Obtaining the locations of neighbouring vertices
    				p0 = previousVertex.getLocation();
    				p2 = nextVertex.getLocation();
    				
    				//Approximating the distance
    				triDistance = computePointToTriangleDistance(point,p0,p1,p2,vertexEnergiesTmp,triNormal);
    				// Only the nearest adjacent triangle is kept; its vertices, weights and error
    				// vector are copied out of the scratch arrays, which the next face overwrites.
    				if (triDistance < minTriangleDistance)
    				{
    					for (int k = 0; k < 3; k++)
    						vertexEnergies[k] = vertexEnergiesTmp[k];
    					cliqueSites[0] = previousVertex;
    					cliqueSites[1] = mrfPointSite;
    					cliqueSites[2] = nextVertex;
    					minTriangleDistance = triDistance;
    					minTriNormal.set(triNormal);
				}
    			}
    	}
    	//Putting the values into the sorted map
    	for (int k = 0; k < 3; k++)
    		triDistanceMap.put(cliqueSites[k],new Float(vertexEnergies[k]));
    	
    	// errorVec gets the offset of the nearest triangle. In the face case it points from the
    	// point to its projection on the plane, otherwise from the point to the nearest edge point
    	// or to p1.
    	errorVec.set(minTriNormal);
    	return triDistanceMap;
    }

    public float computePointToTriangleDistance(Point3f point,
                                                Point3f p0, Point3f p1, Point3f p2,
                                                float[] coeffs,
                                                Vector3f errorVector )
    {
        boolean optVerbose = false;
        //Computing the triangle's normal
    	Vector3f edge1 = new Vector3f(p1);
                edge1.sub(p0);

        Vector3f edge2 = new Vector3f(p1);
                edge2.sub(p2);

        Vector3f n = new Vector3f();
                 // The normal is (p1-p0) x (p1-p2); its sign follows vertex order, but the
                 // projection below works with either sign because cosAlpha flips with it.
                 n.cross(edge1,edge2);

        if (optVerbose)
        {
            System.out.println("Testing triangle {" + p0 + ", " + p1 + ", " + p2 + "}");
            System.out.println("Triangle normal is " + n);
        }
    	
    	//distance between the shared vertex p1 and the data point
        float normLen = n.length();

        Vector3f pointToVertex = new Vector3f(p1);
                 pointToVertex.sub(point);
        
        float closestVertexDistance = pointToVertex.length();

        // A degenerate triangle (zero normal) or a point on p1 gives division by zero, and NaN
        // flows into the plane distance.
        float cosAlpha = pointToVertex.dot(n) / (normLen * closestVertexDistance);
        // Signed distance along the normal: |p1-point| * cos = (p1-point)·n / |n|.
        float pointToPlaneDistance = closestVertexDistance * cosAlpha;

        if (optVerbose)
        {
            System.out.println("Datum is " + point + " distance to vertex is " + closestVertexDistance);
            System.out.println("Distance from plane of triangle is " + Math.abs(pointToPlaneDistance));
        }

        // compute the vector from the point to the plane of the triangle
        Vector3f vectorToPlane = new Vector3f(n);
                 vectorToPlane.normalize();
                 vectorToPlane.scale(pointToPlaneDistance);

        Vector3f pointPlanarProjection = new Vector3f(point);
                 pointPlanarProjection.add(vectorToPlane);

        Point3f edge1Pt = new Point3f();
        Point3f edge2Pt = new Point3f();

        float tVal1 = computePointToLineSegmentDistance(point,p1,p0,edge1Pt);
        float tVal2 = computePointToLineSegmentDistance(point,p1,p2,edge2Pt);

        if (optVerbose)
        {
            System.out.println("VectorToPlane = " + vectorToPlane);
            System.out.println("Projection of point into the plane spanned by the triangle is " + pointPlanarProjection);
            System.out.println("Closest point on edge1 is " + edge1Pt + " and edge2 is " + edge2Pt);
        }
        
        // Each t is the position along an edge from p1 (t = 0) to the other vertex (t = 1); inside
        // [0,1] means the foot of the perpendicular lies on that edge.
        boolean tVal1_OK = inRange(tVal1);
        boolean tVal2_OK = inRange(tVal2);

        // zero the coefficients; only the face case below sets them
        for (int i=0; i < coeffs.length; i++)
            coeffs[i] = 0.0f;
        

        // When only one edge has an inside foot, the nearest feature is that edge, and the vertex
        // weights stay zero.
        if (tVal1_OK && !tVal2_OK)
        {
            System.out.println("clique = {" + p1 + ", " + p0 + "}");
            System.out.println("tVal = " + tVal1 + " edgePt = " + edge1Pt + " distance = " + edge1Pt.distance(point));

            float distance = edge1Pt.distance(point);
            errorVector.set( edge1Pt );
            errorVector.sub( point );
            return distance;
        }
        else
            if (!tVal1_OK && tVal2_OK)
            {
                System.out.println("clique = {" + p1 + ", " + p2 + "}");
                System.out.println("tVal = " + tVal2 + " edgePt = " + edge2Pt + " distance = " + edge2Pt.distance(point));

                float distance = edge2Pt.distance(point);
                errorVector.set( edge2Pt );
                errorVector.sub( point );
                return distance;
            }
            else    
                if (tVal1_OK && tVal2_OK)
                {
                    // compute the lengths of each side of the triangle
                    Vector3f testEdge1 = new Vector3f(edge1Pt);
                             testEdge1.sub(edge2Pt);
                    
                    Vector3f testEdge2 = new Vector3f(edge1Pt);
                             testEdge2.sub(point);
                    
                    Vector3f testEdge3 = new Vector3f(edge2Pt);
                             testEdge3.sub(point);
                    
                    float a = testEdge1.length();
                    float b = testEdge2.length();
                    float c = testEdge3.length();
                    float a2 = a*a;
                    float b2 = b*b;
                    float c2 = c*c;

                    // These are law-of-cosines checks on the triangle of point, edge1Pt, edge2Pt:
                    // c^2 > a^2 + b^2 means the angle at edge1Pt is obtuse, so edge1 is nearer
                    // than the face interior. Example: a = 3, b = 4 gives 25, and c = 6 gives 36 >
                    // 25.
                    if ( (a2 + b2) < c2)
                    {
                        if (edge1Pt.distance(point) <= closestVertexDistance)
                        {
                            System.out.println("clique = {" + p1 + ", " + p0 + "}");
                            System.out.println("tVal = " + tVal1 + " edgePt = " + edge1Pt + " distance = " + edge1Pt.distance(point));

                            float distance = edge1Pt.distance(point);
                            errorVector.set( edge1Pt );
                            errorVector.sub( point );
                            return distance;
                        }
                        else
                        {
                            System.out.println("clique = {" + p1 + "} " + "tVal = " + tVal1);

                            float distance = p1.distance(point);
                            errorVector.set( p1 );
                            errorVector.sub( point );
                            return distance;
                        }
                    }
                    else
                    if ( (a2 + c2) < b2)
                    {
                        if (edge2Pt.distance(point) <= closestVertexDistance)
                        {
                            System.out.println("clique = {" + p1 + ", " + p2 + "}");
                            System.out.println("tVal = " + tVal2 + " edgePt = " + edge2Pt + " distance = " + edge2Pt.distance(point));

                            float distance = edge2Pt.distance(point);
                            errorVector.set( edge2Pt );
                            errorVector.sub( point );
                            return distance;
                        }
                        else
                        {
                            System.out.println("clique = {" + p1 + "} " + "tVal = " + tVal2);

                            float distance = p1.distance(point);
                            errorVector.set( p1 );
                            errorVector.sub( point );
                            return distance;
                        }
                    }

                    // use the computed distance from the plane of the triangle
                    System.out.println("clique = {" + p0 + ", " + p1 + ", " + p2 + "}");
                    System.out.println("tVals = (" + tVal1 + ", " + tVal2 + ") edgePts = (" + edge1Pt + ", " + edge2Pt + ") distance = " + vectorToPlane.length());

                    float distance = vectorToPlane.length();
                    // Only the face case gives the vertices non-zero weights, all equal to the
                    // plane distance.
                    coeffs[0] = 1.0f * distance;
                    coeffs[1] = 1.0f * distance;
                    coeffs[2] = 1.0f * distance;

                    errorVector.set( vectorToPlane );

                    return vectorToPlane.length();
                }
                else
                    if (!tVal1_OK && !tVal2_OK)
                    {
                        System.out.println("clique = {" + p1 + "} " + "tVal = " + tVal1);

                        float distance = p1.distance(point);
                        errorVector.set( p1 );
                        errorVector.sub( point );
                        return distance;
                    }
                            
        // Unreachable, since the four cases above cover every pair of flags.
        return (Float.POSITIVE_INFINITY);
    }  


    private boolean inRange( float tval )
    {
        if (tval >= 0 && tval <= 1)
            return true;
        else
            return false;
    }

    public float computePointToLineSegmentDistance( Point3f point,
                                                    Point3f endpoint1,
                                                    Point3f endpoint2,
                                                    Point3f closestPt )
    {
        // first compute the projection of endpoint1 - point
        // onto the vector from endpoint1 to endpoint2
        Vector3f x1minuspoint = new Vector3f(endpoint1);
        x1minuspoint.sub( point );

        Vector3f x2minusx1 = new Vector3f(endpoint2);
        x2minusx1.sub( endpoint1 );

        // now find the t component of the two vectors in the solution
        //  (x-x1) dot (x2-x1) + t * (x2-x1) dot (x2-x1) = 0
        //  (x-x1) dot (x2-x1) + t * ( (x2-x1) dot(x2-x1) ) = 0
        float tVal = -x1minuspoint.dot(x2minusx1);
        // A zero-length edge divides by zero here; NaN fails inRange and the nearer endpoint is
        // used.
        tVal /= x2minusx1.lengthSquared();
        
        // Example: endpoints (0,0,0) and (2,0,0) with point (1,1,0) give t = 2/4 = 0.5 and the
        // closest point (1,0,0).
        if (inRange(tVal))
        {
            // project the vector along the edge by the amount of tVal, and shift it by endpoint1's location
            closestPt.set( x2minusx1 );
            closestPt.scaleAdd(tVal,endpoint1);
        }
        else
        {
            // if the closest point is out of range of these endpoints, set closestPt
            //  to the closest endpoint
            Vector3f x2minuspoint = new Vector3f(endpoint2);
            x2minuspoint.sub(point);

            if (x1minuspoint.lengthSquared() < x2minuspoint.lengthSquared())
                closestPt.set( endpoint1 );
            else
                closestPt.set( endpoint2 );
        }
     
        // Returns the line parameter, not a distance; the caller checks it for range itself.
        return tVal;
    }

    /**
     * Returns <b>false</b> because curvature dependence is not needed to compute this potential.
     * @return <b>false</b> because curvature dependence is not needed to compute this potential.
     */
    public boolean requiresCurvature()
    {
        return false;
    }

    /**
     * Returns the type of the clique corresponding to this distributed data.
     * Returns an int value corresponding to type : 0=singleton, 1=doubleton...
     * @return The type of the clique which I compute the potential over.
     */
    public int getCliqueType()
    {
        // 0 marks a singleton clique.
        return 0;
    }
    
    /**
     * Returns the coefficient which gets multiplied times the final gradient for this potential.
     * @return The coefficient which gets multiplied times the final gradient for this potential.
     */
    public float getCoefficient()
    {
        return potentialCoefficient;
    }
    
    /**
     * Sets the coefficient which gets multiplied times the final gradient for this potential.
     * @param value The value to set as the coefficient for this potential.
     */
    public void setCoefficient( float value )
    {
        potentialCoefficient = value;
    }
    
    /**
     * Returns the scale of this potential.
     * @return The scale of this potential.
     */
    public float getScale()
    {
        return scale;
    }
    
    /**
     * Sets the scale of this potential.
     * @param value The new scale which is set.
     */
    public void setScale( float value )
    {
        scale = value;
    }
    
    /**
     * Get the name of this potential.
     * @return The name of this potential.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns a string representation of this potential.
     * @return A String representation of this potential.
     */
    public String toString()
    {
        String str = new String( name );
        return str;
    }
}
