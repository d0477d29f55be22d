import java.util.Vector;

/**
 * A call frame. Register r is stack slot b + r; a_3 is the pc, c the slot the results go to and d
 * the argument count.
 */
final class c {
    VirtualMachine a;
    i a_2;
    int a_3;
    boolean a_4;
    int b;
    boolean b_3;
    int c;
    int d;

    c(VirtualMachine vm) {
        a = vm;
    }

    /**
     * Starts the function. With more arguments than fixed parameters the base moves up past them
     * and the fixed ones are copied there, so that the varargs stay below the base. Registers past
     * the arguments become nil, and top goes to the end of the register window: above every
     * register in use, which the end of a loop (a(int)) clears from its own register up to top.
     */
    void a_3() {
        h proto = a_2.a;
        a_3 = 0;
        // Leaves room for the case where the base moves up by d: b 0, d 3 and c_2 2 need 6 slots.
        a.stack.a_2(b + d + proto.c_2 + 1);
        int first = d;
        if (d > proto.numParams) {
            // With d 3 and one fixed parameter, slot b is copied to b + 3, and the two varargs
            // become R(-2) and R(-1).
            a.stack.b(b, b + d, proto.numParams);
            b += d;
            first = proto.numParams;
        }
        a(first, proto.c_2 - 1);
        b();
    }

    void a(int from, int to) {
        for (int r = from; r <= to; r++) {
            a.stack.a(b + r, -1, 0);
        }
    }

    void a(int from, int to, int count) {
        a.stack.b(b + from, b + to, count);
    }

    void b(int n) {
        a.top = b + n;
    }

    void b() {
        b(a_2.a.c_2);
    }

    /**
     * Clears the registers from r on: below a top short of r the missing ones become nil and top
     * goes to r; else those from r up to top become nil.
     */
    void a(int r) {
        if (a.top < b + r) {
            a(a.top - b, r - 1);
            b(r);
        } else {
            a(r, a.top - b - 1);
        }
    }

    /**
     * Puts n of the varargs into R(r).., nil where they run out. An n of -1 takes all of them and
     * sets top just past them.
     */
    void b(int r, int n) {
        // The arguments beyond the fixed parameters; 0 when there are none.
        int count = Math.max(d - a_2.a.numParams, 0);
        if (n == -1) {
            n = count;
            // Grows the stack before top can point past it.
            a.stack.a_2(b + r + n + 1);
            b(r + n);
        }
        // The varargs lie just below the base, from R(-count) on.
        a(-count, r, Math.min(n, count));
        // This range is empty when n is at most count.
        a(r + count, r + n - 1);
    }

    void c(int r) {
        a.closeUpvalues(b + r);
    }

    /**
     * The open upvalue of R(r), or a new one put in its place in the list, which stays sorted by
     * slot.
     */
    e a_2(int r) {
        int slot = b + r;
        Vector list = a.openUpvalues;
        int idx = list.size();
        // Scans down from the highest slot; the first lower slot ends the search.
        while (--idx >= 0) {
            e uv = (e)list.elementAt(idx);
            if (uv.a_2 == slot) {
                return uv;
            }
            if (uv.a_2 < slot) {
                break;
            }
        }
        e uv = new e(a.stack, slot);
        // Inserting just after the last lower slot keeps the list sorted.
        list.insertElementAt(uv, idx + 1);
        return uv;
    }
}
