package config;

/**
 * Saved settings shared by the screens: the region (cfg byte 2) and the volume-menu value.
 */
public final class GameConstants {
    /**
     * Plain statics: every screen sees the same values, and they start at 0 in a new process.
     */
    public static int region;
    public static int settingValue;
}
