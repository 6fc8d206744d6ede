/*
 * Encrypts text with an RSA public key supplied as base64 X.509 bytes, by splitting its UTF-8
 * bytes into chunks that each fit one PKCS#1 block and joining the encrypted blocks.
 */
package com.mibetro.midrive.base.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class EncryptUtils {
    /**
     * PKCS#1 v1.5 leaves 117 bytes of plaintext in each block of a 1024-bit key.
     */
    private static final int MAX_BLOCK = 117;

    /**
     * Encrypts the UTF-8 text with the base64 X.509 RSA public key, block by block, and returns
     * the concatenated blocks as base64 without line breaks.
     */
    public static String encrypt(String data, String publicKey) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] plain = data.getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each chunk is encrypted on its own: for example, 300 bytes become chunks of 117, 117 and
        // 66, and each chunk yields one key-sized block (128 bytes for a 1024-bit key), so the
        // result is 384 bytes. Empty input produces no blocks.
        for (int offset = 0; offset < plain.length; offset += MAX_BLOCK) {
            // doFinal resets the cipher, so the same initialised instance can encrypt the next
            // chunk.
            out.write(cipher.doFinal(plain, offset, Math.min(MAX_BLOCK, plain.length - offset)));
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
