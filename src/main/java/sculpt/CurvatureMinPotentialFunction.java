package sculpt;

import javax.vecmath.Vector3f;

/**
* Directed flattening: relaxes the normal curvature of a site in the
* sculpting direction toward zero, blended with the weighted normal
* curvatures of its neighbors.  
*/

class CurvatureMinPotentialFunction extends PotentialFunction {

  Vector3f directedEnergy = new Vector3f();

  public CurvatureMinPotentialFunction() {}

  //flatten along the MRF's sculpting direction 
  public void computePotentialGradients(Clique[][] cliques) { 
    float energy; 

    if (coefficient==0) return;

    // Only cliques[0] is read, and each clique contributes only its first site.
    for (int i=0; i<cliques[0].length; i++) {
      boolean neighborsSelected=true;
      float minLength = Float.MAX_VALUE;
      Clique clique = cliques[0][i];
      Site site=clique.getSite();  
      if (site.neighborCount > 0) {
        for(int j=0;j<site.neighborCount;j++){
          // A site with no neighbors keeps neighborsSelected true and is moved.
          neighborsSelected &= site.N[j].selected;
        }  
      }
      site.neighborsSelected = neighborsSelected;

      // only sites whose neighbors are all selected are moved
      if (neighborsSelected) {
        energy = coefficient*smoothedConstantNormalCurvatureEnergy(site, clique.mrf.sculptingDirection, 0.0f);
        // The gradient moves along the site normal: g += energy * normal, with coefficient already
        // folded into energy.
        site.g.scaleAdd(energy, site.normal, site.g);
      }

    }

  }


  // wraps each site in a single-site clique
  public void computePotentialGradients(Site[] sites) {
  
    Clique []cliques[] = new Clique[1][];
    cliques[0] = new Clique[sites.length];
    for(int j=0;j<sites.length; j++) {
      // All wrapper cliques take their MRF and first index from sites[0], so an empty array throws
      // here.
      cliques[0][j] = new Clique (sites[0].mrf, sites[0].vertI, 0, j);
      cliques[0][j].addSite(sites[j]);
    }
    computePotentialGradients(cliques); 
    return;
  }
  
  public static float smoothedConstantNormalCurvatureEnergy(Site site, Vector3f direction, float targetCurvature) {
    Vector3f Nd=direction;        // direction in which the normal curvature is measured
    Vector3f E = new Vector3f();  // edge vector from the central site to a neighbor 
    float ENd = 0.0f;             // dot product of E and Nd
    float ENdSum = 0.0f;          // sum of ENd-Abs values
    float avgCurvature = 0.0f;    // weighted average of the neighbors' normal curvatures
    float[] ENdVector = new float[site.neighborCount];

    float energy = site.getNormalCurvatureInDirection(Nd) - targetCurvature;
    
    for(int i=0;i<site.neighborCount;i++) {
      E.set(site.getUncheckedEdgeVector(i));
      if(site.negateEdge[i]) E.negate();
      E.normalize();
      // The absolute value weights edges by alignment with the direction regardless of
      // orientation; an edge at 60 degrees gets 0.5.
      ENd=Math.abs(E.dot(Nd));
      ENdSum += ENd;  //running sum of projections
      ENdVector[i] = ENd;  //array of unnormalized projections for caching
    }  //end for neighbors
    
    // Normalize projections
    if (ENdSum > 0.0f)
      for(int i=0;i<site.neighborCount;i++) ENdVector[i] /= ENdSum;

    // now get the neighbors normal curvature values and add them to the energy
    for(int i=0;i<site.neighborCount;i++) {
      avgCurvature += ENdVector[i]*site.N[i].getNormalCurvatureInDirection(Nd);
    } 
    // With target 0, site curvature 0.4 and neighbor average 0.2 give energy (0.4 + 0.2) / 2 =
    // 0.3.
    energy += avgCurvature - targetCurvature;

    energy /= 2.0f;  // average of the site's and the neighbors' curvature differences
    
    return (energy);
  }

  public String getDescription() { return new String("Directed Flattening");}


}
