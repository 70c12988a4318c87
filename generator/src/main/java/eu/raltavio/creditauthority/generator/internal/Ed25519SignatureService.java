/*
 * Signs and verifies payload bytes with Ed25519 through the JDK Signature API, creating a new
 * Signature object for each call and wrapping any checked security failure in an
 * IllegalStateException.
 */
package eu.raltavio.creditauthority.generator.internal;

import eu.raltavio.creditauthority.core.port.SignatureService;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Objects;

/**
 * JDK Ed25519 signature service.
 */
public final class Ed25519SignatureService implements SignatureService {

    /**
     * JDK algorithm name for Ed25519.
     */
    private static final String ALGORITHM = "Ed25519";

    /**
     * Signs exactly the bytes given; CreditPackGenerator passes the canonical payload bytes and
     * Base64-encodes the result, so verification needs those same bytes.
     */
    @Override
    public byte[] sign(final byte[] payload, final PrivateKey privateKey) {
        Objects.requireNonNull(payload, "payload");
        Objects.requireNonNull(privateKey, "privateKey");
        try {
            // A fresh instance per call keeps the stateful Signature object from being shared
            // between callers or threads.
            final Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(privateKey);
            signature.update(payload);
            return signature.sign();
        } catch (final GeneralSecurityException exception) {
            // A key that does not fit Ed25519 fails in initSign and surfaces here as this
            // unchecked exception.
            throw new IllegalStateException("Unable to sign credit pack payload.", exception);
        }
    }

    /**
     * Verifies an Ed25519 signature over the payload.
     *
     * @param payload signed payload
     * @param signature signature bytes
     * @param publicKey public verification key
     * @return whether the signature is valid
     */
    public boolean verify(final byte[] payload, final byte[] signature, final PublicKey publicKey) {
        Objects.requireNonNull(payload, "payload");
        Objects.requireNonNull(signature, "signature");
        Objects.requireNonNull(publicKey, "publicKey");
        try {
            final Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(payload);
            // A well-formed signature that does not match returns false, while a malformed one can
            // throw SignatureException, which the catch below wraps.
            return verifier.verify(signature);
        } catch (final GeneralSecurityException exception) {
            throw new IllegalStateException("Unable to verify credit pack payload.", exception);
        }
    }
}
