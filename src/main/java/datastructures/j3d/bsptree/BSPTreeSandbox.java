/*
 * Loads mesh files into Java3D scene graphs, quantizes their coordinates, runs boolean face
 * splitting on three kinds of BSP-style trees (BSPNode, PPT_Node, POP_Node), and draws the
 * results, so that methods from these tree classes can be tested and seen. Most routines build
 * triangles through makePolygons or getBRep, turn them into a Shape3D in reconstructShape3D, and
 * add it under a name to a RenderFrame through showObject, showPoints or the edge helpers.
 * Quantization uses one power-of-two grid taken from the largest exponent of both inputs. The
 * results are checked with BigDecimal triple products and an edge-manifold test. The static rframe
 * is shared by main, the tree browsers, the embedding code and the welding calls, so main must
 * assign it first.
 */
package datastructures.j3d.bsptree;

import app.RenderFrame;

import com.sun.j3d.utils.geometry.Sphere;

import graph.DefaultMeshGraph;
import graph.MeshGraph;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/** class used for the testing, displaying, and visualization of various Java3D/BSPTree methods. 
 * 
 * @see BSPTree
 * @see BSPNode
 * @see POP_PileOfPlanes
 * @see POP_RootNode
 *
 */
public class BSPTreeSandbox {
    
    /**
     * Assigned once in main and read directly by the tree selection listeners,
     * computeExactNumericalEmbedding and the PPT weldEdges call; showObject calls addDataSet on it
     * without a null check, so those paths need main to have run first.
     */
    static RenderFrame rframe;
        
    /**
     * Resolves the name to a URI through RenderFrame, opens it, picks the zip or plain reader, and
     * returns only the first BranchGroup the reader produced, or null when nothing could be read.
     */
    public static BranchGroup loadFile(String inputFile)
    {
        BranchGroup[] sceneBG=null;
        URI uri = RenderFrame.convertToURI(inputFile);
        try
        {
            URL url=uri.toURL();
            String urlLC=url.toString().toLowerCase();
            String urlStr=url.toString();
            System.out.println("urlString = "+urlStr);
            String[] path_filename=RenderFrame.stripPathChars(url);
            String path=path_filename[0];
            String filename=path_filename[1];
            String path_and_filename = url.getFile();
            System.out.println("path+file = " +path_and_filename);
            URLConnection urlc = url.openConnection();
            long urlfileLength=urlc.getContentLength();
            System.out.println("Stream is " +urlfileLength+" bytes long.");
            // URLConnection reports -1 when the length is unknown, so such sources return null
            // before any stream is opened.
            if (urlfileLength<0) return null;
            InputStream istream=new BufferedInputStream(url.openStream());
            // A content length that does not fit in an int ends the whole JVM rather than
            // returning null.
            if (urlfileLength>Integer.MAX_VALUE)
            {
                System.out.println("Error:File length too large to store in 1-dimensional array"); 
                System.exit(0);
            }
            if (urlfileLength>Integer.MAX_VALUE)
            {
                System.out.println("Error:File length too large to store in 1-dimensional array"); 
                System.exit(0);
            }
            // The test is a substring search on the lowercased URL, so a ".zip" anywhere in the
            // path, such as "models.ZIP/box.obj", selects the zip reader.
            if (urlLC.indexOf(".zip")!=-1)
            {
                sceneBG=RenderFrame.readZipInputStream(istream,urlStr,filename, 0);
            } else {
                sceneBG=RenderFrame.readInputStream(istream, urlStr, filename, 0, true);
            }
            System.out.println("Finished...");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Any failure in the try block leaves sceneBG null; the cause is printed and null is
        // returned, as for a negative content length.
        if (sceneBG==null) return null;
        return sceneBG[0];
    }

    /**
     * Mirrors the PPT tree into Swing nodes whose user objects are the tree nodes themselves,
     * which the selection listener later casts back. The inside child is added before the outside
     * child, and a null child is skipped, so a node with only an outside child has it at index 0.
     * A null root gives null.
     */
    static DefaultMutableTreeNode createNodes(PPT_Node root) {
        if (root==null) return null;
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(root);
        if (root.inside!=null) {
            node.add(createNodes(root.inside));
        }
        if (root.outside!=null) {
            node.add(createNodes(root.outside));
        }
        return node;
    }
    /**
     * Same mirroring as the PPT overload but for BSPNode, so the BSP browser's cast to BSPNode
     * holds.
     */
    static DefaultMutableTreeNode createNodes(BSPNode root) {
        if (root==null) return null;
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(root);
        if (root.inside!=null) {
            node.add(createNodes(root.inside));
        }
        if (root.outside!=null) {
            node.add(createNodes(root.outside));
        }
        return node;
    }
    /**
     * Opens a Swing browser of the PPT tree. Selecting a node draws it in the shared rframe: a
     * cell is rebuilt as a closed region clipped to bb, and an internal node shows its coplanar
     * polygons, their boundary outlines, and the pieces made by each recorded cut. Each selection
     * adds new datasets and removes none.
     */
    static void showTree(PPT_Tree tree, final BoundingBox bb, final String title) {

        JPanel jpanel = new JPanel(new GridLayout(1, 0));
        
        DefaultMutableTreeNode root = createNodes(tree.root);
        final JTree jtree = new JTree(root);

        
        jtree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                           jtree.getLastSelectedPathComponent();
                          
                // Clearing the selection fires the listener with no selected component, which must
                // be ignored.
                if (node == null) return;
        
                Object nodeInfo = node.getUserObject();
                // The cast holds only because createNodes(PPT_Node) stored PPT_Node user objects.
                PPT_Node bspNode=(PPT_Node)nodeInfo;
                
                ArrayList<PolygonOfPlanes> faces=new ArrayList<PolygonOfPlanes>();
                
                String tag;
                Appearance app;
                // Only cells put polygons into faces; for internal nodes faces stays empty, so the
                // shared drawing step at the end of the listener adds nothing, because
                // reconstructShape3D returns null for an empty list.
                if (bspNode.isCell())
                {
                    if (bspNode.isInsideCell()) tag="inside cell";
                    else tag="outside cell";
                    // reconstructCell clips the cell against bb, which gives unbounded cells a
                    // finite surface to draw.
                    faces.addAll(bspNode.reconstructCell(bb));
                    app =BSPTreeSandbox.getAppearance(tag);
                } else 
                {
                    ArrayList<PolygonOfPoints> nfaces =new ArrayList<PolygonOfPoints>();
                    ArrayList<PolygonOfPoints> faces3=new ArrayList<PolygonOfPoints>();
                    ArrayList<PPT_PolygonElement> nodePolys = bspNode.same;
                    for (PPT_PolygonElement poly : nodePolys) {
                        faces3.addAll(Arrays.asList(poly.getBRep()));
                    }
                    tag="subhp_surf_in";
                    app =BSPTreeSandbox.getAppearance(tag);
                    // The dataset name adds the list's hashCode, which ArrayList computes from its
                    // elements, to the tag, so different face sets get different names.
                    BSPTreeSandbox.showObject(faces3, tag+" "+faces3.hashCode(), app, rframe);
                    
                    for (PPT_PolygonElement poly : bspNode.same) {
                        ArrayList<Point3f> ptList=poly.getBoundaryPoints();
                        // showEdges2 draws points 0-1, 2-3 and so on as separate segments, so the
                        // drawing follows the pairing in the returned list.
                        showEdges2(ptList, "poly boundary" , new Color3f(0.0f, 1.0f, 0.0f),rframe);
                    }
                    for (PPT_PolygonElement poly : bspNode.same) {
                        // for each splitter
                        for (Plane p : poly.getPolygon().cutBoundaries.keySet()) {
                            // cutBoundaries keys are looked up by position in divisions, and
                            // polygons is read at that same position, so the two lists are used as
                            // parallel; a key absent from divisions gives -1 and is skipped.
                            int idx=poly.getPolygon().divisions.indexOf(p);
                            if (idx!=-1) {
                                // for each resulting polygon
                                for (PPT_Polygon.PolyTest npoly : poly.getPolygon().polygons.get(idx)) {
                                    nfaces.addAll(Arrays.asList(npoly.poly.getBRep()));
                                }
                            }
                        }
                    }
                    tag="neighbors";
                    BSPTreeSandbox.showObject(nfaces, tag+" "+nfaces.hashCode(), app, rframe);
                }
                // For a cell, faces holds the reconstructed boundary, which is triangulated here
                // and drawn with the cell appearance chosen above.
                ArrayList<PolygonOfPoints> faces2=BSPTreeSandbox.makePolygons(faces);
                
                BSPTreeSandbox.showObject(faces2, tag+" "+faces.hashCode(), app, rframe);
             }
        });


        
        // The tree goes in the top pane of a vertical split and an empty read-only editor in the
        // bottom pane.
        JScrollPane treeView = new JScrollPane(jtree);

        JEditorPane htmlPane;
        JScrollPane htmlView;

        htmlPane = new JEditorPane();
        htmlPane.setEditable(false);
        htmlView = new JScrollPane(htmlPane);

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setTopComponent(treeView);
        splitPane.setBottomComponent(htmlView);

        Dimension d1 = new Dimension(500, 600);
        Dimension minimumSize = new Dimension(100, 550);
        treeView.setMinimumSize(minimumSize);
        // With a 600-pixel preferred height and the divider at 550, the tree gets nearly all the
        // space; the 550 minimum height of the tree view keeps it that way.
        splitPane.setDividerLocation(550);
        splitPane.setPreferredSize(d1);

        
        jpanel.add(splitPane);
        
        JFrame jframe=new JFrame(title);
        jframe.setSize(d1);
        jframe.getContentPane().add(jpanel);

        jframe.setVisible(true);
        // getRowCount is read on every pass, so rows revealed by expanding earlier rows are
        // expanded too, and the whole tree ends up open.
        for (int i = 0; i < jtree.getRowCount(); i++) {
            jtree.expandRow(i);
          }   
    }
    /**
     * Opens a Swing browser of the BSP tree. Selecting a cell draws it clipped to bb; selecting an
     * internal node draws the surface pieces on the inside and outside of its plane, each in its
     * own dataset, and then its sub-hyperplane clipped to bb.
     */
    static void showTree(BSPTree tree, final BoundingBox bb, final String title) {

        JPanel jpanel = new JPanel(new GridLayout(1, 0));
        
        DefaultMutableTreeNode root = createNodes(tree.root);
        final JTree jtree = new JTree(root);


        
        jtree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                           jtree.getLastSelectedPathComponent();
                if (node == null) return;
        
                Object nodeInfo = node.getUserObject();
                BSPNode bspNode=(BSPNode)nodeInfo;
                
                ArrayList<PolygonOfPlanes> faces=new ArrayList<PolygonOfPlanes>();
                
                String tag;
                Appearance app;
                if (bspNode.isCell())
                {
                    if (bspNode.isInsideCell()) tag="inside cell";
                    else tag="outside cell";
                    faces.addAll(bspNode.reconstructCell(bb));
                    app =BSPTreeSandbox.getAppearance(tag);
                } else 
                {
                    ArrayList<PolygonOfPlanes> nfaces =bspNode.reconstructBRep(bb);
                    // The true and false flags choose the inside and outside surface pieces, which
                    // are drawn with the "subhp_surf_in" and "subhp_surf_out" appearances.
                    nfaces =bspNode.reconstructBRep(bb, true);
                    tag="subhp_surf_in";
                    app =BSPTreeSandbox.getAppearance(tag);
                    ArrayList<PolygonOfPoints> faces3=BSPTreeSandbox.makePolygons(nfaces);
                    BSPTreeSandbox.showObject(faces3, tag+" "+faces3.hashCode(), app, rframe);
                    nfaces =bspNode.reconstructBRep(bb, false);
                    tag="subhp_surf_out";
                    app =BSPTreeSandbox.getAppearance(tag);
                    faces3=BSPTreeSandbox.makePolygons(nfaces);
                    BSPTreeSandbox.showObject(faces3, tag+" "+faces3.hashCode(), app, rframe);
                    // The sub-hyperplane goes into faces so that the shared step after the if/else
                    // draws it with the "subhp" appearance.
                    faces.add(bspNode.getSubHyperplane(bb));
                    tag="subhp";
                    app =BSPTreeSandbox.getAppearance(tag);
                }
                ArrayList<PolygonOfPoints> faces2=BSPTreeSandbox.makePolygons(faces);
                
                BSPTreeSandbox.showObject(faces2, tag+" "+faces.hashCode(), app, rframe);
            }

            
        });

        JScrollPane treeView = new JScrollPane(jtree);


        JEditorPane htmlPane;
        JScrollPane htmlView;

        htmlPane = new JEditorPane();
        htmlPane.setEditable(false);
        htmlView = new JScrollPane(htmlPane);

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setTopComponent(treeView);
        splitPane.setBottomComponent(htmlView);

        Dimension d1 = new Dimension(500, 600);
        Dimension minimumSize = new Dimension(100, 550);
        treeView.setMinimumSize(minimumSize);
        splitPane.setDividerLocation(550);
        splitPane.setPreferredSize(d1);

        
        jpanel.add(splitPane);
        
        JFrame jframe=new JFrame(title);
        jframe.setSize(d1);
        jframe.getContentPane().add(jpanel);
        jframe.setVisible(true);
        for (int i = 0; i < jtree.getRowCount(); i++) {
            jtree.expandRow(i);
          }   
    }
    
    /**
     * Maps a tag to a color and transparency. The two cell tags are matched case-sensitively and
     * the rest ignoring case. Cells are 0.9 transparent, the sub-hyperplane 0.7, the surface tags
     * 0.3, and "shape" and "boundarypts" opaque. An unknown tag leaves the color null and the
     * transparency 0, which gives an opaque material with no ambient or diffuse color set.
     */
    public static Appearance getAppearance(String type)
    {
        Color3f Kd=null;
        float transval=0.0f;
        if (type.equals("inside cell")) 
        {
            Kd=new Color3f(0.9f, 0.5f, 0.9f);
            transval=0.9f;
        } else if (type.equals("outside cell")) 
        {
            Kd=new Color3f(0.5f, 0.9f, 0.5f);
            transval=0.9f;
        } else if (type.equalsIgnoreCase("subhp")) 
        {
            Kd=new Color3f(0.5f, 0.5f, 0.9f);
            transval=0.7f;
        } else if (type.equalsIgnoreCase("subhp_surf")) 
        {
            Kd=new Color3f(0.9f, 0.5f, 0.5f);
            transval=0.3f;
        } else if (type.equalsIgnoreCase("subhp_surf_in")) 
        {
            Kd=new Color3f(0.9f, 0.5f, 0.5f);
            transval=0.3f;
        } else if (type.equalsIgnoreCase("subhp_surf_out")) 
        {
            Kd=new Color3f(0.9f, 0.5f, 0.5f);
            transval=0.3f;
        } else if (type.equalsIgnoreCase("shape")) 
        {
            Kd=new Color3f(0.5f, 0.5f, 0.9f);
        } else if (type.equalsIgnoreCase("boundarypts")) 
        {
            Kd=new Color3f(0.1f, 0.1f, 0.9f);
        }

        return getAppearance(Kd, transval);
    }
    public static Appearance getAppearance(Color3f color) {
        return getAppearance(color, 0.0f);
    }
    /**
     * Builds a lit material whose ambient and diffuse colors are both the given color, with a
     * fixed grey specular. In Java3D a transparency of 0 is opaque and 1 is invisible, so
     * transparency attributes are added only when transval is nonzero; 0.9, for example, leaves a
     * cell faintly visible.
     */
    public static Appearance getAppearance(Color3f color, float transval) {
        Appearance app=new Appearance();
        Material m=new Material();
        m.setCapability(Material.ALLOW_COMPONENT_READ);
        m.setCapability(Material.ALLOW_COMPONENT_WRITE);
        boolean transparent=(transval!=0.0f);
        Color3f Ka=color;
        Color3f Kd=color;
        Color3f Ks=null;
        Ks=new Color3f(0.6f, 0.6f, 0.6f);
        float Ns=-1.0f;
        float illum=2.0f;
        if (Ka!=null) m.setAmbientColor(Ka);
        if (Kd!=null) m.setDiffuseColor(Kd);
        // illum is fixed at 2.0, so the grey specular is always set and lighting is always
        // enabled; Ns stays -1, so the material keeps its default shininess.
        if ((Ks!=null)&&(illum!=1.0f)) m.setSpecularColor(Ks);
        else if (illum==1.0f) m.setSpecularColor(0.0f,0.0f,0.0f);

        if (illum>=1.0f) m.setLightingEnable(true);
        else if (illum==0.0f) m.setLightingEnable(false);
        if (Ns!=-1.0f) m.setShininess(Ns);
        if (transparent) app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, transval));
        app.setMaterial(m);
        
        // No culling and back-face normal flipping, so both sides of each face are drawn and lit,
        // whatever the winding.
        PolygonAttributes polyattr=new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0.0f, true);
        app.setPolygonAttributes(polyattr);

        // The standard permissions are applied after all components are set, so they cover the
        // material and the attributes attached above.
        Java3DUtils.setStandardPermissions(app);
        
        return app;
    }
    /**
     * Concatenates the triangulation of each plane-bounded polygon in list order; a polygon whose
     * getBRep returns null adds nothing.
     */
    public static ArrayList<PolygonOfPoints> makePolygons(ArrayList<PolygonOfPlanes> planePolyList) {
        ArrayList<PolygonOfPoints> ptPolysList=new ArrayList<PolygonOfPoints>();
        
        for (PolygonOfPlanes planePoly : planePolyList) {
            PolygonOfPoints[] ptPolys=planePoly.getBRep();
            if (ptPolys!=null) ptPolysList.addAll(Arrays.asList(ptPolys));
        }
        return ptPolysList;
    }
    /**
     * Same as makePolygons but for PPT polygon elements.
     */
    public static ArrayList<PolygonOfPoints> makePolygons2(ArrayList<PPT_PolygonElement> planePolyList) {
        ArrayList<PolygonOfPoints> ptPolysList=new ArrayList<PolygonOfPoints>();
        
        for (PPT_PolygonElement planePoly : planePolyList) {
            PolygonOfPoints[] ptPolys=planePoly.getBRep();
            if (ptPolys!=null) ptPolysList.addAll(Arrays.asList(ptPolys));
        }
        return ptPolysList;
    }
    /** rounds each value of <code>data</code> to <code>ndigits</code> significant
     *  decimal digits and prints the rounding error.
     * 
     * @param data values to round
     * @param ndigits number of significant decimal digits to keep
     */
    static float[] quantizeFloats(float[] data, int ndigits) {
        // MathContext(int) rounds half-up to that many significant decimal digits; for example
        // 1.23456f with ndigits 3 becomes 1.23 and then the nearest float. ndigits 0 means
        // unlimited precision, so values come back unchanged.
        float[] quantizedFloats=new float[data.length];
        for (int floatIdx = 0 ; floatIdx < data.length ; floatIdx++) {
            BigDecimal fprime=new BigDecimal(data[floatIdx], new MathContext(ndigits));
            float fquant=fprime.floatValue();
            quantizedFloats[floatIdx]=fquant;
            System.out.println("data["+floatIdx+"] = "+data[floatIdx]+" fquant = "+fquant+" error = "+Math.abs(data[floatIdx]-fquant)+".");
        }
        return quantizedFloats;
    }
    
    /**
     * creates a Shape3D from a list of triangles, using one normal per face.
     * @param bRepFaceList triangles to convert
     * @param app appearance to use, or null for the default appearance
     * @return the shape, or null if there are no triangles
     */
    static Shape3D reconstructShape3D(ArrayList<PolygonOfPoints> bRepFaceList, Appearance app) {
        
        // Three slots per face, so every face must supply exactly three vertices.
        int[] indices=new int[bRepFaceList.size()*3];
        Vector3f[] ptArray=new Vector3f[bRepFaceList.size()*3];
        Vector3f[] normArray=new Vector3f[bRepFaceList.size()*3];
        int idx=0;
        for (PolygonOfPoints face : bRepFaceList) {
            Vector3f[] vertices = face.getVertices();
            Vector3f normal = face.getNormal(); 
            for (int vertIdx = 0 ; vertIdx < vertices.length ; vertIdx++) {
                // The indices are simply 0..n-1, so no vertex is shared between triangles; this
                // lets each triangle carry its own flat normal. For example, two faces give six
                // vertices and indices 0 to 5.
                indices[idx]=idx;
                ptArray[idx]= vertices[vertIdx];
                normArray[idx]= normal;
                idx++;
            }
        }

        Shape3D bspShape=null;
        // An empty list gives zero-length arrays and a null result, which showObject treats as
        // nothing to add.
        if ((ptArray.length>0) && (indices.length>=3)) {
                System.out.println("Constructing geometry.....");
                    IndexedTriangleArray itrisOutput=null;
                itrisOutput=(IndexedTriangleArray)
                    Java3DGeometryUtils.createIndexedGeometryArray(Java3DGeometryUtils.TRIANGLE_ARRAY,
                            ptArray.length,
                            indices.length, IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS);
                float[] coordsOut=Java3DUtils.convertTuple3fArrayToFloatArray(ptArray);
                Java3DGeometryUtils.setFloatData("coordinates", coordsOut,itrisOutput);
                Java3DGeometryUtils.setIndices("coordinates", indices, itrisOutput);
                
                float[] normalsOut=Java3DUtils.convertTuple3fArrayToFloatArray(normArray);
                Java3DGeometryUtils.setFloatData("normals", normalsOut,itrisOutput);
                Java3DGeometryUtils.setIndices("normals", indices, itrisOutput);

                bspShape=new Shape3D();
                Java3DUtils.setStandardPermissions(bspShape);
                // A null appearance is replaced by the library default before permissions are
                // applied.
                if (app==null) app=Java3DGeometryUtils.defaultAppearance();
                Java3DUtils.setStandardPermissions(app);
                bspShape.setAppearance(app);
                bspShape.setGeometry(itrisOutput);
        }
        return bspShape; 
    }

    /**
     * builds a Shape3D from the triangles and adds it to the render frame under <code>name</code>.
     */
    static Shape3D showObject(ArrayList<PolygonOfPoints> bRepFaceList, String name, RenderFrame rndrFrame) {
        return showObject(bRepFaceList, name,null, rndrFrame);
    }
    /**
     * builds a Shape3D from the triangles with the given appearance and adds it
     * to the render frame under <code>name</code>.
     */
    static Shape3D showObject(ArrayList<PolygonOfPoints> bRepFaceList, String name, Appearance app1, RenderFrame rndrFrame) {
        // The same name is used as all three identifiers of the dataset. Nothing is added when
        // reconstructShape3D returns null, and the caller gets that null back.
        BranchGroup bspBG = new BranchGroup();
        Java3DUtils.setStandardPermissions(bspBG);
        Shape3D bspShape = reconstructShape3D(bRepFaceList,app1);
        if (bspShape!=null) {
            bspBG.addChild(bspShape);
            rndrFrame.addDataSet(name,name,name,bspBG);
        }
        return bspShape; 
    }
    /** action on IEEE 754 single-precision binary floating-point format: binary32.
     * Returns the highest exponent of the values relative to the lowest significand bit.
     */
    static int highestExponent2(float[] data) {
        boolean optVerbose=false;
        int maxExp=Integer.MIN_VALUE,minExp=Integer.MAX_VALUE;
        for (int dataIdx = 0 ; dataIdx < data.length ; dataIdx++) {
            // The bit layout is IEEE binary32: 1 sign bit, 8 exponent bits biased by 127, and 23
            // fraction bits.
            int bits=Float.floatToIntBits(data[dataIdx]);
            int sign = ((bits >> 31) == 0) ? 1 : -1;
            int exp = (bits >> 23) & 0xff;
            // Normal numbers get their implicit leading 1 at bit 23; subnormals have none, and
            // their fraction is shifted left once.
            int significand = (exp == 0) ? (bits & 0x7fffff)<<1 : (bits & 0x7fffff) | 0x800000;
            if (optVerbose) System.out.println(data[dataIdx]+" = "+sign+"*"+significand+"*2^("+(exp-127-23)+") = "+(float)(sign*significand)*(float)Math.pow(2, exp-127-23));
            if (exp>maxExp) maxExp=exp;
            if (exp<minExp) minExp=exp;
        }        
        // 150 is the bias of 127 plus the 23 fraction bits, which turns the biased exponent into
        // the exponent of the lowest significand bit; for example 1.0f has biased exponent 127,
        // and 127-150 gives -23, since 1.0 = 2^23 * 2^-23. On an empty array maxExp stays
        // Integer.MIN_VALUE and the subtraction wraps to a large positive int.
        maxExp-=150;
        minExp-=150;
        if (optVerbose) System.out.println("Exponent (max,min) = (" +maxExp+","+minExp+")");
        return maxExp;
    }

    /**
     * Truncates the coordinates with makePrecision at 14 bits, using the highest unbiased exponent
     * as the reference, and then applies the same triple-product check as testExactTripleProducts,
     * ending the JVM on the first product that is not exact.
     */
    static float[] testCoords2(float[] coords) {
        boolean optVerbose=false;
        int maxExp = highestExponent(coords);
        int PRECISION=14;
        float[] coords2=makePrecision(coords, PRECISION, maxExp);   
        for (int i = 0 ; i < coords2.length - 3 ; i++) {
            // The cast applies to the first factor, so the whole product is computed in double; it
            // is exact only when the three significands together need at most 53 bits.
            double coord2 = (double)coords2[i]*coords2[i+1]*coords2[i+2];
            BigDecimal coordA = new BigDecimal(coords2[i]);
            BigDecimal coordB = new BigDecimal(coords2[i+1]);
            BigDecimal coordD = new BigDecimal(coords2[i+2]);
            BigDecimal coordC = coordA.multiply(coordB).multiply(coordD);
            if (optVerbose) {
                String origBitStr = String.format("%64s",Long.toBinaryString(Double.doubleToLongBits(coord2))).replace(' ', '0');
                System.out.println("coord2 = "+ coord2 
                        +" bits = "+origBitStr);
                System.out.println(new BigDecimal(coord2) + " ?= " + coordC);
            }
            // Each float converts to BigDecimal exactly, so the BigDecimal product is the true
            // product, and any difference shows the double was rounded.
            if (coordC.compareTo(new BigDecimal(coord2)) == 0) {
                if (optVerbose) System.out.println("They are exactly equal (bitwise equivalent).");
            } else {
                if (optVerbose) System.out.println("They are not equal (bitwise equivalent).");
                System.exit(1);
            }
        }

        return coords2;
    }
    /** action on IEEE 754 single-precision binary floating-point format: binary32.
     * Returns the highest unbiased exponent of the values and exits if the two
     * ways of computing it disagree.
     */
    static int highestExponent(float[] data) {
        boolean optVerbose=false;
        int maxExp=Integer.MIN_VALUE,minExp=Integer.MAX_VALUE;
        int maxExp2=Integer.MIN_VALUE,minExp2=Integer.MAX_VALUE;
        for (int dataIdx = 0 ; dataIdx < data.length ; dataIdx++) {
            // Math.getExponent gives the unbiased exponent; zero and subnormals give -127 and NaN
            // or infinity give 128, the same values as the bit-field method below, so the two
            // methods agree for every float.
            int exp2=Math.getExponent(data[dataIdx]); 
            if (exp2>maxExp2) maxExp2=exp2;
            if (exp2<minExp2) minExp2=exp2;

            int bits=Float.floatToIntBits(data[dataIdx]);
            int sign = ((bits >> 31) == 0) ? 1 : -1;
            int exp = (bits >> 23) & 0xff;
            int significand = (exp == 0) ? (bits & 0x7fffff)<<1 : (bits & 0x7fffff) | 0x800000;
            if (optVerbose) System.out.println(data[dataIdx]+" = "+sign+"*"+significand+"*2^("+(exp-127-23)+") = "+(float)(sign*significand)*(float)Math.pow(2, exp-127-23));
            if (exp>maxExp) maxExp=exp;
            if (exp<minExp) minExp=exp;
        }
        // For example 6.0f has biased exponent 129, so both methods give 2.
        maxExp-=127;
        minExp-=127;
        if (optVerbose) System.out.println("Exponent (max,min) = (" +maxExp+","+minExp+")");
        // On an empty array maxExp wraps to a large positive value while maxExp2 stays
        // Integer.MIN_VALUE, so empty input also reaches this exit.
        if (maxExp!=maxExp2) {
            System.out.println("ERROR in highestExponent()");
            System.exit(1);
        }
        return maxExp2;
    }
    /** reduces the precision of a list of coordinates <code>coords</code>
     * with the objective of attaining exact results in floating-point arithmetic.
     * The highest exponent of the coordinates is used as reference.
     *   
     * @param coords
     * @param PRECISION number of mantissa bits to keep.
     * @return the quantized coordinates
     */
    public static float[] quantizeCoords(float[] coords, int PRECISION) {
        // compute highest exponent
        int maxExp = highestExponent(coords);        
        // The reference exponent comes from these coordinates only; computeExactNumericalEmbedding
        // instead passes one exponent shared by both surfaces so they land on the same grid.
        return quantizeCoords(coords, PRECISION, maxExp);
    }
    /** reduces the precision of a list of coordinates <code>coords</code>
     * with the objective of attaining exact results in floating-point arithmetic.
     * Each value is rounded to <code>PRECISION</code> bits below the exponent
     * <code>maxExp</code>; the triple products of the result are then checked for exactness.
     *   
     * @param coords
     * @param PRECISION number of mantissa bits to keep.
     * @param maxExp reference exponent
     * @return the quantized coordinates
     */
    public static float[] quantizeCoords(float[] coords, int PRECISION, int maxExp) {

        boolean optVerbose=false;
        
        float[] coords2=new float[coords.length];
        
        // Each value is rounded to the nearest multiple of 2^-(maxExp+PRECISION). For example,
        // with maxExp 2 and PRECISION 12, 0.1f scales by 16384 to 1638.4, rounds to 1638, and
        // comes back as 0.0999755859375.
        for (int i = 0 ; i < coords.length ; i++) {

            float tmpA = coords[i];

            int expVal = Math.getExponent(tmpA);
            // Scaling by a power of two only changes the exponent, so the grid step becomes 1 and
            // Math.round can do the rounding.
            tmpA = Math.scalb(tmpA,maxExp+PRECISION);
            // Math.round returns an int, rounds halves toward positive infinity, and clamps scaled
            // values beyond the int range to Integer.MIN_VALUE or MAX_VALUE, so the scaled
            // coordinates must stay within about 2^31.
            float tmpB = (float)Math.round(tmpA);
            int mask = 0xffffffff<<(23-PRECISION+(maxExp-expVal));
            float tmpD = Float.intBitsToFloat(Float.floatToIntBits(coords[i]) & mask);
            // Scaling back by the same exponent is exact for floats in range, so tmpB differs from
            // the input only by the Math.round above.
            tmpB = Math.scalb(tmpB,-(maxExp+PRECISION));
                        
            if (optVerbose) {
                System.out.println("coords["+i+"] = "+toBitString(coords[i], PRECISION)+" = "+coords[i]);
                System.out.println("mask = "+String.format("%32s",Integer.toBinaryString(mask).replace(' ', '0')));
                System.out.println("tmpB = "+toBitString(tmpB, PRECISION)+" = "+tmpB);
                System.out.println("tmpD = "+toBitString(tmpD, PRECISION)+" = "+tmpD);
            }
            // The output array is new; coords is not modified.
            coords2[i] = tmpB;
        }

        // The check ends the JVM on failure, so a normal return means every triple it checked
        // multiplied exactly in double.
        testExactTripleProducts(coords2);
        return coords2;
    }
    /**
     * display a float using bit pattern notation.
     * @param val
     * @param PRECISION
     * @return
     */
    static String toBitString(float val, int PRECISION) {
        // The int bits are zero-padded to 32 characters, because toBinaryString drops leading
        // zeros.
        String origBitStr = String.format("%32s",Integer.toBinaryString(Float.floatToIntBits(val))).replace(' ', '0');
        // The first 9 characters are the sign and exponent, then PRECISION fraction bits, then the
        // rest. For example 1.5f with PRECISION 4 becomes "001111111 1000 0000000000000000000". A
        // PRECISION above 23 runs past the end of the string.
        origBitStr = origBitStr.substring(0,9)+" "+origBitStr.substring(9, 9+PRECISION)+" "+origBitStr.substring(9+PRECISION);
        return origBitStr;
    }
    /** performs a check of the coordinates after the precision quantization
     * @param data
     */
    static void testExactTripleProducts(float[] data) {
        boolean optVerbose=false;

        // get ready to test the results
        for (int i = 0 ; i < data.length - 3 ; i++) {
            // Start indices run from 0 to length-4, so the triples are overlapping runs of
            // consecutive values rather than one xyz triple per point, and arrays of three or
            // fewer values are not checked.
            double coord2 = (double)data[i]*data[i+1]*data[i+2];
            BigDecimal coordA = new BigDecimal(data[i]);
            BigDecimal coordB = new BigDecimal(data[i+1]);
            BigDecimal coordD = new BigDecimal(data[i+2]);
            BigDecimal coordC = coordA.multiply(coordB).multiply(coordD);
            if (optVerbose) {
                String origBitStr = String.format("%64s",Long.toBinaryString(Double.doubleToLongBits(coord2))).replace(' ', '0');
                System.out.println("coord2 = "+ coord2 
                        +" bits = "+origBitStr);
                System.out.println(new BigDecimal(coord2) + " ?= " + coordC);
            }
            // compareTo ignores scale, so the same value written with different BigDecimal scales
            // counts as equal.
            if (coordC.compareTo(new BigDecimal(coord2)) == 0) {
                if (optVerbose) System.out.println("They are exactly equal (bitwise equivalent).");
            } else {
                if (optVerbose) System.out.println("They are not equal (bitwise equivalent).");
                System.out.println("ERROR in testExactTripleProduct()");
                System.exit(1);
            }            
        }
        
    }
    /** quantize to <code>nbits</code> keeping only enough bits to represent the value of <code>data</code>.
     * 
     * @param data
     * @param nbits
     * @param expVal reference exponent
     * @return
     */
    static float makePrecision(float data, int nbits, int expVal) {
        boolean optVerbose=true;
        // Both +0.0f and -0.0f compare equal to 0.0f and are returned unchanged, since a zero has
        // no significand bits to trim.
        if (data==0.0f) return data;
        int bits=Float.floatToIntBits(data);
        int sign = ((bits >> 31) == 0) ? 1 : -1;
        int exp = (bits >> 23) & 0xff;
        
        // from 23 bits, chop off (23-nbits) entries
        int trimbits = 23 - nbits + (expVal-(exp-127-23));
        

        // trimbits counts the low significand bits to clear: 23-nbits, plus how far the value's
        // lowest-bit exponent (exp-127-23) sits below expVal. For example 1.5f has lowest-bit
        // exponent -23; with expVal -23 and nbits 4, 19 bits are cleared. A value whose lowest bit
        // is above expVal would need a negative extra shift, so it ends the JVM.
        if ((exp-127-23) > expVal) {
            System.out.println("makePrecision()::ERROR!");
            System.exit(1);
        }
        
        if (trimbits > 23)
        {
            System.out.println("Trimming more bits than offered by the significand is not supported yet.");
            exp=(exp>>(trimbits-23))<<(trimbits-23);
        }
        
        // The implicit leading 1 is put back for normal numbers, so the shifts below act on the
        // full 24-bit significand.
        int significand = (exp == 0) ? (bits & 0x7fffff)<<1 : (bits & 0x7fffff) | 0x800000;

        // Clearing the low bits truncates the magnitude toward zero rather than rounding; for
        // example 1.75f with 22 bits trimmed has significand 0xE00000, which becomes 0xC00000, so
        // the result is 1.5f.
        int newsignificand=(significand>>trimbits)<<trimbits;
        int newbits=0;
        // The sign is restored separately, so negative values are also truncated toward zero.
        newbits|=(sign==-1) ? Integer.MIN_VALUE : 0;
        newbits|=(exp<<23);
        // For subnormals the one-place shift applied to the significand above is undone before
        // the fraction is stored back.
        newbits|=(exp==0)? ((newsignificand>>1)&0x7fffff) : (newsignificand&0x7fffff); 
        float quantizedData=Float.intBitsToFloat(newbits);
        
        // Verbose output is on here, so every call prints the input and output bit patterns.
        if (optVerbose) {
            System.out.println("trimmed "+(trimbits)+" bits off significand.");
            String origValue=""+data;
            String origBitStr = String.format("%32s",Integer.toBinaryString(bits)).replace(' ', '0');
            String newValue=""+quantizedData;
            String newBitStr = String.format("%32s",Integer.toBinaryString(newbits)).replace(' ', '0');
            System.out.println("data_In = "+origValue+
                    " bits = "+origBitStr);
            System.out.println("dataOut = "+newValue+
                    " bits = "+newBitStr);
        }
        
        return quantizedData;
    }
    /** quantize to <code>nbits</code> keeping only enough bits to represent the value of <code>data</code>.
     * 
     * @param data
     * @param nbits
     * @param expVal reference exponent
     * @return
     */
    static float[] makePrecision(float[] data, int nbits, int expVal) {
        boolean optVerbose=false;
        float[] quantizedData=new float[data.length];
        for (int dataIdx = 0 ; dataIdx < data.length ; dataIdx++) {
            // Every element uses the same nbits and reference exponent, so all values share one
            // grid.
            quantizedData[dataIdx] = makePrecision(data[dataIdx], nbits, expVal);
        }
        return quantizedData;
    }

    /**
     * Clears the low 52-nbits fraction bits of each double, so precision is relative to each value
     * and no reference exponent is used; the cast to float then rounds to the nearest float. For
     * example, with nbits 1, 1.75 becomes 1.5. Every element's bits are printed.
     */
    static float[] makePrecision(double[] data, int nbits) {
        float[] quantizedData=new float[data.length];
        for (int dataIdx = 0 ; dataIdx < data.length ; dataIdx++) {
            long bits=Double.doubleToLongBits(data[dataIdx]);
            int sign =  ((bits >> 63) == 0) ? 1 : -1;
            int exp = (int)((bits >> 52) & 0x7ff);
            long significand = (exp == 0) ? (bits & 0xfffffffffffffL)<<1 : (bits & 0xfffffffffffffL) | 0x10000000000000L;

            long newsignificand=(significand>>(52-nbits))<<(52-nbits);
            long newbits=0;
            newbits|=(sign==-1) ? Long.MIN_VALUE : 0;
            newbits|=((long)exp<<52);
            newbits|=(newsignificand&0xfffffffffffffL); 
            quantizedData[dataIdx]=(float)Double.longBitsToDouble(newbits);
            
            String origValue=""+data;
            String origBitStr = String.format("%64s",Long.toBinaryString(bits)).replace(' ', '0');
            String newValue=""+quantizedData[dataIdx];
            String newBitStr = String.format("%64s",Long.toBinaryString(newbits)).replace(' ', '0');
            System.out.println("data_In = "+origValue+
                    " bits = "+origBitStr);
            System.out.println("dataOut = "+newValue+
                    " bits = "+newBitStr);
        }
        return quantizedData;
    }

    /**
     * Splits each face of one tree by the other tree's root, sending the chopOffPlus pieces to
     * insideFaces and the chopOffMinus pieces to outsideFaces, and then does the same the other
     * way round. It shows up to four datasets and skips empty ones.
     */
    public static void showInsideAndOutside(BSPTree treeA, int[] shapeAfaceIdxs, BSPTree treeB, int[] shapeBFaceIdxs, RenderFrame rndrFrame) {

        ArrayList<PolygonOfPlanes> outsideFaces =new ArrayList<PolygonOfPlanes>();
        ArrayList<PolygonOfPlanes> insideFaces =new ArrayList<PolygonOfPlanes>();
        for (PolygonOfPlanes face : treeA.getFaces()) {
            treeB.root.chopOffPlus(face, insideFaces);
            treeB.root.chopOffMinus(face, outsideFaces);
        }

        if (outsideFaces.size()>0) {
            String name="Faces of ObjectA OUTSIDE ObjectB";
            ArrayList<PolygonOfPoints> bRepFaceList = BSPTreeSandbox.makePolygons(outsideFaces);
            BSPTreeSandbox.showObject(bRepFaceList,name, rndrFrame);
        }
        if (insideFaces.size()>0) {
            String name="Faces of ObjectA INSIDE ObjectB";
            ArrayList<PolygonOfPoints> bRepFaceList = BSPTreeSandbox.makePolygons(insideFaces);
            BSPTreeSandbox.showObject(bRepFaceList,name, rndrFrame);
        }
        // The lists are cleared so the second pass shows only B's faces split by A.
        insideFaces.clear();
        outsideFaces.clear();
        
        for (PolygonOfPlanes face : treeB.getFaces()) {
            treeA.root.chopOffPlus(face, insideFaces);
            treeA.root.chopOffMinus(face, outsideFaces);
        }

        if (outsideFaces.size()>0) {
            String name="Faces of ObjectB OUTSIDE ObjectA";
            ArrayList<PolygonOfPoints> bRepFaceList = BSPTreeSandbox.makePolygons(outsideFaces);
            BSPTreeSandbox.showObject(bRepFaceList,name, rndrFrame);
        }
        if (insideFaces.size()>0) {
            String name="Faces of ObjectB INSIDE ObjectA";
            ArrayList<PolygonOfPoints> bRepFaceList = BSPTreeSandbox.makePolygons(insideFaces);
            BSPTreeSandbox.showObject(bRepFaceList,name, rndrFrame);
        }
    }

    /**
     * getSurface clips the tree's boundary to bb and returns triangles, which are drawn as one
     * dataset.
     */
    public static void showSurface(BSPTree tree, BoundingBox bb, String name, RenderFrame rndrFrame) {
        ArrayList<PolygonOfPoints> bRepFaceList = tree.root.getSurface(bb);
        BSPTreeSandbox.showObject(bRepFaceList,name, rndrFrame);
    }

    /**
     * Collects the inside leaves, rebuilds each as a region clipped to testbb, and draws all of
     * them as one dataset.
     */
    public static void showInsideCells(BSPTree treeA, RenderFrame rndrFrame, BoundingBox testbb) {
        BSPNode root=treeA.root;
        ArrayList<BSPNode> cellList = new ArrayList<BSPNode>();
        
        getCells(root,cellList);
        
        ArrayList<PolygonOfPlanes> cellFaces=new ArrayList<PolygonOfPlanes>(); 

        System.out.println("There are "+cellList.size()+" inside cells. Polygonizing cells ...");
        int i=0;
        for (BSPNode cell : cellList) {
            // i is tested before it is incremented, so progress is printed at cells 1, 11, 21, and
            // so on.
            if ((i++) % 10 == 0) System.out.println("Processing cell "+i+" out of "+cellList.size()+" cells.");
            ArrayList<PolygonOfPlanes> newFaces = cell.reconstructCell(testbb);
            cellFaces.addAll(newFaces);
        }

        if (cellFaces.size()>0) {
            String name="Inside cells of tree A";
            ArrayList<PolygonOfPoints> bRepFaceList = BSPTreeSandbox.makePolygons(cellFaces);
            BSPTreeSandbox.showObject(bRepFaceList,name, rndrFrame);
        }
    }

    /**
     * Walks the tree recursively, outside branch first, and collects inside leaves. Every node
     * that is not a cell must have both children set, since a null child would be dereferenced.
     */
    static void getCells(BSPNode root, ArrayList<BSPNode> cellList) {
        if (root.isCell())
        {
            if (root.isInsideCell()) cellList.add(root);
        } else {
            getCells(root.outside, cellList);
            getCells(root.inside, cellList);
        }
    }

    /** distance comparator for a Point3f
    *
    */
   static class AscendingDistance implements Comparator<Point3f> {
       /**
        * Orders points by Euclidean distance from the origin, nearest first; equal distances
        * compare as 0.
        */
       AscendingDistance() { }
       
       @Override
       public int compare(Point3f b1, Point3f b2) {

           float d1=b1.distance(new Point3f(0.0f,0.0f,0.0f));
           float d2=b2.distance(new Point3f(0.0f,0.0f,0.0f));

           if (d1>d2) return 1;
           else if (d1<d2) return -1;
           return 0;
       }
   }

    /**
     * Splits each tree's faces by the other tree with splitFaces2, takes the faces each result
     * reports as same, turns their bounding planes into edges, and merges the edges of the two
     * sets. It then draws both edge sets and their merge, draws all faces as one shape, and marks
     * the end points of any edge that lacks a face on either side.
     */
    public static void showInsideAndOutside(
            BSPTree treeA, BSPTree treeB, RenderFrame rndrFrame, BoundingBox bb) {

        ArrayList<PolygonOfPlanes> outsideFacesA =new ArrayList<PolygonOfPlanes>();
        ArrayList<PolygonOfPlanes> insideFacesA =new ArrayList<PolygonOfPlanes>();
        ArrayList<PolygonOfPlanes> outsideFacesB =new ArrayList<PolygonOfPlanes>();
        ArrayList<PolygonOfPlanes> insideFacesB =new ArrayList<PolygonOfPlanes>();
        
         // generate two sets of coincident faces
         
        BSPNode treeC = treeA.root.splitFaces2(treeB.root, false);
        // Both splits use false for the keep-inside flag, and each starts from the other tree's
        // unchanged root.
        BSPNode treeD = treeB.root.splitFaces2(treeA.root, false);

        insideFacesA = treeC.getSameFaces();
        insideFacesB = treeD.getSameFaces();
         
        // collect the edges of the faces of both sets
        ArrayList<EdgeOfPlanes> edgeListA=new ArrayList<EdgeOfPlanes>();
        for (PolygonOfPlanes poly : insideFacesA) {
            
            // The loop runs from 1 through size, so every bound is taken once, each with its
            // cyclic neighbours as end planes. For example, with three bounds: pIdx 1 uses b1 with
            // ends b0 and b2, pIdx 2 uses b2 with ends b1 and b0, and pIdx 3 uses b0 with ends b2
            // and b1.
            for (int pIdx = 1 ; pIdx <= poly.bounds.size() ; pIdx++) {
                
                Plane p = poly.bounds.get(pIdx%poly.bounds.size());
                // instanceof is false only for a null entry, so null bounds are skipped.
                if (p instanceof Plane) {
                    // An edge is the line where the polygon's supporting plane meets one bounding
                    // plane, cut off by the previous and next bounding planes.
                    EdgeOfPlanes edge=new EdgeOfPlanes(poly.s, p, poly.bounds.get(pIdx-1), poly.bounds.get((pIdx+1)%poly.bounds.size())); 
                    edgeListA.add(edge);
                }
            }
        }
        ArrayList<EdgeOfPlanes> edgeListB=new ArrayList<EdgeOfPlanes>();
        for (PolygonOfPlanes poly : insideFacesB) {
            
            for (int pIdx = 1 ; pIdx <= poly.bounds.size() ; pIdx++) {
                
                Plane p = poly.bounds.get(pIdx%poly.bounds.size());
                if (p instanceof Plane) {
                    EdgeOfPlanes edge=new EdgeOfPlanes(poly.s, p, poly.bounds.get(pIdx-1), poly.bounds.get((pIdx+1)%poly.bounds.size())); 
                    edgeListB.add(edge);
                }
            }
        }
        // Only edges of A that match or split against edges of B come back; the returned list does
        // not include B's edges.
        ArrayList<EdgeOfPlanes> newEdgeList=mergeEdges(edgeListA,edgeListB);
        showEdges(edgeListA, "edgesA" , new Color3f(1.0f, 0.0f, 0.0f),rndrFrame);
        showEdges(edgeListB, "edgesB" , new Color3f(1.0f, 1.0f, 0.0f),rndrFrame);
        showEdges(newEdgeList, "edgesAB" , new Color3f(0.0f, 1.0f, 0.0f),rndrFrame);

        makePolygons(insideFacesA);
        makePolygons(insideFacesB);

        ArrayList<PolygonOfPlanes> allFaces=new ArrayList<PolygonOfPlanes>();
        allFaces.addAll(insideFacesA);
        allFaces.addAll(insideFacesB);
        ArrayList<PolygonOfPoints> allTriList = makePolygons(allFaces);

        Shape3D ss=showObject(allTriList, "allFaces" , rndrFrame);
        boolean testConnectivity=true;
        if (testConnectivity) 
        {
            // testConnectivity returns the end points of every edge that lacks a face traversing
            // it in one of the two directions.
            Set<Point3f> nonManifoldPoints2 = testConnectivity(ss);
            // sort points by distance from the origin
            ArrayList<Point3f> ll=new ArrayList<Point3f>(nonManifoldPoints2);
            Collections.sort(ll,new AscendingDistance());
            
            // Spheres are sized from bb through getPointSize so they stay small relative to the
            // test box.
            if (!nonManifoldPoints2.isEmpty()) showPoints(nonManifoldPoints2, "allFaces",new Color3f(1.0f,1.0f,0.0f),getPointSize(bb),rndrFrame);
        }

        if (outsideFacesA.size()>0) {
            String name="Faces of ObjectA OUTSIDE ObjectB";
            ArrayList<PolygonOfPoints> bRepFaceList = BSPTreeSandbox.makePolygons(outsideFacesA);                    
            BSPTreeSandbox.showObject(bRepFaceList,name, rndrFrame);
        }
        if (outsideFacesB.size()>0) {
            String name="Faces of ObjectB OUTSIDE ObjectA";
            ArrayList<PolygonOfPoints> bRepFaceList = BSPTreeSandbox.makePolygons(outsideFacesB);
            BSPTreeSandbox.showObject(bRepFaceList,name, rndrFrame);
        }
    }

    /** collects the edges of A that coincide with edges of B, splitting edges
     *  of either list where an end point of the other lies on them.
     */
    static ArrayList<EdgeOfPlanes> mergeEdges(
            ArrayList<EdgeOfPlanes> edgeListA,
            ArrayList<EdgeOfPlanes> edgeListB) {

        ArrayList<EdgeOfPlanes> mergedList =new ArrayList<EdgeOfPlanes>();
        // A stack acts as the work list, seeded with all of A's edges; split pieces are pushed
        // back so they are compared again.
        Stack<EdgeOfPlanes> edgeStackA=new Stack<EdgeOfPlanes>();
        edgeStackA.addAll(edgeListA);
        EdgeOfPlanes edgeA;
        ArrayList<EdgeOfPlanes> splitEdgesB =new ArrayList<EdgeOfPlanes>();
        // breakOut means the current edgeA has been merged or split and the scan of B's edges
        // stops; it is reset after each popped edge.
        boolean breakOut=false;
        
        while (!edgeStackA.empty()) {

            edgeA=edgeStackA.pop();

            for (Iterator<EdgeOfPlanes> edgeIter = edgeListB.iterator(); edgeIter.hasNext()&&!breakOut;) {
                EdgeOfPlanes edgeB = edgeIter.next();

                // Two edges can lie on the same line only when each one's clipping plane is the
                // other's supporting plane.
                if (edgeA.clippingHp.equals(edgeB.subHp) && edgeB.clippingHp.equals(edgeA.subHp)) {
                    
                    for (int eIdx = 0 ; (eIdx < 2)&&!breakOut ; eIdx++) {
                        Plane[] ptOf3Planes = new Plane[]{
                                 edgeB.subHp,
                                 edgeB.clippingHp,
                                 edgeB.endPts[eIdx]};
                        if (edgeA.coincident(edgeB)) {
                            // edges are clearly coincident
                            mergedList.add(edgeA);
                            // A coincident edgeA goes to the result once and is not compared
                            // further.
                            breakOut=true;
                        }
                        else if (edgeA.containsPoint(ptOf3Planes)) {                            
                            // edgeB has an intersection point detected with plane eIdx
                            EdgeOfPlanes edge1 = new EdgeOfPlanes(edgeA.subHp,edgeA.clippingHp,edgeA.endPts[0],edgeB.endPts[eIdx]);
                            EdgeOfPlanes edge2 = new EdgeOfPlanes(edgeA.subHp,edgeA.clippingHp,edgeB.endPts[eIdx],edgeA.endPts[1]);
                            edgeStackA.push(edge1);
                            edgeStackA.push(edge2);
                            breakOut=true;                            
                            break;
                        }
                    }
                    // check the other direction
                    if (!breakOut) {
                        for (int eIdx = 0 ; eIdx < 2 ; eIdx++) {
                            Plane[] ptOf3Planes = new Plane[]{
                                     edgeA.subHp,
                                     edgeA.clippingHp,
                                     edgeA.endPts[eIdx]};
                            if (edgeB.containsPoint(ptOf3Planes)) {                            
                                // edgeA has an intersection point detected with plane eIdx
                                EdgeOfPlanes edge1 = new EdgeOfPlanes(edgeB.subHp,edgeB.clippingHp,edgeA.endPts[eIdx],edgeB.endPts[1]);
                                EdgeOfPlanes edge2 = new EdgeOfPlanes(edgeB.subHp,edgeB.clippingHp,edgeB.endPts[0],edgeA.endPts[eIdx]);
                                edgeIter.remove();
                                splitEdgesB.add(edge1);
                                splitEdgesB.add(edge2);
                                // edgeA is pushed back unchanged so it is tried again against B's
                                // new pieces.
                                edgeStackA.push(edgeA);
                                breakOut=true;
                                
                                break;
                            }
                        }
                    }
                    
                }
                if (breakOut) {
                    break;
                }
            }
            // if an EdgeB has been split during a longer segment, add its pieces 
            // to the list of B edges.
            if (!splitEdgesB.isEmpty()) {
                edgeListB.addAll(splitEdgesB);
                splitEdgesB.clear();
            }
            breakOut=false;
        }
        return mergedList;
    }
    /**
     * Collects each tree's polygons, splits each tree by the other with splitFaces2, gathers the
     * resulting elements from each polygon's booleanResult, welds the edges of the polygons
     * involved, flips the elements, and draws them as one shape with the same connectivity check
     * as the BSP version.
     */
    public static void showInsideAndOutside(
            PPT_Tree treeA, PPT_Tree treeB, RenderFrame rndrFrame, BoundingBox bb) {

        ArrayList<PPT_PolygonElement> facesA =new ArrayList<PPT_PolygonElement>();
        ArrayList<PPT_PolygonElement> facesB =new ArrayList<PPT_PolygonElement>();
        
         // generate two sets of coincident faces
         
        Set<PPT_Polygon> polySetA=new HashSet<PPT_Polygon>();
        // getPolygons fills a HashSet, so each polygon appears once however many nodes refer to
        // it.
        treeA.root.getPolygons(polySetA);
        Set<PPT_Polygon> polySetB=new HashSet<PPT_Polygon>();
        treeB.root.getPolygons(polySetB);
        
        ArrayList<PPT_Polygon> polyA = new ArrayList<PPT_Polygon>();
        ArrayList<PPT_Polygon> polyB = new ArrayList<PPT_Polygon>();

        for (PPT_Polygon poly : polySetA)
        {
            // The cuts recorded on the trees' own polygons are cleared here, before splitFaces2
            // runs.
            poly.cutBoundaries.clear();
            PPT_Polygon newPoly=new PPT_Polygon();
            // Each polygon must have at least three divisions, since the first three are read by
            // position.
            newPoly.divisions.add(poly.divisions.get(0));
            newPoly.divisions.add(poly.divisions.get(1));
            newPoly.divisions.add(poly.divisions.get(2));
            // splitMap maps each of the first three division indices to the other two.
            newPoly.splitMap.put(0, new ArrayList<Integer>(Arrays.asList(1,2)));
            newPoly.splitMap.put(1, new ArrayList<Integer>(Arrays.asList(0,2)));
            newPoly.splitMap.put(2, new ArrayList<Integer>(Arrays.asList(0,1)));
            newPoly.centroid=poly.centroid;
            newPoly.hPlane=poly.hPlane;
            newPoly.index=poly.index;
            newPoly.region=poly.region;
            polyA.add(newPoly);
        }
        for (PPT_Polygon poly : polySetB)
        {
            poly.cutBoundaries.clear();
            PPT_Polygon newPoly=new PPT_Polygon();
            newPoly.divisions.add(poly.divisions.get(0));
            newPoly.divisions.add(poly.divisions.get(1));
            newPoly.divisions.add(poly.divisions.get(2));
            newPoly.splitMap.put(0, new ArrayList<Integer>(Arrays.asList(1,2)));
            newPoly.splitMap.put(1, new ArrayList<Integer>(Arrays.asList(0,2)));
            newPoly.splitMap.put(2, new ArrayList<Integer>(Arrays.asList(0,1)));
            newPoly.centroid=poly.centroid;
            newPoly.hPlane=poly.hPlane;
            newPoly.index=poly.index;
            newPoly.region=poly.region;
            polyB.add(newPoly);
        }
        boolean keepInsideA=false;
        boolean keepInsideB=false;
        treeA.root.splitFaces2(treeB.root, keepInsideA);
        // As in getUnion2, each split starts from the other tree's root with the keep-inside flag
        // false.
        treeB.root.splitFaces2(treeA.root, keepInsideB);
                
        for (PPT_Polygon poly : polySetA)
        {
            facesA.addAll(poly.booleanResult);
        }
        for (PPT_Polygon poly : polySetB)
        {
            facesB.addAll(poly.booleanResult);
        }

        ArrayList<PPT_Polygon> polyListB=new ArrayList<PPT_Polygon>();
        Map<PPT_Polygon,Boolean> checkedMap=new HashMap<PPT_Polygon,Boolean>();
        // The owning polygons are deduplicated in first-seen order; checkedMap only records which
        // polygons have already been added.
        for (PPT_PolygonElement region : facesB) {
            PPT_Polygon poly=region.getPolygon();
            if (checkedMap.get(poly)==null) {
                checkedMap.put(poly,Boolean.TRUE);
                polyListB.add(poly);
            }
        }
        // The map is cleared so the A pass starts empty.
        checkedMap.clear();
        ArrayList<PPT_Polygon> polyListA=new ArrayList<PPT_Polygon>();
        for (PPT_PolygonElement region : facesA) {
            PPT_Polygon poly=region.getPolygon();
            if (checkedMap.get(poly)==null) {
                checkedMap.put(poly,Boolean.TRUE);
                polyListA.add(poly);
            }
        }
        // weldEdges is passed the static rframe, not the rndrFrame argument.
        PPT_Polygon.weldEdges(polyListA,polyListB, rframe);

        // With the keep-inside flags false, every element of both sets is flipped after welding.
        if (!keepInsideA) {
            for (PPT_PolygonElement poly : facesA) {
                poly.flip();
            }
        }
        if (!keepInsideB) {
            for (PPT_PolygonElement poly : facesB) {
                poly.flip();
            }
        }
        
        makePolygons2(facesA);
        makePolygons2(facesB);

        ArrayList<PPT_PolygonElement> allFaces=new ArrayList<PPT_PolygonElement>();
        allFaces.addAll(facesA);
        allFaces.addAll(facesB);
        // Each element's getBRep supplies the triangles; the count printed is of triangles, not
        // elements.
        ArrayList<PolygonOfPoints> allTriList = makePolygons2(allFaces);
        System.out.println("Boolean result has "+allTriList.size()+" triangles.");
        Shape3D ss=showObject(allTriList, "allFaces" , rndrFrame);
        boolean testConnectivity=true;
        if (testConnectivity) 
        {
            Set<Point3f> nonManifoldPoints2 = testConnectivity(ss);
            // sort points by distance from the origin
            ArrayList<Point3f> ll=new ArrayList<Point3f>(nonManifoldPoints2);
            Collections.sort(ll,new AscendingDistance());
            
            if (!nonManifoldPoints2.isEmpty()) showPoints(nonManifoldPoints2, "allFaces",new Color3f(1.0f,1.0f,0.0f),getPointSize(bb),rndrFrame);
        }
    }
    
    /**
     * Holds one mesh piece as flat xyz coordinates and index triples that refer to vertices by
     * position in coords.
     */
    static class SubSurface {
        float[] coords;
        int[] indices;
        SubSurface(float[] coords, int[] indices) {
            this.coords=coords;
            this.indices=indices;
        }
    }
    
    /**
     * Holds a surface as a list of mesh pieces; the embedding code reads only the first piece.
     */
    static class EmbeddedSurface {
        ArrayList<PPT_Tree> treeList =new ArrayList<PPT_Tree>();
        ArrayList<SubSurface> partList =new ArrayList<SubSurface>();
        /**
         * Collapses duplicate points with computeDuplicateValuesMap and stores the returned points
         * as the new coordinates. coordIndices is stored as the same array object, so after the
         * call its entries must refer to positions in the returned list.
         */
        void addShape(SubSurface s, int DUP_PRECISION) {
            float[] coords = s.coords;
            int[] coordIndices = s.indices;
            // coords.length/3 drops any trailing values that do not make a whole point.
            Point3f[] points=new Point3f[coords.length/3];
            for (int ptIdx = 0 ;  ptIdx < coords.length/3 ; ptIdx++) {
                points[ptIdx]=new Point3f(coords[ptIdx*3],coords[ptIdx*3+1],coords[ptIdx*3+2]);
            }
            
            ArrayList ptList = Java3DGeometryUtils.computeDuplicateValuesMap(points, coordIndices,DUP_PRECISION);
            coords=new float[ptList.size()*3];
            for (int ptIdx = 0 ;  ptIdx < ptList.size() ; ptIdx++) {
                coords[ptIdx*3]=((Point3f)ptList.get(ptIdx)).x;
                coords[ptIdx*3+1]=((Point3f)ptList.get(ptIdx)).y;
                coords[ptIdx*3+2]=((Point3f)ptList.get(ptIdx)).z;
            }
            partList.add(new SubSurface(coords,coordIndices));
        }
        /**
         * The shape's geometry must be an IndexedTriangleArray, since it is cast without a check.
         */
        void addShape(Shape3D shape, int DUP_PRECISION) {

            IndexedTriangleArray itrisInput=null;
            itrisInput=(IndexedTriangleArray)shape.getGeometry();
            float[] coords = Java3DGeometryUtils.getFloatData("coordinates", itrisInput);
            int[] coordIndices = Java3DGeometryUtils.getIndices("coordinates", itrisInput);
            addShape(new SubSurface(coords,coordIndices), DUP_PRECISION);
        }
    }
    
    /**
     * Quantizes the first piece of each surface to one shared grid, collapses points that
     * quantization made equal, drops triangles whose indices then repeat, and returns new
     * surfaces; the input surfaces are not changed.
     */
    static EmbeddedSurface[] computeExactNumericalEmbedding(
            EmbeddedSurface surfA, EmbeddedSurface surfB, int EXACT_PRECISION) {
        
        // The larger of the two highest exponents sets the grid for both surfaces, so coordinates
        // of A and B are multiples of the same power of two.
        EmbeddedSurface nSurfA = new EmbeddedSurface();
        EmbeddedSurface nSurfB = new EmbeddedSurface();
        
        float[] coordsA = surfA.partList.get(0).coords;
        int[] idxsA = surfA.partList.get(0).indices;
        
        float[] coordsB =  surfB.partList.get(0).coords;
        int[] idxsB =  surfB.partList.get(0).indices;

        // recompute the exponent based on all the coordinates of both surfaces.
        
        int highestExp=Math.max(highestExponent(coordsA),highestExponent(coordsB));
        
        // get the exact coordinates
        float[] newCoordsA = quantizeCoords(coordsA,EXACT_PRECISION,highestExp);

        // collapse duplicate points
        Point3f[] points=new Point3f[newCoordsA.length/3];
        for (int ptIdx = 0 ;  ptIdx < newCoordsA.length/3 ; ptIdx++) {
            points[ptIdx]=new Point3f(newCoordsA[ptIdx*3],newCoordsA[ptIdx*3+1],newCoordsA[ptIdx*3+2]);
        }

        // Quantization can make distinct points equal, so duplicates are collapsed again, here
        // with -1 as the precision argument.
        ArrayList ptList = Java3DGeometryUtils.computeDuplicateValuesMap(points, idxsA, -1);
        float[] qCoordsA=new float[ptList.size()*3];
        for (int ptIdx = 0 ;  ptIdx < ptList.size() ; ptIdx++) {
            qCoordsA[ptIdx*3]=((Point3f)ptList.get(ptIdx)).x;
            qCoordsA[ptIdx*3+1]=((Point3f)ptList.get(ptIdx)).y;
            qCoordsA[ptIdx*3+2]=((Point3f)ptList.get(ptIdx)).z;
        }

        // prune faces that have collapsed in topology.
        int[] newIdxsA = discardEmptyTriangles(qCoordsA,idxsA,rframe);

        // B is quantized with the same exponent as A, so the two surfaces stay on one grid.
        float[] newCoordsB = quantizeCoords(coordsB,EXACT_PRECISION,highestExp);

        // collapse duplicate points
        points=new Point3f[newCoordsB.length/3];
        for (int ptIdx = 0 ;  ptIdx < newCoordsB.length/3 ; ptIdx++) {
            points[ptIdx]=new Point3f(newCoordsB[ptIdx*3],newCoordsB[ptIdx*3+1],newCoordsB[ptIdx*3+2]);
        }
        ptList = Java3DGeometryUtils.computeDuplicateValuesMap(points, idxsB, -1);
        float[] qCoordsB=new float[ptList.size()*3];
        for (int ptIdx = 0 ;  ptIdx < ptList.size() ; ptIdx++) {
            qCoordsB[ptIdx*3]=((Point3f)ptList.get(ptIdx)).x;
            qCoordsB[ptIdx*3+1]=((Point3f)ptList.get(ptIdx)).y;
            qCoordsB[ptIdx*3+2]=((Point3f)ptList.get(ptIdx)).z;
        }

        // prune faces that have collapsed in topology.
        int[] newIdxsB = discardEmptyTriangles(qCoordsB,idxsB,rframe);

        // Each result holds one piece: the collapsed coordinates and the triangle list with
        // repeated-index triangles removed.
        nSurfA.partList.add(new SubSurface(qCoordsA, newIdxsA));
        nSurfB.partList.add(new SubSurface(qCoordsB, newIdxsB));

        return new EmbeddedSurface[]{nSurfA,nSurfB};
    }

    /**
     * Reads each shape's triangles into a surface, collapsing duplicates at DUP_PRECISION, and
     * then puts both on one exact grid.
     */
    static EmbeddedSurface[] computeNumericalEmbedding(
            Shape3D sA, Shape3D sB, int EXACT_PRECISION, int DUP_PRECISION) {
        EmbeddedSurface surfA = new EmbeddedSurface();
        surfA.addShape(sA,DUP_PRECISION);
        EmbeddedSurface surfB = new EmbeddedSurface();
        surfB.addShape(sB,DUP_PRECISION);
        return computeExactNumericalEmbedding(surfA, surfB, EXACT_PRECISION);
    }

    /**
     * Every child of each group must be a Shape3D, since each is cast; an empty group leaves no
     * piece for the embedding step to read.
     */
    static EmbeddedSurface[] computeNumericalEmbedding(
            BranchGroup bgA, BranchGroup bgB, int EXACT_PRECISION, int DUP_PRECISION) {
        
        // compute the numerically embedded surface
        EmbeddedSurface surfA = new EmbeddedSurface();
        
        // for BranchGroups with more than one piece,
        Enumeration shapeEnum = bgA.getAllChildren();
        // Each child becomes its own piece, but computeExactNumericalEmbedding reads only
        // partList.get(0), which is the first child.
        while (shapeEnum.hasMoreElements()) {
            Shape3D shape=(Shape3D)shapeEnum.nextElement();
            surfA.addShape(shape, DUP_PRECISION);
        }
        
        // compute the numerically embedded surface
        EmbeddedSurface surfB = new EmbeddedSurface();
        
        // for BranchGroups with more than one piece,
        Enumeration shapeEnum1 = bgB.getAllChildren();
        while (shapeEnum1.hasMoreElements()) {
            Shape3D shape=(Shape3D)shapeEnum1.nextElement();
            surfB.addShape(shape, DUP_PRECISION);
        }
        return computeExactNumericalEmbedding(surfA, surfB,EXACT_PRECISION);
    }

    /**
     * Remeshes geometry 0 through DefaultMeshGraph with the given edge-length limits and returns a
     * new shape that shares the input's Appearance object instead of copying it.
     */
    static Shape3D remeshGeometry(Shape3D shape, float minLen, float maxLen) {
        IndexedTriangleArray itrisInput=null;
        itrisInput=(IndexedTriangleArray)shape.getGeometry(0);
        MeshGraph mg = new DefaultMeshGraph(itrisInput);
        mg.remesh(null, minLen, maxLen);
        Shape3D nShape = new Shape3D();
        Java3DUtils.setStandardPermissions(nShape);
        IndexedGeometryArray igeom = mg.getGeometry().getGeometry();
        Java3DUtils.setStandardPermissions(igeom);
        Appearance a = shape.getAppearance();
        nShape.setAppearance(a);
        nShape.setGeometry(igeom, 0);
        return nShape;
    }

    /**
     * Loads two objects, runs the union test on them and computes their numerical embedding.
     * @param args
     */
    public static void main(String[] args) {

        // rframe is created before any other call, because later steps draw into it and read it
        // directly.
        rframe = new RenderFrame();

        double dv=5.0;
        // A box from -5 to 5 on each axis bounds cell reconstruction and sets the marker size,
        // 10/250 = 0.04.
        BoundingBox testbb = new BoundingBox(new Point3d(-dv,-dv,-dv), new Point3d(dv,dv,dv));
        String inputFile = "box.obj";
        BranchGroup bgA = loadFile(inputFile);
        // The static BSPTree.PRECISION is set before the tests run and is passed on as the exact
        // precision.
        BSPTree.PRECISION=12; 
        // DUP_PRECISION is passed straight to computeDuplicateValuesMap when the shapes are read.
        int DUP_PRECISION=-1;
        String inputFile2 = "box2.obj";
        BranchGroup bgB = loadFile(inputFile2);
        
        // The acid test runs before the separate embedding of the two loaded files.
        acidTest2(inputFile, inputFile2, testbb, BSPTree.PRECISION, DUP_PRECISION);

        // compute surfaces of numerically robust/exact position-embedded surface
        EmbeddedSurface[] objAB = computeNumericalEmbedding(bgA, bgB, BSPTree.PRECISION, DUP_PRECISION);
        EmbeddedSurface surfA = objAB[0];
        EmbeddedSurface surfB = objAB[1];
           
        float[] coordsA = surfA.partList.get(0).coords;
        int[] idxsA = surfA.partList.get(0).indices;
        float[] coordsB =  surfB.partList.get(0).coords;
        int[] idxsB =  surfB.partList.get(0).indices;
    }
    
    /** removes triangles with repeated indices and shows their points in <code>rframe</code>.
     * 
     * @return the indices of the remaining triangles
     */
    static int[] discardEmptyTriangles(float[] coords, int[] indices, RenderFrame rframe) {
        ArrayList<Point3f> badTriPts =new ArrayList<Point3f>();
        ArrayList<Integer> newIndices=new ArrayList<Integer>();
        // The index array is read as whole triangles, so its length must be a multiple of three.
        for (int idx = 0 ; idx < indices.length ; idx+=3) {
            // Indices are multiplied by three into offsets into coords; comparing offsets is the
            // same as comparing indices.
            int idxA = indices[idx]*3;
            int idxB = indices[idx+1]*3;
            int idxC = indices[idx+2]*3;
            Point3f v1=new Point3f(coords[idxA],coords[idxA+1],coords[idxA+2]);
            Point3f v2=new Point3f(coords[idxB],coords[idxB+1],coords[idxB+2]);
            Point3f v3=new Point3f(coords[idxC],coords[idxC+1],coords[idxC+2]);
            // Only repeated indices count as degenerate; a triangle with distinct indices at equal
            // coordinates is kept, so callers collapse duplicate points first.
            if ((idxA==idxB)||(idxA==idxC)||(idxB==idxC)) {
                System.out.println("Degenerate triangle detected with indices ("+idxA+","+idxB+","+idxC+").");
                System.out.println("Vertices are "+v1+" "+v2+" "+v3);
                badTriPts.add(v1);
                badTriPts.add(v2);
                badTriPts.add(v3);
            } else {
                // Offsets are divided back into vertex indices, so the output refers to the same
                // coords array.
                newIndices.add((idxA)/3);
                newIndices.add((idxB)/3);
                newIndices.add((idxC)/3);
            }
        }
        int[] nIndices=new int[newIndices.size()];
        for (int idx = 0 ; idx < newIndices.size() ; idx++) {
            nIndices[idx]=newIndices.get(idx);
        }
        // Dropped triangles' vertices are drawn only when a frame is given, and showPoints adds
        // nothing for an empty list.
        if (rframe != null) showPoints(badTriPts, "badTris", new Color3f(1.0f,1.0f,0.0f),getPointSize(new BoundingBox(new Point3d(4,4,4),new Point3d(-4,-4,-4))),rframe);
        return nIndices;
    }

    /**
     * Over two trials, rotates the second object by a growing random rotation plus a fixed
     * translation, puts both objects on one exact grid, builds POP trees from them, and computes
     * their union; the union becomes the first object of the next trial.
     */
    static void acidTest2(String inputFilename, String f2, BoundingBox testbb, int EXACT_PRECISION, int DUP_PRECISION) 
    {
        BranchGroup bg = loadFile(inputFilename);
        // Both groups are loaded from inputFilename, so the two starting shapes have the same
        // geometry.
        BranchGroup bg2 = loadFile(inputFilename);
        Transform3D rotMatrix = new Transform3D();
        rotMatrix.setIdentity();

        int NUMTRIALS=2;

        // Child 0 of each group must be a Shape3D with IndexedTriangleArray geometry.
        Shape3D originalShape=(Shape3D)bg.getChild(0);
        Shape3D originalShape2=(Shape3D)bg2.getChild(0);
    
        Shape3D[] shapeArray=new Shape3D[]{originalShape,originalShape2};
        POP_RootNode[] treeArray=new POP_RootNode[2];

        // The fixed seed 10 makes the rotations the same on every run.
        Random r = new Random(10);
        EmbeddedSurface[] surfAB=new EmbeddedSurface[]{null,null};
        
        for (int trial = 0 ; trial < NUMTRIALS ; trial++) 
        {
            int mergeSrcIdx=(int)Math.round(r.nextDouble());

            Vector3d angles=new Vector3d(r.nextDouble(),r.nextDouble(),r.nextDouble());
            // Each Euler angle is in [0, pi/2).
            angles.scale(Math.PI/2.0);
            Transform3D rPerturb = new Transform3D();
            rPerturb.setEuler(angles);
            // mul builds up the rotation, so trial two applies both random rotations.
            rotMatrix.mul(rPerturb);
            
            // setTranslation replaces only the translation part, so the rotation built above is
            // kept.
            rotMatrix.setTranslation(new Vector3d(0.2,0.5,0.1));

            for (int shapeIdx = 0 ; shapeIdx < shapeArray.length ; shapeIdx++) {

                Shape3D shape = shapeArray[shapeIdx];
                EmbeddedSurface surf = new EmbeddedSurface();
                IndexedTriangleArray itrisInput=null;
                itrisInput=(IndexedTriangleArray)shape.getGeometry();
    
                float[] coords = Java3DGeometryUtils.getFloatData("coordinates", itrisInput);
                int[] coordIndices = Java3DGeometryUtils.getIndices("coordinates", itrisInput);
                
                Point3f[] coordPts=Java3DUtils.convertFloatArrayToPoint3fArray(coords);
                
                // Only the second shape is moved; the first stays where it is.
                if (shapeIdx>0) {
                    for (Point3f coordPt : coordPts) {
                        rotMatrix.transform(coordPt);
                    }
                    coords=Java3DUtils.convertPoint3fArrayToFloatArray(coordPts);
                }
                surf.addShape(new SubSurface(coords,coordIndices), DUP_PRECISION);
                surfAB[shapeIdx]=surf;
            }
            // Both surfaces are quantized together so the two trees are built from coordinates on
            // the same grid.
            surfAB = computeExactNumericalEmbedding(surfAB[0], surfAB[1], EXACT_PRECISION);
            for (int i = 0 ; i < 2 ; i++) {
                SubSurface s=surfAB[i].partList.get(0);

                float[] coords = s.coords;
                int[] coordIndices = s.indices;
                
                POP_PileOfPlanes pop = new POP_PileOfPlanes(coords,coordIndices);
                POP_RootNode pTree = (POP_RootNode) pop.buildFromFaceList(pop.polys, null, true);
                
                treeArray[i]=pTree;
            }
            Shape3D bspShape=getUnion2(treeArray[0],treeArray[1], rframe, testbb);
            shapeArray[0] = bspShape;
            // The second slot is reset to the first loaded shape, which has the same geometry as
            // the second file load, so each trial moves unchanged geometry by the accumulated
            // transform.
            shapeArray[1] = originalShape;
        }
    }

    /**
     * Splits each POP tree by the other, collects the resulting elements from every polygon's
     * booleanResult, welds edges between the two polygon sets, flips all elements, and draws their
     * triangles as one shape, which is returned and checked for edges that lack a face on either
     * side.
     */
    static Shape3D getUnion2(POP_Node treeA,
            POP_Node treeB, RenderFrame rndrFrame, BoundingBox bb) {

        boolean keepInsideA=false;
        boolean keepInsideB=false;

        ArrayList<POP_PolygonElement> facesA =new ArrayList<POP_PolygonElement>();
        ArrayList<POP_PolygonElement> facesB =new ArrayList<POP_PolygonElement>();

        
        // The splits come before getPolygons here, so the polygon sets are collected from the
        // trees after splitting.
        treeA.splitFaces2(treeB, keepInsideA);
        treeB.splitFaces2(treeA, keepInsideB);
            
        Set<POP_PileOfPlanes.Polygon> polySetA=new HashSet<POP_PileOfPlanes.Polygon>();
        treeA.getPolygons(polySetA);
        Set<POP_PileOfPlanes.Polygon> polySetB=new HashSet<POP_PileOfPlanes.Polygon>();
        treeB.getPolygons(polySetB);
        
        for (POP_PileOfPlanes.Polygon poly : polySetA)
        {
            facesA.addAll(poly.booleanResult);
        }
        for (POP_PileOfPlanes.Polygon poly : polySetB)
        {
            facesB.addAll(poly.booleanResult);
        }
        // Welding runs after the result elements are gathered and before they are flipped; it is
        // passed the static rframe, not rndrFrame.
        POP_PileOfPlanes.weldEdges(polySetA,polySetB, rframe);

        if (!keepInsideA) {
            for (POP_PolygonElement poly : facesA) {
                poly.flip();
            }
        }
        if (!keepInsideB) {
            for (POP_PolygonElement poly : facesB) {
                poly.flip();
            }
        }
        
        ArrayList<POP_PolygonElement> allFaces=new ArrayList<POP_PolygonElement>();
        allFaces.addAll(facesA);
        allFaces.addAll(facesB);
        // getBRep triangulates all elements of both sets into one list.
        ArrayList<PolygonOfPoints> tris = POP_PileOfPlanes.getBRep(allFaces);
        
        Shape3D ss=showObject(tris, "allFaces" , rndrFrame);
        boolean testConnectivity=true;
        if (testConnectivity) 
        {
            Set<Point3f> nonManifoldPoints2 = testConnectivity(ss);
            // sort points by distance from the origin
            ArrayList<Point3f> ll=new ArrayList<Point3f>(nonManifoldPoints2);
            Collections.sort(ll,new AscendingDistance());
            
            if (!nonManifoldPoints2.isEmpty()) showPoints(nonManifoldPoints2, "allFaces",new Color3f(1.0f,1.0f,0.0f),getPointSize(bb),rndrFrame);
        }
        return ss;
        
    }

    /**
     * Counts the leaf cells and prints any inside cell hanging on its parent's outside branch, or
     * outside cell on its parent's inside branch. A root that is itself a cell is counted but not
     * checked. Bad cells are still counted.
     */
    static int analyzeTree(BSPNode tree) {
        int numCells=0;
        if (tree.isCell())
        {
            // test for bad or unused cells
            if (tree.parent!=null)
            {
                if ((!tree.isInsideCell())&&(tree.parent.inside==tree))
                {
                    System.out.println("Bad cell: "+tree.toString());
                }
                else if ((tree.isInsideCell())&&(tree.parent.outside==tree))
                {
                    System.out.println("Bad cell: "+tree.toString());
                }
            }
            numCells++;
        } else {
            numCells+=analyzeTree(tree.inside);
            numCells+=analyzeTree(tree.outside);
        } 
        return numCells;
    }

    
    /**
     * shows each point as a small sphere in the render frame under <code>name</code>.
     */
    public static void showPoints(Collection<Point3f> ptList, String name, Color3f color, float ptSize, RenderFrame rndrFrame) {
        
        // An empty collection adds no dataset at all.
        if (ptList.isEmpty()) return;

        BranchGroup bspBG = new BranchGroup();
        Java3DUtils.setStandardPermissions(bspBG);

        System.out.println("Showing list of "+ptList.size()+" points.");
        for (Point3f ctrPt : ptList) {
        
            // Each point gets its own TransformGroup translated to it, holding a sphere of radius
            // ptSize.
            TransformGroup tg = new TransformGroup();
            Transform3D transformVal = new Transform3D();
            

            Vector3f translationVal=new Vector3f(ctrPt);
            transformVal.set(translationVal);
            tg.setTransform(transformVal);
            com.sun.j3d.utils.geometry.Sphere bspShape = new Sphere(ptSize);
            // Each sphere gets a new half-transparent appearance in the given color.
            Appearance app1 = getAppearance(color, 0.5f);
            if (app1==null) app1=Java3DGeometryUtils.defaultAppearance();
            Java3DUtils.setStandardPermissions(app1);
            bspShape.setAppearance(app1);
            tg.addChild(bspShape);
            bspBG.addChild(tg);
        }
        // All spheres are added as one dataset under name.
        rndrFrame.addDataSet(name,name,name,bspBG);
    }

    /**
     * shows consecutive pairs of points as line segments in the render frame under <code>name</code>.
     */
    public static void showEdges2(Collection<Point3f> ptList, String name, Color3f color, RenderFrame rndrFrame) {

        if (ptList.isEmpty()) return;

        BranchGroup bspBG = new BranchGroup();
        Java3DUtils.setStandardPermissions(bspBG);

        // The vertex count and index count are both the number of points; each consecutive pair is
        // one segment, so the list should hold an even number of points.
        IndexedLineArray ilines=new IndexedLineArray(ptList.size(),
                IndexedLineArray.COORDINATES | IndexedLineArray.COLOR_3,ptList.size());
        int[] indices=new int[ptList.size()];
        Point3f[] pts=ptList.toArray(new Point3f[0]);
        Color3f[] colors = new Color3f[ptList.size()];
        for (int idx = 0 ; idx < ptList.size() ; idx++) {
            indices[idx]=idx;
            // Every vertex gets its own copy of the color through the color indices, so the lines
            // are drawn in one color.
            colors[idx]=new Color3f(color);
        }
        ilines.setCoordinates(0, pts);
        ilines.setCoordinateIndices(0, indices);
        ilines.setColors(0, colors);
        ilines.setColorIndices(0,indices);
        Shape3D bspShape = new Shape3D();
        Java3DUtils.setStandardPermissions(bspShape);
        bspShape.setGeometry(ilines);

        Appearance app1 = Java3DGeometryUtils.defaultAppearance();
        Java3DUtils.setStandardPermissions(app1);
        bspShape.setAppearance(app1);
        
        bspBG.addChild(bspShape);
        rndrFrame.addDataSet(name,name,name,bspBG);
    }

    /**
     * shows the edges as line segments in the render frame under <code>name</code>.
     */
    static void showEdges(Collection<EdgeOfPlanes> edgeList, String name, Color3f color, RenderFrame rndrFrame) {

        if (edgeList.isEmpty()) return;

        ArrayList<Point3f> ptList=new ArrayList<Point3f>();
        // The vertex array is reused for every edge, which works because each point is copied into
        // a new Point3f before the next edge overwrites it.
        Vector3f[] vertex = new Vector3f[2];              
        
        for (EdgeOfPlanes ptOf3Planes :edgeList)
        {
            // Each end is the meeting point of three planes: the supporting plane, the clipping
            // plane, and that end's bounding plane.
            vertex[0] = PolygonOfPlanes.inexactGetPoint(ptOf3Planes.subHp, ptOf3Planes.clippingHp, ptOf3Planes.endPts[0]);
            vertex[1] = PolygonOfPlanes.inexactGetPoint(ptOf3Planes.subHp, ptOf3Planes.clippingHp, ptOf3Planes.endPts[1]);
            ptList.add(new Point3f(vertex[0]));
            ptList.add(new Point3f(vertex[1]));
        }

        BranchGroup bspBG = new BranchGroup();
        Java3DUtils.setStandardPermissions(bspBG);
        
        System.out.println("Showing list of "+ptList.size()/2+" edges.");

        // Two points per edge, so the pairing of the line array matches one segment per edge.
        IndexedLineArray ilines=new IndexedLineArray(ptList.size(),
             IndexedLineArray.COORDINATES | IndexedLineArray.COLOR_3,ptList.size());
        int[] indices=new int[ptList.size()];
        Point3f[] pts=ptList.toArray(new Point3f[0]);
        Color3f[] colors = new Color3f[ptList.size()];
        for (int idx = 0 ; idx < ptList.size() ; idx++) {
            indices[idx]=idx;
            colors[idx]=new Color3f(color);
        }
        ilines.setCoordinates(0, pts);
        ilines.setCoordinateIndices(0, indices);
        ilines.setColors(0, colors);
        ilines.setColorIndices(0,indices);
        Shape3D bspShape = new Shape3D();
        Java3DUtils.setStandardPermissions(bspShape);
        bspShape.setGeometry(ilines);

        Appearance app1 = Java3DGeometryUtils.defaultAppearance();
        Java3DUtils.setStandardPermissions(app1);
        bspShape.setAppearance(app1);
        
        bspBG.addChild(bspShape);
        rndrFrame.addDataSet(name,name,name,bspBG);
    }

    /**
     * Each three consecutive points form one triangle in the given color. The group is returned,
     * not added to any frame, and an empty list gives null.
     */
    public static BranchGroup makeFaces(Collection<Point3f> ptList, String name, Color3f color, RenderFrame rndrFrame) {
        
        if (ptList.isEmpty()) return null;

        BranchGroup bspBG = new BranchGroup();
        Java3DUtils.setStandardPermissions(bspBG);
        
        IndexedTriangleArray itris=new IndexedTriangleArray(ptList.size(),
             IndexedTriangleArray.COORDINATES | IndexedTriangleArray.COLOR_3,ptList.size());
        int[] indices=new int[ptList.size()];
        Point3f[] pts=ptList.toArray(new Point3f[0]);
        Color3f[] colors = new Color3f[ptList.size()];
        for (int idx = 0 ; idx < ptList.size() ; idx++) {
            indices[idx]=idx;
            colors[idx]=new Color3f(color);
        }
        itris.setCoordinates(0, pts);
        itris.setCoordinateIndices(0, indices);
        itris.setColors(0, colors);
        itris.setColorIndices(0,indices);
        Shape3D bspShape = new Shape3D();
        Java3DUtils.setStandardPermissions(bspShape);
        bspShape.setGeometry(itris);

        Appearance app = Java3DGeometryUtils.defaultAppearance();
        Java3DUtils.setStandardPermissions(app);
        bspShape.setAppearance(app);
        
        bspBG.addChild(bspShape);
        return bspBG;
    }

    /**
     * Returns the smallest side of the box divided by 250; for the box from -5 to 5 that is 10/250
     * = 0.04.
     */
    static float getPointSize(BoundingBox testbb) {
        Point3d bbDims=new Point3d(); 
        Point3d tmp=new Point3d();
        testbb.getUpper(bbDims);
        testbb.getLower(tmp);
        bbDims.sub(tmp);
        float minDim=(float)Math.min(Math.min(bbDims.x, bbDims.y),bbDims.z);
        return minDim/250.0f;
    }

    public static  Set<Point3f>  testConnectivity(Shape3D shape) {
        // perform a connectivity check
        IndexedTriangleArray itrisInput = (IndexedTriangleArray)shape.getGeometry();
        // The shape's geometry must be an IndexedTriangleArray, since it is cast without a check.
        return testConnectivity(itrisInput);
    }
    
    /**
     * Checks that every edge is traversed by one triangle in each direction, as in a closed,
     * consistently oriented surface, and returns the end points of edges that are not; triangles
     * with repeated indices are skipped.
     */
    public static  Set<Point3f>  testConnectivity(IndexedGeometryArray itrisInput) {
        float[] coords = Java3DGeometryUtils.getFloatData("coordinates", itrisInput);
        int[] indices = Java3DGeometryUtils.getIndices("coordinates", itrisInput);
        Point3f[] points=new Point3f[coords.length/3];
        for (int ptIdx = 0 ;  ptIdx < coords.length/3 ; ptIdx++) {
            points[ptIdx]=new Point3f(coords[ptIdx*3],coords[ptIdx*3+1],coords[ptIdx*3+2]);
        }
        
        // Coordinates are replaced by the list returned from computeDuplicateValuesMap, while the
        // index array read earlier is still used to address them.
        ArrayList ptList = Java3DGeometryUtils.computeDuplicateValuesMap(points, indices);
        coords=new float[ptList.size()*3];
        for (int ptIdx = 0 ;  ptIdx < ptList.size() ; ptIdx++) {
            coords[ptIdx*3]=((Point3f)ptList.get(ptIdx)).x;
            coords[ptIdx*3+1]=((Point3f)ptList.get(ptIdx)).y;
            coords[ptIdx*3+2]=((Point3f)ptList.get(ptIdx)).z;
        }

        // Each edge is stored as its own key so that later triangles find the same Edge object and
        // fill its face slots.
        HashMap<BSPTree.Edge, BSPTree.Edge> edgeMap = new HashMap<BSPTree.Edge,BSPTree.Edge>();

        for (int idx = 0 ; idx < indices.length ; idx+=3) {
            int idxA = indices[idx]*3;
            int idxB = indices[idx+1]*3;
            int idxC = indices[idx+2]*3;
            if ((idxA==idxB)||(idxA==idxC)||(idxB==idxC)) {
                System.out.println("Degenerate triangle detected with indices ("+idxA+","+idxB+","+idxC+") skipping this triangle.");
            } else {
                float[] v1=new float[]{coords[idxA],coords[idxA+1],coords[idxA+2]};
                float[] v2=new float[]{coords[idxB],coords[idxB+1],coords[idxB+2]};
                float[] v3=new float[]{coords[idxC],coords[idxC+1],coords[idxC+2]};
                
                PolygonOfPoints facePoints = new PolygonOfPoints(v1,v2,v3);
                PolygonOfPlanes facePlanes = new PolygonOfPlanes(facePoints);

                BSPTree.Edge[] edgeArr = new BSPTree.Edge[]{new BSPTree.Edge(idxA,idxB),new BSPTree.Edge(idxB,idxC),new BSPTree.Edge(idxC,idxA) };
                // isFlipped is true when Edge stores its ends in the opposite order from the
                // triangle's traversal. Two neighbours that share an edge traverse it in opposite
                // directions, so one lands in slot 0 and the other in slot 1.
                boolean[] isFlipped = new boolean[]{edgeArr[0].indices[0]!=idxA,edgeArr[1].indices[0]!=idxB,edgeArr[2].indices[0]!=idxC};
            
                for (int edgeIdx = 0 ; edgeIdx < edgeArr.length ; edgeIdx++) {
                    // check or fill the polyPlanes array [null,null]
                    BSPTree.Edge e = edgeMap.get(edgeArr[edgeIdx]);
                    if (e == null) {
                        e=edgeArr[edgeIdx];
                        e.polyPoints = new PolygonOfPoints[]{null,null};
                        e.polyPlanes = new PolygonOfPlanes[]{null,null};
                        edgeMap.put(e, e);
                    }
                    // Only the first face per direction is kept; a later face using the same edge
                    // in a filled direction is not recorded.
                    if (isFlipped[edgeIdx]&&(e.polyPoints[1]==null)) {
                            e.polyPoints[1] = facePoints;
                            e.polyPlanes[1] = facePlanes;
                    } else if ((!isFlipped[edgeIdx])&&(e.polyPoints[0]==null)) {
                            e.polyPoints[0] = facePoints;
                            e.polyPlanes[0] = facePlanes;
                    }
                }
            }
        }
        
        Set<Point3f> nonManifoldPoints = new HashSet<Point3f>();
        
        for (BSPTree.Edge edge : edgeMap.keySet()) {
            // both polygons of each edge should be set
            PolygonOfPlanes[] polyOfPlanesArr = edgeMap.get(edge).polyPlanes;
            
            // An open boundary edge leaves a slot empty, and so do two neighbours that traverse
            // the shared edge the same way; both cases are reported.
            if ((polyOfPlanesArr[0] == null)||(polyOfPlanesArr[1] == null)) {
                // The stored edge ends are already offsets into coords, so they are used without
                // multiplying by three.
                Point3f edgeStart = new Point3f(coords[edge.indices[0]],coords[edge.indices[0]+1],coords[edge.indices[0]+2]);
                Point3f edgeEnd = new Point3f(coords[edge.indices[1]],coords[edge.indices[1]+1],coords[edge.indices[1]+2]);
                System.out.println("Non-manifold geometry detected. Edge "+edge+" "+edgeStart+" "+edgeEnd+"does not have two polygons.");
                nonManifoldPoints.add(edgeStart);
                nonManifoldPoints.add(edgeEnd);
                }
        }
        return nonManifoldPoints;
    }

    /**
     * For every supporting plane of one surface and every bound of every polygon of the other,
     * computes the exact meeting point of the three planes and counts whether it was new to the
     * set or already there, printing the counts after each of the two directions.
     */
    static void testEmbedding(ArrayList<PolygonOfPlanes> surfaceA, ArrayList<PolygonOfPlanes> surfaceB) {
        
            //check embedding
        makePolygons(surfaceA);
        makePolygons(surfaceB);
        
        Set<Plane> planesA=new HashSet<Plane>();
        for (PolygonOfPlanes poly : surfaceA) {
            planesA.add(poly.s);
        }
        Set<Plane> planesB=new HashSet<Plane>();
        for (PolygonOfPlanes poly : surfaceB) {
            planesB.add(poly.s);
        }

        // The point set is shared by both passes, so the second pass counts repeats against points
        // found in the first.
        Set<Vector3f> iPtSet =new HashSet<Vector3f>();
        int singletons=0;
        int doubles=0;
        for (Plane clipPlane : planesB) {
            for (PolygonOfPlanes poly : surfaceA) {
                for (Plane edge : poly.bounds) {
                    Vector3f iPt = PolygonOfPlanes.exactGetPoint(clipPlane,poly.s,edge);
                    // add returns true for a new point, which increments doubles; points already
                    // in the set increment singletons.
                    if (iPtSet.add(iPt)) doubles++;
                    else singletons++;
                }
            }
        }
        
        System.out.println("s = "+singletons+" d = "+doubles);
        singletons=0;
        doubles=0;
        for (Plane clipPlane : planesA) {
            for (PolygonOfPlanes poly : surfaceB) {
                for (Plane edge : poly.bounds) {
                    Vector3f iPt = PolygonOfPlanes.exactGetPoint(clipPlane,poly.s,edge);
                    if (iPtSet.add(iPt)) doubles++;
                    else singletons++;
                }
            }
        }
        System.out.println("s = "+singletons+" d = "+doubles);
    }

}
