package jradiance.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/*
 * Stand-in for the Java port of a ray-tracing renderer (not available from any registry):
 * keeps the scene that utils.JRadiance hands it; no ray tracing is done.
 */
public class OBJECT {

    public static class FUNARGS {
        public String[] sarg;
        public short nsargs;
        public short nfargs;
        public double[] farg;
    }

    public static class OBJREC {
        /** the modifier's object number, -1 for void */
        public int omod = -1;
        public short otype;
        public String oname;
        public FUNARGS oargs = new FUNARGS();
        public Object os;
    }

    public static int nobjects = 0;

    static ArrayList<OBJREC> objblock = new ArrayList<OBJREC>();

    public static OBJREC objptr(int obj) {
        return objblock.get(obj);
    }

    /** Appends an empty object; returns its number. */
    public static int newobject() {
        OBJREC o = new OBJREC();
        if (nobjects < objblock.size()) {
            objblock.set(nobjects, o);
        } else {
            objblock.add(o);
        }
        return nobjects++;
    }

    /**
     * Reads scene objects, each "modifier type name", then the string arguments, the integer
     * arguments and the real arguments, each list led by its count ('#' starts a comment).
     */
    public static void readStream(String inpspec, InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        ArrayList<String> words = new ArrayList<String>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.replaceAll("#.*", "").trim();
            if (line.length() > 0) {
                words.addAll(Arrays.asList(line.split("\\s+")));
            }
        }
        Iterator<String> w = words.iterator();
        while (w.hasNext()) {
            String mod = w.next();
            int obj = newobject();
            OBJREC o = objptr(obj);
            o.omod = MODOBJECT.modifier(mod);
            o.otype = (short) OTYPES.otype(w.next());
            o.oname = w.next();
            o.oargs.nsargs = Short.parseShort(w.next());
            o.oargs.sarg = new String[o.oargs.nsargs];
            for (int i = 0; i < o.oargs.nsargs; i++) {
                o.oargs.sarg[i] = w.next();
            }
            for (int i = Integer.parseInt(w.next()); i > 0; i--) {
                w.next();
            }
            o.oargs.nfargs = Short.parseShort(w.next());
            o.oargs.farg = new double[o.oargs.nfargs];
            for (int i = 0; i < o.oargs.nfargs; i++) {
                o.oargs.farg[i] = Double.parseDouble(w.next());
            }
            MODOBJECT.insertobject(obj);
        }
    }
}
