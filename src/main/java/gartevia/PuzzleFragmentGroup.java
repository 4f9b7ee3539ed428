package gartevia;

import graph.MapDigraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Group of piece matches forming one configuration; matches are kept ordered by cost.
 */
public abstract class PuzzleFragmentGroup {
    static final int PIECELET_SUBSET = 0;
    static final int PIECELET_EQUIVALENT = 1;
    static final int PIECELET_SUPERSET = 2;
    static final int PIECELET_DISJOINT = 3;
    MapDigraph pieceGraph = new MapDigraph();
    BuildState buildState = null;
    double cost = 0.0;
    public double comparisons = 0;

    public abstract double getMatchCost();
    public abstract int getSize();

    public class PieceMatchComparator implements Comparator, Serializable {

        private static final long serialVersionUID = -3564639657339353048L;

        public PieceMatchComparator() {
            super();
        }

        /**
         * Orders matches by ascending cost; equal costs fall back to the piecelet keys, so a
         * TreeSet keeps two distinct matches of the same cost.
         */
        public int compare(Object left, Object right) {
            return compare((PieceMatch) left, (PieceMatch) right);
        }

        private int compare(PieceMatch left, PieceMatch right) {
            double result = (left.getCost() - right.getCost());
            if (result == 0) {
                int[] keysLeft = left.getPieceletKeys();
                int[] keysRight = right.getPieceletKeys();
                result = (keysLeft[0] != keysRight[0]) ? keysLeft[0] - keysRight[0] : keysLeft[1] - keysRight[1];
            }
            // Only the sign matters, avoiding the precision loss of casting a double difference to
            // int.
            int sign = result > 0.0 ? 1 : -1;
            return result == 0 ? 0 : sign;
        }

        /**
         * The hook to serialize the object; nothing is written.
         * @param out ObjectOutputStream
         * @throws IOException
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
        }

        /**
         * The hook to deserialize the object; nothing is read.
         * @param in ObjectInputStream
         * @throws IOException
         * @throws ClassNotFoundException
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        }

    }

    final PieceMatchComparator highestCostComparator = new PieceMatchComparator();
    /**
     * Because the comparator orders by cost and then piecelet keys, set membership below means "a
     * match with the same cost and piecelets".
     */
    SortedSet matchNodes = new TreeSet(highestCostComparator);

    public PuzzleFragmentPair[] getMatches() {
        // The array is created as PieceMatch[] and then viewed as PuzzleFragmentPair[]; storing a
        // non-PieceMatch pair into it throws ArrayStoreException.
        PuzzleFragmentPair[] matches = (PuzzleFragmentPair[]) matchNodes.toArray(new PieceMatch[0]);
        return matches;
    }

    public SortedSet getMatchSet() {
        // Returns a copy, so callers cannot alter this group's matches.
        SortedSet matches = new TreeSet(matchNodes);
        return matches;
    }

    /**
     * pieceSetIntersection - computes how the matches of this group relate to those of the query
     * @param query PuzzleFragmentGroup
     * @return int one of PIECELET_SUBSET, PIECELET_EQUIVALENT, PIECELET_SUPERSET, PIECELET_DISJOINT
     */
    public int pieceSetIntersection(PuzzleFragmentGroup query) {


        SortedSet queryMatches = query.getMatchSet();

        // True when this group contains every match of the query, i.e. the query is a subset of
        // this group.
        boolean isSubset = matchNodes.containsAll(queryMatches);
        boolean isSuperset = queryMatches.containsAll(matchNodes);

        // Both containments hold only for equal sets; this check must come before the
        // single-direction tests.
        if (isSubset && isSuperset) {
            return PIECELET_EQUIVALENT;
        }

        if (isSubset) {
            return PIECELET_SUBSET;
        }

        if (isSuperset) {
            return PIECELET_SUPERSET;
        }

        // Also returned for partial overlaps, not only for truly disjoint sets.
        return PIECELET_DISJOINT;
    }

    public double getCost() {
        // An empty group has no cost and is rejected with an exception.
        if (matchNodes.size() == 0) {
            System.out.println("matchNodes size = " + matchNodes.size());
            throw new IllegalStateException("matchNodes size = " + matchNodes.size());
        }
        return this.cost;
    }
}
