package seldetro.j3d.bool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;

import org.junit.Test;

public class HE_RandomAccessSetTest {

    @Test
    public void meshFromGeometryDropsItsLoneVertex() {
        // A tetrahedron plus a fifth vertex that no face uses.
        Point3f[] pts = { new Point3f(0, 0, 0), new Point3f(1, 0, 0), new Point3f(0, 1, 0),
                          new Point3f(0, 0, 1), new Point3f(5, 5, 5) };
        int[] idx = { 0, 2, 1, 0, 1, 3, 0, 3, 2, 1, 2, 3 };
        IndexedTriangleArray itris = new IndexedTriangleArray(5, IndexedTriangleArray.COORDINATES, idx.length);
        itris.setCoordinates(0, pts);
        itris.setCoordinateIndices(0, idx);
        HE_SurfaceMeshJava3D mesh = new HE_SurfaceMeshJava3D(itris);
        assertEquals(4, mesh.vertexCount());
        assertEquals(4, mesh.faceCount());
    }

    @Test
    public void removalMovesTheLastObjectIntoTheFreedSlot() {
        HE_RandomAccessSet<KeyedObject> set = new HE_RandomAccessSet<KeyedObject>();
        KeyedObject a = new KeyedObject() {}, b = new KeyedObject() {}, c = new KeyedObject() {};
        assertTrue(set.add(a));
        set.add(b);
        set.add(c);
        assertFalse(set.add(a));
        assertTrue(set.remove(a));
        assertFalse(set.remove(a));
        assertSame(c, set.get(0));
        assertSame(c, set.getByKey(c.getKey()));
        assertFalse(set.contains(a));

        Iterator<KeyedObject> iter = set.iterator();
        int seen = 0;
        while (iter.hasNext()) {
            iter.next();
            iter.remove();
            seen++;
        }
        assertEquals(2, seen);
        assertEquals(0, set.size());
    }
}
