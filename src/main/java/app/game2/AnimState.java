package app.game2;

/**
 * Per-object animation-script state, driven by ScriptRunner from /act.bin (animation id, sequence,
 * script offset and position, frame delay) and drawn by DialogBox.drawSprite. Plain field holder;
 * child starts null.
 */
public final class AnimState {
    // Set by ScriptRunner: animId picks the animation set and sequence the motion inside it;
    // imageId is the image of the current frame (ids above 1000 name a sprite set).
    public int animId;
    public int sequence;
    public int lastAnimId;
    public int lastSequence;
    public AnimState child;
    /**
     * A short, so offsets above 32767 cannot be stored; wider values cast into it wrap.
     */
    public short scriptOffset;
    public int scriptPos;
    public int delayCounter;
    public int frameDelay;
    public short flags;
    public byte layer;
    public short eventId;
    public short eventParam;
    public int direction;
    /**
     * Sprite-set ids above 1000 still fit in the short range of -32768..32767.
     */
    public short imageId;
    public short alpha;
    public short moveX;
    public short moveY;
    /**
     * Byte fields hold only -128..127; a larger shift wraps when cast in.
     */
    public byte shiftX;
    public byte shiftY;
    public short originX;
    public short originY;
    public short offsetX;
    public short offsetY;
    public short srcX;
    public short srcY;
    public int soundId;
    // Read by DialogBox.drawSprite: the frame inside the image and its size (the size is set by
    // ScriptRunner's frame opcodes 3, 11, 12 and 32); type is set by DialogBox and TileMap.
    public short frameIndex;
    public short frameWidth;
    public short frameHeight;
    public short type;
    // Map entities of TileMap: position and mirror flag.
    public int flag;
    public int x;
    public int y;
    // Used only by GameView code.
    public int spawnType;
    public int halfWidth;
    public int halfHeight;
    public int hitHeight;
    public int hitOffsetX;
    public int hitOffsetY;
    public int extentY;
    public byte moveStep;
    public int frameCount;
    public int offset;
    public int baseFrameHeight;
    public int velX;
    public int velY;
    public int targetX;
    public int targetY;
    public int scaleX;
    public int scaleY;
    public int state;
    public int mode;
}
