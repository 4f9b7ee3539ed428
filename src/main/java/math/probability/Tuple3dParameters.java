/*
 * Adapts a javax.vecmath Point3d to the ParameterVector contract, so three-dimensional points can
 * serve as Gaussian means and be interpolated. Conversion to a Matrix yields a 3x1 column of x, y
 * and z, and conversion back reads those same three cells. Every constructor builds a new Point3d.
 */
package math.probability;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;

import math.Matrix;

public class Tuple3dParameters implements ParameterVector, Serializable
{

	private static final long serialVersionUID = 987871423926709648L;

	public Point3d value;

  public Tuple3dParameters(Tuple3dParameters tuple)
  {
    value = new Point3d(tuple.value);
  }

  public Tuple3dParameters(Tuple3d param)
  {
    value = new Point3d(param);
  }

  public Tuple3dParameters(Tuple3f param)
  {
    value = new Point3d(param.x, param.y, param.z);
  }

  public Tuple3dParameters(double x, double y, double z)
  {
    value = new Point3d(x, y, z);
  }

  public Tuple3dParameters(float x, float y, float z)
  {
    value = new Point3d(x, y, z);
  }

  @Override
  public ParameterVector copy()
  {
    return new Tuple3dParameters(this);
  }

  @Override
  public int getDimension()
  {
    return 3;
  }

  @Override
  public ParameterVector interpolate(ParameterVector A, ParameterVector B, double weight)
  {
    Tuple3dParameters newTuple = null;
    // Returns null unless both endpoints are Tuple3dParameters; the receiver's own value is
    // ignored. Point3d.interpolate gives (1-weight)*A + weight*B, so weight 0.5 between (0,0,0)
    // and (2,4,6) gives (1,2,3).
    if (A instanceof Tuple3dParameters && B instanceof Tuple3dParameters)
    {
      Tuple3dParameters A_Tuple3d = (Tuple3dParameters) A;
      Tuple3dParameters B_Tuple3d = (Tuple3dParameters) B;
      newTuple = new Tuple3dParameters(new Point3d());
      newTuple.value.interpolate(A_Tuple3d.value, B_Tuple3d.value, weight);
    }
    return newTuple;
  }

  @Override
  public ParameterVector convertMatrixToParameterVector(Matrix p)
  {
    // Reads only the first column of the first three rows, so a matrix with fewer than three rows
    // throws ArrayIndexOutOfBoundsException.
    return new Tuple3dParameters(p.data[0][0], p.data[1][0], p.data[2][0]);
  }

  @Override
  public Matrix convertParameterVectorToMatrix()
  {
    Matrix tuple = new Matrix(3, 1);
    tuple.data[0][0] = value.x;
    tuple.data[1][0] = value.y;
    tuple.data[2][0] = value.z;
    return tuple;
  }

  @Override
  public String toString()
  {
    String result = new String("");
    result += this.value.toString();
    return result;
  }

}
