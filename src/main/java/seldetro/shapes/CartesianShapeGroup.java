package seldetro.shapes;

/** Base class intervening in the 3D hierarchy of procedural shapes.
 * 
 */
public abstract class CartesianShapeGroup extends PrimitiveGroup
{
	// No extra functionality.
}
