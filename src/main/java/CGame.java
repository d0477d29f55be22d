/**
 * The game. A stand-in: the game's rooms and loop are not here; it keeps what the scripts set.
 */
final class CGame {
    /** Sound on. */
    static boolean a_4;
    /** The game runs. */
    static boolean b_2 = true;
    static m a_5;
    /** The name of the next room. */
    static String a_6;

    static void a() {
        a_5 = new m();
    }

    /**
     * Enters the room named by text slot room, with the default entity on tile x, y. The room is
     * in, so the pause that built-in 1206 set ends.
     */
    static void a(int room, int x, int y) {
        a_6 = d.a_3(room);
        j entity = j.a_18[0];
        // Pixels are tiles times the tile size: x 3 with 16-pixel tiles gives 48.
        entity.g_5 = (short)(x * d.w);
        entity.h_5 = (short)(y * d.x);
        // Script units keep 12 fractional bits, so tile 3 becomes 12288, which is 3.0.
        entity.ad = x << 12;
        entity.ae = y << 12;
        j.e = false;
    }
}
