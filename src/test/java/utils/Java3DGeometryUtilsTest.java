/*
 * Checks generateOneToOneIndexedNormalsOld on two triangles that share an edge, comparing the
 * normal stored for each corner with the face-averaged normal expected at its vertex.
 */
package utils;

import static org.junit.Assert.assertTrue;

import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class Java3DGeometryUtilsTest {

    /** Each vertex of a fold of two triangles gets the mean of the normals of the faces that share it. */
    @Test
    public void oneToOneIndexedNormalsOldAverageEveryFaceAtAVertex() {
        IndexedTriangleArray itris = new IndexedTriangleArray(4, IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS, 6);
        itris.setCoordinates(0, new Point3d[] { new Point3d(0, 0, 0), new Point3d(10, 0, 0), new Point3d(0, 10, 0), new Point3d(0, 0, 10) });
        // The faces share vertices 0 and 1: face (0,1,2) faces +z and face (1,0,3) faces +y, so
        // vertices 0 and 1 expect (0,1,1) normalised, while 2 and 3 keep their single face's
        // normal.
        int[] coordIndices = { 0, 1, 2, 1, 0, 3 };
        itris.setCoordinateIndices(0, coordIndices);
        IndexedGeometryArray result = Java3DGeometryUtils.generateOneToOneIndexedNormalsOld(itris);

        float s = (float) Math.sqrt(0.5);
        Vector3f[] expected = { new Vector3f(0, s, s), new Vector3f(0, s, s), new Vector3f(0, 0, 1), new Vector3f(0, 1, 0) };
        int[] normalIndices = new int[6];
        result.getNormalIndices(0, normalIndices);
        Vector3f normal = new Vector3f();
        for (int n = 0; n < 6; n++) {
            result.getNormal(normalIndices[n], normal);
            // Corner n is looked up by its coordinate index, because the expected normals are
            // listed per vertex, not per corner.
            assertTrue(n + ": " + normal, normal.epsilonEquals(expected[coordIndices[n]], 1e-5f));
        }
    }
}
