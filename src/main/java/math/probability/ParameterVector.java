/*
 * Lets the Gaussian code work on any parameter type by converting to and from a column Matrix,
 * copying, and blending two vectors by a weight.
 */
package math.probability;

import math.Matrix;

public interface ParameterVector
{
  public int getDimension();

  public ParameterVector convertMatrixToParameterVector(Matrix p);

  public ParameterVector copy();

  public Matrix convertParameterVectorToMatrix();

  public ParameterVector interpolate(ParameterVector A, ParameterVector B, double weight);

  public String toString();
}
