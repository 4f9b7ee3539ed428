/*
 * Loads Wavefront OBJ text into a Java 3D BranchGroup, and writes geometry and appearances back
 * out as OBJ and MTL text. While loading, positions, normals and texture coordinates go into lists
 * shared by the whole file. Face corners collect until a group, object or material line, or the
 * end of input, turns them into one shape holding only the values it uses. Saving is static and
 * keeps running index offsets in the global counters, so several geometries written in turn into
 * one OBJ stream each refer to their own vertices; nothing here sets the counters back to 1.
 */
package loaders.obj;

import datastructures.j3d.surface.DynamicShape3D;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import loaders.vrml.VRML97FileMaterials;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * Reads and writes Wavefront OBJ files with .mtl materials. Each group ("g", "o") or material
 * ("usemtl") of a file becomes one DynamicShape3D with triangle geometry; polygons are fanned.
 */
public class ObjectFile {

    /** Running 1-based offsets of the next vertex, normal and texture coordinate written. */
    public static int global_CoordinateIndex = 1;
    /**
     * The normal and texture offsets advance only when the saved geometry has that attribute,
     * since only then are vn or vt lines written.
     */
    public static int global_NormalIndex = 1;
    public static int global_TextureIndex = 1;

    /**
     * basePath serves local files and baseUrl serves URL loads; fromUrl chooses which of them an
     * mtllib line is resolved against.
     */
    private String basePath = null;
    private URL baseUrl = null;
    private boolean fromUrl = false;

    /**
     * These lists hold the values of the whole file and are shared by every shape, because OBJ
     * indices refer to the file's global lists, not to the current group.
     */
    private ArrayList<Point3f> coordList;
    private ArrayList<Vector3f> normList;
    private ArrayList<TexCoord2f> texList;
    // one {coordinate, texture, normal} entry per triangle corner, 0-based, -1 when absent
    private ArrayList<int[]> corners;
    /**
     * Holds the material for the triangles being collected; it stays "default" until a usemtl line
     * appears.
     */
    private String curMaterial;
    private VRML97FileMaterials materials;

    public ObjectFile() {
    }

    /**
     * Materials and textures named in the file are then read relative to the URL's directory.
     */
    public void setBaseUrlFromUrl(URL location) {
        try {
            // Resolving "." against the location gives its directory: a location ending in
            // /models/a.obj yields one ending in /models/.
            baseUrl = new URL(location, ".");
            fromUrl = true;
        } catch (MalformedURLException e) {
            // On failure, baseUrl keeps its previous value and fromUrl is left unchanged, because
            // the flag is set only after the URL is built.
            System.err.println("Error setting base URL: " + e.getMessage());
        }
    }

    public BranchGroup load(String fileName) throws FileNotFoundException {
        // basePath is null when the file name has no directory part.
        basePath = new File(fileName).getParent();
        // Cleared so that an earlier URL load does not send this file's material lookups to that
        // URL.
        fromUrl = false;
        return load(new BufferedReader(new FileReader(fileName)));
    }

    public BranchGroup load(URL location) throws FileNotFoundException {
        setBaseUrlFromUrl(location);
        try {
            return load(location.openStream());
        } catch (IOException e) {
            // Any I/O failure while opening the URL surfaces as FileNotFoundException, with the
            // location as its message.
            throw new FileNotFoundException(location.toString());
        }
    }

    /**
     * Reads to the end of the stream; on an ObjectInputStream that is the end of its block data.
     */
    public BranchGroup load(InputStream in) {
        // Bytes are decoded with the platform's default charset.
        return load(new InputStreamReader(in));
    }

    public BranchGroup load(Reader in) {
        BranchGroup group = new BranchGroup();
        Java3DUtils.setStandardPermissions(group);
        // All lists and the material table start fresh on each load, so one ObjectFile can load
        // several files in turn.
        coordList = new ArrayList<Point3f>();
        normList = new ArrayList<Vector3f>();
        texList = new ArrayList<TexCoord2f>();
        corners = new ArrayList<int[]>();
        curMaterial = "default";
        materials = new VRML97FileMaterials();

        try {
            BufferedReader br = new BufferedReader(in);
            String line;
            while ((line = br.readLine()) != null) {
                // The trimmed line is split on runs of whitespace, which puts the keyword first.
                // Blank lines and # comment lines match no keyword and are ignored.
                String[] tok = line.trim().split("\\s+");
                String key = tok[0];
                if (key.equals("v")) {
                    // Missing components throw ArrayIndexOutOfBoundsException and malformed
                    // numbers throw NumberFormatException; neither is caught here, since only
                    // IOException is.
                    coordList.add(new Point3f(Float.parseFloat(tok[1]), Float.parseFloat(tok[2]), Float.parseFloat(tok[3])));
                } else if (key.equals("vn")) {
                    normList.add(new Vector3f(Float.parseFloat(tok[1]), Float.parseFloat(tok[2]), Float.parseFloat(tok[3])));
                } else if (key.equals("vt")) {
                    texList.add(new TexCoord2f(Float.parseFloat(tok[1]), Float.parseFloat(tok[2])));
                } else if (key.equals("f")) {
                    readFace(tok);
                } else if (key.equals("g") || key.equals("o")) {
                    // A group or object line turns the triangles collected so far into a shape.
                    // The group name itself is not kept.
                    addShape(group);
                } else if (key.equals("usemtl") && tok.length > 1) {
                    // The open shape is closed before the material changes, so the finished
                    // triangles get the material they were read under.
                    addShape(group);
                    // substring(6) drops the six-letter keyword and keeps a name that contains
                    // spaces whole; the mtllib line below is cut the same way.
                    curMaterial = line.trim().substring(6).trim();
                } else if (key.equals("mtllib") && tok.length > 1) {
                    // The library is read as soon as its line is met, relative to the base URL or
                    // the file's directory.
                    materials.readMaterialFile(fromUrl, fromUrl ? baseUrl.toString() : basePath, line.trim().substring(6).trim());
                }
            }
        } catch (IOException e) {
            System.err.println("Error reading OBJ data: " + e.getMessage());
        }
        // Closes the last group, which no following g, o or usemtl line ended.
        addShape(group);
        return group;
    }

    // Fans the polygon "f a/b/c ..." into triangles around its first corner.
    private void readFace(String[] tok) {
        // Each polygon corner becomes one {coordinate, texture, normal} triple. It is resolved
        // against the list sizes at this point in the file, so negative indices count back from
        // the values read so far.
        int[][] face = new int[tok.length - 1][];
        for (int i = 1; i < tok.length; i++) {
            String[] parts = tok[i].split("/");
            face[i - 1] = new int[] {
                toIndex(parts, 0, coordList.size()),
                toIndex(parts, 1, texList.size()),
                toIndex(parts, 2, normList.size()) };
        }
        // Fan triangulation: the quad 1 2 3 4 gives the triangles (1,2,3) and (1,3,4). A polygon
        // with n corners gives n-2 triangles, and one with fewer than three corners gives none.
        for (int v = 1; v < face.length - 1; v++) {
            corners.add(face[0]);
            corners.add(face[v]);
            corners.add(face[v + 1]);
        }
    }

    // OBJ indices count from 1, negative ones back from the last element read.
    private static int toIndex(String[] parts, int i, int size) {
        // A missing or empty field, such as the texture part of 3//5, yields -1, so the corner
        // counts as lacking that attribute.
        if (parts.length <= i || parts[i].length() == 0) return -1;
        int idx = Integer.parseInt(parts[i]);
        // For example, with 10 coordinates read, index 3 becomes 2 and -1 becomes 9, the last one.
        return idx < 0 ? size + idx : idx - 1;
    }

    // Makes a shape of the triangles read since the last one, keeping only the values they use.
    private void addShape(BranchGroup group) {
        if (corners.isEmpty()) return;
        // Texture coordinates and normals are kept only if every corner of the shape has them; a
        // single corner without them drops that attribute for the whole shape.
        boolean hasTexture = true;
        boolean hasNormals = true;
        for (int[] c : corners) {
            if (c[1] < 0) hasTexture = false;
            if (c[2] < 0) hasNormals = false;
        }
        ArrayList<Point3f> coords = new ArrayList<Point3f>();
        ArrayList<TexCoord2f> texs = new ArrayList<TexCoord2f>();
        ArrayList<Vector3f> norms = new ArrayList<Vector3f>();
        // Each renumbering keeps only the values this shape references, so a file with many groups
        // does not copy the whole vertex list into every shape.
        int[] coordIdx = renumber(0, coordList, coords);
        int[] texIdx = hasTexture ? renumber(1, texList, texs) : null;
        int[] normIdx = hasNormals ? renumber(2, normList, norms) : null;

        // The vertex count must cover the longest of the three arrays, because each one is stored
        // from index 0 in the same geometry.
        int vertexCount = Math.max(coords.size(), Math.max(texs.size(), norms.size()));
        // NORMALS is always in the format: normals read from the file are stored below, and
        // otherwise the geometry is rebuilt with generated normals.
        int flags = GeometryArray.COORDINATES | GeometryArray.NORMALS;
        if (hasTexture) flags |= GeometryArray.TEXTURE_COORDINATE_2;
        IndexedGeometryArray igeom = Java3DGeometryUtils.createIndexedGeometryArray(Java3DGeometryUtils.TRIANGLE_ARRAY,
                vertexCount, coordIdx.length, flags);
        igeom.setCoordinates(0, coords.toArray(new Point3f[0]));
        igeom.setCoordinateIndices(0, coordIdx);
        if (hasTexture) {
            igeom.setTextureCoordinates(0, 0, texs.toArray(new TexCoord2f[0]));
            igeom.setTextureCoordinateIndices(0, 0, texIdx);
        }
        if (hasNormals) {
            igeom.setNormals(0, norms.toArray(new Vector3f[0]));
            igeom.setNormalIndices(0, normIdx);
        } else {
            igeom = Java3DGeometryUtils.generateIndexedNormals(igeom);
        }

        DynamicShape3D shape = new DynamicShape3D();
        Java3DUtils.setStandardPermissions(shape);
        shape.setGeometry(igeom);
        // Applies the material named by curMaterial, taken from the table that mtllib lines fill.
        materials.assignMaterial(curMaterial, shape);
        group.addChild(shape);
        // Only the corner list restarts. The value lists stay, because later faces may still refer
        // to earlier values.
        corners = new ArrayList<int[]>();
    }

    // Copies the values of one kind (0 coordinate, 1 texture, 2 normal) that the corners use into
    // used, in file order, and returns each corner's index into used.
    private <T> int[] renumber(int kind, ArrayList<T> values, ArrayList<T> used) {
        // Entries start at 0, and each value a corner uses is first marked -1, so the second loop
        // can tell used values from unused ones. For example, with values 0 to 4 and corners using
        // 3 and 1, value 1 gets new index 0 and value 3 gets new index 1, keeping file order.
        int[] map = new int[values.size()];
        for (int[] c : corners) map[c[kind]] = -1;
        for (int i = 0; i < map.length; i++) {
            if (map[i] == -1) {
                map[i] = used.size();
                used.add(values.get(i));
            }
        }
        int[] idx = new int[corners.size()];
        // Maps each corner through the table, so corner order, and with it every triangle, stays
        // as read.
        for (int i = 0; i < idx.length; i++) idx[i] = map[corners.get(i)[kind]];
        return idx;
    }

    public static void saveGeometry(Geometry geom, String name, Transform3D totalXForm, boolean transformed, OutputStream fos)
            throws IOException {
        // Same as the full form, but with no usemtl line.
        saveGeometry(geom, null, name, totalXForm, transformed, fos);
    }

    /**
     * Writes one geometry as an OBJ group: its vertices, normals and texture coordinates, then its
     * faces (points and lines give vertices only). Indices are offset by the global counters, which
     * then move past what was written. A null material writes no "usemtl".
     */
    public static void saveGeometry(Geometry geom, String material, String name, Transform3D totalXForm, boolean transformed,
            OutputStream fos) throws IOException {
        // The cast requires a GeometryArray; any other Geometry throws ClassCastException.
        GeometryArray geomArray = (GeometryArray) geom;
        int n = geomArray.getVertexCount();
        boolean hasNormals = (geomArray.getVertexFormat() & GeometryArray.NORMALS) != 0;
        boolean hasTexture = (geomArray.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) != 0;
        // Fills the target arrays with objects for universalGetCoordinates to write into, sized to
        // the full vertex count.
        Point3f[] coordinates = new Point3f[n];
        Vector3f[] normals = hasNormals ? new Vector3f[n] : null;
        TexCoord2f[] texcoords = hasTexture ? new TexCoord2f[n] : null;
        for (int j = 0; j < n; j++) {
            coordinates[j] = new Point3f();
            if (hasNormals) normals[j] = new Vector3f();
            if (hasTexture) texcoords[j] = new TexCoord2f();
        }
        Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, (Color3f[]) null, texcoords, geomArray);

        StringBuilder sb = new StringBuilder();
        sb.append("g ").append(name).append("\n");
        if (material != null) sb.append("usemtl ").append(material).append("\n");
        for (int i = 0; i < n; i++) {
            // When transformed is set, positions go through the full transform.
            if (transformed) totalXForm.transform(coordinates[i]);
            sb.append("v ").append(coordinates[i].x).append(" ").append(coordinates[i].y).append(" ").append(coordinates[i].z).append("\n");
        }
        for (int i = 0; hasNormals && i < n; i++) {
            // Transforming a vector leaves out translation, so only rotation and scale affect the
            // normals.
            if (transformed) totalXForm.transform(normals[i]);
            sb.append("vn ").append(normals[i].x).append(" ").append(normals[i].y).append(" ").append(normals[i].z).append("\n");
        }
        for (int i = 0; hasTexture && i < n; i++)
            sb.append("vt ").append(texcoords[i].x).append(" ").append(texcoords[i].y).append("\n");

        // Points and lines have fewer than three vertices per face, so for them only v, vn and vt
        // lines are written.
        int vertsPerFace = Java3DGeometryUtils.getVerticesPerFace(geomArray);
        if (vertsPerFace >= 3) {
            int[] ci, ni = null, ti = null;
            if (geom instanceof IndexedGeometryArray) {
                IndexedGeometryArray igeom = (IndexedGeometryArray) geom;
                ci = new int[igeom.getValidIndexCount()];
                igeom.getCoordinateIndices(0, ci);
                if (hasNormals) {
                    ni = new int[ci.length];
                    igeom.getNormalIndices(0, ni);
                }
                if (hasTexture) {
                    ti = new int[ci.length];
                    igeom.getTextureCoordinateIndices(0, 0, ti);
                }
            } else {
                // Non-indexed arrays list each face as consecutive vertices, so the identity index
                // serves all three attributes.
                ci = new int[n];
                for (int i = 0; i < n; i++) ci[i] = i;
                if (hasNormals) ni = ci;
                if (hasTexture) ti = ci;
            }
            // Steps one face at a time and drops a trailing partial face. The degenerate test
            // compares only the first three corners, so a quad whose third and fourth corners are
            // equal is still written.
            for (int i = 0; i + vertsPerFace <= ci.length; i += vertsPerFace) {
                // skip degenerate faces
                if (ci[i] == ci[i + 1] || ci[i + 1] == ci[i + 2] || ci[i] == ci[i + 2]) continue;
                sb.append("f");
                for (int k = i; k < i + vertsPerFace; k++) {
                    // With global_CoordinateIndex at 101, local index 0 prints as 101: OBJ counts
                    // from 1, and 100 vertices came before. With normals but no texture, a corner
                    // prints as a//n, the OBJ form for a missing texture index.
                    sb.append(" ").append(ci[k] + global_CoordinateIndex);
                    if (hasTexture || hasNormals) sb.append("/");
                    if (hasTexture) sb.append(ti[k] + global_TextureIndex);
                    if (hasNormals) sb.append("/").append(ni[k] + global_NormalIndex);
                }
                sb.append("\n");
            }
        }
        // The text is encoded with the platform's default charset.
        fos.write(sb.toString().getBytes());

        // The offsets advance by the full vertex count, even when skipped faces leave some
        // vertices unused, matching the v, vn and vt lines written above.
        global_CoordinateIndex += n;
        if (hasNormals) global_NormalIndex += n;
        if (hasTexture) global_TextureIndex += n;
    }

    /**
     * Writes the appearance as material matName to mtl, or, when mtl is null, to the .mtl file named
     * by the return value in path. A texture is saved beside the OBJ as fileBase_imageIndex.png in
     * path unless imgName names its image already.
     *
     * @return the name of the .mtl file for the "mtllib" line, fileBase's name with ".mtl"
     */
    public static String writeObjectFileMaterial(Appearance ap, String matName, int imageIndex, String fileBase,
            FileOutputStream mtl, String path, String imgName) {
        // Strips the directory and the last extension: a fileBase of out/model.obj gives model, so
        // the library is named model.mtl.
        String base = new File(fileBase).getName();
        if (base.lastIndexOf('.') != -1) base = base.substring(0, base.lastIndexOf('.'));
        if (mtl == null) {
            // With no stream given, this creates the .mtl file in path and calls itself with that
            // stream; try-with-resources closes the file once the material is written. path is
            // prefixed as it stands, so it must end with a separator.
            try (FileOutputStream own = new FileOutputStream((path == null ? "" : path) + base + ".mtl")) {
                return writeObjectFileMaterial(ap, matName, imageIndex, fileBase, own, path, imgName);
            } catch (IOException e) {
                System.err.println("Error writing material " + matName + ": " + e.getMessage());
                // The library name is returned even when the file could not be written.
                return base + ".mtl";
            }
        }

        // The appearance's texture must be a Texture2D or null.
        Texture2D t = (Texture2D) ap.getTexture();
        try {
            if (t != null && imgName == null) {
                // For example, base model with imageIndex 2 gives model_2.png. The image is saved
                // into path, and map_kd gets the bare name, which lies beside the .mtl when both
                // go to path.
                imgName = base + "_" + imageIndex + ".png";
                // Only image level 0 is saved, and it must be an ImageComponent2D.
                BufferedImage bi = ((ImageComponent2D) t.getImage(0)).getImage();
                ImageIO.write(bi, "png", new File(path == null ? imgName : path + imgName));
            }
            if (mtl != null) {
                StringBuilder sb = new StringBuilder("newmtl " + matName + "\n");
                Material m = ap.getMaterial();
                if (m != null) {
                    Color3f c = new Color3f();
                    m.getAmbientColor(c);
                    sb.append("Ka " + c.x + " " + c.y + " " + c.z + "\n");
                    m.getDiffuseColor(c);
                    sb.append("Kd " + c.x + " " + c.y + " " + c.z + "\n");
                    m.getSpecularColor(c);
                    sb.append("Ks " + c.x + " " + c.y + " " + c.z + "\n");
                    sb.append("Ns " + m.getShininess() + "\n");
                    // illum 2 selects lit shading with highlights and 0 selects a plain colour,
                    // following the material's lighting switch.
                    sb.append("illum " + (m.getLightingEnable() ? 2 : 0) + "\n");
                }
                TransparencyAttributes ta = ap.getTransparencyAttributes();
                // Java 3D stores transparency while MTL stores opacity as d, so a transparency of
                // 0.25 becomes d 0.75.
                if (ta != null) sb.append("d " + (1.0f - ta.getTransparency()) + "\n");
                if (imgName != null) sb.append("map_kd " + imgName + "\n");
                mtl.write(sb.toString().getBytes());
            }
        } catch (IOException e) {
            // Failures are printed, and the method still returns the library name.
            System.err.println("Error writing material " + matName + ": " + e.getMessage());
        }
        return base + ".mtl";
    }
}
