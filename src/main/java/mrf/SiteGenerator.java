package mrf;

import java.util.Collection;

/**
 * Owns the sites of a field, which DefaultMarkovRandomField delegates to. getSites ignores
 * selection, while getSelectedSites returns only the sites whose selection field is true.
 */
public interface SiteGenerator {
    
    public void addSite (Site site);
    public void removeSite (Site site);
    
    /* Update the variables of the selected sites. */
    public void updateSiteVariables (Collection selectedSites);
    
    /* Set the values of variables snapping to the mean. */
    public void setToMean (Collection selectedSites);
    
    /* Jitter the sites. */
    public void perturbSites (Collection selectedSites);
    
    /* Set the values of variables representing the mean. */
    public void setMeanVariables (Collection selectedSites);
    
    /* Set the selection field of all of the sites. */
    public void setSiteSelection (Collection selectedSites);
    
    /* Get collection of all sites - discounting selection field. */
    public Collection getSites();
    
    /* Get the collection of all sites whose selection field is true. */
    public Collection getSelectedSites();
}
