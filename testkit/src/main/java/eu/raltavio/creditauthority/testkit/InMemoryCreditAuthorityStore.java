/*
 * Keeps credit authority state in plain lists so tests can drive the store port without a database
 * and then inspect snapshots of every list. An import adds a pack and its credit instances. A
 * reservation takes the first matching available credit out of the pool and records a reservation.
 * Consuming or releasing swaps that reservation for the updated one returned by the reservation
 * itself. Release also puts a new credit back at the front of the pool. None of the lists is
 * synchronized, so one store should be used from one thread.
 */
package eu.raltavio.creditauthority.testkit;

import eu.raltavio.creditauthority.core.model.CreditAuditEvent;
import eu.raltavio.creditauthority.core.model.CreditInstance;
import eu.raltavio.creditauthority.core.model.CreditInstanceId;
import eu.raltavio.creditauthority.core.model.CreditPack;
import eu.raltavio.creditauthority.core.model.CreditPackImportStorageResult;
import eu.raltavio.creditauthority.core.model.CreditReservation;
import eu.raltavio.creditauthority.core.model.CreditReservationId;
import eu.raltavio.creditauthority.core.port.CreditAuthorityStore;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class InMemoryCreditAuthorityStore implements CreditAuthorityStore {
    private final List<CreditPack> importedPacks = new ArrayList<>();

    private final List<CreditInstance> availableCredits = new ArrayList<>();

    private final List<CreditReservation> reservations = new ArrayList<>();

    private final List<CreditAuditEvent> auditEvents = new ArrayList<>();

    private final List<String> consumedRunIds = new ArrayList<>();

    @Override
    public CreditPackImportStorageResult importCreditPack(
            final CreditPack creditPack,
            final List<CreditInstance> creditInstances,
            final CreditAuditEvent importEvent) {

        Objects.requireNonNull(creditPack, "creditPack");
        Objects.requireNonNull(creditInstances, "creditInstances");

        // The event is logged before the duplicate check, so a repeated import still leaves an
        // audit entry.
        auditEvents.add(Objects.requireNonNull(importEvent, "importEvent"));

        final CreditPackImportStorageResult result;
        // Duplicates are detected by pack id alone. A second import with the same id keeps the
        // first pack's credits and adds none.
        if (importedPacks.stream().anyMatch(importedPack -> importedPack.id().equals(creditPack.id()))) {
            result = CreditPackImportStorageResult.alreadyImported(creditPack.id());
        } else {
            importedPacks.add(creditPack);
            availableCredits.addAll(List.copyOf(creditInstances));
            result = CreditPackImportStorageResult.imported(creditPack.id());
        }

        return result;
    }

    @Override
    public Optional<CreditReservation> reserveOneCredit(
            final CreditStorageReservationRequest request,
            final CreditAuditEvent reservationEvent) {

        final Optional<CreditInstance> creditInstance = findAvailableCredit(request);

        final Optional<CreditReservation> result;
        if (creditInstance.isPresent()) {
            // The reservation event is recorded, and null-checked, only when a credit was found. A
            // miss leaves the audit list unchanged.
            final var reservation = reserve(creditInstance.orElseThrow(), request);
            auditEvents.add(Objects.requireNonNull(reservationEvent, "reservationEvent"));

            result = Optional.of(reservation);
        } else {
            result = Optional.empty();
        }

        return result;
    }

    private CreditReservation reserve(
            final CreditInstance creditInstance,
            final CreditStorageReservationRequest request) {

        // Removes the first element equal to the chosen credit, which takes it out of later
        // searches.
        availableCredits.remove(creditInstance);

        // The list never shrinks, because replaceReservation removes one entry and adds one back.
        // Ids therefore keep counting up: the first reservation is reservation-1 and the third is
        // reservation-3.
        final var reservation = new CreditReservation(
                CreditReservationId.of("reservation-" + (reservations.size() + 1)),
                creditInstance.packId(),
                creditInstance.customerId(),
                creditInstance.deploymentId(),
                request.reservedAt());

        reservations.add(reservation);

        return reservation;
    }

    @Override
    public CreditReservation consumeReservedCredit(
            final CreditReservationId reservationId,
            final String runId,
            final Instant consumedAt,
            final CreditAuditEvent consumptionEvent) {

        Objects.requireNonNull(runId, "runId");

        // An unknown reservation id makes orElseThrow raise NoSuchElementException before any list
        // or the audit log is touched.
        final var reservation = findRequiredReservation(reservationId).consume(consumedAt);

        replaceReservation(reservation);
        // Run ids are appended without a duplicate check, so consuming with the same run id twice
        // lists it twice.
        consumedRunIds.add(runId);
        auditEvents.add(Objects.requireNonNull(consumptionEvent, "consumptionEvent"));

        return reservation;
    }

    @Override
    public CreditReservation releaseReservedCredit(
            final CreditReservationId reservationId,
            final String reason,
            final Instant releasedAt,
            final CreditAuditEvent releaseEvent) {

        Objects.requireNonNull(reason, "reason");

        final var reservation = findRequiredReservation(reservationId).release(releasedAt);
        // The returned credit's id is derived from the reservation id, so releasing reservation-2
        // yields a credit with id reservation-2-released.
        final var releasedCredit = new CreditInstance(
                CreditInstanceId.of(reservation.id().value() + "-released"),
                reservation.packId(),
                reservation.customerId(),
                reservation.deploymentId(),
                releasedAt,
                Optional.empty());

        replaceReservation(reservation);
        // Inserting at index zero makes the released credit the first candidate for the next
        // matching reserveOneCredit.
        availableCredits.add(0, releasedCredit);
        auditEvents.add(Objects.requireNonNull(releaseEvent, "releaseEvent"));

        return reservation;
    }

    @Override
    public Optional<CreditReservation> findReservation(final CreditReservationId reservationId) {
        // Reservations are matched by id. A replaced reservation sits at the end of the list but
        // is still found.
        return reservations.stream()
                .filter(reservation -> reservation.id().equals(reservationId))
                .findFirst();
    }

    /**
     * Each accessor returns an unmodifiable copy, so the test sees a snapshot that later store
     * calls do not change.
     */
    public List<CreditPack> importedPacks() {
        return List.copyOf(importedPacks);
    }

    public List<CreditInstance> availableCredits() {
        return List.copyOf(availableCredits);
    }

    public List<CreditReservation> reservations() {
        return List.copyOf(reservations);
    }

    public List<CreditAuditEvent> auditEvents() {
        return List.copyOf(auditEvents);
    }

    public List<String> consumedRunIds() {
        return List.copyOf(consumedRunIds);
    }

    private CreditReservation findRequiredReservation(final CreditReservationId reservationId) {
        return findReservation(reservationId).orElseThrow();
    }

    /**
     * An empty pack id in the request accepts a credit from any pack. The customer and the
     * deployment binding, including an empty one, must be equal. List order decides the winner.
     */
    private Optional<CreditInstance> findAvailableCredit(final CreditStorageReservationRequest request) {
        return availableCredits.stream()
                .filter(credit -> request.packId().map(credit.packId()::equals).orElse(true))
                .filter(credit -> credit.customerId().equals(request.customerId()))
                .filter(credit -> credit.deploymentId().equals(request.deploymentId()))
                .findFirst();
    }

    /**
     * Removing and re-adding moves the updated reservation to the end of the list while keeping
     * the list size the same.
     */
    private void replaceReservation(final CreditReservation reservation) {
        reservations.removeIf(existingReservation -> existingReservation.id().equals(reservation.id()));
        reservations.add(reservation);
    }

}
