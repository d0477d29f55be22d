/**
 * A boxed script number, fixed point with 12 fractional bits.
 */
final class n {
    /**
     * 4096 is 1.0, 6144 is 1.5 and -8192 is -2.0.
     */
    int b;

    n(int b) {
        this.b = b;
    }
}
