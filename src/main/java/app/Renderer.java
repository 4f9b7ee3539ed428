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

public class Renderer extends Canvas3D {

    public RendererApplication renderApp;

    protected int width;

    protected int height;

    public BranchGroup behaviorG = new BranchGroup();

    // Interface attributes

    BranchGroup interfaceGroup = null;

    public TransformGroup objTrans = new TransformGroup();

    private TransformGroup objScale;

    public TransformGroup interfaceTrans = new TransformGroup();

    public Color3f bgColor = new Color3f(0.35f, 0.35f, 0.35f);

    public Background bgNode = new Background(bgColor);

    private VUniverse universe3D;

    public BranchGroup objRoot;

    private BranchGroup objShapes;

    Rotor rotator = null;

    private static BoundingSphere globalBounds;

    int selected_dataset = -1;

    private int postSwapCount_ = 0;

    public boolean writeJPEG_;

    private J3DGraphics2D j3dg2d;

    // Listeners
    Vector selectionChangeListeners = new Vector();


    public Renderer(GraphicsConfiguration graphicsConfiguration) {
        super(graphicsConfiguration);
    }

    float[] rasterCoord = new float[12];

    OffScreenCanvas3D offScreenCanvas = null;

    ShaderAppearance quadApp = null;

    Raster colorRaster = null;

    Raster normRaster = null;

    Raster depthRaster = null;

    boolean isOffScreenRendered = false;

    BranchGroup mainScene;
    VUniverse mainUniverse;

    /**
     * With off-screen rendering, the real scene is drawn by a hidden canvas in its own universe.
     * This canvas only shows a textured quad that the post-processing shaders draw from the
     * colour, normal and depth images.
     */
    public Renderer(RendererApplication renderApp, final int width, 
            final int height,
            GraphicsConfiguration graphicsConfiguration,
            boolean useOffScreenRendering) {
        this(graphicsConfiguration);
        this.renderApp = renderApp;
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
            // The coordinates are given by reference, so the quad reads rasterCoord itself. The
            // same array goes to OffScreenCanvas3D, which rewrites its x and y entries when the
            // canvas is resized.
            GeometryArray geom = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2
                    | QuadArray.BY_REFERENCE);
            // The quad is 2 units wide and keeps the canvas aspect in its height: 800x600 gives
            // ratio 0.75, so y runs from -0.75 to 0.75.
            float ratio = (float) getHeight() / getWidth();
            float quadHalfWidth = 1.0f, quadHalfHeight = (quadHalfWidth * ratio);
            rasterCoord[0] = -quadHalfWidth;
            rasterCoord[1] = quadHalfHeight;
            // All four corners share z = -2, so the quad is one flat rectangle facing the viewer.
            // The order is top-left, bottom-left, bottom-right, top-right.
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
            // The texture coordinates follow the vertex order of rasterCoord: (0,1) top-left,
            // (0,0) bottom-left, (1,0) bottom-right, (1,1) top-right. This keeps the image upright
            // on the quad.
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
        VUniverse universe = new VUniverse(this);
        // The listenable view is attached here only without off-screen rendering. Otherwise it
        // goes to the off-screen canvas and the main scene.
        if (!useOffScreenRendering) {
            universe.addListenableView(onScreenScene, this);
        }
        universe.addBranchGraph(onScreenScene);
        objRoot = onScreenScene;
        universe3D = universe;
        if (useOffScreenRendering) {
            OffScreenCanvas3D offCanvas = new OffScreenCanvas3D(graphicsConfiguration,
                    true, rasterCoord, width, height);
            VUniverse offUniverse = new VUniverse(offCanvas);
            offUniverse.addListenableView(mainScene, offCanvas);
            offUniverse.addBranchGraph(mainScene);
            // objRoot and universe3D are pointed at the off-screen side, so getVirtualUniverse and
            // the off-screen render passes both work on the main scene, not on the quad.
            objRoot = mainScene;
            universe3D = offUniverse;
            Screen3D sOn = getScreen3D();
            Screen3D sOff = offCanvas.getScreen3D();
            // The off-screen screen copies the on-screen size and physical dimensions, so both
            // canvases use the same projection metrics.
            sOff.setSize(sOn.getSize());
            sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth());
            sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight());
            // This canvas gets its own view with a parallel projection, so the quad fills the view
            // without perspective.
            ViewPlatform vp = new ViewPlatform();
            BranchGroup bg = new BranchGroup();
            bg.addChild(vp);
            View view = new View();
            PhysicalBody physicalBody = new PhysicalBody();
            PhysicalEnvironment physicalEnvironment = new PhysicalEnvironment();
            view.setPhysicalBody(physicalBody);
            view.setPhysicalEnvironment(physicalEnvironment);
            view.attachViewPlatform(vp);
            onScreenScene.addChild(bg);
            view.addCanvas3D(this);
            view.setProjectionPolicy(View.PARALLEL_PROJECTION);
            view.setBackClipPolicy(View.VIRTUAL_EYE);
            view.setFrontClipPolicy(View.VIRTUAL_EYE);
            offScreenCanvas = offCanvas;
            // The view is started before the render thread, so the quad is live when the first
            // off-screen frames arrive.
            view.startView();
            offCanvas.start();
        }
        // j3dg2d is flushed in postRender, so every constructor must set it.
        j3dg2d = getGraphics2D();
        j3dg2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    public BranchGroup createOnScreenSceneGraph(Geometry geom) {
        BranchGroup root = new BranchGroup();
        root.setUserData("objRoot");
        root.setCapability(14);
        Shape3D shape = new DynamicShape3D(geom);
        quadApp = new ShaderAppearance();
        String vertexProgram = null, fragmentProgram = null;
        try {
            // If a shader file cannot be read, the whole process exits, because there is no
            // fallback appearance.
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
                BufferedImage im = new BufferedImage(getWidth(), getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                ImageComponent2D texComp = new ImageComponent2D(ImageComponent.FORMAT_RGBA, im);
                Texture2D tex = new Texture2D(Texture.BASE_LEVEL,
                        Texture.RGBA, getWidth(), getHeight());
                tex.setCapability(7);
                tex.setImage(0, texComp);
                colorRaster = new Raster(new Point3f(), Raster.RASTER_COLOR, 0, 0, texComp.getWidth(), texComp.getHeight(), texComp, null);
                TextureUnitState colorState = new TextureUnitState();
                colorState.setCapability(1);
                colorState.setTexture(tex);
                BufferedImage normIm = new BufferedImage(getWidth(), getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                Texture2D normTex = new Texture2D(Texture.BASE_LEVEL,
                        Texture.RGBA, getWidth(), getHeight());
                normTex.setCapability(7);
                ImageComponent2D normComp = new ImageComponent2D(ImageComponent.FORMAT_RGBA, normIm);
                normTex.setImage(0, normComp);
                TextureUnitState normState = new TextureUnitState();
                normState.setCapability(1);
                normState.setTexture(normTex);
                normRaster = new Raster(new Point3f(), Raster.RASTER_COLOR, 0, 0, normComp.getWidth(), normComp.getHeight(), normComp, null);
                BufferedImage depthIm = new BufferedImage(getWidth(), getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                Texture2D depthTex = new Texture2D(Texture.BASE_LEVEL,
                        Texture.RGBA, getWidth(), getHeight());
                depthTex.setCapability(7);
                ImageComponent2D depthComp = new ImageComponent2D(ImageComponent.FORMAT_RGBA, depthIm);
                depthTex.setImage(0, depthComp);
                TextureUnitState depthState = new TextureUnitState();
                depthState.setCapability(1);
                depthState.setTexture(depthTex);
                depthRaster = new Raster(new Point3f(), Raster.RASTER_COLOR, 0, 0, depthComp.getWidth(), depthComp.getHeight(), depthComp, null);
                // The order of the texture units must match the sampler indices below: unit 0 is
                // colour, 1 normals, 2 depth. OffScreenCanvas3D replaces textures by these same
                // indices.
                quadApp.setTextureUnitState(new TextureUnitState[]{colorState, normState, depthState});
                ShaderAttributeSet attrSet = new ShaderAttributeSet();
                attrSet.put(new ShaderAttributeValue("inputImage", 0));
                attrSet.put(new ShaderAttributeValue("normImage", 1));
                attrSet.put(new ShaderAttributeValue("depthImage", 2));
                attrSet.put(new ShaderAttributeValue("g_NumSteps", 8.0f));
                attrSet.put(new ShaderAttributeValue("g_NumDir", 16.0f));
                attrSet.put(new ShaderAttributeValue("g_R", 15.0f));
                // g_inv_R and g_sqr_R are derived from g_R = 15: 1/15 is about 0.0667, and 15² is
                // 225. Change all three together.
                attrSet.put(new ShaderAttributeValue("g_inv_R", ((1.0f / 15.0f))));
                attrSet.put(new ShaderAttributeValue("g_sqr_R", (float) Math.pow(15.0, 2.0)));
                // This is the size of one pixel in texture coordinates; for an 800x600 canvas it
                // is (0.00125, 0.00167).
                attrSet.put(new ShaderAttributeValue("g_InvResolution",
                        new Point2f((1.0f / getWidth()), (1.0f / getHeight()))));
                quadApp.setShaderAttributeSet(attrSet);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // These names must match the keys put into attrSet above, or the values never reach the
        // shaders.
        shaderProgram.setShaderAttrNames(new String[]{
                    "inputImage", "normImage", "depthImage", "g_NumSteps", "g_NumDir", "g_R", "g_inv_R", "g_sqr_R", "g_InvResolution"
                });
        quadApp.setShaderProgram(shaderProgram);
        shape.setAppearance(quadApp);
        root.addChild(shape);
        root.compile();
        return root;
    }

    public BranchGroup createOffScreenSceneGraph() {
        return createSceneGraph();
    }

    // Constructor
    public Renderer(RendererApplication renderApp, final int width, final int height,
            GraphicsConfiguration graphicsConfiguration) {
        this(graphicsConfiguration);
        this.renderApp = renderApp;
        setBounds(new Rectangle(0, 0, width, height));

        // Setup the physic universe
        universe3D = new VUniverse(this);

        // Create the scene and make it live
        BranchGroup scene = createSceneGraph();
        scene.setCapability(3);
        universe3D.addListenableView(scene, this);
        universe3D.addBranchGraph(scene);
        j3dg2d = getGraphics2D();
        j3dg2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    class OffScreenCanvas3D extends Canvas3D implements Runnable {

        float[] coords;

        ShaderAppearance normalsShader = null;

        ShaderAppearance depthShader = null;

        boolean showRasterOnPostSwap = true;

        Thread t;

        int count;

        public OffScreenCanvas3D(GraphicsConfiguration gconfig,
                boolean offscreenflag, float[] coords, int width, int height) {
            super(gconfig, offscreenflag);
            this.coords = coords;
            BufferedImage bImage = new BufferedImage(width, height,
                    BufferedImage.TYPE_INT_ARGB);
            ImageComponent2D buffer =
                    new ImageComponent2D(ImageComponent.FORMAT_RGBA, bImage);
            buffer.setCapability(ImageComponent.ALLOW_IMAGE_READ);
            setOffScreenBuffer(buffer);
            count = 0;
            normalsShader = new ShaderAppearance();
            String vertexProgram = null, fragmentProgram = null;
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
            t = new Thread(this);
        }

        public void start() {
            t.start();
        }

        public void stop() {
            t.stop();
        }

        /**
         * This loop renders without end, pausing 5 ms between frames. count keeps growing and
         * wraps after 2^31 frames.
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
            Enumeration e = root.getAllChildren();
            while (e.hasMoreElements()) {
                Node node = (Node) e.nextElement();
                if (node instanceof Group) {
                    render((Group) node, gc);
                } else if (node instanceof Shape3D) {
                    Shape3D shape = (Shape3D) node;
                    Transform3D transform = new Transform3D();
                    shape.getLocalToVworld(transform);
                    gc.setModelTransform(transform);
                    gc.draw(shape.getGeometry());
                }
            }
        }

        /**
         * Passing false sets showRasterOnPostSwap; passing true leaves it as it was.
         */
        public void renderToImage(boolean waitForRenderCompletion) {
            if (!waitForRenderCompletion) {
                showRasterOnPostSwap = true;
            }
            //Resize OffScreen Buffer if needed!!
            if (!this.getSize().equals(Renderer.this.getSize())) {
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
                float ratio = (float) getHeight() / getWidth();
                float quadHalfWidth = 1.0f, quadHalfHeight = (quadHalfWidth * ratio);
                // Only the x and y entries are rewritten; z stays at -2 from the constructor.
                coords[0] = -quadHalfWidth;
                coords[1] = quadHalfHeight;
                coords[3] = -quadHalfWidth;
                coords[4] = -quadHalfHeight;
                coords[6] = quadHalfWidth;
                coords[7] = -quadHalfHeight;
                coords[9] = quadHalfWidth;
                coords[10] = quadHalfHeight;

                {
                    BufferedImage im = new BufferedImage(getWidth(), getHeight(),
                            BufferedImage.TYPE_INT_ARGB);
                    ImageComponent2D imComp = new ImageComponent2D(ImageComponent.FORMAT_RGBA, im);
                    Texture2D tex = new Texture2D(Texture.BASE_LEVEL,
                            Texture.RGBA, getWidth(), getHeight());
                    tex.setImage(0, imComp);
                    tex.setCapability(7);
                    // The textures are swapped in the existing units, so the shader attribute set
                    // stays valid.
                    quadApp.getTextureUnitState()[0].setTexture(tex);
                    BufferedImage normIm = new BufferedImage(getWidth(), getHeight(),
                            BufferedImage.TYPE_INT_ARGB);
                    ImageComponent2D normComp = new ImageComponent2D(ImageComponent.FORMAT_RGBA, normIm);
                    Texture2D normTex = new Texture2D(Texture.BASE_LEVEL,
                            Texture.RGBA, getWidth(), getHeight());
                    normTex.setCapability(7);
                    normTex.setImage(0, normComp);
                    quadApp.getTextureUnitState(1).setTexture(normTex);
                    BufferedImage depthIm = new BufferedImage(getWidth(), getHeight(),
                            BufferedImage.TYPE_INT_ARGB);
                    ImageComponent2D depthComp = new ImageComponent2D(ImageComponent.FORMAT_RGBA, depthIm);
                    Texture2D depthTex = new Texture2D(Texture.BASE_LEVEL,
                            Texture.RGBA, getWidth(), getHeight());
                    depthTex.setCapability(7);
                    depthTex.setImage(0, depthComp);
                    quadApp.getTextureUnitState(2).setTexture(depthTex);
                    colorRaster = new Raster(new Point3f(), Raster.RASTER_COLOR, 0, 0, imComp.getWidth(), imComp.getHeight(), imComp, null);
                    normRaster = new Raster(new Point3f(), Raster.RASTER_COLOR, 0, 0, normComp.getWidth(), normComp.getHeight(), normComp, null);
                    depthRaster = new Raster(new Point3f(), Raster.RASTER_COLOR, 0, 0, depthComp.getWidth(), depthComp.getHeight(), depthComp, null);
                }
            }
            renderOffScreenBuffer();
            if (waitForRenderCompletion) {
                waitForOffScreenRendering();
            }
        }

        /**
         * The scene is rendered twice into this canvas, first with the normals shader and then
         * with the depth shader. Each result is read into its raster and set on texture unit 1 or
         * 2. The canvas is cleared before each pass and once at the end, so neither pass leaks
         * into the normal colour frame that follows.
         */
        public void preRender() {
            super.postRender();
            // Obtain the normal and depth buffers
            GraphicsContext3D gc = getGraphicsContext3D();
            {
                gc.clear();
                gc.setAppearance(normalsShader);
                // objRoot is the outer field, which after construction refers to the main scene.
                render(objRoot, gc);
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
         * The colour image is copied to the quad only while showRasterOnPostSwap is set.
         */
        public void postSwap() {
            if (showRasterOnPostSwap) {
                super.postSwap();
                drawOffScreenBuffer();
            }
        }

        /**
         * The finished colour frame is read back into colorRaster and becomes texture unit 0 of
         * the on-screen quad.
         */
        void drawOffScreenBuffer() {
            GraphicsContext3D gc = getGraphicsContext3D();
            gc.readRaster(colorRaster);
            quadApp.getTextureUnitState(0).getTexture().setImage(0, colorRaster.getImage());
        }

        /**
         * The raster's own image is returned after the read, so the caller gets the component that
         * the raster holds.
         */
        ImageComponent2D getRenderedImage(Raster r) {
            GraphicsContext3D gc = getGraphicsContext3D();
            gc.readRaster(r);
            return r.getImage();
        }
    }

    /**
     * This returns a new array, so callers can iterate it while listeners are added or removed.
     */
    public ChangeListener[] getSelectionListeners() {
        return (ChangeListener[]) selectionChangeListeners.toArray(
                new ChangeListener[selectionChangeListeners.size()]);
    }

    public void addSelectionListener(ChangeListener l) {
        selectionChangeListeners.add(l);
    }

    public void removeSelectionListener(ChangeListener l) {
        selectionChangeListeners.remove(l);
    }

    public VUniverse getVirtualUniverse() {
        return this.universe3D;
    }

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
     * Java 2D drawing queued on j3dg2d is flushed after each 3D frame so it appears over the
     * scene.
     */
    public void postRender() {
        j3dg2d.flush(true);
    }
}
