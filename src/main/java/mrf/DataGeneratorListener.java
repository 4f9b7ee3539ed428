package mrf;

import java.util.EventListener;

/**
 * Registered through DataGenerator.addDataListener; DefaultMarkovRandomField implements it.
 */
public interface DataGeneratorListener extends EventListener {

    /* DataGeneratorEvent event objects are passed to the listener from
       the dataGenerator class. */
    public void dataChangedEvent (DataGeneratorEvent e);
}
