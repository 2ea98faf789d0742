package app.game2;

import gfx.Sprite;

/**
 * Each array holds three slots; frames starts with three null sprites.
 */
public final class ArrayBlock {
    public byte count;
    public int[] redShifts = new int[3];
    public int[] greenShifts = new int[3];
    public int[] blueShifts = new int[3];
    public int[] intsE = new int[3];
    public Sprite[] frames = new Sprite[3];
}
