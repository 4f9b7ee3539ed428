/*
 * Adds an edge-tension term to each site's gradient. For each pairwise clique, the edge's current
 * length minus its mean length, both read from the first site's connectivity entry at clique_k,
 * scales the unit edge vector. That pull is added to one endpoint's temp vector and subtracted
 * from the other's. Each singleton clique then averages its site's temp over neighborCount, adds
 * coefficient times the average to g and clears temp.
 */
package sculpt;

import javax.vecmath.Vector3f;

class EdgeLengthPotentialFunction extends PotentialFunction {
    Vector3f pullVec = new Vector3f();
    float disp;
    Vector3f curEdge = new Vector3f();

    public EdgeLengthPotentialFunction() {
    }

    /* pulls each edge toward its mean length to compute
     * potential gradient
     */
    @Override
    public void computePotentialGradients(Clique[][] cliques) {
        if (coefficient != 0.0f) {
            Site site1;
            Site site2;
            Clique clique;

            for (int i = 0; i < cliques[1].length; i++) {
                clique = cliques[1][i];
                site1 = clique.getSite(0);
                site2 = clique.getSite(1);

                disp = clique.mrf.connectivity[site1.vertI].edgeLengths[clique.clique_k] -
                        clique.mrf.connectivity[site1.vertI].meanEdgeLengths[clique.clique_k];
                // For example, length 2.5, mean 2.0 and edge vector (0,3,0) give disp 0.5 and a
                // pull of (0,0.5,0); an edge shorter than its mean reverses the pull.
                pullVec.normalize(clique.mrf.connectivity[site1.vertI].edgeVectors[clique.clique_k]);
                pullVec.scale(disp);
                site1.temp.add(pullVec);
                site2.temp.sub(pullVec); // = -1 * potential
            }

            for (int i = 0; i < cliques[0].length; i++) {
                site1 = cliques[0][i].getSite();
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
        // With no pairwise cliques, the tension pass is skipped.
        cliques[1] = new Clique[0];

        for (int j = 0; j < sites.length; j++) {
            cliques[0][j] = new Clique(sites[0].mrf, sites[0].vertI, 0, j);
            cliques[0][j].addSite(sites[j]);
        }

        computePotentialGradients(cliques);
    }


    @Override
    public String getDescription() {
        return new String("Edge Tension");
    }
}
