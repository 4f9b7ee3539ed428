/*
 * Checks that a PieceConfiguration keeps two matches of equal cost over different sherd pairs as
 * separate members. It also checks that a configuration over sherds 4 and 5 is reported disjoint
 * from one over sherds 1, 2 and 3.
 */
package gartevia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PuzzleFragmentGroupTest {

	static PieceMatch match(int sherdA, int sherdB, double cost) {
		// Only the sherd pair and the cost vary between matches. The other two arrays are the same
		// for all of them.
		PieceMatch match = new PieceMatch(new int[] { sherdA, sherdB }, new int[] { 0, 3 }, new int[] { 0, 1 });
		match.setCost(cost);
		return match;
	}

	/** Two matches between different sherds that happen to cost the same are both kept. */
	@Test
	public void equalCostMatchesAreDistinctMembers() {
		PieceConfiguration group = new PieceConfiguration();
		group.matchNodes.add(match(1, 2, 0.5));
		group.matchNodes.add(match(1, 3, 0.5));
		assertEquals(2, group.getMatches().length);

		PieceConfiguration other = new PieceConfiguration();
		other.matchNodes.add(match(4, 5, 0.5));
		assertEquals(PuzzleFragmentGroup.PIECELET_DISJOINT, other.pieceSetIntersection(group));
	}
}
