/*
 * Tests the credit authority facade against an in-memory store and a freshly generated issuer key,
 * covering configuration checks, pack import and charging. JUnit creates a new test instance per
 * method by default, so each test starts with an empty store and new key material. Within a test,
 * credits() and pack() share those two fields, so imports and charges accumulate state the
 * assertions then read. Packs from pack() are signed by the same key material whose public key
 * credits() configures, so a pack is refused only when a test changes it on purpose.
 */
package eu.raltavio.creditauthority.api;

import eu.raltavio.creditauthority.core.model.CreditAuditEvent;
import eu.raltavio.creditauthority.core.model.CreditPackId;
import eu.raltavio.creditauthority.core.model.CreditValidationResult;
import eu.raltavio.creditauthority.core.model.CustomerId;
import eu.raltavio.creditauthority.core.model.ECreditAuditEventType;
import eu.raltavio.creditauthority.core.model.ECreditReservationStatus;
import eu.raltavio.creditauthority.core.model.ECreditValidationFailureReason;
import eu.raltavio.creditauthority.core.model.ProductCode;
import eu.raltavio.creditauthority.testkit.CreditPackTestBuilder;
import eu.raltavio.creditauthority.testkit.InMemoryCreditAuthorityStore;
import eu.raltavio.creditauthority.testkit.TestKeyMaterial;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CreditAuthorityTest {

    /**
     * The product's public key from this material goes into credits(), and pack() signs with it,
     * so default packs verify.
     */
    private final TestKeyMaterial issuer = TestKeyMaterial.generate();
    private final InMemoryCreditAuthorityStore store = new InMemoryCreditAuthorityStore();

    @Test
    void buildNamesTheFirstMissingSettingAndSettersRejectBlankIds() {
        // With nothing set, product is reported; with everything but the key set, publicKey is
        // reported, so build names the first missing setting.
        assertEquals("product is required.",
                assertThrows(IllegalStateException.class, () -> CreditAuthority.configure().build()).getMessage());
        assertEquals("publicKey is required.", assertThrows(IllegalStateException.class,
                () -> CreditAuthority.configure().product("p").customer("c").store(store).build()).getMessage());
        assertThrows(IllegalArgumentException.class, () -> CreditAuthority.configure().product(" "));
        assertThrows(IllegalArgumentException.class, () -> CreditAuthority.configure().customer(""));
    }

    @Test
    void importedPackAddsOneAvailableCreditPerCredit() {
        // An amount of 3 yields three available credits and exactly one PACK_IMPORTED audit event,
        // not one per credit.
        final CreditValidationResult result = credits().importPack(pack().creditAmount(3).buildSerializedPack());

        assertTrue(result.valid());
        assertEquals(Optional.of(CreditPackId.of("test-pack")), result.packId());
        assertEquals(3, store.availableCredits().size());
        assertEquals(List.of(ECreditAuditEventType.PACK_IMPORTED),
                store.auditEvents().stream().map(CreditAuditEvent::type).toList());
    }

    @Test
    void badPacksAreRefusedWithTheirReasonAndStoreNothing() {
        final Credits credits = credits();

        // Each builder changes one field, so each refusal shows the reason for that one check.
        assertRefused(credits, ECreditValidationFailureReason.PRODUCT_MISMATCH,
                pack().productCode(ProductCode.of("other-product")).buildSerializedPack());
        assertRefused(credits, ECreditValidationFailureReason.CUSTOMER_MISMATCH,
                pack().customerId(CustomerId.of("other-customer")).buildSerializedPack());
        assertRefused(credits, ECreditValidationFailureReason.EXPIRED,
                pack().expiresAt(Instant.now().minusSeconds(60)).buildSerializedPack());
        // This builder is never given the issuer's key material, so its pack fails verification
        // against the configured key.
        assertRefused(credits, ECreditValidationFailureReason.SIGNATURE_INVALID,
                new CreditPackTestBuilder().buildSerializedPack());
        // Bytes that do not parse as a pack are refused with the same reason rather than throwing.
        assertRefused(credits, ECreditValidationFailureReason.SIGNATURE_INVALID,
                "not a pack".getBytes(StandardCharsets.UTF_8));
        // After five refusals the store holds no pack and no credit.
        assertTrue(store.importedPacks().isEmpty());
        assertTrue(store.availableCredits().isEmpty());
    }

    @Test
    void chargeConsumesTheCreditUnderItsRunIdAndReturnsTheValue() {
        final Credits credits = credits();
        credits.importPack(pack().buildSerializedPack());

        // The padded run id is stored trimmed, as the consumedRunIds assertion below shows.
        final CreditChargeResult<String> result = credits.charge().runId(" job-7 ").run(() -> "done");

        assertTrue(result.succeeded());
        assertEquals("done", result.orThrow());
        assertEquals(ECreditReservationStatus.CONSUMED, result.reservation().orElseThrow().status());
        assertEquals(List.of("job-7"), store.consumedRunIds());
        assertTrue(store.availableCredits().isEmpty());
    }

    @Test
    void failedOperationsReleaseTheCreditAndNoCreditMeansNoRun() {
        final Credits credits = credits();
        credits.importPack(pack().buildSerializedPack());

        // The pack's one credit is reserved and released by the throwing and null-returning
        // operations, then consumed by the third charge, so the fourth finds none.
        final CreditChargeResult<String> thrown = credits.charge().run(() -> {
            throw new IllegalStateException("operation failed");
        });
        // A null result counts as failure and releases the credit just like a thrown exception.
        final CreditChargeResult<String> nullValue = credits.charge().run(() -> null);
        assertTrue(credits.charge().run(() -> "again").succeeded());
        final AtomicBoolean ran = new AtomicBoolean();
        final CreditChargeResult<String> noCredit = credits.charge().run(() -> {
            ran.set(true);
            return "never";
        });

        for (final CreditChargeResult<String> released : List.of(thrown, nullValue)) {
            assertTrue(released.failed());
            assertEquals(ECreditReservationStatus.RELEASED, released.reservation().orElseThrow().status());
        }
        // With no credit, no reservation is opened and the operation is never called.
        assertTrue(noCredit.failed());
        assertTrue(noCredit.reservation().isEmpty());
        assertFalse(ran.get());
        // orThrow wraps the recorded failure as the cause of the thrown exception.
        final CreditAuthorityException failure = assertThrows(CreditAuthorityException.class, noCredit::orThrow);
        assertSame(noCredit.failure().orElseThrow(), failure.getCause());
    }

    private Credits credits() {
        return CreditAuthority.configure()
                .product("test-product")
                .customer("test-customer")
                .publicKey(issuer.publicKey(ProductCode.of("test-product")))
                .store(store)
                .build();
    }

    private CreditPackTestBuilder pack() {
        return new CreditPackTestBuilder().keyMaterial(issuer);
    }

    /**
     * Checks that the import returns an invalid result carrying exactly this reason.
     */
    private static void assertRefused(
            final Credits credits,
            final ECreditValidationFailureReason reason,
            final byte[] serializedPack) {
        final CreditValidationResult result = credits.importPack(serializedPack);
        assertFalse(result.valid());
        assertEquals(Optional.of(reason), result.failureReason());
    }
}
