/*
 * Drives SculptingInputsConfigWindow for a LemsPenSculptingTool whose two ports are taken from
 * system properties, each pointing at a pseudo-terminal served by a python3 script. The test first
 * changes the pen sensitivity through the window's floatJScrollBar and the event selection through
 * its JList, both on the Swing event thread. It then clicks the revert button and expects the
 * sensitivity and the tool's input event types to equal the values read before the window opened.
 * Every started process is kept in a list so the @After method can end it and clear the port
 * properties even when the test fails.
 */
package sculpt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import app.RegistrationTest;

import gui.floatJScrollBar;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import zenvano.LemsPenInputDevice;

public class SculptingInputsConfigWindowTest {

	private final List<Process> standIns = new ArrayList<Process>();

	/** Starts a device stand-in of stubs/devices and returns the path of its pseudo-terminal. */
	private String standIn(String script) throws Exception {
		// A fresh temporary folder gives each script its own path for the link it is given.
		File link = new File(Files.createTempDirectory("tty").toFile(), "port");
		Process p = new ProcessBuilder("python3", "stubs/devices/" + script, link.getPath()).start();
		standIns.add(p);
		// Reading one line waits for the script's first output, so the path is not handed to the
		// tool before the script has printed.
		new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		return link.getPath();
	}

	@After
	public void stopStandIns() {
		for (Process p : standIns) p.destroy();
		System.clearProperty("zenvano.port0");
		System.clearProperty("zenvano.port1");
	}

	/** "No, revert the settings" puts back the pen's sensitivity as well as its input events. */
	@Test(timeout = 60000)
	public void revertRestoresTheSensitivityAndTheEvents() throws Exception {
		System.setProperty("zenvano.port0", standIn("ezio.py"));
		System.setProperty("zenvano.port1", standIn("isotrak.py"));
		LemsPenSculptingTool tool = new LemsPenSculptingTool();
		LemsPenInputDevice pen = (LemsPenInputDevice) tool.getInputDevice();
		float sensitivity = pen.getSensitivity();
		// The clone keeps the starting values even if the tool changes the array it returned.
		long[] events = tool.getInputEventTypes().clone();

		new SculptingInputsConfigWindow(tool);
		JFrame window = null;
		// The constructor's object is not kept, so the window is found among the showing frames by
		// its title.
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && "Configure Input".equals(f.getTitle())) window = (JFrame) f;
		final floatJScrollBar bar = RegistrationTest.all(window.getContentPane(), floatJScrollBar.class).get(0);
		final JList list = RegistrationTest.all(window.getContentPane(), JList.class).get(0);
		// Both changes run through invokeAndWait, so the sensitivity check below sees their
		// effect.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			bar.setFloatValue(0.25f);
			list.setSelectedIndex(1);
		} });
		assertNotEquals(sensitivity, pen.getSensitivity(), 1e-6f);
		// Only the button with this exact label is clicked; doClick(0) presses and releases it
		// without a visible hold.
		for (final AbstractButton b : RegistrationTest.all(window.getContentPane(), AbstractButton.class))
			if ("No, revert the settings".equals(b.getText()))
				SwingUtilities.invokeAndWait(new Runnable() { public void run() { b.doClick(0); } });
		assertEquals(sensitivity, pen.getSensitivity(), 1e-6f);
		assertArrayEquals(events, tool.getInputEventTypes());
		window.dispose();
	}
}
