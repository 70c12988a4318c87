/*
 * Declares how a caller imports serialized credit packs, reserves one credit from a named pack or
 * from any pack, and then consumes or releases that reservation. The two runWithReservedCredit
 * overloads wrap reserve, operation and consume into one call. The overload is chosen by request
 * type.
 */
package eu.raltavio.creditauthority.runtime.api;

import eu.raltavio.creditauthority.core.model.CreditReservation;
import eu.raltavio.creditauthority.core.model.CreditValidationResult;

/**
 * Public facade for importing credit packs, reserving credits, and consuming or releasing reservations.
 */
public interface CreditManager {

	CreditValidationResult importCreditPack(byte[] serializedPack);

	CreditReservation reserveCredit(CreditReservationRequest request);

	CreditReservation reserveAnyCredit(CreditAnyReservationRequest request);

	CreditReservation consumeReservedCredit(CreditConsumptionRequest request);

	<T> T runWithReservedCredit(
			CreditReservationRequest reservationRequest,
			CreditOperation<T> operation
	) throws CreditOperationException;

	<T> T runWithReservedCredit(
			CreditAnyReservationRequest reservationRequest,
			CreditOperation<T> operation
	) throws CreditOperationException;

	CreditReservation releaseReservedCredit(CreditReleaseRequest request);

	@FunctionalInterface
	interface CreditOperation<T> {

		/**
		 * Work that runs while a credit is held. It may end by throwing CreditOperationException.
		 */
		T run() throws CreditOperationException;
	}

	/**
	 * Checked exception that a CreditOperation may throw and that both runWithReservedCredit
	 * methods declare to their callers.
	 */
	final class CreditOperationException extends Exception {

		private static final long serialVersionUID = 1L;

		public CreditOperationException(final String message) {
			super(message);
		}

		public CreditOperationException(final String message, final Throwable cause) {
			super(message, cause);
		}
	}
}
