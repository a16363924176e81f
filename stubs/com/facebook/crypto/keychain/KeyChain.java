// Replacement for the crypto library's (Conceal's) key chain interface: where Crypto takes its MAC key.
package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

public interface KeyChain {
    /**
     * Only getMacKey is declared; Conceal's KeyChain also declares getCipherKey, getNewIV and
     * destroyKeys.
     */
    byte[] getMacKey() throws KeyChainException;
}
