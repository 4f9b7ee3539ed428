/*
 * Builds and shows a Java3D scene for a puzzle configuration of pot sherds, and can add axis,
 * break-curve, surface and principal-direction groups to each piece. renderConfiguration takes any
 * earlier configuration root out of the scene and empties it. It then calls addConfiguration,
 * which wraps each piece's BranchGroup in a mouse-pickable ListenableTransformGroup set to that
 * node's piece-to-world transform, applies the four display flags, hangs the root under objTrans
 * and sets the view. Each added group is found again by the String user data of its BranchGroup
 * through searchBranchGroupSubTree, so every attach/detach pair depends on those labels. The
 * static helpers convert between Transform3D, Euler angles and Matrix, and pick break-curve
 * colours.
 */
package gartevia;

import app.Renderer;
import app.RendererApplication;

import com.sun.j3d.utils.behaviors.interpolators.RotPosScaleTCBSplinePathInterpolator;
import com.sun.j3d.utils.behaviors.interpolators.TCBKeyFrame;
import com.sun.j3d.utils.behaviors.interpolators.TCBSplinePathInterpolator;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Sphere;

import datastructures.SceneFile;
import datastructures.listenable.ListenableTransformGroup;

import graph.Digraph;

import gui.Rotor;

import java.awt.GraphicsConfiguration;
import java.util.Enumeration;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.media.j3d.Alpha;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.Matrix;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * Uses searchTree, objTrans, renderApp, addBehavior, getGlobalBounds and the bounding-box helpers
 * inherited from Renderer. setPieces must have been called before rendering or animating, because
 * both look pieces up in that map by node index.
 */
public class GarteviaCanvas3D extends Renderer {
    
    BranchGroup interfaceGroup = null;
    Rotor rotator = null;
    
    /** Holds value of property pieces. */
    Map pieces;
    
    public GarteviaCanvas3D(RendererApplication renderApp, int width, int height, GraphicsConfiguration bestGC) {
        super(renderApp, width, height, bestGC);
    }
    
    /** Setter for property pieces.
     * @param pieces New value of property pieces.
     */
    public void setPieces(Map pieces) {
        // Keys are Integer node indices and values are PotSherd objects, as every lookup in this
        // class casts them. Java stores the caller's map reference here, so later changes to that
        // map are seen by the next render.
        this.pieces = pieces;
    }
    /*
     * renderConfiguration
     */
    public synchronized void
    renderConfiguration(PieceConfiguration configuration) {
        // Always remove existing configurations first, to conserve memory!
        BranchGroup previousParent = searchTree(CONFIGURATION_INDEX);
        // The old root leaves the live scene first, so emptying it afterwards works on a subtree
        // that is no longer rendered. Because addConfiguration clears ALLOW_DETACH on every piece
        // BranchGroup, detachAllChildren does not detach or empty those piece groups. Each one is
        // freed only when its enclosing TransformGroup drops its children, which makes it
        // parentless and ready to be reparented.
        if (previousParent != null) {
            previousParent.detach();
            detachAllChildren(previousParent);
        }
        // The field map is passed, so the pieces given to setPieces are the ones rendered.
        addConfiguration(configuration, this.pieces);
    }
    
    /**
     * One static generator is shared by every canvas, so the random poses of all instances come
     * from a single sequence.
     */
    static Random rand = new Random();
    /**
     * The same value is stored in the configuration root's SceneFile user data and passed to
     * searchTree and setViewingTransform, which ties those calls to the root that addConfiguration
     * builds.
     */
    static final int CONFIGURATION_INDEX = 500;
    static final double DEFAULT_NORMAL_SCALE = 0.1;
    
    /**
     * These flags are read only inside addConfiguration, so a setter call changes the display only
     * at the next renderConfiguration.
     */
    boolean axeson, breakson, surfaceon, principaldirson;
    
    /*
     * Generate a random position for a piece, within limits.
     */
    public Transform3D generateRandomTransform3D(Vector3f t) {
        // The random rotation replaces the piece's own rotation completely; only its translation
        // is reused, after being scaled below.
        Transform3D rTransform = generateRandomRotation();
        
        Vector3f randt = new Vector3f(t);
        // nextFloat is in [0, 1), so each component is multiplied by a factor in [1.3, 2.3) and
        // pushed further from the origin. For example, t = (2, 0, -1) with every factor 1.5 gives
        // (3, 0, -1.5). A zero component stays zero.
        randt.x *= rand.nextFloat() + 1.3f;
        randt.y *= rand.nextFloat() + 1.3f;
        randt.z *= rand.nextFloat() + 1.3f;
        
        rTransform.setTranslation(randt);
        return rTransform;
    }
    
    /*
     * Generate a random rotation Transform3D()
     */
    public Transform3D generateRandomRotation() {
        Transform3D rTransform = new Transform3D();
        Quat4f randomRotation = new Quat4f();
        // Each component is drawn from [0, 1), so every quaternion made here has non-negative
        // components. Normalizing turns it into the unit quaternion that setRotation expects.
        randomRotation.w = rand.nextFloat();
        randomRotation.x = rand.nextFloat();
        randomRotation.y = rand.nextFloat();
        randomRotation.z = rand.nextFloat();
        randomRotation.normalize();
        rTransform.setRotation(randomRotation);
        return rTransform;
    }
    
    /**
     * Tests only for the label: the result is true when any BranchGroup below pieceBG carries the
     * user data "sherd principal directions".
     */
    public boolean principalDirectionsAttached(BranchGroup pieceBG) {
        if (searchBranchGroupSubTree(pieceBG,"sherd principal directions") == null) {
            return false;
        }
        return true;
    }
    
    /**
     * paintCurvature runs before the add, so the group is prepared when it enters the piece. The
     * piece's own principalDirectionsGroup object is reused on every attach. A Java3D node can
     * have only one parent, which is why addConfiguration checks principalDirectionsAttached
     * before calling this.
     */
    public void attachSherdPrincipalDirections(PotSherd piece, BranchGroup pieceBG, double normfactor) {
        piece.paintCurvature(true, normfactor);
        pieceBG.addChild(piece.principalDirectionsGroup);
    }
    
    public void detachSherdPrincipalDirections(PotSherd piece, BranchGroup pieceBG) {
        // Looks for a BranchGroup with user data = "sherd principal directions", within pieceBG
        // - it will detach this and all of it's children if it finds it.
        BranchGroup principalDirsBG = searchBranchGroupSubTree(pieceBG, "sherd principal directions");
        if (principalDirsBG!=null) {
            principalDirsBG.detach();
        }
        // paintCurvature(false, 1) runs whether or not a labelled group was found and detached.
        piece.paintCurvature(false, 1);
    }
    
    public void clearSelectedDataSets() {
    }
    
    public void addSelectedDataSet(int setnum) {
    }
    
    /*
     * jumbleAlignConfiguration - animates each piece of the configuration from a random pose into its place.
     */
    public void jumbleAlignConfiguration(PieceConfiguration configuration, boolean useSpline) {
        Transform3D pieceTransform = new Transform3D();
        int i, j;
        Digraph matchGraph = configuration.getPieceGraph();
        // Nodes come out in the digraph's collection order. Only their indices are used, both to
        // find each piece's TransformGroup and to look up its PotSherd.
        PotSherdGraphNode nodes[] = (PotSherdGraphNode[]) matchGraph.getNodes().toArray(new PotSherdGraphNode[0]);
        
        // remove current RotPosScaleTCBSpline Interpolator
        removeAllBehaviors("RotPosScaleTCBSplinePathInterpolator");
        
        // make an alpha to hold duration of the animation
        int duration = 10000;
        // A loop count of -1 makes the Alpha repeat forever. Each cycle rises from 0 to 1 over
        // 10000 ms with no ramps and no decreasing phase, then jumps back, so the jumble replays
        // every 10 seconds.
        Alpha animAlpha = new Alpha(-1, // loopcount
         Alpha.INCREASING_ENABLE,
         0, // trigger time
         0, // phase delay duration
         duration, // increasing time
         0, // increase ramp duration
         0, // at one time
         0, // decreasing time
         0, // decrease ramp duration
         0); // at zero time
        TCBSplinePathInterpolator splineInterpolator = null;
        // transforms for each knot of the spline
        int NUM_KEYFRAMES = 4;
        // Knot 0 is a random pose and knots 1 to 3 are the placed pose. With times 0, 0.5, 0.7 and
        // 1.0, each piece reaches its place halfway through the cycle and rests there for the
        // second half.
        Transform3D[] transformVals = new Transform3D[NUM_KEYFRAMES];
        // times for each knot of the spline
        float[] timeVals = { 0.0f, 0.5f, 0.7f, 1.0f };
        TCBKeyFrame[] keyFrames = new TCBKeyFrame[NUM_KEYFRAMES];
        TransformGroup pieceTG;
        
        for (i = 0; i < nodes.length; i++) {
            // Only pieces that already have a TransformGroup in the scene are animated; a node
            // with no match is skipped silently.
            pieceTG = searchTransformTree(nodes[i].getIndex());
            if (pieceTG != null) {
                PotSherd thisPiece = (PotSherd) pieces.get(new Integer(nodes[i].getIndex()));
                // One pieceTransform object is shared by all pieces and overwritten each time
                // round. This is possible because computeKeyFrame copies its rotation and
                // translation into new objects before the next piece overwrites them.
                pieceTG.getTransform(pieceTransform);
                
                Vector3f t = new Vector3f();
                // Extracts only the translation; the random pose built from it keeps the piece's
                // distance direction but not its rotation.
                pieceTransform.get(t);
                Transform3D randTransform = generateRandomTransform3D(t);
                transformVals[0] = randTransform;
                transformVals[1] = pieceTransform;
                transformVals[2] = pieceTransform;
                transformVals[3] = pieceTransform;
                // create keyframes
                for (j = 0; j < timeVals.length; j++) {
                    keyFrames[j] = computeKeyFrame(transformVals[j], timeVals[j], useSpline);
                }
                
                // All interpolators share animAlpha, so every piece moves in step. The identity
                // axis transform means the key frames are taken as they are, in the
                // TransformGroup's own frame.
                splineInterpolator = new RotPosScaleTCBSplinePathInterpolator(animAlpha, pieceTG, new Transform3D(), keyFrames);
                splineInterpolator.setSchedulingBounds(getGlobalBounds());
                // add the interpolator to the scene
                
                addBehavior(splineInterpolator);
                
                splineInterpolator.setEnable(true);
            }
        }
    }
    
    // set up keyframes for the spline
    private TCBKeyFrame computeKeyFrame(Transform3D transform, float knotVal, boolean useSpline) {
        // Converts one Transform3D into a TCB key frame. Tension, continuity and bias are zero,
        // and scale is fixed at 1, so any scale in the transform is dropped.
        TCBKeyFrame keyFrame = null;
        Quat4f q2 = new Quat4f();
        Vector3f t = new Vector3f();
        // The rotation is taken as a quaternion and the translation as a vector; the key frame
        // stores the translation as a new Point3f.
        transform.get(q2, t);
        // In TCBKeyFrame, linear 0 selects spline interpolation between knots and 1 selects
        // straight-line interpolation.
        int linear = useSpline ? 0 : 1;
        Point3f s = new Point3f(1.0f, 1.0f, 1.0f);
        
        keyFrame = new TCBKeyFrame(knotVal, linear, new Point3f(t),
        q2, s, 0.0f, 0.0f, 0.0f);
        return keyFrame;
    }
    
    /*
     * AddConfiguration - adds a puzzle configuration to the scene.
     */
    public void addConfiguration(PieceConfiguration configuration, Map pieces) {
        int i;
        PotSherd thisPiece;
        Digraph matchGraph = configuration.getPieceGraph();
        // Every node index must be a key in pieces; the PotSherd found there supplies the
        // BranchGroup that gets placed in the scene.
        PotSherdGraphNode nodes[] = (PotSherdGraphNode[]) matchGraph.getNodes().toArray(new PotSherdGraphNode[0]);
        
        BranchGroup pieceBG;
        Matrix pieceToworld;
        Transform3D t3d;
        BranchGroup globalParent = new BranchGroup();
        
        // The SceneFile user data lets renderConfiguration, setWireframe and setViewingTransform
        // find this root again through CONFIGURATION_INDEX.
        globalParent.setUserData(new SceneFile(CONFIGURATION_INDEX));
        Java3DUtils.setStandardPermissions(globalParent);
        // for each java3D TransformGroup, apply the 'world' transformations.
        
        renderApp.getMouseTransformAdapter().clearPickingGroups();
        // make a new TransformNode for each component,
        // and add into a new BranchGroup.
        for (i = 0; i < nodes.length; i++) {
            // Picking groups are cleared just before this loop, so only the TransformGroups
            // registered below can be picked by the mouse after this call.
            thisPiece = (PotSherd) pieces.get(new Integer(nodes[i].getIndex()));
            pieceBG = thisPiece.getPieceBranchGroup();
            
            // Get pieceToworld transform -- apply to the NEW TG's transform...
            pieceToworld = nodes[i].getPieceToWorldTransform();
            // The node's piece-to-world Matrix becomes the starting transform of the pickable
            // group, so mouse edits start from the solved placement.
            t3d = Java3DUtils.convertMatrixToTransform3D(pieceToworld);
            ListenableTransformGroup spinTg = new ListenableTransformGroup(t3d);
            spinTg.addListener(renderApp.getMouseTransformAdapter());
            Java3DUtils.setStandardPermissions(spinTg);
            
            // The detach must come before clearCapability. Detaching a live group needs
            // ALLOW_DETACH, and Java3D allows capability changes only on nodes that are neither
            // live nor compiled. Clearing the capability afterwards keeps detachAllChildren from
            // emptying this piece on the next render.
            pieceBG.detach();
            pieceBG.clearCapability(BranchGroup.ALLOW_DETACH);
            
            // Each piece ends up as globalParent, then its own BranchGroup, then the pickable
            // TransformGroup, then the piece BranchGroup.
            BranchGroup test = new BranchGroup();
            Java3DUtils.setStandardPermissions(test);
            
            renderApp.getMouseTransformAdapter().addPickingTransformGroup(spinTg);
            test.addChild(spinTg);
            spinTg.addChild(pieceBG);
            globalParent.addChild(test);
        }
        
        // Computed after every piece is under globalParent, so the factor reflects the bounds of
        // the whole configuration; it is passed to each attach call below.
        double normf = getViewingNormalizationFactor(globalParent);
        System.out.println("normf = " + normf);
        
        // attach or detach the optional sherd decorations according to the display flags
        for (i = 0; i < nodes.length; i++) {
            // The flag checks come in pairs, so each labelled group ends up present exactly when
            // its flag is set. The "not yet attached" tests prevent adding a reused group a second
            // time, which Java3D rejects.
            thisPiece = (PotSherd) pieces.get(new Integer(nodes[i].getIndex()));
            pieceBG = thisPiece.getPieceBranchGroup();
            
            if (axeson && !axisAttached(pieceBG)) {
                attachSherdAxis(thisPiece, pieceBG, normf);
            }
            if (!axeson && axisAttached(pieceBG)) {
                detachSherdAxis(thisPiece, pieceBG);
            }
            // Break curves are not guarded by an attached test. attachSherdBreakCurves removes any
            // existing set itself and rebuilds the spheres on every render while the flag is on.
            if (breakson) {
                attachSherdBreakCurves(nodes[i], thisPiece, pieceBG, normf);
            }
            if (!breakson && breakCurvesAttached(pieceBG)) {
                detachSherdBreakCurves(thisPiece, pieceBG);
            }
            if (surfaceon && !surfaceAttached(pieceBG)) {
                attachSherdSurface(thisPiece, pieceBG);
            }
            if (!surfaceon && surfaceAttached(pieceBG)) {
                detachSherdSurface(thisPiece, pieceBG);
            }
            if (principaldirson && !principalDirectionsAttached(pieceBG)) {
                attachSherdPrincipalDirections(thisPiece, pieceBG, normf);
            }
            if (!principaldirson && principalDirectionsAttached(pieceBG)) {
                detachSherdPrincipalDirections(thisPiece, pieceBG);
            }
        }
        
        // adds the globalParent to the objTrans TransformGroup
        objTrans.addChild(globalParent);
        
        // Runs after the root is attached under objTrans, so the view is fitted to the
        // configuration that was just added.
        setViewingTransform(CONFIGURATION_INDEX);
    }
    
    /**
     * Searches a Group subTree for a target BranchGroup (by UserData) -- only matches BranchGroups within
     * the original rootGroup
     *
     * @param rootBG          the Group to search from
     * @param userDataString  the user data of the BranchGroup to find
     * @return                the BranchGroup with the specified user data, or null if none is found
     */
    public BranchGroup searchBranchGroupSubTree(Group rootBG, String userDataString) {
        // Depth-first pre-order search that returns the first BranchGroup whose user data equals
        // userDataString. User data is cast to String, so any BranchGroup visited must carry a
        // String or null. Groups of every kind are descended into, but only BranchGroups can
        // match.
        String usrData;
        if (rootBG.getCapability(Group.ALLOW_CHILDREN_READ)) {
            Enumeration children = rootBG.getAllChildren();
            int childnum = 1;
            Node node;
            while (children.hasMoreElements()) {
                node = (Node) children.nextElement();
                usrData = null;
                if (node instanceof BranchGroup) {
                    usrData = (String) ((BranchGroup) node).getUserData();
                }
                // Every labelled BranchGroup that is visited and does not match is printed, which
                // traces how far the search went.
                if (usrData != null) {
                    if (usrData.equals(userDataString) &&
                    (node instanceof BranchGroup)) {
                        // This message prints rootBG's user data, which may be null.
                        System.out.println("Looking for " + userDataString + " Found BranchGroup Object in Tree - " +
                        String.valueOf(rootBG.getUserData()));
                        return (BranchGroup) node;
                    } else {
                        System.out.println("Looking for " + userDataString + " Found Object in Tree - " +
                        usrData.toString());
                    }
                }
                // The search descends into non-matching BranchGroups and TransformGroups alike. A
                // Group without ALLOW_CHILDREN_READ is skipped with a message, so anything under
                // it can never be found.
                if (node instanceof Group) {
                    Group group = (Group) node;
                    
                    if (group.getCapability(BranchGroup.ALLOW_CHILDREN_READ)) {
                        BranchGroup foundGroup = searchBranchGroupSubTree(group, userDataString);
                        if (foundGroup != null) {
                            return foundGroup;
                        }
                    }
                    else {
                        System.out.println("Cannot access children for this Group.");
                    }
                }
            }// while branchgroups
        } else {
            System.out.println("Cannot access children for this Group.");
        }
        // Reached when no match exists, or when the root's children cannot be read.
        return null;
    }
    
    /*
     * check if axis is attached ...
     */
    public boolean axisAttached(BranchGroup pieceBG) {
        // True when a BranchGroup labelled "sherd axis" exists anywhere below pieceBG.
        if(searchBranchGroupSubTree(pieceBG,"sherd axis")== null) {
            return false;
        }
        return true;
    }
    
    /*
     * setCylinderScale - sets the scale of each cylinder TransformGroup within the axis group
     */
    public void setCylinderScale(BranchGroup axisGroup, double scaleVal) {
        Transform3D t3D;
        // The capability is set here and cleared again at the end. Java3D allows this only while
        // axisGroup is neither live nor compiled, and attachSherdAxis calls this method before
        // adding the group to a piece.
        axisGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        if (axisGroup.getCapability(TransformGroup.ALLOW_CHILDREN_READ)) {
            Enumeration children = axisGroup.getAllChildren();
            Node node;
            while (children.hasMoreElements()) {
                node = (Node) children.nextElement();
                // Only direct TransformGroup children are rescaled; deeper nodes keep their
                // transforms.
                if (node instanceof TransformGroup) {
                    TransformGroup cylinderTG = (TransformGroup) node;
                    t3D = new Transform3D();
                    Vector3d vec3d = new Vector3d();
                    
                    cylinderTG.getTransform(t3D);
                    // Transform3D.setScale replaces the uniform scale while keeping rotation and
                    // translation. For example, a cylinder at scale 2 given scaleVal 0.5 ends at
                    // 0.5, not 1.
                    t3D.setScale(scaleVal);
                    cylinderTG.setTransform(t3D);
                }
            }
        }
        axisGroup.clearCapability(TransformGroup.ALLOW_CHILDREN_READ);
    }
    
    /**
     * Scales the sherd axis to the piece and attaches it to the piece's BranchGroup.
     *
     * @param pieceBG  the piece's BranchGroup
     */
    public void attachSherdAxis(PotSherd piece, BranchGroup pieceBG, double normfactor) {
        BranchGroup[] bgs = new BranchGroup[1];
        Point3d[] positions = new Point3d[1];
        bgs[0] = pieceBG;
        positions[0] = new Point3d();
        Point3d boundingBoxMidpoint = new Point3d();
        
        // The piece's own bounding scale, from the inherited helper, sizes the axis cylinders. It
        // is applied through setCylinderScale before the group is added.
        double scale = getObjectScaleAndPosition(bgs, positions, boundingBoxMidpoint);
        
        setCylinderScale(piece.axisGroup, scale);
        
        // The piece's reused axisGroup is added, which is why addConfiguration checks axisAttached
        // before calling this.
        pieceBG.addChild(piece.axisGroup);
    }
    
    /**
     * Detaches the sherd axis from the piece's BranchGroup.
     *
     * @param pieceBG  the piece's BranchGroup
     */
    public void detachSherdAxis(PotSherd piece, BranchGroup pieceBG) {
        // The search result is used directly, so callers must first confirm with axisAttached, as
        // addConfiguration does.
        BranchGroup axisBG = searchBranchGroupSubTree(pieceBG,"sherd axis");
        axisBG.detach();
    }
    
    /**
     * True when a BranchGroup labelled "sherd break curves" exists below pieceBG.
     */
    public boolean breakCurvesAttached(BranchGroup pieceBG) {
        if(searchBranchGroupSubTree(pieceBG,"sherd break curves")== null) {
            return false;
        }
        return true;
    }
    /**
     * Selects a color for piece breakcurve drawing based on a unique sequence number.
     *
     * @return   the color, or null if sequenceNo is not positive
     */
    public static Color3f assignSherdColor3f(int sequenceNo) {
        
        // Colours are computed only for positive numbers; zero or a negative number returns null.
        Color3f colorVal = null;
        
        int NUMBER_OF_BREAKCURVE_COLORS = 50;
        if (sequenceNo > 0) {// wrap sequenceNo into the number of breakcurve colors
            // Brings the number into 1..50; for example 51 becomes 1 and 100 becomes 50.
            while (sequenceNo > NUMBER_OF_BREAKCURVE_COLORS) {
                sequenceNo = sequenceNo - NUMBER_OF_BREAKCURVE_COLORS;
            }
            // Bits 0, 1 and 2 of sequenceNo mod 7 switch red, green and blue, and a remainder of 0
            // is treated as 1. Each full group of 7 dims all channels by a third.
            int mod7 = sequenceNo % 7;
            if (mod7 == 0) {
                mod7++;
            }
            float div7 = ((sequenceNo / 7) / 3.0f);
            // Example for sequenceNo 10: mod7 = 3 and div7 = 1 / 3.0, so r = g = 0.667 and b =
            // -0.333. After clamping the colour is (0.667, 0.667, 0).
            float r = (mod7 & 1) - div7; // Red is LSB 
            float g = ((mod7 & 2) >> 1) - div7; // Green is 2nd bit
            float b = ((mod7 & 4) >> 2) - div7;
            if(mod7 == 0) {
                r = 1.0f - div7;
                g = 1.0f - div7;
                b = 1.0f - div7;
            }
            // Now check for the boundaries of the RGB values
            if (r < 0.0f) {
                r = 0.0f;
            }
            if (r > 1.0f) {
                r = 1.0f;
            }
            if (g < 0.0f) {
                g = 0.0f;
            }
            if (g > 1.0f) {
                g = 1.0f;
            }
            if (b < 0.0f) {
                b = 0.0f;
            }
            if (b > 1.0f) {
                b = 1.0f;
            }
            
            colorVal = new Color3f(r, g, b);
        }
        return colorVal;
    }
    
    /**
     * Builds a lit appearance for the break curves of a piece, colored by the node's sequence number.
     *
     * @param node  the piece's graph node
     * @return      the break curve appearance
     */
    public static Appearance assignSherdBreakCurveAppearance(PotSherdGraphNode node) {
        
        // One is added because assignSherdColor3f returns null for 0, so a node whose
        // sequence_number is 0 still gets a colour.
        Color3f DEFAULT_BREAKCURVE_COLOR3F = assignSherdColor3f(node.sequence_number+1); //(+1) ADJ due to 0 value test.
        
        Color3f color = null;
        Material material = new Material();
        
        Appearance appearance = new Appearance();
        
        if (color == null) {
            color = DEFAULT_BREAKCURVE_COLOR3F;
        }
        // Ambient, diffuse and specular all use the same colour, so the lit spheres and cylinders
        // show one flat sequence colour under any light.
        material.setAmbientColor(color);
        material.setDiffuseColor(color);
        material.setSpecularColor(color);
        material.setLightingEnable(true);
        appearance.setMaterial(material);
        return appearance;
    }
    
    // attaching brekcurves attaches each breakcurve as a group of Sphere objects, collected first in one BranchGroup but plotted separately
    public void attachSherdBreakCurves( PotSherdGraphNode node, PotSherd piece, BranchGroup pieceBG, double normfactor) {
        boolean normals = true;
        
        BranchGroup[] bgs = new BranchGroup[1];
        Point3d[] positions = new Point3d[1];
        bgs[0] = pieceBG;
        positions[0] = new Point3d();
        final float POINTSCALE_PCT = 0.0045454544f; // scale of sphere to object size
        
        // The radius of each break point scales with the piece's own bounding scale. For example,
        // a scale of 100 gives spheres of radius about 0.45.
        double scale = getObjectScaleAndPosition( bgs, positions, null );
        float PIECE_TO_POINT_SCALE =  ((float)scale) * POINTSCALE_PCT;
        
        // Removing the previous set first lets addConfiguration call this on every render without
        // stacking duplicate curve groups.
        if(breakCurvesAttached(pieceBG)) {
            detachSherdBreakCurves(piece, pieceBG);
        }
        // The connection keys and neighbour lengths are parallel arrays: entry j names one break
        // segment and how many points to take from it.
        int[] pieceletOriginKeys = node.getConnections();
        int[] pieceletLengths = node.getNeighborsLengths();
        Matrix nodeTransform = node.getPieceToWorldTransform();
        
        int j,k;
        
        int numbreakpts=0;
        // The total number of points is the sum of the lengths; for example, lengths {30, 20} give
        // 50 array slots.
        for (j = 0; j < pieceletLengths.length; j++) {
            numbreakpts += pieceletLengths[j];
        }
        
        int ptIndex = 0;
        int skippts = 1; // set to 1 to draw all points (slower), or some large number like 4 to improve performance
        
        // With skippts 1 the count is unchanged. A larger value divides it down with integer
        // division, and the inner loop then steps through each segment's points by that stride.
        numbreakpts = (int)Math.floor(numbreakpts/skippts);
        
        
        Point3d[] allbreakCurvePoints = new Point3d[numbreakpts];
        Vector3d[] allbreakCurveNormals = new Vector3d[numbreakpts];
        
        Point3d[] originalPoints = null;
        Vector3f[] originalNorms = null;
        
        for (j = 0; j < pieceletOriginKeys.length; j++) {
            // Each segment is fetched by its key from PuzzleSolver and cast to Piecelet.
            Piecelet intrinsicbreakSegment = (Piecelet) PuzzleSolver.getPuzzleFragmentPart(pieceletOriginKeys[j]);
            originalPoints = intrinsicbreakSegment.getBreakSegmentPoints(pieceletLengths[j]);
            
            if (normals) {
                originalNorms = intrinsicbreakSegment.getBreakSegmentNormals(pieceletLengths[j]);
            }
            // k advances through a segment by skippts while ptIndex advances by one. Points from
            // all segments are packed one after another, and the ptIndex bound keeps writes inside
            // the arrays.
            for (k = 0; k < originalPoints.length && ptIndex < numbreakpts; ptIndex++, k = k + skippts) {
                // Coordinates are copied into new Point3d objects, so the scene's break points do
                // not share objects with the segment's arrays.
                allbreakCurvePoints[ptIndex] = new Point3d();
                allbreakCurvePoints[ptIndex].x = originalPoints[k].x;
                allbreakCurvePoints[ptIndex].y = originalPoints[k].y;
                allbreakCurvePoints[ptIndex].z = originalPoints[k].z;
                
                if (normals) {
                    allbreakCurveNormals[ptIndex] = new Vector3d();
                    allbreakCurveNormals[ptIndex].x = originalNorms[k].x;
                    allbreakCurveNormals[ptIndex].y = originalNorms[k].y;
                    allbreakCurveNormals[ptIndex].z = originalNorms[k].z;
                }
            }
            
        }
        
        ptIndex = 0;
        BranchGroup sphereBG = new BranchGroup();
        // This label is what breakCurvesAttached and detachSherdBreakCurves search for.
        sphereBG.setUserData(new String("sherd break curves"));
        
        // A single Appearance is shared by every sphere and cylinder of this piece, so all of them
        // change together if it is modified.
        Appearance sherdBreakCurveAppearance =  assignSherdBreakCurveAppearance(node);
        
        
        for (j = 0; j < allbreakCurvePoints.length; j++) {
            TransformGroup pointTG = new TransformGroup();
            Transform3D pointTransform= new Transform3D();
            // Each sphere is centred at its own TransformGroup's origin, so translating that group
            // places the sphere on the break point in the piece's local frame.
            Vector3d ptTranslation = new Vector3d(allbreakCurvePoints[j]);
            pointTransform.setTranslation(ptTranslation);
            pointTG.setTransform(pointTransform);
            
            Sphere breakPtSphere = new Sphere(PIECE_TO_POINT_SCALE, sherdBreakCurveAppearance );
            // Add the geometry to the TransformGroup
            pointTG.addChild(breakPtSphere);
            sphereBG.addChild(pointTG);
        }
        
        if (normals) {
            // The normal cylinders sit in a BranchGroup nested inside the labelled group, so
            // detaching the break curves also removes the normals.
            BranchGroup cylinderBG = new BranchGroup();
            for (int i = 0; i < allbreakCurvePoints.length; i++) {
                TransformGroup cylinderTG = new TransformGroup();
                Transform3D cylinderTransform;
                
                // Each cylinder is placed from the break point and its normal.
                cylinderTransform = PotSherd.computeCylinderToAxisTransformation(allbreakCurvePoints[i],allbreakCurveNormals[i]);
                
                cylinderTransform.setScale(1.0); // ignore input scale for normals viewing - always draw at 1.0 of scale!
                
                cylinderTG.setTransform(cylinderTransform);
                
                // The cylinder radius is a third of the sphere radius and its height is nine times
                // that radius. For example, a sphere radius of 0.45 gives a cylinder of radius
                // 0.15 and height 4.05.
                Cylinder breakNormCylinder = new Cylinder(PIECE_TO_POINT_SCALE/3.0f, 9.0f*PIECE_TO_POINT_SCALE, sherdBreakCurveAppearance );
                cylinderTG.addChild(breakNormCylinder);
                
                cylinderBG.addChild(cylinderTG);
            }
            sphereBG.addChild(cylinderBG);
        }
        
        pieceBG.addChild(sphereBG);
    }
    
    public void detachSherdBreakCurves(PotSherd piece, BranchGroup pieceBG) {
        // The search result is used directly. Callers must know a labelled group exists, as
        // breakCurvesAttached confirms in both callers here.
        BranchGroup breakcurvesBG = searchBranchGroupSubTree(pieceBG,"sherd break curves");
        breakcurvesBG.detach();
    }
    
    public boolean surfaceAttached(BranchGroup pieceBG) {
        // True when a BranchGroup labelled "sherd surface" exists below pieceBG.
        if(searchBranchGroupSubTree(pieceBG,"sherd surface")== null) {
            return false;
        }
        return true;
    }
    
    // attachSherdSurface so can be easily detached...
    public void attachSherdSurface(PotSherd piece, BranchGroup pieceBG) {
        // The piece's surfaceGroup object is reused. Because a Java3D node can have only one
        // parent, addConfiguration adds it only when surfaceAttached is false.
        pieceBG.addChild(piece.surfaceGroup);
    }
    
    public void detachSherdSurface(PotSherd piece, BranchGroup pieceBG) {
        // The search result is used directly, so callers must first check surfaceAttached.
        BranchGroup surfaceBG = searchBranchGroupSubTree(pieceBG,"sherd surface");
        surfaceBG.detach();
    }
    
    /*
     * set the display flags for sherd axes, breaks, surfaces and principal directions.
     */
    public void setShowSherdAxes(boolean axesonoff) {
        // Only the field changes; the scene updates at the next renderConfiguration, when
        // addConfiguration reads the flag.
        axeson = axesonoff;
    }
    public void setShowSherdBreaks(boolean breaksonoff) {
        breakson = breaksonoff;
    }
    public void setShowSherdSurfaces(boolean surfaceonoff) {
        surfaceon = surfaceonoff;
    }
    public void setShowSherdPrincipalDirections(boolean principaldirsonoff) {
        principaldirson = principaldirsonoff;
    }
    
    /**
     * Switches the shapes of the current configuration between wireframe and filled polygons.
     *
     * @param wireframeon true for wireframe, false for filled polygons
     */
    public void setWireframe(boolean wireframeon) {
        int polygon_attr;
        // POLYGON_LINE draws only polygon edges and POLYGON_FILL draws solid faces; the choice
        // applies to every eligible shape.
        if (wireframeon) {
            polygon_attr = PolygonAttributes.POLYGON_LINE;
        } else {
            polygon_attr = PolygonAttributes.POLYGON_FILL;
        }
        BranchGroup branchParent = searchTree(CONFIGURATION_INDEX);
        Shape3D newshape;
        Vector shapeVector = new Vector();
        // Collects every Shape3D that can be reached under the configuration root through groups
        // whose children can be read.
        saveGroup(branchParent, shapeVector);
        for (int i = 0; i < shapeVector.size(); i++) {
            newshape = (Shape3D) shapeVector.elementAt(i);
            // Shapes missing appearance read or write capability are only reported, and shapes
            // with no Appearance are passed over silently.
            if ((newshape.getCapability(Shape3D.ALLOW_APPEARANCE_READ)) &&
            (newshape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE))) {
                Appearance appearance = ((Shape3D) shapeVector.elementAt(i)).getAppearance();
                if (appearance != null) {
                    if ((appearance.getCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ)) &&
                    (appearance.getCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE))) {
                        // CULL_NONE draws back faces in both modes, a polygon offset of 0 adds no
                        // depth bias, and true flips back-face normals so back faces are lit too.
                        PolygonAttributes polyattr = new PolygonAttributes(polygon_attr,
                        PolygonAttributes.CULL_NONE,
                        0, true);

                        appearance.setPolygonAttributes(polyattr);
                        newshape.setAppearance(appearance);
                    }
                    else {
                        System.out.println("Could not read / write polygon attributes!");
                    }
                }
            }
            else {
                System.out.println("Could not read / write appearance attributes!");
            }
        }
    }
    
    /**
     * Builds a pure rotation from x, y and z angles through Transform3D.setEuler; getEuler below
     * recovers such angles.
     */
    public static Transform3D setEuler(Vector3d euler_vec) {
        Transform3D transform = new Transform3D();
        transform.setEuler(euler_vec);
        return transform;
    }
    
    /**
     * Returns angles (x, y, z) such that Rz(z)·Ry(y)·Rx(x) matches the rotation part of T to
     * within EPSILON. When several candidates match, the one with the smallest vector length is
     * returned; null is returned when none match.
     */
    public static Vector3d getEuler(Transform3D T) {
        final double EPSILON = 0.000001;
        Vector3d euler_angles = null;
        Matrix3d rotationMatrix = new Matrix3d();
        // Getting into a Matrix3d extracts only the rotation part of T; its translation is
        // ignored.
        T.get(rotationMatrix);
        
        // Eight candidates cover two choices for y, and for each y, two choices for x and for z.
        // This is needed because asin only returns one of the two angles that share a sine.
        Vector3d[] possible_solutions = new Vector3d[8];
        boolean[] valid = new boolean[8];
        for(int i = 0; i < possible_solutions.length; i++) {
            possible_solutions[i] = new Vector3d();
            valid[i] = true;
        }
        
        // When m20 is exactly +1 or -1 (pitch of plus or minus pi/2) the candidates below are
        // undefined, and the gimbal-lock angles are returned directly instead.
        if(Math.abs(rotationMatrix.m20) != 1) {
            // Since m20 = -sin(y), y = -asin(m20). x and z come from m21 and m10 divided by
            // cos(y).
            possible_solutions[0].y = - Math.asin(rotationMatrix.m20);
            possible_solutions[0].x = Math.asin(rotationMatrix.m21 / Math.cos(possible_solutions[0].y));
            possible_solutions[0].z = Math.asin(rotationMatrix.m10 / Math.cos(possible_solutions[0].y));
            possible_solutions[1].y = possible_solutions[0].y;
            possible_solutions[1].x = Math.PI - Math.asin(rotationMatrix.m21 / Math.cos(possible_solutions[1].y));
            possible_solutions[1].z = Math.asin(rotationMatrix.m10 / Math.cos(possible_solutions[1].y));
            possible_solutions[2].y = possible_solutions[0].y;
            possible_solutions[2].x = Math.asin(rotationMatrix.m21 / Math.cos(possible_solutions[2].y));
            possible_solutions[2].z = Math.PI - Math.asin(rotationMatrix.m10 / Math.cos(possible_solutions[2].y));
            possible_solutions[3].y = possible_solutions[0].y;
            possible_solutions[3].x = Math.PI - Math.asin(rotationMatrix.m21 / Math.cos(possible_solutions[3].y));
            possible_solutions[3].z = Math.PI - Math.asin(rotationMatrix.m10 / Math.cos(possible_solutions[3].y));
            // Candidates 4 to 7 use the other pitch, pi - asin(m20), which has the same sine as
            // the first.
            possible_solutions[4].y = Math.PI - Math.asin(rotationMatrix.m20);
            possible_solutions[4].x = Math.asin(rotationMatrix.m21 / Math.cos(possible_solutions[4].y));
            possible_solutions[4].z = Math.asin(rotationMatrix.m10 / Math.cos(possible_solutions[4].y));
            possible_solutions[5].y = possible_solutions[4].y;
            possible_solutions[5].x = Math.PI - Math.asin(rotationMatrix.m21 / Math.cos(possible_solutions[1].y));
            possible_solutions[5].z = Math.asin(rotationMatrix.m10 / Math.cos(possible_solutions[1].y));
            possible_solutions[6].y = possible_solutions[4].y;
            possible_solutions[6].x = Math.asin(rotationMatrix.m21 / Math.cos(possible_solutions[2].y));
            possible_solutions[6].z = Math.PI - Math.asin(rotationMatrix.m10 / Math.cos(possible_solutions[2].y));
            possible_solutions[7].y = possible_solutions[4].y;
            possible_solutions[7].x = Math.PI - Math.asin(rotationMatrix.m21 / Math.cos(possible_solutions[1].y));
            possible_solutions[7].z = Math.PI - Math.asin(rotationMatrix.m10 / Math.cos(possible_solutions[2].y));
            
            // For each candidate, the six entries on or above the diagonal of Rz·Ry·Rx are rebuilt
            // below and compared with the input matrix.
            double elementValue = Double.MAX_VALUE;
            for(int k = 0; k < 8; k++) {
                for(int i = 0; i < 3; i++) {
                    for(int j = i; j < 3; j++) {
                        if(i == 0) {
                            switch(j) {
                                case 0:
                                    elementValue = Math.cos(possible_solutions[k].y) * Math.cos(possible_solutions[k].z);
                                    break;
                                case 1:
                                    elementValue = Math.sin(possible_solutions[k].x) * Math.sin(possible_solutions[k].y) * Math.cos(possible_solutions[k].z) - Math.cos(possible_solutions[k].x) * Math.sin(possible_solutions[k].z);
                                    break;
                                case 2:
                                    elementValue = Math.cos(possible_solutions[k].x) * Math.sin(possible_solutions[k].y) * Math.cos(possible_solutions[k].z) + Math.sin(possible_solutions[k].x) * Math.sin(possible_solutions[k].z);
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if(i == 1) {
                            if(j == 1) {
                                elementValue = Math.sin(possible_solutions[k].x) * Math.sin(possible_solutions[k].y) * Math.sin(possible_solutions[k].z) + Math.cos(possible_solutions[k].x) * Math.cos(possible_solutions[k].z);
                            }
                            if(j == 2) {
                                elementValue = Math.cos(possible_solutions[k].x) * Math.sin(possible_solutions[k].y) * Math.sin(possible_solutions[k].z) - Math.sin(possible_solutions[k].x) * Math.cos(possible_solutions[k].z);
                            }
                        }
                        else {
                            elementValue = Math.cos(possible_solutions[k].x) * Math.cos(possible_solutions[k].y);
                        }
                        // A candidate that misses any one of those six entries by more than
                        // EPSILON is ruled out.
                        if(Math.abs(rotationMatrix.getElement(i,j) - elementValue) > EPSILON) {
                            valid[k] = false;
                        }
                    }
                }
            }
        }
        else {
            // Gimbal lock: only x - z (pitch +pi/2) or x + z (pitch -pi/2) is fixed, so z is 0.
            return new Vector3d(Math.atan2(- rotationMatrix.m20 * rotationMatrix.m01, - rotationMatrix.m20 * rotationMatrix.m02), - Math.asin(rotationMatrix.m20), 0);
        }
        
        // Among the valid candidates, the smallest Euclidean length of (x, y, z) wins; on a tie
        // the lower index is kept.
        double anglesum = Double.MAX_VALUE;
        int solution_index = -1;
        for(int i = 0; i < possible_solutions.length; i++) {
            if(valid[i]) {
                double anglelength = possible_solutions[i].length();
                if(anglesum > anglelength) {
                    anglesum = anglelength;
                    solution_index = i;
                }
            }
        }
        
        // solution_index stays -1 only when every candidate failed the check, and then the caller
        // gets null.
        if(solution_index >= 0) {
            euler_angles = possible_solutions[solution_index];
        }
        else {
            System.out.println("GarteviaCanvas3D:Error couldn't find the Euler angles for the transformation!");
        }
        
        return euler_angles;
    }
    
    public static Matrix convertTransform3DToMatrix(Transform3D T_in) {
        Matrix T_out = new Matrix(4,4);
        double[] matrixValues = new double[16];
        // Transform3D.get(double[]) fills 16 values in row-major order, so values[i * 4 + j] is
        // row i, column j. Translation lands in data[0][3], data[1][3] and data[2][3].
        T_in.get(matrixValues);
        for(int i = 0; i < 4; i++) {
            for(int j = 0; j < 4; j++) {
                T_out.data[i][j] = matrixValues[i * 4 + j];
            }
        }
        return T_out;
    }
    
    public static Matrix convertTransform3DToRotationMatrix(Transform3D T_in) {
        Matrix T_out = new Matrix(3,3);
        double[] matrixValues = new double[16];
        T_in.get(matrixValues);
        // Only the upper-left 3x3 block is copied. Unlike a Matrix3d get, these raw values keep
        // any scale in T.
        for(int i = 0; i < 4; i++) {
            for(int j = 0; j < 4; j++) {
                if((j < 3) && (i < 3)) {
                    T_out.data[i][j] = matrixValues[i * 4 + j];
                }
            }
        }
        return T_out;
    }
    /*
     * getDataCenterXYZ is public function to get the center coordinates of a specific data set (pot sherd)
     */
    public Point3d getDataCenterXYZ(int setnum) {
        GeometryArray geom;
        Point3d[] coordinates = null;
        // Averages every vertex of every readable shape under the data set, so a shape with more
        // vertices pulls the centre further.
        BranchGroup branchParent = searchTree(setnum);
        Shape3D shapeNode;
        Vector shapeVector = new Vector();
        saveGroup(branchParent, shapeVector);
        Point3d datacenter = new Point3d(0.0, 0.0, 0.0);
        int totalpoints = 0;
        for (int i = 0; i < shapeVector.size(); i++) {
            shapeNode = (Shape3D) shapeVector.elementAt(i);
            if (shapeNode.getCapability(Shape3D.ALLOW_GEOMETRY_READ)) {
                geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
                // The array is filled with Point3d objects before the call, so
                // universalGetCoordinates has objects to write into.
                coordinates = new Point3d[geom.getVertexCount()];
                
                for (int j = 0; j < geom.getVertexCount(); j++) {
                    coordinates[j] = new Point3d();
                }
                Java3DGeometryUtils.universalGetCoordinates(coordinates, geom);
                for (int j = 0; j < geom.getVertexCount(); j++) {
                    datacenter.x += coordinates[j].x;
                    datacenter.y += coordinates[j].y;
                    datacenter.z += coordinates[j].z;
                }
                totalpoints += geom.getVertexCount();
            }
        }
        // With no readable vertices, totalpoints is 0 and each coordinate becomes NaN, since 0.0 /
        // 0 is NaN in Java.
        datacenter.x /= totalpoints;
        datacenter.y /= totalpoints;
        datacenter.z /= totalpoints;
        return datacenter;
    }
    
    /**
     * Plain mean of the points; for example, (0, 0, 0) and (2, 4, 6) give (1, 2, 3). An empty
     * array gives NaN in every coordinate.
     */
    public static Point3d getDataCenterXYZ(Point3d[] points) {
        Point3d datacenter = new Point3d(0.0, 0.0, 0.0);
        int totalpoints = 0;
        
        for (int j = 0; j < points.length; j++) {
            datacenter.x += points[j].x;
            datacenter.y += points[j].y;
            datacenter.z += points[j].z;
        }
        totalpoints = points.length;
        
        datacenter.x /= totalpoints;
        datacenter.y /= totalpoints;
        datacenter.z /= totalpoints;
        return datacenter;
    }
    
    /*
     * getViewingNormalizationFactor - using max and min values of the shape's coordinate system (bounding box edges)
     * , compute the initial normalization factor. This factor is used so that initial shape display fills canvas height
     */
    public double getViewingNormalizationFactor(Point3d MaxXYZ, Point3d MinXYZ) {
        // The starting 0.5 is always overwritten. The result is the reciprocal of the largest
        // bounding-box extent, so extents 4, 2 and 8 give 1/8 = 0.125. A box that is flat in every
        // axis gives 1/0, which is Infinity.
        double normf = 0.5;
        Point3d length = new Point3d();
        length.x = MaxXYZ.x - MinXYZ.x;
        length.y = MaxXYZ.y - MinXYZ.y;
        length.z = MaxXYZ.z - MinXYZ.z;
        if (length.x > length.y) {
            normf = length.x;
        } else {
            normf = length.y;
        }
        if (length.z > normf) {
            normf = length.z;
        }
        normf = 1 / normf;
        return normf;
    }
    
    /*
     * getMaxXYZ is public function to find the MAX coordinates of a data set
     */
    public Point3d getMaxXYZ(int setnum) {
        // Finds the data set's root BranchGroup and hands it to the Group overload of this method.
        BranchGroup branchParent = searchTree(setnum);
        return getMaxXYZ(branchParent);
    }
    /*
     * getMinXYZ is public function to find the minimum coordinates of a data set
     */
    public Point3d getMinXYZ(int setnum) {
        // Finds the data set's root BranchGroup and hands it to the Group overload of this method.
        BranchGroup branchParent = searchTree(setnum);
        return getMinXYZ(branchParent);
    }
    
    /**
     * Recursively detaches and empties the detachable BranchGroups and TransformGroups below rootGroup.
     *
     * @param rootGroup  the Group to clear
     */
    public void detachAllChildren(Group rootGroup) {
        // Works post-order: every child group is cleared first, then this group itself. Groups
        // whose children cannot be read are left untouched, along with everything below them.
        if (rootGroup.getCapability(Group.ALLOW_CHILDREN_READ)) {
            Enumeration children = rootGroup.getAllChildren();
            int childnum = 1;
            Node node;
            while (children.hasMoreElements()) {
                node = (Node) children.nextElement();
                if (node instanceof Group) {
                    detachAllChildren((Group) node);
                }
            }
            //call detach after loop
            if ((rootGroup instanceof BranchGroup) && (((BranchGroup) rootGroup).getCapability(BranchGroup.ALLOW_DETACH))) {
                ((BranchGroup) rootGroup).detach();
                // Only BranchGroups that still allow detach are detached and emptied. The piece
                // BranchGroups, which addConfiguration stripped of ALLOW_DETACH, keep their
                // children.
                rootGroup.removeAllChildren();
            }
            if (rootGroup instanceof TransformGroup) {
                // TransformGroups are emptied whatever their capabilities allow. This is the step
                // that releases each piece BranchGroup from its pickable parent.
                rootGroup.removeAllChildren();
            }
        }
    }
    
    /**
     * Collects all Shape3D nodes below branchParent into shapeVector.
     *
     * @param branchParent  the Group to search
     * @param shapeVector   receives the Shape3D nodes found
     */
    public void saveGroup(Group branchParent, Vector shapeVector) {
        // Depth-first collection of Shape3D nodes in traversal order. Groups whose children cannot
        // be read are skipped, and other leaf types are ignored.
        if (branchParent.getCapability(BranchGroup.ALLOW_CHILDREN_READ)) {
            Enumeration children = branchParent.getAllChildren();
            int childnum = 1;
            Node node;
            while (children.hasMoreElements()) {
                node = (Node) children.nextElement();
                if (node instanceof Group) {
                    Group group = (Group) node;
                    if (group.getCapability(Group.ALLOW_CHILDREN_READ)) {
                        // Recurses only into groups whose children can be read. The same
                        // capability is checked again at the top of the recursive call, so the
                        // root and every nested group follow one rule.
                        saveGroup(group, shapeVector);
                    }
                }
                else if (node instanceof Shape3D) {
                    shapeVector.add((Shape3D) node);
                }
            }
        }
    }
}
