// Replacement for the crypto library's (Conceal's) Entity: the name a MAC is bound to, so that
// data written for one entity does not verify as another's.
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public class Entity {
    private final byte[] bytes;

    private Entity(String name) {
        this.bytes = name.getBytes(StandardCharsets.UTF_8);
    }

    public static Entity create(String name) {
        return new Entity(name);
    }

    byte[] getBytes() {
        return bytes.clone();
    }
}
