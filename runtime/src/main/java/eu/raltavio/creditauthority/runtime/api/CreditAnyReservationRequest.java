/*
 * Carries the customer and optional deployment for a reservation that may draw a credit from any
 * pack, and rejects null components.
 */
package eu.raltavio.creditauthority.runtime.api;

import eu.raltavio.creditauthority.core.model.CustomerId;
import eu.raltavio.creditauthority.core.model.DeploymentId;

import java.util.Objects;
import java.util.Optional;

public record CreditAnyReservationRequest(
		CustomerId customerId,
		Optional<DeploymentId> deploymentId
) {

	public CreditAnyReservationRequest {
		Objects.requireNonNull(customerId, "customerId");
		Objects.requireNonNull(deploymentId, "deploymentId");
	}
}
