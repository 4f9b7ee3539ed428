/*
 * Base for one matchable part of a fragment: it holds its owning fragment, while subclasses supply
 * copying, an integer key and building a pair with another part.
 */
package gartevia;

import java.util.Map;

public abstract class PuzzleFragmentPart {
    PuzzleFragment myFragment;

    public PuzzleFragmentPart() {
    }

    public void setFragment(PuzzleFragment piece) {
        this.myFragment = piece;
    }

    public PuzzleFragment getFragment() {
        return myFragment;
    }

    public abstract PuzzleFragmentPart copy();
    public abstract int getKey();
    public abstract PuzzleFragmentPair makePuzzleFragmentPair(Map pieces, Map pairMatches, int matchIndex, PuzzleFragmentPart pieceletA, PuzzleFragmentPart pieceletB);
}
