/*
 * Loads the Demo.psm script through Grammar, runs it, and exports the root primitive tree to an
 * OBJ file with FileExportor. It then parses the file back and runs a union-find over the faces,
 * so each connected component of vertices stands for one shape. Only components of 16 * 7 + 2
 * vertices are treated as spheres, and exactly two of them must have every vertex at one radius
 * from the midpoint of their poles. The root is fetched before run is called and exported after
 * it.
 */
package seldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import seldetro.lang.Grammar;
import seldetro.shapes.PrimitiveGroup;

public class FileExportorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Follows parent links up to the root of i's set; with no path compression, each call walks
     * the whole chain.
     */
    private static int find(int[] parent, int i) {
        while (parent[i] != i) i = parent[i];
        return i;
    }

    /** Export OBJ file after Load PM Script of Demo.psm: each sphere's vertices lie on its radius. */
    @Test
    public void demoExportWritesSpheresOnTheirRadius() throws Exception {
        Grammar g = Grammar.load(new File("examples/psm/Demo.psm").getAbsolutePath(),
                new PrintWriter(new StringWriter(), true));
        PrimitiveGroup root = g.getRootPrimitive();
        g.run(null, new PrintWriter(new StringWriter(), true));
        File obj = tmp.newFile("Demo.obj");
        new FileExportor().exportGroupAndAllChildren(root, obj.getPath());

        List<Point3d> v = new ArrayList<Point3d>();
        List<int[]> f = new ArrayList<int[]>();
        for (String line : Files.readAllLines(obj.toPath())) {
            String[] w = line.split(" ");
            // Splits on single spaces and keeps only "v" and "f" lines; face indices in OBJ start
            // at 1, so each is shifted down by one to index into v.
            if (w[0].equals("v"))
                v.add(new Point3d(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])));
            else if (w[0].equals("f"))
                f.add(new int[] {Integer.parseInt(w[1]) - 1, Integer.parseInt(w[2]) - 1, Integer.parseInt(w[3]) - 1});
        }
        // Each shape is one connected mesh: group the vertices by the faces that join them.
        int[] parent = new int[v.size()];
        for (int i = 0; i < parent.length; i++) parent[i] = i;
        for (int[] t : f)
            for (int k = 1; k < 3; k++) parent[find(parent, t[k])] = find(parent, t[0]);
        int spheres = 0;
        // Each index c is tried as a root; for a non-root c no vertex maps to it, so the empty
        // part fails the size check and is skipped.
        for (int c = 0; c < parent.length; c++) {
            List<Point3d> part = new ArrayList<Point3d>();
            for (int i = 0; i < parent.length; i++)
                if (find(parent, i) == c) part.add(v.get(i));
            // 16 * 7 + 2 = 114 vertices; components of any other size, such as those of the other
            // shapes, are ignored.
            if (part.size() != 16 * 7 + 2) continue;
            spheres++;
            // The two poles come last; the centre is midway between them.
            Point3d centre = new Point3d();
            // Interpolating at 0.5 puts the centre at the midpoint of the two poles, and the
            // radius is then the distance from the centre to one pole.
            centre.interpolate(part.get(part.size() - 2), part.get(part.size() - 1), 0.5);
            double r = centre.distance(part.get(part.size() - 2));
            // A radius near zero would mean the poles coincide, so every distance would match it
            // without testing a real sphere.
            assertTrue(r > 0.1);
            for (Point3d p : part) assertEquals(r, centre.distance(p), 1e-9);
        }
        // The exported Demo model must contain exactly two components of sphere size.
        assertEquals(2, spheres);
    }
}
