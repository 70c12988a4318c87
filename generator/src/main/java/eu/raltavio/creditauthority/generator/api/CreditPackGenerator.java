package eu.raltavio.creditauthority.generator.api;

import eu.raltavio.creditauthority.core.model.CreditPack;
import eu.raltavio.creditauthority.core.model.CreditPackId;
import eu.raltavio.creditauthority.core.model.CreditPackPayload;
import eu.raltavio.creditauthority.core.pack.CreditPackCodec;
import eu.raltavio.creditauthority.core.port.SignatureService;
import eu.raltavio.creditauthority.generator.internal.Ed25519SignatureService;

import java.security.PrivateKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Objects;

/**
 * Generates and reads signed credit packs.
 */
public final class CreditPackGenerator {

    /**
     * Binary credit-pack file extension.
     */
    private static final String FILE_EXTENSION = ".cap";

    /**
     * Base64 signature encoder.
     */
    private static final Base64.Encoder SIGNATURE_ENCODER = Base64.getEncoder();

    private final CreditPackCodec creditPackCodec;
    private final SignatureService signatureService;

    /**
     * Creates a generator with default codec and signer.
     */
    public CreditPackGenerator() {
        this(new CreditPackCodec(), new Ed25519SignatureService());
    }

    /**
     * Creates a generator with explicit collaborators.
     *
     * @param creditPackCodec credit-pack codec
     * @param signatureService signature service
     */
    CreditPackGenerator(final CreditPackCodec creditPackCodec, final SignatureService signatureService) {
        this.creditPackCodec = Objects.requireNonNull(creditPackCodec, "creditPackCodec");
        this.signatureService = Objects.requireNonNull(signatureService, "signatureService");
    }

    /**
     * Generates one signed credit pack.
     *
     * @param id pack id
     * @param payload pack payload
     * @param privateKey private signing key
     * @param issuedAt issuance instant
     * @return generated pack output
     */
    public GeneratedCreditPack generate(
            final CreditPackId id,
            final CreditPackPayload payload,
            final PrivateKey privateKey,
            final Instant issuedAt) {
        // The key is checked before the pack is built, so a null key fails before any encoding or
        // signing work.
        Objects.requireNonNull(privateKey, "privateKey");
        // The signature must exist before the final pack can be built, so the bytes to sign come
        // from a copy holding a placeholder signature. Id, payload and issuedAt must be the same
        // values the signed pack gets below.
        final CreditPack unsignedPack = new CreditPack(
                Objects.requireNonNull(id, "id"),
                Objects.requireNonNull(payload, "payload"),
                "unsigned",
                Objects.requireNonNull(issuedAt, "issuedAt")
        );
        final byte[] payloadBytes = creditPackCodec.canonicalPayloadBytes(unsignedPack);
        // The raw signature bytes are stored as standard padded Base64 text.
        final String signature = SIGNATURE_ENCODER.encodeToString(signatureService.sign(payloadBytes, privateKey));
        // Built from the same id, payload and issuedAt that were signed, with only the signature
        // replaced.
        final CreditPack signedPack = new CreditPack(id, payload, signature, issuedAt);
        final byte[] serializedPack = creditPackCodec.serialize(signedPack);
        return new GeneratedCreditPack(serializedPack, FILE_EXTENSION);
    }

    /**
     * Reads one signed credit pack.
     *
     * @param serializedPack serialized pack bytes
     * @return parsed credit pack
     */
    public CreditPack deserialize(final byte[] serializedPack) {
        // No signature check happens here; the pack is returned exactly as parsed.
        return creditPackCodec.deserialize(serializedPack);
    }

    /**
     * Returns canonical signed payload bytes.
     *
     * @param creditPack credit pack
     * @return canonical signed payload bytes
     */
    public byte[] canonicalPayloadBytes(final CreditPack creditPack) {
        // This is the same codec call generate() signs with, so a verifier can recompute the
        // signed bytes from a read pack.
        return creditPackCodec.canonicalPayloadBytes(creditPack);
    }
}
