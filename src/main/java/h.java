/**
 * A compiled script function. One instruction a pc in parallel arrays: opcode a, operands a_2
 * (A), b (B), c (C) and the wide operand a_3. The string table maps key b_3[k] to the text a_6[k].
 */
final class h {
    byte[] a;
    short[] a_2;
    short[] b;
    short[] c;
    int[] a_3;
    g a_4;
    h[] a_5;
    int[] b_3;
    String[] a_6;
    /**
     * The upvalue count; each closure gets an array this long.
     */
    int b_4;
    /**
     * The registers the function uses: the size of its call window.
     */
    int c_2;
    int numParams;
}
