/*
 * Hashes bytes with MD5 and writes the digest as a non-negative integer in the given radix. On any
 * exception it logs a warning and returns null.
 */
package com.duapps.gifmaker.util;

import com.briromex.base.log.Logger;

import java.math.BigInteger;
import java.security.MessageDigest;

public class CodecUtils {
    public static String md5Base36(byte[] bytes) {
        return md5ToRadix(bytes, 36);
    }

    public static String md5ToRadix(byte[] bytes, int scale) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            // The 16 digest bytes are read as a signed number and made non-negative, so leading
            // zeros vanish and the string length varies.
            BigInteger bi = new BigInteger(md.digest()).abs();
            result = bi.toString(scale);
        } catch (Exception e) {
            Logger.warn("CodecUtils", "Should never happen! Exception: " + e);
        }
        return result;
    }
}
