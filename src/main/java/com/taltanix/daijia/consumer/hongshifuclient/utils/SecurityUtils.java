/*
 * Computes the signature the server checks: map entries sorted by key, joined, hashed with MD5 and
 * written as hex.
 */
package com.taltanix.daijia.consumer.hongshifuclient.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class SecurityUtils {

    /**
     * Signs request values: MD5, in lower-case hex, of the entries sorted by key and joined as
     * key=value with &amp;.
     */
    public static String getToken(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        // The TreeMap copy orders keys by String order, so any map with the same entries gives the
        // same token; for example phone, cid and appKey join as appKey=…&cid=…&phone=….
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0 to 255, so each byte prints as
                // exactly two digits; for example -1 becomes ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }
}
