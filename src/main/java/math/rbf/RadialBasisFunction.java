/*
 * Evaluates a fitted radial basis function as a ScalarField. For a query point, evaluate builds a
 * 1 x (n+4) row holding one basis value per centre in _rSet plus the terms 1, x, y and z, then
 * multiplies that row by the precomputed _lamdas column, so _lamdas must have n+4 rows. _type
 * selects which of four basis formulas fills the first n cells. The bounds default to a cube from
 * -15 to 15 and are stored for callers but unused by evaluate.
 */
package math.rbf;

import javax.vecmath.Point3d;

import math.Matrix;
import math.ScalarField;

public class RadialBasisFunction implements ScalarField
{
  public int order;
  public int length;
  double[] coeffs;

  Matrix _lamdas; // x + 4 lambdas are required for polynomial
  Point3d[] _rSet;
  RadialBasisType _type;
  double _basisConstant;
  /**
   * _sigma2 is read only by the Gaussian basis, and _basisConstant only by the Hardy and
   * Multiquadric bases.
   */
  double _sigma2;

  public RadialBasisFunction(Matrix lamdas, Point3d[] rSet, RadialBasisType type, double basisConstant, double sigma2)
  {
    _lamdas = lamdas;
    _rSet = rSet;
    _type = type;
    _basisConstant = basisConstant;
    _sigma2 = sigma2;
  }

  Point3d boundmin = new Point3d(-15, -15, -15);
  Point3d boundmax = new Point3d(15, 15, 15);

  @Override
  public Point3d getBoundMin()
  {
    return boundmin;
  }

  @Override
  public Point3d getBoundMax()
  {
    return boundmax;
  }

  @Override
  public void setBoundMin(Point3d ptmin)
  {
    boundmin = new Point3d(ptmin);
  }

  @Override
  public void setBoundMax(Point3d ptmax)
  {
    boundmax = new Point3d(ptmax);
  }

  @Override
  public double evaluate(double x, double y, double z)
  {
    // Evaluate the RBF at this point
    int nTotalMatrixSize = _rSet.length + 4;
    Matrix line = new Matrix(1, nTotalMatrixSize);
    // An unmatched _type leaves the row unfilled by this method before the multiply.
    if (_type == RadialBasisType.Hardy)
      CalculatePointeLineDataHardy(line, x, y, z);
    else if (_type == RadialBasisType.Multiquadric)
      CalculatePointeLineDataMultiquadric(line, x, y, z);
    else if (_type == RadialBasisType.Gaussian)
      CalculatePointeLineDataGaussian(line, x, y, z);
    else if (_type == RadialBasisType.Thinplate)
      CalculatePointeLineDataThinplate(line, x, y, z);

    // A 1 x (n+4) row times an (n+4) x 1 column gives a 1x1 matrix whose single entry is the field
    // value.
    Matrix solution = Matrix.multiply(line, _lamdas);
    return solution.data[0][0];
  }

  private void CalculatePointeLineDataHardy(Matrix line, double x, double y, double z)
  {
    Point3d basePoint = new Point3d(x, y, z);
    // Each term is 1/sqrt(r^2 + c^2); e.g. squared distance 3 with c = 1 gives 1/sqrt(4) = 0.5.
    double c2 = _basisConstant * _basisConstant;
    for (int i = 0; i < _rSet.length; i++)
    {
      // Hardy Multiquadratics
      line.data[0][i] = 1 / (Math.sqrt(basePoint.distanceSquared(_rSet[i]) + c2));
    }

    // add on the constant and linear polynomial terms
    line.data[0][_rSet.length] = 1;
    // The last four columns hold 1, x, y and z, pairing with the final four entries of _lamdas;
    // all four basis methods fill them the same way.
    line.data[0][_rSet.length + 1] = basePoint.x;
    line.data[0][_rSet.length + 2] = basePoint.y;
    line.data[0][_rSet.length + 3] = basePoint.z;
  }
  
  private void CalculatePointeLineDataMultiquadric(Matrix line, double x, double y, double z)
  {
    Point3d basePoint = new Point3d(x, y, z);
    // Each term is sqrt(r^2 + c^2); e.g. squared distance 3 with c = 1 gives 2.
    double c2 = _basisConstant * _basisConstant;

    for (int i = 0; i < _rSet.length; i++)
    {
      // Multiquadrics
      line.data[0][i] = Math.sqrt(basePoint.distanceSquared(_rSet[i]) + c2);
    }

    // add on the constant and linear polynomial terms
    line.data[0][_rSet.length] = 1;
    line.data[0][_rSet.length + 1] = basePoint.x;
    line.data[0][_rSet.length + 2] = basePoint.y;
    line.data[0][_rSet.length + 3] = basePoint.z;
  }

  private void CalculatePointeLineDataGaussian(Matrix line, double x, double y, double z)
  {
    Point3d basePoint = new Point3d(x, y, z);
    // With _sigma2 = 2 and squared distance 4, the term is exp(-4/4) = exp(-1), about 0.368. A
    // zero _sigma2 yields NaN at a centre and 0 elsewhere.
    double expFactor = 2 * _sigma2;

    for (int i = 0; i < _rSet.length; i++)
    {
      // Gaussian basis
      line.data[0][i] = Math.exp(-basePoint.distanceSquared(_rSet[i]) / expFactor);
    }

    // add on the constant and linear polynomial terms
    line.data[0][_rSet.length] = 1;
    line.data[0][_rSet.length + 1] = basePoint.x;
    line.data[0][_rSet.length + 2] = basePoint.y;
    line.data[0][_rSet.length + 3] = basePoint.z;
  }

  private void CalculatePointeLineDataThinplate(Matrix line, double x, double y, double z)
  {
    Point3d basePoint = new Point3d(x, y, z);

    // The term is the unsquared distance cubed, so distance 2 gives 8.
    for (int i = 0; i < _rSet.length; i++)
    {
      // Cubic basis
      line.data[0][i] = Math.pow(basePoint.distance(_rSet[i]), 3);
    }

    // add on the constant and linear polynomial terms
    line.data[0][_rSet.length] = 1;
    line.data[0][_rSet.length + 1] = basePoint.x;
    line.data[0][_rSet.length + 2] = basePoint.y;
    line.data[0][_rSet.length + 3] = basePoint.z;
  }
}
