/*
 * Package-private class with no fields and only an empty constructor.
 */
package assemble;

class Assemble {
    public Assemble() {
    }
}
