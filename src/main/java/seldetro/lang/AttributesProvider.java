/*
 * Keeps attribute maps keyed by path and converts them to and from plain name-to-double maps. This
 * works either for one path or flattened over all paths with "path:name" keys. Numeric views
 * evaluate each single-value attribute against one shared RuntimeTarget. Writing back replaces an
 * existing attribute's expression with a ConstantExpression holding the new number.
 */
package seldetro.lang;

import java.util.HashMap;
import java.util.Set;

public class AttributesProvider {
    
    public HashMap<String, HashMap<String, Attribute> > mAttributes = new HashMap<String, HashMap<String, Attribute> >();
    RuntimeTarget pgm = new RuntimeTarget();
                
    public boolean hasValue(String path) {
        return mAttributes.containsKey(path);
    }
    
    public void putValue(String path, HashMap<String,Attribute> attr) {
        mAttributes.put(path,attr);
    }

    public HashMap<String,Attribute> getValue(String path) {
        return mAttributes.get(path);
    }
    
    public String [] getKeyArray() { return mAttributes.keySet().toArray(new String[0]); }
    
    /**
     * The path must already be present. Array attributes, whose constExp is null, are skipped. An
     * attribute whose evaluation fails has its stack trace printed and is left out, so the result
     * may have fewer keys than the stored map.
     */
    public HashMap<String, Double> getSimpleHashmap(String path){
        HashMap<String,Attribute> map1 = mAttributes.get(path);
        HashMap<String,Double> map = new HashMap<String,Double>(map1.size());
        Set <String> keys = map1.keySet();
        for ( String key : keys ) {
            Attribute attr = map1.get(key);
            if (attr.constExp == null) {
                continue;
            }
            double value;
            try {
                value = attr.constExp.doubleValue(pgm);
                map.put(key, value);
            } catch (PSMRuntimeError ex) {
                ex.printStackTrace(System.err);
            }
        }

        return map;
    }
    
    /**
     * For updating an existing HashMap
     * @param path
     * @param values 
     */
    public void setSimpleHashmap(String path, HashMap<String, Double> values) {
        HashMap<String,Attribute> map1 = mAttributes.get(path);
        
        Set <String> keys = values.keySet();
        for ( String key : keys ) {
            ConstantExpression exp = new ConstantExpression(values.get(key));
            map1.get(key).constExp = exp;
        }
        
    }
    
    /**
     * Example: attribute "gain" under path "a/b.psm" evaluating to 2.0 becomes the entry
     * "a/b.psm:gain" → 2.0. Array attributes and failed evaluations are left out, as in
     * getSimpleHashmap.
     */
    public HashMap<String, Double> getFlattenedParams() {
        HashMap<String, Double> map = new HashMap<String, Double>();
        Set <String> paths = mAttributes.keySet();
        for ( String path : paths ) {
            HashMap<String, Attribute> attrFile = mAttributes.get(path);
            Set <String> names = attrFile.keySet();
            for ( String name : names ) {
                Attribute attr = attrFile.get(name);
                if (attr.constExp == null) {
                    continue;
                }
                double value;
                try {
                    value = attr.constExp.doubleValue(pgm);
                    map.put(path+":"+name, value);
                } catch (PSMRuntimeError ex) {
                    ex.printStackTrace(System.err);
                }
            }
        }
        
        return map;
    }
    
    /**
     * Each key is split at ':' and only the first two pieces are used as path and name, matching
     * the keys getFlattenedParams builds. Both must already exist in mAttributes.
     */
    public void setFlattenedParams(HashMap<String, Double> params) {
        Set <String> keys = params.keySet();
        for ( String key : keys ) {
            String [] parts = key.split(":");
            String path = parts[0];
            String name = parts[1];
            ConstantExpression exp = new ConstantExpression(params.get(key));
            mAttributes.get(path).get(name).constExp = exp;
        }
    }
    
    /**
     * Unlike the other setters, an unknown file or attribute name is ignored here without effect.
     */
    public void setAttributeValue(String file, String attrName, double value) {
        ConstantExpression exp = new ConstantExpression(value);
        if(mAttributes != null && mAttributes.containsKey(file)) {
            HashMap<String, Attribute> atts = mAttributes.get(file);
            Attribute att = atts.get(attrName);
            if(att != null)
                att.constExp = exp;
        }
    }
    
}
