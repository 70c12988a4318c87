package eu.raltavio.creditauthority.core.model;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * One credit of an imported pack.
 *
 * @param id credit id
 * @param packId pack the credit comes from
 * @param customerId customer owning the credit
 * @param deploymentId deployment the credit is bound to, empty when unbound
 * @param availableAt instant the credit became available, on import or release
 * @param reservationId reservation holding the credit, empty while it is available
 */
public record CreditInstance(
        CreditInstanceId id,
        CreditPackId packId,
        CustomerId customerId,
        Optional<DeploymentId> deploymentId,
        Instant availableAt,
        Optional<CreditReservationId> reservationId
) {

    /**
     * Creates the credit; optional components must be Optional.empty(), never null.
     */
    public CreditInstance {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(packId, "packId");
        Objects.requireNonNull(customerId, "customerId");
        Objects.requireNonNull(deploymentId, "deploymentId");
        Objects.requireNonNull(availableAt, "availableAt");
        Objects.requireNonNull(reservationId, "reservationId");
    }
}
