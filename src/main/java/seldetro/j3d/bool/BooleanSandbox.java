/*
 * Test harness that loads model files into BranchGroups, turns each into a half-edge solid and has
 * HE_Solid compute and show their intersection in a RenderFrame. main loads two fixed entries of
 * dataFiles, while showIntersection takes groups already in a scene and first moves each solid
 * into virtual-world coordinates, so both are compared in one space. createSolid flattens every
 * geometry of every Shape3D child into arrays for HE_SolidJava3D. A separate method checks which
 * floating-point rounding the JVM applies.
 */
package seldetro.j3d.bool;

import app.RenderFrame;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;

import seldetro.j3d.bool.solids.HE_Solid;
import seldetro.j3d.bool.solids.HE_SolidJava3D;

public class BooleanSandbox {

    /**
     * Names are resolved through RenderFrame.convertToURI; main picks entries by index.
     */
    static String[] dataFiles = new String[]{"box.obj", "box2.obj", "box3.obj", "bbox.obj", "bboxA.obj",
                "tetrahedron2.obj", "tetrahedron.obj", "cube.obj", "btest1.obj", "cylinder.obj",
                "hcylinder.obj", "squeeze.obj", "sphere.obj", "triceratops.obj"};

    RenderFrame rframe;

    public static void main(String args[]) {
        BooleanSandbox sb = new BooleanSandbox();
        sb.rframe = new RenderFrame();

        // Index 13 is "triceratops.obj" and index 0 is "box.obj"; loadFile returns null if loading
        // fails.
        BranchGroup bgA = loadFile(dataFiles[13]);//"triceratops.obj");
        BranchGroup bgB = loadFile(dataFiles[0]); //"box.obj");

        HE_SolidJava3D solidA = sb.createSolid(bgA);
        HE_SolidJava3D solidB = sb.createSolid(bgB);

        // The box solid is passed first and the triceratops second.
        HE_Solid.computeIntersection(solidB, solidA, sb.rframe);
    }
    
    public static void showIntersection(BranchGroup bgA, BranchGroup bgB, RenderFrame rframe) {
        BooleanSandbox sb = new BooleanSandbox();
        sb.rframe = rframe;
        
        HE_SolidJava3D solidA = sb.createSolid(bgA);
        HE_SolidJava3D solidB = sb.createSolid(bgB);
        
        Transform3D tA = new Transform3D();
        // Applying each group's local-to-world transform puts both solids in virtual-world
        // coordinates before they are intersected.
        bgA.getLocalToVworld(tA);
        solidA.transform(tA);
        
        Transform3D tB = new Transform3D();
        bgB.getLocalToVworld(tB);
        solidB.transform(tB);
        
        HE_Solid.computeIntersection(solidB, solidA, sb.rframe);
    }

    /**
     * Kept as volatile fields so each assignment in doExtendedPrecisionTest is stored as a 64-bit
     * double.
     */
    volatile double x;
    volatile double y;
    volatile double z;
    volatile double d;

    public HE_SolidJava3D createSolid(BranchGroup bg) {
        List<Geometry> geomList = new ArrayList<Geometry>();
        List<Appearance> appList = new ArrayList<Appearance>();

        Enumeration shapeEnum = bg.getAllChildren();

        while (shapeEnum.hasMoreElements()) {
            // Every child must be a Shape3D, or the cast throws ClassCastException.
            Shape3D shape = (Shape3D) shapeEnum.nextElement();
            Enumeration<Geometry> geomEnum = shape.getAllGeometries();

            while (geomEnum.hasMoreElements()) {
                geomList.add(geomEnum.nextElement());
                // The shape's appearance is added once per geometry, so index i in appList belongs
                // to geometry i in geomList.
                appList.add(shape.getAppearance());
            }
        }

        Geometry[] geomArr = geomList.toArray(new Geometry[geomList.size()]);
        Appearance[] appArr = appList.toArray(new Appearance[appList.size()]);

        HE_SolidJava3D heSolid = new HE_SolidJava3D(geomArr, appArr, false);
        return heSolid;
    }

    /**
     * Returns the first loaded BranchGroup, or null when the content length is unknown, loading
     * yields nothing, or any exception is thrown, since exceptions are swallowed.
     */
    public static BranchGroup loadFile(String inputFile) {
        BranchGroup[] sceneBG = null;

        URI uri = RenderFrame.convertToURI(inputFile);

        try {
            URL url = uri.toURL();
            String urlLC = url.toString().toLowerCase();
            String urlStr = url.toString();
            System.out.println(("urlString = " + urlStr));
            String[] path_filename = RenderFrame.stripPathChars(url);
            String path = path_filename[0];
            String filename = path_filename[1];
            String path_and_filename = url.getFile();
            System.out.println(("path+file = " + path_and_filename));

            URLConnection urlc = url.openConnection();
            long urlfileLength = urlc.getContentLength();
            System.out.println("Stream is " + urlfileLength + " bytes long.");

            // A negative content length means the size is unknown, so null is returned before the
            // stream is opened.
            if (urlfileLength < 0) { // content length unknown
                return null;
            }
            InputStream istream = new BufferedInputStream(url.openStream());
            // A length over Integer.MAX_VALUE ends the whole JVM through System.exit(0).
            if (urlfileLength > Integer.MAX_VALUE) {
                System.out.println("Error:File length too large to store in 1-dimensional array");
                System.exit(0);
            }

            if (urlfileLength > Integer.MAX_VALUE) {
                System.out.println("Error:File length too large to store in 1-dimensional array");
                System.exit(0);
            }

            // A ".zip" anywhere in the lowercased URL selects the zip reader for all files in the
            // archive.
            if (urlLC.indexOf(".zip") != -1) {
                // load all files inside a given zip
                sceneBG = RenderFrame.readZipInputStream(istream, urlStr, filename, 0);
            } else {
                sceneBG = RenderFrame.readInputStream(istream, urlStr, filename, 0, true);
            }

            System.out.println(("Finished..."));
        } catch (Exception ex) {
        }
        return sceneBG == null ? null : sceneBG[0];
    }

    public void doExtendedPrecisionTest() {
        // x is 2^53 + 2, where adjacent doubles are 2 apart, so adding y, which is below 1, rounds
        // back to x at standard precision, giving d = 0; extended precision rounds twice and gives
        // z = 9007199254740996 and d = 2.
        x = 9007199254740994.0;
        y = 0.9999847412109375;
        z = x + y;
        d = z - x;
        // Reports whether x + y was rounded at standard double precision or at extended precision.
        System.out.println("z = " + z);
        System.out.println("d = " + d);
        if (d == 0.0 && z == 9007199254740994.0) {
            System.out.println("IEEE 754 rounding using standard precision detected.");
        } else if (d == 2.0 && z == 9007199254740996.0) {
            System.out.println("IEEE 754 rounding using extended precision detected.");
        } else {
            System.out.println("Unexpected result: test for extended precision failed!");
        }

    }
}
