package mrf;

import java.util.Iterator;

/**
 * Produces, per site, an iterator over Clique objects, and holds the potentials applied to them.
 * Potentials are removed and rescaled by name.
 */
public interface CliqueGenerator {

    public void addCliquePotential (CliquePotential potential);
    
    /* Remove a potential from the clique generator. */
    public void removeCliquePotential(String potentialName);
    
    /* Scale the entire interaction potential by a
       constant factor. */
    public void setScale(float newScale);
    
    /* Scale the coefficient of a particular potential. */
    public void setCliquePotentialCoefficient (String potentialName, float newCoeff);
    
    /* Get the Clique Iterator */
    public Iterator getCliqueIterator(Site site);
}
