package com.senter.encryptjni;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

/**
 * Replacement (stubs/) for the SDK's native RSA library: the key pair of the handshake with the
 * decode server (1024 bits, PKCS#1 padding), on java.security.
 */
public class RSAUtils {
    private KeyPair keyPair;

    /**
     * Makes a new key pair and gives its public key (X.509 encoding).
     */
    public byte[] genKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
            return keyPair.getPublic().getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts with the private key; null when the data was not encrypted for it.
     */
    public byte[] decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
