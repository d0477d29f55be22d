/**
 * Script errors, and the tables that built-in 101 makes.
 */
final class f {
    /** The first table that built-in 101 made. */
    static o b;
    /** The table that built-in 101 puts in each new table's a_4; null until the game sets it. */
    static o c;

    /**
     * Only prints to standard error; it neither throws nor stops a script.
     */
    static void a(String message) {
        System.err.println(message);
    }
}
