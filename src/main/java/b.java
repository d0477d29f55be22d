import java.util.Arrays;

/**
 * The keys and the pointer. A stand-in: the phone's key and pointer events, which would fill
 * these fields, are not here. For each of 32 keys: b the frame of its press (0 when none), c 1
 * while held, a_5 its release.
 */
final class b {
    static int[] b = new int[32];
    static int[] c = new int[32];
    static int[] a_5 = new int[32];
    /** The frame number. */
    static int a_6;
    /** The pointer, pixels. */
    static int b_5;
    static int c_4;
    static int d_4;
    static int e_3;

    /**
     * Presses and releases are always cleared; held keys stay only when keepHeld is true.
     */
    static void a_3(boolean keepHeld) {
        Arrays.fill(b, 0);
        Arrays.fill(a_5, 0);
        if (!keepHeld) {
            Arrays.fill(c, 0);
        }
    }
}
