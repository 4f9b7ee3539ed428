/*
 * Pairs a shape number with a shape type name. getShapeNum and getShapeType need the two-argument
 * constructor, since the default one leaves both fields null.
 */
package datastructures;

public class SceneShape {
	private Integer ShapeNumber;
	private String ShapeType;

	public SceneShape() {
		ShapeNumber = null;
		ShapeType = null;
	}

	public SceneShape( int newShapeNum, String newShapeType ) {
		ShapeNumber = new Integer(newShapeNum);
		ShapeType = new String(newShapeType );
	}
	
	public int getShapeNum() {
		return ShapeNumber.intValue();
	}
	
	public String getShapeType() {
		return new String(ShapeType);
	}
	
	@Override
	public String toString() {
		return new String("ShapeNum " + ShapeNumber + " ShapeType: " + ShapeType);
	}
}
