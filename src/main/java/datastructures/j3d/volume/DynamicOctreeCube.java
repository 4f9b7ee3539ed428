/*
 * Represents one cell of an octree level's grid, addressed by the integer indices i, j, k. Each
 * cube holds one element list per data set and a degree-one polynomial (plane) fit whose values
 * are written into its eight corners. Elements are added and removed by data-set index, and the
 * outer list grows on demand. The static helpers compare the plane normals of two cubes. hashCode
 * and equals use only i, j and k, so any cube with the same indices finds the stored one in a
 * hashed collection.
 */
package datastructures.j3d.volume;

import datastructures.OctreeCube;
import datastructures.OctreeCubeCorner;
import datastructures.OctreeElement;

import java.util.ArrayList;

import javax.vecmath.Vector3f;

public class DynamicOctreeCube implements OctreeCube {

  public int i,j,k;

  public DynamicOctreeCubeCorner[] corners = new DynamicOctreeCubeCorner[8];

  /**
   * Holds the terms in the order evaluatePolynomial reads them: constant, then x, y, z; for degree
   * one at least four entries are needed.
   */
  public float[] coeffs = null;
  public float residual = Float.MAX_VALUE;

  public int numPoints = 0;

  public int cubeKey;

  public float variance = -1.0f;

  public static final int ipdegree = 1;

  /**
   * Each index adds only its low five bits to the hash, so indices that differ by a multiple of 32
   * collide, and equals must tell them apart.
   */
  public static final int HASHBIT=5;
  public static final int MASK=(1 << HASHBIT)-1;
 
  public DynamicOctreeCube() {
    i=j=k=0;
  }

  public DynamicOctreeCube(int ni, int nj, int nk) {
    i=ni;
    j=nj;
    k=nk;
  }

  public DynamicOctreeCube(int ni, int nj, int nk, int cubeKey) {
    this(ni,nj,nk);
    this.cubeKey = cubeKey;
  }

  public void setCorner(int n, OctreeCubeCorner c) {
    corners[n] = (DynamicOctreeCubeCorner) c;
  }

  public OctreeCubeCorner[] getCorners() {
    return corners;
  }
  
  public int[] getGridIndices() {
    int[] gridIndices = new int[] {i, j, k};
    return gridIndices;
  }

  /**
   * Two cubes count as consistent unless their unit normals point into opposite half-spaces, that
   * is, unless their dot product is negative.
   */
  public static boolean hasConsistentNormals(DynamicOctreeCube cube_A, DynamicOctreeCube cube_B) {
        Vector3f cube_A_planeNorm =  cube_A.getPlaneNormal();
        Vector3f cube_B_planeNorm =  cube_B.getPlaneNormal();
        if (cube_A_planeNorm.dot(cube_B_planeNorm) < 0)
          return false;
        return true;
  }

  public static float planeAngle(DynamicOctreeCube cube_A, DynamicOctreeCube cube_B) {
        Vector3f cube_A_planeNorm =  cube_A.getPlaneNormal();
        Vector3f cube_B_planeNorm =  cube_B.getPlaneNormal();
        // Flipping B when the normals oppose keeps the returned angle (radians) at or below pi/2,
        // so opposite orientation of the same plane reads as parallel.
        if (cube_A_planeNorm.dot(cube_B_planeNorm) < 0)
          cube_B_planeNorm.negate();
        float angle = cube_A_planeNorm.angle(cube_B_planeNorm);
        return angle;
  }

  public static int whichHasLowerEnergy(DynamicOctreeCube A, DynamicOctreeCube B) {
    // Ties go to B: equal variances return 1.
    return (A.variance < B.variance)? 0 : 1;
  }

  public void setCornerValue(int corner, float x, float y, float z) {
      corners[corner].value = evaluatePolynomial( x, y, z );
  }

  /**
   * With ipdegree 1 the loops visit (i,j,k) = (0,0,0),(1,0,0),(1,1,0),(1,1,1), giving c0 + c1*x +
   * c2*y + c3*z.
   */
  public float evaluatePolynomial( float x, float y, float z) {
    int m = 0;
    float value =0;
    for ( int i=0; i<=ipdegree; i++)
      for (int j=0; j<=i; j++)
        for(int k=0; k<=j; k++) {
          value += coeffs[m++] * ((float) (Math.pow(x,i-j) * Math.pow(y,j-k) * Math.pow(z,k)));
        }   
    return value;
  }

  public void setPlaneNormal(Vector3f normal) {
    if (coeffs == null || coeffs.length < 4)
      coeffs = new float[4];
    // A zero constant makes the evaluated value the dot product of the normal with the point.
    coeffs[0] = 0.0f;
    coeffs[1] = normal.x;
    coeffs[2] = normal.y;
    coeffs[3] = normal.z;
  }

  public Vector3f getPlaneNormal() {
    //should have robustness for 10 coeffs as well
    Vector3f cube_planeNorm = null;
    // A shorter array gives no normal: the cube is printed and null is returned.
    if (coeffs.length >= 4) {
      cube_planeNorm = new Vector3f();
      cube_planeNorm.x =  coeffs[1];
      cube_planeNorm.y =  coeffs[2];
      cube_planeNorm.z =  coeffs[3];
      cube_planeNorm.normalize();
    } else
      System.out.println(this);
    return cube_planeNorm;
  }

  /**
   * Outer list indexed by data set; each entry is that data set's element list for this cube.
   */
  ArrayList contents = new ArrayList();

  public void setContents(Object obj) {
    setContents(0, obj);
  }

  public void setContents(int datasetIndex, Object obj) {
    // The list replaces any list at datasetIndex, or is added when datasetIndex equals the current
    // number of lists; it must not exceed that number.
    if (datasetIndex < contents.size())
      contents.set(datasetIndex, (ArrayList) obj);
    else
      contents.add(datasetIndex, (ArrayList) obj);
  }

  public Object getContents() {
    return getContents(0);
  }

  public Object getContents(int datasetIndex) {
    // A cube that holds nothing of this data set has no list for it.
    if (datasetIndex >= contents.size())
      return null;
    return contents.get(datasetIndex);
  }

  public void addContents(int datasetIndex, OctreeElement element) {
    ArrayList datasetContents;

    //create the per-dataset lists up to datasetIndex
    if (datasetIndex >= contents.size()) {
      // For example, with one list and datasetIndex 2, two empty lists are appended so that index
      // 2 exists.
      while (contents.size() <= datasetIndex) {
        contents.add(new ArrayList());
      }
    }

    datasetContents = (ArrayList) contents.get(datasetIndex);
    datasetContents.add(element);
  }

  public void removeContents(int datasetIndex, OctreeElement element) {
    ArrayList datasetContents = (ArrayList) contents.get(datasetIndex);
    // ArrayList.remove(Object) drops only the first element equal to the given one.
    datasetContents.remove(element);
  }

  public void flipPlane() {
    // Negating the coefficients and every corner value together keeps the corners matching
    // evaluatePolynomial; all eight corners must already be set.
    for (int i=0; i<coeffs.length; i++) {
      coeffs[i] *= -1.0f;
    }
    for (int i=0; i<corners.length; i++) {
      corners[i].value *= -1.0f;
    }
  }

  public String toString() {
    String str = new String("("+i+","+j+","+k+")\n");
    if (coeffs!=null) str += "coeffs = {"+coeffs[1]+"x+"+coeffs[2]+"y+"+coeffs[3]+"z+"+(coeffs[0])+"}\n";
    str += "residual = "+residual+"\n";
    str += "numPoints = "+numPoints;
    return str;
  }

  public int hashCode() {
    // For example, i=33, j=2, k=1 gives ((1<<5)|2)<<5|1 = 1089, the same as i=1.
    return (((i & MASK) << HASHBIT) | (j & MASK)) << HASHBIT | (k & MASK);
  }

  public boolean equals(Object testobj) {
    //this is an OctreeCube object
    if ((((DynamicOctreeCube) testobj).i==i) && (((DynamicOctreeCube) testobj).j==j) && (((DynamicOctreeCube) testobj).k==k))
      return true;
    return false;
  }

}
