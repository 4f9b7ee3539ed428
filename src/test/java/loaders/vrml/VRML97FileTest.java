/*
 * Exercises VRML97File in both directions: load reads VRML 2.0 text from a Reader into a group
 * whose first child is a Shape3D with indexed geometry, and the static saveGeometry writes
 * geometry to a stream that is then read back as text or reloaded through load. The tests check
 * three things. A quad face is split into triangles while its colour and texture indices stay
 * matched to their corners. Non-indexed points are written as a PointSet. A degenerate triangle in
 * saved geometry does not shift the colours of the triangles after it.
 */
package loaders.vrml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

import org.junit.Test;

import utils.Java3DUtils;

public class VRML97FileTest {

    /** A 10 mm square, tab indented, with per-vertex colours and texture coordinates. */
    static final String WRL = "#VRML V2.0 utf8\nShape {\n\tgeometry IndexedFaceSet {\n"
            + "\t\tcoord Coordinate { point [ 0 0 0, 10 0 0, 10 10 0, 0 10 0 ] }\n"
            + "\t\tcolor Color { color [ 1 0 0, 0 1 0, 0 0 1, 1 1 1 ] }\n"
            + "\t\ttexCoord TextureCoordinate { point [ 0 0, 1 0, 1 1, 0 1 ] }\n"
            + "\t\tcoordIndex [ 0 1 2 3 -1 ]\n\t\ttexCoordIndex [ 0 1 2 3 -1 ]\n\t}\n}\n";

    @Test
    public void colouredTexturedQuadLoadsAsTwoTriangles() {
        Shape3D shape = (Shape3D) new VRML97File().load(new StringReader(WRL)).getChild(0);
        IndexedGeometryArray g = (IndexedGeometryArray) shape.getGeometry();
        // One quad split into two triangles gives 2 × 3 = 6 valid indices.
        assertEquals(6, g.getValidIndexCount());
        Color3f c = new Color3f();
        TexCoord2f t = new TexCoord2f();
        // the last corner of the second triangle (0, 2, 3) is vertex 3: white, at texture (0, 1)
        g.getColor(g.getColorIndex(5), c);
        assertEquals(new Color3f(1, 1, 1), c);
        // Masking the vertex format checks that two-component texture coordinates were set up
        // before set 0 is read from.
        assertEquals(GeometryArray.TEXTURE_COORDINATE_2, g.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2);
        g.getTextureCoordinate(0, g.getTextureCoordinateIndex(0, 5), t);
        assertEquals(new TexCoord2f(0, 1), t);
    }

    /** A non-indexed cloud of three points is saved as a PointSet holding its points. */
    @Test
    public void nonIndexedPointsSaveAsPointSet() throws Exception {
        PointArray points = new PointArray(3, GeometryArray.COORDINATES);
        points.setCoordinates(0, new Point3f[] { new Point3f(0, 0, 0), new Point3f(10, 0, 0), new Point3f(0, 10, 0) });
        File file = File.createTempFile("points", ".wrl");
        file.deleteOnExit();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // The identity Transform3D leaves the points as given, so the written text can be
            // matched against the input values.
            VRML97File.saveGeometry(points, 0, new Transform3D(), false, fos);
        }
        String text = new String(Files.readAllBytes(file.toPath()));
        assertTrue(text.contains("geometry PointSet"));
        // The third point is expected followed by a comma, as an entry of the written point list.
        assertTrue(text.contains("0.0 10.0 0.0,"));
    }

    /** After a degenerate triangle, a saved and reloaded triangle keeps its own colour. */
    @Test
    public void degenerateTriangleShiftsNoColours() throws Exception {
        IndexedTriangleArray tris = new IndexedTriangleArray(4, GeometryArray.COORDINATES | GeometryArray.COLOR_3, 9);
        Java3DUtils.setStandardPermissions(tris);
        tris.setCoordinates(0, new Point3f[] { new Point3f(0, 0, 0), new Point3f(10, 0, 0), new Point3f(10, 10, 0), new Point3f(0, 10, 0) });
        tris.setColors(0, new Color3f[] { new Color3f(1, 0, 0), new Color3f(0, 1, 0), new Color3f(0, 0, 1), new Color3f(1, 1, 1) });
        // The second triangle (0, 2, 2) repeats vertex 2 and has no area; the third triangle (0,
        // 2, 3) takes indices 6 to 8.
        tris.setCoordinateIndices(0, new int[] { 0, 1, 2, 0, 2, 2, 0, 2, 3 });
        // Each triangle gets one colour throughout: red for the first, green for the degenerate
        // one, white for the third.
        tris.setColorIndices(0, new int[] { 0, 0, 0, 1, 1, 1, 3, 3, 3 });
        File file = File.createTempFile("tris", ".wrl");
        file.deleteOnExit();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            VRML97File.saveGeometry(tris, 0, new Transform3D(), false, fos);
        }
        Shape3D shape = (Shape3D) new VRML97File().load(new FileReader(file)).getChild(0);
        IndexedGeometryArray g = (IndexedGeometryArray) shape.getGeometry();
        Color3f c = new Color3f();
        // Index 5 is the last corner of the second triangle after reloading; expecting white there
        // means the reloaded second triangle must be the original third one, coloured as it was,
        // which holds only if the degenerate triangle is not written back.
        g.getColor(g.getColorIndex(5), c);
        assertEquals(new Color3f(1, 1, 1), c);
    }
}
