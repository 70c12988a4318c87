/*
 * Holds one Ed25519 key pair made in memory and serves it as both the private and the public key
 * provider. The same keys come back for every product code, so anything a test generates with the
 * private key matches the public key from the same instance.
 */
package eu.raltavio.creditauthority.testkit;

import eu.raltavio.creditauthority.core.model.ProductCode;
import eu.raltavio.creditauthority.core.port.PrivateKeyProvider;
import eu.raltavio.creditauthority.core.port.PublicKeyProvider;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Objects;

public final class TestKeyMaterial implements PrivateKeyProvider, PublicKeyProvider {
    private static final String KEY_ALGORITHM = "Ed25519";

    private final KeyPair keyPair;

    private TestKeyMaterial(final KeyPair keyPair) {
        this.keyPair = Objects.requireNonNull(keyPair, "keyPair");
    }

    public static TestKeyMaterial generate() {
        return new TestKeyMaterial(generateKeyPair());
    }

    private static KeyPair generateKeyPair() {
        try {
            // If no installed provider supports Ed25519, getInstance throws a checked
            // GeneralSecurityException. It is rethrown here as an unchecked IllegalStateException.
            return KeyPairGenerator.getInstance(KEY_ALGORITHM).generateKeyPair();
        } catch (final GeneralSecurityException exception) {
            throw new IllegalStateException("Unable to generate test key pair.", exception);
        }
    }

    @Override
    public PrivateKey privateKey(final ProductCode productCode) {
        // The product code is only checked for null; it does not select a key.
        Objects.requireNonNull(productCode, "productCode");
        return keyPair.getPrivate();
    }

    @Override
    public PublicKey publicKey(final ProductCode productCode) {
        Objects.requireNonNull(productCode, "productCode");
        return keyPair.getPublic();
    }

    /**
     * Returns the held pair itself, which CreditPackTestBuilder uses to reach the private key.
     */
    public KeyPair keyPair() {
        return keyPair;
    }
}
