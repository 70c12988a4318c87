package eu.raltavio.creditauthority.core.model;

import java.time.Instant;
import java.util.Objects;

/**
 * Credit pack as issued: its payload and the Base64 Ed25519 signature over its canonical bytes.
 *
 * @param id pack id
 * @param payload signed pack content
 * @param signature Base64 signature text
 * @param issuedAt issuance instant
 */
public record CreditPack(CreditPackId id, CreditPackPayload payload, String signature, Instant issuedAt) {

    /**
     * Creates the pack.
     */
    public CreditPack {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(payload, "payload");
        Objects.requireNonNull(signature, "signature");
        Objects.requireNonNull(issuedAt, "issuedAt");
    }
}
