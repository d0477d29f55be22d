import java.util.Arrays;

/**
 * A row of value slots in parallel arrays: the interpreter's stack, a call's arguments or a
 * function's constants. Tags: -1 nil, 0 object (table, closure, string), 1 boolean, 2 number,
 * 3 string key, 4 built-in id.
 */
final class g {
    int a;
    byte[] a_2;
    int[] b;
    Object[] a_3;

    g(int size) {
        a = size;
        a_2 = new byte[size];
        b = new int[size];
        a_3 = new Object[size];
    }

    /**
     * Grows every array to size. A smaller size changes nothing.
     */
    void a_2(int size) {
        if (size <= a) {
            return;
        }
        // New slots get tag 0 with a null object, which reads as null but is not tag -1 (nil).
        a_2 = Arrays.copyOf(a_2, size);
        b = Arrays.copyOf(b, size);
        a_3 = Arrays.copyOf(a_3, size);
        a = size;
    }

    void b(int from, int to, int count) {
        // Overlapping ranges copy as if through a temporary copy, as arraycopy guarantees.
        System.arraycopy(a_2, from, a_2, to, count);
        System.arraycopy(b, from, b, to, count);
        System.arraycopy(a_3, from, a_3, to, count);
    }

    void a(int slot, int tag, int value) {
        a_2[slot] = (byte)tag;
        b[slot] = value;
        // Drops any old object; slots with tag -1 or 0 read back this null.
        a_3[slot] = null;
    }

    /**
     * An n becomes a number and null becomes nil. Any other object gets the number 1, so that it
     * tests true.
     */
    void a(int slot, Object v) {
        if (v instanceof n) {
            a(slot, 2, ((n)v).b);
        } else if (v == null) {
            a(slot, -1, 0);
        } else {
            a(slot, 0, 1);
            a_3[slot] = v;
        }
    }

    Object a(int slot) {
        // Tags 1 to 4 read back as an n, so a boolean or a string key becomes a number.
        if (a_2[slot] <= 0) {
            return a_3[slot];
        }
        return new n(b[slot]);
    }
}
