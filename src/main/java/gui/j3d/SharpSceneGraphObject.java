/*
 * Common contract for scene-graph entries: a type code from the constants, a position, a title and
 * a Swing editor.
 */
package gui.j3d;

import javax.swing.JComponent;
import javax.vecmath.Point3d;

public interface SharpSceneGraphObject {
	
	public static final int SHARP_CAMERA = 1;
	public static final int SHARP_OBJECT = 2;
	public static final int SHARP_LIGHT = 3;
	
	public Point3d getPosition();
	public int getType();
	public String getTitle();
	public JComponent getInterface();
	
}
