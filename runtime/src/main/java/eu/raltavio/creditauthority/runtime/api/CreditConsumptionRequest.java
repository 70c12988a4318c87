/*
 * Names a reservation to consume and the run id recorded with it, and rejects null values and
 * blank run ids.
 */
package eu.raltavio.creditauthority.runtime.api;

import eu.raltavio.creditauthority.core.model.CreditReservationId;

import java.util.Objects;

public record CreditConsumptionRequest(CreditReservationId reservationId, String runId) {

	public CreditConsumptionRequest {
		Objects.requireNonNull(reservationId, "reservationId");
		// The stored run id is trimmed, so "  run-7 " becomes "run-7". A value of only whitespace
		// trims to empty and is rejected.
		String normalizedRunId = Objects.requireNonNull(runId, "runId").trim();
		if (normalizedRunId.isEmpty()) {
			throw new IllegalArgumentException("Run id must not be blank.");
		}
		runId = normalizedRunId;
	}
}
