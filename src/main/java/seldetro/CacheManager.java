/*
 * Keeps process-wide static caches of Java 3D scene components so that equal requests share one
 * instance. Textures are keyed by their path; materials, transparency, texture and coloring
 * attributes, appearances, bump-mapped shader appearances and shape geometry are keyed by an int
 * hash of their defining values. Each get method builds a key from its inputs and returns the
 * cached object on a hit; on a miss it creates, stores and returns a new one, so a caller that
 * modifies a returned object changes it for every other holder. getAppearance draws on the other
 * caches, turning a texture path into a Texture2D through getTexture, and putAppearance and
 * getAppearanceHash break an existing Appearance back into those same parameters. clearCache
 * empties every map, and nothing else removes entries.
 */
package seldetro;

import com.sun.j3d.utils.shader.StringIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GLSLShaderProgram;
import javax.media.j3d.Geometry;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Material;
import javax.media.j3d.Shader;
import javax.media.j3d.ShaderAppearance;
import javax.media.j3d.ShaderAttributeSet;
import javax.media.j3d.ShaderAttributeValue;
import javax.media.j3d.ShaderProgram;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SourceCodeShader;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

import loaders.obj.ObjectFile;

import seldetro.shapes.UniqueShapeGroup;

import utils.Java3DUtils;

public class CacheManager {

    /**
     * Keyed by the exact name string passed to getTexture, whether it was read as a URL or as a
     * file path; the same string is also stored as each texture's user data.
     */
    private static HashMap<String, Texture2D> mTextures = new HashMap<String, Texture2D>();
    private static HashMap<Integer, Material> mMaterials = new HashMap<Integer, Material>();
    private static HashMap<Integer, TransparencyAttributes> mTransAttr = new HashMap<Integer, TransparencyAttributes>();
    private static HashMap<Integer, TextureAttributes> mTexAttr = new HashMap<Integer, TextureAttributes>();
    /**
     * Keyed by the hash built in getAppearance; hasAppearance probes it with getAppearanceHash,
     * which gives the same value for a plain Appearance built from the same parameters in the same
     * order.
     */
    private static HashMap<Integer, Appearance> mAppearances = new HashMap<Integer, Appearance>();
    /**
     * Kept apart from mAppearances because bump keys are computed differently, from a material,
     * two texture names and a weight.
     */
    private static HashMap<Integer, Appearance> mBumpAppearances = new HashMap<Integer, Appearance>();
    private static HashMap<Integer, javax.media.j3d.ColoringAttributes> mColors = new HashMap<Integer, javax.media.j3d.ColoringAttributes>();
    /**
     * Each entry holds the geometry list registered by storeShapes under getHashShapes(name,
     * params), and that list object itself is handed to later callers.
     */
    private static HashMap<Integer, ArrayList<Geometry>> mShapes = new HashMap<Integer, ArrayList<Geometry>>();
    private static HashMap<String, UniqueShapeGroup> mObjs = new HashMap<String, UniqueShapeGroup>();
    private static int count = 0;
    /**
     * Checked only by storeShapes; while it is false, nothing new is added to the shape cache.
     */
    private static boolean cacheEnabled = true;

    /**
     * Objects already handed out stay valid, but later requests build fresh instances, so old and
     * new objects for the same values are no longer shared.
     */
    public static void clearCache() {
        mTextures.clear();
        mMaterials.clear();
        mTransAttr.clear();
        mTexAttr.clear();
        mAppearances.clear();
        mBumpAppearances.clear();
        mColors.clear();
        mShapes.clear();
        mObjs.clear();
    }

    /**
     * Returns the one Texture2D for this exact string, so two different spellings of the same file
     * give separate entries.
     */
    public static Texture2D getTexture(String textureName) {
        if (mTextures.containsKey(textureName)) {
            return mTextures.get(textureName);
        }
        // load texture and set it up
        BufferedImage bi = null;
        try {
            URL testURL;
            try {
                // Attempt to load as a URL, falling back to a local file
                testURL = new URL(textureName);
                bi = ImageIO.read(testURL);
            } catch (MalformedURLException e) {
                try {
                    bi = ImageIO.read(new File(textureName));
                } catch (Exception ex) {
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
        ImageComponent2D image =
                new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, bi);
        image.setCapability( ImageComponent2D.ALLOW_IMAGE_READ );
        // Single-level texture sized from the loaded image; BASE_LEVEL means no mipmaps, which is
        // why the filters below are the BASE_LEVEL_LINEAR ones.
        Texture2D texture = new Texture2D(Texture2D.BASE_LEVEL,
                Texture.RGBA, image.getWidth(), image.getHeight());
        texture.setImage(0, image);
        texture.setEnable(true);
        texture.setMagFilter(Texture.BASE_LEVEL_LINEAR);
        texture.setMinFilter(Texture.BASE_LEVEL_LINEAR);
        // getAppearanceParams reads this name back to re-key an existing appearance's texture, so
        // it must stay the String used as the cache key.
        texture.setUserData(textureName);
        mTextures.put(textureName, texture);
        return texture;
    }

    /**
     * Loads the OBJ model from the URL on every call and wraps its shapes in a UniqueShapeGroup
     * named after the text following the last '/'; any failure is logged at SEVERE and rethrown as
     * an Error.
     */
    public static TransformGroup getObj(String urlStr) {
        try {

            URL url = new URL(urlStr);
            BranchGroup modelBG = null;
            ObjectFile objReader = new ObjectFile();
            modelBG = objReader.load(url);

            //Look through children and store them
            Enumeration children = modelBG.getAllChildren();

            // The children are detached from the loader's group so the new UniqueShapeGroup can
            // parent them, since a Java 3D node can have only one parent.
            modelBG.removeAllChildren();

            ArrayList<Shape3D> childList = new ArrayList<Shape3D>();
            ArrayList<Bounds> childBounds = new ArrayList<Bounds>();
            while( children.hasMoreElements() ){
                // Every child of the loaded group must be a Shape3D; anything else throws
                // ClassCastException, which the catch below turns into an Error.
                Shape3D child = (Shape3D)children.nextElement();
                childBounds.add(child.getBounds());
                childList.add(child);
            }

            // Create unique shape for each unique object
            int lastIndex = urlStr.lastIndexOf("/");
            // For example, a URL ending in models/tree.obj gives the name tree.obj; a string with
            // no '/' gives lastIndex -1 and so keeps the whole string.
            String fileName = urlStr.substring(lastIndex+1);

            UniqueShapeGroup uniqueShape = new UniqueShapeGroup(fileName, childList);
            uniqueShape.setBoundsAutoCompute(false);

            // Automatic bounds are turned off and replaced by one BoundingBox that encloses all
            // the children's bounds; each child's bounds must be a BoundingBox, or toArray throws
            // ArrayStoreException and loading fails.
            uniqueShape.setBounds(new BoundingBox( childBounds.toArray(new BoundingBox[0]) ) );

            return uniqueShape;

        } catch (Exception ex) {
            Logger.getLogger(CacheManager.class.getName()).log(Level.SEVERE, null, ex);
            throw new Error("Could not load obj file");
        }
    }

    /**
     * Returns the shared Material for these values; the key hashes diffuse, ambient, emissive and
     * specular, then shininess and the lighting flag, so two calls with equal values get the same
     * object.
     */
    public static Material getMaterial(Color3f ambient, Color3f diffuse, Color3f specular, Color3f emissive, float shininess, boolean lightingEnabled) {
        int hash = 0;
        hash = getHashMaterial(ambient, emissive, diffuse, specular, shininess, lightingEnabled);
        Integer key = new Integer(hash);
        if (mMaterials.containsKey(key)) {
            return mMaterials.get(key);
        }
        // Java 3D's constructor order is ambient, emissive, diffuse, specular, shininess, which
        // differs from this method's parameter order.
        Material material = new Material(ambient, emissive, diffuse, specular, shininess);
        material.setLightingEnable(lightingEnabled);
        mMaterials.put(key, material);
        return material;
    }

    /**
     * Maps an existing Material onto its shared cached equivalent; the result has lighting enabled
     * whatever m's flag is, and m itself is not stored.
     */
    public static Material getMaterial(Material m) {
        Color3f ambient = new Color3f();
        m.getAmbientColor( ambient );
        Color3f emissive=new Color3f();
        m.getEmissiveColor( emissive );
        Color3f diffuse=new Color3f();
        m.getDiffuseColor( diffuse );
        Color3f specular=new Color3f();
        m.getSpecularColor( specular );
        float shininess=m.getShininess();
        return getMaterial( ambient, diffuse, specular, emissive, shininess, true );
    }

    /**
     * Builds an unshared copy that keeps the lighting flag, so a caller can modify a material
     * without affecting the cached ones.
     */
    public static Material getMaterialClone(Material m) {
        Color3f ambient = new Color3f();
        m.getAmbientColor( ambient );
        Color3f emissive=new Color3f();
        m.getEmissiveColor( emissive );
        Color3f diffuse=new Color3f();
        m.getDiffuseColor( diffuse );
        Color3f specular=new Color3f();
        m.getSpecularColor( specular );
        float shininess=m.getShininess();
        boolean lighting = m.getLightingEnable();

        Material newMat = new Material(ambient, emissive, diffuse, specular, shininess);
        newMat.setLightingEnable(lighting);
        return newMat;
    }

    /**
     * An unshared copy of the default material from getMaterial(), for callers that need to edit
     * it.
     */
    public static Material getMaterialClone() {
        return getMaterialClone(getMaterial());
    }

    /**
     * Default material: ambient and specular grey 0.2, diffuse white, emissive black (a new
     * Color3f is all zeros), shininess 30 and lighting on; every call returns the same cached
     * instance until clearCache.
     */
    public static Material getMaterial() {
        return getMaterial( new Color3f(0.2f, 0.2f, 0.2f), new Color3f( 1.0f, 1.0f, 1.0f ),
            new Color3f( 0.2f, 0.2f, 0.2f ), new Color3f(), 30f, true);
    }

    /**
     * Cached per transparency and mode; the attributes it creates use BLENDED blending with the
     * given transparency value.
     */
    public static TransparencyAttributes getTransparencyAttributes(float transparency, int mode) {
        int hash = 0;
        hash = getHashTransparencyAttr(transparency, mode);
        Integer key = new Integer(hash);
        if (mTransAttr.containsKey(key)) {
            return mTransAttr.get(key);
        }
        TransparencyAttributes attr = new TransparencyAttributes(TransparencyAttributes.BLENDED, transparency);
        mTransAttr.put(key, attr);
        return attr;
    }

    /**
     * Texture attributes whose texture transform is a uniform scale set through
     * Transform3D.setScale, together with the given texture mode; shared per scale and mode.
     */
    public static TextureAttributes getTextureAttributes(float scale, int mode) {
        int hash = 0;
        hash = getHashTextureAttr(scale, mode);
        Integer key = new Integer(hash);
        if (mTexAttr.containsKey(key)) {
            return mTexAttr.get(key);
        }
        TextureAttributes textAtt = new TextureAttributes();
        Transform3D textTrans = new Transform3D();
        textTrans.setScale(scale);
        textAtt.setTextureTransform(textTrans);
        textAtt.setTextureMode(mode);
        mTexAttr.put(key, textAtt);
        return textAtt;
    }

    public static javax.media.j3d.ColoringAttributes getColoringAttributes(Color3f color, int shade) {
        int hash = 0;
        hash = getHashColor(color, shade);
        Integer key = new Integer(hash);
        if (mColors.containsKey(key)) {
            return mColors.get(key);
        }
        javax.media.j3d.ColoringAttributes attr = new javax.media.j3d.ColoringAttributes(color, shade);
        mColors.put(key, attr);
        return attr;
    }

    /**
     * Each hash helper folds its inputs into a long as hash = hash * prime + value, with its own
     * seed and prime, and the final (int) cast keeps the low 32 bits; offset is always 0. Floats
     * enter through Float.floatToIntBits, so 0.0f and -0.0f give different keys.
     */
    private static int getHashTextureAttr(float scale, int mode) {
        int offset = 0;
        long hash = 19;
        hash = (hash * 51 + Float.floatToIntBits(scale)) & 0xFFFFFFFF;
        hash = (hash * 51 + (mode)) & 0xFFFFFFFF;
        return (int) hash + offset;
    }

    /**
     * Term order matters, so swapping two colours changes the key; callers pass ambient before
     * emissive here, which matches this signature rather than getMaterial's.
     */
    private static int getHashMaterial(Color3f ambient, Color3f emissive, Color3f diffuse, Color3f specular, float shininess, boolean lightingEnabled) {
        int offset = 0;
        long hash = 17;
        hash = (hash * 43 + diffuse.hashCode()) & 0xFFFFFFFF;
        hash = (hash * 43 + ambient.hashCode()) & 0xFFFFFFFF;
        hash = (hash * 43 + emissive.hashCode()) & 0xFFFFFFFF;
        hash = (hash * 43 + specular.hashCode()) & 0xFFFFFFFF;
        hash = (hash * 43 + Float.floatToIntBits(shininess)) & 0xFFFFFFFF;
        hash = (hash * 43 + (lightingEnabled ? 1 : 0)) & 0xFFFFFFFF;
        return (int) hash + offset;
    }

    private static int getHashColor(Color3f color, int shade) {
        int offset = 0;
        long hash = 29;
        hash = (hash * 83 + color.hashCode()) & 0xFFFFFFFF;
        hash = (hash * 83 + (shade)) & 0xFFFFFFFF;
        return (int) hash + offset;
    }

    /**
     * Worked example: transparency 0.0f (bits 0) with mode 0 gives 7*11+0 = 77, then 77*11+0 =
     * 847.
     */
    private static int getHashTransparencyAttr(float transparency, int mode) {
        int offset = 0;
        long hash = 7;
        hash = (hash * 11 + Float.floatToIntBits(transparency)) & 0xFFFFFFFF;
        hash = (hash * 11 + (mode)) & 0xFFFFFFFF;
        return (int) hash + offset;
    }

    /**
     * Public so that callers can share the shape key scheme; only Integer, Double and Float params
     * change the key, and other types such as Long or String are skipped, so they do not tell
     * entries apart. The order of params matters.
     */
    public static int getHashShapes(String name, Object... params) {
        int offset = 0;
        long hash = 29;
        hash = (hash * 37 + name.hashCode()) & 0xFFFFFFFF;
        for (Object obj : params) {
            if (obj instanceof Integer) {
                hash = (hash * 37 + (Integer) obj) & 0xFFFFFFFF;
            } else if (obj instanceof Double) {
                // A Double is folded to 32 bits by XORing the high and low halves of its bit
                // pattern, the same scheme Double.hashCode uses.
                long temp = Double.doubleToLongBits((Double) obj);
                int split = (int) (temp ^ (temp >>> 32));
                hash = (hash * 37 + (split)) & 0xFFFFFFFF;
            } else if (obj instanceof Float) {
                hash = (hash * 37 + Float.floatToIntBits(((Float) obj))) & 0xFFFFFFFF;
            }
        }
        return (int) hash + offset;
    }

    /**
     * Returns the stored list itself, or null on a miss; callers then build the geometry and call
     * storeShapes with the same name and params so later calls hit.
     */
    public static ArrayList<Geometry> getShapeComponents(String name, Object... params) {
        Integer key = new Integer(getHashShapes(name,params));
        if(mShapes.containsKey(key))
            return mShapes.get(key);
        return null;
    }

    /**
     * Replaces any list already stored under the same key.
     */
    public static void storeShapes(String name, ArrayList<Geometry> shapes, Object... params) {
        if(cacheEnabled){
            Integer key = new Integer(getHashShapes(name,params));
            mShapes.put(key,shapes);
        }
    }

    /**
     * Null gives false. The probe uses getAppearanceHash, which also mixes in a ShaderAppearance's
     * own hashCode, so shader appearances are keyed differently from plain ones with the same
     * components.
     */
    public static boolean hasAppearance(Appearance ap){
        if(ap!=null){
            Integer hash = getAppearanceHash(ap);
            return mAppearances.containsKey(hash);
        }
        return false;
    }

    /**
     * Returns the cached appearance equivalent to ap, building it from ap's components on a miss;
     * ap itself is not stored, and its texture is looked up again by path through getTexture.
     */
    public static Appearance putAppearance(Appearance ap){
        Object [] params = getAppearanceParams(ap);
        return getAppearance(params);
    }

    /**
     * Parameters are collected in a fixed order (material, texture attributes, transparency,
     * colouring, texture path), which matters because the hash depends on order; absent components
     * are left out.
     */
    private static Object[] getAppearanceParams(Appearance ap) {
        Texture tex = ap.getTexture();
        Material mat = ap.getMaterial();
        TextureAttributes texAttr = ap.getTextureAttributes();
        TransparencyAttributes transAttr = ap.getTransparencyAttributes();
        javax.media.j3d.ColoringAttributes color = ap.getColoringAttributes();
        ArrayList<Object> params = new ArrayList<Object>();
        if(mat != null) params.add(mat);
        if(texAttr != null) params.add(texAttr);
        if(transAttr != null) params.add(transAttr);
        if(color != null) params.add(color);
        if( tex != null ){
            // textures are cached by the path stored in their user data
            String path = (String)tex.getUserData();
            params.add(path);
        }
        return params.toArray();
    }

    public static Integer getAppearanceHash(Appearance ap){
        Object [] params = getAppearanceParams(ap);
        int hash = getAppearanceHash(params);
        // A shader appearance's own hashCode is mixed in after the component hash.
        if( ap instanceof ShaderAppearance ){
            hash = (hash*73)+((ShaderAppearance)ap).hashCode();
        }
        return hash;
    }

    /**
     * Folds term for term as getAppearance does, so the same parameters in the same order give the
     * key getAppearance would use; unrecognised types are ignored, and a TransparencyAttributes
     * adds only its transparency value, not its mode.
     */
    public static Integer getAppearanceHash(Object... params) {
        int offset = 0;
        long hash = 23;
        Color3f ambient, emissive, diffuse, specular;
        for (Object obj : params) {
            if (obj instanceof Material) {
                Material m = (Material) obj;
                diffuse = new Color3f();
                m.getDiffuseColor(diffuse);
                ambient = new Color3f();
                m.getAmbientColor(ambient);
                emissive = new Color3f();
                m.getEmissiveColor(emissive);
                specular = new Color3f();
                m.getSpecularColor(specular);
                hash = (hash * 73 + getHashMaterial(ambient, emissive, diffuse,specular, m.getShininess(), m.getLightingEnable())) & 0xFFFFFFFF;
            } else if (obj instanceof String) {
                String s = (String) obj;
                hash = (hash * 73 + s.hashCode()) & 0xFFFFFFFF;
            } else if (obj instanceof TextureAttributes) {
                TextureAttributes attr = (TextureAttributes) obj;
                Transform3D trans = new Transform3D();
                attr.getTextureTransform(trans);
                // The scale is read back from the texture transform and narrowed to float so that
                // the term matches how getTextureAttributes keyed it.
                hash = (hash * 73 + getHashTextureAttr((float)trans.getScale(), attr.getTextureMode())) & 0xFFFFFFFF;
            } else if (obj instanceof TransparencyAttributes) {
                TransparencyAttributes attr = (TransparencyAttributes) obj;
                hash = (hash * 73 + Float.floatToIntBits(attr.getTransparency())) & 0xFFFFFFFF;
            } else if (obj instanceof javax.media.j3d.ColoringAttributes) {
                javax.media.j3d.ColoringAttributes attr = (javax.media.j3d.ColoringAttributes) obj;
                Color3f c = new Color3f();
                attr.getColor(c);
                hash = (hash * 73 + getHashColor(c, attr.getShadeModel())) & 0xFFFFFFFF;
            }
        }
        return (int) hash + offset;
    }

    /**
     * Builds or returns the shared Appearance for any mix of a Material, a texture path String,
     * TextureAttributes, TransparencyAttributes and ColoringAttributes, keyed by the order given;
     * other argument types are ignored. If a type appears twice, the last one is used, but both
     * change the key.
     */
    public static Appearance getAppearance(Object... params) {
        Texture tex = null;
        Material mat = null;
        TextureAttributes texAttr = null;
        TransparencyAttributes transAttr = null;
        javax.media.j3d.ColoringAttributes color = null;
        Color3f ambient, emissive, diffuse, specular;
        long hash = 23;
        // With no arguments the default material is used while the hash stays at its seed, so
        // getAppearance() always maps to key 23.
        if (params.length == 0) {
            mat = getMaterial();
        } else {
            for (Object obj : params) {
                if (obj instanceof Material) {
                    Material m = (Material) obj;
                    diffuse = new Color3f();
                    m.getDiffuseColor(diffuse);
                    ambient = new Color3f();
                    m.getAmbientColor(ambient);
                    emissive = new Color3f();
                    m.getEmissiveColor(emissive);
                    specular = new Color3f();
                    m.getSpecularColor(specular);
                    mat = m;
                    hash = (hash * 73 + getHashMaterial(ambient, emissive, diffuse,specular, m.getShininess(), m.getLightingEnable())) & 0xFFFFFFFF;
                } else if (obj instanceof String) {
                    String s = (String) obj;
                    // A String is treated as a texture path and is loaded or fetched through the
                    // texture cache.
                    tex = getTexture(s);
                    hash = (hash * 73 + s.hashCode()) & 0xFFFFFFFF;
                } else if (obj instanceof TextureAttributes) {
                    TextureAttributes attr = (TextureAttributes) obj;
                    Transform3D trans = new Transform3D();
                    attr.getTextureTransform(trans);
                    texAttr = attr;
                    hash = (hash * 73 + getHashTextureAttr((float)trans.getScale(), attr.getTextureMode())) & 0xFFFFFFFF;
                } else if (obj instanceof TransparencyAttributes) {
                    TransparencyAttributes attr = (TransparencyAttributes) obj;
                    transAttr = attr;
                    hash = (hash * 73 + Float.floatToIntBits(attr.getTransparency())) & 0xFFFFFFFF;
                } else if (obj instanceof javax.media.j3d.ColoringAttributes) {
                    javax.media.j3d.ColoringAttributes attr = (javax.media.j3d.ColoringAttributes) obj;
                    color = attr;
                    Color3f c = new Color3f();
                    attr.getColor(c);
                    hash = (hash * 73 + getHashColor(c, attr.getShadeModel())) & 0xFFFFFFFF;
                }
            }
        }
        Integer key = new Integer((int) hash);
        if (mAppearances.containsKey(key)) {
            return mAppearances.get(key);
        }
        Appearance app = new Appearance();

        // Permissions are set before the appearance is cached, so every caller receives it already
        // configured.
        Java3DUtils.setStandardPermissions(app);

        if (tex != null) {
            app.setTexture(tex);
        }
        if (mat != null) {
            app.setMaterial(mat);
        }
        if (texAttr != null) {
            app.setTextureAttributes(texAttr);
        }
        if (transAttr != null) {
            app.setTransparencyAttributes(transAttr);
        }
        if (color != null) {
            app.setColoringAttributes(color);
        }


        mAppearances.put(key, app);
        return app;
    }

    /**
     * Shared GLSL bump-mapping appearance with the color texture on unit 0, the normal map on unit
     * 1 and weight passed to the shader as normWeight; keyed by the material's values, both
     * texture names and the weight, in a map separate from plain appearances.
     */
    public static Appearance getBumpAppearance(String textureName, String normalName, Material mat, float weight) {

        Texture colorTex = null;
        Texture normalTex = null;
        TextureAttributes texAttr = null;
        TransparencyAttributes transAttr = null;
        javax.media.j3d.ColoringAttributes color = null;
        Color3f ambient, emissive, diffuse, specular;
        long hash = 23;

        diffuse = new Color3f();
        mat.getDiffuseColor(diffuse);
        ambient = new Color3f();
        mat.getAmbientColor(ambient);
        emissive = new Color3f();
        mat.getEmissiveColor(emissive);
        specular = new Color3f();
        mat.getSpecularColor(specular);
        hash = (hash * 73 + getHashMaterial(ambient, emissive, diffuse,specular, mat.getShininess(), mat.getLightingEnable())) ;

        colorTex = getTexture(textureName);
        hash = (hash * 73 + textureName.hashCode()) & 0xFFFFFFFF;
        normalTex = getTexture(normalName);
        hash = (hash * 73 + normalName.hashCode()) & 0xFFFFFFFF;
        hash = (hash * 73 + Float.floatToIntBits(weight)) & 0xFFFFFFFF;

        Integer key = new Integer((int) hash);
        if (mBumpAppearances.containsKey(key)) {
            return mBumpAppearances.get(key);
        }

        // A new ShaderAppearance is built only on a miss, and mat is attached as passed rather
        // than swapped for its cached equivalent.
        ShaderAppearance app = new ShaderAppearance();
        app.setMaterial( mat );

        String vertexProgram = null;
        String fragmentProgram = null;
        try {
            // Shader sources are read from the classpath; if either cannot be read, the stack
            // trace is printed and the JVM exits with status 1.
            vertexProgram = StringIO.readFully(CacheManager.class.
              getResource("/resources/j3d/shaders/bump.vert"));

            fragmentProgram = StringIO.readFully(CacheManager.class.
              getResource("/resources/j3d/shaders/bump.frag"));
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

        // The vertex program expects a per-vertex attribute named vTangent, so geometry drawn with
        // this appearance has to supply it.
        shaderProgram.setVertexAttrNames(
                new String[]{"vTangent"}
            );

        // These names must match the ShaderAttributeValue names put into the attribute set below.
        shaderProgram.setShaderAttrNames(
                new String[]{"colorMap", "normalMap", "normWeight"}
            );

        app.setShaderProgram(shaderProgram);

        try {
            // The textures come from the shared cache, so switching them to NICEST filtering
            // changes every appearance that uses them; the check skips the calls once the color
            // texture is already NICEST. Exceptions, such as a capability not set on a live
            // texture, are printed and ignored.
            if( colorTex.getMagFilter() != Texture.NICEST ){
                colorTex.setMagFilter(Texture.NICEST);
                colorTex.setMinFilter(Texture.NICEST);

                normalTex.setMagFilter(Texture.NICEST);
                normalTex.setMinFilter(Texture.NICEST);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            TextureUnitState colorState = new TextureUnitState();
            colorState.setTexture(colorTex);

            TextureUnitState normalState = new TextureUnitState();
            normalState.setTexture(normalTex);

            // The array index is the texture unit, which is why colorMap is bound to sampler 0 and
            // normalMap to sampler 1 below.
            app.setTextureUnitState(new TextureUnitState[]{
                colorState,
                normalState
            });

            ShaderAttributeSet attrSet = new ShaderAttributeSet();
            attrSet.put(new ShaderAttributeValue("colorMap", 0));
            attrSet.put(new ShaderAttributeValue("normalMap", 1));
            attrSet.put(new ShaderAttributeValue("normWeight", weight));

            app.setShaderAttributeSet(attrSet);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The appearance is cached before its permissions are set, but since it is the same
        // object, the cached entry ends up with them too.
        mBumpAppearances.put(key, app);

        Java3DUtils.setStandardPermissions(app);


        return app;
    }

}
