/*
 * Records one Java 3D geometry array type, chosen from a bit-flag argument, and gives its name
 * through toString.
 */
package datastructures;

import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.TriangleArray;

public class SharpGeometryInfo {
	private TriangleArray tris = null;
	private IndexedTriangleArray itris = null;
	private QuadArray quads = null;
	private IndexedQuadArray iquads = null;
	private LineArray lines = null;
	private IndexedLineArray ilines = null;
	private PointArray points = null;
	private IndexedPointArray ipoints = null;
	
	private int ArrayType = 0;
	private boolean hasCoordinates = false;
	private boolean hasNormals = false;
	private boolean hasColor_3 = false;
	private boolean hasColor_4 = false;
	private boolean hasTexture_2 = false;
	private boolean hasTexture_3 = false;
	private boolean hasTexture_4 = false;
	private boolean byReference = false;
	private boolean useCoordIndexOnly = false;
	
	private int geometryDataFlags = 0;
		
	public static final int TRIANGLE_ARRAY = 0x01;
	public static final int POINT_ARRAY = 0x02;
	public static final int QUAD_ARRAY = 0x08;
	public static final int LINE_ARRAY = 0x04;
	
	public static final double CREASE_ANGLE = 1.0471975511965976; // 60 degrees in radians
	
	/**
	 * Flags are tested in the order QUAD, TRIANGLE, POINT, LINE, so a combined value such as 0x09
	 * picks QUAD_ARRAY. A value with none of these bits leaves ArrayType at 0.
	 */
	public SharpGeometryInfo( int GeometryTypeFlag ) {
		if( (GeometryTypeFlag & QUAD_ARRAY) != 0 )
			this.ArrayType = QUAD_ARRAY;
		else if( (GeometryTypeFlag & TRIANGLE_ARRAY) != 0 )
			this.ArrayType = TRIANGLE_ARRAY;
		else if( (GeometryTypeFlag & POINT_ARRAY) != 0 )
			this.ArrayType = POINT_ARRAY;
		else if( (GeometryTypeFlag & LINE_ARRAY) != 0 )
			this.ArrayType = LINE_ARRAY;
	}
	
	@Override
	public String toString() {
		String result = new String();
		// An ArrayType of 0 reaches the default branch, which prints an error and returns an empty
		// string.
		switch( this.ArrayType ) {
			case TRIANGLE_ARRAY:
				result += "Triangles";
				break;
			case POINT_ARRAY:
				result += "Points";
				break;
			case LINE_ARRAY:
				result += "Lines";
				break;
			case QUAD_ARRAY:
				result += "Quadrangles";
				break;
			default:
				System.out.println("SharpGeometryInfo::toString() error!");
		}
		return result;
	}
		
}
