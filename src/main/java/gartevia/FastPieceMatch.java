/*
 * Extends a piece match with a rotation angle used as the starting point of fine alignment, and
 * adds a comparator that orders matches by their two piecelet keys.
 */
package gartevia;

import java.io.Serializable;
import java.util.Comparator;

public class FastPieceMatch extends PieceMatch implements Serializable {

	/**
	 * Holds -1 until setAlignedTheta runs; BreakProfileFineAlign reads the field directly as its
	 * starting angle.
	 */
	double alignedTheta = -1;
	FastPieceMatch(){}
	FastPieceMatch( int[] sequence_numbers, int[] vertex_indices, int[] break_indices ) {
		super( sequence_numbers, vertex_indices, break_indices );
	}
	
	public double getAlignedTheta() {
		return alignedTheta;
	}
	
	public void setAlignedTheta( double alignedTheta ) {
		this.alignedTheta = alignedTheta;
	}
	
	/**
	 * Equal only when both piecelet keys match. Otherwise the order is by key 0, then by
	 * key 1.
	 */
	public class PieceMatchSeqNoComparator implements Comparator, Serializable {
		
		private static final long serialVersionUID = -3564639657339353048L;

		/**
		 * Casts and delegates, so a non-PieceMatch argument throws ClassCastException; as a
		 * non-static inner class, the comparator needs an enclosing FastPieceMatch and serializes
		 * it too.
		 */
		@Override
		public int compare( Object left, Object right ) {
		      return compare( (PieceMatch)left, (PieceMatch)right );
		}
		
		public int compare( PieceMatch left, PieceMatch right ) {

			int[] keysLeft = left.getPieceletKeys();
			int[] keysRight = right.getPieceletKeys();
		
			if( keysLeft[0] == keysRight[0] && keysLeft[1] == keysRight[1] )
    			return 0;
    		
			if( keysLeft[0] > keysRight[0] || ( keysLeft[0] == keysRight[0] && keysLeft[1] > keysRight[1] ) )
    			return 1;
    		
    		return -1; 
    		
		}
    	
	}
	
}
