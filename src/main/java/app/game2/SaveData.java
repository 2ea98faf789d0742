/*
 * A plain record with no methods. Construction allocates playTime (4 bytes), buffer32 (32 bytes)
 * and items, a 99 by 6 int grid of 594 values, which is 2376 bytes of int data per instance. The
 * three ProgressData references start null and all numbers start at zero.
 */
package app.game2;

public final class SaveData {
    public int posX;
    public int posY;
    public int flags;
    public int nextExp;
    public int soldiers;
    public int difficulty;
    public short attackBonus;
    public short defenseBonus;
    public byte passThroughCount;
    public byte mode;
    public byte dropMode;
    public int numStage;
    public ProgressData playerActor;
    public ProgressData selected;
    public ProgressData linkedActor;
    public int stage;
    public int savedX;
    public int savedY;
    public short hp;
    public short maxHp;
    public short mp;
    public short maxMp;
    public short gold;
    public byte level;
    public int exp;
    public short attack;
    public short defense;
    public short killCount;
    public int money;
    public int weaponIndex;
    public int armorIndex;
    public int accessoryIndex;
    public int charmIndex;
    public int weaponId;
    public int armorId;
    public int accessoryId;
    public int charmId;
    public byte actionCounter;
    public byte itemCount;
    public byte[] playTime = new byte[4];
    /**
     * Rows are indexed 0 to 98 and columns 0 to 5.
     */
    public int[][] items = new int[99][6];
    public byte[] buffer32 = new byte[32];
}
