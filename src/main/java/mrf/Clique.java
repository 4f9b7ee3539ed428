/*
 * Holds an ordered list of sites and a list of potentials, and evaluates every potential against
 * the whole clique. getPotentialGradients and getPotentialValues each call the matching
 * CliquePotential method once per potential, passing this clique, so the result arrays line up
 * index by index with the potentials list. Site order matters because the potentials read sites by
 * position.
 */
package mrf;

import java.util.ArrayList;

public class Clique {

    /* The N sites in the clique. */
    public ArrayList sites;
    public ArrayList potentials;
    public int cliqueType;

    /* Constructor */
    public Clique () {
        sites = new ArrayList ();
        potentials = new ArrayList ();
    }

    public ArrayList getSites() {
        return sites;
    }

    public void clearSites () { sites.clear(); }
    public void clearPotentials () { potentials.clear(); }

    /* Add a site to the clique */
    public void addSite (Site s) { sites.add (s); }
    public void addSite (int i, Site s) { sites.add (i, s); }

    /* Remove a site from the clique */
    public Site removeSite (int i) {
        // Returns null instead of throwing when i is at or past the end; a negative i still
        // reaches remove and throws.
        if (sites.size() > i)
            return (Site) sites.remove(i);
        else
            return null;
    }

    /* Add a potential to the clique */
    public void addPotential (CliquePotential c) { potentials.add (c); }

    /* Get the individual potential gradients at this clique. */
    public Object[] getPotentialGradients () {
        Object[] gradients = new Object[potentials.size()];
        for (int j=0; j<potentials.size(); j++)
            gradients [j] =
                ((CliquePotential) potentials.get(j)).computePotentialGradient (this);
        return gradients;
    }

    public Object[] getPotentialValues (int labelNum) {
        Object[] gradients = new Object[potentials.size()];
        for (int j=0; j<potentials.size(); j++)
            gradients [j] =
                ((CliquePotential) potentials.get(j)).computePotentialValue (this, labelNum);
        return gradients;
    }
    public String toString() {
        String str = new String ("Clique contents :\n");
        for (int j=0; j<potentials.size(); j++)
            str += ((CliquePotential)potentials.get(j)).toString();

        // Prints the site count to standard output as a side effect; the count is not part of the
        // returned string.
        System.out.println("Clique has " + sites.size() + " sites.");
        for (int j=0; j<sites.size(); j++)
            str += ((Site)(sites.get(j))).toString();

        return str;
    }
}
