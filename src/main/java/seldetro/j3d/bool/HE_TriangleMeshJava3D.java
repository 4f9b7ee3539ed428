/*
 * A subclass with no extra members: each constructor passes its arguments to the matching
 * HE_SurfaceMeshJava3D constructor.
 */
package seldetro.j3d.bool;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Shape3D;

public class HE_TriangleMeshJava3D extends HE_SurfaceMeshJava3D {

  public HE_TriangleMeshJava3D(Shape3D shape) {
    super(shape);
  }

  public HE_TriangleMeshJava3D(Geometry geom, Appearance app) {
    super(geom, app);
  }

  public HE_TriangleMeshJava3D(Geometry geom) {
    super(geom);
  }
  
}
