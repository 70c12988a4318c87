package eu.raltavio.creditauthority.fingerprint.api;

import java.util.Objects;

/**
 * Fingerprint of the machine a host runs on, held as the hex digest that a bound credit pack
 * carries as its deployment id. The host computes the digest and hands it in.
 *
 * @param hexDigest hex digest identifying the machine
 */
public record MachineFingerprint(String hexDigest) {

    /**
     * Creates the fingerprint.
     */
    public MachineFingerprint {
        Objects.requireNonNull(hexDigest, "hexDigest");
    }
}
