/*
 * Holds one character's public, mutable state: level, exp, hp, mp, position, stat and modifier
 * arrays, per-category tables and its owning sprite.
 */
package app.game2;

public final class PlayerData {
   public gfx.Sprite owner;
   public int level;
   public short[] stats;
   public int exp;
   public short[][] equipTable;
   public short[][] skillTable;
   public short[][] itemTable;
   public short[] attackMods;
   public short[] defenseMods;
   public int hp;
   public int mp;
   public int posX;
   public int posY;
}
