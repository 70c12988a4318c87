/*
 * Names the pack, customer and optional deployment for a reservation from one specific pack. All
 * three components must be non-null, so "no deployment" is expressed as Optional.empty().
 */
package eu.raltavio.creditauthority.runtime.api;

import eu.raltavio.creditauthority.core.model.CreditPackId;
import eu.raltavio.creditauthority.core.model.CustomerId;
import eu.raltavio.creditauthority.core.model.DeploymentId;

import java.util.Objects;
import java.util.Optional;

public record CreditReservationRequest(
		CreditPackId packId,
		CustomerId customerId,
		Optional<DeploymentId> deploymentId
) {

	public CreditReservationRequest {
		Objects.requireNonNull(packId, "packId");
		Objects.requireNonNull(customerId, "customerId");
		Objects.requireNonNull(deploymentId, "deploymentId");
	}
}
