package sculpt;

// computes the "deviation" term of the MRF potential
class DeviationPotentialFunction extends PotentialFunction {
    public DeviationPotentialFunction() {}

    /* uses precomputed deviation vector to compute
     * potential gradient
     */
    @Override
    public void computePotentialGradients(Clique[][] cliques) {
        // A zero coefficient would add nothing, so the pass is skipped. Each single-site clique
        // adds coefficient times its deviation to g.
        if (coefficient != 0.0f) {
            for (int i = 0; i < cliques[0].length; i++) {
                Site site = cliques[0][i].getSite();
                site.g.scaleAdd(coefficient, site.deviation, site.g);
            }
        }
    }

    /* takes a set of sites and computes its potential gradient
     */
    @Override
    public void computePotentialGradients(Site[] sites) {
        // create and populate cliques out of these sites
        Clique[][] cliques = new Clique[1][];
        // Every site gets its own order-0 clique built from the first site's mrf and vertI. An
        // empty array gives no cliques and no change.
        cliques[0] = new Clique[sites.length];

        for (int j = 0; j < sites.length; j++) {
            cliques[0][j] = new Clique(sites[0].mrf, sites[0].vertI, 0, j);
            cliques[0][j].addSite(sites[j]);
        }

        computePotentialGradients(cliques);
    }


    @Override
    public String getDescription() {
        return new String("Mean Shape Strength");
    }
}
