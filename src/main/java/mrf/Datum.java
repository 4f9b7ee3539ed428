/*
 * Marker interface with no methods; any object can serve as a datum.
 */
package mrf;

public interface Datum {
}
