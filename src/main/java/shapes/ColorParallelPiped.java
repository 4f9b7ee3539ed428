package shapes;

import javax.media.j3d.Appearance;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

/**
 * A six-faced solid from eight corners: 0 to 3 go round one face and 4 to 7 round the opposite
 * face in the same order. Each face has its own colour; the solid is half transparent and both
 * sides of its faces are drawn.
 */
public class ColorParallelPiped extends Shape3D {
    /**
     * Four corner indices per face, six faces. The second face runs 7,6,5,4, the reverse of the
     * first, so the two opposite faces wind oppositely.
     */
    private static final int[] faces = { 0, 1, 2, 3,   7, 6, 5, 4,   0, 4, 5, 1,
                                         1, 5, 6, 2,   2, 6, 7, 3,   3, 7, 4, 0 };
    private static final Color3f[] colors = { new Color3f(1f, 0f, 0f), new Color3f(0f, 1f, 0f),
                                              new Color3f(0f, 0f, 1f), new Color3f(1f, 1f, 0f),
                                              new Color3f(0f, 1f, 1f), new Color3f(1f, 0f, 1f) };

    public ColorParallelPiped(Point3f[] corners) {
        // 8 vertices, 24 indices = 6 faces × 4 corners. corners must hold at least 8 points.
        IndexedQuadArray box = new IndexedQuadArray(8, IndexedQuadArray.COORDINATES | IndexedQuadArray.COLOR_3, 24);
        box.setCoordinates(0, corners);
        box.setCoordinateIndices(0, faces);
        box.setColors(0, colors);
        int[] colorIndices = new int[24];
        // i / 4 gives all four corners of a face the same colour: indices 0-3 use colour 0,
        // indices 4-7 use colour 1, and so on.
        for (int i = 0; i < 24; i++)
            colorIndices[i] = i / 4;
        box.setColorIndices(0, colorIndices);
        setGeometry(box);

        Appearance a = new Appearance();
        // With culling off, both sides are drawn whatever their winding.
        a.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
        a.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.5f));
        setAppearance(a);
    }
}
