/*
 * Contract for a potential over data: it builds cliques from a data collection, then computes
 * gradients for selected sites using a supplied Hashtable site lookup.
 */
package mrf;

import java.util.Collection;
import java.util.Hashtable;

public interface DataPotential {
    public void computeDataCliques(Collection data);
    public void updateDataPotentials ();
    public void computeGradient(Collection selectedSites, Hashtable siteLookup);
    public boolean requiresCurvature ();
    public int getCliqueType();

    public float getCoefficient();
    public void setCoefficient (float val);
    public void setScale(float scale);
    public float getScale();
    public String getName();
    public String toString();
}
