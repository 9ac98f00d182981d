/*
 * Assembles a string from fixed decoded pieces, choosing each piece by a flag. The constructor
 * opens encrypted preferences with a cipher built from a decoded string, reads one preference
 * once, and stores the result of AppInstallChecker.checkPackageInstalled. buildConsentString then
 * appends pieces in a fixed order, from a preference read anew on each call, that stored result,
 * the caller's argument and the stored preference.
 */
package com.selrotor;

import com.selnofen.core.crypto.Cipher;
import com.selnofen.core.storage2.EncryptedPreferences;
import com.selnofen.core.util.SdkContext;

final class ConsentStringBuilder {
    private final EncryptedPreferences prefs;
    /**
     * Read only in the constructor, so a later change to that preference shows up only in a new
     * builder.
     */
    private final boolean optedIn;
    private final boolean restricted;

    ConsentStringBuilder(SdkContext sdkContext) {
        Cipher cipher = new Cipher(decodeString(encoded[19], encoded[14], encoded[11]));
        this.prefs = new EncryptedPreferences(sdkContext.getContext(), decodeString(encoded[33], encoded[14], encoded[20]), cipher, true);
        // When the key is absent the default true is used.
        this.optedIn = this.prefs.get(decodeString(encoded[19], (byte) -encoded[47], (byte) 46), Boolean.valueOf(true));
        this.restricted = AppInstallChecker.checkPackageInstalled(sdkContext);
    }

    final String buildConsentString(boolean extended) {
        StringBuilder builder = new StringBuilder();
        // Read on every call, with true as the default, so the first piece appears unless this
        // preference was stored as false.
        if(this.prefs.get(decodeString(encoded[14], (byte) -encoded[47], (byte) 43), Boolean.valueOf(true)).booleanValue()) {
            builder.append(decodeString(66, (byte) (encoded[11] + 1), (byte) 49));
        }

        if(this.restricted) {
            // Each optional piece after the first is preceded by the same decoded prefix, so if
            // the first flag is false the result starts with that prefix.
            builder.append(decodeString((byte) (encoded[22] + 1), (byte) (encoded[11] + 1), (byte) 49)).append(decodeString(64, (byte) (encoded[11] + 1), (byte) 49));
        }

        if(extended) {
            builder.append(decodeString((byte) (encoded[22] + 1), (byte) (encoded[11] + 1), (byte) 49)).append(decodeString(65, (byte) (encoded[11] + 1), (byte) 49));
        }

        if(this.optedIn) {
            builder.append(decodeString((byte) (encoded[22] + 1), (byte) (encoded[11] + 1), (byte) 49)).append(decodeString(62, (byte) 22, (byte) 49));
        }

        // All flags false gives an empty string.
        return builder.toString();
    }

    // Decodes a string from the encoded table.
    private static String decodeString(int valueBase, byte lengthBase, byte offsetBase) {
        // The first byte is 115 - valueBase and each later byte is the previous one minus the next
        // table entry plus one, starting at index offsetBase + 5. The length is 23 - lengthBase,
        // so lengthBase must stay below 23. The high-byte String constructor maps each byte to a
        // char with a zero high byte, and intern makes equal results share one instance.
        byte[] table = encoded;
        int length = 23 - lengthBase;
        byte[] chars = new byte[length];
        int value = 115 - valueBase;
        int index = offsetBase + 4;
        int pos = 0;

        chars[pos] = (byte)value;
        ++index;
        while(pos != length - 1) {
            ++pos;
            value = value - table[index] + 1;
            chars[pos] = (byte)value;
            ++index;
        }

        return (new String(chars, 0)).intern();
    }

    private static final byte[] encoded = new byte[]{69, -98, 13, -93, 2, 17, -20, 8, -16, 14, 2, 21, -33, 14, 0, 2, -12, 14, -8, 12, -1, -13, 70, -53, 4, -18, -4, -2, 14, 2, -10, 77, -82, 15, 3, -17, 4, 14, 70, -84, 2, 12, -2, -6, 84, -74, 7, -19, 0, 12, 9, -1, -12, 17};
}
