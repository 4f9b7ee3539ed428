/*
 * Registers one textured OBJ mesh onto another, using 2D feature matches between their texture
 * images. main picks two OBJ files in a directory, finds each one's texture through its material
 * file, and lets the user choose the base mesh. matchImageWithHugin runs autopano-c-complete to
 * produce control points, shows them for manual editing and returns pairs of image points.
 * estimateTransform lifts those pairs to 3D mesh points and fits a matrix, and alignMesh writes
 * the moved mesh. The calls must follow that order, because the instance fields are filled by
 * earlier steps and read by later ones.
 */
package utils;

import algorithms.PointAlgorithms;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicShape3D;

import graph.DefaultMeshGraph;
import graph.MeshGraph;

import gui.MatchImagesFrame;

import java.awt.Image;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3f;

import loaders.obj.ObjectFile;

public class TextureMeshAlignUtils {
    /**
     * These are set by estimateTransform from the loaded meshes. alignMesh reads shape_tar and
     * dynGeometry_tar, so it must run after estimateTransform.
     */
    DynamicIndexedGeometryArray dynGeometry_ori = null;
    DynamicIndexedGeometryArray dynGeometry_tar = null;
    Shape3D shape_ori = null;
    Shape3D shape_tar = null;
    /**
     * Copied from the match frame after its lock is acquired in visualizeControlPoints. When
     * non-empty, estimateTransform uses them to place image points that match no vertex exactly.
     */
    HashMap polygonTriangleMap_ori = null;
    HashMap polygonTriangleMap_tar = null;
    /**
     * Match images using hugin depending on 2d image correspondences.
     *
     *
     */
    public HashMap matchImageWithHugin(String pathStr, String oriImage, String tarImage, String oriObj, String tarObj) {

        String outputFile = "temp.pto";

        // Names are joined without a separator, so pathStr must end with one.
        final String oriImageName = pathStr + oriImage;
        final String tarImageName = pathStr + tarImage;
        final String oriObjName = pathStr + oriObj;
        final String tarObjName = pathStr + tarObj;

        final File imgFile_ori = new File(oriImageName);
        final File imgFile_tar = new File(tarImageName);
        final File dir = new File(pathStr);

        final String outputfilename = pathStr + outputFile;

        // Runtime.exec(String) splits the command on whitespace, so the path and file names must
        // contain no spaces.
        final String autopanoCmd = "autopano-c-complete -p 40 -o " + outputfilename + " " + oriImageName + " " + tarImageName;

        try {
            System.out.println(autopanoCmd);
            // The process runs in pathStr, so autopano-c-complete writes temp.pto there. Any
            // failure to start it ends the whole JVM with status 1.
            Process proc1 = Runtime.getRuntime().exec(autopanoCmd, null, dir);
            HuginUtils.printoutMessage(proc1);
        } catch (Exception e) {
            String str = e.getMessage();
            System.out.println(str);
            System.exit(1);
        }


        HashMap point2DMap = null;
        try {
            BufferedImage oriImg = ImageIO.read(imgFile_ori);
            BufferedImage tarImg = ImageIO.read(imgFile_tar);

            // If either image cannot be read, the IOException is only logged and null is returned.
            point2DMap = visualizeControlPoints(oriImg, tarImg, outputfilename, oriObjName,tarObjName);
        } catch (IOException ex) {
            Logger.getLogger(MatchImagesFrame.class.getName()).log(Level.SEVERE, null, ex);
        }

        return point2DMap;
    }

    /**
     * Show the control points in a MatchImagesFrame and return the matched
     * point pairs once the manual adjustments are finished.
     *
     *
     */
    public HashMap visualizeControlPoints(Image oriImage, Image tarImage, String outputFile, String oriObj, String tarObj) {

        // pointMatchMap only shows whether any control line was parsed. The frame gets the
        // index-keyed maps, where counter keeps the nth source point paired with the nth target
        // point.
        HashMap pointMatchMap = new HashMap();
        HashMap pointMapOri = new HashMap();
        HashMap pointMapTar = new HashMap();

        try {
            FileInputStream srcstream = new FileInputStream(outputFile);
            DataInputStream srcin = new DataInputStream(srcstream);
            BufferedReader srcbr = new BufferedReader(new InputStreamReader(srcin));
            String strLine;
            int counter = 0;

            try {
                while ((strLine = srcbr.readLine()) != null) {

                    // Each line starting with c is read as a pair of points: x and y give the
                    // point in the first image, X and Y the point in the second. The first
                    // occurrence of each letter in the line is used, and its value runs to the
                    // next space, so every field, the last one included, must be followed by a
                    // space. Example: for "x12.5 y30 ", subString1 is "x12.5 y30 ", spaceIndex1 is
                    // 5, and substring(1, 5) yields 12.5.
                    if (strLine.startsWith("c")) {
                        //source point
                        int xIndex = strLine.indexOf("x");
                        String subString1 = strLine.substring(xIndex);
                        int spaceIndex1 = subString1.indexOf(" ");
                        String xCoord = subString1.substring(1, spaceIndex1);
                        float x = Float.parseFloat(xCoord);

                        int yIndex = strLine.indexOf("y");
                        String subString2 = strLine.substring(yIndex);
                        int spaceIndex2 = subString2.indexOf(" ");
                        String yCoord = subString2.substring(1, spaceIndex2);
                        float y = Float.parseFloat(yCoord);

                        Point2f oriPt = new Point2f(x, y);
                        pointMapOri.put(counter, oriPt);

                        //target point
                        int XIndex = strLine.indexOf("X");
                        String subString3 = strLine.substring(XIndex);
                        int spaceIndex3 = subString3.indexOf(" ");
                        String XCoord = subString3.substring(1, spaceIndex3);
                        float x1 = Float.parseFloat(XCoord);

                        int YIndex = strLine.indexOf("Y");
                        String subString4 = strLine.substring(YIndex);
                        int spaceIndex4 = subString4.indexOf(" ");
                        String YCoord = subString4.substring(1, spaceIndex4);
                        float y1 = Float.parseFloat(YCoord);

                        Point2f tarPt = new Point2f(x1, y1);
                        pointMapTar.put(counter, tarPt);

                        pointMatchMap.put(oriPt, tarPt);

                        counter++;
                    }

                }
                //Close stream
                srcstream.close();

                srcin.close();

                srcbr.close();
            } catch (IOException ex) {
                Logger.getLogger(TextureMeshAlignUtils.class.getName()).log(Level.SEVERE, null, ex);
            }

        } catch (FileNotFoundException ex) {
            Logger.getLogger(TextureMeshAlignUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

        MatchImagesFrame matchFrame = new MatchImagesFrame(oriImage, tarImage);
        matchFrame.setObjFileName(oriObj, tarObj);
        // Preset points are added only if the file yielded at least one pair; otherwise the frame
        // opens with none.
        if (pointMatchMap.size() > 0) {
            matchFrame.addControlPoints(pointMapOri, pointMapTar);
        }
        try {
            // Blocks until the frame releases slock, which is how this method waits for the user
            // to finish. Only then are the frame's polygon-triangle maps copied into the fields.
            matchFrame.slock.acquire();

            polygonTriangleMap_ori = matchFrame.polyTriMap_ori;
            polygonTriangleMap_tar = matchFrame.polyTriMap_tar;

        } catch (InterruptedException ex) {
            Logger.getLogger(TextureMeshAlignUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The result is rebuilt from the panels' current control points, so the user's edits
        // replace the parsed ones. An index present in only one panel is dropped.
        HashMap ptMatchMap = new HashMap();
        HashMap cp_ori = matchFrame.oriImagePane.getImagePanel().getControlPoints();
        HashMap cp_tar = matchFrame.tarImagePane.getImagePanel().getControlPoints();
        Set keyset = cp_ori.keySet();
        for (Object i : keyset) {
            int idx = (Integer) i;
            Point2f vt_ori = (Point2f) cp_ori.get(idx);
            Point2f vt_tar = (Point2f) cp_tar.get(idx);
            if (vt_ori != null && vt_tar != null) {
                ptMatchMap.put(vt_ori, vt_tar);
            }
        }
        return ptMatchMap;

    }


    /**
     * Loads path+obj and returns each child shape in order. Each DynamicShape3D with indexed
     * geometry is followed in the list by the dynamic geometry that DefaultMeshGraph builds from
     * it. If the file is missing, the list comes back empty.
     */
    private ArrayList createDynamicGeometry(String obj, String path) {

        String objFile = path + obj;

        MeshGraph graph1 = null;
        DynamicIndexedGeometryArray dynGeometry = null;
        ArrayList shapeGeom = new ArrayList();

        ObjectFile objectfile = new ObjectFile();

        try {
            BranchGroup bg = objectfile.load(objFile);
            Enumeration e = bg.getAllChildren();
            while (e.hasMoreElements()) {
                Shape3D shape = (Shape3D) e.nextElement();
                shapeGeom.add(shape);
                if (shape instanceof DynamicShape3D) {
                    GeometryArray geom = (GeometryArray) shape.getGeometry();

                    if (geom instanceof IndexedGeometryArray) {
                        graph1 = new DefaultMeshGraph((IndexedGeometryArray) geom);
                        dynGeometry = graph1.getGeometry();
                        shapeGeom.add(dynGeometry);


                    }
                }
            }

        } catch (java.io.FileNotFoundException ex) {
            Logger.getLogger(MatchImagesFrame.class.getName()).log(Level.SEVERE, null, ex);
        }

        return shapeGeom;


    }

    /**
     * Maps each vertex's texture coordinate, scaled to pixels of the image at path+img, to its 3D
     * position. The texture and coordinate arrays are read in step, two floats per vertex for
     * texture and three for position. Returns an empty map if dynGeometry is null or the image
     * cannot be read.
     */
    private HashMap textureToCoordinatesMap(DynamicIndexedGeometryArray dynGeometry, String path, String img) {

        String imgpath = path + img;
        File oriImgFile = new File(imgpath);
        HashMap texturePointMap = new HashMap();
        DynamicIndexedGeometryArrayUpdater geometryUpdater = null;

        try {
            BufferedImage image = ImageIO.read(oriImgFile);

            int height = image.getHeight();
            int width = image.getWidth();

            if (dynGeometry != null) {
                geometryUpdater = dynGeometry.getGeometryUpdater();

                float[] updateCoords = geometryUpdater.updateCoords;

                float[] updateTextures = geometryUpdater.updateTextures;

                for (int i = 0; i < dynGeometry.getGeometry().getVertexCount(); i++) {
                    float xt = updateTextures[i * 2];
                    // v is flipped because image rows count down from the top. Example: texture
                    // (0.25, 0.75) on a 400x200 image gives pixel (100, 50).
                    float yt = 1 - (updateTextures[i * 2 + 1]);

                    float xp = updateCoords[i * 3];
                    float yp = updateCoords[i * 3 + 1];
                    float zp = updateCoords[i * 3 + 2];

                    // A vertex is left out when either its u or its flipped v is exactly 0.5.
                    if (!(xt == 0.5) && !(yt == 0.5)) {
                        float x = xt * width;
                        float y = yt * height;
                        Point2f vt = new Point2f(x, y);
                        Point3f p = new Point3f(xp, yp, zp);

                        // Point2f keys compare by value, so two vertices that land on the same
                        // pixel keep only the later 3D point.
                        texturePointMap.put(vt, p);
                    }

                }
            }

        } catch (IOException ex) {
            Logger.getLogger(TextureMeshAlignUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

        return texturePointMap;
    }

    /**
     * Writes align_<tarObj> in path: an mtllib line naming the material file built from the target
     * shape's appearance, a usemtl line, then the target geometry saved with transform applied. It
     * reads shape_tar and dynGeometry_tar, so estimateTransform must run first.
     */
    private void alignMesh(String tarObj, String path, Transform3D transform) {

        String alignedobjfile = "align_" + tarObj;
        String alignedobjfilepath = path + alignedobjfile;
        try {
            FileOutputStream fos = new FileOutputStream(alignedobjfilepath);

            // Add material element into .obj file
            Appearance a = shape_tar.getAppearance();
            String materialName = "hugin_material";
            String mtlString = ObjectFile.writeObjectFileMaterial(a, materialName, 1, alignedobjfile, null, path, null);
            try {
                fos.write(("mtllib " + mtlString + "\n").getBytes());
                fos.write(("usemtl " + materialName + "\n").getBytes());

            } catch (IOException ex) {
                Logger.getLogger(TextureMeshAlignUtils.class.getName()).log(Level.SEVERE, null, ex);
            }


            try {
                // The header lines are written before the geometry so that usemtl comes before the
                // faces it applies to.
                ObjectFile.saveGeometry(dynGeometry_tar.getGeometry(), "0", transform, true, fos);
                fos.close();

            } catch (IOException ex) {
                Logger.getLogger(TextureMeshAlignUtils.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(TextureMeshAlignUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Turns pairs of image points into pairs of 3D points, then fits a transform that moves target
     * mesh points onto base mesh points. Each loaded list is read as shape first and dynamic
     * geometry second, so each OBJ's first child must be a DynamicShape3D with indexed geometry.
     */
    private Transform3D estimateTransform(String oriObj, String tarObj, String path, HashMap ptMap, String oriImage, String tarImage) {

        Transform3D transform = new Transform3D();
        HashMap coordMap = new HashMap();
        ArrayList shapeGeom_ori = createDynamicGeometry(oriObj, path);
        ArrayList shapeGeom_tar = createDynamicGeometry(tarObj, path);
        // get geometry
        shape_ori = (Shape3D) shapeGeom_ori.get(0);
        shape_tar = (Shape3D) shapeGeom_tar.get(0);
        dynGeometry_ori = (DynamicIndexedGeometryArray) shapeGeom_ori.get(1);
        dynGeometry_tar = (DynamicIndexedGeometryArray) shapeGeom_tar.get(1);

        HashMap oriMap = textureToCoordinatesMap(dynGeometry_ori, path, oriImage);
        HashMap tarMap = textureToCoordinatesMap(dynGeometry_tar, path, tarImage);

        Set keySet = ptMap.keySet();
        Set orikey = oriMap.keySet();
        Set tarkey = tarMap.keySet();
        Iterator iter = keySet.iterator();
        while (iter.hasNext()) {
            Point2f oriVt = (Point2f) iter.next();
            Point2f tarVt = (Point2f) ptMap.get(oriVt);
            Point3f oriPt = null;
            Point3f tarPt = null;

            // An exact pixel match uses that vertex directly. Otherwise the centroid of the
            // containing triangle is used when the frame supplied polygon-triangle pairs, or else
            // the nearest vertex within about 2.83 pixels. A pair is kept only if both of its
            // sides resolve to a point.
            if (orikey.contains(oriVt)) {
                oriPt = (Point3f) oriMap.get(oriVt);
            } else {
                if (polygonTriangleMap_ori != null && !polygonTriangleMap_ori.isEmpty()) {
                    oriPt = interpolateMeshPoint(oriVt, dynGeometry_ori, polygonTriangleMap_ori);
                } else {
                    oriPt = searchMeshPoint(oriMap, oriVt);
                }
            }

            if (tarkey.contains(tarVt)) {
                tarPt = (Point3f) tarMap.get(tarVt);
            } else {
                if (polygonTriangleMap_tar != null && !polygonTriangleMap_tar.isEmpty()) {
                    tarPt = interpolateMeshPoint(tarVt, dynGeometry_tar, polygonTriangleMap_tar);
                } else {
                    tarPt = searchMeshPoint(tarMap, tarVt);
                }
            }
            if (oriPt != null && tarPt != null) {
                // coordMap is keyed by base point, so if two pairs resolve to the same base point,
                // only the last one is kept.
                coordMap.put(oriPt, tarPt);
            }
        }

        // At least four 3D pairs are needed. With fewer, the identity Transform3D created above is
        // returned, and main still writes the target mesh, unmoved.
        if (coordMap.size() > 3) {
            Point3f[] matchedPtSetFix = new Point3f[coordMap.size()];
            Point3f[] matchedPtSetAlign = new Point3f[coordMap.size()];
            Set keysRef = coordMap.keySet();
            int indexref = 0, indexmov = 0;
            // Both arrays are filled in one pass over the keys, so index k in each array holds the
            // two ends of the same pair.
            for (Object kr : keysRef) {
                Point3f ptfix = (Point3f) kr;
                Point3f ptmov = (Point3f) coordMap.get(ptfix);

                matchedPtSetFix[indexref++] = ptfix;
                matchedPtSetAlign[indexmov++] = ptmov;

            }

            // Target points go first and base points second; the resulting matrix becomes the
            // transform that alignMesh applies to the target mesh.
            Matrix4d transformMatrix = PointAlgorithms.matchPointsets(matchedPtSetAlign, matchedPtSetFix, false);
            transform = new Transform3D(transformMatrix);

        } else {
            System.out.println("Not Enough Matching Points!");
        }

        return transform;
    }

    /**
     * Returns the 3D point of the key pixel nearest v, but only within a radius of 2√2, about 2.83
     * pixels; returns null if no key lies that close. Example: for v=(10,10), key (11,12) at
     * distance 2.24 is taken, and key (13,10) at distance 3 is ignored.
     */
    private Point3f searchMeshPoint(HashMap map, Point2f v) {

        Set keyset = map.keySet();
        Point3f pt = null;
        float minDis = Float.MAX_VALUE;
        double r = 2 * Math.sqrt(2);
        Point2f cloestPt = null;

        Iterator iter = keyset.iterator();
        while (iter.hasNext()) {
            Point2f vp = (Point2f) iter.next();
            float d = v.distance(vp);
            if (d < r) {
                if (d < minDis) {
                    minDis = d;
                    cloestPt = vp;
                }
            }
        }

        if (cloestPt != null) {
            pt = (Point3f) map.get(cloestPt);
        }

        return pt;
    }

    /**
     * Looks for a polygon key that contains vt and returns the centroid of its mapped triangle.
     * Three indices are read per triangle and three coordinates per vertex; for example, triIndex
     * 4 reads updateIndices[12] to [14]. Every polygon is checked with no early exit, so if
     * several contain vt, the last one iterated wins. Returns null if none contains it.
     */
    private Point3f interpolateMeshPoint(Point2f vt, DynamicIndexedGeometryArray dynGeometry, HashMap polyTriMap) {

        Point3f ip = null; //interpolated point

        DynamicIndexedGeometryArrayUpdater geometryUpdater = dynGeometry.getGeometryUpdater();
        int[] updateIndices = geometryUpdater.updateIndices;
        float[] updateCoords = geometryUpdater.updateCoords;

        if (polyTriMap != null) {
            Set polygonset = polyTriMap.keySet();
            for (Object poly : polygonset) {
                if (poly instanceof Polygon) {
                    if (((Polygon) poly).contains(vt.x, vt.y)) {
                        int triIndex = (Integer) polyTriMap.get(poly);
                        int indexA = updateIndices[triIndex * 3];
                        int indexB = updateIndices[triIndex * 3 + 1];
                        int indexC = updateIndices[triIndex * 3 + 2];
                        Point3f ptA = new Point3f(updateCoords[indexA * 3], updateCoords[indexA * 3 + 1], updateCoords[indexA * 3 + 2]);
                        Point3f ptB = new Point3f(updateCoords[indexB * 3], updateCoords[indexB * 3 + 1], updateCoords[indexB * 3 + 2]);
                        Point3f ptC = new Point3f(updateCoords[indexC * 3], updateCoords[indexC * 3 + 1], updateCoords[indexC * 3 + 2]);

                        //use the centroid of the triangle containing the point
                        ip = new Point3f((ptA.x + ptB.x + ptC.x) / 3, (ptA.y + ptB.y + ptC.y) / 3, (ptA.z + ptB.z + ptC.z) / 3);
                    }
                }
            }
        }
        return ip;
    }

    /**
     * Scans the OBJ at path+obj for mtllib lines and opens each named material file in path. It
     * returns the text after the first space of the last map_kd line seen, which is used as the
     * texture image name. Returns null if no such line exists or any file cannot be opened or
     * read.
     */
    private static String getImageName(String path, String obj) {

        String objfilepath = path + obj;
        String imgName = null;

        try {
            //Open the .obj file
            FileInputStream srcstream = new FileInputStream(objfilepath);
            DataInputStream srcin = new DataInputStream(srcstream);
            BufferedReader srcbr = new BufferedReader(new InputStreamReader(srcin));
            String strLine;

            //Process line by line
            try {
                while ((strLine = srcbr.readLine()) != null) {

                    if (strLine.startsWith("mtllib")) {

                        int spaceIndex = strLine.indexOf(" ");
                        String mtlFileName = strLine.substring(spaceIndex + 1);
                        String mtlpath = path + mtlFileName;

                        FileInputStream mtlstream = new FileInputStream(mtlpath);
                        DataInputStream mtlin = new DataInputStream(mtlstream);
                        BufferedReader mtlbr = new BufferedReader(new InputStreamReader(mtlin));
                        String mtlLine;

                        while ((mtlLine = mtlbr.readLine()) != null) {
                            if (mtlLine.startsWith("map_kd")) {
                                int spIndex = mtlLine.indexOf(" ");
                                imgName = mtlLine.substring(spIndex + 1);
                            }
                        }
                    }
                }
                //Close streams
                srcstream.close();

                srcin.close();

                srcbr.close();

                return imgName;

            } catch (IOException ex) {
                Logger.getLogger(HuginUtils.class.getName()).log(Level.SEVERE, null, ex);
            }

        } catch (FileNotFoundException ex) {
            Logger.getLogger(HuginUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;

    }

    /**
     * Expects one argument, a directory path ending in a separator, because names are appended to
     * it directly. Names ending in obj are collected, and only the first two are used, so at least
     * two are needed; File.list promises no order.
     */
    public static void main(String[] args) {
        if (args.length == 1) {
            String path = args[0];
            final File dir = new File(path);
            String[] allFiles = dir.list();
            ArrayList objList = new ArrayList();
            for (int i = 0; i < allFiles.length; i++) {
                if (allFiles[i].endsWith("obj")) {
                    objList.add(allFiles[i]);
                }
            }
            String[] objs = new String[objList.size()];
            objList.toArray(objs);
            String[] images = new String[objList.size()];
            for (int i = 0; i < objs.length; i++) {
                images[i] = getImageName(path, objs[i]);
            }

            // The user picks the base mesh from these two. The other mesh is transformed onto it
            // and written with an align_ prefix.
            Object[] names = {objs[0], objs[1]};

            //please select the base obj to align two meshes
            Object selectedName = JOptionPane.showInputDialog(null,
                    "Select Base Object",
                    "Registration--Manual",
                    JOptionPane.INFORMATION_MESSAGE,
                    null,
                    names,
                    names[0]);

            if (selectedName != null) {
                TextureMeshAlignUtils myutils = new TextureMeshAlignUtils();
                // Both branches run the same three steps; only the roles of the two meshes and
                // their images are swapped.
                if (selectedName.equals(objs[0])) {
                   // match images
                    HashMap pt2DMap = myutils.matchImageWithHugin(path, images[0], images[1], objs[0], objs[1]);
                    //get point matches and register meshes
                    Transform3D trans = myutils.estimateTransform(objs[0], objs[1], path, pt2DMap, images[0], images[1]);
                    System.out.println(trans);
                    // transform the second mesh to the base mesh
                    myutils.alignMesh(objs[1], path, trans);

                } else {
                    // match images
                    HashMap pt2DMap = myutils.matchImageWithHugin(path, images[1], images[0], objs[1], objs[0]);
                    //get point matches and register meshes
                    Transform3D trans = myutils.estimateTransform(objs[1], objs[0], path, pt2DMap, images[1], images[0]);
                    System.out.println(trans);
                    // transform the second mesh to the base mesh
                    myutils.alignMesh(objs[0], path, trans);
                }
                System.out.println("Align Mesh Complete!");
            }

            // delete intermediate file
            System.out.println("Delete intermediate files.....");
            // The directory is listed again so that files produced during the run, with names
            // ending in pto or gz, are removed. This also happens when the dialog was cancelled.
            final String[] files = dir.list();
            for (int i = 0; i < files.length; i++) {
                if (files[i].endsWith("pto") || files[i].endsWith("gz")) {
                    String filepath = path + files[i];
                    HuginUtils.deleteFile(filepath);
                }
            }
            System.out.println("Done!");
        } else {
            System.out.println("Please input valid arguments, two obj file names");
        }
    }
}
