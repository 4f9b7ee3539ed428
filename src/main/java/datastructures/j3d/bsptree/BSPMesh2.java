/*
 * Builds a mesh from Java 3D shapes by flattening every geometry of every Shape3D, each paired
 * with its shape's appearance. It keeps one BSPSurf for each geometry that is an
 * IndexedTriangleArray. transform passes a Transform3D to each kept surface, which moves its
 * vertices and rebuilds its geometry. makeBox turns a bounding box into six face polygons, each
 * given by its own plane and the four planes that bound it.
 */
package datastructures.j3d.bsptree;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A BSPMesh2 defines a mesh geometry composed of any number of component
 * surfaces, one BSPSurf per supported geometry.
 *
 */

public class BSPMesh2 {


    /**
     * Holds one entry per accepted geometry, in the order the shapes and their geometries were
     * enumerated; null or unsupported geometries leave no entry, so this list can be shorter than
     * the geometry count.
     */
    ArrayList<BSPSurf> shapes = new ArrayList<>();

		public BSPMesh2() {

			
 		}



	public BSPMesh2(Shape3D[] shapes) {
		this();

		// initialize

		int numGeometries = 0;
		// The total sizes both parallel arrays: for two shapes holding 2 and 1 geometries it is 3,
		// and slots 0 and 1 then share the first shape's appearance.
		for (int j=0;j<shapes.length;j++) numGeometries+=shapes[j].numGeometries();
		
		GeometryArray[] geomArray = new GeometryArray[numGeometries];
		Appearance[] appArray = new Appearance[numGeometries];
		
		int i=0;
		
		for (int j=0;j<shapes.length;j++) {
			Enumeration shapeEnum = shapes[j].getAllGeometries();
			while (shapeEnum.hasMoreElements()) {
				geomArray[i] = (GeometryArray)shapeEnum.nextElement();
				appArray[i] = shapes[j].getAppearance();
				i++;
			}
		} 
		
    initialize(geomArray, appArray);	
}

private void initialize(GeometryArray[] geomArray, Appearance[] appArray) {

    // for each supported geometry, a new BSPSurf is constructed
    for (int geomIdx = 0; geomIdx < geomArray.length; geomIdx++) {
      GeometryArray geom = geomArray[geomIdx];
      // A null slot is skipped before adaptGeometry is reached, because that method reads the
      // class of its argument when it reports one.
      IndexedTriangleArray itris = geom == null ? null : adaptGeometry(geom);
      if (itris != null) {
          BSPSurf surf = new BSPSurf(itris, appArray[geomIdx]);
          shapes.add(surf);
      }
    }
}

private IndexedTriangleArray adaptGeometry(GeometryArray geom) {
  // only IndexedTriangleArray is supported; other classes yield null
  if (geom instanceof IndexedGeometryArray && geom instanceof IndexedTriangleArray) {
    return (IndexedTriangleArray)geom;
  } else {
    System.out.println("Class " + geom.getClass() + " not supported for Boolean operations!.");
    return null;
  }
}

/**
 * Each surface changes its vertices in place, so repeated calls compose.
 */
public void transform(Transform3D t) {
    for (BSPSurf comp : shapes) {
        comp.transform(t);
    }
}




public static ArrayList<PolygonOfPlanes> makeBox(BoundingBox boundingBox) {
    Point3d upper = new Point3d(), lower = new Point3d();
    boundingBox.getUpper(upper);
    boundingBox.getLower(lower);

    // Reading the four numbers as a, b, c, d of ax+by+cz+d=0, each normal points out of the box
    // and the offset places the plane on its face; for the box from -1 to 1, top is (0,1,0,-1),
    // the plane y=1.
    Plane top = new Plane(0, 1, 0, -upper.y);
    Plane bottom = new Plane(0, -1, 0, lower.y);
    Plane right = new Plane(1, 0, 0, -upper.x);
    Plane left = new Plane(-1, 0, 0, lower.x);
    Plane front = new Plane(0, 0, 1, -upper.z);
    Plane back = new Plane(0, 0, -1, lower.z);

    // Each face lists the four neighbouring planes that trim it, in cyclic order around that face.
    PolygonOfPlanes topP = new PolygonOfPlanes(top, new Plane[]{front, right, back, left});
    PolygonOfPlanes bottomP = new PolygonOfPlanes(bottom, new Plane[]{front,left,back,right});
    PolygonOfPlanes leftP = new PolygonOfPlanes(left, new Plane[]{front,top,back,bottom});
    PolygonOfPlanes rightP = new PolygonOfPlanes(right, new Plane[]{front, bottom, back, top});
    PolygonOfPlanes frontP = new PolygonOfPlanes(front, new Plane[]{left, bottom, right, top});
    PolygonOfPlanes backP = new PolygonOfPlanes(back, new Plane[]{left, top, right, bottom});

    ArrayList<PolygonOfPlanes> boxPList = new ArrayList<>();
    boxPList.add(topP);
    boxPList.add(bottomP);
    boxPList.add(leftP);
    boxPList.add(rightP);
    boxPList.add(frontP);
    boxPList.add(backP);
    return boxPList;
}

public void generateClippingSurface(BoundingBox bbox) {

    Point3d upper = new Point3d();
    Point3d lower = new Point3d();
    bbox.getUpper(upper);
    bbox.getLower(lower);

    Vector3d diagonal = new Vector3d();
    diagonal.sub(upper, lower);

    BSPTree clipTree = new BSPTree(makeBox(new BoundingBox(new Point3d(-1,-1,-1),new Point3d(1,1,1))));
    for (BSPSurf comp : shapes) {

    }


}



    }
