/*
 * Holds one triangle surface as a Shape3D together with a RAPID collision model. The constructor
 * unpacks the flat float arrays of an IndexedTriangleArray into per-vertex vecmath objects:
 * Point3d coordinates, optional normals, colours and 2D texture coordinates, and generic
 * attributes typed by their dimension. defineGeometry then packs these arrays back into a new
 * indexed geometry, installs it, rebuilds the collision model and reapplies the stored appearance.
 * transform moves the vertices and normals in place and calls defineGeometry again, so the
 * drawable and collision data follow each change. The one coordinate index array indexes every
 * attribute.
 */
package datastructures.j3d.bsptree;

import collision.rapid.RAPIDModel;

import javax.media.j3d.Appearance;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * A BSPSurf is an extension of Shape3D containing
 * the geometry information for one component shape in a Boolean operation.
 *
 */

public class BSPSurf extends Shape3D {
	
	// this class extends Shape3D in order to hold drawable geometry together
	// with its RAPID collision model.

		// transformed data
    protected int[] indices = null;
    /**
     * Per-vertex arrays addressed by the shared index array; any of normals, texCoords and colors
     * stays null when the source geometry has no such data.
     */
    protected Point3d[] vertices = null;
    protected Vector3f[] normals = null;
    protected TexCoord2f[] texCoords = null;
    protected Color3f[] colors = null;
    
    /**
     * vertexAttributeCount and vertexAttributeDims are passed straight to the geometry
     * constructor, so their lengths must agree.
     */
    int vertexAttributeCount = 0;
    int[] vertexAttributeDims = null;
    protected Object[][] vertexAttrs = null;
    
    /**
     * Kept so defineGeometry can reapply it after each rebuild.
     */
    protected Appearance app = null;
  
	/**
	 * Rebuilt from the triangle geometry on every defineGeometry call with triangles.
	 */
	RAPIDModel surf;
	
	
	public BSPSurf() {
		
        // just sets capability bits
        setInitialFeatures();
				
			
			
 		}


    /**
     * setInitialFeatures() sets the capability bits.
     */
    protected final void setInitialFeatures() {
        // this method sets the permission bits only
        setCapability(ALLOW_GEOMETRY_WRITE);
        // ALLOW_GEOMETRY_WRITE lets defineGeometry replace the geometry after the shape is live,
        // which transform depends on.
        setCapability(ALLOW_APPEARANCE_WRITE);
        setCapability(ALLOW_APPEARANCE_READ);
    }	
	
	
	/**
	 * Reads every data stream of the source triangles by name through Java3DGeometryUtils,
	 * converts each to objects, then builds its own geometry; the source itris is not installed on
	 * this shape.
	 */
	BSPSurf(IndexedTriangleArray itris, Appearance app) {
		this();
		
		this.app = app;
    // indices holds its own copy of the coordinate index array.
    int[] indicesLocal = Java3DGeometryUtils.getIndices("coordinates", itris);
    indices = new int[indicesLocal.length];
    System.arraycopy(indicesLocal, 0, indices, 0, indices.length);

		float[] vertRefs = Java3DGeometryUtils.getFloatData("coordinates", itris);
		float[] normalRefs = Java3DGeometryUtils.getFloatData("normals", itris);
		float[] colorRefs = Java3DGeometryUtils.getFloatData("colors_3", itris);
		float[] texCoordRefs = Java3DGeometryUtils.getFloatData("texture_2", itris);

		// might not exist:
		float[][] vertexAttrRefs = new float[itris.getVertexAttrCount()][0];
		
		// The attribute count and the per-attribute sizes are both read from the source geometry.
		vertexAttributeCount = itris.getVertexAttrCount();
		vertexAttrs = new Object[vertexAttributeCount][0];
		
		int[] attrDims = new int[vertexAttributeCount];
		itris.getVertexAttrSizes(attrDims);
		vertexAttributeDims = attrDims;
		
		for (int vertAttrIdx=0;vertAttrIdx<vertexAttributeCount;vertAttrIdx++) {
			vertexAttrRefs[vertAttrIdx] = Java3DGeometryUtils.getFloatData("vertexAttributes", itris, vertAttrIdx);
		}
		
		// convert the flat float arrays into vecmath objects
		vertices = new Point3d[vertRefs.length / 3];
		// Every three floats make one point; 12 floats give 4 vertices, and integer division drops
		// any leftover floats.
		for (int i=0; i<vertices.length; i++) {
			vertices[i] = new Point3d(vertRefs[i * 3], vertRefs[i * 3 + 1], 
																					vertRefs[i * 3 + 2]);
		}
		// The normal, colour and texture-coordinate streams are checked for null and left null
		// when absent, which later keeps their format bits unset.
		if (normalRefs != null) {
			normals = new Vector3f[normalRefs.length / 3];
			for (int i=0; i<normals.length; i++) {
				normals[i] = new Vector3f(normalRefs[i * 3], 
																							normalRefs[i * 3 + 1], 
																							normalRefs[i * 3 + 2]);
			}
		}
		if (colorRefs != null) {
			colors = new Color3f[colorRefs.length / 3];
			for (int i=0; i<colors.length; i++) {
				colors[i] = new Color3f(colorRefs[i * 3], colorRefs[i * 3 + 1], 
																							 colorRefs[i * 3 + 2]);
			}
		}
		if (texCoordRefs != null) {
			// Texture coordinates are packed in pairs, so 8 floats give 4 entries.
			texCoords = new TexCoord2f[texCoordRefs.length / 2];
			for (int i=0; i<texCoords.length; i++) {
				texCoords[i] = new TexCoord2f(texCoordRefs[i * 2], texCoordRefs[i * 2 + 1]);
			}
		}
		// vertexAttrs:
		// are in ARRAYS of ARRAYS of Objects.  
		// but: the number of outer arrays is set by itris.getVertexAttrCount()
		// the number of inner array elements is the attribute data length divided by its dimension.
		// The dimensions of the individual element Objects are NOT pre-determined, must be discovered.
		
		if (itris.getVertexAttrCount()==0) vertexAttrs=null;
		
		// With a count of zero, vertexAttrs was set to null just above, so defineGeometry leaves
		// out the attribute format bit; a dimension outside 1 to 4 leaves its entry as the empty
		// array allocated earlier.
		for (int attrIdx=0;attrIdx<itris.getVertexAttrCount();attrIdx++) {
			
			if (vertexAttrRefs[attrIdx]!=null) {
				
				if (attrDims[attrIdx]==1) {
					// The element count is floats divided by dimension; for dimension 2 with 8
					// floats the result is 4 Point2f values, while dimension 1 reads index i
					// directly.
					vertexAttrs[attrIdx] = new Float[vertexAttrRefs[attrIdx].length / attrDims[attrIdx]];
					for (int i=0;i<vertexAttrs[attrIdx].length;i++) {
						vertexAttrs[attrIdx][i] = new Float(vertexAttrRefs[attrIdx][i]);
					}
				}
				if (attrDims[attrIdx]==2) {
					vertexAttrs[attrIdx] = new Point2f[vertexAttrRefs[attrIdx].length / attrDims[attrIdx]];
					for (int i=0;i<vertexAttrs[attrIdx].length;i++) {
						vertexAttrs[attrIdx][i] = new Point2f(vertexAttrRefs[attrIdx][i*2], vertexAttrRefs[attrIdx][i*2+1]);
					}	
				}
				if (attrDims[attrIdx]==3) {
					vertexAttrs[attrIdx] = new Point3f[vertexAttrRefs[attrIdx].length / attrDims[attrIdx]];
					for (int i=0;i<vertexAttrs[attrIdx].length;i++) {
						vertexAttrs[attrIdx][i] = new Point3f(vertexAttrRefs[attrIdx][i*3], vertexAttrRefs[attrIdx][i*3+1], vertexAttrRefs[attrIdx][i*3+2]);
					}			
				}
				if (attrDims[attrIdx]==4) {
					vertexAttrs[attrIdx] = new Point4f[vertexAttrRefs[attrIdx].length / attrDims[attrIdx]];
					for (int i=0;i<vertexAttrs[attrIdx].length;i++) {
						vertexAttrs[attrIdx][i] = new Point4f(vertexAttrRefs[attrIdx][i*4], vertexAttrRefs[attrIdx][i*4+1], vertexAttrRefs[attrIdx][i*4+2], vertexAttrRefs[attrIdx][i*4+3]);
					}				
				}
			}
		}
		
    // Both calls in this code pass false, so the surface is always rebuilt as triangles.
    defineGeometry(false);
}

	
    /**
     * Builds the indexed geometry (triangles or lines) of this BSPSurf
     * and, for triangles, its RAPID collision model.
     */
    protected final void defineGeometry(boolean makeLineGeometry) {
				
				// Rebuilds the drawable geometry from the current object arrays, so it must run
				// after the arrays are filled or moved.
				int num_vertices = vertices.length;
        int num_indices = indices.length;
        int texCoordSetCount = 0;
        // A single texture-coordinate set maps to set 0; the size array with its one zero is used
        // only when there are no vertex attributes.
        int[] texCoordSetMap = new int[]{0};
        int vertexAttrCount = 0;
        int[] vertexAttrSizes = new int[]{0};
        int geometryFlags = 0;

        // coordinates
        if (vertices != null) {
            // Each bit matches the GeometryArray format constant named in the comment above it;
            // coordinates with normals give 3, and adding colours gives 7.
            geometryFlags |= 1;
        }
        // normals
        if (normals != null) {
            geometryFlags |= 2;
        }
        // 3-component colors
        if (colors != null) {
            geometryFlags |= 4;
        }
        // 2D texture coordinates
        if (texCoords!= null) {
            geometryFlags |= 0x20;
            texCoordSetCount = 1;  // I don't try to generate multiple texturing sets
        }
        // vertex attributes
        if (vertexAttrs!= null) {
            geometryFlags |= 0x1000;
            vertexAttrCount = vertexAttributeCount;
            vertexAttrSizes = vertexAttributeDims;
        }
				
				IndexedGeometryArray igeom;
				
				// Lines and triangles receive the same vertex count, format bits and index count;
				// only the primitive class differs.
				if (makeLineGeometry) {
					IndexedLineArray ilines = new IndexedLineArray(num_vertices, geometryFlags, 
																					texCoordSetCount, texCoordSetMap, 
																					vertexAttrCount, vertexAttrSizes,
																					num_indices);
					igeom = ilines;
				} else {
					IndexedTriangleArray itris = new IndexedTriangleArray(num_vertices, geometryFlags, 
																					texCoordSetCount, texCoordSetMap, 
																					vertexAttrCount, vertexAttrSizes,
																					num_indices);
					igeom = itris;
				}

            // give the geometry its access permissions
            Java3DUtils.setStandardPermissions(igeom);
	
				// Double coordinates are narrowed to float because the geometry stores floats.
				float[] floatData = new float[vertices.length*3];
				for (int i=0;i<vertices.length;i++) {
		     floatData[i*3] = (float) vertices[i].x;
		     floatData[i*3+1] = (float) vertices[i].y;
		     floatData[i*3+2] = (float) vertices[i].z;  
				}
        Java3DGeometryUtils.setFloatData("coordinates", floatData, igeom);
        // The same index array is set for coordinates and, below, for every other stream present,
        // so vertex k reads its normal, colour, texture coordinate and attributes at position k.
        Java3DGeometryUtils.setIndices("coordinates", indices, igeom);
				if (normals!=null) {

					floatData = new float[normals.length*3];
					for (int i=0;i<normals.length;i++) {
						floatData[i*3] = normals[i].x;
						floatData[i*3+1] = normals[i].y;
						floatData[i*3+2] = normals[i].z;  
					}
			        Java3DGeometryUtils.setFloatData("normals", floatData, igeom);
			        Java3DGeometryUtils.setIndices("normals", indices, igeom);
				}
				if (colors!=null) {

					floatData = new float[colors.length*3];
					for (int i=0;i<colors.length;i++) {
						floatData[i*3] = colors[i].x;
						floatData[i*3+1] = colors[i].y;
						floatData[i*3+2] = colors[i].z;  
					}
			        Java3DGeometryUtils.setFloatData("colors_3", floatData, igeom);
			        Java3DGeometryUtils.setIndices("colors", indices, igeom);
				}
				if (texCoords!=null) {

					floatData = new float[texCoords.length*2];
					for (int i=0;i<texCoords.length;i++) {
						floatData[i*2] = texCoords[i].x;
						floatData[i*2+1] = texCoords[i].y;
					}
			        Java3DGeometryUtils.setFloatData("texture_2", floatData, igeom);
			        Java3DGeometryUtils.setIndices("texturecoordinates", indices, igeom);
				}
				
				// vertexAttributes
				if (vertexAttrs!=null) {
					// Each attribute is flattened to attrDim floats per vertex over
					// vertices.length vertices; the cast matching each dimension mirrors the
					// object types chosen in the constructor.
					for (int attrIdx=0;attrIdx<vertexAttributeCount;attrIdx++) {
						
							int attrDim = vertexAttributeDims[attrIdx];
							floatData = new float[attrDim*vertices.length];
							
							for (int vIdx=0;vIdx<vertices.length;vIdx++) {
								
								Object attr = vertexAttrs[attrIdx][vIdx];
								
								switch (attrDim) {
									case 1:
										floatData[vIdx] = ((Float)attr);							
										break;
									case 2:
										floatData[vIdx*2] = ((Point2f)attr).x;
										floatData[vIdx*2+1] = ((Point2f)attr).y;
										break;
									case 3: 
										floatData[vIdx*3] = ((Point3f)attr).x;
										floatData[vIdx*3+1] = ((Point3f)attr).y;
										floatData[vIdx*3+2] = ((Point3f)attr).z;
										break;
									case 4:
										floatData[vIdx*4] = ((Point4f)attr).x;
										floatData[vIdx*4+1] = ((Point4f)attr).y;
										floatData[vIdx*4+2] = ((Point4f)attr).z;
										floatData[vIdx*4+3] = ((Point4f)attr).w;
										break;
									default: break;
								}
							
							}
			        Java3DGeometryUtils.setFloatData("vertexAttributes", floatData, igeom, attrIdx);
			        Java3DGeometryUtils.setIndices("attributes", indices, igeom, attrIdx);
					}
				}
				
        // Replaces any earlier geometry with the new one.
        setGeometry(igeom);

				// Only triangle geometry gets a collision model; a line rebuild leaves surf as it
				// was.
				if (igeom instanceof IndexedTriangleArray)
				surf = new RAPIDModel((IndexedTriangleArray)igeom);
				
				// reapply the stored appearance
				setAppearance(app);


   }

		/**
		 * Transform3D moves points with the full matrix, translation included, but moves vectors
		 * without translation, so normals are only rotated and scaled; changes are made in place,
		 * so calls accumulate.
		 */
		public void transform(Transform3D t) {
			for (int i=0;i<vertices.length;i++) {
				t.transform(vertices[i]);
			}
			if (normals != null) {
				for (int i=0;i<normals.length;i++) {
					t.transform(normals[i]);
				}
			}
			// The rebuild carries the moved data into the drawable geometry and a fresh collision
			// model.
			defineGeometry(false);
	
		}

}
