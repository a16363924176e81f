// Replacement for the crypto library's (Conceal's) key sizes.
package com.facebook.crypto;

public enum CryptoConfig {
    /**
     * Only KEY_256 and its key length are kept; Conceal's enum also has KEY_128 and IV and tag
     * lengths.
     */
    KEY_256(32);

    public final int keyLength;

    CryptoConfig(int keyLength) {
        this.keyLength = keyLength;
    }
}
