/*
 * Turns indexed Java3D geometry into a halfedge surface mesh for CSG, and turns the mesh back into
 * Java3D geometry. The constructors copy the appearance. extractData then copies coordinates,
 * normals, colors, texture coordinates and vertex attributes into the inherited lists, and sets
 * the has-flags and the face size. initialize needs all of these: it merges duplicate points,
 * drops faces with repeated indices, creates vertices, and links halfedges into face loops and
 * opposite pairs. toIndexedGeometryArray finds each face corner's values in those same lists by
 * value. getShape and getBranchGroup wrap that geometry with a fresh copy of the appearance.
 */
package seldetro.j3d.bool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point2f;
import javax.vecmath.Point3f;
import javax.vecmath.Point4f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

import org.apache.commons.math3.util.FastMath;

/**
 * This class is for the purpose of running CSG on Java3D models. In order to do so, the
 * given GeometryArray and Appearance on construction need to be stored.
 */
public class HE_SurfaceMeshJava3D extends HE_SurfaceMesh {

  /**
   * Deep copy of the source appearance, or null when none was given. getShape copies it again, so
   * each returned shape has its own appearance.
   */
  Appearance app;

  /**
   * Constructs mesh from Shape3D object
   *
   * @param shape
   *      The shape from which to create the mesh
   */
  public HE_SurfaceMeshJava3D(final Shape3D shape) {
    // Only the geometry at index 0 of the shape is used.
    this.app = (Appearance) shape.getAppearance().cloneNodeComponent(true);
    final GeometryArray geom = (GeometryArray) shape.getGeometry(0);
    if (!(geom instanceof IndexedGeometryArray)) {
      throw new UnsupportedOperationException("HE_SubSurface constructor for "
          + geom.getClass().getCanonicalName() + " unsupported!");
    }
    // extractData must run before initialize, which reads vPerFace, the has-flags and the lists it
    // fills.
    extractData(geom);
    initialize((IndexedGeometryArray) geom, true);
  }

  /**
   * Constructs mesh from geometry and appearance
   *
   * @param geom
   *      The geometry to use to construct the mesh
   * @param app
   *      The appearance to obtain the general texture map
   */
  public HE_SurfaceMeshJava3D(final Geometry geom, final Appearance app) {
    // A null appearance is kept as null; getShape then returns a shape without an appearance.
    this.app = app != null ? (Appearance) app.cloneNodeComponent(true) : null;
    if (!(geom instanceof IndexedGeometryArray)) {
      throw new UnsupportedOperationException("HE_SubSurface constructor for "
          + geom.getClass().getCanonicalName() + " unsupported!");
    }
    extractData((GeometryArray) geom);
    initialize((IndexedGeometryArray) geom, true);
  }

  /**
   * Builds the mesh with no stored appearance.
   */
  public HE_SurfaceMeshJava3D(final Geometry geom) {
    this(geom, null);
  }

  /**
   * Copies the raw float data of the geometry into typed objects in the inherited lists, and
   * records the face size and the attribute count and sizes. A data kind is marked present only
   * when getFloatData returns a non-null array.
   */
  final void extractData(final GeometryArray igeom) {
    vPerFace = Java3DGeometryUtils.getVerticesPerFace(igeom);
    final float[] vertRefs = Java3DGeometryUtils.getFloatData("coordinates", igeom);
    final float[] normalRefs = Java3DGeometryUtils.getFloatData("normals", igeom);
    final float[] colorRefs = Java3DGeometryUtils.getFloatData("colors_3", igeom);
    final float[] texCoordRefs = Java3DGeometryUtils.getFloatData("texture_2", igeom);
    // One slot per vertex attribute, filled from the geometry in the loop below.
    final float[][] vertexAttrRefs = new float[igeom.getVertexAttrCount()][0];
    final int vertexAttributeCount = numAttributes = igeom.getVertexAttrCount();
    final Object[][] vertexAttrs = new Object[vertexAttributeCount][0];
    final int[] attrDims = vertexAttributeDims = new int[vertexAttributeCount];
    // Java3D fills attrDims with the number of floats per element of each attribute, which selects
    // the element type below.
    igeom.getVertexAttrSizes(attrDims);
    for (int vertAttrIdx = 0; vertAttrIdx < vertexAttributeCount; vertAttrIdx++) {
      vertexAttrRefs[vertAttrIdx] = Java3DGeometryUtils.getFloatData("vertexAttributes",
          igeom, vertAttrIdx);
    }
    hasNormals = normalRefs != null;
    hasColor3 = colorRefs != null;
    hasTexCoord2 = texCoordRefs != null;
    hasAttrs = vertexAttributeCount != 0;

    // Coordinates come as x,y,z triples: 12 floats give 4 vertices. The same Vector3f objects go
    // into coordList, which toIndexedGeometryArray later searches by value.
    final Vector3f[] vertices = new Vector3f[vertRefs.length / 3];
    for (int i = 0; i < vertices.length; i++) {
      vertices[i] = new Vector3f(vertRefs[i * 3], vertRefs[i * 3 + 1], vertRefs[i * 3 + 2]);
      coordList.add(vertices[i]);
    }
    if (hasNormals) {
      final Vector3f[] normals = new Vector3f[normalRefs.length / 3];
      for (int i = 0; i < normals.length; i++) {
        normals[i] = new Vector3f(normalRefs[i * 3], normalRefs[i * 3 + 1], normalRefs[i * 3 + 2]);
        normalList.add(normals[i]);
      }
    }
    if (hasColor3) {
      final Color3f[] colors = new Color3f[colorRefs.length / 3];
      for (int i = 0; i < colors.length; i++) {
        colors[i] = new Color3f(colorRefs[i * 3], colorRefs[i * 3 + 1], colorRefs[i * 3 + 2]);
        colorList.add(colors[i]);
      }
    }
    if (hasTexCoord2) {
      // Texture coordinates come in pairs, so 10 floats give 5 TexCoord2f.
      final TexCoord2f[] texCoords = new TexCoord2f[texCoordRefs.length / 2];
      for (int i = 0; i < texCoords.length; i++) {
        texCoords[i] = new TexCoord2f(texCoordRefs[i * 2], texCoordRefs[i * 2 + 1]);
        texCoordList.add(texCoords[i]);
      }
    }
    if (hasAttrs) {
      for (int attrIdx = 0; attrIdx < igeom.getVertexAttrCount(); attrIdx++) {
        if (vertexAttrRefs[attrIdx] != null) {
          // The size selects Float, Point2f, Point3f or Point4f. A null attribute array, or one of
          // any other size, adds no list to vertexAttrLists.
          if (attrDims[attrIdx] == 1) {
            final ArrayList vertexAttrList = new ArrayList();
            vertexAttrs[attrIdx] = new Float[vertexAttrRefs[attrIdx].length / attrDims[attrIdx]];
            for (int i = 0; i < vertexAttrs[attrIdx].length; i++) {
              vertexAttrs[attrIdx][i] = new Float(vertexAttrRefs[attrIdx][i]);
              vertexAttrList.add(vertexAttrs[attrIdx][i]);
            }
            vertexAttrLists.add(vertexAttrList);
          }
          if (attrDims[attrIdx] == 2) {
            final ArrayList vertexAttrList = new ArrayList();
            vertexAttrs[attrIdx] = new Point2f[vertexAttrRefs[attrIdx].length / attrDims[attrIdx]];
            for (int i = 0; i < vertexAttrs[attrIdx].length; i++) {
              vertexAttrs[attrIdx][i] = new Point2f(vertexAttrRefs[attrIdx][i * 2],
                  vertexAttrRefs[attrIdx][i * 2 + 1]);
              vertexAttrList.add(vertexAttrs[attrIdx][i]);
            }
            vertexAttrLists.add(vertexAttrList);
          }
          if (attrDims[attrIdx] == 3) {
            final ArrayList vertexAttrList = new ArrayList();
            vertexAttrs[attrIdx] = new Point3f[vertexAttrRefs[attrIdx].length / attrDims[attrIdx]];
            for (int i = 0; i < vertexAttrs[attrIdx].length; i++) {
              vertexAttrs[attrIdx][i] = new Point3f(vertexAttrRefs[attrIdx][i * 3],
                  vertexAttrRefs[attrIdx][i * 3 + 1], vertexAttrRefs[attrIdx][i * 3 + 2]);
              vertexAttrList.add(vertexAttrs[attrIdx][i]);
            }
            vertexAttrLists.add(vertexAttrList);
          }
          if (attrDims[attrIdx] == 4) {
            final ArrayList vertexAttrList = new ArrayList();
            vertexAttrs[attrIdx] = new Point4f[vertexAttrRefs[attrIdx].length / attrDims[attrIdx]];
            for (int i = 0; i < vertexAttrs[attrIdx].length; i++) {
              vertexAttrs[attrIdx][i] = new Point4f(vertexAttrRefs[attrIdx][i * 4],
                  vertexAttrRefs[attrIdx][i * 4 + 1], vertexAttrRefs[attrIdx][i * 4 + 2],
                  vertexAttrRefs[attrIdx][i * 4 + 3]);
              vertexAttrList.add(vertexAttrs[attrIdx][i]);
            }
            vertexAttrLists.add(vertexAttrList);
          }
        }
      }
    }
  }

  /**
   * Builds the halfedge structure of this mesh from an IndexedGeometryArray
   *
   * @param igeom
   *      An instance of IndexedGeometryArray
   * @param locPerVertexAttributes
   *      Whether vertex attributes are given per vertex rather than per index entry
   */
  final void initialize(final IndexedGeometryArray igeom, final boolean locPerVertexAttributes) {
    // Duplicate removal always runs; the flag only marks that block off.
    final boolean removeDups = true;
    if (vPerFace < 3) {
      throw new UnsupportedOperationException("HE_SubSurface constructor for "
          + igeom.getClass().getCanonicalName() + " unsupported!");
    }
    // Indices and coordinates are read again straight from the geometry, because the block below
    // replaces both.
    int[] coordIndices = Java3DGeometryUtils.getIndices("coordinates", igeom);
    float[] coords = Java3DGeometryUtils.getFloatData("coordinates", igeom);

    /*---- Begin duplicate removal ----*/
    // Removal of duplicate points and degenerate edges.
    if (removeDups) {
      // The raw coordinates become Point3f so that computeDuplicateValuesMap can compare and merge
      // them against coordIndices.
      final Point3f[] points = new Point3f[coords.length / 3];
      for (int ptIdx = 0; ptIdx < coords.length / 3; ptIdx++) {
        points[ptIdx] = new Point3f(coords[ptIdx * 3], coords[ptIdx * 3 + 1], coords[ptIdx * 3 + 2]);
      }
      // The points are built from coords, while coordList keeps the vertices read by extractData;
      // the rebuilt coords gives the positions of the vertices created below.
      final ArrayList ptList = Java3DGeometryUtils.computeDuplicateValuesMap(points, coordIndices, -1);
      // Rebuild coords from the deduplicated points
      coords = new float[ptList.size() * 3];
      // Flattens the merged points back into x,y,z triples. The vertices created below take their
      // positions from this array.
      for (int ptIdx = 0; ptIdx < ptList.size(); ptIdx++) {
        coords[ptIdx * 3] = ((Point3f) ptList.get(ptIdx)).x;
        coords[ptIdx * 3 + 1] = ((Point3f) ptList.get(ptIdx)).y;
        coords[ptIdx * 3 + 2] = ((Point3f) ptList.get(ptIdx)).z;
      }
      // Remove degenerate edges from coordIndices
      final int[] fIdxs = new int[vPerFace];
      final List<Integer> badFaceIdxs = new ArrayList<Integer>();
      // Steps face by face. idx is the offset of the face's first index, and that offset is what
      // badFaceIdxs stores.
      for (int idx = 0; idx < coordIndices.length; idx += vPerFace) {
        // Put face indices into vector form.
        for (int fIdx = 0; fIdx < vPerFace; fIdx++) {
          fIdxs[fIdx] = coordIndices[idx + fIdx];
        }
        // Make sure no two face vertices are the same.
        for (int idx1 = 0; idx1 < vPerFace - 1; idx1++) {
          for (int idx2 = idx1 + 1; idx2 < vPerFace; idx2++) {
            if (fIdxs[idx1] == fIdxs[idx2]) {
              System.out.println("Degenerate edge at face index " + idx / vPerFace + " detected.");
              // With indices (4,4,4), all three pairs match. The contains check keeps that face to
              // one entry, so the array size computed below stays correct.
              if (!badFaceIdxs.contains(idx)) {
                badFaceIdxs.add(idx);
              }
            }
          }
        }
      }
      if (!badFaceIdxs.isEmpty()) {
        // At least one degenerate face was detected, newIndices must be constructed.
        final int[] newIndices = new int[coordIndices.length - badFaceIdxs.size() * vPerFace];
        int nfIdx = 0;
        // Offsets were added in ascending order, so the walk below only ever compares against the
        // next bad offset.
        int badFaceIdx = badFaceIdxs.remove(0);
        for (int fIdx = 0; fIdx < coordIndices.length; fIdx += vPerFace) {
          if (fIdx != badFaceIdx) {
            for (int vIdx = 0; vIdx < vPerFace; vIdx++) {
              newIndices[nfIdx + vIdx] = coordIndices[fIdx + vIdx];
            }
            nfIdx += vPerFace;
          } else if (!badFaceIdxs.isEmpty()) {
            badFaceIdx = badFaceIdxs.remove(0);
          } else {
            badFaceIdx = -1;
          }
        }
        coordIndices = newIndices;
      }
    }
    /*---- End duplicate removal ----*/

    final int[] normIndices = Java3DGeometryUtils.getIndices("normals", igeom);
    // Normal, color, texture and attribute indices come unchanged from the geometry and line up
    // one-to-one with the original index entries.
    final int[] colorIndices = Java3DGeometryUtils.getIndices("colors", igeom);
    final int[] texCoordIndices = Java3DGeometryUtils.getIndices("texturecoordinates", igeom);
    final int[][] attrIndices = new int[numAttributes][];
    for (int attrIdx = 0; attrIdx < attrIndices.length; attrIdx++) {
      attrIndices[attrIdx] = Java3DGeometryUtils.getIndices("attributes", igeom, attrIdx);
    }

    final long[] vertKeyList;
    // Per index entry: every entry gets its own vertex, so shared corners are not joined here.
    // vertKeyList is indexed by index position.
    if (!locPerVertexAttributes) { // Vertex attributes given per triangle.
      perVertexProperties = false;
      vertKeyList = new long[coordIndices.length];
      for (int i = 0; i < coordIndices.length; i++) {
        final HE_Vertex v = new HE_Vertex(new Vector3f(coords[coordIndices[i] * 3],
            coords[coordIndices[i] * 3 + 1], coords[coordIndices[i] * 3 + 2]));
        if (hasNormals) {
          v.setNormal(normalList.get(normIndices[i]));
        }
        if (hasColor3) {
          v.setColor(colorList.get(colorIndices[i]));
        }
        if (hasTexCoord2) {
          v.setTexCoord2f(texCoordList.get(texCoordIndices[i]));
        }
        if (hasAttrs) {
          for (int attrIdx = 0; attrIdx < numAttributes; attrIdx++) {
            final List attList = vertexAttrLists.get(attrIdx);
            v.setAttribute(attrIdx, attList.get(attrIndices[attrIdx][i]));
          }
        }
        addVertex(v);
        vertKeyList[i] = v.getKey();
      }
    } else { // Vertex attributes given per vertex
      // Per coordinate: one vertex per merged point, with vertKeyList indexed by coordinate
      // number.
      perVertexProperties = true;
      // Create vertices
      vertKeyList = new long[coords.length / 3];
      for (int coordIdx = 0; coordIdx < coords.length / 3; coordIdx++) {
        final Vector3f coordPt = new Vector3f(coords[coordIdx * 3], coords[coordIdx * 3 + 1],
            coords[coordIdx * 3 + 2]);
        final HE_Vertex v = new HE_Vertex(coordPt);
        addVertex(v);
        vertKeyList[coordIdx] = v.getKey();
      }
      // Set vertex attributes
      for (int i = 0; i < coordIndices.length; i++) {
        // Several index entries can name the same vertex. Each later entry overwrites the normal,
        // color and attributes set by earlier ones, so the last entry wins.
        final HE_Vertex v = vertices.getByKey(vertKeyList[coordIndices[i]]);
        if (hasNormals) {
          v.setNormal(normalList.get(normIndices[i]));
        }
        if (hasColor3) {
          v.setColor(colorList.get(colorIndices[i]));
        }
        if (hasTexCoord2) {
          v.setTexCoord2f(texCoordList.get(texCoordIndices[i]));
        }
        if (hasAttrs) {
          for (int attrIdx = 0; attrIdx < numAttributes; attrIdx++) {
            final List attList = vertexAttrLists.get(attrIdx);
            v.setAttribute(attrIdx, attList.get(attrIndices[attrIdx][i]));
          }
        }
      }
    }

    // Maps each directed edge key to the latest halfedge stored under it, so the opposite edge can
    // be found in constant time.
    final Map<Long, HE_Halfedge> hePairs = new LinkedHashMap<Long, HE_Halfedge>();
    // Holds every halfedge whose opposite has not been seen yet. Entries are removed once they get
    // a pair.
    boundaryEdges = new LinkedList<HE_Halfedge>();
    int numPairedHalfedges = 0;
    // Build surface faces
    for (int faceIdx = 0; faceIdx < coordIndices.length; faceIdx += vPerFace) {
      final int[] faceIndices = new int[vPerFace];
      for (int edgeIdx = 0; edgeIdx < vPerFace; edgeIdx++) {
        faceIndices[edgeIdx] = coordIndices[faceIdx + edgeIdx];
      }
      // Check for face validity
      if (!validFaceIndices(faceIndices)) {
        System.out.println("Invalid face found at face index " + faceIdx / vPerFace);
        continue;
      }

      final HE_ConvexPolygon f;
      // Faces with three corners become HE_Triangle; every other face size becomes a general
      // convex polygon.
      if (vPerFace == 3) {
        f = new HE_Triangle();
      } else {
        f = new HE_ConvexPolygon();
      }
      final HE_Halfedge[] heArr = new HE_Halfedge[vPerFace];
      addFace(f);
      for (int edgeIdx = 0; edgeIdx < vPerFace; edgeIdx++) {
        final int startCoordIdx = coordIndices[faceIdx + edgeIdx];
        // The modulo wraps the last corner back to the first. With vPerFace 3, faceIdx 6 and
        // edgeIdx 2, endIdx is 6.
        final int endIdx = faceIdx + (edgeIdx + 1) % vPerFace;
        final int endCoordIdx = coordIndices[endIdx];
        final HE_Vertex v;
        if (!locPerVertexAttributes) {
          // Vertices were created per index entry, not per coordinate
          v = vertices.getByKey(vertKeyList[endIdx]);
        } else {
          v = vertices.getByKey(vertKeyList[endCoordIdx]);
        }
        // The halfedge stores its end vertex. Each later halfedge ending at the same vertex
        // replaces the vertex's halfedge reference.
        heArr[edgeIdx] = new HE_Halfedge(v, f);
        v.setHalfedge(heArr[edgeIdx]);
        addHalfedge(heArr[edgeIdx]);
        if (edgeIdx > 0) {
          heArr[edgeIdx - 1].next = heArr[edgeIdx];
        }
        // Packs the start coordinate into the high 32 bits and the end into the low 32 bits. For
        // 2→5 the key is (2<<32)|5.
        final long edgeKey = ((long) startCoordIdx << 32) | endCoordIdx;
        // Swaps the two halves, giving the key the opposite halfedge would have. For 2→5 this is
        // (5<<32)|2, the key of edge 5→2.
        final long qedgeKey = edgeKey >>> 32 | edgeKey << 32;
        // put returns any halfedge already stored with the same direction. The new one replaces it
        // in the map.
        final HE_Halfedge heCollide = hePairs.put(edgeKey, heArr[edgeIdx]);
        if (heCollide != null) {
          // This should only occur if the surface is not a manifold (>2 faces for some edge).
          System.out.println("HE_Mesh non-manifold surface (>2 faces for some edge)!");
        }
        // If the opposite direction was seen earlier, both halfedges are linked as pairs.
        // Otherwise this halfedge waits in boundaryEdges.
        final HE_Halfedge pair = hePairs.get(qedgeKey);
        if (pair != null) {
          // Set pointers for halfedge and pair
          heArr[edgeIdx].pair = pair;
          pair.pair = heArr[edgeIdx];
          // Remove temp pair from border edges list
          boundaryEdges.remove(pair);

          numPairedHalfedges++;

        } else { // Add border edge to list
          // The halfedge stays here until a later face supplies its reverse edge.
          boundaryEdges.add(heArr[edgeIdx]);
        }
      }
      // Initialize face
      f.setHalfedge(heArr[0]);
      heArr[vPerFace - 1].next = heArr[0];
    }
    // Prune lone vertices
    final Iterator<HE_Vertex> vertIter = vertices.iterator();
    // Removes vertices that no halfedge ends at, such as ones only used by skipped faces.
    while (vertIter.hasNext()) {
      final HE_Vertex v = vertIter.next();
      if (v.getHalfedge() == null) {
        vertIter.remove();
      }
    }

    // Halfedges left unpaired after all faces are built are passed to fuseHalfedges.
    if (!boundaryEdges.isEmpty()) {
      // Some halfedges are still unpaired
      fuseHalfedges();
    } else {
      System.out.println("HE_SurfaceMesh creation successful!");
    }
  }

  /**
   * Returns a BranchGroup containing the Shape3D returned by getShape() for this mesh.
   */
  public BranchGroup getBranchGroup() {
    // The group and the shape get the permissions from Java3DUtils.setStandardPermissions before
    // being returned.
    final BranchGroup bspBG = new BranchGroup();
    Java3DUtils.setStandardPermissions(bspBG);

    final Shape3D bspShape = getShape();
    bspBG.addChild(bspShape);

    return bspBG;
  }

  /**
   * Returns a Shape3D with the geometry of this mesh and a copy of its stored Appearance.
   */
  public Shape3D getShape() {
    // Each call builds new geometry from the current faces, so changes made to the mesh since
    // construction show up in the result.
    final Shape3D shape = new Shape3D();
    Java3DUtils.setStandardPermissions(shape);

    final IndexedGeometryArray igeom = this.toIndexedGeometryArray();
    shape.setGeometry(igeom);

    if (app != null) {
      // A fresh deep copy per shape, so edits to one returned shape's appearance do not reach the
      // stored one.
      final Appearance newApp = (Appearance) app.cloneNodeComponent(true);
      Java3DUtils.setStandardPermissions(newApp);
      shape.setAppearance(newApp);
    }

    return shape;
  }

  /**
   * Builds indexed geometry whose value arrays are coordList and the other lists from extractData.
   * Each face corner's index is found by looking up its vertex's values in those lists.
   */
  public IndexedGeometryArray toIndexedGeometryArray() {
    final BranchGroup bspBG = new BranchGroup();
    Java3DUtils.setStandardPermissions(bspBG);

    // Every face is assumed to have vPerFace corners, so 10 triangles give 30 indices.
    final int numIndices = faceCount() * vPerFace;
    // Sizes the vertex arrays to the longest of the four lists, so every list fits into its slot.
    final int numVerts = FastMath.max(coordList.size(),
        FastMath.max(normalList.size(), FastMath.max(colorList.size(), texCoordList.size())));
    // The format flags follow the has-flags from extractData, so the output carries the same kinds
    // of data as the input.
    int flags = GeometryArray.COORDINATES;
    if (hasNormals) {
      flags |= GeometryArray.NORMALS;
    }
    if (hasColor3) {
      flags |= GeometryArray.COLOR_3;
    }
    if (hasTexCoord2) {
      flags |= GeometryArray.TEXTURE_COORDINATE_2;
    }
    if (hasAttrs) {
      flags |= GeometryArray.VERTEX_ATTRIBUTES;
    }

    // Create new geometry depending on if mesh contains triangles or quads
    final IndexedGeometryArray igeom;
    // Any face size other than 3 produces an IndexedQuadArray.
    if (vPerFace == 3) {
      final IndexedTriangleArray itris = new IndexedTriangleArray(numVerts, flags, numIndices);
      igeom = itris;
    } else {
      final IndexedQuadArray iquads = new IndexedQuadArray(numVerts, flags, numIndices);
      igeom = iquads;
    }

    int[] normalIndices = null;
    int[] colorIndices = null;
    int[] texCoordIndices = null;
    int[][] attrIndices = null;
    final int[] coordIndices = new int[faceCount() * vPerFace];
    if (hasNormals) {
      normalIndices = new int[faceCount() * vPerFace];
    }
    if (hasColor3) {
      colorIndices = new int[faceCount() * vPerFace];
    }
    if (hasTexCoord2) {
      texCoordIndices = new int[faceCount() * vPerFace];
    }
    if (hasAttrs) {
      attrIndices = new int[numAttributes][];
      for (int attrIdx = 0; attrIdx < numAttributes; attrIdx++) {
        attrIndices[attrIdx] = new int[faceCount() * vPerFace];
      }
    }
    // Faces and indices are written in the order of the face iterator, vPerFace entries per face.
    final Iterator<HE_Face> faceIter = getFaceIterator();
    int offset = 0;
    for (int faceIdx = 0; faceIdx < faceCount(); faceIdx++) {
      final Iterator<HE_Halfedge> edgeIter = faceIter.next().getEdgeIterator();
      for (int edgeIdx = 0; edgeIdx < vPerFace; edgeIdx++) {
        final HE_Halfedge e = edgeIter.next();
        // List.indexOf compares by equals, so a merged position finds the first equal vector in
        // coordList. A value not in the list gives -1.
        final int ptIdx = coordList.indexOf(e.getEndVertex().getPosition());
        coordIndices[offset + edgeIdx] = ptIdx;
        if (hasNormals) {
          final int nIdx = normalList.indexOf(e.getEndVertex().getNormal());
          normalIndices[offset + edgeIdx] = nIdx;
        }
        if (hasColor3) {
          final int cIdx = colorList.indexOf(e.getEndVertex().getColor());
          colorIndices[offset + edgeIdx] = cIdx;
        }
        if (hasTexCoord2) {
          final int texIdx = texCoordList.indexOf(e.getEndVertex().getTexCoord2f());
          texCoordIndices[offset + edgeIdx] = texIdx;
        }
        if (hasAttrs) {
          for (int attrIdx = 0; attrIdx < numAttributes; attrIdx++) {
            final List attrList = vertexAttrLists.get(attrIdx);
            final int aIdx = attrList.indexOf(e.getEndVertex().getAttribute(attrIdx));
            attrIndices[attrIdx][offset + edgeIdx] = aIdx;
          }
        }
      }
      offset += vPerFace;
    }

    // Positions are copied into new Point3f objects in coordList order, matching the indices
    // above.
    final Point3f[] ptArr = new Point3f[coordList.size()];
    for (int i = 0; i < coordList.size(); i++) {
      ptArr[i] = new Point3f(coordList.get(i));
    }
    igeom.setCoordinates(0, ptArr);
    igeom.setCoordinateIndices(0, coordIndices);
    if (hasNormals) {
      final Vector3f[] normArr = normalList.toArray(new Vector3f[normalList.size()]);
      igeom.setNormals(0, normArr);
      igeom.setNormalIndices(0, normalIndices);
    }
    if (hasColor3) {
      final Color3f[] colorArr = colorList.toArray(new Color3f[colorList.size()]);
      igeom.setColors(0, colorArr);
      igeom.setColorIndices(0, colorIndices);
    }
    if (hasTexCoord2) {
      final TexCoord2f[] texCoordArr = texCoordList.toArray(new TexCoord2f[texCoordList.size()]);
      igeom.setTextureCoordinates(0, 0, texCoordArr);
      igeom.setTextureCoordinateIndices(0, 0, texCoordIndices);
    }
    if (hasAttrs) {
      for (int attrIdx = 0; attrIdx < numAttributes; attrIdx++) {
        final List attrList = vertexAttrLists.get(attrIdx);
        final Object[] attrArr = attrList.toArray(new Object[attrList.size()]);
        // The element type must match the size read in extractData: sizes 1 to 4 map to Float,
        // Point2f, Point3f and Point4f.
        switch (vertexAttributeDims[attrIdx]) {
          case 1:
            // Flatten Float[] into float[]
            final float[] flts = new float[attrArr.length];
            // Java3D takes size-1 attributes as a plain float array, so the boxed Float values are
            // unwrapped.
            for (int i = 0; i < attrArr.length; i++) {
              flts[i] = ((Float) attrArr[i]).floatValue();
            }
            igeom.setVertexAttrs(attrIdx, 0, flts);
            break;
          case 2:
            igeom.setVertexAttrs(attrIdx, 0, (Point2f[]) attrList.toArray(new Point2f[attrArr.length]));
            break;
          case 3:
            igeom.setVertexAttrs(attrIdx, 0, (Point3f[]) attrList.toArray(new Point3f[attrArr.length]));
            break;
          case 4:
            igeom.setVertexAttrs(attrIdx, 0, (Point4f[]) attrList.toArray(new Point4f[attrArr.length]));
            break;
        }
        // Indices are written for every attribute, including any whose size matched no case above.
        igeom.setVertexAttrIndices(attrIdx, 0, attrIndices[attrIdx]);
      }
    }

    return igeom;
  }
  
}
