package eu.raltavio.creditauthority.core.pack;

import eu.raltavio.creditauthority.core.model.CreditPack;
import eu.raltavio.creditauthority.core.model.CreditPackId;
import eu.raltavio.creditauthority.core.model.CreditPackPayload;
import eu.raltavio.creditauthority.core.model.CustomerId;
import eu.raltavio.creditauthority.core.model.DeploymentId;
import eu.raltavio.creditauthority.core.model.ProductCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;

/**
 * Reads and writes the binary {@code .cap} credit pack format.
 *
 * <p>A pack is the header {@code "CAP"} and format version 1, then the signed fields in this
 * order: id, product code, customer id, optional deployment id, credit amount, optional expiry and
 * issue instant, then the length and raw bytes of the signature. Texts are written as modified
 * UTF-8 with a two-byte length, an optional value as a presence byte (0 or 1) before it, an
 * instant as epoch seconds and nanoseconds. The signed bytes are the header and the signed
 * fields, without the signature.
 */
public final class CreditPackCodec {

    /**
     * Format header: "CAP" followed by the format version.
     */
    private static final byte[] HEADER = {'C', 'A', 'P', 1};

    /**
     * Writes a pack as {@code .cap} bytes.
     *
     * @param creditPack credit pack with a Base64 signature
     * @return serialized pack
     * @throws IllegalArgumentException if the signature is not Base64 or a text is too long
     */
    public byte[] serialize(final CreditPack creditPack) {
        Objects.requireNonNull(creditPack, "creditPack");
        final byte[] signature = Base64.getDecoder().decode(creditPack.signature());
        return write(creditPack, Optional.of(signature));
    }

    /**
     * Returns the bytes that the pack signature covers: the header and every field but the
     * signature.
     *
     * @param creditPack credit pack
     * @return canonical signed bytes
     */
    public byte[] canonicalPayloadBytes(final CreditPack creditPack) {
        Objects.requireNonNull(creditPack, "creditPack");
        return write(creditPack, Optional.empty());
    }

    /**
     * Reads a pack from {@code .cap} bytes. The signature is not checked.
     *
     * @param serializedPack serialized pack
     * @return parsed credit pack
     * @throws IllegalArgumentException if the bytes are not exactly one well-formed pack
     */
    public CreditPack deserialize(final byte[] serializedPack) {
        Objects.requireNonNull(serializedPack, "serializedPack");
        final DataInputStream input = new DataInputStream(new ByteArrayInputStream(serializedPack));
        try {
            final byte[] header = input.readNBytes(HEADER.length);
            if (!Arrays.equals(header, HEADER)) {
                throw new IllegalArgumentException("Not a credit pack: unknown header.");
            }
            final CreditPackId id = CreditPackId.of(input.readUTF());
            final ProductCode productCode = ProductCode.of(input.readUTF());
            final CustomerId customerId = CustomerId.of(input.readUTF());
            final Optional<DeploymentId> deploymentId = readPresent(input)
                    ? Optional.of(DeploymentId.of(input.readUTF()))
                    : Optional.empty();
            final int creditAmount = input.readInt();
            final Optional<Instant> expiresAt = readPresent(input)
                    ? Optional.of(readInstant(input))
                    : Optional.empty();
            final Instant issuedAt = readInstant(input);
            final int signatureLength = input.readInt();
            if (signatureLength < 0 || signatureLength > input.available()) {
                throw new IllegalArgumentException("Credit pack signature length is invalid.");
            }
            final String signature = Base64.getEncoder().encodeToString(input.readNBytes(signatureLength));
            if (input.available() != 0) {
                throw new IllegalArgumentException("Credit pack has trailing bytes.");
            }
            final CreditPackPayload payload = new CreditPackPayload(
                    productCode, customerId, deploymentId, creditAmount, expiresAt);
            return new CreditPack(id, payload, signature, issuedAt);
        } catch (final IOException exception) {
            // Covers truncated input and malformed text.
            throw new IllegalArgumentException("Credit pack could not be read.", exception);
        } catch (final DateTimeException | ArithmeticException exception) {
            throw new IllegalArgumentException("Credit pack holds an invalid instant.", exception);
        }
    }

    private static byte[] write(final CreditPack creditPack, final Optional<byte[]> signature) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(bytes);
        final CreditPackPayload payload = creditPack.payload();
        try {
            output.write(HEADER);
            output.writeUTF(creditPack.id().value());
            output.writeUTF(payload.productCode().value());
            output.writeUTF(payload.customerId().value());
            output.writeBoolean(payload.deploymentId().isPresent());
            if (payload.deploymentId().isPresent()) {
                output.writeUTF(payload.deploymentId().orElseThrow().value());
            }
            output.writeInt(payload.creditAmount());
            output.writeBoolean(payload.expiresAt().isPresent());
            if (payload.expiresAt().isPresent()) {
                writeInstant(output, payload.expiresAt().orElseThrow());
            }
            writeInstant(output, creditPack.issuedAt());
            if (signature.isPresent()) {
                output.writeInt(signature.orElseThrow().length);
                output.write(signature.orElseThrow());
            }
            output.flush();
        } catch (final IOException exception) {
            // Only a text longer than the format allows fails here; the byte stream itself cannot.
            throw new IllegalArgumentException("Credit pack could not be written.", exception);
        }
        return bytes.toByteArray();
    }

    private static void writeInstant(final DataOutputStream output, final Instant instant) throws IOException {
        output.writeLong(instant.getEpochSecond());
        output.writeInt(instant.getNano());
    }

    private static Instant readInstant(final DataInputStream input) throws IOException {
        return Instant.ofEpochSecond(input.readLong(), input.readInt());
    }

    private static boolean readPresent(final DataInputStream input) throws IOException {
        final int presence = input.readUnsignedByte();
        if (presence > 1) {
            throw new IllegalArgumentException("Credit pack holds an invalid presence flag.");
        }
        return presence == 1;
    }
}
