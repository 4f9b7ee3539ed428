/*
 * Names a shape-valued variable whose identity is its name: two symbols are equal when their names
 * match, and the hash agrees with that. A symbol counts as terminal when its lowercased name is
 * one of the four terminal aliases.
 */
package seldetro.lang;

import java.util.ArrayList;
import java.util.Arrays;

/*
 * Base class for all shape based values.
 * 
 * VariableSymbol
 * \:: NonTerminal
 * \:: Terminal
 * 
 */

public class VariableSymbol extends Variable {
    
    static final String[] terminalAliases = { "j3d.terminal","terminal",
                                              "j3d.loadmodel", "loadmodel" };
    
    static final ArrayList<String> terminalAliasList = new ArrayList<String>();
    
    static {
        terminalAliasList.addAll(Arrays.asList(terminalAliases));
    }
    
    public VariableSymbol(String name) {
        super(name);
    }  
    
    /**
     * Lowercasing lets names such as "Terminal" or "LOADMODEL" match the aliases.
     */
    public boolean isTerminal() {return terminalAliasList.contains(name.toLowerCase());}
    
    @Override
    public boolean equals(Object B) {
        if (B instanceof VariableSymbol)
            return(name.equals(((VariableSymbol)B).getName()));
        else
            return(false);
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 17 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return  "S["+getName()+"]";
    }
}
