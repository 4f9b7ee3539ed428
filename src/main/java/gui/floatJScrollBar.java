package gui;

import javax.swing.JScrollBar;

/** This is a simple extension to JScrollbar which simply allows one to set floating-point values of the
 * scrollbar, please note that these are all linearly interpolated
 *
 */

public class floatJScrollBar extends JScrollBar {
	/**
	 * Holds float min, value and max at indices 0, 1 and 2.
	 */
	float[] floatscrollbar_params;
	
	floatJScrollBar(float[] floatparams, int[] intparams){
		// intparams order is min, value, extent, max, orientation; JScrollBar takes orientation,
		// value, extent, min, max, hence the reshuffle.
		super(intparams[0],intparams[2],intparams[4],intparams[1],intparams[3]);
		floatscrollbar_params = new float[floatparams.length];
		for(int i=0;i<floatparams.length;i++){
			floatscrollbar_params[i]=floatparams[i];
		}
		this.setFloatValue(floatparams[1]);
	}
	
	public float getFloatMaximum(){
		return floatscrollbar_params[2];
		
	}
	
	public float getFloatMinimum(){
		return floatscrollbar_params[0];
	}
	
	public float getFloatValue(){
		int corrected_value = super.getValue();
		int max = super.getMaximum();
		int min = super.getMinimum();
		
		// Maps the int value linearly onto the float range. Example: int range 0..100, floats 0..2,
		// int value 50 gives 1.0.
		float zval = floatscrollbar_params[0] + ((super.getValue()-min)*(floatscrollbar_params[2] - floatscrollbar_params[0])/(max-min));
		return zval;
	}
	
	public void setFloatMaximum(float max){
		this.floatscrollbar_params[2]=max;
		// Listeners are notified, but the int position is not recomputed for the new range.
		fireAdjustmentValueChanged(0,0,-1);
	}
	
	public void setFloatValue(float val){
		floatscrollbar_params[1]=val;
		int max = super.getMaximum();
		int min = super.getMinimum();
		// Inverse of getFloatValue; the cast truncates, so the value may read back slightly low.
		// Also assumes max and min floats differ.
		int ival = (int) (((floatscrollbar_params[1]-floatscrollbar_params[0])*(max-min))/(floatscrollbar_params[2]-floatscrollbar_params[0]));
		super.setValue(min+ival);
	}
	
	public void setFloatMinimum(float min){
	this.floatscrollbar_params[0]=min;
	fireAdjustmentValueChanged(0,0,-1);
	}


}
