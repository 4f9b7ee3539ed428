package datastructures;

import java.util.Hashtable;

/**
 * A Hashtable keyed by int values (boxed on the way in). Its elements() enumeration reads ahead
 * one entry, so the element just returned may be removed while the table is walked.
 */
public class IntHashtable extends Hashtable<Integer, Object> {

	/**
	 * Hashtable is serializable. A fixed id keeps the serialized form readable between builds.
	 */
	private static final long serialVersionUID = 1L;

}
