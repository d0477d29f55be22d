import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The map, the text slots and the screen. The screen is a stand-in: the phone's display is not
 * here, so drawing prints what would be drawn.
 */
final class d {
    /** Tile width and height, pixels. */
    static int w = 16;
    static int x = 16;
    /** Tiles across and down, and cells. */
    static int m = 16;
    static int n = 16;
    /**
     * Computed once at class load, so later changes to m or n alter neither v nor the arrays sized
     * by it.
     */
    static int v = m * n;
    /** Cell colours. */
    static byte[] b_4 = new byte[v];
    /** Tiles, in byte form while k_3 holds, else in short form. */
    static boolean k_3 = true;
    static byte[] a_5 = new byte[v];
    static short[] a_6;
    /** The colour. */
    static short a_7, b_5, c_3;
    static byte a_13;
    /** The pointer on the screen. */
    static int d_3, e_2;
    /** The screen's sprites. */
    static j[] a_9 = {new j(), new j(), new j(), new j()};
    /** Text: 16 slots of 32 bytes; slot s from a_12[s] to a_12[s + 1], ending at a 0 byte. */
    static byte[] c_6 = new byte[16 * 32];
    static int[] a_12 = new int[17];
    /** Each slot's text length, -1 while not counted. */
    static int[] d_6 = new int[16];

    static {
        for (int slot = 0; slot <= 16; slot++) {
            // Slot s starts at s * 32; a_12[16], which is 512, ends the last slot.
            a_12[slot] = slot * 32;
        }
        Arrays.fill(d_6, -1);
    }

    static int a(int slot) {
        // The length is counted once; writing the slot resets it to -1.
        if (d_6[slot] == -1) {
            int end = a_12[slot];
            // A slot full to its end has no 0 byte, so the count stops at the slot's end.
            while (end < a_12[slot + 1] && c_6[end] != 0) {
                end++;
            }
            d_6[slot] = end - a_12[slot];
        }
        return d_6[slot];
    }

    /**
     * Writes as much of s as fits into the slot, and a 0 after it where there is room.
     */
    static void a(int slot, String s) {
        // One byte a character, so byte counts and character counts agree.
        byte[] text = s.getBytes(StandardCharsets.ISO_8859_1);
        int start = a_12[slot];
        // Bytes past the slot's end are dropped: "abc" fills 3 bytes and a 0 goes into the fourth.
        int length = Math.min(text.length, a_12[slot + 1] - start);
        System.arraycopy(text, 0, c_6, start, length);
        if (start + length < a_12[slot + 1]) {
            c_6[start + length] = 0;
        }
        d_6[slot] = -1;
    }

    static String a_3(int slot) {
        return new String(c_6, a_12[slot], a(slot), StandardCharsets.ISO_8859_1);
    }

    /**
     * Copies from slot from, beginning at character start, as many characters as fit in width
     * pixels (8 a character) into slot to; gives the position after them.
     */
    static int a(int start, int from, int to, short width) {
        String text = a_3(from);
        // 16 pixels are 2 characters: from character 1 of "abcdef" this copies "bc" and gives 3.
        int end = Math.min(text.length(), start + width / 8);
        a(to, text.substring(start, end));
        return end;
    }

    static void a(boolean fill, int kind, int p, int q, int r, int s) {
        System.out.println("draw " + kind + " " + p + " " + q + " " + r + " " + s + (fill ? " fill" : ""));
    }

    static void a_4(String s) {
        System.out.println("text " + s);
    }

    /**
     * Each sprite of the screen draws itself.
     */
    static void e() {
        for (j sprite : a_9) {
            sprite.i();
        }
    }
}
