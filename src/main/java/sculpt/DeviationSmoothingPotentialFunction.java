/*
 * Adds an isotropic smoothing term to each site's gradient. Each pairwise clique adds the
 * difference of its two sites' deviations to one site's temp vector and subtracts it from the
 * other's. Each singleton clique then divides its site's total by neighborCount and adds
 * coefficient times that average to g. temp must start at zero and is cleared afterwards.
 */
package sculpt;

import javax.vecmath.Vector3f;

class DeviationSmoothingPotentialFunction extends PotentialFunction {
    Vector3f potential = new Vector3f();

    public DeviationSmoothingPotentialFunction() {}

    /* uses precomputed deviation vector to compute
     * potential gradient
     */
    @Override
    public void computePotentialGradients(Clique[][] cliques) {
        if (coefficient != 0.0f) {
            Site site1;
            Site site2;

            for (int i = 0; i < cliques[1].length; i++) {
                site1 = cliques[1][i].sites[0];
                site2 = cliques[1][i].sites[1];

                // For example, deviations (1,0,0) and (0,0,0) give (1,0,0), which is added to
                // site1 and subtracted from site2.
                potential.sub(site1.deviation, site2.deviation);
                site1.temp.add(potential);
                site2.temp.sub(potential); // = -1 * potential
            }

            for (int i = 0; i < cliques[0].length; i++) {
                site1 = cliques[0][i].sites[0];
                site1.temp.scale(1.0f / (site1.neighborCount));
                site1.g.scaleAdd(coefficient, site1.temp, site1.g);
                site1.temp.set(0.0f, 0.0f, 0.0f);
            }

        }

    }

    /* takes a set of sites and computes its potential gradient
     */
    @Override
    public void computePotentialGradients(Site[] sites) {
        // create and populate cliques out of these sites
        Clique[][] cliques = new Clique[2][];
        cliques[0] = new Clique[sites.length];
        // With no pairwise cliques, only the averaging pass runs, over whatever the sites' temp
        // vectors already hold.
        cliques[1] = new Clique[0];

        for (int j = 0; j < sites.length; j++) {
            cliques[0][j] = new Clique(sites[0].mrf, sites[0].vertI, 0, j);
            cliques[0][j].addSite(sites[j]);
        }

        computePotentialGradients(cliques);
    }


    @Override
    public String getDescription() {
        return new String("Isotropic Smoothing");
    }
}
