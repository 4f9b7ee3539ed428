/*
 * Builds a Java3D canvas whose scene holds each dataset, added through addChild, as a BranchGroup
 * inside its own spin TransformGroup under objRoot, objScale, objShapes and objTrans. searchTree
 * and searchTransformTree find a dataset again by the file number in its SceneFile user data. In
 * off-screen mode a second canvas renders that scene on its own thread into colour, normal and
 * depth textures, and a shader samples them on a quad drawn by this canvas. Dataset operations
 * collect shapes with saveGroup and rewrite their coordinates or appearances, usually with the
 * branch detached and then re-attached. Camera methods turn bounding boxes into transforms for the
 * MouseTransformAdapter.
 */
package app;
import com.sun.j3d.utils.shader.StringIO;
import datastructures.j3d.surface.DynamicShape3D;

import gui.Rotor;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GLSLShaderProgram;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Node;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Raster;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shader;
import javax.media.j3d.ShaderAppearance;
import javax.media.j3d.ShaderAttributeSet;
import javax.media.j3d.ShaderAttributeValue;
import javax.media.j3d.ShaderProgram;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SourceCodeShader;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Point2f;
import javax.vecmath.Point3f;

import seldetro.CacheManager;

import view.VUniverse;
import datastructures.SceneFile;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.FileOutputStream;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import javax.media.j3d.Behavior;
import javax.media.j3d.CapabilityNotSetException;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.TriangleArray;
import javax.swing.event.MouseInputAdapter;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4f;
import seldetro.j3d.j3dbool.BooleanModeller;
import seldetro.j3d.j3dbool.Plane;
import seldetro.j3d.j3dbool.Solid;
import seldetro.j3d.j3dbool.Vertex;
import seldetro.newj3d.GeometryFactory;
import seldetro.newj3d.SphereFactory;
import sculpt.Sculptor;
import shapes.ColorPlane;
import utils.ColorMapUtils;
import utils.Java3DGeometryUtils;
import utils.Java3DSceneGraphOperator;
import utils.Java3DUtils;
import algorithms.Tesselator;
import editing.SharpSurfaceEditor;
import javax.media.j3d.Appearance;
import javax.vecmath.Vector3f;
import math.Matrix;
import math.rbf.RadialBasis3DMesh;
import math.rbf.RadialBasis3DSet;
import math.rbf.RadialBasisFunction;
import math.rbf.RadialBasisFunctions3D;
import math.rbf.RadialBasisType;
import algorithms.MeshAlgorithms;
import algorithms.Triangulator;
import datastructures.SharpGeometryInfo;
import datastructures.SharpSurfaceProcessor;
import javax.media.j3d.PointArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.TransparencyAttributes;
import shapes.ColorCube;
import algorithms.LevelsetGenerator;
import gui.j3d.MouseTransformAdapter;
import java.util.Collection;
import java.util.Iterator;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Leaf;
import javax.media.j3d.PointAttributes;
import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3d;
import algorithms.AmbientOcclusion;
import assemble.AlignmentTool;
import javax.media.j3d.TextureAttributes;
import algorithms.PolynomialFit;
import javax.media.j3d.Material;
import algorithms.SharpEstimator;
import java.util.Random;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Quat4d;
import loaders.MatrixStream;
import algorithms.SurfaceGenerator;
import com.sun.j3d.utils.geometry.Cylinder;
import datastructures.Curve2D;
import javax.vecmath.Point2d;
import math.ImplicitPolynomial;
import math.ImplicitPolynomial2D;
import datastructures.listenable.ListenableTransformGroup;
import java.io.DataOutputStream;
import java.io.File;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.TriangleStripArray;
import loaders.dxf.DXFFile;
import loaders.obj.ObjectFile;
import loaders.ply.PLYFile;
import loaders.rad.RadFile;
import loaders.stl.STLFile;
import loaders.vrml.VRML97File;
import javax.media.j3d.Link;

/**
 * The actual realization of the Canvas3D that renders the surface.
 *
 * Java3D canvas that also splits, level-sets and measures the point datasets hung under
 * per-dataset spin transform groups, and places the camera over them.
 *
 * @see        Canvas3D
 */
public class Renderer extends Canvas3D {
	
	/**
	 * Application this canvas serves. Camera code asks it for the MouseTransformAdapter and the
	 * AlignmentTool, addChild registers the adapter as a listener on each new spin group, and one
	 * method casts it to RenderFrame to add a dataset.
	 */
	public RendererApplication renderApp;		// handle to the renderApp to query and modify for currentscene

    protected int width;

    protected int height;

    /**
     * Holds the behaviours added through addBehavior, each wrapped in its own BranchGroup child.
     * createSceneGraph attaches it to objRoot; the behaviour methods detach it, edit it while it
     * is not live, and attach it again.
     */
    public BranchGroup behaviorG = new BranchGroup();

    // Interface attributes
    // Plane Normal Stuff
  // The branch group for the interface
  BranchGroup interfaceGroup = null;

    /**
     * Innermost group of the scene. addChild(BranchGroup) hangs each dataset wrapper here, and
     * insertPlanarInterface adds the cutting plane here. It is created once with the Renderer, so
     * every scene graph built refers to this same node.
     */
    public TransformGroup objTrans = new TransformGroup();

    /**
     * Sits between objRoot and objShapes with an identity transform (scale 1.0), so changing its
     * transform would move or scale all datasets together.
     */
    private TransformGroup objScale;
  // TransformGroup for the instance planar interface
  public TransformGroup interfaceTrans = new TransformGroup();

    public Color3f bgColor = new Color3f(0.35f, 0.35f, 0.35f);

    /**
     * Gray background, 0.35 per channel, built from bgColor when the Renderer is created.
     * createSceneGraph gives it colour read/write capabilities and application bounds, then adds
     * it to objRoot.
     */
    public Background bgNode = new Background(bgColor);
// Class Members
	private VUniverse universe3D; 	// View Universe for scene graph

    /**
     * Root of the scene that datasets, sections and behaviours are added to. createSceneGraph
     * reassigns it on every call, and the off-screen constructor points it back at mainScene after
     * building the quad scene.
     */
    public BranchGroup objRoot;

    private BranchGroup objShapes;

    Rotor rotator = null;

    /**
     * Static, so every Renderer shares it. Each createSceneGraph call replaces it with a sphere of
     * radius 1,000,000 at the origin, which bounds the background.
     */
    private static BoundingSphere globalBounds;

    int selected_dataset = -1;

    /**
     * Number of the next frame capture. postSwap pads it to five digits in the file name and
     * increments it after each attempt.
     */
    private int postSwapCount_ = 0;

    /**
     * When true, postSwap reads every swapped frame back from the frame buffer and writes it to a
     * PNG file.
     */
    public boolean writeJPEG_;

    /**
     * Java2D overlay of this canvas, taken at the end of each constructor with antialiasing on;
     * postRender flushes it every frame.
     */
    private J3DGraphics2D j3dg2d;

    // Listeners
    Vector selectionChangeListeners = new Vector();


    /**
     * Bare constructor that only binds the graphics configuration; the other constructors call it
     * first and then build the scene.
     */
    public Renderer(GraphicsConfiguration graphicsConfiguration) {
        super(graphicsConfiguration);
    }

    /**
     * Four quad corners as x, y, z triples (12 floats). The quad geometry reads them by reference,
     * and OffScreenCanvas3D receives the same array, so its resize code reshapes the displayed
     * quad by rewriting entries in place.
     */
    float[] rasterCoord = new float[12];

    /**
     * Set only in off-screen mode; this canvas renders the real scene while the on-screen canvas
     * shows the quad.
     */
    OffScreenCanvas3D offScreenCanvas = null;

    /**
     * Shader appearance of the on-screen quad. Texture units 0, 1 and 2 hold the colour, normal
     * and depth images; the off-screen canvas writes fresh images into those units every frame and
     * swaps in new textures on resize.
     */
    ShaderAppearance quadApp = null;

    /**
     * Rasters that the off-screen canvas reads the colour, normal and depth frame buffers into.
     * Each wraps an RGBA image the size of the canvas, and all three are rebuilt when the canvas
     * size changes.
     */
    Raster colorRaster = null;

    Raster normRaster = null;

    Raster depthRaster = null;

    /**
     * True only when the constructor was asked for off-screen rendering.
     */
    boolean isOffScreenRendered = false;

    /**
     * Scene built by createSceneGraph. In off-screen mode the off-screen canvas draws it;
     * otherwise it is the scene this canvas shows.
     */
    BranchGroup mainScene;
    VUniverse mainUniverse;

    /**
     * Builds the scene and, when useOffScreenRendering is set, a second scene holding only a
     * textured quad. Without that flag this canvas views mainScene directly. With it, the
     * off-screen canvas views mainScene, objRoot and universe3D point to the off-screen universe
     * so dataset lookups reach the real data, and this canvas gets its own parallel-projection
     * view of the quad.
     */
    public Renderer(RendererApplication renderApp, final int width, 
            final int height,
            GraphicsConfiguration graphicsConfiguration,
            boolean useOffScreenRendering) {
        this(graphicsConfiguration);
        this.renderApp = renderApp;
        // Bounds are set before any scene is built because createOnScreenSceneGraph sizes its
        // textures from getWidth and getHeight, and the quad aspect ratio below reads them too.
        setBounds(new Rectangle(0, 0, width, height));
        mainScene = createSceneGraph();
        BranchGroup onScreenScene = mainScene;
        if (useOffScreenRendering) {
            isOffScreenRendered = useOffScreenRendering;
            BufferedImage bImage = new BufferedImage(width, height,
                    BufferedImage.TYPE_INT_ARGB);
            ImageComponent2D buffer =
                    new ImageComponent2D(ImageComponent.FORMAT_RGBA, bImage);
            buffer.setCapability(ImageComponent.ALLOW_IMAGE_READ);
            // BY_REFERENCE makes the quad take its coordinates from rasterCoord itself rather than
            // from a copy, which is what lets a resize change the quad by editing that array.
            GeometryArray geom = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2
                    | QuadArray.BY_REFERENCE);
            // Height over width keeps the quad's shape equal to the canvas. At 800 by 600 the
            // ratio is 0.75, so the quad spans x from -1 to 1 and y from -0.75 to 0.75 at z = -2.
            float ratio = (float) getHeight() / getWidth();
            float quadHalfWidth = 1.0f, quadHalfHeight = (quadHalfWidth * ratio);
            // Corners run top-left, bottom-left, bottom-right, top-right, counter-clockwise as
            // seen by a viewer looking down -z.
            rasterCoord[0] = -quadHalfWidth;
            rasterCoord[1] = quadHalfHeight;
            rasterCoord[2] = -2.0f;
            rasterCoord[3] = -quadHalfWidth;
            rasterCoord[4] = -quadHalfHeight;
            rasterCoord[5] = -2.0f;
            rasterCoord[6] = quadHalfWidth;
            rasterCoord[7] = -quadHalfHeight;
            rasterCoord[8] = -2.0f;
            rasterCoord[9] = quadHalfWidth;
            rasterCoord[10] = quadHalfHeight;
            rasterCoord[11] = -2.0f;
            geom.setCoordRefFloat(rasterCoord);
            // Texture coordinates (0,1), (0,0), (1,0) and (1,1) pin the image's corners to the
            // matching quad corners, so the full image covers the quad.
            float[] rasterTexCoords = new float[8];
            rasterTexCoords[0] = 0;
            rasterTexCoords[1] = 1;
            rasterTexCoords[2] = 0;
            rasterTexCoords[3] = 0;

            rasterTexCoords[4] = 1;
            rasterTexCoords[5] = 0;
            rasterTexCoords[6] = 1;
            rasterTexCoords[7] = 1;
            geom.setTexCoordRefFloat(0, rasterTexCoords);
            onScreenScene = createOnScreenSceneGraph(geom);
        }
        // Universe for whichever scene this canvas shows; in off-screen mode it carries the quad
        // scene.
        VUniverse universe = new VUniverse(this);
        // Only in direct mode does this canvas get the listenable view on its scene. In off-screen
        // mode that view goes to the off-screen canvas, and this canvas gets a hand-built view
        // below.
        if (!useOffScreenRendering) {
            universe.addListenableView(onScreenScene, this);
        }
        universe.addBranchGraph(onScreenScene);
        objRoot = onScreenScene;
        universe3D = universe;
        if (useOffScreenRendering) {
            // Receives rasterCoord itself, not a copy, so the off-screen canvas can rewrite the
            // quad's corners when it resizes.
            OffScreenCanvas3D offCanvas = new OffScreenCanvas3D(graphicsConfiguration,
                    true, rasterCoord, width, height);
            VUniverse offUniverse = new VUniverse(offCanvas);
            // mainScene becomes live in the off-screen universe, and objRoot and universe3D are
            // repointed to it. searchTree, addChild and the camera code therefore work on the data
            // rather than on the quad.
            offUniverse.addListenableView(mainScene, offCanvas);
            offUniverse.addBranchGraph(mainScene);
            objRoot = mainScene;
            universe3D = offUniverse;
            // The off-screen screen copies the on-screen pixel size and physical size so both
            // canvases compute the same projection.
            Screen3D sOn = getScreen3D();
            Screen3D sOff = offCanvas.getScreen3D();
            sOff.setSize(sOn.getSize());
            sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth());
            sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight());
            // Hand-built view for this canvas: a ViewPlatform in its own BranchGroup, a default
            // PhysicalBody and PhysicalEnvironment, and parallel projection so the quad fills the
            // window without perspective.
            ViewPlatform vp = new ViewPlatform();
            BranchGroup bg = new BranchGroup();
            bg.addChild(vp);
            View view = new View();
            PhysicalBody physicalBody = new PhysicalBody();
            PhysicalEnvironment physicalEnvironment = new PhysicalEnvironment();
            view.setPhysicalBody(physicalBody);
            view.setPhysicalEnvironment(physicalEnvironment);
            view.attachViewPlatform(vp);
            // The quad scene was compiled, but its root allows children to be extended, which lets
            // this view-platform branch be added now.
            onScreenScene.addChild(bg);
            view.addCanvas3D(this);
            view.setProjectionPolicy(View.PARALLEL_PROJECTION);
            view.setBackClipPolicy(View.VIRTUAL_EYE);
            view.setFrontClipPolicy(View.VIRTUAL_EYE);
            offScreenCanvas = offCanvas;
            // The view starts before the render thread, so this canvas is ready to show the quad
            // once the first images arrive.
            view.startView();
            offCanvas.start();
        }
        // Taken only after all views exist, so postRender can flush it from the first frame.
        j3dg2d = getGraphics2D();
        j3dg2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    /**
     * Builds the quad scene: one DynamicShape3D with the given geometry and a GLSL post-processing
     * appearance that reads three RGBA textures the size of the canvas. The colour, normal and
     * depth rasters created here are the read targets the off-screen canvas fills each frame.
     */
    public BranchGroup createOnScreenSceneGraph(Geometry geom) {
        BranchGroup root = new BranchGroup();
        root.setUserData("objRoot");
        root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        Shape3D shape = new DynamicShape3D(geom);
        quadApp = new ShaderAppearance();
        String vertexProgram = null, fragmentProgram = null;
        // If either shader source fails to read, the trace is printed and the JVM ends with status
        // 1.
        try {
            vertexProgram = StringIO.readFully(this.getClass().getResource("/resources/j3d/shaders/postProc.vert"));
            fragmentProgram = StringIO.readFully(this.getClass().getResource("/resources/j3d/shaders/postProc.frag"));
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
        Shader[] shaders = new Shader[2];
        shaders[0] = new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL,
                Shader.SHADER_TYPE_VERTEX, vertexProgram);
        shaders[1] = new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL,
                Shader.SHADER_TYPE_FRAGMENT, fragmentProgram);
        ShaderProgram shaderProgram = new GLSLShaderProgram();
        shaderProgram.setShaders(shaders);

        try {
            {
                // Colour unit. The texture and the raster share texComp, so reading into the
                // raster and setting its image fills the texture.
                BufferedImage im = new BufferedImage(getWidth(), getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                ImageComponent2D texComp = new ImageComponent2D(ImageComponent.FORMAT_RGBA, im);
                Texture2D tex = new Texture2D(Texture.BASE_LEVEL,
                        Texture.RGBA, getWidth(), getHeight());
                tex.setCapability(Texture.ALLOW_IMAGE_WRITE);
                tex.setImage(0, texComp);
                colorRaster = new Raster(new Point3f(), Raster.RASTER_COLOR, 0, 0, texComp.getWidth(), texComp.getHeight(), texComp, null);
                TextureUnitState colorState = new TextureUnitState();
                colorState.setCapability(TextureUnitState.ALLOW_STATE_WRITE);
                colorState.setTexture(tex);
                // Normal unit, built the same way as the colour unit. ALLOW_IMAGE_WRITE on every
                // texture lets the off-screen canvas replace images while the scene is live.
                BufferedImage normIm = new BufferedImage(getWidth(), getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                Texture2D normTex = new Texture2D(Texture.BASE_LEVEL,
                        Texture.RGBA, getWidth(), getHeight());
                normTex.setCapability(Texture.ALLOW_IMAGE_WRITE);
                ImageComponent2D normComp = new ImageComponent2D(ImageComponent.FORMAT_RGBA, normIm);
                normTex.setImage(0, normComp);
                TextureUnitState normState = new TextureUnitState();
                normState.setCapability(TextureUnitState.ALLOW_STATE_WRITE);
                normState.setTexture(normTex);
                normRaster = new Raster(new Point3f(), Raster.RASTER_COLOR, 0, 0, normComp.getWidth(), normComp.getHeight(), normComp, null);
                // Depth unit, built the same way; its raster is what preRender reads the depth
                // pass into.
                BufferedImage depthIm = new BufferedImage(getWidth(), getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                Texture2D depthTex = new Texture2D(Texture.BASE_LEVEL,
                        Texture.RGBA, getWidth(), getHeight());
                depthTex.setCapability(Texture.ALLOW_IMAGE_WRITE);
                ImageComponent2D depthComp = new ImageComponent2D(ImageComponent.FORMAT_RGBA, depthIm);
                depthTex.setImage(0, depthComp);
                TextureUnitState depthState = new TextureUnitState();
                depthState.setCapability(TextureUnitState.ALLOW_STATE_WRITE);
                depthState.setTexture(depthTex);
                depthRaster = new Raster(new Point3f(), Raster.RASTER_COLOR, 0, 0, depthComp.getWidth(), depthComp.getHeight(), depthComp, null);
                // The order in this array sets the unit numbers: colour 0, normals 1, depth 2.
                // These match the sampler values assigned below and the indices the off-screen
                // canvas writes to.
                quadApp.setTextureUnitState(new TextureUnitState[]{colorState, normState, depthState});
                ShaderAttributeSet attrSet = new ShaderAttributeSet();
                // Sampler uniforms hold texture unit numbers, so inputImage reads unit 0,
                // normImage unit 1 and depthImage unit 2.
                attrSet.put(new ShaderAttributeValue("inputImage", 0));
                attrSet.put(new ShaderAttributeValue("normImage", 1));
                attrSet.put(new ShaderAttributeValue("depthImage", 2));
                // Fixed shader constants: 8 steps, 16 directions, radius 15, its inverse 1/15
                // (about 0.0667) and its square 225. The last uniform is one over the canvas size,
                // e.g. (1/800, 1/600) at 800 by 600.
                attrSet.put(new ShaderAttributeValue("g_NumSteps", 8.0f));
                attrSet.put(new ShaderAttributeValue("g_NumDir", 16.0f));
                attrSet.put(new ShaderAttributeValue("g_R", 15.0f));
                attrSet.put(new ShaderAttributeValue("g_inv_R", ((1.0f / 15.0f))));
                attrSet.put(new ShaderAttributeValue("g_sqr_R", (float) Math.pow(15.0, 2.0)));
                attrSet.put(new ShaderAttributeValue("g_InvResolution",
                        new Point2f((1.0f / getWidth()), (1.0f / getHeight()))));
                quadApp.setShaderAttributeSet(attrSet);
            }
        } catch (Exception ex) {
            // Any failure while building the textures or uniforms is only printed; the quad keeps
            // whatever units were set before the failure.
            ex.printStackTrace();
        }
        // Every uniform placed in attrSet is listed here, because Java3D binds only those shader
        // attribute values whose names the program declares.
        shaderProgram.setShaderAttrNames(new String[]{
                    "inputImage", "normImage", "depthImage", "g_NumSteps", "g_NumDir", "g_R", "g_inv_R", "g_sqr_R", "g_InvResolution"
                });
        quadApp.setShaderProgram(shaderProgram);
        shape.setAppearance(quadApp);
        root.addChild(shape);
        // Compiled before going live. ALLOW_CHILDREN_EXTEND on the root still lets the off-screen
        // constructor add a view-platform branch later.
        root.compile();
        return root;
    }

    /**
     * Same as createSceneGraph, so it also resets objRoot, objScale, objShapes and globalBounds.
     */
    public BranchGroup createOffScreenSceneGraph() {
        return createSceneGraph();
    }

    // Constructor
    public Renderer(RendererApplication renderApp, final int width, final int height,
            GraphicsConfiguration graphicsConfiguration) {
        // Direct mode: one universe, with this canvas viewing the scene built here and no
        // post-processing.
        this(graphicsConfiguration);
        this.renderApp = renderApp;
        setBounds(new Rectangle(0, 0, width, height));

        // Setup the physic universe
        universe3D = new VUniverse(this);

        // Create the scene and make it live
        BranchGroup scene = createSceneGraph();
        // Capabilities can only be set before a node is live, so bounds reading is enabled before
        // the scene is added to the universe.
        scene.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
        universe3D.addListenableView(scene, this);
        universe3D.addBranchGraph(scene);
        j3dg2d = getGraphics2D();
        j3dg2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    /**
     * Off-screen canvas that renders mainScene on its own thread. For each frame, preRender draws
     * the scene twice in immediate mode, once with a normals shader and once with a depth shader,
     * and reads each result into texture units 1 and 2 of quadApp. After the retained-mode frame
     * is swapped, postSwap reads the colour buffer into unit 0, and the on-screen quad samples all
     * three.
     */
    class OffScreenCanvas3D extends Canvas3D implements Runnable {

        /**
         * Same array as the outer rasterCoord. Only the x and y entries are rewritten on resize; z
         * stays at -2.
         */
        float[] coords;

        /**
         * Appearances set on the graphics context for the immediate-mode normal and depth passes;
         * for those passes they take the place of each shape's own appearance.
         */
        ShaderAppearance normalsShader = null;

        ShaderAppearance depthShader = null;

        /**
         * postSwap copies the colour buffer only while this is true. It starts true, and
         * renderToImage sets it true again when called without waiting.
         */
        boolean showRasterOnPostSwap = true;

        Thread t;

        /**
         * Number of render-loop iterations so far.
         */
        int count;

        public OffScreenCanvas3D(GraphicsConfiguration gconfig,
                boolean offscreenflag, float[] coords, int width, int height) {
            // The true flag makes this an off-screen canvas, which renders only into the buffer
            // set below.
            super(gconfig, offscreenflag);
            this.coords = coords;
            BufferedImage bImage = new BufferedImage(width, height,
                    BufferedImage.TYPE_INT_ARGB);
            ImageComponent2D buffer =
                    new ImageComponent2D(ImageComponent.FORMAT_RGBA, bImage);
            buffer.setCapability(ImageComponent.ALLOW_IMAGE_READ);
            // RGBA buffer of the requested size with read access, which Java3D requires before an
            // off-screen canvas can render.
            setOffScreenBuffer(buffer);
            count = 0;
            normalsShader = new ShaderAppearance();
            String vertexProgram = null, fragmentProgram = null;
            // Shader sources come from the same resource folder, resolved through CacheManager's
            // class. A read failure prints the trace and exits the JVM with status 1.
            try {
                vertexProgram = StringIO.readFully(
                        CacheManager.class.getResource(
                        "/resources/j3d/shaders/normals.vert"));
                fragmentProgram = StringIO.readFully(
                        CacheManager.class.getResource(
                        "/resources/j3d/shaders/normals.frag"));
            } catch (IOException ex) {
                ex.printStackTrace();
                System.exit(1);
            }
            Shader[] shaders = new Shader[2];
            shaders[0] = new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL,
                    Shader.SHADER_TYPE_VERTEX, vertexProgram);
            shaders[1] = new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL,
                    Shader.SHADER_TYPE_FRAGMENT, fragmentProgram);
            ShaderProgram shaderProgram = new GLSLShaderProgram();
            shaderProgram.setShaders(shaders);
            normalsShader.setShaderProgram(shaderProgram);
            depthShader = new ShaderAppearance();
            try {
                vertexProgram = StringIO.readFully(
                        CacheManager.class.getResource(
                        "/resources/j3d/shaders/depth.vert"));
                fragmentProgram = StringIO.readFully(
                        CacheManager.class.getResource(
                        "/resources/j3d/shaders/depth.frag"));
            } catch (IOException ex) {
                ex.printStackTrace();
                System.exit(1);
            }
            Shader[] depthShaders = new Shader[2];
            depthShaders[0] = new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL,
                    Shader.SHADER_TYPE_VERTEX, vertexProgram);
            depthShaders[1] = new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL,
                    Shader.SHADER_TYPE_FRAGMENT, fragmentProgram);
            ShaderProgram depthShaderProgram = new GLSLShaderProgram();
            depthShaderProgram.setShaders(depthShaders);
            depthShader.setShaderProgram(depthShaderProgram);
            // The thread is created here but started only by start(), after the views are built.
            t = new Thread(this);
        }

        public void start() {
            t.start();
        }

        public void stop() {
            t.stop();
        }

        /**
         * Renders one frame and waits for it, then sleeps 5 ms, forever; the loop has no exit of
         * its own.
         */
        public void run() {
            while (true) {
                count++;
                this.renderToImage(true);
                try {
                    Thread.sleep(5);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Recursively renders a node based on its children
        // If leaf node is shape, set transform and draw
        private void render(Group root, GraphicsContext3D gc) {
            // Depth-first over all children: groups are entered, Shape3D leaves are drawn, and
            // every other node type is skipped.
            Enumeration e = root.getAllChildren();
            while (e.hasMoreElements()) {
                Node node = (Node) e.nextElement();
                if (node instanceof Group) {
                    render((Group) node, gc);
                } else if (node instanceof Shape3D) {
                    Shape3D shape = (Shape3D) node;
                    // Immediate-mode drawing applies no scene-graph transforms, so each shape's
                    // world transform is read and set on the context. The shape must allow
                    // local-to-vworld reads.
                    Transform3D transform = new Transform3D();
                    shape.getLocalToVworld(transform);
                    gc.setModelTransform(transform);
                    // Draws only the geometry, using the appearance the caller set on the context.
                    gc.draw(shape.getGeometry());
                }
            }
        }

        /**
         * Renders one off-screen frame. If the on-screen canvas has changed size, the buffer, the
         * quad corners, the three textures and the three rasters are all rebuilt at the new size
         * first. With waitForRenderCompletion the call blocks until the frame is done.
         */
        public void renderToImage(boolean waitForRenderCompletion) {
            if (!waitForRenderCompletion) {
                showRasterOnPostSwap = true;
            }
            //Resize OffScreen Buffer if needed!!
            if (!this.getSize().equals(Renderer.this.getSize())) {
                // The size check compares AWT sizes. After a change, the off-screen screen copies
                // the on-screen pixel size, as in the constructor.
                this.setSize(Renderer.this.getSize());
                Screen3D sOff = this.getScreen3D();
                Screen3D sOn = Renderer.this.getScreen3D();
                sOff.setSize(sOn.getSize());
                BufferedImage bImage = new BufferedImage(getWidth(), getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                ImageComponent2D buffer =
                        new ImageComponent2D(ImageComponent.FORMAT_RGBA, bImage);
                buffer.setCapability(ImageComponent.ALLOW_IMAGE_READ);
                setOffScreenBuffer(buffer);
                // Recomputes the aspect ratio. Resizing to 1000 by 500 gives 0.5, so the quad
                // spans y from -0.5 to 0.5 while x stays -1 to 1.
                float ratio = (float) getHeight() / getWidth();
                float quadHalfWidth = 1.0f, quadHalfHeight = (quadHalfWidth * ratio);
                coords[0] = -quadHalfWidth;
                coords[1] = quadHalfHeight;
                coords[3] = -quadHalfWidth;
                coords[4] = -quadHalfHeight;
                coords[6] = quadHalfWidth;
                coords[7] = -quadHalfHeight;
                coords[9] = quadHalfWidth;
                coords[10] = quadHalfHeight;

                {
                    // New textures replace the old ones in each unit, since a texture's size is
                    // fixed when it is created.
                    BufferedImage im = new BufferedImage(getWidth(), getHeight(),
                            BufferedImage.TYPE_INT_ARGB);
                    ImageComponent2D imComp = new ImageComponent2D(ImageComponent.FORMAT_RGBA, im);
                    Texture2D tex = new Texture2D(Texture.BASE_LEVEL,
                            Texture.RGBA, getWidth(), getHeight());
                    tex.setImage(0, imComp);
                    tex.setCapability(Texture.ALLOW_IMAGE_WRITE);
                    quadApp.getTextureUnitState()[0].setTexture(tex);
                    BufferedImage normIm = new BufferedImage(getWidth(), getHeight(),
                            BufferedImage.TYPE_INT_ARGB);
                    ImageComponent2D normComp = new ImageComponent2D(ImageComponent.FORMAT_RGBA, normIm);
                    Texture2D normTex = new Texture2D(Texture.BASE_LEVEL,
                            Texture.RGBA, getWidth(), getHeight());
                    normTex.setCapability(Texture.ALLOW_IMAGE_WRITE);
                    normTex.setImage(0, normComp);
                    quadApp.getTextureUnitState(1).setTexture(normTex);
                    BufferedImage depthIm = new BufferedImage(getWidth(), getHeight(),
                            BufferedImage.TYPE_INT_ARGB);
                    ImageComponent2D depthComp = new ImageComponent2D(ImageComponent.FORMAT_RGBA, depthIm);
                    Texture2D depthTex = new Texture2D(Texture.BASE_LEVEL,
                            Texture.RGBA, getWidth(), getHeight());
                    depthTex.setCapability(Texture.ALLOW_IMAGE_WRITE);
                    depthTex.setImage(0, depthComp);
                    quadApp.getTextureUnitState(2).setTexture(depthTex);
                    // The rasters are rebuilt around the new images so later reads match the new
                    // size.
                    colorRaster = new Raster(new Point3f(), Raster.RASTER_COLOR, 0, 0, imComp.getWidth(), imComp.getHeight(), imComp, null);
                    normRaster = new Raster(new Point3f(), Raster.RASTER_COLOR, 0, 0, normComp.getWidth(), normComp.getHeight(), normComp, null);
                    depthRaster = new Raster(new Point3f(), Raster.RASTER_COLOR, 0, 0, depthComp.getWidth(), depthComp.getHeight(), depthComp, null);
                }
            }
            // Starts the off-screen render, during which preRender and postSwap run.
            renderOffScreenBuffer();
            if (waitForRenderCompletion) {
                waitForOffScreenRendering();
            }
        }

        /**
         * Before the retained-mode scene is drawn, renders two immediate-mode passes, normals then
         * depth, each into a cleared buffer, and copies each result into its quad texture. The
         * final clear leaves an empty buffer for the regular render.
         */
        public void preRender() {
            super.postRender();
            // Obtain the normal and depth buffers
            GraphicsContext3D gc = getGraphicsContext3D();
            {
                gc.clear();
                gc.setAppearance(normalsShader);
                render(objRoot, gc);
                // Reads the normals pass from the frame buffer into normRaster's image and puts
                // that image into texture unit 1.
                ImageComponent2D normalsComp = getRenderedImage(normRaster);
                quadApp.getTextureUnitState(1).getTexture().setImage(0, normalsComp);
            }
            {
                gc.clear();
                gc.setAppearance(depthShader);
                render(objRoot, gc);
                ImageComponent2D depthComp = getRenderedImage(depthRaster);
                quadApp.getTextureUnitState(2).getTexture().setImage(0, depthComp);
            }
            gc.clear();
        }

        /**
         * The colour buffer is complete only after the frame is swapped, so the copy into texture
         * unit 0 happens here.
         */
        public void postSwap() {
            if (showRasterOnPostSwap) {
                super.postSwap();
                drawOffScreenBuffer();
            }
        }

        void drawOffScreenBuffer() {
            GraphicsContext3D gc = getGraphicsContext3D();
            // Reads the finished colour frame into colorRaster and sets its image as texture unit
            // 0 of the quad.
            gc.readRaster(colorRaster);
            quadApp.getTextureUnitState(0).getTexture().setImage(0, colorRaster.getImage());
        }

        /**
         * Fills the raster's own image from the frame buffer and returns it. Repeated calls return
         * the same image object with new contents.
         */
        ImageComponent2D getRenderedImage(Raster r) {
            GraphicsContext3D gc = getGraphicsContext3D();
            gc.readRaster(r);
            return r.getImage();
        }
    }

    /**
     * Returns a snapshot array; listeners added later do not appear in it.
     */
    public ChangeListener[] getSelectionListeners() {
        return (ChangeListener[]) selectionChangeListeners.toArray(
                new ChangeListener[selectionChangeListeners.size()]);
    }

    /**
     * Vector.add does not check for duplicates, so adding a listener twice stores it twice.
     */
    public void addSelectionListener(ChangeListener l) {
        selectionChangeListeners.add(l);
    }

    /**
     * Removes one occurrence only.
     */
    public void removeSelectionListener(ChangeListener l) {
        selectionChangeListeners.remove(l);
    }

    public VUniverse getVirtualUniverse() {
        return this.universe3D;
    }

    /**
     * The sphere set by the latest createSceneGraph call on any Renderer.
     */
    public Bounds getGlobalBounds() {
        return globalBounds;
    }

    public BranchGroup getObjShapes() {
        return this.objShapes;
    }

    public RendererApplication getRendererApplication() {
        return renderApp;
    }

    /**
     * Flushes the Java2D overlay after each 3D frame; the true argument waits for the drawing to
     * complete.
     */
    public void postRender() {
        j3dg2d.flush(true);
    }


  /**
   * Builds patches with SphereFactory, wraps each face in a DynamicShape3D using the cached
   * appearance, and adds the group to the scene as a new dataset. If the factory constructor
   * throws, factory stays null, and the next call throws a NullPointerException that the outer
   * catch prints. renderApp must be a RenderFrame.
   */
  public void eliasCode() {
		try {
			GeometryFactory factory = null;
			try {
				factory = new SphereFactory(5.0, 0.0001, 0f, Math.PI / 3,
						-Math.PI / 2, Math.PI / 2, 5, 32, 32);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			factory.setUTiling(1);
			factory.setVTiling(1);

			ArrayList<Geometry> faces = factory.generateShape();
			BranchGroup geometry = new BranchGroup();

			for (Geometry face : faces) {
				// Each face gets its own shape. Permissions are set on the shape and its
				// appearance so later operations can read and change them.
				Shape3D shape = new DynamicShape3D(face, CacheManager
						.getAppearance());
				Java3DUtils.setStandardPermissions(shape);
				Java3DUtils.setStandardPermissions(shape.getAppearance());
				geometry.addChild(shape);
			}

			Java3DUtils.setStandardPermissions(geometry);

			RenderFrame fr = (RenderFrame) renderApp;

			// The dataset number comes from the frame's objectIndex, which is what searchTree
			// matches later.
			SceneFile newfile = new SceneFile(fr.objectIndex, "box", "box");
			geometry.setUserData(newfile);
			fr.addToScene(geometry);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
  
  //
  // Here is the code that handles the planar interface
  //
  
  // Find all the shape3D data
  class FindShape3DOp extends Java3DSceneGraphOperator {
	  /**
	   * Collects every node the operator visits. Under OP_SHAPE3D those are the Shape3D nodes,
	   * which is why the cast in execute holds.
	   */
	  ArrayList<Shape3D> shapeList = new ArrayList<Shape3D>();
	  @Override
	  public Object execute(Node node) {
		  if (satisfiesCriterion(node)) shapeList.add((Shape3D) node);
		  return null;
	  }

	  /**
	   * Accepts every node, so no shape is filtered out.
	   */
	  boolean satisfiesCriterion(Node node) {
		  return(true);
	  }
	  ArrayList<Shape3D> getList() {
		  return shapeList;
	  }
  }
  
  /**
   * Cuts every indexed-triangle surface under objRoot with the plane shape found there and adds
   * the resulting boundary curves as a new branch under objRoot. Returns without change when no
   * shapes.Plane exists. Each call adds another section branch.
   */
  public void computePlanarSection() {
	  FindShape3DOp findShape = new FindShape3DOp();
	  findShape.executeOnSubtree(objRoot, Java3DSceneGraphOperator.OP_SHAPE3D);
	  ArrayList<Shape3D> shapeList = findShape.getList();
	  Shape3D planeShape = null;
	  Vector4f planeEq = new Vector4f(0f, 0f, 1f, 0f); // The default plane
	  Plane plane = new Plane();
	  Transform3D planeTransform = new Transform3D();
	  // When several plane shapes exist, the last one visited wins, and planeTransform keeps that
	  // plane's world transform for the corners below.
	  for (Shape3D shape : shapeList) {
		  if (shape instanceof shapes.Plane) {
			  shape.getLocalToVworld(planeTransform);
			  planeTransform.transform(planeEq);
			  planeShape = shape;
		  }
	  }
	  // If there is no plane, just return
	  if (planeShape == null) return;
	  
	  // Removes the plane from the list so it is not cut against itself.
	  shapeList.remove(planeShape);
	  // The cutting plane goes through the inserted plane's first three corners, in world coordinates.
	  GeometryArray planeGeom = (GeometryArray) planeShape.getGeometry();
	  // The array is sized from the plane's vertex count and preallocated, since
	  // universalGetCoordinates fills existing points.
	  Point3d[] corners = new Point3d[planeGeom.getVertexCount()];
	  for (int i = 0; i < corners.length; i++) corners[i] = new Point3d();
	  Java3DGeometryUtils.universalGetCoordinates(corners, planeGeom);
	  for (Point3d corner : corners) planeTransform.transform(corner);
	  plane.v1 = new Vertex(corners[0].x, corners[0].y, corners[0].z);
	  plane.v2 = new Vertex(corners[1].x, corners[1].y, corners[1].z);
	  plane.v3 = new Vertex(corners[2].x, corners[2].y, corners[2].z);
	  BranchGroup section = new BranchGroup();
	  Java3DUtils.setStandardPermissions(section);
	  Transform3D shapeTransform = new Transform3D();
	  for (Shape3D shape : shapeList) {
		  // Only surfaces are cut: point sets and lines have no section.
		  if (!(shape.getGeometry() instanceof IndexedTriangleArray)) continue;
		  Solid solid = new Solid();
		  solid.addShape((IndexedGeometryArray) shape.getGeometry(), shape.getAppearance());
		  // Each solid is moved into world space so that it and the world-space plane share one
		  // frame.
		  shape.getLocalToVworld(shapeTransform);
		  solid.transform(shapeTransform);
		  // Only the boundary of the Boolean result is kept; its shapes become the section curves.
		  for (Shape3D curve : new BooleanModeller(solid, plane).getBoundary().getShapes())
			  section.addChild(curve);
	  }
	  objRoot.addChild(section);
  }
  
  /**
   * Removes every mouse and mouse-motion listener on this canvas, not only the ones added here,
   * then installs mia for both. Passing null leaves the canvas with none.
   */
  public void setMouseInputAdapter(MouseInputAdapter mia) {
    MouseListener mla[] = getMouseListeners();
    MouseMotionListener mmla[] = getMouseMotionListeners();
    for (int i = 0; i < mla.length; i++) removeMouseListener(mla[i]);
    for (int i = 0; i < mmla.length; i++) removeMouseMotionListener(mmla[i]);
    if (mia != null) {
      addMouseMotionListener(mia);
      addMouseListener(mia);
    }
  }
  
  /** Adds a new behavior to the scene graph */
  public void addBehavior(Behavior newBehavior) {
    // Detaching behaviorG first lets its children be edited without live-node capability checks.
    // The behaviour is wrapped in its own BranchGroup so removeAllBehaviors can later detach it
    // alone. behaviorG is then re-attached to the current objRoot.
    behaviorG.detach();
    BranchGroup newBehaviorBG = new BranchGroup();
    Java3DUtils.setStandardPermissions(newBehaviorBG);
    newBehaviorBG.addChild((Node) newBehavior);
    behaviorG.addChild(newBehaviorBG);
    objRoot.addChild(behaviorG);
  }
  
  /* Disables the behavior associated with newBehavior */
  public void disableBehavior(Behavior newBehavior) {
    setBehaviorState(newBehavior, false);
  }
  
  /* Enables the behavior associated with newBehavior */
  public void enableBehavior(Behavior newBehavior) {
    setBehaviorState(newBehavior, true);
  }
  
  /** Sets the state of the newBehavior to enable or disabled */
  public void setBehaviorState(Behavior newBehavior, boolean enable) {
    // Enables or disables every behaviour that matches newBehavior, working on behaviorG while it
    // is detached. Every child of behaviorG must be a BranchGroup holding only Behavior nodes,
    // which addBehavior ensures.
    behaviorG.detach();
    Enumeration behaviorBGs = behaviorG.getAllChildren();
    
    while (behaviorBGs.hasMoreElements()) {
      BranchGroup behaveBG = (BranchGroup) behaviorBGs.nextElement();
      Enumeration behaviors = behaveBG.getAllChildren();
      while (behaviors.hasMoreElements()) {
        Behavior b =  (Behavior) behaviors.nextElement();
        // Matches when newBehavior is an instance of b's class. With B extending A, passing a B
        // matches stored A and B behaviours, while passing an A does not match a stored B.
        if (b.getClass().isInstance(newBehavior)) {
          System.out.println("setEnable() for class " + b.getClass().toString() +
                             " to " + enable);
          b.setEnable(enable);
        }
      }
    }
    objRoot.addChild(behaviorG);
  }
  
  /** Removes all behaviors from the scene graph that match className */
  public void removeAllBehaviors(String classname) {
    // Removes every behaviour whose class text contains classname by detaching and emptying its
    // wrapper BranchGroup, then re-attaches behaviorG.
    behaviorG.detach();
    Enumeration behaviorBGs = behaviorG.getAllChildren();
    
    while (behaviorBGs.hasMoreElements()) {
      BranchGroup behaveBG = (BranchGroup) behaviorBGs.nextElement();
      Enumeration behaviors = behaveBG.getAllChildren();
      while (behaviors.hasMoreElements()) {
        Behavior b =  (Behavior) behaviors.nextElement();
        // Class.toString yields text such as class sculpt.Sculptor, so a classname of Sculptor or
        // of sculpt matches it.
        if (b.getClass().toString().indexOf(classname) >= 0) {
          behaveBG.detach();
          behaveBG.removeAllChildren();
        }
      }
    }
    objRoot.addChild(behaviorG);
  }
  
  /**
   * Stops the first Sculptor found depth-first among the behaviours; does nothing if none exists.
   */
  public void stopSculptor() {
    // Search through our behaviors
    Sculptor sculptor = searchForSculptor(behaviorG);
    if (sculptor != null) sculptor.stop();
  }
  
  /** Searches through the descendants to find a Sculptor */
  public Sculptor searchForSculptor(Node node) {
    // Depth-first search returning the first Sculptor. A group that refuses child reads yields
    // null, and the caller then moves on to its next sibling.
    if (node instanceof Sculptor) return (Sculptor) node;
    if (node instanceof Group) {
      Enumeration children;
      try {
        children = ((Group) node).getAllChildren();
      }
      catch (CapabilityNotSetException e) {
        System.out.println("A group in the behavior BG will not show us its children.");
        return null;
      }
      while (children.hasMoreElements()) {
        Sculptor found = searchForSculptor((Node) children.nextElement());
        if (found != null) return found;
      }
    }
    return null;
  }
  
  public void insertPlanarInterface() {
    // Adds a green ColorPlane under a fresh TransformGroup and BranchGroup to objTrans.
    // divideDataset reads the plane through interfaceGroup, so it only sees the plane from the
    // latest call.
    interfaceGroup = new BranchGroup();
    interfaceTrans = new TransformGroup();
    Java3DUtils.setStandardPermissions(interfaceGroup);
    // Transform read/write lets the plane be moved after it goes live; the child capabilities let
    // its contents be read and extended.
    interfaceTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    interfaceTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    interfaceTrans.setCapability(Node.ENABLE_PICK_REPORTING);
    interfaceTrans.setCapability(Group.ALLOW_CHILDREN_READ);
    interfaceTrans.setCapability(Group.ALLOW_CHILDREN_WRITE);
    interfaceTrans.setCapability(Group.ALLOW_CHILDREN_EXTEND);
    
    Color3f color = new Color3f(0f, 1f, 0f);
    Shape3D plane= new ColorPlane(0.6, color);
    Java3DUtils.setStandardPermissions(plane);
    Geometry geom = plane.getGeometry();
    // Geometry capabilities are set before the plane goes live: intersection for picking, plus the
    // format, count and coordinate reads that divideDataset needs to compute the plane.
    geom.setCapability(Geometry.ALLOW_INTERSECT);
    geom.setCapability(GeometryArray.ALLOW_FORMAT_READ);
    geom.setCapability(GeometryArray.ALLOW_COUNT_READ);
    geom.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
    geom.setCapability(GeometryArray.ALLOW_NORMAL_READ);
    geom.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
    plane.setGeometry(geom);
    interfaceTrans.addChild(plane);
    interfaceGroup.addChild(interfaceTrans);
    // Each call builds a fresh interfaceTrans, so a second call attaches a new interface rather than
    // reparenting a live node.
    objTrans.addChild(interfaceGroup);
  }

  // 
  // Scene graph creation related code
  //
  
  /**
   * Create the branch group from which the scene will be hanging
   */
  public final BranchGroup createSceneGraph() {
    // showGrid is fixed false, so the grid block below does not run.
    boolean showGrid = false;
    
    // A new root each call, so objRoot always names the latest graph built.
    objRoot = new BranchGroup();
    objRoot.setUserData("objRoot");
    
    Java3DUtils.setStandardPermissions(objRoot);
    
    // Create a grid to keep the object from flying into infinity and to provide
    // an easy to perceive coordinate system
    if (showGrid) {
      // Grid layout: 1000 vertices give 250 passes of 4 vertices, or 2 lines each. size = 10 ×
      // 1000 / 4 = 2500, and l runs from -1250 to 1240 in steps of 10. Each pass adds a line along
      // x at z = l and one along z at x = l, both spanning -2500 to 2500.
      int points = 1000;
      LineArray landGeom = new LineArray(points, LineArray.COORDINATES | LineArray.COLOR_3);
      float stepsize = 10;
      float y = -0f;
      float size = stepsize * (points)/4.0f;
      float l = -size/2.0f;
      int c;
      
      for (c = 0; c < points; c+=4) {
        landGeom.setCoordinate(c+0, new Point3f(-size, y, l));
        landGeom.setCoordinate(c+1, new Point3f(size, y, l));
        landGeom.setCoordinate(c+2, new Point3f(l, y, -size));
        landGeom.setCoordinate(c+3, new Point3f(l, y, size));
        l = l + stepsize;
      }
      Color3f c3f = new Color3f(Color.DARK_GRAY);
      for (c = 0; c < points; c++) landGeom.setColor(c, c3f);
      DynamicShape3D landscape = new DynamicShape3D(landGeom);
      objRoot.addChild(landscape);
    }
    
    // objTrans is a field created with the Renderer; its permissions are set here, before it is
    // added under objShapes.
    Java3DUtils.setStandardPermissions(objTrans);
    
    objScale = new TransformGroup();
    objScale.setUserData("objScaling");
    
    Java3DUtils.setStandardPermissions(objScale);
    // Identity transform with scale 1.0.
    Transform3D t3d = new Transform3D();
    t3d.setScale(1.0D);
    objScale.setTransform(t3d);
    objScale.setCapability((Group.ALLOW_CHILDREN_READ));
    
    Point3d center = new Point3d(0f, 0f, 0f);
    // Radius 1,000,000 around the origin; the background is active while the view lies inside this
    // sphere.
    globalBounds = new BoundingSphere(center, 1000000);
    
    objShapes = new BranchGroup();
    objShapes.setUserData("objShapes");
    Java3DUtils.setStandardPermissions(objShapes);
    
    // Resulting chain: objRoot → objScale → objShapes → objTrans, with behaviorG and the
    // background as further children of objRoot.
    objRoot.addChild(objScale);
    objScale.addChild(objShapes);
    objShapes.addChild(objTrans);
    
    Java3DUtils.setStandardPermissions(behaviorG);
    objRoot.addChild(behaviorG);
    
    // Colour read/write let the background colour be changed after the scene is live.
    bgNode.setCapability(Background.ALLOW_COLOR_READ);
    bgNode.setCapability(Background.ALLOW_COLOR_WRITE);
    bgNode.setApplicationBounds(globalBounds);
    bgNode.setUserData("BackGround Node");
    objRoot.addChild(bgNode);
    
    return objRoot;
  }
  
  //
  // Scene graph query functions
  //
  
  public SceneFile getSceneFile(int setnum) {
    // setnum must name an existing dataset, because searchTree returns null otherwise and the
    // overload below dereferences the result.
    BranchGroup branchParent = searchTree( setnum );
    return getSceneFile(branchParent);
  }
  
  public SceneFile getSceneFile(BranchGroup branchParent) {
    // Returns the SceneFile stored as user data, or null when the group carries anything else.
    SceneFile sceneFile = null;
    Object userObj = branchParent.getUserData();
    if (userObj instanceof SceneFile)
      sceneFile = (SceneFile) branchParent.getUserData();
    return sceneFile;
  }
  
  public String getDirectory(int setnum) {
    // Null when the dataset has no SceneFile or its file number differs from setnum.
    String dir = null;
    SceneFile sceneFile = getSceneFile(setnum);
    if (sceneFile != null && setnum == sceneFile.getFileNum())
      dir =  sceneFile.getDirectory();
    return dir;
  }
  
  public String getFilename(int setnum) {
    String filename = null;
    SceneFile sceneFile = getSceneFile(setnum);
    if (sceneFile != null && setnum == sceneFile.getFileNum())
      filename =  sceneFile.getFilename();
    return filename;
  }
  
  public int getNumPolygons(int setnum) {
    // setnum must name an existing dataset; the lookup returns null otherwise.
    BranchGroup branchParent = searchTree( setnum );
    return getNumPolygons(branchParent);
  }
  
  public static int getNumPolygons(BranchGroup branchParent) {
    // Counts primitives from vertex or index counts: a TriangleArray with 30 vertices gives 10,
    // and an IndexedQuadArray with 40 indices gives 10. Points, lines and strip arrays add 0.
    // Every shape's geometry must be a GeometryArray.
    Shape3D shape;
    int totalpolygons = 0;
    GeometryArray geom;
    
    // Check each shape in the branch group
    Vector shapeVector = saveGroup( branchParent );
    for(int i=0; i<shapeVector.size(); i++){
      shape = (Shape3D) shapeVector.elementAt(i);
      geom = (GeometryArray) shape.getGeometry();
      if (geom instanceof TriangleArray)
        totalpolygons += geom.getVertexCount()/3;
      else if (geom instanceof IndexedTriangleArray)
        totalpolygons += ((IndexedGeometryArray)geom).getIndexCount()/3;
      else if (geom instanceof QuadArray)
        totalpolygons += geom.getVertexCount()/4;
      else if (geom instanceof IndexedQuadArray)
        totalpolygons += ((IndexedGeometryArray)geom).getIndexCount()/4;
    }
    return totalpolygons;
  }
  
  public int getNumPoints(int setnum) {
    BranchGroup branchParent = searchTree( setnum );
    return getNumPoints(branchParent);
  }
  
  public static int getNumPoints(BranchGroup branchParent) {
    // Sums vertex counts. For indexed geometry that is the number of stored vertices, not indices,
    // so an IndexedTriangleArray with 4 vertices and 6 indices adds 4.
    Shape3D shape;
    String classname;
    int totalpoints = 0;
    GeometryArray geom;
    
    // Check each shape in the branch group
    Vector shapeVector = saveGroup( branchParent );
    for(int i=0; i<shapeVector.size(); i++){
      shape = (Shape3D) shapeVector.elementAt(i);
      geom = (GeometryArray) shape.getGeometry();
      classname = new String(geom.getClass().toString());
      totalpoints += geom.getVertexCount();
    }
    return totalpoints;
  }
  
  public void setViewingTransform(int setnum) {
    // Frames one dataset with distance scale 2.0, twice the distance that setCameraView(int[])
    // uses.
    setViewingTransform(searchTree(setnum), 2.0);
  }
  
  public void setViewingTransform(BranchGroup bg, double viewDistanceScale) {
    BranchGroup[] bgs = new BranchGroup[1];
    bgs[0] = bg;
    setCameraView( bgs, viewDistanceScale );
  }
  
  public Point3d getDataMidpointXYZ(BranchGroup bg) {
    // Midpoint of the local bounding box, not the centroid: max (4,2,0) and min (0,0,-2) give
    // (2,1,-1).
    Point3d MaxXYZ, MinXYZ;
    Point3d datacenter;
    
    MaxXYZ = getMaxXYZ(bg);
    MinXYZ = getMinXYZ(bg);
    datacenter = new Point3d();
    datacenter.x = (MaxXYZ.x + MinXYZ.x) / 2.0;
    datacenter.y = (MaxXYZ.y + MinXYZ.y) / 2.0;
    datacenter.z = (MaxXYZ.z + MinXYZ.z) / 2.0;
    return datacenter;
  }
  
  public Point3d getDataMidpointXYZ(int setnum) {
    BranchGroup bg;
    bg = searchTree( setnum );
    return getDataMidpointXYZ(bg);
  }

  public static Point3d getDataCenterXYZ(BranchGroup branchParent) {
    return getDataCenterXYZ(branchParent, null);
  }

  public static Point3d getDataCenterXYZ(BranchGroup branchParent, Transform3D xform) {
    // Average of every vertex of every GeometryArray in the group, each stored vertex counted
    // once, optionally after xform. Points (0,0,0) and (2,4,6) give (1,2,3). Returns null for a
    // group with no shapes.
    Shape3D shape;
    Geometry geom;
    Point3d[] coordinates = null;
    int totalpoints = 0;
    
    Vector shapeVector = saveGroup( branchParent );
    if (shapeVector.size() == 0) return null;
    Point3d datacenter = new Point3d( (double) 0, (double) 0, (double) 0 );
    
    for (int i=0; i<shapeVector.size(); i++) {
      // Check each shape in the branch group
      shape = (Shape3D) shapeVector.elementAt(i);
      for (int geomIdx = 0; geomIdx < shape.numGeometries(); geomIdx ++){
        
        geom = shape.getGeometry(geomIdx);
        // Geometry that is not a GeometryArray is skipped. If none is found, totalpoints stays 0
        // and the divisions give NaN.
        if (geom instanceof GeometryArray) {
          
          GeometryArray geomArr = (GeometryArray)geom;
          coordinates	= new Point3d[ geomArr.getVertexCount() ];
          
          for (int j=0; j<geomArr.getVertexCount(); j++) coordinates[j] = new Point3d();
          Java3DGeometryUtils.universalGetCoordinates(coordinates, geomArr);
          for (int j=0; j<geomArr.getVertexCount(); j++) {
            // xform moves each vertex before it is summed, so the centre is expressed in xform's
            // frame.
            if (xform != null) xform.transform(coordinates[j]);
            datacenter.x += coordinates[j].x; // Add up all of the coordinates
            datacenter.y += coordinates[j].y;
            datacenter.z += coordinates[j].z;
          }
          totalpoints += geomArr.getVertexCount();
        }
      }
    }
    datacenter.x /= totalpoints;
    datacenter.y /= totalpoints;
    datacenter.z /= totalpoints;
    return datacenter;
  }
  
  public double getViewingNormalizationFactor(int setnum) {
    BranchGroup bg;
    bg = searchTree( setnum );
    return getViewingNormalizationFactor(bg);
  }
  
  public double getViewingNormalizationFactor(BranchGroup bg) {
    // Reciprocal of the largest local extent: extents 4, 2 and 1 give 0.25. A largest extent that
    // is not positive gives 1. An empty group, with max at -infinity and min at +infinity, has
    // extents of -infinity and also ends with 1.
    double normf = 0.5d;
    Point3d MaxXYZ, MinXYZ, length;
    
    MaxXYZ = getMaxXYZ( bg );
    MinXYZ = getMinXYZ( bg );
    length = new Point3d();
    length.x = MaxXYZ.x - MinXYZ.x;
    length.y = MaxXYZ.y - MinXYZ.y;
    length.z = MaxXYZ.z - MinXYZ.z;
    if (length.x > length.y) normf = length.x;
    else normf = length.y;
    if (length.z > normf) normf = length.z;
    if (normf > 0)
      normf = 1d/normf;
    else
      // Set to 1 as fail safe
      normf = 1.0;
    return normf;
  }
  
  
  /* If the largest x, y, or z point deviates too far from the standard deviation
   * for the data points, we omit it from the max and min point so that we can
   * zoom in on bunched up data. This also has the side effect of limiting the
   * top and bottom views of a shape unless enough of the top is user-visible.
   * This applies to both the minimum and maximum since we all in all of xyz.
   */
  public static Point3d getMaxXYZFilterNoise(BranchGroup branchParent) {
	  // Delegates to getMaxXYZ with transform false, which takes the plain maximum without the
	  // distance filter.
	  return getMaxXYZ(branchParent, false);
  }

  /**
   * Per shape, measures each vertex's distance to the group's centroid and keeps only vertices
   * strictly inside mean ± one standard deviation before taking the maximum. With mean 2 and
   * deviation 0.8, distances 1 and 3 are dropped and 2 is kept. An empty group returns -infinity
   * in all three coordinates.
   */
  public static Point3d getMaxXYZFilterNoise(BranchGroup branchParent, boolean transform) {
    Shape3D shape;
    Geometry geom;
    Vector shapeVector;
    Point3d[] coordinates = null;
    Point3d MaxXYZ;
    
    shapeVector = saveGroup( branchParent );
    MaxXYZ = new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    Point3d MaxXYZ_new = null;
    // Check each shape in the branch group
    for(int i=0; i<shapeVector.size(); i++){
      shape = (Shape3D) shapeVector.elementAt(i);
      
      geom = (Geometry)((GeometryArray) shape.getGeometry());
      coordinates	= new Point3d[ ((GeometryArray) geom).getVertexCount() ];
      for (int j=0; j<((GeometryArray)geom).getVertexCount(); j++) coordinates[j] = new Point3d();
      Java3DGeometryUtils.universalGetCoordinates(coordinates, (GeometryArray)geom);
      // Record the distance to center
      double[] disTocenter = new double[coordinates.length];
      ArrayList<Point3d> ptInStd;
      // Centroid of the whole group in local coordinates, recomputed for every shape.
      Point3d datacenter = Renderer.getDataCenterXYZ(branchParent);
      for (int j = 0; j < coordinates.length; j++){
    	  disTocenter[j] = coordinates[j].distance(datacenter);
      }
      double mean = ColorMapUtils.computeMean(disTocenter);
      double std = ColorMapUtils.computeStdDeviation(disTocenter, mean);
      // Record all points that are within the group
      ptInStd = new ArrayList<Point3d>();
      for (int j = 0; j < coordinates.length; j++){
    	  if (disTocenter[j] < (mean + std) && disTocenter[j] > (mean - std)){
    		  ptInStd.add(coordinates[j]);
    	  }
      }
      Point3d[] coordinates_new = new Point3d[ptInStd.size()];
      ptInStd.toArray(coordinates_new);
      // Filtering happens in local coordinates. Only the surviving points are moved to world
      // space, using the group's local-to-vworld transform.
      if (transform){
          Transform3D objTransform = new Transform3D();
    	  branchParent.getLocalToVworld(objTransform);
    	  for (int j = 0; j < coordinates_new.length; j++){
    		  objTransform.transform(coordinates_new[j]);
    	  }
          
      }
      MaxXYZ_new = Java3DUtils.getMaxXYZ(coordinates_new);
      if (MaxXYZ_new.x > MaxXYZ.x) {
        MaxXYZ.x = MaxXYZ_new.x;
      }
      if (MaxXYZ_new.y > MaxXYZ.y) {
        MaxXYZ.y = MaxXYZ_new.y;
      }
      if (MaxXYZ_new.z > MaxXYZ.z) {
        MaxXYZ.z = MaxXYZ_new.z;
      }
    }
    return MaxXYZ;
  }
  
  public static Point3d getMinXYZFilterNoise(BranchGroup branchParent) {
	  return getMinXYZ(branchParent, false);
  }
  
  /**
   * When writeJPEG_ is set, reads each swapped frame from the frame buffer and writes it as a PNG
   * in the working directory, named from postSwapCount_. The debug flag is fixed false, so the
   * memory dumps do not run.
   */
  @Override
  public void postSwap()
  {
    boolean debug = false;
    if (debug)
      Sculptor.dumpMemoryInfo("Renderer:BEGIN:", 0);
    if (writeJPEG_)
    {
      if (debug)
        System.out.println("Writing JPEG");
      
      // The raster wraps an RGB image the size of the canvas, and readRaster fills it from the
      // current frame.
      GraphicsContext3D ctx = this.getGraphicsContext3D();
      Dimension  imageSize = this.getSize();
      
      // Java3D raster
      Raster ras = new Raster(new Point3f(-1.0f,-1.0f,-1.0f),
                              Raster.RASTER_COLOR,
                              0,0,
                              imageSize.width,
                              imageSize.height,
                              new ImageComponent2D(ImageComponent.FORMAT_RGB,
                                                   new BufferedImage( imageSize.width,
                                                                     imageSize.height,
                                                                     BufferedImage.TYPE_INT_RGB)),
                              null);
      
      // Read raster from framebuffer
      ctx.readRaster(ras);
      
      // Copy to buffered image using Java2D
      BufferedImage img = ras.getImage().getImage();
      
      // Write PNG
      try {
        // Pads the counter to five digits: 42 gives Capture00042.png and 12345 gives
        // Capture12345.png, while 100000 has six digits and no padding.
        String fname = new String("Capture");
        
        if (postSwapCount_ < 10000) fname = fname + "0";
        if (postSwapCount_  < 1000) fname = fname + "0";
        if (postSwapCount_   < 100) fname = fname + "0";
        if (postSwapCount_    < 10) fname = fname + "0";
        
        FileOutputStream out = new FileOutputStream(fname + postSwapCount_ + ".png");
        
        ImageIO.write(img,"png", out);
        
        out.close();
      } catch ( IOException e ) {
        System.out.println("I/O exception!");
      }
      // Increments after a failed write too, so a failure leaves a gap in the numbering.
      postSwapCount_++;
    }
    if (debug)
      Sculptor.dumpMemoryInfo("Renderer:END:", 0);
  }
  

    /**
     * Returns the minimum x,y and z values for the surface being displayed, filtering out any noise using stds
     *
     * @param branchParent BranchGroup being operated on
     * @param transform if true, the local to world transform will be taken into account in computing the min
     * @return a Point3d containing the min x, y, and z values
     */
    public static Point3d getMinXYZFilterNoise(BranchGroup branchParent, boolean transform) {
        // group shapes
        Vector shapeVector = saveGroup(branchParent);
        // Mirror of getMaxXYZFilterNoise, using minima and +infinity starting values; an empty
        // group returns +infinity in all three coordinates.
        Point3d MinXYZ = new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        Point3d MinXYZ_new = null;
        Point3d[] coordinates = null;
        GeometryArray geom;

        for (int i = 0; i < shapeVector.size(); i++) {
            geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();

            coordinates = new Point3d[geom.getVertexCount()];
            for (int j = 0; j < geom.getVertexCount(); j++) {
                coordinates[j] = new Point3d();
            }
            Java3DGeometryUtils.universalGetCoordinates(coordinates, geom);
            double[] disTocenter = new double[coordinates.length];
            // Centroid of the whole group, recomputed per shape. Vertices strictly within one
            // standard deviation of the mean distance survive.
            Point3d datacenter = getDataCenterXYZ(branchParent);
            for (int j = 0; j < coordinates.length; j++) {
                disTocenter[j] = coordinates[j].distance(datacenter);
            }
            double mean = ColorMapUtils.computeMean(disTocenter);
            double std = ColorMapUtils.computeStdDeviation(disTocenter, mean);
            // filter out the ones out of std range
            ArrayList ptInStd = new ArrayList();
            for (int j = 0; j < coordinates.length; j++) {
                if (disTocenter[j] < mean + std && disTocenter[j] > mean - std) {
                    ptInStd.add(coordinates[j]);
                }
            }
            Point3d[] coordinates_new = new Point3d[ptInStd.size()];
            ptInStd.toArray(coordinates_new);
            // Only the kept points are transformed, so the filter works on local distances.
            if (transform) {
                Transform3D objTransform = new Transform3D();
                branchParent.getLocalToVworld(objTransform);
                for (int j = 0; j < coordinates_new.length; j++) {
                    objTransform.transform(coordinates_new[j]);
                }
            }
            MinXYZ_new = Java3DUtils.getMinXYZ(coordinates_new);
            if (MinXYZ_new.x < MinXYZ.x) {
                MinXYZ.x = MinXYZ_new.x;
            }
            if (MinXYZ_new.y < MinXYZ.y) {
                MinXYZ.y = MinXYZ_new.y;
            }
            if (MinXYZ_new.z < MinXYZ.z) {
                MinXYZ.z = MinXYZ_new.z;
            }
        }
        return MinXYZ;
    }

    /**
     * Returns the maximum x,y and z values for the surface being displayed
     *
     * @param branchParent BranchGroup being operated on
     * @return a Point3d containing the max x, y, and z values
     */
    public static Point3d getMaxXYZ(BranchGroup branchParent) {
        return getMaxXYZ(branchParent, false);
    }

    /**
     * Returns the maximum x,y and z values for the surface being displayed
     *
     * @param branchParent BranchGroup being operated on
     * @param transform if true, the local to world transform will be taken into account in computing the max
     * @return a Point3d containing the max x, y, and z values
     */
    public static Point3d getMaxXYZ(BranchGroup branchParent, boolean transform) {
        //group shapes
        Vector shapeVector = saveGroup(branchParent);
        // Starts at -infinity, so an empty group, or one with no GeometryArray, returns -infinity
        // in each coordinate.
        Point3d MaxXYZ = new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        Point3d MaxXYZ_new = null;
        Point3d[] coordinates = null;
        GeometryArray geomArray;
        Geometry geom;

        for (int i = 0; i < shapeVector.size(); i++) {
            geom = ((Shape3D) shapeVector.elementAt(i)).getGeometry();
            if (geom instanceof GeometryArray) {
                geomArray = (GeometryArray) geom;
                coordinates = new Point3d[geomArray.getVertexCount()];
                for (int j = 0; j < geomArray.getVertexCount(); j++) {
                    coordinates[j] = new Point3d();
                }
                Java3DGeometryUtils.universalGetCoordinates(coordinates, geomArray);
                // Applies the group's own local-to-vworld transform to every shape, so transforms
                // between the group and a shape are not included. The group must be live and allow
                // that read.
                if (transform) {
                    Transform3D objTransform = new Transform3D();
                    branchParent.getLocalToVworld(objTransform);
                    for (int j = 0; j < geomArray.getVertexCount(); j++) {
                        objTransform.transform(coordinates[j]);
                    }
                }
                MaxXYZ_new = Java3DUtils.getMaxXYZ(coordinates);
                if (MaxXYZ_new.x > MaxXYZ.x) {
                    MaxXYZ.x = MaxXYZ_new.x;
                }
                if (MaxXYZ_new.y > MaxXYZ.y) {
                    MaxXYZ.y = MaxXYZ_new.y;
                }
                if (MaxXYZ_new.z > MaxXYZ.z) {
                    MaxXYZ.z = MaxXYZ_new.z;
                }
            }
        }
        return MaxXYZ;
    }

    /**
     * Returns the minimum x,y and z values for the surface being displayed
     *
     * @param branchParent BranchGroup being operated on
     * @return a Point3d containing the min x, y, and z values
     */
    public static Point3d getMinXYZ(BranchGroup branchParent) {
        return getMinXYZ(branchParent, false);
    }

    /**
     * Returns the minimum x,y and z values for the surface being displayed
     *
     * @param branchParent BranchGroup being operated on
     * @param transform if true, the local to world transform will be taken into account in computing the min
     * @return a Point3d containing the min x, y, and z values
     */
    public static Point3d getMinXYZ(BranchGroup branchParent, boolean transform) {
        // group shapes
        Vector shapeVector = saveGroup(branchParent);
        // Starts at +infinity, so an empty group returns +infinity in each coordinate. With
        // transform set, the group's local-to-vworld transform applies to every shape.
        Point3d MinXYZ = new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        Point3d MinXYZ_new = null;
        Point3d[] coordinates = null;
        GeometryArray geomArr;
        Geometry geom;

        for (int i = 0; i < shapeVector.size(); i++) {
            geom = ((Shape3D) shapeVector.elementAt(i)).getGeometry();
            if (geom instanceof GeometryArray) {
                geomArr = (GeometryArray) geom;
                coordinates = new Point3d[geomArr.getVertexCount()];
                for (int j = 0; j < geomArr.getVertexCount(); j++) {
                    coordinates[j] = new Point3d();
                }
                Java3DGeometryUtils.universalGetCoordinates(coordinates, geomArr);
                if (transform) {
                    Transform3D objTransform = new Transform3D();
                    branchParent.getLocalToVworld(objTransform);
                    for (int j = 0; j < geomArr.getVertexCount(); j++) {
                        objTransform.transform(coordinates[j]);
                    }
                }
                MinXYZ_new = Java3DUtils.getMinXYZ(coordinates);
                if (MinXYZ_new.x < MinXYZ.x) {
                    MinXYZ.x = MinXYZ_new.x;
                }
                if (MinXYZ_new.y < MinXYZ.y) {
                    MinXYZ.y = MinXYZ_new.y;
                }
                if (MinXYZ_new.z < MinXYZ.z) {
                    MinXYZ.z = MinXYZ_new.z;
                }
            }
        }
        return MinXYZ;
    }

    public void removeDataCenterXYZ(int setnum) {
        // Recentres the dataset and then refits the camera to it.
        BranchGroup branchParent = searchTree(setnum);
        removeDataCenterXYZ(branchParent);
        setViewingTransform(setnum);
    }

    /**
     * Shifts every shape's coordinates so that the data center lies at the origin.
     *
     * @param branchParent BranchGroup being operated on
     */
    public void removeDataCenterXYZ(BranchGroup branchParent) {
        // The centroid is taken once, before any vertex moves: with centroid (1,2,3), vertex
        // (2,2,2) becomes (1,0,-1).
        Point3d[] coordinates = null;
        Vector shapeVector = saveGroup(branchParent);
        Point3d datacenter = getDataCenterXYZ(branchParent);
        // The parent is saved first because a detached group has no parent to return.
        Group spinTg = ((Group) branchParent.getParent());

        for (int i = 0; i < shapeVector.size(); i++) {
            GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
            Point3d pt = new Point3d();
            // Capability bits are enforced only on live or compiled nodes, so the geometry can be
            // rewritten freely while the group is detached. It is re-attached at the end of the
            // same iteration.
            branchParent.detach();
            coordinates = new Point3d[geom.getVertexCount()];
            for (int j = 0; j < geom.getVertexCount(); j++) {
                coordinates[j] = new Point3d();
            }

            Java3DGeometryUtils.universalGetCoordinates(coordinates, geom);
            for (int j = 0; j < geom.getVertexCount(); j++) {
                coordinates[j].sub(datacenter);
            }
            Java3DGeometryUtils.universalSetCoordinates(coordinates, geom);
            ((Shape3D) shapeVector.elementAt(i)).setGeometry(geom);
            spinTg.addChild(branchParent);
        }
    }

    public void flipCoordinates(int setnum, boolean Xflag, boolean Yflag, boolean Zflag) {
        // setnum must name an existing dataset.
        BranchGroup branchParent = searchTree(setnum);
        flipCoordinates(branchParent, Xflag, Yflag, Zflag);
    }

    /**
     * Mirrors every shape's coordinates along each axis whose flag is set.
     *
     * @param branchParent BranchGroup being operated on
     * @param Xflag negate x coordinates
     * @param Yflag negate y coordinates
     * @param Zflag negate z coordinates
     */
    public void flipCoordinates(BranchGroup branchParent, boolean Xflag, boolean Yflag, boolean Zflag) {
        Point3d[] coordinates = null;
        // Negation happens in local coordinates, mirroring about the local origin: (1,2,3) with X
        // and Z set becomes (-1,2,-3). Normals are left as they were. The group's parent must be a
        // TransformGroup.
        Vector shapeVector = saveGroup(branchParent);
        Point3d datacenter = getDataCenterXYZ(branchParent);
        TransformGroup spinTg = ((TransformGroup) branchParent.getParent());

        for (int i = 0; i < shapeVector.size(); i++) {
            GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
            Point3d pt = new Point3d();
            branchParent.detach();
            coordinates = new Point3d[geom.getVertexCount()];
            for (int j = 0; j < geom.getVertexCount(); j++) {
                coordinates[j] = new Point3d();
            }

            Java3DGeometryUtils.universalGetCoordinates(coordinates, geom);
            for (int j = 0; j < geom.getVertexCount(); j++) {
                if (Xflag) {
                    coordinates[j].x *= -1;
                }
                if (Yflag) {
                    coordinates[j].y *= -1;
                }
                if (Zflag) {
                    coordinates[j].z *= -1;
                }
            }
            Java3DGeometryUtils.universalSetCoordinates(coordinates, geom);
            ((Shape3D) shapeVector.elementAt(i)).setGeometry(geom);
            spinTg.addChild(branchParent);
        }
    }

    public void flipNormals(int dataset) {
        // Single-dataset form of the array version below.
        flipNormals(new int[]{dataset});
    }

    public void flipNormals(int[] datasets) {
        BranchGroup[] bgs = new BranchGroup[datasets.length];
        for (int k = 0; k < datasets.length; k++) {
            BranchGroup branchParent = searchTree(datasets[k]);
            bgs[k] = branchParent;
        }
        flipNormals(bgs);
    }

    public void flipNormals(BranchGroup[] bgs) {
        // FlipNormalsOp visits every Shape3D in the given groups.
        FlipNormalsOp normalsOp = new FlipNormalsOp();
        normalsOp.executeOnSubtrees(bgs, Java3DSceneGraphOperator.OP_SHAPE3D);
    }

    /**
     * Negates the normals of each visited Shape3D and reverses the winding order of indexed geometry.
     */
    class FlipNormalsOp extends Java3DSceneGraphOperator {

        ArrayList<Appearance> iteratedApp = new ArrayList<Appearance>();

        @Override
        public Object execute(Node node) {

            // Only geometry with ALLOW_NORMAL_WRITE is changed; other shapes get a console
            // message. Coordinates are never touched, only normals and index order.
            if (node instanceof Shape3D) {

                Shape3D newshape = (Shape3D) node;
                GeometryArray geom = (GeometryArray) newshape.getGeometry();

                if (geom.getCapability(GeometryArray.ALLOW_NORMAL_WRITE)) {
                    Vector3f[] curNormals = new Vector3f[geom.getVertexCount()];
                    for (int j = 0; j < geom.getVertexCount(); j++) {
                        curNormals[j] = new Vector3f();
                    }

                    Java3DGeometryUtils.universalGetCoordinates((Point3f[]) null, curNormals, geom);
                    for (int j = 0; j < geom.getVertexCount(); j++) {
                        if (j == 0) {
                            System.out.println(curNormals[j]);
                        }
                        curNormals[j].x *= -1;
                        curNormals[j].y *= -1;
                        curNormals[j].z *= -1;
                    }
                    Java3DGeometryUtils.universalSetCoordinates((Point3f[]) null, curNormals, geom);

                    if (geom instanceof IndexedGeometryArray) {

                        IndexedGeometryArray igeom = (IndexedGeometryArray) geom;
                        int numIndices;
                        int[] indices;
                        int[] newIndices;

                        numIndices = igeom.getIndexCount();
                        indices = new int[numIndices];
                        igeom.getCoordinateIndices(0, indices);
                        newIndices = new int[numIndices];
                        // Writes the list backwards, so [0,1,2,3,4,5] becomes [5,4,3,2,1,0]. In a
                        // triangle list each triangle keeps its vertices in reverse order, (0,1,2)
                        // becoming (2,1,0), which turns its winding around.
                        for (int i = 0; i < indices.length; i++) {
                            newIndices[newIndices.length - 1 - i] = indices[i];
                        }
                        // Coordinate, normal and any colour and texture indices get the same
                        // reversed list so every vertex keeps its matching attributes.
                        igeom.setCoordinateIndices(0, newIndices);
                        igeom.setNormalIndices(0, newIndices);
                        if ((igeom.getVertexFormat() & GeometryArray.COLOR_3) != 0)
                            igeom.setColorIndices(0, newIndices);
                        if ((igeom.getVertexFormat() & (GeometryArray.TEXTURE_COORDINATE_2
                                | GeometryArray.TEXTURE_COORDINATE_3 | GeometryArray.TEXTURE_COORDINATE_4)) != 0)
                            igeom.setTextureCoordinateIndices(0, 0, newIndices);

                    }
                } else {
                    System.out.println("Cannot change normals for current object in tree, must set ALLOW_NORMAL_WRITE flag.");
                }
            }
            return null;
        }
    }

    public BranchGroup generateRadialBasis(int setnum) {
        // setnum must name an existing dataset.
        BranchGroup branchParent = searchTree(setnum);
        return generateRadialBasis(branchParent);
    }

    /**
     * Fits a thin-plate radial basis function to outward-facing surface points and tesselates its zero iso-surface.
     *
     * @param branchParent BranchGroup being operated on
     * @return a BranchGroup holding the generated surface
     */
    public BranchGroup generateRadialBasis(BranchGroup branchParent) {
        // Gathers each distinct point with its normal across the group's shapes. Duplicates are
        // found by exact Point3d equality with a linear contains search, so the cost grows with
        // the square of the point count.
        Vector shapeVector = saveGroup(branchParent);

        Vector<Point3d> coordinates = new Vector<Point3d>();
        Vector<Vector3f> normals = new Vector<Vector3f>();
        for (int i = 0; i < shapeVector.size(); i++) {
            GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
            // points without normals get them estimated, as the fitters do
            if ((geom.getVertexFormat() & GeometryArray.NORMALS) != GeometryArray.NORMALS) {
                // The estimated geometry is only read here; the shape keeps its original geometry.
                geom = estimateShapeNormals((Shape3D) shapeVector.elementAt(i));
            }
            Point3d[] shapeCoordinates = null;
            Vector3f[] shapeNormals = null;

            // preallocate arrays and populate
            shapeCoordinates = new Point3d[geom.getVertexCount()];
            shapeNormals = new Vector3f[geom.getVertexCount()];
            for (int j = 0; j < geom.getVertexCount(); j++) {
                shapeCoordinates[j] = new Point3d();
                shapeNormals[j] = new Vector3f();
            }

            Java3DGeometryUtils.universalGetCoordinates(shapeCoordinates, shapeNormals, geom);
            for (int j = 0; j < geom.getVertexCount(); j++) {
                if (!coordinates.contains(shapeCoordinates[j])) {  // filter out redundancies
                    coordinates.add(shapeCoordinates[j]);
                    normals.add(shapeNormals[j]);
                }
            }
        }

        int numberOfPoints = coordinates.size();
        System.out.println("number of points " + numberOfPoints);
        double maxValue = -10000000;
        double minValue = 10000000;
        // get the center of the object
        Point3d center = getDataMidpointXYZ(branchParent);
        // keep the points whose normals face away from the center
        ArrayList outerPoints = new ArrayList();
        ArrayList outerNormal = new ArrayList();
        ArrayList innerPoints = new ArrayList();
        ArrayList innerNormal = new ArrayList();
        // Sorts the points by which way their normal faces relative to the bounding-box midpoint,
        // as traced below.
        for (int i = 0; i < numberOfPoints; i++) {
            Point3d pt = coordinates.get(i);
            Vector3f normal = normals.get(i);
            // Example: midpoint (0,0,0), point (2,0,0) and normal (1,0,0) give f = 2, an outer
            // point. Normal (-1,0,0) gives f = -2, so the point goes to the inner list with its
            // normal negated to (1,0,0).
            Vector3f disV = new Vector3f((float) (pt.x - center.x), (float) (pt.y - center.y), (float) (pt.z - center.z));
            double f = disV.dot(normal);
            // A positive dot product means the normal points away from the midpoint; points on
            // faces turned inward are set aside with their normals turned, exactly tangent ones
            // are dropped.
            if (f > 0) {
                outerPoints.add(pt);
                outerNormal.add(normal);
            } else if (f < 0) {
                normal.negate();
                innerPoints.add(pt);
                innerNormal.add(normal);
            }
        }
        // estimated normals all take one sign, which may be inward: when most normals face the
        // center, the points facing it are kept instead, their normals turned
        if (innerPoints.size() > outerPoints.size()) {
            // With 600 inner and 400 outer points, the inner list, whose normals are already
            // turned, becomes the sample source.
            outerPoints = innerPoints;
            outerNormal = innerNormal;
        }
        // at most 200 samples, fewer when fewer points face outward
        int numberOfRbfPoints = Math.min(200, outerPoints.size());

        // Integer division: with 1000 points, step is 5 and samples are indices 0, 5, ..., 995.
        int step = outerPoints.size() / numberOfRbfPoints;
        // record all the rdPoints and their gradients
        RadialBasis3DMesh[] meshRd = new RadialBasis3DMesh[numberOfRbfPoints];
        // Takes every step-th point. When the chosen list is empty, numberOfRbfPoints is 0 and the
        // division that sets step throws ArithmeticException.
        for (int i = 0; i < numberOfRbfPoints; i++) {
            Point3d point = (Point3d) outerPoints.get(i * step);
            Vector3f normal = (Vector3f) outerNormal.get(i * step);
            meshRd[i] = new RadialBasis3DMesh();
            meshRd[i].Location = new Point3d(point.x, point.y, point.z);
            meshRd[i].Normal = new Point3d(normal.x, normal.y, normal.z);
            if (point.x > maxValue) {
                maxValue = point.x;
            }
            if (point.y > maxValue) {
                maxValue = point.y;
            }
            if (point.z > maxValue) {
                maxValue = point.z;
            }

            if (point.x < minValue) {
                minValue = point.x;
            }
            if (point.y < minValue) {
                minValue = point.y;
            }
            if (point.z < minValue) {
                minValue = point.z;
            }

        }

        double normalDistance = .1;
        RadialBasisFunctions3D rdGenerator = new RadialBasisFunctions3D();
        // The samples and 0.1 go to GenerateSet. Its Rset points and Fset values become the
        // centres and values the thin-plate system is solved for.
        RadialBasis3DSet rdSet = rdGenerator.GenerateSet(meshRd, normalDistance);
        double[] fset = new double[rdSet.Fset.size()];
        for (int i = 0; i < fset.length; i++) {
            fset[i] = rdSet.Fset.get(i).doubleValue();
        }
        Point3d[] rset = new Point3d[rdSet.Rset.size()];
        for (int i = 0; i < rset.length; i++) {
            rset[i] = new Point3d();
            rset[i].x = rdSet.Rset.get(i).x;
            rset[i].y = rdSet.Rset.get(i).y;
            rset[i].z = rdSet.Rset.get(i).z;
        }
        // Solving and evaluation use the same thin-plate type and the same parameters 0.1 and
        // 0.01, so the field matches the solved weights.
        Matrix lambdas = rdGenerator.CalculateLambdas(rset, fset, RadialBasisType.Thinplate, .1, .01);
        RadialBasisFunction EDT = new RadialBasisFunction(lambdas, rset, RadialBasisType.Thinplate, .1, .01);

        Point3d maxP = getMaxXYZ(branchParent);
        Point3d minP = getMinXYZ(branchParent);
        // Rectangular space: cubes of a 25th of the largest extent, the bounds widened by one
        // cube so that the surface closes inside them
        double cubesize = Math.max(maxP.x - minP.x, Math.max(maxP.y - minP.y, maxP.z - minP.z)) / 25;
        // Example: extents 10, 5 and 2 give cubesize 10 / 25 = 0.4, and each bound moves out by
        // 0.4.
        maxP.add(new Point3d(cubesize, cubesize, cubesize));
        minP.sub(new Point3d(cubesize, cubesize, cubesize));

        EDT.setBoundMax(maxP);
        EDT.setBoundMin(minP);

        Tesselator surfacegen = new Tesselator();
        double isoContourValue = 0;

        // Marches the field on cubes of that size and returns the triangles where it equals 0.
        IndexedTriangleArray polygonSurface = surfacegen.TesselateScalarField(cubesize, isoContourValue, EDT);
        Java3DUtils.setStandardPermissions(polygonSurface);

        // Returned without a SceneFile, so dataset-number lookups cannot find it until the caller
        // tags it.
        DynamicShape3D dtShape = new DynamicShape3D();
        Java3DUtils.setStandardPermissions(dtShape);
        Appearance brownAppearance = SharpSurfaceEditor.getBrownAppearance();
        dtShape.setAppearance(brownAppearance);

        dtShape.setGeometry(polygonSurface);

        BranchGroup dtBG = new BranchGroup();
        Java3DUtils.setStandardPermissions(dtBG);
        dtBG.addChild(dtShape);
        return dtBG;
    }

    public void rotXCoordinates(int setnum) {
        // setnum must name an existing dataset.
        BranchGroup branchParent = searchTree(setnum);
        rotXCoordinates(branchParent);
    }

    /**
     * Rotates the coordinates of every shape by -90 degrees about the x axis.
     * @param branchParent BranchGroup being operated on
     */
    public void rotXCoordinates(BranchGroup branchParent) {
        // Maps (x,y,z) to (x,z,-y), in place and without detaching, so live geometry needs
        // ALLOW_COORDINATE_WRITE. Normals are not rotated.
        Vector shapeVector = saveGroup(branchParent);
        Transform3D rotateX = new Transform3D();
        rotateX.rotX(-Math.PI / 2);

        for (int i = 0; i < shapeVector.size(); i++) {
            GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();

            if (geom.getCapability(GeometryArray.ALLOW_COORDINATE_WRITE)) {
                Point3f[] coordinates3f = new Point3f[geom.getVertexCount()];

                for (int j = 0; j < geom.getVertexCount(); j++) {
                    coordinates3f[j] = new Point3f();
                }

                Java3DGeometryUtils.universalGetCoordinates(coordinates3f, geom);

                for (int j = 0; j < geom.getVertexCount(); j++) {
                    rotateX.transform(coordinates3f[j]);
                }
                Java3DGeometryUtils.universalSetCoordinates(coordinates3f, geom);

            } else {
                System.out.println("Cannot change normals for current object in tree, must set ALLOW_COORDINATE_WRITE flag.");
            }
        }
    }

    public void rotYCoordinates(int setnum) {
        BranchGroup branchParent = searchTree(setnum);
        rotYCoordinates(branchParent);
    }

    /**
     * Rotates the coordinates of every shape by -90 degrees about the y axis.
     * @param branchParent BranchGroup being operated on
     */
    public void rotYCoordinates(BranchGroup branchParent) {
        Vector shapeVector = saveGroup(branchParent);
        // -90 degrees about y maps (x,y,z) to (-z,y,x). The write rule is the same as in
        // rotXCoordinates, and normals stay as they are.
        Transform3D rotateY = new Transform3D();
        rotateY.rotY(-Math.PI / 2);

        for (int i = 0; i < shapeVector.size(); i++) {
            GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();

            if (geom.getCapability(GeometryArray.ALLOW_COORDINATE_WRITE)) {
                Point3f[] coordinates3f = new Point3f[geom.getVertexCount()];

                for (int j = 0; j < geom.getVertexCount(); j++) {
                    coordinates3f[j] = new Point3f();
                }

                Java3DGeometryUtils.universalGetCoordinates(coordinates3f, geom);

                for (int j = 0; j < geom.getVertexCount(); j++) {
                    rotateY.transform(coordinates3f[j]);
                }
                Java3DGeometryUtils.universalSetCoordinates(coordinates3f, geom);

            } else {
                System.out.println("Cannot change normals for current object in tree, must set ALLOW_COORDINATE_WRITE flag.");
            }
        }
    }

    public void rotZCoordinates(int setnum) {
        BranchGroup branchParent = searchTree(setnum);
        rotZCoordinates(branchParent);
    }

    /**
     * Rotates the coordinates of every shape by -90 degrees about the z axis.
     * @param branchParent BranchGroup being operated on
     */
    public void rotZCoordinates(BranchGroup branchParent) {
        Vector shapeVector = saveGroup(branchParent);
        // -90 degrees about z maps (x,y,z) to (y,-x,z). The write rule is the same as in
        // rotXCoordinates, and normals stay as they are.
        Transform3D rotateZ = new Transform3D();
        rotateZ.rotZ(-Math.PI / 2);

        for (int i = 0; i < shapeVector.size(); i++) {
            GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();

            if (geom.getCapability(GeometryArray.ALLOW_COORDINATE_WRITE)) {
                Point3f[] coordinates3f = new Point3f[geom.getVertexCount()];

                for (int j = 0; j < geom.getVertexCount(); j++) {
                    coordinates3f[j] = new Point3f();
                }

                Java3DGeometryUtils.universalGetCoordinates(coordinates3f, geom);

                for (int j = 0; j < geom.getVertexCount(); j++) {
                    rotateZ.transform(coordinates3f[j]);
                }
                Java3DGeometryUtils.universalSetCoordinates(coordinates3f, geom);

            } else {
                System.out.println("Cannot change normals for current object in tree, must set ALLOW_COORDINATE_WRITE flag.");
            }
        }
    }


	/**
	 * Class representing the material properties of an object.
	 */
	private static class ObjectFileMaterial {
		//Attributes from various MTL material file definitions
		public Color3f Ka = null;
		/**
		 * The builders below fill this holder with fixed values. Ka, Kd and Ks become the ambient,
		 * diffuse and specular colours when they are not null.
		 */
		public Color3f Kd = null;
		public Color3f Ks = null;
		/**
		 * illum rules in the builders: 1 forces a black specular colour, 1 or more turns lighting
		 * on, 0 turns it off, and the default -1 does neither.
		 */
		public int illum = -1;
		/**
		 * -1 means no shininess is set.
		 */
		public float Ns = -1;
		public Texture2D t = null;
		public boolean transparent;

		public ObjectFileMaterial() {}
	}

	/**
	 * Triangulates each shape of a point dataset and returns one BranchGroup per triangulation,
	 * each with a lit brown surface. When showOctTree is set, the first group also holds the
	 * octree cubes. The array is rebuilt for every shape, so with several shapes only the last
	 * shape's groups are returned.
	 */
	public BranchGroup[] triangulatePointSet(int setnum, double cubesize, int ptsInCubeThresh, double tolerance, 
			int errorThresh, int relaxationIterations, boolean showOctTree, boolean segmentedTriangleGroups, 
			int numTrianglesThresh, int numLevels) {
		BranchGroup[] newTriangulations = null;
		// cubesize is that of the cubes the surface is marched on, those of the last level; the
		// octree's root cubes are 2^(numLevels-1) times that
		cubesize *= 1 << (numLevels - 1);

		// Example: numLevels 3 and cubesize 0.5 give root cubes of 0.5 × 4 = 2.0; numLevels 1
		// leaves cubesize unchanged.
		Point3d[] coordinates3d = null;
		Point3f[] coordinates3f = null;

		BranchGroup branchParent = searchTree(setnum);

		Vector shapeVector;

		shapeVector = saveGroup(branchParent);

		for (int i = 0; i < shapeVector.size(); i++) {
			GeometryArray geom = (GeometryArray) ((Shape3D)shapeVector.elementAt(i)).getGeometry();
			coordinates3d = new Point3d[geom.getVertexCount()];
			coordinates3f = new Point3f[geom.getVertexCount()];
			
			for (int j = 0; j < geom.getVertexCount(); j++) {
				coordinates3d[j] = new Point3d();
			}
			Java3DGeometryUtils.universalGetCoordinates(coordinates3d, geom);

			for (int j = 0; j < geom.getVertexCount(); j++) {
				// Triangulator works in single precision, so the coordinates are narrowed to
				// float.
				coordinates3f[j] = new Point3f((float)coordinates3d[j].x, (float)coordinates3d[j].y, (float)coordinates3d[j].z);
			}
			Triangulator triCreator = new Triangulator(coordinates3f, (float)cubesize);

			IndexedTriangleArray[] itris = null;

			// Unsegmented mode yields exactly one triangulation; segmented mode may yield several,
			// each placed in its own group.
			if (segmentedTriangleGroups == false)  {
				itris = new IndexedTriangleArray[1];
				itris[0] = triCreator.triangulate(ptsInCubeThresh, errorThresh, (float)tolerance, relaxationIterations, 
						numTrianglesThresh, numLevels);
			}		
			else {
				itris = triCreator.segmentedTriangulation(ptsInCubeThresh, errorThresh, (float)tolerance, relaxationIterations, 
						numTrianglesThresh, numLevels);
			}
			
			newTriangulations = new BranchGroup[itris.length];

			for (int j = 0; j < newTriangulations.length; j++) {	
				newTriangulations[j] = new BranchGroup();
				Java3DUtils.setStandardPermissions(newTriangulations[j]);
			
			DynamicShape3D surfaceshape = new DynamicShape3D(); // Becomes the 3D surface shape
			
			// Cube centres come from the deepest level, numLevels - 1.
			if (showOctTree && j == 0) {
				Vector3f[] cubeTranslations = triCreator.getCubeCenters(numLevels-1); 
				BranchGroup cubeRenderGroup = new BranchGroup();

				for (int k = 0; k < cubeTranslations.length; k++) {
					ColorCube renderedCube = new ColorCube();		

					TransformGroup cubeTG = new TransformGroup();
					Transform3D cubeTransform = new Transform3D();	
					cubeTransform.setTranslation(cubeTranslations[k]);
					// Scales each cube by cubesize / 2^numLevels: with cubesize already 2.0 and
					// numLevels 3, that is 0.25.
					cubeTransform.setScale(cubesize/((float)Math.pow(2, (double)numLevels)));
					cubeTG.setTransform(cubeTransform);

					cubeTG.addChild(renderedCube);
					cubeRenderGroup.addChild(cubeTG);
				}

				newTriangulations[j].addChild(cubeRenderGroup);
			}
			
			Java3DUtils.setStandardPermissions(surfaceshape);

			surfaceshape.setGeometry(itris[j]);
			
			// Each group gets a fresh appearance with the same values that
			// getStandardImplicitSurfaceAppearance uses.
			javax.media.j3d.Appearance appearance = new javax.media.j3d.Appearance();
			Java3DUtils.setStandardPermissions(appearance);
			ObjectFileMaterial objMaterial = new ObjectFileMaterial();
			javax.media.j3d.Material material = new javax.media.j3d.Material();
			Java3DUtils.setStandardPermissions(material);

			objMaterial.Ka = new Color3f(0.0531f, 0.0531f, 0.0531f);
			objMaterial.Kd = new Color3f(0.5755f, 0.2678f, 0.0f);
			objMaterial.Ks = new Color3f(0.3f, 0.3f, 0.3f);
			objMaterial.Ns = 60.000000f;
			objMaterial.illum = 2;


			objMaterial.transparent = false;

			if (objMaterial.Ka != null) {
				material.setAmbientColor(objMaterial.Ka);
			}
			if (objMaterial.Kd != null) {
				material.setDiffuseColor(objMaterial.Kd);
			}
			// illum is 2, so the specular colour is used and lighting is turned on.
			if ((objMaterial.Ks != null) && (objMaterial.illum != 1)) {
				material.setSpecularColor(objMaterial.Ks);
			}

			else if (objMaterial.illum == 1) {
				material.setSpecularColor(0f, 0f, 0f);
			}

			if (objMaterial.illum >= 1) {
				material.setLightingEnable(true);
			}
			else if (objMaterial.illum == 0) {
				material.setLightingEnable(false);
			}

			if (objMaterial.Ns != -1) {
				material.setShininess(objMaterial.Ns);
			}

			if (objMaterial.transparent) {
				appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.0f));
			}
	
			appearance.setMaterial(material);
			// Filled polygons, no culling, and back-face normal flipping, so both sides of the
			// surface are lit.
			PolygonAttributes polyattr = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0f,
					true);
			appearance.setPolygonAttributes(polyattr);	

			surfaceshape.setAppearance(appearance);
			newTriangulations[j].addChild(surfaceshape);
		}
		}

		return newTriangulations;
	}

	/**
	 * While Pick Surface Points is on, a pick with the point tool leaves a marker at the picked
	 * surface point in the picked model's group, where the surface point saves and Match Points
	 * read it.
	 */
	ChangeListener surfacePointMarker = new ChangeListener() {
		// Ignores events from any other source. The marker size comes from the picked group's
		// noise-filtered extent, and its index is the number of surface points that group already
		// holds.
		public void stateChanged(javax.swing.event.ChangeEvent e) {
			// Compares exact classes, so events from a subclass of MousePointSelectionAdapter are
			// ignored as well.
			if (e.getSource().getClass() != gui.j3d.MousePointSelectionAdapter.class) return;
			gui.j3d.MousePointSelectionAdapter pick = (gui.j3d.MousePointSelectionAdapter) e.getSource();
			BranchGroup bg = pick.getSelectedBranchGroup();
			// Marker size is 0.005 of the filtered bounding-box diagonal: 0.005 × 20 = 0.1 for a
			// diagonal of 20.
			gui.RegistrationFrame.showPointSelectionAsShape3D(bg, new Point3f(pick.getIntersectionPoint()),
					0.005f * (float) getNoisyObjectScaleAndPosition(bg, new Point3d()), getSelectedSurfacePoints(bg, false).length);
		}
	};

	/**
	 * Switches the marker listener on or off and converts every shape of each dataset to indexed
	 * geometry with common indices for faster picking. Switching on twice registers the listener
	 * twice, and each switch-off removes one copy. The geometry conversion runs in both cases.
	 */
	public void setPickSurfaceInterface(boolean onoff_flag, int[] datasets) {	
		if (onoff_flag) addSelectionListener(surfacePointMarker);
		else removeSelectionListener(surfacePointMarker);
		for (int k = 0; k < datasets.length; k++) {
		BranchGroup branchParent = searchTree(datasets[k]);

		TransformGroup spinTg = searchTransformTree(datasets[k]);

		Transform3D Xform = new Transform3D();
		spinTg.getTransform(Xform);

		Vector shapeVector;

		shapeVector = saveGroup(branchParent);

		Xform.getScale();

		// This assumes three points per polygon; a set with no polygons falls back to its point
		// count.
		int numpoints = getNumPolygons(datasets[k])*3;
		if (numpoints == 0) {
			numpoints = getNumPoints(datasets[k]);
		}
		// Shapes need to be Pickable by new optimized algorithm
		for (int i = 0; i < shapeVector.size(); i++) {
			int current_point = 0;
			int current_normal = 0;
			Shape3D shape = (Shape3D)shapeVector.elementAt(i);
			GeometryArray geom = (GeometryArray) ((Shape3D)shapeVector.elementAt(i)).getGeometry();
			// First Generate a glob of data to pick from.
			if (geom instanceof IndexedGeometryArray ==  false) {
				// Non-indexed geometry is first turned into indexed form, since the common-index
				// conversion takes an IndexedGeometryArray.
				geom = Java3DGeometryUtils.generateIndexedGeometryArray(geom);
			}

			System.out.println("Simplifying data for efficient selection.");
			geom = Java3DGeometryUtils.generateCommonIndexedArray(
					(IndexedGeometryArray) geom);

			// The shape keeps the converted geometry after picking ends.
			shape.setGeometry(geom);

		}
		}
	}

	/**
	 * Detaches behaviorG and re-attaches it to the current objRoot.
	 */
	public void changePickMode(boolean pickBounds, int[] datasets) {
		behaviorG.detach();
		objRoot.addChild(behaviorG);
	}

	/**
	 * Switches universe3D's view between parallel and perspective projection; in off-screen mode
	 * that is the off-screen view.
	 */
	public void setProjectionMatrix(boolean ParallelProjection) {
		if (ParallelProjection == true) {
			universe3D.getView().setProjectionPolicy(View.PARALLEL_PROJECTION);
		}
		else {
			universe3D.getView().setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
		}
	}

	/**
	 * Front clip distance, in the view's units, applied to universe3D's view.
	 */
	public void setFrontClippingDistance(float frontClipDistance) {
		universe3D.getView();
		universe3D.getView().setFrontClipDistance(frontClipDistance);
	}

	public PhysicalEnvironment getPhysicalEnvironment() {
		return universe3D.getView().getPhysicalEnvironment();
	}

	public Point3f[] getPoint3fArray (int setnum) {
		Point3f[] coordinates = null;
		BranchGroup branchParent = searchTree(setnum);
		coordinates = getPoint3fArray(branchParent);
		return coordinates;
	}

	/**
	 * Returns the coordinates of the last shape in the group only, since each shape replaces the
	 * array; null when the group has no shapes.
	 */
	public static Point3f[] getPoint3fArray (BranchGroup bg) {
		Point3f[] coordinates = null;
		Vector shapeVector = saveGroup(bg);

		for (int i = 0; i < shapeVector.size();  i++) {
			Shape3D newshape = (Shape3D)shapeVector.elementAt(i);
			GeometryArray geom = (GeometryArray) newshape.getGeometry();

			coordinates = new Point3f[geom.getVertexCount()];

			for (int j = 0; j < geom.getVertexCount(); j++) {
				coordinates[j] = new Point3f();
			}

			Java3DGeometryUtils.universalGetCoordinates(coordinates, geom);
		}
		return coordinates;
	}

	/**
	 * For each IndexedTriangleArray shape, builds a closed chain of curves through the given
	 * vertices: A, B, C yield curves A–B, B–C and C–A. Null curves are skipped, and each curve
	 * gets its own BranchGroup. A single vertex yields one curve from it to itself.
	 */
	public BranchGroup[] computeSurfacePointBreakCurves(int setnum, Point3f[] vertices) {

		int num_new_shapes = 0;
		
		BranchGroup branchParent = searchTree(setnum);

		Vector shapeVector;
		shapeVector = saveGroup(branchParent);
		
		ArrayList branchGroupList = new ArrayList();

		// Shapes are handled separately, so a curve never crosses from one shape to another.
		if (shapeVector.size() > 1){
			System.out.println("Mesh has discrete parts. Each part is considered unconnected for break curve computation.");
		}

		for (int i = 0; i < shapeVector.size(); i++) {
			GeometryArray geom = (GeometryArray) ((Shape3D)shapeVector.elementAt(i)).getGeometry();
			String	XStr = new String(geom.getClass().toString());

			if (geom instanceof IndexedTriangleArray) {		
				try {
				// Connect each vertex to the next one, closing the loop at the end
				for (int j = 0; j < vertices.length; j++) {
					Shape3D break_curve;

					if (j != vertices.length-1) {
					break_curve =
						MeshAlgorithms.extractMinNumberNeighborsCurve(
								(IndexedGeometryArray)geom, vertices[j], vertices[j+1]);
					}
					else {
						break_curve =
							MeshAlgorithms.extractMinNumberNeighborsCurve(
									(IndexedGeometryArray)geom, vertices[j], vertices[0]);

					}
					if (break_curve != null) {
						BranchGroup newBG = new BranchGroup();
						Java3DUtils.setStandardPermissions(newBG);
						newBG.addChild(break_curve); 
						branchGroupList.add(newBG);
					}
				}
			}
			catch (Exception e) {
				// A failure ends the remaining curves of that shape only; curves already built
				// stay in the list.
				e.printStackTrace();
				System.err.println(e.toString());
			}
			}
		}
		
		BranchGroup[] branchGroupArray = new BranchGroup[branchGroupList.size()];
		
		for (int i = 0; i < branchGroupList.size(); i++) {
			branchGroupArray[i] = (BranchGroup)branchGroupList.get(i);
		}
		return branchGroupArray;
	}

	/**
	 * Same closed chain as computeSurfacePointBreakCurves, but each link comes from
	 * MeshAlgorithms.extractGeodesicCurve.
	 */
	public BranchGroup[] computeSurfacePointGeodesics(int setnum, Point3f[] vertices){

		int num_new_shapes = 0;
		
		BranchGroup branchParent = searchTree(setnum);

		Vector shapeVector;
		shapeVector = saveGroup(branchParent);
		
		ArrayList branchGroupList = new ArrayList();

		if (shapeVector.size() > 1){
			System.out.println("Mesh has discrete parts. Each part is considered unconnected for geodesic computation.");
		}

		for (int i = 0; i < shapeVector.size(); i++) {
			TransformGroup spinTg = searchTransformTree(i);
			GeometryArray geom = (GeometryArray) ((Shape3D)shapeVector.elementAt(i)).getGeometry();

			// Only indexed-triangle shapes produce curves. The shape's user data must be a
			// SharpSurfaceProcessor or null; otherwise the cast fails and that shape yields no
			// curves.
			if (geom instanceof IndexedTriangleArray) {		
				try {
				SharpSurfaceProcessor geominfo = (SharpSurfaceProcessor)((Shape3D)shapeVector.elementAt(i)).getUserData();
	            System.out.println("vertices.length = " + vertices.length);
				for (int j = 0; j < vertices.length; j++) {
				
				Shape3D break_curve;
				
				
 
				if (j != vertices.length-1) {
					 break_curve =
					 MeshAlgorithms.extractGeodesicCurve(
					 (IndexedGeometryArray)geom, vertices[j], vertices[j+1]);
				}
				else {
					 break_curve =
					 MeshAlgorithms.extractGeodesicCurve(
					 (IndexedGeometryArray)geom, vertices[j], vertices[0]);

					}
					if (break_curve != null) {
						BranchGroup newBG = new BranchGroup();
						Java3DUtils.setStandardPermissions(newBG);
						newBG.addChild(break_curve); 
						branchGroupList.add(newBG);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				System.err.println(e.toString());
			}
			}
		}
		
		BranchGroup[] branchGroupArray = new BranchGroup[branchGroupList.size()];
		
		for (int i = 0; i < branchGroupList.size(); i++) {
			branchGroupArray[i] = (BranchGroup)branchGroupList.get(i);
		}
		return branchGroupArray;

	}

	/**
	 * Builds oversampled point shapes from a dataset's triangle geometry. Returns null for a
	 * dataset with no shapes. Indexed triangles are expanded to a plain TriangleArray first; other
	 * types are reported and skipped.
	 */
	public BranchGroup oversampleMesh(int setnum, int pptri, int method) {
		BranchGroup branchParent = searchTree(setnum);
		BranchGroup negShapes = null;
		Vector shapeVector;
		shapeVector = saveGroup(branchParent);

		if (shapeVector.size() > 0) {
			negShapes = new BranchGroup();
		}

		for (int i = 0; i < shapeVector.size(); i++) {
			Shape3D newshape = (Shape3D)shapeVector.elementAt(i);
			GeometryArray geom = (GeometryArray) newshape.getGeometry();
			String	XStr = new String(geom.getClass().toString());


			if (geom instanceof IndexedTriangleArray) {
				System.out.println("Can't oversample IndexedTriangleArrays yet.");
				Object userdata = newshape.getUserData();
				SharpGeometryInfo geominfo;
				
				if ((userdata != null) && (userdata instanceof SharpGeometryInfo)) {
					geominfo = (SharpGeometryInfo)userdata;
				}
				geom = Java3DGeometryUtils.generateGeometryArray((IndexedGeometryArray)geom);
			}
			// Only TriangleArray geometry, original or expanded, reaches the sampler, and each
			// result is added to negShapes.
			if (geom instanceof TriangleArray) {
				double lambda = 1.0;
				double mu = 1.0;
				int niter = 1;
				Shape3D ptshape = MeshAlgorithms.oversampleMesh((TriangleArray)geom, pptri, method);
	
				Java3DUtils.setStandardPermissions(ptshape);
				negShapes.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
				negShapes.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
				negShapes.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
				negShapes.setCapability(BranchGroup.ALLOW_DETACH);
				negShapes.setCapability(BranchGroup.ALLOW_LOCAL_TO_VWORLD_READ);
				negShapes.addChild(ptshape);
			}
			else if (geom instanceof PointArray) {
				System.out.println("Can't oversample PointArrays yet.");
			}
			else {
				System.out.println("Can't oversample datatype " + XStr + " yet.");
			}
		}

		return negShapes;
	}


    /**
     * Splits each PointArray of a dataset by the plane of the current planar interface. Points on
     * the positive side stay in the original shape, and the rest go into a new shape in the
     * returned group. Returns null when no interface exists, when the plane normal cannot be
     * found, or when all points fall on one side.
     */
    public BranchGroup divideDataset(int setnum) {
        BranchGroup negPts = null;
        // interfaceGroup is set by insertPlanarInterface; without it the method returns null at
        // once.
        if (interfaceGroup == null) {
            System.out.println("No plane specified, this is necessary for planar division");
            return negPts;
        }
        BranchGroup branchParent = searchTree(setnum);
        Vector shapeVector = saveGroup(branchParent);
        TransformGroup spinTg = searchTransformTree(setnum);  // Spin Group 
        // The dataset is detached so its geometry can be replaced freely, and every return path
        // re-attaches it to spinTg.
        branchParent.detach();
        for (int i = 0; i < shapeVector.size(); i++) {
            Shape3D newshape = (Shape3D) shapeVector.elementAt(i);
            GeometryArray geom = (GeometryArray) newshape.getGeometry();
            String XStr = new String(geom.getClass().toString());

            if (XStr.endsWith(".TriangleArray")) {
                System.out.println("Can't divide TriangleArrays yet");
            }
        
            // Class names are matched by suffix, so subclasses of PointArray are not divided.
            if (XStr.endsWith(".PointArray")) {
                //Get normal of plane described in interfaceGroup
                Enumeration shape_enum = interfaceGroup.getAllChildren();
                while (shape_enum.hasMoreElements()) {
                    // The plane sits directly in interfaceGroup (insertPlane) or in the
                    // TransformGroup that insertPlanarInterface puts there.
                    Node inode = (Node) shape_enum.nextElement();
                    Shape3D ishape = (Shape3D) (inode instanceof TransformGroup ? ((TransformGroup) inode).getChild(0) : inode);
                    Transform3D TotalXForm = new Transform3D();
                    // The world transform is needed because the plane's corners are stored in its
                    // local frame.
                    ishape.getLocalToVworld(TotalXForm);

                    GeometryArray planeGeom = (GeometryArray) ishape.getGeometry();
                    Point3d[] coordinates = new Point3d[planeGeom.getVertexCount()];
                    for (int j = 0; j < planeGeom.getVertexCount(); j++) {
                        coordinates[j] = new Point3d();
                    }

                    // Reads by copy, so the plane's geometry must not be by-reference.
                    planeGeom.getCoordinates(0, coordinates);
                    for (int j = 0; j < coordinates.length; j++) {
                        TotalXForm.transform(coordinates[j]); // I transform the points I just got from Local->World coordinates
                        System.out.println(coordinates[j]);
                    }
                    Vector3d e1 = new Vector3d(); //e1 and e2 are vectors along two sides of the plane
                    // Example: corners (0,0,0), (1,0,0) and (0,1,0) give e1 = (-1,0,0), e2 =
                    // (0,-1,0) and planeNorm = e1 × e2 = (0,0,1).
                    e1.sub(coordinates[0], coordinates[1]);
                    e1.normalize();
                    Vector3d e2 = new Vector3d();
                    Vector3d planeNorm = new Vector3d(); // This is the plane normal vector
                    int index = 2;  //In case first 3 points fall on a line, loop until there is a complete set
                    // index starts at 2, so the first try pairs corner 0 with corner 2; the loop
                    // moves on to later corners while the test holds.
                    do {
                        e2.sub(coordinates[0], coordinates[index++]);
                        e2.normalize();
                        planeNorm.cross(e1, e2);
                        planeNorm.normalize();
                    } while (index < coordinates.length && Math.abs(planeNorm.dot(e1)) > 1e-6);

                    // Reaching the last corner counts as failure: the dataset is restored and null
                    // is returned.
                    if (index == coordinates.length) {
                        System.out.println("Couldn't compute normal vector -- aborting.");
                        spinTg.addChild(branchParent);
                        return negPts;
                    }
                    Vector3d ptvec = new Vector3d();
                    //We can now use the plane equation to calculate d
                    ptvec.set(coordinates[0]);
                    // d = n · c0, which is 0 for a plane through the origin.
                    double distance = planeNorm.dot(ptvec); //d should be the same no matter what point on the plane
                    System.out.println("Found normal " + planeNorm + " distance " + distance);

                    // I need to transform the shape below so that it is in the Virtual World coordinate frames
                    newshape.getLocalToVworld(TotalXForm);
                    //Divide Points
                    coordinates = new Point3d[geom.getVertexCount()];
                    // Coordinates are read in local space, and each is then moved into world space
                    // so it meets the plane in the same frame.
                    for (int j = 0; j < geom.getVertexCount(); j++) {
                        coordinates[j] = new Point3d();
                    }
                    geom.getCoordinates(0, coordinates);

                    boolean pospt[] = new boolean[coordinates.length];
                    int numpos = 0;
                    Point3d Xcoord = new Point3d();
                    for (int j = 0; j < coordinates.length; j++) {
                        TotalXForm.transform(coordinates[j], Xcoord);
                        //Now do the dot product using Xcoord and plane equation                  
                        ptvec.set(Xcoord);
                        // Sign test: with normal (0,0,1) and d = 0, a point at z = 0.5 gives 0.5
                        // and is positive, while a point exactly on the plane gives 0 and goes to
                        // the negative set.
                        double f_xyz = ptvec.dot(planeNorm) - distance;
                        if (f_xyz > 0) {
                            pospt[j] = true;
                            numpos++;
                        } else {
                            pospt[j] = false;
                        }
                    }
                    //Now we insert them into an array, pospts and negpts
                    Point3d[] poscoords = new Point3d[numpos];
                    // Sizes follow numpos: 10 points with 7 positive give arrays of 7 and 3.
                    Point3d[] negcoords = new Point3d[coordinates.length - numpos];
                    Vector3f[] normals = null;
                    Vector3f[] posnorms = null;
                    Vector3f[] negnorms = null;
                    boolean splitNormals;
                    // Normals are split only when the source has them, and each normal goes with
                    // its point.
                    if ((geom.getVertexFormat() & geom.NORMALS) != geom.NORMALS) {
                        splitNormals = false;
                    } else {
                        splitNormals = true;
                        normals = new Vector3f[geom.getVertexCount()];
                        for (int j = 0; j < geom.getVertexCount(); j++) {
                            normals[j] = new Vector3f();
                        }
                        geom.getNormals(0, normals);
                        posnorms = new Vector3f[numpos];
                        negnorms = new Vector3f[coordinates.length - numpos];
                    }

                    int pos_idx = 0;
                    int neg_idx = 0;
                    for (int j = 0; j < coordinates.length; j++) {
                        if (pospt[j]) {
                            if (splitNormals) {
                                posnorms[pos_idx] = new Vector3f(normals[j]);
                            }
                            poscoords[pos_idx++] = new Point3d(coordinates[j]);
                        } else {
                            if (splitNormals) {
                                negnorms[neg_idx] = new Vector3f(normals[j]);
                            }
                            negcoords[neg_idx++] = new Point3d(coordinates[j]);
                        }
                    }
                    // With every point on one side no division happens; the group is restored and
                    // null is returned.
                    if (neg_idx == 0 || pos_idx == 0) {
                        System.out.println("All points lie on one side of this plane. No division done.");
                        spinTg.addChild(branchParent);
                        return negPts;
                    } else {
                        System.out.print("Divide created a set of " + pos_idx + " points");
                        System.out.println(" and a set of " + neg_idx + " points");

                        PointArray npts;
                        if (splitNormals) {
                            npts = new PointArray(poscoords.length, GeometryArray.COORDINATES | GeometryArray.NORMALS);
                        } else {
                            npts = new PointArray(poscoords.length, GeometryArray.COORDINATES);
                        }
                        npts.setCoordinates(0, poscoords);
                        if (splitNormals) {
                            npts.setNormals(0, posnorms);
                        }
                        // The capabilities match those set on the level-set arrays below;
                        // both split halves get the same set so later code can read and replace
                        // their data alike. The normal-related ones are added only when normals
                        // exist.
                        npts.setCapability(GeometryArray.ALLOW_INTERSECT);
                        npts.setCapability(GeometryArray.ALLOW_FORMAT_READ);
                        npts.setCapability(GeometryArray.ALLOW_COUNT_READ);
                        npts.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
                        npts.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
                        if (splitNormals) {
                            npts.setCapability(GeometryArray.ALLOW_NORMAL_READ);
                            npts.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
                        }
                        // The original shape now holds only the positive points, still in local
                        // coordinates.
                        newshape.setGeometry(npts);
                        negPts = new BranchGroup();
                        negPts.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
                        negPts.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
                        negPts.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
                        negPts.setCapability(BranchGroup.ALLOW_DETACH);
                        negPts.setCapability(BranchGroup.ALLOW_LOCAL_TO_VWORLD_READ);
                        // Make a new shape to hold the negative points
                        DynamicShape3D neg_shape = new DynamicShape3D();
                        Java3DUtils.setStandardPermissions(neg_shape);
                        if (splitNormals) {
                            npts = new PointArray(negcoords.length, GeometryArray.COORDINATES | GeometryArray.NORMALS);
                        } else {
                            npts = new PointArray(negcoords.length, GeometryArray.COORDINATES);
                        }
                        npts.setCoordinates(0, negcoords);
                        if (splitNormals) {
                            npts.setNormals(0, negnorms);
                        }
                        npts.setCapability(GeometryArray.ALLOW_INTERSECT);
                        npts.setCapability(GeometryArray.ALLOW_FORMAT_READ);
                        npts.setCapability(GeometryArray.ALLOW_COUNT_READ);
                        npts.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
                        npts.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
                        if (splitNormals) {
                            npts.setCapability(GeometryArray.ALLOW_NORMAL_READ);
                            npts.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
                        }
                        neg_shape.setGeometry(npts);
                        // The negative points get a plain appearance with point size 1.
                        Appearance a = new Appearance();
                        Java3DUtils.setStandardPermissions(a);
                        PointAttributes pta = new PointAttributes();
                        pta.setPointSize(1.0F);
                        pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
                        pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
                        a.setPointAttributes(pta);
                        neg_shape.setAppearance(a);
                        negPts.addChild(neg_shape);
                    }
                }
            } else {
                System.out.println("Can't divide datatype " + XStr + " yet");
            }
        }
        // Re-attaches the dataset once all shapes are handled.
        spinTg.addChild(branchParent); // We removed the parent from its place before. Now we put it right back into position.
        return negPts;
    }

    /**
     * Builds inside and outside level-set point shapes from each PointArray of a dataset, using
     * estimated normals when the points have none. Inside points are magenta (1,0,1) and outside
     * points cyan (0,1,1). Returns null when no PointArray is found.
     */
    public BranchGroup getLevelSets(int setnum) {
        BranchGroup negPts = null;
        BranchGroup branchParent = searchTree(setnum);
        Vector shapeVector = saveGroup(branchParent);
        TransformGroup spinTg = searchTransformTree(setnum);  // Spin Group 
        // Detached so shapes can take new geometry and appearance; re-attached at the end.
        branchParent.detach();
        for (int i = 0; i < shapeVector.size(); i++) {
            Shape3D newshape = (Shape3D) shapeVector.elementAt(i);
            GeometryArray geom = (GeometryArray) newshape.getGeometry();
            String XStr = new String(geom.getClass().toString());
            if (XStr.endsWith(".TriangleArray")) {
                System.out.println("Can't extract levelsets from TriangleArrays yet");
            }
            if (XStr.endsWith(".PointArray")) {
                Point3d[] coordinates = new Point3d[geom.getVertexCount()];
                for (int j = 0; j < geom.getVertexCount(); j++) {
                    coordinates[j] = new Point3d();
                }
                geom.getCoordinates(0, coordinates);
                // Without normals, the shape's geometry is replaced by a PointArray carrying
                // estimated normals, and the shape gets a point appearance.
                if ((geom.getVertexFormat() & geom.NORMALS) != geom.NORMALS) {
                    geom = estimateShapeNormals(newshape);
                    newshape.setGeometry(geom);

                    Appearance a = new Appearance();
                    Java3DUtils.setStandardPermissions(a);
                    PointAttributes pta = new PointAttributes();
                    pta.setPointSize(1.0F);
                    pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
                    pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
                    a.setPointAttributes(pta);
                    newshape.setAppearance(a);

                    Java3DUtils.setStandardPermissions(newshape);
                }
                Vector3f[] normals = new Vector3f[geom.getVertexCount()];
                for (int j = 0; j < geom.getVertexCount(); j++) {
                    normals[j] = new Vector3f();
                }
                // Normals are read from whichever geometry is now in use, estimated or original.
                geom.getNormals(0, normals);
                // Now we need to make a new shape to put our levelsets into
                if (negPts == null) {
                    // One group collects the level sets of every shape.
                    negPts = new BranchGroup();
                }
                Java3DUtils.setStandardPermissions(negPts);
                DynamicShape3D inside_level = new DynamicShape3D();
                Java3DUtils.setStandardPermissions(inside_level);
                DynamicShape3D outside_level = new DynamicShape3D();
                Java3DUtils.setStandardPermissions(outside_level);
                Point3d[][] levels = new Point3d[2][coordinates.length];
                LevelsetGenerator levelgen = new LevelsetGenerator();
                // levels[0] holds the inside points and levels[1] the outside points; each must be
                // as long as coordinates.
                levels = levelgen.getLevelSets(coordinates, normals);
                PointArray inside_pts = new PointArray(coordinates.length, GeometryArray.COORDINATES);
                inside_pts.setCoordinates(0, levels[0]);
                inside_pts.setCapability(GeometryArray.ALLOW_INTERSECT);
                inside_pts.setCapability(GeometryArray.ALLOW_FORMAT_READ);
                inside_pts.setCapability(GeometryArray.ALLOW_COUNT_READ);
                inside_pts.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
                inside_pts.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
                PointArray outside_pts = new PointArray(coordinates.length, GeometryArray.COORDINATES);
                outside_pts.setCoordinates(0, levels[1]);
                outside_pts.setCapability(GeometryArray.ALLOW_INTERSECT);
                outside_pts.setCapability(GeometryArray.ALLOW_FORMAT_READ);
                outside_pts.setCapability(GeometryArray.ALLOW_COUNT_READ);
                outside_pts.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
                outside_pts.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
                inside_level.setGeometry(inside_pts);
                Appearance a_inside = new Appearance();
                Java3DUtils.setStandardPermissions(a_inside);
                ColoringAttributes colorattr_inside = new ColoringAttributes(1.0F, 0.0F, 1.0F, ColoringAttributes.SHADE_FLAT);
                colorattr_inside.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
                colorattr_inside.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
                colorattr_inside.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_READ);
                colorattr_inside.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_WRITE);
                a_inside.setColoringAttributes(colorattr_inside);
                PointAttributes pta_inside = new PointAttributes();
                pta_inside.setPointSize(1.0F);
                pta_inside.setCapability(PointAttributes.ALLOW_SIZE_READ);
                pta_inside.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
                a_inside.setPointAttributes(pta_inside);
                inside_level.setAppearance(a_inside);



                negPts.addChild(inside_level);


                outside_level.setGeometry(outside_pts);
                Appearance a_outside = new Appearance();
                Java3DUtils.setStandardPermissions(a_outside);
                ColoringAttributes colorattr_outside = new ColoringAttributes(0.0F, 1.0F, 1.0F, ColoringAttributes.SHADE_FLAT);
                colorattr_outside.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
                colorattr_outside.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
                colorattr_outside.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_READ);
                colorattr_outside.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_WRITE);
                a_outside.setColoringAttributes(colorattr_outside);
                PointAttributes pta_outside = new PointAttributes();
                pta_outside.setPointSize(1.0F);
                pta_outside.setCapability(PointAttributes.ALLOW_SIZE_READ);
                pta_outside.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
                a_outside.setPointAttributes(pta_outside);
                outside_level.setAppearance(a_outside);
                negPts.addChild(outside_level);

            } else {
                System.out.println("Can't compute levelsets for datatype " + XStr + " yet");
            }
        }
        spinTg.addChild(branchParent); // We removed the parent from its place before. Now we put it right back into position.
        return negPts;

    }

    /**
     * Returns the diagonal length of the union of the groups' world bounding boxes, writes a
     * position for each group, and optionally writes the union's midpoint. A group with shapes
     * uses its centroid as position; a group with none uses the midpoint of its leaf bounds. Each
     * positions entry must be a non-null point. A box from (0,0,0) to (3,4,0) gives 5.
     */
    public static double getObjectScaleAndPosition(BranchGroup[] bgs, Point3d[] positions, Point3d boundingBoxMidpoint) {
        Point3d datacenter = new Point3d(0.0, 0.0, 0.0);
        Bounds boundsArray[] = new Bounds[bgs.length];
        Vector shapeVector = null;
        BoundingBox lglobalBounds = null;
        Point3d maxXYZ = new Point3d();
        Point3d minXYZ = new Point3d();
        for (int i = 0; i < bgs.length; i++) {
            datacenter = getDataCenterXYZ(bgs[i]);
            // getDataCenterXYZ returns null when saveGroup finds no shapes, so Links and shapes
            // under TransformGroups are reached through saveLink instead.
            if (datacenter == null) {
                shapeVector = saveLink(bgs[i]);
                lglobalBounds = computeBoundingBox(shapeVector);
                lglobalBounds.getUpper(maxXYZ);
                lglobalBounds.getLower(minXYZ);
                positions[i].set(maxXYZ);
                positions[i].add(minXYZ);
                positions[i].scale(0.5);
            } else {
                // Bounds come from the group's local-to-vworld transform, while the position is
                // the local centroid.
                maxXYZ = getMaxXYZ(bgs[i], true);
                minXYZ = getMinXYZ(bgs[i], true);
                positions[i].set(datacenter);


                lglobalBounds = new BoundingBox(minXYZ, maxXYZ);
            }
            boundsArray[i] = lglobalBounds;
        }
        // Union of the boxes of all groups.
        lglobalBounds = new BoundingBox(boundsArray);
        lglobalBounds.getUpper(maxXYZ);
        lglobalBounds.getLower(minXYZ);

        // Scale is the box diagonal: lower (0,0,0) and upper (3,4,12) give 13.
        double scale = maxXYZ.distance(minXYZ);

        if (boundingBoxMidpoint != null) {
            boundingBoxMidpoint.set(maxXYZ);
            boundingBoxMidpoint.add(minXYZ);
            boundingBoxMidpoint.scale(0.5);
        }
        return scale;
    }

    /**
     * Unions the bounds of every Leaf in the collection, each moved into world space by its
     * local-to-vworld transform. Objects that are not a Leaf are skipped, and the result is null
     * when none is a Leaf.
     */
    public static BoundingBox computeBoundingBox(Collection shapeCollection) {
        Transform3D shapeTrans = new Transform3D();
        double scale = 1.0;
        BoundingBox globalBounds = null;
        ArrayList boundsList = new ArrayList();
        for (Iterator shapeIter = shapeCollection.iterator(); shapeIter.hasNext();) {
            Object shapeObj = shapeIter.next();
            if (shapeObj instanceof Leaf) {
                Leaf myShape = (Leaf) shapeObj;
                Bounds shapeBounds = myShape.getBounds();
                myShape.getLocalToVworld(shapeTrans);
                shapeBounds.transform(shapeTrans);
                boundsList.add(shapeBounds);
            }
        }
        if (boundsList.size() > 0) {
            Bounds allBounds[] = (Bounds[]) boundsList.toArray(new Bounds[0]);
            globalBounds = new BoundingBox(allBounds);
        }
        return (globalBounds);
    }

    /**
     * Writes the group's local centroid into position and returns the diagonal of its
     * noise-filtered world bounding box.
     */
    public static double getNoisyObjectScaleAndPosition(BranchGroup bg, Point3d position) {
        Point3d datacenter = new Point3d(0.0, 0.0, 0.0);
        Transform3D objTransform = new Transform3D();
        bg.getLocalToVworld(objTransform);
        Vector3d objTransformTranslation = new Vector3d();
        objTransform.get(objTransformTranslation);

        datacenter = getDataCenterXYZ(bg);
        position.set(datacenter);
        // The filtered bounds drop vertices whose distance from the centroid lies outside mean ±
        // one standard deviation.
        Point3d MaxXYZ = getMaxXYZFilterNoise(bg, true);
        Point3d MinXYZ = getMinXYZFilterNoise(bg, true);
        datacenter.add(objTransformTranslation);

        double scale = MaxXYZ.distance(MinXYZ);
        return scale;
    }

    /**
     * Returns the larger of the x and y extents of the union of the groups' world bounding boxes,
     * and writes that union's midpoint into boundingBoxMidpoint, which must not be null. Extents
     * 4, 6 and 10 in x, y and z return 6; z does not count.
     */
    public double computeObjectsScalesAndPositions(BranchGroup[] bgs, Point3d[] positions, Point3d boundingBoxMidpoint) {
        Vector3f shapeScale = new Vector3f();
        Vector maxXYZ = new Vector();
        Vector minXYZ = new Vector();
        Vector objectCenters = new Vector();
        Point3d datacenter = new Point3d(0.0, 0.0, 0.0);
        double maxDimension = 0.0;
        double sphereRadius = 0.0;

        int setnum = 0;
        for (int i = 0; i < bgs.length; i++) {
            BranchGroup branchParent = bgs[i];
            BranchGroup[] bgs2 = {branchParent};
            Point3d[] pts = {datacenter};
            // Fills datacenter with the group's centroid; the same Point3d object is added to
            // objectCenters each time.
            getObjectScaleAndPosition(bgs2, pts, null);
            objectCenters.add(datacenter);
            Point3d MaxXYZ = getMaxXYZ(branchParent, true);
            Point3d MinXYZ = getMinXYZ(branchParent, true);
            maxXYZ.add(MaxXYZ);
            minXYZ.add(MinXYZ);
        }
        Point3d groupMaxXYZ = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        Point3d groupMinXYZ = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        Point3d groupCenter = new Point3d(0.0, 0.0, 0.0);
        for (int i = 0; i < maxXYZ.size(); i++) {
            groupCenter.add((Point3d) objectCenters.get(i));
            Point3d temp1 = (Point3d) maxXYZ.get(i);
            Point3d temp2 = (Point3d) minXYZ.get(i);
            if (groupMaxXYZ.x < temp1.x) {
                groupMaxXYZ.x = temp1.x;
            }
            if (groupMinXYZ.x > temp2.x) {
                groupMinXYZ.x = temp2.x;
            }
            if (groupMaxXYZ.y < temp1.y) {
                groupMaxXYZ.y = temp1.y;
            }
            if (groupMinXYZ.y > temp2.y) {
                groupMinXYZ.y = temp2.y;
            }
            if (groupMaxXYZ.z < temp1.z) {
                groupMaxXYZ.z = temp1.z;
            }
            if (groupMinXYZ.z > temp2.z) {
                groupMinXYZ.z = temp2.z;
            }
        }
        groupCenter.scale(1.0 / maxXYZ.size());
        // Calculate the size of the vertex data
        Point3d length = new Point3d();
        length.x = groupMaxXYZ.x - groupMinXYZ.x;
        length.y = groupMaxXYZ.y - groupMinXYZ.y;
        length.z = groupMaxXYZ.z - groupMinXYZ.z;
        //now find the maximum to find which plane has the largest distance
        if (length.x > length.y) {
            sphereRadius = length.x;
        } else {
            sphereRadius = length.y;
        }
        if (length.z > sphereRadius) {
            sphereRadius = length.z;
        }
        maxDimension = Math.max(length.x, length.y);
        boundingBoxMidpoint.set(groupMaxXYZ);
        boundingBoxMidpoint.add(groupMinXYZ);
        boundingBoxMidpoint.scale(0.5);
        return maxDimension;
    }

    public TransformGroup getCameraTransformGroup() {
        // The view platform's parent must be a TransformGroup; it is the node that moves the
        // camera.
        return (TransformGroup) getVirtualUniverse().getView().getViewPlatform().getParent();
    }


    /**
     * Hands the adapter the current camera transform C and the rotated transform C·inverse(R), and
     * resets the camera group to C. When the adapter is in camera mode, it then applies its own
     * transform to the camera.
     */
    public void setCameraOrientation(Vector3f viewDir, Vector3f upDir) {
        // Compute the camera position transform necessary to view the objects from
        // some vector and orient it to have the up vector point up.
        Transform3D[] transforms = getCameraRotationTransform(viewDir, upDir);
        Transform3D cameraPosTransform = transforms[0];
        Transform3D cameraPosTransform2 = transforms[1];

        MouseTransformAdapter mta = renderApp.getMouseTransformAdapter();
        mta.changeViewingPlane(cameraPosTransform2, cameraPosTransform);

        TransformGroup viewTG = getCameraTransformGroup();
        viewTG.setTransform(cameraPosTransform2);

        // In camera mode the adapter applies its transform to the camera group at once.
        if (mta.isCamera()) {
            mta.updateTransform(viewTG, 0);
        }

    }

    /**
     * Builds a rotation R whose columns are right = up × view, up and view, and returns {
     * C·inverse(R), C }, where C is the camera's current transform. With up (0,1,0) and view
     * (0,0,1), right is (1,0,0), R is the identity, and both entries equal C.
     */
    public Transform3D[] getCameraRotationTransform(Vector3f viewDir, Vector3f upDir) {
        Matrix3f rMatrix = new Matrix3f();
        Vector3f rightDir = new Vector3f();
        rightDir.cross(upDir, viewDir);
        rMatrix.setColumn(0, rightDir);
        rMatrix.setColumn(1, upDir);
        rMatrix.setColumn(2, viewDir);

        Transform3D newOrientation = new Transform3D();
        newOrientation.set(rMatrix);

        TransformGroup viewTG = getCameraTransformGroup();
        Transform3D cameraPosTransform = new Transform3D();
        Transform3D cameraPosTransform2 = new Transform3D();

        // cameraPosTransform2 keeps an unchanged copy of the current transform.
        viewTG.getTransform(cameraPosTransform);
        cameraPosTransform2.set(cameraPosTransform);
        cameraPosTransform.invert();
        // Step by step: invert C, premultiply by R to get R·inverse(C), then invert again to get
        // C·inverse(R).
        cameraPosTransform.mul(newOrientation, cameraPosTransform);
        cameraPosTransform.invert();
        Transform3D rtTrans[] = new Transform3D[2];
        rtTrans[0] = cameraPosTransform;
        rtTrans[1] = cameraPosTransform2;
        return rtTrans;
    }


    /**
     * Each number must name an existing dataset; the camera is fitted with scale 1.0.
     */
    public void setCameraView(int[] datasets) {
        int setnum = 0;
        BranchGroup[] bgs = new BranchGroup[datasets.length];
        for (int i = 0; i < datasets.length; i++) {
            setnum = datasets[i];
            BranchGroup branchParent = searchTree(setnum);
            bgs[i] = branchParent;
        }
        setCameraView(bgs, 1.0);
    }


	/* --------------------------------------------------------------------- */

	public void setCameraView (BranchGroup[] bgs, double scale)
	{
		// get the MouseTransformAdapter and find the camera
		MouseTransformAdapter mta = renderApp.getMouseTransformAdapter();
		// Applies getCameraViewTransform. The adapter receives the current camera transform and
		// the translation to the fitted position, and the camera group is reset to its current
		// transform so the adapter, when in camera mode, moves it.
		TransformGroup viewTG = getCameraTransformGroup();

		// compute transforms to be applied to the camera
		Transform3D[] transforms = getCameraViewTransform(bgs, scale);
		Transform3D cameraPosTransform = transforms[1];
		Transform3D moveCameraXform = transforms[0];

		mta.changeViewingPlane(cameraPosTransform, moveCameraXform);

		// mta updates camera if in camera mode based on its transform settings
		viewTG.setTransform(cameraPosTransform);		
		if (mta.isCamera()) mta.updateTransform(viewTG, 0);
	}
	
	public Transform3D[] getCameraViewTransform (BranchGroup[] bgs, double scale)
	{
		boolean optVerbose = false;

		// how many objects
		Point3d[] positions = new Point3d[bgs.length];
		
		// get absolute position of the scene graph (small adjustments)
		for (int i = 0; i < bgs.length; i++) {

			Point3d position = new Point3d();

			SceneFile sceneFile = getSceneFile(bgs[i]);
			if (sceneFile != null)
			{
				sceneFile.setCenter(position);				
				positions[i] = position; 
			}
			else 
				positions[i] = position;	
		}
		
		// compute the object's bounding box and center-point
		Point3d boundingBoxMidpoint = new Point3d();
		double maxDimension = getObjectScaleAndPosition(bgs, positions, boundingBoxMidpoint);

		//- compute the required distance to translate the view to fill view with object ----------------------//
		double FOV = universe3D.getView().getFieldOfView();
		double distance = scale*(maxDimension/Math.tan(FOV));
		
		// reset the center of rotation in the mouse adapter
		renderApp.getMouseTransformAdapter().setCenterOfMass(boundingBoxMidpoint);

		// get the current camera transform
		TransformGroup viewTG = getCameraTransformGroup();
		Transform3D cameraPosTransform = new Transform3D( );
		viewTG.getTransform(cameraPosTransform);

		if (optVerbose)
		{
			System.out.println("camera transform = " + cameraPosTransform);
			System.out.println("Field OF View = " + FOV);
			System.out.println("maxDimension = " + maxDimension);
		}

		// cameraPos is the point to which we need to move the root...relative to COM of all bgs
		Vector3f cameraPos = new Vector3f((float)boundingBoxMidpoint.x, (float)boundingBoxMidpoint.y, (float)boundingBoxMidpoint.z);
		MouseTransformAdapter mta = renderApp.getMouseTransformAdapter();
		Vector3f viewingDir = mta.getViewDirection();
		
		// set the move speed relative to the object size
		mta.setMoveSensitivity(maxDimension/500);

		// displacement vector along view direction to position of current camera 
		viewingDir.scale((float)distance);

		cameraPos.sub(viewingDir);

		if (optVerbose)
		{
			System.out.println("camera transform = " + cameraPosTransform);
			System.out.println("Field OF View = " + FOV);
			System.out.println("maxDimension = " + maxDimension);
			System.out.println("viewingDir = " + viewingDir + " cameraPos = " + cameraPos);
			System.out.println("cameraPos = " + cameraPos);
		}

		//--- position the AlignmentTool if one is loaded ------------------------------//
		AlignmentTool tool = renderApp.getAlignmentTool();
		if (tool != null)
		{
			Transform3D toolTransform = new Transform3D();
			
			// place the tool between the center and the camera
			Vector3f toolPos = new Vector3f((float)boundingBoxMidpoint.x, (float)boundingBoxMidpoint.y, (float)boundingBoxMidpoint.z);
			Vector3f toolPosMod = new Vector3f(viewingDir);

			toolPosMod.scale(0.6f);
			toolPos.sub(toolPosMod);
			
			toolTransform.set((float)distance,toolPos);

			// move the AlignmentTool via its nearest enclosing transform group
			Group toolG = tool.getToolBranchGroup();

			do toolG = (Group)toolG.getParent();
			while ((toolG != null) && !(toolG instanceof TransformGroup));

			if (toolG != null) 			// no enclosing transform group found otherwise
			{
				tool.setToolTransform(new Transform3D());	// clear its local transform
				((TransformGroup)toolG).setTransform(toolTransform);	// set the global
			}
		}
		
		//--- Now compute difference so we can "reselect" the camera as "currently selected" ----------------//

		// get the current position
		Vector3f currentPos = new Vector3f();
        cameraPosTransform.get(currentPos);

        // difference to add to camera
        currentPos.sub(cameraPos);

		Transform3D moveCameraXform = new Transform3D();
		moveCameraXform.setTranslation(currentPos);

	    Transform3D[] transforms = new Transform3D[2];
		transforms[1] = cameraPosTransform;
		transforms[0] = moveCameraXform;

		return transforms;
	}

	public Transform3D[] getCameraRotationAndViewTransform (Vector3f viewDir, Vector3f upDir, BranchGroup[] bgs, double scale)
	{
		Transform3D[] transforms = getCameraRotationTransform(viewDir, upDir);
		Transform3D cameraPosTransform = transforms[0];
		Transform3D cameraPosTransform2 = transforms[1];

		// get the MouseTransformAdapter and find the camera
		MouseTransformAdapter mta = renderApp.getMouseTransformAdapter();

		mta.changeViewingPlane(cameraPosTransform2, cameraPosTransform);

		// how many transform groups
		Point3d[] positions = new Point3d[bgs.length];
		
		// get absolute position of the scene graph (small adjustments)
		for (int i = 0; i < bgs.length; i++) {

			Point3d position = new Point3d();
			SceneFile sceneFile = getSceneFile(bgs[i]);
			if (sceneFile != null)
			{
				sceneFile.setCenter(position);				
				positions[i] = position; 
			}
			else 
				positions[i] = position;	
		}
		
		// compute the object's bounding box and center-point
		Point3d boundingBoxMidpoint = new Point3d();
		double maxDimension = getObjectScaleAndPosition(bgs, positions, boundingBoxMidpoint);

		//- compute the required distance to translate the view to fill view with object ----------------------//
		double FOV = universe3D.getView().getFieldOfView();
		double distance = scale*(maxDimension/Math.tan(FOV));

		// reset the center of rotation in the mouse adapter
		renderApp.getMouseTransformAdapter().setCenterOfMass(boundingBoxMidpoint);

		// cameraPos is the point to which we need to move the root...relative to COM of all bgs
		Vector3f cameraPos = new Vector3f((float)boundingBoxMidpoint.x, (float)boundingBoxMidpoint.y, (float)boundingBoxMidpoint.z);
		
		// set the move speed relative to the object size
		mta.setMoveSensitivity(maxDimension/500);

		// displacement vector along view direction to position of current camera 
		viewDir.negate();
		viewDir.scale((float)distance);

		cameraPos.sub(viewDir);
		
		//--- Now compute difference so we can "reselect" the camera as "currently selected" ----------------//

		// get the current position
		Vector3f currentPos = new Vector3f();
        cameraPosTransform2.get(currentPos);

        // difference to add to camera
        currentPos.sub(cameraPos);

		Transform3D moveCameraXform = new Transform3D();
		moveCameraXform.setTranslation(currentPos);

		mta.changeViewingPlane(cameraPosTransform2, moveCameraXform);

		// return the rotation transforms
	    	Transform3D[] rtTransform = new Transform3D[2];
		rtTransform[1] = cameraPosTransform2;
	    	rtTransform[0] = cameraPosTransform;

		return rtTransform;
	}

	/* ---------------------------------------------------------------------- */
	
	public void setPolygonAttributes (int rasterMode, int[] datasets)
	{
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
		setPolygonAttributes(rasterMode, bgs);
	}
	public void setPolygonAttributes (int rasterMode, BranchGroup[] bgs)
	{
		PolygonAttributesOp wireOp = new PolygonAttributesOp(rasterMode);
		wireOp.executeOnSubtrees(bgs, Java3DSceneGraphOperator.OP_SHAPE3D);
	}


	class PolygonAttributesOp extends Java3DSceneGraphOperator {
		int rasterMode;
		ArrayList<Appearance> iteratedApp = new ArrayList<Appearance>();

		PolygonAttributesOp(int state) {
			setState(state);
		}

		final void setState(int state) {
			this.rasterMode = state;
		}

		@Override
		public Object execute (Node node) {
			if (node instanceof Shape3D) {
				Shape3D newshape = (Shape3D)node;
				if (newshape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE) && newshape.getCapability(Shape3D.ALLOW_APPEARANCE_READ)) {
					Appearance a = newshape.getAppearance();
					if (a != null && !iteratedApp.contains(a)) {
						if (a.getCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ) && a.getCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE)) {
							PolygonAttributes polyattr = new PolygonAttributes(rasterMode, PolygonAttributes.CULL_NONE, 0, true);
							a.setPolygonAttributes(polyattr);
							newshape.setAppearance(a);
							iteratedApp.add(a);
						}
					}
				}
			}
			return null;
		}
	}		
	
	/* ---------------------------------------------------------------------- */

	public void setShadingAttributes (int shadingModel, int[] datasets)
	{
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
		setShadingAttributes(shadingModel, bgs);
	}
	
	public void setShadingAttributes (int shadingModel, BranchGroup[] bgs)
	{
		ShadingAttributesOp shadingModelOp = new ShadingAttributesOp(shadingModel);
		shadingModelOp.executeOnSubtrees(bgs, Java3DSceneGraphOperator.OP_SHAPE3D);
	}

	class ShadingAttributesOp extends Java3DSceneGraphOperator {
		int shadingModel;

		ShadingAttributesOp(int val) {
			setState(val);
		}

		final void setState(int val) {
			this.shadingModel = val;
		}

		@Override
		public Object execute (Node node) {
			if (node instanceof Shape3D) {
				Shape3D newshape = (Shape3D)node;
				GeometryArray geom = (GeometryArray)newshape.getGeometry();
				if (newshape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE) && newshape.getCapability(Shape3D.ALLOW_APPEARANCE_READ))
				{
					Appearance a = newshape.getAppearance();

					    if(a.getCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ) && a.getCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE))	
					    
					    {
						ColoringAttributes coloringAttr = a.getColoringAttributes( );
						if( coloringAttr == null )
						{
							coloringAttr = new ColoringAttributes();
							coloringAttr.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_WRITE);
							coloringAttr.setCapability(ColoringAttributes.ALLOW_SHADE_MODEL_READ);
							coloringAttr.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
							coloringAttr.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
						}
						
						coloringAttr.setShadeModel(shadingModel);
						a.setColoringAttributes(coloringAttr);
						newshape.setAppearance(a);
					}
					
					else 
					{
						System.out.println("Cannot change appearance for current object in tree, must set ALLOW_COLORING_ATTRIBUTES_READ/WRITE flags.");
					}
				}
				else 
				{
					System.out.println("Cannot change appearance for current object in tree, must set ALLOW_APPEARANCE_READ/WRITE flags.");
				}
			}				

			return null;
		}
	}

	/*---------------------------------------------------------------------*/

	class TextureModeOp extends Java3DSceneGraphOperator {
		int textureMode;

		TextureModeOp(int texstate) {
			setState(texstate);
		}

		void setState(int state) {
			this.textureMode = state;
		}

		@Override
		public Object execute (Node node) {
			if (node instanceof Shape3D) {
				Shape3D newshape = (Shape3D)node;
				if (newshape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE) && newshape.getCapability(Shape3D.ALLOW_APPEARANCE_READ)) {
					Appearance a = newshape.getAppearance();
					if (a != null && a.getCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ) && a.getCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE)) {
						TextureAttributes texAttr = new TextureAttributes();
						texAttr.setTextureMode(textureMode);
						a.setTextureAttributes(texAttr);
						newshape.setAppearance(a);
					}
				}
			}
			return null;
		}
	}
	
	public void setTextureMode (int texMode, BranchGroup[] bgs)
	{
		TextureModeOp texModeOp = new TextureModeOp(texMode);
		texModeOp.executeOnSubtrees(bgs, Java3DSceneGraphOperator.OP_SHAPE3D);
	}

	public void setTextureMode (int texMode, int[] datasets)
	{
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
		setTextureMode(texMode, bgs);
	}

	/* ---------------------------------------------------------------------- */
	
	class AppearanceModeOp extends Java3DSceneGraphOperator {
		Appearance ap;

		AppearanceModeOp(Appearance ap) {
			this.ap = ap;
		}

		@Override
		public Object execute(Node node) {
			if (node instanceof Shape3D) {
				Shape3D newshape = (Shape3D)node;
				if (newshape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE) && newshape.getCapability(Shape3D.ALLOW_APPEARANCE_READ)) {
					newshape.setAppearance(ap);
				}
			}
			return null;
		}
	}
	
	public void setAppearance (Appearance ap, BranchGroup[] bgs)
	{
		AppearanceModeOp appMode = new AppearanceModeOp(ap);
		appMode.executeOnSubtrees(bgs, Java3DSceneGraphOperator.OP_SHAPE3D);
	}
	public void setAppearance (Appearance ap, int[] datasets)
	{
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
		setAppearance(ap, bgs);
	}
	
	/*----------------------------------------------------------------------*/

	public class AmbientOcclusionOp extends Java3DSceneGraphOperator {
		
		private BranchGroup root;
		private int samples;
		private float radius;
	
		public AmbientOcclusionOp(BranchGroup root, int samples, float radius) {
			this.root = root;
			this.samples = samples;
			this.radius = radius;
		}
		
		@Override
		public Object execute(Node node)
		{
			if (node instanceof Shape3D) {
				DynamicShape3D shape = (DynamicShape3D)node;
				AmbientOcclusion.computeAmbientOcclusion(root, shape, samples, radius);
			}
			return null;
		}
	}
	
	public void computeAmbientOcclusion (int samples, float radius, BranchGroup[] bgs)
	{
	    // Apply a shader to the user bgs so that they use ambient occlusion values instead of color
		
		ShaderAppearance a = new ShaderAppearance();
		Java3DUtils.setStandardPermissions(a);
		
		String vertexProgram = null;
		String fragmentProgram = null;
		
		try 
		{
			vertexProgram = StringIO.readFully(getClass().getResource("/resources/j3d/shaders/AO.vert"));
			fragmentProgram = StringIO.readFully(getClass().getResource("/resources/j3d/shaders/AO.frag"));
		} 
		catch (IOException e) 
		{
			System.exit(1);
		}
	
		Shader[] shaders = new Shader[2];
		shaders[0] =  new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_VERTEX, vertexProgram);
		shaders[1] =  new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_FRAGMENT, fragmentProgram);
		
		ShaderProgram shaderProgram = new GLSLShaderProgram();
		shaderProgram.setShaders(shaders);
		shaderProgram.setVertexAttrNames(new String[]{"vTangent"});
		
		a.setShaderProgram(shaderProgram);
		setAppearance(a, bgs);
		
		AmbientOcclusionOp aoOp = new AmbientOcclusionOp(objRoot, samples, radius);
		aoOp.executeOnSubtrees(bgs, Java3DSceneGraphOperator.OP_SHAPE3D);
		System.out.println("Ambient Occlusion calculation is completed.");
	}
	
	public void computeAmbientOcclusion (int samples, float radius, int[] datasets)
	{
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++)
		{
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
		setCollisionAttributes(true, bgs);
		computeAmbientOcclusion(samples, radius, bgs);
	}
	
	/*----------------------------------------------------------------------*/

	public void setCollisionAttributes (boolean collidable_onoff, int[] datasets)
	{
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
		setCollisionAttributes(collidable_onoff,bgs);
	}

	CollisionEngine collider = null;
	static final int parameterset = 0;
	
    /**
     * @param collidable_onoff true to create a collision engine for the groups, false to disable collision for them
     * @param bgs groups to be collision-detection enabled or disabled
     */
    public void setCollisionAttributes (boolean collidable_onoff, BranchGroup[] bgs)
    {
	    if(collidable_onoff) 
	    {
        	collider = new CollisionEngine(objRoot,bgs);
	    }
	    else if (collider != null)
	    { 
        	collider.disable(bgs);
	    }
    }


	/* ---------------------------------------------------------------------------------------------------------------- */
	/* --------------------------------------- a few simple utilities ----------------------------------------------- */
	/* ---------------------------------------------------------------------------------------------------------------- */
	
	public Point3d computeAllModelsCenter (BranchGroup[] bgs)
	{
		// how many transform groups
		Point3d[] positions = new Point3d[bgs.length];
		
		// get absolute position of the scene graph (small adjustments)
		for (int k = 0; k < bgs.length; k++) {

			Point3d position = new Point3d();

			SceneFile sceneFile = getSceneFile(bgs[k]);
			if (sceneFile != null)
			{
				positions[k] = position;  
			}
		}
		
		// compute the center of mass of all of the objects
		Point3d boundingBoxMidpoint = new Point3d();				
		computeObjectsScalesAndPositions(bgs, positions, boundingBoxMidpoint);

		return boundingBoxMidpoint;
	}

	
	
	/* ---------------------------------------------------------------------------------------------------------------- */
	/* -------------------------------  POINT SET STUFFS -------------------------------------------------------------- */
	/* ---------------------------------------------------------------------------------------------------------------- */

	public void decimatePointSet (int setnum, int decimateby) 
	{
		// The tree lookup happens here; the decimatePointSet overload that takes a
		// BranchGroup does the actual work.
		decimatePointSet(searchTree(setnum), decimateby);
	}
	
	public void decimatePointSet (BranchGroup branchParent, int decimateby) 
	{
		// storage space for group geometry
		Vector shapeVector = saveGroup(branchParent);
	    Point3d[] coordinates;
		Point3d[] decimatedCoordinates;
		Vector3f[] normals;
		Vector3f[] decimatedNormals;

		// make sure we can re-insert properly
		Group spinTg = (Group)branchParent.getParent();
		branchParent.detach();
		
		for (int i = 0; i < shapeVector.size(); i++) {

			Shape3D newshape = (Shape3D)shapeVector.elementAt(i);
			GeometryArray geom = (GeometryArray) newshape.getGeometry();

		    coordinates = new Point3d[geom.getVertexCount()];
			for (int j = 0; j < geom.getVertexCount(); j++) 
		    	coordinates[j] = new Point3d();	 
			
			Java3DGeometryUtils.universalGetCoordinates(coordinates , geom);

			int npts = (int)Math.floor((double)geom.getVertexCount() / decimateby);
			decimatedCoordinates = new Point3d[npts];
			
			for (int j = 0; j < npts; j++) 
				decimatedCoordinates[j] = new Point3d(coordinates[j*decimateby]);

		    PointArray newpoints;
		    
		    // save normals if they exist
			if ((geom.getVertexFormat()&GeometryArray.NORMALS) == GeometryArray.NORMALS)
			{
				normals = new Vector3f[geom.getVertexCount()];
				for (int j = 0; j < geom.getVertexCount(); j++) 
			    	normals[j] = new Vector3f();	 
				
				Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, geom);

				decimatedNormals = new Vector3f[npts];
				for (int j = 0; j < npts; j++) 
					decimatedNormals[j] = new Vector3f(normals[j*decimateby]);

				newpoints = new PointArray(npts,GeometryArray.COORDINATES | GeometryArray.NORMALS);
				newpoints.setNormals(0, decimatedNormals);
			    newpoints.setCapability(GeometryArray.ALLOW_NORMAL_READ);
			    newpoints.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
			}
			else newpoints = new PointArray(npts,GeometryArray.COORDINATES);

			newpoints.setCoordinates(0, decimatedCoordinates);
		    newpoints.setCapability(GeometryArray.ALLOW_INTERSECT);
		    newpoints.setCapability(GeometryArray.ALLOW_FORMAT_READ);
			newpoints.setCapability(GeometryArray.ALLOW_COUNT_READ);		    
		    newpoints.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
			newpoints.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);

			// reset the geometry
			newshape.setGeometry(newpoints);

			// set up the point appearance
			Appearance a = new Appearance();
			Java3DUtils.setStandardPermissions(a);
		    PointAttributes pta = new PointAttributes();
		    pta.setPointSize(1.0f);
		    pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
		    pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
		    a.setPointAttributes(pta);

			newshape.setAppearance(a);

			Java3DUtils.setStandardPermissions(newshape);
			    
			// record data set for child Shape3D
			SharpSurfaceProcessor pointsProc = new SharpSurfaceProcessor(2);
			newshape.setUserData(pointsProc);

		}
		spinTg.addChild(branchParent);
	}
	
	// =========================================================================== //

	public void changePointSize (int[] datasets, double delta_pct)
	{
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
		changePointSize(bgs, delta_pct);
	}
	
	public void changePointSize (BranchGroup[] bgs, double delta_pct)
	{
		for (int k = 0; k < bgs.length; k++) {

			BranchGroup branchParent = bgs[k];

			Vector shapeVector = saveGroup(branchParent);

			for (int i = 0; i < shapeVector.size(); i++) {

				Shape3D newshape = (Shape3D)shapeVector.elementAt(i);
				if (newshape.getCapability(Shape3D.ALLOW_APPEARANCE_WRITE) && newshape.getCapability(Shape3D.ALLOW_APPEARANCE_READ))
				{	
					Appearance a = ((Shape3D)shapeVector.elementAt(i)).getAppearance();

					if(a.getCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ) && a.getCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE))
				    {
				    	// check for point attrs
				    	PointAttributes pointattr = a.getPointAttributes();
					    
				    	// if the object has no point attribs
				    	if (pointattr == null) 
				    	{
				    		pointattr = new PointAttributes();
						    pointattr.setCapability(PointAttributes.ALLOW_SIZE_READ);
						    pointattr.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
				    	}
				    	
				    	if(pointattr.getCapability(PointAttributes.ALLOW_SIZE_READ)&&pointattr.getCapability(PointAttributes.ALLOW_SIZE_WRITE))
			        	{
					        pointattr.setPointSize((float)delta_pct);						
							a.setPointAttributes(pointattr);
							newshape.setAppearance(a);
						} 
			        	else System.out.println("No RW access to PointAttributes.ALLOW_SIZE_READ/WRITE");			
				    }
		        	else System.out.println("No RW access to PointAttributes.ALLOW_POINT_ATTRIBUTES_READ/WRITE");
				}
				else System.out.println("No RW access to Shape3D.ALLOW_APPEARANCE_READ/WRITE");
			}
		}
	}

	// gets the scale of the transform group of the given data set
	public double getScale(int dataset) 
	{		  
		Transform3D transform = new Transform3D();		  
		TransformGroup spinTg = searchTransformTree(dataset);
		spinTg.getTransform(transform);
		return transform.getScale();
	}
	
	// =========================================================================== //
	
	public void changeScale (int[] datasets, double scale)
	{
		BranchGroup[] bgs = new BranchGroup[datasets.length];
		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = searchTree(datasets[k]);
			bgs[k] = branchParent;
		}
		changeScale(bgs, scale);
	}


	/**
	 * Sets the scale of the given datasets.
	 * 
	 * @param bgs
	 *            The datasets to scale.
	 * @param scale
	 */
	public static void changeScale(BranchGroup[] bgs, double scale) {

		Transform3D transform = new Transform3D();

		for (int k = 0; k < bgs.length; k++) {
			TransformGroup spinTg = (TransformGroup) bgs[k].getParent();
			spinTg.getTransform(transform);
			transform.setScale(scale);
			spinTg.setTransform(transform);
		}
	}

	/**
	 * Transforms some datasets with the given Transform3D matrix.
	 * 
	 * 
	 * @param datasets
	 * @param xform
	 */
	public void transformData(int[] datasets, Transform3D xform) {
		BranchGroup[] bgs = new BranchGroup[datasets.length];

		for (int k = 0; k < datasets.length; k++) {
			BranchGroup branchParent = this.searchTree(datasets[k]);
			bgs[k] = branchParent;
		}//for k over datasets

		transformData(bgs, xform);
	}

	public void transformData(BranchGroup[] bgs, Transform3D xform) {
		Transform3D transform = new Transform3D();

		for (int k = 0; k < bgs.length; k++) {

			TransformGroup spinTg = (TransformGroup) bgs[k].getParent();

			spinTg.getTransform(transform);

			// each dataset gets xform applied to its own transform
			Transform3D result = new Transform3D(xform);
			result.mul(transform);
			spinTg.setTransform(result);
		}//for k over datasets
	}

	/**
	 * Change material properties for some datasets.
	 * 
	 * @param datasets
	 * @param shininess
	 * @param specularColor
	 * @param emissiveColor
	 * @param diffuseColor
	 */
	public void changeMaterial(int[] datasets, float shininess, Color3f specularColor,
			Color3f emissiveColor, Color3f diffuseColor) {

		BranchGroup branchParent;
		Vector shapeVector;
		Shape3D newshape;
		Appearance a;
		Material materialAttr;

		boolean illum = false;
		if (emissiveColor != null && !emissiveColor.equals(new Color3f(0.0f, 0.0f, 0.0f))) {
			illum = true;
		}

		for (int k = 0; k < datasets.length; k++) {
			branchParent = this.searchTree(datasets[k]);
			shapeVector = this.saveGroup(branchParent);

			for (int i = 0; i < shapeVector.size(); i++) {

				newshape = (Shape3D) shapeVector.elementAt(i);

				if (!newshape.getCapability(newshape.ALLOW_APPEARANCE_READ)
						|| !newshape.getCapability(newshape.ALLOW_APPEARANCE_WRITE)) {
					continue;
				}

				a = ((Shape3D) shapeVector.elementAt(i)).getAppearance();

				if (!a.getCapability(a.ALLOW_MATERIAL_READ)
						|| !a.getCapability(a.ALLOW_MATERIAL_WRITE)) {
					continue;
				}// if can't read and write Appearance

				materialAttr = a.getMaterial();
				if (materialAttr == null) {
					System.out.println("Material is null!");
					materialAttr = new Material();
					Java3DUtils.setStandardPermissions(materialAttr);
				}// if material == null

				if (specularColor != null)
					materialAttr.setSpecularColor(specularColor);

				if (emissiveColor != null)
					materialAttr.setEmissiveColor(emissiveColor);

				if (diffuseColor != null)
					materialAttr.setDiffuseColor(diffuseColor);

				if (shininess >= 1.0f) {
					if (shininess > 128.0f)
						shininess = 128.0f;

					materialAttr.setShininess(shininess);
				}

				a.setMaterial(materialAttr);
				newshape.setAppearance(a);
				newshape.setAppearance(a);
			}// for i over shapeVector
		}// for k over datasets
	}

	/**
	 * Change transparency of some datasets.
	 * 
	 * @param datasets
	 *            Indices of the datasets to modify.
	 * @param transparency
	 *            New transparency value.
	 */
	public void changeTransparency(int[] datasets, double transparency) {

		BranchGroup branchParent;
		Vector shapeVector;
		Shape3D newshape;
		Appearance a;
		TransparencyAttributes transparencyAttr;

		System.out.println("changing transparency ");

		for (int k = 0; k < datasets.length; k++) {

			branchParent = this.searchTree(datasets[k]);
			shapeVector = this.saveGroup(branchParent);

			for (int i = 0; i < shapeVector.size(); i++) {
				newshape = (Shape3D) shapeVector.elementAt(i);
				System.out.println("Found a shape. ");

				if (!newshape.getCapability(newshape.ALLOW_APPEARANCE_READ)
						|| !newshape.getCapability(newshape.ALLOW_APPEARANCE_WRITE)) {
					System.out.println("Could not read/write this shape's Appearance object.");
					continue;
				}// if no setting for Appearance

				a = ((Shape3D) shapeVector.elementAt(i)).getAppearance();
				if (!a.getCapability(a.ALLOW_TRANSPARENCY_ATTRIBUTES_READ)
						|| !a.getCapability(a.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE)) {
					System.out.println("Could not read/write this shape's TransparencyAttributes object.");
					continue;
				}// if can't change transparency

				transparencyAttr = a.getTransparencyAttributes();
				if (transparencyAttr == null) {
					// A new TransparencyAttributes is built only when the Appearance has none; the
					// transparency passed to it is set again below in both cases.
					transparencyAttr = new TransparencyAttributes(TransparencyAttributes.BLENDED, (float) transparency);
					// All its capabilities are enabled on the new object so the transparency can be
					// read and changed on later calls.
					transparencyAttr.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
					transparencyAttr.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
					transparencyAttr.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_READ);
					transparencyAttr.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
					transparencyAttr.setCapability(TransparencyAttributes.ALLOW_MODE_READ);
					transparencyAttr.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
				}// if no initial TransparencyAttributes object

				System.out.println("... setting transparency to " + transparency + ". ");

				transparencyAttr.setTransparency((float) transparency);

				a.setTransparencyAttributes(transparencyAttr);
				newshape.setAppearance(a);

			}//for i over shapeVector
		}//for k over datasets
	}

	public void changeTransparency(BranchGroup[] bgs, double transparency) {
		BranchGroup branchParent;
		Vector shapeVector;
		Shape3D newshape;
		Appearance a;
		TransparencyAttributes transparencyAttr;

		System.out.println("changing transparency ");

		for (int k = 0; k < bgs.length; k++) {

			branchParent = bgs[k];
			shapeVector = this.saveGroup(branchParent);

			for (int i = 0; i < shapeVector.size(); i++) {
				newshape = (Shape3D) shapeVector.elementAt(i);
				System.out.println("Found a shape. ");

				if (!newshape.getCapability(newshape.ALLOW_APPEARANCE_READ)
						|| !newshape.getCapability(newshape.ALLOW_APPEARANCE_WRITE)) {
					System.out.println("Could not read/write this shape's Appearance object.");
					continue;
				}// if no setting for Appearance

				a = ((Shape3D) shapeVector.elementAt(i)).getAppearance();
				if (!a.getCapability(a.ALLOW_TRANSPARENCY_ATTRIBUTES_READ)
						|| !a.getCapability(a.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE)) {
					System.out.println("Could not read/write this shape's TransparencyAttributes object.");
					continue;
				}// if can't change transparency

				transparencyAttr = a.getTransparencyAttributes();
				if (transparencyAttr == null) {
					transparencyAttr = new TransparencyAttributes(TransparencyAttributes.BLENDED, (float) transparency);
					transparencyAttr.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
					transparencyAttr.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
					transparencyAttr.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_READ);
					transparencyAttr.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
					transparencyAttr.setCapability(TransparencyAttributes.ALLOW_MODE_READ);
					transparencyAttr.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
				}// if no initial TransparencyAttributes object

				System.out.println("... setting transparency to " + transparency + ". ");

				transparencyAttr.setTransparency((float) transparency);

				a.setTransparencyAttributes(transparencyAttr);
				newshape.setAppearance(a);

			}
		}//for k over datasets
	}

	/**
	 * Change the ColoringAttributes of some datasets.
	 * 
	 * @param datasets
	 * @param newColor
	 */
	public void changeColor(int[] datasets, Color3f newColor) {
		BranchGroup branchParent;
		Vector shapeVector;
		Shape3D newshape;
		Appearance a;
		ColoringAttributes coloringAttr;

		System.out.println("changing color ");

		for (int k = 0; k < datasets.length; k++) {

			branchParent = this.searchTree(datasets[k]);
			shapeVector = this.saveGroup(branchParent);

			for (int i = 0; i < shapeVector.size(); i++) {
				newshape = (Shape3D) shapeVector.elementAt(i);
				System.out.println("Found shape3D... ");

				if (!newshape.getCapability(newshape.ALLOW_APPEARANCE_READ)
						|| !newshape.getCapability(newshape.ALLOW_APPEARANCE_WRITE)) {
					System.out.println("Could not read/write this shape's Appearance object.");
					continue;
				}// if no appearance object

				a = ((Shape3D) shapeVector.elementAt(i)).getAppearance();
				if (!a.getCapability(a.ALLOW_COLORING_ATTRIBUTES_READ)
						|| !a.getCapability(a.ALLOW_COLORING_ATTRIBUTES_WRITE)) {
					System.out.println("Could not read/write this shape's ColoringAttributes object.");
					continue;
				}// if no coloring attributes

				coloringAttr = a.getColoringAttributes();
				if (coloringAttr == null) {
					coloringAttr = new ColoringAttributes();
					coloringAttr.setCapability(coloringAttr.ALLOW_COLOR_READ);
					coloringAttr.setCapability(coloringAttr.ALLOW_COLOR_WRITE);
					coloringAttr.setCapability(coloringAttr.ALLOW_SHADE_MODEL_READ);
					coloringAttr.setCapability(coloringAttr.ALLOW_SHADE_MODEL_WRITE);
				}

				System.out.println("... setting color to " + newColor + ". ");
				coloringAttr.setColor(newColor);
				a.setColoringAttributes(coloringAttr);
				newshape.setAppearance(a);

			}// for i over shapeVector
		}//for k over datasets
	}

	/**
	 * Replaces the Appearance of every shape in some datasets.
	 * 
	 * @param datasets
	 * @param ap
	 */
	public void changeAppearance(int[] datasets, Appearance ap) {
		BranchGroup branchParent;
		Vector shapeVector;
		Shape3D newshape;

		System.out.println("changing appearance ");

		for (int k = 0; k < datasets.length; k++) {

			branchParent = this.searchTree(datasets[k]);
			shapeVector = this.saveGroup(branchParent);

			for (int i = 0; i < shapeVector.size(); i++) {
				newshape = (Shape3D) shapeVector.elementAt(i);
				System.out.println("Found shape3D... ");

				if (!newshape.getCapability(newshape.ALLOW_APPEARANCE_READ)
						|| !newshape.getCapability(newshape.ALLOW_APPEARANCE_WRITE)) {
					System.out.println("Could not read/write this shape's Appearance object.");
					continue;
				}// if no appearance object

				newshape.setAppearance(ap);

			}// for i over shapeVector
		}//for k over datasets
	}

	public void estimateMeshNormals(int mesh_setnum) {

		Shape3D meshShape;
		BranchGroup meshParent;
		GeometryArray meshGeometry;
		Vector3f newnormals[] = null;
		Object userdata;
		SharpSurfaceProcessor surfaceProcessor;
		Vector meshShapeVector;
		Point3d meshcoordinates[] = null;

		double coeffs[] = null;

		LevelsetGenerator LG = new LevelsetGenerator();

		// =================== MESH VERTEX DATA
		meshParent = this.searchTree(mesh_setnum);
		meshShapeVector = this.saveGroup(meshParent);

		LG = new LevelsetGenerator();

		for (int i = 0; i < meshShapeVector.size(); i++) {

			meshShape = (Shape3D) meshShapeVector.elementAt(i);
			userdata = ((Shape3D) meshShapeVector.elementAt(i)).getUserData();
			meshGeometry = (GeometryArray) meshShape.getGeometry();

			surfaceProcessor = null;
			IndexedGeometryArray igeom = null;
			GeometryArray geom = null;

			if (userdata != null && userdata instanceof SharpSurfaceProcessor) {
				surfaceProcessor = (SharpSurfaceProcessor) userdata;
			}// if userdata

			// 1) INPUT CHECKING

			if (meshGeometry instanceof IndexedGeometryArray)
				igeom = (IndexedGeometryArray) meshGeometry;
			else
				igeom = Java3DGeometryUtils.generateIndexedGeometryArray(meshGeometry);

			// 2) INPUT TYPE FILTERING
			if (meshGeometry instanceof IndexedTriangleArray
					|| meshGeometry instanceof IndexedQuadArray
					|| meshGeometry instanceof TriangleArray || meshGeometry instanceof QuadArray) {

				// Estimate vertex normals from connectivity
				Vector3f newNormals[] = MeshAlgorithms
						.estimateNormalsFromConnectivityGraph(igeom);

				// normal indices follow the coordinate indices
				int[] newNormalIndices = new int[igeom.getIndexCount()];
				// The index arrays are sized by the geometry's index count and start at index 0.
				int[] coordIndices = new int[igeom.getIndexCount()];

				igeom.getCoordinateIndices(0, coordIndices);

				for (int j = 0; j < newNormalIndices.length; j++) {
					newNormalIndices[j] = coordIndices[j];
				}//for j over newNormalIndices

				// UPDATE GEOMETRY
				igeom.setNormalIndices(0, newNormalIndices);
				igeom.setNormals(0, newNormals);
				meshShape.setGeometry(igeom);
			}//if indexgeometry
		}//for i over shapevector

	}//estimatenormals

	/**
	 * Gives each point of a point set the normal of the closest mesh vertex.
	 * 
	 * @param pt_setnum
	 * @param mesh_setnum
	 */
	public void fixPointSetNormals(int pt_setnum, int mesh_setnum) {

		Shape3D meshShape, ptShape;
		BranchGroup meshParent;
		BranchGroup ptParent;
		GeometryArray meshGeometry, geom;
		Vector meshShapeVector, ptshapeVector;
		Point3d coordinates[], meshcoordinates[] = null;
		Vector3f normals[], meshnormals[] = null;

		// =================== MESH VERTEX DATA
		meshParent = this.searchTree(mesh_setnum);
		meshShapeVector = this.saveGroup(meshParent);
		meshShape = (Shape3D) meshShapeVector.elementAt(0);
		meshGeometry = (GeometryArray) meshShape.getGeometry();

		searchTransformTree(0);

		meshcoordinates = new Point3d[meshGeometry.getVertexCount()];
		meshnormals = new Vector3f[meshGeometry.getVertexCount()];
		for (int j = 0; j < meshGeometry.getVertexCount(); j++) {
			meshcoordinates[j] = new Point3d();
			meshnormals[j] = new Vector3f();
		}//for j over mesh vertices.
		Java3DGeometryUtils.universalGetCoordinates(meshcoordinates, meshnormals, meshGeometry);

		LevelsetGenerator normGen = new LevelsetGenerator();

		// get list of points
		ptParent = this.searchTree(pt_setnum);
		ptshapeVector = this.saveGroup(ptParent);

		// get population of PointSet..
		System.out.println("This point object contains " + ptshapeVector.size() + " sets of points.");

		for (int i = 0; i < ptshapeVector.size(); i++) {
			ptShape = (Shape3D) ptshapeVector.elementAt(i);
			geom = (GeometryArray) ptShape.getGeometry();

			coordinates = new Point3d[geom.getVertexCount()];
			normals = new Vector3f[geom.getVertexCount()];
			for (int j = 0; j < geom.getVertexCount(); j++) {
				coordinates[j] = new Point3d();
				normals[j] = new Vector3f();
			}//for j over geom vertices
			System.out.println("Geometry has " + geom.getVertexCount() + " vertices.");

			Java3DGeometryUtils.universalGetCoordinates(coordinates, geom);

			for (int j = 0; j < coordinates.length; j++) {
				int closest_meshpt_index[] = normGen.find_neighbors(meshcoordinates,
						coordinates[j], 1);

				System.out.println("meshPt " + meshcoordinates[closest_meshpt_index[0]]
						+ " is closest to " + coordinates[j]);
				normals[j] = new Vector3f(meshnormals[closest_meshpt_index[0]]);
			}//for j over coordinate

			Java3DGeometryUtils.universalSetCoordinates(coordinates, normals, geom);

		}//for i over ptshapeVector
	}

	/**
	 * Fit a polynomial to a surface stored as a Java3D BranchGroup.
	 * 
	 * @param setnum
	 *            Index of surface to fit.
	 * @param degree
	 *            Degree of polynomial.
	 * @param coeff_file
	 *            Filename to save coefficients to.
	 * @param weight
	 *            Weight used by the gradient fits.
	 * @param fit_type
	 *            Type of implicit polynomial fitting to perform. 0 = eigenvalue
	 *            fit, 3 = gradient fit with unit weight, 4 and 16 = gradient
	 *            fit with the given weight
	 * @return The coefficients of the fitted polynomial.
	 */
	public double[] IP_Fitter(int setnum, int degree, String coeff_file, double weight,
			int fit_type, double parms[]) {

		GeometryArray geom;
		Point3d coordinates[];
		Vector3f normals[];
		BranchGroup branchParent;
		Vector shapeVector;
		Shape3D newshape;
		Object userdata;
		SharpGeometryInfo geominfo;
		PolynomialFit pfit;
		double coeffs[] = null;

		geominfo = null;

		// get population of PointSet..
		branchParent = this.searchTree(setnum);

		shapeVector = this.saveGroup(branchParent);
		TransformGroup spinTg = this.searchTransformTree(setnum);
		// removing branchGroup temporarily!!!
		branchParent.detach();

		for (int i = 0; i < shapeVector.size(); i++) {
			newshape = (Shape3D) shapeVector.elementAt(i);
			geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
			String XStr = new String(geom.getClass().toString());

			userdata = newshape.getUserData();
			if (userdata != null && userdata instanceof SharpGeometryInfo) {

				geominfo = (SharpGeometryInfo) userdata;

			}// if userdata

			// Convert points to an array
			if (geom instanceof IndexedGeometryArray) {
				geom = Java3DGeometryUtils.generateGeometryArray((IndexedGeometryArray) geom);
			}

			// if there's no normal/geometry defined, get from estimation
			// algorithms if point fit and normals not of type 0
			if (((geom.getVertexFormat() & geom.NORMALS) != geom.NORMALS) && fit_type != 0) {
				geom = estimateShapeNormals(newshape);
				newshape.setGeometry(geom);

				Appearance a = new Appearance();
				Java3DUtils.setStandardPermissions(a);

				PointAttributes pta = new PointAttributes();
				pta.setPointSize(1.0f);
				pta.setCapability(pta.ALLOW_SIZE_READ);
				pta.setCapability(pta.ALLOW_SIZE_WRITE);
				a.setPointAttributes(pta);

				newshape.setAppearance(a);
				newshape.setCapability(newshape.ALLOW_APPEARANCE_READ);
				newshape.setCapability(newshape.ALLOW_APPEARANCE_WRITE);
				newshape.setCapability(newshape.ALLOW_GEOMETRY_READ);
				newshape.setCapability(newshape.ALLOW_GEOMETRY_WRITE);
				newshape.setCapability(Shape3D.ALLOW_LOCAL_TO_VWORLD_READ);

			}// if no normals

			coordinates = new Point3d[geom.getVertexCount()];
			normals = new Vector3f[geom.getVertexCount()];
			for (int j = 0; j < geom.getVertexCount(); j++) {
				coordinates[j] = new Point3d();
				normals[j] = new Vector3f();
			}//for j over vertices
			Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, geom);

			// First, do the FITTING
			pfit = new PolynomialFit();

			switch (fit_type) {
			case (3):
				coeffs = pfit.Gradient1_Weighted_Fit(degree, coordinates, normals, 1);
				break;
			case (4):
				coeffs = pfit.Gradient1_Weighted_Fit(degree, coordinates, normals, weight);
				break;
			case (16):
				coeffs = pfit.Gradient1_Weighted_Fit(degree, coordinates, normals, weight);
				break;
			case (0):
				coeffs = pfit.eigenvalue_fit(coordinates, degree);
			}//switch

			System.out.println("Fitting Residual = " + pfit.getResidual());

			try {
				FileOutputStream fos = null;

				if (coeff_file == null) {
					System.out.println("Writing 3D coefficient vector to disk as quart_3d.coeff.");
					fos = new FileOutputStream("quart_3d.coeff");
				} else {
					System.out.println("Writing 3D coefficient vector to disk as " + coeff_file
									+ ".");
					fos = new FileOutputStream(coeff_file);
				}

				for (int j = 0; j < coeffs.length; j++) {
					System.out.println(coeffs[j]);
					fos.write(new String(coeffs[j] + "\n").getBytes());
				}
				fos.close();
			} catch (Exception e) {
				System.out.println(e);
			}// try-catch writing coeffs

		}//for over each shape in shape vector
		// re-adding the branchGroup
		spinTg.addChild(branchParent);
		return coeffs;
	}//ipfitter

	public double[] ThreeL_Fitter(int setnum, int degree, String coeff_file) {
		GeometryArray geom;
		Point3d coordinates[];
		Vector3f normals[];
		BranchGroup branchParent;
		Vector shapeVector;
		Shape3D newshape;
		PolynomialFit pfit;
		BranchGroup surfShape;
		double coeffs[] = null;
		BranchGroup bg;

		surfShape = null;

		// ================== ==========================
		// ================== GET SURFACE LEVELSET DATA.
		// ================== ==========================
		bg = this.searchTree(setnum);
		// dataset boundaries
		Point3d max_xyz_filter = this.getMaxXYZ(bg);
		Point3d min_xyz_filter = this.getMinXYZ(bg);

		// get population of PointSet..
		branchParent = this.searchTree(setnum);
		Point3d dataCenterXYZ = this.getDataCenterXYZ(branchParent);

		shapeVector = this.saveGroup(branchParent);
		TransformGroup spinTg = this.searchTransformTree(setnum);
		// removing branchGroup temporarily!!!
		branchParent.detach();

		for (int i = 0; i < shapeVector.size(); i++) {
			newshape = (Shape3D) shapeVector.elementAt(i);
			geom = (GeometryArray) newshape.getGeometry();
			// Indexed geometry is expanded to a plain GeometryArray, as IP_Fitter does.
			if (geom instanceof IndexedGeometryArray) {
				geom = Java3DGeometryUtils.generateGeometryArray((IndexedGeometryArray) geom);
			}
			String XStr = new String(geom.getClass().toString());
			if (XStr.endsWith(".TriangleArray"))
				System.out.println("Can't extract levelsets from TriangleArrays yet");
			if (XStr.endsWith(".PointArray")) {
				coordinates = new Point3d[geom.getVertexCount()];
				for (int j = 0; j < geom.getVertexCount(); j++) {
					coordinates[j] = new Point3d();
				}//for j over vertices
				geom.getCoordinates(0, coordinates);

				// if there's no normal/geometry defined, get from estimation
				// algorithms
				if ((geom.getVertexFormat() & geom.NORMALS) != geom.NORMALS) {
					geom = estimateShapeNormals(newshape);
					newshape.setGeometry(geom);
					Appearance a = new Appearance();
					Java3DUtils.setStandardPermissions(a);
					PointAttributes pta = new PointAttributes();
					pta.setPointSize(1.0f);
					pta.setCapability(pta.ALLOW_SIZE_READ);
					pta.setCapability(pta.ALLOW_SIZE_WRITE);
					a.setPointAttributes(pta);
					newshape.setAppearance(a);
					newshape.setCapability(newshape.ALLOW_APPEARANCE_READ);
					newshape.setCapability(newshape.ALLOW_APPEARANCE_WRITE);
					newshape.setCapability(newshape.ALLOW_GEOMETRY_READ);
					newshape.setCapability(newshape.ALLOW_GEOMETRY_WRITE);
					newshape.setCapability(Shape3D.ALLOW_LOCAL_TO_VWORLD_READ);
				}// if no normals

				normals = new Vector3f[geom.getVertexCount()];
				for (int j = 0; j < geom.getVertexCount(); j++) {
					normals[j] = new Vector3f();
				}//for j over vertices
				geom.getNormals(0, normals);

				// OK. NOW WE'RE READY TO FIT THE POINTS
				// First, do the FITTING
				double weight = 1.0;
				pfit = new PolynomialFit();
				coeffs = pfit.ThreeL_Weighted_Fit(degree, coordinates, normals, weight, 5.);
				System.out.println("3L Fitting Residual = " + pfit.getResidual());

				try {
					FileOutputStream fos = null;

					if (coeff_file == null) {
						System.out.println("Writing 3D coefficient vector to disk as quart_3d.coeff.");
						fos = new FileOutputStream("quart_3d.coeff");
					} else {
						System.out.println("Writing 3D coefficient vector to disk as "
										+ coeff_file + ".");
						fos = new FileOutputStream(coeff_file);
					}

					for (int j = 0; j < coeffs.length; j++) {
						System.out.println(coeffs[j]);
						fos.write(new String(coeffs[j] + "\n").getBytes());
					}
					fos.close();
				} catch (Exception e) {
					System.out.println(e);
				}// try-catch writing coeffs

			} else {
				System.out.println("Detected Shape3D of type " + XStr);
				System.out.println("I cannot fit a polynomial to this datatype, so sorry.");
			}

		}//for over each shape in shape vector
		// re-adding the branchGroup
		spinTg.addChild(branchParent);
		return coeffs;
	}

	/**
	 * Tesselates the implicit polynomial within the bounds of the given
	 * dataset.
	 */
	BranchGroup TesselateIP(int setnum, int degree, double[] coeffs, double cubesize,
			double tolerance, boolean oneSurface) {
		// =============================================================
		// ============================ TESSELATE SURFACE USING MARCHING CUBES
		// =============================================================

		BranchGroup surfShape = null;
		BranchGroup bg = this.searchTree(setnum);

		Point3d max_xyz_filter = this.getMaxXYZ(bg);
		Point3d min_xyz_filter = this.getMinXYZ(bg);
		Point3d dataCenterXYZ = this.getDataCenterXYZ(bg);

		Tesselator tess = new Tesselator();
		return TesselateIP(setnum, degree, coeffs, cubesize, tolerance, min_xyz_filter,
				max_xyz_filter, dataCenterXYZ, oneSurface);
	}


	public static BranchGroup TesselateIP(int setnum, int degree, double[] coeffs,
		double cubesize, double tolerance,
		Point3d boundMin, Point3d boundMax,Point3d dataCenterXYZ,
		boolean oneSurface)
	{
		BranchGroup surfShape = null;

		Tesselator surfacegen = new Tesselator();

		IndexedTriangleArray itris = surfacegen.Tesselate( degree, coeffs,cubesize,
			boundMin, boundMax, dataCenterXYZ,tolerance, oneSurface );

		DynamicShape3D surfaceshape = new DynamicShape3D();
		Java3DUtils.setStandardPermissions(surfaceshape);
		surfaceshape.setGeometry(itris);

		SharpSurfaceProcessor triProc = new SharpSurfaceProcessor(1);
		surfaceshape.setUserData(triProc);

		Appearance a = getStandardImplicitSurfaceAppearance();
		surfaceshape.setAppearance(a);

		surfShape = new BranchGroup();
		Java3DUtils.setStandardPermissions(surfShape);
		surfShape.addChild(surfaceshape);

		return surfShape;
	}

	public static Appearance getStandardImplicitSurfaceAppearance() 
	{
		Appearance a = new Appearance();
		Java3DUtils.setStandardPermissions(a);

		ObjectFileMaterial p = new ObjectFileMaterial();
		Material m = new Material();
		Java3DUtils.setStandardPermissions(m);
		p.Ka = new Color3f(0.0531f,0.0531f,0.0531f);
		p.Kd  = new Color3f(0.5755f,0.2678f,0.0000f);
		p.Ks  = new Color3f(0.3000f,0.3000f,0.3000f);
		p.Ns = 60.0f;
		p.illum = 2;
		p.transparent = false;
		if (p.Ka != null) m.setAmbientColor(p.Ka);
		if (p.Kd != null) m.setDiffuseColor(p.Kd);
		if (p.Ks != null && p.illum != 1) m.setSpecularColor(p.Ks);
		else if(p.illum == 1) m.setSpecularColor(0.0f,0.0f,0.0f);

		if (p.illum >= 1) {
			m.setLightingEnable(true);
			} else if (p.illum == 0) {
				m.setLightingEnable(false);
			}
			if (p.Ns != -1) m.setShininess(p.Ns);
			if (p.transparent) {
				a.setTransparencyAttributes(
					new TransparencyAttributes(
						TransparencyAttributes.NICEST,0));
				}
				a.setMaterial(m);

				PolygonAttributes polyattr =
					new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
						PolygonAttributes.CULL_NONE, 0.f, true);
					a. setPolygonAttributes(polyattr);	

					return a;
				}

				public void resolveNormals(int setnum)
				{
					LevelsetGenerator normalfixer = new LevelsetGenerator();

					BranchGroup branchParent= searchTree(setnum);
					Vector shapeVector = saveGroup(branchParent);
					TransformGroup spinTg= searchTransformTree(setnum);
					branchParent.detach();

					for(int i = 0; i < shapeVector.size(); i++)
					{
						Shape3D newshape = (Shape3D)shapeVector.elementAt(i);
						GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();

						Transform3D Xform  = new Transform3D();
						if (spinTg!=null) spinTg.getTransform(Xform);

						Point3d[] coordinates= null;
						coordinates= new Point3d[geom.getVertexCount()];
						for(int j = 0; j < geom.getVertexCount(); j++)
							coordinates[j] = new Point3d();
						geom.getCoordinates(0, coordinates);

						if((geom.getVertexFormat() & GeometryArray.NORMALS) != GeometryArray.NORMALS)
						{
							// no normals present: replace the geometry with a point array carrying estimated normals
							geom = estimateShapeNormals(newshape);

							newshape.setGeometry(geom);
							Appearance a = new Appearance();
							Java3DUtils.setStandardPermissions(a);
							PointAttributes pta = new PointAttributes();
							pta.setPointSize(1.0f);
							pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
							pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
							a.setPointAttributes(pta);
							newshape.setAppearance(a);

							newshape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
							newshape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
							newshape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
							newshape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
							newshape.setCapability(Shape3D.ALLOW_LOCAL_TO_VWORLD_READ);
						}
						else
						{
							// existing normals: make their directions consistent
							Vector3f[] normals = null;
							normals= new Vector3f[geom.getVertexCount()];
							for(int j = 0; j < geom.getVertexCount(); j++)
								normals[j] = new Vector3f();
							geom.getNormals(0, normals);

							Vector3f[] newnormals =normalfixer.ResolveNormalDirections(coordinates,normals);
							geom.setNormals(0,newnormals);
						}
					}

					spinTg.addChild(branchParent);
				}	

				public void unifyCoordinates(boolean coordinates_on,int[] datasets,boolean setIdentity)
				{
					BranchGroup[] bgs = new BranchGroup[datasets.length];
					for (int k = 0; k < datasets.length; k++)
						bgs[k] = searchTree(datasets[k]);
					unifyCoordinates(coordinates_on, bgs, setIdentity);
				}


				public void unifyCoordinates(boolean coordinates_on,BranchGroup [] bgs,boolean setIdentity)
				{
					boolean optVerbose=false;
					Transform3D xform = new Transform3D();
					Transform3D xform2 = new Transform3D();

					BranchGroup bg = bgs[0];
					TransformGroup spinTg= (TransformGroup)bg.getParent();

					if(!setIdentity)
					{
						spinTg.getTransform(xform);
					}
					else
					{
						Point3d datacenter=getDataCenterXYZ(bg);
						double normf=getViewingNormalizationFactor(bgs[0]);

						if (optVerbose)
						{
							System.out.println("normf "+normf);
							System.out.println("datacenter "+datacenter);
						}

						Vector3d translation_vector = new Vector3d(datacenter.x,datacenter.y,datacenter.z);
						translation_vector.scale(-1.0 * normf);
						xform.setTranslation(translation_vector);

						xform.setScale(normf);
						if(optVerbose)
							System.out.println("xform = " + xform );


						spinTg.setTransform(xform);
					}

					// apply the first dataset's transform to all remaining datasets
					for(int k=1;k<bgs.length;k++)
					{
						bg=bgs[k];

						spinTg = (TransformGroup)bg.getParent();
						spinTg.setTransform(xform);
					}
				}

				public GeometryArray estimateShapeNormals(Shape3D newshape)
				{
					System.out.println("No normals for point array. Must generate them.");

					GeometryArray geom= (GeometryArray)newshape.getGeometry();
					Point3d[] coordinates = new Point3d[geom.getVertexCount()];
					Vector3f[] normals = new Vector3f[geom.getVertexCount()];

					for(int j = 0; j < geom.getVertexCount(); j++)
						coordinates[j] = new Point3d();

					Java3DGeometryUtils.universalGetCoordinates(coordinates,geom);

					LevelsetGenerator genlevels= new LevelsetGenerator();
					normals= genlevels.getNormals(coordinates);

					PointArray newgeom = new PointArray(geom.getVertexCount(),
						GeometryArray.COORDINATES| GeometryArray.NORMALS);
					newgeom.setCoordinates(0,coordinates);
					newgeom.setNormals(0,normals);

					newgeom.setCapability(GeometryArray.ALLOW_INTERSECT);
					newgeom.setCapability(GeometryArray.ALLOW_FORMAT_READ);
					newgeom.setCapability(GeometryArray.ALLOW_COUNT_READ);
					newgeom.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
					newgeom.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
					newgeom.setCapability(GeometryArray.ALLOW_NORMAL_READ);
					newgeom.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);

					return newgeom;
				}

				public Matrix estimateAxisCovariance(int setnum, int numdatasets)
				{
					int nparam = 4;
					Matrix SampleMatrix=null;;
					BranchGroup branchParent= searchTree(setnum);
					TransformGroup spinTg= searchTransformTree(setnum);
					Transform3D Xform  = new Transform3D();
					spinTg.getTransform(Xform);
					Vector shapeVector = saveGroup(branchParent);
					double scale = Xform.getScale();
					int numpoints= getNumPolygons(setnum)*3;
					if(numpoints==0)
						numpoints= getNumPoints(setnum);

					System.out.println("Translating data centroid to origin for Euclidean invariant estimation");
					removeDataCenterXYZ(setnum);

					AlignDatatoZAxisPlucker(setnum,false);


					for (int m = 0; m < shapeVector.size(); m++)
					{
						Shape3D newshape = (Shape3D)shapeVector.elementAt(m);
						GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(m)).getGeometry();
						String classtype = new String(geom.getClass().toString());

						Point3d[] coordinates= null;
						coordinates= new Point3d[geom.getVertexCount()];
						for (int j=0; j< geom.getVertexCount(); j++)
							coordinates[j]= new Point3d();
						geom.getCoordinates(0,coordinates);

						Vector3f[] normals= null;
						normals= new Vector3f[geom.getVertexCount()];
						for (int j=0; j< geom.getVertexCount(); j++)
							normals[j]= new Vector3f();
						geom.getNormals(0,normals);

						Matrix sampleindices=null;
						MatrixStream MAXstream=null;
						int samplesize=coordinates.length;
						Point3d[] resample_points= new Point3d[samplesize];
						Vector3f[] resample_normals= new Vector3f[samplesize];
						SampleMatrix=new Matrix(numdatasets,nparam);

						System.out.println("Estimating axis using "+ numdatasets +" different datasets.");

						SharpEstimator se = new SharpEstimator();

						double[] ptInit =  new double[4];
							for (int i = 0; i < ptInit.length; i++)
								ptInit[i] = 0;

						Point3d localcenter = new Point3d();
						localcenter= PolynomialFit.data_center3D(coordinates);

						System.out.println("Centroid = "+localcenter);

						ptInit[0]= -localcenter.x;

						// bootstrap: each dataset is a resample of the points with replacement
						for(int j=0;j<numdatasets;j++)
						{
							sampleindices = new Matrix(1,samplesize);
							Random numGen = new Random();

							for(int i=0;i<samplesize;i++)
							{
								sampleindices.data[0][i]=numGen.nextInt(samplesize);
							}

							for(int i=0;i<samplesize;i++)
							{
								resample_points[i]=new Point3d(coordinates[(int)sampleindices.data[0][i]]);
								resample_normals[i]=new Vector3f(normals[(int)sampleindices.data[0][i]]);
							}

							double [] paramvals= se.estimateAxisParameters(resample_points,resample_normals,localcenter,ptInit,0);


							System.out.println("Found solution to dataset "+j+".");

							for (int i=0; i< nparam; i++)
								SampleMatrix.data[j][i]=paramvals[i];

						}
						SampleMatrix.print();
					}

					double [] paramvec=new double[4];

					for (int i=0;i<SampleMatrix.getRows(); i++)
					{
						for (int j=0;j<nparam; j++)
							paramvec[j]=SampleMatrix.data[i][j];

						Point3d localcenter2 = new Point3d();
						localcenter2 = getDataCenterXYZ(branchParent);
						System.out.println("Centroid = "+localcenter2);

						AlignDatatoZAxis(setnum,paramvec,localcenter2);
					}
					return SampleMatrix;
				}

				public void AlignDatatoZAxisPlucker(int setnum,boolean showprofile)
				{

					BranchGroup branchParent= searchTree(setnum);
					TransformGroup spinTg= searchTransformTree(setnum);
					Transform3D Xform  = new Transform3D();
					spinTg.getTransform(Xform);
					Vector shapeVector = saveGroup(branchParent);
					double scale = Xform.getScale();
					int numpoints= getNumPolygons(setnum)*3;
					if(numpoints==0)
					numpoints= getNumPoints(setnum);

					System.out.println("Translating data centroid to origin for Euclidean invariant estimation");
					removeDataCenterXYZ(setnum);

					for (int m = 0; m < shapeVector.size(); m++)
					{
						Shape3D newshape = (Shape3D)shapeVector.elementAt(m);
						GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(m)).getGeometry();
						String classtype = new String(geom.getClass().toString());

						Point3d[] coordinates= null;
						coordinates= new Point3d[geom.getVertexCount()];
						for (int j=0; j< geom.getVertexCount(); j++)
							coordinates[j]= new Point3d();
						geom.getCoordinates(0,coordinates);

						Vector3f[] normals= null;
						normals= new Vector3f[geom.getVertexCount()];
						for (int j=0; j< geom.getVertexCount(); j++)
							normals[j]= new Vector3f();
						geom.getNormals(0,normals);

						Vector3d q0 = new Vector3d();
						Vector3d v = new Vector3d();
						double [] axisangle = new double[4];

						Vector3d planenormal= new Vector3d(0.0,0.0,1.0);
						Transform3D rotator2 = new Transform3D();
						Transform3D rotcentroid=new Transform3D();

						AxisAngle4d Rotateaxis= new AxisAngle4d(axisangle);
						Quat4d qRotateaxis= new Quat4d();
						Vector3d r=new Vector3d();

						SharpEstimator se= new SharpEstimator();
						// Plucker solution: point on the axis (q0) followed by the axis direction (v)
						double [] paramInit=se.getPluckerSolution(coordinates,normals,1);


						q0.x= paramInit[0]; q0.y= paramInit[1]; q0.z=paramInit[2];
						v.x=paramInit[3]; v.y=paramInit[4]; v.z=paramInit[5];
						r.set(q0);

						if(!planenormal.equals(v))
						{
							planenormal.cross(planenormal, v);
							planenormal.normalize();

							axisangle[0]=planenormal.x;
							axisangle[1]=planenormal.y;
							axisangle[2]=planenormal.z;
							axisangle[3]=-Math.acos(v.z);

							Rotateaxis = new AxisAngle4d(axisangle);
							qRotateaxis.set(Rotateaxis);
							rotator2.setRotation(qRotateaxis);

							for(int j=0;j<coordinates.length;j++)
							{
								coordinates[j].sub(r);
							}

							for(int j=0;j<coordinates.length;j++)
							{
								rotator2.transform(coordinates[j]);
							}

							for(int j=0;j<normals.length;j++)
							{
								rotator2.transform(normals[j]);
							}

							rotator2.transform(v);

							r.scale(-1.0);

							rotator2.transform(r);

							System.out.println(" V ="+v);
							System.out.println(" r ="+r);

							rotcentroid.rotZ(Math.acos(r.x/r.length()));

							for(int j=0;j<coordinates.length;j++)
							{
								rotcentroid.transform(coordinates[j]);
							}

							for(int j=0;j<normals.length;j++)
							{
								rotcentroid.transform(normals[j]);
							}

							rotcentroid.transform(v);
							rotcentroid.transform(r);
							System.out.println(" V ="+v);
							System.out.println(" r ="+r);
						}

						branchParent.detach();
						geom.setCoordinates(0,coordinates);
						geom.setNormals(0,normals);
						spinTg.addChild(branchParent);



						if(showprofile)
							se.evaluateErrorFunctional(coordinates,normals,new Point3d(0.0,0.0,0.0),new Point3d(0.0,0.0,1.0),0,true);


					}

				}
				/**
				 * Translates the data so that pt is at the origin, then rotates so that dir maps
				 * onto +z. dir is normalized in place, so the caller's vector changes. The results
				 * are written back to each geometry while the group is detached, then the group is
				 * re-attached and its view transform reset.
				 */
				public void AlignDatatoZAxis(int setnum,Point3d pt, Vector3d dir)
				{

					Point3d [] coordinates=null;;
					Vector3f [] normals = null;;

					BranchGroup branchParent= searchTree(setnum);
					Vector shapeVector = saveGroup(branchParent);

					double [] axisangle = new double[4];
					Vector3d planenormal= new Vector3d(0.0,0.0,1.0);
					Transform3D rotator2 = new Transform3D();
					AxisAngle4d Rotateaxis= new AxisAngle4d(axisangle);
					Quat4d qRotateaxis= new Quat4d();
					TransformGroup spinTg= searchTransformTree(setnum);
					branchParent.detach();

					for(int i = 0; i < shapeVector.size(); i++)
					{
						GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
						Point3d centroid= new Point3d();

						coordinates= new Point3d[geom.getVertexCount()];

						for(int j = 0; j < geom.getVertexCount(); j++)
							coordinates[j] = new Point3d();
						geom.getCoordinates(0, coordinates);

						if((geom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS)
						{
							normals = new Vector3f[geom.getVertexCount()];
							for(int j = 0; j < geom.getVertexCount(); j++)
								normals[j] = new Vector3f();
							geom.getNormals(0, normals);
						}

						for(int j=0;j<coordinates.length;j++)
						{
							coordinates[j].sub(pt);
						}

						dir.normalize();
						planenormal= new Vector3d(0.0,0.0,1.0);
						// rotate about the axis perpendicular to both z and dir so that dir maps onto z
						if(!planenormal.equals(dir))
						{
							planenormal.cross(planenormal, dir);
							planenormal.normalize();

							axisangle[0]=planenormal.x;
							axisangle[1]=planenormal.y;
							axisangle[2]=planenormal.z;
							axisangle[3]=-Math.acos(dir.z);

							Rotateaxis = new AxisAngle4d(axisangle);
							System.out.println("AxisAngle4d "+Rotateaxis.toString());
							qRotateaxis= new Quat4d();
							qRotateaxis.set(Rotateaxis);
							System.out.println("Quaternion "+qRotateaxis.toString());
							rotator2= new Transform3D();
							rotator2.setRotation(qRotateaxis);

							for(int j=0;j<coordinates.length;j++)
							{
								rotator2.transform(coordinates[j]);
							}

							if((geom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS)
							{
								for(int j=0;j<normals.length;j++)
								{
									rotator2.transform(normals[j]);
								}
							}
						}
						geom.setCoordinates(0, coordinates);
						if((geom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS)
							geom.setNormals(0, normals);
					}

					spinTg.addChild(branchParent);
					setViewingTransform(setnum);
				}

				public void AlignDatatoZAxis(int setnum,double [] paramvals, Point3d centroid)
				{

					Point3d [] coordinates=null;;
					Vector3f [] normals = null;;

					BranchGroup branchParent= searchTree(setnum);
					Vector shapeVector = saveGroup(branchParent);


					Point3d localcenter = new Point3d();

					localcenter=getDataCenterXYZ(branchParent);

					TransformGroup spinTg= searchTransformTree(setnum);

					branchParent.detach();

					for(int i = 0; i < shapeVector.size(); i++)
					{
						GeometryArray geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
						Point3d centroid2= new Point3d();

						coordinates= new Point3d[geom.getVertexCount()];


						for(int j = 0; j < geom.getVertexCount(); j++)
							coordinates[j] = new Point3d();
						geom.getCoordinates(0, coordinates);

						normals = new Vector3f[geom.getVertexCount()];
						for(int j = 0; j < geom.getVertexCount(); j++)
							normals[j] = new Vector3f();
						geom.getNormals(0, normals);

						localcenter= PolynomialFit.data_center3D(coordinates);

						System.out.println("Centroid = "+localcenter);

						Point3d axispt1= new Point3d(centroid);
						Point3d axispt2= new Point3d(centroid);

						axispt1.z+=1.0;
						axispt1.x+=paramvals[0];

						axispt2.x+=paramvals[0];

						Transform3D rotationMatrix = new Transform3D();

						Transform3D rotX = new Transform3D();
						Transform3D rotY = new Transform3D();
						Transform3D rotZ = new Transform3D();

						// paramvals[1..3] are the rotation angles about x, y and z
						rotX.rotX(paramvals[1]);
						rotY.rotY(paramvals[2]);
						rotZ.rotZ(paramvals[3]);


						rotationMatrix.mul(rotX);
						rotationMatrix.mul(rotY);
						rotationMatrix.mul(rotZ);

						rotationMatrix.normalize();

						System.out.println("Rotation Matrix "+rotationMatrix);

						rotationMatrix.invert();

						System.out.println("Rotation Matrix Inverse"+rotationMatrix);

						for(int j=0;j<coordinates.length;j++)
						{
							rotationMatrix.transform(coordinates[j]);

						}

						for(int j=0;j<normals.length;j++)
						{
							rotationMatrix.transform(normals[j]);
						}

						for(int j=0;j<coordinates.length;j++)
						{
							coordinates[j].add(axispt2);
						}


						rotationMatrix.transform(axispt1);
						rotationMatrix.transform(axispt2);


						System.out.println("Axis point 1 = "+axispt1);
						System.out.println("Axis point 2 = "+axispt2);


						SharpEstimator se = new SharpEstimator();
						se.evaluateErrorFunctional(coordinates, normals,new Point3d(0.0,0.0,0.0),new Point3d(0.0,0.0,1.0), 0, true);

						geom.setCoordinates(0,coordinates);
						geom.setNormals(0,normals);
					}

					spinTg.addChild(branchParent);

					setViewingTransform(setnum);

				}

			

    public BranchGroup estimateAxisofSymmetry(int setnum) {
        int numpoints;
        int i, j;

        Point3d coordinates[] = null;
        Vector3f normals[] = null;
        Point3d icoordinates[] = null;
        Vector3f inormals[] = null;

        GeometryArray geom;
        IndexedGeometryArray igeom;

        BranchGroup sBG = null;

        BranchGroup branchParent = searchTree(setnum);
        TransformGroup spinTg = searchTransformTree(setnum);

        Transform3D Xform = new Transform3D();

        spinTg.getTransform(Xform);
        Xform.getScale();

        Vector shapeVector = saveGroup(branchParent);
        numpoints = getNumPolygons(setnum) * 3;
        if (numpoints == 0) {
            numpoints = getNumPoints(setnum);
        }

        System.out.println("Translating data centroid to origin for Euclidean invariant estimation");
        removeDataCenterXYZ(setnum);

        Point3d datacenter = Renderer.getDataCenterXYZ(branchParent);
        branchParent.detach();
        for (i = 0; i < shapeVector.size(); i++) {
            igeom = null;
            Shape3D newshape = (Shape3D) shapeVector.elementAt(i);
            GeometryArray oldgeom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
            geom = oldgeom;

            Object userdata = newshape.getUserData();
            SharpSurfaceProcessor surfaceProcessor = null;
            if (userdata != null && userdata instanceof SharpSurfaceProcessor) {
                surfaceProcessor = (SharpSurfaceProcessor) userdata;
            }

            if (geom instanceof IndexedGeometryArray) {
                igeom = (IndexedGeometryArray) geom;
                geom = Java3DGeometryUtils.generateGeometryArray(igeom);
            }

            if (geom instanceof TriangleArray || geom instanceof PointArray) {

                if (geom instanceof PointArray) {
                    if ((geom.getVertexFormat() & GeometryArray.NORMALS) != GeometryArray.NORMALS) {
                        // Estimate the normals of these points
                        GeometryArray newgeom = this.estimateShapeNormals(newshape);
                        newshape.setGeometry(newgeom);
                        geom = newgeom;

                        Appearance a = new Appearance();
                        Java3DUtils.setStandardPermissions(a);
                        PointAttributes pta = new PointAttributes();
                        pta.setPointSize(1.0f);
                        pta.setCapability(PointAttributes.ALLOW_SIZE_READ);
                        pta.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
                        a.setPointAttributes(pta);
                        newshape.setAppearance(a);
                        Java3DUtils.setStandardPermissions(newshape);

                    }
                }

                // Get the coordinates and normals
                coordinates = new Point3d[geom.getVertexCount()];
                normals = new Vector3f[geom.getVertexCount()];
                for (j = 0; j < geom.getVertexCount(); j++) {
                    coordinates[j] = new Point3d();
                    normals[j] = new Vector3f();
                }
                Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, geom);
                // translate data centroid to origin
                for (j = 0; j < coordinates.length; j++) {
                    coordinates[j].x -= datacenter.x;
                    coordinates[j].y -= datacenter.y;
                    coordinates[j].z -= datacenter.z;
                }

                if (igeom != null) {
                    icoordinates = new Point3d[igeom.getVertexCount()];
                    inormals = new Vector3f[igeom.getVertexCount()];
                    for (j = 0; j < igeom.getVertexCount(); j++) {
                        icoordinates[j] = new Point3d();
                        inormals[j] = new Vector3f();
                    }
                    Java3DGeometryUtils.universalGetCoordinates(icoordinates, inormals, igeom);

                    // translate data centroid to origin
                    for (j = 0; j < icoordinates.length; j++) {
                        icoordinates[j].x -= datacenter.x;
                        icoordinates[j].y -= datacenter.y;
                        icoordinates[j].z -= datacenter.z;
                    }

                }
                SharpEstimator se = new SharpEstimator();
                int solution_number;
                solution_number = 1;

                Vector3d q0 = new Vector3d();
                Vector3d v = new Vector3d();
                Vector3d r;
                double axisangle[] = new double[4];
                Vector3d planenormal = new Vector3d(0, 0, 1);

                Transform3D rotator2 = new Transform3D();
                Transform3D rotcentroid = new Transform3D();
                AxisAngle4d Rotateaxis;
                Quat4d qRotateaxis;
                r = new Vector3d();

                double ptInit[] = new double[4];
                double[] param;
                for (j = 0; j < ptInit.length; j++) {
                    ptInit[j] = 0;
                }

                param = se.getPluckerSolution(coordinates, normals, solution_number);
                q0.x = param[0];
                q0.y = param[1];
                q0.z = param[2];
                v.x = param[3];
                v.y = param[4];
                v.z = param[5];

                r.set(q0);

                if (!planenormal.equals(v)) {
                    // Compute the rotation axis orthogonal to planenormal and v
                    planenormal.cross(planenormal, v);
                    planenormal.normalize();
                    axisangle[0] = planenormal.x;
                    axisangle[1] = planenormal.y;
                    axisangle[2] = planenormal.z;
                    axisangle[3] = -Math.acos(v.z);

                    Rotateaxis = new AxisAngle4d(axisangle);
                    qRotateaxis = new Quat4d();
                    qRotateaxis.set(Rotateaxis);
                    rotator2.setRotation(qRotateaxis);

                    r.negate();
                    rotator2.setTranslation(r);
                    if (igeom != null) {
                        // transform the vertices
                        for (j = 0; j < icoordinates.length; j++) {
                            rotator2.transform(icoordinates[j]);
                        }
                        // rotate the normals
                        for (j = 0; j < inormals.length; j++) {
                            rotator2.transform(inormals[j]);
                        }
                    }

                    // transform the vertices
                    for (j = 0; j < coordinates.length; j++) {
                        rotator2.transform(coordinates[j]);
                    }
                    // rotate the normals
                    for (j = 0; j < normals.length; j++) {
                        rotator2.transform(normals[j]);
                    }
                    rotator2.transform(v);
                    r.scale(-1);
                    rotator2.transform(r);
                    System.out.println(" V =" + v);
                    System.out.println(" r =" + r);

                    double thetacentroid;
                    thetacentroid = Math.acos(r.x / r.length());
                    rotcentroid.rotZ(thetacentroid);

                    for (j = 0; j < coordinates.length; j++) {
                        rotcentroid.transform(coordinates[j]);
                    }
                    // rotate the normals
                    for (j = 0; j < normals.length; j++) {
                        rotcentroid.transform(normals[j]);
                    }

                    if (igeom != null) {
                        // rotate the vertices
                        for (j = 0; j < icoordinates.length; j++) {
                            rotcentroid.transform(icoordinates[j]);
                        }
                        // rotate the normals
                        for (j = 0; j < inormals.length; j++) {
                            rotcentroid.transform(inormals[j]);
                        }
                    }

                    rotcentroid.transform(v);
                    rotcentroid.transform(r);
                    System.out.println(" V =" + v);
                    System.out.println(" r =" + r);

                    for (j = 0; j < coordinates.length; j++) {
                        coordinates[j].sub(r);
                    }

                    if (igeom != null) {
                        // translate the vertices
                        for (j = 0; j < icoordinates.length; j++) {
                            icoordinates[j].sub(r);
                        }
                    }
                    ptInit[0] = r.length();
                    System.out.println("ptInit[0] =" + ptInit[0]);

                }

                Java3DGeometryUtils.universalSetCoordinates(coordinates, normals, geom);
                Java3DGeometryUtils.universalSetCoordinates(icoordinates, inormals, igeom);

                Point3d temppts[];
                Point3d axispts0[] = new Point3d[2];
                temppts = se.estimateAxisofSymmetry(coordinates, normals, datacenter, ptInit, 0);
                axispts0[0] = temppts[0];
                axispts0[1] = temppts[1];
                if (igeom != null) {
                    // translate the vertices
                    for (j = 0; j < icoordinates.length; j++) {
                        icoordinates[j].sub(axispts0[0]);
                    }
                }
                for (j = 0; j < coordinates.length; j++) {
                    coordinates[j].sub(axispts0[0]);
                }
                axispts0[1].sub(axispts0[0], axispts0[1]);
                v = new Vector3d(axispts0[1]);
                v.normalize();
                // Align the axis of symmetry with the z-axis
                planenormal = new Vector3d(0, 0, 1);
                if (!planenormal.equals(v)) {
                    planenormal.cross(planenormal, v);
                    planenormal.normalize();
                    axisangle[0] = planenormal.x;
                    axisangle[1] = planenormal.y;
                    axisangle[2] = planenormal.z;
                    axisangle[3] = -Math.acos(v.z);

                    Rotateaxis = new AxisAngle4d(axisangle);
                    System.out.println("AxisAngle4d " + Rotateaxis.toString());
                    qRotateaxis = new Quat4d();
                    qRotateaxis.set(Rotateaxis);
                    System.out.println("Quaternion " + qRotateaxis.toString());
                    rotator2 = new Transform3D();
                    rotator2.setRotation(qRotateaxis);
                    if (igeom != null) {
                        // rotate the vertices
                        for (j = 0; j < icoordinates.length; j++) {
                            rotator2.transform(icoordinates[j]);
                        }
                        // rotate the normals
                        for (j = 0; j < inormals.length; j++) {
                            rotator2.transform(inormals[j]);
                        }
                    }
                    // rotate the vertices
                    for (j = 0; j < coordinates.length; j++) {
                        rotator2.transform(coordinates[j]);
                    }
                    // rotate the normals
                    for (j = 0; j < normals.length; j++) {
                        rotator2.transform(normals[j]);
                    }

                }
                se.evaluateErrorFunctional(coordinates, normals, new Point3d(0, 0, 0), new Point3d(0, 0, 1), 0, true);
                branchParent.detach();
                if (igeom != null) {
                    igeom.setCoordinates(0, icoordinates);
                    igeom.setNormals(0, inormals);
                    newshape.setGeometry(igeom);
                } else {
                    geom.setCoordinates(0, coordinates);
                    geom.setNormals(0, normals);
                    newshape.setGeometry(geom);
                }
                spinTg.addChild(branchParent);
                Curve2D profilecurve = se.poly2d.getCurve2D(1);

                SurfaceGenerator surfGen = new SurfaceGenerator();
                ImplicitPolynomial normIP;
                ImplicitPolynomial profileIP;
                Point3d boundMax = new Point3d();
                Point3d boundMin = new Point3d();
                Point3d dataCenterXYZ = new Point3d();
                double cubesize;
                boundMax = Java3DUtils.getMaxXYZ(coordinates);
                boundMin = Java3DUtils.getMinXYZ(coordinates);
                dataCenterXYZ = getDataCenterXYZ(branchParent);
                Point2d profileMax = profilecurve.getDataMax();
                //Extend the viewing area so that all the surfaces can be viewed.
                boundMin.y = -1.1 * profileMax.x;
                boundMin.x = -1.1 * profileMax.x;
                boundMax.x = 1.1 * profileMax.x;
                boundMax.y = 1.1 * profileMax.x;
                boundMin.z = 1.1 * boundMin.z;
                boundMax.z = 1.1 * boundMax.z;

                cubesize = ((boundMax.x - boundMin.x) + (boundMax.y - boundMin.y) + (boundMax.z - boundMin.z)) / 250;
                double tolerance = 0;

//  Convert profile curve into sharp surface using polynomial redundancy elimination
                double[] coeffs2D;
                double[] oddcoeffs2D;
                double[] coeffs3D;
                double[] RHS_squared;
                double[] LHS_squared;
                int degree2D;
                int degree3D;
                int monom;
                int xpow, ypow;
                Vector polys = profilecurve.getPolynomials();
                normIP = (ImplicitPolynomial) ((ImplicitPolynomial2D) polys.elementAt(0));
                // Copy the polynomial in case we need another one later
                profileIP = normIP.copy();
                coeffs2D = profileIP.getCoefficients();
                degree2D = profileIP.getDegree();

                // Convert the 2D Polynomial to a 3D Polynomial
                PolynomialFit pfit = new PolynomialFit();

                monom = 0;
                System.out.println("2D polynomial");
                for (j = 0; j <= degree2D; j++) {
                    for (int k = 0; k <= j; k++) {
                        System.out.println(coeffs2D[monom++] + " x^" + (j - k) + "y^" + k);
                    }
                }
                oddcoeffs2D = new double[coeffs2D.length];
                monom = 0;
//  Separate coefficients for odd terms in x
                for (j = 0; j <= degree2D; j++) {
                    for (int k = 0; k <= j; k++) {
                        if ((j - k) % 2 == 1) {
                            oddcoeffs2D[ImplicitPolynomial2D.getMonomialIndex(j - k, k)] = -coeffs2D[monom];
                            coeffs2D[monom] = 0;
                        }
                        monom++;
                    }
                }
                RHS_squared = ImplicitPolynomial2D.multiply2Dpolynomials(degree2D, coeffs2D, degree2D, coeffs2D);
                LHS_squared = ImplicitPolynomial2D.multiply2Dpolynomials(degree2D, oddcoeffs2D, degree2D, oddcoeffs2D);
                for (j = 0; j < LHS_squared.length; j++) {
                    LHS_squared[j] *= -1;
                }
                monom = 0;
                Matrix rhsMatrix = new Matrix(RHS_squared.length, 1);
                for (int m = 0; m <= degree2D * 2; m++) {
                    for (int n = 0; n <= m; n++) {
                        xpow = m - n;
                        ypow = n;
//                       mapping easier if all initial coeffs are on RHS of surface equation
                        if (xpow > 0 && xpow % 2 == 0) {
                            RHS_squared[ImplicitPolynomial2D.getMonomialIndex(xpow / 2, ypow)] = RHS_squared[monom];
                            RHS_squared[monom] = 0;
                        }
                    monom++;
                    }
                }
                monom = 0;
                for (int m = 0; m <= degree2D * 2; m++) {
                    for (int n = 0; n <= m; n++) {
                        xpow = m - n;
                        ypow = n;
                        if (xpow > 0 && xpow % 2 == 0) {
                            RHS_squared[ImplicitPolynomial2D.getMonomialIndex(xpow / 2, ypow)] += LHS_squared[ImplicitPolynomial2D.getMonomialIndex(xpow, ypow)];
                        }
                    monom++;
                    }
                }
                degree3D = 2 * degree2D;
                Matrix coeffs3DMatrix = pfit.computeSymmetric3DCoefficients(degree2D, RHS_squared);
                coeffs3D = new double[coeffs3DMatrix.getRows()];
                for (int m = 0; m < coeffs3DMatrix.getRows(); m++) {
                    coeffs3D[m] = coeffs3DMatrix.data[m][0];
                }
                System.out.println("3D polynomial");
                for (int m = 0; m < coeffs3DMatrix.getRows(); m++) {
                    System.out.println("M[" + m + "] = " + coeffs3D[m]);
                }

                // Use the 3D polynomial to create a sharp surface object
                sBG = TesselateIP(setnum, degree3D, coeffs3D, cubesize, tolerance, boundMin, boundMax, dataCenterXYZ, false);
                System.out.println("Done tesselating surface.");

                Point3d axes[];
                axes = new Point3d[2];
                // Draw the axis of symmetry to visually confirm correct location

                axes[0] = new Point3d(0,0,100);
                axes[1] = new Point3d(0,0,-100);

                // Create a cylinder along the axis
                attachCylinderShape3D(sBG, axes);
                setViewingTransform(setnum);

            } // if a geometry surface
        }// for i
        return sBG;
    }

    public void attachCylinderShape3D(BranchGroup sBG, Point3d axes_pts[]) {
        ObjectFileMaterial p;
        Material m;
        Appearance a;
//      Create and add the cylinder for the tesselation axis

        p = new ObjectFileMaterial();
        m = new Material();
        Java3DUtils.setStandardPermissions(m);
        a = new Appearance();
        Java3DUtils.setStandardPermissions(a);
        p.Ka = new Color3f(0.4449f, 0.0000f, 0.0000f);
        p.Kd = new Color3f(0.7714f, 0.0f, 0.0f);
        p.Ks = new Color3f(0.8857f, 0.0f, 0.0f);
        p.Ns = 136.43f;
        p.illum = 2;
        p.transparent = false;
        if (p.Ka != null) {
            m.setAmbientColor(p.Ka);
        }
        if (p.Kd != null) {
            m.setDiffuseColor(p.Kd);
        }
        if (p.Ks != null && p.illum != 1) {
            m.setSpecularColor(p.Ks);
        } else if (p.illum == 1) {
            m.setSpecularColor(0, 0, 0);
        }
        if (p.illum >= 1) {
            m.setLightingEnable(true);
        } else if (p.illum == 0) {
            m.setLightingEnable(false);
        }
        if (p.Ns != -1) {
            m.setShininess(p.Ns);
        }
        if (p.transparent) {
            a.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.8f));
        }
        a.setMaterial(m);

        float radius;
        float height;

        radius = (float) 3.0;
        height = (float) 200.0;
        Cylinder a_axisShape;
        a_axisShape = new Cylinder(radius, height);
        TransformGroup cylinderTG = new TransformGroup();
        Transform3D cylinderTrans = Renderer.computeCylinderToAxisTransformation(new Point3d(0,0,0), new Vector3d(0,0,1));
        cylinderTG.setTransform(cylinderTrans);
        a_axisShape.setAppearance(a);
        cylinderTG.addChild(a_axisShape);
        sBG.addChild(cylinderTG);
    }

    public static Transform3D computeCylinderToAxisTransformation(Point3d location, Vector3d direction) {
        Transform3D t3d = new Transform3D();
        Vector3d v, translation;
        Quat4d qRotateaxis;
        AxisAngle4d Rotateaxis;
        translation = new Vector3d(location);
        t3d.setTranslation(translation);
        direction.normalize();
        v = new Vector3d(direction);
        Vector3d planenormal = new Vector3d(0, 1, 0);
        double axisangle[] = new double[4];
        if (!planenormal.equals(v)) {
            planenormal.cross(planenormal, v);
            planenormal.normalize();
            axisangle[0] = planenormal.x;
            axisangle[1] = planenormal.y;
            axisangle[2] = planenormal.z;
            axisangle[3] = -Math.acos(v.y);
            Rotateaxis = new AxisAngle4d(axisangle);
            qRotateaxis = new Quat4d();
            qRotateaxis.set(Rotateaxis);
            qRotateaxis.inverse();
            t3d.setRotation(qRotateaxis);
        }
        return t3d;
    }

    public void getMeshBoundaryPoints(int setnum, int edgethresh, String ofname) {
        GeometryArray geom;
        Point3d coordinates[] = null;
        Vector3f normals[] = null;
        Transform3D TotalXForm;
        int coordinate_index = 1;
        int normal_index = 1;
        String XStr;

        BranchGroup branchParent = searchTree(setnum);
        Vector shapeVector = saveGroup(branchParent);

        for (int i = 0; i < shapeVector.size(); i++) {
            geom = (GeometryArray) ((Shape3D) shapeVector.elementAt(i)).getGeometry();
            if (geom instanceof IndexedGeometryArray) {
                geom = Java3DGeometryUtils.generateGeometryArray((IndexedGeometryArray) geom);
            }
            TotalXForm = new Transform3D();
            ((Shape3D) shapeVector.elementAt(i)).getLocalToVworld(TotalXForm);

            XStr = new String(geom.getClass().toString());

            if (XStr.endsWith(".TriangleArray")) {

                coordinates = new Point3d[geom.getVertexCount()];
                for (int j = 0; j < coordinates.length; j++) {
                    coordinates[j] = new Point3d();
                }
                geom.getCoordinates(0, coordinates);

                normals = new Vector3f[geom.getVertexCount()];
                for (int j = 0; j < normals.length; j++) {
                    normals[j] = new Vector3f();
                }
                geom.getNormals(0, normals);
                int edgepts = 0;
                boolean repeat[] = new boolean[coordinates.length];
                boolean edgept[] = new boolean[coordinates.length];
                for (int j = 0; j < coordinates.length; j++) {
                    repeat[j] = false;
                    edgept[j] = false;
                }
                int repeats, k;
                for (int j = 0; j < coordinates.length; j++) {
                    if (repeat[j] != true) {
                        repeats = 1;
                        for (k = j + 1; k < coordinates.length; k++) {
                            if (coordinates[j].equals(coordinates[k])) {
                                repeat[k] = true;
                                repeats++;
                            }
                        }
                        if (repeats < edgethresh) {
                            edgept[j] = true;
                            edgepts++;
                        }
                    }
                }
                try {
                    FileOutputStream fos = new FileOutputStream(ofname);
                    fos.write(new String("# ShaRP Point File ver. 1.0\n").getBytes());
                    // The header gives the number of points; the normal lines, prefixed with "%",
                    // come before the point lines in the same order, as MatrixStream writes them.
                    fos.write(new String(new Integer(edgepts).toString() + "\n").getBytes());

                    for (int j = 0; j < coordinates.length; j++) {
                        if (edgept[j]) {
                            fos.write(new String("%" + normals[j].x + " " + normals[j].y + " " + normals[j].z + "\n").getBytes());
                        }
                    }//for j
                    for (int j = 0; j < coordinates.length; j++) {
                        if (edgept[j]) {
                            System.out.println("Found edgept " + coordinates[j]);
                            fos.write(new String(coordinates[j].x + " " + coordinates[j].y + " " + coordinates[j].z + "\n").getBytes());
                        }
                    }//for j
                    fos.close();
                    // Make separate temporary point and normal files

                    java.io.FileOutputStream fos1 = new java.io.FileOutputStream("temp_pts.data");
                    java.io.FileOutputStream fos2 = new java.io.FileOutputStream("temp_norms.data");

                    for (int j = 0; j < coordinates.length; j++) {
                        if (edgept[j]) {
                            System.out.println("Found edgept " + coordinates[j]);
                            fos1.write(new String(coordinates[j].x + " " + coordinates[j].y + " " + coordinates[j].z + "\n").getBytes());
                        }
                    }//for j
                    for (int j = 0; j < coordinates.length; j++) {
                        if (edgept[j]) {
                            fos2.write(new String("% " + normals[j].x + " " + normals[j].y + " " + normals[j].z + "\n").getBytes());
                        }
                    }//for j
                    fos1.close();
                    fos2.close();
                }//try
                catch (Exception e) {
                    System.out.println(e);
                }
            }//if
        }

    }


   /**
    * Turn short surface normals on or off
    * We have to remove the branchgroup, add the shape3d, reattach the branchgroup
    * @param datasets the numbers of the data sets
    */
   public void showNormals(boolean normals_on, int[] datasets)
   {
      BranchGroup bgs[] = new BranchGroup[datasets.length];
      for(int k = 0; k < datasets.length; k++)
      {
         BranchGroup branchParent = searchTree(datasets[k]);
         bgs[k] = branchParent;         
      }
      showNormals(normals_on, bgs);
   }
   
   public void showNormals(boolean normals_on, BranchGroup bgs[])
   {
      Point3d positions[] = new Point3d[bgs.length];
      Point3d boundingBoxMidpoint = new Point3d();
      
      for(int i = 0; i < positions.length; i++)
         positions[i] = new Point3d();
      
      double maxDimension = getObjectScaleAndPosition(bgs,
         positions, boundingBoxMidpoint);

      ShowNormalsOp showNormalsOp = new ShowNormalsOp(maxDimension, normals_on);
      showNormalsOp.executeOnSubtrees(bgs, Java3DSceneGraphOperator.OP_SHAPE3D);
   }

   class ShowNormalsOp extends Java3DSceneGraphOperator
   {
      boolean normals_on;
      double maxDimension;

      ShowNormalsOp(double maxDimension, boolean state)
      {
         this.maxDimension = maxDimension;
         setState(state);
      }

      void setState(boolean state)
      {
         normals_on = state;
      }

      public Object execute(Node node)
      {
         if(node instanceof Shape3D)
         {
            Shape3D newshape = (Shape3D) node;
            LineArray lines = null;
            IndexedLineArray ilines = null;
            double normlength = maxDimension / 80;

            if(normals_on)
            {
               int numpoints = 0;
               GeometryArray geom = (GeometryArray) newshape.getGeometry();
               if(geom instanceof TriangleArray)
               {
                  // numpoints counts primitives, not vertices: 12 triangle vertices give 4.
                  numpoints = geom.getVertexCount() / 3;
               }
               else if(geom instanceof IndexedTriangleArray)
               {
                  numpoints = ((IndexedGeometryArray) geom).getIndexCount() / 3;
               }
               else if(geom instanceof QuadArray)
               {
                  numpoints = geom.getVertexCount() / 4;
               }
               else if(geom instanceof IndexedQuadArray)
               {
                  numpoints = ((IndexedGeometryArray) geom).getIndexCount() / 4;
               }
               else if(geom instanceof PointArray)
               {
                  numpoints = geom.getVertexCount();
               }
               else if(geom instanceof IndexedPointArray)
               {
                  numpoints = ((IndexedGeometryArray) geom).getIndexCount();
               }
               int current_point = 0;

               int current_normal = 0;

               lines = null;
               ilines = null;
               Object userdata = newshape.getUserData();
               SharpGeometryInfo geominfo = null;
               if(userdata != null && userdata instanceof SharpGeometryInfo)
                  geominfo = (SharpGeometryInfo) userdata;
               Point3d[] coordinates = new Point3d[geom.getVertexCount()];
               Vector3f normals[] = new Vector3f[geom.getVertexCount()];
               for(int j = 0; j < geom.getVertexCount(); j++)
               {
                  coordinates[j] = new Point3d();
                  normals[j] = new Vector3f();
               }
               Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, geom);

               if(geom instanceof PointArray || geom instanceof TriangleArray
                  || geom instanceof QuadArray
                  || (geom instanceof TriangleStripArray && normals_on))
               {
                  lines = new LineArray(coordinates.length * 2, LineArray.COORDINATES | LineArray.NORMALS);
                  // The loop writes two vertices per coordinate, and the array is sized to match.
                  for(int j = 0; j < coordinates.length; j++)
                  {
                     Point3d normpt = new Point3d(coordinates[j]);
                     normpt.x += normlength * normals[j].x;
                     normpt.y += normlength * normals[j].y;
                     normpt.z += normlength * normals[j].z;

                     lines.setCoordinate(current_point++, coordinates[j]);
                     lines.setCoordinate(current_point++, normpt);

                     lines.setNormal(current_normal++, normals[j]);
                     Vector3f normvec = new Vector3f(normals[j]);
                     lines.setNormal(current_normal++, normvec);
                  }
               }
               if(geom instanceof IndexedGeometryArray && normals_on)
               {
                  IndexedGeometryArray itris = (IndexedGeometryArray) geom;
                  int[] coordinateIndices = new int[itris.getIndexCount()];
                  int[] normalIndices = new int[itris.getIndexCount()];
                  itris.getCoordinateIndices(0, coordinateIndices);
                  itris.getNormalIndices(0, normalIndices);

                  lines = new LineArray(itris.getIndexCount() * 2, LineArray.COORDINATES | LineArray.NORMALS);
                  for(int j = 0; j < normalIndices.length; j++)
                  {
                     Point3d normpt = new Point3d(coordinates[coordinateIndices[j]]);
                     normpt.x += normlength * normals[normalIndices[j]].x;
                     normpt.y += normlength * normals[normalIndices[j]].y;
                     normpt.z += normlength * normals[normalIndices[j]].z;

                     lines.setCoordinate(current_point++, coordinates[coordinateIndices[j]]);
                     lines.setCoordinate(current_point++, normpt);

                     lines.setNormal(current_normal++, normals[normalIndices[j]]);
                     Vector3f normvec = new Vector3f(normals[normalIndices[j]]);
                     lines.setNormal(current_normal++, normvec);
                  }
               }

               DynamicShape3D lineShape = new DynamicShape3D();
               Java3DUtils.setStandardPermissions(lineShape);
               if(lines != null)
               {
                  // These capability bits are set so the line geometry can be read and changed
                  // once it is live.
                  lines.setCapability(GeometryArray.ALLOW_INTERSECT);
                  lines.setCapability(GeometryArray.ALLOW_COUNT_READ);
                  lines.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
                  lines.setCapability(GeometryArray.ALLOW_NORMAL_READ);
                  Java3DUtils.setStandardPermissions(lines);

                  lineShape.setGeometry(lines);
               }

               if(ilines != null)
               {
                  ilines.setCapability(GeometryArray.ALLOW_INTERSECT);
                  ilines.setCapability(GeometryArray.ALLOW_COUNT_READ);
                  ilines.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
                  ilines.setCapability(GeometryArray.ALLOW_NORMAL_READ);

                  lineShape.setGeometry(ilines);
               }
               ObjectFileMaterial objMaterial = new ObjectFileMaterial();
               Material j3dMaterial = new Material();
               Java3DUtils.setStandardPermissions(j3dMaterial);
               Appearance appearance = new Appearance();
               Java3DUtils.setStandardPermissions(appearance);
                          
               objMaterial.Ka = new Color3f(0.4449F, 0.0F, 0.0F);
               objMaterial.Kd = new Color3f(0.7714F, 0.0F, 0.0F);
               objMaterial.Ks = new Color3f(0.8857F, 0.0F, 0.0F);
               objMaterial.Ns = 136.43F;
               objMaterial.illum = 2;
               objMaterial.transparent = false;

               if(objMaterial.Ka != null)
                  j3dMaterial.setAmbientColor(objMaterial.Ka);
               if(objMaterial.Kd != null)
                  j3dMaterial.setDiffuseColor(objMaterial.Kd);
               if(objMaterial.Ks != null && objMaterial.illum != 1)
                  j3dMaterial.setSpecularColor(objMaterial.Ks);
               else if(objMaterial.illum == 1)
                  j3dMaterial.setSpecularColor(0.0F, 0.0F, 0.0F);

               if(objMaterial.illum >= 1)
                  j3dMaterial.setLightingEnable(true);
               else if(objMaterial.illum == 0)
                  j3dMaterial.setLightingEnable(false);

               if(objMaterial.Ns != -1)
                  j3dMaterial.setShininess(objMaterial.Ns);

               if(objMaterial.transparent)
               {
                  appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.8f));
               }
               
               appearance.setMaterial(j3dMaterial);
               lineShape.setAppearance(appearance);
                      
               System.out.println("Adding Shape3D to BranchGroup.");
               Group mommy = (Group) newshape.getParent();
               
               // search the parenthood of the Shape3D to find its BranchGroup
               Group daddyBG = (Group) newshape.getParent();
               while(daddyBG instanceof BranchGroup == false)
                  daddyBG = (Group) daddyBG.getParent();
               
               Group daddyDaddy = (Group) daddyBG.getParent();
               ((BranchGroup) daddyBG).detach();
               
               BranchGroup lineBG = new BranchGroup();
               Java3DUtils.setStandardPermissions(lineBG);
               lineBG.setUserData("showNormals()");
               
               lineBG.addChild(lineShape);
               mommy.addChild(lineBG);
               daddyDaddy.addChild(daddyBG);
            }
            else // normals are off...
            {
               // detach and get rid of the lineshape
               Group mommy = (Group) newshape.getParent();
               Enumeration childNodesEnum = mommy.getAllChildren();
               while(childNodesEnum.hasMoreElements())
               {
                  Node childNode = (Node) childNodesEnum.nextElement();
                  if(childNode instanceof BranchGroup)
                  {
                     BranchGroup lineBG = (BranchGroup) childNode;
                     Object userData = lineBG.getUserData();
                     if(userData instanceof String && ((String) userData).equals("showNormals()"))
                        lineBG.detach();
                  }
               }
            }
         }
         return null;
      }
   }


   public void addChild(BranchGroup child)
   {
      addChild(child, objTrans);
   }

   public void addChild(BranchGroup child, javax.media.j3d.Group parent)
   {
      BranchGroup newgroup = new BranchGroup();
      Java3DUtils.setStandardPermissions(newgroup);
      
      ListenableTransformGroup spinTg = new ListenableTransformGroup();
      spinTg.addListener(renderApp.getMouseTransformAdapter());

      Java3DUtils.setStandardPermissions(spinTg);
      spinTg.setPickable(true);
      Transform3D t3d = new Transform3D();
      t3d.setIdentity();
      t3d.setScale(1.0);
      spinTg.setTransform(t3d);
      spinTg.addChild(child);
      newgroup.addChild(spinTg);
      parent.addChild(newgroup);
   }
   
   
   
   public void Save_Object_DataSet(int setnum, boolean transformed, FileOutputStream fos, String delim,
      int filetype, String filename) throws IOException
   {
      BranchGroup branchParent = searchTree(setnum);
      saveShape3Ds(branchParent, transformed, fos, delim, filetype, filename);
      
      if(filetype == Converter.RAD)
      {
         int extIndex = filename.lastIndexOf(".");
         if(extIndex == -1)
            extIndex = filename.length();

         String filenameBase = filename.substring(0, extIndex);
         String matfilename = filenameBase + ".radmtl";
      }
   }

   
   public static void saveShape3Ds(BranchGroup branchParent, boolean transformed, FileOutputStream fos, String delim, int filetype,
      String filename) throws IOException
   {
      Transform3D tVal = new Transform3D();
      branchParent.getLocalToVworld(tVal);
      SaveSubtreeObjectsOp saveOp = new SaveSubtreeObjectsOp(transformed, tVal, fos, delim, filetype, filename);
      saveOp.executeOnSubtree(branchParent, Java3DSceneGraphOperator.OP_SHAPE3D);

      // close streams
      fos.close();
      if(SaveSubtreeObjectsOp.fosmtl != null)
         SaveSubtreeObjectsOp.fosmtl.close();
   }
   

   
   
   public static class SaveSubtreeObjectsOp extends Java3DSceneGraphOperator
   {
      boolean transformFlag = false;
      static Transform3D tVal = null;
      FileOutputStream fos;
      static FileOutputStream fosmtl;
      String delim;
      int filetype;
      static String filename;
      static String filenameBase;
      static int materialIndex = 0;
      static int imageIndex = 0;
      static int geometryIndex = 0;
      
      SaveSubtreeObjectsOp(boolean state, Transform3D trVal, FileOutputStream fos, String delim, int filetype, String ifilename)
      {
         this.fos = fos;
         this.delim = delim;
         this.filetype = filetype;
         tVal = new Transform3D(trVal);
         tVal.invert();
         setState(state);
         
         ObjectFile.global_CoordinateIndex = 1;
         ObjectFile.global_NormalIndex = 1;
         ObjectFile.global_TextureIndex = 1;
         
         filename = ifilename;
         int extIndex = filename.lastIndexOf(".");
         if(extIndex == -1)
            extIndex = filename.length();

         filenameBase = filename.substring(0, extIndex);
         
         fosmtl = null;
         geometryIndex = 0;
         imageIndex = 0;
         materialIndex = 0;
      }
      
      final void setState(boolean state)
      {
         transformFlag = state;
      }     
     
      public Object execute(Node node)
      {
         if(node instanceof Shape3D)
         {
            Shape3D shape = (Shape3D) node;
            try{ saveShape3D(shape, transformFlag, fos, delim, filetype); }
            catch(Exception e) { throw new Error("Error saving Shape3D", e); }            
         }
         return null;
      }
      
      public static void saveShape3D(Shape3D shape, boolean transformed, FileOutputStream fos, String delim, int filetype) throws IOException
      {
         Enumeration<Geometry> geomEnum = shape.getAllGeometries();
         ArrayList<Appearance> written = new ArrayList<Appearance>(1);
         
         for(int i = 0; geomEnum.hasMoreElements(); i++)
         {
            Geometry geom = geomEnum.nextElement();
            Transform3D totalXForm = new Transform3D();
            shape.getLocalToVworld(totalXForm);
            if(!transformed)
            {
               totalXForm.mul(tVal, totalXForm);
            }

            if(filetype == Converter.OBJ)
            {
               Appearance appearance = shape.getAppearance();
               String mtlString = null;
               appearance = CacheManager.putAppearance(appearance);
               String materialName = "" + Math.abs(CacheManager.getAppearanceHash(appearance).intValue());
               if(!written.contains(appearance))
               {
                  if(fosmtl == null)
                     fosmtl = new FileOutputStream(filenameBase + ".mtl");

                  // make sure that the texture's filepath is set correctly (ie, relative to the Object file's directory)
                  int stripPos = filenameBase.lastIndexOf(File.separatorChar);
                  String pathStr = "";
                  if(stripPos > 0)
                     pathStr = filenameBase.substring(0, stripPos + 1);

                  mtlString = ObjectFile.writeObjectFileMaterial(appearance, materialName, imageIndex, filenameBase, fosmtl, pathStr, null);
                  fos.write(("mtllib " + mtlString + "\n").getBytes());
                  written.add(appearance);
               }

               String name = "";
               if(shape.getParent() != null)
                  name += shape.getParent().getUserData();

               ObjectFile.saveGeometry(geom, materialName, name + "_" + geometryIndex, totalXForm, true, fos);

               geometryIndex++;
               Texture2D texture = (Texture2D) appearance.getTexture();
               if(texture != null)
                  imageIndex++;
            }
            else if(filetype == Converter.RAD)
            {
               Appearance appearance = shape.getAppearance();
               String mtlString = null;
               appearance = CacheManager.putAppearance(appearance);
               String materialName = "" + Math.abs(CacheManager.getAppearanceHash(appearance).intValue());
               if(!written.contains(appearance))
               {
                  if(fosmtl == null)
                     fosmtl = new FileOutputStream(filenameBase + ".radmtl");

                  mtlString = RadFile.writeMaterial(appearance, materialName, imageIndex, filenameBase, fosmtl, null, null);
                  written.add(appearance);
               }

               String name = "";
               if(shape.getParent() != null)
                  name += shape.getParent().getUserData();

               RadFile.saveGeometry(geom, materialName, name + "_" + geometryIndex, totalXForm, true, fos);

               geometryIndex++;
               Texture2D texture = (Texture2D) appearance.getTexture();
               if(texture != null)
                  imageIndex++;
            }               
            else if(filetype == Converter.WRL)
            {
               VRML97File.saveGeometry(geom, i, totalXForm, true, fos);
            }
            else if(filetype == Converter.STL)
            {
               DataOutputStream dos = new DataOutputStream(fos);
               STLFile.saveGeometry(geom, i, totalXForm, true, dos);
               dos.flush();
            }
            else if(filetype == Converter.DXF)
            {
               DXFFile.saveGeometry(geom, i, totalXForm, true, fos);
            }
            else if(filetype == Converter.PLY)
            {
               PLYFile.saveGeometry(geom, i, totalXForm, true, fos);
            }
            else
               ObjectFile.saveGeometry(geom, "" + i, totalXForm, true, fos);
         }
      } // saveShape3D
   }
   
   
   public static void Save_Object_DataSet(Vector shapeVector, boolean transformed, 
      FileOutputStream fos, String delim, int filetype) throws IOException
   {
      ObjectFile.global_CoordinateIndex = 1;
      ObjectFile.global_NormalIndex = 1;
      ObjectFile.global_TextureIndex = 1;
      Shape3D shape = null;
      Appearance appearance = null;
      
      for(int i = 0; i < shapeVector.size(); i++)
      {
         shape = (Shape3D) shapeVector.elementAt(i); 
         GeometryArray geom = (GeometryArray) shape.getGeometry();
         Transform3D totalXForm = new Transform3D();
         shape.getLocalToVworld(totalXForm);
         appearance = shape.getAppearance();
         Object userData = shape.getUserData();

         String XStr = new String(geom.getClass().toString());
         System.out.println("Class of geom being saved is " + XStr + "transformed = " + transformed + " transform = " + totalXForm);
         if(filetype == 0)
            ObjectFile.saveGeometry(geom, "" + i, totalXForm, transformed, fos);
         else if(filetype == 1)
            VRML97File.saveGeometry(geom, i, totalXForm, transformed, fos);
         else if(filetype == 2)
         {
            DataOutputStream dos = new DataOutputStream(fos);
            STLFile.saveGeometry(geom, i, totalXForm, transformed, dos);
            dos.flush();
         }
         else if(filetype == 3)
            DXFFile.saveGeometry(geom, i, totalXForm, transformed, fos);
         else if(filetype == 4)
            PLYFile.saveGeometry(geom, i, totalXForm, transformed, fos);
         else
            ObjectFile.saveGeometry(geom, "" + i, totalXForm, transformed, fos);
      }  
      
      // close stream
      fos.close();
   }


	public MatrixStream convertDatasetToMatrixStream(int setnum, boolean transformed)
	{
		GeometryArray geom = null;
		int totalpoints = 0;
		boolean hasNormals = false;
		boolean []repeat = null;	
		int numrepeats = 0;
		Matrix points = null;
		Matrix pnormals = null;
		Vector MatrixVector = new Vector();
		Vector IdentifierVector = new Vector();

		Point3d []coordinates = null;
		Vector3f []normals = null;
		Point3d coordinate = new Point3d();
		Vector3f normal = new Vector3f();

		BranchGroup branchParent = searchTree(setnum);
		Vector shapeVector = saveGroup(branchParent);

		// Collect the point and normal matrices of every shape in the dataset.
		for (int i=0; i<shapeVector.size(); i++)
		{
			pnormals = null;
			numrepeats = 0;
			Object userdata = ((Shape3D)shapeVector.elementAt(i)).getUserData();
			if ( userdata != null && userdata instanceof SharpGeometryInfo)
			{
				SharpGeometryInfo geominfo = (SharpGeometryInfo)userdata;
			}
			geom = (GeometryArray)((Shape3D)shapeVector.elementAt(i)).getGeometry();

			String className = new String(geom.getClass().toString());
			System.out.println("Class of geom being saved is " + className);

			if ( (geom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS )
				hasNormals = true;
			// Arrays to be filled with the shape's coordinates and normals
			coordinates = new Point3d[geom.getVertexCount()];
			for (int j=0; j<geom.getVertexCount(); j++)
				coordinates[j] = new Point3d();

			if (hasNormals)
			{
				normals = new Vector3f[geom.getVertexCount()];
				for (int j=0; j<geom.getVertexCount(); j++)
					normals[j] = new Vector3f();
			}

			Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, geom);
		
			// Since the geometry may contain repeat coordinates, the number of unique
			// coordinates may not directly be equal to the vertex count. I must search
			// for repeats and write the 2D coordinate array with only unique values.

			if (geom instanceof IndexedGeometryArray)
			{
				totalpoints = geom.getVertexCount();
				System.out.println("Saving Shape3D to datafile. Object has " + totalpoints + " unique points.");

				points = new Matrix(geom.getVertexCount(), 3);
				Transform3D TotalXForm = new Transform3D();
				((Shape3D)shapeVector.elementAt(i)).getLocalToVworld(TotalXForm);

				for (int j=0; j<geom.getVertexCount(); j++)
				{
					coordinate.x = coordinates[j].x;
					coordinate.y = coordinates[j].y;
					coordinate.z = coordinates[j].z;
					if (transformed)
						TotalXForm.transform(coordinate);
					points.data[j][0] = coordinate.x;
					points.data[j][1] = coordinate.y;
					points.data[j][2] = coordinate.z;
				}

				if ( (geom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS )
				{
					pnormals = new Matrix(geom.getVertexCount(), 3);
					for (int j=0; j<geom.getVertexCount(); j++)
					{
						normal.x = normals[j].x;
						normal.y = normals[j].y;
						normal.z = normals[j].z;
						if (transformed)
							TotalXForm.transform(normal);
						pnormals.data[j][0] = normal.x;
						pnormals.data[j][1] = normal.y;
						pnormals.data[j][2] = normal.z;
					}
				}
			}
	
			else if (geom instanceof GeometryArray)	
			{
				repeat = new boolean[geom.getVertexCount()];	
				for (int j=0; j<repeat.length; j++)
					repeat[j] = false;	
	
				System.out.println("Removing possibly redundant coordinates from geometry structure.");
				if (geom instanceof TriangleArray)
				{
					for (int j=0; j<coordinates.length; j++)
					{
						if (!repeat[j])
						{
							for (int k=(j+1); k<coordinates.length; k++)
							{	
								if (coordinates[j].equals(coordinates[k]))		
								{	
									numrepeats++;
									repeat[k] = true;	
								}
							}
						}
					}
				}	
				System.out.println("Found " + numrepeats + " repeated coordinates.");
					
				totalpoints = geom.getVertexCount() - numrepeats;
				System.out.println("Saving Shape3D to datafile. Object has " + totalpoints + " unique points.");

				// The matrix keeps one row per unique point, in vertex order.
				points = new Matrix(totalpoints, 3);
				int row = 0;
				Transform3D TotalXForm = new Transform3D();
				((Shape3D)shapeVector.elementAt(i)).getLocalToVworld(TotalXForm);

				for (int j=0; j<geom.getVertexCount(); j++)
					if (!repeat[j])
					{
						coordinate.x = coordinates[j].x;
						coordinate.y = coordinates[j].y;
						coordinate.z = coordinates[j].z;
						if (transformed)
							TotalXForm.transform(coordinate);
						points.data[row][0] = coordinate.x;
						points.data[row][1] = coordinate.y;
						points.data[row++][2] = coordinate.z;
					}

				if ( (geom.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS )
				{
					pnormals = new Matrix(totalpoints, 3);
					row = 0;
					for (int j=0; j<geom.getVertexCount(); j++)
						if (!repeat[j])
						{
							normal.x = normals[j].x;
							normal.y = normals[j].y;
							normal.z = normals[j].z;
							if (transformed)
								TotalXForm.transform(normal);
							pnormals.data[row][0] = normal.x;
							pnormals.data[row][1] = normal.y;
							pnormals.data[row++][2] = normal.z;
						}
				}
			}

			if (points != null)
			{
				MatrixVector.add(points);
				IdentifierVector.add("points" + i);
			}

			if (pnormals != null)
			{
				MatrixVector.add(pnormals);
				IdentifierVector.add("normals" + i);
			}
		}

		return(new MatrixStream(IdentifierVector, MatrixVector));
	}

	public void Save_Surface_Point_DataSet(int setnum, boolean transformed, FileOutputStream fos) throws IOException
	{
		BranchGroup branchParent = searchTree(setnum);
		Transform3D surfpt_transform = new Transform3D();
		int childnum=1;

		Vector points = new Vector();

		try {
			// Write header for point data saved in ShaRP format
			fos.write(new String("# ShaRP Point File ver. 1.0\n").getBytes());

			Enumeration children = branchParent.getAllChildren();
			while (children.hasMoreElements())
			{
				Node node = (Node)children.nextElement();
				String className = new String(node.getClass().toString());
				System.out.println("Child " + childnum++ + " " + className);
				if (node instanceof BranchGroup)
				{
					BranchGroup surfpt_bg = (BranchGroup) node;
					Enumeration nestedChildren = surfpt_bg.getAllChildren();
					while (nestedChildren.hasMoreElements())
					{
						Node childNode = (Node)nestedChildren.nextElement();
						if (childNode instanceof TransformGroup)
						{
							((TransformGroup)childNode).getTransform(surfpt_transform);
							Vector3d surf_pt = new Vector3d();
							surfpt_transform.get(surf_pt);
							points.addElement(surf_pt);
						}
					}
				}
			}

			fos.write(new String(points.size() + "\n").getBytes());

			Transform3D totalXForm = new Transform3D();
			if (transformed)
				saveGroup(branchParent).elementAt(0).getLocalToVworld(totalXForm);
			for (int i=0; i<points.size(); i++)
			{
				Point3d surf_pt = new Point3d((Vector3d)points.elementAt(i));
				totalXForm.transform(surf_pt);
				fos.write(new String(surf_pt.x + " " + surf_pt.y + " " + surf_pt.z + "\n").getBytes());
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			System.err.println(e.toString());
		}
	}

	// Return as float set instead of double set
	public Point3f[] getSelectedSurfacePoints(int setnum, boolean transformed)
	{
		BranchGroup branchParent = searchTree(setnum);
		return getSelectedSurfacePoints(branchParent, transformed);
	}

	public Point3f[] getSelectedSurfacePoints(BranchGroup branchParent, boolean transformed)
	{
		// Only the transform of the first shape in shapeVector is used.
		Vector shapeVector = saveGroup(branchParent);
		Transform3D totalXForm = new Transform3D();
		((Shape3D)shapeVector.elementAt(0)).getLocalToVworld(totalXForm);

		Transform3D surfpt_transform = new Transform3D();
		int childnum=1;

		ArrayList<Point3f> points = new ArrayList<Point3f>();
		Enumeration children = branchParent.getAllChildren();
		while (children.hasMoreElements())
		{
			Node node = (Node)children.nextElement();
			String className = new String(node.getClass().toString());
			System.out.println("Child " + childnum++ + " " + className);
			if (node instanceof BranchGroup)
			{
				BranchGroup surfpt_bg = (BranchGroup) node;
				Enumeration nestedChildren = surfpt_bg.getAllChildren();
				while (nestedChildren.hasMoreElements())
				{
					Node childNode = (Node)nestedChildren.nextElement();
					if (childNode instanceof TransformGroup)
					{
						((TransformGroup)childNode).getTransform(surfpt_transform);
						Vector3d surf_pt = new Vector3d();
						surfpt_transform.get(surf_pt);
						points.add(new Point3f(surf_pt));
					}
				}
			}
		}

		Point3f ptset[] = points.toArray(new Point3f[0]);
		for (int i=0; i<points.size(); i++)
		{
			System.out.println("point[" + i + "] = " + ptset[i]);
			if (transformed)
				totalXForm.transform(ptset[i]);
			System.out.println("point[" + i + "] = " + ptset[i]);
		}
		return ptset;
	}

	public static Vector<Shape3D> saveGroup(BranchGroup branchParent)
	{
		Vector shapeVector = new Vector();

		if (branchParent.getCapability(Group.ALLOW_CHILDREN_READ))
		{
			Enumeration children = branchParent.getAllChildren();
			int childnum=1;
			while (children.hasMoreElements())
			{
				Node node = (Node)children.nextElement();
				String className = new String(node.getClass().toString());
				if (node instanceof Group)
				{
					Group group = (Group) node;
					if (group.getCapability(Group.ALLOW_CHILDREN_READ) &&
						group instanceof BranchGroup)
					{
						shapeVector.addAll(saveGroup((BranchGroup)group));
					}
				}
				else if (node instanceof Shape3D)
				{
					if (node != null)
						shapeVector.add((Shape3D)node);
				}
				else if ( node instanceof ColorPlane || node instanceof ColorCube )
				{
					if (node != null)
						shapeVector.add((Shape3D)node);
				}		
			}
		}
		return shapeVector;
	}

	public static Vector saveLink(Group groupParent)
	{
		Vector shapeVector = new Vector();

		if (groupParent.getCapability(Group.ALLOW_CHILDREN_READ))
		{
			Enumeration children = groupParent.getAllChildren();
			while (children.hasMoreElements())
			{
				Node node = (Node)children.nextElement();
				if (node instanceof Group)
				{
					Group group = (Group) node;
					if (group.getCapability(Group.ALLOW_CHILDREN_READ))
						shapeVector.addAll(saveLink(group));
				}
				else if (node instanceof Shape3D)
				{
					if (node != null)
						shapeVector.add((Shape3D)node);
				}
				else if ( node instanceof ColorPlane || node instanceof ColorCube )
				{
					if (node != null)
						shapeVector.add((Shape3D)node);
				}		

				else if ( node instanceof Link)
				{
					if (node != null)
						shapeVector.add((Link) node);
				}
			}
		}
		return shapeVector;
	}

	public static Vector getAllClassNodes(Group branchParent, Class searchClass)
	{
		Vector classVector = new Vector();

		if (branchParent.getCapability(Group.ALLOW_CHILDREN_READ))
		{
			Enumeration children = branchParent.getAllChildren();
			int childnum = 1;
			while (children.hasMoreElements())
			{
				Node node = (Node) children.nextElement();
				String className = new String(node.getClass().toString());
				if (node instanceof Group && !searchClass.isInstance(node))
				{
					Group group = (Group) node;
					if (group.getCapability(Group.ALLOW_CHILDREN_READ))
					{
						if (group instanceof Group)
							classVector.addAll(getAllClassNodes(group, searchClass));
					}
					else
						System.out.println("Cannot access children for this Group.");
				}
				else if (searchClass.isInstance(node))
				{
					if (node != null)
						classVector.add(node);
				}
			}
		}
		return classVector;
	}

	public void deleteDataSet(int setnum)
	{
		System.out.println("Searching for dataset " + setnum);
		BranchGroup branchParent = this.searchTree(setnum);
		deleteDataSet(branchParent);
	}

	// Detach BranchGroup from Scene Graph and remove reference to BranchGroup object
	public void deleteDataSet(BranchGroup branchParent)
	{
		branchParent.detach();

		// Once detached, we must recursively traverse the detached data structure,
		// removing reference to deleteShape objects.
		Vector shapeVector = saveGroup(branchParent);
		for (int i=0; i<shapeVector.size(); i++)
		{
			Shape3D deleteShape = (Shape3D)shapeVector.elementAt(i);
			Object userdata = deleteShape.getUserData();
			if (userdata != null && userdata instanceof SharpGeometryInfo)
			{
				SharpGeometryInfo geominfo = (SharpGeometryInfo)userdata;
				geominfo = null;
				System.out.println("Deleted SharpGeometryInfo object.");
			}
			deleteShape = null;

			branchParent = null;
		}
	}

	public static void SetLimitedTransformGroupPerms(TransformGroup tgroup)
	{
		// Transform information
		tgroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tgroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		// Child permissions
		tgroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tgroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		tgroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);

		tgroup.setCapability(TransformGroup.ALLOW_LOCAL_TO_VWORLD_READ);
		
		// Picking
		tgroup.setCapability(TransformGroup.ENABLE_PICK_REPORTING);
		tgroup.setPickable(true);
	}

	// Convenience Function for finding 3D object
	public TransformGroup searchTransformTree(int setnum)
	{
		TransformGroup foundGroup = null;

		int branches = universe3D.getLocale().numBranchGraphs();

		Enumeration e = universe3D.getLocale().getAllBranchGraphs();
		branches=1;
		while ( e.hasMoreElements() )
		{
			Group curGroup = (Group)e.nextElement();
			foundGroup = searchTransformGroup(curGroup, setnum);
			if ( foundGroup != null )
				return foundGroup;
		}
		return null;
	}

  	public TransformGroup searchTransformGroup(Group curGroup, int setnum)
	{
		boolean optVerbose = false;
		if ( curGroup.getCapability(Group.ALLOW_CHILDREN_READ) )
		{
			Enumeration children = curGroup.getAllChildren();
			int childnum=1;
			while ( children.hasMoreElements() )
			{
				Node node = (Node)children.nextElement();
				if ( node instanceof BranchGroup )
				{
					int datasetIndex = getBranchGroupDatasetIndex((BranchGroup)node);
					if ( setnum == datasetIndex && curGroup instanceof TransformGroup )
						return (TransformGroup)curGroup;
				}

				if ( node instanceof Group )
				{
					Group group = (Group)node;
					if ( group.getCapability(Group.ALLOW_CHILDREN_READ))
					{
						TransformGroup foundGroup = searchTransformGroup(group, setnum);
						if ( foundGroup != null )
							return foundGroup;
					}
					else
						if ( optVerbose )
							System.out.println("Cannot access children for this Group.");
				}
			}
		}
		else
		{
			if ( optVerbose )
				System.out.println("Cannot access children for this Group.");
		}
		if ( optVerbose )
			System.out.println("Could not find Group in provided BranchGraph!");
		return null;
	}

	// Convenience Function for finding 3D object
	public BranchGroup searchTree(int setnum)
	{
		BranchGroup foundGroup = null;

		int branches = universe3D.getLocale().numBranchGraphs();

		Enumeration e = universe3D.getLocale().getAllBranchGraphs();
		branches=1;
		while ( e.hasMoreElements() )
		{
			BranchGroup curGroup = (BranchGroup)e.nextElement();
			foundGroup = searchGroup(curGroup, setnum);
			if ( foundGroup != null )
				return foundGroup;
		}
		return null;
	}

	// Convenience Function for finding a BranchGroup within a SceneGraph
	// Polymorphic form :)
	public Group searchTree(Group gQuery)
	{
		Group foundGroup = null;

		Enumeration e = universe3D.getLocale().getAllBranchGraphs();
		while ( e.hasMoreElements() )
		{
			BranchGroup curGroup = (BranchGroup)e.nextElement();
			foundGroup = searchGroup( curGroup, gQuery );
			if ( foundGroup != null )
			{
				return foundGroup;
			}
		}
		return null;
	}

	// Convenience Function for finding a Class with a SceneGraph
	// Polymorphic form :)
	public Object searchTree(Class classQuery)
	{
		Object foundObj = null;

		Enumeration e = universe3D.getLocale().getAllBranchGraphs();
		while ( e.hasMoreElements() )
		{
			BranchGroup curGroup = (BranchGroup)e.nextElement();
			foundObj = searchClass(curGroup, classQuery);
			if ( foundObj != null )
			{
				return foundObj;
			}
		}
		return null;
	}

	public static int getBranchGroupDatasetIndex(BranchGroup bg)
	{
		Object testObj = bg.getUserData();
		if ( testObj instanceof SceneFile )
			return ((SceneFile)testObj).getFileNum();
		else
			return -1;
	}

	// Search Group Node for 3D object
	public Object searchClass(Group curGroup, Class classQuery)
	{
		boolean optVerbose = false;
		if ( curGroup.getCapability(Group.ALLOW_CHILDREN_READ) )
		{
			Enumeration children = curGroup.getAllChildren();
			while ( children.hasMoreElements() )
			{
				Node node = (Node)children.nextElement();
				if ( classQuery.isInstance(node) )
					return node;

				if ( node instanceof Group )
				{
					Group group = (Group)node;
					if ( group.getCapability(Group.ALLOW_CHILDREN_READ) )
					{
						Object foundObj = searchClass(group, classQuery);
						if ( foundObj != null )
							return foundObj;
					}
					else
						if (optVerbose)
							System.out.println("Cannot access children for this Group.");
				}
			}
		}
		else
		if ( optVerbose )
			System.out.println("Cannot access children for this Group.");
		if ( optVerbose )
			System.out.println("Could not find Group in provided BranchGraph!");
		return null;
	}

	// Search Group Node for 3D object
	// Polymorphic Form....
	public Group searchGroup(Group curGroup, Group gQuery)
	{
		boolean optVerbose = false;
		if ( curGroup.getCapability(Group.ALLOW_CHILDREN_READ) )
		{
			Enumeration children = curGroup.getAllChildren();
			while ( children.hasMoreElements() )
			{
				Node node = (Node)children.nextElement();
				if ( node instanceof Group )
				{
					if ( node == gQuery )
					{
						return (Group)node;
					}
					Group group = (Group)node;
					if ( group.getCapability(Group.ALLOW_CHILDREN_READ))
					{
						Group foundGroup = searchGroup(group, gQuery);
						if ( foundGroup != null )
							return foundGroup;
					}
					else
						if (optVerbose)
							System.out.println("Cannot access children for this Group.");
				}
			}
		}
		else
			if ( optVerbose )
				System.out.println("Cannot access children for this Group.");
		if ( optVerbose )
			System.out.println("Could not find Group in provided BranchGraph!");
		return null;
	}

	// Search Group Node for 3D object
	public BranchGroup searchGroup(Group curGroup, int setnum)
	{
		boolean optVerbose = false;

		if ( curGroup.getCapability(Group.ALLOW_CHILDREN_READ) )
		{
			Enumeration children = curGroup.getAllChildren();
			int childnum=1;
			while ( children.hasMoreElements() )
			{
				Node node = (Node)children.nextElement();
				if ( node instanceof BranchGroup )
				{
					int datasetIndex = getBranchGroupDatasetIndex((BranchGroup)node);
					if ( setnum == datasetIndex )
						return (BranchGroup)node;
				}

				if ( node instanceof Group )
				{
					Group group = (Group)node;
					if ( group.getCapability(Group.ALLOW_CHILDREN_READ))
					{
						BranchGroup foundGroup = searchGroup(group, setnum);
						if ( foundGroup != null )
							return foundGroup;
					}
					else
						if ( optVerbose )
							System.out.println("Cannot access children for this Group.");
				}
			}
		}
		else
		if ( optVerbose )
			System.out.println("Cannot access children for this Group.");
		if ( optVerbose )
			System.out.println("Could not find Group in provided BranchGraph!");
		return null;
	}
}//class
