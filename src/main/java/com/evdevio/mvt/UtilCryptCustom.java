package com.evdevio.mvt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * encrypt makes the Giga engine's token: the video id under AES with the key shared with that
 * engine. decrypt decodes nothing: it throws, so StringGetter keeps the resource text.
 */
public class UtilCryptCustom {
    private static final String KEY = "MVT-giga-token-1";

    public byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
        return cipher.doFinal(text.getBytes("UTF-8"));
    }

    public byte[] decrypt(String text) {
        throw new UnsupportedOperationException();
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }
}
