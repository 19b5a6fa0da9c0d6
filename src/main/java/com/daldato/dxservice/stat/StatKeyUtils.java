package com.daldato.dxservice.stat;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * Makes keys for encrypting stat reports.
 */
public class StatKeyUtils {

    /**
     * A fresh 128-bit AES key from a secure random source, as Base64 text.
     */
    public static String generateKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }
}
