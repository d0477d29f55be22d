import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The script language: scripts built by hand, run through VirtualMachine.call and resume.
 */
public class VirtualMachineTest {
    private static final int J = Script.J;
    private static final int ONE = Script.ONE;
    private static final Object[] NONE = {};

    @Test
    public void runsToItsEndWithResultsFromSlotZero() {
        // function (a, b) return a + b, a * b end
        h p = Script.fn(4, NONE,
                11, 2, 0, 1, 0,
                13, 3, 0, 1, 0,
                28, 2, 3, 0, 0);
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
        assertEquals(1, vm.status);
        assertEquals(0, vm.stack.b[3]);
        assertTrue(vm.resume());
        assertEquals(ONE, vm.stack.b[3]);
        assertEquals(30, j.framesPerSecond);
        assertEquals(2, vm.status);
        assertNotEquals(7 * ONE, vm.stack.b[1]);
        assertFalse(vm.resume());
    }
}
