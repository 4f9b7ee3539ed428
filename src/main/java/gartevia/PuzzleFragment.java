package gartevia;

import java.util.Map;

/** PuzzleFragments must define a map relating Piecelet indices ( keys ) to relative surface locations ( values ) */
public interface PuzzleFragment {
	
	/**
	 * Keys are Piecelet indices, values relative surface locations.
	 */
	public Map generateFragmentParts();
	
	public boolean equals( PuzzleFragment p );
}
