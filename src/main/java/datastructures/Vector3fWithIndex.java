/*
 * Extends Vector3f with two public int indices, indexGeo and index, set by the full constructor or
 * by package-private accessors; the no-argument constructor leaves the vector and both indices at
 * zero.
 */
package datastructures;

import javax.vecmath.Vector3f;

public class Vector3fWithIndex extends Vector3f {
  public int indexGeo;
  public int index;

  public Vector3fWithIndex ()
  {
    super();
  }

  public Vector3fWithIndex (int indexGeo, int index, float x, float y, float z)
  { 
    super(x, y, z);
    this.index = index;
    this.indexGeo = indexGeo;
  }    
  void setIndex(int newIndex)
  {
    this.index = newIndex;
  }
  int getIndex()
  {
    return this.index;
  }
  void setIndexGeo(int newIndex)
  {
    this.indexGeo = newIndex;
  }
  int getIndexGeo()
  {
    return this.indexGeo;
  }
}
