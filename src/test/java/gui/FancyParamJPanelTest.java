/*
 * Checks that a float scrollbar added to a FancyParamJPanel over a range from -25 to 25, given -5,
 * reads back -5 once the panel is shown.
 */
package gui;

import static org.junit.Assert.assertEquals;

import datastructures.Parameter;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import org.junit.Test;

public class FancyParamJPanelTest {

	@Test
	public void aFloatSliderWhoseRangeStartsBelowZeroShowsItsValue() {
		FancyParamJPanel panel = new FancyParamJPanel();
		panel.addFloatNumericScrollbar(new float[] { -25.0f, -5.0f, 25.0f, 0.0f }, new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {}
		}, new Parameter("Move X", 8));
		panel.display();
		// Takes the first floatJScrollBar found anywhere inside the panel's component.
		floatJScrollBar slider = DialogAnswersTest.find(panel.getJComponent(), floatJScrollBar.class).get(0);
		assertEquals(-5.0f, slider.getFloatValue(), 0.1f);
	}
}
