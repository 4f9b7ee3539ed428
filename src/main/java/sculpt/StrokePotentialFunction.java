package sculpt;

import datastructures.ExponentialLookupTable;

import gui.FancyParamJPanel;

import java.util.Vector;

import javax.vecmath.Vector3f;

class StrokePotentialFunction extends PotentialFunction {

	public Vector3f dataDeviation;
	public Vector3f dataForce;
	public Vector3f tangentialDataForce;
	public float dataForceLength;
	public float dataForceDotNorm;
	public float dataDistanceSquared;
	public float dataDistance;
	public float expLUTValue;
	public Vector strokeVector;
	public Stroke [] strokes;		
	public boolean [] insideThreshold;	
	public boolean inside;
	public float oneOverTwiceSpread;
	/**
	 * The table is static, so it is shared by all instances and rebuilt by each constructor.
	 */
	public static ExponentialLookupTable exponentialLUT;
    public float tangentialCoef;
    public float normalCoef;
    public boolean useMeanNormal;
	public Vector3f zero3f;
	public Vector3f projectionNormal;
	public static float SPREAD_MIN = 0.0000001f;
	public static float SPREAD_MAX = 0.1f;
	public static int LUT_SAMPLES = 1000000;
	public float highEnergyThreshold;
	public int decimateDataBy;
	public int decimateSitesBy; 
	public SculptingParameter normalParameter;
	public SculptingParameter spreadParameter;
	public SculptingParameter weightScaleParameter;
	public static boolean useNearest = false;

	public StrokePotentialFunction(){
		super();

		dataDeviation = new Vector3f();
		this.tangentialCoef = 0.02f;
		this.normalCoef = 0.98f;
		this.useMeanNormal = false;
		dataForce = new Vector3f();
		tangentialDataForce = new Vector3f();

		strokeVector = new Vector();

		zero3f = new Vector3f();
		strokes = new Stroke[0];		
		insideThreshold = new boolean[0];
		highEnergyThreshold = Float.MAX_VALUE;
		decimateDataBy = Sculptor.dataDecimation;
		decimateSitesBy = Sculptor.siteDecimation;		


		// The base coefficient parameter is not offered for this function.
		this.removeParameter(coefficientParameter);

		normalParameter = 
			new SculptingParameter(getDescription() + ": Normal to Tangent Proportion", FancyParamJPanel.ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR);
		this.addParameter(normalParameter);      
		// The normal and tangential coefficients always sum to 1 when set through this parameter.
		// setNormalCoef and setTangentCoef set them independently.
		normalParameter.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent sculptEvent) {
				normalCoef = sculptEvent.getFloatData();
				tangentialCoef = 1.0f - sculptEvent.getFloatData();
			}	  	
		});
		normalParameter.setFloat(normalCoef);

		spreadParameter = 
			new SculptingParameter(getDescription() + ": Spread", FancyParamJPanel.ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR);
		this.addParameter(spreadParameter);      
		spreadParameter.setFloatMax(2.0f);
		spreadParameter.setFloatMin(0.0f);
		spreadParameter.setFloat(1.0f);
		spreadParameter.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent sculptEvent) {
				mrf.setSpreadScale(sculptEvent.getFloatData());
			}	  	
		});

		updateLUT();

		weightScaleParameter = 
			new SculptingParameter(getDescription() + ": Weight Scale", FancyParamJPanel.ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR);
		this.addParameter(weightScaleParameter);      
		weightScaleParameter.setFloatMax(5000.0f);
		weightScaleParameter.setFloatMin(0.0f);
		weightScaleParameter.setFloat(1000.0f);
		weightScaleParameter.addListener(new SculptingToolListener() {
			public void sculptingEvent(SculptingEvent sculptEvent) {
				mrf.setWeightScale(sculptEvent.getFloatData());
			}	  	
		});

	}

	private void updateLUT(){		
		// The table covers exponents from -0.5·d²/SPREAD_MAX, with d the distance threshold for
		// SPREAD_MAX, up to 0.
		double strokeMin =  -0.5 * Math.pow(MRF.computeDistanceThreshold(SPREAD_MAX),2.0) / SPREAD_MAX;
		double strokeMax = 0.0;	
		System.out.println("StrokePotentialFCN: adjusting table: min: " + strokeMin + " max: " + strokeMax);		
		exponentialLUT = new ExponentialLookupTable(LUT_SAMPLES, strokeMin, strokeMax); 
		System.out.println("StrokePotentialFCN: table val: " + exponentialLUT.lookupInterpolatedValue(((float)strokeMin)/2.0f));

	}

	public synchronized void addStroke(Stroke stroke){
		strokeVector.add(stroke);
		strokes = (Stroke []) strokeVector.toArray(new Stroke[0]);		    
	}

	public synchronized void removeStroke(Stroke stroke){
		strokeVector.remove(stroke);
		strokes = (Stroke []) strokeVector.toArray(new Stroke[0]);		    
	}

	public synchronized void removeStroke(int strokeNum){
		strokeVector.removeElementAt(strokeNum);
		strokes = (Stroke []) strokeVector.toArray(new Stroke[0]);		    
	}

	public void setNormalCoef(float value) {
		this.normalCoef = value;
	}

	public void setTangentCoef(float value) {
		this.tangentialCoef = value;
	}

	public void setUseMeanNormal(boolean value) {
		this.useMeanNormal = value;
	}

	/**
	 * All-at-once style of computation: requires more comparisons with stroke
	 * @param cliques - clique array from mrf 
	 */
	synchronized public void computePotentialGradients(Clique cliques[][] ) {
		float dataThreshDiff = 0.0f;

		// Only sites on the decimation stride are reset. A stride of 2 resets sites 0, 2, 4 and so
		// on.
		for (int i = 0; i < cliques[0].length; i+= decimateSitesBy){
			cliques[0][i].sites[0].dataEnergySum = 0.0f; //The Data Energy Sum of this particular site.
		}
                                    
		// The flag array is resized whenever the clique count changes.
		if(insideThreshold.length != cliques[0].length)insideThreshold = new boolean[cliques[0].length];

		for (int j = 0; j < strokes.length; j++){
			// Locking the stroke keeps its synchronized setters from changing scales or thresholds
			// while its data are read.
			synchronized(strokes[j]){
				//Grab minimum distances between data points and MRF
				for (int k = 0; k < strokes[j].data.length; k+=decimateDataBy){
					Datum datum = strokes[j].data[k];
					//Refine distance thresholds using stroke sampling condition
					dataThreshDiff = strokes[j].spreadScale * datum.minDistance - datum.distThreshold;
						if (dataThreshDiff < 0.0f){ //threshold above target: move halfway down toward it
							datum.setDistanceThreshold(datum.distThreshold + 0.5f * dataThreshDiff);
						} else { //threshold at or below target: move up to it
							datum.setDistanceThreshold(datum.distThreshold + dataThreshDiff);						
						}

					// The spread is clamped to [SPREAD_MIN, SPREAD_MAX]. The floor keeps the later
					// division by scaledSpread finite.
					datum.scaledSpread = MRF.computeSpreadForDistanceThreshold(datum.distThreshold);
					datum.scaledSpread = Math.max(datum.scaledSpread, SPREAD_MIN);
					datum.scaledSpread = Math.min(datum.scaledSpread, SPREAD_MAX);
					
					
				}
				// In nearest mode each selected datum feeds only its cached nearest site, which is
				// looked up only while it is null.
				if (useNearest){
					for (int k = 0; k < strokes[j].data.length; k+=decimateDataBy){
						Datum datum = strokes[j].data[k];
							if (datum.nearestSite == null) datum.grabNearestSite(cliques[0]);
							if (datum.selected){	// only update Datum that are selected by the Sculpting Tool
								// The minimum is reset so the nearest site is recomputed on this
								// pass.
								datum.minDistanceSquared = Float.MAX_VALUE;
								datum.exponentialSum = 0.0f;
								preparePotential(datum.nearestSite,datum);
								applyPotential(datum.nearestSite);
							}
					}
				} else {
					//Loop over sites once for each datum (slow)
					for (int k = 0; k < strokes[j].data.length; k+=decimateDataBy){
						Datum datum = strokes[j].data[k];
						if (datum.selected){	// only update Datum that are selected by the Sculpting Tool
							datum.minDistanceSquared = Float.MAX_VALUE;
							datum.exponentialSum = 0.0f;
							for (int i = 0; i < cliques[0].length; i += decimateSitesBy){
								insideThreshold[i] = preparePotential(cliques[0][i].sites[0],datum);
							} //end sites loop
						}
					} //end data loop
				}
			}
		} //end strokes loop
                                    
		// Only sites with a nonzero accumulated force and an energy sum of at least 1e-20 are
		// updated. g gains temp divided by dataEnergySum, and temp is cleared for the next pass.
		for (int i = 0; i < cliques[0].length; i += decimateSitesBy){
			if (!cliques[0][i].sites[0].temp.equals(zero3f) && !(cliques[0][i].sites[0].dataEnergySum < 0.00000000000000000001f)){
				scaleProjections(cliques[0][i].sites[0]);
				cliques[0][i].sites[0].g.scaleAdd(1.0f / cliques[0][i].sites[0].dataEnergySum, cliques[0][i].sites[0].temp, cliques[0][i].sites[0].g);
				cliques[0][i].sites[0].temp.set(zero3f);
			}
		}

	} //end computePotentialGradients

	public boolean preparePotential(Site site, Datum datum){

		// The deviation points from the datum to the site.
		dataDeviation.sub(site.f,datum.coordinates);
		dataDistanceSquared = dataDeviation.lengthSquared();
		// This keeps the nearest site seen so far. The high-energy flag changes only strictly
		// above or strictly below the threshold, so a distance equal to it leaves the flag as it
		// was.
		if (datum.minDistanceSquared > dataDistanceSquared){
			datum.minDistance = (float)Math.sqrt(dataDistanceSquared); //Cache min distance to data and minimum distance squared
			datum.minDistanceSquared = dataDistanceSquared;
			datum.nearestSite = site; //Update pointer to nearest site in MRF
			if (Datum.getHighEnergyVisualization()){
				if (!datum.hasHighEnergy && datum.minDistance > highEnergyThreshold){
					datum.hasHighEnergy = true;
					datum.updateAppearance();
				}
				else if(datum.hasHighEnergy && datum.minDistance < highEnergyThreshold){
					datum.hasHighEnergy = false;
					datum.updateAppearance();
				}
			}
		}
		// A site counts only if its squared distance is at most the running minimum times
		// spreadScale². With a minimum of 1 and spreadScale 2, sites within distance 2 count. The
		// minimum so far depends on the order in which sites are visited.
		if (dataDistanceSquared <= datum.minDistanceSquared * (datum.stroke.spreadScale * datum.stroke.spreadScale)){
			inside = true;

			//Note that the lookup value, scaled, is added to the contribution from this datum. Thus,
			//if a handful of points inside the spread contribute close to 1, and are right on top of
			//a site, while many more that are outside of the spread contribute close to 0, 
			//the far-off sites are penalized. Eliminating the non-contributing factors does not
			//change the minimum. 
			//It is also important to note that the exponential sum captured over all
			//points in the site, combined with this lookup value, do not evenly "partition" the
			//energy of the site among the data points. A faraway data point whose vector contributions
			//cancel out its energy contribution may not capture much of the energy, even though
			//its lookup value contributes to that site's energy.
			
			expLUTValue = (float) exponentialLUT.lookupInterpolatedValue(-0.5f * dataDistanceSquared / datum.scaledSpread);
			site.temp.scaleAdd( datum.scaledWeight * expLUTValue , dataDeviation, site.temp);
			site.dataEnergySum += expLUTValue;
			datum.exponentialSum += expLUTValue;
			
		} else {
			inside = false;
		}

		return inside;
	} //end preparePotential

	public void applyPotential(Site site){
	} //end applyPotential
	
	/**
	 * This splits the force into its part along the normal and its tangential remainder, weighted
	 * by normalCoef and tangentialCoef. With force (1,1,0), normal (0,1,0) and coefficients
	 * 0.98/0.02, the result is (0.02,0.98,0). Forces of length 0.00001 or less leave temp at zero.
	 */
	public void scaleProjections(Site site){
	    projectionNormal = (useMeanNormal ? site.meanNormal : site.normal);
	    dataForce.set(site.temp);
	    site.temp.set(zero3f);
	    dataForceLength = dataForce.length();
	    if (dataForceLength > 0.00001){
	        dataForceDotNorm = dataForce.dot(projectionNormal); //component of the force along the normal
	        site.temp.scaleAdd(normalCoef * dataForceDotNorm, projectionNormal, site.temp);
	        tangentialDataForce.scaleAdd((-1.0f * dataForceDotNorm),projectionNormal,dataForce);
	        site.temp.scaleAdd(tangentialCoef,tangentialDataForce,site.temp);
	    } 
	} //end scaleProjections

    /**
     * Legacy support for all-at-once style of computation where you pass in an array of sites 
     */
    synchronized public void computePotentialGradients(Site sites[]) {
		// This builds one clique per site, all using the mrf and vertI of the first site.
		Clique [] [] cliques = new Clique[1][];
		cliques[0] = new Clique[sites.length];
		for(int j = 0; j < sites.length; j++) {
			cliques[0][j] = new Clique(sites[0].mrf,sites[0].vertI,0,j);
			cliques[0][j].addSite(sites[j]);
		} //end cliques loop
		computePotentialGradients(cliques);
    }

    public String getDescription() {
		return new String("Strokes");
    }
}
