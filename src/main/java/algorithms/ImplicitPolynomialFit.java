package algorithms;

import java.util.Vector;

import math.Complex;
import math.ImplicitPolynomial;
import math.Matrix;

/**
 * Fitting algorithms for implicit polynomials.
 */
public class ImplicitPolynomialFit {
	Vector locationConstraints=null;
	Vector locationValues=null;
	Vector gradientConstraints=null;
	Vector gradientValues=null;

	Matrix affineTransform=null;

	/**
	* Construct an empty ImplicitPolynomialFit.
	*/
	public ImplicitPolynomialFit()
	{
	}


	/**
	 * Algebraic best fit of an ellipse to a set of 2-D data points. The coefficients are taken from
	 * an eigenvector of (M^T.M)^-1.C, where M is the matrix of monomial evaluations and C is the
	 * ellipse constraint matrix.
	 * @param dataMatrix a set of data points
	 * @return the best-fit ellipse algebraically fitting the data points
	 */
	public ImplicitPolynomial fitEllipse(Matrix dataMatrix)
	{
		boolean optVerbose=false; //set to true to enable printouts of intermediate matrices.

		// No normalization runs here, so any transform left by an earlier call on this object is
		// cleared first.
		affineTransform=null;
		int dimension=dataMatrix.getColumns();
		ImplicitPolynomial IPfit=new ImplicitPolynomial(dimension,2);

		//compute the matrix M
		Matrix monomials=IPfit.computeMonomialMatrix(dataMatrix);

		//S = M^T.M
		Matrix MtM=Matrix.multiply_M1tM2(monomials,monomials);

		//constraint matrix
		Matrix C=new Matrix(monomials.getColumns(),monomials.getColumns());
		// The zero fill covers a fixed 6x6 block, so the dataMatrix must be 2-D, where a degree-2
		// polynomial has exactly 6 monomials; other dimensions either leave entries unset or go
		// out of bounds.
		for (int i=0; i<6; i++)
		{
			for (int j=0; j<6; j++)
			{
				C.data[i][j]=0;
			}
		}
		// Only rows and columns 3 to 5 are set, so the monomial order from computeMonomialMatrix
		// must place the three quadratic terms last; the -2/1/-2 pattern gives the ellipse
		// condition as a quadratic form in those coefficients.
		C.data[3][5]=-2; C.data[4][4]=1; C.data[5][3]=-2;

		//compute S^-1
		Matrix iMtM=MtM.invert();

		//compute S^-1C
		Matrix finalMatrix=Matrix.multiply(iMtM,C);

		//compute eigenvalues and eigenvectors
		Complex[] eigvals=new Complex[6];
		for (int i=0; i<eigvals.length; i++) eigvals[i]=new Complex(0,0);
		Matrix eigvecs=new Matrix(6,6);
		finalMatrix.unsymmetricEigenValuesAndVectors(eigvals,eigvecs);

		if (optVerbose == true)
		{
			System.out.println("Called fitEllipse()");
			System.out.println("dataMatrix = ["+dataMatrix+"]");
			System.out.println("M=["+monomials+"]");
			System.out.println("S=["+MtM+"]");
			System.out.println("C=["+C+"]");
			System.out.println("finalMatrix=["+finalMatrix+"]");
			System.out.println("eigvals=[");
			for (int i=0; i<eigvals.length; i++)
			{
				System.out.println(eigvals[i]+"\n");
			}
			System.out.println("]");
			System.out.println("eigvecs=["+eigvecs+"]");
		}

		//take the eigenvector in the last column
		double[] coeffs=new double[eigvecs.getRows()];
		for (int i=0; i<eigvecs.getRows(); i++)
		{
			coeffs[i]=eigvecs.data[i][eigvecs.getColumns()-1];
		}

		Matrix coeffVector=new Matrix(coeffs.length,1);
		for (int i=0; i<coeffs.length; i++)
		{
			coeffVector.data[i][0]=coeffs[i];
		}

		Matrix residuals=null;
		residuals=Matrix.multiply(monomials,coeffVector);

		// Double.MIN_VALUE is the smallest positive double, not the most negative, so if every
		// residual is exactly zero the stored maximum is that tiny positive value rather than
		// zero.
		double maxResidual=Double.MIN_VALUE;
		for (int i=0; i<residuals.getRows(); i++)
		{
			if (Math.abs(residuals.data[i][0]) > maxResidual)
			{
				maxResidual=Math.abs(residuals.data[i][0]);
			} 
		}

		IPfit.setMaxResidual(maxResidual);

		// affineTransform was cleared above, so the coefficients are stored as computed.
		if (affineTransform != null) {
			IPfit.setNormalizedCoefficients(coeffs,affineTransform);
		}
		else
		{
			IPfit.setCoefficients(coeffs);
		}

		return IPfit;
	}

	/**
	 * Construct and fit a hyperbola to a set of data points.
	 * @param dataMatrix a Matrix containing 2-D data points.
	 * @return the best-fit hyperbola
	 */
	public ImplicitPolynomial fitHyperbola(Matrix dataMatrix)
	{
		return weightedFitHyperbola(dataMatrix,null);
	}

	/**
	 * Fit a hyperbola to a set of data points, weighting each point's row of monomial evaluations.
	 * @param dataMatrix a Matrix containing 2-D data points.
	 * @param weights a column of per-point weights; ignored if null or of the wrong size.
	 * @return the best-fit hyperbola, or null if M^T.M cannot be inverted
	 */
	public ImplicitPolynomial weightedFitHyperbola(Matrix dataMatrix, Matrix weights)
	{
		boolean optVerbose=false; //set to true to enable printouts of intermediate matrices.

		int dimension=dataMatrix.getColumns();
		ImplicitPolynomial IPfit=new ImplicitPolynomial(dimension,2);

		//precondition
		dataMatrix=normalizeFirstandSecondMoments(dataMatrix);

		//compute the matrix M
		Matrix monomials=IPfit.computeMonomialMatrix(dataMatrix);

		//apply weights
		if ((weights != null) && (weights.getRows() == dataMatrix.getRows())) {
		for (int row=0; row<monomials.getRows(); row++)
			for (int col=0; col<monomials.getColumns(); col++)
			{
				monomials.data[row][col] *= weights.data[row][0];
			}
		}

		//S = M^T.M
		Matrix MtM=Matrix.multiply_M1tM2(monomials,monomials);

		//constraint matrix
		Matrix C=new Matrix(monomials.getColumns(),monomials.getColumns());
		for (int i=0; i<6; i++)
		{
			for (int j=0; j<6; j++)
			{
				C.data[i][j]=0;
			}
		}
		// The signs are flipped against fitEllipse (2, -1, 2), so this quadratic form selects the
		// hyperbola condition on the three quadratic coefficients instead of the ellipse one.
		C.data[3][5]=2; C.data[4][4]=-1; C.data[5][3]=2;

		//compute S^-1
		Matrix iMtM=MtM.invert();

		// A null inverse means M^T.M is singular, for example with fewer than 6 distinct points or
		// collinear data, and the method then returns null instead of a polynomial.
		if (iMtM == null) {
			return null;
		}
		
		//compute S^-1C
		Matrix finalMatrix=Matrix.multiply(iMtM,C);

		//compute eigenvalues and eigenvectors
		Complex[] eigvals=new Complex[6];
		for (int i=0; i<eigvals.length; i++) eigvals[i]=new Complex(0,0);
		Matrix eigvecs=new Matrix(6,6);
		finalMatrix.unsymmetricEigenValuesAndVectors(eigvals,eigvecs);

		if (optVerbose == true)
		{
			System.out.println("Called fitHyperbola()");
			System.out.println("M=["+monomials+"]");
			System.out.println("S=["+MtM+"]");
			System.out.println("C=["+C+"]");
			System.out.println("finalMatrix=["+finalMatrix+"]");
			System.out.println("eigvals=[");
			for (int i=0; i<eigvals.length; i++)
			{
				System.out.println(eigvals[i]+"\n");
			}
			System.out.println("]");
			System.out.println("eigvecs=["+eigvecs+"]");
		}

		//take the eigenvector in the last column
		double[] coeffs=new double[eigvecs.getRows()];
		for (int i=0; i<eigvecs.getRows(); i++)
		{
			coeffs[i]=eigvecs.data[i][eigvecs.getColumns()-1];
		}

		Matrix coeffVector=new Matrix(coeffs.length,1);
		for (int i=0; i<coeffs.length; i++)
		{
			coeffVector.data[i][0]=coeffs[i];
		}

		Matrix residuals=null;
		residuals=Matrix.multiply(monomials,coeffVector);
		// This stores the mean squared algebraic residual, the sum of squares divided by the point
		// count.
		IPfit.setResidual(Matrix.multiply_M1tM2(residuals,residuals).data[0][0]/residuals.getRows());
		
		double maxResidual=Double.MIN_VALUE;
		for (int i=0; i<residuals.getRows(); i++)
		{
			if (Math.abs(residuals.data[i][0]) > maxResidual)
			{
				maxResidual=Math.abs(residuals.data[i][0]);
			} 
		}

		IPfit.setMaxResidual(maxResidual);

		if (affineTransform != null) {
			IPfit.setNormalizedCoefficients(coeffs,affineTransform);
		}
		else
		{
			IPfit.setCoefficients(coeffs);
		}

		return IPfit;
	}

	/**
	 * Algebraic best fit of a quadratic surface (ellipsoid) to a set of 3-D
	 * data points.
	 * @param dataMatrix a Matrix whose rows are data points.
	 * @return a best-fit quadratic surface.
	 */
	public ImplicitPolynomial fitEllipsoid(Matrix dataMatrix)
	{
		int dimension=dataMatrix.getColumns();

		//precondition
		dataMatrix=normalizeFirstandSecondMoments(dataMatrix);

		//Set up variables		
		Matrix xM = new Matrix(dataMatrix.rows, 10);
		for (int i=0;i<dataMatrix.rows;i++)
		{	
			xM.data[i][0]=dataMatrix.data[i][0]*dataMatrix.data[i][0];
			xM.data[i][1]=dataMatrix.data[i][1]*dataMatrix.data[i][1];
			xM.data[i][2]=dataMatrix.data[i][2]*dataMatrix.data[i][2];
			xM.data[i][3]= 2*dataMatrix.data[i][1]*dataMatrix.data[i][2];
			xM.data[i][4]= 2*dataMatrix.data[i][0]*dataMatrix.data[i][2];
			xM.data[i][5]= 2*dataMatrix.data[i][0]*dataMatrix.data[i][1];
			xM.data[i][6]= dataMatrix.data[i][0];
			xM.data[i][7]= dataMatrix.data[i][1];
			xM.data[i][8]= dataMatrix.data[i][2];
			xM.data[i][9]= 1;
		};

		//Calculate X^T times X
		Matrix XTX = (xM.multiply_MtM());

		//G matrix
		Matrix constrainM=new Matrix(10,10);
		for (int i=0; i<10; i++)
		{
			for (int j=0; j<10; j++)
			{
				constrainM.data[i][j]=0;
			}
		}
		// The top-left 3x3 block with -1 on the diagonal and -4 on the next three diagonal entries
		// encodes the quadratic constraint on the squared and cross-term coefficients; the rows
		// and columns for x, y, z and 1 stay zero.
		for (int i=0; i<3; i++)
		{
			for (int j=0; j<3; j++)
			{
				constrainM.data[i][j] = 1;
			}
		}
		constrainM.data[0][0] = -1;
		constrainM.data[1][1] = -1;
		constrainM.data[2][2] = -1;
		constrainM.data[3][3] = -4;
		constrainM.data[4][4] = -4;
		constrainM.data[5][5] = -4;

		//the G matrix is singular (its x, y, z and 1 rows are zero), so X^T times X is inverted
		Matrix iXTX=XTX.invert();

		//Solve the unsymmetric eigensystem of (X^T.X)^-1.G
		Matrix solutionM = Matrix.multiply(iXTX, constrainM);
		Complex[] eigVals=new Complex[10];
		for (int i=0; i<eigVals.length; i++) eigVals[i]=new Complex(0,0);
		Matrix eigVecs=new Matrix(10,10);
		solutionM.unsymmetricEigenValuesAndVectors(eigVals,eigVecs);

		// Extract the eigenvector of the one positive eigenvalue, which meets the ellipsoid constraint
		double maxValue = -Double.MAX_VALUE;
		int maxIndex = 0;
		// The largest eigenvalue is searched for explicitly here, rather than assumed to be the
		// first column after sorting.
		for (int i=0; i < eigVals.length; i++)
		{
			if (eigVals[i].r > maxValue)
			{
				maxValue = eigVals[i].r;
				maxIndex = i;
			}
		}

		// Reorder the eigenvector components into polynomial coefficient order; the cross terms
		// were fitted as 2yz, 2xz and 2xy, so they are doubled
		double coefficient[] = new double[10];
		coefficient[0] = eigVecs.getColumn(maxIndex).data[9][0];
		coefficient[1] = eigVecs.getColumn(maxIndex).data[6][0];
		coefficient[2] = eigVecs.getColumn(maxIndex).data[7][0];
		coefficient[3] = eigVecs.getColumn(maxIndex).data[8][0];
		coefficient[4] = eigVecs.getColumn(maxIndex).data[0][0];
		coefficient[5] = 2*eigVecs.getColumn(maxIndex).data[5][0];
		coefficient[6] = 2*eigVecs.getColumn(maxIndex).data[4][0];
		coefficient[7] = eigVecs.getColumn(maxIndex).data[1][0];
		coefficient[8] = 2*eigVecs.getColumn(maxIndex).data[3][0];
		coefficient[9] = eigVecs.getColumn(maxIndex).data[2][0];

		// The normalized coefficients are mapped back through affineTransform.
		ImplicitPolynomial ellipsoidIP = new ImplicitPolynomial(coefficient,dimension,2);
		ellipsoidIP.setNormalizedCoefficients(coefficient,affineTransform);
		ellipsoidIP.toString();
		return ellipsoidIP;
	}



	/**
	 * Translate data to zero-mean.
	 * @param dataMatrix the matrix of data points.
	 * @return dataMatrix, translated to zero-mean
	 */
	public Matrix translateData(Matrix dataMatrix)
	{
		Matrix columnAvg=Matrix.getColumnAverage(dataMatrix);
		Matrix translatedData=new Matrix(dataMatrix.getRows(),dataMatrix.getColumns());

		for (int i=0; i<dataMatrix.getRows(); i++)
		{
			for (int j=0; j<dataMatrix.getColumns(); j++)
			{
				translatedData.data[i][j]=dataMatrix.data[i][j]-columnAvg.data[0][j];
			}
		}

		// The transform is created once as an identity of size dimension+1, in homogeneous form,
		// and is then reused by later calls.
		if (affineTransform == null)
		{
			affineTransform=new Matrix(dataMatrix.getColumns()+1,dataMatrix.getColumns()+1);	
			
			for (int i=0; i<dataMatrix.getColumns()+1; i++)
			{
				affineTransform.data[i][i]=1.0;
			}
		}
	
		// Only the translation column is overwritten, so calling this again replaces the earlier
		// offset instead of composing with it, while any scaling already in affineTransform stays.
		for (int i=0; i<columnAvg.getColumns(); i++)
		{
			affineTransform.data[i][columnAvg.getColumns()]= -columnAvg.data[0][i];
		}

		return translatedData;
	}

	/**
	 * Scale data by the mean square root of the eigenvalues of its covariance matrix.
	 * @param dataMatrix the matrix of data points.
	 * @return dataMatrix, scaled
	 */
	public Matrix scaleData(Matrix dataMatrix)
	{
		Matrix scaledData=new Matrix(dataMatrix.getRows(), dataMatrix.getColumns());
		// The covariance is built as D^T.D/(n-1), which assumes the data is already zero-mean;
		// that is why the translation runs first in normalizeFirstandSecondMoments. A single point
		// divides by zero.
		Matrix covarianceMatrix=dataMatrix.multiply_MtM();
		covarianceMatrix=covarianceMatrix.scale(1/(double)(dataMatrix.getRows()-1));

		double r=-1.0;
		Matrix[] eigenval_eigenvec = covarianceMatrix.getSymmetricEigenValuesandVectors();

		// For example, covariance eigenvalues of 4 and 9 give square roots 2 and 3, so r = (2+3)/2
		// = 2.5 and every coordinate is divided by 2.5.
		double diagsum=0.0;      //sum of the square roots of the eigenvalues.
		for (int i=0; i<eigenval_eigenvec[0].getColumns(); i++)
		{
			diagsum+= Math.sqrt(eigenval_eigenvec[0].data[0][i]);
		}

		//divide by the dimension
		diagsum /= (double)eigenval_eigenvec[0].getColumns();

		r=diagsum;

		for (int i=0; i<dataMatrix.getRows(); i++)
		{
			for (int j=0; j<dataMatrix.getColumns(); j++)
			{
				scaledData.data[i][j]=dataMatrix.data[i][j]/r;
			}
		}
		
		if (affineTransform == null)
		{
			affineTransform=new Matrix(dataMatrix.getColumns()+1,dataMatrix.getColumns()+1);

			for (int i=0; i<dataMatrix.getColumns()+1; i++)
			{
				affineTransform.data[i][i]=1.0;
			}
		}

		// scale() multiplies every entry, including the homogeneous bottom-right 1, so the stored
		// matrix is the whole transform times 1/r. Each call scales it again, so repeated calls
		// without a reset compound the factor.
		affineTransform=affineTransform.scale((1/r));

		return scaledData;
	}


	/**
	 * Translate and scale data to reduce numeric errors
	 * @param dataMatrix the matrix of data points.
	 * @return dataMatrix, translated to zero-mean and scaled.
	 */
	public Matrix normalizeFirstandSecondMoments(Matrix dataMatrix)
	{
		// The order matters: scaling uses the covariance about the origin, so the data must be
		// centered first.
		affineTransform=null;
		Matrix centeredData = normalizeFirstMoment(dataMatrix);
		return normalizeSecondMoment(centeredData);
	}
	
	public Matrix normalizeFirstMoment(Matrix dataMatrix)
	{
		return translateData(dataMatrix);
	}
	
	public Matrix normalizeSecondMoment(Matrix dataMatrix)
	{
		return scaleData(dataMatrix);
	}

	
	boolean nonZeroConstraintValues=false;

	/**
	* eigenvalueFit()
	* A method for least-squares fitting of an implicit polynomial
	* to 2D or 3D data. If constraints have been set with
	 * <a href="#addLocationConstraint(math.matrix,math.matrix)">addLocationConstraint()</a> and
	 * <a href="#addGradientConstraint(math.matrix,math.matrix)">addGradientConstraint()</a>, then a least-squares fit subject to conditional
	 * constraints is performed.
	 * @param dataMatrix - the data to be fit.
	 * @param degree - the degree of the polynomial to fit.
	 * @return the best-fit implicit polynomial.
	 */
	public ImplicitPolynomial eigenvalueFit(Matrix dataMatrix, int degree)
	{
		/*
		* Construct M = the matrix of monomial evaluations
		*/
		int dimension=dataMatrix.getColumns();
		ImplicitPolynomial IPfit=new ImplicitPolynomial(dimension,degree);

		//precondition data to reduce numerical error
		dataMatrix=normalizeFirstandSecondMoments(dataMatrix);

		//compute the matrix M
		Matrix monomials=IPfit.computeMonomialMatrix(dataMatrix);

		/*
		 * S = M^T.M
		 */
		Matrix MtM=Matrix.multiply_M1tM2(monomials,monomials);

		/*
		* Compute linear constraints, if any 
		*
		* The constraints are:
		* a. The surface passes exactly through a point,
		* b. The gradient of the impicit polynomial takes the specified value at an input point
		*/
		nonZeroConstraintValues = false;
		// This call also sets nonZeroConstraintValues, which chooses the branch below; the reset
		// just above is only a default.
		Matrix constraints[]=computeEigenvalueCoefficientConstraints(IPfit);
		Matrix linearConstraints=constraints[0];
		Matrix linearConstraintsValues=constraints[1];

		
		Matrix[] eigenval_eigenvec=null;
		Matrix finalMatrix=null;
		Matrix coeffVector=null;
		double coeffs[]=null;

		if (linearConstraints == null)
		{
			/*
			* There are no conditional constraints, and so we need to find the normalized
			* eigenvector of M^TM corresponding to its smallest eigenvalue for minimum
			* error.
			*/

				finalMatrix=MtM;
				// The last eigenvector column is used on the assumption that
				// getSymmetricEigenValuesandVectors sorts eigenvalues in decreasing order, so the
				// last one is the smallest.
				eigenval_eigenvec = finalMatrix.getSymmetricEigenValuesandVectors();
				coeffs=new double[eigenval_eigenvec[1].getRows()];

				//the minimum eigenvalue is automatically the last index, because the eigenvalues are ordered by decreasing size,
				//and symmetric matrix eigenanalysis guarantees real eigenvalues
				for (int i=0; i<eigenval_eigenvec[1].getRows(); i++)
				{
					coeffs[i]=eigenval_eigenvec[1].data[i][eigenval_eigenvec[0].getColumns()-1];
				}

				coeffVector=new Matrix(coeffs.length,1);
				for (int i=0; i<coeffs.length; i++)
				{
					coeffVector.data[i][0]=coeffs[i];
				}
		}
		
		else if (nonZeroConstraintValues == false)
		{
			/*OK, the situation looks like this:
			* 1. Constraint values are zero.
			* 2. The linear constraints correspond to constraints on the coefficients, as opposed to constraints on the polynomials
			(constraints on the gradients of the polynomials are like this) 
			*/

			Matrix iMtM=MtM.invert();

			Matrix D1=Matrix.Identity(MtM.getColumns());
			Matrix I=Matrix.Identity(MtM.getColumns());

			System.out.println("linearConstraints = ["+linearConstraints+"]");
			System.out.println("iMtM = ["+iMtM+"]");

			Matrix tmpA=Matrix.multiply(linearConstraints,iMtM);
			System.out.println("tmpA = ["+tmpA+"]");

			Matrix tmpB=Matrix.multiply(tmpA,linearConstraints.transpose());
			System.out.println("tmpB = ["+tmpB+"]");

			Matrix tmpC=tmpB.invert();

			Matrix tmpD=Matrix.multiply(linearConstraints.transpose(),tmpC);
			Matrix tmpE=Matrix.multiply(tmpD,linearConstraints);
			Matrix tmpF=Matrix.multiply(tmpE,iMtM);
			// I - tmpF feeds the next product.
			tmpF=Matrix.sub(I,tmpF);
			
			//multiply by the identity matrix D1
			Matrix tmpH=Matrix.multiply(tmpF,D1);
			
			finalMatrix=Matrix.multiply(iMtM,tmpH);

			eigenval_eigenvec = finalMatrix.getSymmetricEigenValuesandVectors();
			coeffs=new double[eigenval_eigenvec[1].getRows()];

			//the eigenvectors of iMtM(I - tmpF) with nonzero eigenvalues meet the constraints, and the largest
			//eigenvalue (first index, as they are ordered by decreasing size) is the inverse of the smallest fit error
			for (int i=0; i<eigenval_eigenvec[1].getRows(); i++)
			{
				coeffs[i]=eigenval_eigenvec[1].data[i][0];
	    	}

			coeffVector=new Matrix(coeffs.length,1);
			for (int i=0; i<coeffs.length; i++)
			{
				coeffVector.data[i][0]=coeffs[i];
			}
		}

		else
		{
				/*
				 * Conditional constraints with nonzero values are solved in closed form, based on the formula:
				 *
				 * a modified = a original + (A^-1)C^T(C(A^-1)C^T)^-1(q - Ca original)
				 * where A = M^TM
				 * C is the matrix of linear constraints
				 * q is the vector of constraint values
				 */
				// This branch solves for the coefficients directly from the constraint values and
				// does not use a smallest-eigenvalue vector; C(A^-1)C^T must be invertible, so the
				// constraints have to be linearly independent.
				Matrix tmpE=MtM.invert();
				Matrix tmpF=Matrix.multiply(tmpE, linearConstraints.transpose());
				Matrix tmpG=Matrix.multiply(linearConstraints, tmpF).invert();
				Matrix tmpH=Matrix.multiply(tmpF, tmpG);
				// The constraint values enter the product unscaled.
				Matrix tmpI=Matrix.multiply(tmpH, linearConstraintsValues);
				coeffs=new double[tmpI.getRows()];
				coeffVector=new Matrix(tmpI.getRows(),1);

				for (int i=0; i<tmpI.getRows(); i++) {
					coeffs[i]=tmpI.data[i][0];
					coeffVector.data[i][0]=coeffs[i];
				}
		}

		/*
		* Find the maximum residual. If linear constraints were used, then the residuals are
		* those of the constraints with the computed coefficients.
		*/
		Matrix residuals=null;
		// With constraints present, the reported maximum residual measures constraint violation,
		// not fit to the data points.
		if ((linearConstraints != null) && (coeffVector != null))//computes non-scaled residuals, but could use scaled ones.
		{
			residuals=Matrix.multiply(linearConstraints,coeffVector);
			System.out.println("residuals = ["+residuals+"]");
		}
		else
		{
			residuals=Matrix.multiply(monomials,coeffVector);
		}

		// As elsewhere, Double.MIN_VALUE is the floor, so a perfect fit reports a tiny positive
		// maximum.
		double maxResidual=Double.MIN_VALUE;
		for (int i=0; i<residuals.getRows(); i++)
		{
			if (Math.abs(residuals.data[i][0]) > maxResidual)
			{
				maxResidual=Math.abs(residuals.data[i][0]);
			} 
		}
		IPfit.setMaxResidual(maxResidual);

		if (affineTransform != null) {
			IPfit.setNormalizedCoefficients(coeffs,affineTransform);
		}
		else
		{
			IPfit.setCoefficients(coeffs);
		}

		return IPfit;
	}



	/**
	* Compute the matrix of constraints and the vector of constraint values for a particular polynomial.
	* @param IP the implicit polynomial whose degree and dimension determine the constraint matrices
	* @return matrix of constraints, and vector of constraint values. These are set
	*	to null if no constraints exist.
	*/
	public Matrix[] computeEigenvalueCoefficientConstraints(ImplicitPolynomial IP)
	{
		Matrix pointMatrix=null;
		Matrix pointValueConstraints=null;
		Matrix[] gradientMatrices=null;
		Matrix pointGradientConstraints=null;
		Matrix gradientValueConstraintsVector=null;

		if (locationConstraints != null)
		{
			// Constraint points are given in raw coordinates and must go through the same affine
			// transform as the data, or they would not match the normalized monomials.
			Matrix pointConstraints=Matrix.stack(locationConstraints);

			/*
			* Form matrix of evaluation of the input monomials at input points
			*/
			if (affineTransform != null)
			{
				pointConstraints=affineTransformData(pointConstraints);
			}
			
			// Values are stacked in the same order as the points, so each locationValues entry
			// must have one row per row of its location matrix.
			pointValueConstraints=Matrix.stack(locationValues);

			pointMatrix=IP.computeMonomialMatrix(pointConstraints);
		}

		if (gradientConstraints != null)
		{
			pointGradientConstraints=Matrix.stack(gradientConstraints);

			/*
			* Form matrix of evaluation of gradients of input monomials at input points
			*/
			if (affineTransform != null)
			{
				pointGradientConstraints=affineTransformData(pointGradientConstraints);
			}

			Matrix gradientValueConstraints=Matrix.stack(gradientValues);
			// One gradient matrix is returned per coordinate axis, and they are stacked in axis
			// order below.
			gradientMatrices=IP.computeGradientMatrices(pointGradientConstraints);

			//now convert the gradient value matrix from a sequence of gradient vectors (stored in columns)
			//into a single vector by sequentially loading the columns into the new vector.

			gradientValueConstraintsVector=new Matrix(gradientValueConstraints.getRows() * gradientValueConstraints.getColumns(),1);
			// Values are flattened column by column, all x components then all y components, to
			// match the per-axis stacking of gradientMatrices. For example, 3 points in 2-D give
			// rows 0-2 for d/dx and 3-5 for d/dy.
			for (int i=0; i<gradientValueConstraints.getColumns(); i++)
			{
				for (int j=0; j<gradientValueConstraints.getRows(); j++)
				{
					int indx=i*gradientValueConstraints.getRows()+j;
					gradientValueConstraintsVector.data[indx][0]=gradientValueConstraints.data[j][i];
				}
			}
		}

		/*
		* The constraintMatrices vector holds the evaluations of the implicit polynomial
		* monomials and of their gradients at the input points. These are row-stacked to produce
		* a single constraint matrix.
		*
		* The constraintValues vector (a vector of point and gradient values) is stacked as well.
		*/

		Vector constraintMatrices=new Vector();
		Vector constraintValueVector=new Vector();

		if (pointMatrix != null)
		{
			constraintMatrices.add(pointMatrix);
			constraintValueVector.add(pointValueConstraints);
		}

		if (gradientMatrices != null)
		{
			for (int i=0; i<gradientMatrices.length; i++)
			{
				constraintMatrices.add(gradientMatrices[i]);
			}
			constraintValueVector.add(gradientValueConstraintsVector);
		}

		// With no constraints the stacked list is empty; eigenvalueFit relies on stack returning
		// null for that case.
		Matrix linearConstraints=Matrix.stack(constraintMatrices);
		Matrix linearConstraintsValues=Matrix.stack(constraintValueVector);
		
		nonZeroConstraintValues=false;
		if (linearConstraintsValues != null)
		{
			for (int i=0; i<linearConstraintsValues.getRows(); i++)
			{
				// Values within 1e-5 of zero count as zero, which selects the homogeneous
				// eigenvector branch in eigenvalueFit.
				if (Math.abs(linearConstraintsValues.data[i][0]) > 0.00001)
				{
					nonZeroConstraintValues=true;
				}
			}
		}
		
		Matrix[] constraints=new Matrix[2];
		constraints[0]=linearConstraints;
		constraints[1]=linearConstraintsValues;

		return constraints;
	}


	/**
	* A method for least-squares fitting of an implicit polynomial
	* to 2D or 3D data, and to the gradient of the data. If constraints have been set with
	* <a href="#addLocationConstraint(math.matrix,math.matrix)">addLocationConstraint()</a>, then an additional least-squares fit subject to conditional constraints is peformed.
	* @param dataMatrix - the data to be fit.
	* @param normalsMatrix - normals to the data.
	* @param degree - the degree of the algebraic polynomial to fit to the data.
	* @return the best-fit implicit polynomial
	*/
	public ImplicitPolynomial gradientOneFit(Matrix dataMatrix, Matrix normalsMatrix,int degree)
	{
		return gradientOneWeightedFit(dataMatrix,normalsMatrix,1.0,degree);
	}

	/**
	* A method for least-squares fitting of an implicit polynomial
	* to 2D or 3D data, and to the gradient of the data. If constraints have been set with
	* <a href="#addLocationConstraint(math.matrix,math.matrix)">addLocationConstraint()</a>, then an additional least-squares fit subject to conditional constraints is peformed.
	* @param dataMatrix - the data to be fit.
	* @param normalsMatrix - normals to the data.
	* @param weight - the weight applied to the gradient fit term relative to the function fit term.
	* @param degree - the degree of the algebraic polynomial to fit to the data.
	* @return the best-fit implicit polynomial
	*/
	public ImplicitPolynomial gradientOneWeightedFit(Matrix dataMatrix, Matrix normalsMatrix, double weight, int degree)
	{
		boolean optVerbose=false;
		/*
		* Construct M = the matrix of monomial evaluations
		*/
		int dimension=dataMatrix.getColumns();
		ImplicitPolynomial IPfit=new ImplicitPolynomial(dimension,degree);
		//precondition data to reduce numerical error
		dataMatrix=normalizeFirstandSecondMoments(dataMatrix);

		//compute the matrix M and the gradient constraint matrices.
		Matrix monomials=IPfit.computeMonomialMatrix(dataMatrix);
		// Gradients are evaluated at the normalized points, so the target normals are compared
		// with gradients in normalized coordinates; normalsMatrix itself is not transformed.
		Matrix gradientMatrices[]=IPfit.computeGradientMatrices(dataMatrix);


		//now stack the point and gradient matrices into a single global matrix. The gradient matrices are scaled by the weight value. 
		Vector matrixStack=new Vector();
		matrixStack.add(monomials);
		for (int i=0; i<gradientMatrices.length; i++)
		{
			matrixStack.add((gradientMatrices[i]).scale(weight));
		}

		Matrix globalMatrix=Matrix.stack(matrixStack);

		// The rows of b line up with globalMatrix: numPts zeros for the point block, then one
		// block of numPts rows per axis.
		Matrix b=new Matrix(globalMatrix.getRows(),1);
		
		//pack the target vector: zeros for the point block, weighted normal components for each gradient block
		int numPts=dataMatrix.getRows();
		for (int i=0; i<matrixStack.size(); i++)
		{
			for (int j=0; j<numPts; j++)
			{
				double bval;
				switch (i)
				{
					case 0:
						bval=0;
						break;
					default:
						// Block i uses normal column i-1, so normalsMatrix needs one column per
						// coordinate and one row per data point.
						bval=weight*normalsMatrix.data[j][i-1];
				}
				b.data[i*numPts+j][0]=bval; 
			}
		}

		//M^T.M
		Matrix MtM=Matrix.multiply_M1tM2(globalMatrix,globalMatrix);
		//M^T.b
		Matrix Mtb=Matrix.multiply_M1tM2(globalMatrix,b);

		// This is a non-homogeneous least-squares solve; the nonzero normal targets are what rule
		// out the all-zero solution.
		Matrix iMtM=MtM.invert();

		Matrix coeffVector=Matrix.multiply(iMtM,Mtb);
		if (locationConstraints != null)
		{
			// Only location constraints trigger this correction. Gradient constraints alone are
			// ignored here, although the helper includes them whenever both are present.
			Matrix coeffModifier=computeGradientOneCoefficientConstraints(IPfit, iMtM, coeffVector);
			coeffVector=Matrix.sub(coeffVector,coeffModifier);
		}
		
		double coeffs[]=new double[coeffVector.getRows()];
		for (int i=0; i<coeffVector.getRows(); i++) coeffs[i]=coeffVector.data[i][0];

		/*
		* Find the maximum residual and the residual norm
		*/

			Matrix residual=Matrix.sub(Matrix.multiply(globalMatrix,coeffVector),b);

			double maxResidual=Double.MIN_VALUE;
			for (int i=0; i<residual.getRows(); i++)
			{
				if (Math.abs(residual.data[i][0]) > maxResidual)
				{
					maxResidual=Math.abs(residual.data[i][0]);
				} 
			}

			IPfit.setMaxResidual(maxResidual);

		double residualNormSq=(Matrix.multiply((residual).transpose(),residual)).data[0][0];
		if (optVerbose)
		{
			System.out.println("residualNormSq = "+residualNormSq);
		}

		// The stored residual is the Euclidean norm of the combined point and gradient residual,
		// not a mean.
		IPfit.setResidual(Math.sqrt(residualNormSq));

		if (affineTransform != null)
		{
			IPfit.setNormalizedCoefficients(coeffs,affineTransform);
			if (optVerbose)
			{
				System.out.println("affineTransform = ["+IPfit.getAffineTransform()+"]");
			}
		}
		else
		{
			IPfit.setCoefficients(coeffs);
		}

		return IPfit;
	}


	/**
	* Computes the coefficient constraint vector, and downdates the coefficients, when
	* the input implicit polynomials are required to pass through particular points.
	* The downdate matrix C is WM, where W is a vector of the evaluations of the monomials
	* at the input points. The least-squares fit with the added point constraints can be
	* solved in closed form by computing:
	*
	* coeff = M^-1(I-CA)M^Ty + Bd
	*
	* where B = A^T(AA^T)^-1, A = (M^-1)C^T, d = -Cx, x = M^-1M^Ty is the unconstrained least-squares solution.
	* The formula above can be modified:
	*
	* coeff = M^-1(I-CA)M^Ty + A^T(AA^T)^-1A^Tx
	* 
	* coeff = M^-1(M^Ty -CAM^Ty + AA^T(AA^T)^-1 Cx)
	* coeff = M^-1((M^T-CA)y + Cx)
	*
	* coeff = M^-1(M^T - C(M^-1)C^T)y + (M^-1)C(C(M^-1)C^T)^-1Cx
	*/
	public Matrix computeGradientOneCoefficientConstraints2(ImplicitPolynomial IP, Matrix iMtM, Matrix coeffVector)
	{
		Matrix w=null;
		Matrix pointMatrix=null;
		Matrix gradientMatrices[]=null;

		if (locationConstraints != null)
		{
			Matrix pointConstraints=Matrix.stack(locationConstraints);

			/*
			* Form matrix of evaluation of the input monomials at input points
			*/
			if (affineTransform != null)
			{
				//transform the data according to the preconditioning affine transform

				Matrix homogeneousPoints=new Matrix(pointConstraints.getRows(),pointConstraints.getColumns()+1);

				//copy the data...
				for (int i=0; i<pointConstraints.getRows(); i++)
				{
					for (int j=0; j<pointConstraints.getColumns(); j++)
					{
						homogeneousPoints.data[i][j]=pointConstraints.data[i][j];
					}
				}

				//add ones in the right-most column
				for (int i=0; i<homogeneousPoints.getRows(); i++)
				{
					homogeneousPoints.data[i][pointConstraints.getColumns()]=1;
				}

				//simultaneously transform and pack into the point matrix
				for (int i=0; i<pointConstraints.getRows(); i++)
				{
					// Each point is transformed as the column [x, 1] through affineTransform; only
					// the first dimension entries are kept, so the homogeneous entry is dropped.
					Matrix transformedPoints=Matrix.multiply(affineTransform,homogeneousPoints.getRow(i).transpose()).transpose();

					for (int j=0; j<pointConstraints.getColumns(); j++)
					{
						pointConstraints.data[i][j]= transformedPoints.data[0][j];
					}
				}
			}
			
			Matrix.stack(locationValues);

			pointMatrix=IP.computeMonomialMatrix(pointConstraints);
		}

		if (gradientConstraints != null)
		{
			Matrix pointGradientConstraints=Matrix.stack(gradientConstraints);

			Matrix gradientValueConstraints=Matrix.stack(gradientValues);
			gradientMatrices=IP.computeGradientMatrices(pointGradientConstraints);

			//subtract the gradient values from the gradient evaluation matrices

			for (int i=0; i<gradientMatrices.length; i++)
			{
				for (int j=0; j<gradientValueConstraints.getRows(); j++)
				{
					(gradientMatrices[i]).data[j][i+1]= (gradientMatrices[i]).data[j][i+1] - gradientValueConstraints.data[j][i];
				}
			}
		}

		/*
		* Only the point evaluation matrix is stacked into the constraint matrix here.
		*/

		Vector constraintMatrices=new Vector();

		if (pointMatrix != null)
		{
			constraintMatrices.add(pointMatrix);
		}

		w=Matrix.stack(constraintMatrices);

		
		/*
		* coeff = M^-1(I-CA)M^T + Bd
		*/

		Matrix iMtM_Wt=Matrix.multiply_M1M2t(iMtM,w);
		// w times iMtM times w^T must be invertible, which needs at least one constraint point and
		// no more independent constraints than coefficients.
		Matrix i_WiMtMWt=Matrix.multiply(w,iMtM_Wt).invert();
		Matrix iMtM_Wt_i_WiMtMWt=Matrix.multiply(iMtM_Wt,i_WiMtMWt);
		Matrix finalMatrix=Matrix.multiply(iMtM_Wt_i_WiMtMWt,w);
		Matrix coeffModifier=Matrix.multiply(finalMatrix,coeffVector);

		Matrix newcoeffVector=Matrix.sub(coeffVector,coeffModifier);

		Matrix residuals=Matrix.multiply(w,newcoeffVector);
		System.out.println("residuals = ["+residuals+"]");

		// The caller subtracts the modifier, so the corrected coefficients are coeffVector -
		// coeffModifier.
		return coeffModifier;
	}	

	/**
	* Computes the coefficient modifier that makes the coefficients satisfy the location and
	* gradient constraints, including nonzero constraint values.
	*/
	public Matrix computeGradientOneCoefficientConstraints(ImplicitPolynomial IP, Matrix iMtM, Matrix coeffVector)
	{
		Matrix w=null;
		Matrix pointMatrix=null;
		Matrix pointValueConstraints=null;
		Matrix[] gradientMatrices=null;
		Matrix pointGradientConstraints=null;
		Matrix gradientValueConstraintsVector=null;

		if (locationConstraints != null)
		{
			Matrix pointConstraints=Matrix.stack(locationConstraints);

			/*
			* Form matrix of evaluation of the input monomials at input points
			*/
			if (affineTransform != null)
			{
				pointConstraints=affineTransformData(pointConstraints);
			}
			
			pointValueConstraints=Matrix.stack(locationValues);

			pointMatrix=IP.computeMonomialMatrix(pointConstraints);
		}

		if (gradientConstraints != null)
		{
			pointGradientConstraints=Matrix.stack(gradientConstraints);

			/*
			* Form matrix of evaluation of gradients of input monomials at input points
			*/
			if (affineTransform != null)
			{
				pointGradientConstraints=affineTransformData(pointGradientConstraints);
			}

			Matrix gradientValueConstraints=Matrix.stack(gradientValues);
			gradientMatrices=IP.computeGradientMatrices(pointGradientConstraints);

			//now convert the gradient value matrix from a sequence of gradient vectors (stored in columns)
			//into a single vector by sequentially loading the columns into the new vector.

			gradientValueConstraintsVector=new Matrix(gradientValueConstraints.getRows() * gradientValueConstraints.getColumns(),1);
			for (int i=0; i<gradientValueConstraints.getColumns(); i++)
			{
				for (int j=0; j<gradientValueConstraints.getRows(); j++)
				{
					int indx=i*gradientValueConstraints.getRows()+j;
					gradientValueConstraintsVector.data[indx][0]=gradientValueConstraints.data[j][i];
				}
			}
		}

		/*
		* The constraintMatrices vector holds the evaluations of the implicit polynomial
		* monomials and of their gradients at the input points. These are row-stacked to produce
		* a single constraint matrix.
		*
		* The constraintValues vector (a vector of point and gradient values) is stacked as well.
		*/

		Vector constraintMatrices=new Vector();
		Vector constraintValueVector=new Vector();

		if (pointMatrix != null)
		{
			constraintMatrices.add(pointMatrix);
			constraintValueVector.add(pointValueConstraints);
		}

		if (gradientMatrices != null)
		{
			for (int i=0; i<gradientMatrices.length; i++)
			{
				constraintMatrices.add(gradientMatrices[i]);
			}
			constraintValueVector.add(gradientValueConstraintsVector);
		}

		Matrix linearConstraints=Matrix.stack(constraintMatrices);
		Matrix linearConstraintsValues=Matrix.stack(constraintValueVector);
		
		System.out.println("linearConstraints = ["+linearConstraints+"]");
		System.out.println("linearConstraintsValues = ["+linearConstraintsValues+"]");

		/*
		* Compute:
		*
		* coeff = M^-1(M^T - C(M^-1)C^T)y + (M^-1)C(C(M^-1)C^T)^-1Cx
		*/

		w=Matrix.stack(constraintMatrices);

		// This projects coeffVector onto the constraint set in the iMtM metric.
		Matrix iMtM_Wt=Matrix.multiply_M1M2t(iMtM,w);
		Matrix i_WiMtMWt=Matrix.multiply(w,iMtM_Wt).invert();
		Matrix iMtM_Wt_i_WiMtMWt=Matrix.multiply(iMtM_Wt,i_WiMtMWt);
		// coeffModifier2 adds back the part that makes w.coeff equal the constraint values rather
		// than zero.
		Matrix coeffModifier2=Matrix.multiply(iMtM_Wt_i_WiMtMWt,linearConstraintsValues);

		Matrix finalMatrix=Matrix.multiply(iMtM_Wt_i_WiMtMWt,w);
		Matrix coeffModifier=Matrix.multiply(finalMatrix,coeffVector);

		System.out.println("coeffModifier = ["+coeffModifier+"]");
		System.out.println("coeffModifier2 = ["+coeffModifier2+"]");

		Matrix newcoeffVector=Matrix.sub(coeffVector,coeffModifier);
		Matrix residuals=Matrix.multiply(w,newcoeffVector);
		System.out.println("residuals = ["+residuals+"]");

		newcoeffVector=Matrix.add(newcoeffVector,coeffModifier2);
		residuals=Matrix.multiply(w,newcoeffVector);
		System.out.println("residuals = ["+residuals+"]");

		// The caller subtracts this, so coeffModifier2 is folded in with its sign reversed.
		coeffModifier=Matrix.sub(coeffModifier,coeffModifier2);
		return coeffModifier;
	}


	/**
	* Modify input points according to the preconditioning affine transform.
	* @param dataMatrix, stacked vectors of input points
	* @return dataMatrix, translated and scaled 
	*/
	public Matrix affineTransformData(Matrix dataMatrix)
	{
		// The data is copied first so that the caller's constraint matrices are never changed by
		// the transform.
		Matrix pointConstraints=dataMatrix.copy();

		//transform the data with the preconditioning affine transform, using homogeneous coordinates
		Matrix homogeneousPoints=new Matrix(pointConstraints.getRows(),pointConstraints.getColumns()+1);

			//copy the data...
			for (int i=0; i<pointConstraints.getRows(); i++)
			{
				for (int j=0; j<pointConstraints.getColumns(); j++)
				{
					homogeneousPoints.data[i][j]=pointConstraints.data[i][j];
				}
			}

			//add ones in the right-most column
			for (int i=0; i<homogeneousPoints.getRows(); i++)
			{
				homogeneousPoints.data[i][pointConstraints.getColumns()]=1;
			}

			//simultaneously transform and pack into the point matrix
			for (int i=0; i<pointConstraints.getRows(); i++)
			{
				// The transform is applied to the homogeneous column [x, 1]; because
				// affineTransform also has its homogeneous entry scaled, only the first dimension
				// results are used.
				Matrix transformedPoints=Matrix.multiply(affineTransform,homogeneousPoints.getRow(i).transpose()).transpose();

				for (int j=0; j<pointConstraints.getColumns(); j++)
				{
					pointConstraints.data[i][j]= transformedPoints.data[0][j];
				}
			}
			
		return pointConstraints;
	}

	/**
	* Add a location constraint to the implicit polynomial 
	* @param dataMatrix the input points
	* @param newlocationValues the required polynomial values at the input points
	*/
	public void addLocationConstraint(Matrix dataMatrix, Matrix newlocationValues)
	{
		if ((locationConstraints == null))
		{
			locationConstraints=new Vector();
		}
		if (locationValues == null)
		{
			locationValues=new Vector();
		}

		// Points and values are appended in pairs, so the nth value matrix always belongs to the
		// nth point matrix. Constraints build up across calls and are never cleared.
		locationConstraints.add(dataMatrix);
		locationValues.add(newlocationValues);
	}


	/**
	* Add a gradient constraint to the implicit polynomial 
	* @param dataMatrix the input points
	* @param newgradientValues the required gradients at the input points
	*/
	public void addGradientConstraint(Matrix dataMatrix, Matrix newgradientValues)
	{
		if ((gradientConstraints == null))
		{
			gradientConstraints=new Vector();
		}

		if (gradientValues == null)
		{
			gradientValues=new Vector();
		}

		gradientConstraints.add(dataMatrix);
		gradientValues.add(newgradientValues);
	}

	/*
	 * Calculate the coefficients by solving the quadratically constrained eigenvalue problem
	 * based on (M^T.M)^-1 and the given quadratic constraint matrix.
	 */

	public  ImplicitPolynomial eigenvalueFitWithQuadraticCoefficientConstraintMatrix(Matrix dataMatrix, Matrix normalsMatrix, Matrix quadraticConstraints, double weight, int degree)
	{
		//If the matrix quadraticConstraints is specified, then the fit is computed subject to the quadratic constraints.
		Matrix linearConstraints=null;

		/*
		* Construct M = the matrix of monomial evaluations
		*/
		int dimension=dataMatrix.getColumns();
		ImplicitPolynomial IPfit=new ImplicitPolynomial(dimension,degree);

		//precondition data to reduce numerical error
		dataMatrix=normalizeFirstandSecondMoments(dataMatrix);

		//compute the matrix M
		Matrix monomials=IPfit.computeMonomialMatrix(dataMatrix);

		/*
		*S = M^T.M
		*/
		Matrix MtM=Matrix.multiply_M1tM2(monomials,monomials);

		Matrix[] eigenval_eigenvec=null;
		Matrix finalMatrix=null;
		Matrix coeffVector=null;
		double coeffs[]=null;

		if (linearConstraints == null && quadraticConstraints == null)
		{
			/*
			* There are no conditional constraints, and so we need to find the normalized
			* eigenvector of M^TM corresponding to its smallest eigenvalue for minimum
			* error.
			*/
			finalMatrix=MtM;
			eigenval_eigenvec = finalMatrix.getSymmetricEigenValuesandVectors();
			coeffs=new double[eigenval_eigenvec[1].getRows()];

			//the minimum eigenvalue is automatically the last index, because the eigenvalues are ordered by decreasing size,
			//and symmetric matrix eigenanalysis guarantees real eigenvalues
			for (int i=0; i<eigenval_eigenvec[1].getRows(); i++)
			{
				coeffs[i]=eigenval_eigenvec[1].data[i][eigenval_eigenvec[0].getColumns()-1];
			}

			coeffVector=new Matrix(coeffs.length,1);
			for (int i=0; i<coeffs.length; i++)
			{
				coeffVector.data[i][0]=coeffs[i];
			}
		}

		else if (quadraticConstraints != null)
		{
			/*
			* Solve the eigenproblem of (M^T.M)^-1 times the quadratic constraint matrix.
			*/

			Matrix iMtM=MtM.invert();
			// The product of an inverse and a symmetric matrix is generally not symmetric, so the
			// unsymmetric eigen solver is used on it.
			finalMatrix=Matrix.multiply(iMtM,quadraticConstraints);

			Complex[] eigvals=new Complex[finalMatrix.getRows()];
			for (int i=0; i<eigvals.length; i++) eigvals[i]=new Complex(0,0);
			Matrix eigvecs=new Matrix(finalMatrix.getRows(),finalMatrix.getRows());
			finalMatrix.unsymmetricEigenValuesAndVectors(eigvals,eigvecs);
			coeffs=new double[eigvecs.getRows()];

			//the minimum eigenvalue is automatically the last index, because the eigenvalues are ordered by decreasing real part
			for (int i=0; i<eigvecs.getRows(); i++)
			{
				coeffs[i]=eigvecs.data[i][eigvecs.getColumns()-1];
			}

			coeffVector=new Matrix(coeffs.length,1);
			for (int i=0; i<coeffs.length; i++)
			{
				coeffVector.data[i][0]=coeffs[i];
			}
		}

		/*
		* Find the maximum residual. If linear constraints are used, then the residuals are those of the constraints.
		*/
		Matrix residuals=null;
		if ((linearConstraints != null) && (coeffVector != null))
		{
			residuals=Matrix.multiply(linearConstraints, coeffVector);
			System.out.println("residuals = ["+residuals+"]");
		}
		else
		{
			residuals=Matrix.multiply(monomials,coeffVector);
		}

		double maxResidual=Double.MIN_VALUE;
		for (int i=0; i<residuals.getRows(); i++)
		{
			if (Math.abs(residuals.data[i][0]) > maxResidual)
			{
				maxResidual=Math.abs(residuals.data[i][0]);
			} 
		}

		IPfit.setMaxResidual(maxResidual);

		if (affineTransform != null) {
			IPfit.setNormalizedCoefficients(coeffs,affineTransform);
		}
		else
		{
			IPfit.setCoefficients(coeffs);
		}

		return IPfit;
	}

}
