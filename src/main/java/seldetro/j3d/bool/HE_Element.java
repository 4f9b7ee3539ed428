package seldetro.j3d.bool;

/**
 * A generic mesh element class.
 */
public class HE_Element extends KeyedObject
{
}
