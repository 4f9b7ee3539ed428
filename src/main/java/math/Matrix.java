package math;

import java.io.Serializable;
import java.util.Random;
import java.util.Vector;

public class Matrix implements Serializable {
    
    private static final long serialVersionUID = -9048742430046789535L;
    
    /**
     * Matrix elements, stored as data[row][column].
     */
    public double data[][] = new double[0][0];

    /**
     * Number of rows and columns of the matrix.
     */
    public int rows, columns;
    
    static final double SMALL= 1e-20 ;

    /**
     * Default Constructor.
     *
     * Constructs an empty object of class Matrix.
     */
    public Matrix() {
        rows = 0;
        columns = 0;
    }

    /**
     * Constructor.
     *
     * @param m Number of rows.
     * @param n Number of columns.
     */
    public Matrix(int m, int n) {
        data = new double[m][n];
        rows = m;
        columns = n;
    }

    /**
     * Constructor.
     *
     * Create a copy of a Matrix.
     * The data array is reallocated,
     *             and the data values are explicitly copied.
     * @param matrix Reference to an object of class Matrix
     */
    public Matrix(Matrix matrix) {
        rows = matrix.getRows();
        columns = matrix.getColumns();
        data = new double[rows][columns];



        for (int i = 0; i < rows; i++)
            for (int j = 0; j < columns; j++)
                data[i][j] = matrix.data[i][j];
    }

    /**
     * Constructor.
     *
     * Create a Matrix from a two dimensional array.
     * The data array is reallocated,
     *             and the data values are explicitly copied.
     * @param indata the values of the matrix, indexed [row][column]
     */
    public Matrix(double indata[][]) {
        rows = indata.length;
        // The column count comes from the first row; the array must be non-empty and rectangular.
        columns = indata[0].length;
        data = new double[rows][columns];



        for (int i = 0; i < rows; i++)
            for (int j = 0; j < columns; j++)
                data[i][j] = indata[i][j];
    }

    /**
     * Constructor.
     *
     * Create a dense copy of a SparseMatrix.
     *
     * @param matrix Reference to an object of class SparseMatrix
     */
    public Matrix(SparseMatrix matrix) {
        rows = matrix.getRows();
        columns = matrix.getColumns();
        data = new double[rows][columns];



        //fill diagonal
        for (int i = 0; i < rows; i++)
            data[i][i] = matrix.data[i];
        //fill the off-diagonal elements of each row
        for (int i = 0; i < rows; i++)
            for (int k = matrix.idata[i]; k < matrix.idata[i + 1]; k++)
                data[i][matrix.idata[k]] = matrix.data[k];
    }

    /**
     * Compare two matrices.
     *
     */
    public static boolean compare(Matrix M1, Matrix M2, double tolerance) {
        if (M1.rows != M2.rows || M1.columns != M2.columns) {
            System.out.println("Cannot compare two matrices of different dimensions.");
            return (false);
        } else {
            // Width and height are passed as absolute end indices, which works here because the
            // start is 0,0.
            return (compareSubBlock(0, 0, M1.columns, M1.rows, M1, M2, tolerance));
        }
    }

    /**
     * Compare two matrices - do the test over a subsection of the matrices.
     *
     * @param sr Starting row position of comparison
     * @param sc Starting column position of comparison
     * @param width Width of the area to compare
     * @param height Height of the area to compare
     * @param M1 Matrix 1 - first matrix to compare
     * @param M2 Matrix 2 - second matrix to compare
     * @param tolerance tolerance of comparison
     */
    public static boolean compareSubBlock(int sr, int sc, int width, int height, Matrix M1, Matrix M2,
            double tolerance) {
        for (int i = sr; i < height; i++) {
            for (int j = sc; j < width; j++) {
                // Strict comparison: elements exactly tolerance apart count as different, and a
                // tolerance of 0 fails every element.
                if ((M2.data[i][j] - tolerance < M1.data[i][j]) && (M1.data[i][j] < M2.data[i][j] + tolerance)) {

                } else {

                    return (false);
                }
            }
        }
        return (true);
    }

    /**
     * Return a row from a Matrix.
     *
     * Returns a copy of a row in a matrix, or null if the index is out of range.
     *
     * @param rowindex row number to be addressed
     */
    public Matrix getRow(int rowindex) {
        Matrix rowvec = null; //row vector

        // Only the upper bound is checked; a negative index throws ArrayIndexOutOfBoundsException.
        if (rowindex < rows) {
            rowvec = new Matrix(1, columns);
            for (int i = 0; i < columns; i++) {
                rowvec.data[0][i] = data[rowindex][i];
            }
        }
        return (rowvec);
    }

    /**
     * Set a row in a Matrix.
     *
     * Sets a row in a matrix.
     * This currently does not resize a matrix.
     *
     * @param rowvec vector to use for setting the values of the row.
     * @param rowindex row number to be addressed
     */
    public void setRow(Matrix rowvec, int rowindex) {
        // On a mismatch only a message is printed and the matrix is unchanged.
        if (rowindex < rows && rowvec.rows == 1) {
            for (int i = 0; i < columns; i++) {
                data[rowindex][i] = rowvec.data[0][i];
            }
        } else {
            System.out.println("This is not a row Matrix or out of index");
        }
    }

    /**
     * Return a column from a Matrix.
     *
     * Returns a copy of a column in a matrix, or null if the index is out of range.
     *
     * @param colindex column number to be addressed
     */
    public Matrix getColumn(int colindex) {
        Matrix colvec = null; //column vector

        if (colindex < columns) {
            colvec = new Matrix(rows, 1);
            for (int i = 0; i < rows; i++) {
                colvec.data[i][0] = data[i][colindex];
            }
        }
        return (colvec);
    }

    /**
     * Set a column in a Matrix.
     *
     * Sets a column in a matrix.
     * This currently does not resize a matrix.
     *
     * @param colvec vector to use for setting the values of the col.
     * @param colindex col number to be addressed
     */
    public void setCol(Matrix colvec, int colindex) {
        // On a mismatch only a message is printed and the matrix is unchanged.
        if (colindex < columns && colvec.columns == 1) {
            for (int i = 0; i < rows; i++) {
                data[i][colindex] = colvec.data[i][0];
            }
        } else {
            System.out.println("This is not a col Matrix or out of index");
        }
    }

    /**
     * Find the position of the minimum element.
     *
     * @return the row and column indices of the minimum element
     */
    public int[] min() {
        final int element_size = 2;
        int rowcol_indices[] = new int[element_size];

        // Starts at the largest double so any finite element replaces it; an empty or all-NaN
        // matrix returns {0,0}.
        double minval = Double.MAX_VALUE;

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                if (data[i][j] < minval) {
                    minval = data[i][j];
                    rowcol_indices[0] = i;
                    rowcol_indices[1] = j;
                }
            }
        }
        return (rowcol_indices);
    }

    /**
     * Find the mean row vector of the matrix
     *
     * @return an instance of a Matrix containing the mean vector
     */
    public Matrix computeMeanRow() {
        Matrix rowvec = null; //row vector

        rowvec = new Matrix(1, columns);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                rowvec.data[0][j] += this.data[i][j];
            }
        }

        // Scale factor is a float, so the mean carries float precision in the reciprocal; zero
        // rows gives Infinity here.
        float k = 1.0F / rows;
        rowvec = rescale(rowvec, k);

        return (rowvec);
    }

    //--------------------dimension reduction using pca----------------
    public Matrix dimensionReduction() { //return the bases of subEigen space


        Matrix meanrow = this.computeMeanRow();

        // This matrix is centred in place, so after the call it holds the mean-subtracted data.
        for (int row = 0; row < this.rows; row++) { // X - E(X)
            for (int col = 0; col < this.columns; col++) {
                this.data[row][col] -= meanrow.data[0][col];
            }
        }


        Matrix cov = new Matrix(this.columns, this.columns);
        // Covariance up to a factor: X' X with X centred, columns x columns; the preceding
        // allocation is replaced here.
        cov = multiply_M1tM2(this, this);


        // Returns U, W and V with singular values sorted in decreasing order; for the symmetric
        // covariance matrix the columns of V are its eigenvectors.
        Matrix uwv[] = cov.MAXsvd(true); //only W and V are used

        double eigenVals = uwv[1].trace();

        // Average eigenvalue; for example eigenvalues 6, 3, 1, 2 average 3, so only the 6 exceeds
        // it and one basis vector is kept.
        double meanEigenVal = eigenVals / uwv[1].getRows();
        int subEigen = 0;
        for (int row = 0; row < uwv[1].rows; row++) { //sub space dimension
            if (uwv[1].data[row][row] > meanEigenVal) {
                subEigen++;
            }
        }

        Matrix subSpace = new Matrix(uwv[2].rows, subEigen);
        int subrow = 0;

        for (int col = 0; col < uwv[2].columns; col++) { //bases of subEigenspace

            // Uses the same strict > test as the count above, so the number of columns written
            // matches subEigen.
            if (uwv[1].data[col][col] > meanEigenVal) {
                subSpace.setCol(uwv[2].getColumn(col), subrow);
                subrow++;
            }
        }
        return subSpace;
    }
    //--------------dimension reduction using pca, keeping a fixed fraction of the dimensions------------

    public Matrix dimensionReduction(double rate) { //return the bases of subEigen space

        // Truncates toward zero: rate 0.25 with 10 columns keeps 2 components, and rate times
        // columns below 1 keeps none.
        int subEigen = (int) (rate * this.columns);

        Matrix meanrow = this.computeMeanRow();

        for (int row = 0; row < this.rows; row++) { // X - E(X)
            for (int col = 0; col < this.columns; col++) {
                this.data[row][col] -= meanrow.data[0][col];
            }
        }


        Matrix cov = new Matrix(this.columns, this.columns);
        cov = multiply_M1tM2(this, this);


        Matrix uwv[] = cov.MAXsvd(true); //only V is used

        Matrix subSpace = new Matrix(uwv[2].rows, subEigen);

        int subrow = 0;
        // Keeps the first subEigen columns of V, which are the directions with the largest
        // singular values because MAXsvd was called with sorting on.
        for (int col = 0; col < subEigen; col++) { //bases of subEigenspace
            subSpace.setCol(uwv[2].getColumn(col), subrow);
            subrow++;

        }
        return subSpace;
    }

    /**
     * Find the mean column vector of the matrix
     */
    public Matrix computeMeanColumn() {
        Matrix colvec = null; //column vector

        colvec = new Matrix(rows, 1);
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                colvec.data[j][0] += this.data[j][i];
            }
        }

        // Float reciprocal as in computeMeanRow; zero columns gives Infinity.
        float k = 1.0F / columns;
        colvec = rescale(colvec, k);

        return (colvec);
    }

    /**
     * Find the position of the maximum element.
     *
     * @return the row and column indices of the maximum element
     */
    public int[] max() {
        final int element_size = 2;
        int rowcol_indices[] = new int[element_size];

        // -MAX_VALUE is the most negative finite double, not Double.MIN_VALUE, which is the
        // smallest positive one.
        double maxval = -Double.MAX_VALUE;

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                if (data[i][j] > maxval) {
                    maxval = data[i][j];
                    rowcol_indices[0] = i;
                    rowcol_indices[1] = j;
                }
            }
        }
        return (rowcol_indices);
    }

    /**
     * Rescale a matrix.
     *
     * Returns a matrix which is the rescaled input
     *
     * @param m original matrix
     * @param k uniform scale for the matrix
     */
    public static Matrix rescale(Matrix m, float k) {
        Matrix rescaleMatrix = new Matrix(m.getRows(), m.getColumns());
        for (int i = 0; i < rescaleMatrix.getRows(); i++) {
            for (int j = 0; j < rescaleMatrix.getColumns(); j++) {
                rescaleMatrix.data[i][j] = (m.data[i][j] * k);
            }
        }

        return (rescaleMatrix);
    }

    /**
     * Returns the lower triangular portion of this matrix
     *
     * @param m original matrix
     */
    public static Matrix tril(Matrix m) {
        Matrix tril = new Matrix(m.getRows(), m.getColumns());
        for (int r = 0; r < tril.getRows(); r++) {
            for (int c = 0; c <= r; c++) {
                tril.data[r][c] = m.data[r][c];
            }
        }
        return (tril);
    }

    /**
     * Returns the upper triangular portion of this matrix
     *
     * @param m original matrix
     */
    public static Matrix triu(Matrix m) {
        Matrix triu = new Matrix(m.getRows(), m.getColumns());
        for (int r = 0; r < triu.getRows(); r++) {
            for (int c = r; c < triu.getColumns(); c++) {
                triu.data[r][c] = m.data[r][c];
            }
        }
        return (triu);
    }

    /**
     * Gauss Seidel solver stub for Ax=b; the iteration is not implemented and a zero vector is returned.
     *
     * @param A Matrix A - left hand side of equation
     * @param b Matrix b - right hand side of equation
     */
    public static Matrix gaussSeidelSolve(Matrix A, Matrix b) {

        Matrix S = tril(A);
        Matrix.sub(S, A);

        Matrix x = new Matrix(b.getRows(), 1, 0);

        for (int iter = 0; iter < 10; iter++) {
        }

        return (x);
    }

    /**
     * Find the position of the minimum element inside a block of the matrix.
     *
     * @param ul_row starting row
     * @param ul_col starting column
     * @param lr_row ending row
     * @param lr_col ending col
     */
    public int[] min(int ul_row, int ul_col, int lr_row, int lr_col) {
        final int element_size = 2;
        int rowcol_indices[] = new int[element_size];

        double minval = Double.MAX_VALUE;

        // Bounds are half-open: rows ul_row..lr_row-1 and columns ul_col..lr_col-1.
        for (int i = ul_row; i < lr_row; i++) {
            for (int j = ul_col; j < lr_col; j++) {
                if (data[i][j] < minval) {
                    minval = data[i][j];
                    rowcol_indices[0] = i;
                    rowcol_indices[1] = j;
                }
            }
        }
        return (rowcol_indices);
    }

    /**
     * Constructor.
     *
     * Constructs an object of class Matrix.
     *
     * @param m Number of rows.
     * @param n Number of columns.
     * @param initval value to initialize all elements of the matrix.
     */
    public Matrix(int m, int n, double initval) {
        data = new double[m][n];
        rows = m;
        columns = n;

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                data[i][j] = initval;
            }
        }
    }

    /**
     * Return the trace of the matrix (if it exists).
     *
     * @return trace of matrix
     */
    public double trace() {
        // NaN marks a non-square matrix; an empty square matrix gives 0.
        double trace = Double.NaN;

        if (rows == columns) {
            trace = 0.0;

            for (int i = 0; i < rows && i < columns; i++) {
                trace += data[i][i];
            }
        } else {
            System.out.println("Error: Trace of a non-square matrix is not defined.");
        }
        return (trace);
    }

    /**
     * Return matrix diag.
     *
     * @return diagonal elements of the matrix, null if not square.
     */
    public double[] diag() {
        double[] trace = null;

        if (rows == columns) {
            trace = new double[rows];

            for (int i = 0; i < rows && i < columns; i++) {
                trace[i] = data[i][i];
            }
        } else {
            System.out.println("Error: Trace of a non-square matrix is not defined.");
        }
        return (trace);
    }

    /**
     * Create an identity matrix.
     *
     * @param M Number of rows and columns.
     */
    public static Matrix Identity(int M) {
        return (eye(M));
    }

    /**
     * Create an identity matrix.
     *
     * @param M Number of rows and columns.
     */
    public static Matrix eye(int M) {
        Matrix eye = new Matrix(M, M);
        eye.setDiagonal(1.0);
        return (eye);
    }

    /**
     * Create a matrix filled with ones.
     *
     * @param M Number of rows.
     * @param N Number of columns.
     */
    public static Matrix ones(int M, int N) {
        Matrix ones = new Matrix(M, N);
        for (int i = 0; i < ones.getRows(); i++) {
            for (int j = 0; j < ones.getColumns(); j++) {
                ones.data[i][j] = 1;
            }
        }
        return (ones);
    }

    /**
     * Create a matrix filled with zeros.
     *
     * @param M Number of rows.
     * @param N Number of columns.
     */
    public static Matrix zeros(int M, int N) {
        Matrix zeros = new Matrix(M, N);
        for (int i = 0; i < zeros.getRows(); i++) {
            for (int j = 0; j < zeros.getColumns(); j++) {
                zeros.data[i][j] = 0;
            }
        }
        return (zeros);
    }

    /**
     * Set the diagonal of a matrix.
     *
     * @param diagval value to set the diagonal of a matrix
     */
    public void setDiagonal(double diagval) {
        for (int i = 0; i < rows && i < columns; i++) {
            data[i][i] = diagval;
        }
    }

    /**
     * Set the diagonal of a matrix to be a vector.
     *
     * @param diagvals vector value to set the diagonal of a matrix
     */
    public void setDiagonal(double[] diagvals) {
        // Continues after the message; only min(rows, columns) entries are written, so a longer
        // array is truncated and a shorter one throws.
        if (diagvals.length != getRows()) {
            System.out.println("Matrix:setDiagonal() Error dimensions don't match!");
        }
        for (int i = 0; i < rows && i < columns; i++) {
            data[i][i] = diagvals[i];
        }
    }

    /**
     * Set the diagonal of a matrix to be a column vector.
     *
     * @param diagvals column vector to set the diagonal of a matrix
     */
    public void setDiagonal(Matrix diagvals) {
        // Continues after the message; diagvals must have at least min(rows, columns) rows.
        if (diagvals.getRows() != getRows()) {
            System.out.println("setDiagonal() Error dimensions don't match!");
        }
        for (int i = 0; i < rows && i < columns; i++) {
            data[i][i] = diagvals.data[i][0];
        }
    }

    /**
     * Clear all the values of the matrix.
     */
    public void clear() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                data[i][j] = 0.0;
            }
        }
    }

    /**
     * Copy this Matrix.
     *
     * Returns a new matrix holding the same values.
     */
    public Matrix copy() {
        Matrix newcp = new Matrix(getRows(), getColumns());

        for (int i = 0; i < getRows(); i++) {
            for (int j = 0; j < getColumns(); j++) {
                newcp.data[i][j] = data[i][j];
            }
        }
        return (newcp);
    }

    /**
     * Get a sub block of the matrix.
     * Controlled copy of data from current matrix, upper left corner
     * at position (tx, ty) to lower right corner at position
     * (tx + blockwidth,ty + blockheight).
     *
     * @param tx leftmost column index of subblock to return - upper left x
     * @param ty topmost row index of subblock to return - upper left y
     * @param blockwidth width of subblock to return
     * @param blockheight height of subblock to return
     *
     * @return Reference to a subblock, copied from current matrix.
     */
    public Matrix getSubBlock(int tx, int ty, int blockwidth, int blockheight) {
        // tx equal to the column count is allowed and yields a matrix with zero columns; negative
        // or larger offsets return null.
        if ((tx >= 0) && (tx <= getColumns()) && (ty >= 0) && (ty <= getRows())) {
            int tx_max;
            // The block is clipped to the matrix edge, so a block that runs past the edge comes
            // back smaller than requested.
            if ((tx + blockwidth) > getColumns()) {
                tx_max = getColumns();
            } else {
                tx_max = tx + blockwidth;
            }

            int ty_max;
            if ((ty + blockheight) > getRows()) {
                ty_max = getRows();
            } else {
                ty_max = ty + blockheight;
            }

            Matrix newMatrix = new Matrix((ty_max - ty), (tx_max - tx));
            for (int i = ty; i < ty_max; i++) {
                for (int j = tx; j < tx_max; j++) {
                    newMatrix.data[i - ty][j - tx] = data[i][j];
                }
            }
            return (newMatrix);
        }
        return (null);
    }

    /**
     * Copy the src matrix into the dest matrix.
     *
     */
    public static void equate(Matrix dest, Matrix src) {
        // Reallocates dest, so dest no longer shares its array with anyone else; src may be any
        // size.
        dest.data = new double[src.rows][src.columns];
        dest.rows = src.rows;
        dest.columns = src.columns;
        for (int i = 0; i < dest.rows; i++) {
            for (int j = 0; j < dest.columns; j++) {
                dest.data[i][j] = src.data[i][j];
            }
        }
    }

    /**
     * Matlab-like getRows - return the number of rows in this matrix
     *
     * @return the integer number of rows in this matrix
     */
    public int getRows() {
        return (rows);
    }

    /**
     * Matlab-like getColumns - return the number of columns in this matrix
     *
     * @return the integer number of columns in this matrix
     */
    public int getColumns() {
        return (columns);
    }

    /**
     * Return all the eigenvectors and eigenvalues of an unsymmetric matrix.
     *
     * Do the eigenvectors and eigenvalues of an nxn unsymmetric matrix
     *
     * @param eigVals - Complex[] the eigenvalues - has two components (real and imaginary)
     * @param eigVecs - Matrix - the square matrix of eigenvectors
     */
    public void unsymmetricEigenValuesAndVectors(Complex eigVals[], Matrix eigVecs) {
        boolean done = false;
        if (rows != columns) {
            return;
        }
        // Works on a copy so this matrix keeps its values; eigVecs must be n x n and already zero
        // off the diagonal.
        Matrix a = this.copy();

        // Order matters: balance, reduce to Hessenberg form, build the transform, iterate, undo
        // balancing, then sort.
        double[] scale = balance(a);
        int[] permutations = elmhes(a);
        for (int i = 0; i < rows; i++) {
            eigVecs.data[i][i] = 1.0;
        }
        eltran(eigVecs, a, permutations);
        hqr2(a, eigVals, eigVecs);
        balanceback(eigVecs, scale);

        sortvecs(eigVals, eigVecs);
        eigVecs = this.normalizeVectors(eigVecs);
    }

    /**
     * Return all the normalizeVectors.
     *
     * Make sure each of the vectors are normalized to unity
     *
     * @param vectors - the vectors to be normalized
     *
     * @return the vectors normalized to  unity
     */
    public Matrix normalizeVectors(Matrix vectors) {
        int rows = vectors.rows;
        int cols = vectors.columns;
        Matrix normalize = new Matrix(rows, cols);

        for (int col = 0; col < cols; col++) {
            double normSquar = 0.0;
            for (int row = 0; row < rows; row++) {
                normSquar += vectors.data[row][col] * vectors.data[row][col];
            }
            normSquar = Math.sqrt(normSquar);
            for (int row = 0; row < rows; row++) {
                normalize.data[row][col] = vectors.data[row][col] / normSquar;
            }
        }
        return normalize;
    }

    /**
     * Balance the matrix a preparatory to calculating its hessenberg form.
     *
     * Balance the matrix A in order to facilitate calculating the eigenvalues and vectors of an upper Hessenberg matrix.
     * Rows and columns are scaled by powers of two to keep the columns and rows as near as possible to equal norms.
     *
     * @param a - the matrix to balance, modified in place
     *
     * @return the scale factors applied to each row
     */
    public double[] balance(Matrix a) {
        boolean done = false;
        int n = rows;
        double[] scale = new double[n];
        for (int i = 0; i < n; i++) {
            scale[i] = 1.0;
        }
        // Scaling by powers of the radix changes only exponents, so balancing introduces no
        // rounding error.
        final double RADIX = 2.0;
        final double sqrdx = RADIX * RADIX;
        while (!done) {
            done = true;
            for (int i = 0; i < n; i++) {
                double r = 0.0;
                double c = 0.0;
                for (int j = 0; j < n; j++) {
                    if (j != i) {
                        c += Math.abs(a.data[j][i]);
                        r += Math.abs(a.data[i][j]);
                    }
                }
                // A row or column with zero off-diagonal sum isolates an eigenvalue and is left as
                // it is.
                if (c != 0.0 && r != 0.0) {
                    double g = r / RADIX;
                    double f = 1.0;
                    double s = c + r;
                    // Finds the power of two f that brings the column sum c to within a factor of
                    // two of the row sum r; c changes by f squared because the column is scaled by
                    // f and the row by 1/f.
                    while (c < g) {
                        f *= RADIX;
                        c *= sqrdx;
                    }
                    g = r * RADIX;
                    while (c > g) {
                        f /= RADIX;
                        c /= sqrdx;
                    }
                    // Scales only if the combined norm drops by more than 5 percent; every
                    // accepted scaling sets done to false and sweeps again, so the loop ends once
                    // no row improves.
                    if ((c + r) / f < 0.95 * s) {
                        done = false;
                        g = 1.0 / f;
                        scale[i] *= f;
                        for (int j = 0; j < n; j++) {
                            a.data[i][j] *= g;
                        }
                        for (int j = 0; j < n; j++) {
                            a.data[j][i] *= f;
                        }
                    }
                }
            }
        }
        return scale;
    }

    //-------------------------
    /**
     * QR algorithm for a Hessenberg matrix from Numerical Recipes
     *
     * Finds all eigenvalues of an upper Hessenberg matrix. On input A is the matrix. See also balance and elmhes. The real and
     * imaginary parts of the eigenvalue are returned in wri. The zz contains the matrix initially transformed by eltran in
     * case eigenvectors are desired.
     *
     * @param a - matrix in upper Hessenberg form, from elmhes , destroyed on output
     * @param wri - complex eigenvalues of the matrix a
     * @param zz - the transformation matrix accumulated by eltran, holds the eigenvectors on output
     */
    public void hqr2(Matrix a, Complex[] wri, Matrix zz) {
        double z = 0.0;
        double s = 0.0;
        double r = 0.0;
        double q = 0.0;
        double p = 0.0;
        double anorm = 0.0;
        // Relative tolerance close to double-precision machine epsilon, used to judge when a
        // subdiagonal element is negligible.
        double EPS = 1.0e-16;
        int i;
        for (i = 0; i < wri.length; i++) {
            wri[i] = new Complex(0.0, 0.0);
        }

        int n = rows;
        // anorm sums |a| over the upper Hessenberg part only (from column i-1 onward); it stands
        // in for zero diagonal sums and for zero pivots in the back-substitution.
        for (i = 0; i < n; i++) {
            for (int j = Math.max(i - 1, 0); j < n; j++) {
                anorm += Math.abs(a.data[i][j]);
            }
        }
        int nn = n - 1;
        double t = 0.0;
        while (nn >= 0) {
            int its = 0;
            int l;
            do {
                // Scans upward from nn for a subdiagonal element that is negligible next to its
                // two diagonal neighbours; l is where the active block starts, and l stays 0 when
                // the loop runs out.
                for (l = nn; l > 0; l--) {
                    s = Math.abs(a.data[l - 1][l - 1]) + Math.abs(a.data[l][l]);
                    if (s == 0.0) {
                        s = anorm;
                    }
                    if (Math.abs(a.data[l][l - 1]) <= EPS * s) {
                        a.data[l][l - 1] = 0.0;
                        break;
                    }
                }
                double x = a.data[nn][nn];
                // A 1x1 block has split off: its diagonal plus the accumulated exceptional shift t
                // is a real eigenvalue.
                if (l == nn) {
                    wri[nn].r = a.data[nn][nn] = x + t;
                    nn--;
                } else {
                    double y = a.data[nn - 1][nn - 1];
                    double w = a.data[nn][nn - 1] * a.data[nn - 1][nn];
                    if (l != nn - 1) {
                        // Only a message is printed here; iteration continues, so a non-converging
                        // matrix is not stopped at this point.
                        if (its == 30) {
                            System.out.println("Too many iterations in hqr");
                        }
                        // Exceptional shifts at iterations 10 and 20 break cycles that the
                        // ordinary double shift can fall into; every shift is added to t so the
                        // eigenvalues can be recovered later.
                        if (its == 10 || its == 20) {
                            t += x;

                            for (i = 0; i < nn + 1; i++) {
                                a.data[i][i] -= x;
                            }
                            s = Math.abs(a.data[nn][nn - 1]) + Math.abs(a.data[nn - 1][nn - 2]);
                            // The constants 0.75 and -0.4375 set x, y and w for a shift built from
                            // the two trailing subdiagonal magnitudes, in place of the usual
                            // trailing 2x2 block.
                            y = x = 0.75 * s;
                            w = -0.4375 * s * s;
                        }
                        its++;
                        int m;
                        // Looks for two consecutive small subdiagonal elements so that the
                        // double-shift step can begin at m rather than l; p, q and r are the first
                        // column of the shifted product, scaled by their sum.
                        for (m = nn - 2; m >= l; m--) {
                            z = a.data[m][m];
                            r = x - z;
                            s = y - z;
                            p = (r * s - w) / a.data[m + 1][m] + a.data[m][m + 1];
                            q = a.data[m + 1][m + 1] - z - r - s;
                            r = a.data[m + 2][m + 1];
                            s = Math.abs(p) + Math.abs(q) + Math.abs(r);
                            p /= s;
                            q /= s;
                            r /= s;
                            if (m == l) {
                                break;
                            }
                            double u = Math.abs(a.data[m][m - 1]) * (Math.abs(q) + Math.abs(r));
                            double v = Math.abs(p) * (Math.abs(a.data[m - 1][m - 1]) + Math.abs(z) + Math.abs(a.data[m + 1][m + 1]));
                            if (u <= EPS * v) {
                                break;
                            }
                        }

                        // Clears the fill-in below the subdiagonal that the previous sweep left
                        // behind, so the matrix returns to Hessenberg form.
                        for (i = m; i < nn - 1; i++) {
                            a.data[i + 2][i] = 0.0;
                            if (i != m) {
                                a.data[i + 2][i - 1] = 0.0;
                            }
                        }
                        for (int k = m; k < nn; k++) {
                            if (k != m) {
                                p = a.data[k][k - 1];
                                q = a.data[k + 1][k - 1];
                                r = 0.0;
                                if (k + 1 != nn) {
                                    r = a.data[k + 2][k - 1];
                                }
                                if ((x = Math.abs(p) + Math.abs(q) + Math.abs(r)) != 0.0) {
                                    p /= x;
                                    q /= x;
                                    r /= x;
                                }
                            }
                            // s takes the sign of p so that p + s does not cancel; it is the norm
                            // of the Householder vector (p, q, r).
                            double signVal1 = (p >= 0.0 ? Math.abs(Math.sqrt(p * p + q * q + r * r)) : -Math.abs(Math.sqrt(p * p + q * q + r * r)));
                            s = signVal1;
                            if (s != 0.0) {
                                if (k == m) {
                                    if (l != m) {
                                        a.data[k][k - 1] = -a.data[k][k - 1];
                                    }
                                } else {
                                    a.data[k][k - 1] = -s * x;
                                }
                                p += s;
                                x = p / s;
                                y = q / s;
                                z = r / s;
                                q /= p;
                                r /= p;
                                // Row update runs to column n-1 rather than nn because the full
                                // Schur form is needed for the eigenvectors, not just the active
                                // block.
                                for (int j = k; j < n; j++) {
                                    p = a.data[k][j] + q * a.data[k + 1][j];
                                    if (k + 1 != nn) {
                                        p += r * a.data[k + 2][j];
                                        a.data[k + 2][j] -= p * z;
                                    }
                                    a.data[k + 1][j] -= p * y;
                                    a.data[k][j] -= p * x;
                                }
                                int mmin = nn < k + 3 ? nn : k + 3;
                                for (i = 0; i < mmin + 1; i++) {
                                    p = x * a.data[i][k] + y * a.data[i][k + 1];
                                    if (k + 1 != nn) {
                                        p += z * a.data[i][k + 2];
                                        a.data[i][k + 2] -= p * r;
                                    }
                                    a.data[i][k + 1] -= p * q;
                                    a.data[i][k] -= p;
                                }
                                // Applies the same reflection to the columns of zz, accumulating
                                // the transformation whose columns become the eigenvectors.
                                for (i = 0; i < n; i++) {
                                    p = x * zz.data[i][k] + y * zz.data[i][k + 1];
                                    if (k + 1 != nn) {
                                        p += z * zz.data[i][k + 2];
                                        zz.data[i][k + 2] -= p * r;
                                    }
                                    zz.data[i][k + 1] -= p * q;
                                    zz.data[i][k] -= p;
                                }
                            }
                        }
                    } else {
                        // Two rows have converged: the trailing 2x2 block gives either two real
                        // eigenvalues (q >= 0) or a complex-conjugate pair (q < 0).
                        p = 0.5 * (y - x);
                        q = p * p + w;
                        z = Math.sqrt(Math.abs(q));
                        x += t;
                        a.data[nn][nn] = x;
                        a.data[nn - 1][nn - 1] = y + t;
                        if (q >= 0.0) {
                            double signVal0 = (p >= 0.0 ? Math.abs(z) : -Math.abs(z));
                            // z = p + sign(p)*sqrt(q) avoids cancellation; the second root is
                            // computed as x - w/z, which equals the other root because the product
                            // of the roots is fixed.
                            z = p + signVal0;
                            wri[nn - 1].r = wri[nn].r = x + z;
                            if (z != 0.0) {
                                wri[nn].r = x - w / z;
                            }
                            x = a.data[nn][nn - 1];
                            s = Math.abs(x) + Math.abs(z);
                            p = x / s;
                            q = z / s;
                            r = Math.sqrt(p * p + q * q);
                            p /= r;
                            q /= r;
                            // For real roots the 2x2 block is rotated to upper-triangular form,
                            // and the same rotation goes into the rows and columns of a and into
                            // zz.
                            for (int j = nn - 1; j < n; j++) {
                                z = a.data[nn - 1][j];
                                a.data[nn - 1][j] = q * z + p * a.data[nn][j];
                                a.data[nn][j] = q * a.data[nn][j] - p * z;
                            }
                            for (i = 0; i <= nn; i++) {
                                z = a.data[i][nn - 1];
                                a.data[i][nn - 1] = q * z + p * a.data[i][nn];
                                a.data[i][nn] = q * a.data[i][nn] - p * z;
                            }

                            for (i = 0; i < n; i++) {
                                z = zz.data[i][nn - 1];
                                zz.data[i][nn - 1] = q * z + p * zz.data[i][nn];
                                zz.data[i][nn] = q * zz.data[i][nn] - p * z;
                            }
                        } else {
                            // The eigenvalue at nn gets a negative imaginary part and nn-1 its
                            // conjugate; the back-substitution below relies on this sign order to
                            // tell the first row of a pair from the second.
                            wri[nn] = new Complex(x + p, -z);
                            wri[nn - 1].r = wri[nn].r;
                            wri[nn - 1].i = -wri[nn].i;
                        }
                        nn -= 2;
                    }
                }
            } while (l + 1 < nn);
        }
        // An all-zero matrix skips back-substitution, and zz keeps the values set by eltran.
        if (anorm != 0.0) {
            for (nn = n - 1; nn >= 0; nn--) {
                p = wri[nn].r;
                q = wri[nn].i;
                int na = nn - 1;
                // Real eigenvalue: solves the upper-triangular system backward for this
                // eigenvector column, with a[nn][nn] = 1 as the free component.
                if (q == 0.0) {
                    int m = nn;
                    a.data[nn][nn] = 1.0;
                    for (i = nn - 1; i >= 0; i--) {
                        double w = a.data[i][i] - p;
                        r = 0.0;
                        int j;
                        for (j = m; j <= nn; j++) {
                            r += a.data[i][j] * a.data[j][nn];
                        }
                        // A negative imaginary part means row i is the second row of a 2x2 block;
                        // its values are kept in z and s and used when the loop reaches the first
                        // row.
                        if (wri[i].i < 0.0) {
                            z = w;
                            s = r;
                        } else {
                            m = i;
                            if (wri[i].i == 0.0) {
                                t = w;
                                if (t == 0.0) {
                                    // A zero pivot is replaced by EPS*anorm to avoid dividing by
                                    // zero when eigenvalues coincide.
                                    t = EPS * anorm;
                                }
                                a.data[i][nn] = -r / t;
                            } else {
                                double x = a.data[i][i + 1];
                                double y = a.data[i + 1][i];
                                q = (wri[i].r - p) * (wri[i].r - p) + wri[i].i * wri[i].i;
                                t = (x * s - z * r) / q;
                                a.data[i][nn] = t;
                                if (Math.abs(x) > Math.abs(z)) {
                                    a.data[i + 1][nn] = (-r - w * t) / x;
                                } else {
                                    a.data[i + 1][nn] = (-s - y * t) / z;
                                }
                            }
                            t = Math.abs(a.data[i][nn]);
                            // Rescales the partial vector when its square times EPS exceeds 1, so
                            // that later products do not overflow.
                            if ((EPS * t) * t > 1.0) {
                                for (j = i; j <= nn; j++) {
                                    a.data[j][nn] /= t;
                                }
                            }
                        }
                    }
                } else if (q < 0.0) {
                    int m = na;
                    if (Math.abs(a.data[nn][na]) > Math.abs(a.data[na][nn])) {
                        a.data[na][na] = q / a.data[nn][na];
                        a.data[na][nn] = -(a.data[nn][nn] - p) / a.data[nn][na];
                    } else {
                        Complex temp = Complex.div(new Complex(0.0, -a.data[na][nn]), new Complex(a.data[na][na] - p, q));
                        a.data[na][na] = temp.r;
                        a.data[na][nn] = temp.i;
                    }
                    a.data[nn][na] = 0.0;
                    a.data[nn][nn] = 1.0;
                    for (i = nn - 2; i >= 0; i--) {
                        double w = a.data[i][i] - p;
                        double sa = 0.0;
                        double ra = 0.0;
                        int j;
                        for (j = m; j <= nn; j++) {
                            ra += a.data[i][j] * a.data[j][na];
                            sa += a.data[i][j] * a.data[j][nn];
                        }
                        if (wri[i].i < 0.0) {
                            z = w;
                            r = ra;
                            s = sa;
                        } else {
                            m = i;
                            if (wri[i].i == 0.0) {
                                Complex temp = Complex.div(new Complex(-ra, -sa), new Complex(w, q));
                                a.data[i][na] = temp.r;
                                a.data[i][nn] = temp.i;
                            } else {
                                double x = a.data[i][i + 1];
                                double y = a.data[i + 1][i];
                                double vr = (wri[i].r - p) * (wri[i].r - p) + wri[i].i * wri[i].i - q * q;
                                double vi = 2.0 * q * (wri[i].r - p);
                                // Both parts zero would mean dividing by zero; a tiny value scaled
                                // to the problem's size is used instead.
                                if (vr == 0.0 && vi == 0.0) {
                                    vr = EPS * anorm * (Math.abs(w) + Math.abs(q) + Math.abs(x) + Math.abs(y) + Math.abs(z));
                                }
                                Complex temp = Complex.div(new Complex(x * r - z * ra + q * sa, x * s - z * sa - q * ra),
                                        new Complex(vr, vi));
                                a.data[i][na] = temp.r;
                                a.data[i][nn] = temp.i;
                                if (Math.abs(x) > Math.abs(z) + Math.abs(q)) {
                                    a.data[i + 1][na] = (-ra - w * a.data[i][na] + q * a.data[i][nn]) / x;
                                    a.data[i + 1][nn] = (-sa - w * a.data[i][nn] - q * a.data[i][na]) / x;

                                } else {
                                    temp = Complex.div(new Complex(-r - y * a.data[i][na], -s - y * a.data[i][nn]),
                                            new Complex(z, q));
                                    a.data[i + 1][na] = temp.r;
                                    a.data[i + 1][nn] = temp.i;
                                }
                            }
                        }
                        t = Math.max(Math.abs(a.data[i][na]), Math.abs(a.data[i][nn]));
                        if ((EPS * t) * t > 1.0) {
                            for (j = i; j <= nn; j++) {
                                a.data[j][na] /= t;
                                a.data[j][nn] /= t;
                            }
                        }
                    }
                }
            }
            // Multiplies the transformation zz by the upper-triangular vectors in a, from the last
            // column back, so each zz column is overwritten only after every later column that
            // reads it is done.
            for (int j = n - 1; j >= 0; j--) {
                for (i = 0; i < n; i++) {
                    z = 0.0;
                    for (int k = 0; k <= j; k++) {
                        z += zz.data[i][k] * a.data[k][j];
                    }
                    zz.data[i][j] = z;
                }
            }
        }
    }

    //---------------------
    //--------------------Numerical Recipes in C -----------------------
    // Finds the eigenvalues of  a general matrix
    /**
     * Reduction to Hessenberg form from Numerical Recipes in C
     *
     * Reduces a real, nonsymmetric matrix to an upper Hessenberg form, by elimination similarity transformations
     *
     * @param a - The matrix to perform the Hessenberg reduction on, and is destroyed on output (converted to a
     * Hessenberg matrix)
     *
     * @return the row permutations performed during the reduction
     */
    public int[] elmhes(Matrix a) {
        // Size comes from this matrix's rows, so a must have the same dimensions as this.
        int n = rows;
        int perm[] = new int[a.getRows()];
        for (int m = 1; m < n - 1; m++) {
            double x = 0.0;
            int i = m;
            int j;
            for (j = m; j < n; j++) {
                // Pivot is the largest element in column m-1 at or below row m; swapping it into
                // place keeps the multipliers y at magnitude 1 or less.
                if (Math.abs(a.data[j][m - 1]) > Math.abs(x)) {
                    x = a.data[j][m - 1];
                    i = j;
                }
            }
            perm[m] = i;
            if (i != m) {
                // Row and column are swapped together so the change is a similarity transform and
                // the eigenvalues are unchanged.
                for (j = m - 1; j < n; j++) {
                    double temp = a.data[i][j];
                    a.data[i][j] = a.data[m][j];
                    a.data[m][j] = temp;
                }
                for (j = 0; j < n; j++) {
                    double temp = a.data[j][i];
                    a.data[j][i] = a.data[j][m];
                    a.data[j][m] = temp;
                }
            }
            if (x != 0.0) {
                for (i = m + 1; i < n; i++) {
                    double y = a.data[i][m - 1];
                    if (y != 0.0) {
                        y /= x;
                        // The multiplier is kept in the zeroed position below the subdiagonal;
                        // eltran reads it back from there.
                        a.data[i][m - 1] = y;
                        for (j = m; j < n; j++) {
                            a.data[i][j] -= y * a.data[m][j];
                        }
                        for (j = 0; j < n; j++) {
                            // The matching column operation completes the similarity transform,
                            // adding the multiple back into column m.
                            a.data[j][m] += y * a.data[j][i];
                        }
                    }
                }
            }
        }
        return perm;
    }

    //--------------------Numerical Recipes in C----------------
    /**
     * Accumulate Eigen vectors from the Hessenberg Matrix - From Numerical Recipes in C
     *
     * @param zz - the matrix to be that initialized to the identity matrix
     * @param a - matrix to be transformed
     * @param perm - the permutations returned by elmhes
     */
    public void eltran(Matrix zz, Matrix a, int perm[]) {
        int n = rows;
        for (int mp = n - 2; mp > 0; mp--) {
            for (int k = mp + 1; k < n; k++) {
                // Rebuilds the elimination transform from the multipliers elmhes left below the
                // subdiagonal; zz must hold the identity on entry.
                zz.data[k][mp] = a.data[k][mp - 1];
            }
            // The row swap elmhes recorded is undone in the same order the reduction applied it.
            int i = perm[mp];
            if (i != mp) {
                for (int j = mp; j < n; j++) {
                    zz.data[mp][j] = zz.data[i][j];
                    zz.data[i][j] = 0.0;
                }
                zz.data[i][mp] = 1.0;
            }
        }
    }

    //--------------------Numerical Recipes in C-----------------------
    // Insertion sort from Numerical Recipes
    /**
     * Sort the eigenvalues and eigen vectors
     *
     * @param wri - eigen values to be sorted
     * @param zz - the matrix to be sorted
     */
    public void sortvecs(Complex wri[], Matrix zz) {
        int n = rows;
        Matrix temp = new Matrix(n, 1);
        for (int j = 1; j < n; j++) {
            // Saves the value and vector being inserted, because the shift loop below overwrites
            // slot j.
            Complex x = new Complex(wri[j].r, wri[j].i);
            for (int k = 0; k < n; k++) {
                temp.data[k][0] = zz.data[k][j];
            }
            int i;
            for (i = j - 1; i >= 0; i--) {
                // Ordered by decreasing real part; the imaginary part plays no role in the order.
                if (wri[i].r >= x.r) {
                    break;
                }
                wri[i + 1].r = wri[i].r;
                wri[i + 1].i = wri[i].i;
                for (int k = 0; k < n; k++) {
                    zz.data[k][i + 1] = zz.data[k][i];
                }
            }
            wri[i + 1].r = x.r;
            wri[i + 1].i = x.i;
            for (int k = 0; k < n; k++) {
                zz.data[k][i + 1] = temp.data[k][0];
            }
        }
    }

    /**
     * Undo the transformation made by balance.
     *
     * @param zz - the matrix to untransform
     * @param scale - the scale factors returned by balance
     */
    public void balanceback(Matrix zz, double scale[]) {
        int n = rows;

        // Undoes balancing by scaling row i of the eigenvector matrix by scale[i]; eigenvalues
        // need no correction.
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                zz.data[i][j] *= scale[i];
            }
        }
    }

    //------------------------------------------------------------------
    /**
     * toString override - print out the matrix using by separating the numbers with spaces
     */
    @Override
    public String toString() {
        String tostr = new String("");
        String numStr = null;
        String startStr = null;
        String endStr = null;
        int decimalIndex = -1;
        int exponentIndex = -1;
        int numdecimalDigits = -1;
        // SIGNIFICANT_DIGITS and scale are not used by the loop below.
        final int SIGNIFICANT_DIGITS = 0;
        float scale = (float) Math.pow(10, SIGNIFICANT_DIGITS);

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                if (data[i][j] != 0.0) {
                    // Nonzero values use Double.toString and are followed by two spaces; zero
                    // prints as "0.00000".
                    numStr = new String((new Double(data[i][j])).toString()) + " ";
                    endStr = null;
                    startStr = null;
                    tostr += numStr + " ";
                } else {
                    tostr += "0.00000 ";
                }
            }
            tostr += "\n";
        }
        return (tostr);
    }

    /**
     * print out the matrix using by separating the numbers with spaces - like MATLAB
     */
    public void print() {

        for (int i = 0; i < rows; i++) {
            String tostr = new String("");
            tostr += "[ ";
            for (int j = 0; j < columns; j++) {
                tostr += data[i][j] + " ";
            }
            tostr += "]\n";
            System.out.print(tostr);
        }
    }

    /**
     * Add a matrix to another Matrix.
     *
     * @param adder The <code>Matrix</code> to add to the current <code>Matrix</code>
     */
    public void add(Matrix adder) {
        if (this.getRows() != adder.getRows() || this.getColumns() != adder.getColumns()) {
            System.out.println("Matrix::add error - Matrix dimensions don't match!");
            return;
        }

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                data[i][j] = data[i][j] + adder.data[i][j];
            }
        }
    }

    /**
     * Add a matrix to another Matrix.  Static method <pre> Matrix.add(A, B); result -> A + B; </pre>
     *
     * @param first The left hand side of the add operation
     *
     * @param second The <code>Matrix</code> on the right hand side of the add operation
     *
     * @return an instance of a <code>Matrix</code> object containing the result to the matrix add operation
     */
    public static Matrix add(Matrix first, Matrix second) {
        if (first.getRows() != second.getRows() || first.getColumns() != second.getColumns()) {
            System.out.println("Matrix::add error - Matrix dimensions don't match!");
            return (null);
        }

        Matrix result = new Matrix(first.getRows(), first.getColumns());
        for (int i = 0; i < first.rows; i++) {
            for (int j = 0; j < first.columns; j++) {
                result.data[i][j] = first.data[i][j] + second.data[i][j];
            }
        }
        return (result);
    }

    /**
     * Subtract a matrix from this Matrix.
     *
     * @param subtracter The <code>Matrix</code> to subtract from the current <code>Matrix</code>
     */
    public void sub(Matrix subtracter) {
        if (this.getRows() != subtracter.getRows() || this.getColumns() != subtracter.getColumns()) {
            System.out.println("Matrix::sub error - Matrix dimensions don't match!");
            return;
        }

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                data[i][j] = data[i][j] - subtracter.data[i][j];
            }
        }
    }

    /**
     * Subtract one matrix from another Matrix.
     *
     * @param first The <code>Matrix</code> to subtract from
     *
     * @param second The <code>Matrix</code> to subtract
     *
     * @return an instance of a <code>Matrix</code> object containing the result to the matrix subtraction operation
     */
    public static Matrix sub(Matrix first, Matrix second) {
        if (first.getRows() != second.getRows() || first.getColumns() != second.getColumns()) {
            System.out.println("MAXsub error - Matrix dimensions don't match!");
            return (null);
        }

        Matrix result = new Matrix(first.getRows(), first.getColumns());
        for (int i = 0; i < first.rows; i++) {
            for (int j = 0; j < first.columns; j++) {
                result.data[i][j] = first.data[i][j] - second.data[i][j];
            }
        }
        return (result);
    }

    /**
     * Stacks three matrices together vertically.
     *
     * Arguments must have the same number of columns but can be empty
     *
     * @param first The <code>Matrix</code> on the top
     *
     * @param second The <code>Matrix</code> in the middle
     *
     * @param third The <code>Matrix</code> on the bottom
     *
     * @return an instance of a <code>Matrix</code> object
     */
    public static Matrix stack3(Matrix first, Matrix second, Matrix third) {
        // Only prints on mismatched widths; the result uses first's width.
        if ((first.getColumns() != third.getColumns()) || (first.getColumns() != third.getColumns()) || (second.getColumns() != third.getColumns())) {
            System.out.println("Matrix::stack3() different dimension arguments!");
        }

        //new dimensions
        int newrows = first.getRows();

        newrows += second.getRows();
        newrows += third.getRows();

        int newcolumns = first.getColumns();

        Matrix newMAX = new Matrix(newrows, newcolumns); //new matrix object

        for (int i = 0; i < newrows; i++) {
            for (int j = 0; j < newcolumns; j++) {
                // Row i is taken from whichever of the three blocks it falls into.
                if (i < first.getRows()) {
                    newMAX.data[i][j] = first.data[i][j];
                } else if (i >= first.getRows() && (i - first.getRows()) < second.getRows()) {
                    newMAX.data[i][j] = second.data[i - first.getRows()][j];
                } else if (i >= (first.getRows() + second.getRows()) && (i - first.getRows() - second.getRows()) < third.getRows()) {
                    newMAX.data[i][j] = third.data[i - first.getRows() - second.getRows()][j];
                }
            }
        }

        return (newMAX);
    }

    /**
     * Stacks any sized Vector of matrices together.
     *
     * Arguments must be of the same dimension but can be empty
     *
     * @param MatrixVec A <code>Vector</code> of the matrices to stack together
     *
     * @return an instance of a <code>Matrix</code> object
     */
    public static Matrix stack(Vector MatrixVec) {
        //new dimensions
        int MAXrows[] = new int[MatrixVec.size()];

        // An empty vector returns null rather than a 0 x 0 matrix.
        if (MatrixVec.size() == 0) //blank
        {
            return ((Matrix) null);
        }

        int newrows = ((Matrix) MatrixVec.firstElement()).getRows();
        MAXrows[0] = newrows;
        int newcolumns = ((Matrix) MatrixVec.firstElement()).getColumns();

        for (int i = 1; i < MatrixVec.size(); i++) {
            // Only prints on a width mismatch; a narrower later matrix then throws while copying.
            if (newcolumns != ((Matrix) MatrixVec.elementAt(i)).getColumns()) {
                System.out.println("Matrix::MAXstack() different dimension arguments!");
            }

            MAXrows[i] = ((Matrix) MatrixVec.elementAt(i)).getRows();
            newrows += MAXrows[i];
        }

        Matrix newMAX = new Matrix(newrows, newcolumns); //new matrix object

        //fill up the new matrix
        int cur_row = 0;

        for (int i = 0; i < MAXrows.length; i++) {
            Matrix curMAX = (Matrix) MatrixVec.elementAt(i);

            for (int j = 0; j < MAXrows[i]; j++) {
                for (int k = 0; k < newcolumns; k++) {
                    newMAX.data[cur_row][k] = curMAX.data[j][k];
                }

                cur_row++;
            }
        }

        return (newMAX);
    }

    /**
     * Scale a matrix by a scalar.
     *
     * @param scalar The scalar value to multiply the current <code>Matrix</code> by
     */
    public Matrix scale(double scalar) {
        Matrix result = new Matrix(rows, columns);

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                result.data[i][j] = scalar * data[i][j];
            }
        }
        return (result);
    }

    /**
     * Compute the column average for the matrix M.
     *
     * @return an instance of a <code>Matrix</code> object
     */
    public static Matrix getColumnAverage(Matrix M) {
        Matrix columnAvg = new Matrix(1, M.getColumns());
        columnAvg.clear();
        int totalpoints = 0;
        for (int i = 0; i < M.getRows(); i++) {
            for (int j = 0; j < M.getColumns(); j++) {

                columnAvg.data[0][j] += M.data[i][j];

            }
        }
        for (int j = 0; j < M.getColumns(); j++) {
            // Zero rows gives NaN from 0/0.
            columnAvg.data[0][j] /= M.getRows();
        }
        return (columnAvg);
    }

    /**
     * Compute the columnAverage weighted - sum of column values for this matrix weighted by a vector.
     *
     * @return an instance of a <code>Matrix</code> object
     */
    public static Matrix getWeightedColumnAverage(Matrix M, double[] weights) {
        Matrix columnAvg = new Matrix(1, M.getColumns());
        columnAvg.clear();
        int totalpoints = M.getRows();
        double totalweights = 0.0;
        //get total weights
        for (int m = 0; m < weights.length; m++) {
            totalweights += weights[m];
        }
        // Lengths are compared after summing the weights; a zero weight sum gives Infinity or NaN.
        if (totalpoints != weights.length) {
            System.out.println("Weights length doesn't agree!");
            return (null);
        }
        for (int i = 0; i < M.getRows(); i++) {
            for (int j = 0; j < M.getColumns(); j++) {

                columnAvg.data[0][j] += M.data[i][j] * weights[i];

            }
        }
        for (int j = 0; j < M.getColumns(); j++) {
            columnAvg.data[0][j] /= totalweights;
        }
        return (columnAvg);
    }

    /**
     * Compute the row average for the matrix M.
     *
     * @return an instance of a <code>Matrix</code> object
     */
    public static Matrix getRowAverage(Matrix M) {
        Matrix rowAvg = new Matrix(M.getRows(), 1);
        rowAvg.clear();
        int totalpoints = 0;
        for (int i = 0; i < M.getRows(); i++) {
            for (int j = 0; j < M.getColumns(); j++) {

                rowAvg.data[i][0] += M.data[i][j];

            }
        }
        for (int j = 0; j < M.getRows(); j++) {
            rowAvg.data[j][0] /= M.getColumns();
        }
        return (rowAvg);
    }

    /**
     * Compute the transpose of this matrix.
     *
     * @return an instance of a <code>Matrix</code> object
     */
    public Matrix transpose() {
        Matrix transpose = new Matrix(columns, rows);

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                transpose.data[j][i] = data[i][j];
            }
        }
        return (transpose);
    }

    /**
     * Multiply one matrix with another Matrix
     *
     * @param first The <code>Matrix</code> object on the left of the multiply operator
     *
     * @param second The <code>Matrix</code> object on the right of the multiply operator
     *
     * @return an instance of a <code>Matrix</code> object
     */
    public static Matrix multiply(Matrix first, Matrix second) {
        if (first.getColumns() != second.getRows()) {
            System.out.println("Matrix::mul() error - Matrix inner dimensions don't match!");
            System.out.print("Matrix dimensions are: A_(" + first.getRows() + "x" + first.getColumns() + ") * ");
            System.out.println("B_(" + second.getRows() + "x" + second.getColumns() + ")");
            return (null);
        }

        Matrix result = new Matrix(first.getRows(), second.getColumns());
        for (int i = 0; i < first.rows; i++) {
            for (int j = 0; j < second.columns; j++) {
                result.data[i][j] = 0.0;

                for (int k = 0; k < first.columns; k++) {
                    result.data[i][j] += (first.data[i][k] * second.data[k][j]);
                }
            }
        }
        return (result);
    }

    /**
     * Multiply one matrix with another Matrix
     *
     * @param first The <code>Matrix</code> object on the left of the multiply operator
     *
     * @param second The <code>Matrix</code> object on the right of the multiply operator
     *
     * @param result The <code>Matrix</code> receiving the product
     */
    public static void multiply(Matrix first, Matrix second, Matrix result) {
        // On a mismatch only a message is printed and the multiply goes ahead; result must already
        // be first.rows x second.columns.
        if (first.getColumns() != second.getRows()) {
            System.out.println("Matrix::mul() error - Matrix inner dimensions don't match!");
            System.out.print("Matrix dimensions are: A_(" + first.getRows() + "x" + first.getColumns() + ") * ");
            System.out.println("B_(" + second.getRows() + "x" + second.getColumns() + ")");
        }

        for (int i = 0; i < first.rows; i++) {
            for (int j = 0; j < second.columns; j++) {
                result.data[i][j] = 0.0;

                for (int k = 0; k < first.columns; k++) {
                    result.data[i][j] += (first.data[i][k] * second.data[k][j]);
                }
            }
        }
    }

    /**
     * Find the square of the l2 norm of a row or column vector
     *
     * @return the squared norm, or Double.MAX_VALUE if the matrix is not a vector
     */
    public double normSquared() {
        double normVal = 0.0;
        // Treats any 1-row or 1-column matrix as a vector; anything else returns Double.MAX_VALUE
        // as a sentinel.
        if (this.columns != 1 && this.rows != 1) {
            System.out.println("Don't know how to compute the norm of a matrix!");
            return (Double.MAX_VALUE);
        }

        if (this.columns == 1) {
            for (int i = 0; i < this.rows; i++) {
                normVal += this.data[i][0] * this.data[i][0];
            }
        } else {
            for (int i = 0; i < this.columns; i++) {
                normVal += this.data[0][i] * this.data[0][i];
            }
        }
        return (normVal);
    }

    /**
     * Find the l2 norm of the matrix - sqrt(<A,A>) if matrix is a row or a column vector
     * <p>
     * Otherwise uses the largest singular value from a singular value decomposition
     *
     * @return the norm value
     */
    public double norm() {
        double normVal = 0.0;
        if (this.columns != 1 && this.rows != 1) {
            // Passes true so that W[0][0] holds the largest singular value, which is the 2-norm of
            // a general matrix.
            Matrix[] SVD = MAXsvd(true);
            Matrix V = SVD[1];
            // SVD[1] is W, the diagonal singular-value matrix, despite the local name V.
            normVal = V.data[0][0]; //maximum singular value
        } else {
            normVal = normSquared();
            normVal = Math.sqrt(normVal);
        }
        return (normVal);
    }

    /**
     * Multiply a Matrix by its' Transpose - M * MT
     *
     * @return an instance of a <code>Matrix</code> - the result of the operation
     */
    public Matrix multiply_MMt() {
        Matrix result = new Matrix(rows, rows);

        for (int i = 0; i < rows; i++) {
            // Only the lower triangle is computed and mirrored, because M*M' is symmetric.
            for (int j = 0; j <= i; j++) {
                result.data[i][j] = 0.0;

                for (int k = 0; k < columns; k++) {
                    result.data[i][j] += data[i][k] * data[j][k];
                }
                result.data[j][i] = result.data[i][j];
            }
        }
        return (result);
    }

    /**
     * Multiply a Matrix by its' Transpose - M * MT
     *
     * @param result the result of the operation - passed in
     */
    public void multiply_MMt(Matrix result) {

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j <= i; j++) {
                result.data[i][j] = 0.0;

                for (int k = 0; k < columns; k++) {
                    result.data[i][j] += data[i][k] * data[j][k];
                }
                result.data[j][i] = result.data[i][j];
            }
        }
    }

    /**
     * Multiply the Transpose of a Matrix by the Matrix - MT * M
     *
     * @return an instance of a <code>Matrix</code> - the result of the operation
     */
    public Matrix multiply_MtM() {
        Matrix result = new Matrix(columns, columns);

        // Only the lower triangle is computed and mirrored, because M'*M is symmetric.
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j <= i; j++) {
                result.data[i][j] = 0.0;

                for (int k = 0; k < rows; k++) {
                    result.data[i][j] += data[k][i] * data[k][j];
                }
                result.data[j][i] = result.data[i][j];
            }
        }
        return (result);
    }

    /**
     * Multiply the transpose of one matrix with another Matrix
     *
     * @param M1 The <code>Matrix</code> object whose transpose is on the left of the multiply operator
     *
     * @param M2 The <code>Matrix</code> object on the right of the multiply operator
     *
     * @return an instance of a <code>Matrix</code> object
     */
    public static Matrix multiply_M1tM2(Matrix M1, Matrix M2) {
        // M1' * M2 needs equal row counts; the result is M1.columns x M2.columns.
        if (M1.getRows() != M2.getRows()) {
            System.out.println("MAXmult error - Matrix inner dimensions don't match!");
            return (null);
        }

        Matrix result = new Matrix(M1.getColumns(), M2.getColumns());
        for (int i = 0; i < M1.columns; i++) {
            for (int j = 0; j < M2.columns; j++) {
                result.data[i][j] = 0.0;

                for (int k = 0; k < M1.rows; k++) {
                    result.data[i][j] += (M1.data[k][i] * M2.data[k][j]);
                }
            }
        }
        return (result);
    }

    /**
     * Find Givens rotation matrix.
     *
     * Find a Givens orthogonal rotation matrix to annihilate the specified element of the current <code>Matrix</code>
     *
     * @param i The row index of the matrix element to annihilate
     *
     * @param j The column index of the matrix element to annihilate
     *
     * @return an instance of a <code>Matrix</code> object so that when multiplied on the right of the current <code>Matrix</code>
     * it makes the <code>data[i][j]</code> element 0
     */
    public Matrix solveGivens(int i, int j) {
        double tangent, x1, x2, c, s, cotangent;
        Matrix result = new Matrix(getRows(), getColumns());

        x1 = data[i][i];
        x2 = data[i][j];

        // No rotation is needed when the target element is already zero.
        if (x2 == 0.000) {
            c = 1.000;
            s = 0.000;
        } else if (Math.abs(x2) >= Math.abs(x1)) {
            cotangent = x1 / x2;
            s = 1.000 / Math.sqrt(1.000 + cotangent * cotangent);
            c = s * cotangent;
        } else {
            tangent = x2 / x1;
            c = 1.000 / Math.sqrt(1.000 + tangent * tangent);
            s = c * tangent;
        }

        // Now initialize the Givens matrix
        for (int ni = 0; ni < rows; ni++) {
            for (int nj = 0; nj < columns; nj++) {
                if (ni == i && nj == i) {
                    result.data[ni][nj] = c;
                } else if (ni == i && nj == j) {
                    result.data[ni][nj] = s;
                } else if (ni == j && nj == i) {
                    result.data[ni][nj] = -s;
                } else if (ni == j && nj == j) {
                    result.data[ni][nj] = c;
                } else if (ni == nj) {
                    result.data[ni][nj] = 1.0;
                } else {
                    result.data[ni][nj] = 0.0;
                }
            }
        }

        return (result);
    }

    /**
     * Find Givens rotation matrix for a symmetric matrix.
     *
     * Find a Givens orthogonal rotation matrix to annihilate the specified element of the current <code>Matrix</code>
     *
     * @param i The row index of the matrix element to annihilate
     *
     * @param j The column index of the matrix element to annihilate
     *
     * @return an instance of a <code>Matrix</code> object so that when multiplied on the right of the current <code>Matrix</code>
     * it makes the <code>data[i][j]</code> element 0
     */
    public Matrix symmetricSolveGivens(int i, int j) {
        Matrix result = new Matrix(getRows(), getColumns());
        double c, s;
        double a_ii, a_jj, a_ij, beta, term2;

        // The indices are ordered so that i < j before the rotation is built.
        if (i > j) {
            int tmp = i;
            i = j;
            j = tmp;
        }
        a_ii = data[i][i];
        a_jj = data[j][j];
        a_ij = data[i][j];

        // a_ij must be nonzero; zero gives an infinite beta.
        beta = (a_ii - a_jj) / (2 * a_ij);

        term2 = beta / (2 * Math.sqrt(1 + beta * beta));

        s = Math.sqrt(0.5 - term2);
        c = Math.sqrt(0.5 + term2);

        // Now initialize the Givens matrix
        for (int ni = 0; ni < rows; ni++) {
            for (int nj = 0; nj < columns; nj++) {
                if (ni == i && nj == i) {
                    result.data[ni][nj] = c;
                } else if (ni == j && nj == i) {
                    result.data[ni][nj] = s;
                } else if (ni == i && nj == j) {
                    result.data[ni][nj] = -s;
                } else if (ni == j && nj == j) {
                    result.data[ni][nj] = c;
                } else if (ni == nj) {
                    result.data[ni][nj] = 1.0;
                } else {
                    result.data[ni][nj] = 0.0;
                }
            }
        }

        return (result);
    }

    /**
     * Multiply one matrix with another Matrix - Hadamard operation - elementwise multiply.
     *
     * @param M1 The <code>Matrix</code> object on the left of the multiply operator
     *
     * @param M2 The <code>Matrix</code> object on the right of the multiply operator
     *
     * @return an instance of a <code>Matrix</code> object
     */
    public static Matrix multiply_Hadamard(Matrix M1, Matrix M2) {
        if (M1.getRows() != M2.getRows() || M1.getColumns() != M2.getColumns()) {
            System.out.println("MAXmult error - Matrix dimensions don't match!");
            return (null);
        }

        Matrix result = new Matrix(M1.getRows(), M1.getColumns());
        for (int i = 0; i < M1.rows; i++) {
            for (int j = 0; j < M1.columns; j++) {
                result.data[i][j] = M1.data[i][j] * M2.data[i][j];
            }
        }
        return (result);
    }

    //-----------------------------multiply_M1M2t------------------------
    /**
     * Multiply one matrix with the transpose of another Matrix
     *
     * @param M1 The <code>Matrix</code> object on the left of the multiply operator
     *
     * @param M2 The <code>Matrix</code> object whose transpose is on the right of the multiply operator
     *
     * @return an instance of a <code>Matrix</code> object
     */
    public static Matrix multiply_M1M2t(Matrix M1, Matrix M2) {
        if (M1.getColumns() != M2.getColumns()) {
            System.out.println("mult error - Matrix inner dimensions don't match!");
            return (null);
        }

        // when we transpose M2 the columns become the rows
        Matrix result = new Matrix(M1.getRows(), M2.getRows());
        for (int i = 0; i < M1.rows; i++) {
            for (int j = 0; j < M2.rows; j++) {
                result.data[i][j] = 0.0;

                for (int k = 0; k < M1.columns; k++) {
                    result.data[i][j] += (M1.data[i][k] * M2.data[j][k]);
                }
            }
        }
        return (result);
    }

    //------------------------------------------------------------------------
    /**
     * Calculates the cross product of two vectors.
     *
     * If the matrices passed do not have three rows this function returns null.
     *
     * @param v1 The first matrix argument
     *
     * @param v2 The second matrix argument
     *
     * @return an instance of a Matrix that is the cross product
     */
    public static Matrix cross(Matrix v1, Matrix v2) {
        // Only the row count is checked; the inputs are read as 3 x 1 column vectors.
        if (v1.getRows() != 3 || v2.getRows() != 3) {
            return (null);
        }

        Matrix crossprod = new Matrix(3, 1);
        crossprod.data[0][0] = v1.data[1][0] * v2.data[2][0] - v1.data[2][0] * v2.data[1][0];
        crossprod.data[1][0] = -v1.data[0][0] * v2.data[2][0] + v1.data[2][0] * v2.data[0][0];
        crossprod.data[2][0] = v1.data[0][0] * v2.data[1][0] - v1.data[1][0] * v2.data[0][0];
        return (crossprod);
    }

    /**
     * Calculates the dot product of two vectors - same as MAXmult(transpose(v1), v2)
     *
     * If the matrices passed are not column vectors of equal length this function returns NaN.
     *
     * @param v1 The first matrix argument
     *
     * @param v2 The second matrix argument
     *
     * @return the dot product value
     */
    public static double dot(Matrix v1, Matrix v2) {
        double dotprod = Double.NaN;
        // Returns NaN instead of throwing when the shapes do not fit.
        if (v1.getRows() != v2.getRows() || v1.getColumns() != 1 || v2.getColumns() != 1) {
            return (dotprod);
        } else {
            dotprod = 0.0;

            for (int i = 0; i < v1.getRows(); i++) {
                dotprod += v1.data[i][0] * v2.data[i][0];
            } //for(i=0...
        } //else

        return (dotprod);
    }

    /**
     * Return the determinant of the matrix.
     *
     * @return determinant of the matrix
     */
    public double determinant() {
        boolean optVerbose = false;
        int size = rows;
        Matrix[] mtx_outvect_output;
        // A zero row makes LU_decomposition return null; that case returns Double.MAX_VALUE, not
        // 0.
        if ((mtx_outvect_output = LU_decomposition(this)) == null) {
            return Double.MAX_VALUE;
        }

        double det = 1.0;

        for (int i = 0; i < size; i++) {
            // The determinant is the product of U's diagonal, because L has a unit diagonal.
            det *= mtx_outvect_output[0].data[i][i];
        }

        // Parity from the row interchanges: an odd count flips the sign.
        if (mtx_outvect_output[2].data[0][0] < 0) {
            det *= (-1.0);
        }

        if (optVerbose) {
            System.out.println("A=[" + this.toString() + "]");
            System.out.println("LU[0]=[" + mtx_outvect_output[0] + "]");
            System.out.println("LU[1]=[" + mtx_outvect_output[1] + "]");
            System.out.println("LU[2]=[" + mtx_outvect_output[2] + "]");
            System.out.println("determinant of A = " + det);
        }

        return (det);
    }

    //------------------------------------------------------------------
    /**
     * Solve a typed linear equation of the form Ax=b.
     *
     * Calculate the solution of a typed linear equation of the form Ax=b, where A is a coefficient matrix, b is the column
     * vector of constants, and x is a column vector of unknowns.
     *
     * @param A coefficient matrix
     * @param b column vector of constants - RHS
     *
     * @return the solution to the system Ax=b, an instance of a <code>Matrix</code> object
     */
    public static Matrix solveLinearSystem(Matrix A, Matrix b) {
        int size = b.getRows();
        Matrix result = new Matrix(size, 1);
        Matrix mtx = A.copy();
        Matrix[] mtx_outvect_output;
        // LU_decomposition works on its own copy, so mtx below still holds A's original values,
        // not the factors.
        if ((mtx_outvect_output = LU_decomposition(mtx)) == null) {
            return (null);
        }

        double max;
        double min;

        // Finds the smallest and largest diagonal magnitudes as a rough condition estimate; the
        // else-if leaves min unchanged when a value raises max.
        max = min = Math.abs(mtx.data[0][0]);
        for (int i = 1; i < size; i++) {
            double temp = Math.abs(mtx.data[i][i]);

            if (temp > max) {
                max = temp;
            } else if (temp < min) {
                min = temp;
            }
        } // for

        // Warns when the smallest diagonal magnitude is below 1e-20 times the largest, but still
        // solves and returns a result.
        if (min < max * SMALL) // matrix check
        {
            //singular
            System.out.println("Matrix::solveLinearSystem() - Bad condition number " + min + " " + max + ".\n");
        }

        for (int i = 0; i < size; i++) {
            result.data[i][0] = b.data[i][0];
        }

        // result is overwritten with the solution by LU_backsubstitution; the copy loop that
        // follows moves the same values back into it.
        Matrix outmtrx = LU_backsubstitution(mtx_outvect_output[0], size, mtx_outvect_output[1], result);
        //Copy the result
        for (int i = 0; i < size; i++) {
            result.data[i][0] = outmtrx.data[i][0];
        }
        return (result);
    }
    //----------------------------------------

    /**
     * Computes the QR decomposition of the square Matrix mtx using Householder reflections.
     *
     * A message is printed if the decomposition is singular.
     *
     * @param mtx Matrix to factor
     *
     * @return an array of matrices [0] = Q (orthogonal) and [1] = R, the upper triangular matrix
     */
    public static Matrix[] QR_decomposition(Matrix mtx) {
        int n = mtx.getRows();
        double c[] = new double[n];
        double d[] = new double[n];
        Matrix QR[] = new Matrix[2];
        QR[1] = new Matrix(n, n);

        QR[0] = mtx.copy(); //make a copy

        // Check for singularity while scaling each column for accuracy.
        int sing = 0;

        // Calculate the full QR
        for (int k = 0; k < n; k++) {
            double scale = 0.0;

            // Each column is divided by its largest magnitude before the Householder step, so the
            // sum of squares cannot overflow.
            for (int i = k; i < n; i++) {
                scale = Math.max(scale, Math.abs(QR[0].data[i][k]));
            }

            // A zero column marks the matrix singular; c[k] stays 0, and the Q build below divides
            // by c[j].
            if (scale == 0.0) {
                sing = 1;
                d[k] = 0.0;
                c[k] = 0.0;
            } else {
                for (int i = k; i < n; i++) {
                    QR[0].data[i][k] /= scale;
                }

                double sum = 0.0;

                for (int i = k; i < n; i++) {
                    sum += QR[0].data[i][k] * QR[0].data[i][k];
                }

                // sigma takes the sign of the diagonal so adding it never cancels; c[k] is the
                // normaliser of the reflection and d[k] the diagonal of R.
                double sigma = (QR[0].data[k][k] < 0.0 ? -Math.abs(Math.sqrt(sum)) : Math.abs(Math.sqrt(sum)));
                QR[0].data[k][k] += sigma;
                c[k] = sigma * QR[0].data[k][k];
                d[k] = -scale * sigma;

                for (int j = k + 1; j < n; j++) {
                    sum = 0.0;

                    for (int i = k; i < n; i++) {
                        sum += QR[0].data[i][k] * QR[0].data[i][j];
                    }
                    double tau = sum / c[k];

                    for (int i = k; i < n; i++) {
                        QR[0].data[i][j] -= tau * QR[0].data[i][k];
                    }

                }
            }
        } // for(k...

        // The loop already set d[n-1] to -scale*sigma for the last column; the sign flip follows
        // that value.
        d[n - 1] *= -1.0;

        if (d[n - 1] == 0) {
            sing = 1;
        }

        QR[1].setDiagonal(d);

        if (sing == 1) {
            System.out.println("Matrix::qrd() - QR Decomposition is singular!");
        }

        // Build Q from the Householder vectors: get the P_j matrices
        Matrix[] Qj = new Matrix[n - 1];
        Matrix uvec = new Matrix(n, 1);

        for (int i = 0; i < n - 1; i++) {
            Qj[i] = new Matrix(n, n);
        }
        for (int j = 0; j < n - 1; j++) {
            for (int i = 0; i < j; i++) {
                uvec.data[i][0] = 0.0;
            }

            for (int i = j; i < n; i++) {
                uvec.data[i][0] = QR[0].data[i][j];
            }

            // P_j = I - u u' / c[j], with u zero above row j, is the Householder reflector for
            // step j.
            Matrix temp = uvec.multiply_MMt();
            Matrix scaletemp = temp.scale(1.0 / c[j]);
            Qj[j].setDiagonal(1.0);
            Matrix subtemp = sub(Qj[j], scaletemp);

            Qj[j] = subtemp.copy();
        }

        Matrix Q = new Matrix(n, n);
        Q.setDiagonal(1.0);

        // Q = P_0 * P_1 * ... * P_(n-2); n-1 reflectors are enough because the last column needs
        // none.
        for (int j = 0; j < n - 1; j++) {
            Q = multiply(Q, Qj[j]);
        }

        // R's strict upper triangle is copied from the reduced matrix; the diagonal comes from d.
        for (int j = 0; j < n; j++) {
            for (int k = 0; k < j; k++) {
                QR[1].data[k][j] = QR[0].data[k][j];
            }
        }
        QR[1].setDiagonal(d);

        QR[0] = Q.copy();
        return (QR);
    }

    /**
     * Computes the L and U decomposition of the square Matrix mtx.
     *
     * The returned matrix is either identical to the L and U matrices in the factorization, or it is null in which case mtx was
     * singular, and could not be factored.
     *
     * @param mtx Matrix to factor
     *
     * @return an array of matrices [0] = L and U factors [1] the row permutation vector [2] d - +1 or -1 depending on
     * whether the number of row interchanges was even or odd
     */
    public static Matrix[] LU_decomposition(Matrix mtx) {
        int size = mtx.getRows();
        int imax = 0;
        final int nmax = 1000; // max number of elements

        // VV holds the reciprocal of each row's largest magnitude for implicit pivoting, so the
        // matrix may have at most 1000 rows.
        double VV[] = new double[nmax];
        Matrix mtx_outvect_output[] = new Matrix[3];

        Matrix mtxNew = mtx.copy();
        Matrix output = new Matrix(1, 1);
        Matrix outvect = new Matrix(size, 1);
        output.data[0][0] = 1.0;

        for (int i = 0; i < size; i++) {
            double aamax = 0.0;

            for (int j = 0; j < size; j++) {
                if (Math.abs(mtxNew.data[i][j]) > aamax) {
                    aamax = Math.abs(mtxNew.data[i][j]);
                }
            } // for

            // A row of zeros makes the matrix singular; the method returns null, and the Exception
            // object built here is never thrown.
            if (aamax == 0.0) {
                // input matrix is singular
                Exception e = new Exception();
                e.fillInStackTrace();
                return (null);
            }

            VV[i] = 1.0 / aamax;
        } // for

        // Crout's method, column by column: the upper part of column j is finished first, then the
        // lower part, and the scaled largest lower entry is chosen as pivot.
        for (int j = 0; j < size; j++) {
            if (j > 0) {
                for (int i = 0; i < j; i++) {
                    double sum = mtxNew.data[i][j];

                    if (i > 0) {
                        for (int k = 0; k < i; k++) {
                            sum -= mtxNew.data[i][k] * mtxNew.data[k][j];
                        }

                        mtxNew.data[i][j] = sum;
                    }
                } // for i
            }

            double aamax = 0.0;

            for (int i = j; i < size; i++) {
                double sum = mtxNew.data[i][j];

                if (j > 0) {
                    for (int k = 0; k < j; k++) {
                        sum -= mtxNew.data[i][k] * mtxNew.data[k][j];
                    }

                    mtxNew.data[i][j] = sum;
                }

                // Pivot choice compares values scaled by their row's largest entry, so a row's
                // overall size does not decide the pivot.
                double dnum = VV[i] * Math.abs(sum);

                // Uses >= so a later row wins ties; all-zero lower entries still give a valid
                // imax.
                if (dnum >= aamax) {
                    imax = i;
                    aamax = dnum;
                }
            } // for i

            if (j != imax) {
                // swap rows imax and j
                for (int k = 0; k < size; k++) {
                    double dnum = mtxNew.data[imax][k];
                    mtxNew.data[imax][k] = mtxNew.data[j][k];
                    mtxNew.data[j][k] = dnum;
                }

                // Each row interchange flips the parity sign that determinant() reads from element
                // [2].
                output.data[0][0] = -output.data[0][0];
                // The pivot row's scale factor moves with it; VV[j] is not needed again.
                VV[imax] = VV[j];
            } // if

            // The pivot index for row j is stored as a double in an n x 1 matrix.
            outvect.data[j][0] = imax;

            if (j != size - 1) //really have to check for zero matrix values
            {
                // A zero pivot becomes SMALL (1e-20) so decomposition continues for singular
                // matrices instead of dividing by zero.
                if (mtxNew.data[j][j] == 0.0) {
                    mtxNew.data[j][j] = SMALL;
                }

                double dnum = 1.0 / mtxNew.data[j][j];

                for (int i = j + 1; i < size; i++) {
                    mtxNew.data[i][j] = mtxNew.data[i][j] * dnum;
                }
            } // if

        } // for j

        if (mtxNew.data[size - 1][size - 1] == 0.0) {
            mtxNew.data[size - 1][size - 1] = SMALL;
        }

        // Returns {packed LU with the unit diagonal of L implied, pivot indices, parity +1 or -1};
        // the input mtx is not modified.
        mtx_outvect_output[0] = mtxNew;
        mtx_outvect_output[1] = outvect.copy();
        mtx_outvect_output[2] = output.copy();
        return (mtx_outvect_output);
    }

    /**
     * Backsubstitution with factorized LU matrices.
     *
     * @param mtx Factorized Matrix
     * @param size size of the system
     * @param outvect row permutation vector from LU_decomposition
     * @param output right hand side column vector, overwritten with the solution
     *
     * @return a copy of the solution column vector
     */
    public static Matrix LU_backsubstitution(Matrix mtx, int size, Matrix outvect, Matrix output) {
        double sum;
        int ll;
        int ii = -1;

        for (int i = 0; i < size; i++) {
            // Pivots are applied while forward substitution runs; a permuted element is read
            // before it is overwritten.
            ll = (int) outvect.data[i][0];
            sum = output.data[ll][0];

            output.data[ll][0] = output.data[i][0];

            // ii marks the first nonzero element of b, so leading zeros skip the inner loop; it
            // stays -1 until one is found.
            if (ii != -1) {
                for (int j = ii; j < i; j++) {
                    sum -= mtx.data[i][j] * output.data[j][0];
                }
            } else if (sum != 0.0) {
                ii = i;
            }

            output.data[i][0] = sum;
        } // for i

        for (int i = size - 1; i > -1; i--) {
            sum = output.data[i][0];

            if (i < size - 1) {
                for (int j = i + 1; j < size; j++) {
                    sum -= mtx.data[i][j] * output.data[j][0];
                }
            }

            // Back substitution divides by U's diagonal; LU_decomposition replaced exact zeros
            // there with SMALL.
            output.data[i][0] = sum / mtx.data[i][i];
        } // for i

        Matrix result = output.copy();
        return (result);
    }

    /**
     * Swap two rows of a <code>Matrix</code>
     *
     * @param i The first row to swap
     * @param j The second row to swap
     */
    public void swapRows(int i, int j) {
        for (int k = 0; k < columns; k++) {
            double tmp = data[i][k];
            data[i][k] = data[j][k];
            data[j][k] = tmp;
        }
    }

    /**
     * Swap two columns of a <code>Matrix</code>
     *
     * @param i The first column to swap
     * @param j The second column to swap
     */
    public void swapColumns(int i, int j) {
        for (int k = 0; k < rows; k++) {
            double tmp = data[k][i];
            data[k][i] = data[k][j];
            data[k][j] = tmp;
        }
    }

    /**
     * Invert this matrix using LU factorization. It is assumed that <code>this</code> is a square matrix.
     *
     * @return an instance of a <code>Matrix</code> which is the inversion of the current <code>Matrix</code> object,
     * or null if the matrix is singular
     */
    public Matrix invert() {
        int size = rows;
        Matrix temp = new Matrix(size, 1);
        Matrix mtx_outvect_output[] = null;
        Matrix result = new Matrix(size, size);
        Matrix mtx = this.copy();

        // Each column of the inverse is the solution of A x = e_j, reusing one factorisation.
        mtx_outvect_output = LU_decomposition(mtx);

        if (mtx_outvect_output == null) {
            return (null);
        }

        double max;
        double min;

        // min and max are computed but do not affect the inverse.
        max = min = Math.abs(mtx.data[0][0]);

        for (int i = 1; i < size; i++) {
            double temp2 = Math.abs(mtx.data[i][i]);

            if (temp2 > max) {
                max = temp2;
            } else if (temp2 < min) {
                min = temp2;
            }
        }

        // temp is reset to the unit vector e_j for every column because back substitution
        // overwrites it.
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                temp.data[i][0] = 0.0;
            }

            temp.data[j][0] = 1.0;

            Matrix outmtrx = LU_backsubstitution(mtx_outvect_output[0], size, mtx_outvect_output[1], temp);

            for (int i = 0; i < size; i++) {
                result.data[i][j] = outmtrx.data[i][0];
            }
        }
        return (result);
    }

    //--------------------Numerical Recipes in C -----------------------
    // Finds the eigenvalues of a symmetric matrix
    /**
     * Householder reduction of a symmetric matrix a[0..n-1][0..n-1].
     *
     * On output, a is replaced by the orthogonal matrix Q effecting the transformation.
     *
     * @param a - input matrix
     * @param n - size
     *
     * @return [0] = d, the main diagonal, [1] = e, the sub-diagonal of the tridiagonal matrix, [2] = a copy of the
     * transformation matrix
     */
    public static Matrix[] HouseholderReduction(Matrix a, int n) {
        Matrix d = new Matrix(n, 1);
        Matrix e = new Matrix(n, 1);
        Matrix[] de = new Matrix[3];

        // Works from the last row up, zeroing everything left of the subdiagonal in row i with one
        // reflector.
        for (int i = n - 1; i >= 1; i--) {
            int l = i - 1;
            double scale = 0.0;
            double h = 0.0;

            // For l == 0 there is nothing to eliminate, so the subdiagonal is taken as it stands.
            if (l > 0) {
                int k;

                for (k = 0; k <= l; k++) {
                    scale += Math.abs(a.data[i][k]);
                }

                if (scale == 0.0) {
                    e.data[i][0] = a.data[i][l];
                } else {
                    for (k = 0; k <= l; k++) {
                        a.data[i][k] /= scale;
                        h += a.data[i][k] * a.data[i][k];
                    }

                    double f = a.data[i][l];
                    // g takes the sign opposite to f so that f - g adds magnitudes and does not
                    // cancel.
                    double g = (f > 0.0 ? -Math.sqrt(h) : Math.sqrt(h));
                    e.data[i][0] = scale * g;
                    h -= f * g;
                    a.data[i][l] = f - g;
                    f = 0.0;

                    int j;

                    for (j = 0; j <= l; j++) {
                        // The reflector u/H is kept in column i of a for the later build of Q.
                        a.data[j][i] = a.data[i][j] / h;
                        g = 0.0;

                        for (k = 0; k <= j; k++) {
                            g += a.data[j][k] * a.data[i][k];
                        }

                        for (k = j + 1; k <= l; k++) {
                            g += a.data[k][j] * a.data[i][k];
                        }

                        e.data[j][0] = g / h;
                        f += e.data[j][0] * a.data[i][j];
                    }

                    // K = u'p / 2H; the rank-two update below forms A - q u' - u q' on the lower
                    // triangle only.
                    double hh = f / (h + h);

                    for (j = 0; j <= l; j++) {
                        f = a.data[i][j];
                        e.data[j][0] = g = e.data[j][0] - hh * f;

                        for (k = 0; k <= j; k++) {
                            a.data[j][k] -= (f * e.data[k][0] + g * a.data[i][k]);
                        }
                    }
                }
            } else {
                e.data[i][0] = a.data[i][l];
            }

            // d holds H for each row until the second pass, where d[i] != 0 marks a row whose
            // reflector must be applied.
            d.data[i][0] = h;
        }

        d.data[0][0] = 0.0;
        e.data[0][0] = 0.0;

        // Second pass builds Q in a from the stored reflectors, first row first, and replaces d
        // with the diagonal of the tridiagonal matrix.
        for (int i = 0; i < n; i++) {
            int l = i - 1;

            if (d.data[i][0] != 0.0) {
                for (int j = 0; j <= l; j++) {
                    double g = 0.0;

                    int k;

                    for (k = 0; k <= l; k++) {
                        g += a.data[i][k] * a.data[k][j];
                    }

                    for (k = 0; k <= l; k++) {
                        a.data[k][j] -= g * a.data[k][i];
                    }
                }
            }

            d.data[i][0] = a.data[i][i];
            a.data[i][i] = 1.0;

            for (int j = 0; j <= l; j++) {
                double b[] = a.data[j];
                a.data[i][j] = b[i] = 0.0;
            }
        }
        de[0] = d.copy();
        de[1] = e.copy();
        de[2] = a.copy();
        return (de);
    }

    /**
     * Householder reduction of a symmetric matrix a[0..n-1][0..n-1].
     *
     * On output, a is replaced by the orthogonal matrix Q effecting the transformation, d holds the main diagonal and
     * e the sub-diagonal of the tridiagonal matrix.
     *
     * @param a - input matrix
     * @param d - output diagonal, n x 1
     * @param e - output sub-diagonal, n x 1
     * @param n - size
     */
    public static void HouseholderReduction(Matrix a, Matrix d, Matrix e, int n) {
        for (int i = n - 1; i >= 1; i--) {
            int l = i - 1;
            double scale = 0.0;
            double h = 0.0;

            if (l > 0) {
                int k;

                for (k = 0; k <= l; k++) {
                    scale += Math.abs(a.data[i][k]);
                }

                if (scale == 0.0) {
                    e.data[i][0] = a.data[i][l];
                } else {
                    for (k = 0; k <= l; k++) {
                        a.data[i][k] /= scale;
                        h += a.data[i][k] * a.data[i][k];
                    }

                    double f = a.data[i][l];
                    double g = (f > 0.0 ? -Math.sqrt(h) : Math.sqrt(h));
                    e.data[i][0] = scale * g;
                    h -= f * g;
                    a.data[i][l] = f - g;
                    f = 0.0;

                    int j;

                    for (j = 0; j <= l; j++) {
                        a.data[j][i] = a.data[i][j] / h;
                        g = 0.0;

                        for (k = 0; k <= j; k++) {
                            g += a.data[j][k] * a.data[i][k];
                        }

                        for (k = j + 1; k <= l; k++) {
                            g += a.data[k][j] * a.data[i][k];
                        }

                        e.data[j][0] = g / h;
                        f += e.data[j][0] * a.data[i][j];
                    }

                    double hh = f / (h + h);

                    for (j = 0; j <= l; j++) {
                        f = a.data[i][j];
                        e.data[j][0] = g = e.data[j][0] - hh * f;

                        for (k = 0; k <= j; k++) {
                            a.data[j][k] -= (f * e.data[k][0] + g * a.data[i][k]);
                        }
                    }
                }
            } else {
                e.data[i][0] = a.data[i][l];
            }

            d.data[i][0] = h;
        }

        d.data[0][0] = 0.0;
        e.data[0][0] = 0.0;

        for (int i = 0; i < n; i++) {
            int l = i - 1;

            if (d.data[i][0] != 0.0) {
                for (int j = 0; j <= l; j++) {
                    double g = 0.0;

                    int k;

                    for (k = 0; k <= l; k++) {
                        g += a.data[i][k] * a.data[k][j];
                    }

                    for (k = 0; k <= l; k++) {
                        a.data[k][j] -= g * a.data[k][i];
                    }
                }
            }

            d.data[i][0] = a.data[i][i];
            a.data[i][i] = 1.0;

            for (int j = 0; j <= l; j++) {
                double b[] = a.data[j];
                a.data[i][j] = b[i] = 0.0;
            }
        }
    }

    /**
     * QL algorithm with implicit shifts, to determine the eigenvalues and eigenvectors of a real, symmetric, tridiagonal
     * matrix, or of a real, symmetric matrix previously reduced by the call to the HouseholderReduction()
     * member function.
     *
     * @param d on input: dimension n matrix Diagonal elements on output: eigenvalues
     * @param e on input: dimension n matrix First subdiagonal elements on output: destroyed
     * @param n size
     * @param z on input: Matrix output from Householder reduction. on output: kth column is normalized
     * eigenvector corresponding to d[k];
     *
     * @return a <code>Matrix</code> array [0] = d (the diagonal elements, output), [1] = z (as described above).
     */
    public Matrix[] QL_algorithm(Matrix d, Matrix e, int n, Matrix z) {
        double g, r, s;
        double c, p, f, b;
        Matrix dz[] = new Matrix[2];

        // Shifts the subdiagonal up by one so that e[i] pairs d[i] with d[i+1]; e[n-1] then
        // becomes 0.
        for (int i = 1; i < n; i++) {
            e.data[i - 1][0] = e.data[i][0];
        }

        e.data[n - 1][0] = 0.0;

        for (int l = 0; l < n; l++) {
            int iter = 0;
            int m;

            do {
                for (m = l; m < n - 1; m++) {
                    double dd = Math.abs(d.data[m][0]) + Math.abs(d.data[m + 1][0]);

                    // Negligibility test: e[m] is dropped when adding it to |d[m]| + |d[m+1]|
                    // changes nothing.
                    if (Math.abs(e.data[m][0]) + dd == dd) {
                        break;
                    }
                }

                if (m != l) {
                    // More than 30 iterations for one eigenvalue throws RuntimeException, and d, e
                    // and z are left half-updated.
                    if (iter++ == 30) {
                        System.out.println("Too many iterations in Matrix::QL_algorithm()");
                        RuntimeException ex = new RuntimeException("Forced exit of Matrix::QL_algorithm()");
                        throw ex;
                    }

                    g = (d.data[l + 1][0] - d.data[l][0]) / (2.0 * e.data[l][0]);
                    r = Math.sqrt((g * g) + 1.0);
                    // The shift g comes from the leading 2x2 block, with r's sign following g so
                    // that g + sign does not cancel.
                    double sign = (g < 0.0 ? -Math.abs(r) : Math.abs(r));
                    g = d.data[m][0] - d.data[l][0] + e.data[l][0] / (g + sign);
                    s = c = 1.0;
                    p = 0.0;

                    // Plane rotations chase the bulge from m-1 back to l; each one also rotates
                    // columns i and i+1 of z.
                    for (int i = m - 1; i >= l; i--) {
                        f = s * e.data[i][0];
                        b = c * e.data[i][0];

                        // The rotation is built from the larger of f and g so the ratio stays at 1
                        // or less.
                        if ((Math.abs(f)) >= (Math.abs(g))) {
                            c = g / f;
                            r = Math.sqrt((c * c) + 1.0);
                            e.data[i + 1][0] = f * r;
                            c *= (s = 1.0 / r);
                        } else {
                            s = f / g;
                            r = Math.sqrt((s * s) + 1.0);
                            e.data[i + 1][0] = g * r;
                            s *= (c = 1.0 / r);
                        }

                        g = d.data[i + 1][0] - p;
                        r = (d.data[i][0] - g) * s + 2.0 * c * b;
                        p = s * r;
                        d.data[i + 1][0] = g + p;
                        g = c * r - b;

                        for (int k = 0; k < n; k++) {
                            f = z.data[k][i + 1];
                            z.data[k][i + 1] = s * z.data[k][i] + c * f;
                            z.data[k][i] = c * z.data[k][i] - s * f;
                        }
                    }

                    d.data[l][0] = d.data[l][0] - p;
                    e.data[l][0] = g;
                    e.data[m][0] = 0.0;
                }
            } while (m != l);
        }

        dz[0] = d.copy();
        dz[1] = z.copy();
        return (dz);
    }

    /**
     * QL algorithm implicit, in place version.
     *
     * @param d on input: dimension n matrix Diagonal elements on output: eigenvalues
     * @param e on input: dimension n matrix First subdiagonal elements on output: destroyed
     * @param z on input: Matrix output from Householder reduction. on output: kth column is normalized
     * eigenvector corresponding to d[k];
     * @param n size
     */
    public static void QL_algorithm(Matrix d, Matrix e, Matrix z, int n) {
        double g, r, s;
        double c, p, f, b;

        for (int i = 1; i < n; i++) {
            e.data[i - 1][0] = e.data[i][0];
        }

        e.data[n - 1][0] = 0.0;

        for (int l = 0; l < n; l++) {
            int iter = 0;
            int m;

            do {
                for (m = l; m < n - 1; m++) {
                    double dd = Math.abs(d.data[m][0]) + Math.abs(d.data[m + 1][0]);

                    if (Math.abs(e.data[m][0]) + dd == dd) {
                        break;
                    }
                }

                if (m != l) {
                    if (iter++ == 30) {
                        System.out.println("Too many iterations in Matrix::QL_algorithm()");
                        RuntimeException ex = new RuntimeException("Forced exit of Matrix::QL_algorithm()");
                        throw ex;
                    }

                    g = (d.data[l + 1][0] - d.data[l][0]) / (2.0 * e.data[l][0]);
                    r = Math.sqrt((g * g) + 1.0);
                    double sign = (g < 0.0 ? -Math.abs(r) : Math.abs(r));
                    g = d.data[m][0] - d.data[l][0] + e.data[l][0] / (g + sign);
                    s = c = 1.0;
                    p = 0.0;

                    for (int i = m - 1; i >= l; i--) {
                        f = s * e.data[i][0];
                        b = c * e.data[i][0];

                        if ((Math.abs(f)) >= (Math.abs(g))) {
                            c = g / f;
                            r = Math.sqrt((c * c) + 1.0);
                            e.data[i + 1][0] = f * r;
                            c *= (s = 1.0 / r);
                        } else {
                            s = f / g;
                            r = Math.sqrt((s * s) + 1.0);
                            e.data[i + 1][0] = g * r;
                            s *= (c = 1.0 / r);
                        }

                        g = d.data[i + 1][0] - p;
                        r = (d.data[i][0] - g) * s + 2.0 * c * b;
                        p = s * r;
                        d.data[i + 1][0] = g + p;
                        g = c * r - b;

                        for (int k = 0; k < n; k++) {
                            f = z.data[k][i + 1];
                            z.data[k][i + 1] = s * z.data[k][i] + c * f;
                            z.data[k][i] = c * z.data[k][i] - s * f;
                        }
                    }

                    d.data[l][0] = d.data[l][0] - p;
                    e.data[l][0] = g;
                    e.data[m][0] = 0.0;
                }
            } while (m != l);
        }
    }

    /**
     * Wrapper to compute Symmetric Matrix eigenVectors and Eigenvalues.
     *
     * @return an array of matrices - [0] = eigenvalues sorted by decreasing magnitude, [1] = eigenvectors
     */
    public Matrix[] getSymmetricEigenValuesandVectors() {
        boolean sort = true; //sort eigenvalues and vectors by decreasing magnitude
        return (getSymmetricEigenValuesandVectors(sort));
    }

    /**
     * Wrapper to compute Symmetric Matrix eigenVectors and Eigenvalues.
     *
     * @param sort Sort the EigenValues and Vectors by decreasing magnitude before returning
     *
     * @return an array of matrices - [0] = eigenvalues, [1] = eigenvectors
     */
    public Matrix[] getSymmetricEigenValuesandVectors(boolean sort) {
        int size = this.rows;
        Matrix a = new Matrix(size, size);
        // dz is allocated but not used.
        Matrix dz = new Matrix(size + 1, size + 1);
        Matrix d = new Matrix(size, 1);
        Matrix e = new Matrix(size, 1);
        Matrix eigen_vec = new Matrix(size, size);
        Matrix eigen_val = new Matrix(1, size);
        Matrix eigval_eigvec[] = new Matrix[2];

        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                a.data[i][j] = this.data[i][j];
            }
        }

        // Works on a copy a, so this matrix is not modified; both steps run in place on a, d and
        // e.
        HouseholderReduction(a, d, e, size);
        QL_algorithm(d, e, a, size);

        Matrix[] dzarray = new Matrix[2];
        dzarray[0] = d;
        dzarray[1] = a;
        // Exchange sort by decreasing absolute value; each value swap moves its eigenvector column
        // with it.
        if (sort) {
            //eigenValues eigen vectors
            for (int i = 0; i < dzarray[0].getRows(); i++) {
                for (int j = i + 1; j < dzarray[0].getRows(); j++) {

                    if (Math.abs(dzarray[0].data[i][0]) < Math.abs(dzarray[0].data[j][0])) {
                        dzarray[0].swapRows(i, j);
                        dzarray[1].swapColumns(i, j);
                    }
                }
            }
        }
        for (int i = 0; i < size; i++) {
            eigen_val.data[0][i] = dzarray[0].data[i][0];
            for (int j = 0; j < size; j++) {
                eigen_vec.data[i][j] = dzarray[1].data[i][j];
            }
        }

        eigval_eigvec[0] = eigen_val.copy();
        eigval_eigvec[1] = eigen_vec.copy();


        return (eigval_eigvec);
    }

    /**
     * Singular value decomposition.
     *
     * A = U*W*V' The singular values are returned in column order, unsorted.
     *
     * @return U, W and V matrices.
     */
    public Matrix[] MAXsvd() {
        // Singular values come back unsorted, so W[0][0] is not necessarily the largest.
        return (MAXsvd(false));
    }

    /**
     * Singular value decomposition.
     *
     * A = U*W*V'
     *
     * @param sortValues so set to true if you want to sort singular values from largest to smallest. If not singular values
     * are returned in column order.
     *
     * @return U, W and V matrices.
     */
    public Matrix[] MAXsvd(boolean sortValues) {
        // Returns {U (m x n), W (n x n diagonal), V (n x n)}; this matrix is only read, never
        // modified.
        int m = this.getRows();
        int n = this.getColumns();
        Matrix uwv[] = new Matrix[3];
        uwv[0] = new Matrix(m, n);
        uwv[1] = new Matrix(n, n);
        uwv[2] = new Matrix(n, n);

        //copy this matrix into u
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                uwv[0].data[i][j] = data[i][j];
            }
        }

        Matrix rv1 = new Matrix(1, n);
        double anorm = 0.0;
        double scale = 0.0;
        double g = 0.0;
        int l = 0;
        int nm = 0;

        // Householder reduction to bidiagonal form
        for (int i = 0; i < n; i++) {
            l = i + 1;
            // rv1[i] receives scale*g left over from the previous row step, which is the
            // superdiagonal element of the bidiagonal form; on the first pass scale and g are both
            // 0.
            rv1.data[0][i] = scale * g;

            double s = 0.0;
            scale = 0.0;
            g = 0.0;

            if (i < m) {
                int k;
                for (k = i; k < m; k++) {
                    scale += Math.abs(uwv[0].data[k][i]);
                }

                if (scale != 0.0) {
                    for (k = i; k < m; k++) {
                        uwv[0].data[k][i] /= scale;
                        s += uwv[0].data[k][i] * uwv[0].data[k][i];
                    }

                    double f = uwv[0].data[i][i];
                    // g takes the sign opposite to f, so f - g adds magnitudes and the Householder
                    // vector loses no digits to cancellation.
                    g = (f < 0.0) ? Math.abs(Math.sqrt(s)) : -1.0 * Math.abs(Math.sqrt(s));
                    double h = f * g - s;
                    uwv[0].data[i][i] = f - g;

                    if (i != n - 1) {
                        for (int j = l; j < n; j++) {
                            s = 0.0;

                            for (k = i; k < m; k++) {
                                s += uwv[0].data[k][i] * uwv[0].data[k][j];
                            }

                            f = s / h;

                            for (k = i; k < m; k++) {
                                uwv[0].data[k][j] += f * uwv[0].data[k][i];
                            }
                        } // for j
                    } // if

                    for (k = i; k < m; k++) {
                        uwv[0].data[k][i] *= scale;
                    }
                } // if(scale != 0.0)
            } // if (i < m)

            // Diagonal element of the bidiagonal form, stored in W before the column step's scale
            // and g are reset for the row step.
            uwv[1].data[i][i] = scale * g;
            scale = 0.0;
            s = 0.0;
            g = 0.0;

            if (i < m && (i != n - 1)) {
                int k;

                for (k = l; k < n; k++) {
                    scale += Math.abs(uwv[0].data[i][k]);
                }

                if (scale != 0.0) {
                    for (k = l; k < n; k++) {
                        uwv[0].data[i][k] /= scale;
                        s += uwv[0].data[i][k] * uwv[0].data[i][k];
                    }

                    double f = uwv[0].data[i][l];
                    g = (f < 0.0) ? Math.abs(Math.sqrt(s)) : -1.0 * Math.abs(Math.sqrt(s));

                    double h = f * g - s;
                    uwv[0].data[i][l] = f - g;

                    for (k = l; k < n; k++) {
                        rv1.data[0][k] = uwv[0].data[i][k] / h;
                    }

                    if (i != m - 1) {
                        for (int j = l; j < m; j++) {
                            s = 0.0;

                            for (k = l; k < n; k++) {
                                s += uwv[0].data[j][k] * uwv[0].data[i][k];
                            }

                            for (k = l; k < n; k++) {
                                uwv[0].data[j][k] += s * rv1.data[0][k];
                            }
                        } // for j
                    } // if

                    for (k = l; k < n; k++) {
                        uwv[0].data[i][k] *= scale;
                    }
                } // if
            } // if(i < m)

            // anorm keeps the largest |diagonal| + |superdiagonal| over the bidiagonal and is the
            // scale for every negligibility test during diagonalisation.
            anorm = (anorm > (Math.abs(uwv[1].data[i][i]) + Math.abs(rv1.data[0][i])) ? anorm
                    : (Math.abs(uwv[1].data[i][i]) + Math.abs(rv1.data[0][i])));
        } // for(int i=0...

        // Accumulation of right-hand transformations
        for (int i = n - 1; i >= 0; i--) {
            if (i < n - 1) {
                if (g != 0.0) {
                    int j;

                    for (j = l; j < n; j++) {
                        // Dividing first by U[i][l] and then by g, rather than by their product,
                        // keeps the intermediate value from underflowing.
                        uwv[2].data[j][i] = (uwv[0].data[i][j] / uwv[0].data[i][l]) / g;
                        /* double division to avoid underflow */
                    }

                    for (j = l; j < n; j++) {
                        double s = 0.0;

                        int k;

                        for (k = l; k < n; k++) {
                            s += uwv[0].data[i][k] * uwv[2].data[k][j];
                        }

                        for (k = l; k < n; k++) {
                            uwv[2].data[k][j] += s * uwv[2].data[k][i];
                        }
                    } // for(j=l...
                } // if(g != 0.0)

                for (int j = l; j < n; j++) {
                    uwv[2].data[i][j] = uwv[2].data[j][i] = 0.0;
                }
            } // if(i < n-1)

            uwv[2].data[i][i] = 1.0;

            g = rv1.data[0][i];
            l = i;
        } // for(int i=n-1..

        int minval;
        // Only min(m, n) left transformations exist; when m < n the remaining columns of U keep
        // the values they had after the bidiagonal step.
        if (m < n) {
            minval = m;
        } else {
            minval = n;
        }

        // Accumulation of left-hand transformations
        for (int i = minval - 1; i >= 0; i--) {
            l = i + 1;
            g = uwv[1].data[i][i];

            if (i < n - 1) {
                for (int j = l; j < n; j++) {
                    uwv[0].data[i][j] = 0.0;
                }
            }

            if (g != 0.0) {
                g = 1.0 / g;

                if (i != n - 1) {
                    for (int j = l; j < n; j++) {
                        double s = 0.0;

                        int k;

                        for (k = l; k < m; k++) {
                            s += uwv[0].data[k][i] * uwv[0].data[k][j];
                        }

                        double f = (s / uwv[0].data[i][i]) * g;

                        for (k = i; k < m; k++) {
                            uwv[0].data[k][j] += f * uwv[0].data[k][i];
                        }
                    } // for(int j=l...)
                } // if(i != n-1)

                for (int j = i; j < m; j++) {
                    uwv[0].data[j][i] *= g;
                }
            } // if(g != 0.0)
            else {
                for (int j = i; j < m; j++) {
                    uwv[0].data[j][i] = 0.0;
                }
            }

            // Adds 1 to the diagonal after the column was scaled by 1/g, finishing the column of
            // the accumulated orthogonal factor.
            ++uwv[0].data[i][i];
        } // for(int i=minval-1...)

        // Diagonalization of the bidiagonal form
        for (int k = n - 1; k >= 0; k--) {
            int its = 0;

            while (its <= 29) {
                int flag = 1;

                for (l = k; l >= 0; l--) {
                    nm = l - 1;

                    // Underflow test: adding the off-diagonal magnitude to anorm leaves anorm
                    // unchanged when that magnitude falls below its last bit, so the element
                    // counts as zero and the matrix splits at l.
                    if ((Math.abs(rv1.data[0][l])) + anorm == anorm) {
                        flag = 0;

                        break;
                    }

                    // A negligible diagonal element one step above l means the bidiagonal can be
                    // split, but only after its off-diagonal is cancelled; flag stays 1 so the
                    // rotation loop below does that.
                    if ((Math.abs(uwv[1].data[nm][nm])) + anorm == anorm) {
                        break;
                    }
                } // for(while l...)

                // flag is 1 only when the scan stopped on a negligible W[nm][nm]; Givens rotations
                // then chase rv1[l..k] to zero and fold them into columns nm and i of U.
                if (flag != 0) {
                    double c = 0.0;

                    double s = 1.0;

                    for (int i = l; i <= k; i++) {
                        double f = s * rv1.data[0][i];

                        rv1.data[0][i] = c * rv1.data[0][i];

                        if ((Math.abs(f)) + anorm != anorm) {
                            g = uwv[1].data[i][i];

                            double h = pythag(f, g);
                            uwv[1].data[i][i] = h;
                            h = 1.0 / h;
                            c = g * h;
                            s = -f * h;

                            for (int j = 0; j < m; j++) {
                                double y = uwv[0].data[j][nm];
                                double z = uwv[0].data[j][i];
                                uwv[0].data[j][nm] = y * c + z * s;
                                uwv[0].data[j][i] = z * c - y * s;
                            }
                        }
                    } // for(l..)
                } // if(flag)

                double z = uwv[1].data[k][k];

                // The block has shrunk to one element, so W[k][k] is a converged singular value; a
                // negative value is made positive and the matching column of V negated so that A =
                // U*W*V' still holds.
                if (l == k) {
                    if (z < 0.0) {
                        uwv[1].data[k][k] = -z;

                        for (int j = 0; j < n; j++) {
                            uwv[2].data[j][k] = -uwv[2].data[j][k];
                        }
                    } // if(z < 0.0)

                    break;
                } // if(l==k)

                // The while loop stops after its == 29, so this message never fires; the last
                // iteration runs and its result is kept as it stands.
                if (its == 30) {
                    System.out.println("no convergence in 30 svdcmp iterations.");
                }

                double x = uwv[1].data[l][l];

                nm = k - 1;

                double y = uwv[1].data[nm][nm];
                g = rv1.data[0][nm];
                double h = rv1.data[0][k];
                // Shift from the trailing 2x2 block of the bidiagonal; f starts the implicit QR
                // sweep from x = W[l][l] toward the eigenvalue of that block nearest z.
                double f = ((y - z) * (y + z) + (g - h) * (g + h)) / (2.0 * h * y);
                g = pythag(f, 1.0);
                // temp takes the sign of f so that f + temp never cancels toward zero.
                double temp = (f < 0.0) ? -Math.abs(g) : Math.abs(g);
                f = ((x - z) * (x + z) + h * (y / (f + temp) - h)) / x;

                double c = 1.0;

                double s = 1.0;

                // Each pass applies one right rotation (into V) and one left rotation (into U),
                // pushing the bulge one place down the bidiagonal from l to k.
                for (int j = l; j <= nm; j++) {
                    int i = j + 1;
                    g = rv1.data[0][i];
                    y = uwv[1].data[i][i];
                    h = s * g;
                    g = c * g;
                    z = pythag(f, h);
                    rv1.data[0][j] = z;
                    c = f / z;
                    s = h / z;
                    f = x * c + g * s;
                    g = g * c - x * s;
                    h = y * s;
                    y *= c;

                    int jj;
                    for (jj = 0; jj < n; jj++) {
                        x = uwv[2].data[jj][j];
                        z = uwv[2].data[jj][i];
                        uwv[2].data[jj][j] = x * c + z * s;
                        uwv[2].data[jj][i] = z * c - x * s;
                    }

                    z = pythag(f, h);
                    uwv[1].data[j][j] = z;

                    // When z is zero the rotation angle is arbitrary; c and s keep their previous
                    // values instead of dividing by zero.
                    if (z != 0.0) {
                        z = 1.0 / z;
                        c = f * z;
                        s = h * z;
                    }

                    f = c * g + s * y;
                    x = c * y - s * g;

                    for (jj = 0; jj < m; jj++) {
                        y = uwv[0].data[jj][j];
                        z = uwv[0].data[jj][i];
                        uwv[0].data[jj][j] = y * c + z * s;
                        uwv[0].data[jj][i] = z * c - y * s;
                    }
                } // for(jj< m..)

                // After the sweep the chased element at l is zero, rv1[k] and W[k][k] take the new
                // trailing values, and the next iteration tests convergence again.
                rv1.data[0][l] = 0.0;
                rv1.data[0][k] = f;
                uwv[1].data[k][k] = x;
                ++its;

            } // while(its <= 29)

        } // for(int k=n-1...)

        // Selection-style swap sort, largest singular value first; the columns of U and V move
        // with their values so that U*W*V' is unchanged.
        if (sortValues) { //sort singular values
            for (int i = 0; i < uwv[1].getRows(); i++) {
                for (int j = i + 1; j < uwv[1].getRows(); j++) {

                    if (uwv[1].data[i][i] < uwv[1].data[j][j]) {
                        uwv[0].swapColumns(i, j);
                        //swap singular values
                        double tmp = uwv[1].data[i][i];

                        uwv[1].data[i][i] = uwv[1].data[j][j];

                        uwv[1].data[j][j] = tmp;
                        
                        // Both swapped columns of U and of V are negated together; each product
                        // U[:,i]*w*V[:,i]' keeps its sign, so the factorisation still holds.
                        uwv[2].swapColumns(i, j);
                        //negate the swapped columns of U
                        for (int k = 0; k < uwv[0].getRows(); k++) {
                            uwv[0].data[k][i] *= -1;
                            uwv[0].data[k][j] *= -1;
                        }
                        //negate the swapped columns of V
                        for (int k = 0; k < uwv[2].getRows(); k++) {
                            uwv[2].data[k][i] *= -1;
                            uwv[2].data[k][j] *= -1;
                        }
                    }
                }
            }

        }

        return (uwv);
    }

    /**
     * Calculate sqrt(a*a + b*b) without destructive underflow or overflow
     *
     * @param a first value
     *
     * @param b second value
     *
     * @return the pythag function of a and b
     */
    double pythag(double a, double b) {
        // Divides by the larger magnitude so the squared ratio lies in [0,1]; for example a =
        // 3e200 and b = 4e200 give 4e200 * sqrt(1 + 0.5625) = 5e200 with no overflow.
        double absa = Math.abs(a);
        double absb = Math.abs(b);

        if (absa > absb) {
            double temp = absb / absa;
            return (absa * Math.sqrt((1.0 + temp * temp)));
        } else {
            double temp = absa / absb;
            // Both inputs zero gives 0 instead of 0/0 = NaN.
            return (absb == 0.0 ? 0.0 : absb * Math.sqrt((1.0 + temp * temp)));
        }
    }

    /**
     * Balances a matrix, does not permute, only scale.
     */
    public void balance_old() {
        final double RADIX = 2.0;
        int n = this.getRows();
        final double sqrdx = RADIX * RADIX;
        int last = 0;
        while (last == 0) {
            last = 1;
            for (int i = 0; i < n; i++) {
                double c = 0.0;
                double r = 0.0;

                for (int j = 0; j < n; j++) {
                    if (j != i) {
                        c += Math.abs(data[j][i]);
                        r += Math.abs(data[i][j]);
                    } // if
                } // for
                // A row or column with zero off-diagonal sum isolates an eigenvalue and is left as
                // it is.
                if (c != 0.0 && r != 0.0) { //If both are zero, it means that there is isolated eigenvalue. Leave it alone...

                    double g = r / RADIX;
                    double f = 1.0;
                    double s = c + r;

                    while (c < g) {
                        f *= RADIX;
                        c *= sqrdx;
                    }

                    g = r * RADIX;

                    while (c > g) {
                        f /= RADIX;
                        c /= sqrdx;
                    }

                    // Same 5 percent rule as balance(), but this matrix is scaled in place and the
                    // scale factors are not kept.
                    if ((c + r) / f < 0.95 * s) {
                        last = 0;
                        g = 1.0 / f;

                        for (int j = 0; j < n; j++) {
                            data[i][j] *= g;
                        }

                        for (int j = 0; j < n; j++) {
                            data[j][i] *= f;
                        }
                    } // if

                } // if c && r
            } // for (int i=0...)
        } // while
    }

    //-------------------------------------------------------------------
    /**
     * QR algorithm for a balanced matrix from Numerical Recipes from C.
     *
     * Computes the eigenvalues of a Hessenberg matrix a[0..n-1][0..n-1]; the real parts are stored in wr and the
     * imaginary parts in wi.
     */
    public void Hessenberg_QR_decomposition(Matrix a, double wr[], double wi[]) {

        int i, its, j, k, l, m, nn, mmin, n;
        double x, y, z, w, v, u, t, s = 0.0, r = 0.0, q = 0.0, p = 0.0, anorm;
        n = this.getRows();
        anorm = Math.abs(a.data[0][0]);
        for (i = 1; i < n; i++) {
            for (j = i - 1; j < n; j++) {
                anorm += Math.abs(a.data[i][j]);
            }
        }
        // nn counts rows still unconverged; the indices here are 0-based, so the active block is
        // rows l..nn-1.
        nn = n;
        t = 0;

        while (nn >= 1) {
            its = 0;
            do {
                // look for a single small subdiagonal element
                for (l = nn - 1; l >= 1; l--) {
                    s = Math.abs(a.data[l - 1][l - 1]) + Math.abs(a.data[l][l]);
                    if (s == 0) {
                        s = anorm;
                    }
                    // Test for negligible size: adding the subdiagonal to s leaves s unchanged.
                    if ((Math.abs(a.data[l][l - 1]) + s) == s) {
                        break;
                    }
                }
                x = a.data[nn - 1][nn - 1];

                if (l == nn - 1) { //  //one root found...
                    wr[nn - 1] = x + t;
                    wi[nn - 1] = 0.0;
                    nn = nn - 1;
                } else {
                    y = a.data[nn - 2][nn - 2];
                    w = a.data[nn - 1][nn - 2] * a.data[nn - 2][nn - 1];

                    if (l != nn - 2) {
                        // no roots found, continue iteration
                        if (its == 30) {
                            System.out.println("Too many iterations in HQR");
                            // Gives up after 30 iterations on one eigenvalue; entries of wr and wi
                            // not yet reached keep their previous contents.
                            return;
                        }
                        if (its == 10 || its == 20) { //form exceptional shift.

                            t = t + x;
                            for (i = 0; i < nn; i++) {
                                a.data[i][i] = a.data[i][i] - x;
                            }

                            s = Math.abs(a.data[nn - 1][nn - 2]) + Math.abs(a.data[nn - 2][nn - 3]);
                            x = y = 0.75 * s;
                            w = -0.4375 * s * s;
                        }

                        ++its;
                        for (m = nn - 3; m >= l; m--) { // Form shift and then look for 2 consecutive small subdiagonal elements

                            z = a.data[m][m];
                            r = x - z;
                            s = y - z;

                            p = (r * s - w) / a.data[m + 1][m] + a.data[m][m + 1];
                            q = a.data[m + 1][m + 1] - z - r - s;
                            r = a.data[m + 2][m + 1];
                            s = Math.abs(p) + Math.abs(q) + Math.abs(r);

                            p /= s;
                            q /= s;
                            r /= s; // scale polynomial

                            if (m == l) {
                                break;
                            }
                            u = Math.abs(a.data[m][m - 1]) * (Math.abs(q) + Math.abs(r));
                            v = Math.abs(p) * (Math.abs(a.data[m - 1][m - 1]) + Math.abs(z) + Math.abs(a.data[m + 1][m + 1]));

                            if (u + v == v) {
                                break;
                            }
                        } // for(m=nn...)

                        for (i = m + 2; i < nn; i++) {
                            a.data[i][i - 2] = 0.0;

                            if (i != m + 2) {
                                a.data[i][i - 3] = 0.0;
                            }
                        }

                        for (k = m; k < nn - 1; k++) {
                            // Double QR step on row l to nn and column m to nn

                            if (k != m) {
                                p = a.data[k][k - 1];
                                q = a.data[k + 1][k - 1];
                                r = 0.0;

                                if (k != nn - 2) {
                                    r = a.data[k + 2][k - 1];
                                }

                                if ((x = Math.abs(p) + Math.abs(q) + Math.abs(r)) != 0.0) {
                                    p /= x;
                                    q /= x;
                                    r /= x;
                                }
                            }

                            double sign = (p < 0.0 ? -Math.abs(Math.sqrt(p * p + q * q + r * r)) : Math.abs(Math.sqrt(p * p + q * q + r * r)));
                            if ((s = sign) != 0.0) {
                                if (k == m) {
                                    if (l != m) {
                                        a.data[k][k - 1] = -a.data[k][k - 1];
                                    }
                                } else {
                                    a.data[k][k - 1] = -s * x;
                                }

                                p += s;
                                x = p / s;
                                y = q / s;
                                z = r / s;
                                q /= p;
                                r /= p;
                                for (j = k; j < nn; j++) { // Row modification

                                    p = a.data[k][j] + q * a.data[k + 1][j];

                                    if (k != nn - 2) {
                                        p += r * a.data[k + 2][j];
                                        a.data[k + 2][j] -= p * z;
                                    }

                                    a.data[k + 1][j] -= p * y;
                                    a.data[k][j] -= p * x;
                                } // for(j=k;...)

                                mmin = nn < k + 4 ? nn : k + 4;

                                // Unlike hqr2, the column update starts at row l, because only
                                // eigenvalues are needed, not the full Schur form.
                                for (i = l; i < mmin; i++) { // Column modification
                                    p = x * a.data[i][k] + y * a.data[i][k + 1];

                                    if (k != nn - 2) {
                                        p += z * a.data[i][k + 2];
                                        a.data[i][k + 2] -= p * r;
                                    }
                                    a.data[i][k + 1] -= p * q;
                                    a.data[i][k] -= p;
                                } // for(i=l;...)
                            } // if(s != 0.0)
                        } // for(k=m...)
                    } // if
                    else { //Two roots found...
                        p = 0.5 * (y - x);
                        q = p * p + w;
                        z = Math.sqrt(Math.abs(q));

                        x = x + t;

                        if (q >= 0.0) {
                            double sign2 = (p < 0.0 ? -Math.abs(z) : Math.abs(z));
                            z = p + sign2;
                            wr[nn - 1] = wr[nn - 2] = x + z;
                            if (z != 0.0) {
                                wr[nn - 1] = x - w / z;
                            }
                            wi[nn - 1] = wi[nn - 2] = 0.0;
                        } else {

                            wr[nn - 1] = wr[nn - 2] = x + p;
                            wi[nn - 1] = z;
                            wi[nn - 2] = -z;
                        }
                        nn -= 2;
                    } // else --> two roots found...
                }
            } while (l < nn - 2);
        } // while roots remain
    } // QR algorithm

    //-----------------------------------------------------------------------
    /**
     * QR algorithm for a previous balanced matrix from Numerical Recipes from C
     *
     * Returns the eigenvalues of a Hessenberg matrix H[0..n-1][0..n-1]
     * <p>
     * This method returns null if the calculation encountered a problem. Otherwise it returns the vector with the eigenvalues.
     * The returned vector contains the double arrays holding the real and imaginary parts which can be accessed
     * using vector.elementAt(0) and (1)
     */
    public static Vector Hessenberg_QR_decomposition(Matrix a) {
        double wr[] = new double[a.getRows()];
        double wi[] = new double[a.getRows()];

        int i, its, j, k, l, m, nn, mmin, n;
        double x, y, z, w, v, u, t, s = 0.0, r = 0.0, q = 0.0, p = 0.0, anorm;

        n = a.getRows();
        anorm = Math.abs(a.data[0][0]);
        for (i = 1; i < n; i++) {
            for (j = i - 1; j < n; j++) {
                anorm += Math.abs(a.data[i][j]);
            }
        }

        nn = n;
        t = 0;

        while (nn >= 1) {
            its = 0;
            do {
                // indices nn, l, m, k are 1-based here
                for (l = nn; l >= 2; l--) {
                    s = Math.abs(a.data[l - 2][l - 2]) + Math.abs(a.data[l - 1][l - 1]);
                    if (s == 0) {
                        s = anorm;
                    }

                    if ((Math.abs(a.data[l - 1][l - 2]) + s) == s) {
                        break;
                    }
                } //for l

                x = a.data[nn - 1][nn - 1];
                if (l == nn) { //  //one root found...
                    wr[nn - 1] = x + t;
                    wi[nn - 1] = 0.0;

                    nn = nn - 1;
                } else {
                    y = a.data[nn - 2][nn - 2];
                    w = a.data[nn - 1][nn - 2] * a.data[nn - 2][nn - 1];

                    if (l != nn - 1) { // no roots found, continue iteration

                        if (its == 30) {
                            System.out.println("Too many iterations in HQR");
                            // Returns null on non-convergence, so callers must check for it before
                            // reading wr and wi.
                            return (null);
                        }

                        if (its == 10 || its == 20) { //form exceptional shift.

                            t = t + x;
                            for (i = 1; i <= nn; i++) {
                                a.data[i - 1][i - 1] = a.data[i - 1][i - 1] - x;
                            }
                            s = Math.abs(a.data[nn - 1][nn - 2]) + Math.abs(a.data[nn - 2][nn - 3]);
                            x = y = 0.75 * s;
                            w = -0.4375 * s * s;
                        }

                        ++its;

                        for (m = nn - 2; m >= l; m--) { // Form shift and then look for 2 consecutive small subdiagonal elements

                            z = a.data[m - 1][m - 1];
                            r = x - z;
                            s = y - z;
                            p = (r * s - w) / a.data[m][m - 1] + a.data[m - 1][m];
                            q = a.data[m][m] - z - r - s;
                            r = a.data[m + 1][m];

                            s = Math.abs(p) + Math.abs(q) + Math.abs(r);

                            p /= s;
                            q /= s;
                            r /= s; // scale polynomial

                            if (m == l) {
                                break;
                            }

                            u = Math.abs(a.data[m - 1][m - 2]) * (Math.abs(q) + Math.abs(r));
                            v = Math.abs(p) * (Math.abs(a.data[m - 2][m - 2]) + Math.abs(z) + Math.abs(a.data[m][m]));

                            if (u + v == v) {
                                break;
                            }
                        } // for(m=nn-2...)

                        for (i = m + 2; i <= nn; i++) {
                            a.data[i - 1][i - 3] = 0.0;

                            if (i != m + 2) {
                                a.data[i - 1][i - 4] = 0.0;
                            }

                        }

                        for (k = m; k <= nn - 1; k++) {
                            // Double QR step on row l to nn and column m to nn

                            if (k != m) {
                                p = a.data[k - 1][k - 2];
                                q = a.data[k][k - 2];
                                r = 0.0;

                                if (k != nn - 1) {
                                    r = a.data[k + 1][k - 2];
                                }

                                if ((x = Math.abs(p) + Math.abs(q) + Math.abs(r)) != 0.0) {
                                    p /= x;
                                    q /= x;
                                    r /= x;
                                }
                            }

                            double sign = (p < 0.0 ? -Math.abs(Math.sqrt(p * p + q * q + r * r)) : Math.abs(Math.sqrt(p * p + q * q + r * r)));
                            if ((s = sign) != 0.0) {
                                if (k == m) {
                                    if (l != m) {
                                        a.data[k - 1][k - 2] = -a.data[k - 1][k - 2];
                                    }
                                } else {
                                    a.data[k - 1][k - 2] = -s * x;
                                }

                                p += s;
                                x = p / s;
                                y = q / s;
                                z = r / s;
                                q /= p;
                                r /= p;
                                for (j = k; j <= nn; j++) { // Row modification

                                    p = a.data[k - 1][j - 1] + q * a.data[k][j - 1];

                                    if (k != nn - 1) {
                                        p += r * a.data[k + 1][j - 1];
                                        a.data[k + 1][j - 1] -= p * z;
                                    }

                                    a.data[k][j - 1] -= p * y;
                                    a.data[k - 1][j - 1] -= p * x;

                                } // for(j=k;...)

                                mmin = nn < k + 3 ? nn : k + 3;

                                for (i = l; i <= mmin; i++) { // Column modification
                                    p = x * a.data[i - 1][k - 1] + y * a.data[i - 1][k];
                                    if (k != nn - 1) {
                                        p += z * a.data[i - 1][k + 1];
                                        a.data[i - 1][k + 1] -= p * r;
                                    }

                                    a.data[i - 1][k] -= p * q;
                                    a.data[i - 1][k - 1] -= p;

                                } // for(i=l;...)
                            } // if(s != 0.0)
                        } // for(k=m...)
                    } // if
                    else { //Two roots found...
                        p = 0.5 * (y - x);
                        q = p * p + w;
                        z = Math.sqrt(Math.abs(q));

                        x = x + t;

                        if (q >= 0.0) {
                            double sign2 = (p < 0.0 ? -Math.abs(z) : Math.abs(z));
                            z = p + sign2;
                            wr[nn - 1] = wr[nn - 2] = x + z;
                            if (z != 0.0) {
                                wr[nn - 1] = x - w / z;
                            }
                            wi[nn - 1] = wi[nn - 2] = 0.0;
                        } else {

                            wr[nn - 1] = wr[nn - 2] = x + p;
                            wi[nn - 1] = z;
                            wi[nn - 2] = -z;
                        }

                        nn -= 2;
                    } // else --> two roots found...
                }
            } while (l < nn - 1);

        } // while roots remain

        // Element 0 holds the real parts and element 1 the imaginary parts, both of length n.
        Vector real_imag_roots = new Vector();
        real_imag_roots.add(wr);
        real_imag_roots.add(wi);
        return (real_imag_roots);
    }

    /**
     * Compute a matrix of random numbers between 0 and 1
     */
    public static Matrix rand(int n, int m) {
        return (rand(n, m, 0.0, 1.0));
    }

    /**
     * Compute a matrix of random num between minVal and maxVal
     */
    public static Matrix rand(int n, int m, double minVal, double maxVal) {
        Matrix randMatrix = new Matrix(n, m);
        java.util.Random rnd = new java.util.Random();
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                // Uniform in [minVal, maxVal); a new Random is seeded on each call.
                randMatrix.data[i][j] = (rnd.nextDouble() * (maxVal - minVal) + minVal);
            }
        }
        return (randMatrix);
    }

    /**
     * Simple main program which tests the QR decomposition on random matrices.
     */
    public static void main(String args[]) {
        //Test QR decomposition
        Matrix test = null;
        int errors = 0;
        for (int runs = 0; runs < 100; runs++) {
            test = Matrix.rand(5, 5, -1.0, 1.0);
            System.out.println("test = [" + test + "];");
            Matrix[] qR = Matrix.QR_decomposition(test);

            Matrix newtest = multiply(qR[0], qR[1]);

            Matrix residual = sub(test, newtest);
            // The check sums squares of the residual's diagonal only; off-diagonal errors are not
            // counted.
            double[] trace = residual.diag();
            double matnorm = 0.0;
            for (int i = 0; i < trace.length; i++) {
                matnorm += trace[i] * trace[i];
            }
            // A run counts as failed when that sum exceeds 1e-20.
            if (matnorm > 1e-20) {
                test.print();
                System.out.println("matnorm = " + matnorm);
                errors++;
            }
        }
        if (errors == 0) {
            System.out.println("Test passed successfully.");
        } else {
            System.out.println("Test failed with " + errors + " errors,");
        }

    }
}
