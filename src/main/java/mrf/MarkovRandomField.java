package mrf;

import java.util.Collection;

/**
 * A field assembled from one SiteGenerator plus any number of clique and data generators.
 */
public interface MarkovRandomField {

    /* Query methods for checking the state parameters of the field. */
    public boolean isRegular();
    public boolean isHomogeneous();
    public boolean isIsotropic();
    public boolean isContinuous();

    /* Number of labels. Applicable only for discrete MRFs. */
    public void setNumLabels (int numLabels);
    public int getNumLabels();

    /* Methods that transfer information between MRF variables and
       MRF data structures. */
    public void updateSiteVariables (Collection selectedSites);
    public void updateSiteVariables ();
    public void setToMean (Collection selectedSites);
    public void perturbSites (Collection selectedSites);
    public void setMeanVariables (Collection selectedSites);

    /* Get and set the site data. */
    public void setSiteGenerator (SiteGenerator siteData);
    public SiteGenerator getSiteGenerator();

    /* Add/Remove a CliqueGenerator interface from the MRF list. */
    public void addCliqueGenerator (CliqueGenerator newCliqueGenerator);
    public void removeCliqueGenerator (CliqueGenerator removeCliqueGenerator);

    /* Add/Remove a data generator. */
    public void addDataGenerator (DataGenerator dataSource);
    public void removeDataGenerator (DataGenerator dataSource);

    /**
     * DefaultMarkovRandomField walks the selected sites and all data here.
     */
    public void minimize();
}
