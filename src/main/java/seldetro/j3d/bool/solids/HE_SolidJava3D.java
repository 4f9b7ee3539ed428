/*
 * Builds a solid from parallel Java 3D geometry and appearance arrays, one mesh per index, and can
 * fuse their boundary edges. It gives the meshes back as Shape3D nodes, alone or under a new
 * BranchGroup.
 */
package seldetro.j3d.bool.solids;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.Shape3D;

import seldetro.j3d.bool.HE_SurfaceMeshJava3D;

import utils.Java3DUtils;

public class HE_SolidJava3D extends HE_Solid {
  public HE_SolidJava3D(Geometry[] geomArr, Appearance[] appArr,
      boolean fuseIsolatedEdges) {
    // appArr must be at least as long as geomArr.
    for (int shapeIdx = 0; shapeIdx < geomArr.length; shapeIdx++)
      subSurfaces.add(new HE_SurfaceMeshJava3D(geomArr[shapeIdx],
          appArr[shapeIdx]));

    // Runs after all meshes exist so that edges across meshes can pair.
    if (fuseIsolatedEdges)
      fuseHalfedges();
  }

  public BranchGroup getBranchGroup() {
    BranchGroup bspBG = new BranchGroup();
    Java3DUtils.setStandardPermissions(bspBG);
    for (Shape3D shape : getShapes())
      bspBG.addChild(shape);

    return bspBG;
  }

  public Shape3D[] getShapes() {
    Shape3D[] shapes = new Shape3D[subSurfaces.size()];
    for (int shapeIdx = 0; shapeIdx < subSurfaces.size(); shapeIdx++) {
      // The cast relies on the constructor adding only HE_SurfaceMeshJava3D.
      shapes[shapeIdx] = ((HE_SurfaceMeshJava3D) subSurfaces.get(shapeIdx))
          .getShape();
    }

    return shapes;
  }

}
