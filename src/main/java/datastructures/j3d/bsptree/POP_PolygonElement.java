/*
 * Contract for a polygon piece that can be split by a Plane2 or flipped, and that reports its
 * boundary points, edges, bounds, Polygon and region.
 */
package datastructures.j3d.bsptree;

import java.util.ArrayList;

import javax.vecmath.Point3f;

public interface POP_PolygonElement {
    POP_PolygonElement[] split( POP_PileOfPlanes.Plane2 p );
    PolygonOfPoints[] getBRep();
    ArrayList<Point3f> getBoundaryPoints();
    ArrayList<POP_LineElement> getEdges();
    ArrayList<PPT_Polygon.OrientedPlane> getBounds();
    POP_PileOfPlanes.Polygon getPolygon();
    POP_PileOfPlanes.PolygonRegion getRegion();
    void flip(); 
}
