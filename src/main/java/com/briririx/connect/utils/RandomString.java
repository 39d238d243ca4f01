/*
 * Generates random strings of a fixed length by drawing each character independently from a symbol
 * set. By default this is the 62 ASCII letters and digits, drawn with a SecureRandom.
 */
package com.briririx.connect.utils;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

public class RandomString {

    public static final String upper;
    public static final String lower;
    public static final String digits = "0123456789";
    public static final String alphanum;
    static {
        upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        lower = upper.toLowerCase(Locale.ROOT);
        alphanum = upper + lower + digits;
    }

    public final Random random;

    public final char[] symbols;

    public final char[] buffer;

    /**
     * Requires a length of at least 1, at least two symbols and a non-null Random. A null symbols
     * string throws NullPointerException before the Random check is reached.
     */
    public RandomString(int length, Random random, String symbols) {
        if (length < 1) throw new IllegalArgumentException();
        if (symbols.length() < 2) throw new IllegalArgumentException();
        if (random == null) throw new IllegalArgumentException();
        this.random = random;
        this.symbols = symbols.toCharArray();
        this.buffer = new char[length];
    }

    public RandomString(int length, Random random) {
        this(length, random, alphanum);
    }

    public RandomString(int length) {
        this(length, new SecureRandom());
    }

    /**
     * Default: 21 characters from alphanum, giving 62^21 possible values.
     */
    public RandomString() {
        this(21);
    }

    /**
     * Fills the single reused buffer with symbols[nextInt(n)] at each position, uniform over the
     * symbol array. The returned String copies the buffer, which the next call overwrites.
     */
    public String nextString() {
        for (int idx = 0; idx < buffer.length; ++idx)
            buffer[idx] = symbols[random.nextInt(symbols.length)];
        return new String(buffer);
    }

}
