/*
 * Builds a flat coloured square as one quad: four corners at plus or minus half the size, each
 * with normal +z and the same colour. The appearance fills the polygon and culls neither face.
 */
package shapes;

import javax.media.j3d.Appearance;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * A square of side size in the plane z = 0, centred on the origin, with normal +z and one colour.
 * Both faces are drawn.
 */
public class ColorPlane extends Shape3D {

    public ColorPlane(double size, Color3f color) {
        // Half the side: a size of 2 puts the corners at x and y = -1 and 1.
        double h = size / 2.0;
        QuadArray quad = new QuadArray(4, QuadArray.COORDINATES | QuadArray.NORMALS | QuadArray.COLOR_3);
        // The corners run counterclockwise when seen from +z, matching the +z normal.
        quad.setCoordinates(0, new Point3d[] { new Point3d(-h, -h, 0), new Point3d(h, -h, 0),
                                               new Point3d(h, h, 0), new Point3d(-h, h, 0) });
        Vector3f normal = new Vector3f(0f, 0f, 1f);
        Color3f[] colors = new Color3f[4];
        for (int i = 0; i < 4; i++) {
            quad.setNormal(i, normal);
            // All four colour entries refer to the same Color3f passed in.
            colors[i] = color;
        }
        quad.setColors(0, colors);
        setGeometry(quad);

        Appearance a = new Appearance();
        // The final true flips normals on back faces, so the back of the square is lit like the
        // front.
        a.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0, true));
        setAppearance(a);
    }
}
