package com.minelor.jackson.crypto;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the part of the outside com.minelor.jackson.crypto library that is not available:
 * seals bytes into an EncryptedJson envelope and opens it again, through the given crypto context.
 */
public class EncryptionService {

    private final ICryptoContext cryptoContext;

    /**
     * The mapper is taken for the library's signature; this stand-in works on bytes only.
     */
    public EncryptionService(ObjectMapper objectMapper, ICryptoContext cryptoContext) {
        this.cryptoContext = cryptoContext;
    }

    public EncryptedJson encrypt(byte[] data) {
        // Encrypted first, because each encryption draws the IV that getIv then returns.
        byte[] value = cryptoContext.encrypt(data);
        return new EncryptedJson(cryptoContext.getSalt(), cryptoContext.getIv(), value);
    }

    public byte[] decrypt(EncryptedJson encryptedJson) {
        return cryptoContext.decrypt(encryptedJson);
    }
}
