/*
 * Carries the dynamic geometry that changed, and a copy of its updater's updateFlags taken when
 * the event is built, so listeners see the flags of that change.
 */
package datastructures.j3d.surface;

public class DynamicGeometryEvent {

    DynamicIndexedGeometryArray igeom;
    int geometryFlags;

    DynamicGeometryEvent( DynamicIndexedGeometryArray igeom) {
	this.igeom = igeom;
	geometryFlags = igeom.igeomUpdater.updateFlags;
    }

    public DynamicIndexedGeometryArray getDynamicGeometry() {
	return( igeom);
    }
}
