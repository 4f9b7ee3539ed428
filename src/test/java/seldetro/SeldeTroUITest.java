package seldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.RenderFrame;
import app.Renderer;

import datastructures.Parameter;

import gui.FancyParamJPanel;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The buttons of the Procedural Modeling panel, pressed as a user presses them. */
public class SeldeTroUITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static RenderFrame rf;
	static Renderer renderer;

	@BeforeClass
	public static void openWindow() throws Exception {
		rf = new RenderFrame();
		Field canvas = RenderFrame.class.getDeclaredField("canvas");
		canvas.setAccessible(true);
		renderer = (Renderer) canvas.get(rf);
	}

	/** Finds the file chooser inside a window, or null. */
	static JFileChooser chooser(java.awt.Container c) {
		for (java.awt.Component k : c.getComponents()) {
			if (k instanceof JFileChooser) return (JFileChooser) k;
			if (k instanceof java.awt.Container) {
				JFileChooser f = chooser((java.awt.Container) k);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Presses the labelled button of the panel, answering a file chooser it opens with the file. */
	static void press(HashMap<String, ActionListener> buttons, String label, final File answer) {
		Thread approver = new Thread() { public void run() {
			for (int i = 0; i < 200 && answer != null; i++) {
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
				for (Window w : Window.getWindows()) {
					final JFileChooser fc = w instanceof JDialog && w.isVisible() ? chooser((JDialog) w) : null;
					if (fc != null) {
						SwingUtilities.invokeLater(new Runnable() { public void run() {
							fc.setSelectedFile(answer);
							fc.approveSelection();
						}});
						return;
					}
				}
			}
		}};
		approver.start();
		buttons.get(label).actionPerformed(null);
	}

	/** Export vrml (.wrl) file after Load PM Script of Demo.psm writes a VRML file of the model. */
	@Test
	public void exportVrmlWritesAVrmlFile() throws Exception {
		final HashMap<String, ActionListener> buttons = new HashMap<String, ActionListener>();
		SeldeTroUI ui = new SeldeTroUI(rf, renderer);
		ui.addGUIElements(new FancyParamJPanel() {
			public void addButton(Object label, ActionListener callback, Parameter title) {
				buttons.put((String) label, callback);
			}
		});
		press(buttons, "Load PM Script", new File("examples/psm/Demo.psm").getAbsoluteFile());
		File wrl = new File("Demo.wrl");
		try {
			press(buttons, "Export vrml (.wrl) file", null);
			assertTrue(wrl.exists());
			String text = new String(Files.readAllBytes(wrl.toPath()));
			assertTrue(text.startsWith("#VRML V2.0 utf8"));
			assertTrue(text.contains("IndexedFaceSet"));
		} finally {
			wrl.delete();
			new File("Demo.obj").delete();
		}
	}

	/** Load Facade Recognition Data then Load Floor Recognition Data keeps every matrix of both files. */
	@Test
	public void secondRecognitionDataFileKeepsItsFirstMatrix() throws Exception {
		File facade = tmp.newFile("facade.m");
		Files.write(facade.toPath(), "elements\n1 2\n3 4\nrepresents\n5 6\n".getBytes());
		File floor = tmp.newFile("floor.m");
		Files.write(floor.toPath(), "floorRecog\n1 0\n0 1\n".getBytes());
		SeldeTroUI ui = new SeldeTroUI(rf, renderer);
		ui.openMDataFile(facade);
		ui.openMDataFile(floor);
		assertEquals(Arrays.asList("elements", "represents", "floorRecog"), ui.identifiers);
		assertEquals(3, ui.datas.size());
	}
}
