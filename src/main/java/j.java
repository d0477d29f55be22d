import java.util.Hashtable;
import java.util.Random;

/**
 * An entity of the game (position, box and frame), and the game's state that the scripts share.
 * The saves, c and b, are a stand-in: they keep the save data in memory, where the phone keeps
 * its record store.
 */
final class j {
    /** Places of the entities; place 0 holds the default entity. */
    static j[] a_18 = new j[16];
    /** The view's origin, pixels. */
    static int B;
    static int C;
    static Random a_20 = new Random();
    static int d_8;
    /** Message texts. */
    static String e_7, d_9, c_7, h_4, f_6, g_4, b_13, c_4;
    /** A message is shown; it has choices. */
    static boolean j_2, o_2;
    /** The map changed. */
    static boolean s_4;
    /** The scripts are paused. */
    static boolean e;
    static int j_3, aa, ab;
    /** The save data. */
    static byte[] d_10 = new byte[256];
    static int framesPerSecond;
    private static final Hashtable<String, byte[]> savedRecords = new Hashtable<String, byte[]>();

    /** The position, pixels. */
    short g_5, h_5;
    /** The position, script units. */
    int ad, ae;
    int ac;
    byte d_11;
    int f_7;
    int c_9;
    short m_3;
    boolean t_4;
    /** The frame cycle of built-in 714. */
    int e_8;
    /** The box: left, right, top, bottom, pixels. */
    int i, j_4, k, l_3;
    int frame;

    static {
        // Filled at class load, so place 0 always holds the default entity; a(o, int, j) searches
        // from place 1.
        a_18[0] = new j();
    }

    /**
     * A new entity in the first empty place from 1 on, where from stands. The table gets the place
     * under key 308 and is returned; null when no place is empty.
     */
    static Object a(o table, int ac, j from) {
        // At most 15 entities besides the default one, in places 1 to 15.
        for (int place = 1; place < a_18.length; place++) {
            if (a_18[place] == null) {
                j entity = new j();
                entity.ac = ac;
                entity.g_5 = from.g_5;
                entity.h_5 = from.h_5;
                entity.ad = from.ad;
                entity.ae = from.ae;
                a_18[place] = entity;
                // The place goes in raw, not shifted by 12: place 2 is n(2), not 2.0.
                table.a(308, new n(place));
                return table;
            }
        }
        return null;
    }

    static void a(short x, short y) {
        B = x;
        C = y;
    }

    static void d(int fps) {
        framesPerSecond = fps;
    }

    /**
     * Saves a copy of the save data under name.
     */
    static boolean c(String name) {
        // A clone, so later writes to d_10 leave the kept copy alone; an earlier save under the
        // same name is replaced.
        savedRecords.put(name, d_10.clone());
        return true;
    }

    /**
     * Copies the save data kept under name back; false when nothing is kept under it.
     */
    static boolean b(String name) {
        byte[] saved = savedRecords.get(name);
        if (saved == null) {
            return false;
        }
        System.arraycopy(saved, 0, d_10, 0, saved.length);
        return true;
    }

    /**
     * Moves to x, y with the box, and keeps the flags.
     */
    void b(short x, short y, int flags) {
        // The box moves by the same amounts: going from (32, 48) to (16, 16) moves it by (-16,
        // -32).
        int dx = x - g_5;
        int dy = y - h_5;
        i += dx;
        j_4 += dx;
        k += dy;
        l_3 += dy;
        g_5 = x;
        h_5 = y;
        f_7 = flags;
    }

    void a(int frame) {
        this.frame = frame;
    }

    void a(int x, int y, int frame) {
        g_5 = (short)x;
        h_5 = (short)y;
        this.frame = frame;
    }

    void i() {
        // Drawn relative to the view: an entity at (32, 48) with origin (16, 32) draws at (16,
        // 16).
        d.a(false, 0, g_5 - B, h_5 - C, frame, 0);
    }

    void a(int kind, int p, int q, int r, int s) {
        d.a(false, kind, p, q, r, s);
    }

    int a_10(int tx, int ty) {
        // Row-major: tile 2, 3 with 16 tiles across is cell 50.
        return ty * d.m + tx;
    }

    /**
     * The cell under the entity.
     */
    int a_9() {
        // Pixels become tiles by integer division, which rounds negatives toward zero; (32, 48)
        // lies on cell 50.
        return a_10(g_5 / d.w, h_5 / d.x);
    }
}
