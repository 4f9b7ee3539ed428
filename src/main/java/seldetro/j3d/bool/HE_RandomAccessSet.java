package seldetro.j3d.bool;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A set of keyed objects held in a list for access by position and in a map for access by key.
 * Removal moves the last object into the freed slot, so positions are not kept stable.
 */
public class HE_RandomAccessSet<T extends KeyedObject> extends AbstractCollection<T> {
    private final ArrayList<T> objects = new ArrayList<T>();
    /**
     * Maps each key to the position of its object in objects. Every object has exactly one entry,
     * and keys are unique.
     */
    private final HashMap<Long, Integer> indices = new HashMap<Long, Integer>();

    @Override
    public boolean add(T item) {
        // Duplicates are found by key, not by equals, so a second object with a taken key is
        // refused.
        if (indices.containsKey(item.getKey()))
            return false;
        indices.put(item.getKey(), objects.size());
        objects.add(item);
        return true;
    }

    @Override
    public boolean remove(Object item) {
        if (!(item instanceof KeyedObject))
            return false;
        Integer index = indices.remove(((KeyedObject) item).getKey());
        if (index == null)
            return false;
        // Removal in constant time: the last object fills the freed slot. For example, removing
        // position 1 of 5 moves the object at 4 to 1.
        T last = objects.remove(objects.size() - 1);
        // When the removed object was the last one, nothing moves and no index is updated.
        if (index < objects.size()) {
            objects.set(index, last);
            indices.put(last.getKey(), index);
        }
        return true;
    }

    @Override
    public boolean contains(Object item) {
        // Membership is by key: a different object with a key in the set counts as contained.
        return (item instanceof KeyedObject) && indices.containsKey(((KeyedObject) item).getKey());
    }

    @Override
    public int size() {
        return objects.size();
    }

    public T get(int index) {
        return objects.get(index);
    }

    public T getByKey(long key) {
        Integer index = indices.get(key);
        return (index == null) ? null : objects.get(index);
    }

    /**
     * The live list; changing it directly leaves the key map out of step.
     */
    public List<T> getObjects() {
        return objects;
    }

    /**
     * Removing through the iterator puts the last object at the current position, so the walk
     * visits it next.
     */
    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            int next = 0;
            boolean canRemove = false;

            public boolean hasNext() {
                return next < objects.size();
            }

            public T next() {
                if (next >= objects.size())
                    throw new NoSuchElementException();
                canRemove = true;
                return objects.get(next++);
            }

            public void remove() {
                if (!canRemove)
                    throw new IllegalStateException();
                canRemove = false;
                // Steps back to the slot just returned. The object moved there from the end is
                // what next() returns on the following call.
                HE_RandomAccessSet.this.remove(objects.get(--next));
            }
        };
    }
}
