package loaders.dxf;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3f;

import org.junit.Test;

public class DXFFileTest {

    /** The second shape of a scene (index 1) is written on layer 0 under group code 8, as the first is. */
    @Test
    public void laterShapeEntitiesCarryTheLayerGroupCode() throws Exception {
        TriangleArray tri = new TriangleArray(3, GeometryArray.COORDINATES);
        tri.setCoordinates(0, new Point3f[] { new Point3f(0, 0, 0), new Point3f(10, 0, 0), new Point3f(0, 10, 0) });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DXFFile.saveGeometry(tri, 1, new Transform3D(), false, out);
        // The entity name must be followed by group code 8 with layer 0, and only then by group
        // code 10, the first x coordinate.
        assertTrue(out.toString("US-ASCII").contains("\n3DFACE\n8\n0\n10\n0.0\n"));
    }
}
