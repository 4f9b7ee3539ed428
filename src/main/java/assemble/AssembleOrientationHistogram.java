/*
 * Builds a per-vertex shape descriptor and compares two of them. computeDescriptor grows rings of
 * mesh neighbours outward from the selected vertex through the graph, keeps those within the
 * radius, and averages their normals. It then rotates every kept normal by the rotation that
 * carries that mean normal onto +z, and counts the rotated normals in a 10 by 10 theta/phi
 * histogram scaled by the point count. computeDistance tries the rows of one histogram at each row
 * rotation against the other and keeps the smallest distance.
 */
package assemble;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;

import graph.GraphNode;
import graph.MeshGraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class AssembleOrientationHistogram extends AssembleDescriptor {


  /**
   * Every slot of the inherited bestMatchQ, bestMatchD and qMatches arrays ends up holding its own
   * zero Point3d rather than null; the qMatches loop takes the column count from row 0.
   */
  public AssembleOrientationHistogram() {
    for (int i = 0; i < bestMatchQ.length; i++) {
      bestMatchQ[i] = new Point3d();
      bestMatchD[i] = new Point3d();
    }

    for (int i = 0; i < qMatches.length; i++) {
      for (int j = 0; j < qMatches[0].length; j++)
        qMatches[i][j] = new Point3d();
    }

  }

  /**
   * Compute the histogram
   * @param selectedPoint Integer
   * @param igeom DynamicIndexedGeometryArray
   * @param graph1 MeshGraph
   * @param params float[]
   * @return AssembleArray
   */
  @Override
  public AssembleArray computeDescriptor(Integer selectedPoint,
                                         DynamicIndexedGeometryArray igeom,
                                         MeshGraph graph1, float[] params) {
    DynamicIndexedGeometryArrayUpdater sharpGeometryUpdater = igeom.
        getGeometryUpdater();

    float[] updateNormals = sharpGeometryUpdater.updateNormals;
    float[] updateCoords = sharpGeometryUpdater.updateCoords;

    // Only the first parameter is read, and it serves as the sphere radius.
    float radius = params[0];

    int numBinTheta = 10;
    int numBinPhi = 10;

    double[][] histogram = new double[numBinTheta][numBinPhi];
    for (int r = 0; r < numBinTheta; r++) {
      for (int c = 0; c < numBinPhi; c++) {
        histogram[r][c] = 0;
      }
    }

    //get average normal within sphere
    int index = selectedPoint.intValue();
    Point3f selectedPt = new Point3f(updateCoords[index * 3],
                                     updateCoords[index * 3 + 1],
                                     updateCoords[index * 3 + 2]);
    // evaluated stops a vertex from being reached twice, inSphere gathers the vertices closer than
    // the radius, and currentList is the ring being expanded.
    HashSet evaluated = new HashSet();
    evaluated.add(new Integer(index));
    LinkedList inSphere = new LinkedList();
    inSphere.add(new Integer(index));
    LinkedList currentList = new LinkedList();
    currentList.add(new Integer(index));
    int numPtsInSphere = 1;
    float avgDist = 0;
    // Each pass expands one ring and stops once the mean distance of the newly reached vertices is
    // at least the radius. It also stops after a pass that leaves 100 or more points in the
    // sphere. That count is only checked between rings, so a large ring can push it past 100.
    // Example: radius 0.5 and a ring averaging 0.4 gives another pass.
    while (avgDist < radius && numPtsInSphere < 100) {
      Iterator listIt = currentList.iterator();
      LinkedList nextList = new LinkedList();
      int num = 0;
      avgDist = 0;
      while (listIt.hasNext()) {
        Integer cur = (Integer) listIt.next();
        GraphNode currentNode = graph1.getNode(cur);
        int[] neighborIndex = currentNode.getNeighbors();
        for (int i = 0; i < neighborIndex.length; i++) {
          int nIndex = neighborIndex[i];
          if (!evaluated.contains(new Integer(nIndex))) { //a neighbor not evaluated yet
            Point3f neighbor = new Point3f(updateCoords[nIndex * 3],
                                           updateCoords[nIndex * 3 + 1],
                                           updateCoords[nIndex * 3 + 2]);
            evaluated.add(new Integer(nIndex));
            nextList.add(new Integer(nIndex));
            float dist = selectedPt.distance(neighbor);
            avgDist += dist;
            num++;
            if (dist < radius) {
              numPtsInSphere++;
              inSphere.add(new Integer(nIndex));
            }
          }
        }
      }
      // With no new neighbours the frontier is empty; setting avgDist to the radius ends the outer
      // loop instead of spinning forever.
      if (num != 0)
        avgDist /= num;
      else
        avgDist = radius;
      currentList.clear();
      currentList.addAll(nextList);
    }
    if (inSphere.isEmpty()) {
      System.out.println("Error: inSphere is empty");
      return null;
    }
    //create transform
    Iterator sphereIt = inSphere.iterator();
    Vector3f avgNormal = new Vector3f();
    while (sphereIt.hasNext()) {
      Integer current = (Integer) sphereIt.next();
      int curIn = current.intValue();
      avgNormal.add(new Vector3f(updateNormals[curIn * 3],
                                 updateNormals[curIn * 3 + 1],
                                 updateNormals[curIn * 3 + 2]));
    }
    avgNormal.scale(1.0f / inSphere.size());
    avgNormal.normalize();
    Transform3D rotz = new Transform3D();
    Transform3D rotx = new Transform3D();
    Transform3D rotation = new Transform3D();

    // s is zero when the mean normal is parallel to z, and theta is then taken as 0.
    double s = Math.sqrt(avgNormal.x * avgNormal.x + avgNormal.y * avgNormal.y);
    // Example: mean normal (0,1,0) gives s=1, phi=PI/2 and theta=asin(1)=PI/2.
    double phi = Math.acos(avgNormal.z); //phi E [0,PI)
    double theta;
    if (s == 0)
      theta = 0;
    else if (avgNormal.x >= 0)
      theta = Math.asin(avgNormal.y / s); //theta E [0,2PI)
    else
      theta = Math.PI - Math.asin(avgNormal.y / s);
    if (theta < 0)
      theta = 2 * Math.PI + theta;

    // The rotation applies rotz first, turning the azimuth theta to PI/2, then rotx tilts by phi.
    // Together they carry the mean normal onto +z. For (0,1,0), rotz is the identity and
    // rotX(PI/2) maps it to (0,0,1).
    rotz.rotZ(Math.PI / 2 - theta);
    rotx.rotX(phi);
    rotation.mul(rotx, rotz);
    sphereIt = inSphere.iterator();
    while (sphereIt.hasNext()) {
      Integer current = (Integer) sphereIt.next();
      int curInt = current.intValue();
      Vector3f nNormal = new Vector3f(updateNormals[curInt * 3],
                                      updateNormals[curInt * 3 + 1],
                                      updateNormals[curInt * 3 + 2]);
      rotation.transform(nNormal);
      double sN = Math.sqrt(nNormal.x * nNormal.x + nNormal.y * nNormal.y);
      double phiN = Math.acos(nNormal.z); //phi E [0,PI)
      double thetaN;
      if (nNormal.x >= 0)
        thetaN = Math.asin(nNormal.y / sN); //theta E [0,2PI)
      else
        thetaN = Math.PI - Math.asin(nNormal.y / sN);
      if (thetaN < 0)
        thetaN = 2 * Math.PI + thetaN;

      // A normal with theta exactly 2*PI would fall into bin 10, which is out of range; a normal
      // with phi exactly PI is kept in the last phi bin.
      int rN = (int) Math.floor(thetaN / (2 * Math.PI / (double) numBinTheta));
      // Theta bins are 2*PI/10 wide and phi bins PI/10 wide. Example: thetaN=1.0 gives
      // 1.0/0.628=1.59, which is row 1, and phiN=0.3 gives 0.3/0.314=0.95, which is column 0.
      int cN = Math.min((int) Math.floor(phiN / (Math.PI / (double) numBinPhi)), numBinPhi - 1);
      histogram[rN][cN] = histogram[rN][cN] + 1;
    }

    for (int i = 0; i < numBinTheta; i++) {
      for (int j = 0; j < numBinPhi; j++) {
        // numPtsInSphere matches the number of normals counted, so the bins sum to 1.
        histogram[i][j] = histogram[i][j] / (double) numPtsInSphere;
      }
    }

    AssembleArray toReturn = new AssembleArray(histogram);
    return toReturn;
  }

  /**
   * Compare the distance between 2 vectors according to specific descriptor
   * @param a AssembleArray
   * @param b AssembleArray
   * @return double
   */
  @Override
  public double computeDistance(AssembleArray a, AssembleArray b) {

    double[] histA = a.getArray();
    int[] lengthA = a.getLength();
    b.getArray();

    // The large start value lets the first rotation's distance replace it.
    double dist = 100000000000.0;
    double temp = 0.0;
    // Makes lengthA[0] comparisons, calling rotateRows on histA after each one, and keeps the
    // minimum of b.distance.
    for (int i = 0; i < lengthA[0]; i++) { //rotate
      temp = b.distance(histA);
      if (temp < dist)
        dist = temp;
      rotateRows(histA, lengthA);
    }
    return dist;
  }
}
