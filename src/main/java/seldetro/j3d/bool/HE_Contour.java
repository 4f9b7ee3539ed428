/*
 * Pairs a surface mesh with per-face contour records, each made of a start half-edge, a collection
 * of curve half-edges and an end half-edge.
 */
package seldetro.j3d.bool;

import java.util.Collection;

    public class HE_Contour {
      
      HE_SurfaceMesh mesh;
      
      class FaceContour {
        HE_Halfedge start;
        Collection<HE_Halfedge> ccw_curve;
        HE_Halfedge end;
      }
      
      HE_Contour(HE_ConvexPolygon f1, HE_ConvexPolygon f2) {
        
      }
      
    }
