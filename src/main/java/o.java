import java.util.Hashtable;

/**
 * A script table: fields by string key, and entries by number (fixed point, so entry 1 has the
 * key 4096). A null value removes the key.
 */
final class o {
    o a_4;
    /**
     * Keys are the compiled string keys, not the texts.
     */
    private final Hashtable<Integer, Object> byName = new Hashtable<Integer, Object>();
    private final Hashtable<Integer, Object> byNumber;

    /**
     * Of the compiled code's four size hints, only the last, the list's size, is used: as the
     * initial capacity.
     */
    o(int hint1, int hint2, int hint3, int listSize) {
        // Hashtable accepts 0 but throws on a negative listSize.
        byNumber = new Hashtable<Integer, Object>(listSize);
    }

    Object a_2(int key) {
        return byName.get(key);
    }

    void a(int key, Object v) {
        // Hashtable takes no null value, so a null removes the key instead.
        if (v == null) {
            byName.remove(key);
        } else {
            byName.put(key, v);
        }
    }

    Object b_3(int key) {
        return byNumber.get(key);
    }

    /**
     * The list flag changes nothing: a list entry is an entry by number.
     */
    void a(int key, Object v, boolean list) {
        if (v == null) {
            byNumber.remove(key);
        } else {
            byNumber.put(key, v);
        }
    }

    /**
     * The count of entries 1.0, 2.0, ... present without a gap.
     */
    int a() {
        int length = 0;
        // + binds tighter than <<, so keys 4096, 8192 and so on are tried; an empty list gives 0.
        while (byNumber.containsKey(length + 1 << 12)) {
            length++;
        }
        return length;
    }
}
