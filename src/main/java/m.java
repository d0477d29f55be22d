/**
 * The music player. A stand-in: the phone's player is not here, so it prints what it would play.
 */
final class m {
    static int loops;
    int track;

    void a(int track) {
        this.track = track;
        System.out.println("play " + track);
    }

    void b() {
        System.out.println("stop");
    }

    /**
     * Plays the game's track again.
     */
    static void a() {
        // Needs CGame.a_5 to be set; plays the last track again, or track 0 before any.
        CGame.a_5.a(CGame.a_5.track);
    }

    static void c(int loops) {
        m.loops = loops;
    }
}
