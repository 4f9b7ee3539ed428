/*
 * Keeps a set of on/off flags in one BitSet, with one bit for each constant of the private enum
 * and a getter and setter pair for each flag. A new instance has every flag false, since a BitSet
 * starts empty.
 */
package seldetro.j3d.bool;

import java.util.BitSet;

public class StatusInfo {
   
    /**
     * Each flag's bit index is its ordinal, so reordering or inserting constants moves flags to
     * other bits; statusBits has package access, so code that reads it directly sees that change.
     */
    private enum StatusBits{
        DELETED,
        LOCKED,
        SELECTED,
        HIDDEN,
        FEATURE,
        TAGGED,
        TAGGED2,
        FIXEDNONMANIFOLD,
        UNUSED
    };
    
    /**
     * BitSet grows as bits are set, and get returns false for any bit never set.
     */
    BitSet statusBits = new BitSet();
    
    public boolean deleted() { return statusBits.get(StatusBits.DELETED.ordinal()); }
	public void set_deleted(boolean _b) { statusBits.set(StatusBits.DELETED.ordinal(), _b); }
	public boolean locked() { return statusBits.get(StatusBits.LOCKED.ordinal()); }
	public void set_locked(boolean _b) { statusBits.set(StatusBits.LOCKED.ordinal(), _b); }
	public boolean selected() { return statusBits.get(StatusBits.SELECTED.ordinal()); }
	public void set_selected(boolean _b) { statusBits.set(StatusBits.SELECTED.ordinal(), _b); }
	public boolean hidden() { return statusBits.get(StatusBits.HIDDEN.ordinal()); }
	public void set_hidden(boolean _b) { statusBits.set(StatusBits.HIDDEN.ordinal(), _b); }
	public boolean feature() { return statusBits.get(StatusBits.FEATURE.ordinal()); }
	public void set_feature(boolean _b) { statusBits.set(StatusBits.FEATURE.ordinal(), _b); }
	public boolean tagged() { return statusBits.get(StatusBits.TAGGED.ordinal()); }
	public void set_tagged(boolean _b) { statusBits.set(StatusBits.TAGGED.ordinal(), _b); }
	public boolean tagged2() { return statusBits.get(StatusBits.TAGGED2.ordinal()); }
	public void set_tagged2(boolean _b) { statusBits.set(StatusBits.TAGGED2.ordinal(), _b); }
	public boolean fixed_nonmanifold() { return statusBits.get(StatusBits.FIXEDNONMANIFOLD.ordinal()); }
	public void set_fixed_nonmanifold(boolean _b) { statusBits.set(StatusBits.FIXEDNONMANIFOLD.ordinal(), _b); }
    
}
