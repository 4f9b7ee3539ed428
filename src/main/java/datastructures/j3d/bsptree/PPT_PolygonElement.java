/*
 * Declares what whole polygons and their regions share: splitting by a plane, boundary output,
 * edges, bounds, flipping, and access to the polygon and region.
 */
package datastructures.j3d.bsptree;

import java.util.ArrayList;

import javax.vecmath.Point3f;

public interface PPT_PolygonElement {
  PPT_PolygonElement[] split(Plane plane);
  PolygonOfPoints[] getBRep();

  ArrayList<Point3f> getBoundaryPoints();

  ArrayList<PPT_LineElement> getEdges();

  ArrayList<PPT_Polygon.OrientedPlane> getBounds();

  PPT_Polygon getPolygon();

  PPT_PolygonRegion getRegion();
  void flip();
}
