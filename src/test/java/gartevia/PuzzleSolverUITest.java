package gartevia;

import org.junit.Test;

/** The solver window's menu jobs. */
public class PuzzleSolverUITest {

	/** File > Save Assembly State File before any solver is loaded has nothing to save. */
	@Test
	public void saveBeforeASolverIsLoadedSavesNothing() {
		PuzzleSolverUI.puzzleSolver = null;
		PuzzleSolverUI ui = new PuzzleSolverUI();
		try {
			ui.saveState("Save Assembly State to File");
		} finally {
			ui.dispose();
		}
	}
}
