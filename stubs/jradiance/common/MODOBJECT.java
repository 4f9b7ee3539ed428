package jradiance.common;

import java.util.HashMap;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class MODOBJECT {

    static HashMap<String, Integer> byName = new HashMap<String, Integer>();

    /** Makes the object findable by its name. */
    public static void insertobject(int obj) {
        byName.put(OBJECT.objptr(obj).oname, obj);
    }

    /** The number of the object named name, -1 for "void" or an unknown name. */
    public static int modifier(String name) {
        Integer obj = byName.get(name);
        return (obj == null) ? -1 : obj;
    }
}
