package eu.raltavio.creditauthority.generator.internal;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * JDK Ed25519 key pair generator.
 */
public final class JdkKeyPairGeneratorService {

    /**
     * JDK algorithm name for Ed25519.
     */
    private static final String ALGORITHM = "Ed25519";

    /**
     * Generates one Ed25519 key pair.
     *
     * @return generated key pair
     */
    public KeyPair generateKeyPair() {
        try {
            // Ed25519 takes no key-size setting, and every call returns a fresh, unrelated pair.
            // This fails only if no installed provider offers Ed25519.
            final KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
            return generator.generateKeyPair();
        } catch (final GeneralSecurityException exception) {
            throw new IllegalStateException("Unable to generate Ed25519 key pair.", exception);
        }
    }
}
