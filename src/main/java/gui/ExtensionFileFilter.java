package gui;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories and the files whose extension, in any case, is
 * one of those added.
 */
public class ExtensionFileFilter extends FileFilter {

	protected Vector<String> extensions = new Vector<String>();
	protected String description;

	public ExtensionFileFilter() {
	}

	public void addExtension(String extension) {
		// Stored lowercased so that accept can match the extension in any case.
		extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 turns down names that start with their only dot, such as ".png", and files with
		// no dot. The extension is lowercased to match the stored ones.
		return dot > 0 && extensions.contains(name.substring(dot + 1).toLowerCase());
	}
}
