// Replacement for the crypto library's (Conceal's) Crypto, whose native core does not load on this
// JVM: MAC streams done by the JDK's javax.crypto (HMAC-SHA256 over the entity name and the data).
// A MAC stream keeps the data as it is and adds the MAC after it.
package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private static final String MAC_ALGORITHM = "HmacSHA256";
    private final KeyChain keyChain;

    public Crypto(KeyChain keyChain) {
        this.keyChain = keyChain;
    }

    /** True when this JVM can make the MAC. */
    public boolean isAvailable() {
        // Conceal's isAvailable tells whether its native library loaded; this one only tells
        // whether the JDK offers HmacSHA256.
        try {
            Mac.getInstance(MAC_ALGORITHM);
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /** Passes the bytes through to out and, on close, writes the MAC over entity and data. */
    public OutputStream getMacOutputStream(OutputStream out, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        final Mac mac = newMac(entity);
        return new FilterOutputStream(out) {
            private boolean closed;

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                mac.update((byte) b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                mac.update(b, off, len);
            }

            @Override
            public void close() throws IOException {
                if (!closed) {
                    closed = true;
                    out.write(mac.doFinal());
                }
                super.close();
            }
        };
    }

    /**
     * Gives back the data of in without its MAC. At the end of the stream it throws an IOException
     * when the MAC does not match (the data changed, or it was written for another entity).
     */
    public InputStream getMacInputStream(InputStream in, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        final Mac mac = newMac(entity);
        final int macLength = mac.getMacLength();
        return new FilterInputStream(in) {
            // The last macLength bytes read so far may be the MAC, so they are held back.
            private byte[] buf = new byte[macLength + 8192];
            private int pos, end;
            private boolean eof, verified;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                return n == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Reads ahead until len bytes stand before the held-back tail, or the data ends.
                if (buf.length < len + macLength) buf = Arrays.copyOf(buf, len + macLength);
                while (!eof && end - pos < len + macLength) {
                    System.arraycopy(buf, pos, buf, 0, end - pos);
                    end -= pos;
                    pos = 0;
                    int n = in.read(buf, end, buf.length - end);
                    if (n == -1) {
                        eof = true;
                    } else {
                        end += n;
                    }
                }
                int available = end - pos - macLength;
                if (available <= 0) {
                    verify();
                    return -1;
                }
                int n = Math.min(len, available);
                System.arraycopy(buf, pos, b, off, n);
                mac.update(b, off, n);
                pos += n;
                return n;
            }

            private void verify() throws IOException {
                if (verified) {
                    return;
                }
                verified = true;
                byte[] expected = new byte[end - pos];
                System.arraycopy(buf, pos, expected, 0, expected.length);
                if (!MessageDigest.isEqual(mac.doFinal(), expected)) {
                    throw new IOException("MAC mismatch: the data was changed or belongs to another entity");
                }
            }
        };
    }

    private Mac newMac(Entity entity) throws CryptoInitializationException, KeyChainException {
        try {
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(new SecretKeySpec(keyChain.getMacKey(), MAC_ALGORITHM));
            mac.update(entity.getBytes());
            return mac;
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }
}
