/*
 * Models a solid as a list of surface meshes, and most operations loop over every mesh.
 * computeIntersection collects all faces of both solids and computes their planes. It then passes
 * every A×B face pair on one stack to HE_ConvexPolygon.computeIntersection. fuseHalfedges pools
 * the boundary halfedges of all meshes so that edges can be fused across meshes.
 */
package seldetro.j3d.bool.solids;

import app.RenderFrame;

import datastructures.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import javax.media.j3d.Transform3D;

import seldetro.j3d.bool.HE_ConvexPolygon;
import seldetro.j3d.bool.HE_Face;
import seldetro.j3d.bool.HE_Halfedge;
import seldetro.j3d.bool.HE_SurfaceMesh;

public class HE_Solid {
  /**
   * Package-visible so that subclasses can fill it.
   */
  ArrayList<HE_SurfaceMesh> subSurfaces = new ArrayList<HE_SurfaceMesh>();

  public Collection<HE_SurfaceMesh> getSurfaces() {
    // Returns the list itself, so callers see later changes.
    return subSurfaces;
  }

  public static void computeIntersection(HE_Solid sA, HE_Solid sB,
      RenderFrame rframe) {
    Collection<HE_Face> sAFaces = sA.getCandidateFaces();
    Collection<HE_Face> sBFaces = sB.getCandidateFaces();

    Stack<Pair<HE_Face, HE_Face>> candidateIntersections = new Stack<Pair<HE_Face, HE_Face>>();

    for (HE_Face fA : sAFaces) {
      fA.computePlane();
      for (HE_Face fB : sBFaces) {
        // Runs once per A face, so each B face plane is recomputed; 4 A faces and 6 B faces push
        // 24 pairs.
        fB.computePlane();
        candidateIntersections.add(new Pair<HE_Face, HE_Face>(fA, fB));

      }
    }

    HE_ConvexPolygon.computeIntersection(candidateIntersections, rframe);
    
  }

  public void transform(Transform3D t) {
    for (HE_SurfaceMesh mesh : subSurfaces)
      mesh.transform(t);
  }

  public void subDivide() {
    for (HE_SurfaceMesh mesh : subSurfaces)
      mesh.subDivide();
  }

  public Stack<HE_Face> getCandidateFaces() {
    Stack<HE_Face> candidateFaces = new Stack<HE_Face>();

    for (HE_SurfaceMesh surf : subSurfaces)
      candidateFaces.addAll(surf.getFaces());
    
    return candidateFaces;
  }

  /**
   * Intersects whole surfaces pairwise rather than face pairs.
   */
  public void intersect(HE_Solid solidB, RenderFrame rframe) {
    Collection<HE_SurfaceMesh> solidBSurfaces = solidB.getSurfaces();
    for (HE_SurfaceMesh surfA : subSurfaces)
      for (HE_SurfaceMesh surfB : solidBSurfaces)
        surfA.intersect(surfB, rframe);
  }

  final void fuseHalfedges() {
    List<HE_FuseEdge> boundaryEdges = new ArrayList<HE_FuseEdge>();
    for (HE_SurfaceMesh ssurf : subSurfaces) {
      // Edges from every mesh go into one list, so one mesh's boundary can fuse with another's.
      for (HE_Halfedge he : ssurf.getBoundary()) {
        HE_FuseEdge edge = new HE_FuseEdge(he);
        boundaryEdges.add(edge);

      }
    }
    HE_FuseEdge.fuseHalfedges(boundaryEdges);

  }

}
