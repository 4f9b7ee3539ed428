package datastructures.j3d.bsptree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.vecmath.Vector3f;

import org.junit.Test;

public class PolygonOfPointsTest {

    static PolygonOfPoints triangle() {
        return new PolygonOfPoints(new Vector3f[]{
            new Vector3f(0, 0, 0), new Vector3f(10, 0, 0), new Vector3f(0, 10, 0)});
    }

    @Test
    public void clippingKeepsThePartOutsideThePlane() {
        // x = 5 cuts off the corner at (10, 0, 0).
        assertArrayEquals(new Vector3f[]{new Vector3f(5, 0, 0), new Vector3f(10, 0, 0), new Vector3f(5, 5, 0)},
                triangle().clipSutherlandHodgman(new Plane(1, 0, 0, -5)).getVertices());
        // y = x runs through (0, 0, 0); each side keeps that vertex and the midpoint (5, 5, 0).
        assertArrayEquals(new Vector3f[]{new Vector3f(0, 0, 0), new Vector3f(10, 0, 0), new Vector3f(5, 5, 0)},
                triangle().clipSutherlandHodgman(new Plane(1, -1, 0, 0)).getVertices());
        assertArrayEquals(new Vector3f[]{new Vector3f(0, 0, 0), new Vector3f(5, 5, 0), new Vector3f(0, 10, 0)},
                triangle().clipSutherlandHodgman(new Plane(-1, 1, 0, 0)).getVertices());
    }

    /** Splitting a triangle at a point on one edge gives the two triangles either side of it. */
    @Test
    public void splittingAtAnEdgePointGivesTwoTriangles() {
        ArrayList<PolygonOfPoints> tris = triangle().split(new Vector3f(5, 0, 0));
        assertEquals(2, tris.size());
        assertArrayEquals(new Vector3f[]{new Vector3f(0, 0, 0), new Vector3f(5, 0, 0), new Vector3f(0, 10, 0)},
                tris.get(0).getVertices());
        assertArrayEquals(new Vector3f[]{new Vector3f(5, 0, 0), new Vector3f(10, 0, 0), new Vector3f(0, 10, 0)},
                tris.get(1).getVertices());
    }
}
