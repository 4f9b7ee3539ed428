/*
 * Wraps a column Matrix as a ParameterVector, so a mean of any length can feed the Gaussian code.
 * Construction and convertParameterVectorToMatrix each build a new Matrix from the stored one. The
 * dimension is the row count.
 */
package math.probability;

import math.Matrix;

public class MatrixParameters implements ParameterVector
{
  Matrix values;

  public MatrixParameters(MatrixParameters newMatrix)
  {
    this.values = new Matrix(newMatrix.values);
  }

  public MatrixParameters(Matrix param)
  {
    this.values = new Matrix(param);
  }

  @Override
  public ParameterVector copy()
  {
    return new MatrixParameters(this);
  }

  @Override
  public int getDimension()
  {
    return this.values.getRows();
  }

  @Override
  public ParameterVector interpolate(ParameterVector A, ParameterVector B, double weight)
  {
    MatrixParameters newTuple = null;
    // Returns null unless both endpoints are MatrixParameters; the receiver's own values are
    // ignored. Only column 0 is read, the row count comes from A, and B needs at least that many
    // rows.
    if (A instanceof MatrixParameters && B instanceof MatrixParameters)
    {
      MatrixParameters A_Tuple3d = (MatrixParameters) A;
      MatrixParameters B_Tuple3d = (MatrixParameters) B;
      newTuple = new MatrixParameters(new Matrix(A.getDimension(), 1));
      for (int i = 0; i < newTuple.values.getRows(); i++)
      {
        // Each row is (1-weight)*A + weight*B; e.g. weight 0.25 with A = 2 and B = 6 gives 0.75*2
        // + 0.25*6 = 3.0.
        newTuple.values.data[i][0] = ((1 - weight) * A_Tuple3d.values.data[i][0]) + (weight * B_Tuple3d.values.data[i][0]);
      }
    }
    return newTuple;
  }

  @Override
  public ParameterVector convertMatrixToParameterVector(Matrix p)
  {
    return new MatrixParameters(p);
  }

  @Override
  public Matrix convertParameterVectorToMatrix()
  {
    return new Matrix(values);
  }

  @Override
  public String toString()
  {
    String result = new String("");
    result += this.values.toString() + "\n";
    return result;
  }

}
