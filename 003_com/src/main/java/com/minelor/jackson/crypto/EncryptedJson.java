package com.minelor.jackson.crypto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the part of the outside com.minelor.jackson.crypto library that is not available:
 * the envelope of an encrypted payload, with the salt and IV needed to decrypt it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EncryptedJson {
    private byte[] salt;
    private byte[] iv;
    private byte[] value;
}
