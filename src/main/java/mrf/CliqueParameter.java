/*
 * Empty parameter class, marked cloneable and serializable, with no fields or behavior.
 */
package mrf;

import java.io.Serializable;

public class CliqueParameter implements Cloneable, Serializable {

    /* Constructor */
    public CliqueParameter () { }
}
