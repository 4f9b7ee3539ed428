package gui.j3d;

import javax.media.j3d.Node;
import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.vecmath.Point3d;

/**
 * Abstract class defining mandatory methods for 3d objects, but containing the 
 * j3dnode in order to interface with swing classes.
 */

public abstract class SceneGraphTreeNode extends DefaultMutableTreeNode implements SharpSceneGraphObject {

	/**
	 * Holds the Java 3D node that this Swing tree entry stands for.
	 */
	Node j3DNode;
	public String name;

	public SceneGraphTreeNode() {
	}

	/**
	 * Subclasses supply position, type and editing component for their own 3D object.
	 */
	public abstract Point3d getPosition();
	public abstract int getType();
	public abstract JComponent getInterface();

	public void setNode (Node node) {
		j3DNode = node;
	}

	public Node getNode () {
		return j3DNode;
	}

} // class node
