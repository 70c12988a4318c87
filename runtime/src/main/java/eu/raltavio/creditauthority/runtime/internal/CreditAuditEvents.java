/*
 * Builds the audit records that go with each store write: pack import, credit reservation,
 * consumption and release. Each factory fills in the event type, a fixed message and whichever
 * pack and reservation ids it has. It then routes through one private helper that calls the
 * CreditAuditEvent constructor. Reservation events carry no reservation id, because they are built
 * before the store creates the reservation.
 */
package eu.raltavio.creditauthority.runtime.internal;

import eu.raltavio.creditauthority.core.model.CreditAuditEvent;
import eu.raltavio.creditauthority.core.model.CreditPackId;
import eu.raltavio.creditauthority.core.model.CreditReservation;
import eu.raltavio.creditauthority.core.model.CreditReservationId;
import eu.raltavio.creditauthority.core.model.ECreditAuditEventType;

import java.time.Instant;
import java.util.Optional;

final class CreditAuditEvents {

	private CreditAuditEvents() {
	}

	static CreditAuditEvent packImported(final CreditPackId packId, final Instant occurredAt) {
		return event(ECreditAuditEventType.PACK_IMPORTED, Optional.of(packId), Optional.empty(), "Credit pack imported.", occurredAt);
	}

	static CreditAuditEvent creditReserved(final CreditPackId packId, final Instant occurredAt) {
		return creditReserved(Optional.of(packId), occurredAt);
	}

	/**
	 * Takes an Optional pack id so that a reservation from any pack can be logged with no pack
	 * named, as reserveAnyCredit does.
	 */
	static CreditAuditEvent creditReserved(final Optional<CreditPackId> packId, final Instant occurredAt) {
		return event(ECreditAuditEventType.CREDIT_RESERVED, packId, Optional.empty(), "Credit reserved.", occurredAt);
	}

	/**
	 * Consumption and release events copy both the pack id and the reservation id from the
	 * reservation passed in. The reservation service looks that reservation up before calling the
	 * store.
	 */
	static CreditAuditEvent creditConsumed(final CreditReservation reservation, final Instant occurredAt) {
		return event(
				ECreditAuditEventType.CREDIT_CONSUMED,
				Optional.of(reservation.packId()),
				Optional.of(reservation.id()),
				"Credit consumed.",
				occurredAt
		);
	}

	static CreditAuditEvent creditReleased(final CreditReservation reservation, final Instant occurredAt) {
		return event(
				ECreditAuditEventType.CREDIT_RELEASED,
				Optional.of(reservation.packId()),
				Optional.of(reservation.id()),
				"Credit released.",
				occurredAt
		);
	}

	private static CreditAuditEvent event(
			final ECreditAuditEventType type,
			final Optional<CreditPackId> packId,
			final Optional<CreditReservationId> reservationId,
			final String message,
			final Instant occurredAt
	) {
		return new CreditAuditEvent(type, packId, reservationId, message, occurredAt);
	}
}
