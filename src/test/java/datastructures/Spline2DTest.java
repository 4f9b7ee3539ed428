/*
 * Checks that rotating a Spline2D by a quarter turn rotates each of its listed points, compared
 * with copies taken before the rotation.
 */
package datastructures;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import org.junit.Test;

public class Spline2DTest {

    @Test
    public void rotatedSplineIsTheRotatedCurve() {
        // two sections joined at (40, 0) mm
        Spline2D s = new Spline2D();
        s.addPointHandlePair(new Point2d(0, 0), new Vector2d(10, 10));
        s.addPointHandlePair(new Point2d(40, 0), new Vector2d(10, 10));
        s.addPointHandlePair(new Point2d(80, 20), new Vector2d(0, 10));
        ArrayList<Point2d> before = new ArrayList<Point2d>();
        // Copies are kept so the comparison does not depend on whether rotate changes the listed
        // points in place.
        for (Object p : s.getPoints())
            before.add(new Point2d((Point2d) p));

        s.rotate(Math.PI / 2);   // (x, y) -> (-y, x)
        // Rotating must not change how many points the spline lists.
        assertEquals(before.size(), s.getPoints().size());
        for (int i = 0; i < before.size(); i++) {
            Point2d p = (Point2d) s.getPoints().get(i);
            assertEquals(-before.get(i).y, p.x, 1e-6);
            assertEquals(before.get(i).x, p.y, 1e-6);
        }
    }
}
