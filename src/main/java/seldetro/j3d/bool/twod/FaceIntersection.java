package seldetro.j3d.bool.twod;

import seldetro.j3d.bool.HE_Element;
import seldetro.j3d.bool.HE_Halfedge;

/**
 * A class for describing the status of a intersection between a 1D Point and a
 * 2 dimensional polygon. This is a generic state object used by a variety of
 * algorithms to assess the location and intersection status of points to a
 * polygon.
 * 
 */
public class FaceIntersection {

  /**
   * @param he
   *          Halfedge associated with the intersection.
   * @param type
   *          Type of the location.
   * @param geom
   *          The geometric element (a Vertex, Edge or Face) describing the
   *          location on the polygon.
   * @param lambda
   *          Length mapped into the range [0,1], describing the relative
   *          distance between the first point.
   */
  public FaceIntersection(HE_Halfedge he, Type type, HE_Element geom,
      double lambda) {
    this.he = he;
    this.type = type;
    this.geom = geom;
    this.lambda = lambda;
  }

  /**
   * Position along the segment as a fraction of its length: 0 at the first point, 1 at the second;
   * -1 marks no intersection.
   */
  public double lambda;

  public HE_Halfedge he;

  /**
   * Describes the intersection type of a point at a location on a polygon in
   * 1, 2, or 3 dimensions.
   * 
   */
  public static enum Type {
    /**
     * Values are distinct bits, so types can be combined into a mask; ERROR is -1.
     */
    ERROR(-1), UNKNOWN(0x01), NONE(0x02), VERTEX(0x04), EDGE(0x08), FACE(0x10);
    int type = 0;

    Type(int type) {
      this.type = type;
    }

    public String toString() {
      switch (this) {
      case EDGE:
        return "EDGE";
      case FACE:
        return "FACE";
      case VERTEX:
        return "VERTEX";
      case NONE:
        return "NONE";
      case ERROR:
        return "ERROR";
      case UNKNOWN:
        return "UNKNOWN";
      default:
        return null;
      }
    }
  }

  Type type;

  /**
   * Null when there is no intersection, as for type NONE.
   */
  public HE_Element geom;

  public String toString() {
    return type.toString();
  }

  public boolean hasGeometry() {
    return geom != null;
  }

  public Type getType() {
    return type;
  }

}
