/*
 * Builds small bytecode functions with Script.fn from a register count, a constant array and a
 * flat list of five-int instructions, runs them with Script.run, and checks vm.status, the int
 * slots in vm.stack.b and objects read through vm.stack.a. Status 2 marks a finished run and 1 a
 * paused one, and resume returns false once a run has ended. Nested functions are placed in a_5,
 * where instruction 34 picks them by index. numParams on a function sets how many leading
 * arguments fill its first registers, and each test builds its own functions and machine.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The script language: scripts built by hand, run through VirtualMachine.call and resume.
 */
public class VirtualMachineTest {
    /**
     * Jump operands are written relative to J and counted from the next instruction, so J + 1
     * skips one instruction and J - 2 goes back to the one before the jump.
     */
    private static final int J = Script.J;
    /**
     * Numbers are fixed point with ONE as 1.0, and the 14336 expected below for 7.0 / 2.0 is 3.5 ×
     * 4096, the scale the comments in these tests use.
     */
    private static final int ONE = Script.ONE;
    private static final Object[] NONE = {};

    @Test
    public void runsToItsEndWithResultsFromSlotZero() {
        // function (a, b) return a + b, a * b end
        h p = Script.fn(4, NONE,
                11, 2, 0, 1, 0,
                13, 3, 0, 1, 0,
                28, 2, 3, 0, 0);
        // With two parameters, the two extra arguments to Script.run fill R0 and R1. Instruction
        // 28, 2, 3 returns two registers from R2, the count being one less than 3, and the results
        // land from slot 0, so 2.0 + 3.0 and 2.0 × 3.0 show up as 5.0 and 6.0.
        p.numParams = 2;
        VirtualMachine vm = Script.run(p, 2 * ONE, 3 * ONE);
        assertEquals(2, vm.status);
        assertEquals(5 * ONE, vm.stack.b[0]);
        assertEquals(6 * ONE, vm.stack.b[1]);
        assertFalse(vm.resume());
    }

    @Test
    public void yieldPausesAndResumeGoesOnUntilTheRunEnds() {
        // 103(); R2 = 1.0; 504(30.0); return 7.0 (never reached)
        h p = Script.fn(3, new Object[] {ONE, 30 * ONE, 7 * ONE},
                0, 0, 0, 0, 103,
                1, 0, 1, 1, 0,
                7, 2, 0, 0, 0,
                0, 0, 0, 0, 504,
                7, 1, 0, 0, 1,
                1, 0, 2, 1, 0,
                7, 0, 0, 0, 2,
                28, 0, 2, 0, 0);
        VirtualMachine vm = Script.run(p);
        // Built-in 103 pauses the run with status 1 before any later load, so slot 3 is still 0.
        assertEquals(1, vm.status);
        assertEquals(0, vm.stack.b[3]);
        assertTrue(vm.resume());
        assertEquals(ONE, vm.stack.b[3]);
        // Resuming runs on to the call of 504 with 30.0, which sets j.framesPerSecond to 30 and
        // ends the run with status 2 before the final return, so slot 1 never gets 7.0.
        assertEquals(30, j.framesPerSecond);
        assertEquals(2, vm.status);
        assertNotEquals(7 * ONE, vm.stack.b[1]);
        assertFalse(vm.resume());
    }

    @Test
    public void arithmeticComparisonsAndLogic() {
        Object[] k = {7 * ONE, 3 * ONE, -7 * ONE, 2 * ONE, "abc", "abd", ONE + 30, ONE, ONE + 40};
        // Operands of 256 and up name constants, k[i] as 256 + i. So 11, 0, 256, 257 sets R0 to
        // 7.0 + 3.0 = 10.0, and 15, 4, 258, 257 gives -7.0 mod 3.0 = 2.0, a floored result.
        h p = Script.fn(20, k,
                11, 0, 256, 257, 0,
                12, 1, 256, 257, 0,
                13, 2, 256, 257, 0,
                14, 3, 256, 259, 0,
                15, 4, 258, 257, 0,
                16, 5, 256, 257, 0,
                17, 6, 0, 0, 0,
                18, 7, 0, 0, 0,
                // R8 = 1.0 + 30/4096 == 1.0 and R9 = 1.0 + 40/4096 == 1.0: within 0.01 is equal
                8, 8, 1, 0, 0, 22, 0, 262, 263, 0, 8, 8, 0, 0, 0,
                8, 9, 1, 0, 0, 22, 0, 264, 263, 0, 8, 9, 0, 0, 0,
                8, 10, 1, 0, 0, 23, 0, 258, 257, 0, 8, 10, 0, 0, 0,
                8, 11, 1, 0, 0, 24, 0, 257, 257, 0, 8, 11, 0, 0, 0,
                // R12 = "abc"; R13 = R12 == "abc"; R14 = R12 < "abd"; R15 = "abc" <= R12
                7, 12, 0, 0, 4,
                8, 13, 1, 0, 0, 22, 0, 12, 260, 0, 8, 13, 0, 0, 0,
                8, 14, 1, 0, 0, 23, 0, 12, 261, 0, 8, 14, 0, 0, 0,
                8, 15, 1, 0, 0, 24, 0, 260, 12, 0, 8, 15, 0, 0, 0,
                // R16 = R7 or 3.0; R17 = R0 or 3.0
                26, 16, 7, 1, 0, 21, 0, 0, 0, J + 1, 7, 16, 0, 0, 1,
                26, 17, 0, 1, 0, 21, 0, 0, 0, J + 1, 7, 17, 0, 0, 1,
                // R18 = false; if R7 then R18 = true end; if R0 then R19 = true end
                8, 18, 0, 0, 0,
                25, 7, 0, 0, 0, 21, 0, 0, 0, J + 1, 8, 18, 1, 0, 0,
                25, 0, 0, 0, 0, 21, 0, 0, 0, J + 1, 8, 19, 1, 0, 0,
                28, 0, 21, 0, 0);
        VirtualMachine vm = Script.run(p);
        // R16 falls through to 3.0 because R7 is 0, while R17 keeps R0's 10.0. R19 is set to true
        // only because R0 is nonzero, and R18 stays 0. Slot 12's int is 1 while a(12) yields the
        // string.
        int[] expected = {10 * ONE, 4 * ONE, 21 * ONE, 14336, 2 * ONE, 7 * ONE, -10 * ONE, 0,
                ONE, 0, ONE, ONE, 1, ONE, ONE, ONE, 3 * ONE, 10 * ONE, 0, ONE};
        assertArrayEquals(expected, java.util.Arrays.copyOf(vm.stack.b, 20));
        assertEquals("abc", vm.stack.a(12));
    }

    @Test
    public void tablesAndGlobals() {
        h method = Script.fn(2, new Object[] {"x"},
                4, 1, 0, 256, 0,
                28, 1, 2, 0, 0);
        method.numParams = 1;
        Object[] k = {"x", 5 * ONE, 2 * ONE, 7 * ONE, "f", 10 * ONE, 20 * ONE, "g"};
        // R0 becomes {x = 5.0, [2.0] = 7.0}, so R1 and R4 read back 5.0 and 7.0. The call through
        // f passes R0 as self, giving 5.0 in R2. Instruction 32 stores two list items in R5, so
        // its length in R8 is 2.0 and R5[2.0] is 20.0.
        h p = Script.fn(12, k,
                37, 0, 0, 0, 0,
                5, 0, 256, 257, 0,
                5, 0, 258, 259, 0,
                4, 1, 0, 256, 0,
                // R0.f = function (self) return self.x end; R2 = R0:f()
                34, 2, 0, 0, 0,
                5, 0, 260, 2, 0,
                10, 2, 0, 260, 0,
                1, 2, 2, 2, 0,
                4, 4, 0, 258, 0,
                // R5 = {10.0, 20.0}; R8 = #R5; R9 = R5[R10 = 2.0]
                37, 5, 0, 0, 0,
                7, 6, 0, 0, 5,
                7, 7, 0, 0, 6,
                32, 5, 2, 1, 0,
                19, 8, 5, 0, 0,
                7, 10, 0, 0, 2,
                4, 9, 5, 10, 0,
                // g = R1; R11 = g
                3, 1, 0, 0, 7,
                2, 11, 0, 0, 7,
                28, 0, 13, 0, 0);
        // Index 0 here is what instruction 34, 2, 0, 0, 0 picks for R0.f.
        p.a_5 = new h[] {method};
        VirtualMachine vm = Script.run(p);
        assertEquals(5 * ONE, vm.stack.b[1]);
        assertEquals(5 * ONE, vm.stack.b[2]);
        assertEquals(7 * ONE, vm.stack.b[4]);
        assertEquals(2 * ONE, vm.stack.b[8]);
        assertEquals(20 * ONE, vm.stack.b[9]);
        assertEquals(5 * ONE, vm.stack.b[11]);
    }

    @Test
    public void callsAndClosures() {
        // pair(a, b) returns b, a
        h pair = Script.fn(4, NONE,
                6, 2, 1, 0, 0,
                6, 3, 0, 0, 0,
                28, 2, 3, 0, 0);
        pair.numParams = 2;
        // inc() adds 1.0 to its upvalue
        h inc = Script.fn(1, new Object[] {ONE},
                35, 0, 0, 0, 0,
                11, 0, 0, 256, 0,
                36, 0, 0, 0, 0,
                28, 0, 1, 0, 0);
        inc.b_4 = 1;
        // pair(1.0, 2.0) swaps into R0 = 2.0 and R1 = 1.0, and pair(1.0) leaves b nil, so R2 is
        // nil and R3 is 1.0. inc adds to R4 through its upvalue, so R6 copies 1.0. After 33 closes
        // R4, setting R4 to 10.0 no longer reaches the closure, whose own value goes to 2.0 as the
        // last assert reads through a_3[0].
        h p = Script.fn(8, new Object[] {ONE, 2 * ONE, 0, 10 * ONE},
                // R0, R1 = pair(1.0, 2.0); R2, R3 = pair(1.0)
                34, 0, 0, 0, 0, 7, 1, 0, 0, 0, 7, 2, 0, 0, 1,
                1, 0, 3, 3, 0,
                34, 2, 0, 0, 0, 7, 3, 0, 0, 0,
                1, 2, 2, 3, 0,
                // R4 = 0; R5 = closure of inc over R4; R5(); R6 = R4; close R4; R4 = 10.0; R5()
                7, 4, 0, 0, 2,
                34, 5, 0, 0, 1, 6, 0, 4, 0, 0,
                6, 7, 5, 0, 0, 1, 7, 1, 1, 0,
                6, 6, 4, 0, 0,
                33, 4, 0, 0, 0,
                7, 4, 0, 0, 3,
                6, 7, 5, 0, 0, 1, 7, 1, 1, 0,
                28, 0, 9, 0, 0);
        p.a_5 = new h[] {pair, inc};
        VirtualMachine vm = Script.run(p);
        assertEquals(2 * ONE, vm.stack.b[0]);
        assertEquals(ONE, vm.stack.b[1]);
        assertNull(vm.stack.a(2));
        assertEquals(ONE, vm.stack.b[3]);
        assertEquals(ONE, vm.stack.b[6]);
        assertEquals(10 * ONE, vm.stack.b[4]);
        assertEquals(2 * ONE, ((n)((i)vm.stack.a(5)).a_3[0].a()).b);
    }

    @Test
    public void tailCallsAndVarargs() {
        // f(a, ...) returns three of its varargs: the third is missing
        h f = Script.fn(4, NONE,
                38, 1, 4, 0, 0,
                28, 1, 4, 0, 0);
        // With one parameter, 1.0 becomes a and 2.0 and 3.0 are the varargs, so f's three results
        // are 2.0, 3.0 and nil. Tail call 27 hands them back as the caller's results in slots 0 to
        // 2.
        f.numParams = 1;
        // return f(1.0, 2.0, 3.0)
        h p = Script.fn(4, new Object[] {ONE, 2 * ONE, 3 * ONE},
                34, 0, 0, 0, 0,
                7, 1, 0, 0, 0,
                7, 2, 0, 0, 1,
                7, 3, 0, 0, 2,
                27, 0, 4, 0, 0);
        p.a_5 = new h[] {f};
        VirtualMachine vm = Script.run(p);
        assertEquals(2, vm.status);
        assertEquals(2 * ONE, vm.stack.b[0]);
        assertEquals(3 * ONE, vm.stack.b[1]);
        assertNull(vm.stack.a(2));

        // return 430(-3.0), a built-in
        vm = Script.run(Script.fn(2, new Object[] {-3 * ONE},
                0, 0, 0, 0, 430,
                7, 1, 0, 0, 0,
                27, 0, 2, 0, 0));
        assertEquals(2, vm.status);
        assertEquals(3 * ONE, vm.stack.b[0]);
        assertFalse(vm.resume());
    }

    @Test
    public void numericAndGenericForLoops() {
        // iter(s, c) returns c + 1 while c < 3.0, else nothing
        h iter = Script.fn(3, new Object[] {3 * ONE, ONE},
                23, 1, 1, 256, 0,
                21, 0, 0, 0, J + 1,
                28, 0, 1, 0, 0,
                11, 2, 1, 257, 0,
                28, 2, 2, 0, 0);
        iter.numParams = 2;
        // The first loop adds its counter copy R4 (base R1 plus 3) to give 1 + 2 + 3 = 6. The
        // second counts down from 3 through R9: 0×2+3 = 3, 3×2+2 = 8, 8×2+1 = 17. iter yields 1, 2
        // and 3 into R13 and then returns nothing, ending the generic loop with a sum of 6.
        // 430(-1.0) leaves 1.0 in R15.
        h p = Script.fn(17, new Object[] {0, ONE, 3 * ONE, -ONE, 2 * ONE},
                // for i = 1, 3 do R0 = R0 + i end
                7, 0, 0, 0, 0, 7, 1, 0, 0, 1, 7, 2, 0, 0, 2, 7, 3, 0, 0, 1,
                30, 1, 0, 0, J + 1,
                11, 0, 0, 4, 0,
                29, 1, 0, 0, J - 2,
                // for i = 3, 1, -1 do R5 = R5 * 2 + i end
                7, 5, 0, 0, 0, 7, 6, 0, 0, 2, 7, 7, 0, 0, 1, 7, 8, 0, 0, 3,
                30, 6, 0, 0, J + 2,
                13, 5, 5, 260, 0,
                11, 5, 5, 9, 0,
                29, 6, 0, 0, J - 3,
                // for v in iter, 0, 0 do R9 = R9 + v end
                7, 9, 0, 0, 0,
                34, 10, 0, 0, 0, 7, 11, 0, 0, 0, 7, 12, 0, 0, 0,
                21, 0, 0, 0, J + 1,
                11, 9, 9, 13, 0,
                31, 10, 0, 1, 0,
                21, 0, 0, 0, J - 3,
                // R15 = 430(-1.0)
                0, 15, 0, 0, 430, 7, 16, 0, 0, 3,
                1, 15, 2, 2, 0,
                28, 0, 17, 0, 0);
        p.a_5 = new h[] {iter};
        VirtualMachine vm = Script.run(p);
        assertEquals(2, vm.status);
        assertEquals(6 * ONE, vm.stack.b[0]);
        assertEquals(17 * ONE, vm.stack.b[5]);
        assertEquals(6 * ONE, vm.stack.b[9]);
        assertEquals(ONE, vm.stack.b[15]);
    }

    @Test
    public void stringsFromTheStringTable() {
        // Instruction 20 joins R0 through R2 into R3, and 19 takes its length, 6.
        h p = Script.fn(5, new Object[] {"ab", "cd", "ef"},
                7, 0, 0, 0, 0,
                7, 1, 0, 0, 1,
                7, 2, 0, 0, 2,
                20, 3, 0, 2, 0,
                19, 4, 3, 0, 0,
                28, 3, 3, 0, 0);
        VirtualMachine vm = Script.run(p);
        assertEquals("abcdef", vm.stack.a(0));
        assertEquals(6 * ONE, vm.stack.b[1]);

        // After b_3[1] is overwritten with 999, loading the middle piece prints the checked
        // message, and the join yields "abef" without "cd".
        p.b_3[1] = 999;
        vm = Script.run(p);
        assertTrue(Script.printed.contains("Tried to convert int to string1001"));
        assertEquals("abef", vm.stack.a(0));
    }
}
