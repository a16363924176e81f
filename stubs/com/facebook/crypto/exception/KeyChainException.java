// Replacement for the crypto library's (Conceal's) exception: the key chain has no usable key.
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {
    public KeyChainException(String message) {
        super(message);
    }
}
