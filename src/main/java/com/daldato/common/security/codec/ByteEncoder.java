package com.daldato.common.security.codec;

import android.util.Base64;

/**
 * Turns cipher bytes into text that can travel in JSON: Base64 on one line.
 */
public class ByteEncoder {

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
