/*
 * Stores attributes by name. A lookup searches this map first and then each parent's environment
 * in turn, so a nearer definition shadows an outer one.
 */
package seldetro.lang;

import java.util.HashMap;

public class AttributesEnvironment {
    AttributedObject parent = null;
    
    public HashMap <String, Attribute> properties = 
        new HashMap<String, Attribute>(); // property values

    /**
     * Keeps the given map reference rather than copying its entries, so later setAttribute calls
     * write into the caller's map.
     */
    public void setProperties(HashMap <String, Attribute> newProperties){
        properties = newProperties;
    }
    
    public HashMap <String, Attribute> getProperties() {
        return properties;
    }
    
    public void setAttribute(String name, Attribute value)
    throws PSMRuntimeError
    {
        properties.put(name, value);
    }
    
    public Attribute getAttribute(String name)
    throws PSMRuntimeError
    {
        return resolve( name );
    }
    
    /**
     * Example: if "x" is missing here but defined in the parent's environment, the parent's
     * Attribute is returned. Only the topmost environment, which has no parent, throws
     * PSMRuntimeError.
     */
    Attribute resolve(String name) throws PSMRuntimeError {
        Attribute attribute = properties.get( name );
        if (attribute == null) {
            if (parent != null)
                attribute = parent.getAttributesEnvironment().resolve(name);
            else if (attribute == null)
                throw new PSMRuntimeError(
                        "Undefined attribute '" + name + "'.");
        }
        return attribute;
    }    
    
    public AttributedObject getParent() { return parent; }
    public void setParent(AttributedObject attr) { parent = attr; }


}
