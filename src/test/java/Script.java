import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Builds script functions for the tests and runs them. Code comes as rows of five numbers: opcode,
 * A, B, C and the wide operand (jump offsets biased by J). A constant is an Integer (a number,
 * fixed point), a String (a string with the key 1000 + its index) or a table.
 */
final class Script {
    /**
     * Offsets are stored plus J, so a stored J is a jump of 0.
     */
    static final int J = 131071;
    static final int ONE = 4096;

    static h fn(int registers, Object[] constants, int... code) {
        h p = new h();
        int count = code.length / 5;
        p.a = new byte[count];
        p.a_2 = new short[count];
        p.b = new short[count];
        p.c = new short[count];
        p.a_3 = new int[count];
        for (int pc = 0; pc < count; pc++) {
            p.a[pc] = (byte)code[pc * 5];
            p.a_2[pc] = (short)code[pc * 5 + 1];
            p.b[pc] = (short)code[pc * 5 + 2];
            p.c[pc] = (short)code[pc * 5 + 3];
            p.a_3[pc] = code[pc * 5 + 4];
        }
        p.a_4 = new g(constants.length);
        p.b_3 = new int[constants.length];
        p.a_6 = new String[constants.length];
        for (int k = 0; k < constants.length; k++) {
            if (constants[k] instanceof String) {
                // Each string gets its own key, 1000 + its index, tagged 3.
                p.a_4.a(k, 3, 1000 + k);
                p.b_3[k] = 1000 + k;
                p.a_6[k] = (String)constants[k];
            } else if (constants[k] instanceof Integer) {
                // Integers go in raw, as fixed point, so pass 2 * ONE for 2.0.
                p.a_4.a(k, 2, (Integer)constants[k]);
            } else {
                p.a_4.a(k, constants[k]);
            }
        }
        p.c_2 = registers;
        return p;
    }

    /** Runs a script that calls built-in id with args (constants, as in fn) and returns its results. */
    static VirtualMachine call(int id, Object... args) {
        // Rows in order: load the id, load each argument, call, then return.
        int[] code = new int[(args.length + 3) * 5];
        // Row 0 is opcode 0 into R0 with the id as the wide operand, as in Example.
        code[4] = id;
        for (int a = 1; a <= args.length; a++) {
            code[a * 5] = 7;
            code[a * 5 + 1] = a;
            // Opcode 7 loads constant a - 1 into R(a).
            code[a * 5 + 4] = a - 1;
        }
        int last = (args.length + 1) * 5;
        code[last] = 1;
        // B is the argument count plus 1: 2 arguments give 3.
        code[last + 2] = args.length + 1;
        code[last + 5] = 28;
        // R0 holds the id and R1 to Rn the arguments, plus one more register.
        return run(fn(args.length + 2, args, code));
    }

    /** What the last run printed to System.out and System.err: the stand-ins' output and errors. */
    static String printed;

    /** Calls p with the numbers args and runs it until it pauses or ends. */
    static VirtualMachine run(h p, int... args) {
        o env = new o(0, 0, 0, 0);
        VirtualMachine vm = new VirtualMachine(null, env);
        // The arguments are taken as numbers, already in fixed point.
        g values = new g(args.length);
        for (int k = 0; k < args.length; k++) {
            values.a(k, 2, args[k]);
        }
        vm.call(new i(p, env), values);
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        // Errors go to the same buffer, so the reports of f.a show up in printed.
        System.setErr(System.out);
        try {
            vm.resume();
        } finally {
            // Restored even when the run throws.
            System.setOut(out);
            System.setErr(err);
        }
        // Holds only what resume printed; output from vm.call comes before the capture.
        printed = bytes.toString();
        return vm;
    }
}
