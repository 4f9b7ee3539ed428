/*
 * Fits implicit polynomials to sampled points: 2D curves f(x, y) = 0 and 3D surfaces f(x, y, z) =
 * 0, some fits also using per-point normals. Most fits centre the points on their centroid and
 * scale them by an RMS radius, then build a design matrix with one row per point and one column
 * per monomial, in a graded order that every builder here must share. Homogeneous fits take the
 * eigenvector of the smallest eigenvalue of AᵀA; fits with non-zero targets solve the normal
 * equations through an explicit inverse. Only the 3D fits map coefficients back to the original
 * frame, by rescaling and then translating. Several methods overwrite their input arrays in place,
 * and every fit overwrites the shared residual field.
 */
package algorithms;

import datastructures.Curve2D;

import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import math.ImplicitPolynomial2D;
import math.Matrix;

public class PolynomialFit {

	/* different fitting modes */

	public static final int LEAST_SQUARES = 0;
	/**
	 * Codes from 0 (LEAST_SQUARES above) through 16 name the fitting variants for callers that
	 * select a fit by number; each code is distinct.
	 */
	public static final int EXPLICIT_Y_vs_FX = 1;
	public static final int EXPLICIT_X_vs_FY = 2;
	public static final int GRADIENT_1 = 3;
	public static final int WEIGHTED_GRADIENT_1 = 4;
	public static final int RIDGE_REGRESSION = 5;
	public static final int EXPLICITG1_X_vs_FY = 6;
	public static final int EXPLICITG1_Y_vs_FX = 7;
	public static final int EXPLICITANGLE_X_vs_FY = 8;
	public static final int EXPLICITANGLE_Y_vs_FX = 9;
	public static final int EXPLICITG1ANGLE_X_vs_FY = 10;
	public static final int EXPLICITG1ANGLE_Y_vs_FX = 11;
	public static final int WEIGHTEDANGLE = 12;
	public static final int SYMMETRICG1WEIGHTED = 13;
	public static final int ELLIPSE = 14;
	public static final int HYPERBOLA = 15;
	public static final int FIT_3L = 16;

	/**
	 * Sum of squared residuals of the most recent fit on this instance, -1 until a fit runs; each
	 * fitting method overwrites it, so one instance shared between fits only keeps the last value.
	 */
	double residual = -1.;

	public double getResidual() {
		return residual;
	}

	/*
	 * This eigenvector based fiting routine takes points as input and fits a degree 2 implicit
	 * polynomial with no regularization - naive eigenvalue fit.
	 */
	public double[] lse_quadratic_fit(Point2d[] points) {
		// The points are copied into an n-by-2 matrix so the Matrix overload can dispatch on the
		// column count; the caller's Point2d objects are not changed.
		Matrix pointMatrix = new Matrix(points.length, 2);
		for (int j = 0; j < points.length; j++) {
			pointMatrix.data[j][0] = points[j].x;
			pointMatrix.data[j][1] = points[j].y;
		}

		Matrix coeff_vector = lse_quadratic_fit(pointMatrix);

		// Flattens the single-column result; for degree 2 in 2D there are 6 coefficients in the
		// order 1, x, y, x², xy, y².
		double coeffs[] = new double[coeff_vector.getRows()];
		for (int j = 0; j < coeff_vector.getRows(); j++)
			coeffs[j] = coeff_vector.data[j][0];

		return coeffs;
	}

	/*
	 * This eigenvector based fiting routine takes points (x,y,z) as input and fits a degree 2
	 * implicit polynomial with no regularization - naive eigenvalue fit.
	 */
	public double[] lse_quadratic_fit(Point3d[] points) {
		// Same conversion with three columns, so dispatch goes to the 3D quadratic fit.
		Matrix pointMatrix = new Matrix(points.length, 3);
		for (int j = 0; j < points.length; j++) {
			pointMatrix.data[j][0] = points[j].x;
			pointMatrix.data[j][1] = points[j].y;
			pointMatrix.data[j][2] = points[j].z;
		}

		Matrix coeff_vector = lse_quadratic_fit(pointMatrix);

		// For degree 2 in 3D the array holds 10 coefficients: 1, x, y, z, x², xy, xz, y², yz, z².
		double coeffs[] = new double[coeff_vector.getRows()];
		for (int j = 0; j < coeff_vector.getRows(); j++)
			coeffs[j] = coeff_vector.data[j][0];

		return coeffs;
	}

	public Matrix lse_quadratic_fit(Matrix neighbors) {
		// Dispatch is on the column count alone: 3 columns give a surface fit, 2 a curve fit.
		if (neighbors.getColumns() == 3)
			return lse_3Dquadratic_fit(neighbors);
		else if (neighbors.getColumns() == 2)
			return lse_2Dquadratic_fit(neighbors);

		// Any other width prints a message and returns a default-constructed Matrix instead of
		// throwing, so callers cannot tell failure from the result's contents alone.
		System.out.println("Cannot fit " + neighbors.getColumns() + " dimensional data!");

		return new Matrix();
	}

	public Matrix lse_2Dquadratic_fit(Matrix points) {
		int degree = 2;
		// (d+1)(d+2)/2 counts the bivariate monomials up to degree d; d = 2 gives 6.
		int total_monomials = (degree + 1) * (degree + 2) / 2;

		/* update the A-Matrix (total_points x total_monomials) */
		Matrix MonomialMatrix = ComputeMonomialMatrix(2, points);

		/* now c = S.V.D(A)T... ie compute A-matrix eigenvector, c */
		Matrix AtA = MonomialMatrix.multiply_MtM();
		// The coordinates are used as given, with no centring or scaling. AᵀA is symmetric, and
		// its eigenvector for the smallest eigenvalue minimises ||A c||² / ||c||², which gives the
		// algebraic least-squares conic while ruling out the all-zero vector.
		Matrix[] eigenval_eigenvec = AtA.getSymmetricEigenValuesandVectors();

		/*
		 * Select eigenvector/eigenvalue for the smallest abs(eigenvalue), which is just
		 * eigenvalue, but we loop in case the matrix is degenerate
		 */

		double min_eigenval = eigenval_eigenvec[0].data[0][0];
		// Eigenvalues sit in row 0 of the first result matrix, so the scan walks its columns; the
		// strict comparison keeps the earliest index on ties.
		int eigenvector_index = 0;
		int i;
		for (i = 1; i < eigenval_eigenvec[0].getColumns(); i++) {
			if (eigenval_eigenvec[0].data[0][i] < min_eigenval) {
				min_eigenval = eigenval_eigenvec[0].data[0][i];
				eigenvector_index = i;
			}
		}

		// The chosen column of the eigenvector matrix becomes the coefficient vector, in the same
		// monomial order as the design matrix columns.
		Matrix coeff_vector = new Matrix(total_monomials, 1); // base zero

		/* copy the least-squares coefficients */
		for (i = 0; i < total_monomials; i++)
			coeff_vector.data[i][0] = eigenval_eigenvec[1].data[i][eigenvector_index];

		/* now compute the sum of the squares of the residual. */
		Matrix residual_vec = Matrix.multiply(MonomialMatrix, coeff_vector);
		// For a single column, multiply_MtM yields a 1-by-1 matrix holding ||A c||², which for an
		// exact eigenvector equals the eigenvalue times ||c||².
		Matrix residual_sqlength = residual_vec.multiply_MtM();
		residual = residual_sqlength.data[0][0];

		return coeff_vector;
	}

	public Matrix lse_3Dquadratic_fit(Matrix points) {
		int degree = 2;
		// (d+1)(d+2)(d+3)/6 counts trivariate monomials; d = 2 gives 10. As in the 2D version, no
		// normalisation is applied.
		int total_monomials = (degree + 1) * (degree + 2) * (degree + 3) / 6;

		/* update the A-Matrix (total_points x total_monomials) */
		Matrix MonomialMatrix = ComputeMonomialMatrix(2, points);

		/* now c = S.V.D(A)T... ie compute A-matrix eigenvector, c */
		Matrix AtA = MonomialMatrix.multiply_MtM();
		Matrix[] eigenval_eigenvec = AtA.getSymmetricEigenValuesandVectors();

		/*
		 * Select eigenvector/eigenvalue for the smallest abs(eigenvalue), which is just
		 * eigenvalue, but we loop in case the matrix is degenerate
		 */

		double min_eigenval = eigenval_eigenvec[0].data[0][0];
		int eigenvector_index = 0;
		int i;
		for (i = 1; i < eigenval_eigenvec[0].getColumns(); i++) {
			if (eigenval_eigenvec[0].data[0][i] < min_eigenval) {
				min_eigenval = eigenval_eigenvec[0].data[0][i];
				eigenvector_index = i;
			}
		}

		Matrix coeff_vector = new Matrix(total_monomials, 1); // base zero

		/* copy the least-squares coefficients */
		for (i = 0; i < total_monomials; i++)
			coeff_vector.data[i][0] = eigenval_eigenvec[1].data[i][eigenvector_index];

		/* now compute the sum of the squares of the residual. */
		Matrix residual_vec = Matrix.multiply(MonomialMatrix, coeff_vector);
		Matrix residual_sqlength = residual_vec.multiply_MtM();
		residual = residual_sqlength.data[0][0];

		return coeff_vector;
	}

	public ImplicitPolynomial2D eigenvalue_fit(Curve2D data, int degree) {

		// Each element is cast to Point2d, so a curve holding any other type fails with
		// ClassCastException here.
		Vector points = data.getPoints();

		/* convert Vector of Point2d's into a matrix for users of other code... */
		Matrix pointMatrix = new Matrix(points.size(), 2);

		Point2d pt;
		for (int j = 0; j < points.size(); j++) {
			pt = (Point2d) points.elementAt(j);
			pointMatrix.data[j][0] = pt.x;
			pointMatrix.data[j][1] = pt.y;
		}

		// The fit normalises the matrix in place, and because the matrix is a fresh copy the
		// curve's own points are left unchanged.
		ImplicitPolynomial2D IP2D = eigenvalue_fit2D(pointMatrix, degree);

		return IP2D;
	}

	public ImplicitPolynomial2D eigenvalue_fit(Point2d[] points, int degree) {

		// convert the array of Point2d's into a matrix for users of other code
		Matrix pointMatrix = new Matrix(points.length, 2);

		for (int j = 0; j < points.length; j++) {
			pointMatrix.data[j][0] = points[j].x;
			pointMatrix.data[j][1] = points[j].y;
		}

		ImplicitPolynomial2D IP2D = eigenvalue_fit2D(pointMatrix, degree);
		return IP2D;
	}

	/**
	 * Float coordinates are widened to double before fitting.
	 */
	public double[] eigenvalue_fit(Point3f[] points, int degree) {
		Matrix pointMatrix = new Matrix(points.length, 3);

		// copy the points into the point matrix
		for (int j = 0; j < points.length; j++) {
			pointMatrix.data[j][0] = points[j].x;
			pointMatrix.data[j][1] = points[j].y;
			pointMatrix.data[j][2] = points[j].z;
		}

		// The 3D eigen fit returns coefficients already mapped back to the caller's original
		// coordinates.
		Matrix coeff_vector = eigenvalue_fit3D(pointMatrix, degree);

		double coeffs[] = new double[coeff_vector.getRows()];
		for (int j = 0; j < coeff_vector.getRows(); j++)
			coeffs[j] = coeff_vector.data[j][0];

		return coeffs;

	}

	public double[] eigenvalue_fit(Point3d[] points, int degree) {
		Matrix pointMatrix = new Matrix(points.length, 3);

		// copy the points into the point matrix
		for (int j = 0; j < points.length; j++) {
			pointMatrix.data[j][0] = points[j].x;
			pointMatrix.data[j][1] = points[j].y;
			pointMatrix.data[j][2] = points[j].z;
		}

		Matrix coeff_vector = eigenvalue_fit3D(pointMatrix, degree);

		double coeffs[] = new double[coeff_vector.getRows()];
		for (int j = 0; j < coeff_vector.getRows(); j++)
			coeffs[j] = coeff_vector.data[j][0];

		return coeffs;

	}

	public ImplicitPolynomial2D eigenvalue_fit2D(Matrix points, int degree) {
		/* make a space to store the coeffients */
		int total_monomials = (degree + 1) * (degree + 2) / 2;
		double[] coeffs = new double[total_monomials];

		// The centroid is taken before normalisation, which then subtracts it from the matrix and
		// divides by the RMS radius in place. The returned polynomial is expressed in that
		// normalised frame; the 2D eigen path applies no rescaling or translation afterwards.
		Point2d firstMoment = data_center2D(points);

		/* data recentering and re-normalization */

		/*
		 * The distances are scaled by the square root of the mean distance.
		 */
		secondMomentDataNormalization(points, firstMoment);

		/* update the A-Matrix (total_points x total_monomials) */
		Matrix MonomialMatrix = ComputeMonomialMatrix(degree, points);

		/* now c = S.V.D(A)T... ie compute A-matrix eigenvector, c */
		Matrix AtA = MonomialMatrix.multiply_MtM();
		// Same smallest-eigenvalue selection as the quadratic fits, now on centred and scaled
		// data, which keeps the columns of AᵀA closer in magnitude.
		Matrix[] eigenval_eigenvec = AtA.getSymmetricEigenValuesandVectors();

		/*
		 * Select eigenvector/eigenvalue for the smallest abs(eigenvalue), which is just
		 * eigenvalue, but we loop in case the matrix is degenerate
		 */

		double min_eigenval = eigenval_eigenvec[0].data[0][0];
		int eigenvector_index = 0;
		int i;
		for (i = 1; i < eigenval_eigenvec[0].getColumns(); i++) {
			if (eigenval_eigenvec[0].data[0][i] < min_eigenval) {
				min_eigenval = eigenval_eigenvec[0].data[0][i];
				eigenvector_index = i;
			}
		}

		Matrix coeff_vector = new Matrix(total_monomials, 1); // base zero

		/* copy the least-squares coefficients */
		for (i = 0; i < total_monomials; i++)
			coeff_vector.data[i][0] = eigenval_eigenvec[1].data[i][eigenvector_index];

		/* now compute the sum of the squares of the residual. */
		Matrix residual_vec = Matrix.multiply(MonomialMatrix, coeff_vector);
		Matrix residual_sqlength = residual_vec.multiply_MtM();
		// The residual is measured in the normalised frame and stored both in the field and on the
		// returned polynomial.
		residual = residual_sqlength.data[0][0];

		// copy the least-squares coefficients into an array
		for (i = 0; i < total_monomials; i++)
			coeffs[i] = coeff_vector.data[i][0];

		/* create a new Implicit Polynomial object for the fit results */
		ImplicitPolynomial2D IP2D = new ImplicitPolynomial2D(coeffs, degree);
		firstMoment.negate();
		IP2D.setResidual(residual);

		return IP2D;
	}

	public Matrix eigenvalue_fit3D(Matrix points, int degree) {
		/* make a space to store the coeffients */
		int num_monom = (degree + 1) * (degree + 2) * (degree + 3) / 6;
		// Filled from the chosen eigenvector further down, then rescaled and translated in place.
		double[] coeffs = new double[num_monom];// 0-filled

		/* data recentering and re-normalization */

		Point3d firstMoment = data_center3D(points);
		/*
		 * The distances are scaled by the square root of the mean distance.
		 */
		double r_normf = secondMomentDataNormalization(points, firstMoment);

		/* update the A-Matrix ( points X num_monom) */
		Matrix MonomialMatrix = ComputeMonomialMatrix(degree, points);

		/* now c = S.V.D(A)T... ie compute A-matrix eigenvector, c */
		Matrix AtA = MonomialMatrix.multiply_MtM();
		// By this point the matrix rows are (p - centroid) / r_normf, and r_normf is kept so the
		// scaling can be undone after the solve.
		Matrix[] eigenval_eigenvec = AtA.getSymmetricEigenValuesandVectors();

		/*
		 * Select eigenvector/eigenvalue for the smallest abs(eigenvalue), which is just
		 * eigenvalue, but we loop in case the matrix is degenerate
		 */

		double min_eigenval = eigenval_eigenvec[0].data[0][0];
		int eigenvector_index = 0;
		int i;
		for (i = 1; i < eigenval_eigenvec[0].getColumns(); i++) {
			if (eigenval_eigenvec[0].data[0][i] < min_eigenval) {
				min_eigenval = eigenval_eigenvec[0].data[0][i];
				eigenvector_index = i;
			}
		}

		Matrix coeffs_vec = new Matrix(num_monom, 1); // base zero

		/* copy the least-squares coefficients */
		for (i = 0; i < num_monom; i++)
			coeffs_vec.data[i][0] = eigenval_eigenvec[1].data[i][eigenvector_index];

		/* now compute the sum of the squares of the residual. */
		Matrix residual_vec = Matrix.multiply(MonomialMatrix, coeffs_vec);
		Matrix residual_sqlength = residual_vec.multiply_MtM();
		// The residual is taken before the coefficients are mapped back, so it refers to the
		// normalised frame.
		residual = residual_sqlength.data[0][0];

		// The order of the two steps matters. The fit was made in u = (x - c) / r, so dividing
		// each coefficient by r to the power of its degree first gives a polynomial in x - c, and
		// the translation then expands that about the centroid c.
		for (i = 0; i < num_monom; i++)
			coeffs[i] = coeffs_vec.data[i][0];

		/* undo the scale normalization */
		rescalePolynomial3D(degree, coeffs, r_normf);

		/* undo the recentering */
		Matrix newcoeffs = computeTranslationCoefficients(degree, coeffs, firstMoment);

		// computeTranslationCoefficients negates firstMoment in place, so it cannot be reused
		// afterwards as the centroid.
		return newcoeffs;
	}

	/*
	 * This routine returns the eigenvector of the smallest eigenvalue of the scatter matrix of
	 * the 2D points described in the parameter matrix.
	 */

	public Vector2d eigen_linefit2D(Matrix neighbors) {
		// A 2-by-2 scatter matrix filled from the centred coordinates below.
		Matrix A_Matrix = new Matrix(2, 2);
		Vector2d dir = new Vector2d();
		int i;

		for (i = 0; i < 2; i++)
			for (int j = 0; j < 2; j++)
				A_Matrix.data[i][j] = 0;

		// Centring makes the scatter matrix a covariance rather than a raw second moment, so the
		// line passes through the centroid.
		Point2d centerpt = data_center2D(neighbors);

		/* build the 2 by 2 scatter matrix */
		for (i = 0; i < neighbors.getRows(); i++) {
			double x, y;

			/* map i to x, y indices */
			x = neighbors.data[i][0];
			y = neighbors.data[i][1];

			/* update scatter matrix */

			x -= centerpt.x;
			y -= centerpt.y;

			// The off-diagonal terms are added twice, in [0][1] and [1][0], which keeps the matrix
			// symmetric for the symmetric eigen solver.
			A_Matrix.data[0][0] += x * x;
			A_Matrix.data[0][1] += x * y;

			A_Matrix.data[1][0] += y * x;
			A_Matrix.data[1][1] += y * y;
		}

		// Dividing by n changes only the eigenvalues, not the eigenvectors, so the direction
		// picked below does not depend on it.
		for (i = 0; i < 2; i++)
			for (int j = 0; j < 2; j++)
				A_Matrix.data[i][j] = A_Matrix.data[i][j] / neighbors.getRows();

		Matrix[] eigenval_eigenvec = A_Matrix.getSymmetricEigenValuesandVectors();

		i = 0;

		// The smaller eigenvalue marks the direction of least spread, which is the normal of the
		// total-least-squares line; on a tie index 0 is kept.
		if (eigenval_eigenvec[0].data[0][1] < eigenval_eigenvec[0].data[0][0])
			i = 1;

		// Eigenvectors are columns of the second result matrix, so the chosen column's two rows
		// give the x and y components.
		dir.x = eigenval_eigenvec[1].data[0][i];
		dir.y = eigenval_eigenvec[1].data[1][i];

		return dir;
	}

	public Matrix[] getEigenMatrices_from_Fit(Matrix points, int degree) {

		int total_monomials = (degree + 1) * (degree + 2) * (degree + 3) / 6;

		/* update the A-Matrix (total_points x total_monomials) */
		Matrix MonomialMatrix = ComputeMonomialMatrix(degree, points);

		/* now c = S.V.D(A)T... ie compute A-matrix eigenvector, c */
		Matrix AtA = MonomialMatrix.multiply_MtM();
		// No centring or scaling is done here. The caller gets eigenvalues in row 0 of element 0
		// and eigenvectors as columns of element 1, the layout the fit methods read, and chooses
		// the eigenvector itself.
		Matrix[] eigenval_eigenvec = AtA.getSymmetricEigenValuesandVectors();

		return eigenval_eigenvec;
	}

	public Matrix[] getEigenMatrices_from_PlaneFit(Matrix neighbors) {

		// A 3-by-3 covariance of the centred points; its smallest-eigenvalue eigenvector is the
		// plane normal, which the caller selects.
		Matrix A_Matrix = new Matrix(3, 3);
		Point3d centerpt = new Point3d();

		/* initialize */

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				A_Matrix.data[i][j] = 0;
			}
		}

		// The initial Point3d is replaced here; only the computed centroid is used.
		centerpt = data_center3D(neighbors);

		for (int i = 0; i < neighbors.getRows(); i++) {
			double x, y, z;

			/* map i to x, y,z indices */
			x = neighbors.data[i][0];
			y = neighbors.data[i][1];
			z = neighbors.data[i][2];

			/* update scatter matrix */
			A_Matrix.data[0][0] += (x - centerpt.x) * (x - centerpt.x);
			A_Matrix.data[0][1] += (x - centerpt.x) * (y - centerpt.y);
			A_Matrix.data[0][2] += (x - centerpt.x) * (z - centerpt.z);

			A_Matrix.data[1][0] += (x - centerpt.x) * (y - centerpt.y);
			A_Matrix.data[1][1] += (y - centerpt.y) * (y - centerpt.y);
			A_Matrix.data[1][2] += (y - centerpt.y) * (z - centerpt.z);

			A_Matrix.data[2][0] += (x - centerpt.x) * (z - centerpt.z);
			A_Matrix.data[2][1] += (y - centerpt.y) * (z - centerpt.z);
			A_Matrix.data[2][2] += (z - centerpt.z) * (z - centerpt.z);
		}

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Averaging over the rows scales every eigenvalue by 1/n and leaves the
				// eigenvectors unchanged.
				A_Matrix.data[i][j] = A_Matrix.data[i][j] / neighbors.getRows();
			}
		}

		Matrix[] eigenval_eigenvec = A_Matrix.getSymmetricEigenValuesandVectors();

		return eigenval_eigenvec;

	}

	/**
	 * Arithmetic mean of the elements, each cast to Point2d; an empty Vector gives 0.0/0, which is
	 * NaN in both coordinates.
	 */
	public static Point2d data_center2D(Vector points) {
		Point2d cpt;
		Point2d centroid;

		centroid = new Point2d();
		centroid.x = 0.0;
		centroid.y = 0.0;
		for (int i = 0; i < points.size(); i++) {
			cpt = (Point2d) points.elementAt(i);
			centroid.x += cpt.x;
			centroid.y += cpt.y;
		}
		centroid.x /= points.size();
		centroid.y /= points.size();
		return centroid;
	}

	/**
	 * Mean of the first two columns of the matrix rows; any further columns are ignored.
	 */
	public static Point2d data_center2D(Matrix points) {
		Point2d centroid;

		centroid = new Point2d();
		centroid.x = 0.;
		centroid.y = 0.;
		for (int i = 0; i < points.getRows(); i++) {
			centroid.x += points.data[i][0];
			centroid.y += points.data[i][1];
		}
		centroid.x /= points.getRows();
		centroid.y /= points.getRows();
		return centroid;
	}

	/**
	 * Array form of the same mean.
	 */
	public static Point2d data_center2D(Point2d[] points) {
		Point2d centroid;

		centroid = new Point2d();
		centroid.x = 0.;
		centroid.y = 0.;
		for (int i = 0; i < points.length; i++) {
			centroid.x += points[i].x;
			centroid.y += points[i].y;
		}
		centroid.x /= points.length;
		centroid.y /= points.length;
		return centroid;
	}

	/**
	 * Mean of the first three columns, used as the translation removed by the 3D normalisation.
	 */
	public static Point3d data_center3D(Matrix points) {
		Point3d centroid;

		centroid = new Point3d();

		centroid.x = 0.0;
		centroid.y = 0.0;
		centroid.z = 0.0;

		for (int i = 0; i < points.getRows(); i++) {
			centroid.x += points.data[i][0];
			centroid.y += points.data[i][1];
			centroid.z += points.data[i][2];
		}

		centroid.x /= points.getRows();
		centroid.y /= points.getRows();
		centroid.z /= points.getRows();

		return centroid;
	}

	/**
	 * Array form of the 3D mean.
	 */
	public static Point3d data_center3D(Point3d[] points) {
		Point3d centroid;

		centroid = new Point3d();
		centroid.x = 0.0;
		centroid.y = 0.0;
		centroid.z = 0.0;

		for (int i = 0; i < points.length; i++) {
			centroid.x += points[i].x;
			centroid.y += points[i].y;
			centroid.z += points[i].z;
		}

		centroid.x /= points.length;
		centroid.y /= points.length;
		centroid.z /= points.length;

		return centroid;
	}

	/**
	 * Rejects a null or empty point list and a normal list of a different length, returning null
	 * in both cases before any fitting happens.
	 */
	public ImplicitPolynomial2D Angle_Weighted_Fit(Curve2D data, int degree, double weight, double rrparam) {
		Vector points = data.getPoints();
		Vector normals = data.getNormals();

		if (points == null || points.size() == 0) {
			return null;
		}

		if (normals.size() != points.size()) {
			System.out.println("Cannot do Gradient-1 fit, not enough normals.");
			return null;
		}

		Point2d apoints[] = new Point2d[points.size()];

		Vector2d anormals[] = new Vector2d[normals.size()];

		for (int j = 0; j < points.size(); j++) {
			// Points and normals are copied into new objects because the fit below normalises the
			// points and rotates the normals in place; the copies keep the curve's data intact.
			apoints[j] = new Point2d((Point2d) points.elementAt(j));
			anormals[j] = new Vector2d((Vector2d) normals.elementAt(j));
		}

		ImplicitPolynomial2D IP2D = Angle_Weighted_Fit(degree, apoints, anormals, weight, rrparam);

		return IP2D;
	}

	/**
	 * Unit weight and a zero ridge parameter, so no scaling and no ridge term.
	 */
	public ImplicitPolynomial2D Angle_Fit(int degree, Point2d[] points, Vector2d[] normals) {
		return Angle_Weighted_Fit(degree, points, normals, 1.0, 0.);
	}

	/**
	 * Homogeneous fit: rows ask f = 0 at each point and the tangential derivative of f to vanish
	 * there, so the gradient lines up with the normal without fixing its length. The solution is
	 * the smallest-eigenvalue eigenvector, optionally with a ridge term added to AᵀA.
	 */
	public ImplicitPolynomial2D Angle_Weighted_Fit(int degree, Point2d[] points, Vector2d[] normals, double weight,
			double rrparam) {

		Matrix MonomialMatrix;
		Matrix b0, b1;
		Matrix GradientMatrix;
		Matrix TangentMatrix;

		Matrix LeastSqMatrix;
		Matrix At;

		Matrix AtA;
		Matrix residual_sqlength;

		Matrix RRMatrix = null;
		Matrix ridgevector;

		/* make a space to store the coeffients */
		int num_monom = (degree + 1) * (degree + 2) / 2;
		// Bivariate coefficient count, for example 6 at degree 2.
		double[] coeffs = new double[num_monom];// 0-filled

		/* data recentering and re-normalization */
		Point2d firstMoment = data_center2D(points);
		// Overwrites the caller's points with centred, scaled coordinates.
		secondMomentDataNormalization(points, firstMoment);

		MonomialMatrix = ComputeMonomialMatrix(degree, points);

		Vector MaxVec = new Vector();

		GradientMatrix = ComputeGradientMatrix(degree, MonomialMatrix, normals);
		if (weight != 1.0)
			GradientMatrix = GradientMatrix.scale(weight);

		/* rotate the normals into tangents (in place) */
		for (int i = 0; i < normals.length; i++) {
			// Each normal (nx, ny) becomes the tangent (-ny, nx), a quarter turn
			// counter-clockwise; for example (1, 0) becomes (0, 1). This modifies the caller's
			// Vector2d objects.
			double tangentx = normals[i].x;
			double tangenty = normals[i].y;
			normals[i].x = -1. * tangenty;
			normals[i].y = tangentx;
		}

		// Each row holds t·∇m for every monomial m at that point, so TangentMatrix·c = 0 asks the
		// gradient of f to be perpendicular to the tangent.
		TangentMatrix = ComputeGradientMatrix(degree, MonomialMatrix, normals);
		if (weight != 1.0)
			TangentMatrix = TangentMatrix.scale(weight);

		MaxVec.add(MonomialMatrix);
		MaxVec.add(TangentMatrix);
		// Point rows sit above tangent rows, giving 2n rows with num_monom columns.
		LeastSqMatrix = Matrix.stack(MaxVec);

		b0 = new Matrix(points.length, 1);
		b1 = new Matrix(points.length, 1);

		for (int i = 0; i < points.length; i++) {
			b0.data[i][0] = 0.;
			b1.data[i][0] = 0.;
		}
		MaxVec.removeAllElements();
		MaxVec.add(b0);
		MaxVec.add(b1);
		Matrix.stack(MaxVec);

		/* ridge regression */
		At = LeastSqMatrix.transpose();
		// Formed explicitly from the transpose because ridge terms are added to this product
		// before the eigen solve.
		AtA = Matrix.multiply(At, LeastSqMatrix);
		// Only a non-zero rrparam adds the diagonal ridge, sized to the monomial count; for
		// example rrparam 0.01 scales every per-degree weight from computeRidgeVector2D by 0.01.
		if (rrparam != 0.) {
			ridgevector = computeRidgeVector2D(AtA, degree);
			RRMatrix = new Matrix(MonomialMatrix.getColumns(), MonomialMatrix.getColumns());
			RRMatrix.setDiagonal(ridgevector);
			RRMatrix = RRMatrix.scale(rrparam);

			AtA.add(RRMatrix);

		}

		/* now c = S.V.D(A)T... ie compute A-matrix eigenvector, c */
		Matrix[] eigenval_eigenvec = AtA.getSymmetricEigenValuesandVectors();

		/*
		 * Select eigenvector/eigenvalue for the smallest abs(eigenvalue), which is just
		 * eigenvalue, but we loop in case the matrix is degenerate
		 */

		double min_eigenval = eigenval_eigenvec[0].data[0][0];
		// Same smallest-eigenvalue scan as the other eigen fits; ties keep the earliest index.
		int eigenvector_index = 0;
		int i;
		for (i = 1; i < eigenval_eigenvec[0].getColumns(); i++) {
			if (eigenval_eigenvec[0].data[0][i] < min_eigenval) {
				min_eigenval = eigenval_eigenvec[0].data[0][i];
				eigenvector_index = i;
			}
		}

		Matrix coeffs_vec = new Matrix(num_monom, 1); // base zero

		/* copy the least-squares coefficients */
		for (i = 0; i < num_monom; i++)
			coeffs_vec.data[i][0] = eigenval_eigenvec[1].data[i][eigenvector_index];

		for (i = 0; i < num_monom; i++)
			coeffs[i] = coeffs_vec.data[i][0];

		/* now compute the sum of the squares of the residual. */
		Matrix residual_vec = Matrix.multiply(MonomialMatrix, coeffs_vec);
		// The stored residual covers only the point rows, leaving out both the tangent rows and
		// the ridge term that shaped the solution.
		residual_sqlength = residual_vec.multiply_MtM();
		residual = residual_sqlength.data[0][0];
		// The coefficients stay in the normalised frame.
		ImplicitPolynomial2D IP2D = new ImplicitPolynomial2D(coeffs, degree);
		firstMoment.negate();
		IP2D.setResidual(residual);

		return IP2D;
	}

	/**
	 * Same input checks and copying as the angle wrapper, then an unweighted gradient-one fit.
	 */
	public ImplicitPolynomial2D Gradient1_Fit(Curve2D data, int degree) {
		Vector points = data.getPoints();
		Vector normals = data.getNormals();

		if (points == null || points.size() == 0) {
			return null;
		}

		if (normals.size() != points.size()) {
			System.out.println("Cannot do Gradient-1 fit, not enough normals.");
			return null;
		}

		Point2d apoints[] = new Point2d[points.size()];
		Vector2d anormals[] = new Vector2d[normals.size()];

		for (int j = 0; j < points.size(); j++) {
			apoints[j] = new Point2d((Point2d) points.elementAt(j));
			anormals[j] = new Vector2d((Vector2d) normals.elementAt(j));
		}

		// The copied arrays absorb the in-place normalisation.
		ImplicitPolynomial2D IP2D = Gradient1_Fit(degree, apoints, anormals);
		return IP2D;
	}

	/**
	 * Checks and copies as above, passing weight and ridge parameter through.
	 */
	public ImplicitPolynomial2D Gradient1_Weighted_Fit(Curve2D data, int degree, double weight, double rrparam) {
		Vector points = data.getPoints();
		Vector normals = data.getNormals();

		if (points == null || points.size() == 0) {
			return null;
		}

		if (normals.size() != points.size()) {
			System.out.println("Cannot do Gradient-1 fit, not enough normals.");
			return null;
		}

		Point2d apoints[] = new Point2d[points.size()];

		Vector2d anormals[] = new Vector2d[normals.size()];

		for (int j = 0; j < points.size(); j++) {
			apoints[j] = new Point2d((Point2d) points.elementAt(j));
			anormals[j] = new Vector2d((Vector2d) normals.elementAt(j));
		}

		ImplicitPolynomial2D IP2D = Gradient1_Weighted_Fit(degree, apoints, anormals, weight, rrparam);

		return IP2D;
	}

	/**
	 * Weight 1 and ridge 0 give a plain gradient-one fit.
	 */
	public ImplicitPolynomial2D Gradient1_Fit(int degree, Point2d[] points, Vector2d[] normals) {
		return Gradient1_Weighted_Fit(degree, points, normals, 1.0, 0.);
	}

	/**
	 * Inhomogeneous least squares: rows ask f = 0 at each point and ∂f/∂x, ∂f/∂y to match the
	 * normal components, so the normals fix both the direction and the length of the gradient. The
	 * solve uses the normal equations, with an optional diagonal ridge.
	 */
	public ImplicitPolynomial2D Gradient1_Weighted_Fit(int degree, Point2d[] points, Vector2d[] normals,
			double weight, double rrparam) {

		Matrix MonomialMatrix;
		Matrix b0, b1, b2;
		Matrix GradientXMatrix;
		Matrix GradientYMatrix;
		Matrix b, LeastSqMatrix;
		Matrix At;
		Matrix iAtA;
		Matrix AtA;
		Matrix Atb;
		Matrix coeffs_vec;
		Matrix Ax;
		Matrix residual_vec, residual_vec_t, residual_sqlength;

		Matrix RRMatrix = null;
		Matrix ridgevector;

		/* make a space to store the coeffients */
		int num_monom = (degree + 1) * (degree + 2) / 2;
		double[] coeffs = new double[num_monom];// 0-filled

		/* data recentering and re-normalization */

		Point2d firstMoment = data_center2D(points);
		/*
		 * The distances are scaled by the square root of the RMS center offset from zero
		 */
		secondMomentDataNormalization(points, firstMoment);

		// Built from the points that the previous call has already centred and scaled in place.
		MonomialMatrix = ComputeMonomialMatrix(degree, points);

		Vector MaxVec = new Vector();

		Vector2d ex = new Vector2d(1.0, 0.0);
		Vector2d ey = new Vector2d(0.0, 1.0);
		// With unit axes as directions, each row holds ∂m/∂x or ∂m/∂y for every monomial at that
		// point.
		GradientXMatrix = ComputeCartesianGradientMatrix(degree, MonomialMatrix, ex);
		GradientYMatrix = ComputeCartesianGradientMatrix(degree, MonomialMatrix, ey);

		if (weight != 1.0) {
			GradientXMatrix = GradientXMatrix.scale(weight);
			GradientYMatrix = GradientYMatrix.scale(weight);
		}
		MaxVec.add(MonomialMatrix);
		MaxVec.add(GradientXMatrix);
		MaxVec.add(GradientYMatrix);

		LeastSqMatrix = Matrix.stack(MaxVec);

		b0 = new Matrix(points.length, 1);
		b1 = new Matrix(points.length, 1);
		b2 = new Matrix(points.length, 1);

		// Targets are scaled by the same weight as the gradient rows, so the weight sets how much
		// the gradient rows count against the zero-level rows. With weight 2, for example, a row
		// reads 2·∂f/∂x = 2·nx.
		for (int i = 0; i < points.length; i++) {
			b0.data[i][0] = 0;
			b1.data[i][0] = normals[i].x * weight;
			b2.data[i][0] = normals[i].y * weight;
		}
		MaxVec.removeAllElements();
		MaxVec.add(b0);
		MaxVec.add(b1);
		MaxVec.add(b2);
		b = Matrix.stack(MaxVec);

		/* ridge regression */
		At = LeastSqMatrix.transpose();
		// The ridge is added to AᵀA only and not to Aᵀb, so it shrinks the solution towards zero.
		AtA = Matrix.multiply(At, LeastSqMatrix);
		if (rrparam != 0.) {
			ridgevector = computeRidgeVector2D(AtA, degree);
			RRMatrix = new Matrix(MonomialMatrix.getColumns(), MonomialMatrix.getColumns());
			RRMatrix.setDiagonal(ridgevector);
			RRMatrix = RRMatrix.scale(rrparam);

			AtA.add(RRMatrix);

		}

		/* Set up the matrix problem and solve as linear least-squares */
		iAtA = AtA.invert();
		// c = (AᵀA)⁻¹ Aᵀb, the normal-equation solution; it depends on AᵀA being invertible, which
		// needs enough distinct points for the degree.
		Atb = Matrix.multiply(At, b);
		coeffs_vec = Matrix.multiply(iAtA, Atb);

		/* now compute the residual */
		Ax = Matrix.multiply(LeastSqMatrix, coeffs_vec);
		// The residual ||A c - b||² runs over all 3n rows, so it includes the weighted gradient
		// mismatch.
		residual_vec = Matrix.sub(Ax, b);
		residual_vec_t = residual_vec.transpose();
		residual_sqlength = Matrix.multiply(residual_vec_t, residual_vec);
		residual = residual_sqlength.data[0][0];

		// The solution vector has exactly num_monom rows and is copied out in monomial order.
		for (int i = 0; i < num_monom; i++)
			coeffs[i] = coeffs_vec.data[i][0];

		ImplicitPolynomial2D IP2D = new ImplicitPolynomial2D(coeffs, degree);
		firstMoment.negate();
		IP2D.setResidual(residual);

		return IP2D;
	}

	/**
	 * The 3D form of the gradient-one fit: point rows plus three derivative blocks matched to the
	 * normals, solved by normal equations, then mapped back from the normalised frame.
	 */
	public double[] Gradient1_Weighted_Fit(int degree, Point3d[] points, Vector3f[] normals, double weight) {

		Matrix MonomialMatrix;
		Matrix b0, b1, b2, b3;
		Matrix GradientXMatrix;
		Matrix GradientYMatrix;
		Matrix GradientZMatrix;
		Matrix b, LeastSqMatrix;
		Matrix At;
		Matrix iAtA;
		Matrix AtA;
		Matrix Atb;
		Matrix coeffs_vec;
		Matrix Ax;
		Matrix residual_vec, residual_vec_t, residual_sqlength;

		/* make a space to store the coeffients: (L+1)(L+2)(L+3)/6 monomials */

		int num_monom = (degree + 1) * (degree + 2) * (degree + 3) / 6;

		double[] coeffs = new double[num_monom];// 0-filled

		/* data recentering and re-normalization */

		Point3d firstMoment = data_center3D(points);
		/*
		 * The distances are scaled by the square root of the RMS center offset from zero
		 */
		double r_normf = secondMomentDataNormalization(points, firstMoment);
		// The points were overwritten by the normalisation above, so the caller's array now holds
		// normalised coordinates.
		MonomialMatrix = ComputeMonomialMatrix(degree, points);

		Vector MaxVec = new Vector();

		Vector3f ex = new Vector3f(1.0f, 0.0f, 0.0f);
		Vector3f ey = new Vector3f(0.0f, 1.0f, 0.0f);
		Vector3f ez = new Vector3f(0.0f, 0.0f, 1.0f);
		// One derivative block per axis, each with as many rows as there are points.
		GradientXMatrix = ComputeCartesianGradientMatrix(degree, MonomialMatrix, ex);
		GradientYMatrix = ComputeCartesianGradientMatrix(degree, MonomialMatrix, ey);
		GradientZMatrix = ComputeCartesianGradientMatrix(degree, MonomialMatrix, ez);

		if (weight != 1.0) {
			GradientXMatrix = GradientXMatrix.scale(weight);
			GradientYMatrix = GradientYMatrix.scale(weight);
			GradientZMatrix = GradientZMatrix.scale(weight);
		}
		MaxVec.add(MonomialMatrix);
		MaxVec.add(GradientXMatrix);
		MaxVec.add(GradientYMatrix);
		MaxVec.add(GradientZMatrix);
		LeastSqMatrix = Matrix.stack(MaxVec);

		b0 = new Matrix(points.length, 1);
		b1 = new Matrix(points.length, 1);
		b2 = new Matrix(points.length, 1);
		b3 = new Matrix(points.length, 1);

		// The float normal components are widened and scaled by the weight, matching the scaled
		// derivative rows.
		for (int i = 0; i < points.length; i++) {
			b0.data[i][0] = 0.;
			b1.data[i][0] = normals[i].x * weight;
			b2.data[i][0] = normals[i].y * weight;
			b3.data[i][0] = normals[i].z * weight;
		}
		MaxVec.removeAllElements();
		MaxVec.add(b0);
		MaxVec.add(b1);
		MaxVec.add(b2);
		MaxVec.add(b3);
		b = Matrix.stack(MaxVec);

		/* Set up the matrix problem and solve as linear least-squares */
		At = LeastSqMatrix.transpose();
		AtA = Matrix.multiply(At, LeastSqMatrix);
		// The solve depends on AᵀA being invertible; no ridge term is offered in this variant.
		iAtA = AtA.invert();
		Atb = Matrix.multiply(At, b);
		coeffs_vec = Matrix.multiply(iAtA, Atb);

		/* now compute the residual */
		Ax = Matrix.multiply(LeastSqMatrix, coeffs_vec);
		residual_vec = Matrix.sub(Ax, b);
		residual_vec_t = residual_vec.transpose();
		residual_sqlength = Matrix.multiply(residual_vec_t, residual_vec);
		// The residual is measured in the normalised frame, before un-scaling.
		residual = residual_sqlength.data[0][0];

		for (int i = 0; i < num_monom; i++)
			coeffs[i] = coeffs_vec.data[i][0];

		/* undo the scale normalization */
		rescalePolynomial3D(degree, coeffs, r_normf);

		/* undo the recentering */
		Matrix newcoeffs = computeTranslationCoefficients(degree, coeffs, firstMoment);
		// Overwrites the working array with the back-translated coefficients, so the return value
		// is in the caller's original coordinates.
		for (int i = 0; i < num_monom; i++)
			coeffs[i] = newcoeffs.data[i][0];

		return coeffs;
	}

	/**
	 * Three-level fit: f = 0 at the points, f = +levelvalue at the offset points labelled outside
	 * and -levelvalue at those labelled inside, solved by normal equations and then mapped back to
	 * the original frame.
	 */
	public double[] ThreeL_Weighted_Fit(int degree, Point3d[] points, Vector3f[] normals, double weight,
			double levelvalue) {

		Matrix MonomialMatrix;
		Matrix b0, b1, b2;
		Matrix InsideMonomialMatrix;
		Matrix OutsideMonomialMatrix;
		Matrix b, LeastSqMatrix;
		Matrix At;
		Matrix iAtA;
		Matrix AtA;
		Matrix Atb;
		Matrix coeffs_vec;
		Matrix Ax;
		Matrix residual_vec, residual_vec_t, residual_sqlength;

		/* make a space to store the coeffients: (L+1)(L+2)(L+3)/6 monomials */

		int num_monom = (degree + 1) * (degree + 2) * (degree + 3) / 6;

		double[] coeffs = new double[num_monom];// 0-filled

		/* data recentering and re-normalization */

		Point3d firstMoment = data_center3D(points);

		/*
		 * The distances are scaled by the square root of the RMS center offset from zero
		 */
		double r_normf = secondMomentDataNormalization(points, firstMoment);
		// This allocation is replaced by the generator's result on the next line.
		Point3d[][] levels = new Point3d[2][points.length];// [0]=inside
															// [1]=outside;
		LevelsetGenerator levelgen = new LevelsetGenerator();
		// The offset sets are generated from the already normalised points together with the given
		// normals.
		levels = levelgen.getLevelSets(points, normals);

		MonomialMatrix = ComputeMonomialMatrix(degree, points);
		InsideMonomialMatrix = ComputeMonomialMatrix(degree, levels[0]);
		OutsideMonomialMatrix = ComputeMonomialMatrix(degree, levels[1]);
		if (weight != 1.0) {
			InsideMonomialMatrix = InsideMonomialMatrix.scale(weight);
			OutsideMonomialMatrix = OutsideMonomialMatrix.scale(weight);
		}
		// The row blocks run points, outside, inside, and the target blocks b0, b1, b2 below must
		// follow the same order.
		LeastSqMatrix = Matrix.stack3(MonomialMatrix, OutsideMonomialMatrix, InsideMonomialMatrix);

		b0 = new Matrix(points.length, 1);
		b1 = new Matrix(points.length, 1);
		b2 = new Matrix(points.length, 1);

		// For example, levelvalue 0.5 asks f = 0.5 at the outside samples and f = -0.5 at the
		// inside ones.
		for (int i = 0; i < points.length; i++) {
			b0.data[i][0] = 0.0;
			b1.data[i][0] = levelvalue;
			b2.data[i][0] = -levelvalue;
		}
		b = Matrix.stack3(b0, b1, b2);

		/* Set up the matrix problem and solve as linear least-squares */
		At = LeastSqMatrix.transpose();
		AtA = Matrix.multiply(At, LeastSqMatrix);
		iAtA = AtA.invert();
		Atb = Matrix.multiply(At, b);
		coeffs_vec = Matrix.multiply(iAtA, Atb);

		/* now compute the residual */
		Ax = Matrix.multiply(LeastSqMatrix, coeffs_vec);
		residual_vec = Matrix.sub(Ax, b);
		residual_vec_t = residual_vec.transpose();
		residual_sqlength = Matrix.multiply(residual_vec_t, residual_vec);
		// As in the gradient fit, the residual is in the normalised frame.
		residual = residual_sqlength.data[0][0];

		for (int i = 0; i < num_monom; i++)
			coeffs[i] = coeffs_vec.data[i][0];

		/* undo the scale normalization */
		rescalePolynomial3D(degree, coeffs, r_normf);

		/* undo the recentering */
		Matrix newcoeffs = computeTranslationCoefficients(degree, coeffs, firstMoment);
		for (int i = 0; i < num_monom; i++)
			coeffs[i] = newcoeffs.data[i][0];

		return coeffs;
	}

	/**
	 * Centres the rows in place, then divides them by r = √(trace(MᵀM) / (3n)), the root mean
	 * square of all centred coordinates, and returns r.
	 */
	public static double secondMomentDataNormalization(Matrix pointMatrix, Point3d firstMoment) {

		Matrix covarianceMatrix;
		double r = 0.;
		double trace;

		int nrows = pointMatrix.getRows();

		// The matrix itself is modified; callers pass a copy when the original coordinates are
		// still needed.
		for (int i = 0; i < nrows; i++) {
			pointMatrix.data[i][0] -= firstMoment.x;
			pointMatrix.data[i][1] -= firstMoment.y;
			pointMatrix.data[i][2] -= firstMoment.z;
		}
		// For the centred n-by-3 matrix, MᵀM is 3-by-3 and its trace is the sum of squared
		// distances to the centroid.
		covarianceMatrix = pointMatrix.multiply_MtM();

		/*
		 * The distances are scaled by the square root of the RMS center offset from zero
		 */

		trace = covarianceMatrix.trace();

		// Dividing by the column count times n gives the mean squared coordinate; for example a
		// trace of 12 over 2 points gives 12 / 6 = 2 and r ≈ 1.414.
		trace = trace / (covarianceMatrix.getRows() * nrows);
		r = Math.sqrt(trace);

		// After this step the mean squared coordinate of the data is 1.
		for (int i = 0; i < nrows; i++) {
			pointMatrix.data[i][0] /= r;
			pointMatrix.data[i][1] /= r;
			pointMatrix.data[i][2] /= r;
		}

		return r;
	}

	/**
	 * Array form of the same normalisation; it writes the centred, scaled coordinates back into
	 * the caller's Point3d objects.
	 */
	public static double secondMomentDataNormalization(Point3d[] points, Point3d firstMoment) {

		Matrix covarianceMatrix;
		double r = 0.;
		double trace;

		Matrix pointMatrix = new Matrix(points.length, 3);

		// Fewer than two points return scale 1 and leave the points untouched, not even centred.
		if (points.length < 2)
			return 1.;

		for (int i = 0; i < points.length; i++) {
			// The centred copy is used only to compute the trace; the points are updated in the
			// final loop.
			pointMatrix.data[i][0] = points[i].x - firstMoment.x;
			pointMatrix.data[i][1] = points[i].y - firstMoment.y;
			pointMatrix.data[i][2] = points[i].z - firstMoment.z;
		}
		covarianceMatrix = pointMatrix.multiply_MtM();

		/*
		 * The distances are scaled by the square root of the RMS center offset from zero
		 */

		trace = covarianceMatrix.trace();

		// Same RMS formula as the matrix version, with 3 columns.
		trace = trace / (covarianceMatrix.getRows() * points.length);
		r = Math.sqrt(trace);

		for (int i = 0; i < points.length; i++) {

			// Each point becomes (p - centroid) / r.
			points[i].x = (points[i].x - firstMoment.x) / r;
			points[i].y = (points[i].y - firstMoment.y) / r;
			points[i].z = (points[i].z - firstMoment.z) / r;
		}

		return r;
	}

	/**
	 * Returns the same r as the array normalisation but leaves the points unchanged, including the
	 * return of 1 for fewer than two points.
	 */
	public double getsecondMomentAvg(Point3d[] points, Point3d firstMoment) {

		Matrix covarianceMatrix;
		double r = 0.;
		double trace;

		Matrix pointMatrix = new Matrix(points.length, 3);

		if (points.length < 2)
			return 1.;

		for (int i = 0; i < points.length; i++) {
			pointMatrix.data[i][0] = points[i].x - firstMoment.x;
			pointMatrix.data[i][1] = points[i].y - firstMoment.y;
			pointMatrix.data[i][2] = points[i].z - firstMoment.z;
		}
		covarianceMatrix = pointMatrix.multiply_MtM();

		/*
		 * The distances are scaled by the square root of the RMS center offset from zero
		 */

		trace = covarianceMatrix.trace();

		trace = trace / (covarianceMatrix.getRows() * points.length);
		r = Math.sqrt(trace);
		return r;
	}

	/**
	 * Walks the coefficients in graded order (j total degree, k the power of y) and stores each
	 * one at the index getMonomialIndex returns with the two exponents passed in swapped order.
	 */
	public double[] switch2DCoefficients(int degree, double[] coeffs) {
		double[] newcoeffVec = new double[(degree + 1) * (degree + 2) / 2];
		for (int i = 0; i < newcoeffVec.length; i++)
			newcoeffVec[i] = 0;
		int monom = 0;
		for (int j = 0; j <= degree; j++) {
			for (int k = 0; k <= j; k++) {
				int newmonom;
				int xpow = j - k;
				int ypow = k;
				newmonom = ImplicitPolynomial2D.getMonomialIndex(ypow, xpow);
				newcoeffVec[newmonom] = coeffs[monom];
				monom++;
			}
		}
		return newcoeffVec;
	}

	/**
	 * Maps each 2D term x^a y^b to (X² + Y²)^a Z^b, expanding the power by binomial coefficients,
	 * so the 3D result has twice the 2D degree.
	 */
	public Matrix computeSymmetric3DCoefficients(int degree2D, double[] coeffs2D) {
		/* the 3D polynomial has twice the 2D degree */
		int localdegree = degree2D * 2;
		Matrix newcoeffVec = new Matrix((localdegree + 1) * (localdegree + 2) * (localdegree + 3) / 6, 1);
		newcoeffVec.clear();
		int monom2D = 0;
		double ch1;

		for (int j = 0; j <= localdegree; j++) {
			for (int k = 0; k <= j; k++) {
				int xpow = j - k;
				int ypow = k;
				for (int p = 0; p <= xpow; p++) {
					// Only terms whose 3D degree 2a + b fits in the doubled degree are expanded;
					// monom2D still advances for the skipped ones.
					if (2 * xpow + ypow > localdegree)
						continue;
					// C(a, p) weights the term X^(2(a-p)) Y^(2p); for example a = 2 gives X⁴ +
					// 2X²Y² + Y⁴.
					ch1 = getBinomialCoefficient(xpow, p);
					int monom3D = ImplicitPolynomial2D.getMonomialIndex(2 * (xpow - p), 2 * p, ypow);
					newcoeffVec.data[monom3D][0] += coeffs2D[monom2D] * ch1;
				}
				monom2D++;
			}
		}
		return newcoeffVec;
	}

	/**
	 * 2D matrix form: subtracts the centroid in place, then divides by r = √(trace / (2n)). For
	 * example, points (1, 0) and (-1, 0) give trace 2, 2 / 4 = 0.5, r ≈ 0.707, and they become
	 * (±1.414, 0).
	 */
	public static double secondMomentDataNormalization(Matrix pointMatrix, Point2d firstMoment) {

		Matrix covarianceMatrix;
		double r = 0.;
		double trace;

		int nrows = pointMatrix.getRows();
		for (int i = 0; i < nrows; i++) {
			pointMatrix.data[i][0] -= firstMoment.x;
			pointMatrix.data[i][1] -= firstMoment.y;
		}

		covarianceMatrix = pointMatrix.multiply_MtM();

		/*
		 * The distances are scaled by the square root of the RMS center offset from zero
		 */
		trace = covarianceMatrix.trace();
		trace = trace / (covarianceMatrix.getRows() * nrows);
		r = Math.sqrt(trace);

		for (int i = 0; i < nrows; i++) {
			pointMatrix.data[i][0] /= r;
			pointMatrix.data[i][1] /= r;
		}

		return r;
	}

	/**
	 * Array form for 2D points: returns 1 without changes for fewer than two points, otherwise
	 * overwrites each point with (p - centroid) / r.
	 */
	public double secondMomentDataNormalization(Point2d[] points, Point2d firstMoment) {
		double r = 0.;
		double trace;

		Matrix pointMatrix = new Matrix(points.length, 2);
		Matrix covarianceMatrix;

		if (points.length < 2)
			return 1.;

		for (int i = 0; i < points.length; i++) {
			pointMatrix.data[i][0] = points[i].x - firstMoment.x;
			pointMatrix.data[i][1] = points[i].y - firstMoment.y;
		}

		covarianceMatrix = pointMatrix.multiply_MtM();

		/*
		 * The distances are scaled by the square root of the RMS center offset from zero
		 */
		trace = covarianceMatrix.trace();
		trace = trace / (covarianceMatrix.getRows() * points.length);
		r = Math.sqrt(trace);
		for (int i = 0; i < points.length; i++) {
			points[i].x = (points[i].x - firstMoment.x) / r;
			points[i].y = (points[i].y - firstMoment.y) / r;
		}

		return r;
	}

	/**
	 * Substitutes each old coordinate by the dot product of a rotated unit axis with the new
	 * coordinates and expands every monomial with trinomial coefficients, accumulating the results
	 * into new coefficient slots.
	 */
	public Matrix computeRotationCoefficients(int degree, double[] coeffs, Vector3d rotation) {
		Matrix rotationVec = new Matrix((degree + 1) * (degree + 2) * (degree + 3) / 6, 1);
		rotationVec.clear();

		double ch1, ch2, ch3;
		Vector3d x_unity = new Vector3d(1, 0, 0);
		Vector3d y_unity = new Vector3d(0, 1, 0);
		Vector3d z_unity = new Vector3d(0, 0, 1);
		Transform3D EulerXform = new Transform3D();
		// setEuler builds the rotation from the three angles, and transforming the unit vectors
		// gives the images of the three axes, whose components are the substitution weights.
		EulerXform.setEuler(rotation);
		EulerXform.transform(x_unity);
		EulerXform.transform(y_unity);
		EulerXform.transform(z_unity);

		int oldmonom = 0;
		int newmonom = 0;
		for (int j = 0; j <= degree; j++) {
			for (int k = 0; k <= j; k++) {
				for (int l = 0; l <= k; l++) {
					int xpow = j - k;
					int ypow = k - l;
					int zpow = l;
					// spread every old coefficient over the rotated monomials
					for (int n2 = 0; n2 <= xpow; n2++) {
						for (int n3 = 0; n3 <= n2; n3++) {
							for (int n4 = 0; n4 <= ypow; n4++) {
								for (int n5 = 0; n5 <= n4; n5++) {
									for (int n6 = 0; n6 <= zpow; n6++) {
										for (int n7 = 0; n7 <= n6; n7++) {
											// trinomial coefficients
											ch1 = getTrinomialCoefficient(xpow, xpow - n2, n2 - n3, n3);
											ch2 = getTrinomialCoefficient(ypow, ypow - n4, n4 - n5, n5);
											ch3 = getTrinomialCoefficient(zpow, zpow - n6, n6 - n7, n7);
											// The target slot is found from the summed X, Y and Z
											// exponents of the three expanded factors.
											newmonom = ImplicitPolynomial2D.getMonomialIndex(xpow - n2 + ypow - n4
													+ zpow - n6, n2 - n3 + n4 - n5 + n6 - n7, n3 + n5 + n7);
											rotationVec.data[newmonom][0] += coeffs[oldmonom]
													* Math.pow(x_unity.x, xpow - n2)
													* Math.pow(x_unity.y, n2 - n3)
													* Math.pow(x_unity.z, n3)
													* Math.pow(y_unity.x, ypow - n4)
													* Math.pow(y_unity.y, n4 - n5)
													* Math.pow(y_unity.z, n5)
													* Math.pow(z_unity.x, zpow - n6) * Math.pow(z_unity.y, n6 - n7)
													* Math.pow(z_unity.z, n7) * ch1 * ch2 * ch3;
										}
									}
								}
							}
						}
					}

					// The source index advances once per source monomial, in the same graded order
					// as the design matrices.
					oldmonom++;
				}
			}
		}

		return rotationVec;
	}

	/**
	 * Re-expands a polynomial given in shifted coordinates into the unshifted ones by binomial
	 * expansion of every power. For example, with translation x = 1 the term x² becomes x² - 2x +
	 * 1.
	 */
	public Matrix computeTranslationCoefficients(int degree, double[] coeffs, Point3d translation) {
		Matrix translationVec = new Matrix((degree + 1) * (degree + 2) * (degree + 3) / 6, 1);

		translationVec.clear();

		int monom = 0;

		// note: negates the caller's translation in place
		translation.scale(-1.);

		// The outer three loops walk source monomials x^(j-k) y^(k-l) z^l in the shared graded
		// order, which monom counts.
		for (int j = 0; j <= degree; j++) {
			for (int k = 0; k <= j; k++) {
				for (int l = 0; l <= k; l++) {

					// for every coefficient center...
					int newmonom = 0;
					// The inner loops walk every target monomial of total degree up to j in the
					// same order, so newmonom is always that target's column index.
					for (int p = 0; p <= j; p++) {
						for (int m = 0; m <= p; m++) {
							for (int n = 0; n <= m; n++) {
								// Targets whose exponent in any axis exceeds the source's are
								// skipped but still counted, which keeps newmonom aligned with the
								// column order.
								if (p - m > j - k || m - n > k - l || n > l) {
									newmonom++;
									continue;
								}

								// Each factor (x + t)^a contributes C(a, e)·t^(a-e) to the x^e
								// term, and the same holds per axis; t is the negated centroid.
								translationVec.data[newmonom][0] += coeffs[monom]
										* Math.pow(translation.x, j - k - (p - m)) * Math.pow(translation.y, k - l
												- (m - n)) * Math.pow(translation.z, l - n)
										* getBinomialCoefficient(j - k, p - m) * getBinomialCoefficient(k - l, m - n)
										* getBinomialCoefficient(l, n);

								newmonom++;
							}
						}
					}
					monom++;
				}
			}
		}
		return translationVec;
	}

	/**
	 * Turns coefficients of a polynomial in u = x / r into coefficients in x by dividing each
	 * degree-i coefficient by rⁱ; for example with r = 2 every quadratic coefficient is divided by
	 * 4.
	 */
	public void rescalePolynomial3D(int degree, double[] coeffs, double r) {

		// the constant coefficient (index 0) is left unchanged
		int m = 1;
		for (int i = 1; i <= degree; i++)
			for (int j = 0; j <= i; j++)
				for (int k = 0; k <= j; k++) {
					// The three exponents always add up to i, so each term of degree i uses r to
					// the power i.
					double rpow = (i - j) + (j - k) + k;
					coeffs[m] /= Math.pow(r, rpow);

					m++;
				}
	}

	/* ***** computation of monomial matrixes for various "data structures" */
	public static Matrix ComputeMonomialMatrix(int localdegree, Point2d[] points) {
		// Builds the 2D design matrix in graded order 1, x, y, x², xy, y², … ; each degree block
		// is computed from the one before it rather than by calling pow.
		double[] pt = new double[2];
		int num_monom = (localdegree + 1) * (localdegree + 2) / 2;
		Matrix MonomialMatrix = new Matrix(points.length, num_monom);

		for (int ptnum = 0; ptnum < points.length; ptnum++) {
			// Column 0 is the constant monomial; every other entry is derived from it.
			MonomialMatrix.data[ptnum][0] = 1.;
			int startold = 0;
			pt[0] = points[ptnum].x;
			pt[1] = points[ptnum].y;
			for (int j = 1; j <= localdegree; j++) {
				// Degree j starts at column j(j+1)/2; for example degree 2 starts at 3 and degree
				// 3 at 6.
				int start = (j * (j + 1) / 2);
				for (int k = 0; k < j; k++)
					MonomialMatrix.data[ptnum][start + k] = MonomialMatrix.data[ptnum][startold + k]
							* pt[0];
				// The last monomial of each block, y^j, is the previous block's last entry times
				// y.
				MonomialMatrix.data[ptnum][start + j] = MonomialMatrix.data[ptnum][startold + j - 1] * pt[1];
				startold = start;
			}
		}
		return MonomialMatrix;
	}

	/**
	 * Directional derivative of each 3D monomial along a per-point direction, in the same graded
	 * order as the 3D design matrix; column 0 stays 0.
	 */
	public Matrix ComputeGradientMatrix(int localdegree, Matrix MonomialMatrix, Vector3f[] DirectionVectors) {
		double[] delta = new double[3];
		Matrix GradientMatrix = new Matrix(MonomialMatrix.getRows(), MonomialMatrix.getColumns());

		for (int ptnum = 0; ptnum < MonomialMatrix.getRows(); ptnum++) {
			delta[0] = DirectionVectors[ptnum].x;
			delta[1] = DirectionVectors[ptnum].y;
			delta[2] = DirectionVectors[ptnum].z;
			// Each cursor points at the monomial that differentiation by its axis produces, and it
			// advances only past monomials that contain that axis. The scheme relies on the graded
			// order: for example at xy the x cursor reads y and the y cursor reads x.
			int z_monom = 0;
			int y_monom = 0;
			int x_monom = 0;
			int num = 0;

			/* the loop increment must be the same as the monomial order */
			for (int j = 0; j <= localdegree; j++)
				for (int k = 0; k <= j; k++)
					for (int l = 0; l <= k; l++) {
						// Derivative of x^a y^b z^c along d: a·dx·x^(a-1)y^b z^c + b·dy·x^a
						// y^(b-1) z^c + c·dz·x^a y^b z^(c-1).
						GradientMatrix.data[ptnum][num] = (j - k) * delta[0] * MonomialMatrix.data[ptnum][x_monom];
						GradientMatrix.data[ptnum][num] += (k - l) * delta[1] * MonomialMatrix.data[ptnum][y_monom];
						GradientMatrix.data[ptnum][num] += (l) * delta[2] * MonomialMatrix.data[ptnum][z_monom];
						if (j - k > 0)
							x_monom++;// x_depth
						if (k - l > 0)
							y_monom++;// y_depth
						if (l > 0)
							z_monom++;// z_depth
						num++;
					}
		}
		return GradientMatrix;
	}

	/**
	 * Same derivative with one direction shared by all points; with a unit axis it gives the plain
	 * partial derivative matrix.
	 */
	public Matrix ComputeCartesianGradientMatrix(int localdegree, Matrix MonomialMatrix, Vector3f DirectionVector) {
		double[] delta = new double[3];
		Matrix GradientMatrix = new Matrix(MonomialMatrix.getRows(), MonomialMatrix.getColumns());
		delta[0] = DirectionVector.x;
		delta[1] = DirectionVector.y;
		delta[2] = DirectionVector.z;
		for (int ptnum = 0; ptnum < MonomialMatrix.getRows(); ptnum++) {
			int z_monom = 0;
			int y_monom = 0;
			int x_monom = 0;
			int num = 0;

			/* the loop increment must be the same as the monomial order */
			for (int j = 0; j <= localdegree; j++)
				for (int k = 0; k <= j; k++)
					for (int l = 0; l <= k; l++) {
						GradientMatrix.data[ptnum][num] = (j - k) * delta[0] * MonomialMatrix.data[ptnum][x_monom];
						GradientMatrix.data[ptnum][num] += (k - l) * delta[1] * MonomialMatrix.data[ptnum][y_monom];
						GradientMatrix.data[ptnum][num] += (l) * delta[2] * MonomialMatrix.data[ptnum][z_monom];
						if (j - k > 0)
							x_monom++;// x_depth
						if (k - l > 0)
							y_monom++;// y_depth
						if (l > 0)
							z_monom++;// z_depth
						num++;
					}
		}
		return GradientMatrix;
	}

	/**
	 * 2D directional derivative of each monomial along a per-point direction, reading the degree
	 * j-1 block of the monomial matrix.
	 */
	public static Matrix ComputeGradientMatrix(int localdegree, Matrix MonomialMatrix, Vector2d[] dirs) {
		double[] ta = new double[2];
		Matrix GradientMonomialMatrix = new Matrix(MonomialMatrix.getRows(), MonomialMatrix.getColumns());

		for (int ptnum = 0; ptnum < MonomialMatrix.getRows(); ptnum++) {
			ta[0] = dirs[ptnum].x;
			ta[1] = dirs[ptnum].y;
			// The constant monomial's derivative is 0.
			GradientMonomialMatrix.data[ptnum][0] = 0.;
			int startold = 0;
			for (int j = 1; j <= localdegree; j++) {
				int start = (j * (j + 1) / 2);
				int k = 0;
				// Writes the x-derivative part, (j-k)·x^(j-k-1) y^k, which is the entry at
				// startold + k.
				for (k = 0; k < j; k++)
					GradientMonomialMatrix.data[ptnum][start + k] = (j - k) * ta[0]
							* MonomialMatrix.data[ptnum][startold + k];
				// Adds the y-derivative part for the mixed terms, k·x^(j-k) y^(k-1), which is the
				// entry at startold + k - 1.
				for (k = 1; k < j; k++)
					GradientMonomialMatrix.data[ptnum][start + k] += (k) * ta[1]
							* MonomialMatrix.data[ptnum][startold + k - 1];
				// y^j has only a y-derivative, j·y^(j-1).
				GradientMonomialMatrix.data[ptnum][start + j] = (j) * ta[1] * MonomialMatrix.data[ptnum][startold + j
						- 1];
				startold = start;
			}
		}
		return GradientMonomialMatrix;
	}

	/**
	 * Same derivative with one fixed direction for all points; ex and ey give ∂/∂x and ∂/∂y.
	 */
	public Matrix ComputeCartesianGradientMatrix(int localdegree, Matrix MonomialMatrix, Vector2d dir) {
		double[] ta = new double[2];
		Matrix GradientMonomialMatrix = new Matrix(MonomialMatrix.getRows(), MonomialMatrix.getColumns());
		ta[0] = dir.x;
		ta[1] = dir.y;
		for (int ptnum = 0; ptnum < MonomialMatrix.getRows(); ptnum++) {
			GradientMonomialMatrix.data[ptnum][0] = 0.;
			int startold = 0;
			for (int j = 1; j <= localdegree; j++) {
				int start = (j * (j + 1) / 2);
				int k = 0;
				for (k = 0; k < j; k++)
					GradientMonomialMatrix.data[ptnum][start + k] = (j - k) * ta[0]
							* MonomialMatrix.data[ptnum][startold + k];
				for (k = 1; k < j; k++)
					GradientMonomialMatrix.data[ptnum][start + k] += (k) * ta[1]
							* MonomialMatrix.data[ptnum][startold + k - 1];
				GradientMonomialMatrix.data[ptnum][start + j] = (j) * ta[1] * MonomialMatrix.data[ptnum][startold + j
						- 1];
				startold = start;
			}
		}
		return GradientMonomialMatrix;
	}

	/**
	 * Fills a single-column vector with the 2D monomials of one point, in the design-matrix order;
	 * the vector needs at least (d+1)(d+2)/2 rows. It always returns 1.
	 */
	public static int ComputeMonomials(int localdegree, Point2d point, Matrix MonomialVector) {
		double[] pt = new double[2];

		MonomialVector.data[0][0] = 1.;
		int startold = 0;
		pt[0] = point.x;
		pt[1] = point.y;
		for (int j = 1; j <= localdegree; j++) {
			int start = (j * (j + 1) / 2);
			for (int k = 0; k < j; k++)
				MonomialVector.data[start + k][0] = MonomialVector.data[startold + k][0] * pt[0];
			MonomialVector.data[start + j][0] = MonomialVector.data[startold + j - 1][0] * pt[1];
			startold = start;// start = monomInd = j*(j+1)/2;
		}
		return 1;
	}

	/**
	 * 3D design matrix in graded order: each degree block is x times the whole previous block,
	 * then y times the previous block's y/z-only tail, then z times its last entry.
	 */
	public static Matrix ComputeMonomialMatrix(int localdegree, Point3d[] points) {
		double[] pt = new double[3];

		int num_monom = (localdegree + 1) * (localdegree + 2) * (localdegree + 3) / 6;
		Matrix MonomialMatrix = new Matrix(points.length, num_monom);

		for (int ptnum = 0; ptnum < points.length; ptnum++) {
			MonomialMatrix.data[ptnum][0] = 1.;
			int startold = 0;
			pt[0] = points[ptnum].x;
			pt[1] = points[ptnum].y;
			pt[2] = points[ptnum].z;

			for (int l = 1; l <= localdegree; l++) {
				// Block starts follow l(l+1)(l+2)/6; for example degree 2 has startold 1 and start
				// 4, filling x², xy, xz from x, y, z.
				startold = (l - 1) * (l) * (l + 1) / 6;// Start from the previous loop depth
				int start = (l) * (l + 1) * (l + 2) / 6;// mult startold by x.
				int k;
				// start - startold is the number of degree l-1 monomials, l(l+1)/2, and each one
				// is multiplied by x.
				for (k = 0; k < start - startold; k++) {
					MonomialMatrix.data[ptnum][start + k] = MonomialMatrix.data[ptnum][startold + k]
							* pt[0];
				}
				int j;
				// The last l entries of the previous block contain no x, so multiplying them by y
				// gives the y-leading terms; at degree 2 these are y² and yz.
				for (j = 0; j < l; j++) {
					MonomialMatrix.data[ptnum][start + k + j] = MonomialMatrix.data[ptnum][start - l + j]
							* pt[1];
				}
				// Only z^l remains, taken from z^(l-1) at index start - 1.
				MonomialMatrix.data[ptnum][start + k + j] = MonomialMatrix.data[ptnum][start - 1] * pt[2];
			}
		}
		return MonomialMatrix;
	}

	/**
	 * Matrix form that picks the 2D or 3D layout from the column count.
	 */
	public static Matrix ComputeMonomialMatrix(int localdegree, Matrix points) {
		double[] pt;

		if (points.getColumns() == 2) {
			pt = new double[2];

			int num_monom = (localdegree + 1) * (localdegree + 2) / 2;
			Matrix MonomialMatrix = new Matrix(points.getRows(), num_monom);

			for (int ptnum = 0; ptnum < points.getRows(); ptnum++) {
				MonomialMatrix.data[ptnum][0] = 1.;
				int startold = 0;

				pt[0] = points.data[ptnum][0];
				pt[1] = points.data[ptnum][1];

				for (int j = 1; j <= localdegree; j++) {
					int start = (j * (j + 1) / 2);
					for (int k = 0; k < j; k++)
						MonomialMatrix.data[ptnum][start + k] = MonomialMatrix.data[ptnum][startold + k]
								* pt[0];
					MonomialMatrix.data[ptnum][start + j] = MonomialMatrix.data[ptnum][startold + j - 1] * pt[1];
					startold = start;// start = monomInd = j*(j+1)/2;
				}
			}
			return MonomialMatrix;
		} else if (points.getColumns() == 3) {
			pt = new double[3];

			int num_monom = (localdegree + 1) * (localdegree + 2) * (localdegree + 3) / 6;
			Matrix MonomialMatrix = new Matrix(points.getRows(), num_monom);

			for (int ptnum = 0; ptnum < points.getRows(); ptnum++) {
				MonomialMatrix.data[ptnum][0] = 1.;
				int startold = 0;

				pt[0] = points.data[ptnum][0];
				pt[1] = points.data[ptnum][1];
				pt[2] = points.data[ptnum][2];
				for (int l = 1; l <= localdegree; l++) {
					startold = (l - 1) * (l) * (l + 1) / 6;// Start from the previous loop depth
					int start = (l) * (l + 1) * (l + 2) / 6;// mult startold by x.
					int k;
					for (k = 0; k < start - startold; k++) {
						MonomialMatrix.data[ptnum][start + k] = MonomialMatrix.data[ptnum][startold + k]
								* pt[0];
					}
					int j;
					for (j = 0; j < l; j++) {
						MonomialMatrix.data[ptnum][start + k + j] = MonomialMatrix.data[ptnum][start - l + j]
								* pt[1];
					}
					MonomialMatrix.data[ptnum][start + k + j] = MonomialMatrix.data[ptnum][start - 1] * pt[2];
				}
			}
			return MonomialMatrix;
		} else {
			// Other widths print a message and return null.
			System.out.println("ComputeMonomialMatrix()::Points of dimension " + points.getColumns()
					+ " are not supported.\n");
			return null;
		}
	}

	/**
	 * Single-point 3D monomial vector in the same block order; it always returns 1.
	 */
	public int ComputeMonomials(int localdegree, Point3d point, Matrix MonomialVector) {
		double[] pt = new double[3];

		MonomialVector.data[0][0] = 1.;
		int startold = 0;
		pt[0] = point.x;
		pt[1] = point.y;
		pt[2] = point.z;
		for (int l = 1; l <= localdegree; l++) {
			startold = (l - 1) * (l) * (l + 1) / 6;// Start from the previous loop depth
			int start = (l) * (l + 1) * (l + 2) / 6;// mult startold by x.
			int k;
			for (k = 0; k < start - startold; k++) {
				MonomialVector.data[start + k][0] = MonomialVector.data[startold + k][0] * pt[0];
			}
			int j;
			for (j = 0; j < l; j++) {
				MonomialVector.data[start + k + j][0] = MonomialVector.data[start - l + j][0] * pt[1];
			}
			MonomialVector.data[start + k + j][0] = MonomialVector.data[start - 1][0] * pt[2];
		}
		return 1;
	}

	/**
	 * Single-point version of the 3D directional-derivative matrix, with the same three cursors;
	 * it always returns 1.
	 */
	public int ComputeMonomialsGradient(int localdegree, Matrix MonomialVector, Vector3d DirectionVector,
			Matrix GradientVector) {
		double[] delta = new double[3];
		delta[0] = DirectionVector.x;
		delta[1] = DirectionVector.y;
		delta[2] = DirectionVector.z;
		int z_monom = 0;
		int y_monom = 0;
		int x_monom = 0;
		int num = 0;

		/* the loop increment must be the same as the monomial order */
		for (int j = 0; j <= localdegree; j++)
			for (int k = 0; k <= j; k++)
				for (int l = 0; l <= k; l++) {
					GradientVector.data[num][0] = (j - k) * delta[0] * MonomialVector.data[x_monom][0];
					GradientVector.data[num][0] += (k - l) * delta[1] * MonomialVector.data[y_monom][0];
					GradientVector.data[num][0] += (l) * delta[2] * MonomialVector.data[z_monom][0];
					if (j - k > 0)
						x_monom++;// x_depth
					if (k - l > 0)
						y_monom++;// y_depth
					if (l > 0)
						z_monom++;// z_depth
					num++;
				}
		return 1;
	}

	/**
	 * Single-point 2D directional derivative that also prints a trace line to standard output for
	 * each assignment; it always returns 1.
	 */
	public int ComputeMonomialsGradient(int localdegree, Matrix MonomialVector, Vector2d DirectionVector,
			Matrix GradientVector) {
		double[] ta = new double[3];
		ta[0] = DirectionVector.x;
		ta[1] = DirectionVector.y;

		System.out.println("Statement0: Gradient[0]=0");
		GradientVector.data[0][0] = 0.;
		int startold = 0;
		for (int j = 1; j <= localdegree; j++) {
			int start = (j * (j + 1) / 2);
			int k;
			for (k = 0; k < j; k++) {
				System.out.println("Loop0 : Gradient[" + (start + k) + "]=" + (j - k) + "*" + ta[0]
						+ "*MonomialVector[" + (startold + k) + "]");
				GradientVector.data[start + k][0] = (j - k) * ta[0] * MonomialVector.data[startold + k][0];
			}
			for (k = 1; k < j; k++) {
				System.out.println("Loop1 : Gradient[" + (start + k) + "]+=" + (k) + "*" + ta[1] + "*MonomialVector["
						+ (startold + k - 1) + "]");
				GradientVector.data[start + k][0] += (k) * ta[1] * MonomialVector.data[startold + k - 1][0];
			}
			System.out.println("Statement1 : Gradient[" + (start + j) + "]=" + (j) + "*" + ta[1] + "*MonomialVector["
					+ (startold + j - 1) + "]");
			GradientVector.data[start + j][0] = (j) * ta[1] * MonomialVector.data[startold + j - 1][0];
			startold = start; // start = monomInd = j*(j+1)/2;
		}
		return 1;
	}

	/**
	 * Rejects an empty or null point list, copies the points, and fits an explicit polynomial.
	 */
	public ImplicitPolynomial2D Explicit_Fit(Curve2D data, int degree, boolean XvsY) {

		Vector points = data.getPoints();
		if (points == null || points.size() == 0) {
			return null;
		}

		Point2d apoints[] = new Point2d[points.size()];

		for (int j = 0; j < points.size(); j++) {
			apoints[j] = new Point2d((Point2d) points.elementAt(j));
		}

		ImplicitPolynomial2D IP2D = Explicit_Fit(degree, apoints, XvsY);
		return IP2D;
	}

	/**
	 * Fits one coordinate as a polynomial in the other by ordinary least squares, then writes it
	 * as the implicit form p(v) - u = 0. With XvsY false, u is x and v is y.
	 */
	public ImplicitPolynomial2D Explicit_Fit(int localdegree, Point2d[] points, boolean XvsY) {

		Matrix pointMatrix = new Matrix(points.length, 2);
		Matrix b = new Matrix(points.length, 1);
		Point2d firstMoment = data_center2D(points);
		for (int j = 0; j < points.length; j++) {
			// Swapping the columns chooses which coordinate is the dependent one; the design
			// matrix always reads column 1 as the variable.
			if (!XvsY) {
				pointMatrix.data[j][0] = points[j].x;
				pointMatrix.data[j][1] = points[j].y;
			} else {
				pointMatrix.data[j][0] = points[j].y;
				pointMatrix.data[j][1] = points[j].x;
			}
		}

		// Columns 1, v, v², …, v^d; there are localdegree + 1 unknowns.
		Matrix LeastSqMatrix = ComputeExplicitMonomialMatrix(localdegree, pointMatrix);

		// The target is the dependent coordinate u in column 0.
		for (int i = 0; i < points.length; i++) {
			b.data[i][0] = pointMatrix.data[i][0];
		}

		Matrix At = LeastSqMatrix.transpose();
		Matrix AtA = Matrix.multiply(At, LeastSqMatrix);

		// The normal equations need at least localdegree + 1 distinct v values to be solvable.
		Matrix iAtA = AtA.invert();

		Matrix Atb = Matrix.multiply(At, b);

		Matrix coeffs_vec = Matrix.multiply(iAtA, Atb);

		/* now compute the residual */
		Matrix Ax = Matrix.multiply(LeastSqMatrix, coeffs_vec);
		Matrix residual_vec = Matrix.sub(Ax, b);
		Matrix residual_vec_t = residual_vec.transpose();
		Matrix residual_sqlength = Matrix.multiply(residual_vec_t, residual_vec);

		// The residual is the squared error of u, with no centring or scaling applied.
		residual = residual_sqlength.data[0][0];

		/* make a space to store the coeffients: (L+1)(L+2)/2 monomials */

		int num_monom = (localdegree + 1) * (localdegree + 2) / 2;
		double[] coeffs = new double[num_monom];

		num_monom = 0;
		// Places the fitted terms into the bivariate graded layout. For example, degree 2 with
		// XvsY true and fit a₀ + a₁x + a₂x² gives [a₀, a₁, -1, a₂, 0, 0] for 1, x, y, x², xy, y².
		for (int j = 0; j <= localdegree; j++) {
			for (int k = 0; k <= j; k++) { // y pow

				if (!XvsY) {
					if (((j - k) == 1) && k == 0) {
						coeffs[num_monom] = -1.;
					} else if ((j - k) == 0 && k >= 0) {
						coeffs[num_monom] = coeffs_vec.data[k][0];
					} else
						coeffs[num_monom] = 0;

				} else { // X-explicit fit
					if ((k == 1) && ((j - k) == 0)) {
						coeffs[num_monom] = -1.;
					} else if (k == 0 && (j - k) >= 0) {
						coeffs[num_monom] = coeffs_vec.data[j - k][0];
					} else
						coeffs[num_monom] = 0;
				}

				num_monom++;
			}
		}

		ImplicitPolynomial2D IP2D = new ImplicitPolynomial2D(coeffs, localdegree);
		firstMoment.negate();
		IP2D.setResidual(residual);

		return IP2D;
	}

	/**
	 * Gradient-only variant: passes angleweight 0, so no slope rows are added.
	 */
	public ImplicitPolynomial2D ExplicitGradient1_Weighted_Fit(Curve2D data, int degree, double weight, boolean XvsY) {
		Vector points = data.getPoints();
		Vector normals = data.getNormals();

		if (points == null || points.size() == 0) {
			return null;
		}

		if (normals.size() != points.size()) {
			System.out.println("Cannot do Gradient-1 fit, not enough normals.");
			return null;
		}

		Point2d apoints[] = new Point2d[points.size()];

		Vector2d anormals[] = new Vector2d[normals.size()];

		for (int j = 0; j < points.size(); j++) {
			apoints[j] = new Point2d((Point2d) points.elementAt(j));
			anormals[j] = new Vector2d((Vector2d) normals.elementAt(j));
		}

		// The argument order is gradweight, angleweight.
		ImplicitPolynomial2D IP2D = ExplicitGradient1Angle_Fit(degree, apoints, anormals, weight, 0.0, XvsY);

		return IP2D;
	}

	public ImplicitPolynomial2D ExplicitAngle_Fit(Curve2D data, int degree, double weight, boolean XvsY) {
		Vector points = data.getPoints();
		Vector normals = data.getNormals();

		if (points == null || points.size() == 0) {
			return null;
		}

		if (normals.size() != points.size()) {
			System.out.println("Cannot do Gradient-1 fit, not enough normals.");
			return null;
		}
		Point2d[] apoints = new Point2d[points.size()];

		Vector2d[] anormals = new Vector2d[normals.size()];

		for (int j = 0; j < points.size(); j++) {
			apoints[j] = new Point2d((Point2d) points.elementAt(j));
			anormals[j] = new Vector2d((Vector2d) normals.elementAt(j));
		}

		// Slope-only variant: the weight becomes angleweight and gradweight is 0.
		ImplicitPolynomial2D IP2D = ExplicitGradient1Angle_Fit(degree, apoints, anormals, 0.0, weight, XvsY);

		return IP2D;
	}

	public ImplicitPolynomial2D ExplicitGradient1Angle_Fit(Curve2D data, int degree, double gradweight,
			double angleweight, boolean XvsY) {
		Vector points = data.getPoints();
		Vector normals = data.getNormals();

		if (points == null || points.size() == 0) {
			return null;
		}

		if (normals.size() != points.size()) {
			System.out.println("Cannot do Gradient-1 fit, not enough normals.");
			return null;
		}
		Point2d apoints[] = new Point2d[points.size()];

		Vector2d anormals[] = new Vector2d[normals.size()];

		for (int j = 0; j < points.size(); j++) {
			apoints[j] = new Point2d((Point2d) points.elementAt(j));
			anormals[j] = new Vector2d((Vector2d) normals.elementAt(j));
		}

		ImplicitPolynomial2D IP2D = ExplicitGradient1Angle_Fit(degree, apoints, anormals, gradweight, angleweight,
				XvsY);

		return IP2D;
	}

	/**
	 * Unknowns are a₀…a_d for powers of v plus one coefficient for u, making f = c·u + Σ aₖvᵏ.
	 * Rows ask f = 0 at the points, optionally the slope -p'(v) to match the normal ratio, and
	 * optionally n·∇f = 1 and t·∇f = 0.
	 */
	public ImplicitPolynomial2D ExplicitGradient1Angle_Fit(int localdegree, Point2d[] points, Vector2d[] normals,
			double gradweight, double angleweight, boolean XvsY) {

		Matrix b0, b1, b2, b3;
		Matrix b, LeastSqMatrix;
		Matrix At;
		Matrix iAtA;
		Matrix AtA;
		Matrix Atb;
		Matrix coeffs_vec;
		Matrix Ax;
		Matrix residual_vec, residual_vec_t, residual_sqlength;

		Matrix pointMatrix = new Matrix(points.length, 2);
		Matrix normalMatrix = new Matrix(normals.length, 2);
		Matrix tangentMatrix = new Matrix(normals.length, 2);

		Point2d firstMoment = data_center2D(points);

		// Normals are swapped along with the coordinates, so column 0 always pairs with u.
		for (int j = 0; j < points.length; j++) {
			if (!XvsY) {
				pointMatrix.data[j][0] = points[j].x;
				pointMatrix.data[j][1] = points[j].y;
				normalMatrix.data[j][0] = normals[j].x;
				normalMatrix.data[j][1] = normals[j].y;
			} else {
				pointMatrix.data[j][0] = points[j].y;
				pointMatrix.data[j][1] = points[j].x;
				normalMatrix.data[j][0] = normals[j].y;
				normalMatrix.data[j][1] = normals[j].x;
			}
		}

		Vector MaxVec = new Vector();
		// Columns 1, v, …, v^d, u, that is localdegree + 2 columns.
		Matrix MonomialMatrix = ComputeImplicit1DMonomialMatrix(localdegree, pointMatrix);
		MaxVec.add(MonomialMatrix);

		// Slope rows are added only for a non-zero weight, so the row blocks present depend on the
		// weights given.
		if (angleweight != 0.) {
			Matrix AngleMatrix = ComputeImplicit1DAngleMatrix(localdegree, MonomialMatrix, normalMatrix);
			if (angleweight != 1.0)
				AngleMatrix = AngleMatrix.scale(angleweight);
			MaxVec.add(AngleMatrix);
		}

		// Gradient rows come in two blocks, normal then tangent, each scaled by gradweight.
		if (gradweight != 0.) {
			Matrix GradientMatrix = ComputeImplicit1DGradientMatrix(localdegree, MonomialMatrix, normalMatrix);
			if (gradweight != 1.0)
				GradientMatrix = GradientMatrix.scale(gradweight);

			// Tangents are (-n_v, n_u), the same quarter turn used in the 2D angle fit.
			for (int i = 0; i < normalMatrix.getRows(); i++) {
				double tangentx = normalMatrix.data[i][0];
				double tangenty = normalMatrix.data[i][1];
				tangentMatrix.data[i][0] = -1. * tangenty;
				tangentMatrix.data[i][1] = tangentx;
			}

			Matrix TangentMatrix = ComputeImplicit1DGradientMatrix(localdegree, MonomialMatrix, tangentMatrix);
			if (gradweight != 1.0)
				TangentMatrix = TangentMatrix.scale(gradweight);

			MaxVec.add(GradientMatrix);
			MaxVec.add(TangentMatrix);
		}
		// The row blocks stack as points, then slope if present, then normal and tangent if
		// present.
		LeastSqMatrix = Matrix.stack(MaxVec);
		MaxVec.removeAllElements();

		b0 = new Matrix(points.length, 1);
		for (int i = 0; i < points.length; i++)
			b0.data[i][0] = 0.;
		MaxVec.add(b0);

		if (angleweight != 0.) {
			b1 = new Matrix(points.length, 1);

			// The slope target is n_v / n_u scaled by angleweight, matching the angle rows'
			// -k·v^(k-1) entries.
			for (int i = 0; i < points.length; i++)
				b1.data[i][0] = angleweight * normalMatrix.data[i][1] / normalMatrix.data[i][0];
			MaxVec.add(b1);
		}
		if (gradweight != 0.) {
			b2 = new Matrix(points.length, 1);
			b3 = new Matrix(points.length, 1);

			// The normal-direction target is gradweight, which asks a unit directional derivative;
			// the tangent target is 0.
			for (int i = 0; i < points.length; i++) {
				b2.data[i][0] = 1. * gradweight;
				b3.data[i][0] = 0.;
			}
			MaxVec.add(b2);
			MaxVec.add(b3);
		}
		// b must stack its blocks in the same order, and under the same weight conditions, as
		// LeastSqMatrix, so that the rows line up.
		b = Matrix.stack(MaxVec);

		At = LeastSqMatrix.transpose();
		AtA = Matrix.multiply(At, LeastSqMatrix);

		// Explicit inverse of a (d+2)-by-(d+2) system.
		iAtA = AtA.invert();

		Atb = Matrix.multiply(At, b);

		coeffs_vec = Matrix.multiply(iAtA, Atb);

		/* now compute the residual */
		Ax = Matrix.multiply(LeastSqMatrix, coeffs_vec);
		residual_vec = Matrix.sub(Ax, b);
		residual_vec_t = residual_vec.transpose();
		residual_sqlength = Matrix.multiply(residual_vec_t, residual_vec);
		residual = residual_sqlength.data[0][0];

		/* make a space to store the coeffients: (L+1)(L+2)/2 monomials */

		int num_monom = (localdegree + 1) * (localdegree + 2) / 2;
		double[] coeffs = new double[num_monom];

		num_monom = 0;
		// Index localdegree + 1 holds the u coefficient, which goes to x (or to y when XvsY is
		// set); pure powers of v take aₖ, and every other slot is 0.
		for (int j = 0; j <= localdegree; j++) {
			for (int k = 0; k <= j; k++) {

				if (!XvsY) {
					if (((j - k) == 1) && k == 0) {
						coeffs[num_monom] = coeffs_vec.data[localdegree + 1][0];
					} else if ((j - k) == 0 && k >= 0) {
						coeffs[num_monom] = coeffs_vec.data[k][0];
					} else
						coeffs[num_monom] = 0;
				} else { // X-explicit fit
					if ((k == 1) && ((j - k) == 0)) {
						coeffs[num_monom] = coeffs_vec.data[localdegree + 1][0];
					} else if (k == 0 && (j - k) >= 0) {
						coeffs[num_monom] = coeffs_vec.data[j - k][0];
					} else {
						coeffs[num_monom] = 0;
					}
				}
				num_monom++;
			}
		}

		ImplicitPolynomial2D IP2D = new ImplicitPolynomial2D(coeffs, localdegree);
		firstMoment.negate();

		IP2D.setResidual(residual);
		return IP2D;
	}

	/**
	 * Checks and copies as in the other wrappers before the symmetric gradient fit.
	 */
	public ImplicitPolynomial2D Symmetric2DGradient1_Fit(Curve2D data, int degree, double gradweight, boolean XvsY) {
		Vector points = data.getPoints();
		Vector normals = data.getNormals();

		if (points == null || points.size() == 0) {
			return null;
		}

		if (normals.size() != points.size()) {
			System.out.println("Cannot do Gradient-1 fit, not enough normals.");
			return null;
		}
		Point2d apoints[] = new Point2d[points.size()];

		Vector2d anormals[] = new Vector2d[normals.size()];

		for (int j = 0; j < points.size(); j++) {
			apoints[j] = new Point2d((Point2d) points.elementAt(j));
			anormals[j] = new Vector2d((Vector2d) normals.elementAt(j));
		}

		ImplicitPolynomial2D IP2D = Symmetric2DGradient1_Fit(degree, apoints, anormals, gradweight, XvsY);

		return IP2D;
	}

	/**
	 * Least squares over a reduced monomial set, the terms whose x power is even or whose y power
	 * is 0, with point rows plus optional normal and tangent rows.
	 */
	public ImplicitPolynomial2D Symmetric2DGradient1_Fit(int localdegree, Point2d[] points, Vector2d[] normals,
			double gradweight, boolean XvsY) {

		Matrix b0, b2, b3;
		Matrix b, LeastSqMatrix;
		Matrix At;
		Matrix iAtA;
		Matrix AtA;
		Matrix Atb;
		Matrix coeffs_vec;
		Matrix Ax;

		Matrix residual_vec, residual_vec_t, residual_sqlength;

		Matrix pointMatrix = new Matrix(points.length, 2);
		Matrix normalMatrix = new Matrix(normals.length, 2);
		Matrix tangentMatrix = new Matrix(normals.length, 2);

		Point2d firstMoment = data_center2D(points);
		// Normalises the copied points in place before they are loaded into the matrix.
		secondMomentDataNormalization(points, firstMoment);

		// As in the explicit fits, XvsY swaps the coordinate and normal columns.
		for (int j = 0; j < points.length; j++) {
			if (!XvsY) {
				pointMatrix.data[j][0] = points[j].x;
				pointMatrix.data[j][1] = points[j].y;
				normalMatrix.data[j][0] = normals[j].x;
				normalMatrix.data[j][1] = normals[j].y;
			} else {
				pointMatrix.data[j][0] = points[j].y;
				pointMatrix.data[j][1] = points[j].x;
				normalMatrix.data[j][0] = normals[j].y;
				normalMatrix.data[j][1] = normals[j].x;
			}
		}

		Vector MaxVec = new Vector();
		// Column count is the reduced set; degree 2, for example, drops xy and keeps 5 columns.
		Matrix MonomialMatrix = ComputeSymmetric2DMonomialMatrix(localdegree, pointMatrix);
		MaxVec.add(MonomialMatrix);

		if (gradweight != 0.) {
			// Derivative blocks have the same reduced column count as the monomial block.
			Matrix GradientMatrix = ComputeSymmetric2DGradientMatrix(localdegree, pointMatrix, normalMatrix);
			if (gradweight != 1.0)
				GradientMatrix = GradientMatrix.scale(gradweight);

			for (int i = 0; i < normalMatrix.getRows(); i++) {
				double tangentx = normalMatrix.data[i][0];
				double tangenty = normalMatrix.data[i][1];
				tangentMatrix.data[i][0] = -1. * tangenty;
				tangentMatrix.data[i][1] = tangentx;
			}
			Matrix TangentMatrix = ComputeSymmetric2DGradientMatrix(localdegree, pointMatrix, tangentMatrix);
			if (gradweight != 1.0)
				TangentMatrix = TangentMatrix.scale(gradweight);

			MaxVec.add(GradientMatrix);
			MaxVec.add(TangentMatrix);
		}
		// Rows stack as points, then normal, then tangent when gradweight is non-zero, and the b
		// blocks below follow the same order.
		LeastSqMatrix = Matrix.stack(MaxVec);

		MaxVec.removeAllElements();
		b0 = new Matrix(points.length, 1);
		for (int i = 0; i < points.length; i++)
			b0.data[i][0] = 0.;
		MaxVec.add(b0);

		if (gradweight != 0.) {
			b2 = new Matrix(points.length, 1);
			b3 = new Matrix(points.length, 1);

			for (int i = 0; i < points.length; i++) {
				b2.data[i][0] = 1. * gradweight;
				b3.data[i][0] = 0.;
			}
			MaxVec.add(b2);
			MaxVec.add(b3);
		}
		b = Matrix.stack(MaxVec);

		At = LeastSqMatrix.transpose();
		AtA = Matrix.multiply(At, LeastSqMatrix);

		// Explicit inverse of the reduced normal-equation matrix.
		iAtA = AtA.invert();

		Atb = Matrix.multiply(At, b);

		coeffs_vec = Matrix.multiply(iAtA, Atb);

		/* now compute the residual */
		Ax = Matrix.multiply(LeastSqMatrix, coeffs_vec);
		residual_vec = Matrix.sub(Ax, b);
		residual_vec_t = residual_vec.transpose();
		residual_sqlength = Matrix.multiply(residual_vec_t, residual_vec);

		residual = residual_sqlength.data[0][0];

		/* make a space to store the coeffients: (L+1)(L+2)/2 monomials */

		int num_monom = (localdegree + 1) * (localdegree + 2) / 2;
		double[] coeffs = new double[num_monom];

		int sym_monom = 0;
		num_monom = 0;
		// Walks the full bivariate layout and assigns solution entries in sequence to the kept
		// slots, writing 0 elsewhere; sym_monom must end equal to the reduced column count.
		for (int j = 0; j <= localdegree; j++) {
			for (int k = 0; k <= j; k++) {
				if (!XvsY) {
					if (((j - k) % 2) == 1 && k == 0) {
						coeffs[num_monom] = coeffs_vec.data[sym_monom++][0];
					} else if ((j - k) % 2 == 0 && k >= 0) {
						coeffs[num_monom] = coeffs_vec.data[sym_monom++][0];
					} else
						coeffs[num_monom] = 0;
				} else { // X-explicit fit
					if ((k % 2) == 1 && ((j - k) == 0)) {
						coeffs[num_monom] = coeffs_vec.data[sym_monom++][0];
					} else if (k % 2 == 0 && (j - k) >= 0) {
						coeffs[num_monom] = coeffs_vec.data[sym_monom++][0];
					} else {
						coeffs[num_monom] = 0;
					}
				}
				num_monom++;
			}
		}

		ImplicitPolynomial2D IP2D = new ImplicitPolynomial2D(coeffs, localdegree);
		firstMoment.negate();

		IP2D.setResidual(residual);

		return IP2D;
	}

	/* ***** Explicit Fitting ***** */

	public Matrix ComputeExplicitMonomialMatrix(int localdegree, Matrix points) {
		// Explicit design matrix: the powers 1 to v^d of column 1 only.
		Matrix MonomialMatrix = new Matrix(points.getRows(), localdegree + 1);

		MonomialMatrix.clear();

		for (int pointnum = 0; pointnum < points.getRows(); pointnum++) {
			MonomialMatrix.data[pointnum][0] = 1.;

			/* the loop increment must be the same as the monomial order */
			for (int order = 1; order <= localdegree; order++) {
				MonomialMatrix.data[pointnum][order] = MonomialMatrix.data[pointnum][order - 1]
						* points.data[pointnum][1];
			}
		}

		return MonomialMatrix;
	}

	/**
	 * Adds a final column holding u itself, so the system can solve for a linear u coefficient
	 * alongside the powers of v.
	 */
	public Matrix ComputeImplicit1DMonomialMatrix(int localdegree, Matrix points) {
		Matrix MonomialMatrix = new Matrix(points.getRows(), localdegree + 2);

		MonomialMatrix.clear();
		for (int pointnum = 0; pointnum < points.getRows(); pointnum++) {
			MonomialMatrix.data[pointnum][0] = 1.;
			/* the loop increment must be the same as the monomial order */
			for (int order = 1; order <= localdegree; order++) {

				MonomialMatrix.data[pointnum][order] = MonomialMatrix.data[pointnum][order - 1]
						* points.data[pointnum][1];
			}
			MonomialMatrix.data[pointnum][localdegree + 1] = points.data[pointnum][0];
		}

		return MonomialMatrix;
	}

	/**
	 * Row entries are d·∇ of each column: k·d_v·v^(k-1) for the powers and d_u for the u column.
	 */
	public Matrix ComputeImplicit1DGradientMatrix(int localdegree, Matrix MonomialMatrix, Matrix dirs) {
		double[] ta = new double[2];
		Matrix GradientMonomialMatrix = new Matrix(MonomialMatrix.getRows(), MonomialMatrix.getColumns());

		for (int pointnum = 0; pointnum < MonomialMatrix.getRows(); pointnum++) {
			GradientMonomialMatrix.data[pointnum][0] = 0.;

			ta[0] = dirs.data[pointnum][0];
			ta[1] = dirs.data[pointnum][1];
			/* the loop increment must be the same as the monomial order */
			for (int order = 1; order <= localdegree; order++) {
				GradientMonomialMatrix.data[pointnum][order] = (order) * ta[1]
						* MonomialMatrix.data[pointnum][order - 1];
			}
			GradientMonomialMatrix.data[pointnum][localdegree + 1] = ta[0];
		}
		return GradientMonomialMatrix;
	}

	/**
	 * Slope rows: entries -k·v^(k-1) and 0 for u, so the product gives -p'(v).
	 */
	public Matrix ComputeImplicit1DAngleMatrix(int localdegree, Matrix MonomialMatrix, Matrix dirs) {
		double[] ta = new double[2];
		Matrix GradientMonomialMatrix = new Matrix(MonomialMatrix.getRows(), MonomialMatrix.getColumns());

		for (int pointnum = 0; pointnum < MonomialMatrix.getRows(); pointnum++) {
			GradientMonomialMatrix.data[pointnum][0] = 0.;
			ta[0] = dirs.data[pointnum][0];
			ta[1] = dirs.data[pointnum][1];
			/* the loop increment must be the same as the monomial order */
			for (int order = 1; order <= localdegree; order++) {
				GradientMonomialMatrix.data[pointnum][order] = order * MonomialMatrix.data[pointnum][order - 1]
						* (-1.0);
			}
			GradientMonomialMatrix.data[pointnum][localdegree + 1] = 0.;
		}
		return GradientMonomialMatrix;
	}

	/**
	 * Counts then fills the reduced set, dropping terms that have an odd x power together with a
	 * positive y power; degree 3, for example, keeps 1, x, y, x², y², x³, x²y, y³.
	 */
	public Matrix ComputeSymmetric2DMonomialMatrix(int localdegree, Matrix points) {
		int num_monom = (localdegree + 1) * (localdegree + 2) / 2;

		for (int j = 0; j <= localdegree; j++) {
			for (int k = 0; k <= j; k++) { // y pow
				if ((((j - k) % 2) == 1) && k > 0)
					num_monom -= 1;
			}
		}

		Matrix MonomialMatrix = new Matrix(points.getRows(), num_monom);

		MonomialMatrix.clear();

		for (int pointnum = 0; pointnum < points.getRows(); pointnum++) {

			MonomialMatrix.data[pointnum][0] = 1.0;
			int monom = 0;
			// Uses pow per term; the fill order must match the counting condition above so that
			// the columns line up.
			for (int j = 0; j <= localdegree; j++)
				for (int k = 0; k <= j; k++) // y pow
					if ((((j - k) % 2) != 1) || k <= 0)
						MonomialMatrix.data[pointnum][monom++] = Math.pow(points.data[pointnum][0], j - k)
								* Math.pow(points.data[pointnum][1], k);
		}
		return MonomialMatrix;
	}

	/**
	 * Builds derivative rows over the same reduced column set and order as the symmetric monomial
	 * matrix.
	 */
	public Matrix ComputeSymmetric2DGradientMatrix(int localdegree, Matrix points, Matrix dirs) {
		double[] ta = new double[2];

		int num_monom = (localdegree + 1) * (localdegree + 2) / 2;
		for (int j = 0; j <= localdegree; j++) {
			for (int k = 0; k <= j; k++) { // y pow
				if ((((j - k) % 2) == 1) && k > 0)
					num_monom -= 1;
			}
		}

		Matrix GradientMonomialMatrix = new Matrix(points.getRows(), num_monom);
		int sym_monom = 0;

		for (int ptnum = 0; ptnum < points.getRows(); ptnum++) {

			ta[0] = dirs.data[ptnum][0];
			ta[1] = dirs.data[ptnum][1];

			GradientMonomialMatrix.data[ptnum][0] = 0.0;
			// Column 0 is the constant term with derivative 0, so the fill restarts at 1 for every
			// point.
			sym_monom = 1;

			for (int j = 1; j <= localdegree; j++) {
				for (int k = 0; k <= j; k++) // y pow
					if ((((j - k) % 2) != 1) || k <= 0) {
						if (j - k > 0)
							GradientMonomialMatrix.data[ptnum][sym_monom] = (j - k) * ta[0]
									* Math.pow(points.data[ptnum][0], (j - k - 1));
						if (k > 0)
							GradientMonomialMatrix.data[ptnum][sym_monom] += (k) * ta[1]
									* Math.pow(points.data[ptnum][1], (k - 1));
						sym_monom++;
					}
			}
		}
		return GradientMonomialMatrix;
	}

	/**
	 * Recursive n! in int.
	 */
	public int factorial(int n) {
		if (n == 0)
			return 1;
		else
			return n * factorial(n - 1);
	}

	/**
	 * C(n, m) = n!/(m!(n-m)!) in int arithmetic; it stays exact only while n ≤ 12, since 13!
	 * exceeds the int range.
	 */
	public double getBinomialCoefficient(int n, int m) {
		int r1 = factorial(n);
		int r2 = factorial(m);
		int r3 = factorial(n - m);

		int r = r1 / (r2 * r3);
		return (double) r;
	}

	/**
	 * Multinomial n!/(n1! n2! n3!), with n1 + n2 + n3 = n from every caller; for example (2; 1, 1,
	 * 0) gives 2.
	 */
	public double getTrinomialCoefficient(int n, int n1, int n2, int n3) {
		int r;
		r = factorial(n);
		int r1 = factorial(n1);
		int r2 = factorial(n2);
		int r3 = factorial(n3);
		r = r / (r1 * r2 * r3);

		return (double) r;
	}

	/**
	 * Pascal's triangle laid out in the 2D monomial order; degree 2 gives [1, 1, 1, 1, 2, 1].
	 */
	public Matrix computeBinomialRidgeVector(int degree) {
		int size = (degree + 1) * (degree + 2) / 2;
		Matrix bcoeffVec = new Matrix(size, 1);

		for (int i = 0; i <= degree; i++)
			for (int j = 0; j <= i; j++) {
				// size is reused as the start of row i, i(i+1)/2.
				size = i * (i + 1) / 2;
				bcoeffVec.data[size + j][0] = getBinomialCoefficient(i, j);// i = row, j = column
			}
		return bcoeffVec;
	}

	/**
	 * For each degree it sums the diagonal of AtA times C(j, k) and divides by
	 * C(j, k), so each monomial gets a ridge weight based on its degree.
	 */
	public Matrix computeRidgeVector2D(Matrix AtA, int degree) {
		// Needs AtA to have one row per bivariate monomial, as in the 2D fits that call it.
		Matrix vmn = new Matrix(AtA.getColumns(), 1);
		Matrix DR = new Matrix(AtA.getColumns(), 1);

		vmn.clear();
		// take the diagonal of the matrix
		for (int j = 0; j < AtA.getRows(); j++) {
			vmn.data[j][0] = AtA.data[j][j];
		}

		Matrix binom = computeBinomialRidgeVector(degree);

		for (int j = 0; j <= degree; j++) {
			double val = 0; // sum
			int size = j * (j + 1) / 2;// step
			for (int k = 0; k <= j; k++) {
				// Degree 2 example: with diagonal entries d₃, d₄, d₅ the sum is d₃ + 2d₄ + d₅, and
				// the weights become that sum, that sum / 2, and that sum.
				val += vmn.data[k + size][0] * binom.data[k + size][0];
			}
			for (int k = 0; k <= j; k++) {
				DR.data[k + size][0] = val / binom.data[k + size][0];
			}
		}
		return DR;
	}
}
