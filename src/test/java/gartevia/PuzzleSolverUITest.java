package gartevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.SortedSet;

import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The solver window's menu jobs and its configuration table. */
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

	/** The state File > Save Assembly State File writes, of a solver the window has set up, reads back. */
	@Test
	public void aSolverSetUpByTheWindowSavesAndReadsBack() throws Exception {
		PuzzleSolverUI.puzzleSolver = null;
		PuzzleSolverUI ui = new PuzzleSolverUI();
		SherdPuzzleSolver solver = new SherdPuzzleSolver();
		ui.setPuzzleSolver(solver);
		PuzzleSolver.matchesMadeofSize = new int[0];
		PuzzleSolver.maxKeys = new int[0];
		PuzzleSolver.configurationList = new SortedSet[0];
		PuzzleSolver.pieces.clear(); // sherds of another test
		PuzzleSolver.piecelets = null;
		solver.assemblyState = 3;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new ObjectOutputStream(bytes).writeObject(solver);
			Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			assertEquals(3, ((PuzzleSolver) read).assemblyState);
		} finally {
			PuzzleSolverUI.puzzleSolver = null;
			ui.dispose();
		}
	}

	/** Approves file in the next file chooser, as a person picking it and pressing Open does. */
	static void answerChooser(final File file) {
		new Thread() {
			public void run() {
				try {
					while (true) {
						for (Window w : Window.getWindows())
							if (w instanceof JDialog && w.isShowing()) {
								final JFileChooser chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										chooser.setSelectedFile(file);
										chooser.approveSelection();
									}
								});
								return;
							}
						Thread.sleep(50);
					}
				} catch (InterruptedException e) {
				}
			}
		}.start();
	}

	/** File > Load Assembly State File given the stack costs dump, also a .data file, before any solver is loaded. */
	@Test
	public void loadOfAFileWithoutAStateLoadsNothing() throws Exception {
		File costs = new File("target", "Gartevia_dumpCosts.data").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(costs);
		out.write("0.25\n".getBytes());
		out.close();
		PuzzleSolverUI.puzzleSolver = null;
		PuzzleSolverUI ui = new PuzzleSolverUI();
		try {
			answerChooser(costs);
			ui.loadState("Load Assembly State File");
			assertNull(PuzzleSolverUI.puzzleSolver);
		} finally {
			ui.dispose();
			costs.delete();
		}
	}

	/**
	 * The solver's configurations shrink from two to one while the Swing thread is between reading
	 * the table's row count and its last row, as a paint or a row click is.
	 */
	@Test
	public void configurationRowsStayReadableWhileTheSolverChangesItsMap() throws Exception {
		PuzzleSolverUI.puzzleSolver = null;
		final PuzzleSolverUI ui = new PuzzleSolverUI();
		final SherdPuzzleSolver solver = new SherdPuzzleSolver();
		ui.setPuzzleSolver(solver);
		long interval = PuzzleSolverUI.configurationUpdateInterval;
		PuzzleSolverUI.configurationUpdateInterval = -1; // every change reaches the table
		try {
			solver.configurationNodes1.put(1L, new PieceConfiguration());
			solver.configurationNodes1.put(2L, new PieceConfiguration());
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					int rows = ui.configurationTableModel.getRowCount();
					Thread solverThread = new Thread() {
						public void run() {
							solver.configurationNodes1.remove(2L);
							solver.triggerConfigurationMapChangedEvent();
						}
					};
					solverThread.start();
					try {
						solverThread.join();
					} catch (InterruptedException e) {
					}
					ui.configurationTableModel.getValueAt(rows - 1, 0);
				}
			});
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					assertEquals(1, ui.configurationTableModel.getRowCount());
				}
			});
		} finally {
			PuzzleSolverUI.configurationUpdateInterval = interval;
			PuzzleSolverUI.puzzleSolver = null;
			ui.dispose();
		}
	}

	/** Run > Align Selected Configuration by Axis / Break aligns the breaks, then steps the blend toward the axes. */
	@Test
	public void axisBreakAlignmentAlignsTheSelectedConfiguration() {
		PuzzleSolverUI.puzzleSolver = null;
		PuzzleSolverUI ui = new PuzzleSolverUI();
		final int[] breakAlignments = new int[1];
		ui.selectedConfiguration = new FastPieceConfiguration() {
			public void alignPieceBreaks() {
				breakAlignments[0]++;
			}
		};
		// an empty configuration has nothing to show
		ui.canvas3D = new GarteviaCanvas3D(ui, 10, 10, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getBestConfiguration(new GraphicsConfigTemplate3D())) {
			public void renderConfiguration(PieceConfiguration configuration) {
			}
		};
		try {
			for (int m = 0; m < ui.getJMenuBar().getMenuCount(); m++)
				for (Component c : ui.getJMenuBar().getMenu(m).getMenuComponents())
					if (c instanceof JMenuItem && "Align Selected Configuration by Axis / Break".equals(((JMenuItem) c).getText()))
						((JMenuItem) c).doClick(0);
			assertTrue(breakAlignments[0] > 0);
			assertEquals(0.1, ui.selectedConfiguration.globalweight, 1e-9);
		} finally {
			ui.dispose();
		}
	}
}
