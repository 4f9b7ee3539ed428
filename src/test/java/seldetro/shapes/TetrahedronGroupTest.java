/*
 * Splits a TetrahedronGroup on theta from PI/4 to PI/2. The slice's vertex 2, moved by the slice's
 * transform, must land at the same x and z as vertex 2 of the whole shape; y is not compared.
 */
package seldetro.shapes;

import static org.junit.Assert.assertEquals;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import org.junit.Test;

public class TetrahedronGroupTest {

    @Test
    public void thetaSliceIsTurnedToItsStartAngle() {
        TetrahedronGroup whole = new TetrahedronGroup(10, 10, 10, Math.PI / 2, "whole");
        PrimitiveGroup slice = whole.split("theta", Math.PI / 4, Math.PI / 2, "slice");
        Transform3D xform = new Transform3D();
        slice.getTransform(xform);
        Point3d end = slice.generateVertices()[2];
        xform.transform(end);
        Point3d expected = whole.generateVertices()[2];
        assertEquals(expected.x, end.x, 1e-9);
        assertEquals(expected.z, end.z, 1e-9);
    }
}
