/*
 * Holds the product and customer a manager is bound to, the optional machine fingerprint and
 * whether packs must be bound to it, plus the store, clock and signature checking. Services read
 * the bindings and store directly, take the current time through now(), and check signatures
 * through verifySignature. verifySignature resolves the product's public key when it is called.
 * Construction rejects null dependencies, and it rejects required fingerprint binding when no
 * fingerprint is given.
 */
package eu.raltavio.creditauthority.runtime.api;

import eu.raltavio.creditauthority.core.model.CustomerId;
import eu.raltavio.creditauthority.core.model.ProductCode;
import eu.raltavio.creditauthority.core.port.ClockProvider;
import eu.raltavio.creditauthority.core.port.CreditAuthorityStore;
import eu.raltavio.creditauthority.core.port.PublicKeyProvider;
import eu.raltavio.creditauthority.core.port.SignatureService;
import eu.raltavio.creditauthority.fingerprint.api.MachineFingerprint;

import java.security.PublicKey;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Runtime dependencies and binding settings for the default credit manager.
 */
public final class CreditManagerConfig {

	private final ProductCode productCode;
	private final CustomerId customerId;
	private final Optional<MachineFingerprint> machineFingerprint;
	private final boolean requireFingerprintBinding;
	private final CreditAuthorityStore store;
	/**
	 * Bound method reference to the provider's publicKey, so a key is fetched on each verification
	 * rather than once at construction.
	 */
	private final Function<ProductCode, PublicKey> publicKeyLookup;
	private final SignatureService signatureService;
	private final ClockProvider clockProvider;

	public CreditManagerConfig(
			final ProductCode productCode,
			final CustomerId customerId,
			final Optional<MachineFingerprint> machineFingerprint,
			final boolean requireFingerprintBinding,
			final CreditAuthorityStore store,
			final PublicKeyProvider publicKeyProvider,
			final SignatureService signatureService,
			final ClockProvider clockProvider
	) {
		this.productCode = Objects.requireNonNull(productCode, "productCode");
		this.customerId = Objects.requireNonNull(customerId, "customerId");
		this.machineFingerprint = Objects.requireNonNull(machineFingerprint, "machineFingerprint");
		this.requireFingerprintBinding = requireFingerprintBinding;
		this.store = Objects.requireNonNull(store, "store");
		this.publicKeyLookup = Objects.requireNonNull(publicKeyProvider, "publicKeyProvider")::publicKey;
		this.signatureService = Objects.requireNonNull(signatureService, "signatureService");
		this.clockProvider = Objects.requireNonNull(clockProvider, "clockProvider");
		// With binding required, import compares each pack's deployment id against this
		// fingerprint's digest. An absent fingerprint would make every pack fail that check, so
		// the combination is refused here.
		if (requireFingerprintBinding && machineFingerprint.isEmpty()) {
			throw new IllegalArgumentException("Fingerprint binding requires a current machine fingerprint.");
		}
	}

	public ProductCode productCode() {
		return productCode;
	}

	public CustomerId customerId() {
		return customerId;
	}

	public Optional<MachineFingerprint> machineFingerprint() {
		return machineFingerprint;
	}

	public boolean requireFingerprintBinding() {
		return requireFingerprintBinding;
	}

	/**
	 * Delegates to the clock provider on every call, so two calls may return different instants.
	 * Callers that need one timestamp for several steps read it once and reuse it.
	 */
	public Instant now() {
		return clockProvider.now();
	}

	public CreditAuthorityStore store() {
		return store;
	}

	public boolean verifySignature(
			final ProductCode productCode,
			final byte[] payload,
			final byte[] signature
	) {
		// The key is looked up for the product passed in. Import passes the pack's own product
		// code, which it has already checked against the configured product.
		return signatureService.verify(payload, signature, publicKeyLookup.apply(productCode));
	}
}
