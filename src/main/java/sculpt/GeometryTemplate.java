/*
 * Loads the shapes under a branch group as point-rendered template geometry centred on the origin.
 * loadShapes turns each shape's geometry into an indexed float-array geometry, subtracts a
 * centroid and scales it to fit radius 1. It then wraps the results in new DynamicShape3D nodes
 * under templateGroup and snapshots the coordinates as nominalCoordinates. resetGeometry and
 * rescaleGeometry rebuild coordinates from that snapshot, and transformGeometry moves the current
 * ones. The static translation, scale and transform are shared by all instances, so a fixed load
 * reuses the values last computed (initially no shift and scale 1).
 */
package sculpt;

import app.Renderer;

import datastructures.j3d.surface.DynamicShape3D;

import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import utils.Java3DGeometryUtils;
import utils.Java3DUtils;

class GeometryTemplate {

    IndexedGeometryArray[] surface;
    Vector shapeVector = new Vector();
    BranchGroup branchParent;
    BranchGroup templateGroup;
    /**
     * A snapshot of each shape's coordinates, three floats per vertex, taken by saveGeometry; the
     * reset and rescale methods start from it.
     */
    float[][] nominalCoordinates;

    static float templateScale = 1.0f;
    static Transform3D fixedTransform = null;
    /**
     * Set during a non-fixed loadShapes and reused unchanged by a fixed one.
     */
    static float fixedScale = 1.0f;
    static Vector3f fixedTranslation = new Vector3f();


    //-------------------------------------------------------------
    // shape geometry changing methods

    public void loadShapes(BranchGroup group, Renderer canvas, boolean fixed) {
        branchParent = group;
        // Earlier shapes are dropped, with their user data cleared, before the new children are
        // collected.
        while (shapeVector.size() > 0) {
            ((Shape3D) shapeVector.elementAt(0)).setUserData(null);
            shapeVector.removeElementAt(0);
        }

        Enumeration e = branchParent.getAllChildren();
        while (e.hasMoreElements()) {
            shapeVector.add(e.nextElement());
        }

        surface = new IndexedGeometryArray[shapeVector.size()];

        Geometry geom;

        // get a copy of coordinates
        float[][] coordinates = new float[shapeVector.size()][];

        Vector3f testCoord = new Vector3f();

        // transform coordinates so they are centered at the origin and scaled to a radius of 1.0
        for (int i = 0; i < shapeVector.size(); i++) {
            geom = ((Shape3D) shapeVector.elementAt(i)).getGeometry();  // get the geometry of the shape
            // Geometry that is not indexed must be a GeometryArray to be converted; anything else
            // fails the cast.
            if (!(geom instanceof IndexedGeometryArray)) {
                geom = Java3DGeometryUtils.generateIndexedGeometryArray((GeometryArray) geom); // convert it to an IndexedGeometryArray if it is not
            }
            surface[i] = Java3DGeometryUtils.getIndexedGeometryArrayRefFloat((IndexedGeometryArray) geom);

            // The centroid is the plain average of the vertices, e.g. (0,0,0), (2,0,0) and (0,4,0)
            // give (0.667,1.333,0). It is stored in the static fixedTranslation, overwriting the
            // previous shape's value.
            if (!fixed) {
                coordinates[i] = surface[i].getCoordRefFloat();
                // re-center the model
                testCoord.set(0.0f, 0.0f, 0.0f);
                for (int j = 0; j < 3 * surface[i].getVertexCount(); j += 3) {
                    testCoord.x += coordinates[i][j];
                    testCoord.y += coordinates[i][j + 1];
                    testCoord.z += coordinates[i][j + 2];
                }
                testCoord.scale(1.0f / (float) surface[i].getVertexCount());
                fixedTranslation.set(testCoord);
            } else coordinates[i] = surface[i].getCoordRefFloat();

            for (int j = 0; j < 3 * surface[i].getVertexCount(); j += 3) {
                coordinates[i][j] -= fixedTranslation.x;
                coordinates[i][j + 1] -= fixedTranslation.y;
                coordinates[i][j + 2] -= fixedTranslation.z;
            }
            surface[i].setCoordRefFloat(coordinates[i]);

            if (!fixed) {
                // find biggest point to set radius to 1
                coordinates[i] = surface[i].getCoordRefFloat();
                testCoord.set(coordinates[i][0], coordinates[i][1], coordinates[i][2]);
                // Starting from the first vertex, the scale drops to 1 / length whenever a vertex
                // would land beyond radius 1, so it ends at 1 / longest length. For example,
                // lengths 2, 5 and 4 give 0.5, then 0.2, and it stays 0.2.
                fixedScale = 1.0f / testCoord.length();
                // rescale according to the scale of the vector that had the greatest length
                // after recentering at the origin
                for (int j = 0; j < 3 * surface[i].getVertexCount(); j += 3) {
                    testCoord.set(coordinates[i][j], coordinates[i][j + 1], coordinates[i][j + 2]);
                    if (testCoord.length() * fixedScale > 1.0f) fixedScale = 1.0f / testCoord.length();
                }
            } else {
                coordinates[i] = surface[i].getCoordRefFloat();
            }

            // Every float is multiplied, so each vertex is scaled uniformly about the origin.
            for (int j = 0; j < 3 * surface[i].getVertexCount(); j++) {
                coordinates[i][j] *= fixedScale;
            }
            surface[i].setCoordRefFloat(coordinates[i]);
        }


        BranchGroup newGroup = new BranchGroup();
        Java3DUtils.setStandardPermissions(newGroup);
        for (int i = 0; i < shapeVector.size(); i++) {
            Shape3D shape = new DynamicShape3D(surface[i]);
            Java3DUtils.setStandardPermissions(shape);
            Appearance appearance = Sculptor.SphereAppearance();
            // Each shape is drawn as antialiased 4-pixel vertex points, with face culling off.
            PointAttributes pointAttrs = new PointAttributes(4.0f, true);
            PolygonAttributes polyAttrs = new PolygonAttributes();
            polyAttrs.setCullFace(PolygonAttributes.CULL_NONE);
            polyAttrs.setPolygonMode(PolygonAttributes.POLYGON_POINT);   // could also be POLYGON_LINE or POLYGON_FILL
            appearance.setPolygonAttributes(polyAttrs);
            appearance.setPointAttributes(pointAttrs);
            shape.setAppearance(appearance);
            newGroup.addChild(shape);
        }
        templateGroup = newGroup;
        // The nominal coordinates are taken after normalisation, so resetGeometry returns to the
        // centred, unit-radius shape.
        saveGeometry();
        System.out.println("GeometryTemplate::Shape loaded");

        // The source group is detached from its parent once its shapes have been processed into
        // templateGroup.
        branchParent.detach();
    }

    public GeometryTemplate() {
    }

    public IndexedGeometryArray getIndexedGeometryArray(int index) {
        return surface[index];
    }

    public BranchGroup getShapes() {
        return templateGroup;
    }

    /**
     * Reads the geometry back from templateGroup's children, not from shapeVector, and makes it
     * the new nominal snapshot.
     */
    public void updateTemplateGeometryFromShapeVectorGeometry() {
        for (int i = 0; i < templateGroup.numChildren(); i++) {
            surface[i] = (IndexedGeometryArray) ((Shape3D) templateGroup.getChild(i)).getGeometry();
        }
        saveGeometry();
    }

    public int getShapeCount() {
        return shapeVector.size();
    }

    public void resetGeometry() {
        for (int i = 0; i < templateGroup.numChildren(); i++) {
            surface[i] = (IndexedGeometryArray) ((Shape3D) templateGroup.getChild(i)).getGeometry();  // get the geometry of the shape
        }

        for (int i = 0; i < shapeVector.size(); i++) {
            // A fresh copy is handed over each time, so later edits to the geometry's array leave
            // nominalCoordinates intact.
            float[] nomCoordCopy = new float[nominalCoordinates[i].length];
            System.arraycopy(nominalCoordinates[i], 0, nomCoordCopy, 0, nominalCoordinates[i].length);
            surface[i].setCoordRefFloat(nomCoordCopy);
        }
    }

    public void rescaleGeometry(float scale) {
        float[][] coordinates = new float[shapeVector.size()][];
        for (int i = 0; i < shapeVector.size(); i++) {
            coordinates[i] = new float[surface[i].getVertexCount() * 3];

            // scale the saved nominal coordinates
            for (int j = 0; j < 3 * surface[i].getVertexCount(); j++) {
                // Scales from the nominal snapshot, not from the current coordinates, so calls
                // don't compound: scale 2 applied twice still gives twice the nominal size.
                coordinates[i][j] = nominalCoordinates[i][j] * scale;
            }
            surface[i].setCoordRefFloat(coordinates[i]);
        }
    }

    public void saveGeometry() {

        nominalCoordinates = new float[shapeVector.size()][];
        for (int i = 0; i < shapeVector.size(); i++) {
            nominalCoordinates[i] = new float[surface[i].getVertexCount() * 3];
            for (int j = 0; j < 3 * surface[i].getVertexCount(); j++) {
                // Copies element by element, so the snapshot is a separate array from the
                // geometry's.
                nominalCoordinates[i][j] = surface[i].getCoordRefFloat()[j];
            }
        }
    }

    public void transformGeometry(Transform3D trans) {

        Point3f vert = new Point3f();
        int threeJ = 0;

        // A null transform reuses the one from the most recent non-null call; it is stored
        // statically and so shared across instances.
        if (trans == null) {
            trans = fixedTransform;
        } else fixedTransform = trans;

        for (int i = 0; i < shapeVector.size(); i++) { // loop through shapes
            // Vertices are transformed in place in the array that getCoordRefFloat returns; no
            // setCoordRefFloat call follows.
            float[] coords = surface[i].getCoordRefFloat(); // get their coordinates
            for (int j = 0; j < surface[i].getVertexCount(); j++) { // then transform them
                threeJ = 3 * j;
                vert.set(coords[threeJ], coords[threeJ + 1], coords[threeJ + 2]);
                trans.transform(vert);
                coords[threeJ] = vert.x;
                coords[threeJ + 1] = vert.y;
                coords[threeJ + 2] = vert.z;
            }
        }
    }

} // end class GeometryTemplate
