/*
 * Tests that JRadiance turns Java 3D appearances into material records and quad geometry into mesh
 * triangles. Each test first builds a Java 3D object, then passes it to JRadiance, then checks
 * what was registered: the material found by its name, or the triangle count of the current mesh.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Material;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;

import jradiance.common.MODOBJECT;
import jradiance.common.OBJECT;
import jradiance.common.OTYPES;
import jradiance.ot.CVMESH;

import org.junit.Before;
import org.junit.Test;

/** The scene that utils.JRadiance hands the renderer stand-in of stubs/jradiance. */
public class JRadianceTest {

    @Before
    public void initTypes() {
        // Refills the object type table before each test, so the otype("plastic") lookups in the
        // assertions can find that type.
        OTYPES.ot_initotypes(new OTYPES.o_default());
    }

    /**
     * Creates the material and fetches the record it made, found by the same name through the
     * modifier lookup.
     */
    private static OBJECT.OBJREC material(Appearance app, String name) {
        JRadiance.createMaterial(app, name);
        return OBJECT.objptr(MODOBJECT.modifier(name));
    }

    /** Opaque and texture-only appearances become plastic with its five reflectance arguments. */
    @Test
    public void opaqueAppearancesBecomePlastic() {
        Appearance opaque = new Appearance();
        opaque.setMaterial(new Material());
        opaque.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NONE, 0f));
        OBJECT.OBJREC plastic = material(opaque, "opaque");
        assertEquals(OTYPES.otype("plastic"), plastic.otype);
        assertEquals(5, plastic.oargs.nfargs);

        // This appearance has a texture and no Material, so the plastic result must come from the
        // texture alone.
        Appearance textured = new Appearance();
        Texture2D texture = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGB, 4, 4);
        texture.setImage(0, new ImageComponent2D(ImageComponent2D.FORMAT_RGB, new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)));
        textured.setTexture(texture);
        plastic = material(textured, "textured");
        assertEquals(OTYPES.otype("plastic"), plastic.otype);
        assertEquals(5, plastic.oargs.nfargs);
        // Without a Material, the first reflectance argument must still be positive.
        assertTrue(plastic.oargs.farg[0] > 0);
    }

    /** A 10 mm square face becomes two triangles of the mesh. */
    @Test
    public void quadBecomesTwoTriangles() {
        QuadArray quad = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2);
        // Grants read access to the count, coordinates, normals and texture coordinates, the data
        // createMesh takes from the array.
        quad.setCapability(GeometryArray.ALLOW_COUNT_READ);
        quad.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
        quad.setCapability(GeometryArray.ALLOW_NORMAL_READ);
        quad.setCapability(GeometryArray.ALLOW_TEXCOORD_READ);
        // The four corners of a 10 by 10 square in the z = 0 plane, each with normal +z.
        quad.setCoordinates(0, new float[] { 0, 0, 0, 10, 0, 0, 10, 10, 0, 0, 10, 0 });
        quad.setNormals(0, new float[] { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1 });
        quad.setTextureCoordinates(0, 0, new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
        Appearance app = new Appearance();
        app.setMaterial(new Material());
        // The material is registered before the mesh so createMesh can refer to it by the name
        // "quad".
        JRadiance.createMaterial(app, "quad");

        CVMESH.cvinit("quad_mesh");
        JRadiance.createMesh("quad_mesh", "quad", quad, new Transform3D());
        // One quad split along a diagonal yields exactly two triangles.
        assertEquals(2, CVMESH.ourmesh.ntris);
    }
}
