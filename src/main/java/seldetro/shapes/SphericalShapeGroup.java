/*
 * Abstract PrimitiveGroup base that adds no members of its own.
 */
package seldetro.shapes;

public abstract class SphericalShapeGroup extends PrimitiveGroup {
}
