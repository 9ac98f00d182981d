/*
 * Turns a string into a level number from 1 to 7 and exposes those numbers as constants and as an
 * array. Every string it compares against is rebuilt at run time by decode, a running sum over the
 * ENCODED table. The static block and lookupLevel share the counterA and counterB fields with
 * decode. Those counters change as calls are made but never change any value that is returned.
 */
package com.selrotor;

final class AppLevel {

    private static int counterA = 0;
    private static int counterB = 1;
    /**
     * Table of per-character deltas read by decode. The static block and lookupLevel also pass
     * single entries of it as decode arguments, so editing one entry can change several decoded
     * strings at once.
     */
    private static final byte[] ENCODED = { 65, -110, 10, 104, 40, -5, -12, -1, -6, 10, -7, -21, 15, -15, 2, -5, -5, -4, -4, 43, -4, -43, 33, -12, 5, -47, 33, -7, -4, -29, 30, -15, 13, -13, -11, 47, -8, -6, -21, -28, 33, -12, 5, 29, -42, 43, -4, -39, 30, -15, 13, -13, -11, -5, -4, 2, -5, -4, 1, -5, -4, 0, 44, -7, 4, -8, -18, 9, -46, 29, 6, -3, -9, -1, 3, -5, -4, -1, -5, -4, -3, 43, -4, -43, 33, -12, 5, -38, 30, -15, 13, -13, -11, 29, -5, -13 };
    private static int seed = 178;
    public static final int LEVEL_1;
    public static final int LEVEL_2;
    public static final int LEVEL_3;
    public static final int LEVEL_4;
    public static final int LEVEL_5;
    public static final int LEVEL_6;
    /**
     * Holds 1 to 7, one more value than the LEVEL constants, because 7 is the fallback that
     * lookupLevel returns when nothing matches.
     */
    private static final int[] VALUES;

    static {
        // These calls run once, in source order, when the class initializes, and each one writes
        // counterA. The LEVEL constants get plain literals, so their values do not depend on what
        // decode produces.
        decode((byte) 89, (byte) -ENCODED[66], (byte) ENCODED[67]);
        LEVEL_1 = 1;
        final byte second = (byte) -ENCODED[6];
        decode(second, (byte) (second + 4), (byte) ENCODED[67]);
        LEVEL_2 = 2;
        decode((byte) 58, (short) 20, (byte) ENCODED[24]);
        LEVEL_3 = 3;
        final byte fourth = (byte) (ENCODED[30] + 1);
        decode(fourth, (byte) (fourth & 0x71), (byte) ENCODED[2]);
        LEVEL_4 = 4;
        decode((byte) (seed & 0x7f), (byte) -ENCODED[11], (byte) -ENCODED[10]);
        LEVEL_5 = 5;
        decode((byte) 74, (byte) (seed & 0x5c), (byte) ENCODED[32]);
        LEVEL_6 = 6;
        decode((byte) ENCODED[61], (byte) ENCODED[43], (byte) ENCODED[61]);
        VALUES = new int[] { 1, 2, 3, 4, 5, 6, 7 };
    }

    public static int[] values() {
        // Returns a fresh copy of the array, so a caller that changes the result cannot alter
        // VALUES or what later callers see.
        final int[] values = (int[]) AppLevel.VALUES.clone();
        return values;
    }

    static int lookupLevel(final String s) {
        // The tests are checked in order and the first match wins. A match on the first string
        // keeps the level at 1, the next five give 2 to 6, and anything else, including null,
        // gives 7.
        int level = 1;
        final byte b = (byte) ENCODED[61];
        if (!decode((byte) 77, b, (byte) b).equals(s)) {
            if (decode((byte) ENCODED[12], (byte) ENCODED[61], (byte) ENCODED[61]).equals(s)) {
                // The counterB update happens only on the level 2 and level 3 branches and has no
                // effect on the returned level.
                final int n = AppLevel.counterA + 53;
                AppLevel.counterB = n % 128;
                level = 2;
            } else if (decode((byte) ENCODED[4], (byte) ENCODED[61], (byte) ENCODED[61]).equals(s)) {
                final int n = AppLevel.counterA + 117;
                AppLevel.counterB = n % 128;
                level = 3;
            } else if (decode((byte) (seed & 0x6f), (byte) ENCODED[61], (byte) ENCODED[61]).equals(s)) {
                level = 4;
            } else if (decode((byte) -ENCODED[66], (byte) ENCODED[61], (byte) ENCODED[61]).equals(s)) {
                level = 5;
            } else if (decode((byte) 37, (byte) ENCODED[61], (byte) ENCODED[61]).equals(s)) {
                level = 6;
            } else {
                level = 7;
            }
        }
        return level;
    }

    protected AppLevel() {
        super();
    }

    // Builds a string from the encoded table, one running sum per character.
    private static String decode(final byte offset, final short start, final byte size) {
        final byte[] encoded = AppLevel.ENCODED;
        int position = 93 - offset;
        int value = start + 49;
        final byte[] chars = new byte[size + 4];
        int index = 0;
        while (true) {
            chars[index] = (byte) value;
            if (++index == chars.length) {
                // The String(byte[], int) constructor with a high byte of 0 maps each byte to a
                // character from 0 to 255. intern makes repeated decodes return the same instance.
                return new String(chars, 0).intern();
            }
            final byte delta = encoded[position];
            // The counterA writes depend only on counterB and do not feed into the decoded value.
            AppLevel.counterA = (AppLevel.counterB + 57) % 128;
            ++position;
            value = value + delta + 4;
            AppLevel.counterA = (AppLevel.counterB + 85) % 128;
        }
    }
}
