package math;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Random;

/*
 *  Class provided routines for sparse matrices (row index format)
 *  adapted from the SPARSKIT module of fortran routines.
 *  data[0..n-1] holds the diagonal, idata[0..n] holds pointers to the start of
 *  each row's off-diagonal elements (idata[0] = n+1), and for k > n idata[k]
 *  is the column index of data[k].
 *  NOTE: Sparse matrices are limited to square matrices
 */
public class SparseMatrix {
    // class static constants
    final static int NMAX = 10000;          // default value of number of matrix elements
    /**
     * Off-diagonal entries whose magnitude is below this are dropped when converting a dense
     * matrix, and so are below-threshold entries in triu and tril.
     */
    final static double THRESH = 1.0e-12;   // default threshold for including matrix elements
    /**
     * Partitions shorter than this are finished by insertion sort in indexx instead of being split
     * further.
     */
    final static int M = 7;         // sort related constants
    /**
     * Depth of indexx's explicit stack. Each pending partition takes two slots, so up to 25
     * partitions can wait at once.
     */
    final static int NSTACK = 50;
    /**
     * Relative floor used by simpleCond's warning and by the change-in-norm test of linbcg's itol
     * 3 and 4 modes.
     */
    final static double SMALL = 1.0e-14;
    final static double EPS = 1.0e-14;

    // Class data members
    double[] data;      // data of length nmax long that contains non-zero matrix elements
    /**
     * idata[0] is n+1, idata[i] for i in 1..n is where row i's off-diagonal run begins, and
     * idata[n] is one past the last element. For 3x3 [[1,0,2],[0,3,0],[4,0,5]]: data=[1,3,5,_,2,4]
     * and idata=[4,5,5,6,2,0].
     */
    int[] idata;        // idata of length nmax long that contains the corresponding index

    /**
     * Capacity of both data and idata. A full n x n matrix needs n*n+1 slots: n diagonal slots,
     * the unused slot n, and n*(n-1) off-diagonal slots.
     */
    int nmax = 0;       // max number of non-zero elements

    /**
     * Only correct once idata[0] has been set to n+1. A freshly allocated matrix has 0 there and
     * reports -1 rows.
     */
    int getRows() { return (idata[0]-1); }
    int getColumns() { return getRows(); }

    // constructors
    private SparseMatrix(int nmax) {
       // The floor of 3 keeps the array a little over a 1x1 matrix needs (diagonal, unused slot,
       // end pointer).
       if (nmax<3) nmax=3;
       this.nmax = nmax;
       data = new double[nmax];
       idata = new int[nmax];
    }

    /**
     * The arrays are copied element by element, so the copy shares no storage with copyme.
     */
    private SparseMatrix(SparseMatrix copyme) {
       this(copyme.nmax);
       for (int i=0; i<idata.length; i++)
          idata[i] = copyme.idata[i];
       for (int i=0; i<data.length; i++)
          data[i] = copyme.data[i];
    }


    // constructor for converting a regular matrix
    //     (similar to sprsin fortran call)
    public SparseMatrix(double[][] a, double thresh, int nmax) {
       // Off-diagonals go from slot n+1 on. Slot n is never written, because idata[n] holds the
       // end pointer there.
       this(nmax);
       int j=0;
       int n = a.length;
       if (a.length != a[0].length) System.out.println("not a square matrix!");
       // fill out with diagonal terms...
       for (j=0; j<n/* this works becuase it's a square*/; j++) data[j] = a[j][j];
       // k starts at n and is incremented before each store, so the first off-diagonal lands at
       // n+1 to match idata[0].
       idata[0] = n+1;
       int k=n;
       for (int i=0; i<n; i++) {
          for (j=0; j<n; j++) {
             // Rows are scanned with j ascending, so each row's column indices come out sorted.
             // The merge in sprsadd and the scans in sprspm, sprstm and toString depend on that.
             if (Math.abs(a[i][j])>=thresh && i!=j) { // don't check diagonals, they were already added
                // Overflow is only reported here; the store that follows still runs.
                if (++k>nmax)  System.out.println("sprsin: nmax too small");
                data[k]=a[i][j];
                idata[k]=j; // column index of data[k]
             }
         }
         // Written after each row, including rows with no off-diagonals, so idata[i]..idata[i+1]-1
         // is always a valid (possibly empty) range.
         idata[i+1]=k+1;
       }
       return;
    }

     public SparseMatrix(double[][] a, double thresh) {
        // n*n+2 covers a fully dense square input. For 3x3 that is 11 slots, and 10 would be the
        // most used.
        this(a,thresh,a.length*a[0].length+2);
     }

    // constructor for converting a regular Matrix object
    public SparseMatrix(Matrix matrix) {
        // Uses the class threshold THRESH.
        this(matrix.data,THRESH);
    }

    // matrix multiplication of a sparse matrix (defined by datain, idatain)
    //   multiplied by a vector x (dataout = datain*x)
    //   (similar to sprsax fortran call)
    private static void sprsax(double[] datain, int[] idatain, float[] x, double[] dataout) {
       // Computes dataout = A*x. The vector length sets n, and dataout must hold at least n
       // entries.
       int n = x.length;

       // A size mismatch is only printed; the loop still runs with n taken from x.
       if (idatain[0] != n+1) System.out.println("sprsax: mismatched vector and matrix");

       for (int i=0; i<n; i++) {
          dataout[i] = datain[i]*x[i];   // diagonal term
          for (int k=idatain[i] ; k<idatain[i+1] ; k++) {
             dataout[i] += datain[k]*x[idatain[k]];  // off-diagonal terms of row i
          }
       }
       return;
    }

    /**
     * Same as the float version, for double vectors. atimes calls this one from linbcg.
     */
    private static void sprsax(double[] datain, int[] idatain, double[] x, double[] dataout) {
       int n = x.length;

       if (idatain[0] != n+1) System.out.println("sprsax: mismatched vector and matrix");

       for (int i=0; i<n; i++) {
          dataout[i] = datain[i]*x[i];   // diagonal term
          for (int k=idatain[i] ; k<idatain[i+1] ; k++) {
             dataout[i] += datain[k]*x[idatain[k]];  // off-diagonal terms of row i
          }
       }
       return;
    }

    // return the upper triangular portion
    // this is not efficient.. because it first takes the full matrix....
    public static SparseMatrix triu(Matrix A) {
       int n = A.getRows();
       // Sized for a dense n x n input whatever the sparsity. For n=1000 that is about a million
       // slots per array.
       SparseMatrix S = new SparseMatrix(n*n+n+1); // first figure out the needed size of the arrays
       int j=0;                              // we have to be careful doing this because it might be very large!
       if (A.getRows() != A.getColumns()) System.out.println("not a square matrix!");
       // fill out with diagonal terms...
       for (j=0; j<n/* this works becuase it's a square*/; j++) S.data[j] = A.data[j][j];
       S.idata[0] = n+1;
       int k=n;
       for (int i=0; i<n; i++) {
          // j starts at i, so only columns at or right of the diagonal are kept. The diagonal
          // itself was copied above.
          for (j=i; j<n; j++) {  // only take the upper triangular part
             if (Math.abs(A.data[i][j])>=THRESH && i!=j) { // don't check diagonals, they were already added
                k++;
                if (k>S.nmax)  System.out.println("triu: nmax too small");
                S.data[k]=A.data[i][j];
                S.idata[k]=j; // column index of data[k]
             }
         }
         S.idata[i+1]=k+1;
       }
       return S;
    }

    // return the lower triangular portion
    public static SparseMatrix tril(Matrix A) {
       int n = A.getRows();
       // Same dense-size allocation as triu.
       SparseMatrix S = new SparseMatrix(n*n+n+1); // first figure out the needed size of the arrays
       int j=0;                              // we have to be careful doing this because it might be very large!
       if (A.getRows() != A.getColumns()) System.out.println("not a square matrix!");
       // fill out with diagonal terms...
       for (j=0; j<n/* this works becuase it's a square*/; j++) S.data[j] = A.data[j][j];
       S.idata[0] = n+1;
       int k=n;
       for (int i=0; i<n; i++) {
          // j stops before i, so only strictly lower entries are kept. Together with the diagonal
          // this is the L used by solveGaussSeidel.
          for (j=0; j<i; j++) {   // only take the lower triangular part
             if (Math.abs(A.data[i][j])>=THRESH && i!=j) { // don't check diagonals, they were already added
                k++;
                if (k>S.nmax)  System.out.println("tril: nmax too small");
                S.data[k]=A.data[i][j];
                S.idata[k]=j; // column index of data[k]
             }
         }
         S.idata[i+1]=k+1;
       }
       return S;
    }

    // note that this has to be a vector
    /* Multiply a sparse matrix S by matrix (vector) M. NOTE: this is for matrix-vector multiplication exclusively. */
    public Matrix multiply_sM_x(Matrix x) {
        // Returns null, not an exception, when x has more than one column or its length does not
        // equal the matrix size.
        int n=x.getRows();
        Matrix dataout = null;

        // sanity checks
        if ( x.getColumns() > 1 ) {
            System.out.println("Error this is for matrix-vector multiplication!");
        } else if (idata[0] != n+1) {
            System.out.println("sprsax: mismatched vector and matrix");
        } else {
            dataout = new Matrix(n,1);

            for (int i=0; i<n; i++) {
                dataout.data[i][0] = data[i] * x.data[i][0];

                // Each off-diagonal (i, idata[k]) pulls x at its column into row i's sum.
                for (int k=idata[i] ; k<idata[i+1] ; k++) {
                    dataout.data[i][0] += data[k] * x.data[idata[k]][0];
                }
            }
        }
        return dataout;
    }

    // multiplication of the transpose of a sparse matrix by a vector
    private static void sprstx(double[] datain, int[] idatain, float[] x, double[] dataout) {
       // Computes dataout = A^T*x without building the transpose. Entry (i,j) of A adds into
       // dataout[j].
       int n = x.length;

       if (idatain[0] != n+1) System.out.println("mismatched vector and matrix in sprstx");

       // Every output slot must hold its diagonal term before the scatter, because row i can add
       // into any dataout[j], including rows not yet visited.
       for (int i=0; i<n; i++) dataout[i] = datain[i]*x[i];

       for (int i=0; i<n; i++) {
         for (int k=idatain[i] ; k<idatain[i+1] ; k++) {
            int j = idatain[k];
            dataout[j] += datain[k]*x[i];
         }
       }
       return;
    }


    private static void sprstx(double[] datain, int[] idatain, double[] x, double[] dataout) {
       int n = x.length;

       if (idatain[0] != n+1) System.out.println("mismatched vector and matrix in sprstx");

       // All slots are initialised before any scatter, for the same reason as the float version.
       for (int i=0; i<n; i++) dataout[i] = datain[i]*x[i];

       for (int i=0; i<n; i++) {
         for (int k=idatain[i] ; k<idatain[i+1] ; k++) {
            int j = idatain[k];
            dataout[j] += datain[k]*x[i];
          }
       }
       return;
    }



    /* multiplication of the transpose of a sparse matrix by a vector NOTE: for matrix-vector multiplication only */
    public Matrix multiply_sMt_x(Matrix x) {
       // Returns null under the same conditions as multiply_sM_x.
       int n=x.getRows();
       Matrix dataout = null;

       // sanity checks
       if ( x.getColumns() > 1 ) {
            System.out.println("Error this is for matrix-vector multiplication!");
       } else if (idata[0] != n+1) {
            System.out.println("sprstx: mismatched vector and matrix");
       } else {
            dataout = new Matrix(n,1);

            // This pre-fill must come before the scatter loop below, which adds into arbitrary
            // rows.
            for (int i=0; i<n; i++)  dataout.data[i][0] = data[i]*x.data[i][0];

            for (int i=0; i<n; i++) {
                for (int k=idata[i] ; k<idata[i+1] ; k++) {
                    int j = idata[k];
                    dataout.data[j][0] += data[k]*x.data[i][0];
                }
            }
        }
        return dataout;
    }

    /* returns the transpose of this square sparse matrix as a new matrix */
    public SparseMatrix transpose() {
       // The same capacity suffices because a transpose has exactly the same number of
       // off-diagonals.
       SparseMatrix Mt = new SparseMatrix(data.length); // this could be very un-efficient!!?
       sprstp(Mt.data,Mt.idata);
       return Mt;
    }

    /**
     * Writes the transpose into dataout and idataout. The diagonal is unchanged, and each
     * off-diagonal (r,c) becomes (c,r).
     */
    private void sprstp(double[] dataout, int[] idataout) {
       // idata[0] specified the size of the matrix
       int n2 = idata[0];
       int k=0, j=0, i=0;

       // copy the diagonal
       for (j=0; j<n2-1; j++) dataout[j] = this.data[j];
       // The size word is identical since only square matrices are handled.
       idataout[0] = idata[0];

       // sort the column indices of the off-diagonal part
       int[] idata_vec = new int[idata[n2-1] - idata[0]];
       // The off-diagonal column indices are copied into a zero-based array so indexx can sort
       // them.
       for (i=0; i<idata_vec.length; i++) idata_vec[i] = this.idata[n2+i];
       int[] idataout_vec = new int[idata[n2-1] - idata[0]];
       // idataout_vec becomes a permutation ordering the off-diagonals by column, which is the row
       // of the transpose. The sort is not stable, so entries that share a column can come out in
       // any row order.
       indexx(idata_vec,idataout_vec);
       // Each slot temporarily holds a zero-based position into the source. The loop below reads
       // it and then overwrites it with the real column index.
       for (j=n2, k=0; j<idata[n2-1]; j++, k++) {
          idataout[j] = idataout_vec[k];
       }

       // find pointers (vector ptr in fortran code) to each column
       int jp = 0;
       for (k=idata[0]; k<idata[n2-1]; k++) {
        // m is the position of the k-th column-ordered element in the source arrays.
        int m = idataout[k] + n2;
        dataout[k] = data[m];
        // idata[m] is the element's column, and so its row in the transpose. Every transpose row
        // from jp up to that column starts at k, which gives empty rows a zero-length range. These
        // writes stay below n2, so they never touch slots still waiting to be read.
        for (j=jp; j<idata[m]+1; j++) idataout[j] = k;
        jp = idata[m] + 1;

        //Perform the binary search to find the row containing the element
        int il = 0;
        // Binary search over the nondecreasing row pointers idata[0..n2-1] for the source row il
        // with idata[il] <= m < idata[il+1]. That row becomes the transpose column.
        int iu = n2-1;
        while (iu - il> 1) {
            int im = (iu+il) / 2;
            if (idata[im] > m) //it is between il and im
                iu = im;
            else //it is betwen im and iu
                il = im;
        }
        // Overwrites the temporary permutation offset only after it has been used to compute m.
        idataout[k] = il;
       }
       // Rows past the largest column seen have no entries. Their start is set to the end of the
       // off-diagonal data.
       for (j=jp; j<n2; j++)  idataout[j] = idata[n2-1];

      // sort by increasing order each row...
      for (j=0; j<=n2-1; j++) {
         // Number of entries in transpose row j.
         int jl = idataout[j+1] - idataout[j];

         int noff = idataout[j];
         // Shell sort increments 1, 4, 13, 40, ... (inc = 3*inc+1). The first loop overshoots the
         // row length and the second divides back down.
         int inc = 1;
         do {
            inc *= 3;
            inc++;
         } while (inc<=jl);

         // Restores ascending column order within each row, which the unstable indexx sort does
         // not guarantee.
         do {
            inc/=3;
            for (k=noff+inc; k<noff+jl; k++) {
               int iv = idataout[k];
               double v = dataout[k];
               int m=k;
               while (idataout[m-inc] > iv) {
                  idataout[m]=idataout[m-inc];
                  dataout[m]=dataout[m-inc];
                  m = m - inc;
                  // Stops at the row's first element instead of stepping below noff into another
                  // row.
                  if (m-noff+1 <= inc) break;
               }
               idataout[m] = iv;
               dataout[m] = v;
            }
         } while (inc>1);
      }
      return;
    }

    /**
     * Fills indx with a permutation such that arr[indx[0]] <= arr[indx[1]] <= ... . arr itself is
     * never modified, and an empty arr leaves indx untouched.
     */
    private void indexx(int[] arr, int[] indx)
    {
        int l,j,ir,indxt,i;

        int n = arr.length;
        int a;

        ir=n-1;
        l=0;
        int jstack = -1;
        int[] istack = new int[NSTACK];
        /*start from the identity permutation*/
        for (j=0;j<n;j++) indx[j]=j;

        for (;;) {
            // Short partitions are finished by insertion sort. When the stack is empty the whole
            // array is sorted.
            if (ir-l < M) {
                for (j=l+1;j<=ir;j++) {
                    indxt=indx[j];
                    a=arr[indxt];
                    for (i=j-1;i>=l;i--) {
                        if (arr[indx[i]] <= a) break;
                        indx[i+1]=indx[i];
                    }
                    indx[i+1]=indxt;
                }
                if (jstack<0) break;
                ir=istack[jstack--];
                l=istack[jstack--];
            } else {
                // The median-of-three leaves arr[indx[l]] <= arr[indx[l+1]] <= arr[indx[ir]]. The
                // pivot sits at l+1, and the two outer values act as sentinels so the scans below
                // cannot leave [l, ir].
                int k=(l+ir) >> 1;   // >> is shift right one bit
                int itemp = indx[k]; indx[k]=indx[l+1]; indx[l+1] = itemp;
                if (arr[indx[l]] > arr[indx[ir]]) {
                    itemp=indx[l]; indx[l]=indx[ir]; indx[ir]=itemp;
                }
                if (arr[indx[l+1]] > arr[indx[ir]]) {
                    itemp=indx[l+1]; indx[l+1]=indx[ir]; indx[ir]=itemp;
                }
                if (arr[indx[l]] > arr[indx[l+1]]) {
                    itemp=indx[l]; indx[l]=indx[l+1]; indx[l+1]=itemp;
                }
                // i and j start one step outside their first candidate because the do-while loops
                // advance before comparing.
                i=l+1;
                j=ir;
                indxt=indx[l+1];
                a=arr[indxt];
                for (;;) {
                    do i++; while (arr[indx[i]] < a);
                    do j--; while (arr[indx[j]] > a);
                    if (j < i) break;
                    itemp=indx[i]; indx[i]=indx[j]; indx[j]=itemp;
                }
                // Moves the pivot into its final position j.
                indx[l+1]=indx[j];
                indx[j]=indxt;
                // Only reported on overflow; the following writes to istack go past its end when
                // this triggers.
                jstack += 2;
                if (jstack >= NSTACK) System.out.println("NSTACK too small in iindexx.");
                // The larger side is pushed and the smaller side is processed next, which keeps
                // the stack depth logarithmic in n.
                if (ir-i+1 >= j-l) {
                    istack[jstack]=ir;
                    istack[jstack-1]=i;
                    ir=j-1;
                } else {
                    istack[jstack]=j-1;
                    istack[jstack-1]=l;
                    l=i;
                }
            }
        }
    }

    /**
     * Computes M1*M2^T only at the positions named by resultIndexList, which must be in row-index
     * form (see toCompressedRowIndexForm). Each row's columns should be ascending. M1.nmax must
     * cover the list's length.
     */
    public static SparseMatrix multiply_M1M2t_indexList(SparseMatrix M1, SparseMatrix M2, int[] resultIndexList) {
        SparseMatrix result = new SparseMatrix(M1.nmax);
        // The result keeps the caller's array itself as its index, so later changes to either
        // array affect both.
        result.idata = resultIndexList;
        sprspm(M1.data, M1.idata, M2.data, M2.idata, result.data, result.idata);
        return result;
    }

    // product of M1 and the transpose of M2, computed only at the positions
    // given by the row index list already stored in idataout
    private static void sprspm(double[] datain1, int[] idatain1, double[] datain2, int[] idatain2, double[] dataout, int[] idataout) {

        // Rewrites the size word with M1's, which is already the value expected at this position.
        idataout[0] = idatain1[0];

        if (idatain1[0] != idatain2[0]) System.out.println( "sprspm: sizes do not match");

        int i=0;
        // One pass per row i. It computes the diagonal first, then each requested off-diagonal of
        // row i in stored order.
        while (i<idataout[0]-1) {
            int m=i+1;
            int j=m-1;
            // mn tracks the requested position. m-1 is the output slot, starting at the diagonal
            // slot i.
            int mn = idataout[i];
            // diagonal term first
            double sum = datain1[i]*datain2[i];
            // Each pass forms one dot product of row i of M1 with row j of M2. Both rows are split
            // into their diagonal and off-diagonal parts.
            for (;;) {
                int mb=idatain2[j];
                // mb only moves forward, so this merge needs ascending columns in both rows.
                for (int ma=idatain1[i]; ma<idatain1[i+1]; ma++) {	        /* for each non-zero on row	*/
                    int ijma = idatain1[ma];    /* col of that nonzero	*/
                    if (ijma != j) {
                        while (mb<idatain2[j+1]) {       /* search row of b for same col value	*/
                            int ijmb = idatain2[mb];      /* colm of */
                            if (ijmb == i) {
                                sum += datain1[i]*datain2[mb];	/* form sum                            */
                                mb++;
                            } else if (ijmb < ijma) {
                                mb++;	/* not the top row, so move down	*/
                            } else if (ijmb == ijma) {	/* found one that works	*/
                                sum += datain1[ma]*datain2[mb];
                                mb++;
                            } else {
                                break;
                            }
                        }
                    } else {
                        sum += datain1[ma]*datain2[j];
                    }
                }
                /* search for elements in row j that match the diagonal column */
                for (int mbb=mb; mbb<idatain2[j+1]; mbb++) {        /* do the remainder	*/
                    // Picks up M2 (j,i) entries past M1's last column, to pair with M1's diagonal
                    // at column i.
                    if (idatain2[mbb] == i) {
                        sum += datain1[i]*datain2[mbb];
                    }
                }
                dataout[m-1] = sum;
                // Only the diagonal pass starts from the diagonal product. Off-diagonal passes
                // start from zero.
                sum = 0;
                // Stops when the last requested position of row i has been filled. An empty row
                // therefore computes only the diagonal.
                if (mn >= idataout[i+1]) {
                    i++;
                    break;
                }
                // Advances to the next requested slot, and j becomes that slot's column.
                mn++;
                m = mn;
                j = idataout[mn-1];
            }
        }
    }

    /** brief simple condition number calculation
    *  Note that this includes the diagonal elements, not just the offdiagonal
    */
    public double simpleCond() {
        // Ratio of the largest to the smallest magnitude among the scanned entries. A zero minimum
        // makes the result Infinity, or NaN when the maximum is zero too.
        double max,min,temp2;
        double eps=SMALL; // sanity check that the matrix isn't singular
        int i;

        // The first scanned value seeds both extremes, which is why the update below can use
        // else-if.
        max=min=Math.abs(data[0]);
        for (i=1;i<idata[0]-1;i++) {
           temp2=Math.abs(data[i]);
           if (temp2>max) max=temp2; else if (temp2<min) min=temp2;
        }

        // Only prints the warning; the ratio is returned anyway.
        if (min<max*eps) System.out.println("MAXinv(): Bad condition number " + min + " " + max + ".\n");
        return max/min;
    }

    /*
     * Solve L*x=b for x by forward substitution. Returns x.
     */
    public static Matrix trilBacksubstitution(SparseMatrix L,Matrix b)
    {
        int i,j;

        // Solves row by row top-down. Row i uses only results of earlier rows.
        int rows = L.idata[0]-1;
        Matrix result = new Matrix(b.getRows(), 1, 0); // initialized
        for (i=0;i<rows;i++)  /* Forward solve loop */
        {
            double dot = 0.0;
            // Entries right of the diagonal read result rows not yet solved, which are still at
            // their initial value, so they add nothing.
            for (j=L.idata[i];j<L.idata[i+1];j++)
                dot += L.data[j]*result.data[L.idata[j]][0];
            // A zero diagonal gives Infinity or NaN rather than an exception.
            result.data[i][0]=(b.data[i][0]-dot)/L.data[i];
        }
        return(result);
    }

    public static Matrix solveGaussSeidel(Matrix A, Matrix b) {
        // Defaults to 10 iterations and a step-change tolerance of 1e-6.
        return solveGaussSeidel(A, b, 10, 1.0e-6);
    }

    /**
    *  Solve the system A*x = b iteratively using the Gauss-Seidel algorithm
    *   For a direct solution to A*x = b, use solveLinearSystem() instead
    *
    * @param[in] A The matrix A described above.
    * @param[in] b Vector b of A*x=b, must be type Matrix.
    * @param[in] itermax Maximum number of iterations before algorithm gives up.
    * @param[in] tol If |x_new - x_old| is less than the tolerance, break. GreaterThanOrEqual. Should be double [0..inf+)
    * @param[out] corresponding solution x to A*x = b, must be type Matrix, or null if the iteration diverged.
    */
    public static Matrix solveGaussSeidel(Matrix A, Matrix b, int itermax, double tol) {
        // Returns null when the last step change exceeds the previous one. With itermax <= 0 the
        // error stays at MAX_VALUE against 0, so the result is also null.
        int n = b.getRows();
        boolean optVerbose = false;

        // Splits A = S - T, with S the lower triangle including the diagonal and T = S - A the
        // negated strict upper triangle. Each step solves S*x_new = b + T*x_old.
        SparseMatrix S = tril(A);
        SparseMatrix T = sub(S, new SparseMatrix(A));
        // Starts from the zero vector.
        Matrix x = new Matrix(b.getRows(), 1, 0); // initialized
        Matrix xprev;
        double err = Double.MAX_VALUE;
        double errprev=0;
        int iter = 0;

        for (iter = 0; iter < itermax; iter++ ) {
            xprev = x;
            errprev = err;

            // calculate the next value of x
            Matrix Tx = T.multiply_sM_x(x);
            Matrix b_plus_Tx = Matrix.add(b, Tx);
            x = trilBacksubstitution(S , b_plus_Tx);
            // get the error
            if (iter > 0) {
                // The first iteration has nothing to compare with, so err stays MAX_VALUE. At
                // least two iterations therefore always run.
                err = 0;
                for (int row=0; row<n; row++) {
                    err += (x.data[row][0] - xprev.data[row][0]) * (x.data[row][0] - xprev.data[row][0]);
                }
                err = Math.sqrt(err);
            }

            // The change is the Euclidean norm of x - xprev. For example, steps of (0.3, 0.4) give
            // err = 0.5.
            if (err <= tol)
                break;
        }

        if (optVerbose) {
            if (iter < itermax) {
                System.out.println("Converged in " + iter + " iterations.");
            } else {
                System.out.println("Too many iterations SparseMatrix:solveGaussSeidel() after " + iter + " iterations.");
            }
        }

        // if the error has increased, we've diverged.
        if (err - errprev > 0) {
            // errprev is the error from the iteration before the last one computed. After a
            // first-pass convergence it is MAX_VALUE, so that case is never flagged.
            System.out.println("SparseMatrix:solveGaussSeidel() ALGORITHM DIVERGED! Returned solution is INVALID!");
            x = null;
        }

        return x;
    }

    public static Matrix solveGaussSeidel(SparseMatrix A, Matrix b) {
        // Always returns null.
        Matrix x = null;

        return x;
    }

    /** Scale (multiply) each matrix element by a constant value */
    public SparseMatrix scale(double scalefactor) {
        int i=0;
        SparseMatrix newMatrix = new SparseMatrix(this); // do a local copy since we're not changing in place here
        // Scales everything up to idata[n]: the diagonal, the unused slot n, and all
        // off-diagonals. Column indices are left alone.
        for (i=0; i<newMatrix.idata[newMatrix.idata[0]-1]; i++) newMatrix.data[i] *= scalefactor;
        return newMatrix;
    }

    /** Return the subtraction of two sparse matrices: C = M1 - M2 */
    public static SparseMatrix sub(SparseMatrix M1, SparseMatrix M2) {
        int n = M1.idata[0]-1;
        // we need to figure out the number of non-zero elements we expect
        int numel = (M1.data[n] + M2.idata[n]+2 > n*n) ? n*n+1 : M1.idata[n] + M2.idata[n]+2; // since you can never have more than n^2 non-zeros here
        // Capacity is capped at n*n+1, the most a full n x n matrix can use.
        SparseMatrix result = new SparseMatrix(numel);
        sprssub(M1.data, M1.idata, M2.data, M2.idata, result.data, result.idata, 1e-10);
        return result;
    }

    /** Return the addition of two sparse matrices: C = M1 + M2 */
    public static SparseMatrix add(SparseMatrix M1, SparseMatrix M2) {
        int n = M1.idata[0]-1;
        int numel = (M1.data[n] + M2.idata[n]+2 > n*n) ? n*n+1 : M1.idata[n] + M2.idata[n]+2; // since you can never have more than n^2 non-zeros here
        SparseMatrix result = new SparseMatrix(numel);
        sprsadd(M1.data, M1.idata, M2.data, M2.idata, result.data, result.idata, 1e-10);
        return result;
    }

    private static void sprssub(double[] datain1, int[] idatain1, double[] datain2,
                                int[] idatain2, double[] dataout, int[] idataout, double thresh) {
        sprsadd( datain1, idatain1, datain2, idatain2, dataout, idataout, thresh, true );
    }


    // * note that it is not always possible to check idata[0] if it corresponds to a valid value for n, though it should always be greater than 3
    private static void sprsadd(double[] datain1, int[] idatain1, double [] datain2, int[] idatain2, double[] dataout, int[] idataout, double thresh) {
        sprsadd( datain1, idatain1, datain2, idatain2, dataout, idataout, thresh, false );
    }

    // subtraction mode adds the negative of the last matrix
    private static void sprsadd(double[] datain1, int[] idatain1, double [] datain2, int[] idatain2, double[] dataout, int[] idataout, double thresh, boolean doSubtraction ) {
        // Merges two row-index matrices of equal size. Within each row, output columns come out
        // ascending when both inputs' columns are ascending.
        int i,k1=0,k2=0;
        int nmax = dataout.length;
        // number of off-diagonal elements left in the current row
        int offdiag_rowelems1=0,offdiag_rowelems2=0,offdiag_rowelems3=0;
        if (idatain1[0] != idatain2[0]) System.out.println( "sprsadd: sizes do not match" );
        int n=idatain1[0]-1;
        idataout[0] = idatain1[0];

        // diagonal elements
        for ( i=0; i<idatain1[0]-1; i++ ) {
            // Diagonals combine directly, because every diagonal slot is always stored.
            if ( doSubtraction == false ) dataout[i] = datain1[i] + datain2[i];
            else dataout[i] = datain1[i] - datain2[i];
        }
        int numelmax;
        int numel1 = numelmax = idatain1[n];
        int numel2 = idatain2[n];
        if ( numel1<numel2 ) numelmax = numel2;
        // merge the off-diagonal elements of each row
        int offset = idatain1[0];
        // The off-diagonal output is written sequentially from offset, starting at slot n+1.
        for ( int row=0; row<idatain1[0]; row++ ) {
            k1 = idatain1[row];
            k2 = idatain2[row];
            offdiag_rowelems1 = idatain1[row+1]-idatain1[row];
            offdiag_rowelems2 = idatain2[row+1]-idatain2[row];
            // The row pointer is the output position before any of this row's elements are
            // written.
            idataout[row] = offset;
            while ( offdiag_rowelems1 > 0 && offdiag_rowelems2 > 0 ) {
                // M1 entries with a smaller column are copied first.
                while ( idatain1[k1] < idatain2[k2] && offdiag_rowelems1 > 0 ) {
                    dataout[offset] = datain1[k1];
                    idataout[offset] = idatain1[k1++];
                    offdiag_rowelems1--;
                    offset++;
                }
                // Then M2 entries with a smaller column, negated in subtraction mode.
                while ( idatain1[k1] > idatain2[k2] && offdiag_rowelems2 > 0 ) {
                    if ( doSubtraction == false )  dataout[offset] = datain2[k2];
                    else dataout[offset] = -datain2[k2];

                    idataout[offset] = idatain2[k2++];
                    offdiag_rowelems2--;
                    offset++;
                }
                // Same column in both: one combined entry is written even when it cancels to zero.
                if ( idatain1[k1] == idatain2[k2] && offdiag_rowelems1 > 0 && offdiag_rowelems2 > 0 ) {
                    if ( doSubtraction == false ) dataout[offset] = datain1[k1] + datain2[k2];
                    else dataout[offset] = datain1[k1] - datain2[k2];
                    idataout[offset] = idatain1[k1++];
                    k2++;
                    offdiag_rowelems1--;
                    offdiag_rowelems2--;
                    offset++;
                }
            }
            // When one row runs out, the tail of the other is copied in column order.
            if ( offdiag_rowelems1 == 0 ) { // we're out of non zeros on the first matrix, copy the rest on the second one
                while ( offdiag_rowelems2 > 0 ) {
                    if ( doSubtraction == false )  dataout[offset] = datain2[k2];
                    else dataout[offset] = -datain2[k2];
                    idataout[offset] = idatain2[k2++];
                    offdiag_rowelems2--;
                    offset++;
                }
            }
            if ( offdiag_rowelems2 == 0 ) {
                while ( offdiag_rowelems1 > 0 ) {
                    dataout[offset] = datain1[k1];
                    idataout[offset] = idatain1[k1++];
                    offdiag_rowelems1--;
                    offset++;
                }
            }
        }
        return;
    }

    /*
    Modified sprsadd routine to add a submatrix to a large sparse matrix
    row_start represents the row where the small matrix gets added
    */
    private static void sprsaddoffset(int row_start, int col_start, double[] datain1, int[] idatain1, double [] datain2, int[] idatain2, double[] dataout, int[] idataout, double thresh, boolean doSubtraction ) {
        int i,k1=0,k2=0;
        int nmax = dataout.length;
        // number of off-diagonal elements left in the current row
        int offdiag_rowelems1=0,offdiag_rowelems2=0,offdiag_rowelems3=0;
        if ( idatain1[0] != idatain2[0] ) System.out.println( "sprsadd: sizes do not match" );
        int n=idatain1[0]-1;
        idataout[0] = idatain1[0];

        // diagonal elements
        for ( i=0; i<idatain1[0]-1; i++ ) {
            if ( doSubtraction == false ) dataout[i] = datain1[i] + datain2[i];
            else dataout[i] = datain1[i] - datain2[i];
        }

        int numelmax;
        int numel1 = numelmax = idatain1[n];
        int numel2 = idatain2[n];
        if ( numel1<numel2 ) numelmax = numel2;

        int offset = idatain1[0];
        for ( int row=0; row<idatain1[0]; row++ ) {
            // Row row of the first input is paired with row row+row_start of the second. Output
            // row pointers are written at the second input's row number.
            int row2 = row+row_start;
            k1 = idatain1[row];
            k2 = idatain2[row2];
            offdiag_rowelems1 = idatain1[row+1]-idatain1[row];
            offdiag_rowelems2 = idatain2[row2+1]-idatain2[row2];
            idataout[row2] = offset;
            while ( offdiag_rowelems1 > 0 && offdiag_rowelems2 > 0 ) {
                while ( idatain1[k1] < idatain2[k2] && offdiag_rowelems1 > 0 ) {
                    dataout[offset] = datain1[k1];
                    idataout[offset] = idatain1[k1++];
                    offdiag_rowelems1--;
                    offset++;
                }
                while ( idatain1[k1] > idatain2[k2] && offdiag_rowelems2 > 0 ) {
                    if ( doSubtraction == false )  dataout[offset] = datain2[k2];
                    else dataout[offset] = -datain2[k2];
                    idataout[offset] = idatain2[k2++];
                    offdiag_rowelems2--;
                    offset++;
                }
                if ( idatain1[k1] == idatain2[k2] && offdiag_rowelems1 > 0 && offdiag_rowelems2 > 0 ) {
                    if ( doSubtraction == false ) dataout[offset] = datain1[k1] + datain2[k2];
                    else dataout[offset] = datain1[k1] - datain2[k2];
                    idataout[offset] = idatain1[k1++];
                    k2++;
                    offdiag_rowelems1--;
                    offdiag_rowelems2--;
                    offset++;
                }
            }
            if ( offdiag_rowelems1 == 0 ) { // we're out of non zeros on the first matrix, copy the rest on the second one
                while ( offdiag_rowelems2 > 0 ) {
                    if ( doSubtraction == false )  dataout[offset] = datain2[k2];
                    else dataout[offset] = -datain2[k2];
                    idataout[offset] = idatain2[k2++];
                    offdiag_rowelems2--;
                    offset++;
                }
            }
            if ( offdiag_rowelems2 == 0 ) {
                while ( offdiag_rowelems1 > 0 ) {
                    dataout[offset] = datain1[k1];
                    idataout[offset] = idatain1[k1++];
                    offdiag_rowelems1--;
                    offset++;
                }
            }
        }
        return;
    }


    /** Matrix multiplication between sparse matrices M1 and transpose of M2. (thresholded for possible new non-zeros) */
    public static SparseMatrix multiply_M1M2t_thresh(SparseMatrix M1, SparseMatrix M2, double thresh) {
        // The result capacity is M1.nmax. Dense products can need more than that.
        SparseMatrix result = new SparseMatrix(M1.nmax);
        sprstm(M1.data, M1.idata, M2.data, M2.idata, result.data, result.idata, thresh);
        return result;
    }

    // Sparse matrix-multiplication of a sparse matrix by the transpose of a sparse matrix
    private static void sprstm(double[] datain1, int[] idatain1, double[] datain2, int[] idatain2, double[] dataout, int[] idataout, double thresh) {
        int i,j,k;
        int nmax = dataout.length;
        if (idatain1[0] != idatain2[0]) System.out.println( "sprstm: sizes do not match");

        /* set pointer k to point to the next available position in dataout and idataout */
        idataout[0] = k = idatain1[0];
        // Every (i,j) pair is computed, with each pair scanning both rows, so the cost grows with
        // n*n.
        for ( i=0; i<idatain1[0]-1; i++ ) {
            for ( j=0; j<idatain2[0]-1; j++ )  {
                double sum;
                // Only the diagonal pair starts from the diagonal product.
                if ( i == j ) sum = datain1[i]*datain2[j]; else sum = 0;
                int mb = idatain2[j];
                for ( int ma=idatain1[i]; ma<idatain1[i+1]; ma++ ) {	        /* for each non-zero on row	*/
                    int ijma = idatain1[ma];    /* col of that nonzero	*/
                    if ( ijma != j ) {
                        for ( ; mb<idatain2[j+1]; ) {       /* search row of b for same col value	*/
                            int ijmb = idatain2[mb];      /* colm of */
                            if ( ijmb == i ) {
                                sum += datain1[i]*datain2[mb];	/* form sum                            */
                                mb++;
                            } else {
                                if ( ijmb < ijma ) {
                                    mb++;	/* not the top row, so move down	*/
                                } else if ( ijmb == ijma ) {	/* found one that works	*/
                                    sum += datain1[ma]*datain2[mb];
                                    mb++;
                                } else {
                                    break;
                                }
                            }
                        }
                    } else {
                        sum += datain1[ma]*datain2[j];
                    }
                }
                /* search for elements in row j that match the diagonal column */
                for ( mb=mb; mb<idatain2[j+1]; mb++ )         /* do the remainder	*/
                    if ( idatain2[mb] == i ) sum += datain1[i]*datain2[mb];
                // The diagonal is always stored, even when tiny. Off-diagonals are stored only
                // when their magnitude exceeds thresh.
                if ( i == j ) dataout[i] = sum;
                else if ( Math.abs(sum) > thresh ) {
                    // j ascends, so each output row's columns come out sorted.
                    if ( k>nmax-1 )  System.out.println( "sprstm: nmax too small" );
                    dataout[k] = sum;
                    idataout[k++] = j;
                }
            }
            // Closes row i. Rows with no stored off-diagonals get an empty range.
            idataout[i+1] = k;
        }
    }

    public SparseMatrix invert() {
        // Off-diagonals of magnitude 1e-10 or less are dropped from the inverse.
        return invert(1e-10);
    }

    // Note this scales poorly
    //     this relies on speedy solving of linear systems and just solves for every unit vector
    //       note that this could explode to a dense matrix
    public SparseMatrix invert(double thresh) {
        int numel;
        int n = this.idata[0]-1;
        int row=0,col=0;
        // the number of nonzeros is increased because of the inverse in the worst case (not a big deal).
        numel = (5*nmax < n*n) ? 5*nmax : n*n+1;
        // Capacity is min(5*nmax, n*n+1). The inverse of a sparse matrix can be dense.
        SparseMatrix invTranspose = new SparseMatrix(numel);
        Matrix b,invColumn;
        invTranspose.idata[0] = idata[0];

        b = new Matrix(n,1,0); // initialized at 0
        // Off-diagonal storage starts at slot n+1 because offset is incremented before each store.
        int offset = n;
        for (row=0; row<n; row++) {
            invTranspose.idata[row] = offset+1;
            // b is reused as the unit vector: the previous 1 is cleared before the new one is set.
            if (row>0) b.data[row-1][0] = 0;
            b.data[row][0] = 1;
            // The solution of A*x = e_row is column row of the inverse. It is stored as row row
            // here, and the final transpose puts it in place.
            invColumn = solveLinearSystem(this, b);

            for (col=0; col<n; col++) {
                if (Math.abs(invColumn.data[col][0]) > thresh) {
                    // A diagonal at or below thresh is left at the array's default 0.
                    if (row==col) invTranspose.data[row] = invColumn.data[col][0];
                    else {
                        offset++;
                        if (offset==nmax) System.out.println("SparseMatrix:invert() - nmax too small");
                        invTranspose.data[offset] = invColumn.data[col][0];
                        invTranspose.idata[offset] = col;
                    }
                }
            }
        }
        // Closes the last row so the transpose sees the full off-diagonal range.
        invTranspose.idata[n] = offset+1;       // end of the last row
        return invTranspose.transpose();
    }

    /** default solve linear system math::solveLinearSystem(A,b)
    *     call thresholded version with default coarse threshold of 1e-10 */
    public static Matrix solveLinearSystem(SparseMatrix A, Matrix b) {
        // Calls the thresholded solver with thresh 1e-10.
        return solveLinearSystem_thresh(A, b, 1e-10);
    }

    public static Matrix solveLinearSystem_thresh(SparseMatrix A, Matrix b, double thresh) {
        // Transposing turns the column vector into a single row, whose data[0] is a plain double
        // array for linbcg.
        Matrix bt = b.transpose();
        double tol = 1e-10;
        int itol = 2;
        int iter = 0;
        int itmax = 20;
        Matrix x = new Matrix(1, b.getRows());
        // linbcg updates x.data[0] in place. iter is passed by value, so the iteration count is
        // not returned.
        linbcg(bt.data[0], A.data, A.idata, x.data[0], itol, tol, itmax, iter, thresh);
        return x.transpose();
    }

    /* Preconditioned biconjugate gradient solver for A*x = b.
    // b          right hand side of linear system.
    // x          initial guess on entry, solution on return.
    // itol       convergence test type (1..4)
    // tol        tolerance
    // itmax      maximum number of iterations */
    private static void linbcg(double[] b, double[] datain, int[] idatain, double[] x, int itol, double tol, int itmax, int iter, double err) {
        // Preconditioned biconjugate gradient solve of A*x = b, using the diagonal of A as
        // preconditioner. It runs at most itmax+1 iterations.
        boolean optVerbose=false;

        double bkden=0,bnrm=0,znrm=0;
        int n = b.length;
        double[] p = new double[n];
        double[] pp = new double[n];
        double[] r = new double[n];
        double[] rr = new double[n];
        double[] z = new double[n];
        double[] zz = new double[n];

        iter=0;
        double ak, akden, bk, bknum, dxnrm, xnrm, zm1nrm;

        // Initial residual r = b - A*x. The shadow residual rr starts equal to it.
        atimes(datain, idatain, x, r, 0);

        for (int j=0; j<n; j++) {
            r[j] = b[j]-r[j];
            rr[j] = r[j];
        }

        // itol 1 measures |r|/|b|. itol 2 measures the preconditioned ratio |M^-1 r|/|M^-1 b|.
        // itol 3 and 4 estimate the error in x with the L2 norm and the max norm respectively.
        if (itol == 1) {
            bnrm = snrm(b, itol);
            asolve(datain,r,z,0);
        } else if (itol==2) {
            asolve(datain,b,z,0);
            bnrm = snrm(z,itol);
            asolve(datain,r,z,0);
        } else if (itol==3 || itol==4) {
            asolve(datain,b,z,0);
            bnrm=snrm(z,itol);
            asolve(datain,r,z,0);
            znrm=snrm(z,itol);
        } else System.out.println("illegal itol in linbcg");

        while (iter <= itmax) {
            ++iter;
            // The shadow sequence uses the transposed preconditioner, which for a diagonal is the
            // same matrix.
            asolve(datain,rr,zz, 1);
            bknum=0.0;
            for (int j=0; j<n; j++) {
                bknum += z[j]*rr[j];
            }

            // Calculate coefficient bk and direction vectors p and pp.
            if (iter == 1) {
                for (int j=0; j<n; j++) {
                    p[j]=z[j];
                    pp[j]=zz[j];
                }
            } else {
                // bkden holds the previous iteration's bknum. A zero there gives Infinity or NaN,
                // not an exception.
                bk = bknum/bkden;
                for (int j=0; j<n; j++) {
                    p[j] = bk*p[j]+z[j];
                    pp[j] = bk*pp[j]+zz[j];
                }
            }
            bkden=bknum;
            atimes(datain,idatain,p,z,0);

            akden=0.0;
            for (int j=0; j<n; j++)
                akden += z[j]*pp[j];
            // ak = (z.rr)/(pp.A*p). A zero denominator gives Infinity or NaN in x, not an
            // exception.
            ak = bknum/akden;
            atimes(datain,idatain,pp,zz,1);
            for (int j=0; j<n; j++) {
                // x, r and rr are updated together. r must be updated before the preconditioned
                // residual z is recomputed below.
                x[j] += ak*p[j];
                r[j] -= ak*z[j];
                rr[j] -= ak*zz[j];
            }

            asolve(datain,r,z,0);

            // Stopping criterion
            if (itol == 1)
                err = snrm(r,itol)/bnrm;
            else if (itol == 2)
                err = snrm(z, itol)/bnrm;
            else if (itol == 3 || itol == 4) {
                zm1nrm = znrm;
                znrm = snrm(z,itol);
                // When consecutive norms barely differ, the ratio estimate is unusable. err falls
                // back to znrm/bnrm.
                if (Math.abs(zm1nrm-znrm) > SMALL*znrm) {
                    dxnrm = Math.abs(ak)*snrm(p,itol);
                    err = znrm/Math.abs(zm1nrm-znrm)*dxnrm;
                    xnrm = snrm(x,itol);
                    if (err<=0.5*xnrm) err /= xnrm;
                    else {
                        err = znrm/bnrm;
                        // continue skips the tolerance test, so an iteration taking this path can
                        // never end the loop.
                        continue;
                    }
                } else {
                    err = znrm/bnrm;
                    continue;
                }
            }

            if (optVerbose) System.out.println("iter=" + iter + " err=" + err + ".");
            if (err <= tol) break;
        }

    }

    /**
     * itol up to 3 gives the Euclidean norm. Otherwise it gives the largest magnitude, which needs
     * at least one element.
     */
    private static double snrm(double[] sx, int itol) {
        int n = sx.length;

        if (itol<=3) {
           double ans = 0.0;
           for (int i=0; i<n; i++) {
              ans += sx[i]*sx[i];
           }
           return Math.sqrt(ans);
        } else {
            int isamax = 0;
            for (int i=0; i<n; i++) {
               if (Math.abs(sx[i]) > Math.abs(sx[isamax])) isamax = i;
            }
            return Math.abs(sx[isamax]);
        }
    }

    /* r = A*x, or r = A^T*x if itrnsp is non-zero */
    private static void atimes(double[] datain, int[] idatain, double[] x, double[] r, int itrnsp) {
        // Any non-zero itrnsp selects the transposed product.
        if (itrnsp != 0) sprstx(datain,idatain,x,r); else sprsax(datain,idatain,x,r);
    }

    /** preconditioning solve: divides by the diagonal where it is non-zero, otherwise copies */
    private static void asolve(double[] datain, double[] b, double[] x, int itrnsp) {
        int n = b.length;
        for (int i=0; i<n; i++) {
           // A zero diagonal leaves that component unscaled rather than dividing by zero. itrnsp
           // has no effect, since a diagonal is its own transpose.
           x[i] = (datain[i] != 0) ? b[i]/datain[i] : b[i];
        }
    }

    /** used for testing purposes, this will make an arbitrarily large square random sparse matrix */
    public static SparseMatrix rand(int n) {
        // About 90 percent of entries are zero, with values in [0,1].
        return rand(n, 0.0, 1.0, 0.9);
    }

    public static SparseMatrix rand(int n, double percentZero) {
        return rand(n, 0.0, 1.0, percentZero);
    }

    public static SparseMatrix rand(int n, double minVal, double maxVal, double percentZero) {
        double randSample;
        int numel,i,j;
        Random rnd = new Random();

        // approximate formula for the number of elements given the sparsity
        numel = (int)(n+(n-1)*(4*(1.0-percentZero)*n) + 1);
        // Capacity estimate: n + 4*(1-p)*n*(n-1) + 1, about four times the expected count. For
        // n=10 and p=0.9 that is 47 slots for about 9 expected off-diagonals.
        if (numel<3) numel = 3;

        SparseMatrix randMatrix = new SparseMatrix(numel);
        int offset = n+1;
        for (i=0; i<n; i++) {
            randMatrix.idata[i] = offset;
            for (j=0; j<n; j++) {
                randSample = rnd.nextDouble();
                // The same sample decides inclusion and sets the value, so kept values span only
                // the lower 1-p of the range. For p=0.9 and [0,1] they lie in [0, 0.1].
                if (randSample <= 1.0-percentZero) {
                    if (i!=j) {
                        randMatrix.idata[offset] = j;
                        // Columns are visited in ascending order, so each row's off-diagonals come
                        // out sorted.
                        randMatrix.data[offset++] = randSample*(maxVal-minVal)+minVal;
                    } else
                        randMatrix.data[i] = randSample*(maxVal-minVal)+minVal;
                }
            }
        }
        // Diagonals that were not sampled stay at 0.
        randMatrix.idata[n] = offset; // end of the last row
        return randMatrix;
    }

    /**
    *  Convert indices of non-diagonal entries of a matrix to a row packed index array
    *
    * @param[in] N Number of rows of the square matrix.
    * @param[in] row_column_indices/entries. Column index in x, row index in y, sorted by row.
    * @param[out] rowIndexFormatIndices A Java integer array that is suitable for use as an index in the SparseMatrix class.
    */
    public static int[] toCompressedRowIndexForm(int N, Point[] row_column_indices) {
        // Points give the column in x and the row in y. They must be sorted by row, and by column
        // within each row for the merges that use this index. Diagonal points are skipped, which
        // leaves their trailing slots unused.
        int[] rowIndexFormatIndices = new int[N+1+row_column_indices.length];

        int prevRow = 0;
        int offset = 0;
        int numOffDiagElem = 0;
        int numOffDiagElemInRow = 0;

        // Example for N=3 with points (x=2,y=0) and (x=0,y=2): the result is [4,5,5,6,2,0].
        rowIndexFormatIndices[0] = N+1;

        // convert each subsequent row to the compressed sparse row format
        for (int i=0; i<row_column_indices.length; i++) {
            if (row_column_indices[i].x != row_column_indices[i].y) {
                // Rows skipped between entries get zero-length ranges.
                if (prevRow != row_column_indices[i].y) {
                    for (; prevRow < row_column_indices[i].y; prevRow++) {
                        rowIndexFormatIndices[prevRow+1] = rowIndexFormatIndices[prevRow] + numOffDiagElemInRow;
                        numOffDiagElemInRow = 0;
                    }
                }
                rowIndexFormatIndices[N+1+numOffDiagElem++] = row_column_indices[i].x;
                numOffDiagElemInRow++;
            }
        }
        // Closes the row of the last point seen.
        rowIndexFormatIndices[prevRow+1] = rowIndexFormatIndices[prevRow] + numOffDiagElemInRow;

        return rowIndexFormatIndices;
    }

    @Override
    public String toString() {
        int SIGNIFICANT_DIGITS = 5;
        // Values are truncated, not rounded, to five decimals: 0.123456 prints as 0.12345.
        float scale=(float)Math.pow(10,SIGNIFICANT_DIGITS);
        String str=new String();
        int n = idata[0]-1;
        for (int row=0; row<n; row++) {
            // k walks the row's off-diagonal run in step with col, which requires ascending
            // columns.
            for (int k=idata[row], col=0; col<n; col++) {  /* start at the first off-diagonal element of this row */
                if (row == col)
                    str += (((int)(data[row]*scale))/scale + " ");
                else if (col == idata[k] && k<idata[row+1])
                    str += (((int)(data[k++]*scale))/scale + " ");
                else
                    str += "0.00000 ";
            }
            str+="\n";
        }
        return str;
    }
/*****************************************************************************************************************************************/
    public static void main(String[] args) {
        int MINDIM;   // minimum dim
        int MAXDIM;   // maximum dim
        int N=1000;
        // Test state variables, don't tamper with these explicitly
        Matrix test1=null, test2=null, outMatrix1=null, outMatrix2=null, residual=null;
        SparseMatrix testSparse1=null,testSparse2=null,testSparse3=null;
        // sidebar options (for manual tinkering)
        boolean optVerbose = false;
        //Indicators for errors and number of runs
        int errors = 0;

        String[] testNames = {"Testin Matrix->SparseMatrix->Matrix conversions",
                              "Testing multiply_sM_x()",
                              "Testing multiply_sMt_x()",
                              "Testing transpose()",
                              "Testing multiply_M1M2t_indexList()",
                              "Testing multiply_M1M2t_thresh()",
                              "Testing linear biconjugate gradient solver",
                              "Testing add()",
                              "Testing sub()",
                              "Testing solveGaussSeidel()",
                              "Testing invert()"
                             };
        Random rnd = new Random();

        int NUMRUNS = 1;
        double thresh = 1e-10;
        MAXDIM = 100;
        MINDIM = 1;

        // cycle through the tests
        for (int testIdx=0; testIdx < testNames.length ; testIdx++) {
            errors=0;
            System.out.println(testNames[testIdx] + " " + NUMRUNS + " times.");
            for (int runs=0; runs < NUMRUNS; runs++) {
                boolean hadError=false;
                int dim;
                // reset
                outMatrix2=outMatrix1=test2=test1 = null;
                testSparse3=testSparse2=testSparse1 = null;
                residual = null;

                // dim falls in [1, MAXDIM]. A draw of 0 is raised to MINDIM.
                dim=Math.abs(rnd.nextInt()) % (MAXDIM+1);
                if (dim < MINDIM) dim = MINDIM;
                if(optVerbose) System.out.println("dim = " + dim);
                // initialize
                switch (testIdx) {
                   case 0:  // Test Matrix->SparseMatrix->Matrix conversions
                        outMatrix1 = Matrix.rand(dim,dim);
                        testSparse1 = new SparseMatrix(outMatrix1); // test calling the conversion constructor
                        outMatrix2 = new Matrix(testSparse1); // test calling the constructor for conversion thing
                        residual = Matrix.sub(outMatrix1,outMatrix2);
                        break;

                   case 1:  // 1. Test matrix multiplications
                        test1 = Matrix.rand(dim,dim);
                        test2 = Matrix.rand(dim,1);
                        outMatrix1 = Matrix.multiply(test1,test2);
                        testSparse1 = new SparseMatrix(test1);
                        outMatrix2 = testSparse1.multiply_sM_x(test2);
                        residual = Matrix.sub(outMatrix1,outMatrix2);
                        break;

                   case 2:  // 2. Test transposed matrix multiplications
                        test1 = Matrix.rand(dim,dim);
                        test2 = Matrix.rand(dim,1);
                        outMatrix1 = Matrix.multiply_M1tM2(test1,test2);
                        testSparse1 = new SparseMatrix(test1);
                        outMatrix2 = testSparse1.multiply_sMt_x(test2);
                        residual = Matrix.sub(outMatrix1,outMatrix2);
                        break;

                   case 3:  // 3. Test transpose
                        test1 = Matrix.rand(dim,dim);
                        testSparse1 = new SparseMatrix(test1);
                        outMatrix1 = test1.transpose();
                        testSparse3 = testSparse1.transpose();
                        outMatrix2 = new Matrix(testSparse3);
                        residual = Matrix.sub(outMatrix1,outMatrix2);
                        break;

                   case 4:
                      // 4. Test multiplication of two matrices using index list
                      test1 = Matrix.rand(dim,dim);
                      test2 = Matrix.rand(dim,dim);
                      outMatrix1 = Matrix.multiply_M1M2t(test1,test2);

                      testSparse1 = new SparseMatrix(test1);
                      testSparse2 = new SparseMatrix(test2);

                      // 1) construct an array of point objects refering to column index, row index
                      int[] indexList = new int[25];
                      ArrayList<Point> matrixElements = new ArrayList<>();
                      int offsetIdx = 0;
                      for ( int i=0; i<outMatrix1.getRows(); i++ ) {
                         for ( int j=0; j<outMatrix1.getColumns(); j++ ) {
                            if ( i != j ) {
                                if ( rnd.nextDouble() < 0.1 ) {
                                    matrixElements.add(new Point(j,i));
                                } else { // otherwise zero them
                                   outMatrix1.data[i][j] = 0;
                                }
                            }
                         }
                      }
                      Point[] indicesToCompute = matrixElements.toArray(new Point[0]);
                      // 2) call the function to do a conversion to the array
                      int[] rowIndexFormatIndices = SparseMatrix.toCompressedRowIndexForm(dim,indicesToCompute);

                      // The index list drives which products are computed. Entries not listed were
                      // zeroed in outMatrix1 above, so the two matrices are comparable.
                      testSparse3 = SparseMatrix.multiply_M1M2t_indexList(testSparse1, testSparse2, rowIndexFormatIndices);
                      outMatrix2 = new Matrix(testSparse3);
                      residual = Matrix.sub(outMatrix1,outMatrix2);
                      break;

                   case 5:  // 5. Test thresholded version of multiply between sparse matrices
                      thresh = 1e-10;
                      test1 = Matrix.rand(dim,dim);
                      test2 = Matrix.rand(dim,dim);
                      outMatrix1 = Matrix.multiply_M1M2t(test1, test2);

                      testSparse1 = new SparseMatrix(test1);
                      testSparse2 = new SparseMatrix(test2);

                      testSparse3 = multiply_M1M2t_thresh(testSparse1, testSparse2, thresh);
                      outMatrix2 = new Matrix(testSparse3);

                      // this is kind of a hack
                      for (int i=0; i < outMatrix1.getRows(); i++) {
                          // Entries below thresh are zeroed to mirror the off-diagonal drop in
                          // sprstm.
                          for (int j=0; j < outMatrix1.getColumns(); j++) {
                              if (outMatrix1.data[i][j] < thresh) {
                                  outMatrix1.data[i][j] = 0;
                              }
                          }
                      }
                      residual = Matrix.sub(outMatrix1,outMatrix2);
                      break;

                    case 6:  // 6. Test solving linear system with LBCG
                      thresh = 1e-10;
                      double[][] eqCoeffs = {{1,1,1},
                                          {1,-2,2},
                                          {1,2,-1}};
                      double[][] vecCoeffs = {{0},{4},{2}};
                      test1 = new Matrix(eqCoeffs);
                      test2 = new Matrix(vecCoeffs);

                      outMatrix1 = Matrix.multiply(test1.invert(),test2);
                      testSparse1 = new SparseMatrix(test1);
                      outMatrix2 = solveLinearSystem(testSparse1, test2);
                      residual = Matrix.sub(outMatrix1,outMatrix2);
                      break;

                   case 7:  // 7. Test matrix+matrix addition
                      testSparse1 = rand(dim,0.6);
                      testSparse2 = rand(dim,0.8);
                      test1 = new Matrix(testSparse1);
                      test2 = new Matrix(testSparse2);
                      outMatrix1 = Matrix.add(test1,test2);

                      testSparse3 = add(testSparse1,testSparse2);
                      outMatrix2 = new Matrix(testSparse3);
                      residual = Matrix.sub(outMatrix1,outMatrix2);
                      break;

                   case 8:  // 8. Test matrix-matrix subtraction
                      testSparse1 = rand(dim,0.6);
                      testSparse2 = rand(dim,0.8);
                      test1 = new Matrix(testSparse1);
                      test2 = new Matrix(testSparse2);
                      outMatrix1 = Matrix.sub(test1,test2);

                      testSparse3 = sub(testSparse1,testSparse2);
                      outMatrix2 = new Matrix(testSparse3);
                      residual = Matrix.sub(outMatrix1,outMatrix2);
                      break;

                   case 9:  // 9. Test GaussSeidel solving of linear system (vs direct solver)
                        double[][] A = {{6,1,1,1,1},
                                        {1,7,1,1,1},
                                        {1,1,8,1,1},
                                        {1,1,1,9,1},
                                        {1,1,1,1,10}};
                        double[][] b = {{-10},
                                        {-6},
                                        {0},
                                        {8},
                                        {18}};
                        test1 = new Matrix(A);
                        test2 = new Matrix(b);
                        outMatrix1 = Matrix.solveLinearSystem(test1, test2);
                        outMatrix2 = solveGaussSeidel(test1, test2,30,1e-20);
                        // A null (diverged) result is replaced by zeros, so it shows up as a
                        // residual error.
                        if (outMatrix2==null) {
                            outMatrix2 = new Matrix(outMatrix1.getRows(),outMatrix1.getColumns(),0);  // enter dummy values
                        }
                        residual = Matrix.sub(outMatrix1,outMatrix2);
                        break;

                   case 10: // 10. Test invert()
                        double[][] A2 = {{3,2,-1},
                                        {-1,0.5,-1},
                                        {2,-2,4}};
                        test1 = new Matrix(A2);
                        testSparse1 = new SparseMatrix(test1);
                        outMatrix1 = test1.invert();
                        testSparse2 = testSparse1.invert(1e-20);
                        outMatrix2 = new Matrix(testSparse2);
                        residual = Matrix.sub(outMatrix1,outMatrix2);
                        break;

                    default:
                        outMatrix2=outMatrix1=test2=test1=null;
                        residual = null;
                        break;
                }
                if (residual != null) {
                   // sum of squared residual elements
                    double matnorm = 0.0;
                    for (int i=0; i<residual.getRows(); i++) {
                        for (int j=0; j<residual.getColumns(); j++) {
                            matnorm += residual.data[i][j]*residual.data[i][j];
                        }
                    }
                    // This is compared against the sum of squared residual entries, not its square
                    // root.
                    if (matnorm > 1.0e-20) {
                        hadError = true;
                        System.out.println("error norm = " + matnorm);
                        errors++;
                    }

                    // print the relevant vectors
                    if (optVerbose || hadError) {
                            System.out.println("testMatrix1=["+ test1 +"]");
                            System.out.println("testMatrix2=["+ test2 +"]");
                            System.out.println("outMatrix1=["+ outMatrix1 +"]");
                            System.out.println("outMatrix2=["+ outMatrix2 +"]");
                            System.out.println("residual=["+ residual +"]");
                    }

                } else errors++; // NULL residual also indicates a failure
            }
            if (errors == 0) {
               System.out.println("Test passed successfully.");
            } else {
               System.out.println("Test failed with " + errors + " errors,");
            }

        }
    }

}
