/*
 * Feeds the text of a point file through RenderFrame.readInputStream, as when a file is opened,
 * and checks that it becomes a point set with one normal per point.
 */
package loaders;

import static org.junit.Assert.assertEquals;

import app.Renderer;
import app.RenderFrame;

import java.io.ByteArrayInputStream;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class MatrixStreamTest {

    @Test
    public void pointFileOpensAsPointSetWithNormals() {
        // A header line, the count 3, three lines starting with % that the asserts below read as
        // normals, then three coordinate lines.
        String pt = "# ShaRP Point File ver. 1.0\n3\n%0 0 1\n%0 1 0\n%1 0 0\n1 2 3\n4 5 6\n7 8 9\n";
        BranchGroup[] groups = RenderFrame.readInputStream(new ByteArrayInputStream(pt.getBytes()),
                "file:/data/scan.pt", "scan.pt", 0, true);
        // The geometry of the first shape that Renderer.saveGroup collects from the first returned
        // group.
        GeometryArray points = (GeometryArray) Renderer.saveGroup(groups[0]).get(0).getGeometry();
        assertEquals(3, points.getVertexCount());
        Point3f p = new Point3f();
        points.getCoordinate(2, p);
        assertEquals(new Point3f(7, 8, 9), p);
        Vector3f n = new Vector3f();
        points.getNormal(1, n);
        // Normal 1 comes from the second % line, while coordinate 2 comes from the third plain
        // line.
        assertEquals(new Vector3f(0, 1, 0), n);
    }
}
