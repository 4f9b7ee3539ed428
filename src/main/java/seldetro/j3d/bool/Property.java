package seldetro.j3d.bool;

/**
 * Property is a (T,M) pair of types. T: the property type
 * M: the mesh or property data type
 * */
public class Property {
    /**
     * The property unique identifier
     * */
    String id_;
    /**
     * The property type
     * */
    Class t_;
    /**
     * The mesh or property data type
     * */
    Class m_;
	
    private Property(String _id) {
        this.id_ = _id;
    }
    
    public Property(String _id, Class _t, Class _m) {
        this(_id);
        t_ = _t;
        m_ = _m;
    }
    
    /**
     * @return true if no mesh or property data type is assigned, false otherwise
    */
    public boolean is_valid() {
        // Returns true only when m_ is null, that is before init or after clear.
        return m_ == null; 
    }
    
    /**
     * Initialize the mesh or property data. 
     * @param _m the mesh or data type
     */
    public void init(Class _m) {
        m_ = _m;
    }
    
    /**
     * @return the property type
    */
    public Class getType() {
        return t_;
    }
    
     /**
      * @return the property data type
      */
    public Class getProperty() {
        return m_;
    }
    
    public void clear() {
        m_ = null; 
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Hash uses only id_, consistent with equals, which also requires an equal id_.
        hash = 29 * hash + id_.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        final Property other = (Property) obj;
        // Types are compared by simple name, so classes with the same simple name in different
        // packages count as equal; a null t_ or m_ throws NullPointerException.
        if(id_.equals(other.id_)
                &&
                t_.getSimpleName().equals(other.t_.getSimpleName())
                &&
                m_.getSimpleName().equals(other.m_.getSimpleName())
                ) {
            return true;
        }
        return false;
    }
    
    @Override
    public String toString() {
        // Throws NullPointerException when m_ is null, for example after clear.
        return "Property(ID=" + id_ + ") <" + t_.getSimpleName() + "," + m_.getSimpleName() + ">";
    }
}
