package shapes;

import javax.vecmath.Color3f;

/**
 * The plane of a planar section: a grey square of side size in z = 0 with normal +z, so its
 * equation is (0,0,1,0) before the transforms above it.
 */
public class Plane extends ColorPlane {

    public Plane(double size) {
        // 0.7 in every channel gives a light grey.
        super(size, new Color3f(0.7f, 0.7f, 0.7f));
    }
}
