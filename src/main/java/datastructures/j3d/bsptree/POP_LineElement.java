/*
 * Contract for a line piece that can be split by, or oriented against, a plane and traced to its
 * line and polygon.
 */
package datastructures.j3d.bsptree;

import javax.vecmath.Vector3f;

public interface POP_LineElement {
    POP_LineElement[] split( Plane p );
    Vector3f[] getBRep();
    Plane getClipPlane();
    POP_PileOfPlanes.Plane2[] getPlanes();
    POP_PileOfPlanes.Line getLine();
    POP_PolygonElement getPolygonElement();
    Plane.Orientation orientation( Plane p );
}
