/*
 * Creates and checks Ed25519 signatures over byte payloads with the JDK Signature API. Each call
 * gets its own Signature instance, so calls share no state, and checked security errors are
 * rethrown as IllegalStateException.
 */
package eu.raltavio.creditauthority.api;

import eu.raltavio.creditauthority.core.port.SignatureService;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Objects;

/**
 * Ed25519 signature service backed by the JDK security providers.
 */
final class JdkEd25519SignatureService implements SignatureService {

    /**
     * Signing and verifying both use this algorithm name, so the keys passed in must be Ed25519
     * keys.
     */
    private static final String ALGORITHM = "Ed25519";

    /**
     * Signs the payload with the given private key.
     */
    @Override
    public byte[] sign(final byte[] payload, final PrivateKey privateKey) {
        Objects.requireNonNull(payload, "payload");
        Objects.requireNonNull(privateKey, "privateKey");
        try {
            // A Signature object holds state for one operation, so a new one is obtained for each
            // call.
            final Signature signature = Signature.getInstance(ALGORITHM);
            // A key that does not suit Ed25519 makes initSign throw InvalidKeyException, which is
            // rethrown below as IllegalStateException.
            signature.initSign(privateKey);
            signature.update(payload);
            return signature.sign();
        } catch (final GeneralSecurityException exception) {
            throw new IllegalStateException("Unable to sign credit pack payload.", exception);
        }
    }

    /**
     * Verifies the signature of the payload with the given public key.
     */
    @Override
    public boolean verify(final byte[] payload, final byte[] signature, final PublicKey publicKey) {
        Objects.requireNonNull(payload, "payload");
        Objects.requireNonNull(signature, "signature");
        Objects.requireNonNull(publicKey, "publicKey");
        try {
            final Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(payload);
            // A signature that does not match returns false. A badly encoded signature may instead
            // throw SignatureException, which is reported as IllegalStateException.
            return verifier.verify(signature);
        } catch (final GeneralSecurityException exception) {
            throw new IllegalStateException("Unable to verify credit pack payload.", exception);
        }
    }
}
