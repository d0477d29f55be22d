/*
 * Runs tiny scripts that call one built-in each and checks the game's static state, the results
 * left on the stack, or the text printed during the run. Script.call turns each argument into a
 * constant, loads them into registers, calls the built-in and returns the VirtualMachine, so the
 * results start at stack slot 0. The entities, map, text slots, keys, save data and sound all live
 * in static fields shared by every test, so a test first sets any field it depends on.
 * Script.printed keeps only the last run's output, so each printed() check comes right after its
 * own call.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The built-in functions, each group called from a script, read from the game's state or from
 * what the stand-ins print.
 */
public class BuiltInsTest {
    /**
     * Fixed point with 12 fractional bits: 2 * ONE is the script number 2.0, and ONE / 4 is 0.25.
     */
    private static final int ONE = Script.ONE;

    /**
     * The raw fixed-point int of the first result; where a built-in answers yes or no, the tests
     * expect ONE or 0.
     */
    private static int first(int id, Object... args) {
        return Script.call(id, args).stack.b[0];
    }

    /**
     * Trimming drops the newline that println adds, and a run that printed nothing gives "".
     */
    private static String printed() {
        return Script.printed.trim();
    }

    @Test
    public void entities() {
        // Place 0 holds the default entity, which j's static block creates.
        j player = j.a_18[0];
        // 2.0 and 3.0 in tiles of 16 pixels give the expected 32 and 48.
        Script.call(205, 2 * ONE, 3 * ONE);
        assertEquals(32, player.g_5);
        assertEquals(48, player.h_5);
        o table = (o)Script.call(101).stack.a(0);
        assertNotNull(f.b);
        // 102 returns the table it was given; j.a stores the new entity's place under key 308,
        // which the next line reads.
        assertSame(table, Script.call(102, table, 5 * ONE).stack.a(0));
        j entity = j.a_18[((n)table.a_2(308)).b];
        assertEquals(5 << 16, entity.ac);
        assertEquals(48, entity.h_5);

        // With a table first, 201 sets that entity's d_11; with no table, the default entity's.
        Script.call(201, table, 7 * ONE);
        Script.call(201, 9 * ONE);
        assertEquals(7, entity.d_11);
        assertEquals(9, player.d_11);
        Script.call(204, table, 2 * ONE);
        assertEquals(2 << 16, entity.ac);
        assertEquals(100, j.d_8);
        // 206 moves the entity and its box to (1.0, 1.0); 210 moves both by (2.0, 1.0)
        entity.j_4 = 16;
        entity.l_3 = 16;
        Script.call(206, table, ONE, ONE, 3 * ONE);
        assertEquals(3, entity.f_7);
        assertEquals(ONE, entity.ad);
        // The entity was at x 32, copied from the default entity, and 1.0 is 16 pixels, so dx = 16
        // - 32 = -16 and the left edge moves from 0 to -16.
        assertEquals(-16, entity.i);
        Script.call(210, table, 2 * ONE, ONE);
        assertEquals(48, entity.g_5);
        assertEquals(32, entity.h_5);
        // 2.0 and 1.0 are 32 and 16 pixels: x 16 + 32 = 48, y 16 + 16 = 32, left -16 + 32 = 16,
        // right 0 + 32 = 32, top -32 + 16 = -16, bottom -16 + 16 = 0.
        assertArrayEquals(new int[] {16, 32, -16, 0}, new int[] {entity.i, entity.j_4, entity.k, entity.l_3});
        VirtualMachine vm = Script.call(207, table);
        // 207 gives the position in tiles: 48 / 16 = 3.0 and 32 / 16 = 2.0.
        assertEquals(3 * ONE, vm.stack.b[0]);
        assertEquals(2 * ONE, vm.stack.b[1]);
        assertEquals(3 * ONE, Script.call(207).stack.b[1]);

        entity.c_9 = 1;
        assertEquals(ONE, first(218, table));
        // The default entity's c_9 is not set here, so it answers 0.
        assertEquals(0, first(218));
        // 221(table): its m_3 differs from the default's, so it is marked; 221(): the same, the run ends
        entity.m_3 = 1;
        // In Script.fn's rows: R0 = 221; R1 = table; R0(R1); R0 = 221; R0(); R0 = 7.0; return R0.
        vm = Script.run(Script.fn(2, new Object[] {table, 7 * ONE},
                0, 0, 0, 0, 221, 7, 1, 0, 0, 0, 1, 0, 2, 1, 0,
                0, 0, 0, 0, 221, 1, 0, 1, 1, 0,
                7, 0, 0, 0, 1, 28, 0, 2, 0, 0));
        assertTrue(entity.t_4);
        assertEquals(2, vm.status);
        // R0 never gets 7.0, so the run stopped at the second call, with the same status 2 that
        // 1206 leaves.
        assertNotEquals(7 * ONE, vm.stack.b[0]);
    }

    @Test
    public void mapCellsAndMaths() {
        // the default entity stands on cell 3 * 16 + 2
        Script.call(205, 2 * ONE, 3 * ONE);
        Script.call(510, 5 * ONE);
        Script.call(510, ONE, 2 * ONE, 6 * ONE);
        // With one argument 510 colours the cell under the default entity; with three it colours
        // tile (1, 2), cell 2 * 16 + 1 = 33.
        assertEquals(5, d.b_4[50]);
        assertEquals(6, d.b_4[33]);
        assertEquals(5 * ONE, first(511));
        assertEquals(6 * ONE, first(511, ONE, 2 * ONE));
        // A y of 16.0 is past the last of the 16 rows, and the answer is -1.0.
        assertEquals(-ONE, first(511, 0, 16 * ONE));
        j.s_4 = false;
        Script.call(515, ONE, 2 * ONE, 9 * ONE);
        assertEquals(9, d.a_5[33]);
        assertTrue(j.s_4);
        d.k_3 = false;
        d.a_6 = new short[d.v];
        Script.call(515, 300 * ONE);
        // k_3 is shared, so it is put back at once; with it false the tiles take the short form,
        // which holds 300.
        d.k_3 = true;
        assertEquals(300, d.a_6[50]);

        // -6144 is -1.5, and the expected result is the whole number below it.
        assertEquals(-2 * ONE, first(410, -6144));
        int random = first(421, 6 * ONE);
        // A whole number from 0.0 to 5.0: a multiple of ONE below 6 * ONE.
        assertTrue(random >= 0 && random < 6 * ONE && random % ONE == 0);
        assertEquals(ONE, first(428, 3 * ONE, 5 * ONE));
        assertEquals(3 * ONE, first(430, -3 * ONE));
    }

    @Test
    public void textSlotsAndMessages() {
        j.j_2 = false;
        // Message part 0 sets j_2, the message shown.
        Script.call(501, "day", 0);
        assertTrue(j.j_2);
        Script.call(501, "name", ONE);
        Script.call(501, "yes", 2 * ONE);
        assertEquals("day", j.d_9);
        assertEquals("name", j.c_7);
        assertTrue(j.o_2);
        j.c_4 = "chosen";
        // The text "*" in part 2 turns the choices off and clears the chosen answer.
        Script.call(501, "*", 2 * ONE);
        assertFalse(j.o_2);
        assertNull(j.c_4);
        Script.call(502, "one", ONE);
        Script.call(502, "two", 2 * ONE);
        Script.call(503, "three");
        assertEquals("one", j.f_6);
        assertEquals("two", j.g_4);
        assertEquals("three", j.e_7);

        // slots count from 2: 810 writes 42 into slot 0, 806 a bar into slot 1, 807 copies 0 into 2
        Script.call(810, 2 * ONE, 42 * ONE);
        Script.call(806, 3 * ONE);
        Script.call(807, 4 * ONE, 2 * ONE);
        // Slot 0 holds "42", so its length is 2.0.
        assertEquals(2 * ONE, first(802, 2 * ONE));
        assertEquals("|", d.a_3(1));
        assertEquals("42", d.a_3(2));
        // 819 copies from character 1 of slot 3 what fits in 1.0 (16 pixels, 2 characters) into 4
        d.a(3, "abcdef");
        // Arguments: start 1, from slot 5 - 2 = 3, to slot 6 - 2 = 4, width 1.0 = 16 pixels = 2
        // characters; end = min(6, 1 + 2) = 3, so 3.0 is returned and "bc" written.
        assertEquals(3 * ONE, first(819, ONE, 5 * ONE, 6 * ONE, ONE));
        assertEquals("bc", d.a_3(4));
        // 807 into a slot of 2 characters copies 2 and leaves the next slot as it is
        int end = d.a_12[5];
        // Moving slot 5's start leaves slot 4 only two bytes; the finally block puts it back so
        // later tests see 32-byte slots.
        d.a_12[5] = d.a_12[4] + 2;
        try {
            d.a(5, "xy");
            Script.call(807, 6 * ONE, 5 * ONE);
            // d.a writes min(6, 2) = 2 bytes and no 0 byte, since there is no room, and slot 4's
            // length count stops at slot 5's start.
            assertEquals("ab", d.a_3(4));
            assertEquals("xy", d.a_3(5));
        } finally {
            d.a_12[5] = end;
        }
        Script.call(824, "hello");
        assertEquals("hello", j.b_13);
        assertEquals("text hello", printed());
    }

    @Test
    public void drawingAndView() {
        j player = j.a_18[0];
        Script.call(205, 2 * ONE, 3 * ONE);
        Script.call(601);
        assertEquals(32, j.B);
        assertEquals(48, j.C);
        Script.call(601, ONE, 2 * ONE);
        // With arguments the view goes to tile (1, 2), that is 16 and 32 pixels.
        assertEquals(16, j.B);
        assertEquals(32, j.C);
        VirtualMachine vm = Script.call(606);
        assertEquals(16 * ONE, vm.stack.b[0]);
        assertEquals(16 * ONE, vm.stack.b[1]);
        Script.call(622, 3 * ONE);
        assertEquals(3, j.j_3);
        Script.call(623, ONE, ONE, 2 * ONE, 3 * ONE);
        assertEquals("draw 13 16 16 2 3", printed());
        Script.call(701, ONE, 2 * ONE, 3 * ONE);
        assertEquals("1 2 3", d.a_7 + " " + d.b_5 + " " + d.c_3);
        // 703: a size below one pixel draws 1, a zero size nothing
        Script.call(703, 100, 100, 2 * ONE, 3 * ONE, ONE);
        assertEquals("draw 7 1 1 2 3", printed());
        Script.call(703, 0, ONE, 2 * ONE, 3 * ONE, 0);
        assertEquals("", printed());
        Script.call(711);
        assertEquals("", printed());
        // 712 draws the default entity with a frame, or at a place, which it leaves after
        Script.call(712, 5 * ONE);
        // Drawn relative to the view: 32 - 16 = 16 and 48 - 32 = 16.
        assertEquals("draw 0 16 16 5 0", printed());
        Script.call(712, 40 * ONE, 50 * ONE, 6 * ONE);
        // 40 - 16 = 24 and 50 - 32 = 18.
        assertEquals("draw 0 24 18 6 0", printed());
        assertEquals(32, player.g_5);
        assertEquals(48, player.h_5);
        // 714 with five arguments draws that kind; with two it cycles the frame through the count
        Script.call(714, 9 * ONE, ONE, 2 * ONE, 3 * ONE, 4 * ONE);
        assertEquals("draw 9 1 2 3 4", printed());
        // e_8 starts at 0 so the cycle begins from the first frame.
        player.e_8 = 0;
        int[] frames = new int[3];
        for (int k = 0; k < 3; k++) {
            Script.call(714, 2 * ONE, 10 * ONE);
            frames[k] = player.frame;
        }
        assertArrayEquals(new int[] {10, 11, 10}, frames);
        Script.call(719, 3 * ONE, 5 * ONE, 6 * ONE);
        assertEquals("draw 3 5 6 1 -32768", printed());
        Script.call(720, 3 * ONE, 2 * ONE, 5 * ONE, 6 * ONE);
        assertEquals("draw 4 5 6 1 2", printed());
        Script.call(725, 4 * ONE);
        assertEquals(4, d.a_13);
        Script.call(728, ONE, 4 * ONE);
        assertEquals(4, d.a_9[1].frame);
        // Four lines, one for each sprite in d.a_9.
        assertEquals(4, printed().split("\n").length);
        Script.call(728, 9 * ONE, 5 * ONE);
        // Sprite 9 is past the four sprites, and nothing is printed.
        assertEquals("", printed());
        j.d_8 = 0;
        Script.call(731, 3 * ONE);
        assertEquals(3, j.d_8);
        // 733 draws the box of the default entity, or a line, skipped when both ends lie left
        player.i = 20;
        player.j_4 = 40;
        player.k = 40;
        player.l_3 = 60;
        Script.call(733);
        // The box less the view origin: 20 - 16 = 4, 40 - 32 = 8, 40 - 16 = 24, 60 - 32 = 28.
        assertEquals("draw 14 4 8 24 28", printed());
        Script.call(733, 2 * ONE, 3 * ONE, 4 * ONE, 5 * ONE);
        // Tiles 2.0..4.0 and 3.0..5.0 are 32..64 and 48..80 pixels; less the view, 16, 16, 48, 48.
        assertEquals("draw 14 16 16 48 48", printed());
        Script.call(733, 0, 3 * ONE, 0, 5 * ONE);
        assertEquals("", printed());
    }

    @Test
    public void saveData() {
        // Nothing has been saved yet, so loading answers 0.
        assertEquals(0, first(904));
        Script.call(913, -300 * ONE, 3 * ONE);
        assertEquals(-300 * ONE, first(901, 3 * ONE));
        assertEquals(ONE, first(903));
        j.d_10[6] = 0;
        j.d_10[7] = 0;
        // After 903 has saved and two bytes are zeroed, 904 answers 1.0 and 901 again reads
        // -300.0, so the load puts back what 903 kept.
        assertEquals(ONE, first(904));
        assertEquals(-300 * ONE, first(901, 3 * ONE));
        Script.call(907, 5 * ONE, 6 * ONE);
        assertEquals(3, j.aa);
        assertEquals(6, j.ab);
    }

    @Test
    public void keysAndPointer() {
        // key 5 was pressed in frame 3; it is frame 4
        b.b[5] = 3;
        b.a_6 = 4;
        assertEquals(0, first(1001, -5 * ONE));
        assertEquals(ONE, first(1001, 5 * ONE));
        assertEquals(0, first(1001, 5 * ONE));
        b.a_5[6] = 1;
        assertEquals(0, first(1006, -6 * ONE));
        assertEquals(ONE, first(1006, 6 * ONE));
        assertEquals(ONE, first(1006, -6 * ONE));
        b.c[4] = 1;
        assertEquals(ONE, first(1002, 4 * ONE));
        assertEquals(0, first(1002, -4 * ONE));
        b.b[2] = 1;
        b.a_5[2] = 1;
        Script.call(1003);
        // Presses, releases and held keys are all 0 afterwards, as b.a_3(false) would leave them.
        assertEquals(0, b.b[2] + b.a_5[2] + b.c[4]);

        j.B = 16;
        j.C = 0;
        d.d_3 = 32;
        d.e_2 = 16;
        VirtualMachine vm = Script.call(1301);
        assertEquals(3 * ONE, vm.stack.b[0]);
        // Pointer plus view origin, in tiles: (32 + 16) / 16 = 3.0 and (16 + 0) / 16 = 1.0.
        assertEquals(ONE, vm.stack.b[1]);
        b.b_5 = 0;
        b.c_4 = 32;
        vm = Script.call(1305);
        assertEquals(ONE, vm.stack.b[0]);
        assertEquals(2 * ONE, vm.stack.b[1]);
    }

    @Test
    public void sound() {
        CGame.a_4 = false;
        CGame.a_5 = null;
        Script.call(1111, 3 * ONE);
        // With sound off, 1111 creates no player.
        assertNull(CGame.a_5);
        Script.call(1104, ONE);
        assertTrue(CGame.a_4);
        Script.call(1111, 3 * ONE);
        m player = CGame.a_5;
        Script.call(1111, 4 * ONE);
        // With sound on, the first 1111 creates the player and the next reuses it.
        assertSame(player, CGame.a_5);
        assertEquals("play 4", printed());
        Script.call(1101, -ONE);
        assertEquals("stop", printed());
        Script.call(1101, 0);
        assertEquals("play 4", printed());
        Script.call(1103, 0);
        assertEquals(1, m.loops);
        Script.call(1103, 5 * ONE);
        // A count of 0 gives m.loops 1, and 5.0 gives -1.
        assertEquals(-1, m.loops);
        Script.call(1104, 0);
        assertFalse(CGame.a_4);
        Script.call(1101, 0);
        // With sound off, 1101 plays nothing.
        assertEquals("", printed());
    }

    /**
     * The timeout ends the test if a run never stops.
     */
    @Test(timeout = 5000)
    public void gameFlow() {
        CGame.b_2 = true;
        VirtualMachine vm = Script.call(1201);
        assertFalse(CGame.b_2);
        assertEquals(1, vm.status);
        // 1206 pauses the scripts and enters the room named in slot 0; once it is in, they go on
        d.a(0, "cave");
        vm = Script.call(1206, 2 * ONE, 3 * ONE, 4 * ONE);
        assertEquals(2, vm.status);
        assertEquals("cave", CGame.a_6);
        // Slot argument 2.0 means slot 0; tile (3, 4) is 48 and 64 pixels, and ae is 4 << 12 = 4 *
        // ONE.
        assertEquals(48, j.a_18[0].g_5);
        assertEquals(64, j.a_18[0].h_5);
        assertEquals(4 * ONE, j.a_18[0].ae);
        d.a(1, "hall");
        Script.call(1207, 3 * ONE);
        assertEquals("hall", CGame.a_6);
    }

    @Test
    public void unknownBuiltInIsReportedAndTheScriptGoesOn() {
        // R0 = 999; R0(); R0 = 7.0; return R0. The error goes to System.err, which Script.run
        // sends into printed, and the 7.0 result shows the run went on after it.
        VirtualMachine vm = Script.run(Script.fn(1, new Object[] {7 * ONE},
                0, 0, 0, 0, 999, 1, 0, 1, 1, 0, 7, 0, 0, 0, 0, 28, 0, 2, 0, 0));
        assertEquals("Undefined function call999", printed());
        assertEquals(7 * ONE, vm.stack.b[0]);
    }
}
