package mrf.j3d;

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
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import mrf.Clique;
import mrf.CliqueGenerator;
import mrf.CliquePotential;
import mrf.Site;

public class SurfaceDataCliqueGenerator
implements CliqueGenerator, Iterator {

  Point3fDataGenerator dataSource = null;
  ArrayList cliquePotentials = new ArrayList();
  ArrayList inactiveCliquePotentials = new ArrayList();
  
  IntHashtable siteToDataMap = new IntHashtable(); // site index to IntHashtable of SiteToDataElement (keyed by datum index)
  IntHashtable datumToSiteMap = new IntHashtable();   // GeometryArrayDatum index to DatumToSitesElement

  float DATA_MIN_DISTANCE = 1.0e-6f;
  int NUMSITES = 1;
  Collection selectedIndices = null; // indices of data pts that comprise the active set
  
  /**
   * This class records connectivity between the data sites and surface sites.
   * Note: possibly a many-to-many relationship between datum points and sites.
   */
  class SiteToDataElement {
    /**
     * Normalized weight of this datum's contribution to the site.
     */
    float gradientScale;
    GeometryArrayDatum datum;
    
    SiteToDataElement(GeometryArrayDatum datum) {
      this.datum = datum;
    }
  }
  
  /**
   * This class records connectivity between data sites and surface sites.
   * Note: possibly a many-to-many relationship between datum points and sites.
   */
  class DatumToSitesElement {
    ArrayList siteList = new ArrayList();
  }
  
  /**
   * Constructor
   * @param dataSource The data source.
   */
  public SurfaceDataCliqueGenerator(Point3fDataGenerator dataSource) {
      
    this.dataSource = dataSource;
    // List other implemented clique types here 0=single, 1=pair, 2=star, 3=triangle
    int[] cliqueTypes = { 0, 1, 2, 3 };
    for (int i=0; i<cliqueTypes.length; i++) {
      cliquePotentials.add(cliqueTypes[i], new ArrayList());
    }
  }

  /**
   * A Comparator to compare two Float distances.
   * This class is used to sort a SortedMap by Float
   * in an ascending order.
   *
   */
  private class DistanceComparator
  implements Comparator, Serializable {
      
    private static final long serialVersionUID = -2937895825349132445L;
    
    /**
     * Compare two objects which are both Floats
     * (assumed to represent euclidean distances
     * in any metric space: L1, L2, ... etc.)
     * @param o1 Object 1
     * @param o2 Object 2
     */
    public int compare(Object o1, Object o2) {
        
      return (((Float) o1).compareTo((Float) o2));
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        
    }
    
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
    {
      
    }
  }
  
  protected final DistanceComparator highestDistanceComparator =
    new DistanceComparator();

  /**
   * A Comparator to compare two mesh vertices by index.
   * This class is used to sort a SortedMap by vertex index
   * in an ascending order.
   *
   */
  private class IndexComparator
  implements Comparator, Serializable {
      
    private static final long serialVersionUID = -2937895825349132445L;
    
    /**
     * Compare two objects which are both MeshVertex instances
     * by their index.
     * @param o1 Object 1
     * @param o2 Object 2
     */
    public int compare(Object o1, Object o2) {
        
      int i1 = ((MeshVertex) o1).getIndex();
      int i2 = ((MeshVertex) o2).getIndex();
      
      return (i1 - i2);
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        
    }
    
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
    {
      
    }
  }
  
  protected final IndexComparator highestIndexComparator =
    new IndexComparator();

  /**
   * Find the sites closest to a datum.
   * Use a sorted map to store the squared distances and return it (so the N
   * sites with least distances may be obtained).
   *
   * @param datum Data site to find distances from.
   * @param sites a <code>Collection</code> value
   * @param errorVector a <code>Vector3f</code> value
   * @return a <code>SortedMap</code> value
   */
  public SortedMap findClosestTriangle(GeometryArrayDatum datum, Collection sites, Vector3f errorVector) {
    boolean optVerbose = false;

    float minDistanceSq = Float.POSITIVE_INFINITY;
    float maxDistance = Float.NEGATIVE_INFINITY;
  
    float avgDistanceSq = 0.0f;
  
    float numMRFSites = 0.0f;
   
    // Sort this map by the distance to each site
    // (note, on collision the distance key is bumped up a little
    //  and the site is re-inserted).
    SortedMap distanceMap = new TreeMap(highestDistanceComparator);
    
    Iterator siteIter = sites.iterator();

    while (siteIter.hasNext()) {
      
      // check for Site vs. MRFMeshGraphNode
      
      Site site = (Site) siteIter.next();
      if (site instanceof MRFMeshGraphNode) {
        
        MRFMeshGraphNode mrfPointSite = (MRFMeshGraphNode) site;
      
        Point3f siteLocation = (Point3f) site.getVariables();
        
        float siteDistanceSq = siteLocation.distanceSquared( datum.getLocation() );
        
        if (siteDistanceSq < minDistanceSq) { minDistanceSq = siteDistanceSq;}
          {
          
          avgDistanceSq += siteDistanceSq;
          numMRFSites += 1.0f;
          
          // add to SortedMap if it is among the NUMSITES closest
          boolean addSite = false;
          // The map holds at most NUMSITES entries; once full, a new site enters only if it is
          // closer than the current farthest, which is evicted first.
          if (distanceMap.size() < NUMSITES) {
            if (optVerbose) { 
              System.out.println("added site "+site.getVariables()+" distance = "+siteDistanceSq);
            }
            addSite = true;
          }
          else if (siteDistanceSq < ((Float) distanceMap.lastKey()).floatValue()) {
            if (optVerbose) {
              System.out.println("removed site at distance "+distanceMap.lastKey()+
                " and replaced with "+site.getVariables()+" distance = "+siteDistanceSq);
            }
            distanceMap.remove( distanceMap.lastKey() );
            addSite = true;
          }
          
          if (addSite) {
            // put returns the value it displaced, so the loop keeps re-inserting the displaced
            // site at a slightly larger key until nothing is displaced; the map therefore never
            // loses a site on equal distances.
            do {
              site = (Site) distanceMap.put(
                new Float(siteDistanceSq), site
              );
              
              siteDistanceSq += .0001f;
              
              if (site != null) {
                System.out.println(
                  "Put in site "+site+" collided : re-inserting site."
                );
              }
            } while (site != null);
          
            // The loop above exits only when site is null, so this branch cannot be reached.
            if (site != null) {
              System.out.println("Unresolved collision in the distanceMap!");
            }
          }
        }
      }
    }
    
    // The map is empty when no site in the collection is an MRFMeshGraphNode.
    MRFMeshGraphNode mrfPointSite = distanceMap.isEmpty() ? null
      : (MRFMeshGraphNode) distanceMap.get(distanceMap.firstKey());

    MRFMeshGraphNode closestTriangleNeighbor = null;

    Point3f intersectionPoint = datum.getLocation();

    // With no MRF sites numMRFSites is 0 and the average becomes NaN; the value is not returned.
    avgDistanceSq /= numMRFSites;

    return distanceMap;
  }

  /**
   * Find the closest triangle to a datum point by looking at adjacent faces
   * to the closest site.
   * 
   * This method also sets the error vector to the error vector computed for the
   * closest triangle clique.
   * @param point a <code>Point3f</code> value
   * @param mrfPointSite a <code>MRFMeshGraphNode</code> value
   * @param errorVec a <code>Vector3f</code> value
   * @return a <code>SortedMap</code> value
   */
  public SortedMap findClosestTriangle(Point3f point, MRFMeshGraphNode mrfPointSite, Vector3f errorVec) {
    
    SortedMap triDistanceMap = new TreeMap(highestIndexComparator);
    
    GraphFace[] faces = mrfPointSite.getFaces();
    GraphNode faceVertices[] = null;
    MeshPolygon face = null;
    
    Point3f p1 = mrfPointSite.getLocation();
    Point3f p0 = null;
    
    Point3f p2 = null;
    Vector3f triNormal = new Vector3f();
    
    float minTriangleDistance = Float.POSITIVE_INFINITY;
    Vector3f minTriNormal = new Vector3f();
    
    float[] vertexEnergies = new float[3];
    MRFMeshGraphNode[] cliqueSites = new MRFMeshGraphNode[3];
    float[] vertexEnergiesTmp = new float[3];
    
    for (int i=0; i<faces.length; i++) {
      
      face = (MeshPolygon) faces[i];
      faceVertices = face.getGraphNodes();
      
      int j=0;
      // loop over vertices of this face and find the two that are neighbors to this site
      // p1
      for (j=0; j<faceVertices.length; j++) {
        if ( faceVertices[j].getIndex() == mrfPointSite.getIndex() ) {
          
          // add this triangle to the list
          MRFMeshGraphNode previousVertex;
          // Faces are assumed to be triangles: the vertex before index 0 wraps to index 2, and the
          // next vertex wraps with modulo 3. For j = 2, previous is 1 and next is 0.
          if (j==0) { 
            previousVertex = (MRFMeshGraphNode) faceVertices[j+2]; 
          } 
          else { previousVertex = (MRFMeshGraphNode) faceVertices[j-1]; }
          int previousVertexIndex = previousVertex.getIndex();
          
          MRFMeshGraphNode nextVertex= (MRFMeshGraphNode) faceVertices[(j+1) % 3];
          int nextVertexIndex = nextVertex.getIndex();
      
          p0 = previousVertex.getLocation();
          p2 = nextVertex.getLocation();
          
          // vertexEnergiesTmp and triNormal are overwritten on every face, so they are copied only
          // when this face is the closest so far.
          float triDistance = computePointToTriangleDistance(point, p0, p1, p2, vertexEnergiesTmp, triNormal);
          if ( triDistance < minTriangleDistance ) {
            for (int k=0; k<3; k++) {
              vertexEnergies[k] = vertexEnergiesTmp[k];
            }
            cliqueSites[0] = previousVertex;
            cliqueSites[1] = mrfPointSite;
            cliqueSites[2] = nextVertex;
            minTriangleDistance = triDistance;
            minTriNormal.set( triNormal );
          }
        }    
      }
    }
    
    // If no face contains this site, cliqueSites stays all null and the map put uses a comparator
    // that calls getIndex on null.
    for (int k=0; k<3; k++) {
      // The map is keyed by vertex index, so the returned order is by index rather than by
      // previous, centre, next.
      triDistanceMap.put( cliqueSites[k], new Float( vertexEnergies[k] ) );
    }
    
    errorVec.set(minTriNormal);
    
    return triDistanceMap;
  } // findClosestTriangle

  /**
   * Compute distance from a point to triangle in 3D and the energy terms.
   *  
   * @param point - point in space
   * @param p0 - vertex 1 of triangle
   * @param p1 - vertex 2 of triangle (center of clique)
   * @param p2 - vertex 3 of triangle
   * @param coeffs - array to hold energy terms for the triangle : center is p1
   * @param errorVector - set to the vector from the closest feature of the triangle to the point
   * @return a <code>float</code> value
   */
  public float computePointToTriangleDistance(Point3f point, Point3f p0, Point3f p1, Point3f p2,
    float[] coeffs, Vector3f errorVector) {
    // Verbose output is on by default, so every triangle test prints to standard output.
    boolean optVerbose = true;
    
    // compute normal
    Vector3f edge1 = new Vector3f(p1); edge1.sub(p0);
    Vector3f edge2 = new Vector3f(p1); edge2.sub(p2);
    
    Vector3f n = new Vector3f();
    // edge1 runs p0 to p1 and edge2 runs p2 to p1, so the normal's sign follows the winding p0,
    // p1, p2.
    n.cross(edge1, edge2);
    
    if (optVerbose) {
      System.out.println("Testing triangle {"+p0+", "+p1+", "+p2+"}");
      System.out.println("Triangle normal is "+n);
    }
    
    float normLen = n.length();
    Vector3f pointToVertex = new Vector3f(p1); pointToVertex.sub(point);
    float closestVertexDistance = pointToVertex.length();
    
    // Compute the projection of the vector between the datum and the vertex p1 onto the 
    // vector perpendicular to the plane of the triangle (i.e. n).
    // This value will be positive or negative, depending upon what side the data point is in.
    float cosAlpha = pointToVertex.dot(n) / (normLen * closestVertexDistance);
    float pointToPlaneDistance = closestVertexDistance * cosAlpha;
    
    if (optVerbose) {
      System.out.println("Datum is "+point+" distance to vertex is "+closestVertexDistance);
      System.out.println("Distance from plane of triangle is "+Math.abs(pointToPlaneDistance));
    }
    
    // normalize n and walk from the datum point to the plane spanned by the triangle
    Vector3f vectorToPlane = new Vector3f(n);
    vectorToPlane.normalize();
    // The signed distance scales the unit normal so that adding it to the datum lands in the
    // triangle's plane; for a point 2 units above the plane the vector has length 2 pointing back
    // toward it.
    vectorToPlane.scale( pointToPlaneDistance );
    
    Vector3f pointPlanarProjection = new Vector3f( point );
    pointPlanarProjection.add( vectorToPlane );
    
    Point3f edge1Pt = new Point3f();
    Point3f edge2Pt = new Point3f();
    // Both edges are measured from p1, so t = 0 is p1 itself and t = 1 is p0 or p2 respectively.
    float tVal1 = computePointToLineSegmentDistance(point, p1, p0, edge1Pt );
    float tVal2 = computePointToLineSegmentDistance(point, p1, p2, edge2Pt );
    
    if (optVerbose) {
      System.out.println("Projection of point into the plane spanned by the triangle is "+
        pointPlanarProjection);
      System.out.println("Closest point on edge1 is "+edge1Pt+" and edge2 is "+edge2Pt);
    }
    
    boolean tVal1_OK = inRange(tVal1);
    boolean tVal2_OK = inRange(tVal2);
    
    float distance = Float.POSITIVE_INFINITY;
    // coeffs entries follow the order p0, p1, p2; only the entries of the chosen clique's vertices
    // get the distance, the rest stay 0.
    for (int i=0; i<coeffs.length; i++) { coeffs[i] = 0.0f; }
    // Only one perpendicular foot lies on its edge, so the datum is nearest that edge.
    if (tVal1_OK && !tVal2_OK) {
      // choose p0-p1 edge
      System.out.println("clique = {"+p1+", "+p0+"}");
      System.out.println("tVal = "+tVal1+" edgePt = "+edge1Pt+" distance = "+edge1Pt.distance(point));
      distance = edge1Pt.distance(point);
      coeffs[0] = 1.0f * distance;
      coeffs[1] = 1.0f * distance;
     
      errorVector.set(point);
      errorVector.sub(edge1Pt);
    }
    else if (!tVal1_OK && tVal2_OK) {
      // choose p1-p2 edge
      System.out.println("clique = {"+p1+", "+p2+"}");
      System.out.println("tVal = "+tVal2+" edgePt = "+edge2Pt+" distance = "+edge2Pt.distance(point));
      distance = edge2Pt.distance(point);
      coeffs[1] = 1.0f * distance;
      coeffs[2] = 1.0f * distance;
      
      errorVector.set(point);
      errorVector.sub(edge2Pt);
    }
    else if (tVal1_OK && tVal2_OK) {
      // all 3 combinations are possible
      // compute side lengths of the triangle {edge1Pt, edge2Pt, point}
      // a = edge1Pt,edge2Pt; b = edge1Pt,point; c = edge2Pt,point
      Vector3f testEdge1 = new Vector3f(edge1Pt); testEdge1.sub(edge2Pt);
      Vector3f testEdge2 = new Vector3f(edge1Pt); testEdge2.sub(point);
      Vector3f testEdge3 = new Vector3f(edge2Pt); testEdge3.sub(point);
     
      float a = testEdge1.length();
      float b = testEdge2.length();
      float c = testEdge3.length();
     
      float a2 = a*a;
      float b2 = b*b;
      float c2 = c*c;
      // An obtuse angle at edge1Pt means c is the longest side; for a = 3, b = 4, c = 6, 9 + 16 <
      // 36.
      if (a2 + b2 < c2) {
        // obtuse at edge1Pt: choose the p0-p1 edge or p1
        if (edge1Pt.distance(point) < closestVertexDistance) {
          System.out.println("clique = {"+p1+", "+p0+"}");
          System.out.println("tVal = "+tVal1+" edgePt = "+edge1Pt+" distance = "+edge1Pt.distance(point));
          distance = edge1Pt.distance(point);
          coeffs[0] = 1.0f * distance;
          coeffs[1] = 1.0f * distance;
          
          errorVector.set(point);
          errorVector.sub(edge1Pt);
        }
        else {
          System.out.println("clique = {"+p1+"} tVal = "+tVal1);
          distance = p1.distance(point);
          coeffs[1] = 1.0f * distance;
          
          errorVector.set(point);
          errorVector.sub(p1);
        }
      }
      else if (a2 + c2 < b2) {
        // obtuse at edge2Pt: choose the p1-p2 edge or p1
        if (edge2Pt.distance(point) < closestVertexDistance) {
          System.out.println("clique = {"+p1+", "+p2+"}");
          System.out.println("tVal = "+tVal2+" edgePt = "+edge2Pt+" distance = "+edge2Pt.distance(point));
          distance = edge2Pt.distance(point);
          coeffs[1] = 1.0f * distance;
          coeffs[2] = 1.0f * distance;
          
          errorVector.set(point);
          errorVector.sub(edge2Pt);
        }
        else {
          System.out.println("clique = {"+p1+"} tVal = "+tVal2);
          distance = p1.distance(point);
          coeffs[1] = 1.0f * distance;
          
          errorVector.set(point);
          errorVector.sub(p1);
        }
      }
      else {
        // obtuse at the datum or no obtuse angle: choose plane interior (tri = {p0, p1, p2})
        System.out.println("clique = {"+p0+", "+p1+", "+p2+"}");
        System.out.println("tVals = ("+tVal1+", "+tVal2+") edgePts = ("+
          edge1Pt+", "+edge2Pt+" distance = "+vectorToPlane.length());
        // The interior distance is the length along the normal to the plane, used for all three
        // vertices.
        distance = vectorToPlane.length();
        coeffs[0] = 1.0f * distance;
        coeffs[1] = 1.0f * distance;
        coeffs[2] = 1.0f * distance;
        
        errorVector.set(vectorToPlane);
      }
     
    }
    else if (!tVal1_OK && !tVal2_OK) {
      // choose p1
      System.out.println("clique = {"+p1+"} tVal = "+tVal1);
      distance = p1.distance(point);
      coeffs[1] = 1.0f * distance;
      
      errorVector.set(point);
      errorVector.sub(p1);
    }
    
    return distance;
  } // computePointToTriangleDistance
  
  private boolean inRange(float tval) {
    if ((tval >= 0.0f) && (tval <= 1.0f)) {
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * Calculate the parametric t value of the intersection of line l1l2 with the perpendicular vector
   * from point onto l1l2 and set closestPt to the closest point on the segment.
   * @param point - point in space
   * @param endpoint1 - point 0 that defines the line
   * @param endpoint2 - point 1 that defines the line
   * @return a <code>float</code> - the t value on l1l2 where the perpendicular to point intersects
   */
  public float computePointToLineSegmentDistance(Point3f point, Point3f endpoint1, Point3f endpoint2,
                          Point3f closestPt) 
  {
    Vector3f x1minuspoint = new Vector3f(endpoint1); x1minuspoint.sub(point);
    Vector3f x2minusx1 = new Vector3f(endpoint2); x2minusx1.sub(endpoint1);
    
    // t = -(e1 - p)·(e2 - e1) / |e2 - e1|^2 is the parameter of the perpendicular foot; for e1 =
    // (0,0,0), e2 = (2,0,0), p = (1,1,0), t = 2/4 = 0.5. Coincident endpoints divide by zero.
    float tVal = -x1minuspoint.dot(x2minusx1);
    tVal = tVal / x2minusx1.lengthSquared();
    
    if ( inRange(tVal) ) {
      // perpendicular foot lies on the segment
      closestPt.set( x2minusx1 );
      // closestPt = e1 + t(e2 - e1).
      closestPt.scaleAdd( tVal, endpoint1 );
    }
    else {
      // one of the segment's endpoints is closest to the point
      Vector3f x2minuspoint = new Vector3f(endpoint2); x2minuspoint.sub(point);
      if (x1minuspoint.lengthSquared() < x2minuspoint.lengthSquared()) {
        closestPt.set( endpoint1 );
      }
      else {
        closestPt.set( endpoint2 );
      }
    }
    
    // The returned t is not clamped even when closestPt was snapped to an endpoint, so callers
    // test it with inRange.
    return tVal;
  }
  
  /**
   * This method finds the nearest N sites to each point and adds these bindings
   * to the local mappings.
   *
   * The datum is passed back to the surface to be modified by a data potential term.
   * There are no user defined "weights" in this approach... the curvature and data
   * will always impact the vertices of the triangle to pass information.
   *
   *
   * @param selectedSites a <code>Collection</code> value
   */
  public void computeDataCliques(Collection selectedSites) {

    // With no active potentials the previous mappings and selected set are kept unchanged.
    if (numPotentials() == 0) {
      return;
    }

    // Mappings are rebuilt from scratch each call; only data with at least one nearby site are
    // selected.
    datumToSiteMap.clear();
    siteToDataMap.clear();
    
    ArrayList added = new ArrayList();
    selectedIndices = new ArrayList();

    for (int i=0; i<dataSource.size(); i++) {
      GeometryArrayDatum datum = (GeometryArrayDatum) dataSource.getDatum(i);

      if (i==0) {
        boolean auto = GeometryArrayDatum.autoVarianceEnabled();
        System.out.println("Auto spread computation = "+auto);
        System.out.println("StandardDeviation = "+datum.getStandardDeviation());
      }

      Vector3f normal = new Vector3f();
      SortedMap datumDistanceMap = findClosestTriangle(datum, selectedSites, normal);

      if (datumDistanceMap.size() > 0) {
        System.out.println(
          "selected datapt "+datum.coordinate+" smallest distance "+datumDistanceMap.firstKey()
        );
        selectedIndices.add( new Integer(i) );
      }

      Iterator datumToSiteDistanceIterator = datumDistanceMap.keySet().iterator();
      while( datumToSiteDistanceIterator.hasNext() ) {

        Float fdist = (Float) datumToSiteDistanceIterator.next();
        MRFMeshGraphNode site = (MRFMeshGraphNode) datumDistanceMap.get(fdist);

        addMapping(datum, i, site);
      }
    }

    // The data source is told which data indices form the active set.
    dataSource.selectData( selectedIndices );
  } // computeDataCliques

  /**
   * Return the distance map from the site to the closest significant
   * datapoints.
   *
   * @param site Site to calculate the distance map for.
   * @param datsource Data source.
   * @return The distance map, sorted by Float which is the metric distance
   * (L2, etc...)
   */
  public SortedMap computeDistanceMap(
    Site site, Point3fDataGenerator datsource)
  {
    boolean optVerbose = false; // override this to see the full distance map

    float minDistance = Float.POSITIVE_INFINITY;
    float maxDistance = Float.NEGATIVE_INFINITY;
  
    float avgDistance = 0.0f;

    float numMRFSites = 0.0f;
   
    // Sort this map by the distance to each datum
    // (note, on collision the distance key is bumped up a little
    //  and the datum is re-inserted).
    SortedMap distanceMap = new TreeMap(highestDistanceComparator);

    MRFMeshGraphNode mrfPointSite = (MRFMeshGraphNode) site;

    Point3f siteLocation = (Point3f) site.getVariables();

    for (int i=0; i<datsource.size(); i++) {
      
      GeometryArrayDatum datum = (GeometryArrayDatum) datsource.getDatum(i);
      
      float siteDistance = siteLocation.distance(datum.getLocation());
      
      if (siteDistance < minDistance) { minDistance = siteDistance;}
      
      // Only data the datum itself judges significant at this distance are counted and kept.
      if ( datum.isSignificant(siteDistance) ) {

        avgDistance += siteDistance;
        numMRFSites += 1.0f;
        
        // add to SortedMap if it is significant
        boolean addSite = false;
        if (distanceMap.size() < NUMSITES) {
          if (optVerbose) { 
            System.out.println("added site "+site.getVariables()+" distance = "+siteDistance);
          }
          addSite = true;
        }
        else if (siteDistance < ((Float) distanceMap.lastKey()).floatValue()) {
          if (optVerbose) {
            System.out.println("removed site at distance "+distanceMap.lastKey()+
              " and replaced with "+site.getVariables()+" distance = "+siteDistance);
          }
          distanceMap.remove( distanceMap.lastKey() );
          addSite = true;
        }
        
        if (addSite) {
          do {
            // bump sites if they collide in the distanceMap
            datum = (GeometryArrayDatum) distanceMap.put(
              new Float(siteDistance), datum
            );
            
            siteDistance += .0001f;
            
            if (datum != null) {
              System.out.println(
                "Put in site "+datum+" collided : re-inserting datum."
              );
            }
          } while (datum != null);
        
          if (datum != null) {
            System.out.println("Unresolved collision in the distanceMap!");
          }
        }
      }
      else {
        if (optVerbose) {
          System.out.println(
             "site "+site.getVariables()+" is insignificant, distance = "
               +siteDistance
          );
        }
      }
    }

    // compute statistics
    avgDistance /= numMRFSites;
    return distanceMap;
  } // computeDistanceMap

  /**
   * Add a site,datapt pair to the binding mappings.
   *
   * @param datum The datapoint term to add to this connectivity (Data-->Site)(*).
   * @param site The site to add to this connectivity (*)(Data-->)Site.
   */
  void addMapping(GeometryArrayDatum datum, int datumIndex, MRFMeshGraphNode site) {
    System.out.println("datapt = "+datum.coordinate+" sitept = "+site.getMean());
    
    // add datum mapping
    DatumToSitesElement datumMappings = (DatumToSitesElement) datumToSiteMap.get( datumIndex );
    if (datumMappings == null) {
      datumMappings = new DatumToSitesElement();
      datumToSiteMap.put(datumIndex, datumMappings);
    }
    datumMappings.siteList.add( site );
    
    // add site binding
    IntHashtable siteMappings = (IntHashtable) siteToDataMap.get( site.getIndex() );
    if (siteMappings == null) {
      siteMappings = new IntHashtable();
      siteToDataMap.put(site.getIndex(), siteMappings);
    }
    
    // Putting the same datum again for this site replaces the earlier element and its
    // gradientScale.
    siteMappings.put(datumIndex, new SiteToDataElement(datum));
  }

  /**
   * Remove a site,datapt pair from the binding mappings.
   *
   * @param datum The datapoint term to remove to this connectivity (Data-->Site)(*).
   * @param site The site to remove to this connectivity (*)(Data-->)Site.
   */
  void removeMapping(GeometryArrayDatum datum, int datumIndex, MRFMeshGraphNode site) {
    // Throws NullPointerException if this datum has no mapping or the site has no bindings.
    DatumToSitesElement datumMappings = (DatumToSitesElement) datumToSiteMap.get( datumIndex );
    for (int i=0; i<datumMappings.siteList.size(); i++) {
      if ( ((MRFMeshGraphNode) datumMappings.siteList.get(i)).getIndex() == site.getIndex() ) {
        datumMappings.siteList.remove(i--);
      }
    }

    // remove this datum from the site bindings
    IntHashtable siteMappings = (IntHashtable) siteToDataMap.get( site.getIndex() );
    siteMappings.remove( datumIndex );
  }
  
  /**
   * The mapped site and datapt are re-incorporated into the clique.
   * The distance (metric d) between the data and site sets an energy state.
   * In most cases, a lower the distance implies a lower energy.
   * This updates the data potential state and informs GeometryArrayDatum
   * of its relative weight in the data term.
   * @param datum The datapoint term to adjust.
   * @return True if the datum is not bound to any site, false otherwise.
   */
  public boolean updateDistribution(GeometryArrayDatum datum, int datumIndex) {

    DatumToSitesElement dataToSites
      = (DatumToSitesElement) datumToSiteMap.get( datumIndex );

    // Returning true makes updateDataPotentials drop this datum from the selected set.
    if (dataToSites == null) {
      // data pt not bound to any sites
      return true;
    }
    float minDistance = Float.POSITIVE_INFINITY;

    ArrayList sites = dataToSites.siteList;

    // calculate min distance over all sites
    float[] distances = new float[sites.size()];
    float sumOfDistances = 0.0f;
    for (int i=0; i<sites.size(); i++) {

      MRFMeshGraphNode site = (MRFMeshGraphNode) sites.get(i);
      Point3f siteLocation = (Point3f) site.getVariables();

      distances[i] = siteLocation.distance( datum.getLocation() );
      if ( distances[i] < minDistance) {
        minDistance = distances[i];
      }
      sumOfDistances += distances[i];
    }

    if (minDistance < DATA_MIN_DISTANCE) {
      System.out.println(
        "Datum["+datumIndex+"] "+datum.getLocation()+" fit tolerance satisfied."
      );
    }

    // use the static distance threshold for the variance unless it is estimated automatically
    if ( !datum.autoVarianceEnabled() ) {
      // Without automatic estimation the variance is the square of the static threshold; a
      // threshold of 0.5 gives 0.25.
      datum.variance = datum.staticDistanceThreshold*datum.staticDistanceThreshold/1.0f;
    }

    float[] siteExponentialDataTerms = new float[sites.size()];
    float sumOfExponentialDataTerms = 0.0f;
    float minDistanceSq = minDistance * minDistance;
    float N = (float) sites.size();

    for (int i=0; i<sites.size(); i++) {
      MRFMeshGraphNode site = (MRFMeshGraphNode) sites.get(i);

      // distance weighted by a Gaussian falloff relative to the minimum distance
      float expArgument = (distances[i]*distances[i]) / ( -1.0f * minDistanceSq );
      siteExponentialDataTerms[i] = distances[i] * (float) Math.exp( expArgument );
      if (minDistanceSq == 0.0f) {
        siteExponentialDataTerms[i] = (distances[i] == minDistance) ? 1.0f : 0.0f;
      }
      sumOfExponentialDataTerms += siteExponentialDataTerms[i];
    }

    // normalize the terms to get a distribution over the sites
    for (int i=0; i<sites.size(); i++) {

      MRFMeshGraphNode site = (MRFMeshGraphNode) sites.get(i);

      IntHashtable siteMappings = (IntHashtable) siteToDataMap.get( site.getIndex() );
      SiteToDataElement siteTerm = (SiteToDataElement) siteMappings.get( datumIndex );

      // must be normalized here
      siteTerm.gradientScale
        = siteExponentialDataTerms[i] / sumOfExponentialDataTerms;
    }  
    return false;
  } // updateDistribution
  
  public Enumeration getSiteToDataElements(MRFMeshGraphNode site) {
    // Throws NullPointerException if the site has no bound data.
    return ( (IntHashtable) siteToDataMap.get( site.getIndex() ) ).elements();
  }
  
  /**
   * Update the distribution of each selected datum over its bound sites.
   * Data whose distribution update reports true are removed from the
   * selected set.
   */
  public void updateDataPotentials() {
   
    if (numPotentials() == 0) {
      return;
    }

    Iterator dataIndexIter = selectedIndices.iterator();
    while ( dataIndexIter.hasNext() ) {
      
      int datumIndex = ((Integer) dataIndexIter.next()).intValue();
      GeometryArrayDatum datum = (GeometryArrayDatum) dataSource.getDatum(datumIndex);
      
      boolean toleranceSatisfied = updateDistribution(datum, datumIndex);
      if (toleranceSatisfied) {
        // Removing through the iterator keeps the iteration valid while shrinking selectedIndices.
        dataIndexIter.remove();
      }
    }
  }

  /**
   * Return the number of active clique potentials in this generator.
   *
   * @return a <code>int</code> value
   */
  public int numPotentials() {
    int numPotentials = 0;
    // Counts potentials across all four clique types; inactive ones are not counted.
    for (int i=0; i<cliquePotentials.size(); i++) {
      numPotentials += ((ArrayList) cliquePotentials.get(i)).size();
    }
    return numPotentials;
  }
  
  /**
   * Adds a clique potential to the generator.
   *
   * @param potential a <code>CliquePotential</code> object
   */
  public void addCliquePotential(CliquePotential potential) {

    // getCliqueType must be 0 to 3, the indices set up in the constructor; other values throw
    // IndexOutOfBoundsException.
    ArrayList potentialsOfThisType
    = (ArrayList) cliquePotentials.get( potential.getCliqueType() );
    potentialsOfThisType.add(potential);
  }
  
  /**
   * Removes a clique potential with the given name.
   *
   * @param potentialName a <code>String</code> of the name/id of the potential.
   */
  public void removeCliquePotential(String potentialName) {
  
    CliquePotential removePotential = null;
  
    Iterator cliqueTypeIter = cliquePotentials.iterator();
    while ( cliqueTypeIter.hasNext() ) {
      
      ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();
      Iterator cliquePotentialIter = potentialsOfThisType.iterator();
      while ( cliquePotentialIter.hasNext() ) {
        
        CliquePotential thisPotential = (CliquePotential) cliquePotentialIter.next();
        
        // Every active potential with this name is deactivated, not only the first.
        if ( thisPotential.getName().equals(potentialName) ) {
          
          removePotential = thisPotential;
          
          cliquePotentialIter.remove();
          inactiveCliquePotentials.add( removePotential);
          System.out.println(
            "Put potential "+removePotential.getName()+" into INACTIVE status."
          );
        }
      }
    }
  }
  
  /**
   * Returns true if this clique generator has any curvature based potentials, false otherwise.
   *
   * @return a <code>boolean</code> value
   */
  private boolean hasCurvaturePotentials() {
    
    Iterator cliqueTypeIter = cliquePotentials.iterator();
    while( cliqueTypeIter.hasNext() ) {
      
      ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();
      Iterator cliquePotentialIter = potentialsOfThisType.iterator();
      while( cliquePotentialIter.hasNext() ) {
        
        CliquePotential thisPotential = (CliquePotential) cliquePotentialIter.next();
        if ( thisPotential.requiresCurvature() ) {
          return true;
        }
      }
    }
    
    return false;
  }
  
  /**
   * Sets the coefficient value of the component potential with the given name.
   *
   * @param potentialName a <code>String</code> of the name/id of the potential.
   * @param coeffValue a <code>float</code> that represents the new coeffficient value.
   */
  public void setCliquePotentialCoefficient(String potentialName, float coeffValue) {
  
    CliquePotential thisPotential = getPotential(potentialName);
    if (thisPotential != null) {
      thisPotential.setCoefficient(coeffValue);
      // A zero coefficient moves the potential to the inactive list; it keeps the zero
      // coefficient.
      if (coeffValue == 0.0f) {
        removeCliquePotential( thisPotential.getName() );
      }
    } else {
      // check inactiveCliquePotentials
      if (coeffValue != 0.0f) {
        // re-enable the first inactive potential with this name
        Iterator cliquePotentialIter = inactiveCliquePotentials.iterator();
        while( cliquePotentialIter.hasNext() ) {
        
          thisPotential = (CliquePotential) cliquePotentialIter.next();
          if ( thisPotential.getName().equals(potentialName) ) {
    
            // The potential leaves the inactive list and is re-added with coeffValue as its
            // coefficient.
            thisPotential.setCoefficient( coeffValue );
            cliquePotentialIter.remove();
            addCliquePotential( thisPotential );
            System.out.println(
              "Put potential "+thisPotential.getName()+" into ACTIVE status."
            );
            break;
          }
        }
      } // otherwise remain inactive
    }
  }
  
  /**
   * Sets the scale value of each component potential of the generator.
   *
   * @param scaleValue a <code>float</code>
   */
  public void setScale(float scaleValue) {
    
    // The fit tolerance scales with the model: a scale of 1000 gives 0.001.
    DATA_MIN_DISTANCE = scaleValue*1.0e-6f;
    Iterator cliqueTypeIter = cliquePotentials.iterator();
    while( cliqueTypeIter.hasNext() ) {
    
      ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();
      Iterator cliquePotentialIter = potentialsOfThisType.iterator();
      while( cliquePotentialIter.hasNext() ) {
      
        CliquePotential thisPotential = (CliquePotential) cliquePotentialIter.next();
        thisPotential.setScale(scaleValue);
      }
    }
  }
  
  /**
   * Get the potential with the given name.
   *
   * @param potentialName a <code>String</code>
   * @return a <code>CliquePotential</code> with the given name (or null)
   */
  public CliquePotential getPotential(String potentialName) {
  
    Iterator cliqueTypeIter = cliquePotentials.iterator();
    while ( cliqueTypeIter.hasNext() ) {
  
      ArrayList potentialsOfThisType = (ArrayList) cliqueTypeIter.next();
      Iterator cliquePotentialIter = potentialsOfThisType.iterator();
      while ( cliquePotentialIter.hasNext() ) {
  
        CliquePotential thisPotential = (CliquePotential) cliquePotentialIter.next();
        if ( thisPotential.getName().equals(potentialName) ) {
          return thisPotential;
        }
      }
    }
  
    return null;
  }

  /**
   * Clique iterator over the given clique types and generator's site.
   */
  Clique nextClique = new Clique();
  boolean hasVertexCliques;
  boolean hasEdgeCliques;
  boolean hasTriangleCliques;
  boolean has1RingCliques;
  Iterator cliqueSitesIterator = null;
  Iterator cliqueTypesIterator = null;

  /**
   * Returns true if the iteration has more elements.
   * (In other words, returns true if next() would return an
   * element rather than throwing an exception.)
   *
   * @return <code>true</code> if the iterator has more elements.
   */
  public boolean hasNext() {
    // getCliqueIterator must be called first; before that the sites iterator is null.
    return cliqueSitesIterator.hasNext();
  }

  /**
   * Returns the next element in the iteration.
   * This version returns a Clique object each time it is called.
   *
   * @return the next element in the iteration.
   */
  public Object next() {

    if ( !hasNext() ) {
    }

    // Sites and types are advanced together; both lists were filled in step, so they stay aligned.
    nextClique.sites = (ArrayList) cliqueSitesIterator.next();

    // The same Clique object is reused and overwritten on every call, so callers must not keep it.
    int nextCliqueType = ( (Integer) cliqueTypesIterator.next() ).intValue();
    switch(nextCliqueType) {
      case 0:
        nextClique.potentials
          = (ArrayList) cliquePotentials.get(0);
        break;
      case 1:
        nextClique.potentials
          = (ArrayList) cliquePotentials.get(1);
        break;
      case 2:
        nextClique.potentials
          = (ArrayList) cliquePotentials.get(2);
        break;
      case 3:
        nextClique.potentials
          = (ArrayList) cliquePotentials.get(3);
        break;
    }

    return nextClique;
  }

  /**
   * Does nothing on this class except print a message.
   */
  public void remove() {
    System.out.println(
      "Point3fDataCliqueGenerator::remove() - This"
      +" function does nothing when called on this class."
    );
  }

  /**
   * Returns this generator as an iterator over the cliques of the given site.
   */
  public Iterator getCliqueIterator(Site site) {
    // These flags are only ever set, never cleared, so a type stays enabled after its potentials
    // are removed.
    if ( ( (ArrayList) cliquePotentials.get(0) ).size() > 0 ) {
      hasVertexCliques = true;
    }
    if ( ( (ArrayList) cliquePotentials.get(1) ).size() > 0 ) {
      hasEdgeCliques = true;
    }
    if ( ( (ArrayList) cliquePotentials.get(3) ).size() > 0 ) {
      hasTriangleCliques = true;
    }
    if ( ( (ArrayList) cliquePotentials.get(2) ).size() > 0 ) {
      has1RingCliques = true;
    }

    // Create site-to-site clique tables for this site
    cliqueSitesIterator = getNewSiteCliqueIterator(site);
    return this;
  }

  /**
   * Builds the cliques of the given site and returns an iterator over
   * their site lists; sites without data mappings have no cliques.
   */
  synchronized Iterator getNewSiteCliqueIterator(Site s) {

    ArrayList cliqueSites = new ArrayList();
    ArrayList cliqueTypes = new ArrayList();
    GraphNode siteDestinations[] = null;
    GraphFace faces[] = null;
    GraphNode faceVertices[] = null;
    MRFMeshGraphNode mrfSite = (MRFMeshGraphNode) s;

    // skip sites that are not bound to any data
    IntHashtable siteMappings = (IntHashtable) siteToDataMap.get( mrfSite.getIndex() );
    // The types iterator is not reset on this path, but the empty sites iterator ends iteration
    // first.
    if (siteMappings == null) {
      return cliqueSites.iterator();
    }

    if (mrfSite != null) {
      if (hasVertexCliques) {
        ArrayList aClique = new ArrayList();
        aClique.add( mrfSite );
        cliqueSites.add( aClique );
        cliqueTypes.add( new Integer(0) );
      }

      if (hasEdgeCliques || has1RingCliques) {
        siteDestinations = mrfSite.getDestinations();

        if (hasEdgeCliques) {
          for (int i=0; i<siteDestinations.length; i++) {
            ArrayList aClique = new ArrayList();
            aClique.add(mrfSite); aClique.add(siteDestinations[i]);
            cliqueSites.add(aClique);
            cliqueTypes.add( new Integer(1) );
          }
          if (siteDestinations.length == 0) {
            System.out.println(
              "MRFMeshGraph::loadNewSite()"
              +" - Found a site with no neighbors... skipping it"
            );
          }
        }
        if (has1RingCliques) {
          ArrayList aClique = new ArrayList();
          aClique.add(mrfSite);
          for (int i=0; i<siteDestinations.length; i++) {
            aClique.add(siteDestinations[i]);
          }
          cliqueSites.add(aClique);
          cliqueTypes.add( new Integer(2) );
        }
      }
      if (hasTriangleCliques) {

        faces = mrfSite.getFaces();

        // for each face add this site followed by the face's other vertices
        for (int j=0; j<faces.length; j++) {

          faceVertices = faces[j].getGraphNodes();
          ArrayList aClique = new ArrayList();
          aClique.add(mrfSite);

          for (int i=0; i<faceVertices.length; i++) {
            // Relies on equals to find the site among the face's vertices, so the clique lists
            // this site first followed by the other face vertices in face order.
            if (!faceVertices[i].equals(mrfSite)) {
              aClique.add( (MRFMeshGraphNode) faceVertices[i] );
            }
          }
          cliqueSites.add(aClique);
          cliqueTypes.add( new Integer(3) );
        }
      }
    }

    // generate two iterators marking each clique site and its type
    cliqueTypesIterator = cliqueTypes.iterator();

    return cliqueSites.iterator();
  }
}
