/*
 * Runs compiled functions on a register machine. call() puts a closure and its arguments on the
 * shared stack g and pushes the first frame, then resume() drives execute(), which decodes each
 * instruction from the prototype's parallel opcode and operand arrays. Frames of type c are pooled
 * in an array indexed by frameDepth, and each one holds a function's base, return slot, argument
 * count and program counter. Each stack slot has a type tag in g.a_2 and an int in g.b, and
 * numbers are fixed point with 12 fractional bits, so 4096 is 1.0. Host functions are called by
 * number, work on fields of j, d, b, f and CGame, and can set status to stop the run.
 */
import java.util.Vector;

public final class VirtualMachine {
    /**
     * Default target for the host functions that act on an object. When it is null,
     * invokeHostFunction uses j.a_18[0] instead.
     */
    public j host;
    /**
     * Pool of frame objects. Slot frameDepth - 1 is the running frame, and slots stay filled after
     * a pop so obtainFrame can reuse them.
     */
    private c[] frames;
    /**
     * Number of active frames. At 0, obtainFrame throws, because the index it reads would be -1.
     */
    public int frameDepth;
    private o environment;
    /**
     * Open upvalues of type e, each holding its stack slot in a_2. closeUpvalues scans from the
     * end and stops at the first slot below its bottom, so the list must stay sorted by slot with
     * the lowest first.
     */
    public Vector openUpvalues;
    public VirtualMachine nextThread;
    /**
     * 0 while running. A nonzero value after a host call in op 1 makes execute return. 2 is also
     * set when the outermost frame returns, and resume() refuses to run while status is 2.
     */
    public int status;
    public g stack;
    /**
     * Index one past the last live slot. Host functions push their results at top and count their
     * arguments as top minus the index of the first argument.
     */
    public int top;

    /**
     * Starts with room for 10 stack slots and 5 frames. Both grow by doubling when they run short.
     */
    public VirtualMachine(j host, o env) {
        this.host = host;
        this.environment = env;
        this.stack = new g(10);
        this.frames = new c[5];
        this.openUpvalues = new Vector();
        this.status = 0;
        this.nextThread = null;
        this.top = 0;
        this.frameDepth = 0;
    }

    /**
     * Takes the next pooled frame and fills it. bottom is the callee's register 0, prevTop is the
     * slot its results are copied down to on return (read as tORV in execute), and isCall marks a
     * frame entered through op 1, which op 28 resumes in the same loop instead of returning to
     * Java. The pc is not reset here; callers then call a_3() on the frame.
     */
    private c pushFrame(i fn, int bottom, int prevTop, int nargs, boolean isCall) {
        frameDepth++;
        c frame = obtainFrame();
        frame.b = bottom;
        frame.c = prevTop;
        frame.d = nargs;
        frame.a_4 = isCall;
        frame.a_2 = fn;
        return frame;
    }

    /**
     * Only lowers the depth. The frame object stays in the pool for the next push.
     */
    private void popFrame() {
        frameDepth--;
    }

    /**
     * Doubles the length until it is larger than needed, so index needed fits. For example, length
     * 5 and needed 5 give 10, and a length already above needed is left as it is.
     */
    private final void growFrames(int needed) {
        int oldLen = frames.length;
        int newLen = oldLen;
        while (newLen <= needed) {
            newLen *= 2;
        }
        if (newLen > oldLen) {
            c[] arr = new c[newLen];
            System.arraycopy(frames, 0, arr, 0, oldLen);
            frames = arr;
        }
    }

    /**
     * Grows the stack through g.a_2 to the first doubling of its size that is larger than needed.
     * For example, size 10 and needed 25 give 40. Nothing changes when the size already exceeds
     * needed.
     */
    private void ensureStackSize(int needed) {
        int cur = stack.a;
        if (cur > needed) {
            return;
        }
        int newSize = cur;
        while (newSize <= needed) {
            newSize *= 2;
        }
        stack.a_2(newSize);
    }

    private void setTop(int t) {
        top = t;
    }

    /**
     * Passes its arguments to g.b in the same order as op 1's result copy (source, destination,
     * count). Ops 27 and 28 use it to move values down to the return slot tORV.
     */
    public final void setRegister(int idx, int tORV, int value) {
        stack.b(idx, tORV, value);
    }

    /**
     * Closes each open upvalue whose slot is at or above bottom, newest first. The slot's current
     * value is copied into the upvalue's a_3, its a is cleared and it leaves the list. With
     * upvalues at slots 2, 5 and 7 and bottom 5, the last two are closed and the one at slot 2
     * stays open.
     */
    public final void closeUpvalues(int bottom) {
        int idx = openUpvalues.size();
        while (--idx >= 0) {
            e uv = (e)openUpvalues.elementAt(idx);
            if (uv.a_2 < bottom) {
                return;
            }
            uv.a_3 = stack.a(uv.a_2);
            uv.a = null;
            openUpvalues.removeElementAt(idx);
        }
    }

    /**
     * Returns the pooled frame at depth - 1 and creates it on first use. An index past the end of
     * the array is caught and the array is grown to fit. At depth 0 the index is -1, and a
     * RuntimeException is thrown instead.
     */
    private c obtainFrame() {
        c frame = null;
        try {
            frame = frames[frameDepth - 1];
        } catch (Exception e) {
            if (frameDepth == 0) {
                throw new RuntimeException("index is negative.");
            }
            growFrames(frameDepth - 1);
            frame = frames[frameDepth - 1];
        }
        if (frame == null) {
            frame = new c(this);
            frames[frameDepth - 1] = frame;
        }
        return frame;
    }

    /**
     * Prepares a call but does not run it. The closure goes to slot 0, the tags, ints and a_3
     * entries of args go to slots 1..n, and top becomes n + 1. The frame is pushed with bottom 1,
     * return slot 0 and isCall false, so returning from it ends the run. A null args means no
     * arguments; resume() then executes the call.
     */
    public final void call(i fn, g args) {
        status = 0;
        int nargs;
        if (args == null) {
            nargs = 0;
        } else {
            nargs = args.a;
        }

        int nargs_1 = nargs;
        setTop(nargs_1 + 1);
        stack.a(0, fn);

        if (args != null) {
            System.arraycopy(args.a_2, 0, stack.a_2, 1, nargs_1);
            System.arraycopy(args.b, 0, stack.b, 1, nargs_1);
            System.arraycopy(args.a_3, 0, stack.a_3, 1, nargs_1);
        }

        c frame = pushFrame(fn, 1, 0, nargs_1, false);
        if (nargs_1 >= 1) {
            frame.d = nargs_1;
        }
        frame.a_3();
    }

    // Runs a built-in function; returns the number of results pushed onto the stack.
    // Numbers on the stack are fixed point with 12 fractional bits.
    private int invokeHostFunction(int index, c frame, int nargs) {
        // nargs is the offset of the first argument from frame.b, not a count. Argument k is at
        // frame.b + nargs + k, and top - frame.b - nargs is the number of arguments. Op 1 passes A
        // + 1 and callHost passes 0. Results are pushed at top and their count is returned.
        j hostFn;
        if (host != null) {
            hostFn = host;
        } else {
            hostFn = j.a_18[0];
        }

        switch (index) {
            case 101: {
                // Makes a new table whose a_4 is f.c. The first table made is also kept in f.b,
                // and later ones leave f.b unchanged.
                o table = new o(3, 8, 300, 0);
                table.a_4 = f.c;
                if (f.b == null) {
                    f.b = table;
                }
                stack.a(top++, table);
                return 1;
            }
            case 102: {
                int value;
                // With exactly two arguments, the integer part of the second one is used;
                // otherwise 0. It reaches j.a shifted left 16, so 3.0 becomes 196608.
                if (top - frame.b - nargs == 2) {
                    value = stack.b[frame.b + nargs + 1] >> 12;
                } else {
                    value = 0;
                }
                o table = (o)stack.a(frame.b + nargs);
                stack.a(top++, j.a(table, value << 16, hostFn));
                return 1;
            }
            case 103: {
                frame.a.status = 1;
                return 0;
            }
            case 201: {
                int value;
                // A first argument tagged 0 is a table whose key 308 holds an n. Its b selects the
                // target in j.a_18, and the other arguments move up one slot. Any other first
                // argument makes host the target. Several cases below repeat this test.
                if (stack.a_2[frame.b + nargs] == 0) {
                    hostFn = j.a_18[((n)((o)stack.a(frame.b + nargs)).a_2(308)).b];
                    value = stack.b[frame.b + nargs + 1] >> 12;
                } else {
                    value = stack.b[frame.b + nargs] >> 12;
                }
                hostFn.d_11 = (byte)value;
                return 0;
            }
            case 204: {
                if (stack.a_2[frame.b + nargs] == 0) {
                    j target = j.a_18[((n)((o)stack.a(frame.b + nargs)).a_2(308)).b];
                    // The fraction is dropped and the integer part is shifted left 16, so 2.75
                    // (11264) gives 2 and then 131072.
                    target.ac = stack.b[frame.b + nargs + 1] >> 12 << 16;
                } else {
                    hostFn.ac = stack.b[frame.b + nargs] >> 12 << 16;
                }
                j.d_8 = 100;
                return 0;
            }
            case 205: {
                if (stack.a_2[frame.b + nargs] == 0) {
                    hostFn = j.a_18[((n)((o)stack.a(frame.b + nargs)).a_2(308)).b];
                    hostFn.ad = stack.b[frame.b + nargs + 1];
                    hostFn.ae = stack.b[frame.b + nargs + 2];
                } else {
                    hostFn.ad = stack.b[frame.b + nargs];
                    hostFn.ae = stack.b[frame.b + nargs + 1];
                }
                // ad and ae keep the raw values, and the scaled positions are value times d.w or
                // d.x, shifted right 12 and cut to short. With d.w of 2, 10.0 (40960) gives 20.
                hostFn.g_5 = (short)((long)hostFn.ad * d.w >> 12);
                hostFn.h_5 = (short)((long)hostFn.ae * d.x >> 12);
                hostFn.f_7 = -1;
                return 0;
            }
            case 206: {
                short px;
                short py;
                int flags;
                if (stack.a_2[frame.b + nargs] == 0) {
                    hostFn = j.a_18[((n)((o)stack.a(frame.b + nargs)).a_2(308)).b];
                    px = (short)((long)stack.b[frame.b + nargs + 1] * d.w >> 12);
                    py = (short)((long)stack.b[frame.b + nargs + 2] * d.x >> 12);
                    flags = stack.b[frame.b + nargs + 3] >> 12;
                } else {
                    px = (short)((long)stack.b[frame.b + nargs] * d.w >> 12);
                    py = (short)((long)stack.b[frame.b + nargs + 1] * d.x >> 12);
                    flags = stack.b[frame.b + nargs + 2] >> 12;
                }
                hostFn.b(px, py, flags & 0xff);
                // After b(), the position in g_5 and h_5 is turned back into ad and ae by the
                // inverse scaling, so they follow wherever b() left the target. With d.w of 2, a
                // g_5 of 20 gives 40960 (10.0).
                hostFn.ad = (int)(((long)hostFn.g_5 << 12) / d.w);
                hostFn.ae = (int)(((long)hostFn.h_5 << 12) / d.x);
                return 0;
            }
            case 207: {
                // Here the target is chosen by count: exactly one argument is taken as the table,
                // whatever its tag. The raw ad and ae are pushed as two results.
                if (top - frame.b - nargs == 1) {
                    hostFn = j.a_18[((n)((o)stack.a(frame.b + nargs)).a_2(308)).b];
                }
                stack.a(top++, 2, hostFn.ad);
                stack.a(top++, 2, hostFn.ae);
                return 2;
            }
            case 210: {
                if (stack.a_2[frame.b + nargs] == 0) {
                    hostFn = j.a_18[((n)((o)stack.a(frame.b + nargs)).a_2(308)).b];
                    hostFn.ad += stack.b[frame.b + nargs + 1];
                    hostFn.ae += stack.b[frame.b + nargs + 2];
                } else {
                    hostFn.ad += stack.b[frame.b + nargs];
                    hostFn.ae += stack.b[frame.b + nargs + 1];
                }
                // The old position is the target's, read once it is chosen.
                short oldX = hostFn.g_5;
                short oldY = hostFn.h_5;
                hostFn.g_5 = (short)((long)hostFn.ad * d.w >> 12);
                hostFn.h_5 = (short)((long)hostFn.ae * d.x >> 12);
                int dx = oldX - hostFn.g_5;
                int dy = oldY - hostFn.h_5;
                // The bounds in i, j_4 and in k, l_3 move by the same pixel delta as the position.
                // If g_5 goes from 10 to 14, dx is -4, so i and j_4 each rise by 4.
                hostFn.i -= dx;
                hostFn.j_4 -= dx;
                hostFn.k -= dy;
                hostFn.l_3 -= dy;
                return 0;
            }
            case 218: {
                if (stack.a_2[frame.b + nargs] == 0) {
                    hostFn = j.a_18[((n)((o)stack.a(frame.b + nargs)).a_2(308)).b];
                }
                // Pushes true (tag 1, 4096) when c_9 is 1, and false (0) otherwise.
                if (hostFn.c_9 == 1) {
                    stack.a(top++, 1, 4096);
                } else {
                    stack.a(top++, 1, 0);
                }
                return 1;
            }
            case 221: {
                // oldValue is read from host before the target may change, so with one argument it
                // is compared with the chosen object's m_3. A difference sets t_4 and returns.
                // Equal values set status 2 on frame.a.
                short oldValue = hostFn.m_3;
                if (top - frame.b - nargs == 1) {
                    hostFn = j.a_18[((n)((o)stack.a(frame.b + nargs)).a_2(308)).b];
                }
                if (oldValue != hostFn.m_3) {
                    hostFn.t_4 = true;
                    return 0;
                }
                frame.a.status = 2;
                return 0;
            }
            case 503: {
                j.e_7 = (String)stack.a(frame.b + nargs);
                return 0;
            }
            case 501: {
                // The integer part of the second argument picks which string field of j takes the
                // first argument. Modes other than 0 to 2 change nothing.
                int mode = stack.b[frame.b + nargs + 1] >> 12;
                switch (mode) {
                    case 0: {
                        j.d_9 = (String)stack.a(frame.b + nargs);
                        j.j_2 = true;
                        break;
                    }
                    case 1: {
                        j.c_7 = (String)stack.a(frame.b + nargs);
                        j.j_2 = true;
                        break;
                    }
                    case 2: {
                        j.h_4 = (String)stack.a(frame.b + nargs);
                        // The string "*" clears j.c_4 and o_2; any other string sets j_2 and o_2.
                        if (j.h_4.equals("*")) {
                            j.c_4 = null;
                            j.o_2 = false;
                        } else {
                            j.j_2 = true;
                            j.o_2 = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return 0;
            }
            case 502: {
                // Only pages 1 and 2 store the string; any other value is ignored.
                int pageIdx = stack.b[frame.b + nargs + 1] >> 12;
                switch (pageIdx) {
                    case 1: {
                        j.f_6 = (String)stack.a(frame.b + nargs);
                        return 0;
                    }
                    case 2: {
                        j.g_4 = (String)stack.a(frame.b + nargs);
                        return 0;
                    }
                }
                return 0;
            }
            case 601: {
                // With no arguments the target's own position is passed. Otherwise both arguments
                // are scaled by d.w and d.x as in 205.
                if (top - frame.b - nargs == 0) {
                    j.a(hostFn.g_5, hostFn.h_5);
                } else {
                    short mx = (short)((long)stack.b[frame.b + nargs] * d.w >> 12);
                    short my = (short)((long)stack.b[frame.b + nargs + 1] * d.x >> 12);
                    j.a(mx, my);
                }
                return 0;
            }
            case 606: {
                // Pushes d.m and d.n shifted left 12, so 5 becomes 5.0 (20480).
                stack.a(top++, 2, d.m << 12);
                stack.a(top++, 2, d.n << 12);
                return 2;
            }
            case 623: {
                short mx = (short)((long)stack.b[frame.b + nargs] * d.w >> 12);
                short my = (short)((long)stack.b[frame.b + nargs + 1] * d.x >> 12);
                int type = stack.b[frame.b + nargs + 2] >> 12;
                int flags = stack.b[frame.b + nargs + 3] >> 12;
                hostFn.a((short)13, mx, my, (short)type, (short)flags);
                return 0;
            }
            case 622: {
                j.j_3 = stack.b[frame.b + nargs] >> 12;
                return 0;
            }
            case 504: {
                int fps = stack.b[frame.b + nargs] >> 12;
                j.d(fps);
                frame.a.status = 2;
                return 0;
            }
            case 510: {
                int cell;
                int colorIdx;
                // One argument gives only the value, and the cell comes from the target's a_9().
                // Three arguments give tile x, tile y and the value, and the cell comes from
                // a_10(x, y).
                if (top - frame.b - nargs == 1) {
                    colorIdx = stack.b[frame.b + nargs] >> 12;
                    cell = hostFn.a_9();
                } else {
                    int tileX = stack.b[frame.b + nargs] >> 12;
                    int tileY = stack.b[frame.b + nargs + 1] >> 12;
                    colorIdx = stack.b[frame.b + nargs + 2] >> 12;
                    cell = hostFn.a_10(tileX, tileY);
                }
                // A cell outside 0..d.v-1 is not written, as 511 reads it as -1.0.
                if (cell >= d.v || cell < 0) {
                    return 0;
                }
                // Only the low 8 bits are stored, so 300 is kept as 44.
                d.b_4[cell] = (byte)colorIdx;
                return 0;
            }
            case 511: {
                int cell = 0;
                if (top - frame.b - nargs == 0) {
                    cell = hostFn.a_9();
                } else {
                    cell = hostFn.a_10(stack.b[frame.b + nargs] >> 12, stack.b[frame.b + nargs + 1] >> 12);
                }
                // d.b_4 holds signed bytes, so a stored 200 is pushed back as -56.0.
                stack.a(top++, 2, cell < d.v && cell >= 0 ? d.b_4[cell] << 12 : -4096);
                return 1;
            }
            case 515: {
                int address;
                int pixelValue;
                if (top - frame.b - nargs == 1) {
                    pixelValue = stack.b[frame.b + nargs] >> 12;
                    address = hostFn.a_9();
                } else {
                    int tileX = stack.b[frame.b + nargs] >> 12;
                    int tileY = stack.b[frame.b + nargs + 1] >> 12;
                    pixelValue = stack.b[frame.b + nargs + 2] >> 12;
                    address = hostFn.a_10(tileX, tileY);
                }
                // As in 510, a cell outside the map is not written.
                if (address >= d.v || address < 0) {
                    return 0;
                }
                // d.k_3 chooses between the byte array a_5 and the short array a_6. j.s_4 is set
                // only after a write.
                if (d.k_3) {
                    d.a_5[address] = (byte)pixelValue;
                } else {
                    d.a_6[address] = (short)pixelValue;
                }
                j.s_4 = true;
                return 0;
            }
            case 410: {
                int temp = stack.b[frame.b + nargs] >> 12;
                // Drops the fraction by arithmetic shift, which rounds toward negative infinity:
                // 2.75 gives 2.0, and -1.5 (-6144) gives -2.0.
                stack.a(top++, 2, temp << 12);
                return 1;
            }
            case 421: {
                int high = stack.b[frame.b + nargs];
                high >>= 12;
                // Masking with 0x7fffffff makes the random int non-negative, so the result is an
                // integer from 0 to high - 1; a bound of 6.0 gives 0.0 to 5.0. A bound of at least
                // 0 but under 1.0 has integer part 0, and the remainder throws
                // ArithmeticException.
                stack.a(top++, 2, (j.a_20.nextInt() & 0x7fffffff) % high << 12);
                return 1;
            }
            case 430: {
                int value = stack.b[frame.b + nargs];
                // Works on the raw fixed value, so the fraction is kept: -1.5 gives 1.5.
                stack.a(top++, 2, Math.abs(value));
                return 1;
            }
            case 428: {
                int aVar = stack.b[frame.b + nargs] >> 12;
                int bVar = stack.b[frame.b + nargs + 1] >> 12;
                // Bitwise AND of the integer parts, with fractions dropped first: 6.0 and 3.0 give
                // 2.0.
                stack.a(top++, 2, (aVar & bVar) << 12);
                return 1;
            }
            case 701: {
                d.a_7 = (short)(stack.b[frame.b + nargs] >> 12);
                d.b_5 = (short)(stack.b[frame.b + nargs + 1] >> 12);
                d.c_3 = (short)(stack.b[frame.b + nargs + 2] >> 12);
                return 0;
            }
            case 703: {
                int tileVal = stack.b[frame.b + nargs];
                short val = (short)((long)tileVal * d.w >> 12);
                // A positive size that scales to 0 is raised to 1 so it is not lost. Zero or
                // negative results fail the test below, and nothing is passed to a().
                if (val == 0 && tileVal > 0) {
                    val = 1;
                }

                int x = stack.b[frame.b + nargs + 1];
                short y = (short)((long)x * d.x >> 12);
                if (y == 0 && x > 0) {
                    y = 1;
                }

                int width = stack.b[frame.b + nargs + 2] >> 12;
                int height = stack.b[frame.b + nargs + 3] >> 12;
                int spritePriorityFront;
                // Any nonzero raw fifth argument, even 0.5, picks 7 rather than 6.
                if (stack.b[frame.b + nargs + 4] != 0) {
                    spritePriorityFront = 7;
                } else {
                    spritePriorityFront = 6;
                }

                if (y > 0 && val > 0) {
                    hostFn.a((short)spritePriorityFront, val, y, (short)width, (short)height);
                }
                return 0;
            }
            case 711:
                return 0;
            case 712: {
                // With three arguments, a(gx, gy, oam) and i() run, and then g_5 and h_5 are
                // restored, so the target's position is the same afterwards.
                if (top - frame.b - nargs == 1) {
                    hostFn.a((short)(stack.b[frame.b + nargs] >> 12));
                    hostFn.i();
                } else {
                    short gx = (short)(stack.b[frame.b + nargs] >> 12);
                    short gy = (short)(stack.b[frame.b + nargs + 1] >> 12);
                    short oam = (short)(stack.b[frame.b + nargs + 2] >> 12);
                    short origX = hostFn.g_5;
                    short origY = hostFn.h_5;
                    hostFn.a(gx, gy, oam);
                    hostFn.i();
                    hostFn.g_5 = origX;
                    hostFn.h_5 = origY;
                }
                return 0;
            }
            case 714: {
                int count = stack.b[frame.b + nargs] >> 12;
                int x = stack.b[frame.b + nargs + 1] >> 12;
                // Five arguments go straight to a(). Otherwise e_8 cycles from 0 to count - 1, and
                // each call passes x + e_8 to a(): count 3 and x 10 give 10, 11, 12, 10 and so on.
                if (top - frame.b - nargs == 5) {
                    hostFn.a((short)count, (short)x, (short)(stack.b[frame.b + nargs + 2] >> 12), stack.b[frame.b + nargs + 3] >> 12, stack.b[frame.b + nargs + 4] >> 12);
                } else {
                    if (hostFn.e_8 >= count) {
                        hostFn.e_8 = 0;
                    }

                    hostFn.a((short)(hostFn.e_8 + x));
                    hostFn.i();
                    hostFn.e_8++;
                }
                return 0;
            }
            case 719: {
                // The integer part of the first argument minus 2 selects the slot. 719 and 720
                // pass codes 3 and 4; 719 fixes the last value at -32768, while 720 takes it from
                // its second argument.
                int slot = (stack.b[frame.b + nargs] >> 12) - 2;
                hostFn.a(3, stack.b[frame.b + nargs + 1] >> 12, stack.b[frame.b + nargs + 2] >> 12, slot, -32768);
                return 0;
            }
            case 720: {
                int slot = (stack.b[frame.b + nargs] >> 12) - 2;
                int direction = stack.b[frame.b + nargs + 1] >> 12;
                hostFn.a(4, stack.b[frame.b + nargs + 2] >> 12, stack.b[frame.b + nargs + 3] >> 12, slot, direction);
                return 0;
            }
            case 725: {
                d.a_13 = (byte)(stack.b[frame.b + nargs] >> 12);
                return 0;
            }
            case 728: {
                int slot = stack.b[frame.b + nargs] >> 12;
                int command = stack.b[frame.b + nargs + 1] >> 12;
                // Slots out of range or holding null are ignored, and d.e() runs only after a
                // command was passed on.
                if (slot >= 0 && slot < d.a_9.length && d.a_9[slot] != null) {
                    d.a_9[slot].a(command);
                    d.e();
                }
                return 0;
            }
            case 731: {
                int step = stack.b[frame.b + nargs] >> 12;
                // Adds the integer step to j.d_8, the same field that 204 sets to 100.
                j.d_8 += step;
                return 0;
            }
            case 802: {
                int slot = (stack.b[frame.b + nargs] >> 12) - 2;
                stack.a(top++, 2, d.a(slot) << 12);
                return 1;
            }
            case 733: {
                // Coordinates are made relative to j.B and j.C before d.a. With no arguments the
                // target's i, k, j_4 and l_3 are used, and the call is skipped when j_4 is below
                // j.B or l_3 is below j.C.
                int sx0Val = j.B;
                int sy0Val = j.C;
                if (top - frame.b - nargs == 0) {
                    if (hostFn.j_4 < sx0Val || hostFn.l_3 < sy0Val) {
                        return 0;
                    }

                    d.a(false, 14, hostFn.i - sx0Val, hostFn.k - sy0Val, hostFn.j_4 - sx0Val, hostFn.l_3 - sy0Val);
                } else {
                    int ax = stack.b[frame.b + nargs];
                    int ayVal = stack.b[frame.b + nargs + 1];
                    int bx = stack.b[frame.b + nargs + 2];
                    int bvyVal = stack.b[frame.b + nargs + 3];
                    ax = (short)((long)ax * d.w >> 12) - sx0Val;
                    ayVal = (short)((long)ayVal * d.x >> 12) - sy0Val;
                    bx = (short)((long)bx * d.w >> 12) - sx0Val;
                    bvyVal = (short)((long)bvyVal * d.x >> 12) - sy0Val;
                    // With four arguments, the call is skipped only when both x values, or both y
                    // values, are negative after the offset.
                    if (ax < 0 && bx < 0) {
                        return 0;
                    }

                    if (ayVal < 0 && bvyVal < 0) {
                        return 0;
                    }

                    d.a(false, 14, ax, ayVal, bx, bvyVal);
                }
                return 0;
            }
            case 806: {
                int slot = (stack.b[frame.b + nargs] >> 12) - 2;
                // d.a_12[slot] and d.a_12[slot + 1] bound the slot's region of d.c_6. The value
                // 124 goes to its first cell, and a 0 goes to the next cell when the region has
                // room; d.d_6[slot] then becomes -1.
                int addrVar = d.a_12[slot];
                d.c_6[addrVar] = 124;
                if (++addrVar < d.a_12[slot + 1]) {
                    d.c_6[addrVar] = 0;
                }
                d.d_6[slot] = -1;
                return 0;
            }
            case 807: {
                int slot = (stack.b[frame.b + nargs] >> 12) - 2;
                int index2 = (stack.b[frame.b + nargs + 1] >> 12) - 2;
                int sideVar = index2;
                // nextTerm is where the source slot's region ends. The copy also stops at a 0
                // cell, and a closing 0 is written only when the destination still has room.
                int nextTerm = d.a_12[sideVar + 1];
                int dst = d.a_12[slot];
                int src = d.a_12[sideVar];
                // The copy stops at the end of either slot's region.
                while (src < nextTerm && dst < d.a_12[slot + 1] && d.c_6[src] != 0) {
                    d.c_6[dst] = d.c_6[src];
                    src++;
                    dst++;
                }
                if (dst < d.a_12[slot + 1]) {
                    d.c_6[dst] = 0;
                }
                d.d_6[slot] = -1;
                return 0;
            }
            case 810: {
                int slot = (stack.b[frame.b + nargs] >> 12) - 2;
                int arg2 = stack.b[frame.b + nargs + 1] >> 12;
                // The integer part of the second argument is written as decimal text, so 7.5 gives
                // "7".
                d.a(slot, Integer.toString(arg2));
                return 0;
            }
            case 819: {
                int first = stack.b[frame.b + nargs] >> 12;
                int len = (stack.b[frame.b + nargs + 1] >> 12) - 2;
                int width = (stack.b[frame.b + nargs + 2] >> 12) - 2;
                short height = (short)((long)stack.b[frame.b + nargs + 3] * d.w >> 12);
                // Two of the four arguments are integer parts less 2, and the fourth is scaled by
                // d.w. The int that d.a returns is pushed shifted left 12.
                stack.a(top++, 2, d.a(first, len, width, height) << 12);
                return 1;
            }
            case 824: {
                // The string is both kept in j.b_13 and passed to d.a_4.
                d.a_4(j.b_13 = (String)stack.a(frame.b + nargs));
                return 0;
            }
            case 903: {
                int val = j.c("") ? 1 : 0;
                stack.a(top++, 2, val << 12);
                return 1;
            }
            case 904: {
                int val = j.b("") ? 1 : 0;
                stack.a(top++, 2, val << 12);
                return 1;
            }
            case 907: {
                j.aa = (stack.b[frame.b + nargs] >> 12) - 2;
                j.ab = stack.b[frame.b + nargs + 1] >> 12;
                return 0;
            }
            case 913: {
                int data = stack.b[frame.b + nargs] >> 12;
                // Stores a 16-bit value little-endian at byte 2 * address of j.d_10: data 300 at
                // address 5 puts 44 in byte 10 and 1 in byte 11. Bits above 16 are dropped.
                int address = stack.b[frame.b + nargs + 1] >> 12 << 1;
                j.d_10[address++] = (byte)data;
                j.d_10[address] = (byte)(data >> 8);
                return 0;
            }
            case 901: {
                int address = stack.b[frame.b + nargs] >> 12 << 1;
                // The low byte is masked to 0..255 but the high byte is signed, so values from
                // 32768 up read back negative. Bytes 44 and 1 give 300.0.
                int val = j.d_10[address] & 0xff;
                val += j.d_10[address + 1] << 8;
                stack.a(top++, 2, val << 12);
                return 1;
            }
            case 1001: {
                // A negative key tests b.b[-key] without clearing it: false when the entry is
                // nonzero and at most b.a_6, true otherwise. A key from 0 up reports whether
                // b.b[key] is nonzero and then clears it, so a second query returns false.
                int states = stack.b[frame.b + nargs] >> 12;
                if (states < 0) {
                    states = -states;
                    if (b.b[states] != 0 && b.b[states] <= b.a_6) {
                        stack.a(top++, 1, 0);
                    } else {
                        stack.a(top++, 1, 4096);
                    }
                } else {
                    if (b.b[states] != 0) {
                        stack.a(top++, 1, 4096);
                    } else {
                        stack.a(top++, 1, 0);
                    }
                    b.b[states] = 0;
                }
                return 1;
            }
            case 1002: {
                int keyVar = stack.b[frame.b + nargs] >> 12;
                // A positive key asks whether b.c[key] is 1, and a negative key asks whether
                // b.c[-key] is 0.
                int statesVar = 1;
                if (keyVar < 0) {
                    keyVar *= -1;
                    statesVar = 0;
                }

                if (b.c[keyVar] == statesVar) {
                    stack.a(top++, 1, 4096);
                } else {
                    stack.a(top++, 1, 0);
                }
                return 1;
            }
            case 1003: {
                b.a_3(false);
                return 0;
            }
            case 1006: {
                int states = stack.b[frame.b + nargs] >> 12;
                if (states < 0) {
                    states = -states;
                    // Like 1001 but on b.a_5: a negative key reports whether the entry is zero,
                    // and a key from 0 up reports whether it is nonzero and then clears it.
                    if (b.a_5[states] == 0) {
                        stack.a(top++, 1, 4096);
                    } else {
                        stack.a(top++, 1, 0);
                    }
                } else {
                    if (b.a_5[states] != 0) {
                        stack.a(top++, 1, 4096);
                    } else {
                        stack.a(top++, 1, 0);
                    }
                    b.a_5[states] = 0;
                }
                return 1;
            }
            case 1101: {
                int mode = stack.b[frame.b + nargs] >> 12;
                // Nothing happens while CGame.a_4 is false. Otherwise mode -1 calls CGame.a_5.b(),
                // and any other mode calls m.a().
                if (!CGame.a_4) {
                    return 0;
                }

                if (CGame.a_5 != null) {
                    if (mode == -1) {
                        CGame.a_5.b();
                    } else {
                        m.a();
                    }
                }
                return 0;
            }
            case 1103: {
                int mode = stack.b[frame.b + nargs] >> 12;
                if (CGame.a_5 != null) {
                    // Modes 0 and 1 become 1 and every other mode becomes -1 before m.c. Nothing
                    // runs while CGame.a_5 is null.
                    if (mode == 0) {
                        mode = 1;
                    }

                    if (mode != 1) {
                        mode = -1;
                    }
                    m.c(mode);
                }
                return 0;
            }
            case 1104: {
                boolean hasSound = false;
                // Any nonzero raw value, even 0.5, turns CGame.a_4 on, first calling CGame.a_5.b()
                // when it exists. A value of 0 turns it off.
                if (stack.b[frame.b + nargs] != 0) {
                    hasSound = true;
                }
                if (hasSound) {
                    if (CGame.a_5 != null) {
                        CGame.a_5.b();
                    }
                    CGame.a_4 = true;
                } else {
                    CGame.a_4 = false;
                }
                return 0;
            }
            case 1111: {
                int track = stack.b[frame.b + nargs] >> 12;
                if (!CGame.a_4) {
                    return 0;
                }

                // CGame.a() runs when CGame.a_5 is still null, so a_5.a(track) has an object to
                // call.
                if (CGame.a_5 == null) {
                    CGame.a();
                }

                CGame.a_5.a(track);
                return 0;
            }
            case 1201: {
                CGame.b_2 = false;
                frame.a.status = 1;
                return 0;
            }
            case 1206: {
                // Setting j.e makes the loop in execute sleep instead of running instructions
                // until j.e is false again. The third argument is read only when exactly three are
                // given; otherwise z stays 0.
                j.e = true;
                int dir = (stack.b[frame.b + nargs] >> 12) - 2;
                int x = stack.b[frame.b + nargs + 1] >> 12;
                int z = 0;
                if (top - frame.b - nargs == 3) {
                    z = stack.b[frame.b + nargs + 2] >> 12;
                }
                CGame.a(dir, x, z);
                return 0;
            }
            case 1207: {
                int dir = (stack.b[frame.b + nargs] >> 12) - 2;
                CGame.a_6 = d.a_3(dir);
                return 0;
            }
            case 1301: {
                int mxVal = d.d_3 + j.B;
                int myVal = d.e_2 + j.C;
                // After adding the offset j.B, j.C, converts a pixel value back to a number by
                // (value << 24) / (d.w << 12), the inverse of the d.w scaling in 205. With d.w of
                // 2, 20 gives 40960 (10.0).
                stack.a(top++, 2, (int)(((long)(mxVal << 12) << 12) / (d.w << 12)));
                stack.a(top++, 2, (int)(((long)(myVal << 12) << 12) / (d.x << 12)));
                return 2;
            }
            case 1305: {
                // Same conversion as 1301, applied to b.b_5 and b.c_4.
                int mx = b.b_5 + j.B;
                int my = b.c_4 + j.C;
                stack.a(top++, 2, (int)(((long)(mx << 12) << 12) / (d.w << 12)));
                stack.a(top++, 2, (int)(((long)(my << 12) << 12) / (d.x << 12)));
                return 2;
            }
        }

        // Any index not matched above is reported through f.a and gives no results.
        f.a(new StringBuffer().append("Undefined function call").append(index).toString());
        return 0;
    }

    /**
     * Maps a numeric constant key to its string through the parallel arrays b_3 and a_6. A string
     * is given back as it is. An unknown key is reported and yields null.
     */
    private static String constantToString(h p, Object k) {
        if (k instanceof String) {
            return (String)k;
        }
        int count = p.b_3.length;
        int key = ((n)k).b;
        // Linear search, so the first matching key wins.
        for (int idx = 0; idx < count; idx++) {
            if (p.b_3[idx] == key) {
                return p.a_6[idx];
            }
        }

        f.a(new StringBuffer().append("Tried to convert int to string").append(key).toString());
        return null;
    }

    /**
     * Operands below 256 are registers relative to frame.b. From 256 up they index the constant
     * pool p.a_4 at k - 256, so 260 gives constant 4. Constants tagged 3 go through
     * constantToString.
     */
    private final Object resolveOperand(c frame, int k, h p) {
        int constIdx = k - 256;
        if (constIdx < 0) {
            return stack.a(frame.b + k);
        }
        if (p.a_4.a_2[constIdx] == 3) {
            return constantToString(p, p.a_4.a(constIdx));
        }
        return p.a_4.a(constIdx);
    }

    /**
     * Bits 3 to 7 give an exponent e and bits 0 to 2 a mantissa. An e of 0 returns v as it is;
     * otherwise the result is (mantissa + 8) << (e - 1). For example, 26 has e 3 and mantissa 2,
     * which gives 10 << 2 = 40.
     */
    private static int decodeFloat(int v) {
        int i4 = (v >> 3) & 0x1f;
        if (i4 == 0) {
            return v;
        }
        return ((v & 0x7) + 8) << (i4 - 1);
    }

    /**
     * Refuses once status is 2; otherwise it clears status and runs execute from the current
     * frame's pc, so a run that returned early after a host call goes on with the next
     * instruction. Returns whether it ran.
     */
    public final boolean resume() {
        if (status == 2) {
            return false;
        }
        status = 0;
        execute();
        return true;
    }

    /**
     * Used by op 27 to run a host function in a frame of its own with no closure. The arguments
     * start at bottom, so offset 0 is passed. frame.a then handles the n results, top is set to
     * bottom + n - 1, the frame is popped, and n is returned.
     */
    private int callHost(int id, int bottom, int prevTop, int nargs) {
        c frame = pushFrame(null, bottom, prevTop, nargs, false);
        int n = invokeHostFunction(id, frame, 0);
        frame.a(top - frame.b - n, -1, n);
        setTop(frame.b + n - 1);
        popFrame();
        return n;
    }

    /**
     * Calls the closure three slots below top with the two slots above it as its arguments, for op
     * 31. The frame has isCall false, so op 28 in the nested execute returns here instead of
     * resuming the caller in the loop. Throws on nil or on anything that is not a closure, and
     * returns top - base afterwards.
     */
    private int callFunction(int nresults) {
        int base = top - 2 - 1;
        Object fn = stack.a(base);
        if (fn == null) {
            throw new RuntimeException("tried to call nil");
        }
        if (!(fn instanceof i)) {
            throw new RuntimeException("tried to call a non-function");
        }
        c frame = pushFrame((i)fn, base + 1, base, 2, false);
        frame.a_3();
        execute();

        return top - base;
    }

    /**
     * Interprets the current frame until a return leaves a frame not entered by op 1, a host call
     * in op 1 leaves status nonzero, or a host function reached by op 27 ends the run. Each
     * instruction is read at the frame's pc a_3: the opcode from codeBytes, A, B and C from the
     * three short arrays, and a wide operand from codeInts. Every handled opcode moves the pc on,
     * and the cached arrays and tORV must be reloaded whenever the frame changes.
     */
    private void execute() {
        c frame = obtainFrame();
        i fn = frame.a_2;
        h proto = fn.a;
        // Makes sure the stack reaches c_2 slots past frame.b plus 6 more before any register is
        // used. Ops 1, 27 and 28 repeat this after switching frames.
        ensureStackSize(proto.c_2 + frame.b + 6);
        byte[] codeBytes = proto.a;
        short[] codeShortsA = proto.a_2;
        short[] codeShortsB = proto.b;
        short[] codeShortsC = proto.c;
        int[] codeInts = proto.a_3;
        // tORV is the frame's return slot, where ops 27 and 28 copy values down.
        int tORV = frame.c;

        while (true) {
            if (j.e) {
                // paused: wait without executing
                b.d_4 = b.e_3 + 2;
                try {
                    Thread.sleep(50L);
                } catch (Exception ex) {}
            } else {
                byte opcode = codeBytes[frame.a_3];
                short arg_a = codeShortsA[frame.a_3];
                switch (opcode) {
                    case 0:
                        // Puts the wide operand in A with tag 4, the tag that op 1 calls as a host
                        // function number.
                        stack.a(frame.b + arg_a, 4, codeInts[frame.a_3++]);
                        break;
                    case 1: {
                        // B - 1 is the argument count. A B of 0 gives -1, which means the
                        // arguments run up to top as an earlier op left it; otherwise top is set
                        // just past the last argument.
                        short nargs = (short)(codeShortsB[frame.a_3] - 1);
                        short nresults = codeShortsC[frame.a_3++];

                        if (nargs != -1) {
                            setTop(frame.b + arg_a + nargs + 1);
                        } else {
                            nargs = (short)(top - frame.b - arg_a - 1);
                        }

                        // b_3 records a nonzero C. After results arrive, top is reset to frame.b +
                        // c_2 when b_3 is set.
                        frame.b_3 = nresults != 0;

                        int base = frame.b + arg_a;
                        int type = stack.a_2[frame.b + arg_a];
                        // Tag 0 here holds a closure. Its frame starts just above it, its results
                        // go back to slot base, and isCall lets op 28 resume this frame in the
                        // same loop.
                        if (type == 0) {
                            c callee = pushFrame((i)stack.a(frame.b + arg_a),
                                    base + 1, base, nargs, true);
                            callee.a_3();

                            frame = callee;
                            fn = frame.a_2;
                            proto = fn.a;
                            ensureStackSize(proto.c_2 + frame.b + 6);
                            codeBytes = proto.a;
                            codeShortsA = proto.a_2;
                            codeShortsB = proto.b;
                            codeShortsC = proto.c;
                            codeInts = proto.a_3;
                            tORV = frame.c;
                            break;
                        }

                        if (type == 4) {
                            // Arguments start at A + 1. The results the host pushed at top are
                            // copied down to A onward, and top is set after them. With A 3 and two
                            // results at 7 and 8 (top 9), they land in 3 and 4 and top becomes 5.
                            int num1 = invokeHostFunction(stack.b[frame.b + arg_a],
                                    frame, arg_a + 1);
                            int src = top - frame.b - num1;

                            stack.b(frame.b + src, frame.b + arg_a, num1);

                            setTop(frame.b + arg_a + num1);

                            if (frame.b_3) {
                                setTop(frame.b + proto.c_2);
                            }

                            // A nonzero status stops execute here. The pc is already past this
                            // call, so resume() goes on with the next instruction.
                            if (status != 0) {
                                return;
                            }
                            break;
                        }

                        throw new RuntimeException(new StringBuffer().append("Tried to call a non-function: ").append(type).toString());
                    }
                    case 6:
                        stack.a(frame.b + arg_a,
                                stack.a(frame.b + codeShortsB[frame.a_3++]));
                        break;
                    case 35: {
                        short k = codeShortsB[frame.a_3++];
                        // Upvalue B of the running closure is read into A; op 36 writes A into it.
                        e uv = fn.a_3[k];
                        stack.a(frame.b + arg_a, uv.a());
                        break;
                    }
                    case 36: {
                        short k = codeShortsB[frame.a_3++];
                        e uv = fn.a_3[k];
                        uv.a(stack.a(frame.b + arg_a));
                        break;
                    }
                    case 9:
                        frame.a(arg_a, codeShortsB[frame.a_3++]);
                        break;
                    case 20: {
                        // Concatenates registers B to C into A, working down from C. Each run of
                        // non-null registers is joined in order in front of the string so far, and
                        // a null register is skipped. Registers 2, 3 and 4 holding "a", "b" and
                        // "c" give "abc" in one run. Only C's value may be an n for
                        // constantToString to look up; the other registers are cast to String.
                        short first = codeShortsB[frame.a_3];
                        short last = codeShortsC[frame.a_3++];
                        int pos = last;
                        String s = constantToString(proto, stack.a(frame.b + pos));
                        pos--;
                        while (first <= pos) {
                            String s2 = s;
                            if (s != null) {
                                int k = 0;
                                int idx = pos;
                                while (first <= idx) {
                                    Object item = stack.a(frame.b + idx);
                                    idx--;
                                    if (item == null) {
                                        break;
                                    }
                                    k++;
                                }

                                if (k > 0) {
                                    StringBuffer sb = new StringBuffer();
                                    for (int p = pos - k + 1; p <= pos; p++) {
                                        sb.append(constantToString(proto, (String)stack.a(frame.b + p)));
                                    }
                                    sb.append(s2);
                                    s = sb.toString();
                                    pos -= k;
                                }
                            }
                            if (first <= pos) {
                                pos--;
                            }
                        }

                        stack.a(frame.b + arg_a, s);
                        break;
                    }
                    case 32: {
                        short val = codeShortsB[frame.a_3];
                        short setCounter = codeShortsC[frame.a_3++];
                        // B is the count of values after A; a B of 0 means every value up to top.
                        int num = val;
                        int block = setCounter;

                        if (num == 0) {
                            num = top - frame.b - arg_a - 1;
                        }

                        // The block number is then the whole next word, put together from the
                        // fields held at the next pc.
                        if (block == 0) {
                            block = codeShortsB[frame.a_3] << 23 | codeShortsC[frame.a_3] << 14
                                    | codeShortsA[frame.a_3] << 6 | codeBytes[frame.a_3];
                            frame.a_3++;
                        }

                        // Each block holds 50 entries: block 2 writes values 1..num at keys
                        // (offset + idx) << 12, that is 51.0, 52.0 and so on.
                        int offset = (block - 1) * 50;
                        o table = (o)stack.a(frame.b + arg_a);
                        for (int idx = 1; idx <= num; idx++) {
                            table.a(offset + idx << 12, stack.a(frame.b + arg_a + idx), true);
                        }

                        break;
                    }
                    case 8: {
                        // Loads true (4096) or false (0) with tag 1, and a nonzero C skips the
                        // next instruction.
                        stack.a(frame.b + arg_a, 1, codeShortsB[frame.a_3] != 0 ? 4096 : 0);
                        if (codeShortsC[frame.a_3++] != 0) {
                            frame.a_3++;
                        }

                        break;
                    }
                    case 25: {
                        // A register counts as true when its int is nonzero. When that truth
                        // differs from C, the next instruction is skipped.
                        boolean reg = stack.b[frame.b + arg_a] != 0;
                        boolean negated = codeShortsC[frame.a_3++] != 0;
                        if (reg != negated) {
                            frame.a_3++;
                        }
                        break;
                    }
                    case 22:
                    case 23:
                    case 24: {
                        short arg_b = codeShortsB[frame.a_3];
                        short arg_c = codeShortsC[frame.a_3++];

                        Object rkb;
                        // Register operands are read directly. Constants go through
                        // resolveOperand, which also turns tag 3 constants into strings.
                        if (arg_b - 256 < 0) {
                            rkb = stack.a(frame.b + arg_b);
                        } else {
                            rkb = resolveOperand(frame, arg_b, proto);
                        }

                        boolean bIsNum = rkb instanceof n;
                        int bInt = bIsNum ? ((n)rkb).b : 0;

                        Object rkc;
                        if (arg_c - 256 < 0) {
                            rkc = stack.a(frame.b + arg_c);
                        } else {
                            rkc = resolveOperand(frame, arg_c, proto);
                        }

                        boolean cIsNum = rkc instanceof n;
                        int cInt = cIsNum ? ((n)rkc).b : 0;
                        boolean jumpCond;

                        // Two n values compare by their raw ints, two strings by equals or
                        // compareTo, and any other pair by reference, so 1.0 never equals "1".
                        if (bIsNum && cIsNum) {
                            if (opcode == 22) {
                                // numbers within 40 (about 0.01) count as equal
                                jumpCond = Math.abs(bInt - cInt) < 40;
                            } else if (opcode == 23) {
                                jumpCond = bInt < cInt;
                            } else {
                                jumpCond = bInt <= cInt;
                            }
                        } else if (rkb instanceof String && rkc instanceof String) {
                            if (opcode == 22) {
                                jumpCond = rkb.equals(rkc);
                            } else if (opcode == 23) {
                                jumpCond = ((String)rkb).compareTo((String)rkc) < 0;
                            } else {
                                jumpCond = ((String)rkb).compareTo((String)rkc) <= 0;
                            }
                        } else {
                            jumpCond = rkb == rkc;
                        }

                        // A gives the expected result. When the comparison does not match it (A 0
                        // and true, or A nonzero and false), the next instruction is skipped.
                        if (jumpCond == (arg_a == 0)) {
                            frame.a_3++;
                        }

                        break;
                    }
                    case 19: {
                        int len = 0;
                        Object operand = stack.a(frame.b + codeShortsB[frame.a_3++]);

                        if (operand instanceof o) {
                            o t = (o)operand;
                            // A table reports t.a() and a string its length, shifted left 12;
                            // anything else gives 0.0. For example, "abc" gives 12288.
                            len = t.a() << 12;
                        } else if (operand instanceof String) {
                            String s = (String)operand;
                            len = s.length() << 12;
                        }

                        stack.a(frame.b + arg_a, 2, len);
                        break;
                    }
                    case 7: {
                        int k = codeInts[frame.a_3++];

                        // The constant index comes from the wide operand, and tag 3 constants
                        // become strings through constantToString.
                        if (proto.a_4.a_2[k] == 3) {
                            stack.a(frame.b + arg_a, constantToString(proto, proto.a_4.a(k)));
                        } else {
                            stack.a(frame.b + arg_a, proto.a_4.a(k));
                        }

                        break;
                    }
                    case 18: {
                        int rkbNum = stack.b[frame.b + codeShortsB[frame.a_3++]];
                        // A zero int gives true (4096) and any other value gives false.
                        stack.a(frame.b + arg_a, 1, (rkbNum != 0) ? 0 : 4096);
                        break;
                    }
                    case 17: {
                        int v = -stack.b[frame.b + codeShortsB[frame.a_3++]];
                        stack.a(frame.b + arg_a, 2, v);
                        break;
                    }
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16: {
                        short arg_b = codeShortsB[frame.a_3];
                        short arg_c = codeShortsC[frame.a_3++];
                        int v = 0;

                        int numB;
                        // Operands from 256 up read the constant's raw int from a_4.b at index B -
                        // 256.
                        if (arg_b - 256 < 0) {
                            numB = stack.b[frame.b + arg_b];
                        } else {
                            numB = proto.a_4.b[arg_b - 256];
                        }

                        int numC;
                        if (arg_c - 256 < 0) {
                            numC = stack.b[frame.b + arg_c];
                        } else {
                            numC = proto.a_4.b[arg_c - 256];
                        }

                        switch (opcode) {
                            case 11:
                                v = numB + numC;
                                break;
                            case 12:
                                v = numB - numC;
                                break;
                            case 13:
                                // The product is taken in long and shifted back: 1.5 (6144) times
                                // 2.0 (8192) is 50331648, and >> 12 gives 12288, which is 3.0.
                                v = (int)((long)numB * numC >> 12);
                                break;
                            case 14:
                                // The dividend is shifted up first to keep 12 fraction bits: 3.0 /
                                // 2.0 gives (12288 << 12) / 8192 = 6144. A zero divisor throws
                                // ArithmeticException.
                                v = (int)(((long)numB << 12) / numC);
                                break;
                            case 15:
                                if (numC != 0) {
                                    // Remainder B - floor(B / C) * C. For 7.0 mod 3.0 the quotient
                                    // is 9557, the shifts floor it to 8192 (2.0), and 28672 -
                                    // 24576 gives 4096, which is 1.0. A zero divisor falls through
                                    // to case 16 and yields B.
                                    int quotient = (int)(((long)numB << 12) / numC);
                                    v = numB - (int)((long)(quotient >> 12 << 12) * numC >> 12);
                                    break;
                                }
                            case 16:
                                v = numB;
                                break;
                            default:
                                break;
                        }

                        stack.a(frame.b + arg_a, 2, v);
                        break;
                    }
                    case 33:
                        frame.c(arg_a);
                        frame.a_3++;
                        break;
                    case 37: {
                        short k = codeShortsB[frame.a_3++];
                        // Creates an empty table, passing the size from decodeFloat(B) as its last
                        // constructor argument.
                        stack.a(frame.b + arg_a, new o(3, 0, 0, decodeFloat(k)));
                        break;
                    }
                    case 2: {
                        int k = codeInts[frame.a_3++];
                        // Reads fn.a_2 at the constant's raw int; op 3 writes A there. Op 34
                        // passes this same fn.a_2 to each new closure.
                        stack.a(frame.b + arg_a, fn.a_2.a_2(proto.a_4.b[k]));
                        break;
                    }
                    case 3: {
                        int k = codeInts[frame.a_3++];
                        fn.a_2.a(proto.a_4.b[k], stack.a(frame.b + arg_a));
                        break;
                    }
                    case 4: {
                        short arg_b = codeShortsB[frame.a_3];
                        short arg_c = codeShortsC[frame.a_3++];
                        o table = (o)stack.a(frame.b + arg_b);
                        Object val;

                        // A constant key tagged 2 is looked up with b_3 and any other constant
                        // with a_2. A register key always uses b_3 with its raw int.
                        if (arg_c >= 256) {
                            if (proto.a_4.a_2[arg_c - 256] == 2) {
                                val = table.b_3(proto.a_4.b[arg_c - 256]);
                            } else {
                                val = table.a_2(proto.a_4.b[arg_c - 256]);
                            }
                        } else {
                            val = table.b_3(stack.b[frame.b + arg_c]);
                        }

                        stack.a(frame.b + arg_a, val);
                        break;
                    }
                    case 5: {
                        short arg_b = codeShortsB[frame.a_3];
                        short arg_c = codeShortsC[frame.a_3++];
                        // A is the table, B the key and C the value, which may be a register or a
                        // constant. Constant keys tagged 2 use the three-argument a() and other
                        // constants the two-argument form.
                        o table = (o)stack.a(frame.b + arg_a);
                        Object val = resolveOperand(frame, arg_c, proto);

                        if (arg_b >= 256) {
                            if (proto.a_4.a_2[arg_b - 256] == 2) {
                                table.a(proto.a_4.b[arg_b - 256], val, false);
                            } else {
                                table.a(proto.a_4.b[arg_b - 256], val);
                            }
                        } else {
                            table.a(stack.b[frame.b + arg_b], val, false);
                        }

                        break;
                    }
                    case 34: {
                        int k = codeInts[frame.a_3++];
                        // The new closure gets prototype a_5[k]. One pseudo-instruction per
                        // upvalue follows, and each is consumed here, so the main loop never runs
                        // them.
                        h child = proto.a_5[k];
                        i closure = new i(child, fn.a_2);
                        stack.a(frame.b + arg_a, closure);

                        int count = child.b_4;
                        for (int slot = 0; slot < count; slot++) {
                            byte kind = codeBytes[frame.a_3];
                            short ref = codeShortsB[frame.a_3];
                            frame.a_3++;
                            switch (kind) {
                                // Kind 6 captures register ref of this frame through frame.a_2,
                                // and kind 35 shares this closure's upvalue ref. Any other kind
                                // leaves the slot unset.
                                case 6: {
                                    closure.a_3[slot] = frame.a_2(ref);
                                    break;
                                }

                                case 35: {
                                    closure.a_3[slot] = fn.a_3[ref];
                                    break;
                                }

                                default:
                                    break;
                            }
                        }

                        break;
                    }
                    case 10: {
                        short arg_b = codeShortsB[frame.a_3];
                        short arg_c = codeShortsC[frame.a_3++];
                        o table = (o)stack.a(frame.b + arg_b);
                        Object val;

                        if (arg_c >= 256) {
                            val = table.a_2(proto.a_4.b[arg_c - 256]);
                        } else {
                            val = table.b_3(stack.b[frame.b + arg_c]);
                        }

                        stack.a(frame.b + arg_a, val);
                        stack.a(frame.b + arg_a + 1, table);
                        break;
                    }
                    case 27: {
                        short arg_b = codeShortsB[frame.a_3];
                        frame.a_3++;
                        int bottom = frame.b;
                        // This frame's upvalues are closed before its slots are reused by the
                        // callee.
                        closeUpvalues(bottom);

                        // B - 1 arguments, or every value up to top when B is 0.
                        int arg_c = arg_b - 1;
                        if (arg_c == -1) {
                            arg_c = top - frame.b - arg_a - 1;
                        }

                        frame.b_3 = false;
                        Object fnObj = stack.a(frame.b + arg_a);
                        int newBase = tORV + 1;
                        // The function and its arguments move down to the return slot tORV, so the
                        // callee replaces this frame and its base becomes tORV + 1.
                        setRegister(bottom + arg_a, tORV, arg_c + 1);
                        setTop(tORV + arg_c + 1);

                        // A closure reuses this frame object: base, count and closure are replaced
                        // and the pc restarts. isCall is kept, so the later return goes where this
                        // frame's return would have gone.
                        if (fnObj instanceof i) {
                            frame.b = newBase;
                            frame.d = arg_c;
                            frame.a_2 = (i)fnObj;
                            frame.a_3();
                        } else {
                            // Anything else must be an n holding a host function number.
                            if (!(fnObj instanceof n)) {
                                f.a(new StringBuffer().append("Tried to call a non-function: ").append(fnObj).toString());
                            }
                            VirtualMachine thread = this;
                            callHost(((n)fnObj).b, newBase, tORV, arg_c);
                            // callHost has already popped its own frame, so this is the frame
                            // making the tail call. It is popped because its work ends with this
                            // call.
                            c hostFrame = obtainFrame();
                            thread.popFrame();

                            if (thread != this) {
                                if (thread.frameDepth == 0 && this.nextThread == thread) {
                                    this.nextThread = thread.nextThread;
                                    thread.nextThread = null;
                                    this.nextThread.obtainFrame();
                                    stack.a(top++, 1, 4096);
                                }
                                if ((frame = obtainFrame()).a_2 == null) {
                                    return;
                                }
                            } else {
                                // Once the host function is done, a frame that was not entered
                                // through a call instruction has nothing to resume in this loop,
                                // so control goes back to the Java caller. From the outermost
                                // frame, that ends the run.
                                if (!hostFrame.a_4) {
                                    if (frameDepth == 0) {
                                        status = 2;
                                    }
                                    return;
                                }
                                // The caller resumes in this loop. When its b_3 is set, frame.b is
                                // called with its prototype's c_2.
                                if ((frame = obtainFrame()).b_3) {
                                    frame.b(frame.a_2.a.c_2);
                                }
                            }
                        }

                        fn = frame.a_2;
                        proto = fn.a;
                        ensureStackSize(proto.c_2 + frame.b + 6);
                        codeBytes = proto.a;
                        codeShortsA = proto.a_2;
                        codeShortsB = proto.b;
                        codeShortsC = proto.c;
                        codeInts = proto.a_3;
                        tORV = frame.c;
                        break;
                    }
                    case 28: {
                        short arg_b = codeShortsB[frame.a_3++];
                        short arg_c = (short)(arg_b - 1);
                        int statement = frame.b;
                        closeUpvalues(statement);

                        if (arg_c == -1) {
                            // With B of 0 the count runs from A to top, one less than op 27's
                            // count because there is no function slot.
                            arg_c = (short)(top - frame.b - arg_a);
                        }

                        // The results move down to the return slot tORV and top is set just past
                        // them. Two results with tORV 4 fill slots 4 and 5, and top becomes 6.
                        setRegister(frame.b + arg_a, tORV, arg_c);
                        setTop(tORV + arg_c);

                        // A frame entered by op 1 returns into its caller within this loop. The
                        // caller's cached arrays are reloaded, and a caller with b_3 set gets top
                        // reset to its base plus c_2.
                        if (frame.a_4) {
                            popFrame();
                            frame = obtainFrame();
                            fn = frame.a_2;
                            proto = fn.a;
                            ensureStackSize(proto.c_2 + frame.b + 6);
                            codeBytes = proto.a;
                            codeShortsA = proto.a_2;
                            codeShortsB = proto.b;
                            codeShortsC = proto.c;
                            codeInts = proto.a_3;
                            tORV = frame.c;

                            if (frame.b_3) {
                                setTop(frame.b + proto.c_2);
                            }
                        } else {
                            popFrame();

                            // When the outermost frame returned, resume() will refuse to run
                            // again. An iterator called by op 31 returns to that op instead.
                            if (frameDepth == 0) {
                                status = 2;
                            }

                            return;
                        }

                        break;
                    }
                    case 21: {
                        int offset = codeInts[frame.a_3++];
                        // jump offsets are stored with a bias of 131071
                        frame.a_3 += offset - 131071;
                        break;
                    }
                    case 29: {
                        int offset = codeInts[frame.a_3++];
                        // A holds the index, A + 1 the limit and A + 2 the step. The index grows
                        // by step, and while it stays within the limit (<= for a positive step, >=
                        // otherwise) the loop jumps back and A + 3 gets the new value. With init
                        // 1.0, limit 3.0 and step 1.0, A + 3 takes 1.0, 2.0 and 3.0, and the loop
                        // stops at 4.0.
                        int index = stack.b[frame.b + arg_a];
                        int v3 = stack.b[frame.b + arg_a + 1];
                        int step = stack.b[frame.b + arg_a + 2];
                        int next = index + step;
                        stack.a(frame.b + arg_a, 2, next);

                        if (step > 0 ? next <= v3 : next >= v3) {
                            frame.a_3 += offset - 131071;
                            stack.a(frame.b + arg_a + 3, 2, next);
                        } else {
                            frame.a(arg_a);
                        }

                        break;
                    }
                    case 30: {
                        int offset = codeInts[frame.a_3++];
                        // Subtracting step once lets the first op 29 add it back before the first
                        // test.
                        int init = stack.b[frame.b + arg_a];
                        int step = stack.b[frame.b + arg_a + 2];
                        stack.a(frame.b + arg_a, 2, init - step);
                        frame.a_3 += offset - 131071;
                        break;
                    }
                    case 31: {
                        short nvars = codeShortsC[frame.a_3++];
                        // Top goes to A + 6, and the iterator, state and control value in A to A +
                        // 2 are copied to A + 3 through A + 5, the slots callFunction expects just
                        // below top.
                        setTop(frame.b + arg_a + 6);
                        stack.b(frame.b + arg_a, frame.b + arg_a + 3, 3);
                        callFunction(2);
                        frame.a(arg_a + 3 + nvars);
                        frame.b();

                        // A non-nil first result becomes the new control value in A + 2, and a nil
                        // result skips the next instruction.
                        Object first = stack.a(frame.b + arg_a + 3);
                        if (first != null) {
                            stack.a(frame.b + arg_a + 2, first);
                        } else {
                            frame.a_3++;
                        }
                        break;
                    }
                    case 26: {
                        short arg_b = codeShortsB[frame.a_3];
                        short cInt = codeShortsC[frame.a_3++];

                        int reg = stack.b[frame.b + arg_b];
                        // When the truth of B matches C (true with C nonzero, or false with C
                        // zero), B is copied to A; otherwise the next instruction is skipped.
                        if ((reg != 0) != (cInt == 0)) {
                            stack.a(frame.b + arg_a, stack.a(frame.b + arg_b));
                        } else {
                            frame.a_3++;
                        }

                        break;
                    }
                    case 38:
                        frame.b(arg_a, codeShortsB[frame.a_3++] - 1);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
