package seldetro.shapes;

/**
 * Abstract base class for objects which exhibit rotational symmetry
 * @see Primitive
 * @see SphericalShapeGroup
 * @see CylindricalShapeGroup
 * @see SpheroidGroup
 * @see EllipsoidGroup
 * @see SpheroidSectorGroup
 * @see EllipsoidSectorGroup
 */
public abstract class RotaryShapeGroup extends PrimitiveGroup
{
}
