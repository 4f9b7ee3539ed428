/*
 * Runs a two-canvas Swing window that registers a moving 3D data set onto a reference one.
 * addDataSet turns each set's shapes into dynamic indexed geometries with mesh graphs, may
 * collapse overlong triangle edges, and shows the reference on the left and the moving set on the
 * right. Pressing S switches both canvases to point picking, and stateChanged stores the picks per
 * side under running keys and draws them as coloured spheres; a registration request pairs them in
 * map order to compute an initial transform. The user then accepts (optionally merging), refines
 * with ICP, starts over or quits, and accepting or quitting hands both groups back to the original
 * canvas.
 */
package gui;

import algorithms.PointAlgorithms;
import algorithms.SurfaceAlignment;

import alignment.AlignmentInterface;

import app.Renderer;
import app.RendererApplication;

import assemble.AlignmentTool;

import datastructures.OctreeElement;
import datastructures.j3d.surface.DynamicIndexedGeometryArray;
import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicShape3D;
import datastructures.j3d.surface.Model3D;
import datastructures.j3d.volume.DynamicOctree;

import graph.DefaultMeshGraph;
import graph.MeshGraph;

import gui.j3d.MousePointSelectionRegistrationAdapter;
import gui.j3d.MouseTransformAdapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import seldetro.j3d.Primitive;
import seldetro.j3d.Sphere;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

import view.ViewBranchGroup;

/**
 * Listens to the two point-selection adapters through ChangeListener; addDataSet must run before
 * any picking, since it creates those adapters and sets refBg and movBg.
 */
public class RegistrationFrame extends JFrame implements RendererApplication, ChangeListener {

    //width and height of the frame
    public Dimension framesize;

    /**
     * Canvas the two data sets came from; exit and accept reattach both groups to it and re-enable
     * its top-level window.
     */
    public Renderer originalCanvas;
    //glcanvas to display the first data set
    public Renderer leftcanvas;
    //gl canvas to display the second data set 
    public Renderer rightcanvas;
    /**
     * The three status fields describe the mouse buttons; resetInfoPanel swaps their texts when
     * the S or A key changes the input mode.
     */
    public JTextField statusLeftField;
    public JTextField statusMiddleField;
    public JTextField statusRightField;
    /**
     * Camera navigation adapters, installed in the constructor and reinstalled by the A key.
     */
    public MouseTransformAdapter mouseAdapterLeft = null;
    public MouseTransformAdapter mouseAdapterRight = null;
    /**
     * Point-selection adapters for each side; they stay null until addDataSet creates them, and
     * the S key installs them on the canvases.
     */
    public MousePointSelectionRegistrationAdapter mpsraLeft = null;
    public MousePointSelectionRegistrationAdapter mpsraRight = null;
    
    /**
     * Compared by identity in stateChanged to decide which side a pick belongs to.
     */
    public BranchGroup refBg;
    public BranchGroup movBg;
    
    /**
     * Each map goes from a running Integer key to a picked surface point; a reference pick and a
     * moving pick are treated as a pair by their position in map iteration order, so picks should
     * be made in matching order on both sides.
     */
    HashMap pickedPointsRef = new HashMap();
    HashMap pickedPointsMov = new HashMap();
    
    ArrayList shapesRef = new ArrayList();
    ArrayList shapesMov = new ArrayList();
    
    /**
     * One DynamicIndexedGeometryArray per shape, in the order Renderer.saveGroup returns them; the
     * graph list at the same index holds that geometry's MeshGraph, and checkGeometry, merge and
     * growCorrespondence all rely on this index alignment.
     */
    ArrayList dynamicGeometriesRef = new ArrayList();
    ArrayList dynamicGeometriesMov = new ArrayList();
    ArrayList dynamicGraphRef = new ArrayList();
    ArrayList dynamicGraphMov = new ArrayList();
    
    /**
     * Per-geometry vertex index collections passed to ICP in proceed; replaced by sampleSurface or
     * growCorrespondence and empty until one of them succeeds.
     */
    ArrayList<Collection> sampledIndexSetRef = new ArrayList();
    ArrayList<Collection> sampledIndexSetMov = new ArrayList();

    /**
     * Next key for each pick map; only retry resets them, so keys freed in remove mode are not
     * reused.
     */
    int keyIndexRef = 0;
    int keyIndexMov = 0;
    
    /**
     * Radius of the pick spheres and the distance tolerance used when removing a pick; set in
     * addDataSet.
     */
    float pointScale;
    
    /**
     * In medical mode the bad-polygon check and the merge prompt are skipped, a viewing value of
     * 2.0 replaces 0.4, and proceed goes straight to sampleSurface.
     */
    boolean medical = false;
    
    /**
     * Transform given to the reference group when accept hands it back; the moving group gets this
     * multiplied by its registration transform.
     */
    public Transform3D refTrans = new Transform3D();

    /**
     * Constructor that takes the main canvas and the medical flag. 
     */
    public RegistrationFrame(Renderer canvas, boolean medical) {
        super("Registration Frame");
        
        // Builds the frame: the two renderers sit WEST and EAST with a thin panel between them,
        // and the status bar sits SOUTH.
        this.medical = medical;
        this.originalCanvas = canvas;

        //find out the target strengths of the best config
        GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
        // The same best Java 3D graphics configuration is shared by both renderers.
        GraphicsConfiguration bestGC = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);

        //give the data sets back to the main window when window x is quit
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });

        //get the current screen resolution.
        Toolkit javakit = Toolkit.getDefaultToolkit();
        Dimension scrsize = javakit.getScreenSize();
        System.out.println("Screen resolution = " + scrsize);

        //if screensize is too big, set to smaller value.
        if (scrsize.width > 1600) {
            scrsize.width = 1280;
            scrsize.height = 1024;
        }
        if (scrsize.height > 1200) {
            scrsize.width = 1280;
            scrsize.height = 1024;
        }

        framesize = new Dimension((int) (0.8f * scrsize.width), (int) (0.8f * scrsize.height));

        //add stuff to main content pane
        getContentPane().setLayout(new BorderLayout());

        // Each canvas is half the frame width and 0.9 of its height, for example 512 by
        // (int)(0.9*819) = 737 for a 1024x819 frame.
        leftcanvas = new Renderer(this, (int) (0.5f * framesize.width), (int) (0.9f * framesize.height), bestGC);
        getContentPane().add(leftcanvas, BorderLayout.WEST);

        mouseAdapterLeft = new MouseTransformAdapter(leftcanvas);
        leftcanvas.setMouseInputAdapter(mouseAdapterLeft);
        // The adapter is used for mouse input only; its key listener is taken off the canvas.
        leftcanvas.removeKeyListener(mouseAdapterLeft);
        //increase the front clipping distance to see more into the map.
        leftcanvas.setFrontClippingDistance(10.f);

        rightcanvas = new Renderer(this, (int) (0.5f * framesize.width), (int) (0.9f * framesize.height), bestGC);
        getContentPane().add(rightcanvas, BorderLayout.EAST);

        // The right canvas gets its own navigation adapter, set up the same way as the left one.
        mouseAdapterRight = new MouseTransformAdapter(rightcanvas);
        rightcanvas.setMouseInputAdapter(mouseAdapterRight);
        rightcanvas.removeKeyListener(mouseAdapterRight);
        //increase the front clipping distance to see more into the map.
        rightcanvas.setFrontClippingDistance(10.f);

        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        // Two pixels wide, this panel only separates the two canvases in the centre region.
        centerPanel.setPreferredSize(new Dimension(2, (int) (0.9f * framesize.height)));
        getContentPane().add(centerPanel);

        //add bottom navigation bar
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BorderLayout());
        infoPanel.setPreferredSize(new Dimension(framesize.width, 20));

        /**
         * initialize the first text field with mouse left click info
         */
        statusLeftField = new JTextField("");
        statusLeftField.setEditable(false);
        statusLeftField.setText("Left: rotate camera");
        statusLeftField.setToolTipText("Mouse Left Click Information");
        statusLeftField.setPreferredSize(new Dimension((int) (0.33f * framesize.width), 20));
        infoPanel.add(statusLeftField, BorderLayout.WEST);

        /**
         * initialize the second text field with mouse middle click info
         */
        statusMiddleField = new JTextField("");
        statusMiddleField.setEditable(false);
        statusMiddleField.setText("Middle: zoom camera");
        statusMiddleField.setToolTipText("Mouse Middile Click Information");
        statusMiddleField.setPreferredSize(new Dimension((int) (0.33f * framesize.width), 20));
        infoPanel.add(statusMiddleField, BorderLayout.CENTER);

        /**
         * initialize the third text field with mouse Right click info
         */
        statusRightField = new JTextField("");
        statusRightField.setEditable(false);
        statusRightField.setText("Right: pan camera");
        statusRightField.setToolTipText("Mouse Right ClickInformation");
        statusRightField.setPreferredSize(new Dimension((int) (0.33f * framesize.width), 20));
        infoPanel.add(statusRightField, BorderLayout.EAST);

        getContentPane().add(infoPanel, BorderLayout.SOUTH);

        // The dispatcher is registered with the current keyboard focus manager, so it sees key
        // presses before the focused component does.
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        manager.addKeyEventDispatcher(new MyDispatcher());

        //pose frame
        pack();

        // The frame is packed and shown from the constructor itself, before any data set is added.
        setVisible(true);
    }

    /**
     * Returns only the left canvas's navigation adapter.
     */
    public MouseTransformAdapter getMouseTransformAdapter() {
        return mouseAdapterLeft;
    }

    public AlignmentTool getAlignmentTool() {
        return null;
    }

    public void updateTreePane() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void undoableEditHappened(UndoableEditEvent e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The given object is kept by reference, not copied; accept later multiplies into it in place,
     * so the caller's Transform3D changes too.
     */
    public void setRefTransform3D(Transform3D transform){
        this.refTrans = transform;
    }
    
    /**
     * Left side first, then right: each group is converted to dynamic geometries, optionally
     * checked and repaired, attached, framed by the camera and given a selection adapter that
     * reports to this frame.
     */
    public void addDataSet(BranchGroup fixBg, BranchGroup alignBg) {
        
        this.createDynamicGeometryArray(fixBg, dynamicGeometriesRef, dynamicGraphRef);
        if(!this.medical){
            ArrayList removeFaceIndexSetRef = new ArrayList();
            ArrayList removeIndexSetRef = new ArrayList();
            // checkGeometry appends one face set and one vertex set per geometry, so these lists
            // line up with dynamicGeometriesRef by index.
            boolean needProcessRef = checkGeometry(dynamicGeometriesRef, dynamicGraphRef, removeFaceIndexSetRef, removeIndexSetRef);        
            if(needProcessRef){
                //show the dialog.
                this.preProcessGeometry(fixBg, dynamicGeometriesRef, removeFaceIndexSetRef, removeIndexSetRef);
            }
        }

        // The group is attached only after any repair, so the canvas shows the corrected geometry.
        leftcanvas.addChild(fixBg);
        if(!this.medical){
            leftcanvas.setViewingTransform(fixBg, 0.4);
        }else{
            leftcanvas.setViewingTransform(fixBg, 2.0);
        }        
        TransformGroup camLeftTg = getCameraTransformGroup(this.leftcanvas);
        
        // The camera TransformGroup of the left canvas is registered with the navigation adapter
        // for picking.
        mouseAdapterLeft.addPickingTransformGroup(camLeftTg);
        mpsraLeft = new MousePointSelectionRegistrationAdapter(fixBg, leftcanvas);
        mpsraLeft.addListener(this);
        refBg = fixBg;
        
        // The left adapter's move sensitivity is copied to the right one below, so both canvases
        // move at the same rate.
        double moveScale = mouseAdapterLeft.getMoveSensitivity();

        this.createDynamicGeometryArray(alignBg, dynamicGeometriesMov, dynamicGraphMov);
        
        if(!this.medical){
            ArrayList removeFaceIndexSetMov = new ArrayList();
            ArrayList removeIndexSetMov = new ArrayList();
            boolean needProcessMov = checkGeometry(dynamicGeometriesMov, dynamicGraphMov, removeFaceIndexSetMov, removeIndexSetMov);  
            if(needProcessMov){
                //show the dialog.
                this.preProcessGeometry(alignBg, dynamicGeometriesMov, removeFaceIndexSetMov, removeIndexSetMov);
            }  
        }
        rightcanvas.addChild(alignBg);
        
        if(!this.medical){
            rightcanvas.setViewingTransform(alignBg, 0.4);
        }else{
            rightcanvas.setViewingTransform(alignBg, 2.0);
        }
        mouseAdapterRight.setMoveSensitivity(moveScale);
        TransformGroup camRightTg = getCameraTransformGroup(this.rightcanvas);
        mouseAdapterRight.addPickingTransformGroup(camRightTg);
        mpsraRight = new MousePointSelectionRegistrationAdapter(alignBg, rightcanvas);
        mpsraRight.addListener(this);
        movBg = alignBg;
        // Needs both groups, so it runs only after both sides are set up.
        this.pointScale = setPointScale(fixBg, alignBg);
    }

    /**
     * Option index 1 ("Leave It") keeps the geometry; index 0 and also a closed dialog, which
     * returns -1, both run removeBadPolygon.
     */
    private void preProcessGeometry(BranchGroup bg, ArrayList dynGeometryArr, ArrayList removeFaceIndexSet, ArrayList removeIndexSet){
        Object[] options = {"Process", "Leave It"};
        int choice = JOptionPane.showOptionDialog(
                this, 
                "File "+bg.getUserData()+" contains abnormal polygon face, Do you want to remove them?",
                "Registration Frame", 
                JOptionPane.YES_NO_OPTION, 
                JOptionPane.QUESTION_MESSAGE, 
                null,
                options, 
                options[0]);
        if(choice==1){
            //ignore the problem.
            System.out.println("Choose to ignore the problem");
        }else{
            System.out.println("Choose to process the geometry");
            //process the geometry.
            removeBadPolygon(dynGeometryArr, removeFaceIndexSet, removeIndexSet);
        }
    }
    
    /**
     * delete the polygon.
     * @param dynGeometryArr
     * @param removeFaceIndexSets
     * @param removeIndexSets
     */
    private void removeBadPolygon(ArrayList dynGeometryArr, ArrayList removeFaceIndexSets, ArrayList removeIndexSets){
        
        // For each geometry, the flagged vertices are moved onto a neighbour in their face so each
        // long edge collapses, then the changed coordinates are pushed and duplicate vertices
        // merged. The face and vertex sets must come from checkGeometry for the same list, so
        // index i refers to the same geometry.
        for(int i=0; i<dynGeometryArr.size(); i++){
            DynamicIndexedGeometryArray dynGeom = (DynamicIndexedGeometryArray) dynGeometryArr.get(i);            
            DynamicIndexedGeometryArrayUpdater dynGeomUpdater = dynGeom.getGeometryUpdater();
            // Marks coordinates as the data updateData should push.
            dynGeomUpdater.updateFlags = DynamicIndexedGeometryArray.UPDATE_COORDINATES;
            int[] updateIndices = dynGeom.getGeometryUpdater().updateIndices;
            float[] updateCoords = dynGeom.getGeometryUpdater().updateCoords;
            float[] updateColors = dynGeom.getGeometryUpdater().updateColors;
            HashSet removeFaceIndexSet = (HashSet) removeFaceIndexSets.get(i);
            HashSet removeIndexSet = (HashSet) removeIndexSets.get(i);
            
            Iterator removeIt = removeFaceIndexSet.iterator();
            while(removeIt.hasNext()){
                int j = (Integer)removeIt.next();
                // Faces are read as triangles, three indices each, from the updater's index array.
                int indexA = updateIndices[j*3];
                int indexB = updateIndices[j*3+1];
                int indexC = updateIndices[j*3+2];      
                if(removeIndexSet.contains(indexA)){
                    // A takes B's position while B and C take A's, so a flagged vertex ends on top
                    // of a face neighbour. If both A and B are flagged, A first copies B and then
                    // B copies A's new value, so both end at B's old position.
                    updateCoords[indexA*3+0] = updateCoords[indexB*3+0];
                    updateCoords[indexA*3+1] = updateCoords[indexB*3+1];
                    updateCoords[indexA*3+2] = updateCoords[indexB*3+2];
                }
                if(removeIndexSet.contains(indexB)){
                    updateCoords[indexB*3+0] = updateCoords[indexA*3+0];
                    updateCoords[indexB*3+1] = updateCoords[indexA*3+1];
                    updateCoords[indexB*3+2] = updateCoords[indexA*3+2];
                }
                if(removeIndexSet.contains(indexC)){
                    updateCoords[indexC*3+0] = updateCoords[indexA*3+0];
                    updateCoords[indexC*3+1] = updateCoords[indexA*3+1];
                    updateCoords[indexC*3+2] = updateCoords[indexA*3+2];                    
                }
            }
            // The edited coordinates are pushed first; removeRedundantCoordinates then merges the
            // vertices that now coincide.
            dynGeom.getGeometry().updateData(dynGeomUpdater);
            //now remove duplicate vertices.
            dynGeom.removeRedundantCoordinates();            
        }
    }
    
    /**
     * Flags triangles with any edge longer than 15 times the mesh's average edge length. For
     * example, with an average edge of 0.2 the threshold is 3.0. Face numbers go into
     * faceIndexSet, and the vertex judged to be the outlier goes into indexSet. Returns true if
     * anything was flagged. One face set and one vertex set are added per geometry, in the order of
     * dynGeometryArray, since face and vertex numbers are local to each geometry.
     */
    private boolean checkGeometry(ArrayList dynGeometryArray, ArrayList dynGraphArray, ArrayList faceIndexSets, ArrayList indexSets){
        // Becomes true as soon as any edge of any geometry is over its own threshold.
        boolean outlier = false;
        for(int i=0; i<dynGeometryArray.size(); i++){
            DynamicIndexedGeometryArray dynGeom = (DynamicIndexedGeometryArray) dynGeometryArray.get(i);
            MeshGraph mesh = (MeshGraph)dynGraphArray.get(i);
            HashSet faceIndexSet = new HashSet();
            HashSet indexSet = new HashSet();
            // The sets are appended before scanning, so a geometry with no outliers still gets
            // empty sets and the index alignment holds.
            faceIndexSets.add(faceIndexSet);
            indexSets.add(indexSet);
            // Each geometry uses the average edge length of its own mesh graph.
            float avgEdgeLength = mesh.computeAverageEdgeLength();
            float distanceThresh = avgEdgeLength*15;
            int[] updateIndices = dynGeom.getGeometryUpdater().updateIndices;
            float[] updateCoords = dynGeom.getGeometryUpdater().updateCoords;
            // Every three entries of the index array form one triangle.
            for(int j=0; j<(updateIndices.length)/3; j++){
                int indexA = updateIndices[j*3];
                int indexB = updateIndices[j*3+1];
                int indexC = updateIndices[j*3+2];
                Point3f A = new Point3f(updateCoords[indexA*3],updateCoords[indexA*3+1],updateCoords[indexA*3+2]);
                Point3f B = new Point3f(updateCoords[indexB*3],updateCoords[indexB*3+1],updateCoords[indexB*3+2]);
                Point3f C = new Point3f(updateCoords[indexC*3],updateCoords[indexC*3+1],updateCoords[indexC*3+2]);
                float disAB = A.distance(B);
                float disBC = B.distance(C);
                float disCA = C.distance(A);
                if(disAB>distanceThresh){
                    outlier=true;
                    faceIndexSet.add(j);
                    // For a long AB edge, the vertex farther from C is taken as the outlier: if BC
                    // is shorter than CA, B is near C, so A is flagged; otherwise B is. For
                    // example, AB=10, BC=1, CA=10 flags A.
                    if(disBC<disCA){
                        indexSet.add(indexA);
                    }else{
                        indexSet.add(indexB);
                    }
                }
                // For a long BC edge, if AB is shorter than CA then B sits near A, so C is
                // flagged; otherwise B is.
                if(disBC>distanceThresh){
                    outlier=true;
                    faceIndexSet.add(j);
                    if(disAB<disCA){
                        indexSet.add(indexC);
                    }else{
                        indexSet.add(indexB);
                    }
                }    
                // For a long CA edge, if BC is shorter than AB then C sits near B, so A is
                // flagged; otherwise C is. A face with several long edges is added once to the
                // HashSet but may flag several vertices.
                if(disCA>distanceThresh){
                    outlier=true;
                    faceIndexSet.add(j);
                    if(disBC<disAB){
                        indexSet.add(indexA);
                    }else{
                        indexSet.add(indexC);
                    }
                }
            }
        }
        return outlier;
    }

    /**
     * Each shape becomes an indexed geometry with per-vertex colours, wrapped in a
     * DefaultMeshGraph whose dynamic geometry is appended to dynGeomArray; the graph goes to
     * graphArray at the same index.
     */
    private void createDynamicGeometryArray(BranchGroup bg, ArrayList dynGeomArray, ArrayList graphArray){
        /**
         * split the objects in the fixBg BranchGroup.
         */
        Vector shapeVector = Renderer.saveGroup(bg);

        /**
         * define the dynamic surface for the shape objects
         */
        for (int i = 0; i < shapeVector.size(); i++) {
            /**
             * use the dynamic shape3d to store the geometry
             */
            DynamicShape3D object_I = (DynamicShape3D) shapeVector.elementAt(i);

            // Shapes from saveGroup are cast to DynamicShape3D, and non-indexed geometry is
            // converted, because DefaultMeshGraph needs an IndexedGeometryArray.
            GeometryArray geom = (GeometryArray) object_I.getGeometry();
            if (!(geom instanceof IndexedGeometryArray)) {
                geom = Java3DGeometryUtils.generateIndexedGeometryArray(geom);
            }

            // universalGetCoordinates fills existing objects, so each array slot is allocated
            // first.
            Point3f[] coordinates = new Point3f[geom.getVertexCount()];
            for (int m = 0; m < geom.getVertexCount(); m++) {
                coordinates[m] = new Point3f();
            }
            Vector3f[] normals = new Vector3f[geom.getVertexCount()];
            for (int m = 0; m < geom.getVertexCount(); m++) {
                normals[m] = new Vector3f();
            }
            Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, geom);

            boolean hasTexture2 = false;
            // The vertex format is a bit mask; each test checks one flag, and either COLOR_3 or
            // COLOR_4 counts as having colour.
            if ((geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) == GeometryArray.TEXTURE_COORDINATE_2) {
                hasTexture2 = true;
            }
            boolean hasColor3 = false;
            if ((geom.getVertexFormat() & GeometryArray.COLOR_3) == GeometryArray.COLOR_3
                    || (geom.getVertexFormat() & GeometryArray.COLOR_4) == GeometryArray.COLOR_4) {
                hasColor3 = true;
            }

            // Textured geometry gets all-black vertex colours, and the texture stage is set to
            // texture colour minus object colour; with black as object colour the result is the
            // texture colour unchanged, for example 0.8 - 0 = 0.8.
            if (hasTexture2) {
                if (!hasColor3) { //assign color value
                    // addColor3fVals returns a new geometry, so geom is reassigned before it is
                    // used further.
                    geom = Java3DGeometryUtils.addColor3fVals((IndexedGeometryArray) geom, new Color3f(0, 0, 0));
                }
                //assign the color values.
                Color3f[] myColor = new Color3f[geom.getVertexCount()];
                for (int k = 0; k < geom.getVertexCount(); k++) {
                    myColor[k] = new Color3f(0, 0, 0);
                }

                Java3DGeometryUtils.universalSetCoordinates(coordinates, normals, myColor, geom);

                geom.setName(object_I.getName());

                Appearance a = object_I.getAppearance();
                TextureAttributes textureAttr = a.getTextureAttributes();
                // A shape without texture attributes gets new ones, which are then stored on the
                // appearance.
                if (textureAttr == null) {
                    textureAttr = new TextureAttributes();
                }
                textureAttr.setCombineRgbSource(0, TextureAttributes.COMBINE_TEXTURE_COLOR);
                textureAttr.setCombineRgbSource(1, TextureAttributes.COMBINE_OBJECT_COLOR);
                textureAttr.setCombineRgbMode(TextureAttributes.COMBINE_SUBTRACT);
                textureAttr.setTextureMode(TextureAttributes.COMBINE);
                a.setTextureAttributes(textureAttr);
            } else { // has no texture coordinates, if also has no color, assign one
                if (!hasColor3) {
                    // Untextured geometry without colours gets a uniform grey of 0.4 per channel;
                    // existing colours are kept.
                    geom = Java3DGeometryUtils.addColor3fVals((IndexedGeometryArray) geom, new Color3f(0.4f, 0.4f, 0.4f)); // assign gray color
                }
            }

            // The mesh graph builds its own dynamic geometry from the indexed array, and that
            // geometry, not geom, is used from here on.
            MeshGraph dynamicGraph = new DefaultMeshGraph(((IndexedGeometryArray) geom));
            DynamicIndexedGeometryArray dynGeometry = dynamicGraph.getGeometry();

            // The shape is registered as a listener of its dynamic geometry.
            dynGeometry.addListener(object_I);
            dynGeomArray.add(dynGeometry);
            graphArray.add(dynamicGraph);            
        }
    }

    /**
     * Scans the canvas root's direct children and takes child 0 of a ViewBranchGroup as the camera
     * transform; with several ViewBranchGroups the last one wins, and with none the result is
     * null.
     */
    private TransformGroup getCameraTransformGroup(Renderer canvas) {
        TransformGroup returnTg = null;
        Enumeration e = canvas.objRoot.getAllChildren();
        while (e.hasMoreElements()) {
            Object node = e.nextElement();
            if (node instanceof BranchGroup) {
                if (node instanceof ViewBranchGroup) {
                    returnTg = (TransformGroup) ((BranchGroup) node).getChild(0);
                }
            }
        }
        return returnTg;
    }
    
    /**
     * Sphere radius is 0.005 of the larger object scale; for example, scales of 200 and 150 give
     * 1.0.
     */
    private float setPointScale(BranchGroup fixbg, BranchGroup alignbg){
        Point3d position = new Point3d();
        float scale = 0;
        // The position argument is filled by both calls and then discarded; only the returned
        // scales are used.
        float sphereScale1 = (float)Renderer.getNoisyObjectScaleAndPosition(fixbg, position);
        float sphereScale2 = (float)Renderer.getNoisyObjectScaleAndPosition(alignbg, position);
        if(sphereScale1>=sphereScale2){
            scale = 0.005f*sphereScale1;
        }else{
            scale = 0.005f*sphereScale2;
        }
        return scale;
    }    
    
    /**
     * SELECTION_MODE adds a pick to the side that was clicked. REMOVE_MODE removes the pair near the
     * click. Any other mode runs the registration with the picked pairs.
     */
    public void stateChanged(ChangeEvent e) {
        // Events from any source other than a point-selection adapter are ignored.
        Object obj = e.getSource();
        // Fixed to true, so every pick uses the ray intersection point.
        boolean exactIntersection = true;
        //for point selection adapter
        if(obj instanceof MousePointSelectionRegistrationAdapter){
            MousePointSelectionRegistrationAdapter ptSelection = (MousePointSelectionRegistrationAdapter) obj;
            int mode = ptSelection.getMode();
            if(mode == MousePointSelectionRegistrationAdapter.SELECTION_MODE){
                BranchGroup selectedBG = ptSelection.getSelectedBranchGroup();
                // The clicked group is compared by identity with the stored groups; a pick on
                // neither group is ignored.
                if(refBg==selectedBG){
                    Point3d surfPt = null;
                    if(exactIntersection){
                        surfPt = ptSelection.getIntersectionPoint();
                    }else{
                        surfPt = ptSelection.getClosestMeshVertex();
                    }
                    Point3f surfpt3f = new Point3f((float)surfPt.x,(float)surfPt.y,(float)surfPt.z);
                    // The key is post-incremented, so the point is stored under the old key and
                    // the sphere is coloured with the new one; the first pick on each side is
                    // stored under 0 and coloured with key 1, so paired picks share a colour.
                    pickedPointsRef.put(keyIndexRef++, surfpt3f);
                    showPointSelectionAsShape3D(selectedBG, surfpt3f, this.pointScale, keyIndexRef);
                }
                else if(movBg==selectedBG){
                    Point3d surfPt = null;
                    if(exactIntersection){
                        surfPt = ptSelection.getIntersectionPoint();
                    }else{
                        surfPt = ptSelection.getClosestMeshVertex();
                    }
                    Point3f surfpt3f = new Point3f((float)surfPt.x,(float)surfPt.y,(float)surfPt.z);                    
                    pickedPointsMov.put(keyIndexMov++, surfpt3f);
                    showPointSelectionAsShape3D(selectedBG, surfpt3f, this.pointScale, keyIndexMov);                    
                }
            }else if(mode == MousePointSelectionRegistrationAdapter.REMOVE_MODE){
                // In remove mode the reference key set is walked over a copy, so entries can be
                // removed while iterating. Any clicked group other than refBg is treated as the
                // moving side.
                BranchGroup selectedBG = ptSelection.getSelectedBranchGroup();
                //get the current selected surface point.
                Point3d surfPt = null;
                if(exactIntersection){
                    surfPt = ptSelection.getIntersectionPoint();
                }else{
                    surfPt = ptSelection.getClosestMeshVertex();
                }
                Point3f surfpt3f = new Point3f((float)surfPt.x,(float)surfPt.y,(float)surfPt.z);

                //remove the correspondent point
                Set keys = new HashSet(pickedPointsRef.keySet());
                int keyIndexSelected = 0;
                for(Object i: keys){
                    Point3f pt;
                    if(refBg==selectedBG){
                        pt = (Point3f)pickedPointsRef.get(i);
                    }else{
                        pt = (Point3f)pickedPointsMov.get(i);
                    }
                    // A point is null when the clicked side has no pick under that key. Every pick
                    // within pointScale of the click removes both members of its pair, spheres and
                    // map entries alike.
                    if(pt!=null && pt.distance(surfpt3f)<this.pointScale){
                        keyIndexSelected = (Integer)i;
                        //remove the two neighbor object
                        Point3f removePtFix = (Point3f)pickedPointsRef.get(keyIndexSelected);
                        Point3f removePtAlign = (Point3f)pickedPointsMov.get(keyIndexSelected);
                        removePointSelection(refBg, removePtFix);
                        removePointSelection(movBg, removePtAlign);
                        pickedPointsRef.remove(keyIndexSelected);
                        pickedPointsMov.remove(keyIndexSelected);
                    }
                }                
            }else{
                // Any other mode means registration; the adapter is set back to selection mode
                // first.
                ptSelection.setMode(MousePointSelectionRegistrationAdapter.SELECTION_MODE);
                //REGISTER the dataset
                //make sure adding the points in the map are in sequence.
                Point3f[] matchedPtSetFix = new Point3f[pickedPointsRef.size()];
                Point3f[] matchedPtSetAlign = new Point3f[pickedPointsMov.size()];
                Set keysRef = pickedPointsRef.keySet();
                Set keysMov = pickedPointsMov.keySet();
                int indexref=0, indexmov=0;
                for(Object kr: keysRef){
                    Point3f pt = (Point3f)pickedPointsRef.get(kr);
                    matchedPtSetFix[indexref++] = pt;
                }
                for(Object km: keysMov){
                    Point3f pt = (Point3f)pickedPointsMov.get(km);
                    matchedPtSetAlign[indexmov++] = pt;
                }
                // Registration needs the same number of picks on both sides; otherwise only a
                // message is shown.
                if(matchedPtSetFix.length == matchedPtSetAlign.length){
                    // The moving group is moved into the left canvas so both sets are shown
                    // together. The point-set transform maps moving picks onto reference picks and
                    // is set on the moving group's parent, which is cast to TransformGroup.
                    movBg.detach();
                    this.leftcanvas.addChild(movBg);
                    Matrix4d transformMatrix = PointAlgorithms.matchPointsets(matchedPtSetAlign, matchedPtSetFix, false);
                    Transform3D transform = new Transform3D(transformMatrix);
                    ((TransformGroup)movBg.getParent()).setTransform(transform);
                    Object[] options = {"Accept and Leave",
                                        "Advanced Options",
                                        "Start Over",
                                        "Cancel"};
                    // The dialog returns the option index: 0 (YES_OPTION) accepts, 2
                    // (CANCEL_OPTION, "Start Over") retries, 1 (NO_OPTION, "Advanced Options")
                    // runs proceed, and 3 ("Cancel") or -1 for a closed dialog exits.
                    int n = JOptionPane.showOptionDialog(this,
                                    "Proceed to registration?",
                                    "Question",
                                    JOptionPane.YES_NO_CANCEL_OPTION,
                                    JOptionPane.QUESTION_MESSAGE,
                                    null,
                                    options,
                                    options[0]);
                    if(n==JOptionPane.YES_OPTION){
                        /**
                         * merge the two objects into one.
                         */
                        float avgEdge = ((MeshGraph)dynamicGraphRef.get(0)).computeAverageEdgeLength();
                        accept(avgEdge);
                    }else if(n==JOptionPane.CANCEL_OPTION){
                        //retry
                        retry();
                    }else if(n==JOptionPane.NO_OPTION){
                        //proceed to next step of ICP
                        proceed();
                    }else{
                        exit();
                    }
                }else{
                    JOptionPane.showMessageDialog(this, "Correspondence doesn't match!\nBase Object (Left) has "
                            + matchedPtSetFix.length+" points."
                            + "Target Object (Right) has "+matchedPtSetAlign.length+" points.");
                }                
            }
        }
    }

    /**
     * Detaches the sphere groups from both sides; the pick maps are left unchanged.
     */
    public void removeSelectedPoints(){
        BranchGroup pointBgRef = Model3D.findChildBranchGroupFromUserDataString(refBg, "Selected Points");
        BranchGroup pointBgMov = Model3D.findChildBranchGroupFromUserDataString(movBg, "Selected Points");
        if (pointBgRef != null) {
            pointBgRef.detach();
        }
        if (pointBgMov != null) {
            pointBgMov.detach();
        }
    }
    
    /**
     * Puts the moving group back on the right canvas and clears every pick and both key counters,
     * so selection starts again from key 0.
     */
    private void retry(){
        movBg.detach();
        this.rightcanvas.addChild(movBg);
        removeSelectedPoints();
        pickedPointsRef.clear();
        pickedPointsMov.clear();
        keyIndexRef = 0;
        keyIndexMov = 0;
    }
    
    /**
     * Spheres are removed before the groups are returned, so they don't go back to the original
     * canvas; the frame is then disposed and the owner's top-level window re-enabled.
     */
    public void exit(){
        removeSelectedPoints();
        movBg.detach();
        refBg.detach();
        originalCanvas.addChild(refBg);
        originalCanvas.addChild(movBg);
        this.dispose();
        ((JComponent)originalCanvas.getParent()).getTopLevelAncestor().setEnabled(true);        
    }
    
    /**
     * Callers pass the merge distance: the reference average edge length after point matching, or
     * 1.5 times the ICP error after refinement.
     */
    public void accept(float distanceThresh){
        //remove the selected points
        removeSelectedPoints();
        // The moving transform is read while movBg still hangs under its registration parent,
        // before it is detached and reattached to the original canvas.
        Transform3D movTransform = new Transform3D();
        ((TransformGroup)this.movBg.getParent()).getTransform(movTransform);
        // The merge question is asked only outside medical mode; a "No" or a closed dialog skips
        // merging.
        if(!this.medical){
            Object[] options = {"Yes", "No"};
            int n = JOptionPane.showOptionDialog(this,
                            "Do you want to merge?",
                            "Question",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            options,
                            options[0]);            
            if(n==JOptionPane.YES_OPTION){
                merge(distanceThresh, movTransform);
            }            
        }
        movBg.detach();
        refBg.detach();
        originalCanvas.addChild(refBg);
        originalCanvas.addChild(movBg);
        ((TransformGroup)refBg.getParent()).setTransform(refTrans);
        this.refTrans.mul(movTransform);
        ((TransformGroup)movBg.getParent()).setTransform(this.refTrans);
        this.dispose();
        ((JComponent)originalCanvas.getParent()).getTopLevelAncestor().setEnabled(true);
    }
    
    /**
     * Places the two textures side by side, reference first. For example, widths of 512 and 512
     * give a 1024-wide atlas with scale 0.5, which is the factor that remaps the reference
     * u-coordinates; untextured sets keep scale 0. Every moving geometry is merged into every
     * reference geometry.
     */
    private void merge(float distanceThresh, Transform3D movTransform){
        /**
         * get texture image.
         */
        BufferedImage biref = getTextureImage(this.refBg);
        // Both images are needed to build a combined texture; if either group has no texture, no
        // atlas is made and scale stays 0.
        BufferedImage bimov = getTextureImage(this.movBg);
        double scale = 0.0;
        if(biref != null && bimov != null){
            int widthref = biref.getWidth();
            int heightref = biref.getHeight();
            int typeref = biref.getType();
            int widthmov = bimov.getWidth();
            int heightmov = bimov.getHeight();
            int newWidth = widthref+widthmov;
            int newHeight = Math.max(heightref, heightmov);
            scale = (double)widthref/newWidth;
            // BufferedImage cannot be created with TYPE_CUSTOM, so that type is replaced by
            // TYPE_INT_ARGB.
            BufferedImage newImage = new BufferedImage(newWidth, newHeight, typeref == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : typeref);
            Graphics2D g2d = newImage.createGraphics();
            // The reference image goes at x=0 and the moving one at x=widthref; when the heights
            // differ, part of the shorter image's column is left empty.
            g2d.drawImage(biref, 0, 0, null);
            g2d.drawImage(bimov, widthref, 0, null);
            g2d.dispose();
        
            //set the newimage to the refBg
            setNewTexture(this.refBg, newImage);
        }
        
        /**
         * merge dynamic geometries
         */
        for(int i=0; i<this.dynamicGeometriesRef.size(); i++){
            // Each reference geometry merges every moving geometry in turn, using the reference
            // geometry's own mesh graph, and redundant coordinates are removed after each merge.
            DynamicIndexedGeometryArray dynGeomRef = (DynamicIndexedGeometryArray)this.dynamicGeometriesRef.get(i);
            for(int j=0; j<this.dynamicGeometriesMov.size(); j++){
                DynamicIndexedGeometryArray dynGeomMov = (DynamicIndexedGeometryArray)this.dynamicGeometriesMov.get(j);
                dynGeomRef.mergeDynamicIndexedGeometryArray(dynGeomMov, (MeshGraph)this.dynamicGraphRef.get(i), movTransform, distanceThresh, scale);
                
                dynGeomRef.removeRedundantCoordinates();
            }
        } 
    }
    
    /**
     * Only the first shape's texture is read; null when it has none.
     */
    private BufferedImage getTextureImage(BranchGroup bg){
        Vector shapeVectorA = Renderer.saveGroup(bg);
                    
        // At least one shape is expected; get(0) on an empty vector throws.
        Shape3D shapeA = (Shape3D)shapeVectorA.get(0);

        Appearance aA = shapeA.getAppearance();

        Texture tA = aA.getTexture();
        if(tA == null) return null;

        // Base level 0 of the texture is read as an ImageComponent2D.
        BufferedImage bi = ((ImageComponent2D)tA.getImage(0)).getImage();            
        
        return bi;      
    }
    
    /**
     * Replaces the first shape's texture with a single-level RGB Texture2D sized to the given
     * image.
     */
    private void setNewTexture(BranchGroup bg, BufferedImage bi){
        
        Vector shapeVector = Renderer.saveGroup(bg);
                    
        Shape3D shape = (Shape3D)shapeVector.get(0);

        Appearance a = shape.getAppearance();

        Texture2D newtext = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, bi.getWidth(), bi.getHeight());
        
        ImageComponent2D ic = new ImageComponent2D(ImageComponent2D.FORMAT_RGB4, bi);
        newtext.setImage(0, ic);
        
        
        a.setTexture(newtext);        
    }
    /**
     * Picks the vertex sets for ICP, runs the alignment, then lets the user accept, repeat or
     * exit. "Repeat" calls proceed again, so each repeat nests one more call.
     */
    private void proceed(){
        if(!this.medical){
            Object[] ops = {"Grow Correspondence", "Sample Surface"};
            // The two-option dialog returns 0 for growing correspondence and 1 for sampling.
            int s = JOptionPane.showOptionDialog(this,
                            "Choose Approach",
                            "Question",
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            ops,
                            ops[0]);
            if(s==JOptionPane.YES_OPTION){
                growCorrespondence();
            }else if(s==JOptionPane.NO_OPTION){
                sampleSurface();
            }else{
                // Closing the dialog chooses no approach, so no ICP is run.
                return;
            }            
        }else{
            sampleSurface();
        }
        // If the chosen step left the sets unchanged (blank or cancelled input), ICP runs on the
        // previous sets, which are empty lists before any sampling. The first reference graph's
        // average edge length is passed as the distance value.
        float error = SurfaceAlignment.alignSurfaceWithICP(refBg, sampledIndexSetRef, dynamicGeometriesRef, movBg, sampledIndexSetMov, dynamicGeometriesMov, ((MeshGraph)dynamicGraphRef.get(0)).computeAverageEdgeLength());

        Object[] options = {"Yes", "Repeat", "Cancel"};
        int n = JOptionPane.showOptionDialog(this,
                        "Alignment error is "+error+"mm.\nDo you accept?",
                        "Question",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        options,
                        options[0]);
        // Accepting merges with 1.5 times the reported error; for example, an error of 0.4 gives a
        // distance of 0.6.
        if(n==JOptionPane.YES_OPTION){
            accept(error*1.5f);
        }else if(n==JOptionPane.NO_OPTION){
            proceed();
        }else{
            exit();
        }
    }
    
    /**
     * Estimates area as the face count times the area of an equilateral triangle with the mesh's
     * average edge. For an edge of 2, s = 3, p = 3*1*1*1 = 3 and each face is about 1.732, so 1000
     * faces give about 1732.
     */
    private float computeSurfaceArea(ArrayList dynamicGeometries, ArrayList dynGraphs){
        float areas = 0;
        for(int j=0; j<dynamicGeometries.size(); j++){
            DynamicIndexedGeometryArray dynGeometry = (DynamicIndexedGeometryArray)dynamicGeometries.get(j);
            MeshGraph dgraph = (MeshGraph)dynGraphs.get(j);
            float avgEdge = dgraph.computeAverageEdgeLength();
            //Heron's formula for an equilateral triangle with the average edge length
            float s = avgEdge*3/2;
            double p = s*(s-avgEdge)*(s-avgEdge)*(s-avgEdge);
            double area = Math.sqrt(p);
            // Faces are counted as index count divided by vertices per face.
            int numfaces = dynGeometry.numIndices/dynGeometry.vertsPerFace;
            areas += (float)area*numfaces;
        }
        return areas;
    }
    
    /**
     * Returns the Integer indices 0 through vertexCount-1, so every vertex of the geometry is
     * selected.
     */
    private HashSet selectDynGeometryAllIndex(DynamicIndexedGeometryArray dynGeometry){
        HashSet indexSet = new HashSet();
        int n = dynGeometry.getGeometry().getVertexCount();
        for(int i=0; i<n; i++){
            indexSet.add(i);
        }
        return indexSet;
    }
    
    /**
     * Reads two sampling fractions and a method name from the dialog, then replaces both sample
     * sets. Fractions above 1 become 1, and -1 marks a blank field.
     */
    private void sampleSurface(){
        
        ArrayList indexSetArrayRef = new ArrayList();
        ArrayList indexSetArrayMov = new ArrayList();
        
        String[] msg = new String[6];
        String[] msgVal = new String[6];
        
        DynamicMultiInputJOptionPane myJPane = getDynamicJOptionPane(indexSetArrayRef, indexSetArrayMov, msg, msgVal);
        
        String[] sp = myJPane.showInputDialog(msg, msgVal, true, 0);
        float samplingPercentRef = -1;
        float samplingPercentMov = -1;
        String sampleMethod = new String();
        if(sp!=null){            
            // Float.parseFloat throws on text that is not a number.
            if(!sp[0].isEmpty()){
                samplingPercentRef = Float.parseFloat(sp[0]);
                if(samplingPercentRef>1){
                    samplingPercentRef=1;
                }                
            }
            if(!sp[1].isEmpty()){
                samplingPercentMov = Float.parseFloat(sp[1]);
                if(samplingPercentMov>1){
                    samplingPercentMov=1;
                }                   
            }
            if(!sp[2].isEmpty()){
                sampleMethod = sp[2];
            }
        }
        // A blank method or a cancelled dialog leaves the previous sample sets as they are.
        if(!sampleMethod.isEmpty()){
            // "All Sample" keeps every vertex and ignores the fractions; the other methods run
            // only when both fractions are set.
            if(sampleMethod.equals("All Sample")){
                //everything sample
                this.sampledIndexSetRef = indexSetArrayRef;
                this.sampledIndexSetMov = indexSetArrayMov;
            }else if(samplingPercentRef!=-1 && samplingPercentMov !=-1 ){
                if(sampleMethod.equals("Geometry Stable")){
                    this.sampledIndexSetRef = PointAlgorithms.geometryStableSample(indexSetArrayRef, this.dynamicGeometriesRef, samplingPercentRef, false);
                    System.out.println("have done better sampling of reference model");
                    this.sampledIndexSetMov = PointAlgorithms.geometryStableSample(indexSetArrayMov, dynamicGeometriesMov, samplingPercentMov, false);
                    System.out.println("have done better sampling of moving model");
                }else if(sampleMethod.equals("Random")){
                    this.sampledIndexSetRef = PointAlgorithms.randomSampling(indexSetArrayRef, this.dynamicGeometriesRef, samplingPercentRef, false);
                    System.out.println("have done random sampling of reference model");
                    this.sampledIndexSetMov = PointAlgorithms.randomSampling(indexSetArrayMov, this.dynamicGeometriesMov, samplingPercentMov, false);
                    System.out.println("have done random sampling of moving model"); 
                }else{
                    this.sampledIndexSetRef = PointAlgorithms.uniformSampling(indexSetArrayRef, this.dynamicGeometriesRef, samplingPercentRef, false);
                    System.out.println("have done uniform sampling of reference model");
                    this.sampledIndexSetMov = PointAlgorithms.uniformSampling(indexSetArrayMov, this.dynamicGeometriesMov, samplingPercentMov, false);
                    System.out.println("have done uniform sampling of moving model");  
                }
            }
        }
    }
    
    /**
     * Fills the two lists with all vertex indices per geometry and the six label and value strings
     * shown in the dialog; growCorrespondence later parses values 0 and 3 back as vertex totals.
     */
    private DynamicMultiInputJOptionPane getDynamicJOptionPane(ArrayList indexSetArrayRef, ArrayList indexSetArrayMov, String[] msg, String[] msgVal){
        int totalPtRef = 0;
        int totalPtMov = 0;
        /**
         * collect all vertex indices of each geometry
         */
        for(int j=0; j<this.dynamicGeometriesRef.size(); j++){
            DynamicIndexedGeometryArray dynGeometry = (DynamicIndexedGeometryArray)this.dynamicGeometriesRef.get(j);
            Collection indexSet = selectDynGeometryAllIndex(dynGeometry);
            totalPtRef+=indexSet.size();
            indexSetArrayRef.add(indexSet);
        }
        for(int j=0; j<this.dynamicGeometriesMov.size(); j++){
            DynamicIndexedGeometryArray dynGeometry = (DynamicIndexedGeometryArray)this.dynamicGeometriesMov.get(j);
            Collection indexSet = selectDynGeometryAllIndex(dynGeometry);
            totalPtMov+=indexSet.size();
            indexSetArrayMov.add(indexSet);
        }        
        float areaRef = computeSurfaceArea(this.dynamicGeometriesRef, this.dynamicGraphRef);
        float areaMov = computeSurfaceArea(this.dynamicGeometriesMov, this.dynamicGraphMov);
        
        // Density is vertex count over estimated area; an area of zero gives Infinity, or NaN if
        // the count is also zero.
        float densRef = totalPtRef/areaRef;
        float densMov = totalPtMov/areaMov;        
        
        msg[0] = "Total Number Of Points (Base Model): ";
        msg[1] = "Total Surface Area (Base Model): ";
        msg[2] = "Current density of Base Model (samples/square of mm)";
        msg[3] = "Total Number Of Points (Target Model): ";
        msg[4] = "Total Surface Area(Target Model): ";
        msg[5] = "Current density of Target Model (samples/square of mm)";

        msgVal[0] = (new Integer(totalPtRef)).toString();
        msgVal[1] = (new Float(areaRef)).toString();
        msgVal[2] = (new Float(densRef)).toString();
        msgVal[3] = (new Integer(totalPtMov)).toString();
        msgVal[4] = (new Float(areaMov)).toString();
        msgVal[5] = (new Float(densMov)).toString(); 
        
        // The pane is created with one row per message, six here.
        DynamicMultiInputJOptionPane myJPane = new DynamicMultiInputJOptionPane(msg.length);        
        return myJPane;
    }
    
    /**
     * Selects, for each geometry, vertices near every picked point: the fraction entered in the
     * dialog, times the side's total vertex count, is split evenly between the picks. Returns the
     * reference total, or 0 when a fraction is missing.
     */
    private int growCorrespondence(){
        
        ArrayList indexSetArrayRef = new ArrayList();
        ArrayList indexSetArrayMov = new ArrayList();
        
        String[] msg = new String[6];
        String[] msgVal = new String[6];
        
        DynamicMultiInputJOptionPane myJPane = getDynamicJOptionPane(indexSetArrayRef, indexSetArrayMov, msg, msgVal);
        
        String[] sp = myJPane.showInputDialog(msg, msgVal, false, this.pickedPointsRef.size());
        float samplingPercentRef = -1;
        float samplingPercentMov = -1;
        if(sp!=null){            
            if(!sp[0].isEmpty()){
                samplingPercentRef = Float.parseFloat(sp[0]);
                if(samplingPercentRef>1){
                    samplingPercentRef=1;
                }                
            }
            if(!sp[1].isEmpty()){
                samplingPercentMov = Float.parseFloat(sp[1]);
                if(samplingPercentMov>1){
                    samplingPercentMov=1;
                }                   
            }
        }   
        // As in sampleSurface, a percentage left blank or cancelled keeps the previous sample sets.
        if(samplingPercentRef==-1 || samplingPercentMov==-1){
            return 0;
        }
        //get the number of points needed to grow.
        int numPointsGrowRef = (int)(samplingPercentRef*Integer.parseInt(msgVal[0]));
        int numPointsGrowMov = (int)(samplingPercentMov*Integer.parseInt(msgVal[3]));
        
        
        ArrayList ptSetArrRef = new ArrayList();
        // Every reference pick is searched in every reference geometry, each with its own octree.
        // With no picks the loop body never runs, so the division by pts.size() is not reached and
        // each geometry gets an empty set.
        Set pts = this.pickedPointsRef.keySet();
        for(int i=0; i<this.dynamicGraphRef.size(); i++){
            MeshGraph pgraph = (MeshGraph)this.dynamicGraphRef.get(i);
            DynamicOctree octree = constructOctree(pgraph);

            // Boundary vertices from getEdgePoints are left out, so a set can be smaller than the
            // quota.
            HashSet edgePoints = pgraph.getEdgePoints();
            HashSet ptSetAll = new HashSet();
            Iterator iter = pts.iterator();
            while(iter.hasNext()){
                Integer idx = (Integer)iter.next();
                Point3f pt = (Point3f)this.pickedPointsRef.get(idx);
                HashSet ptIndexSet = growPointInGraph(pt,octree, edgePoints, numPointsGrowRef/pts.size());
                ptSetAll.addAll(ptIndexSet);
            }
            ptSetArrRef.add(ptSetAll);
        }
        this.sampledIndexSetRef=ptSetArrRef;
        
        ArrayList ptSetArrMov = new ArrayList();
        // The moving side repeats the same steps with its own picks, graphs and quota.
        Set ptset = this.pickedPointsMov.keySet();
        for(int i=0; i<this.dynamicGraphMov.size(); i++){
            MeshGraph pgraph = (MeshGraph)this.dynamicGraphMov.get(i);
            DynamicOctree octree = constructOctree(pgraph);

            HashSet edgePoints = pgraph.getEdgePoints();
            HashSet ptSetAll = new HashSet();
            Iterator iter = ptset.iterator();
            while(iter.hasNext()){
                Integer idx = (Integer)iter.next();
                Point3f pt = (Point3f)this.pickedPointsMov.get(idx);
                HashSet ptIndexSet = growPointInGraph(pt,octree, edgePoints, numPointsGrowMov/ptset.size());
                ptSetAll.addAll(ptIndexSet);
            }
            ptSetArrMov.add(ptSetAll);
        }
        this.sampledIndexSetMov=ptSetArrMov;        
        return numPointsGrowRef;
    }
    
    /**
     * Builds an octree over the graph's current vertex coordinates. The root cube size is the mean
     * of the three bounding-box extents; for example, extents of 10, 20 and 30 give 20.
     */
    private DynamicOctree constructOctree(MeshGraph pgraph){
        Point3f[] coordinates = new Point3f[pgraph.getGeometry().getGeometry().getVertexCount()];
        for(int i=0; i<coordinates.length; i++){
            coordinates[i] = new Point3f();
        }        
        Java3DGeometryUtils.universalGetCoordinates(coordinates, pgraph.getGeometry().getGeometry());
            
        DynamicOctree octree = new DynamicOctree(coordinates);
        Point3f MaxXYZ = Java3DUtils.getMaxXYZ(coordinates);
        Point3f MinXYZ = Java3DUtils.getMinXYZ(coordinates);
        float cubesize = (MaxXYZ.x-MinXYZ.x+MaxXYZ.y-MinXYZ.y+MaxXYZ.z-MinXYZ.z)/3;
        octree.setRootLevelCubesize(cubesize);
        int numLevels = 12;
        // Levels 0 to 11 are computed in increasing order.
        for(int i=0; i<numLevels; i++){
            octree.computeOctree(i);
        }   
        return octree;
    }
    
    /**
     * Returns the indices of up to numPointsNeeded vertices nearest to startPt, leaving out any
     * index found in edgePoints.
     */
    private HashSet growPointInGraph(Point3f startPt, DynamicOctree octree, HashSet edgePoints, int numPointsNeeded){
        HashSet includedPtSet = new HashSet();
        float[] start = new float[3];
        start[0] = startPt.x;
        start[1] = startPt.y;
        start[2] = startPt.z;
        // The result map is sorted by its Float keys, and each entry's OctreeElement carries the
        // vertex index.
        SortedMap ptsInRange = octree.getClosestNPoints(start, numPointsNeeded);
        Set keyset = ptsInRange.keySet();
        for(Object k:keyset){
            float key = (Float)k;
            OctreeElement el = (OctreeElement)ptsInRange.get(key);
            int index = el.getIndex();
            if(!edgePoints.contains(index)){
                includedPtSet.add(index);
            }
        }
        return includedPtSet;
    }
    
    /**
     * Switches the input mode of both canvases together: S installs the point-selection adapters
     * and A restores camera navigation, each also updating the status texts.
     */
    private class MyDispatcher implements KeyEventDispatcher {

        /**
         * Always returns false, so the key event still reaches its normal target after the mode
         * switch.
         */
        public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                if(e.getKeyCode() == KeyEvent.VK_S){
                    leftcanvas.setMouseInputAdapter(mpsraLeft);
                    rightcanvas.setMouseInputAdapter(mpsraRight);
                    resetInfoPanel(true);
                }else if(e.getKeyCode() == KeyEvent.VK_A){
                    leftcanvas.setMouseInputAdapter(mouseAdapterLeft);
                    rightcanvas.setMouseInputAdapter(mouseAdapterRight);
                    resetInfoPanel(false);
                }
            } else if (e.getID() == KeyEvent.KEY_RELEASED) {
                
            } else if (e.getID() == KeyEvent.KEY_TYPED) {
            }
            return false;
        }
    }
    /**
     * True shows the picking labels, false the camera labels.
     */
    private void resetInfoPanel(boolean selection){
        if(selection){
            this.statusLeftField.setText("Left: select correspondence point");
            this.statusMiddleField.setText("Middle: remove correspondence point");
            this.statusRightField.setText("Right: registration");           
            
        }else{
            this.statusLeftField.setText("Left: rotate camera");
            this.statusMiddleField.setText("Middle: zoom camera");
            this.statusRightField.setText("Right: pan camera");           
        }
    }
    
    /**
     * interact with renderer.
     */
    public static void showPointSelectionAsShape3D(BranchGroup selectedBG, Point3f pickedPt, float scale, int colorKey) {

        //add the pickedPt as a child to the BranchGroup.
        BranchGroup pointBg = Model3D.findChildBranchGroupFromUserDataString(selectedBG, "Selected Points");

        if (pointBg == null) {
            //add a new one.
            pointBg = new BranchGroup();
            pointBg.setUserData("Selected Points");
            Java3DUtils.setStandardPermissions(pointBg);
            // The sphere group is made non-pickable so later picks on the data set do not hit the
            // spheres.
            pointBg.clearCapability(BranchGroup.ENABLE_PICK_REPORTING);
            pointBg.setPickable(false);
        }
        //detach; otherwise, can't add children
        pointBg.detach();

        System.out.println("Added picked point " + pickedPt);

        Transform3D vertexTransform = new Transform3D();
        // Each sphere sits under its own TransformGroup whose translation is the picked point;
        // removePointSelection reads this translation back, which is why transform reading is
        // allowed.
        vertexTransform.setTranslation(new Vector3f(pickedPt));

        TransformGroup newTg = new TransformGroup(vertexTransform);
        newTg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);


        // The sphere radius is the given scale, drawn with 20 divisions.
        Primitive sphere = new Sphere(scale, Primitive.GENERATE_NORMALS, 20);

        //set appearance
        Appearance appearance = new Appearance();

        //construct material based on sherd colors
        Color3f Ka = new Color3f(0.0f, 0.0f, 0.0f);
        // Colours cycle over ten values by key modulo 10; for example, keys 3 and 13 get the same
        // colour.
        Color3f Kd = AlignmentInterface.assignSherdColor3f(colorKey%10);
        Color3f Ks = new Color3f(0.0f, 0.0f, 0.0f);
        float Ns = 136.43f;
        // Ambient, emissive and specular colours are black, so the lit sphere colour comes from
        // the diffuse sherd colour.
        Material m = new Material(Ka, new Color3f(), Kd, Ks, Ns);
        appearance.setMaterial(m);
        sphere.setAppearance(appearance);

        // The detached group is filled and then reattached, which adds it back if it existed or
        // adds it for the first time.
        pointBg.addChild(newTg);
        newTg.addChild(sphere);

        //add this branch group as a child to the original alignment tree.
        selectedBG.addChild(pointBg);
    }

    /**
     * Detaches the "Selected Points" group, removes each sphere whose translation equals the given
     * point, then reattaches the group. Equality is an exact float comparison, which matches
     * because the translation was built from the same Point3f; a null point removes nothing.
     */
    private void removePointSelection(BranchGroup selectedBg, Point3f pickedPt){
        BranchGroup pointBg = Model3D.findChildBranchGroupFromUserDataString(selectedBg, "Selected Points");
        if (pointBg != null){
            pointBg.detach();
            Enumeration e = pointBg.getAllChildren();
            while(e.hasMoreElements()){
                Object child = e.nextElement();
                if(child instanceof TransformGroup){
                    Transform3D trans = new Transform3D();
                    ((TransformGroup)child).getTransform(trans);

                    Vector3f v = new Vector3f();
                    // The translation part of the stored transform is the sphere centre.
                    trans.get(v);
                    Point3f pt = new Point3f(v.x, v.y, v.z);
                    System.out.println("removed surface point " + pt.toString());

                    if(pt.equals(pickedPt)){
                        pointBg.removeChild((Node)child);
                    }
                }
            }
            selectedBg.addChild(pointBg);
        }
    }
}
