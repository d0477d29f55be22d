/**
 * A closure: a compiled function, its globals and its upvalues.
 */
final class i {
    h a;
    o a_2;
    e[] a_3;

    i(h proto, o env) {
        a = proto;
        a_2 = env;
        // One empty place for each upvalue counted in b_4.
        a_3 = new e[proto.b_4];
    }
}
