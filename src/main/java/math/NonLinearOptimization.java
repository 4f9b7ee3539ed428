package math;

import java.util.Random;
import java.util.Vector;

/**
 * Base class for fitting model parameters to a data set by minimizing an error functional.
 */
public abstract class NonLinearOptimization {
    
    /**
     * default tolerance in determining convergence
     */
    public static final double DEFAULT_TOLERANCE = 1e-12;
    
    /**
     * default maximum number of iterations before stopping
     */
    public static final int DEFAULT_MAXITER      = 100;
    
    /**
     * Selectors for the minType argument of estimateParameters. Only NELDER_MEAD_SIMPLEX,
     * POWELL_DIRECTION_SET and LINE_MINIMIZATION_1D run a minimizer. The first three make
     * estimateParameters return null.
     */
    public static final int GRADIENT_DESCENT      = 0;
    public static final int GAUSS_NEWTON          = 1;    
    public static final int LEVENBERG_MARQUARDT   = 2;
    public static final int NELDER_MEAD_SIMPLEX   = 3;
    public static final int POWELL_DIRECTION_SET  = 4;
    public static final int LINE_MINIMIZATION_1D  = 5;
    
    /**
     * Error function that should be minimized.
     * @param data data set to be fit
     * @param params parameters of the minimization algorithm
     * @return error measure of the goodness-of-fit
     */
    public abstract double evaluateErrorFunctional(Vector data, Matrix params);
    
    /**
     * Estimate the optimal parameters to fit a model to the data set.
     * @param data 
     * @param init initial guess of the paramaters in column vector form
     * @param MAXITERATIONS maximum number of iterations allowed
     * @param minType type of minimization algorithm to use
     * @return the final minimized parameter vector
     */
    public Matrix estimateParameters(Vector data, Matrix init, int MAXITERATIONS, int minType) {
        
        return this.estimateParameters(data, init, DEFAULT_TOLERANCE, MAXITERATIONS, minType);
    }
    
    /**
     * Estimate the optimal parameters to fit a model to the data set. Allows specification 
     * of the minType.
     * @param data 
     * @param init initial guess of the paramaters in column vector form
     * @param minType type of minimization algorithm to use
     * @return the final minimized parameter vector
     */
    public Matrix estimateParameters(Vector data, Matrix init, int minType) {
                
        // Uses a tolerance of 1e-12 and at most 100 iterations. The expected layout of init
        // depends on minType; see the three min* methods.
        return this.estimateParameters(data, init, DEFAULT_TOLERANCE, DEFAULT_MAXITER, minType);
    }
    
    /**
     * Estimate the optimal parameters to fit a model to the data set. Sets the stopping tolerance
     * and the maximum number of iterations!
     * @param data 
     * @param init initial guess of the paramaters in column vector form
     * @param MAXITERATIONS maximum number of iterations allowed
     * @param tolerance tolerance difference allowed
     * @param minType type of minimization algorithm to use
     * @return the final minimized parameter vector, or null for unsupported types
     */
    public Matrix estimateParameters(Vector data, Matrix init, double tolerance, int MAXITERATIONS, int minType) {

        // Stays null for GRADIENT_DESCENT, GAUSS_NEWTON, LEVENBERG_MARQUARDT and for any minType
        // outside 0 to 5, because the switch has no default.
        Matrix optimalParams = null;
        switch (minType) {
            case GRADIENT_DESCENT:
            case GAUSS_NEWTON:
            case LEVENBERG_MARQUARDT:
                break;                
            case NELDER_MEAD_SIMPLEX:
                // init must have ndim+1 columns here, one simplex vertex per column.
                optimalParams = minNelderMeadSimplex(data, init, tolerance, MAXITERATIONS);
                break;
                
            case POWELL_DIRECTION_SET:
                // init needs at least five columns and three rows here. Column 0 is the start
                // point and column 4 the bracket.
                optimalParams = minPowellsDirectionSet(data, init, tolerance, MAXITERATIONS);
                break;
                
            case LINE_MINIMIZATION_1D:
                // init needs at least three rows and three columns here: the start point, the
                // direction and the bracket.
                optimalParams = minLineMinimization1D(data, init, tolerance, MAXITERATIONS);
                
        }
        return optimalParams;
    }
    
    /**
     * Minimize the error functional with the Nelder-Mead downhill simplex algorithm.
     *
     * The columns of initialPoints are the n+1 vertices of the initial simplex in
     * n-dimensional parameter space. The returned column vector holds the parameters
     * of the first column of the final simplex.
     */
    public Matrix minNelderMeadSimplex(
            Vector data, 
            Matrix initialPoints, 
            double stopTolerance, 
            int MAXITER)
    {
        // Gates the progress and summary prints. The EPSILON_STOP message further down prints
        // regardless of this flag.
        boolean optVerbose = false;
        
        double EPSILON_STOP = 1e-6;
        Random normalRandomGenerator = new Random();
        
        int ndim = initialPoints.getRows();
        double ftol = stopTolerance; // termination rule

        // The search writes only to this copy; initialPoints is read here and left unchanged.
        Matrix paramMatrix = new Matrix(ndim, ndim+1);
        Matrix paramVec = new Matrix(ndim, 1);
        Matrix paramVec_Delta = new Matrix(ndim, 1);
        Matrix paramVec_Prev = new Matrix(ndim, 1);
        Matrix paramVec_Cur = new Matrix(ndim, 1);
        Matrix pColumnSum = new Matrix(ndim, 1);
        
        double[] y = new double[ndim+1];

        // Initialize paramMatrix and y with intial permuted points
        for (int i = 0; i < ndim; i++) {
            for (int j = 0; j < ndim+1; j++) {
                paramMatrix.data[i][j] = initialPoints.data[i][j];  // rows are params; columns are the different permutations
            }
        }

        // Invariant for the rest of the method: y[k] is the error at column k of paramMatrix.
        // Every vertex move below updates both together.
        for (int i = 0; i < ndim+1; i++) {
            paramVec = paramMatrix.getColumn(i);
            y[i] = evaluateErrorFunctional(data, paramVec);
        }

        // Initalize convergence variables: paramVec_Delta, paramVec_Prev, and paramVec_Cur
        for (int i = 0; i < ndim; i++) {
            paramVec_Delta.data[i][0] = 0.0;
            paramVec_Prev.data[i][0] = paramMatrix.data[i][0];
            paramVec_Cur.data[i][0] = 0.0;
        }

        int i, ihi, ilo, inhi;
        int mpts = ndim + 1;
        double rtol;
        int nfunk = 0;
        int j;
        double sum;
        double ysave, ytry;
        Matrix pTry;

        // pColumnSum holds the row sums of paramMatrix, i.e. (ndim+1) times the simplex centroid.
        // Single-vertex replacements adjust it incrementally, and a shrink rebuilds it from
        // scratch.
        for (j = 0; j < ndim; j++) {
            sum=0.0;
            for (i = 0; i < paramMatrix.getColumns(); i++) {
                sum += paramMatrix.data[j][i];
            }
            pColumnSum.data[j][0] = sum; // sum of all params for each permutation of the initial guess
        }
        
        // Loop over this
        while (true) {
            
            // First we must determine which point is the highest (worst), next-highest, 
            // and lowest (best), by looping over the points in the simplex.
            // Second we must determine if we can stop.
            
            i = 0;
            ilo=0;

            // ilo is the index of the smallest y value so far
            // ihi is the index of the greatest y value so far
            if (y[0] > y[1]) { 
                ihi=0;
                inhi=1;
            }
            else {
                ihi=1;
                inhi=0;
            }
            for (i=0;i< mpts;i++) {
                // With <=, a tie for the minimum goes to the last such index.
                if (y[i] <= y[ilo]) ilo=i;
                if (y[i] > y[ihi]) {
                    inhi=ihi;
                    ihi=i;
                }
                else if (y[i] > y[inhi] && i != ihi) {
                    inhi=i;
                }
            }
            
            if (optVerbose) {
                if (nfunk % 50 == 0) {
                    System.out.println("Iteration " + nfunk + " out of " + MAXITER + " maximum iterations.");
                }
            }
            
            // Compute the fractional range from the highest to the lowest and return if satisfactory

            // rtol is the relative tolerance determined by difference of highest-lowest over sum
            rtol = 2.0*Math.abs(y[ihi] - y[ilo])/
               (Math.abs(y[ihi])+Math.abs(y[ilo]));  // convergence tolerance

            // Example: y[ihi] = 1.0 and y[ilo] = 0.99 give rtol = 0.02/1.99, about 0.01. If both
            // values are 0 the ratio is NaN and this test is false, so only the other exits can
            // stop the loop.
            if (rtol < ftol) { // sum-based criterion
               // move the best point into the first column
               moveToFirstColumn(y, paramMatrix, ilo);
               if (optVerbose) {
                   System.out.println("Found solution within error tolerance.");
               }
               break;
            }

            // Stop criterion
            if (nfunk > MAXITER) {
                if (optVerbose) {
                    System.err.println("Too many iterations: " + nfunk + " !");
                }
               break;
            }

            // nfunk counts simplex steps, not error evaluations, and a shrink adds ndim more. The
            // check above lets the loop continue until nfunk exceeds MAXITER.
            nfunk += 1;

            // Begin a new iteration.  Extrapolate by a factor -1 through the face of the 
            // simplex across from the high point, i.e., reflect the simplex from the high point.
            
            pTry = new Matrix(ndim, 1);
            // Reflection with factor -1: fac1 = 2/ndim and fac2 = fac1+1. For ndim = 2 this gives
            // fac1 = 1 and fac2 = 2, so pTry = (p0+p1+phi) - 2*phi = p0+p1-phi. That is the high
            // vertex mirrored through the centroid of the other two.
            double fac1 = (1.0-(-1.0))/ndim;
            double fac2 = fac1 + 1.0;
            for (j = 0; j < ndim; j++) {
                pTry.data[j][0] = pColumnSum.data[j][0]*fac1 - paramMatrix.data[j][ihi]*fac2;
            }
            
            // Evaluate the function at the trial point.
            ytry = evaluateErrorFunctional(data, pTry);
            
            if (ytry < y[ihi]) {  // If it's better than the highest, then replace the highest.
               y[ihi] = ytry;
               for (j = 0;j < ndim; j++) {
                   // Order matters: the old vertex is subtracted from the sum here, before the
                   // next line overwrites it.
                   pColumnSum.data[j][0] += pTry.data[j][0]-paramMatrix.data[j][ihi];
                   paramMatrix.data[j][ihi] = pTry.data[j][0];
               }
            }
            
            // ytry is still the reflected value. If it beat the best vertex, the reflected point
            // has already replaced column ihi, so the expansion below extends from it.
            if (ytry <= y[ilo]) {// If it's better than the best.
                // Try an additional extrapolation by a factor 2
                fac1 = (1.0-2.0)/ndim;
                fac2=fac1 - 2.0;
                for (j = 0;j < ndim; j++) {
                    pTry.data[j][0] = pColumnSum.data[j][0]*fac1 - paramMatrix.data[j][ihi]*fac2;
                }
                ytry = evaluateErrorFunctional(data, pTry);   // Evaluate the function at the trial point.
                if (ytry < y[ihi]) {  // If it's better than the highest, then replace the highest.
                    y[ihi] = ytry;
                    for (j = 0; j < ndim; j++) {
                        pColumnSum.data[j][0] += pTry.data[j][0]-paramMatrix.data[j][ihi];
                        paramMatrix.data[j][ihi] = pTry.data[j][0];
                    }
                }
            }
            else if (ytry >= y[inhi]) { // Worse than the second-highest: try a one-dimensional contraction.
                // ysave is the high value after any reflection replacement. The shrink test below
                // checks whether contraction failed to improve on it.
                ysave=y[ihi];
                // Contraction with factor 0.5: fac1 = 0.5/ndim and fac2 = fac1-0.5. For ndim = 2
                // this gives pTry = 0.5*c + 0.5*phi, the midpoint between the centroid of the
                // other vertices and the high vertex.
                fac1=(1.0-0.5)/ndim;
                fac2=fac1-0.5;
                for (j=0;j< ndim;j++) {
                    pTry.data[j][0] = pColumnSum.data[j][0]*fac1-paramMatrix.data[j][ihi]*fac2;
                }

                ytry = evaluateErrorFunctional(data, pTry);  // Evaluate the function at the trial point.
                if (ytry < y[ihi]) { // If it's better than the highest, then replace the highest.
                    y[ihi] = ytry;
                    for (j=0;j< ndim;j++) {
                        pColumnSum.data[j][0] += pTry.data[j][0]-paramMatrix.data[j][ihi];
                        paramMatrix.data[j][ihi] = pTry.data[j][0];
                    }
                }

                if (ytry >= ysave) {     // Can't seem to get rid of that high point.
                    for (i=0;i< mpts;i++) {// Better contract around the lowest point.
                        if (i != ilo) {
                            for (j=0;j< ndim;j++) {
                                // pColumnSum is used as scratch to hold each shrunk vertex for
                                // evaluation. That is why the sums must be recomputed after this
                                // loop rather than adjusted incrementally.
                                paramMatrix.data[j][i] = pColumnSum.data[j][0] = 0.5*(paramMatrix.data[j][i]+paramMatrix.data[j][ilo]);
                            }
                            y[i] = evaluateErrorFunctional(data, pColumnSum);
                        }
                    }
                    // A shrink costs ndim evaluations, and they are charged to nfunk, which brings
                    // the iteration limit closer.
                    nfunk += ndim;
                    for (j = 0; j < ndim; j++) {
                        sum = 0.0;
                        for (i = 0; i < mpts; i++) {
                            sum += paramMatrix.data[j][i];
                        }
                        pColumnSum.data[j][0] = sum;
                    }
                } 
            }

            // Update the parameters to indicate a different guess for the best parameters that minimize F
            
            // current params are taken from the first column of the simplex
            
            for (i = 0; i < ndim; i++) {
                paramVec_Cur.data[i][0] = paramMatrix.data[i][0];
            }

            for (i = 0; i < ndim; i++) {
                // paramVec_Prev is filled once before the loop and not changed inside it, so this
                // is the offset of column 0 from that starting vector.
                paramVec_Delta.data[i][0] = paramVec_Cur.data[i][0] - paramVec_Prev.data[i][0];
            }
            
            i = 0;
            double dnorm = 0.0;
            while (i < ndim) {
                dnorm += paramVec_Delta.data[i][0] * paramVec_Delta.data[i][0];
                i++;
            }
            // dnorm is a squared length, so the 1e-6 threshold means a length below 1e-3. For
            // example, an offset of (0.0006, 0.0008) has dnorm 1e-6 and does not stop. A zero
            // offset means column 0 has not moved yet, so it does not stop the search either.
            if (dnorm > 0.0 && dnorm < (EPSILON_STOP)) {
               System.out.println("EPSILON_STOP criterion satisfied --> stopping minimization.");
               break;
            }
            
        } // end of while loop

        ilo = 0;
        for (i = 1; i < mpts; i++) {
            if (y[i] < y[ilo]) ilo = i;
        }
        moveToFirstColumn(y, paramMatrix, ilo);

        if (optVerbose) {
            System.out.println("SOLUTION after " + nfunk + " algorithm iterations.\n");
        
            for (i = 0; i < ndim; i++) {
               System.out.println(paramMatrix.data[i][0] + " ");
            }

            System.out.println("Error = " + y[0]);
        }
        
        // The returned vector is separate from paramMatrix. Column 0 holds the best vertex after
        // the swap above.
        for (i = 0; i < ndim; i++) {
            paramVec_Cur.data[i][0] = paramMatrix.data[i][0];
        }
        
        return paramVec_Cur;
    }
    
    /**
     * Minimize the error functional with Powell's direction set method.
     * @param data data points defining the shape of the curve
     * @param initialPoint 
     * @param stopTolerance
     * @param MAXITER
     * @return 
     */
    public Matrix minPowellsDirectionSet(Vector data, Matrix initialPoint, double stopTolerance, int MAXITER) {
        
        double ftol = stopTolerance;
        
        Matrix finalPt = powell(data, initialPoint, ftol, MAXITER);
        
        return finalPt;
    }
    
    /**
     * Powell's direction set minimization starting from the first column of initialPoint;
     * the fifth column holds the bracket used for the line minimizations.
     */
    public Matrix powell(Vector data, Matrix initialPoint, double ftol, int ITMAX) {
        
        double residual;
        double t, fp, fptt;
        int n, i, j;
        double del;
        int ibig;

        n = initialPoint.getRows();
        Matrix p = new Matrix(n, 1);
        Matrix pt = new Matrix(n, 1);
        Matrix ptt = new Matrix(n, 1);
        Matrix xit = new Matrix(n, 1);
        Matrix bracket = new Matrix(n, 1);
        
        // initial parameters (stored in first column)
        for(i = 0; i < n; i++) {
            // Only column 0 of initialPoint is used as the start point; column 4 is read for the
            // bracket and the other columns are not read.
            p.data[i][0] = initialPoint.data[i][0];
        }
        
        // the maximum distance down the line (used as bracketting key)
        for (i = 0; i < n; i++) {
            // linmin reads rows 0 and 2 of this vector as the ends of its search interval, so n
            // must be at least 3. The same bracket is reused for every direction.
            bracket.data[i][0] = initialPoint.data[i][4];
        }
        
        // Each column is one search direction, and column i starts as the i-th coordinate axis.
        Matrix dirs = new Matrix(n,n); // initialize the matrix of directions to the unit directions
        for (i = 0; i < n; i++) {
            dirs.data[i][i] = 1.0;
        }
        
        residual = evaluateErrorFunctional(data, p);
        
        for (j = 0; j < n; j++) {
            pt.data[j][0] = p.data[j][0]; 
        }
        
        int iter = 0;
        
        while (true) {     
            
            fp = residual;
            ibig = 0;
            // del and ibig record which direction gave the largest change in a single line
            // minimization during this sweep. That direction is the one replaced below.
            del = 0.0;  //will be the biggest function decrease in 1D line minimization
            
            for (i = 0; i < n; i++) {      
                //In each iteration, loop over all directions in the set
               
                for (j = 0; j < n; j++) {
                    xit.data[j][0] = dirs.data[j][i]; // copy the direction
                }

                // get the height of 1D curve at parabola's start location
                fptt = residual;
                
                // find new minimum point along this bracketted line direction
                residual = moveAlongLine(p, xit, bracket, data); // Minimize along the new line direction
                
                if (Math.abs(fptt-residual) > del) {  
                    del = Math.abs(fptt-residual);
                    ibig = i;
                }    
            }
            
            // Fractional test on the change over a whole sweep. With ftol = 1e-12, fp = 10 and
            // residual = 10 - 5e-12, it passes because 1e-11 <= 2e-11. When both values are 0 it
            // passes as 0 <= 0.
            if (2.0 * Math.abs(fp-residual) <= ftol*(Math.abs(fp) + Math.abs(residual))) {               
                System.out.println("Converged to a solution in " + iter + " iterations.");
                return p;
            }
            
            // Checked after the sweep, so ITMAX+1 sweeps run before this exit.
            if (iter == ITMAX) {
                System.out.println("Too many iterations in routine POWELL");
                return p;
            }    

            // pt is the vector containing the first starting point, pt.data[j];
            // p is the current position in n parameter space
            // xit is the vector containing the most recent movement, xit.data[j]            
            
            for (j = 0; j < n; j++) {
                // ptt = 2p - pt extrapolates the sweep's net move once more. For example, pt =
                // (0,0) and p = (1,2) give ptt = (2,4) and an average direction xit = (1,2).
                ptt.data[j][0] = 2.0 * p.data[j][0] - pt.data[j][0]; 
                xit.data[j][0] = p.data[j][0] - pt.data[j][0]; 
                // pt must be overwritten last, after both lines above have read it.
                pt.data[j][0] = p.data[j][0]; // Construct an extrapolated point and the average direction moved. Save the old starting point
            }   
                       
            fptt = evaluateErrorFunctional(data, ptt); // the height of the curve at the extrapolated location
            
            // The new direction is considered only if the extrapolated point improves on fp, the
            // value at the start of the sweep.
            if (fptt < fp) {                
                
                // When t < 0 the average direction is kept. It replaces the direction of largest
                // decrease, ibig, so the set always stays at n directions.
                t = 2.0 * ((fp - (2.0 * residual) + fptt) * (fp - residual - del) * (fp - residual - del)) - del * (fp - fptt) * (fp - fptt);
                
                if (t < 0.0) {
                    residual = moveAlongLine(p, xit, bracket, data); // Move to the minimum of the new direction, 
                                                 // and save the new direction. 
                    for (j = 0; j < n; j++) {
                        dirs.data[j][ibig] = xit.data[j][0]; 
                    }
                }
            }
            
            System.out.println("Powell iteration " + iter);

            iter++;
        }

    }
    
    /**
     * Swaps vertex ilo and its value y[ilo] with column 0, the vertex the simplex search returns.
     */
    private static void moveToFirstColumn(double[] y, Matrix paramMatrix, int ilo) {
        double swap1 = y[0];
        y[0] = y[ilo];
        y[ilo] = swap1;
        for (int j = 0; j < paramMatrix.getRows(); j++) {
            double swap2 = paramMatrix.data[j][0];
            paramMatrix.data[j][0] = paramMatrix.data[j][ilo];
            paramMatrix.data[j][ilo] = swap2;
        }
    }
    
    private double moveAlongLine(Matrix p, Matrix xit, Matrix bracket, Vector data) {
        double xmin = linmin(p, xit, bracket, data);
        for (int j = 0; j < p.getRows(); j++) {
            xit.data[j][0] *= xmin;
            p.data[j][0] += xit.data[j][0];
        }
        return evaluateErrorFunctional(data, p);
    }
    
    /**
     * Used to implement Brent's 1D line minimization method 
     */
    public Matrix minLineMinimization1D(Vector data, Matrix initialPoint, double stopTolerance, int MAXITER) {
        
        double ftol = stopTolerance;
        
        int ndim = initialPoint.getRows();
        Matrix p = new Matrix(ndim, 1);
        for (int i = 0; i < ndim; i++) {
            p.data[i][0] = initialPoint.data[i][0];
        }

        Matrix dir = new Matrix(ndim, 1);
        for (int i = 0; i < ndim; i++) {
            dir.data[i][0] = initialPoint.data[i][1];
        }
        
        // linmin uses rows 0 and 2 as the interval ends and ignores row 1, so initialPoint needs
        // at least 3 rows.
        Matrix bracket = new Matrix(3, 1);
        for (int i = 0; i < 3; i++) {
            bracket.data[i][0] = initialPoint.data[i][2];
        }
                
        System.out.println("minimizing 1D with parameters :");
        System.out.print("initialPt = [" + p.transpose() + "]");
        System.out.print("dir = [" + dir.transpose() + "]");
        System.out.print("bracket = [" + bracket.transpose() + "]");
        System.out.println("tolerance = [" + ftol + "]");

        Matrix finalPt = lineMinimization1D(p, dir, bracket, data, ftol, MAXITER);
        return finalPt;
    }
    
    public Matrix lineMinimization1D(Matrix p, Matrix dir, Matrix bracket, Vector data, double stopTolerance, int MAXITER) {
        
        int ndim = p.getRows();
        Matrix minPt = new Matrix(ndim, 1);

        // linmin returns a step along dir, not a point or an error value. The point is rebuilt
        // below as p + scalef*dir.
        double scalef = linmin(p, dir, bracket, data);        
        
        for (int j = 0; j < ndim; j++) {
            minPt.data[j][0] = p.data[j][0] + scalef * dir.data[j][0];
        }
        
        System.out.println("minPt = [" + minPt.transpose() + "]");
        
        return minPt;              
    }
    
    /**
     *  PURPOSE: Compute the location xmin along the line defined from p along the direction
     *           dir, where the function evaluateErrorFunctional reaches its minimum. The value
     *           of xmin returned indicates the fractional distance along the line from
     *           p to p+dir, so that the actual vector displacement from p to the
     *           minimum, namely p+x*dir, corresponds to xmin = x.
     *
     * ASSUMPTIONS:
     *  (1) The algorithm assumes a bounded minimum along the given line direction. mnbrak
     *      should ensure this is true.
     *
     * IMPLEMENTATION:
     *  (1) find a bracketed three coordinate positions ax < bx < cx for which
     *      f(ax) > f(bx) < f(cx), denoting the isolated minimum and set the
     *      tolerance parameters
     *  (2) find 1D minimization between bracketed coordinates
     *
     */
    public double linmin(Matrix p, Matrix dir, Matrix bracket, Vector data) {
        
        boolean optVerbose = false;
        
        // Fractional tolerance on the step x. With x = 1, brent stops once both interval ends are
        // within about 4e-4 of x.
        double TOL = 0.0002;    // fractional tolerance passed to Brent's method
        double xmin;
        double residual;        

        if (optVerbose) {
            System.out.println(
                new StringBuilder()
                    .append("Start minimizing line at point p = [")
                    .append(p).append("] ")
                    .append(" w/ dir = [ ").append(dir).append("]")
                    .toString()
            );
        }

        // Copies of the point and direction used by the 1D function
        int ndim = p.getRows();
        // f1dim reads only these copies, so the line search does not change p or dir.
        Matrix ptcommon = new Matrix(ndim, 1);
        Matrix dircommon = new Matrix(ndim, 1);
        for (int j = 0; j < ndim; j++) {
            ptcommon.data[j][0] = p.data[j][0];
            dircommon.data[j][0] = dir.data[j][0];
        }

        double ax = bracket.data[0][0];
        // mnbrak overwrites bx before reading it, so this value has no effect. The interval is set
        // by bracket rows 0 and 2 only.
        double bx = 0.0;
        double cx = bracket.data[2][0];
        // Calls the grid-sampling mnbrak, not mnbrak_orig.
        double ax_bx_cx_fa_fb_fc[] = mnbrak(ax, bx, cx, ptcommon, dircommon, data); // bracket the minimum of the initial interval
        ax = ax_bx_cx_fa_fb_fc[0];
        bx = ax_bx_cx_fa_fb_fc[1];
        cx = ax_bx_cx_fa_fb_fc[2];
        double fa = ax_bx_cx_fa_fb_fc[3];
        double fb = ax_bx_cx_fa_fb_fc[4];
        double fc = ax_bx_cx_fa_fb_fc[5];
    
        // 1D minimization using Brent's
        // Finds the minimum point between the bracketted coordinates
        // along this specified line
        double fx_xmin[] = brent(ax, bx, cx, TOL, ptcommon, dircommon, data);
        residual = fx_xmin[0];
        xmin = fx_xmin[1];
        
        // Prints on every call regardless of optVerbose; powell calls this n times per sweep.
        System.out.println(
                new StringBuilder()
                    .append("Minimized line at point p = [")
                    .append(p).append("] ")
                    .append(" dir = [ ").append(dir).append("] ")
                    .append("xmin = ").append(xmin).append(" ")
                    .append("error = ").append(residual)
                    .toString()
        );

        // Returns the step xmin. The error value brent found is discarded here.
        return xmin;
    }
    
    /**
     * Error functional evaluated at ptcommon + x * dircommon.
     * @param x
     * @return 
     */
    public double f1dim(double x, Matrix ptcommon, Matrix dircommon, Vector data) {
                
        // x is a step along dircommon: x = 0 evaluates at ptcommon and x = 1 at ptcommon +
        // dircommon. A new point matrix is built on each call.
        int ndim = ptcommon.getRows();
        
        Matrix xt = new Matrix(ndim, 1);
        for (int j = 0; j < ndim; j++) {
            xt.data[j][0] = ptcommon.data[j][0] + x * dircommon.data[j][0];
        }
        
        double f = evaluateErrorFunctional(data, xt);
        
        return f;
    }
    
    /**
     * PURPOSE: Bracket the minimum of the function between ax and cx by sampling the
     *          interval at a fixed resolution and returning a bracket of one step on
     *          either side of the smallest sample.
     *
     * RETURNS: ax,bx,cx,fa,fb, and fc in an array, with ax < bx < cx .
     */
    public double[] mnbrak(double ax, double bx, double cx, Matrix ptcommon, Matrix dircommon, Vector data) {
        
        // Samples at ax + k*(cx-ax)/50 for k = 1 to 49, so the endpoints themselves are never
        // candidates. For example, ax = -1 and cx = 1 give a step of 0.04 and samples from -0.96
        // to 0.96.
        double resolution = 50.d;
        
        double TINY = 1e-20;    //small number to protect against any
                                //division by zero
        double GLIMIT = 100.0;  //max allowed parabolic fit magnification
        double GOLD = 1.618034; //golden ratio
        
        double fa, fb, fc;
        
        double ax_bx_cx_fa_fb_fc[] = new double[6];
        
        double stepsize;
        double bx_min;
        double fbx_min;        
        
        /* Calculate the function at initial brackets C and A */
        fa=f1dim(ax, ptcommon, dircommon, data); // A bracket
        // fa and fc are overwritten after the scan and do not influence which sample is chosen.
        fc=f1dim(cx, ptcommon, dircommon, data); // C bracket

        /* Initial step size */
        stepsize = (cx-ax)/resolution;
        // If every sample is NaN or infinite, none passes the < test. bx then stays at ax and fb
        // at Double.MAX_VALUE.
        fbx_min = Double.MAX_VALUE;
        bx_min = ax;
        
        /* Find approximate minimum */
        for (int step = 1; step < resolution; step++) {
            bx = ax+stepsize*step; // next sample point

            fb = f1dim(bx, ptcommon, dircommon, data);   

            if (fb < fbx_min) {
                fbx_min = fb;
                bx_min = bx;
            }
        }
        
        /* Modify the bracket locations */
        ax = bx_min-stepsize;
        fa=f1dim(ax, ptcommon, dircommon, data); // A bracket
        bx = bx_min;
        fb = fbx_min;
        cx = bx_min+stepsize;
        fc=f1dim(cx, ptcommon, dircommon, data); // C bracket
        
        System.out.print("Bracketed minima on interval (" + ax + "," + bx + "," + cx + ") with function values ");
        System.out.println("(" + fa + "," + fb + "," + fc + ").");
        
        ax_bx_cx_fa_fb_fc[0] = ax;
        ax_bx_cx_fa_fb_fc[1] = bx;
        ax_bx_cx_fa_fb_fc[2] = cx;
        ax_bx_cx_fa_fb_fc[3] = fa;
        ax_bx_cx_fa_fb_fc[4] = fb;
        ax_bx_cx_fa_fb_fc[5] = fc;

        return ax_bx_cx_fa_fb_fc;
    }
    
    
    /**
     * Bracket a minimum by golden-section expansion with parabolic extrapolation.
     * @param ax
     * @param bx
     * @param cx
     * @param ptcommon
     * @param dircommon
     * @param data
     * @return ax,bx,cx,fa,fb and fc in an array
     */
    public double[] mnbrak_orig(double ax, double bx, double cx, Matrix ptcommon, Matrix dircommon, Vector data) {
        double TINY = 1e-20;    //small number to protect against any
                                //division by zero
        double GLIMIT = 100.0;  //max allowed parabolic fit magnification
        double GOLD = 1.618034; //golden ratio
        
        double r, q, fu, dum, u, ulim, fa, fb, fc;
        
        double ax_bx_cx_fa_fb_fc[] = new double[6];
        
        fa=f1dim(ax, ptcommon, dircommon, data); // A bracket
        fb=f1dim(bx, ptcommon, dircommon, data); // B bracket
        // Swap so that moving from a to b is downhill; the search then continues in that
        // direction.
        if (fb > fa) {
            dum=ax; 
            ax=bx;
            bx=dum;
            dum=fb; 
            fb=fa;
            fa=dum;
        } // bring down fb for B

        /* Calculate the function at C */
        cx=(bx)+GOLD*(bx-ax);
        fc=f1dim(cx, ptcommon, dircommon, data);

        /* Based on current A and C output initial bracket conditions
           for minimum in function */ 
        while (fb > fc) {

            // parabolic extrapolation from a, b, c; TINY keeps the denominator
            // away from zero

            r=(bx-ax)*(fb-fc);
            q=(bx-cx)*(fb-fa);
            if((q-r) > 0.0) {
                // dum keeps the sign of q-r with a magnitude of at least TINY, so the division
                // below never divides by zero.
                dum=Math.abs(Math.max(Math.abs(q-r),TINY));
                dum *= (q-r) > 0 ? 1 : -1;
            } else { // (q - r) is negative
                dum=-Math.abs(Math.max(Math.abs(q-r),TINY));
            }
            
            // Perform a parabolic interpolation btw b and c
            u=bx-((bx-cx)*q-(bx-ax)*r)/(2.0*dum);
            // ulim caps the parabolic step at 100 times the current b-to-c distance past b.
            ulim=bx+GLIMIT*(cx-bx);
            
            // This product is positive exactly when u lies strictly between b and c, in either
            // order.
            if ((bx-u)*(u-cx) > 0.0) { // u is between b and c

                /* Minimum lies between b and c */
                
                fu=f1dim(u, ptcommon, dircommon, data);
                
                // If fu < fc, the minimum is bracketed by b, u and c, returned as a, b and c. If
                // fu > fb, it is bracketed by a, b and u.
                if (fu < fc) { 
                    // refine the A bracket
                    ax=bx;
                    bx=u;
                    fa=fb;
                    fb=fu;
                    ax_bx_cx_fa_fb_fc[0] = ax;
                    ax_bx_cx_fa_fb_fc[1] = bx;
                    ax_bx_cx_fa_fb_fc[2] = cx;
                    ax_bx_cx_fa_fb_fc[3] = fa;
                    ax_bx_cx_fa_fb_fc[4] = fb;
                    ax_bx_cx_fa_fb_fc[5] = fc;        
                    return ax_bx_cx_fa_fb_fc;
                }
                else if (fu > fb) {
                    // refine the C bracket
                    cx=u;
                    fc=fu;                    
                    ax_bx_cx_fa_fb_fc[0] = ax;
                    ax_bx_cx_fa_fb_fc[1] = bx;
                    ax_bx_cx_fa_fb_fc[2] = cx;
                    ax_bx_cx_fa_fb_fc[3] = fa;
                    ax_bx_cx_fa_fb_fc[4] = fb;
                    ax_bx_cx_fa_fb_fc[5] = fc;        
                    return ax_bx_cx_fa_fb_fc;                    
                }

                // parabolic fit was no use, so use default magnification    
                u=cx+GOLD*(cx-bx);  
                fu=f1dim(u, ptcommon, dircommon, data);
            } 
            else if ((cx-u)*(u-ulim) > 0.0) { //parabolic fit btw c and ulim  

                //parabolic fit test,if test passed then...
                fu=f1dim(u, ptcommon, dircommon, data);

                // The function is still falling past c, so shift the triple forward and take one
                // more golden step.
                if (fu < fc) {
                    bx=cx;
                    cx=u;
                    u=cx+GOLD*(cx-bx);
                    fb=fc;
                    fc=fu;
                    fu=f1dim(u, ptcommon, dircommon, data);
                }
            } 
            else if ((u-ulim)*(ulim-cx) >= 0.0) { //limit u to max allowed value
                // A u beyond ulim is clamped to ulim.
                u=ulim;
                fu=f1dim(u, ptcommon, dircommon, data);
            } 
            else { //reject parabolic u, use default magnification
                u=(cx)+GOLD*(cx-bx);
                fu=f1dim(u, ptcommon, dircommon, data);
            }
            
            /* Repeat for successive windows */
            // eliminate oldest (a) point & transfer b and c down one
            // assign c and u to new values 
            ax=bx; 
            // Drop the oldest point. The loop runs until fb <= fc, at which point a, b and c
            // bracket a minimum.
            bx=cx; 
            cx=u;
            fa=fb; 
            fb=fc; 
            fc=fu;
        }
        
        ax_bx_cx_fa_fb_fc[0] = ax;
        ax_bx_cx_fa_fb_fc[1] = bx;
        ax_bx_cx_fa_fb_fc[2] = cx;
        ax_bx_cx_fa_fb_fc[3] = fa;
        ax_bx_cx_fa_fb_fc[4] = fb;
        ax_bx_cx_fa_fb_fc[5] = fc;

        return ax_bx_cx_fa_fb_fc;
    }
    

    /**
     *  PURPOSE: Using Brent's method, find the minimum of the function f(x)=evaluateErrorFunctional(p+x*xi)
     *           in the interval (a,c), accurate to a fractional precision of about tol.
     *
     * LITERATURE VALUES:
         *  -The Brent algorithm combines the Golden Section Search
         *  with successive parabolic interpolation.  The basic algorithm is to use parabolic
         *  interpolation until things look nearly optimal, then insert Golden Section Search
         *  steps (with a bias against unnecessarily small steps).
     *
     * ASSUMPTIONS:
         *  (1) The minimum is reported to a fractional tolerance of
         *      about tol in xmin
         *
     * IMPLEMENTATION:
         *  (1) Successive updates of the most recent function evaluations are made
         *      and subsequent parabolic fits above this are performed.
         *
     * @return the function value at the minimum and xmin
     */
    public double[] brent(
        double ax, 
        double bx, 
        double cx, 
        double tol, 
        Matrix ptcommon, 
        Matrix dircommon,
        Vector data) 
    {
        
        int ITMAX = 100;            //Maximum allowed number of iterations
        
        // CGOLD is (3 - sqrt 5)/2, the fraction of the larger segment covered by one
        // golden-section step.
        double CGOLD = 0.381966;    //Golden section ratio
        double ZEPS = 1e-10;        //protects against a zero tolerance when x is zero
       
        int iter;
        double xm, tol1, tol2, p, q, r, etemp, v, w;
        double x, fx, u, fu, fv, fw;
        double d=0;            //arrange for d to be defined initially
        double e=0;            //this will be dist moved on step before last
        double xmin;
        double a, b; 

        double fx_xmin[] = new double[2];

        // a < b regardless of the order of ax and cx.
        a = (ax < cx ? ax : cx);
        b = (ax > cx ? ax : cx);
        // x is the best point so far, w the second best and v the previous w. All three start at
        // bx.
        x = w = v = bx;
        fw = fv = fx = f1dim(x, ptcommon, dircommon, data); //three current functional values, all the same

        for (iter=1; iter <= ITMAX; iter++) {
        
            //Main program loop

            /* User-defined convergence tolerances */
            xm=0.5*(a+b);    //center point in search space

            //TOL1...numerical tolerance + error float tolerance
            //TOL2...convergence tolerance
            tol2=2.0*(tol1=tol*Math.abs(x)+ZEPS); 
            
            /* Check for convergence...*/
            if (Math.abs(x-xm) <= (tol2-0.5*(b-a))) { 
                // function achieves this criteria when:
                //   x is not much different from xm and [a,b]
                //    is not large
                xmin = x;
                // The test above is equivalent to max(x-a, b-x) <= tol2. For example, tol = 2e-4
                // and x = 1 give tol1 of about 2e-4 and tol2 of about 4e-4, so it stops once both
                // ends are within 4e-4 of x.
                fx_xmin[0] = fx;
                // Result order is the error value first, then the step; callers read index 1 for
                // xmin.
                fx_xmin[1] = xmin;
                return fx_xmin;
            }
            
            //e is the distance moved on the step before last
            if (Math.abs(e) > tol1) { 
                
                //construct a trial parabolic fit
                //use three data points at v,w,x
                 
                r = (x-w)*(fx-fv);    //divided differences to help calculate a parabolic fit
                q = (x-v)*(fx-fw);
                p = (x-v)*q-(x-w)*r;
                q = 2.0*(q-r);
                if (q > 0.0) p = -p;
                q=Math.abs(q);
                etemp=e;
                e=d;    //reset the e to the second to previous step
                
                // The parabola is rejected if its step is not smaller than half the step before
                // last, or if it lands outside (a,b).
                if (Math.abs(p) >= Math.abs(0.5*q*etemp) || p <= q*(a-x) || p >= q*(b-x)) { 

                    //if are not successful... then golden section search
                    d=CGOLD*(e=(x >= xm ? a-x : b-x));
                    
                } else {
                    
                    d=p/q;    //take the parabolic step
                    u=x+d;
                    // A point within tol2 of either end is not evaluated; instead the step is tol1
                    // toward the midpoint.
                    if (u-a < tol2 ||  b-u < tol2) {
                        double sign = xm-x > 0 ? Math.abs(tol1) : -Math.abs(tol1);
                        d = sign;
                    }
                }
            } else {
                // if a parabola can't be fit, default to golden ratio search
                d=CGOLD*(e=(x >= xm ? a-x : b-x));
            }
            
            /* determine the function evaluation point */
            double sign = d > 0.0 ? Math.abs(tol1) : -Math.abs(tol1);
            // Steps are never smaller than tol1, so successive evaluations stay at least that far
            // apart.
            u=(Math.abs(d)>=tol1 ? x+d : x+sign);

            //extrapolate/interpolate from point x using step size d
            fu=f1dim(u, ptcommon, dircommon, data);
         
            // adjust for functional evaluations, a, b, v, w ...x
            if (fu <= fx) {
                //if this is the best pt yet, shift distances
                if (u >= x) a=x; else b=x;
                // u is the new best, so the bracket end on the far side of x moves to x, and v, w
                // and x each shift down one place.
                v = w;
                w = x; x=u;
                fv = fw;
                fw=fx; fx=fu;
            } else {

                //if this point [fx] is not the best so far, then try again
                if (u < x) a=u; else b=u;
                // u is worse than x but still narrows the bracket. It becomes w or v if it beats
                // them or if they coincide with other points.
                if (fu <= fw || w == x) {
                    v=w;
                    w=u;
                    fv=fw;
                    fw=fu;
                } else if (fu <= fv || v == x || v == w) {
                    v=u;
                    fv=fu;
                }
            }
        }
        
        /* Finish up! */
        System.out.println("Too many iterations in BRENT");
        // After 100 iterations the best point so far is returned anyway, in the same order as the
        // converged exit.
        xmin=x;
        
        fx_xmin[0] = fx;
        fx_xmin[1] = xmin;

        return fx_xmin;
   } 


}
