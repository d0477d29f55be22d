/**
 * An upvalue. While open it reads and writes slot a_2 of the stack a; once closed (a is null) it
 * keeps the value in a_3.
 */
final class e {
    g a;
    int a_2;
    /**
     * Used only once the upvalue is closed; while open, the stack slot holds the value.
     */
    Object a_3;

    e(g stack, int slot) {
        a = stack;
        a_2 = slot;
    }

    Object a() {
        if (a != null) {
            return a.a(a_2);
        }
        return a_3;
    }

    void a(Object v) {
        if (a != null) {
            a.a(a_2, v);
        } else {
            a_3 = v;
        }
    }
}
