package loaders.vrml;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

import utils.Java3DUtils;

/**
 * Materials of a scene, read from Wavefront .mtl files (newmtl, Ka, Kd, Ks, Ns, illum, d, map_Kd)
 * and handed to shapes by name. "default" and "white" are always known. Used by VRML97File and
 * loaders.obj.ObjectFile.
 */
public class VRML97FileMaterials {

    // Ka, Kd and Ks stay null and illum and Ns stay -1 until the file gives them.
    private static class VRML97FileMaterial {
        public Color3f Ka = null;
        public Color3f Kd = null;
        public Color3f Ks = null;
        public int illum = -1;
        public float Ns = -1;
        public Texture2D t = null;
        public float transparency = 0.0f;
    }

    /**
     * Keyed by the name as written in the file. A later newmtl with a name already present
     * replaces that material, "default" and "white" included.
     */
    private HashMap<String, VRML97FileMaterial> materials = new HashMap<String, VRML97FileMaterial>();

    public VRML97FileMaterials() {
        VRML97FileMaterial p = new VRML97FileMaterial();
        p.Ka = new Color3f(0.2f, 0.5f, 0.8f);
        p.Kd = new Color3f(0.45f, 0.5f, 0.9f);
        p.Ks = new Color3f(0.6f, 0.6f, 0.6f);
        p.illum = 2;
        materials.put("default", p);

        p = new VRML97FileMaterial();
        p.Ka = new Color3f(0.2f, 0.2f, 0.2f);
        p.Kd = new Color3f(1.0f, 1.0f, 1.0f);
        p.Ks = new Color3f(0.0f, 0.0f, 0.0f);
        p.illum = 1;
        materials.put("white", p);
    }

    /**
     * Gives the shape a new Appearance built from the named material; an unknown name gives the
     * "default" material.
     */
    public void assignMaterial(String matName, Shape3D shape) {
        VRML97FileMaterial p = materials.get(matName);
        if (p == null) p = materials.get("default");
        Appearance a = new Appearance();
        Java3DUtils.setStandardPermissions(a);
        Material m = new Material();
        Java3DUtils.setStandardPermissions(m);

        if (p.Ka != null) m.setAmbientColor(p.Ka);
        if (p.Kd != null) m.setDiffuseColor(p.Kd);
        // illum 1 forces a black specular colour even when Ks is given; Ks is used with any other
        // illum, including unset.
        if (p.Ks != null && p.illum != 1) m.setSpecularColor(p.Ks);
        else if (p.illum == 1) m.setSpecularColor(0, 0, 0);
        // An unset or negative illum leaves lighting as the Material has it.
        if (p.illum >= 1) m.setLightingEnable(true);
        else if (p.illum == 0) m.setLightingEnable(false);
        // -1 marks Ns as not given, so the Material's own shininess stays.
        if (p.Ns != -1) m.setShininess(p.Ns);
        // Zero or less adds no transparency; "d 1" gives 0.
        if (p.transparency > 0.0f)
            a.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, p.transparency));
        if (p.t != null) {
            a.setTexture(p.t);
            TextureAttributes ta = new TextureAttributes();
            // MODULATE multiplies the texture by the lit material colour.
            ta.setTextureMode(TextureAttributes.MODULATE);
            a.setTextureAttributes(ta);
        }
        a.setMaterial(m);
        shape.setAppearance(a);
    }

    /**
     * Reads the materials of an .mtl file named relative to basePath, a directory or, when fromUrl
     * is set, a URL. Keywords are read in any case; names keep theirs. Read errors are reported
     * and the materials read so far are kept.
     */
    public void readMaterialFile(boolean fromUrl, String basePath, String fileName) {
        VRML97FileMaterial cur = null;
        try {
            BufferedReader in;
            if (fromUrl)
                in = new BufferedReader(new InputStreamReader(new URL(new URL(basePath), fileName).openStream()));
            else
                in = new BufferedReader(new FileReader(new File(basePath, fileName)));
            String line;
            while ((line = in.readLine()) != null) {
                // The limit of 2 keeps a name or value with spaces in one piece. An empty line
                // gives one empty token and is skipped.
                String[] tok = line.trim().split("\\s+", 2);
                String key = tok[0].toLowerCase();
                // Keywords without a value are skipped along with comments.
                if (tok.length < 2 || key.startsWith("#")) continue;
                String value = tok[1].trim();
                if (key.equals("newmtl")) {
                    cur = new VRML97FileMaterial();
                    materials.put(value, cur);
                } else if (cur == null) {
                    continue;
                } else if (key.equals("ka")) {
                    cur.Ka = readColor(value);
                } else if (key.equals("kd")) {
                    cur.Kd = readColor(value);
                } else if (key.equals("ks")) {
                    cur.Ks = readColor(value);
                } else if (key.equals("ns")) {
                    cur.Ns = Float.parseFloat(value);
                } else if (key.equals("illum")) {
                    cur.illum = Integer.parseInt(value);
                } else if (key.equals("d")) {
                    // d is opacity: "d 0.25" gives transparency 0.75. Tr gives transparency
                    // directly, and whichever of d and Tr comes last wins.
                    cur.transparency = 1.0f - Float.parseFloat(value);
                } else if (key.equals("tr")) {
                    cur.transparency = Float.parseFloat(value);
                } else if (key.equals("map_kd")) {
                    // The image is resolved against basePath, the same base as the .mtl file name
                    // itself.
                    String imgPath = fromUrl ? new URL(new URL(basePath), value).toString() : new File(basePath, value).getPath();
                    cur.t = loadTexture(imgPath, fromUrl);
                }
            }
            in.close();
        } catch (Exception e) {
            System.err.println("Error reading material file " + fileName + ": " + e);
        }
    }

    private static Color3f readColor(String value) {
        String[] c = value.split("\\s+");
        // Fewer than three components throws ArrayIndexOutOfBoundsException; extra components are
        // ignored.
        return new Color3f(Float.parseFloat(c[0]), Float.parseFloat(c[1]), Float.parseFloat(c[2]));
    }

    // The image path is kept as the texture's user data. An image that cannot be read gives null.
    private static Texture2D loadTexture(String imgPath, boolean fromUrl) {
        BufferedImage bi = null;
        try {
            // ImageIO.read gives null when no reader handles the format; that case is dealt with
            // below.
            bi = fromUrl ? ImageIO.read(new URL(imgPath)) : ImageIO.read(new File(imgPath));
        } catch (IOException e) {
            System.err.println("Error reading texture " + imgPath + ": " + e.getMessage());
        }
        if (bi == null) return null;
        ImageComponent2D image = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, bi);
        image.setCapability(ImageComponent2D.ALLOW_IMAGE_READ);
        // The texture takes the image's own size and a single level, so no mipmaps are used.
        Texture2D texture = new Texture2D(Texture2D.BASE_LEVEL, Texture.RGBA, image.getWidth(), image.getHeight());
        texture.setCapability(Texture.ALLOW_IMAGE_READ);
        texture.setImage(0, image);
        texture.setEnable(true);
        texture.setMagFilter(Texture.BASE_LEVEL_LINEAR);
        texture.setMinFilter(Texture.BASE_LEVEL_LINEAR);
        texture.setUserData(imgPath);
        return texture;
    }
}
