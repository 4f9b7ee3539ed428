package mrf;

public interface Site {
    /**
     * Values are untyped; the j3d potentials cast both variables and mean to Point3f.
     */
    public Object getVariables();
    
    /* Accessors */
    public void setMean (Object val);
    public Object getMean ();
    
    /* The values of this particular site. */
    public void setVariables (Object variables);
    public void addVariables (Object variables);
    
    /* Set the gradient of the field at this site. */
    public void setGradient (Object gradient);
    
    /* Key to use as an identifier in a table for this Site for
       instance. */
    public Object getKey();
    
    public String toString();
}
