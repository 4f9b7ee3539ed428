package gui;

import static org.junit.Assert.assertEquals;

import javax.swing.JScrollBar;

import org.junit.Test;

public class floatJScrollBarTest {

	/** A float slider over an int range that starts above zero shows the value it was given. */
	@Test
	public void anIntRangeStartingAboveZeroKeepsTheFloatValue() {
		floatJScrollBar bar = new floatJScrollBar(new float[] { 0.0f, 0.5f, 1.0f, 0.0f },
				new int[] { JScrollBar.HORIZONTAL, 100, 150, 200, 0 });
		assertEquals(0.5f, bar.getFloatValue(), 0.01f);
	}
}
