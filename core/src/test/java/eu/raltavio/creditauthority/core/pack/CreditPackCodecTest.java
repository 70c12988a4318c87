/*
 * Checks that CreditPackCodec writes and reads a CreditPack without loss and rejects damaged
 * input. It also checks that the canonical payload bytes change with each signed field but not
 * with the signature. Every pack comes from the pack helper, which fixes the product, customer and
 * amount. The byte offsets in the malformed-input test rely on those fixed texts.
 */
package eu.raltavio.creditauthority.core.pack;

import eu.raltavio.creditauthority.core.model.CreditPack;
import eu.raltavio.creditauthority.core.model.CreditPackId;
import eu.raltavio.creditauthority.core.model.CreditPackPayload;
import eu.raltavio.creditauthority.core.model.CustomerId;
import eu.raltavio.creditauthority.core.model.DeploymentId;
import eu.raltavio.creditauthority.core.model.ProductCode;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CreditPackCodecTest {

    /**
     * The codec only carries the signature as text and never checks it, so any Base64 string of
     * five arbitrary bytes serves here.
     */
    private static final String SIGNATURE = Base64.getEncoder().encodeToString(new byte[] {1, 2, 3, 4, 5});

    private final CreditPackCodec codec = new CreditPackCodec();

    @Test
    void roundTripKeepsEveryField() {
        // Nanosecond instants and a present deployment and expiry make the round trip prove that
        // sub-second precision and both present branches survive.
        final CreditPack bound = pack("pack-1", SIGNATURE, Instant.parse("2026-06-11T10:15:30.123456789Z"),
                Optional.of(DeploymentId.of("ab12")), Optional.of(Instant.parse("2027-01-01T00:00:00.000000001Z")));
        // Whole-second issue time with both optionals empty covers the absent branches of
        // serialization.
        final CreditPack unbound = pack("pack-2", SIGNATURE, Instant.parse("2026-06-11T10:15:30Z"),
                Optional.empty(), Optional.empty());

        assertEquals(bound, codec.deserialize(codec.serialize(bound)));
        assertEquals(unbound, codec.deserialize(codec.serialize(unbound)));
    }

    @Test
    void canonicalBytesCoverEverySignedFieldButNotTheSignature() {
        final Instant issuedAt = Instant.parse("2026-06-11T10:15:30Z");
        final CreditPack pack = pack("pack-1", SIGNATURE, issuedAt, Optional.empty(), Optional.empty());
        final byte[] canonical = codec.canonicalPayloadBytes(pack);

        // A pack that differs only in its signature text must yield identical canonical bytes,
        // which shows the signature stays out of what gets signed.
        assertArrayEquals(canonical, codec.canonicalPayloadBytes(
                pack("pack-1", "unsigned", issuedAt, Optional.empty(), Optional.empty())));
        // Each following check changes one signed value: issuedAt by one nanosecond, then adding a
        // deployment, then adding an expiry. Each change must alter the canonical bytes.
        assertFalse(Arrays.equals(canonical, codec.canonicalPayloadBytes(
                pack("pack-1", SIGNATURE, issuedAt.plusNanos(1), Optional.empty(), Optional.empty()))));
        assertFalse(Arrays.equals(canonical, codec.canonicalPayloadBytes(
                pack("pack-1", SIGNATURE, issuedAt, Optional.of(DeploymentId.of("d")), Optional.empty()))));
        assertFalse(Arrays.equals(canonical, codec.canonicalPayloadBytes(
                pack("pack-1", SIGNATURE, issuedAt, Optional.empty(), Optional.of(issuedAt)))));
    }

    @Test
    void malformedInputIsRejected() {
        final byte[] valid = codec.serialize(
                pack("pack-1", SIGNATURE, Instant.parse("2026-06-11T10:15:30Z"), Optional.empty(), Optional.empty()));
        final byte[] wrongHeader = valid.clone();
        wrongHeader[0] = 'X';
        final byte[] trailing = Arrays.copyOf(valid, valid.length + 1);
        // With a 4-byte header, 2-byte length prefixes and the helper's fixed texts, the index is
        // 4+2+6+2+7+2+8 = 31; writing 2 there gives a flag value the codec has to refuse.
        final byte[] badPresenceFlag = valid.clone();
        // The deployment presence flag follows the header and the three texts.
        badPresenceFlag[4 + 2 + "pack-1".length() + 2 + "product".length() + 2 + "customer".length()] = 2;
        final byte[] blankId = valid.clone();
        // Bytes 6 to 11 hold the six characters of "pack-1", so overwriting them with spaces
        // leaves a well-formed frame whose id is blank.
        Arrays.fill(blankId, 4 + 2, 4 + 2 + "pack-1".length(), (byte) ' ');

        // The inputs are empty bytes, a bad header, a frame cut short by one byte, one extra zero
        // byte, the bad flag and the blank id. Each must fail with IllegalArgumentException rather
        // than any other exception.
        for (final byte[] input : new byte[][] {
                new byte[0], wrongHeader, Arrays.copyOf(valid, valid.length - 1), trailing, badPresenceFlag, blankId}) {
            assertThrows(IllegalArgumentException.class, () -> codec.deserialize(input));
        }
    }

    /**
     * The product "product", the customer "customer" and the amount 10 are fixed here, so changing
     * these strings shifts the offsets used in malformedInputIsRejected.
     */
    private static CreditPack pack(
            final String id,
            final String signature,
            final Instant issuedAt,
            final Optional<DeploymentId> deploymentId,
            final Optional<Instant> expiresAt) {
        final CreditPackPayload payload = new CreditPackPayload(
                ProductCode.of("product"), CustomerId.of("customer"), deploymentId, 10, expiresAt);
        return new CreditPack(CreditPackId.of(id), payload, signature, issuedAt);
    }
}
