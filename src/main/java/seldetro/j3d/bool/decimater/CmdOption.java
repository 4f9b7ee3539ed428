package seldetro.j3d.bool.decimater;

/**
 * Holds an optional value; set() makes it valid and enabled together, while the value constructor
 * leaves it disabled.
 */
public class CmdOption<T> {
	T val_ = null;

	/** Is the argument valid, e.g stored a proper value? */
	boolean valid_;

	/** Is the argument enabled? */
	boolean enabled_;

	CmdOption(T _val) {
		val_ = _val;
		valid_ = true;
		enabled_ = false;
	}

	CmdOption() {
		valid_ = false;
		enabled_ = false;
	}

	boolean is_valid() {
		return valid_;
	}

	boolean has_value() {
		return is_valid();
	}

	boolean is_enabled() {
		return enabled_;
	}

	void enable() {
		// set the enable flag for the argument
		enabled_ = true;
	}

	void set(T _val) {
		// change the value of the argument
		val_ = _val;

		// set the valid flag
		valid_ = true;

		// by default arguments are enabled!
		enable();
	}

	T getValue() {
		return val_;
	}

	/**
	 * Throws if no value was ever given.
	 */
	public String toString() {
		return val_.toString();
	}

}
