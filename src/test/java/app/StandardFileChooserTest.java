/*
 * Checks the default file filter of RenderFrame's standard file chooser. It accepts 3D model files
 * by extension in any letter case, and folders too. It rejects other extensions, a bare name with
 * no dot and a name with a trailing extra extension. The chooser obtained with argument 1 accepts
 * point files instead.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StandardFileChooserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileOpenFiltersByExtensionInAnyCase() throws Exception {
		JFileChooser chooser = RenderFrame.getStandardFileChooser();
		FileFilter formats = chooser.getFileFilter();
		assertEquals("Supported 3D File Formats", formats.getDescription());
		assertTrue(formats.accept(tmp.newFile("bunny.PLY")));
		assertTrue(formats.accept(tmp.newFile("pot.Obj")));
		assertTrue(formats.accept(tmp.newFolder("scans")));
		assertFalse(formats.accept(tmp.newFile("notes.txt")));
		// The name "obj" has no dot, so the filter must not take the whole name as the extension.
		assertFalse(formats.accept(tmp.newFile("obj")));
		assertFalse(formats.accept(tmp.newFile("bunny.ply.bak")));

		FileFilter points = RenderFrame.getStandardFileChooser(1).getFileFilter();
		assertTrue(points.accept(tmp.newFile("cloud.pt")));
		// bunny.PLY was already created above, so a plain File for it is used here; the point-file
		// filter must refuse it.
		assertFalse(points.accept(new File(tmp.getRoot(), "bunny.PLY")));
	}
}
