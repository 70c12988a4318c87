package eu.raltavio.creditauthority.core.model;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * One recorded step of the credit lifecycle.
 *
 * @param type kind of step
 * @param packId pack concerned, when known
 * @param reservationId reservation concerned, when known
 * @param message human-readable description
 * @param occurredAt instant of the step
 */
public record CreditAuditEvent(
        ECreditAuditEventType type,
        Optional<CreditPackId> packId,
        Optional<CreditReservationId> reservationId,
        String message,
        Instant occurredAt
) {

    /**
     * Creates the event; optional components must be Optional.empty(), never null.
     */
    public CreditAuditEvent {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(packId, "packId");
        Objects.requireNonNull(reservationId, "reservationId");
        Objects.requireNonNull(message, "message");
        Objects.requireNonNull(occurredAt, "occurredAt");
    }
}
