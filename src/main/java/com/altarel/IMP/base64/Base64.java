package com.altarel.IMP.base64;

/**
 * Base64 decoding of text values such as the Slacker account cookie (standard alphabet, '='
 * padding).
 */
public class Base64 {

    /**
     * Decodes the encoded string to its bytes. Characters outside the alphabet, such as line
     * breaks, are skipped; bad padding throws IllegalArgumentException.
     */
    public static byte[] decode(String encoded) {
        return java.util.Base64.getMimeDecoder().decode(encoded);
    }
}
