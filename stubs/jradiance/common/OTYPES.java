package jradiance.common;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class OTYPES {

    /** an object type's handler */
    public static abstract class OFUNC {
    }

    public static class FUN {
        public String funame;
        public OFUNC ofunc;
    }

    /** the default handler while the octree is made */
    public static class o_default extends OFUNC {
    }

    /** the object types known; "polygon" is type 0 */
    static final String[] TYPES = { "polygon", "source", "sphere", "light", "glow", "plastic", "glass",
            "colorpict", "mesh" };

    public static FUN[] ofun;

    /** Sets every type's handler to def. */
    public static void ot_initotypes(OFUNC def) {
        ofun = new FUN[TYPES.length];
        for (int i = 0; i < TYPES.length; i++) {
            ofun[i] = new FUN();
            ofun[i].funame = TYPES[i];
            ofun[i].ofunc = def;
        }
    }

    /** No octree is made, so no type gets a handler of its own. */
    public static void initotypes_octree() {
    }

    /** The number of type name, -1 if unknown. */
    public static int otype(String name) {
        for (int i = 0; i < ofun.length; i++) {
            if (ofun[i].funame.equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
