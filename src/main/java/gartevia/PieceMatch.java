/*
 * Records a candidate match between two piecelets, held in the inherited matchedParts array with
 * index 0 for piece A and index 1 for piece B. Alongside them it keeps a transformation matrix
 * T_ab, a cost and a six-dimensional Gaussian break distribution. Constructors build the piecelets
 * as defaults, as copies, as shared references or from raw index triples. The paired setters and
 * getters then read or write both piecelets at once.
 */
package gartevia;

import java.io.Serializable;

import math.Matrix;
import math.probability.GaussianDistribution;

/**
 * This class defines a complete match between two Pieces.
 * 
 */
public class PieceMatch extends PuzzleFragmentPair implements Serializable {
    /**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 7505927335075334232L;
	/**
	 * Each match gets its own Gaussian; the copy constructor replaces it with one built from the
	 * source match's distribution.
	 */
	GaussianDistribution breakDistribution = new GaussianDistribution(6);
    double priorCost;
    /**
     * Read in this class only by toString, as the point count.
     */
    int breakLength;    /* Number of points in the break */

    PieceMatch () {
        // Every constructor except the copy constructor starts cost at -1.0, which getCost returns
        // until setCost is called.
        cost = -1.0d;
        T_ab = null;
        matchedParts[0] = new Piecelet();
        matchedParts[1] = new Piecelet();
    }

    /* Copy constructor */
    PieceMatch (PieceMatch match) {
        // Copies the transformation matrix; the piecelets are shared with the source
        // match, not copied, and breakLength and priorCost are not carried over.
        T_ab = (match.getTransformation() == null) ? null : new Matrix(match.getTransformation());
        cost = match.getCost();
        breakDistribution = new GaussianDistribution (match.breakDistribution);
        for (int i = 0; i < matchedParts.length; i++) {
            matchedParts[i] = match.getPiecelet(i);
        }
    }

    /* Set the matching component Pieces */
    PieceMatch (Piecelet pieceletA, Piecelet pieceletB) {
        cost = -1.0d;
        T_ab = null;
        // Stores the results of Piecelet.copy(), whereas the copy constructor stores the source
        // match's piecelets themselves.
        matchedParts[0] = pieceletA.copy();
        matchedParts[1] = pieceletB.copy();
    }

    PieceMatch (int sequence_numbers[], int vertex_indices[], int break_indices[]) {
        // Entry 0 of each array describes piece A and entry 1 piece B, so each array needs at
        // least two entries.
        matchedParts[0] = new Piecelet(sequence_numbers[0], vertex_indices[0], break_indices[0]);
        matchedParts[1] = new Piecelet(sequence_numbers[1], vertex_indices[1], break_indices[1]);
        cost = -1.0d;
    }

    /**
     * Setters change the stored piecelets in place; after the copy constructor those piecelets are
     * shared, so the source match sees the change too.
     */
    public void setSequenceNumbers (int pieceA_seq, int pieceB_seq) {
        ((Piecelet) matchedParts[0]).setSequenceNumber(pieceA_seq);
        ((Piecelet) matchedParts[1]).setSequenceNumber(pieceB_seq);
    }

    public void setVertexIndices (int pieceA_vertex, int pieceB_vertex) {
        ((Piecelet) matchedParts[0]).setVertexIndex(pieceA_vertex);
        ((Piecelet) matchedParts[1]).setVertexIndex(pieceB_vertex);
    }

    public void setBreakIndices (int pieceA_break, int pieceB_break) {
        ((Piecelet) matchedParts[0]).setBreakIndex(pieceA_break);
        ((Piecelet) matchedParts[1]).setBreakIndex(pieceB_break);
    }

    public void setTransformation (Matrix T_ab) {
        // Stores the result of copy() rather than the argument itself; a null argument throws
        // NullPointerException.
        this.T_ab = T_ab.copy();
    }

    public void setCost (double cost) {
        this.cost = cost;
    }

    public int[] getSequenceNumbers () {
        // Returns a fresh two-entry array on each call, so the caller may alter it.
        int sequence_numbers[] = new int[2];
        sequence_numbers[0] = ((Piecelet)matchedParts[0]).getSequenceNumber();
        sequence_numbers[1] = ((Piecelet)matchedParts[1]).getSequenceNumber();
        return sequence_numbers;
    }

    public int[] getVertexIndices () {
        int vertex_indices[] = new int[2];
        vertex_indices[0] = ((Piecelet)matchedParts[0]).getVertexIndex();
        vertex_indices[1] = ((Piecelet)matchedParts[1]).getVertexIndex();
        return vertex_indices;
    }

    public int[] getBreakIndices () {
        int break_indices[] = new int[2];
        break_indices[0] = ((Piecelet)matchedParts[0]).getBreakIndex();
        break_indices[1] = ((Piecelet)matchedParts[1]).getBreakIndex();
        return break_indices;
    }

    public int[] getPieceletKeys () {
    	int keys[] = new int[2];
    	keys[0] = matchedParts[0].getKey();
    	keys[1] = matchedParts[1].getKey();
    	return keys;
    }
    
    public Matrix getTransformation () {
        // Returns the stored matrix itself, so changes made through it alter this match.
        return T_ab;
    }

    public double getCost () {
        return cost;
    }

    public Piecelet getPiecelet (int index) {
        // The cast throws ClassCastException if the slot holds another fragment type.
        return (Piecelet) matchedParts[index];
    }

    @Override
    public String toString () {
        String str = new String("");
        // Produces "(A,B,Npts) " with a trailing space, N being breakLength.
        str += "(" + matchedParts[0].toString() + "," ;
        str += matchedParts[1].toString() + "," + breakLength + "pts) ";
        return str;
    }
}
