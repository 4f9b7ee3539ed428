/*
 * Checks Stroke. Moving a stroke by a transform places its data centre at the move's translation
 * and keeps the points' offsets from that centre, so repeating the move changes nothing.
 * Rebuilding a stroke from a shorter point list draws only the new points.
 */
package sculpt;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class StrokeTest {

    @Test
    public void movingAStrokeTwiceKeepsItCentredOnTheNewPlace() {
        // Two points 2 mm apart, moved 5 mm along x, and moved there again.
        Stroke stroke = new Stroke();
        stroke.addDatum(new Point3f(0, 0, 0));
        stroke.addDatum(new Point3f(2, 0, 0));
        // Computes the centre, (1, 0, 0), before the first move.
        stroke.getDataCenter();
        Transform3D move = new Transform3D();
        move.setTranslation(new Vector3f(5, 0, 0));
        stroke.transform(move, new Transform3D());
        // The centre lands on the 5 mm translation itself, not at 1 + 5 = 6.
        assertEquals(new Point3f(5, 0, 0), stroke.dataCenter);
        stroke.transform(move, new Transform3D());
        // After a second identical move the points stay at the centre ± 1 mm: 4 and 6.
        assertEquals(new Point3f(4, 0, 0), stroke.data[0].coordinates);
        assertEquals(new Point3f(6, 0, 0), stroke.data[1].coordinates);
    }

    @Test
    public void rebuildingAStrokeDrawsOnlyItsNewPoints() {
        Vector<Point3f> three = new Vector<Point3f>();
        three.add(new Point3f(0, 0, 0));
        three.add(new Point3f(1, 0, 0));
        three.add(new Point3f(2, 0, 0));
        Stroke stroke = new Stroke();
        stroke.makeStrokeFromPoints(three);
        // The second build gets two points where the first got three.
        three.remove(2);
        stroke.makeStrokeFromPoints(three);
        // Only the two new points count, none left from the first build.
        assertEquals(2, stroke.dataGeometry.getValidVertexCount());
    }
}
