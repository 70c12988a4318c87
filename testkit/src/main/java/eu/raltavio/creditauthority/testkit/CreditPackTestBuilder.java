/*
 * Produces serialized credit packs for tests from defaults that setters can replace one value at a
 * time. Each setter rejects null (except the primitive credit amount) and returns the same
 * builder, so calls chain. The deploymentId/unbound and expiresAt/withoutExpiration pairs switch
 * an optional field between present and empty. buildSerializedPack turns the current values into a
 * payload and hands it to CreditPackGenerator with the private key of the held key material.
 * Checks on the result therefore need the public key of that same TestKeyMaterial.
 */
package eu.raltavio.creditauthority.testkit;

import eu.raltavio.creditauthority.core.model.CreditPackId;
import eu.raltavio.creditauthority.core.model.CreditPackPayload;
import eu.raltavio.creditauthority.core.model.CustomerId;
import eu.raltavio.creditauthority.core.model.DeploymentId;
import eu.raltavio.creditauthority.core.model.ProductCode;
import eu.raltavio.creditauthority.generator.api.CreditPackGenerator;
import eu.raltavio.creditauthority.generator.api.GeneratedCreditPack;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

public final class CreditPackTestBuilder {
    private CreditPackId packId;

    private ProductCode productCode;

    private CustomerId customerId;

    private Optional<DeploymentId> deploymentId;

    private int creditAmount;

    private Optional<Instant> expiresAt;

    private Instant issuedAt;

    private TestKeyMaterial keyMaterial;

    /**
     * Every new builder generates its own key pair. Two builders give packs tied to different keys
     * unless one TestKeyMaterial is passed to both through keyMaterial.
     */
    public CreditPackTestBuilder() {
        packId = CreditPackId.of("test-pack");
        productCode = ProductCode.of("test-product");
        customerId = CustomerId.of("test-customer");
        deploymentId = Optional.empty();
        creditAmount = 1;
        expiresAt = Optional.empty();
        // The issue time is fixed so it does not depend on the wall clock. Tests can compare it
        // against a FixedClockProvider instant.
        issuedAt = Instant.parse("2026-06-11T00:00:00Z");
        keyMaterial = TestKeyMaterial.generate();
    }

    public CreditPackTestBuilder packId(final CreditPackId packId) {
        this.packId = Objects.requireNonNull(packId, "packId");
        return this;
    }

    public CreditPackTestBuilder productCode(final ProductCode productCode) {
        this.productCode = Objects.requireNonNull(productCode, "productCode");
        return this;
    }

    public CreditPackTestBuilder customerId(final CustomerId customerId) {
        this.customerId = Objects.requireNonNull(customerId, "customerId");
        return this;
    }

    public CreditPackTestBuilder deploymentId(final DeploymentId deploymentId) {
        this.deploymentId = Optional.of(Objects.requireNonNull(deploymentId, "deploymentId"));
        return this;
    }

    public CreditPackTestBuilder unbound() {
        deploymentId = Optional.empty();
        return this;
    }

    /**
     * Being a primitive, the value is stored exactly as given, including zero or negative numbers.
     */
    public CreditPackTestBuilder creditAmount(final int creditAmount) {
        this.creditAmount = creditAmount;
        return this;
    }

    public CreditPackTestBuilder expiresAt(final Instant expiresAt) {
        this.expiresAt = Optional.of(Objects.requireNonNull(expiresAt, "expiresAt"));
        return this;
    }

    public CreditPackTestBuilder withoutExpiration() {
        expiresAt = Optional.empty();
        return this;
    }

    public CreditPackTestBuilder issuedAt(final Instant issuedAt) {
        this.issuedAt = Objects.requireNonNull(issuedAt, "issuedAt");
        return this;
    }

    public CreditPackTestBuilder keyMaterial(final TestKeyMaterial keyMaterial) {
        this.keyMaterial = Objects.requireNonNull(keyMaterial, "keyMaterial");
        return this;
    }

    /**
     * Reads the fields at call time, so calling it again after a setter yields a pack with the
     * changed value. Calling it twice without changes reuses the same inputs.
     */
    public byte[] buildSerializedPack() {
        final var payload = new CreditPackPayload(
                productCode,
                customerId,
                deploymentId,
                creditAmount,
                expiresAt);
        final var result = new CreditPackGenerator().generate(
                packId,
                payload,
                keyMaterial.keyPair().getPrivate(),
                issuedAt);

        return result.serializedPack();
    }
}
