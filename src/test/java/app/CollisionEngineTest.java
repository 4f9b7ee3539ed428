/*
 * Builds two small Java 3D scenes of triangle meshes and checks the contacts that
 * CollisionEngine.collide reports, both when every contact is gathered and when only the first is
 * wanted. shape() makes a mesh and scene() joins two of them under one live root, with the second
 * mesh moved by a TransformGroup. The returned array is indexed by the tests as engine, first
 * group, shape a and shape b. The last test drives collision detection through the main window
 * that MenuActionsTest shares: it moves a dataset and reads what is printed to the console.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import collision.rapid.RAPIDCollisionInfo;

import datastructures.j3d.surface.DynamicShape3D;
import datastructures.listenable.ListenableTransformGroup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Map;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.VirtualUniverse;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class CollisionEngineTest {

    static DynamicShape3D shape(float[][] pts, int[] indices) {
        // The array holds pts.length vertices and indices.length indices, so the index count must
        // be a multiple of three.
        IndexedTriangleArray itris = new IndexedTriangleArray(pts.length, IndexedTriangleArray.COORDINATES, indices.length);
        for (int i = 0; i < pts.length; i++) {
            itris.setCoordinate(i, new Point3f(pts[i]));
        }
        itris.setCoordinateIndices(0, indices);
        DynamicShape3D s = new DynamicShape3D(itris);
        // Reading the local-to-vworld transform of a live node without this capability throws
        // CapabilityNotSetException, and the shapes go live in scene().
        s.setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
        return s;
    }

    /** A: the square [0,2]^2 at z=0, face 0 below its diagonal, face 1 above; B: a vertical
     *  triangle at x=10.5 that pierces face 1 of A once moved by dx = -10. */
    static Object[] scene(double dx) {
        // Face 0 is (0,0),(2,0),(2,2), where y < x. Face 1 is (0,0),(2,2),(0,2), where y > x.
        DynamicShape3D a = shape(new float[][] { { 0, 0, 0 }, { 2, 0, 0 }, { 2, 2, 0 }, { 0, 2, 0 } },
                new int[] { 0, 1, 2, 0, 2, 3 });
        // With dx = -10 the triangle sits at x = 0.5 and spans z from -1 to 1. It crosses z = 0
        // between y = 1.35 and y = 1.65, and that segment has y > x, so it lies in face 1 only.
        DynamicShape3D b = shape(new float[][] { { 10.5f, 1.2f, -1 }, { 10.5f, 1.8f, -1 }, { 10.5f, 1.5f, 1 } },
                new int[] { 0, 1, 2 });
        BranchGroup objRoot = new BranchGroup();
        BranchGroup bgA = new BranchGroup(), bgB = new BranchGroup();
        bgA.addChild(a);
        Transform3D t = new Transform3D();
        // Only B is translated, so the engine has to apply world transforms before it can find any
        // contact.
        t.setTranslation(new Vector3d(dx, 0, 0));
        TransformGroup tg = new TransformGroup(t);
        tg.addChild(b);
        bgB.addChild(tg);
        objRoot.addChild(bgA);
        objRoot.addChild(bgB);
        // Attaching the root to a Locale makes the graph live, which local-to-vworld transforms
        // require.
        new Locale(new VirtualUniverse()).addBranchGraph(objRoot);
        // The tests rely on this order: s[0] engine, s[1] A's group, s[2] shape a, s[3] shape b.
        return new Object[] { new CollisionEngine(objRoot, new Group[] { bgA, bgB }), bgA, a, b };
    }

    @Test
    public void splitWithPlaneCollisionFindsThePiercedFace() {
        Object[] s = scene(-10);
        // as RenderFrame's "Split with Plane" calls it: all contacts of the first dataset
        ArrayList<Map<DynamicShape3D, RAPIDCollisionInfo>> infos =
                ((CollisionEngine) s[0]).collide(new Group[] { (Group) s[1] }, true);
        // One map per group passed in. Here one group was passed, so the list has one map.
        assertEquals(1, infos.size());
        RAPIDCollisionInfo ci = infos.get(0).get(s[3]);
        assertEquals(1, ci.numCollisions);
        assertEquals(1, ci.collisionMap.get(s[2]).size());
        // The pair reads as face 1 of a against face 0 of b, which is b's only triangle.
        assertArrayEquals(new int[] { 1, 0 }, ci.collisionMap.get(s[2]).get(0).getCollisionIds());
    }

    @Test
    public void firstContactModeMarksTheTargetOnly() {
        Object[] s = scene(-10);
        RAPIDCollisionInfo ci = ((CollisionEngine) s[0]).collide(new Group[] { (Group) s[1] }, false).get(0).get(s[3]);
        assertEquals(1, ci.numCollisions);
        assertTrue(ci.collisionMap.containsKey(s[2]));
        // In first-contact mode the key alone marks the target; no face list is stored.
        assertNull(ci.collisionMap.get(s[2]));
    }

    @Test
    public void shapesApartDoNotCollide() {
        // With dx = 0, B stays at x = 10.5, which is 8.5 units past A's edge at x = 2.
        Object[] s = scene(0);
        for (boolean all : new boolean[] { true, false }) {
            RAPIDCollisionInfo ci = ((CollisionEngine) s[0]).collide(new Group[] { (Group) s[1] }, all).get(0).get(s[3]);
            assertEquals(0, ci.numCollisions);
            // Either null or an empty list passes, because the two modes may store either for a
            // missed target.
            assertTrue(ci.collisionMap.get(s[2]) == null || ci.collisionMap.get(s[2]).isEmpty());
        }
    }

    /** The console output of moving the dataset's transform group to x, as a mouse drag sets it. */
    static String move(int dataset, double x) {
        // The transform is a pure translation, so it replaces any earlier rotation as well.
        Transform3D t = new Transform3D();
        t.setTranslation(new Vector3d(x, 0, 0));
        PrintStream out = System.out;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        // Autoflush is on so that every println reaches the buffer before it is read.
        System.setOut(new PrintStream(report, true));
        try {
            ((ListenableTransformGroup) MenuActionsTest.rf.canvas.searchTree(dataset).getParent()).quietSetTransform(t);
        } finally {
            // Restoring in finally keeps a failing call from leaving the console captured for
            // later tests.
            System.setOut(out);
        }
        return report.toString();
    }

    @Test
    public void collisionDetectionReportsABallMovedIntoAnother() {
        // openWindow creates a fresh RenderFrame and stores it in MenuActionsTest.rf, which add()
        // and move() then use.
        MenuActionsTest.openWindow();
        // Both spheres have radius 1. With a at the origin, b's centre at x = 3 is farther than
        // the sum of radii (2), while x = 1.5 overlaps.
        int a = MenuActionsTest.add(MenuActionsTest.sphere(1, 12, 6));
        int b = MenuActionsTest.add(MenuActionsTest.sphere(1, 12, 6));
        // as Options > Collision Detection On/Off turns it on
        MenuActionsTest.rf.canvas.setCollisionAttributes(true, new int[] { a, b });

        String apart = move(b, 3);
        // The captured text is passed as the failure message, so a failing run shows the full
        // report.
        assertTrue(apart, apart.contains("Num contact pairs: 0"));
        assertFalse(apart, apart.contains("intersect."));

        String into = move(b, 1.5);
        assertTrue(into, into.contains("intersect."));
        assertTrue(into, into.contains("Num contact pairs: 1"));
    }
}
