package app.game2;

/**
 * Plain field holder; only bytesZ, bytesA0 and point are created at construction, every other
 * reference starts null.
 */
public final class ProgressData {
    public byte byteA;
    public byte byteA0;
    public byte byteB;
    public int valueB0;
    public byte byteC;
    public int valueC0;
    public int valueD;
    public int valueE;
    public int valueF;
    public int valueG;
    public int valueH;
    public int valueI;
    public int valueJ;
    public int valueK;
    public int valueL;
    public int valueM;
    public int valueN;
    public int valueO;
    public int valueP;
    public int valueQ;
    public short shortR;
    public short shortS;
    public byte byteT;
    public short shortU;
    public short shortV;
    public byte byteW;
    public int valueX;
    public byte byteY;
    public short shortA;
    public short shortB;
    public byte byteB0;
    public short shortC;
    public byte byteC0;
    public int valueD2;
    public byte byteD0;
    public int valueE2;
    public byte byteE0;
    public int valueF2;
    public byte byteF0;
    public int valueG2;
    public byte byteG0;
    /**
     * Starts null with no fixed length, unlike the two byte arrays below.
     */
    public short[] shortArray;
    public short shortH0;
    public int valueI2;
    public short shortI0;
    public int valueJ2;
    public short shortJ0;
    public int valueK2;
    public short shortK0;
    public int valueL2;
    public short shortL0;
    public int valueM2;
    public short shortM0;
    public byte byteN;
    public short shortN0;
    public byte byteO;
    public short shortO0;
    public int valueP2;
    public short shortP0;
    public int valueQ2;
    public short shortQ0;
    public int valueR2;
    public short shortR0;
    public int valueS2;
    public short shortS0;
    public int valueT2;
    public int valueT0;
    public int valueU2;
    public int valueU0;
    public int valueV2;
    public int valueV0;
    public byte byteW2;
    public byte byteW0;
    public byte byteX2;
    public int valueX0;
    public byte byteY2;
    public int valueY0;
    public byte byteZ2;
    public int valueZ0;
    /**
     * Two bytes, zero until written.
     */
    public byte[] bytesZ = new byte[2];
    public byte[] bytesA0 = new byte[4];
    /**
     * Each ProgressData gets its own AnimState, so changing one instance's point never affects
     * another.
     */
    public AnimState point = new AnimState();
}
