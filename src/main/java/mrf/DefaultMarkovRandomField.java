package mrf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * All site operations delegate to siteData, so each of them throws NullPointerException until a
 * SiteGenerator is set.
 */
public class DefaultMarkovRandomField implements MarkovRandomField,
DataGeneratorListener {

    boolean isContinuous = false;
    boolean isRegular = false;
    boolean isHomogeneous = false;
    boolean isIsotropic = false;
    /**
     * -1 from the no-arg constructor, 0 from the discrete constructor. It can be changed only
     * while the field is discrete.
     */
    int numLabels;

    /* Set of DataGenerator objects. The MRF registers itself as a listener
       with each of them. */
    public ArrayList dataGenerators = new ArrayList();

    /* Set of CliqueGenerator objects associated with the mrf. */
    public ArrayList cliqueGenerators = new ArrayList();

    /* The source of site data. */
    protected SiteGenerator siteData = null;

    /* Constructors */
    public DefaultMarkovRandomField() {
        isRegular = false;
        isHomogeneous = false;
        isIsotropic = false;
        isContinuous = true;
        // The no-arg constructor makes a continuous field; -1 marks the label count as not
        // applicable.
        numLabels = -1;
    }

    public DefaultMarkovRandomField (boolean isContinuous) {
        isRegular = false;
        isHomogeneous = false;
        isIsotropic = false;
        this.isContinuous = isContinuous;
        // A continuous field built here keeps numLabels at the int default of 0.
        if (!isContinuous)
            numLabels = 0;
    }

    public DefaultMarkovRandomField (SiteGenerator siteData) {
        // this() resets the flags first; siteData is assigned only after it returns.
        this ();
        this.siteData = siteData;
    }

    public DefaultMarkovRandomField (SiteGenerator siteData, boolean isContinuous) {
        this (isContinuous);
        this.siteData = siteData;
    }

    /* Set the number of labels in the MRF. */
    public void setNumLabels (int numLabels) {
        // On a continuous field the value is dropped with a console message, not an exception.
        if (!isContinuous)
            this.numLabels = numLabels;
        else
            System.out.println ("Does not make sense to set the number of labels for a continuous MRF.");
    }

    /* Get the number of labels associated with the MRF. */
    public int getNumLabels () {
        if (!isContinuous) {
            return numLabels;
        } else {
            System.out.println ("Does not make sense to ask for the number of labels for a continuous MRF.");
            // Continuous fields get Integer.MAX_VALUE instead of an exception.
            return Integer.MAX_VALUE;
        }
    }

    public Collection getSites () { return siteData.getSites(); }
    public Collection getSelectedSites () { return siteData.getSelectedSites(); }
    public void addSite (Site newSite) {
        siteData.addSite (newSite);
    }
    public void removeSite (Site removeSite) {
        siteData.removeSite (removeSite);
    }

    /* Update the variables of the selected sites. */
    public void updateSiteVariables (Collection selectedSites) {
        siteData.updateSiteVariables (selectedSites);
    }
    public void updateSiteVariables () {
        // The no-argument forms act on every site, not only the selected ones.
        updateSiteVariables (siteData.getSites());
    }

    /* Set the values of variables representing the mean. */
    public void setMeanVariables (Collection selectedSites) {
        siteData.setMeanVariables (selectedSites);
    }

    /* Set the values of variables snapping to the mean. */
    public void setToMean (Collection selectedSites) {
        siteData.setToMean (selectedSites);
    }
    public void setToMean () { setToMean (siteData.getSites()); }

    /* Jitter the sites. */
    public void perturbSites (Collection selectedSites) {
        siteData.perturbSites (selectedSites);
    }
    public void perturbSites () { perturbSites (siteData.getSites()); }

    /* Returns the site data associated with this MRF. */
    public SiteGenerator getSiteGenerator () { return siteData; }

    /* Status Queries */
    public boolean isContinuous() {
        return isContinuous;
    }
    public boolean isRegular() {
        return isRegular;
    }
    public boolean isHomogeneous() {
        return isHomogeneous;
    }
    public boolean isIsotropic() {
        return isIsotropic;
    }

    /* Set the site data associated with the MRF. */
    public void setSiteGenerator (SiteGenerator siteData) {
        // Set-once: a later call is refused with a message and keeps the first generator. A
        // generator passed to a constructor counts as the first assignment.
        if (this.siteData == null)
            this.siteData = siteData;
        else
            System.out.println ("ERROR: UnsupportedOperation - Cannot re-assign site data for an MRF.");
    }

    /* Add a CliqueGenerator object to the list of CliqueGenerators used by the MRF. */
    public void addCliqueGenerator (CliqueGenerator newCliqueGenerator) {
        cliqueGenerators.add (newCliqueGenerator);
    }

    /* Remove a CliqueGenerator object from the list of CliqueGenerators used by the MRF. */
    public void removeCliqueGenerator (CliqueGenerator removeCliqueGenerator) {
        cliqueGenerators.remove (removeCliqueGenerator);
    }

    /* Add a data generator and listen to its DataGeneratorEvents. */
    public void addDataGenerator (DataGenerator dataSource) {
        // ArrayList allows duplicates, so adding a generator twice stores it twice, and
        // removeDataGenerator removes only the first entry.
        dataSource.addDataListener (this);
        dataGenerators.add (dataSource);
    }

    /* Remove a data generator and stop listening to its DataGeneratorEvents. */
    public void removeDataGenerator (DataGenerator dataSource) {
        dataSource.removeDataListener (this);
        dataGenerators.remove (dataSource);
    }

    public void dataChangedEvent (DataGeneratorEvent e) {
    }

    /**
     * Only the selected sites are visited, and each clique generator supplies a fresh iterator for
     * every site.
     */
    public void minimize() {
        /* Loop over all selected sites in the MRF. */
        for (Iterator siteIter = getSelectedSites().iterator();
        siteIter.hasNext(); ) {
            Site s = (Site)siteIter.next();

            /* For each site, visit the cliques of every clique generator. */
            for (int i=0; i<cliqueGenerators.size(); i++) {
                CliqueGenerator cliqueSource =
                (CliqueGenerator)cliqueGenerators.get (i);
                Iterator cliqueIterator =
                cliqueSource.getCliqueIterator (s);
                /* Loop over all of the cliques associated with a site. */
                while (cliqueIterator.hasNext()) {
                    Clique curClique = (Clique)cliqueIterator.next();
                }
            }
        }

        /* Loop over the data of each data generator. */
        for (int i=0; i<dataGenerators.size(); i++) {
            DataGenerator dataSource = (DataGenerator)dataGenerators.get (i);
            Datum[] data = dataSource.getData();
            for (int j=0; j<data.length; j++) {
                Datum curDatum = data[j];
            }
        }
    }
}
