package collision.rapid;

import datastructures.j3d.surface.DynamicShape3D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * Part of a small working replacement for the RAPID collision-detection library: the
 * collisions of one shape with the shapes it was tested against.
 */
public class RAPIDCollisionInfo {

    /** the shapes hit, each with its contacts (null when only the first contact was sought) */
    public Map<DynamicShape3D, ArrayList<RAPIDCollisionPair>> collisionMap =
            new HashMap<DynamicShape3D, ArrayList<RAPIDCollisionPair>>();
    public int numCollisionTests = 0;
    public int numCollisions = 0;
}
