package app.game2;

/**
 * Plain holder; snapshot and source start null.
 */
public final class PairState {
    public int x;
    public int y;
    public int life;
    public AnimState snapshot;
    public AnimState source;
}
