package app.util;

public final class TextBuilder {
    // a builder that starts with the given text
    public static StringBuilder start(String text) {
        return new StringBuilder(text);
    }

    // adds part/whole of value to base, e.g. addPercent(200, 30, 100, 50) is 110
    public static int addPercent(int value, int part, int whole, int base) {
        // Multiplies before dividing, and the quotient truncates toward zero; value * part must
        // fit in an int.
        return value * part / whole + base;
    }
}
