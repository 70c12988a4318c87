/*
 * Pairs a reservation id with a release reason, rejecting either being null; reassigning reason
 * makes the record keep the trimmed text, so "  done " is stored as "done".
 */
package eu.raltavio.creditauthority.runtime.api;

import eu.raltavio.creditauthority.core.model.CreditReservationId;

import java.util.Objects;

public record CreditReleaseRequest(CreditReservationId reservationId, String reason) {

	/**
	 * The reason is stored trimmed; blank input is rejected.
	 */
	public CreditReleaseRequest {
		Objects.requireNonNull(reservationId, "reservationId");
		final String normalizedReason = Objects.requireNonNull(reason, "reason").trim();
		if (normalizedReason.isEmpty()) {
			throw new IllegalArgumentException("Release reason must not be blank.");
		}
		reason = normalizedReason;
	}
}
