/*
 * Plain record of a Location, a Normal and NeighborsIndecies, with no behaviour.
 */
package math.rbf;

import javax.vecmath.Point3d;

public class RadialBasis3DMesh
{
  public Point3d Location;
  public int[] NeighborsIndecies;
  public Point3d Normal;
}
