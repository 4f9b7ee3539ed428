package math.probability;

import java.io.Serializable;

import math.Matrix;

/**
 * Multivariate normal distribution; the inverse and determinant of the covariance are cached so
 * each density evaluation needs no matrix inversion.
 */
public class GaussianDistribution implements Serializable
{
	private static final long serialVersionUID = 2440620133556051289L;
	/**
   * Covariance matrix
   */
  Matrix covariance = null;

  /**
   * Inverse Covariance for quick probability computing
   */
  public Matrix inverse_covariance = null;

  /**
   * Covariance determinant for quick probability computing
   */
  double covariance_determinant;

  /**
   * Mean parameters
   */
  public ParameterVector mean = null;

  /**
   * The Dimension of the gaussian distribution
   */
  int dimension;

  /**
   * Deep-copies covariance and mean, then recomputes the cached inverse and determinant from the
   * copied covariance.
   */
  public GaussianDistribution(GaussianDistribution copyme)
  {
    this.covariance = new Matrix(copyme.getCovariance());
    this.inverse_covariance = this.covariance.invert();
    this.mean = copyme.getMean().copy();
    // Dimension is the row count of the mean column vector, e.g. 3 for a Tuple3dParameters mean.
    this.dimension = this.mean.convertParameterVectorToMatrix().getRows();
    this.covariance_determinant = this.covariance.determinant();
  }

  public GaussianDistribution(ParameterVector mean, Matrix covariance)
  {
    // The covariance is set first so the cached inverse and determinant exist before the
    // distribution is used.
    this.setCovariance(covariance);
    this.setMean(mean);
    this.dimension = mean.convertParameterVectorToMatrix().getRows();
  }

  /**
   * Rebuilds through setMean and setCovariance, which copy their arguments, so the copy shares no
   * state with this instance.
   */
  public GaussianDistribution copy()
  {
    GaussianDistribution newDist = new GaussianDistribution(this.dimension);
    newDist.setMean(this.mean);
    newDist.setCovariance(this.covariance);
    return newDist;
  }

  /**
   * Leaves mean and covariance null; getCost, getProbability and toString fail until setMean and
   * setCovariance are called.
   */
  public GaussianDistribution(int dimension)
  {
    // Set dimension
    this.dimension = dimension;
  }

  /**
   * Returns the squared Mahalanobis distance (x - mu)' * inv(Sigma) * (x - mu), a 1x1 matrix read
   * as a scalar.
   */
  public double getCost(ParameterVector value)
  {
    // Compute difference
    Matrix diff_value_mean = value.convertParameterVectorToMatrix();
    Matrix meanVec = mean.convertParameterVectorToMatrix();
    // convertParameterVectorToMatrix returns a fresh matrix here, so subtracting in place leaves
    // the value unchanged.
    diff_value_mean.sub(meanVec);
    Matrix scalarCost = Matrix.multiply(diff_value_mean.transpose(), Matrix.multiply(inverse_covariance, diff_value_mean));

    // Return Cost
    return scalarCost.data[0][0];
  }

  /**
   * This calculates the pdf probability of a given point on the gaussian distribution
   * 
   * @param value
   *          Data point to evaluate
   * @return PDF val
   */
  public double getProbability(ParameterVector value)
  {
    // Density = exp(-cost/2) / ((2*pi)^(d/2) * sqrt(|det|)); for d = 3 and det = 1 the coefficient
    // is about 0.0635.
    double cost = getCost(value);

    // Compute Coefficient
    double coefficient = 1.0 / (Math.pow(2 * Math.PI, this.dimension / 2.0) * Math.sqrt(Math.abs(this.covariance_determinant)));

    // Compute probability (final)
    double probability = coefficient * Math.exp(-0.5 * cost);

    return probability;
  }

  /**
   * Assign covariance matrix and get the inverse
   * 
   * @param cov
   */
  public void setCovariance(Matrix cov)
  {
    // The copy keeps later changes to the caller's matrix out of this distribution and its cached
    // inverse.
    this.covariance = cov.copy();
    this.inverse_covariance = this.covariance.invert();
    this.covariance_determinant = cov.determinant();
  }

  /**
   * This function takes two Gaussian Distributions and combines them into one.
   * 
   * @param A
   *          The first Distribution instance
   * @param B
   *          The second Distribution instance
   * @return The new Gaussian Distribution
   */
  public static GaussianDistribution combineDistributions(GaussianDistribution A, GaussianDistribution B)
  {
    // Check if they are same dimension
    if (A.getDimension() != B.getDimension())
    {
      // A dimension mismatch ends the whole process rather than throwing.
      System.out.println("GaussianDistributions not of same dimension, cannot combine them.");
      System.out.println("One has dimension " + A.getDimension() + " the other has dimension " + B.getDimension());
      System.exit(0);
    }

    // Create new container distribution
    GaussianDistribution AB = new GaussianDistribution(A.getDimension());

    // Create new Covariance matrix
    Matrix aCov, bCov, term1;
    Matrix aMean, bMean;
    Matrix newMean, term2, term3;
    Matrix newCov;
    // getCovariance returns copies, so the halving below does not modify A or B.
    aCov = A.getCovariance();
    bCov = B.getCovariance();
    aCov.scale(.5);
    bCov.scale(.5);

    // Get mean matrix form
    aMean = A.getMean().convertParameterVectorToMatrix();
    bMean = B.getMean().convertParameterVectorToMatrix();

    System.out.println("aMean = [" + aMean + "]");
    System.out.println("bMean = [" + bMean + "]");

    // With halved covariances Ca and Cb, the new mean is Ca*inv(Ca+Cb)*muB + Cb*inv(Ca+Cb)*muA.
    term1 = Matrix.add(aCov, bCov).invert();
    term1 = Matrix.multiply(Matrix.multiply(aCov, term1), bMean);
    term3 = Matrix.add(aCov, bCov).invert();
    term3 = Matrix.multiply(Matrix.multiply(bCov, term3), aMean);

    // Calculate New Mean
    newMean = Matrix.add(term1, term3);

    // Calculate New Covariance Matrix
    newCov = bCov.copy();
    // The new covariance is Cb - Cb*inv(Ca+Cb)*Cb. scale returns a new matrix, so Ca and Cb were
    // not halved above.
    term2 = Matrix.add(aCov, bCov).invert();
    term2 = Matrix.multiply(Matrix.multiply(bCov, term2), bCov);
    newCov.sub(term2);

    // Build new distribution
    AB.setMean(A.getMean().convertMatrixToParameterVector(newMean));
    AB.setCovariance(newCov);

    return AB;
  }

  /**
   * This function takes two Gaussian Distributions and computes the Maximum Likelihood Point that is best fit.
   * 
   * @param A
   *          The first Distribution instance
   * @param B
   *          The second Distribution instance
   * @return The maximum likelihood point between both means
   */
  public static ParameterVector computeMLE(GaussianDistribution A, GaussianDistribution B)
  {

    boolean optVerbose = false;
    double LineSearch_TOLERANCE = 1e-8;
    double LineSearch_REFINEMENT = 10;
    // Searches along the segment between the two means, with weight 0 at A's mean and 1 at B's;
    // the start is the midpoint, weight 0.5.
    ParameterVector endptA = A.getMean();
    ParameterVector endptB = B.getMean();
    ParameterVector center = endptA.interpolate(endptA, endptB, .5);

    // Do Weighted Line Search on Quadratic
    if (optVerbose)
    {
      System.out.println("aCovinv = [" + A.inverse_covariance + "]");
      System.out.println("bCovinv = [" + B.inverse_covariance + "]");
      System.out.println("aMean = [" + A.mean + "]");
      System.out.println("bMean = [" + B.mean + "]");
    }
    // The cost is the sum of the two Mahalanobis costs at the current point.
    double previous_cost = Math.abs(A.getCost(center)) + B.getCost(center);
    double weight = .5;
    double stepsize = .1;
    double current_cost = Math.abs(A.getCost(center)) + B.getCost(center);
    if (previous_cost < current_cost)
    {
      current_cost = Math.abs(A.getCost(center)) + B.getCost(center);
    }
    System.out.println("center =[" + center + "]\n" + "previous_cost =" + previous_cost + "\n" + "current cost =" + current_cost);
    previous_cost = current_cost;
    // Do Line Search
    double prev_prev_cost = previous_cost;
    // Has no iteration cap and returns only once successive costs differ by less than the
    // tolerance.
    while (true)
    {

      // Take Step
      weight -= stepsize;
      // Clamping keeps the point on the segment; at an end the cost stops changing and the loop
      // exits.
      if (weight < 0)
      {
        weight = 0;
      }
      else if (weight > 1)
      {
        weight = 1;
      }
      center = center.interpolate(endptA, endptB, weight);

      // Cost
      current_cost = Math.abs(A.getCost(center)) + B.getCost(center);
      if (optVerbose)
        System.out.println("center =[" + center + "]\n" + "previous_cost =" + previous_cost + "\n" + "current cost =" + current_cost);

      // Stop once the cost no longer changes
      if (Math.abs(previous_cost - current_cost) < LineSearch_TOLERANCE)
      {
        return center;
      }
      // A rising cost reverses the direction of the step.
      if (previous_cost < current_cost)
      {
        // Reverse Step Direction
        stepsize *= -1;
      }
      // Returning to the cost from two steps earlier means the search is oscillating, so the step
      // shrinks tenfold.
      if (Math.abs(prev_prev_cost - current_cost) < LineSearch_TOLERANCE)
      {
        // Reduce the step size if it is bouncing around
        stepsize /= LineSearch_REFINEMENT;
      }

      prev_prev_cost = previous_cost;
      previous_cost = current_cost;
    }
  }

  public int getDimension()
  {
    return dimension;
  }

  /**
   * Returns a copy, so callers may modify the result freely.
   */
  public Matrix getCovariance()
  {
    return this.covariance.copy();
  }

  public void setMean(ParameterVector mean)
  {
    this.mean = mean.copy();
  }

  public ParameterVector getMean()
  {
    return this.mean.copy();
  }

  @Override
  public String toString()
  {
    String result = new String("");
    result += "mean = [" + mean.toString() + "]'\n";
    result += "covariance = [" + covariance.toString() + "]'\n";
    return result;
  }
}
