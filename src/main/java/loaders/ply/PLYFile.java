/*
 * Writes one Java 3D indexed triangle or quad array to a stream as ASCII PLY text. The output is a
 * header with the vertex count and x/y/z, plus normal and colour properties when present and
 * readable, then one line per vertex, then one line per face. Vertex data is filled by
 * Java3DGeometryUtils.universalGetCoordinates into arrays allocated here and is optionally
 * transformed in place by totalXForm. Face lines are written only for faces whose first three
 * coordinate indices differ, and a first pass counts those so the header matches. When a needed
 * read capability is missing, a message goes to standard output instead of that part of the text.
 * The static counters are reset to zero at the end.
 */
package loaders.ply;

import java.io.IOException;
import java.io.OutputStream;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;

public class PLYFile {
	
    /**
     * Added to every written coordinate index. saveGeometry raises it by the vertex count after
     * writing faces and then sets it back to zero before returning, so within that method indices
     * are offset by the value it held on entry.
     */
    public static int global_CoordinateIndex = 0;
    public static int global_NormalIndex = 0;

    /**
     * transformed decides whether totalXForm is applied to the vertex and normal objects allocated
     * below. All text is written with String.getBytes(), which uses the platform default charset.
     */
    public static void saveGeometry(Geometry geom, int shapeIndex, Transform3D totalXForm, boolean transformed, OutputStream fos) throws IOException {
        boolean debug = false;
        boolean hasNormals = false;
        boolean hasColor3 = false;
        Point3f[] coordinates = null;
        Vector3f[] normals = null;
        Color3f[] colors = null;
        GeometryArray geomArray = null;
        //default case retrieves geom info from GeometryArray
        if(geom instanceof GeometryArray){
            geomArray = (GeometryArray) geom;

            // The vertex format is a bit mask, so each optional attribute is detected by ANDing
            // with its flag.
            if ((geomArray.getVertexFormat() & GeometryArray.NORMALS) != 0) {
                hasNormals = true;
            }
            if ((geomArray.getVertexFormat() & GeometryArray.COLOR_3) != 0) {
                hasColor3 = true;
            }
            // One object is created per vertex so universalGetCoordinates has targets to fill.
            // normals and colors stay null when the format lacks them, and the later normals !=
            // null check relies on that.
            coordinates = new Point3f[geomArray.getVertexCount()];
            for(int j = 0; j < geomArray.getVertexCount(); j++){
                coordinates[j]= new Point3f();
            }
            if(hasNormals){
	            normals = new Vector3f[geomArray.getVertexCount()];
	            for(int j = 0; j < geomArray.getVertexCount(); j++){
	                normals[j]= new Vector3f();
	            }
            }
            if(hasColor3){
	            colors = new Color3f[geomArray.getVertexCount()];
	            for(int j = 0; j < geomArray.getVertexCount(); j++){
	                colors[j] = new Color3f();
	            }
            }
        }

        if (geom instanceof IndexedGeometryArray) {
            IndexedGeometryArray igeomArray = (IndexedGeometryArray) geom;

            Java3DGeometryUtils.universalGetCoordinates(coordinates, normals, colors, igeomArray);
            
            // Only triangle and quad arrays reach the writer. vertsPerFace is 3 for triangles and
            // 4 otherwise, and it sets both the step through the index array and the count at the
            // head of each face line.
            if (((igeomArray instanceof IndexedTriangleArray) || (igeomArray instanceof IndexedQuadArray))) {
                int vertsPerFace = 4;
                if (igeomArray instanceof IndexedTriangleArray) {
                    vertsPerFace = 3;
                } else if (igeomArray instanceof IndexedLineArray) {
                    vertsPerFace = 2;
                } 
                if (igeomArray.getCapability(IndexedGeometryArray.ALLOW_COUNT_READ)) {
                    int numpoints = igeomArray.getVertexCount();
                    if ((igeomArray.getCapability(IndexedGeometryArray.ALLOW_COORDINATE_READ))) {
                        fos.write(new String("ply\n").getBytes());
                        fos.write(new String("format ascii 1.0\n").getBytes());
                        fos.write(new String("comment this file is a surface patch\n").getBytes());
                        // The full vertex count is declared, so every vertex is written even if no
                        // face refers to it.
                        fos.write(new String("element vertex "+numpoints+"\n").getBytes());
                        fos.write(new String("property float x\n").getBytes());
                        fos.write(new String("property float y\n").getBytes());
                        fos.write(new String("property float z\n").getBytes());
                        if (hasNormals && igeomArray.getCapability(IndexedGeometryArray.ALLOW_NORMAL_READ)) {
	                        fos.write(new String("property float nx\n").getBytes());
	                        fos.write(new String("property float ny\n").getBytes());
	                        fos.write(new String("property float nz\n").getBytes());
                        }
                        if (hasColor3 && igeomArray.getCapability(IndexedGeometryArray.ALLOW_COLOR_READ)) {
	                        // Colours are declared as uchar, matching the 0..255 integers written
	                        // per vertex below.
	                        fos.write(new String("property uchar red\n").getBytes());
	                        fos.write(new String("property uchar green\n").getBytes());
	                        fos.write(new String("property uchar blue\n").getBytes());
                        }
                        // faces is the count expected if no face were dropped; 12 indices on a
                        // quad array give 3.
                        int numindices = igeomArray.getValidIndexCount();
                        int faces;
                        if (vertsPerFace == 4) {
                            faces = numindices / 4;
                        } else if (vertsPerFace == 3) {
                            faces = numindices / 3;
                        } else {
                            faces = numindices / 2;
                        }
                        // The header must state the exact number of face lines, so this first pass
                        // counts faces whose first three coordinate indices are pairwise distinct.
                        // Only the first three corners are compared, even for quads. A triangle 4
                        // 4 7 is not counted.
                        int faceCount = 0;
                        if(igeomArray.getCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ)){
                            int[] coordinate_indices = new int[numindices];
                        	igeomArray.getCoordinateIndices(0, coordinate_indices);
                            int[] normal_indices = new int[numindices];
                        	igeomArray.getNormalIndices(0, normal_indices);
	                        for (int i = 0; i < numindices; i+=vertsPerFace) {
	                        	if(coordinate_indices[i] != coordinate_indices[i+1] && 
	                        			coordinate_indices[i+1] != coordinate_indices[i+2] &&
	                        			coordinate_indices[i] != coordinate_indices[i+2]){
		                            faceCount++;
	                        	}
	                        }
	                        
                        }
                        else{
                            System.out.println("Cannot get coordinate index values from Shape3D.");
                        }
                        // A mismatch means at least one face was dropped for repeating an index;
                        // it is reported, not written.
                        if(faceCount != faces){
                        	System.out.println("redudant vertex");
                        }
                        fos.write(new String("element face "+faceCount+"\n").getBytes());
                        // Each face line gives its corner count and then the indices, e.g. "3 0 1
                        // 2".
                        fos.write(new String("property list uchar int vertex_index\n").getBytes());
                        fos.write(new String("end_header\n").getBytes());
                          // The transform changes the coordinate and normal objects in place, so
                          // they are written in transformed space.
                          for (int i = 0; i < numpoints; i++) {
                              if(transformed){
                            	  totalXForm.transform(coordinates[i]);
                                  if (normals != null) {
                                      totalXForm.transform(normals[i]);
                                  }
                              }
                            	if (debug) {
                                System.out.println("vertex "+coordinates[i].x+" "+coordinates[i].y+" "+coordinates[i].z);
                                if (hasNormals && igeomArray.getCapability(IndexedGeometryArray.ALLOW_NORMAL_READ)) {
	                               System.out.println("normal "+normals[i].x+" "+normals[i].y+" "+normals[i].z);
                                }
                                if (hasColor3 && igeomArray.getCapability(IndexedGeometryArray.ALLOW_COLOR_READ)) {
	                               System.out.println("color "+colors[i].x+" "+colors[i].y+" "+colors[i].z);
                                }
                            	}
                            	// Floats print in Float.toString form, which switches to E
                            	// notation below 10^-3 or at 10^7 and above.
                            	fos.write(new String(coordinates[i].x+" "+coordinates[i].y+" "+coordinates[i].z).getBytes());
                                if (hasNormals && igeomArray.getCapability(IndexedGeometryArray.ALLOW_NORMAL_READ)) {
                                	fos.write(new String(" "+normals[i].x+" "+normals[i].y+" "+normals[i].z+" ").getBytes());
                                }
                                if (hasColor3 && igeomArray.getCapability(IndexedGeometryArray.ALLOW_COLOR_READ)) {
                                	// Colour components are scaled from 0..1 to 0..255 by
                                	// truncation, so 0.5 becomes 127.
                                	int color_x = (int)(255.0f * colors[i].x);
                                	int color_y = (int)(255.0f * colors[i].y);
                                	int color_z = (int)(255.0f * colors[i].z);
                                	fos.write(new String(" "+color_x+" "+color_y+" "+color_z).getBytes());
                                }
                                fos.write(new String("\n").getBytes());
                          }
                        // The indices are fetched again for the writing pass. It must use the same
                        // distinctness test as the counting pass above so the number of face lines
                        // equals the declared face count.
                        if(igeomArray.getCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ)){
                            int[] coordinate_indices = new int[numindices];
	                        igeomArray.getCoordinateIndices(0, coordinate_indices);
                            int[] normal_indices = new int[numindices];
	                        igeomArray.getNormalIndices(0, normal_indices);
                        	// The same offset is added to every index, so the test for repeated
                        	// indices gives the same result as in the first pass.
                        	for (int i = 0; i < numindices; i++) {
                        		//offset indices by the running global counters
                                coordinate_indices[i] += global_CoordinateIndex;
                                normal_indices[i] += global_NormalIndex;
                        	}
                        	
	                        for (int i = 0; i < numindices; i+=vertsPerFace) {
	                        	if(coordinate_indices[i] != coordinate_indices[i+1] && 
	                        			coordinate_indices[i+1] != coordinate_indices[i+2] &&
	                        			coordinate_indices[i] != coordinate_indices[i+2]){
		                            if(debug) System.out.print("face "+coordinate_indices[i]+" "+coordinate_indices[i+1]+" "+coordinate_indices[i+2]+"\n");
		                            fos.write(new String(""+vertsPerFace).getBytes());
		                            for(int vertNum = 0; vertNum < vertsPerFace; vertNum++){
		                            	fos.write(new String(" "+coordinate_indices[i+vertNum]).getBytes());
		                            }
		                            fos.write(new String("\n").getBytes());
	                        	}
	                        }
	                        // Counters advance by the number of vertices and normals just written,
	                        // though the reset after this block sets them back to zero before the
	                        // method returns.
	                        global_CoordinateIndex += coordinates.length;
	                        if (normals != null) {
	                            global_NormalIndex += normals.length;
	                        }
                        }
                        else{
                            System.out.println("Cannot get coordinate index values from Shape3D.");
                        }
                    } else {
                        System.out.println("Cannot get coordinate vertex values from Shape3D.");
                    }
                    
                }
                else {
                    System.out.println("Cannot get number of vertices from Shape3D.");
                }

            } 
        }
        // Both counters return to zero on every path that does not throw, including calls that
        // wrote nothing.
        global_CoordinateIndex = 0;
        global_NormalIndex = 0;
   }
}
