package mrf;

/* A minimal 2D MRF class. */
public class MarkovRandomField2D extends DefaultMarkovRandomField {

    /**
     * The empty override means the inherited walk over sites and data never runs.
     */
    public void minimize() {
    }
}
