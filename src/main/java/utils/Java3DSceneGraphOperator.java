package utils;

import java.util.Enumeration;

import javax.media.j3d.Group;
import javax.media.j3d.Leaf;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;

import shapes.ColorCube;
import shapes.ColorPlane;

/**
 * An abstract operator class for traversing the Java 3D
 * scene graph.
 */
public abstract class Java3DSceneGraphOperator {

    /** node type flag for Group nodes */
    public static final int OP_GROUP = 1;
    /** node type flag for Leaf nodes */
    public static final int OP_LEAF = 1 << 1;
    /** node type flag for Shape3D nodes */
    public static final int OP_SHAPE3D = 1 << 2;

    /**
     * constructor
     */
    public Java3DSceneGraphOperator() {
    }

    /**
     * executes the operation on each subtree
     * @param nodeArr the Node array
     * @param opflags operator flag
     */
    public void executeOnSubtrees(Node[] nodeArr, int opflags) {
        // for each node
        for (int nodeIdx = 0; nodeIdx < nodeArr.length; nodeIdx++) {
            // execute the operator on the subtree
            executeOnSubtree(nodeArr[nodeIdx], opflags);
        }
    }

    /**
     * executes the operation on a subtree
     * @param root the scene graph root node
     * @param opflags operator flag
     */
    public void executeOnSubtree(Node root, int opflags) {

        // if the node is a group
        if (root instanceof Group) {

            // Only Group roots are walked; a leaf passed as root is ignored.
            Group group = (Group) root;

            // if the children can't be read, return
            if (!group.getCapability(Group.ALLOW_CHILDREN_READ)) {
                // Without children-read rights, getAllChildren would throw, so the subtree is
                // skipped.
                return;
            }

            // enumerate the SceneGraph
            Enumeration children = group.getAllChildren();

            while (children.hasMoreElements()) {
                // get the next node
                Node childNode = (Node) children.nextElement();

                if (childNode instanceof Group) {
                    Group childGroup = (Group) childNode;
                    // if this flag is set
                    if ((opflags & OP_GROUP) == OP_GROUP) {
                        // execute the operation on the node
                        execute(childGroup);
                    }

                    // if its children can be read, enumerate recursively
                    if (childGroup.getCapability(Group.ALLOW_CHILDREN_READ)) {
                        // Always true here; recursion is guarded by the capability check above it.
                        if ((childGroup instanceof Group)) {
                            // Recursion visits the child group's own children; the child itself
                            // was handled just before.
                            executeOnSubtree(childGroup, opflags);
                        }
                    }

                } else if (childNode instanceof Leaf) {

                    // if this flag is set
                    if ((opflags & OP_LEAF) == OP_LEAF) {
                        // execute the operation on the node
                        execute(childNode);
                    } else if (childNode instanceof Shape3D || childNode instanceof ColorPlane || childNode instanceof ColorCube) {
                        // if this flag is set
                        if ((opflags & OP_SHAPE3D) == OP_SHAPE3D) {
                            // execute the operation on the node
                            execute(childNode);
                        }
                    }
                }
            }
        }
    }

    /**
     * method to apply an operator to a Java 3D scene graph node
     * @param node
     */
    public abstract Object execute(Node node);
}
