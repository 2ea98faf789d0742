package app.game2;

/**
 * Plain field holder with no behaviour; fixed-size arrays are allocated at construction so they
 * are never null unless reassigned.
 */
public final class SaveData {
    public int valueA;
    public int valueB;
    public int valueD;
    public int valueE;
    public int valueF;
    public int valueG;
    public int valueH;
    public short shortI;
    public short shortJ;
    public byte byteK;
    public byte byteL;
    public byte byteM;
    public int valueN;
    /**
     * Each ProgressData reference starts null; nothing here creates them.
     */
    public ProgressData progressO;
    public ProgressData progressP;
    public ProgressData progressQ;
    public int countA;
    public int countB;
    public int countC;
    public short shortD;
    public short shortE;
    public short shortF;
    public short shortG;
    public short shortH;
    public byte byteI;
    public int valueJ;
    public short shortK;
    public short shortL;
    public short shortM;
    public int valueNn;
    public int valueP;
    public int valueQ;
    public int valueR;
    public int valueS;
    public int valueT;
    public int valueU;
    public int valueV;
    public int valueW;
    public byte byteX;
    public byte byteZ;
    public byte[] buffer4 = new byte[4];
    /**
     * Allocated as 99 rows of 6 ints each, all zero until filled.
     */
    public int[][] table99x6 = new int[99][6];
    public byte[] buffer32 = new byte[32];
}
