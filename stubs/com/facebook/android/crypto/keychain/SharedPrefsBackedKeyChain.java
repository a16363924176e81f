// Replacement for the crypto library's (Conceal's) key chain: makes a random key of the configured
// size once and keeps it in the app's SharedPreferences, so data locked earlier still verifies.
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

/**
 * Only a MAC key is made and kept here; Conceal's key chain also gives a cipher key and new IVs,
 * and can destroy its keys.
 */
public class SharedPrefsBackedKeyChain implements KeyChain {
    private static final String PREFS_NAME = "crypto_keychain";
    private static final String MAC_KEY = "mac_key";
    private final SharedPreferences prefs;
    private final CryptoConfig config;

    public SharedPrefsBackedKeyChain(Context context, CryptoConfig config) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.config = config;
    }

    @Override
    public byte[] getMacKey() throws KeyChainException {
        synchronized (SharedPrefsBackedKeyChain.class) {
            String stored = prefs.getString(MAC_KEY, null);
            if (stored == null) {
                byte[] key = new byte[config.keyLength];
                new SecureRandom().nextBytes(key);
                prefs.edit().putString(MAC_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
                return key;
            }
            byte[] key = Base64.decode(stored, Base64.NO_WRAP);
            if (key.length != config.keyLength) {
                throw new KeyChainException("stored key has " + key.length + " bytes, not " + config.keyLength);
            }
            return key;
        }
    }
}
