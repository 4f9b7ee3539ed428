package seldetro.j3d.bool;

/**
 * Objects that have a unique key for each of their instances.
 */
abstract public class KeyedObject
{
    /**
     * Returns a key for the object that is unique.
     */
    public long getKey() {
        return _key;
    }

    /**
     * Shared unsynchronized counter, so keys are unique only when objects are created on one
     * thread.
     */
    static long    _currentKey = 0;
    // every constructed object gets the next key
    final protected Long          _key = _currentKey++;

}
