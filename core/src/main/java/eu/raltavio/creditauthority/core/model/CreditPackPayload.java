package eu.raltavio.creditauthority.core.model;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Signed content of a credit pack. The credit amount has no range check; an import makes no
 * credits for zero or less.
 *
 * @param productCode product the credits belong to
 * @param customerId customer the credits belong to
 * @param deploymentId deployment the pack is bound to, empty when unbound
 * @param creditAmount number of credits in the pack
 * @param expiresAt instant from which the pack is expired, empty when it never expires
 */
public record CreditPackPayload(
        ProductCode productCode,
        CustomerId customerId,
        Optional<DeploymentId> deploymentId,
        int creditAmount,
        Optional<Instant> expiresAt
) {

    /**
     * Creates the payload; optional components must be Optional.empty(), never null.
     */
    public CreditPackPayload {
        Objects.requireNonNull(productCode, "productCode");
        Objects.requireNonNull(customerId, "customerId");
        Objects.requireNonNull(deploymentId, "deploymentId");
        Objects.requireNonNull(expiresAt, "expiresAt");
    }
}
