package datastructures.j3d.surface;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.IndexedGeometryArray;

/**
 * This GeometryArray updater flag is passed whenever one
 * of the methods of DynamicIndexedTriangleArray are about to
 * change the underlying normals, colors, or 
 * topological structure of the geometry.
 * 
 */
public class DynamicIndexedGeometryArrayUpdater implements GeometryUpdater {

    public int updateFlags = -1;
    public int[] updateIndexList = null;
    public int[] updateIndices = null;
    public float[] updateCoords = null;    
    public float[] updateNormals = null;
    public float[] updateColors = null;
    public float[] updateTextures = null;

    public boolean hasNormals = false;
    public boolean hasColors = false;
    public boolean hasTextures = false;

    DynamicIndexedGeometryArray igeom = null;

    public DynamicIndexedGeometryArrayUpdater ( DynamicIndexedGeometryArray passedGeom) {
	
	setGeometry( passedGeom);
    }
    
    public void setUpdateFlags( int updateFlags) {
	this.updateFlags = updateFlags;
    }

    public void setGeometry( DynamicIndexedGeometryArray passedGeom) {
	igeom = passedGeom;
    }

    /**
     * This updater only copies the dynamic geometry.
     */
    
    public void updateData( Geometry geometry) {
	
	// Writes into the geometry wrapped by igeom; the Geometry argument passed in is not used.
	IndexedGeometryArray geom = igeom.getGeometry();

	// flag bits: 1 = coords, 2 = normals, 4 = colors, 8 = indices, 0x10 = textures
	if( (DynamicIndexedGeometryArray.UPDATE_COORDINATES & updateFlags) != 0) {
	    geom.setCoordRefFloat( updateCoords);
	}

	// Normals, colors and textures are written only when both the has-flag and the update bit are
	// set.
	if( (hasNormals) && ((DynamicIndexedGeometryArray.UPDATE_NORMALS & updateFlags) != 0)) {
	    geom.setNormalRefFloat( updateNormals);
	}

	if( (hasColors) && ((DynamicIndexedGeometryArray.UPDATE_COLORS & updateFlags) != 0)) {
	    geom.setColorRefFloat( updateColors);
	}

	if( (hasTextures) && ((DynamicIndexedGeometryArray.UPDATE_TEXTURE_COORD2 & updateFlags) != 0)) {
	    geom.setTexCoordRefFloat( 0, updateTextures);
	}

	if( (DynamicIndexedGeometryArray.UPDATE_INDICES & updateFlags) != 0) {
	    // A single index list serves coordinates, normals, colors and textures, so all attribute
	    // arrays must be laid out per vertex in the same order.
	    geom.setCoordinateIndices( 0, updateIndices);
	    if( hasNormals) {
		geom.setNormalIndices( 0, updateIndices);
	    }
	    if( hasColors) {
		geom.setColorIndices( 0, updateIndices);
	    }
	    if( hasTextures) {
		// assume just one texture for now
		geom.setTextureCoordinateIndices( 0, 0, updateIndices);
	    }
	}

    }
}
