package com.senter.encryptjni;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replacement (stubs/) for the SDK's native AES library: AES (CBC, zero IV, PKCS#5 padding) with
 * the session key the decode server hands out, on javax.crypto.
 */
public class AESUtils {
    public byte[] encrypt(byte[] key, byte[] data, int len) {
        return run(Cipher.ENCRYPT_MODE, key, data, len);
    }

    public byte[] decrypt(byte[] key, byte[] data, int len) {
        return run(Cipher.DECRYPT_MODE, key, data, len);
    }

    private static byte[] run(int mode, byte[] key, byte[] data, int len) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data, 0, len);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES: " + e.getMessage(), e);
        }
    }
}
