/*
 * Serializes one Java 3D geometry object into an ASCII DXF stream: fixed HEADER, TABLES and BLOCKS
 * sections, then an ENTITIES section with one POINT, LINE or 3DFACE per primitive. Vertex
 * positions are first gathered into Point3f arrays, optionally multiplied by the supplied
 * transform, then written either in vertex order or through the coordinate index array for indexed
 * geometry. Each entity ends with a "0" group code line, so entities chain into one another and
 * the closing text completes the section.
 */
package loaders.dxf;

import java.io.IOException;
import java.io.OutputStream;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;

/**
 * Holds only static text and one static writer, so nothing is kept between calls.
 */
public class DXFFile {
	// Headers and static strings to write to file.

	// Header section of the file.
	private static String STANDARD_DXF_HEADER_SEC = 
		"999\nDXF created from ShaRP\n" +
		"0\nSECTION\n" +
		"2\nHEADER\n" +
		"9\n$ACADVER\n1\nAC1009\n" +
		"9\n$INSBASE\n10\n0.0\n20\n0.0\n30\n0.0\n" +
		"9\n$EXTMIN\n10\n0.0\n20\n0.0\n" + 
		"9\n$EXTMAX\n10\n1000.0\n20\n1000.0\n" +
		"0\nENDSEC\n";

	// Tables section: line type, layer and style tables.
	private static String STANDARD_DXF_TABLES_SEC = 
		"0\nSECTION\n" +
		"2\nTABLES\n" +
		"0\nTABLE\n" +
		"2\nLTYPE\n" +
		"70\n1\n" +
		"0\nLTYPE\n" +
		"2\nCONTINUOUS\n" +
		"70\n64\n" +
		"3\nSolid line\n" +
		"72\n65\n" +
		"73\n0\n" +
		"40\n0.000000\n" +
		"0\nENDTAB\n" +
		"0\nTABLE\n" +
		"2\nLAYER\n" +
		"70\n6\n" +
		"0\nLAYER\n" +
		"2\n1\n" +
		"70\n64\n" +
		"62\n7\n" +
		"6\nCONTINUOUS\n" +
		"0\nENDTAB\n" +
		"0\nTABLE\n" +
		"2\nSTYLE\n" +
		"70\n0\n" +
		"0\nENDTAB\n" +
		"0\nENDSEC\n";

	// Blocks section is currently empty.
	private static String STANDARD_DXF_BLOCKS_SEC = 
		"0\nSECTION\n2\nBLOCKS\n0\nENDSEC\n";

	// Text written before and after the entities, starting and
	// ending the geometry section.
	private static String STANDARD_DXF_GEOMETRY_SEC_START =
		"0\nSECTION\n2\nENTITIES\n0\n";
	/**
	 * Starts with ENDSEC and not with 0 because the start text and every entity already end with a
	 * 0 group code line; the pairs 0/ENDSEC and 0/EOF then close the file.
	 */
	private static String STANDARD_DXF_GEOMETRY_SEC_END =
		"ENDSEC\n0\nEOF\n";

	/**
	 * Write the given geometry as a complete DXF file
	 * to the given OutputStream.
	 * 
	 * @param geom
	 * 	Geometry object representing the geometry data
	 * 	associated with the nodeObject.
	 * @param shapeIndex
	 * 	The index of the node object in a list.
	 * 	Not written; every entity is put on layer 0 with group code 8.
	 * @param totalXForm
	 * 	The full transform for the node object.
	 * @param transformed
	 * 	If true then we should transform the data with the transform.
	 * @param fos
	 * 	The output stream to which we should write the specific data 
	 * 	from the Geometry object.
	 */
	public static void saveGeometry(Geometry geom, 
			int shapeIndex, 
			Transform3D totalXForm, 
			boolean transformed, 
			OutputStream fos) throws IOException{
		// Layer name group code written after each entity name.
		int layerGroupCode = 8;
		boolean debug=false;
		boolean hasNormals = false;
		boolean hasColor3 = false;
		boolean hasTexture2 = false;
		// Stay null for geometry that is not a GeometryArray, in which case neither branch below
		// writes anything.
		Point3f[] coordinates = null;
		Vector3f[] normals = null;
		GeometryArray geomArray=null;
		//Take a copy of the shape vertices 
		//as they may have to be transformed.
		if(geom instanceof GeometryArray){
			geomArray = (GeometryArray) geom;
			// Each test masks the vertex format with one constant and compares the result with
			// that constant, so a flag is true only when that bit is present.
			if ((geomArray.getVertexFormat() & GeometryArray.NORMALS) == GeometryArray.NORMALS) 
				hasNormals = true;
			if ((geomArray.getVertexFormat() & GeometryArray.COLOR_3) == GeometryArray.COLOR_3) 
				hasColor3 = true;
			if ((geomArray.getVertexFormat() & GeometryArray.TEXTURE_COORDINATE_2) == GeometryArray.TEXTURE_COORDINATE_2) 
				hasTexture2 = true;

			// The array is allocated here with one Point3f per vertex for universalGetCoordinates
			// to fill; normals get a parallel array only when the format has them.
			coordinates = new Point3f[geomArray.getVertexCount()];
			for (int j = 0; j < geomArray.getVertexCount(); j++) {
				coordinates[j]= new Point3f();
			}
			if (hasNormals) {
				normals = new Vector3f[geomArray.getVertexCount()];
				for (int j = 0; j < geomArray.getVertexCount(); j++) {
					normals[j] = new Vector3f();
				}
			}
			Java3DGeometryUtils.universalGetCoordinates(coordinates,normals,(GeometryArray)geom);
		}
		// Indexed arrays are also GeometryArray instances, so the exclusion here sends them to the
		// indexed branch below.
		if(geom instanceof GeometryArray && !(geom instanceof IndexedGeometryArray)) {
			fos.write((new String(STANDARD_DXF_HEADER_SEC)).getBytes());
			fos.write((new String(STANDARD_DXF_TABLES_SEC)).getBytes());
			fos.write((new String(STANDARD_DXF_BLOCKS_SEC)).getBytes());
			// A GeometryArray of any type other than the four handled below, such as a strip
			// array, still gets all headers and an empty ENTITIES section.
			fos.write((new String(STANDARD_DXF_GEOMETRY_SEC_START)).getBytes());
			// Applied in place to the gathered points; when transformed is false totalXForm is
			// never read, so it may then be null.
			if(transformed){
				for (int j = 0; j < geomArray.getVertexCount(); j++) {
					totalXForm.transform(coordinates[j]);
					if(hasNormals && geom.getCapability(GeometryArray.ALLOW_NORMAL_READ)) totalXForm.transform(normals[j]);
				}
			}
			if(geom instanceof PointArray){
				for( int j=0; j<geomArray.getVertexCount(); j++){
					if(debug) System.out.println("POINT\n"+layerGroupCode+"\n0\n10\n"+coordinates[j].x+"\n20\n"+
							coordinates[j].y+"\n30\n"+coordinates[j].z+"\n0\n");
					// Layout per point: POINT, group 8 with layer name 0, group codes 10, 20 and
					// 30 for x, y and z, then a closing 0 that introduces the next entity name.
					// Floats go through string concatenation, so 1.5f becomes 1.5 and very large
					// or very small values use E notation.
					fos.write((new String(
							"POINT\n"+layerGroupCode+"\n0\n"+
							"10\n"+coordinates[j].x+"\n20\n"+
							coordinates[j].y+"\n30\n"+coordinates[j].z+"\n0\n")).getBytes());
				}
			}else if(geom instanceof LineArray){
				// Consecutive vertex pairs form one LINE each, 0-1, 2-3 and so on; reading j+1
				// relies on the vertex count being even.
				for( int j=0; j<geomArray.getVertexCount(); j+=2){
					fos.write((new String("LINE\n"+layerGroupCode+"\n0\n")).getBytes());
					fos.write((new String(
							"10\n"+coordinates[j].x+"\n20\n"+ 
							coordinates[j].y+"\n30\n"+ 
							coordinates[j].z+"\n")).getBytes());
					fos.write((new String(
							"11\n"+coordinates[j+1].x+"\n21\n"+
							coordinates[j+1].y+"\n31\n"+
							coordinates[j+1].z+"\n0\n")).getBytes());
				}
			}else if(geom instanceof TriangleArray){
				// Vertices are taken in threes, one 3DFACE each, with corners under codes 10, 11
				// and 12.
				for( int j=0; j<geomArray.getVertexCount(); j+=3){
					fos.write((new String("3DFACE\n"+layerGroupCode+"\n0\n")).getBytes());
					fos.write((new String(
							"10\n"+coordinates[j].x+"\n20\n"+
							coordinates[j].y+"\n30\n"+
							coordinates[j].z+"\n")).getBytes());
					fos.write((new String(
							"11\n"+coordinates[j+1].x+"\n21\n"+
							coordinates[j+1].y+"\n31\n"+
							coordinates[j+1].z+"\n")).getBytes());
					fos.write((new String(
							"12\n"+coordinates[j+2].x+"\n22\n"+
							coordinates[j+2].y+"\n32\n"+
							coordinates[j+2].z+"\n")).getBytes());
					// A 3DFACE always carries four corners, so a triangle repeats its third vertex
					// as the fourth under code 13.
					fos.write((new String(
							"13\n"+coordinates[j+2].x+"\n23\n"+
							coordinates[j+2].y+"\n33\n"+
							coordinates[j+2].z+"\n0\n")).getBytes());
				}
			}else if(geom instanceof QuadArray){
				// Quads step j by 4 and use four distinct vertices per face.
				for( int j=0; j<geomArray.getVertexCount(); j+=4){
					fos.write((new String("3DFACE\n"+layerGroupCode+"\n0\n")).getBytes());
					fos.write((new String(
							"10\n"+coordinates[j].x+"\n20\n"+
							coordinates[j].y+"\n30\n"+
							coordinates[j].z+"\n")).getBytes());
					fos.write((new String(
							"11\n"+coordinates[j+1].x+"\n21\n"+
							coordinates[j+1].y+"\n31\n"+
							coordinates[j+1].z+"\n")).getBytes());
					fos.write((new String(
							"12\n"+coordinates[j+2].x+"\n22\n"+
							coordinates[j+2].y+"\n32\n"+
							coordinates[j+2].z+"\n")).getBytes());
					fos.write((new String(
							"13\n"+coordinates[j+3].x+"\n23\n"+
							coordinates[j+3].y+"\n33\n"+
							coordinates[j+3].z+"\n0\n")).getBytes());
				}
			}
			// Written even when no entity was produced, which keeps the file structure complete.
			fos.write((new String(STANDARD_DXF_GEOMETRY_SEC_END)).getBytes());
		}else if(geom instanceof IndexedGeometryArray){
			// For indexed geometry nothing at all, not even the header, is written unless the
			// count, coordinate and coordinate index read capabilities are all set.
			IndexedGeometryArray indexedGeom = (IndexedGeometryArray) geom;

			// If the counts cannot be read then
			// nothing happens.
			if(!indexedGeom.getCapability(IndexedGeometryArray.ALLOW_COUNT_READ)){ 
			}else{
				indexedGeom.getVertexCount();
				if(!indexedGeom.getCapability(IndexedGeometryArray.ALLOW_COORDINATE_READ) ||
						!indexedGeom.getCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ)){
					// the indices for coordinates can not be read or the
					// coordinates can not be read,
					// in which case nothing is written.
				}else{

					// getValidIndexCount gives how many index entries are in use; entities are
					// built from that many indices, not from the vertex count.
					int numIndices = indexedGeom.getValidIndexCount();

					int []coordIndices = new int[numIndices];
					// Indices are read from position 0, so coordIndices[k] names the vertex used
					// at the k-th index slot.
					indexedGeom.getCoordinateIndices(0,coordIndices);
					if(hasNormals){
						int []normalIndices = new int[numIndices];
						indexedGeom.getNormalIndices(0,normalIndices);
					}

					// Begins creating output file

					fos.write((new String(STANDARD_DXF_HEADER_SEC)).getBytes());
					fos.write((new String(STANDARD_DXF_TABLES_SEC)).getBytes());
					fos.write((new String(STANDARD_DXF_BLOCKS_SEC)).getBytes());
					fos.write((new String(STANDARD_DXF_GEOMETRY_SEC_START)).getBytes());
					if(transformed){
						// geomArray was set above because every IndexedGeometryArray is a
						// GeometryArray; all vertices are transformed, including any that no index
						// refers to.
						for (int j = 0; j < geomArray.getVertexCount(); j++) {
							totalXForm.transform(coordinates[j]);
							if(hasNormals && indexedGeom.getCapability(GeometryArray.ALLOW_NORMAL_READ)) totalXForm.transform(normals[j]);
						}
					}
					if(indexedGeom instanceof IndexedPointArray){
						for( int j=0; j<numIndices; j++){
							if(debug) System.out.println("POINT\n"+layerGroupCode+"\n0\n10\n"+coordinates[j].x+"\n20\n"+
									coordinates[j].y+"\n30\n"+coordinates[j].z+"\n0\n");
							// Each index slot becomes one POINT, so a vertex listed twice in the
							// index array is written twice.
							int index = coordIndices[j];
							fos.write((new String(
									"POINT\n"+layerGroupCode+"\n0\n"+
									"10\n"+coordinates[index].x+"\n20\n"+
									coordinates[index].y+"\n30\n"+coordinates[index].z+"\n0\n")).getBytes());
						}
					}else if(indexedGeom instanceof IndexedLineArray){
						for( int j=0; j<numIndices; j+=2){
							fos.write((new String("LINE\n"+layerGroupCode+"\n0\n")).getBytes());
							int index = coordIndices[j];
							fos.write((new String(
									"10\n"+coordinates[index].x+"\n20\n"+ 
									coordinates[index].y+"\n30\n"+ 
									coordinates[index].z+"\n")).getBytes());
							index = coordIndices[j+1];
							fos.write((new String(
									"11\n"+coordinates[index].x+"\n21\n"+
									coordinates[index].y+"\n31\n"+
									coordinates[index].z+"\n0\n")).getBytes());
						}
					}else if(indexedGeom instanceof IndexedTriangleArray){
						for( int j=0; j<numIndices; j+=3){
							fos.write((new String("3DFACE\n"+layerGroupCode+"\n0\n")).getBytes());
							int index = coordIndices[j];
							fos.write((new String(
									"10\n"+coordinates[index].x+"\n20\n"+ 
									coordinates[index].y+"\n30\n"+ 
									coordinates[index].z+"\n")).getBytes());
							index = coordIndices[j+1];
							fos.write((new String(
									"11\n"+coordinates[index].x+"\n21\n"+
									coordinates[index].y+"\n31\n"+
									coordinates[index].z+"\n")).getBytes());
							index = coordIndices[j+2];
							fos.write((new String(
									"12\n"+coordinates[index].x+"\n22\n"+ 
									coordinates[index].y+"\n32\n"+ 
									coordinates[index].z+"\n")).getBytes());
							// index still holds coordIndices[j+2], so the fourth corner repeats
							// the third vertex just as for non-indexed triangles.
							fos.write((new String(
									"13\n"+coordinates[index].x+"\n23\n"+
									coordinates[index].y+"\n33\n"+
									coordinates[index].z+"\n0\n")).getBytes());
						}
					}else if(indexedGeom instanceof IndexedQuadArray){
						// Each run of four indices gives one 3DFACE with four separate vertex
						// lookups.
						for( int j=0; j<numIndices; j+=4){
							fos.write((new String("3DFACE\n"+layerGroupCode+"\n0\n")).getBytes());
							int index = coordIndices[j];
							fos.write((new String(
									"10\n"+coordinates[index].x+"\n20\n"+ 
									coordinates[index].y+"\n30\n"+ 
									coordinates[index].z+"\n")).getBytes());
							index = coordIndices[j+1];
							fos.write((new String(
									"11\n"+coordinates[index].x+"\n21\n"+
									coordinates[index].y+"\n31\n"+
									coordinates[index].z+"\n")).getBytes());
							index = coordIndices[j+2];
							fos.write((new String(
									"12\n"+coordinates[index].x+"\n22\n"+
									coordinates[index].y+"\n32\n"+
									coordinates[index].z+"\n")).getBytes());
							index = coordIndices[j+3];
							fos.write((new String(
									"13\n"+coordinates[index].x+"\n23\n"+
									coordinates[index].y+"\n33\n"+
									coordinates[index].z+"\n0\n")).getBytes());
						}
					}
					// As in the non-indexed branch, the section end is written even when the
					// indexed type matched none of the entity cases.
					fos.write((new String(STANDARD_DXF_GEOMETRY_SEC_END)).getBytes());
				}
			}
		}
	}
}
