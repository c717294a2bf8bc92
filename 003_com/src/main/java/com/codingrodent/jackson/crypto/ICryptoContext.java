/*
 * Package-private contract for encrypting bytes, decrypting an EncryptedJson, and exposing the
 * salt and IV.
 */
package com.codingrodent.jackson.crypto;

interface ICryptoContext {
    byte[] encrypt(byte[] data);

    byte[] decrypt(EncryptedJson encryptedJson);

    byte[] getSalt();

    byte[] getIv();
}
