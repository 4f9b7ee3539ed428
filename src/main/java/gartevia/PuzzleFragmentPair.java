package gartevia;

import math.Matrix;

/**
 * Two matched parts plus the relative transform T_ab and the cost of the pair.
 */
public abstract class PuzzleFragmentPair {

    PuzzleFragmentPart[] matchedParts = new PuzzleFragmentPart[2];
    Matrix T_ab;
    double cost;

    /**
     * getFragments - gets the two fragments associated with this pair
     *
     * @return PuzzleFragment[]
     */
    public PuzzleFragment[] getFragments() {
        PuzzleFragment[] fragments = new PuzzleFragment[2];
        // Both slots must be filled; a null part throws NullPointerException here.
        fragments[0] = matchedParts[0].getFragment();
        fragments[1] = matchedParts[1].getFragment();
        return fragments;
    }

    /**
     * getPuzzleFragmentPart - gets one of the two matched parts
     *
     * @param index int
     * @return PuzzleFragmentPart
     */
    public PuzzleFragmentPart getPuzzleFragmentPart(int index) {
        // Valid indexes are 0 and 1; anything else throws ArrayIndexOutOfBoundsException.
        return matchedParts[index];
    }

}
