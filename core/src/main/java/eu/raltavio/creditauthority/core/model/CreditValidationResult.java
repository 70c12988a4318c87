package eu.raltavio.creditauthority.core.model;

import java.util.Objects;
import java.util.Optional;

/**
 * Outcome of a credit pack import: the accepted pack id, or the reason and message of the
 * rejection.
 *
 * @param valid whether the pack was accepted
 * @param packId accepted pack id, empty on failure
 * @param failureReason rejection reason, empty on success
 * @param message rejection message, empty on success
 */
public record CreditValidationResult(
        boolean valid,
        Optional<CreditPackId> packId,
        Optional<ECreditValidationFailureReason> failureReason,
        Optional<String> message
) {

    /**
     * Creates the result.
     */
    public CreditValidationResult {
        Objects.requireNonNull(packId, "packId");
        Objects.requireNonNull(failureReason, "failureReason");
        Objects.requireNonNull(message, "message");
    }

    /**
     * Creates an accepted result.
     *
     * @param packId accepted pack id
     * @return valid result
     */
    public static CreditValidationResult success(final CreditPackId packId) {
        return new CreditValidationResult(
                true,
                Optional.of(Objects.requireNonNull(packId, "packId")),
                Optional.empty(),
                Optional.empty());
    }

    /**
     * Creates a rejected result.
     *
     * @param failureReason rejection reason
     * @param message rejection message
     * @return invalid result
     */
    public static CreditValidationResult failure(
            final ECreditValidationFailureReason failureReason,
            final String message) {
        return new CreditValidationResult(
                false,
                Optional.empty(),
                Optional.of(Objects.requireNonNull(failureReason, "failureReason")),
                Optional.of(Objects.requireNonNull(message, "message")));
    }
}
