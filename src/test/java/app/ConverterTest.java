/*
 * Writes a small ASCII PLY pyramid into a temporary folder and has Converter write it out in each
 * output format. It then reopens the results with RenderFrame.readInputStream and compares the
 * summed vertex and triangle counts. A second test starts Converter's main in a separate JVM with
 * scale and format options and reads the ASCII STL it writes. The TemporaryFolder rule gives each
 * test a fresh directory and removes it afterwards.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Shape3D;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A square pyramid: 5 vertices, a quad base (2 triangles) and 4 sides. */
    static final String PLY = "ply\nformat ascii 1.0\nelement vertex 5\nproperty float x\nproperty float y\n"
            + "property float z\nelement face 5\nproperty list uchar int vertex_indices\nend_header\n"
            + "0 0 0\n2 0 0\n2 2 0\n0 2 0\n1 1 1.5\n4 3 2 1 0\n3 0 1 4\n3 1 2 4\n3 2 3 4\n3 3 0 4\n";

    /** Opens a file as RenderFrame does and sums {vertices, triangles} over its shapes. */
    static int[] reopen(File f) throws Exception {
        // Only the first group of the returned array is counted.
        BranchGroup bg = RenderFrame.readInputStream(new FileInputStream(f), f.toURI().toURL().toString(), f.getPath(), 0, true)[0];
        int[] counts = new int[2];
        // Every child is cast to Shape3D with indexed geometry; any other kind of child ends the
        // test with ClassCastException.
        for (Enumeration e = bg.getAllChildren(); e.hasMoreElements();) {
            IndexedGeometryArray g = (IndexedGeometryArray) ((Shape3D) e.nextElement()).getGeometry();
            counts[0] += g.getVertexCount();
            // The pyramid's quad base splits into 2 triangles and its 4 sides stay triangles, so
            // 18 valid indices give 6 triangles.
            counts[1] += g.getValidIndexCount() / 3;
        }
        return counts;
    }

    @Test
    public void convertsPlyToEachFormatAndReopensWithSameCounts() throws Exception {
        File ply = tmp.newFile("pyramid.ply");
        Files.write(ply.toPath(), PLY.getBytes());
        // The input is checked first, so a later mismatch points at the conversion rather than the
        // reader.
        assertArrayEquals(new int[] { 5, 6 }, reopen(ply));

        String[] ext = { "obj", "wrl", "stl", "dxf", "ply" };
        // ext and format are parallel arrays: entry i of one names the file extension for entry i
        // of the other.
        int[] format = { Converter.OBJ, Converter.WRL, Converter.STL, Converter.DXF, Converter.PLY };
        for (int i = 0; i < ext.length; i++) {
            File out = new File(tmp.getRoot(), "out." + ext[i]);
            // A fresh converter per format keeps the output format set in one round out of the
            // next.
            Converter cv = new Converter();
            cv.setOutputFormat(format[i]);
            cv.convertMeshFromURL(ply.toURI().toURL(), out.getPath());
            assertTrue(ext[i], out.length() > 0);
            // DXF output is only checked for being non-empty; it is not reopened.
            if (!ext[i].equals("dxf"))
                assertArrayEquals(ext[i], new int[] { 5, 6 }, reopen(out));
        }
    }

    /** app.Converter started as the README starts it: -s 2 -f stl writes the model scaled by 2 as ASCII STL. */
    @Test
    public void scaleOptionWritesTheModelScaledAsAsciiStl() throws Exception {
        File ply = tmp.newFile("pyramid.ply");
        Files.write(ply.toPath(), PLY.getBytes());
        File out = new File(tmp.getRoot(), "big.stl");
        // The child JVM reuses this JVM's java.home, class path and native library path so that it
        // loads the same classes and Java 3D natives. Its output is discarded with stderr merged
        // in, so a full pipe cannot stall it.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), "app.Converter",
                "-s", "2", "-f", "stl", "-i", ply.getPath(), "-o", out.getPath()).redirectErrorStream(true)
                .redirectOutput(Redirect.DISCARD).start();
        // Exit status 0 is required before the file is read.
        assertEquals(0, p.waitFor());

        String text = new String(Files.readAllBytes(out.toPath()), "US-ASCII");
        assertTrue(text.startsWith("solid"));
        // The apex (1, 1, 1.5) scaled by 2 is printed as "2.0 2.0 3.0".
        assertTrue(text.contains("vertex 2.0 2.0 3.0"));
        // Scaling must not change the counts: still 5 vertices and 6 triangles.
        assertArrayEquals(new int[] { 5, 6 }, reopen(out));
    }
}
