/*
 * Passes the geometry-type flag straight to SharpGeometryInfo and adds nothing else.
 */
package datastructures;

public class SharpSurfaceProcessor extends SharpGeometryInfo {

	public SharpSurfaceProcessor( int GeometryType ) {
		super( GeometryType );
	}

}
