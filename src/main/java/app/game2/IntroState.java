package app.game2;

/**
 * Static state of the opening logo fade (phase 0, 10, 20, 30, 35, 100 with alpha and a hold timer)
 * and of the secret eight-step input sequence. flags bit 1: the fade has finished; bit 2: the
 * sequence was entered; bit 4 is set after bit 2.
 */
public final class IntroState {
    public static int phase;
    public static int alpha;
    public static int timer;
    public static int flags;
    // An entry of 0 marks its step as entered; every step starts un-entered.
    public static int[] sequence = {1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Indexes sequence, so it must stay within 0..7.
     */
    public static int seqIndex;
    public static int seqWait;
}
