package seldetro.j3d;

import java.util.Enumeration;

import javax.media.j3d.Shape3D;

/**
 * Shape is constructed just once, and represents a unique construct in the scene graph (not shared). Unlike other primitive shapes,
 * Shape3Ds representing this shape are simply nodes in the scene graph, and don't have parent switch nodes or primitive flags.
 */
public class UniqueShape extends Primitive {

    /**
     * Returns this node's first Shape3D child
     *
     * @param partid ignored.
     * @return the first Shape3D child
     */
    @Override
    public Shape3D getShape(int partid) {
        // Assumes child 0 exists and is a Shape3D; partid never changes the result.
        return (Shape3D) getChild(0);
    }

    /**
     * For this node, all child shapes
     *
     * @return an array containing every Shape3D child of this node.
     */
    @Override
    public Shape3D[] getShapes() {
        Enumeration shapeEnum = getAllChildren();
        // The array is sized from numChildren, and every child is cast to Shape3D, so a non-shape
        // child throws ClassCastException.
        Shape3D[] shapeArray = new Shape3D[this.numChildren()];
        
        int i = 0;
        while(shapeEnum.hasMoreElements()) { shapeArray[i++] = (Shape3D) shapeEnum.nextElement();  }
        
        return shapeArray;
    }

}
