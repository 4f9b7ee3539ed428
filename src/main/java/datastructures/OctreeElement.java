package datastructures;

import javax.vecmath.Point3f;

/**
 * An item stored in octree cubes, identified by its index.
 */
public interface OctreeElement {

	//Accessors for the values of various properties of the element
	public Point3f getLocation();
	public int getIndex();
	public void update();		//Notifies the element that its state has been updated (i.e. location has be changed)
	@Override
	public int hashCode();			//The unique hashcode should obviously be implemented using the index
	@Override
	public boolean equals( Object otherObj );	//The equality operator should probably also only rely on the index

}
