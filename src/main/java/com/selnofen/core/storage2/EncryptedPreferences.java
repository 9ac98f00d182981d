/*
 * Stores strings, integers, booleans and longs in a SharedPreferences file, keeping every value as
 * text encrypted by the supplied StringCipher. Each put turns the value into text with
 * String.valueOf, encrypts it and commits it under a key that is itself passed through the cipher
 * when the encrypted flag is set. Each get applies the same key step, decrypts the stored text and
 * parses it back to the requested type. During reads, cipher errors and null pointers are logged
 * and rethrown, while any other failure is logged and answered with the caller's default.
 */
package com.selnofen.core.storage2;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnofen.core.crypto.Cipher;
import com.selnofen.core.crypto.StringCipher;
import com.selnofen.core.errors.CryptoException;
import com.selnofen.core.errors.ErrorLogger;
import com.selnofen.core.init.Bootstrap;

public class EncryptedPreferences implements KeyValueStore {

    /**
     * Source bytes for decode; each entry is a difference added to a running character value, so
     * an entry only means something as part of a run read from a given start index.
     */
    private static final byte[] ENCODED = {74, 100, -55, -11, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12,
            1, 13, -70, 65, 4, -2, -51, 44, -1, -4, -8, -5, 12, -71, 0, -10, 12, -14, 74, -7, 19, -64, 30, 2, -69, 72,
            4, -6, 10, -12, -9, 10, -4, 16, -22, -3, 14, -41, 34, -2, -8, -64, 0, -10, 12, -14, 50, 32, -3, -10, 4, -8,
            -72, 72, 9, -58, -27, 4, 77, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -70, 65,
            4, -2, -77, 0, -10, 12, -14, 74, -7, 19, -64, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12,
            1, 13, -70, 56, -3, 14, -41, 34, -2, -8, -64, 0, -10, 12, -14, 74, -7, 19, -64, 17, -3, 17, -4, -14, -2,
            -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -70, 65, 4, -2, -41, 34, -2, -8, -64, 0, -10, 12, -14, 74, -7,
            19, -64, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -70, 56, -3, 14, -51, 44, -1,
            -4, -8, -5, 12, -71, 0, -10, 12, -14, 74, -7, 19, -64, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12,
            -14, 8, -12, 1, 13, -70, 56, -3, 14, -34, 32, -3, -10, 4, -8, -64, 0, -10, 12, -14, 74, -7, 19, -64, -3, 14,
            -34, 32, -3, -10, 4, -8, -64, 0, -10, 12, -14, 50, 32, -3, -10, 4, -8, -72, 72, 9, -58, -27, 4, 77, -3, 14,
            -51, 44, -1, -4, -8, -5, 12, -71, 0, -10, 12, -14, 50, 32, -3, -10, 4, -8, -72, 72, 9, -58, -27, 4, 77, 17,
            -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -70, 65, 4, -2, -44, 36, 5, -77, 0, -10,
            12, -14, 74, -7, 19, -64, -3, 14, -44, 36, 5, -77, 0, -10, 12, -14, 50, 32, -3, -10, 4, -8, -72, 72, 9, -58,
            -27, 4, 77, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -70, 56, -3, 14, -44, 36,
            5, -77, 0, -10, 12, -14, 74, -7, 19, -64, 29, 12, -1, 0, 4, -85, 82, -19, 20, -18, -70, 45, 38, -10, -1,
            -77, 53, 10, 10, 8, -17, 17, -3, 17, -4, -14, -2, -21, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13, -70, 52, 8,
            -8, -5, 16, -75, 0, -10, 12, -14, 81, -14, 7, 1, 6, -18, -70, 64, 10, -1, -77, 85, -22, 10, 8, -17, 13, -84,
            69, 11, -4, -3, -78, 83, -13, -4, -70, 76, -30, 33, -14, 0, -2, 12, -14, 8, -12, 1, 13};
    private static int decodeMask = 31;

    private final SharedPreferences prefs;
    private final StringCipher cipher;
    /**
     * Controls only whether keys are transformed; values are encrypted on every put and decrypted
     * on every get whatever this flag holds.
     */
    private final boolean encrypted;

    static {
        // Constructed once when the class is first loaded, before any instance exists; the created
        // object is not kept.
        new Bootstrap();
    }

    public EncryptedPreferences(Context ctx, String storeName, StringCipher cipher, boolean encrypted){
        // A null cipher or store name is rejected before any preferences file is opened, with a
        // CryptoException rather than a NullPointerException.
        if( cipher == null || storeName == null ) {
            byte seed = ENCODED[13];
            throw new CryptoException(decode(371, seed, (byte) (seed | 0x25)));
        }
        // MODE_PRIVATE limits the file to this app, and the same storeName always opens the same
        // file, so two instances with one name share entries.
        this.prefs = ctx.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        this.cipher = cipher;
        this.encrypted = encrypted;
    }

    /**
     * Takes an already opened preferences instance and does no argument checks; the Cipher
     * parameter must be assignable to StringCipher for the field assignment to compile.
     */
    public EncryptedPreferences(SharedPreferences prefs, Cipher cipher, boolean encrypted) {
        this.prefs = prefs;
        this.cipher = cipher;
        this.encrypted = encrypted;
    }

    @Override
    public void put(String key, String value) {
        decode(334, ENCODED[4], ENCODED[399]);
        // Null values are refused before any key step or write, so a null never reaches the
        // cipher.
        if( value == null ) throw new NullPointerException(decode(-ENCODED[10], ENCODED[17], ENCODED[324]));
        putEncrypted(decrypt(key), value);
    }

    @Override
    public void put(String key, Integer value) {
        decode(110, ENCODED[399], ENCODED[399]);
        if( value == null ) throw new NullPointerException(decode(-ENCODED[10], ENCODED[17], ENCODED[324]));
        // Numbers are stored as decimal text, e.g. 42 becomes "42" before encryption, which the
        // Integer get parses back.
        putEncrypted(decrypt(key), String.valueOf(value));
    }

    @Override
    public void put(String key, Boolean value){
        decode(408, (byte) 24, ENCODED[399]);
        if( value == null ) throw new NullPointerException(decode(-ENCODED[10], ENCODED[17], ENCODED[324]));
        putEncrypted(decrypt(key), String.valueOf(value));
    }

    @Override
    public void put(String key, Long value){
        decode(270, (byte) -ENCODED[10], ENCODED[399]);
        if( value == null ) throw new NullPointerException(decode(-ENCODED[10], ENCODED[17], ENCODED[324]));
        putEncrypted(decrypt(key), String.valueOf(value));
    }

    /**
     * Deletes the entry for key, transforming the key the same way put does so the stored name
     * matches; commit blocks until the write ends.
     */
    public void encrypt(String key) {
        prefs.edit().remove(decrypt(key)).commit();
    }

    @Override
    public String get(String key, String defaultValue) {
        decode(199, (byte) (decodeMask & 0x77), ENCODED[399]);
        // The presence check returns the default without calling the cipher; because the key is
        // transformed again below, key encryption must give the same output for the same input
        // each time, or stored entries are never found.
        if( !prefs.contains(decrypt(key)) ) return defaultValue;

        String storedValue = prefs.getString(decrypt(key), defaultValue);
        try {
            // CryptoException and NullPointerException are logged and propagated; any other
            // Throwable is logged and falls through to return the default.
            return cipher.decrypt(storedValue);
        }
        catch (CryptoException e) {
            ErrorLogger.log(e);
            decode(163, ENCODED[20], ENCODED[13]);
            throw e;
        }
        catch (NullPointerException e) {
            ErrorLogger.log(e);
            decode(163, ENCODED[20], ENCODED[13]);
            throw e;
        }
        catch (Throwable e) {
            ErrorLogger.log(e);
            decode(163, ENCODED[20], ENCODED[13]);
        }

        return defaultValue;
    }

    @Override
    public Integer get(String key, Integer defaultValue) {
        decode(ENCODED[407] + 1, ENCODED[399], ENCODED[399]);
        Integer returnedValue = defaultValue;
        if( !prefs.contains(decrypt(key)) ) return returnedValue;

        String storedValue = prefs.getString(decrypt(key), String.valueOf(defaultValue));
        try {
            // Text that is not a number or is out of range, e.g. "2147483648", makes
            // Integer.valueOf throw NumberFormatException, which the Throwable branch turns into
            // the default.
            returnedValue = Integer.valueOf(cipher.decrypt(storedValue));
        }
        catch (CryptoException e) {
            ErrorLogger.log(e);
            decode(ENCODED[77], ENCODED[47], ENCODED[13]);
            throw e;
        }
        catch (NullPointerException e) {
            ErrorLogger.log(e);
            decode(ENCODED[77], ENCODED[47], ENCODED[13]);
            throw e;
        }
        catch (Throwable e) {
            ErrorLogger.log(e);
            decode(ENCODED[77], ENCODED[47], ENCODED[13]);
        }

        return returnedValue;
    }

    @Override
    public Boolean get(String key, Boolean defaultValue) {
        decode(236, (byte) (decodeMask & 0x78), ENCODED[399]);
        Boolean returnedValue = defaultValue;
        if( !prefs.contains(decrypt(key)) ) return returnedValue;

        String storedValue = prefs.getString(decrypt(key), String.valueOf(defaultValue));
        try {
            // Boolean.valueOf never throws: only "true" in any letter case gives true and all
            // other text gives false, so an unreadable value reads as false, not the default.
            returnedValue = Boolean.valueOf(cipher.decrypt(storedValue));
        }
        catch (CryptoException e) {
            ErrorLogger.log(e);
            decode(137, ENCODED[55], ENCODED[13]);
            throw e;
        }
        catch (NullPointerException e) {
            ErrorLogger.log(e);
            decode(137, ENCODED[55], ENCODED[13]);
            throw e;
        }
        catch (Throwable e) {
            ErrorLogger.log(e);
            decode(137, ENCODED[55], ENCODED[13]);
        }

        return returnedValue;
    }

    @Override
    public Long get(String key, Long defaultValue) {
        decode(304, (byte) -ENCODED[10], ENCODED[399]);
        Long returnedValue = defaultValue;
        if( !prefs.contains(decrypt(key)) ) return returnedValue;

        String storedValue = prefs.getString(decrypt(key), String.valueOf(defaultValue));
        try {
            // Text past Long.MAX_VALUE, e.g. "9223372036854775808", throws NumberFormatException
            // here and the default is returned.
            returnedValue = Long.valueOf(cipher.decrypt(storedValue));
        }
        catch (CryptoException e) {
            ErrorLogger.log(e);
            decode(358, ENCODED[459], ENCODED[13]);
            throw e;
        }
        catch (NullPointerException e) {
            ErrorLogger.log(e);
            decode(358, ENCODED[459], ENCODED[13]);
            throw e;
        }
        catch (Throwable e) {
            ErrorLogger.log(e);
            decode(358, ENCODED[459], ENCODED[13]);
        }

        return returnedValue;
    }

    // Keys are only passed through the cipher when key encryption is enabled.
    private String decrypt(String key) {
        // With the flag off keys are stored as given, so every put, get and removal on one store
        // must use the same flag to see its own entries.
        if( !encrypted ) return key;
        return cipher.encrypt(key);
    }

    private void putEncrypted(String key, String value) {
        String encryptedValue = cipher.encrypt(value);
        // The key arrives already transformed; commit writes synchronously and its boolean result
        // is not checked.
        prefs.edit().putString(key, encryptedValue).commit();
    }

    // Rebuilds a string from the encoded byte table; some callers ignore the result.
    private static String decode(int offset, byte length, byte seed) {
        byte[] table = ENCODED;
        // A length argument of n yields n + 14 characters.
        int size = length + 14;
        byte[] chars = new byte[size];
        // The index is raised before each table read, so the first read is at 412 - offset; the
        // first character comes from the seed alone.
        int index = 411 - offset;
        int value = 103 - seed;
        int pos = 0;
        while (true) {
            index++;
            chars[pos++] = (byte) value;
            // The hibyte form with 0 gives each char the low eight bits of its byte, and intern
            // returns the pooled instance.
            if (pos == size) return new String(chars, 0).intern();
            // Each later character is the previous value plus the table entry plus one.
            value = value + table[index] + 1;
        }
    }
}
