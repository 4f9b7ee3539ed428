/*
 * Contract for objects that read and store named Attribute values through an AttributesEnvironment
 * and can be linked to a parent attributed object.
 */
package seldetro.lang;

/**
 * interface for objects that carry attributes
 */
public interface AttributedObject 
{
    Attribute getAttribute(String name)
    throws PSMRuntimeError;
    
    void setAttribute(String name, Attribute attribute)
    throws PSMRuntimeError;
    
    void setAttributesParent(AttributedObject attributedObject);
    
    AttributedObject getAttributesParent();
    
    AttributesEnvironment getAttributesEnvironment();
    
    boolean hasAttributes();
}
