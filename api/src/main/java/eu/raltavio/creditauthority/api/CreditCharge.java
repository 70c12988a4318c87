package eu.raltavio.creditauthority.api;

import eu.raltavio.creditauthority.core.model.CreditReservation;
import eu.raltavio.creditauthority.core.model.CustomerId;
import eu.raltavio.creditauthority.runtime.api.CreditAnyReservationRequest;
import eu.raltavio.creditauthority.runtime.api.CreditConsumptionRequest;
import eu.raltavio.creditauthority.runtime.api.CreditManager;
import eu.raltavio.creditauthority.runtime.api.CreditReleaseRequest;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Runs one operation while a credit reservation is held for the whole run.
 */
public final class CreditCharge {

    /**
     * The fields are final, so a charge never changes after it is created.
     */
    private final CreditManager manager;
    private final CustomerId customerId;
    private final String runId;

    /**
     * Creates a charge with the default run id.
     *
     * @param manager credit manager
     * @param customerId customer consuming credits
     */
    CreditCharge(final CreditManager manager, final CustomerId customerId) {
        // "credit-operation" is the run id recorded on consumption unless runId() is called.
        this(manager, customerId, "credit-operation");
    }

    /**
     * Creates a charge with the given run id.
     *
     * @param manager credit manager
     * @param customerId customer consuming credits
     * @param runId provider-scoped run id
     */
    private CreditCharge(final CreditManager manager, final CustomerId customerId, final String runId) {
        this.manager = Objects.requireNonNull(manager, "manager");
        this.customerId = Objects.requireNonNull(customerId, "customerId");
        // The run id is stored trimmed, so " job-7 " becomes "job-7".
        this.runId = normalize(runId);
    }

    /**
     * Sets the explicit run id for this charge result.
     *
     * @param runId provider-scoped operation-run id
     * @return charge facade with run id set
     * @throws NullPointerException if runId is null
     */
    public CreditCharge runId(final String runId) {
        // Returns a new charge; this instance keeps its run id.
        return new CreditCharge(manager, customerId, runId);
    }

    /**
     * Reserves a credit, runs the operation, and consumes the credit on success or releases it on failure.
     *
     * @param operation credit-protected operation
     * @param <T> operation result type
     * @return charge result
     * @throws NullPointerException if operation is null
     */
    public <T> CreditChargeResult<T> run(final Supplier<T> operation) {
        Objects.requireNonNull(operation, "operation");
        CreditChargeResult<T> result;
        try {
            // The credit is reserved before the operation, so the operation never runs without a
            // held credit.
            final CreditReservation reservation = manager.reserveAnyCredit(new CreditAnyReservationRequest(
                    customerId,
                    Optional.empty()));
            result = runReserved(operation, reservation);
        } catch (final RuntimeException exception) {
            result = CreditChargeResult.failed(Optional.empty(), exception);
        }
        return result;
    }

    /**
     * Runs the operation against an existing reservation and settles it.
     *
     * @param operation credit-protected operation
     * @param reservation reserved credit for the operation
     * @param <T> operation result type
     * @return operation and settlement result
     */
    private <T> CreditChargeResult<T> runReserved(final Supplier<T> operation, final CreditReservation reservation) {
        CreditChargeResult<T> result;
        try {
            // A null result counts as a failure. The NullPointerException is caught below and the
            // credit is released, not consumed.
            final T value = Objects.requireNonNull(operation.get(), "value");
            // Consumption happens only after the operation returns. If consumption throws, the
            // credit is released and the result is failed, and the computed value is dropped.
            final CreditReservation consumedReservation = manager.consumeReservedCredit(new CreditConsumptionRequest(
                    reservation.id(),
                    runId));
            result = CreditChargeResult.succeeded(consumedReservation, value);
        } catch (final RuntimeException exception) {
            result = releaseFailedReservation(reservation, exception);
        }
        return result;
    }

    /**
     * Releases the reservation after a failure, keeping release errors as suppressed exceptions.
     *
     * @param reservation reserved credit
     * @param failure operation failure
     * @param <T> operation result type
     * @return failed operation result
     */
    private <T> CreditChargeResult<T> releaseFailedReservation(
            final CreditReservation reservation,
            final RuntimeException failure) {
        // Starts as the original reservation so the result still carries it when the release
        // itself fails.
        CreditReservation terminalReservation = reservation;
        try {
            terminalReservation = manager.releaseReservedCredit(new CreditReleaseRequest(
                    reservation.id(),
                    "credit-operation-failed"));
        } catch (final RuntimeException releaseFailure) {
            // The release error is attached as suppressed, so the operation failure stays the
            // primary cause.
            failure.addSuppressed(releaseFailure);
        }
        return CreditChargeResult.failed(Optional.of(terminalReservation), failure);
    }

    /**
     * Trims and validates run id values.
     *
     * @param runId raw run id
     * @return trimmed run id
     */
    private static String normalize(final String runId) {
        // A null run id gives the documented NullPointerException. Trimming happens before the
        // blank check, so "   " is rejected.
        final String result = Objects.requireNonNull(runId, "runId").trim();
        if (result.isEmpty()) {
            throw new IllegalArgumentException("Run id must not be blank.");
        }
        return result;
    }
}
