package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.media.j3d.Shape3D;
import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import loaders.obj.ObjectFile;

public class HuginUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A flat grid OBJ over one 400x320 picture, x0 to x0+4 wide, one vt per v. */
    private static void writeScan(File dir, String name, String png, double x0) throws Exception {
        PrintWriter obj = new PrintWriter(new File(dir, name + ".obj"));
        obj.println("usemtl m_" + name);
        obj.println("mtllib ./" + name + ".mtl");
        // 50 steps of 0.08 span 4 across and 40 steps span 3.2 down, matching 400x320 pixels at
        // 100 per unit.
        int nx = 51, ny = 41;
        for (int j = 0; j < ny; j++)
            for (int i = 0; i < nx; i++)
                obj.println("v " + (x0 + i * 0.08) + " " + (3.2 - j * 0.08) + " 0");
        for (int j = 0; j < ny; j++)
            for (int i = 0; i < nx; i++)
                obj.println("vt " + i / 50.0 + " " + (1 - j / 40.0));
        for (int j = 0; j < ny - 1; j++)
            for (int i = 0; i < nx - 1; i++) {
                // OBJ indices start at 1. a and b are neighbours in one row; d and e lie below
                // them.
                int a = j * nx + i + 1, b = a + 1, d = a + nx, e = d + 1;
                obj.println("f " + a + "/" + a + " " + d + "/" + d + " " + b + "/" + b);
                obj.println("f " + b + "/" + b + " " + d + "/" + d + " " + e + "/" + e);
            }
        obj.close();
        PrintWriter mtl = new PrintWriter(new File(dir, name + ".mtl"));
        mtl.println("newmtl m_" + name);
        mtl.println("map_kd " + png);
        mtl.close();
    }

    /** Random coloured discs on a 640x320 picture, the scene the scans' textures are cut from. */
    private static BufferedImage picture() {
        BufferedImage picture = new BufferedImage(640, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        // The fixed seed makes every call return the same picture, which the stitching test relies
        // on when it calls picture() again.
        Random random = new Random(7);
        for (int i = 0; i < 600; i++) {
            g.setColor(new Color(random.nextInt(0xffffff)));
            g.fillOval(random.nextInt(640) - 20, random.nextInt(320) - 20, 5 + random.nextInt(40), 5 + random.nextInt(40));
        }
        return picture;
    }

    /** A new folder of two overlapping scans of picture(), 400x320 pixels each, 240 apart. */
    private File scans(String folder) throws Exception {
        BufferedImage picture = picture();
        File dir = tmp.newFolder(folder);
        // The second scan starts 240 pixels in and its mesh at x0 2.4 = 240 / 100, so the scans
        // share pixels 240 to 400.
        ImageIO.write(picture.getSubimage(0, 0, 400, 320), "png", new File(dir, "scanner-data_1.png"));
        ImageIO.write(picture.getSubimage(240, 0, 400, 320), "png", new File(dir, "scanner-data_2.png"));
        writeScan(dir, "scan1", "scanner-data_1.png", 0);
        writeScan(dir, "scan2", "scanner-data_2.png", 2.4);
        return dir;
    }

    /** Runs main's class on dir as the README starts it, with stubs/bin on its PATH; returns its output. */
    private String run(String main, File dir) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "-Djava.library.path=/usr/lib/jni",
                "-cp", System.getProperty("java.class.path"), main, dir.getPath() + "/");
        // Putting stubs/bin first means its tools are found before any installed ones.
        pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + ":" + System.getenv("PATH"));
        File out = tmp.newFile();
        // Output goes to a file, not a pipe, so the child never blocks on an unread pipe.
        pb.redirectErrorStream(true).redirectOutput(out);
        Process p = pb.start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String log = new String(Files.readAllBytes(out.toPath()));
        assertEquals(log, 0, p.exitValue());
        return log;
    }

    /** utils.HuginUtils started as the README starts it, with stubs/bin on its PATH. */
    @Test
    public void stitchesTwoOverlappingScanTextures() throws Exception {
        BufferedImage picture = picture();
        File dir = scans("scan");

        String log = run("utils.HuginUtils", dir);

        // The panorama holds both pictures, so it is wider than either.
        BufferedImage stitched = ImageIO.read(new File(dir, "merged_texture_scan.jpg"));
        // Each scan is 400 wide, so anything over 450 holds parts of both.
        assertTrue(log, stitched.getWidth() > 450);
        // The merged mesh's texture coordinates now point into the panorama; 0.5 0.5 marks a miss.
        List<String> lines = Files.readAllLines(new File(dir, "new_merged_scan_data_scan.obj").toPath());
        List<double[]> v = new ArrayList<>(), vts = new ArrayList<>();
        int missed = 0;
        for (String line : lines) {
            String[] s = line.split(" ");
            if (line.startsWith("v ")) v.add(new double[] {Double.parseDouble(s[1]), Double.parseDouble(s[2])});
            if (line.startsWith("vt ")) vts.add(new double[] {Double.parseDouble(s[1]), Double.parseDouble(s[2])});
            if (line.equals("vt 0.5 0.5")) missed++;
        }
        int vt = vts.size(), w = stitched.getWidth(), h = stitched.getHeight();
        assertTrue(vt > 0);
        // Fewer than a tenth of the texture coordinates may miss.
        assertTrue(missed + " of " + vt, missed < vt / 10);
        // A scan's vertex at (x, y) shows the picture's pixel (100 x, 100 (3.2 - y)). The merged mesh
        // lists one scan's vertices, then the other's; at its new vt the panorama shows that colour.
        for (int half = 0, n = v.size() / 2; half < 2; half++) {
            int[] diff = new int[n];
            for (int i = 0; i < n; i++) {
                double[] p1 = v.get(half * n + i), t = vts.get(half * n + i);
                // Clamped because scan2's right edge, x = 6.4, maps to pixel 640.
                int a = picture.getRGB(Math.min(639, (int) Math.round(p1[0] * 100)), Math.min(319, (int) Math.round((3.2 - p1[1]) * 100)));
                // Image rows run down while v runs up, so v is flipped. t = 1 is clamped to the
                // last pixel.
                int b = stitched.getRGB(Math.min(w - 1, (int) (t[0] * w)), Math.min(h - 1, (int) ((1 - t[1]) * h)));
                // Sums the absolute differences of the three 8-bit channels, from 0 up to 765.
                for (int c = 0; c < 24; c += 8) diff[i] += Math.abs((a >> c & 255) - (b >> c & 255));
            }
            Arrays.sort(diff);
            // The median tolerates a few stray vertices. The limit of 60 is summed over three
            // channels, so the message reports it divided by 3.
            assertTrue("scan " + half + ": median colour difference " + diff[n / 2] / 3, diff[n / 2] < 60);
        }
    }

    /** Starts utils.TextureMeshAlignUtils's main and answers its windows as a user would: OK, then Continue. */
    public static class AlignAsUser {
        public static void main(String[] args) {
            // Every 500 ms, on the event thread, presses OK in each showing dialog and Continue in
            // every other showing window.
            new javax.swing.Timer(500, e -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing()) press(w, w instanceof JDialog ? "OK" : "Continue");
            }).start();
            TextureMeshAlignUtils.main(args);
            // Exits explicitly: the running timer keeps the JVM alive after main returns, and
            // run() waits for the process to end with 0.
            System.exit(0);
        }

        static void press(Container c, String text) {
            // Searches nested containers and clicks every button with the text.
            for (Component k : c.getComponents())
                if (k instanceof JButton && text.equals(((JButton) k).getText())) ((JButton) k).doClick();
                else if (k instanceof Container) press((Container) k, text);
        }
    }

    /** utils.TextureMeshAlignUtils started as the README starts it: the aligned mesh keeps its texture. */
    @Test
    public void alignedMeshReopensTextured() throws Exception {
        File dir = scans("pair");

        String log = run(AlignAsUser.class.getName(), dir);

        File[] aligned = dir.listFiles((d, n) -> n.startsWith("align_") && n.endsWith(".obj"));
        assertEquals(log, 1, aligned.length);
        String mtllib = Files.readAllLines(aligned[0].toPath()).get(0);
        assertTrue(mtllib, mtllib.startsWith("mtllib "));
        // substring(7) strips "mtllib ", and the material file is resolved against the scan
        // folder.
        File mtl = new File(dir, mtllib.substring(7));
        assertTrue(mtl.getName(), mtl.exists());
        String mapKd = null;
        for (String line : Files.readAllLines(mtl.toPath()))
            if (line.startsWith("map_kd ")) mapKd = line.substring(7);
        assertTrue(mapKd, mapKd != null && new File(dir, mapKd).exists());
        Shape3D shape = (Shape3D) new ObjectFile().load(aligned[0].getPath()).getChild(0);
        assertTrue(shape.getAppearance().getTexture() != null);
    }

    /** A tool that writes much to standard error runs to its end while its output is echoed. */
    @Test
    public void echoDrainsStandardError() throws Exception {
        // Writes 100000 bytes to standard error. The tool can only finish if printoutMessage keeps
        // reading that stream.
        Process p = new ProcessBuilder("sh", "-c", "head -c 100000 /dev/zero | tr '\\0' x >&2").start();
        new Thread(() -> HuginUtils.printoutMessage(p)).start();
        boolean exited = p.waitFor(30, TimeUnit.SECONDS);
        // destroy() stops a stalled tool so it does not outlive the test.
        p.destroy();
        assertTrue(exited);
    }

    /** Two OBJ files with normals and "mtllib name.mtl" merge with their faces shifted by 3 vertices. */
    @Test
    public void mergesObjFilesWithNormals() throws Exception {
        File dir = tmp.newFolder("merge");
        for (String name : new String[] {"a", "b"}) {
            PrintWriter obj = new PrintWriter(new File(dir, name + ".obj"));
            obj.println("mtllib " + name + ".mtl");
            obj.println("usemtl m_" + name);
            obj.println("v 0 0 0\nv 10 0 0\nv 0 10 0\nvn 0 0 1\nvn 0 0 1\nvn 0 0 1\nvt 0 0\nvt 1 0\nvt 0 1");
            obj.println("f 1/1 2/2 3/3");
            obj.close();
            PrintWriter mtl = new PrintWriter(new File(dir, name + ".mtl"));
            mtl.println("newmtl m_" + name);
            mtl.close();
        }
        // The private merge method is reached by reflection. Its parameters are the file list, the
        // folder and the suffix.
        Method merge = HuginUtils.class.getDeclaredMethod("mergeObjFiles", ArrayList.class, String.class, String.class);
        merge.setAccessible(true);
        // The folder ends in "/" and the file names are relative to it.
        String merged = (String) merge.invoke(null, new ArrayList<>(Arrays.asList("a.obj", "b.obj")), dir.getPath() + "/", "merge");

        List<String> lines = Files.readAllLines(new File(dir, merged).toPath());
        // b's face indices, vertex and texture alike, are shifted past a's three vertices: 1/1
        // becomes 4/4.
        assertTrue(lines.toString(), lines.contains("f 1/1 2/2 3/3") && lines.contains("f 4/4 5/5 6/6"));
        // The merged material file holds both materials in input order and nothing else.
        assertEquals(Arrays.asList("newmtl m_a", "newmtl m_b"), Files.readAllLines(new File(dir, "merged_scan_data_merge.mtl").toPath()));
    }
}
