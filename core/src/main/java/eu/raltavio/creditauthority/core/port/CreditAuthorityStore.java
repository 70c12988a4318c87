package eu.raltavio.creditauthority.core.port;

import eu.raltavio.creditauthority.core.model.CreditAuditEvent;
import eu.raltavio.creditauthority.core.model.CreditInstance;
import eu.raltavio.creditauthority.core.model.CreditPack;
import eu.raltavio.creditauthority.core.model.CreditPackId;
import eu.raltavio.creditauthority.core.model.CreditPackImportStorageResult;
import eu.raltavio.creditauthority.core.model.CreditReservation;
import eu.raltavio.creditauthority.core.model.CreditReservationId;
import eu.raltavio.creditauthority.core.model.CustomerId;
import eu.raltavio.creditauthority.core.model.DeploymentId;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Persists packs, credits, reservations and audit events. Each method records its audit event
 * together with the change it describes.
 */
public interface CreditAuthorityStore {

    /**
     * Stores a validated pack and its credits.
     *
     * @param creditPack validated pack
     * @param creditInstances one available credit per credit in the pack
     * @param importEvent audit event of the import
     * @return whether the pack was new
     */
    CreditPackImportStorageResult importCreditPack(
            CreditPack creditPack,
            List<CreditInstance> creditInstances,
            CreditAuditEvent importEvent);

    /**
     * Reserves one available credit matching the request.
     *
     * @param request credit to look for
     * @param reservationEvent audit event of the reservation
     * @return the opened reservation, empty when no credit matches
     */
    Optional<CreditReservation> reserveOneCredit(
            CreditStorageReservationRequest request,
            CreditAuditEvent reservationEvent);

    /**
     * Settles a reservation as consumed under a run id.
     *
     * @param reservationId reservation to consume
     * @param runId run that used the credit
     * @param consumedAt consumption instant
     * @param consumptionEvent audit event of the consumption
     * @return consumed reservation
     */
    CreditReservation consumeReservedCredit(
            CreditReservationId reservationId,
            String runId,
            Instant consumedAt,
            CreditAuditEvent consumptionEvent);

    /**
     * Settles a reservation as released and makes its credit available again.
     *
     * @param reservationId reservation to release
     * @param reason why the credit was not used
     * @param releasedAt release instant
     * @param releaseEvent audit event of the release
     * @return released reservation
     */
    CreditReservation releaseReservedCredit(
            CreditReservationId reservationId,
            String reason,
            Instant releasedAt,
            CreditAuditEvent releaseEvent);

    /**
     * Finds a reservation in whatever state it is.
     *
     * @param reservationId reservation id
     * @return reservation, empty when unknown
     */
    Optional<CreditReservation> findReservation(CreditReservationId reservationId);

    /**
     * Which credit to reserve: from the named pack, or from any pack when the pack id is empty.
     *
     * @param packId pack to take the credit from, empty for any pack
     * @param customerId customer owning the credit
     * @param deploymentId deployment the credit must be bound to, empty for unbound credits
     * @param reservedAt reservation instant
     */
    record CreditStorageReservationRequest(
            Optional<CreditPackId> packId,
            CustomerId customerId,
            Optional<DeploymentId> deploymentId,
            Instant reservedAt
    ) {

        /**
         * Creates the request; optional components must be Optional.empty(), never null.
         */
        public CreditStorageReservationRequest {
            Objects.requireNonNull(packId, "packId");
            Objects.requireNonNull(customerId, "customerId");
            Objects.requireNonNull(deploymentId, "deploymentId");
            Objects.requireNonNull(reservedAt, "reservedAt");
        }
    }
}
