/*
 * Stores a rows-by-columns grid of ImplicitPolynomial entries and offers scaling, transposing,
 * matrix multiplication and element-wise addition, each returning a new matrix. A single static
 * dimension is shared by every instance: the first call to set fixes it, and multiply uses it to
 * build each zero accumulator. multiply and add report size mismatches on standard output and
 * return null. main fills a 1x2 and a 2x1 matrix with random polynomials and prints them and their
 * product.
 */
package math;

import java.util.Random;

public class IPMatrix {

   /**
    * Public, so callers and main can write cells directly without going through set.
    */
   public ImplicitPolynomial[][] data = new ImplicitPolynomial[0][0];
   /**
    * Static, so the value is shared by all matrices. -1 means no polynomial has been stored
    * through set yet.
    */
   static int dimension = -1;
   
   int columns;
   int rows;
    
   /**
    * Every cell starts as null. Each cell must be filled before scale, transpose, multiply, add,
    * toString or print, because those call methods on every entry.
    */
   public IPMatrix( int m, int n ){              
      data = new ImplicitPolynomial[m][n];
      rows = m;
      columns = n;
   }
            
   public void set( int m, int n, ImplicitPolynomial newval ){
       // dimension is static and shared by all matrices; it starts at -1, so the first polynomial
       // set fixes it. After that a mismatched polynomial is rejected with a message and the cell
       // keeps its old value.
       if( dimension == -1 ){
           dimension = newval.getDimension();
       }
       else if( dimension != newval.getDimension() ){
           System.out.println( "Implicit polynomial dimension does not match dimension of other polynomials in matrix." );
           return;
       }
       // Stores a polynomial built from newval's coefficients, dimension and degree rather than
       // the newval reference itself.
       data[m][n] = new ImplicitPolynomial( newval.getCoefficients(), newval.getDimension(), newval.getDegree() );
   }
   
   public ImplicitPolynomial get( int m, int n ){      
      return data[m][n];
   }
   
   public int getColumns(){
      return columns;
   }
   
   public int getRows(){
      return rows;
   }
   
   public IPMatrix scale( double scalarval ){
                
        IPMatrix newMAX = new IPMatrix( this.getRows(), this.getColumns() );
                
        for( int i=0; i<rows; i++ ){
            for( int j=0; j<columns; j++ ){
                // Each entry's own scale produces the new cell, so the result's shape matches this
                // matrix.
                newMAX.data[i][j] = this.data[i][j].scale( scalarval );
            }
        }
        return newMAX;
   }
   
   public IPMatrix transpose(){
        // The row and column counts are swapped, and each entry (i,j) is copied to (j,i).
        IPMatrix copy = new IPMatrix( getColumns(), getRows() );              
        for( int i=0; i<rows; i++ ){
            for( int j=0; j<columns; j++ ){
                copy.data[j][i] = data[i][j].copy();
            }
        }
        return copy;        
   }      
   
   static public IPMatrix multiply( IPMatrix first, IPMatrix second ){           

      int numcoeffs;
      int degsum;      
    
      // Callers must check for null here, since a mismatch only prints a message.
      if( first.getColumns() != second.getRows() ){
         System.out.println( "MAXmult error - Matrix inner dimensions don't match!" );
         return null;
      }
   
      IPMatrix result = new IPMatrix( first.getRows(), second.getColumns() );
      
      for( int i=0; i<first.rows; i++ ){
          //*******************************************************
          // CALCULATE maximum number of coefficients in results
          degsum = 0;
          // degsum is reset once per row i and then keeps accumulating across j. For a 2x1 second
          // matrix with entry degrees 1 and 2, degsum=3.
          for( int j=0; j<second.columns; j++ ){
              int k;
              for( k=0; k<first.columns; k++ ){                  
                  degsum += second.data[k][j].getDegree();
              }

              // Counts the terms of a degree-d polynomial in two variables. For d=3, 4*5/2=10
              // coefficients.
              numcoeffs = ( degsum+1 )*( degsum+2 )/2;

              double[] elementcoeffs = new double[numcoeffs];
              for( k=0; k<elementcoeffs.length; k++ ){
                  elementcoeffs[k] = 0.0;
              }

              // An all-zero polynomial seeds the running sum for cell (i,j), tagged with the
              // shared static dimension.
              result.data[i][j] = new ImplicitPolynomial( elementcoeffs, dimension, degsum );

              for( k=0; k<first.columns; k++ ){
                  // Each product first[i][k]*second[k][j] is added to the accumulator, and the
                  // cell is replaced by the sum at each step.
                  ImplicitPolynomial multip = ImplicitPolynomial.multiply( first.data[i][k], second.data[k][j] );
                  result.data[i][j] = ImplicitPolynomial.add( multip, result.data[i][j] );                  
              }
            }
      }      
      return( result );
   }               
   
    static public IPMatrix add( IPMatrix first, IPMatrix second ) {

        // Shapes must match exactly; otherwise a message is printed and null is returned.
        if (first.getColumns() != second.getColumns() ||
                first.getRows() != second.getRows()) {
            System.out.println("MAXadd error - Matrix dimensions don't match!");
            return (null);
        }

        IPMatrix result = new IPMatrix(first.getRows(), first.getColumns());
        for (int i = 0; i < first.rows; i++) {
            int degsum = 0;
            for (int j = 0; j < first.columns; j++) {
                result.data[i][j] = ImplicitPolynomial.add( first.data[i][j], second.data[i][j] );
            }
        }
        return( result );
    }
   
    public String toString() {
        
        String tostr = new String( "" );
        
        for( int i=0; i<rows; i++ ){
            tostr += "[ ";
            for( int j=0; j<columns; j++ ){
                // Labels each entry with its row and column, one bracketed line per row.
                tostr += "ITEM (" + i + "," + j + ") " + data[i][j].toString() + " ";
            }
            tostr += "]\n";
        }

        return( tostr );        
    }

   /**
    * Writes the same grid to standard output without the labels.
    */
   public void print(){
      for( int i=0; i<rows; i++ ){
            String tostr = new String( "" );
            tostr += "[ ";
            for( int j=0; j<columns; j++ ){
                tostr += data[i][j].toString() + " ";
            }
            tostr += "]\n";
            System.out.print( tostr );
        }        
   }      
   
   public static void main( String[] args ){
       
       int i, j, m, n, runs;
       double[] coeffsA;
       int newdim;
       
       int MAXDEG = 2;       
       
       IPMatrix[] IPMaxArray = new IPMatrix[2];       
       Random rnd = new Random();              
       
       int errors = 0;
       
       // set dimension
       newdim = 2;
         
       
       // set sizes
       for( i=0; i<IPMaxArray.length; i++ ){
           // The 1x2 and 2x1 shapes make the inner dimensions match, so the product is 1x1.
           if( i==0 )
            IPMaxArray[i] = new IPMatrix( 1, 2 );
           if( i==1 )
            IPMaxArray[i] = new IPMatrix( 2, 1 );
       }
        
       // randomly set implicit polynomial matrix elements
       for( runs=0; runs<IPMaxArray.length; runs++ ){ 
            for( i=0; i<IPMaxArray[runs].getRows(); i++ ){
                for( j=0; j<IPMaxArray[runs].getColumns(); j++ ){
                                
                  // nextInt(2) yields 0 or 1, and the increment makes the degree 1 or 2.
                  int degreeA = rnd.nextInt( MAXDEG );
                  degreeA++;  
                  
                  // For degree 2, 3*4/2=6. The nested loop fills exactly that many: 1, 2 and 3
                  // terms for m=0, 1 and 2.
                  int ncoeffs = (degreeA+1)*( degreeA+2)/2;
                  coeffsA = new double[ncoeffs];
            		
                  n=0;
                  for( m=0; m<=degreeA; m++ ){
                      for( int k=0; k<=m; k++ ){
                            // Coefficients are random whole numbers from 0 to 7.
                            double temp = rnd.nextInt( 8 );
                            coeffsA[n++] = temp;
                      }
                  }

                  // create implicit polynomials
                  ImplicitPolynomial IPelement = new ImplicitPolynomial( coeffsA, newdim, degreeA );
                  // Assigning to data directly skips set, so this does not fix the static
                  // dimension.
                  IPMaxArray[runs].data[i][j] = IPelement;
                  
                } 
            }
        }  
       
       // Display matrices
       for( i=0; i<IPMaxArray.length; i++ ){
           System.out.println( IPMaxArray[i].toString() );
       }
       
       
       // Product
       IPMatrix IPprod = IPMatrix.multiply( IPMaxArray[0], IPMaxArray[1] );
       System.out.println( "Product" );
       System.out.println( IPprod );
       
   }
   
}
