package seldetro.j3d.bool;

import datastructures.j3d.bsptree.Plane;

import java.util.Iterator;

import javax.vecmath.Vector3f;

public class HE_Triangle extends HE_ConvexPolygon {
  /**
   * Computes the plane through the triangle's three vertices, unless it is already set
   */
  @Override
  public void computePlane() {
    // A plane that was already computed is reused and never recomputed here.
    if (p != null) {
      return;
    }
    final HE_Vertex v1 = hedge.vert;
    final HE_Vertex v2 = hedge.next.vert;
    // The third vertex is taken from the pair halfedge, not from next.next.
    final HE_Vertex v3 = hedge.pair.vert;
    p = new Plane(v1.getPosition(), v2.getPosition(), v3.getPosition());
  }

  /**
   * Computes the face normal from the first three vertices of the triangle
   */
  @Override
  public Vector3f calc_face_normal() {
    final Iterator<HE_Vertex> fv_it = getVertexIterator();
    final Vector3f p0 = fv_it.next().getPosition();
    final Vector3f p1 = fv_it.next().getPosition();
    final Vector3f p2 = fv_it.next().getPosition();
    return calc_face_normal(p0, p1, p2);
  }
  
}
