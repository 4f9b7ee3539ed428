/*
 * Callback contract for dynamic geometry: one method for changed contents and one for changed
 * capacity, each given a DynamicGeometryEvent.
 */
package datastructures.j3d.surface;

import java.util.EventListener;

public interface DynamicGeometryListener extends EventListener {

    public void geometryChangedEvent( DynamicGeometryEvent geomEvent);
    public void geometryCapacityChangedEvent( DynamicGeometryEvent geomEvent);

}
