/*
 * Turns tool positions reported during stroking into a growing point cloud in model coordinates.
 * Each stroking event maps the tool origin into the model's frame. addDatumToGeometry then appends
 * the point to the datum list and to the by-reference indexed point geometry that the shape draws.
 * Registered data listeners are then notified. A position equal to the previous one is dropped.
 */
package mrf.j3d;

import assemble.AlignmentTool;

import datastructures.j3d.surface.DynamicIndexedGeometryArrayUpdater;
import datastructures.j3d.surface.DynamicIndexedPointArray;
import datastructures.j3d.surface.DynamicShape3D;

import editing.EditingToolEvent;
import editing.EditingToolListener;

import java.util.ArrayList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.event.EventListenerList;
import javax.vecmath.Point3f;

import mrf.DataGeneratorEvent;
import mrf.DataGeneratorListener;
import mrf.Datum;

import utils.Java3DUtils;

/**
 *  Generates point data from the positions sensed by an alignment tool
 *  while stroking, expressed in model coordinates.
 */

public class InputDeviceDataGenerator extends Point3fDataGenerator implements EditingToolListener {
    
    int datasetIndex;
    AlignmentTool tool;
    
    /**
     * Holds GeometryArrayDatum entries in insertion order; each entry's index equals both its
     * position here and its slot in the geometry index array.
     */
    ArrayList data = new ArrayList();
    
    Transform3D modelTransform = new Transform3D();
    Transform3D modelTransformInv = new Transform3D();
    /**
     * These scratch transforms are reused on every stroking event rather than allocated per event.
     */
    Transform3D datumTransform = new Transform3D();
    
    TransformGroup modelTG;
    EventListenerList listenerList = new EventListenerList();
    
    public InputDeviceDataGenerator(TransformGroup modelTG, AlignmentTool tool) {
        this.modelTG = modelTG;
        this.tool = tool;
        shape = new DynamicShape3D();
        shapeBG = new BranchGroup();

        // initialize geometry array with suggested initial capacity
        IndexedPointArray pointGeom = new IndexedPointArray(20, GeometryArray.COORDINATES
                | GeometryArray.COLOR_3, 20);
        // Buffers start with room for 20 vertices and 20 indices, but with zero valid indices
        // nothing is drawn until the first datum arrives.
        pointGeom.setValidIndexCount(0);
        
        igeom = new DynamicIndexedPointArray(pointGeom);        
        
        // add permissions to underlying geometry for byRef stuff
        Java3DUtils.setStandardPermissions(shapeBG);
        Java3DUtils.setStandardPermissions(shape);
        Java3DUtils.setStandardPermissions(igeom.getGeometry());

        shape.setGeometry(igeom.getGeometry());

        setAppearance(null);
	igeom.addListener(shape);
	shapeBG.addChild(shape);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // DataGeneratorInterface methods
    public void addDataListener(DataGeneratorListener l) {
	listenerList.add(DataGeneratorListener.class, l);
    } 
    
    public void removeDataListener(DataGeneratorListener l) {
	listenerList.remove(DataGeneratorListener.class, l);
    }

    /**
     * The listener list stores class/listener pairs, so stepping back two at a time visits each
     * listener once, newest first. One event object is shared by all DataGeneratorListener
     * entries, and none is built if there are none.
     */
    public void fireDataChangedEvent(int setsize){
	DataGeneratorEvent dataEvent = null;
	// Guaranteed to return a non-null array
	Object[] listeners = listenerList.getListenerList();
	// Process the listeners last to first, notifying
	// those that are interested in this event.
	for (int i = listeners.length-2; i>=0; i-=2) {
	    if (listeners[i]==DataGeneratorListener.class) {
		// Lazily create the event.
		if (dataEvent == null)
		    dataEvent = new DataGeneratorEvent(this);
		((DataGeneratorListener)listeners[i+1]).dataChangedEvent(dataEvent);
	    }
	}
    }
 
    /**
     * Last accepted position, starting at the origin, so a first sample exactly at the origin is
     * skipped as a duplicate.
     */
    Point3f previousDatum = new Point3f();
    public void editingToolEvent(EditingToolEvent e) {
	if (e.hasEventType(EditingToolEvent.STROKING)) {
	    modelTG.getTransform(modelTransform);
	    // The shape branch is off the scene while its geometry changes and is attached again under
	    // modelTG afterwards, so after the first stroke it sits under the model.
	    shapeBG.detach();

	    // map the tool position into model coordinates
	    Transform3D toolXform = tool.getTransform();
	    modelTransformInv.invert(modelTransform);
	    datumTransform.set(modelTransformInv);

	    // Transforming the origin by inverse(model) times tool gives the tool's origin in the
	    // model's local frame, so stored points stay fixed relative to the model when the model is
	    // moved.
	    datumTransform.mul(toolXform);
	    Point3f datumPt = new Point3f();
	    datumTransform.transform(datumPt);

	    addDatumToGeometry(datumPt);
	    modelTG.addChild(shapeBG);
	}
    }
    
    
    public Point3f getLastPoint() {
        DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom.getGeometryUpdater();
	igeom.getGeometry();
	float[] updateCoords = geometryUpdater.updateCoords;
	// Reads the vertex at maxValidIndex straight from the updater's coordinate buffer, three
	// floats per vertex.
	int offset = igeom.maxValidIndex*3;
	return new Point3f(updateCoords[offset],
			   updateCoords[offset+1],
			   updateCoords[offset+2]);
    }
    
    public Datum getDatum(int index) {
	return (Datum)data.get(index);
    }

    public int size() {
	return data.size();
    }
    
    public Datum[] getData() {
	return (Datum[])data.toArray(new GeometryArrayDatum[0]);
    }
    
    public synchronized void addDatumToGeometry(Point3f datumPt) {
	
	boolean optVerbose = false;

	// check against previous point
	if (datumPt.equals(previousDatum)) {
	    if (optVerbose)
		System.out.println("Duplicate point "+datumPt+" "+
				   "sensed. Datum skipped.");
	    return;
	}
	previousDatum.set(datumPt);
	
	// For the fourth accepted point, the datum gets index 3 and is stored at list position 3.
	GeometryArrayDatum datum = new GeometryArrayDatum(datumPt);
	datum.setIndex(igeom.numValidIndices);
	data.add(igeom.numValidIndices, datum);
		
	int newIndexCount = igeom.numValidIndices;
	int newVertexCount = igeom.maxValidIndex+1;

	// Grows the buffers with ten entries of headroom beyond the current counts, so the writes
	// below stay within the arrays.
	igeom.changeCapacity(newVertexCount+10,
			     newIndexCount+10);

	if (optVerbose) {
	    System.out.println("new vertex["+newIndexCount+"] = "+datumPt+" vertex count = "+newVertexCount);
	}

	DynamicIndexedGeometryArrayUpdater geometryUpdater = igeom.getGeometryUpdater();
	IndexedGeometryArray byRefGeometry = igeom.getGeometry();

	float[] updateCoords = geometryUpdater.updateCoords;
	float[] updateColors = geometryUpdater.updateColors;
	int[] updateIndices = geometryUpdater.updateIndices;

	int updateFlags = 13;

	// vertex i is located at updateCoords[3i, 3i+1, 3i+2]
	// vertexIndex for ith point being drawn is marked by updateIndices[i]
	// color for ith vertex is located at updateColors[3i, 3i+1, 3i+2]
	
	int offset = newIndexCount*3;
        
	// With three points already stored, the coordinates go to updateCoords[9..11], white goes to
	// the same slots of updateColors, and updateIndices[3] receives maxValidIndex+1.
	updateCoords[offset + 0] = datumPt.x;
	updateCoords[offset + 1] = datumPt.y;
	updateCoords[offset + 2] = datumPt.z;
	updateColors[offset + 0] = 1.0f;
	updateColors[offset + 1] = 1.0f;
	updateColors[offset + 2] = 1.0f;
	updateIndices[newIndexCount] = newVertexCount;
        
	// The count is raised before updateMaxValidIndex and setValidIndexCount so the new index is
	// part of what gets drawn.
	++igeom.numValidIndices;
	
	// geometry updates
	geometryUpdater.updateFlags = updateFlags;
	igeom.updateMaxValidIndex();
	// For by-reference geometry, Java3D applies the buffer changes through the updater's
	// updateData callback.
	byRefGeometry.updateData(geometryUpdater);
	byRefGeometry.setValidIndexCount(igeom.numValidIndices);

	fireDataChangedEvent(igeom.numValidIndices);
    }

}
