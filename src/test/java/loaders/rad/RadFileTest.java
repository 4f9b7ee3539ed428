/*
 * Checks two behaviours of RadFile's writers. writeMaterial, given an Appearance that has
 * transparency but no Material, must leave the output empty and publish no log record.
 * saveGeometry must apply the given Transform3D to the coordinates it writes. Log records are
 * captured by a Handler attached to the logger named after RadFile, and the handler is detached in
 * a finally block so it does not outlive the test.
 */
package loaders.rad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class RadFileTest {

    /** A transparent appearance without a Material writes nothing, as one without transparency does, and logs no error. */
    @Test
    public void transparentAppearanceWithoutMaterialWritesNothing() throws Exception {
        Appearance ap = new Appearance();
        // The appearance has a 0.5 transparency attribute and no Material, which is the
        // combination the first assertion expects to produce no output.
        ap.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.5f));
        File file = File.createTempFile("scene", ".radmtl");
        file.deleteOnExit();
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        };
        // Logger.getLogger returns the shared logger for this name, so the handler sees records
        // published on it by any class; removing it in finally keeps a failing write from leaving
        // the handler attached for later tests.
        Logger logger = Logger.getLogger(RadFile.class.getName());
        logger.addHandler(handler);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            RadFile.writeMaterial(ap, "7", 0, "scene", fos, null, null);
        } finally {
            logger.removeHandler(handler);
        }
        // An empty file together with an empty record list shows the case was skipped silently
        // rather than written or reported.
        assertEquals(0, file.length());
        assertTrue(records.isEmpty());
    }

    /** A triangle saved with its transform is written where the transform puts it. */
    @Test
    public void transformedTriangleIsWrittenMoved() throws Exception {
        TriangleArray tri = new TriangleArray(3, GeometryArray.COORDINATES);
        tri.setCoordinates(0, new Point3f[] { new Point3f(0, 0, 0), new Point3f(10, 0, 0), new Point3f(0, 10, 0) });
        Transform3D move = new Transform3D();
        move.setTranslation(new Vector3f(100, 0, 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RadFile.saveGeometry(tri, "m", "tri", move, true, out);
        // The third vertex (0, 10, 0) moved by (100, 0, 0) gives 100.0 10.0 0.0; the leading tab
        // and trailing newline also fix the line format the writer must use.
        assertTrue(out.toString().contains("\t100.0 10.0 0.0\n"));
    }
}
