package algorithms.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;

public class GarteviaSolverTest {

    @Test
    public void startRunsTheSearchForASinglePairToItsEnd() throws Exception {
        ArrayList pairs = new ArrayList();
        SpinImageMatch pair = new SpinImageMatch(0, 0, 0, 0);
        pair.matchCost = -4;
        pairs.add(pair);
        GarteviaSolver solver = new GarteviaSolver(pairs);
        // A one-element array lets the anonymous handler store the error.
        final Throwable[] died = new Throwable[1];
        // An exception on the solver thread would not fail the test by itself, so it is captured
        // here.
        solver.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                died[0] = e;
            }
        });
        solver.start();
        // The 5 s timeout bounds the wait, and the state check fails the test if the solver is
        // still running.
        solver.join(5000);
        assertEquals(Thread.State.TERMINATED, solver.getState());
        assertNull(died[0]);
    }
}
