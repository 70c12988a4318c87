package eu.raltavio.creditauthority.api;

import eu.raltavio.creditauthority.core.model.CreditReservation;

import java.util.Objects;
import java.util.Optional;

/**
 * Result that separates operation success from technical settlement success.
 *
 * @param <T> operation result type
 */
public final class CreditChargeResult<T> {

    /**
     * A succeeded result holds a reservation and a value and no failure. A failed result holds a
     * failure and no value. Its reservation is empty when reserving the credit itself failed.
     */
    private final Optional<CreditReservation> reservation;
    private final Optional<T> value;
    private final Optional<RuntimeException> failure;
    private final boolean succeeded;

    /**
     * Creates a result.
     *
     * @param reservation settled or reserved credit when available
     * @param value operation result when successful
     * @param failure operation or credit-consumption failure when unsuccessful
     * @param succeeded whether operation and credit consumption both succeeded
     */
    private CreditChargeResult(
            final Optional<CreditReservation> reservation,
            final Optional<T> value,
            final Optional<RuntimeException> failure,
            final boolean succeeded) {
        this.reservation = Objects.requireNonNull(reservation, "reservation");
        this.value = Objects.requireNonNull(value, "value");
        this.failure = Objects.requireNonNull(failure, "failure");
        // The factories set this flag and the failure together, so succeeded() is always the
        // opposite of failed().
        this.succeeded = succeeded;
    }

    /**
     * Creates a successful result.
     *
     * @param reservation consumed reservation
     * @param value operation result
     * @param <T> operation result type
     * @return successful charge result
     */
    static <T> CreditChargeResult<T> succeeded(final CreditReservation reservation, final T value) {
        // Both values are checked for null before wrapping, so a success never has an empty value
        // or reservation.
        return new CreditChargeResult<>(
                Optional.of(Objects.requireNonNull(reservation, "reservation")),
                Optional.of(Objects.requireNonNull(value, "value")),
                Optional.empty(),
                true);
    }

    /**
     * Creates a failed result.
     *
     * @param reservation released or reserved credit when available
     * @param failure failure cause
     * @param <T> operation result type
     * @return failed charge result
     */
    static <T> CreditChargeResult<T> failed(final Optional<CreditReservation> reservation, final RuntimeException failure) {
        // The reservation is passed as given. It is empty when reserving failed; otherwise it is
        // the released reservation, or the original one if the release threw.
        return new CreditChargeResult<>(
                reservation,
                Optional.empty(),
                Optional.of(Objects.requireNonNull(failure, "failure")),
                false);
    }

    /**
     * Tells whether the operation and credit consumption both succeeded.
     *
     * @return true when operation and credit consumption both completed
     */
    public boolean succeeded() {
        return succeeded;
    }

    /**
     * Tells whether a failure was recorded.
     *
     * @return true when operation or settlement failed
     */
    public boolean failed() {
        // This is derived from the failure field, not from the succeeded flag.
        return failure.isPresent();
    }

    /**
     * Exposes the settlement reservation as the facade type.
     *
     * @return single reserved or consumed credit when available
     */
    public Optional<CreditReservation> reservation() {
        return reservation;
    }

    /**
     * Returns the operation result.
     *
     * @return operation result when successful
     */
    public Optional<T> value() {
        return value;
    }

    /**
     * Returns the retained technical failure when available.
     *
     * @return operation or settlement failure
     */
    public Optional<RuntimeException> failure() {
        return failure;
    }

    /**
     * Returns the operation result or throws the recorded failure wrapped in a {@link CreditAuthorityException}.
     *
     * @return operation result
     */
    public T orThrow() {
        if (failure.isPresent()) {
            // Always wraps the failure, even when it is already a CreditAuthorityException. The
            // original and any suppressed release errors stay reachable through getCause().
            throw new CreditAuthorityException("Credit-protected operation failed.", failure.orElseThrow());
        }
        // This cannot throw: with no failure recorded, the factories guarantee a present value.
        return value.orElseThrow();
    }
}
