/*
 * Holds points in Rset and doubles in Fset; only this package can construct it.
 */
package math.rbf;

import java.util.Vector;

import javax.vecmath.Point3d;

public class RadialBasis3DSet
{
  public Vector<Point3d> Rset = new Vector<Point3d>();
  public Vector<Double> Fset = new Vector<Double>();

  RadialBasis3DSet()
  {
  }

}
