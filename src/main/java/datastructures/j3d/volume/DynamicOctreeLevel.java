package datastructures.j3d.volume;

import datastructures.IntHashtable;
import datastructures.OctreeCube;
import datastructures.OctreeCubeCorner;
import datastructures.OctreeElement;
import datastructures.OctreeLevel;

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

/**
 * One grid level of an octree: cubes of edge cubesize laid out from bounds.minXYZ, stored in a
 * Hashtable keyed by the cube itself.
 */
public abstract class DynamicOctreeLevel implements OctreeLevel
{
  private static final int DEBUG_OCTREE=1;
  private static int DEBUG = 0;

  Hashtable cubes;
  Hashtable corners;
  float cubesize = java.lang.Float.NaN;
  int pointsMapped = 0;

  ArrayList octreeDataSets = null;
  DynamicOctree.OctreeBounds bounds;

  public DynamicOctreeLevel (ArrayList octreeDataSets, 
                             DynamicOctree.OctreeBounds bounds)
  {
    this.octreeDataSets = octreeDataSets;
    this.bounds = bounds;
  }

  public abstract OctreeCube makeOctreeCube (int i, int j, int k);

  public abstract OctreeCubeCorner makeOctreeCubeCorner (int i, int j, int k);

  public void addDataSet (int dataset)
  {
    OctreeCube collisionCube = null;
    float elementPosition[] = new float[3];

    // Creates the cube table on first use; cubes from earlier addDataSet calls are kept.
    if (cubes == null)
      cubes = new Hashtable (100);

    IntHashtable octreeElements = 
      ((DynamicOctree.OctreeDataSet) octreeDataSets.get (dataset)).
      octreeElements;

    Enumeration elementEnum = octreeElements.elements ();

    while (elementEnum.hasMoreElements ()) {
      OctreeElement element = (OctreeElement) elementEnum.nextElement ();
      addElement (dataset, element);
      // pointsMapped is never reset, so the printed count accumulates over every dataset added to
      // this level.
      pointsMapped++;
    }

    System.out.println ("Pointset has " + octreeElements.size () + " points " + 
                        "there are " + pointsMapped + " mappings.");
  }

  public float getCubesize ()
  {
    return cubesize;
  }

  public void setCubesize (float cubesize)
  {
    this.cubesize = cubesize;
  }

  public Collection getCubes ()
  {
    return cubes.values ();
  }

  public OctreeCube getCube (int i, int j, int k)
  {
    // A throwaway cube built only as a lookup key; relies on the cube's equals and hashCode
    // matching on grid indices.
    OctreeCube searchCube = makeOctreeCube (i, j, k);
    OctreeCube foundCube = (OctreeCube) cubes.get (searchCube);
    return foundCube;
  }

  /**
   *  wrapper to the Hashtable.remove() method.
   */
  public OctreeCube remove (OctreeCube cube)
  {
    return (OctreeCube) cubes.remove (cube);
  }

  /**
   *  wrapper to the Hashtable.get() method.
   */
  public OctreeCube get (OctreeCube cube)
  {
    return (OctreeCube) cubes.get (cube);
  }


  /**
   *  wrapper to the Hashtable.put() method.
   */

  public OctreeCube add (OctreeCube cube)
  {
    return (OctreeCube) cubes.put (cube, cube);
  }


  /**
   * Returns 0 before the first addDataSet, when the cube table is still null.
   */
  public int numCubes ()
  {
    if (cubes != null)
      return cubes.size ();

    return 0;
  }

  /**
   * Example: BIT(5,2) = 1, BIT(5,1) = 0, BIT(5,0) = 1.
   */
  int BIT (int i, int bit)
  {
    return (i >> bit) & 1;
  }

  /**
   * Maps an element into the cube holding its location, creating that cube and its 8 corners on
   * first use.
   */
  public void addElement (int dataset, OctreeElement element)
  {
    Point3f pt3f = element.getLocation ();
    float pt[] = { pt3f.x, pt3f.y, pt3f.z };

    OctreeCube cube = getCube (pt);
    OctreeCubeCorner corner;

    if (cube == null) {
      int ijk[] = getCubeIndices (pt);

      cube = makeOctreeCube (ijk[ 0 ], ijk[ 1 ], ijk[ 2 ]);

      if ((DEBUG & DEBUG_OCTREE) != 0) {
        System.out.println ("creating cube(i,j,k) = (" +
                            ijk[ 0 ] + "," +
                            ijk[ 1 ] + "," +
                            ijk[ 2 ] + ")");
        System.out.println ("pt = " + pt3f + " is inside cube w/ minPt = " +
                            getPoint3f (ijk[ 0 ], ijk[ 1 ], ijk[ 2 ]) +
                            " maxPt = " +
                            getPoint3f (ijk[ 0 ] + 1, ijk[ 1 ] + 1, ijk[ 2 ] + 1));
      }

      // Need to ensure the BIT returns an i,j and a k value that
      // agrees with the lower corner's hashcode. So we build the
      // corner in (i,j,k) ordering.
      for (int n = 0; n < 8; n++) {
        // Corner n takes its i offset from bit 2, j from bit 1 and k from bit 0, so n = 0 is the
        // lower corner and n = 7 is (i+1,j+1,k+1).
        corner = makeOctreeCubeCorner (ijk[ 0 ] + BIT (n, 2),
                                       ijk[ 1 ] + BIT (n, 1),
                                       ijk[ 2 ] + BIT (n, 0));

        cube.setCorner (n, corner);
      }

      cubes.put (cube, cube);
    }

    cube.addContents (dataset, element);
  }


  /**
   * Orders the Float distance keys ascending, so lastKey is the farthest point kept.
   */
  private class DistanceComparator implements Comparator, Serializable
  {
    private static final long serialVersionUID = -2937895825349132445L;
    public int compare (Object left, Object right)
    {
      return ((Float) left).compareTo ((Float) right);
    }
    private void writeObject(ObjectOutputStream out) throws IOException 
    {}
    private void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException 
    {}
  }

  private final DistanceComparator highestDistanceComparator = new DistanceComparator ();
  private static final float EPSILON = 0.0001f;

  public SortedMap getClosestNPoints (float[] pt, int N)
  {
    // Float.MAX_VALUE as radius means the search stops only on count or on leaving the bounds.
    return getClosestNPointsInSphere (pt, Float.MAX_VALUE, N);
  }

  public SortedMap getPointsInSphere (float[] pt, float r)
  {
    // Integer.MAX_VALUE as N means every point within r is returned.
    return getClosestNPointsInSphere (pt, r, Integer.MAX_VALUE);
  }

  public SortedMap getClosestNPointsInSphere (float[] pt, float r, int N)
  {
    // Search all datasets.
    int allDatasets[] = new int[octreeDataSets.size()];
    for(int i = 0; i < octreeDataSets.size(); i++) {
      allDatasets[i] = i;
    }

    return getClosestNPointsInSphere (allDatasets, pt, r, N);
  }

  public SortedMap getClosestNPointsInSphere (int[] datasets, 
                                              float[] pt, float r, int N)
  {
    return getClosestNPointsInSphere (datasets, pt, r, N, null);
  }


  /**
    * a pointlist=null means all site are accepted, otherwise only sites
    *     in pointlist are accepted.
    */
   public SortedMap getClosestNPointsInSphere (int[] datasets, float[] pt,
                                               float r, int N, 
                                               java.util.Collection pointList)
   {
      final boolean optVerbose = false;

      // Sort the distances of all points from the given point.
      // When a point with a lower distance is found, the highest elements are removed.
      // 
      SortedMap distanceMap = new TreeMap (highestDistanceComparator);

      ArrayList newPoints = new ArrayList ();
      Hashtable uniqueIds = new Hashtable ();

      // First position the search region in the middle of the given point...
      final float[] pt_LBN = new float[3];
      final float[] pt_RTF = new float[3];
      for (int i = 0; i < pt.length; i++) {
         // The first search box is one cube wide, centred on pt.
         pt_LBN[i] = pt[i] - cubesize/2;
         pt_RTF[i] = pt[i] + cubesize/2;
      }

      // Cache a bunch of temporary memory here...
      newPoints = new ArrayList ();
      final Point3f center = new Point3f (pt[0], pt[1], pt[2]);
      final Point3f pt3f_LBN = new Point3f (), pt3f_RTF = new Point3f ();

      int numPoints=0;
      for(int i=0; i < datasets.length; i++) {
        IntHashtable pointSet = 
          ((DynamicOctree.OctreeDataSet)octreeDataSets.get(datasets[i])).
          octreeElements;
        // numPoints is summed but not read afterwards.
        numPoints += pointSet.size();
      }

      boolean octreeBreached = false;
      boolean exitCondition = false;
      float deltaR;

      do {
        newPoints.clear ();

        pt3f_LBN.set (pt_LBN[ 0 ], pt_LBN[ 1 ], pt_LBN[ 2 ]);
        pt3f_RTF.set (pt_RTF[ 0 ], pt_RTF[ 1 ], pt_RTF[ 2 ]);

        // Outside elements are added only on the first pass that leaves the bounds, so they are
        // never counted twice.
        if (!octreeBreached) {
          // Once the search region leaves the bounds, the elements outside
          // the octree are added a single time.
          if (!bounds.contains (pt3f_LBN)) {
            System.out.println ("search has exceeded an octree bounding face (LBN)");

            for (int i=0; i < datasets.length; i++) {
              ArrayList outsideSet = ((DynamicOctree.OctreeDataSet)octreeDataSets.get(datasets[i])).outsideElements;
              newPoints.addAll (outsideSet);
            }
            octreeBreached = true;
          } else if (!bounds.contains (pt3f_RTF)) {
            System.out.println ("search has exceeded an octree bounding face (RTF)");

    for (int i=0; i < datasets.length; i++) {
      ArrayList outsideSet = ((DynamicOctree.OctreeDataSet)octreeDataSets.get(datasets[i])).outsideElements;
      newPoints.addAll (outsideSet);
    }
    octreeBreached = true;
          }
        }

        // Half-diagonal of the current box; ends the loop once it reaches r.
        deltaR = center.distance (pt3f_LBN);

        int[] gridIndices;
        gridIndices = getCubeIndices (pt_LBN);
        final int cubeIdx_iMin = gridIndices[ 0 ],
        cubeIdx_jMin = gridIndices[ 1 ],
        cubeIdx_kMin = gridIndices[ 2 ];

        gridIndices = getCubeIndices (pt_RTF);
        final int cubeIdx_iMax = gridIndices[ 0 ],
        cubeIdx_jMax = gridIndices[ 1 ],
        cubeIdx_kMax = gridIndices[ 2 ];


        if (optVerbose) {
          System.out.println ("deltaR = " + deltaR +
                              " searching from (" + cubeIdx_iMin + "," +
                              cubeIdx_jMin + "," + cubeIdx_kMin + ") to (" +
                              cubeIdx_iMax + "," + cubeIdx_jMax + "," +
                              cubeIdx_kMax + ")");
          System.out.flush ();
        }

        // Only the shell of the box is visited; inner cubes were covered on earlier, smaller
        // passes. Because indices are clamped at the bounds, border cubes can reappear in the
        // shell once the box grows past them; uniqueIds keeps each cube to a single visit.
        for (int cubeIdx_i = cubeIdx_iMin; cubeIdx_i <= cubeIdx_iMax; cubeIdx_i++)
          for (int cubeIdx_j = cubeIdx_jMin; cubeIdx_j <= cubeIdx_jMax; cubeIdx_j++)
            for (int cubeIdx_k = cubeIdx_kMin; cubeIdx_k <= cubeIdx_kMax; cubeIdx_k++) {
              // We want to allow the search cube to relocate, this way
              // we won't double add any element from the octree. The
              // first condition will force us to ignore all interior
              // elements. 
              if (cubeIdx_i == cubeIdx_iMin || cubeIdx_i == cubeIdx_iMax ||
                  cubeIdx_j == cubeIdx_jMin || cubeIdx_j == cubeIdx_jMax ||
                  cubeIdx_k == cubeIdx_kMin || cubeIdx_k == cubeIdx_kMax) {
                OctreeCube cube = getCube (cubeIdx_i, cubeIdx_j, cubeIdx_k);
                if (cube != null && uniqueIds.put (cube, cube) == null) {
                  for(int i=0; i < datasets.length; i++) {
                    ArrayList pointIndices = (ArrayList)cube.getContents(datasets[i]);
                    if(pointIndices != null) {
                      if (pointList == null) {
                        newPoints.addAll(pointIndices);
                      }
                      else {
                        OctreeElement octreePt = null;
                        Iterator contentIter = pointIndices.iterator();
                        while (contentIter.hasNext()) {
                          octreePt = (OctreeElement)contentIter.next();
                          // With a pointList, an element passes only if the collection contains
                          // it, by that collection's equality.
                          if (pointList.contains(octreePt)) {
                            newPoints.add(octreePt);
                          }
                        }
                      }
                    }
                  }
                }
              }
            }


        Iterator pointIter = newPoints.iterator ();
        while (pointIter.hasNext ()) {
          OctreeElement element  = (OctreeElement) pointIter.next (); 
          final Point3f pt3f = element.getLocation ();
          float ptRadius = center.distance (pt3f);
          boolean addPoint = false;
          // Points at exactly r are excluded.
          if (ptRadius < r) {
            if (distanceMap.size () < N)  {
              // The tree isn't full, a point will be added.
              if (optVerbose) System.out.println ("added point " + pt3f + " distance = " + ptRadius);
              addPoint = true;
            } else {
              // The tree is full, Test if the new point is closer than 
              // the last point...
              if (ptRadius < ((Float) distanceMap.lastKey()).floatValue()) {
                if (optVerbose) System.out.println ("removed site at distance " +
                                    distanceMap.lastKey() + 
                                    " and replaced with " + pt3f + 
                                    " distance = " + ptRadius);
                distanceMap.remove (distanceMap.lastKey());
                addPoint = true;
              }
            }
            if (addPoint) {
              // Add the point at interest w/ its respective ptRadius
              // as a key and stored value. More than one point may lie
              // at the same distance, so on a key collision the displaced
              // element is reinserted with its radius incremented by
              // EPSILON. The sorting becomes inexact, but no element
              // is lost.
              do {
                element = (OctreeElement)distanceMap.put(new Float(ptRadius), element);
                // Example: two points at 2.0 end up under 2.0 and 2.0001; a third goes to 2.0002.
                if(element != null) ptRadius += EPSILON;
              } while(element != null);
            }
          }
        }                    

        for (int i = 0; i < pt.length; i++) {
          // Grow the search region by one cube in every direction.
          pt_LBN[ i ] -= cubesize;
          pt_RTF[ i ] += cubesize;
        }

        // Stop once the octree was breached and both pt3f_RTF and
        // pt3f_LBN lie outside the bounding box.
        if(octreeBreached && !bounds.contains (pt3f_RTF) &&
           !bounds.contains (pt3f_LBN)) {
          exitCondition = true;
          System.out.println ("Found no points in octree which satisfy the requested criterion.");
        }

      } while (distanceMap.size () < N && deltaR < r && exitCondition == false);

      return distanceMap;
   }


  /**
   * True when the two points fall in different cubes of this level.
   */
  public boolean intersect (float pt1[], float pt2[])
  {
    int ijk1[] = getCubeIndices (pt1);
    int ijk2[] = getCubeIndices (pt2);

    for (int i = 0; i < ijk1.length; i++)
      if (ijk1[ i ] != ijk2[ i ])
        return true;

    return false;
  }

  public OctreeCube getCube (float[] pt)
  {
    int ijk[] = getCubeIndices (pt);
    return getCube (ijk[ 0 ], ijk[ 1 ], ijk[ 2 ]);
  }

  /**
   * Points outside the bounds are clamped onto the boundary before indexing, so they map to border
   * cubes. Example: minXYZ.x = 0, cubesize = 2, x = 5.3 gives i = 2; x = -4 gives i = 0.
   */
  int[] getCubeIndices (float[] pt)
  {
    float ptCopy[] = new float[ pt.length ];

    // Work on a copy so the caller's point is left unchanged.
    for (int i = 0; i < pt.length; i++)
      ptCopy[ i ] = pt[ i ];

    if (ptCopy[ 0 ] < bounds.minXYZ.x)
      ptCopy[ 0 ] = bounds.minXYZ.x;
    if (ptCopy[ 1 ] < bounds.minXYZ.y)
      ptCopy[ 1 ] = bounds.minXYZ.y;
    if (ptCopy[ 2 ] < bounds.minXYZ.z)
      ptCopy[ 2 ] = bounds.minXYZ.z;
    if (ptCopy[ 0 ] > bounds.maxXYZ.x)
      ptCopy[ 0 ] = bounds.maxXYZ.x;
    if (ptCopy[ 1 ] > bounds.maxXYZ.y)
      ptCopy[ 1 ] = bounds.maxXYZ.y;
    if (ptCopy[ 2 ] > bounds.maxXYZ.z)
      ptCopy[ 2 ] = bounds.maxXYZ.z;

    // Shift the point to obey octree local coordinates.
    ptCopy[ 0 ] -= bounds.minXYZ.x;
    ptCopy[ 1 ] -= bounds.minXYZ.y;
    ptCopy[ 2 ] -= bounds.minXYZ.z;

    int ijk[] = new int[ 3 ];

    // The int cast truncates; with cubesize NaN (unset) every index comes out 0.
    ijk[ 0 ] = (int) (ptCopy[ 0 ] / cubesize);
    ijk[ 1 ] = (int) (ptCopy[ 1 ] / cubesize);
    ijk[ 2 ] = (int) (ptCopy[ 2 ] / cubesize);

    return ijk;
  }

  /**
   * Returns the minimum corner of cube (i,j,k); (i+1,j+1,k+1) gives its maximum.
   */
  public Point3f getPoint3f (int i, int j, int k)
  {
    Point3f pt = new Point3f ();

    pt.x = bounds.minXYZ.x + i * cubesize;
    pt.y = bounds.minXYZ.y + j * cubesize;
    pt.z = bounds.minXYZ.z + k * cubesize;

    return pt;
  }

  public Vector3f getCubeCenter (int i, int j, int k)
  {
    Vector3f centerPt = new Vector3f (getPoint3f (i, j, k));

    centerPt.x += 0.5 * cubesize;
    centerPt.y += 0.5 * cubesize;
    centerPt.z += 0.5 * cubesize;

    return centerPt;
  }


  /**
   * sideIndex 0 to 5 are face neighbours, 6 to 17 edge neighbours, 18 to 25 corner neighbours;
   * null when that cube does not exist or the index is out of range.
   */
  public OctreeCube getNeighbor (OctreeCube cube, int sideIndex)
  {
    int[] gridIndices = cube.getGridIndices ();

    int c_i = gridIndices[ 0 ];
    int c_j = gridIndices[ 1 ];
    int c_k = gridIndices[ 2 ];

    switch (sideIndex) {
      // Left / Right Neighbors
      case 0: return getCube (c_i - 1, c_j, c_k);
      case 1: return getCube (c_i + 1, c_j, c_k);

      // Top/Bottom Neighbors
      case 2: return getCube (c_i, c_j - 1, c_k);
      case 3: return getCube (c_i, c_j + 1, c_k);

      // Front/Back Neighbors
      case 4: return getCube (c_i, c_j, c_k - 1);
      case 5: return getCube (c_i, c_j, c_k + 1);

      // Bottom/Front and Bottom Back
      case 6: return getCube (c_i, c_j - 1, c_k - 1);
      case 7: return getCube (c_i, c_j - 1, c_k + 1);

      // Top/Front + Top Back
      case 8: return getCube (c_i, c_j + 1, c_k - 1);
      case 9: return getCube (c_i, c_j + 1, c_k + 1);

      // Left/Bottom + Left Top
      case 10: return getCube (c_i - 1, c_j - 1, c_k);
      case 11: return getCube (c_i - 1, c_j + 1, c_k);

      // Left/Front + Left Back
      case 12: return getCube (c_i - 1, c_j, c_k - 1);
      case 13: return getCube (c_i - 1, c_j, c_k + 1);

      // Right/Bottom + Right Top
      case 14: return getCube (c_i + 1, c_j - 1, c_k);
      case 15: return getCube (c_i + 1, c_j + 1, c_k);

      // Right/Front + Right/Back
      case 16: return getCube (c_i + 1, c_j, c_k - 1);
      case 17: return getCube (c_i + 1, c_j, c_k + 1);

      // Left/Bottom/Front + Left/Bottom/Back
      case 18: return getCube (c_i - 1, c_j - 1, c_k - 1);
      case 19: return getCube (c_i - 1, c_j - 1, c_k + 1);

      // Left/Top/Front + Left/Top/Back
      case 20: return getCube (c_i - 1, c_j + 1, c_k - 1);
      case 21: return getCube (c_i - 1, c_j + 1, c_k + 1);

      // Right/Bottom/Front + Right/Bottom/Back
      case 22: return getCube (c_i + 1, c_j - 1, c_k - 1);
      case 23: return getCube (c_i + 1, c_j - 1, c_k + 1);

      // Right/Top/Front + Right/Top/Back
      case 24: return getCube (c_i + 1, c_j + 1, c_k - 1);
      case 25: return getCube (c_i + 1, c_j + 1, c_k + 1);
    } // switch(sideIndex)

    System.out.println ("DynamicOctreeLevel::getNeighbor() - Bad neighbor index = " + sideIndex);

    return null;
  }
}
