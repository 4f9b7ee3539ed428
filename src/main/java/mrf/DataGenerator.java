package mrf;

import java.util.Collection;

/**
 * Source of Datum arrays that notifies registered DataGeneratorListeners. DefaultMarkovRandomField
 * registers itself when a generator is added. Data potentials are addressed by name.
 */
public interface DataGenerator {
    
    /* Listener interface and operations.
       Methods for adding and removing a listener, and getting list of listeners. */
    public void addDataListener (DataGeneratorListener listener);
    public void removeDataListener (DataGeneratorListener listener);
    public Datum[] getData();
    public void fireDataChangedEvent (int index);
    
    /* Interface for accessing and modifying data potentials associated with
       the data generator. */
    public Collection getDataPotentials();
    public void addDataPotential (DataPotential potential);
    public void removeDataPotential (String potentialName);
    public void setDataPotentialCoefficient (String potentialName, float newCoeff);
}
