/*
 * Computes MD5-based checksums. getMD5Checksum returns a digest as an unsigned number in any
 * radix. getAppSignatureChecksum chains two steps: getMD5StringByBaidu renders a digest as 32
 * lowercase hex characters, and createSignIntByBaidu folds that text into a 32-bit decimal string.
 * Null input or a failed digest gives null rather than an exception.
 */
package com.alvarex.iplclient.utils;

import android.content.pm.Signature;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 编码算法·
 *
 */
public class CodecUtils {
    private static final boolean DEBUG_LOG = Flag.DEBUG_LOG;
    private static final String TAG = "CodecUtils";
    /**16进制基数*/
    public static final int HEX_RADIX = 16;

    /**
     * Takes characters 8 to 23 of the hex text, reads the first eight and the last eight as two
     * unsigned values, adds them and keeps the low 32 bits. Example: "00000001" and "ffffffff"
     * give 1 + 4294967295 = 4294967296, which masks to "0". Null or shorter input returns null.
     */
    private static String createSignIntByBaidu(String md5str) {
        if (md5str == null || md5str.length() < 32) {
            return null;
        }
        // 截取部分有效数字
        md5str = md5str.substring(8, 24);
        long p1 = 0;
        for (byte i = 0; i < 8; i++) {
            p1 = p1 * 16
                    + Integer.parseInt(md5str.substring(i, i + 1), 16);
        }
        long p2 = 0;
        for (byte i = 8; i < md5str.length(); i++) {
            p2 = p2 * 16
                    + Integer.parseInt(md5str.substring(i, i + 1), 16);
        }
        long p = p1 + p2;
        // 不能超过2的32次方
        p = p & ((long) Math.pow(2, 32) - 1);
        return String.valueOf(p);
    }

    public static String getAppSignatureChecksum(Signature signature) {
        if (signature == null) {
            if (DEBUG_LOG) {
                Log.w(TAG, "signature is null! ");
        	}
            return null;
        }
        // The signature's hex text is hashed, not its raw bytes.
        return createSignIntByBaidu(getMD5StringByBaidu(signature.toCharsString().getBytes()));
    }

    public static String getMD5Checksum(byte[] data) {
        return getMD5Checksum(data, Character.MAX_RADIX);
    }

    public static String getMD5Checksum(byte[] data, int radix) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            // BigInteger reads the digest as signed two's complement, and abs drops the sign.
            // toString omits leading zeros, so the length of the result varies; the default radix
            // is 36.
            final BigInteger bi = new BigInteger(md.digest());
            return bi.abs().toString(radix);
        } catch (Exception e) {
            if (DEBUG_LOG) {
        	    Log.e(TAG, "Should never happen! Exception: " + e);
    	    }
            return null;
        }
    }

    private static String getMD5StringByBaidu(byte[] s) {
        String ret = null;
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s);
            byte[] bytes = md.digest();
            char[] hexDigits = {
                    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
                    'c', 'd', 'e', 'f'
            };
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // b is widened to int, and masking before the unsigned shift keeps the index in
                // 0..15. For example, byte 0xA7 yields 'a' then '7'.
                sb.append(hexDigits[(b & 0xf0) >>> 4]);
                sb.append(hexDigits[b & 0xf]);
            }
            ret = sb.toString();
        } catch (Exception e) {
        }
        return ret;
    }
}
