/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 lowercase hex characters, used for
 * default ids and request tags.
 */
package com.calnonex.koala.koalahttp;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Md5Util {

    /**
     * Null or empty input returns an empty string; bytes come from the platform default charset.
     */
    static synchronized String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest messageDigest;
        byte[] bytes;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(string.getBytes());
            bytes = messageDigest.digest();
            return toHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private static synchronized String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Bytes are signed, so -1 becomes 255 and prints ff, while 10 is padded to 0a.
            int value = bytes[i];
            if (value < 0) {
                value += 256;
            }
            if (value < 16) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(value));
        }
        return hex.toString();
    }

}
