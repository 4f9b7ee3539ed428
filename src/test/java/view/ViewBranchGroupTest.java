/*
 * Checks that a camera, once attached to a Locale and so made live, reports the viewing direction
 * it was given.
 */
package view;

import static org.junit.Assert.assertTrue;

import javax.media.j3d.Locale;
import javax.media.j3d.Transform3D;
import javax.media.j3d.VirtualUniverse;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class ViewBranchGroupTest {

    /** A live camera set to look along x reports that direction. */
    @Test
    public void viewingDirectionFollowsTheCamera() {
        ViewBranchGroup camera = new ViewBranchGroup();
        camera.setViewingDirection(new Vector3f(1, 0, 0));
        new Locale(new VirtualUniverse()).addBranchGraph(camera);
        Vector3f direction = camera.getViewingDirection();
        // The tolerance allows float rounding, and the message shows the actual vector if the
        // check fails.
        assertTrue(direction.toString(), direction.epsilonEquals(new Vector3f(1, 0, 0), 1e-6f));
    }
}
