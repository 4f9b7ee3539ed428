/*
 * Exports a one-triangle scene with IDTFFileWriter into memory and checks the text for the entries
 * written when the shape carries neither normals nor an appearance.
 */
package loaders.idtf;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;

import org.junit.Test;

public class IDTFFileWriterTest {

    /** A 10 mm triangle in a shape made without an appearance and without normals is exported. */
    @Test
    public void shapeWithoutAppearanceOrNormalsIsExported() throws Exception {
        // Only the COORDINATES flag, so the geometry carries no normals.
        IndexedTriangleArray tri = new IndexedTriangleArray(3, GeometryArray.COORDINATES, 3);
        tri.setCoordinates(0, new Point3f[] { new Point3f(0, 0, 0), new Point3f(10, 0, 0), new Point3f(0, 10, 0) });
        tri.setCoordinateIndices(0, new int[] { 0, 1, 2 });
        BranchGroup bg = new BranchGroup();
        // Shape3D(tri) leaves the appearance unset.
        bg.addChild(new Shape3D(tri));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IDTFFileWriter writer = new IDTFFileWriter();
        writer.setOutputStream(out);
        // The scene is written to the stream set above; the first argument is passed as null.
        writer.saveScene(null, bg);
        String idtf = out.toString("US-ASCII");
        // No normals in the geometry gives a normal count of zero.
        assertTrue(idtf.contains("MODEL_NORMAL_COUNT 0"));
        // With no appearance, the material is written with a white diffuse colour.
        assertTrue(idtf.contains("MATERIAL_DIFFUSE 1.0 1.0 1.0"));
    }
}
