/*
 * A plain data record with no methods: dozens of public numeric fields, plus a few arrays and an
 * AnimState, that other code reads and writes directly. Widths vary, so ranges matter: byte fields
 * hold -128 to 127 and short fields hold -32768 to 32767. Storing a larger value through a cast
 * wraps it; for example, (short) 32768 becomes -32768, and (byte) 200 becomes -56. SaveData holds
 * three references to instances of this class.
 */
package app.game2;

/**
 * Plain field holder; only dropInfo, elements and animState are created at construction, every
 * other reference starts null.
 */
public final class ProgressData {
    public byte hitTimer;
    public byte rank;
    public byte moveType;
    public int linkIndex;
    public byte invincibleTimer;
    public int power;
    public int lifeCounter;
    public int lifeTime;
    public int deathDelay;
    public int deathTimer;
    public int waitDelay;
    public int waitTimer;
    public int attackLeft;
    public int attackTop;
    public int attackRight;
    public int attackBottom;
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    public short minX;
    public short maxX;
    public byte facing;
    public short speed;
    public short timer;
    public byte jumpSpeedX;
    public int scriptId;
    public byte level;
    public short actorId;
    public short typeId;
    public byte defenseFlags;
    public short linkId;
    public byte effectC;
    public int typeFlags;
    public byte turnCount;
    public int stateFlags;
    public byte tick;
    public int attrFlags;
    public byte animOffset;
    public int statusFlags;
    public byte levelBase;
    public short[] script;
    public short pendingDialogue;
    public int powerBase;
    public short expReward;
    public int effect;
    public short goldReward;
    public int state;
    /**
     * Stored as short, like maxHealth, energy and maxEnergy, while posX and posY are int, so sums
     * of these values should be range-checked before they are cast back.
     */
    public short health;
    public int posX;
    public short maxHealth;
    public int posY;
    public short energy;
    public byte action;
    public short maxEnergy;
    public byte actionParam;
    public short attack;
    public int homeX;
    public short defense;
    public int homeY;
    public short attackBonus;
    public int targetX;
    public short defenseBonus;
    public int targetY;
    public short maxJumpHeight;
    public int jumpHeight;
    public int stateTimer;
    public int actionId;
    public int scriptArg;
    public int effectD;
    public int moveSteps;
    public byte landingSpeed;
    public byte depth;
    public byte jumpSpeedY;
    public int scriptPos;
    public byte fallSpeed;
    public int velX;
    public byte side;
    public int velY;
    /**
     * Fixed at two entries; index 2 or higher throws ArrayIndexOutOfBoundsException.
     */
    public byte[] dropInfo = new byte[2];
    /**
     * Fixed at four entries, so valid indexes are 0 to 3.
     */
    public byte[] elements = new byte[4];
    /**
     * Each ProgressData gets its own AnimState, so changing one instance's animState never affects
     * another.
     */
    public AnimState animState = new AnimState();
}
