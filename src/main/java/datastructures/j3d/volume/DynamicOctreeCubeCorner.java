/*
 * Holds one integer grid corner (i, j, k) with a float value, and bases hashing and equality on
 * the three indices so that corners built separately with the same indices match as hash keys.
 */
package datastructures.j3d.volume;

import datastructures.OctreeCubeCorner;

public class DynamicOctreeCubeCorner implements OctreeCubeCorner
{
  public static final int HASHBIT = 5;
  public static final int MASK = (1<<HASHBIT)-1;
  public int i,j,k;
  public float value = 0.0f;

  public DynamicOctreeCubeCorner ()
  {
    k = 0;
    j = 0;
    i = 0;
  }
  public DynamicOctreeCubeCorner (int ni, int nj, int nk)
  {
    i = ni;
    j = nj;
    k = nk;
  }
  public int[] getGridIndices ()
  {
    int gridIndices[] = { i, j, k };
    return gridIndices;
  }

  public int hashCode ()
  {
    // Packs the low HASHBIT bits of i, j and k into 15 bits: (1,2,3) gives ((1<<5)|2)<<5|3 = 1091;
    // indices 32 apart collide, and equals separates them.
    return (((i & MASK) << HASHBIT) | (j & MASK)) << HASHBIT | (k & MASK);
  }

  public boolean equals (Object testobj)
  {
    if (((DynamicOctreeCubeCorner) testobj).i == i &&
        ((DynamicOctreeCubeCorner) testobj).j == j &&
        ((DynamicOctreeCubeCorner) testobj).k == k)
      return true;
    else 
      return false;
  }

}
