/*
 * Shows two images side by side, each fitted into an 800x400 pane, with buttons to zoom, place and
 * clear control points, and overlay a mask built from an OBJ mesh. Show Mask loads each OBJ path
 * given to setObjFileName and draws the mesh's texture-space triangles in white on black. It ANDs
 * that mask into the pane's image and stores the mask and a polygon-to-triangle map in public
 * fields. Pick Control Point depends on those masks. Continue adds a permit to slock, so a thread
 * that acquires slock waits until the user presses it.
 */
package gui;

import app.ImageProcessor;

import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicShape3D;

import graph.DefaultMeshGraph;
import graph.MeshGraph;

import gui.j3d.MouseImagePointAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Shape3D;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.vecmath.Point2i;

import loaders.obj.ObjectFile;

public class MatchImagesFrame extends JFrame {
    
    //Image l,r, original,changed (current)
    public ImagePane oriImagePane;
    public ImagePane tarImagePane;
    
    /**
     * Images passed to the constructor; the panes are built from these, and their sizes set the
     * starting scale.
     */
    Image oriImage, tarImage;  // Original images
    /**
     * Stay null until Show Mask has produced a mask for that side, and Pick Control Point checks
     * them.
     */
    Image oriMaskImage, tarMaskImage;
    
    /**
     * OBJ paths set through setObjFileName; while one is null, Show Mask leaves that side alone.
     */
    String oriObjFile;
    String tarObjFile;
    
    /**
     * Wide enough for two 800-pixel panes side by side plus the button row below.
     */
    private final Dimension framesize = new Dimension(1620, 410); 
    /**
     * Each image is first scaled to fit inside this box without changing its aspect ratio.
     */
    private final Dimension panesize = new Dimension(800, 400); 
    
    public Object lock = new Object();
    /**
     * Starts with zero permits, so the first acquire blocks; each Continue click adds exactly one
     * permit.
     */
    public Semaphore slock = new Semaphore(0);
    
    /**
     * Keys are triangles in image pixel coordinates and values are triangle numbers in the mesh's
     * index array; each Show Mask replaces the map.
     */
    public HashMap polyTriMap_ori = new HashMap();
    public HashMap polyTriMap_tar = new HashMap();
    
    
    /**
     * The frame is built, packed and made visible before the constructor returns.
     */
    public MatchImagesFrame(Image oriimg, Image tarimg)
    {
        oriImage = oriimg;
        tarImage = tarimg;
        initializeFrame();
    }
    
    private void initializeFrame()
    {
        //initialize Frame
        getContentPane().setLayout(new BorderLayout());
        setTitle("Image Matching Frame");
        GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
        GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);
        // Closing this frame ends the whole JVM, not just the window.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        
        setPreferredSize(framesize);
        
        oriImagePane = new ImagePane(oriImage);
        tarImagePane = new ImagePane(tarImage);
        
        int oriHeight = oriImage.getHeight(oriImagePane);
        int oriWidth = oriImage.getWidth(oriImagePane);
        int tarHeight = tarImage.getHeight(tarImagePane);
        int tarWidth = tarImage.getWidth(tarImagePane);
         
        final float scalex_ori = (float)panesize.width/(float)oriWidth;
        final float scaley_ori = (float)panesize.height/(float)oriHeight;
        final float scalex_tar = (float)panesize.width/(float)tarWidth;
        final float scaley_tar = (float)panesize.height/(float)tarHeight;

        // The smaller factor keeps the whole image visible: a 1600x1200 image gives 0.5 and 0.333,
        // so 0.333 is used and it is drawn at 533x400.
        final float scale_ori = Math.min(scalex_ori, scaley_ori); 
        final float scale_tar = Math.min(scalex_tar, scaley_tar); 

        oriImagePane.setScale(scale_ori);     
        tarImagePane.setScale(scale_tar); 
               
        oriImagePane.setPreferredSize(panesize);
        tarImagePane.setPreferredSize(panesize);
        
        // The first image sits on the right and the second on the left.
        add(oriImagePane, BorderLayout.EAST);
        add(tarImagePane, BorderLayout.WEST);
        
        //Added to continue button

        JPanel buttonPanel = new JPanel();

        JButton conButton = new JButton("Continue");
        
        conButton.addActionListener(new ActionListener(){
               public void actionPerformed(ActionEvent e)
               {
                   slock.release();
               }
        });
        
        buttonPanel.add(conButton);
        
        JButton zoomInButton = new JButton("Zoom In");
        
        zoomInButton.addActionListener(new ActionListener(){
               public void actionPerformed(ActionEvent e)
               {
                   // Both panes are zoomed by the same factor, so they keep the same relative
                   // scale; Zoom Out undoes this by halving.
                   oriImagePane.setScale(oriImagePane.getScale()*2.0f);  
                   tarImagePane.setScale(tarImagePane.getScale()*2.0f);  
               }
        });
       
        buttonPanel.add(zoomInButton);
        
        JButton zoomOutButton = new JButton("Zoom Out");
        
        zoomOutButton.addActionListener(new ActionListener(){
               public void actionPerformed(ActionEvent e)
               {
                   oriImagePane.setScale(oriImagePane.getScale()*0.5f);
                   tarImagePane.setScale(tarImagePane.getScale()*0.5f);
               }
        });
       
        buttonPanel.add(zoomOutButton);

        JButton pickButton = new JButton("Pick Control Point");
        
        pickButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                // The point adapter needs the mask image, so picking on the first image is refused
                // until Show Mask has run; the second image is silently skipped if it has no mask.
                if(oriMaskImage != null)
                {
                    
                    MouseImagePointAdapter mia_ori = new MouseImagePointAdapter(oriImagePane);
                    mia_ori.setMaskImage(oriMaskImage);
                    // Every click adds one more adapter to the pane; Remove Control Points is what
                    // takes them all off again.
                    oriImagePane.addMouseListener(mia_ori);
                }else{
                    JOptionPane.showMessageDialog(null,"Please Show Image Mask First!");
                }
                
                if(tarMaskImage != null)
                {
                    MouseImagePointAdapter mia_tar = new MouseImagePointAdapter(tarImagePane);
                    mia_tar.setMaskImage(tarMaskImage);
                    tarImagePane.addMouseListener(mia_tar);
                }
                
            }
        });
        buttonPanel.add(pickButton);
        
        JButton removeButton = new JButton("Remove Control Points");

        removeButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                // Removes every mouse listener on each pane, not only the adapters added by Pick
                // Control Point.
                MouseListener mla_ori[] = oriImagePane.getMouseListeners();
                
                for(int i = 0; i < mla_ori.length; i ++)
                    oriImagePane.removeMouseListener(mla_ori[i]);
                
                MouseListener mla_tar[] = tarImagePane.getMouseListeners();
                for(int i = 0; i < mla_tar.length; i ++)
                    tarImagePane.removeMouseListener(mla_tar[i]);
                
                
                // Points are cleared only after the listeners are gone, so no click can add a new
                // one in between.
                oriImagePane.getImagePanel().clearControlPoint();
                tarImagePane.getImagePanel().clearControlPoint();
                
                oriImagePane.revalidate();
                oriImagePane.repaint();
                
                tarImagePane.revalidate();
                tarImagePane.repaint();
            }
        }
        );
        
        buttonPanel.add(removeButton);
        
        JButton maskButton = new JButton("Show Mask");
        
        maskButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                if(oriObjFile != null)
                {
                    // showMask returns a two-element list: the black-and-white mask at index 0 and
                    // the polygon map at index 1.
                    ArrayList list_ori = showMask(oriObjFile, oriImagePane);        
                    // The raw mask is stored here, not the masked image, since the point adapter
                    // receives this field.
                    oriMaskImage = (Image)list_ori.get(0);
                    polyTriMap_ori = (HashMap)list_ori.get(1);
                }           
                if(tarObjFile != null)
                {
                    ArrayList list_tar = showMask(tarObjFile, tarImagePane);
                    tarMaskImage = (Image)list_tar.get(0);
                    polyTriMap_tar = (HashMap)list_tar.get(1);
                }
                
            }
        }
        );
        
        buttonPanel.add(maskButton);
        
        add(buttonPanel, BorderLayout.SOUTH);
        
        pack();
        setVisible(true);
   
 
    }
    
    /**
     * Builds a mask the size of the pane's current image from the mesh in objFile and ANDs it into
     * that image. Returns the mask and a map from each drawn triangle to its triangle number. If
     * no usable geometry is found, it returns an all-black mask and an empty map and leaves the
     * image as it was.
     */
    private ArrayList showMask(String objFile, ImagePane imagePane)
    {
        ArrayList returnList = new ArrayList();
	
	MeshGraph graph1 = null;
	DynamicIndexedGeometryArray dynGeometry = null;
	DynamicIndexedGeometryArrayUpdater geometryUpdater = null;
        
        int height, width;
        // Sized from the image the panel holds now; after one Show Mask this is already the masked
        // image, so a second run masks it again.
        height = imagePane.getImagePanel().originalImage.getHeight(imagePane);
        width = imagePane.getImagePanel().originalImage.getWidth(imagePane);
        
	// Cleared to black, so every pixel no triangle covers becomes zero when ANDed with the image.
	BufferedImage mask = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);  
	Graphics2D gmask = (Graphics2D) mask.getGraphics();

	gmask.setBackground(java.awt.Color.BLACK);
	gmask.clearRect(0, 0, width, height);

        HashMap map = new HashMap();
                
        ObjectFile objectfile = new ObjectFile();

        try {		
            // Every child of the loaded group is cast to Shape3D; only DynamicShape3D shapes with
            // indexed geometry are turned into a mesh graph.
            BranchGroup bg = objectfile.load(objFile);

            for (Enumeration e = bg.getAllChildren(); e.hasMoreElements();) {
                Shape3D shape = (Shape3D) e.nextElement();
                if (shape instanceof DynamicShape3D) {
                    GeometryArray geom = (GeometryArray) shape.getGeometry();

                    if (geom instanceof IndexedGeometryArray) {
                        // If several shapes qualify, the geometry of the last one is the one used.
                        graph1 = new DefaultMeshGraph((IndexedGeometryArray) geom);
                        dynGeometry = graph1.getGeometry();
                    }
                }
            }

        } catch (FileNotFoundException ex) {
            // Only a missing file is caught here; dynGeometry then stays null and the black mask
            // and empty map are returned.
            Logger.getLogger(MatchImagesFrame.class.getName()).log(Level.SEVERE, null, ex);

        }

        if(dynGeometry != null)
        {
            gmask.setColor(Color.WHITE);

            geometryUpdater = dynGeometry.getGeometryUpdater();

            // updateIndices holds three vertex indices per triangle, and updateTextures holds a
            // u,v pair per vertex, hence the index*2 offsets below.
            int updateIndices[] = geometryUpdater.updateIndices;
            float updateTextures[] = geometryUpdater.updateTextures;

            int i;
            // Integer division drops any trailing indices that do not make a whole triangle.
            for (i = 0; i < updateIndices.length / 3; i++) 
            {
                int indexA = updateIndices[i * 3];
                int indexB = updateIndices[i * 3 + 1];
                int indexC = updateIndices[i * 3 + 2];


                float x_A, y_A, x_B, y_B, x_C, y_C;

                x_A = updateTextures[indexA * 2];
                // Texture v runs upward while image rows run downward, so it is flipped: v=0.25
                // becomes 0.75, which is row 450 of a 600-row image.
                y_A = 1 - updateTextures[indexA * 2 + 1];
                x_B = updateTextures[indexB * 2];
                y_B = 1 - updateTextures[indexB * 2 + 1];
                x_C = updateTextures[indexC * 2]; 
                y_C = 1 - updateTextures[indexC * 2 + 1];

                
                // A triangle is drawn only if none of its six coordinates equals exactly 0.5; any
                // other triangle is left out of both the mask and the map.
                if((x_A != 0.5) && (y_A != 0.5) && (x_B != 0.5) && (y_B != 0.5) && (x_C != 0.5) && (y_C != 0.5))
                
                {
                    // Texture coordinates in 0..1 are scaled to pixels and rounded: u=0.25 on an
                    // 800-wide image gives x=200.
                    Point2i img_a = new Point2i(Math.round(x_A * width), Math.round(y_A * height));
                    Point2i img_b = new Point2i(Math.round(x_B * width), Math.round(y_B * height));
                    Point2i img_c = new Point2i(Math.round(x_C * width), Math.round(y_C * height));

                    int xPt[] = new int[3];
                    int yPt[] = new int[3];

                    xPt[0] = img_a.x;
                    yPt[0] = img_a.y;
                    xPt[1] = img_b.x;
                    yPt[1] = img_b.y;
                    xPt[2] = img_c.x;
                    yPt[2] = img_c.y;
                    
                    // skip degenerate triangles
                    if(img_a.equals(img_b) || img_b.equals(img_c) || img_c.equals(img_a))
                        continue;
                    
                    // Built only to serve as the map key; the fill below draws the same three
                    // points.
                    Polygon p = new Polygon(xPt, yPt, 3);
                    gmask.fillPolygon(xPt, yPt, 3);   
                    
                    // The value i is the triangle's position in updateIndices divided by three, so
                    // a triangle found by pixel can be traced back to the mesh.
                    map.put(p, i);
                          
                }
                
            }
            // The drawing context is released before the mask is read in createMaskImage.
            gmask.dispose();
            Image newImage = createMaskImage(imagePane.getImagePanel().originalImage, mask);
            // The pane now shows the masked image, and later Show Mask runs read it as their
            // starting image.
            imagePane.setOriginalImage(newImage);         
        } 
        // The mask is returned even when no geometry was found, so callers always get a non-null
        // image at index 0.
        returnList.add(mask);
        returnList.add(map);
        return returnList;
        
    }

    /**
     * ANDs each pixel of the image with the matching mask pixel, one row at a time. A white mask
     * pixel keeps the colour, and a black one keeps only the alpha bits: 0xFF8040C0 & 0xFF000000
     * gives 0xFF000000. The mask must be at least as wide and tall as the image.
     */
    private Image createMaskImage(Image oriImage, Image mask) {
        BufferedImage bi_ori = ImageProcessor.toBufferedImage(oriImage);
        BufferedImage bi_mask = ImageProcessor.toBufferedImage(mask);
        
        int width = bi_ori.getWidth();
        int height = bi_ori.getHeight();
        
        // BufferedImage cannot be constructed with TYPE_CUSTOM, so such images are rebuilt as
        // TYPE_INT_ARGB instead.
        BufferedImage bi_new = new BufferedImage( width, height, bi_ori.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bi_ori.getType() );

        // Buffers for a single row, reused on every row so only width ints are allocated for each
        // of the three.
        int[] rgbim1 = new int[width];
        int[] rgbim2 = new int[width];
        int[] rgbim3 = new int[width];
        
        for(int row = 0; row < height; row++)
        {
            bi_ori.getRGB(0, row, width, 1, rgbim1, 0, width);           
            bi_mask.getRGB(0, row, width, 1, rgbim2, 0, width);
            
            for(int col = 0; col < width; col++)
                rgbim3[col] = rgbim1[col] & rgbim2[col];
           
            bi_new.setRGB(0, row, width, 1, rgbim3, 0, width);
        }
        return bi_new;
    }
    
    /**
     * Hands both point maps to the panels and repaints, so the points appear without any user
     * input.
     */
    public void addControlPoints(HashMap oriMap, HashMap tarMap)
    {
        oriImagePane.getImagePanel().setControlPoint(oriMap);
        tarImagePane.getImagePanel().setControlPoint(tarMap);
        
        oriImagePane.repaint();
        tarImagePane.repaint();
    }

    /**
     * Must be called before Show Mask is pressed; either argument may be null to leave that side
     * unmasked.
     */
    public void setObjFileName(String oriObj, String tarObj) 
    {
        oriObjFile = oriObj;
        tarObjFile = tarObj;     
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // main opens the frame without setting OBJ paths, so Show Mask and therefore Pick Control
        // Point do nothing in this run.
        String oriImageName = "/home/demo/test/merged_texture_pyramid_06.jpg";
        String tarImageName = "/home/demo/test/merged_texture_pyramid_08.jpg";
        
        System.out.println(oriImageName);
        System.out.println(tarImageName);  
        
        File imgFile_ori = new File(oriImageName);
        File imgFile_tar = new File(tarImageName);
        
        try 
        {
            
            BufferedImage oriImage = ImageIO.read(imgFile_ori);
            BufferedImage tarImage = ImageIO.read(imgFile_tar);
           
            // The constructor already shows the frame, so the reference is not needed afterwards.
            MatchImagesFrame frame  = new MatchImagesFrame(oriImage, tarImage);    
        } catch (IOException ex) {
            // If reading either image fails, the error is logged and no frame is opened.
            Logger.getLogger(MatchImagesFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
    
}
