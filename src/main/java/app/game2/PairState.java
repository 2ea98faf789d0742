package app.game2;

/**
 * Plain holder; first and second start null.
 */
public final class PairState {
    public int valueA;
    public int valueB;
    public int valueC;
    public AnimState first;
    public AnimState second;
}
