package com.minelor.jackson.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the part of the outside com.minelor.jackson.crypto library that is not available:
 * password-based encryption with the JDK. The key comes from the password by PBKDF2 (HMAC-SHA256)
 * and the data is sealed with AES-GCM, so a wrong password fails the tag check instead of giving
 * garbage. Each instance draws its own salt, and each encryption draws a fresh IV that getIv then
 * returns; decryption takes them from the envelope.
 */
public class PasswordCryptoContext implements ICryptoContext {

    private static final String KDF = "PBKDF2WithHmacSHA256";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int ITERATIONS = 65536;
    private static final int KEY_BITS = 256;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final char[] password;
    private final byte[] salt = new byte[16];
    private final byte[] iv = new byte[12];

    public PasswordCryptoContext(String password) {
        this.password = password.toCharArray();
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
    }

    @Override
    public byte[] encrypt(byte[] data) {
        try {
            RANDOM.nextBytes(iv);
            return cipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Encryption failed", e);
        }
    }

    @Override
    public byte[] decrypt(EncryptedJson encryptedJson) {
        try {
            return cipher(Cipher.DECRYPT_MODE, encryptedJson.getSalt(), encryptedJson.getIv())
                    .doFinal(encryptedJson.getValue());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new EncryptionException("Decryption failed: wrong password or damaged content", e);
        }
    }

    @Override
    public byte[] getSalt() {
        return salt.clone();
    }

    @Override
    public byte[] getIv() {
        return iv.clone();
    }

    private Cipher cipher(int mode, byte[] salt, byte[] iv) throws GeneralSecurityException {
        byte[] key = SecretKeyFactory.getInstance(KDF)
                .generateSecret(new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS))
                .getEncoded();
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
