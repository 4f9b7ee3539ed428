package datastructures.j3d.volume;

import datastructures.IntHashtable;
import datastructures.Octree;
import datastructures.OctreeCube;
import datastructures.OctreeElement;
import datastructures.OctreeLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import utils.Java3DUtils;

/**
  *  An octree class which allows addition and deletion of points.
  *  It works with OctreeElements that can be Points3f or otherwise.
  */
public class DynamicOctree implements Octree {

  //prevent cubes from being exactly defined by the data points.
  //this will then be an exact fit for the bounding cube of the octree.
  float tolerance = Float.MIN_VALUE;
  /**
   * A negative value means no cube size has been set; computeBounds then derives one from the data
   * extent.
   */
  float cubesize = -1.0f;

  int pointsMapped = 0;

  /**
    *  Override a Point3f to make one that knows how to update and contain its location
    */
  class OctreePoint3f extends Point3f implements OctreeElement {
    /**
     * Identity of the point within its data set; hashCode and equals use only this, not the
     * coordinates.
     */
    int index;

    public OctreePoint3f(int index) {
      super();
      this.index = index;
    }

    public OctreePoint3f(int index, float[] p) {
      super(p);
      this.index = index;
    }

    public OctreePoint3f(int index, float x, float y, float z) {
      super(x,y,z);
      this.index = index;
    }

    public OctreePoint3f(int index, Point3d p1) {
      super(p1);
      this.index = index;
    }

    public OctreePoint3f(int index, Point3f p1) {
      super(p1);
      this.index = index;
    }

    public OctreePoint3f(int index, Tuple3d t1) {
      super(t1);
      this.index = index;
    }
    public OctreePoint3f(int index, Tuple3f t1) {
      super(t1);
      this.index = index;
    }

    public Point3f getLocation() {
      return (Point3f) this;
    }

    public int getIndex() {
      return index;
    }

    //doing nothing for update since point is known by its location...
    public void update() {
    }

    public int hashCode() {
      return getIndex();
    }

    public boolean equals(Object o) {
      // Any non-null argument is cast to OctreeElement, so comparing with another type throws
      // ClassCastException.
      if (o==null) return false;
      if (((OctreeElement)o).getIndex()==index)
          return true;
      return false;
    }
  }

  class OctreeDataSet {
    int index;

    IntHashtable octreeElements;
    ArrayList outsideElements;

    /**
      *  Wraps each point of the given set as an OctreePoint3f indexed by its position.
      *  @param index the index of this data set in the octree
      *  @param pointSet an array of 3d points
      */
    public OctreeDataSet(int index, Point3f[] pointSet) {
      octreeElements = new IntHashtable();
      outsideElements = new ArrayList();
      this.index = index;

      for (int i=0; i<pointSet.length; i++) {
        OctreePoint3f octreePt = new OctreePoint3f(i, pointSet[i]);
        octreeElements.put(octreePt.getIndex(), octreePt);
      }
    }

    public OctreeDataSet(int index, OctreeElement[] dataSet) {
      octreeElements = new IntHashtable();
      outsideElements = new ArrayList();
      this.index = index;

      for (int i=0; i<dataSet.length; i++) {
        //octreeElements is a hashtable and so may not be initialized in sequential order by index. therefore we put the index in...
        octreeElements.put(dataSet[i].getIndex(), dataSet[i]);
      }
    }

    public Point3f[] getPointSet() {
      Point3f[] pointSet = new Point3f[octreeElements.size()];
      int i = 0;
      for (Enumeration elementEnum = octreeElements.elements(); elementEnum.hasMoreElements(); ) {
        OctreeElement element = (OctreeElement) elementEnum.nextElement();
        pointSet[i++] = element.getLocation();
      }
      return pointSet;
    }

    public void addPoint(Point3f pt) {
      // The new index is the current element count, so it only stays unique while no elements have
      // been removed from octreeElements.
      OctreePoint3f element = new OctreePoint3f(octreeElements.size(), pt);
      // Requires computeOctree to have run, because bounds stays null until then.
      if (!bounds.contains(pt)) {
        outsideElements.add( element );
        System.out.println("added point outside octree.");
      } else {
        //every computed level------------------------------------
        for (Object key : octreeLevels.keySet()) {
          int j = (Integer) key;
          DynamicOctreeLevel level = (DynamicOctreeLevel) getOctreeLevel(j);
          level.addElement( index, element );
        }
        octreeElements.put(element.getIndex(), element);
        System.out.println("added point inside octree.");
      }
    }


    /**
      *  update the element to ist new location pt in 3dSpace and readd it to the appropriate cube[s] in the octree
      *  It should be quicker than reBucketBinning the points.
      *  @param element The OctreeElement being updated
      */
    public void updateElement(OctreeElement element) {
      boolean optVerbose = false;

      // Plain float copies of the old and new positions, used for the level's getCube and
      // intersect lookups.
      float oldPt[] = new float[3];
      float newPt[] = new float[3];

      // The location is copied before update() because update may move the element's own Point3f
      // in place.
      Point3f pt3f_old = new Point3f(element.getLocation());  //copy, because the element's location changes on update

      element.update();
      Point3f pt3f_new = element.getLocation();

      boolean oldInside = bounds.contains(pt3f_old);
      boolean newInside = bounds.contains(pt3f_new);

      oldPt[0]=pt3f_old.x;
      oldPt[1]=pt3f_old.y;
      oldPt[2]=pt3f_old.z;
      newPt[0]=pt3f_new.x;
      newPt[1]=pt3f_new.y;
      newPt[2]=pt3f_new.z;

      if (optVerbose)
        System.out.println("pt["+element.getIndex()+"] oldPt = "+pt3f_old+" newPt = "+pt3f_new);

      // Four cases: leaves the bounds, enters the bounds, stays inside, or stays outside; the last
      // needs no work.
      if (oldInside && !newInside) {    //moves outside

        if (optVerbose)
          System.out.println("pt["+element.getIndex()+"] moving out of octree");

        //every computed level------------------------------------
        for (Object key : octreeLevels.keySet()) {
          int j = (Integer) key;
          DynamicOctreeLevel level = (DynamicOctreeLevel) getOctreeLevel(j);
          // The cube holding the old position must already exist at every level, otherwise
          // removeContents throws on null.
          OctreeCube oldCube = level.getCube(oldPt);
          oldCube.removeContents(index, element);
          if (optVerbose)
            System.out.println("level["+j+"] oldCube = "+oldCube);
        }
        octreeElements.remove(element.getIndex());
        outsideElements.add(element);
      } else if (!oldInside && newInside) {  //moves inside
        if (optVerbose)
          System.out.println("pt["+element.getIndex()+"] moving into of octree");

        //every computed level------------------------------------
        for (Object key : octreeLevels.keySet()) {
          int j = (Integer) key;
          DynamicOctreeLevel level = (DynamicOctreeLevel) getOctreeLevel(j);
          OctreeCube newCube = level.getCube(newPt);
          // Cubes are only created for occupied cells, so a cell the point enters may not have a
          // cube yet.
          if (newCube == null) {
            int[] ijk = level.getCubeIndices(newPt);
            newCube = level.makeOctreeCube( ijk[0], ijk[1], ijk[2] );
            newCube.addContents(index, element);
            level.add( newCube );
          } else {
            newCube.addContents(index, element);
          }
          if (optVerbose)
            System.out.println("level["+j+"] newCube = "+newCube);
        }

        // The element is re-registered under its own index, so it keeps the index it had before it
        // left.
        octreeElements.put(element.getIndex(), element);
        outsideElements.remove(element);

      } else if (oldInside || newInside) {

        //element stays inside

        for (int j=(Integer) Collections.max(octreeLevels.keySet()); j>=0; j--) {

          DynamicOctreeLevel level = (DynamicOctreeLevel) getOctreeLevel(j);
          // Levels are keyed by their number, and ones never computed are skipped.
          if (level == null) continue;

          // True when the two positions fall in different cubes of this level; only then does the
          // element move.
          if (level.intersect(oldPt, newPt)) {
            //check all Levels
            OctreeCube oldCube = level.getCube(oldPt);
            OctreeCube newCube = level.getCube(newPt);
            if (optVerbose) {
              System.out.println("pt["+element.getIndex()+"] crossed into new cube at level "+j);
              System.out.println("oldCube = "+oldCube);
              System.out.println("newCube = "+newCube);
            }
            // Removal from the old cube comes first so the element is never listed in two cubes of
            // one level.
            oldCube.removeContents(index, element);
            if (newCube==null) {
              int[] ijk = level.getCubeIndices(newPt);
              newCube = level.makeOctreeCube( ijk[0], ijk[1], ijk[2] );
              newCube.addContents(index, element );
              level.add( newCube );
            } else {
              newCube.addContents(index, element );
            }
          } else {
            //if case of no switches of cubes in lower Levels, then no need to update higherLevels
            j=-1;
          }
        }
      }
    }

    /**
      *  Moves elements outside the octree bounds to outsideElements and
      *  adds the others to every computed level.
      */
    public void boundData() {
      int outside = 0;
      for (Enumeration elementEnum = octreeElements.elements(); elementEnum.hasMoreElements(); ) {
        OctreeElement element = (OctreeElement) elementEnum.nextElement();
        Point3f pt = element.getLocation();
        if (!bounds.contains(pt)) {
          // Removing from the table while enumerating it relies on IntHashtable's enumeration
          // tolerating removal.
          octreeElements.remove(element.getIndex());
          outsideElements.add(element);
          outside++;
        } else {
          for (Object key : octreeLevels.keySet()) {
            int j = (Integer) key;
            DynamicOctreeLevel level = (DynamicOctreeLevel) getOctreeLevel(j);
            level.addElement( index, element );
          }
        }
      }
      // Only the points that fell outside the bounds are counted in this message.
      System.out.println("New dataset has "+outside+" points outside the octree.");
    }

    /** 
      * Returns an integer array of index values for the octree elements sorted in ascending order
      * based on their x component value. I.e. &lt;sortedIndices_X= [0,..,n]&gt; in ascending order ranging
      * from 0 to n and indexing all octree elements. The element pnts themselves are NOT sorted.
      *
      */
    public int[] generateXSortedIndices() {
      ArrayList pointArrayList = new ArrayList();
      int[] sortedIndices_X = new int[ octreeElements.size() ];

      int i = 0;
      for (Enumeration elementsEnum = octreeElements.elements(); elementsEnum.hasMoreElements();) {
        // The elements are copied into a list so they can be sorted without changing the table
        // itself.
        pointArrayList.add( i++, elementsEnum.nextElement() ); 
      }
      Collections.sort(pointArrayList, coordinate_X);
      for (i=0; i<sortedIndices_X.length; i++) {
        sortedIndices_X[i] = ((OctreeElement)pointArrayList.get(i)).getIndex();
      }
      pointArrayList.clear();
      return sortedIndices_X;
    }

  }  //end of class OctreeDataSet



  class OctreeBounds {
    Point3f minXYZ = new Point3f();
    Point3f maxXYZ = new Point3f();
    Point3f rangeXYZ = new Point3f();
    int[] nCubes = new int[3];

    OctreeBounds() {
    }
    

    //computes the bounds from the base data set
    void computeBounds() {
      // Bounds always come from data set 0; data sets added later are only tested against these
      // bounds.
      computeBounds( tolerance, ((OctreeDataSet) octreeDataSets.get(0)).getPointSet() ); 
    }

    void computeBounds(float tolerance, Point3f[] pointArray) {
      maxXYZ = Java3DUtils.getMaxXYZ( pointArray );
      minXYZ = Java3DUtils.getMinXYZ( pointArray );

      // The check uses the parameter, but setTolerance changes the field, so the range below still
      // uses the negative parameter.
      if (tolerance< 0) {
        System.out.println("No tolerance specified : Setting tolerance to 0.0.");
        setTolerance(0.0f);
      }

      //set the max min bounds considering tolerance
      rangeXYZ.x= (maxXYZ.x-minXYZ.x)*(1+tolerance);
      rangeXYZ.y= (maxXYZ.y-minXYZ.y)*(1+tolerance);
      rangeXYZ.z= (maxXYZ.z-minXYZ.z)*(1+tolerance);

      //now choose the octreeCube size if necessary
      double defcubesize;
      float resolution = 1.0f;
      if (cubesize<0) {
        // Default cube size is the sum of the three extents divided by 25, e.g. extents 10, 20 and
        // 20 give a cube size of 2.
        defcubesize = ( (maxXYZ.x-minXYZ.x)
                      + (maxXYZ.y-minXYZ.y)
                      + (maxXYZ.z-minXYZ.z) )/(resolution*25.0f);
        System.out.println("No cubesize specified : Setting cubesize to "+defcubesize+".");
        setRootLevelCubesize( (float) defcubesize );
      }

      //set top level grid boundaries...

      minXYZ.x -= 0.5 * cubesize;
      minXYZ.y -= 0.5 * cubesize;
      minXYZ.z -= 0.5 * cubesize;

      //set border expansion of grid to simplify serial decomposition...
      int border = 20;
      minXYZ.x -= border * resolution * cubesize;
      minXYZ.y -= border * resolution * cubesize;
      minXYZ.z -= border * resolution * cubesize;
      rangeXYZ.x += border*2 * resolution * cubesize;
      rangeXYZ.y += border*2 * resolution * cubesize;
      rangeXYZ.z += border*2 * resolution * cubesize;

      // Cube count per axis is the range divided by the cube size, rounded up, plus one, e.g. a
      // range of 45 with cube size 2 gives 24.
      nCubes[0] = ((int) (Math.ceil(rangeXYZ.x/cubesize)))+1;
      nCubes[1] = ((int) (Math.ceil(rangeXYZ.y/cubesize)))+1;
      nCubes[2] = ((int) (Math.ceil(rangeXYZ.z/cubesize)))+1;

      //and finally set the max boundaries so that the octree fits.
      maxXYZ.x= minXYZ.x+(nCubes[0])*cubesize;
      maxXYZ.y= minXYZ.y+(nCubes[1])*cubesize;
      maxXYZ.z= minXYZ.z+(nCubes[2])*cubesize;

      System.out.println("minXYZ = "+minXYZ+" maxXYZ = "+maxXYZ);
    }

    /**
     * Both min and max count as inside, so a point exactly on a face is contained.
     */
    public boolean contains(Point3f pt) {
      if (pt.x > maxXYZ.x) return false;
      if (pt.y > maxXYZ.y) return false;
      if (pt.z > maxXYZ.z) return false;
      if (pt.x < minXYZ.x) return false;
      if (pt.y < minXYZ.y) return false;
      if (pt.z < minXYZ.z) return false;
      return true;
    }

  }

  private static final Comparator coordinate_X = 

    new Comparator() {
      public int compare(Object left, Object right) {
        // Compares with the sign of the float difference, so ordering is ascending by x and equal
        // x gives 0.
        float val = ((OctreeElement) left).getLocation().x
                  - ((OctreeElement) right).getLocation().x;
        if (val > 0) return 1;
        if (val < 0) return -1;
        return 0;
      }
    };



  Map octreeLevels;
  ArrayList octreeDataSets;
  OctreeBounds bounds = null;

  public DynamicOctree(Point3f[] pointSet) {
    octreeLevels = new HashMap();
    octreeDataSets = new ArrayList();
    addDataSet( pointSet );
  }

  public DynamicOctree(OctreeElement[] dataSet) {
    octreeLevels = new HashMap();
    octreeDataSets = new ArrayList();
    addDataSet( dataSet );
  }

  public int addDataSet(Point3f[] dataSet) {
    int index = octreeDataSets.size();
    OctreeDataSet octreeData = new OctreeDataSet(  index, dataSet );
    octreeDataSets.add(index, octreeData);
    // Every data set is binned when a level is computed; later data sets are also binned into the
    // existing levels right away once bounds exist.
    if (index > 0 && bounds != null) {
      octreeData.boundData();
    }
    return index;
  }

  public int addDataSet(OctreeElement[] dataSet) {
    int index = octreeDataSets.size();
    OctreeDataSet octreeData = new OctreeDataSet(  index, dataSet );
    octreeDataSets.add(index, octreeData);
    if (index > 0 && bounds != null) {
      octreeData.boundData();
    }
    return index;
  }

  public OctreeDataSet getDataSet(int i) {
    return (OctreeDataSet) octreeDataSets.get(i);
  }

  public void addPoint(int index, Point3f pt) {
    getDataSet(index).addPoint(pt);
  }

  public void updateElement(int index, OctreeElement element) {
    getDataSet(index).updateElement(element);
  }




  public int[] computeMaxCubeIndices(int level) {
    int[] numCubes = new int[3];
    // Each level halves the cube size, so the cube count per axis doubles, e.g. 24 cubes at level
    // 0 become 96 at level 2.
    numCubes[0] = bounds.nCubes[0] << level;
    numCubes[1] = bounds.nCubes[1] << level;
    numCubes[2] = bounds.nCubes[2] << level;
    return numCubes;
  }

  public SortedMap getClosestNPoints(float[] pt, int N) {
    return getClosestNPointsInSphere( pt, Float.MAX_VALUE, N);
  }

  public SortedMap getPointsInSphere(float[] pt, float r) {
    return getClosestNPointsInSphere( pt, r, Integer.MAX_VALUE);
  }

  public SortedMap getClosestNPointsInSphere(float[] pt, float r, int N) {
    // Queries always use the largest-keyed level, which must already be computed.
    return getOctreeLevel((Integer) Collections.max(octreeLevels.keySet())).getClosestNPointsInSphere(pt, r, N);
  }

  public SortedMap getClosestNPointsInSphere(int[] datasets, float[] pt, float r, int N) {
    return getOctreeLevel((Integer) Collections.max(octreeLevels.keySet())).getClosestNPointsInSphere(datasets, pt, r, N);
  }

  public SortedMap getClosestNPointsInSphere(int[] datasets, float[] pt, float r, int N, Collection pointList) {
    return getOctreeLevel((Integer) Collections.max(octreeLevels.keySet())).getClosestNPointsInSphere(datasets, pt, r, N, pointList);
  }

  public OctreeLevel getOctreeLevel(int level) {
    return (OctreeLevel) octreeLevels.get(new Integer(level));
  }

  public Collection getCubes(int level) {
    return getOctreeLevel(level).getCubes();
  }

  public void setRootLevelCubesize(float cubesize) {
    this.cubesize = cubesize;
  }

  public float getCubesize(int level) {
    return getOctreeLevel(level).getCubesize();
  }

  //returns the points of the base data set
  public Point3f[] getPointSet() {
    return ((OctreeDataSet) octreeDataSets.get(0)).getPointSet();
  }

  public void setTolerance(float tolerance) {
    this.tolerance = tolerance;
  }

  public OctreeCube remove(int level, OctreeCube c) {
    return getOctreeLevel(level).remove(c);
  }

  public OctreeCube get(int level, OctreeCube c) {
    return getOctreeLevel(level).get(c);
  }

  public OctreeCube add(int level, OctreeCube c) {
    return getOctreeLevel(level).add(c);
  }

  public OctreeCube getNeighbor(int level, OctreeCube c, int constSide) {
    return getOctreeLevel(level).getNeighbor(c, constSide);
  }

  public OctreeCube getCube(int level, int i, int j, int k) {
    return ((DynamicOctreeLevel) getOctreeLevel(level)).getCube(i, j, k);
  }

  public Vector3f getCubeCenter(int level, int i, int j, int k) {
    return ((DynamicOctreeLevel) getOctreeLevel(level)).getCubeCenter(i, j, k);
  }

  public Point3f getPoint3f(int level, int i, int j, int k) {
    return ((DynamicOctreeLevel) getOctreeLevel(level)).getPoint3f( i, j, k ); 
  }

  public void computeOctree(int level) {
    computeOctree( level, 1 );
  }

  public void computeOctree(int level, int pointsInCubeThreshold) {

    if (bounds==null) {
      bounds = new OctreeBounds();
      bounds.computeBounds();
      for (int i=1; i<octreeDataSets.size(); i++) {
        getDataSet(i).boundData();
      }
    }

    // Each level is computed only once; asking again only prints a message.
    if (octreeLevels.containsKey( new Integer(level) )) {
      System.out.println("We have already computed the octree at level "+level);
      return;
    }

    DynamicPlaneOctreeLevel octreeLevel = new DynamicPlaneOctreeLevel( octreeDataSets, bounds);
    // The cube size halves per level: cube size 2 gives 0.5 at level 2.
    octreeLevel.setCubesize(cubesize/(float) Math.pow(2,level));

    // Every data set is binned into a new level here.
    for (int i=0; i<octreeDataSets.size(); i++) {
      octreeLevel.addDataSet( i );
    }
    System.out.println("OctreeLevel "+level+" has "+octreeLevel.numCubes()+" cubes.");

    octreeLevels.put(new Integer(level), octreeLevel);
  }

  public OctreeCube getParent(int level, OctreeCube c) {
    if (level==0) return null;
    int[] cIndices = ((DynamicOctreeCube) c).getGridIndices();
    // Halving the grid indices with a right shift gives the parent cell one level coarser, e.g.
    // (7,4,9) maps to (3,2,4).
    return ((DynamicOctreeLevel) getOctreeLevel(level-1)).getCube(cIndices[0]>>1, cIndices[1]>>1, cIndices[2]>>1);
  }
}
