/*
 * Round-trips Wavefront OBJ data through ObjectFile. The first test loads a hand-written OBJ and
 * MTL pair with a texture, negative indices and an undefined material. The second saves a live
 * two-shape scene with Renderer.saveShape3Ds as OBJ and as STL and reads both back. The third
 * checks that loading from an ObjectInputStream consumes only the saved geometry. The fan helper
 * builds the shapes that the second and third tests save.
 */
package loaders.obj;

import static org.junit.Assert.assertEquals;

import app.Renderer;

import datastructures.j3d.surface.DynamicShape3D;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Locale;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.VirtualUniverse;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import loaders.stl.STLFileReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

public class ObjectFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the diffuse colour from the shape's material, so every shape checked must have an
     * appearance with a material.
     */
    static Color3f diffuse(Shape3D s) {
        Color3f c = new Color3f();
        s.getAppearance().getMaterial().getDiffuseColor(c);
        return c;
    }

    /**
     * The i-th child of the loaded group, cast to indexed geometry so that vertex and index counts
     * can be read.
     */
    static IndexedGeometryArray geom(BranchGroup bg, int i) {
        return (IndexedGeometryArray) ((Shape3D) bg.getChild(i)).getGeometry();
    }

    /** A triangle fan of n triangles around vertex 0, shifted by x, coloured c. */
    static DynamicShape3D fan(int n, float x, Color3f c) {
        // A fan of n triangles needs n + 2 vertices and 3n indices; for n = 3 that is 5 vertices
        // and 9 indices.
        IndexedTriangleArray t = new IndexedTriangleArray(n + 2, IndexedTriangleArray.COORDINATES | IndexedTriangleArray.NORMALS, 3 * n);
        for (int i = 0; i < n + 2; i++)
            t.setCoordinate(i, new Point3f(x + (float) Math.cos(i), (float) Math.sin(i), i == 0 ? 0 : 1));
        // Triangle i is (0, i+1, i+2), so consecutive triangles share an edge.
        for (int i = 0; i < n; i++)
            t.setCoordinateIndices(3 * i, new int[] { 0, i + 1, i + 2 });
        Java3DUtils.setStandardPermissions(t);
        DynamicShape3D s = new DynamicShape3D();
        Java3DUtils.setStandardPermissions(s);
        // The shape receives the geometry returned with generated normals, not t itself.
        s.setGeometry(Java3DGeometryUtils.generateIndexedNormals(t));
        // The colour is set on the default appearance's material, where diffuse() later finds it.
        Appearance a = Java3DGeometryUtils.defaultAppearance();
        a.getMaterial().setDiffuseColor(c);
        s.setAppearance(a);
        return s;
    }

    @Test
    public void loadsMaterialsTexturesAndOneShapePerMaterial() throws Exception {
        File dir = tmp.getRoot();
        // A 2x2 image for the Red material's map_Kd.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "tex.png"));
        // Two materials, Red with a texture and blue without one; the name none used later is
        // defined in neither.
        Files.write(new File(dir, "m.mtl").toPath(), ("newmtl Red\nKd 1 0 0\nmap_Kd tex.png\n"
                + "newmtl blue\nKa 0 0 0\nKd 0 0 1\n").getBytes());
        File obj = new File(dir, "a.obj");
        // Five vertices. The Red quad lists four corners with texture coordinates. The blue face's
        // -3 -2 -1 counts back from the fifth vertex and names vertices 3, 4 and 5. The last face
        // uses the undefined material none.
        Files.write(obj.toPath(), ("mtllib m.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 5 5 5\n"
                + "vt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nusemtl Red\nf 1/1 2/2 3/3 4/4\n"
                + "usemtl blue\nf -3 -2 -1\ng other\nusemtl none\nf 1 2 5\n").getBytes());

        // as RenderFrame opens it: base URL, then the stream
        ObjectFile objfile = new ObjectFile();
        // Setting the base URL lets map_Kd tex.png resolve next to a.obj when the model is read
        // from a bare stream.
        objfile.setBaseUrlFromUrl(obj.toURI().toURL());
        BranchGroup bg = objfile.load(new FileInputStream(obj));
        // One shape per material used: Red, blue and none.
        assertEquals(3, bg.numChildren());
        assertEquals(4, geom(bg, 0).getVertexCount());
        // The quad is split into two triangles, giving 6 indices over its 4 vertices.
        assertEquals(6, geom(bg, 0).getValidIndexCount());
        assertEquals(3, geom(bg, 1).getVertexCount());
        assertEquals(new Color3f(1, 0, 0), diffuse((Shape3D) bg.getChild(0)));
        assertEquals(new Color3f(0, 0, 1), diffuse((Shape3D) bg.getChild(1)));
        // The undefined material none still yields a shape, with this diffuse colour.
        assertEquals(new Color3f(0.45f, 0.5f, 0.9f), diffuse((Shape3D) bg.getChild(2)));
        // The blue material names no map_Kd, so its shape has no texture.
        assertEquals(null, ((Shape3D) bg.getChild(1)).getAppearance().getTexture());

        // as HuginUtils opens it: the texture's user data is the image path
        bg = new ObjectFile().load(obj.getPath());
        // Loaded by path, the Red texture keeps the image file's path as its user data.
        assertEquals(new File(dir, "tex.png").getPath(), ((Shape3D) bg.getChild(0)).getAppearance().getTexture().getUserData());
    }

    @Test
    public void rendererSavesSeveralShapesToObjAndStl() throws Exception {
        BranchGroup root = new BranchGroup();
        // Together with attaching the root to a Locale below, this makes the root live and lets
        // its local-to-world transform be read while saving.
        root.setCapability(BranchGroup.ALLOW_LOCAL_TO_VWORLD_READ);
        // Red fan of 2 triangles and 4 vertices, then a green fan of 3 triangles and 5 vertices
        // shifted 5 along x.
        root.addChild(fan(2, 0, new Color3f(1, 0, 0)));
        root.addChild(fan(3, 5, new Color3f(0, 1, 0)));
        new Locale(new VirtualUniverse()).addBranchGraph(root);

        File obj = new File(tmp.getRoot(), "two.obj");
        // Saved with format argument 0 and read back as OBJ.
        Renderer.saveShape3Ds(root, false, new FileOutputStream(obj), " ", 0, obj.getPath());
        BranchGroup bg = new ObjectFile().load(obj.getPath());
        assertEquals(2, bg.numChildren());
        assertEquals(5, geom(bg, 1).getVertexCount());
        // Three triangles of the second fan: 5 vertices, 9 indices.
        assertEquals(9, geom(bg, 1).getValidIndexCount());
        assertEquals(new Color3f(0, 1, 0), diffuse((Shape3D) bg.getChild(1)));

        File stl = new File(tmp.getRoot(), "two.stl");
        // The same scene with format argument 2, read back as STL.
        Renderer.saveShape3Ds(root, false, new FileOutputStream(stl), " ", 2, stl.getPath());
        bg = STLFileReader.STLReadScene(new FileInputStream(stl));
        assertEquals(2, bg.numChildren());
        assertEquals(5, geom(bg, 1).getVertexCount());
        // STL stores each triangle's corners separately, so 5 vertices here means the reader
        // shares corners again.
        assertEquals(9, geom(bg, 1).getValidIndexCount());
    }

    @Test
    public void loadStopsAtEndOfSerializedBlockData() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An Integer before and a Boolean after the geometry, all in one object stream.
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(Integer.valueOf(7));
        ObjectFile.saveGeometry(fan(2, 0, new Color3f()).getGeometry(), "0", null, false, out);
        out.writeObject(Boolean.TRUE);
        out.close();

        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(7, in.readObject());
        // The Integer has already been read, so load starts at the saved geometry.
        BranchGroup bg = new ObjectFile().load(in);
        // The 2-triangle fan has 4 vertices.
        assertEquals(4, geom(bg, 0).getVertexCount());
        // The Boolean is still readable, so load stopped exactly at the end of the geometry's
        // data.
        assertEquals(Boolean.TRUE, in.readObject());
    }
}
