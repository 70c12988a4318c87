package eu.raltavio.creditauthority.core.port;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Signs and verifies credit pack payload bytes.
 */
public interface SignatureService {

    /**
     * Signs the payload.
     *
     * @param payload bytes to sign
     * @param privateKey private signing key
     * @return signature bytes
     */
    byte[] sign(byte[] payload, PrivateKey privateKey);

    /**
     * Verifies a signature over the payload.
     *
     * @param payload signed bytes
     * @param signature signature bytes
     * @param publicKey public verification key
     * @return whether the signature is valid
     */
    boolean verify(byte[] payload, byte[] signature, PublicKey publicKey);
}
