/*
 * Wires one import service and one reservation service around the same config, so both work
 * against the same store, clock and bindings. The manager obtains this holder through create and
 * sends each call to the matching service.
 */
package eu.raltavio.creditauthority.runtime.internal;

import eu.raltavio.creditauthority.core.pack.CreditPackCodec;
import eu.raltavio.creditauthority.runtime.api.CreditManagerConfig;

import java.util.Objects;

final class CreditManagerServices {

	private final CreditPackImportService creditPackImportService;
	private final CreditReservationService creditReservationService;

	private CreditManagerServices(
			final CreditPackImportService creditPackImportService,
			final CreditReservationService creditReservationService
	) {
		this.creditPackImportService = Objects.requireNonNull(creditPackImportService, "creditPackImportService");
		this.creditReservationService = Objects.requireNonNull(creditReservationService, "creditReservationService");
	}

	/**
	 * A new CreditPackCodec is made here for the import service. The constructor is private, so
	 * create is the way to obtain an instance from a config.
	 */
	static CreditManagerServices create(final CreditManagerConfig config) {
		return new CreditManagerServices(
				new CreditPackImportService(config, new CreditPackCodec()),
				new CreditReservationService(config)
		);
	}

	CreditPackImportService creditPackImportService() {
		return creditPackImportService;
	}

	CreditReservationService creditReservationService() {
		return creditReservationService;
	}
}
