package sculpt;

import gui.FancyParamJPanel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * Class that encapsulate a set of parameters
 */

class SculptingPreset implements Serializable
{
	/**
	 * An empty array until parameters are added; recallParameters or print on a fresh preset
	 * do nothing.
	 */
	SculptingParameter[] pvalues = new SculptingParameter[0];

	/**
	 * pvalues is rebuilt from this vector after every add, so the two hold the same parameters.
	 */
	Vector paramVector = new Vector();
	
	// string identifying the preset
	String presetDescription = new String("default preset name");

	/**
	 * Constructor for PRESET
	 */
	public SculptingPreset()
	{
	}

	/**
	 * Constructor for PRESET
	 */
	public SculptingPreset(String description)
	{
		presetDescription = new String(description);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
		 
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

	
	/**
	 * Get the preset description
	 */
	public String getDescription()
	{
		return presetDescription;
	}
	
	/**
	 * Set the description
	 */
	public void setDescription(String description)
	{
		presetDescription = new String(description);
	}
	
	/**
	 * @param params
	 * copies the values stored in the preset to the matching parameters in "params"
	 */
	public void recallParameters(SculptingParameter[] params)
	{
		for(int i = 0; i < params.length; i++)  		  
		{
		    for(int j = 0; j < pvalues.length; j++)
		    {
				// Parameters are matched by description; every stored value with the same
				// description is applied in turn, so the last one wins.
				if(params[i].getDescription().equals(pvalues[j].getDescription()))
				{
					switch(params[i].getType())
					{
						case FancyParamJPanel.ACCESSIBLE_FLOAT_NUMERIC_W_SCROLLBAR:
						    // Bounds are set before the value so that the linked scroll bar can
						    // take the new value.
						    params[i].setFloatMin(pvalues[j].getFloatMin());
							params[i].setFloatMax(pvalues[j].getFloatMax()); 
							params[i].setFloat(pvalues[j].getFloat());						
							break;
						case FancyParamJPanel.ACCESSIBLE_INTEGER_NUMERIC_W_SCROLLBAR: 
							// Only the current int value is restored; int bounds stay as they are.
							params[i].setInt(pvalues[j].getInt());						
							break;
						case FancyParamJPanel.ACCESSIBLE_BUTTON:
							params[i].setObject(pvalues[j].getObject());
							break;
						default:
							break;
					}
				}
		    }
		}
	}
	
	public void recallParameters(Vector paramVec)
	{
		SculptingParameter[] params = (SculptingParameter[])paramVec.toArray(new SculptingParameter[0]);
		recallParameters(params);
	}
	
	/**
	 * @param newVec
	 * store the specified parameters
	 */
	public void storeParameters(Vector newVec)
	{
		storeParameters((SculptingParameter[])newVec.toArray(new SculptingParameter[0]));
	}
	
	public void storeParameters(SculptingParameter[] params)
	{
		// clear the old vector
		paramVector.clear();
		addParameters(params);
	}
	
	/**
	 * Adds the parameters to this preset class
	 */
	public void addParameters(Vector newVec)
	{
		addParameters((SculptingParameter[])newVec.toArray(new SculptingParameter[0]));
	}
	
	public void addParameters(SculptingParameter[] params)
	{
		for(int i = 0; i < params.length; i++)
			paramVector.add((SculptingParameter)params[i].clone());
		pvalues = (SculptingParameter[])paramVector.toArray(new SculptingParameter[0]);
	}
	
	/**
	 * Adds the parameter to this preset class
	 */
	public void addParameter(SculptingParameter param)
	{
		// Unlike addParameters, this stores the parameter itself, not a clone, so later edits to
		// it show in the preset.
		paramVector.add(param);
		pvalues = (SculptingParameter[])paramVector.toArray(new SculptingParameter[0]);
	}
	
	public Vector getSculptingParameterVector()
	{
		// The live vector is returned; changing it does not rebuild pvalues.
		return paramVector;
	}
	
	public void print()
	{
		System.out.println("************SculptingPreset: Params:***********");
		for(int i=0; i < pvalues.length; i++)
		{
			System.out.println("SculptingPreset: "+pvalues[i].getDescription()+" "+pvalues[i].getFloat());
		}
		System.out.println("************SculptingPreset: End Params:***********");
	}
}
