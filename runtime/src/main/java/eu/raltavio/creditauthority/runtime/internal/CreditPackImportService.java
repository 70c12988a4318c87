/*
 * Turns serialized pack bytes into stored credits. The codec parses the bytes, then the pack is
 * checked in order against the configured product, the customer, its expiry, the deployment
 * fingerprint and its signature. Only a pack that passes every check is written to the store,
 * together with one credit instance per unit of its credit amount and an import audit event. Each
 * outcome is returned as a CreditValidationResult. An IllegalArgumentException during parsing is
 * reported with the SIGNATURE_INVALID reason rather than thrown.
 */
package eu.raltavio.creditauthority.runtime.internal;

import eu.raltavio.creditauthority.core.model.CreditInstance;
import eu.raltavio.creditauthority.core.model.CreditInstanceId;
import eu.raltavio.creditauthority.core.model.CreditPack;
import eu.raltavio.creditauthority.core.model.CreditValidationResult;
import eu.raltavio.creditauthority.core.model.ECreditValidationFailureReason;
import eu.raltavio.creditauthority.core.pack.CreditPackCodec;
import eu.raltavio.creditauthority.fingerprint.api.MachineFingerprint;
import eu.raltavio.creditauthority.runtime.api.CreditManagerConfig;

import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

final class CreditPackImportService {

	private final CreditManagerConfig config;
	private final CreditPackCodec creditPackCodec;

	CreditPackImportService(final CreditManagerConfig config, final CreditPackCodec creditPackCodec) {
		this.config = Objects.requireNonNull(config, "config");
		this.creditPackCodec = Objects.requireNonNull(creditPackCodec, "creditPackCodec");
	}

	CreditValidationResult importCreditPack(final byte[] serializedPack) {
		Objects.requireNonNull(serializedPack, "serializedPack");
		final Optional<CreditPack> parsedPack = deserializePack(serializedPack);
		if (parsedPack.isPresent()) {
			return validateAndPersist(parsedPack.orElseThrow());
		}
		return CreditValidationResult.failure(
				ECreditValidationFailureReason.SIGNATURE_INVALID,
				"Credit pack could not be parsed."
		);
	}

	/**
	 * Only IllegalArgumentException from the codec becomes an empty result. Any other exception
	 * from deserialize propagates to the caller.
	 */
	private Optional<CreditPack> deserializePack(final byte[] serializedPack) {
		try {
			return Optional.of(creditPackCodec.deserialize(serializedPack));
		}
		catch (final IllegalArgumentException exception) {
			return Optional.empty();
		}
	}

	/**
	 * The store is written only when validation succeeds, so a rejected pack produces neither
	 * stored credits nor an audit event.
	 */
	private CreditValidationResult validateAndPersist(final CreditPack creditPack) {
		final CreditValidationResult result = validate(creditPack);
		if (result.valid()) {
			persistImportedPack(creditPack);
		}
		return result;
	}

	/**
	 * Checks run in a fixed order and the first failure is returned. For example, a pack for
	 * another product that has also expired reports PRODUCT_MISMATCH. The signature is checked
	 * last, after all the field comparisons.
	 */
	private CreditValidationResult validate(final CreditPack creditPack) {
		if (!creditPack.payload().productCode().equals(config.productCode())) {
			return CreditValidationResult.failure(
					ECreditValidationFailureReason.PRODUCT_MISMATCH,
					"Credit pack product does not match."
			);
		}
		if (!creditPack.payload().customerId().equals(config.customerId())) {
			return CreditValidationResult.failure(
					ECreditValidationFailureReason.CUSTOMER_MISMATCH,
					"Credit pack customer does not match."
			);
		}
		if (expired(creditPack)) {
			return CreditValidationResult.failure(ECreditValidationFailureReason.EXPIRED, "Credit pack has expired.");
		}
		if (fingerprintMismatched(creditPack)) {
			return CreditValidationResult.failure(
					ECreditValidationFailureReason.DEPLOYMENT_MISMATCH,
					"Credit pack deployment binding does not match the current fingerprint."
			);
		}
		if (!signatureValid(creditPack)) {
			return CreditValidationResult.failure(ECreditValidationFailureReason.SIGNATURE_INVALID, "Credit pack signature is invalid.");
		}
		return CreditValidationResult.success(creditPack.id());
	}

	/**
	 * A pack without an expiry never expires. A pack whose expiry equals the current instant
	 * counts as expired, because isAfter is false for equal instants.
	 */
	private boolean expired(final CreditPack creditPack) {
		final Instant now = config.now();
		return creditPack.payload().expiresAt()
				.filter(expiresAt -> !expiresAt.isAfter(now))
				.isPresent();
	}

	/**
	 * With binding off, every pack passes this check. With binding on, the pack's deployment id
	 * must equal the fingerprint's hex digest. A pack with no deployment id, or a config with no
	 * fingerprint, counts as a mismatch.
	 */
	private boolean fingerprintMismatched(final CreditPack creditPack) {
		if (!config.requireFingerprintBinding()) {
			return false;
		}
		final Optional<String> expectedDeploymentId = config.machineFingerprint()
				.map(MachineFingerprint::hexDigest);
		return creditPack.payload().deploymentId()
				.map(deploymentId -> expectedDeploymentId
						.map(expected -> !expected.equals(deploymentId.value()))
						.orElse(true))
				.orElse(true);
	}

	/**
	 * The signature string is Base64-decoded and verified against the codec's canonical payload
	 * bytes, using the key for the pack's product. Malformed Base64 makes the decoder throw
	 * IllegalArgumentException, which is not caught here.
	 */
	private boolean signatureValid(final CreditPack creditPack) {
		final byte[] signatureBytes = Base64.getDecoder().decode(creditPack.signature());
		final byte[] payloadBytes = creditPackCodec.canonicalPayloadBytes(creditPack);
		return config.verifySignature(creditPack.payload().productCode(), payloadBytes, signatureBytes);
	}

	private void persistImportedPack(final CreditPack creditPack) {
		// One instant is read and used for both the credit instances and the audit event, so they
		// record the same import time.
		final Instant now = config.now();
		config.store().importCreditPack(
				creditPack,
				creditInstances(creditPack, now),
				CreditAuditEvents.packImported(creditPack.id(), now)
		);
	}

	/**
	 * Creates creditAmount instances with ids of the form packId-index. For example, pack id P
	 * with amount 3 yields P-0, P-1 and P-2. An amount of zero or less yields an empty list.
	 */
	private static List<CreditInstance> creditInstances(final CreditPack creditPack, final Instant importedAt) {
		return IntStream.range(0, creditPack.payload().creditAmount())
				.mapToObj(creditIndex -> new CreditInstance(
						CreditInstanceId.of(creditPack.id().value() + "-" + creditIndex),
						creditPack.id(),
						creditPack.payload().customerId(),
						creditPack.payload().deploymentId(),
						importedAt,
						Optional.empty()
				))
				.toList();
	}
}
