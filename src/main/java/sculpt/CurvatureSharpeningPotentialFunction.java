package sculpt;

import gui.FancyParamJPanel;

import javax.vecmath.Vector3f;

/**
* Inverse of the curvature smoothing potential: pushes the curvature of a site
* away from the (weighted) average curvature of its neighbors, along the site normal.  
*/

class CurvatureSharpeningPotentialFunction extends PotentialFunction {

  Vector3f directedEnergy = new Vector3f();
  float maxAbsCurv = 0.0f;
  float minEdgeLength = Float.MAX_VALUE;
  float energy = 0.0f; 
  public SculptingParameter directionParameter;	

  public Vector3f absMinDir = new Vector3f();
  public Vector3f absMaxDir = new Vector3f();

  public static final int ISOTROPIC = 0; //uses the mean curvature
  public static final int MIN_DIRECTION = 1; 
  public static final int MAX_DIRECTION = 2; 
  public static final int USER_DIRECTION = 3; 

  public static int directionMode = ISOTROPIC;

  public CurvatureSharpeningPotentialFunction() {
    directionParameter = new SculptingParameter(this.getDescription() + ": Direction Mode", FancyParamJPanel.ACCESSIBLE_INTEGER_NUMERIC_W_SCROLLBAR);
    addParameter(directionParameter);
    directionParameter.addListener(new SculptingToolListener() {
      public void sculptingEvent(SculptingEvent sculptEvent) {
        // directionMode is static, so the last event sets the mode for every instance of this
        // class.
        directionMode= sculptEvent.getIntData();
      }
    });
    directionParameter.setIntMax(USER_DIRECTION);
    directionParameter.setInt(directionMode);
    directionParameter.setIntMin(ISOTROPIC);
  }

  //sharpen in the direction chosen by directionMode
  public void computePotentialGradients(Clique[][] cliques) { 
    Clique clique;
    Site site;
    float energy=0.0f;

    if (coefficient==0) return;
    for (int i=0; i<cliques[0].length; i++) {
      clique = cliques[0][i];
      site=clique.sites[0];
      switch (directionMode) {
        case ISOTROPIC:
          energy = normalCurvatureSharpeningEnergy(site);          
          break;
        case MIN_DIRECTION:
          // Picks whichever principal direction has the smaller absolute curvature; MAX_DIRECTION
          // below picks the larger.
          if (Math.abs(site.principalCurvatureMin) < Math.abs(site.principalCurvatureMax))
            absMinDir=site.principalCurvatureMinDirection;
          else
            absMinDir=site.principalCurvatureMaxDirection;
          energy = normalCurvatureSharpeningEnergy(site, absMinDir);
          break;
        case MAX_DIRECTION:
          if (Math.abs(site.principalCurvatureMin) > Math.abs(site.principalCurvatureMax))
            absMaxDir=site.principalCurvatureMinDirection;
          else
            absMaxDir=site.principalCurvatureMaxDirection;
          energy = normalCurvatureSharpeningEnergy(site, absMaxDir);
          break;
        case USER_DIRECTION: 
          // USER_DIRECTION reads the inherited mrf field rather than the clique's MRF.
          energy = normalCurvatureSharpeningEnergy(site, mrf.sculptingDirection);
          break;
        default:
          break;
      }
      // Modes outside 0 to 3 leave energy at 0, so the site gets no push.
      directedEnergy.set(site.normal);
      directedEnergy.scale(energy); 

      site.g.scaleAdd(coefficient, directedEnergy, site.g);

    }

  }


  // wraps each site in a single-site clique
  public void computePotentialGradients(Site[] sites) {
    Clique []cliques[] = new Clique[1][];
    cliques[0] = new Clique[sites.length];
    for(int j=0;j<sites.length;j++) {
      cliques[0][j] = new Clique (sites[0].mrf, sites[0].vertI, 0, j);
      cliques[0][j].addSite(sites[j]);
    }
    computePotentialGradients(cliques); 
  }   
  
  public float normalCurvatureSharpeningEnergy(Site site, Vector3f direction) {
    float energy=0.0f;  
    Vector3f Nd=direction;  // direction in which the normal curvature is measured 
    Vector3f Nv=site.normal;
    Vector3f E = new Vector3f();  // edge vector, reused for each neighbor
    float kt = site.getNormalCurvatureInDirection(Nd);
    float w = 0.0f;
    float kn = 0.0f;
    float weightSum = 0.0f;

    for(int i=0;i<site.neighborCount;i++) {
      //only average if the neighbor is on the same selected state as the site, example: intensity curvature sculpting
      if ( (site.selected == site.N[i].selected) ) { 
        kn = site.N[i].getNormalCurvatureInDirection(Nd);
        E.set(site.getUncheckedEdgeVector(i));
        if(site.negateEdge[i]) E.negate();
        E.normalize();
        float ENd=E.dot(Nd);
        // Weight 1 - cos^2 is largest for edges perpendicular to the direction: an edge along it
        // gets 0, one at 90 degrees gets 1.
        w = 1 - ENd*ENd;
        weightSum += w;
        // Sign is the reverse of smoothing: energy is kt minus the weighted neighbor average,
        // pushing the site away from its neighbors.
        energy -= w*kn;
      } 
    } 
    // weightSum is 0 when no neighbor shares the site's selected state or every edge lies along
    // the direction; the site then gets no push.
    if (weightSum == 0.0f) return 0.0f;
    energy /= weightSum;
    energy += kt;

    energy *= getSiteGradientLimiter(site);

    return energy;
  }   

  
  public float normalCurvatureSharpeningEnergy(Site site) {  
    energy=0.0f;  
    for(int i=0;i<site.neighborCount;i++) {
      energy -= site.N[i].getMeanCurvature();
    } 

    // A site with no neighbors divides 0 by 0 and yields NaN.
    energy /= (float)site.neighborCount;
    energy += site.getMeanCurvature();
    energy *= getSiteGradientLimiter(site);

    return energy;
  } 
  
  //Scales the gradient by the shortest edge length and the largest absolute principal curvature.
  public float getSiteGradientLimiter(Site site) {
    minEdgeLength = Float.MAX_VALUE;
    for(int i=0;i<site.neighborCount;i++) {
      // With no neighbors minEdgeLength stays Float.MAX_VALUE, so the limiter becomes very large.
      if(site.getEdgeLength(i) < minEdgeLength) minEdgeLength=site.getEdgeLength(i);
    } 
    if(Math.abs(site.principalCurvatureMax) > Math.abs(site.principalCurvatureMin))
      maxAbsCurv = Math.abs(site.principalCurvatureMax); 
    else
      maxAbsCurv = Math.abs(site.principalCurvatureMin); 
    // The factor is -minEdge * |cos((pi - k)/2)|, which is near 0 for flat sites; minEdge 0.5 and
    // k = pi gives -0.5.
    return -1*minEdgeLength*Math.abs((float)Math.cos(((float)Math.PI-maxAbsCurv)/2));
  }


  public String getDescription() { return new String("Curvature Sharpening");}


}
