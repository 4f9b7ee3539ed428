/*
 * Stitches the textures of a scanned mesh into one image with external command-line tools, then
 * remaps the mesh's texture coordinates into that image and writes a new OBJ/MTL pair. main
 * chooses one or more folders; processFolder merges several OBJ files with mergeObjFiles, then
 * calls runCommandLineHugin, which runs the tools in order and has computeImageCoordinateMap read
 * the coordinate images back into per-image maps from source pixel to stitched pixel.
 * processMeshFile applies those maps to every vertex, using checkNeighborMap when a pixel has no
 * entry, and processFolder finally deletes files that were neither present before nor reported as
 * kept. No fields are shared: the maps travel as HashMaps keyed by the getFilenameKey of each
 * image name. processOBJFile and processMTLFile rewrite OBJ and MTL text line by line instead, and
 * processFolder does not call them.
 */
package utils;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicShape3D;

import graph.DefaultMeshGraph;
import graph.MeshGraph;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point2f;
import javax.vecmath.Point2i;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import loaders.obj.ObjectFile;

/**
 * Holds only static helpers, plus an inner thread class; the instance method runCommandLineHugin
 * and StreamGobbler are the only members that need an object.
 */
public class HuginUtils {

        /**
         * Echoes one stream of a child process line by line on its own thread, each line prefixed
         * with the type label and ">". It is an inner class, so every instance needs an enclosing
         * HuginUtils object.
         */
        class StreamGobbler extends Thread
    {
        /**
         * The stream to drain; in this file it is always a process's error stream.
         */
        InputStream is;
        /**
         * Label put in front of each echoed line, for example "ERROR>".
         */
        String type;
        
        StreamGobbler(InputStream is, String type)
        {
            this.is = is;
            this.type = type;
        }
        
        /**
         * Runs until readLine returns null, which happens when the child closes the stream,
         * normally at exit. An IOException prints its stack trace and ends the thread.
         */
        public void run()
        {
            try
            {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line=null;
                while ( (line = br.readLine()) != null)
                    System.out.println(type + ">" + line);    
                } catch (IOException ioe)
                  {
                    ioe.printStackTrace();  
                  }
        }
    }
    
    /**
     * Builds four command lines and runs them one after another, each reading what the step before
     * wrote, then reads the coordinate images into maps. pathStr is glued directly to file names,
     * so it must end with a separator. Any exception from a command exits the JVM. The result maps
     * each accepted image's filename key to its own source-to-stitched pixel map.
     */
    public HashMap runCommandLineHugin(String pathStr, String[] imgs, String outImg, String FOV) {
        String outputFile = "temp.pto";
        String prefix = "align";
        
        String[] imgFiles = new String[imgs.length];
        String[] tifImgFiles = new String[imgs.length];
        String[] coordXImgFiles = new String[imgs.length];
        String[] coordYImgFiles = new String[imgs.length];
        
        File dir = new File(pathStr);
        
        // For each input, the full path and three output names share a four-digit index. With
        // pathStr "/scans/a/" and i = 3 this gives "/scans/a/align0003.tif",
        // "/scans/a/align0003_x.tif" and "/scans/a/align0003_y.tif".
        for (int i=0; i < imgs.length; ++i) {
            imgFiles[i] = pathStr + imgs[i];
            // These names match the files the commands write only if their outputs are numbered
            // from 0000 in the same order as imgs. computeImageCoordinateMap pairs xmap[i] with
            // imgs[i] on that basis.
            tifImgFiles[i] = pathStr + prefix + intToString(i, 4) + ".tif";
            coordXImgFiles[i] = pathStr + prefix + intToString(i, 4) + "_x.tif";
            coordYImgFiles[i] = pathStr + prefix + intToString(i, 4) + "_y.tif";
        }
        
        // The project file temp.pto is the hand-off between the first three commands.
        String outputfilename = pathStr + outputFile;
        String imgOutputfilename = pathStr + outImg;
        
        // Runtime.exec(String) splits a command on whitespace, so no path or image name may
        // contain blanks, or it would turn into several arguments.
        String autopanoCmd = "autopano-complete -o " + outputfilename;
        for (int i = 0; i < imgs.length; ++i) {
            String t = " " + imgFiles[i];

            autopanoCmd = autopanoCmd.concat(t);
        }
        
        // The same project path is given after both -o and -p, so this step updates temp.pto in
        // place. FOV is inserted as given after -v.
        String autooptimiserCmd = "autooptimiser -v " + FOV + " -a -l -s -m -o " + outputfilename + " -p " + outputfilename;
        
        // The output prefix pathStr + "align" is the one the tifImgFiles and coordinate file names
        // were built from above.
        String nonaCmd = "nona -m TIFF_m -c -o "+pathStr+prefix+" " + outputfilename;
        // enblend gets every align####.tif in index order and writes the final image to pathStr +
        // outImg.
        String enblendCmd = "enblend -o " + imgOutputfilename;
        for (int i = 0; i < imgs.length; i++) {
            String t = " " + tifImgFiles[i];
            enblendCmd = enblendCmd.concat(t);
        }

        
        try {
            
            // Each process has its output drained by printoutMessage before waitFor. A child that
            // fills its output pipe would otherwise block, and the next command would start before
            // its input exists.
            Process proc1 = Runtime.getRuntime().exec(autopanoCmd, null, null);

            HuginUtils.printoutMessage(proc1);

            proc1.waitFor();
            
            System.out.println(autooptimiserCmd);
            
            Process proc2 = Runtime.getRuntime().exec(autooptimiserCmd, null, null);

            HuginUtils.printoutMessage(proc2);

            proc2.waitFor();
            
            System.out.println(nonaCmd);
            
            Process proc3 = Runtime.getRuntime().exec(nonaCmd, null, null);

            HuginUtils.printoutMessage(proc3);

            proc3.waitFor();
            
            System.out.println(enblendCmd);
            
            Process proc4 = Runtime.getRuntime().exec(enblendCmd, null, null);

            // printoutMessage returns only once isAlive reports the process has exited, so the
            // blended image is complete before the coordinate step, even without a waitFor here.
            HuginUtils.printoutMessage(proc4);
            
        } catch (Exception e) {
            // Any exception from exec or waitFor, including a missing command, prints its message
            // and ends the program with status 1, so no coordinate maps are read after a failed
            // step.
            String str = e.getMessage();
            System.out.println(str);
            System.exit(1);
        }
        
        // The maps are built from coordinate files written by the commands above, so this call
        // must come after all of them.
        HashMap map = computeImageCoordinateMap(imgs, coordXImgFiles, coordYImgFiles, dir);
        
        return map;
    }
    
    /**
     * Tells whether base + name, once resolved, lies within the folder that base denotes. For base
     * "/scans/a/" and name "../b.mtl", the target resolves to "/scans/b.mtl" and the folder to
     * "/scans/a", so the result is false.
     */
    private static boolean isInsideFolder(String base, String name) throws IOException {
        // Appending a dummy "x" and taking the parent gives the folder that plain concatenation
        // writes into. "/scans/a/" yields "/scans/a", while "/scans/a" without a trailing slash
        // yields "/scans", matching how "/scans/a" + name would land.
        File folder = new File(base + "x").getCanonicalFile().getParentFile();
        File target = new File(base + name).getCanonicalFile();
        // Path.startsWith compares whole name elements, so "/scans/ab/f" is not counted as inside
        // "/scans/a". getCanonicalFile has already removed "..", ".", and links before the
        // comparison.
        return folder != null && target.toPath().startsWith(folder.toPath());
    }
    
    /**
     * Left-pads the decimal form of num with zeros to at least digits characters; longer numbers
     * come back unchanged. For example, (7, 4) gives "0007" and (12345, 4) gives "12345".
     */
    private static String intToString(int num, int digits) {
        String output = Integer.toString(num);
        while (output.length() < digits) {
            output = "0" + output;
        }
        return output;
    }
    
    /**
     * Copies the process's standard output to System.out until it exits, polling without sleeping.
     * Standard error is echoed on a separate thread.
     */
    public static void printoutMessage(Process proc){
    //Echo the process output while it is running.
            PrintStream ps = new PrintStream(proc.getOutputStream());
            // The outer HuginUtils instance exists only because StreamGobbler is an inner class.
            // Starting this thread first lets error output drain while this method reads standard
            // output.
            new HuginUtils().new StreamGobbler(proc.getErrorStream(), "ERROR").start();
            InputStreamReader isReader = new InputStreamReader(proc.getInputStream());

            try {
                // Each pass of the outer loop first spins until characters are ready or the
                // process has exited, then prints every character available at that moment.
                while(isAlive(proc)){
                    while(!isReader.ready() && isAlive(proc));
                    while(isReader.ready()){
                        // InputStreamReader.read returns one character code per call, and the cast
                        // prints it as a character rather than a number.
                        System.out.print((char)isReader.read());
                    }
                }
            } catch (IOException ex) {
                ex.toString();
            }

            // Closing this stream closes the child's standard input; by now the loop has seen the
            // process exit.
            ps.flush();
            ps.close();
    }

    /**
     * Process.exitValue throws IllegalThreadStateException while the process is still running. The
     * exception therefore means alive, and a normal return means it has exited.
     */
    private static boolean isAlive(Process p) {
        try
        {
                p.exitValue();
                return false;
                
        } catch(IllegalThreadStateException e) {
                return true;
        }
    }
    
    /**
     * For each image whose name contains "scanner-data", converts its _x and _y coordinate TIFFs
     * to PNG, reads both, and records for every pixel (c, r) of the output the source pixel stored
     * there. The result maps the image's filename key to a HashMap from source Point2i to stitched
     * Point2i. Point2i compares by value, so lookups with freshly built points find their entries.
     */
    private static HashMap computeImageCoordinateMap(String[] imgs, String[] xmap, String[] ymap, File dir) {
        HashMap imageMap = new HashMap();
        BufferedImage imgx = null;
        BufferedImage imgy = null;
        for (int i = 0; i < imgs.length; i++) {
            try {
                HashMap coordMap = new HashMap();
                
                // Images without "scanner-data" in their name get no map at all, so later lookups
                // for them return null and their UVs stay as they are.
                if (!imgs[i].contains("scanner-data"))
                {
                    System.out.println("skipping image : " + imgs[i]);
                    continue;
                }
                
                
                // String.replace swaps every occurrence of "tif" in the full path, not only the
                // extension.
                String pngfileX = xmap[i].replace("tif", "png");
                String pngfileY = ymap[i].replace("tif", "png");
                // The convert commands are split on whitespace by exec, like the commands in
                // runCommandLineHugin.
                String convertTiffx = "convert " + xmap[i] + " " + pngfileX;
                String convertTiffy = "convert " + ymap[i] + " " + pngfileY;

                Process procx = Runtime.getRuntime().exec(convertTiffx, null, null);
                System.out.println(convertTiffx);
                // printoutMessage blocks until convert exits, so the PNG exists by the time
                // ImageIO reads it below.
                HuginUtils.printoutMessage(procx);
                
                
                Process procy = Runtime.getRuntime().exec(convertTiffy, null, null);
                System.out.println(convertTiffy);
                HuginUtils.printoutMessage(procy);

                File imgXFile = new File(pngfileX);
                File imgYFile = new File(pngfileY);

                // The two coordinate images are read fresh for each image, and neither is reused
                // across iterations.
                imgx =
                        ImageIO.read(imgXFile);

                imgy =
                        ImageIO.read(imgYFile);

                // The output size comes from the x image alone; the y image is indexed with the
                // same offsets, so it must have at least as many pixels.
                int destHeight = imgx.getHeight();
                int destWidth = imgx.getWidth();

                imgx.getType();
                imgy.getType();

                Raster rax = imgx.getData();
                Raster ray = imgy.getData();

                DataBuffer bx = rax.getDataBuffer();
                DataBuffer by = ray.getDataBuffer();

                // The casts succeed only for images stored as 16-bit unsigned data; any other type
                // throws ClassCastException, which the IOException handler below does not catch.
                short datax[] = ((DataBufferUShort) bx).getData();
                short datay[] = ((DataBufferUShort) by).getData();

                int pix_rowoffset = 0;
                int xLoc, yLoc;
                int xshort, yshort;

                xLoc = 0;
                yLoc = 0;

                // Rows are walked top to bottom and columns left to right over the whole stitched
                // output.
                for (int r = 0; r < destHeight; r++) {
                    pix_rowoffset = r * destWidth;
                    for (int c = 0; c < destWidth; c++) {
                        // Row-major offset into the flat buffer: with destWidth 1000, r = 2 and c
                        // = 5 give 2005.
                        int pixelLoc = pix_rowoffset + c;
                        // Widening a short to int keeps its sign, so stored values from 32768 up
                        // come out negative.
                        xshort = datax[pixelLoc];
                        yshort = datay[pixelLoc];
                        
                        xLoc = xshort;
                        yLoc = yshort;
                        
                        // A value of (0, 0) in both images is treated as no source pixel, so
                        // source pixel (0, 0) itself is never entered in the map.
                        if (xLoc != 0 || yLoc != 0) {          
                            Point2i xy = new Point2i(xLoc, yLoc);
                            Point2i newxy = new Point2i(c, r);
                            // If two output pixels hold the same source coordinate, put keeps the
                            // later one, which is the one furthest down and right in scan order.
                            coordMap.put(xy, newxy);
                        }
                    }
                }
                
                // For "/scans/a/scanner-data_01.png" the key is "scanner-data_01"; processMeshFile
                // finds this map by searching for its own image key inside these keys.
                String key = HuginUtils.getFilenameKey(imgs[i]);
                System.out.println("key = " + key);
                imageMap.put(key, coordMap);
            } catch (IOException e) {
                Logger.getLogger(HuginUtils.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        
        return imageMap;
    }
    
    /**
     * Rewrites an OBJ file as text into objdestfile. An mtllib line triggers processMTLFile, a
     * usemtl line picks the pixel map through the material's image, and each vt line is moved into
     * stitched-image coordinates. Every path is pathStr plus a name. The result lists the names
     * written or used, or is null after an I/O error.
     */
    public static ArrayList processOBJFile(String pathStr, String objsrcfile, String objdestfile, String imageFileName, String stitchedImage, HashMap imageMap) {
        ArrayList savedFiles = new ArrayList();
        String strLine;
        HashMap currentMap = null;
        HashMap imageMTLMap = null;
        
        // The list holds bare names, not paths; MTL names are added when an mtllib line is met.
        savedFiles.add(objdestfile);
        savedFiles.add(stitchedImage);
        savedFiles.add(objsrcfile);
        
        String objsrcfilepath = pathStr + objsrcfile;
        String objdestfilepath = pathStr + objdestfile;
        String imgPath = pathStr + imageFileName;
        String stitchedImgPath = pathStr + stitchedImage;
        
        File imgFile = new File(imgPath);
        File outImgFile = new File(stitchedImgPath);
        
        try {
            // A missing source OBJ lands in the outer FileNotFoundException handler and returns
            // null.
            FileInputStream srcstream = new FileInputStream(objsrcfilepath);
            DataInputStream srcin = new DataInputStream(srcstream);
            BufferedReader srcbr = new BufferedReader(new InputStreamReader(srcin));
            
            FileWriter out;
            BufferedWriter bout;
            
            try {
                out = new FileWriter(objdestfilepath);
                bout = new BufferedWriter(out);
                BufferedImage imgout;

                // All vt values are scaled by the size of this one source image, whichever
                // material is active.
                BufferedImage img = ImageIO.read(imgFile);
                imgout = ImageIO.read(outImgFile);
                
                int srcHeight = img.getHeight();
                int srcWidth = img.getWidth();
                
                int destHeight = imgout.getHeight();
                int destWidth = imgout.getWidth();
                
                while((strLine = srcbr.readLine()) != null) {
                    // startsWith matching is case-sensitive and checks only the start of the line,
                    // so indented or differently cased keywords fall through to the copy branch.
                    if(strLine.startsWith("mtllib")) {
                        int spaceIndex = strLine.indexOf(" ");
                        // Blanks around the file name after "mtllib" are dropped.
                        String mtlFileName = strLine.substring(spaceIndex+1).trim();
                        String newMTLFileName = "new_" + mtlFileName;
                        // Both the existing MTL and its new_ copy must resolve inside the working
                        // folder. Otherwise the IOException is caught below and the method returns
                        // null after part of the output has been written.
                        if (!isInsideFolder(pathStr, mtlFileName) || !isInsideFolder(pathStr, newMTLFileName)) {
                            throw new IOException("MTL file outside of working folder: " + mtlFileName);
                        }
                        savedFiles.add(newMTLFileName);
                        savedFiles.add(mtlFileName);
                        
                        // The returned map, from material name to pathStr + texture name, is what
                        // later usemtl lines use to find their image.
                        imageMTLMap = processMTLFile(pathStr, mtlFileName, newMTLFileName, stitchedImage);
                        
                        // The output OBJ now points at the rewritten MTL, which holds the single
                        // material newimage.
                        String newline = "mtllib " + newMTLFileName;
                        bout.write(newline);
                        bout.newLine();
                    } else if(strLine.startsWith("vt")) {
                        // Expects "vt u v" with single spaces and no third value. With "vt 0.25
                        // 0.75" and a 1024x512 source, xf = 0.25 and yf = 1 - 0.75 = 0.25, so the
                        // lookup pixel is (256, 128) counted from the top-left.
                        int firstSpaceIndex = strLine.indexOf(" ");
                        String numbers = strLine.substring(firstSpaceIndex+1);
                        
                        int secondSpaceIndex = numbers.indexOf(" ");
                        String xcoord = numbers.substring(0, secondSpaceIndex);
                        String ycoord = numbers.substring(secondSpaceIndex+1);
                        
                        // The v value is subtracted from 1 so that it counts rows from the top,
                        // the way image rows and the map keys are indexed.
                        float xf = Float.parseFloat(xcoord);
                        float yf = 1 - Float.parseFloat(ycoord);
                        int x = Math.round(xf * srcWidth);
                        int y = Math.round(yf * srcHeight);
                        Point2i oldCoords = new Point2i(x, y);
                        // An exact centre value is written straight back as "vt 0.5 0.5" without a
                        // lookup; the same line is also the fallback when no mapping is found.
                        if (xf == 0.5 && yf == 0.5) {
                            String newline = "vt 0.5 0.5";
                            bout.write(newline);
                            bout.newLine();
                        } else {
                            if (currentMap != null) {
                                // currentMap is non-null only once a usemtl has named a material
                                // whose image has a map.
                                Point2i newCoords = (Point2i) currentMap.get(oldCoords);
                                if (newCoords != null) {
                                    int newx = newCoords.x;
                                    int newy = newCoords.y;

                                    // Maps the stitched pixel back to UV: pixel (300, 200) in a
                                    // 1200x800 image gives u = 0.25 and v = 1 - 0.25 = 0.75.
                                    Float newx_f = (float) newx / destWidth;
                                    Float newy_f = 1 - ((float) newy / destHeight);

                                    String newline = "vt " + newx_f.toString() + " " + newy_f.toString();
                                    bout.write(newline);
                                    bout.newLine();
                                } else {
                                    // A pixel missing from the map takes the weighted average of
                                    // its mapped neighbours instead.
                                    Point2f avg = checkNeighborMap(oldCoords, currentMap);

                                    // checkNeighborMap returns exactly (0, 0) when no neighbour is
                                    // mapped, and that case writes the centre UV.
                                    if (!avg.equals(new Point2f(0, 0))) {
                                        float newx = avg.x;
                                        float newy = avg.y;

                                        Float newx_f = newx / destWidth;
                                        Float newy_f = 1 - (newy / destHeight);

                                        String newline = "vt " + newx_f.toString() + " " + newy_f.toString();
                                        bout.write(newline);
                                        bout.newLine();
                                    } else {
                                        String newline = "vt 0.5 0.5";
                                        bout.write(newline);
                                        bout.newLine();
                                    }
                                }
                            } else {
                                // Before any usemtl, or when the material's image has no map, the
                                // vt line is copied unchanged.
                                bout.write(strLine);
                                bout.newLine();
                            }
                        }
                    } else if(strLine.startsWith("usemtl")) {
                        int spaceIndex = strLine.indexOf(" ");
                        String mtlName = strLine.substring(spaceIndex+1);
                        // Relies on an earlier mtllib line having filled imageMTLMap. The lookup
                        // is by image path, so it finds a map only if imageMap was keyed the same
                        // way.
                        String imgName = (String)imageMTLMap.get(mtlName);
                        currentMap = (HashMap) imageMap.get(imgName);

                        // Every usemtl becomes newimage, the only material the rewritten MTL
                        // defines.
                        String newline = "usemtl newimage";
                        bout.write(newline);
                        bout.newLine();
                    }
                    else {
                        // Vertices, normals, faces and all other lines pass through unchanged.
                        bout.write(strLine);
                        bout.newLine();
                    }
                }
                
                bout.close();
                out.close();
            } catch (IOException ex) {
                // Any I/O failure, including the folder check above, returns null instead of a
                // partial list.
                Logger.getLogger(HuginUtils.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(HuginUtils.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        
        return savedFiles;
    }
    
    
    /**
     * Loads the OBJ into scene shapes, remaps each DynamicShape3D's texture coordinates with the
     * map found by its texture's filename key, and appends its vertices, normals, UVs and offset
     * indices to shared lists. These lists become one indexed triangle geometry, which is textured
     * with the stitched image and written to destfilename together with an MTL of the same base
     * name. Errors are logged and output is still written. The returned names are the files to
     * keep.
     */
    private static ArrayList processMeshFile(String path, String srcfilename, String destfilename, String stitchedImage, HashMap imageMap) {
        ArrayList savedFiles = new ArrayList();
        HashMap currentMap = null;
        
        savedFiles.add(destfilename);
        savedFiles.add(stitchedImage);
        savedFiles.add(srcfilename);
        
        String srcfilepath = path + srcfilename;
        String destfilepath = path + destfilename;
        String stitchedImgPath = path + stitchedImage;

        File outImgFile = new File(stitchedImgPath);
        
        MeshGraph  graph1 = null;
        DynamicIndexedGeometryArray dynGeometry = null;
        DynamicIndexedGeometryArrayUpdater geometryUpdater = null;
        
        ObjectFile objectfile = new ObjectFile();

        // Running count of vertices from shapes already appended; it offsets the next shape's
        // indices into the combined arrays.
        int vextexNum = 0;
        ArrayList<Point3f> coordsList = new ArrayList<>();
        ArrayList<Vector3f> normsList = new ArrayList<>();
        ArrayList<TexCoord2f> texturesList = new ArrayList<>();
        ArrayList triangleIndexList = new ArrayList();
        
        BufferedImage imgout = null;
        try {
            imgout = ImageIO.read(outImgFile);
            int destHeight = imgout.getHeight();
            int destWidth = imgout.getWidth();
        
            try {
                // A missing source file is logged by the inner handler, and the method goes on to
                // write an empty geometry.
                BranchGroup bg = objectfile.load(srcfilepath);
                Enumeration e = bg.getAllChildren();
                while (e.hasMoreElements()) {
                     // Every child of the loaded group is cast to Shape3D and expected to carry a
                     // Texture2D whose user data is the image name as a String.
                     Shape3D shape = (Shape3D) e.nextElement();
                     
                     Appearance a = shape.getAppearance();
                     Texture2D t = (Texture2D) a.getTexture();
                     // imgPath is just the same string, printed for tracing.
                     String imgname = (String)t.getUserData();
                     
                     String imgPath = imgname;
                     System.out.println("imgname = " + imgname);
                     System.out.println("imgPath = " + imgPath);
                     
                     URL url = null;
                     File imgFile;
                    // The name may be a URL such as a file: URL or a plain path. A malformed URL
                    // is used as a file path, and a URL that is not a valid URI falls back to its
                    // path part.
                    try {
                        url = new URL(imgname);
                        imgFile = new File(url.toURI());
                    } catch (MalformedURLException e2) {
                        imgFile = new File(imgname);
                    } catch (URISyntaxException e1) {
                        imgFile = new File(url.getPath());
                    }
                    
                    BufferedImage img = ImageIO.read(imgFile);
                    
                    int srcHeight = img.getHeight();
                    int srcWidth = img.getWidth();
                    
                    // For "/scans/a/scanner-data_01.png" the key is "scanner-data_01", the same
                    // form computeImageCoordinateMap used for its keys.
                    String imageKey = HuginUtils.getFilenameKey(imgname);
                    System.out.println("imageKey = " + imageKey);
                    
                    String keyStr;
                    // Picks the first map whose key contains this image's key. If nothing matches,
                    // currentMap is null and the UVs are left as they are.
                    currentMap = null;
                    // A HashMap iterates in no defined order, so when several keys contain
                    // imageKey (for example "scan_1" inside "scan_10"), which one is chosen is not
                    // fixed.
                    for (Object key : imageMap.keySet()) {
                        keyStr = (String) key;
                        System.out.println("keyStr = " + keyStr);
                        if (keyStr.contains(imageKey)) {
                            currentMap = (HashMap) imageMap.get(key);
                            break;
                        }
                    }
                    
                    // Shapes that are not DynamicShape3D, or whose geometry is not indexed, add
                    // nothing to the combined lists.
                    if (shape instanceof DynamicShape3D) {
                        GeometryArray geom = (GeometryArray)shape.getGeometry();
                        if (geom instanceof IndexedGeometryArray){
                            // The mesh graph is built from the shape's indexed geometry and
                            // supplies the dynamic geometry whose updater arrays are read below.
                            graph1 = new DefaultMeshGraph((IndexedGeometryArray)geom);
                            
                            dynGeometry = graph1.getGeometry();
                            // A shape whose graph yields no geometry is skipped, and its vertices
                            // are not counted in vextexNum.
                            if (dynGeometry == null)
                                continue;
                            geometryUpdater
                                    = dynGeometry.getGeometryUpdater();
                            
                            //Array for textures mapping. 
                            float [] textures = geometryUpdater.updateTextures;
                            //Array for geometry positions. 
                            float [] coords = geometryUpdater.updateCoords;
                            //Array for geometry normals. 
                            float [] norms = geometryUpdater.updateNormals;
                            // The arrays hold two texture values per vertex and three position and
                            // three normal values per vertex. The UVs written into textures below
                            // are the ones copied into texturesList.
                            int[] indices = geometryUpdater.updateIndices;
                            
                            // Offsets each index by the vertices already collected: if the first
                            // shape had 100 vertices, index 5 of the second shape becomes 105.
                            for (int j=0;j < indices.length;++j) {
                                //Start indices of triangles
                                int newindex = vextexNum + indices[j];
                                triangleIndexList.add(newindex);        
                            }
                            
                            // The count is raised only after the indices are offset, so each
                            // shape's indices use the total from before it.
                            vextexNum += dynGeometry.getGeometry().getVertexCount();
                            
                            // Each vertex is remapped and appended to the three lists at the same
                            // position, so one index array can serve positions, normals and UVs.
                            for (int i = 0; i < dynGeometry.getGeometry().getVertexCount(); i++) {
                                float px = textures[i * 2];
                                // v is flipped to count rows from the top; with a 2048-pixel-high
                                // source, v = 0.75 gives py = 0.25 and row 512.
                                float py = 1 - textures[i * 2 + 1];
                                
                                int x = Math.round(px * srcWidth);
                                int y = Math.round(py * srcHeight);
                                Point2i oldCoords = new Point2i(x, y);
                                // An exact centre value stays at the centre; a shape with no
                                // matching map keeps its UVs as loaded.
                                if (px == 0.5 && py == 0.5) {
                                    textures[i * 2] = 0.5f;
                                    textures[i * 2 + 1] = 0.5f;
                                } else if (currentMap != null) {

                                    // The key is the rounded source pixel, which must equal a key
                                    // from computeImageCoordinateMap exactly.
                                    Point2i newCoords = (Point2i) currentMap.get(oldCoords);
                                    if (newCoords != null) {
                                        int newx = newCoords.x;
                                        int newy = newCoords.y;
                                        // Stitched pixel (600, 300) in a 2400x1200 image becomes u
                                        // = 0.25 and v = 1 - 0.25 = 0.75.
                                        textures[i * 2] = (float) newx / destWidth;
                                        textures[i * 2 + 1] = 1 - ((float) newy / destHeight);
                                    } else {
                                        // checkNeighborMap returns exactly (0, 0) when none of the
                                        // eight neighbours is mapped, and that case falls back to
                                        // the centre UV.
                                        Point2f avg = checkNeighborMap(oldCoords, currentMap);

                                        if (!avg.equals(new Point2f(0, 0))) {

                                            textures[i * 2] = avg.x / destWidth;
                                            textures[i * 2 + 1] = 1 - (avg.y / destHeight);
                                        } else {
                                            textures[i * 2] = 0.5f;
                                            textures[i * 2 + 1] = 0.5f;
                                        }
                                    }
                                }
                                //Store coordinates
                                Point3f pt = new Point3f(coords[i * 3], coords[i * 3 + 1], coords[i * 3 + 2]);
                                // Positions and normals are copied unchanged; only the texture
                                // coordinates are remapped.
                                coordsList.add(pt);
                                
                                Vector3f n = new Vector3f(norms[i * 3], norms[i * 3 + 1], norms[i * 3 + 2]);
                                normsList.add(n);
                                
                                TexCoord2f te = new TexCoord2f(textures[i * 2], textures[i * 2 + 1]);
                                texturesList.add(te);
                            }
                        }
                    }
                 }
                }
            catch (FileNotFoundException ex) {
                // A missing source file is logged, the method continues, and the OBJ written below
                // then holds no vertices.
                Logger.getLogger(HuginUtils.class.getName()).log(Level.SEVERE, null, ex);
            }

        } catch (IOException ex) {
            // Reaching this handler skips every shape, and imgout stays null when the stitched
            // image itself could not be read.
            Logger.getLogger(HuginUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        //Create final geometry
        int geometryFlags = IndexedGeometryArray.COORDINATES
                    | IndexedGeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2;
                    //1 indicate number of texture channel.                    

        // geometry
        IndexedGeometryArray igeom = Java3DGeometryUtils.createIndexedGeometryArray(Java3DGeometryUtils.TRIANGLE_ARRAY, vextexNum, triangleIndexList.size(), geometryFlags);
        
        // Array order matches accumulation order, so combined index i refers to the i-th vertex
        // collected across all shapes.
        Point3f[] coordinates = new Point3f[coordsList.size()];
        Vector3f[] normals = new Vector3f[normsList.size()];
        coordsList.toArray(coordinates);
        normsList.toArray(normals);
        Java3DGeometryUtils.universalSetCoordinates(coordinates, normals, igeom);
        
        // The same offset indices are used for positions, normals and texture coordinates, because
        // the three lists were filled in step.
        int[] indices = new int[triangleIndexList.size()];
        for (int idx=0; idx<indices.length; ++idx)
            indices[idx] = (Integer)triangleIndexList.get(idx);
        // Index arrays are set starting at position 0 of the new geometry, whose vertex and index
        // counts match the collected totals.
        igeom.setCoordinateIndices(0, indices);
        igeom.setNormalIndices(0, indices);
        // UVs go into texture coordinate set 0, the only set requested by TEXTURE_COORDINATE_2
        // above.
        igeom.setTextureCoordinates(0, 0, texturesList.toArray(new TexCoord2f[0]));      
        igeom.setTextureCoordinateIndices(0,0,indices);
        
        // The standard permissions are set on the shape and, further down, on its appearance.
        DynamicShape3D finalshape = new DynamicShape3D();
        Java3DUtils.setStandardPermissions(finalshape);

        Appearance a = new Appearance();
        Appearance defaultApp = Java3DGeometryUtils.defaultAppearance();
        Color3f zero3f  = new Color3f(0f, 0f, 0f);
        Color3f one3f = new Color3f(1.0f, 1.0f, 1.0f);

        // Java 3D's Material takes ambient, emissive, diffuse and specular colours and then
        // shininess, so this gives a white diffuse surface with no ambient, emission or highlight.
        Material newMtl = new Material(zero3f, zero3f, one3f, zero3f, 0f);
        a.setMaterial(newMtl);
                    
        // The texture is attached only if the stitched image was read; otherwise the material is
        // written without a texture.
        if(imgout != null) {  
            // A single-level RGB texture sized to the stitched image, which all remapped UVs now
            // refer to.
            Texture2D newtext = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, imgout.getWidth(), imgout.getHeight());
            ImageComponent2D ic = new ImageComponent2D(ImageComponent2D.FORMAT_RGB4, imgout);
            newtext.setImage(0, ic);
            a.setTexture(newtext);
        }

        Java3DUtils.setStandardPermissions(a);
        finalshape.setAppearance(a);
        finalshape.setGeometry(igeom);
        
        // A new Transform3D is the identity, so saveGeometry writes the vertex positions
        // unchanged.
        Transform3D transform = new Transform3D();
        
        try {        
            // A FileNotFoundException for either output file is logged at the end, and the list is
            // returned without the MTL name.
            FileOutputStream fos = new FileOutputStream(destfilepath);
            Appearance ap = finalshape.getAppearance();

            FileOutputStream fosmtl = null;
            
            //Compute mtlFilename
            int extIndex = destfilename.lastIndexOf(".");
            // The MTL name is destfilename with its last extension replaced: "new_scan.obj" gives
            // "new_scan.mtl", and a name without a dot just gets ".mtl" appended.
            if (extIndex == -1)
                extIndex = destfilename.length();
            String filenameBase = destfilename.substring(0,extIndex);
            String mtltype = ".mtl";
            String mtlString = filenameBase.concat(mtltype);
            // With a null path, the MTL goes to the process's working directory.
            if (path != null) {
                String mtlStringPath = path + mtlString;
                fosmtl = new FileOutputStream(mtlStringPath);
            } else {
                fosmtl = new FileOutputStream(mtlString);
            }
            
            // The same name is written into the MTL and into the usemtl line below, so the two
            // must stay equal.
            String materialName="hugin_material";
            //Save material
            ObjectFile.writeObjectFileMaterial(ap, materialName, 1,
                   destfilename, fosmtl, path, stitchedImage);
            // A failure to close the MTL stream is ignored, and the name is still added to the
            // list.
            try {
                fosmtl.close();
            } catch (IOException ex) {
            }
            
            // Add the mtl file to list.
            savedFiles.add(mtlString);
            
            try {
                // mtllib and usemtl are written before the geometry, so the faces that follow use
                // this material.
                fos.write(("mtllib "+mtlString+"\n").getBytes());
                fos.write(("usemtl "+materialName+"\n").getBytes());
            } catch (IOException ex) {
                Logger.getLogger(TextureMeshAlignUtils.class.getName()).log(Level.SEVERE,  null, ex);
            }
        

            try {
                 // Writes the combined geometry under the object name "0", using the identity
                 // transform and the flag false.
                 ObjectFile.saveGeometry(igeom,
                         "0", transform, false,
                         fos);
                 fos.close();
            } catch (IOException ex) {
                Logger.getLogger(TextureMeshAlignUtils.class.getName()).log(Level.SEVERE,  null, ex);
            }

            
        } catch (FileNotFoundException ex) {
            Logger.getLogger(TextureMeshAlignUtils.class.getName()).log(Level.SEVERE,  null, ex);
        } 
        
        // Holds destfilename, stitchedImage, srcfilename and the MTL name; processFolder keeps
        // these and deletes other new files.
        return savedFiles;
    }
    
    
    /**
     * Estimates where an unmapped source pixel lands by averaging the mapped positions of its
     * eight neighbours. Edge neighbours weigh 1 and diagonal ones 1/sqrt(2). If left maps to (10,
     * 20) and left-top to (8, 18), the result is x = (10 + 8·0.7071)/1.7071 ≈ 9.17 and y = (20 +
     * 18·0.7071)/1.7071 ≈ 19.17.
     */
    private static Point2f checkNeighborMap(Point2i oldCoords, HashMap currentMap) {
        // Stays (0, 0) when no neighbour is mapped, which callers read as no result; a true
        // average of exactly (0, 0) looks the same.
        Point2f avg = new Point2f(0, 0);
        Point2i left = new Point2i(oldCoords.x-1, oldCoords.y);
        Point2i right = new Point2i(oldCoords.x+1, oldCoords.y);
        // The top/bottom labels do not affect the result: the four edge points and four diagonal
        // points together cover all eight neighbours.
        Point2i top = new Point2i(oldCoords.x, oldCoords.y+1);
        Point2i bottom = new Point2i(oldCoords.x, oldCoords.y-1);
        
        Point2i leftTop = new Point2i(oldCoords.x-1, oldCoords.y-1);
        Point2i rightTop = new Point2i(oldCoords.x+1, oldCoords.y+1);
        Point2i leftBottom = new Point2i(oldCoords.x-1, oldCoords.y+1);
        Point2i rightBottom = new Point2i(oldCoords.x+1, oldCoords.y-1);
        
        Point2i newLeft = (Point2i)currentMap.get(left);
        Point2i newRight = (Point2i)currentMap.get(right);
        Point2i newTop = (Point2i)currentMap.get(top);
        Point2i newBottom = (Point2i)currentMap.get(bottom);
        
        Point2i newLeftTop = (Point2i)currentMap.get(leftTop);
        Point2i newRightTop = (Point2i)currentMap.get(rightTop);
        Point2i newLeftBottom = (Point2i)currentMap.get(leftBottom);
        Point2i newRightBottom = (Point2i)currentMap.get(rightBottom);
        
        // nc sums the weights of the neighbours actually found, so the division gives a weighted
        // mean only over mapped pixels.
        float nc = 0.f;
        float w1 = 1.f;
        // 1/sqrt(2) ≈ 0.7071 gives diagonal neighbours less weight, in inverse proportion to their
        // distance.
        float w2 = 1.f/(float)Math.sqrt(2);
        
        if (newLeft != null) {
            avg.add(new Point2f(newLeft.x*w1,newLeft.y*w1));
            nc+=w1;
        }
        if (newRight != null) {
            avg.add(new Point2f(newRight.x*w1,newRight.y*w1));
            nc+=w1;
        }
        if (newTop != null) {
            avg.add(new Point2f(newTop.x*w1,newTop.y*w1));
            nc+=w1;
        }
        if (newBottom != null) {
            avg.add(new Point2f(newBottom.x*w1,newBottom.y*w1));
            nc+=w1;
        }
        
        if (newLeftTop != null) {
            avg.add(new Point2f(newLeftTop.x*w2,newLeftTop.y*w2));
            nc+=w2;
        }
        if (newRightTop != null) {
            avg.add(new Point2f(newRightTop.x*w2,newRightTop.y*w2));
            nc+=w2;
        }
        if (newLeftBottom != null) {
            avg.add(new Point2f(newLeftBottom.x*w2,newLeftBottom.y*w2));
            nc+=w2;
        }
        if (newRightBottom != null) {
            avg.add(new Point2f(newRightBottom.x*w2,newRightBottom.y*w2));
            nc+=w2;
        }
        
        // With no neighbour found, nc is 0 and the division is skipped, leaving (0, 0).
        if (nc != 0.f) {
            avg.x = avg.x / nc;
            avg.y = avg.y / nc;
        }
        
        // The result is in stitched-image pixels, possibly fractional; callers divide it by the
        // stitched image size.
        return avg;
    }

    /**
     * Copies only the first material of mtlFile into newMTLFile, renamed newimage with its map_kd
     * replaced by newImageFile, and drops the lines of every later material. It returns a map from
     * each material name to pathStr plus the texture named by its map_kd line. I/O errors are
     * logged, and whatever was collected is returned.
     */
    private static HashMap processMTLFile(String pathStr, String mtlFile, String newMTLFile, String newImageFile) {
        // A repeated material name overwrites its earlier image entry.
        HashMap imageMTLMap = new HashMap();
        String mtlPath = pathStr + mtlFile;
        String newmtlPath = pathStr + newMTLFile;
        String mtldestfilepath = newmtlPath;
        String strLine;
        String curMTLname = null;
        String curIMGname = null;
        // This name must match the "usemtl newimage" lines that processOBJFile writes.
        String newimage = "newimage";
        // Counts newmtl lines seen so far; lines are written only while it equals 1.
        int ImgCounter = 0;
        
        // A missing input MTL is logged, and an empty map is returned without writing the new
        // file.
        try {
            FileInputStream mtlstream = new FileInputStream(mtlPath);
            DataInputStream mtlin = new DataInputStream(mtlstream);
            BufferedReader mtlbr = new BufferedReader(new InputStreamReader(mtlin));
            
            FileWriter output;
            BufferedWriter bo;
            
            try {
                output = new FileWriter(mtldestfilepath);
                bo = new BufferedWriter(output);
                
                while((strLine = mtlbr.readLine()) != null) {
                    // Matching is case-sensitive and checks only the start of the line, so only a
                    // lowercase map_kd at the line start is recognised.
                    if(strLine.startsWith("newmtl")) {
                        // Lines before the first newmtl arrive while the count is 0 and are
                        // dropped.
                        ImgCounter++;
                        int spaceIndex = strLine.indexOf(" ");
                        String mtlName = strLine.substring(spaceIndex+1);
                        curMTLname = mtlName;
                        // Only the first material heading is written, under the new name.
                        if (ImgCounter == 1) {
                            String newline = "newmtl " + newimage;
                            bo.write(newline);
                            bo.newLine();
                        }
                      } else if(strLine.startsWith("map_kd")) {
                        int spaceIndex = strLine.indexOf(" ");
                        String imgName = strLine.substring(spaceIndex+1);
                        String imgPath = pathStr + imgName;
                        curIMGname = imgPath;
                        // A map_kd line that comes before any newmtl has no material to attach to
                        // and only prints a message.
                        if(curMTLname != null && curIMGname != null)
                            imageMTLMap.put(curMTLname, curIMGname);
                        else
                            System.out.println("MTL file missing newmtl line!");
                        // Only the first material's texture line is replaced with the stitched
                        // image name.
                        if (ImgCounter == 1) {
                            String newline = "map_kd " + newImageFile;
                            bo.write(newline);
                            bo.newLine();
                        }
                    } else {
                          // Other lines of the first material, such as colours, are kept as they
                          // are.
                          if (ImgCounter == 1) {
                            bo.write(strLine);
                            bo.newLine();
                          }
                    }
                }
                
                bo.close();
                output.close();
                
                } catch (IOException ex) {
                    // An I/O error while writing ends the copy; the map collected so far is still
                    // returned.
                    Logger.getLogger(HuginUtils.class.getName()).log(Level.SEVERE, null, ex);
                }
            } catch (FileNotFoundException ex) {
                Logger.getLogger(HuginUtils.class.getName()).log(Level.SEVERE, null, ex);
            }
        
        // Keys are the original material names; values are paths built from pathStr.
        return imageMTLMap;
    }
  
    // Merge obj files and their mtl files into one obj and one mtl file.
    private static String mergeObjFiles(ArrayList objFiles, String path, String folderName) {
        // Output names come from folderName: for "scan7" they are merged_scan_data_scan7.obj and
        // merged_scan_data_scan7.mtl. The method returns the OBJ name, not its path.
        String objdestfile = "merged_scan_data_" + folderName + ".obj";
        String mtldestfile = "merged_scan_data_" + folderName + ".mtl";
        
        String objdestfilepath = path + objdestfile;
        String mtldestfilepath = path + mtldestfile;
        
        FileWriter outObj = null;
        BufferedWriter boutObj = null;
        
        FileWriter outMtl = null;
        BufferedWriter boutMtl = null;
        
        // vCounterOuter is the number of geometric vertices in all earlier files. OBJ face indices
        // count from 1 across the whole file, so each file's indices must be shifted by this
        // amount.
        int vCounterOuter = 0;
        int gCounter = 0;
        
        System.out.println("Start to merge obj files!");
        
        try {
            outObj = new FileWriter(objdestfilepath);
            boutObj = new BufferedWriter(outObj);
            
            outMtl = new FileWriter(mtldestfilepath);
            boutMtl = new BufferedWriter(outMtl);
            
            // Both writers were just created, so this test is always true here; I/O errors go to
            // the outer handler instead.
            if(boutObj != null && boutMtl != null) {
                
                int vCounterInner = 0;
                
                for(int i = 0; i < objFiles.size(); i++) {
                    // Adds the previous file's vertex count before resetting it. If the first file
                    // had 100 v lines, faces in the second file are shifted by 100.
                    vCounterOuter += vCounterInner;
                    vCounterInner = 0;
                    String objfile = (String)objFiles.get(i);
                    String objsrcfilepath = path + objfile;
                    
                    try {
                        FileInputStream srcstream = new FileInputStream(objsrcfilepath);
                        DataInputStream srcin = new DataInputStream(srcstream);
                        BufferedReader srcbr = new BufferedReader(new InputStreamReader(srcin));
                        
                        String strLine;
                        String swtichLine = null;

                        while((strLine = srcbr.readLine()) != null) {
                            // Every referenced MTL file is appended, in order, to the merged MTL.
                            if(strLine.startsWith("mtllib")) {
                                int spaceIndex = strLine.indexOf(" ");
                                // Blanks around the file name after "mtllib" are dropped. The
                                // MTL files are concatenated as they are, so material names must
                                // already differ between files.
                                String mtlFileName = strLine.substring(spaceIndex + 1).trim();
                                // An MTL resolving outside the folder raises an IOException,
                                // caught by the per-file handler, which skips the rest of that
                                // OBJ.
                                if (!isInsideFolder(path, mtlFileName)) {
                                    throw new IOException("MTL file outside of working folder: " + mtlFileName);
                                }
                                String mtlPath = path + mtlFileName;
                                FileInputStream mtlstream = new FileInputStream(mtlPath);
                                DataInputStream mtlin = new DataInputStream(mtlstream);
                                BufferedReader mtlbr = new BufferedReader(new InputStreamReader(mtlin));
                                
                                String strLineMtl;
                                // MTL lines are appended without any change, and the input stream
                                // is not reused after the loop.
                                while((strLineMtl = mtlbr.readLine()) != null) {
                                    boutMtl.write(strLineMtl);
                                    boutMtl.newLine();
                                }
                                
                                // Only the first file writes an mtllib line, pointing at the
                                // merged MTL. Its usemtl, if one came before mtllib, is written
                                // right after it.
                                if(i == 0) {
                                    String newline = "mtllib  " + mtldestfile;
                                    boutObj.write(newline);
                                    boutObj.newLine();
                                    
                                    // swtichLine is non-null here only when the first file's
                                    // usemtl came before its mtllib line.
                                    if(swtichLine != null) {
                                        boutObj.write(swtichLine);
                                        boutObj.newLine();
                                    }
                                }
                                
                            } else if(strLine.startsWith("usemtl")) {
                                // A g line carrying the current group counter is written before
                                // each usemtl; the counter is not increased here, so it repeats
                                // the number of the next g line.
                                String news = "g newg" + new Integer(gCounter).toString();
                                boutObj.write(news);
                                boutObj.newLine();
                                
                                // From the second file on, usemtl is copied at once; for the first
                                // file it is held back for the mtllib branch.
                                if(i != 0) {
                                    boutObj.write(strLine);
                                    boutObj.newLine();
                                }
                                else {
                                    swtichLine = strLine;
                                }
                                
                                
                            } else if(strLine.startsWith("vt")) {
                                // Texture coordinate lines are copied unchanged.
                                boutObj.write(strLine);
                                boutObj.newLine();
                            } else if(strLine.startsWith("v") && !strLine.startsWith("vn")) {
                                // Only plain "v" lines are counted, because "vt" lines were taken
                                // by the branch above and "vn" lines are excluded here.
                                boutObj.write(strLine);
                                boutObj.newLine();
                                vCounterInner++;
                            } else if(strLine.startsWith("f")) {
                                // Each "a/b" token of a face is rewritten with both numbers
                                // shifted. For "f 1/2 3/4" with vCounterOuter 100, the first pass
                                // reads "1" and "2" and cuts the line to "2 3/4", the second reads
                                // "3" and "4", and the result is "f 101/102 103/104".
                                String newline = "f";
                                
                                // Tokens must have exactly the form a/b separated by single
                                // spaces; the loop ends when no slash is left.
                                while(strLine.contains("/")) {
                                    // sindex is the first slash and spaceIndex the first space, so
                                    // an is the text between them, the vertex number of the
                                    // current token.
                                    int sindex = strLine.indexOf("/"); 
                                    int spaceIndex = strLine.indexOf(" ");
                                    String subString = strLine.substring(sindex);
                                    int spaceIndex1 = subString.indexOf(" ");
                                    if(spaceIndex1 < 0)
                                        spaceIndex1 = subString.length();                              
                                                                        
                                    // Works because each pass cuts strLine just after the slash,
                                    // leaving the previous texture number before the first space.
                                    String an = strLine.substring(spaceIndex+1, sindex);
                                    int sIndex1 = subString.indexOf("/");
                                    String bn = subString.substring(sIndex1+1, spaceIndex1);
                                    // Dropping everything up to the consumed slash moves on to the
                                    // next token.
                                    strLine = strLine.substring(sindex+1);
                                   
                                    int a = Integer.parseInt(an);
                                    int b = Integer.parseInt(bn);
                                    
                                    // Both numbers get the same offset, so texture indices are
                                    // assumed to grow in step with vertex counts.
                                    int newa = a + vCounterOuter;
                                    int newb = b + vCounterOuter;
                                    
                                    String newas = new Integer(newa).toString();
                                    String newbs = new Integer(newb).toString();
                                    
                                    newline = newline + " " + newas + "/" + newbs;  
                                } 

                                boutObj.write(newline);
                                boutObj.newLine();
                                
                            } else if(strLine.startsWith("g")) {
                                // Each group gets a new name newg0, newg1 and so on, in the order
                                // g lines appear across all files.
                                String news = "g newg" + new Integer(gCounter).toString();
                                gCounter++;
                                boutObj.write(news);
                                boutObj.newLine();                              
                            }
                            else {
                                // Comments, vn, s and any other lines pass through unchanged.
                                boutObj.write(strLine);
                                boutObj.newLine();
                            }
                        }                      
                    } catch (IOException ex) {
                    // A failure in one file is logged and merging moves on to the next file; the
                    // vertices it counted before the failure still shift later files.
                    Logger.getLogger(HuginUtils.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } 
                
                // The writers are closed only after the last file, so an earlier exception skips
                // these closes.
                boutObj.close();
                outObj.close();
                boutMtl.close();
                outMtl.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(HuginUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // The merged file is written into path and later kept by processFolder as the source OBJ.
        System.out.println("Finish merging obj files!");
        
        // Returns the name even when writing failed.
        return objdestfile;
    }
    
    /**
     * Throws IllegalArgumentException when the file is missing, not writable, or not deleted.
     * processFolder does not catch it, so a failure stops the whole run.
     */
    public static void deleteFile(String fileName) {
    // A File object to represent the filename
    File f = new File(fileName);

    // Make sure the file or directory exists and isn't write protected
    if (!f.exists())
      throw new IllegalArgumentException(
          "Delete: no such file or directory: " + fileName);

    // canWrite must be true before deletion is even tried.
    if (!f.canWrite())
      throw new IllegalArgumentException("Delete: write protected: "
          + fileName);

    // Attempt to delete it
    boolean success = f.delete();

    // File.delete returns false instead of throwing, so the result is checked here.
    if (!success)
      throw new IllegalArgumentException("Delete: deletion failed");
  }
     
    /**
     * Returns the part of the name between the last forward or back slash and the first ".jpg" or
     * ".png". For "/scans/a/img01.png" this gives "img01"; a name with neither extension keeps
     * everything after the last separator.
     */
    static String getFilenameKey(String strWithFilename) {
        String extensionSeparator = ".";
        String pathSeparator1 = "\\";
        String pathSeparator2 = "/";
        // A missing extension makes its position the string length, so the minimum below picks
        // whichever extension is present, or the end.
        int dot1 = strWithFilename.indexOf(".jpg");
        int dot2 = strWithFilename.indexOf(".png");
        if (dot1 < 0)
            dot1 = strWithFilename.length();
        if (dot2 < 0)
            dot2 = strWithFilename.length();
        // When both extensions occur, the earlier one ends the key.
        int dot = dot1 > dot2 ? dot2 : dot1;
        int sep1 = strWithFilename.lastIndexOf(pathSeparator1);
        int sep2 = strWithFilename.lastIndexOf(pathSeparator2);
        // lastIndexOf returns -1 with no separator, so sep + 1 is 0 and the key starts at the
        // beginning.
        int sep = sep1 > sep2 ? sep1 : sep2;
        return strWithFilename.substring(sep + 1, dot);
    }
    
    // Merge obj files into one if there are several, stitch the images with Hugin
    // and remove the intermediate files afterwards.
    private static void processFolder(String path) {
        // path must end with "/", because the folder name is read from between the last two
        // slashes and file names are appended directly.
        System.out.println(path);
        String objSrcFile = null;
        String objDestFile = null;
        
        // For "/data/scan7/" the last slash is at the end and the one before it precedes "scan7",
        // so folderName is "scan7".
        int slashIndex1 = path.lastIndexOf("/");
        int slashIndex2 = path.lastIndexOf("/", slashIndex1-1);

        String folderName = path.substring(slashIndex2 + 1, slashIndex1);
        System.out.println(folderName);
                    
        // The stitched image name includes the folder name, so stitched images from different
        // folders have different names.
        String outImg = "merged_texture_" + folderName + ".jpg";
        // Passed unchanged after -v to the optimising command.
        String FOV = "62.7";
        
        File dir = new File(path);
        // dir.list returns names only, and they are joined with path where needed.
        String[] allFiles = dir.list();
        
        ArrayList imgStrs = new ArrayList();
        ArrayList oriFiles = new ArrayList();;
        boolean mergeObjFile = false;
        int objCounter = 0;
        ArrayList objList = new ArrayList();
        // oriFiles records every file present before processing; none of them is ever deleted
        // below.
        for (int i=0; i<allFiles.length; i++) {
            // OBJ files whose names start with "new" are excluded, so outputs from an earlier run
            // are not taken as input.
            if (allFiles[i].endsWith("obj") && !allFiles[i].startsWith("new")) {
                objCounter ++;
                objList.add(allFiles[i]);
            } 
            oriFiles.add(allFiles[i]);
        }
        
        // With more than one OBJ, they are merged into a single source first.
        if(objCounter > 1)
            mergeObjFile = true;
        
        // This listing is taken before the merge, so it is used here only to find the single OBJ
        // and the PNG images.
        String[] allFs = dir.list();
        if(mergeObjFile) {
            String mergedObjfile = mergeObjFiles(objList, path, folderName);
            objSrcFile = mergedObjfile;
            objDestFile = "new_" + objSrcFile;
        } else {
            // With at most one candidate, this picks it and names the output new_ plus its name.
            for (int i=0; i < allFs.length; i++) {
                if (allFs[i].endsWith("obj") && !allFs[i].startsWith("new")) {
                    objSrcFile = allFs[i];
                    objDestFile = "new_" + allFs[i];
                }  
            }
        }
        
        for (int i=0; i < allFs.length; i++) {
            // Every PNG in the folder except the stitched output is passed to the stitching
            // commands.
            if (allFs[i].endsWith("png") && !allFs[i].equals(outImg))
                imgStrs.add(allFs[i]);
        }
        
        // The image order here sets the align#### numbering used to pair images with their
        // coordinate files.
        String[] imgs = new String[imgStrs.size()];
        imgStrs.toArray(imgs);
        
        //Pre progress, call Hugin's functions
        if (imgs.length != 0 && objSrcFile != null) {
            // runCommandLineHugin is an instance method, so an object is created just to call it.
            HuginUtils h = new HuginUtils();
            HashMap map = h.runCommandLineHugin(path, imgs, outImg, FOV);
            ArrayList keepFiles = null;
            
            // The mesh is rewritten with the maps from the coordinate images; the returned names
            // are the outputs to keep.
            keepFiles = processMeshFile(path, objSrcFile, objDestFile, outImg, map);
            
            // Kept: the names processMeshFile returned, every input image, and every file present
            // before processing.
            if(keepFiles != null) {
                keepFiles.addAll(Arrays.asList(imgs));
                keepFiles.addAll(oriFiles);
            
                // A fresh listing is taken so that files created by the commands are seen.
                String[] files = dir.list();

                // Everything else is deleted, including temp.pto, the align files and their PNG
                // copies.
                for(int i = 0; i < files.length; i++) {
                    if(!keepFiles.contains(files[i])) {
                        String filePath = path + files[i];
                        // deleteFile throws if a file cannot be removed, and the exception ends
                        // the program.
                        deleteFile(filePath);
                    }
                }
            } else {
                // Without a keep list, everything created since the start is removed.
                String[] files = dir.list();

                for(int i = 0; i < files.length; i++) {
                    if(!oriFiles.contains(files[i])) {
                        String filePath = path + files[i];
                        deleteFile(filePath);
                    }
                }                
            }
            
        } else
            System.out.println("Missing obj file or missing images!"); 
    }
    
    /**
     * Expects one argument, a folder path ending in "/". If the folder holds any subdirectory,
     * each subdirectory is processed as its own scan folder; otherwise the folder itself is
     * processed.
     */
    public static void main(String[] args) {
        if(args.length == 1) {
            String path = args[0];
            File dir = new File(path);
            String[] allFiles = dir.list();
            
            // A single directory entry is enough to switch to multi-folder mode, and then plain
            // files at the top level are not processed.
            boolean hasSubFolder = false;
            for (int i=0; i < allFiles.length; i++) {
                String subpath = path + allFiles[i];
                File subDir = new File(subpath);
                if (subDir.isDirectory()) {
                    hasSubFolder = true;
                }
            }
            
            if(hasSubFolder) {
                System.out.println("Process multiple scan folders!");
                for (int i=0; i < allFiles.length; i++) {
                    // The trailing slash is added because processFolder reads the folder name from
                    // the last two slashes and joins names to the path directly.
                    String subpath = path + allFiles[i] + "/";
                    File subDir = new File(subpath);
                    if (subDir.isDirectory())
                        processFolder(subpath);
                }
            } else {
                // Here path itself must already end with "/".
                System.out.println("Process single scan folder!");
                processFolder(path);
            }
        } else {
            // Any number of arguments other than one prints this message and does nothing else.
            System.out.println("Please input valid working path variable");
        }
        
        
    }
}
