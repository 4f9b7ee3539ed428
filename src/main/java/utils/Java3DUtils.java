/*
 * Static helpers for Java 3D scene graphs. getSubGraphShapes walks a BranchGroup to collect
 * shapes, and getCoordinateCount and convertToIndexedPointArray both use it, so they visit the
 * same geometries in the same order when sizing and filling one merged white point cloud. Other
 * helpers convert between vecmath tuple arrays, flat float or double arrays, math.Matrix and
 * Transform3D. They also compute per-axis bounds and means, and build random transforms from one
 * shared static Random. The setStandardPermissions overloads and SetLimitedTransformGroupPerms set
 * capability bits, which Java 3D accepts only before a node is live or compiled, so they must run
 * before the objects are attached.
 */
package utils;

import datastructures.j3d.surface.DynamicShape3D;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.Locale;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.VirtualUniverse;
import javax.vecmath.Color3f;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Tuple2f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.Matrix;

import shapes.ColorCube;
import shapes.ColorPlane;

/**
 * Holds only static members apart from the random generator field, so callers use the class name
 * and never need an instance.
 */
public class Java3DUtils {
  public Java3DUtils() {
  }

  /**
   * Merges every GeometryArray vertex of every DynamicShape3D found under shapeBG into one
   * IndexedPointArray. Index i refers to coordinate i, and every point is colored white.
   */
  public static IndexedPointArray convertToIndexedPointArray(BranchGroup shapeBG) {
    //First, get all of the DynamicShape3D's in the provided subgraph
    int numVertices = Java3DUtils.getCoordinateCount(shapeBG);
    Vector shapeVector = Java3DUtils.getSubGraphShapes(shapeBG);
    Point3f[] points = new Point3f[numVertices];
    int globalIndex = 0;
    Enumeration shapes = shapeVector.elements();
    while(shapes.hasMoreElements()) {
      Object obj = shapes.nextElement();
      if(obj instanceof DynamicShape3D) {
        DynamicShape3D shape = (DynamicShape3D)obj;
        Enumeration geometries = shape.getAllGeometries();
        while(geometries.hasMoreElements()) {
          //switch according to the type of geometry
          Geometry geom = (Geometry)geometries.nextElement();
          if(geom instanceof GeometryArray) {
            GeometryArray geomArray = (GeometryArray)geom;
            // Only the valid vertex count is read, matching the amount that getCoordinateCount
            // added for this geometry.
            Point3f[] coordinatesTmp = new Point3f[geomArray.getValidVertexCount()];
            for(int i=0;i<coordinatesTmp.length;i++) {
               // Each slot gets its own Point3f before universalGetCoordinates runs, so that
               // helper has an object to write into.
               coordinatesTmp[i] = new Point3f();
            }
            Java3DGeometryUtils.universalGetCoordinates(coordinatesTmp, geomArray);
            for(int i=0;i<coordinatesTmp.length;i++) {
              // globalIndex carries on across shapes and geometries. For example, shapes with 4
              // and 3 valid vertices fill slots 0 to 3 and then 4 to 6.
              points[globalIndex++] = coordinatesTmp[i];
            }
          } else {
            System.out.println("Shape3DDataGenerator::makeIterator() - "+
                               "I don't know how to make an iterator for class "+geom.getClass());
          }
        }
      }
    }
    // Identity indices: the coordinate and the color of point i both come from entry i. For
    // example, 7 points give indices 0 to 6.
    int[] indices = new int[points.length];
    for(int i=0;i<points.length;i++) {
      indices[i] = i;
    }
    // The vertex count and the index count are both points.length, because each vertex is
    // referenced exactly once.
    IndexedPointArray pointGeom = new IndexedPointArray(points.length,
                                            GeometryArray.COORDINATES |
                                            GeometryArray.COLOR_3, // 4 = color array
                                            points.length);
    pointGeom.setCoordinates(0,points);
    pointGeom.setCoordinateIndices(0, indices);
    pointGeom.setColorIndices(0,indices);
    // Color every point white.
    Color3f[] colors = new Color3f[points.length];
    for (int i = 0; i < colors.length; i++) {
        // setColor writes straight into the geometry's color list, so each point i is white by way
        // of its color index i.
        pointGeom.setColor(i, new Color3f(1,1,1));
    }
    // IndexedPointArray is an IndexedGeometryArray, so overload resolution picks the indexed
    // setStandardPermissions, which also grants the index read and write capabilities.
    setStandardPermissions(pointGeom);
    return pointGeom;
  }

  /**
   * Reads x, y, z triples from an interleaved array. The length must be a multiple of 3: a length
   * of 4 gives one slot, and the second pass reads past the end.
   */
  public static Point3f[] convertFloatArrayToPoint3fArray(float[] coordinates) {
    Point3f[] points = new Point3f[coordinates.length / 3];
    for (int i = 0; i < coordinates.length; i = i + 3) {
      points[i / 3] = new Point3f(coordinates[i],
                                  coordinates[i + 1],
                                  coordinates[i + 2]);
    }
    return points;
  }

  /**
   * Widens each float component to double and builds new points, so later changes to the result do
   * not touch pts.
   */
  public static Point3d[] convertPoint3farrayToPoint3dArray(Point3f[] pts) {

      Point3d[] newArray = new Point3d[pts.length];
      for (int ptIdx = 0; ptIdx < pts.length; ptIdx++) {
          newArray[ptIdx] = new Point3d((double) pts[ptIdx].x, (double) pts[ptIdx].y, (double) pts[ptIdx].z);
      }
      return newArray;

  }

  /**
   * 2 floats per point
   */
  public static float[] convertPoint2fArrayToFloatArray(Point2f[] coordinates) {
    // The cast relies on Java array covariance, because Point2f extends Tuple2f. The shared
    // converter reads only x and y.
    return convertTuple2fArrayToFloatArray( (Tuple2f[]) coordinates);
  }

  /**
   * 2 floats per vector
   */
  public static float[] convertVector2fArrayToFloatArray(Vector2f[] vectors) {
    return convertTuple2fArrayToFloatArray( (Tuple2f[]) vectors);
  }

  /**
   * 2 floats per vector
   */
  public static float[] convertTexCoord2fArrayToFloatArray(TexCoord2f[] vectors) {
    return convertTuple2fArrayToFloatArray( (Tuple2f[]) vectors);
  }

  /**
   * 2 floats per tuple
   */
  public static float[] convertTuple2fArrayToFloatArray(Tuple2f[] tuples) {
    // Layout is x0, y0, x1, y1 and so on. For example, tuples (1,2) and (3,4) give {1,2,3,4}.
    float[] tupleXYZList = new float[tuples.length *  2];
    for (int i = 0; i < tuples.length; i++) {
      tupleXYZList[i * 2] = tuples[i].x;
      tupleXYZList[i*2+1] = tuples[i].y;
    }
    return tupleXYZList;
  }

  /**
   * 3 floats per point
   */
  public static float[] convertPoint3fArrayToFloatArray(Point3f[] coordinates) {
    return convertTuple3fArrayToFloatArray( (Tuple3f[]) coordinates);
  }

  /**
   * 3 floats per vector
   */
  public static float[] convertVector3fArrayToFloatArray(Vector3f[] vectors) {
    return convertTuple3fArrayToFloatArray( (Tuple3f[]) vectors);
  }

  /**
   * 3 floats per tuple
   */
  public static float[] convertTuple3fArrayToFloatArray(Tuple3f[] tuples) {
    // Layout is x, y, z interleaved, so tuple i occupies slots 3i to 3i+2. For example, (1,2,3)
    // and (4,5,6) give {1,2,3,4,5,6}.
    float[] tupleXYZList = new float[tuples.length *  3];
    for (int i = 0; i < tuples.length; i++) {
      tupleXYZList[i * 3] = tuples[i].x;
      tupleXYZList[i * 3 + 1] = tuples[i].y;
      tupleXYZList[i * 3 + 2] = tuples[i].z;
    }
    return tupleXYZList;
  }

  /**
   * 3 doubles per point
   */
  public static double[] convertPoint3dArrayToFloatArray(Point3d[] coordinates) {
    // The result is a double[], so all double precision is kept despite the method name.
    return convertTuple3dArrayToDoubleArray( (Tuple3d[]) coordinates);
  }

  /**
   * 3 doubles per vector
   */
  public static double[] convertVector3dArrayToFloatArray(Point3d[] vectors) {
    return convertTuple3dArrayToDoubleArray( (Tuple3d[]) vectors);
  }

  /**
   * 3 doubles per tuple
   */
  public static double[] convertTuple3dArrayToDoubleArray(Tuple3d[] tuples) {
    // Same interleaved layout as the float version. An empty input gives an empty array.
    double[] tupleXYZList = new double[tuples.length *  3];
    for (int i = 0; i < tuples.length; i++) {
      tupleXYZList[i * 3] = tuples[i].x;
      tupleXYZList[i * 3 + 1] = tuples[i].y;
      tupleXYZList[i * 3 + 2] = tuples[i].z;
    }
    return tupleXYZList;
  }

  public static Vector3f[] convertFloatArrayToVector3fArray(float[] coordinates) {
    // The same multiple-of-3 precondition as convertFloatArrayToPoint3fArray applies here.
    Vector3f[] points = new Vector3f[coordinates.length / 3];
    for (int i = 0; i < coordinates.length; i = i + 3) {
      points[i / 3] = new Vector3f(coordinates[i],
                                  coordinates[i + 1],
                                  coordinates[i + 2]);
    }
    return points;
  }

  public static Point3d[] convertFloatArrayToPoint3dArray(float[] coordinates) {
    // Each float is widened to double when the Point3d is built, so values are exact copies of the
    // floats.
    Point3d[] points = new Point3d[coordinates.length / 3];
    for (int i = 0; i < coordinates.length; i = i + 3) {
      points[i / 3] = new Point3d(coordinates[i],
                              coordinates[i + 1],
                              coordinates[i + 2]);
    }
    return points;
  }

  public static Vector3d[] convertFloatArrayToVector3dArray(float[] coordinates) {
    // Three consecutive floats become one Vector3d, with the same length precondition as the other
    // float-array readers.
    Vector3d[] points = new Vector3d[coordinates.length / 3];
    for (int i = 0; i < coordinates.length; i = i + 3) {
      points[i / 3] = new Vector3d(coordinates[i],
                              coordinates[i + 1],
                              coordinates[i + 2]);
    }
    return points;
  }


  /**
   *  sums the number of coordinates in a BranchGroup
   */
  public static int getCoordinateCount(BranchGroup shapeBG) {
    //First, get all of the DynamicShape3D's in the provided subgraph
    int totalCount = 0;
    // The traversal rules of getSubGraphShapes decide which shapes are counted, and only
    // DynamicShape3D entries holding GeometryArray geometries add to the total.
    Vector shapeVector = Java3DUtils.getSubGraphShapes(shapeBG);

    Enumeration shapes = shapeVector.elements();
    while(shapes.hasMoreElements()) {
      Object obj = shapes.nextElement();
      if(obj instanceof DynamicShape3D) {
        DynamicShape3D shape = (DynamicShape3D)obj;
        Enumeration geometries = shape.getAllGeometries();
        while(geometries.hasMoreElements()) {
          //switch according to the type of geometry
          Geometry geom = (Geometry)geometries.nextElement();
          if(geom instanceof GeometryArray) {
            GeometryArray geomArray = (GeometryArray)geom;
            totalCount += geomArray.getValidVertexCount();
          }
        }
      }
    }
    // The printed shape count includes collected shapes that are not DynamicShape3D, so it can
    // exceed the number that added points.
    System.out.println("Geometry has "+shapeVector.size()+" shapes and "+totalCount+" points.");
    return totalCount;
  }

  /**
   * Depth-first, pre-order search for the first BranchGroup child whose String user data equals
   * userDataString. Children are checked before their subtrees, and siblings in child order. The
   * rootBG itself is never matched. It returns null when nothing matches or when the root's
   * children cannot be read.
   */
  public static BranchGroup searchBranchGroupSubTree(Group rootBG, String userDataString) {
    if (rootBG.getCapability(rootBG.ALLOW_CHILDREN_READ)) {
      Enumeration children = rootBG.getAllChildren();
      int childnum = 1;
      while (children.hasMoreElements()) {
        Node node = (Node)children.nextElement();
        String usrData = null;
        if (node instanceof BranchGroup)
          usrData = (String)((BranchGroup)node).getUserData();
        if (usrData !=null) {
          if(usrData.equals(userDataString) && node instanceof BranchGroup) {
            // This log line prints rootBG's user data, which may be null.
            System.out.println("Looking for " + userDataString + " Found BranchGroup Object in Tree - " + String.valueOf(rootBG.getUserData()));
            return (BranchGroup)node;
          } else {
            System.out.println("Looking for " + userDataString + " Found Object in Tree - " + usrData.toString());
          }
        }
        // A matching BranchGroup has already returned above, so this recursion only follows groups
        // that did not match, including BranchGroups with other user data.
        if (node instanceof Group) {
          Group group = (Group)node;
          if (group.getCapability(group.ALLOW_CHILDREN_READ)) {
            BranchGroup foundGroup = searchBranchGroupSubTree(group, userDataString);
            if(foundGroup != null)
              return foundGroup;
          } else {System.out.println("Cannot access children for this Group.");}
        }
      }
    } else { System.out.println("Cannot access children for this Group.");}
    // Each recursive call that finds nothing prints this line too, so one failed search can print
    // it once per readable group visited.
    System.out.println("Could not find Group in provided BranchGraph!");
    return null;
  }

  /**
   * Collects shapes under branchParent by recursing only into child BranchGroups. Other group
   * kinds, such as TransformGroup, are not descended into, so shapes under them are left out. The
   * result is empty when the children of branchParent cannot be read.
   */
  public static Vector getSubGraphShapes(BranchGroup branchParent) {
    Vector shapeVector = new Vector();
    if(branchParent.getCapability(branchParent.ALLOW_CHILDREN_READ)) {
      Enumeration children = branchParent.getAllChildren();
      int childnum = 1;
      while (children.hasMoreElements()) {
        Node node = (Node)children.nextElement();
        if(node instanceof Group) {
          Group group = (Group)node;
          // A BranchGroup whose children cannot be read is skipped quietly, together with
          // everything below it.
          if (group.getCapability(group.ALLOW_CHILDREN_READ)) {
            if (group instanceof BranchGroup)
              shapeVector.addAll(Java3DUtils.getSubGraphShapes((BranchGroup)group));
          }
        } else if(node instanceof Shape3D) {
          if(node!=null) {
            shapeVector.add((Shape3D)node);
          }
        } else if((node instanceof ColorPlane) || (node instanceof ColorCube)) {
          if(node!=null) {
            // Nodes of ColorPlane or ColorCube are cast to Shape3D before they are stored, just
            // like ordinary Shape3D children.
            shapeVector.add((Shape3D)node);
          }
        }
      }//while(children)
    }//if(canread)
    return shapeVector;
  }

  /**
   * convert Tuple3d[] to Matrix
   */
  public static Matrix convertTuple3dArrayToMatrix(Tuple3d[] points) {
    // Builds an n-by-3 Matrix, with row i holding point i's x, y, z. An empty input gives a 0-by-3
    // Matrix.
    Matrix M = new Matrix(points.length, 3);
    for (int i = 0; i < points.length; i++) {
      M.data[i][0] = points[i].x;
      M.data[i][1] = points[i].y;
      M.data[i][2] = points[i].z;
    }
    return M;
  }

  public static Matrix convertTuple3fArrayToMatrix(Tuple3f[] points) {
    // Float components are widened into the Matrix's double entries, giving one row per point.
    Matrix M = new Matrix(points.length, 3);
    for (int i = 0; i < points.length; i++) {
      M.data[i][0] = points[i].x;
      M.data[i][1] = points[i].y;
      M.data[i][2] = points[i].z;
    }
    return M;
  }

  /**
   * convert matrix to Point3d[]
   */
  public static Point3d[] convertMatrixToPoint3dArray(Matrix matrix) {
    Point3d[] points = null;
    // A null result means the shape was not n-by-3 or there were no rows. For example, a 4x4
    // Matrix gives null and a 2x3 Matrix gives two points.
    if (matrix.getColumns() == 3 && matrix.getRows() != 0) {
      points = new Point3d[matrix.getRows()];
      for (int i = 0; i < matrix.getRows(); i++) {
        points[i] = new Point3d( matrix.data[i][0],
                                matrix.data[i][1],
                                matrix.data[i][2]);
      }
    }
    else {
      return null;
    }
    return points;
  }

  /**
   * Convert Matrix to Vector3f[]
   */
  public static Vector3f[] convertMatrixToVector3fArray(Matrix matrix) {
    Vector3f[] vectors = null;
    // Uses the same n-by-3 check as convertMatrixToPoint3dArray. Entries are narrowed from double
    // to float, so precision beyond float is lost.
    if (matrix.getColumns() == 3 && matrix.getRows() != 0) {
      vectors = new Vector3f[matrix.getRows()];
      for (int i = 0; i < matrix.getRows(); i++) {
        vectors[i] = new Vector3f( (float) matrix.data[i][0],
                                  (float) matrix.data[i][1],
                                  (float) matrix.data[i][2]);
      }
    } else {
      return null;
    }
    return vectors;
  }


  /**
   * Grants read and write access to bounds, appearance, geometry and pickability, plus
   * local-to-vworld reading and pick reporting. It then marks the shape pickable, so picking can
   * report this shape and its geometry can be swapped after it is live.
   */
  public static void setStandardPermissions(Shape3D theshape) {
    theshape.setCapability(Shape3D.ALLOW_BOUNDS_READ);
    theshape.setCapability(Shape3D.ALLOW_BOUNDS_WRITE);
    theshape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
    theshape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
    theshape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
    theshape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
    theshape.setCapability(Shape3D.ALLOW_LOCAL_TO_VWORLD_READ);
    theshape.setCapability(Shape3D.ALLOW_PICKABLE_READ);
    theshape.setCapability(Shape3D.ALLOW_PICKABLE_WRITE);
    theshape.setCapability(Shape3D.ENABLE_PICK_REPORTING);
    theshape.setPickable(true);
  }

  /**
   * This list is the GeometryArray subset of the indexed
   * list below.
   */
  public static void setStandardPermissions(GeometryArray geom) {
    geom.setCapability(GeometryArray.ALLOW_INTERSECT);
    geom.setCapability(GeometryArray.ALLOW_FORMAT_READ);
    geom.setCapability(GeometryArray.ALLOW_COUNT_READ);
    geom.setCapability(GeometryArray.ALLOW_COUNT_WRITE);
    geom.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
    geom.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
    geom.setCapability(GeometryArray.ALLOW_NORMAL_READ);
    geom.setCapability(GeometryArray.ALLOW_NORMAL_WRITE);
    geom.setCapability(GeometryArray.ALLOW_COLOR_READ);
    geom.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
    geom.setCapability(GeometryArray.ALLOW_TEXCOORD_READ);
    geom.setCapability(GeometryArray.ALLOW_TEXCOORD_WRITE);
    // The bitmask test checks whether the vertex format includes BY_REFERENCE. The reference-data
    // capabilities are granted only for geometry that keeps its data by reference.
    boolean byReference = ((geom.getVertexFormat() & GeometryArray.BY_REFERENCE) == GeometryArray.BY_REFERENCE);
    if(byReference) {
      geom.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
      geom.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);
    }
  }

  /**
   * A superset of the GeometryArray overload that adds read and write access to the coordinate,
   * normal, color, texture-coordinate and vertex-attribute index lists.
   */
  public static void setStandardPermissions(IndexedGeometryArray igeom) {
    igeom.setCapability(IndexedGeometryArray.ALLOW_INTERSECT);
    igeom.setCapability(IndexedGeometryArray.ALLOW_FORMAT_READ);
    igeom.setCapability(IndexedGeometryArray.ALLOW_COUNT_READ);
    igeom.setCapability(IndexedGeometryArray.ALLOW_COUNT_WRITE);
    igeom.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_READ);
    igeom.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_WRITE);
    igeom.setCapability(IndexedGeometryArray.ALLOW_NORMAL_READ);
    igeom.setCapability(IndexedGeometryArray.ALLOW_NORMAL_WRITE);
    igeom.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_READ);
    igeom.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_READ);
    igeom.setCapability(IndexedGeometryArray.ALLOW_COORDINATE_INDEX_WRITE);
    igeom.setCapability(IndexedGeometryArray.ALLOW_NORMAL_INDEX_WRITE);
    igeom.setCapability(IndexedGeometryArray.ALLOW_COLOR_READ);
    igeom.setCapability(IndexedGeometryArray.ALLOW_COLOR_WRITE);
    igeom.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_READ);
    igeom.setCapability(IndexedGeometryArray.ALLOW_COLOR_INDEX_WRITE);
    igeom.setCapability(IndexedGeometryArray.ALLOW_TEXCOORD_READ);
    igeom.setCapability(IndexedGeometryArray.ALLOW_TEXCOORD_WRITE);
    igeom.setCapability(IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_READ);
    igeom.setCapability(IndexedGeometryArray.ALLOW_TEXCOORD_INDEX_WRITE);
    igeom.setCapability(IndexedGeometryArray.ALLOW_VERTEX_ATTR_READ);
    igeom.setCapability(IndexedGeometryArray.ALLOW_VERTEX_ATTR_WRITE);
    igeom.setCapability(IndexedGeometryArray.ALLOW_VERTEX_ATTR_INDEX_READ);
    igeom.setCapability(IndexedGeometryArray.ALLOW_VERTEX_ATTR_INDEX_WRITE);
    // Same BY_REFERENCE bit test as the GeometryArray overload.
    boolean byReference = ((igeom.getVertexFormat() & IndexedGeometryArray.BY_REFERENCE) == IndexedGeometryArray.BY_REFERENCE);
    if(byReference) {
      igeom.setCapability(IndexedGeometryArray.ALLOW_REF_DATA_READ);
      igeom.setCapability(IndexedGeometryArray.ALLOW_REF_DATA_WRITE);
    }
  }


  /**
   * Lets the group be detached, have its children read, replaced or extended, and take part in
   * picking. ALLOW_CHILDREN_READ is what searchBranchGroupSubTree, getSubGraphShapes and
   * printGroup check before they descend.
   */
  public static void setStandardPermissions(BranchGroup bgroup) {
    bgroup.setCapability(bgroup.ALLOW_BOUNDS_READ);
    bgroup.setCapability(bgroup.ALLOW_BOUNDS_WRITE);
    bgroup.setCapability(bgroup.ALLOW_CHILDREN_READ);
    bgroup.setCapability(bgroup.ALLOW_CHILDREN_WRITE);
    bgroup.setCapability(bgroup.ALLOW_CHILDREN_EXTEND);
    bgroup.setCapability(bgroup.ALLOW_LOCAL_TO_VWORLD_READ);
    bgroup.setCapability(bgroup.ALLOW_DETACH);
    bgroup.setCapability(bgroup.ALLOW_PICKABLE_READ);
    bgroup.setCapability(bgroup.ALLOW_PICKABLE_WRITE);
    bgroup.setCapability(bgroup.ENABLE_PICK_REPORTING);
    bgroup.setPickable(true);
  }

  /**
   * The transform read and write capabilities allow the group's Transform3D to be changed after
   * the group is live. The children capabilities allow it to be walked and edited.
   */
  public static void setStandardPermissions(TransformGroup tgroup) {
    tgroup.setCapability(tgroup.ALLOW_TRANSFORM_READ);
    tgroup.setCapability(tgroup.ALLOW_TRANSFORM_WRITE);
    tgroup.setCapability(tgroup.ALLOW_CHILDREN_READ);
    tgroup.setCapability(tgroup.ALLOW_CHILDREN_WRITE);
    tgroup.setCapability(tgroup.ALLOW_CHILDREN_EXTEND);
    tgroup.setCapability(tgroup.ALLOW_LOCAL_TO_VWORLD_READ);
    tgroup.setCapability(tgroup.ALLOW_PICKABLE_READ);
    tgroup.setCapability(tgroup.ALLOW_PICKABLE_WRITE);
    tgroup.setCapability(tgroup.ENABLE_PICK_REPORTING);
    tgroup.setPickable(true);
  }

  /**
   * Identical to the TransformGroup setStandardPermissions except that ALLOW_PICKABLE_READ and
   * ALLOW_PICKABLE_WRITE are not granted. Pick reporting is still enabled.
   */
  public static void SetLimitedTransformGroupPerms(TransformGroup tgroup) {
    tgroup.setCapability(tgroup.ALLOW_TRANSFORM_READ);
    tgroup.setCapability(tgroup.ALLOW_TRANSFORM_WRITE);
    tgroup.setCapability(tgroup.ALLOW_CHILDREN_READ);
    tgroup.setCapability(tgroup.ALLOW_CHILDREN_WRITE);
    tgroup.setCapability(tgroup.ALLOW_CHILDREN_EXTEND);
    tgroup.setCapability(tgroup.ALLOW_LOCAL_TO_VWORLD_READ);
    tgroup.setCapability(tgroup.ENABLE_PICK_REPORTING);
    tgroup.setPickable(true);
  }

  /**
   * Allows each listed attribute bundle of the appearance, such as polygon, point, material,
   * coloring, transparency and texture, to be read or swapped after the appearance is live.
   */
  public static void setStandardPermissions(Appearance a) {
    a.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
    a.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
    a.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
    a.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
    a.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
    a.setCapability(Appearance.ALLOW_MATERIAL_READ);
    a.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
    a.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
    a.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
    a.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
    a.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ);
    a.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
    a.setCapability(Appearance.ALLOW_TEXTURE_READ);
    a.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
  }

  public static void setStandardPermissions(Material m) {
    // Allows the material's color components to be read and changed while it is in use.
    m.setCapability(Material.ALLOW_COMPONENT_READ);
    m.setCapability(Material.ALLOW_COMPONENT_WRITE);
  }

  /**
   * Arithmetic mean of the points. For example, (0,0,0) and (2,4,6) give (1,2,3). An empty array
   * divides 0 by 0 and gives NaN in each component.
   */
  public static Point3d getDataCenterXYZ(Point3d[] coordinates) {
    Point3d datacenter = new Point3d(0, 0, 0);
    int totalpoints = coordinates.length;
    for (int j = 0; j < coordinates.length; j++) {
      Point3d curPoint = coordinates[j];
      datacenter.x += curPoint.x;
      datacenter.y += curPoint.y;
      datacenter.z += curPoint.z;
    }
    datacenter.x /= (double) totalpoints;
    datacenter.y /= (double) totalpoints;
    datacenter.z /= (double) totalpoints;
    return datacenter;
  }

  /**
   * Float version of the mean. Sums are kept in float, so large point counts or large values lose
   * precision before the division.
   */
  public static Point3f getDataCenterXYZ(Point3f[] coordinates) {
    Point3f datacenter = new Point3f(0, 0, 0);
    int totalpoints = coordinates.length;
    for (int j = 0; j < coordinates.length; j++) {
      Point3f curPoint = coordinates[j];
      datacenter.x += curPoint.x;
      datacenter.y += curPoint.y;
      datacenter.z += curPoint.z;
    }
    datacenter.x /= (float) totalpoints;
    datacenter.y /= (float) totalpoints;
    datacenter.z /= (float) totalpoints;
    return datacenter;
  }

  /**
   * gets zero centered data points.  changes the array passed to it in
   * addition to returning a reference.
   */
  public static Point3f[] getZeroCenterXYZ(Point3f[] coordinates) {
    // The center is computed in full before any point is shifted, so every point is moved by the
    // same offset.
    Point3f datacenter = getDataCenterXYZ(coordinates);
    Point3f[] zeroCentered = new Point3f[coordinates.length];
    for (int j = 0; j < coordinates.length; j++) {
      Point3f curPoint = coordinates[j];
      curPoint.x -= datacenter.x;
      curPoint.y -= datacenter.y;
      curPoint.z -= datacenter.z;
      // The new array holds the same Point3f objects that were shifted in place, not copies.
      zeroCentered[j] = curPoint;
    }
    return zeroCentered;
  }

  /**
   * Returns a Point3d typed as Tuple3d, holding the per-component mean. An empty array gives NaN
   * components.
   */
  public static Tuple3d getAverage(Tuple3d[] vectors) {
    Point3d datacenter = new Point3d(0, 0, 0);
    int totalvectors = vectors.length;
    for (int j = 0; j < vectors.length; j++) {
      Tuple3d curVector = vectors[j];
      datacenter.x += curVector.x;
      datacenter.y += curVector.y;
      datacenter.z += curVector.z;
    }
    datacenter.x /= (double) totalvectors;
    datacenter.y /= (double) totalvectors;
    datacenter.z /= (double) totalvectors;
    return datacenter;
  }

  /**
   * Same averaging as the double version, returned as a Point3f.
   */
  public static Tuple3f getAverage(Tuple3f[] vectors) {
    Point3f datacenter = new Point3f(0, 0, 0);
    int totalvectors = vectors.length;
    for (int j = 0; j < vectors.length; j++) {
      Tuple3f curVector = vectors[j];
      datacenter.x += curVector.x;
      datacenter.y += curVector.y;
      datacenter.z += curVector.z;
    }
    datacenter.x /= (float) totalvectors;
    datacenter.y /= (float) totalvectors;
    datacenter.z /= (float) totalvectors;
    return datacenter;
  }

  public static Point3f getMinXYZ(Point3f[] coordinates) {
    // Starting at positive infinity lets any finite value replace it. An empty array therefore
    // returns all infinities.
    Point3f MinXYZ = new Point3f(Float.POSITIVE_INFINITY,
                                Float.POSITIVE_INFINITY,
                                Float.POSITIVE_INFINITY);
    for(int j=0;j<coordinates.length;j++) {
      // Each axis is checked on its own, so the result need not be one of the inputs. For example,
      // (1,5,0) and (3,2,-1) give (1,2,-1).
      if(coordinates[j].x < MinXYZ.x)
        MinXYZ.x = coordinates[j].x;
      if(coordinates[j].y < MinXYZ.y)
        MinXYZ.y = coordinates[j].y;
      if(coordinates[j].z < MinXYZ.z)
        MinXYZ.z = coordinates[j].z;
    }
    return MinXYZ;
  }

  public static Point3f getMaxXYZ(Point3f[] coordinates) {
    // Starting at negative infinity lets the first point win on each axis. Each axis is then
    // tracked independently, as in getMinXYZ.
    Point3f MaxXYZ = new Point3f(Float.NEGATIVE_INFINITY,
                                Float.NEGATIVE_INFINITY,
                                Float.NEGATIVE_INFINITY);
    for(int j=0;j<coordinates.length;j++) {
      if(coordinates[j].x > MaxXYZ.x)
        MaxXYZ.x = coordinates[j].x;
      if(coordinates[j].y > MaxXYZ.y)
        MaxXYZ.y = coordinates[j].y;
      if(coordinates[j].z > MaxXYZ.z)
        MaxXYZ.z = coordinates[j].z;
    }
    return MaxXYZ;
  }

  public static Point3d getMaxXYZ(Point3d[] coordinates) {
    // Double version of getMaxXYZ. An empty array returns all negative infinities.
    Point3d MaxXYZ = new Point3d(Double.NEGATIVE_INFINITY,
                                Double.NEGATIVE_INFINITY,
                                Double.NEGATIVE_INFINITY);
    for(int j=0;j<coordinates.length;j++) {
      if(coordinates[j].x > MaxXYZ.x)
        MaxXYZ.x = coordinates[j].x;
      if(coordinates[j].y > MaxXYZ.y)
        MaxXYZ.y = coordinates[j].y;
      if(coordinates[j].z > MaxXYZ.z)
        MaxXYZ.z = coordinates[j].z;
    }
    return MaxXYZ;
  }

  public static Point3d getMinXYZ(Point3d[] coordinates) {
    // Double version of getMinXYZ. An empty array returns all positive infinities.
    Point3d MinXYZ = new Point3d(Double.POSITIVE_INFINITY,
                                Double.POSITIVE_INFINITY,
                                Double.POSITIVE_INFINITY);
    for(int j=0;j<coordinates.length;j++) {
      if(coordinates[j].x < MinXYZ.x)
        MinXYZ.x = coordinates[j].x;
      if(coordinates[j].y < MinXYZ.y)
        MinXYZ.y = coordinates[j].y;
      if(coordinates[j].z < MinXYZ.z)
        MinXYZ.z = coordinates[j].z;
    }
    return MinXYZ;
  }

  /**
   * Blocks until a full line is read from standard input and discards it. Any exception is printed
   * instead of thrown, so callers never see a failure.
   */
  public static void getChar() {
    try {
        BufferedReader br = new BufferedReader(
            new InputStreamReader(System.in));
        br.readLine();
    }
    catch (Exception e) {
        System.out.println(e);
    }

  }

  /**
   *  Convert a math.Matrix T_in to a Transform3D T_out; entries outside
   *  T_in are left as zero.
   */
  public static Transform3D convertMatrixToTransform3D(Matrix T_in) {
    Transform3D T_out = null;
    // Values are laid out row-major, with entry (i,j) at index 4i+j, which is the order the
    // Transform3D(double[]) constructor reads.
    double[] matrixValues = new double[16];
     int i,j;
    int rows = T_in.getRows();
    int columns = T_in.getColumns();
    //matrixValues init
    for (i=0;i<matrixValues.length;i++) { matrixValues[i] = 0.0; }
    //extract values
    for (i=0;i<4;i++) {
      for (j=0;j<4;j++) {
        // Entries outside T_in stay at zero, including the bottom-right one. For example, a 3x3
        // rotation gives a 4x4 whose entry (3,3) is 0, not 1.
        if(!(i<rows && j<columns))
          continue;
        matrixValues[(i*4)+j] = T_in.data[i][j];
      }
    }

    T_out = new Transform3D(matrixValues);

    return T_out;
  }


  /**
   *  Convert a Transform3D T_in to a 4x4 math.Matrix T_out
   */
  public static Matrix convertTransform3DToMatrix(Transform3D T_in) {
    Matrix T_out = new Matrix(4,4);
    double[] matrixValues = new double[16];
    // Transform3D.get(double[]) fills the array row-major, so entry (i,j) is read from index 4i+j.
    T_in.get(matrixValues);
    int i = 0;
    int j = 0;
    for (i=0;i<4;i++) {
      for (j=0;j<4;j++) {
        T_out.data[i][j] = matrixValues[(i*4)+j];
      }
    }
    return T_out;
  }

  /**
   *  Copy the upper-left 3x3 part of a Transform3D T_in into a math.Matrix T_out
   */
  public static Matrix convertTransform3DToRotationMatrix(Transform3D T_in) {
    Matrix T_out = new Matrix(3,3);
    double[] matrixValues = new double[16];
    T_in.get(matrixValues);
    int i = 0;
    int j = 0;
    for (i=0;i<4;i++) {
      for (j=0;j<4;j++) {
        // Only rows and columns 0 to 2 are copied. For example, entry (1,2) comes from index 1*4+2
        // = 6, and the translation column and the bottom row are dropped.
        if(j<3 && i<3)
          T_out.data[i][j] = matrixValues[(i*4)+j];
      }
    }
    return T_out;
  }

  /**
   * A single unseeded generator shared by both random-transform methods, so results differ between
   * runs and each call advances the shared sequence.
   */
  static Random rand = new Random();


  public static Transform3D generateRandomTransform3D(Vector3f t) {
    Transform3D rTransform = generateRandomRotation();
    Vector3f randt = new Vector3f(t);
    // Each component of t is scaled by its own factor in [1.3, 2.3). For example, x = 1 with
    // nextFloat 0.5 becomes 1.8, and zero components stay zero.
    randt.x *= (rand.nextFloat()+1.3F);
    randt.y *= (rand.nextFloat()+1.3F);
    randt.z *= (rand.nextFloat()+1.3F);
    // setTranslation replaces only the translation part, so the random rotation set above is kept.
    rTransform.setTranslation(randt);

    return rTransform;
  }

  public static Transform3D generateRandomRotation() {
    Transform3D rTransform = new Transform3D();
    Quat4f randomRotation = new Quat4f();
    // All four quaternion components are drawn from [0,1) before normalize scales them to unit
    // length, which is what setRotation needs for a pure rotation.
    randomRotation.w = rand.nextFloat();
    randomRotation.x = rand.nextFloat();
    randomRotation.y = rand.nextFloat();
    randomRotation.z = rand.nextFloat();
    randomRotation.normalize();
    rTransform.setRotation(randomRotation);
    return rTransform;
  }


  public static void printTree(VirtualUniverse u) {
    // Only the first Locale of the universe is inspected. The count is printed first, and then the
    // variable is reset to 1 and reused to number the branches.
    int branches =  ((Locale)u.getAllLocales().nextElement()).numBranchGraphs();
    System.out.println("Detected "+branches+" BranchGroups in Universe");
    branches = 1;
    Enumeration e = ((Locale)u.getAllLocales().nextElement()).getAllBranchGraphs();
    while(e.hasMoreElements()) {
      System.out.println("Following Branch "+branches++);
      BranchGroup curGroup = (BranchGroup)e.nextElement();
      printGroup(curGroup);
    }
  }


  /**
   * Prints each child's class recursively, numbering children from 1 within each group. Groups
   * whose children cannot be read get only a notice.
   */
  public static void printGroup(Group curGroup) {
    if (curGroup.getCapability(curGroup.ALLOW_CHILDREN_READ)) {
      Enumeration children = curGroup.getAllChildren();
      int childnum = 1;
      while (children.hasMoreElements()) {
        Node node = (Node)children.nextElement();
        String className = new String(node.getClass().toString());
        System.out.println("Child " + childnum++ + " " + node.getClass().toString());
        // Groups are recognised by class names ending in "Group", such as
        // javax.media.j3d.TransformGroup. A matched node is cast to Group before the recursion.
        if(className.endsWith(new String("Group"))) {
          Group group = (Group)node;
          if (group.getCapability(group.ALLOW_CHILDREN_READ)) {
            //The group may have children!
            System.out.print("Following Group - ");
            printGroup(group);
          } else {System.out.println("Cannot access children for this Group.");}
        }
      }
    } else { System.out.println("Cannot access children for this Group.");}
  }



}//class
