/*
 * Tests for the spin-image match solver. The first starts a solver thread over one match pair and
 * requires it to end within five seconds with no uncaught exception. The second points the solver
 * UI at a map the test owns, then shrinks that map from two match lists to one while the Swing
 * thread sits between reading the match table's row count and reading its last row. That row read
 * must not throw, and afterwards the table must report one row. The second test changes a static
 * update interval for its run and restores it in a finally block.
 */
package algorithms.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import datastructures.listenable.ListenableTreeMap;
import datastructures.listenable.TreeMapListener;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class GarteviaSolverTest {

    @Test
    public void startRunsTheSearchForASinglePairToItsEnd() throws Exception {
        ArrayList pairs = new ArrayList();
        SpinImageMatch pair = new SpinImageMatch(0, 0, 0, 0);
        pair.matchCost = -4;
        pairs.add(pair);
        GarteviaSolver solver = new GarteviaSolver(pairs);
        // The anonymous handler can only capture final locals, so a one-slot array carries the
        // throwable back to the test thread.
        final Throwable[] died = new Throwable[1];
        solver.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                died[0] = e;
            }
        });
        solver.start();
        // join returns after five seconds even if the thread is still running; the state check
        // then tells a hang apart from a normal end.
        solver.join(5000);
        assertEquals(Thread.State.TERMINATED, solver.getState());
        assertNull(died[0]);
    }

    /**
     * The solver's map shrinks from two match lists to one while the Swing thread is between
     * reading the match table's row count and its last row, as a paint or a row click is.
     */
    @Test
    public void matchTableRowsStayReadableWhileTheSolverChangesItsMap() throws Exception {
        final ListenableTreeMap solverMap = new ListenableTreeMap(null);
        final GarteviaSolverUI ui = new GarteviaSolverUI(new ArrayList(), false);
        // Overriding the listener hook registers the UI's listener on solverMap, so the test
        // drives the table by changing that map directly.
        ui.setPuzzleSolver(new GarteviaSolver(new ArrayList()) {
            public void addConfigurationSetListener(TreeMapListener l) {
                solverMap.addListener(l);
            }
        });
        // The static interval is saved here so the finally block can put it back for other tests.
        long interval = GarteviaSolverUI.configurationUpdateInterval;
        GarteviaSolverUI.configurationUpdateInterval = -1; // every change reaches the table
        try {
            solverMap.put(1L, new SpinImageMatchList(new ArrayList(), 1));
            solverMap.put(2L, new SpinImageMatchList(new ArrayList(), 2));
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    int rows = ui.matchTableModel.getRowCount();
                    // The removal runs on another thread and is joined before the row read, so it
                    // falls between the count read and the last-row read.
                    Thread solver = new Thread() {
                        public void run() {
                            solverMap.remove(2L);
                            solverMap.fireMapChangedEvent(solverMap.size());
                        }
                    };
                    solver.start();
                    try {
                        solver.join();
                    } catch (InterruptedException e) {
                    }
                    // rows - 1 was the last of two rows and now points past the single remaining
                    // list; the test passes only if this read does not throw.
                    ui.matchTableModel.getValueAt(rows - 1, 0);
                }
            });
            // A second Swing event runs after the events queued earlier, so the row count it reads
            // reflects the shrunk map.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    assertEquals(1, ui.matchTableModel.getRowCount());
                }
            });
        } finally {
            GarteviaSolverUI.configurationUpdateInterval = interval;
            ui.dispose();
        }
    }
}
