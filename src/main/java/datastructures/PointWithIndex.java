package datastructures;

import javax.vecmath.Point3f;

/**
 * A point carrying two indices, one for plain and one for indexed geometry arrays.
 */
public class PointWithIndex extends Point3f {

	//The index variable is used for geometry nodes (like PointArray), the indexGeo variables for indexed geometry nodes (like IndexedTriangleArray)
	public int index;
	public int indexGeo;
	
	public PointWithIndex(){
		super();
	}
	
	public PointWithIndex( int indexGeo, int index, float x, float y, float z ) {
		super( x, y, z );
		this.index = index;
		this.indexGeo = indexGeo;
	}
	
	void setIndex( int newIndex ) {
		index = newIndex;
	}
	
	int getIndex() {
		return index;
	}
	
	void setIndexGeo( int newIndex ) {
		indexGeo = newIndex;
	}
	
	int getIndexGeo() {
		return indexGeo;
	}

}
