/*
 * Wraps an IndexedPointArray as dynamic geometry; its estimateNormals ignores the selection,
 * prints one message and leaves the normals unchanged.
 */
package datastructures.j3d.surface;

import java.util.Collection;

import javax.media.j3d.IndexedPointArray;

public class DynamicIndexedPointArray extends DynamicIndexedGeometryArray {
    
    public DynamicIndexedPointArray ( IndexedPointArray initialGeometry) {
     	super( initialGeometry);
    }

    public void estimateNormals( Collection selectedIndexSet) {

	System.out.println("DynamicIndexedPointArray::estimateNormals() - Not implemented yet.");
    }
}
