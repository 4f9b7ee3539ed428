package seldetro.j3d.bool;

/**
 * A generic edge class.
 */
public class HE_Edge extends HE_Element
{

    /**
     * The half-edge of the pair
     */
    HE_Halfedge hedge;

    /**
     * @return
     */
    public HE_Halfedge getHalfedge()
    {
        return hedge;
    }

    /**
     * @param he
     */
    public HE_Edge(final HE_Halfedge he)
    {
        super();
        hedge = he;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Prints as "{start, end}" using the positions of the stored halfedge's two vertices.
        return "{" + hedge.getStartVertex().getPosition() + ", " + hedge.getEndVertex().getPosition() + '}';
    }

}
