package seldetro.shapes;

/**
 * A MethodGroup describes a box primitive.
 * 
 *
 */
public class MethodGroup extends BoxGroup {
	

	public MethodGroup(String name) {
		// The name is set again after the superclass constructor has run.
		super(name);
		setName(name);
	}
	
	public MethodGroup clone() {
		return new MethodGroup(getName());
	}
}
