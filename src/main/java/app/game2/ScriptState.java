package app.game2;

/**
 * Per-object script state. executeWith passes angle, velX, velY and scaleX through ProgressData
 * fields N to Q.
 */
public final class ScriptState
{
    public int tileX;
    public int tileY;
    public AnimState subScript;
    public int flags;
    public ProgressData effectState;
    public byte animFrame;
    public int angle;
    public int scaleX;
    public int scaleY;
    public byte opacity;
    public int velX;
    public int velY;
    public short timer;
    public short animLength;
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    public int originX;
    public int originY;
}
