/*
 * A shape symbol that holds a Primitive shape and prints itself as T[name].
 */
package seldetro.lang;

import seldetro.j3d.Primitive;

public class Terminal extends VariableSymbol {

    Primitive shape;

    public Terminal(String name) {
        super(name);
    }

    @Override
    public String toString() {
        return "T[" + getName() + "]";
    }
}
