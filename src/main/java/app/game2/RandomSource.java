/*
 * Holds one Random in a static field, created at class load.
 */
package app.game2;

import java.util.Random;

public final class RandomSource
{
    public static Random random;
    
    static {
        RandomSource.random = new Random();
    }
}
