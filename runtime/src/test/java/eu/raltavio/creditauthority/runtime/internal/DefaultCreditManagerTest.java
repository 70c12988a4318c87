/*
 * Exercises DefaultCreditManager against an in-memory store and a clock frozen at NOW. It covers
 * reservation, consumption, release, fingerprint binding and expiry. The same TestKeyMaterial is
 * handed to the manager's config and to every pack built by pack(), so imported signatures verify.
 * The tests read the store directly to check remaining credits, reservation statuses, recorded run
 * ids and the order of audit events. JUnit creates a fresh instance per test, so each test starts
 * with new keys and an empty store.
 */
package eu.raltavio.creditauthority.runtime.internal;

import eu.raltavio.creditauthority.core.model.CreditAuditEvent;
import eu.raltavio.creditauthority.core.model.CreditPackId;
import eu.raltavio.creditauthority.core.model.CreditReservation;
import eu.raltavio.creditauthority.core.model.CreditValidationResult;
import eu.raltavio.creditauthority.core.model.CustomerId;
import eu.raltavio.creditauthority.core.model.DeploymentId;
import eu.raltavio.creditauthority.core.model.ECreditAuditEventType;
import eu.raltavio.creditauthority.core.model.ECreditReservationStatus;
import eu.raltavio.creditauthority.core.model.ECreditValidationFailureReason;
import eu.raltavio.creditauthority.core.model.ProductCode;
import eu.raltavio.creditauthority.fingerprint.api.MachineFingerprint;
import eu.raltavio.creditauthority.generator.internal.Ed25519SignatureService;
import eu.raltavio.creditauthority.runtime.api.CreditAnyReservationRequest;
import eu.raltavio.creditauthority.runtime.api.CreditConsumptionRequest;
import eu.raltavio.creditauthority.runtime.api.CreditManager;
import eu.raltavio.creditauthority.runtime.api.CreditManagerConfig;
import eu.raltavio.creditauthority.runtime.api.CreditReleaseRequest;
import eu.raltavio.creditauthority.runtime.api.CreditReservationRequest;
import eu.raltavio.creditauthority.testkit.CreditPackTestBuilder;
import eu.raltavio.creditauthority.testkit.FixedClockProvider;
import eu.raltavio.creditauthority.testkit.InMemoryCreditAuthorityStore;
import eu.raltavio.creditauthority.testkit.TestKeyMaterial;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultCreditManagerTest {

	/**
	 * The fixed clock returns this instant, so settlement times and expiry checks can be asserted
	 * exactly.
	 */
	private static final Instant NOW = Instant.parse("2026-12-01T00:00:00Z");
	private static final CustomerId CUSTOMER = CustomerId.of("test-customer");
	private static final CreditPackId PACK = CreditPackId.of("test-pack");
	/**
	 * Its hex digest doubles as the deployment id that a bound pack must carry.
	 */
	private static final MachineFingerprint FINGERPRINT = new MachineFingerprint("ab12cd34");

	private final TestKeyMaterial keys = TestKeyMaterial.generate();
	private final InMemoryCreditAuthorityStore store = new InMemoryCreditAuthorityStore();

	@Test
	void reservationsAreConsumedOrReleasedOnceAndEachStepIsAudited() {
		final CreditManager manager = manager(Optional.empty(), false);
		// Two credits let one reservation be consumed and a second be released in the same test.
		assertTrue(manager.importCreditPack(pack().creditAmount(2).buildSerializedPack()).valid());

		final CreditReservation reserved = manager.reserveCredit(new CreditReservationRequest(PACK, CUSTOMER, Optional.empty()));
		final CreditReservation consumed = manager.consumeReservedCredit(new CreditConsumptionRequest(reserved.id(), "run-1"));
		// reserveAnyCredit names only the customer and lets the manager pick a credit. Here one of
		// the pack's two credits is still free.
		final CreditReservation any = manager.reserveAnyCredit(new CreditAnyReservationRequest(CUSTOMER, Optional.empty()));
		final CreditReservation released = manager.releaseReservedCredit(new CreditReleaseRequest(any.id(), "not needed"));

		assertEquals(ECreditReservationStatus.CONSUMED, consumed.status());
		assertEquals(Optional.of(NOW), consumed.settledAt());
		assertEquals(ECreditReservationStatus.RELEASED, released.status());
		assertEquals(List.of("run-1"), store.consumedRunIds());
		// Settling an already settled reservation a second time, by consume or by release, throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class,
				() -> manager.consumeReservedCredit(new CreditConsumptionRequest(reserved.id(), "run-2")));
		assertThrows(IllegalStateException.class,
				() -> manager.releaseReservedCredit(new CreditReleaseRequest(any.id(), "again")));
		// Two credits minus one consumed leaves one; the released reservation returns its credit,
		// so one remains.
		assertEquals(1, store.availableCredits().size());
		// Exactly five events means the two refused second settlements wrote no audit entries.
		assertEquals(List.of(
				ECreditAuditEventType.PACK_IMPORTED,
				ECreditAuditEventType.CREDIT_RESERVED,
				ECreditAuditEventType.CREDIT_CONSUMED,
				ECreditAuditEventType.CREDIT_RESERVED,
				ECreditAuditEventType.CREDIT_RELEASED), auditTypes());
	}

	@Test
	void runWithReservedCreditConsumesOnSuccessAndReleasesWhenTheOperationFails() throws Exception {
		final CreditManager manager = manager(Optional.empty(), false);
		manager.importCreditPack(pack().creditAmount(2).buildSerializedPack());

		// The operation's return value passes through, and the reservation is consumed on success.
		assertEquals("done", manager.runWithReservedCredit(
				new CreditReservationRequest(PACK, CUSTOMER, Optional.empty()), () -> "done"));
		// A failing operation's exception reaches the caller, and its reservation is released
		// instead of consumed.
		assertThrows(CreditManager.CreditOperationException.class, () -> manager.runWithReservedCredit(
				new CreditAnyReservationRequest(CUSTOMER, Optional.empty()),
				() -> {
					throw new CreditManager.CreditOperationException("failed");
				}));

		// Of two credits, one is consumed and one returns from the failed run, which leaves one
		// available.
		assertEquals(1, store.availableCredits().size());
		assertEquals(List.of(ECreditReservationStatus.CONSUMED, ECreditReservationStatus.RELEASED),
				store.reservations().stream().map(CreditReservation::status).toList());
	}

	@Test
	void fingerprintBindingAcceptsOnlyPacksBoundToTheFingerprint() {
		// Binding is required and a fingerprint is configured, so only packs whose deployment id
		// equals the digest import.
		final CreditManager manager = manager(Optional.of(FINGERPRINT), true);
		final DeploymentId deployment = DeploymentId.of(FINGERPRINT.hexDigest());

		assertTrue(manager.importCreditPack(pack().deploymentId(deployment).buildSerializedPack()).valid());
		assertEquals(Optional.of(deployment),
				manager.reserveCredit(new CreditReservationRequest(PACK, CUSTOMER, Optional.of(deployment))).deploymentId());
		// A pack with no deployment id is refused under binding with the same reason as one bound
		// elsewhere.
		assertRefused(manager, ECreditValidationFailureReason.DEPLOYMENT_MISMATCH, pack().packId(CreditPackId.of("unbound")));
		assertRefused(manager, ECreditValidationFailureReason.DEPLOYMENT_MISMATCH,
				pack().packId(CreditPackId.of("other")).deploymentId(DeploymentId.of("ffff")));
		// Requiring binding without a fingerprint fails as soon as the manager is built.
		assertThrows(IllegalArgumentException.class, () -> manager(Optional.empty(), true));
	}

	@Test
	void expiryIsJudgedAgainstTheConfiguredClock() {
		final CreditManager manager = manager(Optional.empty(), false);

		// An expiry equal to the clock's time already counts as expired, while one nanosecond
		// later is still valid.
		assertRefused(manager, ECreditValidationFailureReason.EXPIRED, pack().expiresAt(NOW));
		assertTrue(manager.importCreditPack(pack().expiresAt(NOW.plusNanos(1)).buildSerializedPack()).valid());
	}

	/**
	 * Config arguments in order are: product code, customer, fingerprint, binding flag, store, key
	 * material, signature service and clock.
	 */
	private CreditManager manager(final Optional<MachineFingerprint> fingerprint, final boolean requireBinding) {
		return new DefaultCreditManager(new CreditManagerConfig(
				ProductCode.of("test-product"),
				CUSTOMER,
				fingerprint,
				requireBinding,
				store,
				keys,
				new Ed25519SignatureService(),
				new FixedClockProvider(NOW)));
	}

	private CreditPackTestBuilder pack() {
		return new CreditPackTestBuilder().keyMaterial(keys);
	}

	/**
	 * Besides the refusal reason, the available-credit count must stay the same, so a refused pack
	 * adds no credits.
	 */
	private void assertRefused(
			final CreditManager manager,
			final ECreditValidationFailureReason reason,
			final CreditPackTestBuilder pack) {
		final int credits = store.availableCredits().size();
		final CreditValidationResult result = manager.importCreditPack(pack.buildSerializedPack());
		assertEquals(Optional.of(reason), result.failureReason());
		assertEquals(credits, store.availableCredits().size());
	}

	/**
	 * Audit event types in the order the store holds them.
	 */
	private List<ECreditAuditEventType> auditTypes() {
		return store.auditEvents().stream().map(CreditAuditEvent::type).toList();
	}
}
