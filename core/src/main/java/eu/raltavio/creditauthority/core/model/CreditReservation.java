package eu.raltavio.creditauthority.core.model;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * One credit held for an operation. It is opened as RESERVED and settled once, by consume or
 * release; settling returns a new record and leaves this one unchanged.
 *
 * @param id reservation id
 * @param packId pack the credit comes from
 * @param customerId customer owning the credit
 * @param deploymentId deployment the credit is bound to, empty when unbound
 * @param reservedAt reservation instant
 * @param status settlement state
 * @param settledAt consumption or release instant, empty while reserved
 */
public record CreditReservation(
        CreditReservationId id,
        CreditPackId packId,
        CustomerId customerId,
        Optional<DeploymentId> deploymentId,
        Instant reservedAt,
        ECreditReservationStatus status,
        Optional<Instant> settledAt
) {

    /**
     * Creates the reservation; optional components must be Optional.empty(), never null.
     */
    public CreditReservation {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(packId, "packId");
        Objects.requireNonNull(customerId, "customerId");
        Objects.requireNonNull(deploymentId, "deploymentId");
        Objects.requireNonNull(reservedAt, "reservedAt");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(settledAt, "settledAt");
    }

    /**
     * Opens a reservation in the RESERVED state.
     *
     * @param id reservation id
     * @param packId pack the credit comes from
     * @param customerId customer owning the credit
     * @param deploymentId deployment the credit is bound to, empty when unbound
     * @param reservedAt reservation instant
     */
    public CreditReservation(
            final CreditReservationId id,
            final CreditPackId packId,
            final CustomerId customerId,
            final Optional<DeploymentId> deploymentId,
            final Instant reservedAt) {
        this(id, packId, customerId, deploymentId, reservedAt, ECreditReservationStatus.RESERVED, Optional.empty());
    }

    /**
     * Settles the reservation as consumed.
     *
     * @param consumedAt consumption instant
     * @return consumed reservation
     * @throws IllegalStateException if the reservation is already settled
     */
    public CreditReservation consume(final Instant consumedAt) {
        return settle(ECreditReservationStatus.CONSUMED, consumedAt);
    }

    /**
     * Settles the reservation as released, so its credit can be reserved again.
     *
     * @param releasedAt release instant
     * @return released reservation
     * @throws IllegalStateException if the reservation is already settled
     */
    public CreditReservation release(final Instant releasedAt) {
        return settle(ECreditReservationStatus.RELEASED, releasedAt);
    }

    private CreditReservation settle(final ECreditReservationStatus settledStatus, final Instant settledInstant) {
        Objects.requireNonNull(settledInstant, "settledAt");
        if (status != ECreditReservationStatus.RESERVED) {
            throw new IllegalStateException("Reservation " + id.value() + " is already " + status + ".");
        }
        return new CreditReservation(id, packId, customerId, deploymentId, reservedAt, settledStatus, Optional.of(settledInstant));
    }
}
