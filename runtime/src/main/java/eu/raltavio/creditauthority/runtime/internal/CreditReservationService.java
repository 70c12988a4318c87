/*
 * Reserves, consumes and releases single credits by passing requests to the configured store along
 * with matching audit events. Reservation asks the store for one credit that matches the customer,
 * the deployment and optionally a pack, and turns an empty answer into IllegalStateException.
 * Consume and release first look up the reservation, then ask the store to change it. The
 * runWithReservedCredit methods hold a reservation in a lease around a caller operation. The lease
 * consumes the reservation when the operation returns and releases it otherwise.
 */
package eu.raltavio.creditauthority.runtime.internal;

import eu.raltavio.creditauthority.core.model.CreditReservation;
import eu.raltavio.creditauthority.core.port.CreditAuthorityStore;
import eu.raltavio.creditauthority.runtime.api.CreditAnyReservationRequest;
import eu.raltavio.creditauthority.runtime.api.CreditConsumptionRequest;
import eu.raltavio.creditauthority.runtime.api.CreditManager;
import eu.raltavio.creditauthority.runtime.api.CreditManagerConfig;
import eu.raltavio.creditauthority.runtime.api.CreditReleaseRequest;
import eu.raltavio.creditauthority.runtime.api.CreditReservationRequest;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

final class CreditReservationService {

	private final CreditManagerConfig config;

	CreditReservationService(final CreditManagerConfig config) {
		this.config = Objects.requireNonNull(config, "config");
	}

	/**
	 * The pack id is passed as present, which limits the store to that pack. The same instant is
	 * used for the storage request and the audit event.
	 */
	CreditReservation reserveCredit(final CreditReservationRequest request) {
		Objects.requireNonNull(request, "request");
		final Instant now = config.now();
		return config.store()
				.reserveOneCredit(
						new CreditAuthorityStore.CreditStorageReservationRequest(
								Optional.of(request.packId()),
								request.customerId(),
								request.deploymentId(),
								now
						),
						CreditAuditEvents.creditReserved(request.packId(), now)
				)
				.orElseThrow(() -> new IllegalStateException("No matching credit is available."));
	}

	/**
	 * Same as reserveCredit but with no pack filter, so the store may choose any credit that
	 * matches the customer and deployment. The audit event therefore names no pack.
	 */
	CreditReservation reserveAnyCredit(final CreditAnyReservationRequest request) {
		Objects.requireNonNull(request, "request");
		final Instant now = config.now();
		return config.store()
				.reserveOneCredit(
						new CreditAuthorityStore.CreditStorageReservationRequest(
								Optional.empty(),
								request.customerId(),
								request.deploymentId(),
								now
						),
						CreditAuditEvents.creditReserved(Optional.empty(), now)
				)
				.orElseThrow(() -> new IllegalStateException("No matching credit is available."));
	}

	/**
	 * The lookup fails fast with IllegalStateException for an unknown reservation id, before the
	 * store is asked to consume. It also supplies the pack id for the audit event.
	 */
	CreditReservation consumeReservedCredit(final CreditConsumptionRequest request) {
		Objects.requireNonNull(request, "request");
		final CreditReservation existingReservation = config.store()
				.findReservation(request.reservationId())
				.orElseThrow(() -> new IllegalStateException("Reservation was not found."));
		final Instant now = config.now();
		return config.store().consumeReservedCredit(
				request.reservationId(),
				request.runId(),
				now,
				CreditAuditEvents.creditConsumed(existingReservation, now)
		);
	}

	<T> T runWithReservedCredit(
			final CreditReservationRequest reservationRequest,
			final CreditManager.CreditOperation<T> operation
	) throws CreditManager.CreditOperationException {
		Objects.requireNonNull(operation, "operation");
		// Reservation happens while the resource is created. If it throws, no lease exists and
		// nothing is released. If the operation throws, consume is skipped, close releases the
		// reservation, and the exception propagates.
		try (CreditReservationLease lease = new CreditReservationLease(reserveCredit(reservationRequest))) {
			final T result = operation.run();
			lease.consume();
			return result;
		}
	}

	<T> T runWithReservedCredit(
			final CreditAnyReservationRequest reservationRequest,
			final CreditManager.CreditOperation<T> operation
	) throws CreditManager.CreditOperationException {
		Objects.requireNonNull(operation, "operation");
		// Same lease flow as the pack-specific overload, but the reservation may come from any
		// matching pack.
		try (CreditReservationLease lease = new CreditReservationLease(reserveAnyCredit(reservationRequest))) {
			final T result = operation.run();
			lease.consume();
			return result;
		}
	}

	CreditReservation releaseReservedCredit(final CreditReleaseRequest request) {
		Objects.requireNonNull(request, "request");
		final CreditReservation existingReservation = config.store()
				.findReservation(request.reservationId())
				.orElseThrow(() -> new IllegalStateException("Reservation was not found."));
		final Instant now = config.now();
		return config.store().releaseReservedCredit(
				request.reservationId(),
				request.reason(),
				now,
				CreditAuditEvents.creditReleased(existingReservation, now)
		);
	}

	/**
	 * Tracks whether its reservation was consumed, and close releases the reservation only when it
	 * was not. It calls the enclosing service's methods, so consume and release go through the
	 * same lookups and audit events as direct calls.
	 */
	private final class CreditReservationLease implements AutoCloseable {

		private final CreditReservation reservation;
		private boolean consumed;

		CreditReservationLease(final CreditReservation reservation) {
			this.reservation = Objects.requireNonNull(reservation, "reservation");
			this.consumed = false;
		}

		void consume() {
			consumeReservedCredit(new CreditConsumptionRequest(reservation.id(), "credit-operation"));
			// Set only after the consume call returns. If consume throws, the flag stays false and
			// close still releases the reservation.
			consumed = true;
		}

		@Override
		public void close() {
			if (!consumed) {
				// If this release throws while an operation exception is propagating,
				// try-with-resources adds it to that exception as a suppressed exception.
				releaseReservedCredit(new CreditReleaseRequest(reservation.id(), "credit-operation-failed"));
			}
		}
	}
}
