package math;

import algorithms.ImplicitPolynomialFit;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import loaders.MatrixStream;

/**
The ImplicitPolynomial class stores a polynomial in the form f(x) = 0.
It has the ability to represent n-dimensional polynomials and provides
routines to evaluate, differentiate and affinely transform them.
 */
public class ImplicitPolynomial implements Serializable{
        /** number of dimensions of the space that the polynomial exists inside */
        int dimension;
        /** order of the polynomial, that is, the highest power of any term of the polynomial */
        public int order;
	// the coefficients of the implicit polynomial, one per monomial

	double[] coeffs;

	// when normalized coefficients are generated, the transformation used
	// to convert the normalized coefficients back into their original figure.
        Matrix affineTransform;

	// The IP coefficients based on a normalized figure.
        double[] normalizedCoeffs;

        /** the algebraic fitting error on the data when this Polynomial was fitted */
        double residual;
        /** maximum algebraic distance of any data point. */
	double maxresidual;
 
	public ImplicitPolynomial(){
                
            
        }

        /**
        Constructor for creating a blank polynomial.
        @param newdimension the number of dimensions of the new polynomial.
        @param neworder the degree of the new polynomial.
         */
        public ImplicitPolynomial(int newdimension, int neworder) {
		// initialize the number of monomials we are going to need
		int num_monomials = polyDim(newdimension, neworder);
		
		// set the vector to all zeros (it is initially blank)
		coeffs = new double[num_monomials];
		for (int i=0; i<num_monomials; i++) {
			coeffs[i] = 0;
		}

		// record the dimension
		dimension = newdimension;
		order = neworder;
		
                // initialize the affine transform matrix to null
                affineTransform = null;
        }


        /**
        Constructor for creating an IP from a double array of coefficients.  The index corresponds to a monomial number.
        @param newcoeffs a vector containing the coefficients of the polynomial, arranged according to the rule below.
        @param newdimension the number of dimensions of the new polynomial.
        @param neworder the degree of the new polynomial.

       
        The index of each element carries information about the power of each term of the polynomial.

        <pre>
        1                   [0]
        x1                  [1]
        x2                  [2]
        x1^2                [3]
        x1*x2               [4]
        x2^2                [5]
        x1^3                [6]
        x1^2*x2             [7]
        x1*x2^2             [8]
        x2^3                [9]
        x1^4                [10]
        x1^3*x2             [11]
        x1^2*x2^2           [12]
        x1*x2^3             [13]
        x2^4                [14]
        x1^5                [15]
        x1^4*x2             [16]
        x1^3*x2^2           [17]
        x1^2*x2^3           [18]
        x1*x2^4             [19]
        x2^5                [20]
        </pre>
         */
        public ImplicitPolynomial(double[] newcoeffs, int newdimension, int neworder) {
		this(newdimension, neworder);
		for (int i=0; i<coeffs.length; i++) {
			coeffs[i] = newcoeffs[i];
		}
	}


	// copy constructor
	public ImplicitPolynomial(ImplicitPolynomial origIP) {
		boolean optVerbose = false;
		if (optVerbose) {
			System.out.println("origIP = " + origIP);
		}


		double[] origcoeffs = origIP.getCoefficients();
		int origdegree = origIP.getDegree();
		coeffs = new double[origcoeffs.length];
		for (int i=0; i<origcoeffs.length; i++) {
			coeffs[i] = origcoeffs[i];
		}
		
		order = origdegree;
		dimension = origIP.getDimension();
		
		if (origIP.getAffineTransform() != null) {
			affineTransform = new Matrix(origIP.getAffineTransform());
		}
		
		double[] orignormCoeffs = origIP.getNormalizedCoefficients();
		if (orignormCoeffs != null) {
			normalizedCoeffs = new double[orignormCoeffs.length];
			for (int i=0; i<orignormCoeffs.length; i++) {
				normalizedCoeffs[i] = orignormCoeffs[i];
			}
		} else {
			normalizedCoeffs = null;
		}

		
		// copy residual
		residual = origIP.residual;
		
	}

/**
 * Returns the number of monomials of total degree at most "degree" in "dim" variables, which is
 * C(dim+degree, dim). Multiplying before dividing keeps every step an exact integer. For dim 2,
 * degree 2: 1*3/1 = 3, then 3*4/2 = 6. A degree of -1 gives 0, and getMonomialIndex relies on that
 * for the constant term.
 */
public static int polyDim(int dim, int degree) {

    int size = 1;

    for(int i = 0; i < dim; i++) {

        size *= degree + i + 1;

        size /= i + 1;

    }

    return size;

}    

/**
 * X is a column of one coordinate per row. Row j of the result holds x_j^0 .. x_j^order, so a
 * monomial can be evaluated by table lookup instead of pow.
 */
public Matrix computePowerMatrix(Matrix X) {

    boolean optVerbose = false;
    int size = order + 1;

    Matrix powers = new Matrix(dimension, order+1);

    for(int j = 0; j < dimension; j++) {

        powers.data[j][0] = 1.0;

        // The order > 0 check stops a degree-0 polynomial from writing past its single column.
        if(order > 0) {
            powers.data[j][1] = X.data[j][0];
        }

        for(int i = 2; i < size; i++) {
            powers.data[j][i] = X.data[j][0] * powers.data[j][i - 1];
        }

    }

    return powers;

}    

/**
 * pt must be a column of "dimension" rows. The value returned is the algebraic distance f(pt), not
 * a geometric distance.
 */
public double evaluate(Matrix pt) {
    // run the point through the polynomial and see how well it fits

    double algebraicDistance = 0.0;

    Matrix monomialVector = computeMonomialVector(pt);

    for(int i = 0; i < coeffs.length; i++) {

        algebraicDistance += coeffs[i] * monomialVector.data[0][i];

    }

    return algebraicDistance;

}    

/**
 * pts holds one point per row. The result is the sum of f(p)^2 over all rows, with no averaging.
 */
public double computeSumofSquaredError(Matrix pts) {

    double algebraicDistance = 0.0;

    Matrix monomialMatrix = computeMonomialMatrix(pts);

    Matrix coeffVec = new Matrix(coeffs.length, 1);
    for(int i = 0; i < coeffs.length; i++) {

        coeffVec.data[i][0] = coeffs[i];

    }

    Matrix residuals = Matrix.multiply(monomialMatrix, coeffVec);

    double residualSq = 0.0;

    int numPts = pts.getRows();

    for(int i = 0; i < numPts; i++) {

        residualSq += residuals.data[i][0] * residuals.data[i][0];

    }

    return residualSq;

}    

/**
 * Adds the squared point residuals to the squared differences between the gradient components and
 * the given normals, then divides by the point count. This method works only in 2D. normals must
 * have at least as many entries as points, and an empty point set divides by zero.
 */
public double computeSumofSquaredPointandNormalErrors(Point2d[] points, Vector2d[] normals) {

    double algebraicDistance = 0.0;

    Matrix pts = new Matrix(points.length, 2);
    Matrix norms = new Matrix(normals.length, 2);

    for(int i = 0; i < points.length; i++) {

        pts.data[i][0] = points[i].x;
        pts.data[i][1] = points[i].y;

    }

    for(int i = 0; i < normals.length; i++) {

        norms.data[i][0] = normals[i].x;
        norms.data[i][1] = normals[i].y;

    }

    Matrix monomialMatrix = computeMonomialMatrix(pts);
    ImplicitPolynomial gradientX = computeSymbolicDerivative(0);
    ImplicitPolynomial gradientY = computeSymbolicDerivative(1);
    // The x-derivative has degree order-1, so its coefficient vector is shorter than coeffs and
    // must be multiplied by its own monomial matrix.
    double[] localCoeffs = gradientX.getCoefficients();

    Matrix monomialX_Matrix = gradientX.computeMonomialMatrix(pts);
    Matrix monomialY_Matrix = gradientY.computeMonomialMatrix(pts);

    double normresidualSq = 0.0;

    Matrix gradX_coeffVec = new Matrix(localCoeffs.length, 1);
    for(int i = 0; i < localCoeffs.length; i++) {

        gradX_coeffVec.data[i][0] = localCoeffs[i];

    }

    Matrix residuals = Matrix.multiply(monomialX_Matrix, gradX_coeffVec);
    int numPts = residuals.getRows();

    for(int i = 0; i < numPts; i++) {

        normresidualSq += (norms.data[i][0] - residuals.data[i][0]) * (norms.data[i][0] - residuals.data[i][0]);

    }

    localCoeffs = gradientY.getCoefficients();

    Matrix gradY_coeffVec = new Matrix(localCoeffs.length, 1);
    for(int i = 0; i < localCoeffs.length; i++) {

        gradY_coeffVec.data[i][0] = localCoeffs[i];

    }

    residuals = Matrix.multiply(monomialY_Matrix, gradY_coeffVec);
    numPts = residuals.getRows();

    for(int i = 0; i < numPts; i++) {

        normresidualSq += (norms.data[i][1] - residuals.data[i][0]) * (norms.data[i][1] - residuals.data[i][0]);

    }

    Matrix coeffVec = new Matrix(coeffs.length, 1);
    for(int i = 0; i < coeffs.length; i++) {

        coeffVec.data[i][0] = coeffs[i];

    }

    residuals = Matrix.multiply(monomialMatrix, coeffVec);

    double residualSq = 0.0;

    numPts = pts.getRows();

    for(int i = 0; i < numPts; i++) {

        residualSq += residuals.data[i][0] * residuals.data[i][0];

    }

    System.out.println("normalsResidualSq = " + normresidualSq + " residualSq = " + residualSq);

    double totalresidualSq = (residualSq + normresidualSq) / numPts;
    System.out.println("totalresidualSq = " + totalresidualSq);

    return totalresidualSq;

}    

//    generate vector of monomial values based on coordinate powers

 public Matrix computeMonomialVector(Matrix X) {
 
    boolean optVerbose = false;

    Matrix powers = computePowerMatrix(X);

    // One monomial value is produced per coefficient, in the same graded order as coeffs.
    int numMonomials = polyDim(dimension, order);

    Matrix monomialVector = new Matrix(1, numMonomials);

    int[] coordinatePowers = new int[X.getRows()];

    powers = computePowerMatrix(X);

    // evaluate this point with each monomial in the polynomial
    for(int i = 0; i < coordinatePowers.length; i++) {

        coordinatePowers[i] = 0;

    }

    for(int monom_idx = 0; monom_idx < numMonomials; monom_idx++) {

        monomialVector.data[0][monom_idx] = 1;

        for(int k = 0; k < dimension; k++) {

            monomialVector.data[0][monom_idx] *= powers.data[k][coordinatePowers[k]];

        }

        // Advancing the powers in step with monom_idx keeps column i matched to coefficient i.
        coordinatePowers = generateNextMonomial(coordinatePowers);

    }

    return monomialVector;
    }    

/**
 * The product has degree degA+degB. Each pair of terms adds its exponents and accumulates into the
 * slot found by getMonomialIndex, so like terms that arise from several pairs sum together. A
 * dimension mismatch is only reported; the loop still runs with ipA's dimension.
 */
public static ImplicitPolynomial multiply(ImplicitPolynomial ipA, ImplicitPolynomial ipB) {

    boolean optVerbose = false;

    if(ipA.getDimension() != ipB.getDimension()) {

        System.out.println("Cannot multiply polynomials of different dimensions!");

    }

    int numMonomialsA = polyDim(ipA.getDimension(), ipA.getDegree());

    int numMonomialsB = polyDim(ipB.getDimension(), ipB.getDegree());

    ImplicitPolynomial ipProduct = new ImplicitPolynomial(ipA.getDimension(), ipA.getDegree() + ipB.getDegree());

    int numMonomials = polyDim(ipProduct.getDimension(), ipProduct.getDegree());

    int[] ipA_monomial = new int[ipA.getDimension()];
    int[] ipB_monomial = new int[ipB.getDimension()];
    int[] ipProduct_monomial = new int[ipA.getDimension()];

    for(int k = 0; k < ipA_monomial.length; k++) {

        ipA_monomial[k] = 0;

    }

    double[] ipProduct_coeffs = new double[numMonomials];

    // loop over all monomials in ipA
    for(int i = 0; i < numMonomialsA; i++) {

        for(int k = 0; k < ipB_monomial.length; k++) {

            ipB_monomial[k] = 0;

        }

        // loop over all monomials in ipB
        for(int j = 0; j < numMonomialsB; j++) {

            // find the position in ipProduct_coeffs corresponding to the product of the
            // monomial of ipA with the monomial of ipB

            for(int k = 0; k < ipProduct_monomial.length; k++) {

                ipProduct_monomial[k] = ipA_monomial[k] + ipB_monomial[k];

            }

            int pos = ipProduct.getMonomialIndex(ipProduct_monomial);

            ipProduct_coeffs[pos] += (ipA.getCoefficient(i) * ipB.getCoefficient(j));

            // Each factor steps with its own generator, because generateNextMonomial is capped by
            // that polynomial's own order.
            ipB_monomial = ipB.generateNextMonomial(ipB_monomial);

        }

        ipA_monomial = ipA.generateNextMonomial(ipA_monomial);

    }

    ipProduct.setCoefficients(ipProduct_coeffs);

    return ipProduct;

}    

// returns the coordinate powers of the monomial following the given one in the coefficient ordering
public int[] generateNextMonomial(int[] coordinatePowers) {

    int[] res = new int[coordinatePowers.length + 1];

    int sum = 0;

    for(int i = 0; i < coordinatePowers.length; i++) {

        res[i + 1] = coordinatePowers[i];
        sum += res[i];

    }

    // The last coordinate is not in "sum". This lets the slack stay positive when the current
    // degree is used up, which moves the sequence on to the next degree.
    res[0] = order - sum;

    int dim = res.length;

    for(int i = dim - 2; i >= 0; --i) {

        // find the last non-zero position at or before i
        int j = i;

        for(; j >= 0 && res[j] == 0; --j) {
        
;
        }
        

        // If there are no non-zero positions, then continue with the next smaller index
        if(j < 0) {

            continue;

        }

        // The last non-zero position is at index j
        res[j]--;
        res[j + 1]++;

        // Folding the trailing entries into j+1 restarts the suffix at its first arrangement, as
        // an odometer does.
        for(int k = dim - 1; k > j + 1; --k) {

            res[j + 1] += res[k];
            res[k] = 0;

        }

        break;

    }

    int[] ans = new int[coordinatePowers.length];

    for(int i = 0; i < coordinatePowers.length; i++) {

        ans[i] = res[i + 1];

    }

    return ans;

}    

public int getMonomialIndex(int[] coordinatePowers) {

    return getMonomialIndex(coordinatePowers, dimension);

}    

/**
 * Inverse of the ordering: returns the coefficient index for an exponent tuple. The offset first
 * counts every monomial of lower degree, then the ones of the same degree that come first. For
 * (1,1): polyDim(2,1) = 3, plus C(1,0) = 1, gives index 4, which is x1*x2.
 */
public static int getMonomialIndex(int[] coordinatePowers, int poly_dimension) {

    int dim = coordinatePowers.length;
    int deg = 0;

    for(int i = 0; i < dim; i++) {

        deg += coordinatePowers[i];

    }

    // For degree 0 this is polyDim(dim,-1) = 0, so the constant term lands at index 0.
    int pos = polyDim(poly_dimension, deg - 1);
    int restDeg = deg;

    for(int digs = 1; digs < dim; digs++) {

        int restDigs = dim - digs;
        int curPower = coordinatePowers[digs - 1];

        if(restDeg - curPower > 0) {

            pos += getBinomialCoefficient(restDigs + restDeg - curPower - 1, restDeg - curPower - 1);

        } else {
            pos += 0;
        }

        restDeg -= curPower;

    }

    return pos;

}  

  /**
   * The result is exact in int only up to 12!. n must be non-negative, or the recursion does not
   * end.
   */
  public static int factorial(int n){
      if (n == 0)
          return 1;
      else
          return n * factorial(n-1);
  }

public static double getBinomialCoefficient(int n, int m) {

    int r1 = factorial(n);
    int r2 = factorial(m);
    int r3 = factorial(n - m);
    int r;

    // A zero product of factorials, which can come from int wrap-around, gives 0 and avoids a
    // division by zero.
    if(r2 * r3 != 0) {

        r = r1 / (r2 * r3);

    } else {
        r = 0;
    }

    return r;

}    

/**
 * Returns N!/(k1!*...*kd!), where N is the sum of the powers. Starting the product after the
 * largest power skips the biggest factorial, which keeps the int values smaller. For (2,1): N=3,
 * the product 3 divided by 1! gives 3.
 */
public double getMultinomialCoefficient(int[] coordinatePowers) {

    int[] K = new int[coordinatePowers.length];

    for(int i = 0; i < coordinatePowers.length; i++) {

        K[i] = coordinatePowers[i];

    }

    int N = 0;

    int dim = K.length;
    for(int i = 0; i < dim; i++) {

        N += K[i];

    }

    int maxElm = -1;
    int iPos = 0;

    for(int i = 0; i < dim; i++) {

        if(K[i] > maxElm) {
            maxElm = K[i];
            iPos = i;
        }

    }

    int res = 1;

    for(int i = maxElm + 1; i <= N; i++) {

        res *= i;

    }

    // divide by the factorials of all powers except the largest one
    for(int i = 0; i < dim; i++) {

        if(i != iPos) {

            for(int j = 1; j <= K[i]; j++) {
                res /= j;
            }

        }

    }

    return res;

}    

/**
 * The polynomials must have the same dimension, and ipA's is used. Because coefficients are
 * ordered by total degree, a lower-degree list is a prefix of a higher-degree one, so the missing
 * tail can simply be padded with zeros.
 */
public static ImplicitPolynomial add(ImplicitPolynomial ipA, ImplicitPolynomial ipB) {

    // get the coefficients from ipA and ipB
    double[] ipACoeffs = ipA.getCoefficients();
    double[] ipBCoeffs = ipB.getCoefficients();

    int neworder = (ipA.getDegree() > ipB.getDegree() ? ipA.getDegree() : ipB.getDegree());
    int newdimension = ipA.getDimension();
    int numMonomials = polyDim(newdimension, neworder);

    double[] newcoeffs = new double[numMonomials];

    // for each monomial
    for(int i = 0; i < newcoeffs.length; i++) {

        double coeffA;

        // if there are insufficient coefficients, use 0, otherwise retrieve it
        if(i < ipACoeffs.length) {
            coeffA = ipACoeffs[i];
        } else {
            coeffA = 0.0;
        }

        double coeffB;

        if(i < ipBCoeffs.length) {
            coeffB = ipBCoeffs[i];
        } else {
            coeffB = 0.0;
        }

        newcoeffs[i] = coeffA + coeffB;

    }

    // create the new ImplicitPolynomial
    return new ImplicitPolynomial(newcoeffs, newdimension, neworder);

}    

/**
 * Returns a new polynomial and leaves this one unchanged.
 */
public ImplicitPolynomial scale(double scalef) {

    double[] newcoeffs = new double[coeffs.length];
    for(int i = 0; i < newcoeffs.length; i++) {
        newcoeffs[i] = scalef * coeffs[i];
    }
    return new ImplicitPolynomial(newcoeffs, dimension, order);
}    

// Transforms an implicit polynomial using an affine transformation matrix of size (dimension+1) x (dimension+1).
public ImplicitPolynomial affineTransform(Matrix transform) {

    return affineTransformEngine(transform,false);
}    

/** Transform the IP using the stored affine transform for the normalized coefficients,
to put the IP back in the original figure's coordinate system
 */
public ImplicitPolynomial affineTransformNormalizedCoefficients() {

    return affineTransformEngine(affineTransform,true);
}    

/**
 * Replaces each coordinate x_j with the linear form sum_k T[j][k]*x_k + T[j][dimension], expands
 * every monomial and sums the results. The degree stays the same. The flag chooses
 * normalizedCoeffs instead of coeffs, and those must then be set.
 */
public ImplicitPolynomial affineTransformEngine(Matrix transform,boolean normalizedCoordinates) {

    // iterate over each monomial and create polynomial(s) for each transform coordinate and multiply them together

        boolean optVerbose = false;

        // number of monomials
	int numMonomials = polyDim(dimension, order);


	// create a blank IP to accumulate into
	ImplicitPolynomial res = new ImplicitPolynomial(dimension, order);

	// set each coordinate of the monomial to 0
	int[] powers = new int[dimension];
	for (int i=0; i<powers.length; i++) {
		powers[i] = 0;
	}


	// for each monomial
        for (int i=0; i<numMonomials; i++) {

            // initialize the partial product polynomial to 1
            double[] oneCoeff = new double[1];
            oneCoeff[0] = 1;
            ImplicitPolynomial poly = new ImplicitPolynomial(oneCoeff, dimension, 0);

            // create a linear form for each dimension and multiply appropriately
            for (int j=0; j<dimension; j++) {

                // put together the linear form, with the translation term first
                double[] trans = new double[dimension+1];
                for (int k=1; k<dimension+1; k++) {
                    trans[k] = transform.data[j][k-1];
                }
                // The translation goes into slot 0 because index 0 is the constant term, which
                // puts the linear form in the same graded order as coeffs.
                trans[0] = transform.data[j][dimension];

                poly = multiply(poly, expandLinearFormPower(trans, powers[j]));
            }

            // scale the product by the current monomial's coefficient
            // and add it to the IP under construction
            if (normalizedCoordinates) {
                res = add(res, poly.scale(normalizedCoeffs[i]));
            } else {
                res = add(res, poly.scale(coeffs[i]));
            }


            // get the next set of powers
            powers = generateNextMonomial(powers);
        }

	return res;
}    

/**
 * Expands (c0 + c1*x1 + ... + cd*xd)^power using the multinomial theorem. indx[0] is the exponent
 * of the constant c0, and it starts with all of the power on it.
 */
public ImplicitPolynomial expandLinearFormPower(double[] linearCoeffs, int power) {

    boolean optVerbose = false;

    int[] indx = new int[dimension + 1];

    for(int i = 0; i < indx.length; i++) {

        indx[i] = 0;

    }

    indx[0] = power;

    int numMonomials = polyDim(dimension, power);
    ImplicitPolynomial res = new ImplicitPolynomial(dimension, power);

    double[] coeffs = new double[numMonomials];

    for(int i = 0; i < numMonomials; i++) {

        double prod = getMultinomialCoefficient(indx);

        for(int j = 0; j < dimension + 1; j++) {

            prod *= Math.pow(linearCoeffs[j], indx[j]);

        }

        coeffs[i] = prod;

        indx = generateNextMonomial(indx);

    }

    res.setCoefficients(coeffs);

    return res;

}    

/**
 * Builds one row per point of pDataMatrix, with the monomial values in coefficient order.
 * Multiplying by the coefficient column gives f at each point.
 */
public Matrix computeMonomialMatrix(Matrix pDataMatrix) {

    boolean optVerbose = false;

    int numPts = pDataMatrix.getRows();
    int numMonomials = polyDim(dimension, order);
    Matrix MonomialMatrix = new Matrix(numPts, numMonomials);
    int[] coordinatePowers = new int[dimension];

    for(int num = 0; num < numPts; num++) {

        Matrix x = pDataMatrix.getRow(num);
        // The power table needs a column, and getRow gives a row, so the row is transposed first.
        Matrix powers = computePowerMatrix(x.transpose());

        for(int i = 0; i < coordinatePowers.length; i++) {

            coordinatePowers[i] = 0;

        }

        for(int monom_idx = 0; monom_idx < numMonomials; monom_idx++) {

            MonomialMatrix.data[num][monom_idx] = 1;

            for(int k = 0; k < dimension; k++) {

                MonomialMatrix.data[num][monom_idx] *= powers.data[k][coordinatePowers[k]];

            }

            coordinatePowers = generateNextMonomial(coordinatePowers);

        }

    }

    return MonomialMatrix;

}    

public String coordinatePowerstoString(int[] coordinatePowers) {

    String str = new String("");

    for(int i = 0; i < coordinatePowers.length; i++) {

        str += "x" + (i + 1) + "^" + coordinatePowers[i];

        if(i < coordinatePowers.length - 1) {
            str += "*";
        }

    }

    str += " ";

   return str;

}    

// toString method lists all monomials with their coefficients and the affine transform matrix
@Override
public String toString() {

    String str = new String("");

    int numMonomials = polyDim(dimension, order);
 
    int[] coordinatePowers = new int[dimension];

    for(int i = 0; i < coordinatePowers.length; i++) {

        coordinatePowers[i] = 0;

    }

    for(int i = 0; i < numMonomials; i++) {

        str += (coeffs[i] + "*" + coordinatePowerstoString(coordinatePowers));
            
        // A negative coefficient prints its own minus sign, so "+" is added only before
        // non-negative ones.
        if((i < numMonomials - 1) && (coeffs[i + 1] >= 0)) {
            str += "+";
        }

        coordinatePowers = generateNextMonomial(coordinatePowers);
                
    }

    str += "\naffineTransform = [" + affineTransform + "]\n";

    return str;

}    

// **************************************
// computeSymbolicDerivative: computes a symbolic derivative with respect to the coordinate at coordIndex
// **************************************
public ImplicitPolynomial computeSymbolicDerivative(int coordIndex) {

    boolean optVerbose = false;

    int numMonomials = polyDim(dimension, order);
    int numMonomials2 = polyDim(dimension, order - 1);

    double[] derivativeCoeffs = new double[numMonomials2];

    for(int i = 0; i < derivativeCoeffs.length; i++) {

        derivativeCoeffs[i] = 0.0;

    }

    int[] coordinatePowers = new int[dimension];

    for(int i = 0; i < coordinatePowers.length; i++) {

        coordinatePowers[i] = 0;

    }

    int current_dimension = coordIndex;

    // differentiate each monomial that contains the coordinate
    for(int monom_idx = 0; monom_idx < numMonomials; monom_idx++) {

        if(coordinatePowers[current_dimension] > 0) {

            // Lowering the power only for the index lookup, then restoring it, keeps the
            // enumeration state intact.
            coordinatePowers[current_dimension]--;

            int monomialIndex = getMonomialIndex(coordinatePowers);

            coordinatePowers[current_dimension]++;

            derivativeCoeffs[monomialIndex] = coordinatePowers[current_dimension] * coeffs[monom_idx];

        }

        coordinatePowers = generateNextMonomial(coordinatePowers);

    }

    return new ImplicitPolynomial(derivativeCoeffs, dimension, order - 1);

}    
        
    /** computeGradientMatrices generates a set of matrices for computing the first partial derivative
    for each coordinate of the implicit polynomial.
     */
public Matrix[] computeGradientMatrices(Matrix pDataMatrix) {

    boolean optVerbose = false;

    int numMonomials = polyDim(dimension, order);

    int numPts = pDataMatrix.getRows();

    Matrix[] gradientMatrices = new Matrix[dimension];

    int[] coordinatePowers = new int[dimension];

    for(int current_dimension = 0; current_dimension < dimension; current_dimension++) {

        // allocate the associated gradient matrix
        gradientMatrices[current_dimension] = new Matrix(numPts, numMonomials);

        for(int num = 0; num < numPts; num++) {

            Matrix x = pDataMatrix.getRow(num);
            Matrix powers = computePowerMatrix(x.transpose());

            for(int i = 0; i < coordinatePowers.length; i++) {

                coordinatePowers[i] = 0;

            }

            // now generate the gradient matrix
            for(int monom_idx = 0; monom_idx < numMonomials; monom_idx++) {

                if(coordinatePowers[current_dimension] > 0) {

                    gradientMatrices[current_dimension].data[num][monom_idx] = 1;

                    // for each dimension, if it's not the partial variable, raise to power, otherwise
                    // generate coefficient from power and stored value at power with coordinate -1
                    for(int k = 0; k < dimension; k++) {

                        if(k != current_dimension) {

                            gradientMatrices[current_dimension].data[num][monom_idx] *= powers.data[k][coordinatePowers[k]];

                        } else {

                            // Power times the value at one power lower gives the derivative of x^p
                            // without any call to pow.
                            gradientMatrices[current_dimension].data[num][monom_idx] *= coordinatePowers[k] * powers.data[k][coordinatePowers[k] - 1];

                        }

                    }

                } else {

                    gradientMatrices[current_dimension].data[num][monom_idx] = 0.0;

                }

                coordinatePowers = generateNextMonomial(coordinatePowers);

            }

        }

    }

    return gradientMatrices;

}    

/**
 * xVec is a row with one coordinate per column. The result is a dimension x 1 column of partial
 * derivatives of f.
 */
public Matrix computeIPGradient(Matrix xVec) {

    boolean optVerbose = false;

    int numMonomials = polyDim(dimension, order);

    Matrix x = xVec.transpose();

    // column vector of the implicit polynomial's coefficients
    Matrix coeffVec = new Matrix(coeffs.length, 1);

    for(int i = 0; i < coeffs.length; i++) {

        coeffVec.data[i][0] = coeffs[i];

    }

    Matrix grad_IP = new Matrix(dimension, dimension);
    Matrix grad_monomials = new Matrix(dimension, numMonomials);
    int[] coordinatePowers = new int[dimension];

    for(int current_dimension = 0; current_dimension < dimension; current_dimension++) {

        Matrix powers = computePowerMatrix(x.transpose());

        for(int i = 0; i < coordinatePowers.length; i++) {

            coordinatePowers[i] = 0;

        }

        // now generate the gradient matrix
        for(int monom_idx = 0; monom_idx < numMonomials; monom_idx++) {

            if(coordinatePowers[current_dimension] > 0) {

                grad_monomials.data[current_dimension][monom_idx] = 1;

                // for each dimension, if it's not the partial variable, raise to power, otherwise
                // generate coefficient from power and stored value at power with coordinate -1
                for(int k = 0; k < dimension; k++) {

                    if(k != current_dimension) {

                        grad_monomials.data[current_dimension][monom_idx] *= powers.data[k][coordinatePowers[k]];

                    } else {

                        grad_monomials.data[current_dimension][monom_idx] *= coordinatePowers[k] * powers.data[k][coordinatePowers[k] - 1];

                    }

                }

            } else {

                grad_monomials.data[current_dimension][monom_idx] = 0.0;

            }

            coordinatePowers = generateNextMonomial(coordinatePowers);

        }

    }

    grad_IP = Matrix.multiply(grad_monomials, coeffVec);

    return grad_IP;

}    

/**
 * Puts the gradient components on the diagonal of an identity-sized matrix, leaving all
 * off-diagonal entries at zero.
 */
public Matrix computeJacobian(Matrix xVec) {

    Matrix gradIP = computeIPGradient(xVec);
    
    Matrix J_IP = Matrix.Identity(dimension);
    
    for(int i = 0; i < dimension; i++) {

        J_IP.data[i][i] = gradIP.data[i][0];

    }

    return J_IP;

}    

// This function applies the stored affine transform to the normalized coefficients,
//	and then stores the coefficient in the ImplicitPolynomial object.  From then on
//	the coefficients of the IP are adjusted in the original figure's coordinate system.
public void updateCoefficients() {

    boolean optVerbose = false;

    // go through each new coefficient and reset the coefficient vector
    ImplicitPolynomial transformedIP = affineTransformNormalizedCoefficients();

    setCoefficients(transformedIP.getCoefficients());

}    

public ImplicitPolynomial copy() {

    return new ImplicitPolynomial(this);

}    

public double[] getCoefficients() {

    return coeffs;

}    

/** Replace the coefficients in this ImplicitPolynomial with the new ones supplied.
    You should ensure that the coeffs.length matches the number of monomials for the
    dimension and degree of this ImplicitPolynomial.
     */
public void setCoefficients(double[] coeffs) {
    this.coeffs = coeffs;
}    

public void setResidual(double residual) {
    this.residual = residual; 
} 

public void setMaxResidual(double maxresidual) {
    this.maxresidual = maxresidual; 
} 

public double[] getNormalizedCoefficients() {
    return normalizedCoeffs;
}    

/** set the normalized coefficients to the ones given, along with their affineTransform.
    This also recomputes the non-normalized coefficients for comparison to the figure
    points given the affine transform (so it destroys any changes made in the non-normalized
    coordinates).
     */
public void setNormalizedCoefficients(double[] coeffs, Matrix affTrans) {

    this.normalizedCoeffs = coeffs;
    double[] normalizedCoeffs = new double[coeffs.length];
    
    for(int i = 0; i < coeffs.length; i++) {

        normalizedCoeffs[i] = coeffs[i];

    }

    this.affineTransform = affTrans;
    updateCoefficients();
}    

/**
 * Stores a copy, so later changes to the caller's matrix do not affect this polynomial. It also
 * recomputes coeffs, so normalizedCoeffs must already exist.
 */
public void setAffineTransform(Matrix transform) {
    this.affineTransform = new Matrix(transform);
    updateCoefficients();
}

public Matrix getAffineTransform() {

    // Returns a copy, so callers cannot change the stored transform through it.
    if(affineTransform != null) {

        return new Matrix(affineTransform);

    } else {

        return null;

    }

}    

/**
 * Same as the two-argument form with nulls, so neither the centre nor the axes are written out.
 */
public ImplicitPolynomial quadricToStandardPosition() {
    return quadricToStandardPosition(null,null);
}    

public ImplicitPolynomial quadricToStandardPosition(Matrix position, Matrix orientation[]) {
    return highestOrderTermsToStandardPosition(position,orientation);
}    

/**
 * Rotates and translates the polynomial so that its top-degree part is diagonal and the linear
 * terms are absorbed. This assumes the top-degree part is a quadratic form, i.e. order 2. If
 * position is given it receives the centre (dimension+1 rows, homogeneous). If orientation is
 * given, each entry receives one transformed axis.
 */
public ImplicitPolynomial highestOrderTermsToStandardPosition(Matrix position, Matrix orientation[]) {

    // get the coefficients and find the monomial positions for the quadric parts of the polynomial
    int[] monom_pows = new int[dimension];

    Matrix Q = new Matrix(dimension, dimension);

    for(int i = 0; i < dimension; i++) {

        monom_pows[i] = 0;

    }

    // With the powers set to (0,...,0,order-1), the next monomial in the ordering is the first one
    // of full degree. For dimension 2 and order 2, (0,1) steps to (2,0), which is index 3.
    monom_pows[dimension - 1] = order - 1;
    int coefficientIndex = 0;

     for(int r = 0; r < dimension; r++) {

        for(int c = r; c < dimension; c++) {

            // Stepping through the monomials fills the upper triangle row by row: x1^2, x1*x2,
            // x2^2 for dimension 2.
            monom_pows = generateNextMonomial(monom_pows);
            coefficientIndex = getMonomialIndex(monom_pows, dimension);
            Q.data[r][c] = coeffs[coefficientIndex];
            if(r != c) {
                // A cross term c*x1*x2 appears twice in x^T Q x, so each symmetric entry takes
                // half of it.
                Q.data[r][c] *= 0.5;
                Q.data[c][r] = Q.data[r][c];
            }

        }

    }

    Matrix[] eigvals_eigvecs = Q.getSymmetricEigenValuesandVectors();

    // build an affine transform whose rotation part is the eigenvector matrix
    Matrix affineXform = new Matrix(dimension + 1, dimension + 1);

    for(int rr = 0; rr < dimension; rr++) {

        for(int cc = 0; cc < dimension; cc++) {

            // The second result of the eigen solver is used as the rotation block. With no
            // translation yet, this only rotates the coordinates.
            affineXform.data[rr][cc] = eigvals_eigvecs[1].data[rr][cc];

        }

    }

    affineXform.data[dimension][dimension] = 1.0;

    // create a first transformed version of the polynomial in order to obtain
    // the position and orientation
    ImplicitPolynomial rotatedipFunc = this.affineTransform(affineXform);
    // After the rotation the quadratic part has no cross terms, so each axis can be completed to a
    // square on its own.
    double[] rot_coeffs = rotatedipFunc.getCoefficients();

    // compute the center point: for each coordinate, the numerator is the coefficient
    // of the linear term and the denominator that of the squared term
    Matrix ctr_pt = new Matrix(dimension + 1, 1);

    for(int dim = 0; dim < dimension; dim++) {

        monom_pows[dim] = 0;

    }

    for(int dim = 0; dim < dimension; dim++) {

        monom_pows[dim] = 1;
        coefficientIndex = getMonomialIndex(monom_pows, dimension);
        double numerator = rot_coeffs[coefficientIndex];

        monom_pows[dim] = 2;
        coefficientIndex = getMonomialIndex(monom_pows, dimension);
        double denominator = rot_coeffs[coefficientIndex];

        monom_pows[dim] = 0;
        // Completing the square turns a*x^2 + b*x into a*(x + b/(2a))^2 - const, so the centre is
        // at -b/(2a). For 2x^2 + 8x the centre is -2. A zero squared coefficient gives an infinite
        // or NaN coordinate.
        ctr_pt.data[dim][0] = -numerator / (2.0 * denominator);

    }

    ctr_pt.data[dimension][0] = 1.0;

    // rotate the center point to get the position of the quadric in the original space.
    Matrix alg_translation = Matrix.multiply(affineXform, ctr_pt);

    // Change the eigenvector matrix to include the algebraic translation.
    for(int dim = 0; dim < dimension; dim++) {

        affineXform.data[dim][dimension] = alg_translation.data[dim][0];

    }

    affineXform.data[dimension][dimension] = 1.0;

    // create a final transformed version of the polynomial
    rotatedipFunc = this.affineTransform(affineXform);

    if(position != null) {

        for(int j = 0; j < dimension + 1; j++) {

            position.data[j][0] = alg_translation.data[j][0];

        }

    }

    if(orientation != null) {

        Matrix axisvec = new Matrix(dimension + 1, 1);
        // A homogeneous 0 makes each axis a direction, so the translation column of the transform
        // does not affect it.
        axisvec.data[dimension][0] = 0.0;

        for(int j = 0; j < dimension; j++) {

            // Only as many axes are written as the caller supplied matrices for. Each matrix must
            // have dimension+1 rows.
            if(j < orientation.length) {

                axisvec.data[j][0] = 1.0;
                Matrix new_axisvec = Matrix.multiply(affineXform, axisvec);
                axisvec.data[j][0] = 0.0;

                for(int k = 0; k < dimension + 1; k++) {

                    orientation[j].data[k][0] = new_axisvec.data[k][0];

                }

            }

        }

    }

    return rotatedipFunc;

}    

public double getCoefficient(int index) {

    return coeffs[index];

}    

public int getDimension() {

    return dimension;

}    

public int getDegree() {

    return order;

}    

public double getResidual() {
	return residual;
}

public double getMaxResidual() {
	return maxresidual;
}

// test harness for this class
public static void main(String args[]) {

    MatrixStream matlabMatrices = new MatrixStream();
        
    try {

        BufferedInputStream inStream = new BufferedInputStream(new FileInputStream("/home/example/points.m"));
        matlabMatrices.matlabCompatibleRead(inStream);

    } catch(Exception e) {
        e.printStackTrace();
    }

    Matrix positions = null;

    String[] varNames = matlabMatrices.getAllIdentifiers();
    Object varValues[] = matlabMatrices.getAllDataObjects();

    for(int i = 0; i < varNames.length; i++) {

        System.out.println(varNames[i] + "= [ " + varValues[i] + "];");

        // take the points matrix from the loaded variables
        if(varValues[i] instanceof Matrix) {

            Matrix tmpMatrix = (Matrix) varValues[i];

            if(varNames[i].startsWith("pts")) {
                positions = tmpMatrix;
            }

        }

    }

    System.out.println("positions = [" + positions + "];");

    ImplicitPolynomial ipA = (new ImplicitPolynomialFit()).fitHyperbola(positions);
    double[] coeffsA = ipA.getCoefficients();
    System.out.println("match result" + ipA.toString());

    Matrix ctr_pt = new Matrix(3, 1);
    Matrix[] axis_vecs = new Matrix[2];

    for(int mm = 0; mm < 2; mm++) {
        axis_vecs[mm] = new Matrix(3, 1);
    }

    ImplicitPolynomial ipB = ipA.quadricToStandardPosition(ctr_pt, axis_vecs);
    double[] coeffsB = ipB.getCoefficients();
    // By the index table, [3] is x1^2, [4] is x1*x2, [5] is x2^2 and [0] is the constant.
    double asymptote_slope = coeffsB[5] / coeffsB[3];
    double energy = coeffsA[0] * coeffsA[3] * coeffsA[5];

    double b, a;
		
    // The two squared terms of a hyperbola have opposite signs, so negating one of them makes both
    // square-root arguments non-negative.
    if(coeffsB[3] >= 0.0) {

        b = Math.sqrt(coeffsB[3]);
        a = Math.sqrt(-coeffsB[5]);

    } else {

        b = Math.sqrt(-coeffsB[3]);
        a = Math.sqrt(coeffsB[5]);

    }

    Matrix Q = new Matrix(2, 2);
    Q.data[0][0] = coeffsA[3];
    Q.data[1][0] = coeffsA[4] / 2;
    Q.data[0][1] = coeffsA[4] / 2;
    Q.data[1][1] = coeffsA[5];

    Matrix[] eigValueAndVec = Q.getSymmetricEigenValuesandVectors();
    Matrix rotation = eigValueAndVec[1];

    Matrix direction1 = new Matrix(2, 1);
    direction1.data[0][0] = a;
    direction1.data[1][0] = b;

    Matrix direction2 = new Matrix(2, 1);
    direction2.data[0][0] = -a;
    direction2.data[1][0] = b;

    direction1 = Matrix.multiply(rotation, direction1);
    direction2 = Matrix.multiply(rotation, direction2);

    Vector2d vecMax = new Vector2d(direction1.data[0][0], direction1.data[1][0]);
    Vector2d vecMin = new Vector2d(direction2.data[0][0], direction2.data[1][0]);

    vecMax.normalize();
    vecMin.normalize();

    System.out.println("transform result" + ipB.toString());
    System.out.println("asyptote_slope = " + asymptote_slope);
    System.out.println("ctr_pt = [" + ctr_pt + "]");
    System.out.println("axis_vecs = [" + axis_vecs[0] + "]");
    System.out.println("axis_vecs = [" + axis_vecs[1] + "]");

}    

}
