/*
 * A mesh vertex that also serves as an MRF site and octree element, holding a live position, a
 * normal, an optional mean position and normal, curvature estimates and segmentation labels. The
 * position p moves only when update() adds the pending step stored by setGradient and then clears
 * it. When the shared static flag is set, update() also re-estimates curvatures from the mesh.
 * initialinitialLabel reads kGauss and kMean, so it gives meaningful labels only after
 * estimateSurfaceCurvatures has run, and mapColor turns any label into an RGB colour.
 */
package graph;

import algorithms.MeshAlgorithms;

import datastructures.OctreeElement;

import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

import math.Matrix;

import mrf.Site;

public class MRFCurvatureSegmentationGraphNode extends MeshVertex
    implements Site, OctreeElement {

  /**
   * Static, so it is shared by every node: when true, each update() call on any node recomputes
   * its curvatures.
   */
  public static boolean computeCurvatures = false;
  public int initialLabel = 0;
  public int currentLabel = 0;
  public float kMax = (float) 0.0;
  public float kMin = (float) 0.0;
  public float kGauss = (float) 0.0;
  public float kMean = (float) 0.0;
  /**
   * Principal directions filled by estimateSurfaceCurvatures; the getters return these same
   * objects, so a caller's edits change the node.
   */
  Vector3f kMaxVec = new Vector3f( (float) 0.0, (float) 0.0, (float) 0.0);
  Vector3f kMinVec = new Vector3f( (float) 0.0, (float) 0.0, (float) 0.0);

  public Vector3f color = new Vector3f( (float) 0.0, (float) 0.0, (float) 0.0);

  /**
   * The mean position stays null until setMean is first called, and getMean returns null before
   * then.
   */
  Point3f p0 = null;
  Vector3f n0 = null;
  Point3f p = new Point3f();
  Vector3f n = new Vector3f();
  /**
   * The pending displacement, which update adds to p and then zeroes.
   */
  Vector3f gradient = new Vector3f( (float) 0.0, (float) 0.0, (float) 0.0);

  MRFCurvatureSegmentationGraphNode(int index, MeshGraph graph) {
    super(index, graph);
  }

  public void estimateSurfaceCurvatures() {
    // Row 0 of the first matrix holds kMax, kMin, kGauss and kMean in that order, and the second
    // matrix holds the max direction in row 0 and the min direction in row 1; on a null result
    // every field keeps its earlier value.
    Matrix[] kvkvAll = MeshAlgorithms.estimateCurvature(index, graph.igeom, graph);
    if (kvkvAll != null) {
      kMax = (float) kvkvAll[0].data[0][0];
      kMin = (float) kvkvAll[0].data[0][1];
      kGauss = (float) kvkvAll[0].data[0][2];
      kMean = (float) kvkvAll[0].data[0][3];

      kMaxVec.x = (float) kvkvAll[1].data[0][0];
      kMaxVec.y = (float) kvkvAll[1].data[0][1];
      kMaxVec.z = (float) kvkvAll[1].data[0][2];

      kMinVec.x = (float) kvkvAll[1].data[1][0];
      kMinVec.y = (float) kvkvAll[1].data[1][1];
      kMinVec.z = (float) kvkvAll[1].data[1][2];
    }
  }

  // Classifies the vertex by the signs of Gaussian and mean curvature,
  // treating values within 0.01 of zero as zero.
  public void initialinitialLabel() {
    // Labels 1–3 have positive mean curvature, 4–6 near-zero and 7–9 negative; within each group
    // Gaussian curvature runs positive, near-zero, negative. For example, kGauss 0.005 and kMean
    // -0.2 give 8. A value of exactly -0.01 counts as negative, and a NaN matches no test, leaving
    // the label unchanged.
    if (kGauss >= 0.01 & kMean >= 0.01)
      initialLabel = 1;
    if (kGauss < 0.01 & kGauss > -0.01 & kMean >= 0.01)
      initialLabel = 2;
    if (kGauss <= -0.01 & kMean >= 0.01)
      initialLabel = 3;

    if (kGauss >= 0.01 & kMean < 0.01 & kMean > -0.01)
      initialLabel = 4;
    if (kGauss < 0.01 & kGauss > -0.01 & kMean < 0.01 & kMean > -0.01)
      initialLabel = 5;
    if (kGauss <= -0.01 & kMean < 0.01 & kMean > -0.01)
      initialLabel = 6;

    if (kGauss >= 0.01 & kMean <= -0.01)
      initialLabel = 7;
    if (kGauss < 0.01 & kGauss > -0.01 & kMean <= -0.01)
      initialLabel = 8;
    if (kGauss <= -0.01 & kMean <= -0.01)
      initialLabel = 9;
  }

  /**
   * Red is 0, 0.7 or 1 by the Gaussian column and green is 0, 0.7 or 1 by the mean row, so label 1
   * is black and 9 is yellow; any other label, including 0, gives blue.
   */
  public void mapColor(int label) {
    switch (label) {
      case 1:
        color.x = (float) 0;
        color.y = (float) 0;
        color.z = (float) 0;
        break;
      case 2:
        color.x = (float) 0.7;
        color.y = (float) 0;
        color.z = (float) 0;
        break;
      case 3:
        color.x = (float) 1;
        color.y = 0;
        color.z = 0;
        break;

      case 4:
        color.x = 0;
        color.y = (float) 0.7;
        color.z = 0;
        break;
      case 5:
        color.x = (float) 0.7;
        color.y = (float) 0.7;
        color.z = 0;
        break;
      case 6:
        color.x = (float) 1;
        color.y = (float) 0.7;
        color.z = 0;
        break;

      case 7:
        color.x = 0;
        color.y = (float) 1;
        color.z = 0;
        break;
      case 8:
        color.x = (float) 0.7;
        color.y = (float) 1;
        color.z = 0;
        break;
      case 9:
        color.x = (float) 1;
        color.y = (float) 1;
        color.z = 0;
        break;

      default:
        color.x = color.y = 0;
        color.z = 1;
        break;
    }
  }

  public int getInitialLabel() {
    return initialLabel;
  }

  public int getCurrentLabel() {
    return currentLabel;
  }

  public void setCurrentLabel(int label) {
    currentLabel = label;
  }

  public float getMaxCurvature() {
    return kMax;
  }

  public float getMinCurvature() {
    return kMin;
  }

  public Vector3f getMaxCurvaDir() {
    return kMaxVec;
  }

  public Vector3f getMinCurvaDir() {
    return kMinVec;
  }

  public Point3f getLocation() {
    return p;
  }

  /**
   * Returns the same live point as getLocation, so writes through it move the vertex.
   */
  public Object getVariables() {
    return p;
  }

  /**
   * Copies components into p0, allocating it only once so later calls reuse that object; a
   * non-Tuple3f argument fails the cast.
   */
  public void setMean(Object setVars) {
    Tuple3f setPt = (Tuple3f) setVars;

    if (p0 == null) {
      p0 = new Point3f();
    }
    p0.x = setPt.x;
    p0.y = setPt.y;
    p0.z = setPt.z;
  }

  public Vector3f getNormalMean() {
    return n0;
  }

  public void setNormalMean(Vector3f n) {
    // Stores the caller's vector itself, unlike setNormal, which copies into n.
    n0 = n;
  }

  public void setNormal(Vector3f n) {
    this.n.set(n);
  }

  /**
   * The array needs at least three entries.
   */
  public void setNormal(float[] nVals) {
    n.x = nVals[0];
    n.y = nVals[1];
    n.z = nVals[2];
  }

  public Vector3f getNormal() {
    return n;
  }

  public Object getMean() {
    return p0;
  }

  public void setVariables(Object setVars) {
    Tuple3f setPt = (Tuple3f) setVars;

    p.x = setPt.x;
    p.y = setPt.y;
    p.z = setPt.z;
  }

  /**
   * Zeroing the gradient makes each step apply once, so a second update without a new setGradient
   * leaves p unchanged.
   */
  public void update() {
    p.add(gradient);
    gradient.x = gradient.y = gradient.z = (float) 0.0;
    if (computeCurvatures) {
      estimateSurfaceCurvatures();
    }
  }

  public void setGradient(Object g) {
    // Copies g, so later changes to the caller's tuple do not alter the pending step.
    gradient = new Vector3f( (Tuple3f) g);
  }

  public void addVariables(Object p) {
    Tuple3f modVec = (Tuple3f) p;

    this.p.x += modVec.x;
    this.p.y += modVec.y;
    this.p.z += modVec.z;
  }

  public Object getKey() {
    return new Integer(index);
  }

  public float getMeanCurvature() {
    // Computed from the principal curvatures, not read from kMean: kMax 0.4 and kMin -0.1 give
    // 0.15.
    return (float) (0.5 * (kMax + kMin));
  }

  public String toString() {
    String str = new String("meanValue = " + p0 + " Value = " + p +
                            " Gradient = " + gradient);
    return str;
  }

}
