/*
 * Supplies ULID-based identifiers to the AbstractUIDGenerator base, as ULID strings, raw ULID
 * values or Base64 text of a value's bytes, all drawn from one ULID instance seeded through
 * SecureRandom.
 */
package com.zoho.zos.commons.util;

import com.zoho.stratus.util.AbstractUIDGenerator;

import de.huxhorn.sulky.ulid.ULID;

import java.security.SecureRandom;
import java.util.Base64;

public final class ULIDGenerator extends AbstractUIDGenerator {

    private final ULID ulidGen;

    public ULIDGenerator() {
        // Seed the generator's SecureRandom with bytes taken from another SecureRandom
        final SecureRandom emptySeedGenerator = new SecureRandom();
        // The 128 seed bytes are drawn from one SecureRandom and fed to the SecureRandom that the
        // ULID generator uses.
        final byte[] seed = new byte[128];
        emptySeedGenerator.nextBytes(seed);
        final SecureRandom random = new SecureRandom(seed);
        ulidGen = new ULID(random);
    }

    protected String next() {
        return ulidGen.nextULID();
    }

    @Override
    protected ULID.Value nextNativeUID() {
        return ulidGen.nextValue();
    }

    protected String encodeUID(final Base64.Encoder encoder, final Object uuidAsObject) {
        // Throws ClassCastException unless given a ULID.Value, such as one returned by
        // nextNativeUID.
        final ULID.Value uuid = (ULID.Value) uuidAsObject;
        return encoder.encodeToString(uuid.toBytes());
    }
}
