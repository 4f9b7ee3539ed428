/*
 * Holds a triangle mesh as a list of ObjectComponent surfaces, together with a BSP tree built when
 * first needed, for Boolean operations. checkTree calls initialize, which merges near-duplicate
 * vertices across all surfaces and drops degenerate triangles. It then rewrites each surface's
 * coordinates and indices and builds the tree from the combined quantized faces. splitFaces chops
 * another object's faces against this tree and rebuilds surfaces from the kept pieces. addShape
 * and transform set the tree to null, so any geometry change forces a rebuild on the next
 * checkTree.
 */
package seldetro.j3d.exactbool;

import app.Renderer;

import datastructures.j3d.bsptree.BSPNode;
import datastructures.j3d.bsptree.BSPTree;
import datastructures.j3d.bsptree.BSPTreeSandbox;
import datastructures.j3d.bsptree.Plane;
import datastructures.j3d.bsptree.PolygonOfPlanes;
import datastructures.j3d.bsptree.PolygonOfPoints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.Bounds;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;

/**
 * An abstract representation of a polygonal mesh model consisting of
 * one or more IndexedTriangleArray surfaces. An Object3D also
 * has an associated collision detection model, a binary space 
 * partition (BSP) tree representation of the boundary obtained for use
 * in CSG Boolean operations, and a Java3D Shape3D representation for
 * rendering.
 *
 */
public class Object3D
{
	/**
	 * Order matters: initialize pairs components.get(i) with the i-th triangle array it is given.
	 */
	List<ObjectComponent> components;
	Bounds bound;
	/**
	 * Null means not yet built or out of date; checkTree rebuilds it.
	 */
	BSPTree bspTree;
	/**
	 * Set only by the Group constructor; merge2 reads it from both objects.
	 */
	BoundingBox boundbox;

	/**
	 * Creates an Object3D with no polygonal mesh (used for merge and split results).
	 */
	public Object3D() {
		components = new ArrayList<ObjectComponent>();
		bspTree = null;
	}

	/**
	 * Adapts every geometry and builds the tree at once, instead of waiting for checkTree.
	 */
	private Object3D(GeometryArray[] geomArray, Appearance[] appArray) {
		this();
		IndexedTriangleArray[] itriArray = new IndexedTriangleArray[geomArray.length];
		for ( int geomIdx=0; geomIdx<geomArray.length; geomIdx++ ) {
			GeometryArray geom = geomArray[geomIdx];
			IndexedTriangleArray itris = adaptGeometry(geom);
			itriArray[geomIdx] = itris;
			if ( itris != null ) {
				ObjectComponent surf = new ObjectComponent(itris, appArray[geomIdx]);
				components.add(surf);
			}
		}

		initialize(itriArray, appArray);
	}

	/**
	 * Gathers the group's shapes, adds each one as a component, then moves all coordinates into
	 * world space. A shape whose geometry is not an IndexedGeometryArray fails the cast with a
	 * ClassCastException.
	 */
	public Object3D(Group grp) {
		components = new ArrayList<ObjectComponent>();

		Vector<Shape3D> shapeVector = Renderer.saveLink(grp);
		boundbox = Renderer.computeBoundingBox(shapeVector);

		for ( Shape3D shapeNode : shapeVector ) {
			IndexedGeometryArray igeom = (IndexedGeometryArray) shapeNode.getGeometry();
			Appearance shapeAppearance = shapeNode.getAppearance();
			addShape(igeom, shapeAppearance);
		}

		Transform3D xform = new Transform3D();
		Transform3D xform2 = new Transform3D();
		grp.getLocalToVworld(xform);
		if ( grp instanceof TransformGroup ) {
			((TransformGroup) grp).getTransform(xform2);
			// xform becomes local-to-vworld times the group's own transform, so points get the
			// group transform first.
			xform.mul(xform2);
		}
		transform(xform);
		bspTree = null; // the BSP tree is built on demand by checkTree()
	}

	/**
	 * Merges this object's BSP tree with the argument object's tree inside
	 * the bounding box enclosing both objects.
	 */
	public void merge2(Object3D object, Plane.Orientation side) {
		// Both trees must exist before sub-hyperplanes are generated in the box enclosing both
		// objects. The argument's tree is then merged into this root.
		checkTree();
		object.checkTree();
		BoundingBox[] bbs = { boundbox, object.boundbox };
		BoundingBox bb = new BoundingBox(bbs);
		bspTree.generateSubHyperplanes(bb);
		object.bspTree.generateSubHyperplanes(bb);
		bspTree.root.merge(object.bspTree.root, new BSPNode.UnionMerger(), bb);
	}

	/**
	 * The result holds the same component objects as both inputs, in order A then B, with no tree
	 * of its own.
	 */
	public static Object3D merge(Object3D objectA, Object3D objectB) {
		Object3D mergedObj = new Object3D();
		mergedObj.components.addAll(objectA.components);
		mergedObj.components.addAll(objectB.components);
		return mergedObj;
	}

	public void addShape(IndexedGeometryArray igeom, Appearance app) {
		// Geometry that is not an indexed triangle array is reported and skipped, but the tree is
		// still cleared.
		IndexedTriangleArray itris = adaptGeometry(igeom);
		if ( itris != null ) {
			this.components.add(new ObjectComponent(itris, app));
		}
		this.bspTree = null;
	}

	/**
	 * Passes through only IndexedTriangleArray instances, without copying. A null geom fails both
	 * tests and then throws on getClass().
	 */
	private IndexedTriangleArray adaptGeometry(GeometryArray geom) {
		if ( geom instanceof IndexedGeometryArray &&
			geom instanceof IndexedTriangleArray ) {
			return (IndexedTriangleArray) geom;
		} else {
			System.out.println("Class " + geom.getClass() + " not supported for Boolean operations!.");
			return null;
		}
	}

	private void initialize(
		IndexedTriangleArray[] itriArray,
		Appearance[] appArray
	) {
		// PRECISION is passed to coordinate quantization, and DUP_PRECISION to duplicate-point
		// detection.
		final int PRECISION = 9;
		final int DUP_PRECISION = 5;

		int numPoints = 0, numCoordIdxs[], numFaces[];
		numCoordIdxs = new int[itriArray.length];
		numFaces = new int[itriArray.length];
		ArrayList[] invalidFaceIndices = new ArrayList[itriArray.length];
		int numIndices = 0;

		// First pass: sizes the combined point and index arrays over all surfaces.
		for (int geomIdx = 0; geomIdx < itriArray.length; geomIdx++) {
			IndexedTriangleArray itris = itriArray[geomIdx];
			numPoints += itris.getVertexCount();
			numIndices += itris.getIndexCount();
			numFaces[geomIdx] = itris.getIndexCount() / 3;
			invalidFaceIndices[geomIdx] = new ArrayList();
		}

		Point3f[] points = new Point3f[numPoints];
		int[] pointIndices = new int[numIndices];
		numPoints = 0;
		numIndices = 0;
		for (int geomIdx = 0; geomIdx < itriArray.length; geomIdx++) {
			IndexedTriangleArray itris = itriArray[geomIdx];

			int[] coordIndices = Java3DGeometryUtils.getIndices("coordinates", itris);
			numCoordIdxs[geomIdx] = coordIndices.length;
			// Shifts this surface's indices past the points already gathered. If the first surface
			// had 8 vertices, the second surface's index 0 becomes 8.
			if ( numPoints > 0 ) {
				for ( int i=0; i<coordIndices.length; i++ ) {
					coordIndices[i] += numPoints;
				}
			}
			System.arraycopy(coordIndices, 0, pointIndices, numIndices, coordIndices.length);
			numIndices += coordIndices.length;

			float[] coords = Java3DGeometryUtils.getFloatData("coordinates", itris);
			for (int ptIdx = 0; ptIdx < coords.length / 3; ptIdx++) {
				points[numPoints] =
					new Point3f(
						coords[ptIdx * 3],
						coords[ptIdx * 3 + 1],
						coords[ptIdx * 3 + 2]);
				numPoints++;
			}
		}

		// ptList supplies the coordinates that pointIndices are read against from here on.
		ArrayList ptList =
			Java3DGeometryUtils.computeDuplicateValuesMap(points, pointIndices, DUP_PRECISION);

		ArrayList<Integer> newIndices = new ArrayList<Integer>();
		// Tracks which surface each combined face belongs to. For numFaces {4,2}, face 4 moves
		// geomIdx to 1 with range 4..6, so face 5 is local face 1. The inner for loop also steps
		// past surfaces that have no faces.
		int geomIdx = 0, geomMinFaceIdx = 0, geomMaxFaceIdx = numFaces[geomIdx];
		for ( int faceIdx=0; faceIdx<pointIndices.length/3; faceIdx++ ) {
			for ( ; faceIdx == geomMaxFaceIdx; geomMaxFaceIdx += numFaces[geomIdx] ) {
				geomMinFaceIdx += numFaces[geomIdx];
				geomIdx++;
			}
			// A triangle that repeats an index after duplicate merging has no area; its
			// surface-local index is recorded for the normal fix-up below.
			if ( pointIndices[faceIdx*3] == pointIndices[faceIdx*3 + 1] ||
				pointIndices[faceIdx*3] == pointIndices[faceIdx*3 + 2] ||
				pointIndices[faceIdx*3 + 1] == pointIndices[faceIdx*3 + 2] )
			{
				// the face is invalid
				System.out.println("Found invalid face at face index " +faceIdx);
				invalidFaceIndices[geomIdx].add(faceIdx - geomMinFaceIdx);
			} else {
				newIndices.add(pointIndices[faceIdx*3]);
				newIndices.add(pointIndices[faceIdx*3 + 1]);
				newIndices.add(pointIndices[faceIdx*3 + 2]);
			}
		}

		// drop the invalid faces of any surface from the index list
		if ( newIndices.size() != pointIndices.length ) {
			pointIndices = new int[newIndices.size()];
			for ( int idx=0; idx<newIndices.size(); idx++ ) {
				pointIndices[idx] = newIndices.get(idx);
			}
		}

		float[] coords = new float[ptList.size() * 3];
		for (int ptIdx = 0; ptIdx < ptList.size(); ptIdx++) {
			Point3f pt = (Point3f) ptList.get(ptIdx);
			coords[ptIdx * 3] = pt.x;
			coords[ptIdx * 3 + 1] = pt.y;
			coords[ptIdx * 3 + 2] = pt.z;
		}

		coords = BSPTreeSandbox.quantizeCoords(coords, PRECISION);

		// Faces for the tree come from every surface together, in global coordinates, before
		// per-surface reindexing.
		ArrayList<PolygonOfPlanes> faces = BSPTree.makePolygons(coords, pointIndices);
		int nextIdx;
		Map<Integer,Integer> globalIdxToLocalIdx =
			new HashMap<Integer,Integer>();
		int globIdx = 0;
		ArrayList badFaceIdxs;
		// For each surface, maps its global point indices to compact local ones in order of first
		// use, so [7,3,7,9] becomes [0,1,0,2]. globIdx keeps running across surfaces because
		// pointIndices holds the kept faces surface after surface.
		for (int surfIdx = 0; surfIdx < itriArray.length; surfIdx++) {
			nextIdx = 0;

			badFaceIdxs = invalidFaceIndices[surfIdx];
			int[] reIndices = new int[numCoordIdxs[surfIdx] - badFaceIdxs.size() * 3];
			for (int locIdx = 0; locIdx < reIndices.length; locIdx++) {
				Integer testIdx = globalIdxToLocalIdx.get(pointIndices[globIdx]);
				if (testIdx == null) {
					globalIdxToLocalIdx.put(pointIndices[globIdx], nextIdx);
					reIndices[locIdx] = nextIdx;
					nextIdx++;
				} else {
					reIndices[locIdx] = testIdx;
				}
				globIdx++;
			}

			// The array is sized by the number of distinct points this surface uses, and each
			// point lands at its local slot.
			float[] reCoords = new float[globalIdxToLocalIdx.size() * 3];
			for (Integer globalIdx : globalIdxToLocalIdx.keySet()) {
				int localIdx = globalIdxToLocalIdx.get(globalIdx);
				reCoords[localIdx * 3] = coords[globalIdx * 3];
				reCoords[localIdx * 3 + 1] = coords[globalIdx * 3 + 1];
				reCoords[localIdx * 3 + 2] = coords[globalIdx * 3 + 2];
			}
			// Cleared so that the next surface's local numbering starts again at 0.
			globalIdxToLocalIdx.clear();

			// Write capabilities are needed before new data can be set; Java3D refuses
			// setCapability on live or compiled geometry.
			if (!itriArray[surfIdx].getCapability(IndexedTriangleArray.ALLOW_COORDINATE_WRITE)) {
				itriArray[surfIdx].setCapability(IndexedTriangleArray.ALLOW_COORDINATE_WRITE);
			}
			if ( !itriArray[surfIdx].getCapability(IndexedTriangleArray.ALLOW_COORDINATE_INDEX_WRITE) ) {
				itriArray[surfIdx].setCapability(IndexedTriangleArray.ALLOW_COORDINATE_INDEX_WRITE);
			}
			Java3DGeometryUtils.setFloatData("coordinates", reCoords, itriArray[surfIdx]);
			Java3DGeometryUtils.setIndices("coordinates", reIndices, itriArray[surfIdx]);

			// When faces were dropped, the normal indices are compacted the same way. They reuse
			// reIndices, whose length already equals the kept index count.
			if ( !badFaceIdxs.isEmpty() ) {
				IndexedTriangleArray itris = itriArray[surfIdx];

				int[] normalIndices = Java3DGeometryUtils.getIndices("normals", itris);
				int numSkipped = 0;
				for ( int faceIdx=0; normalIndices != null && faceIdx<numCoordIdxs[surfIdx]/3; faceIdx++ ) {
					if ( !badFaceIdxs.contains(faceIdx) ) {
						int offset = (faceIdx - numSkipped)*3;
						// numSkipped*3 is subtracted to get the offset into the kept faces. After
						// one skipped face, original face 5 fills face 4.
						reIndices[offset] = normalIndices[faceIdx*3];
						reIndices[offset + 1] = normalIndices[faceIdx*3+1];
						reIndices[offset + 2] = normalIndices[faceIdx*3+2];
					} else {
						numSkipped++;
					}
				}
			
				if ( !itriArray[surfIdx].getCapability(IndexedTriangleArray.ALLOW_NORMAL_INDEX_WRITE) ) {
					itriArray[surfIdx].setCapability(IndexedTriangleArray.ALLOW_NORMAL_INDEX_WRITE);
				}
				Java3DGeometryUtils.setIndices("normals", reIndices, itriArray[surfIdx]);
			}

			// Vertex data is recomputed from the rewritten coordinates and indices.
			ObjectComponent objPart = components.get(surfIdx);
			objPart.computeVertexData();
		}

		bspTree = new BSPTree(faces);
	}

	public Bounds getBounds() {
		return bound;
	}

	public boolean isEmpty() {
		return false;
	}

	public ArrayList<Shape3D> getShapes() {
		ArrayList<Shape3D> shapeList = new ArrayList<Shape3D>();
		Shape3D shape;
		for (ObjectComponent component : this.components) {
			shape = component.getShape();
			if ( shape != null ) {
				shapeList.add(shape);
			}
		}
		return shapeList;
	}

	/**
	 * Builds the BSP tree lazily, and only when it is missing, because initialize also rewrites
	 * each surface's geometry. An object with no components gets no tree.
	 */
	void checkTree() {
		// initialize rewrites each component's geometry, so it runs only when the tree is missing.
		if ( bspTree == null && !components.isEmpty() ) {
			IndexedTriangleArray[] triArr = new IndexedTriangleArray[components.size()];
			Appearance[] appArr = new Appearance[components.size()];
			for ( int i=0; i<components.size(); i++ ) {
				triArr[i] = components.get(i).itris;
				appArr[i] = components.get(i).app;
			}
			initialize(triArr, appArr);
		}
	}

	public Object3D splitFaces(Object3D object, Plane.Orientation side) {
		// object.checkTree also merges duplicates in the argument's geometry before its vertices
		// are read below.
		checkTree();
		object.checkTree();
		// With no components there is no tree, and all of the argument lies outside this object.
		if ( bspTree == null )
			return side == Plane.Orientation.OUTSIDE ? object : new Object3D();

		System.out.println("splitFaces() called.");
		ArrayList<Integer> oldToNewFaceIdxMap = new ArrayList<Integer>();
		ArrayList<PolygonOfPlanes> newFaces = new ArrayList<PolygonOfPlanes>();
		int vertsPerFace = 3;
		Object3D newObject = new Object3D();
		for ( ObjectComponent objComponent : object.components ) {
			IndexedTriangleArray itris = objComponent.itris;
			int[] indices = Java3DGeometryUtils.getIndices("coordinates", itris);

			// Chop up each face of the argument object and keep those parts that lie
			// on the desired side of this object's BSP tree.
			for ( int faceIdx=0; faceIdx<indices.length/3; faceIdx++ ) {
				int idxA = indices[faceIdx*vertsPerFace],
					idxB = indices[faceIdx*vertsPerFace + 1],
					idxC = indices[faceIdx*vertsPerFace + 2];
	        	Point3f[] verts = new Point3f[3];
				// Positions come from the component's vertex data, which is filled in by
				// computeVertexData.
				verts[0] = objComponent.getVertex(idxA).getPosition();
				verts[1] = objComponent.getVertex(idxB).getPosition();
				verts[2] = objComponent.getVertex(idxC).getPosition();
				PolygonOfPoints facePoints = new PolygonOfPoints(verts);

				PolygonOfPlanes face = new PolygonOfPlanes(facePoints);
				// INSIDE chops with chopOffPlus and OUTSIDE with chopOffMinus, and the kept pieces
				// are added to newFaces. Any other value adds nothing.
				switch ( side ) {
					case INSIDE:
						bspTree.root.chopOffPlus(face, newFaces);
						break;
					case OUTSIDE:
						bspTree.root.chopOffMinus(face, newFaces);
						break;
					default:
						System.out.println("Unknown enum value found.");
						break;
				}
				// Stores the running piece count after each face, so the pieces of face i lie
				// between entries i-1 and i. Pieces split 2, 0 and 1 give [2,2,3].
				oldToNewFaceIdxMap.add(newFaces.size());
			}

			// We now have all of the split faces in newFaces,
			// so we can form an IndexedTriangleArray.
			IndexedTriangleArray newTris;
			if ( newFaces.size() > 0 ) {
				Set boundaryPts = new HashSet();
				for ( PolygonOfPlanes splitFace : newFaces ) {
					// Classifies each vertex of a piece against the tree and prints it; COINCIDENT
					// vertices are gathered and printed.
					Plane.Orientation[] orientations = splitFace.orientation(bspTree);
					System.out.print("{");
					for ( Plane.Orientation orient : orientations ) {
						System.out.print(orient + ", ");
					}
					System.out.println("}");
					Vector3f[] verts = splitFace.getVertices();
					for ( int idx = 0; idx<verts.length; idx++ ) {
						if ( orientations[idx] == Plane.Orientation.COINCIDENT ) {
							boundaryPts.add(verts[idx]);
							System.out.println(verts[idx]);
						}
					}
				}
				// Rebuilds a triangle array for this component from its pieces, using the map and
				// the original indices.
				newTris = objComponent.reconstructSurface(oldToNewFaceIdxMap, newFaces, indices);
			} else {
				newTris = null; // No part of the shape is desired here
			}
			if ( newTris != null )
				newObject.addShape(newTris, objComponent.app);

			// Reset objComponent's collision model and the per-component buffers
			objComponent.collisionModel = null;
			oldToNewFaceIdxMap.clear();
			newFaces.clear();
		}

		return newObject;
	}

	public void invertInsideFaces() {
		for ( ObjectComponent myComponent : this.components ) {
			myComponent.invertInsideFaces();
		}
	}

	public void breakEdges(Object3D object) {
	}

	/**
	 * Coordinates change here, so the old tree no longer matches them and is dropped.
	 */
	public void transform(Transform3D trans) {
		bspTree = null;
		for ( ObjectComponent myComponent : this.components ) {
			myComponent.transform(trans);
		}
	}

}
