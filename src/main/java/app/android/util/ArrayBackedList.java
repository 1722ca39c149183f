/*
 * Read-only, fixed-size List view over an array. get, size and contains read the array directly,
 * and AbstractList rejects add, set and remove.
 */
package app.android.util;

import java.util.AbstractList;
import java.util.RandomAccess;

public final class ArrayBackedList<T> extends AbstractList<T> implements RandomAccess {
    private final T[] items;

    public ArrayBackedList(T[] items) {
        // Keeps the array reference itself rather than a copy, so later writes to the array show
        // through the list.
        this.items = items;
    }

    @Override
    public boolean contains(Object object) {
        T[] array = this.items;
        int count = array.length;
        for (int index = 0; index < count; index++) {
            if (array[index].equals(object))
                return true;
        }
        return false;
    }

    @Override
    public T get(int index) {
        return this.items[index];
    }

    @Override
    public int size() {
        return this.items.length;
    }
}
