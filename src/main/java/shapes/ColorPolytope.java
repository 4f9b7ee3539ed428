/*
 * Builds a translucent, lit Java3D shape made of a closed band of quads that joins two rings of
 * points. The first half of the vertex array is one ring and the second half is the matching ring,
 * in the same order. Both constructors load the coordinates into an IndexedQuadArray, build four
 * indices per quad, and then call setCubeAppearance and setGeometry. An even vertex count is
 * expected: with an odd count the last vertex is stored, but no index refers to it.
 */
package shapes;

import javax.media.j3d.Appearance;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import utils.Java3DUtils;

public class ColorPolytope extends Shape3D{
    private static float norms[] = null;
    private static float colors[] = null;
    // Generation of hyperplane
    public ColorPolytope(Point3d[] vertices){
        // There is one quad per ring vertex, and each ring holds half of the points.
        int polytopeSides = vertices.length / 2;
        /* Right now lets just do some simple shapes.  */
        int numVertices = vertices.length;
        // Each quad takes four indices; for an even vertex count this is twice the vertex count.
        int numIndices = (polytopeSides) * 4;
        IndexedQuadArray cube = new IndexedQuadArray(numVertices,
                                                 IndexedQuadArray.COORDINATES, numIndices);

        // Set the surface coordinates.
        cube.setCoordinates(0, vertices);

        int coordIndices[] = new int[numIndices];
        for(int side = 0; side < polytopeSides; side++)
        {
            // Each quad runs along ring one from side to the next vertex, then back along ring
            // two. The modulo wraps the last side to index 0 so the band closes; for example, with
            // 6 vertices, side 2 gives 2, 0, 3, 5.
            coordIndices[side * 4 + 0] = side;
            coordIndices[side * 4 + 1] = (side + 1) % polytopeSides;
            coordIndices[side * 4 + 2] = polytopeSides + (side + 1) % polytopeSides;
            coordIndices[side * 4 + 3] = polytopeSides + (side) % polytopeSides;
        }
        cube.setCoordinateIndices(0, coordIndices);

        setCubeAppearance();
        setGeometry(cube);
    }
    
    // Generation of hyperplane
    public ColorPolytope(Point3f[] vertices){
         int polytopeSides = vertices.length / 2;
        /* Right now lets just do some simple shapes.  */
        int numVertices = vertices.length;
        int numIndices = (polytopeSides) * 4;
        IndexedQuadArray cube = new IndexedQuadArray(numVertices,
                                                 IndexedQuadArray.COORDINATES, numIndices);

        // Set the surface coordinates.
        
        cube.setCoordinates(0, vertices);

        int coordIndices[] = new int[numIndices];
        for(int side = 0; side < polytopeSides; side++)
        {
            coordIndices[side * 4 + 0] = side;
            coordIndices[side * 4 + 1] = (side + 1) % polytopeSides;
            coordIndices[side * 4 + 2] = polytopeSides + (side + 1) % polytopeSides;
            coordIndices[side * 4 + 3] = polytopeSides + (side) % polytopeSides;
        }
        cube.setCoordinates(0, vertices);
        cube.setCoordinateIndices(0, coordIndices);

        setCubeAppearance();
        setGeometry(cube);

    }
    
    /**
     * Gives the shape a dull orange-brown material with no specular highlight and half
     * transparency. Polygons are filled with no culling, so both the outer and inner faces of the
     * band are drawn. The last PolygonAttributes argument turns on back-face normal flipping.
     */
    public void setCubeAppearance()
    {
        Appearance a = new Appearance();
        Material m = new Material();
       
        m.setAmbientColor(new Color3f(0.0531F, 0.0531F, 0.0531F));
        m.setDiffuseColor(new Color3f(0.5755F, 0.2678F, 0.0F));

        m.setSpecularColor(0F, 0F, 0F);
        m.setLightingEnable(true);

        // Opacity
        a.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.5f));
        // End Opacity
        
        PolygonAttributes polyattr = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0, true);
        Java3DUtils.setStandardPermissions(a);
        a.setPolygonAttributes(polyattr);
        
        // Set the material properties for the appearance.
        a.setMaterial(m);

        setAppearance(a);
    }
    
    /**
     * Returns the instance itself so callers can treat it as a plain Shape3D.
     */
    public Shape3D getShape(){
        return this;
    }
}
