/*
 * Base for potential terms that add gradient contributions to the sites of an MRF. Each subclass
 * computes gradients either from a clique array or from a plain site array, and supplies a
 * description. The constructor builds a strength parameter whose listener copies each event's
 * float value into coefficient, so that UI adjustments change the shared coefficient directly.
 * paramVec holds the tunable parameters and starts with that strength parameter.
 */
package sculpt;

import gui.FancyParamJPanel;

import java.util.Vector;

abstract class PotentialFunction
{
	
	public static String description = new String("Potential Function (rename!)");
	/**
	 * Values for activeRegion; the default here is SELECTED_SITES.
	 */
	public static int SELECTED_SITES = 1;
	public static int DESELECTED_SITES = 2;
	public static int ALL_SITES = 3;

	public int activeRegion = SELECTED_SITES;
	public float coefficient = 0.0f;
	SculptingParameter coefficientParameter;
	Vector paramVec = new Vector();	
	public MRF mrf;
	
	public void setMRF(MRF mrf_arg){ mrf = mrf_arg; }
	public MRF getMRF(){ return mrf; }
	
	public void setCoefficient(float coef){ coefficient = coef; }
	public float getCoefficient(){ return coefficient; }
	
	public Vector getParameters()
	{
		return paramVec;
	}
	public void addParameter(SculptingParameter sp)
	{
		paramVec.add(sp);
	}
	public void removeParameter(SculptingParameter sp)
	{
		paramVec.remove(sp);
	}
	
	public long getActiveRegion()
	{
		return activeRegion;
	}
	public void setActiveRegion(int t)
	{
		activeRegion = t;
	}
	
	public PotentialFunction ()
	{
		super();
		// getDescription is abstract and runs here before any subclass field is initialized; the
		// overrides shown return literals, giving labels such as "Radial Behavior:strength".
		coefficientParameter = new SculptingParameter(this.getDescription()+":strength", FancyParamJPanel.ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR); 
		coefficientParameter.addListener(new SculptingToolListener() {
			// Overwrites coefficient with the event's float value, replacing any value a subclass
			// constructor set earlier.
			public void sculptingEvent(SculptingEvent sculptEvent) {
				coefficient = sculptEvent.getFloatData();
			}
		});
		paramVec.add(coefficientParameter);
	}

	abstract public void computePotentialGradients(Clique S[][]);
	abstract public void computePotentialGradients(Site[] S);
	abstract public String getDescription();
}
