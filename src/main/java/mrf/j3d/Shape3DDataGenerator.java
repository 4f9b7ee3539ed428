/*
 * Turns the vertices of a Java3D shape into point data in model coordinates and builds a
 * displayable point cloud from them. The constructor composes the shape-to-model transform and
 * counts the vertices once, caching the count. prepareData then fills the datum array and the
 * indexed point geometry in the same vertex order, so datum i and drawn point i are the same
 * vertex. getDatum, size and getData read that array, so they need prepareData to have run first.
 */
package mrf.j3d;

import datastructures.j3d.surface.DynamicIndexedPointArray;
import datastructures.j3d.surface.DynamicShape3D;

import java.util.Enumeration;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import mrf.Datum;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

public class Shape3DDataGenerator extends Point3fDataGenerator {
	int datasetIndex;
	/**
	 * -1 means the vertex count has not been computed yet; once it is set, getCoordinateCount
	 * returns it instead of walking the geometries again.
	 */
	int coordinateCount = -1;
	
  public Shape3DDataGenerator(int datasetIndex, Shape3D originalShape, Transform3D shapeToVworld,
      Transform3D modelToVworld) {
    this.datasetIndex = datasetIndex;

    // Calculate shape transform
    Transform3D totalTransform = new Transform3D();
    // This is the inverse of model-to-world times shape-to-world, so a vertex goes from shape
    // space to world space and then back into model space. Example: with the shape offset +2 in x
    // and the model offset +1, vertex (0,0,0) becomes (1,0,0).
    totalTransform.invert(modelToVworld);
    totalTransform.mul(shapeToVworld);

		// The count is set before prepareData runs, so prepareData's own call reuses this cached
		// value and sizes its arrays to match.
		coordinateCount = getCoordinateCount(originalShape);
		
		// Create the data objects we will be using
    prepareData(originalShape, totalTransform);
  }

  public Datum getDatum(int index) {
    return data[index];
  }

  public int size() {
		return data.length;
  }

  public Datum[] getData() {
    return data;
  }

   GeometryArrayDatum[] data = null;

   public void prepareData(Shape3D originalShape, Transform3D totalTransform) {
  	int numVertices = getCoordinateCount(originalShape);

   	// The array is sized from the same count of GeometryArray vertices that the loop below walks,
   	// so globalIndex stays in range.
   	data = new GeometryArrayDatum[numVertices];
   	Point3f[] points = new Point3f[numVertices];

   	int globalIndex = 0;
    
    for (Enumeration geometries = originalShape.getAllGeometries(); geometries.hasMoreElements(); ) {
       Geometry geom = (Geometry)geometries.nextElement();
      if (geom instanceof GeometryArray) {
        GeometryArray geomArray = (GeometryArray)geom;
        Point3f[] coordinatesTmp = new Point3f[geomArray.getValidVertexCount()];
        for (int i=0; i<coordinatesTmp.length; i++) {
          coordinatesTmp[i] = new Point3f();
        }
        Java3DGeometryUtils.universalGetCoordinates(coordinatesTmp, geomArray);
        // The values of the coordinates in the coordinatesTmp array point to the same objects in the points array
        for (int i=0; i<coordinatesTmp.length; i++) {
          totalTransform.transform(coordinatesTmp[i]);
   				// globalIndex runs across all geometries. Example: a first geometry with 3
   				// vertices and a second with 4 fill slots 0-2 and then 3-6.
   				points[globalIndex] = coordinatesTmp[i];
				data[globalIndex] = new GeometryArrayDatum(coordinatesTmp[i]);
				data[globalIndex].setIndex(globalIndex);
   				globalIndex++;
        }
      } else {
        // Geometry that is not a GeometryArray is skipped here, just as getCoordinateCount left it
        // out of the count.
        System.out.println("Shape3DDataGenerator::makeIterator() - I don't know how to make an iterator for class " + geom.getClass());
      }
    }	

    // Make IndexedPointArray
    int[] indices = new int[points.length];
    // Identity indices make point i draw coordinate i with colour i.
    for (int i=0; i< points.length; i++) {
      indices[i] = i;
    }

    shape = new DynamicShape3D();
    shapeBG = new BranchGroup();
    IndexedPointArray pointGeom = new IndexedPointArray(points.length,
                                                      GeometryArray.COORDINATES |
                                                      GeometryArray.COLOR_3,
                                                      points.length);
    pointGeom.setCoordinates(0,points);
    pointGeom.setCoordinateIndices(0,indices);
    pointGeom.setColorIndices(0,indices);
    Color3f[] colors = new Color3f[points.length];
    for (int i=0; i<colors.length; i++) {
      pointGeom.setColor(i, new Color3f(1,1,1));
    }
    igeom = new DynamicIndexedPointArray(pointGeom);
    Java3DUtils.setStandardPermissions(shapeBG);
    Java3DUtils.setStandardPermissions(shape);
    Java3DUtils.setStandardPermissions(igeom.getGeometry());
    shape.setGeometry(igeom.getGeometry());
    setAppearance(null);
    igeom.addListener(shape);
    shapeBG.addChild(shape);
  }

	public int getCoordinateCount(Shape3D originalShape) {
  	// The geometries are walked only while the count is -1. The total is not stored here; the
  	// constructor stores it.
  	if (coordinateCount==-1) {
  		int totalCount = 0;
	    for (Enumeration geometries = originalShape.getAllGeometries(); geometries.hasMoreElements(); ) {
				Geometry geom = (Geometry)geometries.nextElement();
	      if (geom instanceof GeometryArray) {
	        GeometryArray geomArray = (GeometryArray)geom;
	        totalCount += geomArray.getValidVertexCount();
	      }
	    }
	    return totalCount;
  	} else {
  	  return coordinateCount;
  	}
  }
}
