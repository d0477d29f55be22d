/**
 * Builds a small script by hand and runs it: it places the default entity at (2.0, 3.0) with
 * built-in 205, yields with built-in 103, then returns 1.5 * 2.0.
 */
final class Example {
    public static void main(String[] args) {
        h proto = new h();
        // R0 = 205; R1 = 2.0; R2 = 3.0; R0(R1, R2); R0 = 103; R0(); R0 = 1.5 * 2.0; return R0
        proto.a = new byte[] {0, 7, 7, 1, 0, 1, 13, 28};
        proto.a_2 = new short[] {0, 1, 2, 0, 0, 0, 0, 0};
        proto.b = new short[] {0, 0, 0, 3, 0, 1, 258, 2};
        proto.c = new short[] {0, 0, 0, 1, 0, 1, 256, 0};
        // The wide operands 205 and 103 are the built-in ids that opcode 0 puts in R0.
        proto.a_3 = new int[] {205, 0, 1, 0, 103, 0, 0, 0};
        proto.a_4 = new g(3);
        proto.a_4.a(0, 2, 2 << 12);
        proto.a_4.a(1, 2, 3 << 12);
        // 6144 is 1.5 in fixed point: 1.5 * 4096.
        proto.a_4.a(2, 2, 6144);
        proto.c_2 = 3;

        o env = new o(0, 0, 0, 0);
        VirtualMachine vm = new VirtualMachine(null, env);
        vm.call(new i(proto, env), null);
        // The first resume stops at the yield of built-in 103; the second runs on to the return.
        vm.resume();
        System.out.println("yielded, status " + vm.status);
        vm.resume();
        System.out.println("entity at " + j.a_18[0].g_5 + " " + j.a_18[0].h_5);
        // b[0] is raw fixed point, so 12288 prints as 3.0.
        System.out.println("result " + vm.stack.b[0] / 4096.0 + ", status " + vm.status);
    }
}
