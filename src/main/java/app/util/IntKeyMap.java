/*
 * Maps int keys to values in two parallel arrays kept sorted by key, so lookups binary-search the
 * first mSize entries. put appends directly when the key is larger than every stored key and
 * otherwise defers to insert, which overwrites an existing key, reuses a DELETED slot at the
 * insertion point, or shifts the tail right by one. Both growth paths size the arrays the same
 * way, and entries holding the DELETED marker read as absent in getOrDefault.
 */
package app.util;

import java.util.Arrays;

public final class IntKeyMap<E> implements Cloneable {
    public static final Object DELETED = new Object();
    public int[] mKeys;
    public int mSize;
    public Object[] mValues;

    public IntKeyMap() {
        // Round the initial capacity up to an ideal allocation size
        int idealSize = 40;
        for (int shift = 4; shift < 32; shift++) {
            int candidate = (1 << shift) - 12;
            if (40 <= candidate) {
                idealSize = candidate;
                break;
            }
        }
        // For 40 the first candidate of the form 2^n-12 that fits is 64-12=52, giving 52/4=13
        // slots.
        int newCapacity = idealSize / 4;
        this.mKeys = new int[newCapacity];
        this.mValues = new Object[newCapacity];
    }

    public final void put(int key, E value) {
        int pos = this.mSize;
        // Empty map or a key above the last stored key can go at the end without searching and
        // still keeps the keys sorted.
        if (pos == 0 || key > this.mKeys[pos - 1]) {
            if (pos >= this.mKeys.length) {
                // Full arrays grow to the smallest 2^n-12 not below (pos+1)*4, divided by 4; at
                // pos 13 that is 56, rounded to 116, giving 29 slots; if no candidate fits, needed
                // stays unrounded.
                int needed = (pos + 1) * 4;
                for (int shift = 4; shift < 32; shift++) {
                    int candidate = (1 << shift) - 12;
                    if (needed <= candidate) {
                        needed = candidate;
                        break;
                    }
                }
                int size = needed / 4;
                int[] nkeys = new int[size];
                Object[] nvalues = new Object[size];
                System.arraycopy(this.mKeys, 0, nkeys, 0, this.mKeys.length);
                System.arraycopy(this.mValues, 0, nvalues, 0, this.mValues.length);
                this.mKeys = nkeys;
                this.mValues = nvalues;
            }
            this.mKeys[pos] = key;
            this.mValues[pos] = value;
            this.mSize = pos + 1;
            return;
        }
        insert(key, value);
    }

    @Override
    public final IntKeyMap<E> clone() {
        try {
            // super.clone copies mSize; the arrays are cloned so the two maps do not share slots,
            // while the stored values themselves are shared.
            IntKeyMap<E> clone = (IntKeyMap) super.clone();
            int[] keys = this.mKeys;
            clone.mKeys = (int[]) keys.clone();
            Object[] values = this.mValues;
            clone.mValues = (Object[]) values.clone();
            return clone;
        } catch (CloneNotSupportedException cnse) {
            // The class implements Cloneable, so Object.clone does not throw here.
            throw new AssertionError(cnse);
        }
    }

    /**
     * Returns the given default when the key is absent or its slot holds DELETED.
     */
    public final Object getOrDefault(int key, Integer integer) {
        int index = Arrays.binarySearch(this.mKeys, 0, this.mSize, key);
        if (index >= 0) {
            Object obj = this.mValues[index];
            if (obj != DELETED) {
                return obj;
            }
        }
        return integer;
    }

    public final void insert(int key, E value) {
        int index = Arrays.binarySearch(this.mKeys, 0, this.mSize, key);
        // An existing key is overwritten in place, keeping its position.
        if (index >= 0) {
            this.mValues[index] = value;
            return;
        }
        // Negative result encodes the insertion point
        index = ~index;
        int size = this.mSize;
        // The insertion point lies between the lower and higher keys, so a DELETED slot there can
        // take the new key without breaking the order or shifting anything.
        if (index < size && this.mValues[index] == DELETED) {
            this.mKeys[index] = key;
            this.mValues[index] = value;
            return;
        }
        if (size >= this.mKeys.length) {
            int needed = (size + 1) * 4;
            for (int shift = 4; shift < 32; shift++) {
                int candidate = (1 << shift) - 12;
                if (needed <= candidate) {
                    needed = candidate;
                    break;
                }
            }
            int newSize = needed / 4;
            int[] nkeys = new int[newSize];
            Object[] nvalues = new Object[newSize];
            System.arraycopy(this.mKeys, 0, nkeys, 0, this.mKeys.length);
            System.arraycopy(this.mValues, 0, nvalues, 0, this.mValues.length);
            this.mKeys = nkeys;
            this.mValues = nvalues;
        }
        // Entries from the insertion point onward move right by one; keys {2,5,9} with 7 inserted
        // give index 2, n=1, so 9 moves to slot 3 and 7 fills slot 2.
        int n = this.mSize - index;
        if (n != 0) {
            int[] keys = this.mKeys;
            System.arraycopy(keys, index, keys, index + 1, n);
            Object[] values = this.mValues;
            System.arraycopy(values, index, values, index + 1, this.mSize - index);
        }
        this.mKeys[index] = key;
        this.mValues[index] = value;
        this.mSize++;
    }

    @Override
    public final String toString() {
        if (this.mSize <= 0) {
            return "{}";
        }
        // Reserves an estimated 28 characters per entry.
        StringBuilder buffer = new StringBuilder(this.mSize * 28);
        buffer.append('{');
        int i = 0;
        while (true) {
            int index = i;
            if (index < this.mSize) {
                if (index > 0) {
                    buffer.append(", ");
                }
                buffer.append(this.mKeys[index]);
                buffer.append('=');
                Object value = this.mValues[index];
                // A value that is this map itself prints as a placeholder so toString does not
                // recurse into itself.
                if (value != this) {
                    buffer.append(value);
                } else {
                    buffer.append("(this Map)");
                }
                i = index + 1;
            } else {
                buffer.append('}');
                return buffer.toString();
            }
        }
    }
}
