/*
 * Implements the public credit manager by forwarding each call unchanged to one of two services
 * built from a config. Pack import goes to the import service, and every reservation, consumption,
 * release and run-with-credit call goes to the reservation service. Its only state is that
 * services holder, so results and exceptions come from those services and the store behind them.
 */
package eu.raltavio.creditauthority.runtime.internal;

import eu.raltavio.creditauthority.core.model.CreditReservation;
import eu.raltavio.creditauthority.core.model.CreditValidationResult;
import eu.raltavio.creditauthority.runtime.api.CreditAnyReservationRequest;
import eu.raltavio.creditauthority.runtime.api.CreditConsumptionRequest;
import eu.raltavio.creditauthority.runtime.api.CreditManager;
import eu.raltavio.creditauthority.runtime.api.CreditManagerConfig;
import eu.raltavio.creditauthority.runtime.api.CreditReleaseRequest;
import eu.raltavio.creditauthority.runtime.api.CreditReservationRequest;

import java.util.Objects;

public final class DefaultCreditManager implements CreditManager {

	private final CreditManagerServices services;

	/**
	 * Public entry point that builds both services from the given config, so they share that
	 * config's store, clock and bindings.
	 */
	public DefaultCreditManager(final CreditManagerConfig config) {
		this(CreditManagerServices.create(config));
	}

	/**
	 * Package-private, so code in this package can supply a services holder it built itself. A
	 * null holder is rejected.
	 */
	DefaultCreditManager(final CreditManagerServices services) {
		this.services = Objects.requireNonNull(services, "services");
	}

	/**
	 * A rejected or unparsable pack comes back as a failure result, while a null array throws
	 * NullPointerException.
	 */
	@Override
	public CreditValidationResult importCreditPack(final byte[] serializedPack) {
		return services.creditPackImportService().importCreditPack(serializedPack);
	}

	/**
	 * When no credit matches, this throws IllegalStateException rather than returning null.
	 */
	@Override
	public CreditReservation reserveCredit(final CreditReservationRequest request) {
		return services.creditReservationService().reserveCredit(request);
	}

	@Override
	public CreditReservation reserveAnyCredit(final CreditAnyReservationRequest request) {
		return services.creditReservationService().reserveAnyCredit(request);
	}

	@Override
	public CreditReservation consumeReservedCredit(final CreditConsumptionRequest request) {
		return services.creditReservationService().consumeReservedCredit(request);
	}

	/**
	 * The overload is chosen at compile time by request type. A CreditReservationRequest reserves
	 * from its named pack.
	 */
	@Override
	public <T> T runWithReservedCredit(
			final CreditReservationRequest reservationRequest,
			final CreditManager.CreditOperation<T> operation
	) throws CreditManager.CreditOperationException {
		return services.creditReservationService().runWithReservedCredit(reservationRequest, operation);
	}

	/**
	 * A CreditAnyReservationRequest reserves from any matching pack, then follows the same
	 * consume-or-release lease flow.
	 */
	@Override
	public <T> T runWithReservedCredit(
			final CreditAnyReservationRequest reservationRequest,
			final CreditManager.CreditOperation<T> operation
	) throws CreditManager.CreditOperationException {
		return services.creditReservationService().runWithReservedCredit(reservationRequest, operation);
	}

	/**
	 * Throws IllegalStateException when the reservation id is unknown, before the store is asked
	 * to release it.
	 */
	@Override
	public CreditReservation releaseReservedCredit(final CreditReleaseRequest request) {
		return services.creditReservationService().releaseReservedCredit(request);
	}
}
