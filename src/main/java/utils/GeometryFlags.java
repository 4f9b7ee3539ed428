/*
 * Inspects one GeometryArray at construction time. It sorts the array into a primitive family
 * using the Java3DGeometryUtils constants and turns its vertex-format bit mask into one boolean
 * per feature. geometryDataFlags is rebuilt by OR-ing back only the recognised bits, so it can
 * differ from the source format. All fields are set in the constructor, and this class does not
 * change them afterwards.
 */
package utils;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;

// Flags describing a geometry array's type and vertex format

class GeometryFlags{
    /**
     * Stays 0 when determineGeometryType does not recognise the array class.
     */
    int arrayType = 0;
    boolean hasCoordinates = false;
    boolean hasNormals = false;
    boolean hasColor_3 = false;  
    boolean hasColor_4 = false;
    boolean hasTexture_2 = false;
    boolean hasTexture_3 = false;
    boolean hasTexture_4 = false;
    boolean hasVertexAttributes = false;
    boolean byReference = false;
    boolean useCoordIndexOnly = false;
    /**
     * Holds only the bits tested below; other format bits, such as INTERLEAVED, are dropped.
     */
    int geometryDataFlags = 0;
    
    GeometryFlags(GeometryArray geom){
        determineGeometryType(geom);
        
        geometryDataFlags = 0;
            
        // Each test checks that every bit of the constant is set. For example, a format of
        // COORDINATES | NORMALS sets hasCoordinates and hasNormals, leaves the rest false, and
        // produces the same value in geometryDataFlags.
        hasCoordinates = ((geom.getVertexFormat() & 
            GeometryArray.COORDINATES) == GeometryArray.COORDINATES);
        if(hasCoordinates) geometryDataFlags |= GeometryArray.COORDINATES;
            
        hasNormals = ((geom.getVertexFormat() & 
            GeometryArray.NORMALS) == GeometryArray.NORMALS);
            if(hasNormals) geometryDataFlags |= GeometryArray.NORMALS;

        // In Java3D, COLOR_4 includes the COLOR_3 bit, so a four-component color format sets both
        // hasColor_3 and hasColor_4.
        hasColor_3 = ((geom.getVertexFormat() & 
            GeometryArray.COLOR_3) == GeometryArray.COLOR_3);
            if(hasColor_3) geometryDataFlags |= GeometryArray.COLOR_3;
            
        hasColor_4 = ((geom.getVertexFormat() & 
            GeometryArray.COLOR_4) == GeometryArray.COLOR_4);
            if(hasColor_4) geometryDataFlags |= GeometryArray.COLOR_4;

        hasTexture_2 = ((geom.getVertexFormat() & 
            GeometryArray.TEXTURE_COORDINATE_2) == GeometryArray.TEXTURE_COORDINATE_2);
            if(hasTexture_2) geometryDataFlags |= GeometryArray.TEXTURE_COORDINATE_2;
            
        hasTexture_3 = ((geom.getVertexFormat() & 
            GeometryArray.TEXTURE_COORDINATE_3) == GeometryArray.TEXTURE_COORDINATE_3);
            if(hasTexture_3) geometryDataFlags |= GeometryArray.TEXTURE_COORDINATE_3;
            
        hasTexture_4 = ((geom.getVertexFormat() & 
            GeometryArray.TEXTURE_COORDINATE_4) == GeometryArray.TEXTURE_COORDINATE_4);
            if(hasTexture_4) geometryDataFlags |= GeometryArray.TEXTURE_COORDINATE_4;
            
        hasVertexAttributes = ((geom.getVertexFormat() & 
            GeometryArray.VERTEX_ATTRIBUTES) == GeometryArray.VERTEX_ATTRIBUTES);
            if(hasVertexAttributes) geometryDataFlags |= GeometryArray.VERTEX_ATTRIBUTES;
            
        byReference = ((geom.getVertexFormat() & 
            GeometryArray.BY_REFERENCE) == GeometryArray.BY_REFERENCE);
            if(byReference) geometryDataFlags |= GeometryArray.BY_REFERENCE;
            
        useCoordIndexOnly = ((geom.getVertexFormat() & 
            GeometryArray.USE_COORD_INDEX_ONLY) == GeometryArray.USE_COORD_INDEX_ONLY);
        if(useCoordIndexOnly) geometryDataFlags |= GeometryArray.USE_COORD_INDEX_ONLY;
    }
    
    /**
     * Strip and fan classes are named one by one because they do not extend TriangleArray. Line
     * strips and indexed strips or fans match no branch, so they only print the message and leave
     * arrayType unchanged.
     */
    void determineGeometryType(GeometryArray geom)
    {
        if (geom instanceof PointArray ||
            geom instanceof IndexedPointArray) {
            arrayType = Java3DGeometryUtils.POINT_ARRAY;
        }
        else if (geom instanceof LineArray ||
            geom instanceof IndexedLineArray) {
            arrayType = Java3DGeometryUtils.LINE_ARRAY;
        }
        else if (geom instanceof TriangleArray ||
            geom instanceof IndexedTriangleArray ||
            geom instanceof TriangleStripArray ||
            geom instanceof TriangleFanArray) {
            arrayType = Java3DGeometryUtils.TRIANGLE_ARRAY;
        }
        else if (geom instanceof QuadArray ||
            geom instanceof IndexedQuadArray) {
            arrayType = Java3DGeometryUtils.QUAD_ARRAY;
        } else
            System.out.println("Cannot process this array type!");
    }
}
