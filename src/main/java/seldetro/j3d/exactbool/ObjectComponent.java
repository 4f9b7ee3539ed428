package seldetro.j3d.exactbool;

import collision.rapid.RAPID;
import collision.rapid.RAPIDModel;

import datastructures.j3d.bsptree.PolygonOfPlanes;
import datastructures.j3d.bsptree.PolygonOfPoints;

import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point2f;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

/**
 * Wraps one input triangle mesh and its appearance. It keeps per-vertex data so split faces
 * produced by the exact Boolean operation can be rebuilt with interpolated normals, colors,
 * texture coordinates and vertex attributes.
 */
class ObjectComponent {
	/** Input triangle array */
	IndexedTriangleArray itris;

	/** Associated appearance */
	Appearance app;
	
	/** RAPID interface for this ExactBooleanComponent */
	RAPIDModel collisionModel;
		
	/**
	 * Exterior vertex data for this ExactBooleanComponent.
	 */
	Vertex [] vertices;

	ObjectComponent(IndexedTriangleArray itris, Appearance app) {
		this.itris = itris;
		this.app = app;
		// The collision model is built once from the geometry as it is at construction time.
		collisionModel = new RAPIDModel(itris);
	}
	
	/** Acquires the vertex data from this ExactBooleanComponent. */
	void computeVertexData(){
		float [] coords = null;
		float [] normals = null;
		float [] colors = null;
		float [] texCoords2D = null;
		float [][] vertexAttrArr = (float [][]) null;
		int vertexAttrCount = 0;
		int[] vertexAttrDims = null;

		// acquire the raw geometry data
		  coords = Java3DGeometryUtils.getFloatData("coordinates", itris);
		  normals = Java3DGeometryUtils.getFloatData("normals", itris);
		  colors = Java3DGeometryUtils.getFloatData("colors", itris);
		  texCoords2D = Java3DGeometryUtils.getFloatData("texture_2", itris);
		  // One data row per vertex attribute. Each row is filled from the geometry just below,
		  // after the sizes are known.
		  vertexAttrArr = new float[itris.getVertexAttrCount()][0];
		  vertexAttrCount = itris.getVertexAttrCount();
		  vertexAttrDims = new int[vertexAttrCount];
		  itris.getVertexAttrSizes(vertexAttrDims);
		  for(int vertAttrIdx = 0; vertAttrIdx < vertexAttrCount; vertAttrIdx++){
			  vertexAttrArr[vertAttrIdx] = 
				  Java3DGeometryUtils.getFloatData("vertexAttributes", itris, vertAttrIdx);
		  }
		  
		// define Java3D input processing variables
		Point3f[] coordVecs = new Point3f[coords.length / 3];
		Vector3f[] normalVecs = null;
		Color3f[] colorVecs = null;
		TexCoord2f[] texCoord2Vecs = null;
		Object[][] vertexAttrs = new Object[vertexAttrCount][0];

		/*
		 * Initialize the coordVecs array, which each index i points at the
		 * three-tuple (coords[3i], coords[3i+1], coords[3i+2]).
		 */
		for (int i = 0; i < coordVecs.length; i++)
			coordVecs[i] = new Point3f(coords[i * 3], coords[(i * 3) + 1],
					coords[(i * 3) + 2]);

		/*
		 * Initialize the normalVecs array, which each index i points at the
		 * three-tuple (normals[3i], normals[3i+1], normals[3i+2]).
		 */
		if (normals != null) {
			normalVecs = new Vector3f[normals.length / 3];
			for (int i = 0; i < normalVecs.length; i++)
				normalVecs[i] = new Vector3f(normals[i * 3], normals[(i * 3) + 1],
						normals[(i * 3) + 2]);
		}

		/*
		 * Initialize the colorVecs array, which each index i points at the
		 * three-tuple (colors[3i], colors[3i+1], colors[3i+2]).
		 */
		if (colors != null) {
			colorVecs = new Color3f[colors.length / 3];
			for (int i = 0; i < colorVecs.length; i++)
				colorVecs[i] = new Color3f(colors[i * 3], colors[(i * 3) + 1],
						colors[(i * 3) + 2]);

		}

		/*
		 * Initialize the texCoordVecs array, which each index i points at the
		 * two-tuple (texCoords[2i], texCoords[2i+1]).
		 */
		if (texCoords2D != null) {
			texCoord2Vecs = new TexCoord2f[texCoords2D.length / 2];
			for (int i = 0; i < texCoord2Vecs.length; i++)
				texCoord2Vecs[i] = new TexCoord2f(texCoords2D[i * 2],
						texCoords2D[(i * 2) + 1]);
		}

		// acquire vertex attributes
		if(itris.getVertexAttrCount() == 0) vertexAttrs = (Object [][]) null;
		
		for (int attrIdx = 0; attrIdx < itris.getVertexAttrCount(); attrIdx++) {
			if (vertexAttrArr[attrIdx] == null)
				continue;

			// Only attribute sizes 1 to 4 are converted. Other sizes leave that row empty.
			if (vertexAttrDims[attrIdx] == 1) {
				vertexAttrs[attrIdx] = new Float[vertexAttrArr[attrIdx].length
						/ vertexAttrDims[attrIdx]];

				for (int i = 0; i < vertexAttrs[attrIdx].length; i++)
					vertexAttrs[attrIdx][i] = new Float(vertexAttrArr[attrIdx][i]);
			}

			if (vertexAttrDims[attrIdx] == 2) {
				vertexAttrs[attrIdx] = new Point2f[vertexAttrArr[attrIdx].length
						/ vertexAttrDims[attrIdx]];
				for (int i = 0; i < vertexAttrs[attrIdx].length; i++)
					vertexAttrs[attrIdx][i] = new Point2f(vertexAttrArr[attrIdx][i*2],
							vertexAttrArr[attrIdx][i*2 + 1]);
			}

			if (vertexAttrDims[attrIdx] == 3) {
				vertexAttrs[attrIdx] = new Point3f[vertexAttrArr[attrIdx].length
						/ vertexAttrDims[attrIdx]];
				for (int i = 0; i < vertexAttrs[attrIdx].length; i++)
					vertexAttrs[attrIdx][i] = new Point3f(vertexAttrArr[attrIdx][i*3],
							vertexAttrArr[attrIdx][i*3 + 1],
							vertexAttrArr[attrIdx][i*3 + 2]);
			}

			if (vertexAttrDims[attrIdx] == 4) {
				vertexAttrs[attrIdx] = new Point4f[vertexAttrArr[attrIdx].length
						/ vertexAttrDims[attrIdx]];
				for (int i = 0; i < vertexAttrs[attrIdx].length; i++)
					vertexAttrs[attrIdx][i] = new Point4f(vertexAttrArr[attrIdx][i*4],
							vertexAttrArr[attrIdx][i*4 + 1],
							vertexAttrArr[attrIdx][i*4 + 2],
							vertexAttrArr[attrIdx][i*4 + 3]);
			}
		}

		// construct an array of vertex data
		vertices = new Vertex[coordVecs.length];
		Point3f coord = null;
		Vector3f norm = null;
		TexCoord2f texCoord = null;
		Color3f color = null;
		Object[] attrs = null;
		
		// Normal, color and texture arrays are indexed by vertex number, so each must have at
		// least as many entries as there are coordinates.
		for (int ptIdx = 0; ptIdx < coordVecs.length; ptIdx++){
			if (coordVecs != null) coord = coordVecs[ptIdx];
			if (normalVecs != null) norm = normalVecs[ptIdx];
			if (texCoord2Vecs != null) texCoord = texCoord2Vecs[ptIdx];
			if (colorVecs != null) color = colorVecs[ptIdx];
			if (vertexAttrs != null){
				// A new attribute array is made for each vertex, so vertices never share one.
				attrs = new Object[vertexAttrs.length];
				for(int i = 0; i < attrs.length; i++)
					attrs[i] = vertexAttrs[i][ptIdx];
			}
			
			vertices[ptIdx] = new Vertex(coord, norm, texCoord, color, attrs);
		}
	}
		
	/** Returns the vertex data at the specified index. */
	Vertex getVertex(int index){
		// Vertex data is computed lazily on first access. Later changes to itris are not picked up
		// while vertices is non-null.
		if(vertices == null && itris != null)
			computeVertexData();
		
		return vertices[index];
	}
	
	/**
	 * Constructs an {@link IndexedTriangleArray} geometry from the input face and
	 * vertex data. Splits in the data are indicated by the {@code oldToNewFaceIdxMap},
	 * i.e., if a triangle has an index of <i>i</i>, then this index maps into
	 * the new face planes, which define the new ExactBooleanComponent
	 * objects resulting from an Exact Boolean operation. In order to
	 * reconstruct the geometry, the the new faces are first interpolated, that
	 * is to say, the vertex data is computed from the custom face-types
	 * generated by the Exact Boolean algorithm.
	 * 
	 * @param oldToNewFaceIdxMap the mapping that indicates the end index
	 *  into {@code newFaces} for a given triangle index 
	 * @param newFaces an ArrayList object containing the new face definitions
	 * @param indices the triangle indices into the original vertex data
	 * @return IndexedTriangleArray geometry representing a boundary
	 *  representation of the input face list
	 */
	IndexedTriangleArray reconstructSurface(
			ArrayList<Integer> oldToNewFaceIdxMap,
			ArrayList<PolygonOfPlanes> newFaces,
			int [] indices){
		// define the index and position lists
		ArrayList<Integer> bRepIndexList = new ArrayList<Integer>();
		// Vertices are never shared between output triangles. Every point of every split polygon
		// gets a fresh index, so the index list simply counts upward.
		ArrayList<Vertex> bRepVertexList = new ArrayList<Vertex>();
		Vertex [] faceVertices = new Vertex[3];
		// faceSplitCur is not reset per triangle. It carries the previous triangle's end offset
		// forward, so oldToNewFaceIdxMap must hold cumulative, non-decreasing end offsets. With
		// map [2, 2, 5], triangle 0 takes newFaces 0..1, triangle 1 takes none, and triangle 2
		// takes 2..4.
		int faceSplitCur = 0, faceSplitEnd = 0, newIdx = 0;
		
		// generate an interpolated boundary representation of this new
		// ExactBooleanComponent object
		for(int faceIdx = 0; faceIdx < indices.length / 3; faceIdx++){
			// map in the new ending offset into newFaces
			faceSplitEnd = oldToNewFaceIdxMap.get(faceIdx);
			
			// define the inputted vertex list
			faceVertices[0] = vertices[indices[faceIdx*3]];
			faceVertices[1] = vertices[indices[faceIdx*3 + 1]];
			faceVertices[2] = vertices[indices[faceIdx*3 + 2]];

			// initialize a list of indices for reconstructing the new boundary
			// representation
			ArrayList<Integer> faceIndices = new ArrayList<Integer>();
			
			// for each PolygonOfPlanes defined by original face[faceIdx],
			// iterate through each PolygonOfPoints definition and build a
			// corresponding set of Vertex objects
			for(; faceSplitCur < faceSplitEnd; faceSplitCur++){
				// split into individual PolygonOfPlanes objects
				PolygonOfPlanes curFaceOfPlanes = newFaces.get(faceSplitCur);
				
				// split each planar face definition into PolygonOfPoints objects
				PolygonOfPoints [] curFaceOfPointsArr = curFaceOfPlanes.getBRep();
				
				// create point data for each PolygonOfPoints object
				for(int idx = 0; idx < curFaceOfPointsArr.length; idx++){
					Vector3f [] facePosArr = curFaceOfPointsArr[idx].getVertices();
					
					// create a vertex for each position defined in this face
					for(int vertexIdx = 0; vertexIdx < facePosArr.length; vertexIdx++){
						// Only the position comes from the split polygon. Every other attribute is
						// interpolated from the three corners of the original triangle the piece
						// was cut from.
						Vertex faceVertex = 
							new Vertex(facePosArr[vertexIdx].x,
									facePosArr[vertexIdx].y,
									facePosArr[vertexIdx].z);
						
						// interpolate the other attribute data in this point
						faceVertex.interpolate(faceVertices[0], 
												faceVertices[1], 
												faceVertices[2]);
						
						// add vertex data to body list
						bRepVertexList.add(faceVertex);
						// Each polygon's points are appended in order as its index run. Polygons
						// with more than three points therefore do not form a whole number of
						// triangles in the output.
						faceIndices.add(newIdx++);
					} // for(int vertexIdx = 0; vertexIdx < facePosArr.length; vertexIdx++)
				} // for(int idx = 0; idx < curFaceOfPointsArr.length; idx++)
			} // for(; faceSplitCur < faceSplitEnd; faceSplitCur++)
			
			// add the current set of split indices into body list
			bRepIndexList.addAll(faceIndices);
		} // for(int faceIdx = 0; faceIdx < indices.length / 3; faceIdx++)

		// reconstruct geometry information for the new boundary representation
		return reconstructBRep(bRepVertexList, bRepIndexList, app);
	}
	
	/**
	 * Constructs an {@link IndexedTriangleArray} geometry from the input
	 * vertex and index data, carrying over normals, colors, texture
	 * coordinates and vertex attributes when present.
	 * 
	 * @param vertexList the vertex data of the new geometry
	 * @param indexList the indices into {@code vertexList}
	 * @param app the associated appearance
	 * @return IndexedTriangleArray geometry built from the input data
	 */
	IndexedTriangleArray reconstructBRep(ArrayList<Vertex> vertexList,
									ArrayList<Integer> indexList,
									Appearance app){
		// define the geometry flags for the sliced geometry
		int geometryFlags = GeometryArray.COORDINATES;
		Vector3f [] normArray = null;
		Color3f [] colorArray = null;
		TexCoord2f [] texArray = null;
		Object [][] vertexAttrs = (Object [][]) null;
		int texCoordSetCount = 0;
		// This maps texture unit 0 to coordinate set 0. It is only used when texCoordSetCount
		// becomes 1.
		int [] texCoordSetMap = new int[]{0};
		int vertexAttributeCount = 0;
		int [] vertexAttributeDims = new int[]{0};
		
		// fetch a sample vertex to see what attribute data is present in
		// this data
		Vertex vertex = vertexList.get(0);
		boolean hasNormals = vertex.getNormal() != null;
		boolean hasColors = vertex.getColor() != null;
		boolean hasTex2D = vertex.getTexCoord() != null;
		boolean hasAttrs = vertex.getAttributes() != null;
		
		// define the index array for the array output
		int [] newIndices = new int[indexList.size()];
		Integer [] newIndexObjs = indexList.toArray(new Integer[0]);
		for(int idx = 0; idx < newIndexObjs.length; idx++)
			newIndices[idx] = newIndexObjs[idx].intValue();

		// initialize position array
		Vector3f [] ptArray = new Vector3f[vertexList.size()];
		
		// initialize the additional array data
		if (hasNormals) {
			geometryFlags = geometryFlags | GeometryArray.NORMALS;
			normArray = new Vector3f[vertexList.size()];
		}

		if (hasColors) {
			geometryFlags = geometryFlags | GeometryArray.COLOR_3;
			colorArray = new Color3f[vertexList.size()];
		}

		if (hasTex2D) {
			texCoordSetCount = 1;
			geometryFlags = geometryFlags | GeometryArray.TEXTURE_COORDINATE_2;
			texArray = new TexCoord2f[vertexList.size()];
		}
		
		if (hasAttrs) {
			geometryFlags = geometryFlags | GeometryArray.VERTEX_ATTRIBUTES;
			// Attribute count and sizes are taken from the input geometry, not from the vertices.
			// The per-vertex attribute arrays must match them in length and order.
			vertexAttributeCount = itris.getVertexAttrCount();
			vertexAttributeDims = new int[vertexAttributeCount];
			itris.getVertexAttrSizes(vertexAttributeDims);
			vertexAttrs = new Object [vertexAttributeCount][vertexList.size()];
		}
		
		// write all position and other associated vertex data
		for(int vIdx = 0; vIdx < vertexList.size(); vIdx++){
			// define the current ExactBoolean Vertex object
			vertex = vertexList.get(vIdx);
			
			// define the current position
			ptArray[vIdx] = new Vector3f(vertex.getPosition().x,
					vertex.getPosition().y, vertex.getPosition().z);

			// add normal data
			if (hasNormals) normArray[vIdx] = vertex.getNormal();

			// add color data
			if (hasColors) colorArray[vIdx] = vertex.getColor();
			
			// add texture coordinate data
			if (hasTex2D) texArray[vIdx] = vertex.getTexCoord();
			
			// add in the vertex attribute data
			if (hasAttrs){
				Object [] attrs = vertex.getAttributes();
				for(int i = 0; i < attrs.length; i++)
					vertexAttrs[i][vIdx] = attrs[i];
			}
		}
		
		// create the new IndexedTriangleArray for output
		System.out.println("Constructing geometry.....");
		IndexedTriangleArray itrisOutput =
			new IndexedTriangleArray(vertexList.size(), geometryFlags,
					texCoordSetCount, texCoordSetMap, vertexAttributeCount,
					vertexAttributeDims, indexList.size());
		// Permissions are set before any data is written, so the following set calls are allowed
		// on the new array.
		Java3DUtils.setStandardPermissions(itrisOutput);
		
		float [] coordsOut = Java3DUtils.convertTuple3fArrayToFloatArray(ptArray);
		Java3DGeometryUtils.setFloatData("coordinates", coordsOut, itrisOutput);
		// All enabled arrays below reuse the same index list, so vertex i has its position,
		// normal, color, texture coordinate and attributes all at slot i.
		Java3DGeometryUtils.setIndices("coordinates", newIndices, itrisOutput);
			
		if(hasNormals){
			float [] normalsOut = Java3DUtils.convertTuple3fArrayToFloatArray(normArray);
			Java3DGeometryUtils.setFloatData("normals", normalsOut, itrisOutput);
			Java3DGeometryUtils.setIndices("normals", newIndices, itrisOutput);
		}
		
		if(hasColors){
			float [] colorsOut = Java3DUtils.convertTuple3fArrayToFloatArray(colorArray);
			Java3DGeometryUtils.setFloatData("colors", colorsOut, itrisOutput);
			Java3DGeometryUtils.setIndices("colors", newIndices, itrisOutput);
		}

		if(hasTex2D){
			float [] texOut = Java3DUtils.convertTuple2fArrayToFloatArray(texArray);
			Java3DGeometryUtils.setFloatData("texture_2", texOut, itrisOutput);
			Java3DGeometryUtils.setIndices("texturecoordinates", newIndices, itrisOutput);
		}
		
		if(hasAttrs){
			itris.getVertexAttrSizes(vertexAttributeDims);
			
			for(int attrIdx = 0; attrIdx < vertexAttributeCount; attrIdx++){
				int attrDim = vertexAttributeDims[attrIdx];
				// For example, a 3-component attribute over 10 vertices needs 30 floats. Sizes
				// other than 1 to 4 leave the buffer all zero, since no case matches.
				float [] floatData = new float[attrDim * vertexList.size()];
				
				for(int vIdx = 0; vIdx < vertexList.size(); vIdx++){
					Object attr = vertexAttrs[attrIdx][vIdx];
					
					switch(attrDim){
						case 1:
							// process float element
							floatData[vIdx] = ((Float) attr).floatValue();
							break;
						
						case 2:
							// process Point2f element
							floatData[vIdx*2] = ((Point2f) attr).x;
							floatData[vIdx*2 + 1] = ((Point2f) attr).y;
							break;
						
						case 3:
							// process Point3f element
							floatData[vIdx*3] = ((Point3f) attr).x;
							floatData[vIdx*3 + 1] = ((Point3f) attr).y;
							floatData[vIdx*3 + 2] = ((Point3f) attr).z;
							break;
							
						case 4:
							// process Point4f element
							floatData[vIdx*4] = ((Point4f) attr).x;
							floatData[vIdx*4 + 1] = ((Point4f) attr).y;
							floatData[vIdx*4 + 2] = ((Point4f) attr).z;
							floatData[vIdx*4 + 3] = ((Point4f) attr).w;
							break;
					} // switch(attrDim)
				} // for(int vIdx = 0; vIdx < vertexList.size(); vIdx++)
				
				Java3DGeometryUtils.setFloatData("vertexAttributes", floatData, itrisOutput, attrIdx);
				Java3DGeometryUtils.setIndices("attributes", newIndices, itrisOutput, attrIdx);
			} // for(int attrIdx = 0; attrIdx < vertexAttributeCount; attrIdx++)
		} // if(hasAttrs)
		
		return itrisOutput;
	}
	
	/**
	 * Constructs an {@link IndexedTriangleArray} geometry from the input face
	 * definitions, using each face's normal for its vertices.
	 * 
	 * @param indices the indices used for the normal data
	 * @param bRepFaceList a list of input faces that define the new object
	 *  components
	 * @param app the associated appearance
	 * @return IndexedTriangleArray geometry representing a boundary 
	 *  representation of the input face list
	 */
	IndexedTriangleArray reconstructBRep(int [] indices,
			ArrayList<PolygonOfPoints> bRepFaceList, Appearance app) {
		// define the index and position lists
		int [] newIndices = new int[bRepFaceList.size() * 3];
		// The arrays are sized for three points per face, so every face in bRepFaceList must be a
		// triangle or idx runs past the end.
		Vector3f [] ptArray = new Vector3f[bRepFaceList.size() * 3];
		Vector3f[] normArray = new Vector3f[bRepFaceList.size() * 3];

		// generate a boundary representation of this new
		// ExactBooleanComponent object
		int idx = 0;
		for(PolygonOfPoints face : bRepFaceList) {
			Vector3f[] facePts = face.getVertices();
			Vector3f normal = face.getNormal();
			for(int vertIdx = 0; vertIdx < facePts.length; vertIdx++) {
				// Each point gets its own index, equal to its position in ptArray, with no sharing
				// between faces.
				newIndices[idx] = idx;
				ptArray[idx] = facePts[vertIdx];
				// Every point of a face gets that face's own normal, which gives flat shading.
				normArray[idx] = normal;
				idx++;
			}
		}
		
		// create the new IndexedTriangleArray for output
		System.out.println("Constructing geometry.....");
		
		IndexedTriangleArray itrisOutput = null;
		itrisOutput = 
			(IndexedTriangleArray) Java3DGeometryUtils.createIndexedGeometryArray(
					GeometryArray.COORDINATES, 
					ptArray.length, 
					newIndices.length, 3);
		
		float [] coordsOut = Java3DUtils.convertTuple3fArrayToFloatArray(ptArray);
		Java3DGeometryUtils.setFloatData("coordinates", coordsOut, itrisOutput);
		Java3DGeometryUtils.setIndices("coordinates", newIndices, itrisOutput);

		float [] normalsOut = Java3DUtils.convertTuple3fArrayToFloatArray(normArray);
		Java3DGeometryUtils.setFloatData("normals", normalsOut, itrisOutput);
		// Normals use the caller's indices, not newIndices. They must address normArray in the
		// same way newIndices addresses ptArray.
		Java3DGeometryUtils.setIndices("normals", indices, itrisOutput);
		
		return itrisOutput;
	}
	
	private void collide(Transform3D tModel1, RAPIDModel model1, Transform3D tModel2, RAPIDModel model2){
		// define the contact flag
		int contactFlag = 1;

		// instantiate a RAPID interface
		RAPID collider = new RAPID();

		// perform a collision test
		collider.RAPID_Collide(tModel1,
							model1, 
							tModel2,
							model2, 
							contactFlag);

		// fetch the final collision data
		collider.getCollisions();
		// The collision counts are read after getCollisions has filled in the results.
		int numCollisions = collider.RAPID_num_contacts;
		int numBoxTests = collider.RAPID_num_box_tests;
		int numTriTests = collider.RAPID_num_tri_tests;
	}
	
	public Shape3D getShape(){
    	Shape3D bspShape = new Shape3D();
    	
    	Java3DUtils.setStandardPermissions(bspShape);
    	
    	// instantiate a new Appearance object if none is specified
        if(app == null) app = Java3DGeometryUtils.defaultAppearance();
        else app = (Appearance) app.cloneNodeComponent(true);

        Java3DUtils.setStandardPermissions(app);
        
        bspShape.setAppearance(app);
    	// The shape shares this component's geometry, so later transform or invertInsideFaces
    	// calls change what the shape shows.
    	bspShape.setGeometry(itris);
    	
    	return bspShape;
    }
	
	public void transform(Transform3D t){
		float [] coords = Java3DGeometryUtils.getFloatData("coordinates", itris);
		float [] normals = Java3DGeometryUtils.getFloatData("normals", itris);
        Point3f pt = new Point3f();
        Vector3f norm = new Vector3f();
        
        // transform each vertex
		if(vertices != null) {
	        for(int i = 0; i < vertices.length; i++) {
	            // The cached vertices are transformed in place together with the geometry arrays
	            // below, so both stay consistent. If vertices has not been computed yet, only the
	            // geometry changes.
	            t.transform(vertices[i]);
	            
	            Vector3f normVal = vertices[i].getNormal();
	            // Transforming a Vector3f ignores the translation part of the transform. The
	            // result is not renormalized, so scaling changes normal length.
	            if (normVal != null) {
	            	t.transform(normVal);
	            	vertices[i].setNormal(normVal);
	            }
	        }
		}
		
        for(int i = 0; i < coords.length; i += 3) {
        	pt.x = coords[i];
        	pt.y = coords[i+1];
        	pt.z = coords[i+2];
        	
        	t.transform(pt);
        	
        	coords[i] = pt.x;
        	coords[i+1] = pt.y;
        	coords[i+2] = pt.z;
        }
        
        // Transforming a Vector3f applies only the rotation and scale part, which is the right
        // treatment for normals as opposed to positions.
        for(int i = 0; normals != null && i < normals.length; i += 3) {
        	norm.x = normals[i];
        	norm.y = normals[i+1];
        	norm.z = normals[i+2];
        	
        	t.transform(norm);
        	
        	normals[i] = norm.x;
        	normals[i+1] = norm.y;
        	normals[i+2] = norm.z;
        }
        
        // make sure that we have appropriate read/write permissions
        // to set the transformed geometry
        if(!itris.getCapability(GeometryArray.ALLOW_COORDINATE_WRITE))
        	itris.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
        // The write capabilities must be present before the data is written back. Otherwise the
        // set calls fail on geometry that denies writes.
        if(!itris.getCapability(GeometryArray.ALLOW_NORMAL_WRITE))
        	itris.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
        
        Java3DGeometryUtils.setFloatData("coordinates", coords, itris);
        if (normals != null) Java3DGeometryUtils.setFloatData("normals", normals, itris);
	}
	
	/**
	 * Swapping the first two indices of each triangle reverses its winding order. For example, (a,
	 * b, c) becomes (b, a, c). The normal indices get the same swap so they stay aligned with the
	 * coordinates.
	 */
	public void invertInsideFaces(){
		// invert coordinate indices
		int [] coordIdxs = Java3DGeometryUtils.getIndices("coordinates", itris);
		for(int i = 0; i < coordIdxs.length; i += 3){
			int tmp = coordIdxs[i];
			coordIdxs[i] = coordIdxs[i+1];
			coordIdxs[i+1] = tmp;
		}
		Java3DGeometryUtils.setIndices("coordinates", coordIdxs, itris);
		
		// invert normal indices
		int [] normIdxs = Java3DGeometryUtils.getIndices("normals", itris);
		for(int i = 0; normIdxs != null && i < normIdxs.length; i += 3){
			int tmp = normIdxs[i];
			normIdxs[i] = normIdxs[i+1];
			normIdxs[i+1] = tmp;
		}
		Java3DGeometryUtils.setIndices("normals", normIdxs, itris);
		
		// invert normals
		float [] normals = Java3DGeometryUtils.getFloatData("normals", itris);
		// Normals are negated to match the reversed winding, so the faces point the other way. The
		// cached vertices are left as they are.
		for(int i = 0; normals != null && i < normals.length; i++)
			normals[i] *= -1;
		Java3DGeometryUtils.setFloatData("normals", normals, itris);
	}
	
}
