/*
 * Feeds small PLY files to PLYFileReader.PLYReadScene and reads back the first child Shape3D's
 * geometry. The files are an ASCII triangle whose vertices carry a confidence value before their
 * colours, and big-endian binary triangles using unsigned 16-bit and 64-bit float types. A helper
 * builds the binary files from a header, raw coordinate bytes and one face. The last test calls
 * PLYParser's private body pass through reflection on a hand-built element and tokenizer.
 */
package loaders.ply;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.Method;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import org.junit.Test;

public class PLYFileReaderTest {

    /** A scan triangle (mm) whose vertices carry a confidence value before their colour. */
    static final String PLY = "ply\nformat ascii 1.0\nelement vertex 3\nproperty float x\nproperty float y\n"
            + "property float z\nproperty float confidence\nproperty uchar red\nproperty uchar green\n"
            + "property uchar blue\nelement face 1\nproperty list uchar int vertex_indices\nend_header\n"
            + "0 0 0 0.9 255 0 0\n10 0 0 0.8 0 255 0\n0 10 0 0.7 0 0 255\n3 0 1 2\n";

    @Test
    public void propertyBeforeTheColoursIsSkipped() throws Exception {
        // With the confidence value skipped, colour bytes 255 0 0 at vertex 0 become (1, 0, 0) and
        // 0 0 255 at vertex 2 become (0, 0, 1), scaled so that 255 reads as 1.
        Shape3D shape = (Shape3D) PLYFileReader.PLYReadScene(new ByteArrayInputStream(PLY.getBytes("US-ASCII"))).getChild(0);
        GeometryArray g = (GeometryArray) shape.getGeometry();
        Color3f c = new Color3f();
        g.getColor(0, c);
        assertEquals(new Color3f(1, 0, 0), c);
        g.getColor(2, c);
        assertEquals(new Color3f(0, 0, 1), c);
    }

    /** A binary scan triangle whose coordinates are unsigned 16-bit millimetres above 32767, typed both ways. */
    @Test
    public void unsignedShortsAreReadUnsigned() throws Exception {
        ByteArrayOutputStream coordinates = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(coordinates);
        // Every value is above 32767, so writeShort sets its top bit. Read as signed, 40000 would
        // come back as 40000 - 65536 = -25536.
        int[] coords = { 40000, 35000, 0, 40010, 35000, 0, 40000, 35010, 0 };
        for (int c : coords)
            out.writeShort(c);
        // x and z are typed ushort and y uint16, so both spellings are read. The second vertex is
        // (40010, 35000, 0).
        assertEquals(new Point3f(40010, 35000, 0),
                secondVertexOfBinaryTriangle("property ushort x\nproperty uint16 y\nproperty ushort z\n", coordinates.toByteArray()));
    }

    /** A binary scan triangle whose coordinates are 64-bit floats typed by their sized name. */
    @Test
    public void float64IsReadAsDouble() throws Exception {
        ByteArrayOutputStream coordinates = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(coordinates);
        // writeDouble writes eight big-endian bytes per value. Every value is exact in float, so
        // the Point3f comparison needs no tolerance.
        double[] coords = { 12.5, 40.25, 3, 22.5, 40.25, 3, 12.5, 50.25, 3 };
        for (double c : coords)
            out.writeDouble(c);
        assertEquals(new Point3f(22.5f, 40.25f, 3),
                secondVertexOfBinaryTriangle("property float64 x\nproperty float64 y\nproperty float64 z\n", coordinates.toByteArray()));
    }

    /** Reads a big-endian binary triangle with the given vertex properties and vertex bytes; returns its second vertex. */
    static Point3f secondVertexOfBinaryTriangle(String vertexProperties, byte[] coordinates) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The header declares three vertices and one face list with a uchar count and int indices.
        // The raw vertex bytes follow directly after the newline that ends end_header.
        bytes.write(("ply\nformat binary_big_endian 1.0\nelement vertex 3\n" + vertexProperties
                + "element face 1\nproperty list uchar int vertex_indices\nend_header\n").getBytes("US-ASCII"));
        bytes.write(coordinates);
        DataOutputStream out = new DataOutputStream(bytes);
        // The face record is the count byte 3, then indices 0, 1 and 2 as four-byte big-endian
        // ints, matching the declared uchar int list.
        out.writeByte(3);
        for (int i = 0; i < 3; i++)
            out.writeInt(i);
        Shape3D shape = (Shape3D) PLYFileReader.PLYReadScene(new ByteArrayInputStream(bytes.toByteArray())).getChild(0);
        Point3f p = new Point3f();
        ((GeometryArray) shape.getGeometry()).getCoordinate(1, p);
        return p;
    }

    /** The tokenizer body pass of a PLY triangle ends at the end of the file. */
    @Test
    public void bodyEndsAtTheEndOfTheFile() throws Exception {
        // A vertex element of three float properties, x, y and z, is built by hand with a matching
        // property count and added to the parser's element list.
        PLYParser parser = new PLYBinaryParser();
        PLYParser.PLYElement vertex = parser.new PLYElement();
        vertex.setNumberOfElements(3);
        for (String axis : new String[] { "x", "y", "z" }) {
            PLYParser.PLYProperty p = parser.new PLYProperty();
            p.setPropertyType("float");
            p.setPropertyName(axis);
            vertex.addProperty(p);
        }
        vertex.setNumberOfProperties(3);
        parser.plyElementList.add(vertex);
        // Three lines of three numbers and nothing after them, so the body ends at the end of the
        // stream.
        BufferedReader reader = new BufferedReader(new StringReader("0 0 0\n10 0 0\n0 10 0\n"));
        parser.configureTokenizer(reader);
        // The tokenizer is set to parse numbers, treat a space as whitespace and return each end
        // of line as a token.
        parser.itsTokenizer.parseNumbers();
        parser.itsTokenizer.whitespaceChars(' ', ' ');
        parser.itsTokenizer.eolIsSignificant(true);
        // parseBody is private, so it is fetched by reflection and made accessible. invoke boxes
        // its boolean result, which is expected to be TRUE.
        Method parseBody = PLYParser.class.getDeclaredMethod("parseBody", BufferedReader.class);
        parseBody.setAccessible(true);
        assertEquals(Boolean.TRUE, parseBody.invoke(parser, reader));
    }
}
