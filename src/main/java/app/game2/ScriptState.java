package app.game2;

/**
 * Per-object script state. executeWith passes hitLeft, hitTop, hitRight and hitBottom through
 * ProgressData fields boxLeft to boxBottom.
 */
public final class ScriptState
{
    public int lifetime;
    public int variant;
    public AnimState subScript;
    public int fixedY;
    public ProgressData owner;
    public short targetX;
    public int hitLeft;
    public int hitBottom;
    public byte speed;
    public byte depth;
    public int hitTop;
    public int hitRight;
    public int category;
    public short targetY;
    public int velocityY;
    public int fixedX;
    public int x;
    public int y;
    public int flags;
    public int velocityX;
}
