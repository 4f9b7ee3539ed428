package collision.rapid;

import static org.junit.Assert.assertEquals;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class RAPIDTest {

    static RAPIDModel model(double[]... tris) {
        RAPIDModel m = new RAPIDModel();
        m.BeginModel();
        for (int i = 0; i < tris.length; i++) {
            double[] t = tris[i];
            m.AddTri(new Vector3d(t[0], t[1], t[2]), new Vector3d(t[3], t[4], t[5]), new Vector3d(t[6], t[7], t[8]), i);
        }
        m.EndModel();
        return m;
    }

    static int contacts(RAPIDModel m1, Transform3D t2, RAPIDModel m2, int flag) {
        RAPID r = new RAPID();
        r.RAPID_Collide(new Transform3D(), m1, t2, m2, flag);
        assertEquals(r.RAPID_num_contacts, r.getCollisions().length);
        return r.getNumCollisions();
    }

    static final RAPIDModel A = model(new double[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 });

    @Test
    public void exactTriangleTestBeyondOverlappingBoxes() {
        Transform3D id = new Transform3D();
        // crossing the plane of A outside it, boxes overlapping
        assertEquals(0, contacts(A, id, model(new double[] { 0.8, 0.8, -1, 0.9, 0.9, -1, 1, 1, 1 }), 1));
        // coplanar, apart and overlapping
        assertEquals(0, contacts(A, id, model(new double[] { 0.6, 0.6, 0, 1, 0.6, 0, 0.6, 1, 0 }), 1));
        assertEquals(1, contacts(A, id, model(new double[] { 0.2, 0.2, 0, 2, 0.2, 0, 0.2, 2, 0 }), 1));
        // touching at a vertex
        assertEquals(1, contacts(A, id, model(new double[] { 1, 0, 0, 2, 0, 0, 2, 1, 0 }), 1));
    }

    @Test
    public void secondModelIsPlacedByItsRotation() {
        // horizontal at z=-0.2; turned 90 degrees about x it stands in the plane y=0.2 and pierces A
        RAPIDModel b = model(new double[] { 0.1, -1, -0.2, 0.3, -1, -0.2, 0.2, 1, -0.2 });
        assertEquals(0, contacts(A, new Transform3D(), b, 1));
        Transform3D rot = new Transform3D();
        rot.rotX(Math.PI / 2);
        assertEquals(1, contacts(A, rot, b, 1));
        rot.rotX(-Math.PI / 2);
        assertEquals(0, contacts(A, rot, b, 1));
    }

    @Test
    public void firstContactStopsTheSearch() {
        // a fan of 8 faces around the origin, all pierced by a vertical triangle through it
        double[][] fan = new double[8][];
        for (int i = 0; i < 8; i++) {
            double a0 = i * Math.PI / 4, a1 = (i + 1) * Math.PI / 4;
            fan[i] = new double[] { 0, 0, 0, Math.cos(a0), Math.sin(a0), 0, Math.cos(a1), Math.sin(a1), 0 };
        }
        RAPIDModel m = model(fan);
        RAPIDModel pin = model(new double[] { -0.1, 0, -1, 0.1, 0, -1, 0, 0, 1 });
        assertEquals(8, contacts(m, new Transform3D(), pin, 1));
        assertEquals(1, contacts(m, new Transform3D(), pin, 2));
    }
}
