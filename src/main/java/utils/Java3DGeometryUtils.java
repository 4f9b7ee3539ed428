package utils;

import datastructures.IntHashtable;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple2f;
import javax.vecmath.Tuple2i;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Tuple3i;
import javax.vecmath.Tuple4d;
import javax.vecmath.Tuple4f;
import javax.vecmath.Tuple4i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
	This class contains Java3D routines for manipulating the
	geometry of Java3D objects. It uses some of the vecmath library as well
	as Java3D specific geometry objects.
*/

public class Java3DGeometryUtils {

	public final static int TRIANGLE_ARRAY = 0x01;
	public final static int POINT_ARRAY = 0x02;
	public final static int LINE_ARRAY = 0x04;
	public final static int QUAD_ARRAY = 0x08;

	public static final double CREASE_ANGLE = Math.PI/3.0;

	/**
	   Uses an integer value sequenceNo to specify a different color.
	   <p>
	   
	@param sequenceNo An incremental integer used to fetch successive colors.

	@return A Color3f object.
	*/

	public static Color3f assignColor3f( int sequenceNo ){

		Color3f colorVal = null;
		if ( sequenceNo<0 )sequenceNo = Math.abs(sequenceNo );
		// Taking the value modulo 511 keeps it within nine bits; 0 gives black.
		sequenceNo = sequenceNo % 511;

		int rColor = ((sequenceNo & 0x4   ) >> 2) +
			         ((sequenceNo & 0x20  ) >> 5) +
			     	 ((sequenceNo & 0x100 ) >> 8);

		int gColor = ((sequenceNo & 0x2   ) >> 1) + 
			         ((sequenceNo & 0x10  ) >> 4) + 
			     	 ((sequenceNo & 0x80  ) >> 7);

		int bColor = ((sequenceNo & 0x1   ) >> 0) + 
			         ((sequenceNo & 0x8   ) >> 3) + 
			     	 ((sequenceNo & 0x40  ) >> 6);


		float r = (float) rColor/(float)3;
		float g = (float) gColor/(float)3;
		float b = (float) bColor/(float)3;

		colorVal = new Color3f( r, g, b);

		return colorVal;
    }	

	/**
	   Uses an integer value to generate a color and returns an appearance
	   object with an assigned color.  This can be used to show several
	   geometrically declared objects with different colors.
	   <p>
	   
	@param index An incremental integer used to fetch successive colors.

	@return An Appearance object
	*/
  public static Appearance getAppearanceFromIndex( int index ){
	  
	// The + 1 keeps index 0 away from sequence 0, which maps to black.
	Color3f color = assignColor3f(Math.abs(index) + 1);
  
    Material material = new Material();
    Appearance appearance = new Appearance();
  
    material.setAmbientColor(color);
    material.setDiffuseColor(color);
    material.setSpecularColor(color);
    material.setLightingEnable( true );

    appearance.setMaterial( material );

	return appearance;
  
}
	/**
	   determine the dimensions of the bounding box

	@return an double array containing the dimensions of the bounding box, 
	in the order [ width, height, depth ].
	*/
	public static double[] getBoundingBoxDims( BoundingBox boundingBox ){

		Point3d up = new Point3d();
		Point3d lo = new Point3d();
		boundingBox.getUpper(up);
		boundingBox.getLower(lo);

		double dims[] = new double[3];
		dims[0] = Math.abs( up.x - lo.x );
		dims[1] = Math.abs( up.y - lo.y );
		dims[2] = Math.abs( up.z - lo.z );

		return dims;
	}

	/**
	   determine the position of the center of the bounding box

	@return a vecmath Vector3d object containing the center of the bounding box
	*/
	public static Vector3d getBoundingBoxCenter( BoundingBox boundingBox ){

		Point3d up = new Point3d();
		Point3d lo = new Point3d();
		boundingBox.getUpper(up);
		boundingBox.getLower(lo);

		Vector3d center = new Vector3d();
		center.x = (up.x + lo.x)/2.0;
		center.y = (up.y + lo.y)/2.0;
		center.z = (up.z + lo.z)/2.0;

		return center;
	}

	/**
	   returns a shiny, default appearance.
	*/
	public static Appearance defaultAppearance() {

		Appearance appearance = new Appearance();
		Material material = new Material();

		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		
		Color3f Ka = new Color3f(0.2f, 0.5f, 0.8f);
		Color3f Kd = new Color3f(0.45f, 0.5f, 0.9f);
		Color3f Ks = new Color3f(0.6f, 0.6f, 0.6f);
		// Ns of -1 leaves the Material's shininess at its default. illum 2 enables lighting and
		// keeps the specular color; illum 1 would remove the specular color.
		float Ns = -1.0f;
		float illum = 2.0f;
		boolean transparent = false;

		if (Ka != null) material.setAmbientColor(Ka);
		if (Kd != null) material.setDiffuseColor(Kd);
		if (Ks != null && illum != 1) 
			material.setSpecularColor(Ks);
		else if (illum == 1) 
			material.setSpecularColor(0,0,0);
		if (illum >= 1) 
			material.setLightingEnable(true);
		else if (illum == 0) 
			material.setLightingEnable(false);
		if (Ns != -1.0f) 
			material.setShininess(Ns);
		if (transparent) 
			appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, .3f));

		appearance.setMaterial(material);

		// CULL_NONE draws both faces of each polygon, so the winding does not hide a surface.
		PolygonAttributes polyattr = new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
														   PolygonAttributes.CULL_NONE, 0.0f, true);
		appearance.setPolygonAttributes(polyattr);
		
		Java3DUtils.setStandardPermissions( appearance );


		return appearance;
		
	}


	/**
	   determines the number of vertices in each face in this array of
	   faces.
	   @return the number vertices in each face in this array
	*/
	public static int getVerticesPerFace( GeometryArray geom ){


		if (geom instanceof QuadArray || geom instanceof IndexedQuadArray) 
			return 4;
		else if (geom instanceof TriangleArray ||
				 geom instanceof IndexedTriangleArray ||
				 geom instanceof TriangleStripArray ||
				 geom instanceof TriangleFanArray) 
			return 3;
		else if (geom instanceof LineArray || geom instanceof IndexedLineArray)
			return 2;
		else if (geom instanceof PointArray || geom instanceof IndexedPointArray)
			return 1;
		System.out.println( "Error in getVerticesPerFace()" );
		return -1;
	}

	/**
	   @return an integer specifying the array type for the given java3D geometry object.
	*/
	public static int getArrayType( GeometryArray geom ){

		if (geom instanceof QuadArray || geom instanceof IndexedQuadArray) 
			return QUAD_ARRAY;
		else if (geom instanceof TriangleArray || geom instanceof IndexedTriangleArray) 
			return TRIANGLE_ARRAY;
		else if (geom instanceof LineArray || geom instanceof IndexedLineArray)
			return LINE_ARRAY;
		else if (geom instanceof PointArray || geom instanceof IndexedPointArray)
			return POINT_ARRAY;
		System.out.println( "Error unrecognized type in getArrayType()" );
		return -1;
	}

	/**
	   utility method for use during development.  Prints out what fields
	   a GeometryArray object declares.
	*/
	public static void printGeometryFlags( GeometryArray geom ){
		// Coordinates
		boolean hasCoordinates = (geom.getVertexFormat() & GeometryArray.COORDINATES) ==
			GeometryArray.COORDINATES;
		if ( hasCoordinates )System.out.println( "GeometryArray.COORDINATES = TRUE" );

		// Normals
		boolean hasNormals = ((geom.getVertexFormat() & GeometryArray.NORMALS) ==
							  GeometryArray.NORMALS);
		if ( hasNormals )System.out.println( "GeometryArray.NORMALS = TRUE" );

		// Colors / 3
		boolean hasColor_3 = ((geom.getVertexFormat() & GeometryArray.COLOR_3) ==
							  GeometryArray.COLOR_3);
		if ( hasColor_3 )System.out.println( "GeometryArray.COLOR_3 = TRUE" );

		// Colors / 4
		boolean hasColor_4 = ((geom.getVertexFormat() & GeometryArray.COLOR_4) ==
							  GeometryArray.COLOR_4);
		if ( hasColor_4 )System.out.println( "GeometryArray.COLOR_4 = TRUE" );

		// Texture coordinates / 2D
		boolean hasTexture_2 = ((geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) ==
							  GeometryArray.TEXTURE_COORDINATE_2);
		if ( hasTexture_2 )System.out.println( "GeometryArray.TEXTURE_COORDINATE_2 = TRUE" );

		// Texture coordinates / 3D
		boolean hasTexture_3 = ((geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_3) ==
							  GeometryArray.TEXTURE_COORDINATE_3);
		if ( hasTexture_3 )System.out.println( "GeometryArray.TEXTURE_COORDINATE_3 = TRUE" );

		// Texture coordinates / 4D
		boolean hasTexture_4 = ((geom.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_4) ==
							  GeometryArray.TEXTURE_COORDINATE_4);
		if ( hasTexture_4 )System.out.println( "GeometryArray.TEXTURE_COORDINATE_4 = TRUE" );

		// Arrays based on vertex references
		boolean byReference = ((geom.getVertexFormat() & GeometryArray.BY_REFERENCE) ==
							   GeometryArray.BY_REFERENCE);
		if ( byReference )System.out.println( "GeometryArray.BY_REFERENCE = TRUE" );

		// Only coordinate indices are used
		boolean useCoordIndexOnly  = ((geom.getVertexFormat() &GeometryArray.USE_COORD_INDEX_ONLY) ==
							   GeometryArray.USE_COORD_INDEX_ONLY);
		if ( useCoordIndexOnly )System.out.println( "GeometryArray.USE_COORD_INDEX_ONLY = TRUE" );
	}

	/**
	   determines what fields a GeometryArray object declares.

	@return the vertex format flags of the geometry object.

	see the Java3D API for details.
	*/
	public static int getGeometryFlags( GeometryArray geom ){


		GeometryFlags geomFlags = new GeometryFlags( geom );

		return geomFlags.geometryDataFlags;
	}

	/**
	   adds Color3f info to the indexed geometry array; the value of the new
	   color to assign to every vertex is passed as an argument and remains
	   the same for every triangle.

	@return indexed geometry object

	*/
	public static IndexedGeometryArray addColor3fVals( IndexedGeometryArray igeom,
									Color3f newColor ){
		IndexedGeometryArray newIGeom = null;

		GeometryFlags geomFlags = new GeometryFlags( igeom );

		float[] coords    = getFloatData( "coordinates", igeom );
		float[] normals   = getFloatData( "normals", igeom );
		float[] texture_2 = getFloatData( "texture_2", igeom );
		float[] texture_4 = getFloatData( "texture_4", igeom );

		// The color indices below are copied from these coordinate indices, so the geometry must
		// have coordinates with index read access.
		int[] coordIndices   = getIndices( "coordinates", igeom );
		int[] normalIndices  = getIndices( "normals", igeom );
		int[] textureIndices = getIndices( "texturecoordinates", igeom );


		//-----------------------------------
		// Get the original geometry flags and add "color" flags
		//
		int geometryFormat = igeom.getVertexFormat();
		// COLOR_3 is added to the format so the new array can hold the uniform color.
		geometryFormat |= IndexedGeometryArray.COLOR_3;	


		int newVerts = igeom.getVertexCount();
		int newIndices = igeom.getIndexCount();

		newIGeom = createIndexedGeometryArray( geomFlags.arrayType,
														   newVerts,
														   newIndices,
														   geometryFormat );

		if ( geomFlags.hasCoordinates ){
			newIGeom.setCoordinates( 0, coords );
			newIGeom.setCoordinateIndices( 0, coordIndices );
		}

		if ( geomFlags.hasNormals ){
			newIGeom.setNormals( 0, normals );
			newIGeom.setNormalIndices( 0, normalIndices );
		}


		// Every vertex gets its own copy of the same color, so changing one color does not change
		// the others.
		Color3f[] colors = new Color3f[ newVerts ];
		for ( int i=0; i<colors.length; i++ ){
			colors[i] = new Color3f( newColor.x,
									 newColor.y,
									 newColor.z );
		}
		newIGeom.setColors( 0, colors );
		int[] colorIndices = new int[ coordIndices.length ];
		System.arraycopy( coordIndices, 0,  colorIndices, 0, coordIndices.length );
		newIGeom.setColorIndices( 0, colorIndices );


		if ( geomFlags.hasTexture_2 )newIGeom.setTextureCoordinates( 0, 0, texture_2 );
		if ( geomFlags.hasTexture_4 )newIGeom.setTextureCoordinates( 0, 0, texture_4 );

		if ( geomFlags.hasTexture_2 || geomFlags.hasTexture_4 ){
			newIGeom.setTextureCoordinateIndices( 0, 0, textureIndices );
		}

		return newIGeom;
	}

	/**
	   runs recomputeNormals() on the indexed geometry array passed as first
	   argument and returns a new IndexedGeometryArray holding the original
	   data, with COLOR_3 added to its format.
	*/
	public static IndexedGeometryArray recomputeNormalVals( IndexedGeometryArray igeom,
															double creaseAngle ){

		// create a new IndexedGeometryArray object to return
		IndexedGeometryArray newIGeom = null;

		GeometryFlags geomFlags = new GeometryFlags( igeom );

		float[] coords    = getFloatData( "coordinates", igeom );
		float[] normals   = getFloatData( "normals", igeom );
		float[] colors    = getFloatData( "colors", igeom );
		float[] texture_2 = getFloatData( "texture_2", igeom );
		float[] texture_4 = getFloatData( "texture_4", igeom );

		int[] coordIndices   = getIndices( "coordinates", igeom );
		int[] normalIndices  = getIndices( "normals", igeom );
		int[] textureIndices = getIndices( "texturecoordinates", igeom );

		int geometryFormat = igeom.getVertexFormat();
		geometryFormat |= IndexedGeometryArray.COLOR_3;

		int newVerts = igeom.getVertexCount();
		int newIndices = igeom.getIndexCount();

		// The recomputed normals are not written into the result; the original normals and normal
		// indices are what the new array receives.
		int[] newNormalIndices = new int[ normalIndices.length ];
		int vertsPerFace = getVerticesPerFace( igeom );
		recomputeNormals( coords, coordIndices, newNormalIndices, vertsPerFace );

		newIGeom = createIndexedGeometryArray( geomFlags.arrayType,
												newVerts,
												newIndices,
												geometryFormat );

		if ( geomFlags.hasCoordinates ){
			newIGeom.setCoordinates( 0, coords );
			newIGeom.setCoordinateIndices( 0, coordIndices );
		}

		if ( geomFlags.hasNormals ){
			newIGeom.setNormals( 0, normals );
			newIGeom.setNormalIndices( 0, normalIndices );
		}

		if ( geomFlags.hasColor_3 ){
			newIGeom.setColors( 0, colors );
			newIGeom.setColorIndices( 0, getIndices( "colors", igeom ) );
		}

		if ( geomFlags.hasTexture_2 )newIGeom.setTextureCoordinates( 0, 0, texture_2 );
		if ( geomFlags.hasTexture_4 )newIGeom.setTextureCoordinates( 0, 0, texture_4 );

		if ( geomFlags.hasTexture_2 || geomFlags.hasTexture_4 ){
			newIGeom.setTextureCoordinateIndices( 0, 0, textureIndices );
		}

		return newIGeom;
	}

		
	public static IndexedGeometryArray generateIndexedGeometryArray( GeometryArray geom ){
		return generateIndexedGeometryArray(geom, -1);
	}

	/**
	   builds an indexed version of the given geometry array in which duplicate
	   values are merged. If significantDigits is not -1, values are rounded to
	   that many decimals before being compared.
	*/
	public static IndexedGeometryArray generateIndexedGeometryArray( GeometryArray geom, int significantDigits ){

		GeometryFlags geomFlags = new GeometryFlags( geom );
		int geometryFlags = geomFlags.geometryDataFlags;
		int numVertices = geom.getVertexCount();

		Point3f[] coordinates     = null;
		Vector3f[] normals        = null;
		Color3f[] colors          = null;
		TexCoord2f[] texCoords	  = null;

		int[] coordIndices     = null;
		int[] normalIndices    = null;
		int[] colorIndices     = null;
		int[] textureIndices   = null;

		boolean isTriangleStrip = geom instanceof TriangleStripArray;
		boolean isTriangleFan = geom instanceof TriangleFanArray;

		IndexedGeometryArray igeomIn = null;
		if ( geom instanceof IndexedGeometryArray )
			igeomIn = (IndexedGeometryArray) geom;

		if ( geomFlags.hasCoordinates ){
			coordinates = new Point3f[ numVertices ];
			for( int i=0; i<numVertices; i++){
				coordinates[i] = new Point3f();
			}
			geom.getCoordinates( 0, coordinates );

			// strips and fans are expanded into separate triangles
			if ( !isTriangleStrip && !isTriangleFan )
				coordIndices = new int[ coordinates.length ];
			else
				coordIndices = new int[ (coordinates.length-2)*3 ];

			// An indexed input keeps its own coordinate indices; other inputs get indices built
			// for their layout.
			if ( igeomIn != null ){
				coordIndices = new int[ igeomIn.getIndexCount() ];
				igeomIn.getCoordinateIndices( 0, coordIndices );
			}
			else
				populateIndexArray( coordIndices, geom );
		}

		if ( geomFlags.hasNormals ){
			normals = new Vector3f[ numVertices ];
			for( int i=0; i<numVertices; i++){
				normals[i] = new Vector3f();
			}
			geom.getNormals( 0, normals );

			if ( !isTriangleStrip && !isTriangleFan )
				normalIndices = new int[ normals.length ];
			else
				normalIndices = new int[ (normals.length-2)*3 ];

			if ( igeomIn != null ){
				normalIndices = new int[ igeomIn.getIndexCount() ];
				igeomIn.getNormalIndices( 0, normalIndices );
			}
			else
				populateIndexArray( normalIndices, geom );
		}

		if ( geomFlags.hasColor_3 ){
			colors = new Color3f[ numVertices ];
			for( int i=0; i<numVertices; i++){
				colors[i] = new Color3f();
			}
			geom.getColors( 0, colors );

			if ( !isTriangleStrip && !isTriangleFan )
				colorIndices = new int[ colors.length ];
			else
				colorIndices = new int[ (colors.length-2)*3 ];

			if ( igeomIn != null ){
				colorIndices = new int[ igeomIn.getIndexCount() ];
				igeomIn.getColorIndices( 0, colorIndices );
			}
			else
				populateIndexArray( colorIndices, geom );
		}

		if ( geomFlags.hasTexture_2 ){
			texCoords = new TexCoord2f[ numVertices ];
			for( int i=0; i<numVertices; i++){
				texCoords[i] = new TexCoord2f();
			}
			geom.getTextureCoordinates( 0, 0, texCoords );

			if ( !isTriangleStrip && !isTriangleFan )
				textureIndices = new int[ texCoords.length ];
			else
				textureIndices = new int[ (texCoords.length-2)*3 ];

			if ( igeomIn != null ){
				textureIndices = new int[ igeomIn.getIndexCount() ];
				igeomIn.getTextureCoordinateIndices( 0, 0, textureIndices );
			}
			else
				populateIndexArray( textureIndices, geom );
		}

		Point3f[] indexedCoordinates = null;
		Vector3f[] indexedNormals = null;
		Color3f[] indexedColors_3 = null;
		TexCoord2f[] indexedtexCoords_2 = null;

		if ( geomFlags.hasCoordinates ){
			indexedCoordinates = (Point3f[]) computeDuplicateValuesMap( coordinates, coordIndices, significantDigits ).toArray( new Point3f[0]);

			if ( geomFlags.hasNormals )indexedNormals = (Vector3f[]) computeDuplicateValuesMap( normals, normalIndices, significantDigits ).toArray( new Vector3f[0]);
			if ( geomFlags.hasColor_3 )indexedColors_3 = (Color3f[]) computeDuplicateValuesMap( colors, colorIndices, significantDigits ).toArray( new Color3f[0]);
			if ( geomFlags.hasTexture_2 )indexedtexCoords_2 = (TexCoord2f[]) computeDuplicateValuesMap( texCoords, textureIndices, significantDigits ).toArray( new TexCoord2f[0]);
		}

		// The vertex count of the new array is the largest of the deduplicated arrays, so each
		// setter below fits.
		int numVert = 0;

		if ( geomFlags.hasCoordinates ){
			numVert = indexedCoordinates.length;
		}

		if ( geomFlags.hasCoordinates && geomFlags.hasNormals ){
			
			if (indexedCoordinates.length > indexedNormals.length)
				numVert = indexedCoordinates.length;
			else
				numVert = indexedNormals.length;
				
		}
		if ( geomFlags.hasColor_3 ){
			 if (indexedColors_3.length > numVert)
				numVert = indexedColors_3.length;
		}

		if ( geomFlags.hasTexture_2 ){
			if (indexedtexCoords_2.length > numVert)
				numVert = indexedtexCoords_2.length;
		}

		IndexedGeometryArray igeom = createIndexedGeometryArray( geomFlags.arrayType,
														numVert,
														coordIndices.length,
														geometryFlags );

		// Populate the geometry with the indexed values
		if ( geomFlags.hasCoordinates ){
			igeom.setCoordinates( 0, indexedCoordinates );
			igeom.setCoordinateIndices( 0, coordIndices );
		}

		if ( geomFlags.hasNormals ){
			igeom.setNormals( 0, indexedNormals );
			igeom.setNormalIndices( 0, normalIndices );
		}

		if ( geomFlags.hasColor_3 ){
			igeom.setColors( 0, indexedColors_3 );
			igeom.setColorIndices( 0, colorIndices );
		}

		if ( geomFlags.hasTexture_2 ){
			igeom.setTextureCoordinates( 0, 0, indexedtexCoords_2 );
			igeom.setTextureCoordinateIndices( 0, 0, textureIndices );
		}

		return igeom;
	}

	/**
	   returns a new Java IndexedGeometryArray object from which the
	   position, normal, color and texture values that are not referenced
	   by any index have been removed.
	*/
	public static IndexedGeometryArray removeNonIndexedValues( IndexedGeometryArray igeom ){

		// Create a new IndexedGeometryArray object to return
		IndexedGeometryArray newIGeom = null;

		//---------------------------------------------------------------
		//
		// the array igeom should be a valid IndexedGeometryArray;
		//

		GeometryFlags geomFlags = new GeometryFlags( igeom );
		int geometryFlags = geomFlags.geometryDataFlags;
		int numVertices = igeom.getVertexCount();
		int numIndices = igeom.getIndexCount();

		Point3f[] coordinates     = null;
		Vector3f[] normals        = null;
		Color3f[] colors          = null;
		TexCoord2f[] texCoords	  = null;

		int[] coordIndices     = null;
		int[] normalIndices    = null;
		int[] colorIndices     = null;
		int[] textureIndices   = null;


		//----------------------------------------------
		// for each array in geometry, generate one array;
		//
		//

		if ( geomFlags.hasCoordinates ){
			coordinates = new Point3f[ numVertices ];
			for( int i=0; i<numVertices; i++){
				coordinates[i] = new Point3f();
			}
			igeom.getCoordinates( 0, coordinates );
			coordIndices = new int[ numIndices ];
			igeom.getCoordinateIndices( 0, coordIndices );
		}		

		if ( geomFlags.hasNormals ){
			normals = new Vector3f[ numVertices ];
			for( int i=0; i<numVertices; i++){
				normals[i] = new Vector3f();
			}

			igeom.getNormals( 0, normals );
			normalIndices = new int[ numIndices ];
			igeom.getNormalIndices( 0, normalIndices );

		}

		if ( geomFlags.hasColor_3 ){
			colors = new Color3f[ numVertices ];
			for( int i=0; i<numVertices; i++){
				colors[i] = new Color3f();
			}

			igeom.getColors( 0, colors );
			colorIndices = new int[ numIndices ];
			igeom.getColorIndices( 0, colorIndices );

		}		

		if ( geomFlags.hasTexture_2 ){
			texCoords = new TexCoord2f[ numVertices ];

			for( int i=0; i<numVertices; i++){
				texCoords[i] = new TexCoord2f();
			}
			igeom.getTextureCoordinates( 0, 0, texCoords );
			textureIndices = new int[ numIndices ];
			igeom.getTextureCoordinateIndices( 0, 0, textureIndices );
		}		


		//
		// Now, for each array, create a new array with no additional
		// unusued values
		//
		
		Point3f[] indexedCoordinates = null;
		Vector3f[] indexedNormals = null;
		Color3f[] indexedColors_3 = null;
		TexCoord2f[] indexedtexCoords_2 = null;

		if ( geomFlags.hasCoordinates ){
			indexedCoordinates = (Point3f[]) removeNonIndexedElements( coordinates, coordIndices ).toArray( new Point3f[0]);

			if ( geomFlags.hasNormals )indexedNormals = (Vector3f[]) removeNonIndexedElements( normals, normalIndices ).toArray( new Vector3f[0]);
			if ( geomFlags.hasColor_3 )indexedColors_3 = (Color3f[]) removeNonIndexedElements( colors, colorIndices ).toArray( new Color3f[0]);
			if ( geomFlags.hasTexture_2 )indexedtexCoords_2 = (TexCoord2f[]) removeNonIndexedElements( texCoords, textureIndices ).toArray( new TexCoord2f[0]);
		}

		int numVert = 0;

		if ( geomFlags.hasCoordinates ){
			numVert = indexedCoordinates.length;
		}

		if ( geomFlags.hasCoordinates && geomFlags.hasNormals ){
			
			if (indexedCoordinates.length > indexedNormals.length)
				numVert = indexedCoordinates.length;
			else
				numVert = indexedNormals.length;
				
		}
		if ( geomFlags.hasColor_3 ){
			 if (indexedColors_3.length > numVert)
				numVert = indexedColors_3.length;
		}

		if ( geomFlags.hasTexture_2 ){
			if (indexedtexCoords_2.length > numVert)
				numVert = indexedtexCoords_2.length;
		}

		newIGeom = createIndexedGeometryArray( 	geomFlags.arrayType,
														numVert,
														coordIndices.length,
														geometryFlags );		

		// Populate the geometry with the indexed values
		if ( geomFlags.hasCoordinates ){
			newIGeom.setCoordinates( 0, indexedCoordinates );
			newIGeom.setCoordinateIndices( 0, coordIndices );
		}

		if ( geomFlags.hasNormals ){
			newIGeom.setNormals( 0, indexedNormals );
			newIGeom.setNormalIndices( 0, normalIndices );
		}

		if ( geomFlags.hasColor_3 ){
			newIGeom.setColors( 0, indexedColors_3 );
			newIGeom.setColorIndices( 0, colorIndices );
		}

		if ( geomFlags.hasTexture_2 ){
			newIGeom.setTextureCoordinates( 0, 0, indexedtexCoords_2 );
			newIGeom.setTextureCoordinateIndices( 0, 0, textureIndices );
		}

		return newIGeom;
	}

	/**
	   
	   @param objects the array of objects to prune to only keep the valid ones, valid being defined by
	   the fact that the array objIndices contains their valid indices. Elements that are not part of this
	   array are eliminated from the objects array and the indices are all shifted accordingly.
	   @param objIndices an array of indices that can be used to navigate the objects array. This array
	   will be modified upon return, to reflect the shifted indices of the valid objects.

	   @return an ArrayList that contains ONLY the
	   valid objects, namely the objects to which the valid indices refer.

	   <P>
	   e.g.: objects = {a,b,c,d,e,f}
	   objIndices = [0, 1, 0, 3, 4, 5]
	   indicating that a, b, d, e, f are valid elements, but c is not indexed.
	   This method returns: objList = [a,b,d,e,f] and objIndices = [ 0, 1, 0, 2, 3, 4]
	*/
	public static ArrayList removeNonIndexedElements( Object[] objects, int[] objIndices ){

		//----------------------------------
		// array with boolean indicating whether an index is
		// referenced.
		int numObject = objects.length;
		Boolean validObjectLabels[] = new Boolean[numObject];
		for ( int i=0; i<numObject; i++ ){
			validObjectLabels[i] = false;
		}
		for ( int i=0; i<objIndices.length; i++ ){
			validObjectLabels[objIndices[i]] = true;
		}

		// ----------------------------------
		// list of referenced objects
		ArrayList objList = new ArrayList();

		// Shift the objIndices accordingly
		int accumulatedShift = 0;
		// shiftIndex[i] counts the unreferenced objects at or before i, so subtracting it from a
		// valid index gives that object's position in the compacted list. In the example above,
		// shiftIndex is [0, 0, 1, 1, 1, 1].
		int[] shiftIndex = new int[numObject];
		for ( int i=0; i<numObject; i++ ){
			// add object only if it is referred to in indices
			if (validObjectLabels[i]){
				objList.add( objects[i] );
			} 
			else {
				accumulatedShift += 1;
			}// else (not <i> in indices)
			shiftIndex[i] = accumulatedShift;
		}// for( i )

		// The last entry is the total number dropped; when it is zero the indices are already
		// correct.
		if ( shiftIndex[numObject-1]>0 ){
			System.out.println( "Deleting " + shiftIndex[numObject-1]+ " unused " + objects[0].getClass().toString() + " in this geometry" );

			for ( int i=0; i<objIndices.length; i++ ){
				objIndices[i] -= shiftIndex[objIndices[i]] ;
			}
		}

		return objList;
	}

	/**
	 * Rounds half up to the nearest 1/multiplier. Example: roundAt(2.345, 100) = floor(234.5 +
	 * 0.5) / 100 = 2.35.
	 */
	static double roundAt(double dVal, double multiplier) {
		return Math.floor(dVal * multiplier + .5 ) / multiplier;
	}

	/**
	 * Rounds each component in place; integer tuples and other objects are left unchanged.
	 */
	private static void changePrecision( Object tupleVal, double dMultiplier ){

		if ( tupleVal instanceof Tuple2f ){
			((Tuple2f)tupleVal).x = (float) roundAt( ((Tuple2f)tupleVal).x, dMultiplier );
			((Tuple2f)tupleVal).y = (float) roundAt( ((Tuple2f)tupleVal).y, dMultiplier );
		}
		else if ( tupleVal instanceof Tuple3f ){
			((Tuple3f)tupleVal).x = (float) roundAt( ((Tuple3f)tupleVal).x, dMultiplier );
			((Tuple3f)tupleVal).y = (float) roundAt( ((Tuple3f)tupleVal).y, dMultiplier );
			((Tuple3f)tupleVal).z = (float) roundAt( ((Tuple3f)tupleVal).z, dMultiplier );
		}	
		else if ( tupleVal instanceof Tuple4f ){
			((Tuple4f)tupleVal).x = (float) roundAt( ((Tuple4f)tupleVal).x, dMultiplier );
			((Tuple4f)tupleVal).y = (float) roundAt( ((Tuple4f)tupleVal).y, dMultiplier );
			((Tuple4f)tupleVal).z = (float) roundAt( ((Tuple4f)tupleVal).z, dMultiplier );
			((Tuple4f)tupleVal).w = (float) roundAt( ((Tuple4f)tupleVal).w, dMultiplier );
		}	
		else if ( tupleVal instanceof Tuple2d ){
			((Tuple2d)tupleVal).x = roundAt( ((Tuple2d)tupleVal).x, dMultiplier );
			((Tuple2d)tupleVal).y = roundAt( ((Tuple2d)tupleVal).y, dMultiplier );
		}
		else if ( tupleVal instanceof Tuple3d ){
			((Tuple3d)tupleVal).x = roundAt( ((Tuple3d)tupleVal).x, dMultiplier );
			((Tuple3d)tupleVal).y = roundAt( ((Tuple3d)tupleVal).y, dMultiplier );
			((Tuple3d)tupleVal).z = roundAt( ((Tuple3d)tupleVal).z, dMultiplier );
		}	
		else if ( tupleVal instanceof Tuple4d ){
			((Tuple4d)tupleVal).x = roundAt( ((Tuple4d)tupleVal).x, dMultiplier );
			((Tuple4d)tupleVal).y = roundAt( ((Tuple4d)tupleVal).y, dMultiplier );
			((Tuple4d)tupleVal).z = roundAt( ((Tuple4d)tupleVal).z, dMultiplier );
			((Tuple4d)tupleVal).w = roundAt( ((Tuple4d)tupleVal).w, dMultiplier );	
		}
		else if ( tupleVal instanceof Tuple2i ){}
		else if ( tupleVal instanceof Tuple3i ){}
		else if ( tupleVal instanceof Tuple4i ){}
	}

	/**
	   @param objects Array of objects.
	   @param objIndices Array of indices that refers to objects, such that
	   objects[objIndices[0]] is the first element of 'objects', objects[objIndices[1]] is the
	   second element. The indices are in the order in which they were
	   encountered in the original array.

	   @return a new ArrayList that contains the unique elements of objects;
	   duplicates are replaced by only one element in the ArrayList and
	   objIndices[] is updated to refer to it.
	*/

	public static ArrayList computeDuplicateValuesMap( Object[] objects, int[] objIndices ){
		return computeDuplicateValuesMap(objects, objIndices, -1);
	}

	/**
	 * Deduplicates by value equality and hash code, which vecmath tuples base on their components,
	 * so two distinct objects with equal components merge. When precision is not -1 every input
	 * object is rounded in place first, so the caller's array is changed too. Example: precision 2
	 * gives multiplier 100, and 1.234 becomes floor(123.4 + 0.5) / 100 = 1.23. Indices are
	 * rewritten through a separate array so one element's new position is never mistaken for
	 * another element's old one.
	 */
	public static ArrayList computeDuplicateValuesMap( Object[] objects, int[] objIndices, int precision ){


		//--------------------------
		// Precision
		//
		double dMultiplier = Math.pow( 10, precision );
	
		//----------------------------------
		// 1.	build map
		ArrayList objList = new ArrayList();

		HashMap objToIndexMap = new HashMap();

		int curObjIdx = 0, mergeNum = 0;
		int[] newObjIndices = new int[ objIndices.length ];

		for ( int i=0; i<objects.length; i++ ){
			Object curObj = objects[i];
			curObj.toString();
			
			if ( precision!=-1 ) changePrecision(curObj, dMultiplier);

			// The first occurrence of a value fixes its slot in objList, so the unique values keep
			// the order in which they first appear.
			if ( objToIndexMap.containsKey( curObj ) == false ){	// never seen this element before? Fetch later

				objToIndexMap.put( curObj, curObjIdx ); // remember its new location in the new array
				objList.add( curObjIdx, curObj );							// store it in 'objList' at the same location

				
				//------------------------------------------
				// Scan backward
				// If the element is referenced in the original array, find out where it was and update the objIndices array
				for ( int objIdx=objIndices.length-1; objIdx >=0; objIdx-- ){
					if (( objIndices[objIdx] == i )) {
						newObjIndices[objIdx]=curObjIdx;
					}
				}
				curObjIdx++; // now, set location for next unique element (or a duplicate)
			}

			// Key already in hash map, meaning the value was a duplicate of an existing value
			else{ 
				// find corresponding index in the coordinate array
				int uniqueIndex = (Integer) objToIndexMap.get(curObj);

				int repeatedIndex = i;

				// Scan for the repeated index and replace by first index found earlier
				for ( int objIdx=objIndices.length-1; objIdx >=0; objIdx-- ){
					if (( objIndices[objIdx] == repeatedIndex ))
						newObjIndices[objIdx]=uniqueIndex;
				}
			}

		}

		// The result is written back into the caller's index array, which is how the new indices
		// reach the caller.
		System.arraycopy( newObjIndices, 0, objIndices, 0, objIndices.length );

		return objList;
	}

	private static void populateIndexArray(int[] indices, GeometryArray geom){
		
		boolean isTriangleStrip = geom instanceof TriangleStripArray;
		boolean isTriangleFan = geom instanceof TriangleFanArray;
		int ctri = 0;

		// If it's neither a triangle strip nor a triangle fan
		if ( ( !isTriangleStrip ) && ( !isTriangleFan ) ) {
			for ( int idx=0; idx < indices.length; idx++ )
				indices[idx] = idx;
		}
		else {
			for ( int triIdx=0; triIdx < indices.length/3; triIdx++ ){
				if ( isTriangleStrip )
					indices[triIdx*3] = triIdx;
				else if ( isTriangleFan )
					indices[triIdx*3] = 0;

				if ( ctri==0 ){								
					indices[triIdx*3+1] = triIdx+1;
					indices[triIdx*3+2] = triIdx+2;
				}
				else {
					indices[triIdx*3+1] = triIdx+2;
					indices[triIdx*3+2] = triIdx+1;								
				}
				
				// for triangle strip only
				if ( isTriangleStrip )ctri = ctri ^ 1;								
			}
		}
	}

	public static IndexedGeometryArray mergeGeometries( IndexedGeometryArray[] igeoms ){
		return mergeGeometries( igeoms, -1 );
	}

	/**
	   Declare a similar indexedGeometry array with all the values
	   in it, and with no duplicate values
	*/
	public static IndexedGeometryArray mergeGeometries( IndexedGeometryArray[] igeoms, int significantDigits ){
		boolean removeDups = true;
		IndexedGeometryArray igeom = null;
		int numVertices  = 0;
		int numIndices   = 0;
		int numAttributes = 0;

		if ( igeoms == null || igeoms.length == 0  )
			return null;

		GeometryFlags geomFlags = new GeometryFlags( igeoms[0] );
		int geometryFlags = geomFlags.geometryDataFlags;
		int[] vertDims = null;

		if ( geomFlags.hasVertexAttributes ){
			//	Get the dimension of the vertexAttributes arrays
			vertDims = new int[ igeoms[0].getVertexAttrCount() ];
			igeoms[0].getVertexAttrSizes( vertDims );
		}

		// Calculate the length of the global array
		for ( int geomIdx=0; geomIdx<igeoms.length; geomIdx++ ){
			numVertices += igeoms[geomIdx].getVertexCount();
			numIndices  += igeoms[geomIdx].getIndexCount();
			if ( geomFlags.hasVertexAttributes ) numAttributes +=  igeoms[geomIdx].getVertexCount();


			GeometryFlags geomFlags2 = new GeometryFlags( igeoms[geomIdx] );
			int geometryFlags2 = geomFlags2.geometryDataFlags;
			
			if ( geometryFlags2 != geometryFlags )
				System.out.println( "Cannot merge geometries containing different geometric information." );
		}

		// Create the arrays
		Point3f[] coordinates  = null;
		Vector3f[] normals     = null;
		Color3f[] colors       = null;
		TexCoord2f[] texCoords = null;
		float[] vertexAttrs    = null;

		int[] coordIndices   = null;
		int[] normalIndices  = null;
		int[] colorIndices   = null;
		int[] textureIndices = null;
		int[] vertexAttrIndices = null;

		if ( geomFlags.hasCoordinates ){
			coordinates  = new Point3f[ numVertices ];
			coordIndices = new int[ numIndices ];
		}
		if ( geomFlags.hasNormals ){
			normals      =  new Vector3f[ numVertices ];
			normalIndices = new int[ numIndices ];			
		}
		if ( geomFlags.hasColor_3 ){
			colors       =  new Color3f[ numVertices ];
			colorIndices = new int[ numIndices ];
		}
		if ( geomFlags.hasTexture_2 ){
			texCoords =  new TexCoord2f[ numVertices ];
			textureIndices = new int[ numIndices ];
		}

		if ( geomFlags.hasVertexAttributes ){
			// Vertex attributes are sized from the first attribute set's width, and only that set
			// is copied.
			vertexAttrs  =  new float[ vertDims[0] * numAttributes ];
			vertexAttrIndices = new int[ numIndices ];
		}

		// Fill the global array with the data of each geometry
		int offsetVertices = 0;
		int offsetIndices  = 0; 

		// Sequentially enter each geom data into the array
		for ( int geomIdx=0; geomIdx<igeoms.length; geomIdx++ ){

			int geomNumVertices = igeoms[geomIdx].getVertexCount();
			int geomNumIndices = igeoms[geomIdx].getIndexCount();

			// Enter the coordinates
			if ( geomFlags.hasCoordinates ){
				Point3f[] tmpCoordinates  = new Point3f[geomNumVertices];
				for ( int i=0; i<geomNumVertices; i++)tmpCoordinates[i] = new Point3f();

				int[]     tmpCoordIndices = new int[geomNumIndices];

				igeoms[geomIdx].getCoordinates( 0, tmpCoordinates );
				igeoms[geomIdx].getCoordinateIndices( 0, tmpCoordIndices );

				// Add the offset to each indice
				for ( int i=0; i<tmpCoordIndices.length; i++ )
					tmpCoordIndices[i] += offsetVertices;

				// Put the data into the global array
				System.arraycopy( tmpCoordinates,  0, coordinates,  offsetVertices, geomNumVertices );
				System.arraycopy( tmpCoordIndices, 0, coordIndices, offsetIndices, geomNumIndices );
			}

			// Enter the normals
			if ( geomFlags.hasNormals ){
				Vector3f[] tmpNormals  = new Vector3f[geomNumVertices];
				for ( int i=0; i<geomNumVertices; i++)tmpNormals[i] = new Vector3f();
				int[]     tmpNormalIndices = new int[geomNumIndices];

				igeoms[geomIdx].getNormals( 0, tmpNormals );
				igeoms[geomIdx].getNormalIndices( 0, tmpNormalIndices );

				// Add the offset to each indice
				for ( int i=0; i<tmpNormalIndices.length; i++ )
					tmpNormalIndices[i] += offsetVertices;

				// Put the data into the global array
				System.arraycopy( tmpNormals,  0, normals,  offsetVertices, geomNumVertices );
				System.arraycopy( tmpNormalIndices, 0, normalIndices, offsetIndices, geomNumIndices );
			}

			// Enter the colors
			if ( geomFlags.hasColor_3 ) {
				Color3f[] tmpColors  = new Color3f[geomNumVertices];
				for ( int i=0; i<geomNumVertices; i++)tmpColors[i] = new Color3f();
				
				int[]     tmpColorIndices = new int[geomNumIndices];

				igeoms[geomIdx].getColors( 0, tmpColors );
				igeoms[geomIdx].getColorIndices( 0, tmpColorIndices );

				// Add the offset to each indice
				for ( int i=0; i<tmpColorIndices.length; i++ )
					tmpColorIndices[i] += offsetVertices;

				// Put the data into the global array
				System.arraycopy( tmpColors,  0, colors,  offsetVertices, geomNumVertices );
				System.arraycopy( tmpColorIndices, 0, colorIndices, offsetIndices, geomNumIndices );
			}

			// Enter the texture coordinates
			if ( geomFlags.hasTexture_2 ){
				TexCoord2f[] tmpTexCoords  = new TexCoord2f[geomNumVertices];
				for ( int i=0; i<geomNumVertices; i++)tmpTexCoords[i] = new TexCoord2f();

				int[]     tmpTextureIndices = new int[geomNumIndices];

				igeoms[geomIdx].getTextureCoordinates( 0, 0, tmpTexCoords );
				igeoms[geomIdx].getTextureCoordinateIndices( 0, 0, tmpTextureIndices );

				// Add the offset to each indice
				for ( int i=0; i<tmpTextureIndices.length; i++ )
					tmpTextureIndices[i] += offsetVertices;

				// Put the data into the global array
				System.arraycopy( tmpTexCoords,  0, texCoords,  offsetVertices, geomNumVertices );
				System.arraycopy( tmpTextureIndices, 0, textureIndices, offsetIndices, geomNumIndices );
			}

			// Enter the vertexAttr coordinates
			if ( geomFlags.hasVertexAttributes ){

				float[] tmpVertexAttrs  = new float[geomNumVertices*vertDims[0]];
				int[]   tmpVertexAttrIndices = new int[geomNumIndices];

				igeoms[geomIdx].getVertexAttrs( 0, 0, tmpVertexAttrs );
				igeoms[geomIdx].getVertexAttrIndices( 0, 0, tmpVertexAttrIndices );

				// Add the offset to each indice
				for ( int i=0; i<tmpVertexAttrIndices.length; i++ )
					tmpVertexAttrIndices[i] += offsetVertices;

				// Put the data into the global array
				System.arraycopy( tmpVertexAttrs,  0, vertexAttrs,  
						offsetVertices*vertDims[0], geomNumVertices*vertDims[0] );
				
				System.arraycopy( tmpVertexAttrIndices, 0, vertexAttrIndices, offsetIndices, geomNumIndices );
			}

			// Increase the offset for the next loop
			offsetVertices +=geomNumVertices;
			offsetIndices  += geomNumIndices;

		}// for (geom)



		if (removeDups) {

			Point3f[] indexedCoordinates = null;
			Vector3f[] indexedNormals = null;
			Color3f[] indexedColors_3 = null;
			TexCoord2f[] indexedtexCoords_2 = null;

			if ( geomFlags.hasCoordinates ){
				indexedCoordinates = (Point3f[]) computeDuplicateValuesMap( coordinates, coordIndices, significantDigits ).toArray( new Point3f[0]);

				if ( geomFlags.hasNormals )indexedNormals = (Vector3f[]) computeDuplicateValuesMap( normals, normalIndices, significantDigits ).toArray( new Vector3f[0]);

				if ( geomFlags.hasColor_3 )indexedColors_3 = (Color3f[]) computeDuplicateValuesMap( colors, colorIndices, significantDigits ).toArray( new Color3f[0]);
				if ( geomFlags.hasTexture_2 )indexedtexCoords_2 = (TexCoord2f[]) computeDuplicateValuesMap( texCoords, textureIndices, significantDigits ).toArray( new TexCoord2f[0]);
			}

			int numVert = 0;

			if ( geomFlags.hasCoordinates ){
				numVert = indexedCoordinates.length;
			}

			if ( geomFlags.hasCoordinates && geomFlags.hasNormals ){
				
				if (indexedCoordinates.length > indexedNormals.length)
					numVert = indexedCoordinates.length;
				else
					numVert = indexedNormals.length;
					
			}
			if ( geomFlags.hasColor_3 ){
				 if (indexedColors_3.length > numVert)
					numVert = indexedColors_3.length;
			}

			if ( geomFlags.hasTexture_2 ){
				if (indexedtexCoords_2.length > numVert)
					numVert = indexedtexCoords_2.length;
			}

			// Create an IndexedGeometryArray to return
			igeom = createIndexedGeometryArray( 	geomFlags.arrayType,
			 											numVert,
														coordIndices.length,
														geometryFlags );


			// Populate the geometry with the indexed
			if ( geomFlags.hasCoordinates ){
				igeom.setCoordinates( 0, indexedCoordinates );
				igeom.setCoordinateIndices( 0, coordIndices );
			}

			if ( geomFlags.hasNormals ){
				igeom.setNormals( 0, indexedNormals );
				igeom.setNormalIndices( 0, normalIndices );
			}

			if ( geomFlags.hasColor_3 ){
				igeom.setColors( 0, indexedColors_3 );
				igeom.setColorIndices( 0, colorIndices );
			}

			if ( geomFlags.hasTexture_2 ){
				igeom.setTextureCoordinates( 0, 0, indexedtexCoords_2 );
				igeom.setTextureCoordinateIndices( 0, 0, textureIndices );
			}

			// Merging vertex attributes with duplicate removal is not implemented
			if ( geomFlags.hasVertexAttributes ){
			}
		}
		// ***** Else, no duplicates removed *****
		else{

			// Create an IndexedGeometryArray to return
			igeom = createIndexedGeometryArray( 	geomFlags.arrayType,
													numVertices,
													numIndices,
													geometryFlags );
			
			// Fill this array with the precalculated content
			if ( geomFlags.hasCoordinates ){
				igeom.setCoordinates( 0, coordinates );
				igeom.setCoordinateIndices( 0, coordIndices );
			}

			if ( geomFlags.hasNormals ){
				igeom.setNormals( 0, normals );
				igeom.setNormalIndices( 0, normalIndices );
			}

			if ( geomFlags.hasColor_3 ){
				igeom.setColors( 0, colors );
				igeom.setColorIndices( 0, colorIndices );
			}

			if ( geomFlags.hasTexture_2 ){
				igeom.setTextureCoordinates( 0, 0, texCoords );
				igeom.setTextureCoordinateIndices( 0, 0, textureIndices );
			}

			if ( geomFlags.hasVertexAttributes ){
				igeom.setVertexAttrs( 0, 0, vertexAttrs );
				igeom.setVertexAttrIndices( 0, 0, vertexAttrIndices ); 
			}

		}

		return igeom;
	}


	/**
	 * Expands an indexed array into a plain one in which every valid index becomes its own vertex.
	 * The output vertex count is the index count, so shared vertices are repeated. The
	 * BY_REFERENCE flag is cleared because the values are written one by one with setters.
	 */
	public static GeometryArray generateGeometryArray( IndexedGeometryArray igeom ){

		int[] coordIndices = null;
		int[] normIndices = null;
		int[] colorIndices = null;
		int[] texCoordIndices = null;

		Point3f coordinate = null;
		Vector3f normal = null;
		Color3f color = null;
		TexCoord2f texCoord = null;
		
		float[] coordinates = null;
		float[] normals = null;
		float[] colors = null;
		float[] texCoords = null;

		GeometryFlags geomFlags = new GeometryFlags( igeom );
		int geometryFlags = geomFlags.geometryDataFlags;
		int vertsPerFace = getVerticesPerFace(igeom);
		int numIndices = igeom.getIndexCount();
		int numVertices = igeom.getVertexCount();

		System.out.println( "Generating new GeometryArray from IndexedGeometryArray!" );

		// Generate the required arrays
		// If array is referenced
		if ((igeom.getVertexFormat() & IndexedGeometryArray.BY_REFERENCE) != 0) {

			if (geomFlags.hasCoordinates)
			coordinates = igeom.getCoordRefFloat();
			if (geomFlags.hasNormals)
			normals = igeom.getNormalRefFloat();
			if (geomFlags.hasColor_3)
			colors = igeom.getColorRefFloat();
			if (geomFlags.hasTexture_2)
			texCoords = igeom.getTexCoordRefFloat( 0 );
		}

		// If Array is not Referenced
		else {
			if (geomFlags.hasCoordinates){
			coordinates =  new float[ numVertices * 3 ];
			igeom.getCoordinates( 0, coordinates );
			}
			if (geomFlags.hasNormals){
			normals =  new float[ numVertices * 3 ];
			igeom.getNormals( 0, normals );
			}
			if (geomFlags.hasColor_3){
			colors = new float[ numVertices * 3 ];
			igeom.getColors( 0, colors );
			}
			if (geomFlags.hasTexture_2){
			texCoords = new float[ numVertices * 2 ];
			igeom.getTextureCoordinates( 0, 0, texCoords );
			}
		}

		printGeometryFlags( igeom );
		// strip BY_REFERENCE flag from geometry flags
		if ((geometryFlags & IndexedGeometryArray.BY_REFERENCE) != 0)
			geometryFlags ^= IndexedGeometryArray.BY_REFERENCE;

		GeometryArray geom = createGeometryArray(geomFlags.arrayType, numIndices, geometryFlags);

		printGeometryFlags( geom );
		
		// Fill the new geometry
		coordIndices = new int[igeom.getIndexCount()];	
			igeom.getCoordinateIndices( 0, coordIndices);

		if (geomFlags.hasNormals){
			normIndices = new int[igeom.getIndexCount()];	
			igeom.getNormalIndices(0, normIndices);
			if (coordIndices.length != normIndices.length){System.out.println( "generateGeometryArray() ERROR!" );System.exit(0);}
		}

		if (geomFlags.hasColor_3){
			colorIndices = new int[igeom.getIndexCount()];	
			igeom.getColorIndices(0, colorIndices);
		}

		if (geomFlags.hasTexture_2){
			texCoordIndices = new int[igeom.getIndexCount()];	
			igeom.getTextureCoordinateIndices(0, 0, texCoordIndices);
		}

		// Only the valid index count is walked; slots beyond it in the new array keep their
		// initial values.
		numIndices = igeom.getValidIndexCount();

		for (int i=0; i<numIndices; i++){


			if ( geomFlags.hasCoordinates ){
				coordinate = new Point3f(
					coordinates[ (coordIndices[i])*3 ],
					coordinates[ (coordIndices[i])*3 + 1 ],
					coordinates[ (coordIndices[i])*3 + 2 ]				
				);		

				geom.setCoordinate( i, coordinate );
			}

			if ( geomFlags.hasNormals ){
				normal = new Vector3f(
					normals[ (normIndices[i])*3 ],
					normals[ (normIndices[i])*3 + 1 ],
					normals[ (normIndices[i])*3 + 2 ]				
				);		
				
				geom.setNormal( i, normal );
			}	

			if ( geomFlags.hasColor_3 ){
				color = new Color3f(
					colors[ (colorIndices[i])*3 ],
					colors[ (colorIndices[i])*3 + 1 ],
					colors[ (colorIndices[i])*3 + 2 ]				
				);
				
				geom.setColor( i, color );
			}	

			if ( geomFlags.hasTexture_2 ){
				texCoord = new TexCoord2f(
					texCoords[ (texCoordIndices[i])*2 ],
					texCoords[ (texCoordIndices[i])*2 + 1 ]				
				);	
				
				//	Texture unit = 0
				geom.setTextureCoordinate( 0, i, texCoord );
			}	
		}


		return geom;
	}


	public static IndexedGeometryArray getIndexedGeometryArrayRefFloat( IndexedGeometryArray igeom ){
		return getIndexedGeometryArrayRefFloat( igeom, false, 0, 0 );
	}

	/**
	 * Builds a by-reference copy with COLOR_3 always added. coordIndex true makes normals and
	 * colors share the coordinate indices, with normals averaged per vertex. The extra counts
	 * reserve room for later growth, while the valid index count stays at the original so the
	 * reserved slots are not drawn.
	 */
	public static IndexedGeometryArray getIndexedGeometryArrayRefFloat( IndexedGeometryArray igeom, 
		boolean coordIndex, int numExtraIndices, int numExtraVertices ){

		// create a new IndexedTriangleArray object to return
		IndexedGeometryArray iByRefGeom = null;


		// Current sizes
		int numVertices = igeom.getVertexCount();
		int numIndices = igeom.getIndexCount();

		// Create arrays
		GeometryFlags geomFlags  = new GeometryFlags( igeom );
		int geometryFlags = geomFlags.geometryDataFlags;
			
		// Create byRef geometry array
		if ( (geometryFlags & GeometryArray.BY_REFERENCE) == 0 )
			geometryFlags |= GeometryArray.BY_REFERENCE;
		geomFlags.byReference = true;

		//  Add 3D color information
		if ( (geometryFlags & GeometryArray.COLOR_3) == 0 )
			geometryFlags |= GeometryArray.COLOR_3;
		geomFlags.hasColor_3 = true;

		// Declare the arrays to hold the geometry data
		float[] coordRef  =  new float[ numVertices * 3 ];
		float[] normalRef = null;
		if ( geomFlags.hasNormals )
			normalRef = new float[ numVertices * 3 ];

		float[] colorRef  = null;
		// hasColor_3 is forced true above, so the color array is always allocated; it starts as
		// zeros because no colors are copied in.
		if ( geomFlags.hasColor_3 )
			colorRef  = new float[ numVertices * 3 ];

		int[]   coordIndexRef = new int[ numIndices ];
		int[]   normalIndexRef = null;
		if ( ( coordIndex != true )  && geomFlags.hasNormals )
			normalIndexRef = new int[ numIndices ];

		
		//----------------------------------------
		// up the max number of entries in the arrays
		// for later use
		numIndices += numExtraIndices;
		numVertices += numExtraVertices;

		//
		// create the new geometry
		//
		switch( geomFlags.arrayType ) {
		case TRIANGLE_ARRAY:
			IndexedTriangleArray itrisRef = new IndexedTriangleArray( numVertices,
																	  geometryFlags,
																	  numIndices );

			iByRefGeom = itrisRef;
			break;
		case POINT_ARRAY:
			IndexedPointArray ipointsRef = new IndexedPointArray( numVertices,
																  geometryFlags,
																  numIndices );

			iByRefGeom = ipointsRef;
			break;
		case LINE_ARRAY:
			IndexedLineArray ilinesRef = new IndexedLineArray( numVertices,
															   geometryFlags,
															   numIndices );
			iByRefGeom = ilinesRef;
			break;
		case QUAD_ARRAY:
			IndexedQuadArray iquadsRef = new IndexedQuadArray( numVertices,
															   geometryFlags,
															   numIndices );
			iByRefGeom = iquadsRef;
			break;
		default:
			System.out.println(
				"Error in SharpGeometryInfo.getIndexedGeometryArrayRefFloat()" );
			break;
		}// case arrayType


		//---------------------------------------------------------------
		// set default permissions for function reading and writing on geometry data
		//
		Java3DUtils.setStandardPermissions( iByRefGeom );


		//---------------------------------------------------------------
		//
		// create new arrays of extended sizes
		//
		//
		int numFloats = numVertices * 3;
		float[] newcoordRef  =  new float[ numFloats ];
		float[] newnormalRef = null;
		if ( geomFlags.hasNormals )
			newnormalRef = new float[ numFloats ];

		float[] newcolorRef  = null;
		if ( geomFlags.hasColor_3 )
			newcolorRef  = new float[ numFloats ];
		
		int[]   newcoordIndexRef = new int[ numIndices ];
		int[]   newnormalIndexRef = null;
		if ( coordIndex != true  && geomFlags.hasNormals ){
			newnormalIndexRef = new int[ numIndices ];
			// normalIndexRef was sized to the original index count, so only that many indices are
			// read into the larger array.
			igeom.getNormalIndices( 0,  normalIndexRef );
			System.arraycopy( normalIndexRef, 0, newnormalIndexRef, 0, normalIndexRef.length );
		}

		//---------------------------------------------------------------
		// fill arrays with data from geometry
		//
		igeom.getCoordinates( 0, coordRef );
		if ( geomFlags.hasNormals )
			igeom.getNormals( 0, normalRef );
		
		igeom.getCoordinateIndices( 0, coordIndexRef );


		//----------------------------------------
		// if requested, compute the normal components based on
		// the coordinate indices.
		//
		if ( coordIndex )
			normalRef = generateCommonIndexedNormals( igeom );
			 
		//---------------------------------------------------------------
		//
		// copy values to extended arrays
		//
		//
		System.arraycopy( coordRef, 0, newcoordRef, 0, coordRef.length );
		if ( geomFlags.hasNormals )
			System.arraycopy( normalRef, 0, newnormalRef, 0, normalRef.length );
		if ( geomFlags.hasColor_3 )
			System.arraycopy( colorRef, 0, newcolorRef, 0, colorRef.length );
		System.arraycopy( coordIndexRef, 0, newcoordIndexRef, 0, coordIndexRef.length );
		
		//---------------------------------------------------------------
		// assign the values to the new geometry object
		//
		iByRefGeom.setCoordRefFloat( newcoordRef );

		if ( geomFlags.hasNormals ){
			iByRefGeom.setNormalRefFloat(newnormalRef);
		}

		if ( geomFlags.hasColor_3 ){
			iByRefGeom.setColorRefFloat( newcolorRef );
		}
		
		iByRefGeom.setCoordinateIndices( 0, newcoordIndexRef );

		if ( coordIndex != true ){
			if ( geomFlags.hasColor_3 ){
				iByRefGeom.setColorIndices( 0, newcoordIndexRef );
			}

			if ( geomFlags.hasNormals ){
				iByRefGeom.setNormalIndices( 0, newnormalIndexRef );	
			}
		}
		else {
			if ( geomFlags.hasNormals ){
				iByRefGeom.setNormalIndices( 0, newcoordIndexRef );	}
			if ( geomFlags.hasColor_3 ){
				iByRefGeom.setColorIndices( 0, newcoordIndexRef );	}
		}

		//---------------------------------------------------------------
		// declare the active vertex count of the array
		int numActiveVertices = igeom.getIndexCount();	
		// Only the original indices are active; the extra space is spare capacity.
		iByRefGeom.setValidIndexCount( numActiveVertices );

		// replace the current geometry with the new by-reference geometry
		//
		igeom = iByRefGeom;

		return igeom;
	}



	/**
	   Universal coordinates getter - works on all types and formats.
	*/
	public static void universalGetCoordinates(Point3d[] coordinates, GeometryArray geomArray){
		universalGetCoordinates(coordinates, null, null, null, (Object[][])null, geomArray);
	}

	/**
	   Universal coordinates getter - works on all types and formats.
	*/
	public static void universalGetCoordinates(Point3d[] coordinates, Vector3f[] normals,
											   GeometryArray geomArray){
		universalGetCoordinates(coordinates, normals, null, null, (Object[][])null, geomArray);
	}


	/**
	   Universal coordinates getter - works on all types and formats.
	*/
	public static void universalGetCoordinates(Point3d[] coordinates, Vector3f[] normals,
											   Color3f[] colors, 
											   GeometryArray geomArray){
		universalGetCoordinates(coordinates, normals, colors, null, (Object[][])null, geomArray);
	}


	/**
	   Universal coordinates getter - works on all types and formats.
	*/
	public static void universalGetCoordinates(Point3d[] coordinates,
											   Vector3f[] normals,
											   Color3f[] colors, 
											   TexCoord2f[] texCoords,
											   GeometryArray geomArray){
		universalGetCoordinates(coordinates, normals, colors, texCoords, (Object[][])null, geomArray);
	}


	/**
	   Universal coordinates getter - works on all types and formats.
	*/
	public static void universalGetCoordinates(Point3d[] coordinates,
											   Vector3f[] normals,
											   Color3f[] colors, 
											   TexCoord2f[] texCoords,
											   Object[][] vertexAttrs,  
											   GeometryArray geomArray){
	
	GeometryFlags geomFlags = new GeometryFlags( geomArray );
	int vertsPerFace = getVerticesPerFace(geomArray);

		if (!geomArray.getCapability(GeometryArray.ALLOW_COUNT_READ))
			return;
		int numpoints = geomArray.getVertexCount();

		if (geomFlags.hasCoordinates && coordinates != null &&
			geomArray.getCapability(GeometryArray.ALLOW_COORDINATE_READ)) {

			float coordinatesRef[];
			if ((geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0) {

				// this has no conversion !!
				FloatBuffer geometryCoordinates = (FloatBuffer)
					geomArray.getCoordRefBuffer().getBuffer();
				geometryCoordinates.rewind();
				
				coordinatesRef = new float[geomArray.getVertexCount()*3];
				geometryCoordinates.get(coordinatesRef);


			}
			else if ((geomArray.getVertexFormat() & GeometryArray.BY_REFERENCE) != 0) {
				
				coordinatesRef = new float[geomArray.getVertexCount()*3];
				coordinatesRef = geomArray.getCoordRefFloat();
			}
			else{
				coordinatesRef = new float[geomArray.getVertexCount()*3];
				geomArray.getCoordinates(0, coordinatesRef);

			}


			for (int i = 0; i < numpoints; i++) {
				coordinates[i].x = coordinatesRef[i*3];
				coordinates[i].y = coordinatesRef[i*3 + 1];
				coordinates[i].z = coordinatesRef[i*3 + 2];
			}
		}
		
		if (geomFlags.hasNormals && normals != null &&
			geomArray.getCapability(GeometryArray.ALLOW_NORMAL_READ)) {

			float normalsRef[];
			if ((geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0) {

				// this has no conversion !!
				FloatBuffer geometryNormals = (FloatBuffer)
					geomArray.getNormalRefBuffer().getBuffer();
				geometryNormals.rewind();
				
				normalsRef = new float[geomArray.getVertexCount()*3];
				geometryNormals.get(normalsRef);

			}
			else if ((geomArray.getVertexFormat() & GeometryArray.BY_REFERENCE) == GeometryArray.BY_REFERENCE) {
				System.out.println("Found tris to be a BY_REFERENCE geometry!");
				normalsRef = new float[geomArray.getVertexCount()*3];
				normalsRef = geomArray.getNormalRefFloat();
			}
			else{
				normalsRef = new float[geomArray.getVertexCount()*3];
				geomArray.getNormals(0, normalsRef);
			}
			

			for (int i = 0; i < numpoints; i++) {
				normals[i].x = normalsRef[i*3];
				normals[i].y = normalsRef[i*3 + 1];
				normals[i].z = normalsRef[i*3 + 2];
			}
		}

		if (geomFlags.hasColor_3 && colors != null &&
			geomArray.getCapability(GeometryArray.ALLOW_COLOR_READ)) {

			float colorsRef[];
			if ((geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0) {

				// this has no conversion !!
				FloatBuffer geometryColors = (FloatBuffer)
					geomArray.getColorRefBuffer().getBuffer();
				geometryColors.rewind();
				
				colorsRef = new float[geomArray.getVertexCount()*3];
				geometryColors.get(colorsRef);

			}
			else if ((geomArray.getVertexFormat() & GeometryArray.BY_REFERENCE) != 0) {
				 
				colorsRef = new float[geomArray.getVertexCount()*3];
				colorsRef = geomArray.getColorRefFloat();
			}
			else{
				colorsRef = new float[geomArray.getVertexCount()*3];
				geomArray.getColors(0, colorsRef);
			}

			for (int i = 0; i < numpoints; i++) {
				colors[i].x = colorsRef[i*3];
				colors[i].y = colorsRef[i*3 + 1];
				colors[i].z = colorsRef[i*3 + 2];
			}
		}
		
		if ( geomFlags.hasTexture_2 && 
			texCoords != null &&
			geomArray.getCapability( GeometryArray.ALLOW_TEXCOORD_READ) ){


			float texCoordRef[];
			if ((geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0) {

				// this has no conversion !!
				FloatBuffer geometryColors = (FloatBuffer)
					geomArray.getTexCoordRefBuffer(0).getBuffer();
				geometryColors.rewind();
				
				texCoordRef = new float[geomArray.getVertexCount()*2];
				geometryColors.get(texCoordRef);

			}
			else if ((geomArray.getVertexFormat() & GeometryArray.BY_REFERENCE) != 0) {

				texCoordRef = new float[geomArray.getVertexCount()*2];
				texCoordRef = geomArray.getTexCoordRefFloat( 0 );
			}
			else{
				texCoordRef = new float[geomArray.getVertexCount()*2];
				geomArray.getTextureCoordinates( 0, 0, texCoordRef );
			}

			for (int i = 0; i < numpoints; i++) {
				texCoords[i].x = texCoordRef[i*2];
				texCoords[i].y = texCoordRef[i*2 + 1];
			}
		}

		// update the vertexAttribute coordinates
		if ( geomFlags.hasVertexAttributes && 
			vertexAttrs != null &&
			 geomArray.getCapability( GeometryArray.ALLOW_VERTEX_ATTR_READ ) ){
			
			// numAttrs has the number of different attribute arrays
			int numAttrs = geomArray.getVertexAttrCount();

			int[] attrDims = new int[numAttrs];
			geomArray.getVertexAttrSizes(attrDims);

			// Each attribute set is read into a flat array of width * vertex count floats and then
			// spread into the caller's objects, which must already be Float, Point2f, Point3f or
			// Point4f matching that width.
			float[][] vertexAttrsRef = new float[numAttrs][0];

			// for each of these arrays, declare an array of size ( vertexCount*#attributes_per_element )
			for ( int i=0; i < numAttrs; i++ ){
				vertexAttrsRef[i] = new float[attrDims[i]*numpoints];
			}
			//
			// Need to do the allocate for any buffer-based VertexAttr objects
			//
			if ((geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0) {
				for ( int i=0; i < numAttrs; i++ ){


					FloatBuffer geometryAttrs = (FloatBuffer)
						geomArray.getVertexAttrRefBuffer( i ).getBuffer();
					geometryAttrs.rewind();

					geometryAttrs.get( vertexAttrsRef[i] );
				}
			}
			// The resulting array will be stored in vertexAttrsRef[#number_of_attr][#numpoints*#vertexAttribs_per_array]
			else if ((geomArray.getVertexFormat() & GeometryArray.BY_REFERENCE) != 0) {
				for ( int i=0; i < numAttrs; i++ )
					vertexAttrsRef[i] = geomArray.getVertexAttrRefFloat(i); 
			}
			else {
				for ( int i=0; i < numAttrs; i++ )
					geomArray.getVertexAttr( i, 0, vertexAttrsRef[i]);
			}

			// Build the vertexAttrs array, ie float vertexAttrs[numAttribs][x,y,z]
			for ( int i=0; i < numAttrs; i++ ){
				for ( int j=0; j<numpoints; j++ ) {
					if ( attrDims[i] == 1 )
						vertexAttrs[i][j] = (Float) vertexAttrsRef[i][j];
					if ( attrDims[i] == 2 ){
						((Point2f)vertexAttrs[i][j]).x = vertexAttrsRef[i][j*2];
						((Point2f)vertexAttrs[i][j]).y = vertexAttrsRef[i][j*2 + 1];
					}
					if ( attrDims[i] == 3 ){
						((Point3f)vertexAttrs[i][j]).x = vertexAttrsRef[i][j*3];
						((Point3f)vertexAttrs[i][j]).y = vertexAttrsRef[i][j*3 + 1];
						((Point3f)vertexAttrs[i][j]).z = vertexAttrsRef[i][j*3 + 2];
					}
					if ( attrDims[i] == 4 ){
						((Point4f)vertexAttrs[i][j]).x = vertexAttrsRef[i][j*4];
						((Point4f)vertexAttrs[i][j]).y = vertexAttrsRef[i][j*4 + 1];
						((Point4f)vertexAttrs[i][j]).z = vertexAttrsRef[i][j*4 + 2];
						((Point4f)vertexAttrs[i][j]).w = vertexAttrsRef[i][j*4 + 3];
					}
				}
			}
		}

	}

	/**
	   Universal coordinates getter - works on all types and formats.
	*/
	public static void universalGetCoordinates(Point3f[] coordinates, GeometryArray geomArray){
		universalGetCoordinates(coordinates, null, null, null, null, geomArray);
	}

	/**
	   Universal coordinates getter - works on all types and formats.
	*/
	public static void universalGetCoordinates(Point3f[] coordinates, Vector3f[] normals, 
											   GeometryArray geomArray){
		universalGetCoordinates(coordinates, normals, null, null, null, geomArray);
	}


	/**
	   Universal coordinates getter - works on all types and formats.
	*/
	public static void universalGetCoordinates(Point3f[] coordinates, Vector3f[] normals,
											   Color3f[] colors, 
											   GeometryArray geomArray){
		universalGetCoordinates(coordinates, normals, colors, null, null, geomArray);
	}


	/**
	   Universal coordinates getter - works on all types and formats.
	*/
	public static void universalGetCoordinates(Point3f[] coordinates,
											   Vector3f[] normals,
											   Color3f[] colors, 
											   TexCoord2f[] textureCoords,
											   GeometryArray geomArray){
		universalGetCoordinates(coordinates, normals, colors, textureCoords, null, geomArray);
	}


	/**
	   Returns the array of indices of a GeometryArray object for a given data type, if available
	   <p>
	   @param dataType the string correponding to the particular data type:
	   \"coordinates\"
	   \"normals\"
	   \"colors\"
	   \"texturecoordinates\"
	   \"attributes\"
	   For attributes, index selects the vertex attribute set.
	*/
	public static int[] getIndices( String dataType, IndexedGeometryArray geom ){
		return getIndices(dataType, geom, 0);
	}

	/**
	 * Returns null when the count cannot be read, or when the attribute is absent or its index
	 * read is not permitted. The dataType is compared without regard to case.
	 */
	public static int[] getIndices( String dataType, IndexedGeometryArray geom, int index) {

		GeometryFlags geomFlags = new GeometryFlags( geom );
		int[] indexArr = null;

		// AllowCountRead will not allow to get number of indices
		if (!geom.getCapability(geom.ALLOW_COUNT_READ))
			return null;
		int numIndices = geom.getIndexCount();

		// Get the coordinates
		if ((dataType.equalsIgnoreCase("coordinates")) && (geomFlags.hasCoordinates) &&
			geom.getCapability(geom.ALLOW_COORDINATE_INDEX_READ)){

			// Buffer-based index support is not implemented
			if ( geom.getCapability( 8192 ) ) {

			} 

			indexArr = new int[numIndices];
			geom.getCoordinateIndices( 0, indexArr );
		}

		// Get the normals
		if ((dataType.equalsIgnoreCase("normals")) && geomFlags.hasNormals
			&& geom.getCapability(geom.ALLOW_NORMAL_INDEX_READ)){

			indexArr = new int[numIndices];
			geom.getNormalIndices( 0, indexArr );
		}
		
		// Get the colors
		if ((dataType.equalsIgnoreCase("colors")) && ((geomFlags.hasColor_3) || (geomFlags.hasColor_4)) &&
			geom.getCapability(geom.ALLOW_COLOR_INDEX_READ)){

			indexArr = new int[numIndices];
			geom.getColorIndices( 0, indexArr );
		}
		
		// Get the textures
		if ( (dataType.equalsIgnoreCase("texturecoordinates")) && ((geomFlags.hasTexture_2) || (geomFlags.hasTexture_3) || (geomFlags.hasTexture_4))
			&& geom.getCapability(geom.ALLOW_TEXCOORD_INDEX_READ) ) {

			indexArr = new int[numIndices];
			geom.getTextureCoordinateIndices( 0, 0, indexArr );
		}

		// Get the vertexAttributes
		if ( (dataType.equalsIgnoreCase("attributes")) && (geomFlags.hasVertexAttributes)
		     && geom.getCapability( IndexedGeometryArray.ALLOW_VERTEX_ATTR_INDEX_READ ) ) {

			indexArr = new int[numIndices];
			geom.getVertexAttrIndices( index, 0, indexArr );
		}


		return indexArr;
	}


	/**
	   Simple method to fetch the array of float coordinates of the vertices of points
	   stored in GeometricArray object for a particular type of data.

	   @return an array of float containing all the coordinates, [x, y, z] repeated
	   as many times as there are vertices between each triplet.
	*/
	public static float[] getFloatData( String dataType, GeometryArray geom ){
		return getFloatData(  dataType,  geom, 0 );
	}


	/**
	 * Reads at most the valid vertex count. For by-reference geometry the returned array is the
	 * geometry's own reference array, so writes to it change the geometry, and its length may
	 * differ from the count used here. The index argument picks the texture set for texture_4 and
	 * the attribute set for vertexAttributes, while texture_2 always reads set 0. Returns null
	 * when the count cannot be read or the attribute is absent.
	 */
	public static float[] getFloatData( String dataType, GeometryArray geom, int index) {

		GeometryFlags geomFlags = new GeometryFlags( geom );
		float[] floatArr = null;

		// AllowCountRead will not allow to get number of vertices
		if (!geom.getCapability(geom.ALLOW_COUNT_READ))
			return null;
		int numpoints = geom.getVertexCount();
		int numpoints2 = geom.getValidVertexCount();

		if(numpoints2<numpoints){
			numpoints = numpoints2;
		}


		// Get the coordinates
		if ( (dataType.equalsIgnoreCase("coordinates")) 	  ) {
		
			if (geomFlags.hasCoordinates &&
				geom.getCapability(geom.ALLOW_COORDINATE_READ)){
			

				floatArr = new float[numpoints*3];

				if ((geom.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0) {

					// this has no conversion !!
					FloatBuffer geometryCoordinates = (FloatBuffer)
						geom.getCoordRefBuffer().getBuffer();
					geometryCoordinates.rewind();

					geometryCoordinates.get(floatArr);

				}
				// NIO geometry is by-reference too, but only its buffer holds the values.
				else if ((geom.getVertexFormat() & GeometryArray.BY_REFERENCE) == GeometryArray.BY_REFERENCE) {
					floatArr = geom.getCoordRefFloat();

				}
				else{
					geom.getCoordinates(0, floatArr);
				}

			}
		}

		// Get the normals
		else if ((dataType.equalsIgnoreCase("normals")) ){

			if (geomFlags.hasNormals 
					&& geom.getCapability(geom.ALLOW_NORMAL_READ)){
		
				floatArr = new float[numpoints*3];

				if ((geom.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0) {

					// this has no conversion !!
					FloatBuffer geometryNormals = (FloatBuffer)
						geom.getNormalRefBuffer().getBuffer();
					geometryNormals.rewind();
					
					geometryNormals.get(floatArr);

				}
				else if ((geom.getVertexFormat() & geom.BY_REFERENCE) == geom.BY_REFERENCE) {
					System.out.println("Found tris to be a BY_REFERENCE geometry!");
					floatArr = geom.getNormalRefFloat();
				}
				else{
					geom.getNormals(0, floatArr);
				}

			}
		}
		
		// Get the colors
		else if (( dataType.equalsIgnoreCase("colors") ) || (dataType.equalsIgnoreCase("colors_3") )) {

			if (geomFlags.hasColor_3 &&
				geom.getCapability(geom.ALLOW_COLOR_READ)){

				floatArr = new float[numpoints*3];

				if ((geom.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0) {

					// this has no conversion !!
					FloatBuffer geometryColors = (FloatBuffer)
						geom.getColorRefBuffer().getBuffer();
					geometryColors.rewind();
					
					geometryColors.get(floatArr);

				}
				else if ((geom.getVertexFormat() & geom.BY_REFERENCE) == geom.BY_REFERENCE) {
					System.out.println("Found tris to be a BY_REFERENCE geometry!");
					floatArr = geom.getColorRefFloat();
				}
				else{
					geom.getColors(0, floatArr);
				}
			}
		}
		
		// Get the 2D textures of unit 0
		else if ( (dataType.equalsIgnoreCase("texturecoordinates")) || (dataType.equalsIgnoreCase("texture_2")) ) {
			if ((geomFlags.hasTexture_2) &&
				geom.getCapability(GeometryArray.ALLOW_TEXCOORD_READ)) {

				floatArr = new float[numpoints*2];

				if ((geom.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0) {

					// this has no conversion !!
					FloatBuffer geometryTextures = (FloatBuffer)
						geom.getTexCoordRefBuffer(0).getBuffer();
					geometryTextures.rewind();
					
					geometryTextures.get(floatArr);

				}
				else if ((geom.getVertexFormat() & geom.BY_REFERENCE) == geom.BY_REFERENCE) {
					System.out.println("Found tris to be a BY_REFERENCE geometry!");
					floatArr = geom.getTexCoordRefFloat(0);
				}
				else{
					geom.getTextureCoordinates(0, 0, floatArr);
				}
			}
		}
									   
		// Get the 4D textures
		else if ( dataType.equalsIgnoreCase("texture_4") ) {

			if ((geomFlags.hasTexture_4) &&
				geom.getCapability(GeometryArray.ALLOW_TEXCOORD_READ)) {

				floatArr = new float[numpoints*4];

				if ((geom.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0) {

					// this has no conversion !!
					FloatBuffer geometryTextures = (FloatBuffer)
						geom.getTexCoordRefBuffer( index ).getBuffer();
					geometryTextures.rewind();
					
					geometryTextures.get(floatArr);

				}
				else if ((geom.getVertexFormat() & geom.BY_REFERENCE) == geom.BY_REFERENCE) {
					System.out.println("Found tris to be a BY_REFERENCE geometry!");
					floatArr = geom.getTexCoordRefFloat( index );
				}
				else{
					geom.getTextureCoordinates( index, 0, floatArr );
				}
			}
		}

		// Get the vertexAttributes
		else if ( (dataType.equalsIgnoreCase("vertexAttributes"))) {
			if ( (geomFlags.hasVertexAttributes) &&
				geom.getCapability( GeometryArray.ALLOW_VERTEX_ATTR_READ ) ) {

				int[] attrDims = new int[geom.getVertexAttrCount()];
				geom.getVertexAttrSizes( attrDims );

				floatArr = new float[numpoints*attrDims[index]];


				if ((geom.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0) {

					// this has no conversion !!
					FloatBuffer geometryTextures = (FloatBuffer)
						geom.getVertexAttrRefBuffer( index ).getBuffer();
					geometryTextures.rewind();
					
					geometryTextures.get(floatArr);

				}
				else if ((geom.getVertexFormat() & geom.BY_REFERENCE) == geom.BY_REFERENCE) {
					System.out.println("Found tris to be a BY_REFERENCE geometry!");
					floatArr = geom.getVertexAttrRefFloat( index );
				}
				else{
					geom.getVertexAttrs( index, 0, floatArr );
				}
			}
		}										   
										   

		return floatArr;
	}

	/**
	   Simple method to assign index integer data
	*/
	public static void setIndices( String dataType, int[] indexArr, IndexedGeometryArray geom ){
		setIndices(dataType, indexArr, geom, 0);
	}

	/**
	 * The index argument is used only for texture and vertex attribute sets; coordinate, normal
	 * and color indices always start at 0.
	 */
	public static void setIndices( String dataType, int[] indexArr, IndexedGeometryArray geom, int index ){


		GeometryFlags geomFlags = new GeometryFlags( geom );

		// Set the coordinates
		if ((dataType.equalsIgnoreCase("coordinates")) && (geomFlags.hasCoordinates) &&
			geom.getCapability(geom.ALLOW_COORDINATE_INDEX_WRITE)){

			// Buffer-based index support is not implemented
			if ( geom.getCapability( 8192 ) ) {

			}

			geom.setCoordinateIndices( 0, indexArr );
		}

		// Set the normals
		if ((dataType.equalsIgnoreCase("normals")) && (geomFlags.hasNormals) &&
			geom.getCapability(geom.ALLOW_NORMAL_INDEX_WRITE)){

			geom.setNormalIndices( 0, indexArr );
		}
		
		// Set the colors
		if ((dataType.equalsIgnoreCase("colors")) && ((geomFlags.hasColor_3) || (geomFlags.hasColor_4)) &&
			geom.getCapability(geom.ALLOW_COLOR_INDEX_WRITE)){

			geom.setColorIndices( 0, indexArr );
		}
		
		// Set the textures
		if ( (dataType.equalsIgnoreCase("texturecoordinates")) && ((geomFlags.hasTexture_2) || (geomFlags.hasTexture_3) || (geomFlags.hasTexture_4))
			&& geom.getCapability(geom.ALLOW_TEXCOORD_INDEX_WRITE) ) {
			geom.setTextureCoordinateIndices( index, 0, indexArr );
		}	

		// Set the vertexAttributes indices
		if ( (dataType.equalsIgnoreCase("attributes")) && (geomFlags.hasVertexAttributes)
			&& geom.getCapability( IndexedGeometryArray.ALLOW_VERTEX_ATTR_INDEX_WRITE ) ) {
			geom.setVertexAttrIndices( index, 0, indexArr );
		}	
	}

	/**
	   Simple method to assign float data
	*/
	public static void setFloatData( String dataType, float[] data, GeometryArray geom ){
		setFloatData( dataType, data, geom, 0 );
	}


	/**
	 * Writes one attribute array. NIO buffers are overwritten up to their limit, so data must be
	 * at least that long. The index argument selects the texture or vertex attribute set.
	 */
	public static void setFloatData( String dataType, float[] data, GeometryArray geomArray, int index ){

		
		GeometryFlags geomFlags = new GeometryFlags( geomArray );

		// Set the coordinates
		if ((dataType.equalsIgnoreCase("coordinates")) ){

			if (geomFlags.hasCoordinates &&					   		
				geomArray.getCapability(geomArray.ALLOW_COORDINATE_WRITE)) {

				// by-reference write path
				if ( geomArray.getCapability( GeometryArray.ALLOW_REF_DATA_WRITE ) ) {

					// NIO buffer
					if ( (geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0 ) {

						FloatBuffer geometryCoords = (FloatBuffer)
							geomArray.getCoordRefBuffer().getBuffer();
						geometryCoords.rewind();

						for(int j=0; j<geometryCoords.limit(); j=j+3){
							geometryCoords.put(j, data[j]);
							geometryCoords.put(j+1, data[j+1]);
							geometryCoords.put(j+2, data[j+2]);
						}

					}
					// float array reference
					else {
						geomArray.setCoordRefFloat( data ); 
					}
				}
				// direct write path
				else {
					geomArray.setCoordinates( 0, data );
				}
			}
			
		}

		// Set the normals
		else if ((dataType.equalsIgnoreCase("normals")) ) {
			if ((geomFlags.hasNormals) && 
				(geomArray.getCapability(geomArray.ALLOW_NORMAL_WRITE))) {


				// by-reference write path
				if ( geomArray.getCapability( GeometryArray.ALLOW_REF_DATA_WRITE ) ) {

					// NIO buffer
					if ( (geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0 ) {

						FloatBuffer geometryNormals = (FloatBuffer)
							geomArray.getNormalRefBuffer().getBuffer();
						geometryNormals.rewind();

						for(int j=0; j<geometryNormals.limit(); j=j+3){
							geometryNormals.put(j, data[j]);
							geometryNormals.put(j+1, data[j+1]);
							geometryNormals.put(j+2, data[j+2]);
						}

					}
					// float array reference
					else {
						geomArray.setNormalRefFloat(data);
					}
				}
				// direct write path
				else {
					geomArray.setNormals( 0, data );
				}
			}

		}
		
		// Set the colors
		else if ((dataType.equalsIgnoreCase("colors")) || (dataType.equalsIgnoreCase("colors_3")) ) {
			if ((geomFlags.hasColor_3) && 
				(geomArray.getCapability(geomArray.ALLOW_COLOR_WRITE))) {


				// by-reference write path
				if ( geomArray.getCapability( GeometryArray.ALLOW_REF_DATA_WRITE ) ) {

					// NIO buffer
					if ( (geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0 ) {

						FloatBuffer geometryColors = (FloatBuffer)
							geomArray.getColorRefBuffer().getBuffer();
						geometryColors.rewind();

						for(int j=0; j<geometryColors.limit(); j=j+3){
							geometryColors.put(j, data[j]);
							geometryColors.put(j+1, data[j+1]);
							geometryColors.put(j+2, data[j+2]);
						}

					}
					// float array reference
					else {
						geomArray.setColorRefFloat(data);
					}
				}
				// direct write path
				else {
					geomArray.setColors( 0, data );
				}
			}
		}
		
		// Set the 2D texture coordinates
		else if ( (dataType.equalsIgnoreCase("texturecoordinates")) || (dataType.equalsIgnoreCase("texture_2")) ) {
			if ((geomFlags.hasTexture_2) &&
				geomArray.getCapability(GeometryArray.ALLOW_TEXCOORD_WRITE) ){


				// by-reference write path
				if ( geomArray.getCapability( GeometryArray.ALLOW_REF_DATA_WRITE ) ) {

					// NIO buffer
					if ( (geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0 ) {

						FloatBuffer geometryTexCoords = (FloatBuffer)
							geomArray.getTexCoordRefBuffer( index ).getBuffer();
						geometryTexCoords.rewind();

						for(int j=0; j<geometryTexCoords.limit(); j=j+2){
							geometryTexCoords.put(j, data[j]);
							geometryTexCoords.put(j+1, data[j+1]);
						}

					}
					// float array reference
					else {
						geomArray.setTexCoordRefFloat( index, data );
					}
				}
				// direct write path
				else {
					geomArray.setTextureCoordinates(index, 0, data );
				}
			}
		}	

		// Set the 4D texture coordinates
		else if ( dataType.equalsIgnoreCase("texture_4") ) {
			if ((geomFlags.hasTexture_4) 
				&& (geomArray.getCapability(GeometryArray.ALLOW_TEXCOORD_WRITE))) {

				// by-reference write path
				if ( geomArray.getCapability( GeometryArray.ALLOW_REF_DATA_WRITE ) ) {

					// NIO buffer
					if ( (geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0 ) {

						FloatBuffer geometryTexCoords = (FloatBuffer)
							geomArray.getTexCoordRefBuffer( index ).getBuffer();
						geometryTexCoords.rewind();

						for(int j=0; j<geometryTexCoords.limit(); j=j+4){
							geometryTexCoords.put(j, data[j]);
							geometryTexCoords.put(j+1, data[j+1]);
							geometryTexCoords.put(j+2, data[j+2]);
							geometryTexCoords.put(j+3, data[j+3]);
						}

					}
					// float array reference
					else {
						geomArray.setTexCoordRefFloat( index, data );
					}
				}
				// direct write path
				else {
					geomArray.setTextureCoordinates( index, 0, data );
				}
			}
		}	

		// Set the vertexAttribute coordinates
		else if ( (dataType.equalsIgnoreCase("vertexAttributes")) ) {
			if ((geomFlags.hasVertexAttributes) 
				&& (geomArray.getCapability( GeometryArray.ALLOW_VERTEX_ATTR_WRITE ))) {

				// by-reference write path
				if ( geomArray.getCapability( GeometryArray.ALLOW_REF_DATA_WRITE ) ) {

					// NIO buffer
					if ( (geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0 ) {

						FloatBuffer geometryVertAttrs = (FloatBuffer)
							geomArray.getVertexAttrRefBuffer( index ).getBuffer();
						
						geometryVertAttrs.rewind();

						// Get the number of values for this vertAttr array
						int[] dims = new int[ geomArray.getVertexAttrCount() ];
						geomArray.getVertexAttrSizes( dims );
						int attrDims = dims[index];

						// Copy the array into the Java3D buffer
						for(int j=0; j<geometryVertAttrs.limit(); j=j+attrDims){
							for(int k=0; k<attrDims; k++	)
							geometryVertAttrs.put(j+k, data[j+k]);
						}

					}
					// float array reference
					else {
						geomArray.setVertexAttrRefFloat( index, data );
					}
				}
				// direct write path
				else {
					geomArray.setVertexAttrs( index, 0, data );
				}
			}
		}	

	}



	/**
	   Universal coordinates getter for Point3f arrays. Each of the given arrays
	   may be null; the ones that are not are filled from the geometry, using
	   at most the valid vertex count.
	   <p>
	   If the geometry is indexed and indices is not null, the coordinate
	   indices of the geometry are copied into indices.
	*/
	public static void universalGetCoordinates( Point3f[] coordinates,
												Vector3f[] normals,
												Color3f[] colors, 
												TexCoord2f[] textureCoords,
												int[] indices,
												GeometryArray geomArray){

		GeometryFlags geomFlags = new GeometryFlags( geomArray );

		if (!geomArray.getCapability(GeometryArray.ALLOW_COUNT_READ))
			return;
		int numpoints = geomArray.getVertexCount();
		int numpoints2 = geomArray.getValidVertexCount();

		if(numpoints2<numpoints){
			numpoints = numpoints2;
		}

		if (geomFlags.hasCoordinates && coordinates != null &&
			geomArray.getCapability(GeometryArray.ALLOW_COORDINATE_READ)) {

			float coordinatesRef[];
			if ((geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0) {

				// this has no conversion !!
				FloatBuffer geometryCoordinates = (FloatBuffer)
					geomArray.getCoordRefBuffer().getBuffer();
				geometryCoordinates.rewind();

				coordinatesRef = new float[numpoints*3];
				geometryCoordinates.get(coordinatesRef);
			}
			else if ((geomArray.getVertexFormat() & GeometryArray.BY_REFERENCE) == GeometryArray.BY_REFERENCE) {
				System.out.println("Found tris to be a BY_REFERENCE geometry!");
				coordinatesRef = new float[numpoints*3];
				coordinatesRef = geomArray.getCoordRefFloat();
			}
			else{
				coordinatesRef = new float[numpoints*3];
				geomArray.getCoordinates(0, coordinatesRef);
			}

			for (int i = 0; i < numpoints; i++) {
				coordinates[i].x = coordinatesRef[i*3];
				coordinates[i].y = coordinatesRef[i*3 + 1];
				coordinates[i].z = coordinatesRef[i*3 + 2];
			}
		}

		if (geomFlags.hasNormals && normals != null &&
			geomArray.getCapability(GeometryArray.ALLOW_NORMAL_READ)) {

			float normalsRef[];
			if ((geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0) {

				// this has no conversion !!
				FloatBuffer geometryNormals = (FloatBuffer)
					geomArray.getNormalRefBuffer().getBuffer();
				geometryNormals.rewind();

				normalsRef = new float[numpoints*3];
				geometryNormals.get(normalsRef);
			}
			else if ((geomArray.getVertexFormat() & GeometryArray.BY_REFERENCE) == GeometryArray.BY_REFERENCE) {
				System.out.println("Found tris to be a BY_REFERENCE geometry!");
				normalsRef = new float[geomArray.getVertexCount()*3];
				normalsRef = geomArray.getNormalRefFloat();
			}
			else{
				normalsRef = new float[numpoints*3];
				geomArray.getNormals(0, normalsRef);
			}

			for (int i = 0; i < numpoints; i++) {
				normals[i].x = normalsRef[i*3];
				normals[i].y = normalsRef[i*3 + 1];
				normals[i].z = normalsRef[i*3 + 2];
			}
		}

		if (geomFlags.hasColor_3 && colors != null &&
			geomArray.getCapability(GeometryArray.ALLOW_COLOR_READ)) {

			float colorsRef[];
			if ((geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0) {

				// this has no conversion !!
				FloatBuffer geometryColors = (FloatBuffer)
					geomArray.getColorRefBuffer().getBuffer();
				geometryColors.rewind();

				colorsRef = new float[numpoints*3];
				geometryColors.get(colorsRef);
			}
			else if ((geomArray.getVertexFormat() & GeometryArray.BY_REFERENCE) == GeometryArray.BY_REFERENCE) {
				System.out.println("Found tris to be a BY_REFERENCE geometry!");
				colorsRef = new float[numpoints*3];
				colorsRef = geomArray.getColorRefFloat();
			}
			else{
				colorsRef = new float[numpoints*3];
				geomArray.getColors(0, colorsRef);
			}

			for (int i = 0; i < numpoints; i++) {
				colors[i].x = colorsRef[i*3];
				colors[i].y = colorsRef[i*3 + 1];
				colors[i].z = colorsRef[i*3 + 2];
			}
		}

		if ( geomFlags.hasTexture_2 &&
			textureCoords != null &&
			geomArray.getCapability( GeometryArray.ALLOW_TEXCOORD_READ ) ){

			float textureRef[];
			if ((geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0) {

				// this has no conversion !!
				FloatBuffer geometryTextures = (FloatBuffer)
					geomArray.getTexCoordRefBuffer(0).getBuffer();
				geometryTextures.rewind();

				textureRef = new float[numpoints*2];
				geometryTextures.get(textureRef);
			}
			else if ((geomArray.getVertexFormat() & GeometryArray.BY_REFERENCE) == GeometryArray.BY_REFERENCE) {
				System.out.println("Found tris to be a BY_REFERENCE geometry!");
				textureRef = new float[numpoints*2];
				textureRef = geomArray.getTexCoordRefFloat( 0 );
			}
			else{
				textureRef = new float[numpoints*2];
				geomArray.getTextureCoordinates( 0, 0, textureRef );
			}

			for (int i = 0; i < numpoints; i++) {
				textureCoords[i].x = textureRef[i*2];
				textureCoords[i].y = textureRef[i*2 + 1];
			}
		}

		// copy the coordinate indices of indexed geometries
		if ( geomArray instanceof IndexedGeometryArray && indices != null &&
			geomArray.getCapability( IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ ) ){
			IndexedGeometryArray igeomArray = (IndexedGeometryArray) geomArray;
			igeomArray.getCoordinateIndices( 0, indices );
		}
	}


	/**
	   @return the index count of an indexed geometry, otherwise its vertex count.
	*/
	public static int universalArrayLengthCount( GeometryArray geomArray ){
		if ( geomArray instanceof IndexedGeometryArray )
			return ((IndexedGeometryArray) geomArray).getIndexCount();
		return geomArray.getVertexCount();
	}


	/**
	   a universal set coordinates procedure.
	   @param coordinates is an array of Point3d
	*/
	public static void universalSetCoordinates( Point3d[] coordinates, GeometryArray geomArray ){
		universalSetCoordinates( coordinates, null, null, geomArray );
	}

	/**
	   a universal set coordinates procedure.
	   @param coordinates is an array of Point3d
	   @param normals is an array of Vector3f and can be set to null if not needed
	*/
	public static void universalSetCoordinates( Point3d[] coordinates, Vector3f[] normals, GeometryArray geomArray ){
		universalSetCoordinates( coordinates, normals, null, geomArray );
	}

	/**
	   a universal set coordinates procedure.
	   	@param coordinates is an array of Point3d
	   	@param normals is an array of Vector3f and can be set to null if not needed
		@param colors is an array of Color3f and can be set to null if not needed
	*/
	public static void universalSetCoordinates( Point3d[] coordinates, 
												Vector3f[] normals,
												Color3f[] colors, 
												GeometryArray geomArray ){
		
	if (geomArray == null) return;
	GeometryFlags geomFlags = new GeometryFlags( geomArray );
	if (coordinates==null) geomFlags.hasCoordinates = false;
	if (normals==null) geomFlags.hasNormals = false;
	if (colors==null) geomFlags.hasColor_3 = false;
	int vertsPerFace = getVerticesPerFace(geomArray);


		boolean indexed = (geomArray instanceof IndexedGeometryArray);

		int longestArray = -1;
		int geomPoints = -1;
		if ( coordinates != null )longestArray = coordinates.length;
		if ( normals != null && ( normals.length > longestArray ) ) longestArray = normals.length;
		if ( colors != null && ( colors.length > longestArray ) ) longestArray = colors.length;
		geomPoints = geomArray.getVertexCount();
		// Sizing to at least the vertex count makes a by-reference array cover every vertex the
		// geometry declares.
		if ( geomPoints > longestArray ) longestArray = geomPoints;

		if (geomArray.getCapability( GeometryArray.ALLOW_COUNT_WRITE ) ) {
			
			// set the coordinates
			if ((geomFlags.hasCoordinates) &&
				(geomArray.getCapability(geomArray.ALLOW_COORDINATE_WRITE))) {

				// Create a new array with the appropriate size
				float[] coordinatesRef = new float[longestArray*3];

				// Put the coordinates in the array
				for ( int i=0; i<coordinates.length; i++ ){
					coordinatesRef[i*3] = (float) coordinates[i].x;
					coordinatesRef[i*3+1] = (float) coordinates[i].y;
					coordinatesRef[i*3+2] = (float) coordinates[i].z;
				}
				// by-reference write path
				if ( geomArray.getCapability( GeometryArray.ALLOW_REF_DATA_WRITE ) ) {

					// NIO buffer
					if ( (geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0 ) {

						FloatBuffer geometryCoords = (FloatBuffer)
							geomArray.getCoordRefBuffer().getBuffer();
						geometryCoords.rewind();

						for(int j=0; j<geometryCoords.limit(); j=j+3){
							geometryCoords.put(j, coordinatesRef[j]);
							geometryCoords.put(j+1, coordinatesRef[j+1]);
							geometryCoords.put(j+2, coordinatesRef[j+2]);
						}

					}
					// float array reference
					else {
						System.out.println("Found tris to be a BY_REFERENCE geometry!");
						geomArray.setCoordRefFloat( coordinatesRef ); 
					}
				}
				// direct write path
				else {
					geomArray.setCoordinates( 0, coordinatesRef );
				}
			}

			// Set the normals
			if (geomFlags.hasNormals && 
				(geomArray.getCapability(geomArray.ALLOW_NORMAL_WRITE))) {

				// Create a new array with the appropriate size
				float[] normalsRef = new float[longestArray*3];

				// Put the normals in the array
				for ( int i=0; i<normals.length; i++ ){
					normalsRef[i*3] = normals[i].x;
					normalsRef[i*3+1] = normals[i].y;
					normalsRef[i*3+2] = normals[i].z;
				}

				// by-reference write path
				if ( geomArray.getCapability( GeometryArray.ALLOW_REF_DATA_WRITE ) ) {

					// NIO buffer
					if ( (geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0 ) {

						FloatBuffer geometryNormals = (FloatBuffer)
							geomArray.getNormalRefBuffer().getBuffer();
						geometryNormals.rewind();

						for(int j=0; j<geometryNormals.limit(); j=j+3){
							geometryNormals.put(j, normalsRef[j]);
							geometryNormals.put(j+1, normalsRef[j+1]);
							geometryNormals.put(j+2, normalsRef[j+2]);
						}

					}
					// float array reference
					else {
						System.out.println("Found tris to be a BY_REFERENCE geometry!");
						geomArray.setNormalRefFloat( normalsRef ); 	
					}
				}
				// direct write path
				else {
					geomArray.setNormals( 0, normalsRef );
				}
			}
			
			// set the colors
			if ((geomFlags.hasColor_3) && 
				(geomArray.getCapability(geomArray.ALLOW_COLOR_READ))) {

				// Create a new array with the appropriate size
				float[] colorsRef = new float[longestArray*3];

				// Put the colors in the array
				for ( int i=0; i<colors.length; i++ ){
					colorsRef[i*3] = colors[i].x;
					colorsRef[i*3+1] = colors[i].y;
					colorsRef[i*3+2] = colors[i].z;
				}

				// by-reference write path
				if ( geomArray.getCapability( GeometryArray.ALLOW_REF_DATA_WRITE ) ) {

					// NIO buffer
					if ( (geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0 ) {

						FloatBuffer geometryColors = (FloatBuffer)
							geomArray.getColorRefBuffer().getBuffer();
						geometryColors.rewind();

						for(int j=0; j<geometryColors.limit(); j=j+3){
							geometryColors.put(j, colorsRef[j]);
							geometryColors.put(j+1, colorsRef[j+1]);
							geometryColors.put(j+2, colorsRef[j+2]);
						}

					}
					// float array reference
					else {
						System.out.println("Found tris to be a BY_REFERENCE geometry!");
						geomArray.setColorRefFloat( colorsRef ); 	
					}
				}
				// direct write path
				else {
					geomArray.setColors( 0, colorsRef );
				}
			}
		}
	}


	/**
	   a universal set coordinates procedure.
	   @param coordinates is an array of Point3f
	*/
	public static void universalSetCoordinates( Point3f[] coordinates, GeometryArray geomArray ){
		universalSetCoordinates( coordinates, null, null, geomArray );
	}

	/**
	   a universal set coordinates procedure.
	   @param coordinates is an array of Point3f
	   @param normals is an array of Vector3f and can be set to null if not needed
	*/
	public static void universalSetCoordinates( Point3f[] coordinates, Vector3f[] normals, GeometryArray geomArray ){
		universalSetCoordinates( coordinates, normals, null, geomArray );
	}


	/**
	   a universal set coordinates procedure.
	   	@param coordinates is an array of Point3f
	   	@param normals is an array of Vector3f and can be set to null if not needed
		@param colors is an array of Color3f and can be set to null if not needed
	*/	
	public static void universalSetCoordinates( Point3f[] coordinates,
												Vector3f[] normals, 
												Color3f[] colors, 
												GeometryArray geomArray ){ 

	if (geomArray == null) return;
	GeometryFlags geomFlags = new GeometryFlags( geomArray );
	if (coordinates==null) geomFlags.hasCoordinates = false;
	int vertsPerFace = getVerticesPerFace(geomArray);

		boolean indexed = (geomArray instanceof IndexedGeometryArray);

		int longestArray = -1;
		int geomPoints = -1;
		if ( coordinates != null )longestArray = coordinates.length;
		if ( normals != null && ( normals.length > longestArray ) ) longestArray = normals.length;
		if ( colors != null && ( colors.length > longestArray ) ) longestArray = colors.length;

		geomPoints = geomArray.getVertexCount();
		if ( geomPoints > longestArray ) longestArray = geomPoints;

		if (geomArray.getCapability( GeometryArray.ALLOW_COUNT_WRITE ) ) {
			
			// set the coordinates
			if ((geomFlags.hasCoordinates) &&
				(geomArray.getCapability(geomArray.ALLOW_COORDINATE_WRITE))) {

				// Create a new array with the appropriate size
				float[] coordinatesRef = new float[longestArray*3];

				// Put the coordinates in the array
				for ( int i=0; i<coordinates.length; i++ ){
					coordinatesRef[i*3] = coordinates[i].x;
					coordinatesRef[i*3+1] = coordinates[i].y;
					coordinatesRef[i*3+2] = coordinates[i].z;
				}
				// by-reference write path
				if ( geomArray.getCapability( GeometryArray.ALLOW_REF_DATA_WRITE ) ) {

					// NIO buffer
					if ( (geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0 ) {

						FloatBuffer geometryCoords = (FloatBuffer)
							geomArray.getCoordRefBuffer().getBuffer();
						geometryCoords.rewind();

						for(int j=0; j<geometryCoords.limit(); j=j+3){
							geometryCoords.put(j, coordinatesRef[j]);
							geometryCoords.put(j+1, coordinatesRef[j+1]);
							geometryCoords.put(j+2, coordinatesRef[j+2]);
						}

					}
					// float array reference
					else {
						System.out.println("Found tris to be a BY_REFERENCE geometry!");
						geomArray.setCoordRefFloat( coordinatesRef ); 
					}
				}
				// direct write path
				else {
					geomArray.setCoordinates( 0, coordinatesRef );
				}
			}

			// Set the normals
			if ( normals != null && 
				 (geomFlags.hasNormals) && 
				 (geomArray.getCapability(geomArray.ALLOW_NORMAL_WRITE))) {

				// Create a new array with the appropriate size
				float[] normalsRef = new float[longestArray*3];

				// Put the normals in the array
				for ( int i=0; i<normals.length; i++ ){
					normalsRef[i*3] = normals[i].x;
					normalsRef[i*3+1] = normals[i].y;
					normalsRef[i*3+2] = normals[i].z;
				}

				// by-reference write path
				if ( geomArray.getCapability( GeometryArray.ALLOW_REF_DATA_WRITE ) ) {

					// NIO buffer
					if ( (geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0 ) {

						FloatBuffer geometryNormals = (FloatBuffer)
							geomArray.getNormalRefBuffer().getBuffer();
						geometryNormals.rewind();

						for(int j=0; j<geometryNormals.limit(); j=j+3){
							geometryNormals.put(j, normalsRef[j]);
							geometryNormals.put(j+1, normalsRef[j+1]);
							geometryNormals.put(j+2, normalsRef[j+2]);
						}

					}
					// float array reference
					else {
						System.out.println("Found tris to be a BY_REFERENCE geometry!");
						geomArray.setNormalRefFloat( normalsRef ); 	
					}
				}
				// direct write path
				else {
					geomArray.setNormals( 0, normalsRef );
				}
			}
			
			// set the colors
			if (( colors != null ) && (geomFlags.hasColor_3) && 
				(geomArray.getCapability(geomArray.ALLOW_COLOR_WRITE))) {

				// Create a new array with the appropriate size
				float[] colorsRef = new float[longestArray*3];

				// Put the colors in the array
				for ( int i=0; i<colors.length; i++ ){
					colorsRef[i*3] = colors[i].x;
					colorsRef[i*3+1] = colors[i].y;
					colorsRef[i*3+2] = colors[i].z;
				}

				// by-reference write path
				if ( geomArray.getCapability( GeometryArray.ALLOW_REF_DATA_WRITE ) ) {

					// NIO buffer
					if ( (geomArray.getVertexFormat() & GeometryArray.USE_NIO_BUFFER) != 0 ) {

						FloatBuffer geometryColors = (FloatBuffer)
							geomArray.getColorRefBuffer().getBuffer();
						geometryColors.rewind();

						for(int j=0; j<geometryColors.limit(); j=j+3){
							geometryColors.put(j, colorsRef[j]);
							geometryColors.put(j+1, colorsRef[j+1]);
							geometryColors.put(j+2, colorsRef[j+2]);
						}

					}
					// float array reference
					else {
						System.out.println("Found tris to be a BY_REFERENCE geometry!");
						geomArray.setColorRefFloat( colorsRef ); 	
					}
				}
				// direct write path
				else {
					geomArray.setColors( 0, colorsRef );
				}
			}
		}
	}


	/**
	   computes one normalized normal per vertex by summing, for each vertex,
	   the normals referenced through the normal indices at the positions
	   where the vertex is referenced by the coordinate indices.

	   @return a packed array of normal components, 3 per vertex.
	*/
	public static float[] generateCommonIndexedNormals( IndexedGeometryArray iByRefGeometry ){

		// Sums, for each vertex, the normals that every index referencing it points to, then
		// scales the sum to unit length. Per-vertex counts are kept but are not used for the
		// result.
		int numVertices = iByRefGeometry.getVertexCount();
		int numIndices = iByRefGeometry.getIndexCount();
		getVerticesPerFace( iByRefGeometry );

		float[] colorRef = new float[ 3*numVertices ];
		float[] coordRef = new float[ 3*numVertices ];
		float[] normalRef = new float[ 3*numVertices ];
		float[] newnormalRef = new float[ 3*numVertices ];

		int[] coordIndexRef = new int[ numIndices ];
		int[] normalIndexRef = new int[ numIndices ];
		int[] colorIndexRef = new int[ numIndices ];

		if ((iByRefGeometry.getVertexFormat() & GeometryArray.BY_REFERENCE) == GeometryArray.BY_REFERENCE) {
			coordRef = iByRefGeometry.getCoordRefFloat();
			normalRef = iByRefGeometry.getNormalRefFloat();
		}
		else {
			iByRefGeometry.getCoordinates( 0, coordRef );
			iByRefGeometry.getNormals( 0, normalRef );
		}
		iByRefGeometry.getCoordinateIndices( 0, coordIndexRef );
		iByRefGeometry.getNormalIndices( 0, normalIndexRef );

		int[] numNormals = new int[ numVertices ];
		for ( int i=0; i<numVertices; i++ )
			numNormals[i] = 0;
		for ( int i=0; i<newnormalRef.length; i++ )
			newnormalRef[i] = 0.0f;

		// accumulate the normals onto the vertices they belong to
		for ( int i=0; i<normalIndexRef.length; i++ ){
			newnormalRef[coordIndexRef[i]*3]   += normalRef[normalIndexRef[i]*3];
			newnormalRef[coordIndexRef[i]*3+1] += normalRef[normalIndexRef[i]*3+1];
			newnormalRef[coordIndexRef[i]*3+2] += normalRef[normalIndexRef[i]*3+2];
			numNormals[coordIndexRef[i]]++;
		}

		// normalize
		for ( int i=0; i<numVertices; i++ ){
			float norm = (float) Math.sqrt( newnormalRef[i*3]*newnormalRef[i*3]
					+ newnormalRef[i*3+1]*newnormalRef[i*3+1]
					+ newnormalRef[i*3+2]*newnormalRef[i*3+2] );
			newnormalRef[i*3]   /= norm;
			newnormalRef[i*3+1] /= norm;
			newnormalRef[i*3+2] /= norm;
		}

		return newnormalRef;
	}


	/**
	   rewrites the normals and colors of the indexed geometry so that they
	   share the coordinate indices. Normals are averaged per vertex; colors
	   keep the last value referenced for each vertex. Textured geometries
	   are not supported.

	   @return the modified geometry
	*/
	public static IndexedGeometryArray generateCommonIndexedArray( IndexedGeometryArray igeom ){

		GeometryFlags geomFlags = new GeometryFlags( igeom );
		int geometryFlags = geomFlags.geometryDataFlags;
		getVerticesPerFace( igeom );
		int numIndices = igeom.getIndexCount();
		int numVertices = igeom.getVertexCount();
		boolean isByRefGeometry = (igeom.getVertexFormat() & GeometryArray.BY_REFERENCE) == GeometryArray.BY_REFERENCE;

		float[] coordRef = new float[ numVertices*3 ];
		int[] coordIndexRef = new int[ numIndices ];

		if ( geomFlags.byReference )
			coordRef = igeom.getCoordRefFloat();
		else
			igeom.getCoordinates( 0, coordRef );
		igeom.getCoordinateIndices( 0, coordIndexRef );

		if ( geomFlags.hasNormals ){
			float[] normalRef = new float[ numVertices*3 ];
			float[] newnormalRef = new float[ numVertices*3 ];
			int[] normalIndexRef = new int[ numIndices ];

			if ( geomFlags.byReference )
				normalRef = igeom.getNormalRefFloat();
			else
				igeom.getNormals( 0, normalRef );
			igeom.getNormalIndices( 0, normalIndexRef );

			int[] numNormals = new int[ numVertices ];
			for ( int i=0; i<numVertices; i++ )
				numNormals[i] = 0;
			for ( int i=0; i<newnormalRef.length; i++ )
				newnormalRef[i] = 0.0f;

			for ( int i=0; i<normalIndexRef.length; i++ ){
				newnormalRef[coordIndexRef[i]*3]   += normalRef[normalIndexRef[i]*3];
				newnormalRef[coordIndexRef[i]*3+1] += normalRef[normalIndexRef[i]*3+1];
				newnormalRef[coordIndexRef[i]*3+2] += normalRef[normalIndexRef[i]*3+2];
				numNormals[coordIndexRef[i]]++;
			}

			for ( int i=0; i<numVertices; i++ ){
				float norm = (float) Math.sqrt( newnormalRef[i*3]*newnormalRef[i*3]
						+ newnormalRef[i*3+1]*newnormalRef[i*3+1]
						+ newnormalRef[i*3+2]*newnormalRef[i*3+2] );
				newnormalRef[i*3]   /= norm;
				newnormalRef[i*3+1] /= norm;
				newnormalRef[i*3+2] /= norm;
			}

			if ( isByRefGeometry )
				igeom.setNormalRefFloat( newnormalRef );
			else
				igeom.setNormals( 0, newnormalRef );
			igeom.setNormalIndices( 0, coordIndexRef );
		}

		if ( geomFlags.hasColor_3 ){
			float[] colorRef = new float[ numVertices*3 ];
			float[] newcolorRef = new float[ numVertices*3 ];
			int[] colorIndexRef = new int[ numIndices ];

			if ( geomFlags.byReference )
				colorRef = igeom.getColorRefFloat();
			else
				igeom.getColors( 0, colorRef );
			igeom.getColorIndices( 0, colorIndexRef );

			int[] numColors = new int[ numVertices ];
			// Colors are assigned rather than summed, so when a vertex is referenced with several
			// colors the last one in index order wins.
			for ( int i=0; i<colorIndexRef.length; i++ ){
				newcolorRef[coordIndexRef[i]*3]   = colorRef[colorIndexRef[i]*3];
				newcolorRef[coordIndexRef[i]*3+1] = colorRef[colorIndexRef[i]*3+1];
				newcolorRef[coordIndexRef[i]*3+2] = colorRef[colorIndexRef[i]*3+2];
				numColors[coordIndexRef[i]]++;
			}

			if ( isByRefGeometry )
				igeom.setColorRefFloat( newcolorRef );
			else
				igeom.setColors( 0, newcolorRef );
			igeom.setColorIndices( 0, coordIndexRef );
		}

		if ( geomFlags.hasTexture_2 ){
			float[] texRef = new float[ numVertices*2 ];
			System.out.println( "Java3DGeometryUtils::generateCommonIndexedArray does not support textured geometries." );
		}

		return igeom;
	}


	/**
	   computes normals for a TriangleArray. Normals of coincident vertices
	   that lie within CREASE_ANGLE of each other are averaged.
	*/
	public static void generateNormals( GeometryArray geom ){

		Vector3f[] normals = null;
		Vector3f r12 = new Vector3f();
		Vector3f r23 = new Vector3f();
		Vector3f r13 = new Vector3f();

		if ( geom instanceof TriangleArray ){

			TriangleArray tri_array = (TriangleArray) geom;
			Point3d[] coordinates = new Point3d[ tri_array.getVertexCount() ];
			normals = new Vector3f[ tri_array.getVertexCount() ];

			for ( int i=0; i<tri_array.getVertexCount(); i++ ){
				coordinates[i] = new Point3d();
			}
			tri_array.getCoordinates( 0, coordinates );

			for ( int i=0; i<tri_array.getVertexCount(); i+=3 ){

				r12.x = (float)(coordinates[i].x - coordinates[i+1].x);
				r12.y = (float)(coordinates[i].y - coordinates[i+1].y);
				r12.z = (float)(coordinates[i].z - coordinates[i+1].z);

				r13.x = (float)(coordinates[i].x - coordinates[i+2].x);
				r13.y = (float)(coordinates[i].y - coordinates[i+2].y);
				r13.z = (float)(coordinates[i].z - coordinates[i+2].z);

				r23.x = (float)(coordinates[i+1].x - coordinates[i+2].x);
				r23.y = (float)(coordinates[i+1].y - coordinates[i+2].y);
				r23.z = (float)(coordinates[i+1].z - coordinates[i+2].z);

				normals[i] = new Vector3f();
				normals[i].cross( r12, r13 );
				normals[i+1] = new Vector3f();
				normals[i+1].set( normals[i] );
				normals[i+2] = new Vector3f();
				normals[i+2].set( normals[i] );

				normals[i].normalize();
				normals[i+1].normalize();
				normals[i+2].normalize();

				// The three normals start identical. These checks flip a copy only if it points
				// more than 90 degrees away from the third one, which cannot happen here.
				if ( normals[i+2].angle( normals[i+1] ) > Math.PI/2 )
					normals[i+1].negate();
				if ( normals[i+2].angle( normals[i] ) > Math.PI/2 )
					normals[i].negate();
			}

			// -1 marks a vertex whose normal has been processed
			int[] indexlist = new int[ tri_array.getVertexCount() ];
			for ( int i=0; i<tri_array.getVertexCount(); i++ ){
				indexlist[i] = i;
			}

			int num_indices = indexlist.length;
			while ( num_indices>0 ){

				// get the first vertex which hasn't been processed yet
				int i=0;
				while ( indexlist[i] == -1 ) i++;

				// list the coincident vertices
				Vector normal_list0 = new Vector();
				for ( int j=i+1; j<tri_array.getVertexCount(); j++ ){
					if ( coordinates[j].equals( coordinates[i] ) ){
						normal_list0.addElement( new Integer(j) );
					}
				}

				Vector3f avg_normal = new Vector3f( normals[i] );
				indexlist[i] = -1;
				num_indices--;
				int num_normals = 1;

				for ( int j=0; j<normal_list0.size(); j++ ){
					int offset = ((Integer) normal_list0.elementAt(j)).intValue();
					if ( normals[offset].angle( avg_normal ) < CREASE_ANGLE ){
						// interpolate with 1/(k+1) keeps avg_normal the running mean of the k+1
						// normals taken so far. Example: with one normal already in, the next is
						// averaged in at weight 1/2.
						avg_normal.interpolate( normals[offset], 1.0f/(num_normals+1) );
						indexlist[offset] = -1;
						num_indices--;
						num_normals++;
					}
					else {
						// A coincident vertex past the crease is dropped from this group and keeps
						// its own normal until it is picked as the first vertex of a later group.
						normal_list0.removeElementAt(j);
						j--;
					}
				}

				for ( int j=0; j<normal_list0.size(); j++ ){
					int offset = ((Integer) normal_list0.elementAt(j)).intValue();
					normals[offset].set( avg_normal );
					normals[offset].normalize();
				}
				normals[i].set( avg_normal );

				// Calculate number of indices remaining
				num_indices = 0;
				for ( int j=0; j<indexlist.length; j++ ){
					if ( indexlist[j] >= 0 ) num_indices++;
				}
			}

			for ( int i=0; i<normals.length; i++ ){
				geom.setNormal( i, normals[i] );
			}
		}
		else if ( geom instanceof PointArray ){
			System.out.println( "Called generateNormals() with point array type." );
		}
		else {
			System.out.println( "Called generateNormals() with wrong argument type." );
		}

		System.out.println( "generateNormals() complete." );
	}


	/**
	   generates one normal value per vertex; delegates to
	   generateOneToOneIndexedNormals().
	*/
	public static IndexedGeometryArray generateIndexedNormals( IndexedGeometryArray geom ){
		return generateOneToOneIndexedNormals( geom );
	}


	/**
	   computes normals with no crease limit given by the caller; see the
	   5-parameter version.
	*/
	public static float[] recomputeNormals( float[] coordinates,
											int[] coordinateIndices,
											int[] normalIndices,
											int vertsPerFace ){

		return recomputeNormals( coordinates, coordinateIndices, normalIndices, vertsPerFace, 2*Math.PI );
	}


	/**
	   removes isolated edges of a triangle mesh by splitting the adjacent
	   triangle at the vertices lying on the edge.

	   @return the new array of coordinate indices
	*/
	public static int[] removeIsolatedEdges( Point3f[] coordinates, int[] coordIndices ){
		return removeIsolatedEdges( 
				utils.Java3DUtils.convertPoint3farrayToPoint3dArray( coordinates ),
				coordIndices );
	}

	/**
	 * Repeats until no directed edge lacks its reverse, or until a pass splits no triangle. Each
	 * pass either merges a vertex that coincides with an edge end and restarts with a fresh table,
	 * or splits triangles at the vertices lying strictly inside an isolated edge.
	 */
	public static int[] removeIsolatedEdges( Point3d[] coordinates, int[] coordIndices ){

		float tol = 1.e-14f;
		boolean done =false;

		ArrayList<Integer> blackList = new ArrayList<Integer>();

		search_loop:
		while ( !done ){
			//
			// Get the edgetable and check if there are isolated edges
			//

			EdgeTable edgeTable = new EdgeTable(  coordIndices );
			ArrayList<Edge> edgeList = (ArrayList<Edge>)edgeTable.getIsolatedEdges();
			System.out.println( "There are " +  edgeList.size() + " isolated edges." );

			// No isolated edge left. End of the method
			if ( edgeList.isEmpty() ) 
				break;

			//
			// Scan through the isolated edges
			//
			boolean changed = false;
			for( Edge edge : edgeTable.getIsolatedEdges() ){
				final Point3d x1 = coordinates[edge.v1];
				final Point3d x2 = coordinates[edge.v2];

				Vector3d edgeVec = new Vector3d(x2);
				edgeVec.sub(x1); // Vector x1 -> x2
				final double edgeLength = edgeVec.length();

				//
				// Find the ordered list of vertices on to the isolated edge
				//

				// List of vertices on the edge
				ArrayList<Integer> points = new ArrayList<Integer>();

				// Creating the list of points that are on the edge
				for ( int i=0; i<coordinates.length; i++ ){
					// The edge's own ends and vertices already merged are skipped, so a merged
					// vertex cannot trigger another restart.
					if ( i!= edge.v1 && i!= edge.v2  && !blackList.contains(i) ){

						Point3d p = coordinates[i];

						Vector3d pVec = new Vector3d(p);
						pVec.sub(x1); // Vector x1 -> p

						// This is the length of p's projection onto the edge. p lies on the
						// segment when that projection is strictly between 0 and the edge length
						// and equals |p - x1| within tol, meaning p has no sideways offset.
						double projPVec = edgeVec.dot(pVec) / edgeLength;

						// Check if p is almost on one of the actual vertex
						if (x2.epsilonEquals(p,tol)){

							// replacing p(i) = x2(v2)
							for( int jj=0; jj < coordIndices.length; jj++){
								if( coordIndices[jj] == i)
									coordIndices[jj] = edge.v2;
							}
							blackList.add(i);

							// Restart with a fresh edge table
							continue search_loop;
						}
						if (x1.epsilonEquals(p,tol)){

							// replacing p(i) = x1(v1)
							for( int jj=0; jj < coordIndices.length; jj++){
								if( coordIndices[jj] == i)
									coordIndices[jj] = edge.v1;
							}
							blackList.add(i);

							// Restart with a fresh edge table
							continue search_loop;
						}
						
						// Check if the point is on the edge
						if ( projPVec>0 &&  projPVec < edgeLength )
						{
							if ( Math.abs(pVec.length()-projPVec) < tol){
								points.add(i);
							}
						}
					}
				}

				// Sort the list of point from x1 to x2
				final Point3d[] coord = coordinates;
				// Sorting by distance from x1 orders the split points from x1 towards x2, which
				// the triangle chain below relies on.
				Collections.sort( points, new Comparator<Integer>(){
					// sort on the distance to x1
					public int compare( Integer o1, Integer o2 ){

						Point3d p = coord[o1];
						Vector3d vec1 = new Vector3d(x1);
						vec1.sub(p); // Vector p -> x1

						p = coord[o2];
						Vector3d vec2 = new Vector3d(x1);
						vec2.sub(p); // Vector p -> x1

						return Double.compare(vec1.length(), vec2.length());
						
					}
				} );
			
				//
				// Add the points on the edge to the shared edge
				//

				// List sorted from x1+ to x2-
				if ( !points.isEmpty() ) {

					// Develop the new triangle array order
					int baseOffset = edgeTable.get( edge )/3*3;

					// The order of triangle vertices is kept, as it is tied
					// to the normals on the edge
					int x3_ord = edgeTable.get( edge );
					// The other two positions are taken cyclically after the third vertex's
					// position, which keeps the triangle's winding and so the direction of its
					// normal.
					int x1_ord = ( ( x3_ord + 1 ) % 3 ) + baseOffset;
					int x2_ord = ( ( x3_ord + 2 ) % 3 ) + baseOffset;
										
					// Create the new array
					int[] newIndices = new int[ coordIndices.length + (3*points.size()) ];

					// Copy previous indices
					System.arraycopy( coordIndices, 0, newIndices, 0, coordIndices.length );

					// New list of indices
					int x3 = coordIndices[ x3_ord ];

					// First in the progressive list of new triangles
					newIndices[ x2_ord ] = points.get(0);

					// In all the triangles formed by adjacent point on the edge (and removing the edge)
					int i=0;
					for(; i < points.size()-1 ; i++ ){
						newIndices[ coordIndices.length + i*3	   ] = points.get(i);
						newIndices[ coordIndices.length + i*3 + 1 ] = points.get(i+1);
						newIndices[ coordIndices.length + i*3 + 2 ] = x3;						
					}
					// Last in the progressive list of new triangles
					newIndices[ coordIndices.length + i*3	   ] = points.get(i);
					newIndices[ coordIndices.length + i*3 + 1 ] = edge.v2;						
					newIndices[ coordIndices.length + i*3 + 2 ] = x3;						
										
					// The longer index array replaces the old one. The next pass rebuilds the edge
					// table from it, since table positions are now out of date.
					coordIndices = newIndices;
					changed = true;
																
				} // If not points.isEmpty(
			} // For( edgeTable
			if ( !changed )
				done = true;
		} // While

		return coordIndices;
	}


	//
	// Class to store an edgetable
	//
	public static class EdgeTable {


		//-- -------------- INSTANCE VARIABLES -------------------
		private HashMap edgeTable;
		private static final int DEBUG=0;
		
		//----------------------------------------
		// vertex1, vertex2. If an edge exists, you'll
		// get the position of the opposite vertex in the index array,
		// otherwise, just get null 
		Integer get( int vertex1, int vertex2 ){
			return (Integer) edgeTable.get( new Edge( vertex1, vertex2 ));
		}
		
		public Integer get( Edge e) {
			return (Integer) edgeTable.get( e );
		}
		
		//---------------------------------------
		// builds the table of directed edges of the triangles
		public EdgeTable( int[] triangleIndices ){
			
			// Capacity of twice the index count leaves room for three edges per triangle.
			edgeTable = new HashMap( triangleIndices.length*2 );
            
			for ( int t=0; t< triangleIndices.length; t+=3 ){
				
				for ( int v=0; v<3; v++ ){
					Edge e = new Edge( triangleIndices[t+v],
									   triangleIndices[ t+(v+1)%3 ] );
					
					// When two triangles share the same directed edge, the first one keeps the
					// entry.
					if ( edgeTable.get( e ) == null )
						edgeTable.put( e, new Integer( t+(v+2)%3 ));
				}
			}
		}
		
        public void checkEdges(  ){
            List<Edge> edgeList = getIsolatedEdges();
            System.out.println( "There are " +  edgeList.size() + " isolated edges." );
            for ( Edge edge : edgeList ){
                // Vertex numbers are printed one-based.
                System.out.println( "Isolated edge  (" + (edge.v1+1) + ", " + (edge.v2+1) + ") = "+( get(edge.v1, edge.v2)+1 ) );
            }
            
        }

		/**
		Gives the list of edges that have no edge in the opposite direction,
		i.e. edges used by only one triangle.
		*/
		public List<Edge> getIsolatedEdges() {
			// An edge is isolated when its reverse (v2, v1) is absent, meaning no neighbouring
			// triangle traverses it with matching orientation.
			Iterator list = edgeTable.keySet().iterator();
			List<Edge> result = new ArrayList<Edge>(edgeTable.keySet().size());
			while ( list.hasNext() ) {
				Edge edge = (Edge) list.next();
				Integer nextVertexIndex = get(edge.v2, edge.v1);
				if ( nextVertexIndex == null )
					result.add( edge );
			}
			return result;
		}
	}

	
	//
	// Directed edge between two vertices
	//
	public static class Edge {
		public int v1, v2;
		/**
		 * The hash mixes v1 and v2 unequally, so reversed edges usually land in different buckets.
		 */
		private static final int HASHCONST = 0xEDCBA987;
		public int hashCode() {
			return (v1*HASHCONST << 2) ^ v2*HASHCONST;
		}
		public boolean equals( Object obj ) {
			if ( !(obj instanceof Edge) ) return false;
			Edge e = (Edge) obj;
			return v1==e.v1 && v2==e.v2;
		}
		public String toString() {
			return "("+v1+", "+v2+")";
		}
		
		public Edge( int vertex1, int vertex2 ){
			this.v1 = vertex1;
			this.v2 = vertex2;
		}
		
		// return a copy of an edge, e
		public Edge( Edge e ){
			this.v1 = e.v1;
			this.v2 = e.v2;		
		}

		public Edge(){
			
		}
	}

	/**
	 * Face normal together with the face's area, the coordinate index it was built for and the
	 * face number. The face number lets sortPolygons find the face's vertices.
	 */
	private static class NormalwithArea extends Vector3f
	{
		float area;
		int coordinateIndex;
		int faceIndex;
		
		NormalwithArea(Vector3f normal, float area, int coordinateIndex, int polygonIndex)
		{
			super(normal); 
			this.area = area;
			this.coordinateIndex = coordinateIndex;
			this.faceIndex = polygonIndex;
		}
	}
	
	
	/**
	   computes area-weighted normals for each vertex of a triangle or quad
	   mesh. Face normals around a vertex that lie within CREASE_ANGLE of each
	   other are averaged together.

	   @param coordinates an array of packed coordinates x1,y1,z1,x2,y2,z2, etc

	   @param coordinateIndices the array of vertices indexes

	   @return an array of packed normal components (x,y,z:x,y,z etc).
	*/
		public static float[] recomputeNormals( float[] coordinates,
											int[] coordinateIndices,
											int[] normalIndices,
											int vertsPerFace,
											double creaseAngle ){

		
		Vector3f r12 = new Vector3f();
		Vector3f r23 = new Vector3f();
		Vector3f r13 = new Vector3f();
		Vector3f r14 = new Vector3f(); // w/ Quad
		Vector3f r32 = new Vector3f(); // w/ Quad
		Vector3f r34 = new Vector3f(); // w/ Quad

		IntHashtable normTable = new IntHashtable();

		ArrayList<Float> normFloats = new ArrayList<Float>();

		//----------------------------------
		// Main loop
		//
		NormalwithArea normA;
		int curIndex;
		ArrayList normList;
		float weight;
		// Triangle Array
		if ( vertsPerFace == 3 ){

			for (int i=0; i < coordinateIndices.length; i+=3) {

				// Get the vectors of the triangle
				r12.x = coordinates[coordinateIndices[i]*3]   - coordinates[coordinateIndices[i+1]*3];
				r12.y = coordinates[coordinateIndices[i]*3+1] - coordinates[coordinateIndices[i+1]*3+1];
				r12.z = coordinates[coordinateIndices[i]*3+2] - coordinates[coordinateIndices[i+1]*3+2];

				r13.x = coordinates[coordinateIndices[i]*3]   - coordinates[coordinateIndices[i+2]*3];
				r13.y = coordinates[coordinateIndices[i]*3+1] - coordinates[coordinateIndices[i+2]*3+1];
				r13.z = coordinates[coordinateIndices[i]*3+2] - coordinates[coordinateIndices[i+2]*3+2];


				// compute the normal, cross product
				Vector3f newNormal = new Vector3f();
				newNormal.cross( r12, r13 );
				// The cross product's length is twice the triangle's area, so halving it gives the
				// area used as weight.
				float triArea = newNormal.length()/2.0f;

				// normalize!
				newNormal.normalize();

				// One NormalwithArea object is shared by all three vertices of the face; removing
				// it from one vertex's list leaves the others untouched.
				normA = new NormalwithArea(newNormal, triArea, coordinateIndices[i], i/3);

				// map the normal to each of the 3 vertices
				for (int j=0; j<3; j++)
				{
					normList = (ArrayList) normTable.get(coordinateIndices[i+j]);

					if (normList == null)
					{
						normList = new ArrayList();
					}

					normList.add(normA);

					normTable.put(coordinateIndices[i+j], normList);
				}
			}

			
			for (curIndex=0; curIndex < coordinates.length/3; curIndex++)
			{
				normList = (ArrayList) normTable.get(curIndex);
				if (normList != null)
				{
					// iterate through normals and average

					// Sort the polygons
					sortPolygons(normList, coordinateIndices, vertsPerFace);
					normList.removeAll(Collections.singleton(null));
					// Each pass takes the first remaining normal and folds in all others within
					// CREASE_ANGLE of it, then emits one normal. Normals beyond the crease stay in
					// the list and produce another output normal later.
					while (normList.size() > 0)
					{
						NormalwithArea firstNormal = (NormalwithArea) (normList.remove(0));
						NormalwithArea avg_normal = new NormalwithArea(firstNormal, firstNormal.area, firstNormal.coordinateIndex, firstNormal.faceIndex);

						// Calculate total area of connected polygons
						float totalArea = 0;
						for (NormalwithArea normalB : (ArrayList<NormalwithArea>) normList)
							if (avg_normal.angle(normalB) < CREASE_ANGLE) 
								totalArea += normalB.area;

						// Calculate weight of current normal
						weight = 1/(normList.size()*totalArea);


						ArrayList normsToRemove = new ArrayList();
						// iterate through all other normals and average
						for (NormalwithArea normalB : (ArrayList<NormalwithArea>) normList)
							if (avg_normal.angle(normalB) < CREASE_ANGLE) 
							{
								avg_normal.scaleAdd(weight*avg_normal.area,normalB,avg_normal);
								normsToRemove.add(normalB);
							}
						avg_normal.normalize();

						normList.removeAll(normsToRemove);
						normFloats.add( new Float(avg_normal.x) );
						normFloats.add( new Float(avg_normal.y) );
						normFloats.add( new Float(avg_normal.z) );

					}
				}
				else
				{
					normFloats.add( new Float( 0.f ) );
					normFloats.add( new Float( 0.f ) );
					normFloats.add( new Float( 1.f ) );
				}

			}

		}
		// Quad Array
		else if ( vertsPerFace == 4 ){

			Vector3f newNormal1;
			Vector3f newNormal2;
			float quadArea;


			for (int i=0; i < coordinateIndices.length; i+=4) {

				// Get the vectors of the quad
				r12.x = coordinates[coordinateIndices[i]*3]   - coordinates[coordinateIndices[i+1]*3];
				r12.y = coordinates[coordinateIndices[i]*3+1] - coordinates[coordinateIndices[i+1]*3+1];
				r12.z = coordinates[coordinateIndices[i]*3+2] - coordinates[coordinateIndices[i+1]*3+2];

				r14.x = coordinates[coordinateIndices[i]*3]   - coordinates[coordinateIndices[i+3]*3];
				r14.y = coordinates[coordinateIndices[i]*3+1] - coordinates[coordinateIndices[i+3]*3+1];
				r14.z = coordinates[coordinateIndices[i]*3+2] - coordinates[coordinateIndices[i+3]*3+2];

				r32.x = coordinates[coordinateIndices[i+2]*3]   - coordinates[coordinateIndices[i+1]*3];
				r32.y = coordinates[coordinateIndices[i+2]*3+1] - coordinates[coordinateIndices[i+1]*3+1];
				r32.z = coordinates[coordinateIndices[i+2]*3+2] - coordinates[coordinateIndices[i+1]*3+2];

				r34.x = coordinates[coordinateIndices[i+2]*3]   - coordinates[coordinateIndices[i+3]*3];
				r34.y = coordinates[coordinateIndices[i+2]*3+1] - coordinates[coordinateIndices[i+3]*3+1];
				r34.z = coordinates[coordinateIndices[i+2]*3+2] - coordinates[coordinateIndices[i+3]*3+2];



				// compute the normal, cross product
				newNormal1 = new Vector3f();
				newNormal2 = new Vector3f();

				newNormal1.cross( r12, r14 );
				newNormal2.cross( r34, r32 );
				// The quad is treated as two triangles on the diagonal 2-4. The area is half the
				// sum of both cross-product lengths, and the normal is their mean.
				quadArea = .5f*(newNormal1.length() + newNormal2.length());

				newNormal1.add( newNormal2 );
				newNormal1.scale(.5f);
				// normalize
				newNormal1.normalize();

				normA= new NormalwithArea(newNormal1, quadArea, coordinateIndices[i], i/4);

				// map the normal to each of the 4 vertices
				for (int j=0; j<4; j++)
				{
					normList = (ArrayList) normTable.get(coordinateIndices[i+j]);

					if (normList == null)
					{
						normList = new ArrayList();
					}

					normList.add(normA);

					normTable.put(coordinateIndices[i+j], normList);
				}
			}

			for (int i=0; i < coordinates.length/3; i++)
			{

				curIndex = i;
				normList = (ArrayList) normTable.get(curIndex);
				if (normList != null)
				{
					// iterate through normals and average
					while (normList.size() > 0)
					{
						NormalwithArea firstNormal = (NormalwithArea) (normList.remove(0));
						NormalwithArea avg_normal = new NormalwithArea(firstNormal, firstNormal.area, firstNormal.coordinateIndex, firstNormal.faceIndex);

						// Calculate total area of connected polygons
						float totalArea = 0;
						for (NormalwithArea normalB : (ArrayList<NormalwithArea>) normList)
							if (avg_normal.angle(normalB) < CREASE_ANGLE) 
								totalArea += normalB.area;

						// Calculate weight of current normal
						weight = 1/(normList.size()*totalArea);


						ArrayList normsToRemove = new ArrayList();
						// iterate through all other normals and average
						for (NormalwithArea normalB : (ArrayList<NormalwithArea>) normList)
							if (avg_normal.angle(normalB) < CREASE_ANGLE) 
							{
								avg_normal.scaleAdd(weight*avg_normal.area,normalB,avg_normal);
								normsToRemove.add(normalB);
							}
						avg_normal.normalize();

						normList.removeAll(normsToRemove);
						normFloats.add( new Float(avg_normal.x) );
						normFloats.add( new Float(avg_normal.y) );
						normFloats.add( new Float(avg_normal.z) );

					}
				}
				else
				{
					normFloats.add( new Float( 0.f ) );
					normFloats.add( new Float( 0.f ) );
					normFloats.add( new Float( 1.f ) );
				}

			}
		}
		// Point Array
		else if ( vertsPerFace == 1 ){
			System.out.println( "Called generateIndexedNormals() with point array type." );
		}
		else {
			System.out.println( "Called generateIndexedNormals() with wrong argument type." );
		}


		//----------------------------------------
		// Copy the arrayList into an array for return
		float[] newNormals = new float[ normFloats.size() ];
		for ( int floatIdx=0; floatIdx<normFloats.size(); floatIdx++ )
			newNormals[floatIdx]=(float) normFloats.get(floatIdx );
		
		return newNormals;
		
	}

	/**
		@param normals ArrayList containing the list of normals for a given vertex
		@param coordinateIndices all the coordinate indices
		@param vertsPerFace number of vertices per face for the current array

		Orders the normals around a vertex so that the faces sharing an edge
		are adjacent in the list. A null entry is inserted where the fan of
		faces around the vertex is open.
	*/
	private static void sortPolygons(ArrayList<NormalwithArea> normals, int[] coordinateIndices, int vertsPerFace)
	{
		// Adjacency map
		Map<Integer, ArrayList> edgeMap = new HashMap<Integer, ArrayList>();
		
		// Go through all normals to find connected
		for (NormalwithArea norm: normals)
		{
			int offset;
			int faceIndex =norm.faceIndex;

			for ( offset = faceIndex*vertsPerFace;  offset<(faceIndex+1)*vertsPerFace; offset++ ){
				if ( (coordinateIndices[offset]==norm.coordinateIndex) || (coordinateIndices[faceIndex*vertsPerFace+(offset+1)%vertsPerFace]==norm.coordinateIndex ) ){
					
					int otherIndex;
					otherIndex = ( coordinateIndices[offset]==norm.coordinateIndex)? coordinateIndices[faceIndex*vertsPerFace+(offset+1)%vertsPerFace]:coordinateIndices[offset];
					Integer thisEdge = new Integer( otherIndex );

					if(edgeMap.containsKey(thisEdge))
						edgeMap.get(thisEdge).add(norm);
					else{
						ArrayList<NormalwithArea> edgeNormList = new ArrayList<NormalwithArea>();
						edgeNormList.add(norm);
						edgeMap.put(thisEdge, edgeNormList);
					}
				}
			}
		}
		// Starts the chain from an arbitrary edge group and repeats passes until every group is
		// joined. A pass that joins no group ends the loop, and normals left out are appended.
		ArrayList<NormalwithArea>[] normLists = (ArrayList<NormalwithArea>[]) edgeMap.values().toArray(new ArrayList[0]);
		ArrayList<NormalwithArea> sortedNorms = normLists[0];
		normLists[0] = null;
		int numConnected = 1;
		while (numConnected < normLists.length)
		{
			int connectedBefore = numConnected;
			for( int queryList = 0; queryList < normLists.length; queryList++)
			{
				if (normLists[queryList] == null)
					continue;
				int lastIdx = sortedNorms.size()-1;
				if (normLists[queryList].get(0) == sortedNorms.get(0))
				{
					if (normLists[queryList].size() > 1)
						sortedNorms.add(0, normLists[queryList].get(1));
					else
						sortedNorms.add(0, null);
				}else if (normLists[queryList].size() > 1 && normLists[queryList].get(1) == sortedNorms.get(0))
				{
					if (normLists[queryList].size() > 1)
						sortedNorms.add(0, normLists[queryList].get(0));
					else
						sortedNorms.add(0, null);
				}else if (normLists[queryList].get(0) == sortedNorms.get(lastIdx))
				{
					if (normLists[queryList].size() > 1)
						sortedNorms.add(normLists[queryList].get(1));
					else
						sortedNorms.add(null);
				}else if (normLists[queryList].size() > 1 && normLists[queryList].get(1) == sortedNorms.get(lastIdx))
				{
					if (normLists[queryList].size() > 1)
						sortedNorms.add(normLists[queryList].get(0));
					else
						sortedNorms.add(null);
				}
				// the list was extended by this edge
				if ( sortedNorms.size()-lastIdx > 1)
				{
					lastIdx = sortedNorms.size()-1;
					numConnected++;
					// When the last group is joined and it does not close the chain end to end,
					// the fan is open, so a null marks the gap.
					if (numConnected == normLists.length
						&& !(sortedNorms.get(0) == normLists[queryList].get(0) && normLists[queryList].size() > 1 &&
						sortedNorms.get(lastIdx) == normLists[queryList].get(1))
						&& !(sortedNorms.get(lastIdx) == normLists[queryList].get(0) && normLists[queryList].size() > 1 &&
						sortedNorms.get(0) == normLists[queryList].get(1)))
							sortedNorms.add(null);
					normLists[queryList] = null;
				}
			}
			if (numConnected == connectedBefore)
				break;
		}

		for (NormalwithArea norm : normals)
			if (!sortedNorms.contains(norm))
				sortedNorms.add(norm);
		// Copy the sorted normals into the previous list
		normals.clear();
		normals.addAll(sortedNorms);
	}
	
	
	/**
	   generates one area-weighted normal value per vertex and sets the normal
	   indices equal to the coordinate indices.

	   PRECONDITION any unused vertices have been removed from the original array.

	*/
	public static IndexedGeometryArray generateOneToOneIndexedNormals( IndexedGeometryArray geom ){
	
		Vector3f r12 = new Vector3f();
		Vector3f r23 = new Vector3f();
		Vector3f r13 = new Vector3f();
		Vector3f r14 = new Vector3f(); // w/ Quad
		Vector3f r32 = new Vector3f(); // w/ Quad
		Vector3f r34 = new Vector3f(); // w/ Quad

		IndexedTriangleArray itri_array = null;
		IndexedQuadArray iquad_array = null;
		IndexedGeometryArray igeom_return = null;

		try
		{
			class NormalwithArea
			{
				float area;
				Vector3f normal;

				NormalwithArea(Vector3f normal, float area)
				{
					this.normal = normal;
					this.area = area;
				}
			}

			// Triangle Array
			if ( geom instanceof IndexedTriangleArray ){
				
				itri_array = (IndexedTriangleArray) geom;
				Point3d[] coordinates   = new Point3d[ itri_array.getVertexCount() ];
				int[] coordinateIndices = new int[ itri_array.getIndexCount() ];
				Vector3f[] normals      = new Vector3f[ itri_array.getVertexCount() ];
				IntHashtable normTable = new IntHashtable();

				// Get the coordinateIndices
				itri_array.getCoordinateIndices( 0, coordinateIndices );

				// Get the coordinates
				coordinates = new javax.vecmath.Point3d[ itri_array.getVertexCount() ];
				for ( int j=0; j<itri_array.getVertexCount(); j++){
					coordinates[j] = new Point3d();
				}
				// Coordinates are read with the general getter, which handles by-reference and
				// buffer-backed formats.
				universalGetCoordinates(coordinates, itri_array );

				ArrayList normList;
				for (int i=0; i < itri_array.getIndexCount(); i+=3) {
		
					// Get the vectors of the triangle
					r12.x = (float)(coordinates[coordinateIndices[i]].x- coordinates[coordinateIndices[i+1]].x);
					r12.y = (float)(coordinates[coordinateIndices[i]].y- coordinates[coordinateIndices[i+1]].y);
					r12.z = (float)(coordinates[coordinateIndices[i]].z- coordinates[coordinateIndices[i+1]].z);
					
					r13.x = (float)(coordinates[coordinateIndices[i]].x- coordinates[coordinateIndices[i+2]].x);
					r13.y = (float)(coordinates[coordinateIndices[i]].y- coordinates[coordinateIndices[i+2]].y);
					r13.z = (float)(coordinates[coordinateIndices[i]].z- coordinates[coordinateIndices[i+2]].z);

					// compute the normal, cross product
					Vector3f newNormal = new Vector3f();
					newNormal.cross( r12, r13 );
					// get the area of a triangle
					float triArea = newNormal.length()/2.0f;

					// normalize!
					newNormal.normalize();

					NormalwithArea normA = new NormalwithArea(newNormal, triArea);

					// map the normal to each of the 3 vertices
					for (int j=0; j<3; j++)
					{
						normList = (ArrayList) normTable.get(coordinateIndices[i+j]);

						if (normList == null)
						{
							normList = new ArrayList();
						}

						normList.add(normA);

						normTable.put(coordinateIndices[i+j], normList);
					}
				}

				for (int curIndex=0; curIndex < coordinates.length; curIndex++)
				{

					normList = (ArrayList) normTable.get(curIndex);
					if (normList != null)
					{
						Vector3f avg_normal;

						// Calculate total area of polygons
						float totalArea = 0;
						for (int j = 0; j < normList.size(); j++)
						{
							NormalwithArea normalB = (NormalwithArea) normList.get(j);
							totalArea += normalB.area;
						}

						// Calculate weight including current normal
						float weight = 1/(normList.size()*totalArea);

						// iterate through all other normals in turn
						avg_normal = new Vector3f(0,0,0);
						for (int j = 0; j < normList.size(); j++)
						{
							NormalwithArea normalA = (NormalwithArea) normList.get(j);
							avg_normal.scaleAdd(weight*normalA.area,normalA.normal,avg_normal);
						}
						avg_normal.normalize();

						normals[curIndex] = avg_normal;
					}
					else
					{
						normals[curIndex] = new Vector3f(0,0,1);
					}
				}
				itri_array.setNormals(0, normals);
				itri_array.setNormalIndices(0, coordinateIndices);
				igeom_return = itri_array;
					
			}
			// Quad Array
			else if ( geom instanceof IndexedQuadArray ){

				iquad_array = (IndexedQuadArray) geom;

				Point3d[] coordinates = new Point3d[ iquad_array.getVertexCount() ];
				int[] coordinateIndices = new int[ iquad_array.getIndexCount() ];
				Vector3f[] normals = new Vector3f[ iquad_array.getVertexCount() ];
				IntHashtable normTable = new IntHashtable();
				ArrayList normList;
				float totalArea;
				float weight;

				iquad_array.getCoordinateIndices( 0, coordinateIndices );
				coordinates = new javax.vecmath.Point3d[ iquad_array.getVertexCount() ];
				for ( int j=0; j<iquad_array.getVertexCount(); j++) coordinates[j] = new Point3d();
				universalGetCoordinates(coordinates, iquad_array );

				Vector3f newNormal1, newNormal2;

				float quadArea;
				for (int i=0; i < iquad_array.getIndexCount(); i+=4) {

					// Get the vectors of the quad
					r12.x = (float)(coordinates[coordinateIndices[i]].x- coordinates[coordinateIndices[i+1]].x);
					r12.y = (float)(coordinates[coordinateIndices[i]].y- coordinates[coordinateIndices[i+1]].y);
					r12.z = (float)(coordinates[coordinateIndices[i]].z- coordinates[coordinateIndices[i+1]].z);

					r14.x = (float)(coordinates[coordinateIndices[i]].x- coordinates[coordinateIndices[i+3]].x);
					r14.y = (float)(coordinates[coordinateIndices[i]].y- coordinates[coordinateIndices[i+3]].y);
					r14.z = (float)(coordinates[coordinateIndices[i]].z- coordinates[coordinateIndices[i+3]].z);

					r32.x = (float)(coordinates[coordinateIndices[i+2]].x- coordinates[coordinateIndices[i+1]].x);
					r32.y = (float)(coordinates[coordinateIndices[i+2]].y- coordinates[coordinateIndices[i+1]].y);
					r32.z = (float)(coordinates[coordinateIndices[i+2]].z- coordinates[coordinateIndices[i+1]].z);

					r34.x = (float)(coordinates[coordinateIndices[i+2]].x- coordinates[coordinateIndices[i+3]].x);
					r34.y = (float)(coordinates[coordinateIndices[i+2]].y- coordinates[coordinateIndices[i+3]].y);
					r34.z = (float)(coordinates[coordinateIndices[i+2]].z- coordinates[coordinateIndices[i+3]].z);

					// compute the normal, cross product for the two triangles
					newNormal1 = new Vector3f();
					newNormal2 = new Vector3f();

					newNormal1.cross( r12, r14 );
					newNormal2.cross( r34, r32 );
					quadArea = .5f*(newNormal1.length() + newNormal2.length());

					newNormal1.add( newNormal2 );
					newNormal1.scale(.5f);
					// normalize
					newNormal1.normalize();

					NormalwithArea normA = new NormalwithArea(newNormal1, quadArea);

					// map the normal to each of the 4 vertices
					for (int j=0; j<4; j++)
					{
						normList = (ArrayList) normTable.get(coordinateIndices[i+j]);

						if (normList == null)
						{
							normList = new ArrayList();
						}

						normList.add(normA);

						normTable.put(coordinateIndices[i+j], normList);
					}
				}

				for (int curIndex=0; curIndex < coordinates.length; curIndex++)
				{
					normList = (ArrayList) normTable.get(curIndex);
					if (normList != null)
					{
						Vector3f avg_normal;

						// Calculate total area of polygons
						totalArea = 0;
						for (int j = 0; j < normList.size(); j++)
						{
							NormalwithArea normalB = (NormalwithArea) normList.get(j);
							totalArea += normalB.area;
						}

						// Calculate weight including current normal
						weight = 1/(normList.size()*totalArea);

						// iterate through all other normals in turn
						avg_normal = new Vector3f(0,0,0);
						for (int j = 0; j < normList.size(); j++)
						{
							NormalwithArea normalA = (NormalwithArea) normList.get(j);
							avg_normal.scaleAdd(weight*normalA.area,normalA.normal,avg_normal);
						}
						avg_normal.normalize();

						normals[curIndex] = avg_normal;
					}
					else
					{
						normals[curIndex] = new Vector3f(0,0,1);
					}
				}
				iquad_array.setNormals(0, normals);
				iquad_array.setNormalIndices(0, coordinateIndices);
				igeom_return = iquad_array;
			}
			// Point Array
			else if ( geom instanceof IndexedPointArray ){
				System.out.println( "Called generateIndexedNormals() with point array type." );
			}
			else {
				System.out.println( "Called generateIndexedNormals() with wrong argument type." );
			}
		}
		catch (Exception e)
		{ e.printStackTrace(); }
		return igeom_return;
		
	}
	/**
	   generates area-weighted normals for an indexed triangle array, one per
	   group of indices that refer to the same coordinate.
	*/
	public static IndexedGeometryArray generateOneToOneIndexedNormalsOld( IndexedGeometryArray geom ){
	

		Vector3f r12 = new Vector3f();
		Vector3f r23 = new Vector3f();
		Vector3f r13 = new Vector3f();

		IndexedTriangleArray itri_array = null;

		// Triangle Array
		if ( geom instanceof IndexedTriangleArray ){
			
			itri_array = (IndexedTriangleArray) geom;

			Point3d[] coordinates = new Point3d[ itri_array.getVertexCount() ];

			int[] coordinateIndices = new int[ itri_array.getIndexCount() ];
			Vector3f[] normals = new Vector3f[ itri_array.getIndexCount() ];
			int[] normalIndices = new int[ itri_array.getIndexCount() ];
			float[] triangleAreas = new float[ itri_array.getIndexCount() ];

			itri_array.getCoordinateIndices( 0, coordinateIndices );

			for ( int i=0; i<itri_array.getVertexCount(); i++){
				coordinates[i] = new Point3d();
				itri_array.getCoordinate(i, coordinates[i]);
			}

			for ( int i=0; i<itri_array.getIndexCount(); i++ ){
				normalIndices[i] = i;
			}

			for (int i=0; i < itri_array.getIndexCount(); i+=3) {
	
				// Get the vectors of the triangle
				r12.x = (float)(coordinates[coordinateIndices[i]].x- coordinates[coordinateIndices[i+1]].x);
				r12.y = (float)(coordinates[coordinateIndices[i]].y- coordinates[coordinateIndices[i+1]].y);
				r12.z = (float)(coordinates[coordinateIndices[i]].z- coordinates[coordinateIndices[i+1]].z);
				
				r13.x = (float)(coordinates[coordinateIndices[i]].x- coordinates[coordinateIndices[i+2]].x);
				r13.y = (float)(coordinates[coordinateIndices[i]].y- coordinates[coordinateIndices[i+2]].y);
				r13.z = (float)(coordinates[coordinateIndices[i]].z- coordinates[coordinateIndices[i+2]].z);

				r23.x = (float)(coordinates[coordinateIndices[i+1]].x - coordinates[coordinateIndices[i+2]].x);
				r23.y = (float)(coordinates[coordinateIndices[i+1]].y- coordinates[coordinateIndices[i+2]].y);
				r23.z = (float)(coordinates[coordinateIndices[i+1]].z- coordinates[coordinateIndices[i+2]].z);

				// Create an empty normal, cross product
				// and normalize
				normals[i] = new Vector3f();
				normals[i].cross( r12, r13 );
				triangleAreas[i] = normals[i].length()/2.f;
				normals[i].normalize();

				normals[i+1] = new Vector3f();
				normals[i+1].set( normals[i] );
				normals[i+2] = new Vector3f();
				normals[i+2].set( normals[i] );
				triangleAreas[i+1] = triangleAreas[i];
				triangleAreas[i+2] = triangleAreas[i];
			}

			// Vector of vector3f
			Vector finalNormals = new Vector();

			int cur_index = 0;
			// list of checked normals
			boolean[] checked_indexes = new boolean[ itri_array.getIndexCount() ];
			int[] indexlist = new int[ itri_array.getIndexCount() ];

			for ( int i=0; i<itri_array.getIndexCount(); i++ ){
				indexlist[i] = i;
				checked_indexes[i] = false;
			}

			Vector3f avg_normal;
			int num_indices = indexlist.length;

			while ( num_indices>0 ){
				
				// get the first normal which hasn't been checked yet.
				int i=0;
				while (checked_indexes[i]) i++;

				Vector normal_list0 = new Vector();

				// For this vertex, list all the normals around this vertex
				for (int j=i; j<itri_array.getIndexCount(); j++){
					if (coordinateIndices[j] == coordinateIndices[i]){
						normal_list0.addElement(new Integer(j));
					}
				}
				
				// Create an empty normal
				avg_normal = new Vector3f();

				//Set the first normal
				checked_indexes[i] = true;
				indexlist[i]=cur_index;
				num_indices--;

				// Calculate total area of polygons
				float totalArea=0;
				for ( int j=0; j<normal_list0.size(); j++ ){
					int offset = ((Integer) normal_list0.elementAt(j)).intValue();
					totalArea+=triangleAreas[offset];
				}
				// Calculate weight including current normal
				float weight = 1/(normal_list0.size()*totalArea);
				
				//iterate through all the normals around this vertex and average
				for (int j=0; j<normal_list0.size(); j++)
				{
					int offset = ((Integer) normal_list0.elementAt(j)).intValue();
					avg_normal.scaleAdd(weight*triangleAreas[offset],normals[offset],avg_normal);
					indexlist[offset]=cur_index;
					checked_indexes[offset]=true;
					num_indices--;
				}
				avg_normal.normalize();

				// add it to the vector of normals
				finalNormals.addElement(avg_normal);
				cur_index++;


				// Calculate number of indices remaining
				num_indices=0;
				for ( int j=0; j < checked_indexes.length; j++){
					if (checked_indexes[j] == false ) num_indices++;
				}	
			}


			Vector3f[] compVertices = new Vector3f[finalNormals.size()];
			for (int i=0; i<compVertices.length; i++)
				compVertices[i] = (Vector3f) finalNormals.elementAt(i);

			for (int i=0; i < indexlist.length; i++)
				if (indexlist[i]>compVertices.length)
				{ System.out.println("indexlist " + "Incorrect normal index " +
									 indexlist[i]+ " greater than number of vertices " +
									 compVertices.length); System.exit(0);}

			if (indexlist.length != itri_array.getIndexCount())
			{ System.out.println("Incorrect number of indices!");System.exit(0);}

			if (compVertices.length > itri_array.getVertexCount())
			{
				System.out.println("Creating a new IndexedTriangleArray with "+
								   compVertices.length+" vertices.");
				// Format 3 is passed as a literal. A new array is created when more normals exist
				// than the old vertex count allows.
				itri_array = new IndexedTriangleArray(compVertices.length,3,indexlist.length);
				itri_array.setCoordinates(0, coordinates);
				itri_array.setCoordinateIndices(0, coordinateIndices);
				
				itri_array.setNormals(0, compVertices);
				itri_array.setNormalIndices(0, indexlist);
			}
			else
			{
				itri_array.setNormals(0, compVertices);
				itri_array.setNormalIndices(0, indexlist);
			}
		}

		// Point Array
		else if ( geom instanceof IndexedPointArray ){
			System.out.println( "Called generateIndexedNormals() with point array type." );
		}
		else {
			System.out.println( "Called generateIndexedNormals() with wrong argument type." );
		}

		return itri_array;
	}


	/**
	   creates an indexed geometry array of the given type, with standard
	   permissions set.
	*/
	public static IndexedGeometryArray createIndexedGeometryArray( int arrayType,
									int num_vertices, int num_indices, int geometryFlags ){

		IndexedGeometryArray igeom = null;

		//---------------------------------------------------------------
		//
		// determine the number of texture coordinate sets and vertex
		// attribute sets: either none or a single one.
		//
		boolean hasVertexAttributes = (geometryFlags & GeometryArray.VERTEX_ATTRIBUTES) == 
										GeometryArray.VERTEX_ATTRIBUTES;
		
		boolean hasTexture_2 = (geometryFlags & GeometryArray.TEXTURE_COORDINATE_2) == 
			GeometryArray.TEXTURE_COORDINATE_2;


		int texCoordSetCount = 0;
		int[] texCoordSetMap = { 0 };

		if ( hasTexture_2 )texCoordSetCount =1;

		int vertexAttrCount = 0;
		int[] vertexAttrSizes = { 0 };
		if ( hasVertexAttributes ){
			vertexAttrCount = 1;
			vertexAttrSizes = new int[]{ 3 };
		}
		switch ( arrayType ) {
		// texCoordSetMap { 0 } maps texture unit 0 to coordinate set 0.
		case Java3DGeometryUtils.TRIANGLE_ARRAY:
			IndexedTriangleArray itris = new IndexedTriangleArray( num_vertices, 
																   geometryFlags,
																   texCoordSetCount,
																   texCoordSetMap,
																   vertexAttrCount,
																   vertexAttrSizes,
																   num_indices );
			igeom = itris;
			break;
		case Java3DGeometryUtils.POINT_ARRAY:
			IndexedPointArray ipoints = new IndexedPointArray( num_vertices,
															   geometryFlags,
															   num_indices );
			igeom = ipoints;
			break;
		case Java3DGeometryUtils.LINE_ARRAY:
			IndexedLineArray ilines = new IndexedLineArray( num_vertices,
															geometryFlags,
															num_indices );
			igeom = ilines;
			break;
				
		case Java3DGeometryUtils.QUAD_ARRAY:
			IndexedQuadArray iquads = new IndexedQuadArray( num_vertices,
															geometryFlags,
															num_indices );
			igeom = iquads;
			break;
		default:
			System.out.println( "Error in createIndexedGeometryArray()" );
			break;
		}

		//---------------------------------------------------------------	
		// set default permissions for function reading and writing on geometry data
		//
		Java3DUtils.setStandardPermissions( igeom );

		return igeom;
	}


	/**
	   creates a non-indexed geometry array of the given type, with standard
	   permissions set.
	*/
	public static GeometryArray createGeometryArray( int arrayType,
										  int num_vertices, int geometryFlags ){

		GeometryArray geom = null;

		switch ( arrayType ) {
		case Java3DGeometryUtils.TRIANGLE_ARRAY:
			TriangleArray tris = new TriangleArray(num_vertices, geometryFlags);
			geom = tris;
			break;
		case Java3DGeometryUtils.POINT_ARRAY:
			PointArray points = new PointArray( num_vertices, geometryFlags );
			geom = points;
			break;
		case Java3DGeometryUtils.LINE_ARRAY:
			LineArray lines = new LineArray( num_vertices, geometryFlags );
			geom = lines;
			break;
		case Java3DGeometryUtils.QUAD_ARRAY:
			QuadArray quads = new QuadArray( num_vertices, geometryFlags );
			geom = quads;
			break;
		default:
			System.out.println( "Error in createGeometryArray()" );
			break;
		}

		//---------------------------------------------------------------
		// set default permissions for function reading and writing on geometry data
		//
		Java3DUtils.setStandardPermissions( geom );

		return geom;
	}
}
