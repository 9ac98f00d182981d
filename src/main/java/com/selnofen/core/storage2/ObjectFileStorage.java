/*
 * Persists one object through a FileStorage, serializing it with a Codec on write and
 * deserializing the whole stored byte array on read. Write and read both call prepare on the
 * stream first; read returns null when exists2 reports nothing stored, and clear deletes only when
 * data exists.
 */
package com.selnofen.core.storage2;

import com.selnofen.core.errors.ErrorLogger;
import com.selnofen.core.init.Bootstrap;
import com.selnofen.core.storage.FileStorage;
import com.selnofen.core.util.Codec;

import java.io.FileNotFoundException;
import java.io.IOException;

class ObjectFileStorage implements ObjectStore{

    private static final byte[] ENCODED = {48, 67, -91, 118, -2, 13, -71, 77, -84, 83, -18, 21, -17, -69, 46, 39, -9, 0, -76,
            79, -13, 8, -5, -2, 17, -13, -4, 3, -60, 1, -9, 13, -13, 5, 78, -18, 21, -17, -61, 1, -9, 13, -13, 5, 78,
            -2, 13, -71, 77, -84, 80, -15, 18, 0, -83, 46, 39, -9, 0, -76, 73, 5, 2, 5, -1, 1, 7, -7, 15, -15, -61, 1,
            -9, 13, -13, 67, -2, 13, -71, 77, -84, 68, 1, 7, -7, 15, -15, -69, 70, 3, 3, -7, -55, -14, 5, 78, -13, -4,
            3, -60, 1, -9, 13, -13, 70, 3, 3, -7, -69, 68, 11, -10, 14, -83, 78, 1, 5, -84, 69, 19, -15, 10, 1, -1, -69,
            -14, 5, 78};

    private FileStorage stream;
    private Codec serializer;

    static {
        new Bootstrap();
    }

    ObjectFileStorage(FileStorage stream, Codec serializer) {
        this.stream = stream;
        this.serializer = serializer;
    }

    @Override
    public void write(Object data) throws IOException {
        stream.prepare();
        // Null is rejected after prepare has already run, so the stream is prepared even when
        // nothing is written.
        if (data != null) {
            byte[] bytes = serializer.serialize(data);
            stream.write(bytes, 0, bytes.length);
        } else {
            byte start = (byte) (ENCODED[24] - 1);
            throw new NullPointerException(decode(start, (byte) (start | 0x4c), ENCODED[110]));
        }

    }

    @Override
    public Object read() throws FileNotFoundException {
        stream.prepare();
        Object data = null;
        if (stream.exists2()) {
            byte[] bytes = stream.read();
            data = serializer.deserialize(bytes);
        } else {
            // Because write refuses null, a null result means nothing was stored.
            stream.prepare();
        }

        return data;
    }

    @Override
    public void clear() {

        if (stream.exists2()) {
            try {
                stream.delete();
            } catch (IOException e) {
                ErrorLogger.log(e);
                stream.prepare();
            }
        }
    }

    // Rebuilds a string from the encoded byte table.
    private static String decode(int first, byte offset, short length) {
        byte[] table = ENCODED;
        // A length of n yields 33 - n characters.
        int size = 33 - length;
        byte[] chars = new byte[size];
        int value = 115 - first;
        int index = 95 - offset;
        int pos = 0;
        while (true) {
            index++;
            chars[pos++] = (byte) value;
            if (pos == size) return new String(chars, 0).intern();
            // Unlike the preferences decoder there is no extra +1: each character is the previous
            // value plus the table entry, read from index 96 - offset onward.
            value = table[index] + value;
        }
    }
}
